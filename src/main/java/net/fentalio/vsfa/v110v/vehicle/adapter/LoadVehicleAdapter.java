/*
 * Shows loaded-vehicle entities in an auto-complete dropdown. Each row displays the vehicle
 * number, and choosing a row fills the input box with that same number.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.LoadVehicleEntity;

public class LoadVehicleAdapter extends BaseAdapterEx2<LoadVehicleEntity>
{
    public LoadVehicleAdapter(Context context, List<LoadVehicleEntity> dataList)
    {
        // The layout passed here must contain a TextView with the id android.R.id.text1, because
        // getView looks up that id on every row.
        super(context, R.layout.auto_complete_list_item,dataList);
    }

    @Override
    public CharSequence convertResultToStringEx(LoadVehicleEntity data)
    {
        return data.getVehicleNumber();//这里可设置选择列表中的一个值显示到输入框
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LoadVehicleEntity data)
    {
        TextView txvVehicleNumber = (TextView) convertView.findViewById(android.R.id.text1);
        txvVehicleNumber.setText(data.getVehicleNumber());
        return convertView;
    }
}
