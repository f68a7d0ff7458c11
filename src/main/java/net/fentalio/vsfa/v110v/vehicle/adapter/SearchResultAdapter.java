/*
 * Shows product names in a search list and filters the full product list by a keyword. A product
 * matches when the keyword appears in its joined small and big name, bar code or product number,
 * or when the name fits it by pinyin. Products that matched are then dropped if their ID and stock
 * status pair with an entry in the warehouse list. The order of originalData is kept in the
 * result.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

public class SearchResultAdapter extends BaseAdapterEx3<OrderProductEntity> {

    /**
     * Products whose ID and stock status both match an entry here (the rows already on the bill of the
     * loading/unloading screens) are left out of the results. A null list excludes nothing.
     */
    private List<OrderProductEntity> mWareHouseProductEntityList;

    /** Used on the next filter pass. */
    public void setWareHouseProductEntityList(List<OrderProductEntity> wareHouseProductEntityList) {
        this.mWareHouseProductEntityList = wareHouseProductEntityList;
    }

    public SearchResultAdapter(Context context, List<OrderProductEntity> data) {
        super(context, R.layout.order_vehicle_search_item, data);
    }

    @Override
    public void convertView(ViewHolder holder, OrderProductEntity data)  {
        holder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(data.getProductName()));
    }

    @Override
    protected List<OrderProductEntity> performFiltering(List<OrderProductEntity> originalData, CharSequence constraint, Object... attach){
        List<OrderProductEntity> newData = new LinkedList<OrderProductEntity>();
        String mHanZi  = constraint.toString();
        boolean isMHanZiEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(mHanZi);
        boolean isContainsHanZi;
        for (OrderProductEntity entity : originalData){
            if(isMHanZiEmpty){//如果输入的汉字为空，则全部显示
                isContainsHanZi = true;
            } else {
                // Each field is the small value joined directly to the big value, so a keyword can
                // match across the join. For example, name "AB" with big name "CD" gives "ABCD",
                // which matches "BC". Null parts count as empty.
                isContainsHanZi =  (TextUtils.valueOfNoNull(entity.getProductName()) + TextUtils.valueOfNoNull(entity.getBigProductName())).contains(mHanZi)
                        || (TextUtils.valueOfNoNull(entity.getBarCode()) + TextUtils.valueOfNoNull(entity.getBigBarCode())).contains(mHanZi)
                        || (TextUtils.valueOfNoNull(entity.getProductNumber()) + TextUtils.valueOfNoNull(entity.getBigProductNumber())).contains(mHanZi)
                        || HanziToPinyinUtils.matchKeyWord2PinYin((TextUtils.valueOfNoNull(entity.getProductName()) + TextUtils.valueOfNoNull(entity.getBigProductName())), mHanZi, 7);
            }
            if(isContainsHanZi && mWareHouseProductEntityList != null){
                for (OrderProductEntity selected : mWareHouseProductEntityList){
                    // The warehouse list is only scanned for products that already matched the
                    // keyword. One match is enough to exclude the product, so the loop stops
                    // there.
                    if((entity.getProductID() + entity.getStockSatus()).equals(selected.getProductID() + selected.getStockSatus())){
                        isContainsHanZi = false;
                        break;
                    }
                }
            }
            if(isContainsHanZi){
            	newData.add(entity);
            }
        }
        return newData;
    }

}
