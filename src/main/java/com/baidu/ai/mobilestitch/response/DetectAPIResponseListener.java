/*
 * Receives the outcome of one detection request and reports it through a CountDownLatch the caller
 * waits on. On success it saves the JSON to a file named by the request index, posts progress to
 * the UI handler, stores the response and counts down once. On any exception it clears the API's
 * pending queue and counts down once per cleared request plus once for itself. Both paths then
 * drop their API and handler references.
 */
package com.baidu.ai.mobilestitch.response;

import android.os.Handler;
import android.os.Message;

import com.baidu.ai.easydl.montage.utils.FileUtil;
import com.baidu.ai.http.base.concurrency.IApiResponseListener;
import com.baidu.ai.http.base.exception.ApiRequestException;
import com.baidu.ai.http.base.exception.ApiResponseException;
import com.baidu.ai.http.base.exception.HttpStatusException;
import com.baidu.ai.mobilestitch.MobileStitchAPI;
import com.baidu.ai.mobilestitch.request.DetectionRequest;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import net.fentalio.ai.Logger;

import org.json.JSONObject;

/**
 * 处理识别请求的响应、异常和重试
 */

public class DetectAPIResponseListener implements IApiResponseListener<JSONObject> {

    private final Logger logger = Logger.getLogger("sdk.UploadRespListener");

    private final CountDownLatch countDownLatch;
    private Handler uiHandler;
    private MobileStitchAPI mMobileStitchAPI;
    private final DetectionRequest request;
    private final String responseSaveDirPath;
    
    private JSONObject response;
    private Exception exception;
    
    /**已重试次数*/
    private int retried;
    /**最大重试次数，可配置*/
    private int maxRetry;

    public DetectAPIResponseListener(DetectionRequest request, CountDownLatch countDownLatch, Handler uiHandler,
                                     MobileStitchAPI stitchAPI, String respSaveDirPath, int maxRetry) {
        this.request = request;
        this.countDownLatch = countDownLatch;
        this.uiHandler = uiHandler;
        this.mMobileStitchAPI = stitchAPI;
        this.responseSaveDirPath = respSaveDirPath;
        // With maxRetry 0 or less the field stays 0, so retry always returns false.
        if(maxRetry > 0){
            this.maxRetry = maxRetry;
            retried = 0;
        }
    }
    
    public Exception getException() {
        return exception;
    }

    public DetectionRequest getRequest() {
        return request;
    }

    public JSONObject getResponse() {
        return response;
    }

    @Override
    public void onApiRequestException(ApiRequestException e, String otherApiParams) {
        onException(e);
    }

    @Override
    public void onApiResponseException(ApiResponseException e, String otherApiParams) {
        onException(e);
    }

    private void onException(Exception e) {
        logger.info("onException: " + request.getImgFilepath());
        exception = e;

        // Each cleared request is counted down here on its behalf so the latch can reach zero; 2
        // cleared plus this request lower the count by 3.
        int size = mMobileStitchAPI.clearAysncQueue();
        for(int i=0; i<size; i++){
            countDownLatch.countDown();
        }
        logger.severe("Upload image failed and cleared " + size + " requests: " + request.getImgFilepath()
                + "|" + e.getClass().getSimpleName() + "|" + e.getMessage());
        
        countDownLatch.countDown();
        onFinished();
    }
    
    /**释放引用*/
    private void onFinished(){
        // Afterwards mMobileStitchAPI is null, so each listener may receive at most one terminal
        // callback, since onException dereferences it.
        mMobileStitchAPI = null;
        uiHandler = null;
    }

    @Override
    public void onHttpStatusException(HttpStatusException e, String otherApiParams) {
        onException(e);
    }

    @Override
    public void onIOException(IOException e, String otherApiParams) {
        onException(e);
    }

    @Override
    public void onSdkResponse(JSONObject resultJson, String otherApiParams) {
        logger.info("onSdkResponse: " + request.getImgFilepath());

        // With index 3 and directory d this gives d/3.json; a write failure is only logged, and
        // the request still completes as a success.
        String filename = responseSaveDirPath + "/" + request.getIndex() + ".json";
        logger.info("Write to: " + filename);
        try {
            FileUtil.writeFileContent(filename, resultJson.toString());
        } catch (IOException e) {
            logger.severe("Write " + request.getIndex() + ".json failed: " + e.getMessage());
        }

        // The count is read before this request counts down, so it includes this request: with 4
        // outstanding, arg1 is 4.
        int restNum = (int) countDownLatch.getCount();
        if(uiHandler != null){
            Message message = uiHandler.obtainMessage(8);
            message.arg1 = restNum;
            uiHandler.sendMessage(message);
        }

        response = resultJson;
        countDownLatch.countDown();
        onFinished();
    }

    @Override
    public void onUnexpectedException(Exception e, String otherApiParams) {
        onException(e);
    }

    @Override
    public boolean retry(JSONObject json) {
        boolean shouldRetry = false;
        
        // Retries only while under maxRetry and the response is null or has a nonzero error_code;
        // optInt gives 0 for an absent error_code, so such responses count as success.
        if(retried < maxRetry){
            if(json != null){
                int errorCode = json.optInt("error_code");
                if(errorCode == 0){
                    shouldRetry = false;
                }else{
                    logger.severe("Error code: " + errorCode);
                    shouldRetry = true;
                }
            }else{
                shouldRetry = true;
            }
        }
        
        if(shouldRetry){
            // Counted only when a retry is granted, so maxRetry bounds the resends per listener.
            retried++;
            logger.info("Retrying " + retried + "/" + maxRetry + ": " + request.getImgFilepath() + "|" + request.getRequestUrl());
        }

        return shouldRetry;
    }

}
