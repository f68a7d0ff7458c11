// Stand-in for monthyear-picker (com.github.dewinjm.monthyearpicker): a dialog with a month wheel and a year
// wheel that reports the chosen year and 0-based month.
package com.github.dewinjm.monthyearpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class MonthYearPickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        /** monthOfYear is 0-based, as in java.util.Calendar. */
        void onDateSet(int year, int monthOfYear);
    }

    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;
    private final NumberPicker mMonthPicker;
    private final NumberPicker mYearPicker;

    MonthYearPickerDialog(Context context, int month, int year, final OnDateSetListener listener) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        mYearPicker = new NumberPicker(context);
        mYearPicker.setMinValue(MIN_YEAR);
        mYearPicker.setMaxValue(MAX_YEAR);
        mYearPicker.setValue(Math.max(MIN_YEAR, Math.min(MAX_YEAR, year)));
        mMonthPicker = new NumberPicker(context);
        mMonthPicker.setMinValue(1);
        mMonthPicker.setMaxValue(12);
        mMonthPicker.setValue(Math.max(0, Math.min(11, month)) + 1);
        layout.addView(mYearPicker);
        layout.addView(mMonthPicker);
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    mYearPicker.clearFocus();
                    mMonthPicker.clearFocus();
                    listener.onDateSet(mYearPicker.getValue(), mMonthPicker.getValue() - 1);
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }
}
