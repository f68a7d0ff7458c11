/*
 * Keeps an internal wall clock that is pinned to a time passed into setCurrentDateTime and then
 * advanced by SystemClock.elapsedRealtime, so the device's own clock setting does not move it.
 * setCurrentDateTime records an anchor pair (elapsed realtime, epoch millis) and a boot stamp,
 * both in memory and in InnerClockState preferences. The static initializer reloads that anchor
 * when a new process starts. getCurrentTimeMillis adds the time elapsed since the anchor. It falls
 * back to System.currentTimeMillis when no anchor exists or isSystemRebooted detects a reboot.
 * Formatting and parsing share one SimpleDateFormat, locked on itself, whose default zone is
 * GMT+8. SntpClientHelper and the warning dialog let the app re-anchor the clock from an NTP
 * server.
 */
package net.fentalio.framework;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.SystemPropertiesProxy;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;

/**
 * All members are static, and the private constructor prevents instances from being created.
 */
public final class InnerClock {
    private final static String TAG = "InnerClock";
    /**
     * The pattern yields exactly 14 characters, which is why getFormatedDefaultDateTime rejects
     * any input of another length.
     */
    private final static String DEFAULT_DATE_PATTERN = "yyyyMMddHHmmss";

    /**
     * Chooses the formatting overload by runtime type, and a Long is unboxed as epoch
     * milliseconds. Any other type, including null (which fails every instanceof), logs an error
     * and returns an empty string.
     */
    public static String getDefaultPatternDateTime(Object obj) {
        if (obj instanceof Calendar) {
            return DateTimeUtils.getFormatedDateTime(DEFAULT_DATE_PATTERN, (Calendar) obj);
        } else if (obj instanceof Date) {
            return DateTimeUtils.getFormatedDateTime(DEFAULT_DATE_PATTERN, (Date) obj);
        } else if (obj instanceof Long) {
            return DateTimeUtils.getFormatedDateTime(DEFAULT_DATE_PATTERN, (long) obj);
        } else {
            LogEx.e("getDefaultPatternDateTime", "传递不支持的类型" + obj);
        }
        return "";
    }

    private static final Locale sDefaultLocale = Locale.CHINESE;
    private static final TimeZone sDefaultTimeZone = TimeZone.getTimeZone("GMT+8:00");
    /**
     * One shared formatter serves the whole class, so every use must hold its monitor from the
     * moment it is configured until format or parse returns.
     */
    private static final SimpleDateFormat sCacheSimpleDateFormater = new SimpleDateFormat(DEFAULT_DATE_PATTERN, sDefaultLocale);

    static {
        // The zone is set explicitly because the constructor would otherwise use the device's
        // default zone.
        sCacheSimpleDateFormater.setTimeZone(sDefaultTimeZone);
    }

    //按格式返回共享的SimpleDateFormat,含'T'与'Z'或GMT/UTC的格式使用UTC时区
    public static SimpleDateFormat getCacheSimpleDateFormater(String pattern) {
        // The lock is released when this method returns, so callers that use the returned
        // formatter must synchronize on it again, as parse and getFormatedDateTime do.
        synchronized (sCacheSimpleDateFormater) {
            if (!sCacheSimpleDateFormater.toPattern().equals(pattern)) {
                sCacheSimpleDateFormater.applyPattern(pattern);
            }

            // The zone is recomputed on every call so that a previous UTC pattern does not leak
            // into later calls. For example, "yyyy-MM-dd'T'HH:mm:ss'Z'" selects UTC, while
            // "yyyyMMddHHmmss" restores GMT+8.
            if ((pattern.contains("'T'") && pattern.contains("'Z'")) || (pattern.contains("GMT") || pattern.contains("UTC"))) {
                sCacheSimpleDateFormater.setTimeZone(TimeZone.getTimeZone("UTC"));

            } else {
                sCacheSimpleDateFormater.setTimeZone(sDefaultTimeZone);
            }
            return sCacheSimpleDateFormater;
        }
    }

    public static void test() {
    }

