/*
 * Runs a batch of visit photos through a remote OCR service on a background task and turns the
 * reply into an AI_OCR_Result. onPreExecute shows a blocking dialog. doInBackground either reuses
 * result JSON already stored in the per-visit state or uploads the photos and polls for results,
 * in one batch or in groups. It then parses the reply, filters it by quality thresholds and
 * product filters, saves it to the database and passes the raw JSON to AiOnServerManager.
 * onPostExecute hands the listener a result and closes the dialog. Upload ids, result JSON,
 * timings and group assignments stored in mState let a later run with the same photos skip network
 * steps.
 */
package net.fentalio.vsfa.v121v.ai.waiqin;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.DebugInfoBuilder;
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
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.AiOnServerManager;
import net.fentalio.vsfa.v121v.ai.MS432_AIOCRItemMapEntity;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

import org.json.JSONObject;

public class WaiQinOcrWithBatchMode extends ParallelAsyncTask<PhotoPanelEntity, String, AI_OCR_Result> implements NetUtils.OnHandledKnownNetworkExceptionHanlder {
    private static final String TAG = "WaiQinOcrWithBatchMode";
    /**
     * Created in onPreExecute, so it is still null if progress arrives earlier; onProgressUpdate
     * and onPostExecute both allow for that.
     */
    private ProgressDialog mProgressDialog;//屏蔽用户操作
    private final OnAiOcrFinishedListener mListener;
    private final Context mContext;
    private final String mVisitId;
    /**
     * Per-visit, per-OCR-type store keyed by image UUIDs. It holds response ids, result JSON,
     * timings, group ids and box rectangles, which is what lets a rerun resume instead of
     * uploading again.
     */
    private final AI_OCR_StateManager.VisitState mState;
    private final String mCPRItemID;
    private final String mFKID;
    private final String mFKTableKey;
    private final int mAiOcrType;
    @NonNull
    private final AI_OCR_Args mArgs;
    /**
     * Captured at construction, so the "总耗时" log values include the dialog setup and any time
     * spent waiting before execution.
     */
    private final long startTime = SystemClock.elapsedRealtime();
    /**
     * Milliseconds slept between two result queries. It is replaced from configuration only when
     * no cached result exists, and the current value is the fallback for Utils.obj2int.
     */
    private int DEFAULT_POLL_INTERVAL = 1000;
    /**
     * Budget in milliseconds, measured from TotalRequestResultStartTime. It is checked only after
     * a reply still says "wait", so a slow request can push the real time past it.
     */
    private int DEFAULT_POLL_TIMEOUT = 10000;
    /**
     * Start of polling for one upload. It is set before the initial sleep, so that sleep counts
     * against DEFAULT_POLL_TIMEOUT.
     */
    private long TotalRequestResultStartTime;
    /**
     * Number of result queries sent since the last reset; used only in log output.
     */
    private int TotalRequestResultCount;
    /**
     * Initial delay in milliseconds before the first result query, 2000 by default; overridable
     * from configuration.
     */
    private int 首次获取识别结果前的等待时长 = 2000;

    public WaiQinOcrWithBatchMode(Context context, @NonNull AI_OCR_Args args, OnAiOcrFinishedListener listener) {
        mContext = context;
        mArgs = args;
        mListener = listener;

        mVisitId = args.getVisitId();
        mAiOcrType = args.getAiOcrType();

        // The state is bound to this visit and OCR type, so two tasks for the same visit but
        // different types keep separate caches.
        mState = AI_OCR_StateManager.newVisitStateInstance(mContext, mVisitId, mAiOcrType);
        mCPRItemID = args.getCPRItemID();
        mFKID = args.getFkId();
        mFKTableKey = args.getFkTableKey();
    }

