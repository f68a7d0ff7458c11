package net.fentalio.vsfa.v121v.ai.baidu;
import android.os.SystemClock;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduOcrWithPreOcrMode
{
    private static final String TAG;

    /**
     * Checks that consecutive shelf photos join left to right. Each photo's left-edge SKUs are
     * compared with the previous photo's right-edge SKUs, and a photo's facings are calculated
     * only when it joins.
     */
    public static class RequestResultAsyncTask extends ParallelAsyncTask<PhotoPanelEntity, String, AI_OCR_Result>
    {
        /**
         * Left-edge SKUs of the current photo, compared against mLastPhotoRightSkuList of the
         * photo before it.
         */
        private List<JSONObject> mLastPhotoLeftSkuList;
        private List<JSONObject> mLastPhotoRightSkuList;
        /**
         * Read once when the task is created, defaulting to "完全一致". It must match one of the
         * switch cases in doInBackground_calcPaiMianWithManualJoint_IsCanNotJoint, or every photo
         * after the first is rejected.
         */
        private final String CALC_PAIMIAN_COMPARE_MODE = CM01_LesseeCM.getValueOnlyFromMainServer("CalcPaiMianWithManualJointCompareMode", "完全一致");
        /**
         * Once true, later photos are treated as unjoinable and their facings are not calculated.
         */
        private boolean mIsHadPhotoUnJoint = false;
        /**
         * Photo 0 always gets its facings calculated. A later photo needs a non-empty right-edge
         * list from the previous photo and a passing comparison first.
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
            // -1 is a safe "nothing seen yet" marker because shelves <= 0 are skipped above.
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
                if (MIN_SHELF == -1) {
                    MAX_SHELF = MIN_SHELF = shelfNo;
                }
                // Only results on the smallest or largest shelf seen so far are kept, judged in
                // array order. With shelves 2,1,3,2 the first three are kept and the last 2 is
                // skipped, while repeats of the current minimum or maximum are kept.
                MIN_SHELF = Math.min(MIN_SHELF, shelfNo);
                if (MIN_SHELF != shelfNo) {
                    MAX_SHELF = Math.max(MAX_SHELF, shelfNo);
                    if (MAX_SHELF != shelfNo) continue;//不是第一个也不是最后一个的不统计
                }
                doInBackground_calcPaiMianWithManualJoint_BuildShelfInfoTree(allShelvesInfo, onlyResult, shelfNo);
            }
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
                // The minimum shelf gives the photo's left edge and the maximum shelf its right
                // edge. These must be compared against the previous photo's list before it is
                // overwritten below.
                mLastPhotoLeftSkuList = doInBackground_calcPaiMianWithManualJoint_getSkuList(photo, allShelvesInfo, MIN_SHELF, false);
                if(doInBackground_calcPaiMianWithManualJoint_IsCanNotJoint()){
                    LogEx.w(TAG, "比对失败无法正常拼接,后续照片不再计算排面", "耗时=", SystemClock.elapsedRealtime() - holyShit);
                    return;
                }
                doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow(photoIndex, photo, baiduResultArray);
                // Updated only after a successful join, so the next photo compares against this
                // one.
                mLastPhotoRightSkuList = doInBackground_calcPaiMianWithManualJoint_getSkuList(photo, allShelvesInfo, MAX_SHELF, true);
            }
        }
        //返回 {左1/4处x, 中心x, 右3/4处x, top}
        private int[] doInBackground_calcPaiMianWithManualJoint2_getCenterMBNTop(JSONObject onlyResult) {
            if (onlyResult == null) return new int[3];
            JSONObject location = onlyResult.optJSONObject("location");
            int left = location.optInt("left");
            int width = location.optInt("width");
            // For left=100 and width=41 this gives {110, 120, 130, top}, with integer division.
            // Elements 0 and 2 bound the middle half of the box, and element 1 is its centre.
            return new int[]{
                    width / 4 + left,
                    width / 2 + left,
                    left + width * 3 / 4,
                    location.optInt("top")
            };
        }
        /**
         * A result goes into a map when its centre x lies within the middle half of the leftmost
         * or rightmost reference box, so one result may land in both. The maps are keyed by top,
         * so results with an equal top overwrite each other and the last one wins. Callers pass
         * TreeMaps, so values() come out ordered by top.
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
         * Same join flow as version 1, but the edge lists come from reference-box columns instead
         * of from shelf numbers.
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
                // Recorded before any comparison because the first photo has nothing to join to.
                mLastPhotoRightSkuList = new ArrayList<>(rightTopAndResultMap.values());
                LogEx.d(TAG, "第一张照片始终计算排面", "耗时=", SystemClock.elapsedRealtime() - holyShit, "mLastPhotoRightSkuList.size=", mLastPhotoRightSkuList.size());
                doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow(photoIndex, photo, baiduResultArray);
            }else{
                if(mLastPhotoRightSkuList == null || mLastPhotoRightSkuList.size() == 0){
                    mIsHadPhotoUnJoint = true;
                    LogEx.w(TAG, "当第二张照片之后的情况,理论上不应该没有记录 最右边的SKU列表,当作无法正常拼接,后续照片不再计算排面", "耗时=", SystemClock.elapsedRealtime() - holyShit);
                    return;
                }
                mLastPhotoLeftSkuList = new ArrayList<>(leftTopAndResultMap.values());
                if(doInBackground_calcPaiMianWithManualJoint_IsCanNotJoint()){
                    LogEx.w(TAG, "比对失败无法正常拼接,后续照片不再计算排面", "耗时=", SystemClock.elapsedRealtime() - holyShit);
                    return;
                }
                doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow(photoIndex, photo, baiduResultArray);
                mLastPhotoRightSkuList = new ArrayList<>(rightTopAndResultMap.values());
            }
        }
        private boolean doInBackground_calcPaiMianWithManualJoint2_isInvalidResults(PhotoPanelEntity photo, @Nullable JSONArray baiduResultArray) {
            if(baiduResultArray == null || baiduResultArray.length() == 0){
                LogEx.w(TAG, photo.getOriginalFileNameWithoutExtension(), "当照片没有识别成功时,当作无法正常拼接,后续照片不再计算排面",baiduResultArray == null ? "results异常null" : "results数量为空");
                mIsHadPhotoUnJoint = true;
                return true;
            }
            return false;
        }
        /**
         * Builds the tree shelf → layer → SKU index → results. Layers <= 0 are dropped, and
         * results sharing an index are appended to one list.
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
            // sku_sn must begin with an integer, optionally followed by "-…".
            int _skuIndex = skuSNSplit.length > 0 ? Integer.parseInt(skuSNSplit[0]) : 0;
            List<JSONObject> skuList = layerInfo.get(_skuIndex);
            if (skuList == null) layerInfo.put(_skuIndex, skuList = new ArrayList<>());
            skuList.add(onlyResult);
        }
        /**
         * Returns true when this photo must not be joined. In "左右有一边全在就行" mode only the null
         * result, meaning neither side matched, counts as a failure.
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
                // An unknown mode marks the task unjoinable, so no later photo is calculated.
                default:
                    mIsHadPhotoUnJoint = true;
                    LogEx.w(TAG, CALC_PAIMIAN_COMPARE_MODE, "不支持的比对模式,无法正常拼接,后续照片不再计算排面", mLastPhotoLeftSkuList, mLastPhotoRightSkuList);
                    return true;
            }
            return false;
        }
        /**
         * Returns "LEFT" when every left name is found on the right, otherwise "RIGHT" when every
         * right name is found on the left, otherwise null after setting mIsHadPhotoUnJoint.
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
        private boolean doInBackground_calcPaiMianWithManualJoint_LeftAndRightNotIn_left() {
            // A shorter right list cannot hold every left entry, so it fails without comparing
            // names.
            if (mLastPhotoRightSkuList.size() < mLastPhotoLeftSkuList.size()) return true;
            for (int i = 0; i < mLastPhotoLeftSkuList.size(); i++) {
                String lastPhotoLeftSkuName = TextUtils.valueOfNoNull(mLastPhotoLeftSkuList.get(i).opt("name"));
                if (!containsName(mLastPhotoRightSkuList, lastPhotoLeftSkuName)) return true;
            }
            return false;
        }

        private boolean doInBackground_calcPaiMianWithManualJoint_LeftAndRightNotIn_right() {
            if (mLastPhotoLeftSkuList.size() < mLastPhotoRightSkuList.size()) return true;
            for (int i = 0; i < mLastPhotoRightSkuList.size(); i++) {
                String lastPhotoRightSkuName = TextUtils.valueOfNoNull(mLastPhotoRightSkuList.get(i).opt("name"));
                if (!containsName(mLastPhotoLeftSkuList, lastPhotoRightSkuName)) return true;
            }
            return false;
        }
    }

}
