/*
 * Gathers the app's cleanup routines as static methods. Visit state and day-scoped state are
 * cleared by delegating to each feature's own clear method. whenOnDailyFirstTimeOpen skips the day
 * cleanup when today's yyyyMMdd number equals the stored last-open date. The other methods wipe
 * data at different depths: table rows in cleanDataBase, database files in
 * deleteAllPrivateDataBaseFiles, images and message sync records by age, and package files in
 * resetAllAndRestartWholeApp. That last method keeps the server settings, last user name and debug
 * selection across the wipe, then restarts the app.
 */
package net.fentalio.vsfa.v001v.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;

import androidx.annotation.WorkerThread;

import com.sylatia.datasync.DataSyncTableMetaDataManager;
import com.sylatia.datasync.R;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.AppAnalyticsHelper;
import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.FileLogger;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.DebugInfo;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v009v.float_helper.SpeechHelper;
import net.fentalio.vsfa.v010v.login.SplashScreenActivity;
import net.fentalio.vsfa.v030v.main.MyMoreFragment;
import net.fentalio.vsfa.v030v.main.WebApiLogout;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepLocalMS170_CustomerDimState;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitedDownLoadCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.type05.InterfaceDownCustomer4WorkType05;
import net.fentalio.vsfa.v102v.customer.CustomerTodayAddedStateManager;
import net.fentalio.vsfa.v103v.todayvisit.CustomerListFragment_RouteSelected;
import net.fentalio.vsfa.v104v.work.LastVisitState;
import net.fentalio.vsfa.v105v.dailywork.DailyWorkBaseStateManager;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_StateManager;
import net.fentalio.vsfa.v115v.jmlrxsb.JMLRXSB_StateManager;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

/**各类清理规则统一放在这里*/
public class Cleaner
{
    /**
     * 清理在DailyWork中临时保存的数据
     */
    public static void cleanDailyWorkTempSavedData()
    {
        DailyWorkBaseStateManager.cleanDailyWorkTempSavedData();
    }

    /**
     * A null or empty list skips the per-step clearing; the last-visit state, the stock operation
     * state and the visit state manager are cleared in every case.
     */
    public static void cleanVisitTempSavedData(List<WorkStep> workSteps)
    {
        if(workSteps!=null && workSteps.size()>0)
        {
            for (WorkStep workStep : workSteps)
            {
                workStep.clear();
            }
        }
        new LastVisitState().clear();
        StockOperationPresentation.clear();
        net.fentalio.vsfa.v104v.work.WorkBaseStateManager.cleanVisitTempSavedData();
    }


    /** 每天首次打开时执行清理，同一天内只执行一次 */
    @WorkerThread
    public static void whenOnDailyFirstTimeOpen(Context context)
    {
        // Today's date as an eight-digit yyyyMMdd number from InnerClock, compared with the stored
        // last-open date.
        int now = Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd"), 0);
        int last = VSfaConfig.getLastOpenAppDate();
        LogEx.i(Cleaner.class.getSimpleName(), "now=", now, "last=", last);
        // The stored date is written only after both cleanup steps return, so if either throws,
        // the next open still sees the old date and runs the whole cleanup again.
        if (now == last)
        {
            return;
        } else
        {
            // The elapsedRealtime marks feed only the timing figures in the log below.
            long lStart = SystemClock.elapsedRealtime();
            cleanWhenDailyFirstTimeLogin(context);

            long lT1 = SystemClock.elapsedRealtime();
            checkAllTaskValidity();
            long lT2 = SystemClock.elapsedRealtime();
            VSfaConfig.setLastOpenAppDate(now);
            LogEx.i(Cleaner.class.getSimpleName(), "whenOnDailyFirstTimeOpen Finished" ,now
                    , "清理配置耗时=", lT1-lStart, "清理任务耗时=", lT2-lT1, "保存状态耗时=",SystemClock.elapsedRealtime()- lT2);
        }
    }

    public static final void cleanOfflineLoginConfig()
    {
    }

    public static void cleanWhenLoginSessionIsTimeOut()
    {
        LogEx.i(Cleaner.class.getSimpleName(), "cleanWhenLoginSessionIsTimeOut");
        InnerClock.reset();

        cleanOfflineLoginConfig();
    }

