/*
 * Shows delivery orders as rows that can be selected by tapping the row or its check box.
 * Selection lives in a map keyed by delivery order ID, which outlives row recycling and filtering.
 * Each toggle updates both the entity's selected flag and the map, then runs the optional change
 * listener. On every bind the map alone decides the checked state. performFiltering narrows rows
 * by order number, order ID, customer name or pinyin match. When selection is disabled, the check
 * box is hidden and the row tap is cleared.
 */
package net.fentalio.vsfa.v111v.ordertask.adapter;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskOrderEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class OrderTaskOrderAdapter extends BaseAdapterEx3<DeliveryTaskOrderEntity> {
    /**
     * This is the live map itself: the getter returns it and the setter replaces it without
     * copying, so outside changes show up on the next bind. Orders that share a delivery order ID
     * share one entry, so checking one shows both as checked.
     */
    private Map<String, DeliveryTaskOrderEntity> mSelectedOrderMap = new HashMap<>();
    /**
     * Runs after each toggle with no arguments. Callers read getSelectedOrderMap to see the new
     * selection.
     */
    private Runnable mSelectedOrderOnChangedListener;


    public OrderTaskOrderAdapter(Context context, List<DeliveryTaskOrderEntity> dataSource) {
        super(context, R.layout.order_task_item,dataSource);
    }

    /** false: rows only show the orders (no check box, tapping a row selects nothing). */
    private boolean mIsCanSelect = true;

    public OrderTaskOrderAdapter(Context context, List<DeliveryTaskOrderEntity> dataSource, boolean isCanSelect) {
        this(context, dataSource);
        mIsCanSelect = isCanSelect;
    }

    @Override
    public void convertView(@NonNull final ViewHolder viewHolder, @NonNull final DeliveryTaskOrderEntity item) {
        // A new listener is attached on every bind and captures the current item and holder. A
        // recycled row therefore toggles the order it now shows, not one it showed before.
        viewHolder.getView(R.id.llRootLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(item.isSelected()){
                    viewHolder.getCheckBox(R.id.cbSelect).setChecked(false);
                    item.setSelected(false);
                    mSelectedOrderMap.remove(item.getDeliveryOrderID());
                }else{
                    viewHolder.getCheckBox(R.id.cbSelect).setChecked(true);
                    item.setSelected(true);
                    mSelectedOrderMap.put(item.getDeliveryOrderID(),item);
                }
                if(mSelectedOrderOnChangedListener != null){
                    mSelectedOrderOnChangedListener.run();
                }
            }
        });
        viewHolder.getTextView(R.id.txvCustomerName).setText(TextUtils.valueOfNoNull(item.getCustomerName()));
        viewHolder.getTextView(R.id.txvCustomerLocation).setText(TextUtils.valueOfNoNull(item.getBlockName()));
        viewHolder.getTextView(R.id.txvCustomerAddress).setText(TextUtils. valueOfNoNull(item.getAddress()));
        viewHolder.getTextView(R.id.txvOrderNumber).setText(TextUtils.valueOfNoNull(item.getOrderNumber()));
        viewHolder.getTextView(R.id.txvOrderTotal).setText(NumberUtils.getPrice(Double.valueOf(item.getTotalSum())) + TextUtils.getString(R.string.label_Money_unit));
        viewHolder.getTextView(R.id.txvProductVolume).setText(NumberUtils.getPrice(Double.valueOf(item.getVolume()))+"m³");
        viewHolder.getTextView(R.id.txvProductWeight).setText(NumberUtils.getPrice(Double.valueOf(item.getWeight()))+"Kg");
        // By the time this runs, the click has already flipped the box. setChecked then restates
        // the state from the entity flag, which keeps the box, the flag and the map in step.
        viewHolder.getCheckBox(R.id.cbSelect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(item.isSelected()){
                    viewHolder.getCheckBox(R.id.cbSelect).setChecked(false);
                    item.setSelected(false);
                    mSelectedOrderMap.remove(item.getDeliveryOrderID());
                }else{
                    viewHolder.getCheckBox(R.id.cbSelect).setChecked(true);
                    item.setSelected(true);
                    mSelectedOrderMap.put(item.getDeliveryOrderID(),item);
                }
                if(mSelectedOrderOnChangedListener != null){
                    mSelectedOrderOnChangedListener.run();
                }
            }
        });
        // The map, not the entity's flag, is the source of truth. An order checked before a filter
        // or a setSelectedOrderMap call shows as checked when it is bound again.
        if(mSelectedOrderMap.get(item.getDeliveryOrderID()) == null){
            item.setSelected(false);
            viewHolder.getCheckBox(R.id.cbSelect).setChecked(false);
        }else{
            item.setSelected(true);
            viewHolder.getCheckBox(R.id.cbSelect).setChecked(true);
        }
        // This runs after both listeners are attached, so it removes the row listener set above.
        // The check box listener stays, but the box is gone.
        if (!mIsCanSelect) {
            viewHolder.getCheckBox(R.id.cbSelect).setVisibility(View.GONE);
            viewHolder.getView(R.id.llRootLayout).setOnClickListener(null);
        }
    }

    public Map<String, DeliveryTaskOrderEntity> getSelectedOrderMap() {
        return mSelectedOrderMap;
    }

    public void setSelectedOrderMap(Map<String, DeliveryTaskOrderEntity> selectedOrderMap) {
        mSelectedOrderMap = selectedOrderMap;
    }

    @Override
    protected List<DeliveryTaskOrderEntity> performFiltering(@NonNull List<DeliveryTaskOrderEntity> dataSource, CharSequence constraint, Object... params)
    {
        // A blank constraint returns the source list itself, not a copy.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(constraint))return dataSource;
        List<DeliveryTaskOrderEntity> result = new ArrayList<>();
        String constraintN = TextUtils.valueOfNoNull(constraint);
        for(DeliveryTaskOrderEntity item : dataSource){
            String itemTextN = TextUtils.valueOfNoNull(item.getOrderNumber());
            String customerNameN = TextUtils.valueOfNoNull(item.getCustomerName());
            String deliveryOrderIdN = TextUtils.valueOfNoNull(item.getDeliveryOrderID());
            // Order number and ID match as case-sensitive substrings, so "A12" matches "SOA123"
            // but "a12" does not. The customer name matches ignoring case or through
            // HanziToPinyinUtils.
            if(itemTextN.contains(constraintN)
                    || deliveryOrderIdN.contains(constraintN)
                    || TextUtils.containsIgnoreCase(customerNameN,constraintN)
                    || HanziToPinyinUtils.matchKeyWord2PinYin(customerNameN,constraintN,7))result.add(item);
        }
        return result;
    }

    /**
     * Replaces any earlier listener. Passing null stops notifications.
     */
    public void setOnSelectedOrderChangedListener(Runnable listener){
        mSelectedOrderOnChangedListener = listener;
    }
}
