/*
 * Shows config tree nodes by name and highlights a row when its position matches the index stored
 * by setSelected or when the node reports isSelect. Highlighted rows get a white background and
 * green text, and all other rows get gray.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.ConfigTreeNodeEntity;

public class VehicleSelectBrandOrSeriseAdapter extends BaseAdapterEx2<ConfigTreeNodeEntity> {
    /**
     * -1 matches no position, so until setSelected is called only isSelect controls the highlight.
     */
    private int mSelectedIndex = -1;
    private Context mContext;

    public VehicleSelectBrandOrSeriseAdapter(Context context, List<ConfigTreeNodeEntity> objects) {
        super(context, R.layout.order_choose_brand_or_serise_item, objects);
        this.mContext=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, ConfigTreeNodeEntity item) {
        TextView txvName = (TextView) convertView.findViewById(R.id.txvName);
        txvName.setText(item.getNodeName());
        // Either condition is enough, so the index and the nodes' own flags can highlight several
        // rows at once.
        if (mSelectedIndex == position || item.isSelect()) {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.text_color_white));
            txvName.setTextColor(mContext.getResources().getColor(R.color.status_color_light_green));

        } else {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.bg_color_light_more_gray));
            txvName.setTextColor(mContext.getResources().getColor(R.color.text_color_drak_more_gray));
        }
        return convertView;
    }

    @Override
    protected List<ConfigTreeNodeEntity> performFiltering(List<ConfigTreeNodeEntity> runtimeDataList, CharSequence newText, Object... fixedParameters) {
        // Filtering is passed to the base class unchanged.
        return super.performFiltering(runtimeDataList, newText, fixedParameters);

    }

    /**
     * Only stores the index; rows show the new highlight the next time getView runs for them.
     */
    public void setSelected(int selectedIndex) {
        this.mSelectedIndex = selectedIndex;
    }
}
