/*
 * Wraps one row of the MS277_CoinApply table as a BaseEntity, with each field read through
 * getValueNoNull and written through setValue under its column name. Most accessors pass the
 * string through unchanged. The coin type is the exception: the setter turns a two-character code
 * into a stored digit, and the getter turns the digit back. The nested DAO saves a whole entity
 * under TABLE_NAME.
 */
package net.fentalio.vsfa.v109v.jmlb.table;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;

public class MS277_CoinApplyEntity  extends BaseEntity {
    /**
     * Passed by DAO.save to the base save so that this entity type always writes to this table.
     */
    public static final String TABLE_NAME = "MS277_CoinApply";

    public MS277_CoinApplyEntity() {
    }

    public String getAccountID() {
        return getValueNoNull("AccountID");
    }

    public String getAddress() {
        return getValueNoNull("Address");
    }

    public String getApplyDate() {
        return getValueNoNull("ApplyDate");
    }

    public String getApplyDateTime() {
        return getValueNoNull("ApplyDateTime");
    }

    public String getApplyRemark() {
        return getValueNoNull("ApplyRemark");
    }

    public String getApplySerialNumber() {
        return getValueNoNull("ApplySerialNumber");
    }

    public String getApplyType() {
        return getValueNoNull("ApplyType");
    }

    public String getAuditAccountID() {
        return getValueNoNull("AuditAccountID");
    }

    public String getAuditPersonID() {
        return getValueNoNull("AuditPersonID");
    }

    public String getAuditRemark() {
        return getValueNoNull("AuditRemark");
    }

    public String getBankCardNO() {
        return getValueNoNull("BankCardNO");
    }

    public String getCash() {
        return getValueNoNull("Cash");
    }

    public String getCoinType() {
        // Maps the stored digit back to a code: "0" gives "03" and "1" gives "04". Any other
        // stored value is returned as it is, so the "2" that setCoinType writes for "02" comes
        // back as "2".
        switch (getValueNoNull("CoinType")){
            case "0": return "03";
            case "1": return "04";
            default: return getValueNoNull("CoinType");
        }
    }

    public String getCostCoin() {
        return getValueNoNull("CostCoin");
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public String getNotThroughReason() {
        return getValueNoNull("NotThroughReason");
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public String getPhoneNumber() {
        return getValueNoNull("PhoneNumber");
    }

    public String getPoundage() {
        return getValueNoNull("Poundage");
    }

    /**
     * The annotation promises callers a non-null string and rests on getValueNoNull returning one.
     */
    @NonNull
    public String getPoundagePayMode() {
        return getValueNoNull("PoundagePayMode");
    }

    public String getStatusKey() {
        return getValueNoNull("StatusKey");
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public String getTax() {
        return getValueNoNull("Tax");
    }

    public void setAccountID(String AccountID) {
        setValue("AccountID", AccountID);
    }

    public void setAddress(String Address) {
        setValue("Address", Address);
    }

    public void setApplyDate(String ApplyDate) {
        setValue("ApplyDate", ApplyDate);
    }

    public void setApplyDateTime(String ApplyDateTime) {
        setValue("ApplyDateTime", ApplyDateTime);
    }

    public void setApplyRemark(String ApplyRemark) {
        setValue("ApplyRemark", ApplyRemark);
    }

    public void setApplySerialNumber(String ApplySerialNumber) {
        setValue("ApplySerialNumber", ApplySerialNumber);
    }

    public void setApplyType(String ApplyType) {
        setValue("ApplyType", ApplyType);
    }

    public void setAuditAccountID(String AuditAccountID) {
        setValue("AuditAccountID", AuditAccountID);
    }

    public void setAuditPersonID(String AuditPersonID) {
        setValue("AuditPersonID", AuditPersonID);
    }

    public void setAuditRemark(String AuditRemark) {
        setValue("AuditRemark", AuditRemark);
    }

    public void setBankCardNO(String BankCardNO) {
        setValue("BankCardNO",BankCardNO);
    }

    public void setCash(String Cash) {
        setValue("Cash", Cash);
    }

    public void setCoinType(String CoinType) {
        // Null, empty or whitespace-only input returns before any write, so an earlier CoinType
        // value stays in place.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(CoinType)) return;
        // String switch compares with equals, so only the exact codes "03", "04" and "02" are
        // stored, as "0", "1" and "2".
        switch (CoinType) {
            case "03":
                setValue("CoinType", "0");
                break;
            case "04":
                setValue("CoinType", "1");
                break;
            case "02":
                setValue("CoinType", "2");
                break;
            // An unknown code, such as "05", is dropped silently and the column keeps whatever it
            // held before.
            default:
                break;
        }
    }

    public void setCostCoin(String CostCoin) {
        setValue("CostCoin", CostCoin);
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    /**
     * The parameter is named NoThroughReason, but the value is stored under the NotThroughReason
     * column that getNotThroughReason reads.
     */
    public void setNotThroughReason(String NoThroughReason) {
        setValue("NotThroughReason", NoThroughReason);
    }

    public void setPersonID(String PersonID) {
        setValue("PersonID", PersonID);
    }

    public void setPhoneNumber(String PhoneNumber) {
        setValue("PhoneNumber", PhoneNumber);
    }

    public void setPoundage(String Poundage) {
        setValue("Poundage", Poundage);
    }

    public void setPoundagePayMode(String PoundagePayMode) {
        setValue("PoundagePayMode", PoundagePayMode);
    }

    /**
     * The value arrives as Result and is stored under StatusKey, the column that getStatusKey
     * reads.
     */
    public void setStatusKey(String Result) {
        setValue("StatusKey", Result);
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public void setTax(String Tax) {
        setValue("Tax", Tax);
    }

    /**
     * AfterTaxCash has no matching getter in this class, so the value is only written.
     */
    public void setAfterTaxCash(String AfterTaxCash) {
        setValue("AfterTaxCash", AfterTaxCash);
    }

    /**
     * Binds BaseEntityDao to this entity type so that base persistence works on MS277 rows.
     */
    public static class DAO extends BaseEntityDao<MS277_CoinApplyEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Supplies TABLE_NAME so callers only pass the entity.
         */
        public void save(MS277_CoinApplyEntity value) {
            super.save(TABLE_NAME, value);
        }
    }
}
