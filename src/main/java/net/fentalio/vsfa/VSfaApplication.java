/*
 * Main-process startup for the Android application object: it initialises shared config, printing,
 * push, database and toast helpers, then uses the version code of the last run to reset server
 * settings and apply one-off data repairs. It rebuilds the sync task tables when this version runs
 * for the first time, when the sync schema differs, or when core metadata tables are empty. After
 * that it copies server-side lessee settings into static state of location, image, speech,
 * number-format, logging and sync-compression helpers. The instance is published in a static field
 * from the constructor, and refreshGlobalConfig can also be called from elsewhere with a different
 * source tag.
 */
package net.fentalio.vsfa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.sylatia.datasync.DataManager;
import com.sylatia.datasync.DataSyncTableMetaDataManager;
import com.sylatia.datasync.DualServerManager;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;

import java.io.InputStream;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.FileLogger;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.listener.OnSetTextListener;
import net.fentalio.framework.utils.NetworkStateMonitor;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.Cleaner;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18NTextFilter;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.FileObserverService;
import net.fentalio.vsfa.v003v.component.RoundImageView;
import net.fentalio.vsfa.v003v.component.SmartSwipeRefreshHelper;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v007v.print.VSfaPrintRecord;
import net.fentalio.vsfa.v009v.float_helper.SpeechHelper;
import net.fentalio.vsfa.v010v.login.LoginActivity;
import net.fentalio.vsfa.v010v.login.LoginEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.sourceforge.opencamera.PreferenceKeys;

public class VSfaApplication extends VSfaBaseApplication
{
    /**
     * Assigned in the constructor, not in onCreate, so getInstance returns this object as soon as
     * the framework creates it; before that it returns null.
     */
    private static VSfaApplication mSfaApplication;
    /**
     * This static value and the per-instance one below are logged together when onCreate starts,
     * so log lines can show whether the class was loaded again or a new instance was created in
     * the same process.
     */
    private static final String sTestValueStatic = RandomUtils.getRrandomUUID();
    private final String mTestValueInstance = RandomUtils.getRrandomUUID();

    public VSfaApplication()
    {
        mSfaApplication = this;
    }

    /**
     * 返回当前应用程序实例
     */
    public static VSfaApplication getInstance()
    {
        return mSfaApplication;
    }

    /**
     * 返回最后登录的人员实体
     */
    public LoginEntity getLoginEntity()
    {
        // May return null when nobody has logged in; refreshGlobalConfig checks the same value for
        // null before using it.
        return VSfaConfig.getLastLoginEntity();
    }

    @Override
    protected void attachBaseContextNow(Context htis)
    {
        // MultiDex must be installed while the base context is attached, before any class held in
        // a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        LogEx.i("页面生命周期监测", "id=", Integer.toHexString(hashCode()), "VSfaApplication", "onLowMemory");
    }

