/*
 * Fills one list row per delivery task with its number, status, vehicle, order sum, customer count
 * and plan date, plus a nested list of detail rows. The status text color is chosen from the
 * status key. The row view is recycled, and the detail rows stay inside layoutDeliveryItems
 * between binds. So each bind first hides every existing detail row, then shows or inflates
 * exactly as many as the current entity has entries in DeliveryTaskDetails.
 */
package net.fentalio.vsfa.v111v.ordertask.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v111v.ordertask.entity.DeliveryTaskListEntity;

public class OrderTaskListApater extends BaseAdapterEx3<DeliveryTaskListEntity> {
    public OrderTaskListApater(Context context, List<DeliveryTaskListEntity> list) {
        super(context, R.layout.order_task_list_item, list);
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull DeliveryTaskListEntity deliveryTaskListEntity) {
        holder.getTextView(R.id.txvTaskNumber).setText(TextUtils.valueOfNoNull(deliveryTaskListEntity.DeliveryTaskNumber));
        holder.getTextView(R.id.tvStatus).setText(TextUtils.valueOfNoNull(deliveryTaskListEntity.Status));
        // A null StatusKey becomes an empty string and takes the default branch, as does "01" or
        // any unlisted key. Every branch sets a color, so a recycled row never keeps the previous
        // task's status color.
        switch (TextUtils.valueOfNoNull(deliveryTaskListEntity.StatusKey)) {
            case "02":
                holder.getTextView(R.id.tvStatus).setTextColor(ResourceUtils.getColor(R.color.primary_button_text_color_secondary));
                break;
            case "03":
                holder.getTextView(R.id.tvStatus).setTextColor(ResourceUtils.getColor(R.color.text_color_light_gray));
                break;
            case "04":
                holder.getTextView(R.id.tvStatus).setTextColor(ResourceUtils.getColor(R.color.text_color_dark_red));
                break;
            case "01":
            default:
                holder.getTextView(R.id.tvStatus).setTextColor(ResourceUtils.getColor(R.color.text_color_light_black));
                break;
        }
        holder.getTextView(R.id.tvVehicleNumber).setText(TextUtils.valueOfNoNull(deliveryTaskListEntity.VehicleNumber));
        // A null, empty or whitespace-only OrderSum shows an empty cell. Any other value is
        // formatted by NumberUtils.getPrice and followed by the localized money unit label.
        holder.getTextView(R.id.tvOrderSum).setText(TextUtils.isEmptyOrOnlyWhiteSpace(deliveryTaskListEntity.OrderSum) ? "" : (NumberUtils.getPrice(deliveryTaskListEntity.OrderSum) + mContext.getString(R.string.label_Money_unit)));
        holder.getTextView(R.id.tvCustomerNum).setText(TextUtils.valueOfNoNull(deliveryTaskListEntity.CustomerNum));
        // A null PlanDateTime reaches the converter as an empty string. Any other value is
        // reformatted to a date-only yyyy-MM-dd string.
        holder.getTextView(R.id.tvPlanDateTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(TextUtils.valueOfNoNull(deliveryTaskListEntity.PlanDateTime), "yyyy-MM-dd"));

        ViewGroup layoutDeliveryItems = (ViewGroup)holder.getView(R.id.layoutDeliveryItems);
        // The hide pass must come before the fill pass. For example, a row that last showed 3
        // details and now binds a task with 1 would otherwise keep 2 stale detail rows visible.
        for(int i = 0; i < layoutDeliveryItems.getChildCount(); i++) {
            View childView = layoutDeliveryItems.getChildAt(i);
            childView.setVisibility(View.GONE);
        }
        List<DeliveryTaskListEntity.DeliveryTask> deliveryTasks = deliveryTaskListEntity.DeliveryTaskDetails;
        // A null or empty detail list leaves every child hidden, so the nested area shows nothing.
        if(deliveryTasks != null && !deliveryTasks.isEmpty()) {
            for (int i = 0; i < deliveryTaskListEntity.DeliveryTaskDetails.size(); i++) {
                // Reuse existing child rows, inflating new ones only when needed
                View childView = layoutDeliveryItems.getChildAt(i);
                // Children are only ever appended, so getChildAt(i) returns null only when the
                // child count equals i. The new view therefore lands at index i.
                if(childView == null) {
                    // The view is inflated without a parent, so the container's default layout
                    // parameters apply when it is added.
                    childView = mInflater.inflate(R.layout.order_task_list_item_load_item, null);
                    layoutDeliveryItems.addView(childView);
                }
                // This undoes the GONE set in the hide pass, for both reused and freshly inflated
                // children.
                childView.setVisibility(View.VISIBLE);
                DeliveryTaskListEntity.DeliveryTask deliveryTask = deliveryTaskListEntity.DeliveryTaskDetails.get(i);
                ((TextView)childView.findViewById(R.id.txvNumber)).setText(deliveryTask.PlanNumber);
                ((TextView)childView.findViewById(R.id.txvWarehouseName)).setText(deliveryTask.WarehouseName);
                ((TextView)childView.findViewById(R.id.txvLoadStatus)).setText(deliveryTask.LoadVehicleStatus);
            }
        }
    }
}
