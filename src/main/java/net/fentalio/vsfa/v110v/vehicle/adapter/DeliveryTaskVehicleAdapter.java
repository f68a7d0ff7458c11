/*
 * Lists vehicle numbers and marks the selected vehicle with a white background, and every other
 * vehicle with light grey.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.VehicleInfoEntity;

public class DeliveryTaskVehicleAdapter extends BaseAdapterEx2<VehicleInfoEntity> {



    public DeliveryTaskVehicleAdapter(Context context, List<VehicleInfoEntity> carInfos) {
        super(context, R.layout.order_choose_brand_or_serise_item, carInfos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, VehicleInfoEntity item) {
        final TextView txvName = (TextView) convertView.findViewById(R.id.txvName);
        txvName.setText(TextUtils.valueOfNoNull(item.getVehicleNumber()));

        // The highlight comes only from the entity flag, so the caller must change the flags and
        // refresh the list to move the selection.
        if (item.isSelected()) {
            convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        }
        return convertView;
    }

    /**
     * Delegates unchanged to the base filtering.
     */
    @Override
    protected List<VehicleInfoEntity> performFiltering(List<VehicleInfoEntity> allItems, CharSequence constraint, Object... params) {
        return super.performFiltering(allItems, constraint, params);
    }
}
