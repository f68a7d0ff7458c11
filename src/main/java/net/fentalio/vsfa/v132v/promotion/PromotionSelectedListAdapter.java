package net.fentalio.vsfa.v132v.promotion;

import android.content.Context;

import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;

/**
 * Tree-node adapter with only the context constructor and no behaviour of its own.
 */
public class PromotionSelectedListAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter2
{
    public PromotionSelectedListAdapter(Context context)
    {
        super(context);
    }
}