    /**
     * The whole sequence runs inside one catch of Throwable, so a failure at any step is logged
     * and the remaining steps are skipped. The start time passed in is subtracted from
     * elapsedRealtime at the end to log how long startup took.
     */
    @Override
    public void onCreateNowOnlyInAppMainProcess(long mOnCreateUptimeMillis)
    {
        try
        {
            LogEx.i("页面生命周期监测", "id=", Integer.toHexString(hashCode()), "VSfaApplication", "onCreate", "START","Pid=",android.os.Process.myPid(),"VStatic=",sTestValueStatic,"VInstance=",mTestValueInstance);
            VSfaUncaughtExceptionHandler.init(this);

            VSfaConfig.init(this);
            VSfaPrintRecord.init(this);
            SmartSwipeRefreshHelper.init(this);
            SyncServiceDwonCustomerImage.init(this);

            VSfaPushManager.init(this);

            // Every upgrade branch below requires this value to be above 0, so a value of 0 skips
            // all resets and data repairs.
            int appVerCode = VSfaConfig.getLastRunedVersion();

            // Upgrades from 9165 or earlier only reset host and port, re-initialise push and
            // rebuild its database, then return. That skips DBHelper and ToastEx init, the data
            // repairs, FileObserverService and network monitoring for this launch.
            if (appVerCode > 0 && appVerCode <= 9165)
            {
                VSfaConfig.getServerConfig().resetServerHostIpAndPort();
                VSfaPushManager.init(this);
                VSfaPushManager.rebuildDatabase();
                return;
            }

            // Same early return for IS_DEV_FOR_BX_SFA builds whose last version is below 10841,
            // but here the full server config is reset instead of host and port only.
            if (BuildConfig.IS_DEV_FOR_BX_SFA && appVerCode > 0 && appVerCode < 10841)
            {
                VSfaConfig.getServerConfig().resetServerConfig();
                VSfaPushManager.init(this);
                VSfaPushManager.rebuildDatabase();
                return;
            }

            // A full reset takes priority, and host and port are only considered when no full
            // reset is needed. For example, a DSMC build last run at 15000 gets the full reset.
            if (isNeedResetServerConfig(appVerCode))
            {
                VSfaConfig.getServerConfig().resetServerConfig();
            } else if (isNeedResetServerHostIpAndPort(appVerCode))
            {
                VSfaConfig.getServerConfig().resetServerHostIpAndPort();
            }

            // The database version comes from a string resource, and obj2int yields 0 if it cannot
            // be parsed. This must run before the repairs and isNeedFixDbUnknownRecreate, which
            // all query through DBHelper.
            DBHelper.init(this, "VSFA", Utils.obj2int(getString(R.string.sql_db_version), 0));
            // Every text set through ToastEx is replaced by the result of the i18n filter.
            ToastEx.init(this, new OnSetTextListener()
            {
                private final VSfaI18NTextFilter mFilter = new VSfaI18NTextFilter();

                @Override
                public CharSequence WhenOnSetText(CharSequence charSequence)
                {
                    return mFilter.filter(charSequence, 0, 0, null, 0, 0);
                }
            });

            //根据上次运行的版本号修复旧版本遗留的数据问题
            if (appVerCode == 9611) fixVersion9611();

            // These thresholds add up: a last version of 9611 runs fixVersion9611, then
            // fixVersion12668, fixVersion13583 and fixVersion20012 in that order, while 15000 runs
            // only fixVersion20012.
            if (appVerCode > 0 &&appVerCode <= 12668) fixVersion12668();

            if (appVerCode > 0 &&appVerCode <= 13583) fixVersion13583();

            if (appVerCode > 0 &&appVerCode <= 20012) fixVersion20012();

            // The migrations are started as services, so they keep running after onCreate returns
            // instead of blocking startup.
            if (appVerCode > 0 && appVerCode < 12165)startService(new Intent(this, SDCardRootFolderMigrationHelper.class));

            if (appVerCode > 0 && appVerCode < 14694)startService(new Intent(this, Migration2x64Fixer.class));

            if(BuildConfig.IS_DEV_FOR_JML)
            {
                // Applies only to JML builds upgrading from below 19149 whose last logged-in user
                // had dual server mode enabled.
                if( appVerCode >0
                        && appVerCode < 19149
                        && VSfaConfig.getLastLoginEntity() != null
                        && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode())
                {
                    LoginActivity.loginSuccessed_fixDualServerModeIssue_clearDuplicateTableData();
                }
            }

            // The || checks short-circuit, so the three table counts are only queried when neither
            // of the first two conditions holds. The block resets the last full-init sync date to
            // 0, clears the current role, removes the Camera2 preference and cleans the offline
            // login config.
            if (VSfaConfig.isFirstRunCurrentVersion() || DualServerManager.isNotTheSameSyncSchemaVersion(this)|| isNeedFixDbUnknownRecreate())
            {
                LogEx.i("VSfaApplication", "onCreate", "isFirstRunCurrentVersion", "START");
                DataSyncTableMetaDataManager.initSyncTaskTable(this, false);
                VSfaConfig.setLastFullInitSyncDate(0);
                VSfaConfig.setCurrentRole(null);
                forceDisableUseCamera2Config(this);
                Cleaner.cleanOfflineLoginConfig();
                // For JMLMP builds, each of the three camera settings is set back to enabled only
                // if it is currently off, and a warning is logged for each one changed.
                if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                {
                    // 将被关闭的APP内置相机相关配置还原为启用
                    if(!VSfaConfig.getTakePhotoIsUseBuiltInCamera())
                    {
                        VSfaConfig.setTakePhotoIsUseBuiltInCamera(true);
                        LogEx.w("VSfaApplication","检测到此用户关闭了APP内置相机!", "已经还原此项配置为启用的状态");
                    }
                    if(!VSfaConfig.getTakePhotoIsUseBaiduCamera())
                    {
                        VSfaConfig.setTakePhotoIsUseBaiduCamera(true);
                        LogEx.w("VSfaApplication","检测到此用户关闭了APP内置相机[校验功能AI相机功能]!", "已经还原此项配置为启用的状态");
                    }
                    if(!VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(6))
                    {
                        VSfaConfig.setTakePhotoIsUseBaiduCameraPhotomosaic(true);
                        LogEx.w("VSfaApplication","检测到此用户关闭了APP内置相机[拼接功能]!", "已经还原此项配置为启用的状态");
                    }
                }
                SQLiteOldDataManager.setNeedToRun();
                LogEx.i("VSfaApplication", "onCreate", "isFirstRunCurrentVersion", "END");
            }

            // The "Application" tag makes refreshGlobalConfig skip the always-on location scan
            // span. checkTaskDoingStatus has its own try/catch, so its failure does not skip the
            // file observer and network monitor that follow.
            if (appVerCode > 0)
            {
                refreshGlobalConfig("Application");
                try { SyncTaskInfoDAO.checkTaskDoingStatus("应用启动"); } catch (Exception ex) { LogEx.e("checkTaskDoingStatus", ex); }
            }
            // Reached on fresh installs as well, since these two calls are outside the version
            // checks.
            FileObserverService.start(this);
            NetworkStateMonitor.startMonitoring(this);

            LogEx.i("页面生命周期监测", "id=", Integer.toHexString(hashCode()), "VSfaApplication", "onCreate", "END", "耗时(ms):", SystemClock.elapsedRealtime()-mOnCreateUptimeMillis);
        } catch (Throwable e)
        {
            LogEx.e(this.getClass().getSimpleName(), e);
        }
    }

