package net.fentalio.vsfa.v121v.ai.huawei;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.ParallelAsyncTask4IoWithDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.MS432_AIOCRItemMapEntity;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

/**
 * 华为AI - 批量识别: 照片已由HuaweiOcrManager上传(通道2), 通过服务器接口按场景类型一次识别全部照片
 */
public class HuaweiOcrWithBatchMode extends ParallelAsyncTask4IoWithDialog<String> {
    private static final String TAG = "HuaweiOcrWithBatchMode";
    private final OnAiOcrFinishedListener mListener;
    private final AI_OCR_Args mAiOcrArgs;
    private final AI_OCR_StateManager.VisitState mState;
    private final List<PhotoPanelEntity> mHadTakedPhotos;
    private String mTotalImageListUUID;

    public HuaweiOcrWithBatchMode(@NonNull Context context, @NonNull AI_OCR_Args aiOcrArgs, @NonNull OnAiOcrFinishedListener listener) {
        super(context, "AI识别");
        mAiOcrArgs = aiOcrArgs;
        mListener = listener;
        mState = AI_OCR_StateManager.newVisitStateInstance(context, aiOcrArgs.getVisitId(), aiOcrArgs.getAiOcrType());
        mHadTakedPhotos = aiOcrArgs.getPhotoList();
    }

