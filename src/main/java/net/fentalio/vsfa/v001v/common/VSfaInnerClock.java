/*
 * Holds the app's date-time pattern constants, converts text to and from the storage pattern
 * PATTERN_DB, and checks whether the login session must end. Every current-time helper delegates
 * to InnerClock rather than reading the device clock itself, so results follow whatever time
 * InnerClock holds, including one set through setCurrentDateTime.
 * checkLoginSessionIsTimeOutAndShowInfo runs a fixed chain of checks in which the first match
 * shows one dialog and stops; the timeout dialog then clears session data and restarts the whole
 * app.
 */
package net.fentalio.vsfa.v001v.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;

public final class VSfaInnerClock {
    public static final String PATTERN_HMS = "HH:mm:ss";
    public static final String PATTERN_MDHMS = "MM月dd日 HH:mm:ss";
    public static final String PATTERN_YMDHM = "yyyy年MM月dd日 HH:mm";
    public static final String PATTERN_YMDHMS = "yyyy-MM-dd HH:mm:ss";
    /**
     * PATTERN_DB_SERVER_TYPE and PATTERN_DB differ only in the separator before the milliseconds,
     * a dot versus a space. Both patterns are 23 characters long, and the DB helpers in this class
     * use PATTERN_DB.
     */
    public static final String PATTERN_DB_SERVER_TYPE = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String PATTERN_DB = "yyyy-MM-dd HH:mm:ss SSS";
    public static final String PATTERN_HM = "HH:mm";
    public static final String PATTERN_YMDHMSS = "yyyyMMddHHmmss";
    public static final String PATTERN_YMDHMSS2 = "yyyyMMddHHmmssSSS";
    public static final String PATTERN_SHOW_YMDHMS = "yyyy年MM月dd日 HH:mm:ss";
    public static final String PATTERN_YMD = "yyyy年MM月dd日";
    public static final String PATTERN_YMD2 = "yyyy-M-d";
    public static final String PATTERN_YMD3 = "yyyy-MM-dd";
    public static final String PATTERN_YMD3HM = "yyyy-MM-dd HH:mm";
    public static final String PATTERN_TIME_PICKER = "HH:mm";
    public static final String PATTERN_DATE_PICKER = "yyyy-MM-dd";
    public static final String PATTERN_DATETIME_PICKER = "yyyy-MM-dd HH:mm";
    public static final String PATTERN_MONTH_PICKER = "yyyy年MM月";

    private static final String TAG = "VSfaInnerClock";
    /**
     * At most one dialog is shown. With no saved login entity there is nothing to check. A system
     * reboot, or a full initial sync not finished today, ends the session. A gap between local and
     * server time only shows a warning, and it returns before the sync check runs. Any exception
     * is logged as a warning and swallowed, so callers never see a failure and no dialog appears.
     */
    public static void checkLoginSessionIsTimeOutAndShowInfo(final @NonNull Context context) {
        try {
            if(VSfaConfig.getLastLoginEntity() == null) {
                LogEx.i(TAG, "checkLoginSessionIsTimeOutAndShowInfo: not login then ignore");
                return;
            }
            // Reboot is checked before the time gap, so after a reboot the session expires even if
            // the clock also differs.
            if (InnerClock.isSystemRebooted()) {
                LogEx.i(TAG, "checkLoginSessionIsTimeOutAndShowInfo: isSystemRebooted=true");
                checkLoginSessionIsTimeOutAndShowInfo_alertLoginTimeout(context);
                return;
            }
            if(isLocalDateTimeVsServerHadDiff()) {
                LogEx.i(TAG, "checkLoginSessionIsTimeOutAndShowInfo: isLocalDateTimeVsServerHadDiff=true");
                InnerClock.showLocalDateTimeVsServerIsDiffWarningDialog(context);
                return;
            }

            if (VSfaConfig.isTodayNotFullInitSync()) {
                LogEx.i(TAG, "checkLoginSessionIsTimeOutAndShowInfo: isTodayNotFullInitSync = true");
                checkLoginSessionIsTimeOutAndShowInfo_alertLoginTimeout(context);
                return;
            }
        } catch (Exception ex) {
            LogEx.w(TAG, "checkLoginSessionIsTimeOutAndShowInfo", ex);
        }
    }

    public static boolean isLocalDateTimeVsServerHadDiff(){
        // Passes the fixed threshold 5; how the gap is measured is decided inside InnerClock.
        return InnerClock.isLocalDateTimeVsServerHadDiff(5);
    }

