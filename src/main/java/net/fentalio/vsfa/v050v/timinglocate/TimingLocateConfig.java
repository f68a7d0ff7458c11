/*
 * Decides when timed location collection should run, reading its on/off switch, interval,
 * collection length and daily work window from database queries and falling back to built-in
 * defaults. isStartTime and isStopTime both build on today's start and end times.
 * getTodayWorkStartTime and getTodayWorkEndTime compose those times from configured HH:mm:ss text
 * and keep them in a shared cache. isStartTime also reads the newest row of the collection table
 * and adds the collection length and interval to it to judge whether the next run is due. In trace
 * mode, chosen by comparing the interval with a server setting, that check is skipped.
 */
package net.fentalio.vsfa.v050v.timinglocate;

import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public final class TimingLocateConfig {
    private static final String TAG = "TimingLocateConfig";
    /**
     * 默认的工作开始时间
     */
    public static final String DEFAULT_WORK_START_TIME = "09:00:00";
    /**
     * 默认的工作结束时间
     */
    public static final String DEFAULT_WORK_END_TIME = "18:00:00";

    /**
     * 定时定位功能是否已开启
     */
    public static final boolean isEnabled() {
        // A missing or non-numeric value maps to 0, so only a stored 1 turns the feature on.
        return Utils.obj2int(DBHelper.getScalar(R.string.sql_get_gps_is_acuto_enable), 0) == 1;
    }

    /**
     * 获取定位间隔
     */
    public static final int getTimingLocateIntervalMillis() {
        // The stored value is in seconds; with none, 1800 s gives 1,800,000 ms.
        int nValue = Utils.obj2int(DBHelper.getScalar(R.string.sql_get_gps_interval_mills), 1800);
        return nValue * 1_000;
    }
    /**
     * 获取定位采集时长
     */
    public static final int getTimingLocateDurationMillis() {
        // Also in seconds; the default 60 s gives 60,000 ms.
        int nValue = Utils.obj2int(DBHelper.getScalar(R.string.sql_get_gps_collect_duration_mills), 60);
        return nValue * 1_000;
    }

    /**
     * 查看是否进入百度追踪模式(定位间隔时间小于等于5分钟时，进入百度追踪模式，间隔时间可在CM01配置中调)
     */
    public static final boolean isBaiduTraceMode() {
        // Milliseconds to minutes: the default 1,800,000 ms gives 30.0, which is above the
        // fallback threshold of 5, so trace mode stays off unless the interval is 5 minutes or
        // less.
        double TimingLocateIntervalMillisAsMM = getTimingLocateIntervalMillis() / 1000.0d / 60.0d;
        return TimingLocateIntervalMillisAsMM <= CM01_LesseeCM.getIntOnlyFromMainServer("BaiduTraceModeIntervalMM",5);
    }
    /**
     *（快要）到工作开始时间
     */
    public static final boolean isStartTime() {
        try {
            // No default is passed, so when no start time is configured this is null and
            // collection never starts.
            Date workStartDateTime = getTodayWorkStartTime(null);
            if(workStartDateTime == null) {
                return false;
            }
            Date currentDateTime = InnerClock.getCurrentDate();
            if(currentDateTime.before(workStartDateTime)){
                return false;
            }

            // In trace mode the time of the last sample is ignored: any moment from the start time
            // on counts as due.
            if (isBaiduTraceMode()){
                return true;
            }

            String lastCollectDateTime = DBHelper.getStringByArgs("" +
                    "select CollectDateTime\n" +
                    "from " + TimingLocateEntity.TABLE_NAME + "\n" +
                    "order by CollectDateTime desc\n" +
                    "limit 1;", new String[0]);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(lastCollectDateTime)){
                return true;
            }
            Calendar calendar = VSfaInnerClock.parseDBDateTimeAsCalendar(lastCollectDateTime);
            // The next run is due after the last sample plus collection length plus interval; with
            // a last sample at 10:00:00 and the defaults that is 10:31:00, and at exactly 10:31:00
            // the result is already true.
            Date nextCollectDate = new Date(calendar.getTimeInMillis() + getTimingLocateDurationMillis() + getTimingLocateIntervalMillis());
            return !currentDateTime.before(nextCollectDate);
        } catch (ParseException e) {
            // Only the parse of the stored collection time can throw here; it is logged and
            // treated as not due.
            LogEx.e(TAG, "isStartTime", e);
        }
        return false;
    }
    /**
     *（快要）到工作结束时间
     */
    public static final boolean isStopTime() {
        Date currentDateTime = InnerClock.getCurrentDate();
        final Date startDateTime = getTodayWorkStartTime(null);
        // Only a time strictly after today's start and strictly before today's end yields false; a
        // missing start or end time counts as stop time.
        if(startDateTime == null || !currentDateTime.after(startDateTime)) {
            return true;
        }
        final Date endDateTime = getTodayWorkEndTime(null);
        if(endDateTime == null || !InnerClock.getCurrentDate().before(endDateTime)){
            return true;
        }
        return false;
    }

    /**
     * Looks first in the shared cache, then the configured start-time query, then the fallback
     * query, then the given default, and joins the chosen HH:mm:ss to today's date. The result is
     * cached, so it keeps the day it was built on while the entry lives. A null result is not
     * cached, so the queries run again on the next call.
     */
    @Nullable
    public static Date getTodayWorkStartTime(String defaultTimeWithHHmmss) {
        try {
            if(WhenFullInitSyncThenAutoClearCache.containsKey("getTodayWorkStartTime")){
                return (Date) WhenFullInitSyncThenAutoClearCache.get("getTodayWorkStartTime");
            }
            String time = DBHelper.getString(R.string.sql_get_gps_collect_start_time_from_CM03);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(time)){
                time = DBHelper.getString(R.string.sql_get_gps_collect_start_time);
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(time)){
                if(TextUtils.isEmptyOrOnlyWhiteSpace(defaultTimeWithHHmmss)) {
                    LogEx.d(TAG, "getTodayWorkStartTime", "因为没有设置defaultTimeWithHHmmss所以返回Null");
                    return null;
                }
                time = defaultTimeWithHHmmss;
            }
            final Date date = DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss", InnerClock.getCurrentDateTime("yyyy-MM-dd ") +" "+ time);
            LogEx.d(TAG,"getTodayWorkStartTime","New=",DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",date));
            return WhenFullInitSyncThenAutoClearCache.put("getTodayWorkStartTime",date);
        } catch (ParseException e) {
            LogEx.e(TAG, "getTodayWorkStartTime" , e);
            return null;
        }
    }

    /**
     * Same lookup order and caching as the start time, under its own cache key and queries.
     */
    @Nullable
    public static Date getTodayWorkEndTime(String defaultTimeWithHHmmss) {
        try {
            if(WhenFullInitSyncThenAutoClearCache.containsKey("getTodayWorkEndTime")){
                return (Date) WhenFullInitSyncThenAutoClearCache.get("getTodayWorkEndTime");
            }
            String time = DBHelper.getString(R.string.sql_get_gps_collect_end_time_from_CM03);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(time)){
                time = DBHelper.getString(R.string.sql_get_gps_collect_end_time);
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(time)){
                if(TextUtils.isEmptyOrOnlyWhiteSpace(defaultTimeWithHHmmss)) {
                    LogEx.d(TAG, "getTodayWorkEndTime", "因为没有设置defaultTimeWithHHmmss所以返回Null");
                    return null;
                }
                time = defaultTimeWithHHmmss;
            }
            final Date date = WhenFullInitSyncThenAutoClearCache.put("getTodayWorkEndTime",
                    DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss", InnerClock.getCurrentDateTime("yyyy-MM-dd ") +" "+ time));
            LogEx.d(TAG,"getTodayWorkEndTime","New=",DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",date));
            return date;
        } catch (ParseException e) {
            LogEx.e(TAG, "getTodayWorkEndTime" , e);
            return null;
        }
    }
}