    @Override
    protected String doInBackground_1_requestData() throws Exception {
        updateWaitingDialogMessage("在线识别中……");
        mTotalImageListUUID = AI_OCR_StateManager.getImageUUID4BatchMode(mHadTakedPhotos, null);
        AI_OCR_StateManager.getIndexStateSingleInstance().addVisitId(mAiOcrArgs.getVisitId(), mAiOcrArgs.getAiOcrType());
        mState.setLastOcrPhotos(mHadTakedPhotos);
        mState.setPhotosByImageUUID(mTotalImageListUUID, mHadTakedPhotos);

        //同一批照片已经识别过的,直接使用缓存的结果
        String json = mState.getResultJson(mTotalImageListUUID);
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(json)) {
            LogEx.i(TAG, "成功拿到缓存后的识别结果", "imageUUID=", mTotalImageListUUID, "JSON.length=", json.length());
            return json;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrStartTime(mTotalImageListUUID))) {
            mState.setOcrStartTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        }
        // Index i of the list is the "index" of photo i in the result.
        String imageServerHost = CM01_LesseeCM.getImageServerHost("2", "MAIN");
        List<String> imageUrlList = new ArrayList<>(mHadTakedPhotos.size());
        for (PhotoPanelEntity photo : mHadTakedPhotos) {
            imageUrlList.add(imageServerHost + photo.getOriginalPath4save());
        }
        mState.setUploadStartTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        mState.setRequestResultStartTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        ApiResponse entity = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("Huawei.OCR.Scene")
                .addRequestParams("SceneType", mAiOcrArgs.getHuaweiSceneType())
                .addRequestParams("ImageUrlList", imageUrlList)
                .request(ApiResponse.class);
        mState.setUploadEndTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        mState.setRequestResultEndTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
        json = entity.Data.JSON;
        HuaweiApiResult apiResult = JsonUtils.fromJson(json, HuaweiApiResult.class);
        if (apiResult != null && TextUtils.isEmptyOrOnlyWhiteSpace(apiResult.error_code) && apiResult.result != null) {
            mState.setResultJson(mTotalImageListUUID, json);
        }
        LogEx.i(TAG, "获取的识别结果=", json == null ? -1 : json.length(), "总的耗时=", SystemClock.elapsedRealtime() - mStartTime, json);
        return json;
    }

    @Override
    protected Boolean doInBackground_2_processResponseData(String json) throws Exception {
        final AI_OCR_Result result = convert2AiOcrResult(JsonUtils.fromJson(json, HuaweiApiResult.class));
        // The first result of a batch is saved; a cached one only when the DB lacks the auto-score info.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrEndTime(mTotalImageListUUID))) {
            mState.setOcrEndTime(mTotalImageListUUID, VSfaInnerClock.getCurrentDateTime4DB());
            AI_OCR_DAO.save2db4HuaweiBatchMode(mContext, mAiOcrArgs, mState, mTotalImageListUUID, result);
        } else if (AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB(mAiOcrArgs.getVisitId(), mAiOcrArgs.getAiOcrType())) {
            AI_OCR_DAO.save2db4HuaweiBatchMode(mContext, mAiOcrArgs, mState, mTotalImageListUUID, result);
        }
        mState.setLastTotalAiOcrResult(result);
        publishProgress(() -> mListener.onAiOcrFinished(result));
        return Boolean.TRUE;
    }

    /**
     * Each recognised product number is turned into its mapped CPR item and value (MS432); the
     * values of one item are merged into a comma list. Every photo gets the boxes found in it.
     */
    @NonNull
    private AI_OCR_Result convert2AiOcrResult(HuaweiApiResult apiResult) {
        final int aiOcrType = mAiOcrArgs.getAiOcrType();
        AI_OCR_Result result = new AI_OCR_Result(aiOcrType);
        if (apiResult == null || TextUtils.isNotEmptyAndNotOnlyWhiteSpace(apiResult.error_code) || apiResult.result == null) {
            String error = apiResult == null ? "AI接口返回的数据格式有误" : String.format("%s(%s)", apiResult.error_msg, apiResult.error_code);
            LogEx.w(TAG, "无法识别出现异常", error);
            for (PhotoPanelEntity photo : mHadTakedPhotos) {
                result.addError(photo.getOriginalPath(), error);
            }
            return result;
        }
        DebugInfoBuilder debugInfo = new DebugInfoBuilder();
        for (PhotoPanelEntity photo : mHadTakedPhotos) {
            mState.setBoxNameAndRectMapByImageUUIDNoCommit(AI_OCR_StateManager.getImageUUID(photo), null);
        }
        for (ImageResult imageResult : apiResult.result) {
            if (imageResult.index < 0 || imageResult.index >= mHadTakedPhotos.size() || imageResult.items == null) {
                continue;
            }
            Map<String, List<Rect>> boxNameAndRectMap = new HashMap<>();
            for (ImageItem item : imageResult.items) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(item.name)) continue;
                if (item.location != null) {
                    List<Rect> rectList = boxNameAndRectMap.get(item.name);
                    if (rectList == null) boxNameAndRectMap.put(item.name, rectList = new ArrayList<>());
                    rectList.add(new Rect(item.location.left, item.location.top, item.location.left + item.location.width, item.location.top + item.location.height));
                }
                KeyValueEntity cprItemNameAndValue = MS432_AIOCRItemMapEntity.DAO.getCPRItemNameAndValueByProductNumber(item.name);
                if (cprItemNameAndValue == null) {
                    debugInfo.append(imageResult.index, "|", item.name, "|", "无法通过MS432获取其映射的指标项名称和值\n");
                    continue;
                }
                String oldValue = result.getString(cprItemNameAndValue.getKey());
                if (TextUtils.isEmptyOrOnlyWhiteSpace(oldValue)) {
                    result.putString(aiOcrType, cprItemNameAndValue.getKey(), cprItemNameAndValue.getValue());
                } else {
                    List<String> oldValueList = new ArrayList<>(Arrays.asList(TextUtils.fastSplit(',', oldValue)));
                    if (!oldValueList.contains(cprItemNameAndValue.getValue())) {
                        oldValueList.add(cprItemNameAndValue.getValue());
                    }
                    result.putString(aiOcrType, cprItemNameAndValue.getKey(), android.text.TextUtils.join(",", oldValueList));
                }
            }
            mState.setBoxNameAndRectMapByImageUUIDNoCommit(AI_OCR_StateManager.getImageUUID(mHadTakedPhotos.get(imageResult.index)), boxNameAndRectMap);
        }
        mState.commit();
        if (debugInfo.length() > 0) {
            LogEx.w(TAG, "解析识别结果", "部分数据有问题", debugInfo);
        }
        return result;
    }

    private static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {}

    private static class ApiResponseData {
        /**
         * 华为AI的原始识别结果(JSON字符串), 解析为HuaweiApiResult
         */
        public String JSON;
    }

    /**
     * 华为AI识别的返回结果(JSON字段里的内容)
     */
    private static class HuaweiApiResult {
        public String error_code;
        public String error_msg;
        public List<ImageResult> result;
    }

    private static class ImageResult {
        public int index;
        public List<ImageItem> items;
    }

    private static class ImageItem {
        public String name;
        public double score;
        public ItemLocation location;
    }

    private static class ItemLocation {
        public int left;
        public int top;
        public int width;
        public int height;
    }
}
