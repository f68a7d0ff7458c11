/*
 * Maps one fee-collection row of MS223_FinanceFee onto a BaseEntity value map, with a getter and
 * setter per column. Every getter reads through getValueNoNull and every setter writes through
 * setValue under the same key. Amounts, timestamps and status codes are all held as strings.
 * CostType lists two-digit fee type codes, and the nested DAO saves either one entity or a list
 * under TABLE_NAME.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 费用收款实体
 */
public class MS223_FinanceFeeEntity extends BaseEntity
{
    public static final String TABLE_NAME="MS223_FinanceFee";
    /**
     * Sets no defaults. Unlike the delivery-note and replace entities, TID, IsDelete and the maker
     * fields stay unset until a caller fills them before saving.
     */
    public MS223_FinanceFeeEntity(){
    }
    /**
     * The key strings use the spelling Aduit, matching the method names. If the key is changed in
     * the getter but not the setter, the two read and write different columns.
     */
    public String getAduitAccountID() {
        return getValueNoNull("AduitAccountID");
    }
    public void setAduitAccountID(String AduitAccountID) {
        setValue("AduitAccountID", AduitAccountID);
    }
    public String getAduitDateTime() {
        return getValueNoNull("AduitDateTime");
    }
    public void setAduitDateTime(String AduitDateTime) {
        setValue("AduitDateTime", AduitDateTime);
    }
    public String getAduitPersonID() {
        return getValueNoNull("AduitPersonID");
    }
    public void setAduitPersonID(String AduitPersonID) {
        setValue("AduitPersonID", AduitPersonID);
    }
    public String getCashTypeKey() {
        return getValueNoNull("CashTypeKey");
    }
    public void setCashTypeKey(String CashTypeKey) {
        setValue("CashTypeKey", CashTypeKey);
    }
    public String getClearAccountID() {
        return getValueNoNull("ClearAccountID");
    }
    public void setClearAccountID(String ClearAccountID) {
        setValue("ClearAccountID", ClearAccountID);
    }
    public String getClearingNumber() {
        return getValueNoNull("ClearingNumber");
    }
    public void setClearingNumber(String ClearingNumber) {
        setValue("ClearingNumber", ClearingNumber);
    }
    public String getClearingType() {
        return getValueNoNull("ClearingType");
    }
    public void setClearingType(String ClearingType) {
        setValue("ClearingType", ClearingType);
    }
    public String getCoinKey() {
        return getValueNoNull("CoinKey");
    }
    public void setCoinKey(String CoinKey) {
        setValue("CoinKey", CoinKey);
    }
    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }
    public void setCustomerID(String CustomerID) {
        setValue("CustomerID", CustomerID);
    }
    public String getFeeType() {
        return getValueNoNull("FeeType");
    }
    public void setFeeType(String FeeType) {
        setValue("FeeType", FeeType);
    }
    /**
     * FinanceFeeID is a column of its own, separate from the TID accessed below.
     */
    public String getFinanceFeeID() {
        return getValueNoNull("FinanceFeeID");
    }
    public void setFinanceFeeID(String FinanceFeeID) {
        setValue("FinanceFeeID", FinanceFeeID);
    }
    public String getFinanceNo() {
        return getValueNoNull("FinanceNo");
    }
    public void setFinanceNo(String FinanceNo) {
        setValue("FinanceNo", FinanceNo);
    }

    public String getIsChargeAgainst() {
        return getValueNoNull("IsChargeAgainst");
    }
    public void setIsChargeAgainst(String IsChargeAgainst) {
        setValue("IsChargeAgainst", IsChargeAgainst);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }
    public String getMakerAccountID() {
        return getValueNoNull("MakerAccountID");
    }
    public void setMakerAccountID(String MakerAccountID) {
        setValue("MakerAccountID", MakerAccountID);
    }
    public String getMakerDateTime() {
        return getValueNoNull("MakerDateTime");
    }
    public void setMakerDateTime(String MakerDateTime) {
        setValue("MakerDateTime", MakerDateTime);
    }
    public String getMakerPersonName() {
        return getValueNoNull("MakerPersonName");
    }
    public void setMakerPersonName(String MakerPersonName) {
        setValue("MakerPersonName", MakerPersonName);
    }
    public String getModuleKey() {
        return getValueNoNull("ModuleKey");
    }
    public void setModuleKey(String ModuleKey) {
        setValue("ModuleKey", ModuleKey);
    }
    public String getModuleKeyID() {
        return getValueNoNull("ModuleKeyID");
    }
    public void setModuleKeyID(String ModuleKeyID) {
        setValue("ModuleKeyID", ModuleKeyID);
    }
    public String getNumberTypeKey() {
        return getValueNoNull("NumberTypeKey");
    }
    public void setNumberTypeKey(String NumberTypeKey) {
        setValue("NumberTypeKey", NumberTypeKey);
    }
    public String getOptAccountID() {
        return getValueNoNull("OptAccountID");
    }
    public void setOptAccountID(String OptAccountID) {
        setValue("OptAccountID", OptAccountID);
    }
    public String getOptDateTime() {
        return getValueNoNull("OptDateTime");
    }
    public void setOptDateTime(String OptDateTime) {
        setValue("OptDateTime", OptDateTime);
    }
    public String getOptPersonID() {
        return getValueNoNull("OptPersonID");
    }
    public void setOptPersonID(String OptPersonID) {
        setValue("OptPersonID", OptPersonID);
    }
    /**
     * Paymoney and TotalMoney hold amounts as text, so sums or comparisons need parsing first;
     * compared as strings, "10" sorts before "9".
     */
    public String getPaymoney() {
        return getValueNoNull("Paymoney");
    }
    public void setPaymoney(String Paymoney) {
        setValue("Paymoney", Paymoney);
    }
    public String getProductBelongKey() {
        return getValueNoNull("ProductBelongKey");
    }
    public void setProductBelongKey(String ProductBelongKey) {
        setValue("ProductBelongKey", ProductBelongKey);
    }
    public String getRemark() {
        return getValueNoNull("Remark");
    }
    public void setRemark(String Remark) {
        setValue("Remark", Remark);
    }
    /**
     * Status is a plain string; nothing in this class limits which codes may be set.
     */
    public String getStatus() {
        return getValueNoNull("Status");
    }
    public void setStatus(String status) {
        setValue("Status", status);
    }
    /**
     * TID has no generated default here, unlike MS166 and MS236, which create a UUID when the
     * entity is built.
     */
    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public String getTotalMoney() {
        return getValueNoNull("TotalMoney");
    }
    public void setTotalMoney(String TotalMoney) {
        setValue("TotalMoney", TotalMoney);
    }

    public String getVisitID() {
        return getValueNoNull("VisitID");
    }
    public void setVisitID(String VisitID) {
        setValue("VisitID", VisitID);
    }


    /**
     * Codes are compared as strings, so the leading zero matters: "05" and "5" do not match. Only
     * codes 05 to 09 are defined here.
     */
    public static class CostType{//费用类型
        public static final String Cost_TYPE_05 = "05";
        public static final String Cost_TYPE_06 = "06";
        public static final String Cost_TYPE_07 = "07";
        public static final String Cost_TYPE_08 = "08";
        public static final String Cost_TYPE_09 = "09";

    }
    public static class DAO extends BaseEntityDao<MS223_FinanceFeeEntity>
    {

        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Delegates to the base save with this class's table name.
         */
        public void save(MS223_FinanceFeeEntity entity)
        {
            super.save(TABLE_NAME, entity);
        }


        /**
         * Saves the whole list under TABLE_NAME. Unlike the single-entity save, it declares
         * Exception, so callers must catch or rethrow it.
         */
        public void save(List<MS223_FinanceFeeEntity> entityList) throws Exception
        {
            super.save(TABLE_NAME, entityList);
        }
    }

}
