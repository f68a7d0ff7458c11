/*
 * Maps a row of MS203_CoinApply onto a key-value entity: a coin application with cash, coin cost
 * and poundage amounts, bank card, contact data, audit details and a status key. The nested
 * MS203_Dao loads applications with SQL held in string resources and saves whole entities to
 * MS203_CoinApply. It can also push a status change to both MS203_CoinApply and MS277_CoinApply.
 * All values are held as strings, and the class does no parsing or validation.
 */
package net.fentalio.vsfa.v109v.jmlb.table;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;

public class MS203_CoinApplyEntity extends BaseEntity {

    public static final String TABLE_NAME = "MS203_CoinApply";

    public String getAccountID() {
        return getValueNoNull("AccountID");
    }

    public void setAccountID(String accountID) {
        setValue("AccountID", accountID);
    }

    public String getAddress() {
        return getValueNoNull("Address");
    }

    public void setAddress(String address) {
        setValue("Address", address);
    }

    public String getApplyDate() {
        return getValueNoNull("ApplyDate");
    }

    public void setApplyDate(String applyDate) {
        setValue("ApplyDate", applyDate);
    }

    public String getApplyRemark() {
        return getValueNoNull("ApplyRemark");
    }

    public void setApplyRemark(String applyRemark) {
        setValue("ApplyRemark", applyRemark);
    }

    public String getApplySerialNumber() {
        return getValueNoNull("ApplySerialNumber");
    }

    public void setApplySerialNumber(String applySerialNumber) {
        setValue("ApplySerialNumber", applySerialNumber);
    }

    public String getApplyType() {
        return getValueNoNull("ApplyType");
    }

    public void setApplyType(String applyType) {
        setValue("ApplyType", applyType);
    }

    public String getAuditAccountID() {
        return getValueNoNull("AuditAccountID");
    }

    public void setAuditAccountID(String auditAccountID) {
        setValue("AuditAccountID", auditAccountID);
    }

    public String getAuditPersonID() {
        return getValueNoNull("AuditPersonID");
    }

    public void setAuditPersonID(String auditPersonID) {
        setValue("AuditPersonID", auditPersonID);
    }

    public String getAuditRemark() {
        return getValueNoNull("AuditRemark");
    }

    public void setAuditRemark(String auditRemark) {
        setValue("AuditRemark", auditRemark);
    }

    public String getBankCardNO() {
        return getValueNoNull("BankCardNO");
    }

    public void setBankCardNO(String bankCardNO) {
        setValue("BankCardNO", bankCardNO);
    }

    /**
     * Cash, CostCoin and Poundage are separate text columns; no relation between them is computed
     * or checked in this class.
     */
    public String getCash() {
        return getValueNoNull("Cash");
    }

    public void setCash(String cash) {
        setValue("Cash", cash);
    }

    public String getCostCoin() {
        return getValueNoNull("CostCoin");
    }

    public void setCostCoin(String costCoin) {
        setValue("CostCoin", costCoin);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getNotThroughReason() {
        return getValueNoNull("NotThroughReason");
    }

    public void setNotThroughReason(String notThroughReason) {
        setValue("NotThroughReason", notThroughReason);
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String personID) {
        setValue("PersonID", personID);
    }

    public String getPhoneNumber() {
        return getValueNoNull("PhoneNumber");
    }

    public void setPhoneNumber(String phoneNumber) {
        setValue("PhoneNumber", phoneNumber);
    }

    public String getPoundage() {
        return getValueNoNull("Poundage");
    }

    public void setPoundage(String Poundage) {
        setValue("Poundage", Poundage);
    }

    public String getStatusKey() {
        return getValueNoNull("StatusKey");
    }

    public void setStatusKey(String statusKey) {
        setValue("StatusKey", statusKey);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tid) {
        setValue("TID", tid);
    }

    public static class MS203_Dao extends BaseEntityDao<MS203_CoinApplyEntity> {
        public MS203_Dao(Context context) {
            super(context);
        }

        /**
         * Returns the rows of R.string.sql_get_apply_history_list for one person, bound as the
         * query's only parameter; the annotation promises callers a non-null list.
         */
        @NonNull
        public List<MS203_CoinApplyEntity> getMS203EntityListByPersonID(final String personID) {
            return super.getListByArgs(R.string.sql_get_apply_history_list, new String[]{personID});
        }

        @Nullable
        public MS203_CoinApplyEntity getMS203EntityByTID(final String tid) {
            return getItemByArgs(R.string.sql_get_apply_history_list_byid, new String[]{tid});
        }

        /**
         * The three strings bind in order to the first, second and third parameters of the SQL
         * behind resId, so that SQL must take exactly three.
         */
        public List<MS203_CoinApplyEntity> getMS203EntityListByArgs(int resId, final String firstArg, final String secondArg, final String thirdArg) {
            return super.getListByArgs(resId, new String[]{firstArg, secondArg, thirdArg});
        }

        /**
         * Writes the whole entity to MS203_CoinApply through BaseEntityDao.save; saveStatusKey is
         * the narrower path that touches one column.
         */
        public void save(MS203_CoinApplyEntity entity) {
            super.save(TABLE_NAME, entity);
        }

        /**
         * Copies the entity's StatusKey to the row with the same TID in MS203_CoinApply, then in
         * MS277_CoinApply, as two separate statements; other columns stay as stored. For example,
         * TID "A1" with StatusKey "03" sets StatusKey to "03" where TID is "A1" in both tables,
         * and a TID absent from a table updates nothing there.
         */
        public void saveStatusKey(final MS203_CoinApplyEntity entity) {
            DBHelper.execSQLByArgs("UPDATE MS203_CoinApply SET StatusKey = ?1 WHERE TID = ?2", new Object[]{entity.getStatusKey(), entity.getTID()});
            DBHelper.execSQLByArgs("UPDATE MS277_CoinApply SET StatusKey = ?1 WHERE TID = ?2", new Object[]{entity.getStatusKey(), entity.getTID()});
        }
    }
}
