package com.sylatia.datasync;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Nullable;

import com.sylatia.datasync.util.ConvertType;
import com.sylatia.datasync2.IProgressListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;

import org.json.JSONObject;

/**
 * Reads the downloaded binary table stream (the form DataSyncServiceProxy and DataExporter write:
 * 0x0F 0x13, a 4-byte map size, then per table its name, row count, field count and the rows, each
 * row led by 0x03) and saves the rows into the local tables, field by field in the order of the
 * table's sync metadata.
 */
public class DataImporter {
    private static final String TAG = "DataSync|DataImporter";

    /**
     * All tables are saved in one transaction; any failure rolls back and returns false.
     *
     * @param lastSyncTime the server time of this download, saved as each received table's last
     *                     sync time
     * @param moduleCode   only for the log
     */
    public static boolean readStream2DbNew(final InputStream is, final String lastSyncTime, @Nullable final String moduleCode,
                                           @Nullable final IProgressListener listener, final String serverType) {
        try {
            Integer tableCount = DBHelper.runInTransaction(params -> readStream2DbNew_run(is, lastSyncTime, listener, serverType));
            LogEx.i(TAG, "readStream2DbNew", "module=", moduleCode, "serverType=", serverType, "tables=", tableCount);
            return true;
        } catch (Exception e) {
            LogEx.e(TAG, "readStream2DbNew", "module=", moduleCode, "serverType=", serverType, e);
            return false;
        }
    }

    private static int readStream2DbNew_run(InputStream is, String lastSyncTime, @Nullable IProgressListener listener, String serverType) throws Exception {
        int first = is.read();
        if (first == -1) {
            return 0;//没有任何数据
        }
        if (first != 0x0f || is.read() != 0x13) {
            throw new IOException("数据流的包头标志位不正确");
        }
        ConvertType.readInt(is);//Map大小
        int tableIndex = 0;
        while (true) {
            int nameLength = readIntOrEnd(is);
            if (nameLength < 0) {
                break;
            }
            String tableName = new String(readFully(is, nameLength), StandardCharsets.UTF_8);
            int rowCount = ConvertType.readInt(is);
            int fieldCount = ConvertType.readInt(is);
            List<JSONObject> fields = getFieldDefinitions(serverType, tableName);
            if (fields.size() != fieldCount) {
                throw new IOException(String.format("表%1$s的字段数量不一致:本地=%2$s,下载=%3$s", tableName, fields.size(), fieldCount));
            }
            boolean hasServerType = DBHelper.getColumnNameList(tableName).contains("f_server_type");
            for (int r = 0; r < rowCount; r++) {
                if (ConvertType.readByte(is) != 0x03) {
                    throw new IOException(String.format("表%1$s的第%2$s行的行标志位不正确", tableName, r + 1));
                }
                ContentValues values = new ContentValues();
                for (JSONObject field : fields) {
                    // 列名加方括号,以免与关键字(如Order)冲突
                    readField(is, values, "[" + DataExporter.getColumnName(field.getString("field")) + "]", DataExporter.normalizeType(field.getString("type")));
                }
                if (hasServerType) {
                    values.put("f_server_type", serverType);
                }
                if (DBHelper.insertOrReplace(tableName, values) == -1) {
                    throw new IOException(String.format("表%1$s保存数据失败", tableName));
                }
            }
            updateSyncTableTime(serverType, tableName, lastSyncTime);
            LogEx.i(TAG, String.format("表%1$s导入%2$s条数据.", tableName, rowCount));
            if (listener != null) {
                listener.notifyProcess("全部同步的数据解析并保存中", ++tableIndex, 0, null);
            }
        }
        return tableIndex;
    }

    public static void updateSyncTableTime(String serverType, String tableName, String lastSyncTime) {
        DBHelper.execSQLByArgs(R.string.update_sync_table_time, serverType, tableName, lastSyncTime);
    }

    /**
     * The table's field definitions sorted by "order"; one metadata row per field.
     */
    private static List<JSONObject> getFieldDefinitions(String serverType, String tableName) throws Exception {
        Map<Integer, JSONObject> sorted = new TreeMap<>();
        Cursor cursor = null;
        try {
            cursor = DBHelper.getCursorByArgs(R.string.get_meta_data_count_by_table_name, serverType, tableName);
            while (cursor.moveToNext()) {
                JSONObject o = new JSONObject(cursor.getString(2));
                sorted.put(o.getInt("order"), o);
            }
        } finally {
            DBHelper.closeSilently(cursor);
        }
        return new ArrayList<>(sorted.values());
    }

    private static void readField(InputStream is, ContentValues values, String column, String type) throws IOException {
        int flag = is.read();
        if (flag == -1) {
            throw new EOFException(column);
        }
        if (flag == 0) {
            values.putNull(column);
            return;
        }
        switch (type) {
            case "uniqueidentifier":
                values.put(column, new String(readFully(is, 36), StandardCharsets.UTF_8));
                break;
            case "int":
                values.put(column, ConvertType.readInt(is));
                break;
            case "bit":
                values.put(column, ConvertType.readBoolean(is) & 0xff);
                break;
            case "tinyint":
                values.put(column, ConvertType.readByte(is) & 0xff);
                break;
            case "datetime":
                values.put(column, InnerClock.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", ConvertType.readDate(is)));
                break;
            case "decimal":
                values.put(column, ConvertType.readDecimal(is));
                break;
            default:
                values.put(column, ConvertType.readString(is));
                break;
        }
    }

    /**
     * The next 4-byte little-endian int, or -1 at the end of the stream.
     */
    private static int readIntOrEnd(InputStream is) throws IOException {
        int b0 = is.read();
        if (b0 == -1) {
            return -1;
        }
        byte[] rest = readFully(is, 3);
        return (b0 & 0xff) | ((rest[0] & 0xff) << 8) | ((rest[1] & 0xff) << 16) | ((rest[2] & 0xff) << 24);
    }

    private static byte[] readFully(InputStream is, int length) throws IOException {
        byte[] bytes = new byte[length];
        int offset = 0;
        while (offset < length) {
            int n = is.read(bytes, offset, length - offset);
            if (n < 0) {
                throw new EOFException();
            }
            offset += n;
        }
        return bytes;
    }
}
