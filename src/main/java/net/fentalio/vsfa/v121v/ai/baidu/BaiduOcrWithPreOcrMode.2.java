package net.fentalio.vsfa.v121v.ai.baidu;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.AiOnServerManager;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;
import org.json.JSONObject;

public class BaiduOcrWithPreOcrMode {
    private static final String TAG;

    private final int mAiOcrType;
    private final AI_OCR_StateManager.VisitState mState;
    private final AI_OCR_Args mAiOcrArgs;

    /**
     * 后台识别任务：每张照片发起一次OCR请求，合并结果，计算排面并保存。
     */
    public static class RequestResultAsyncTask extends ParallelAsyncTask<PhotoPanelEntity, String, AI_OCR_Result>
    {
        private JSONObject mMergedOcrResultObj;
        private final long mStartTime;
        private final WeakReference<Context> mContextRef;
        private final AI_OCR_StateManager.VisitState mState;
        private final AI_OCR_Args mAiOcrArgs;
        private final int mAiOcrType;
        private boolean mNeedReSave2DbWhenHadSimilarResult;
        /**
         * Read once, when the task is created, so a settings change during a run does not affect
         * it.
         */
        private final boolean isCountPaiMianLayerCompleteOnly = AI_OCR_Manager.isEnableCountPaiMianLayerCompleteOnly();
        private final List<Rect> mTheSameItemLocationRectList = new ArrayList<>();
        private final Map<String/*mPaiMianVerN*/, String/*mPaiMianFilePath*/> mPaiMianVerNAndFilePathMap = new LinkedHashMap<>();
        private final Map<String/*CprName*/, Integer/*数量*/> mPaiMianCprNameAndCountMap = new HashMap<>();
        private final Map<String/*Ms420Id*/, Integer/*数量*/> mPaiMianOfMs420IdAndCountMap = new HashMap<>();
        private final Map<String/*mPaiMianVerN*/, Map<String/*BoxName*/, List<Rect>>> mPaiMianVerNAndBoxNameAndRectListMap = new HashMap<>();
        /**
         * Set by the first photo whose shelf is incomplete.
         */
        private boolean mIsHadPhotoUnJoint = false;//是否存在无法完整拼接的照片
        private boolean mIsGetOcrResultJsonOnlyMode = false;
        /** true = 无视设置，强制进行排面计算 */
        private boolean mIsForcePhotomosaicMode = false;

