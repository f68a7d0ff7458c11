/*
 * Header node of the promotion tree that shows one promotion's type, name and date range, and
 * forwards taps on its edit button to the Runnable given when it was built. It is expanded from
 * construction, so its children show at once.
 */
package net.fentalio.vsfa.v132v.promotion;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;

public class PromotionViewNode_0_Rule extends NLevelRecyclerTreeView.NLevelTreeNode2 {
    private final MS531_SalesPromotionEntity mMs531Entity;
    private final Runnable mOnEditor;

    public PromotionViewNode_0_Rule(String id, MS531_SalesPromotionEntity ms531Entity, Runnable onEditor) {
        setID(id);
        // Starting expanded means the children under this rule are listed without a tap.
        setIsExpanded(true);
        mMs531Entity = ms531Entity;
        mOnEditor = onEditor;
    }

    @Override
    public int getViewLayoutResourceId() {
        return R.layout.promotion_selected_list_item_0_rule;
    }

    @Override
    public void convertView(@NonNull NLevelRecyclerTreeView.NLevelTreeNodeAdapter adapter, @NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
        holder.getTextView(R.id.txvType).setText(getMs531Entity().getPromotionTypeName());
        // 按促销类型切换类型标签背景的显示级别
        switch (getMs531Entity().getPromotionType()){
            case "01":
                holder.getTextView(R.id.txvType).getBackground().setLevel(1);
                break;
            case "02":
                holder.getTextView(R.id.txvType).getBackground().setLevel(3);
                break;
            case "03":
                holder.getTextView(R.id.txvType).getBackground().setLevel(4);
                break;
            default:
                holder.getTextView(R.id.txvType).getBackground().setLevel(2);
                break;
        }

        holder.getTextView(R.id.txvName).setText(getMs531Entity().getActivityName());
        // The node does no editing itself; it only runs the callback from the constructor.
        holder.getView(R.id.btnEditor).setOnClickListener(v -> mOnEditor.run());

        // Only the first ten characters of the start and end values are passed to the format
        // string.
        String time = String.format(TextUtils.getString(R.string.z1076),
                TextUtils.substringSafely(getMs531Entity().getStartDate(),10),
                TextUtils.substringSafely(getMs531Entity().getEndDate(),10));
        holder.getTextView(R.id.txvTime).setText(time);
    }

    public MS531_SalesPromotionEntity getMs531Entity() {
        return mMs531Entity;
    }
}
