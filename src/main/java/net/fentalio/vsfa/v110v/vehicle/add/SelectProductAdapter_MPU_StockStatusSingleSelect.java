/*
 * Binds product rows in which each row stands for one SKU in one stock status, and at most one row
 * can be selected at a time. Tapping the row or its check box toggles that row's key in the base
 * adapter's shared SKU-plus-status list, and selecting a row clears every other key.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;

class SelectProductAdapter_MPU_StockStatusSingleSelect extends SelectProductAdapter_MPU_Base
{
    public SelectProductAdapter_MPU_StockStatusSingleSelect(SelectProductActivity_MPU_Base provider, List<ProductSKUStockEntity> productList)
    {
        super(provider,productList);
    }

    @Override
    protected int getItemLayoutResId()
    {
        return R.layout.add_select_product_item_stock_status_radio;
    }

    @Override
    public void convertView_initOtherView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull final ProductSKUStockEntity productEntity)
    {
        StockStatusEnum.initTextView((TextView) holder.getView(R.id.tvStockStatus), productEntity.getStockStatusKey());
        // The status label is hidden for product type key "03".
        holder.getView(R.id.tvStockStatus).setVisibility("03".equals(productEntity.getProductTypeKey())?View.GONE:View.VISIBLE);
        final CheckBox cbSelectProduct = (CheckBox) holder.getView(R.id.cbChoice);
        // The box uses an OnClickListener, not a checked-change listener, so setting its state on
        // a recycled row fires no selection logic.
        final String skuAndStatus = productEntity.getSKU() + productEntity.getStockStatus();
        cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
        cbSelectProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
                    mSelectedProductSkuAndStatusList.remove(skuAndStatus);
                } else {
                    // Single select: the new key replaces any earlier one, and the other rows'
                    // boxes are bound again from the list.
                    mSelectedProductSkuAndStatusList.clear();
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                    notifyDataSetChanged();
                }
                // Deselecting skips notifyDataSetChanged because no other row changes; either way,
                // the box is re-synced from the list.
                cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
            }
        });
        holder.convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row tap goes through the box's click, so both paths share one toggle.
                cbSelectProduct.performClick();
            }
        });
    }
}