        /**
         * Sends one OCR request per photo in parallel, merges the results in photo order,
         * calculates shelf counts and saves. Returns null when the context is gone or anything
         * throws. State set before the failure, such as the start time and the last photos, is
         * kept.
         */
        @Override
        protected AI_OCR_Result doInBackground(PhotoPanelEntity... photoPanelEntity) {
            try {
                Context context0 = mContextRef.get();
                // The context is needed for the DB save, so without it nothing is requested or
                // recorded.
                if (context0 == null) {
                    return null;
                }

                List<PhotoPanelEntity> photoList = Arrays.asList(photoPanelEntity);

                AI_OCR_StateManager.getIndexStateSingleInstance().addVisitId(mAiOcrArgs.getVisitId(), mAiOcrType);
                String imageUUID4BatchMode = AI_OCR_StateManager.getImageUUID4BatchMode(photoList, null);
                mState.setLastOcrPhotos(photoList);
                mState.setPhotosByImageUUID(imageUUID4BatchMode, photoList);
                //当OCR开始时，就保存本次识别的开始时间
                LogEx.d(TAG, "照片数量=", photoList.size(), "totalImageListUUID=", imageUUID4BatchMode, mAiOcrArgs.getVisitId(), mAiOcrType);
                // The start time is only written when empty, so a repeated run for the same photo
                // set keeps the first start time.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrStartTime(imageUUID4BatchMode))) {
                    mState.setOcrStartTime(imageUUID4BatchMode, VSfaInnerClock.getCurrentDateTime4DB());
                }

                List<BaiduOcrWithPreOcrModeRequestResultCallable> tasks = new ArrayList<>(photoList.size());
                for (PhotoPanelEntity photoPanelEntity1 : photoList) {
                    tasks.add(new BaiduOcrWithPreOcrModeRequestResultCallable(
                            photoList,
                            photoPanelEntity1,
                            mState,
                            mAiOcrArgs,
                            mIsGetOcrResultJsonOnlyMode
                    ));
                }

                Map<String, JSONObject> mapIndex2ResponseObj = new LinkedHashMap<>();
                Map<String, String> mapIndex2ImageUUID = new LinkedHashMap<>();
                //类型7的特殊字段数据
                Map<String, Map<String, BigDecimal>> mSevenTeChenDataForSimilarMode = new HashMap<>();
                AI_OCR_Result totalResult = new AI_OCR_Result(mAiOcrType);
                totalResult.setImageUUID(imageUUID4BatchMode);
                StringBuilder sbMergeResponseId = new StringBuilder();
                List<Future<AI_OCR_Result>> futures = AI_OCR_Manager.getAiOcrThreadPool()
                        .invokeAll(tasks, getCurrentTimeout(), TimeUnit.MILLISECONDS);

                boolean zaoDianIsError = false;
                boolean zaoDianIsHadPaiMianTags = false;
                boolean zaoDianIsHadNon6PaiMianTags = false;
                // invokeAll returns futures in the same order as tasks, and tasks were built in
                // photoList order, so index maps each future back to its photo.
                for (int index = 0; index < futures.size(); index++)
                {
                    //结果与传入的照片数组下标对应
                    PhotoPanelEntity photo = photoList.get(index);
                    String photoUUID = AI_OCR_StateManager.getImageUUID(photo);
                    Future<AI_OCR_Result> task = futures.get(index);
                    // When the timeout passes, invokeAll cancels every task that has not finished,
                    // so a cancelled future means this photo timed out.
                    if (task.isCancelled()) {
                        totalResult.addError(photo.getOriginalPath(), "识别超时");
                        int currentTimeout = getCurrentTimeout();
                        // The timeout is in milliseconds but the message shows seconds, e.g. 30000
                        // becomes 30.
                        String errorMessage = String.format(TextUtils.getString(R.string.z1151), currentTimeout / 1000);
                        mState.setPreResponseExceptionByImageUUID(photoUUID, errorMessage);
                        LogEx.w(TAG, "超时阀值已到!", "强制结束", "耗时(毫秒)=",
                                SystemClock.elapsedRealtime() - mStartTime,
                                "mPhotoEntity=", photo.getOriginalFileNameWithoutExtension()
                        );
                    } else {
                        mState.setPreResponseExceptionByImageUUID(photoUUID, null);
                        // A failed callable makes get() throw; the outer catch then returns null
                        // for the whole batch, even if other photos succeeded.
                        AI_OCR_Result thisResult = task.get();
                        JSONObject resultObj;
                        if (!mIsGetOcrResultJsonOnlyMode && mAiOcrType == 14) {
                            //使用缓存的识别结果JSON
                            String jsonString = mState.getCachedResponseJson4TypeTeChenOf6(photoUUID);
                            resultObj = TextUtils.isEmptyOrOnlyWhiteSpace(jsonString) ? null : new JSONObject(jsonString);
                            // Keys are 1-based photo positions as strings, and LinkedHashMap keeps
                            // photo order. For type 14 the JSON comes from the state cache, not
                            // from thisResult, and a null value is stored when nothing is cached.
                            mapIndex2ResponseObj.put(String.valueOf(index + 1), resultObj);
                        } else {
                            resultObj = thisResult.getResponseJsonObject();
                            mapIndex2ResponseObj.put(String.valueOf(index + 1), resultObj);
                        }
                        mapIndex2ImageUUID.put(String.valueOf(index + 1), photoUUID);
                        if (!mIsGetOcrResultJsonOnlyMode && AI_OCR_Manager.isTakePhotoIsUseBaiduCameraPhotomosaic(mAiOcrType) && isCountPaiMianLayerCompleteOnly) {
                            if (null == resultObj) {
                                // A null response skips only this photo; it does not set the
                                // incomplete-shelf flag.
                                LogEx.w(TAG, photo.getOriginalFileNameWithoutExtension(), mAiOcrType, "居然无法正常获取SKU识别的结果jsonObject6=null,已经忽略排面计算");
                            } else {
                                // optInt gives 0 when the field is missing, so a response without
                                // layer_complete counts as an incomplete shelf.
                                boolean layer_complete = resultObj.optInt("layer_complete") == 1;//货架是否拍摄完整
                                if (!layer_complete) {
                                    LogEx.w(TAG, photo.getOriginalFileNameWithoutExtension(), "货架拍摄!不!完整!!!");
                                    // The flag is never reset, so every later photo in this batch
                                    // is left out of the count. Photos already counted before it
                                    // keep their counts.
                                    mIsHadPhotoUnJoint = true;
                                    totalResult.addError(photo.getOriginalPath(), "货架拍摄不完整");
                                } else if (mIsHadPhotoUnJoint) {
                                    LogEx.w(TAG, photo.getOriginalFileNameWithoutExtension(), "上张图片无法正常拼接上,则后面的图片都不再计算排面.");
                                } else {
                                    doInBackground_calcPaiMianWithManualJoint2(index, photo, resultObj);
                                }
                            }
                        }
                        // Every id gets a leading comma; the first one is removed after the loop,
                        // e.g. ",a,b" becomes "a,b".
                        sbMergeResponseId.append(',').append(thisResult.getResponseId());

                        if (!mIsGetOcrResultJsonOnlyMode && mAiOcrType == 14) {
                            Map<String, ArrayList<String>> errors = thisResult.getErrors();
                            for (Map.Entry<String, ArrayList<String>> arrayListEntry : errors.entrySet()) {
                                // Any ZaoDianError in any photo turns off the all-photos check
                                // after the loop.
                                if (!zaoDianIsError && "ZaoDianError".equals(arrayListEntry.getKey())) {
                                    zaoDianIsError = true;
                                }
                                for (String s : arrayListEntry.getValue()) {
                                    // Errors are appended one by one so that equal keys from
                                    // different photos do not overwrite each other.
                                    totalResult.addError(arrayListEntry.getKey(), s);//逐条追加，保证每个文件的错误都保留
                                }
                            }
                            // These flags only go from false to true, so one matching photo is
                            // enough.
                            if (!zaoDianIsHadPaiMianTags) {
                                zaoDianIsHadPaiMianTags = thisResult.getTags("存在拉面范类").size() > 0;
                            }
                            if (!zaoDianIsHadNon6PaiMianTags) {
                                zaoDianIsHadNon6PaiMianTags = thisResult.getTags("存在至少1[非拉面范]类").size() > 0;
                            }
                        } else {
                            // putAll replaces existing keys, so for other types a later photo's
                            // errors under the same key replace an earlier photo's.
                            totalResult.getErrors().putAll(thisResult.getErrors());
                        }
                        AI_OCR_Result.mergeResult2total(mAiOcrType, totalResult, thisResult);
                        if (!mIsGetOcrResultJsonOnlyMode && mAiOcrType == 7) {
                            processWhenIs7TeChen(totalResult, thisResult, mSevenTeChenDataForSimilarMode);
                        }
                    }
                }

                if (!mIsGetOcrResultJsonOnlyMode && mAiOcrType == 14 && !zaoDianIsError) {
                    ZaoDian.checkZaoDianAllPhotosIsOk(TAG, totalResult, zaoDianIsHadPaiMianTags, zaoDianIsHadNon6PaiMianTags);
                }

                if (sbMergeResponseId.length() > 0) {
                    sbMergeResponseId.deleteCharAt(0);  //将最前面的多余的逗号去掉
                }
                totalResult.setResponseId(sbMergeResponseId.toString());

                doInBackground_calcPaiMian(imageUUID4BatchMode, mapIndex2ResponseObj, mapIndex2ImageUUID, totalResult);
                if (!mIsGetOcrResultJsonOnlyMode && mAiOcrType == 7) {
                    if (mAiOcrArgs.getIsZhanShouMode()) {
                        processWhenIs7TeChen_ZhanShouMode(totalResult);
                    } else {
                        processWhenIs7TeChen_OtherMode(totalResult);
                    }
                }

                LogEx.d(TAG, "总的网络请求耗时监测", "总耗时(毫秒)=", SystemClock.elapsedRealtime() - mStartTime);
                if (totalResult.getErrors().size() > 0) {
                    LogEx.w(TAG, "总的识别结果", "错误详情=", totalResult.getErrorsLogInfo());
                }
                if (!mIsGetOcrResultJsonOnlyMode && mAiOcrType == 14) {
                    ZaoDian.saveResult2DB(mState, imageUUID4BatchMode, totalResult);
                }

                mState.setLastTotalAiOcrResult(totalResult);

                // The first run that finishes records the end time and saves. Later runs save
                // again only when the DB has no auto-score cache or a similar-result save was
                // requested.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrEndTime(imageUUID4BatchMode))) {
                    mState.setOcrEndTime(imageUUID4BatchMode, VSfaInnerClock.getCurrentDateTime4DB());
                    LogEx.d(TAG, "save2db4Baidu", "OcrEndTimeIsEmpty");
                    if (!mIsGetOcrResultJsonOnlyMode) {
                        AI_OCR_DAO.save2db4Baidu(context0, mAiOcrArgs.getVisitId(), mAiOcrType, mState, photoList, totalResult, mAiOcrArgs.getCPRItemID(), mAiOcrArgs.getFkId(), mAiOcrArgs.getFkTableKey(), mSevenTeChenDataForSimilarMode);
                    }
                } else if (!mIsGetOcrResultJsonOnlyMode && AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB(mAiOcrArgs.getVisitId(), mAiOcrType)) {
                    LogEx.d(TAG, "save2db4Baidu", "HadNoAutoScoreCachedInfoInDB");
                    AI_OCR_DAO.save2db4Baidu(context0, mAiOcrArgs.getVisitId(), mAiOcrType, mState, photoList, totalResult, mAiOcrArgs.getCPRItemID(), mAiOcrArgs.getFkId(), mAiOcrArgs.getFkTableKey(), mSevenTeChenDataForSimilarMode);
                } else if (!mIsGetOcrResultJsonOnlyMode && mNeedReSave2DbWhenHadSimilarResult) {
                    LogEx.d(TAG, "save2db4Baidu", "NeedReSave2DbWhenHadSimilarResult");
                    AI_OCR_DAO.save2db4Baidu(context0, mAiOcrArgs.getVisitId(), mAiOcrType, mState, photoList, totalResult, mAiOcrArgs.getCPRItemID(), mAiOcrArgs.getFkId(), mAiOcrArgs.getFkTableKey(), mSevenTeChenDataForSimilarMode);
                }
                if (!mIsGetOcrResultJsonOnlyMode) {
                    if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOnServerManagerAsync", true)) {
                        // The upload runs on its own thread so that it does not delay returning
                        // the result.
                        new Thread(() -> {
                            AiOnServerManager.onAiOcrSuccess(mAiOcrArgs, mMergedOcrResultObj, photoList, mapIndex2ResponseObj);
                        }).start();
                    } else {
                        AiOnServerManager.onAiOcrSuccess(mAiOcrArgs, mMergedOcrResultObj, photoList, mapIndex2ResponseObj);
                    }
                }
                return totalResult;
            } catch (Exception e) {
                LogEx.w(TAG, "RequestResultAsyncTask.Exception=", e);
                return null;
            }
        }

        /**
         * Fills the shelf-count maps for this batch and writes them into mState. They are only
         * written when the calculation finishes without the early return.
         */
        private void doInBackground_calcPaiMian(String imageUUID,
                                                Map<String, JSONObject> mapIndex2ResponseObj,
                                                Map<String, String> mapIndex2ImageUUID,
                                                AI_OCR_Result totalResult) {
            // Runs only when forced or when the photomosaic camera is used for this type.
            if (this.mIsForcePhotomosaicMode || AI_OCR_Manager.isTakePhotoIsUseBaiduCameraPhotomosaic(mAiOcrType)) {
                long start = SystemClock.elapsedRealtime();
                //先置空，以达到复位的目的
                mState.setPaiMianVerNAndFilePathMap(null);
                mState.setPaiMianVerNAndBoxNameAndRectListMap(null);
                mState.setPaiMianCprNameAndCountMapAndNoCommit(null);
                mState.setTheSameItemLocationRectListAndNoCommit(null);

                if (!this.mIsForcePhotomosaicMode && isCountPaiMianLayerCompleteOnly) {
                    // Each Ms420Id count is converted to shelf units using that item's config
                    // value. It is added to the value already in totalResult for its item name, so
                    // ids sharing a name add up. The sum is rounded to one decimal.
                    for (Map.Entry<String, Integer> stringMapEntry : mPaiMianOfMs420IdAndCountMap.entrySet()) {
                        String ms420Id = stringMapEntry.getKey();
                        int value = Utils.obj2int(stringMapEntry.getValue());

                        String cprItemName = getMs420Dao().getCprItemNameByMs420Id(ms420Id);
                        double huoLunCount = Utils.obj2double(getMs420Dao().getConfigByMs420Id(ms420Id));
                        double paiMianCount = Utils.obj2double(totalResult.getString(cprItemName));
                        paiMianCount += processMergedResult_whenIsOk_VisualBbox2PaiMian_covertGuaMianPaiMianCount2HuoJiaCount(value, huoLunCount);
                        totalResult.putString(6, cprItemName, NumberFormatUtils.getRoundPoint(paiMianCount, 1));
                    }
                } else {
                    if (!this.mIsForcePhotomosaicMode && !VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(mAiOcrType)) {
                        LogEx.w(TAG, "设置未启用拼接相机的排面计算");
                        return;
                    }

                    this.processMergedResult(imageUUID, mapIndex2ResponseObj, mapIndex2ImageUUID, totalResult);
                }
                LogEx.w(TAG, "排面计算结果", "耗时=", SystemClock.elapsedRealtime() - start,
                        "mPaiMianVerNAndFilePathMap=", mPaiMianVerNAndFilePathMap.size(),
                        "mPaiMianVerNAndBoxNameAndRectListMap=", mPaiMianVerNAndBoxNameAndRectListMap.size(),
                        "mPaiMianCprNameAndCountMap=", mPaiMianCprNameAndCountMap.size(),
                        "mTheSameItemLocationRectList=", mTheSameItemLocationRectList.size()
                );
                // The maps filled by this task are written back only after the calculation has
                // finished.
                mState.setPaiMianVerNAndFilePathMap(mPaiMianVerNAndFilePathMap);
                mState.setPaiMianVerNAndBoxNameAndRectListMap(mPaiMianVerNAndBoxNameAndRectListMap);
                mState.setPaiMianCprNameAndCountMapAndNoCommit(mPaiMianCprNameAndCountMap);
                mState.setTheSameItemLocationRectListAndNoCommit(mTheSameItemLocationRectList);
            }
        }

    }
}
