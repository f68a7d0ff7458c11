/*
 * Downloads the customer records of one organization into a separate SQLite database file named by
 * the org ID, and removes them again. startDownloadOraganization sends an org ID to
 * onStartCommand. That method runs at most two DownLoadOraganzationThread workers at once and puts
 * further IDs on a waiting list. Each worker calls the server, rebuilds the org's database file
 * from the returned JSON, writes status "1", "2" or "3" to the local org table and broadcasts
 * progress through notifyProcess. A final status posts a message to the service Handler, whose
 * handleMessage frees the slot and starts waiting orgs. deleteOrg deletes the file and clears the
 * org's row, plus parent rows left with no other children, then broadcasts the deletion.
 */
package net.fentalio.vsfa.v031v.worktemplate.type04;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseService;
import net.fentalio.framework.ProgressListener;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.LocalBroadcast_WhenOnOrgHadDeleted;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理组织下载的service
 */
public class ManagerDownOraganzationThreadService extends BaseService implements Handler.Callback {

    /**
     * Files live in the app's database directory under the org ID. The "-journal" rollback file is
     * deleted only when the main file exists.
     */
    private static void deleteDBFile(@NonNull String tid) {
        File file = VSfaApplication.getInstance().getDatabasePath(tid);
        if(file.exists()) {
            FileUtils.deleteQuietly(VSfaApplication.getInstance().getDatabasePath(tid).getAbsolutePath() + "-journal");
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * 删除下载的组织信息--即删除离线客户信息
     * @param tid 当前TID
     * @param parentTid 父ID
     */
    public static void deleteOrg(@NonNull String tid, @Nullable String parentTid) {
        //删除自己
        deleteDBFile(tid);
        // These IDs are deleted from the local download table: the org itself, followed by any
        // parents returned by getParentIdByChildId.
        List<String> needEmptyData = new ArrayList<>();
        needEmptyData.add(tid);
        //分析父组织
        if(!TextUtils.isEmpty(parentTid)) {
            // Example: C sits under B, B under A, and A has an empty ParentID. Deleting C with
            // parent B, when B has no other children, returns [B]. A is kept because its ParentID
            // is empty.
            List<String> parentIds = getParentIdByChildId(tid,parentTid);
            //需要一并清空的父组织数据
            needEmptyData.addAll(parentIds);
        }
        // One delete statement is run per ID, using the SQL string resource with that ID as its
        // only argument.
        for(String parentTId : needEmptyData) {
            DBHelper.execSQLByArgs(R.string.sql_delete_downOrganization_by_tid, parentTId);
        }
        //发送广播用于更新UI
        LocalBroadcast_WhenOnOrgHadDeleted.sendBroadcast(tid);
    }

    /**
     * 获取这个组织的父信息，如果当前组织没有下存在其他数据，则可以抹去原始数据。
     * @param currentTId 当前组织ID
     * @param parentId 父组织ID
     * @return 父组织ID，如果父组织ID下面还有其他子数据，则没有父组织ID
     */
    @NonNull
    private static List<String> getParentIdByChildId(@NonNull String currentTId, @Nullable String parentId) {
        // Walks up the parent chain recursively and collects each parent whose subtree becomes
        // empty once currentTId is gone. It stops at the first parent that still has other
        // children.
        ManagerDownOrganizationEntity.Dao dao = new ManagerDownOrganizationEntity.Dao(VSfaApplication.getInstance());
        List<ManagerDownOrganizationEntity> otherChildren=dao.getDownOrganizationByParentId(currentTId,parentId);
        // Any remaining sibling under parentId keeps the parent, so an empty list is returned and
        // no parent row is removed.
        if(otherChildren != null && otherChildren.size() > 0) {//还有其他子节点的，则不需要删除父数据
            return new ArrayList<>();
        }
        //分析父ID是否需要删除
        ManagerDownOrganizationEntity parentEntity = dao.getDownOrganizationByOrgId(parentId);
        // A parent that is not stored locally, or that has an empty ParentID, counts as a
        // top-level row and is never collected.
        if(parentEntity != null && !TextUtils.isEmpty(parentEntity.getParentID())) {
            List<String> needDelete = new ArrayList<>();
            needDelete.add(parentId);
            // A row whose TID equals its ParentID is treated as a root, so the recursion stops
            // there instead of calling itself forever.
            if(!parentEntity.getTID().equals(parentEntity.getParentID())) {
                needDelete.addAll(getParentIdByChildId(parentEntity.getTID(),parentEntity.getParentID()));
            }
            return needDelete;
        }
        return new ArrayList<>();
    }

    /**
     * 启动Service下载组织下的客户信息
     * @param context 上下文
     * @param orgId 需要下载的组织ID
     */
    public static void startDownloadOraganization(Context context, String orgId) {
        // Every call is delivered to onStartCommand of the single running service instance, which
        // is created first if needed.
        Intent intent = new Intent(context, ManagerDownOraganzationThreadService.class);
        intent.putExtra(INTENT_EXTRRA_OF_ORG_ID, orgId);
        context.startService(intent);
    }

    //携带下载信息的广播
    public static final String BROADCAST_INTENT_FILTER = "manager_down_organization_filter";

    //下载客户的接口名
    private static final String url_action = BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao
            ? "BaseData.Customer.JMLOfflineSearch"
            : "BaseData.Customer.CusOfflineSearch";
    //调试的Tag
    private static final String TAG = ManagerDownOraganzationThreadService.url_action;

    //当前请求下载客户参数
    private static final String INTENT_EXTRRA_OF_ORG_ID = "下载组织下的客户信息key";

    //广播方式传递的消息
    public static final String PROGRESS_BROAD_OF_CAST_OF_TITLE="进度dilog标题";
    /**
     * Extra keys for the progress value and its maximum. notifyProcess always sends 100 as the
     * maximum.
     */
    public static final String PROGRESS_BROAD_OF_CURRENT="进度dilog进度值";
    public static final String PROGRESS_BROAD_OF_MAX_PROGRESS="进度dilog进度最大值";
    public static final String INTENT_EXTRA_BROAD_OF_ORG_NAME="接受到下载的组织名称key";
    public static final String INTENT_EXTRA_BROAD_OF_ORG_KEY="接受到下载的组织IDkey";
    /**
     * Status values sent under this key are "1" for downloading or queued, "2" for done and "3"
     * for failed.
     */
    public static final String INTENT_EXTRA_BROAD_OF_ORG_STATUE_KEY="当前下载组织的状态key";
    //当前下载的组织父ID
    public static final String INTENT_EXTRA_BROAD_OF_PARENT_ORG_KEY="接受到下载的组织ID的父key";

    /**
     * Created in onStartCommand on the thread that calls it, so handleMessage runs there.
     * notifyProcess needs it set before any worker finishes.
     */
    private Handler mHanlder;

    /**
     * Maps org ID to its worker while the worker runs, and is capped at two entries. hadComplate
     * holds orgs finished since their last request. waitDownOrg holds orgs queued while both slots
     * were busy.
     */
    private Map<String,DownLoadOraganzationThread> mThreadCotain = new HashMap<>();
    //下载完毕
    private List<String> hadComplate = new ArrayList<>();
    //等待下载
    private List<String> waitDownOrg = new ArrayList<>();

    /**
     * Worker for one org. It downloads, parses and stores the customer data, then reports each
     * stage back to the service.
     */
    public class DownLoadOraganzationThread extends Thread implements ProgressListener {

        /**
         * These table names are used both for the CREATE TABLE statements and for the inserts into
         * the org's database file.
         */
        public static final String customer_table_name = "Customers";
        public static final String product_customer_group_table_name = "ProductCustomerGroup";

        /**
         * The service that receives progress and completion reports from this worker.
         */
        private ManagerDownOraganzationThreadService mIProgressListener;
        private String mOrgId;

        public DownLoadOraganzationThread(ManagerDownOraganzationThreadService IProgressListener,String orgId) {
            this.mIProgressListener=IProgressListener;
            this.mOrgId=orgId;
        }


        @Override
        public void run() {
            // Order matters here: the start broadcast and status "1" come first, then the request,
            // then storage. Every path ends with a status "2" or "3" broadcast, which releases the
            // slot.
            try {
                // 通知开始下载
                mIProgressListener.notifyProcess(TextUtils.getString(R.string.e1000),0,100,mOrgId,"1");
                //設置為下載中
                updateDownOrganzationStatus(mOrgId,"1");
                // 下载客户数据
                SearchCustomerResponseChild response = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<SearchCustomerResponseChild>()
                        .setActionName(ManagerDownOraganzationThreadService.url_action)
                        .addRequestParams("OrgID", mOrgId)
                        .request(SearchCustomerResponseChild.class);
                // paramsResult also returns true for an empty customer list, so such an org is
                // still marked "2".
                if (paramsResult(response)) {
                    //下载执行费用稽查客户
                    if (CM01_LesseeCM.isShowFeeCheckCount()) {
                        // Progress is reported at 50 only when the fee-check customers are fetched
                        // as a second step.
                        mIProgressListener.notifyProcess(TextUtils.getString(R.string.e1001), 50, 100,mOrgId,"1");
                        WebApi4CustomerFeeCheck.requestDataOnlineSync(mOrgId);
                    }
                    // The status is written before the broadcast, so listeners that receive "2"
                    // can already read it from the table.
                    updateDownOrganzationStatus(mOrgId,"2");
                    mIProgressListener.notifyProcess(TextUtils.getString(R.string.e1002), 100, 100,mOrgId,"2");
                } else {
                    // The response is logged as JSON to show why it was rejected.
                    LogEx.w(TAG, "下载组织下的客户失败", ManagerDownOraganzationThreadService.url_action,
                            "mOrgId=", mOrgId,
                            JsonUtils.toJson(response));
                    updateDownOrganzationStatus(mOrgId,"3");
                    mIProgressListener.notifyProcess(TextUtils.getString(R.string.e1002), 100, 100,mOrgId,"3");
                }
            }catch(Exception e){
                // Any exception, including one from the fee-check request, ends the same way as a
                // rejected response, with status "3".
                LogEx.w("下载服务出错",e);
                updateDownOrganzationStatus(mOrgId,"3");
                mIProgressListener.notifyProcess(TextUtils.getString(R.string.e1002), 100, 100,mOrgId,"3");
            }
            // The thread was built without a Runnable, so Thread.run has nothing more to do here.
            super.run();
        }


        /**
         * Returns false, after showing a toast, on a null response, a server error, or a missing
         * customer list. Otherwise it replaces the org's database file with the parsed rows.
         */
        private boolean paramsResult(SearchCustomerResponseChild result) {
            if (result == null) {
                ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                return false;
            }
            if (result.isResultHadError()) {
                ToastEx.makeTextAndShowLong(result.Message);
                LogEx.w("下载组织下客户异常",result.Message);
                return false;
            }
            SQLiteDatabase writeDatabase = null;
            try {
                // Customers is JSON text, so the literal text "null" is treated the same as a
                // missing field.
                if (result.Data.Customers == null || "null".equals(result.Data.Customers)) {
                    LogEx.w(TAG, "没有获取到客户相关实际数据");
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1406));
                    return false;
                }
                long current_time_mills = SystemClock.elapsedRealtime();
                JSONArray customer_json_array = new JSONArray(result.Data.Customers);
                // Blank group text is read as an empty array, so that table gets no rows.
                JSONArray customer_product_group_array = new JSONArray(TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.ProductCustomerGroup) ? "[]" : result.Data.ProductCustomerGroup);

                LogEx.w(TAG, "Customers.length", customer_json_array.length(), "ProductCustomerGroup.length", customer_product_group_array.length(), "耗时=", SystemClock.elapsedRealtime() - current_time_mills);
                // Returns before deletion, so any existing database file for this org is left as
                // it was.
                if (customer_json_array.length() == 0) {//根本没有客户
                    return true;
                }
                current_time_mills = SystemClock.elapsedRealtime();
                //删除原有的数据库文件
                deleteDBFile(mOrgId);
                LogEx.i(TAG, "删除耗时=", SystemClock.elapsedRealtime() - current_time_mills);
                current_time_mills = SystemClock.elapsedRealtime();

                // Both arrays are known to be non-empty here, since paramsCreateTableSQL reads
                // element 0.
                String createTableSql = paramsCreateTableSQL(customer_table_name, customer_json_array);
                String createTableSqlProgroupCustomer = "";
                if (customer_product_group_array.length() != 0) {
                    createTableSqlProgroupCustomer = paramsCreateTableSQL(product_customer_group_table_name, customer_product_group_array);
                }
                // The two CREATE statements are joined with ";" for the helper. Try-with-resources
                // closes the helper when the block ends.
                try (OrganizatioinDownDBOpenHelper openHelper = new OrganizatioinDownDBOpenHelper(VSfaApplication.getInstance(), mOrgId,
                        createTableSql + ";" + createTableSqlProgroupCustomer);) {

                    writeDatabase = openHelper.getWritableDatabase();

                    // All inserts run in one transaction, so a failure before
                    // setTransactionSuccessful commits none of them.
                    writeDatabase.beginTransaction();
                    try {
                        for (int i = 0; i < customer_json_array.length(); i++) {
                            // With CONFLICT_REPLACE, a later customer with the same TID replaces
                            // the earlier row.
                            writeDatabase.insertWithOnConflict(
                                    customer_table_name,
                                    null,
                                    parseCustomerJSON(customer_json_array.getJSONObject(i)),
                                    SQLiteDatabase.CONFLICT_REPLACE);
                        }
                        for (int i = 0; i < customer_product_group_array.length(); i++) {
                            writeDatabase.insertWithOnConflict(
                                    product_customer_group_table_name,
                                    null,
                                    parseCustomerGroupJSON(customer_product_group_array.getJSONObject(i)),
                                    SQLiteDatabase.CONFLICT_REPLACE);
                        }
                        // getWritableDatabase returns the database that is already open, so this
                        // marks the same transaction that was begun above.
                        openHelper.getWritableDatabase().setTransactionSuccessful();
                    } finally {
                        openHelper.getWritableDatabase().endTransaction();
                    }
                }
                LogEx.i(TAG, "插入耗时=", SystemClock.elapsedRealtime() - current_time_mills);
                return true;

            } catch (Exception e) {
                LogEx.e("下载离线客户客户异常", e);
                ToastEx.makeTextAndShowLong("数据解析出错:" + e.getMessage());
                return false;
            } finally {
                // Runs on every path that opened the database, including after an exception.
                if (writeDatabase != null && writeDatabase.isOpen()) {
                    writeDatabase.close();
                }
            }
        }

