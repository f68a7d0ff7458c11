/*
 * Lists attendance records with sign time, customer name, on-duty or off-duty label and the flight
 * description. Flight details come from a map of flight ID to flight entity that is loaded once in
 * the constructor. getView looks each record's PromotionFlightID up in this map.
 * getAttendanceStatus holds an older on-time, late, early-leave or absent calculation based on the
 * record's MS237 rule. getView never calls it and hides the status view for rows that have a
 * flight.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

public class PromotionAttendanceRecordAdapter extends BaseAdapterEx2<MS209_PromotionAttendanceEntity> {

    /**
     * Filled once in the constructor, so flights changed in the database afterwards are not seen
     * by this adapter.
     */
    private Map<String, MS208_PromotionFlightEntity> mFlightMap = new HashMap<>();

    public PromotionAttendanceRecordAdapter(Context context, List<MS209_PromotionAttendanceEntity> objects) {
        super(context, R.layout.promotion_attendance_list_item, objects);
        mFlightMap.putAll(new MS208_PromotionFlightEntity.DAO(context).getPromotionFlightMap());
    }

    @Deprecated
    private String getAttendanceStatus(MS209_PromotionAttendanceEntity entity, Calendar signTime){
        try {
            if(entity.getMS237_AttendanceCMEntity() == null){
                return null;
            }
            if(signTime == null){
                return null;
            }
            if(entity.getAttendanceType().equals("0")){
                //上班时间
                Calendar attendanceIn = DateTimeUtils.parseAsCalendar("HH:mm", entity.getMS237_AttendanceCMEntity().getAttendanceIn());
                // Only the year, month and day are copied from the sign time, so the rule's parsed
                // hour and minute stay and the comparison uses the sign-in day.
                attendanceIn.set(signTime.get(Calendar.YEAR), signTime.get(Calendar.MONTH), signTime.get(Calendar.DAY_OF_MONTH));

                // 上班旷工
                int lateAbsenteeismDifftime = Utils.obj2int(entity.getMS237_AttendanceCMEntity().getLateAbsenteeismDifftime(), -1);
                Calendar lateAbsenteeismTime = (Calendar) attendanceIn.clone();
                lateAbsenteeismTime.add(Calendar.MINUTE, lateAbsenteeismDifftime);

                // 上班迟到
                int lateDifftime = Utils.obj2int(entity.getMS237_AttendanceCMEntity().getLateDifftime(), -1);
                Calendar lateTime = (Calendar) attendanceIn.clone();
                lateTime.add(Calendar.MINUTE, lateDifftime);

                // Absence is tested before lateness because the absence limit is the wider one,
                // and checking lateness first would label absent sign-ins as late. For example,
                // with in 09:00, late 10 and absent 60, a sign-in at 09:30 is after 09:10 but not
                // after 10:00, so it gives 迟到.
                if(signTime.after(lateAbsenteeismTime)){
                    return "旷工";
                }
                if(signTime.after(lateTime)){
                    return "迟到";
                }
            }else{
                //下班时间
                Calendar attendanceOut = DateTimeUtils.parseAsCalendar("HH:mm", entity.getMS237_AttendanceCMEntity().getAttendanceOut());
                attendanceOut.set(signTime.get(Calendar.YEAR), signTime.get(Calendar.MONTH), signTime.get(Calendar.DAY_OF_MONTH));

                // 下班旷工
                int leaveAbsenteeismDifftime = Utils.obj2int(entity.getMS237_AttendanceCMEntity().getLeaveAbsenteeismDifftime(), -1);
                Calendar leaveAbsenteeismTime = (Calendar) attendanceOut.clone();
                // Off-duty thresholds are subtracted from the end time. With out 18:00, leave 15
                // and absent 60, a sign-out at 17:30 is not before 17:00 but is before 17:45, so
                // it gives 早退.
                leaveAbsenteeismTime.add(Calendar.MINUTE, -leaveAbsenteeismDifftime);

                // 下班早退
                int lateDifftime = Utils.obj2int(entity.getMS237_AttendanceCMEntity().getLeaveDifftime(), -1);
                Calendar leaveTime = (Calendar) attendanceOut.clone();
                leaveTime.add(Calendar.MINUTE, -lateDifftime);

                if(signTime.before(leaveAbsenteeismTime)){
                    return "旷工";
                }
                if(signTime.before(leaveTime)){
                    return "早退";
                }
            }
            return "正常";
        } catch (Exception e) {
            LogEx.w(this.mContext.getClass().getSimpleName(), e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, MS209_PromotionAttendanceEntity entity) {
        // The stored time is parsed with the pattern "yyyy-MM-dd HH:mm:ss SSS" and shown to the
        // minute in a 年/月/日 layout. If parsing fails, the text is cleared.
        TextView tvSignTtime = (TextView) convertView.findViewById(R.id.tvSignTtime);
        try {
            tvSignTtime.setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日 HH:mm",
                    DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", entity.getSignTime())));
        } catch (ParseException e) {
            tvSignTtime.setText(null);
            e.printStackTrace();
        }
        ((TextView) convertView.findViewById(R.id.txvCustomerName)).setText(entity.getCustomerName());
        ((TextView) convertView.findViewById(R.id.tvAttendanceType)).setText(entity.getAttendanceTypeValue());

        MS208_PromotionFlightEntity promotionFlight = this.mFlightMap.get(entity.getPromotionFlightID());
        // Records whose flight is not in the map clear tvFlight and return here, before
        // tvAttendanceStatus is set.
        if(promotionFlight == null){
            ((TextView)convertView.findViewById(R.id.tvFlight)).setText(null);
            return convertView;
        }
        ((TextView)convertView.findViewById(R.id.tvFlight)).setText(promotionFlight.getFlightDesc());
        // For rows with a flight, the status view is hidden and the deprecated status is not
        // computed.
        convertView.findViewById(R.id.tvAttendanceStatus).setVisibility(View.GONE);
        return convertView;
    }
}
