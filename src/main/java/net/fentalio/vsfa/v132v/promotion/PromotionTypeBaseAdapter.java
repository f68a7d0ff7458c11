/*
 * Adapter for the promotion dialog's tree lists that keeps a non-null reference to its owning
 * dialog and takes that dialog's context for the base tree-node adapter.
 */
package net.fentalio.vsfa.v132v.promotion;

import androidx.annotation.NonNull;

import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;

public class PromotionTypeBaseAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter2{
    @NonNull
    protected final PromotionTypeBaseDialog mDialog;

    public PromotionTypeBaseAdapter(@NonNull PromotionTypeBaseDialog dialog) {
        super(dialog.getContext());
        mDialog = dialog;
    }

    @NonNull
    public PromotionTypeBaseDialog getDialog() {
        return mDialog;
    }

}
