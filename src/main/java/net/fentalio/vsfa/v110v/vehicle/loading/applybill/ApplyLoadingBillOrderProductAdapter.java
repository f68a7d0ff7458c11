/*
 * Builds the rows of a product-picking list, where each row shows a product's big-unit and
 * small-unit counts, a promotion hint and a stock-status badge, plus a checkbox. The row's
 * checkbox and the row itself both toggle the product in a shared selection map. At the end of
 * each bind, the row's checked state is reset from that map, so the map decides what shows as
 * checked. Filtering keeps products that match a belong key, a search keyword and a product type,
 * and puts selected products first.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

/**
 * 申请装车单的商品选择列表
 */
public class ApplyLoadingBillOrderProductAdapter extends BaseAdapterEx2<OrderProductEntity> {
    /**
     * Keyed by product ID followed by stock status, e.g. "P100" + "02" gives "P10002", so one
     * product in two stock statuses counts as two separate selections; Java string concatenation
     * turns a null status into "null" in the key.
     */
    private Map<String,OrderProductEntity> selectOrderProductEntityMap = new HashMap<>();
    public ApplyLoadingBillOrderProductAdapter(Context context, List<OrderProductEntity> objects) {
        super(context, R.layout.order_choose_product_item, objects);
    }

    /**
     * Returns the field itself, so callers read the same selections the row listeners keep
     * updating.
     */
    public Map<String, OrderProductEntity> getSelectOrderProductEntityMap() {
        return selectOrderProductEntityMap;
    }

    /**
     * Replaces the map the listeners write to and that getView reads checked state from, so rows
     * shown after this call reflect the new map's contents.
     */
    public void setSelectOrderProductEntityMap(Map<String, OrderProductEntity> selectOrderProductEntityMap) {
        this.selectOrderProductEntityMap = selectOrderProductEntityMap;
    }

