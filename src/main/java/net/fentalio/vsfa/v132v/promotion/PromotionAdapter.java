/*
 * Tree-node recycler adapter for promotions; both constructors only pass through to
 * NLevelTreeNodeAdapter2, one with an initial node list.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.content.Context;

import java.util.List;

import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;

public class PromotionAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter2
{
    public PromotionAdapter(Context context)
    {
        super(context);
    }

    public PromotionAdapter(Context context, List<NLevelRecyclerTreeView.NLevelTreeNode> nodeList)
    {
        super(context, nodeList);
    }
}
