/*
 * Describes a failed API response through the request URL, a numeric error code, a message and the
 * raw response text. Three constructors record the fixed code JSON_PARSE_ERROR_CODE (-3) with the
 * text "Json Parse Error", while the five-argument one records a code and message taken from the
 * server's reply. Each builds the exception message in the super call first and only then fills
 * the fields through setInfo, because super must be the first statement.
 */
package com.baidu.ai.http.base.exception;

import org.json.JSONException;

public class ApiResponseException extends Exception {
    public static final int JSON_PARSE_ERROR_CODE = -3;
    private String requestUrl;
    private int errorCode;
    private String errorMsg;
    private String orignalResponse;

    public ApiResponseException(String url, String orignalResponse) {
        super(genMessage(url, JSON_PARSE_ERROR_CODE, "Json Parse Error", orignalResponse));
        setInfo(url, JSON_PARSE_ERROR_CODE, "Json Parse Error", orignalResponse);
    }

    /**
     * The given message appears only in getMessage; getErrorCode and getErrorMsg still report -3
     * and "Json Parse Error".
     */
    public ApiResponseException(String url, String message, String orignalResponse, Exception e) {
        super(message + " ;URL is " + url + " ;orignalResponse: " + orignalResponse, e);
        setInfo(url, JSON_PARSE_ERROR_CODE, "Json Parse Error", orignalResponse);
    }

    public ApiResponseException(String url, String orignalResponse, JSONException e) {
        super(genMessage(url, JSON_PARSE_ERROR_CODE, "Json Parse Error", orignalResponse), e);
        setInfo(url, JSON_PARSE_ERROR_CODE, "Json Parse Error", orignalResponse);
    }

    /**
     * Unlike the other constructors, the message built here includes the log id but not the raw
     * response, which remains available through getOrignalResponse.
     */
    public ApiResponseException(String url, int errorCode, String errorMsg, String logId, String orignalResponse) {
        super(genMessage(url, errorCode, errorMsg, logId, orignalResponse));
        setInfo(url, errorCode, errorMsg, orignalResponse);
    }
    private static String genMessage(String url, int errorCode, String errorMsg, String orignalResponse) {
        return errorMsg + ":" + errorCode + " ; orignalResponse is " + orignalResponse + " ;url: " + url;
    }

    private static String genMessage(String url, int errorCode, String errorMsg, String logId, String orignalResponse) {
        return errorMsg + ":" + errorCode + "; logId : " + logId + " ;url : " + url;
    }
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getOrignalResponse() {
        return orignalResponse;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    private void setInfo(String url, int errorCode, String errorMsg, String orignalResponse) {
        this.requestUrl = url;
        this.errorCode = errorCode;
        this.orignalResponse = orignalResponse;
        this.errorMsg = errorMsg;
    }

}
