/*
 * Holds a customer-group price row (product ID, status, price and min/max limits) and returns maps
 * of such rows keyed by product ID plus product status. In slave-domain mode the Dao hands off to
 * the online price API classes and touches neither the cache nor the database. Otherwise it
 * resolves the final group ID through CustomerEntity.CustomerDao and checks a per-customer cache.
 * On a miss it queries with the group ID and the current time from VSfaInnerClock, then stores the
 * result back in the cache. The dealer variant first checks whether
 * WebApi4GetCustomerProductPriceOfDealer is enabled and, if so, returns its map instead.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.sell.WebApi4GetCustomerProductPriceOfDealer;

public class RS10_ProductPrice_CustomerGroupEntity extends BaseEntity {

    public String getMaxPrice() {
        return getValue("MaxPrice");
    }
    public void setMaxPrice(String value) {
        setValue("MaxPrice", value);
    }

    public String getMinPrice() {
        return getValue("MinPrice");
    }
    public void setMinPrice(String value) {
        setValue("MinPrice", value);
    }

    public String getProductID() {
        return getValue("ProductID");
    }
    public void setProductID(String value) {
        setValue("ProductID", value);
    }

    public String getProductPrice() {
        return getValue("ProductPrice");
    }
    public void setProductPrice(String value) {
        setValue("ProductPrice", value);
    }

    public String getProductStatus() {
        return getValue("ProductStatus");
    }
    public void setProductStatus(String value) {
        setValue("ProductStatus", value);
    }

    public static class Dao extends BaseEntityDao<RS10_ProductPrice_CustomerGroupEntity> {

        public Dao(Context context) {
            super(context);
        }

        /**
         * 从域(副库)不同步价格表,其价格来自从域的在线价格接口
         * (WebApi4GetCustomerProductPrice / WebApi4GetCustomerProductPriceOfDealer 的从域缓存)
         */
        private boolean mIsSlaveDomain;

        /**
         * Delegates to the one-argument constructor first; that path leaves mIsSlaveDomain at its
         * default false.
         */
        public Dao(Context context, boolean isSlaveDomain) {
            this(context);
            mIsSlaveDomain = isSlaveDomain;
        }

        /**
         * 最终的客户价格分组ID为空时返回空集合<br />
         * 结果按customerId缓存<br />
         * @return key: productId+productStatus
         */
        @NonNull
        public Map<String /* productId+productStatus */, RS10_ProductPrice_CustomerGroupEntity> getPricingByGropId(@Nullable String customerId, @Nullable String customerGroupId) {
            // Returns before group resolution and caching, so in slave mode neither
            // customerGroupId nor the local cache is used.
            if(mIsSlaveDomain){
                return net.fentalio.vsfa.v104v.work.sell.WebApi4GetCustomerProductPrice.getPidStatusAndRs10Map(customerId, true);
            }
            // Resolves the group before building the cache key, so the key reflects the final
            // group ID, not the one passed in.
            customerGroupId = CustomerEntity.CustomerDao.getProductPriceCustomerGroupdIdFinal(customerId, customerGroupId);
            String cacheKey = "getPricingByGropId."+customerGroupId;
            Map<String /* productId+productStatus */, RS10_ProductPrice_CustomerGroupEntity> cacheValue = WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerId, cacheKey);
            // An empty map stored for a blank group is also a hit, so later calls for that
            // customer skip the database.
            if(cacheValue != null) return cacheValue;

            if (TextUtils.isEmptyOrOnlyWhiteSpace(customerGroupId)) {
                // The put result is returned directly, so the caller receives the same map
                // instance that was cached.
                return WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, cacheKey, new HashMap<String /* productId+productStatus */, RS10_ProductPrice_CustomerGroupEntity>());
            }
            Map<String /* productId+productStatus */, RS10_ProductPrice_CustomerGroupEntity> map = new HashMap<>();
            // Binds the group ID and then the current time from VSfaInnerClock, in the placeholder
            // order the SQL resource expects.
            for (RS10_ProductPrice_CustomerGroupEntity pricingEntity : getListByArgs(R.string.sql_getCustomerProductPricingByCustomerGroupID,
                    new String[]{TextUtils.valueOfNoNull(customerGroupId),  VSfaInnerClock.getCurrentDateTime4DB()})) {
                String productId = pricingEntity.getProductID();
                // Example: ProductID "P1" with ProductStatus "A" is stored under "P1A". A later
                // row with the same pair overwrites the earlier one.
                map.put(productId+pricingEntity.getProductStatus(), pricingEntity);
            }
            return WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, cacheKey, map);
        }

        /**
         * WebApi4GetCustomerProductPriceOfDealer启用时按（customerId，dealerId）获取产品价格
         * <br />
         * 否则按最终的客户价格分组ID和dealerId查询，分组ID为空时返回空集合<br />
         * <br />
         * @return key: productId+productStatus
         */
        @NonNull
        public Map<String /* productId+productStatus */, RS10_ProductPrice_CustomerGroupEntity> getPricingByGroupIdAndDealerId(@Nullable String customerId, @Nullable String customerGroupId, @Nullable String dealerId) {
            if(mIsSlaveDomain){
                return WebApi4GetCustomerProductPriceOfDealer.getPidStatusAndRs10Map(customerId, dealerId, true);
            }
            // When the dealer price API is enabled, its map is returned and no local group lookup
            // or cache check happens here.
            if(WebApi4GetCustomerProductPriceOfDealer.isEnable()){
                return WebApi4GetCustomerProductPriceOfDealer.getPidStatusAndRs10Map(customerId, dealerId);
            }

            customerGroupId = CustomerEntity.CustomerDao.getProductPriceCustomerGroupdIdFinal(customerId, customerGroupId);
            // The key combines the resolved group and the dealer, e.g. group "G1" with dealer "D9"
            // gives "getPricingByGroupIdAndDealerId.G1D9". Each dealer therefore gets its own
            // cached map per customer.
            String cacheKey = "getPricingByGroupIdAndDealerId."+customerGroupId + dealerId;
            Map<String /* productId+productStatus */, RS10_ProductPrice_CustomerGroupEntity> cacheValue = WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerId, cacheKey);
            if(cacheValue != null) return cacheValue;

            if (TextUtils.isEmptyOrOnlyWhiteSpace(customerGroupId)) {
                return WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, cacheKey, new HashMap<String /* productId+productStatus */, RS10_ProductPrice_CustomerGroupEntity>());
            }
            Map<String /* productId+productStatus */, RS10_ProductPrice_CustomerGroupEntity> map = new HashMap<>();
            // Argument order here is dealer, group, then current time, matching the dealer query's
            // placeholders.
            for (RS10_ProductPrice_CustomerGroupEntity pricingEntity : getListByArgs(R.string.sql_getCustomerProductPricingByDealerIdAndCustomerGroupID,
                    new String[]{TextUtils.valueOfNoNull(dealerId), TextUtils.valueOfNoNull(customerGroupId),  VSfaInnerClock.getCurrentDateTime4DB()})) {
                String productId = pricingEntity.getProductID();
                map.put(productId+pricingEntity.getProductStatus(), pricingEntity);
            }
            return WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, cacheKey, map);
        }

    }
}
