/*
 * Lists the orders of a delivery task with an optional checkbox per row. Selection is kept in a
 * map keyed by order number rather than in the views, so when a row view is reused, convertView
 * restores the check state from that map. A tap on the row or on the checkbox toggles the entity
 * flag, the checkbox and the map in the same way, then calls the SelectOrderListener so the owner
 * can refresh. Callers read the live map with getSelectedOrderMap or replace it with
 * setSelectedOrderMap, and a replacement takes effect on the next bind.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskOrderEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class DeliveryTaskOrderAdapter extends BaseAdapterEx3<DeliveryTaskOrderEntity> {

    /**
     * Optional; it stays null until the setter is called, and every call is guarded.
     */
    private SelectOrderListener mSelectOrderListener;

    /**
     * 是否显示每一行订单的checkbox
     */
    private final boolean isCbSelectShow;

    public interface SelectOrderListener{
        void updateOrderList();
    }

    /***
     * 已选中的订单集合
     */
    private Map<String, DeliveryTaskOrderEntity> mSelectedOrderMap = new HashMap<String, DeliveryTaskOrderEntity>();


    public DeliveryTaskOrderAdapter(Context context, List<DeliveryTaskOrderEntity> mDeliveryTaskOrderEntities, boolean isCbSelectShow) {
        super(context, R.layout.deliverytask_order_item, mDeliveryTaskOrderEntities);
        this.isCbSelectShow = isCbSelectShow;
    }

    @Override
    public void convertView(@NonNull final ViewHolder viewHolder, @NonNull final DeliveryTaskOrderEntity itemBean) {
        // Tapping the row toggles selection even when the checkbox is hidden.
        viewHolder.getView(R.id.llRootLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entity flag decides which way the toggle goes. The checkbox, flag and map
                // are then changed together so they stay in agreement.
                if(itemBean.isSelected()){
                    viewHolder.getCheckBox(R.id.cbSelect).setChecked(false);
                    itemBean.setSelected(false);
                    mSelectedOrderMap.remove(itemBean.getOrderNumber());
                }else {
                    viewHolder.getCheckBox(R.id.cbSelect).setChecked(true);
                    itemBean.setSelected(true);
                    mSelectedOrderMap.put(itemBean.getOrderNumber(),itemBean);
                }
                if (mSelectOrderListener != null) {
                    mSelectOrderListener.updateOrderList();
                }
            }
        });

        viewHolder.getTextView(R.id.txvCustomerName).setText(TextUtils.valueOfNoNull(itemBean.getCustomerName()));
        viewHolder.getTextView(R.id.txvCustomerLocation).setText(TextUtils.valueOfNoNull(itemBean.getBlockName()));
        viewHolder.getTextView(R.id.txvCustomerAddress).setText(TextUtils.valueOfNoNull(itemBean.getAddress()));
        viewHolder.getTextView(R.id.txvOrderNumber).setText(TextUtils.valueOfNoNull(itemBean.getOrderNumber()));
        // Volume and weight are parsed from strings as doubles and formatted with
        // NumberUtils.getPrice, then given cubic-metre and kilogram suffixes.
        viewHolder.getTextView(R.id.txvProductVolume).setText(NumberUtils.getPrice(Double.valueOf(itemBean.getVolume())) +"m\u00B3");
        viewHolder.getTextView(R.id.txvProductWeight).setText(NumberUtils.getPrice(Double.valueOf(itemBean.getWeight())) +"Kg");
        viewHolder.getCheckBox(R.id.cbSelect).setVisibility(isCbSelectShow?View.VISIBLE:View.GONE);
        // Same toggle as the row tap. Setting checked here keeps the box in line with the flag
        // after the click.
        viewHolder.getCheckBox(R.id.cbSelect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(itemBean.isSelected()){
                    viewHolder.getCheckBox(R.id.cbSelect).setChecked(false);
                    itemBean.setSelected(false);
                    mSelectedOrderMap.remove(itemBean.getOrderNumber());
                }else {
                    viewHolder.getCheckBox(R.id.cbSelect).setChecked(true);
                    itemBean.setSelected(true);
                    mSelectedOrderMap.put(itemBean.getOrderNumber(),itemBean);
                }
                if (mSelectOrderListener != null) {
                    mSelectOrderListener.updateOrderList();
                }
            }
        });
        // The map is the source of truth: on every bind the entity flag and checkbox are
        // overwritten from it, so stale flags on reused views are corrected.
        if (mSelectedOrderMap.get(itemBean.getOrderNumber()) == null) {
            itemBean.setSelected(false);
            viewHolder.getCheckBox(R.id.cbSelect).setChecked(false);
        } else {
            itemBean.setSelected(true);
            viewHolder.getCheckBox(R.id.cbSelect).setChecked(true);
        }
    }

    public SelectOrderListener getSelectOrderListener() {
        return mSelectOrderListener;
    }

    public void setSelectOrderListener(SelectOrderListener mSelectOrderListener) {
        this.mSelectOrderListener = mSelectOrderListener;
    }

    /**
     * Returns the adapter's own map, so changes the caller makes are seen on the next bind.
     */
    public Map<String, DeliveryTaskOrderEntity> getSelectedOrderMap() {
        return mSelectedOrderMap;
    }

    /**
     * Replaces the selection set. Rows already drawn change only when they are bound again.
     */
    public void setSelectedOrderMap(Map<String, DeliveryTaskOrderEntity> selectedOrderMap) {
        mSelectedOrderMap = selectedOrderMap;
    }
}
