/*
 * Holds one asset check or stocktake record as a row of the MS188_AssetReviseRec table. Each
 * setter stores its value under the matching column name through BaseEntity's value store. The
 * setters cover the asset, customer, visit record, status, delete flag and TID, and only TID has a
 * getter here. The nested DAO saves lists of these rows into the table named by TABLE_NAME.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 资产校对或盘点记录
 */
public class MS188_AssetReviseRecEntity extends BaseEntity {
    /**
     * Table name that the DAO passes to the inherited save, so it must match the table these
     * column values go into.
     */
    public static final String TABLE_NAME = "MS188_AssetReviseRec";

    /**
     * 资产ID
     */
    public void setAssetID(String assetID) {
            setValue("AssetID",assetID);
        }

    /**
     * 客户ID
     */
    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    /**
     * 是否删除
     */
    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    /**
     * 拜访记录ID
     */
    public void setWorkRecordID(String workRecordID) {
        setValue("WorkRecordID", workRecordID);
    }

    /**
     * TID
     */
    public String getTID() {
        return getValueNoNull("TID");
    }

    /**
     * TID
     */
    public void setTID(String TID) {
        setValue("TID", TID);
    }

    /**
     * 状态
     */
    public void setStatus(String status) {
        setValue("Status", status);
    }

    public static class DAO extends BaseEntityDao<MS188_AssetReviseRecEntity> {
        public DAO(Context context) {
            super(context);
        }

        public void save(List<MS188_AssetReviseRecEntity> list) throws Exception {
            // Delegates to the inherited save with this entity's table, so callers pass only the
            // list.
            this.save(TABLE_NAME, list);
        }
    }
}
