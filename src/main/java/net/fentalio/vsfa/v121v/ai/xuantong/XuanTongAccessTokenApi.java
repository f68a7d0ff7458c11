/*
 * Fetches an access token from the backend action "XuanTong.API.GetAccessToken" and caches it per
 * API key in two static maps, one for the token and one for its adjusted expiry time.
 * requestAccessTokenByApiKeyOnline first checks the cache through getLastValidAccessToken and
 * answers at once on a hit. Otherwise it checks connectivity and sends the request built by
 * getRequestBuilder. onRequestSuccessThenProcessIt then validates the response, stores the token
 * and expiry, and returns the token for the callback. clearCache empties both maps so the next
 * call goes online.
 */
package net.fentalio.vsfa.v121v.ai.xuantong;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.RunnableOkOrError;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4.AsyncGetInterface4Api;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class XuanTongAccessTokenApi
{
    private static final String TAG = XuanTongAccessTokenApi.class.getSimpleName();

    /**
     * Cached token per API key, read together with sExpiresTimeMap; a successful response writes
     * both maps under the same key.
     */
    private static final Map<String, String> sLastGetAccessTokenMap = new HashMap<>();
    /**
     * Expiry per API key, in the same milliseconds as VSfaInnerClock and already shortened by the
     * configured margin; a missing entry counts as 0, so that key is treated as expired.
     */
    private static final Map<String, Long> sExpiresTimeMap = new HashMap<>();
    public static void clearCache()
    {
        sLastGetAccessTokenMap.clear();
        sExpiresTimeMap.clear();
    }
    /**
     * Returns the cached token only when it is non-blank and the inner clock is still strictly
     * before the stored expiry; otherwise it returns null, which sends the caller online.
     */
    @Nullable
    private static String getLastValidAccessToken(String apiKey)
    {
        String accessToken = sLastGetAccessTokenMap.get(apiKey);
        Long expiresTime = sExpiresTimeMap.get(apiKey);
        expiresTime = expiresTime==null?0:expiresTime;
        long current = VSfaInnerClock.getCurrentDate().getTime();
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(accessToken) && current < expiresTime)
        {
            return accessToken;
        }else{
            return null;
        }
    }

    /**
     * Every request carries the last user password as the PWD parameter; the caller attaches the
     * success and error listeners.
     */
    private static AsyncGetInterface4Api.Builder<GetAccessTokenResObj> getRequestBuilder()
    {
        return new AsyncGetInterface4Api
            .Builder<GetAccessTokenResObj>()
            .setActionName("XuanTong.API.GetAccessToken")
            .addRequestParams("PWD", VSfaConfig.getLastUserPassword());
    }

    /**
     * Turns a response into a token or null, showing a long toast for each failure: a null
     * response, an error flagged by the result, or missing Data or a blank token. Only the success
     * branch writes to the cache.
     */
    @Nullable
    private static String onRequestSuccessThenProcessIt(String apiKey, long requestStartTime, @Nullable GetAccessTokenResObj responseObj)
    {
        if (responseObj == null) {
            ToastEx.makeTextAndShowLong("网络异常,请稍后重试");
            return null;
        } else if (responseObj.isResultHadError()) {
            ToastEx.makeTextAndShowLong(responseObj.Message);
            return null;
        } else if (responseObj.Data == null || TextUtils.isEmptyOrOnlyWhiteSpace(responseObj.Data.token)) {
            LogEx.d(TAG, "后台返回的Data为空", "object=", responseObj.OriginalResponseString);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1351));
            return null;
        } else {
            // Expiry is tokenExpires minus a server setting that defaults to 30 minutes (1,800,000
            // ms); for example, tokenExpires 10,000,000 gives 8,200,000, so the cached token is
            // dropped half an hour early.
            long expiresDate = Utils.obj2long(responseObj.Data.tokenExpires)
                - CM01_LesseeCM.getIntOnlyFromMainServer("XuanWuTokenAheadExpiresTime", 1000 * 60 * 30);
            sExpiresTimeMap.put(apiKey, expiresDate);
            String resultToken = responseObj.Data.token;
            sLastGetAccessTokenMap.put(apiKey, resultToken);
            LogEx.i(TAG,  "请求成功", "过期时间=", expiresDate, "耗时=", SystemClock.elapsedRealtime()-requestStartTime);
            return resultToken;
        }
    }

    /**
     * Reports through onNext directly on a cache hit or when there is no network, and later from
     * the request listeners otherwise. mContext is used only for the error message box and the
     * loading dialog; the network check uses the tracked context.
     */
    public static void requestAccessTokenByApiKeyOnline(@Nullable Context mContext, String apiKey, boolean useDialog, @NonNull final RunnableOkOrError<String, Exception> onNext)
    {
        // Blank keys, including null, are mapped to one shared key, so all such callers share one
        // cache entry.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(apiKey)) apiKey = "FakeKey";
        if (TextUtils.isEmptyOrOnlyWhiteSpace(apiKey)) {
            onNext.onError(new Exception("InvalidApiKey"));
            return;
        }
        String lastValidAccessToken = getLastValidAccessToken(apiKey);
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lastValidAccessToken)) {
            onNext.onOK(lastValidAccessToken);
            return;
        }
        // requireContext supplies a context even when mContext is null, so background callers can
        // still check connectivity.
        Context context = ActivityTracker.requireContext();
        if (NetUtils.checkNetworkIsAvailable(context)) {
            final long requestStartTime = SystemClock.elapsedRealtime();
            // Effectively-final copy for the anonymous listener, because the apiKey parameter may
            // have been reassigned above.
            final String ApiKey = apiKey;
            AsyncGetInterface4Api.Builder<XuanTongAccessTokenApi.GetAccessTokenResObj> builder = getRequestBuilder()
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception exception) {
                        if (mContext != null)
                            MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), exception.getMessage());
                        onNext.onError(exception);
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<XuanTongAccessTokenApi.GetAccessTokenResObj>() {
                    @Override
                    public void onRequestSuccess(@NonNull XuanTongAccessTokenApi.GetAccessTokenResObj responseObj) {
                        String resultToken = XuanTongAccessTokenApi.onRequestSuccessThenProcessIt(ApiKey, requestStartTime, responseObj);
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(resultToken)) {
                            onNext.onOK(resultToken);
                        } else {
                            // Reached when the success listener fires but the processing step
                            // rejected the body; that step has already shown its toast.
                            onNext.onError(new Exception("请求成功了为啥还获取到空Token?!"));
                        }
                    }
                });
            // The dialog variant needs a context, so a null mContext falls back to the plain async
            // request even when useDialog is true.
            if(useDialog && mContext!=null)
            {
                builder.requestAsyncWithDialog(mContext, GetAccessTokenResObj.class);
            }else{
                builder.requestAsync(GetAccessTokenResObj.class);
            }
        } else {
            // Without a network no request is sent; the caller gets a KnownException carrying the
            // same text as the short toast.
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            String noConnectText = TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect);
            ToastEx.makeTextAndShowShort(noConnectText);
            onNext.onError(new AsyncGetInterface4.KnownException(noConnectText));
        }
    }

    /**
     * Response body holding the token and its expiry; the expiry stays a string until
     * Utils.obj2long converts it for the cache.
     */
    public static class GetAccessTokenResObj extends AsyncBaseEntity<GetAccessTokenResObj>{
        public String token;//令牌
        public String tokenExpires;//过期时间
    }
}
