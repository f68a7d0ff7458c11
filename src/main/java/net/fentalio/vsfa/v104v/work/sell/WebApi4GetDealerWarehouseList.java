/*
 * Fetches a dealer's warehouse list from a web action and caches non-empty results per customer ID
 * under a key that combines the domain flag and the dealer ID.
 * requestCacheFirstThenOnlineWithDialog returns a cached list straight away and makes the request
 * only on a cache miss. Results and failures come back through the OnDealerWarehouseListResult
 * callback.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;

/** 经销商仓库列表
 */
public class WebApi4GetDealerWarehouseList {
    public static final String API_ACTION_NAME = "DMS/api/InventoryView/GetDealerWarehouseList";
    public static final String CACHE_KEY_OF_WAREHOUSE_LIST = ".DealerWarehouseList.";

    public static boolean isEnable() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("OrderEnableGetDealerWarehouseList");
    }

    /**
     * For example, cacheKey(true, "D1") gives "true.DealerWarehouseList.D1", so main and slave
     * lists for one dealer do not collide.
     */
    public static String cacheKey(boolean isSlaveDomain, String dealerID) {
        return isSlaveDomain + CACHE_KEY_OF_WAREHOUSE_LIST + dealerID;
    }

    /**
     * A cache hit calls onSuccess synchronously on the caller's thread, with no dialog or request.
     * Because empty lists are never cached, a dealer with no warehouses is requested again every
     * time.
     */
    public static void requestCacheFirstThenOnlineWithDialog(final Context context, boolean isSlaveDomain, String customerID, String dealerID, final OnDealerWarehouseListResult dealerWarehouseListResult){
        List<DealerWarehouseItem> warehouseItems = (List<DealerWarehouseItem>) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerID
            , cacheKey(isSlaveDomain,dealerID));
        if(warehouseItems != null){
            LogEx.d(API_ACTION_NAME,"命中缓存,零等待", "dealerID=", dealerID, "size=", warehouseItems.size());
            dealerWarehouseListResult.onSuccess(warehouseItems);
            return;
        }
        requestOnlineWithDialog(context, isSlaveDomain, customerID, dealerID, dealerWarehouseListResult);
    }

    /**
     * onSuccess receives getWarehouseList, which is never null. Both a request error and an
     * exception while building the request end in onFailure.
     */
    public static void requestOnlineWithDialog(final Context context, final boolean isSlaveDomain, final String customerID, final String dealerID, final OnDealerWarehouseListResult dealerWarehouseListResult) {
        try {
            LogEx.d(API_ACTION_NAME, "isSlaveDomain=", isSlaveDomain, "dealerID=", dealerID);
            AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse> builder = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<>();
            builder
                    .setActionName(API_ACTION_NAME)
                    .setIsSlaveDomain(isSlaveDomain)
                    .addRequestParams("dealerID", dealerID)
                    .setOnError((error) -> {
                        LogEx.w(API_ACTION_NAME, "获取经销商仓库列表异常", error);
                        dealerWarehouseListResult.onFailure();
                    })
                    .setOnSuccessBeforePostExecute(response -> {
                        List<DealerWarehouseItem> warehouseList = response.getWarehouseList();
                        // Empty or missing lists are not stored, so a later call tries the network
                        // again.
                        if (warehouseList == null || warehouseList.isEmpty()) {
                            return;
                        }
                        WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerID, cacheKey(isSlaveDomain,dealerID), warehouseList);
                    })
                    .setOnSuccess((response) -> dealerWarehouseListResult.onSuccess(response.getWarehouseList()))
                    .requestAsyncWithDialog(context, ApiResponse.class);
        } catch (Exception e) {
            LogEx.w(API_ACTION_NAME, "出现未知异常", e);
            dealerWarehouseListResult.onFailure();
        }

    }

    public interface OnDealerWarehouseListResult {
        void onSuccess(List<DealerWarehouseItem> list);
        void onFailure();
    }

    @SuppressWarnings("unused")
    public static class ApiResponse extends AsyncBaseEntity<List<DealerWarehouseItem>> {
        public List<DealerWarehouseItem> getWarehouseList(){
            // A null Data yields an immutable empty list instead of null.
            return  Data == null ? Collections.<DealerWarehouseItem>emptyList() : Data;
        }
    }

    @SuppressWarnings("unused")
    public static class DealerWarehouseItem {
        public String WarehouseID;
        public String WarehouseName;
    }
}
