/*
 * Downloads a sync task's table data from one or two servers and imports it into the local
 * database. Process marks the task running, builds a per-task SyncRequest, and either sends it
 * once to the main server or, in dual-server mode for modules outside a fixed list, sends it to
 * the main and then the second server. processByServerType does one round trip and import,
 * recording code, message, time and status in the server-specific fields of SyncTaskInfo, and the
 * callers then copy one server's fields into the overall ones. Status "1" means running, "2"
 * success and "3" failure, and the task row is saved after each change.
 */
package com.sylatia.datasync2;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync.DataImporter;
import com.sylatia.datasync.DataManager;
import com.sylatia.datasync.DualServerManager;
import com.sylatia.datasync.R;
import com.sylatia.datasync2.config.DataSyncConfigInfo;
import com.sylatia.datasync2.dbaccess.SyncTableTimeInfoDAO;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;
import com.sylatia.datasync2.serviceProxy.ServiceProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;

public class DownloadDataTaskProcessor implements ISyncTaskProcessor {
    public final static String TAG = "DataSync|DownloadDataTaskProcessor";
    /**
     * Template request; Process builds a separate request from it for each task.
     */
    private final SyncRequest mSyncRequest;
    /**
     * Supplies the dual-server flag, both service URLs, and the second server's domain ID and
     * token.
     */
    private final DataSyncConfigInfo mDataSyncConfigInfo;
    /**
     * May be null; it is checked before notifyProcess and otherwise passed on to the HTTP and
     * import calls.
     */
    @Nullable
    private final IProgressListener mProcessListener;

    /**
     * The context argument is not stored; only the request and config are taken from syncState.
     */
    public DownloadDataTaskProcessor(final Context context, final SyncState syncState, @Nullable IProgressListener progressListener) {
        this.mSyncRequest = syncState.getSyncRequest();
        this.mDataSyncConfigInfo = syncState.getDataSyncConfigInfo();
        this.mProcessListener = progressListener;
    }

    /**
     * Runs one download task; a SyncTaskException is thrown when a server's table list is empty,
     * and other exceptions from the network or database calls propagate unchanged.
     */
    @Override
    public void Process(SyncTaskInfo syncTaskInfo) throws Exception {
        LogEx.i(TAG, syncTaskInfo.getModuleCode(), "TaskId=", syncTaskInfo.getTaskId(), "开始执行中");
        syncTaskInfo.setStatus("1");//执行中
        syncTaskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        // Saved before any request so the row shows the task as running while the download is in
        // progress.
        SyncTaskInfoDAO.saveOrUpdate(syncTaskInfo);

        // The later setters for tables, schema version, domain and token all act on this per-task
        // request object.
        SyncRequest syncRequest = SyncRequest.copyNewRequest(this.mSyncRequest,
                syncTaskInfo.getModuleCode(),
                syncTaskInfo.getTaskId(),
                syncTaskInfo.getSyncType());

        // Single-server path: either dual mode is off, or the module is one of five that are
        // fetched from the main server only.
        if(!mDataSyncConfigInfo.isEnabledDualServerMode() || "FeeAgreement".equals(syncTaskInfo.getModuleCode()) || "Message".equals(syncTaskInfo.getModuleCode())|| "Attendance".equals(syncTaskInfo.getModuleCode()) || "JMLCoin".equals(syncTaskInfo.getModuleCode()) || "Route".equals(syncTaskInfo.getModuleCode()))
        {
        //0. 准备数据
            HashMap<String/*时间*/, List<String>/*表名*/> allDownloadTables = new HashMap<>();
            // Maps each of the module's table names to its last sync time on the main server.
            Map<String, String> tableTimeMaps0 = SyncTableTimeInfoDAO.getTableTimeByCode(syncTaskInfo.getModuleCode(), "MAIN");
            // allDownloadTables is filled only for the log line that follows.
            syncRequest.setDownloadTables(getDownloadTables(tableTimeMaps0, allDownloadTables));
            LogEx.i(TAG, syncTaskInfo.getModuleCode(), "TaskId=", syncTaskInfo.getTaskId(), "Tables=", syncRequest.getDownloadTables() == null ? -1 : syncRequest.getDownloadTables().size(), JsonUtils.toJson(allDownloadTables));
            if (syncRequest.getDownloadTables() == null || syncRequest.getDownloadTables().isEmpty()) {
                throw new SyncTaskException(CustomExceptionCode.RRROR_MESSAGE_OF_NO_REQUEST_CONTENT, "请求下载的表列表居然为空!");
            }

            syncRequest.setSchemaVersion(String.valueOf(DualServerManager.getCurrentSyncSchemaVersion(BaseApplication.getInstance(), "MAIN")));

            processByServerType(syncTaskInfo, syncRequest.objectToString(), "MAIN");

            // When processByServerType returns normally it has set Status1 to "2" or "3", so the
            // overall status becomes the main server's result.
            syncTaskInfo.setf_response_code(syncTaskInfo.getf_response_code1());
            syncTaskInfo.setf_response_message(syncTaskInfo.getf_response_message1());
            syncTaskInfo.setf_last_update_time(syncTaskInfo.getf_last_update_time1());
            syncTaskInfo.setStatus(syncTaskInfo.getStatus1());
            SyncTaskInfoDAO.saveOrUpdate(syncTaskInfo);
        } else {//双后台处理
            // Main and second server are handled in turn, each skipped if its status is already
            // "2".
            processWhenOnDualServerMode(syncTaskInfo, syncRequest);
        }
    }

