/*
 * Fetches an access token for an AI supplier and caches it in memory per supplier-and-key pair, so
 * repeated callers skip the network until the cached expiry passes. getAccessTokenByApiKeyOnline
 * first asks getLastValidAccessToken, then checks connectivity, then builds a request with
 * getRequestBuilder. On success it hands the response to onRequestSuccessThenProcessIt, which
 * fills both static maps. The two maps share cacheKey and are written together, so a token is
 * served only while its entry in sExpiresTimeMap lies in the future. clearCache empties both maps
 * to force a fresh request.
 */
package net.fentalio.vsfa.v121v.ai.jycommon;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.R;
import net.fentalio.framework.RunnableOkOrError;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

@Keep
public class JyCommonAccessTokenApi {
    public static final String TAG = "JyCommonAccessTokenApi";
    /**
     * Token per cache key, always read and written together with sExpiresTimeMap.
     */
    public static final Map<String, String> sLastGetAccessTokenMap = new HashMap<>();
    /**
     * Expiry per cache key, in the milliseconds of VSfaInnerClock, already reduced by the
     * early-refresh margin.
     */
    public static final Map<String, Long> sExpiresTimeMap = new HashMap<>();

    public static void clearCache(){
        sLastGetAccessTokenMap.clear();
        sExpiresTimeMap.clear();
    }

