/*
 * Shows each ConfigTreeNodeEntity as a row with its node name and paints the row in one of two
 * color pairs. A row is highlighted when its position equals the index last given to setSelected,
 * or when its entity reports isSelect, so both sources can highlight rows at the same time.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.vsfa.R;

public class VehicleSelectBrandOrSeriseAdapter extends BaseAdapterEx2<ConfigTreeNodeEntity> {

    /**
     * Starts at -1, which matches no position, so only entity flags highlight rows until
     * setSelected is called.
     */
    private int mSelectedIndex = -1;
    private Context mContext;

    public VehicleSelectBrandOrSeriseAdapter(Context context, List<ConfigTreeNodeEntity> templateList) {
        super(context, R.layout.order_choose_brand_or_serise_item, templateList);
        mContext = context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent, ConfigTreeNodeEntity brandOrSeriseEntity) {
        TextView txvName = (TextView) convertView.findViewById(R.id.txvName);
        txvName.setText(brandOrSeriseEntity.getNodeName());
        
        // Both branches set the background and text colors because a recycled row view keeps
        // whatever colors an earlier item gave it.
        if (mSelectedIndex == position || brandOrSeriseEntity.isSelect())
        {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.text_color_white));
            txvName.setTextColor(mContext.getResources().getColor(R.color.status_color_light_green));
        }else{
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.bg_color_light_more_gray));
            txvName.setTextColor(mContext.getResources().getColor(R.color.text_color_drak_more_gray));
        }
        return convertView;
    }
    
    @Override
    protected List<ConfigTreeNodeEntity> performFiltering(List<ConfigTreeNodeEntity> dataWillFilter, CharSequence constraint, Object... keyParams) {
        return super.performFiltering(dataWillFilter, constraint, keyParams);
    }

    /**
     * Only stores the index; a row picks it up the next time getView runs for it.
     */
    public void setSelected(int index){
        mSelectedIndex = index;
    }
}