    /**
     * Turns a table-to-time map into request items, one per entry in the map's iteration order,
     * and also groups table names by last sync time into allDownloadTables. An empty map gives an
     * empty list, which every caller rejects with a SyncTaskException.
     */
    @NonNull
    private List<DownloadDataItem> getDownloadTables(Map<String, String> tableTimeMaps, Map<String/*时间*/, List<String>/*表名*/> allDownloadTables) {
        List<DownloadDataItem> downloadTables0 = new ArrayList<>(tableTimeMaps.size());
        for (Map.Entry<String, String> tableTimeEntry : tableTimeMaps.entrySet()) {
            String tableName = tableTimeEntry.getKey();
            DownloadDataItem downloadDataItem = new DownloadDataItem();
            downloadDataItem.set_tableName(tableName);
            downloadDataItem.set_lastSyncTime(tableTimeEntry.getValue());
            downloadTables0.add(downloadDataItem);

            // Tables that share a last sync time share one list under that time.
            List<String> tables = allDownloadTables.get(tableTimeEntry.getValue());
            if (tables == null) {
                tables = new ArrayList<>();
                allDownloadTables.put(tableTimeEntry.getValue(), tables);
            }
            // Only the logged name is cut at the first underscore; for example Order_Detail with
            // time T adds Order under key T, while the request item keeps Order_Detail. Names
            // without an underscore are kept whole.
            int underscoreIndex = tableName.indexOf('_');
            if (underscoreIndex != -1) {
                tableName = tableName.substring(0, underscoreIndex);
            }
            tables.add(tableName);
        }
        return downloadTables0;
    }

