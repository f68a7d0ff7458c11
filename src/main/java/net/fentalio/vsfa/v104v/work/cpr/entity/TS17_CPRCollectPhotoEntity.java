/*
 * Describes one photo attached to a CPR collect record in TS17_CPRCollectPhoto. A nested DAO hands
 * a whole list to the base save.
 */
package net.fentalio.vsfa.v104v.work.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS17_CPRCollectPhotoEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS17_CPRCollectPhoto";

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getItemImageUrl() {
        // Reads the CPRItemImageUrl column; the accessor name and the column key differ.
        return getValue("CPRItemImageUrl");
    }

    public void setItemImageUrl(String url) {
        setValue("CPRItemImageUrl", url);
    }

    public String getPhotoDateTime() {
        return getValue("PhotoDateTime");
    }

    public void setPhotoDateTime(String photoDateTime) {
        setValue("PhotoDateTime", photoDateTime);
    }

    public String getPhotoTypeKey() {
        // The type key is stored as given; nothing here checks it against allowed values.
        return getValue("PhotoTypeKey");
    }

    public void setPhotoTypeKey(String typeKey) {
        setValue("PhotoTypeKey", typeKey);
    }

    public String getRecordID() {
        // The record ID is stored in the CPRCollectID column.
        return getValue("CPRCollectID");
    }

    public void setRecordID(String id) {
        setValue("CPRCollectID", id);
    }

    public String getRemark() {
        return getValue("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark", remark);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String id) {
        setValue("TID", id);
    }

    public static class DAO extends BaseEntityDao<TS17_CPRCollectPhotoEntity> {

        public DAO(Context context) {
            super(context);
        }

        public void save(List<TS17_CPRCollectPhotoEntity> entities) throws Exception {
            // Passes the whole list and the table name to the base save in one call; as declared,
            // any exception from it reaches the caller.
            super.save(TABLE_NAME, entities);
        }
    }
}