    @NonNull
    public static Date getCurrentDate() {
        // Goes through getCurrentTimeMillis, so the result silently becomes system time whenever
        // the internal clock is invalid.
        return new Date(getCurrentTimeMillis());
    }

    @NonNull
    public static Date parse(String pattern, String dateTime) throws ParseException {
        synchronized (sCacheSimpleDateFormater) {//SimpleDateFormat内有公用变量,因此需要进行线程同步
            // The lock is held across both configuring the pattern and parsing, so another thread
            // cannot switch the pattern or zone in between.
            SimpleDateFormat formater = getCacheSimpleDateFormater(pattern);
            return formater.parse(dateTime);
        }
    }

    /**
     * Holds the elapsed realtime at the moment of anchoring. A value of -1 means there is no
     * anchor, and getCurrentTimeMillis then falls back to system time.
     */
    private static long sStartTime = -1;
    /**
     * Holds the epoch milliseconds that the anchor moment corresponds to.
     */
    private static long sCurrentDateTime;
    /**
     * Holds the boot stamp captured at anchoring, which isSystemRebooted compares against the
     * stamp read in the current process.
     */
    private static long sSystemBootTime;

    /**
     * Persists the anchor through BaseState. Each getter returns -1 when its key has never been
     * written or has been cleared.
     */
    static class InnerClockState extends BaseState {
        public InnerClockState() {
            super(BaseApplication.getInstance(), TAG);
        }

        public long getCurrentDateTime() {
            return mPreferences.getLong("CurrentDateTime", -1L);
        }

        public void setCurrentDateTime(long value) {
            putLong("CurrentDateTime", value);
        }

        public long getElapsedRealtime() {
            return mPreferences.getLong("ElapsedRealtime", -1L);
        }

        public void setElapsedRealtime(long value) {
            putLong("ElapsedRealtime", value);
        }

        /**
         * Stores the latest elapsed realtime seen while the clock was valid, refreshed by the
         * debounced task. If elapsed realtime drops below this value, isSystemRebooted reports a
         * reboot.
         */
        public long getLastElapsedRealtime() {
            return mPreferences.getLong("LastElapsedRealtime", -1L);
        }

        public void setLastElapsedRealtime(long value) {
            putLong("LastElapsedRealtime", value);
        }

        public long getSystemBootTime() {
            return mPreferences.getLong("SystemBootTime", -1L);
        }

