/*
 * Fetches a dealer's main-warehouse stock from the web API and caches two views of it per customer
 * and dealer: a map from product ID plus stock status to a count string, and a set of SKU plus
 * stock status keys. requestCacheFirstThenOnline uses the count map's presence to decide whether
 * to request at all. On success both views are stored before the caller's runnable runs.
 * ApiResponse builds both views lazily in one pass and keeps them for later calls.
 */
package net.fentalio.vsfa.v104v.work.sell;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;

public class WebApi4GetDealerStock {
    private static final String API_ACTION_NAME = "DMS.api.InventoryView.GetDealerStock";
    /**
     * The in-memory key is this constant plus dealerId, stored under the customer ID, with no
     * domain prefix.
     */
    private static final String CACHE_KEY = ".DealerStock.";
    private static final String CACHE_KEY_OF_SKU_STATUS_LIST = ".DealerStockSkuStatusList.";

    @Nullable
    public static Map<String, String> getPidStatusAndCountMap(String customerId, String dealerId) {
        // Null means nothing cached for this customer and dealer, while an empty map means a
        // response arrived with no stock; requestCacheFirstThenOnline depends on that difference.
        return WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerId, CACHE_KEY+dealerId);
    }
    public static Set<String> getSkuStatusList(String customerId, String dealerId) {
        return WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerId, CACHE_KEY_OF_SKU_STATUS_LIST+dealerId);
    }

    public static boolean isEnable(String customerId) {
        // A blank customer ID disables the feature before any setting is read.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(customerId)){return false;}
        return CM01_LesseeCM.isOrderEnableMainWarehouseInfo()
                && !CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll()
                && CM01_LesseeCM.getBoolOnlyFromMainServer("OrderEnableGetDealerMainWarehouseStock");
    }

    public static boolean isEnableLimitCouldSelectByStock() {
        // Reads only the main server's setting, passing true as the second argument.
        return CM01_LesseeCM.getBoolOnlyFromMainServer("OrderEnableGetDealerMainWarehouseStockLimitSelect",true);
    }

    public static void requestCacheFirstThenOnline(String customerId, String dealerId, final Runnable runAfterGetStockAsync) {
        Map<String, String> pidStatusAndCountMap = getPidStatusAndCountMap(customerId, dealerId);
        // An empty cached map still counts as cached, so a dealer with no stock is not requested
        // again until the entry is cleared.
        if(pidStatusAndCountMap == null){
            requestOnline(customerId, dealerId, runAfterGetStockAsync);
        }else{
            if (runAfterGetStockAsync != null){runAfterGetStockAsync.run();}
        }
    }

    public static void requestOnline(String customerId, String dealerId, final Runnable runAfterGetStockAsync) {
        try {
            LogEx.d(API_ACTION_NAME, "DealerID=", dealerId);
            // Runs without a dialog, unlike the price request, and sends the dealer under the
            // lower-case-d name "dealerID".
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>().setActionName(API_ACTION_NAME).addRequestParams("dealerID", dealerId)
                    .setOnError(error -> {
                        LogEx.w(API_ACTION_NAME, error);
                        ToastEx.makeTextAndShowLong(error.getMessage());
                    })
                    .setOnSuccessBeforePostExecute(apiResponse -> {
                        // Storing the count map first builds both views in one pass, because
                        // getSkuStatusList falls back to getPidStatusAndCountMap.
                        setPidStatusAndCountMap(customerId, dealerId, apiResponse.getPidStatusAndCountMap());
                        setSkuStatusList(customerId, dealerId, apiResponse.getSkuStatusList());
                    })
                    .setOnSuccess(apiResponse -> {
                        // The runnable runs only on success; after an error only the toast is
                        // shown and the runnable is never called.
                        if (runAfterGetStockAsync != null){runAfterGetStockAsync.run();}
                    })
                    .requestAsync(ApiResponse.class);
        } catch (Exception ex) {
            LogEx.w(API_ACTION_NAME, "出现未知异常", ex);
        }
    }

    public static void setPidStatusAndCountMap(String customerId, String dealerId, Map<String, String> obj) {
        WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, CACHE_KEY+dealerId, obj);
    }

    private static void setSkuStatusList(String customerId, String dealerId, Set<String> obj) {
        WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, CACHE_KEY_OF_SKU_STATUS_LIST+dealerId, obj);
    }

    public static class ApiResponse extends AsyncBaseEntity<List<ProductStockCountOnline>>{
        /**
         * Marked transient so these derived caches are not treated as response fields; they stay
         * null until first requested.
         */
        private transient Map<String, String> mPidStatusAndCountMap;
        private transient Set<String> mSkuStatusList;
        @NonNull
        public Map<String, String> getPidStatusAndCountMap(){
            if(mPidStatusAndCountMap == null) {
                // Null or empty Data still yields an empty, non-null map and set, and the response
                // text is logged.
                if(Data == null || Data.isEmpty()){
                    mSkuStatusList = new HashSet<>();
                    mPidStatusAndCountMap = new HashMap<>();
                    LogEx.i(API_ACTION_NAME, "接口没有返回库存=", OriginalResponseString);
                }else{
                    mSkuStatusList = new HashSet<>();
                    mPidStatusAndCountMap = new HashMap<>(Data.size());
                    DebugInfoBuilder debugSb = new DebugInfoBuilder();
                    for (ProductStockCountOnline item : Data) {
                        // Keys join their parts with no separator, e.g. Sku "S1" with StockStatus
                        // "A" gives "S1A"; repeated ProductID and status pairs keep the last
                        // Count.
                        mSkuStatusList.add(item.Sku+item.StockStatus);
                        mPidStatusAndCountMap.put(item.ProductID+item.StockStatus,item.Count);
                        // For the log only, 36-character product IDs are cut to their last 12
                        // characters and the status loses its first character.
                        debugSb.append((item.ProductID != null && item.ProductID.length() == 36)?item.ProductID.substring(24):item.ProductID).append(' ').append((item.StockStatus != null && item.StockStatus.length() > 0)?item.StockStatus.substring(1):item.StockStatus).append(' ').append(item.Count).append('\n');
                    }
                    LogEx.i(API_ACTION_NAME, "接口返回数量=", Data.size(), debugSb);
                }
            }
            return mPidStatusAndCountMap;
        }
        @NonNull
        public Set<String> getSkuStatusList(){
            if(mSkuStatusList == null) {
                getPidStatusAndCountMap();
            }
            // A second check keeps the result non-null even if the builder above left the set
            // unset.
            if(mSkuStatusList == null) {
                mSkuStatusList = new HashSet<>();
            }
            return mSkuStatusList;
        }
    }
    public static class ProductStockCountOnline{
        public String ProductID;
        public String Count;
        public String StockStatus;
        public String Sku;
    }
}
