/*
 * Default product picker: it lists products for the customer and customer group passed in the
 * intent, uses the normal row adapter and has no stock information. Unless the caller sets the
 * flags, it returns only newly picked keys and does not show promotions. Subclasses such as the
 * CPR picker reuse the customer and group getters.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import androidx.annotation.NonNull;

import java.util.Collection;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;

public class SelectProductActivity_MPU_Normal extends SelectProductActivity_MPU_Base {
    public static final String INTENT_KEY_STR_CUSTOMER_ID = "CustomerID";
    public static final String INTENT_KEY_STR_CUSTOMER_GROUP_ID_PRODUCT_DOWNLOADED = "产品客户组id";
    public static final String INTENT_KEY_BOL_SHOW_PROMOTION = "INTENT_KEY_SHOW_PROMOTION";
    public static final String INTENT_KEY_BOL_ONLY_NO_SELECTED_ITEMS = "只显示未选中的项";

    /**
     * Missing extras become empty strings, so the Dao query always gets non-null ids.
     */
    protected @NonNull String getCustomerId() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_KEY_STR_CUSTOMER_ID));
    }
    protected final @NonNull String getProductCustomerGroupIdDownloaded() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_KEY_STR_CUSTOMER_GROUP_ID_PRODUCT_DOWNLOADED));
    }

    @Override
    protected SelectProductAdapter_MPU_Base initData_getAdapter() {
        return new SelectProductAdapter_MPU_Normal(this, mProductEntities);
    }

    @Override
    protected Collection<ProductSKUStockEntity> initData_getProductEntityList() {
        return new ProductSKUStockEntity.Dao(this).getAllSkuAndProductEntityList_MPU(getCustomerId(), getProductCustomerGroupIdDownloaded());
    }

    @Override
    protected boolean initData_isHadStockInfo() {
        return false;
    }

    @Override
    protected boolean initData_isNeedRemoveOldSelectedItemsAndOnlyReturnNewSelectedItems() {
        // Defaults to true when the extra is absent, as when SelectProductActivityHelper.show
        // starts this picker without setting it.
        return getIntent().getBooleanExtra(INTENT_KEY_BOL_ONLY_NO_SELECTED_ITEMS, true);
    }

    protected boolean isShowPromotion() {
        // Defaults to false when the extra is absent.
        return getIntent().getBooleanExtra(INTENT_KEY_BOL_SHOW_PROMOTION, false);
    }
}
