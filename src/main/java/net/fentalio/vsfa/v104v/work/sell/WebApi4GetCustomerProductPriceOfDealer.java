/*
 * Fetches a customer's dealer-specific product prices from the web API and turns each response
 * into two per-customer in-memory entries: a price map keyed by product ID plus status, and a list
 * of distinct SKUs. The raw response is also saved in a file-backed cache keyed by customer and
 * dealer, and readFromFileAsync later replays it through the same process step on a background
 * thread. Main-domain and slave-domain prices live in separate InnerState instances, each with its
 * own cache file name and key prefix. A non-empty response is saved then processed, while an empty
 * one clears all three entries. Readers get empty, non-null defaults when nothing has been
 * processed.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VsfaBaseFileState;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v002v.entity.RS11_Product_CustomerGroupEntity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;

public class WebApi4GetCustomerProductPriceOfDealer {
    private static final String API_ACTION_NAME = "DMS.api.SalesList.GetCustomerProductPriceForApp";
    /**
     * Stored under itself as both key and value in every RS10 entity built by process, so
     * isComeFromWebApi can tell these prices from ones loaded elsewhere.
     */
    private static final String RS10_FROM_WEB_API = "RS10.FROM.WEB.API";

    @SuppressLint("StaticFieldLeak")
    private static InnerState mState;
    /**
     * Created lazily without synchronization; construction reads the app cache directory through
     * ActivityTracker.requireContext(), so a context must already be available.
     */
    private static InnerState getState(){if(mState == null){mState = new InnerState();}return mState;}

    /** 从域(副库)的价格:单独的缓存文件与缓存键,与主域互不覆盖 */
    @SuppressLint("StaticFieldLeak")
    private static InnerState mStateOfSlaveDomain;
    /**
     * false returns the main-domain singleton; true lazily creates a second state whose cache file
     * name gets the "_Slave" suffix and whose in-memory keys get the "S_" prefix.
     */
    private static InnerState getState(boolean isSlaveDomain){
        if(!isSlaveDomain) return getState();
        if(mStateOfSlaveDomain == null){mStateOfSlaveDomain = new InnerState(true);}
        return mStateOfSlaveDomain;
    }

    public static class InnerState extends VsfaBaseFileState{
        /**
         * The full in-memory key is prefix + this constant + dealerId, e.g. for dealer D1 on the
         * main domain "DMS.api.SalesList.GetCustomerProductPriceForApp.RS10.D1", with "S_" in
         * front on the slave domain; it is stored under the customer ID.
         */
        private static final String CACHE_KEY_OF_RS10 = API_ACTION_NAME+".RS10.";
        private static final String CACHE_KEY_OF_RS11 = API_ACTION_NAME+".RS11.";

        /** "" for the main domain, "S_" for the slave domain's cache keys */
        private final String mKeyPrefix;

        public InnerState() {
            super(ActivityTracker.requireContext().getCacheDir(), API_ACTION_NAME);
            mKeyPrefix = "";
        }

        public InnerState(boolean isSlaveDomain) {
            super(ActivityTracker.requireContext().getCacheDir(), isSlaveDomain ? (API_ACTION_NAME + "_Slave") : API_ACTION_NAME);
            mKeyPrefix = isSlaveDomain ? "S_" : "";
        }

        @NonNull
        public Map<String,RS10_ProductPrice_CustomerGroupEntity> getRS10(String customerId, String dealerId){
            // Falls back to a new empty map that is not put back into the cache, so callers never
            // null-check but anything they add to it is discarded.
            Map<String, RS10_ProductPrice_CustomerGroupEntity> map = WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerId, mKeyPrefix + CACHE_KEY_OF_RS10 + dealerId);
            if (map == null){
                map = new HashMap<>();
            }
            return map;
        }
        @NonNull
        public RS11_Product_CustomerGroupEntity getRS11(String customerId, String dealerId){
            RS11_Product_CustomerGroupEntity entity = WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerId, mKeyPrefix + CACHE_KEY_OF_RS11 + dealerId);
            if (entity == null){
                entity = new RS11_Product_CustomerGroupEntity();
            }
            return entity;
        }

        @WorkerThread
        public void save(String customerId, String dealerId, String response) {
            // Customer and dealer IDs are joined with no separator, e.g. "C1"+"D1" gives "C1D1";
            // there is no domain prefix here because each domain already writes to its own file.
            final String cacheKey = customerId + dealerId;
            // Keeps the raw JSON so readFromFileAsync can rebuild both in-memory entries later
            // without a network request.
            putString(cacheKey,response).commit();
        }
        @WorkerThread
        public void clear(String customerId, String dealerId) {
            final String cacheKey = customerId + dealerId;
            // Removing both in-memory entries and the file entry means readers fall back to the
            // empty defaults and a later file replay finds nothing.
            WhenFullInitSyncThenAutoClearCacheByCustomerId.remove(customerId, mKeyPrefix + CACHE_KEY_OF_RS10+dealerId);
            WhenFullInitSyncThenAutoClearCacheByCustomerId.remove(customerId, mKeyPrefix + CACHE_KEY_OF_RS11+dealerId);
            remove(cacheKey).commit();
        }

        @WorkerThread
        public void process(String customerId, String dealerId, ApiResponse apiResponse) {
            // Null or empty Data counts as "no prices" and wipes what was cached instead of
            // leaving older prices in place.
            if(apiResponse.Data != null && !apiResponse.Data.isEmpty()) {
                Map<String, RS10_ProductPrice_CustomerGroupEntity> rs10Map = new HashMap<>();
                List<String> skuList = new ArrayList<>();

                for (ProductPriceOnlineInfo item : apiResponse.Data) {
                    // The list keeps SKUs in first-seen order and skips repeats, at a linear cost
                    // per item.
                    if(!skuList.contains(item.SKU)){skuList.add(item.SKU);}

                    RS10_ProductPrice_CustomerGroupEntity entity = new RS10_ProductPrice_CustomerGroupEntity();
                    entity.setValue(RS10_FROM_WEB_API, RS10_FROM_WEB_API);
                    entity.setProductPrice(item.StandardPrice);
                    entity.setProductID(item.ProductID);
                    entity.setMaxPrice(item.MaxPrice);
                    entity.setMinPrice(item.MinPrice);
                    entity.setProductStatus(item.ProductStatus);

                    // Key is ProductID directly followed by ProductStatus, e.g. "P1"+"2" gives
                    // "P12"; a later item with the same pair replaces the earlier entity.
                    rs10Map.put(item.ProductID + item.ProductStatus, entity);
                }
                // Both entries are replaced whole, so products absent from the new response do not
                // linger from an earlier one.
                WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, mKeyPrefix + CACHE_KEY_OF_RS10+dealerId, rs10Map);
                WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, mKeyPrefix + CACHE_KEY_OF_RS11+dealerId,
                        new RS11_Product_CustomerGroupEntity(skuList));

                LogEx_i(customerId+dealerId, "process", "rs10=", rs10Map.size(), "rs11.skuList=", skuList.size());
            }else{
                clear(customerId,dealerId);
            }
        }

        /**
         * Each call starts a new thread; a blank or missing saved string only logs "no data" and
         * leaves memory as it is, and any parse or processing exception is logged and swallowed.
         */
        public void readFromFileAsync(final String customerID, final String dealerID) {
            new Thread(){
                @Override
                public void run() {
                    String cacheKey = customerID + dealerID;
                    try {
                        String cacheStr = getString(cacheKey);
                        ApiResponse apiResponse = TextUtils.isEmptyOrOnlyWhiteSpace(cacheStr)?null:JsonUtils.fromJson(cacheStr,ApiResponse.class);
                        if(apiResponse == null) {
                            LogEx_i(cacheKey, "readFromFileAsync", "没有数据");
                        }else{
                            process(customerID, dealerID, apiResponse);
                        }
                    } catch (Exception ex) {
                        LogEx_w(cacheKey, "readFromFileAsync", ex);
                    }
                }
            }.start();
        }
    }

    @NonNull
    public static Map<String,RS10_ProductPrice_CustomerGroupEntity> getPidStatusAndRs10Map(String customerId, String dealerId){
        // This overload always reads the main-domain state.
        return getState().getRS10(customerId, dealerId);
    }
    @NonNull
    public static Map<String,RS10_ProductPrice_CustomerGroupEntity> getPidStatusAndRs10Map(String customerId, String dealerId, boolean isSlaveDomain){
        return getState(isSlaveDomain).getRS10(customerId, dealerId);
    }
    @NonNull
    public static RS11_Product_CustomerGroupEntity getRS11(String customerId, String dealerId){
        return getState().getRS11(customerId, dealerId);
    }
    /**
     * Looks only at the first entry the iterator returns, so it treats the map as coming wholly
     * from one source; null or empty gives false.
     */
    public static boolean isComeFromWebApi(Map<String,RS10_ProductPrice_CustomerGroupEntity> map) {
        if(map != null && !map.isEmpty()) {
            RS10_ProductPrice_CustomerGroupEntity first = map.entrySet().iterator().next().getValue();
            return RS10_FROM_WEB_API.equals(first.getValue(RS10_FROM_WEB_API));
        }else{
            return false;
        }
    }

    /**
     * All three lessee settings must be on; the last one is looked up on the second server first
     * and then on the main server.
     */
    public static boolean isEnable() {
        return CM01_LesseeCM.isNeedSelectDealer4Order() && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer()
         && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableGetCustomerProductPriceOfDealer");
    }

    /**
     * Replays only the main-domain file; slave-domain prices are not reloaded here.
     */
    public static void readFromFileAsync(final String customerID, final String dealerID) {
        getState().readFromFileAsync(customerID, dealerID);
    }

    public static void requestOnlineWithDialog(Context context, final String customerID, final String dealerID) {
        requestOnlineWithDialog(context, customerID, dealerID, false);
    }

    /** isSlaveDomain: asks the slave domain's server and keeps its prices apart from the main domain's */
    public static void requestOnlineWithDialog(Context context, final String customerID, final String dealerID, final boolean isSlaveDomain) {
        try {
            LogEx.d(API_ACTION_NAME, customerID, dealerID, "isSlaveDomain=", isSlaveDomain);
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>().setActionName(API_ACTION_NAME).setIsSlaveDomain(isSlaveDomain).addRequestParams("CustomerID", customerID).addRequestParams("DealerID", dealerID)
                    .setOnError(error -> {
                        LogEx.w(API_ACTION_NAME, error);
                        ToastEx.makeTextAndShowLong(error.getMessage());
                    })
                    .setOnSuccessBeforePostExecute(apiResponse -> {
                        // Saving before processing leaves the raw response on file even if process
                        // fails, so a later replay can still rebuild the cache.
                        if(apiResponse.Data != null && !apiResponse.Data.isEmpty()) {
                            getState(isSlaveDomain).save(customerID, dealerID, apiResponse.OriginalResponseString);
                            getState(isSlaveDomain).process(customerID, dealerID, apiResponse);
                        }else{
                            // An empty result removes earlier prices for this customer and dealer
                            // rather than keeping them.
                            getState(isSlaveDomain).clear(customerID, dealerID);
                        }
                    })
                    .setOnSuccess(apiResponse -> {LogEx.i(API_ACTION_NAME, apiResponse.OriginalResponseString);})
                    .requestAsyncWithDialog(context, ApiResponse.class);
        } catch (Exception ex) {
            // Only exceptions thrown while building or starting the request land here; request
            // failures go to the onError toast.
            LogEx.w(API_ACTION_NAME, "出现未知异常", ex);
        }
    }

    public static class ApiResponse extends AsyncBaseEntity<List<ProductPriceOnlineInfo>> {
    }
    /**
     * Filled from JSON by field name; process reads neither ProductName nor ProductNumber.
     */
    public static class ProductPriceOnlineInfo{
        public String ProductID;
        public String MaxPrice;
        public String MinPrice;
        public String StandardPrice;
        public String ProductStatus;
        public String SKU;
        public String ProductName;
        public String ProductNumber;
    }
}
