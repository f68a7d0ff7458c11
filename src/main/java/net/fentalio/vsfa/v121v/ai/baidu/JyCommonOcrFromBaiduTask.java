/*
 * Runs a batch OCR pass over the photos taken for one visit against a configured Baidu recognition
 * endpoint, then converts the ordered Baidu responses into the JSON that the batch-mode base class
 * processes. The background step gets an access token and builds a full image URL for each photo.
 * It recognizes every photo, in parallel up to four at a time, with each photo's failure isolated,
 * and logs each recapture score. It then converts the results and stamps timestamps and the result
 * JSON into the shared mState. The processing step defers to the base class, then may save the
 * state and photos through AI_OCR_DAO.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.MultiThreadRunWithIntervalHelper;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;
import net.fentalio.vsfa.v121v.ai.jycommon.JyCommonOcrWithBatchMode;

import org.json.JSONObject;

public class JyCommonOcrFromBaiduTask extends JyCommonOcrWithBatchMode {
    public static final String TAG = "JyCommonOcrFromBaiduTask";

    public JyCommonOcrFromBaiduTask(Context context, AI_OCR_Args ocrArgs, String totalImageListUUID, OnAiOcrFinishedListener listener) {
        super(context, ocrArgs, totalImageListUUID, listener);
    }

    /**
     * Returns null after setting an error message if no token is obtained; otherwise returns the
     * converted JSON. fullUrls and the result list are both indexed like mHadTakedPhotos, so the
     * converter can pair them by position.
     */
    @Override
    public String doInBackground_1_requestDataOnline() throws Exception {
        this.updateWaitingDialogMessage("在线识别中……");
        String accessToken = BaiduAccessTokenApi.getAccessTokenOnlineByApiKeySync(BaiduOcrApiConfig.getApiKey(this.mAiOcrArgs.getAiOcrType()));
        if (TextUtils.isEmptyOrOnlyWhiteSpace(accessToken)) {//获取ACCESS_TOKEN失败
            LogEx.w(TAG, "获取百度AI识别AccessToken失败", "AiOcrType=", this.mAiOcrArgs.getAiOcrType());
            this.updateErrorMessage("获取百度AI识别Token失败,请稍后重试");
            return null;
        }

        int imageCount = this.mHadTakedPhotos.size();
        List<String> fullUrls = new ArrayList<>(imageCount);
        String imageServerHost = CM01_LesseeCM.getImageServerHost();
        // Each URL is plain concatenation of the image server host and the relative save path; no
        // separator is inserted.
        for (int i = 0; i < imageCount; i++) {
            String relatePath4save = this.mHadTakedPhotos.get(i).getOriginalPath4save();
            fullUrls.add(imageServerHost + relatePath4save);
        }

        long nowResponse = SystemClock.elapsedRealtime();
        // Blocks until every photo is done. Failed photos normally yield an empty JSONObject, but
        // a slot can still be null if its task ended without runSafely returning, hence the null
        // checks below.
        List<JSONObject> multiVisitResultList = runRecognitionOrdered(imageCount, i -> recognizeSinglePhoto(mHadTakedPhotos.get(i), i, accessToken));
        LogEx.i(TAG, "百度批量识别完成", "imageUUID=", this.mTotalImageListUUID, "照片数量=", imageCount, "识别总耗时(毫秒)=", SystemClock.elapsedRealtime() - nowResponse);

        double recaptureThreshold = BaiduOcrApiConfig.getJyCommonRecaptureThreshold();
        for (int i = 0; i < multiVisitResultList.size(); i++) {
            JSONObject baiduJo = multiVisitResultList.get(i);
            // A missing score becomes NaN and is never judged as recaptured. With score 0.8 and
            // threshold 0.6 the logged verdict is true; with no score it is false. This loop only
            // logs; the converter receives the threshold separately.
            double dbRecaptureScore = (baiduJo == null) ? Double.NaN : baiduJo.optDouble("recapture_score", Double.NaN);
            long dbLogId = (baiduJo == null) ? -1L : baiduJo.optLong("log_id", -1L);
            LogEx.d(TAG, "百度翻拍判定明细", "imageUUID=", this.mTotalImageListUUID,
                    "Index=", i,
                    "原始路径=", (i < mHadTakedPhotos.size()) ? mHadTakedPhotos.get(i).getOriginalFileNameWithoutExtension() : "",
                    "log_id=", dbLogId,
                    "recapture_score=", dbRecaptureScore,
                    "判定阈值=", recaptureThreshold,
                    "判定翻拍=", (!Double.isNaN(dbRecaptureScore)) && (dbRecaptureScore >= recaptureThreshold));
        }

        String batchNumber = this.mTotalImageListUUID;
        // The scene mapping comes only from the main server's BaiduToJingYingSceneMapping value.
        BaiduToJingYingConverter.SceneMap sceneMap = BaiduToJingYingConverter.parseSceneMap(CM01_LesseeCM.getValueOnlyFromMainServer("BaiduToJingYingSceneMapping"));
        String jsonTotalVisitResult = BaiduToJingYingConverter.convert(multiVisitResultList, fullUrls, batchNumber, BaiduOcrApiConfig.getJyCommonRecaptureThreshold(), sceneMap);
        // The four phase times are stamped back to back after conversion, so they are nearly equal
        // and mark when the batch finished, not separate upload and request phases.
        this.mState.setUploadStartTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        this.mState.setRequestResultStartTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        this.mState.setUploadEndTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        this.mState.setRequestResultEndTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        this.mState.setResultJson(mTotalImageListUUID, jsonTotalVisitResult);
        LogEx.i(TAG, "百度→靖盈转换结果", "imageUUID=", this.mTotalImageListUUID,
                "JSON.length=", jsonTotalVisitResult.length(),
                "照片数量=", this.mHadTakedPhotos.size(),
                "转换耗时=", SystemClock.elapsedRealtime() - nowResponse,
                jsonTotalVisitResult);
        return jsonTotalVisitResult;
    }

    /** 并行识别的线程数上限 */
    public static final int BATCH_MAX_PARALLEL = 4;

    /**
     * Recognizes the photo at one index; it may throw, and runSafely turns any Exception into an
     * empty JSONObject.
     */
    public interface RecognizeOne {
        JSONObject recognize(int index) throws Exception;
    }

    /**
     * 按序收集每张照片的识别结果,结果下标与照片下标一一对应。
     * 多张时并行识别,调用方阻塞等待全部完成。
     */
    public static List<JSONObject> runRecognitionOrdered(int size, RecognizeOne recognizer) {
        // Pre-filled with size nulls so each task can set its own index in any order; size 0
        // returns an empty list.
        List<JSONObject> results = new ArrayList<>(Collections.nCopies(size, null));
        // Zero or one photo runs on the calling thread without creating a pool.
        if (size > 1) {
            // Thread count is min(size, 4): 10 photos use 4 threads, 3 photos use 3.
            final ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(size, BATCH_MAX_PARALLEL)));
            final List<Future<?>> futures = new ArrayList<>(size);
            for (int idx = 0; idx < size; idx++) {
                final int finalIdx = idx;
                futures.add(pool.submit(() -> results.set(finalIdx, runSafely(recognizer, finalIdx))));
            }
            // shutdown lets queued tasks finish but accepts no new ones, so the pool's threads end
            // once the work drains.
            pool.shutdown();
            // Waits in submission order. A failed wait is only logged, and that slot keeps
            // whatever its task set, or null if it set nothing.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    LogEx.w(TAG, "等待百度单张识别结果失败", "message=", e.getMessage());
                }
            }
            return results;
        }
        for (int idx = 0; idx < size; idx++) {
            results.set(idx, runSafely(recognizer, idx));
        }
        return results;
    }

    /** 单张隔离:出现异常时该张返回空JSONObject,不影响其他张 */
    public static JSONObject runSafely(RecognizeOne recognizer, int index) {
        // Catches Exception only, so one bad photo cannot stop the others from being collected.
        try {
            return recognizer.recognize(index);
        } catch (Exception e) {
            LogEx.w(TAG, "百度单张识别出现未捕获异常,已隔离置空该张", "Index=", index, e);
            return new JSONObject();
        }
    }

    /** 单张读取+上传百度+解析;失败时记录错误信息并返回空JSONObject */
    public final JSONObject recognizeSinglePhoto(PhotoPanelEntity photo, int index, String accessToken) {
        // On every failure path the photo's error info is set and an empty JSONObject is returned.
        // Per-image pre-upload times and the raw response are recorded only on success.
        long imageNowResponse = SystemClock.elapsedRealtime();
        try {
            String relativePictureFullPath = photo.getOriginalPath();
            int maxSize = VSfaConfig.getImageMaxSize4AI(this.mAiOcrArgs.getAiOcrType());
            int quality = VSfaConfig.getImageQuantity4AI(this.mAiOcrArgs.getAiOcrType());
            // Size limit and quality come from config for this OCR type before base64 encoding.
            byte[] imageBytes = ImageUtils.readAllBytes(relativePictureFullPath, maxSize, quality);
            String imgParam = Base64Util.encode(imageBytes);

            // An empty encoding is treated as an unreadable image, and no request is sent for it.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(imgParam)) {
                LogEx.w(TAG, "照片读取为空,视为坏图隔离", "Index=", index, "原始路径=", photo.getOriginalFileNameWithoutExtension());
                photo.setErrorInfo("照片读取失败(无法读取图片内容)");
                return new JSONObject();
            }

            // Spaces out requests using the AiConcurrentUploadInterval setting, passing 1000 to
            // obj2int as the fallback.
            MultiThreadRunWithIntervalHelper.waitWithInterval(Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("AiConcurrentUploadInterval"), 1000));
            String thisImageUUID = AI_OCR_StateManager.getImageUUID(photo);
            this.mState.setPreUploadStartTime(thisImageUUID, VSfaInnerClock.getCurrentDateTime4DB());

            // Any exception from the request or from parsing its response is handled by the catch
            // below.
            String baiduResultJson = this.callBaiduDetection(accessToken, imgParam);
            JSONObject baiduJo = new JSONObject(baiduResultJson);
            LogEx.d(TAG, "百度单张识别响应", "Index=", index, "原始路径=", photo.getOriginalFileNameWithoutExtension(), "响应JSON=", baiduResultJson);

            // Error responses are logged with their error_code in the photo's error info and count
            // as a failed photo.
            if (BaiduApiErrors.isHadCommonError(baiduJo)) {
                LogEx.w(TAG, "百度单张识别返回错误", "Index=", index, "原始路径=", photo.getOriginalFileNameWithoutExtension(), "responseJson=", baiduResultJson);
                photo.setErrorInfo("百度识别失败(error_code=" + baiduJo.optString("error_code") + ")");
                return new JSONObject();
            }

            LogEx.d(TAG, "百度单张识别成功", "Index=", index, "耗时(毫秒)=", SystemClock.elapsedRealtime() - imageNowResponse);
            // Only successful responses are stored in mState, keyed by the image UUID.
            this.mState.setPreUploadRequestResultEndTime(thisImageUUID, VSfaInnerClock.getCurrentDateTime4DB());
            this.mState.setPreResponseResultByImageUUID(thisImageUUID, baiduResultJson);
            return baiduJo;
        } catch (Exception e) {
            LogEx.w(TAG, "百度单张识别/照片读取出现异常", "Index=", index, "原始路径=", photo.getOriginalFileNameWithoutExtension(), "耗时(毫秒)=", SystemClock.elapsedRealtime() - imageNowResponse, e);
            photo.setErrorInfo("照片读取或识别失败:" + e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * 调用百度定制识别接口。
     *   threshold>0 才带 threshold,rule 非空才带 rule,JSON键顺序 threshold→rule→image。
     * 返回百度原始JSON(供 BaiduToJingYingConverter 转换);接口地址未配置时返回null。
     */
    public final String callBaiduDetection(String accessToken, String imgParam) throws Exception {
        // The endpoint is configured per OCR type. When it is blank, the error message is set and
        // null is returned without sending a request.
        String baiduApiUrl = BaiduOcrApiConfig.getJyCommonApiUrl(mAiOcrArgs.getAiOcrType());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(baiduApiUrl)) {
            LogEx.w(TAG, "百度定制识别新接口地址未配置", "AiType=", mAiOcrArgs.getAiOcrType(), "提示=", "请在CM01配置 BaiduOcrApiUrl4JyCommon 或 BaiduOcrApiUrl4JyCommon" + mAiOcrArgs.getAiOcrType());
            this.updateErrorMessage("百度识别接口地址未配置(BaiduOcrApiUrl4JyCommon)");
            return null;
        }

        // 以 URL 参数携带 token
        String url = String.format("%s?access_token=%s", baiduApiUrl, accessToken);

        // rule 可空(空则不传)
        String rule = BaiduOcrApiConfig.getJyCommonApiRule(mAiOcrArgs.getAiOcrType());
        // threshold<=0 不传
        double threshold = Utils.obj2double(BaiduOcrApiConfig.getApiThreshold(mAiOcrArgs.getAiOcrType()));

        // The body is built first so the log can swap the base64 image for its length.
        String jsonBodyStr = buildDetectionRequestBody(threshold, rule, imgParam);
        // 日志中用占位符替换图片base64,只记录其长度
        String bodyForLog = jsonBodyStr.replace(imgParam, "<base64,length=" + imgParam.length() + ">");
        LogEx.d(TAG, "百度识别请求", "AiType=", mAiOcrArgs.getAiOcrType(), "apiUrl=", baiduApiUrl, "rule=", rule, "threshold=", threshold, "imgParam.length=", imgParam.length(), "请求体(不含图片二进制)=", bodyForLog);

        // 以 JSON 请求体提交
        return NetUtils.postWithString(url, jsonBodyStr, false, new String[]{"Content-Type", "application/json"}, new String[]{"accept", "*/*"});
    }

    /**
     * 拼接识别请求体:
     *     - threshold <=0 视为未设置(不传字段)
     *     - rule 空白视为未设置(不传字段)
     * JSON 键顺序为 threshold → rule → image。
     */
    public static String buildDetectionRequestBody(double threshold, String rule, String imgParam) {
        // The double is formatted with %s, so 0.5 gives "threshold":0.5, and 1 gives
        // "threshold":1.0,. rule is placed between quotes exactly as given. Example: 0.5, "r1",
        // "abc" gives {"threshold":0.5,"rule":"r1","image":"abc"}, while 0 with a blank rule gives
        // {"image":"abc"}.
        String thresholdPrefix = (threshold > 0) ? String.format("\"threshold\":%s,", threshold) : "";
        String rulePrefix = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(rule) ? String.format("\"rule\":\"%s\",", rule) : "";
        return String.format("{%s%s\"image\":\"%s\"}", thresholdPrefix, rulePrefix, imgParam);
    }

    /**
     * Both flags are computed before the base class runs, so they describe the stored state from
     * before this pass. The save runs unless an OCR end time was already set and
     * AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB reported false. A failed save is only logged and
     * never changes the returned result.
     */
    @Override
    public Boolean doInBackground_2_processResponseData(String responseResult) throws Exception {
        boolean hadProcessed = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(this.mState.getOcrEndTime(this.mTotalImageListUUID));
        boolean hadCachedInfo = hadProcessed && (!AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB(this.mAiOcrArgs.getVisitId(), this.mAiOcrArgs.getAiOcrType()));
        Boolean result = super.doInBackground_2_processResponseData(responseResult);
        if (!hadCachedInfo) {
            try {
                AI_OCR_DAO.save2db_ts135_PreMode4Baidu(this.mContext, this.mAiOcrArgs.getVisitId(), this.mAiOcrArgs.getAiOcrType(), this.mState, this.mHadTakedPhotos);
            } catch (Exception e) {
                LogEx.w(TAG, "补存TS135转换前原始结果失败(不影响本次识别结果)",
                        "visitId=", this.mAiOcrArgs.getVisitId(), "AiOcrType=", this.mAiOcrArgs.getAiOcrType(), e);
            }
        }
        return result;
    }
}