    /**
     * Deletes sync detail rows for SCM05_LesseeTreeKey whose f_table_id is empty; the value
     * returned by execSQLByArgs is logged at warning level.
     */
    private void fixVersion20012()
    {
        try
        {
            LogEx.w("fixVersion20012", DBHelper.execSQLByArgs("delete from  t_sync_task_record_detail where f_table_name='SCM05_LesseeTreeKey' " +
                    "  and f_table_id='';" ));
        } catch (Exception e)
        {
            LogEx.e("fixVersion20012", e);
        }
    }

    /**
     * Selects photo URLs of TS71_FeeAgreementPic rows listed in sync details of 'Fee' module
     * tasks, excluding URLs that have an upload row with f_is_delete = 1. URLs whose local file
     * exists are queued under one new task id. For example, if 5 are found and 3 files exist, 3
     * are queued and 2 are logged as not found.
     */
    private void fixVersion13583()
    {
        try
        {
            List<String> imageURLList = DBHelper.getStringList(DBHelper.getCursorByArgs("" +
                    "\n" +
                    "select PhotoURL\n" +
                    "from TS71_FeeAgreementPic\n" +
                    "where TID in (\n" +
                    "    select f_table_id\n" +
                    "    from t_sync_task_record_detail\n" +
                    "    where f_task_id in (\n" +
                    "        select f_id\n" +
                    "        from t_sync_task_record\n" +
                    "        where f_module_code = 'Fee'\n" +
                    "    )\n" +
                    "      and f_table_name = 'TS71_FeeAgreementPic'\n" +
                    ")\n" +
                    "  and PhotoURL not in (\n" +
                    "    select f_photo_url\n" +
                    "    from t_sync_image_upload\n" +
                    "    where f_is_delete = 1)"));
            if (imageURLList == null || imageURLList.isEmpty()) return;

            LogEx.w("fixVersion13583 START", "检测到未成功上传的图片数量=", imageURLList.size());
            String taskId = RandomUtils.getRrandomUUID();
            int uploadCount = 0;
            for (String imageURL : imageURLList)
            {
                if (VSfaConfig.getImageSDFile(imageURL).exists())
                {
                    uploadCount++;
                    SyncTaskManager.createUploadImage(taskId, imageURL);
                }
            }
            // The upload service is started only when at least one file was queued, so an empty
            // task id is never handed to it.
            if (uploadCount > 0)
            {
                SyncService.startUploadImageService(this, "FeeAgreementPhoto", taskId);
                int notFoundCount = imageURLList.size() - uploadCount;
                if (notFoundCount > 0)
                {
                    LogEx.w("fixVersion13583", "Not Bad", "重新尝试上传图片的数量=", uploadCount, "在本地找不到图片文件本体的数量=", notFoundCount);
                } else
                {
                    LogEx.w("fixVersion13583", "Very Good!", "运气还不错!所有遗漏上传的图片,文件本体都还存在!");
                }
            } else
            {
                LogEx.w("fixVersion13583", "ERROR", "遗漏上传的照片在本地居然[全部]找不到图片文件本体了!!");
            }
        } catch (Exception e)
        {
            LogEx.e("fixVersion13583", e);
        }
    }

