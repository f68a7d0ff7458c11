/*
 * Static entry point for the sync module. It holds one shared SyncState and records pending work
 * as rows: task records, per-row upload details and image upload entries. It answers whether tasks
 * of a given sync type are pending or running by querying t_sync_task_record, and hands a task
 * record to a processor chosen by its sync type. init should run before anything reads the request
 * or config from the state; otherwise getSyncState creates a bare state from the application
 * instance. Tasks run either on the calling thread through processTask or on a
 * SyncTaskProcessThread or SyncFullWorkThread. processTask and init are static synchronized, so
 * they share the class lock and never overlap.
 */
package com.sylatia.datasync2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.sylatia.datasync.R;
import com.sylatia.datasync2.config.DataSyncConfigInfo;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.dbaccess.UploadImageInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;
import com.sylatia.datasync2.entity.SyncTaskInfoDetail;
import com.sylatia.datasync2.entity.UploadImageInfo;

import java.io.FileNotFoundException;
import java.util.List;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;

/**
 * 同步任务管理者
 */
public final class SyncTaskManager {
    private SyncTaskManager() {
    }

    public static final String IMAGE_EXTEND = "_IMAGE";
    private static final String ERROR_MESSAGE_OF_NONE_REQUEST = "丢失请求参数配置内容，无法执行!";
    private static final String TAG = "DataSync|SyncTaskManager";

    /**
     * SyncState is constructed from a Context and kept in a static field, which is the lint
     * warning suppressed here.
     */
    @SuppressLint("StaticFieldLeak")
    private static SyncState mSyncState;
    /**
     * Without a prior init, the state is built from BaseApplication.getInstance() and has no
     * request or config set by this class. createUploadImage detects this through
     * getDataSyncConfigInfo() == null.
     */
    public static SyncState getSyncState() {
        if (mSyncState == null) {
            mSyncState = new SyncState(BaseApplication.getInstance());
        }
        return mSyncState;
    }

