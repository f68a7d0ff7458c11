/*
 * List adapter for the picker's product rows that keeps a selection keyed by product TID plus
 * stock status and filters rows by brand, keyword and product type. Rows show image, name and
 * stock status, and a tap on either the checkbox or the whole row toggles the key in the selection
 * map. performFiltering takes the three values from the activity's search in order and puts
 * selected products at the top of each result.
 */
package net.fentalio.vsfa.v110v.vehicle;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

public abstract class BaseSelectProductAdapter extends BaseAdapterEx3<ProductEntity> {
    /**
     * Key is TID concatenated with stock status, so one product in two stock statuses is two
     * separate selections. The setter replaces the map object itself.
     */
    private Map<String, ProductEntity> mSelectedPidStatusAndProductEntityMap = new HashMap<>();

    public BaseSelectProductAdapter(Context context, List<ProductEntity> data) {
        super(context, R.layout.order_choose_product_item, data);
    }

    @Override
    public void convertView(@NonNull ViewHolder viewHolder, @NonNull final ProductEntity item) {
        ProductImageHelper.showProductImage(item.getTID(), viewHolder.getImageView(R.id.imgProductImage));
        viewHolder.getTextView(R.id.tv_product_name).setText(item.getProductName());
        viewHolder.getTextView(R.id.tv_item_promotion).setVisibility(View.GONE);
        StockStatusEnum.initTextView(viewHolder.getTextView(R.id.tv_item_product_status), item.getStockSatus());

        // Checked state is taken from the map rather than the reused row view, so the ticks follow
        // the data while scrolling.
        viewHolder.getCheckBox(R.id.cb_choice).setChecked(mSelectedPidStatusAndProductEntityMap.get(item.getTID() + item.getStockSatus()) != null);
        viewHolder.getCheckBox(R.id.cb_choice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the map rather than the checkbox, which the click has already toggled
                // before this runs; the box is then set explicitly to match the map.
                if (BaseSelectProductAdapter.this.isSelected(item)) {
                    viewHolder.getCheckBox(R.id.cb_choice).setChecked(false);
                    mSelectedPidStatusAndProductEntityMap.remove(item.getTID() + item.getStockSatus());
                } else {
                    viewHolder.getCheckBox(R.id.cb_choice).setChecked(true);
                    mSelectedPidStatusAndProductEntityMap.put(item.getTID() + item.getStockSatus(), item);
                }
            }
        });

        // A row tap does the same toggle as the checkbox, so both paths keep the map and the box
        // in step.
        viewHolder.getView(R.id.ll_product_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseSelectProductAdapter.this.isSelected(item)) {
                    viewHolder.getCheckBox(R.id.cb_choice).setChecked(false);
                    mSelectedPidStatusAndProductEntityMap.remove(item.getTID() + item.getStockSatus());
                } else {
                    viewHolder.getCheckBox(R.id.cb_choice).setChecked(true);
                    mSelectedPidStatusAndProductEntityMap.put(item.getTID() + item.getStockSatus(), item);
                }
            }
        });
    }

    public Map<String, ProductEntity> getSelectedPidStatusAndProductEntityMap() {
        return mSelectedPidStatusAndProductEntityMap;
    }

    public void setSelectedPidStatusAndProductEntityMap(Map<String, ProductEntity> selectedPidStatusAndProductEntityMap) {
        this.mSelectedPidStatusAndProductEntityMap = selectedPidStatusAndProductEntityMap;
    }

    private boolean isSelected(ProductEntity opProductEntity) {
        return mSelectedPidStatusAndProductEntityMap.containsKey(opProductEntity.getTID() + opProductEntity.getStockSatus());
    }

    @Override
    protected List<ProductEntity> performFiltering(@NonNull List<ProductEntity> allOriginList, CharSequence constraint, Object... params) {
        final List<ProductEntity> nValues = new LinkedList<>();
        String brandId = TextUtils.valueOfNoNull(params[0]);
        String condition = (String) params[1];
        String cType = (String) params[2];

        final boolean isEmptyBrandId = TextUtils.isEmptyOrOnlyWhiteSpace(brandId);
        final boolean isEmptyCondition = TextUtils.isEmptyOrOnlyWhiteSpace(condition);
        final boolean isEmptyCTypeId = TextUtils.isEmptyOrOnlyWhiteSpace(cType);

        // Iterates a copy of the original list.
        for (ProductEntity opProductEntity : new ArrayList<>(allOriginList)) {
            final String pTypeId = opProductEntity.getProductTypeKey();
            String brandCode = TextUtils.valueOfNoNull(opProductEntity.getProductBelongKey());
            // Brand stage: a product passes when brandId contains its brand code, e.g. code B
            // passes for key A|B. A product with no code, or a code not found, is dropped, except
            // that a type 01 product is still kept when the key contains 全部|null; such a kept
            // product skips the keyword and type checks.
            if (!isEmptyBrandId &&
                    (TextUtils.isEmptyOrOnlyWhiteSpace(brandCode) || !brandId.contains(TextUtils.valueOfNoNull(brandCode)))) {
                //品牌不匹配时，仅在选择了全部品牌且为标准品时直接添加，其余跳过
                if ("01".equals(pTypeId) && brandId.contains("全部|null")) {
                    if (isSelected(opProductEntity)) {
                        // Selected products are inserted at the front, so they end up first, in
                        // reverse of their list order.
                        nValues.add(0, opProductEntity);
                    } else {
                        nValues.add(opProductEntity);
                    }
                }
                continue;
            }
            final ProductEntity opBigPackTypeProductEntity = opProductEntity.getBigPackProductEntity();
            // Keyword stage: the product is dropped only when the keyword is found in none of
            // name, barcode or number, each joined with the big-pack product's value, and the
            // pinyin match on the joined names also fails.
            if (!isEmptyCondition &&
                    !(TextUtils.valueOfNoNull(opProductEntity.getProductName())
                            + TextUtils.valueOfNoNull(opBigPackTypeProductEntity == null ? "" : opBigPackTypeProductEntity.getProductName())).contains(condition)
                    && !(TextUtils.valueOfNoNull(opProductEntity.getBarCode())
                    + TextUtils.valueOfNoNull(opBigPackTypeProductEntity == null ? "" : opBigPackTypeProductEntity.getBarCode())).contains(condition)
                    && !(TextUtils.valueOfNoNull(opProductEntity.getProductNumber())
                    + TextUtils.valueOfNoNull(opBigPackTypeProductEntity == null ? "" : opBigPackTypeProductEntity.getProductNumber())).contains(condition)
                    && !HanziToPinyinUtils.matchKeyWord2PinYin(
                    TextUtils.valueOfNoNull(opProductEntity.getProductName()) + TextUtils.valueOfNoNull(opBigPackTypeProductEntity == null ? "" : opBigPackTypeProductEntity.getProductName()),
                    condition,
                    7)) {
                continue;
            }

            // Type stage: an empty type keeps every product; otherwise the product's type key must
            // contain it, e.g. type 02 from the gift tab matches a type key 02.
            if (isEmptyCTypeId ||
                    (TextUtils.valueOfNoNull(pTypeId).contains(TextUtils.valueOfNoNull(cType)))) {
                if (isSelected(opProductEntity)) {
                    nValues.add(0, opProductEntity);
                } else {
                    nValues.add(opProductEntity);
                }
            }
        }
        return nValues;
    }
}
