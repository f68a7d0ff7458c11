package com.baidu.ai.http.base.facade;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * 服务器端返回的http响应：状态码、响应体、header和请求地址
 */
public class SdkResponse {
    private int httpStatusCode;
    private byte[] body;
    private Map<String, String> headers;
    private String requestUrl;

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getUtf8Body() {
        return new String(body, Charset.forName("UTF-8"));
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }
}
