/*
 * Draws the second-level row of a promotion tree, one per SKU and stock-status pair, with its
 * product image, status label, name and optional stock total. The SKU and the stock-status key are
 * split out of the combined SKU-status string once, in the constructor. The bound holder is
 * remembered so that child unit rows can later ask this row to redraw only its stock count through
 * convertView_StockCount.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class PromotionViewNode_2_SkuStatus extends NLevelRecyclerTreeView.NLevelTreeNode2
{
    /**
     * Kept after binding so convertView_StockCount can redraw the count outside a full bind. It is
     * null until the first convertView call.
     */
    private BaseAdapterEx3.ViewHolder mViewHolder;
    private final String mSku;
    private final String mStockStatusKey;
    private final String mSkuStatus;
    @Nullable
    protected final StockOperationPresentation_MPU mStockOperationPresentation;

    public PromotionViewNode_2_SkuStatus(String pID, String skuStatus, StockOperationPresentation_MPU stockOperationPresentation)
    {
        // The node ID is the parent ID followed by the SKU-status string, so the same SKU status
        // under two parents gets two distinct IDs.
        setID(pID + skuStatus);
        setIsExpanded(true);
        mSkuStatus = skuStatus;
        mSku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
        mStockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);
        mStockOperationPresentation = stockOperationPresentation;
    }

    @Override
    public void convertView(@NonNull NLevelRecyclerTreeView.NLevelTreeNodeAdapter adapter, @NonNull BaseAdapterEx3.ViewHolder viewHolder, @NonNull final NLevelRecyclerTreeView.NLevelTreeNode item)
    {
        mViewHolder = viewHolder;
        // The separator above the row is hidden only for the row at adapter position 0.
        viewHolder.getView(R.id.itemTopLine).setVisibility( viewHolder.position==0?View.GONE:View.VISIBLE);
        ProductImageHelper.showProductImage(getSKU(), (ImageView) viewHolder.getView(R.id.imgProductImage));
        viewHolder.getView(R.id.tvStockStatus).setVisibility(View.VISIBLE);
        StockStatusEnum.initTextView((TextView) viewHolder.getView(R.id.tvStockStatus), this.getStockStatusKey());
        viewHolder.getTextView(R.id.txvName).setText(getName());
        // Tags the count view with this node so convertView_StockCount can tell whether the holder
        // is still showing this row after recycling.
        viewHolder.getTextView(R.id.txvStockCount).setTag(R.id.txvStockCount, this);
        convertView_StockCount();
    }

    public void convertView_StockCount()
    {
        // A child can ask for a refresh before this row was ever bound, or after its holder was
        // rebound to another row; there is nothing to update then.
        if(getViewHolder() == null || getViewHolder().getTextView(R.id.txvStockCount).getTag(R.id.txvStockCount) != this)
        {
            return;
        }
        // Without a stock presentation there is no total to show, so the count view is hidden
        // rather than left with text from a recycled row.
        if(mStockOperationPresentation == null)
        {
            getViewHolder().getTextView(R.id.txvStockCount).setVisibility(View.GONE);
        }
        else
        {
            getViewHolder().getTextView(R.id.txvStockCount).setVisibility(View.VISIBLE);
            // The total comes from the shared stock presentation, so it reflects any count changes
            // the unit rows have already passed to changeUseCount.
            getViewHolder().getTextView(R.id.txvStockCount).setText(mStockOperationPresentation.getTotalCount4Display(getSKU(),getStockStatusKey(), TextUtils.getString(R.string.s1280)));
        }
    }

    public String getSKU()
    {
        return mSku;
    }

    public String getSkuStatus()
    {
        return mSkuStatus;
    }

    public String getStockStatusKey()
    {
        return mStockStatusKey;
    }

    public BaseAdapterEx3.ViewHolder getViewHolder()
    {
        return mViewHolder;
    }

    @Override
    public int getViewLayoutResourceId()
    {
        return R.layout.promotion_selected_list_item_2_sku;
    }
}
