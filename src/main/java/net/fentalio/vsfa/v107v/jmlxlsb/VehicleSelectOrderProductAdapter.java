/*
 * Lists order products as selectable rows and filters them by owner key, search text, product type
 * or SKU. getView fills in the image, name, small and large unit prices and an optional promotion
 * link. It then wires the checkbox and the whole row to the same toggle, which flips the entity
 * flag, the checkbox and the shared selection map together. The map, keyed by product ID followed
 * by stock status, survives row recycling and filtering, and callers read the final choice through
 * getSelectOrderProductEntityMap. performFiltering moves selected products to the front of each
 * result.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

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
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class VehicleSelectOrderProductAdapter extends BaseAdapterEx2<OrderProductEntity> { 

    /**
     * Keys are productID concatenated with stock status, so the same product in two stock states
     * is selected separately; the getter returns this live map itself.
     */
    private Map<String, OrderProductEntity>  selectOrderProductEntityMap = new HashMap<String, OrderProductEntity> ();

    /**
     * Fixed at construction; shows or hides the price info block in every row.
     */
    private final boolean mNeed2ShowPriceInfo;

    public VehicleSelectOrderProductAdapter(Context context, List<OrderProductEntity> productList, boolean showPriceInfo) {
        super(context, R.layout.order_choose_product_item, productList);

        mNeed2ShowPriceInfo = showPriceInfo;
    }

    public Map<String,OrderProductEntity> getSelectOrderProductEntityMap() {
        return selectOrderProductEntityMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, final OrderProductEntity orderProductEntity) {
        final CheckBox cbSelectProduct = (CheckBox) convertView.findViewById(R.id.cb_choice);

        ImageView imgProductImage = ((ImageView) convertView.findViewById(R.id.imgProductImage));
        ProductImageHelper.showProductImage(orderProductEntity.getProductID(),imgProductImage);

        TextView nameView = (TextView) convertView.findViewById(R.id.tv_product_name);
        nameView.setText(orderProductEntity.getProductName());

        TextView smallUnitPrice = (TextView) convertView.findViewById(R.id.tv_small_unitprice);
        smallUnitPrice.setText(NumberUtils.getPrice(orderProductEntity.getStandardPrice()));

        TextView smallUnit = (TextView) convertView.findViewById(R.id.tv_small_unit);
        // The unit text is the literal 元 followed by the unit passed through
        // TextUtils.valueOfNoNull.
        smallUnit.setText("元" + TextUtils.valueOfNoNull(orderProductEntity.getProductUnit()));

        TextView bigUnitPrice = (TextView) convertView.findViewById(R.id.tv_big_unitprice);
        TextView bigUnit = (TextView) convertView.findViewById(R.id.tv_big_unit);
        // The large-unit price and unit appear only for products with a non-empty BigProductID;
        // otherwise both views are hidden so a recycled row shows no stale price.
        if(!TextUtils.isEmpty(orderProductEntity.getBigProductID())){
            bigUnitPrice.setVisibility(View.VISIBLE);
            bigUnitPrice.setText(NumberUtils.getPrice(orderProductEntity.getBigStandardPrice()));
            bigUnit.setVisibility(View.VISIBLE);
            bigUnit.setText("元" + TextUtils.valueOfNoNull(orderProductEntity.getBigProductUnit()));
        }else{
            bigUnitPrice.setVisibility(View.GONE);
            bigUnit.setVisibility(View.GONE);
        }

        TextView tvPromotion = (TextView) convertView.findViewById(R.id.tv_item_promotion);
        if(orderProductEntity.isNeedShowPromotion()){
            tvPromotion.setVisibility(View.VISIBLE);
            tvPromotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blank or whitespace-only name or promotion content is shown as an empty
                    // string.
                    MessageUtils.showOkMessageBox(mContext, TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getProductName())?"":orderProductEntity.getProductName(), TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getPromotionContent())?"":orderProductEntity.getPromotionContent());
                }
            });
        }else{
            tvPromotion.setVisibility(View.GONE);
        }

        // Toggle: a selected product is unchecked and removed from the map, an unselected one is
        // checked and stored; the row handler below repeats the same steps, so tapping either
        // place has the same effect.
        cbSelectProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderProductEntity.isSelected()){
                    cbSelectProduct.setChecked(false);
                    orderProductEntity.setSelected(false);
                    selectOrderProductEntityMap.remove(orderProductEntity.getProductID()+orderProductEntity.getStockSatus());
                }else{
                    cbSelectProduct.setChecked(true);
                    orderProductEntity.setSelected(true);
                    selectOrderProductEntityMap.put(orderProductEntity.getProductID()+orderProductEntity.getStockSatus(), orderProductEntity);
                }
            }
        });

        convertView.findViewById(R.id.ll_product_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderProductEntity.isSelected()){
                    cbSelectProduct.setChecked(false);
                    orderProductEntity.setSelected(false);
                    selectOrderProductEntityMap.remove(orderProductEntity.getProductID()+orderProductEntity.getStockSatus());
                }else{
                    cbSelectProduct.setChecked(true);
                    orderProductEntity.setSelected(true);
                    selectOrderProductEntityMap.put(orderProductEntity.getProductID()+orderProductEntity.getStockSatus(), orderProductEntity);
                }
            }
        });

        // Runs after the listeners and overrides the entity flag with the map's state, so a
        // recycled row or a refiltered list shows exactly what the map records.
        if(selectOrderProductEntityMap.get(orderProductEntity.getProductID()+orderProductEntity.getStockSatus()) != null){
            orderProductEntity.setSelected(true);
            cbSelectProduct.setChecked(true);
        }else{
            orderProductEntity.setSelected(false);
            cbSelectProduct.setChecked(false);
        }

        convertView.findViewById(R.id.linearLayout_PriceInfo).setVisibility(mNeed2ShowPriceInfo ?View.VISIBLE:View.GONE);
        return convertView;
    }

    @Override
    protected List<OrderProductEntity> performFiltering(List<OrderProductEntity> dataWillFilter, CharSequence constraint, Object... keyParams) {
        // keyParams must hold at least four entries in this order: owner key, search text, product
        // type and SKU, each cast to String.
        String productBelongKey = (String) keyParams[0];
        String pinYinSearchText = (String) keyParams[1];
        String productType = (String) keyParams[2];
        String SkuSearchText = (String) keyParams[3];

        boolean isProductBelongKeyEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(productBelongKey);
        boolean pinYinIsEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(pinYinSearchText);
        boolean productTypeIsEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(productType);
        boolean skuIsEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(SkuSearchText);

        List<OrderProductEntity> newData = new LinkedList<>();
        Map<String,String> barCodeCheckMap = new HashMap<String, String>();
        // A non-empty SKU switches to exact-match mode: only products whose SKU equals it pass,
        // and the other three criteria are ignored. The map lookup compares whole strings, so
        // "123" does not match a SKU of "1234".
        if(!skuIsEmpty) barCodeCheckMap.put(SkuSearchText, SkuSearchText);
        for (OrderProductEntity product : dataWillFilter) {
            if(!skuIsEmpty){
                if(TextUtils.isEmptyOrOnlyWhiteSpace(barCodeCheckMap.get(product.getSKU()))) continue;
                // Selected products are inserted at index 0 and the rest appended, so with
                // selected A then B and unselected C the result is B, A, C.
                if(product.isSelected()) newData.add(0, product);
                else newData.add(product);
                continue;
            }
            String tmpProductType = product.getProductTypeKey();
            String partnerKeyInProduct = TextUtils.valueOfNoNull(product.getProductBelongKey());

            // When an owner key is given and the product's own key is blank or not a substring of
            // it, the product survives only if its type key is "01" and the filter text contains
            // the literal "全部|null". Such a product is added at once, skipping the search text and
            // type checks.
            if(!isProductBelongKeyEmpty && (TextUtils.isEmptyOrOnlyWhiteSpace(partnerKeyInProduct) || productBelongKey.contains(TextUtils.valueOfNoNull(partnerKeyInProduct))==false)){
                switch (tmpProductType) {
                    case "01":
                        if(productBelongKey.contains("全部|null") == false) continue;
                        break;
                    case "02":
                        continue;
                    default:
                        continue;
                }
                if(product.isSelected()) newData.add(0, product);
                else newData.add(product);
                continue;
            }

            // Search text passes on a substring of name plus large-unit name, bar code plus large
            // bar code, or product number plus large number, or on a pinyin match of the names.
            // Each pair is joined first, so name "AB" with large name "CD" matches "BC".
            if(!pinYinIsEmpty
                    && (TextUtils.valueOfNoNull(product.getProductName()) + TextUtils.valueOfNoNull(product.getBigProductName())).contains(pinYinSearchText) == false
                    && (TextUtils.valueOfNoNull(product.getBarCode()) + TextUtils.valueOfNoNull(product.getBigBarCode())).contains(pinYinSearchText) == false
                    && (TextUtils.valueOfNoNull(product.getProductNumber()) + TextUtils.valueOfNoNull(product.getBigProductNumber())).contains(pinYinSearchText) == false
                    && HanziToPinyinUtils.getInstance().matchKeyWord2PinYin(TextUtils.valueOfNoNull(product.getProductName()) + TextUtils.valueOfNoNull(product.getBigProductName()), pinYinSearchText, 7) == false
                    ) {
                continue;
            }
            // Type matching is by substring, so a product type key of "0102" passes a filter of
            // "01".
            if(!productTypeIsEmpty && (TextUtils.valueOfNoNull(tmpProductType).contains(TextUtils.valueOfNoNull(productType))==false)) continue;
            if(product.isSelected()) newData.add(0, product);
            else newData.add(product);
        }

        return newData;
    }
}
