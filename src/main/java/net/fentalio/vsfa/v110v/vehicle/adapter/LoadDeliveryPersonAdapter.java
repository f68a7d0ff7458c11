/*
 * Feeds an auto-complete list of delivery persons and shows only each person's name.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.LoadDeliveryEntity;

public class LoadDeliveryPersonAdapter extends BaseAdapterEx2<LoadDeliveryEntity> {

  public LoadDeliveryPersonAdapter(Context context, List<LoadDeliveryEntity> loadDeliveryEntities) {
    super(context, R.layout.auto_complete_list_item, loadDeliveryEntities);
  }

  @Override
  public CharSequence convertResultToStringEx(LoadDeliveryEntity loadDeliveryEntity) {
    return loadDeliveryEntity.getPersonName();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent, LoadDeliveryEntity loadDeliveryEntity) {
    // Relies on the layout containing a TextView with the platform id text1.
    TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
    textView.setText(loadDeliveryEntity.getPersonName());
    return convertView;
  }
}
