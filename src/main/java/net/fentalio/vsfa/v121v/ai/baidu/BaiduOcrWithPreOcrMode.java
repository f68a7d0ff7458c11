package net.fentalio.vsfa.v121v.ai.baidu;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.entity.MS420_CPRItem_ProductBelong_ConfigEntity;

import org.json.JSONArray;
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
    private RequestResultAsyncTask mLastRequestResultAsyncTask;
    private final Context mContext;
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

        AI_OCR_Manager.getAiOcrThreadPool().submit(new BaiduOcrWithPreOcrModeRequestResultCallable(
                orderPhotos, mostMatchUploadHash, mState, mAiOcrArgs, false));
    }

    public void startRequestResult(@Nullable List<PhotoPanelEntity> photosContainsOtherUserHash, @NonNull OnAiOcrFinishedListener listener) {
        // ===== 获取清理后的照片列表
        List<PhotoPanelEntity> orderPhotos = PhotoPanelEntity.getCleanPhotoPanelEntityList(photosContainsOtherUserHash);
        // Even when no usable photos remain, the visit's index state is removed and the listener
        // still gets an empty result, so the caller is never left waiting.
        if (orderPhotos == null) {
            ToastEx.showLong(TextUtils.getString(R.string.p1402));
            AI_OCR_StateManager.getIndexStateSingleInstance().deleteVisitId(mVisitId, mAiOcrType);
            listener.onAiOcrFinished(new AI_OCR_Result(mAiOcrType));
            return;
        }
        // ===== 中止上一次的识别请求任务
        if (mLastRequestResultAsyncTask != null && mLastRequestResultAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Only the newest request should deliver a result, so an unfinished earlier task is
            // cancelled before being replaced.
            mLastRequestResultAsyncTask.cancel(true);
        }
        mLastRequestResultAsyncTask = new RequestResultAsyncTask(mContext, mState, mAiOcrArgs, listener);
        mLastRequestResultAsyncTask.execute(orderPhotos.toArray(new PhotoPanelEntity[0]));
    }

    public static class RequestResultAsyncTask extends ParallelAsyncTask<PhotoPanelEntity, String, AI_OCR_Result> {
        private static final int DEFAULT_TIMEOUT = 10 * 1000;
        @Nullable
        private ProgressDialog mProgressDialog;
        /**
         * A weak reference keeps this task from holding the Context alive while it runs.
         */
        private final WeakReference<Context> mContextRef;
        private final AI_OCR_StateManager.VisitState mState;
        private final AI_OCR_Args mAiOcrArgs;
        private final int mAiOcrType;
        private final OnAiOcrFinishedListener mListener;
        private final long mStartTime;
        private final boolean isCountPaiMianLayerCompleteOnly = AI_OCR_Manager.isEnableCountPaiMianLayerCompleteOnly();
        private JSONObject mMergedOcrResultObj;
        private final boolean OnlySkuIsPaiMian = CM01_LesseeCM.getBoolOnlyFromMainServer("BaiduOcr.OnlySkuIsPaiMian", true);
        private final List<Rect> mTheSameItemLocationRectList = new ArrayList<>();
        /**
         * Insertion order is kept here, unlike the plain hash maps around it.
         */
        private final Map<String, String> mPaiMianVerNAndFilePathMap = new LinkedHashMap<>();
        private final Map<String, Integer> mPaiMianCprNameAndCountMap = new HashMap<>();
        private final Map<String, BigInteger> mImageAbsolutePathAndHashMap = new HashMap<>();// 缓存图片绝对路径和其对应得HASH值
        private ProductPinLeiOrFenLeiEntity.Dao mPinLeiDAO;
        private MS420_CPRItem_ProductBelong_ConfigEntity.DAO ms420Dao;
        private List<String> mValidMaLiCprItemNameList;
        private List<String> mMaLiProductNumberListOfPiFa;
        private List<String> mMaLiProductNumberListOfXunWeiChina;
        private final Map<String, Integer> mPaiMianOfMs420IdAndCountMap = new HashMap<>();
        private final Map<String, Map<String, List<android.graphics.Rect>>> mPaiMianVerNAndBoxNameAndRectListMap = new HashMap<>();
        private final String CALC_PAIMIAN_COMPARE_MODE = CM01_LesseeCM.getValueOnlyFromMainServer("CalcPaiMianWithManualJointCompareMode", "完全一致");

        public RequestResultAsyncTask(Context context, AI_OCR_StateManager.VisitState state, AI_OCR_Args aiOcrArgs, @NonNull OnAiOcrFinishedListener listener) {
            mContextRef = new WeakReference<>(context);
            mState = state;
            mAiOcrArgs = aiOcrArgs;
            mAiOcrType = aiOcrArgs.getAiOcrType();
            mListener = listener;
            // elapsedRealtime is monotonic, so elapsed-time measurements are unaffected by
            // wall-clock changes.
            mStartTime = SystemClock.elapsedRealtime();
        }

        // 左右匹配的阈值
        private Double mPaiMianSimilarResultThreshold;
        // 有相似结果时是否需要重新保存到数据库
        private boolean mNeedReSave2DbWhenHadSimilarResult;
        private List<JSONObject> mLastPhotoLeftSkuList;
        private List<JSONObject> mLastPhotoRightSkuList;
        private boolean mIsHadPhotoUnJoint = false;
        private boolean mIsGetOcrResultJsonOnlyMode = false;
        private boolean mIsForcePhotomosaicMode = false;
        private int mCurrentTimeout = -1;

        @NonNull
        private static JSONObject[] doInBackground_calcPaiMianWithManualJoint2_getLeftAndRightResult(JSONArray results) {
            // A null or empty array yields two null slots rather than null, so callers can always
            // index 0 and 1.
            if (results == null || results.length() == 0) return new JSONObject[2];
            JSONObject leftResult = null, rightResult = null;
            // The leftmost search starts at Integer.MAX_VALUE so any left edge wins on the first
            // item. The rightmost search starts at 0, so a box whose right edge is 0 or less is
            // never picked. On ties the earlier item is kept.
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
                // The right edge is left plus width. For example, left 120 and width 80 give 200.
                int right = left + location.optInt("width");
                if (right > rightResultLocation) {
                    rightResult = item;
                    rightResultLocation = right;
                }
            }
            // Either slot can still be null when every item lacked an object or a location.
            return new JSONObject[]{leftResult, rightResult};
        }

        private boolean containsName(@Nullable List<JSONObject> AiAnalyseResultList, @NonNull String skuName) {
            // A null or empty list never contains the name. A missing name is compared as
            // valueOfNoNull gives it.
            if (AiAnalyseResultList == null || AiAnalyseResultList.size() == 0) return false;
            for (int i = 0; i < AiAnalyseResultList.size(); i++) {
                if (skuName.equals(TextUtils.valueOfNoNull(AiAnalyseResultList.get(i).opt("name"))))
                    return true;
            }
            return false;
        }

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
                // Which column counts as rightmost or leftmost follows the key order of the map. A
                // layer with no columns would throw here, so each layer must hold at least one
                // column.
                final int iColumn = isRight ? skuColumnKeys[skuColumnKeys.length - 1] : skuColumnKeys[0];
                List<JSONObject> skuColumnData = verticalItemData.get(iColumn);
                for (JSONObject sku : skuColumnData) {
                    String sku_sn = sku.optString("sku_sn");
                    String[] split = sku_sn.split("-");
                    // sku_sn is read as "row-column", for example "3-12". An empty or non-numeric
                    // leading part makes parseInt throw.
                    int iRow2 = Integer.parseInt(split.length > 0 ? split[0] : "0");
                    // A char plus a String concatenates, so row 7 becomes "07". Row 0 or below
                    // gives an empty string.
                    String iLayerStr = iRow2 <= 0 ? "" : iRow2 < 10 ? '0' + String.valueOf(iRow2) : String.valueOf(iRow2);
                    int iColumn2 = Integer.parseInt(split.length > 1 ? split[1] : "0");
                    // Column 12 becomes "-12" and column 5 becomes "-05". Column 0 or below gives
                    // an empty string.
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
            TreeMap<Integer, String> namesSorted = new TreeMap<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                String name = jsonArray.optString(i);
                // The number after the first four characters is the sort key, so "xxxx12" maps to
                // 12. A shorter name or a non-digit tail throws. A repeated number keeps only the
                // last name.
                namesSorted.put(Integer.parseInt(name.substring(4)), name);
            }
            // firstKey throws on an empty array, so at least one name is required. Keys starting
            // at 0 stay ascending. Otherwise, for example with keys 1, 2, 3, the order is 3, 2, 1.
            if (namesSorted.firstKey() == 0)
                return namesSorted;
            return namesSorted.descendingMap();
        }
    }
}
