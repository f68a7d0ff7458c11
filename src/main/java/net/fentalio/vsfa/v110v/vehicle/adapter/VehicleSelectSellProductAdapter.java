/*
 * Lists products for a sell-selection screen, where each row has one check box and shows prices,
 * stock on hand and stock status. A pick is held both in the entity's selected flag and in a map
 * keyed by product ID followed by stock status, so the same product under two statuses makes two
 * entries. The box and row listeners toggle flag, box and map together, and getView resets flag
 * and box from the map on every bind. performFiltering narrows the full list with four positional
 * filters and puts selected products first, reading the flag that getView and the listeners
 * maintain.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class VehicleSelectSellProductAdapter extends BaseAdapterEx2<OrderProductEntity> {
    /**
     * Keyed by product ID concatenated with stock status; for example, "P7" with status "01" gives
     * "P701". Only a key's presence is checked on bind.
     */
    private Map<String, OrderProductEntity> selectOrderProductEntityMap = new HashMap<>();

    /**
     * Returns the live map itself, so the caller sees every later toggle.
     */
    public Map<String, OrderProductEntity> getSelectOrderProductEntityMap(){
        return selectOrderProductEntityMap;
    }

    /**
     * Swaps in the caller's map. Rows on screen keep their old state until rebound, when the end
     * of getView resyncs the flag and box from it.
     */
    public void setSelectOrderProductEntityMap(Map<String, OrderProductEntity> selectOrderProductEntityMap) {
        this.selectOrderProductEntityMap = selectOrderProductEntityMap;
    }

    public VehicleSelectSellProductAdapter(Context context, List<OrderProductEntity> dataList) {
        super(context,R.layout.sell_choose_product_item, dataList);
    }

    /**
     * convertView is used directly, so it must be non-null and inflated from
     * sell_choose_product_item. Texts, visibilities and listeners are reset on each bind because
     * rows are reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent,final OrderProductEntity orderProductEntity) {
        ((TextView) convertView.findViewById(R.id.tv_product_name)).setText(orderProductEntity.getProductName());
        ((TextView) convertView.findViewById(R.id.tv_small_unitprice)).setText(NumberUtils.getPrice(orderProductEntity.getStandardPrice())+ mContext.getString(R.string.label_Money_unit));
        ((TextView) convertView.findViewById(R.id.tv_small_unit)).setText("/" + TextUtils.valueOfNoNull(orderProductEntity.getProductUnit()));
        TextView tvBigUnitPrice = (TextView) convertView.findViewById(R.id.tv_big_unitprice);
        TextView tvBigUnit = (TextView) convertView.findViewById(R.id.tv_big_unit);
        // The larger-unit price and unit show only when a larger-unit ID exists; otherwise they
        // are GONE.
        if(!TextUtils.isEmpty(orderProductEntity.getBigProductID())){
            tvBigUnitPrice.setVisibility(View.VISIBLE);
            tvBigUnitPrice.setText(NumberUtils.getPrice(orderProductEntity.getBigStandardPrice())+ mContext.getString(R.string.label_Money_unit));
            tvBigUnit.setVisibility(View.VISIBLE);
            tvBigUnit.setText("/" + TextUtils.valueOfNoNull(orderProductEntity.getBigProductUnit()));
        }else{
            tvBigUnitPrice.setVisibility(View.GONE);
            tvBigUnit.setVisibility(View.GONE);
        }


        TextView tvKucunNumUnit = (TextView) convertView.findViewById(R.id.tv_kucun_num_unit);
        // Stock text is the larger-unit count and unit followed by "/" when a larger-unit ID
        // exists, then the base count and unit when a product ID exists. For example, a larger
        // count of 2 "box" and a base count of 12 "bottle" gives "2box/12bottle"; without a larger
        // unit it is just "12bottle". Counts go through Utils.obj2int with 0 as its second
        // argument.
        String str = "";
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getBigProductID()))
        {
            str = Utils.obj2int(orderProductEntity.getBigProductCount(), 0) + TextUtils.valueOfNoNull(orderProductEntity.getBigProductUnit()) + "/";
        }
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getProductID()))
        {
            str += Utils.obj2int(orderProductEntity.getProductCount(), 0) + TextUtils.valueOfNoNull(orderProductEntity.getProductUnit());
        }
        tvKucunNumUnit.setText(str);

        TextView tvPromotion = (TextView) convertView.findViewById(R.id.tv_item_promotion);
        // The dialog's title and body fall back to an empty string when the product name or
        // promotion text is blank.
        if (orderProductEntity.isNeedShowPromotion())
        {
            tvPromotion.setVisibility(View.VISIBLE);
            tvPromotion.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getProductName())?"":orderProductEntity.getProductName()
                            , !TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getPromotionContent())?orderProductEntity.getPromotionContent():"");
                }
            });
        }
        else
        {
            tvPromotion.setVisibility(View.GONE);
        }
        StockStatusEnum.initTextView((TextView)convertView.findViewById(R.id.tv_item_product_status),orderProductEntity.getStockSatus());

        final CheckBox cbSelectProduct = (CheckBox) convertView.findViewById(R.id.cb_choice);
        // Toggles by the entity's flag rather than the box's own state. The click has already
        // flipped the box, and this listener then sets it explicitly so box, flag and map agree.
        // The key here must match the product ID plus status used by the bind check below.
        cbSelectProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(orderProductEntity.isSelected()){
                    cbSelectProduct.setChecked(false);
                    orderProductEntity.setSelected(false);
                    selectOrderProductEntityMap.remove(orderProductEntity.getProductID()+orderProductEntity.getStockSatus());
                }else {
                    cbSelectProduct.setChecked(true);
                    orderProductEntity.setSelected(true);
                    selectOrderProductEntityMap.put(orderProductEntity.getProductID()+orderProductEntity.getStockSatus(),orderProductEntity);
                }
            }
        });

        // Tapping the row performs the same toggle as the box, so either target makes one change.
        convertView.findViewById(R.id.ll_product_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(orderProductEntity.isSelected()){
                    cbSelectProduct.setChecked(false);
                    orderProductEntity.setSelected(false);
                    selectOrderProductEntityMap.remove(orderProductEntity.getProductID()+orderProductEntity.getStockSatus());
                }else {
                    cbSelectProduct.setChecked(true);
                    orderProductEntity.setSelected(true);
                    selectOrderProductEntityMap.put(orderProductEntity.getProductID()+orderProductEntity.getStockSatus(),orderProductEntity);
                }
            }
        });


        // Runs after the listeners are set and overwrites the entity's flag from the map. A reused
        // row or a swapped map therefore shows the right state, and performFiltering's
        // selected-first order follows the map for rows that have been bound.
        if (selectOrderProductEntityMap.get(orderProductEntity.getProductID()+orderProductEntity.getStockSatus()) != null){
            orderProductEntity.setSelected(true);
            cbSelectProduct.setChecked(true);
        }else {
            orderProductEntity.setSelected(false);
            cbSelectProduct.setChecked(false);
        }


        return convertView;
    }


    /**
     * Params are [0] belong, [1] name keyword, [2] type and [3] favorites flag, with blank meaning
     * off; constraint is unused. Selected products are inserted at index 0, so they lead in
     * reverse list order.
     */
    @Override
    protected List<OrderProductEntity> performFiltering(List<OrderProductEntity> orgList, CharSequence constraint, Object[] params)
    {
        List<OrderProductEntity> newList = new LinkedList<>();
        final String ProductBelong =  ((String)params[0]);
        final String ProductNameFilter =(String)params[1];
        final String ProductType = ((String)params[2]);
        final String isOnlyShowFavorites = ((String)params[3]);
        final boolean isEmptyProductBelong = TextUtils.isEmptyOrOnlyWhiteSpace(ProductBelong);
        final boolean isEmptyProductNameFilter = TextUtils.isEmptyOrOnlyWhiteSpace(ProductNameFilter);
        final boolean isEmptyProductType = TextUtils.isEmptyOrOnlyWhiteSpace(ProductType);
        final boolean isEmptyAllFavorites = TextUtils.isEmptyOrOnlyWhiteSpace(isOnlyShowFavorites);

        Map<String, String> productFavoritesMap = new HashMap<>();
        // Favorite SKUs are read for the last login's account only when the favorites flag is set,
        // and stored as a SKU-to-SKU set.
        if(!isEmptyAllFavorites){
            List<String> favoritesList = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_favorite_product_sku, new Object[]{VSfaConfig.getLastLoginEntity().getAccountID()}));
            if(favoritesList != null && !favoritesList.isEmpty()){
                for (String favoritesSKU : favoritesList){
                    productFavoritesMap.put(favoritesSKU, favoritesSKU);
                }
            }
        }
        for(OrderProductEntity orderProduct : orgList)
        {
            //如果选中全部收藏
            if(!isEmptyAllFavorites){
                // In favorites mode only a SKU found in the set keeps a product, and every other
                // filter is skipped.
                String favoriteSKU = productFavoritesMap.get(orderProduct.getSKU());
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(favoriteSKU)){
                    if(orderProduct.isSelected()){
                        newList.add(0, orderProduct);
                    }else{
                        newList.add(orderProduct);
                    }
                }

                continue;
            }

            //当选择为【全部】或者品牌为组合时
            String productTypeKey = orderProduct.getProductTypeKey();
            String productBelongKey = TextUtils.valueOfNoNull(orderProduct.getProductBelongKey());

            // Belong passes when blank, or when the product's non-blank belong key is a substring
            // of the filter text, such as key "B" in "A|B".
            if(isEmptyProductBelong || (!isEmptyProductBelong
                    && !TextUtils.isEmptyOrOnlyWhiteSpace(productBelongKey)
                    && ProductBelong.contains(TextUtils.valueOfNoNull(productBelongKey)))) {
                //商品名称 与 库存状态以外的筛选
                if(!isEmptyProductNameFilter
                        && !(TextUtils.valueOfNoNull(orderProduct.getProductName())+ TextUtils.valueOfNoNull(orderProduct.getBigProductName())).contains(ProductNameFilter)
                        && !(TextUtils.valueOfNoNull(orderProduct.getBarCode())+ TextUtils.valueOfNoNull(orderProduct.getBigBarCode())).contains(ProductNameFilter)
                        && !(TextUtils.valueOfNoNull(orderProduct.getProductNumber())+ TextUtils.valueOfNoNull(orderProduct.getBigProductNumber())).contains(ProductNameFilter)
                        && !HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(orderProduct.getProductName())+ TextUtils.valueOfNoNull(orderProduct.getBigProductName()), ProductNameFilter, 7))
                {
                    // Drops the product only when the keyword is in none of the joined names, bar
                    // codes or numbers and has no pinyin match on the names.
                    continue;
                }
                // Type passes when the filter is blank or is a substring of the product's type
                // key; a null key counts as "".
                if(!(isEmptyProductType
                        || TextUtils.valueOfNoNull(productTypeKey).contains(TextUtils.valueOfNoNull(ProductType)))) {
                    continue;
                }
                if(orderProduct.isSelected()){
                    newList.add(0,orderProduct);
                }else {
                    newList.add(orderProduct);
                }

            }else {
                //当前选择非【全部】时，品牌为空时，只显示商品标识为【所有商品】
                if ("01".equals(productTypeKey)&&ProductBelong.contains("全部|null")) {
                    // On a belong miss, only type key "01" with the literal "全部|null" in the
                    // filter is kept, and the name and type filters are not checked.
                    if(orderProduct.isSelected()){
                        newList.add(0,orderProduct);
                    }else {
                        newList.add(orderProduct);
                    }
                }
            }

        }
        // orgList is not modified; the result is a fresh LinkedList.
        return newList;
    }

}