    /**
     * Sends one request to the server named by serverType and imports the reply. "SECOND" selects
     * the second URL and the *2 fields of syncTaskInfo; any other value uses the main URL and the
     * *1 fields.
     */
    private void processByServerType(@NonNull SyncTaskInfo syncTaskInfo, @NonNull String syncRequestJson, String serverType) throws Exception {
        boolean changeTaskInfoStatus2 = serverType.equals("SECOND");
        LogEx.i(TAG, syncTaskInfo.getModuleCode(), "TaskId=", syncTaskInfo.getTaskId(), "ServerType=", serverType, "开始发送HTTP请求");
        // The JSON bytes pass through getByteArray4Upload before posting, and the reply is parsed
        // into a SyncResponse.
        SyncResponse syncResponse = ServiceProxy.handlerPostByte(ServiceProxy.DownPostWithProgress(changeTaskInfoStatus2? mDataSyncConfigInfo.getDataSyncUrl2(): mDataSyncConfigInfo.getDataSyncUrl(),
                DataManager.getInstance().getByteArray4Upload(syncRequestJson.getBytes()),
                mProcessListener));

        if (changeTaskInfoStatus2) {
            syncTaskInfo.setf_response_code2(String.valueOf(syncResponse.getCode()));
            syncTaskInfo.setf_response_message2(syncResponse.getMessage());
            syncTaskInfo.setf_last_update_time2(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
            if (!syncResponse.isSuccess()) {
                syncTaskInfo.setStatus2("3");
            }
        } else {
            syncTaskInfo.setf_response_code1(String.valueOf(syncResponse.getCode()));
            syncTaskInfo.setf_response_message1(syncResponse.getMessage());
            syncTaskInfo.setf_last_update_time1(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
            if (!syncResponse.isSuccess()) {
                syncTaskInfo.setStatus1("3");
            }
        }
        // Saved before the success check so the server's code and message are recorded even when
        // no import follows.
        SyncTaskInfoDAO.saveOrUpdate(syncTaskInfo);
        // A failed response ends here with status "3", and no data is imported.
        if (!syncResponse.isSuccess()) {
            LogEx.w(TAG, syncTaskInfo.getModuleCode(), "TaskId=", syncTaskInfo.getTaskId(), "ServerType=", serverType, "服务器处理结果=失败!", "状态码=", syncResponse.getCode(), "错误信息=", syncResponse.getMessage());
            return;
        } else {
            LogEx.i(TAG, syncTaskInfo.getModuleCode(), "TaskId=", syncTaskInfo.getTaskId(), "ServerType=", serverType, "服务器处理结果=成功!", "状态码=", syncResponse.getCode(), "信息=", syncResponse.getMessage(), "LastSyncTime=", syncResponse.getLastSyncTime());
        }

        // Only sync type "4" reports import progress; max comes from the down-tables count query,
        // with 60 as the fallback value given to obj2int.
        if (mProcessListener != null && "4".equals(syncTaskInfo.getSyncType())) {
            mProcessListener.notifyProcess(
                    "全部同步的数据解析并保存中",
                    0,
                    Utils.obj2int(DBHelper.getScalar(R.string.sql_get_count_down_tables), 60),
                    null
            );
        }

        // The download data is Base64-decoded, passed through getByteArray4Download, and imported
        // with the reply's last sync time and serverType; the result chooses status "2" or "3".
        if (DataImporter.readStream2DbNew(DataManager.getInstance().getByteArray4Download(Base64.decode(syncResponse.getDownloadData(), Base64.DEFAULT)),
                syncResponse.getLastSyncTime(),
                null,
                "4".equals(syncTaskInfo.getSyncType()) ? mProcessListener : null,
                serverType
        )) {
            LogEx.i(TAG, syncTaskInfo.getModuleCode(), "TaskId=", syncTaskInfo.getTaskId(), "ServerType=", serverType, "解析并保存下载的数据到DB:成功");
            if(changeTaskInfoStatus2) {
                syncTaskInfo.setStatus2("2");
            } else {
                syncTaskInfo.setStatus1("2");
            }
        } else {
            // On import failure a long toast is shown in addition to the log entry.
            ToastEx.makeTextAndShowLong("数据下载保存时失败!");
            LogEx.i(TAG, syncTaskInfo.getModuleCode(), "TaskId=", syncTaskInfo.getTaskId(), "ServerType=", serverType, "解析并保存下载的数据到DB:失败!");
            if(changeTaskInfoStatus2) {
                syncTaskInfo.setStatus2("3");
            } else {
                syncTaskInfo.setStatus1("3");
            }
        }
        // The per-server update time is refreshed after the import and saved, so it marks when the
        // import finished.
        if(changeTaskInfoStatus2) {
            syncTaskInfo.setf_last_update_time2(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        } else {
            syncTaskInfo.setf_last_update_time1(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        }
        SyncTaskInfoDAO.saveOrUpdate(syncTaskInfo);
    }


    /**
     * Dual-server path. Both table maps are read and adjusted first, and each server is contacted
     * only if its status is not already "2", so a rerun after a partial failure repeats just the
     * failed server. The main server goes first because the second round overwrites domain ID,
     * token, tables and schema version on the same request object.
     */
    private void processWhenOnDualServerMode(final @NonNull SyncTaskInfo syncTaskInfo, final @NonNull SyncRequest syncRequest) throws Exception {
        Map<String, String> tableTimeMaps1 = SyncTableTimeInfoDAO.getTableTimeByCode(syncTaskInfo.getModuleCode(), "MAIN");

        Map<String, String> tableTimeMaps2 = SyncTableTimeInfoDAO.getTableTimeByCode(syncTaskInfo.getModuleCode(), "SECOND");

        // Both maps are changed in place before either request is built.
        processWhenOnDualServerMode_processDownloadTableList(tableTimeMaps1, tableTimeMaps2);

        if (!"2".equals(syncTaskInfo.getStatus1())) {//0. 准备数据
            HashMap<String/*时间*/, List<String>/*表名*/> allDownloadTables1 = new HashMap<>();
            syncRequest.setDownloadTables(getDownloadTables(tableTimeMaps1, allDownloadTables1));
            LogEx.i(TAG, syncTaskInfo.getModuleCode(), "TaskId=", syncTaskInfo.getTaskId(), "1Tables=", syncRequest.getDownloadTables() == null ? -1 : syncRequest.getDownloadTables().size(), JsonUtils.toJson(allDownloadTables1));
            // An empty main list throws here, before the second server is tried.
            if (syncRequest.getDownloadTables() == null || syncRequest.getDownloadTables().isEmpty()) {
                throw new SyncTaskException(CustomExceptionCode.RRROR_MESSAGE_OF_NO_REQUEST_CONTENT, "主服务器请求下载的表列表居然为空!");
            }

            syncRequest.setSchemaVersion(String.valueOf(DualServerManager.getCurrentSyncSchemaVersion(BaseApplication.getInstance(), "MAIN")));

            processByServerType(syncTaskInfo, syncRequest.objectToString(), "MAIN");
        }

        if (!"2".equals(syncTaskInfo.getStatus2())) {//0. 准备数据
            // From here on the shared request carries the second server's domain ID and token.
            syncRequest.setDomainID(mDataSyncConfigInfo.getDomainID2());
            syncRequest.setToken(mDataSyncConfigInfo.getToken2());

            HashMap<String/*时间*/, List<String>/*表名*/> allDownloadTables2 = new HashMap<>();
            syncRequest.setDownloadTables(getDownloadTables(tableTimeMaps2, allDownloadTables2));
            LogEx.i(TAG, syncTaskInfo.getModuleCode(), "TaskId=", syncTaskInfo.getTaskId(), "2Tables=", syncRequest.getDownloadTables() == null ? -1 : syncRequest.getDownloadTables().size(), JsonUtils.toJson(allDownloadTables2));
            if (syncRequest.getDownloadTables() == null || syncRequest.getDownloadTables().isEmpty()) {
                throw new SyncTaskException(CustomExceptionCode.RRROR_MESSAGE_OF_NO_REQUEST_CONTENT, "次服务器请求下载的表列表居然为空!");
            }

            syncRequest.setSchemaVersion(String.valueOf(DualServerManager.getCurrentSyncSchemaVersion(BaseApplication.getInstance(), "SECOND")));

            processByServerType(syncTaskInfo, syncRequest.objectToString(), "SECOND");
        }

        // Both succeeded: the second server's values are used. Otherwise a main failure takes
        // precedence over a second failure; for example, main "3" and second "3" report the main
        // server's code and message.
        if ("2".equals(syncTaskInfo.getStatus1()) && "2".equals(syncTaskInfo.getStatus2())) {
            syncTaskInfo.setf_response_code(syncTaskInfo.getf_response_code2());
            syncTaskInfo.setf_response_message(syncTaskInfo.getf_response_message2());
            syncTaskInfo.setf_last_update_time(syncTaskInfo.getf_last_update_time2());
            syncTaskInfo.setStatus(syncTaskInfo.getStatus2());
            LogEx.i(TAG, syncTaskInfo.getModuleCode(), "TaskId=", syncTaskInfo.getTaskId(), "双后台模式", "全部下载成功.");
        } else if (!"2".equals(syncTaskInfo.getStatus1())) {
            syncTaskInfo.setf_response_code(syncTaskInfo.getf_response_code1());
            syncTaskInfo.setf_response_message(syncTaskInfo.getf_response_message1());
            syncTaskInfo.setf_last_update_time(syncTaskInfo.getf_last_update_time1());
            syncTaskInfo.setStatus(syncTaskInfo.getStatus1());
            LogEx.w(TAG, syncTaskInfo.getModuleCode(), "TaskId=", syncTaskInfo.getTaskId(), "双后台模式", "主服务器 同步下载失败.");
        } else if (!"2".equals(syncTaskInfo.getStatus2())) {
            syncTaskInfo.setf_response_code(syncTaskInfo.getf_response_code2());
            syncTaskInfo.setf_response_message(syncTaskInfo.getf_response_message2());
            syncTaskInfo.setf_last_update_time(syncTaskInfo.getf_last_update_time2());
            syncTaskInfo.setStatus(syncTaskInfo.getStatus2());
            LogEx.w(TAG, syncTaskInfo.getModuleCode(), "TaskId=", syncTaskInfo.getTaskId(), "双后台模式", "次服务器 同步下载失败.");
        }
        SyncTaskInfoDAO.saveOrUpdate(syncTaskInfo);
    }

    /**
     * 双后台业务时，需要下载的表列表
     */
    private void processWhenOnDualServerMode_processDownloadTableList(Map<String, String> tableTimeMaps1, Map<String, String> tableTimeMaps2) {
        // The main list loses every shared table and every table that has a SECOND template.
        // Shared tables in this module's list are then re-added to both maps with each server's own
        // last sync time, so SECOND-only tables are never requested from the main server.
        List<String> needDownloadTables = Arrays.asList(TextUtils.getStringArray(R.array.dual_server_need_downloaded_table_names));//配置的两个服务器都要下载的表
        // Names of each table that has at least one SQL template for the SECOND server.
        List<String> no2TableNames = DBHelper.getStringList(DBHelper.getCursorByArgs("" +
                "SELECT DISTINCT f_table_name\n" +
                "FROM t_sync_object_sql_template\n" +
                "WHERE f_server_type = ?1;",new String[] {"SECOND"}));//第二个服务器的表
        // Collected before the removal loop, so a shared table counts as part of the module if
        // either map held it.
        List<String> moduleTableNames = new ArrayList<>(tableTimeMaps1.keySet());
        moduleTableNames.addAll(tableTimeMaps2.keySet());

        // Entries are removed through the iterator; removing through the map during this loop
        // would throw ConcurrentModificationException.
        for(Iterator<Map.Entry<String,String>> it = tableTimeMaps1.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String/*TableName*/ , String/*LastSyncTime*/> entry = it.next();

            if(needDownloadTables.contains(entry.getKey()))
            {
                it.remove();
            }else if(no2TableNames.contains(entry.getKey())) {
                it.remove();
            }
        }

        for(String tableName:needDownloadTables)
        {
            // Shared tables that neither of this module's maps listed are not added.
            if(!moduleTableNames.contains(tableName)) {
                continue;
            }
            // Each server's time is read directly from t_sync_table_time and overwrites any value
            // the maps already held for that table.
            String lastSyncTime1 = DBHelper.getStringByArgs("" +
                    "select f_last_sync_time\n" +
                    "from t_sync_table_time\n" +
                    "where f_table_name = ?1\n" +
                    "  and f_server_type = ?2;", new String[]{tableName, "MAIN"});

            tableTimeMaps1.put(tableName, lastSyncTime1);//主服务器全部下载

            String lastSyncTime2 = DBHelper.getStringByArgs("" +
                    "select f_last_sync_time\n" +
                    "from t_sync_table_time\n" +
                    "where f_table_name = ?1\n" +
                    "  and f_server_type = ?2;", new String[]{tableName, "SECOND"});

            tableTimeMaps2.put(tableName, lastSyncTime2);//次服务器全部下载
        }
    }

}
