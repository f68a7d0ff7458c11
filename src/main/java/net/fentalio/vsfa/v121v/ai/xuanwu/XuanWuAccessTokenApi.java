/*
 * Fetches an access token from the server action XuanWu.API.GetAccessToken and caches it per API
 * key in two static maps: one holds the token and one holds its local expiry time.
 * getAccessTokenByApiKeyOnline first returns a cached token that has not expired. Otherwise it
 * checks the network, builds a request that carries the last user password, and sends it with or
 * without a dialog. On success, onRequestSuccessThenProcessIt parses the nested Credentials JSON,
 * stores the token with an expiry pulled forward by a configurable margin, and passes the token to
 * the caller. clearCache empties both maps together.
 */
package net.fentalio.vsfa.v121v.ai.xuanwu;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.R;
import net.fentalio.framework.RunnableOkOrError;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

import org.json.JSONException;
import org.json.JSONObject;

public class XuanWuAccessTokenApi {
    private static final String TAG = "XuanWuAccessTokenApi";
    /**
     * Clears both maps together so a token is never left without its expiry, and the next call for
     * any key goes online.
     */
    public static void clearCache(){
        sLastGetAccessTokenMap.clear();
        sExpiresTimeMap.clear();
    }

    //region 【XuanWu.API.GetAccessToken】
    public static class GetAccessTokenResObj extends AsyncBaseEntity<GetAccessTokenResObj>{
        /**
         * Holds JSON text rather than a parsed object; onRequestSuccessThenProcessIt parses it a
         * second time and looks inside for error_type or resp_data.
         */
        String Credentials;
    }
    /**
     * Keyed by the effective API key, which is the placeholder for blank keys; written only after
     * a fully parsed success and read by getLastValidAccessToken.
     */
    private static final Map<String, String> sLastGetAccessTokenMap = new HashMap<>();
    /**
     * Local expiry per key, already reduced by the configured margin and compared with
     * VSfaInnerClock time.
     */
    private static final Map<String, Long> sExpiresTimeMap = new HashMap<>();
    /** 主动获取最新的AccessToken*/
    public static void getAccessTokenByApiKeyOnline(@Nullable final Context mContext, final String apiKey, boolean showDialog, final RunnableOkOrError<String, Exception> onNext){
        // A null or blank key is replaced by the fixed placeholder, so every caller that passes no
        // key shares one cache slot; both XuanWuFakeImageDetectorApi entry points are such
        // callers.
        final String ApiKey = TextUtils.isEmptyOrOnlyWhiteSpace(apiKey) ? "FakeKey":apiKey;
        if(TextUtils.isEmptyOrOnlyWhiteSpace(ApiKey)) {
            onNext.onError(new Exception("InvalidApiKey"));
            return;
        }
        // A cached token is delivered synchronously, before any network check, so onNext can run
        // on the caller's thread before this method returns.
        String lastAccessToken = getLastValidAccessToken(ApiKey);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lastAccessToken)){
            onNext.onOK(lastAccessToken);
            return;
        }
        // Uses the tracked context because mContext may be null; the toast and the KnownException
        // carry the same no-connection text.
        if (!NetUtils.checkNetworkIsAvailable(ActivityTracker.requireContext())) {
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            String noConnectMessage = TextUtils.getString(R.string.info_NoConnect);
            ToastEx.makeTextAndShowShort(noConnectMessage);
            onNext.onError(new AsyncGetInterface4.KnownException(noConnectMessage));
            return;
        }
        final long startTime = SystemClock.elapsedRealtime();//比System.currentTimeMillis()更适合计算耗时
        AsyncGetInterface4.AsyncGetInterface4Api.Builder<GetAccessTokenResObj> builder = getRequestBuilder()
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception e) {
                        // When there is a context, the error text is also shown in a message box;
                        // background callers pass null and get only the callback.
                        if(mContext != null){
                            MessageUtils.showOkMessageBox(mContext,
                                    TextUtils.getString(net.fentalio.vsfa.R.string.label_message), e.getMessage());
                        }
                        onNext.onError(e);
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<GetAccessTokenResObj>() {
                    @Override
                    public void onRequestSuccess(@NonNull GetAccessTokenResObj obj) {
                        // A null token means onRequestSuccessThenProcessIt has already shown a
                        // toast, and it is turned into an error here so the caller still receives
                        // an outcome.
                        String token = onRequestSuccessThenProcessIt(ApiKey, startTime, obj);
                        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(token)){
                            onNext.onOK(token);
                        } else {
                            onNext.onError(new Exception("请求成功了为啥还获取到空Token?!"));
                        }
                    }
                    });
        if(showDialog && mContext != null){
            // The dialog needs a live Activity: if the Activity is finishing, or destroyed on API
            // 17 and above where isDestroyed exists, the method returns without sending the
            // request.
            if(mContext instanceof Activity){
                Activity activity = (Activity) mContext;
                if(activity.isFinishing()) {
                    LogEx.w(TAG, "activity finishing", mContext.getClass().getSimpleName());
                    return;
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (activity.isDestroyed()) {
                        LogEx.w(TAG, "activity.Destroyed", mContext.getClass().getSimpleName());
                        return;
                    }
                }
            }
            builder.requestAsyncWithDialog(mContext, GetAccessTokenResObj.class);
        } else {
            // Without showDialog, or with a null context, the request runs asynchronously and
            // shows no dialog.
            builder.requestAsync(GetAccessTokenResObj.class);

        }
    }

    @Nullable
    private static String getLastValidAccessToken(String apiKey) {
        String accessToken = sLastGetAccessTokenMap.get(apiKey);
        Long expiresTime = sExpiresTimeMap.get(apiKey);
        // A missing expiry becomes 0, so the time check below treats the token as expired.
        expiresTime = expiresTime == null ?Long.valueOf(0):expiresTime;
        // 本地缓存的Token只在缓存的过期时间之前才可信
        long timeNow = VSfaInnerClock.getCurrentDate().getTime();
        // Returns null when the token is blank or the current time has reached the expiry; for
        // example, with an expiry of 8,200,000 a time of 8,200,000 already counts as expired.
        if(!TextUtils.isNotEmptyAndNotOnlyWhiteSpace(accessToken) || timeNow>=expiresTime) {
            accessToken = null;
        }
        return accessToken;
    }

    /**
     * Each call builds a fresh request and reads the PWD value from VSfaConfig at that moment, so
     * a changed password is picked up on the next request.
     */
    private static AsyncGetInterface4.AsyncGetInterface4Api.Builder<GetAccessTokenResObj> getRequestBuilder() {
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<GetAccessTokenResObj>()
                .setActionName("XuanWu.API.GetAccessToken").addRequestParams("PWD", VSfaConfig.getLastUserPassword());
    }

    /**
     * Returns the token only when every check passes; each other branch shows a long toast and
     * falls through to return null.
     */
    @Nullable
    private static String onRequestSuccessThenProcessIt(String apiKey, long startTime, @Nullable GetAccessTokenResObj obj) {
        if(obj == null) {
            ToastEx.makeTextAndShowLong("网络异常,请稍后重试");
        } else if(obj.isResultHadError()){
            ToastEx.makeTextAndShowLong(obj.Message);
        } else if(obj.Data==null || TextUtils.isEmptyOrOnlyWhiteSpace(obj.Data.Credentials)){
            LogEx.d(TAG, "后台返回的Data为空", "object=", obj.OriginalResponseString);
            ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1351));
        } else {
            try {
                JSONObject credentials = new JSONObject(obj.Data.Credentials);
                // Credentials wraps the upstream reply: error_type marks a failure and its
                // error_code is shown; when error_type is absent, resp_data must be present.
                if (credentials.has("error_type")) {
                    LogEx.w(TAG, "玄武授权接口返回错误", "object=", obj.OriginalResponseString);
                    ToastEx.makeTextAndShowLong("玄武授权接口返回错误=" + credentials.optString("error_code"));
                } else if (!credentials.has("resp_data")) {
                    LogEx.w(TAG, "玄武授权接口返回格式有误!", "object=", obj.OriginalResponseString);
                    ToastEx.makeTextAndShowLong("玄武授权接口返回格式有误!");
                } else {
                    JSONObject respData = credentials.getJSONObject("resp_data");
                    // 本地缓存的过期时间比接口返回的tokenexpires提前XuanWuTokenAheadExpiresTime(默认30分钟)
                    long ConfigExpiresTime = CM01_LesseeCM.getIntOnlyFromMainServer("XuanWuTokenAheadExpiresTime", 1800000);
                    // Example: a tokenexpires of 10,000,000 with the default margin of 1,800,000
                    // is cached as 8,200,000. If tokenexpires or token is missing, getLong or
                    // getString throws, and the catch below handles it.
                    final long tokenExpires = respData.getLong("tokenexpires") - ConfigExpiresTime;
                    sExpiresTimeMap.put(apiKey, tokenExpires);
                    String AccessToken = respData.getString("token");
                    sLastGetAccessTokenMap.put(apiKey, AccessToken);
                    LogEx.i(TAG, "请求成功", "过期时间=", tokenExpires, "耗时=", SystemClock.elapsedRealtime() - startTime);
                    return AccessToken;
                }
            } catch (JSONException e) {
                // Reached both when Credentials is not valid JSON and when fields inside resp_data
                // are missing.
                LogEx.w(TAG, "后台返回的Credentials格式有误", "object=", JsonUtils.toJson(obj), e);
                ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1352));
            }
        }
        return null;
    }
    //endregion
}
