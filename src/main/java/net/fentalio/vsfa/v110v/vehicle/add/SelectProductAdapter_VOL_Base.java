/*
 * Shared base for the VOL product-picking adapters. In multi-unit mode it hides the unit price. It
 * also loads two per-customer maps the first time each is needed: prices keyed by product, and
 * stock counts keyed by unit id plus status. Both maps are built from getCustomerId() once and
 * then reused for the life of the adapter. Their lookups decide whether a product shows any
 * selected stock status.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.view.View;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v104v.work.order.OrderVOLPriceManager;

class SelectProductAdapter_VOL_Base extends SelectProductAdapter{
    /**
     * Keys are a unit id joined directly to a stock status; values are counts that are read with
     * Utils.obj2int. The map is null until isStockStatusCanVisible first needs it.
     */
    protected Map<String,String> mProductIDStatusAndCountMap;

    SelectProductAdapter_VOL_Base(SelectProductActivity activity, List<ProductV1Entity> productList, int listViewResId, boolean enableMultiProductUnitsMode) {
        super(activity, productList, listViewResId, enableMultiProductUnitsMode);
    }

    /**
     * Hides the whole parent container of the unit price text, not only the text itself.
     */
    @Override
    protected void convertBaseProductInfoWhenEnableMultiProductUnitsMode(@NonNull final BaseAdapterEx3.ViewHolder holder, final ProductV1Entity value) {
        ((View)holder.getTextView(R.id.tvUnitPrice).getParent()).setVisibility(View.GONE);
    }

    protected Map<String, RS10_ProductPrice_CustomerGroupEntity> getCustomerProductPricing() {
        // The cached price map is built only on the first call; later calls return the same map
        // without rebuilding it.
        if(mCustomerProductPricing==null){
            mCustomerProductPricing = OrderVOLPriceManager.getProductIDStatusAndRS10Map(getCustomerId());
        }
        return mCustomerProductPricing;
    }

    @Override
    protected boolean isHadSelectedTheStockStatus(final SelectProductActivity.FilterOptions options, ProductV1Entity value){
        String productID = value.getSKU();
        Set<String> unitIdList = ProductUnitEntity.Dao.getUnitIdListBySku(productID);
        for (String stockStatus : options.SelectedStockStatusList) {
            if(isStockStatusCanVisible(unitIdList,stockStatus)){
                return true;
            }
        }
        return false;
    }

    protected boolean isStockStatusCanVisible(Set<String> unitIdList,String stockStatus){
        if(mProductIDStatusAndCountMap==null){
            mProductIDStatusAndCountMap = OrderVOLPriceManager.getProductIDStatusAndCountMap(getCustomerId());
        }
        for (String unitId : unitIdList) {
            // A missing or unreadable entry falls back to -2. A status is shown when its count is
            // -1 or above zero: a count of "3" shows it, while "0" or a missing entry hides it.
            int stockCount = Utils.obj2int(mProductIDStatusAndCountMap.get(unitId + stockStatus), -2);
            if (stockCount==-1||stockCount>0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean initData_isHadStockInfo() {
        return true;
    }
}
