/*
 * Fetches per-customer flags from the server in batches and keeps them in one map stored under
 * CACHE_KEY in WhenFullInitSyncThenAutoClearCache. requestOnlineAsyncInBG collects customer IDs
 * from the supported entity types, drops those already cached, and requests the rest through
 * ThrottleHelper. The success handler stores each returned item and first clears related caches of
 * other managers for that customer, then the caller's callback runs. getOtherInfo and
 * tryGetOtherInfo only read the map and never trigger a request.
 */
package net.fentalio.vsfa;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.Runnable1NoNull;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ThrottleHelper;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.OtherSysCustomersWebActivity4MeiTuan;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitItemEntity;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;
import net.fentalio.vsfa.v131v.ad.AdManager;

/**
 * 在线查找客户的其他信息, 支持批量查找
 */
public class WebApi4GetCustomersOtherInfo {
    public static final String TAG = "WebApi4GetCustomersOtherInfo";

    /**在 WhenFullInitSyncThenAutoClearCache 缓存中的key*/
    private static final String CACHE_KEY = "WebApi4GetCustomersOtherInfo";

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }
    public static class ApiResponseData {
        public List<ApiResponseDataItem> Data;
    }
    public static class ApiResponseDataItem{
        public String CustomerID;
        public int IsValid; //  IsValid = 0表示非有效客户, 否则就是有效客户
        public int IsMeiTuan;
        public int IsWSXY;
        public int IsAd;
        public int IsHasPendingDisplayJD;
        public int IsMap;
        public int IsRemediation; // 1 = low-purity customer (DiChunDuManager's red tag)
    }

    @NonNull
    private static Map<String, ApiResponseDataItem> getCustomerIdAndDataMap() {
        // Creates the map on first use and stores it in the shared cache, so all methods here see
        // one map until that entry is removed, after which the next call starts empty.
        if(WhenFullInitSyncThenAutoClearCache.containsKey(CACHE_KEY)) {
            //noinspection unchecked
            return (Map<String, ApiResponseDataItem>) WhenFullInitSyncThenAutoClearCache.get(CACHE_KEY);
        }else{
            return WhenFullInitSyncThenAutoClearCache.put(CACHE_KEY, new HashMap<String, ApiResponseDataItem>());
        }
    }

    @Nullable
    public static ApiResponseDataItem getOtherInfo(final String customerID) {
        return getCustomerIdAndDataMap().get(customerID);
    }

    /**
     * Reads the switch only from the main server; when it is absent, the feature is on if any of
     * the three related features is on.
     */
    private static boolean isEnable() {
        //其他功能开启时, 默认开启本功能
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableWebApi4GetCustomersOtherInfo", WoShouManager.isEnable() || AdManager.isEnable()|| CM01_LesseeCM.isEnableShowCustomerListItemValidCustomerMarker());
    }

    public static void requestOnlineAsyncInBG(String tag, List<?> customerList, final @Nullable Runnable callback) {
        // Null or empty input, or a disabled feature, returns at once without running the
        // callback.
        if(customerList == null || customerList.isEmpty() || !WebApi4GetCustomersOtherInfo.isEnable()){
            return;
        }
        // Throttled under the CACHE_KEY/"refreshAsync" pair with 2000 as the interval; the cache
        // check runs inside, so it sees the cache at run time rather than at call time.
        ThrottleHelper.invoke(CACHE_KEY, "refreshAsync", 2000, () -> {
            // A set collapses duplicates: for customers A, B, A with A already cached, only B is
            // requested.
            Set<String>customerIdSet = new HashSet<>(customerList.size());
            String customerID;
            for (Object obj : customerList) {
                if(obj instanceof CustomerEntity){
                    customerID = ((CustomerEntity)obj).getTID();
                }else if (obj instanceof WorkCustomerEntity){
                    customerID = ((WorkCustomerEntity)obj).getCustomerID();
                }else if (obj instanceof TodayVisitItemEntity){
                    customerID = ((TodayVisitItemEntity)obj).getCustomerID();
                }else{
                    // Any other element type fails the whole batch with a RuntimeException.
                    throw new RuntimeException("不支持的客户Entity" + obj.getClass());
                }
                //noinspection ConstantConditions
                if(!getCustomerIdAndDataMap().containsKey(customerID)) {
                    customerIdSet.add(customerID);
                }
            }
            if (customerIdSet.isEmpty()) {
                LogEx.i(TAG, tag, "缓存都已经有数据时,忽略在线请求", "size=", customerList.size());
                // When every customer is already cached, the callback is not run.
                return;
            }
            requestOnlineAsyncInBGNow(tag, customerIdSet, callback);
        });
    }

    private static void requestOnlineAsyncInBGNow(String tag, Set<String> customerIdSet, final @Nullable Runnable callback) {
        LogEx.i(TAG, tag, "请求数量=", customerIdSet.size());
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("BaseData.Customer.GetCustomerOtherInfo")
                .addRequestParams("CustomerIDs", customerIdSet)
                .setOnError(apiError -> LogEx.w(TAG, apiError))
                .setOnSuccessBeforePostExecute(apiResponse -> {
                    //在callback之前更新缓存
                    if(apiResponse.Data == null ){
                        return;
                    }
                    if(apiResponse.Data.Data == null || apiResponse.Data.Data.isEmpty()){
                        LogEx.d(TAG, tag, "请求返回的结果为空!");
                        return;
                    }
                    // The feature switches are read once per response, not once per item.
                    boolean isEnableWoShou = WoShouManager.isEnable();
                    boolean isEnableAd = AdManager.isEnable();
                    boolean isEnableMeiTuan = OtherSysCustomersWebActivity4MeiTuan.isEnable();
                    Map<String, ApiResponseDataItem> cache = getCustomerIdAndDataMap();
                    for (ApiResponseDataItem item : apiResponse.Data.Data) {
                        if (isEnableWoShou) {
                            WoShouManager.isCanWoShou_clearCache(item.CustomerID);
                        }
                        if (isEnableAd) {
                            AdManager.clearCache(item.CustomerID);
                        }
                        if (isEnableMeiTuan) {
                            OtherSysCustomersWebActivity4MeiTuan.clearCache(item.CustomerID);
                        }
                        cache.put(item.CustomerID, item);
                    }
                    LogEx.d(TAG, tag, "请求返回的数量=", apiResponse.Data.Data.size());
                })
                .setOnSuccess(apiResponse -> {
                    if(callback != null){
                        callback.run();
                    }
                })
                .requestAsync(ApiResponse.class);
    }

    public static void tryGetOtherInfo(final String customerID, final Runnable1NoNull<ApiResponseDataItem> callback) {
        // Cache-only lookup: a blank ID, a null callback or a cache miss does nothing, and no
        // request is made.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(customerID) || callback == null){
            return;
        }
        ApiResponseDataItem data = getCustomerIdAndDataMap().get(customerID);
        if(data != null){
            callback.run(data);
        }

    }
}
