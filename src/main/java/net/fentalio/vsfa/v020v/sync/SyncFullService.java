/*
 * Runs a full data sync as an Android service and reports on it through local broadcasts.
 * startFullSync starts the service. onStartCommand hands the work to a SyncFullWorkThread whose
 * callback broadcasts each progress step on ACTION_TASK_PROGRESS, then runs the success or failure
 * path based on the task status; both paths end with a boolean ACTION_TASK_RESULT broadcast.
 * startFullSyncWithDialog wraps this with a progress dialog and two receivers kept in static
 * fields, which startFullSyncWithDialogWhenOnDestroy releases. The success path also stores the
 * sync date, clears caches, refreshes config and role data, checks product data and fetches
 * images.
 */
package net.fentalio.vsfa.v020v.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.sylatia.datasync2.SyncFullWorkThread;
import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import net.fentalio.framework.BaseService;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS04_RoleEntity;
import net.fentalio.vsfa.v101v.attendance.ReminderOfAttendance;
import net.fentalio.vsfa.v102v.customer.WebApi4GetDealersOfOrg;

public class SyncFullService
        extends BaseService
{
    /**
     * Progress broadcasts come from the worker callback in onStartCommand and are consumed by
     * SyncProgressDialogBroadCast.
     */
    public static final String ACTION_TASK_PROGRESS = "dialogProgress";
    public static final String ACTION_TASK_RESULT = "SyncInit";
    /**
     * Key of the boolean result extra; the result receiver reads it with a default of false when
     * it is absent.
     */
    public static final String EXTRA_KEY_BOL_IS_SUCCESS = "是否全部同步完毕";

    /**
     * These three static fields hold at most one dialog session at a time. Each new session tears
     * down the previous one before it assigns them again.
     */
    private static SyncProgressDialogBroadCast sProgressReceiver;
    private static BroadcastReceiver sResultReceiver;
    private static ProgressDialog sProgressDialog;

    /**
     * 当全量同步失败时调用,它用于可能显示失败的提示并广播同步结果
     * @param context 上下文
     * @param syncTaskInfo sync info
     */
    public static void notifyWhenOnFaild(@NonNull Context context, @Nullable SyncTaskInfo syncTaskInfo) {
        // The toast needs a non-null info with a non-empty response message, but its text is built
        // from the response code. A null info, as from a failed service start, skips straight to
        // the broadcast.
        if (syncTaskInfo != null && !TextUtils.isEmpty(syncTaskInfo.getf_response_message())) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1163) + SyncTaskException.getMessageInfo(syncTaskInfo.getf_response_code()));
        }
        // The failure result is broadcast in every case, so a waiting dialog session is torn down
        // even when no toast was shown.
        Intent intent = new Intent(ACTION_TASK_RESULT);
        intent.putExtra(EXTRA_KEY_BOL_IS_SUCCESS, false);
        LocalBroadcastUtils.sendBroadcast(intent);
    }

    /**
     * 当全量同步成功时调用,它用于刷新配置信息,获取基础信息并启动打卡提醒,最后广播同步结果
     * @param context 上下文
     */
    @WorkerThread
    public static void notifyWhenOnSuccess(@NonNull Context context) {
        // The current date is formatted with the yyyyMMdd pattern and stored as an eight-digit
        // int.
        VSfaConfig.setLastFullInitSyncDate(Integer.parseInt(InnerClock.getCurrentDateTime("yyyyMMdd")));
        VSfaConfig.setIsHadSyncSuccessAfterLogout(true);
        WhenFullInitSyncThenAutoClearCache.clear();
        WhenFullInitSyncThenAutoClearCacheByCustomerId.clearAll();

        VSfaApplication.refreshGlobalConfig("Sync");

        // 启动获取经销商
        if (!BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao && !SyncTableGroupManager.isEnabled()) {
            // Dealers are fetched only when the dev build flag is off and SyncTableGroupManager is
            // not enabled.
            WebApi4GetDealersOfOrg.startAsync();
        }
        ReminderOfAttendance.startAsync("sync");

        SyncTableGroupManager.saveValidGroup2DB();
        // 刷新角色权限信息
        notifyWhenOnSuccess_refreshRoleInfo();
        notifyWhenOnSuccess_CheckDataIsOk(context);
        notifyWhenOnSuccess_preDownloadImagesAsync(context);

        // The success result goes out only after all the synchronous steps above. The image thread
        // started just before may still be running.
        Intent intent = new Intent(ACTION_TASK_RESULT);
        intent.putExtra(EXTRA_KEY_BOL_IS_SUCCESS, true);
        LocalBroadcastUtils.sendBroadcast(intent);
    }

    @WorkerThread
    private static void notifyWhenOnSuccess_CheckDataIsOk(Context context) {
        // The product data check runs only in multi-unit mode.
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            // The query returns one string holding three counts, each counting MS06_Product rows
            // with a NULL in one of the columns IsHaveBiggerPackage, ConvertRatio or PackageLevel.
            String checkResultStr = DBHelper.getStringByArgs(
                    "select '有大:'\n" +
                    "           || (SELECT count(TID)\n" +
                    "               FROM MS06_Product\n" +
                    "               WHERE IsHaveBiggerPackage IS NULL)\n" +
                    "           || ';系数:'\n" +
                    "           || (SELECT count(TID)\n" +
                    "               FROM MS06_Product\n" +
                    "               WHERE ConvertRatio IS NULL)\n" +
                    "           || ';级别:'\n" +
                    "           || (SELECT count(TID)\n" +
                    "               FROM MS06_Product\n" +
                    "               WHERE PackageLevel IS NULL);");
            // Only the exact all-zero string passes. If 3 products lack ConvertRatio, the result
            // reads "有大:0;系数:3;级别:0", and the toast appends it.
            if(!"有大:0;系数:0;级别:0".equals(checkResultStr)){
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1360)+checkResultStr);
            }
        }
    }

    /**
     * The downloads run on a separate thread named DownImage, so the success path does not block
     * on network work.
     */
    private static void notifyWhenOnSuccess_preDownloadImagesAsync(final Context context) {
        //如果公司配置了公司LOGO, 则下载
        new Thread("DownImage"){
            @Override
            public void run() {
                //公司LOGO
                String companyLogoFromServer = DBHelper.getStringByArgs("select DomainLogoUrl from SS12_Domains where IsDelete=0 limit 1;");
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(companyLogoFromServer)) {
                    // The synchronous call maps the URL to a local absolute path. An asynchronous
                    // download is started only when no file exists at that path yet.
                    String companyLogoLocal = SyncServiceDwonCustomerImage.downloadImageSyncFromUrlAndGetLocalAbsolutePath(companyLogoFromServer);
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(companyLogoLocal)) {
                        // The logo path is saved in the server config even before the file exists
                        // locally.
                        VSfaConfig.getServerConfig().setCompanyLogoPath(companyLogoLocal);
                        if (!FileUtils.exists(companyLogoLocal)) {
                            LogEx.d("DomainLogo", "开始异步下载", companyLogoFromServer);
                            SyncServiceDwonCustomerImage.startDownloadImage(context, companyLogoFromServer);
                        }
                    }
                }
                //打印盖章图片
                String printStampFromServer = CM01_LesseeCM.getPrintStamp();
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(printStampFromServer)) {
                    String printStampLocal = SyncServiceDwonCustomerImage.downloadImageSyncFromUrlAndGetLocalAbsolutePath(printStampFromServer);
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(printStampLocal)) {
                        if (!FileUtils.exists(printStampLocal)) {
                            LogEx.d("打印印章图片", "开始异步下载", printStampFromServer);
                            // Backslashes in the stamp and launch image URLs are turned into
                            // forward slashes before the async download; the logo URL is passed
                            // unchanged.
                            SyncServiceDwonCustomerImage.startDownloadImage(context, printStampFromServer.replace("\\","/"));
                        }
                    }
                }

                //启动图片
                String macttingLaunchPicUrl = DBHelper.getStringByArgs(R.string.sql_get_launch_pic, VSfaInnerClock.getCurrentDateTime4DB());
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(macttingLaunchPicUrl)) {
                    String macttingLaunchPicPath = SyncServiceDwonCustomerImage.downloadImageSyncFromUrlAndGetLocalAbsolutePath(macttingLaunchPicUrl);
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(macttingLaunchPicPath)) {
                        if (!FileUtils.exists(macttingLaunchPicPath)) {
                            LogEx.d("启动图片", "开始异步下载", macttingLaunchPicUrl);
                            SyncServiceDwonCustomerImage.startDownloadImage(context, macttingLaunchPicUrl.replace("\\","/"));
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Re-resolves the stored role ID against the freshly synced role list, or clears the menu
     * mapping cache when no role is stored.
     */
    private static void notifyWhenOnSuccess_refreshRoleInfo() {
        String currentRoleIDFromSP = VSfaConfig.getCurrentRoleIDFromSP();
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(currentRoleIDFromSP)) {
            MS04_RoleEntity currentRole = null;
            for (MS04_RoleEntity role : VSfaConfig.getSystemRole()) {
                // The first role whose TID equals the stored ID wins.
                if (role.getTID().equals(currentRoleIDFromSP)) {
                    currentRole = role;
                    break;
                }
            }
            // If the stored role no longer exists after the sync, a warning is logged and the
            // current role is set to null.
            if(currentRole == null){
                LogEx.w("检测到角色变更", "原选中的角色ID=", currentRoleIDFromSP, "同步数据后,找不到对应ID的角色了");
            }
            VSfaConfig.setCurrentRole(currentRole);
        }else {//尚未选择角色
            //清除菜单URL映射缓存
            MenuPermissionConfig.clearCache4MenuUrlAndMenuConfigMap();
        }
    }

    /**
     * Any exception from startService is logged and turned into a failure broadcast with null
     * info. A dialog session waiting for a result therefore still closes, with no toast.
     */
    public static void startFullSync(Context context) {
        try {
            context.startService(new Intent(context, SyncFullService.class));
        } catch (Exception e) {
            LogEx.e("startFullSync", e);
            notifyWhenOnFaild(context, null);
        }
    }
   //全量同步时显示进度条
    /**
     * 同OnSyncTaskFinishedListener
     */
    public interface OnTaskFinishedListener extends OnSyncTaskFinishedListener {
    }

    /**
     * Callers must pair this with startFullSyncWithDialogWhenOnDestroy so the static dialog and
     * receivers do not outlive the activity.
     */
    public static void startFullSyncWithDialog(@NonNull Context context, @NonNull final OnSyncTaskFinishedListener onTaskFinishedListener) {
        // Clears any earlier session first, so a repeated call never leaves an old dialog or
        // receiver registered.
        startFullSyncWithDialogWhenOnDestroy();

        // A finishing activity cancels the sync with a short toast, and no dialog is shown.
        if(context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                LogEx.w("startFullSyncWithDialog", "全部同步已取消", "Finishing");
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1105));
                return;
            }
        }

        LogEx.i("startFullSyncWithDialog", "ing");
        sProgressDialog = new ProgressDialog(context);
        sProgressReceiver = new SyncProgressDialogBroadCast(sProgressDialog);
        sResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Teardown runs before the listener is called, so the listener can safely start
                // another sync.
                startFullSyncWithDialogWhenOnDestroy();
                if (onTaskFinishedListener != null) {
                    // The outcome defaults to false when the extra is missing.
                    onTaskFinishedListener.onTaskFinished(intent.getBooleanExtra(EXTRA_KEY_BOL_IS_SUCCESS, false));
                }
            }
        };

        try {
            sProgressDialog.setMessage(TextUtils.getString(R.string.f1004));
            sProgressDialog.setIndeterminate(true);
            sProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            sProgressDialog.setCancelable(false);
            sProgressDialog.show();
            // Both receivers are registered before the service starts, so early broadcasts are not
            // missed.
            LocalBroadcastUtils.registerReceiver(sProgressReceiver, new IntentFilter(ACTION_TASK_PROGRESS));
            LocalBroadcastUtils.registerReceiver(sResultReceiver, new IntentFilter(ACTION_TASK_RESULT));
            startFullSync(context);
        } catch (Throwable e) {
            // Any failure during setup undoes whatever part of the dialog and receivers was
            // already created.
            startFullSyncWithDialogWhenOnDestroy();
            LogEx.e("startFullSyncWithDialog", e);
            ToastEx.makeTextAndShowShort("无法正常启动全部同步:" + e.getMessage());
        }
    }

    /**
     * 在 {@link Activity#onDestroy()} 内调用这个方法
     */
    public static void startFullSyncWithDialogWhenOnDestroy() {
        // Each field is checked for null and then cleared, so repeated calls do nothing.
        // Throwables are caught so that cleanup called from onDestroy never throws.
        try {
            //此时把监听器注销
            if (sResultReceiver != null) {
                LocalBroadcastUtils.unregisterReceiver(sResultReceiver);
                sResultReceiver = null;
            }
            if (sProgressReceiver != null) {
                LocalBroadcastUtils.unregisterReceiver(sProgressReceiver);
                sProgressReceiver = null;
            }
            if (sProgressDialog != null) {
                sProgressDialog.dismiss();
                sProgressDialog = null;
            }
        } catch (Throwable e) {
            LogEx.w("startFullSyncWithDialog善后相关代码", e);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            LogEx.i("SyncFullService", "onStartCommand", intent, startId);
            // Each callback first broadcasts the title, current value and maximum for the progress
            // dialog.
            new SyncFullWorkThread(this, true, (title, currentProgress, maxProgress, info) -> {
                Intent intent1 = new Intent(ACTION_TASK_PROGRESS);
                intent1.putExtra("进度dilog标题", title);
                intent1.putExtra("进度dilog进度值", currentProgress);
                intent1.putExtra("进度dilog进度最大值", maxProgress);
                LocalBroadcastUtils.sendBroadcast(intent1);
                //1:未完成,2:完成
                if (info == null) {
                    return;
                }
                // Status "1" does nothing. Status "2" runs the success path on the worker thread,
                // matching its @WorkerThread mark. Any other status runs the failure path with the
                // info.
                if ("1".equals(info.getStatus())) {
                    //未完成
                } else if ("2".equals(info.getStatus())) {
                    //完成
                    notifyWhenOnSuccess(SyncFullService.this);
                } else {
                    notifyWhenOnFaild(SyncFullService.this,info);
                }
            }).start();
        } catch (Exception e) {
            LogEx.w("全部同步开始处理时发生异常", e);
            // If the worker cannot be started, the failure result is broadcast so that listeners
            // are not left waiting.
            notifyWhenOnFaild(this, null);
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it, so a
        // lost sync has to be started again by a caller.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
