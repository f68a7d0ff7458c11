package com.baidu.ai.api;

import com.baidu.ai.http.base.exception.ApiRequestException;
import com.baidu.ai.http.base.facade.ConnectionParams;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有api的request类的基类
 */
public abstract class AbstractApiRequest {

    private final String URL_PATH = "/rpc/2.0/ai_custom_retail/v1";

    // 请求地址
    protected String requestPath;

    // 服务器的BaseUrl，由用户配置
    private String domainUrl = "https://aip.baidubce.com";

    /**
     * This url will be used while doing the request.
     */
    private String requestUrl;

    /**
     * The custom request id of user, it will response while callback.
     */
    private String userDefinedRequestId;

    /**
     * While someone set it true to enable debug mode in the child class, will print the request json object when post
     * this request.
     */
    private boolean enableDebug;

    /**
     * 每个API可能对http连接池的定义不同，此处提供独立设置的方法
     */
    protected ConnectionParams connectionParams;

    /**
     * 每个API可能对http头部的定义不同，此处提供独立设置的方法
     */
    protected Map<String, String> headers;

    /**
     * May be null. It is passed unchanged into SdkRequest, as are headers.
     */
    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    public void setConnectionParams(ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * @return 功能前缀URL
     */
    public String getPrefixUrl() {
        // Built on each call, so a later setDomainUrl takes effect.
        return domainUrl + URL_PATH;
    }

    /**
     * 转化为json对象，如果有format可以加在此函数内。
     */
    public abstract JSONObject toJsonObject() throws ApiRequestException, JSONException;

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    /**
     * Not derived from the prefix or requestPath: it is null until setRequestUrl is called. Used
     * both for posting and in error messages.
     */
    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getUserDefinedRequestId() {
        return userDefinedRequestId;
    }

    public void setUserDefinedRequestId(String userDefinedRequestId) {
        this.userDefinedRequestId = userDefinedRequestId;
    }

    public boolean isEnableDebug() {
        return enableDebug;
    }

    public void setEnableDebug(boolean enableDebug) {
        this.enableDebug = enableDebug;
    }

    /**
     * Changes only getPrefixUrl; a requestUrl already set stays as it was.
     */
    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }
}
