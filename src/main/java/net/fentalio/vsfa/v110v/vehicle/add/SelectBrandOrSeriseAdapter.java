/*
 * Adapter for a list of brand or series tree nodes that highlights one selected row and can show a
 * product count under each name. When a count map is set, the row at position 0 shows the total
 * stored under ALL_BELONG_KEY, and every other row shows the sum over its node and all its
 * descendants. Without a map, only names appear. setSelected and setProductBelongKeyAndCountMap
 * only store values, which rows use when they are next bound.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.content.Context;
import android.text.Html;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;

public class SelectBrandOrSeriseAdapter extends BaseAdapterEx3<SCM05_LesseeTreeEntity>
{
    /**
     * Map key whose count is shown for the first row instead of a subtree sum.
     */
    public static final String ALL_BELONG_KEY = "全部品类数量";
    private int mSelectedIndex = 0;
    private Map<String, Integer> mProductBelongKeyAndCountMap;

    public SelectBrandOrSeriseAdapter(Context context, List<SCM05_LesseeTreeEntity> list)
    {
        super(context, R.layout.order_choose_brand_or_serise_item, list);
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull SCM05_LesseeTreeEntity brandOrSerise)
    {
        if(mProductBelongKeyAndCountMap == null)
            holder.getTextView(R.id.txvName).setText(brandOrSerise.getNodeName());
        else
        {
            int totalCountIncludeChild = holder.position == 0 ? Utils.obj2int(mProductBelongKeyAndCountMap.get(ALL_BELONG_KEY)) : getTotalCountIncludeChildByBelongKey(brandOrSerise);
            // A zero or negative total shows as plain text with (0); a positive total is rendered
            // from HTML with the count in red.
            if (totalCountIncludeChild <= 0)
                holder.getTextView(R.id.txvName).setText(String.format("%s\n(0)", brandOrSerise.getNodeName()));
            else
                holder.getTextView(R.id.txvName).setText(Html.fromHtml(String.format("%s<br/><font color='red'>(%d)</font>", brandOrSerise.getNodeName(), totalCountIncludeChild)));
        }
        // The selection is compared with the adapter position, so the stored index must refer to
        // the displayed list.
        if (mSelectedIndex == holder.position)
        {
            holder.convertView.setBackgroundColor(ResourceUtils.getColor(R.color.text_color_white));
            holder.getTextView(R.id.txvName).setTextColor(ResourceUtils.getColor(R.color.status_color_light_green));
        }
        else
        {
            holder.convertView.setBackgroundColor(ResourceUtils.getColor(R.color.groups_bg_color));
            holder.getTextView(R.id.txvName).setTextColor(ResourceUtils.getColor(R.color.text_color_drak_more_gray));
        }
    }

    /**
     * Recursive sum over a node and its descendants: a brand counted 3 with children counted 2 and
     * 0 gives 5. A null child list ends the recursion for that node.
     */
    private int getTotalCountIncludeChildByBelongKey(SCM05_LesseeTreeEntity brand)
    {
        int result = Utils.obj2int(mProductBelongKeyAndCountMap.get(brand.getNodeKey()));
        List<SCM05_LesseeTreeEntity> childs = brand.getChilds();
        if(childs != null)
        {
            for(SCM05_LesseeTreeEntity child: childs)
            {
                result += getTotalCountIncludeChildByBelongKey(child);
            }
        }
        return result;
    }

    @Override
    protected List<SCM05_LesseeTreeEntity> performFiltering(@NonNull List<SCM05_LesseeTreeEntity> originalList, CharSequence cs, Object... params)
    {
        return super.performFiltering(originalList, cs, params);
    }

    public void setSelected(int index)
    {
        mSelectedIndex = index;
    }

    public void setProductBelongKeyAndCountMap(Map<String, Integer> productBelongKeyAndCountMap)
    {
        this.mProductBelongKeyAndCountMap = productBelongKeyAndCountMap;
    }
}
