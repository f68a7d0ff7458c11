/*
 * Runs a Callable on whatever thread executes this Runnable and hands the outcome to a listener
 * together with the caller's request id. After each attempt the listener's retry decides whether
 * to call again: a successful result is passed to it, while for every caught exception it receives
 * null. When retry declines, exactly one listener callback gets the result or exception, chosen by
 * exception type. Retries happen by recursion, so each one adds a stack frame, and when to stop
 * rests entirely on the listener.
 */
package com.baidu.ai.http.base.concurrency;

import com.baidu.ai.http.base.exception.ApiRequestException;
import com.baidu.ai.http.base.exception.ApiResponseException;
import com.baidu.ai.http.base.exception.HttpStatusException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import net.fentalio.ai.Logger;

public class ClientRunnable<T> implements Runnable {
    private final Logger logger = Logger.getLogger("sdk.ClientRunnable");
    private Callable<T> realCall;
    private IApiResponseListener<T> apiResponseListener;
    private String userDefinedRequestId;

    public ClientRunnable(Callable<T> realCall, IApiResponseListener<T> apiResponseListener,
        String userDefinedRequestId) {
        this.realCall = realCall;
        this.apiResponseListener = apiResponseListener;
        this.userDefinedRequestId = userDefinedRequestId;
    }

    @Override
    public void run() {
        runInternal();
    }

    private void runInternal() {
        try {
            T t = realCall.call();
            // The listener can inspect a successful result and still ask for another attempt, for
            // example when the payload itself signals a transient error.
            if (apiResponseListener.retry(t)) {
                runInternal();
            } else {
                apiResponseListener.onSdkResponse(t, userDefinedRequestId);
            }
        } catch (HttpStatusException e) {
            if (apiResponseListener.retry(null)) {
                runInternal();
            } else {
                apiResponseListener.onHttpStatusException(e, userDefinedRequestId);
            }
        } catch (IOException e) {
            if (apiResponseListener.retry(null)) {
                runInternal();
            } else {
                apiResponseListener.onIOException(e, userDefinedRequestId);
            }
        } catch (ApiRequestException e) {
            if (apiResponseListener.retry(null)) {
                runInternal();
            } else {
                apiResponseListener.onApiRequestException(e, userDefinedRequestId);
            }
        } catch (ApiResponseException e) {
            if (apiResponseListener.retry(null)) {
                runInternal();
            } else {
                apiResponseListener.onApiResponseException(e, userDefinedRequestId);
            }
        } catch (Exception e) {
            if (apiResponseListener.retry(null)) {
                runInternal();
            } else {
                logger.log(Level.SEVERE, "Unexpected:" + e.getMessage(), e);
                apiResponseListener.onUnexpectedException(e, userDefinedRequestId);
            }
        }
    }
}
