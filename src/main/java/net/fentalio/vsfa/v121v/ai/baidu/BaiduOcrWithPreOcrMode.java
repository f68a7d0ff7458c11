/*
 * Runs OCR for the photos of one visit and one OCR type, giving each photo its own
 * BaiduOcrWithPreOcrModeRequestResultCallable on the shared AI OCR thread pool. A pre-recognition
 * call submits one callable and does not wait for it. RequestResultAsyncTask runs one callable per
 * photo under a single timeout and walks the finished futures in photo order, merging each
 * per-photo AI_OCR_Result into one total. It then derives extra counts from that total: PaiMian
 * counts, either by comparing the edge SKUs of neighbouring photos (manual joint) or from the
 * merged photomosaic result, scene-based indicator counts for type 7, and ZaoDian checks for type
 * 14. Intermediate results, timings and PaiMian maps go into the shared
 * AI_OCR_StateManager.VisitState, the total is saved through AI_OCR_DAO, and the listener gets it
 * in onPostExecute. startRequestResult keeps only the newest task and cancels an earlier
 * unfinished one, whose listener is still called through onCancelled.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import net.fentalio.ai.TakePhotoCheckerUtils;
import net.fentalio.ai.baidu.BaiduCameraStartHelper;
import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS241_PXElement_ProductEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.AiOnServerManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;
import net.fentalio.vsfa.v121v.ai.entity.MS413_CPRItem_AiScene_ProductBelongEntity;
import net.fentalio.vsfa.v121v.ai.entity.MS420_CPRItem_ProductBelong_ConfigEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Baidu OCR helper that starts pre-recognition in the background and requests the recognition results,
 * together with a nested async task that merges and sorts OCR results for shelf and layer photos.
 */
public class BaiduOcrWithPreOcrMode {
    private static final String TAG = "BaiduOcrWithPreOcrMode";

    private final AI_OCR_Args mAiOcrArgs;
    private final int mAiOcrType;
    private final String mVisitId;
    /**
     * Newest task started by startRequestResult. It is kept only so the next call can cancel it
     * while it is still pending or running.
     */
    private RequestResultAsyncTask mLastRequestResultAsyncTask;
    private final Context mContext;
    /**
     * Visit state created once in the constructor. The pre-OCR callables and every
     * RequestResultAsyncTask made by this instance get the same object, so whatever the callables
     * store in it is visible to the task that later reads it.
     */
    private final AI_OCR_StateManager.VisitState mState;

    public BaiduOcrWithPreOcrMode(Context context, @NonNull AI_OCR_Args aiOcrArgs) {
        mContext = context;
        mAiOcrArgs = aiOcrArgs;
        mState = AI_OCR_StateManager.newVisitStateInstance(mContext, aiOcrArgs.getVisitId(), aiOcrArgs.getAiOcrType());
        mAiOcrType = aiOcrArgs.getAiOcrType();
        mVisitId = aiOcrArgs.getVisitId();
    }

    /**
     * 在后台线程池中开始预识别
     */
    public void startPreOcrInBackground(@NonNull List<PhotoPanelEntity> orderPhotos, PhotoPanelEntity mostMatchUploadHash) {

        // The returned Future is dropped, so nothing reports back to this class; the only effects
        // are what the callable does with mState. The target photo here is mostMatchUploadHash,
        // the whole ordered list is passed as well, and the last argument is the same flag
        // RequestResultAsyncTask passes as mIsGetOcrResultJsonOnlyMode.
        AI_OCR_Manager.getAiOcrThreadPool().submit(new BaiduOcrWithPreOcrModeRequestResultCallable(
                orderPhotos, mostMatchUploadHash, mState, mAiOcrArgs, false));
    }

    /**
     * Cleans the photo list, cancels an earlier unfinished request task and starts a new one; its
     * result reaches the listener in onPostExecute. On the early-exit path below, the listener is
     * called directly, before this method returns.
     */
    public void startRequestResult(@Nullable List<PhotoPanelEntity> photosContainsOtherUserHash, @NonNull OnAiOcrFinishedListener listener) {
        // ===== 获取清理后的照片列表
        List<PhotoPanelEntity> orderPhotos = PhotoPanelEntity.getCleanPhotoPanelEntityList(photosContainsOtherUserHash);
        // When cleaning yields null, the visit is removed from the index state and the listener
        // gets an empty result at once. No task is created, and mLastRequestResultAsyncTask keeps
        // its old value. An empty but non-null list still starts a task, with zero photos.
        if (orderPhotos == null) {
            ToastEx.showLong(TextUtils.getString(R.string.p1402));
            AI_OCR_StateManager.getIndexStateSingleInstance().deleteVisitId(mVisitId, mAiOcrType);
            listener.onAiOcrFinished(new AI_OCR_Result(mAiOcrType));
            return;
        }
        // ===== 中止上一次的识别请求任务
        if (mLastRequestResultAsyncTask != null && mLastRequestResultAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(true) can interrupt the old task while it waits in invokeAll, and its catch
            // then returns null. That task ends in onCancelled, which forwards to onPostExecute,
            // so its own listener still receives an empty result and its dialog is dismissed.
            mLastRequestResultAsyncTask.cancel(true);
        }
        mLastRequestResultAsyncTask = new RequestResultAsyncTask(mContext, mState, mAiOcrArgs, listener);
        // The photos go in as varargs, and doInBackground wraps them with Arrays.asList, so result
        // indices follow this array's order.
        mLastRequestResultAsyncTask.execute(orderPhotos.toArray(new PhotoPanelEntity[0]));
    }

    /**
     * One request run: it shows a progress dialog the user cannot dismiss, runs one callable per
     * photo under a shared timeout, merges their results, computes PaiMian and scene counts in
     * doInBackground, then reports to the listener. The map and list fields are accumulators
     * filled during doInBackground and published to mState by doInBackground_calcPaiMian. Nothing
     * in this class clears them between runs. getOcrResultJsonOnlySync reuses the same path
     * synchronously with the saving and type-specific steps switched off.
     */
    public static class RequestResultAsyncTask extends ParallelAsyncTask<PhotoPanelEntity, String, AI_OCR_Result> {
        private static final int DEFAULT_TIMEOUT = 10 * 1000;
        /**
         * Stays null when the context was already gone in onPreExecute; onProgressUpdate and
         * onPostExecute check for that.
         */
        @Nullable
        private ProgressDialog mProgressDialog;
        /**
         * Held weakly so a queued or long-running task does not keep the context alive. Once the
         * context has been collected, onPreExecute shows nothing and doInBackground returns null.
         */
        private final WeakReference<Context> mContextRef;
        private final AI_OCR_StateManager.VisitState mState;
        private final AI_OCR_Args mAiOcrArgs;
        private final int mAiOcrType;
        private final OnAiOcrFinishedListener mListener;
        /**
         * Taken at construction, not when execution starts, so the timing logs include any time
         * the task waited before doInBackground began.
         */
        private final long mStartTime;
        /**
         * Read once per task. When true and the OCR type uses the photomosaic camera, PaiMian is
         * counted photo by photo with the manual joint comparison instead of from the merged
         * result.
         */
        private final boolean isCountPaiMianLayerCompleteOnly = AI_OCR_Manager.isEnableCountPaiMianLayerCompleteOnly();
        /**
         * Set only by processMergedResult when the merged JSON is not blank. Otherwise it stays
         * null and is passed as null to AiOnServerManager.
         */
        private JSONObject mMergedOcrResultObj;
        /**
         * When true (the default), product numbers whose SKU flag value is "0" are left out of
         * PaiMian counting. Read once per task from the main-server config.
         */
        private final boolean OnlySkuIsPaiMian = CM01_LesseeCM.getBoolOnlyFromMainServer("BaiduOcr.OnlySkuIsPaiMian", true);
        /**
         * Rects of boxes treated as duplicates across photos. These are the overlap SKUs deducted
         * by the manual joint and the boxes marked if_filter in the merged result. Published to
         * mState as the same-item rect list.
         */
        private final List<Rect> mTheSameItemLocationRectList = new ArrayList<>();
        /**
         * Version key (for example "ver_0") to image path, in insertion order. It is also the set
         * of earlier images the similarity check compares a new image against.
         */
        private final Map<String, String> mPaiMianVerNAndFilePathMap = new LinkedHashMap<>();
        /**
         * PaiMian counter per category name, keyed by the category value plus "排面". A counted box
         * raises the counter of its category and of every ancestor of it.
         */
        private final Map<String, Integer> mPaiMianCprNameAndCountMap = new HashMap<>();
        private final Map<String, BigInteger> mImageAbsolutePathAndHashMap = new HashMap<>();// 缓存图片绝对路径和其对应得HASH值
        private ProductPinLeiOrFenLeiEntity.Dao mPinLeiDAO;
        private MS420_CPRItem_ProductBelong_ConfigEntity.DAO ms420Dao;
        private List<String> mValidMaLiCprItemNameList;
        private List<String> mMaLiProductNumberListOfPiFa;
        private List<String> mMaLiProductNumberListOfXunWeiChina;
        /**
         * ms420 id to the number of counted PaiMian boxes whose brand maps to that id. It is later
         * converted to shelf counts by covertGuaMianPaiMianCount2HuoJiaCount.
         */
        private final Map<String, Integer> mPaiMianOfMs420IdAndCountMap = new HashMap<>();
        /**
         * Version key to box name to the rects drawn for that image. Each version gets its own
         * inner map on first use.
         */
        private final Map<String, Map<String, List<android.graphics.Rect>>> mPaiMianVerNAndBoxNameAndRectListMap = new HashMap<>();
        /**
         * Read once per task. It selects the check in
         * doInBackground_calcPaiMianWithManualJoint_IsCanNotJoint and the edge list deducted in
         * removeTheSame. Only the four values handled there are accepted; any other value stops
         * PaiMian counting at the second photo.
         */
        private final String CALC_PAIMIAN_COMPARE_MODE = CM01_LesseeCM.getValueOnlyFromMainServer("CalcPaiMianWithManualJointCompareMode", "完全一致");

        public RequestResultAsyncTask(Context context, AI_OCR_StateManager.VisitState state, AI_OCR_Args aiOcrArgs, @NonNull OnAiOcrFinishedListener listener) {
            mContextRef = new WeakReference<>(context);
            mState = state;
            mAiOcrArgs = aiOcrArgs;
            mAiOcrType = aiOcrArgs.getAiOcrType();
            mListener = listener;
            mStartTime = SystemClock.elapsedRealtime();
        }

        // 左右匹配的阈值
        private Double mPaiMianSimilarResultThreshold;
        // 有相似结果时是否需要重新保存到数据库
        private boolean mNeedReSave2DbWhenHadSimilarResult;
        /**
         * SKU boxes in the left edge column of the photo being checked. Joint2 sets it only for
         * photos after the first.
         */
        private List<JSONObject> mLastPhotoLeftSkuList;
        /**
         * SKU boxes in the right edge column of the last photo that was counted; the next photo's
         * left column is compared against it.
         */
        private List<JSONObject> mLastPhotoRightSkuList;
        /**
         * Sticky flag. Once a photo cannot be joined (missing results, incomplete layer or failed
         * comparison), every later photo of this run skips the manual joint count.
         */
        private boolean mIsHadPhotoUnJoint = false;
        /**
         * Set only by getOcrResultJsonOnlySync. When true, the type-7 and type-14 steps, the DB
         * saves, the server notification and the manual joint are skipped, and the cached type-14
         * JSON is not substituted.
         */
        private boolean mIsGetOcrResultJsonOnlyMode = false;
        /**
         * Set only by getOcrResultJsonOnlySync. It forces doInBackground_calcPaiMian into the
         * merged-result path whatever the photomosaic settings are.
         */
        private boolean mIsForcePhotomosaicMode = false;
        /**
         * -1 means the timeout has not been read yet; see getCurrentTimeout.
         */
        private int mCurrentTimeout = -1;

        /**
         * Finds the box with the smallest left edge and the box with the largest right edge (left
         * + width); entries without an object or a location are skipped, and on a tie the first
         * box wins. For boxes at left=10,width=50 and left=40,width=100, index 0 is the first box
         * and index 1 is the second (right edge 140 > 60). A null or empty array, or one with no
         * usable box, gives two nulls, and a box whose right edge is not above 0 is never picked
         * as the right one.
         */
        @NonNull
        private static JSONObject[] doInBackground_calcPaiMianWithManualJoint2_getLeftAndRightResult(JSONArray results) {
            if (results == null || results.length() == 0) return new JSONObject[2];
            JSONObject leftResult = null, rightResult = null;
            int leftResultLocation = Integer.MAX_VALUE, rightResultLocation = 0, i;
            JSONObject item;
            JSONObject location;
            for (i = 0; i < results.length(); i++) {
                item = results.optJSONObject(i);
                if (item == null) {
                    LogEx.d(TAG, "result == null", i);
                    continue;
                }
                location = item.optJSONObject("location");
                if (location == null) {
                    LogEx.d(TAG, "location == null", i);
                    continue;
                }
                int left = location.optInt("left");
                if (left < leftResultLocation) {
                    leftResult = item;
                    leftResultLocation = left;
                }
                int right = left + location.optInt("width");
                if (right > rightResultLocation) {
                    rightResult = item;
                    rightResultLocation = right;
                }
            }
            return new JSONObject[]{leftResult, rightResult};
        }

        /**
         * Linear scan that is true when any element's "name", read with valueOfNoNull, equals
         * skuName; a null or empty list gives false. Only presence is checked, so duplicate names
         * in either list are not counted.
         */
        private boolean containsName(@Nullable List<JSONObject> AiAnalyseResultList, @NonNull String skuName) {
            if (AiAnalyseResultList == null || AiAnalyseResultList.size() == 0) return false;
            for (int i = 0; i < AiAnalyseResultList.size(); i++) {
                if (skuName.equals(TextUtils.valueOfNoNull(AiAnalyseResultList.get(i).opt("name"))))
                    return true;
            }
            return false;
        }

        /**
         * For one shelf, collects the SKU boxes of the first column (isRight false) or the last
         * column (isRight true) in every layer of the tree built by
         * doInBackground_calcPaiMianWithManualJoint_BuildShelfInfoTree. Layer and column maps
         * there are TreeMaps, so keys ascend and the chosen column is the smallest or largest
         * sku_sn index. iRow must be a shelf present in resultArray. The StringBuilder only feeds
         * the log and does not change the returned list.
         */
        @NonNull
        private static List<JSONObject> doInBackground_calcPaiMianWithManualJoint_getSkuList(
                PhotoPanelEntity info, Map<Integer, Map<Integer, Map<Integer, List<JSONObject>>>> resultArray, int iRow, boolean isRight
        ) {
            final long startTime = SystemClock.elapsedRealtime();
            List<JSONObject> skuList = new ArrayList<>();
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append(info.getOriginalFileNameWithoutExtension())
                    .append(':')
                    .append(isRight ? "最右边" : "最左边")
                    .append('\n');
            Map<Integer, Map<Integer, List<JSONObject>>> layerItem = resultArray.get(iRow);
            for (Map.Entry<Integer, Map<Integer, List<JSONObject>>> verticalItem : layerItem.entrySet()) {
                int layerIndex = verticalItem.getKey();
                Map<Integer, List<JSONObject>> verticalItemData = verticalItem.getValue();
                Integer[] skuColumnKeys = verticalItemData.keySet().toArray(new Integer[0]);
                // Column keys come from a TreeMap and ascend: with keys [1,3,7], the left side
                // picks 1 and the right side picks 7.
                final int iColumn = isRight ? skuColumnKeys[skuColumnKeys.length - 1] : skuColumnKeys[0];
                List<JSONObject> skuColumnData = verticalItemData.get(iColumn);
                for (JSONObject sku : skuColumnData) {
                    String sku_sn = sku.optString("sku_sn");
                    String[] split = sku_sn.split("-");
                    // Only for the log line: sku_sn "3-12" becomes "03" and "-12", and a zero or
                    // negative part becomes an empty string.
                    int iRow2 = Integer.parseInt(split.length > 0 ? split[0] : "0");
                    String iLayerStr = iRow2 <= 0 ? "" : iRow2 < 10 ? '0' + String.valueOf(iRow2) : String.valueOf(iRow2);
                    int iColumn2 = Integer.parseInt(split.length > 1 ? split[1] : "0");
                    String iColumnStr = iColumn2 <= 0 ? "" : iColumn2 < 10 ? "-0" + iColumn2 : "-" + iColumn2;
                    String sku_confidence = TextUtils.valueOfNoNull(sku.opt("score"));
                    String sku_name = TextUtils.valueOfNoNull(sku.opt("name"));
                    skuList.add(sku);
                    logBuilder
                            .append("|架").append(iRow)
                            .append("|层").append(layerIndex)
                            .append("|列").append(iLayerStr)
                            .append("|纵").append(iColumnStr)
                            .append("|sku_sn").append(sku_sn)
                            .append("|分:").append(sku_confidence.substring(0, Math.min(sku_confidence.length(), 4)))
                            .append("|名:").append(sku_name)
                            .append('\n');
                }
            }
            LogEx.d(TAG, "左右衔接检测", "耗时=", SystemClock.elapsedRealtime() - startTime, logBuilder);
            return skuList;
        }

        /**
         * 按名称第4位之后的序号排序名称; 最小序号不为0时按降序返回
         */
        private static SortedMap<Integer, String> processMergedResult_whenIsOk_VisualBbox2PaiMian_getSortedNames(JSONArray jsonArray) {
            // Keys are the integers after the first four characters, e.g. "ver_0" becomes 0 and
            // "ver_12" becomes 12, so the TreeMap orders "ver_10" after "ver_9". Two names with
            // the same number keep only the last one, and a non-numeric suffix throws
            // NumberFormatException. The only caller returns early on an empty array, for which
            // firstKey would throw. With names ver_1 and ver_2 the first key is 1, so the
            // descending view 2,1 is returned.
            TreeMap<Integer, String> namesSorted = new TreeMap<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                String name = jsonArray.optString(i);
                namesSorted.put(Integer.parseInt(name.substring(4)), name);
            }
            if (namesSorted.firstKey() == 0)
                return namesSorted;
            return namesSorted.descendingMap();
        }


