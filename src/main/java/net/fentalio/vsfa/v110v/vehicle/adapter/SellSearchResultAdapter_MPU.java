/*
 * Filters SKU stock rows for a search list that shows each row's SKU name and stock status. Rows
 * already chosen, identified by SKU joined with stock status, are skipped first. Every remaining
 * row is kept when the keyword is blank, or when its SKU is in the list the DAO returns for the
 * keyword, or when its SKU name fits the keyword by pinyin.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

public class SellSearchResultAdapter_MPU extends BaseAdapterEx3<ProductSKUStockEntity> {

    /**
     * Each string is a SKU followed directly by a stock status, built the same way as the key in
     * performFiltering. The list must not be null, because size() is called on it.
     */
    private List<String> mSelectedProductSkuAndStatusList = new ArrayList<>();//已选中的商品SKU+库存状态

    public SellSearchResultAdapter_MPU(Context context, @Nullable List<ProductSKUStockEntity> data) {
        super(context, R.layout.order_vehicle_sell_search_item, data);
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull ProductSKUStockEntity data)  {
        holder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(data.getSKUName()));
        StockStatusEnum.initTextView(holder.getTextView(R.id.tvUseType), data.getStockStatusKey());
    }

    public void setSelectedProductSkuAndStatusList(List<String> selectedProductSkuAndStatusList){
        mSelectedProductSkuAndStatusList = selectedProductSkuAndStatusList;
    }

    @Override
    protected List<ProductSKUStockEntity> performFiltering(@NonNull List<ProductSKUStockEntity> originalData, CharSequence constraint, Object... attach){
        List<ProductSKUStockEntity> newData = new LinkedList<>();
        String mHanZi  = constraint.toString();
        boolean isMHanZiEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(mHanZi);
        boolean isContainsHanZi;
        // The DAO lookup runs once per filter pass, before the loop, even when the keyword is
        // blank and its result goes unused.
        List<String> sku_substr_list = ProductSKUEntity.Dao.getMatchedSKUList(mHanZi);
        for (ProductSKUStockEntity entity : originalData){
            // Already chosen rows are skipped before any keyword check, so they never show up,
            // even for a blank keyword.
            if (mSelectedProductSkuAndStatusList.size() > 0 && mSelectedProductSkuAndStatusList.contains(entity.getSKU() + entity.getStockStatus())) {
                continue;//如果已选择的商品包含当前商品，则当前商品不显示。
            }
            if(isMHanZiEmpty){
                isContainsHanZi = true;
            } else {
                isContainsHanZi =  sku_substr_list.contains(entity.getSKU())
                        || HanziToPinyinUtils.matchKeyWord2PinYin((TextUtils.valueOfNoNull(entity.getSKUName())), mHanZi, 7);
            }
            if(isContainsHanZi){
                newData.add(entity);
            }
        }
        return newData;
    }

}
