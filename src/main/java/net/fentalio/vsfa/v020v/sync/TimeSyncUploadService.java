/*
 * Runs a repeating background pass that uploads pending sync tasks and then posts a status-bar
 * reminder when unsent data remains. initTimeAlarmUpload registers an alarm whose PendingIntent
 * starts this service again every VSfaConfig.getTimeRemind() minutes, and each start lands in
 * onStartCommand. onCreate builds the notification and the task DAO once per service instance, and
 * onStartCommand relies on both being ready. Each run checks the last login, uploads through
 * SyncTaskManager only when a network is available, and then queries the task table for unsent
 * data and images before it notifies.
 */
package net.fentalio.vsfa.v020v.sync;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;
import com.ycbjie.notificationlib.NotificationUtils;

import java.util.List;

import net.fentalio.framework.BaseService;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/***
 * 定时后台自动上传，并在存在未上传数据时发出通知的服务
 */
public class TimeSyncUploadService extends BaseService {
    /*** TAG */
    private static final String TAG = "TimeSyncUploadService|定时后台自动上传功能";
    /**
     * The interval is getTimeRemind() minutes converted to milliseconds, so a value of 30 gives
     * 30*1000*60 = 1,800,000 ms. The first trigger comes one interval after now, not immediately.
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so a
     * second call replaces the alarm instead of adding another.
     */
    public static void initTimeAlarmUpload(Context context) {
        Intent alarmIntent = new Intent(context, TimeSyncUploadService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long currentTime = System.currentTimeMillis();
        // AlarmManager.RTC uses wall-clock time and does not wake the device, so a trigger that
        // falls due during sleep is delivered at the next wake.
        am.setRepeating(AlarmManager.RTC,
                currentTime+VSfaConfig.getTimeRemind()*1000*60,
                VSfaConfig.getTimeRemind()*1000*60,
                pendingIntent);
    }

    /**
     * These fields are built in onCreate and createNotification and are reused by every run of
     * onStartCommand.
     */
    private NotificationManager mNofificationManager; //状态栏通知管理
    private PendingIntent mNofigicationPendingIntent;
    private Notification mNotification;
    private Intent mNotificationIntent;
    /**
     * The id advances after each run that found unsent data. Each notify uses the current value
     * and cancels the one before it, so only the newest reminder stays in the status bar.
     */
    private int NotificationId = 1000; // 通知的id
    private SyncTaskInfoDAO mSynctaskDao;//同步任务数据库

    /**
     * The content intent opens SyncTaskManagerActivity, so mNofigicationPendingIntent must already
     * be set when this runs, as onCreate ensures.
     */
    private void createNotification() {
        //创建一个通知，设置对应参数
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)//设置小图标
                .setContentTitle("提示")//设置通知标题
                .setContentText("您有未上传数据，请及早查看!")//设置通知内容
                .setContentIntent(mNofigicationPendingIntent);

        // The fields set after build() override the builder's values. The ongoing flag stops the
        // user from swiping the reminder away, while auto-cancel removes it once it is tapped.
        mNotification = builder.build();
        mNotification.icon = R.mipmap.ic_launcher;
        mNotification.tickerText = "提醒:您还有未上传的数据";
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        //支持LED灯
        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Assigning defaults replaces any earlier bits rather than OR-ing them, so only the
        // default sound is used.
        mNotification.defaults = Notification.DEFAULT_SOUND;
        //点击图标后，后清除通知
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The manager is fetched once here, and onStartCommand calls notify and cancel on it.
        mNofificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Notification 实例化
        mNotificationIntent = new Intent(this, SyncTaskManagerActivity.class);
        // NEW_TASK is needed because the activity is launched from a service context. CLEAR_TOP
        // clears any activities above an existing SyncTaskManagerActivity in its task.
        mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mNofigicationPendingIntent = PendingIntent.getActivity(this, 0, mNotificationIntent,
                0);
        createNotification();
        // The service lifecycle always runs onCreate before onStartCommand, so the DAO exists
        // before the first query.
        mSynctaskDao = new SyncTaskInfoDAO(this);

    }

    @Override
    /**
     * 该任务会定时执行
     * */
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A run needs a last-login entity with non-blank domain, account and person IDs. If
            // any is missing, the run stops before the upload and before the unsent-data check, so
            // no reminder appears.
            if (VSfaConfig.getLastLoginEntity() == null ||
                    TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getLastLoginEntity().getDomainID()) ||
                    TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getLastLoginEntity().getAccountID()) ||
                    TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getLastLoginEntity().getPersonID())) {
                LogEx.w(TAG,"没有检测到有效的登录信息,停止执行.");
                // Every path returns START_NOT_STICKY, so the system does not restart a killed
                // service on its own; the next alarm starts it again.
                return START_NOT_STICKY;
            }

            //检查网络
            boolean isConnectNetWork = NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext());
            // Without a network the upload is skipped, but the unsent-data check below still runs,
            // so the reminder can appear while offline.
            if (isConnectNetWork) {
                //有网络,开启定时上传任务
                LogEx.i(TAG,"开始定时上传");
                SyncTaskManager.processALL(this, null, false);
            }
            else{
                LogEx.i(TAG,"定时上传因为没有网络,已经放弃执行.");
            }


            // One query looks for unsent data tasks and the other for unsent image tasks filtered
            // by the current database-formatted time. The reminder is shown when either list is
            // non-empty.
            List<SyncTaskInfo> synctaskLists = mSynctaskDao.getTaskList(com.sylatia.datasync.R.string.sql_check_data_unUpload_task);
            List<SyncTaskInfo> synctaskList = mSynctaskDao.getTaskList(com.sylatia.datasync.R.string.sql_check_upload_image_task, VSfaInnerClock.getCurrentDateTime4DB());
            if(synctaskLists.isEmpty()&&synctaskList.isEmpty()) {

                return START_NOT_STICKY;
            }
            // If notifications are disabled for the app, nothing is posted, but the id still
            // advances.
            if(NotificationUtils.checkIsEnabled(this)) {
                mNofificationManager.notify(NotificationId, mNotification);// 通知管理者，发起通知
                mNofificationManager.cancel(NotificationId - 1);
            }
            NotificationId=NotificationId+1;
        } catch (Exception e) {
            // Any exception from the login check, the upload or the queries is logged and
            // swallowed, and the run ends with START_NOT_STICKY.
            LogEx.w(TAG,"定时任务开始上传发生未知异常", e);
        }
        return START_NOT_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only and offers no binding.
        return null;
    }
}
