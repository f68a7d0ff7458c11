/*
 * Runs a full data sync as a started service and turns the sync library's progress callbacks into
 * broadcasts. onStartCommand stores the local broadcast manager and the login flag in fields, then
 * passes itself to SyncTaskManager.processALL as the listener, so notifyProcess relies on those
 * fields being set first. Each callback sends a local "dialogProgress" broadcast. When a task info
 * arrives with a final status, it also sends a context broadcast on "SyncInitLogin" or "SyncInit",
 * chosen by the login flag, carrying a boolean completion extra. On success it also resets cached
 * text, records today's date, schedules location upload alarms and clears caches.
 */
package net.fentalio.vsfa.v020v.sync;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sylatia.datasync2.IProgressListener;
import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import net.fentalio.framework.BaseService;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18NTextFilter;
import net.fentalio.vsfa.v050v.timinglocate.TimingLocateService;

public class SyncLogicAsyncService extends BaseService implements IProgressListener {
    private final static String TAG = "SyncLogicAsyncService";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The action and extra keys are shared with the progress receiver, and the Chinese extra keys
     * must match on both sides exactly.
     */
    public static final String FILTERACTIONdILOG = "dialogProgress";
    public static final String dialogTile = "进度dilog标题";
    public static final String dialogProgress = "进度dilog进度值";
    public static final String dialogMazProgress = "进度dilog进度最大值";
    private final static String ISLOGINKEY = "是否登录初始化启动";
    private final static String ISDOWN = "是否在前端执行一遍同步下载";
    /**
     * Overwritten on every start command, so a later start decides which result action any
     * following callback uses.
     */
    private boolean isLoginStartService = false;
    public static void startSyncLogicAsyncService(Context context, boolean isLoginStart, boolean isStartDown) {
        try {
            Intent intent = new Intent(context, SyncLogicAsyncService.class);
            intent.putExtra(ISLOGINKEY, isLoginStart);
            intent.putExtra(ISDOWN, isStartDown);
            context.startService(intent);
        } catch (Exception ex) {
            // A failure to start the service is only logged; no result broadcast is sent in that
            // case.
            LogEx.e("startServiceError", ex);
        }
    }
    @Override
    public void notifyProcess(String muduleName,int process, int total, @Nullable SyncTaskInfo syncTaskInfo) {
        // Progress is broadcast on every callback, final ones included, before the status is
        // checked.
        Intent intent = new Intent(FILTERACTIONdILOG);
        intent.putExtra(dialogTile,muduleName);
        intent.putExtra(dialogProgress,process);
        intent.putExtra(dialogMazProgress,total);
        localBroadcastManager.sendBroadcast(intent);
        // Without a SyncTaskInfo, only progress is sent and no result.
        {
            if(syncTaskInfo!=null){
                // Any status other than "1" or "2", including a null status, falls through to the
                // failure branch.
                if("1".equals(syncTaskInfo.getStatus())){//正在同步
                    return;
                }else if("2".equals(syncTaskInfo.getStatus())){//同步成功
                    VSfaI18NTextFilter.resetCache();
                    // The yyyyMMdd text is eight digits, so it always fits in an int.
                    int today = Integer.parseInt(InnerClock.getCurrentDateTime("yyyyMMdd"));
                    //如果是全部初始化同步
                    VSfaConfig.setLastFullInitSyncDate(today);
                    //创建定时 地址上传
                    TimingLocateService.initLocationTimeAlarmUpload(SyncLogicAsyncService.this);
                    WhenFullInitSyncThenAutoClearCache.clear(); //初始化同步后，清除缓存
                    // The login flag decides the result action: "SyncInitLogin" for a login-time
                    // sync, "SyncInit" otherwise.
                    if(isLoginStartService){
                        Intent intentInt = new Intent("SyncInitLogin");
                        intentInt.putExtra("是否全部同步完毕", true);
                        // This is Context.sendBroadcast, not the local manager, which is why
                        // listeners register the result receiver on a Context.
                        sendBroadcast(intentInt);
                    }else {
                        Intent intentInt = new Intent("SyncInit");
                        intentInt.putExtra("是否全部同步完毕", true);
                        sendBroadcast(intentInt);
                    }
                }else{//同步失败
                    if(isLoginStartService){
                        // The toast is shown only when a response message exists, but its text is
                        // built from the response code.
                        if(!TextUtils.isEmpty(syncTaskInfo.getf_response_message()))
                            ToastEx.makeTextAndShowLong("处理失败 "+SyncTaskException.getMessageInfo(syncTaskInfo.getf_response_code()));
                        Intent intentInt = new Intent("SyncInitLogin");
                        intentInt.putExtra("是否全部同步完毕", false);
                        sendBroadcast(intentInt);
                    }else{
                        if(!TextUtils.isEmpty(syncTaskInfo.getf_response_message()))
                            ToastEx.makeTextAndShowLong("处理失败 "+SyncTaskException.getMessageInfo(syncTaskInfo.getf_response_code()));
                        Intent intentInt = new Intent("SyncInit");
                        intentInt.putExtra("是否全部同步完毕", false);
                        sendBroadcast(intentInt);
                    }
                }
            }

        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Fetched on each start, before processALL, so notifyProcess never finds it null once
            // a sync is running.
            localBroadcastManager = LocalBroadcastManager.getInstance(VSfaApplication.getInstance());
            isLoginStartService = intent.getBooleanExtra(ISLOGINKEY, false);
            // If the intent lacks the ISDOWN extra, true is used; the service serves as both the
            // context and the progress listener.
            SyncTaskManager.processALL(this,this,intent.getBooleanExtra(ISDOWN, true));
        } catch (Exception ex) {
            LogEx.i(TAG, "全部同步开始处理时发生异常", ex);
            // The action is read again from the intent because the field may not have been
            // assigned before the exception, and waiting screens still get a failure result.
            Intent resultIntent = new Intent(intent.getBooleanExtra(ISLOGINKEY, false)?"SyncInitLogin":"SyncInit");
            resultIntent.putExtra("是否全部同步完毕", false);
            sendBroadcast(resultIntent);
        }
        // If the process is killed mid-sync, the service is not recreated and the sync is not
        // resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is unsupported; the service works only through startService.
        return null;
    }

}
