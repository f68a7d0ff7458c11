/*
 * Binds multi-unit product rows for a selectable list and filters that list, sharing its selection
 * state with the caller. convertView shows every unit price of an OrderDetailProductEntity_MPU on
 * one line. It routes checkbox taps to the row's own click, which toggles the item's
 * SKU-and-status key in the caller's list and adds or removes the entity in
 * mSelectedProductSKUEntityMap. The list, not the map, decides checkbox state and filter order.
 * performFiltering applies favourites, belongs, keyword and type filters and puts selected items
 * first.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/** 选择商品的列表适配器，每个商品显示其所有单位的价格*/
public class VehicleSelectOrderProductAdapter_MPU extends BaseAdapterEx3<OrderDetailProductEntity_MPU> {
    private final Map<String, String> mStockStatusMap = VSfaConfig.getStockSatusMap();
    private final Map<String, OrderDetailProductEntity_MPU> mSelectedProductSKUEntityMap = new HashMap<>();
    /**
     * Owned by the caller and changed in place; the map gains entries only through clicks in this
     * adapter, so a key that was preselected in the list and never clicked shows as checked but is
     * absent from the map.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList;

    public VehicleSelectOrderProductAdapter_MPU(Context context, List<OrderDetailProductEntity_MPU> list, ArrayList<String> selectedProductSkuAndStatusList) {
        super(context, R.layout.order_choose_product_item, list);
        mSelectedProductSkuAndStatusList = selectedProductSkuAndStatusList;
    }

    @Override
    public void convertView(@NonNull ViewHolder convertView, @NonNull final OrderDetailProductEntity_MPU item) {
        ProductImageHelper.showProductImage(item.getSKU(), convertView.getImageView(R.id.imgProductImage));
        ((TextView) convertView.getView(R.id.tv_product_name)).setText(item.getSKUName());

        StringBuilder sb = new StringBuilder();
        final String yuan_slash = mContext.getString(R.string.text_yuan_slash);
        // Each unit adds its price, the yuan-slash string and its unit name (appended as null if
        // null), then an ideographic space U+3000; two units give two such groups with a trailing
        // space, all shown in the small-price view while the other price views are hidden.
        for (ProductUnit productUnit : item.getUnits()) {
            sb.append(NumberUtils.getPrice(productUnit.getProductPrice()));
            sb.append(yuan_slash);
            sb.append(productUnit.getProductUnit());
            sb.append('\u3000');
        }
        ((TextView) convertView.getView(R.id.tv_small_unitprice)).setText(sb);
        ((TextView) convertView.getView(R.id.tv_small_unit)).setVisibility(View.GONE);

        convertView.getView(R.id.tv_big_unitprice).setVisibility(View.GONE);
        convertView.getView(R.id.tv_big_unit).setVisibility(View.GONE);

        TextView tvPromotion = (TextView) convertView.getView(R.id.tv_item_promotion);
        // The promotion label shows only when its content is non-blank; the dialog then uses the
        // SKU name as its title, or an empty title if that name is blank.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent())) {
            tvPromotion.setVisibility(View.VISIBLE);
            tvPromotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageUtils.showOkMessageBox(
                            mContext,
                            TextUtils.isEmptyOrOnlyWhiteSpace(item.getSKUName()) ? "" : item.getSKUName(),
                            !TextUtils.isEmptyOrOnlyWhiteSpace(item.getPromotionContent()) ? item.getPromotionContent() : "");
                }
            });
        } else {
            tvPromotion.setVisibility(View.GONE);
        }

        //商品是否有库存
        convertView.getView(R.id.tv_item_product_status).setVisibility(View.GONE);

        final CheckBox cbSelectProduct = (CheckBox) convertView.getView(R.id.cb_choice);
        // The checked state comes from the shared list on every bind; setting it before the
        // listener does not trigger the listener, since setChecked fires no click.
        cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(item.getSKUAndStatusAsKey()));
        cbSelectProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the row so that the toggle logic lives in one place; the row's
                // handler then sets the checkbox state explicitly.
                convertView.getView(R.id.ll_product_select).performClick();
            }
        });

        //点击整个item进行选中和取消
        convertView.getView(R.id.ll_product_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String skuAndStatusAsKey = item.getSKUAndStatusAsKey();
                // The list and the map are updated together but use different keys:
                // getSKUAndStatusAsKey() for the list, and SKU plus getStockStatus() for the map;
                // remove with a String argument resolves to remove(Object), so it drops the first
                // equal key rather than an index.
                if (mSelectedProductSkuAndStatusList.contains(skuAndStatusAsKey)) {
                    cbSelectProduct.setChecked(false);
                    mSelectedProductSkuAndStatusList.remove(skuAndStatusAsKey);
                    mSelectedProductSKUEntityMap.remove(item.getSKU() + item.getStockStatus());
                } else {
                    cbSelectProduct.setChecked(true);
                    mSelectedProductSkuAndStatusList.add(skuAndStatusAsKey);
                    mSelectedProductSKUEntityMap.put(item.getSKU() + item.getStockStatus(), item);
                }
            }
        });
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, OrderDetailProductEntity_MPU> getSelectedProductSKUEntityMap() {
        return mSelectedProductSKUEntityMap;
    }

    @Override
    protected List<OrderDetailProductEntity_MPU> performFiltering(@NonNull List<OrderDetailProductEntity_MPU> list, CharSequence constraint, Object... args) {
        List<OrderDetailProductEntity_MPU> resultList = new LinkedList<>();

        // Inputs come only from args, in the order belongs, keyword, type, favourites flag;
        // constraint is not read.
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
            // Favourite SKUs are loaded for the last logged-in account only in favourites mode,
            // and are kept as a set with each value equal to its key.
            Cursor productSkuCursor = DBHelper.getCursor(R.string.sql_get_favorite_product_sku, new Object[]{VSfaConfig.getLastLoginEntity().getAccountID()});
            List<String> productSkuList = DBHelper.getStringList(productSkuCursor);
            if(!productSkuList.isEmpty()){
                for (String sku: productSkuList) {
                    favoriteSkuMap.put(sku,sku);
                }
            }
        }
        // Keyword matches by SKU are fetched once per filtering pass, outside the loop, and are
        // consulted only when the keyword is non-blank.
        final List<String> matchedSkuList = ProductSKUEntity.Dao.getMatchedSKUList(productName);
        for (OrderDetailProductEntity_MPU item : list) {
            // Selection comes from the shared list; selected items are inserted at index 0, so
            // they lead the result in reverse order, with A and C selected giving C, A, then the
            // rest.
            boolean isSelected = mSelectedProductSkuAndStatusList.contains(item.getSKUAndStatusAsKey());
            //选择我的收藏时，只保留收藏集合内的商品
            if(!isIsCollectProductEmpty){
                // Favourites mode keeps only SKUs in the favourite set and skips every other
                // filter.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(favoriteSkuMap.get(item.getSKU()))){
                    if(isSelected){
                        resultList.add(0, item);
                    }else{
                        resultList.add(item);
                    }
                }
                continue;
            }
            String productTypeKey =   item.getProductTypeKey();
            String productBelongKey = TextUtils.valueOfNoNull(item.getProductBelongKey());

            // A blank or unmatched belong key keeps the item only when its type key is 01 and
            // productBelongs contains the literal checked below; all other such items are dropped.
            if(!isProductBelongsEmpty &&
                    (TextUtils.isEmptyOrOnlyWhiteSpace(productBelongKey)||
                            !productBelongs.contains(TextUtils.valueOfNoNull(productBelongKey)))){
                switch (TextUtils.valueOfNoNull(productTypeKey)){
                    case "01":
                        if(productBelongs.contains("全部|null")){
                            if(isSelected){
                                resultList.add(0, item);
                            }else{
                                resultList.add(item);
                            }
                        }
                        break;
                }
                continue;
            }

            // A keyword keeps the item if its SKU is in the matched list or if the pinyin matcher
            // accepts its SKU name.
            if(!isProductNameEmpty
                    && !matchedSkuList.contains(item.getSKU())
                    && !HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(item.getSKUName()), productName, 7)) {
                continue;
            }

            // The type filter is a substring test of the given type against the item's type key,
            // with null treated as empty.
            if(!isProductTypeEmpty &&
                    !TextUtils.valueOfNoNull(productTypeKey).contains(TextUtils.valueOfNoNull(productType))){
                continue;
            }

            if(isSelected){
                resultList.add(0, item);
            }else{
                resultList.add(item);
            }
        }
        return resultList;
    }
}
