/*
 * Row entity for the MS92_DeliveryOrder table, with each property stored in the BaseEntity value
 * map under its column name. The constructor fills in defaults: empty IDs, names and text fields,
 * IsDelete and IsPrint "0", TotalSum "0" and OrderType "01". Those keys therefore hold values even
 * if a caller never sets them. The nested DAO saves either one entity or a list to the same table.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class DeliveryOrderEntity_MS92 extends BaseEntity {
    public static final String TABLE_NAME = "MS92_DeliveryOrder";
    public DeliveryOrderEntity_MS92() {
        // TID starts empty and is not generated here, unlike the status-detail entity, so the
        // caller must supply it. The REQDeliverDate update in the next-delivery code finds rows by
        // TID.
        setTID("");
        setIsDelete("0");
        setOrderNumber("");
        setIsPrint("0");
        setAccountID("");
        setPersonID("");
        setCustomerID("");
        setCustomerName("");
        setDealerID("");
        setDiscount("");
        setRemark("");
        setOrderDate("");
        setREQDeliverDate("");
        setTotalSum("0");
        setTotalSumByD("");
        // A new order defaults to type "01" unless the caller overrides it.
        setOrderType("01");
    }

    public String getAccountID() {
        return getValue("AccountID");
    }

    public void setAccountID(String accountID) {
        setValue("AccountID", accountID);
    }

    /**
     * Address, Count, Price, ProductName, ProductUnit, Sum and OrderStatusKey have getters but no
     * setters in this class. They return whatever the base value map already holds under those
     * keys.
     */
    public String getAddress() {
        return getValue("Address");
    }

    public String getCount() {
        return getValue("Count");
    }

    public String getCustomerID() {
        return getValue("CustomerID");
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    public String getCustomerName() {
        return getValue("CustomerName");
    }

    public void setCustomerName(String customerName) {
        setValue("CustomerName", customerName);
    }

    public String getDealerID() {
        return getValue("DealerID");
    }

    public void setDealerID(String dealerID) {
        setValue("DealerID", dealerID);
    }

    public String getDiscount() {
        return getValue("Discount");
    }

    public void setDiscount(String discount) {
        setValue("Discount", discount);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getIsPrint() {
        return getValue("IsPrint");
    }

    public void setIsPrint(String isPrint) {
        setValue("IsPrint", isPrint);
    }

    public String getMakerAccountID() {
        return getValue("MakerAccountID");
    }

    public void setMakerAccountID(String makerAccountID) {
        setValue("MakerAccountID", makerAccountID);
    }

    public String getMakerDateTime() {
        return getValue("MakerDateTime");
    }

    public void setMakerDateTime(String makerDateTime) {
        setValue("MakerDateTime", makerDateTime);
    }

    public String getMakerPersonName() {
        return getValue("MakerPersonName");
    }

    public void setMakerPersonName(String makerPersonName) {
        setValue("MakerPersonName", makerPersonName);
    }

    public String getOrderDate() {
        return getValue("OrderDate");
    }

    public void setOrderDate(String orderDate) {
        setValue("OrderDate", orderDate);
    }

    public String getOrderNumber() {
        return getValue("OrderNumber");
    }

    public void setOrderNumber(String orderNumber) {
        setValue("OrderNumber", orderNumber);
    }

    public String getOrderSource() {
        return getValue("OrderSource");
    }

    public void setOrderSource(String orderSource) {
        setValue("OrderSource", orderSource);
    }
    /**
     * The status key is only read here; this class offers no way to change it.
     */
    public String getOrderStatusKey() {
        return getValue("OrderStatusKey");
    }

    /**
     * Like getTID, this reads through getValueNoNull, while most other getters here use getValue.
     */
    public String getOrderType() {
        return getValueNoNull("OrderType");
    }

    public void setOrderType(String orderType) {
        setValue("OrderType", orderType);
    }
    public String getPersonID() {
        return getValue("PersonID");
    }

    public void setPersonID(String personID) {
        setValue("PersonID", personID);
    }

    public String getPersonName() {
        return getValue("PersonName");
    }

    public void setPersonName(String personName) {
        setValue("PersonName", personName);
    }

    public String getPrice() {
        return getValue("Price");
    }

    public String getProductName() {
        return getValue("ProductName");
    }

    public String getProductUnit() {
        return getValue("ProductUnit");
    }

    /**
     * This column is also written by direct SQL matched on TID in the next-delivery code, which
     * bypasses this entity.
     */
    public String getREQDeliverDate() {
        return getValue("REQDeliverDate");
    }

    public void setREQDeliverDate(String reqDeliverDate) {
        setValue("REQDeliverDate", reqDeliverDate);
    }

    public String getRemark() {
        return getValue("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark", remark);
    }

    public String getSum() {
        return getValue("Sum");
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tid) {
        setValue("TID", tid);
    }

    public String getTotalSum() {
        return getValue("TotalSum");
    }

    public void setTotalSum(String totalSum) {
        setValue("TotalSum", totalSum);
    }

    public String getTotalSumByD() {
        return getValue("TotalSumByD");
    }

    public void setTotalSumByD(String totalSumByD) {
        setValue("TotalSumByD", totalSumByD);
    }

    public String getVisitID() {
        return getValue("VisitID");
    }

    public void setVisitID(String visitID) {
        setValue("VisitID", visitID);
    }

    public String getWarehouseID() {
        return getValue("WarehouseID");
    }

    public void setWarehouseID(String warehouseID) {
        setValue("WarehouseID", warehouseID);
    }

    public String getWarehouseName() {
        return getValue("WarehouseName");
    }

    public void setWarehouseName(String warehouseName) {
        setValue("WarehouseName", warehouseName);
    }

    public static class DAO extends BaseEntityDao<DeliveryOrderEntity_MS92> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Both overloads write to TABLE_NAME; the list form passes the whole list to the base save
         * in one call.
         */
        public void save(List<DeliveryOrderEntity_MS92> data) throws Exception {
            save(TABLE_NAME, data);
        }

        public void save(DeliveryOrderEntity_MS92 data) throws Exception {
            save(TABLE_NAME, data);
        }

    }

}