        /**
         * Runs every per-photo callable under one timeout, merges the results in photo order, then
         * runs the PaiMian, type-7, type-14 and save steps. That order matters: the manual joint
         * compares photos in sequence, and the saves need the finished total. Any exception is
         * logged and turns into null, including an ExecutionException from a failed callable or an
         * interruption from cancel(true); onPostExecute replaces null with an empty result.
         */
        @Override
        protected AI_OCR_Result doInBackground(PhotoPanelEntity... photoPanelEntity) {
            try {
                Context context0 = mContextRef.get();
                if (context0 == null) {
                    // A collected context ends the run before anything is registered or requested.
                    return null;
                }

                List<PhotoPanelEntity> photoList = Arrays.asList(photoPanelEntity);

                AI_OCR_StateManager.getIndexStateSingleInstance().addVisitId(mAiOcrArgs.getVisitId(), mAiOcrType);
                // One UUID for the whole photo list. Start and end times, the merged JSON and the
                // saved state are keyed by it, while per-photo data uses each photo's own UUID.
                String imageUUID4BatchMode = AI_OCR_StateManager.getImageUUID4BatchMode(photoList, null);
                mState.setLastOcrPhotos(photoList);
                mState.setPhotosByImageUUID(imageUUID4BatchMode, photoList);
                //当OCR开始时，就保存本次识别的开始时间
                LogEx.d(TAG, "照片数量=", photoList.size(), "totalImageListUUID=", imageUUID4BatchMode, mAiOcrArgs.getVisitId(), mAiOcrType);
                // Set only while empty, so a repeated request for the same batch keeps the first
                // start time.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrStartTime(imageUUID4BatchMode))) {
                    mState.setOcrStartTime(imageUUID4BatchMode, VSfaInnerClock.getCurrentDateTime4DB());
                }

                // One callable per photo. Each gets the whole list plus its own photo and the
                // json-only flag, which is true only when the run comes through
                // getOcrResultJsonOnlySync.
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

                // Both maps use 1-based string keys in photo order, so "1" is the first photo.
                // processMergedResult passes them on, and VisualBbox2PaiMian and
                // getXunWeiChinaCountOfShelf look entries up by index+1, so the numbering must
                // stay the same in all three places.
                Map<String, JSONObject> mapIndex2ResponseObj = new LinkedHashMap<>();
                Map<String, String> mapIndex2ImageUUID = new LinkedHashMap<>();
                //类型7的特殊字段数据
                Map<String, Map<String, BigDecimal>> mSevenTeChenDataForSimilarMode = new HashMap<>();
                AI_OCR_Result totalResult = new AI_OCR_Result(mAiOcrType);
                totalResult.setImageUUID(imageUUID4BatchMode);
                StringBuilder sbMergeResponseId = new StringBuilder();
                // invokeAll returns the futures in task order and cancels any task not finished
                // when the timeout expires. So futures.get(index) belongs to photoList.get(index),
                // and a cancelled future means a timeout. The call blocks this background thread
                // until every task has finished or the time has run out.
                List<Future<AI_OCR_Result>> futures = AI_OCR_Manager.getAiOcrThreadPool()
                        .invokeAll(tasks, getCurrentTimeout(), TimeUnit.MILLISECONDS);

                boolean zaoDianIsError = false;
                boolean zaoDianIsHadPaiMianTags = false;
                boolean zaoDianIsHadNon6PaiMianTags = false;
                // Futures are handled strictly in photo order. The manual joint depends on this,
                // because each photo is compared with the right edge of the photo before it.
                for (int index = 0; index < futures.size(); index++)
                {
                    //结果与传入的照片数组下标对应
                    PhotoPanelEntity photo = photoList.get(index);
                    String photoUUID = AI_OCR_StateManager.getImageUUID(photo);
                    Future<AI_OCR_Result> task = futures.get(index);
                    // Timed out: the photo is recorded as an error, and the timeout in whole
                    // seconds is stored as this photo's pre-response exception (10000 ms gives
                    // 10). The photo gets no entry in the response maps.
                    if (task.isCancelled()) {
                        totalResult.addError(photo.getOriginalPath(), "识别超时");
                        int currentTimeout = getCurrentTimeout();
                        String errorMessage = String.format(TextUtils.getString(R.string.z1151), currentTimeout / 1000);
                        mState.setPreResponseExceptionByImageUUID(photoUUID, errorMessage);
                        LogEx.w(TAG, "超时阀值已到!", "强制结束", "耗时(毫秒)=",
                                SystemClock.elapsedRealtime() - mStartTime,
                                "mPhotoEntity=", photo.getOriginalFileNameWithoutExtension()
                        );
                    } else {
                        // Clears any exception message left for this photo by an earlier run.
                        mState.setPreResponseExceptionByImageUUID(photoUUID, null);
                        // get() does not block here because invokeAll has already returned. A
                        // callable that threw makes get() throw ExecutionException, which aborts
                        // the whole batch through the outer catch.
                        AI_OCR_Result thisResult = task.get();
                        JSONObject resultObj;
                        if (!mIsGetOcrResultJsonOnlyMode && mAiOcrType == 14) {
                            //使用缓存的识别结果JSON
                            String jsonString = mState.getCachedResponseJson4TypeTeChenOf6(photoUUID);
                            // For type 14, the JSON cached in state for this photo replaces the
                            // result's own object. A blank cached string stores null for this
                            // index.
                            resultObj = TextUtils.isEmptyOrOnlyWhiteSpace(jsonString) ? null : new JSONObject(jsonString);
                            mapIndex2ResponseObj.put(String.valueOf(index + 1), resultObj);
                        } else {
                            resultObj = thisResult.getResponseJsonObject();
                            mapIndex2ResponseObj.put(String.valueOf(index + 1), resultObj);
                        }
                        mapIndex2ImageUUID.put(String.valueOf(index + 1), photoUUID);
                        // The manual joint PaiMian is counted here, photo by photo during the
                        // merge, only when the type uses the photomosaic camera and
                        // layer-complete-only counting is on. doInBackground_calcPaiMian later
                        // converts what it gathered.
                        if (!mIsGetOcrResultJsonOnlyMode && AI_OCR_Manager.isTakePhotoIsUseBaiduCameraPhotomosaic(mAiOcrType) && isCountPaiMianLayerCompleteOnly) {
                            if (null == resultObj) {
                                LogEx.w(TAG, photo.getOriginalFileNameWithoutExtension(), mAiOcrType, "居然无法正常获取SKU识别的结果jsonObject6=null,已经忽略排面计算");
                            } else {
                                // A missing "layer_complete" reads as 0, so the photo counts as
                                // incomplete.
                                boolean layer_complete = resultObj.optInt("layer_complete") == 1;//货架是否拍摄完整
                                if (!layer_complete) {
                                    LogEx.w(TAG, photo.getOriginalFileNameWithoutExtension(), "货架拍摄!不!完整!!!");
                                    // The flag is never reset during the run, so the branch below
                                    // skips every later photo.
                                    mIsHadPhotoUnJoint = true;
                                    totalResult.addError(photo.getOriginalPath(), "货架拍摄不完整");
                                } else if (mIsHadPhotoUnJoint) {
                                    LogEx.w(TAG, photo.getOriginalFileNameWithoutExtension(), "上张图片无法正常拼接上,则后面的图片都不再计算排面.");
                                } else {
                                    doInBackground_calcPaiMianWithManualJoint2(index, photo, resultObj);
                                }
                            }
                        }
                        // Builds ",id1,id2"; the leading comma is removed after the loop.
                        sbMergeResponseId.append(',').append(thisResult.getResponseId());

                        // For type 14, each error message is appended one by one, and the ZaoDian
                        // tag flags are OR-ed over the photos. Any "ZaoDianError" key sets
                        // zaoDianIsError, which later suppresses the all-photos check.
                        if (!mIsGetOcrResultJsonOnlyMode && mAiOcrType == 14) {
                            Map<String, ArrayList<String>> errors = thisResult.getErrors();
                            for (Map.Entry<String, ArrayList<String>> arrayListEntry : errors.entrySet()) {
                                if (!zaoDianIsError && "ZaoDianError".equals(arrayListEntry.getKey())) {
                                    zaoDianIsError = true;
                                }
                                for (String s : arrayListEntry.getValue()) {
                                    totalResult.addError(arrayListEntry.getKey(), s);//逐条追加，保证每个文件的错误都保留
                                }
                            }
                            if (!zaoDianIsHadPaiMianTags) {
                                zaoDianIsHadPaiMianTags = thisResult.getTags("存在拉面范类").size() > 0;
                            }
                            if (!zaoDianIsHadNon6PaiMianTags) {
                                zaoDianIsHadNon6PaiMianTags = thisResult.getTags("存在至少1[非拉面范]类").size() > 0;
                            }
                        } else {
                            // For other types, putAll replaces the whole list of an error key that
                            // an earlier photo already had, so a repeated key keeps the last
                            // photo's list.
                            totalResult.getErrors().putAll(thisResult.getErrors());
                        }
                        // Merging runs for every photo that did not time out, after its errors
                        // were handled.
                        AI_OCR_Result.mergeResult2total(mAiOcrType, totalResult, thisResult);
                        if (!mIsGetOcrResultJsonOnlyMode && mAiOcrType == 7) {
                            // Per-photo scene scoring for type 7. It adds into totalResult's valid
                            // indicator counts and into mSevenTeChenDataForSimilarMode.
                            processWhenIs7TeChen(totalResult, thisResult, mSevenTeChenDataForSimilarMode);
                        }
                    }
                }

                // Checked once over all photos, and only when no photo reported a ZaoDianError.
                if (!mIsGetOcrResultJsonOnlyMode && mAiOcrType == 14 && !zaoDianIsError) {
                    ZaoDian.checkZaoDianAllPhotosIsOk(TAG, totalResult, zaoDianIsHadPaiMianTags, zaoDianIsHadNon6PaiMianTags);
                }

                if (sbMergeResponseId.length() > 0) {
                    // Drops the comma added before the first id, so ",a,b" becomes "a,b".
                    sbMergeResponseId.deleteCharAt(0);  //将最前面的多余的逗号去掉
                }
                totalResult.setResponseId(sbMergeResponseId.toString());

                // Runs after every photo is merged: the merged-result path needs all response
                // objects, and the manual joint path needs the counts gathered in the loop.
                doInBackground_calcPaiMian(imageUUID4BatchMode, mapIndex2ResponseObj, mapIndex2ImageUUID, totalResult);
                if (!mIsGetOcrResultJsonOnlyMode && mAiOcrType == 7) {
                    // Type-7 totals are read from the merged type-2 product counts, so they are
                    // computed only after merging. ZhanShou mode writes "整箱陈列"; the other mode
                    // writes "库存".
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
                    // Stores the type-14 result in state before the save logic below runs.
                    ZaoDian.saveResult2DB(mState, imageUUID4BatchMode, totalResult);
                }

                mState.setLastTotalAiOcrResult(totalResult);

                // Saves at most once per run. The first run for a batch saves when it sets the end
                // time. A later run for the same batch saves again only when the DB holds no
                // auto-score cache for the visit, or when a similarity result changed a stored
                // response JSON during this run. In json-only mode the end time is still recorded,
                // but nothing is saved.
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
                    // By default the server notification runs on a new thread, so this task
                    // returns without waiting. The lambda reads mMergedOcrResultObj and the
                    // response map when that thread runs.
                    if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOnServerManagerAsync", true)) {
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
         * Resets the four PaiMian outputs in mState to null, fills this task's accumulators and
         * publishes them at the end. With layer-complete-only counting (and not forced), the ms420
         * counts gathered photo by photo are converted to shelf counts. Otherwise the merged
         * photomosaic result is processed. When photomosaic is neither enabled for the type nor
         * forced, nothing here runs and mState keeps its earlier values.
         */
        private void doInBackground_calcPaiMian(String imageUUID,
                                                Map<String, JSONObject> mapIndex2ResponseObj,
                                                Map<String, String> mapIndex2ImageUUID,
                                                AI_OCR_Result totalResult) {
            if (this.mIsForcePhotomosaicMode || AI_OCR_Manager.isTakePhotoIsUseBaiduCameraPhotomosaic(mAiOcrType)) {
                long start = SystemClock.elapsedRealtime();
                //先置空，以达到复位的目的
                mState.setPaiMianVerNAndFilePathMap(null);
                mState.setPaiMianVerNAndBoxNameAndRectListMap(null);
                mState.setPaiMianCprNameAndCountMapAndNoCommit(null);
                mState.setTheSameItemLocationRectListAndNoCommit(null);

                // Manual joint path. Each ms420 count is converted and added to the value the
                // indicator already has in the total, rounded to one decimal; 7 boxes with a
                // config value of 3 add 2.0.
                if (!this.mIsForcePhotomosaicMode && isCountPaiMianLayerCompleteOnly) {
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
                    // Returning here leaves the four outputs in mState at the nulls set just
                    // above.
                    if (!this.mIsForcePhotomosaicMode && !VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(mAiOcrType)) {
                        LogEx.w(TAG, "设置未启用拼接相机的排面计算");
                        return;
                    }

                    // Merged-result path: fills the same accumulators from the merged visual
                    // boxes.
                    this.processMergedResult(imageUUID, mapIndex2ResponseObj, mapIndex2ImageUUID, totalResult);
                }
                LogEx.w(TAG, "排面计算结果", "耗时=", SystemClock.elapsedRealtime() - start,
                        "mPaiMianVerNAndFilePathMap=", mPaiMianVerNAndFilePathMap.size(),
                        "mPaiMianVerNAndBoxNameAndRectListMap=", mPaiMianVerNAndBoxNameAndRectListMap.size(),
                        "mPaiMianCprNameAndCountMap=", mPaiMianCprNameAndCountMap.size(),
                        "mTheSameItemLocationRectList=", mTheSameItemLocationRectList.size()
                );
                // Reached by both paths unless the early return above was taken, so the state
                // receives this task's maps even when they are empty.
                mState.setPaiMianVerNAndFilePathMap(mPaiMianVerNAndFilePathMap);
                mState.setPaiMianVerNAndBoxNameAndRectListMap(mPaiMianVerNAndBoxNameAndRectListMap);
                mState.setPaiMianCprNameAndCountMapAndNoCommit(mPaiMianCprNameAndCountMap);
                mState.setTheSameItemLocationRectListAndNoCommit(mTheSameItemLocationRectList);
            }
        }

        /**
         * Variant of doInBackground_calcPaiMianWithManualJoint2 that picks the edge columns from
         * the shelf/layer/sku_sn tree instead of box geometry. The first photo is counted, and its
         * last column on the largest shelf number is stored. Each later photo's first column on
         * the smallest shelf number must match that list under CALC_PAIMIAN_COMPARE_MODE before
         * the photo is counted. Any failure sets mIsHadPhotoUnJoint.
         */
        private void doInBackground_calcPaiMianWithManualJoint1(int photoIndex, PhotoPanelEntity photo, JSONObject baiduJsonObject) {
            JSONArray baiduResultArray = baiduJsonObject.optJSONArray("results");
            if(baiduResultArray == null || baiduResultArray.length() == 0){
                LogEx.w(TAG, photo.getOriginalFileNameWithoutExtension(), "当照片没有识别成功时,当作无法正常拼接,后续照片不再计算排面",baiduResultArray == null ? "results异常null" : "results数量为空");
                mIsHadPhotoUnJoint = true;
                return;
            }
            long holyShit = SystemClock.elapsedRealtime();
            Map<Integer, Map<Integer, Map<Integer, List<JSONObject>>>> allShelvesInfo = new HashMap<>();
            int MAX_SHELF = -1, MIN_SHELF = -1;
            int shelfNo;
            for (int i = 0, length = baiduResultArray.length(); i < length; i++) {
                JSONObject onlyResult = baiduResultArray.optJSONObject(i);
                if (onlyResult == null) {
                    LogEx.d(TAG, "result == null", i);
                    continue;
                }
                shelfNo = onlyResult.optInt("shelf");//1,2,3...
                if (shelfNo <= 0) {
                    LogEx.d(TAG, "shelf <= 0", shelfNo);
                    continue;
                }
                // A result is kept only if its shelf is the smallest or the largest seen so far
                // when it arrives. Shelves arriving as 2,1,3 are all kept, while a later 2 is
                // skipped because it is neither.
                if (MIN_SHELF == -1) {
                    MAX_SHELF = MIN_SHELF = shelfNo;
                }
                MIN_SHELF = Math.min(MIN_SHELF, shelfNo);
                if (MIN_SHELF != shelfNo) {
                    MAX_SHELF = Math.max(MAX_SHELF, shelfNo);
                    if (MAX_SHELF != shelfNo) continue;//不是第一个也不是最后一个的不统计
                }
                doInBackground_calcPaiMianWithManualJoint_BuildShelfInfoTree(allShelvesInfo, onlyResult, shelfNo);
            }
            // The first photo has nothing to join with, so it is always counted.
            if(photoIndex == 0){
                mLastPhotoRightSkuList = doInBackground_calcPaiMianWithManualJoint_getSkuList(photo, allShelvesInfo, MAX_SHELF, true);
                LogEx.d(TAG, "第一张照片始终计算排面", "耗时=", SystemClock.elapsedRealtime() - holyShit, "mLastPhotoRightSkuList.size=", mLastPhotoRightSkuList.size());
                doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow(photoIndex, photo, baiduResultArray);
            }else{
                if(mLastPhotoRightSkuList == null || mLastPhotoRightSkuList.size() == 0){
                    mIsHadPhotoUnJoint = true;
                    LogEx.w(TAG, "当第二张照片之后的情况,理论上不应该没有记录 最右边的SKU列表,当作无法正常拼接,后续照片不再计算排面", "耗时=", SystemClock.elapsedRealtime() - holyShit);
                    return;
                }
                mLastPhotoLeftSkuList = doInBackground_calcPaiMianWithManualJoint_getSkuList(photo, allShelvesInfo, MIN_SHELF, false);
                if(doInBackground_calcPaiMianWithManualJoint_IsCanNotJoint()){
                    LogEx.w(TAG, "比对失败无法正常拼接,后续照片不再计算排面", "耗时=", SystemClock.elapsedRealtime() - holyShit);
                    return;
                }
                doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow(photoIndex, photo, baiduResultArray);
                // The right edge is replaced only after the photo was counted, so the next photo
                // is compared with this one.
                mLastPhotoRightSkuList = doInBackground_calcPaiMianWithManualJoint_getSkuList(photo, allShelvesInfo, MAX_SHELF, true);
            }
        }

        //返回 {左1/4处x, 中心x, 右3/4处x, top}
        private int[] doInBackground_calcPaiMianWithManualJoint2_getCenterMBNTop(JSONObject onlyResult) {
            // Example: left=100,width=80 gives {120, 140, 160, top}. width*3/4 multiplies first,
            // so a width of 81 gives 60.
            if (onlyResult == null) return new int[3];
            JSONObject location = onlyResult.optJSONObject("location");
            int left = location.optInt("left");
            int width = location.optInt("width");
            return new int[]{
                    width / 4 + left,
                    width / 2 + left,
                    left + width * 3 / 4,
                    location.optInt("top")
            };
        }

        /**
         * Sorts boxes into two maps keyed by their top y. A box goes into the left map when its
         * centre x lies in the middle half of the leftmost reference box (from its 1/4 point to
         * its 3/4 point, inclusive), and into the right map by the same test against the rightmost
         * reference box. One box can land in both. For a reference box at left=0,width=100 the
         * range is [25,75], so a box at left=10,width=100 (centre 60) is taken. The caller passes
         * TreeMaps, so values come out top to bottom, and two boxes with the same top keep only
         * the later one.
         */
        private void doInBackground_calcPaiMianWithManualJoint2_getLeftListAndRightListResult(JSONArray baiduResultArray, @Nullable JSONObject lastLeftResult, @Nullable JSONObject lastRightResult, Map<Integer, JSONObject> leftTopAndResultMap, Map<Integer, JSONObject> rightTopAndResultMap) {
            if(baiduResultArray == null || baiduResultArray.length() == 0) return;
            int leftLeft, leftRight, rightLeft, rightRight, top, centerX;
            int[] leftCenterMBNTop = doInBackground_calcPaiMianWithManualJoint2_getCenterMBNTop(lastLeftResult);
            leftLeft = leftCenterMBNTop[0];
            leftRight = leftCenterMBNTop[2];
            int[] rightCenterMBNTop = doInBackground_calcPaiMianWithManualJoint2_getCenterMBNTop(lastRightResult);
            rightLeft = rightCenterMBNTop[0];
            rightRight = rightCenterMBNTop[2];
            LogEx.i(TAG, "计算左右的参考框的中心点", "leftCenterMBNTop=", Arrays.toString(leftCenterMBNTop), "rightCenterMBNTop=", Arrays.toString(rightCenterMBNTop));
            for (int i = 0, length = baiduResultArray.length(); i < length; i++) {
                JSONObject onlyResult = baiduResultArray.optJSONObject(i);
                if (onlyResult == null) {
                    LogEx.d(TAG, "result == null", i);
                    continue;
                }
                if (onlyResult.optJSONObject("location") == null) {
                    LogEx.d(TAG, "location == null", i);
                    continue;
                }
                int[] centerMBNTop = doInBackground_calcPaiMianWithManualJoint2_getCenterMBNTop(onlyResult);
                centerX = centerMBNTop[1];
                top = centerMBNTop[3];
                if (centerX >= leftLeft && centerX <= leftRight) {
                    leftTopAndResultMap.put(top, onlyResult);
                }
                if (centerX >= rightLeft && centerX <= rightRight) {
                    rightTopAndResultMap.put(top, onlyResult);
                }
            }
        }


        /**
         * Manual joint for one photo; this is the variant doInBackground calls. The edge columns
         * are the boxes whose centres fall under the photo's leftmost and rightmost boxes, ordered
         * top to bottom. Photo index 0 is always counted and its right column stored. A later
         * photo is counted, and its own right column stored, only after its left column matches
         * the previous right column under CALC_PAIMIAN_COMPARE_MODE. photoIndex is the position in
         * the request's photo list and also names the version key "ver_<index>".
         */
        private void doInBackground_calcPaiMianWithManualJoint2(int photoIndex, PhotoPanelEntity photo, JSONObject baiduJsonObject) {
            long holyShit = SystemClock.elapsedRealtime();
            JSONArray baiduResultArray = baiduJsonObject.optJSONArray("results");
            if(doInBackground_calcPaiMianWithManualJoint2_isInvalidResults(photo, baiduResultArray)) return;

            JSONObject[] lastResults = doInBackground_calcPaiMianWithManualJoint2_getLeftAndRightResult(baiduResultArray);
            final JSONObject lastLeftResult = lastResults[0];
            final JSONObject lastRightResult = lastResults[1];
            LogEx.i(TAG, "找到最左边,最右边的参照框", "lastLeftResult=", lastLeftResult, "lastRightResult=", lastRightResult);

            Map<Integer, JSONObject> leftTopAndResultMap = new TreeMap<>();
            Map<Integer, JSONObject> rightTopAndResultMap = new TreeMap<>();
            doInBackground_calcPaiMianWithManualJoint2_getLeftListAndRightListResult(baiduResultArray, lastLeftResult, lastRightResult, leftTopAndResultMap, rightTopAndResultMap);
            LogEx.i(TAG, "找到最左边,最右边的有效框列表", "leftTopAndResultMap=", leftTopAndResultMap, "rightTopAndResultMap=",rightTopAndResultMap);

            if(photoIndex == 0){
                mLastPhotoRightSkuList = new ArrayList<>(rightTopAndResultMap.values());
                LogEx.d(TAG, "第一张照片始终计算排面", "耗时=", SystemClock.elapsedRealtime() - holyShit, "mLastPhotoRightSkuList.size=", mLastPhotoRightSkuList.size());
                doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow(photoIndex, photo, baiduResultArray);
            }else{
                // A later photo with no recorded right edge is treated as not joinable. This
                // happens, for example, when photo 0 timed out and never set it, or when the
                // previous right column was empty.
                if(mLastPhotoRightSkuList == null || mLastPhotoRightSkuList.size() == 0){
                    mIsHadPhotoUnJoint = true;
                    LogEx.w(TAG, "当第二张照片之后的情况,理论上不应该没有记录 最右边的SKU列表,当作无法正常拼接,后续照片不再计算排面", "耗时=", SystemClock.elapsedRealtime() - holyShit);
                    return;
                }
                // Stored in a field because IsCanNotJoint and removeTheSame read the fields, not
                // parameters.
                mLastPhotoLeftSkuList = new ArrayList<>(leftTopAndResultMap.values());
                if(doInBackground_calcPaiMianWithManualJoint_IsCanNotJoint()){
                    LogEx.w(TAG, "比对失败无法正常拼接,后续照片不再计算排面", "耗时=", SystemClock.elapsedRealtime() - holyShit);
                    return;
                }
                // Counting adds every box of this photo. Inside calcPaiMianNow, the overlap column
                // is then deducted, so boxes seen in both photos count once.
                doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow(photoIndex, photo, baiduResultArray);
                mLastPhotoRightSkuList = new ArrayList<>(rightTopAndResultMap.values());
            }
        }

        /**
         * Returns true and sets the sticky flag when the array is null or empty, so a photo
         * without results also stops counting for the later photos.
         */
        private boolean doInBackground_calcPaiMianWithManualJoint2_isInvalidResults(PhotoPanelEntity photo, @Nullable JSONArray baiduResultArray) {
            if(baiduResultArray == null || baiduResultArray.length() == 0){
                LogEx.w(TAG, photo.getOriginalFileNameWithoutExtension(), "当照片没有识别成功时,当作无法正常拼接,后续照片不再计算排面",baiduResultArray == null ? "results异常null" : "results数量为空");
                mIsHadPhotoUnJoint = true;
                return true;
            }
            return false;
        }

        /**
         * Adds one result under shelf -> layer -> column, where the column is the first number of
         * sku_sn; "4-2" goes under key 4. Results whose layer is 0, negative or missing are
         * skipped. Inner maps are TreeMaps, so getSkuList can take the first and last keys as the
         * left and right columns.
         */
        private void doInBackground_calcPaiMianWithManualJoint_BuildShelfInfoTree(Map<Integer, Map<Integer, Map<Integer, List<JSONObject>>>> allShelvesInfo, JSONObject onlyResult, int shelfNo) {
            int layerNo = onlyResult.optInt("layer");
            if (layerNo <= 0) {
                LogEx.d(TAG, "layer <= 0" + layerNo + ":" + onlyResult);
                return;
            }
            Map<Integer, Map<Integer, List<JSONObject>>> shelfInfo = allShelvesInfo.get(shelfNo);
            if (shelfInfo == null) allShelvesInfo.put(shelfNo, shelfInfo = new TreeMap<>());
            Map<Integer, List<JSONObject>> layerInfo = shelfInfo.get(layerNo);
            if (layerInfo == null) shelfInfo.put(layerNo, layerInfo = new TreeMap<>());
            String skuSN = onlyResult.optString("sku_sn");
            String[] skuSNSplit = skuSN.split("-");
            int _skuIndex = skuSNSplit.length > 0 ? Integer.parseInt(skuSNSplit[0]) : 0;
            List<JSONObject> skuList = layerInfo.get(_skuIndex);
            if (skuList == null) layerInfo.put(_skuIndex, skuList = new ArrayList<>());
            skuList.add(onlyResult);
        }

        /**
         * True when the current left column does not match the stored right column. Every branch
         * that returns true, including the default for an unknown mode, sets mIsHadPhotoUnJoint
         * first, so a true result ends counting for the rest of the run.
         */
        private boolean doInBackground_calcPaiMianWithManualJoint_IsCanNotJoint() {
            switch (CALC_PAIMIAN_COMPARE_MODE) {
                case "左右有一边全在就行":
                    if (doInBackground_calcPaiMianWithManualJoint_LeftAndRightNotIn(CALC_PAIMIAN_COMPARE_MODE) == null) {
                        return true;
                    }
                    break;
                case "左边都在右边":
                    if (doInBackground_calcPaiMianWithManualJoint_LeftNotInRight(CALC_PAIMIAN_COMPARE_MODE)) {
                        return true;
                    }
                    break;
                case "右边都在左边":
                    if (doInBackground_calcPaiMianWithManualJoint_RightNotInLeft(CALC_PAIMIAN_COMPARE_MODE)) {
                        return true;
                    }
                    break;
                case "完全一致":
                    if (doInBackground_calcPaiMianWithManualJoint_NotFullEquals(CALC_PAIMIAN_COMPARE_MODE)) {
                        return true;
                    }
                    break;
                default:
                    mIsHadPhotoUnJoint = true;
                    LogEx.w(TAG, CALC_PAIMIAN_COMPARE_MODE, "不支持的比对模式,无法正常拼接,后续照片不再计算排面", mLastPhotoLeftSkuList, mLastPhotoRightSkuList);
                    return true;
            }
            return false;
        }

        /**
         * Accepts when either edge holds all the names of the other. It returns "LEFT" when every
         * left name is in the right list, otherwise "RIGHT" when every right name is in the left
         * list, and otherwise null with the sticky flag set. removeTheSame calls it again to learn
         * which list to deduct.
         */
        private String doInBackground_calcPaiMianWithManualJoint_LeftAndRightNotIn(String compareMode) {
            if (!doInBackground_calcPaiMianWithManualJoint_LeftAndRightNotIn_left()) {
                LogEx.d(TAG, compareMode, "左边的在右边都存在总算合格了", "左=", mLastPhotoLeftSkuList, "右=", mLastPhotoRightSkuList);
                return "LEFT";
            }
            if (!doInBackground_calcPaiMianWithManualJoint_LeftAndRightNotIn_right()) {
                LogEx.d(TAG, compareMode, "右边的在左边都存在总算合格了", "左=", mLastPhotoLeftSkuList, "右=", mLastPhotoRightSkuList);
                return "RIGHT";
            }
            mIsHadPhotoUnJoint = true;
            LogEx.w(TAG, compareMode, "左右都不存在,无法正常拼接,后续照片不再计算排面", "左=", mLastPhotoLeftSkuList, "右=", mLastPhotoRightSkuList);
            return null;
        }

        /**
         * True means not contained: the left list is longer than the right, or some left name is
         * missing from the right. Only names are compared, so left [A,A] against right [A,B]
         * passes.
         */
        private boolean doInBackground_calcPaiMianWithManualJoint_LeftAndRightNotIn_left() {
            if (mLastPhotoRightSkuList.size() < mLastPhotoLeftSkuList.size()) return true;
            for (int i = 0; i < mLastPhotoLeftSkuList.size(); i++) {
                String lastPhotoLeftSkuName = TextUtils.valueOfNoNull(mLastPhotoLeftSkuList.get(i).opt("name"));
                if (!containsName(mLastPhotoRightSkuList, lastPhotoLeftSkuName)) return true;
            }
            return false;
        }


        /**
         * Mirror of the left check, with the two lists swapped.
         */
        private boolean doInBackground_calcPaiMianWithManualJoint_LeftAndRightNotIn_right() {
            if (mLastPhotoLeftSkuList.size() < mLastPhotoRightSkuList.size()) return true;
            for (int i = 0; i < mLastPhotoRightSkuList.size(); i++) {
                String lastPhotoRightSkuName = TextUtils.valueOfNoNull(mLastPhotoRightSkuList.get(i).opt("name"));
                if (!containsName(mLastPhotoLeftSkuList, lastPhotoRightSkuName)) return true;
            }
            return false;
        }


        /**
         * Used by mode "左边都在右边". Every left name must occur in the right list, and extra right
         * entries are allowed: left [A,B] with right [A,B,C] passes, while left [A,D] fails at D.
         */
        private boolean doInBackground_calcPaiMianWithManualJoint_LeftNotInRight(String CALC_PAIMIAN_COMPARE_MODE) {
            if(mLastPhotoRightSkuList.size() < mLastPhotoLeftSkuList.size()) {
                mIsHadPhotoUnJoint = true;
                LogEx.w(TAG, CALC_PAIMIAN_COMPARE_MODE, "右边,可以比左边多,但是不能少,无法正常拼接,后续照片不再计算排面", "左=", mLastPhotoLeftSkuList, "右=", mLastPhotoRightSkuList);
                return true;
            }
            // 判断左边在不在右边,右边只需要存在就可以
            for (int i = 0; i < mLastPhotoLeftSkuList.size(); i++) {
                String leftName = TextUtils.valueOfNoNull(mLastPhotoLeftSkuList.get(i).opt("name"));
                if (!containsName(mLastPhotoRightSkuList, leftName)) {
                    mIsHadPhotoUnJoint = true;
                    LogEx.w(TAG, CALC_PAIMIAN_COMPARE_MODE, "左边的在右边不存在(不关心顺序),无法正常拼接,后续照片不再计算排面", i, leftName, "左=", mLastPhotoLeftSkuList, "右=", mLastPhotoRightSkuList);
                    return true;
                }
            }
            LogEx.d(TAG, CALC_PAIMIAN_COMPARE_MODE, "左边的在右边都存在总算合格了", "左=", mLastPhotoLeftSkuList, "右=", mLastPhotoRightSkuList);
            return false;
        }


        /**
         * Used by mode "完全一致": both lists need the same size and the same name at each position.
         * Both lists are ordered top to bottom, so left [A,B] against right [B,A] fails at index
         * 0.
         */
        private boolean doInBackground_calcPaiMianWithManualJoint_NotFullEquals(String CALC_PAIMIAN_COMPARE_MODE) {
            if(mLastPhotoLeftSkuList.size() != mLastPhotoRightSkuList.size()) {
                mIsHadPhotoUnJoint = true;
                LogEx.w(TAG, CALC_PAIMIAN_COMPARE_MODE, "左右SKU数量不一致,无法正常拼接,后续照片不再计算排面", "左=", mLastPhotoLeftSkuList, "右=", mLastPhotoRightSkuList);
                return true;
            }
            // 逐个比对左右同一位置的SKU名称
            for (int i = 0 ; i < mLastPhotoRightSkuList.size(); i++) {
                String leftName = TextUtils.valueOfNoNull(mLastPhotoLeftSkuList.get(i).opt("name"));
                String rightName = TextUtils.valueOfNoNull(mLastPhotoRightSkuList.get(i).opt("name"));
                if (!android.text.TextUtils.equals(leftName, rightName)) {
                    mIsHadPhotoUnJoint = true;
                    LogEx.w(TAG, CALC_PAIMIAN_COMPARE_MODE, "左右SKU名称不一致,无法正常拼接,后续照片不再计算排面", i, leftName, rightName, "左=", mLastPhotoLeftSkuList, "右=", mLastPhotoRightSkuList);
                    return true;
                }
            }
            LogEx.d(TAG, CALC_PAIMIAN_COMPARE_MODE, "总算碰到个左右完全一致的了", mLastPhotoLeftSkuList);
            return false;
        }


        /**
         * Used by mode "右边都在左边". Every right name must occur in the left list, and extra left
         * entries are allowed.
         */
        private boolean doInBackground_calcPaiMianWithManualJoint_RightNotInLeft(String CALC_PAIMIAN_COMPARE_MODE) {
            if(mLastPhotoLeftSkuList.size() < mLastPhotoRightSkuList.size()) {
                mIsHadPhotoUnJoint = true;
                LogEx.w(TAG, CALC_PAIMIAN_COMPARE_MODE, "左边,可以比右边多,但是不能少,无法正常拼接,后续照片不再计算排面", "左=", mLastPhotoLeftSkuList, "右=", mLastPhotoRightSkuList);
                return true;
            }
            // 判断右边在不在左边,左边只需要存在就可以
            for (int i = 0; i < mLastPhotoRightSkuList.size(); i++) {
                String rightName = TextUtils.valueOfNoNull(mLastPhotoRightSkuList.get(i).opt("name"));
                if (!containsName(mLastPhotoLeftSkuList, rightName)) {
                    mIsHadPhotoUnJoint = true;
                    LogEx.w(TAG, CALC_PAIMIAN_COMPARE_MODE, "右边的在左边不存在(不关心顺序),无法正常拼接,后续照片不再计算排面", i, rightName, "左=", mLastPhotoLeftSkuList, "右=", mLastPhotoRightSkuList);
                    return true;
                }
            }
            LogEx.d(TAG, CALC_PAIMIAN_COMPARE_MODE, "右边的在左边都存在总算合格了", "左=", mLastPhotoLeftSkuList, "右=", mLastPhotoRightSkuList);
            return false;
        }


        /**
         * Counts one photo and records its path under "ver_<verVal>". Each result is counted when
         * its product number maps to a category and its brand is valid for the work type: its rect
         * is stored, its category and every ancestor category get +1, and the ms420 counter of its
         * brand gets +1. Afterwards removeTheSame deducts the overlap entries. paiMianCount only
         * feeds the log, and it counts once per category level rather than once per box.
         */
        private void doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow(int verVal, PhotoPanelEntity photoPanelEntity, JSONArray recResultsArray){
            final long start = SystemClock.elapsedRealtime();
            String verKeyName = String.format("ver_%d",verVal);
            mPaiMianVerNAndFilePathMap.put(verKeyName, photoPanelEntity.getOriginalPath());
            Map<String, List<Rect>> boxNameAndRectListMap = mPaiMianVerNAndBoxNameAndRectListMap.get(verKeyName);
            if(boxNameAndRectListMap == null){
                mPaiMianVerNAndBoxNameAndRectListMap.put(verKeyName, boxNameAndRectListMap = new HashMap<>());
            }
            int paiMianCount = 0;
            Set<String> skipKeyValueSet = new HashSet<>();
            for (int i = 0; i < recResultsArray.length(); i++) {
                JSONObject recResultsObj = recResultsArray.optJSONObject(i);
                if(recResultsObj == null){
                    continue;
                }
                String productNumber = BaiduOcrWithPreOcrModeRequestResultCallable.getProductNumber(recResultsObj, null,null);

                if (TextUtils.isEmptyOrOnlyWhiteSpace(productNumber)) {
                    continue;
                }
                KeyValueEntity productCategoryKeyAndProductBelongKey =  processMergedResult_whenIsOk_VisualBbox2PaiMian_getProductCategoryKeyAndProductBelongKey(OnlySkuIsPaiMian, productNumber);
                if(productCategoryKeyAndProductBelongKey == null){
                    continue;
                }
                // Despite the variable name, this is the value half of the pair, i.e. the brand
                // key from getProductBelongKey; the key half is the category key used further
                // down.
                String categoryKey = productCategoryKeyAndProductBelongKey.getValue();
                // Brands not valid for the work type are skipped before their rects are stored;
                // only their display names are collected, for one warning at the end.
                if(!RS241_PXElement_ProductEntity.DAO.isValid(mAiOcrArgs.getWorkTypeKey(), categoryKey)){
                    skipKeyValueSet.add(SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C402", categoryKey));
                    continue;
                }

                Rect okBoxLocationRect = BaiduOcrWithPreOcrModeRequestResultCallable.getRectFromRcrResult(recResultsObj);
                if(okBoxLocationRect != null){
                    BaiduOcrWithPreOcrModeRequestResultCallable.addBoxInfo2Map(boxNameAndRectListMap, recResultsObj.optString("name"), okBoxLocationRect);
                }
                String fullCprKey = productCategoryKeyAndProductBelongKey.getKey();
                String cprItem = "";
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fullCprKey)) {
                    // The category and all of its parents each get +1. For a box whose category
                    // chain gives the values "A" and "B", "A排面" and "B排面" each rise by one.
                    List<KeyValueEntity> fullCprList = SCM05_LesseeTreeKey.getSelfAndParentTotalKeyValueList("C401", fullCprKey);
                    // 遍历(C401) 自己和它的所有父集,用一个List来存
                    for (KeyValueEntity cprKeyValue : fullCprList) {
                        cprItem = cprKeyValue.getValue() + "排面";
                        Integer newCount = mPaiMianCprNameAndCountMap.get(cprItem);
                        newCount = Utils.obj2int(newCount);
                        mPaiMianCprNameAndCountMap.put(cprItem, ++newCount);
                        paiMianCount++;
                    }
                }

                // 进行mapping
                String productBelongKey = categoryKey;
                // The brand key is mapped to an ms420 id. With no id, the box adds nothing to the
                // shelf conversion.
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productBelongKey))
                {
                    String ms420Id = getMs420Dao().getMs420IdByProductBelongKey(productBelongKey);
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ms420Id)) {
                        Integer newCount = mPaiMianOfMs420IdAndCountMap.get(ms420Id);
                        newCount = Utils.obj2int(newCount);
                        mPaiMianOfMs420IdAndCountMap.put(ms420Id, ++newCount);
                    }
                }
            }
            LogEx.i(TAG, "排面计算完毕", "耗时=", SystemClock.elapsedRealtime() - start, "排面数量=",paiMianCount);
            if (skipKeyValueSet.size() > 0) {
                LogEx.w(TAG, "不是经销商经营品项配置-关联品牌,已忽略的品牌列表=", skipKeyValueSet);
            }
            // Runs after this photo's boxes were added, using the edge list that removeTheSame
            // picks for the current mode.
            doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow_removeTheSame();
        }


        /**
         * 根据不同的比对模式,去除重复的排面框
         */
        private void doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow_removeTheSame() {
            final long start = SystemClock.elapsedRealtime();

            // 按比对模式选出左右照片重叠的SKU,把它们已计入的排面数扣回去
            int all = -1;
            // Stays -1 when the chosen list is null or empty, so the log below then reports -1
            // against 0 deleted.
            int deleted = 0;
            // "完全一致" and "左边都在右边" deduct the current photo's left column, and "右边都在左边" deducts the
            // stored right column. "左右有一边全在就行" deducts whichever edge the containment check
            // accepts; any other mode deducts nothing.
            switch (CALC_PAIMIAN_COMPARE_MODE){
                case "完全一致": // 与"左边都在右边"一样按左边的SKU移除
                case "左边都在右边":{
                    if (mLastPhotoLeftSkuList != null && mLastPhotoLeftSkuList.size() > 0) {
                        all = mLastPhotoLeftSkuList.size();
                        for (JSONObject item : mLastPhotoLeftSkuList) {
                            deleted += doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow_removeTheSame_removeNow(item);
                        }
                    }
                    break;
                }
                case "右边都在左边":{
                    if (mLastPhotoRightSkuList != null && mLastPhotoRightSkuList.size() > 0) {
                        all = mLastPhotoRightSkuList.size();
                        for (JSONObject item : mLastPhotoRightSkuList) {
                            deleted += doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow_removeTheSame_removeNow(item);
                        }
                    }
                    break;
                }
                case "左右有一边全在就行":{
                    if (mLastPhotoLeftSkuList != null && mLastPhotoLeftSkuList.size() > 0
                            && mLastPhotoRightSkuList != null && mLastPhotoRightSkuList.size() > 0) {
                        // Repeats the containment check to learn which edge passed: "RIGHT"
                        // deducts the right list, and "LEFT" or null deducts the left list.
                        List<JSONObject> comparedList = "RIGHT".equals(doInBackground_calcPaiMianWithManualJoint_LeftAndRightNotIn(CALC_PAIMIAN_COMPARE_MODE))
                                ? mLastPhotoRightSkuList
                                : mLastPhotoLeftSkuList;
                        if(comparedList != null && comparedList.size() > 0) {
                            all = comparedList.size();
                            for (JSONObject item : comparedList) {
                                deleted += doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow_removeTheSame_removeNow(item);
                            }
                        }
                    }
                    break;
                }
            }
            // The totals differ when removeNow skipped entries that had no product number or no
            // mapping, or when no list was available.
            if(all != deleted) {
                LogEx.w(TAG, CALC_PAIMIAN_COMPARE_MODE, "根据不同的比对模式,去除重复的排面框,移除数据居然前后不一致!", "耗时=", SystemClock.elapsedRealtime() - start, "预计移除数=", all, "实际移除数=", deleted);
            }else{
                LogEx.i(TAG, CALC_PAIMIAN_COMPARE_MODE, "根据不同的比对模式,去除重复的排面框", "耗时=", SystemClock.elapsedRealtime() - start, "预计移除数=", all, "实际移除数=", deleted);
            }
        }


        /** @return 返回被成功删除的排面数量,当然也有可能是0 */
        private int doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow_removeTheSame_removeNow(JSONObject skuItem){
            // Reverses, for one overlap SKU, the counting done in calcPaiMianNow, using the same
            // lookups in the same order.
            final String productNumber = BaiduOcrWithPreOcrModeRequestResultCallable.getProductNumber(skuItem, null,null);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(productNumber)) {
                return 0;
            }
            KeyValueEntity productCategoryKeyAndProductBelongKey =  processMergedResult_whenIsOk_VisualBbox2PaiMian_getProductCategoryKeyAndProductBelongKey(OnlySkuIsPaiMian, productNumber);
            if(productCategoryKeyAndProductBelongKey == null){
                return 0;
            }

            Rect rectFromRcrResult = BaiduOcrWithPreOcrModeRequestResultCallable.getRectFromRcrResult(skuItem);
            if(rectFromRcrResult != null){
                // The rect is marked as a duplicate before the brand check, so overlap boxes of
                // invalid brands are still shown as duplicates.
                mTheSameItemLocationRectList.add(rectFromRcrResult);
            }

            // As in the counting pass, a brand not valid for the work type is not deducted. The
            // zero floor bounds what this can subtract.
            if(!RS241_PXElement_ProductEntity.DAO.isValid(mAiOcrArgs.getWorkTypeKey(), productCategoryKeyAndProductBelongKey.getValue())){
                return 0;
            }
            String fullCprKey = productCategoryKeyAndProductBelongKey.getKey();
            String cprItem;
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fullCprKey)) {
                // As in counting, the category and each of its parents lose one each, e.g. "A排面"
                // goes from 3 to 2; a counter already at 0 is skipped.
                List<KeyValueEntity> fullCprList = SCM05_LesseeTreeKey.getSelfAndParentTotalKeyValueList("C401", fullCprKey);
                // 遍历(C401) 自己和它的所有父集,用一个List来存
                for (KeyValueEntity cprKeyValue : fullCprList) {
                    cprItem = cprKeyValue.getValue() + "排面";
                    Integer newCount = mPaiMianCprNameAndCountMap.get(cprItem);
                    newCount = Utils.obj2int(newCount);
                    if(newCount<=0){
                        continue;
                    }
                    mPaiMianCprNameAndCountMap.put(cprItem, --newCount);
                }
            }

            // 进行mapping
            String productBelongKey = productCategoryKeyAndProductBelongKey.getValue();
            // Uses the same value half of the pair as calcPaiMianNow, so the ms420 counter
            // deducted is the one that was raised.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productBelongKey))
            {
                String ms420Id = getMs420Dao().getMs420IdByProductBelongKey(productBelongKey);
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ms420Id)) {
                    Integer newCount = mPaiMianOfMs420IdAndCountMap.get(ms420Id);
                    newCount = Utils.obj2int(newCount);
                    if(newCount > 0){
                        mPaiMianOfMs420IdAndCountMap.put(ms420Id, --newCount);
                    }
                }
            }
            // Returns 1 for any valid SKU that has a product number and a mapping, even when no counter
            // was actually lowered. So the caller's total counts SKUs handled, not decrements
            // made.
            return 1;
        }


        /**
         * Reads the timeout in milliseconds once and caches it, with 10000 as the fallback passed
         * to obj2int. The value sets the invokeAll deadline and the seconds shown in the timeout
         * message. synchronized stops two threads from doing the first read at the same time.
         */
        public synchronized int getCurrentTimeout()
        {
            if(mCurrentTimeout==-1){
                mCurrentTimeout = Utils.obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("C458"), 10000);
                LogEx.i(TAG,"AI自动识别的超时阀值(毫秒)=",mCurrentTimeout);
            }
            return mCurrentTimeout;
        }


        /**
         * Cached after the first non-null answer; a null answer is fetched again on every call.
         */
        private List<String> getValidMaLiCprItemNameList()
        {
            if (mValidMaLiCprItemNameList == null)
            {
                mValidMaLiCprItemNameList = MaLiPaiMianManager.getValidMaLiCprItemNameList(mAiOcrArgs.getWorkTemplateID(), mAiOcrArgs.getWorkStepGroupID(), mAiOcrArgs.getCPRItemID());
            }
            return mValidMaLiCprItemNameList;
        }


        /**
         * Product numbers whose MaLi indicator item is linked by the query to the two wholesale
         * fee tag values and also appears in the valid item list. The list is computed once per
         * task from the local database and is never null. Unlike the XunWeiChina query, products
         * whose SKU equals their TID are excluded. Duplicates are removed with a linear contains
         * check.
         */
        @NonNull
        public List<String> getMaLiProductNumberListOfPiFa()
        {
            if (mMaLiProductNumberListOfPiFa == null)
            {
                if(getValidMaLiCprItemNameList()!=null && !getValidMaLiCprItemNameList().isEmpty()) {
                    Map<String, String> productNumberMappingCprItem = DBHelper.getStringMap(
                            DBHelper.getCursorByArgs("" +
                                    "select distinct AI.ProductNumber, AI.CPRItemName\n" +
                                    "from RS151_FeeTagCPRItemName R\n" +
                                    "         INNER JOIN SCM04_LesseeKey LK\n" +
                                    "                    ON LK.IsDelete = 0\n" +
                                    "                        AND LK.IsEnabled = 1\n" +
                                    "                        AND LK.CodeCategory = 'C267'\n" +
                                    "                        AND LK.Value in ('批发渠道陈列北区', '批发渠道陈列南区')\n" +
                                    "                        AND LK.Key = R.FeeTagKey\n" +
                                    "         INNER JOIN MS432_AIOCRItemMap AI\n" +
                                    "                    ON AI.IsDelete = 0\n" +
                                    "                        AND AI.CPRItemName = R.CPRItemName\n" +
                                    "         INNER JOIN MS50_CPRItem CI\n" +
                                    "                    ON CI.IsDelete = 0\n" +
                                    "                        AND CI.IsEnabled = 1\n" +
                                    "                        AND CI.CPRItemName = R.CPRItemName\n" +
                                    "                        AND CI.ControlTypeKey IN (20, 21)\n" +
                                    "                        AND CI.ItemData like '%' || AI.CPRItemValue || '%'\n" +
                                    "         INNER JOIN MS06_Product P\n" +
                                    "                    ON P.IsDelete = 0\n" +
                                    "                        AND P.IsEnabled = 1\n" +
                                    "                        AND P.ProductNumber = AI.ProductNumber\n" +
                                    "                        AND P.SKU != P.TID\n" +
                                    "WHERE R.IsDelete = 0;", new String[0]));
                    mMaLiProductNumberListOfPiFa = new ArrayList<>();
                    for (Map.Entry<String, String> productNumberAndCprItemName : productNumberMappingCprItem.entrySet()) {
                        String productNumber = productNumberAndCprItemName.getKey();
                        String productMaLiCprItemName = productNumberAndCprItemName.getValue();
                        // Keeps only rows whose indicator item name is in the valid list, so the
                        // result is the overlap between the query and that list.
                        if (!getValidMaLiCprItemNameList().contains(productMaLiCprItemName)) {
                            continue;
                        }
                        if (!mMaLiProductNumberListOfPiFa.contains(productNumber)) {
                            mMaLiProductNumberListOfPiFa.add(productNumber);
                        }
                    }
                    if(mMaLiProductNumberListOfPiFa.isEmpty()){
                        LogEx.w(TAG,"批发渠道陈列","居然没有找到批发渠道关联的有效条码",
                                "显示到界面的关联条码指标项数量=",getValidMaLiCprItemNameList().size(),
                                "费用标签关联的有效数量=",productNumberMappingCprItem.size());
                    }else{
                        LogEx.i(TAG,"批发渠道陈列","批发渠道关联的有效条码数量=",mMaLiProductNumberListOfPiFa.size(),
                                "显示到界面的关联条码指标项数量=",getValidMaLiCprItemNameList().size(),
                                "费用标签关联的有效数量=",productNumberMappingCprItem.size());
                    }
                }else{
                    LogEx.d(TAG,"批发渠道陈列","没有有效的显示到界面的关联条码指标项,无法计算条码个数和排面个数.");
                    mMaLiProductNumberListOfPiFa = new ArrayList<>();
                }
            }
            return mMaLiProductNumberListOfPiFa;
        }


        /**
         * Same as getMaLiProductNumberListOfPiFa, but for the single fee tag value in this query
         * and without the SKU != TID filter. It feeds the XunWeiChina PaiMian and barcode counts.
         */
        @NonNull
        public List<String> getMaLiProductNumberListOfXunWeiChina()
        {
            if (mMaLiProductNumberListOfXunWeiChina == null)
            {
                if(getValidMaLiCprItemNameList()!=null && !getValidMaLiCprItemNameList().isEmpty()) {
                    Map<String, String> productNumberMappingCprItem = DBHelper.getStringMap(
                            DBHelper.getCursorByArgs("" +
                                    "select distinct AI.ProductNumber, AI.CPRItemName\n" +
                                    "from RS151_FeeTagCPRItemName R\n" +
                                    "         INNER JOIN SCM04_LesseeKey LK\n" +
                                    "                    ON LK.IsDelete = 0\n" +
                                    "                        AND LK.IsEnabled = 1\n" +
                                    "                        AND LK.CodeCategory = 'C267'\n" +
                                    "                        AND LK.Value = '寻味中华陈列'\n" +
                                    "                        AND LK.Key = R.FeeTagKey\n" +
                                    "         INNER JOIN MS432_AIOCRItemMap AI\n" +
                                    "                    ON AI.IsDelete = 0\n" +
                                    "                        AND AI.CPRItemName = R.CPRItemName\n" +
                                    "         INNER JOIN MS50_CPRItem CI\n" +
                                    "                    ON CI.IsDelete = 0\n" +
                                    "                        AND CI.IsEnabled = 1\n" +
                                    "                        AND CI.CPRItemName = R.CPRItemName\n" +
                                    "                        AND CI.ControlTypeKey IN (20, 21)\n" +
                                    "                        AND CI.ItemData like '%' || AI.CPRItemValue || '%'\n" +
                                    "         INNER JOIN MS06_Product P\n" +
                                    "                    ON P.IsDelete = 0\n" +
                                    "                        AND P.IsEnabled = 1\n" +
                                    "                        AND P.ProductNumber = AI.ProductNumber\n" +
                                    "WHERE R.IsDelete = 0;", new String[0]));
                    mMaLiProductNumberListOfXunWeiChina = new ArrayList<>();
                    for (Map.Entry<String, String> productNumberAndCprItemName : productNumberMappingCprItem.entrySet()) {
                        String productNumber = productNumberAndCprItemName.getKey();
                        String productMaLiCprItemName = productNumberAndCprItemName.getValue();
                        if (!getValidMaLiCprItemNameList().contains(productMaLiCprItemName)) {
                            continue;
                        }
                        if (!mMaLiProductNumberListOfXunWeiChina.contains(productNumber)) {
                            mMaLiProductNumberListOfXunWeiChina.add(productNumber);
                        }
                    }
                    if(mMaLiProductNumberListOfXunWeiChina.isEmpty()){
                        LogEx.w(TAG,"寻味中华陈列","居然没有找到寻味中华关联的有效条码",
                                "显示到界面的关联条码指标项数量=",getValidMaLiCprItemNameList().size(),
                                "费用标签关联的有效数量=",productNumberMappingCprItem.size());
                    }else{
                        LogEx.i(TAG,"寻味中华陈列","寻味中华关联的有效条码数量=",mMaLiProductNumberListOfXunWeiChina.size(),
                                "显示到界面的关联条码指标项数量=",getValidMaLiCprItemNameList().size(),
                                "费用标签关联的有效数量=",productNumberMappingCprItem.size());
                    }
                }else{
                    LogEx.d(TAG,"寻味中华陈列","没有有效的显示到界面的关联条码指标项,无法计算条码个数和排面个数.");
                    mMaLiProductNumberListOfXunWeiChina = new ArrayList<>();
                }
            }
            return mMaLiProductNumberListOfXunWeiChina;
        }


        /**
         * Created on first use with the context required from ActivityTracker and the
         * "GuaMianHuoJia" argument; every ms420 lookup in this task goes through this instance.
         */
        private MS420_CPRItem_ProductBelong_ConfigEntity.DAO getMs420Dao() {
            if(ms420Dao ==null){
                ms420Dao = new MS420_CPRItem_ProductBelong_ConfigEntity.DAO(ActivityTracker.requireContext(),"GuaMianHuoJia");
            }
            return ms420Dao;
        }


        /**
         * Created on first use with the application instance, and used to turn brand keys into
         * brand names.
         */
        public ProductPinLeiOrFenLeiEntity.Dao getPinLeiDAO(){
            if(mPinLeiDAO == null){
                mPinLeiDAO = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
            }
            return mPinLeiDAO;
        }


        /**
         * Shows a dialog that cannot be cancelled by the user. It closes only in onPostExecute,
         * which cancelled tasks also reach through onCancelled.
         */
        @Override
        protected void onPreExecute() {
            Context context = mContextRef.get();
            if (context == null) {
                return;
            }
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setTitle(TextUtils.getString(R.string.j1035));
            mProgressDialog.setMessage(TextUtils.getString(R.string.f1013));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }


        /**
         * Cancelled runs report like normal ones, so a cancelled task still gives its listener a
         * result and closes its dialog.
         */
        @Override
        protected void onCancelled(AI_OCR_Result result) {
            onPostExecute(result);
        }


        /**
         * A null result (no context, an exception or a cancellation) is replaced by an empty
         * AI_OCR_Result of this type. The dialog is dismissed in finally, so a listener that
         * throws cannot leave it open; dismiss failures are only printed.
         */
        @Override
        protected void onPostExecute(AI_OCR_Result result) {
            try {
                if (mListener != null) {
                    mListener.onAiOcrFinished(result == null ? new AI_OCR_Result(mAiOcrType) : result);
                }
            } catch (Exception ex) {
                LogEx.e("AsyncGetInterface", ex);
            } finally {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Only updates with exactly one string change the message, which is what
         * updateProgressDialogMessage sends.
         */
        @Override
        protected void onProgressUpdate(String[] values) {
            if (mProgressDialog == null) {
                return;
            }
            if (values.length == 1) {
                mProgressDialog.setMessage(values[0]);
            }
        }


        /**
         * Runs doInBackground on the calling worker thread with the json-only and forced
         * photomosaic flags set; the flags stay set on this instance. Nothing is returned.
         * Per-photo JSON, the merged result, the PaiMian maps and the end time still go into
         * mState, while the DB saves, the type-7/14 steps and the server notification are skipped.
         * onPreExecute and onPostExecute are not called, so no dialog appears and the listener is
         * not notified.
         */
        @WorkerThread
        public void getOcrResultJsonOnlySync(List<PhotoPanelEntity> selectedPhotoGroupList) {
            mIsGetOcrResultJsonOnlyMode = true;
            mIsForcePhotomosaicMode = true;
            doInBackground(selectedPhotoGroupList.toArray(new PhotoPanelEntity[0]));
        }


        /**
         * Builds the merged result through BaiduCameraStartHelper from the ordered per-photo JSON
         * and the photomosaic task id, then stores it in mState under the batch UUID. When the
         * response and its task report "success" and both bbox and sku_stat_info are non-empty,
         * the SKU counts and visual-box PaiMian are applied to the total. Errors are logged and
         * swallowed, and mState.commit runs in finally so whatever was set is kept.
         */
        private void processMergedResult(String taskId, Map<String, JSONObject> orderedImageJsonObjMap, Map<String, String> baiduCameraPhotoResultJsonMap, AI_OCR_Result baiduOCR_result) {
            try {
                // Cleared first so a failed merge does not leave the previous run's JSON in state.
                mState.setResultJson(taskId, null);
                String mergedResultJson = BaiduCameraStartHelper.getMergedOcrResultJson(mState.getBaiduCameraPhotomosaicTaskId(mAiOcrType), orderedImageJsonObjMap, AI_OCR_Manager.getBaiduOcrCameraConfig());
                mState.setResultJson(taskId, mergedResultJson);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mergedResultJson)){
                    LogEx.d(TAG, "processMergedResult", "去重结果=空",mergedResultJson);
                    return;
                }
                mMergedOcrResultObj = new JSONObject(mergedResultJson);
                final JSONObject taskResultObj = mMergedOcrResultObj.optJSONObject("task_result");
                // error_msg, task_status and fail_msg must all be exactly "success", and
                // task_result must be non-empty; anything else only logs the merged JSON.
                if("success".equals(mMergedOcrResultObj.optString("error_msg"))
                    && "success".equals(mMergedOcrResultObj.optString("task_status"))
                    && taskResultObj != null
                    && taskResultObj.length() != 0
                    && "success".equals(taskResultObj.optString("fail_msg"))) {
                    final JSONArray bboxArray = taskResultObj.optJSONArray("bbox");
                    final JSONArray sku_stat_infoArray = taskResultObj.optJSONArray("sku_stat_info");
                    final JSONObject visualBbox = taskResultObj.optJSONObject("visual_bbox");
                    if(bboxArray != null && bboxArray.length() != 0
                            && sku_stat_infoArray != null && sku_stat_infoArray.length() != 0) {
                        LogEx.i(TAG, "processMergedResult", "去重结果", "bbox数量=", bboxArray.length(), "sku_stat_info数量=", sku_stat_infoArray.length(), "visual_bbox=", visualBbox==null?-1:visualBbox.length());
                        processMergedResult_whenIsOk_sku_stat_info(baiduOCR_result, sku_stat_infoArray);
                        processMergedResult_whenIsOk_VisualBbox2PaiMian(visualBbox, baiduOCR_result, orderedImageJsonObjMap, baiduCameraPhotoResultJsonMap);
                    }else{
                        LogEx.w(TAG, "processMergedResult", "去重后都是出现空bbox||sku_stat_info数据",bboxArray,sku_stat_infoArray,visualBbox,mergedResultJson);
                    }
                }else{
                    LogEx.w(TAG, "processMergedResult", "去重结果=失败",mergedResultJson);
                }
            } catch (Exception e) {
                LogEx.w(TAG, "processMergedResult", "本地去重复", e);
            } finally {
                mState.commit();
            }
        }


        /**
         * Counts PaiMian from visual_bbox, which maps a version name to the boxes kept for that
         * image. Versions are walked in the order from getSortedNames, and the Nth one is paired
         * with photo N+1 through sVerTagNAndPmVerNMap, which maps "N+1" to an image UUID. An image
         * judged too similar to an earlier one is recorded and skipped. Each box updates per-image
         * counters (seller, ZaoDian, XunWeiChina) and the task-wide category and ms420 counters.
         * After all images, the XunWeiChina PaiMian total is written and the ms420 counts are
         * converted to shelf counts.
         */
        private void processMergedResult_whenIsOk_VisualBbox2PaiMian(JSONObject merged_vbJsonObject
                , AI_OCR_Result ocrResult
                , Map<String, JSONObject> pmVerNAndVisualBBoxJsonObjectMap
                , Map<String, String> sVerTagNAndPmVerNMap
        ) {
            if (merged_vbJsonObject == null || merged_vbJsonObject.length() == 0)
            {
                LogEx.d(TAG,"processMergedResult_whenIsOk_VisualBbox2PaiMian","visual_bbox is empty ignore");
                return;
            }
            final JSONArray names = merged_vbJsonObject.names();
            if(names == null || names.length() <= 0)
            {
                LogEx.d(TAG,"processMergedResult_whenIsOk_VisualBbox2PaiMian","visual_bbox.names is empty ignore");
                return;
            }
            Map<Integer,String> result = processMergedResult_whenIsOk_VisualBbox2PaiMian_getSortedNames(names);
            // Each image file is expected as <version>.bmp in the photomosaic task's work
            // directory. The path is recorded even for versions that have no boxes.
            String taskWorkDirPath = BaiduCameraStartHelper.getTaskWorkDirPath(mContextRef.get(),mState.getBaiduCameraPhotomosaicTaskId(mAiOcrType));
            int maxSellerCount = 0;
            int oumaiPaiMianCount = 0;
            int N = -1;
            // Set by main-server config, with a default that is on only for the two dev build
            // flags.
            final boolean enableAiOcrXunWeiChina = CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrXunWeiChina"
                    ,BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
            Set<String> ignoredBrandSet = new HashSet<>();
            JSONArray verNVisualBboxJsonArray;
            for(Map.Entry<Integer,String> entry : result.entrySet())
            {
                N++;
                String verTagN = String.valueOf(N + 1);
                String sVerTagName = sVerTagNAndPmVerNMap.get(verTagN);
                String pmVerN = entry.getValue();
                if(pmVerN == null || pmVerN.length() == 0){LogEx.w(TAG,"verN居然为空!!",entry,sVerTagName);continue;}
                File pm_filePath = new File(taskWorkDirPath,pmVerN + ".bmp");
                mPaiMianVerNAndFilePathMap.put(pmVerN,pm_filePath.getAbsolutePath());

                verNVisualBboxJsonArray = merged_vbJsonObject.optJSONArray(pmVerN);
                if(verNVisualBboxJsonArray == null || verNVisualBboxJsonArray.length() <= 0)
                {
                    LogEx.d(TAG,pmVerN,sVerTagName,"visual_bbox为空已忽略");
                    continue;
                }
                // Compared against the images recorded earlier in mPaiMianVerNAndFilePathMap. The
                // first image has no earlier path, so it always passes. A similar image keeps its
                // path in the map but adds no boxes or counts.
                JSONObject similarResult = processMergedResult_whenIsOk_VisualBbox2PaiMian_getSimilarResult(sVerTagName,pm_filePath.getAbsolutePath());
                if(similarResult != null)
                {
                   // Writes the similarity JSON into that photo's stored response and flags a
                   // re-save for doInBackground.
                   processMergedResult_whenIsOk_VisualBbox2PaiMian_saveSimilarResult("processMergedResult_whenIsOk_VisualBbox2PaiMian",N,sVerTagName,sVerTagNAndPmVerNMap,similarResult);
                   continue;
                }
                Map<String,List<Rect>> pmTheSameVeN_ProductNumberAndLocationRectListMap = mPaiMianVerNAndBoxNameAndRectListMap.get(pmVerN);
                if(pmTheSameVeN_ProductNumberAndLocationRectListMap == null)mPaiMianVerNAndBoxNameAndRectListMap.put(pmVerN,pmTheSameVeN_ProductNumberAndLocationRectListMap = new HashMap<>());
                int sellerCountOfCurrentPaiMian = 0;
                int zaoDianPaiMianCountOfCurrentShelf = 0;
                boolean hasZaoDianZhuangTiaoOfCurrentShelf = false;
                int xunWeiChinaPaiMianCountOfCurrentShelf = 0;
                for(int j = 0 ;j < verNVisualBboxJsonArray.length() ; j++)
                {
                    String productNumber,productCategoryKey,belongKey;
                    Rect currentRect;
                    String boxName;
                    JSONObject jo = verNVisualBboxJsonArray.optJSONObject(j);
                    if(jo == null || jo.length() == 0)continue;
                    // The strip box is noted before the product-number check, so a strip box
                    // without a product number still counts for the shelf.
                    if((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) && "造店压条".equals(jo.optString("name"))) hasZaoDianZhuangTiaoOfCurrentShelf = true;
                    productNumber = BaiduOcrWithPreOcrModeRequestResultCallable.getProductNumber(jo,null,null);
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(productNumber))continue;
                    if((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) && ZaoDian.isTheProductNumberNeedIgnore(TAG+"processMergedResult_whenIsOk_VisualBbox2PaiMian",mAiOcrType,mAiOcrArgs.getCustomerID(),productNumber))continue;
                    currentRect = BaiduOcrWithPreOcrModeRequestResultCallable.getRectFromRcrResult(jo);
                    if(currentRect == null)continue;
                    boxName = jo.optString("name");
                    BaiduOcrWithPreOcrModeRequestResultCallable.addBoxInfo2Map(pmTheSameVeN_ProductNumberAndLocationRectListMap,boxName,currentRect);
                    //统计当前照片中寻味中华产品的排面数
                    if(enableAiOcrXunWeiChina && getMaLiProductNumberListOfXunWeiChina().contains(productNumber)) xunWeiChinaPaiMianCountOfCurrentShelf++;
                    // The seller and XunWeiChina per-image counts are taken before the if_filter
                    // check, so filtered boxes are included in them.
                    if("卖蛋神器".equals(boxName)) sellerCountOfCurrentPaiMian++;
                    if((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) && ZaoDian.isZaoDianProductNumber4Outsider("造店压条",productNumber)) zaoDianPaiMianCountOfCurrentShelf++;
                    // Boxes that the merge marked as filtered are kept for display as duplicates,
                    // but they add nothing to the category or ms420 counts.
                    if("true".equals(jo.optString("if_filter")))
                    {
                        mTheSameItemLocationRectList.add(currentRect);
                        continue;
                    }
                    KeyValueEntity keyValueEntity = processMergedResult_whenIsOk_VisualBbox2PaiMian_getProductCategoryKeyAndProductBelongKey(OnlySkuIsPaiMian,productNumber);
                    if(keyValueEntity == null)continue;
                    belongKey = keyValueEntity.getValue();
                    if(!RS241_PXElement_ProductEntity.DAO.isValid(mAiOcrArgs.getWorkTypeKey(), belongKey)){
                        ignoredBrandSet.add(SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C402",belongKey));//用于显示哪些品牌被忽略
                        continue;
                    }
                    //统计寻味中华的有效排面数
                    if(enableAiOcrXunWeiChina && getMaLiProductNumberListOfXunWeiChina().contains(productNumber)) oumaiPaiMianCount++;
                    // Same per-level +1 as in calcPaiMianNow, applied to the category and each of
                    // its parents.
                    productCategoryKey = keyValueEntity.getKey();
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productCategoryKey)){
                        for(KeyValueEntity keyValueEntity2 : SCM05_LesseeTreeKey.getSelfAndParentTotalKeyValueList("C401",productCategoryKey))
                        {
                            String prodcutCategoryName = keyValueEntity2.getValue();
                            String currentCprName = prodcutCategoryName + "排面";
                            mPaiMianCprNameAndCountMap.put(currentCprName, Utils.obj2int(mPaiMianCprNameAndCountMap.get(currentCprName)) + 1);
                        }
                    }
                    //按品牌对应的MS420配置统计排面数
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(belongKey)){
                        String ms420Id = getMs420Dao().getMs420IdByProductBelongKey(belongKey);
                        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ms420Id))
                            mPaiMianOfMs420IdAndCountMap.put(ms420Id,Utils.obj2int(mPaiMianOfMs420IdAndCountMap.get(ms420Id)) + 1);
                        }
                }
                //处理卖蛋神器数量统计
                LogEx.i(TAG,"卖蛋神器","最多=",maxSellerCount,"本张数量=",sellerCountOfCurrentPaiMian);
                // Keeps the largest count seen in a single image, not a sum: images with 2, 5 and
                // 3 seller boxes give "5".
                if(sellerCountOfCurrentPaiMian > maxSellerCount){
                    maxSellerCount  = sellerCountOfCurrentPaiMian;
                    ocrResult.putString(6,"卖蛋神器",String.valueOf(sellerCountOfCurrentPaiMian));
                }
                //处理造店压条
                if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                {
                    // Threshold read per image, default 13. The shelf result is set when this
                    // image has a strip box and at least that many ZaoDian boxes. Later images
                    // never clear it.
                    int zaoDianPaiMianCount_Need = CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("造店压条对应的造店类产品排面数",13);
                    if(hasZaoDianZhuangTiaoOfCurrentShelf && zaoDianPaiMianCountOfCurrentShelf >= zaoDianPaiMianCount_Need){
                        LogEx.i(TAG,"processMergedResult_whenIsOk_VisualBbox2PaiMian","[有]货架造店","造店压条对应的造店类产品排面数=",zaoDianPaiMianCountOfCurrentShelf,zaoDianPaiMianCount_Need);
                        ocrResult.putString(6,"货架造店","货架造店");
                    }else{
                        LogEx.i(TAG,"processMergedResult_whenIsOk_VisualBbox2PaiMian","[没有]货架造店=",hasZaoDianZhuangTiaoOfCurrentShelf,"造店压条对应的造店类产品排面数=",zaoDianPaiMianCountOfCurrentShelf,zaoDianPaiMianCount_Need);
                    }
                }
                //寻味中华:排面数达到指定值后,再计算货架层数和码力数
                if(enableAiOcrXunWeiChina)
                {
                    // Per image, the XunWeiChina boxes must first reach the PaiMian threshold
                    // (default 10). Then the photo's original JSON must give at least the layer
                    // threshold (default 2) of distinct shelf:layer pairs and the barcode
                    // threshold (default 4) of distinct MaLi product numbers. One passing image
                    // sets the result.
                    final int XunWeiChinaCountIsOkOfPaiMian_Need = CM01_LesseeCM.getIntOnlyFromMainServer("XunWeiChinaCountIsOkOfPaiMian",10);
                    boolean xunWeiChinaCountIsOkOfPaiMian = xunWeiChinaPaiMianCountOfCurrentShelf >= XunWeiChinaCountIsOkOfPaiMian_Need;
                    if(!xunWeiChinaCountIsOkOfPaiMian){
                        LogEx.d(TAG,"寻味中华陈列","照片索引=",N,pmVerN,"排面数量不满足,后续无需再计算货架层数和码力数量","数量=",xunWeiChinaPaiMianCountOfCurrentShelf);
                    }else{
                        List<String> uniqueMaLiCodesOfCurrentPaiMian = new ArrayList<>();
                        // Uses N+1 to find the photo's own response object, so N must line up with
                        // the photo order used in mapIndex2ResponseObj.
                        int xunWeiChinaCountOfCurrentShelf = processMergedResult_whenIsOk_VisualBbox2PaiMian_getXunWeiChinaCountOfShelf(N,pmVerNAndVisualBBoxJsonObjectMap,uniqueMaLiCodesOfCurrentPaiMian);
                        final int XunWeiChinaCountOfShelf_Need = CM01_LesseeCM.getIntOnlyFromMainServer("XunWeiChinaCountOfShelf",2);
                        boolean xunWeiChinaCountIsOkOfShelf = xunWeiChinaCountOfCurrentShelf >= XunWeiChinaCountOfShelf_Need;
                        final int XunWeiChinaCountOfMaLi_Need = CM01_LesseeCM.getIntOnlyFromMainServer("XunWeiChinaCountOfMaLi",4);
                        boolean xunWeiChinaCountIsOkOfMaLiCountOfCurrentShelf = uniqueMaLiCodesOfCurrentPaiMian.size() >= XunWeiChinaCountOfMaLi_Need;
                        if(xunWeiChinaCountIsOkOfShelf && xunWeiChinaCountIsOkOfMaLiCountOfCurrentShelf)//合格
                        {
                            LogEx.i(TAG,"寻味中华陈列","合格","照片索引=",N,pmVerN,"排面数量已满足,且货架层数和码力数量都满足","排面数量=",xunWeiChinaPaiMianCountOfCurrentShelf,"货架层数=",xunWeiChinaCountOfCurrentShelf
                                    ,"条码个数=", uniqueMaLiCodesOfCurrentPaiMian.size());
                            ocrResult.putString(6,"寻味中华","寻味中华");
                        }else{//不合格
                            LogEx.d(TAG,"寻味中华陈列","不合格","照片索引=",N,pmVerN,"排面数量已满足,计算后货架层数和码力数量未满足标准","排面数量=",xunWeiChinaPaiMianCountOfCurrentShelf,"货架层数=",xunWeiChinaCountOfCurrentShelf
                                    ,"条码个数=", uniqueMaLiCodesOfCurrentPaiMian.size());
                        }
                    }
                }
            }
            if(ignoredBrandSet.size() > 0) LogEx.w(TAG,"不是经销商经营品项配置-关联品牌,已忽略的品牌列表=",ignoredBrandSet);

            if(enableAiOcrXunWeiChina){
                // oumaiPaiMianCount sums the valid XunWeiChina boxes over all images; a total of
                // zero writes nothing.
                if(oumaiPaiMianCount > 0) ocrResult.putString(6,"寻味中华排面", String.valueOf(oumaiPaiMianCount));
            }else{
                LogEx.i(TAG,"寻味中华陈列","CM01.未启用检测功能.");
            }
            //转换排面数量为货架层
            for(Map.Entry<String,Integer> entry : mPaiMianOfMs420IdAndCountMap.entrySet())
            {
                // Each ms420 total is converted and added to the value already stored under its
                // item name, rounded to one decimal.
                String ms420Id =entry.getKey();
                int guaMianPaiMianCount = Utils.obj2int(entry.getValue());
                String ms420ItemName = getMs420Dao().getCprItemNameByMs420Id(ms420Id);
                double k = Utils.obj2double(getMs420Dao().getConfigByMs420Id(ms420Id));
                double huoJiaCount = processMergedResult_whenIsOk_VisualBbox2PaiMian_covertGuaMianPaiMianCount2HuoJiaCount(guaMianPaiMianCount, k);

                ocrResult.putString(6,ms420ItemName
                    ,NumberFormatUtils.getRoundPoint(Utils.obj2double(ocrResult.getString(ms420ItemName)) + huoJiaCount,1));

            }
        }


        private double processMergedResult_whenIsOk_VisualBbox2PaiMian_covertGuaMianPaiMianCount2HuoJiaCount(int guaMianPaiMianCount, double k)
        {
            //计算公式 (n/k)/0.5 取整 转为货架数
            final BigDecimal k_05 = Utils.obj2BigDecimal(k * 0.5);
            // Example: n=7, k=3 gives k_05=1.5 and 7/1.5=4.666…, rounded down to 4, so 2.0
            // shelves; n=9 gives 6, so 3.0. A k of 0 makes the divisor zero, and BigDecimal.divide
            // throws ArithmeticException to the caller's exception handling.
            final int t = Utils.obj2BigDecimal(guaMianPaiMianCount).divide(k_05,10, RoundingMode.DOWN).intValue();//即 INT((n/k)/0.5)
            double huoJiaCount = t * 0.5;
            LogEx.d(TAG,"processMergedResult_whenIsOk_VisualBbox2PaiMian_covertGuaMianPaiMianCount2HuoJiaCount","INT((n/k)/0.5)*0.5","k=",k,"guaMianPaiMianCount=",guaMianPaiMianCount,"huoJiaCount=",huoJiaCount);
            return huoJiaCount;

        }


        /**
         * Returns the brand key for a product number, or null with a warning when the product or
         * its key is missing.
         */
        private String processMergedResult_whenIsOk_VisualBbox2PaiMian_getProductBelongKey(String productNumber){
            KeyValueEntity productNameAndBelongKeyByProductNumber = ProductEntity.ProductEntityDao.getProductNameAndBelongKeyByProductNumber(productNumber);
            String productBelongKey = null;
            if(productNameAndBelongKeyByProductNumber == null || TextUtils.isEmptyOrOnlyWhiteSpace(productNameAndBelongKeyByProductNumber.getValue()))//可能为null
                LogEx.w(TAG,"processMergedResult_whenIsOk_VisualBbox2PaiMian_getProductBelongKey","通过产品编码无法获取对应的品牌信息","productNumber=",productNumber,"ProductNameAndBelongKey=",productNameAndBelongKeyByProductNumber);
            else
                productBelongKey = productNameAndBelongKeyByProductNumber.getValue();
            return productBelongKey;
        }


        /**
         * Returns (category key, brand key) for a product number. It returns null when the product
         * has no record, or when OnlySkuIsPaiMian is set and the product's SKU flag value is "0".
         * A blank category key is only logged and still returned, so callers skip the category
         * counters but can still count by brand. The brand key may be null.
         */
        @Nullable
        private KeyValueEntity processMergedResult_whenIsOk_VisualBbox2PaiMian_getProductCategoryKeyAndProductBelongKey(boolean OnlySkuIsPaiMian, String finalProductNumber) {
            KeyValueEntity pair = ProductEntity.ProductEntityDao.getProductCategoryKeyAndIsSku(finalProductNumber);
            if(pair == null) {
                LogEx.w(TAG, "无法计算排面", "居然连Ms06的记录都没有!", "OnlySkuIsPaiMian=", OnlySkuIsPaiMian, "productNumber=", finalProductNumber);
                return null;
            }

            if(OnlySkuIsPaiMian && "0".equals(pair.getValue())) {
                LogEx.i(TAG, "无法计算排面", "这是大包装的编码,按CM01配置(BaiduOcr.OnlySkuIsPaiMian)要求,已忽略!", "OnlySkuIsPaiMian=", OnlySkuIsPaiMian, "productNumber=", finalProductNumber);
                return null;
            }

            if(TextUtils.isEmptyOrOnlyWhiteSpace(pair.getKey())) {
                LogEx.w(TAG, "无法计算排面", "虽然Ms06有记录但是读取到的ProductCategoryKey居然为空!", "OnlySkuIsPaiMian=", OnlySkuIsPaiMian, "productNumber=", finalProductNumber);
            }

            String ProductBelongKey = processMergedResult_whenIsOk_VisualBbox2PaiMian_getProductBelongKey(finalProductNumber);
            return new KeyValueEntity(pair.getKey(), ProductBelongKey);
        }

        /**
         * Returns a JSON description of the first earlier image whose average-hash similarity to
         * imageAbsolutePath reaches the threshold, or null. The threshold is read once per task,
         * and a value of 0 or less, or above 100, turns the check off. With a threshold of 90 and
         * earlier images scoring 70 and 95, the second one is returned. Any image whose hash
         * cannot be computed makes the whole check return null. finalProductNumber is used only in
         * log lines.
         */
        private JSONObject processMergedResult_whenIsOk_VisualBbox2PaiMian_getSimilarResult(String finalProductNumber, String imageAbsolutePath) {
            if(mPaiMianSimilarResultThreshold == null) {
                mPaiMianSimilarResultThreshold = CM01_LesseeCM.getTakePhotoCheckerThresholdOfSimilarityAHash3();
            }
            if(mPaiMianSimilarResultThreshold <=0.0 || mPaiMianSimilarResultThreshold > 100.0){
                return null;
            }
            Map<String, Double> differentScoreMap = new LinkedHashMap<>();
            String newPhotoFileName = FileUtils.getFileNameWithoutExtension(imageAbsolutePath);
            BigInteger newPhotoAverageHash = null;
            for (String filePath : mPaiMianVerNAndFilePathMap.values()) {
                if(imageAbsolutePath.equals(filePath)){continue;}
                String fileName = FileUtils.getFileNameWithoutExtension(filePath);
                // Hashes are cached by path. A null hash is cached too, so that image is hashed
                // again on the next lookup.
                BigInteger hash = mImageAbsolutePathAndHashMap.get(filePath);
                if(hash == null){
                    hash = TakePhotoCheckerUtils.getAverageHash(filePath);
                    mImageAbsolutePathAndHashMap.put(filePath, hash);
                }
                if(hash == null){
                    LogEx.w(TAG,"无法计算相似度Hash值",fileName, finalProductNumber);
                    return null;
                }
                if(newPhotoAverageHash == null){
                    newPhotoAverageHash = mImageAbsolutePathAndHashMap.get(imageAbsolutePath);
                }
                if(newPhotoAverageHash == null){
                    newPhotoAverageHash = TakePhotoCheckerUtils.getAverageHash(imageAbsolutePath);
                    mImageAbsolutePathAndHashMap.put(imageAbsolutePath, newPhotoAverageHash);
                }
                if(newPhotoAverageHash == null){
                    LogEx.w(TAG,"无法计算相似度Hash值",newPhotoFileName, finalProductNumber);
                    return null;
                }
                double score = TakePhotoCheckerUtils.getSimilarityPercentage(hash, newPhotoAverageHash);
                if(score < mPaiMianSimilarResultThreshold){
                    differentScoreMap.put(fileName,score);
                }else{
                    LogEx.w(TAG, newPhotoFileName, "检测到相似的图片名称=", fileName, finalProductNumber, "相似度=", score, "阈值=", mPaiMianSimilarResultThreshold, "和其它照片的相似度=", differentScoreMap);
                    try {
                        JSONObject result = new JSONObject();
                        result.put("FileName", fileName);
                        result.put("ErrorMsg", String.format(TextUtils.getString(R.string.z1077), fileName, score, mPaiMianSimilarResultThreshold));
                        result.put("Score", score);
                        result.put("Threshold", mPaiMianSimilarResultThreshold);
                        return result;
                    } catch (Exception e) {
                        LogEx.e(TAG, newPhotoFileName, finalProductNumber, fileName, String.format(TextUtils.getString(R.string.z1077), fileName, score, mPaiMianSimilarResultThreshold), score, mPaiMianSimilarResultThreshold, e);
                        return null;
                    }
                }
            }
            LogEx.i(TAG, newPhotoFileName, finalProductNumber, "没有相似的图片", "阈值=", mPaiMianSimilarResultThreshold, "和新照片相似度=", differentScoreMap);
            return null;
        }

        /**
         * For one photo, counts the distinct shelf:layer pairs holding a SKU of one of the
         * configured brands, and adds the photo's distinct XunWeiChina MaLi product numbers to the
         * list passed in. The photo's original JSON is looked up under photoIndex+1. Products
         * whose SKU flag is "0" are skipped here whatever OnlySkuIsPaiMian says.
         */
        private int processMergedResult_whenIsOk_VisualBbox2PaiMian_getXunWeiChinaCountOfShelf(int photoIndex, Map<String, JSONObject> resultByPhotoIndex, List<String> maliProductNumberOfXunWeiChina) {
            JSONObject photoResult = resultByPhotoIndex.get(String.valueOf(photoIndex+1));
            if(photoResult == null ){
                LogEx.w(TAG,"寻味中华陈列", "照片索引=", photoIndex, "通过指定索引居然无法正常获取原识别结果", resultByPhotoIndex.size(), resultByPhotoIndex.keySet());
                return 0;
            }
            JSONArray results = photoResult.optJSONArray("results");
            if(results == null || results.length() == 0){
                LogEx.w(TAG, "寻味中华陈列","照片索引=", photoIndex, "当照片没有识别成功时,无法正常计算货架层数,已忽略计算.", (results==null?"results异常null":"results数量为空"));
                return 0;
            }

            List<String> layerList = new ArrayList<>();
            for(int i=0;i < results.length();i++){
                JSONObject result = results.optJSONObject(i);
                if(result == null){
                    LogEx.d(TAG, "寻味中华陈列","result == null", i);
                    continue;
                }

                String productNumber = BaiduOcrWithPreOcrModeRequestResultCallable.getProductNumber(result, null,null);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(productNumber)){
                    continue;
                }
                KeyValueEntity pair = ProductEntity.ProductEntityDao.getProductCategoryKeyAndIsSku(productNumber);
                if(pair == null){
                    LogEx.w(TAG, "寻味中华陈列","无法计算货架层数", "居然连Ms06的记录都没有!","productNumber=",productNumber);
                    continue;
                }
                if("0".equals(pair.getValue())){
                    LogEx.i(TAG, "寻味中华陈列","这是大包装的编码,已忽略!","productNumber=",productNumber);
                    continue;
                }

                //提前计算出码力产品的集合
                if(getMaLiProductNumberListOfXunWeiChina().contains(productNumber) && !maliProductNumberOfXunWeiChina.contains(productNumber)) {
                    maliProductNumberOfXunWeiChina.add(productNumber);
                }

                processMergedResult_whenIsOk_VisualBbox2PaiMian_getXunWeiChinaCountOfShelf(layerList, result, productNumber);
            }

            LogEx.d(TAG, "寻味中华陈列", "照片索引=", photoIndex, "有效的货架层数=", layerList.size(), layerList, "有效的码力=", maliProductNumberOfXunWeiChina);
            return layerList.size();
        }

        /**
         * Adds "shelf:layer" (for example "1:3") once. Both numbers must be positive and the
         * product's brand name must be in the configured list. A key already in the list returns
         * before any DB lookup.
         */
        private void processMergedResult_whenIsOk_VisualBbox2PaiMian_getXunWeiChinaCountOfShelf(List<String> layerList, JSONObject result, String productNumber) {
            int shelf = result.optInt("shelf");
            if(shelf <= 0){
                LogEx.d(TAG, "寻味中华陈列","shelf <= 0", shelf);
                return;
            }
            int layer = result.optInt("layer");
            if(layer <= 0){
                LogEx.d(TAG, "寻味中华陈列","layer <= 0" + layer + ":" + result);
                return;
            }

            String key = shelf + ":" + layer;
            if(layerList.contains(key)){
                return;
            }

            String ProductBelongKey = processMergedResult_whenIsOk_VisualBbox2PaiMian_getProductBelongKey(productNumber);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(ProductBelongKey)) {
                return;
            }

            List<String> targetBelongNameList = CM01_LesseeCM.getListOnlyFromMainServer("含寻味中华的品牌名");

            String belongName = getPinLeiDAO().getBelongNameByBelongKey(ProductBelongKey);

            if(targetBelongNameList.contains(belongName)) {
                layerList.add(key);
            }
        }

        /**
         * Adds the similarity JSON as "SimilarityResult" to the stored response of imageUUID. If
         * the text is unchanged, nothing is stored. Otherwise the new JSON replaces the stored
         * one, and mNeedReSave2DbWhenHadSimilarResult makes doInBackground save again. Missing or
         * unparsable stored JSON is only logged, and finalProductNumber is only a log label.
         */
        private void processMergedResult_whenIsOk_VisualBbox2PaiMian_saveSimilarResult(String finalProductNumber, int photoIndex, String imageUUID, Map<String, String> thisPaiMianVerNAndFilePathMap, JSONObject SimilarResult) {
            String resultJson = mState.getPreResponseResultByImageUUID(imageUUID);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(resultJson)){
                LogEx.w(TAG, finalProductNumber, "通过PhotoIndex取到ImageUUID再取对应的单张识别结果JSON时失败!居然为空!","PhotoIndex=",photoIndex,"imageUUID=",imageUUID,"resultJson=",resultJson,"SimilarResult=",SimilarResult,"size=",thisPaiMianVerNAndFilePathMap.size());
                return;
            }

            JSONObject resultJsonObj;
            try {
                resultJsonObj = new JSONObject(resultJson);
            } catch (JSONException e) {
                LogEx.w(TAG, finalProductNumber, "识别结果JSON串居然不是正常的JSON!","PhotoIndex=",photoIndex,"imageUUID=",imageUUID,"resultJson=",resultJson,"SimilarResult=",SimilarResult,"resultJson.length()-1=",resultJson.length()-1,"size=",thisPaiMianVerNAndFilePathMap.size());
                return;
            }

            try {
                resultJsonObj.put("SimilarityResult", SimilarResult);
                String newResultJson = resultJsonObj.toString();
                // Length is compared first as a quick test before the full string comparison.
                if(resultJson.length() == newResultJson.length() && resultJson.equals(newResultJson)) {
                    LogEx.i(TAG, finalProductNumber, "识别结果里增加相似比对结果成功,且结果完全一样,无需另外保存", "PhotoIndex=", photoIndex, "imageUUID=", imageUUID);
                    return;
                }
                mState.setPreResponseResultByImageUUID(imageUUID, newResultJson);
                mNeedReSave2DbWhenHadSimilarResult = true;
                LogEx.i(TAG, finalProductNumber, "识别结果里增加相似比对结果成功", "PhotoIndex=", photoIndex, "imageUUID=", imageUUID, "原长度=", resultJson.length(),"增加后长度=",newResultJson.length());
            } catch (JSONException e) {
                LogEx.w(TAG, finalProductNumber, "识别结果增加相似比对结果时出错了!","PhotoIndex=",photoIndex,"imageUUID=",imageUUID,"resultJson=",resultJson,"SimilarResult=",SimilarResult,"resultJson.length()-1=",resultJson.length()-1,"size=",thisPaiMianVerNAndFilePathMap.size());
            }
        }

        /**
         * When enabled by config, replaces every type-2 entry of the total with the counts from
         * the merged sku_stat_info. Entries absent from sku_stat_info, or without a product
         * number, are removed rather than kept. The log shows each old value against the new one,
         * e.g. "X=5>3" when it changed.
         */
        private void processMergedResult_whenIsOk_sku_stat_info(AI_OCR_Result result, JSONArray sku_stat_list) {
            if(!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableBaiduAiOcrResultGetSkuCountFromMergedResult")){
                return;
            }
            try {
                List<String> targetKeyList = new ArrayList<>();
                // Keys are collected first and removed in a second loop, so the map is not
                // modified while it is being iterated.
                for (Map.Entry<String, Integer> entry : result.getKeyAndOcrTypeMap().entrySet()) {
                    String key = entry.getKey();
                    Integer value = entry.getValue();
                    if(Utils.obj2int(value) == 2) {
                        targetKeyList.add(key);
                    }
                }
                Map<String,String> oldValueMap = new HashMap<>();
                for (String key : targetKeyList) {
                    result.getKeyAndOcrTypeMap().remove(key);
                    oldValueMap.put(key, result.getMap().remove(key));

                }
                for (int i = 0; i < sku_stat_list.length(); i++) {
                    JSONObject item = sku_stat_list.optJSONObject(i);
                    if(item == null){
                        continue;
                    }
                    String code = item.optString("sku_code");
                    String name = item.optString("name");
                    String productNumber = BaiduOcrWithPreOcrModeRequestResultCallable.getProductNumber(name, code);
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(productNumber)) {
                        continue;
                    }
                    String count = item.optString("count");
                    result.putString(2,productNumber,count);
                }
                DebugInfoBuilder logBuilder = new DebugInfoBuilder();
                for (String key : targetKeyList) {
                    String oldValue = oldValueMap.get(key);
                    String newValue = result.getString(key);
                    if(android.text.TextUtils.equals(oldValue, newValue)){
                        logBuilder.append(key, '=', oldValue, '=', newValue, ';');
                    }else{
                        logBuilder.append(key, '=', oldValue, '>', newValue, ';');
                    }
                }
                LogEx.d(TAG, "从拼接去重复之后的数据里提取出SKU数量", logBuilder);
            } catch (Exception e) {
                LogEx.e(TAG, e);
            }
        }



        /**
         * Scores one photo's type-7 result. Keys of type 2, 15 and 16 are treated as product
         * boxes, and keys of type 7 as scene names. Each scene drops those of its rects that lie
         * inside another scene's rect. Scenes tied to indicators that need no brand add factor ×
         * remaining rects directly; other scenes go through processWhenIs7TeChen_ProcessIt.
         * Finally each hit indicator's count is added to finalResultOut's valid indicator map.
         */
        private void processWhenIs7TeChen(AI_OCR_Result finalResultOut, AI_OCR_Result resultInOut, Map<String,Map<String, BigDecimal>> BelongKey_CountMapOut) {
            if (resultInOut.size() <= 0) {
                return;
            }
            // Rects for every box name of this photo, looked up by its image UUID; both scene
            // rects and product rects come from this map.
            Map<String, List<Rect>> BoxIDMap_BoxRectList = mState.getBoxNameAndRectListMapOfAllByImageUUID(resultInOut.getImageUUID());

            Set<String> OCRSemanticMeaningSet = new HashSet<>();
            List<String> aiSceneNameListRecognized = new ArrayList<>();//识别到的场景名称

            for (String sceneKey : resultInOut.keySet()) {
                int iType = resultInOut.getResultItemOcrTypeByKey(sceneKey, 7);
                switch (iType) {
                    case 2:
                        OCRSemanticMeaningSet.add(sceneKey);
                        break;
                    case 7:
                        if (!aiSceneNameListRecognized.contains(sceneKey)) {
                            aiSceneNameListRecognized.add(sceneKey);
                        }
                        break;
                    case 15:
                    case 16:
                        OCRSemanticMeaningSet.add(sceneKey);
                        break;
                }
            }

            Map<String/*CprItemId*/, BigDecimal> billProductNumberAndCountMap = new HashMap<>();
            Set<String/*CprItemId*/>  onlyMatchedCprItemIdListOfAiSceneName = new HashSet<>();//只需命中场景的指标项
            Set<String/*CprItemId*/> validCprItemIdList = new HashSet<>();//最终命中的指标项

            // Scenes in this list use the all-valid rule in ProcessIt: empty boxes are credited,
            // and totals are rounded down to multiples of 0.5. The default holds two names.
            List<String> allValidTotalOk = CM01_LesseeCM.getListOnlyFromMainServer("AiTeChenAnyValidTotalOkSceneNameList",
                    "赠碗堆头,整理箱堆头"//场景名称,多个以英文逗号分割
            );

            for (int i = 0; i < aiSceneNameListRecognized.size(); i++) {
                String aiSceneName = aiSceneNameListRecognized.get(i);
                List<Rect> rectListOfAllAi = BoxIDMap_BoxRectList.get(aiSceneName);
                if (rectListOfAllAi == null || rectListOfAllAi.isEmpty()) {
                    LogEx.w(TAG, "理论上不应该存在,通过场景名称居然无法获取到其对应的识别框数据!", "当前场景=", aiSceneName, "识别到的场景有=", JsonUtils.toJson(aiSceneNameListRecognized), "所有识别框信息=", JsonUtils.toJson(BoxIDMap_BoxRectList));
                    continue;
                }
                // i is the scene's position in aiSceneNameListRecognized, so rects of the same
                // scene are never tested against each other.
                List<Rect> rectList = processWhenIs7TeChen_removeSmallOne(aiSceneName, i, rectListOfAllAi, aiSceneNameListRecognized, BoxIDMap_BoxRectList);
                if(rectList != null && !rectList.isEmpty())
                {
                    Set<String> SkuOk = MS413_CPRItem_AiScene_ProductBelongEntity.DAO.getCprItemIdListOfOnlyMatchedAiSceneName(aiSceneName);
                    if (SkuOk.size() > 0) {
                        //特殊的场景例如整箱绑赠,无需匹配品牌即可命中的指标项
                        onlyMatchedCprItemIdListOfAiSceneName.addAll(SkuOk);
                        // Example: a factor of 1.5 and 2 remaining rects add 3 to each such
                        // indicator.
                        for (String cprItemId : SkuOk) {
                            BigDecimal thisCount = Utils.obj2BigDecimal(billProductNumberAndCountMap.get(cprItemId));
                            BigDecimal accessFactor = MS413_CPRItem_AiScene_ProductBelongEntity.DAO.getAddFactorByAiSceneName(aiSceneName);
                            BigDecimal newCount = thisCount.add(accessFactor.multiply(Utils.obj2BigDecimal(rectList.size())));
                            billProductNumberAndCountMap.put(cprItemId, newCount);
                            LogEx.d(TAG, "特殊的场景例如整箱绑赠,无需匹配品牌即可命中的指标项", "当前场景=", aiSceneName, cprItemId, "总的场景框数量=", rectListOfAllAi.size(), "有效的场景框数量=", rectList.size(), "oldTotalCount=", thisCount, "factor=", accessFactor, "newTotalCount=", newCount);
                        }
                        continue;
                    }
                    processWhenIs7TeChen_ProcessIt(finalResultOut, BoxIDMap_BoxRectList, OCRSemanticMeaningSet,
                            aiSceneName, billProductNumberAndCountMap, BelongKey_CountMapOut,
                            validCprItemIdList,
                            rectList, allValidTotalOk.contains(aiSceneName));
                }
                else
                {
                    LogEx.w(TAG, "虽然有场景框,但都是无效的!被其它大场景框包含着!", "当前场景=", aiSceneName, "总的场景框数量=", rectListOfAllAi.size(), "识别到的场景有=", JsonUtils.toJson(aiSceneNameListRecognized), "所有识别框信息=", JsonUtils.toJson(BoxIDMap_BoxRectList));
                }
            }

            // Indicators hit only by scene are added here, since ProcessIt never saw them.
            validCprItemIdList.addAll(onlyMatchedCprItemIdListOfAiSceneName);
            for (String cprItemId : validCprItemIdList) {
                BigDecimal oldTotalCount = Utils.obj2BigDecimal(finalResultOut.getValidCprItemIdAndCountMap().get(cprItemId));
                BigDecimal thisCount = Utils.obj2BigDecimal(billProductNumberAndCountMap.get(cprItemId));
                finalResultOut.getValidCprItemIdAndCountMap().put(cprItemId, oldTotalCount.add(thisCount).doubleValue());
                LogEx.i(TAG, "processWhenIs7TeChen", resultInOut.getResponseId(), "指标项=", MS413_CPRItem_AiScene_ProductBelongEntity.DAO.getCprItemNameById(cprItemId), cprItemId, "oldTotalCount=", oldTotalCount, "newCount=", thisCount, "newTotalCount=", finalResultOut.getValidCprItemIdAndCountMap().get(cprItemId));
            }
            LogEx.i(TAG, "processWhenIs7TeChen", resultInOut.getResponseId(), "处理结果",
                    "AI识别结果=", resultInOut,
                    "识别的场景=", aiSceneNameListRecognized,
                    "场景与数量=", billProductNumberAndCountMap,
                    "最终命中的指标项=", validCprItemIdList,
                    "只需命中场景的指标项=", onlyMatchedCprItemIdListOfAiSceneName);
        }


        /**
         * Sums the counts of type-2 products that are not SKUs into "库存". When PiFa is enabled,
         * the subset also in the PiFa MaLi list is summed into "批发陈列箱数". SKU products and unknown
         * numbers are only logged.
         */
        private void processWhenIs7TeChen_OtherMode(AI_OCR_Result resultOutIn)
        {
            boolean bIsPiFa = CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrPiFa", BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);

            int nStock = 0;
            int nWholesales = 0;
            Set<Map.Entry<String/*ProductNumber*/, Integer/*value*/>> validNumbers = resultOutIn.getKeyAndOcrTypeMap().entrySet();
            ProductUnitEntity.Dao pud = new ProductUnitEntity.Dao();
            for (Map.Entry<String, Integer> number : validNumbers) {
                if(2 == Utils.obj2int(number.getValue()))
                {
                    String productNumber = number.getKey();
                    ProductUnitEntity pue = pud.getProductEntityByProductNumber(productNumber);
                    if(pue==null)
                    {
                        LogEx.w(TAG, "processWhenIs7TeChen_OtherMode", "找不到此编码无对应的产品信息=", productNumber, ProductEntity.ProductEntityDao.getProductStatusByProductNumber(productNumber));
                    }
                    else {
                        if(!pue.isSku()) {
                            int nValue = Utils.obj2int(resultOutIn.getString(productNumber));
                            nStock += nValue;
                            if(bIsPiFa &&  getMaLiProductNumberListOfPiFa().contains(productNumber))
                            {
                                nWholesales += nValue;
                            }
                        }
                        else
                        {
                            LogEx.d(TAG, "processWhenIs7TeChen_OtherMode", "识别到的是SKU产品,已经忽略数量累计到整箱陈列", "productNumber=", productNumber, "productName=", pue.getProductName());
                        }
                    }
                }
            }

            // Clamped so a negative sum is written as 0.
            String sStock = String.valueOf(Math.max(0, nStock));
            LogEx.d(TAG, "processWhenIs7TeChen_OtherMode", "库存统计结果", "库存=", nStock, "最终库存=", sStock, "批发陈列箱数=", nWholesales);
            resultOutIn.putString(6,"库存", sStock);
            if(bIsPiFa)
            {
                resultOutIn.putString(6,"批发陈列箱数", String.valueOf(nWholesales));
            }
        }


        /**
         * Scores each remaining rect of one scene by the brand with the largest product area in
         * it. For a found brand, the indicators shared by the scene and the brand are hit, the
         * brand's largest code-name area is added per indicator to BelongKey_CountMapOut, and the
         * scene factor is added per indicator. Rects without a brand are counted separately. For
         * all-valid scenes, boxes of a 弹 brand also credit those empty rects, and each total is
         * rounded down to a multiple of 0.5 before being added to billProductNumberAndCountMap.
         */
        private void processWhenIs7TeChen_ProcessIt(AI_OCR_Result finalResultOut, Map<String, List<Rect>> BoxIDMap_BoxRectList, Set<String> OCRSemanticMeaningSet,
                                                    String aiSceneName, Map<String, BigDecimal> billProductNumberAndCountMap, Map<String,Map<String, BigDecimal>> BelongKey_CountMapOut,
                                                    Set<String> validCprItemIdList, List<Rect> rectListWithoutSmallOne, boolean bIsAllValidTotalOk) {
            Set<String> bigBoxValidTotalOk = new HashSet<>();
            Map<String, BigDecimal> newAddOfRectCount = new HashMap<>();
            boolean bHasValidTotalOkBox = false;
            int validBoxCountSum = 0;//没有包含或相交条码框的场景框数量
            for (Rect rectOfScene : rectListWithoutSmallOne) {
                Set<String> cprItemIdListOfScene = MS413_CPRItem_AiScene_ProductBelongEntity.DAO.getAiSceneNameAndCprItemIdListMap().get(aiSceneName);
                if (cprItemIdListOfScene == null || cprItemIdListOfScene.isEmpty()) {
                    LogEx.w(TAG, "processWhenIs7TeChen_ProcessIt", "这个场景居然没有对应的指标项", "场景=", aiSceneName, "rectOfScene=", rectOfScene);
                    continue;
                }
                BiggestInfo biggestInfoResult;
                // For "弹面陈列货架", the biggest-area brand is tried first. If its name does not
                // contain "汤真好", the ratio rule in the when弹面陈列货架 method decides instead, and that
                // rule may return null.
                if("弹面陈列货架".equals(aiSceneName))
                {
                    biggestInfoResult = processWhenIs7TeChen_getBiggestBelongKeyAndName(OCRSemanticMeaningSet, BoxIDMap_BoxRectList, rectOfScene);
                    String biggsetName = biggestInfoResult == null || biggestInfoResult.mBiggsetBelongName == null ? "" : biggestInfoResult.mBiggsetBelongName;
                    if(!biggsetName.contains("汤真好"))
                    {
                        biggestInfoResult = processWhenIs7TeChen_getBiggestBelongKeyAndName_when弹面陈列货架(OCRSemanticMeaningSet, BoxIDMap_BoxRectList, rectOfScene);
                    }
                }
                else {
                    biggestInfoResult = processWhenIs7TeChen_getBiggestBelongKeyAndName(OCRSemanticMeaningSet, BoxIDMap_BoxRectList, rectOfScene);
                    // Other scenes also check the 拉面范生态 rule, which writes directly into
                    // finalResultOut.
                    processWhenIs7TeChen_ProcessIt_拉面范生态(finalResultOut, aiSceneName, biggestInfoResult, OCRSemanticMeaningSet, BoxIDMap_BoxRectList, rectOfScene);
                }
                String biggestBelongKey = biggestInfoResult == null ? null : biggestInfoResult.mBiggestBelongKey;
                String biggsetName = biggestInfoResult == null ? null : biggestInfoResult.mBiggsetBelongName;
                if (biggestInfoResult != null && !TextUtils.isEmptyOrOnlyWhiteSpace(biggestBelongKey)) {

                    Set<String/*CprItemId*/> cprItemIdListOfThisBrand = MS413_CPRItem_AiScene_ProductBelongEntity.DAO.getProductBelongKeyAndCprItemIdListMap().get(biggestBelongKey);
                    if (cprItemIdListOfThisBrand == null || cprItemIdListOfThisBrand.isEmpty()) {
                        LogEx.w(TAG, "processWhenIs7TeChen_ProcessIt", "这个场景的条码品牌居然没有对应的指标项", "场景=", aiSceneName, "rectOfScene=", rectOfScene, "最大品牌Name=", biggsetName, "Key=", biggestBelongKey);
                        continue;
                    }

                    //场景与品牌共同对应的指标项
                    Set<String/*CprItemId*/> cprItemIdSetOfScene = new HashSet<>(cprItemIdListOfScene);
                    // Keeps the intersection: a scene with {a,b,c} and a brand with {b,c,d} hit b
                    // and c.
                    cprItemIdSetOfScene.retainAll(cprItemIdListOfThisBrand);

                    // Only boxes whose brand name contains "弹", in an all-valid scene, make the
                    // empty rects count further down.
                    if(bIsAllValidTotalOk && biggsetName.contains("弹"))
                    {
                        bigBoxValidTotalOk.addAll(cprItemIdSetOfScene);
                        bHasValidTotalOkBox = true;
                    }

                    validCprItemIdList.addAll(cprItemIdSetOfScene);

                    LogEx.i(TAG, "processWhenIs7TeChen_ProcessIt", "统计到有效指标项", "AiSceneName=", aiSceneName, "rectOfScene=", rectOfScene, "isAnyValidTotalOk=", bIsAllValidTotalOk, "最大品牌Name=", biggsetName,"Key=", biggestBelongKey,"指标项交集=", cprItemIdSetOfScene, "总的指标项交集=", validCprItemIdList, "场景对应指标项=", cprItemIdListOfScene, "品牌对应指标项=", cprItemIdListOfThisBrand);


                    BigDecimal bigDecimal_AddFactorByAiSceneName = MS413_CPRItem_AiScene_ProductBelongEntity.DAO.getAddFactorByAiSceneName(aiSceneName);

                    for (String item : cprItemIdSetOfScene) {
                        Map<String, BigDecimal> mapOfCount = BelongKey_CountMapOut.get(item);
                        if (mapOfCount == null) {
                            mapOfCount = new HashMap<>();
                            BelongKey_CountMapOut.put(item, mapOfCount);
                        }
                        BigDecimal big = Utils.obj2BigDecimal(mapOfCount.get(biggestInfoResult.mBiggestCprCodeName));


                        big = big.add(Utils.obj2BigDecimal(biggestInfoResult.mBiggestCprCodeNameArea));
                        mapOfCount.put(biggestInfoResult.mBiggestCprCodeName, big);

                        BigDecimal oldTotalCount = Utils.obj2BigDecimal(newAddOfRectCount.get(item));
                        // Each scored rect adds the scene factor once per hit indicator.
                        BigDecimal newTotalCount = oldTotalCount.add(bigDecimal_AddFactorByAiSceneName.multiply(BigDecimal.ONE));
                        newAddOfRectCount.put(item, newTotalCount);

                        LogEx.i(TAG, "processWhenIs7TeChen_ProcessIt", "累加有效指标项的数量", "cprItemId=", item, "oldTotalCount=", oldTotalCount, "factor=", bigDecimal_AddFactorByAiSceneName, "newTotalCount=", newTotalCount);
                    }
                } else {
                    // Counted whenever no brand was found, whether or not the rect holds product
                    // boxes.
                    validBoxCountSum++;
                    LogEx.w(TAG, "processWhenIs7TeChen_ProcessIt", "这个场景框没有包含或者相交的条码框", "场景=", aiSceneName, "rectOfScene=", rectOfScene, "isAnyValidTotalOk=", bIsAllValidTotalOk, "noProductSceneCount=", validBoxCountSum);
                }
            }

            if(bIsAllValidTotalOk && bHasValidTotalOkBox)
            {
                // 存在其中一个堆头内识别到弹面条码的情况, 需要将未识别到任何条码的场景框数量累加上
                for (String item : bigBoxValidTotalOk) {
                    // Example: a factor of 0.5, one 弹 box and 3 empty rects give 0.5 + 0.5×3 = 2.0
                    // for the marked indicators.
                    BigDecimal oldTotalCount = Utils.obj2BigDecimal(newAddOfRectCount.get(item));
                    BigDecimal bigDecimal_AddFactorByAiSceneName = MS413_CPRItem_AiScene_ProductBelongEntity.DAO.getAddFactorByAiSceneName(aiSceneName);
                    BigDecimal newTotalCount = oldTotalCount.add(bigDecimal_AddFactorByAiSceneName.multiply(Utils.obj2BigDecimal(validBoxCountSum)));
                    newAddOfRectCount.put(item, newTotalCount);
                    LogEx.i(TAG, "processWhenIs7TeChen_ProcessIt", "存在其中一个堆头内识别到弹面条码的情况,需要将未识别到任何条码的场景框数量累加上", "AiSceneName=", aiSceneName, "cprItemId=", item, "oldTotalCount=", oldTotalCount, "factor=", bigDecimal_AddFactorByAiSceneName, "noProductSceneCount=", validBoxCountSum, "newTotalCount=", newTotalCount);
                }
            }

            for (Map.Entry<String/*cprItemId*/, BigDecimal/*Count*/> countOfCpr : newAddOfRectCount.entrySet()) {
                String cprItemId = countOfCpr.getKey();
                BigDecimal newCount = countOfCpr.getValue();

                if(bIsAllValidTotalOk)
                {
                    // [0]为商,[1]为余数
                    BigDecimal[] bigDecimals = newCount.divideAndRemainder(BigDecimal.valueOf(0.5));
                    //newCount 0.6=》[1.0,0.1]newCount 2.5=》[5.0,0]newCount 2.7=》[5.0,0.2]newCount 0.5=》[1.0,0]
                    if(bigDecimals[1].compareTo(BigDecimal.ZERO) != 0) {
                        // Subtracting the remainder of division by 0.5 rounds the count down to a
                        // multiple of 0.5.
                        newCount = newCount.subtract(bigDecimals[1]);
                    }
                }

                BigDecimal oldTotalCount = Utils.obj2BigDecimal(billProductNumberAndCountMap.get(cprItemId));
                BigDecimal newTotalCount = oldTotalCount.add(newCount);
                billProductNumberAndCountMap.put(cprItemId, newTotalCount);

                LogEx.d(TAG, "aiSceneName=", aiSceneName, "累加到指标项总的数量", bIsAllValidTotalOk?"需要进行0.5整数倍取整":"无需特殊处理,直接累加", "oldCount=", countOfCpr.getValue(), "newCount=", newCount, "oldTotalCount=", oldTotalCount, "newTotalCount=", newTotalCount);
            }
        }


        /**
         * Result of a brand search: the brand key and name, plus the code name with the largest
         * area within that brand and that area when computed by area. The two-argument constructor
         * leaves the last two null.
         */
        static class BiggestInfo {
            public final String mBiggestBelongKey;
            public final String mBiggsetBelongName;
            public final String mBiggestCprCodeName;//此key 对应的中台关键词里面,拥有最大面积的指标项
            public final BigDecimal mBiggestCprCodeNameArea;//此key 对应的中台关键词里面的指标项的最大面积

            public BiggestInfo(String mBiggestBelongKey, String mBiggsetBelongName) {
                this(mBiggestBelongKey, mBiggsetBelongName, null, null);
            }

            public BiggestInfo(String mBiggestBelongKey, String mBiggsetBelongName, String mBiggestCprCodeName, BigDecimal mBiggestCprCodeNameArea) {
                this.mBiggestBelongKey = mBiggestBelongKey;
                this.mBiggsetBelongName = mBiggsetBelongName;
                this.mBiggestCprCodeName = mBiggestCprCodeName;
                this.mBiggestCprCodeNameArea = mBiggestCprCodeNameArea;
            }
        }

        /**
         * Applies only to scenes in the configured scene list, and only while the result does not
         * yet hold "拉面范生态". The result is set when the largest brand is in the configured brand
         * list, or otherwise when the configured brands together cover more area than all other
         * brands in this rect.
         */
        private void processWhenIs7TeChen_ProcessIt_拉面范生态(final AI_OCR_Result ocrResult,final String rectLabel, BiggestInfo biggestInfo,
                                                           Set<String> allProductNumberOfScene, Map<String, List<Rect>> productMapOfScene, Rect rectOfScene) {
            if(biggestInfo == null || biggestInfo.mBiggsetBelongName == null)
                return;
            if(CM01_LesseeCM.getListOnlyFromMainServer("拉面范生态场景名列表").contains(rectLabel)){
                if("拉面范生态".equals(ocrResult.getString("拉面范生态")))
                {
                    //已经是[拉面范生态]场景了
                    return;
                }
                final List<String> 拉面范生态品牌名列表 = CM01_LesseeCM.getListOnlyFromMainServer("拉面范生态品牌名列表");
                if(拉面范生态品牌名列表.contains(biggestInfo.mBiggsetBelongName))
                {
                    LogEx.d(TAG,"拉面范生态", "最大的单一品牌 刚好=要求的品牌", biggestInfo.mBiggsetBelongName);
                    ocrResult.putString(6, "拉面范生态", "拉面范生态");
                }else{
                    //最大的单一品牌不符合时,再比较要求品牌的面积和是否大于其它品牌的面积和
                    boolean isTrue = processWhenIs7TeChen_ProcessIt_拉面范生态_isLargestArea(拉面范生态品牌名列表, allProductNumberOfScene, productMapOfScene, rectOfScene);
                    if(isTrue)
                        ocrResult.putString(6, "拉面范生态", "拉面范生态");
                }
            }
        }

        /**
         * Compares the total box area of the configured brands with that of all other brands in
         * the scene rect. A box counts with its full area when it lies inside or merely overlaps
         * the rect, unlike the 弹面 ratio, which counts only the overlapping part. Equal totals
         * return false.
         */
        private boolean processWhenIs7TeChen_ProcessIt_拉面范生态_isLargestArea(final List<String> 拉面范生态品牌名列表, Set<String> allProductNumberOfScene, Map<String, List<Rect>> productMapOfScene, Rect rectOfScene) {
            final String logTag = TAG + "|" + "拉面范生态";
            BigDecimal 拉面范生态品牌面积总和 = BigDecimal.ZERO;
            BigDecimal 非拉面范生态品牌面积总和 = BigDecimal.ZERO;
            for(String productNumber : allProductNumberOfScene)
            {
                List<Rect> productRectList = productMapOfScene.get(productNumber);
                if(productRectList == null || productRectList.isEmpty())
                    continue;
                final KeyValueEntity ProductNameAndBelongKey = ProductEntity.ProductEntityDao.getProductNameAndBelongKeyByProductNumber(productNumber);
                if (ProductNameAndBelongKey == null) {
                    LogEx.w(logTag, "取出最大面积对应的品牌", "无法通过产品编码获取对应的品牌信息",
                            "rectOfScene=", rectOfScene,"productNumber=", productNumber, "ProductNameAndBelongKey=", null);
                    continue;
                }
                String belongKey = ProductNameAndBelongKey.getValue();
                if(TextUtils.isEmptyOrOnlyWhiteSpace(belongKey)){
                    LogEx.w(logTag, "取出最大面积对应的品牌", "通过产品编码获取对应的品牌KEY居然为空!!",
                            "rectOfScene=", rectOfScene,"productNumber=", productNumber, "产品名称与BelongKey=", ProductNameAndBelongKey);
                    continue;
                }
                for(Rect rect : productRectList){
                    if(!rectOfScene.contains(rect)) {
                        if(!processWhenIs7TeChen_isHadAnyInSceneRect(rectOfScene, rect))
                            continue;
                    }
                    BigDecimal area = Utils.obj2BigDecimal(rect.height() * rect.width());
                    if(拉面范生态品牌名列表.contains(getPinLeiDAO().getBelongNameByBelongKey(belongKey))){
                        拉面范生态品牌面积总和 = 拉面范生态品牌面积总和.add(area);
                    }else{
                        非拉面范生态品牌面积总和 = 非拉面范生态品牌面积总和.add(area);
                    }
                }
            }
            if(拉面范生态品牌面积总和.compareTo(非拉面范生态品牌面积总和) > 0){
                LogEx.d(logTag, "有效的品牌面积和大于其它品牌的面积和",
                        "validArea=", 拉面范生态品牌面积总和, "otherArea=", 非拉面范生态品牌面积总和);
                return true;
            }else{
                LogEx.w(logTag, "有效的品牌面积和[居然小于]其它品牌的面积和",
                        "validArea=", 拉面范生态品牌面积总和, "otherArea=", 非拉面范生态品牌面积总和);
                return false;
            }
        }

        /**
         * Sums, per brand key, the area of product boxes inside or overlapping the scene rect,
         * then picks the brand with the strictly largest positive area. Within that brand it picks
         * the code name from MS432 with the largest area. Equal totals are settled by HashMap
         * iteration order. Returns null when no brand had any area.
         */
        @Nullable
        private BiggestInfo processWhenIs7TeChen_getBiggestBelongKeyAndName(Set<String> allProductNumberOfScene, Map<String, List<Rect>> productMapOfScene, Rect rectOfScene) {
            Map<String, BigDecimal> belongKeyMap = new HashMap<>();
            final Map<String, Map<String, BigDecimal>> belongKeyAndItemMap = new HashMap<>();
            for(String productNumber : allProductNumberOfScene)
            {
                List<Rect> productRectList = productMapOfScene.get(productNumber);
                if(productRectList == null || productRectList.isEmpty())
                    continue;
                final KeyValueEntity ProductNameAndBelongKey = ProductEntity.ProductEntityDao.getProductNameAndBelongKeyByProductNumber(productNumber);
                if(ProductNameAndBelongKey == null){
                    LogEx.w(TAG , "取出最大面积对应的品牌", "无法通过产品编码获取对应的品牌信息",
                    "rectOfScene=", rectOfScene,"productNumber=", productNumber, "ProductNameAndBelongKey=", null);
                    continue;
                }
                final String belongKey = ProductNameAndBelongKey.getValue();
                if(TextUtils.isEmptyOrOnlyWhiteSpace(belongKey)){
                    LogEx.w(TAG , "取出最大面积对应的品牌", "通过产品编码获取对应的品牌KEY居然为空!!",
                            "rectOfScene=", rectOfScene,"productNumber=", productNumber, "产品名称与BelongKey=", ProductNameAndBelongKey);
                    continue;
                }
                Map<String, BigDecimal> itemAreaMap = belongKeyAndItemMap.get(belongKey);
                if(itemAreaMap == null) {
                    itemAreaMap = new HashMap<>();
                    belongKeyAndItemMap.put(belongKey, itemAreaMap);
                }
                // One lookup per product; a product without a code name still adds to its brand's
                // total.
                final String productCprCodeName = DBHelper.getStringByArgs("select CPRItemName from MS432_AIOCRItemMap where IsDelete = 0 and ProductNumber = ?1", new String[]{productNumber});
                for(Rect rect : productRectList){
                    if(!rectOfScene.contains(rect)) {
                        if(!processWhenIs7TeChen_isHadAnyInSceneRect(rectOfScene, rect))
                            continue;
                    }
                    BigDecimal area = Utils.obj2BigDecimal(rect.height() * rect.width());
                    belongKeyMap.put(belongKey, Utils.obj2BigDecimal(belongKeyMap.get(belongKey)).add(area));
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productCprCodeName)) {
                        itemAreaMap.put(productCprCodeName, Utils.obj2BigDecimal(itemAreaMap.get(productCprCodeName)).add(area));
                    }
                }
            }
            BigDecimal biggest = BigDecimal.ZERO;
            Map<String, BigDecimal> itemAreaMapOfBiggestBelongKey = null;
            String biggestBelongKey = null;
            for (Map.Entry<String, BigDecimal> entry : belongKeyMap.entrySet())
            {
                if(entry.getValue().compareTo(biggest) > 0){
                    biggest = entry.getValue();
                    biggestBelongKey = entry.getKey();
                    itemAreaMapOfBiggestBelongKey = belongKeyAndItemMap.get(biggestBelongKey);
                }
            }

            String biggestProductCprCodeName = null;
            BigDecimal biggsetProductCprCodeNameArea = BigDecimal.ZERO;
            if(itemAreaMapOfBiggestBelongKey != null &&itemAreaMapOfBiggestBelongKey.size() > 0){
                for(Map.Entry<String, BigDecimal> entry : itemAreaMapOfBiggestBelongKey.entrySet()){
                    if(entry.getValue().compareTo(biggsetProductCprCodeNameArea) > 0){
                        biggsetProductCprCodeNameArea = entry.getValue();
                        biggestProductCprCodeName = entry.getKey();
                    }
                }
            }
            String biggsetBelongName;
            if(biggestBelongKey == null)
                biggsetBelongName = null;
            else{
                biggsetBelongName = getPinLeiDAO().getBelongNameByBelongKey(biggestBelongKey);
            }
            LogEx.d(TAG, "rectOfScene=", rectOfScene,"取出最大面积对应的品牌=", biggestBelongKey, biggsetBelongName,
                    "该品牌的最大面积的条码指标项=", biggestProductCprCodeName, "面积=", biggsetProductCprCodeNameArea,
                    "该品牌的所有条码指标项及其面积=", JsonUtils.toJson(itemAreaMapOfBiggestBelongKey),
                    "所有品牌与其面积=", JsonUtils.toJson(belongKeyMap));
            return biggestBelongKey == null ? null : new BiggestInfo(biggestBelongKey, biggsetBelongName, biggestProductCprCodeName, biggsetProductCprCodeNameArea);
        }


        /**
         * Writes "展售场景" as 合格 when "展售" has a non-blank value. It then sums non-SKU type-2 counts
         * into "整箱陈列" and, when PiFa is enabled, the PiFa MaLi subset into "批发陈列箱数". Unlike the
         * other mode, the sum is not clamped to zero.
         */
        private void processWhenIs7TeChen_ZhanShouMode(AI_OCR_Result ocrResult) {
            boolean enableAiOcrPiFa = CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrPiFa",
                    BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
            ocrResult.putString(6, "展售场景", TextUtils.isEmptyOrOnlyWhiteSpace(ocrResult.getString("展售")) ? "不合格" : "合格");
            ProductUnitEntity.Dao mProductUnitEntityDao = new ProductUnitEntity.Dao();
            int 整箱陈列sum = 0;
            int 批发陈列sum = 0;
            for (Map.Entry<String, Integer> entity : ocrResult.getKeyAndOcrTypeMap().entrySet()) {
                if (2 == Utils.obj2int(entity.getValue())) {
                    final String productNumber = entity.getKey();
                    final ProductUnitEntity mProductUnitEntity = mProductUnitEntityDao.getProductEntityByProductNumber(productNumber);
                    if (mProductUnitEntity == null) {
                        LogEx.w(TAG,"processWhenIs7TeChen_ZhanShouMode", "找不到此编码无对应的产品信息=", productNumber
                                , ProductEntity.ProductEntityDao.getProductStatusByProductNumber(productNumber));
                    } else if (!mProductUnitEntity.isSku()) {
                        int count = Utils.obj2int(ocrResult.getString(productNumber));
                        整箱陈列sum += count;
                        if(enableAiOcrPiFa && getMaLiProductNumberListOfPiFa().contains(productNumber))
                        {
                            批发陈列sum += count;
                        }
                    } else {
                        LogEx.d(TAG,"processWhenIs7TeChen_ZhanShouMode", "识别到的是SKU产品,已经忽略数量累计到整箱陈列",
                                "productNumber=", productNumber, "productName=", mProductUnitEntity.getProductName());
                    }
                }
            }
            LogEx.d(TAG,"processWhenIs7TeChen_ZhanShouMode", "统计结果", "整箱陈列=", 整箱陈列sum, "批发陈列箱数=", 批发陈列sum);
            ocrResult.putString(6, "整箱陈列", String.valueOf(整箱陈列sum));
            if(enableAiOcrPiFa)
            {
                ocrResult.putString(6, "批发陈列箱数", String.valueOf(批发陈列sum));
            }
        }



        //场景框内 弹面品牌产品框面积占比 >= 配置的比例时,返回该弹面品牌
        private BiggestInfo processWhenIs7TeChen_getBiggestBelongKeyAndName_when弹面陈列货架(Set<String> ocrProductNumberList,Map<String, List<Rect>> boxNameAndRectListMap, Rect rectOfScene){
            // A box inside the scene counts with its full area, a partly overlapping box with the
            // overlapping part only, and boxes outside are skipped. Each product's brand is
            // resolved on its first counted box and matched with String.contains against the
            // configured brand-key list string, so all boxes of that product share that result.
            // The returned key is the last matching product's key, not the largest one. Example:
            // 弹面 area 850 out of 1000 gives 0.85, which passes the default 0.8.
            BigDecimal totalTanMianArea = BigDecimal.ZERO;
            BigDecimal totalArea = BigDecimal.ZERO;
            String productBelongKeyList = null;
            String biggestBelongKey = null;
            for (String productNumber : ocrProductNumberList) {
                List<Rect> rectList = boxNameAndRectListMap.get(productNumber);
                if(rectList == null || rectList.isEmpty()){continue;}
                boolean isBelongKeyMatched = false;
                String productBelongKey = null;
                for (Rect rectOfProduct : rectList) {
                    BigDecimal rectOfProductArea = null;
                    if (rectOfScene.contains(rectOfProduct)) {
                        rectOfProductArea = BigDecimal.valueOf(rectOfProduct.height()).multiply(BigDecimal.valueOf(rectOfProduct.width()));
                    } else if (processWhenIs7TeChen_isHadAnyInSceneRect(rectOfScene, rectOfProduct)) { //部分包含
                        //求相交
                        Rect intersectRect = new Rect();
                        if (intersectRect.setIntersect(rectOfScene, rectOfProduct)) {
                            rectOfProductArea = BigDecimal.valueOf(intersectRect.height()).multiply(BigDecimal.valueOf(intersectRect.width()));
                        } else {
                            throw new RuntimeException("when弹面陈列货架 哪有已经判断了相交,再执行相交还失败的道理!");
                        }
                    } else {
                        continue;
                    }

                    if (productBelongKey == null) {//优化,减少查表次数
                        KeyValueEntity productNameAndBelongKey = ProductEntity.ProductEntityDao.getProductNameAndBelongKeyByProductNumber(productNumber);
                        if (productNameAndBelongKey == null) {
                            LogEx.w(TAG, "when弹面陈列货架", "取出对应的品牌", "无法通过产品编码获取对应的品牌信息", "rectOfScene=", rectOfScene, "productNumber=", productNumber, "ProductNameAndBelongKey=", productNameAndBelongKey);
                            // break skips the rest of this product's boxes, so a product without
                            // brand data adds nothing to either total.
                            break;
                        }
                        productBelongKey = productNameAndBelongKey.getValue();
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(productBelongKey)) {
                            LogEx.w(TAG, "when弹面陈列货架", "取出对应的品牌", "通过产品编码获取对应的品牌KEY居然为空!!", "rectOfScene=", rectOfScene, "productNumber=", productNumber, "产品名称与BelongKey=", productNameAndBelongKey);
                            break;
                        }
                        if (productBelongKeyList == null) {
                            //弹面陈列架配置项ID
                            String tanMianChenLieJiaCprItemId = CM01_LesseeCM.getValueOnlyFromMainServer("TanMianChenLieJiaCprItemId", "ca24134c-26e9-45d0-a094-eedcbfd6e62e");
                            //与配置项ID对应的 品牌对应关系
                            MS413_CPRItem_AiScene_ProductBelongEntity temp = MS413_CPRItem_AiScene_ProductBelongEntity.DAO.getMS413EntityByCprItemId(tanMianChenLieJiaCprItemId);
                            // Fetched once per call from the indicator named in config; when no
                            // entity is found the list string is empty and no brand can match.
                            productBelongKeyList = temp == null ? "" : temp.getProductBelongKeyList();
                            if (TextUtils.isEmptyOrOnlyWhiteSpace(productBelongKeyList)) {
                                LogEx.w(TAG, "when弹面陈列货架", "弹面陈列架 对应的映射品牌居然为空!!!", "tanMianChenLieJiaCprItemId=", tanMianChenLieJiaCprItemId, "rectOfScene=", rectOfScene, "productNumber=", productNumber, "产品名称与BelongKey=", productNameAndBelongKey);
                            }
                        }
                        if ((isBelongKeyMatched = productBelongKeyList.contains(productBelongKey))) {
                            biggestBelongKey = productBelongKey;
                        }
                    }
                    totalArea = totalArea.add(rectOfProductArea);
                    if (isBelongKeyMatched) {
                        totalTanMianArea = totalTanMianArea.add(rectOfProductArea);
                    }
                }
            }
            if (biggestBelongKey == null) {
                LogEx.w(TAG, "when弹面陈列货架 AND 框内【没有】弹面产品", "ocrProductNumberList.size=", ocrProductNumberList.size(),"boxNameAndRectListMap.size=", boxNameAndRectListMap.size(),"rectOfScene=", rectOfScene, "totalArea=", totalArea, "totalTanArea=", totalTanMianArea);
                return null;
            }
            double configTeChen_areaOfTanRatio = CM01_LesseeCM.getDoubleOnlyFromMainServer("TeChenAreaOfTanRatio", 0.8);
            double areaOfTan_ratio = totalTanMianArea.divide(totalArea, 10, RoundingMode.HALF_UP).doubleValue();
            if (areaOfTan_ratio >= configTeChen_areaOfTanRatio) {
                LogEx.i(TAG, "when弹面陈列货架 AND !弹面占比符合要求!",
                        "要求比例=", configTeChen_areaOfTanRatio, "实际占比=", areaOfTan_ratio,
                        "弹面品牌KEY和名称=", biggestBelongKey, getPinLeiDAO().getBelongNameByBelongKey(biggestBelongKey),
                        "ocrProductNumberList.size=", ocrProductNumberList.size(),
                        "boxNameAndRectListMap.size=", boxNameAndRectListMap.size(),
                        "rectOfScene=", rectOfScene,
                        "totalArea=", totalArea, "totalTanArea=", totalTanMianArea);
                return new BiggestInfo(biggestBelongKey, getPinLeiDAO().getBelongNameByBelongKey(biggestBelongKey));
            }else {
                LogEx.w(TAG, "when弹面陈列货架 AND !弹面占比【不】符合要求!",
                        "要求比例=", configTeChen_areaOfTanRatio, "实际占比=", areaOfTan_ratio,
                        "弹面品牌KEY和名称=", biggestBelongKey, getPinLeiDAO().getBelongNameByBelongKey(biggestBelongKey),
                        "ocrProductNumberList.size=", ocrProductNumberList.size(),
                        "boxNameAndRectListMap.size=", boxNameAndRectListMap.size(),
                        "rectOfScene=", rectOfScene,
                        "totalArea=", totalArea, "totalTanArea=", totalTanMianArea);
                return null;
            }
        }


        /**
         * True when any rect of another recognised scene contains rectOfScene. The scene's own
         * index and scenes named "展售" (ignoring case) are skipped. Rect.contains also holds for an
         * identical rect.
         */
        private boolean processWhenIs7TeChen_isHadBigSceneContainsTheRect(List<String> sceneNameList, int sceneRectIndex, Rect rectOfScene, Map<String, List<Rect>> boxNameAndRectListMap) {
            for (int j = 0; j < sceneNameList.size(); j++) {
                if (j == sceneRectIndex) {continue; }
                String aiScene = sceneNameList.get(j);
                if ("展售".equalsIgnoreCase(aiScene)) {
                    LogEx.i(TAG, "processWhenIs7TeChen_isHadBigSceneContainsTheRect", "已忽略,不判断特殊的场景:展售");
                    continue;
                }
                List<Rect> biggestSceneRectList = boxNameAndRectListMap.get(aiScene);
                if (biggestSceneRectList == null || biggestSceneRectList.isEmpty()) {
                    continue;
                }
                for (Rect rect : biggestSceneRectList) {
                    if (!rect.contains(rectOfScene)) {
                        continue;
                    }
                    LogEx.w(TAG, "processWhenIs7TeChen_isHadBigSceneContainsTheRect", "存在更大的框能包含目标框", "更大rects.size=", biggestSceneRectList.size(), "更大aiSceneName=", aiScene, "更大rect=", rect, "目标rectOfScene=", rectOfScene);
                    return true;
                }
            }
            return false;
        }


        /**
         * True when no box of the given product numbers lies inside or overlaps the scene rect;
         * the first such box ends the search with false.
         */
        private boolean processWhenIs7TeChen_isHadNoSkuInTheRect(String aiSceneName, Set<String> ocrProductNumberList, Rect rectOfScene, Map<String, List<Rect>> boxNameAndRectListMap) {
            for (String productNumber : ocrProductNumberList) {
                List<Rect> biggestSceneRectList = boxNameAndRectListMap.get(productNumber);
                if (biggestSceneRectList == null || biggestSceneRectList.isEmpty()){
                    continue;
                }
                for (Rect rect : biggestSceneRectList) {
                    if(rectOfScene.contains(rect)) {
                        LogEx.d(TAG,"processWhenIs7TeChen_isHadNoSkuInTheRect", "有一个产品,在这个目标框里", "aiSceneName=", aiSceneName, "productNumber=", productNumber, "rects.size=", biggestSceneRectList.size(), "更大rect=", rect, "目标rectOfScene=", rectOfScene);
                        return false;
                    } else if (processWhenIs7TeChen_isHadAnyInSceneRect(rectOfScene, rect)){
                        LogEx.d(TAG,"processWhenIs7TeChen_isHadNoSkuInTheRect", "产品框有任意一边在场景框里", "productNumber=", productNumber, "rects.size=", biggestSceneRectList.size(), "更大rect=", rect, "目标rectOfScene=", rectOfScene);
                        return false;
                    }
                }
            }
            return true; //框内没有任何产品
        }


        /**
         * Same test, limited to products whose name contains "弹"; unknown product numbers are
         * skipped.
         */
        private boolean processWhenIs7TeChen_isHadNoDanMianSkuInTheRect(Set<String> ocrProductNumberList, Rect rectOfScene, Map<String, List<Rect>> boxNameAndRectListMap) {
            ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
            for (String productNumber : ocrProductNumberList) {
                List<Rect> biggestSceneRectList = boxNameAndRectListMap.get(productNumber);
                if (biggestSceneRectList == null || biggestSceneRectList.isEmpty()){
                    continue;
                }
                ProductUnitEntity unitEntity = productUnitDao.getProductEntityByProductNumber(productNumber);
                if (unitEntity == null) {
                    LogEx.w(TAG, "这个场景识别框框, 是否没有弹面产品框" ,"找不到此编码无对应的产品信息=", productNumber, ProductEntity.ProductEntityDao.getProductStatusByProductNumber(productNumber));
                    continue;
                }
                if(!unitEntity.getProductName().contains("弹")){
                    LogEx.w(TAG, "这个场景识别框框, 是否没有弹面产品框" ,"产品名称不包含弹,已忽略", unitEntity.getProductName(), productNumber);
                    continue;
                }
                for (Rect rect : biggestSceneRectList) {
                    if(rectOfScene.contains(rect)) {
                        LogEx.d(TAG,"processWhenIs7TeChen_isHadNoSkuInTheRect", "有任意一个产品,在这个目标框里", "productNumber=", productNumber, "rects.size=", biggestSceneRectList.size(), "更大rect=", rect, "目标rectOfScene=", rectOfScene);
                        return false;
                    } else if (processWhenIs7TeChen_isHadAnyInSceneRect(rectOfScene, rect)){
                        LogEx.d(TAG,"processWhenIs7TeChen_isHadNoSkuInTheRect", "产品框有任意一边在场景框里", "productNumber=", productNumber, "rects.size=", biggestSceneRectList.size(), "更大rect=", rect, "目标rectOfScene=", rectOfScene);
                        return false;
                    }
                }
            }
            return true; //框内没有任何弹面产品
        }


        /**
         * Rect.intersects needs a positive overlap, so boxes that only touch along an edge do not
         * count.
         */
        private boolean processWhenIs7TeChen_isHadAnyInSceneRect(Rect rectOfScene, Rect rectOfProduct) {
            return Rect.intersects(rectOfScene, rectOfProduct);
        }


        /**
         * Keeps the rects of one scene that are not contained in a rect of another scene. Returns
         * null for null or empty input, and otherwise a list that may be empty.
         */
        @Nullable
        private List<Rect> processWhenIs7TeChen_removeSmallOne(String sceneName, int sceneRectIndex, List<Rect> sceneRectList, List<String> sceneNameList,Map<String,List<Rect>> boxNameAndRectListMap) {
            if(sceneRectList == null || sceneRectList.isEmpty()){
                return null;
            }
            List<Rect> temp = new ArrayList<>();
            for (Rect rectOfScene : sceneRectList) {
                if (processWhenIs7TeChen_isHadBigSceneContainsTheRect(sceneNameList, sceneRectIndex, rectOfScene, boxNameAndRectListMap)) {
                    LogEx.w(TAG, "无效的场景框,因存在更大的框能包含当前框",
                            "当前场景=", sceneName,"其场景框数量=", sceneRectList.size(),"当前场景框=", rectOfScene);
                } else {
                    temp.add(rectOfScene);
                }
            }
            return temp;
        }


        /**
         * Sends one message to onProgressUpdate, which sets it as the dialog text; meant to be
         * called from the background work.
         */
        protected final void updateProgressDialogMessage(String message) {
            super.publishProgress(message);
        }
    }
}
