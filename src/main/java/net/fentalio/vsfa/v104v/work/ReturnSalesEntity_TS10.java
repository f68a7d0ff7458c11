/*
 * Maps one row of TS10_SalesReturnDetail, one returned product line, onto BaseEntity's value
 * store. Nearly every column is read through getValueNoNull, and the IsDelete and IsGood flags are
 * written as "1" or "0" from booleans. Product name and a linked big-pack entity live in plain
 * fields outside the value store. The DAO saves a list as given, or numbers rows by list position
 * into Sort before saving them one at a time.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class ReturnSalesEntity_TS10 extends BaseEntity {
    public static final String TABLE_NAME = "TS10_SalesReturnDetail";
    private String mProductName;
    /**
     * Another detail row linked to this one, kept only in memory and never written as a column by
     * this class.
     */
    private ReturnSalesEntity_TS10 mBigPackEntity;

    public String getAmount() {
        return getValueNoNull("Amount");
    }

    public void setAmount(String amount) {
        setValue("Amount",amount);
    }

    public String getBarCode() {
        return getValueNoNull("BarCode");
    }

    public void setBarCode(String barCode) {
        setValue("BarCode",barCode);
    }

    public String getBatch() {
        return getValueNoNull("Batch");
    }

    public void setBatch(String batch) {
        setValue("Batch",batch);
    }

    public ReturnSalesEntity_TS10 getBigPackEntity() {
        return mBigPackEntity;
    }

    public void setBigPackEntity(ReturnSalesEntity_TS10 bigPackEntity) {
        mBigPackEntity = bigPackEntity;
    }

    public String getCostPrice() {
        return getValueNoNull("CostPrice");
    }

    public void setCostPrice(String costPrice) {
        setValue("CostPrice",costPrice);
    }

    /**
     * True only for the stored string "1"; "0", an empty value or any other text reads as false.
     */
    public boolean getIsDelete() {
        return "1".equals(getValueNoNull("IsDelete"));
    }

    public void setIsDelete(boolean isDelete) {
        setValue("IsDelete",isDelete ? "1" : "0");
    }

    /**
     * Returns the raw stored text, "1" or "0" when set through setIsGood, even though the setter
     * takes a boolean.
     */
    public String getIsGood() {
        return getValueNoNull("IsGood");
    }

    public void setIsGood(boolean isGood) {
        setValue("IsGood",isGood ? "1" : "0");
    }

    public String getProductID() {
        return getValueNoNull("ProductID");
    }

    public void setProductID(String productID) {
        setValue("ProductID",productID);
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public String getReturnNum() {
        return getValueNoNull("ReturnNum");
    }

    public void setReturnNum(String returnNum) {
        setValue("ReturnNum",returnNum);
    }

    public String getReturnPice() {
        return getValueNoNull("ReturnPice");
    }

    public void setReturnPice(String returnPice) {
        setValue("ReturnPice",returnPice);
    }

    public String getReturnTypeKey() {
        return getValueNoNull("ReturnTypeKey");
    }

    public void setReturnTypeKey(String returnTypeKey) {
        setValue("ReturnTypeKey",returnTypeKey);
    }

    public String getSalesReturnID() {
        return getValueNoNull("SalesReturnID");
    }

    public void setSalesReturnID(String salesReturnID) {
        setValue("SalesReturnID",salesReturnID);
    }

    public String getSort() {
        return getValueNoNull("Sort");
    }

    public void setSort(String sort) {
        setValue("Sort",sort);
    }

    public String getSpec() {
        return getValueNoNull("Spec");
    }

    public void setSpec(String spec) {
        setValue("Spec",spec);
    }

    public String getStockSatus() {
        return getValueNoNull("StockSatus");
    }

    public void setStockSatus(String stockSatus) {
        setValue("StockSatus",stockSatus);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tID) {
        setValue("TID",tID);
    }

    public String getUnitName() {
        return getValueNoNull("UnitName");
    }

    public void setUnitName(String unitName) {
        setValue("UnitName",unitName);
    }

    public static class DAO extends BaseEntityDao<ReturnSalesEntity_TS10> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Saves the whole list to TABLE_NAME as given, leaving Sort untouched.
         */
        public void save(List<ReturnSalesEntity_TS10> list) throws Exception {
            super.save(TABLE_NAME,list);
        }

        /**
         * Overwrites each row's Sort with its zero-based position, so a list of three gets "0",
         * "1" and "2" in list order, then saves each row separately through the inherited
         * save(table, entity); an empty list saves nothing.
         */
        public void sortSave(List<ReturnSalesEntity_TS10> list) throws Exception {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                ReturnSalesEntity_TS10 returnSales = list.get(i);
                returnSales.setSort(String.valueOf(i));
                save(TABLE_NAME,returnSales);
            }
        }
    }
}
