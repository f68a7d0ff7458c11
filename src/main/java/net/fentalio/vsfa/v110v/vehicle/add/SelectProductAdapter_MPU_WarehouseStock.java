/*
 * Builds the rows of a product-picking list for warehouse stock, where each pickable line is keyed
 * by its SKU joined directly to its stock status text. For each row it writes a per-unit stock
 * count string, shows the stock status label, and binds a checkbox that adds or removes that key
 * in the inherited mSelectedProductSkuAndStatusList. That list is shared with the base class, and
 * every bind reads from it. Filtering drops lines whose status is not selected and, unless
 * ShowNoStock is set, lines that StockOperationPresentation_MPU reports as having no stock.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

class SelectProductAdapter_MPU_WarehouseStock extends SelectProductAdapter_MPU_Base {
    public SelectProductAdapter_MPU_WarehouseStock(SelectProductActivity_MPU_Base activity, List<ProductSKUStockEntity> productList) {
        super(activity, productList);
    }

    @Override
    public void convertView_initOtherView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull final ProductSKUStockEntity entity)
    {
        TextView tvStockCount = holder.getView(R.id.tvStockCount);
        // The count text is looked up with the stock status key, while the selection key below
        // uses the stock status text.
        tvStockCount.setText(convertView_initStockCountTypeItem_getStockCount(entity.getSKU(), entity.getStockStatusKey()));
        StockStatusEnum.initTextView(holder.getTextView(R.id.tvStockStatus), entity.getStockStatusKey());
        // The status label is hidden only when the product type key equals "03".
        holder.getTextView(R.id.tvStockStatus).setVisibility("03".equals(entity.getProductTypeKey()) ? View.GONE : View.VISIBLE);

        final CheckBox cbSelectProduct = holder.getView(R.id.cbChoice);
        // No separator is added, so SKU "A1" with status "X" gives the key "A1X".
        final String skuAndStatus = entity.getSKU()+entity.getStockStatus();
        // The checked state is read from the shared list on every bind instead of being kept on
        // the view. The click listener below is also replaced on every bind.
        cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
        cbSelectProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox has already toggled itself by the time this runs. The list is
                // toggled independently, and the setChecked call after it brings the box back in
                // line with the list.
                if(mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
                    mSelectedProductSkuAndStatusList.remove(skuAndStatus);
                } else {
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                }
                cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
            }
        });
        // A tap anywhere on the row goes through the checkbox's own click, so it runs the same
        // toggle.
        holder.convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbSelectProduct.performClick();
            }
        });
    }

    /**
     * For each unit of the SKU it appends the count, the unit name and the lessee's unit spacer.
     * With units "box" (count 2) and "pc" (count 5) the result is "2box", spacer, "5pc", spacer,
     * so a trailing spacer is left. An SKU with no units gives empty text.
     */
    protected CharSequence convertView_initStockCountTypeItem_getStockCount(String SKU, String stockStatus) {
        StringBuilder stockCountText = new StringBuilder();
        List<ProductUnitEntity> unitList = new ProductUnitEntity.Dao().getUnitList(SKU);
        for (ProductUnitEntity productUnit : unitList) {
            stockCountText.append(StockOperationPresentation_MPU.getInstance().getCount(SKU, stockStatus, productUnit.getProductID()));
            stockCountText.append(TextUtils.valueOfNoNull(productUnit.getUnit()));
            stockCountText.append(CM01_LesseeCM.getUnitSpaceChars());
        }
        return stockCountText;
    }

    protected int getItemLayoutResId(){
        return R.layout.add_select_product_item_stock_count;
    }

    /**
     * Returns true when the item should be left out of the filtered list. If the options are not
     * StockFilterOptions, it logs a warning and keeps the item.
     */
    protected boolean performFiltering_IsNeedIgnore(final FilterOptions p_FilterOptionsDto, ProductSKUStockEntity value){
        if(!(p_FilterOptionsDto instanceof StockFilterOptions)){
            LogEx.w(getClass().getSimpleName(),"performFiltering_IsNeedIgnore","options 类型应该为库存特定类型 StockFilterOptions 实际却不是!",JsonUtils.toJson(p_FilterOptionsDto));
            return false;
        }
        StockFilterOptions options = (StockFilterOptions) p_FilterOptionsDto;

        if(!options.SelectedStockStatusList.contains(value.getStockStatus())){
            return true;
        }

        // The item is kept if ShowNoStock is set or the item has stock. For example, ShowNoStock
        // false with no stock gives !(false || false), which is true, so the item is dropped.
        return !(options.ShowNoStock || performFiltering_IsNeedIgnore_IsHadStock(value));
    }

    protected boolean performFiltering_IsNeedIgnore_IsHadStock(final ProductSKUStockEntity value){
        return StockOperationPresentation_MPU.getInstance().isHadStock(value.getSKU(), value.getStockStatus());
    }
}
