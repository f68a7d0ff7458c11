/*
 * Checks AI shelf-recognition results for the "造店货架" scene and records errors and tags on an
 * AI_OCR_Result. checkZaoDianSingleIsOk finds the scene boxes of one photo and sums the box areas
 * of each product that touches a scene box. It then sorts products into brand groups through
 * checkZaoDianIsOk_getProductBelongName and the configured brand lists, and compares the unmatched
 * area ratio with a server threshold. Customer status, brand lists and change flags are cached in
 * caches that are cleared on a full initial sync. saveResult2DB writes the collected errors into
 * the per-image result JSON.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import android.annotation.SuppressLint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;

/**
 * <LI>实现ZaoDian功能</LI>
 */
public class ZaoDian {
    /**
     * Tag keys set by checkZaoDianSingleIsOk when a scene box holds a 拉面范 brand or a brand from
     * the other groups.
     */
    public static final String TAG_KEY_OF_IS_HAD_拉面范                 = "存在拉面范类";
    public static final String TAG_KEY_OF_IS_HAD_OTHER_GROUP            = "存在至少1[非拉面范]类";

    /**
     * Error key under which every 造店 error is added, and which saveResult2DB reads back.
     */
    public static final String ERROR_KEY_OF_ZAO_DIAN = "ZaoDianError";

    /**
     * Adds at most one error, chosen by which of the two brand-group flags is missing; when both
     * flags are true nothing is added.
     */
    public static void checkZaoDianAllPhotosIsOk(String mLogHeader, AI_OCR_Result result, boolean isHad拉面范, boolean isHadOtherGroup) {
        if (!isHad拉面范 && !isHadOtherGroup) {
            LogEx.w(mLogHeader, "4、“造店货架”场景框内 [没有] 任何造店条码");
            result.addError(ERROR_KEY_OF_ZAO_DIAN, "“造店货架”场景框内 [没有] 任何造店条码");
        } else if (!isHad拉面范) {
            LogEx.w(mLogHeader, "5、“造店货架”必须存在 [拉面范] 类");
            result.addError(ERROR_KEY_OF_ZAO_DIAN, "“造店货架”必须存在 [拉面范] 类");
        } else if (!isHadOtherGroup) {
            LogEx.w(mLogHeader, "6、“造店货架”必须存在至少1 [非拉面范] 类");
            result.addError(ERROR_KEY_OF_ZAO_DIAN, "“造店货架”必须存在至少1 [非拉面范] 类");
        }
    }

    /**
     * Maps a product number to its belong key via ProductEntityDao, then to a brand name via the
     * lazily created DAO. Returns null when no key or only a blank key is found.
     */
    private static String checkZaoDianIsOk_getProductBelongName(String mLogHeader, String productNumber) {
        KeyValueEntity productNameAndBelongKey = ProductEntity.ProductEntityDao.getProductNameAndBelongKeyByProductNumber(productNumber);
        if (productNameAndBelongKey == null || TextUtils.isEmptyOrOnlyWhiteSpace(productNameAndBelongKey.getValue())) {
            LogEx.w(mLogHeader, "checkZaoDianIsOk_getProductBelongName", "通过产品编码无法获取对应的品牌信息"
                    , "productNumber=",productNumber
                    , "ProductNameAndBelongKey=",productNameAndBelongKey
            );
            return null;
        }
        // The DAO is a static field, created on first use with the application context and then
        // reused.
        if(mProductPinLeiOrFenLeiEntityDAO==null){
            mProductPinLeiOrFenLeiEntityDAO = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
        }
        return mProductPinLeiOrFenLeiEntityDAO.getBelongNameByBelongKey(productNameAndBelongKey.getValue());
    }