    private static void checkLoginSessionIsTimeOutAndShowInfo_alertLoginTimeout(final @NonNull Context context) {
        // The dialog is not cancelable, so it cannot be dismissed without pressing the confirm
        // button, which clears session data before restarting.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(TextUtils.getString(R.string.f1032))
                .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        LogEx.i(TAG, "登录已过期，需要重新登录");
                        Cleaner.cleanWhenLoginSessionIsTimeOut();
                        // Uses the application context, so the restart does not depend on the
                        // Activity whose context built the dialog.
                        BaseApplication.restartWholeApp(VSfaApplication.getInstance().getApplicationContext());
                    }
                }).create().show();
    }

    /**
     * 格式转换，将旧的错误日期格式转换为新的存储格式
     * @param oldDateTimeStr 旧格式的日期时间字符串
     * @return 新格式的日期时间字符串
     */
    public static String convertOldPattern2DBDateTime(String oldDateTimeStr, CharSequence oldDateTimePattern) throws ParseException {
        return DateTimeUtils.getFormatedDateTime(PATTERN_DB, DateTimeUtils.parse(oldDateTimeStr, oldDateTimePattern));
    }

    /**
     * 从yyyy-MM-dd HH:mm:ss SSS格式中解析出新的格式
     * @param dbDateTimeStr 错误的字符串
     * @param newDateTimeStrPattern 日期模板
     * @return 格式化好的日期
     */
    public static final String getNewPatternFromDBDateTime(String dbDateTimeStr, String newDateTimeStrPattern){
        // Returns an empty string, never null, for blank input, input of the wrong length, or a
        // parse failure.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(dbDateTimeStr))
            return "";
        // A quick pre-check before parsing. PATTERN_DB text is exactly 23 characters, so a value
        // without milliseconds is rejected here. A PATTERN_DB_SERVER_TYPE value is also 23
        // characters, so it passes this check.
        if(dbDateTimeStr.length() != PATTERN_DB.length())
            return "";
        try {
            return DateTimeUtils.getFormatedDateTime(newDateTimeStrPattern, parseDBDateTimeAsDate(dbDateTimeStr));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getPATTERN_YMDHMS() {
        return InnerClock.getCurrentDateTime(PATTERN_YMDHMS);
    }

    /**
     * 获取当前日期的年月日字符串（格式：yyyy-MM-dd）
     * @return 当前的年月日字符串，如：2017-06-06
     */
    public static String getCurrentYMD3() {
        return InnerClock.getCurrentDateTime(PATTERN_YMD3);
    }

    /**
     * 获取当前日期的年月日字符串（格式：yyyy-M-d）
     * @return 当前的年月日字符串，如：2017-6-6
     */
    public static String getCurrentYMD2() {
        return InnerClock.getCurrentDateTime(PATTERN_YMD2);
    }

    /**
     * 获取当前日期的年月日字符串（格式：yyyy年MM月dd日）
     * @return 当前的年月日字符串，如：2017年06月06日
     */
    public static String getCurrentYMD() {
        return InnerClock.getCurrentDateTime(PATTERN_YMD);
    }

    public static String getCurrentYMDHM() {
        return InnerClock.getCurrentDateTime(PATTERN_YMDHM);
    }

    public static String getCurrentYMDHMS() {
        return InnerClock.getCurrentDateTime(PATTERN_YMDHMSS);
    }

    public static String getCurrentHM() {
        return InnerClock.getCurrentDateTime(PATTERN_HM);
    }

    /**
     * Produces text in the PATTERN_DB form that parseDBDateTimeAsDate and
     * getNewPatternFromDBDateTime expect.
     */
    public static String getCurrentDateTime4DB() {
        return InnerClock.getCurrentDateTime(PATTERN_DB);
    }

    public static String getCurrentDateTime(String dateTimeFormat) {
        return InnerClock.getCurrentDateTime(dateTimeFormat);
    }

    public static String getCurrentMDHMS() {
        return InnerClock.getCurrentDateTime(PATTERN_MDHMS);
    }

    public static Date getCurrentDate() {
        return InnerClock.getCurrentDate();
    }

    public static Calendar getCurrentCalendar() {
        return InnerClock.getCurrentCalendar();
    }

    public static final Date parseDBDateTimeAsDate(String dateTimeStr) throws ParseException {
        return DateTimeUtils.parse(PATTERN_DB, dateTimeStr);
    }

    public static final Calendar parseDBDateTimeAsCalendar(String dateTimeStr) throws ParseException {
        return DateTimeUtils.parseAsCalendar(PATTERN_DB, dateTimeStr);
    }

    /**
     * Both bounds are inclusive and are compared with InnerClock's current time. For example, with
     * bTime at 1000 ms and eTime at 2000 ms, a current time of exactly 2000 ms counts as inside.
     * Null bounds throw NullPointerException.
     */
    public static boolean isContainTime(Date bTime, Date eTime) {
        long time = InnerClock.getCurrentTimeMillis();
        return time >= bTime.getTime()
                && time <= eTime.getTime();
    }



    /**
     * 修改时间接口
     * @param dataStr 日期字符串(暂时仅支持 PATTERN_DB 格式)
     */
    public static void setCurrentDateTime(String dataStr){
        // Only PATTERN_DB text is accepted; parsing and keeping the new time happen inside
        // InnerClock.
        InnerClock.setCurrentDateTime(PATTERN_DB, dataStr);
    }

}
