package net.fentalio.vsfa.v121v.ai.baidu;
import android.content.Context;
import android.graphics.Rect;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fentalio.ai.baidu.BaiduCameraStartHelper;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS241_PXElement_ProductEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduOcrWithPreOcrMode
{
    private final static String TAG;
    private final int mAiOcrType;
    private final AI_OCR_Args mAiOcrArgs;
    private final AI_OCR_StateManager.VisitState mState;
    @SuppressWarnings({"ResultOfMethodCallIgnored", "ConstantConditions"})
    public static class RequestResultAsyncTask extends ParallelAsyncTask<PhotoPanelEntity, String, AI_OCR_Result>
    {

        // Read once when the task is created, and used for every box in every photo.
        private final boolean OnlySkuIsPaiMian = CM01_LesseeCM.getBoolOnlyFromMainServer("BaiduOcr.OnlySkuIsPaiMian", true);
        private final List<Rect> mTheSameItemLocationRectList = new ArrayList<>();
        // Insertion order keeps the photo paths in the same order as the sorted names.
        private final Map<String,String> mPaiMianVerNAndFilePathMap = new LinkedHashMap<>();
        private final Map<String,Integer> mPaiMianCprNameAndCountMap = new HashMap<>();
        private final Map<String,Integer> mPaiMianOfMs420IdAndCountMap = new HashMap<>();
        private final Map<String,Map<String,List<Rect>>> mPaiMianVerNAndBoxNameAndRectListMap = new HashMap<>();
        private final WeakReference<Context> mContextRef;
        private final AI_OCR_StateManager.VisitState mState;
        private final AI_OCR_Args mAiOcrArgs;
        private final int mAiOcrType;

        private void processMergedResult_whenIsOk_VisualBbox2PaiMian(JSONObject merged_vbJsonObject
                , AI_OCR_Result ocrResult
                , Map<String, JSONObject> pmVerNAndVisualBBoxJsonObjectMap
                , Map<String, String> sVerTagNAndPmVerNMap
        ) {
            // A missing or empty visual_bbox leaves ocrResult and all maps untouched.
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
            String taskWorkDirPath = BaiduCameraStartHelper.getTaskWorkDirPath(mContextRef.get(),mState.getBaiduCameraPhotomosaicTaskId(mAiOcrType));
            int maxSellerCount = 0;
            int oumaiPaiMianCount = 0;
            int N = -1;
            final boolean enableAiOcrXunWeiChina = CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrXunWeiChina"
                    ,BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
            Set<String> ignoredBrandSet = new HashSet<>();
            JSONArray verNVisualBboxJsonArray;
            for(Map.Entry<Integer,String> entry : result.entrySet())
            {
                // N is raised before any continue, so skipped entries still use up an index.
                // verTagN stays 1-based and lines up with the sorted position in result.
                N++;
                String verTagN = String.valueOf(N + 1);
                String sVerTagName = sVerTagNAndPmVerNMap.get(verTagN);
                String pmVerN = entry.getValue();
                if(pmVerN == null || pmVerN.length() == 0){LogEx.w(TAG,"verN居然为空!!",entry,sVerTagName);continue;}
                File pm_filePath = new File(taskWorkDirPath,pmVerN + ".bmp");
                // The path is recorded before the empty-visual_bbox check, so every named photo
                // gets an entry even when it has no boxes.
                mPaiMianVerNAndFilePathMap.put(pmVerN,pm_filePath.getAbsolutePath());

                verNVisualBboxJsonArray = merged_vbJsonObject.optJSONArray(pmVerN);
                if(verNVisualBboxJsonArray == null || verNVisualBboxJsonArray.length() <= 0)
                {
                    LogEx.d(TAG,pmVerN,sVerTagName,"visual_bbox为空已忽略");
                    continue;
                }
                // When a similar result is found it is saved instead, and this photo adds nothing
                // to the box map or to any count.
                JSONObject similarResult = processMergedResult_whenIsOk_VisualBbox2PaiMian_getSimilarResult(sVerTagName,pm_filePath.getAbsolutePath());
                if(similarResult != null)
                {
                   processMergedResult_whenIsOk_VisualBbox2PaiMian_saveSimilarResult("processMergedResult_whenIsOk_VisualBbox2PaiMian",N,sVerTagName,sVerTagNAndPmVerNMap,similarResult);
                   continue;
                }
                Map<String,List<Rect>> pmTheSameVeN_ProductNumberAndLocationRectListMap = mPaiMianVerNAndBoxNameAndRectListMap.get(pmVerN);
                // Boxes are added to the list kept for this pmVerN, so repeated pmVerN entries add
                // to the same map.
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
                    // The strip is checked before the product number filter, so a strip box
                    // without a product number still marks the shelf.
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
                    if("卖蛋神器".equals(boxName)) sellerCountOfCurrentPaiMian++;
                    if((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) && ZaoDian.isZaoDianProductNumber4Outsider("造店压条",productNumber)) zaoDianPaiMianCountOfCurrentShelf++;
                    // Filtered boxes are already in the box map and in the seller, 造店 and 寻味中华
                    // shelf counts. They are left out only of the category, brand and valid-facing
                    // counts below.
                    if("true".equals(jo.optString("if_filter")))
                    {
                        mTheSameItemLocationRectList.add(currentRect);
                        continue;
                    }
                    KeyValueEntity keyValueEntity = processMergedResult_whenIsOk_VisualBbox2PaiMian_getProductCategoryKeyAndProductBelongKey(OnlySkuIsPaiMian,productNumber);
                    if(keyValueEntity == null)continue;
                    belongKey = keyValueEntity.getValue();
                    // A brand not set up for this work type is dropped. Its name is kept only for
                    // the warning after the loop.
                    if(!RS241_PXElement_ProductEntity.DAO.isValid(mAiOcrArgs.getWorkTypeKey(), belongKey)){
                        ignoredBrandSet.add(SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C402",belongKey));//用于显示哪些品牌被忽略
                        continue;
                    }
                    //统计寻味中华的有效排面数
                    if(enableAiOcrXunWeiChina && getMaLiProductNumberListOfXunWeiChina().contains(productNumber)) oumaiPaiMianCount++;
                    productCategoryKey = keyValueEntity.getKey();
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productCategoryKey)){
                        // One box adds 1 to its own category and to each parent category, so a
                        // parent's 排面 count includes all of its children's.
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
                // Only a strictly larger count is written, so the output holds the highest count
                // of any one photo, not a sum. If no photo has a seller box, nothing is written.
                if(sellerCountOfCurrentPaiMian > maxSellerCount){
                    maxSellerCount  = sellerCountOfCurrentPaiMian;
                    ocrResult.putString(6,"卖蛋神器",String.valueOf(sellerCountOfCurrentPaiMian));
                }
                //处理造店压条
                if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                {
                    // Both a strip and at least the set number of 造店 facings (13 by default) must
                    // be on the same shelf. Once any shelf passes, the flag is set and is never
                    // cleared.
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
                    // Shelf layers and unique barcodes are only worked out once this photo reaches
                    // the facing threshold (10 by default). Then at least 2 layers and 4 distinct
                    // codes are needed by default.
                    final int XunWeiChinaCountIsOkOfPaiMian_Need = CM01_LesseeCM.getIntOnlyFromMainServer("XunWeiChinaCountIsOkOfPaiMian",10);
                    boolean xunWeiChinaCountIsOkOfPaiMian = xunWeiChinaPaiMianCountOfCurrentShelf >= XunWeiChinaCountIsOkOfPaiMian_Need;
                    if(!xunWeiChinaCountIsOkOfPaiMian){
                        LogEx.d(TAG,"寻味中华陈列","照片索引=",N,pmVerN,"排面数量不满足,后续无需再计算货架层数和码力数量","数量=",xunWeiChinaPaiMianCountOfCurrentShelf);
                    }else{
                        List<String> uniqueMaLiCodesOfCurrentPaiMian = new ArrayList<>();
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
                // The total is only written when it is above zero.
                if(oumaiPaiMianCount > 0) ocrResult.putString(6,"寻味中华排面", String.valueOf(oumaiPaiMianCount));
            }else{
                LogEx.i(TAG,"寻味中华陈列","CM01.未启用检测功能.");
            }
            //转换排面数量为货架层
            for(Map.Entry<String,Integer> entry : mPaiMianOfMs420IdAndCountMap.entrySet())
            {
                String ms420Id =entry.getKey();
                int guaMianPaiMianCount = Utils.obj2int(entry.getValue());
                String ms420ItemName = getMs420Dao().getCprItemNameByMs420Id(ms420Id);
                double k = Utils.obj2double(getMs420Dao().getConfigByMs420Id(ms420Id));
                double huoJiaCount = processMergedResult_whenIsOk_VisualBbox2PaiMian_covertGuaMianPaiMianCount2HuoJiaCount(guaMianPaiMianCount, k);

                // The shelf count is added to whatever value is already stored under the item
                // name, then rounded to one decimal. Several ms420 ids that share a name therefore
                // add up.
                ocrResult.putString(6,ms420ItemName
                    ,NumberFormatUtils.getRoundPoint(Utils.obj2double(ocrResult.getString(ms420ItemName)) + huoJiaCount,1));

            }
        }

        private double processMergedResult_whenIsOk_VisualBbox2PaiMian_covertGuaMianPaiMianCount2HuoJiaCount(int guaMianPaiMianCount, double k)
        {
            //计算公式 (n/k)/0.5 取整 转为货架数
            final BigDecimal k_05 = Utils.obj2BigDecimal(k * 0.5);
            // Rounds the shelf count down to whole half shelves. For example, n=7 and k=4 give
            // k_05=2, 7/2=3.5, intValue 3 and a result of 1.5; n=5 and k=4 give 2.5, then 2, then
            // 1.0.
            final int t = Utils.obj2BigDecimal(guaMianPaiMianCount).divide(k_05,10, RoundingMode.DOWN).intValue();//即 INT((n/k)/0.5)
            double huoJiaCount = t * 0.5;
            LogEx.d(TAG,"processMergedResult_whenIsOk_VisualBbox2PaiMian_covertGuaMianPaiMianCount2HuoJiaCount","INT((n/k)/0.5)*0.5","k=",k,"guaMianPaiMianCount=",guaMianPaiMianCount,"huoJiaCount=",huoJiaCount);
            return huoJiaCount;

        }

        // Returns null when the product is unknown or its brand key is blank.
        private String processMergedResult_whenIsOk_VisualBbox2PaiMian_getProductBelongKey(String productNumber){
            KeyValueEntity productNameAndBelongKeyByProductNumber = ProductEntity.ProductEntityDao.getProductNameAndBelongKeyByProductNumber(productNumber);
            String productBelongKey = null;
            if(productNameAndBelongKeyByProductNumber == null || TextUtils.isEmptyOrOnlyWhiteSpace(productNameAndBelongKeyByProductNumber.getValue()))//可能为null
                LogEx.w(TAG,"processMergedResult_whenIsOk_VisualBbox2PaiMian_getProductBelongKey","通过产品编码无法获取对应的品牌信息","productNumber=",productNumber,"ProductNameAndBelongKey=",productNameAndBelongKeyByProductNumber);
            else
                productBelongKey = productNameAndBelongKeyByProductNumber.getValue();
            return productBelongKey;
        }

    }
}
