/*
 * Holds the URL, typed body, headers, connection params and an optional caller-chosen id for one
 * request, and the clients read these fields to send it.
 */
package com.baidu.ai.http.base;

import com.baidu.ai.http.base.facade.ConnectionParams;

import java.util.Map;

public class SdkRequest<T> {
    private String url;
    private T body;
    private Map<String, String> headers;
    private ConnectionParams connectionParams;
    /**
     * Null unless set; only the copy constructor and the setter assign it.
     */
    private String userDefinedRequestId; //随意定义的请求Id，不做任何限制

    public SdkRequest(String url, T body, Map<String, String> headers, ConnectionParams connectionParams) {
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.connectionParams = connectionParams;
    }

    public SdkRequest(String url, T body) {
        this(url,body,null,null);
    }
    public SdkRequest(SdkRequest request,T body){
        // The headers map and params object are shared with the source request, not copied; only
        // the body is replaced.
        this(request.url,body,request.headers,request.connectionParams);
        this.setUserDefinedRequestId(request.getUserDefinedRequestId());
    }

    public T getBody() {
        return body;
    }

    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getUrl() {
        return url;
    }

    public String getUserDefinedRequestId() {
        return userDefinedRequestId;
    }

    public void setUserDefinedRequestId(String userDefinedRequestId) {
        this.userDefinedRequestId = userDefinedRequestId;
    }
}
