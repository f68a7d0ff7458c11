/*
 * Binds order-product rows for a selectable product list and filters that list by favourites,
 * belonging, keyword and type. getView fills a row from an OrderProductEntity. It then wires the
 * checkbox and the whole row to the same toggle, which updates both the entity's selected flag and
 * selectOrderProductEntityMap, keyed by product ID plus stock status. The map is what survives
 * rebinding, since each bind re-reads it to set the flag and the checkbox. performFiltering reads
 * that same flag to move selected items to the front of its result.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.database.Cursor;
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
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class VehicleSelectOrderProductAdapter extends BaseAdapterEx2<OrderProductEntity> {

    /**
     * Keyed by getProductID() concatenated with getStockSatus(), so one product with two stock
     * statuses is selected as two entries; a null part becomes the text null inside the key.
     */
    private Map<String,OrderProductEntity> selectOrderProductEntityMap = new HashMap<>();
    private Map<String, String> mStockSatusMap = VSfaConfig.getStockSatusMap();

    public VehicleSelectOrderProductAdapter(Context context, List<OrderProductEntity> list){
        super(context, R.layout.order_choose_product_item, list);
    }

    /**
     * Returns the live map, so the caller sees every click as it happens and its own changes take
     * effect at the next bind.
     */
    public Map<String, OrderProductEntity> getSelectOrderProductEntityMap() {
        return selectOrderProductEntityMap;
    }

    /**
     * Replaces the map reference rather than its contents, so later clicks write into the caller's
     * map; rows reflect the new map only when they are next bound.
     */
    public void setSelectOrderProductEntityMap(Map<String, OrderProductEntity> selectOrderProductEntityMap) {
        this.selectOrderProductEntityMap = selectOrderProductEntityMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, OrderProductEntity orderProductEntity) {
        ProductImageHelper.showProductImage(orderProductEntity.getProductID(), (ImageView)convertView.findViewById(R.id.imgProductImage));
        ((TextView) convertView.findViewById(R.id.tv_product_name)).setText(orderProductEntity.getProductName());

        ((TextView) convertView.findViewById(R.id.tv_small_unitprice)).setText(NumberUtils.getPrice(orderProductEntity.getStandardPrice()));
        ((TextView) convertView.findViewById(R.id.tv_small_unit)).setText(mContext.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(orderProductEntity.getProductUnit()));

        TextView tvBigPrice = (TextView) convertView.findViewById(R.id.tv_big_unitprice);
        TextView tvBigUnit = (TextView) convertView.findViewById(R.id.tv_big_unit);
        // A blank big-unit product ID hides both big-unit views; setting GONE explicitly keeps the
        // row view from holding a state set while it showed another item.
        if (!TextUtils.isEmpty(orderProductEntity.getBigProductID())) {
            tvBigPrice.setVisibility(View.VISIBLE);
            tvBigPrice.setText(NumberUtils.getPrice(orderProductEntity.getBigStandardPrice()));
            tvBigUnit.setVisibility(View.VISIBLE);
            tvBigUnit.setText(mContext.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(orderProductEntity.getBigProductUnit()));
        } else {
            tvBigPrice.setVisibility(View.GONE);
            tvBigUnit.setVisibility(View.GONE);
        }

        TextView tvPromotion = (TextView) convertView.findViewById(R.id.tv_item_promotion);
        if(orderProductEntity.isNeedShowPromotion()){
            tvPromotion.setVisibility(View.VISIBLE);
            tvPromotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blank name or promotion text is passed as an empty string, so the dialog
                    // never gets a whitespace-only title or message.
                    MessageUtils.showOkMessageBox(
                            mContext,
                            TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getProductName())?"":orderProductEntity.getProductName(),
                            !TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getPromotionContent())?orderProductEntity.getPromotionContent():"");
                }
            });
        }else{
            tvPromotion.setVisibility(View.GONE);
        }

        //商品是否有库存
        TextView tvItemProductStatus = convertView.findViewById(R.id.tv_item_product_status);
        // The stock-status label is hidden on every bind, whatever the item.
        tvItemProductStatus.setVisibility(View.GONE);

        final CheckBox cbSelectProduct = (CheckBox)convertView.findViewById(R.id.cb_choice);
        // The toggle tests the entity's selected flag, not the checkbox's own state, and forces
        // the checkbox to match; the row listener below repeats the same three steps, so a tap in
        // either place gives the same result.
        cbSelectProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(orderProductEntity.isSelected()){
                    cbSelectProduct.setChecked(false);
                    orderProductEntity.setSelected(false);
                    selectOrderProductEntityMap.remove(orderProductEntity.getProductID()+orderProductEntity.getStockSatus());
                }else{
                    cbSelectProduct.setChecked(true);
                    orderProductEntity.setSelected(true);
                    selectOrderProductEntityMap.put(orderProductEntity.getProductID()+orderProductEntity.getStockSatus(),orderProductEntity);
                }
            }
        });

        //点击整个item进行选中和取消
        convertView.findViewById(R.id.ll_product_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(orderProductEntity.isSelected()){
                    cbSelectProduct.setChecked(false);
                    orderProductEntity.setSelected(false);
                    selectOrderProductEntityMap.remove(orderProductEntity.getProductID()+orderProductEntity.getStockSatus());
                }else{
                    cbSelectProduct.setChecked(true);
                    orderProductEntity.setSelected(true);
                    selectOrderProductEntityMap.put(orderProductEntity.getProductID()+orderProductEntity.getStockSatus(),orderProductEntity);
                }
            }
        });
        // The map decides the state on each bind and overwrites whatever selected flag the entity
        // carried before; setting the listeners first does no harm because setChecked does not
        // fire an OnClickListener.
        if(selectOrderProductEntityMap.get(orderProductEntity.getProductID()+orderProductEntity.getStockSatus()) != null){
            orderProductEntity.setSelected(true);
            cbSelectProduct.setChecked(true);
        }else{
            orderProductEntity.setSelected(false);
            cbSelectProduct.setChecked(false);
        }

        return convertView;
    }

    @Override
    protected List<OrderProductEntity> performFiltering(List<OrderProductEntity> list, CharSequence constraint,Object...args) {
        List<OrderProductEntity> resultList =new LinkedList<>();

        // Filter inputs come only from args, in the fixed order belongs, keyword, type, favourites
        // flag; constraint is not read, and passing fewer than four args throws
        // ArrayIndexOutOfBoundsException.
        String productBelongs = (String)args[0];
        String productName = (String)args[1];
        String productType = (String)args[2];
        String isCollectProduct = (String)args[3];
        boolean isProductBelongsEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(productBelongs);
        boolean isProductNameEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(productName);
        boolean isProductTypeEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(productType);
        boolean isIsCollectProductEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(isCollectProduct);

        //收藏商品的商品SKU集合
        Map<String,String> favoriteSkuMap = new HashMap<>();
        if(!isIsCollectProductEmpty){
            // Favourite SKUs are loaded only when the favourites flag is non-blank, using the last
            // logged-in account; the map serves as a set, with each value equal to its key.
            Cursor productSkuCursor = DBHelper.getCursor(R.string.sql_get_favorite_product_sku, new Object[]{VSfaConfig.getLastLoginEntity().getAccountID()});
            List<String> productSkuList = DBHelper.getStringList(productSkuCursor);
            if(productSkuList != null && !productSkuList.isEmpty()){
                for (String sku: productSkuList) {
                    favoriteSkuMap.put(sku,sku);
                }
            }
        }

        // Each surviving item is appended, except selected ones, which are inserted at index 0;
        // with A selected, B not and C selected, the result is C, A, B, so selected items lead in
        // reverse order.
        for (OrderProductEntity item : list) {
            //选择我的收藏时，只保留收藏集合内的商品
            if(!isIsCollectProductEmpty){
                // In favourites mode, SKU membership is the only test; the continue skips the
                // belongs, keyword and type filters.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(favoriteSkuMap.get(item.getSKU()))){
                    if(item.isSelected()){
                        resultList.add(0,item);
                    }else{
                        resultList.add(item);
                    }
                }
                continue;
            }
            String productTypeKey =   item.getProductTypeKey();
            String productBelongKey = TextUtils.valueOfNoNull(item.getProductBelongKey());

            // When a belongs filter is set and the item's belong key is blank or not a substring
            // of productBelongs, the item survives only if its type key is 01 and productBelongs
            // contains the literal checked below; every other such item is dropped.
            if(!isProductBelongsEmpty &&
                    (TextUtils.isEmptyOrOnlyWhiteSpace(productBelongKey)||
                    !productBelongs.contains(TextUtils.valueOfNoNull(productBelongKey)))){
                switch (TextUtils.valueOfNoNull(productTypeKey)){
                    case "01":
                        if(productBelongs.contains("全部|null")){
                            if(item.isSelected()){
                                resultList.add(0,item);
                            }else{
                                resultList.add(item);
                            }
                        }
                        break;
                }
                continue;
            }

            // A keyword keeps the item if it is a substring of the small and big names joined, the
            // two barcodes joined or the two product numbers joined, or if the pinyin matcher
            // accepts the joined names; because the parts are joined, name AB with big name CD
            // also matches BC.
            if(!isProductNameEmpty &&
                    !(TextUtils.valueOfNoNull(item.getProductName())
                            + TextUtils.valueOfNoNull(item.getBigProductName())).contains(productName)
                            && !(TextUtils.valueOfNoNull(item.getBarCode())
                            + TextUtils.valueOfNoNull(item.getBigBarCode())).contains(productName)
                            && !(TextUtils.valueOfNoNull(item.getProductNumber())
                            + TextUtils.valueOfNoNull(item.getBigProductNumber())).contains(productName)
                            && !HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(item.getProductName())
                            + TextUtils.valueOfNoNull(item.getBigProductName()), productName, 7)){
                continue;
            }

            // The type filter is a substring test of the given type against the item's type key,
            // with null treated as empty.
            if(!isProductTypeEmpty &&
                    !TextUtils.valueOfNoNull(productTypeKey).contains(TextUtils.valueOfNoNull(productType))){
                continue;
            }

            // Only items that passed every active filter reach this point.
            if(item.isSelected()){
                resultList.add(0,item);
            }else{
                resultList.add(item);
            }
        }
        return resultList;
    }
}
