/*
 * Shows a short toast and then a date-only DateTimePicker2 whose value is held as yyyy-MM-dd text,
 * reporting a pick to the given listener and a dismissal to the optional cancel listener.
 */
package net.fentalio.vsfa.v110v.vehicle;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;

public class LotManager {
    //显示日期选择
    public static void showLotPicker(@NonNull final Context mContext, @Nullable String selectedDate, @NonNull DateTimePicker2.OnDateTimePickedListener listener, @Nullable DialogInterface.OnCancelListener cancelListener){
        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1580));
        DateTimePicker2 picker = new DateTimePicker2(mContext,listener);
        // selectedDate, which may be null, sets the day the picker starts on.
        picker.setCalendarStringValue(selectedDate)//设定默认选择的日历
                .setCalendarStringPattern("yyyy-MM-dd")
                .setPickerType(DateTimePicker2.DateTimePickerType.Date)//设定选择器的类型
                .setCancelListener(cancelListener)
                .show();
    }
}
