/*
 * Fetches per-menu badge counts for the logged-in account and current role, caches them in a
 * shared MenuCornerMarkScheduler, and writes them onto MenuItem objects. refreshOnline checks the
 * server switch and builds an "accountID|roleID" key. It then asks the scheduler whether to start,
 * join or throttle a request. startRequest sends an async query, and both its success and error
 * paths end in finishRequest. There the scheduler decides whether to cache the result, queued
 * callbacks run, and at most one follow-up refresh may start. Counts are keyed by trimmed,
 * lower-cased menu ID, which applyCounts matches against.
 */
package net.fentalio.vsfa.v030v.main;

import android.os.SystemClock;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v010v.login.LoginEntity;

/**
 * 角色菜单角标的拉取、缓存和写入。
 */
public class MenuCornerMarkManager {
    public static final String TAG = "MenuCornerMark";
    public static final String KEY_ENABLE_MENU_CORNER_MARK = "EnableMenuCornerMark";
    public static final String ACTION_QUERY = "JyCommon.MenuCornerMark.Query";
    public static final long MIN_REQUEST_INTERVAL_MS = 5000L;

    /**
     * One scheduler per process holds the cache, the in-flight keys and the waiting callbacks. Its
     * synchronized methods return decisions that this class carries out.
     */
    public static final MenuCornerMarkScheduler sScheduler = new MenuCornerMarkScheduler(MIN_REQUEST_INTERVAL_MS);

    public static boolean isEnabled() {
        try {
            // Any exception while reading the switch counts as off, so badges are skipped rather
            // than failing the caller.
            return CM01_LesseeCM.getBoolOnlyFromMainServer(KEY_ENABLE_MENU_CORNER_MARK,
                    BuildConfig.IS_DEV_FOR_JML);
        } catch (Exception ex) {
            LogEx.w(TAG, "读取菜单角标开关异常,按关闭处理", ex);
            return false;
        }
    }

    public static void invalidate() {
        LogEx.d(TAG, "菜单角标失效标记", "Action=", "forceNextRequest");
        // Makes the next refresh ignore the 5-second throttle. If a request is already running, a
        // refresh that joins it is flagged for one follow-up request.
        sScheduler.invalidate();
    }

    /**
     * Returns an empty map when the switch is off, there is no login or role, or the cache belongs
     * to another key. Otherwise it returns a copy of the cached counts.
     */
    public static Map<String, Integer> getCountsForCurrentRole() {
        if (!isEnabled()) {
            return Collections.emptyMap();
        }
        String key = getCurrentKey();
        if (isBlank(key)) {
            return Collections.emptyMap();
        }
        return sScheduler.getCounts(key);
    }

    public static void refreshOnline(Runnable callback) {
        if (!isEnabled()) {
            LogEx.d(TAG, "菜单角标刷新跳过", "Reason=", "switch_off");
            return;
        }
        // The role is read once and used for both the key and the request parameter, so the
        // request and its cache key agree even if the role changes meanwhile.
        String roleID = VSfaConfig.getCurrentRoleID();
        String key = getCurrentKey(roleID);
        if (isBlank(key)) {
            LogEx.d(TAG, "菜单角标刷新跳过", "Reason=", "no_role");
            return;
        }
        LogEx.d(TAG, "菜单角标刷新", "Key=", key, "Switch=", true);
        MenuCornerMarkScheduler.RefreshDecision decision =
                sScheduler.refresh(key, SystemClock.elapsedRealtime(), callback);
        // Set only when the request is throttled. No request will run this callback later, so it
        // runs now on the caller's thread.
        if (decision.callbackNow != null) {
            runCallbacks(Collections.singletonList(decision.callbackNow));
        }
        if (decision.startRequest) {
            startRequestSafely(decision.requestKey, roleID);
        } else if (decision.joinedRequest) {
            LogEx.i(TAG, "菜单角标合并请求", "Key=", key, "ForcePending=", decision.forcePending);
        } else if (decision.throttled) {
            LogEx.i(TAG, "菜单角标节流命中", "Key=", key, "ElapsedMs=", decision.elapsedMs);
        }
    }

    /**
     * A synchronous throw still goes through finishRequest with null. That clears the in-flight
     * mark and runs the queued callbacks. Without this, the key would stay marked in flight and
     * every later refresh would only join it.
     */
    public static void startRequestSafely(final String requestKey, final String roleID) {
        try {
            startRequest(requestKey, roleID);
        } catch (Exception ex) {
            LogEx.e(TAG, "菜单角标发起请求异常", "Key=", requestKey, ex);
            finishRequest(requestKey, null);
        }
    }

    public static void startRequest(final String requestKey, String roleID) {
        LogEx.i(TAG, "查询菜单角标", "Key=", requestKey, "RoleID=", roleID, "Action=", ACTION_QUERY);
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName(ACTION_QUERY)
                .addRequestParams("RoleID", roleID)
                .setOnSuccess(result -> {
                    Map<String, Integer> counts = toCounts(result);
                    LogEx.i(TAG, "菜单角标返回", "Key=", requestKey, "Size=", counts.size());
                    for (Map.Entry<String, Integer> item : counts.entrySet()) {
                        LogEx.i(TAG, "菜单角标明细", "Key=", requestKey,
                                "MenuID=", item.getKey(), "MsgCount=", item.getValue());
                    }
                    // Success passes the parsed counts, which may be empty. The error path passes
                    // null, which keeps the existing cache but still releases the key and runs the
                    // callbacks.
                    finishRequest(requestKey, counts);
                })
                .setOnError(ex -> {
                    LogEx.w(TAG, "查询菜单角标失败", "Key=", requestKey, ex);
                    finishRequest(requestKey, null);
                })
                .requestAsync(ApiResponse.class);
    }