    /**
     * Replaces any existing state, including one lazily created by getSyncState. Request and
     * config are set before apply() so that apply sees both. Any exception is logged and
     * swallowed, so mSyncState may hold a new state that was not applied, or keep the old one if
     * construction failed.
     */
    public synchronized static void init(Context context, SyncRequest syncRequest, DataSyncConfigInfo dataSyncConfigInfo) {
        try {
            mSyncState = new SyncState(context);
            mSyncState.setSyncRequest(syncRequest);
            mSyncState.setDataSyncConfigInfo(dataSyncConfigInfo);
            mSyncState.apply();
            LogEx.i(TAG, "初始化数据同步管理者.");
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * Builds but does not save a task record: status "0", not deleted, and creation and
     * last-update times both the current time as yyyy-MM-dd HH:mm:ss. compareSyncTableTime
     * compares createTime as a string and depends on this fixed-width layout.
     */
    public static SyncTaskInfo newSyncTaskInfoEntity(String uuid, String ModuleCode, String SyncType) {
        SyncTaskInfo mSyncTaskInfo = new SyncTaskInfo();
        mSyncTaskInfo.setModuleCode(ModuleCode);
        mSyncTaskInfo.setTaskId(uuid);
        mSyncTaskInfo.setStatus("0");
        mSyncTaskInfo.setCreateTime(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        mSyncTaskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        mSyncTaskInfo.setSyncType(SyncType);
        mSyncTaskInfo.setf_is_delete("0");
        return mSyncTaskInfo;
    }

    /**
     * 检查当前是否有正在上传的任务（上传数据或上传图片）
     *
     * @return 如果有则返回true
     */
    public static boolean isHadUploadingTask() {
        // Matches any non-deleted record of sync type 1 or 3 with status 1, in any module. limit 1
        // is enough because only existence matters; a null or blank id means none was found.
        String taskUuid = DBHelper.getStringByArgs(
                "select f_id   from t_sync_task_record" +
                        "  where f_sync_type in(1,3)    and f_status = 1    and (f_is_delete=0 or f_is_delete is NULL)  limit 1");
        return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(taskUuid);
    }

    /**
     * 检查当前是否有正在下载的任务
     */
    public static boolean isHadDownloadingTask() {
        // 不分模块
        String taskUuid = DBHelper.getString("select f_id\n" +
                "from t_sync_task_record\n" +
                "WHERE (f_is_delete = 0 OR f_is_delete IS NULL)\n" +
                "  and f_sync_type in ('2', '4')\n" +
                "  AND f_status = 1\n" +
                "limit 1");
        // Types 2 and 4 are the two kinds that processTask hands to DownloadDataTaskProcessor.
        return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(taskUuid);
    }

    /**
     * 根据当面模块检查是否有需要上传的任务
     *
     * @param moduleCode 模块编号
     * @return 如果有则返回true
     */
    public static boolean isHadNeedUploadTask(String moduleCode) {
        // Any non-deleted type-1 record for the module counts unless its status is 2, the
        // completed state that processTask skips. So records in status 0, 1 or 3 all make this
        // true. A NULL status does not match, because != against NULL is not true in SQL.
        String taskUuid = DBHelper.getStringByArgs("select f_id\n" +
                "from t_sync_task_record\n" +
                "WHERE (f_is_delete = 0 OR f_is_delete IS NULL)\n" +
                "  AND f_sync_type   = '1'\n" +
                "  AND f_status     !=  2\n" +
                "  AND f_module_code = ?1\n" +
                "limit 1", moduleCode);
        return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(taskUuid);
    }

    /**
     * 根据当面模块检查是否有正在下载的任务
     *
     * @param moduleCode 模块编号
     * @return 如果有则返回true
     */
    public static boolean isHadDownloadingTask(String moduleCode) {
        // Unlike the overload without a module, this query only looks at type 2, so a type-4
        // all-sync task for the module is not counted.
        String taskUuid = DBHelper.getStringByArgs("select f_id\n" +
                "from t_sync_task_record\n" +
                "WHERE (f_is_delete = 0 OR f_is_delete IS NULL)\n" +
                "  AND f_sync_type   = '2'\n" +
                "  AND f_status      =  1\n" +
                "  AND f_module_code = ?1\n" +
                "limit 1", moduleCode);
        return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(taskUuid);
    }

    /**
     * 检查是否可以上传文件（需要SD卡，且在仅允许WIFI上传时需处于WIFI网络）
     */
    public static boolean checkIsCanUploadFile(Context context, Runnable1<String> collectIn) {
        String errorMessage = null;
        // Storage must be mounted first. The Wi-Fi rule is checked only when it is, so at most one
        // error message is produced.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            errorMessage = TextUtils.getString(R.string.error_of_no_sd);
        } else if (UploadImageInfoDAO.getIsOnlyEnableWifiUpload() && NetUtils.getNetworkType(context) != 1) {//1为WIFI
            errorMessage = TextUtils.getString(R.string.error_of_no_wifi);
        }
        // On failure the message is logged, toasted and then passed to collectIn. This lets a
        // caller such as SyncTaskProcessThread record the reason on its task before returning.
        if (errorMessage == null) return true;
        LogEx.w(TAG, errorMessage);
        ToastEx.makeTextAndShowLong(errorMessage);
        if (collectIn != null) {
            collectIn.run(errorMessage);
        }
        return false;
    }

    /**
     * 手动创建需要上传数据的同步任务，保留带context的旧接口，context会被忽略
     */
    @Deprecated
    public static void createUploadData(Context context, String moduleCode, String keyName, String keyValue) {
        createUploadData(moduleCode, keyName, keyValue);
    }

    public static void createUploadData(String moduleCode, String keyName, String keyValue) {
        // Saves one detail row per call, outside any transaction, with a fresh random id.
        // moduleCode is written as the task id and keyName as the table name.
        SyncTaskInfoDetail mSyncInfoDetail = new SyncTaskInfoDetail();
        mSyncInfoDetail.setTid(RandomUtils.getRrandomUUID());
        mSyncInfoDetail.setTable_name(keyName);
        mSyncInfoDetail.setTask_id(moduleCode);
        mSyncInfoDetail.setTable_id(keyValue);
        SyncTaskInfoDetail.SyncTaskInfoDetailDao.getInstance().save(mSyncInfoDetail);
    }

    /**
     * 手动创建需要上传数据的同步任务（批量），保留带context的旧接口，context会被忽略
     */
    @Deprecated
    public static <T extends BaseEntity> void createUploadData(Context context, String moduleCode, String tableName, String keyName, List<T> entityList) {
        createUploadData(moduleCode, tableName, keyName, entityList);
    }

    /**
     * 手动创建需要上传数据的同步任务（批量）
     */
    public static void createUploadData(String moduleCode, String tableName, List<String> tidList) {
        // A null or empty list returns before any transaction is opened.
        if (tidList == null || tidList.size() == 0) return;
        try {
            // All saves run inside DBHelper.runInTransaction. Any exception from it is logged here
            // and not rethrown, so the caller gets no signal that the batch failed.
            DBHelper.runInTransaction((DBHelper.TransactionRunnable<Void, Void>) params -> {
                for (String tidValue : tidList) {
                    SyncTaskInfoDetail mSyncInfoDetail = new SyncTaskInfoDetail();
                    mSyncInfoDetail.setTid(RandomUtils.getRrandomUUID());
                    mSyncInfoDetail.setTable_name(tableName);
                    mSyncInfoDetail.setTask_id(moduleCode);
                    mSyncInfoDetail.setTable_id(tidValue);
                    SyncTaskInfoDetail.SyncTaskInfoDetailDao.getInstance().save(mSyncInfoDetail);
                }
                return null;
            });
        } catch (Exception e) {
            LogEx.e(TAG, "createUploadData", "批量插入 entityList 出现未知异常", e);
        }
    }

    /**
     * 手动创建需要上传数据的同步任务，批量
     * 每条实体按 keyName 取值作为上传数据的表ID
     */
    public static <T extends BaseEntity> void createUploadData(String moduleCode, String tableName, String keyName, List<T> entityList) {
        if (entityList == null || entityList.size() == 0) return;
        try {
            DBHelper.runInTransaction((DBHelper.TransactionRunnable<Void, Void>) params -> {
                for (T entity : entityList) {
                    SyncTaskInfoDetail syncTaskInfoDetail = new SyncTaskInfoDetail();
                    syncTaskInfoDetail.setTid(RandomUtils.getRrandomUUID());
                    syncTaskInfoDetail.setTable_name(tableName);
                    syncTaskInfoDetail.setTask_id(moduleCode);
                    // The table id is whatever entity.getValue(keyName) returns for each entity.
                    syncTaskInfoDetail.setTable_id(entity.getValue(keyName));
                    SyncTaskInfoDetail.SyncTaskInfoDetailDao.getInstance().save(syncTaskInfoDetail);
                }
                return null;
            });
        } catch (Exception e) {
            LogEx.e(TAG, "createUploadData", "批量插入 entityList 出现未知异常", e);
        }
    }

    /**
     * 手动创建上传图片的同步任务
     */
    public static void createUploadImage(String imageTaskId, String imgUrlValue) throws Exception {
        // Null, empty or blank urls are ignored without error, which lets the entity-based
        // overloads pass missing values straight through.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(imgUrlValue)) return;
        // Requires a DataSyncConfigInfo set through init. A state created lazily without one fails
        // here with both a toast and a thrown Exception.
        if (getSyncState().getDataSyncConfigInfo() == null) {
            ToastEx.makeTextAndShowLong(ERROR_MESSAGE_OF_NONE_REQUEST);
            throw new Exception(ERROR_MESSAGE_OF_NONE_REQUEST);
        }
        //补全为本地存储的完整路径
        String fullPath = getSyncState().getDataSyncConfigInfo().getLocaStorageEnvironmentPath() + imgUrlValue;
        if (!FileUtils.exists(fullPath)) {
            throw new FileNotFoundException("无法创建该图片的上传任务,因为该图片不存在:" + fullPath);
        }
        UploadImageInfo mUploadImageInfo = new UploadImageInfo();
        mUploadImageInfo.setId(RandomUtils.getRrandomUUID());
        mUploadImageInfo.setIsDelete("0");
        // The image entry's task id is the given id plus IMAGE_EXTEND, the same suffix
        // getTaskStatusOfImage appends when it looks a status up.
        mUploadImageInfo.setTaskID(imageTaskId + IMAGE_EXTEND);
        mUploadImageInfo.setPhotoUrl(imgUrlValue);
        UploadImageInfoDAO.getInstance().saveOrUpdate(mUploadImageInfo);
    }

    /**
     * 手动创建上传图片的同步任务（批量）
     */
    public static void createUploadImage(String imageTaskId, List<String> imgUrlList) throws FileNotFoundException {
        if (imgUrlList == null || imgUrlList.isEmpty()) {
            return;
        }
        try {
            // Each url goes through the single-url overload inside one transaction. A
            // FileNotFoundException reaching the catch below is rethrown. Any other exception,
            // including the missing-config one, is only logged.
            DBHelper.runInTransaction((DBHelper.TransactionRunnable<Void, Void>) params -> {
                for (String imageUrlItem : imgUrlList) {
                    createUploadImage(imageTaskId, imageUrlItem);
                }
                return null;
            });
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            LogEx.e(TAG, "createUploadImage", "批量插入 imgUrlList 的图片URL出现未知异常", e);
        }
    }

    /**
     * 手动创建上传图片的同步任务（单条）
     */
    public static <T extends BaseEntity> void createUploadImage(String imageTaskId, String imgUrlKey, T entity) throws Exception {
        // A null entity is skipped. A null or blank value under imgUrlKey is then skipped by the
        // single-url overload.
        if (entity == null) return;
        createUploadImage(imageTaskId, entity.getValue(imgUrlKey));
    }

    /**
     * 手动创建上传图片的同步任务（批量）
     */
    public static <T extends BaseEntity> void createUploadImage(String imageTaskId, String imgUrlKey, List<T> entityList) throws Exception {
        if (entityList == null || entityList.size() == 0) return;
        try {
            // Same error policy as the url-list overload: only a FileNotFoundException reaches the
            // caller, despite the wider throws clause.
            DBHelper.runInTransaction((DBHelper.TransactionRunnable<Void, Void>) params -> {
                for (T entityItem : entityList) {
                    createUploadImage(imageTaskId, imgUrlKey, entityItem);
                }
                return null;
            });
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            LogEx.e(TAG, "createUploadImage", "批量插入entityList的图片URL出现未知异常", e);
        }
    }

    /**
     * 执行一条需要处理的同步任务记录
     *
     * @param taskInfo         需要处理的同步任务记录
     * @param progressListener 进度监听
     */
    public static synchronized void processTask(Context context,
                                                SyncTaskInfo taskInfo,
                                                @Nullable IProgressListener progressListener) throws Exception {
        // Completed uploads of type 1 or 3 with status 2 return without work, while types 2 and 4
        // run again even when complete. A null sync type gets past this check but makes the String
        // switch below throw NullPointerException.
        String syncType = taskInfo.getSyncType();
        if ("2".equals(taskInfo.getStatus())//已完成的上传数据/上传图片任务不再处理，下载任务总是执行
                && ("1".equals(syncType) || "3".equals(syncType))) {
            LogEx.i(TAG, taskInfo.getModuleCode(), "TaskId=", taskInfo.getTaskId(), "已完成的任务无需处理!");
            return;
        }
        ISyncTaskProcessor mSyncTaskProcess;
        switch (syncType) {
            case "1":
                // The upload-data processor receives no progress listener, so type-1 tasks report
                // no progress through this path.
                mSyncTaskProcess = new UploadDataTaskProcessor(context, getSyncState());
                break;
            case "2":
            case "4":
                mSyncTaskProcess = new DownloadDataTaskProcessor(context, getSyncState(), progressListener);
                break;
            case "3":
                mSyncTaskProcess = new UploadImageTaskProcessor(context, getSyncState(), progressListener);
                break;
            default:
                // SyncTaskProcessThread catches this exception like any other and saves the task
                // with status 3 and this message.
                throw new SyncTaskException(SYNC_TASK_EXCEPTION_CODES.INVAILD_SYNC_TASK_TYPE, String.format("无效的同步任务类型值:%1$s", taskInfo.getSyncType()));
        }
        LogEx.i(TAG, taskInfo.getModuleCode(), "TaskId=", taskInfo.getTaskId(), "开始处理中");
        // Runs on the caller's thread while holding the class lock, so concurrent processTask
        // calls, and init, wait until this task's processing returns.
        mSyncTaskProcess.Process(taskInfo);
        LogEx.i(TAG, taskInfo.getModuleCode(), "TaskId=", taskInfo.getTaskId(), "处理完毕");
    }

    /**
     * 执行全部同步：上传数据、GPS、(下载)、上传文件，在后台线程中依次进行
     *
     * @param isDown 是否在上传之后执行一次全部下载
     */
    public static void processALL(Context context, @Nullable IProgressListener progressListener, boolean isDown) {
        // Returns at once; all the work happens on the new SyncFullWorkThread.
        new SyncFullWorkThread(context, isDown, progressListener).start();
    }

    /**
     * 创建某个模块的下载任务；ASync 时在后台线程执行，None 时在当前线程执行
     */
    public static void createDownloadDataTask(Context context, String taskId, String moduleCode,
                                              SyncTaskProcessModes processMode,
                                              @Nullable IProgressListener progressListener) throws Exception {
        // The record is saved before processing in both modes, so getTaskStatus can find it even
        // if processing fails.
        SyncTaskInfo taskInfo = newSyncTaskInfoEntity(taskId, moduleCode, SyncTaskInfo.TASK_TYPE_OF_DOWNLOAD_DATA);
        SyncTaskInfoDAO.saveOrUpdate(taskInfo);
        if (processMode == SyncTaskProcessModes.ASync) {
            // The ASync path adds the network check and records failures on the task. The
            // synchronous path calls processTask directly, so its exceptions reach this caller and
            // no failure status is written here.
            new SyncTaskProcessThread(context, false, taskInfo, progressListener).start();
        } else {
            processTask(context, taskInfo, progressListener);
        }
    }

    /**
     * 下载某个模块的数据，结束(成功或失败)后在主线程执行 onFinished
     */
    public static void startDownloadModuleData(Context context, String moduleCode, @Nullable Runnable onFinished) {
        // A fresh random id is used, so every call creates a separate task record.
        SyncTaskInfo taskInfo = newSyncTaskInfoEntity(RandomUtils.getRrandomUUID(), moduleCode, SyncTaskInfo.TASK_TYPE_OF_DOWNLOAD_DATA);
        SyncTaskInfoDAO.saveOrUpdate(taskInfo);
        // Notifications with a null task or a TASK_STATUS_OF_DOING status are ignored. Each other
        // notification posts onFinished to the main looper, which covers the thread's final
        // success or failure report.
        new SyncTaskProcessThread(context, false, taskInfo, (message, index, max, info) -> {
            if (info == null || SyncTaskInfo.TASK_STATUS_OF_DOING.equals(info.getStatus())) {
                return;
            }
            LogEx.i(TAG, moduleCode, "TaskId=", info.getTaskId(), "下载结束", "Status=", info.getStatus());
            if (onFinished != null) {
                new Handler(Looper.getMainLooper()).post(onFinished);
            }
        }).start();
    }

    /**
     * An unfinished all-sync task ("4") is out of date once a table has been synced after it was
     * created (a newer f_last_sync_time of the main server). Such a task is marked deleted and a
     * new saved all-sync task is returned; otherwise null, and the old task is run.
     */
    @Nullable
    public static SyncTaskInfo compareSyncTableTime(SyncTaskInfo unfinishedTask) {
        // Only rows for the MAIN server are considered.
        String lastSyncTime = DBHelper.getStringByArgs("select max(f_last_sync_time) from t_sync_table_time where f_server_type = 'MAIN'");
        // An empty result, or a sync time equal to or older than the task's creation, keeps the
        // old task. The string comparison matches time order only when both sides use the
        // yyyy-MM-dd HH:mm:ss layout that newSyncTaskInfoEntity writes.
        if (TextUtils.isEmpty(lastSyncTime) || lastSyncTime.compareTo(TextUtils.valueOfNoNull(unfinishedTask.getCreateTime())) <= 0) {
            return null;
        }
        // The stale task is soft-deleted rather than removed. The isHad queries filter on
        // f_is_delete being 0 or NULL, so they stop seeing it.
        unfinishedTask.setf_is_delete("1");
        SyncTaskInfoDAO.saveOrUpdate(unfinishedTask);
        // The replacement keeps the module code and gets a new id and status 0. It is always of
        // the all-sync type, whatever type the old task had.
        SyncTaskInfo newTask = newSyncTaskInfoEntity(RandomUtils.getRrandomUUID(), unfinishedTask.getModuleCode(), SyncTaskInfo.TASK_TYPE_OF_ALL_SYNC);
        SyncTaskInfoDAO.saveOrUpdate(newTask);
        return newTask;
    }

    public static String getTaskStatus(String taskId) {
        // Does not filter on f_is_delete, so a soft-deleted task still reports its status.
        return DBHelper.getStringByArgs("select f_status from t_sync_task_record where f_id=?1", taskId);
    }

    public static String getTaskStatusOfImage(String taskId) {
        // Appends the same IMAGE_EXTEND suffix that createUploadImage adds to image entries.
        return DBHelper.getStringByArgs("select f_status from t_sync_task_record where f_id=?1", taskId + SyncTaskManager.IMAGE_EXTEND);
    }
}
