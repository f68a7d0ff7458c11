/*
 * Holds the data behind a product-exchange screen for one visited customer: the customer's product
 * catalogue, a price map, and a cache of sellable units per product and stock status.
 * initModelAsync must run first. It reads the customer and group IDs from the Bundle, loads the
 * catalogue and builds the price map. getUnits then builds unit lists on demand and prices each
 * one through PriceManager, using that map. Nothing is written to or read back from saved state.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.PriceManager;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

class ExchangeProductWithPriceModel implements IBaseModel {
    public String getCustomerID() {
        return mCustomerID;
    }

    /**
     * 客户ID
     */
    private String mCustomerID;
    /**
     * 产品客户组id
     */
    private String mProductCustomerGroupIdDownloaded;


    /**
     * 产品编码与产品实体的Map
     */
    private Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;

    /**
     * 产品编号+库存状态与产品单位集合
     */
    private final Map<String, List<ProductUnit>> mProductSkuStockStatusAndUnitListMap = new HashMap<>();

    public String getProductCustomerGroupIdDownloaded() {
        return mProductCustomerGroupIdDownloaded;
    }

    public Map<String, ProductSKUEntity> getProductSkuAndProductEntityMap() {
        return mProductSkuAndProductEntityMap;
    }

    /**
     * Returns the units of a product for one stock status, cached under the key productSKUId +
     * pStockStatus (for example "P001" + "1" gives "P001"+"1"). On a miss it loads the units,
     * stores the same list object in the cache and fills every unit's prices from the price map,
     * so later calls return already-priced units without touching PriceManager again.
     */
    public List<ProductUnit> getUnits(String productSKUId,@NonNull String pStockStatus) {
        List<ProductUnit> result = mProductSkuStockStatusAndUnitListMap.get(productSKUId + pStockStatus);
        if (result == null) {
            mProductSkuStockStatusAndUnitListMap.put(productSKUId + pStockStatus, result = ProductUnit.getUnitList(productSKUId));
            for (ProductUnit unit:result) {
                PriceManager.fillAllPrices(getCustomerID(),getpIdStatusAndRs10Map(), unit, pStockStatus);
            }
        }
        return result;
    }
    //region 价格信息


    /**
     * 产品id与价格（原始编号为PId_Status）
     */
    private Map<String, RS10_ProductPrice_CustomerGroupEntity> pIdStatusAndRs10Map;
    @NonNull
    public Map<String, RS10_ProductPrice_CustomerGroupEntity> getpIdStatusAndRs10Map() {
        // Built once and then reused, so it reflects the customer and group IDs set when first
        // called. initModelAsync calls it right after setting them. The group ID passed to the
        // query is the one CustomerDao resolves from the customer ID and the downloaded group ID.
        if (pIdStatusAndRs10Map == null) {
                pIdStatusAndRs10Map = new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance())
                        .getPricingByGropId(mCustomerID, CustomerEntity.CustomerDao.getProductCustomerGroupdIdFinal(getCustomerID(),getProductCustomerGroupIdDownloaded()));

        }
        return pIdStatusAndRs10Map;
    }

    //region override
    @Override
    public void initModelAsync(@NonNull Bundle savedInstanceState) throws Exception {
        // The customer ID and the downloaded group ID both come from the caller's Bundle under
        // these exact keys; getUnits and the price map depend on them.
        mCustomerID = savedInstanceState.getString("拜访的客户ID");
        mProductCustomerGroupIdDownloaded = savedInstanceState.getString("产品客户组id");
        // requireNonNull throws when the Bundle carries no customer ID, so initialisation stops
        // before any catalogue or price loading.
        mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(VSfaApplication.getInstance()).getAllSkuAndEntityMap(Objects.requireNonNull(getCustomerID()), getProductCustomerGroupIdDownloaded());
        // Loads the price map during the async init, so later getUnits calls find it already
        // built.
        getpIdStatusAndRs10Map();//提前加载
    }

    /**
     * No model state is saved or restored, so after recreation initModelAsync has to run again.
     */
    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }
    //endregion

}
