/*
 * Adds a red "低纯度" tag to a customer's tag list when the feature switch is on and the customer is
 * flagged for remediation. The flag comes from the customer's IsRemediation field first. If that
 * field is blank, it comes from a cache keyed by customer ID. If the cache also has nothing, it
 * comes from a web API call whose result is cached.
 */
package net.fentalio.vsfa.v137v.jml;

import java.util.List;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.WebApi4GetCustomersOtherInfo;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class DiChunDuManager {
    public static final String CACHE_KEY_PREFIX = "isRemediation.";

    /**
     * Removing the key makes the next addDiChunDuTag call for this customer query the web API
     * again.
     */
    public static void clearCache(String customerId){
        WhenFullInitSyncThenAutoClearCache.remove(CACHE_KEY_PREFIX + customerId);
    }

    public static void addDiChunDuTag(List<KeyValueEntity> tags,/*Nullable*/CustomerEntity customer) {
        if(customer == null || !isEnable()) {
            return;
        }

        String keyField = "IsRemediation";
        // "1" gives true and any other non-blank value gives false; a blank value gives null and
        // triggers the cache and API lookup.
        Boolean isRemediation = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customer.getValue(keyField)) ? "1".equals(customer.getValue(keyField)) : null;
        if(isRemediation == null) {
            String cacheKey = CACHE_KEY_PREFIX + customer.getCustomerID();
            isRemediation = (Boolean)WhenFullInitSyncThenAutoClearCache.get(cacheKey);
            if(isRemediation == null) {
                WebApi4GetCustomersOtherInfo.ApiResponseDataItem customerInfo = WebApi4GetCustomersOtherInfo.getOtherInfo(customer.getCustomerID());
                // A null response, or IsRemediation other than 1, caches false, so the API is not
                // called again for this customer until the cache is cleared.
                isRemediation = WhenFullInitSyncThenAutoClearCache.put(cacheKey, customerInfo!=null&&customerInfo.IsRemediation==1);
            }
        }
        if(isRemediation){
            tags.add(new KeyValueEntity("#FF0000", "低纯度"));
        }
    }

    //===============参数检查-Start===============
    public static boolean isEnable(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableDiChunDu");
    }
    //===============参数检查-End=================
}
