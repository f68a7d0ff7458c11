/*
 * Fetches the special retail-type customer (category key 05) used by retail sell orders, and
 * caches it in SharedPreferences per domain for the current day. requestRetailCustomer tries
 * readCache first and answers straight away on a hit. Otherwise it sends an async GET limited to
 * one row, and on success it stores the first item through saveCache before handing it on. Cache
 * keys join the domain-ID prefix with a suffix for the date or the JSON value, and saveCache first
 * prunes entries not dated today. Errors and empty results go to onFailure when it is non-null.
 */
package net.fentalio.vsfa.v138v.sell;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * 动作名：DMS/api/Customer/GetOrgCustomerList
 * <p>
 * 零售类型客户固定CustormerCategoryKey=05
 */
public class WebApi4GetRetailCustomer {
    public static final String TAG = WebApi4GetRetailCustomer.class.getSimpleName();
    public static final String API_ACTION_NAME = "DMS/api/Customer/GetOrgCustomerList";
    public static final String PREF_RETAIL_CUSTOMER = "SellRetailCustomer";
    /**
     * These suffixes are appended to getCacheKeyPrefix(); a domain "D1" gives keys "D1_cacheDate"
     * and "D1_customer", so each logged-in domain keeps its own entry.
     */
    public static final String PREF_KEY_CACHE_DATE = "_cacheDate";
    public static final String PREF_KEY_VALUE = "_customer";


    public static class Item {
        public String TID;                 // 客户表主键
        public String CustomerNumber;      // 客户编码
        public String CustomerName;        // 客户名称
        public String Channel;             // 客户渠道
        public String F37;
    }

    public static class ApiResponse extends AsyncBaseEntity<List<Item>> {
    }

    /**
     * onSuccess runs synchronously on a cache hit, before this method returns, and otherwise later
     * from the async callback; onFailure may be null.
     */
    public static void requestRetailCustomer(Context context, boolean isSlaveDomain, Runnable1<Item> onSuccess, Runnable onFailure) {
        Item cachedItem = readCache(context);
        if (cachedItem != null) {
            LogEx.d(TAG, "requestRetailCustomer", "命中当天零售客户缓存",
                    "TID=", cachedItem.TID, "CustomerName=", cachedItem.CustomerName);
            onSuccess.run(cachedItem);
            return;
        }
        LogEx.d(TAG, "requestRetailCustomer", "零售销售单，在线获取零售类型特殊客户",
                "CustormerCategoryKey=", "05");
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName(API_ACTION_NAME)
                .setIsSlaveDomain(isSlaveDomain)
                .addRequestParams("CustormerCategoryKey", "05")
                .addRequestParams("QueryText", "")
                .addRequestParams("Limit", 1)
                .setOnError(e -> {
                    LogEx.w(TAG, "requestRetailCustomer", "在线获取零售客户异常", e);
                    if (onFailure != null) onFailure.run();
                })
                .setOnSuccess(response -> {
                    // A null or empty Data list counts as failure even though the call itself
                    // succeeded, and nothing is cached then.
                    List<Item> list = response.Data;
                    if (list == null || list.isEmpty()) {
                        LogEx.w(TAG, "requestRetailCustomer", "接口成功但返回为空", response.OriginalResponseString);
                        if (onFailure != null) onFailure.run();
                        return;
                    }
                    // Only the first row is used; the request's Limit of 1 asks the server for a
                    // single one.
                    Item item = list.get(0);
                    saveCache(context, item);
                    onSuccess.run(item);
                })
                .requestAsync(ApiResponse.class);
    }

    public static Item readCache(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_RETAIL_CUSTOMER, Context.MODE_PRIVATE);
        String prefix = getCacheKeyPrefix();
        String cacheDate = pref.getString(prefix + PREF_KEY_CACHE_DATE, null);
        // A missing date (null) and a date other than today's both count as a miss, so stale
        // entries are ignored even before clearExpiredCache deletes them.
        if (!getTodayCacheDateString().equals(cacheDate)) return null;
        String itemJson = pref.getString(prefix + PREF_KEY_VALUE, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(itemJson)) return null;
        try {
            // A parse failure returns null, so the caller falls back to the online request.
            return JsonUtils.fromJson(itemJson, Item.class);
        } catch (Exception e) {
            LogEx.w(TAG, "readCache", "零售客户缓存解析失败", e);
            return null;
        }
    }

    public static void saveCache(Context context, Item item) {
        //每次保存前顺带清除非当天的旧缓存（避免积累）
        clearExpiredCache(context);
        SharedPreferences pref = context.getSharedPreferences(PREF_RETAIL_CUSTOMER, Context.MODE_PRIVATE);
        String prefix = getCacheKeyPrefix();
        pref.edit()
                .putString(prefix + PREF_KEY_CACHE_DATE, getTodayCacheDateString())
                .putString(prefix + PREF_KEY_VALUE, JsonUtils.toJson(item))
                .apply();
    }

    public static void clearExpiredCache(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_RETAIL_CUSTOMER, Context.MODE_PRIVATE);
        Map<String, ?> allKV = pref.getAll();
        if (allKV == null || allKV.isEmpty()) return;
        String todayDate = getTodayCacheDateString();
        SharedPreferences.Editor edit = pref.edit();
        for (Map.Entry<String, ?> entry : allKV.entrySet()) {
            String key = entry.getKey();
            if (key == null) continue;
            if (!key.endsWith(PREF_KEY_CACHE_DATE)) continue;
            Object value = entry.getValue();
            // The stored value is compared as an Object, so any non-matching date removes the
            // pair.
            if (todayDate.equals(value)) continue;
            // Stripping the suffix recovers the prefix; "D1_cacheDate" yields "D1", and
            // "D1_customer" is then removed with it.
            String entryPrefix = key.substring(0, key.length() - PREF_KEY_CACHE_DATE.length());
            edit.remove(key);
            edit.remove(entryPrefix + PREF_KEY_VALUE);
        }
        edit.apply();
    }

    public static String getCacheKeyPrefix() {
        return TextUtils.valueOfNoNull(VSfaConfig.getLastLoginEntity() == null ? null
                : VSfaConfig.getLastLoginEntity().getDomainID());
    }

    public static String getTodayCacheDateString() {
        // The date comes from the inner clock with the time dropped, so the cache turns over when
        // the day changes.
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", InnerClock.getCurrentCalendarAndOnlyDate());
    }

}