    /**
     * Clears state tied to the previous day: old log files, delivery download state, visit caches,
     * the "workTemplate" state directory, customer and route state of several screens, daily-work
     * temp data and the downloaded-customer holders, and finally stale OCR cache rows.
     * resetAndInitApp also calls it after emptying the database.
     */
    public static void cleanWhenDailyFirstTimeLogin(Context context)
    {
        LogEx.i(Cleaner.class.getSimpleName(), "cleanWhenDailyFirstTimeLogin");
        FileLogger.delAllOldFile();
        VSfaConfig.setDeliveryDataDownloadState(null);//清除订货登陆的状态
        // Null skips the per-step loop, so only the shared visit state is cleared.
        cleanVisitTempSavedData(null); //清理上一天拜访的缓存数据
        BaseState.clearStateDir(context, "workTemplate");

        WorkStepVisitingCustomerState.clearVisitingInfo();
        CustomerListFragment_RouteSelected.InnerState.clearAll(context);
        SplashScreenActivity.SplashShowState.clearAll(context);
        WorkStepVisitedDownLoadCustomerState.clearDownCusotomerInfo();
        WorkStepLocalMS170_CustomerDimState.clearLocalData();
        new CustomerTodayAddedStateManager(context).clear();
        JMLXLSB_StateManager.cleanCache();
        JMLRXSB_StateManager.cleanCache();
        Cleaner.cleanDailyWorkTempSavedData();
        InterfaceDownCustomer.getInstance().clear();
        InterfaceDownCustomer4WorkType05.getInstance().clear();

        AI_OCR_DAO.clearInvalidCachedInfoInDB();

    }

    /** 将第一个已隔天失效的同步任务手动置为成功状态*/
    public static void checkAllTaskValidity()
    {
        // Runs the query held in R.string.sql_check_data_all_sync_task with no arguments and
        // changes only the first task returned; when called from the once-a-day cleanup, each run
        // handles one task and any others remain for later runs.
        List<SyncTaskInfo> syncTaskInfos = new SyncTaskInfoDAO(ActivityTracker.requireContext()).getTaskList(R.string.sql_check_data_all_sync_task, new String[]{});
        if(syncTaskInfos.isEmpty())return;

        SyncTaskInfo firstManualSync = syncTaskInfos.get(0);
        firstManualSync.setStatus("2");
        firstManualSync.setf_last_update_time(VSfaInnerClock.getPATTERN_YMDHMS());
        firstManualSync.setf_response_message("该任务手动置为成功，因为该任务已经隔天失去有效性。");
        SyncTaskInfoDAO.saveOrUpdate(firstManualSync);
    }

