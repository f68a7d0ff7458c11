/*
 * List adapter for choosing a brand or series. Each row shows the node name, and the row at the
 * stored selected index is highlighted with a white background and green text while the other rows
 * are gray.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.ConfigTreeNodeEntity;

public class ApplyLoadingBillBrandOrSeriseAdapter extends BaseAdapterEx2<ConfigTreeNodeEntity>
{
    /**
     * -1 means no row is highlighted, since positions start at 0.
     */
    private int mSelectedIndex = -1;

    public ApplyLoadingBillBrandOrSeriseAdapter(Context context, List<ConfigTreeNodeEntity> items)
    {
        super(context, R.layout.order_choose_brand_or_serise_item, items);
    }

    @Override
    public View getView(int position, View viewRoot, ViewGroup viewGroup, ConfigTreeNodeEntity item)
    {
        TextView txvName = (TextView) viewRoot.findViewById(R.id.txvName);
        txvName.setText(item.getNodeName());
        // Both branches set background and text colors, so a recycled row never keeps a previous
        // highlight.
        if(mSelectedIndex == position)
        {
            viewRoot.setBackgroundColor(ContextCompat.getColor(mContext, R.color.text_color_white));
            txvName.setTextColor(ContextCompat.getColor(mContext, R.color.status_color_light_green));
        }
        else
        {
            viewRoot.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_color_light_more_gray));
            txvName.setTextColor(ContextCompat.getColor(mContext, R.color.text_color_drak_more_gray));
        }
        return viewRoot;
    }

    @Override
    protected List<ConfigTreeNodeEntity> performFiltering(List<ConfigTreeNodeEntity> items, CharSequence constraint, Object... customConditions)
    {
        return super.performFiltering(items, constraint, customConditions);
    }

    /**
     * Only stores the index; the colors change when rows are next bound, so the list must be
     * redrawn for the selection to show.
     */
    public void setSelected(int selectedIndex)
    {
        mSelectedIndex = selectedIndex;
    }
}
