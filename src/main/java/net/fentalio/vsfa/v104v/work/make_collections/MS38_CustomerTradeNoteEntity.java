/*
 * Maps one customer trade note record to a BaseEntity in which every column is held as a string
 * under its column name. Values are read through getValue or getValueNoNull and written through
 * setValue. The nested DAO saves these entities to the live table or to its history twin, and
 * loads the undeleted notes that share one CustomerBillID, sorted by their Sort column. Callers
 * fill an entity through its setters, then hand it, alone or in a list, to a DAO built from an
 * Android Context.
 */
package net.fentalio.vsfa.v104v.work.make_collections;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;

/**
 * Each accessor pairs a fixed column key with getValue or setValue, so the key string, not the
 * method name, decides which stored value is read or written.
 */
public class MS38_CustomerTradeNoteEntity extends BaseEntity {
    /**
     * The DAO's save methods and its list query use this same table name as a literal, so a change
     * here must be repeated there.
     */
    public static final String TABLE_NAME = "MS38_CustomerTradeNote";
    /**
     * DAO.saveHistory writes to this same name as a literal, so the two must be changed together.
     */
    public static final String TABLE_NAME_HISTORY = "MS38_CustomerTradeNote_History";

    public String getApprovalAccountID() {
        return this.getValue("ApprovalAccountID");
    }

    public void setApprovalAccountID(String value) {
        this.setValue("ApprovalAccountID", value);
    }

    public String getApprovalDateTime() {
        return this.getValue("ApprovalDateTime");
    }

    public void setApprovalDateTime(String value) {
        this.setValue("ApprovalDateTime", value);
    }

    public String getApprovalPersonID() {
        return this.getValue("ApprovalPersonID");
    }

    public void setApprovalPersonID(String value) {
        this.setValue("ApprovalPersonID", value);
    }

    public String getApprovalPersonName() {
        return this.getValue("ApprovalPersonName");
    }

    public void setApprovalPersonName(String value) {
        this.setValue("ApprovalPersonName", value);
    }

    public String getApprovalStatus() {
        return this.getValue("ApprovalStatus");
    }

    public void setApprovalStatus(String value) {
        this.setValue("ApprovalStatus", value);
    }

    public String getApprovalSum() {
        return this.getValue("ApprovalSum");
    }

    public void setApprovalSum(String value) {
        this.setValue("ApprovalSum", value);
    }

    public String getCashCategoryKey() {
        return this.getValue("CashCategoryKey");
    }

    public void setCashCategoryKey(String value) {
        this.setValue("CashCategoryKey", value);
    }

    public String getCashTypeKey() {
        return this.getValue("CashTypeKey");
    }

    public void setCashTypeKey(String value) {
        this.setValue("CashTypeKey", value);
    }

    public String getClearingAccount() {
        return this.getValue("ClearingAccount");
    }

    public void setClearingAccount(String value) {
        this.setValue("ClearingAccount", value);
    }

    public String getClearingNumber() {
        return this.getValue("ClearingNumber");
    }

    public void setClearingNumber(String value) {
        this.setValue("ClearingNumber", value);
    }

    public String getCoinKey() {
        return this.getValue("CoinKey");
    }

    public void setCoinKey(String value) {
        this.setValue("CoinKey", value);
    }

    public String getCustomerBillID() {
        return this.getValue("CustomerBillID");
    }

    public void setCustomerBillID(String value) {
        this.setValue("CustomerBillID", value);
    }

    public String getCustomerID() {
        return this.getValue("CustomerID");
    }

    public void setCustomerID(String value) {
        this.setValue("CustomerID", value);
    }

    public String getIsDelete() {
        return this.getValue("IsDelete");
    }

    public void setIsDelete(String value) {
        this.setValue("IsDelete", value);
    }

    public String getOptAccountID() {
        return this.getValue("OptAccountID");
    }

    public void setOptAccountID(String value) {
        this.setValue("OptAccountID", value);
    }

    public String getOptDate() {
        return this.getValue("OptDate");
    }

    public void setOptDate(String value) {
        this.setValue("OptDate", value);
    }

    public String getOptPersonID() {
        return this.getValue("OptPersonID");
    }

    public void setOptPersonID(String value) {
        this.setValue("OptPersonID", value);
    }

    public String getRemark() {
        return this.getValue("Remark");
    }

    public void setRemark(String value) {
        this.setValue("Remark", value);
    }

    /**
     * Sort is the only getter in this class that reads through getValueNoNull. The DAO query
     * orders notes by this column cast to an integer.
     */
    public String getSort() {
        return this.getValueNoNull("Sort");
    }

    public void setSort(String value) {
        this.setValue("Sort", value);
    }

    public String getSubjectID() {
        return this.getValue("SubjectID");
    }

    public void setSubjectID(String value) {
        this.setValue("SubjectID", value);
    }

    public String getTID() {
        return this.getValue("TID");
    }

    public void setTID(String value) {
        this.setValue("TID", value);
    }

    public String getTradeCategoryKey() {
        return this.getValue("TradeCategoryKey");
    }

    public void setTradeCategoryKey(String value) {
        this.setValue("TradeCategoryKey", value);
    }

    public String getTradeSum() {
        return this.getValue("TradeSum");
    }

    public void setTradeSum(String value) {
        this.setValue("TradeSum", value);
    }

    /**
     * Stores the int as its decimal text, so 7 becomes "7", because every column value in this
     * entity is a string.
     */
    public void setDataVersion(int value) {
        this.setValue("DataVersion", String.valueOf(value));
    }

    public void setTradeDate(String value) {
        this.setValue("TradeDate", value);
    }

    /**
     * Binds BaseEntityDao to this entity type; each method fixes the table name itself, so callers
     * never pass one.
     */
    public static class DAO extends BaseEntityDao<MS38_CustomerTradeNoteEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Writes the whole list to the history table rather than the live one, and passes on to
         * the caller any exception from the base save.
         */
        public void saveHistory(List<MS38_CustomerTradeNoteEntity> models) throws Exception {
            this.save("MS38_CustomerTradeNote_History", models);
        }

        /**
         * List form of the live-table save; any exception from the base save reaches the caller.
         */
        public void save(List<MS38_CustomerTradeNoteEntity> models) throws Exception {
            this.save("MS38_CustomerTradeNote", models);
        }

        /**
         * Single-entity form of the live-table save; unlike the list form it declares no checked
         * exception.
         */
        public void save(MS38_CustomerTradeNoteEntity model) {
            this.save("MS38_CustomerTradeNote", model);
        }

        /**
         * Returns notes with IsDelete = 0 whose CustomerBillID equals the bound argument. They are
         * ordered by Sort cast to integer, so Sort values "2", "10", "9" come back as 2, 9, 10
         * rather than in text order "10", "2", "9". The id passes through TextUtils.valueOfNoNull
         * before it is bound to ?1.
         */
        public List<MS38_CustomerTradeNoteEntity> getListByMs99Id(String customerBillId) {
            return this.getListByArgs("select *\nfrom MS38_CustomerTradeNote\nwhere IsDelete = 0\n  and CustomerBillID = ?1\norder by cast(Sort as integer);", new String[]{TextUtils.valueOfNoNull(customerBillId)});
        }
    }
}
