/*
 * One entry of a download request, holding a table name and its last sync time;
 * DownloadDataTaskProcessor.getDownloadTables builds one for each table in a module's map.
 */
package com.sylatia.datasync2;

public class DownloadDataItem {
    private String TableName;
    private String LastSyncTime;
    public String get_lastSyncTime() {
        return LastSyncTime;
    }
    public void set_lastSyncTime(String _lastSyncTime) {
        LastSyncTime = _lastSyncTime;
    }
    public String get_tableName() {
        return TableName;
    }
    public void set_tableName(String _tableName) {
        TableName = _tableName;
    }
}
