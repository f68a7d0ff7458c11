/*
 * Runs one OCR request for a batch of photos as a background task. It derives a batch ID from the
 * photos and, through the visit state, reuses a cached result JSON or a cached submit response ID
 * when either exists. Otherwise it uploads the photos through the configured file transferor,
 * submits their URLs, and then either hands polling to LanzOcrRequestResultInBgManager or polls
 * the query endpoint on this thread until a result arrives or the timeout passes. The reply
 * becomes an AI_OCR_Result holding per-photo errors or recognized items, which is saved through
 * AI_OCR_DAO and stored in the visit state. A progress dialog opened in onPreExecute is updated
 * through publishProgress and closed in onPostExecute. The nested classes are the JSON shapes sent
 * to the service and read back from it.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.network.BaseOSSFileTransferor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v009v.float_helper.FloatHelper;
import net.fentalio.vsfa.v020v.sync.SyncImageUploader;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

/**
 * Takes photos in, sends String progress messages, and yields an AI_OCR_Result. It is also the
 * handler that NetUtils calls back for known network exceptions.
 */
public class LanzOcrWithPhotomosaicMode extends ParallelAsyncTask<PhotoPanelEntity, String, AI_OCR_Result> implements NetUtils.OnHandledKnownNetworkExceptionHanlder {
    /**
     * Sentinel progress value. onProgressUpdate checks for it and shows the floating tip instead
     * of changing the dialog text.
     */
    private static final String SHOW_REQUEST_OCRRESULT_IN_BACKGROUND_FLOAT_TIP = "FloatHelper.autoShowWhenRequestOCRResultInBackground";
    private static final String TAG = LanzOcrWithPhotomosaicMode.class.getSimpleName();
    private final Context mContext;
    private final OnAiOcrFinishedListener mListener;
    private final String mVisitId;
    private final String mCPRItemID;
    private final AI_OCR_StateManager.VisitState mState;
    /**
     * Captured when the task is constructed and used only for the total-elapsed figure in the poll
     * logs.
     */
    private final long startTime = SystemClock.elapsedRealtime();
    private final String mWorkTemplateId;
    private final int mAiOcrType;
    private final String mFKID;
    private final String mFKTableKey;
    /**
     * Stays null when onPreExecute skipped the dialog because the Activity was finishing or
     * destroyed, so every use checks for null first.
     */
    private ProgressDialog mProgressDialog;

    //***********************************************************************************************
    //region 应用封装层

    private int DEFAULT_POLL_INTERVAL = 1000;//轮询间隔
    /**
     * Both values are in milliseconds. Before each live poll, doInBackground overwrites them from
     * lessee config and passes the current value as the fallback to Utils.obj2int.
     */
    private int DEFAULT_POLL_TIMEOUT = 20 * 1000;//轮询超时

    /**
     * Creates a fresh visit state for this visit and OCR type. Every cache read and write in this
     * task (batch IDs, timings, response IDs, result JSON) goes through it.
     */
    public LanzOcrWithPhotomosaicMode(Context context, OnAiOcrFinishedListener listener, String visitId, String workTemplateId, int aiOcrType, String mCPRItemID, String mFKID, String mFKTableKey) {
        this.mContext = context;
        this.mListener = listener;
        this.mVisitId = visitId;
        this.mWorkTemplateId = workTemplateId;
        this.mAiOcrType = aiOcrType;
        this.mState = AI_OCR_StateManager.newVisitStateInstance(context, visitId, aiOcrType);
        this.mCPRItemID = mCPRItemID;
        this.mFKID = mFKID;
        this.mFKTableKey = mFKTableKey;
    }