        /**
         * Columns come only from the keys of the first object. Keys that appear only in later
         * objects get no column.
         */
        private String paramsCreateTableSQL(String tableName, JSONArray array) throws Exception{
            JSONObject object = array.getJSONObject(0);//创建表的标准
            return this.getCreateTableSql(tableName, object.keys());
        }


        /**
         * Every column is TEXT, and TID is the primary key. Example: keys TID and Name give
         * "CREATE TABLE IF NOT EXISTS Customers (TID TEXT,Name TEXT,PRIMARY KEY ([TID]))".
         */
        private String getCreateTableSql(String tableName, Iterator<String> keys) {
            StringBuilder sqlBuilder = new StringBuilder(String.format("CREATE TABLE IF NOT EXISTS %s (", tableName));
            String key = null;
            while (keys.hasNext()) {
                key = TextUtils.valueOfNoNull(keys.next());
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                sqlBuilder.append(key).append(" TEXT,");
            }
            sqlBuilder.append("PRIMARY KEY ([TID]))");
            return sqlBuilder.toString();
        }

        /**
         * Drops the audit fields, matched case-insensitively. IsDelete is forced to "0" and
         * IsEnabled to "1", matched case-sensitively, whatever the server sent. Null or empty
         * values are skipped, so those columns stay NULL.
         */
        public ContentValues parseCustomerJSON(JSONObject jsonObject) throws JSONException {
            ContentValues temp = new ContentValues();
            int len = jsonObject.length();
            String key = null;
            String valueStr = "";
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                key = TextUtils.valueOfNoNull(it.next());
                if (TextUtils.isEmpty(key)
                        || "DomainID".equalsIgnoreCase(key)
                        || "LastUpdatePersonID".equalsIgnoreCase(key)
                        || "LastUpdateAccountID".equalsIgnoreCase(key)
                        || "LastUpdateDateTime".equalsIgnoreCase(key)
                        || "CreatePersonID".equalsIgnoreCase(key)
                        || "CreateAccountID".equalsIgnoreCase(key)
                        || "CreateDateTime".equalsIgnoreCase(key)
                        || "RVersion".equalsIgnoreCase(key)) {
                    continue;
                }
                if ("IsDelete".equals(key)) {
                    temp.put(key, "0");
                    continue;
                }
                if ("IsEnabled".equals(key)) {
                    temp.put(key, "1");
                    continue;
                }
                valueStr = TextUtils.valueOfNoNull(jsonObject.get(key));
                if ("null".equals(valueStr)||TextUtils.isEmpty(valueStr)) continue;
                temp.put(key, valueStr);
            }
            return temp;
        }

        /**
         * Keeps every key. Only values that are null, "null" or empty are skipped.
         */
        private ContentValues parseCustomerGroupJSON(JSONObject jsonObject) throws JSONException {
            ContentValues temp = new ContentValues();
            int len = jsonObject.length();
            String key = null;
            String valueStr = "";
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                key = TextUtils.valueOfNoNull(it.next());
                valueStr = TextUtils.valueOfNoNull(jsonObject.get(key));
                if ("null".equals(valueStr)||TextUtils.isEmpty(valueStr)) continue;
                temp.put(key, valueStr);
            }
            return temp;
        }

        @Override
        public void onProgressUpdate(int totalCount, int curIndex, CharSequence customerName, Object... extraData) {
            // Integer percent. Example: curIndex 3 of totalCount 12 gives 3*100/12 = 25.
            int current_value = curIndex * 100 / totalCount;
            mIProgressListener.notifyProcess(TextUtils.getString(R.string.e1000), current_value,100,mOrgId,"1");
        }
    }

    /**
     * Runs on the main thread. A request is started at once while fewer than two workers run, and
     * queued otherwise.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mHanlder == null) {
            mHanlder = new Handler(this);
        }
        if (intent != null) {
            String id = intent.getStringExtra(INTENT_EXTRRA_OF_ORG_ID);
            if (mThreadCotain.size() < 2) {
                // A repeated request for an org that is already downloading is ignored.
                if (!mThreadCotain.containsKey(id)) {
                    DownLoadOraganzationThread downLoadThread = new DownLoadOraganzationThread(this, id);
                    mThreadCotain.put(id, downLoadThread);
                    downLoadThread.start();
                }
            } else {
                // A queued org is only announced with status "1" by broadcast. Its database status
                // is written when its thread actually starts. A request again for an org that
                // already finished makes it due once more.
                hadComplate.remove(id);
                if(!waitDownOrg.contains(id)) {
                    Intent broadIntent = new Intent(BROADCAST_INTENT_FILTER);
                    broadIntent.putExtra(INTENT_EXTRA_BROAD_OF_ORG_KEY, id);
                    broadIntent.putExtra(INTENT_EXTRA_BROAD_OF_ORG_STATUE_KEY, "1");
                    LocalBroadcastUtils.sendBroadcast(broadIntent);
                    waitDownOrg.add(id);
                }
            }
        }
        // If the system kills the service, it is not restarted, and the waiting list held in
        // memory is lost.
        return START_NOT_STICKY;
    }


    /**
     * Runs for each status "2" or "3" report. It frees that org's slot, marks it finished, then
     * fills free slots from the waiting list.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        String orgId = bundle.getString(ManagerDownOraganzationThreadService.INTENT_EXTRA_BROAD_OF_ORG_KEY);
        // After removal the org can be requested and started again by onStartCommand.
        mThreadCotain.remove(orgId);
        hadComplate.add(orgId);
        List<String> waitDownCompleteOrgs = new ArrayList<>();
        for(String org:waitDownOrg) {
            // Orgs that finished since they were last requested are not downloaded again from the
            // queue.
            if(hadComplate.contains(org)) continue;
            if(mThreadCotain.containsKey(org)) continue;
            // Once two workers run, each later entry is skipped but the scan still finishes.
            if(mThreadCotain.size() >= 2) continue;
            // Started orgs stay in waitDownOrg. Once they finish, the hadComplate check keeps them
            // from starting again.
            mThreadCotain.put(org, new DownLoadOraganzationThread(this, org));
            waitDownCompleteOrgs.add(org);
        }
        // Threads are started only after the loop over waitDownOrg ends.
        for(String org:waitDownCompleteOrgs) {
            Thread downLoadThead=mThreadCotain.get(org);
            if (downLoadThead != null && !downLoadThead.isAlive()) {
                downLoadThead.start();
            }
        }
        // Returning false lets Handler also call its own handleMessage, which does nothing by
        // default.
        return false;
    }

    /**
     * 发送广播和派发消息
     * @param currentTitle 当前方法
     * @param currentProgress 当前进度
     * @param maxProgress 最大进度
     * @param orgId 下载的组织ID信息
     * @param statue 下载当前组织的状态
     */
    public void notifyProcess(String currentTitle, int currentProgress, int maxProgress, String orgId, String statue) {
        // Called from worker threads. Each report goes out as a local broadcast with the title,
        // progress, org ID and status.
        Intent broadIntent = new Intent(BROADCAST_INTENT_FILTER);
        broadIntent.putExtra(PROGRESS_BROAD_OF_CAST_OF_TITLE,currentTitle);
        broadIntent.putExtra(PROGRESS_BROAD_OF_CURRENT,currentProgress);
        broadIntent.putExtra(PROGRESS_BROAD_OF_MAX_PROGRESS,maxProgress);
        broadIntent.putExtra(INTENT_EXTRA_BROAD_OF_ORG_KEY,orgId);
        broadIntent.putExtra(INTENT_EXTRA_BROAD_OF_ORG_STATUE_KEY,statue);
        LocalBroadcastUtils.sendBroadcast(broadIntent);

        //如果完成则下载下一个
        if("3".equals(statue) || "2".equals(statue) ) {
            Bundle bundle = new Bundle();
            bundle.putString(ManagerDownOraganzationThreadService.INTENT_EXTRA_BROAD_OF_ORG_KEY, orgId);
            // sendMessage may be called from a worker thread; the message is handled on the
            // Handler's thread.
            Message msg = new Message();
            msg.setData(bundle);
            mHanlder.sendMessage(msg);
        }

    }


    /**
     * 服务器响应结果封装的实体信息
     */
    public class SearchCustomerResponseChild extends AsyncBaseEntity<DownLoadResultcCustomerParams> {
    }

    /**
     * Both fields hold JSON array text, as read by paramsResult.
     */
    public static class DownLoadResultcCustomerParams {
        String Customers;
        String ProductCustomerGroup;
    }

    /**
     * 更新本地组织客户数据状态
     * @param tid 下载的组织信息
     * @param statue 下载的状态
     */
    private void updateDownOrganzationStatus(String tid, String statue) {
        // The SQL string resource takes the status first and the org ID second.
        DBHelper.execSQLByArgs(R.string.sql_update_downOrganization_status_by_id, statue, tid);
    }
}
