package net.fentalio.vsfa.v121v.ai.baidu;
import android.graphics.Rect;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.entity.MS413_CPRItem_AiScene_ProductBelongEntity;

public class BaiduOcrWithPreOcrMode {
    private static final String TAG;
    private final AI_OCR_StateManager.VisitState mState;

    public static class RequestResultAsyncTask extends ParallelAsyncTask<PhotoPanelEntity, String, AI_OCR_Result> {

        private final AI_OCR_StateManager.VisitState mState;


        /**
         * Maps recognized scene boxes to indicator items and adds their weighted counts to
         * finalResultOut. Per-brand areas are collected in BelongKey_CountMapOut. An empty result
         * returns at once and changes neither output.
         */
        private void processWhenIs7TeChen(AI_OCR_Result finalResultOut, AI_OCR_Result resultInOut, Map<String,Map<String, BigDecimal>> BelongKey_CountMapOut) {
            if (resultInOut.size() <= 0) {
                return;
            }
            Map<String, List<Rect>> BoxIDMap_BoxRectList = mState.getBoxNameAndRectListMapOfAllByImageUUID(resultInOut.getImageUUID());

            Set<String> OCRSemanticMeaningSet = new HashSet<>();
            List<String> aiSceneNameListRecognized = new ArrayList<>();//识别到的场景名称

            for (String sceneKey : resultInOut.keySet()) {
                int iType = resultInOut.getResultItemOcrTypeByKey(sceneKey, 7);
                // Types 2, 15 and 16 are barcode/brand keys used for box matching, type 7 keys are
                // scene names, and any other type is ignored.
                switch (iType) {
                    case 2:
                        OCRSemanticMeaningSet.add(sceneKey);
                        break;
                    case 7:
                        // A list, not a set, because the position i of each scene is passed on to
                        // processWhenIs7TeChen_removeSmallOne; the contains check keeps each name
                        // once.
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

            // Scenes in this list get the "any 弹 box validates all boxes" handling and the 0.5
            // rounding in processWhenIs7TeChen_ProcessIt.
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
                // Index i and the full scene list are passed along so boxes lying inside other
                // scenes' larger boxes can be dropped. An empty result means every box of this
                // scene was dropped.
                List<Rect> rectList = processWhenIs7TeChen_removeSmallOne(aiSceneName, i, rectListOfAllAi, aiSceneNameListRecognized, BoxIDMap_BoxRectList);
                if(rectList != null && !rectList.isEmpty())
                {
                    Set<String> SkuOk = MS413_CPRItem_AiScene_ProductBelongEntity.DAO.getCprItemIdListOfOnlyMatchedAiSceneName(aiSceneName);
                    // Scenes with items that need only the scene name skip brand matching
                    // entirely. They add the scene factor once per remaining box, e.g. factor 0.5
                    // with 3 boxes adds 1.5 to each such item.
                    if (SkuOk.size() > 0) {
                        //特殊的场景例如整箱绑赠,无需匹配品牌即可命中的指标项
                        onlyMatchedCprItemIdListOfAiSceneName.addAll(SkuOk);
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

            // Scene-only items are merged in after the loop, so their counts from
            // billProductNumberAndCountMap are written below together with the brand-matched ones.
            validCprItemIdList.addAll(onlyMatchedCprItemIdListOfAiSceneName);
            for (String cprItemId : validCprItemIdList) {
                BigDecimal oldTotalCount = Utils.obj2BigDecimal(finalResultOut.getValidCprItemIdAndCountMap().get(cprItemId));
                BigDecimal thisCount = Utils.obj2BigDecimal(billProductNumberAndCountMap.get(cprItemId));
                // Adds to whatever finalResultOut already holds, so repeated calls accumulate
                // across images. The sum is stored as a double, so BigDecimal precision ends here.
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
         * Sums box quantities of recognized non-SKU products into "库存". When wholesale mode is on,
         * it also writes "批发陈列箱数" from the wholesale product subset.
         */
        private void processWhenIs7TeChen_OtherMode(AI_OCR_Result resultOutIn)
        {
            // The dev-build flags only set the default; the main-server setting decides.
            boolean bIsPiFa = CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrPiFa", BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);

            int nStock = 0;
            int nWholesales = 0;
            Set<Map.Entry<String/*ProductNumber*/, Integer/*value*/>> validNumbers = resultOutIn.getKeyAndOcrTypeMap().entrySet();
            ProductUnitEntity.Dao pud = new ProductUnitEntity.Dao();
            for (Map.Entry<String, Integer> number : validNumbers) {
                // Only type-2 keys are product numbers; all other result keys are ignored here.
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

            // A negative total is clamped to zero; the wholesale count is written unclamped.
            String sStock = String.valueOf(Math.max(0, nStock));
            LogEx.d(TAG, "processWhenIs7TeChen_OtherMode", "库存统计结果", "库存=", nStock, "最终库存=", sStock, "批发陈列箱数=", nWholesales);
            resultOutIn.putString(6,"库存", sStock);
            if(bIsPiFa)
            {
                resultOutIn.putString(6,"批发陈列箱数", String.valueOf(nWholesales));
            }
        }

        /**
         * For each remaining box of one scene, finds the dominant brand and credits the items
         * shared by the scene and that brand with one scene factor. It also records the brand's
         * code-name area per item, then rounds when required and adds the totals to
         * billProductNumberAndCountMap.
         */
        private void processWhenIs7TeChen_ProcessIt(AI_OCR_Result finalResultOut, Map<String, List<Rect>> BoxIDMap_BoxRectList, Set<String> OCRSemanticMeaningSet,
                                                    String aiSceneName, Map<String, BigDecimal> billProductNumberAndCountMap, Map<String,Map<String, BigDecimal>> BelongKey_CountMapOut,
                                                    Set<String> validCprItemIdList, List<Rect> rectListWithoutSmallOne, boolean bIsAllValidTotalOk) {
            Set<String> bigBoxValidTotalOk = new HashSet<>();
            Map<String, BigDecimal> newAddOfRectCount = new HashMap<>();
            boolean bHasValidTotalOkBox = false;
            // Despite its name this counts boxes with no contained or intersecting barcode box;
            // they only matter in the 0.5-rounding scenes.
            int validBoxCountSum = 0;//没有包含或相交条码框的场景框数量
            for (Rect rectOfScene : rectListWithoutSmallOne) {
                // The same lookup for every box; if it is empty, every box of the scene is
                // skipped.
                Set<String> cprItemIdListOfScene = MS413_CPRItem_AiScene_ProductBelongEntity.DAO.getAiSceneNameAndCprItemIdListMap().get(aiSceneName);
                if (cprItemIdListOfScene == null || cprItemIdListOfScene.isEmpty()) {
                    LogEx.w(TAG, "processWhenIs7TeChen_ProcessIt", "这个场景居然没有对应的指标项", "场景=", aiSceneName, "rectOfScene=", rectOfScene);
                    continue;
                }
                BiggestInfo biggestInfoResult;
                // For this shelf scene the generic lookup is kept only when its brand name
                // contains "汤真好". Otherwise it is replaced by the shelf-specific lookup, even when
                // the generic result was not null.
                if("弹面陈列货架".equals(aiSceneName))
                {
                    biggestInfoResult = processWhenIs7TeChen_getBiggestBelongKeyAndName(OCRSemanticMeaningSet, BoxIDMap_BoxRectList, rectOfScene);
                    String biggsetName = biggestInfoResult == null ? "" : biggestInfoResult.mBiggsetBelongName;
                    if(!biggsetName.contains("汤真好"))
                    {
                        biggestInfoResult = processWhenIs7TeChen_getBiggestBelongKeyAndName_when弹面陈列货架(OCRSemanticMeaningSet, BoxIDMap_BoxRectList, rectOfScene);
                    }
                }
                else {
                    biggestInfoResult = processWhenIs7TeChen_getBiggestBelongKeyAndName(OCRSemanticMeaningSet, BoxIDMap_BoxRectList, rectOfScene);
                    // Other scenes may also get extra results written into finalResultOut by this
                    // step.
                    processWhenIs7TeChen_ProcessIt_拉面范生态(finalResultOut, aiSceneName, biggestInfoResult, OCRSemanticMeaningSet, BoxIDMap_BoxRectList, rectOfScene);
                }
                String biggestBelongKey = biggestInfoResult == null ? null : biggestInfoResult.mBiggestBelongKey;
                String biggsetName = biggestInfoResult == null ? null : biggestInfoResult.mBiggsetBelongName;
                if (biggestInfoResult != null && !TextUtils.isEmptyOrOnlyWhiteSpace(biggestBelongKey)) {

                    Set<String/*CprItemId*/> cprItemIdListOfThisBrand = MS413_CPRItem_AiScene_ProductBelongEntity.DAO.getProductBelongKeyAndCprItemIdListMap().get(biggestBelongKey);
                    if (cprItemIdListOfThisBrand == null || cprItemIdListOfThisBrand.isEmpty()) {
                        LogEx.w(TAG, "processWhenIs7TeChen_ProcessIt", "这个场景的条码品牌居然没有对应的指标项", "场景=", aiSceneName, "rectOfScene=", rectOfScene, "最大品牌Name=", biggsetName, "Key=", biggestBelongKey);
                        // A box whose brand maps to no item is dropped without counting toward
                        // validBoxCountSum.
                        continue;
                    }

                    //场景与品牌共同对应的指标项
                    Set<String/*CprItemId*/> cprItemIdSetOfScene = new HashSet<>(cprItemIdListOfScene);
                    // Only items tied to both this scene and this brand are credited; an empty
                    // intersection credits nothing.
                    cprItemIdSetOfScene.retainAll(cprItemIdListOfThisBrand);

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
                        // Accumulates area, not box count, keyed by the brand's largest code name;
                        // the two-argument BiggestInfo leaves that name null.
                        BigDecimal big = Utils.obj2BigDecimal(mapOfCount.get(biggestInfoResult.mBiggestCprCodeName));


                        big = big.add(Utils.obj2BigDecimal(biggestInfoResult.mBiggestCprCodeNameArea));
                        mapOfCount.put(biggestInfoResult.mBiggestCprCodeName, big);

                        BigDecimal oldTotalCount = Utils.obj2BigDecimal(newAddOfRectCount.get(item));
                        // Each box adds exactly one scene factor per item, however many barcodes
                        // it contains.
                        BigDecimal newTotalCount = oldTotalCount.add(bigDecimal_AddFactorByAiSceneName.multiply(BigDecimal.ONE));
                        newAddOfRectCount.put(item, newTotalCount);

                        LogEx.i(TAG, "processWhenIs7TeChen_ProcessIt", "累加有效指标项的数量", "cprItemId=", item, "oldTotalCount=", oldTotalCount, "factor=", bigDecimal_AddFactorByAiSceneName, "newTotalCount=", newTotalCount);
                    }
                } else {
                    validBoxCountSum++;
                    LogEx.w(TAG, "processWhenIs7TeChen_ProcessIt", "这个场景框没有包含或者相交的条码框", "场景=", aiSceneName, "rectOfScene=", rectOfScene, "isAnyValidTotalOk=", bIsAllValidTotalOk, "noProductSceneCount=", validBoxCountSum);
                }
            }

            // Boxes with no barcode are credited only if at least one box of this scene had a
            // brand containing "弹". They are credited only to the items that box produced.
            // Example: factor 0.5, one such box and two boxes with no barcode gives 0.5 + 0.5 × 2
            // = 1.5.
            if(bIsAllValidTotalOk && bHasValidTotalOkBox)
            {
                // 存在其中一个堆头内识别到弹面条码的情况, 需要将未识别到任何条码的场景框数量累加上
                for (String item : bigBoxValidTotalOk) {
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
         * Two-argument construction leaves the code name and its area null.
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

    }

}
