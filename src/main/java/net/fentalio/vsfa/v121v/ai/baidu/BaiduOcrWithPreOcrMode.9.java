package net.fentalio.vsfa.v121v.ai.baidu;

import android.graphics.Rect;

import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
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

public class BaiduOcrWithPreOcrMode {
    private static final String TAG;

    public static class RequestResultAsyncTask extends ParallelAsyncTask<PhotoPanelEntity, String, AI_OCR_Result> {
        private void processWhenIs7TeChen_ProcessIt_拉面范生态(final AI_OCR_Result ocrResult,final String rectLabel, BiggestInfo biggestInfo,
                                                           Set<String> allProductNumberOfScene, Map<String, List<Rect>> productMapOfScene, Rect rectOfScene) {
            // Nothing to decide without a biggest brand that has a name.
            if(biggestInfo == null || biggestInfo.mBiggsetBelongName == null)
                return;
            // Only scene labels in the configured list are checked, and a result already marked
            // 拉面范生态 is left as is.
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
         * Sums the in-scene rect areas of required brands against all other brands and returns
         * true only if the required side is strictly larger.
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
                    // A rect reaching past the scene still counts when
                    // processWhenIs7TeChen_isHadAnyInSceneRect accepts it, and then its whole area
                    // is added, not just the part inside the scene.
                    if(!rectOfScene.contains(rect)) {
                        if(!processWhenIs7TeChen_isHadAnyInSceneRect(rectOfScene, rect))
                            continue;
                    }
                    // Area is width times height in pixels, e.g. a 40x25 rect adds 1000.
                    BigDecimal area = Utils.obj2BigDecimal(rect.height() * rect.width());
                    // Brands are grouped by display name here, so any belong key whose name is in
                    // the list counts toward the required side.
                    if(拉面范生态品牌名列表.contains(getPinLeiDAO().getBelongNameByBelongKey(belongKey))){
                        拉面范生态品牌面积总和 = 拉面范生态品牌面积总和.add(area);
                    }else{
                        非拉面范生态品牌面积总和 = 非拉面范生态品牌面积总和.add(area);
                    }
                }
            }
            // Strictly greater: a tie, or a scene with no counted rects (0 vs 0), returns false.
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
         * The two-argument constructor leaves the CPR item name and area null.
         */
        static class BiggestInfo{
            public BiggestInfo(String mBiggestBelongKey, String mBiggsetBelongName,
                               String mBiggestCprCodeName, BigDecimal mBiggestCprCodeNameArea) {
                this.mBiggestBelongKey = mBiggestBelongKey;
                this.mBiggsetBelongName = mBiggsetBelongName;
                this.mBiggestCprCodeName = mBiggestCprCodeName;
                this.mBiggestCprCodeNameArea = mBiggestCprCodeNameArea;
            }
            public BiggestInfo(String mBiggestBelongKey, String mBiggsetBelongName) {
                this.mBiggestBelongKey = mBiggestBelongKey;
                this.mBiggsetBelongName = mBiggsetBelongName;
                this.mBiggestCprCodeName = null;
                this.mBiggestCprCodeNameArea = null;
            }
            public final String mBiggestBelongKey;
            public final String mBiggsetBelongName;
            public final String mBiggestCprCodeName;
            public final BigDecimal mBiggestCprCodeNameArea;
        }
        /**
         * Finds the brand key with the largest summed rect area in the scene, and within that
         * brand the CPR item with the largest area.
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
                    // The item map is created before rects are filtered, so the chosen brand may
                    // have an empty item map.
                    belongKeyAndItemMap.put(belongKey, itemAreaMap);
                }
                final String productCprCodeName = DBHelper.getStringByArgs("select CPRItemName from MS432_AIOCRItemMap where IsDelete = 0 and ProductNumber = ?1", new String[]{productNumber});
                for(Rect rect : productRectList){
                    // Same rule as the brand-sum check: a rect partly outside the scene adds its
                    // full area once processWhenIs7TeChen_isHadAnyInSceneRect accepts it.
                    if(!rectOfScene.contains(rect)) {
                        if(!processWhenIs7TeChen_isHadAnyInSceneRect(rectOfScene, rect))
                            continue;
                    }
                    BigDecimal area = Utils.obj2BigDecimal(rect.height() * rect.width());
                    belongKeyMap.put(belongKey, Utils.obj2BigDecimal(belongKeyMap.get(belongKey)).add(area));
                    // A product with no CPR item name still adds to its brand's area but to no
                    // item.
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
                // Strict comparison from zero, so a brand whose area sums to zero is never picked.
                // On equal areas the first one in HashMap order wins, and that order is not
                // defined.
                if(entry.getValue().compareTo(biggest) > 0){
                    biggest = entry.getValue();
                    biggestBelongKey = entry.getKey();
                    itemAreaMapOfBiggestBelongKey = belongKeyAndItemMap.get(biggestBelongKey);
                }
            }

            String biggestProductCprCodeName = null;
            BigDecimal biggsetProductCprCodeNameArea = BigDecimal.ZERO;
            // If no item has a positive area, the item name stays null and the area stays zero.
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
            // Null only when no brand gathered a positive area. The name may still be null if the
            // key has no name.
            return biggestBelongKey == null ? null : new BiggestInfo(biggestBelongKey, biggsetBelongName, biggestProductCprCodeName, biggsetProductCprCodeNameArea);
        }

        private void processWhenIs7TeChen_ZhanShouMode(AI_OCR_Result ocrResult) {
            boolean enableAiOcrPiFa = CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrPiFa",
                    BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
            // The scene passes when the 展售 value is present and not blank.
            ocrResult.putString(6, "展售场景", TextUtils.isEmptyOrOnlyWhiteSpace(ocrResult.getString("展售")) ? "不合格" : "合格");
            ProductUnitEntity.Dao mProductUnitEntityDao = new ProductUnitEntity.Dao();
            int 整箱陈列sum = 0;
            int 批发陈列sum = 0;
            for (Map.Entry<String, Integer> entity : ocrResult.getKeyAndOcrTypeMap().entrySet()) {
                // Only entries of OCR type 2 are counted.
                if (2 == Utils.obj2int(entity.getValue())) {
                    final String productNumber = entity.getKey();
                    final ProductUnitEntity mProductUnitEntity = mProductUnitEntityDao.getProductEntityByProductNumber(productNumber);
                    // Products with no unit record are logged and left out of both sums.
                    if (mProductUnitEntity == null) {
                        LogEx.w(TAG,"processWhenIs7TeChen_ZhanShouMode", "找不到此编码无对应的产品信息=", productNumber
                                , ProductEntity.ProductEntityDao.getProductStatusByProductNumber(productNumber));
                    } else if (!mProductUnitEntity.isSku()) {
                        int count = Utils.obj2int(ocrResult.getString(productNumber));
                        整箱陈列sum += count;
                        // The wholesale sum is a subset of the whole-case sum. For example, counts
                        // 3 and 2 where only the second is in the wholesale list give 整箱陈列=5 and
                        // 批发陈列箱数=2.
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
            // When the flag is off, 批发陈列箱数 is not written at all, so any earlier value stays.
            if(enableAiOcrPiFa)
            {
                ocrResult.putString(6, "批发陈列箱数", String.valueOf(批发陈列sum));
            }
        }

    }
}
