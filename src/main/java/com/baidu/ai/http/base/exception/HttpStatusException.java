/*
 * Keeps the status code, raw body bytes and headers of an HTTP response so callers can still
 * inspect them after the failure, while the exception message carries only the status and URL.
 * Being an IOException, it is also caught by any handler written for I/O errors.
 */
package com.baidu.ai.http.base.exception;

import com.baidu.ai.http.base.facade.SdkResponse;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * HTTP RESPONSE STATUS != 200
 *
 */
public class HttpStatusException extends IOException {
    private byte[] body;
    private int httpStatusCode;
    private Map<String, String> headers;

    public HttpStatusException(int responseCode, String url, byte[] body, Map<String, String> headers) {
        super("HTTP Status Code is " + responseCode + " ; URL :" + url);
        this.httpStatusCode = responseCode;
        this.body = body;
        this.headers = headers;
    }

    public HttpStatusException(SdkResponse r) {
        this(r.getHttpStatusCode(), r.getRequestUrl(), r.getBody(), r.getHeaders());
    }

    public byte[] getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Decodes the stored bytes on every call; byte sequences that are not valid UTF-8 become
     * replacement characters rather than raising an error.
     */
    public String getUtf8Body() {
        return new String(body, Charset.forName("UTF-8"));
    }

}
