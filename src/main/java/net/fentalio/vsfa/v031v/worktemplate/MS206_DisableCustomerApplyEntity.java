/*
 * Models a row of MS206_DisableCustomerApply as name-keyed values on the BaseEntity. Its columns
 * record who applied, for which customer, when, on what platform and with what reason and remark,
 * plus audit account, person and time and a status key. The nested DAO saves an application and
 * loads the first application row for an account. It also offers a static status lookup that needs
 * no DAO instance, because it calls DBHelper.getScalar directly.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class MS206_DisableCustomerApplyEntity extends BaseEntity {

    public static final String TABLE_NAME = "MS206_DisableCustomerApply";

    public String getApplyAccountID() {
        return getValueNoNull("ApplyAccountID");
    }

    public void setApplyAccountID(String mApplyAccountID) {
        setValue("ApplyAccountID", mApplyAccountID);
    }

    public String getApplyCustomerID() {
        return getValueNoNull("ApplyCustomerID");
    }

    public void setApplyCustomerID(String mApplyCustomerID) {
        setValue("ApplyCustomerID", mApplyCustomerID);
    }

    public String getApplyDateTime() {
        return getValueNoNull("ApplyDateTime");
    }

    public void setApplyDateTime(String mApplyDateTime) {
        setValue("ApplyDateTime", mApplyDateTime);
    }

    public String getApplyPersonID() {
        return getValueNoNull("ApplyPersonID");
    }

    public void setApplyPersonID(String mApplyPersonID) {
        setValue("ApplyPersonID", mApplyPersonID);
    }

    public String getApplyPlatform() {
        return getValueNoNull("ApplyPlatform");
    }

    public void setApplyPlatform(String mApplyPlatform) {
        setValue("ApplyPlatform", mApplyPlatform);
    }

    public String getApplyReasonKey() {
        return getValueNoNull("ApplyReasonKey");
    }

    public void setApplyReasonKey(String mApplyReasonKey) {
        setValue("ApplyReasonKey", mApplyReasonKey);
    }

    public String getApplyRemark() {
        return getValueNoNull("ApplyRemark");
    }

    public void setApplyRemark(String mApplyRemark) {
        setValue("ApplyRemark", mApplyRemark);
    }

    public String getAuditAccountID() {
        return getValueNoNull("AuditAccountID");
    }

    public void setAuditAccountID(String mAuditAccountID) {
        setValue("AuditAccountID", mAuditAccountID);
    }

    public String getAuditDateTime() {
        return getValueNoNull("AuditDateTime");
    }

    public void setAuditDateTime(String mAuditDateTime) {
        setValue("AuditDateTime", mAuditDateTime);
    }

    public String getAuditPersonID() {
        return getValueNoNull("AuditPersonID");
    }

    public void setAuditPersonID(String mAuditPersonID) {
        setValue("AuditPersonID", mAuditPersonID);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String mIsDelete) {
        setValue("IsDelete", mIsDelete);
    }

    /**
     * RepeatCustomerID is a column separate from ApplyCustomerID; both are plain string values and
     * this class enforces no link between them.
     */
    public String getRepeatCustomerID() {
        return getValueNoNull("RepeatCustomerID");
    }

    public void setRepeatCustomerID(String mRepeatCustomerID) {
        setValue("RepeatCustomerID", mRepeatCustomerID);
    }

    public String getStatusKey() {
        return getValueNoNull("StatusKey");
    }

    public void setStatusKey(String mStatusKey) {
        setValue("StatusKey", mStatusKey);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String mTID) {
        setValue("TID", mTID);
    }

    public static class DAO extends BaseEntityDao<MS206_DisableCustomerApplyEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Returns the String produced by the base save for this table; the save methods of the
         * other DAOs in these files return nothing.
         */
        public String save(MS206_DisableCustomerApplyEntity entity) {
            return save(TABLE_NAME, entity);
        }

        /**
         * Uses getList with an Object[] holding the account id, not getListByArgs. The check
         * treats a null list the same as an empty one, and both give null. Only the first row of
         * sql_get_customer_close_entity is returned, so which application wins when there are
         * several is decided by that SQL.
         */
        public MS206_DisableCustomerApplyEntity getCustomerClose(String accountId) {
            List<MS206_DisableCustomerApplyEntity> list = getList(R.string.sql_get_customer_close_entity, new Object[]{accountId});
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
            return null;
        }

        /**
         * Static, so callers can check the status without a Context or a DAO. The scalar from
         * sql_get_customer_close_statu passes through TextUtils.valueOfNoNull, so callers get that
         * converted value rather than the raw query result.
         */
        public static String getCloseStatu(String account_id) {
            return TextUtils.valueOfNoNull(DBHelper.getScalar(R.string.sql_get_customer_close_statu, new Object[]{account_id}));
        }
    }

}
