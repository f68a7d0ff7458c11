/*
 * Runs a batch OCR job for one visit and OCR type as a background task: the photos get a batch
 * image UUID, and then one of three paths is taken. A result JSON cached under that UUID is reused
 * as is; otherwise a cached response ID lets the upload be skipped; otherwise the photos are
 * uploaded as base64 JSON and a response ID is obtained. The query endpoint is then polled
 * recursively until a result arrives or the wait limit passes. Success or per-photo errors become
 * an AI_OCR_Result that is saved to the database and handed to the listener after the task ends. A
 * progress dialog tracks the upload and query stages.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.baidu.Base64Util;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

public class LanzOcrWithBatchMode extends ParallelAsyncTask<PhotoPanelEntity, String, AI_OCR_Result> implements NetUtils.OnHandledKnownNetworkExceptionHanlder {
    private static final String TAG = "LanzOcrWithBatchMode";
    /**
     * Captured when the task is constructed, so the debug logs' total elapsed time covers the
     * whole run, including queue time.
     */
    private final long startTime = SystemClock.elapsedRealtime();
    private final Context mContext;
    private final OnAiOcrFinishedListener mListener;
    private final String mVisitId;
    private final int mAiOcrType;
    /**
     * Per-visit, per-type state created in the constructor. It holds values keyed by image UUID
     * (response ID, result JSON, timestamps) that let a later run skip the network.
     */
    private final AI_OCR_StateManager.VisitState mState;
    private ProgressDialog mProgressDialog;
    private final String mCPRItemID;
    private final String mFKID;
    private final String mFKTableKey;

    /**
     * Both defaults are overwritten with server config values in doInBackground, but only when no
     * cached result exists.
     */
    private int DEFAULT_POLL_INTERVAL = 1000;//1s轮询一次
    private int DEFAULT_POLL_TIMEOUT = 10000;//10s超时
    /**
     * Milliseconds of poll sleep added up across the recursive getOCRResultOnline calls. It starts
     * at 0 for each task instance, because a new instance is created per request.
     */
    private int TotalWaitedPollTime;

    public LanzOcrWithBatchMode(Context context, OnAiOcrFinishedListener listener, String mVisitId,
                                 int mAiOcrType, String mCPRItemID, String mFKID, String mFKTableKey) {
        this.mContext = context;
        this.mListener = listener;
        this.mVisitId = mVisitId;
        this.mAiOcrType = mAiOcrType;
        this.mState = AI_OCR_StateManager.newVisitStateInstance(context, mVisitId, mAiOcrType);
        this.mCPRItemID = mCPRItemID;
        this.mFKID = mFKID;
        this.mFKTableKey = mFKTableKey;
    }

    /**
     * @param context               上下文
     * @param listener              OCR完成后的回调
     * @param visitId               拜访ID
     * @param aiOcrType             OCR类型
     */
    public static void startRequestResult(Context context, @NonNull String visitId,
                                          int aiOcrType, String cprItemID, String otherFKID, String otherTableName,
                                          @Nullable List<PhotoPanelEntity> einfachBilder4Result,
                                          @NonNull OnAiOcrFinishedListener listener) {
        // Only a null cleaned list stops the task here. In that case the visit is removed from the
        // index state and the listener gets an empty result right away, without a task being
        // started.
        List<PhotoPanelEntity> cleanPhotoPanelEntityList = PhotoPanelEntity.getCleanPhotoPanelEntityList(einfachBilder4Result);
        if(cleanPhotoPanelEntityList == null) {
            ToastEx.showLong(TextUtils.getString(R.string.p1402));
            AI_OCR_StateManager.getIndexStateSingleInstance().deleteVisitId(visitId, aiOcrType);
            listener.onAiOcrFinished(new AI_OCR_Result(aiOcrType));
            return;
        }
        new LanzOcrWithBatchMode(context, listener, visitId, aiOcrType,
                cprItemID, otherFKID, otherTableName).execute(cleanPhotoPanelEntityList.toArray(new PhotoPanelEntity[0]));
    }

    @Override
    protected AI_OCR_Result doInBackground(PhotoPanelEntity... photos) {
        try {
            if (NetUtils.getDebugMode()) {
                LogEx.d(TAG, "Ai识别的照片数量=", photos.length, photos);
            }
            // Registers the visit and type as in progress before any network work.
            net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager.getIndexStateSingleInstance().addVisitId(mVisitId, mAiOcrType);
            // Filled by getImageUUID4BatchMode with int keys mapped to original photo paths.
            // doInBackground_onOcrError uses it to turn the server's error ids back into paths.
            SparseArray<String> hashCodeAndOriginalPathMap = new SparseArray<>();
            // Every state read and write below is keyed by this UUID, so cached upload and result
            // data apply only to the batch it identifies.
            String imageUUID = AI_OCR_StateManager.getImageUUID4BatchMode(Arrays.asList(photos), hashCodeAndOriginalPathMap);
            mState.setLastOcrPhotos(Arrays.asList(photos));
            mState.setPhotosByImageUUID(imageUUID, Arrays.asList(photos));
            String resultJson = mState.getResultJson(imageUUID);
            LanzOcrRequestResult result;
            // A cached result skips both upload and polling, so the poll config below is not
            // loaded in that case.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(resultJson)) { //有缓存的话就先获取缓存
                result = JsonUtils.fromJson(resultJson, LanzOcrRequestResult.class);
                if (result == null) {
                    LogEx.e(TAG, "没想到拿到缓存的识别结果序列化时居然返回Null!", "resultJson=", resultJson);
                    // This is thrown into the catch below, which shows it to the user as an
                    // unknown exception, and the task returns null.
                    throw new NullPointerException("没想到拿到缓存的识别结果序列化时居然返回Null!");
                }
            } else {
                // obj2int falls back to the current default when the config value under "C457" or
                // "C458" is missing or not numeric.
                DEFAULT_POLL_INTERVAL = Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C457"), DEFAULT_POLL_INTERVAL);
                DEFAULT_POLL_TIMEOUT = Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C458"), DEFAULT_POLL_TIMEOUT);
                LanzOcrRequestResultData requestResultData = getUploadResult(imageUUID, photos);
                // Null means the user was already shown a message. The null result makes
                // onPostExecute pass an empty AI_OCR_Result to the listener.
                if(requestResultData == null) {
                    return null;
                }
                result = getOCRResultOnline(imageUUID, requestResultData);
                if(result == null) {
                    return null;
                } else if(result.isNeedWaiting()) {
                    return null;
                }
            }
            AI_OCR_Result totalResult;
            if (result.isHadError()) {//OCR结果发生了错误
                totalResult = doInBackground_onOcrError(result, hashCodeAndOriginalPathMap);
            } else {//后台成功返回结果了 识别到结果
                totalResult = doInBackground_onOcrSuccess(result);
            }

            totalResult.setResponseId(mState.getResponseIdByImageUUID(imageUUID));

            //没有缓存的结果或数据库中没有相应的缓存信息时,保存到db
            if(TextUtils.isEmptyOrOnlyWhiteSpace(resultJson)
                    || AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB(mVisitId, mAiOcrType)) {
                AI_OCR_DAO.save2db4LanzBatchMode(mContext, mVisitId, mAiOcrType, mState, imageUUID, photos.length, totalResult,
                        mCPRItemID, mFKID, mFKTableKey);
                if(NetUtils.getDebugMode()) {
                    LogEx.w(TAG, "最终的返回结果", "AI_OCR_Result.result=", totalResult);
                }
            }
            mState.setLastTotalAiOcrResult(totalResult);
            return totalResult;
        } catch (Exception ex) {
            // Known exceptions are routed back to onHandledKnownNetworkException through this
            // handler. Anything else gets a generic message, and the null return becomes an empty
            // result in onPostExecute.
            if(!NetUtils.handleAllKnownException(LanzOcrWithBatchMode.this, ex)) {
                onHandledKnownNetworkException(ex, "未知异常" + ex.getMessage(), "");
            }
            return null;
        }
    }

    @NonNull
    private AI_OCR_Result doInBackground_onOcrError(LanzOcrRequestResult requestResult, SparseArray<String> hashCodeAndOriginalPathMap) {
        AI_OCR_Result totalResult = new AI_OCR_Result(mAiOcrType);
        for(LanzOcrRequestResultImageError error : requestResult.getImageErrList()) {
            String originalPath = hashCodeAndOriginalPathMap.get(Utils.obj2int(error.id, Integer.MIN_VALUE));
            if(TextUtils.isEmptyOrOnlyWhiteSpace(originalPath)) {
                LogEx.w(TAG, "通过AI公司返回的错误照片的ID居然拿不到对应的照片原始路径", "hashCodeAndOriginalPathMap=", hashCodeAndOriginalPathMap, "RequestResultImageError=", JsonUtils.toJson(error));
            } else {
                if(error.isBlur == 1) {
                    totalResult.addError(originalPath, "图片不清晰");
                }
                if(error.isRemake == 1) {
                    totalResult.addError(originalPath, "图片疑似翻拍");
                }
            }
        }
        if(totalResult.getErrors().size() == 0) {
            ToastEx.showLong(TextUtils.getString(R.string.p1486));
        } else {
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1477), totalResult.getErrors().size()));
        }
        return totalResult;
    }

    /**
     * Converts the successful response with a null third argument and reports how many items were
     * recognized. An empty conversion logs the poll settings to help explain why nothing was
     * found.
     */
    private AI_OCR_Result doInBackground_onOcrSuccess(LanzOcrRequestResult result) {
        AI_OCR_Result totalResult;
        totalResult = LanzOcrRequestResult.convertAI_OCR_RequestResult2AI_OCR_Result(mAiOcrType, result, null);

        if (totalResult.size() == 0) {
            LogEx.w(TAG, "没有识别到结果", "DEFAULT_POLL_INTERVAL=", DEFAULT_POLL_INTERVAL, "DEFAULT_POLL_TIMEOUT=", DEFAULT_POLL_TIMEOUT, "TotalWaitedPollTime=", TotalWaitedPollTime);
            ToastEx.showLong(TextUtils.getString(R.string.info_ai_ocr_no_result));
        } else {
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1478), totalResult.size()));
        }
        return totalResult;
    }


    /** @return null失败(已对用户做过提示,上层可以不先提示); 非null成功 */
    @Nullable
    private LanzOcrRequestResult getOCRResultOnline(String imageUUID, LanzOcrRequestResultData postObj) throws Exception {
        if (!NetUtils.checkNetworkIsAvailable(mContext)) {
            LogEx.w(TAG, "准备获取识别结果时", "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.show(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            return null;
        }
        updateProgressDialogMessage("获取识别结果中……");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mState.getRequestResultStartTime(imageUUID))) {
            mState.setRequestResultStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
        }
        long startTimeT2 = SystemClock.elapsedRealtime();
        String resultString = NetUtils.postWithString(
                LanzOcrApiConfig.getRequestUrl4QueryResult(),
                JsonUtils.toJson(postObj),
                false,
                new String[][] {{"content-type","application/json"}});
        if(NetUtils.getDebugMode()) LogEx.d(TAG, "网络请求监测",
                "递归轮询从后台获取识别结果", "轮询耗时(毫秒)=", SystemClock.elapsedRealtime() - startTimeT2, "总耗时(毫秒)=", SystemClock.elapsedRealtime() - startTime);
        if(NetUtils.getDebugMode()) LogEx.d(TAG, "获取的识别结果=", resultString);
        LanzOcrRequestResult requestResult = JsonUtils.fromJson(resultString, LanzOcrRequestResult.class);
        // Only a null or error response whose raw text contains "-10001" returns null with a
        // toast. Any other error is thrown and ends up in doInBackground's catch.
        if(requestResult == null || requestResult.isHadError()) {//这里有两种出错,
            if(resultString.contains("-10001")) {//1,服务器顶不住要求等待,该请求被抛弃了(即服务器并未处理,但是返回了过了会儿再来的标识)
                LogEx.w(TAG, "服务器并发太多,已经处理不过来了" ,"resultString=", resultString);
                ToastEx.show(TextUtils.getString(R.string.p1365));
                return null;
            } else {//2,其它无法处理的返回
                LogEx.w(TAG, "AI公司服务器返回的JSON格式有误Parameters == null", "resultString=", resultString);
                throw new Exception("AI公司服务器返回的JSON格式有误Parameters == null");
            }
        } else if(requestResult.isNeedWaiting()) {
            // With interval 1000 and timeout 10000, the waits push the total to 1000, 2000 and so
            // on up to 11000; the next waiting reply sees 11000 > 10000 and stops. That makes 11
            // sleeps, 12 queries and a recursion depth of 12. The result returned after the
            // timeout still needs waiting.
            if (TotalWaitedPollTime > DEFAULT_POLL_TIMEOUT) {
                ToastEx.showLong(TextUtils.getString(R.string.p1215));
            } else {
                if(NetUtils.getDebugMode()) LogEx.d(TAG, "获取的识别结果=继续等待",
                        "DEFAULT_POLL_INTERVAL=", DEFAULT_POLL_INTERVAL, "DEFAULT_POLL_TIMEOUT=", DEFAULT_POLL_TIMEOUT, "TotalWaitedPollTime=", TotalWaitedPollTime);
                TotalWaitedPollTime += DEFAULT_POLL_INTERVAL;
                Utils.sleepThreadQuietly(DEFAULT_POLL_INTERVAL);
                return getOCRResultOnline(imageUUID, postObj);
            }
        } else {  //返回识别成功的结果
            // The end time is set once, and the raw JSON is cached under the UUID, so a later run
            // for the same batch takes the cached-result path in doInBackground.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(mState.getRequestResultEndTime(imageUUID))) {
                mState.setRequestResultEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
            }
            mState.setResultJson(imageUUID, resultString);
        }
        return requestResult;
    }

    /** @return null失败(已对用户做过提示,上层可以不先提示); 非null成功 */
    @Nullable
    private LanzOcrRequestResultData getUploadResult(String imageUUID, PhotoPanelEntity[] photos) throws Exception {
        // A stored response ID means an earlier run already uploaded this batch; the query can
        // reuse it without uploading again.
        String responseId = mState.getResponseIdByImageUUID(imageUUID);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(responseId)) {
            LogEx.d(TAG, "拿到上次缓存的上传结果", "imageUUID=", imageUUID, "responseId=", responseId);
            return new LanzOcrRequestResultData(responseId);
        }
        return getUploadResultOnline(imageUUID, photos);
    }

    /**
     * Network failure and rejected uploads both return null after a toast. IOExceptions from
     * reading images propagate to doInBackground's catch.
     */
    private LanzOcrRequestResultData getUploadResultOnline(String imageUUID, PhotoPanelEntity[] photos) throws Exception {
        if (!NetUtils.checkNetworkIsAvailable(mContext)) {
            ToastEx.show(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            return null;
        }
        updateProgressDialogMessage("上传照片中……");
        long startTimeT1 = SystemClock.elapsedRealtime();

        // The start time, end time and raw response are stored on every upload attempt. The raw
        // JSON is recorded before parsing, so failed replies are kept as well.
        mState.setUploadStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
        mState.setApiVersion(LanzOcrApiConfig.getRequestUrl4SubmitApiVersion());
        String resultString = NetUtils.postWithString(
                LanzOcrApiConfig.getRequestUrl4Submit(),
                JsonUtils.toJson(getUploadResultOnline_getPostObj(photos)),
                false,
                new String[][] {{"content-type","application/json"}});
        mState.setUploadEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
        if(NetUtils.getDebugMode()) {
            LogEx.d(TAG, "网络请求监测", "上传照片耗时=", SystemClock.elapsedRealtime() - startTimeT1, "上传照片耗时+代码运行耗时=", SystemClock.elapsedRealtime() - startTime);
        }
        mState.setUploadResultJson(imageUUID, resultString);
        LanzOcrSubmitResult submitResult = JsonUtils.fromJson(resultString, LanzOcrSubmitResult.class);
        if(submitResult == null) {
            LogEx.w(TAG, "AI公司服务器返回的JSON格式有误 submitResult == null", "resultString=", resultString);
            ToastEx.showLong(TextUtils.getString(R.string.p1467));
            return null;
        } else if(!("0".equalsIgnoreCase(submitResult.statusCode) && "success".equalsIgnoreCase(submitResult.errorMsg)) || (submitResult.data == null ||TextUtils.isEmptyOrOnlyWhiteSpace(submitResult.data.responseId))) {
            LogEx.w(TAG, "上传照片到AI公司后,AI公司返回了:处理失败的结果!",
                    "resultString=", resultString, "序列化结果=", JsonUtils.toJson(submitResult));
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1466), submitResult.statusCode, submitResult.errorMsg));
            return null;
        }
        // Storing the response ID under the UUID is what lets getUploadResult skip the upload next
        // time.
        mState.setResponseIdByImageUUID(imageUUID, submitResult.data.responseId);
        if(NetUtils.getDebugMode()) LogEx.d(TAG, "网络请求监测", "序列化结果=", JsonUtils.toJson(submitResult));
        return submitResult.data;
    }

    /**
     * Photos with a blank original path are skipped. Each remaining image is read within the
     * VSfaConfig size and quality limits for AI and then base64-encoded, and its path is sent
     * alongside.
     */
    private LanzOcrRequestParams getUploadResultOnline_getPostObj(PhotoPanelEntity[] photos) throws IOException {
        LanzOcrRequestParams postObj = new LanzOcrRequestParams(mVisitId, mAiOcrType);
        for(PhotoPanelEntity source : photos) {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(source.getOriginalPath())) {
                continue;
            }
            postObj.image_urls.add(new LanzOcrRequestImageData(source.getOriginalPath(),
                    Base64Util.encode(ImageUtils.readAllBytes(source.getOriginalPath(), VSfaConfig.getImageMaxSize4AI(),
                            VSfaConfig.getImageQuantity4AI()))));
        }
        return postObj;
    }

    @Override
    public void onHandledKnownNetworkException(Exception ex, CharSequence textForUser, CharSequence errorNO) {
        ToastEx.makeTextAndShowLong(textForUser);
    }

    @Override
    protected void onPreExecute() {
        // A non-cancelable dialog is shown before doInBackground starts. It keeps the default
        // message until the first stage update arrives.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(TextUtils.getString(R.string.j1035));
        mProgressDialog.setMessage(TextUtils.getString(R.string.f1006));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(null);
        mProgressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        if(mProgressDialog == null) {
            return;
        }
        switch (progress.length){
            case 1:mProgressDialog.setMessage(progress[0]);break;
        }
    }

    /**
     * Called from the background methods; the text reaches the dialog through publishProgress and
     * onProgressUpdate.
     */
    protected final void updateProgressDialogMessage(String s) {//进度框:上传照片-获取结果
        super.publishProgress(s);
    }

    @Override
    protected void onPostExecute(AI_OCR_Result result) {
        try
        {
            if (mListener != null)
                mListener.onAiOcrFinished(result != null ? result : new AI_OCR_Result(mAiOcrType));
        }
        catch (Exception ex)
        {
            LogEx.e("AsyncGetInterface", ex);
            ToastEx.makeTextAndShowLong(String.format("OCR结果回调出现未知异常:%s", ex.getMessage()));
        }finally {
            try {
                mProgressDialog.dismiss();
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onPostExecute(result);
    }
}