    /**
     * Delivers a token through onNext, either from the cache or from the server. With showDialog
     * and a usable context the request runs behind a dialog; otherwise it runs without one.
     */
    public static void getAccessTokenByApiKeyOnline(Context mContext, int jyCommonSupplier, String apiKey, boolean showDialog, RunnableOkOrError<String, Exception> onNext) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(apiKey)) {
            apiKey = "FakeKey";
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(apiKey)) {
            onNext.onError(new Exception("InvalidApiKey"));
            return;
        }
        String jyCommonAiSupplier = AI_OCR_DAO.getJyCommonAiSupplier4Save2db(jyCommonSupplier);
        // The key joins the stored supplier name and the key with an underscore, e.g. supplier "X"
        // and key "k" give "X_k", so each supplier keeps its own token.
        final String cacheKey = jyCommonAiSupplier + "_" + apiKey;
        String token = getLastValidAccessToken(cacheKey);
        // The cache is checked before connectivity, so a cached token is still returned while
        // offline.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(token)) {
            onNext.onOK(token);
            return;
        }

        if (!NetUtils.checkNetworkIsAvailable(ActivityTracker.requireContext())) {
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            final String noNetworkErrorMsg = TextUtils.getString(R.string.info_NoConnect);
            ToastEx.makeTextAndShowShort(noNetworkErrorMsg);
            onNext.onError(new AsyncGetInterface4.KnownException(noNetworkErrorMsg));
            return;
        }

        // The start time only feeds the duration logged after a successful request.
        final long startTime = SystemClock.elapsedRealtime();

        AsyncGetInterface4.AsyncGetInterface4Api.Builder<GetAccessTokenResObj> builder = getRequestBuilder(jyCommonAiSupplier)
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(Exception ex) {
                        // A null context, as passed by background callers, suppresses the message
                        // box, but onNext still receives the error.
                        if (mContext != null) {
                            MessageUtils.showOkMessageBox(mContext, TextUtils.getString(net.fentalio.vsfa.R.string.label_message), ex.getMessage());
                        }
                        onNext.onError(ex);
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<GetAccessTokenResObj>() {
                    @Override
                    public void onRequestSuccess(GetAccessTokenResObj res) {
                        // Processing caches the token before onNext runs, so a caller that
                        // requests again inside onOK hits the cache.
                        String token = onRequestSuccessThenProcessIt(cacheKey, startTime, res);
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(token)) {
                            onNext.onOK(token);
                        } else {
                            onNext.onError(new Exception("请求成功了为啥还获取到空Token?!"));
                        }
                    }
                });
        // The request is skipped entirely when the Activity is finishing or destroyed, since no
        // dialog can be attached to it.
        if(showDialog && mContext != null) {
            if(mContext instanceof Activity) {
                Activity activity = (Activity) mContext;
                if (activity.isFinishing()) {
                    LogEx.w(TAG, "activity finishing", mContext.getClass().getSimpleName());
                    return;
                }
                if (activity.isDestroyed()) {
                    LogEx.w(TAG, "activity.Destroyed", mContext.getClass().getSimpleName());
                    return;
                }
            }
            builder.requestAsyncWithDialog(mContext, GetAccessTokenResObj.class);
        }else{
            builder.requestAsync(GetAccessTokenResObj.class);
        }
    }
    /**
     * Returns the cached token only when it is non-blank and the current time is strictly before
     * its stored expiry, and null otherwise. A missing expiry counts as 0, so such an entry is
     * treated as expired.
     */
    public static String getLastValidAccessToken(String cacheKey) {
        String token = sLastGetAccessTokenMap.get(cacheKey);
        Long expiresTime = sExpiresTimeMap.get(cacheKey);
        if (expiresTime == null) {
            expiresTime = 0L;
        }
        long currentTime = VSfaInnerClock.getCurrentDate().getTime();
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(token) && currentTime < expiresTime) {
            return token;
        }
        return null;
    }

    /**
     * Sends the supplier name and the last stored user password as request parameters under a
     * fixed action name. The caller attaches the callbacks.
     */
    public static AsyncGetInterface4.AsyncGetInterface4Api.Builder<GetAccessTokenResObj> getRequestBuilder(String jyCommonAiSupplier) {
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<GetAccessTokenResObj>()
                .setActionName("JyCommon.API.GetAccessToken")
                .addRequestParams("Supplier", jyCommonAiSupplier)
                .addRequestParams("PWD", VSfaConfig.getLastUserPassword());
    }

    /**
     * Returns null after showing a toast for a null response, a server-reported error or a blank
     * token, so only a usable token is ever cached.
     */
    public static String onRequestSuccessThenProcessIt(String cacheKey, long startTime, GetAccessTokenResObj obj) {
        if (obj == null) {
            ToastEx.makeTextAndShowLong("网络异常,请稍后重试");
            return null;
        }
        if (obj.isResultHadError()) {
            ToastEx.makeTextAndShowLong(obj.Message);
            return null;
        }
        if (obj.Data == null || TextUtils.isEmptyOrOnlyWhiteSpace(obj.Data.Token)) {
            LogEx.w(TAG, "后台返回的Token为空", "object=", obj.OriginalResponseString);
            ToastEx.makeTextAndShowLong("后台返回的Token格式有误!");
            return null;
        }
        long expiresAt = obj.Data.ExpiresAt;
        // ExpiresAt wins when positive. Otherwise ExpiresIn is taken as milliseconds from now,
        // e.g. now 1,000,000 and ExpiresIn 7,200,000 give 8,200,000.
        if (expiresAt <= 0) {
            expiresAt = VSfaInnerClock.getCurrentDate().getTime() + obj.Data.ExpiresIn;
        }

        //实际过期时间要少点 以便客户端提前请求新Token
        expiresAt = expiresAt - CM01_LesseeCM.getIntOnlyFromMainServer("JyCommonTokenAheadExpiresTime", 30*60*1000);
        // With the default margin of 1,800,000 ms (30 minutes), the example expiry of 8,200,000 is
        // stored as 6,400,000. A margin longer than the token lifetime makes the token count as
        // expired at once.
        sExpiresTimeMap.put(cacheKey, expiresAt);
        String token = obj.Data.Token;
        sLastGetAccessTokenMap.put(cacheKey, token);
        LogEx.i(TAG, "请求成功", "过期时间=", expiresAt, "耗时=", SystemClock.elapsedRealtime() - startTime);
        return token;
    }

    /**
     * The processing code reads Token, ExpiresIn and ExpiresAt from the response's Data member, so
     * the parsed payload lands in an instance of this same type.
     */
    public static class GetAccessTokenResObj extends AsyncBaseEntity<GetAccessTokenResObj> {
        public String Token;
        public long ExpiresIn;
        public long ExpiresAt;
    }
}
