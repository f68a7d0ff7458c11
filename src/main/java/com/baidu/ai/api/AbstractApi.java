/*
 * Provides the base for API clients that send JSON requests over HTTP. The constructors build a
 * JsonApiClient on an optional connection, set its async concurrency, and get a TokenHolder for
 * the key pair. Subclasses call post with a request object. genSdkRequest turns it into an
 * SdkRequest that carries its JSON body, URL, headers, connection params and user request id. A
 * blocking call then fills a response object, or an async call hands the result to a listener.
 */
package com.baidu.ai.api;

import com.baidu.ai.http.base.JsonApiClient;
import com.baidu.ai.http.base.SdkRequest;
import com.baidu.ai.http.base.concurrency.IApiResponseListener;
import com.baidu.ai.http.base.exception.ApiRequestException;
import com.baidu.ai.http.base.exception.ApiResponseException;
import com.baidu.ai.http.base.facade.ConnectionParams;
import com.baidu.ai.http.base.facade.ISdkConnection;
import com.baidu.ai.http.token.TokenHolder;

import java.io.IOException;
import java.util.logging.Level;

import net.fentalio.ai.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个是API的抽象类，其定义了基础方法。
 */
public abstract class AbstractApi {

    /**
     * The default number of concurrency of aysnc api.
     */
    private static final int DEF_NUM_CONCURRENCY = 2;

    /**
     * Static, so every API instance in the process logs through this one logger.
     */
    protected static Logger logger = Logger.getLogger("sdk.AbstractApi");

    private String domainUrl = "https://aip.baidubce.com";

    /**
     * This client will do all the processes about http client.
     */
    protected JsonApiClient client;

    protected TokenHolder tokenHolder;

    /**
     * Use this default constructed function to initialize common settings.
     *
     * @param ak         The api key.
     * @param sk         The secret key.
     * @param connection The sdk connection facade.
     */
    public AbstractApi(String ak, String sk, ISdkConnection connection) {
        // With no count given, async concurrency defaults to DEF_NUM_CONCURRENCY (2).
        this(ak, sk, connection, DEF_NUM_CONCURRENCY);
    }

    public AbstractApi(String ak, String sk) {
        // The null connection is passed unchanged to both JsonApiClient and
        // TokenHolder.getInstance.
        this(ak, sk, null);
    }

    public AbstractApi(String ak, String sk, int initConcurrencyNum) {
        this(ak, sk, null, initConcurrencyNum);
    }

    public AbstractApi(String ak, String sk, ISdkConnection connection, int initConcurrencyNum) {
        logger.info("Num of concurrency: " + initConcurrencyNum);
        // The client must exist before initConcurrency is called on it, so these two steps keep
        // this order.
        client = new JsonApiClient(connection);
        client.initConcurrency(initConcurrencyNum);
        // The token holder is looked up with the same key pair and connection the client was built
        // with.
        tokenHolder = TokenHolder.getInstance(ak, sk, connection);
    }

    public int clearAysncQueue() {
        // The returned count comes straight from JsonApiClient.
        return client.clearAysncQueue();
    }

    /**
     * The JSON body is built first. A JSONException from toJsonObject is wrapped in
     * ApiRequestException with the request URL, while an ApiRequestException thrown by
     * toJsonObject passes through unchanged.
     */
    private SdkRequest<JSONObject> genSdkRequest(AbstractApiRequest requestObj) throws ApiRequestException {
        try {
            JSONObject request = requestObj.toJsonObject();
            SdkRequest<JSONObject> sdkRequest = new SdkRequest<JSONObject>(requestObj.getRequestUrl(), request,
                    requestObj.getHeaders(), requestObj.getConnectionParams());
            // The body and URL are logged only for requests that turned debug on.
            if (requestObj.isEnableDebug()) {
                logger.info("request is " + request.toString() + " : " + requestObj.getRequestUrl());
            }

            // The caller's request id travels with the SdkRequest so it can be matched up again
            // later.
            sdkRequest.setUserDefinedRequestId(requestObj.getUserDefinedRequestId());
            return sdkRequest;
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "format json of " + requestObj.getClass().getSimpleName(), e);
            throw new ApiRequestException(requestObj.getRequestUrl(), e);
        }
    }

    /**
     * @return the domainUrl
     */
    public String getDomainUrl() {
        return domainUrl;
    }

    /**
     * @param domainUrl the domainUrl to set
     */
    public void setDomainUrl(String domainUrl) {
        // The new domain goes to the token holder as well as to this field, so the two hold the
        // same domain.
        tokenHolder.setDomainUrl(domainUrl);
        this.domainUrl = domainUrl;
    }

    /**
     * Blocking variant. IOException from the client propagates as is. If the response object
     * cannot parse the returned JSON, the failure becomes ApiResponseException carrying the URL
     * and the raw response text.
     */
    protected void post(AbstractApiRequest request, AbstractApiResponse reponse) throws ApiRequestException,
            IOException, ApiResponseException {
        SdkRequest<JSONObject> sdkRequest = genSdkRequest(request);

        JSONObject response = client.postJson(sdkRequest);
        try {
            reponse.fromJsonObject(response);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "preParseResultFailed", e);
            throw new ApiResponseException(request.getRequestUrl(), response.toString(), e);
        }
    }

    /**
     * Async variant. It returns once the client has the request, and the result reaches the
     * listener. Only request-building errors are thrown here.
     */
    protected void post(AbstractApiRequest request, IApiResponseListener<JSONObject> responseListener)
            throws ApiRequestException {
        SdkRequest<JSONObject> sdkRequest = genSdkRequest(request);

        client.postJson(sdkRequest, responseListener);
    }

    public void setDefaultConnectionParams(ConnectionParams defaultConnectionParams) {
        // These defaults sit in the client, while each request can still carry its own params
        // through getConnectionParams.
        client.setDefaultConnectionParams(defaultConnectionParams);
    }

}
