/*
 * Entity view of a table sync-time row. Its accessors read and write the f_last_sync_time,
 * f_table_name and id columns; the key column here is id rather than f_id.
 */
package com.sylatia.datasync2.entity;

import net.fentalio.framework.db.BaseEntity;

public class SyncTableTimeInfo extends BaseEntity {
    public String getSyncTime() {
        return getValue("f_last_sync_time");
    }

    public void setSyncTime(String syncTime) {
        setValue("f_last_sync_time",syncTime);
    }

    public String getTID() {
        return getValue("id");
    }

    public void setTID(String id) {
        setValue("id",id);
    }

    public String getTableName() {
        return getValue("f_table_name");
    }

    public void setTableName(String tableName) {
        setValue("f_table_name",tableName);
    }
}
