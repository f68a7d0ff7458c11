/*
 * Entity for one image upload row, tying a photo id and URL to a task id, a table name and a model
 * code. Its f_is_delete column is read and written like the one on task records.
 */
package com.sylatia.datasync2.entity;

import net.fentalio.framework.db.BaseEntity;

public class UploadImageInfo extends BaseEntity {
    public String getCode() {
        // getCode and setCode use the f_model_code column, not a column named code.
        return getValue("f_model_code");
    }

    public void setCode(String code) {
        setValue("f_model_code",code);
    }

    /**
     * getID and setId read and write the same f_id column despite their different capitalisation.
     */
    public String getID() {
        return getValue("f_id");
    }

    public String getIsDelete() {
        return getValue("f_is_delete");
    }

    public void setIsDelete(String delete) {
        setValue("f_is_delete",delete);
    }

    public String getPhotoID() {
        return getValue("f_photo_id");
    }

    public void setPhotoID(String photoID) {
        setValue("f_photo_id",photoID);
    }

    public String getPhotoUrl() {
        return getValue("f_photo_url");
    }

    public void setPhotoUrl(String photoUrl) {
        setValue("f_photo_url",photoUrl);
    }

    public String getTableName() {
        return getValue("f_table_name");
    }

    public void setTableName(String tableName) {
        setValue("f_table_name",tableName);
    }

    public String getTaskID() {
        return getValue("f_task_id");
    }

    public void setTaskID(String taskID) {
        setValue("f_task_id",taskID);
    }

    public void setId(String id) {
        setValue("f_id",id);
    }
}
