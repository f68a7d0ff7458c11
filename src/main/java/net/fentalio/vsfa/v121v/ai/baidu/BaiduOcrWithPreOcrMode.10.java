package net.fentalio.vsfa.v121v.ai.baidu;
import android.graphics.Rect;
import androidx.annotation.Nullable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.entity.MS413_CPRItem_AiScene_ProductBelongEntity;

public class BaiduOcrWithPreOcrMode {
    private static final String TAG;


    public static class RequestResultAsyncTask extends ParallelAsyncTask<PhotoPanelEntity,String,AI_OCR_Result> {


        //场景框内 弹面品牌产品框面积占比 >= 配置的比例时,返回该弹面品牌
        private BiggestInfo processWhenIs7TeChen_getBiggestBelongKeyAndName_when弹面陈列货架(Set<String> ocrProductNumberList,Map<String, List<Rect>> boxNameAndRectListMap, Rect rectOfScene){
            // Returns the matched brand only when matched products cover at least
            // TeChenAreaOfTanRatio (default 0.8) of the product area inside rectOfScene. Otherwise
            // it returns null. Product numbers with no rects are ignored.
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
                    // A product fully inside the scene counts its whole area. One that overlaps
                    // counts only the overlapping part. One outside is skipped.
                    if (rectOfScene.contains(rectOfProduct)) {
                        rectOfProductArea = BigDecimal.valueOf(rectOfProduct.height()).multiply(BigDecimal.valueOf(rectOfProduct.width()));
                    } else if (processWhenIs7TeChen_isHadAnyInSceneRect(rectOfScene, rectOfProduct)) { //部分包含
                        //求相交
                        Rect intersectRect = new Rect();
                        if (intersectRect.setIntersect(rectOfScene, rectOfProduct)) {
                            rectOfProductArea = BigDecimal.valueOf(intersectRect.height()).multiply(BigDecimal.valueOf(intersectRect.width()));
                        } else {
                            // Rect.intersects has already confirmed a positive-area overlap, so
                            // setIntersect is expected to succeed here.
                            throw new RuntimeException("when弹面陈列货架 哪有已经判断了相交,再执行相交还失败的道理!");
                        }
                    } else {
                        continue;
                    }

                    // The brand key is looked up only for the first rect of each product that lies
                    // in or overlaps the scene. The isBelongKeyMatched value from that lookup then
                    // applies to all later rects of the same product.
                    if (productBelongKey == null) {//优化,减少查表次数
                        KeyValueEntity productNameAndBelongKey = ProductEntity.ProductEntityDao.getProductNameAndBelongKeyByProductNumber(productNumber);
                        if (productNameAndBelongKey == null) {
                            LogEx.w(TAG, "when弹面陈列货架", "取出对应的品牌", "无法通过产品编码获取对应的品牌信息", "rectOfScene=", rectOfScene, "productNumber=", productNumber, "ProductNameAndBelongKey=", productNameAndBelongKey);
                            // Breaking here skips this rect and every remaining rect of the
                            // product. A product with no brand therefore adds nothing to totalArea
                            // and does not lower the ratio.
                            break;
                        }
                        productBelongKey = productNameAndBelongKey.getValue();
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(productBelongKey)) {
                            LogEx.w(TAG, "when弹面陈列货架", "取出对应的品牌", "通过产品编码获取对应的品牌KEY居然为空!!", "rectOfScene=", rectOfScene, "productNumber=", productNumber, "产品名称与BelongKey=", productNameAndBelongKey);
                            break;
                        }
                        // The configured brand list is read at most once per call, and only after
                        // the first product with a brand key is found.
                        if (productBelongKeyList == null) {
                            //弹面陈列架配置项ID
                            String tanMianChenLieJiaCprItemId = CM01_LesseeCM.getValueOnlyFromMainServer("TanMianChenLieJiaCprItemId", "ca24134c-26e9-45d0-a094-eedcbfd6e62e");
                            //与配置项ID对应的 品牌对应关系
                            MS413_CPRItem_AiScene_ProductBelongEntity temp = MS413_CPRItem_AiScene_ProductBelongEntity.DAO.getMS413EntityByCprItemId(tanMianChenLieJiaCprItemId);
                            // Without a mapping row there is nothing to match. Every product then
                            // counts only toward totalArea, and the method ends with null.
                            productBelongKeyList = temp == null ? "" : temp.getProductBelongKeyList();
                            if (TextUtils.isEmptyOrOnlyWhiteSpace(productBelongKeyList)) {
                                LogEx.w(TAG, "when弹面陈列货架", "弹面陈列架 对应的映射品牌居然为空!!!", "tanMianChenLieJiaCprItemId=", tanMianChenLieJiaCprItemId, "rectOfScene=", rectOfScene, "productNumber=", productNumber, "产品名称与BelongKey=", productNameAndBelongKey);
                            }
                        }
                        // This is a substring test on the whole configured list string, so any key
                        // that appears anywhere inside it counts as matched. biggestBelongKey ends
                        // as the last matched key, not the one with the largest area.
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
            // This is only reached after some rect matched, and matched rects always add their
            // area to totalArea too. Example: 8000 matched out of 10000 total gives 0.8000000000,
            // which passes the default 0.8 because the test is >=.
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

        static class BiggestInfo{
            public final String mBiggestBelongKey;
            public final String mBiggsetBelongName;
            public final String mBiggestCprCodeName;
            public final BigDecimal mBiggestCprCodeNameArea;

            public BiggestInfo(String biggestBelongKey, String biggestBelongName) {
                // The two-argument form leaves the CPR code name and its area null.
                this(biggestBelongKey,biggestBelongName,null,null);
            }

            public BiggestInfo(String biggestBelongKey, String biggsetBelongName, String biggestCprCodeName, BigDecimal biggestCprCodeNameArea) {
                mBiggestBelongKey = biggestBelongKey;
                mBiggsetBelongName = biggsetBelongName;
                mBiggestCprCodeName = biggestCprCodeName;
                mBiggestCprCodeNameArea = biggestCprCodeNameArea;
            }
        }

        private boolean processWhenIs7TeChen_isHadBigSceneContainsTheRect(List<String> sceneNameList, int sceneRectIndex, Rect rectOfScene, Map<String, List<Rect>> boxNameAndRectListMap) {
            for (int j = 0; j < sceneNameList.size(); j++) {
                // j indexes sceneNameList, so the scene name at sceneRectIndex is skipped
                // entirely, including its own other rects.
                if (j == sceneRectIndex) {continue; }
                String aiScene = sceneNameList.get(j);
                // Rects of the 展售 scene never disqualify another scene's rect.
                if ("展售".equalsIgnoreCase(aiScene)) {
                    LogEx.i(TAG, "processWhenIs7TeChen_isHadBigSceneContainsTheRect", "已忽略,不判断特殊的场景:展售");
                    continue;
                }
                List<Rect> biggestSceneRectList = boxNameAndRectListMap.get(aiScene);
                if (biggestSceneRectList == null || biggestSceneRectList.isEmpty()) {
                    continue;
                }
                for (Rect rect : biggestSceneRectList) {
                    // contains also accepts an equal rect, so an identical rect under another
                    // scene name counts as containing.
                    if (!rect.contains(rectOfScene)) {
                        continue;
                    }
                    LogEx.w(TAG, "processWhenIs7TeChen_isHadBigSceneContainsTheRect", "存在更大的框能包含目标框", "更大rects.size=", biggestSceneRectList.size(), "更大aiSceneName=", aiScene, "更大rect=", rect, "目标rectOfScene=", rectOfScene);
                    return true;
                }
            }
            return false;
        }

        private boolean processWhenIs7TeChen_isHadNoSkuInTheRect(String aiSceneName, Set<String> ocrProductNumberList, Rect rectOfScene, Map<String, List<Rect>> boxNameAndRectListMap) {
            for (String productNumber : ocrProductNumberList) {
                List<Rect> biggestSceneRectList = boxNameAndRectListMap.get(productNumber);
                if (biggestSceneRectList == null || biggestSceneRectList.isEmpty()){
                    continue;
                }
                for (Rect rect : biggestSceneRectList) {
                    // A product rect that only overlaps the scene also makes the result false.
                    // aiSceneName is used only for logging.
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
                // Only products whose name contains 弹 are considered. Products without a unit
                // record were already skipped above.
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
         * Rect.intersects needs an overlap with positive area. Rects that only share an edge are
         * not treated as overlapping.
         */
        private boolean processWhenIs7TeChen_isHadAnyInSceneRect(Rect rectOfScene, Rect rectOfProduct) {
            return Rect.intersects(rectOfScene, rectOfProduct);
        }

        @Nullable
        private List<Rect> processWhenIs7TeChen_removeSmallOne(String sceneName, int sceneRectIndex, List<Rect> sceneRectList, List<String> sceneNameList,Map<String,List<Rect>> boxNameAndRectListMap) {
            // Null means there were no input rects. An empty list means every rect was contained
            // by another scene's rect. sceneName is used only for logging.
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

        protected final void updateProgressDialogMessage(String message) {
            super.publishProgress(message);
        }
    }
}
