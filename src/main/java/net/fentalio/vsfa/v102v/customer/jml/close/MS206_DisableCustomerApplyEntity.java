/*
 * Maps one row of the MS206_DisableCustomerApply table. Every column is stored under its column
 * name through BaseEntity's setValue, and every getter reads it back with getValueNoNull. The
 * nested DAO writes entities to TABLE_NAME and offers a static lookup of a customer's close
 * status. CloseCustomerActivity fills the apply fields, saves through the DAO and uses TABLE_NAME
 * for the upload task.
 */
package net.fentalio.vsfa.v102v.customer.jml.close;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class MS206_DisableCustomerApplyEntity extends BaseEntity {
    /**
     * Table name used by DAO.save and by CloseCustomerActivity when queueing the record for
     * upload.
     */
    public static final String TABLE_NAME = "MS206_DisableCustomerApply";


    /**
     * Each getter reads its column through getValueNoNull. Each setter stores the given value
     * unchanged under the column name.
     */
    public String getApplyAccountID() {
        return getValueNoNull("ApplyAccountID");
    }

    public void setApplyAccountID(String value) {
        setValue("ApplyAccountID",value);
    }

    public String getApplyCustomerID() {
        return getValueNoNull("ApplyCustomerID");
    }

    public void setApplyCustomerID(String value) {
        setValue("ApplyCustomerID",value);
    }

    public String getApplyDateTime() {
        return getValueNoNull("ApplyDateTime");
    }

    public void setApplyDateTime(String value) {
        setValue("ApplyDateTime",value);
    }

    public String getApplyPersonID() {
        return getValueNoNull("ApplyPersonID");
    }

    public void setApplyPersonID(String value) {
        setValue("ApplyPersonID",value);
    }

    public String getApplyPlatform() {
        return getValueNoNull("ApplyPlatform");
    }

    public void setApplyPlatform(String value) {
        setValue("ApplyPlatform",value);
    }

    public String getApplyReasonKey() {
        return getValueNoNull("ApplyReasonKey");
    }

    public void setApplyReasonKey(String value) {
        setValue("ApplyReasonKey",value);
    }

    public String getApplyRemark() {
        return getValueNoNull("ApplyRemark");
    }

    public void setApplyRemark(String value) {
        setValue("ApplyRemark",value);
    }

    public String getAuditAccountID() {
        return getValueNoNull("AuditAccountID");
    }

    public void setAuditAccountID(String value) {
        setValue("AuditAccountID",value);
    }

    public String getAuditDateTime() {
        return getValueNoNull("AuditDateTime");
    }

    public void setAuditDateTime(String value) {
        setValue("AuditDateTime",value);
    }

    public String getAuditPersonID() {
        return getValueNoNull("AuditPersonID");
    }

    public void setAuditPersonID(String value) {
        setValue("AuditPersonID",value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete",value);
    }

    public String getRepeatCustomerID() {
        return getValueNoNull("RepeatCustomerID");
    }

    public void setRepeatCustomerID(String value) {
        setValue("RepeatCustomerID",value);
    }

    public String getStatusKey() {
        return getValueNoNull("StatusKey");
    }

    public void setStatusKey(String value) {
        setValue("StatusKey",value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID",value);
    }

    /**
     * Persists entities into TABLE_NAME through BaseEntityDao, using the Context given to the
     * constructor.
     */
    public static class DAO extends BaseEntityDao<MS206_DisableCustomerApplyEntity>{

        public DAO(Context context) {
            super(context);
        }

        /**
         * 获取申请闭店状态
         */
        public static String getCloseStatu(String customerId) {
            // Binds the customer id as the only parameter of the query held in string resource
            // sql_get_customer_close_statu. The single value it returns is passed through
            // TextUtils.valueOfNoNull.
            return TextUtils.valueOfNoNull(DBHelper.getScalar(R.string.sql_get_customer_close_statu, new Object[]{customerId}));
        }

        /**
         * Delegates to BaseEntityDao.save with this table's name and returns whatever string that
         * call returns.
         */
        public String save(MS206_DisableCustomerApplyEntity entity) {
            return super.save(TABLE_NAME, entity);
        }
    }
}
