package com.baidu.ai.http.base.exception;

/**
 * 请求在发出之前无法构建（参数为空、JSON格式化或读取图片失败）
 */
public class ApiRequestException extends Exception {
    private String paramName;
    private String paramValue;

    public ApiRequestException(String message, String paramName, String paramValue) {
        super(message + " ;param: " + paramName + "=" + paramValue);
        this.paramName = paramName;
        this.paramValue = paramValue;
    }

    public ApiRequestException(String message, Exception e) {
        super(message, e);
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamValue() {
        return paramValue;
    }
}
