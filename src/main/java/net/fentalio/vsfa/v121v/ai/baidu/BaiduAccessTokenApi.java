/*
 * Fetches Baidu access tokens through the app's own backend action and caches each one per API key
 * until a computed expiry. The async, sync and meta-key entry points all read the cache first
 * through getLastValidAccessToken. On a miss they check the network, build the same request with
 * getRequestBuilder, and pass the reply to onRequestSuccessThenProcessIt. That method parses the
 * Credentials JSON and writes the token and its expiry into the two static maps under the class
 * lock.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.R;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduAccessTokenApi {
    private static final String TAG = BaiduAccessTokenApi.class.getSimpleName();
    /**
     * Both maps are keyed by API key and must change together. The expiry map holds
     * SystemClock.elapsedRealtime milliseconds, so cached entries are compared against time since
     * boot, not wall-clock time.
     */
    private static final Map<String, String> sLastGetAccessTokenMap = new HashMap<>();
    private static final Map<String, Long> sExpiresTimeMap = new HashMap<>();

    /**
     * Forces the next lookup for every key to go back to the backend.
     */
    public static synchronized void clearCache(){
        sLastGetAccessTokenMap.clear();
        sExpiresTimeMap.clear();
    }

    private static void getAccessTokenByApiKeyOnline(final Context mContext, final String ApiKey,
                                                     boolean bShowDialog, final Runnable1<String> runnable){
        // A blank key returns without calling the callback, so callers get no signal at all in
        // this case.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(ApiKey)){
            return;
        }

        String accessToken = getLastValidAccessToken(ApiKey);
        // On a cache hit the callback runs synchronously on the caller's thread, before this
        // method returns.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(accessToken)){
            runnable.run(accessToken);
            return;
        }

        // When there is no network the method only shows a toast and returns; the callback is
        // never invoked.
        if (!NetUtils.checkNetworkIsAvailable(mContext)) {
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return;
        }

        //<!-- region 取得baidu的AccessToken -->
        final long startTime = SystemClock.elapsedRealtime();
        AsyncGetInterface4.AsyncGetInterface4Api.Builder<GetAccessTokenResObj> requestBuilder = getRequestBuilder(ApiKey);
        requestBuilder.setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
            @Override
            public void onRequestError(@NonNull Exception ex) {
                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(net.fentalio.vsfa.R.string.label_message), ex.getMessage());
            }
        }).setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<GetAccessTokenResObj>() {
            @Override
            public void onRequestSuccess(@NonNull GetAccessTokenResObj obj) {
                String accessToken = onRequestSuccessThenProcessIt(ApiKey, startTime, obj);
                // The callback fires only for a usable token; any failure has already been
                // reported to the user inside onRequestSuccessThenProcessIt.
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(accessToken)){
                    runnable.run(accessToken);
                }
            }
        });
        if(bShowDialog) {
            requestBuilder.requestAsyncWithDialog(mContext, GetAccessTokenResObj.class);
        }else {
            requestBuilder.requestAsync(GetAccessTokenResObj.class);
        }
        //<!-- endregion -->
    }

    @WorkerThread
    @Nullable
    public static String getAccessTokenOnlineByApiKeySync(String ApiKey) throws Exception {
        // Unlike the async path, a blank key is not rejected here and goes on to the cache lookup
        // and the request.
        String accessToken = getLastValidAccessToken(ApiKey);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(accessToken)){
            return accessToken;
        }

        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance())) {
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return null;
        }

        //<!-- region 取得baidu的AccessToken -->
        final long startTime = SystemClock.elapsedRealtime();
        AsyncGetInterface4.AsyncGetInterface4Api.Builder<GetAccessTokenResObj> requestBuilder = getRequestBuilder(ApiKey);

        // The blocking request's result, which may be null, goes straight to the shared processor,
        // so this method returns null on every failure. Exceptions thrown by request propagate to
        // the caller.
        return onRequestSuccessThenProcessIt(ApiKey, startTime, requestBuilder.request(GetAccessTokenResObj.class));
        //<!-- endregion -->
    }

    public static void getAccessTokenOnlineByApiKeyWithNoUI(final Context context, final String ApiKey,
                                                          final Runnable1<String> runnable){
        getAccessTokenByApiKeyOnline(context, ApiKey, false, runnable);
    }

    public static void getAccessTokenOnlineByApiKeyWithUI(final Context context, final String ApiKey,
                                                              final Runnable1<String> runnable){
        getAccessTokenByApiKeyOnline(context, ApiKey, true, runnable);
    }

    public static void getAccessTokenOnlineByMetaKeyWithUI(final Context context, @NonNull final String metaKey,
                                                           final Runnable1<String> runnable){
        // The value read for metaKey is passed with metaKey to
        // CM01_LesseeCM.getValueOnlyFromMainServer, and that call's result is the key actually
        // used.
        String ApiKey = Utils.getAppMetaData(context, metaKey);
        ApiKey = CM01_LesseeCM.getValueOnlyFromMainServer(metaKey, ApiKey);

        getAccessTokenByApiKeyOnline(context, ApiKey, true, runnable);
    }

    @Nullable
    private static synchronized String getLastValidAccessToken(String ApiKey){
        String accessToken = sLastGetAccessTokenMap.get(ApiKey);
        Long expiresTime = sExpiresTimeMap.get(ApiKey);
        //等于0表示之前没有请求过 不需要在意该情况
        if(expiresTime == null){
            // elapsedRealtime is never negative, so a zero expiry always fails the check below and
            // counts as not cached.
            expiresTime = 0L;
        }
        long nowTime = SystemClock.elapsedRealtime();
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(accessToken) && nowTime < expiresTime){//如果没过期
            return accessToken;
        }else{
            return null;
        }
    }

    private static AsyncGetInterface4.AsyncGetInterface4Api.Builder<GetAccessTokenResObj> getRequestBuilder(String ApiKey){
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<GetAccessTokenResObj>()
                    .setActionName("BaiDu.API.GetAccessToken")
                    .addRequestParams("PWD", VSfaConfig.getLastUserPassword())
                    .addRequestParams("AK", ApiKey);
    }

    @Nullable
    private static String onRequestSuccessThenProcessIt(String ApiKey, long startTime,
                                                        @Nullable BaiduAccessTokenApi.GetAccessTokenResObj obj){
        if (obj != null) {
            if (obj.isResultHadError()) {
                ToastEx.makeTextAndShowLong(obj.Message);
            } else {
                // Credentials is expected to be a JSON string containing expires_in (seconds) and
                // access_token.
                if (obj.Data != null && !TextUtils.isEmptyOrOnlyWhiteSpace(obj.Data.Credentials)) {
                    try {
                        JSONObject json = new JSONObject(obj.Data.Credentials);
                        //expires_in单位:秒; 提前一段时间(毫秒,默认30分钟)视为过期
                        long aheadTime = CM01_LesseeCM.getIntOnlyFromMainServer("BaiduTokenAheadExpiresTime",
                                30 * 60 * 1000);
                        // Example: startTime 10,000 ms, expires_in 7200 s and the default
                        // aheadTime 1,800,000 ms give an expiry of 10,000 + 7,200,000 − 1,800,000
                        // = 5,410,000 ms, so the token is served for 90 minutes. If expires_in is
                        // shorter than aheadTime, the expiry falls before startTime and the token
                        // is returned once but never served from the cache.
                        long expiresTime = startTime + json.getLong("expires_in") * 1000L - aheadTime;
                        // Locking on the class matches the synchronized static methods, so lookups
                        // and clearCache never see one map updated without the other.
                        synchronized (BaiduAccessTokenApi.class) {
                            sExpiresTimeMap.put(ApiKey, expiresTime);

                            String accessToken = json.getString("access_token");
                            sLastGetAccessTokenMap.put(ApiKey, accessToken);
                            return accessToken;
                        }
                    } catch (JSONException e1) {
                        LogEx.w("BaiDu.API.GetAccessToken", "后台返回的Credentials格式有误",
                                "object=", JsonUtils.toJson(obj), e1);
                        ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1352));
                    }
                } else {
                    LogEx.d("BaiDu.API.GetAccessToken", "后台返回的Data为空", "object=", JsonUtils.toJson(obj));
                    ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1351));
                }
            }
        } else {
            // A null object reaches this method when the sync request yields nothing.
            ToastEx.makeTextAndShowLong("网络异常,请稍后重试");
        }
        return null;
    }

    /**
     * Response entity for the token action; its Credentials field carries the raw JSON text that
     * onRequestSuccessThenProcessIt parses.
     */
    public static class GetAccessTokenResObj extends AsyncBaseEntity<GetAccessTokenResObj> {
        String Credentials;
    }
}