    /**清空数据库*/
    public static final void cleanDataBase() throws Exception
    {
        // Inside one transaction, the rows of every table listed in sqlite_master are deleted. The
        // table name fills both %1$s placeholders, so table T yields "DELETE FROM T; VACUUM T;".
        // Table definitions remain, and an exception leaves through the method's throws clause.
        DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable(){
            @Override
            public void runInTransaction() throws Exception
            {
                List<String> tableList = DBHelper.getStringList(DBHelper.getCursor("SELECT NAME FROM sqlite_master WHERE type='table';", new Object[]{}));
                for (String tabName:tableList)
                {
                    DBHelper.execSQL("DELETE FROM %1$s; VACUUM %1$s;", new Object[]{tabName});
                }
            }
        }, new Void[]{});
    }

    /**删除应用的私有数据库文件*/
    public static final void deleteAllPrivateDataBaseFiles()
    {
        try {
            // The database is closed before its files are deleted so no open connection still
            // points at them.
            DBHelper.closeDatabase("deleteAllPrivateDataBaseFiles");
            final Context context = VSfaApplication.getInstance();
            String[] files = context.databaseList();
            for (String file : files) {
                // Names containing "-journal" are skipped because Context.deleteDatabase already
                // removes a database's journal along with its main file.
                if (file.contains("-journal"))//跳过-journal文件
                {
                    continue;
                }
                // Each result is only logged; a failed file does not stop the loop, while any
                // exception ends it and is logged below.
                final boolean succeeded = context.deleteDatabase(file);
                if(succeeded)
                {
                    LogEx.w("deleteDataBase", file, true);
                }
                else
                {
                    LogEx.w("deleteDataBase", file, false);
                }
            }

        } catch (Exception e) {
            LogEx.e("deleteDataBase", e);
        }
    }
    @WorkerThread
    public static void deleteExpiredAndUploadedImage()
    {
        try {
            // Image retention in days; below 7 nothing is deleted, e.g. 5 returns at once while 30
            // passes the current DB time and 30 to the expired-and-uploaded query.
            int imageExpirationTime = CM01_LesseeCM.getImageExpirationTime();
            if(imageExpirationTime<7)return;//保留天数少于7天时不清理
            LogEx.w("deleteExpiredAndUploadedImage", "图片保留天数=", imageExpirationTime);
            List<String> images= DBHelper.getStringList(DBHelper.getCursor(net.fentalio.vsfa.R.string.sql_get_expired_and_uploaded_image_list, new Object[]{VSfaInnerClock.getCurrentDateTime4DB(),imageExpirationTime}));
            if(images!=null && images.size()>0)
            {
                LogEx.w("deleteExpiredAndUploadedImage", "删除过期照片:总共数量:" + images.size());
                int successCount=0,notExistCount=0,failedCount=0;
                for (String image : images)
                {
                    String imageFile;
                    // A stored path that does not exist is retried at the location given by
                    // VSfaConfig.getImageSDFile; only when neither exists is the row marked not
                    // found and skipped.
                    if (!FileUtils.exists(image))
                    {
                        File imageSDFile = VSfaConfig.getImageSDFile(image);
                        if(imageSDFile.exists())
                        {
                            imageFile = imageSDFile.getAbsolutePath();
                        } else
                        {
                            notExistCount++;
                            // Each of the three outcomes writes its own status text to the row,
                            // always keyed by the path as stored, not by the resolved SD-card
                            // path.
                            DBHelper.execSQLByArgs(net.fentalio.vsfa.R.string.sql_update_expired_and_uploaded_image, new Object[]{image,"expired and delete file not found!"});
                            continue;
                        }
                    } else
                    {
                        imageFile = image;
                    }
                    if(FileUtils.deleteQuietly(imageFile))
                    {
                        successCount++;
                        DBHelper.execSQLByArgs(net.fentalio.vsfa.R.string.sql_update_expired_and_uploaded_image, new Object[]{image,"expired and delete"});
                    }else
                    {
                        failedCount++;
                        DBHelper.execSQLByArgs(net.fentalio.vsfa.R.string.sql_update_expired_and_uploaded_image, new Object[]{image,"expired and delete failed"});
                    }
                }
                if(successCount>0)LogEx.w("deleteExpiredAndUploadedImage", "删除过期照片:成功数量:"  + successCount);
                if(failedCount>0)LogEx.w("deleteExpiredAndUploadedImage", "删除过期照片:失败数量:"  + failedCount);
                if(notExistCount>0)LogEx.w("deleteExpiredAndUploadedImage", "删除过期照片:找不到文件的数量:"  + notExistCount);
            }
        } catch (Exception e) {
            LogEx.e("deleteExpiredAndUploadedImage", e);
        }
    }

    public static void deleteExpiredMessageDownloadRecords() {
        try {
            // Reuses the image retention setting but raises it to at least 7, e.g. 3 becomes 7
            // while 30 stays 30.
            int imageExpirationTime = CM01_LesseeCM.getImageExpirationTime();
            if(imageExpirationTime<7){
                imageExpirationTime=7;//最少保留7天
            }
            // The SQL takes the date part with substr(..., 1, 10) and moves it back by the
            // retention days; only rows created on an earlier date are deleted, and only those not
            // flagged deleted, of sync type 2 and in the three listed module codes.
            final String sqlText = "delete\n" +
                    "FROM t_sync_task_record\n" +
                    "WHERE f_is_delete = 0\n" +
                    "  AND f_module_code in ('消息', '临时', 'Message')\n" +
                    "  AND f_sync_type = 2\n" +
                    "  AND date(f_create_time) < date(substr('%1$s', 1, 10), '-%2$s day');";
            // The "yyyy-MM-dd HH:mm:ss" format puts the yyyy-MM-dd date in the first ten
            // characters, which is the part the SQL date() call reads.
            final String currentDateTime =VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss");
            final long deleteRecord = DBHelper.execSQL(sqlText, new Object[]{currentDateTime, imageExpirationTime});
            LogEx.d("deleteExpiredMessageDownloadRecords=", deleteRecord);
        } catch (Exception e) {
            // Any exception is only logged and not passed to the caller.
            LogEx.e("deleteExpiredMessageDownloadRecords",e);
        }
    }

    /**删除应用数据目录下除lib和日志目录外的所有文件和文件夹，以及外部缓存目录的上级目录*/
    public static final void deletePackageFile(Context c)
    {
        // The parent of the cache dir is the app's private data directory; everything directly
        // inside it is deleted except "lib" and the log directory, whose name comes from
        // getDir("log"), which Android prefixes with "app_".
        final File dataDir = c.getCacheDir().getParentFile();
        if(dataDir!=null)
        {
            File[] files = dataDir.listFiles();
            if(files!=null && files.length>0)
            {
                final String LogDirName = c.getDir("log", Context.MODE_PRIVATE).getName();
                for (File file : files)
                {
                    String name = file.getName();
                    if ("lib".equals(name) || LogDirName.equals(name))
                    {
                        continue;
                    }
                    FileUtils.deleteQuietly(file);
                }
            }
        }

        final File externalCacheDir = c.getExternalCacheDir();
        if(externalCacheDir!=null)
        {
            // The parent of the external cache dir is the app's own folder on external storage, so
            // all of its external files are removed, not only the cache.
            FileUtils.deleteQuietly(externalCacheDir.getParentFile());
        }
    }
    /**删除SD卡上的临时数据目录*/
    public static final void deleteSdCardDataDir()
    {
        FileUtils.deleteQuietly(new File(Environment.getExternalStorageDirectory(), VSfaConfig.getSdCardTempDirName()));
    }

    /**
     * Wipes the app on a background task. The server host, port and company code, the last user
     * name and the selected debug info are read first, because clearSharedPreferences and
     * deletePackageFile would erase them. They are written back after the wipe, while the last
     * login entity and request info are set to null.
     */
    public static void resetAllAndRestartWholeApp(final Context mContext, String tag) {
        LogEx.w(MyMoreFragment.class.getSimpleName(), "清空所有数据", tag);
        // The toast is shown on the calling thread before the background work starts.
        ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1366));
        new ParallelAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                try {
                    WebApiLogout.logoutSyncSafely();
                    String lastServerIP = VSfaConfig.getServerConfig().getServerHostIP();
                    int lastServerPort = VSfaConfig.getServerConfig().getServerHostPort();
                    String lastCompanyCode = VSfaConfig.getServerConfig().getCompanyCode();
                    String lastUserName = VSfaConfig.getLastUserName();
                    DebugInfo lastDebugInfo = DebugInfo.getSelectedDebugInfo();
                    // The device_id.xml preferences object is obtained before deletePackageFile
                    // removes the data directory, and it is committed with the reset time after
                    // the wipe.
                    SharedPreferences sharedPreferences = mContext.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
                    // Speech, push, analytics and the database are shut down before their files
                    // are deleted.
                    SpeechHelper.shutdown();
                    VSfaPushManager.close(mContext);
                    AppAnalyticsHelper.onKillProcess(mContext);
                    DBHelper.closeDatabase("resetAllAndRestartWholeApp");
                    deleteSdCardDataDir();
                    Cleaner.deletePackageFile(mContext);
                    VSfaConfig.clearSharedPreferences();/*清空存储在SharedPreferences中的信息*/
                    VSfaConfig.getServerConfig().setServerHostIP(lastServerIP);
                    VSfaConfig.getServerConfig().setCompanyCode(lastCompanyCode);
                    VSfaConfig.getServerConfig().setServerHostPort(lastServerPort);
                    VSfaConfig.setLastUserName(lastUserName);
                    VSfaConfig.setLastLoginEntity(null);
                    VSfaConfig.setLastLoginRequestInfo(null);
                    DebugInfo.setSelectedDebugInfo(lastDebugInfo);
                    sharedPreferences.edit().putString("LastResetDateTime", VSfaInnerClock.getCurrentDateTime4DB()).commit();
                    // If any earlier step throws, the exception is logged and the restart is
                    // skipped, leaving the app in whatever state the completed steps produced.
                    BaseApplication.restartWholeApp(mContext);
                } catch (Exception e) {
                    LogEx.e("清空APP的所有数据", e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Order matters: table rows are emptied first, then the day-scoped caches are cleared, then
     * the sync task table is set up again with initSyncTaskTable(..., true). An exception from
     * cleanDataBase propagates and the later steps do not run.
     */
    public static final void resetAndInitApp(Context mContext) throws Exception
    {
        cleanDataBase();
        cleanWhenDailyFirstTimeLogin(mContext);
        cleanDailyWorkTempSavedData();
        DataSyncTableMetaDataManager.initSyncTaskTable(VSfaApplication.getInstance(), true);
    }
}