    /**
     * Counts MS262_CodeCount rows in sync details that have a null or empty CustomerID. If there
     * are any, it prefixes their f_task_id so they no longer match their task, for example 'abc'
     * becomes 'ERROR - abc'. The rows are kept, not deleted.
     */
    private void fixVersion12668()
    {
        try
        {
            LogEx.w("fixVersion12668 START");
            int needFixCount = Utils.obj2int(DBHelper.getStringByArgs("" +
                    "select count(0)\n" +
                    "from MS262_CodeCount M\n" +
                    "         inner join t_sync_task_record_detail d\n" +
                    "                    ON d.f_table_name = 'MS262_CodeCount'\n" +
                    "                        AND d.f_table_id = M.TID\n" +
                    "where M.CustomerID is null\n" +
                    "   OR M.CustomerID = ''"));
            if (needFixCount <= 0)
            {
                LogEx.i("fixVersion12668", "待处理数量=0 无需处理");
                return;
            }

            LogEx.w("fixVersion12668", "待处理数量=", needFixCount);
            String sql = ""
                    + "update t_sync_task_record_detail\n"
                    + "set f_task_id = 'ERROR - ' || f_task_id\n"
                    + "where f_id in (\n"
                    + "    select d.f_id\n"
                    + "    from MS262_CodeCount M\n"
                    + "             inner join t_sync_task_record_detail d\n"
                    + "                        ON d.f_table_name = 'MS262_CodeCount'\n"
                    + "                            AND d.f_table_id = M.TID\n"
                    + "    where M.CustomerID is null\n"
                    + "       OR M.CustomerID = ''\n"
                    + ");\n";
            int countChanged = DBHelper.execSQL(sql);
            LogEx.w("fixVersion12668", "countChanged=", countChanged);
        } catch (Exception e)
        {
            LogEx.e("fixVersion12668", e);
        }
    }

