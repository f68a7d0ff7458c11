package net.fentalio.vsfa.v121v.ai.baidu;
import androidx.annotation.Nullable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.ai.TakePhotoCheckerUtils;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduOcrWithPreOcrMode {
    private static final String TAG;
    private final AI_OCR_StateManager.VisitState mState;

    public static class RequestResultAsyncTask extends ParallelAsyncTask<PhotoPanelEntity, String, AI_OCR_Result> {
        private final AI_OCR_StateManager.VisitState mState;
        private Double mPaiMianSimilarResultThreshold;
        private final Map<String, BigInteger> mImageAbsolutePathAndHashMap = new HashMap<>();
        private final Map<String, String> mPaiMianVerNAndFilePathMap = new LinkedHashMap<>();
        private boolean mNeedReSave2DbWhenHadSimilarResult;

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
        private JSONObject processMergedResult_whenIsOk_VisualBbox2PaiMian_getSimilarResult(String finalProductNumber, String imageAbsolutePath) {
            if(mPaiMianSimilarResultThreshold == null) {
                mPaiMianSimilarResultThreshold = CM01_LesseeCM.getTakePhotoCheckerThresholdOfSimilarityAHash3();
            }
            // A threshold outside (0, 100] turns the similarity check off, so no similarity result
            // is produced at all. It is read from CM01 once per task and then reused.
            if(mPaiMianSimilarResultThreshold <=0.0 || mPaiMianSimilarResultThreshold > 100.0){
                return null;
            }
            Map<String, Double> differentScoreMap = new LinkedHashMap<>();
            String newPhotoFileName = FileUtils.getFileNameWithoutExtension(imageAbsolutePath);
            BigInteger newPhotoAverageHash = null;
            // Compares the new photo with every other photo in the map and stops at the first one
            // whose similarity reaches the threshold. differentScoreMap only holds the lower
            // scores seen before that point, for logging.
            for (String filePath : mPaiMianVerNAndFilePathMap.values()) {
                if(imageAbsolutePath.equals(filePath)){continue;}
                String fileName = FileUtils.getFileNameWithoutExtension(filePath);
                BigInteger hash = mImageAbsolutePathAndHashMap.get(filePath);
                if(hash == null){
                    // Hashes are cached by absolute path across calls. A failed hash is stored as
                    // null, so it is recomputed on the next lookup.
                    hash = TakePhotoCheckerUtils.getAverageHash(filePath);
                    mImageAbsolutePathAndHashMap.put(filePath, hash);
                }
                // One photo that cannot be hashed ends the whole comparison with no result, even
                // if other photos were still unchecked.
                if(hash == null){
                    LogEx.w(TAG,"无法计算相似度Hash值",fileName, finalProductNumber);
                    return null;
                }
                // The new photo's hash is computed inside the loop, so it is never computed when
                // the map holds no other photo.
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
         * Returns how many distinct shelf:layer positions in this photo hold a product of one of
         * the target brands. As a side effect it adds every recognised MaLi product number to
         * maliProductNumberOfXunWeiChina, without duplicates, whether or not its layer counts.
         */
        private int processMergedResult_whenIsOk_VisualBbox2PaiMian_getXunWeiChinaCountOfShelf(int photoIndex, Map<String, JSONObject> resultByPhotoIndex, List<String> maliProductNumberOfXunWeiChina) {
            // The result map is keyed by the 1-based index as text, so photoIndex 0 reads key "1".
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
                // Large packages are skipped here whatever OnlySkuIsPaiMian says.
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
        private void processMergedResult_whenIsOk_VisualBbox2PaiMian_getXunWeiChinaCountOfShelf(List<String> layerList, JSONObject result, String productNumber) {
            // optInt gives 0 when the field is missing, so entries without a shelf or layer are
            // never counted.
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

            // Shelf 2, layer 3 gives "2:3". Several products on the same layer add that key only
            // once.
            String key = shelf + ":" + layer;
            if(layerList.contains(key)){
                return;
            }

            String ProductBelongKey = processMergedResult_whenIsOk_VisualBbox2PaiMian_getProductBelongKey(productNumber);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(ProductBelongKey)) {
                return;
            }

            // The brand list is read from config for every entry that reaches this point.
            List<String> targetBelongNameList = CM01_LesseeCM.getListOnlyFromMainServer("含寻味中华的品牌名");

            String belongName = getPinLeiDAO().getBelongNameByBelongKey(ProductBelongKey);

            if(targetBelongNameList.contains(belongName)) {
                layerList.add(key);
            }
        }
        /**
         * Stores SimilarResult under "SimilarityResult" in this image's saved pre-recognition
         * JSON. It marks the task for a re-save only when the text actually changed.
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
                // With org.json, putting a null value removes the key instead of storing it.
                resultJsonObj.put("SimilarityResult", SimilarResult);
                String newResultJson = resultJsonObj.toString();
                // The length comparison is a cheap check before the full string comparison.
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
         * When enabled, all entries of OCR type 2 are replaced by the counts from sku_stat_list.
         * Old values are kept only so the log can show old=new or old>new.
         */
        private void processMergedResult_whenIsOk_sku_stat_info(AI_OCR_Result result, JSONArray sku_stat_list) {
            if(!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableBaiduAiOcrResultGetSkuCountFromMergedResult")){
                return;
            }
            try {
                List<String> targetKeyList = new ArrayList<>();
                for (Map.Entry<String, Integer> entry : result.getKeyAndOcrTypeMap().entrySet()) {
                    String key = entry.getKey();
                    Integer value = entry.getValue();
                    if(Utils.obj2int(value) == 2) {
                        targetKeyList.add(key);
                    }
                }
                Map<String,String> oldValueMap = new HashMap<>();
                // Type-2 entries are removed before the new counts are written. Products absent
                // from sku_stat_list therefore lose their count instead of keeping the old one.
                for (String key : targetKeyList) {
                    result.getKeyAndOcrTypeMap().remove(key);
                    oldValueMap.put(key, (String) result.getMap().remove(key));

                }
                for (int i = 0; i < sku_stat_list.length(); i++) {
                    JSONObject item = sku_stat_list.optJSONObject(i);
                    if(item == null){
                        continue;
                    }
                    String code = item.optString("sku_code");
                    String name = item.optString("name");
                    String productNumber = BaiduOcrWithPreOcrModeRequestResultCallable.getProductNumber(name, code);
                    // Items whose name and code map to no product number are dropped.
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

    }
}
