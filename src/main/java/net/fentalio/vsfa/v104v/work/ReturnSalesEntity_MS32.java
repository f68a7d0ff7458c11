/*
 * Maps one row of the MS32_SalesReturn table onto BaseEntity's value store, each getter and setter
 * addressing the column named by its string key. The customer name is the one property kept in a
 * plain field instead of the value store. The nested DAO loads the first return found for a visit
 * through a SQL statement held in string resources and saves a single return into the table.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 * Most getters use getValue; MakerDateTime, NumberTypeKey and ReturnTypeKey are read through
 * getValueNoNull instead.
 */
public class ReturnSalesEntity_MS32 extends BaseEntity {
    /**
     * Table name passed by DAO.save; the lookup query comes from resources instead.
     */
    public static final String TABLE_NAME = "MS32_SalesReturn";
    /**
     * Held outside the value store, so only its own accessors see it; getValue and setValue never
     * reach it.
     */
    private String mCustomerName;

    public String getAccountID() {
        return getValue("AccountID");
    }

    public void setAccountID(String accountID) {
        setValue("AccountID",accountID);
    }

    public String getApprovalAccountID() {
        return getValue("ApprovalAccountID");
    }

    public void setApprovalAccountID(String approvalAccountID) {
        setValue("ApprovalAccountID",approvalAccountID);
    }

    public String getApprovalDateTime() {
        return getValue("ApprovalDateTime");
    }

    public void setApprovalDateTime(String approvalDateTime) {
        setValue("ApprovalDateTime",approvalDateTime);
    }

    public String getApprovalPersonID() {
        return getValue("ApprovalPersonID");
    }

    public void setApprovalPersonID(String approvalPersonID) {
        setValue("ApprovalPersonID",approvalPersonID);
    }

    public String getApprovalPersonName() {
        return getValue("ApprovalPersonName");
    }

    public void setApprovalPersonName(String approvalPersonName) {
        setValue("ApprovalPersonName",approvalPersonName);
    }

    /**
     * The key is the column name exactly as spelled, "CollectionStauts"; getter and setter must
     * use the same spelling or they address different values.
     */
    public String getCollectionStauts() {
        return getValue("CollectionStauts");
    }

    public void setCollectionStauts(String collectionStauts) {
        setValue("CollectionStauts",collectionStauts);
    }

    public String getCustomerID() {
        return getValue("CustomerID");
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID",customerID);
    }

    /**
     * Returns whatever setCustomerName last stored; nothing in this class fills it from a table
     * row.
     */
    public String getCustomerName() {
        return mCustomerName;
    }

    public void setCustomerName(String customerName) {
        mCustomerName = customerName;
    }

    public String getDeliveryTaskID() {
        return getValue("DeliveryTaskID");
    }

    public void setDeliveryTaskID(String deliveryTaskID) {
        setValue("DeliveryTaskID",deliveryTaskID);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete",isDelete);
    }

    public String getMakerAccountID() {
        return getValue("MakerAccountID");
    }

    public void setMakerAccountID(String makerAccountID) {
        setValue("MakerAccountID",makerAccountID);
    }

    /**
     * Read with getValueNoNull, unlike most getters in this class.
     */
    public String getMakerDateTime() {
        return getValueNoNull("MakerDateTime");
    }

    public void setMakerDateTime(String makerDateTime) {
        setValue("MakerDateTime",makerDateTime);
    }

    public String getMakerPersonName() {
        return getValue("MakerPersonName");
    }

    public void setMakerPersonName(String makerPersonName) {
        setValue("MakerPersonName",makerPersonName);
    }

    public String getNumberTypeKey() {
        return getValueNoNull("NumberTypeKey");
    }

    public void setNumberTypeKey(String numberTypeKey) {
        setValue("NumberTypeKey",numberTypeKey);
    }

    public String getPersonID() {
        return getValue("PersonID");
    }

    public void setPersonID(String personID) {
        setValue("PersonID",personID);
    }

    public String getRemark() {
        return getValue("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark",remark);
    }

    public String getReturnDateTime() {
        return getValue("ReturnDateTime");
    }

    public void setReturnDateTime(String returnDateTime) {
        setValue("ReturnDateTime",returnDateTime);
    }

    public String getReturnTypeKey() {
        return getValueNoNull("ReturnTypeKey");
    }

    public void setReturnTypeKey(String returnTypeKey) {
        setValue("ReturnTypeKey",returnTypeKey);
    }

    public String getSalesAccountID() {
        return getValue("SalesAccountID");
    }

    public void setSalesAccountID(String salesAccountID) {
        setValue("SalesAccountID",salesAccountID);
    }

    public String getSalesPersonName() {
        return getValue("SalesPersonName");
    }

    public void setSalesPersonName(String salesPersonName) {
        setValue("SalesPersonName",salesPersonName);
    }

    public String getSalesReturnNO() {
        return getValue("SalesReturnNO");
    }

    public void setSalesReturnNO(String salesReturnNO) {
        setValue("SalesReturnNO",salesReturnNO);
    }

    /**
     * Key "Stauts" is used verbatim in both accessors, as is "VechileID" below.
     */
    public String getStauts() {
        return getValue("Stauts");
    }

    public void setStauts(String stauts) {
        setValue("Stauts",stauts);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String tID) {
        setValue("TID",tID);
    }

    public String getTotalSum() {
        return getValue("TotalSum");
    }

    public void setTotalSum(String totalSum) {
        setValue("TotalSum",totalSum);
    }

    public String getVechileID() {
        return getValue("VechileID");
    }

    public void setVechileID(String vechileID) {
        setValue("VechileID",vechileID);
    }

    public String getVerification() {
        return getValue("Verification");
    }

    public void setVerification(String verification) {
        setValue("Verification",verification);
    }


    public String getVisitID() {
        return getValue("VisitID");
    }

    public void setVisitID(String visitID) {
        setValue("VisitID",visitID);
    }

    public String getWarehouseID() {
        return getValue("WarehouseID");
    }

    public void setWarehouseID(String warehouseID) {
        setValue("WarehouseID",warehouseID);
    }


    /**
     * DAO bound to this entity type, offering a lookup by visit and a single-row save.
     */
    public static class DAO extends BaseEntityDao<ReturnSalesEntity_MS32> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Binds visitID as the only parameter of the resource query; returns the first row, or
         * null when none matches, ignoring any further rows.
         */
        public ReturnSalesEntity_MS32 findReturnSalesForVisitID(String visitID){
            List<ReturnSalesEntity_MS32> list = getList(R.string.sql_findSalesReturnForVisitID,new Object[]{visitID});
            return list.isEmpty() ? null : list.get(0);
        }

        /**
         * Saves one return to TABLE_NAME through the inherited save(table, entity); unlike the
         * TS10 DAO's list save, it declares no checked exception.
         */
        public void save(ReturnSalesEntity_MS32 returnSales) {
            super.save(TABLE_NAME, returnSales);
        }
    }
}
