/*
 * Maps one row of the MS38_CustomerTradeNote table onto the string-keyed value store inherited
 * from BaseEntity, with a nested DAO that writes such entities to that table. Each column has a
 * getter that calls getValue and a setter that calls setValue with the same literal key. A read
 * therefore sees only what was stored under that exact key. Both DAO save overloads pass
 * TABLE_NAME, so callers never name the table themselves.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * Every column is exposed as a String, including the sums, the dates and the IsDelete flag, so any
 * numeric or date handling is left to callers.
 */
public class MS38_CustomerTradeNoteEntity extends BaseEntity {
    /**
     * Both DAO save overloads pass this name, so changing it redirects every write made through
     * this class.
     */
    public static final String TABLE_NAME = "MS38_CustomerTradeNote";

    /**
     * Needs an Android Context for the base DAO. Each overload hands the entity or list to the
     * base save together with TABLE_NAME.
     */
    public static class DAO extends BaseEntityDao<MS38_CustomerTradeNoteEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * 保存多个实体
         *
         * @param list 实体列表
         */
        public void save(List<MS38_CustomerTradeNoteEntity> list) throws Exception {
            // Unlike the single-entity overload, this one declares throws Exception, so code
            // saving a batch must catch or propagate it.
            save(TABLE_NAME, list);
        }

        public void save(MS38_CustomerTradeNoteEntity entity) {
            // Declares no checked exception, so it can be called without a try block.
            save(TABLE_NAME, entity);
        }
    }

    /**
     * Reads here use getValue, while MS99_CustomerBillEntity and the TS44 detail entities read
     * through getValueNoNull. What comes back for a key that was never set depends on which base
     * method is used.
     */
    public String getApprovalAccountID() {
        return getValue("ApprovalAccountID");
    }
    public void setApprovalAccountID(String value) {
        setValue("ApprovalAccountID",value);
    }

    public String getApprovalDateTime() {
        return getValue("ApprovalDateTime");
    }
    public void setApprovalDateTime(String value) {
        setValue("ApprovalDateTime",value);
    }

    public String getApprovalPersonID() {
        return getValue("ApprovalPersonID");
    }
    public void setApprovalPersonID(String value) {
        setValue("ApprovalPersonID",value);
    }

    public String getApprovalPersonName() {
        return getValue("ApprovalPersonName");
    }
    public void setApprovalPersonName(String value) {
        setValue("ApprovalPersonName",value);
    }

    public String getApprovalStatus() {
        return getValue("ApprovalStatus");
    }
    public void setApprovalStatus(String value) {
        setValue("ApprovalStatus",value);
    }

    /**
     * ApprovalSum and TradeSum are held as strings, so any arithmetic on them needs parsing by the
     * caller.
     */
    public String getApprovalSum() {
        return getValue("ApprovalSum");
    }
    public void setApprovalSum(String value) {
        setValue("ApprovalSum",value);
    }

    public String getCashCategoryKey() {
        return getValue("CashCategoryKey");
    }
    public void setCashCategoryKey(String value) {
        setValue("CashCategoryKey",value);
    }

    public String getCashTypeKey() {
        return getValue("CashTypeKey");
    }
    public void setCashTypeKey(String value) {
        setValue("CashTypeKey",value);
    }

    public String getClearingAccount() {
        return getValue("ClearingAccount");
    }
    public void setClearingAccount(String value) {
        setValue("ClearingAccount",value);
    }

    public String getClearingNumber() {
        return getValue("ClearingNumber");
    }
    public void setClearingNumber(String value) {
        setValue("ClearingNumber",value);
    }

    public String getCoinKey() {
        return getValue("CoinKey");
    }
    public void setCoinKey(String value) {
        setValue("CoinKey",value);
    }

    public String getCustomerBillID() {
        return getValue("CustomerBillID");
    }
    public void setCustomerBillID(String value) {
        setValue("CustomerBillID",value);
    }

    public String getCustomerID() {
        return getValue("CustomerID");
    }
    public void setCustomerID(String value) {
        setValue("CustomerID",value);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete",value);
    }

    public String getOptAccountID() {
        return getValue("OptAccountID");
    }
    public void setOptAccountID(String value) {
        setValue("OptAccountID",value);
    }

    public String getOptDate() {
        return getValue("OptDate");
    }
    public void setOptDate(String value) {
        setValue("OptDate",value);
    }

    public String getOptPersonID() {
        return getValue("OptPersonID");
    }
    public void setOptPersonID(String value) {
        setValue("OptPersonID",value);
    }

    public String getRemark() {
        return getValue("Remark");
    }
    public void setRemark(String value) {
        setValue("Remark",value);
    }

    public String getSubjectID() {
        return getValue("SubjectID");
    }
    public void setSubjectID(String value) {
        setValue("SubjectID",value);
    }

    /**
     * TID is filled in only through this setter. This class has no factory that generates it,
     * unlike OrderGoodsDetailEntity_TS44.getEntity.
     */
    public String getTID() {
        return getValue("TID");
    }
    public void setTID(String value) {
        setValue("TID",value);
    }

    public String getTradeCategoryKey() {
        return getValue("TradeCategoryKey");
    }
    public void setTradeCategoryKey(String value) {
        setValue("TradeCategoryKey",value);
    }

    public String getTradeSum() {
        return getValue("TradeSum");
    }
    public void setTradeSum(String value) {
        setValue("TradeSum",value);
    }

}