    @Override
    public View getView(int position, View lastView, ViewGroup parent, final OrderProductEntity orderProductEntity) {
        TextView lblName = (TextView) lastView.findViewById(R.id.tv_product_name);
        lblName.setText(orderProductEntity.getProductName());
        TextView txvShoujia = (TextView) lastView.findViewById(R.id.txvShoujia);
        txvShoujia.setText(R.string.label_sell_stock_count_only);
        // The unit and big-price columns are hidden, and the small-price field is reused to show
        // the stock count text instead of a price.
        lastView.findViewById(R.id.tv_small_unit).setVisibility(View.GONE);
        lastView.findViewById(R.id.tv_big_unit).setVisibility(View.GONE);
        lastView.findViewById(R.id.tv_big_unitprice).setVisibility(View.GONE);
        TextView tvNumber = (TextView) lastView.findViewById(R.id.tv_small_unitprice);
        String text = "";
        // Each part is added only when its product ID is present, e.g. big count 2 "box" and small
        // count 5 "bottle" give "2box  5bottle"; a missing count becomes 0 through the fallback
        // passed to obj2int.
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getBigProductID())){
            text += Utils.obj2int(orderProductEntity.getBigProductCount(), 0);
            text += TextUtils.valueOfNoNull(orderProductEntity.getBigProductUnit()) + "  ";
        }
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getProductID())) {
            text += Utils.obj2int(orderProductEntity.getProductCount(), 0);
            text += TextUtils.valueOfNoNull(orderProductEntity.getProductUnit());
        }
        tvNumber.setText(TextUtils.isEmptyOrOnlyWhiteSpace(text) ? "" : text);
        tvNumber.setTextColor(Color.BLACK);

        TextView tvItemProductPromotion = (TextView) lastView.findViewById(R.id.tv_item_promotion);
        final TextView tvFProductName = tvItemProductPromotion;

        if (orderProductEntity.isNeedShowPromotion()) {
            tvFProductName.setVisibility(View.VISIBLE);
            tvFProductName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageUtils.showOkMessageBox(
                            mContext,
                            TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getProductName())?"":orderProductEntity.getProductName(),
                            TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getPromotionContent())? "" :orderProductEntity.getPromotionContent());
                }
            });
        }else {
            tvFProductName.setVisibility(View.GONE);
        }

        // The badge starts visible on every bind and is hidden again in the default case below, so
        // a reused row never keeps an earlier product's badge.
        final TextView tvStockStatus = (TextView) lastView.findViewById(R.id.tv_item_product_status);
        tvStockStatus.setVisibility(View.VISIBLE);
        final String finalStockSatus = TextUtils.valueOfNoNull(orderProductEntity.getStockSatus());
        // Codes "01" to "04" set Drawable levels 1 to 4 on the badge background to pick its look;
        // any other code, including an empty one, hides the badge.
        switch (finalStockSatus) {
            case "01":
                tvStockStatus.getBackground().setLevel(1); break;
            case "02":
                tvStockStatus.getBackground().setLevel(2); break;
            case "03":
                tvStockStatus.getBackground().setLevel(3); break;
            case "04":
                tvStockStatus.getBackground().setLevel(4); break;
            default:
                tvStockStatus.setVisibility(View.GONE);
                break;
        }

        final CheckBox cbSelectProduct = (CheckBox) lastView.findViewById(R.id.cb_choice);
        // The toggle reads the entity's selected flag instead of the checkbox state, then sets
        // both the checkbox and the flag and keeps the map entry in step, using the same
        // ID-plus-status key.
        cbSelectProduct.setOnClickListener(new View.OnClickListener() {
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

        // Tapping anywhere on the row does the same toggle as the checkbox.
        lastView.findViewById(R.id.ll_product_select).setOnClickListener(new View.OnClickListener() {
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
        // The selected flag is rewritten from the map, so an entity flagged as selected but
        // missing from the map shows as unchecked.
        if(selectOrderProductEntityMap.get(orderProductEntity.getProductID() + orderProductEntity.getStockSatus()) != null) {
            orderProductEntity.setSelected(true);
            cbSelectProduct.setChecked(true);
        }else {
            orderProductEntity.setSelected(false);
            cbSelectProduct.setChecked(false);
        }
        return lastView;
    }

    @Override
    protected List<OrderProductEntity> performFiltering(List<OrderProductEntity> values, CharSequence constraint, Object... mArgs) {
        // A LinkedList makes the repeated inserts at index 0 below cheap.
        List<OrderProductEntity> newObjects = new LinkedList<>();
        //0:ProductBelongKey，1:名字查询，2:商品类型
        String belongKey = TextUtils.valueOfNoNull(mArgs[0]);
        String keywao = (String)mArgs[1];
        String valueProductType = (String)mArgs[2];
        boolean isEmptyBelongKey = TextUtils.isEmptyOrOnlyWhiteSpace(belongKey);
        boolean isEmptyQuery = TextUtils.isEmptyOrOnlyWhiteSpace(keywao);
        boolean isEmptyProductType = TextUtils.isEmptyOrOnlyWhiteSpace(valueProductType);
        // The loop walks a copy of the list, so later changes to the source list do not affect
        // this pass.
        List<OrderProductEntity> values2Copy = new ArrayList<>(values);
        for (OrderProductEntity value : values2Copy) {
            String productType = value.getProductTypeKey();
            String valueTemp = TextUtils.valueOfNoNull(value.getProductBelongKey());
            // The check is whether the caller's belong key contains the product's key, e.g. a
            // condition "B1|B2" keeps a product whose key is "B2"; a product with a blank key
            // passes only when no condition is given.
            if (isEmptyBelongKey || !TextUtils.isEmptyOrOnlyWhiteSpace(valueTemp) && belongKey.contains(TextUtils.valueOfNoNull(valueTemp))) {//防止出现null！
                // A keyword matches if it is a substring of the combined small and big names,
                // barcodes or numbers, or if it matches the combined names through the pinyin
                // helper.
                if (isEmptyQuery || (TextUtils.valueOfNoNull(value.getProductName()) + TextUtils.valueOfNoNull(value.getBigProductName())).contains(keywao) ||
                        (TextUtils.valueOfNoNull(value.getBarCode()) + TextUtils.valueOfNoNull(value.getBigBarCode())).contains(keywao) ||
                        (TextUtils.valueOfNoNull(value.getProductNumber()) + TextUtils.valueOfNoNull(value.getBigProductNumber())).contains(keywao) ||
                        HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(value.getProductName()) + TextUtils.valueOfNoNull(value.getBigProductName()), keywao, 7)) {
                    if((isEmptyProductType || TextUtils.valueOfNoNull(productType).contains(TextUtils.valueOfNoNull(valueProductType)))) {
                        // Selected products are put at the front and the rest keep their order at
                        // the back, so selected items A then B come out as B, A, and then the
                        // others.
                        if(value.isSelected()) {
                            newObjects.add(0,value);
                        }else {
                            newObjects.add(value);
                        }
                    }
                }
            } else {
                // 品牌不匹配时，仅当品牌条件含“全部|null”且商品类型为01时保留
                switch (TextUtils.valueOfNoNull(productType)) {
                    case "01":
                        // This branch adds type "01" products without checking the keyword or the
                        // product type, so such products show up even when a search would
                        // otherwise filter them out.
                        if (belongKey.contains("\u5168\u90e8|null")) {
                            if (value.isSelected()) {
                                newObjects.add(0, value);
                            } else {
                                newObjects.add(value);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // The result is a new list; the list passed in is left as it was.
        return newObjects;
    }
}
