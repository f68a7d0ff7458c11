/*
 * Fills each delivery task row with the person, status, vehicle, customer and order counts, the
 * order sum with a money unit, and the planned date.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskListEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class DeliveryTaskListApater extends BaseAdapterEx3<DeliveryTaskListEntity> {

    public DeliveryTaskListApater(Context context, int viewId, List<DeliveryTaskListEntity> mDeliveryTaskLists) {
        super(context, viewId, mDeliveryTaskLists);
    }


    @Override
    public void convertView(ViewHolder viewHolder, DeliveryTaskListEntity itemBean) {
        viewHolder.getTextView(R.id.tvDeliveryPersonName).setText(TextUtils.valueOfNoNull(itemBean.DeliveryPersonName));
        viewHolder.getTextView(R.id.tvStatus).setText(TextUtils.valueOfNoNull(itemBean.Status));
        viewHolder.getTextView(R.id.tvVehicleNumber).setText(TextUtils.valueOfNoNull(itemBean.VehicleNumber));
        viewHolder.getTextView(R.id.tvCustomerNum).setText(TextUtils.valueOfNoNull(itemBean.CustomerNum));
        // A null order count becomes an empty string before NumberUtils.getInt formats it.
        viewHolder.getTextView(R.id.tvOrder).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(itemBean.OrderNum)));
        // A blank sum leaves the cell empty rather than showing the money unit alone.
        viewHolder.getTextView(R.id.tvOrderSum).setText(TextUtils.isEmptyOrOnlyWhiteSpace(itemBean.OrderSum)?"" : (NumberUtils.getPrice(itemBean.OrderSum) + mContext.getString(R.string.label_Money_unit)));
        // The stored date-time is rewritten to a date-only "yyyy-MM-dd" string.
        viewHolder.getTextView(R.id.tvPlanDateTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(TextUtils.valueOfNoNull(itemBean.PlanDateTime) ,"yyyy-MM-dd"));
    }
}
