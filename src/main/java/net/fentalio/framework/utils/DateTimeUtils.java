package net.fentalio.framework.utils;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.fentalio.framework.InnerClock;

/**
 * 日期时间的格式化与解析，时区与语言同InnerClock(GMT+8、中文)，共用InnerClock的SimpleDateFormat
 */
public final class DateTimeUtils {
    private DateTimeUtils() {
    }

    @NonNull
    public static String getFormatedDateTime(String pattern, @NonNull Date date) {
        return InnerClock.getFormatedDateTime(pattern, date);
    }

    @NonNull
    public static String getFormatedDateTime(String pattern, @NonNull Calendar calendar) {
        return getFormatedDateTime(pattern, calendar.getTime());
    }

    @NonNull
    public static String getFormatedDateTime(String pattern, long timeInMillis) {
        return getFormatedDateTime(pattern, new Date(timeInMillis));
    }

    @NonNull
    public static Date parse(String pattern, CharSequence dateTime) throws ParseException {
        if (dateTime == null) {
            throw new ParseException("null", 0);
        }
        return InnerClock.parse(pattern, dateTime.toString());
    }

    @NonNull
    public static Calendar parseAsCalendar(String pattern, CharSequence dateTime) throws ParseException {
        Calendar calendar = Calendar.getInstance(InnerClock.getDefaultTimeZone(), InnerClock.getDefaultLocale());
        calendar.setTime(parse(pattern, dateTime));
        return calendar;
    }

    /**
     * 将oldPattern格式的时间转为newPattern格式
     */
    @NonNull
    public static String convertOldPattern2NewPattern(String oldPattern, CharSequence dateTime, String newPattern) throws ParseException {
        return getFormatedDateTime(newPattern, parse(oldPattern, dateTime));
    }

    /**
     * 如 Thu, 01 Jan 1970 00:00:00 GMT (用于Cookie的Expires)
     */
    @NonNull
    public static String toGMTString(@NonNull Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    @NonNull
    public static String toGMTString(@NonNull Calendar calendar) {
        return toGMTString(calendar.getTime());
    }
}
