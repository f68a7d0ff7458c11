/*
 * Maps one delivery note line to the TS64_DeliveryNoteDetail columns, with each getter reading
 * through getValueNoNull and each setter writing the same key through setValue. The nested DAO
 * reads the lines of one note that are not marked deleted, and can write a line into the parallel
 * history table using the same column keys.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;

public class TS64_DeliveryNoteDetailEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS64_DeliveryNoteDetail";
    /**
     * The history table name is the main table name with "_History" appended; saveHistory is the
     * only method here that writes to it.
     */
    public static final String TABLE_NAME_HISTORY = "TS64_DeliveryNoteDetail" + "_History";

    public String getBarCode() {
        return getValueNoNull("BarCode");
    }

    public void setBarCode(String barCode) {
        setValue("BarCode", barCode);
    }

    public String getBatch() {
        return getValueNoNull("Batch");
    }

    public void setBatch(String batch) {
        setValue("Batch", batch);
    }

    public String getCostPrice() {
        return getValueNoNull("CostPrice");
    }

    public void setCostPrice(String costPrice) {
        setValue("CostPrice", costPrice);
    }

    /**
     * Count, ExpectCount and PlanCount are stored under separate keys, so setting one never
     * changes the others.
     */
    public String getCount() {
        return getValueNoNull("Count");
    }

    public void setCount(String count) {
        setValue("Count", count);
    }

    public String getDataVersion() {
        return getValueNoNull("DataVersion");
    }

    public void setDataVersion(String dataVersion) {
        setValue("DataVersion", dataVersion);
    }

    public String getDeliveryNoteID() {
        return getValueNoNull("DeliveryNoteID");
    }

    public void setDeliveryNoteID(String deliveryNoteID) {
        setValue("DeliveryNoteID", deliveryNoteID);
    }

    public String getExpectCount() {
        return getValueNoNull("ExpectCount");
    }

    public void setExpectCount(String expectCount) {
        setValue("ExpectCount", expectCount);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getPlanCount() {
        return getValueNoNull("PlanCount");
    }

    public void setPlanCount(String planCount) {
        setValue("PlanCount", planCount);
    }

    public String getPrice() {
        return getValueNoNull("Price");
    }

    public void setPrice(String price) {
        setValue("Price", price);
    }

    /**
     * Product and ProductID are separate keys; setting one does not fill in the other.
     */
    public String getProduct() {
        return getValueNoNull("Product");
    }

    public void setProduct(String product) {
        setValue("Product", product);
    }

    public String getProductID() {
        return getValueNoNull("ProductID");
    }

    public void setProductID(String productID) {
        setValue("ProductID", productID);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark", remark);
    }

    public String getSpec() {
        return getValueNoNull("Spec");
    }

    public void setSpec(String spec) {
        setValue("Spec", spec);
    }

    /**
     * The getter and setter share the key StockSatus, so renaming it means changing both.
     */
    public String getStockSatus() {
        return getValueNoNull("StockSatus");
    }

    public void setStockSatus(String stockSatus) {
        setValue("StockSatus", stockSatus);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public String getUnit() {
        return getValueNoNull("Unit");
    }

    public void setUnit(String unit) {
        setValue("Unit", unit);
    }

    public String getUseTypeKey() {
        return getValueNoNull("UseTypeKey");
    }

    public void setUseTypeKey(String useTypeKey) {
        setValue("UseTypeKey", useTypeKey);
    }

    public String getWarehouseID() {
        return getValueNoNull("WarehouseID");
    }

    public void setWarehouseID(String warehouseID) {
        setValue("WarehouseID", warehouseID);
    }

    /**
     * getTableName returns the main table, which save calls without an explicit name would use;
     * history writes pass their table name explicitly.
     */
    public static class DAO extends BaseEntityDao2<TS64_DeliveryNoteDetailEntity> {
        public DAO(Context context) {
            super(context);
        }

        @Override
        public String getTableName() {
            return TS64_DeliveryNoteDetailEntity.TABLE_NAME;
        }

        /**
         * Returns the lines of one delivery note whose IsDelete is 0, so lines marked deleted are
         * left out. The ?1 placeholder binds the first element of the argument array, here
         * deliveryNoteID. With no ORDER BY, rows come back in whatever order the database returns
         * them.
         */
        public List<TS64_DeliveryNoteDetailEntity> getDeliveryOrderDetails_MPU(String deliveryNoteID) {
            return this.getListByArgs(
                    "select *\n" +
                            "from TS64_DeliveryNoteDetail\n" +
                            "where IsDelete = 0\n" +
                            "  and DeliveryNoteID = ?1;",
                    new String[]{deliveryNoteID});
        }

        /**
         * Passes the history table name to save instead of relying on getTableName, so this call
         * writes the line to TS64_DeliveryNoteDetail_History rather than the main table.
         */
        public void saveHistory(final TS64_DeliveryNoteDetailEntity item) throws Exception {
            save(TS64_DeliveryNoteDetailEntity.TABLE_NAME_HISTORY, item);
        }
    }
}
