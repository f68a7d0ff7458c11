/*
 * Row of the freshness detail table, one per product count at a manufacture date, stored as named
 * column values in BaseEntity. The nested DAO writes a single row or a list to TABLE_NAME, and the
 * getters return getValueNoNull values.
 */
package net.fentalio.vsfa.v133v.report_sku;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS339_ProductFreshnessRecordDetailEntity extends BaseEntity {

    /**
     * ReportSkuDateManager also uses this name for the table when it queues detail rows for
     * upload.
     */
    public static final String TABLE_NAME = "TS339_ProductFreshnessRecordDetail";

    public static class DAO extends BaseEntityDao<TS339_ProductFreshnessRecordDetailEntity> {

        public DAO(Context context) {
            super(context);
        }

        public void save(List<TS339_ProductFreshnessRecordDetailEntity> entityList) throws Exception {
            super.save(TABLE_NAME, entityList);
        }

        public void save(TS339_ProductFreshnessRecordDetailEntity entity) throws Exception {
            super.save(TABLE_NAME, entity);
        }
    }

    /**
     * Count is kept as text. The manager stores the entered count string unchanged and writes rows
     * only for values that parse above zero.
     */
    public String getCount() {
        return getValueNoNull("Count");
    }

    public void setCount(String value) {
        setValue("Count", value);
    }

    /**
     * 是否删除，是为1否为0
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    /**
     * 生产日期
     */
    public String getManufactureDate() {
        return getValueNoNull("ManufactureDate");
    }

    public void setManufactureDate(String value) {
        setValue("ManufactureDate", value);
    }

    /**
     * 客户临期品、过期品记录的唯一标识
     */
    public String getProductFreshnessRecordID() {
        return getValueNoNull("ProductFreshnessRecordID");
    }

    /**
     * The manager sets this to the visit record ID, which links each row to the header row whose
     * TID is that same ID.
     */
    public void setProductFreshnessRecordID(String value) {
        setValue("ProductFreshnessRecordID", value);
    }

    /**
     * 物品唯一标识
     */
    public String getProductID() {
        return getValueNoNull("ProductID");
    }

    public void setProductID(String value) {
        setValue("ProductID", value);
    }

    /**
     * 排序字段
     */
    public String getSequence() {
        return getValueNoNull("Sequence");
    }

    public void setSequence(String value) {
        setValue("Sequence", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    /**
     * The manager fills this from RandomUtils.getFixedUUID of the visit record ID and the row
     * index, the same index it stores in Sequence.
     */
    public void setTID(String tid) {
        setValue("TID", tid);
    }

    /**
     * StockStatus has only a setter; the manager writes the stock status key split from the
     * selected entry.
     */
    public void setStockStatus(String value) {
        setValue("StockStatus", value);
    }
}
