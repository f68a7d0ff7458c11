/*
 * Maps TS52_WorkCPRCollectPhoto rows onto a BaseEntity keyed by column name. Each row is a photo
 * tied to a display collect record through WorkCPRCollectID. The DAO adds only a bulk save, which
 * hands the whole list to the inherited save for this table. Getters use getValueNoNull, and every
 * field, the date-time and sequence included, is stored as a string.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**陈列采集的照片集合
 *
 */

public class TS52_WorkCPRCollectPhotoEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS52_WorkCPRCollectPhoto";
    public static class DAO extends BaseEntityDao<TS52_WorkCPRCollectPhotoEntity>
    {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Unlike the MS76 save, this checks for neither a null nor an empty list and deletes
         * nothing beforehand. Any failure from the inherited save propagates as Exception.
         */
        public void save(List<TS52_WorkCPRCollectPhotoEntity> list) throws Exception {
            save(TS52_WorkCPRCollectPhotoEntity.TABLE_NAME, list);
        }
    }
    /**
     * 陈列记录
     */
    public String getWorkCPRCollectID() {
        return getValueNoNull("WorkCPRCollectID");
    }

    /**
     * 陈列记录
     */
    public void setWorkCPRCollectID(String workCPRCollectID) {
        setValue("WorkCPRCollectID", workCPRCollectID);
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    /**
     * 排序
     */
    public void setSequence(String sequence) {
        setValue("Sequence", sequence);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    /**
     * 陈列采集的照片URL
     */
    public String getCPRItemImageUrl() {
        return getValueNoNull("CPRItemImageUrl");
    }

    /**
     * 陈列采集的照片URL
     */
    public void setCPRItemImageUrl(String CPRItemImageUrl) {
        setValue("CPRItemImageUrl", CPRItemImageUrl);
    }

    /**
     * 创建日期时间
     */
    public String getPhotoDateTime() {
        // The date-time is kept as a raw string, so its format is whatever the caller stored
        // through setPhotoDateTime.
        return getValueNoNull("PhotoDateTime");
    }

    /**
     * 创建日期时间
     */
    public void setPhotoDateTime(String PhotoDateTime) {
        setValue("PhotoDateTime", PhotoDateTime);
    }

    /**
     * 照片类型
     */
    public String getPhotoTypeKey() {
        return getValueNoNull("PhotoTypeKey");
    }

    /**
     * 照片类型
     */
    public void setPhotoTypeKey(String PhotoTypeKey) {
        setValue("PhotoTypeKey", PhotoTypeKey);
    }

    /**
     * 备注
     */
    public String getRemark() {
        return getValueNoNull("Remark");
    }

    /**
     * 备注
     */
    public void setRemark(String Remark) {
        setValue("Remark", Remark);
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }


}