    @Override
    protected AI_OCR_Result doInBackground(PhotoPanelEntity... params) {
        try {
            if (NetUtils.getDebugMode())
                LogEx.d(TAG, "Ai识别的照片数量=", params.length, params);
            // Arrays.asList gives a fixed-size view over params; the same list goes into mState,
            // the DAO and AiOnServerManager.
            List<PhotoPanelEntity> lastPhotos = Arrays.asList(params);
            AI_OCR_StateManager.getIndexStateSingleInstance().addVisitId(mVisitId, mAiOcrType);
            // Key for the whole photo set. Cached result JSON, the response id and the photo list
            // are all stored and looked up under it.
            String totalImageUUID = AI_OCR_StateManager.getImageUUID4BatchMode(lastPhotos, null);
            mState.setLastOcrPhotos(lastPhotos);
            mState.setPhotosByImageUUID(totalImageUUID, lastPhotos);
            // Cleared first so a failed run does not leave the previous run's total result in the
            // state.
            mState.setLastTotalAiOcrResult(null);
            // Keyed by full image URL (image server host plus save path), each with an empty
            // JSONObject. Entries are only added here, never removed, before the map goes to
            // AiOnServerManager.
            Map<String, JSONObject> unSuccessPicturesMap = new LinkedHashMap<>();
            WaiQinOcrRequestResult requestResult;

            // Box maps are reset with the NoCommit setter for every photo and committed once
            // afterward, so parsing later refills only the images that produced results.
            for (PhotoPanelEntity photoPanelEntity : lastPhotos) {
                unSuccessPicturesMap.put(CM01_LesseeCM.getImageServerHost() + photoPanelEntity.getOriginalPath4save(), new JSONObject());
                mState.setBoxNameAndRectMapByImageUUIDNoCommit(AI_OCR_StateManager.getImageUUID(photoPanelEntity), null);
            }
            mState.commit();

            boolean enableGroupUploadModeFunc = CM01_LesseeCM.getBoolOnlyFromMainServer("WaiQinAiOcr.EnableGroupUploadMode", true);

            // A stored result under the total UUID short-circuits all network work. A stored error
            // reply makes this run return null straight away.
            String resultJson = mState.getResultJson(totalImageUUID);
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(resultJson)) {
                requestResult = JsonUtils.fromJson(resultJson, WaiQinOcrRequestResult.class);
                if (requestResult == null) {
                    LogEx.e(TAG, "没想到拿到缓存的识别结果序列化时居然返回Null!", "resultJson=", resultJson);
                    // Thrown here and caught by the outer catch, which shows the message and
                    // returns null.
                    throw new NullPointerException("没想到拿到缓存的识别结果序列化时居然返回Null!");
                }
                requestResult.JSON = resultJson;
                if (requestResult.isHadError()) return null;
            } else {
                // Poll settings are read only on the network path; a cached run never uses them.
                DEFAULT_POLL_INTERVAL = Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C457"), DEFAULT_POLL_INTERVAL);
                DEFAULT_POLL_TIMEOUT = Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C458"), DEFAULT_POLL_TIMEOUT);
                首次获取识别结果前的等待时长 = Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("首次获取识别结果前的等待时长"), 首次获取识别结果前的等待时长);

                LogEx.i(TAG, "轮询设置", "间隔=", DEFAULT_POLL_INTERVAL, "超时=", DEFAULT_POLL_TIMEOUT, "首次获取识别结果前的等待时长=", 首次获取识别结果前的等待时长);

                if (enableGroupUploadModeFunc) {
                    // Group mode uploads only the photos not yet in a group and merges the group
                    // results. A null here means no group produced usable JSON.
                    requestResult = getOcrResultByGroupUploadMode(totalImageUUID, lastPhotos);
                    if (requestResult == null) return null;
                } else {//开关未开，就使用原有的处理模式
                    // Reuses a stored response id for this UUID if there is one, so a retried run
                    // polls without uploading again.
                    WaiQinOcrRequestResultData uploadResult = getUploadResult(totalImageUUID, lastPhotos);
                    if (uploadResult == null) return null;

                    // Counters must be reset before the first getOCRResultOnline call because its
                    // timeout test measures from this timestamp.
                    TotalRequestResultStartTime = SystemClock.elapsedRealtime();
                    TotalRequestResultCount = 0;
                    Utils.sleepThreadQuietly(首次获取识别结果前的等待时长);

                    requestResult = getOCRResultOnline(totalImageUUID, uploadResult);
                    if (requestResult == null) return null;

                    // An error reply or a still-waiting reply after timeout ends the run with
                    // null; onPostExecute then hands the listener an empty result.
                    if (requestResult.isHadError()) return null;

                    if (requestResult.isNeedWaiting()) return null;
                }
            }

