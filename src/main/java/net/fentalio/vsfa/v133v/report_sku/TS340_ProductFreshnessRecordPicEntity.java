/*
 * Row of the freshness picture table, one per photo attached to a SKU and stock status, stored as
 * named BaseEntity values. Its DAO mirrors the detail table's DAO, saving one row or a list to
 * TABLE_NAME.
 */
package net.fentalio.vsfa.v133v.report_sku;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS340_ProductFreshnessRecordPicEntity extends BaseEntity {

    /**
     * The manager uses this name when it queues picture rows for data upload, separately from the
     * image upload.
     */
    public static final String TABLE_NAME = "TS340_ProductFreshnessRecordPic";

    public static class DAO extends BaseEntityDao<TS340_ProductFreshnessRecordPicEntity> {

        public DAO(Context context) {
            super(context);
        }

        public void save(List<TS340_ProductFreshnessRecordPicEntity> entityList) throws Exception {
            super.save(TABLE_NAME, entityList);
        }

        public void save(TS340_ProductFreshnessRecordPicEntity entity) throws Exception {
            super.save(TABLE_NAME, entity);
        }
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
     * 照片地址
     */
    public String getPhotoURL() {
        return getValueNoNull("PhotoURL");
    }

    /**
     * This holds the photo's original save path. The key "PhotoURL" is the same column name
     * ReportSkuDateManager passes when queueing image uploads, so the two must stay in step.
     */
    public void setPhotoURL(String value) {
        setValue("PhotoURL", value);
    }

    public String getProductFreshnessRecordDetaiID() {
        return getValueNoNull("ProductFreshnessRecordDetaiID");
    }

    /**
     * ReportSkuDateManager does not set this column. Its picture rows link to the header through
     * ProductFreshnessRecordID and to a product through ProductID.
     */
    public void setProductFreshnessRecordDetaiID(String value) {
        setValue("ProductFreshnessRecordDetaiID", value);
    }

    /**
     * 客户临期品、过期品记录的唯一标识
     */
    public String getProductFreshnessRecordID() {
        return getValueNoNull("ProductFreshnessRecordID");
    }

    public void setProductFreshnessRecordID(String value) {
        setValue("ProductFreshnessRecordID", value);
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

    public void setTID(String tid) {
        // The manager derives this like the detail TID, but from its separate picture counter.
        setValue("TID", tid);
    }

    /**
     * The manager stores the SKU itself here, unlike detail rows, whose ProductID comes from the
     * count map key.
     */
    public void setProductID(String value) {
        setValue("ProductID", value);
    }
    public void setStockStatus(String value) {
        setValue("StockStatus", value);
    }
}
