/*
 * Lists warehouses as single text rows showing each warehouse name. Each row view is tagged with
 * its WareHouseEntity, so the entity can be read back from the view with getTag().
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;

public class SelectWareHouseAdapter extends BaseAdapterEx2<WareHouseEntity> {
    public SelectWareHouseAdapter(Context context, List<WareHouseEntity> data) {
        super(context, R.layout.item_view_only_text, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, WareHouseEntity data) {
        ((TextView) convertView).setText(data.getWarehouseName());
        convertView.setTag(data);
        return convertView;
    }
}
