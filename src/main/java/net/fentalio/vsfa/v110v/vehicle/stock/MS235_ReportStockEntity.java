/*
 * Wraps one row of the MS235_ReportStock table, covering batch, customer, person, product, status,
 * price, count and report-date fields. Each property pair reads its column through getValueNoNull
 * and writes it through setValue under the same column name, and every value is handled as a
 * String, including counts, prices, flags and dates. The nested DAO writes a list of these rows
 * into the table.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS235_ReportStockEntity extends BaseEntity {
    /**
     * Passed by DAO.save as the target table for every saved list.
     */
    public static final String TABLE_NAME = "MS235_ReportStock";

    public String getBatch() {
        // The getter and setter of a pair must use the identical column key; a mismatch would make
        // the getter read a column the setter never writes.
        return getValueNoNull("Batch");
    }

    public void setBatch(String value) {
        setValue("Batch", value);
    }

    public String getCustomerId() {
        return getValueNoNull("CustomerId");
    }

    public void setCustomerId(String value) {
        setValue("CustomerId", value);
    }

    public String getCustomerName() {
        return getValueNoNull("CustomerName");
    }

    public void setCustomerName(String value) {
        setValue("CustomerName", value);
    }

    /**
     * The delete flag is kept as text, so callers compare or parse it themselves.
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String value) {
        setValue("PersonID", value);
    }

    public String getPersonName() {
        return getValueNoNull("PersonName");
    }

    public void setPersonName(String value) {
        setValue("PersonName", value);
    }

    /**
     * Price and ProductCount are stored as text, so numeric use needs parsing by the caller.
     */
    public String getPrice() {
        return getValueNoNull("Price");
    }

    public void setPrice(String value) {
        setValue("Price", value);
    }

    public String getProductCount() {
        return getValueNoNull("ProductCount");
    }

    public void setProductCount(String value) {
        setValue("ProductCount", value);
    }

    public String getProductId() {
        return getValueNoNull("ProductId");
    }

    public void setProductId(String value) {
        setValue("ProductId", value);
    }

    public String getProductName() {
        return getValueNoNull("ProductName");
    }

    public void setProductName(String value) {
        setValue("ProductName", value);
    }

    public String getProductStatusKey() {
        return getValueNoNull("ProductStatusKey");
    }

    public void setProductStatusKey(String value) {
        setValue("ProductStatusKey", value);
    }

    public String getProductStatusName() {
        return getValueNoNull("ProductStatusName");
    }

    public void setProductStatusName(String value) {
        setValue("ProductStatusName", value);
    }

    public String getProductUnitName() {
        return getValueNoNull("ProductUnitName");
    }

    public void setProductUnitName(String value) {
        setValue("ProductUnitName", value);
    }

    public String getReportDate() {
        return getValueNoNull("ReportDate");
    }

    public void setReportDate(String value) {
        setValue("ReportDate", value);
    }

    /**
     * ReportDateTime is a separate column from ReportDate; setting one does not change the other.
     */
    public String getReportDateTime() {
        return getValueNoNull("ReportDateTime");
    }

    public void setReportDateTime(String value) {
        setValue("ReportDateTime", value);
    }

    public String getRptType() {
        return getValueNoNull("RptType");
    }

    public void setRptType(String value) {
        setValue("RptType", value);
    }

    public String getSku() {
        return getValueNoNull("Sku");
    }

    public void setSku(String value) {
        setValue("Sku", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public String getUseTypeKey() {
        return getValueNoNull("UseTypeKey");
    }

    public void setUseTypeKey(String value) {
        setValue("UseTypeKey", value);
    }

    /**
     * Typed data-access object bound to this entity; it only adds a save method fixed to this
     * table.
     */
    public static class DAO extends BaseEntityDao<MS235_ReportStockEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Exceptions from the base save are passed on to the caller.
         */
        public void save(List<MS235_ReportStockEntity> pojoList) throws Exception {
            super.save(MS235_ReportStockEntity.TABLE_NAME, pojoList);
        }
    }

}
