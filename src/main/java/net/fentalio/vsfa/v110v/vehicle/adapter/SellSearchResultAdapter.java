/*
 * Shows product names with their stock status and filters ProductEntity rows by a keyword. A row
 * matches through its name, bar code, product number or pinyin, with each field joined to the
 * matching field of the nested big-pack product. A row is then dropped if its TID and stock status
 * pair with an entry in the warehouse list. Both conditions must hold for a row to be kept, and
 * the order of originalData is preserved.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

public class SellSearchResultAdapter extends BaseAdapterEx3<ProductEntity> {

    private List<ProductEntity> mWareHouseProductEntityList;

    public SellSearchResultAdapter(Context context, List<ProductEntity> data) {
        super(context, R.layout.order_vehicle_sell_search_item, data);
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull ProductEntity data)  {
        holder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(data.getProductName()));
        StockStatusEnum.initTextView(holder.getTextView(R.id.tvUseType), data.getStockSatus());
    }

    public List<ProductEntity> getWareHouseProductEntityList() {
        return mWareHouseProductEntityList;
    }

    public void setWareHouseProductEntityList(List<ProductEntity> mWareHouseProductEntityList) {
        this.mWareHouseProductEntityList = mWareHouseProductEntityList;
    }

    @Override
    protected List<ProductEntity> performFiltering(@NonNull List<ProductEntity> originalData, CharSequence constraint, Object... attach){
        List<ProductEntity> newData = new LinkedList<ProductEntity>();
        String mHanZi  = constraint.toString();
        boolean isMHanZiEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(mHanZi);
        boolean isContainsHanZi;
        boolean isNoNeedProduct;
        for (ProductEntity entity : originalData){
            // The big-pack product may be null. In that case an empty string is joined in, so a
            // row without one matches on its own fields only.
            ProductEntity entityBigProduct = entity.getBigPackProductEntity();
            if(isMHanZiEmpty){//如果输入的汉字为空，则全部显示
                isContainsHanZi = true;
            } else {
                // An empty or whitespace-only keyword matches every row. Otherwise a keyword can
                // span the join, so "AB" followed by big name "CD" matches "BC".
                isContainsHanZi =  (TextUtils.valueOfNoNull(entity.getProductName()) + TextUtils.valueOfNoNull(entityBigProduct == null ? "" : entityBigProduct.getProductName())).contains(mHanZi)
                        || (TextUtils.valueOfNoNull(entity.getBarCode()) + TextUtils.valueOfNoNull(entityBigProduct == null ? "" : entityBigProduct.getBarCode())).contains(mHanZi)
                        || (TextUtils.valueOfNoNull(entity.getProductNumber()) + TextUtils.valueOfNoNull(entityBigProduct == null ? "" : entityBigProduct.getProductNumber())).contains(mHanZi)
                        || HanziToPinyinUtils.matchKeyWord2PinYin((TextUtils.valueOfNoNull(entity.getProductName()) + TextUtils.valueOfNoNull(entityBigProduct == null ? "" : entityBigProduct.getProductName())), mHanZi, 7);
            }
            // True means the row is kept. Unlike SearchResultAdapter, the warehouse list is
            // scanned for every row, whether or not it matched the keyword, and the result is the
            // same.
            isNoNeedProduct = true;//默认显示
            if(mWareHouseProductEntityList != null){
                for (ProductEntity entity2 : mWareHouseProductEntityList){
                    // Rows are compared by TID joined with stock status as strings, so the product
                    // and its status must both be equal.
                    if((entity.getTID()+ entity.getStockSatus()).equals(entity2.getTID()+ entity2.getStockSatus())) {
                        isNoNeedProduct = false;
                        break;//商品相同、库存状态也相同时，则不显示
                    }
                }
            }

            if(isContainsHanZi && isNoNeedProduct){
                newData.add(entity);
            }
        }
        return newData;
    }

}
