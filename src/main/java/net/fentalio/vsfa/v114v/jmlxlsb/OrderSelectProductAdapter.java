/*
 * Backs a product picker list for order entry: getView binds each OrderProductEntity row (image,
 * unit prices, optional large-package price, promotion link, checkbox) and performFiltering
 * narrows and reorders the list from four string arguments. Selection lives in a map keyed by
 * product ID joined with stock status. Clicks on either the checkbox or the row container add or
 * remove the entity there and flip its selected flag, and every bind copies the map's state back
 * onto the entity and the checkbox. Callers read the chosen products through
 * getSelectOrderProductEntityMap, which returns the adapter's own map object.
 */
package net.fentalio.vsfa.v114v.jmlxlsb;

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
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class OrderSelectProductAdapter extends BaseAdapterEx2<OrderProductEntity> {
    /**
     * Chosen products keyed by getProductID() + getStockSatus(), e.g. ID "P100" with status "1"
     * gives "P1001", so one product in two stock statuses makes two entries. The map outlives
     * filtering and view recycling, so it, not the entity's flag, decides what is checked.
     */
    private Map<String,OrderProductEntity> selectOrderProductEntityMap = new HashMap<>();
    /**
     * Fixed at construction; sets the visibility of each row's price block in getView.
     */
    private final boolean mNeed2ShowPriceInfo;

    public OrderSelectProductAdapter(Context context, List<OrderProductEntity> data, boolean isNeedShowPriceInfo) {
        super(context, R.layout.order_choose_product_item, data);
        this.mNeed2ShowPriceInfo = isNeedShowPriceInfo;
    }

    /**
     * Returns the field itself, so the caller sees later clicks, and anything the caller changes
     * affects which rows bind as checked.
     */
    public Map<String, OrderProductEntity> getSelectOrderProductEntityMap() {
        return selectOrderProductEntityMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, OrderProductEntity item) {
        final OrderProductEntity orderProductEntity = item;
        ProductImageHelper.showProductImage(item.getProductID(), (ImageView) convertView.findViewById(R.id.imgProductImage));
        ((TextView) convertView.findViewById(R.id.tv_product_name)).setText(item.getProductName());
        ((TextView) convertView.findViewById(R.id.tv_small_unitprice)).setText(NumberUtils.getPrice(item.getStandardPrice()));
        ((TextView) convertView.findViewById(R.id.tv_small_unit)).setText(TextUtils.getString(R.string.label_Money_unit) + TextUtils.valueOfNoNull(item.getProductUnit()));
        TextView tvBigUnitPrice =((TextView)convertView.findViewById(R.id.tv_big_unitprice));
        TextView tvBigUnit =((TextView)convertView.findViewById(R.id.tv_big_unit));
        // The large-package price and unit show only when the item has a non-blank big product ID.
        // Otherwise both views are hidden, so a recycled row cannot keep another item's
        // large-package values.
        if(!TextUtils.isEmpty(item.getBigProductID())) {
            tvBigUnitPrice.setVisibility(View.VISIBLE);
            tvBigUnitPrice.setText(NumberUtils.getPrice(item.getBigStandardPrice()));
            tvBigUnit.setVisibility(View.VISIBLE);
            tvBigUnit.setText(TextUtils.getString(R.string.label_Money_unit) + TextUtils.valueOfNoNull(item.getBigProductUnit()));
        }else{
            tvBigUnitPrice.setVisibility(View.GONE);
            tvBigUnit.setVisibility(View.GONE);
        }
        TextView tvItemPromotion = (TextView) convertView.findViewById(R.id.tv_item_promotion);
        // A fresh listener is set on each bind so the message box shows this row's item; a blank
        // name or promotion text is shown as an empty string.
        if (orderProductEntity.isNeedShowPromotion()) {
            tvItemPromotion.setVisibility(View.VISIBLE);
            tvItemPromotion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageUtils.showOkMessageBox(mContext,
                            TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getProductName()) ? "" : orderProductEntity.getProductName(),
                            TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getPromotionContent()) ? "" : orderProductEntity.getPromotionContent());
                }
            });
        } else {
            tvItemPromotion.setVisibility(View.GONE);
        }
        TextView tvProductStatus = ((TextView) convertView.findViewById(R.id.tv_item_product_status));
        // The status label is hidden on every bind in this list.
        tvProductStatus.setVisibility(View.GONE);
        final CheckBox cbSelectProduct = (CheckBox) convertView.findViewById(R.id.cb_choice);
        // The click sets the checked state from the entity flag rather than trusting the box's own
        // toggle, so the box, the flag and the map change together.
        cbSelectProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderProductEntity.isSelected()) {
                    cbSelectProduct.setChecked(false);
                    orderProductEntity.setSelected(false);
                    selectOrderProductEntityMap.remove(orderProductEntity.getProductID() + orderProductEntity.getStockSatus());
                } else {
                    cbSelectProduct.setChecked(true);
                    orderProductEntity.setSelected(true);
                    selectOrderProductEntityMap.put(orderProductEntity.getProductID() + orderProductEntity.getStockSatus(), orderProductEntity);
                }
            }
        });
        // Tapping anywhere in the row container does the same toggle as the checkbox.
        convertView.findViewById(R.id.ll_product_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orderProductEntity.isSelected()) {
                    cbSelectProduct.setChecked(false);
                    orderProductEntity.setSelected(false);
                    selectOrderProductEntityMap.remove(orderProductEntity.getProductID() + orderProductEntity.getStockSatus());
                } else {
                    cbSelectProduct.setChecked(true);
                    orderProductEntity.setSelected(true);
                    selectOrderProductEntityMap.put(orderProductEntity.getProductID() + orderProductEntity.getStockSatus(), orderProductEntity);
                }
            }
        });
        // Restores the checkbox from the map on each bind, because recycled views and refiltered
        // entities can carry stale state. It also resets the entity's selected flag, which
        // performFiltering uses to move selected items to the top.
        if (selectOrderProductEntityMap.get(orderProductEntity.getProductID() + orderProductEntity.getStockSatus()) != null)
        {
            orderProductEntity.setSelected(true);
            ((CheckBox) convertView.findViewById(R.id.cb_choice)).setChecked(true);
        } else {
            orderProductEntity.setSelected(false);
            ((CheckBox) convertView.findViewById(R.id.cb_choice)).setChecked(false);

        }
        convertView.findViewById(R.id.linearLayout_PriceInfo).setVisibility(mNeed2ShowPriceInfo?View.VISIBLE:View.GONE);
        return convertView;
    }

    @Override
    protected List<OrderProductEntity> performFiltering(List<OrderProductEntity> dataList, CharSequence constraint, Object... args) {
        // A LinkedList suits the repeated inserts at index 0 for selected items. If A and then B
        // are both selected, the result starts B, A, and unselected items follow in source order.
        List<OrderProductEntity> result = new LinkedList<>();
        // Expects exactly four String args in this order: allowed belongs, keyword, product type,
        // favorite flag ("03" keeps only the account's favorite SKUs). Fewer args or other types
        // fail the casts or the indexing.
        String inLimitProductBelongs = (String) args[0];
        String inKeyWord = (String) args[1];
        String inSelectProductType = (String) args[2];
        String needChoiceProductIdList = (String) args[3];
        boolean isEmptyBelong = TextUtils.isEmptyOrOnlyWhiteSpace(inLimitProductBelongs);
        boolean isEmptyKeyWord = TextUtils.isEmptyOrOnlyWhiteSpace(inKeyWord);
        boolean isEmptyProductType = TextUtils.isEmptyOrOnlyWhiteSpace(inSelectProductType);
        boolean isEmptyProductId = TextUtils.isEmptyOrOnlyWhiteSpace(needChoiceProductIdList);
        Map<String,String> productIdMap = new HashMap<String,String>() ;
        // Any non-blank fourth argument switches to favorite mode. The favorite SKUs for the
        // last-login account are loaded into productIdMap, and the belong, keyword and type
        // arguments are then not consulted.
        if(!isEmptyProductId) {
            for (String sku : DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_favorite_product_sku, new Object[]{VSfaConfig.getLastLoginEntity().getAccountID()}))) {
                productIdMap.put(sku, sku);
            }
        }
        for (OrderProductEntity item : dataList) {
            if(!isEmptyProductId) {
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(productIdMap.get(item.getSKU()))) {
                    if (item.isSelected()) {
                        result.add(0, item);
                    } else {
                        result.add(item);
                    }
                }
            }else {
                // tempItem is the item's belong key, used to test membership in the allowed list;
                // belongs holds the item's type key, used for the type filter and the "01"
                // fallback below.
                String tempItem = TextUtils.valueOfNoNull(item.getProductBelongKey());
                String belongs = item.getProductTypeKey();
                // Belong matching is a substring test on the allowed text, e.g. key "A1" passes
                // with the list "A1,B2"; a blank belong key fails this test whenever a list is
                // given.
                if (isEmptyBelong || (!TextUtils.isEmptyOrOnlyWhiteSpace(tempItem) && inLimitProductBelongs.contains(TextUtils.valueOfNoNull(tempItem)))) {// 未限制产品所属时不按所属过滤
                    if (!isEmptyProductType) {
                        // The type filter is a substring test of the item's type key against the
                        // chosen type; a mismatch skips the item before the keyword test.
                        boolean every = TextUtils.valueOfNoNull(belongs).contains(TextUtils.valueOfNoNull(inSelectProductType));
                        if (!every) {
                            continue;
                        }
                    }
                    // The keyword matches if it occurs in the joined small and large name, barcode
                    // or product number, or if the pinyin matcher accepts the joined names.
                    // String.contains is case-sensitive, so "abc" does not match "ABC".
                    if (isEmptyKeyWord || (TextUtils.valueOfNoNull(item.getProductName()) + TextUtils.valueOfNoNull(item.getBigProductName())).contains(inKeyWord)
                            || (TextUtils.valueOfNoNull(item.getBarCode()) + TextUtils.valueOfNoNull(item.getBigBarCode())).contains(inKeyWord)
                            || (TextUtils.valueOfNoNull(item.getProductNumber()) + TextUtils.valueOfNoNull(item.getBigProductNumber())).contains(inKeyWord)
                            || HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(item.getProductName()) + TextUtils.valueOfNoNull(item.getBigProductName()), inKeyWord, 7)// 同时匹配大包装SKU名称
                    ) {
                        if (item.isSelected()) {
                            result.add(0, item);
                        } else {
                            result.add(item);
                        }
                    }
                } else {
                    // Items that fail the belong test are still kept when their type key is "01"
                    // and the allowed list contains the fixed marker string tested here; this
                    // branch is reached only when a belong list was given.
                    if ("01".equals(belongs) && inLimitProductBelongs.contains("全部|null")) {
                        if (item.isSelected()) {
                            result.add(0, item);
                        } else {
                            result.add(item);
                        }
                    }
                }
            }
        }
        return result;
    }

}