    /**
     * Returns true if any of the three tables has zero rows. Later counts are not queried once one
     * is zero, and because obj2int falls back to 0, an unparsable count also counts as empty.
     */
    public static boolean isNeedFixDbUnknownRecreate()
    {
        if (Utils.obj2int(DBHelper.getStringByArgs("" +
                "SELECT COUNT(0) FROM t_table_metadata" +
                ""), 0) == 0
                || Utils.obj2int(DBHelper.getStringByArgs("" +
                "SELECT COUNT(0) FROM t_sync_table_time" +
                ""), 0) == 0
                || Utils.obj2int(DBHelper.getStringByArgs("" +
                "SELECT COUNT(0) FROM t_sync_object_sql_template" +
                ""), 0) == 0)
        {
            LogEx.e("VSfaApplication", "isNeedFixDbUnknownRecreate", "t_table_metadata Or t_sync_table_time Or t_sync_object_sql_template 出现数据为空。需要重建。");
            return true;
        }
        return false;
    }

    /**
     * Removes the Camera2 key only when it is stored as true, so a stored false is left in place.
     * After removal, code that reads the key gets its own default.
     */
    public static void forceDisableUseCamera2Config(Context context)
    {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getBoolean(PreferenceKeys.getUseCamera2PreferenceKey(), false))
        {
            pref.edit().remove(PreferenceKeys.getUseCamera2PreferenceKey()).apply();
        }
    }

    /**
     * For each task id used by an upload row with f_is_delete = 0 that has no live task record,
     * inserts a record with sync type 3 and status 0. Its create and update times are built from
     * six two-character pieces of f_photo_url starting at position 77, formatted as '20'YY-MM-DD
     * HH:MM:SS.
     */
    private void fixVersion9611()
    {
        try
        {
            LogEx.w("fixVersion9611 START");
            DBHelper.execSQL("INSERT\n" +
                    "OR REPLACE INTO t_sync_task_record (\n" +
                    "\t\"f_sync_type\",\n" +
                    "\t\"f_status\",\n" +
                    "\t\"f_is_delete\",\n" +
                    "\t\"f_module_code\",\n" +
                    "\t\"f_id\",\n" +
                    "\t\"f_create_time\",\n" +
                    "\t\"f_last_update_time\"\n" +
                    ") SELECT DISTINCT\n" +
                    "\t3,\n" +
                    "\t0,\n" +
                    "\t0,\n" +
                    "\tI.f_model_code,\n" +
                    "\tI.f_task_id,\n" +
                    "\t'20' || substr(f_photo_url, 77, 2) || '-' || substr(f_photo_url, 79, 2) || '-' || substr(f_photo_url, 81, 2) || ' ' || substr(f_photo_url, 83, 2) || ':' || substr(f_photo_url, 85, 2) || ':' || substr(f_photo_url, 87, 2),\n" +
                    "\t'20' || substr(f_photo_url, 77, 2) || '-' || substr(f_photo_url, 79, 2) || '-' || substr(f_photo_url, 81, 2) || ' ' || substr(f_photo_url, 83, 2) || ':' || substr(f_photo_url, 85, 2) || ':' || substr(f_photo_url, 87, 2)\n" +
                    "FROM\n" +
                    "\t\"t_sync_image_upload\" AS I\n" +
                    "LEFT JOIN t_sync_task_record AS T ON T.f_is_delete = 0\n" +
                    "AND T.f_id = I.f_task_id\n" +
                    "WHERE\n" +
                    "\tI.f_is_delete = 0\n" +
                    "AND T.f_id ISNULL\n" +
                    "ORDER BY\n" +
                    "\tI.f_photo_url;");
            LogEx.w("fixVersion9611 OK");
        } catch (Exception e)
        {
            LogEx.e("fixVersion9611", e);
        }
    }

    /**
     * Does nothing when there is no last login. Otherwise it reads lessee config values and writes
     * them into static fields of several helpers, so callers should call it again after those
     * values change. Only callers whose tag is not "Application" also set the always-on location
     * scan span.
     */
    public static void refreshGlobalConfig(String from)
    {
        if (VSfaConfig.getLastLoginEntity() == null) return;

        if (!"Application".equals(from))
        {
            LocationManager.setAlwaysOnScanSpan(CM01_LesseeCM.getAlwaysOnLocationScanSpan());
            LogEx.i("LocationManager", "from=", from,
                    "后台持续高频定位模式开关=", LocationManager.getIsAlwaysOnMode(),
                    "间隔=", LocationManager.getAlwaysOnScanSpan());
        }

        // The second argument is false on JML and JMLJXS builds and true on all others.
        LocationManager.setEnableSimulateGps(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableSimulateGps", !(BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS)));
        LogEx.i("LocationManager", "from=", from, "isEnableSimulateGps=", LocationManager.isEnableSimulateGps());

        LocationManager.setNeedIgnoreMockGpsProbability(CM01_LesseeCM.getIntOnlyFromMainServer("NeedIgnoreMockGpsProbability", 3));
        LogEx.i("LocationManager", "from=", from, "NeedIgnoreMockGpsProbability=", LocationManager.getNeedIgnoreMockGpsProbability());

        LocationManager.setEnableFirstLocTypeOfAccuracy(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableFirstLocTypeOfAccuracy", true));
        LogEx.i("LocationManager", "from=", from, "EnableFirstLocTypeOfAccuracy=", LocationManager.isEnableFirstLocTypeOfAccuracy());

        // This key and the round-image draw mode are read from the second server first, then the
        // main server; the other keys here are read from the main server only.
        LocationManager.setEnableBadWiFiLocationCheck(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableBadWiFiLocationCheck", false));
        LogEx.i("LocationManager", "from=", from, "EnableBadWiFiLocationCheck=", LocationManager.isEnableBadWiFiLocationCheck());

        LocationManager.setWiFiCacheTimeout(CM01_LesseeCM.getIntOnlyFromMainServer("LocationWiFiCacheTimeout", 10000));
        LogEx.i("LocationManager", "from=", from, "LocationWiFiCacheTimeout=", LocationManager.getWiFiCacheTimeout());

        // If the value cannot be parsed as an int, the draw mode falls back to 1.
        RoundImageView.setGlobalDefaultRoundDrawMode(Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("AndroidRoundImageViewDrawMode"), 1));

        SpeechHelper.setSpeechMode(CM01_LesseeCM.getSpeechMode());

        NumberFormatUtils.PRICE_DECIMALS = CM01_LesseeCM.getPriceDigit();

        FileLogger.LOG_FILE_SAVE_DAYS = CM01_LesseeCM.getIntOnlyFromMainServer("LOG_FILE_SAVE_DAYS",7);
        LogEx.i("FileLogger", "LOG_FILE_SAVE_DAYS=", FileLogger.LOG_FILE_SAVE_DAYS);
        // When EnableDataSyncWithZstd is off, null is set, so a later refresh that turns the flag
        // off removes compression ops set by an earlier one. When it is on, downloads are read and
        // uploads encoded through ZstdHelper.
        DataManager.getInstance().setBinaryDataOperations(! CM01_LesseeCM.getBoolOnlyFromMainServer("EnableDataSyncWithZstd") ? null : new DataManager.BinaryDataOperations() {

            @NonNull
            @Override
            public InputStream getByteArray4Download(byte[] bytes) {
                return ZstdHelper.getByteArray4Download(bytes);
            }

            @NonNull
            @Override
            public byte[] getByteArray4Upload(byte[] bytes) {
                return ZstdHelper.getByteArray4Upload(bytes);
            }
        });
    }


    /**
     * True only for DSMC builds whose last run was at a version from 1 to 15164.
     */
    private boolean isNeedResetServerConfig(int appVerCode)
    {
        return BuildConfig.IS_DEV_FOR_DSMC && appVerCode > 0 && appVerCode < 15165;
    }


    /**
     * Each build family has its own threshold, and the JLB check includes its bound: a JLB build
     * last run at 16514 is reset, while a JML build last run at 18925 is not.
     */
    private boolean isNeedResetServerHostIpAndPort(int lastVerCode)
    {
        if (lastVerCode <= 0) return false;

        if ((BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS) && lastVerCode < 18925) return true;
        if ((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) && lastVerCode < 18797) return true;
        if (BuildConfig.IS_DEV_FOR_JLB && lastVerCode <= 16514) return true;
        return false;
    }
}