        //系统启动时间戳,用于判断系统是否重启过
        public void setSystemBootTime(long value) {
            putLong("SystemBootTime", value);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private final static InnerClockState mInnerState;

    private InnerClock() {
    }


    public static void reset() {
        // Setting the start to -1 makes getCurrentTimeMillis fall back to system time. That call
        // also clears the online-sync flag, which this method does not touch itself.
        sStartTime = -1;
        mInnerState.clear();
    }

    public static void setCurrentDateTime(String dateTime) {
        InnerClock.setCurrentDateTime(DEFAULT_DATE_PATTERN, dateTime);
    }

    /**
     * A ParseException is logged and swallowed, leaving the previous anchor in place.
     */
    public static void setCurrentDateTime(String pattern, String dateTime) {
        try {
            // Parsing uses the shared formatter, so a pattern without UTC markers is read as
            // GMT+8.
            setCurrentDateTime(parse(pattern, dateTime).getTime());
        } catch (ParseException ex) {
            LogEx.e(TAG, pattern, dateTime, ex);
        }
    }

    /**
     * Set to true after each anchoring, and set back to false whenever getCurrentTimeMillis falls
     * back to system time.
     */
    private static boolean sIsHadSyncTimeOnline = false;

    public static void setCurrentDateTime(long dateTime) {
        InnerClockState state = mInnerState;
        // Read before the lock: its first read logs, and logging reads this clock.
        long systemBootTime = getSystemBootTime();
        // The anchor fields are written under the same lock that getCurrentTimeMillis reads them
        // under, so a reader never pairs a new start time with an old date.
        synchronized (InnerClock.class) {
            // Elapsed realtime is sampled here, which ties dateTime to this moment. Later reads
            // add the elapsed difference from this point.
            sStartTime = SystemClock.elapsedRealtime();
            sSystemBootTime = systemBootTime;
            sCurrentDateTime = dateTime;
            state.setElapsedRealtime(sStartTime);
            // Last-seen is reset to the start value so that a larger value left over from a
            // previous boot cannot trigger the reboot check.
            state.setLastElapsedRealtime(sStartTime);
            state.setSystemBootTime(sSystemBootTime);
            state.setCurrentDateTime(sCurrentDateTime);
        }
        // Persisting happens outside the lock, so readers of the anchor pair do not wait on it.
        state.commit();
        // The last value logged is the offset between the two clocks. For example, an anchor 5000
        // ms ahead of the system clock logs 5000.
        LogEx.i(TAG, "已校准内部时钟", "系统已启动时间=", sStartTime, "系统启动时间戳=", sSystemBootTime, "服务器时间戳=", sCurrentDateTime,"内外相差毫秒=",sCurrentDateTime-System.currentTimeMillis());
        sIsHadSyncTimeOnline = true;
    }

    public static String getCurrentDateTime() {
        return getCurrentDateTime(DEFAULT_DATE_PATTERN);
    }

    public static String getCurrentDateTime(String pattern) {
        // Formats through the shared formatter, so the zone follows that formatter's UTC-or-GMT+8
        // rule for the pattern given.
        return getFormatedDateTime(pattern, getCurrentDate());
    }

    public static String getCurrentDateToGMTString() {
        return DateTimeUtils.toGMTString(getCurrentDate());
    }

    static {
        // Reloads the persisted anchor when the class loads. If nothing was stored, every getter
        // returns -1, so the clock starts invalid.
        mInnerState = new InnerClockState();
        sStartTime = mInnerState.getElapsedRealtime();
        sCurrentDateTime = mInnerState.getCurrentDateTime();
        sSystemBootTime = mInnerState.getSystemBootTime();
        if (BaseApplication.isAppMainProcess) {
            LogEx.i(TAG, "静态初始化", "StartTime=", sStartTime, "SystemBootTime=", sSystemBootTime, "CurrentDateTime=", sCurrentDateTime);
        }
    }

    /**
     * Invoked on every valid read of the clock, and DebounceHelper decides, using the 2000 it is
     * given, when the runnable actually runs. Only the main process writes the last-seen value.
     */
    private final static DebounceHelper mDebounceHelper = new DebounceHelper(2000, new Runnable() {
        @Override
        public void run() {
            if (!BaseApplication.isAppMainProcess) {
                return;
            }
            mInnerState.setLastElapsedRealtime(SystemClock.elapsedRealtime());
            mInnerState.mEditor.apply();
        }
    });

    public static long getCurrentTimeMillis() {
        // The anchor pair is read under the lock that setCurrentDateTime writes it under; the
        // logging below stays outside it, since FileLogger reads this clock under its own lock.
        long startTime, anchorDateTime;
        synchronized (InnerClock.class) {
            startTime = sStartTime;
            anchorDateTime = sCurrentDateTime;
        }
        // Three fallback cases follow: no anchor, a zero anchor date, or a detected reboot. Each
        // one clears the sync flag and returns system time.
        if (startTime == -1) {
            sIsHadSyncTimeOnline = false;
            LogEx.d(TAG, "内部时钟无效,返回系统时钟", "sStartTime == -1", Thread.currentThread().getName(), BaseApplication.ProcessNameWithoutPackageName);
            return System.currentTimeMillis();
        }
        if (anchorDateTime == 0) {
            sIsHadSyncTimeOnline = false;
            LogEx.d(TAG, "内部时钟无效,返回系统时钟", "sCurrentDateTime == 0", Thread.currentThread().getName(), BaseApplication.ProcessNameWithoutPackageName);
            return System.currentTimeMillis();
        }
        // isSystemRebooted reads the shared fields directly rather than the local copies taken
        // above.
        if (isSystemRebooted()) {
            sIsHadSyncTimeOnline = false;
            LogEx.d(TAG, "内部时钟无效,返回系统时钟", "Rebooted", Thread.currentThread().getName(), BaseApplication.ProcessNameWithoutPackageName);
            return System.currentTimeMillis();
        }
        long currentElapsedRealtime = SystemClock.elapsedRealtime();
        long duration = currentElapsedRealtime - startTime;
        // Elapsed realtime counts from boot and is unaffected by the user changing the clock. For
        // example, with start 10,000, current elapsed 70,000 and anchor A, the result is A +
        // 60,000.
        long currentDateTime = anchorDateTime + duration;
        mDebounceHelper.invoke();
        return currentDateTime;
    }

    /**
     * Records when the first reboot warning was last logged, limiting that message to about once
     * per second.
     */
    private static long mLastLogElapsedRealtimeBeforeStartTime = 0;

    /**
     * Runs three checks in order, and the first one that matches returns true. If the anchor was
     * taken 500,000 ms after an earlier boot, a new boot reading 30,000 is below the start, so a
     * reboot is reported.
     */
    public static boolean isSystemRebooted() {
        long elapsedRealtime = SystemClock.elapsedRealtime();//系统重启后流逝时间会从零开始计算
        if (elapsedRealtime < sStartTime) {
            if (elapsedRealtime - mLastLogElapsedRealtimeBeforeStartTime > 1000L) {
                mLastLogElapsedRealtimeBeforeStartTime = elapsedRealtime;
                LogEx.w(TAG, "当检测到系统流逝时间，比记录的流逝时间要早时,则当作系统已经重启", "elapsedRealtime=", elapsedRealtime, "StartTime=", sStartTime);
            }
            return true;
        }
        long lastElapsedRealtime = mInnerState.getLastElapsedRealtime();
        // Catches a reboot whose elapsed time has already passed the anchor start but not the
        // last-seen value. This warning is logged on every call, with no throttling.
        if (elapsedRealtime < lastElapsedRealtime) {
            LogEx.w(TAG, "当检测到系统流逝时间，比记录的【最新的】流逝时间要早时", "elapsedRealtime=", elapsedRealtime, "lastElapsedRealtime=", lastElapsedRealtime);
            return true;
        }

        long systemBootTime = getSystemBootTime();
        // The current stamp is cached per process, so a mismatch arises only when the stamp loaded
        // or anchored came from a different boot. If both values are -1, this check never fires.
        if (sSystemBootTime != systemBootTime) {
            LogEx.w(TAG, "当检测到系统启动时间戳发生了变化", "SystemBootTime=", sSystemBootTime, "newSystemBnewootTime=", systemBootTime);
            return true;
        }
        return false;
    }

    /**
     * -2 means the property has not been read yet, and -1 means neither property was available.
     * Once read, the value is reused for the life of the process.
     */
    private static long sSystemBootTimeCurrent = -2;

    private static long getSystemBootTime() {
        if (sSystemBootTimeCurrent == -2) {
            sSystemBootTimeCurrent = SystemPropertiesProxy.getLong("ro.runtime.firstboot", -1);
            if (BaseApplication.isAppMainProcess) {
                LogEx.i(TAG, "ro.runtime.firstboot=", sSystemBootTimeCurrent);
            }
            // The second property is consulted only when the first one yields -1.
            if (sSystemBootTimeCurrent == -1) {
                sSystemBootTimeCurrent = SystemPropertiesProxy.getLong("sys.kernel.firstboot", -1);
                if (BaseApplication.isAppMainProcess) {
                    LogEx.i(TAG, "sys.kernel.firstboot=", sSystemBootTimeCurrent);
                }
            }
            if (sSystemBootTimeCurrent == -1) {
                if (BaseApplication.isAppMainProcess) {
                    // getSystemBootTime2 only logs candidate properties; it does not assign a
                    // value, so the result stays -1.
                    getSystemBootTime2();
                }
            }
        }
        return sSystemBootTimeCurrent;
    }

    /**
     * Runs getprop and logs every output line ending in a bracketed run of 10 to 13 digits,
     * labelling each as a suspected timestamp property.
     */
    private static void getSystemBootTime2() {
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec("getprop");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                Pattern pattern = Pattern.compile(".+\\[(\\d{10,13})\\]");
                String line = null;
                while ((line = reader.readLine()) != null) {
                    if (pattern.matcher(line).find()) {
                        LogEx.e(TAG, "getprop疑似时间戳属性=", line);
                    }
                }
            }
        } catch (Exception ex) {
            // On API 26 and later, "Permission denied" failures are left unreported; every other
            // failure is sent through e2online.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !ex.getMessage().contains("Permission denied")) {
                LogEx.e2online("getSystemBootTime2", ex);
            }
        } finally {
            // The child process is destroyed in finally so it does not linger when reading fails.
            if (proc != null) {
                try {
                    proc.destroy();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    public static boolean isIsHadSyncTimeOnline() {
        return sIsHadSyncTimeOnline;
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isLocalDateTimeVsServerHadDiff() {
        return isLocalDateTimeVsServerHadDiff(3);
    }

    @SuppressWarnings("WeakerAccess, SameParameterValue")
    public static boolean isLocalDateTimeVsServerHadDiff(int diffMinutes) {
        if (sIsHadSyncTimeOnline) {
            return false;
        }
        return Math.abs(getCurrentTimeMillis() - System.currentTimeMillis()) / 1000d / 60d > (double) diffMinutes;
    }

    /**
     * Stores the boolean returned by showDialogSafely, so the dialog is not stacked. The dismiss
     * listener clears it.
     */
    private static boolean isHadShowLocalDateTimeVsServerIsDiffWarningDialog;

    public static void showLocalDateTimeVsServerIsDiffWarningDialog(final Context context) {
        if (isHadShowLocalDateTimeVsServerIsDiffWarningDialog) {
            LogEx.d(TAG, "showLocalDateTimeVsServerIsDiffWarningDialog", "isHadShowLocalDateTimeVsServerIsDiffWarningDialog=true");
            return;
        }
        // Calendar.getInstance reads system time, while innerDate comes from the internal clock,
        // so the two lines show the difference the user sees.
        final String localDate = DateTimeUtils.getFormatedDateTime("MM-dd HH:mm:ss", Calendar.getInstance(sDefaultTimeZone, sDefaultLocale));
        final String innerDate = DateTimeUtils.getFormatedDateTime("MM-dd HH:mm:ss", getCurrentCalendar());
        LogEx.d(TAG, "showLocalDateTimeVsServerIsDiffWarningDialog", "localDate=", localDate, "innerDate=", innerDate);
        isHadShowLocalDateTimeVsServerIsDiffWarningDialog = MessageUtils.showDialogSafely(new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle("手机时间与内部时间的有较大差异")
                .setMessage(String.format("手机时间:%s\n内部时间:%s\n\n可尝试:\n1. 进设置校准手机时间\n2. 重新登录\n3. 点“网络校准”内部时间", localDate, innerDate))
                .setNeutralButton("网络校准", new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        LogEx.i(TAG, "showLocalDateTimeVsServerIsDiffWarningDialog", "onClick=网络校准");
                        dialog.dismiss();
                        // The callback runs inside doInBackground, that is, on the AsyncTask
                        // worker thread.
                        InnerClock.SntpClientHelper.requestTimeOnlineAsync(new Runnable1<Long>() {
                            @Override
                            public void run(Long p1) {
                                // -1 is requestTimeOnline's failure value. Any other value
                                // re-anchors the clock, which also sets the sync flag.
                                if (p1 == -1) {
                                    LogEx.w(TAG, "showLocalDateTimeVsServerIsDiffWarningDialog", "onClick=网络校准", "网络校准时间失败!可以过段时间重试");
                                    ToastEx.makeTextAndShowLong("网络校准时间失败!可以过段时间重试");
                                } else {
                                    LogEx.i(TAG, "showLocalDateTimeVsServerIsDiffWarningDialog", "onClick=网络校准", "网络校准内部时钟成功");
                                    ToastEx.makeTextAndShowLong("网络校准内部时钟成功.");
                                    InnerClock.setCurrentDateTime(p1);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("打开时间设置界面", new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        LogEx.i(TAG, "showLocalDateTimeVsServerIsDiffWarningDialog", "onClick=打开时间设置界面");
                        dialog.dismiss();
                        try {
                            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                            // The activity is started from the application context, which is why
                            // FLAG_ACTIVITY_NEW_TASK is needed.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.getApplicationContext().startActivity(intent);
                        } catch (Exception ex) {
                            LogEx.w(TAG, "打开时间设置界面出现异常", ex);
                            Toast.makeText(context, "打开失败:" + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setPositiveButton("重新登录", new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        LogEx.i(TAG, "showLocalDateTimeVsServerIsDiffWarningDialog", "onClick=重新登录");
                        dialog.dismiss();
                        BaseApplication.restartWholeApp(BaseApplication.getInstance().getApplicationContext());
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Every button dismisses the dialog first, so this reset runs after any
                        // choice and lets the warning appear again later.
                        isHadShowLocalDateTimeVsServerIsDiffWarningDialog = false;
                    }
                })
                .create());
    }

    @NonNull
    public static Calendar getCurrentCalendarAndOnlyDate() {
        // Returns midnight, in GMT+8, of the internal clock's current day.
        Calendar calendar = getCurrentCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static class SntpClientHelper {
        private final static String TAG = "SntpClientHelper";

        /**
         * 在子线程调用
         */
        @WorkerThread
        public static long requestTimeOnline() {
            LogEx.i(TAG, "requestTimeOnline");

            long now;

            SntpClientEx client = new SntpClientEx();
            // The timeout is in milliseconds: the default of 30 seconds becomes 30,000.
            boolean result = client.requestTime(DEFAULT_NTP_SERVER, DEFAULT_REQUEST_TIMEOUT_IN_SECOND * 1000);
            if (!result) {
                LogEx.w(TAG, "client.requestTime return false!");
                return -1L;
            }

            // Shifts the NTP result forward by the time elapsed since it was received. For
            // example, NTP time N, a reference of 100,000 and a current elapsed time of 100,250
            // give N + 250.
            now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();// in milliseconds
            LogEx.d(TAG, "now", now);
            return now;
        }

        /**
         * 在子线程调用
         */
        @WorkerThread
        public static String requestTimeOnline(String pattern) {
            // Returns null on failure instead of formatting the -1 sentinel.
            long now = requestTimeOnline();
            if (now == -1) {
                return null;
            }
            return DateTimeUtils.getFormatedDateTime(pattern, now);
        }

        public static void requestTimeOnlineAsync(@NonNull Runnable1<Long> listener) {
            // The listener is passed as params[0]. The callback receives -1 on failure and runs on
            // the worker thread.
            new AsyncTask<Object, Void, Void>() {
                @Override
                protected Void doInBackground(Object... params) {
                    ((Runnable1<Long>) params[0]).run(requestTimeOnline());
                    return null;
                }
            }.execute(listener);
        }

        public static void requestTimeOnlineAsync(@NonNull String pattern, @NonNull Runnable1<String> listener) {
            // params[0] holds the pattern and params[1] holds the listener. The listener receives
            // null on failure.
            new AsyncTask<Object, Void, Void>() {
                @Override
                protected Void doInBackground(Object... params) {
                    String pattern_local = (String) params[0];
                    ((Runnable1<String>) params[1]).run(requestTimeOnline(pattern_local));
                    return null;
                }
            }.execute(pattern, listener);
        }

        /**
         * Wraps android.net.SntpClient through reflection. If any lookup fails, it logs a warning
         * and leaves fields null, so the methods return false or -1 instead of throwing.
         */
        public static class SntpClientEx {
            @Nullable
            private Object mInstance;
            @Nullable
            private Class<?> mSysClass;
            @Nullable
            private Method mMethod_requestTime;
            @Nullable
            private Method mMethod_getNtpTime;
            @Nullable
            private Method mMethod_getNtpTimeReference;

            @SuppressLint("PrivateApi")
            public SntpClientEx() {
                mInstance = null;
                mSysClass = null;
                mMethod_requestTime = null;
                mMethod_getNtpTime = null;
                mMethod_getNtpTimeReference = null;
                try {
                    mSysClass = Class.forName("android.net.SntpClient");
                    mInstance = mSysClass.newInstance();
                    for (Method method : mSysClass.getMethods()) {
                        switch (method.getName()) {
                            case "requestTime":
                                // Only the two-parameter overload, taking host and timeout, is
                                // kept; other overloads are skipped.
                                if (method.getParameterTypes().length == 2) {
                                    mMethod_requestTime = method;
                                }
                                break;
                            case "getNtpTime":
                                mMethod_getNtpTime = method;
                                break;
                            case "getNtpTimeReference":
                                mMethod_getNtpTimeReference = method;
                                break;
                        }
                    }
                } catch (Exception ex) {
                    LogEx.w(TAG, "SntpClientEx()", ex);
                }
            }

            public boolean requestTime(String host, int timeout) {
                if (mInstance == null || mMethod_requestTime == null) {
                    return false;
                }
                try {
                    // The reflective result is unboxed; any failure is logged and reported as
                    // false.
                    return (boolean) mMethod_requestTime.invoke(mInstance, host, timeout);
                } catch (Exception ex) {
                    LogEx.w(TAG, "requestTime()", ex);
                }
                return false;
            }

            public long getNtpTime() {
                if (mInstance == null || mMethod_getNtpTime == null) {
                    return -1;
                }
                try {
                    return (long) mMethod_getNtpTime.invoke(mInstance);
                } catch (Exception ex) {
                    LogEx.w(TAG, "getNtpTime()", ex);
                }
                return -1;
            }

            public long getNtpTimeReference() {
                if (mInstance == null || mMethod_getNtpTimeReference == null) {
                    return -1;
                }
                try {
                    return (long) mMethod_getNtpTimeReference.invoke(mInstance);
                } catch (Exception ex) {
                    LogEx.w(TAG, "getNtpTimeReference()", ex);
                }
                return -1;
            }
        }

        /**
         * These fields are public and not final, so callers can change the server and timeout
         * before making a request.
         */
        public static String DEFAULT_NTP_SERVER = "cn.ntp.org.cn";
        public static int DEFAULT_REQUEST_TIMEOUT_IN_SECOND = 30;
    }

    public static Locale getDefaultLocale() {
        return sDefaultLocale;
    }

    public static TimeZone getDefaultTimeZone() {
        return sDefaultTimeZone;
    }

    @NonNull
    public static Calendar getCurrentCalendar() {
        // Uses the fixed GMT+8 zone and Chinese locale rather than the device's settings.
        Calendar calendar = Calendar.getInstance(sDefaultTimeZone, sDefaultLocale);
        calendar.setTimeInMillis(InnerClock.getCurrentTimeMillis());
        return calendar;
    }

    //*日期时间转换区

    public static Calendar parseDefaultDateTimeAsCalendar(String yyyyMMddHHmmss) throws ParseException {
        return DateTimeUtils.parseAsCalendar(DEFAULT_DATE_PATTERN, yyyyMMddHHmmss);
    }

    //获取指定日期的时间
    public static String getFormatedDateTime(String pattern, Date date) {
        synchronized (sCacheSimpleDateFormater) {
            // Holds the formatter's lock while formatting, so the pattern and zone chosen by
            // getCacheSimpleDateFormater stay in place until format returns.
            return getCacheSimpleDateFormater(pattern).format(date);
        }
    }

    public static Date parseDefaultDateTimeAsDate(String yyyyMMddHHmmss) throws ParseException {
        // Delegates to DateTimeUtils.parse, not to this class's shared formatter.
        return DateTimeUtils.parse(DEFAULT_DATE_PATTERN, yyyyMMddHHmmss);
    }

    //传入DEFAULT_DATE_PATTERN格式的时间,能解析时返回格式化后的时间，不能解析则返回空字符串
    @NonNull
    public static String getFormatedDefaultDateTime(String pattern, String dateTime) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(dateTime)) {
            return "";
        } else if (dateTime.length() != 14) {
            return "";
        } else {
            try {
                return DateTimeUtils.getFormatedDateTime(pattern, parseDefaultDateTimeAsDate(dateTime));
            } catch (ParseException e) {
                e.printStackTrace();
                return "";
            }
        }
    }
}
