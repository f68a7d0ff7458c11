/*
 * Describes one photo attached to an asset check or stocktake record, as a row of
 * TS78_AssetRevisePic. AssetReviseRecID holds the ID of the record the photo belongs to. The
 * remaining setters store photo type, time, URL, sequence, delete flag and TID by column name in
 * BaseEntity. The nested DAO saves lists of these rows.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 资产校对或盘点照片
 */
public class TS78_AssetRevisePicEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS78_AssetRevisePic";

    /**
     * 《资产校对与盘点》.ID
     */
    public void setAssetReviseRecID(String assetReviseRecID) {
        // Holds the ID of the revise record this photo belongs to, which ties the photo to its
        // parent row.
        setValue("AssetReviseRecID", assetReviseRecID);
    }

    /**
     * 是否删除
     */
    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    /**
     * 拍照时间
     */
    public void setPhotoDateTime(String photoDateTime) {
        setValue("PhotoDateTime", photoDateTime);
    }

    /**
     * 照片类型
     */
    public void setPhotoTypeKey(String photoTypeKey) {
        setValue("PhotoTypeKey", photoTypeKey);
    }


    /**
     * 照片地址
     */
    public void setPhotoURL(String photoURL) {
        setValue("PhotoURL", photoURL);
    }


    /**
     * 顺序号
     */
    public void setSequence(String sequence) {
        // Takes the sequence number as a string, like every other setter in this class.
        setValue("Sequence", sequence);
    }


    /**
     * TID
     */
    public void setTID(String TID) {
        setValue("TID", TID);
    }


    public static class DAO extends BaseEntityDao<TS78_AssetRevisePicEntity> {
        public DAO(Context context) {
            super(context);
        }

        public void save(List<TS78_AssetRevisePicEntity> list) throws Exception {
            // Writes the whole list to TABLE_NAME through the inherited save, which can throw.
            this.save(TABLE_NAME, list);
        }
    }
}
