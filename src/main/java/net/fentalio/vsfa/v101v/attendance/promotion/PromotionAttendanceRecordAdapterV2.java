/*
 * Shows each attendance record with only its sign time, as HH:mm:ss, and the customer name, using
 * the v2 row layout. There is no flight lookup and no on-duty or off-duty label.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.R;

public class PromotionAttendanceRecordAdapterV2 extends BaseAdapterEx2<MS209_PromotionAttendanceEntity> {

    public PromotionAttendanceRecordAdapterV2(Context context, List<MS209_PromotionAttendanceEntity> objects) {
        super(context, R.layout.promotion_attendance_list_item_v2, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, MS209_PromotionAttendanceEntity entity) {
        TextView tvSignTtime = (TextView) convertView.findViewById(R.id.tvSignTtime);
        try {
            // The stored time must match "yyyy-MM-dd HH:mm:ss SSS". If parsing fails, the time
            // text is cleared instead of leaving the previous row's value.
            tvSignTtime.setText(DateTimeUtils.getFormatedDateTime("HH:mm:ss",
                    DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", entity.getSignTime())));
        } catch (ParseException e) {
            tvSignTtime.setText(null);
            e.printStackTrace();
        }
        ((TextView) convertView.findViewById(R.id.txvCustomerName)).setText(entity.getCustomerName());

        return convertView;
    }


}
