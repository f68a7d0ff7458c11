/*
 * Holds a filter date range as "yyyy-MM-dd" strings together with their parsed Calendars, starting
 * as the seven days up to today. Each setter stores the text and reparses its Calendar, so the
 * text and the Calendar stay in step, while blank or unparsable text leaves the Calendar null.
 * selectDateTime sets both ends from the app's inner clock, and getDisplayOptionsString formats
 * the range for display.
 */
package net.fentalio.vsfa.v001v.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.Calendar;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;

public class ListFilterOptionsWithDateOnly implements Cloneable {
    public final static String PATTERN_DATE = "yyyy-MM-dd";

    public ListFilterOptionsWithDateOnly() {
        // Starts with a range that ends today and begins seven days earlier.
        selectDateTime(-7);
    }
    @Override
    @NonNull
    protected ListFilterOptionsWithDateOnly clone() {
        // Makes a shallow copy: the clone shares the Calendar instances until a setter replaces
        // one.
        try {
            return (ListFilterOptionsWithDateOnly) super.clone();
        } catch (CloneNotSupportedException ex){
            return new ListFilterOptionsWithDateOnly();
        }
    }

    private
    @NonNull
    String mBeginTime;
    private
    @Nullable
    Calendar mBeginTimeCalendar;

    @NonNull
    public String getBeginTime() {
        return TextUtils.valueOfNoNull(mBeginTime);
    }

    public void setBeginTime(@Nullable String value) {
        mBeginTime = value;
        try {
            mBeginTimeCalendar = (TextUtils.isEmptyOrOnlyWhiteSpace(value) ? null : DateTimeUtils.parseAsCalendar(PATTERN_DATE, value));
        } catch (ParseException parseException) {
            LogEx.w(parseException.getMessage(), value);
            mBeginTimeCalendar = null;
        }
    }

    @Nullable
    public Calendar getBeginTimeCalendar() {
        return mBeginTimeCalendar;
    }

    @NonNull
    public CharSequence getDisplayOptionsString() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(getBeginTime())) {
            if(getBeginTime().equals(getEndTime())) {
                sb.append(getBeginTime().substring(5));
            }else{
                sb.append(getBeginTime().substring(5));
                sb.append("~");
                sb.append(getEndTime().substring(5));
            }
        }
        return sb;
    }

    private
    @NonNull
    String mEndTime;
    private
    @Nullable
    Calendar mEndTimeCalendar;

    @NonNull
    public String getEndTime() {
        return TextUtils.valueOfNoNull(mEndTime);
    }

    public void setEndTime(@Nullable String value) {
        mEndTime = value;
        try {
            mEndTimeCalendar = (TextUtils.isEmptyOrOnlyWhiteSpace(value) ? null : DateTimeUtils.parseAsCalendar(PATTERN_DATE, value));
        } catch (ParseException parseException) {
            LogEx.w(parseException.getMessage(), value);
            mEndTimeCalendar = null;
        }
    }

    @Nullable
    public Calendar getEndTimeCalendar() {
        return mEndTimeCalendar;
    }

    /**
     * The end time is formatted before add is called, because add shifts that same Calendar, which
     * then gives the begin time. For example, -7 puts the begin time a week before now.
     */
    public void selectDateTime(int daysOffset){
        Calendar calendarNow = VSfaInnerClock.getCurrentCalendar();
        setEndTime(DateTimeUtils.getFormatedDateTime(PATTERN_DATE, calendarNow));
        calendarNow.add(Calendar.DAY_OF_YEAR, daysOffset);
        setBeginTime(DateTimeUtils.getFormatedDateTime(PATTERN_DATE, calendarNow));
    }
}
