/*
 * Holds the bookkeeping for badge requests: cached counts for one key, in-flight keys, callbacks
 * per key, keys owed a follow-up, and the last request key and time for throttling. It also holds
 * a force flag set by invalidate. refresh and finish decide under the instance lock and return
 * decision objects, and the caller logs, runs callbacks and sends requests outside the lock.
 * addCallback is not synchronized itself, so it must be called while the lock is held, as refresh
 * does.
 */
package net.fentalio.vsfa.v030v.main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MenuCornerMarkScheduler {
    public final long mMinIntervalMs;
    // 只缓存最后一个角色的菜单角标
    public final Map<String, Integer> mCounts = new HashMap<>();
    public final Set<String> mRequestingKeys = new HashSet<>();
    public final Map<String, List<Runnable>> mCallbacks = new HashMap<>();
    public final Set<String> mPendingRefreshKeys = new HashSet<>();
    public String mCountsKey;
    public String mLastRequestKey;
    public long mLastRequestTime;
    public boolean mForceNextRequest;

    public MenuCornerMarkScheduler(long minIntervalMs) {
        mMinIntervalMs = minIntervalMs;
    }

    public synchronized Map<String, Integer> getCounts(String key) {
        // A null key or another key's cache gives an empty map. A copy is returned so callers
        // cannot change the cache.
        if (key == null || !key.equals(mCountsKey)) {
            return Collections.emptyMap();
        }
        return new HashMap<>(mCounts);
    }

    public synchronized void invalidate() {
        mForceNextRequest = true;
    }

    public synchronized RefreshDecision refresh(String key, long nowMs, Runnable callbackNow) {
        RefreshDecision decision = new RefreshDecision();
        if (key == null) {
            return decision;
        }
        // A new key clears the old key's counts first, so getCounts for the new key stays empty
        // even when this refresh is throttled or joins a request.
        if (!key.equals(mCountsKey)) {
            // 角色切换时清理旧角色的角标缓存
            mCounts.clear();
            mCountsKey = null;
        }
        // Joins the running request, and the callback runs when that request finishes. If
        // invalidate was called, the running answer may predate it, so the key is marked for one
        // follow-up.
        if (mRequestingKeys.contains(key)) {
            addCallback(key, callbackNow);
            decision.joinedRequest = true;
            if (mForceNextRequest) {
                mPendingRefreshKeys.add(key);
                decision.forcePending = true;
            }
            return decision;
        }
        // Example with 5000 ms: the last request for the same key was at 10000. A refresh at 13000
        // has 3000 ms elapsed and is throttled, while one at 15000 has 5000 ms elapsed and starts.
        // A different key or the force flag skips the throttle.
        if (!mForceNextRequest && key.equals(mLastRequestKey) && (nowMs - mLastRequestTime) < mMinIntervalMs) {
            decision.throttled = true;
            decision.elapsedMs = nowMs - mLastRequestTime;
            decision.callbackNow = callbackNow;
            return decision;
        }
        // Only a started request clears the force flag, so joined or throttled refreshes leave it
        // set.
        mForceNextRequest = false;
        mLastRequestKey = key;
        mLastRequestTime = nowMs;
        mRequestingKeys.add(key);
        addCallback(key, callbackNow);
        decision.startRequest = true;
        decision.requestKey = key;
        return decision;
    }

    public synchronized FinishDecision finish(String requestKey, String currentKey, Map<String, Integer> counts) {
        FinishDecision decision = new FinishDecision();
        // Released on every outcome, including a null result, so the key can be requested again.
        mRequestingKeys.remove(requestKey);
        decision.callbacks = mCallbacks.remove(requestKey);
        // A non-null result replaces the whole cache, even when it is empty, but only for the key
        // that is current now.
        if (counts != null && requestKey.equals(currentKey)) {
            // 只缓存当前角色的角标数据，旧角色的响应不写入
            mCounts.clear();
            mCounts.putAll(counts);
            mCountsKey = requestKey;
            decision.cacheUpdated = true;
        }
        // The pending mark is always removed, but a follow-up is requested only while this key is
        // still current.
        if (mPendingRefreshKeys.remove(requestKey) && requestKey.equals(currentKey)) {
            // 强制刷新期间合并到进行中请求的，当前角色需要补发一次
            decision.followUpKey = requestKey;
        }
        return decision;
    }

    public final void addCallback(String key, Runnable callback) {
        if (callback == null) {
            return;
        }
        List<Runnable> callbacks = mCallbacks.get(key);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            mCallbacks.put(key, callbacks);
        }
        callbacks.add(callback);
    }

    public static final class RefreshDecision {
        public boolean startRequest;
        public boolean joinedRequest;
        public boolean throttled;
        public boolean forcePending;
        public String requestKey;
        public long elapsedMs;
        public Runnable callbackNow;
    }

    public static final class FinishDecision {
        public boolean cacheUpdated;
        public String followUpKey;
        public List<Runnable> callbacks;
    }
}
