/*
 * Tree node that inflates the same layout as the special-price SKU row but binds nothing to it, so
 * each row shows only what the layout itself holds.
 */
package net.fentalio.vsfa.v132v.promotion;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;

public class PromotionViewNode_1_Group extends NLevelRecyclerTreeView.NLevelTreeNode2 {

    @Override
    public int getViewLayoutResourceId() {
        return R.layout.promotion_type_0301_tejia;
    }

    @Override
    public void convertView(@NonNull NLevelRecyclerTreeView.NLevelTreeNodeAdapter adapter, @NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {

    }
}