    /**
     * Sums, per product, the full area of every recognition box that lies in or overlaps the scene
     * box. Areas are not clipped to the scene, so a 10x20 box half outside still adds 200.
     * Products with no boxes get no entry.
     */
    @NonNull
    private static Map<String,Double> checkZaoDianIsOk_getValidProductNumberListOfScene(Set<String> allValidProductNumberList,Map<String, List<Rect>> allRect,Rect sceneRect) {
        Map<String,Double> dataMap = new HashMap<>();
        //累计每个条码在场景框内(或与场景框相交)的识别框面积
        for (String productNumber:allValidProductNumberList) {
            List<Rect> rectListOfProduct = allRect.get(productNumber);
            if (rectListOfProduct==null || rectListOfProduct.isEmpty()){
                continue;
            }
            for (Rect rect : rectListOfProduct) {
                if(sceneRect.contains(rect) || Rect.intersects(sceneRect,rect)) {
                    dataMap.put(productNumber,Utils.obj2double(dataMap.get(productNumber)) + (rect.height() * rect.width()) );
                }
            }
        }
        return dataMap;
    }

    /**
     * Checks one photo. The steps run in order: the scene must be counted, its boxes must exist,
     * and at least one OCR key of type 2 must be present. Then each scene box is judged by the
     * ratio of unmatched area and by its brand groups.
     */
    public static void checkZaoDianSingleIsOk(
            String mLogHeader
            , String logTag
            , AI_OCR_Result result
            , Set<String> allValidProductNumberList
            , Map<String, List<Rect>> sceneMap
            , Map<String, List<Rect>> rectMap) {
        // The scene count is stored in the result as a string keyed by the scene name; zero or
        // below means the scene was not detected.
        int scene造店货架Count = Utils.obj2int(result.getString("造店货架"));
        if (scene造店货架Count <= 0) {
            LogEx.w(mLogHeader, "造店单张判断逻辑", result.getResponseId(), logTag + "2、【造店照】没检测到“造店货架”场景");
            result.addError(ERROR_KEY_OF_ZAO_DIAN,logTag + "没检测到“造店货架”场景");
        } else {
            // Scene boxes and product boxes share one map, so a key present in both keeps the
            // rectMap list.
            Map<String, List<Rect>> allRect = new HashMap<>();
            allRect.putAll(sceneMap);
            allRect.putAll(rectMap);

            List<Rect> sceneList = allRect.get("造店货架");
            if(sceneList==null || sceneList.isEmpty()){
                LogEx.w(mLogHeader, "造店单张判断逻辑","造店货架", result.getResponseId(), logTag, "理论上不应该存在,通过场景名称居然无法获取到其对应的识别框数据!"
                        , "ImageUUID=", result.getImageUUID()
                        , "AiSceneCount=", scene造店货架Count
                        , "当前场景=", "造店货架"
                        , "所有识别框信息=", JsonUtils.toJson(allRect)
                );
                result.addError(ERROR_KEY_OF_ZAO_DIAN, logTag + "无法正常获取到“造店货架”场景的识别框数据");
                return;
            }

            //过滤掉所有非条码
            Set<String> validProductNumberList = new HashSet<>();
            // Only keys whose OCR type is 2 are kept. This set is used only to stop early when it
            // is empty; the area sums below use allValidProductNumberList.
            for (Map.Entry<String, Integer> entry : result.getKeyAndOcrTypeMap().entrySet()) {
                String productNumber = entry.getKey();
                if(entry.getValue() == 2){
                    validProductNumberList.add(productNumber);
                }
            }

            if(validProductNumberList.isEmpty()){
                LogEx.w(mLogHeader, "造店单张判断逻辑", result.getResponseId(), logTag,
                        "4、“造店货架”场景框内 [没有] 任何造店条码", "validProductNumberList.isEmpty()");
                result.addError(ERROR_KEY_OF_ZAO_DIAN,logTag + "“造店货架”场景框内 [没有] 任何造店条码");
                return;
            }

            for (Rect rect:sceneList){
                double dataTotal = 0;
                double dataNot = 0;
                boolean isHad拉面范 = false;
                boolean isHadOtherGroup = false;
                // Each scene box is judged on its own, with fresh totals and flags.
                Map<String,Double> dataMap = checkZaoDianIsOk_getValidProductNumberListOfScene(allValidProductNumberList,allRect,rect);
                for (Map.Entry<String, Double> entry : dataMap.entrySet()) {
                    String productNumber = entry.getKey();
                    double areaOfBarCode = Utils.obj2double(entry.getValue());
                    // Every product area counts toward the total, including products skipped below
                    // for a blank brand or an 额外 brand. Those areas therefore lower the ratio
                    // without adding to dataNot.
                    dataTotal += areaOfBarCode;

                    String productBelongName = checkZaoDianIsOk_getProductBelongName(mLogHeader + "造店单张判断逻辑", productNumber);
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(productBelongName)){
                        LogEx.w(mLogHeader, "造店单张判断逻辑", result.getResponseId(), logTag, "已忽略,因为获取到的 productBelongName 品牌名称 为空!", "productNumber=", productNumber);
                        continue;
                    }

                    //===IsHad额外品牌类==BEGIN===
                    if (getPingPaiListOf额外().contains(productBelongName)) {
                        continue;
                    }
                    //===IsHad额外品牌类==END==

                    //===IsHad拉面范类==BEGIN===
                    if (getPingPaiListOf拉面范().contains(productBelongName)) {
                        isHad拉面范 = true;
                        continue;
                    }
                    //===IsHad拉面范类==END==

                    //===IsHadOtherGroup类==BEGIN===
                    if (getPingPaiListOfOther().contains(productBelongName)) {
                        isHadOtherGroup = true;
                        continue;
                    }
                    //===IsHadOtherGroup类==END==

                    dataNot += areaOfBarCode;
                }

                // For example, total 1000 and unmatched 300 give 0.3, which is above the default
                // threshold of 0.2, so the photo fails. With an empty dataMap, 0/0 is NaN, the
                // comparison is false, and the code falls through to step 4.
                double maxOfNot = dataNot / dataTotal;
                double mCM01_MaxOfNot = CM01_LesseeCM.getDoubleOnlyFromMainServer("NotZaoDianAreaRatioThreshold",0.2d);
                if (maxOfNot > mCM01_MaxOfNot) {
                    //如果“非”造店条码面积占总面积的比例超过阈值（NotZaoDianAreaRatioThreshold），则为不合格拍照，提示：“造店货架“场景框内 存在 [非] 造店条码
                    LogEx.w(mLogHeader, "造店单张判断逻辑", result.getResponseId(), logTag, "3、“造店货架“场景框内 存在 [非] 造店条码"
                            , "总面积=", dataTotal, "非造店条码面积=", dataNot, "占比=", maxOfNot, "cm01阈值=", mCM01_MaxOfNot);
                    result.addError(ERROR_KEY_OF_ZAO_DIAN,  String.format("%s“造店货架“场景框内 存在 [非] 造店条码", logTag));
                    // Returns after the first failing scene box, so later boxes are not checked.
                    return ;
                } else {
                    //如果“非”造店条码面积占总面积的比例不超过阈值（NotZaoDianAreaRatioThreshold），则为合格拍照。
                    LogEx.i(mLogHeader, "造店单张判断逻辑", result.getResponseId(), logTag, "3、“造店货架“场景框内 [不]存在 [非] 造店条码"
                            , "总面积=", dataTotal, "非造店条码面积=", dataNot, "占比=", maxOfNot, "cm01阈值=", mCM01_MaxOfNot);
                }
                // With no brand group found, the method only logs and returns; no error or tag is
                // added.
                if(!isHad拉面范 && !isHadOtherGroup) {
                    LogEx.w(mLogHeader, "造店单张判断逻辑", result.getResponseId(), logTag, "4、“造店货架”场景框内 [没有] 任何造店条码");
                    return ;
                }
                // Each partial case sets the tag for the group that was found and returns. Only a
                // box with both groups continues the loop to the next scene box.
                if(!isHad拉面范) {
                    LogEx.w(mLogHeader, "造店单张判断逻辑", result.getResponseId(), logTag, "5、“造店货架”必须存在 [拉面范] 类");
                    result.addTag(TAG_KEY_OF_IS_HAD_OTHER_GROUP, "1");
                    return ;
                }
                if(!isHadOtherGroup) {
                    LogEx.w(mLogHeader, "造店单张判断逻辑", result.getResponseId(), logTag, "6、“造店货架”必须存在至少1 [非拉面范] 类");
                    result.addTag(TAG_KEY_OF_IS_HAD_拉面范, "1");
                    return;
                }
                result.addTag(TAG_KEY_OF_IS_HAD_OTHER_GROUP, "1");
                result.addTag(TAG_KEY_OF_IS_HAD_拉面范, "1");
            }
        }
    }

    /**
     * Cache key for the last 造店 photo data, stored per first-key group.
     */
    private static final String CACHE_KEY_LAST_HAD_ZAO_DIAN_TAKE_PHOTO_WORK_STEP_ID = "LastHadZaoDianTakePhotoWorkStepId";
    /**
     * Stores the given JSON string, using workStepId as the first key.
     * getLastHadZaoDianTakePhotoWorkStepId reads the value back only when called with the same
     * first key.
     */
    public static void setLastHadZaoDianTakePhotoWorkStepId(String workStepId,String mobileCheckAIResultJson){
        WhenFullInitSyncThenAutoClearCacheByCustomerId.put(workStepId, CACHE_KEY_LAST_HAD_ZAO_DIAN_TAKE_PHOTO_WORK_STEP_ID,mobileCheckAIResultJson);
    }
    @Nullable
    public static String getLastHadZaoDianTakePhotoWorkStepId(String customerID){
        return (String) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerID,CACHE_KEY_LAST_HAD_ZAO_DIAN_TAKE_PHOTO_WORK_STEP_ID);
    }

    /**
     * Shared DAO instance filled in by checkZaoDianIsOk_getProductBelongName.
     */
    @SuppressLint("StaticFieldLeak")
    private static       ProductPinLeiOrFenLeiEntity.Dao mProductPinLeiOrFenLeiEntityDAO;

    /**
     * Group names appended to "ZaoDianPingPaiGroup." to form the configuration keys of the 拉面范 and
     * 额外 brand lists.
     */
    private static final String                          PING_PAI_拉面范品牌类          = "拉面范类";
    private static final String                          PING_PAI_额外品牌类           = "额外品牌";

    /**
     * True when the product's brand name appears in any of the three brand lists. A blank or
     * missing brand gives false.
     */
    public static boolean isZaoDianProductNumber4Outsider(String mLogHeader, String productNumber) {
        String productBelongName = checkZaoDianIsOk_getProductBelongName(mLogHeader, productNumber);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(productBelongName)){
            LogEx.w(mLogHeader, "已忽略,因为获取到的 productBelongName 品牌名称 为空!", "productNumber=", productNumber);
            return   false;
        }

        //===IsHad额外品牌类==BEGIN===
        if (getPingPaiListOf额外().contains(productBelongName)) {
            return true;
        }
        //===IsHad额外品牌类==END==

        //===IsHad拉面范类==BEGIN===
        if (getPingPaiListOf拉面范().contains(productBelongName)) {
            return true;
        }
        //===IsHad拉面范类==END==

        //===IsHadOtherGroup类==BEGIN===
        if (getPingPaiListOfOther().contains(productBelongName)) {
            return true;
        }
        //===IsHadOtherGroup类==END==
        return false;
    }

    /**
     * Read from configuration on every call, without caching.
     */
    private static List<String> getPingPaiListOf额外() {
        return CM01_LesseeCM.getListOnlyFromMainServer("ZaoDianPingPaiGroup." + PING_PAI_额外品牌类);
    }

    private static List<String> getPingPaiListOf拉面范() {
        return CM01_LesseeCM.getListOnlyFromMainServer("ZaoDianPingPaiGroup." + PING_PAI_拉面范品牌类);
    }

    private static final String CACHE_KEY_IS_HAD_CHANGED             = "ZaoDianCustomerIsHadChanged";
    private static final String CACHE_KEY_IS_ZAO_DIAN_CUSTOMER_4_JMLMP = "isZaoDianCustomer4JMLMP";
    /**
     * Builds the combined brand list of all groups named in "ZaoDianPingPaiGroupList" and caches
     * it until the next full initial sync. This group list may also hold the 拉面范 or 额外 groups;
     * callers test those lists first.
     */
    private static List<String> getPingPaiListOfOther() {
        if(WhenFullInitSyncThenAutoClearCache.containsKey("getPingPaiListOfOther")){
            return  (List<String>) WhenFullInitSyncThenAutoClearCache.get("getPingPaiListOfOther");
        }
        List<String> list = new ArrayList<>();
        for(String pingPaiGroupName:CM01_LesseeCM.getListOnlyFromMainServer("ZaoDianPingPaiGroupList")){
            list.addAll(CM01_LesseeCM.getListOnlyFromMainServer("ZaoDianPingPaiGroup." + pingPaiGroupName));
        }
        // put returns the value it stores, so the fresh list is returned and cached in one step.
        return  WhenFullInitSyncThenAutoClearCache.put("getPingPaiListOfOther",list);
    }

    public static boolean isNotZaoDianCustomer4JMLMP(String customerId){
        return !isZaoDianCustomer4JMLMP(customerId);
    }

    /**
     * The answer is cached per customer. clearCache drops it, so the next call runs the query
     * again.
     */
    public static boolean isZaoDianCustomer4JMLMP(String customerId) {
        if (WhenFullInitSyncThenAutoClearCacheByCustomerId.containsKey(customerId, CACHE_KEY_IS_ZAO_DIAN_CUSTOMER_4_JMLMP)) {
            return   (boolean) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerId, CACHE_KEY_IS_ZAO_DIAN_CUSTOMER_4_JMLMP);
        }
        //存在未删除、费用状态在配置列表内且费用标识为“造店陈列KEY”的费用协议时，即为造店客户
        String sql = String.format(
                "SELECT MS174.IsDelete\n" +
                "FROM MS174_FeeAgreement AS MS174\n" +
                "WHERE MS174.IsDelete = 0\n" +
                "  and MS174.CustomerID = ?1\n" +
                "  and MS174.FeeStatus in ('%1$s')\n" +
                "  and MS174.FeeFlagKey = ?2\n" +
                "LIMIT 1"
                , android.text.TextUtils.join("','",CM01_LesseeCM.getListOnlyFromMainServer("", "01,02,04,05"))
        );
        // The fee flag key comes from configuration, with a built-in default.
        String couldBeZaoDianFeeFlagKeyList = CM01_LesseeCM.getValueOnlyFromMainServer("造店陈列KEY","6535ce11-02af-4c6e-98f4-f8be9d811ee4");
        // The query selects IsDelete, which the WHERE clause fixes at 0. A result of "0" therefore
        // means a matching agreement row exists, and no row means not a 造店 customer. The status
        // list is joined with "','" inside the quotes, so ["01","02"] gives in ('01','02').
        boolean isZaoDian = "0".equals(DBHelper.getStringByArgs(sql,new String[]{customerId,couldBeZaoDianFeeFlagKeyList}));
        return   (boolean)WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, CACHE_KEY_IS_ZAO_DIAN_CUSTOMER_4_JMLMP,isZaoDian);
    }

    /**
     * Returns false when the change flag was never set or has been removed.
     */
    public static boolean isHadChanged(String customerId){
        if (WhenFullInitSyncThenAutoClearCacheByCustomerId.containsKey(customerId, CACHE_KEY_IS_HAD_CHANGED)) {
           return (boolean) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerId, CACHE_KEY_IS_HAD_CHANGED);
        }
        return false;
    }

    public static void removeHadChangedState(String customerId){
        WhenFullInitSyncThenAutoClearCacheByCustomerId.remove(customerId, CACHE_KEY_IS_HAD_CHANGED);
    }

    /**
     * Marks the customer as changed and drops the cached customer status, so
     * isZaoDianCustomer4JMLMP queries the database again.
     */
    public static void clearCache(String customerId){
        WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId,ZaoDian.CACHE_KEY_IS_HAD_CHANGED,true);
        WhenFullInitSyncThenAutoClearCacheByCustomerId.remove(customerId,ZaoDian.CACHE_KEY_IS_ZAO_DIAN_CUSTOMER_4_JMLMP);
    }

    /**
     * All conditions must hold, and they are evaluated left to right. The customer check, which
     * may run a database query, is reached only for JMLMP dev builds and AI-enabled capture items
     * of control type 4 whose names contain "造店". The first argument is passed to it as the
     * customer id.
     */
    public static boolean isTheKpiItemNeedIgnore(String mLogHeader,KpiItemEntity kpiItemEntity) {
        return (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                && kpiItemEntity.isCapture()
                && kpiItemEntity.getControlType() == 4
                && kpiItemEntity.getItemName().contains("造店")
                && kpiItemEntity.getTakePhotoOnlyOptions().isEnableAI()
                && isNotZaoDianCustomer4JMLMP(mLogHeader);
    }

    /**
     * Customers who are not 造店 customers never have boxes ignored. For 造店 customers, type 14 drops
     * products outside the 造店 brand lists, and type 6 drops products inside them. Other types drop
     * nothing.
     */
    public static boolean isTheProductNumberNeedIgnore(String mLogHeader, int mAiOcrType, String customerId, String productNumber){
        if (isNotZaoDianCustomer4JMLMP(customerId)) {
            return false;
        }else{
            if(mAiOcrType == 14
                && !isZaoDianProductNumber4Outsider("直接排除非造店产品框",productNumber)){
                LogEx.d(mLogHeader,"[造店]直接排除[非]造店产品框","mAiOcrType=",mAiOcrType, "productNumber=", productNumber);
                return true;
            }

            if(mAiOcrType == 6
                    && isZaoDianProductNumber4Outsider("直接排除造店产品框",productNumber)){
                LogEx.d(mLogHeader,"[货架]直接排除造店产品框","mAiOcrType=",mAiOcrType, "productNumber=", productNumber);
                return true;
            }
            return false;
        }
    }

    public static void saveResult2DB(AI_OCR_StateManager.VisitState mState, String imageUUID, AI_OCR_Result mAI_ocr_result4ZaoDian) {
        List<String> zaoDianResultList = mAI_ocr_result4ZaoDian.getErrors(ERROR_KEY_OF_ZAO_DIAN);
        // With no 造店 errors the result is "合格"; otherwise the errors are joined with commas.
        String zaoDianResult = zaoDianResultList.isEmpty()?"合格":android.text.TextUtils.join(",",zaoDianResultList);
        String  json = net.fentalio.framework.utils.TextUtils.valueOfNoNull(mState.getResultJson(imageUUID));
        // The ZaoDianResult field is put at the front of an existing JSON object. "{\"a\":1}"
        // becomes "{\"ZaoDianResult\":\"合格\",\"a\":1}", while "{}" gets no comma and becomes
        // "{\"ZaoDianResult\":\"合格\"}".
        if(json.startsWith("{")){
            json = "{\"ZaoDianResult\":\""+zaoDianResult+"\""+(json.substring(1).trim().startsWith("}")?"":",")+json.substring(1);
        }else{
            // A missing or non-object result is replaced by an object holding only ZaoDianResult.
            json = "{\"ZaoDianResult\":\""+zaoDianResult+"\"}";
        }
        mState.setResultJson(imageUUID,json);
    }
}
