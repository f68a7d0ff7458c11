package net.fentalio.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 日期/时间选择对话框：按PickerType显示日期、时间或两者，点确定时把选中的值交给OnDateTimeChangedListener
 */
public class DateTimePicker extends AlertDialog {
    public enum PickerType {
        Date, Time, DateTime
    }

    public interface OnDateTimeChangedListener {
        /**
         * @param monthOfYear 从0开始，同Calendar
         */
        void onDateTimeChanged(DatePicker view, TimePicker timePicker, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
    }

    private final DatePicker mDatePicker;
    private final TimePicker mTimePicker;

    public DateTimePicker(@NonNull Context context, @Nullable final OnDateTimeChangedListener listener) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.datetime_picker_dialog, null);
        mDatePicker = view.findViewById(R.id.datePicker1);
        mTimePicker = view.findViewById(R.id.timePicker1);
        mTimePicker.setIs24HourView(true);
        setView(view);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> cancel());
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            if (listener != null) {
                mDatePicker.clearFocus();
                mTimePicker.clearFocus();
                listener.onDateTimeChanged(mDatePicker, mTimePicker, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                        mTimePicker.getHour(), mTimePicker.getMinute());
            }
        });
    }

    public void setPickerType(@NonNull PickerType pickerType) {
        mDatePicker.setVisibility(pickerType == PickerType.Time ? View.GONE : View.VISIBLE);
        mTimePicker.setVisibility(pickerType == PickerType.Date ? View.GONE : View.VISIBLE);
    }

    /**
     * @param monthOfYear 从0开始
     */
    public void setDate(int year, int monthOfYear, int dayOfMonth) {
        mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    public void setTime(int hourOfDay, int minute) {
        mTimePicker.setHour(hourOfDay);
        mTimePicker.setMinute(minute);
    }

    /**
     * show之后才有按钮
     */
    public Button getCancelButton() {
        return getButton(DialogInterface.BUTTON_NEGATIVE);
    }

    public Button getConfirmButton() {
        return getButton(DialogInterface.BUTTON_POSITIVE);
    }
}
