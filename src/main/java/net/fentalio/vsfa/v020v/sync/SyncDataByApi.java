/*
 * Downloads changed rows for a set of local tables from the sync server and writes them into the
 * local database. A request lists each table with its last sync time for one server type. On
 * success, the returned rows are inserted or replaced inside a single transaction and each table's
 * sync time is advanced. Every outcome (request error, save failure, success) shows a message and
 * then runs the optional finish callback once. Callers pass table names directly or a module code
 * that is resolved to table names. Server type "MAIN" selects the primary sync URL, and any other
 * value selects the second one.
 */
package net.fentalio.vsfa.v020v.sync;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sylatia.datasync.DataImporter;
import com.sylatia.datasync.DualServerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class SyncDataByApi {
    private static final String TAG = SyncDataByApi.class.getSimpleName();

    private static final String KEY_STR_LAST_SYNC_Info = "LastSyncInfo";

    @NonNull
    private static JsonObject getTablesLastSyncInfo(String serverType, @NonNull String... preDownloadTables) {
        JsonObject result = new JsonObject();

        JsonArray DownloadTables = new JsonArray();
        for (String tableName : preDownloadTables) {
            JsonObject item = new JsonObject();
            item.addProperty("TableName", tableName);
            item.addProperty("LastSyncTime", getLastSyncTime(tableName,serverType));
            DownloadTables.add(item);
        }
        result.addProperty("SyncSchemaVersion", DualServerManager.getCurrentSyncSchemaVersion(VSfaApplication.getInstance(), serverType));
        result.add("DownloadTables", DownloadTables);
        return result;
    }

    private static String getLastSyncTime(String tableName,String serverType) {
        // ?1 and ?2 are bound to tableName and serverType, so each server type keeps its own sync
        // time per table.
        return DBHelper.getStringByArgs("" +
                        "select f_last_sync_time\n" +
                        "from t_sync_table_time\n" +
                        "where f_table_name = ?1\n" +
                        "  and f_server_type = ?2;"
                , new String[]{tableName,serverType});
    }

    /**
     * The response envelope. Its Data field holds the ApiResponseInfo that the success listener
     * passes on for saving.
     */
    private static class ApiResponse extends AsyncBaseEntity<ApiResponseInfo> {
    }

    private static class ApiResponseInfo{
        //下载下来的表
        @Nullable
        public List<DownloadedTable> DownloadedTables;
        @NonNull
        public List<DownloadedTable> getDownloadedTables(){
            // Replaces a missing list with an empty one so callers can iterate without a null
            // check.
            if(DownloadedTables == null){
                DownloadedTables = new ArrayList<>();
            }
            return DownloadedTables;
        }

        private Map<String,DownloadedTable> DownloadedTableNameAndDataMap;
        @Nullable
        public DownloadedTable getDownloadedTableByName(String tableName){
            // Builds the name index once on first lookup and reuses it afterward. If two tables
            // share a name, the later one wins. A table absent from the response returns null.
            if(DownloadedTableNameAndDataMap == null){
                DownloadedTableNameAndDataMap = new HashMap<>();
                for(DownloadedTable downloadedTable : getDownloadedTables()){
                    DownloadedTableNameAndDataMap.put(downloadedTable.getTableName(),downloadedTable);
                }
            }
            return DownloadedTableNameAndDataMap.get(tableName);
        }
    }

    private static class DownloadedTable{
        @SuppressWarnings("CanBeFinal")
        public String LastUpdateTime;
        @NonNull
        public String getLastUpdateTime(){
            return TextUtils.valueOfNoNull(LastUpdateTime);
        }
        @SuppressWarnings("CanBeFinal")
        public String TableName;
        @SuppressWarnings("CanBeFinal")
        public List<String[]> Rows;
        @NonNull
        public List<String[]> getRows(){
            // Replaces null with an empty list so getRows().get(0) callers only need to check
            // size.
            if(Rows == null){
                Rows = new ArrayList<>();
            }
            return Rows;
        }
        @NonNull
        public String getTableName(){
            return TextUtils.valueOfNoNull(TableName);
        }
    }

    public static void getUpdatedTableDataAsync(@NonNull final Context mContext,@Nullable final Runnable onFinishRunnable,@NonNull final String... tableNames){
        // Defaults to the primary server type "MAIN".
        getUpdatedTableDataAsync(mContext, "MAIN", onFinishRunnable, tableNames);
    }

    public static void getUpdatedTableDataAsync(@NonNull final Context mContext, @NonNull final String serverType, @Nullable final Runnable onFinishRunnable,@NonNull final String... tableNames) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setApiUrl("MAIN".equals(serverType) ? VSfaConfig.getLastLoginEntity().getSyncURL() : VSfaConfig.getLastLoginEntity().getSyncURL2()) // 非MAIN时使用第二服务器
                .setActionName("GetUpdatedTableData")
                .addRequestParams(KEY_STR_LAST_SYNC_Info, getTablesLastSyncInfo(serverType, tableNames))
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception ex) {
                        // The finish callback also runs on request errors, so callers waiting to
                        // refresh are not left hanging.
                        MessageUtils.showOkMessageBox(mContext, "", ex.getMessage());
                        if(onFinishRunnable!=null){
                            onFinishRunnable.run();
                        }
                    }
                }).setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
            @Override
            public void onRequestSuccess(@NonNull ApiResponse result) {
                try {
                    saveTableRowsFromApiResponse(serverType, result.Data, tableNames);
                } catch (RuntimeException ex) {
                    MessageUtils.showOkMessageBox(mContext, "", ex.getMessage());
                    if (onFinishRunnable != null) {
                        onFinishRunnable.run();
                    }
                    return;
                }
                // Also shown when nothing was saved, for example when no tables were requested or
                // none came back.
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1303));
                if (onFinishRunnable != null) {
                    onFinishRunnable.run();
                }
            }
        }).requestAsyncWithDialog(mContext, ApiResponse.class);
    }

    public static void getUpdatedTableDataAsyncByModuleCode(Context context,String moduleCode,Runnable runnable){
        getUpdatedTableDataAsyncByModuleCode(context, "MAIN", moduleCode, runnable);
    }

    public static void getUpdatedTableDataAsyncByModuleCode(Context context, @NonNull String serverType, String moduleCode, Runnable runnable) {
        // Resolves the module to every distinct downloadable table for that server type, sorted by
        // name. If none match, an empty request is sent and nothing is saved.
        getUpdatedTableDataAsync(context, serverType,runnable,
                DBHelper.getStringList(DBHelper.getCursorByArgs("" +
                                "select distinct f_table_name\n" +
                                "from t_sync_object_sql_template\n" +
                                "where f_is_down = 'true'\n" +
                                "  and f_server_type = ?1\n" +
                                "  and f_module_code = ?2\n" +
                                "order by f_table_name;"
                        , new String[]{serverType,moduleCode})).toArray(new String[0])
        );
    }

    private static void saveTableRowsFromApiResponse(final String serverType, final ApiResponseInfo apiResponseInfo, final String... tableNames) {
        // Returns without touching the database or any sync time when there is nothing to store.
        if(apiResponseInfo == null ||tableNames==null||tableNames.length==0||apiResponseInfo.DownloadedTables == null||apiResponseInfo.DownloadedTables.size()==0){
            return;
        }
        try {
            // All tables are written inside one runInTransaction call. Any exception is logged and
            // rethrown as a RuntimeException for the success listener to report.
            DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Object, Object>() {
                @Nullable
                @Override
                public Object runInTransaction(Object... params) {
                    for (String tableName : tableNames) {
                        DownloadedTable downloadedTable = apiResponseInfo.getDownloadedTableByName(tableName);
                        // A table missing from the response or returned with no rows is skipped,
                        // and its sync time is not advanced.
                        if(downloadedTable ==null || downloadedTable.Rows==null || downloadedTable.Rows.size()==0){
                            continue;
                        }
                        // The column definitions are ordered by f_id. This order must match the
                        // position of values in each downloaded row.
                        List<String> tableColumnDefinitionList = DBHelper.getStringList(DBHelper.getCursorByArgs("" +
                                "select f_table_definition\n" +
                                "from t_table_metadata\n" +
                                "where f_server_type = ?1\n" +
                                "  AND f_table_name = ?2\n" +
                                "ORDER BY f_id;\n", new String[]{serverType,tableName}));
                        // Only the first row's width is checked against the definition count. On a
                        // mismatch the whole table, including its sync time, is skipped. Example:
                        // 5 definitions and 6 downloaded values give a warning and no rows
                        // written.
                        if(downloadedTable.getRows().get(0).length != tableColumnDefinitionList.size()){
                            LogEx.w(TAG, "saveTableRowsFromApiResponse","APP字段数量和下载到的字段数量不一致","APP字段数量=",tableColumnDefinitionList.size(),"下载到的字段数量=",downloadedTable.getRows().get(0).length);
                            continue;
                        }
                        for (String[] row : downloadedTable.getRows()) {
                            if(row==null || row.length==0){
                                continue;
                            }
                            ContentValues item = new ContentValues();
                            for (int i = 0; i < row.length; i++) {
                                // Value i goes to the column named in definition i. For example,
                                // "[f_code] TEXT" yields the column f_code. A definition without
                                // brackets makes substring throw, which fails the whole save.
                                String columnDefinition = tableColumnDefinitionList.get(i);
                                // 列名取自字段定义中方括号内的部分
                                String columnName = columnDefinition.substring(columnDefinition.indexOf('[')+ 1,columnDefinition.indexOf(']'));
                                item.put(columnName, row[i]);
                            }
                            // Insert-or-replace lets rows that already exist be overwritten by the
                            // server's newer copy.
                            DBHelper.insertOrReplace(tableName, item);
                        }
                        // Runs only after every row of this table has been written. It records the
                        // server's LastUpdateTime for this table and server type within the same
                        // transaction.
                        DataImporter.updateSyncTableTime(serverType, tableName, downloadedTable.getLastUpdateTime());
                    }
                    return null;
                }
            });

        }catch (Exception ex){
            LogEx.e(TAG, "saveTableRowsFromApiResponse","出现未知异常",ex);
            throw new RuntimeException(ex);
        }
    }
}
