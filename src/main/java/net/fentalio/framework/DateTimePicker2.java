package net.fentalio.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.Calendar;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;

/**
 * 日期/时间选择器：按格式解析初始值(解析不了时用setCalendar给的日历或当前时间)，
 * 选定后把日历和按同一格式格式化的文本交给OnDateTimePickedListener
 */
public class DateTimePicker2 {
    private static final String TAG = "DateTimePicker2";

    public enum DateTimePickerType {
        Date, Time, DateTime
    }

    public interface OnDateTimePickedListener {
        void onDateTimePicked(Calendar calendar, String calendarStringValue);
    }

    private final Context mContext;
    @Nullable
    private final OnDateTimePickedListener mListener;
    private String mCalendarStringPattern = "yyyy-MM-dd HH:mm:ss";
    @Nullable
    private CharSequence mCalendarStringValue;
    @Nullable
    private Calendar mCalendar;
    private DateTimePickerType mPickerType = DateTimePickerType.DateTime;
    @Nullable
    private DialogInterface.OnCancelListener mCancelListener;

    public DateTimePicker2(@NonNull Context context, @Nullable OnDateTimePickedListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * 初始值与结果文本的格式
     */
    public DateTimePicker2 setCalendarStringPattern(@NonNull String pattern) {
        mCalendarStringPattern = pattern;
        return this;
    }

    /**
     * 初始值(按setCalendarStringPattern的格式)，为空或解析不了时用setCalendar给的日历或当前时间
     */
    public DateTimePicker2 setCalendarStringValue(@Nullable CharSequence value) {
        mCalendarStringValue = value;
        return this;
    }

    public DateTimePicker2 setCalendar(@Nullable Calendar calendar) {
        mCalendar = calendar;
        return this;
    }

    public DateTimePicker2 setPickerType(@NonNull DateTimePickerType pickerType) {
        mPickerType = pickerType;
        return this;
    }

    public DateTimePicker2 setCancelListener(@Nullable DialogInterface.OnCancelListener cancelListener) {
        mCancelListener = cancelListener;
        return this;
    }

    @NonNull
    Calendar getInitialCalendar() {
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mCalendarStringValue)) {
            try {
                return DateTimeUtils.parseAsCalendar(mCalendarStringPattern, mCalendarStringValue);
            } catch (ParseException ex) {
                LogEx.w(TAG, "初始值无法按格式解析", mCalendarStringPattern, mCalendarStringValue);
            }
        }
        if (mCalendar != null) {
            return (Calendar) mCalendar.clone();
        }
        // 当前时间按格式取舍(如只有日期时为当天0点)，与交出的文本一致，同有初始值时
        Calendar now = InnerClock.getCurrentCalendar();
        try {
            return DateTimeUtils.parseAsCalendar(mCalendarStringPattern, DateTimeUtils.getFormatedDateTime(mCalendarStringPattern, now));
        } catch (ParseException ex) {
            return now;
        }
    }

    /**
     * 把选中的年月日时分写入日历(按类型只写相应部分)，交给监听器
     */
    void onPicked(@NonNull Calendar calendar, int year, int month, int dayOfMonth, int hourOfDay, int minute) {
        if (mPickerType != DateTimePickerType.Time) {
            calendar.set(year, month, dayOfMonth);
        }
        if (mPickerType != DateTimePickerType.Date) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
        }
        if (mListener != null) {
            mListener.onDateTimePicked(calendar, DateTimeUtils.getFormatedDateTime(mCalendarStringPattern, calendar));
        }
    }

    public AlertDialog show() {
        final Calendar calendar = getInitialCalendar();
        View view = LayoutInflater.from(mContext).inflate(R.layout.datetime_picker_dialog2, null);
        final DatePicker datePicker = view.findViewById(R.id.datePicker1);
        final TimePicker timePicker = view.findViewById(R.id.timePicker1);
        datePicker.setVisibility(mPickerType == DateTimePickerType.Time ? View.GONE : View.VISIBLE);
        timePicker.setVisibility(mPickerType == DateTimePickerType.Date ? View.GONE : View.VISIBLE);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(true);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setView(view)
                .setOnCancelListener(mCancelListener)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    datePicker.clearFocus();
                    timePicker.clearFocus();
                    onPicked(calendar, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute());
                })
                .create();
        dialog.show();
        return dialog;
    }
}
