/*
 * Scopes entries of the shared WhenFullInitSyncThenAutoClearCache to a customer by putting the
 * customer id in front of each key; for example, customer "C1" with key "price" gives "C1price".
 * put records each composite key in a set for that customer, so clear(customerId) removes just
 * that customer's entries from the shared cache. clearAll empties only this index, not the cache.
 */
package net.fentalio.vsfa.v020v.sync;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.utils.TextUtils;

/**
 * 当执行全量初始化后,将自动清理本缓存
 */
public class WhenFullInitSyncThenAutoClearCacheByCustomerId {
    /**
     * Index from customer id to the composite keys put for it. Keys are only ever added here,
     * since clear and remove leave the sets unchanged.
     */
    private static final Map<String,Set<String>> mCustomerIdAndKeySetMap = new HashMap<>();

    public static void clear(String customerId){
        Set<String> cacheKeySet = mCustomerIdAndKeySetMap.get(TextUtils.valueOfNoNull(customerId));
        if(cacheKeySet!=null && cacheKeySet.size()>0) {
            for(String cacheKey:cacheKeySet){
                WhenFullInitSyncThenAutoClearCache.remove(cacheKey);
            }
        }
    }

    public static void clearAll(){
        mCustomerIdAndKeySetMap.clear();
    }

    public static boolean containsKey(String customerId, String key){
        return WhenFullInitSyncThenAutoClearCache.containsKey(TextUtils.valueOfNoNull(customerId)+key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String customerId,String key) {
        return WhenFullInitSyncThenAutoClearCache.get(TextUtils.valueOfNoNull(customerId)+key);
    }

    public static <T> T put(String customerId, String key, T value){
        final String cacheKey = TextUtils.valueOfNoNull(customerId) + key;

        Set<String> cacheKeySet = mCustomerIdAndKeySetMap.get(TextUtils.valueOfNoNull(customerId));
        if(cacheKeySet == null) {
            mCustomerIdAndKeySetMap.put(TextUtils.valueOfNoNull(customerId), cacheKeySet = new HashSet<>());
        }
        cacheKeySet.add(cacheKey);

        return WhenFullInitSyncThenAutoClearCache.put(cacheKey,value);
    }
    public static void remove(String customerId, String key){
        WhenFullInitSyncThenAutoClearCache.remove(TextUtils.valueOfNoNull(customerId)+key);
    }
}
