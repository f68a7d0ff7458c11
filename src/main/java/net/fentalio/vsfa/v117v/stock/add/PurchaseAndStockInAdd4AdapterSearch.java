/*
 * List adapter for the product search box: each row shows an SKU name. Filtering skips products
 * already selected, then keeps products whose SKU is in the DAO's match list for the typed text or
 * whose name matches it through HanziToPinyinUtils. The selected list is supplied through
 * setSelectedProductSkuAndStatusList and holds SKU-plus-stock-status strings.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

public class PurchaseAndStockInAdd4AdapterSearch extends BaseAdapterEx3<ProductSKUEntity> {
    /**
     * Strings of SKU + stock status; the setter stores the caller's list reference, so later
     * changes the caller makes to that list apply to the next filter.
     */
    private ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();

    public PurchaseAndStockInAdd4AdapterSearch(Context context) {
        super(context, R.layout.order_vehicle_sell_search_item, null);
    }

    @Override
    public void convertView(ViewHolder viewHolder, ProductSKUEntity item) {
        viewHolder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(item.getSKUName()));
        viewHolder.getTextView(R.id.tvUseType).setVisibility(View.GONE);
    }

    @Override
    protected List<ProductSKUEntity> performFiltering(List<ProductSKUEntity> value, CharSequence constraint, Object... params) {
        // A blank or whitespace-only query returns the input list unfiltered, including products
        // that are already selected.
        String constraintAsString = TextUtils.valueOfNoNull(constraint);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(constraintAsString)) {
            return value;
        }
        List<String> matchedSKUList = ProductSKUEntity.Dao.getMatchedSKUList(constraintAsString);

        List<ProductSKUEntity> result = new ArrayList<>();
        for (ProductSKUEntity productSKUEntity : value) {
            // Stock entities are compared using their own stock status; other entities use "01".
            // For example, SKU "A100" with status "02" is skipped only if "A10002" is in the list.
            if (mSelectedProductSkuAndStatusList.size() > 0) {
                if (productSKUEntity instanceof ProductSKUStockEntity) {
                    if (mSelectedProductSkuAndStatusList.contains(productSKUEntity.getSKU() + ((ProductSKUStockEntity) productSKUEntity).getStockStatus())) {
                        continue;
                    }
                } else if (mSelectedProductSkuAndStatusList.contains(productSKUEntity.getSKU() + "01")) {
                    continue;
                }
            }
            // A product is kept when either match succeeds; the DAO lookup runs once per query,
            // not once per product.
            if (matchedSKUList.contains(productSKUEntity.getSKU()) || HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(productSKUEntity.getSKUName()), constraintAsString, 7)) {
                result.add(productSKUEntity);
            }
        }
        return result;
    }

    public void setSelectedProductSkuAndStatusList(ArrayList<String> productSkuAndStatusList) {
        mSelectedProductSkuAndStatusList = productSkuAndStatusList;
    }
}
