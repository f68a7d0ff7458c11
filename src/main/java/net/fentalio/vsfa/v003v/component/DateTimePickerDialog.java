/*
 * Wraps a DateTimePicker dialog that edits a date/time string in a given pattern and reports
 * through an OnValueChangedListener. show parses the current string into mCurrentCalendar, falling
 * back to the inner clock, and seeds the picker's date and/or time according to the picker type. A
 * picker change writes the chosen fields into that calendar, formats it with mPattern and reports
 * the old and new strings. Cancel and dismiss report the old string as unchanged. The dialog is
 * built on the first show and reused after that.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.util.Calendar;

import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;

public class DateTimePickerDialog implements DateTimePicker.OnDateTimeChangedListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private Calendar mCurrentCalendar;
    private final Context mContext;
    private final OnValueChangedListener<String> mOnValueChangedListener;
    private String mCurrentDate;
    private String mPattern;
    private DateTimePicker.PickerType mPickerType = DateTimePicker.PickerType.DateTime;
    private DateTimePicker dialog;

    public DateTimePickerDialog(Context context, String pattern, OnValueChangedListener<String> onValueChangedListener) {
        mContext = context;
        mPattern = pattern;
        mOnValueChangedListener = onValueChangedListener;
    }

    /**
     * Builds the dialog once and caches it in the field; this object serves as its cancel and
     * dismiss listener.
     */
    private DateTimePicker getDialog() {
        if (dialog != null) return dialog;
        dialog = new DateTimePicker(mContext, this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onValueNoChanged();
    }

    @Override
    public void onDateTimeChanged(DatePicker view, TimePicker timePicker, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
        mCurrentCalendar.set(Calendar.YEAR, year);
        mCurrentCalendar.set(Calendar.MONTH, monthOfYear);
        mCurrentCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        mCurrentCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCurrentCalendar.set(Calendar.MINUTE, minute);
        String newValue = DateTimeUtils.getFormatedDateTime(mPattern, mCurrentCalendar);
        onValueChanged(newValue);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        onValueNoChanged();
    }

    private void onValueChanged(String newValue) {
        if (mOnValueChangedListener == null) return;
        // mCurrentDate is not updated here, so the old value stays whatever setCurrentValue last
        // set.
        mOnValueChangedListener.onValueChanged(mCurrentDate, newValue);
    }

    private void onValueNoChanged() {
        if (mOnValueChangedListener == null) return;
        mOnValueChangedListener.onValueNoChanged(mCurrentDate);
    }

    /**
     * Styles the cancel button of the dialog cached by getDialog.
     */
    public void setCancelBackground(int resId_Bg, int color_Text) {
        Button btn = dialog.getCancelButton();
        btn.setBackgroundResource(resId_Bg);
        btn.setTextColor(color_Text);
    }

    public void setConfirmBackground(int resId_Bg, int color_Text) {
        Button btn = dialog.getConfirmButton();
        btn.setBackgroundResource(resId_Bg);
        btn.setTextColor(color_Text);
    }

    public void setCurrentValue(String formatedTime) {
        mCurrentDate = formatedTime;
    }

    public void setPattern(String format) {
        mPattern = format;
    }

    public void setPickerType(DateTimePicker.PickerType type) {
        mPickerType = type;
    }

    /**
     * Re-reads mCurrentDate on each show. Blank text or a ParseException falls back to the current
     * time from InnerClock.
     */
    public void show() {
        mCurrentCalendar = InnerClock.getCurrentCalendar();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(mCurrentDate)) {
            try {
                mCurrentCalendar = DateTimeUtils.parseAsCalendar(mPattern, mCurrentDate);
            } catch (ParseException e) {
                mCurrentCalendar = InnerClock.getCurrentCalendar();
                e.printStackTrace();
            }
        }

        int year = mCurrentCalendar.get(Calendar.YEAR);
        int month = mCurrentCalendar.get(Calendar.MONTH);
        int day = mCurrentCalendar.get(Calendar.DAY_OF_MONTH);
        int hour = mCurrentCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = mCurrentCalendar.get(Calendar.MINUTE);


        DateTimePicker dialog = getDialog();

        // Time-only mode skips the date, Date-only mode skips the time, and DateTime sets both.
        dialog.setPickerType(mPickerType);
        if(mPickerType != DateTimePicker.PickerType.Time) {
            dialog.setDate(year, month, day);
        }
        if(mPickerType != DateTimePicker.PickerType.Date) {
            dialog.setTime(hour, minute);
        }

        dialog.show();
    }
}
