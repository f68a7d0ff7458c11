/*
 * Turns one photo into an AI_OCR_Result. It first gets a recognition JSON: either a response
 * already stored in the shared VisitState by a pre-upload, or a fresh request to the Baidu
 * recognition endpoints. It then maps the JSON's items onto product numbers, counts, price
 * bindings and drawing boxes. call() drives the flow: getOCRResultOnline fetches the JSON, or
 * waits for a running pre-upload, and records upload state; recapture detection can end processing
 * early; then the type from AI_OCR_Args routes to the price-tag binder or to the per-item SKU
 * loop. Boxes are stored per image UUID in the VisitState, and failures are recorded as errors on
 * the result.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import android.graphics.Rect;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.fentalio.ai.TakePhotoCheckerUtils;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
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
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.MaLiUtils;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.MS432_AIOCRItemMapEntity;
import net.fentalio.vsfa.v121v.ai.MultiThreadRunWithIntervalHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one photo; the retry counter and the lazily loaded similarity threshold are
 * instance state, so calling call() again on the same instance carries their values over.
 */
@SuppressWarnings("SpellCheckingInspection")
public class BaiduOcrWithPreOcrModeRequestResultCallable implements Callable<AI_OCR_Result> {
    private static final String TAG = BaiduOcrWithPreOcrModeRequestResultCallable.class.getSimpleName();
    /**
     * Written into every item of the merged type 7/14 response by the merge step and read back by
     * the TeChen handler, which treats an item without it as type 7.
     */
    private static final String JSON_KEY_INT_ITEM_TYPE = "AiOcrResultItemType"; //用于标记当前的这个是单独的哪一类的明细数据
    private final PhotoPanelEntity mPhotoEntity;
    private final AI_OCR_StateManager.VisitState mState;
    private final long mStartTime;
    private final AI_OCR_Args mAiOcrArgs;
    private final int mAiOcrType;
    private final boolean mIsGetOcrResultJsonOnlyMode;
    /**
     * Photos taken in the same visit; the similarity check compares this photo's hash against the
     * others, and getPhotoIndex uses it for the 1-based position shown in messages.
     */
    private final List<PhotoPanelEntity> mTakedPhotoList;
    /**
     * Shared across the recursive getOCRResultOnline calls of this instance, so the configured
     * retry cap bounds the whole call rather than each attempt.
     */
    private int mRetryUploadTotalCount = 0;
    public BaiduOcrWithPreOcrModeRequestResultCallable(@NonNull List<PhotoPanelEntity> takedPhotoList, @NonNull PhotoPanelEntity photoEntity, @NonNull AI_OCR_StateManager.VisitState state, @NonNull AI_OCR_Args aiOcrArgs, boolean isGetOcrResultJsonOnlyMode)
    {
        mTakedPhotoList = takedPhotoList;
        mPhotoEntity = photoEntity;
        mState = state;
        mAiOcrArgs = aiOcrArgs;
        mAiOcrType = mAiOcrArgs.getAiOcrType();
        mIsGetOcrResultJsonOnlyMode = isGetOcrResultJsonOnlyMode;
        // Taken at construction, so any queue time before call() runs is included in the total
        // elapsed time that every log line reports; elapsedRealtime is monotonic and unaffected by
        // wall-clock changes.
        mStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * 将此条目的识别框加入到对应名称的框集合中, 框集合为空时不写入map
     * @param boxNameAndBoxRectMap boxName和对应的box集合的map表, 用于绘制边框
     * @param boxName key boxName
     * @param rcrResult 值
     */
    private static void addBoxInfo2Map(@NonNull Map<String, List<Rect>> boxNameAndBoxRectMap, String boxName, JSONObject rcrResult)
    {
        // A null rcrResult, or one with no usable location, yields a null Rect; the overload then
        // adds nothing and leaves any list already stored for boxName unchanged.
        addBoxInfo2Map(boxNameAndBoxRectMap, boxName, getRectFromRcrResult(rcrResult));
    }

    /**
     * 将此识别框加入到对应名称的框集合中, 框集合为空时不写入map
     * @param boxNameAndBoxRectMap boxName和对应的box集合的map表, 用于绘制边框
     * @param boxName key boxName
     * @param rcrResultRect 值
     */
    public static void addBoxInfo2Map(@NonNull Map<String, List<Rect>> boxNameAndBoxRectMap, String boxName, Rect rcrResultRect)
    {
        // An existing list is mutated in place, so boxes for a repeated name accumulate in one
        // list across calls.
        List<Rect> boxInfoList = boxNameAndBoxRectMap.get(boxName);
        if(boxInfoList == null)
        {
            boxInfoList = new ArrayList<>();
        }
        if(rcrResultRect != null)
        {
            boxInfoList.add(rcrResultRect);
        }
        // A new name is stored only once it holds at least one box, so a name whose first item had
        // no location never appears as a key with an empty list.
        if(boxInfoList.size() > 0)
        {
            boxNameAndBoxRectMap.put(boxName, boxInfoList);
        }
    }

    private static void additiveMode(int aiOcrType, @NonNull AI_OCR_Result resultMap, @NonNull Map<String, List<Rect>> boxNameAndBoxRectMap, JSONObject rcrJsonResult, String productNumber)
    {
        // Counting mode: the count is kept as a string and raised by one per recognized box, e.g.
        // "2" becomes "3"; the box is filed under the product number, not under a display name.
        resultMap.putString(aiOcrType, productNumber, String.valueOf(Utils.obj2int(resultMap.getString(productNumber)) + 1));
        addBoxInfo2Map(boxNameAndBoxRectMap, productNumber, rcrJsonResult);
    }

    /**
     * Re-keys a product-number box map by display name. It tries the product unit table first,
     * then the MS432 mapping, then the product status text, and finally the z1141 format string
     * filled with the number. Two numbers that resolve to the same name share one key, and put
     * keeps whichever list HashMap iteration reaches last.
     */
    private static Map<String, List<Rect>> converProductNumber2Name(Map<String, List<Rect>> productNumber2BoxRectMap) {
        Map<String, List<Rect>> productName2BoxRectMap = new HashMap<>();
        // One DAO is created per call and reused for every entry.
        ProductUnitEntity.Dao dao = new ProductUnitEntity.Dao();
        for (Map.Entry<String, List<Rect>> entry : productNumber2BoxRectMap.entrySet()) {
            String productNumber = entry.getKey();
            ProductUnitEntity unitEntity = dao.getProductEntityByProductNumber(productNumber);
            if (unitEntity == null) {
                String productNameFromMS432 = MS432_AIOCRItemMapEntity.DAO.getProductNameByProductNumber(productNumber);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(productNameFromMS432)) {
                    // This text is used for the log line and as the last-resort name; when it is
                    // blank, the formatted placeholder holding the product number takes its place.
                    String productNamePlus = ProductEntity.ProductEntityDao.getProductStatusByProductNumber(productNumber);
                    LogEx.w(TAG, "MS06和MS432都找不到此编码无对应的有效的产品信息=",productNumber, "数据库详情=", productNamePlus);
                    if (!TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productNamePlus)) {
                        productNamePlus = String.format(TextUtils.getString(R.string.z1141), productNumber);
                    }
                    productName2BoxRectMap.put(productNamePlus, entry.getValue());
                } else {
                    productName2BoxRectMap.put(productNameFromMS432, entry.getValue());
                }
            } else {
                productName2BoxRectMap.put(unitEntity.getProductName(), entry.getValue());
            }
        }
        return productName2BoxRectMap;
    }

    /**
     * Maps one recognized product to a CPR item name/value pair from MS432_AIOCRItemMap, excluding
     * rows marked deleted, and records the value as type 6. Values for one item name collect as a
     * comma-separated set: with "A,B" stored, a new "C" gives "A,B,C", while a repeated "B" leaves
     * the text unchanged.
     */
    private static void cprItemNameAndValueMode(@NonNull AI_OCR_Result resultMap, @NonNull Map<String, List<Rect>> boxNameAndBoxRectMap, JSONObject rcrJsonResult, @NonNull String productNumber)
    {
        KeyValueEntity cprItemMap = DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs("\nselect CPRItemName, CPRItemValue\n" +
                "from MS432_AIOCRItemMap\n" +
                "where IsDelete = 0\n" +
                "  and ProductNumber = ?1;", new String[]{productNumber}));
        // With no mapping row, the log notes whether the product exists in MS06_Product at all;
        // this separates missing master data from a missing mapping. Neither a value nor a box is
        // added.
        if (cprItemMap == null) {
            int ms06ProductCount = DBHelper.getIntByArgs("select count(0) from MS06_Product where ProductNumber=?1", new String[]{productNumber});
            LogEx.w(TAG, "通过ProductNumber从MS432_AIOCRItemMap里拿不到对应的映射","productNumber=", productNumber, ms06ProductCount > 0 ? "MS06有数据" : "!!!MS06产品表都没有对应数据!!!", ms06ProductCount);
            return;
        }
        String cprItemName = TextUtils.valueOfNoNull(cprItemMap.getKey());
        String cprItemValue = TextUtils.valueOfNoNull(cprItemMap.getValue());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(cprItemName) || TextUtils.isEmptyOrOnlyWhiteSpace(cprItemValue)) {
            LogEx.w(TAG, "通过ProductNumber拿到的映射为空!", "productNumber=", productNumber, "cprItemName=", cprItemName, "cprItemValue=", cprItemValue);
            return;
        }
        String oldValue = resultMap.getString(cprItemName);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(oldValue))
        {
            resultMap.putString(6, cprItemName, cprItemValue);
        }
        else if (!Arrays.asList(oldValue.split(",")).contains(cprItemValue)) {
            resultMap.putString(6, cprItemName, oldValue + "," + cprItemValue);
        }
        // The box is keyed by the display string built from item name and value, so products
        // sharing one mapping are drawn under one label.
        addBoxInfo2Map(boxNameAndBoxRectMap, MaLiUtils.getMaLiString4Display(cprItemName, cprItemValue), rcrJsonResult);
    }

    /**
     * @param rcrJsonResult 识别的单张产品的识别结果
     * @param resultMap OCR识别结果map, 找不到产品编码且开启了提示时会向其中添加错误信息
     * @param errorResultFileName 异常时的显示图片名称
     */
    @Nullable
    protected static String getProductNumber(@NonNull JSONObject rcrJsonResult,@Nullable AI_OCR_Result resultMap,String errorResultFileName)
    {
        // optString gives non-null text even when the key is absent, so both values passed on are
        // never null.
        String baiduSkuName = rcrJsonResult.optString("name");
        String baiduSkuCode = rcrJsonResult.optString("sku_code");
        String productNumber = getProductNumber(baiduSkuName, baiduSkuCode);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productNumber))
        {
            return productNumber;
        }
        else
        {
            // The per-item "not found" error is only added when the tenant setting enables it and
            // a result map is given; callers pass the photo path as the error key.
            if(CM01_LesseeCM.getBoolOnlyFromMainServer("AiBaiduOcrEnableShowCanNotFindProductNumber"))
            {
                if(resultMap != null)
                {
                    resultMap.addError(errorResultFileName, String.format(TextUtils.getString(R.string.z1053), baiduSkuName));
                }
            }
            return null;
        }
    }

    /**
     * @param baiduSkuName 百度识别的名称
     * @param baiduSkuCode 百度识别结果的SkuCode值
     * @return 定向关联到的ProductNumber, 如果没有拿到一律返回null
     */
    @Nullable
    public static String getProductNumber(String baiduSkuName, String baiduSkuCode)
    {
        // The setting defaults to true when either JMLMP build flag is set. When it is on, a
        // non-blank sku_code is returned at once. Otherwise the MS432 name mapping is tried first
        // and sku_code only serves as the fallback. Any blank outcome becomes null.
        boolean isUseBaiduAiOcrSkuCodeFirst = CM01_LesseeCM.getBoolOnlyFromMainServer("UseBaiduAiOcrSkuCodeFirst", BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
        if(isUseBaiduAiOcrSkuCodeFirst && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(baiduSkuCode))
        {
            return baiduSkuCode;
        }

        //通过百度名称的映射表获取ProductNumber
        String productNumber = MS432_AIOCRItemMapEntity.DAO.getProductNumber(baiduSkuName);
        // A name-mapping hit wins here even when sku_code is also present, because the
        // sku_code-first shortcut above was not taken.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productNumber)) {
            return productNumber;
        }
        else if(!isUseBaiduAiOcrSkuCodeFirst && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(baiduSkuCode))
        {
            LogEx.d(TAG, "通过BaiduSkuName拿不到对应的ProductNumber 但是 sku_code有值", "baiduSkuName=", baiduSkuName, "sku_code=",baiduSkuCode);
            return baiduSkuCode;
        }
        else
        {
            LogEx.d(TAG, "通过BaiduSkuName拿不到对应的ProductNumber 且 sku_code也没有值的情况", "baiduSkuName=", baiduSkuName, "sku_code=",baiduSkuCode);
            return null;
        }
    }

    /**
     * @param rcrJsonResult OCR的JSON结果中某一项
     * @return 对应的Rect结构对象
     */
    @Nullable
    public static Rect getRectFromRcrResult(JSONObject rcrJsonResult)
    {
        // location may arrive as an object or as an array, and only an array's first entry is
        // used. Missing fields read as 0 through optInt. Example: left 10, top 20, width 30,
        // height 40 gives Rect(10, 20, 40, 60).
        if(rcrJsonResult == null)
        {
            return null;
        }
        if(!rcrJsonResult.has("location"))
        {
            return null;
        }
        JSONObject location = rcrJsonResult.optJSONObject("location");
        if(location == null)
        {
            //location 也可能是数组
            JSONArray locationArray = rcrJsonResult.optJSONArray("location");
            if(locationArray == null || locationArray.length() == 0)
            {
                return null;
            }
            location = locationArray.optJSONObject(0);
        }
        if(location == null)
        {
            return null;
        }
        int width = location.optInt("width");
        int height = location.optInt("height");
        int top = location.optInt("top");
        int left = location.optInt("left");
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * 当前识别结果的置信度低于其产品分类所配置的阈值时, 忽略此识别结果
     * 阈值为CM01配置项 "BDOcrCprScore_" + categoryKey 的值
     * @param rcrResult 此次处理的识别结果
     * @param productNumber 此次识别的结果对应的ProductNumber
     * @param productCategoryKey 此次识别的结果中对应的产品的分类
     * @return 当前结果是否需要被忽略掉, true为需要被忽略, false为不需要忽略
     * @throws JSONException 解析异常抛出异常
     */
    private static boolean isCurrentProductCategoryKeyHadOtherScoreAndNeedIgnore(JSONObject rcrResult, String productNumber, String productCategoryKey) throws JSONException {
        // A blank category key skips the check entirely. Otherwise the threshold is read from the
        // second server first, then the main server, under BDOcrCprScore_ plus the key. For
        // example, threshold 0.8 with score 0.75 means the item is ignored. getDouble throws when
        // the item has no score, and that JSONException ends parsing of the whole response in
        // call().
        boolean needIgnore;
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productCategoryKey))
        {
            String keyStart = "BDOcrCprScore_";
            double score = rcrResult.getDouble("score");
            double threshold = Utils.obj2double(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer(keyStart + productCategoryKey));
            if(score < threshold)
            {
                needIgnore = true;
                LogEx.w(TAG, "置信度低于要求的阀值,直接忽略掉",
                        "productNumber=",productNumber,
                        "阀值=",threshold,
                        "当前=", score);
            }
            else
            {
                needIgnore = false;
            }
        }
        else
        {
            needIgnore = false;
        }
        return needIgnore;
    }

    /**
     * Loaded from tenant configuration on first use and reused for every later similarity check by
     * this instance.
     */
    private Double mSimilarPhotoChecker_SimilarityAHashThreshold;

    /**
     * @return 相似度过高时返回相似度检查结果的JSON字符串, 否则返回null
     */
    private String SimilarPhotoChecker_getSimilarResult(String imageUUID)
    {
        if(mSimilarPhotoChecker_SimilarityAHashThreshold == null)
        {
            mSimilarPhotoChecker_SimilarityAHashThreshold = CM01_LesseeCM.getTakePhotoCheckerThresholdOfSimilarityAHash2();
        }
        // A threshold outside the range (0, 100] turns the similarity check off.
        if(mSimilarPhotoChecker_SimilarityAHashThreshold <= 0 || mSimilarPhotoChecker_SimilarityAHashThreshold > 100)
        {
            return null;
        }
        // There is nothing to compare when the list is empty or holds only this photo, matched by
        // image UUID.
        if(mTakedPhotoList.isEmpty() || (mTakedPhotoList.size() == 1 && imageUUID.equals(AI_OCR_StateManager.getImageUUID(mTakedPhotoList.get(0)))))
        {
            return null;
        }
        // This photo's average hash is computed once and compared against each other photo in the
        // list.
        BigInteger srcHash = TakePhotoCheckerUtils.getAverageHash(mPhotoEntity.getOriginalPath());
        Map<String, Double> similarityMap = new HashMap<>();
        for(PhotoPanelEntity item : mTakedPhotoList)
        {
            if(imageUUID.equals(AI_OCR_StateManager.getImageUUID(item)))
            {
                continue;
            }
            BigInteger destHash = TakePhotoCheckerUtils.getAverageHash(item.getOriginalPath());
            if(destHash == null)
            {
                // If any other photo cannot be hashed, the whole check is abandoned and the
                // recognition request goes ahead as normal.
                return null;
            }
            double similarityPercentage = TakePhotoCheckerUtils.getSimilarityPercentage(destHash, srcHash);
            // Photos below the threshold count as different and are only kept for the log. The
            // first photo at or above the threshold ends the scan: with threshold 90 and
            // similarities 40 then 95, the second photo is reported.
            if(similarityPercentage < mSimilarPhotoChecker_SimilarityAHashThreshold)
            {
                similarityMap.put(item.getOriginalFileNameWithoutExtension(), similarityPercentage);
                continue;
            }
            LogEx.w(TAG, mPhotoEntity.getOriginalFileNameWithoutExtension(), "检测到相似的图片名称=",
                    item.getOriginalFileNameWithoutExtension(),
                    "相似度=", similarityPercentage,
                    "阈值=", mSimilarPhotoChecker_SimilarityAHashThreshold,
                    "和其它照片的相似度=", similarityMap);
            // Builds a response with an empty results array plus a SimilarityResult object, so the
            // recognition request is skipped and parsing finds no scene items. The caller caches
            // this text as the type-7 response, and the type-7 stock step later searches that
            // cached text for "Similarity".
            return String.format("{"
                            + "\"results\":[],"
                            + "\"SimilarityResult\":{"
                            + "\"FileName\":\"%1$s\","
                            + "\"ErrorMsg\":\"和%1$s相似度过高(%2$.1f/%3$.1f),已放弃对其进行AI识别\","
                            + "\"Score\":%2$f,"
                            + "\"Threshold\":%3$f"
                            + "}"
                            + "}",
                    item.getOriginalFileNameWithoutExtension(), similarityPercentage, mSimilarPhotoChecker_SimilarityAHashThreshold);
        }
        LogEx.d(TAG, mPhotoEntity.getOriginalFileNameWithoutExtension(), "和其它所有照片相似度都小于阀值已忽略", "和新照片相似度=", similarityMap, "阈值=", mSimilarPhotoChecker_SimilarityAHashThreshold);
        return null;
    }

    @SuppressWarnings("resource")
    @Override
    @NonNull
    public AI_OCR_Result call() {
        // Created before the try block so the catch block can attach errors to it.
        AI_OCR_Result result = new AI_OCR_Result(mAiOcrType);
        try {
            result.setResponseId(mPhotoEntity.getOriginalFileNameWithoutExtension());
            String imageUUID = AI_OCR_StateManager.getImageUUID(mPhotoEntity);
            result.setImageUUID(imageUUID);

            final long startRequestTime = SystemClock.elapsedRealtime();
            // Returns null rather than throwing on failure, after storing the error text on the
            // photo entity and in the VisitState.
            JSONObject jsonObject = getOCRResultOnline(imageUUID);
            result.setResponseJsonObject(jsonObject);
            LogEx.d(TAG, "网络请求耗时监测", "本次轮询耗时(毫秒)=",SystemClock.elapsedRealtime() - startRequestTime, "总耗时(毫秒)=",SystemClock.elapsedRealtime() - mStartTime, "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
            // The error text comes from the photo entity, which getOCRResultOnline fills in on
            // every path that returns null or an error JSON.
            if (jsonObject == null || BaiduApiErrors.isHadCommonError(jsonObject)) {
                result.addError(mPhotoEntity.getOriginalPath(), TextUtils.valueOfNoNull(mPhotoEntity.getErrorInfo()));
                LogEx.w(TAG, "返回的结果异常", "result=", result.getErrorsLogInfo(), "本次轮询耗时(毫秒)=",SystemClock.elapsedRealtime() - startRequestTime, "总耗时(毫秒)=",SystemClock.elapsedRealtime() - mStartTime, "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
                return result;
            }
            // Recapture detection runs before any type handling, so a flagged image yields only
            // the recapture error and no counts or boxes.
            if(call_whenIsOk_isFakeImage(jsonObject, result, startRequestTime))
            {
                return result;
            }
            // Type 17 is parsed as price tags only outside JSON-only mode; in JSON-only mode it
            // falls through to the generic results path.
            if(!mIsGetOcrResultJsonOnlyMode && mAiOcrType == 17)
            {
                return call_whenIsOk_PriceTag(startRequestTime, result, imageUUID, jsonObject);
            }

            // getJSONArray throws when "results" is missing, which lands in the catch block below.
            JSONArray boxArray = jsonObject.getJSONArray("results");
            if (boxArray.length() == 0) {
                result.addError(mPhotoEntity.getOriginalPath(), TextUtils.getString(R.string.info_ai_ocr_no_result));
                // Type 14 adds a second error, keyed "ZaoDianError" and prefixed with the photo's
                // position, on top of the generic no-result error.
                if(mAiOcrType == 14)
                {
                    String photoNumberInfo = getPhotoIndex();
                    LogEx.w(TAG, result.getResponseId(), photoNumberInfo + "2、【造店照】没检测到“造店货架”场景", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
                    result.addError("ZaoDianError", photoNumberInfo + "没检测到“造店货架”场景");
                }
                LogEx.w(TAG, "没有识别到结果", "本次轮询耗时(毫秒)=",SystemClock.elapsedRealtime() - startRequestTime, "总耗时(毫秒)=",SystemClock.elapsedRealtime() - mStartTime, "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
                return result;
            }
            call_whenIsOk_SkuList2Result(result, imageUUID, boxArray);
            if(NetUtils.getDebugMode())
            {
                LogEx.w(TAG, "AI_OCR_Result.result.size=", result.size(), "本次轮询耗时(毫秒)=",SystemClock.elapsedRealtime() - startRequestTime, "总耗时(毫秒)=",SystemClock.elapsedRealtime() - mStartTime, "AI_OCR_Result.result=", result, "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
            }
            return result;
        } catch (Exception e) {
            // Exceptions that NetUtils recognizes are recorded with only their error code; any
            // other exception is logged and recorded with its message.
            if (!NetUtils.handleAllKnownException((sender, errorCode, errorInfo) -> result.addError(mPhotoEntity.getOriginalPath(), String.valueOf(errorCode)), e))
            {
                LogEx.w(TAG, "出现未知异常", "总耗时(毫秒)=",SystemClock.elapsedRealtime() - mStartTime, "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
                result.addError(mPhotoEntity.getOriginalPath(), "未知异常" + e.getMessage());
            }
            return result;
        }
    }

    /**
     * Binds each valid price tag to the product whose box lies just above it and stores the price
     * per product number as type 17. Tags are filtered first. An empty filtered list or an empty
     * product list ends with an error. Product boxes are then collected by number, and each tag is
     * matched in turn. When two tags bind to the same product, the later price is written last
     * through putString.
     */
    @SuppressWarnings("resource")
    private AI_OCR_Result call_whenIsOk_PriceTag(long startRequestTime, AI_OCR_Result result, String imageUUID, JSONObject jsonObject) throws JSONException {
        JSONArray wordsResult = jsonObject.optJSONArray("words_result");
        if (wordsResult == null || wordsResult.length() <= 0) {
            String errInfo = "价签居然没有识别到任何的结果!";
            LogEx.w(TAG, errInfo, "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "JSON=", jsonObject);
            result.addError(mPhotoEntity.getOriginalPath(), TextUtils.getString(R.string.info_ai_ocr_no_result));
            LogEx.w(TAG, "没有识别到任何价签结果", "原始数量=", jsonObject.optInt("words_result_num"), "本次轮询耗时(毫秒)=", SystemClock.elapsedRealtime() - startRequestTime, "总耗时(毫秒)=", SystemClock.elapsedRealtime() - mStartTime, "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
            return result;
        }
        JSONArray wordsResultWithoutEmptyPrice = new JSONArray();
        call_whenIsOk_PriceTag_getValidPriceTagList(wordsResult, wordsResultWithoutEmptyPrice);
        if(wordsResultWithoutEmptyPrice.length() <= 0)
        {
            String errInfo = "没有识别到有效的价签!";
            result.addError(mPhotoEntity.getOriginalPath(), errInfo);
            LogEx.w(TAG, "没有识别到有效的价签", "原始数量=", jsonObject.optInt("words_result_num"), "有效数量=", wordsResultWithoutEmptyPrice.length(), "JSON=", jsonObject, "本次轮询耗时(毫秒)=", SystemClock.elapsedRealtime() - startRequestTime, "总耗时(毫秒)=", SystemClock.elapsedRealtime() - mStartTime, "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
            return result;
        }

        // Reached only after valid tags exist; getJSONArray throws if the merged JSON lacks
        // "results".
        JSONArray productArray = jsonObject.getJSONArray("results");
        if (productArray.length() == 0) {
            String errInfo = "没有识别到任何产品!";
            result.addError(mPhotoEntity.getOriginalPath(), errInfo);
            LogEx.w(TAG, "没有识别到任何产品", "本次轮询耗时(毫秒)=", SystemClock.elapsedRealtime() - startRequestTime, "总耗时(毫秒)=", SystemClock.elapsedRealtime() - mStartTime, "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
            return result;
        }

        //遍历sku结果
        Map<String, List<Rect>> skuResultMap = new HashMap<>(); //key为 productNumber
        for (int i = 0; i < productArray.length(); i++) {
            JSONObject productItem = productArray.getJSONObject(i);
            String productNumber = getProductNumber(productItem, result, mPhotoEntity.getOriginalPath());
            // SKUs without a product number contribute no box, so no tag can be bound to them.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(productNumber)) continue;
            addBoxInfo2Map(skuResultMap, productNumber, productItem);
        }

        //遍历价签结果
        int wordsResultWithoutEmptyPriceCount = 0;
        // Both counters only feed the summary log; a tag counts as unbound when it has no box or
        // when no product box overlaps the strip above it.
        int onBindedResultCount = 0;
        Map<String, List<Rect>> priceTagResultMap = new HashMap<>();//封装定位与price
        for (int i = 0; i < wordsResultWithoutEmptyPrice.length(); i++) {
            JSONObject wordsResultItem = wordsResultWithoutEmptyPrice.getJSONObject(i);
            Rect rect = getRectFromRcrResult(wordsResultItem);
            if(rect == null)
            {
                wordsResultWithoutEmptyPriceCount++;
                LogEx.w(TAG, "不可能无法获取价签识别框数据!", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "wordsResult=", wordsResultItem);
                continue;
            }
            // The filter already read "price" with getString, so every item here has one.
            String priceTagValue = NumberUtils.getPrice(wordsResultItem.getString("price"));
            //每一项价签都加入到框集合中,只有绑定成功的才计入结果
            call_whenIsOk_PriceTag_Json2Result_ProcessPriceTagItem(priceTagResultMap, wordsResultItem, priceTagValue, rect);
            //寻找绑定关系
            String biggestAreaProductNumber = call_whenIsOk_PriceTag_getBiggestAreaProductNumber(skuResultMap, rect);
            // The tag's box was added for display above, whether or not a product is found for it.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(biggestAreaProductNumber))
            {
                wordsResultWithoutEmptyPriceCount++;
                LogEx.w(TAG, "无法将此价签绑定到任意产品!", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "wordsResult=", wordsResultItem);
            }
            else{
                result.putString(17, biggestAreaProductNumber, priceTagValue);
                onBindedResultCount++;
            }
        }

        //这里对产品编码进行转换, 因为前面绑定价签的时候是对产品编码进行的绑定
        Map<String, List<Rect>> boxNameAndRectMap = new HashMap<>(converProductNumber2Name(skuResultMap));
        boxNameAndRectMap.putAll(priceTagResultMap);
        // The combined map replaces this image's display boxes in the shared state.
        mState.setBoxNameAndRectMapByImageUUID(imageUUID, boxNameAndRectMap);
        LogEx.d(TAG, "价签处理完毕", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "原始数量=", jsonObject.optInt("words_result_num"), "有效数量=", wordsResultWithoutEmptyPrice.length(), "成功绑定数量=", onBindedResultCount, "未绑定的数量=", wordsResultWithoutEmptyPriceCount, "本次轮询耗时(毫秒)=", SystemClock.elapsedRealtime() - startRequestTime, "总耗时(毫秒)=", SystemClock.elapsedRealtime() - mStartTime, "result.size=", result.size(), "result=", result);
        return result;
    }

    /**
     * 处理当前的价签识别结果
     * @param priceTagResultMap 识别的价签结果Map
     * @param wordsResultItem 百度解析一条价签串
     * @param priceTagValue 价格"price"
     * @param rect 价签的识别框
     */
    private void call_whenIsOk_PriceTag_Json2Result_ProcessPriceTagItem(Map<String, List<Rect>> priceTagResultMap, JSONObject wordsResultItem, String priceTagValue, Rect rect) {
        //按配置在显示的价签内容后附加 name
        String priceTagName = wordsResultItem.optString("name");
        // The display key is ¥ followed by the price, with ":" and the tag's name appended when
        // AiOcrShowPriceTagOcrName is on. Tags with equal keys share one key, so their boxes are
        // drawn under one label.
        String key = "¥" + priceTagValue +
                (CM01_LesseeCM.getBoolOnlyFromMainServer("AiOcrShowPriceTagOcrName") ? ":" + priceTagName : "");
        addBoxInfo2Map(priceTagResultMap, key, rect);
    }

    @Nullable
    private String call_whenIsOk_PriceTag_getBiggestAreaProductNumber(Map<String, List<Rect>> skuResultMap, Rect rect) {
        // The search box is the tag box copied and shifted up by its own height, the strip
        // directly above the tag; the copy keeps offset from moving the tag's own box. Example:
        // tag (100,500,200,540) has height 40 and gives (100,460,200,500). A SKU box
        // (90,300,210,480) overlaps it in (100,460,200,480), area 100 × 20 = 2000.
        Rect rect4Search = new Rect(rect);
        rect4Search.offset(0, -1 * rect.height());
        int maxArea = 0;
        String biggestAreaProductNumber = null;
        // The product owning the single largest overlap wins. Only a strictly larger area replaces
        // the current pick, so ties keep the first found in HashMap order. No overlap at all
        // returns null.
        for(Map.Entry<String, List<Rect>> skuResultMapEntry : skuResultMap.entrySet())
        {
            String productNumber = skuResultMapEntry.getKey();
            List<Rect> skuRectList = skuResultMapEntry.getValue();
            if(skuRectList == null || skuRectList.isEmpty())
            {
                continue;
            }
            for(Rect skuRect : skuRectList)
            {
                // intersects is a cheap test before allocating; setIntersect then fills rect1 with
                // the overlap and also returns false when there is none.
                if(!Rect.intersects(skuRect, rect4Search))
                {
                    continue;
                }
                Rect rect1 = new Rect();
                if(!rect1.setIntersect(skuRect, rect4Search))
                {
                    continue;
                }
                int currArea = rect1.height() * rect1.width();
                if(currArea > maxArea)
                {
                    maxArea = currArea;
                    biggestAreaProductNumber = productNumber;
                }
            }
        }
        return biggestAreaProductNumber;
    }

    private void call_whenIsOk_PriceTag_getValidPriceTagList(JSONArray wordsResult, JSONArray wordsResultWithoutEmptyPrice) throws JSONException {
        // The type-17 threshold falls back to -1. Only values strictly between 0 and 1 are
        // applied, so any other value turns score filtering off.
        double threshold = Utils.obj2double(BaiduOcrApiConfig.getApiThreshold(17), -1);
        StringBuilder logInfo = new StringBuilder();
        for (int i = 0; i < wordsResult.length(); i++) {
            JSONObject wordsResultItem = wordsResult.getJSONObject(i);
            // Tags whose price reads as zero or less are dropped. getString throws when an item
            // has no "price" key, which aborts the whole price-tag parse.
            if(Utils.obj2double(wordsResultItem.getString("price")) <= 0)
            {
                continue;
            }

            //根据配置的置信度阈值忽略置信度过低的价签
            if(threshold > 0 && threshold < 1 && Utils.obj2double(wordsResultItem.get("score")) < threshold)
            {
                // The first dropped tag writes the threshold once at the start of the log text.
                // Example: threshold 0.6 drops a tag scoring 0.55 and keeps one scoring 0.6.
                if(logInfo.length() == 0)
                {
                    logInfo.append("CM01阈值=").append(threshold).append('|');
                }
                logInfo.append(wordsResultItem).append('|');
                continue;
            }

            wordsResultWithoutEmptyPrice.put(wordsResultItem);
        }
        if(logInfo.length() > 0)
        {
            LogEx.w(TAG, "已忽略的可信度低的价签识别项=", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), logInfo);
        }
    }

    /**
     * @param resultMap 返回的结果集合
     * @param imageUUID 图片UUID字符串
     * @param boxArray 百度返回的识别结果集合
     * @throws JSONException 解析结果有误的时候抛出错误
     */
    private void call_whenIsOk_SkuList2Result(AI_OCR_Result resultMap, String imageUUID, JSONArray boxArray) throws JSONException {
        //遍历识别结果
        Set<String> currResultProductNumberSet = new HashSet<>();
        // Boxes that are drawn for the user, keyed by product number, scene name or CPR label
        // depending on type.
        Map<String,List<Rect>> boxNameAndBoxRectMap = new HashMap<>();
        // Boxes that are stored but not drawn, keyed by product number: ignored products and the
        // type-2 counts made during type-6 handling.
        Map<String,List<Rect>> productNumberAndBoxRectMapOfFakeProduct = new HashMap<>();
        // Dispatch for each item: types 18 and 19 count by raw name, types 7 and 14 go through the
        // merged-item handler, and every other type resolves a product number first.
        for(int i=0; i<boxArray.length(); i++)
        {
            JSONObject rcrResult = boxArray.getJSONObject(i);

            //纯OCR结果, 不走产品关联分析方法直接处理
            if(mAiOcrType == 18
                    || mAiOcrType == 19
            )
            {
                call_whenIsOk_SkuList2Result_Process4PureOcrResult(mAiOcrType, resultMap, boxNameAndBoxRectMap, rcrResult);
                continue;
            }

            //如果是特陈的话就走这个逻辑,和非特陈的OCR结果进行叠加
            if(mAiOcrType == 7
                    || mAiOcrType == 14
            )
            {
                call_whenIsOk_SkuList2Result_Process4TeChen(resultMap, currResultProductNumberSet, boxNameAndBoxRectMap, productNumberAndBoxRectMapOfFakeProduct, rcrResult);
                continue;
            }

            call_whenIsOk_SkuList2Result_ProcessByProductNumber(mAiOcrType, resultMap, currResultProductNumberSet, boxNameAndBoxRectMap, productNumberAndBoxRectMapOfFakeProduct, rcrResult);
        }

        //特陈时需要剔除无效库存
        if(mAiOcrType == 7)
        {
            // This step must run after every item is processed, since it compares scene boxes
            // against product boxes from the whole photo.
            call_whenIsOk_SkuList2Result_Process4TeChen_StockCount(resultMap, imageUUID, boxNameAndBoxRectMap, productNumberAndBoxRectMapOfFakeProduct);
        }

        // Hidden boxes are always stored; the display map below is stored under product names for
        // types 2, 15 and 16 and unchanged for the rest.
        mState.setBoxNameAndRectListMap4OtherNotNeedDisplayByImageUUID(imageUUID, productNumberAndBoxRectMapOfFakeProduct);

        if(mAiOcrType == 2
                || mAiOcrType == 15
                || mAiOcrType == 16
        )
        {
            mState.setBoxNameAndRectMapByImageUUID(imageUUID, converProductNumber2Name(boxNameAndBoxRectMap));
        }
        else
        {
            mState.setBoxNameAndRectMapByImageUUID(imageUUID, boxNameAndBoxRectMap);
        }

        //【造店照】需要对造店进行处理的
        if(mAiOcrType == 14)
        {
             // The type-14 check reads the product set and both box maps, so it runs last, once
             // they are complete.
             ZaoDian.checkZaoDianSingleIsOk(TAG, getPhotoIndex(), resultMap, currResultProductNumberSet, boxNameAndBoxRectMap, productNumberAndBoxRectMapOfFakeProduct);
        }
    }

    private void call_whenIsOk_SkuList2Result_Process4PureOcrResult(int aiOcrType, AI_OCR_Result resultMap, Map<String, List<Rect>> boxNameAndBoxRectMap, JSONObject rcrJsonResult) {
        String key = rcrJsonResult.optString("name");
        // No product lookup happens here: the returned name itself is the key for both the count
        // and the box.
        resultMap.putString(aiOcrType, key, String.valueOf(Utils.obj2int(resultMap.getString(key)) + 1));
        addBoxInfo2Map(boxNameAndBoxRectMap, key, rcrJsonResult);
    }

    private void call_whenIsOk_SkuList2Result_Process4TeChen(@NonNull AI_OCR_Result resultMap, Set<String> currResultProductNumberSet, @NonNull Map<String, List<Rect>> boxNameAndBoxRectMap, final Map<String, List<Rect>> productNumberAndBoxRectMapOfFakeProduct, JSONObject rcrJsonResult) throws JSONException {
        // Items from the type-6 half of the merge go through product resolution as type 6. The
        // rest, including unmarked items, are counted by name under their own type, which keeps
        // scenes and products apart in getKeyAndOcrTypeMap.
        int resultItemType = rcrJsonResult.optInt(JSON_KEY_INT_ITEM_TYPE, 7);
        if (resultItemType == 6) {
            call_whenIsOk_SkuList2Result_ProcessByProductNumber(6, resultMap, currResultProductNumberSet, boxNameAndBoxRectMap, productNumberAndBoxRectMapOfFakeProduct, rcrJsonResult);
        } else {
            String key = rcrJsonResult.optString("name");
            resultMap.putString(resultItemType, key, String.valueOf(Utils.obj2int(resultMap.getString(key)) + 1));
            addBoxInfo2Map(boxNameAndBoxRectMap, key, rcrJsonResult);
        }
    }

    /**
     * Removes stock counted for products whose hidden boxes lie inside or overlap a scene box not
     * on the whitelist. Each such box lowers its product's count by one, floored at 0. Example:
     * product "X" counted 5, with two of its boxes inside a non-whitelisted scene, ends at 3.
     */
    private void call_whenIsOk_SkuList2Result_Process4TeChen_StockCount(final AI_OCR_Result resultMap, final String imageUUID, final Map<String, List<Rect>> boxNameAndBoxRectMap, final Map<String, List<Rect>> fakeProductBoxNameAndBoxRectMapOfFakeProduct) {
        // These are the names of type-2 entries, i.e. product numbers counted through
        // additiveMode(2, ...) during type-6 handling; their boxes are in the hidden map.
        List<String> noneZhanShouMaLiNameList = new ArrayList<>();
        for (Map.Entry<String, Integer> resultEntity : resultMap.getKeyAndOcrTypeMap().entrySet()) {
            int resultType = Utils.obj2int(resultEntity.getValue());
            //收集计数类型(2)的结果名称
            if (2 == resultType) {
                noneZhanShouMaLiNameList.add(resultEntity.getKey());
            }
        }

        if (noneZhanShouMaLiNameList.isEmpty()) {
            LogEx.w(TAG, "剔除无效库存", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "imageUUID=", imageUUID, "特殊陈列需要特殊的处理库存统计逻辑", "没有识别到产品框,所以已经忽略后续执行");
            return;
        }

        // When disabled, the first type-7 entry ends the scan with nothing subtracted and
        // allPassed set to false, which also skips the duplicate-photo branch below.
        boolean disableTeChenNameStockCountWhiteList = CM01_LesseeCM.getBoolOnlyFromMainServer("DisableTeChenNameStockCountWhiteList", BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
        List<String> list = CM01_LesseeCM.getListOnlyFromMainServer("TeChenNameStockCountWhiteList", "展售;库存");

        //为true表示没有任何特陈场景结果
        boolean allPassed = true;
        // allPassed stays true only when the result holds no type-7 entry at all; every box
        // already subtracted goes into currCheckedRect.
        List<Rect> currCheckedRect = new ArrayList<>();
        for (Map.Entry<String, Integer> resultEntity : resultMap.getKeyAndOcrTypeMap().entrySet()) {
            int resultType = Utils.obj2int(resultEntity.getValue());
            if (7 == resultType) {
                if (disableTeChenNameStockCountWhiteList) {
                    allPassed = false;
                    break;
                }
                //在白名单中的场景需要正常计算库存
                if (list.contains(resultEntity.getKey())) {
                    LogEx.d(TAG, "剔除无效库存", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "imageUUID=", imageUUID, "已经忽略需要正常计算库存的场景=", resultEntity.getKey());
                } else {
                    //将此特陈场景对应的框都拿出来
                    List<Rect> sourceRectList = boxNameAndBoxRectMap.get(resultEntity.getKey());
                    if (sourceRectList == null || sourceRectList.isEmpty()) {
                        LogEx.w(TAG, "剔除无效库存", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "imageUUID=", imageUUID, "理论上不应该出现通过场景名称获取不到框的情况", resultEntity.getKey(), boxNameAndBoxRectMap);
                    } else {
                        for (Rect sourceRect : sourceRectList) {
                            for (String currFakeProductNameName : noneZhanShouMaLiNameList) {
                                List<Rect> currFakeProductRectList = fakeProductBoxNameAndBoxRectMapOfFakeProduct.get(currFakeProductNameName);
                                if (currFakeProductRectList == null || currFakeProductRectList.isEmpty()) {
                                    continue;
                                }
                                //计算外框和所有内框之间的关系,将被包含或相交的剔除掉
                                //已经剔除过的框记录在表中,避免重复剔除
                                for (Rect currFakeProductRect : currFakeProductRectList) {
                                    // A box already in currCheckedRect is skipped, so a product
                                    // box touching two scenes is subtracted once. contains
                                    // compares by coordinates, so two boxes with identical
                                    // coordinates also count once.
                                    if (!currCheckedRect.contains(currFakeProductRect) && (sourceRect.contains(currFakeProductRect) || Rect.intersects(sourceRect, currFakeProductRect))) {
                                        // Math.max keeps the count from going below 0, e.g. a
                                        // count of 1 hit by two boxes ends at 0.
                                        resultMap.putString(2, currFakeProductNameName, String.valueOf(Math.max(0, Utils.obj2int(resultMap.getString(currFakeProductNameName)) - 1)));
                                        currCheckedRect.add(currFakeProductRect);
                                    }
                                }
                            }
                        }
                    }
                }
                allPassed = false;
            }
        }

        if (disableTeChenNameStockCountWhiteList) {
            LogEx.d(TAG, "剔除无效库存", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "功能已经禁用");
        } else {
            LogEx.w(TAG, "剔除无效库存", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "被剔除的产品框数量=", currCheckedRect.size());
        }

        //没有场景识别框且检测到可能为重复照片时,剔除其所有对应库存
        if(allPassed){
            // With no scene in the result, a cached type-7 text containing "Similarity" (the
            // response built by the similarity check) marks the photo as a likely duplicate. Then
            // every hidden box of each counted product is subtracted.
            String typeTeChenJson4CurrStep = mState.getCachedResponseJson4TypeTeChenOf7(imageUUID);
            if(typeTeChenJson4CurrStep != null && typeTeChenJson4CurrStep.contains("Similarity")){
                int totalDeleteCount = 0;
                for (String zhanShouMaLiName : noneZhanShouMaLiNameList) {
                    List<Rect> sourceRectList = fakeProductBoxNameAndBoxRectMapOfFakeProduct.get(zhanShouMaLiName);
                    if (sourceRectList == null || sourceRectList.isEmpty()) {
                        continue;
                    }
                    // Example: count 4 with 6 boxes stores max(0, -2) = 0, while totalDeleteCount
                    // still grows by 6.
                    int newValue = Utils.obj2int(resultMap.getString(zhanShouMaLiName)) - sourceRectList.size();
                    totalDeleteCount += sourceRectList.size();
                    resultMap.putString(2, zhanShouMaLiName, String.valueOf(Math.max(0, newValue)));
                }
                LogEx.d(TAG, "剔除无效库存", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "imageUUID=", imageUUID, "没有场景识别框,且检测到可能为重复照片,将剔除其所有对应库存!", "总剔除数量=", totalDeleteCount);
            }
        }
    }

    /**
     * @param aiOcrType 识别类型
     * @param resultMap 返回的结果集合
     * @param currResultProductNumberSet 当前识别到的产品编码集合
     * @param boxNameAndBoxRectMap 需要显示的框集合
     * @param productNumberAndBoxRectMapOfFakeProduct 假产品或者额外不需要显示的框集合
     * @param rcrJsonResult 当前产品码的识别数据
     * @throws JSONException 解析结果有误的时候抛出错误
     */
    private void call_whenIsOk_SkuList2Result_ProcessByProductNumber(int aiOcrType, AI_OCR_Result resultMap, Set<String> currResultProductNumberSet, Map<String, List<Rect>> boxNameAndBoxRectMap, Map<String, List<Rect>> productNumberAndBoxRectMapOfFakeProduct, JSONObject rcrJsonResult) throws JSONException {
        // The order is fixed. First resolve the number, dropping the item when there is none. Then
        // record it for the type-14 check and, in JMLMP builds, count the special category item.
        // Only then apply the category score filter and the customer ignore list. The category
        // count therefore includes items that the score filter drops afterwards.
        String productNumber = getProductNumber(rcrJsonResult, resultMap, mPhotoEntity.getOriginalPath());
        if(TextUtils.isEmptyOrOnlyWhiteSpace(productNumber))
        {
            return;
        }

        // Added before the score and ignore checks, so the set also holds products that are
        // counted nowhere else.
        currResultProductNumberSet.add(productNumber);

        // The category key also selects the BDOcrCprScore_ threshold for this product in the check
        // below.
        String productCategoryKey = DBHelper.getStringByArgs("select ProductCategoryKey from MS06_Product where ProductNumber=?1", new String[]{productNumber});
        if(!mIsGetOcrResultJsonOnlyMode && (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS))//指定分类的明细数量 单独作为一个马力值进行统计
        {
            if(CM01_LesseeCM.getMianFenDaiCategoryKeyList().contains(productCategoryKey) ) {
                int existedValue = Utils.obj2int(resultMap.getString(CM01_LesseeCM.getMianFenDaiCprItemName()));
                resultMap.putString(6, CM01_LesseeCM.getMianFenDaiCprItemName(), String.valueOf(existedValue + 1));
            }
        }

        if(isCurrentProductCategoryKeyHadOtherScoreAndNeedIgnore(rcrJsonResult, productNumber, productCategoryKey))
        {
            return;
        }

        if(!mIsGetOcrResultJsonOnlyMode && (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS))
        {
            // Ignored products keep their box in the hidden map but add no count.
            if (ZaoDian.isTheProductNumberNeedIgnore(TAG, mAiOcrType, mAiOcrArgs.getCustomerID(), productNumber))
            {
                addBoxInfo2Map(productNumberAndBoxRectMapOfFakeProduct, productNumber, rcrJsonResult);
                return;
            }
        }

        switch (aiOcrType) {
                case 6:
                    // With order-based CPR on, type 6 also keeps a type-2 product count with boxes
                    // in the hidden map; the type-7 stock step later reads exactly these entries.
                    if (AI_OCR_Manager.isEnableAiOcrCprWithOrder()) {
                        //有销量的时候是需要附加计算销量的
                        additiveMode(2, resultMap, productNumberAndBoxRectMapOfFakeProduct, rcrJsonResult, productNumber);
                    }
                    // Runs whether or not the type-2 count above was made.
                    cprItemNameAndValueMode(resultMap, boxNameAndBoxRectMap, rcrJsonResult, productNumber);
                    break;
                case 2:
                case 15:
                case 16:
                case 18:
                    additiveMode(aiOcrType, resultMap, boxNameAndBoxRectMap, rcrJsonResult, productNumber);
                    break;
                default:
                    // Any other type is reported as an error for this photo, and nothing is
                    // counted.
                    resultMap.addError(mPhotoEntity.getOriginalPath(), "未知的识别场景无法正确识别:" + aiOcrType);
                    break;
        }
    }

    /**
     * Flags recapture only when the feature is on, the threshold (default 0.98) is positive, and
     * recapture_score is strictly above it. With 0.98, a score of 0.99 is flagged and 0.98 is not;
     * a missing score reads as 0 and is never flagged.
     */
    private boolean call_whenIsOk_isFakeImage(JSONObject boxResultJson, AI_OCR_Result resultMap, long startRequestTime) {
        if(!AI_OCR_Manager.isEnableAiOcrDetectRecapture4InDoor() || boxResultJson == null) return false;
        final double target_score = CM01_LesseeCM.getDoubleOnlyFromMainServer("BaiduAiOcrConfig.ReCaptureScore", 0.98);
        if(target_score <= 0d)return false;
        double recapture_score = boxResultJson.optDouble("recapture_score", 0d);
        if(recapture_score <= target_score) return false;
        resultMap.addError(mPhotoEntity.getOriginalPath(), "检测到图片翻拍");
        LogEx.w(TAG, "检测到图片翻拍", "result=", resultMap.getErrorsLogInfo(), "本次轮询耗时(毫秒)=",SystemClock.elapsedRealtime() - startRequestTime, "总耗时(毫秒)=",SystemClock.elapsedRealtime() - mStartTime, "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(),"targetScore=",target_score,"recapture_score=",recapture_score);
        return true;
    }

    @Nullable
    private JSONObject getOCRResultOnline(String imageUUID) {
        // While a pre-upload for this image is running, this polls every 500 ms until the state
        // changes. It then restarts, so the response the pre-upload stored is picked up instead of
        // a second request being sent.
        if("DOING".equals(mState.getPreUploadStateByImageUUID(imageUUID)))//之前的预上传的进程 还在上传中时 尝试等待一段时间
        {
            LogEx.d(TAG, "getOCRResultOnline", "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "之前的预上传进程 还在上传中时,尝试等待一段时间");
            int waitTime = 0;
            do {
                Utils.sleepThreadQuietly(500);
                waitTime += 500;
            }while("DOING".equals(mState.getPreUploadStateByImageUUID(imageUUID)));
            LogEx.d(TAG, "getOCRResultOnline", "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "状态终于不再是 上传中", "等待耗时(毫秒)=", waitTime);
            return getOCRResultOnline(imageUUID);
        }

        Thread curThread = Thread.currentThread();
        String oldThreadName = curThread.getName();
        // The thread is renamed for the logs; the finally block restores the old name on every
        // return path, including the early ones.
        curThread.setName("AI-OCR-Get#" + Utils.getThreadSuffixName(4, mPhotoEntity.getOriginalFileNameWithoutExtension()));
        String responseResultJson = null;
        try {
            //--------1、读取图片数据-----------------
            responseResultJson = mState.getPreResponseResultByImageUUID(imageUUID);
            // A stored pre-upload response, success or error, is reused as it is; only a blank one
            // triggers a request here.
            final boolean isStartRequestMode = TextUtils.isEmptyOrOnlyWhiteSpace(responseResultJson);
            if (isStartRequestMode)  //假如前期预上传的请求结果是空的话，说明前期预上传没成功或者说还没有上传过 那就需要此步骤立即重新上传
            {
                //图片可能已经被删除,需要进行特殊的处理,而不是抛出异常
                if(!FileUtils.exists(mPhotoEntity.getOriginalPath()))
                {
                    // A missing file, no network, and unreadable image data all mark the state
                    // ERROR, store the message on the entity and in the state, and return null,
                    // which call() turns into an error result.
                    LogEx.w(TAG, "检测到图片已经不存在,可能是没有保存成功或者被意外删除了", mPhotoEntity.getOriginalFileNameWithoutExtension());
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1150));
                    mState.setPreUploadStateByImageUUID(imageUUID, "ERROR");
                    mPhotoEntity.setErrorInfo("图片不存在请删除后重试");
                    mState.setPreResponseExceptionByImageUUID(imageUUID, String.valueOf(mPhotoEntity.getErrorInfo()));
                    return null;
                }

                //检测是否存在可用的网络连接
                if(!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance()))
                {
                    LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension());
                    ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
                    mState.setPreUploadStateByImageUUID(imageUUID, "ERROR");
                    mPhotoEntity.setErrorInfo(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
                    mState.setPreResponseExceptionByImageUUID(imageUUID, String.valueOf(mPhotoEntity.getErrorInfo()));
                    return null;
                }

                // The image is scaled and compressed to the type's size and quality limits before
                // Base64 encoding.
                byte[] bytes = ImageUtils.readAllBytes(mPhotoEntity.getOriginalPath(), VSfaConfig.getImageMaxSize4AI(mAiOcrType), VSfaConfig.getImageQuantity4AI(mAiOcrType)); //自动读取图片并且对其进行缩放和压缩
                String imgParam = Base64Util.encode(bytes);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(imgParam))
                {
                    LogEx.w(TAG, "检测到图片存在,但是无法正常读取出有效的图片数据,转换出来的Base64字符串为空", mPhotoEntity.getOriginalFileNameWithoutExtension());
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1151));
                    mState.setPreUploadStateByImageUUID(imageUUID, "ERROR");
                    mPhotoEntity.setErrorInfo("图片读取失败请删除后重试");
                    mState.setPreResponseExceptionByImageUUID(imageUUID, String.valueOf(mPhotoEntity.getErrorInfo()));
                    return null;
                }

                //并发上传时按配置的间隔进行等待
                MultiThreadRunWithIntervalHelper.waitWithInterval(Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("AiConcurrentUploadInterval"), 1000));

                // Uploads running in parallel are spaced out first, by the configured interval
                // with a default of 1000 ms.
                LogEx.d(TAG, "请求参数信息", "AI_OCR_TYPE=", mAiOcrType, "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "imgParam.length=", imgParam == null ? "null" : imgParam.length());

                //---------------2、开始网络请求-----------------
                mState.setPreUploadStateByImageUUID(imageUUID, "DOING");
                // DOING is set only after the local checks pass, so other calls for this image
                // wait only while a request is actually in flight.
                mState.setPreUploadStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());

                mPhotoEntity.setErrorInfo(null); //重置错误信息,等待再赋值
                //调用远程服务
                String access_token = BaiduAccessTokenApi.getAccessTokenOnlineByApiKeySync(BaiduOcrApiConfig.getApiKey(mAiOcrType));
                // Types 7 and 14 and type 17 each make two requests and merge them; every other
                // type makes a single request.
                if (mAiOcrType == 7 || mAiOcrType == 14) {
                    responseResultJson = getOCRResultOnline4Type_TeChen(imageUUID, access_token, imgParam);
                } else if (mAiOcrType == 17) {
                    responseResultJson = getOCRResultOnline4Type_PriceTag(imageUUID, access_token, imgParam);
                } else {
                    responseResultJson = getOCRResultOnline4Type_Normal(mAiOcrType, access_token, imgParam);
                }
            }

            // A body that is not JSON throws here and is handled by the catch block.
            JSONObject jsonObject = new JSONObject(responseResultJson);
            if (BaiduApiErrors.isHadCommonError(jsonObject)) {
                mPhotoEntity.setErrorInfo(String.valueOf(BaiduApiErrors.getCommonErrorInfo(jsonObject)));
                mState.setPreResponseExceptionByImageUUID(imageUUID, String.valueOf(mPhotoEntity.getErrorInfo()));
                LogEx.w(TAG, "getOCRResult获取识别结果", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "识别结果 有错误信息", "responseResultJson=", responseResultJson);
                if(isStartRequestMode)
                {
                    // Retries happen only for fresh requests whose error allows it, while the
                    // counter stays within RetryCount (default 3). With 3, the first three
                    // retryable errors retry and the fourth is final. The counter is increased
                    // only when the error is retryable, because && stops evaluation early.
                    if(BaiduApiErrors.isNeedRetryUpload(jsonObject) && ++mRetryUploadTotalCount <= CM01_LesseeCM.getIntOnlyFromMainServer("BaiduOcrApiConfig.RetryCount", 3))
                    {
                        // The delay is drawn from a random generator seeded from the logged-in
                        // account ID, using the configured base delay (default 3000) and 1000 as
                        // its bounds.
                        int retryUploadDelayTime = RandomUtils.getRandomIntRange(RandomUtils.getSuperRandomSeed(UUID.fromString(VSfaConfig.getLastLoginEntity().getAccountID())), CM01_LesseeCM.getIntOnlyFromMainServer("BaiduOcrApiConfig.RetryDelayTime", 3000), 1000);
                        LogEx.w(TAG, "getOCRResult获取识别结果", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "识别结果 有错误信息", "错误状态码为支持重新上传", "重传次数=", mRetryUploadTotalCount, "随机延迟毫秒=",retryUploadDelayTime);
                        Utils.sleepThreadQuietly(retryUploadDelayTime);
                        // The state becomes ERROR before the recursive call, so the DOING wait is
                        // not entered. No response is stored, so the recursion sends a new
                        // request.
                        mState.setPreUploadStateByImageUUID(imageUUID, "ERROR");
                        return getOCRResultOnline(imageUUID);
                    }
                    else
                    {
                        mState.setPreUploadStateByImageUUID(imageUUID, "ERROR");
                        // The final error response is stored, so later calls for this image reuse
                        // it instead of requesting again.
                        mState.setPreResponseResultByImageUUID(imageUUID, responseResultJson);
                        LogEx.w(TAG, "getOCRResult获取识别结果", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "识别结果 有错误信息", "错误状态码为禁止重新上传");
                    }
                }
                // Cached and fresh error responses both go back to call(), which records them as
                // errors.
                return jsonObject;
            }
            // Only a fresh successful response is stored. Its end time is recorded before the
            // state becomes SUCCESS.
            if (isStartRequestMode) {
                mState.setPreUploadRequestResultEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
                mState.setPreResponseResultByImageUUID(imageUUID, responseResultJson);
                mState.setPreUploadStateByImageUUID(imageUUID, "SUCCESS");
                LogEx.d(TAG,
                        "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(),
                        imageUUID, "在线请求模式,记录请求结束时间=", mState.getPreUploadRequestResultEndTime(imageUUID));
            }
            return jsonObject;
        } catch (Exception e) {
            // Any exception marks the state ERROR; exceptions that NetUtils recognizes store only
            // their error code as the error text.
            mState.setPreUploadStateByImageUUID(imageUUID, "ERROR");
            if (!NetUtils.handleAllKnownException((sender, errorCode, errorInfo) -> mPhotoEntity.setErrorInfo(String.valueOf(errorCode)), e))
            {
                LogEx.w(TAG, "getOCRResult获取识别结果", "出现未知异常", "耗时(毫秒)=", SystemClock.elapsedRealtime() - mStartTime, "threshold=", null, "mPhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), responseResultJson);
                mPhotoEntity.setErrorInfo(e.getMessage());
            }

            mState.setPreResponseExceptionByImageUUID(imageUUID, String.valueOf(mPhotoEntity.getErrorInfo()));
            return null;
        }
        finally{
            curThread.setName(oldThreadName);
        }
    }

    private String getOCRResultOnline4Type_Normal(int aiOcrType, String access_token, String imgParam) throws Exception {
        // 调用远程服务
        String apiUrl = BaiduOcrApiConfig.getApiUrl(aiOcrType);
        // The access token goes in the query string, and the image goes in the JSON body.
        String url = String.format("%s?access_token=%s", apiUrl, access_token);
        String rule = CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiConfig.rule",  "none");

        boolean split_shelf = CM01_LesseeCM.getBoolOnlyFromMainServer("BaiduOcrApiConfig.split_shelf");
        String split_shelf_json = "";
        // Each optional part ends with a comma so that it can come before "rule". Example with
        // split_shelf on, type 6, un_threshold 0.7 and threshold 0.5:
        // {"split_shelf":"true","un_threshold":0.7,"threshold":0.5,"rule":"none","image":"..."}.
        if(split_shelf)
        {
            split_shelf_json += "\"split_shelf\":\"true\",";
        }

        double threshold = Utils.obj2double(BaiduOcrApiConfig.getApiThreshold(aiOcrType));
        String threshold_json = "";
        if(threshold > 0) {
            threshold_json = String.format("\"threshold\":%s,", threshold);
        }

        //仅CPR类型时传递 un_threshold
        double defaultDoubleThresHold = !BuildConfig.IS_DEV_FOR_JMLMP && !BuildConfig.IS_DEV_FOR_JMLMP_JXS ?  0 : 0.7d;
        double un_threshold = CM01_LesseeCM.getDoubleOnlyFromMainServer("BaiduOcrApiConfig.un_threshold", defaultDoubleThresHold);
        String un_threshold_json = "";
        if (aiOcrType == 6 && un_threshold > 0) {
            un_threshold_json = String.format("\"un_threshold\":%s,", un_threshold);
        }

        LogEx.d(TAG, "getOCRResultOnline",
                "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(),
                "apiUrl=", apiUrl.substring(apiUrl.lastIndexOf('/') + 1),
                "AiOcrType=", aiOcrType,
                "threshold=", threshold,
                "un_threshold=", un_threshold,
                "imgParam.length=", imgParam.length()
        );
        return NetUtils.postWithString(
                url,
                String.format("{%s%s%s\"rule\":\"%s\",\"image\":\"%s\"}", split_shelf_json, un_threshold_json, threshold_json, rule, imgParam),
                false,
                new String[]{"Content-Type", "application/json"},
                new String[]{"accept", "*/*"}
        );
    }


    private String getOCRResultOnline4Type_PriceTag(String imageUUID, String access_token, String imgParam) throws Exception {
        //先获取价签识别结果,有缓存时使用缓存
        String responseJson17 = mState.getCachedResponseJson4Type17PriceTag(imageUUID);
        // Makes two calls per photo: the price-tag endpoint first, then type 6. Each response is
        // cached by image UUID once it passes the error check, so a retry after the second call
        // failed reuses the first response. An error from either call is returned unmerged and is
        // not cached.
        boolean has17Cache = !TextUtils.isEmptyOrOnlyWhiteSpace(responseJson17);
        if(!has17Cache)
        {
            responseJson17 = getOCRResultOnline4Type_PriceTag_requestOnline(imageUUID, access_token, imgParam);
        }
        JSONObject jsonObject17 = new JSONObject(responseJson17);
        if (BaiduApiErrors.isHadCommonError(jsonObject17)) {
            LogEx.w(TAG, "getOCRResultOnline4Type_PriceTag", "识别结果 有错误信息", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "responseJson17=", responseJson17);
            return responseJson17;
        }

        //进行本地缓存
        if(!has17Cache)
        {
            mState.setCachedResponseJson4Type17PriceTag(imageUUID, responseJson17);
        }

        //再获取 6 (CPR) 类型结果,有缓存时使用缓存
        String responseJson6 = mState.getCachedResponseJson4TypeTeChenOf6(imageUUID);
        boolean has6Cache = !TextUtils.isEmptyOrOnlyWhiteSpace(responseJson6);
        if(!has6Cache)
        {
            responseJson6 = getOCRResultOnline4Type_Normal(6, access_token, imgParam);
        }
        JSONObject jsonObject6 = new JSONObject(responseJson6);
        if (BaiduApiErrors.isHadCommonError(jsonObject6)) {
            LogEx.w(TAG, "getOCRResultOnline4Type_PriceTag", "识别结果 有错误信息", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "responseJson6=", responseJson6);
            return responseJson6;
        }

        //进行本地缓存
        if(!has6Cache)
        {
            mState.setCachedResponseJson4TypeTeChenOf6(imageUUID, responseJson6);
        }

        // Both inputs passed the error check, so the merged text reaches call() as a normal
        // response.
        return getOCRResultOnline4Type_PriceTag_getMergedResponseJson(jsonObject6, jsonObject17);
    }

    private String getOCRResultOnline4Type_PriceTag_getMergedResponseJson(JSONObject jsonObject6, JSONObject jsonObject17) throws JSONException {
        //合并两个接口的日志ID
        jsonObject6.put("log_id", String.format("%s,%s",jsonObject6.optString("log_id"), jsonObject17.optString("log_id")));

        // getJSONArray throws if the type-6 response lacks "results"; an empty array is only
        // logged.
        int jsonObject6cprItemLength = jsonObject6.getJSONArray("results").length();
        if(jsonObject6cprItemLength == 0)
        {
            LogEx.w(TAG, "价签调用SKU检测接口没有识别到任何SKU结果!", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "jsonObject6cpr=", jsonObject6);
        }
        int jsonObject17WordsResultItemLength = jsonObject17.optInt("words_result_num");
        if(jsonObject17WordsResultItemLength == 0)
        {
            LogEx.w(TAG, "价签接口没有识别到任何结果!", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "jsonObject17=", jsonObject17);
        }

        //再把价签的数据追加到CPR结果中
        jsonObject6.put("words_result_num", jsonObject17WordsResultItemLength);
        // The type-6 object receives the price-tag list and its count, so call_whenIsOk_PriceTag
        // reads SKUs and tags from one JSON. If the price-tag response has no array, putting null
        // removes the key, and the price-tag parse then reports no result.
        jsonObject6.put("words_result", jsonObject17.optJSONArray("words_result"));

        LogEx.i(TAG, "价签数据合并CPR识别数据成功",
                "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(),
                "价签.size=", jsonObject17WordsResultItemLength,
                "SKU明细.size=", jsonObject6cprItemLength);

        return jsonObject6.toString();
    }

    /**
     * Sends only the image; unlike the other request, no threshold or rule fields are added.
     */
    private String getOCRResultOnline4Type_PriceTag_requestOnline(String preUploadTempKey, String access_token, String imgParam) throws Exception {
        // 调用远程服务
        String apiUrl = BaiduOcrApiConfig.getApiUrl(17);
        String url = String.format("%s?access_token=%s", apiUrl, access_token);
        LogEx.d(TAG, "getOCRResultOnline价签",
                "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(),
                "imageUUID=", preUploadTempKey,
                "apiUrl=", apiUrl.substring(apiUrl.lastIndexOf('/') + 1),
                "imgParam.length=", imgParam.length()
        );
        return NetUtils.postWithString(
                url,
                String.format("{\"image\":\"%s\"}",  imgParam),
                false,
                new String[]{"Content-Type", "application/json"},
                new String[]{"accept", "*/*"}
        );
    }


    private String getOCRResultOnline4Type_TeChen(String imageUUID, String access_token, String imgParam) throws Exception {
        //先获取特陈(7)识别结果,有缓存时使用缓存
        String responseJson7 = mState.getCachedResponseJson4TypeTeChenOf7(imageUUID);
        // Same two-step scheme as the price-tag path, for types 7 and 14. The type-7 response, or
        // the similarity response, comes first, then type 6, and each is cached by image UUID once
        // it passes the error check.
        boolean has7Cache = !TextUtils.isEmptyOrOnlyWhiteSpace(responseJson7);
        if(!has7Cache)
        {
            //和其它照片相似度过高时直接返回相似度结果,不再请求识别
            responseJson7 = SimilarPhotoChecker_getSimilarResult(imageUUID);
            // The similarity check runs only without a type-7 cache. Its response takes the place
            // of the type-7 request, but type 6 is still requested.
            if(responseJson7 == null)
            {
                responseJson7 = getOCRResultOnline4Type_Normal(7, access_token, imgParam);
            }
        }
        JSONObject jsonObject7 = new JSONObject(responseJson7);
        if (BaiduApiErrors.isHadCommonError(jsonObject7)) {
            LogEx.w(TAG, "getOCRResultOnline4Type_TeChen", "识别TYPE_7_TECHEN时 结果 有错误信息", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "responseJson7=", responseJson7);
            return responseJson7;
        }

        //进行本地缓存
        if(!has7Cache)
        {
            mState.setCachedResponseJson4TypeTeChenOf7(imageUUID, responseJson7);
        }

        //再获取 6 (CPR) 类型结果,有缓存时使用缓存
        String responseJson6 = mState.getCachedResponseJson4TypeTeChenOf6(imageUUID);
        boolean has6Cache = !TextUtils.isEmptyOrOnlyWhiteSpace(responseJson6);
        if(!has6Cache)
        {
            responseJson6 = getOCRResultOnline4Type_Normal(6, access_token, imgParam);
        }
        JSONObject jsonObject6 = new JSONObject(responseJson6);
        if (BaiduApiErrors.isHadCommonError(jsonObject6)) {
            LogEx.w(TAG, "getOCRResultOnline4Type_TeChen", "识别TYPE_7_TECHEN时 结果 有错误信息", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "responseJson6=", responseJson6);
            return responseJson6;
        }

        //进行本地缓存
        if(!has6Cache)
        {
            mState.setCachedResponseJson4TypeTeChenOf6(imageUUID, responseJson6);
        }

        return getOCRResultOnline4Type_TeChen_getMergedResponseJson(jsonObject6, jsonObject7);
    }

    /**
     * log_id is read with getString here, so a type-6 response without it throws, while the type-7
     * log_id is read leniently.
     */
    private String getOCRResultOnline4Type_TeChen_getMergedResponseJson(JSONObject jsonObject6, JSONObject jsonObject7) throws JSONException {
        String log_id_6 = jsonObject6.getString("log_id");
        JSONArray jsonObject6ResultItemArray = jsonObject6.getJSONArray("results");
        int jsonObject6ResultItemArrayLength = jsonObject6ResultItemArray.length();
        if(jsonObject6ResultItemArrayLength == 0)
        {
            LogEx.w(TAG, "特陈照调用CPR明细接口居然没有识别到任何的SKU结果!", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "jsonObject6cpr=", jsonObject6, "log_id=", log_id_6);
        }
        else{
            //给每一项标记其所属的识别类型,用于后续区分处理
            for(int i=0; i<jsonObject6ResultItemArrayLength; i++)
            {
                JSONObject jsonObject6ResultItem = jsonObject6ResultItemArray.getJSONObject(i);
                // Every type-6 item is tagged 6 in place; below, every type-7 item is tagged 7 and
                // appended to the same array, which gives the TeChen handler one mixed list.
                jsonObject6ResultItem.put(JSON_KEY_INT_ITEM_TYPE, 6);
                jsonObject6ResultItemArray.put(i, jsonObject6ResultItem);
            }
        }

        String log_id_7 = jsonObject7.optString("log_id");
        JSONArray jsonObject7ResultItemArray = jsonObject7.optJSONArray("results");
        if(jsonObject7ResultItemArray == null || jsonObject7ResultItemArray.length() <= 0)
        {
            LogEx.w(TAG, "特陈居然没有识别到任何的结果!", "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(), "jsonObject7techen=", jsonObject7, "log_id=", log_id_7);
        }
        else{
            for(int i=0; i<jsonObject7ResultItemArray.length(); i++)
            {
                JSONObject jsonObject6ResultItem = jsonObject7ResultItemArray.getJSONObject(i);
                jsonObject6ResultItem.put(JSON_KEY_INT_ITEM_TYPE, 7);
                jsonObject6ResultItemArray.put(jsonObject6ResultItem);
            }
        }

        //合并两个接口的日志ID
        jsonObject6.put("log_id", String.format("%s,%s", log_id_6, log_id_7));
        jsonObject6.put("SimilarityResult", jsonObject7.optJSONObject("SimilarityResult"));

        LogEx.i(TAG, "特陈识别数据合并CPR识别数据成功",
                "PhotoEntity=", mPhotoEntity.getOriginalFileNameWithoutExtension(),
                "特陈明细.size=", jsonObject7ResultItemArray == null? -1: jsonObject7ResultItemArray.length(),
                "SKU明细.size=", jsonObject6ResultItemArrayLength
        );
        return jsonObject6.toString();
    }

    private String getPhotoIndex() {
        // Example: index 2 gives "第3张:". A photo missing from a list of 4 is treated as the next
        // one, giving "第5张:".
        int indexOfPhotoEntity = mTakedPhotoList.indexOf(mPhotoEntity);
        if (indexOfPhotoEntity < 0) {
            indexOfPhotoEntity = mTakedPhotoList.size();
        }
        return "第" + (1 + indexOfPhotoEntity) + "张:";
    }
}
