/*
 * Fills the location strip of a list row: address, distance text and an optional share button, for
 * three entity types. Each public overload pulls out the name, address, coordinates and formatted
 * distance, then calls the private overload. That overload makes the address and distance views
 * open the map point and makes the share button share it.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MapUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitItemEntity;

public class CustomerListItemLocationBar
{
    public static void convertView(@NonNull Context context,@NonNull BaseAdapterEx3.ViewHolder viewHolder, @NonNull CustomerEntity entity)
    {
        convertView(context, viewHolder,
                    entity.getCustomerName(),
                    entity.getAddress(),
                    getDistanceDisplayString(entity.getDistance(), entity.getDirection()),
                    entity.getLNG(),
                    entity.getLAT());
    }

    private static void convertView(Context context,BaseAdapterEx3.ViewHolder viewHolder,String customerName,String address,String distance,String lng,String lat){
        //显示或不显示分享
        if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("CustomerListItemLocationBarShareBtn",true)) {
            viewHolder.getView(R.id.splitline).setVisibility(View.VISIBLE);
            viewHolder.getView(R.id.btnShare).setVisibility(View.VISIBLE);
            // Null name or coordinates are replaced through valueOfNoNull before sharing.
            viewHolder.getView(R.id.btnShare).setOnClickListener(new OnNoRepeatClickListener(v ->{
                MapUtils.shareOnePoint(context, TextUtils.valueOfNoNull(customerName),TextUtils.valueOfNoNull(lng),TextUtils.valueOfNoNull(lat));
            }));
        }
        // One listener is shared by the address and distance views, so both open the same point.
        OnNoRepeatClickListener showOnMapOnClickListener = new OnNoRepeatClickListener(v ->{
            MapUtils.showOnePointOnMap(context, TextUtils.valueOfNoNull(customerName),TextUtils.valueOfNoNull(lng),TextUtils.valueOfNoNull(lat));
        });
        viewHolder.getTextView(R.id.tv_adress).setText(address);
        viewHolder.getTextView(R.id.tv_adress).setOnClickListener(showOnMapOnClickListener);
        viewHolder.getTextView(R.id.tv_distance).setText(distance);
        viewHolder.getTextView(R.id.tv_distance).setOnClickListener(showOnMapOnClickListener);
    }

    public static void convertView(@NonNull Context context,@NonNull BaseAdapterEx3.ViewHolder viewHolder, @NonNull WorkCustomerEntity entity)
    {
        convertView(context,viewHolder,
                    entity.getCustomerName(),
                    entity.getAddress(),
                    getDistanceDisplayString(entity.getDistance(), entity.getDirection()),
                    entity.getLNG(),
                    entity.getLAT());
    }

    public static void convertView(Context context,BaseAdapterEx3.ViewHolder viewHolder,TodayVisitItemEntity entity){
        convertView(context,viewHolder,
                entity.getCustomerName(),
                entity.getAddress(),
                getDistanceDisplayString(entity.getDistance(), entity.getDirection()),
                entity.getLNG(),
                entity.getLAT());
    }


    /**
     * -1 marks an unknown distance. Values above 1000 metres show whole kilometres, truncated:
     * 2750 gives 2 km. Exactly 1000 gives 1000 m, and 999.9 gives 999 m. Other negative values are
     * formatted as metres.
     */
    public static String getDistanceDisplayString(double distance,String direction)
    {
        if(distance == -1){
            return TextUtils.getString(R.string.label_todayvisit_unknown_distance);
        }
        //如果距离超过1000米，则只显示千米，不显示米，方便用户分辨远近
        else if(distance > 1000){
            return TextUtils.getString(R.string.info_distance_diff_direction_km, direction, (int) (distance/1000));
        }else{
            return TextUtils.getString(R.string.info_distance_diff_direction_m, direction, (int) distance);
        }
    }
}
