package com.baidu.ai.http.base.concurrency;

import com.baidu.ai.http.base.exception.ApiRequestException;
import com.baidu.ai.http.base.exception.ApiResponseException;
import com.baidu.ai.http.base.exception.HttpStatusException;

import java.io.IOException;

/**
 * 异步请求的回调，由ClientRunnable在线程池中调用；retry返回true时重新请求
 */
public interface IApiResponseListener<T> {
    void onSdkResponse(T response, String userDefinedRequestId);

    boolean retry(T response);

    void onHttpStatusException(HttpStatusException e, String userDefinedRequestId);

    void onIOException(IOException e, String userDefinedRequestId);

    void onApiRequestException(ApiRequestException e, String userDefinedRequestId);

    void onApiResponseException(ApiResponseException e, String userDefinedRequestId);

    void onUnexpectedException(Exception e, String userDefinedRequestId);
}
