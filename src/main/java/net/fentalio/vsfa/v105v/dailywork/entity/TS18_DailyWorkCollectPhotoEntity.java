/*
 * Models one photo attached to a daily-work collect record, backed by the
 * TS18_DailyWorkCollectPhoto table. It links to the parent through DailyWorkCollectID and holds
 * the image URL, time, type key, remark and delete flag. Its DAO saves a list of photos, giving
 * each one a new id.
 */
package net.fentalio.vsfa.v105v.dailywork.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;

/**
 * @func:日常工作巡访照片
 */
public class TS18_DailyWorkCollectPhotoEntity extends BaseEntity{
    public static final String TABLE_NAME = "TS18_DailyWorkCollectPhoto";

    public String getTID(){
        return getValue("TID");
    }

    public void setTID(String value){
        setValue("TID",value);
    }

    public String getDailyWorkCollectID(){
        return getValue("DailyWorkCollectID");
    }

    public void setDailyWorkCollectID(String value){
        setValue("DailyWorkCollectID",value);
    }

    public String getDailyWorkItemImageUrl(){
        return getValue("DailyWorkItemImageUrl");
    }

    public void setDailyWorkItemImageUrl(String value){
        setValue("DailyWorkItemImageUrl",value);
    }

    public String getPhotoDateTime(){
        return getValue("PhotoDateTime");
    }

    public void setPhotoDateTime(String value){
        setValue("PhotoDateTime",value);
    }

    public void setPhotoTypeKey(String value) {
        setValue("PhotoTypeKey",value);
    }

    public String getPhotoTypeKey() {
        return getValue("PhotoTypeKey");
    }

    public String getRemark(){
        return getValue("Remark");
    }

    public void setRemark(String value){
        setValue("Remark",value);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String value){
        setValue("IsDelete",value);
    }

    public static class DAO extends BaseEntityDao<TS18_DailyWorkCollectPhotoEntity> {
        public DAO(Context context) {
            super(context);
        }
        public void save(List<TS18_DailyWorkCollectPhotoEntity> list) {
            for (TS18_DailyWorkCollectPhotoEntity entity:list){
                // Any TID the caller set is replaced with a new random UUID on every call.
                // IsDelete is forced to "0", so each saved photo is stored as a fresh, not-deleted
                // row.
                entity.setTID(RandomUtils.getRrandomUUID());
                entity.setIsDelete("0");
                save(TABLE_NAME,entity);
            }
        }
    }
}
