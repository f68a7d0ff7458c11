/*
 * Fetches a customer's product prices from a web action and turns them into two in-memory maps
 * cached per customer ID: price entities and last prices, both keyed by product ID plus product
 * status. The raw response JSON is also written to a file-backed state, so readFromFileAsync can
 * rebuild the maps later without a network call. The main and slave domains each get their own
 * lazily created InnerState, which differs in file name and cache-key prefix. Lookups read only
 * the in-memory cache, so they return empty results until a request or file read has filled it.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VsfaBaseFileState;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;

public class WebApi4GetCustomerProductPrice {
    public static final String TAG = "WebApi4GetCustomerProductPrice";
    /**
     * Besides naming the remote action, this string is the base of the state file names and of
     * both cache keys.
     */
    public static final String API_ACTION_NAME = "DMS.api.SalesList.GetCustomerProductPrice";

    /**
     * Used as both key and value on each price entity built in process, so readers can tell these
     * entities apart from others.
     */
    public static final String RS10_FROM_WEB_API = "RS10.FROM.WEB.API";
    /**
     * Created on first use by getState; mStateOfSlaveDomain is the slave-domain counterpart.
     */
    public static InnerState mState;
    public static InnerState mStateOfSlaveDomain;

    public static boolean isEnable() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableGetCustomerProductPrice", false);
    }

    /**
     * Returns an empty map, not null, when nothing is cached for the customer.
     */
    public static Map<String, RS10_ProductPrice_CustomerGroupEntity> getPidStatusAndRs10Map(String customerID, boolean isSlaveDomain) {
        return getState(isSlaveDomain).getRS10(customerID);
    }

    /**
     * Returns -1 when the IDs are blank, nothing is cached or the product has no last price.
     */
    public static double getLastPrice(String customerID, String productID, String productStatus, boolean isSlaveDomain) {
        return getState(isSlaveDomain).getLastPrice(customerID, productID, productStatus);
    }

    /**
     * Lazy creation: the first call with false builds InnerState(false) and stores it in mState,
     * and later calls reuse that instance.
     */
    public static InnerState getState(boolean isSlaveDomain) {
        if (isSlaveDomain) {
            InnerState state = WebApi4GetCustomerProductPrice.mStateOfSlaveDomain;
            if (state == null) {
                state = new InnerState(true);
                WebApi4GetCustomerProductPrice.mStateOfSlaveDomain = state;
            }
            return state;
        } else {
            InnerState state = WebApi4GetCustomerProductPrice.mState;
            if (state == null) {
                state = new InnerState(false);
                WebApi4GetCustomerProductPrice.mState = state;
            }
            return state;
        }
    }

    public static void requestOnlineWithDialog(Context context, String customerID) {
        requestOnlineWithDialog(context, customerID, false);
    }

    /**
     * On success, the before-post callback either clears or saves and processes the data;
     * onSuccess itself only logs. Errors are logged and shown as a long toast. An exception while
     * building or sending the request is caught and logged, and no callback runs.
     */
    public static void requestOnlineWithDialog(final Context context, final String customerID, final boolean isSlaveDomain) {
        try {
            LogEx.i(TAG, "requestOnlineWithDialog", "customerID=", customerID, "isSlaveDomain=", isSlaveDomain);
            AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse> builder = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<>();
            builder
                    .setActionName(API_ACTION_NAME)
                    .setIsSlaveDomain(isSlaveDomain)
                    .addRequestParams("customerID", customerID)
                    .setOnError((error) -> {
                        LogEx.w(TAG, error);
                        ToastEx.makeTextAndShowLong(error.getMessage());
                    })
                    .setOnSuccessBeforePostExecute(response -> {
                        // An empty answer drops this customer's cached maps and saved file, so old
                        // prices do not outlive a response that has none.
                        if (response.Data == null || response.Data.items == null || response.Data.items.isEmpty()) {
                            getState(isSlaveDomain).clear(customerID);
                            return;
                        }
                        // The raw string is saved before it is processed, so the file keeps
                        // exactly what the server sent for readFromFileAsync to parse again.
                        getState(isSlaveDomain).save(customerID, response.OriginalResponseString);
                        getState(isSlaveDomain).process(customerID, response);

                    })
                    .setOnSuccess((response) -> {
                        LogEx.i(TAG, "requestOnlineWithDialog", "resp=", response.OriginalResponseString);
                    })
                    .requestAsyncWithDialog(context, ApiResponse.class);
        } catch (Exception e) {
            LogEx.w(TAG, "requestOnlineWithDialog", "出现未知异常", e);
        }

    }

    public static class InnerState extends VsfaBaseFileState {
        public final boolean mIsSlaveDomain;

        public InnerState(boolean isSlaveDomain) {
            // Needs a current context from ActivityTracker. The state lives in the app cache
            // directory, and the slave domain adds the "_Slave" suffix to its file name.
            super(ActivityTracker.requireContext().getCacheDir(), isSlaveDomain ? (API_ACTION_NAME + "_Slave") : API_ACTION_NAME);
            mIsSlaveDomain = isSlaveDomain;
        }

        /**
         * The "S_" prefix keeps slave-domain maps apart from main-domain maps stored under the
         * same customer ID.
         */
        public final String keyOfRs10() {
            return (mIsSlaveDomain ? "S_" : "") + CACHE_KEY_OF_RS10;
        }

        public final String keyOfLastPrice() {
            return (mIsSlaveDomain ? "S_" : "") + CACHE_KEY_OF_LAST_PRICE;
        }

        /**
         * Removes both in-memory maps and the saved file entry, then commits the file change.
         */
        public void clear(String customerID) {
            WhenFullInitSyncThenAutoClearCacheByCustomerId.remove(customerID, keyOfRs10());
            WhenFullInitSyncThenAutoClearCacheByCustomerId.remove(customerID, keyOfLastPrice());
            remove(customerID).commit();
        }

        public static final String CACHE_KEY_OF_RS10 = API_ACTION_NAME + ".RS10.";

        /**
         * Unchecked cast: the entry is assumed to be the map written by process.
         */
        public Map<String, RS10_ProductPrice_CustomerGroupEntity> getRS10(String customerID) {
            Map<String, RS10_ProductPrice_CustomerGroupEntity> result = (Map<String, RS10_ProductPrice_CustomerGroupEntity>) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerID, keyOfRs10());
            if (result == null) {
                return new HashMap<>();
            }
            return result;
        }

        public static final String CACHE_KEY_OF_LAST_PRICE = API_ACTION_NAME + ".LASTPRICE.";

        /**
         * A lookup with productID "P1" and productStatus "2" reads key "P12". A null status is
         * appended as the text "null", matching how process built the key.
         */
        public double getLastPrice(String customerID, String productID, String productStatus) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(customerID) || TextUtils.isEmptyOrOnlyWhiteSpace(productID)) {
                return -1;
            }
            Map<String, Double> cache = (Map<String, Double>) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerID, keyOfLastPrice());
            if (cache == null) {
                return -1;
            }
            Double result = cache.get(productID + productStatus);
            if (result == null) {
                return -1;
            }
            return result;
        }

        /**
         * Runs on a new thread: reads the saved string, parses it and hands it to process. Nothing
         * is done when the file entry is blank or parses to null, and exceptions are only logged.
         */
        public void readFromFileAsync(String customerID) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        final String responseString = getString(customerID);
                        final ApiResponse response;
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(responseString)) {
                            response = null;
                        } else {
                            response = JsonUtils.fromJson(responseString, ApiResponse.class);
                        }
                        if (response == null) {
                            LogEx.i(TAG, "readFromFileAsync", "没有数据");
                            return;
                        }
                        process(customerID, response);

                    } catch (Exception e) {
                        LogEx.w(TAG, "readFromFileAsync", e);
                    }
                }
            }.start();
        }

        public void save(String customerID, String apiResponseStr) {
            putString(customerID, apiResponseStr).commit();
        }

        /**
         * Rebuilds both maps from scratch and replaces the cached ones, so products missing from
         * this response disappear. Items that are null or have a blank ProductID are skipped. For
         * duplicate keys, the later item wins.
         */
        public void process(String customerID, ApiResponse response) {
            if (response.Data == null || response.Data.items == null || response.Data.items.isEmpty()) {
                clear(customerID);
                return;
            }
            final Map<String, RS10_ProductPrice_CustomerGroupEntity> rs10Map = new HashMap<>();
            final Map<String, Double> lastPriceMap = new HashMap<>();
            for (CustomerProductPrice item : response.Data.items) {
                if (item == null || TextUtils.isEmptyOrOnlyWhiteSpace(item.ProductID)) {
                    continue;
                }
                RS10_ProductPrice_CustomerGroupEntity ppcg = new RS10_ProductPrice_CustomerGroupEntity();
                // marks the entity as coming from the web API
                ppcg.setValue(RS10_FROM_WEB_API, RS10_FROM_WEB_API);
                ppcg.setProductPrice(item.StandardPrice);
                ppcg.setProductID(item.ProductID);
                ppcg.setMaxPrice(item.MaxPrice);
                ppcg.setMinPrice(item.MinPrice);
                ppcg.setProductStatus(item.ProductStatus);
                rs10Map.put(item.ProductID + item.ProductStatus, ppcg);
                // A blank LastPrice leaves the product out of lastPriceMap. Unparseable text is
                // converted with -1 given as the fallback to obj2double.
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.LastPrice)) {
                    lastPriceMap.put(item.ProductID + item.ProductStatus, Utils.obj2double(item.LastPrice, -1));
                }
            }
            WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerID, keyOfRs10(), rs10Map);
            WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerID, keyOfLastPrice(), lastPriceMap);
            LogEx.i(TAG, "process", "customerID=", customerID, "rs10=", rs10Map.size(), "lastPrice=", lastPriceMap.size());
        }
    }

    /**
     * Data holds the ResultData parsed from the response; OriginalResponseString keeps the raw
     * text that gets saved.
     */
    @SuppressWarnings("unused")
    public static class ApiResponse extends AsyncBaseEntity<ResultData> {
    }

    @SuppressWarnings("unused")
    public static class ResultData {
        public List<CustomerProductPrice> items;
        /**
         * Parsed from the response but not read by this class.
         */
        public Integer total;
    }

    @SuppressWarnings("unused")
    public static class CustomerProductPrice {
        /**
         * All prices arrive as strings. process reads only StandardPrice, MaxPrice, MinPrice,
         * LastPrice, ProductID and ProductStatus.
         */
        public String CostPrice;
        public String LastPrice;
        public String MaxPrice;
        public String MinPrice;
        public Object ProPrices;
        public String ProductID;
        public String ProductStatus;
        public String RetailPrice;
        public String StandardPrice;
        public String WholeSalePrice;
    }
}
