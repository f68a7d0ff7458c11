/*
 * Obtains access tokens from the OAuth client-credentials endpoint, keeping one holder per appKey
 * in a static concurrent map. getToken returns the process-wide token from setGlobalToken whenever
 * one is set; otherwise it returns the cached token and refreshes it under the holder's lock when
 * it is missing or within one day of expiry. refreshToken posts appKey and secretKey as a form
 * body to domainUrl plus URL_PATH, stores access_token with an absolute expiry time, and reports a
 * 401 status as ApiResponseException. clear empties the map, so later getInstance calls build
 * fresh holders.
 */
package com.baidu.ai.http.token;

import com.baidu.ai.http.base.JsonApiClient;
import com.baidu.ai.http.base.SdkRequest;
import com.baidu.ai.http.base.exception.ApiRequestException;
import com.baidu.ai.http.base.exception.ApiResponseException;
import com.baidu.ai.http.base.exception.HttpStatusException;
import com.baidu.ai.http.base.facade.ISdkConnection;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.fentalio.ai.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenHolder {
    public static final String URL_PATH = "/oauth/2.0/token";
    private static Logger logger = Logger.getLogger("sdk.TokenHolder");
    /**
     * Keyed only by appKey, so the secretKey and connection belong to whichever call first created
     * the entry; later calls with the same appKey get that holder whatever else they pass.
     */
    private static ConcurrentHashMap<String, TokenHolder> holders = new ConcurrentHashMap<String, TokenHolder>();
    private static String sGlobalToken;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; getToken uses it as the margin before expiry
     * at which a refresh starts.
     */
    private static final long EXPIRES_PERIOD = 24 * 60 * 60 * 1000;
    private String appKey;
    private String secretKey;
    private ISdkConnection defaultConnection;
    private String domainUrl = "https://aip.baidubce.com";
    /**
     * Both fields are volatile so that the unlocked first check in getToken sees values written by
     * a refresh on another thread.
     */
    private volatile String token;
    private volatile long expiresAt = 0;

    private TokenHolder(String appKey, String secretKey, ISdkConnection connection) {
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.defaultConnection = connection;
    }

    public static void clear() {
        holders.clear();
    }

    /**
     * ak, sk场景下获取access token
     * 参数需要非空，如果能使用IAM授权，请使用另外的接口
     * @param appKey app key
     * @param secretKey secret key
     * @throws ApiRequestException appKey 或 secretKey 为空时抛出本异常
     */
    public static TokenHolder getInstance(String appKey, String secretKey) throws ApiRequestException {
        if (appKey == null || appKey.isEmpty()) {
            throw new ApiRequestException("appkey is empty", appKey, "" + appKey);
        }
        if (secretKey == null || secretKey.isEmpty()) {
            throw new ApiRequestException("secretKey is empty", secretKey, "" + secretKey);
        }

        return getInstance(appKey, secretKey, null);
    }

    /**
     * ak, sk场景下获取access token
     * 参数需要非空，如果能使用IAM授权，请使用另外的接口
     * @param appKey app key
     * @param secretKey secret key
     * @param connection 需要自定义时使用，否则传入null
     */
    public static TokenHolder getInstance(String appKey, String secretKey, ISdkConnection connection) {
        // If two threads miss at the same time, both build a holder, but putIfAbsent stores only
        // the first and the loser returns that stored one, so each appKey maps to a single
        // instance.
        TokenHolder holder = holders.get(appKey);
        if (holder == null) {
            holder = new TokenHolder(appKey, secretKey, connection);
            TokenHolder previous = holders.putIfAbsent(appKey, holder);
            if (previous != null) {
                holder = previous;
            }
        }
        return holder;
    }

    /**
     * IAM授权场景下初始化AccessToken需要调用此方法，ak sk场景下不需要调用
     * 如果AKSK和IAM混用，也可调用一个，不冲突。token获取使用顺序是全局token最优先使用。
     * @param token 传入一个IAM授权token
     */
    public static void setGlobalToken(String token) {
        TokenHolder.sGlobalToken = token;
    }

    /**
     * open api domain url.
     *
     * @return url
     */
    public String getDomainUrl() {
        return domainUrl;
    }

    /**
     * optional method ,only used when you want to override default url.
     *
     * @param domainUrl api domin url;
     */
    public void setDomainUrl(String domainUrl) {
        // Affects only the next refresh; a token already cached is still returned until it nears
        // expiry.
        this.domainUrl = domainUrl;
    }

    public String getToken() throws IOException, ApiResponseException {
        // Reading the static into a local once keeps the null check and the returned value
        // consistent if another thread changes the global token between them.
        String globalToken = sGlobalToken;
        if (globalToken != null){
            return globalToken;
        }

        // Double-checked refresh: it runs when there is no token or now > expiresAt - 86,400,000.
        // For example, an expires_in of 2,592,000 s (30 days) means the token is reused for about
        // 29 days. The repeated check inside the lock stops threads that were waiting from
        // refreshing a second time.
        if (token == null || System.currentTimeMillis() > expiresAt - EXPIRES_PERIOD) {
            synchronized(this) {
                if (token == null || System.currentTimeMillis() > expiresAt - EXPIRES_PERIOD) {
                    refreshToken();
                }
            }
        }
        return token;
    }

    private void refreshToken() throws IOException, ApiResponseException {
        logger.fine("try to refresh token");
        // A new client is built on every refresh, using the connection fixed when this holder was
        // created.
        JsonApiClient client = new JsonApiClient(defaultConnection);
        String body = "grant_type=client_credentials&client_id=" + appKey;
        body += "&client_secret=" + secretKey;

        SdkRequest tokenRequest = new SdkRequest(domainUrl + URL_PATH, body);
        JSONObject result;
        try {
            result = client.postString(tokenRequest);
        } catch (HttpStatusException e) {
            // Only a 401 is translated into ApiResponseException, carrying the decoded body as its
            // original response; every other status propagates unchanged as HttpStatusException.
            if (e.getHttpStatusCode() == 401) {
                throw new ApiResponseException(tokenRequest.getUrl(),
                    "appKey 或 appSecret 错误; http code is 401 ", e.getUtf8Body(), e);
            } else {
                throw e;
            }
        }
        try {
            // The value is discarded; the call only makes a response without "scope" fail with
            // JSONException, so token and expiresAt stay unchanged and the failure is reported as
            // a parse error.
            result.getString("scope");
            this.token = result.getString("access_token");
            // expires_in is in seconds, so it is multiplied by 1000 and added to the current time
            // to get an absolute expiry in milliseconds.
            this.expiresAt = result.getLong("expires_in") * 1000 + System.currentTimeMillis();
            logger.fine("token refreshed; expires at:" + this.expiresAt);
        } catch (JSONException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
            throw new ApiResponseException(domainUrl + "/oauth/2.0/token", result.toString(), e);
        }

    }

}