    public static void finishRequest(String requestKey, Map<String, Integer> counts) {
        // The key is read again at completion. If the account or role changed during the request,
        // the keys differ and the response is not cached.
        String currentKey = getCurrentKey();
        MenuCornerMarkScheduler.FinishDecision decision =
                sScheduler.finish(requestKey, currentKey, counts);
        // Counts that were not cached can only mean requestKey differs from the current key.
        if (counts != null && !decision.cacheUpdated) {
            LogEx.w(TAG, "菜单角标旧角色响应已丢弃", "Key=", requestKey, "CurrentKey=", currentKey);
        }
        LogEx.i(TAG, "菜单角标请求完成",
                "Key=", requestKey,
                "HadCounts=", counts != null,
                "CallbackCount=", decision.callbacks == null ? 0 : decision.callbacks.size(),
                "CacheUpdated=", decision.cacheUpdated,
                "FollowUp=", decision.followUpKey);
        if (decision.callbacks != null) {
            runCallbacks(decision.callbacks);
        }
        // The callbacks already ran above. Passing them on as one wrapper makes them run a second
        // time when the follow-up refresh ends or is throttled.
        if (decision.followUpKey != null) {
            List<Runnable> callbacks = decision.callbacks;
            LogEx.i(TAG, "菜单角标补发请求", "Key=", decision.followUpKey,
                    "ReuseCallbacks=", callbacks == null ? 0 : callbacks.size());
            refreshOnline(callbacks == null ? null : () -> runCallbacks(callbacks));
        }
    }

    /**
     * Each callback runs in its own try, so one exception is logged and the rest still run.
     */
    public static void runCallbacks(List<Runnable> callbacks) {
        for (Runnable callback : callbacks) {
            try {
                callback.run();
            } catch (Exception ex) {
                LogEx.e(TAG, "菜单角标回调异常", ex);
            }
        }
    }

    public static String getCurrentKey() {
        return getCurrentKey(VSfaConfig.getCurrentRoleID());
    }

    public static String getCurrentKey(String roleID) {
        LoginEntity account = VSfaConfig.getLastLoginEntity();
        if (account == null || isBlank(roleID)) {
            return null;
        }
        // Example: account "A1" with role "R9" gives the key "A1|R9".
        return account.getAccountID() + "|" + roleID;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String normalizeMenuId(String menuID) {
        if (isBlank(menuID)) {
            return null;
        }
        // Example: " Menu01 " becomes "menu01". Locale.ROOT keeps the result independent of the
        // device language.
        return menuID.trim().toLowerCase(Locale.ROOT);
    }

    public static Map<String, Integer> toCounts(ApiResponse response) {
        if (response == null || response.Data == null
                || response.Data.DataList == null || response.Data.DataList.isEmpty()) {
            // A missing or empty response yields an immutable empty map, never null.
            return Collections.emptyMap();
        }
        Map<String, Integer> result = new HashMap<>();
        for (ApiResponse.CornerMark cornerMark : response.Data.DataList) {
            String menuID = cornerMark == null ? null : normalizeMenuId(cornerMark.MenuID);
            if (menuID == null) {
                continue;
            }
            // Entries with a null or blank MenuID are skipped. A duplicate ID keeps the last
            // count.
            result.put(menuID, cornerMark.MsgCount);
        }
        return result;
    }

    /**
     * Blank or unparseable JSON gives an empty map instead of an exception.
     */
    public static Map<String, Integer> parseCounts(String json) {
        if (isBlank(json)) {
            return Collections.emptyMap();
        }
        try {
            return toCounts(JsonUtils.getGson().fromJson(json, ApiResponse.class));
        } catch (Exception ex) {
            return Collections.emptyMap();
        }
    }

    public static void applyCounts(List<MenuItem> items, Map<String, Integer> counts,
                                   Map<String, String> menuKeyToMenuId) {
        if (items == null) {
            return;
        }
        // Null counts act as empty, so every item is reset to 0.
        Map<String, Integer> safeCounts = counts == null ? Collections.emptyMap() : counts;
        for (MenuItem item : items) {
            if (item == null) {
                continue;
            }
            String menuID = normalizeMenuId(item.MenuID);
            // When MenuID is blank, the push menu key is mapped to a menu ID and normalized the
            // same way.
            if (menuID == null && !isBlank(item.MenuKey4Push) && menuKeyToMenuId != null) {
                menuID = normalizeMenuId(menuKeyToMenuId.get(item.MenuKey4Push));
            }
            Integer count = menuID == null ? null : safeCounts.get(menuID);
            // Items with no matching count get 0, which clears stale badges from an earlier role.
            item.CornerMarkCount = count == null ? 0 : count;
        }
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponse.ResponseParams> {
        public static class ResponseParams {
            public List<CornerMark> DataList;
        }

        public static class CornerMark {
            public String MenuID;
            public int MsgCount;
        }
    }
}
