/*
 * Filters the product search list when editing a purchase stock-in order. For a non-blank keyword,
 * it drops products whose SKU and stock status are already chosen. It then keeps those that match
 * either the database SKU lookup or a pinyin match on the SKU name. Rows show only the SKU name.
 */
package net.fentalio.vsfa.v117v.stock.edit;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

/**
 * 修改采购入库订单中产品搜索
 */
public class PurchaseAndStockInEdit4AdapterSearch extends BaseAdapterEx3<ProductSKUEntity> {
    /**
     * Holds SKU + stock status strings; a product whose key is in this list is skipped during
     * filtering.
     */
    private ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();//已经选择的产品SKU和状态，已选择的需要过滤

    /**
     * Starts with a null list, so data must be supplied later through the base adapter.
     */
    public PurchaseAndStockInEdit4AdapterSearch(Context context) {
        super(context, R.layout.order_vehicle_sell_search_item, null);
    }

    @Override
    public void convertView(ViewHolder viewHolder, ProductSKUEntity item) {
        viewHolder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(item.getSKUName()));
        viewHolder.getTextView(R.id.tvUseType).setVisibility(View.GONE);
    }

    @Override
    protected List<ProductSKUEntity> performFiltering(List<ProductSKUEntity> srcList/*dataset*/, CharSequence constraint, Object... otherParams) {
        final String keyword = TextUtils.valueOfNoNull(constraint);
        // A blank or whitespace-only keyword returns the source list unchanged, including products
        // that are already selected.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(keyword)) return srcList;

        // SKU codes matched by the database lookup are fetched once per filtering, not once per
        // product.
        List<String> matchedProductList = ProductSKUEntity.Dao.getMatchedSKUList(keyword);
        //按名称搜索产品
        List<ProductSKUEntity> matchedList = new ArrayList<>();
        for (ProductSKUEntity productSKUEntity : srcList) {
            if(mSelectedProductSkuAndStatusList.size()>0) {
                // Stock entities are keyed by SKU plus their own stock status. Other entities are
                // checked against SKU followed by the fixed status "01".
                if(productSKUEntity instanceof ProductSKUStockEntity){
                    if(mSelectedProductSkuAndStatusList.contains(productSKUEntity.getSKU()+((ProductSKUStockEntity) productSKUEntity).getStockStatus())){
                        continue;
                    }
                }else{
                    if(mSelectedProductSkuAndStatusList.contains(productSKUEntity.getSKU()+"01")){
                        continue;
                    }
                }
            }
            // Either match is enough: the SKU appears in the lookup result, or the keyword matches
            // the name through HanziToPinyinUtils.
            if (matchedProductList.contains(productSKUEntity.getSKU())
                    || HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(productSKUEntity.getSKUName()), keyword, 7) ) {
                matchedList.add(productSKUEntity);
            }
        }
        return matchedList;
    }

    /**
     * 过滤掉已经选择的产品和状态
     * @param mSelectedProductSkuAndStatusList     已经选择的产品 Sku + Status集合
     */
    public void setSelectedProductSkuAndStatusList(ArrayList<String> mSelectedProductSkuAndStatusList) {
        // The caller's list is stored as given, not copied, so later changes to it affect later
        // filtering.
        this.mSelectedProductSkuAndStatusList = mSelectedProductSkuAndStatusList;
    }
}