    /**
     * Entry point. It cleans the photo list first, and a null list after cleaning ends the request
     * at once: a toast is shown, the visit and type are removed from the index state, and the
     * listener gets an empty result without any task being started.
     */
    public static void startRequestResult(Context context,
                                          @NonNull String visitId, @NonNull String workTemplateId, int aiOcrType,
                                          String cprItemId, String fkId, String fkTableKey,
                                          @Nullable List<PhotoPanelEntity> photoPanelEntityList, @NonNull OnAiOcrFinishedListener listener) {
        photoPanelEntityList = PhotoPanelEntity.getCleanPhotoPanelEntityList(photoPanelEntityList);
        if (photoPanelEntityList == null) {
            ToastEx.showLong(TextUtils.getString(R.string.p1402));
            // Removes the same visit and type entry that doInBackground would otherwise have added
            // to the index state.
            AI_OCR_StateManager.getIndexStateSingleInstance().deleteVisitId(visitId, aiOcrType);
            listener.onAiOcrFinished(new AI_OCR_Result(aiOcrType));
            return;
        }
        new LanzOcrWithPhotomosaicMode(context, listener, visitId, workTemplateId, aiOcrType, cprItemId, fkId, fkTableKey).execute(photoPanelEntityList.toArray(new PhotoPanelEntity[0]));
    }

    //endregion
    //***********************************************************************************************
    //region 异步请求

    private void LogEx_e(Object... param) {
        // Each log line carries this instance's hash in hex, so lines from different runs of this
        // task can be told apart.
        LogEx.e(TAG, "id=", Integer.toHexString(this.hashCode()), param);
    }

    private void LogEx_i(Object... param) {
        LogEx.i(TAG, "id=", Integer.toHexString(this.hashCode()), param);
    }

    private void LogEx_w(Object... param) {
        LogEx.w(TAG, "id=", Integer.toHexString(this.hashCode()), param);
    }

    //region 上传图片

