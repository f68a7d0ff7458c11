/*
 * Shows clock-in and clock-out reminders for today's attendance times, taken from per-day configs
 * that the server action "AttendanceManage.AttendanceConfig.AttendanceConfig" returns. startAsync
 * fetches the configs, and its worker-thread success handler does three things in order: it clears
 * earlier notifications and stored state, persists the new list with the fetch time in InnerState,
 * and then runs initReminder. autoShowWhenOnActivityResume re-runs initReminder from the stored
 * list, at most once a minute. initReminder either shows a reminder now or sets an alarm that
 * starts ReminderOfAttendanceService, which calls the public show methods. An empty marker file,
 * named from today's date and the time string, records each reminder already shown.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.reflect.TypeToken;
import com.ycbjie.notificationlib.NotificationUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.FileLogger;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.AlarmManagerUtils;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v009v.float_helper.FloatHelper;
import net.fentalio.vsfa.v009v.float_helper.TipData;
import net.fentalio.vsfa.v010v.login.LoginActivity;
import net.fentalio.vsfa.v010v.login.ServerSettingActivity;
import net.fentalio.vsfa.v030v.main.DiagnosisActivity;
import net.fentalio.vsfa.v030v.main.SettingActivity;

public class ReminderOfAttendance {
    public static final String TAG = "ReminderOfAttendance";

    /**
     * 记录值
     *  <code>
     * public static class ConfigList{
     * List{
     * 'Date': '2024-06-09 00:00:00 000', //只拿年月日就行了
     * 'AttendanceInList': ['08:00:00','09:00:00'],
     * 'AttendanceOutList': ['01:00:00','02:00:00'],
     * }
     * }
     * </code>
     */
    public static class Config {
        String Date;
        List<String> AttendanceInList;
        List<String> AttendanceOutList;

        /**
         * Gson leaves absent fields null, so null is replaced by an empty list kept in the field.
         * Because of that, the sort in initReminder reorders this config's own list.
         */
        @NonNull
        public List<String> getAttendanceInList() {
            if(AttendanceInList == null)
                AttendanceInList = new ArrayList<>();
            return AttendanceInList;
        }

        @NonNull
        public List<String> getAttendanceOutList() {
            if(AttendanceOutList == null)
                AttendanceOutList = new ArrayList<>();
            return AttendanceOutList;
        }

        @Nullable
        public Calendar getDate() {//格式错误时返回null
            try {
                return DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", Date);
            } catch (ParseException e) {
                LogEx.e(TAG, Date, e);
                return null;
            }
        }

        /**
         * Both initReminder and clearReminder skip a config that is invalid, that is, one whose
         * date fails to parse or whose two lists are both empty.
         */
        public boolean isInvalid() {
            return getDate() == null || (getAttendanceInList().isEmpty() && getAttendanceOutList().isEmpty());
        }

        @Override
        @NonNull
        public String toString() {
            return "Config{" +
                    "Date='" + Date + '\'' +
                    ", AttendanceInList=" + AttendanceInList +
                    ", AttendanceOutList=" + AttendanceOutList +
                    '}';
        }
    }

    public static class ApiResponseData {
        List<Config> ConfigList;

        @NonNull
        public List<Config> getConfigList() {
            if (ConfigList == null)
                ConfigList = new ArrayList<>();
            return ConfigList;
        }
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {

    }

    /**
     * Skips the request when the feature is off, or when the last successful fetch was at most 5
     * minutes ago. For example, with a stored time of 10:00:00 and a current time of 10:04:59, the
     * difference is 299,000 ms, which is <= 300,000, so nothing is sent. The success callback
     * captures this same InnerState instance, so it resets and commits the state object read here.
     */
    public static void startAsync(String from) {
        if (!isEnable()) {
            return;
        }
        final InnerState state = new InnerState();
        if (InnerClock.getCurrentTimeMillis() - state.getLastStartTimeMillis() <= 5 * 60 * 1000L) {
            LogEx.i(TAG, "from", from, "请求接口太频繁<5分钟,已忽略执行");
            return;
        }
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("AttendanceManage.AttendanceConfig.AttendanceConfig")
                .setOnError(e ->
                {
                    LogEx.w(TAG, "from", from, e);
                    ToastEx.makeTextAndShowLong(e.getMessage());
                })
                .setOnSuccessBeforePostExecute((ApiResponse response) -> startAsync_OnSuccess(from, state, response))
                .requestAsync(ApiResponse.class);
    }

    @WorkerThread
    private static void startAsync_OnSuccess(String from, final InnerState state, ApiResponse response) {
        try {
            resetAll(state);
            if (response.Data == null || response.Data.getConfigList().isEmpty()) {
                LogEx.w(TAG, "from", from, "从接口没有获取到考勤时间配置!");
                return;
            }
            LogEx.d(TAG, "from", from, "从接口获取到考勤时间配置数量=", response.Data.getConfigList().size(), response.Data.getConfigList());

            state.setLastStartTimeMillis(InnerClock.getCurrentTimeMillis());
            state.setConfigList(response.Data.getConfigList());
            state.commit();
            initReminder(from, response.Data.getConfigList());
        } catch (Exception ex) {
            LogEx.e(TAG, "onOk", ex);
        }
    }

    /**
     * Holds the elapsedRealtime of the last refresh triggered by a resume, with 0 meaning none
     * yet. The value lives only in memory and is not persisted.
     */
    private static long sLastStartTime = 0;

    /**
     * The exclusion compares exact classes, so subclasses of those four screens are not excluded.
     * The throttle works like this: a value of 100,000 ms blocks refreshes until elapsedRealtime
     * reaches 160,000. The refresh reads only the stored list, with no network request, on a new
     * thread.
     */
    public static void autoShowWhenOnActivityResume(VSfaBaseActivity activity) {
        Class currActivityClass = activity.getClass();
        if (currActivityClass == LoginActivity.class
                || currActivityClass == ServerSettingActivity.class
                || currActivityClass == DiagnosisActivity.class
                || currActivityClass == SettingActivity.class) {
            return;
        }
        if (!isEnable()) return;
        if (sLastStartTime > 0 && SystemClock.elapsedRealtime() - sLastStartTime < 60 * 1000) {
            return;
        }
        sLastStartTime = SystemClock.elapsedRealtime();
        new Thread(() -> {
            initReminder("refreshReminder", new InnerState().getConfigList());
        }).start();
    }

    /**
     * All three must hold: a logged-in entity exists, the lessee flag is set on the main server
     * (it defaults to false), and the daily attendance H5 menu is present.
     * initReminder_GetOnClickIntent reads that same menu again.
     */
    public static boolean isEnable() {
        return VSfaConfig.getLastLoginEntity() != null
                && CM01_LesseeCM.getBoolOnlyFromMainServer("EnableReminderOfAttendance", false)
                && MenuPermissionConfig.getDailyAttendanceH5() != null;
    }

    /**
     * The stored list is read before state.clear() because clearing erases it, and its times are
     * needed to cancel the old notifications.
     */
    private static void resetAll(InnerState state) {
        clearReminder(state.getConfigList());
        state.clear();
    }

    /**
     * Preferences-backed state, keyed by TAG, holds the config list and the last fetch time. The
     * static methods manage the separate shown-marker files.
     */
    private static class InnerState extends BaseState {
        public InnerState() {
            super(TAG);
        }

        /**
         * Points to a TAG-named folder under the app's external cache directory. It is resolved
         * once, when the class is initialized.
         */
        private static final File sHadShowedStateDir = new File(VSfaApplication.getInstance().getExternalCacheDir(), TAG);

        public static boolean isHadShowed(String time) {
            File cacheFile = new File(sHadShowedStateDir, setHadShowed_getHadShowedCacheFileName(time));
            return cacheFile.exists();
        }

        /**
         * Creates the folder if needed, then the empty marker file. A failure is only logged, so
         * that time can be reminded again on a later pass.
         */
        public static void setHadShowed(String time) {
            try {
                File cacheFile = new File(sHadShowedStateDir, setHadShowed_getHadShowedCacheFileName(time));
                if (!cacheFile.exists()) {
                    if (!sHadShowedStateDir.exists() && !sHadShowedStateDir.mkdirs()) {
                        LogEx.w(TAG, "保存已显示的状态失败,因为创建文件夹失败", VSfaInnerClock.getCurrentYMD(), time, time, cacheFile.getAbsolutePath());
                    }
                    if (!cacheFile.createNewFile()) {
                        LogEx.w(TAG, "保存已显示的状态失败,因为创建文件失败", VSfaInnerClock.getCurrentYMD(), time, cacheFile.getAbsolutePath());
                    }
                }
            } catch (IOException e) {
                LogEx.e(TAG, "保存已显示的状态失败,出现了未知异常", VSfaInnerClock.getCurrentYMD(), time, e);
            }
        }

        /**
         * The name is "HadShowedAt_" followed by every digit of today's YMD string and the time,
         * with all other characters removed. A time of "08:00:00" therefore adds 080000 after the
         * day's digits. Because today's date is part of the name, the same time is reminded once
         * per day.
         */
        private static String setHadShowed_getHadShowedCacheFileName(String time){
            return "HadShowedAt_" + (VSfaInnerClock.getCurrentYMD() + time).replaceAll("[^0-9]+", "");
        }

        /**
         * Passes the log retention days to FileUtils.deleteAllOldFile for the marker folder before
         * clearing the preferences.
         */
        @Override
        public boolean clear(){
            FileUtils.deleteAllOldFile(FileLogger.LOG_FILE_SAVE_DAYS, sHadShowedStateDir);
            return super.clear();
        }

        /**
         * Returns null when nothing is stored. initReminder treats null like an empty list.
         */
        @Nullable
        public List<Config> getConfigList() {
            return getObjectFromJson("ConfigList", new TypeToken<ArrayList<Config>>() {
            }.getType());
        }

        public void setConfigList(List<Config> details) {
            putObjectAsJson("ConfigList", details);
        }

        /**
         * A value of 0 when never set means the current time minus 0 always exceeds the 5-minute
         * throttle.
         */
        public long getLastStartTimeMillis() {
            return mPreferences.getLong("LastStartTimeMillis", 0);
        }

        public void setLastStartTimeMillis(long value) {
            putLong("LastStartTimeMillis", value);
        }
    }

    /**
     * For each valid config dated today, initReminder handles at most one time. It first scans
     * clock-in times in ascending order and takes the first one that has not been shown and is not
     * yet past. Only if none qualifies does it scan clock-out times from the latest down. For
     * example, with clock-out times "17:00:00" and "18:00:00" and neither shown: at 18:30 the
     * 18:00 reminder shows and 17:00 is never reached; at 17:30 an alarm is set for 18:00.
     */
    private static void initReminder(String from, @Nullable List<Config> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        try {
            Calendar currDateTimeOnlyDate = InnerClock.getCurrentCalendarAndOnlyDate();
            Calendar currDateTime = InnerClock.getCurrentCalendar();
            // The lead time before a clock-in reminder comes from the main server and defaults to
            // 15 minutes.
            int minutesOfAhead = CM01_LesseeCM.getIntOnlyFromMainServer("EnableReminderOfAttendanceMinutesOfAhead", 15);
            boolean result;
            for (Config config : list) {
                if (config.isInvalid()) {
                    LogEx.w(TAG, "from=", from, "无效的配置", config);
                    continue;
                }
                if (!currDateTimeOnlyDate.equals(config.getDate())) {
                    continue;
                }
                result = false;

                // A plain string sort gives chronological order only for fixed-width, zero-padded
                // "HH:mm:ss" values.
                Collections.sort(config.getAttendanceInList());
                for (String time : config.getAttendanceInList()) {
                    if (InnerState.isHadShowed(time)) {
                        continue;
                    }
                    Calendar signTime = initReminder_getSignTime(time);
                    // Uses a strict after, so a sign time equal to now still counts as upcoming.
                    if (currDateTime.after(signTime)) {
                        // 当前时间已过了签到时间
                        continue;
                    }
                    initReminder_showNotification4In(currDateTime, minutesOfAhead, time, signTime);
                    result = true;
                    break;
                }

                if (!result) {
                    Collections.sort(config.getAttendanceOutList());
                    List<String> tmp = config.getAttendanceOutList();
                    for (int i = tmp.size() - 1; i >= 0; i--) {
                        String time = tmp.get(i);
                        if (InnerState.isHadShowed(time)) {
                            continue;
                        }
                        Calendar signTime = initReminder_getSignTime(time);
                        // A clock-out alarm fires at the sign time itself, with no lead. Its
                        // extras mark it as a clock-out and carry the time string for the service.
                        if (currDateTime.before(signTime)) {
                            Bundle outPar = new Bundle();
                            outPar.putBoolean(ReminderOfAttendanceService.EXTRA_KEY_BOL_IS_OUT, true);
                            outPar.putString(ReminderOfAttendanceService.EXTRA_KEY_STR_TIME, time);
                            AlarmManagerUtils.set(VSfaApplication.getInstance(), signTime, ReminderOfAttendanceService.class, outPar);
                            LogEx.i(TAG, "还没有到提醒签退时间,已设置了未来的提醒闹钟", "time=", time);
                        } else {
                            initReminder_showNotification4Out(time);
                            LogEx.i(TAG, "已提醒用户签退", "time=", time);
                        }
                        // The loop stops at the latest unshown time whether it was scheduled or
                        // shown now, so earlier clock-out times are not considered in this pass.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            LogEx.e(TAG, "from=", from, "initReminder", ex);
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private static PendingIntent initReminder_GetOnClickIntent(Application context, String time) {
        if (MenuPermissionConfig.getDailyAttendanceH5() == null) {
            LogEx.e(TAG, "GetOnClickIntent", "getDailyAttendanceH5居然为NULL!");
            return null;
        }
        if (MenuPermissionConfig.getDailyAttendanceH5().Args == null) {
            LogEx.e(TAG, "GetOnClickIntent", "getDailyAttendanceH5.Args居然为NULL!");
            return null;
        }
        Intent notifyIntent = new Intent(context, WebActivity.class);
        notifyIntent.putExtras(MenuPermissionConfig.getDailyAttendanceH5().Args);
        notifyIntent.putExtra("是否启用H5容器模式", true);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(context, time.hashCode(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getActivity(context, time.hashCode(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sets hour, minute and second on today's date-only calendar. For example, "08:30:00" becomes
     * today at 08:30:00.
     */
    private static Calendar initReminder_getSignTime(String time) {
        String[] array = time.split(":");
        Calendar signTime = InnerClock.getCurrentCalendarAndOnlyDate();
        signTime.set(Calendar.HOUR_OF_DAY, Utils.obj2int(array[0]));
        signTime.set(Calendar.MINUTE, Utils.obj2int(array[1]));
        signTime.set(Calendar.SECOND, Utils.obj2int(array[2]));
        return signTime;
    }

    /**
     * Shifts the caller's signTime back by the lead, changing that calendar in place. For example,
     * with a 09:00:00 sign time and a 15-minute lead, the reminder point is 08:45: at 08:30 an
     * alarm is set for 08:45, while at 08:50 the reminder shows at once. The caller has already
     * checked that now is not after 09:00.
     */
    private static void initReminder_showNotification4In(Calendar currDateTime, int minutesOfAhead, String time, Calendar signTime) {
        signTime.add(Calendar.MINUTE, minutesOfAhead * -1);
        if (currDateTime.before(signTime)) {
            Bundle outPar = new Bundle();
            outPar.putBoolean(ReminderOfAttendanceService.EXTRA_KEY_BOL_IS_OUT, false);
            outPar.putString(ReminderOfAttendanceService.EXTRA_KEY_STR_TIME, time);
            AlarmManagerUtils.set(VSfaApplication.getInstance(), signTime, ReminderOfAttendanceService.class, outPar);
            LogEx.i(TAG, "还没有到提醒签到的时间,已设置了未来的提醒闹钟", "time=", time, "minutesOfAhead=", minutesOfAhead);
            return;
        }
        initReminder_showNotification4In(time);
        LogEx.i(TAG, "已提醒用户签到", "time=", time, "minutesOfAhead=", minutesOfAhead);
    }

    /**
     * This method is public because ReminderOfAttendanceService calls it when an alarm fires. The
     * time is marked as shown before the permission check, so it is not retried even when
     * notifications are off. The notification id time.hashCode() is the same id clearReminder
     * cancels. The floating helper appears either way, and tapping it sends the PendingIntent only
     * if one was built.
     */
    public static void initReminder_showNotification4In(String time) {
        InnerState.setHadShowed(time);
        String text = VSfaI18N.getResText("AppStrReminderOfAttendanceTip4In", TextUtils.getString(R.string.h1265));
        final PendingIntent onGo;
        if (!NotificationUtils.checkIsEnabled(VSfaApplication.getInstance())) {
            LogEx.w("Notification", "没有通知权限,已经放弃发送通知", "initReminder_showNotification4In=", time);
            onGo = null;
        } else {
            onGo = initReminder_GetOnClickIntent(VSfaApplication.getInstance(), time);
            NotificationUtils notificationUtils = new NotificationUtils(VSfaApplication.getInstance());
            notificationUtils.setOngoing(false);//不是持续性显示
            notificationUtils.setVibrate(new long[]{500, 1000, 500, 1000, 500, 1000});//震动1秒、静止0.5秒、然后循环
            notificationUtils.setTicker(text);
            notificationUtils.setPriority(Notification.PRIORITY_MAX);
            notificationUtils.setContentIntent(onGo);

            int iconID;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//android 5.0 及以上版本支持 纯白色的通知图标
                iconID = R.mipmap.ic_launcher_white;
            } else {//其它版本支持 以彩色的图标和通知,背景也是用
                iconID = R.mipmap.ic_launcher;
            }
            notificationUtils.sendNotification(time.hashCode(), "打卡提醒", text, iconID);
        }
        FloatHelper.showFloatHelperWithForceMode(new TipData(text), () -> {
            if (onGo != null) {
                onGo.send();
            }
            return null;
        });
    }

    /**
     * Behaves like the clock-in variant, but with the clock-out text. Here a tap on the floating
     * helper sends the PendingIntent on a new thread.
     */
    public static void initReminder_showNotification4Out(String time) {
        InnerState.setHadShowed(time);
        String text = VSfaI18N.getResText("AppStrReminderOfAttendanceTip4Out", TextUtils.getString(R.string.h1266));
        final PendingIntent onGo;
        if (!NotificationUtils.checkIsEnabled(VSfaApplication.getInstance())) {
            LogEx.w("Notification", "没有通知权限,已经放弃发送通知", "initReminder_showNotification4Out=", time);
            onGo = null;
        } else {
            onGo = initReminder_GetOnClickIntent(VSfaApplication.getInstance(), time);
            NotificationUtils notificationUtils = new NotificationUtils(VSfaApplication.getInstance());
            notificationUtils.setOngoing(false);//不是持续性显示
            notificationUtils.setVibrate(new long[]{500, 1000, 500, 1000, 500, 1000});//震动1秒、静止0.5秒、然后循环
            notificationUtils.setTicker(text);
            notificationUtils.setPriority(Notification.PRIORITY_MAX);
            notificationUtils.setContentIntent(onGo);

            int iconID;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//android 5.0 及以上版本支持 纯白色的通知图标
                iconID = R.mipmap.ic_launcher_white;
            } else {//其它版本支持 以彩色的图标和通知,背景也是用
                iconID = R.mipmap.ic_launcher;
            }
            notificationUtils.sendNotification(time.hashCode(), "打卡提醒", text, iconID);
        }
        FloatHelper.showFloatHelperWithForceMode(new TipData(text), () -> {
            if (onGo != null) {
                new Thread(() -> {
                    try {
                        onGo.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }).start();
            }
            return null;
        });
    }

    /**
     * Cancels every notification whose id is the hash of a time in a valid config. The ids match
     * the ones the show methods post with. It returns early when notifications are disabled.
     */
    private static void clearReminder(List<Config> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        try {
            if (!NotificationUtils.checkIsEnabled(VSfaApplication.getInstance())) {
                LogEx.w("Notification", "没有通知权限,已经放弃发送通知", "clearReminder=", list.size());
                return;
            }
            NotificationUtils notificationUtils = new NotificationUtils(VSfaApplication.getInstance());
            for (Config config : list) {
                if (config.isInvalid()) {
                    LogEx.w(TAG, "无效的配置", config);
                    continue;
                }
                for (String time : config.getAttendanceInList()) {
                    notificationUtils.clear(time.hashCode());
                }
                for (String time : config.getAttendanceOutList()) {
                    notificationUtils.clear(time.hashCode());
                }
            }
        } catch (Exception ex) {
            LogEx.e(TAG, "clearReminder", ex);
        }
    }
}
