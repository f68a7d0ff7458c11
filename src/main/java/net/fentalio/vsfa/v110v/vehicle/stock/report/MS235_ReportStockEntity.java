/*
 * Maps rows of the MS235_ReportStock table, one reported stock line per product, status and batch,
 * onto a key-value entity. Each accessor reads or writes a column by name through BaseEntity, and
 * every column is held as a String, including counts and prices. The nested DAO saves lists of
 * these rows and sums the counts of the newest batch for one report type and customer into a map
 * keyed by product id plus status key.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;

public class MS235_ReportStockEntity extends BaseEntity {
    /**
     * Table name that DAO.save writes to; it must match the FROM clause in the query below.
     */
    public static final String TABLE_NAME = "MS235_ReportStock";

    /**
     * Getters read through getValueNoNull and setters write through setValue; each column name
     * string must match the table's column exactly.
     */
    public String getBatch() {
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
    public String getPrice() {
        return getValueNoNull("Price");
    }
    public void setPrice(String value) {
        setValue("Price", value);
    }
    /**
     * Stored as text; the DAO query casts it to INTEGER before summing.
     */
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
    /**
     * Joined directly after ProductId to form the key of the map the DAO returns.
     */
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
    public String getReportDateTime() {
        return getValueNoNull("ReportDateTime");
    }
    public void setReportDateTime(String value) {
        setValue("ReportDateTime", value);
    }
    /**
     * Together with CustomerId, it picks which rows the DAO query treats as the latest batch.
     */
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
     * DAO for the MS235_ReportStock table; the map query is static and does not use the instance's
     * context.
     */
    public static class DAO extends BaseEntityDao<MS235_ReportStockEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Returns the summed count per product and status from the newest non-deleted batch for
         * this report type and customer.
         */
        @NonNull
        public static Map<String,String> getLastReportPidStatusAndCountMap(String rptType,String customerId) {
            // The subquery orders non-deleted rows of this type and customer by ReportDate, then
            // ReportDateTime, then Batch, all descending, and takes the first batch. The outer
            // query sums counts per ProductId||ProductStatusKey within that batch only. For
            // example, newest-batch rows P1/A "3", P1/A "2" and P1/B "4" give P1A with 5 and P1B
            // with 4. If no row matches, the subquery yields NULL, Batch = NULL matches nothing,
            // and the query returns no rows.
            String sql =
                    "select distinct M.ProductId || M.ProductStatusKey    AS PidAndStatus,\n" +
                            "                SUM(CAST(M.ProductCount AS INTEGER)) AS ProductCount\n" +
                            "from MS235_ReportStock M\n" +
                            "WHERE M.IsDelete = 0\n" +
                            "  AND M.RptType = ?1\n" +
                            "  AND M.CustomerId = ?2\n" +
                            "  AND M.Batch = (\n" +
                            "    select Batch\n" +
                            "    from MS235_ReportStock\n" +
                            "    where IsDelete = 0\n" +
                            "      AND RptType = ?1\n" +
                            "      AND CustomerId = ?2\n" +
                            "    order by ReportDate desc, ReportDateTime desc, Batch desc\n" +
                            "    limit 1)\n" +
                            "group by PidAndStatus";
            // ?1 and ?2 are each used twice in the SQL but bound once from this two-element array.
            return DBHelper.getStringMap(DBHelper.getCursorByArgs(sql, new String[]{rptType, customerId}));
        }

        /**
         * Saves the whole list under TABLE_NAME and passes on any exception from the base save.
         */
        public void save(List<MS235_ReportStockEntity> listMS235) throws Exception {
            super.save(TABLE_NAME, listMS235);
        }
    }
}
