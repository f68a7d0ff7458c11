/*
 * Looks up dealer price rules by product-belong key for one customer. The constructor indexes the
 * entities returned by DealerPriceRuleEntity.DAO.getItems into a HashMap. getItemWithCache builds
 * the config at most once per customer in WhenFullInitSyncThenAutoClearCacheByCustomerId under a
 * fixed tag and returns the cached instance after that. ProductUnit overloads forward to the
 * string-key lookups.
 */
package net.fentalio.vsfa.v128v.dealer_price_rule;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;

public class DealerPriceRuleConfig {
    private final HashMap<String, DealerPriceRuleEntity> mProductBelongKeyAndRuleMap;

    public DealerPriceRuleConfig(@NonNull List<DealerPriceRuleEntity> items) {
        // Sized to the list so loading does not trigger a rehash.
        mProductBelongKeyAndRuleMap = new HashMap<>(items.size());
        for (DealerPriceRuleEntity item : items) {
            // Duplicate keys overwrite, so the last entity in list order wins. For example, a
            // product with both a self-channel row and an 'all' row keeps whichever came later.
            mProductBelongKeyAndRuleMap.put(item.getProductBelongKey(), item);
        }
    }

    @NonNull
    public static DealerPriceRuleConfig getItemWithCache(String customerId, String channelKey) {
        // The cache key is only the customer ID plus this tag, and channelKey is used only when
        // building a new entry.
        if(WhenFullInitSyncThenAutoClearCacheByCustomerId.containsKey(customerId, "DealerPriceRuleConfig.getItemWithCache")){
            return (DealerPriceRuleConfig) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerId, "DealerPriceRuleConfig.getItemWithCache");
        }
        // The new config is built from the DAO's rows for channelKey, stored in the cache, and
        // returned by put.
        return WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, "DealerPriceRuleConfig.getItemWithCache", new DealerPriceRuleConfig(new DealerPriceRuleEntity.DAO(VSfaApplication.getInstance()).getItems(channelKey)));
    }

    @Nullable
    public DealerPriceRuleEntity getDealerPriceRuleEntityByProductBelongKey(String productBelongKey) {
        return mProductBelongKeyAndRuleMap.get(productBelongKey);
    }
    @Nullable
    public DealerPriceRuleEntity getDealerPriceRuleEntityByProductBelongKey(ProductUnit unit) {
        return getDealerPriceRuleEntityByProductBelongKey(unit.getProductBelongKey());
    }
    @NonNull
    public List<DealerPriceRuleEntity.PriceRule> getPriceItemsByProductBelongKey(ProductUnit unit) {
        return getPriceItemsByProductBelongKey(unit.getProductBelongKey());
    }

    @NonNull
    public List<DealerPriceRuleEntity.PriceRule> getPriceItemsByProductBelongKey(String productBelongKey) {
        DealerPriceRuleEntity entity = getDealerPriceRuleEntityByProductBelongKey(productBelongKey);
        // An unknown key gives a new empty list rather than null, so callers can iterate without
        // checking.
        return entity == null ? new ArrayList<>() : entity.getPriceRules();
    }
}
