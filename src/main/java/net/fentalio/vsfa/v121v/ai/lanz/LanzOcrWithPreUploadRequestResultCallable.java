/*
 * Runs the second half of an OCR job for one photo whose image was uploaded ahead of time. call()
 * first resolves the upload's response id from the shared visit state, waiting for the pre-upload
 * or redoing it when needed. It then polls the query-result endpoint until it gets a final answer,
 * an error or a timeout, and turns the outcome into an AI_OCR_Result. The visit state is keyed by
 * the image UUID and is shared with the upload runnable; it holds the status strings ERROR, DOING
 * and SUCCESS, timestamps, the raw result JSON and exception text. Failure reasons travel back
 * through the photo entity's error info, which the helpers set and call() copies into the result's
 * errors.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Callable;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;

public class LanzOcrWithPreUploadRequestResultCallable implements Callable<AI_OCR_Result> {
    private static final String TAG = LanzOcrWithPreUploadRequestResultCallable.class.getSimpleName();
    @NonNull
    private final PhotoPanelEntity mPhotoEntity;
    @NonNull
    private final AI_OCR_StateManager.VisitState mState;
    private final int mType;
    private final String mVisitId;
    /**
     * Taken in the constructor, so the poll timeout and the logged total time also cover any time
     * before call() runs and any time spent waiting on the pre-upload.
     */
    private final long mStartTime;

    /**
     * visitId is only used when getRequestResultData has to redo the upload, where it is passed to
     * the upload runnable.
     */
    public LanzOcrWithPreUploadRequestResultCallable(@NonNull PhotoPanelEntity photoEntity, @NonNull AI_OCR_StateManager.VisitState state, int type, String visitId) {
        mPhotoEntity = photoEntity;
        mState = state;
        mType = type;
        mVisitId = visitId;
        //
        mStartTime = SystemClock.elapsedRealtime();
    }

    @NonNull
    @Override
    public AI_OCR_Result call() {
        // Created up front so that every return, including the one after the catch block, hands
        // back this same object with errors or converted data added to it.
        final AI_OCR_Result result = new AI_OCR_Result(mType);
        //
        final String imageUUID = AI_OCR_StateManager.getImageUUID(mPhotoEntity);
        try {
            final LanzOcrRequestResultData requestResultData = getRequestResultData(imageUUID);
            // Null means there is no usable response id, and no polling is attempted; the reason
            // reported is whatever the photo entity's error info holds at this point.
            if(requestResultData == null) {
                result.setResponseId(null);
                result.addError(mPhotoEntity.getOriginalPath(),TextUtils.valueOfNoNull(mPhotoEntity.getErrorInfo()));
                LogEx.w(TAG, "getRequestResultData异常返回值为null", "imageUUID=", imageUUID,"ErrorInfo=",mPhotoEntity.getErrorInfo(),
                        "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
                return result;
            }
            result.setResponseId(requestResultData.responseId);
            //
            //轮询获取识别结果,直到拿到结果、出错或超时
            final long pollStartTime = SystemClock.elapsedRealtime();
            // Blocks this thread for up to the poll timeout. pollStartTime only measures this
            // phase for the log, while the timeout itself is counted from mStartTime.
            final LanzOcrRequestResult responseResult = getOCRResultOnline(imageUUID,requestResultData);
            LogEx.d(TAG, "网络请求耗时监测", "本次轮询耗时(毫秒)=", SystemClock.elapsedRealtime() - pollStartTime
                    , "总耗时(毫秒)=", SystemClock.elapsedRealtime()-mStartTime
                    , "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
            // A null result covers several failures: no network, an unparseable or busy-server
            // reply, and caught exceptions. Each of these left its message in the photo entity's
            // error info.
            if(responseResult == null || responseResult.isHadError()) {
                result.addError(mPhotoEntity.getOriginalPath(),TextUtils.valueOfNoNull(mPhotoEntity.getErrorInfo()));
                LogEx.w(TAG, "返回的结果异常", "result=", result.getErrorsLogInfo()
                        , "本次轮询耗时(毫秒)=", SystemClock.elapsedRealtime() - pollStartTime
                        , "总耗时(毫秒)=", SystemClock.elapsedRealtime()-mStartTime
                        , "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
                return result;
            }
            if(responseResult.isHadError()){
                LogEx.w(TAG, "返回错误信息", "result.size=", result.getErrors().size(), "result=", result.getErrorsLogInfo()
                        , "本次轮询耗时(毫秒)=", SystemClock.elapsedRealtime() - pollStartTime
                        , "总耗时(毫秒)=", SystemClock.elapsedRealtime()-mStartTime
                        , "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
            }else if(responseResult.isNeedWaiting()) {
                //轮询已超时仍需等待,按超时失败处理
                result.addError(mPhotoEntity.getOriginalPath(), "已超时,没有拿到识别结果!" );
                LogEx.w(TAG, "超时的情况", "本次轮询耗时(毫秒)=", SystemClock.elapsedRealtime() - pollStartTime

                        , "总耗时(毫秒)=", SystemClock.elapsedRealtime()-mStartTime
                        , "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
            }else if(responseResult.isNoResult()) {
                // The service answered but recognized nothing, so a localized message is recorded
                // instead of the entity's error info.
                result.addError(mPhotoEntity.getOriginalPath(), TextUtils.getString(R.string.info_ai_ocr_no_result) );
                LogEx.w(TAG, "没有识别到结果", "本次轮询耗时(毫秒)=", SystemClock.elapsedRealtime() - pollStartTime
                        , "总耗时(毫秒)=", SystemClock.elapsedRealtime()-mStartTime
                        , "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
            }else {
                // Only the plain success case reaches this conversion, which fills the result in
                // place with the recognized data for mType.
                LanzOcrRequestResult.convertAI_OCR_RequestResult2AI_OCR_Result(mType, responseResult, result);
                if (NetUtils.getDebugMode()) {
                    LogEx.w(TAG, "AI_OCR_Result.result.size=", result.size()
                            , "本次轮询耗时(毫秒)=", SystemClock.elapsedRealtime() - pollStartTime
                            , "总耗时(毫秒)=", SystemClock.elapsedRealtime()-mStartTime
                            , "AI_OCR_Result.result=", result);
                }
            }
        } catch (final Exception ex) {
            // handleAllKnownException returns true when it recognizes the exception and has passed
            // its message to the callback, which records that message as this photo's error.
            // Otherwise the generic unknown-exception text is added instead.
            if (!NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                        @Override
                        public void onHandledKnownNetworkException(Exception e, CharSequence message, CharSequence tag) {
                            result.addError(mPhotoEntity.getOriginalPath(), String.valueOf(message));
                        }
                    },
                    ex
            )) {
                LogEx.w(TAG, "出现未知异常", "总耗时(毫秒)=", SystemClock.elapsedRealtime()-mStartTime
                        , "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
                result.addError(mPhotoEntity.getOriginalPath(), "未知异常" + ex.getMessage());
            }
            // Runs for known and unknown exceptions alike and stores the entity's current error
            // info for this image. String.valueOf turns a null error info into the text null.
            mState.setPreResponseExceptionByImageUUID(imageUUID,String.valueOf(mPhotoEntity.getErrorInfo()));
        }
        return result;
    }


    /**
     * Fetches the recognition result for a response id, reusing a result JSON already stored in
     * the shared state if present, otherwise posting the id to the query endpoint. While the
     * service says to wait, it sleeps one poll interval and calls itself again, so each poll adds
     * a stack frame; for example, a 10000 ms timeout with a 1000 ms interval allows roughly ten
     * posts. Returns the parsed result, including error and still-waiting results, or returns null
     * after setting the entity's error info.
     */
    @Nullable
    private LanzOcrRequestResult getOCRResultOnline(String imageUUID, @NonNull LanzOcrRequestResultData data) {
        Thread currentThread = Thread.currentThread();
        String debugThreadName = currentThread.getName();
        try {
            // Set to false when the answer comes from the stored JSON, so a replayed result does
            // not rewrite the status, the timestamps or the stored exception.
            boolean needUpdateDB = true;
            String responseResultJson = mState.getPreResponseResultByImageUUID(imageUUID);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(responseResultJson)){
                // Checked before the image is marked DOING, so a missing connection returns null
                // without touching the stored status.
                if(!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance())) {
                    LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
                    ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
                    mPhotoEntity.setErrorInfo(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
                    return null;
                }
                mState.setPreUploadStateByImageUUID(imageUUID, "DOING");
                // Only the first post for an image sets the start time. Later posts see a
                // non-empty value and keep it, so the stored span covers all polls.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mState.getPreUploadRequestResultStartTime(imageUUID))) {
                    mState.setPreUploadRequestResultStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
                }
                // Cleared so that a message left by an earlier attempt is not reported for this
                // one.
                mPhotoEntity.setErrorInfo(null);
                responseResultJson = NetUtils.postWithString(LanzOcrApiConfig.getRequestUrl4QueryResult(),
                        JsonUtils.toJson(data),false,new String[][]{{"Content-Type", "application/json"}});
            }else{
                needUpdateDB = false;
            }
            final LanzOcrRequestResult result = JsonUtils.fromJson(responseResultJson, LanzOcrRequestResult.class);
            if(result != null) {
                // Returns the non-null error result so that call() takes its error branch. When
                // posted live, the status becomes ERROR and the reply JSON is stored together with
                // the message.
                if(result.isHadError()) {
                    if(needUpdateDB) {
                        mState.setPreUploadStateByImageUUID(imageUUID, "ERROR");
                    }
                    mPhotoEntity.setErrorInfo("无法识别");
                    if(needUpdateDB) {
                        mState.setPreResponseExceptionByImageUUID(imageUUID, mPhotoEntity.getErrorInfo() + "\n" + responseResultJson);
                    }
                    LogEx.w(TAG, "getOCRResult获取识别结果", "识别结果 有错误信息","PhotoEntity=",
                            mPhotoEntity.getOriginalFileNameWithoutExtension(), "responseResultJson=", responseResultJson);
                    return result;
                } else if (result.isNeedWaiting()) { //如果处于需要等待阶段
                    // Elapsed time counts from the constructor, not from the first poll. On
                    // timeout the still-waiting result is returned, and call() reports it as timed
                    // out.
                    if(SystemClock.elapsedRealtime() - mStartTime > LanzOcrWithPreUploadMode.getCurrentPollTimeout()) {
                        //如果以到达超时时间
                        LogEx.d(TAG, "getOCRResult获取识别结果", "超时","耗时(毫秒)=",SystemClock.elapsedRealtime()-mStartTime, "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension()
                                ,"getCurrentPollInterval()=",LanzOcrWithPreUploadMode.getCurrentPollInterval(),"getCurrentPollTimeout()=",LanzOcrWithPreUploadMode.getCurrentPollTimeout());
                        return result;
                    }
                    Utils.sleepThreadQuietly(LanzOcrWithPreUploadMode.getCurrentPollInterval());
                    if(NetUtils.getDebugMode()) {
                        LogEx.d(TAG, "getOCRResult获取识别结果", "继续等待","耗时(毫秒)=",SystemClock.elapsedRealtime()-mStartTime, "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension()
                                ,"getCurrentPollInterval()=",LanzOcrWithPreUploadMode.getCurrentPollInterval(),"getCurrentPollTimeout()=",LanzOcrWithPreUploadMode.getCurrentPollTimeout());
                    }
                    // The waiting reply was not stored, so the recursive call finds no stored JSON
                    // and posts again.
                    return getOCRResultOnline(imageUUID, data);
                }
                // Stored only for final, error-free answers, so a later call for this image reuses
                // this JSON without a network request.
                if(needUpdateDB) {
                    mState.setPreUploadRequestResultEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
                    mState.setPreResponseResultByImageUUID(imageUUID, responseResultJson);
                    mState.setPreUploadStateByImageUUID(imageUUID, "SUCCESS");
                }
            }else{
                if(needUpdateDB) {
                    mState.setPreUploadStateByImageUUID(imageUUID, "ERROR");
                }
                // A reply that does not parse is searched for the code -10001, which this branch
                // logs as the server being overloaded. Both this branch and the one below return
                // null with the status set to ERROR when posted live.
                if(responseResultJson.contains("-10001")) {
                    LogEx.w(TAG, "服务器并发太多,已经处理不过来了", "resultString=", responseResultJson);
                    mPhotoEntity.setErrorInfo("识别中稍后再试");
                    if(needUpdateDB) {
                        mState.setPreResponseExceptionByImageUUID(imageUUID, mPhotoEntity.getErrorInfo() + "\n" + responseResultJson);
                    }
                    return null;
                }
                LogEx.w(TAG, "getOCRResult获取识别结果", "AI公司服务器返回的JSON格式有误Parameters == null",
                        "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "resultString=", responseResultJson);
                mPhotoEntity.setErrorInfo("返回的数据格式有误");
                if(needUpdateDB) {
                    mState.setPreResponseExceptionByImageUUID(imageUUID, mPhotoEntity.getErrorInfo() + "\n" + responseResultJson);
                }
                return null;
            }
            return result;
        } catch (final Exception ex) {
            // Unlike the other status writes, this one does not depend on needUpdateDB.
            mState.setPreUploadStateByImageUUID(imageUUID, "ERROR");
            if (!NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                        @Override
                        public void onHandledKnownNetworkException(Exception e, CharSequence message, CharSequence tag) {
                            mPhotoEntity.setErrorInfo(String.valueOf(message));
                        }
                    },
                    ex
            )) {
                LogEx.w(TAG, "getOCRResult获取识别结果", "出现未知异常", "耗时(毫秒)=", SystemClock.elapsedRealtime()-mStartTime, "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
                mPhotoEntity.setErrorInfo(ex.getMessage());
            }
            // Records whichever message was set above for this image, then returns null so that
            // call() reports the entity's error info.
            mState.setPreResponseExceptionByImageUUID(imageUUID, String.valueOf(mPhotoEntity.getErrorInfo()));
            return null;
        }
    }

    /**
     * Resolves the response id to query with. A stored id is used directly; otherwise the
     * pre-upload status decides whether to redo the upload, wait for it, or give up with a message
     * in the entity's error info. The recursive calls re-enter with the state already updated.
     */
    @Nullable
    private  LanzOcrRequestResultData getRequestResultData(String imageUUID) {
        final String responseId = mState.getResponseIdByImageUUID(imageUUID);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(responseId)) {
            if(NetUtils.getDebugMode()) {
                LogEx.d(TAG, "getRequestResultData", "拿到上次缓存的上传结果", "imageUUID=", imageUUID, "responseId=", responseId, "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
            }
            return new LanzOcrRequestResultData(responseId);//直接使用数据库中的值
        }
        final String preUploadState = mState.getPreUploadStateByImageUUID(imageUUID);
        // A null status string makes this switch throw NullPointerException, which is caught in
        // call().
        switch (preUploadState){
            case "ERROR":
                //再次使用同步重传一次
                new LanzOcrWithPreUploadUploadRunnable(mPhotoEntity, mState, mType, mVisitId).run();
                final String currentPreUploadState = mState.getPreUploadStateByImageUUID(imageUUID);
                switch (currentPreUploadState) {
                    case "ERROR"://如果同步重传也失败,那就真失败了
                        return null;
                    case "SUCCESS"://重传成功,再次读取responseId
                        return getRequestResultData(imageUUID);
                    default://其他状态(包括仍为上传中)均视为意料外
                        // Keeps the earlier error info and appends the status read again from the
                        // state.
                        mPhotoEntity.setErrorInfo(String.format("%s;意料外的状态码:%s",mPhotoEntity.getErrorInfo(), mState.getPreUploadStateByImageUUID(imageUUID)));
                        return null;
                }
            case "DOING":
                LogEx.d(TAG, "getRequestResultData", "之前的预上传进程 还在上传中时,尝试等待一段时间", "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
                int sleepTime = 0;
                // Checks every 500 ms until the shared status is no longer DOING. sleepTime only
                // feeds the log; for example, three sleeps give 1500.
                do {
                    Utils.sleepThreadQuietly(500L);
                    sleepTime += 500;
                } while("DOING".equals(mState.getPreUploadStateByImageUUID(imageUUID)));
                LogEx.d(TAG, "getRequestResultData", "状态终于不再是 上传中", "等待耗时(毫秒)=", sleepTime, "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
                return getRequestResultData(imageUUID);//等待结束后按新的状态重新处理
            case "SUCCESS":
                // The status says the upload succeeded, but no usable response id is stored, so
                // there is nothing to query.
                mPhotoEntity.setErrorInfo("上传成功ResponseId却无效!");
                return null;
            default:
                mPhotoEntity.setErrorInfo(String.format("意料外的状态码:%s",mState.getPreUploadStateByImageUUID(imageUUID)));
                return null;
        }
    }
}