            AI_OCR_Result result = doInBackground_onOcrSuccess(totalImageUUID, requestResult, lastPhotos);
            mState.setLastTotalAiOcrResult(result);
            // Writes to the database when the result came from the network, or when
            // AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB returns true for this visit and type. Each
            // mode uses its own save method.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(resultJson) || AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB(mVisitId, mAiOcrType)) {
                if (enableGroupUploadModeFunc) {
                    AI_OCR_DAO.save2db4WaiQinBatchGroupMode(mContext, mVisitId, mAiOcrType, mState, totalImageUUID, lastPhotos, mCPRItemID, mFKID, mFKTableKey);
                } else {
                    AI_OCR_DAO.save2db4WaiQinBatchMode(mContext, mVisitId, mAiOcrType, mState, totalImageUUID, lastPhotos.size(), result, mCPRItemID, mFKID, mFKTableKey);
                }
            }
            // Parse or dispatch failures are only logged, so the parsed result is still returned.
            // In async mode the thread runs independently of this task.
            try {
                JSONObject jsonObject = new JSONObject(requestResult.JSON);
                if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOnServerManagerAsync", true)) {
                    new Thread(() -> AiOnServerManager.onAiOcrSuccess(mArgs, jsonObject, lastPhotos, unSuccessPicturesMap)).start();
                } else {
                    AiOnServerManager.onAiOcrSuccess(mArgs, jsonObject, lastPhotos, unSuccessPicturesMap);
                }
            } catch (Exception exception) {
                LogEx.e(TAG, "AiOnServerManager.Exception json=", requestResult.JSON, exception);
            }
            return result;
        } catch (Exception e) {
            if (!NetUtils.handleAllKnownException(this, e)) {
                onHandledKnownNetworkException(e, "未知异常" + e.getMessage(), "");
            }
            return null;
        }
    }

    /**
     * Returns true after recording one error for the photo when its per-image state is not "1" or
     * a quality score breaks a threshold. Checks run in order (state, tilt, blur, brightness), and
     * only the first failure is recorded. A threshold of -1 switches its check off.
     */
    private boolean doInBackground_onOcrError(List<PhotoPanelEntity> params, AI_OCR_Result totalOcrResult, HashMap<String, String> allImageUUIDAndOriginalPathsMap, int CHG_20190814_tiltScore_Threshold, int CHG_20190814_blurScore_Threshold, int CHG_20190814_brightnessScore_MAX_Threshold, int CHG_20190814_brightnessScore_MIN_Threshold, WaiQinOcrRequestResultParameters.AiResult aiResultData) {
        if (!"1".equals(aiResultData.state)) {
            doInBackground_onOcrSuccess_addImageOcrError(params, totalOcrResult, allImageUUIDAndOriginalPathsMap, aiResultData, "识别失败");
            return true;
        }
        // Example: with a tilt threshold of 30 and tiltScore "45", obj2int gives 45 > 30, so the
        // error text is formatted with 45 and 30.
        if (CHG_20190814_tiltScore_Threshold != -1 && Utils.obj2int(aiResultData.tiltScore) > CHG_20190814_tiltScore_Threshold) {
            doInBackground_onOcrSuccess_addImageOcrError(params, totalOcrResult, allImageUUIDAndOriginalPathsMap, aiResultData, String.format(TextUtils.getString(R.string.z1070), aiResultData.tiltScore, CHG_20190814_tiltScore_Threshold));
            return true;
        }

        if (CHG_20190814_blurScore_Threshold != -1 && Utils.obj2int(aiResultData.blurScore) > CHG_20190814_blurScore_Threshold) {
            doInBackground_onOcrSuccess_addImageOcrError(params, totalOcrResult, allImageUUIDAndOriginalPathsMap, aiResultData, String.format(TextUtils.getString(R.string.z1129), aiResultData.blurScore, CHG_20190814_blurScore_Threshold));
            return true;
        }

        // The brightness range applies only when both bounds are configured. With min 40 and max
        // 200, a score of 35 fails the lower bound and 210 fails the upper bound.
        if (CHG_20190814_brightnessScore_MAX_Threshold != -1 && CHG_20190814_brightnessScore_MIN_Threshold != -1) {
            int realBrightnessScore = Utils.obj2int(aiResultData.brightnessScore);
            if (realBrightnessScore > CHG_20190814_brightnessScore_MAX_Threshold) {
                doInBackground_onOcrSuccess_addImageOcrError(params, totalOcrResult, allImageUUIDAndOriginalPathsMap, aiResultData, String.format(TextUtils.getString(R.string.z1118), aiResultData.brightnessScore, CHG_20190814_brightnessScore_MAX_Threshold));
                return true;
            } else if (realBrightnessScore < CHG_20190814_brightnessScore_MIN_Threshold) {
                doInBackground_onOcrSuccess_addImageOcrError(params, totalOcrResult, allImageUUIDAndOriginalPathsMap, aiResultData, String.format(TextUtils.getString(R.string.z1119), aiResultData.brightnessScore, CHG_20190814_brightnessScore_MIN_Threshold));
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the total result from every per-image entry in the reply. Images that fail the
     * quality checks contribute only an error. Other units are filtered by sku id and product
     * code, then stored according to mAiOcrType, and each image's box rectangles are written back
     * to mState.
     */
    private AI_OCR_Result doInBackground_onOcrSuccess(String totalUUID, WaiQinOcrRequestResult requestResult, List<PhotoPanelEntity> originalPhotos) {
        AI_OCR_Result totalOcrResult = new AI_OCR_Result(mAiOcrType);
        totalOcrResult.setImageUUID(totalUUID);
        totalOcrResult.setResponseId(mState.getResponseIdByImageUUID(totalUUID));

        // Matching lowercases the sku id with Locale.ROOT, so only lowercase entries in this list
        // can match.
        List<String> skusList = CM01_LesseeCM.getListOnlyFromMainServer("WaiQinAiOcr.NeedIgnoreSkuIdList", "null_sku,all_sku,price_tag");

        int allImageUUIDItems = 0;
        int allValidOcrResult = 0;
        int allRequestAiData = 0;
        DebugInfoBuilder debugInfo = new DebugInfoBuilder();
        HashMap<String, String> allImageUUIDAndOriginalPathsMap = new HashMap<>();
        // Thresholds are read once per parse and passed down, not looked up for each image.
        int CHG_20190814_tiltScore_Threshold = CM01_LesseeCM.getIntOnlyFromMainServer("WaiQinAiOcrConfig.Result.tiltScore", -1);
        int CHG_20190814_blurScore_Threshold = CM01_LesseeCM.getIntOnlyFromMainServer("WaiQinAiOcrConfig.Result.blurScore", -1);
        int CHG_20190814_brightnessScore_MAX_Threshold = CM01_LesseeCM.getIntOnlyFromMainServer("WaiQinAiOcrConfig.Result.brightnessScore.MAX", -1);
        int CHG_20190814_brightnessScore_MIN_Threshold = CM01_LesseeCM.getIntOnlyFromMainServer("WaiQinAiOcrConfig.Result.brightnessScore.MIN", -1);
        for (WaiQinOcrRequestResultParameters.AiResult aiResultData : requestResult.getResponseData().getAiResults()) {
            allRequestAiData++;

            if (doInBackground_onOcrError(originalPhotos, totalOcrResult, allImageUUIDAndOriginalPathsMap, CHG_20190814_tiltScore_Threshold, CHG_20190814_blurScore_Threshold, CHG_20190814_brightnessScore_MAX_Threshold, CHG_20190814_brightnessScore_MIN_Threshold, aiResultData))
                continue;

            Map<String, List<Rect>> newSingleBoxNameAndRectMapByImageUUID = new HashMap<>();
            for (WaiQinOcrRequestResultParameters.AiResultUnit aiResultUnit : aiResultData.getUnits()) {
                // Counts every unit, including those skipped below, so the log shows total boxes
                // against valid ones.
                allImageUUIDItems++;
                if (TextUtils.isEmptyOrOnlyWhiteSpace(aiResultUnit.skuId)) continue;
                if (skusList.contains(aiResultUnit.skuId.toLowerCase(Locale.ROOT))) continue;
                if (TextUtils.isEmptyOrOnlyWhiteSpace(aiResultUnit.waiqin365_prd_code)) continue;
                // The box is recorded before the type switch, so a type-6 unit without a mapping
                // still gets a rectangle even though it is not counted as valid.
                doInBackground_onOcrSuccess_addBoxInfo2Map(newSingleBoxNameAndRectMapByImageUUID, aiResultUnit.waiqin365_prd_name, aiResultUnit);
                switch (mAiOcrType) {
                    // Counts occurrences per product code: three units with code "A" store "1",
                    // then "2", then "3".
                    case 2:
                        String waiqin365_prd_code = aiResultUnit.waiqin365_prd_code;
                        totalOcrResult.putString(2, waiqin365_prd_code,
                                String.valueOf(Utils.obj2int(totalOcrResult.getString(waiqin365_prd_code)) + 1));
                        break;
                    // Maps the product code to an indicator name and value through MS432. Without
                    // a mapping the unit is noted in debugInfo and skipped before the valid
                    // counter.
                    case 6:

                        KeyValueEntity cprItemNameAndValue = MS432_AIOCRItemMapEntity.DAO.getCPRItemNameAndValueByProductNumber(aiResultUnit.waiqin365_prd_code);
                        if (cprItemNameAndValue == null) {
                            debugInfo.append(aiResultData.thirdImageId, "|", aiResultUnit.waiqin365_prd_code, "|", aiResultUnit.waiqin365_prd_name, "无法通过MS432获取其映射的指标项名称和值\n");
                            continue;
                        } else {
                            totalOcrResult.putString(6, cprItemNameAndValue.getKey(), cprItemNameAndValue.getValue());
                        }
                        break;
                    // Uses the discount price when it parses above zero, otherwise the original
                    // price; a discount of "0" or an empty one falls back to the original.
                    case 17:
                        if (Utils.obj2double(aiResultUnit.discountPrice) > 0) {
                            totalOcrResult.putString(17, aiResultUnit.waiqin365_prd_code, aiResultUnit.discountPrice);
                        } else {
                            totalOcrResult.putString(17, aiResultUnit.waiqin365_prd_code, aiResultUnit.originalPrice);
                        }
                        break;
                    default:
                        // The exception is caught in doInBackground, so an unsupported type ends
                        // the run with a toast and a null result.
                        throw new RuntimeException("未知的识别场景无法正确识别:" + mAiOcrType);
                }
                allValidOcrResult++;
            }
            // Replaces the null map written during the reset, keyed by the id the service returned
            // for this image.
            mState.setBoxNameAndRectMapByImageUUID(aiResultData.thirdImageId, newSingleBoxNameAndRectMapByImageUUID);
        }

        LogEx.i(TAG, "解析识别结果", "统计信息", "上传的照片数量=", originalPhotos.size(),
                "结果里照片数量=", allRequestAiData, "所有识别框数量=", allImageUUIDItems,
                "有效数量=", allValidOcrResult,
                "totalOcrResult=", totalOcrResult);

        if (debugInfo.length() > 0) {
            LogEx.w(TAG, "解析识别结果", "部分数据有问题", debugInfo);
        }

        // size() counts result entries (product codes or indicator names), not boxes, so repeated
        // units of one code count once.
        if (totalOcrResult.size() == 0) {
            LogEx.w(TAG, "没有识别到结果");
            ToastEx.showLong(TextUtils.getString(R.string.info_ai_ocr_no_result));
        } else {
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1478), totalOcrResult.size()));
        }

        return totalOcrResult;
    }

    /**
     * Groups rectangles by box name, creating the list on first use. x1, y1, x2, y2 become the
     * left, top, right and bottom edges of the Rect.
     */
    private void doInBackground_onOcrSuccess_addBoxInfo2Map(Map<String, List<Rect>> boxNameAndRectMapByImageUUID, String boxName, WaiQinOcrRequestResultParameters.AiResultUnit info) {
        List<Rect> boxRectList = boxNameAndRectMapByImageUUID.get(boxName);
        if (boxRectList == null) {
            boxRectList = new ArrayList<>();
            boxNameAndRectMapByImageUUID.put(boxName, boxRectList);
        }
        boxRectList.add(new Rect(info.x1, info.y1, info.x2, info.y2));
    }

    /**
     * Builds the UUID-to-original-path map on the first error and reuses it for later errors in
     * the same parse. Photos with a blank original path are left out.
     */
    private void doInBackground_onOcrSuccess_addImageOcrError(List<PhotoPanelEntity> params, AI_OCR_Result totalOcrResult, HashMap<String, String> allImageUUIDAndOriginalPathsMap, WaiQinOcrRequestResultParameters.AiResult aiResultData, String errorMessage) {
        if (allImageUUIDAndOriginalPathsMap.isEmpty()) {
            for (PhotoPanelEntity item : params) {
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
                    allImageUUIDAndOriginalPathsMap.put(AI_OCR_StateManager.getImageUUID(item), item.getOriginalPath());
                }
            }
        }

        // The service's thirdImageId is looked up against the UUIDs sent at upload. An unknown id
        // throws and aborts the whole parse.
        String originalPath = allImageUUIDAndOriginalPathsMap.get(aiResultData.thirdImageId);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(originalPath))
            throw new RuntimeException("居然出现通过UUID拿不到原始照片的情况!" + aiResultData.thirdImageId);
        totalOcrResult.addError(originalPath, errorMessage);
    }

    @Nullable
    private WaiQinOcrRequestResult getOCRResultOnline(String totalUUID, WaiQinOcrRequestResultData uploadResult) throws Exception {
        // Returns null without throwing; callers treat that the same as a failed poll.
        if (!NetUtils.checkNetworkIsAvailable(mContext)) {
            LogEx.w(TAG, "准备获取识别结果时", "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.show(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            return null;
        }

        updateProgressDialogMessage("获取识别结果中……");

        // Only the first poll for a UUID sets the start time, so a resumed run keeps the original
        // one.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getRequestResultStartTime(totalUUID))) {
            mState.setRequestResultStartTime(totalUUID, VSfaInnerClock.getCurrentDateTime4DB());
        }

        TotalRequestResultCount++;
        long subStartTime = SystemClock.elapsedRealtime();
        // The body is the upload reply object (or a wrapper around the stored response id), which
        // identifies the job to query.
        String requestDataJson = JsonUtils.toJson(uploadResult);
        String resultString = NetUtils.postWithString(WaiQinOcrApiConfig.getRequestUrl4QueryResult(requestDataJson, mVisitId),
                requestDataJson, false, new String[][]{{"content-type", "application/json"}});
        WaiQinOcrRequestResult requestResult = JsonUtils.fromJson(resultString, WaiQinOcrRequestResult.class);
        if (requestResult == null) {
            LogEx.w(TAG, "AI公司服务器返回的JSON格式有误",
                    "本次轮询耗时=", SystemClock.elapsedRealtime() - subStartTime,
                    "总轮询耗时=", SystemClock.elapsedRealtime() - TotalRequestResultStartTime,
                    "总轮询次数=", TotalRequestResultCount, "总耗时=", SystemClock.elapsedRealtime() - startTime,
                    "requestDataJson=", requestDataJson,
                    "resultString=", resultString.length(), resultString);
            // A reply that cannot be parsed is thrown, not returned; doInBackground's catch turns
            // it into a toast.
            throw new Exception("AI公司服务器返回的JSON格式有误");
        }
        requestResult.JSON = resultString;
        if (requestResult.isHadError()) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getRequestResultEndTime(totalUUID))) {
                mState.setRequestResultEndTime(totalUUID, VSfaInnerClock.getCurrentDateTime4DB());
            }
            // The error reply is stored, so the next run with the same UUID stops at the
            // cached-error check without calling the service.
            mState.setResultJson(totalUUID, resultString);
            LogEx.w(TAG, "requestResult.HadError", "本次轮询耗时=", SystemClock.elapsedRealtime() - subStartTime,
                    "总轮询耗时=", SystemClock.elapsedRealtime() - TotalRequestResultStartTime,
                    "总轮询次数=", TotalRequestResultCount, "总耗时=", SystemClock.elapsedRealtime() - startTime,
                    "requestDataJson=", requestDataJson,
                    "resultString=", resultString.length(), resultString);
            return requestResult;
        }

        if (requestResult.isNeedWaiting()) {
            // With defaults (2000 ms initial wait, 1000 ms interval, 10000 ms timeout) and instant
            // requests, polls happen at about 2, 3 … 11 seconds, roughly ten calls, before the
            // timeout reply is returned.
            if ((SystemClock.elapsedRealtime() - TotalRequestResultStartTime) > DEFAULT_POLL_TIMEOUT) {
                ToastEx.showLong(TextUtils.getString(R.string.p1215));
                LogEx.i(TAG, "获取识别结果超时", "本次轮询耗时=", SystemClock.elapsedRealtime() - subStartTime,
                        "总轮询耗时=", SystemClock.elapsedRealtime() - TotalRequestResultStartTime,
                        "总轮询次数=", TotalRequestResultCount, "总耗时=", SystemClock.elapsedRealtime() - startTime,
                        "requestDataJson=", requestDataJson,
                        "resultString=", resultString.length(), resultString);
                return requestResult;
            }

            LogEx.d(TAG, "获取的识别结果=继续等待",
                    "本次轮询耗时=", SystemClock.elapsedRealtime() - subStartTime,
                    "总轮询耗时=", SystemClock.elapsedRealtime() - TotalRequestResultStartTime,
                    "总轮询次数=", TotalRequestResultCount, "总耗时=", SystemClock.elapsedRealtime() - startTime,
                    "resultString=", resultString);
            Utils.sleepThreadQuietly(DEFAULT_POLL_INTERVAL);
            // Each further poll adds a stack frame; depth grows with the timeout divided by the
            // interval.
            return getOCRResultOnline(totalUUID, uploadResult);
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getRequestResultEndTime(totalUUID))) {
            mState.setRequestResultEndTime(totalUUID, VSfaInnerClock.getCurrentDateTime4DB());
        }
        mState.setResultJson(totalUUID, resultString);
        LogEx.i(TAG, "获取到识别结果", "本次轮询耗时=", SystemClock.elapsedRealtime() - subStartTime,
                "总轮询耗时=", SystemClock.elapsedRealtime() - TotalRequestResultStartTime,
                "总轮询次数=", TotalRequestResultCount, "总耗时=", SystemClock.elapsedRealtime() - startTime,
                "requestDataJson=", requestDataJson,
                "resultString=", resultString.length(), resultString);
        return requestResult;
    }

    /**
     * 分组上传模式:尚未归入任何分组的照片作为新的一组上传识别,最后合并所有分组的识别结果
     */
    private WaiQinOcrRequestResult getOcrResultByGroupUploadMode(String totalUUID, List<PhotoPanelEntity> lastPhotos) throws Exception {
        // Photos with no stored group id have never had a successful group result, so they are
        // collected as the next group to upload.
        List<PhotoPanelEntity> unSubmitPhotos = new ArrayList<>();
        for (PhotoPanelEntity lastPhoto : lastPhotos) {
            String groupUUID = mState.getGroupTotalImageUUIDBySingleImageUUID(AI_OCR_StateManager.getImageUUID(lastPhoto));
            if (groupUUID == null) {
                unSubmitPhotos.add(lastPhoto);
            }
        }
        if (unSubmitPhotos.size() > 0) {
            return getOcrResultByGroupUploadMode_hadNewPhotos(totalUUID, lastPhotos, unSubmitPhotos);
        } else {
            return getOcrResultByGroupUploadMode_mergeOcrResult(totalUUID, lastPhotos);
        }
    }

    @Nullable
    private WaiQinOcrRequestResult getOcrResultByGroupUploadMode_hadNewPhotos(String totalUUID, List<PhotoPanelEntity> lastPhotos, List<PhotoPanelEntity> unSubmitPhotos) throws Exception {
        // The group key comes from the new photos only. Their stored results live under this key,
        // separate from the total UUID.
        String groupUUID = AI_OCR_StateManager.getImageUUID4BatchMode(unSubmitPhotos, null);
        WaiQinOcrRequestResultData uploadResult = getUploadResult(groupUUID, unSubmitPhotos);
        String ocrResult = null;
        // A failed upload is only logged. The photos stay ungrouped, so a later run retries them
        // while the merge below still uses earlier groups.
        if (uploadResult == null) {
            LogEx.d(TAG, "getOcrResultByGroupUploadMode_hadNewPhotos", "该组上传结果异常",
                    "groupId=", groupUUID, "新组照片数量=", unSubmitPhotos.size());
        } else {
            TotalRequestResultStartTime = SystemClock.elapsedRealtime();
            TotalRequestResultCount = 0;
            Utils.sleepThreadQuietly(首次获取识别结果前的等待时长);

            // Exceptions from the poll propagate to doInBackground. Null, error and timed-out
            // results are logged and leave the photos ungrouped.
            WaiQinOcrRequestResult requestResult = getOCRResultOnline(groupUUID, uploadResult);
            if (requestResult == null || requestResult.isHadError() || requestResult.isNeedWaiting()) {
                LogEx.d(TAG, "getOcrResultByGroupUploadMode_hadNewPhotos", "该组识别结果有异常",
                        "groupId=", groupUUID, "新组照片数量=", unSubmitPhotos.size(),
                        "ocrResult=", requestResult != null ? requestResult.JSON : ocrResult);
            } else {
                LogEx.d(TAG, "getOcrResultByGroupUploadMode_hadNewPhotos", "成功拿到该组识别结果",
                        "groupId=", groupUUID, "新组照片数量=", unSubmitPhotos.size());
                // Photos are assigned to the group only after a usable result, and all assignments
                // are committed together.
                for (PhotoPanelEntity unSubmitPhoto : unSubmitPhotos) {
                    mState.setGroupTotalImageUUIDBySingleImageUUIDNoCommit(AI_OCR_StateManager.getImageUUID(unSubmitPhoto), groupUUID);
                }
                mState.commit();
            }
        }

        // The merge runs even after a failed upload or poll, so photos from earlier groups still
        // contribute.
        return getOcrResultByGroupUploadMode_mergeOcrResult(totalUUID, lastPhotos);
    }

    @Nullable
    private WaiQinOcrRequestResult getOcrResultByGroupUploadMode_mergeOcrResult(String totalUUID, List<PhotoPanelEntity> lastPhotos) {
        Map<String, String> groupUUIDAndJsonMap = new LinkedHashMap<>();
        List<String> lastPhotoPaths = new ArrayList<>();
        boolean hadUngroupedPhoto = false;
        for (PhotoPanelEntity lastPhoto : lastPhotos) {
            lastPhotoPaths.add(lastPhoto.getOriginalPath4save());
            String groupUUID = mState.getGroupTotalImageUUIDBySingleImageUUID(AI_OCR_StateManager.getImageUUID(lastPhoto));
            if (TextUtils.isEmptyOrOnlyWhiteSpace(groupUUID)) {
                hadUngroupedPhoto = true;
                continue;
            }
            // Several photos share one group, so each group's JSON is fetched once.
            if (groupUUIDAndJsonMap.containsKey(groupUUID)) continue;
            groupUUIDAndJsonMap.put(groupUUID, mState.getResultJson(groupUUID));
        }

        // This is empty when no current photo has a group, for example when every upload or poll
        // failed; doInBackground then returns null.
        if (groupUUIDAndJsonMap.isEmpty()) {
            LogEx.w(TAG, "getOcrResultByGroupUploadMode_mergeOcrResult groupUUIDAndJsonMap为空 应该是整体识别失败的情况 ",
                    "totalUUID=", totalUUID, "totalPhotoSize=", lastPhotos.size());
            return null;
        }
        if (groupUUIDAndJsonMap.size() == 1) {
            Map.Entry<String, String> entry = groupUUIDAndJsonMap.entrySet().iterator().next();
            String groupUUID = entry.getKey();
            String groupJson = entry.getValue();
            if (groupUUID.equals(totalUUID)) {
                WaiQinOcrRequestResult ocrResult = JsonUtils.fromJson(groupJson, WaiQinOcrRequestResult.class);
                // If the stored JSON does not parse, the code falls through to the manual merge
                // below, which skips that group.
                if (ocrResult != null) {
                    ocrResult.JSON = groupJson;
                    return ocrResult;
                } else {
                    LogEx.w(TAG, "getOcrResultByGroupUploadMode_mergeOcrResult json序列化异常",
                            "totalUUID=", totalUUID, "groupUUID=", groupUUID,
                            "totalPhotoSize=", lastPhotos.size(),
                            "groupPhotoSize=", mState.getUploadPhotoCount(groupUUID),
                            "json=", groupJson);
                }
            } else {
                LogEx.w(TAG, "getOcrResultByGroupUploadMode_mergeOcrResult 居然出现了只有1组,但是组UUID和TotalUUID不一致的情况!以防万一,还是进行手工合并后返回",
                        "totalUUID=", totalUUID, "groupUUID=", groupUUID,
                        "totalPhotoSize=", lastPhotos.size(),
                        "groupPhotoSize=", mState.getUploadPhotoCount(groupUUID));
            }
        }

        WaiQinOcrRequestResult resultData = new WaiQinOcrRequestResult();
        // "0" matches the success code that getUploadResultOnline checks on submit replies.
        resultData.return_code = "0";
        WaiQinOcrRequestResultParameters responseData = new WaiQinOcrRequestResultParameters();
        resultData.mResponseData = responseData;
        responseData.state = "1";
        responseData.aiResults = getOcrResultByGroupUploadMode_mergeOcrResult_getValidAiResultList(totalUUID, lastPhotoPaths, groupUUIDAndJsonMap);
        // response_data is serialized before JSON is built, so the JSON string carries the merged
        // results for later parsing.
        resultData.response_data = JsonUtils.toJson(responseData);
        resultData.JSON = JsonUtils.toJson(resultData);
        // Cached under totalUUID only when every photo belongs to a group, so the next run with
        // the same photo set reads this merged JSON directly and photos without a group are retried.
        if (!hadUngroupedPhoto) mState.setResultJson(totalUUID, resultData.JSON);
        return resultData;
    }

    /**
     * Parses each group's stored JSON, skips groups that are missing, in error or still waiting,
     * and keeps only per-image results whose photo is still in the current set. A group is counted
     * invalid when none of its images remain.
     */
    private ArrayList<WaiQinOcrRequestResultParameters.AiResult> getOcrResultByGroupUploadMode_mergeOcrResult_getValidAiResultList(String totalUUID, Collection<String> lastPhotoPaths, Map<String, String> groupUUIDAndJsonMap) {
        ArrayList<WaiQinOcrRequestResultParameters.AiResult> results = new ArrayList<>();
        int validSize = 0;
        int invalidSize = 0;
        for (Map.Entry<String, String> entry : groupUUIDAndJsonMap.entrySet()) {
            WaiQinOcrRequestResult groupResultData = JsonUtils.fromJson(entry.getValue(), WaiQinOcrRequestResult.class);
            if (groupResultData == null || groupResultData.isHadError() || groupResultData.isNeedWaiting()) {
                LogEx.d(TAG, "getOcrResultByGroupUploadMode_mergeOcrResult_getMergeResponseData", "已忽略该组有问题的OCR结果",
                        "totalImageUUID=", totalUUID, "groupUUID=", entry.getKey(), "json=", entry.getValue());
                continue;
            }

            Iterator<WaiQinOcrRequestResultParameters.AiResult> iterator = groupResultData.getResponseData().getAiResults().iterator();
            while (iterator.hasNext()) {
                WaiQinOcrRequestResultParameters.AiResult aiResult = iterator.next();
                // Upload URLs are the host plus getOriginalPath4save(), so removing the host gives
                // back the path compared here. Example: a group uploaded with three photos, one
                // later removed, contributes two results.
                String imageServerPathSuffix = aiResult.imageUrl.replace(CM01_LesseeCM.getImageServerHost(), "");
                if (!lastPhotoPaths.contains(imageServerPathSuffix)) {
                    iterator.remove();
                }
            }
            if (groupResultData.getResponseData().getAiResults().isEmpty()) {
                invalidSize++;
            } else {
                validSize++;
                results.addAll(groupResultData.getResponseData().getAiResults());
            }
        }
        LogEx.d(TAG, "getOcrResultByGroupUploadMode_mergeOcrResult_getMergeResponseData", "合并结束",
                "totalImageUUID=", totalUUID, "尚存图片数量=", lastPhotoPaths.size(),
                "分批分组数量=", groupUUIDAndJsonMap.size(), "有效分组数量=", validSize,
                "空分组数量=", invalidSize, "有效识别照片数量=", results.size());
        return results;
    }

    @Nullable
    private WaiQinOcrRequestResultData getUploadResult(String imageUUID, List<PhotoPanelEntity> lastPhotos) throws Exception {
        String preResponseId = mState.getResponseIdByImageUUID(imageUUID);
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(preResponseId)) {
            LogEx.d(TAG, "拿到上次缓存的上传结果", "imageUUID=", imageUUID, "responseId=", preResponseId);
            return new WaiQinOcrRequestResultData(preResponseId);
        }

        return getUploadResultOnline(imageUUID, lastPhotos);
    }

    @Nullable
    private WaiQinOcrRequestResultData getUploadResultOnline(String imageUUID, List<PhotoPanelEntity> lastPhotos) throws Exception {
        if (!NetUtils.checkNetworkIsAvailable(mContext)) {
            ToastEx.show(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            return null;
        }

        updateProgressDialogMessage("上传照片中……");
        WaiQinOcrRequestParams postObj = getUploadResultOnline_getPostObj(lastPhotos);
        String request = JsonUtils.toJson(postObj);
        // Records the full list size, including photos that getUploadResultOnline_getPostObj skips
        // for having no original path.
        mState.setUploadPhotoCount(imageUUID, lastPhotos.size());
        mState.setUploadRequestJson(imageUUID, request);

        mState.setUploadStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
        long subStartTime = SystemClock.elapsedRealtime();
        String url = WaiQinOcrApiConfig.getRequestUrl4Submit(request, mVisitId);
        String result = NetUtils.postWithString(url, request, false,
                new String[][]{{"content-type", "application/json"}});
        mState.setUploadEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
        LogEx.d(TAG, "上传照片", "数量=", lastPhotos.size(),
                "总耗时=", SystemClock.elapsedRealtime() - startTime, "网络发送耗时=", SystemClock.elapsedRealtime() - subStartTime);
        LogEx.d(TAG, "上传照片", "上传数据=", request.length(), request);
        LogEx.d(TAG, "上传照片", "上传结果=", result.length(), result);
        mState.setUploadResultJson(imageUUID, result);
        WaiQinOcrSubmitResult submitResult = JsonUtils.fromJson(result, WaiQinOcrSubmitResult.class);
        if (submitResult == null) {
            LogEx.w(TAG, "AI公司服务器返回的JSON格式有误 submitResult == null");
            ToastEx.showLong(TextUtils.getString(R.string.p1467));
        } else if (!"0".equalsIgnoreCase(submitResult.return_code)
                || submitResult.getResponseData() == null
                || TextUtils.isEmptyOrOnlyWhiteSpace(submitResult.getResponseData().bizId)) {
            LogEx.w(TAG, "上传照片到AI公司后,AI公司返回了:处理失败的结果!",
                    "序列化结果=", JsonUtils.toJson(submitResult));
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1466), submitResult.return_code, submitResult.return_msg));
        } else {
            // Storing bizId under the UUID is what lets getUploadResult skip this upload next
            // time.
            mState.setResponseIdByImageUUID(imageUUID, submitResult.getResponseData().bizId);
            if (NetUtils.getDebugMode())
                LogEx.d(TAG, "网络请求监测", "序列化结果=", JsonUtils.toJson(submitResult));
            return submitResult.getResponseData();
        }
        return null;
    }

    /**
     * Each photo with an original path is sent as its image UUID plus full server URL. That UUID
     * is the same value later matched against thirdImageId.
     */
    private WaiQinOcrRequestParams getUploadResultOnline_getPostObj(List<PhotoPanelEntity> lastPhotos) {
        WaiQinOcrRequestParams postObj = new WaiQinOcrRequestParams(mVisitId, mArgs.getCustomerID(), mAiOcrType);
        for (PhotoPanelEntity photoPanelEntity : lastPhotos) {
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(photoPanelEntity.getOriginalPath())) {
                String imageUUID = AI_OCR_StateManager.getImageUUID(photoPanelEntity);
                postObj.images.add(new WaiQinOcrRequestImageData(imageUUID, CM01_LesseeCM.getImageServerHost() + photoPanelEntity.getOriginalPath4save()));
            }
        }
        return postObj;
    }

    @Override
    public void onHandledKnownNetworkException(Exception e, CharSequence baseMessageForShowUser, CharSequence message) {
        ToastEx.makeTextAndShowLong(baseMessageForShowUser);
    }

    @Override
    protected void onPostExecute(AI_OCR_Result result) {
        try {
            if (mListener != null) mListener.onAiOcrFinished(result != null ? result : new AI_OCR_Result(mAiOcrType));
        } catch (Exception e) {
            LogEx.e("AsyncGetInterface", e);
            ToastEx.makeTextAndShowLong(String.format("OCR结果回调出现未知异常:%s", e.getMessage()));
        } finally {
            try {
                // The catch also absorbs a null dialog, if onPreExecute never ran.
                mProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        //将progressDialog只显示消息（无进度），直到结束
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(TextUtils.getString(R.string.j1035));
        mProgressDialog.setMessage(TextUtils.getString(R.string.f1006));
        // Not cancelable and without a cancel listener, so the dialog blocks the screen until
        // onPostExecute dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(null);
        mProgressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (mProgressDialog == null) return;
        if (values.length == 1) mProgressDialog.setMessage(values[0]);
    }

    /**
     * Background steps call this to relay status text through publishProgress, which arrives in
     * onProgressUpdate as a single value.
     */
    protected final void updateProgressDialogMessage(String message) {
        super.publishProgress(message);
    }

}
