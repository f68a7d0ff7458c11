/*
 * Lists products for a return-selection screen. Each row offers four stock-status check boxes
 * (codes "01" to "04") and a corner mark that shows while any of them is picked for that product.
 * Picks live in one map keyed by product ID followed by the two-character status code, so one
 * product can be chosen under several statuses at once. getView restores the boxes from that map
 * on every bind, and the click listeners toggle it through changeBtnStatus. performFiltering
 * builds the shown list from the full list using four positional string filters and places
 * selected items first.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class VehicleSelectReturnProductAdapter extends BaseAdapterEx2<OrderProductEntity> {

    /**
     * Keyed by product ID plus status code. For example, product "P7" ticked under "02" and "04"
     * gives keys "P702" and "P704", each mapped to the row's entity. A missing key means that
     * status is not picked.
     */
    private Map<String, OrderProductEntity> selectOrderProductEntityMap = new HashMap<>();

    public VehicleSelectReturnProductAdapter(Context context, List<OrderProductEntity> dataList) {
        super(context,R.layout.return_choose_product_item, dataList);
    }


    /**
     * Toggles one product/status key: a present key is removed and an absent one is added. It then
     * recounts the four status keys of the same product to set the corner mark. The box's own
     * checked state is flipped by the CheckBox click itself, so this only keeps the map and the
     * mark in step with it.
     */
    private void changeBtnStatus(OrderProductEntity orderProductEntity, ImageView imgCorner, String StockStasusNumber){
        if(selectOrderProductEntityMap.get(orderProductEntity.getProductID()+StockStasusNumber)!=null){
            selectOrderProductEntityMap.remove(orderProductEntity.getProductID()+StockStasusNumber);
        }else {
            selectOrderProductEntityMap.put(orderProductEntity.getProductID()+StockStasusNumber, orderProductEntity);
        }
        // productID + 0 + (i+1) is string concatenation, giving suffixes "01", "02", "03" and "04"
        // for i = 0..3. With "P7" ticked only under "04", the pass at i = 3 finds "P704", so count
        // is 1 and the mark stays visible.
        int count = 0;
        for (int i = 0; i< 4; i++){
            if(selectOrderProductEntityMap.get(orderProductEntity.getProductID()+0+(i+1))!= null){
                count++;
            }

        }
        // INVISIBLE rather than GONE keeps the mark's space in the row layout, so the row does not
        // shift when the last status is unticked.
        if(count > 0) {
            imgCorner.setVisibility(View.VISIBLE);
        }else {
            imgCorner.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Returns the live map, not a copy, so the caller sees each later toggle.
     */
    public Map<String, OrderProductEntity> getSelectOrderProductEntityMap(){
        return selectOrderProductEntityMap;
    }

    /**
     * Replaces the map reference, and later clicks write into the given map. Rows already on
     * screen keep their old box states until getView binds them again.
     */
    public void setSelectOrderProductEntityMap(Map<String, OrderProductEntity> selectOrderProductEntityMap) {
        this.selectOrderProductEntityMap = selectOrderProductEntityMap;
    }

    /**
     * convertView is dereferenced directly, so it must arrive non-null and inflated from the
     * return_choose_product_item layout. Because rows are reused, every box state, visibility and
     * listener is set afresh on each call from the entity and the map.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent, final OrderProductEntity orderProductEntity) {
        // Each box's label is the display name of a status code. That code must match the one its
        // listener passes to changeBtnStatus below, or the label and the stored key disagree.
        final CheckBox btnLinQi = (CheckBox) convertView.findViewById(R.id.btnLinQi) ;
        btnLinQi.setText(StockStatusEnum.getStockStatusDisplayName("03"));
        final CheckBox btnCaoSun = (CheckBox)convertView.findViewById(R.id.btnCanSun) ;
        btnCaoSun.setText(StockStatusEnum.getStockStatusDisplayName("02"));
        final CheckBox btnGuoQi = (CheckBox)convertView.findViewById(R.id.btnGuoQi) ;
        btnGuoQi.setText(StockStatusEnum.getStockStatusDisplayName("04"));
        final CheckBox btnZhengChang = (CheckBox)convertView.findViewById(R.id.btnZhengChang) ;
        btnZhengChang.setText(StockStatusEnum.getStockStatusDisplayName("01"));
        final ImageView imgCorner = (ImageView)convertView.findViewById(R.id.imgCorner) ;


        // Restores the ticks from the map; without this, a reused row would show the previous
        // product's ticks.
        if(selectOrderProductEntityMap.get(orderProductEntity.getProductID()+"01")==null ){
            btnZhengChang.setChecked(false);
        }else {
            btnZhengChang.setChecked(true);
        }
        if(selectOrderProductEntityMap.get(orderProductEntity.getProductID()+"03")==null ){
            btnLinQi.setChecked(false);
        }else {
            btnLinQi.setChecked(true);
        }

        if(selectOrderProductEntityMap.get(orderProductEntity.getProductID()+"02")==null ){
            btnCaoSun.setChecked(false);
        }else {
            btnCaoSun.setChecked(true);
        }

        if(selectOrderProductEntityMap.get(orderProductEntity.getProductID()+"04")==null ){
            btnGuoQi.setChecked(false);
        }else {
            btnGuoQi.setChecked(true);
        }

        btnLinQi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            changeBtnStatus(orderProductEntity,imgCorner,"03");

            }
        });
        btnCaoSun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBtnStatus(orderProductEntity,imgCorner,"02");
            }
        });
        btnGuoQi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBtnStatus(orderProductEntity,imgCorner,"04");
            }
        });
        btnZhengChang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBtnStatus(orderProductEntity,imgCorner,"01");
            }
        });
        // Tapping anywhere on the row acts like tapping the "01" box. performClick flips that
        // box's checked state and runs its listener, so the map and the box stay matched.
        convertView.findViewById(R.id.ll_product_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnZhengChang.performClick();
            }
        });
        ((TextView) convertView.findViewById(R.id.tv_product_name)).setText(orderProductEntity.getProductName());
        ((TextView) convertView.findViewById(R.id.tv_small_unitprice)).setText(NumberUtils.getPrice(orderProductEntity.getStandardPrice())+ mContext.getString(R.string.label_Money_unit));
        ((TextView) convertView.findViewById(R.id.tv_small_unit)).setText("/" + TextUtils.valueOfNoNull(orderProductEntity.getProductUnit()));
        TextView tvBigUnitPrice = (TextView) convertView.findViewById(R.id.tv_big_unitprice);
        TextView tvBigUnit = (TextView) convertView.findViewById(R.id.tv_big_unit);
        // The larger-unit price and unit appear only when the product has a larger-unit ID;
        // otherwise both are GONE so the row closes up.
        if(!TextUtils.isEmpty(orderProductEntity.getBigProductID())){
            tvBigUnitPrice.setVisibility(View.VISIBLE);
            tvBigUnitPrice.setText(NumberUtils.getPrice(orderProductEntity.getBigStandardPrice())+ mContext.getString(R.string.label_Money_unit));
            tvBigUnit.setVisibility(View.VISIBLE);
            tvBigUnit.setText("/" + TextUtils.valueOfNoNull(orderProductEntity.getBigProductUnit()));
        }else{
            tvBigUnitPrice.setVisibility(View.GONE);
            tvBigUnit.setVisibility(View.GONE);
        }


        TextView tvPromotion = (TextView) convertView.findViewById(R.id.tv_item_promotion);
        // The promotion label opens a dialog titled with the product name and showing the
        // promotion text. Each is replaced by an empty string when it is blank or whitespace only.
        if (orderProductEntity.isNeedShowPromotion())
        {
            tvPromotion.setVisibility(View.VISIBLE);
            tvPromotion.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MessageUtils.showOkMessageBox(mContext,TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getProductName())?"":orderProductEntity.getProductName()
                            , !TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getPromotionContent()) ? orderProductEntity.getPromotionContent() : "");
                }
            });
        }
        else
        {
            tvPromotion.setVisibility(View.GONE);
        }
        // Same count as in changeBtnStatus, run at bind time so the mark matches the map for
        // whichever product now fills the reused row.
        int count = 0;
        for (int i = 0; i< 4; i++){
            if(selectOrderProductEntityMap.get(orderProductEntity.getProductID()+0+(i+1))!= null){
                count++;
            }

        }
        if(count > 0) {
            imgCorner.setVisibility(View.VISIBLE);
        }else {
            imgCorner.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Params are positional strings: [0] belong filter, [1] name keyword, [2] type filter and [3]
     * favorites flag. A blank value turns that filter off, and constraint is not read. Selected
     * products are inserted at index 0, so they come first in reverse list order (selected A then
     * B yields B, A), while unselected ones follow in their original order.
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

        // Filled only when the favorites flag is set, with the logged-in account's favorite SKUs.
        // Each SKU maps to itself, so the map serves as a set.
        Map<String, String> productFavoritesMap = new HashMap<>();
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
                // In favorites mode the belong, name and type filters are skipped. A product stays
                // only if its SKU is a key with a non-blank value, and the continue drops every
                // product either way before the other filters.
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

            // Belong passes when the filter is blank, or when the product's non-blank belong key
            // occurs as a substring of the filter text. For example, a filter of "A|B" admits keys
            // "A" and "B".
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
                    // Reached only when a keyword is set and is found in none of these: name plus
                    // larger-unit name, bar code plus larger-unit bar code, number plus
                    // larger-unit number, or a pinyin match on the joined names. Any single hit
                    // keeps the product.
                    continue;
                }
                // Type passes when the filter is blank or when the product's type key contains it
                // as a substring. A null type key becomes "" and so fails any non-blank filter.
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
                    // When belong fails, the name and type filters are not applied. The product is
                    // kept only if its type key is exactly "01" and the filter text contains the
                    // literal "全部|null".
                    if(orderProduct.isSelected()){
                        newList.add(0,orderProduct);
                    }else {
                        newList.add(orderProduct);
                    }
                }
            }

        }
        // A new list is returned and orgList is left unchanged.
        return newList;
    }
}