    @Override
    protected AI_OCR_Result doInBackground(PhotoPanelEntity... params) {
        // Any exception lands in the catch below. NetUtils gets the first chance to handle it;
        // otherwise a generic toast is shown. The task then returns null, so the listener receives
        // an empty result.
        try {
            if (NetUtils.getDebugMode()) {
                LogEx_i("Ai识别的照片数量=", params.length, params);
            }

            // Registers the visit and OCR type in the index state before any cache lookup or
            // network work starts.
            AI_OCR_StateManager.getIndexStateSingleInstance().addVisitId(mVisitId, mAiOcrType);

            SparseArray<String> hashCodeAndOriginalPathMap = new SparseArray<>();
            // The map is filled with int keys and original photo paths. doInBackground_onOcrError
            // later looks up the error ids returned by the service in this map.
            final String imageUUID = AI_OCR_StateManager.getImageUUID4BatchMode(Arrays.asList(params), hashCodeAndOriginalPathMap);
            mState.setLastOcrPhotos(Arrays.asList(params));
            mState.setPhotosByImageUUID(imageUUID, Arrays.asList(params));
            // A non-blank result JSON cached for this batch ID skips uploading and polling
            // entirely.
            final String resultJson = mState.getResultJson(imageUUID);
            LanzOcrRequestResult requestResult;
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(resultJson)) {
                // A cached JSON that fails to parse is thrown as an exception, so the catch
                // returns null instead of building a result.
                requestResult = JsonUtils.fromJson(resultJson, LanzOcrRequestResult.class);
                if (requestResult == null) {
                    LogEx_e("没想到拿到缓存的识别结果序列化时居然返回Null!", "resultJson=", resultJson);
                    throw new NullPointerException("没想到拿到缓存的识别结果序列化时居然返回Null!");
                }
            } else {
                // Poll settings are reread on every live run, with the current field value as the
                // fallback when config gives nothing usable.
                DEFAULT_POLL_INTERVAL = Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C457"), DEFAULT_POLL_INTERVAL);
                DEFAULT_POLL_TIMEOUT = Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C458"), DEFAULT_POLL_TIMEOUT);
                LogEx.i(TAG, "轮询设置", "间隔=", DEFAULT_POLL_INTERVAL, "超时=", DEFAULT_POLL_TIMEOUT);

                // A null here means the failure was already shown by toast: no network, no file
                // transferor, or a rejected or unparsable submit reply.
                LanzOcrRequestResultData uploadResult = getUploadResult(imageUUID, params);
                if (uploadResult == null) {return null;}
                // When the background manager takes the job, this task stops with null. The
                // sentinel progress value shows the floating tip, and onPostExecute passes the
                // listener an empty result.
                if (LanzOcrRequestResultInBgManager.start(mContext, mVisitId, mWorkTemplateId, mAiOcrType, mState, mCPRItemID, mFKID, mFKTableKey,
                        imageUUID, params.length, uploadResult)) {
                    LogEx_i("后台轮询AI结果的服务", "启动服务中", "imageUUID=", imageUUID);
                    publishProgress(SHOW_REQUEST_OCRRESULT_IN_BACKGROUND_FLOAT_TIP);
                    return null;
                }
                // The counters are reset right before the first poll, so the timeout and the
                // logged counts cover only this polling run.
                TotalRequestResultStartTime = SystemClock.elapsedRealtime();
                TotalRequestResultCount = 0;
                requestResult = getOCRResultOnline(imageUUID, uploadResult);
                if (requestResult == null) {return null;}
                // A reply that is still waiting at this point means the poll timed out, so no
                // result is built, saved or stored.
                if (requestResult.isNeedWaiting()) {return null;}
            }

            final AI_OCR_Result result;
            if (requestResult.isHadError()) {
                result = doInBackground_onOcrError(requestResult, hashCodeAndOriginalPathMap);
            } else {
                result = doInBackground_onOcrSuccess(requestResult);
            }
            result.setResponseId(mState.getResponseIdByImageUUID(imageUUID));
            // The result is saved when it came from the network, or when the DB lacks the
            // auto-score cached info for this visit and type, so a cached rerun can restore a
            // missing record.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(resultJson) || AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB(mVisitId, mAiOcrType)) {
                AI_OCR_DAO.save2db4LanzBatchMode(mContext, mVisitId, mAiOcrType, mState, imageUUID, params.length, result, mCPRItemID, mFKID, mFKTableKey);
                if (NetUtils.getDebugMode()) {
                    LogEx_i("最终的返回结果", "AI_OCR_Result.result=", result);
                }
            }
            // The result is kept on the shared visit state as the latest overall result, whether
            // it holds errors or items.
            mState.setLastTotalAiOcrResult(result);
            return result;
        } catch (Exception ex) {
            if (!NetUtils.handleAllKnownException(this, ex)) {onHandledKnownNetworkException(ex, "未知异常" + ex.getMessage(), "");}
            return null;
        }
    }

    /**
     * Builds a result that holds only errors. Each error entry's id is parsed to an int, with
     * Integer.MIN_VALUE if it does not parse, and mapped to an original path; ids with no path are
     * logged and skipped. One entry can add two errors for the same path. For example, entries
     * (blur 1, remake 0) and (blur 1, remake 1), both matched, give three errors. The toast shows
     * that count, or a separate message when nothing matched.
     */
    @NonNull
    private AI_OCR_Result doInBackground_onOcrError(LanzOcrRequestResult requestResult, SparseArray<String> hashCodeAndOriginalPathMap) {
        final AI_OCR_Result result;
        result = new AI_OCR_Result(mAiOcrType);
        for (LanzOcrRequestResultImageError saturnRequestError : requestResult.getImageErrList()) {
            String originalPath = hashCodeAndOriginalPathMap.get(Utils.obj2int(saturnRequestError.id, Integer.MIN_VALUE));
            if (TextUtils.isEmptyOrOnlyWhiteSpace(originalPath)) {
                LogEx_w("通过AI公司返回的错误照片的ID居然拿不到对应的照片原始路径", "hashCodeAndOriginalPathMap=", hashCodeAndOriginalPathMap, "RequestResultImageError=", JsonUtils.toJson(saturnRequestError));
            } else {
                if (saturnRequestError.isBlur == 1) {
                    result.addError(originalPath, "图片不清晰");
                }
                if (saturnRequestError.isRemake == 1) {
                    result.addError(originalPath, "图片疑似翻拍");
                }
            }
        }
        if (result.getErrors().size() == 0) {
            ToastEx.showLong(TextUtils.getString(R.string.p1486));
        } else {
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1477), result.getErrors().size()));
        }
        return result;
    }

    /**
     * Converts the reply into items. The toast shows the item count, or a no-result message when
     * the count is zero. That case also logs the poll settings and the total poll time for
     * diagnosis.
     */
    private AI_OCR_Result doInBackground_onOcrSuccess(LanzOcrRequestResult requestResult) {
        final AI_OCR_Result result;
        result = LanzOcrRequestResult.convertAI_OCR_RequestResult2AI_OCR_Result(mAiOcrType, requestResult, null);
        if (result.size() == 0) {
            LogEx_w("没有识别到结果", "requestResult=", JsonUtils.toJson(requestResult),
                    "DEFAULT_POLL_INTERVAL=", DEFAULT_POLL_INTERVAL, "DEFAULT_POLL_TIMEOUT=", DEFAULT_POLL_TIMEOUT, "总轮询耗时=", SystemClock.elapsedRealtime() - TotalRequestResultStartTime);
            ToastEx.showLong(TextUtils.getString(R.string.info_ai_ocr_no_result));
        } else {
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1478), result.size()));
        }
        return result;
    }

    /**
     * Polls the query endpoint by calling itself again after each waiting reply. Each call raises
     * TotalRequestResultCount. The timeout is checked only after a reply arrives. For example,
     * with an interval of 1000 and a timeout of 20000, waiting replies are retried about once a
     * second until more than 20000 ms have passed since TotalRequestResultStartTime. The next
     * waiting reply is then returned as is, with a timeout toast. Returns null only when no
     * network is found before the request.
     */
    @Nullable
    private LanzOcrRequestResult getOCRResultOnline(String imageUUID, LanzOcrRequestResultData uploadResultData) throws Exception {
        if (!NetUtils.checkNetworkIsAvailable(mContext)) {
            LogEx_w("准备获取识别结果时", "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.show(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            return null;
        }
        updateProgressDialogMessage("获取识别结果中……");

        // The start time is written only once per batch ID, so later polls and reruns keep the
        // first recorded time.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getRequestResultStartTime(imageUUID))) {
            mState.setRequestResultStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
        }
        TotalRequestResultCount++;
        final long start = SystemClock.elapsedRealtime();
        // The request body is the response data that came back from the submit call, serialized to
        // JSON.
        String resultString = NetUtils.postWithString(LanzOcrApiConfig.getRequestUrl4QueryResult(), JsonUtils.toJson(uploadResultData), false,
                new String[][]{{"content-type", "application/json"}}
        );

        LanzOcrRequestResult requestResult = JsonUtils.fromJson(resultString, LanzOcrRequestResult.class);
        // An error response is still cached as the result JSON, so a rerun with the same
        // photos finds it in the cache and does not poll again. A reply that doesn't parse is not cached.
        if (requestResult == null || requestResult.isHadError()) {
            // As with the start time, the end time is written only the first time a final reply
            // arrives for this batch.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getRequestResultEndTime(imageUUID))) {
                mState.setRequestResultEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
            }
            if (requestResult != null) {mState.setResultJson(imageUUID, resultString);}
            LogEx.w(TAG, "requestResult.HadError", "本次轮询耗时=", SystemClock.elapsedRealtime() - start,
                    "总轮询耗时=", SystemClock.elapsedRealtime() - TotalRequestResultStartTime,
                    "总轮询次数=", TotalRequestResultCount,
                    "总耗时=", SystemClock.elapsedRealtime() - startTime,
                    "resultString=", resultString.length(), resultString);
            return requestResult;
        } else if (requestResult.isNeedWaiting()) {
            // Elapsed time is measured from TotalRequestResultStartTime, which doInBackground sets
            // before the first call.
            if (SystemClock.elapsedRealtime() - TotalRequestResultStartTime > DEFAULT_POLL_TIMEOUT) {
                ToastEx.showLong(TextUtils.getString(R.string.p1215));
                LogEx.i(TAG, "获取识别结果超时", "本次轮询耗时=", SystemClock.elapsedRealtime() - start,
                        "总轮询耗时=", SystemClock.elapsedRealtime() - TotalRequestResultStartTime,
                        "总轮询次数=", TotalRequestResultCount,
                        "总耗时=", SystemClock.elapsedRealtime() - startTime,
                        "resultString=", resultString.length(), resultString);
                return requestResult;
            }
            LogEx.d(TAG, "获取的识别结果=继续等待",
                    "本次轮询耗时=", SystemClock.elapsedRealtime() - start,
                    "总轮询耗时=", SystemClock.elapsedRealtime() - TotalRequestResultStartTime,
                    "总轮询次数=", TotalRequestResultCount,
                    "总耗时=", SystemClock.elapsedRealtime() - startTime,
                    "resultString=", resultString);
            // The sleep blocks only this background thread; it runs between each waiting reply and
            // the next request.
            Utils.sleepThreadQuietly(DEFAULT_POLL_INTERVAL);
            return getOCRResultOnline(imageUUID, uploadResultData);
        } else {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getRequestResultEndTime(imageUUID))) {
                mState.setRequestResultEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
            }
            // A successful reply is cached under the batch ID, so a rerun with the same photos
            // takes the cached path in doInBackground.
            mState.setResultJson(imageUUID, resultString);
            LogEx.i(TAG, "获取到识别结果", "本次轮询耗时=", SystemClock.elapsedRealtime() - start,
                    "总轮询耗时=", SystemClock.elapsedRealtime() - TotalRequestResultStartTime,
                    "总轮询次数=", TotalRequestResultCount,
                    "总耗时=", SystemClock.elapsedRealtime() - startTime,
                    "resultString=", resultString.length(), resultString);
            return requestResult;
        }
    }

    /**
     * When a response ID is already cached for this batch, it is wrapped in new request data, so a
     * rerun skips upload and submit and goes straight to polling or to the background manager.
     */
    @Nullable
    private LanzOcrRequestResultData getUploadResult(String imageUUID, PhotoPanelEntity[] params) throws Exception {
        String responseId = mState.getResponseIdByImageUUID(imageUUID);
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(responseId)) {
            LogEx_i("拿到上次缓存的上传结果", "imageUUID=", imageUUID, "responseId=", responseId);
            return new LanzOcrRequestResultData(responseId);
        }

        return getUploadResultOnline(imageUUID, params);
    }

    /**
     * Uploads every photo that has a non-blank original path under its save sub-path. Each photo's
     * URL is the transferor prefix plus that sub-path, and all URLs go into one picture group. The
     * request JSON is then posted to the submit endpoint. Returns null, after a toast, when there
     * is no network, no transferor, or an unusable reply.
     */
    private LanzOcrRequestResultData getUploadResultOnline(String imageUUID, PhotoPanelEntity[] params) throws Exception {
        if (!NetUtils.checkNetworkIsAvailable(mContext)) {
            ToastEx.show(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            return null;
        }
        BaseOSSFileTransferor fileTransferor = SyncImageUploader.getFileTransferor(mContext, CM01_LesseeCM.getImageUploadChannel());
        if (fileTransferor == null) {
            LogEx.w(TAG, "图片服务器配置有误!", "ImageUploadChannel=", CM01_LesseeCM.getImageUploadChannel());
            ToastEx.makeTextAndShowShort("图片服务器配置有误!");
            return null;
        }

        updateProgressDialogMessage("上传照片中……");
        // The upload start time and API version are recorded on the state before any file is sent,
        // so they are kept even if the upload throws.
        mState.setUploadStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
        mState.setApiVersion(LanzOcrApiConfig.getRequestUrl4SubmitApiVersion());
        final long startTime = SystemClock.elapsedRealtime();
        List<String> imgUrlList = new ArrayList<>();
        LanzOcrRequestParams reqParams = new LanzOcrRequestParams(mVisitId, mAiOcrType, imageUUID);
        // Column numbers start at 1 and advance only for uploaded photos. For example, photos [a,
        // blank, c] get columns 1 and 2.
        int index = 1;
        for (PhotoPanelEntity param : params) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(param.getOriginalPath())) {continue;}
            String subPath = param.getOriginalPath4save();
            fileTransferor.Upload(subPath, null);
            //拼接字符串组装imageUrl
            String imageUrl = fileTransferor.getUploadImageUrlPrefix() + subPath;
            reqParams.addGroupPicture(new GroupPicture(param.getOriginalFileNameWithoutExtension(), imageUrl, index++));
        }
        final long uploadPhotoFinishedTime = SystemClock.elapsedRealtime();
        final String reqJson = JsonUtils.toJson(reqParams);
        String submitResult = NetUtils.postWithString(
                LanzOcrApiConfig.getRequestUrl4Submit(),
                reqJson, false,
                new String[][]{{"content-type", "application/json"}}
        );

        // The end time and the raw reply are stored before parsing, so even an unparsable reply is
        // kept on the state.
        mState.setUploadEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
        mState.setUploadResultJson(imageUUID, submitResult);
        LanzOcrSubmitResult submitResultData = JsonUtils.fromJson(submitResult, LanzOcrSubmitResult.class);
        if (submitResultData == null) {
            LogEx_w("AI公司服务器返回的JSON格式有误 submitResult == null",
                    "上传耗时=", uploadPhotoFinishedTime - startTime,
                    "提交耗时=", SystemClock.elapsedRealtime() - uploadPhotoFinishedTime,
                    "总耗时=", SystemClock.elapsedRealtime() - startTime,
                    "reqJson=", reqJson,
                    "JSON=", submitResult);
            ToastEx.showLong(TextUtils.getString(R.string.p1467));
            return null;
        } else if (submitResultData.code != 200 || submitResultData.data == null || TextUtils.isEmptyOrOnlyWhiteSpace(submitResultData.data.responseId)) {
            LogEx_w("提交照片到AI公司后返回:处理失败的结果!",
                    "上传耗时=", uploadPhotoFinishedTime - startTime,
                    "提交耗时=", SystemClock.elapsedRealtime() - uploadPhotoFinishedTime,
                    "总耗时=", SystemClock.elapsedRealtime() - startTime,
                    "reqJson=", reqJson,
                    "JSON=", submitResult);
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1466),submitResultData.code, submitResultData.msg));
            return null;
        } else {
            LogEx_i("上传并提交成功",
                    "上传耗时=", uploadPhotoFinishedTime - startTime,
                    "提交耗时=", SystemClock.elapsedRealtime() - uploadPhotoFinishedTime,
                    "总耗时=", SystemClock.elapsedRealtime() - startTime,
                    "reqJson=", reqJson,
                    "JSON=", submitResult);
            // Caching the response ID lets getUploadResult skip uploading and submitting for this
            // batch next time.
            mState.setResponseIdByImageUUID(imageUUID, submitResultData.data.responseId);
            return submitResultData.data;
        }
    }
    //endregion
    //endregion

    //***********************************************************************************************
    //*******************************************数据结构********************************************
    public static class LanzOcrRequestParams {
        public String taskId;
        public String customerRequestId;
        /**
         * Always holds at most one group, because addGroupPicture adds every picture to the first
         * group.
         */
        public final List<PictureGroup> groupList = new ArrayList<>();

        /**
         * Creates the single group on the first call and appends every later picture to it.
         */
        public void addGroupPicture(GroupPicture url) {
            if (groupList.isEmpty()) {
                groupList.add(new PictureGroup());
            }
            groupList.get(0).imageList.add(url);
        }

        /**
         * customerRequestId is the batch ID. taskId is read from main-server config each time an
         * instance is created.
         */
        public LanzOcrRequestParams(String visitId, int aiOcrType, String imageUUID) {
            this.customerRequestId = imageUUID;
            taskId = CM01_LesseeCM.getValueOnlyFromMainServer("LanzAiOcrConfigTaskId");
        }

    }

    public static class PictureGroup {
        public final List<GroupPicture> imageList = new ArrayList<>();
        public String groupId = "1";
        /**
         * Read from main-server config each time a group is created. groupId is the fixed string
         * "1".
         */
        public String questionId = CM01_LesseeCM.getValueOnlyFromMainServer("LanzAiOcrConfigQuestionId");
    }

    public static class GroupPicture {
        public String imageId;
        public String imageName;
        public String imageUrl;
        public final Integer rowNo = 1;
        public Integer columnNo;

        public GroupPicture(String name, String url, int index) {
            // imageId is the file name's hash code written in decimal. rowNo stays 1, so a
            // picture's position is carried only by columnNo.
            this.imageId = String.valueOf(name.hashCode());
            this.imageName = name;
            this.imageUrl = url;
            this.columnNo = index;
        }
    }

    public static class LanzOcrSubmitResult {
        public int code;
        public String msg;
        public LanzOcrRequestResultData data;
        public transient String JSON;
    }

    public static class LanzOcrSubmitResultRetStatus {
        public String retCode;
        public String errMsg;
    }

    /**
     * Per-task poll counters. doInBackground resets them before live polling, and the poll logs
     * and the no-result log read them.
     */
    private int TotalRequestResultCount;
    private long TotalRequestResultStartTime;

    @Override
    public void onHandledKnownNetworkException(Exception e, CharSequence hintMessage, CharSequence reason) {
        ToastEx.makeTextAndShowLong(hintMessage);
    }

    @Override
    protected void onPostExecute(AI_OCR_Result result) {
        try {
            LogEx.i(TAG, "onPostExecute", result == null ? null : result.size());
            if (mListener != null) {
                mListener.onAiOcrFinished(
                        result != null ? result : new AI_OCR_Result(mAiOcrType)
                );
            }
        } catch (Exception ex) {
            LogEx_e("AsyncGetInterface", ex);
            ToastEx.makeTextAndShowLong(String.format("OCR结果回调出现未知异常:%s", ex.getMessage()));
        } finally {
            try {
                if (mProgressDialog != null) {mProgressDialog.dismiss();}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPostExecute(result);
    }

    //***********************************************************************************************
    //region AsyncTask

    @Override
    protected void onPreExecute() {
        // No dialog is created for a finishing or destroyed Activity. The isDestroyed check runs
        // only on API 17 and later, where that method exists.
        if (mContext instanceof Activity) {
            if (((Activity) mContext).isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity) mContext).isDestroyed())) {return;}
        }
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(TextUtils.getString(R.string.j1035));
        mProgressDialog.setMessage(TextUtils.getString(R.string.f1006));
        // The dialog cannot be cancelled, so onPostExecute is the only place it closes.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(null);
        mProgressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // The sentinel is checked before the null dialog check, so the floating tip appears even
        // when no dialog was created.
        if (values.length == 1 && SHOW_REQUEST_OCRRESULT_IN_BACKGROUND_FLOAT_TIP.equals(values[0])) {
            FloatHelper.autoShowWhenRequestOCRResultInBackground();
            return;
        }
        if (mProgressDialog == null) {return;}
        if (values.length == 1) {
            mProgressDialog.setMessage(values[0]);//修改对话框上的显示
        }
    }

    /**
     * Lets the helper methods running in doInBackground send dialog text to the UI thread through
     * onProgressUpdate.
     */
    protected final void updateProgressDialogMessage(String message) {
        super.publishProgress(message);
    }

    //endregion
    //***********************************************************************************************
}
