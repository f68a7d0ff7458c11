/*
 * Background service that drives automatic uploading of sync tasks. tryUpload is the scheduling
 * entry: on a low-priority thread it re-arms an alarm for the next timed run and starts the
 * service once the configured interval has passed. Otherwise it pulls the alarm forward, or starts
 * at once, for the earliest delayed image task. When created with network available, the service
 * shows an ongoing notification and runs SyncTaskManager.processALL. Each finished task lowers a
 * counter that onStartCommand raises, and the service stops itself at zero or reruns the upload
 * otherwise.
 */
package net.fentalio.vsfa.v020v.sync;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.sylatia.datasync2.IProgressListener;
import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.entity.SyncTaskInfo;
import com.ycbjie.notificationlib.NotificationUtils;

import java.util.Calendar;
import java.util.Date;

import net.fentalio.framework.BaseService;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.AlarmManagerUtils;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class UploadService extends BaseService {
    private static final String TAG = "UploadService";

    /**
     * The same id is used to show and to cancel, so onDestroy removes the notification that
     * startUpload posted.
     */
    public static final int ONGOING_NOTIFICATION_ID = 114;
    /**
     * Process-wide elapsed-realtime marks: one for the last timed auto start and one for the last
     * tryUpload run, where zero means not yet set.
     */
    private static long sLastStartTime4AutoUpload;
    private static long sLastStartTime4DelayedTask;
    /**
     * Counts onStartCommand calls not yet matched by a finished-task callback, and decides whether
     * the service stops or reruns the upload.
     */
    private int mStartCount;

    private static void setAlarmManamger(Context context, Date date) {
        AlarmManagerUtils.set(context, date, UploadService.class);
    }

    public static void start(Context context) {
        try {
            // startService can throw, for example when background starts are refused. The failure
            // is only logged, so callers never see it.
            context.startService(new Intent(context, UploadService.class));
        } catch (Exception e) {
            LogEx.w(TAG, "start 异常!UploadService大概率被系统禁用了!", e);
        }
    }

    public static void tryUpload(final Context context) {
        long currentTime = SystemClock.elapsedRealtime();
        // A call within 60 s (60,000 ms) of the previous run is dropped. elapsedRealtime keeps the
        // gap correct even if the wall clock changes.
        if (sLastStartTime4DelayedTask > 0
                && currentTime - sLastStartTime4DelayedTask < 60 * 1000) {
            return;
        }
        sLastStartTime4DelayedTask = currentTime;//计算上次启动时间
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Nothing is scheduled until a login has succeeded once and sync settings are
                    // present, so no alarm is set in those cases.
                    if (VSfaConfig.getLastLoginEntity() == null) {
                        LogEx.d(TAG, "检测到尚未登录成功过,已放弃运行!");
                        return;
                    }
                    SyncState syncState = new SyncState(context);
                    if (syncState.getSyncRequest() == null
                            || syncState.getDataSyncConfigInfo() == null) {
                        LogEx.d(TAG, "检测到同步相关参数配置无效,已放弃运行!");
                        return;
                    }
                    Date nexDate = VSfaInnerClock.getCurrentDate();
                    // The next timed run is the inner clock plus the reminder interval in minutes.
                    // With an interval of 30, this adds 30 * 60 * 1000 = 1,800,000 ms, and the
                    // long literals keep the product in long arithmetic.
                    nexDate.setTime(nexDate.getTime() + VSfaConfig.getTimeRemind() * 60L * 1000L);

                    // The alarm is re-armed on every run, so the schedule continues even when this
                    // run does not start the service.
                    setAlarmManamger(context, nexDate);
                    long currentTime = SystemClock.elapsedRealtime();
                    // Starts when there is no earlier auto start or when more than the interval
                    // has passed. With a 30-minute interval, a run 29 minutes after the last start
                    // only schedules.
                    if (sLastStartTime4AutoUpload <= 0 || currentTime - sLastStartTime4AutoUpload > VSfaConfig.getTimeRemind() * 60L * 1000L) {
                        sLastStartTime4AutoUpload = currentTime;//计算上次启动时间
                        UploadService.start(context);
                        LogEx.d(TAG, "定时上传时间已到", "定时=", VSfaConfig.getTimeRemind(), "下次=", DateTimeUtils.getFormatedDateTime("HH:mm:ss", nexDate));
                    } else {
                        LogEx.d(TAG, "定时上传时间未到", "定时=", VSfaConfig.getTimeRemind(), "下次=", DateTimeUtils.getFormatedDateTime("HH:mm:ss", nexDate));
                        //如果还未到定时上传的时间,就检查下,是否存在延迟上传的图片,如果存在并且
                        String sql = " SELECT f_create_time    FROM t_sync_task_record   WHERE f_sync_type = 3     AND f_status   != 2     AND f_status   != 1     AND (f_is_delete= 0 OR f_is_delete IS NULL)     AND f_upload_photoes='Delayed' order by f_create_time limit 1;";
                        // Reads the create time of the oldest pending image task marked Delayed
                        // (type 3, status neither 2 nor 1, not deleted). The result is parsed as
                        // yyyy-MM-dd HH:mm:ss below.
                        String delayedTime = DBHelper.getStringByArgs(sql);
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(delayedTime))
                        {
                            //SQL是从小日期到大日期排序,所以第一个就是最小值,然后取出,将时间设置给Alarm,进行任务调度
                            Calendar delayedCal = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss", delayedTime);
                            Date delayedDate = new Date(delayedCal.getTimeInMillis());
                            // A delayed time that is still ahead replaces the alarm only if it
                            // comes before the timed run. For example, a delay at 10:05 with the
                            // timed run at 10:30 moves the alarm to 10:05. A time already past
                            // starts the service now.
                            if(VSfaInnerClock.getCurrentDate().before(delayedDate)){
                                if(delayedDate.before(nexDate)){
                                    LogEx.d(TAG, "tryUploadDelayedTask检测到延迟上传的任务","延迟任务的时间比定时上传时间要早,以延迟的为准", "最早延迟时间=",delayedTime);
                                    setAlarmManamger(context, delayedDate);//上面设置过一次了,不过,如果这个时间比定时的早,就以延迟的为准
                                }else {
                                    LogEx.d(TAG, "tryUploadDelayedTask检测到延迟上传的任务","延迟任务的时间比定时上传时间要晚", "最早延迟时间=",delayedTime);
                                    //不需要处理了
                                }
                            }else{
                                LogEx.w(TAG, "tryUploadDelayedTask检测到延迟上传的任务 且 已经过了启动时间,立即启动", "延迟时间=", delayedTime);
                                UploadService.start(context);
                            }
                        }
                    }
                }catch (Exception ex){
                    LogEx.e(TAG, "tryUploadDelayedTask", ex);
                    // Any exception cancels the alarm, so scheduling stops until tryUpload is
                    // called again.
                    AlarmManagerUtils.cancel(context, UploadService.class);
                }
            }
        };
        // Runs at minimum priority off the caller's thread, so callers never wait on the database
        // query.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public UploadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without network the service stops at once and never reaches startUpload, so no
        // notification is shown.
        if (!NetUtils.checkNetworkIsAvailable(this)) {//未联网
            LogEx.i(TAG,"网络不通,上传服务未启动直接关闭.");
            stopSelf();
            return;
        }
        LogEx.i(TAG,"上传服务已启动");
        startUpload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationUtils.cancelOngoingNotification(this, ONGOING_NOTIFICATION_ID);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request raises the counter. START_STICKY asks the system to recreate the
        // service if it is killed.
        mStartCount++;
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }

    private void startUpload() {
        try {
            // Tapping the ongoing notification opens SyncTaskManagerActivity.
            NotificationUtils.showOngoingNotification(this, ONGOING_NOTIFICATION_ID, "正在上传中", "请不要关闭本应用和尽量不要关闭手机屏幕", new Intent(this, SyncTaskManagerActivity.class));

            SyncTaskManager.processALL(UploadService.this, new IProgressListener() {
                @Override
                public void notifyProcess(String taskDescription, int taskId, int errorCode, SyncTaskInfo syncTaskInfo) {
                    // Progress reports without a task object do not count toward stopping.
                    if(syncTaskInfo==null) {
                        return;
                    }

                    // Each completed task uses up one start request. For example, two starts and
                    // one finished task leave 1, so startUpload runs again instead of stopping.
                    mStartCount --;
                    if(mStartCount<=0){
                        LogEx.i(TAG, "mStartCount<=0",mStartCount, taskDescription, "当接收到任务结束的广播时,就可以结束掉自己这个所在服务了");
                        stopSelf();
                    }else{
                        LogEx.i(TAG, "mStartCount=",mStartCount, taskDescription, "当接收到任务结束的广播时,发现mStartCount>0,于是再次尝试启动上传.防止遗漏未上传的任务.");

                        startUpload();//再次启动,看还有没有未处理好的任务.防止遗漏未上传的任务.
                    }
                }
            }, false);
        }catch (Exception ex){
            // Any failure while starting the batch ends the service, and onDestroy then cancels
            // the notification.
            LogEx.w(TAG, "上传服务发生异常",ex);
            stopSelf();
        }
    }
}
