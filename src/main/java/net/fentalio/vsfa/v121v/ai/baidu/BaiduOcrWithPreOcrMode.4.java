package net.fentalio.vsfa.v121v.ai.baidu;
import android.graphics.Rect;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS241_PXElement_ProductEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduOcrWithPreOcrMode    {
    private static final String TAG;
    private final AI_OCR_Args mAiOcrArgs;

/**
 * Counters and maps live for the whole task, so they hold totals over all photos. Each photo's
 * overlap with the previous one is deducted after it is counted.
 */
public static class RequestResultAsyncTask extends ParallelAsyncTask<PhotoPanelEntity, String, AI_OCR_Result> {

        /**
         * Rects of overlapping SKUs accumulate across calls; nothing here clears the list.
         */
        private final List<Rect> mTheSameItemLocationRectList = new ArrayList<>();
        private final Map<String, String> mPaiMianVerNAndFilePathMap = new LinkedHashMap<>();
        private final Map<String, Integer> mPaiMianCprNameAndCountMap = new HashMap<>();
        private final Map<String, Integer> mPaiMianOfMs420IdAndCountMap = new HashMap<>();
        /** Map<"ver_1",Map<框名称,List<Rect>>> */
        private final Map<String, Map<String, List<Rect>>> mPaiMianVerNAndBoxNameAndRectListMap = new HashMap<>();

        /**
         * The compare mode comes from main-server config and defaults to "完全一致". Modes not listed
         * in the switch below deduct nothing.
         */
        private final String CALC_PAIMIAN_COMPARE_MODE = CM01_LesseeCM.getValueOnlyFromMainServer("CalcPaiMianWithManualJointCompareMode", "完全一致");
        /**
         * Set by the compare checks when photos cannot be joined; nothing here resets it.
         */
        private boolean mIsHadPhotoUnJoint = false;
        private List<JSONObject> mLastPhotoLeftSkuList;
        private List<JSONObject> mLastPhotoRightSkuList;
        private final boolean OnlySkuIsPaiMian = CM01_LesseeCM.getBoolOnlyFromMainServer("BaiduOcr.OnlySkuIsPaiMian", true);
        private final AI_OCR_Args mAiOcrArgs;

        /**
         * Returns true when the photos cannot be joined. Every left SKU name must appear somewhere
         * on the right, and the right may hold extra SKUs but never fewer.
         */
        private boolean doInBackground_calcPaiMianWithManualJoint_LeftNotInRight(String CALC_PAIMIAN_COMPARE_MODE) {
            // Size is checked first. Left 3 against right 2 fails without comparing any names.
            if(mLastPhotoRightSkuList.size() < mLastPhotoLeftSkuList.size()) {
                mIsHadPhotoUnJoint = true;
                LogEx.w(TAG, CALC_PAIMIAN_COMPARE_MODE, "右边,可以比左边多,但是不能少,无法正常拼接,后续照片不再计算排面", "左=", mLastPhotoLeftSkuList, "右=", mLastPhotoRightSkuList);
                return true;
            }
            // 判断左边在不在右边,右边只需要存在就可以
            for (int i = 0; i < mLastPhotoLeftSkuList.size(); i++) {
                String leftName = TextUtils.valueOfNoNull(mLastPhotoLeftSkuList.get(i).opt("name"));
                // Matching is by name only and ignores order and multiplicity. Left [A, A] against
                // right [A, B] passes, because both left A's match the single right A.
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
         * Returns true when the photos cannot be joined. Both sides need the same size and the
         * same name at every position.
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
         * Returns true when the photos cannot be joined. This mirrors the left-in-right check:
         * every right SKU name must appear on the left, and the left may hold extras.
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

        private void doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow(int verVal, PhotoPanelEntity photoPanelEntity, JSONArray recResultsArray){
            final long start = SystemClock.elapsedRealtime();
            // For example, verVal 2 gives the key "ver_2".
            String verKeyName = String.format("ver_%d",verVal);
            // A second call with the same verVal overwrites the path. The LinkedHashMap keeps the
            // order in which ver keys were first added.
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
                String categoryKey = productCategoryKeyAndProductBelongKey.getValue();
                if(!RS241_PXElement_ProductEntity.DAO.isValid(mAiOcrArgs.getWorkTypeKey(), categoryKey)){
                    // Skipped categories are gathered in a set, so each brand appears once in the
                    // single warning after the loop.
                    skipKeyValueSet.add(SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C402", categoryKey));
                    continue;
                }

                Rect okBoxLocationRect = BaiduOcrWithPreOcrModeRequestResultCallable.getRectFromRcrResult(recResultsObj);
                // A SKU with no rect is still counted; only its box entry is left out.
                if(okBoxLocationRect != null){
                    BaiduOcrWithPreOcrModeRequestResultCallable.addBoxInfo2Map(boxNameAndRectListMap, recResultsObj.optString("name"), okBoxLocationRect);
                }
                String fullCprKey = productCategoryKeyAndProductBelongKey.getKey();
                String cprItem = "";
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fullCprKey)) {
                    List<KeyValueEntity> fullCprList = SCM05_LesseeTreeKey.getSelfAndParentTotalKeyValueList("C401", fullCprKey);
                    // 遍历(C401) 自己和它的所有父集,用一个List来存
                    for (KeyValueEntity cprKeyValue : fullCprList) {
                        // Every level of the C401 chain gets +1, so one SKU counts once per level.
                        // For example, a SKU under a category with two parents adds 3 to
                        // paiMianCount. The MS420 count below adds only 1.
                        cprItem = cprKeyValue.getValue() + "排面";
                        Integer newCount = mPaiMianCprNameAndCountMap.get(cprItem);
                        newCount = Utils.obj2int(newCount);
                        mPaiMianCprNameAndCountMap.put(cprItem, ++newCount);
                        paiMianCount++;
                    }
                }

                // 进行mapping
                String productBelongKey = categoryKey;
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
            // Counting must happen before removal. The removal step never lowers a counter below
            // zero, so running it first would lose those subtractions.
            doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow_removeTheSame();
        }

        /**
         * 根据不同的比对模式,去除重复的排面框
         */
        private void doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow_removeTheSame() {
            final long start = SystemClock.elapsedRealtime();

            // 按比对模式选出左右照片重叠的SKU,把它们已计入的排面数扣回去
            int all = -1;
            int deleted = 0;
            switch (CALC_PAIMIAN_COMPARE_MODE){
                // Falls through on purpose: full-equal mode deducts using the left list, same as
                // "左边都在右边".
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
                        // A "RIGHT" result deducts using the right list; any other result deducts
                        // using the left list.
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
            // A mismatch means some overlapping SKUs had no product number or no mapping. It also
            // fires when no list was used, because all stays -1 while deleted is 0.
            if(all != deleted) {
                LogEx.w(TAG, CALC_PAIMIAN_COMPARE_MODE, "根据不同的比对模式,去除重复的排面框,移除数据居然前后不一致!", "耗时=", SystemClock.elapsedRealtime() - start, "预计移除数=", all, "实际移除数=", deleted);
            }else{
                LogEx.i(TAG, CALC_PAIMIAN_COMPARE_MODE, "根据不同的比对模式,去除重复的排面框", "耗时=", SystemClock.elapsedRealtime() - start, "预计移除数=", all, "实际移除数=", deleted);
            }
        }

        /** @return 返回被成功删除的排面数量,当然也有可能是0 */
        private int doInBackground_calcPaiMianWithManualJoint_calcPaiMianNow_removeTheSame_removeNow(JSONObject skuItem){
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
                // The rect is recorded before the counters are touched, so it is kept even when
                // every counter is already at zero.
                mTheSameItemLocationRectList.add(rectFromRcrResult);
            }

            // There is no work-type validity check here, unlike the counting pass. The zero floor
            // bounds what this can subtract.
            String fullCprKey = productCategoryKeyAndProductBelongKey.getKey();
            String cprItem;
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fullCprKey)) {
                List<KeyValueEntity> fullCprList = SCM05_LesseeTreeKey.getSelfAndParentTotalKeyValueList("C401", fullCprKey);
                // 遍历(C401) 自己和它的所有父集,用一个List来存
                for (KeyValueEntity cprKeyValue : fullCprList) {
                    cprItem = cprKeyValue.getValue() + "排面";
                    Integer newCount = mPaiMianCprNameAndCountMap.get(cprItem);
                    newCount = Utils.obj2int(newCount);
                    // Counters are floored at zero: a level already at 0 is skipped, not made
                    // negative.
                    if(newCount<=0){
                        continue;
                    }
                    mPaiMianCprNameAndCountMap.put(cprItem, --newCount);
                }
            }

            // 进行mapping
            String productBelongKey = productCategoryKeyAndProductBelongKey.getValue();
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
            // Returns 1 for any SKU that has a product number and a mapping, even when no counter
            // was actually lowered. So the caller's total counts SKUs handled, not decrements
            // made.
            return 1;
        }

    }
}
