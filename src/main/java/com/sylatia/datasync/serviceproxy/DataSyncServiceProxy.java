/*
 * Serializes database rows into a binary sync stream. writeOutputStream writes a two-byte header
 * and a map size. It then walks the task's table list and loads each table's rows for the task
 * through getList, also filtering by server type when the table has an f_server_type column.
 * Non-empty lists go to NewwriteTabaleOutputStream, which reads the table's field metadata and
 * sorts it by its order value. It writes a table header and then one marked record per row,
 * leaving each field's encoding to DataExporter. Every integer it writes comes from
 * ConverByte.intToByteArray(num, 4) as 4 little-endian bytes.
 */
package com.sylatia.datasync.serviceproxy;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import com.sylatia.datasync.DataExporter;
import com.sylatia.datasync.R;
import com.sylatia.datasync.util.ConverByte;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;

import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class DataSyncServiceProxy {
    public static final String TAG = "DataSync|" + DataSyncServiceProxy.class.getSimpleName();

    /**
     * Defaults ignoreMissing to false, so a table with no sync metadata raises
     * IllegalStateException instead of being skipped.
     */
    public static void NewwriteTabaleOutputStream(OutputStream ops, String tabeName, List<BaseEntity> baseEntityList, final String serverType) throws Exception {
        NewwriteTabaleOutputStream(ops, tabeName, baseEntityList, serverType, false);
    }

    /**
     * 写入单表数据
     */
    public static void NewwriteTabaleOutputStream(OutputStream ops, String tabeName, List<BaseEntity> baseEntityList, final String serverType, boolean ignoreMissing) throws Exception {
        // Metadata is read in full and its cursor closed before anything is written, so the
        // missing-metadata return or exception leaves ops untouched.
        Cursor cursor = null;
        int fieldCount;
        final List<Integer> listOfOrders = new ArrayList<>();
        Map<Integer, JSONObject> jsonBeanList = new HashMap<Integer, JSONObject>();
        try {
            cursor = DBHelper.getCursorByArgs(R.string.get_meta_data_count_by_table_name,
                    serverType, tabeName);
            // fieldCount is the number of metadata rows, and it is written below as the per-row
            // field count.
            fieldCount = cursor.getCount();
            if(fieldCount == 0) {
                if (ignoreMissing) {
                    LogEx.d(TAG, "NewwriteTabaleOutputStream", "当找不到该表对应的数据同步元数据字段,忽略处理", "serverType=", serverType, "tableName=", tabeName);
                    return;
                }
                throw new IllegalStateException("No sync metadata for table " + tabeName + ", serverType=" + serverType);
            }
            while (cursor.moveToNext()) {
                // Column 2 holds a JSON object whose order, type and field keys drive the export;
                // a missing key makes getInt or getString throw JSONException.
                String j = cursor.getString(2);
                JSONObject o = new JSONObject(j);
                listOfOrders.add(o.getInt("order"));
                jsonBeanList.put(o.getInt("order"), o);
            }

            // Ascending sort fixes the field order for every row, e.g. metadata orders 3, 1, 2 are
            // written as fields 1, 2, 3.
            Collections.sort(listOfOrders);
        } finally {
            DBHelper.closeSilently(cursor);
        }

        // Table block header: name byte length, name bytes in the platform default charset, row
        // count, field count, each int as 4 little-endian bytes; e.g. a three-byte name starts
        // with 03 00 00 00.
        ops.write(ConverByte.intToByteArray(tabeName.getBytes().length, 4));
        ops.write(tabeName.getBytes());
        ops.write(ConverByte.intToByteArray(baseEntityList.size(), 4));
        ops.write(ConverByte.intToByteArray(fieldCount, 4));
        for (int i = 0; i < baseEntityList.size(); i++) {
            // row marker
            ops.write(new byte[] { 0x03 }, 0, 1);

            BaseEntity bean = baseEntityList.get(i);
            // 按照指定的顺序写入文件
            for (int index : listOfOrders) {
                JSONObject o = jsonBeanList.get(index);
                if (o == null) {
                    throw new RuntimeException();
                }
                // DataExporter writes one field of bean using the metadata type and column name;
                // the field's byte layout is decided there.
                DataExporter.exporterFromDb2StreamNew(ops, bean, o.getString("type"), o.getString("field"));
            }
        }
    }

    public static List<BaseEntity> getList(String sql) {
        // The cursor is closed by getList(Cursor), even when it has no rows.
        return getList(DBHelper.getCursor(sql));
    }

    /**
     * Copies every column of every row as a string into a new BaseEntity, so typed values reach
     * the exporter as text; an empty cursor yields an empty list.
     */
    public static List<BaseEntity> getList(Cursor cursor) {
        List<BaseEntity> resultList = new ArrayList<>();
        try {
            if(cursor.getCount() == 0) {
                return resultList;
            }
            final String[] columnNames = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                ContentValues contentValues = new ContentValues();
                for (int i = 0; i < columnNames.length; i++) {
                    contentValues.put(columnNames[i], cursor.getString(i));
                }
                BaseEntity baseEntity = new BaseEntity();
                baseEntity.setValues(contentValues);
                resultList.add(baseEntity);
            }
        } finally {
            DBHelper.closeSilently(cursor);
        }
        return resultList;
    }

    /**
     * Runs raw SQL and writes one table block with ignoreMissing false; an empty result writes
     * nothing, not even a table header.
     */
    public static void writeDataOutputStream(OutputStream ops, String tableName,String sql, final String serverType) throws Exception {
        List<BaseEntity> baseEntityList = getList(sql);
        if(baseEntityList.isEmpty()) {
            LogEx.i(TAG, String.format("表%1$s导出0条数据.", tableName));
            return;
        }
        LogEx.i(TAG, String.format("表%1$s导出%2$s条数据.", tableName,baseEntityList.size()));
        NewwriteTabaleOutputStream(ops,tableName,baseEntityList, serverType);
    }

    /**
     * Writes the 0x0f,0x13 header and a map size of 1, then one table block per task table that
     * has rows. Tables with no rows, or with no metadata when ignoreMissing is set, add nothing after the header.
     */
    public static void writeOutputStream(OutputStream ops, String tabletaskid, final String serverType, boolean ignoreMissing) throws Exception {
        byte[] tail = new byte[]{0x0f,0x13};
        ops.write(tail);
        byte[] mapSize_bytes = ConverByte.intToByteArray(1, 4);//Map大小
        ops.write(mapSize_bytes);
        Cursor cursor = null;
        try {
            // Each task detail row names one table (f_table_name) and the task key (f_table_id)
            // used to filter that table's rows.
            cursor = DBHelper.getCursorByArgs(R.string.sql_get_task_detail_by_id, tabletaskid);
            while (cursor.moveToNext()) {
                String tableName = cursor.getString(cursor.getColumnIndex("f_table_name"));

                // Tables on the resource list are skipped only when ignoreMissing is set and the
                // target is the SECOND server.
                if(ignoreMissing && "SECOND".equals(serverType)) {
                    if(mEnabledDualServerModeThenSecondServerNoNeedUploadTableNameList == null){
                        int enabledDualServerModeThenSecondServerNoNeedUploadTableNames = R.array.dual_server_then_second_server_no_need_upload_table_names;
                        mEnabledDualServerModeThenSecondServerNoNeedUploadTableNameList = Arrays.asList(TextUtils.getStringArray(enabledDualServerModeThenSecondServerNoNeedUploadTableNames));
                    }
                    if(mEnabledDualServerModeThenSecondServerNoNeedUploadTableNameList.contains(tableName)){
                        LogEx.d(TAG,"双后台模式","该表无需上传SECOND服务器已忽略",tableName);
                        continue;
                    }
                }

                String tableid = cursor.getString(cursor.getColumnIndex("f_table_id"));
                LogEx.i(TAG, String.format("开始读取表%1$s的数据并序列化为流.", tableName));
                List<BaseEntity> baseEntityList;
                // Looks in sqlite_master for the table with a CREATE statement mentioning
                // f_server_type; a non-null result selects the query that also filters by
                // serverType, otherwise rows are filtered by TID alone.
                if (null != DBHelper.getStringByArgs("select name\nfrom sqlite_master\nwhere type = 'table'\n  and name = ?1\n  and sql like '%f_server_type%';",
                        new String[]{tableName})) {
                    baseEntityList = getList(DBHelper.getCursorByArgs(String.format("select * from %1$s where TID=?1 AND f_server_type=?2", tableName),
                            new String[]{tableid, serverType}));
                } else {
                    baseEntityList = getList(DBHelper.getCursorByArgs(String.format("select * from %1$s where TID=?1", tableName),
                            new String[]{tableid}));
                }
                if(baseEntityList.isEmpty()) {
                    LogEx.i(TAG, String.format("表%1$s导出0条数据.", tableName));
                    continue;
                }
                // ignoreMissing is passed through, so a table without metadata is skipped here
                // instead of aborting the whole stream.
                NewwriteTabaleOutputStream(ops,tableName,baseEntityList, serverType, ignoreMissing);
            }
        } finally {
            // The task cursor is closed even when a table write throws; that exception propagates
            // with part of the stream already written.
            DBHelper.closeSilently(cursor);
        }
    }

    /**
     * Table names from the resource array, loaded on first use by writeOutputStream and then kept,
     * since nothing here clears the field.
     */
    private static List<String> mEnabledDualServerModeThenSecondServerNoNeedUploadTableNameList;
}
