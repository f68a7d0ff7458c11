/*
 * Answers yes/no and value questions about AI photo recognition by reading lessee configuration
 * keys through CM01_LesseeCM, usually with a build-flag-dependent fallback, combined with the
 * person's own setting from MS02_Person.F05. Many gates are built on isEnableAiOcr, so switching
 * that off also disables auto-score, auto-order, stock, price-tag and vehicle-loading recognition.
 * Parsed values that are costly to rebuild are kept in WhenFullInitSyncThenAutoClearCache or in
 * static fields, and one thread pool is created lazily and shared. The remaining methods open the
 * camera, result-preview and web screens, and the nested JMLMP class rounds recognized counts
 * before they are written into KPI items.
 */
package net.fentalio.vsfa.v121v.ai;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fentalio.ai.baidu.BaiduCameraStartHelper;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrApiConfig;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;
import net.fentalio.vsfa.v121v.ai.entity.MS413_CPRItem_AiScene_ProductBelongEntity;

/**
 * Holds only static members; besides the configuration gates it owns two pieces of mutable static
 * state, the preview-image config and the thread pool, and both are created on first use.
 */
public class AI_OCR_Manager
{
    private static final String TAG = "AI_OCR_Manager";
    public static final String KEY_STR_AI_OCR_COUNT_WITH_UPPER_CASE_NUMBER = "AI_OCR_COUNT";
    public static final String KEY_STR_DEFAULT_INPUT_COUNT_WITH_UPPER_CASE_NUMBER = "DefaultInputCount";
    public static boolean isEnableAiOcr()
    {
        // Recognition counts as enabled when either the lessee-wide EnableAiOcr value (second
        // server consulted first) parses to a positive integer or the person's F05 setting is
        // positive; a missing or non-numeric lessee value becomes 0 and leaves the decision to the
        // person.
        return Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("EnableAiOcr"), 0) > 0 ||
                getPersonalAiOcrConfig() > 0;
    }

    /**
     * 个人的AI识别配置(MS02_Person.F05),全量同步后自动清除缓存
     */
    public static int getPersonalAiOcrConfig()
    {
        // The F05 value is kept in the sync-cleared cache, so the database is queried at most once
        // between clears; the cached entry is cast back to Integer, so anything else stored under
        // MS02.F05 would fail here.
        if (WhenFullInitSyncThenAutoClearCache.containsKey("MS02.F05")) {
            return (Integer) WhenFullInitSyncThenAutoClearCache.get("MS02.F05");
        }
        // On a miss, F05 of the last logged-in person is looked up by TID and parsed with obj2int.
        // Its value drives other choices in this class: 3 lets the Baidu camera stand in for the
        // lessee switch, and 1 or 4 can select BATCH or MODE_PHOTOMOSAIC as a fallback in
        // getAiOcrMode.
        return WhenFullInitSyncThenAutoClearCache.put("MS02.F05",
                Utils.obj2int(DBHelper.getStringByArgs("select F05\n" +
                                "from MS02_Person\n" +
                                "where TID = ?1;\n",
                        new String[]{VSfaConfig.getLastLoginEntity().getPersonID()}))).intValue();
    }

    /**
     * Decides whether a KPI item should be filled from recognition results. Control types 20 and
     * 21 always qualify; the ten listed types qualify only when one of the later checks matches,
     * and any other type returns false.
     */
    public static boolean isKpiItemNeedTryFillByAI(@NonNull KpiItemEntity kpiItemEntity)
    {
        int controlType = kpiItemEntity.getControlType();
        if(controlType == 20 || controlType == 21)
        {
            return true ;
        }
        if(controlType == 2 ||
                controlType == 3 ||
                controlType == 5 ||
                controlType == 6 ||
                controlType == 7 ||
                controlType == 11 ||
                controlType == 15 ||
                controlType == 16 ||
                controlType == 17 ||
                controlType == 18)
        {
            // For the listed types the checks run in order and the first match wins: the MS413
            // scene mapping that disables input, an MS432 item map, the take-photo option that
            // fills the CPR item name, then name keywords and name lists.
            if(MS413_CPRItem_AiScene_ProductBelongEntity.DAO.isKpiItemNeedDisableUserInput(kpiItemEntity))
            {
                return true ;
            }
            if(MS432_AIOCRItemMapEntity.DAO.isKpiItemHadMap(kpiItemEntity))
            {
                return true ;
            }
            if (KpiItemEntity.TakePhotoOnlyOptions.isAiOcrFillCPRItemName(kpiItemEntity)) {
                return true;
            }
            // Keywords are matched as substrings of the item name, so any item whose name contains
            // a configured keyword qualifies; the second argument supplies a built-in keyword list
            // for when the key is not configured.
            List<String> noMaLiKpiNameListOfNeedFillByAi_KeyWord = CM01_LesseeCM.getListOnlyFromMainServer("NoMaLiKpiNameKeyWordListOfNeedFillByAi","排面;") ;
            for(String word : noMaLiKpiNameListOfNeedFillByAi_KeyWord)
            {
                if (kpiItemEntity.getItemName().contains(word)) {
                    return true;
                }
            }
            // Per-organization lists are consulted only when this flag is on; its fallback is true
            // just for the JML and JMLJXS development builds.
            if(CM01_LesseeCM.getBoolOnlyFromMainServer("NoMaLiKpiNameListOfNeedFillByAi.CtrByOrg",BuildConfig.IS_DEV_FOR_JML ||  BuildConfig.IS_DEV_FOR_JMLJXS))
            {
                // Walks from the login organization up through its ancestors, testing each
                // organization's NoMaLiKpiName.<orgId> list for an exact name match. Example: org
                // C with parent B, whose parent is A, checks the lists of C, B and A in that
                // order. The walk ends once the ParentID lookup on enabled, undeleted rows yields
                // no non-blank ID.
                String orgId = VSfaConfig.getLastLoginEntity().getOrgID() ;
                while(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(orgId))
                {
                    if(CM01_LesseeCM.getListOnlyFromMainServer("NoMaLiKpiName."+orgId).contains(kpiItemEntity.getItemName()))
                    {
                        return true ;
                    }
                    orgId = DBHelper.getStringByArgs("SELECT T.ParentID\n" +
                                    "FROM MS03_Organization_MAIN_VIEW AS T\n" +
                                    "WHERE T.IsDelete = 0\n" +
                                    "  AND T.IsEnabled = 1\n" +
                                    "  AND T.TID = ?1;",
                            new String[]{orgId});
                }
            }
            // Last, the lessee-wide name list is checked; unlike the keyword test above, the whole
            // item name has to match an entry.
            List<String> noMaLiKpiNameListOfNeedFillByAi = getNoMaLiKpiNameListOfNeedFillByAi() ;
            if(noMaLiKpiNameListOfNeedFillByAi.contains(kpiItemEntity.getItemName()))
            {
                return true ;
            }
        }
        return false ;
    }

    public static List<String> getNoMaLiKpiNameListOfNeedFillByAi()
    {
        return CM01_LesseeCM.getListOnlyFromMainServer("NoMaLiKpiNameListOfNeedFillByAi");
    }

    public static boolean isEnableAiOcrNoResultThenEnableUserInput()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("AiOcrNoResultThenEnableUserInput", true);
    }

    /**
     * Falls back to the general AiOcrNoResultThenEnableUserInput switch, which itself defaults to
     * true, so both are on unless configured otherwise.
     */
    public static boolean isEnableAiOcrNoResultThenEnableUserInputByMs413()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("AiOcrNoResultThenEnableUserInputByMs413",
                isEnableAiOcrNoResultThenEnableUserInput());
    }

    /**
     * Exact-name match against AiOcr.NoUserInputKpiNameList; the ZhanShou variant below reads its
     * own list, and neither consults the other.
     */
    public static boolean isKpiItemNeedDisableUserInput(@NonNull KpiItemEntity kpiItemEntity)
    {
        if(CM01_LesseeCM.getListOnlyFromMainServer("AiOcr.NoUserInputKpiNameList")
                .contains(kpiItemEntity.getItemName()))
        {
            return true ;
        }
        return false ;
    }
    public static boolean isKpiItemNeedDisableUserInput4ZhanShou(KpiItemEntity kpiItemEntity)
    {
        if(CM01_LesseeCM.getListOnlyFromMainServer("AiOcr.NoUserInputKpiNameList.ZhanShou")
                .contains(kpiItemEntity.getItemName()))
        {
            return true ;
        }
        return false ;
    }
    public static boolean isKpiItemNeedDisableUserInputButNoResultEnable()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("KpiItemNeedDisableUserInputButNoResultEnable");
    }
    public static boolean isKpiItemNeedDisableUserInputByMs413ButNoResultEnable()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("KpiItemNeedDisableUserInputButNoResultEnableByMs413");
    }

    /**
     * This and isEnableFillTheTeChenCount below default to on only for the JMLMP and JMLMP_JXS
     * builds.
     */
    public static boolean isEnableCountPaiMianLayerCompleteOnly()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("AiOcrCountPaiMianLayerCompleteOnly",BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    public static boolean isEnableFillTheTeChenCount()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableFillTheTeChenCount",BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }
    /**
     * Like the other 4Auto gates below, this requires the master isEnableAiOcr switch as well as
     * its own key, so clearing either one disables automatic scoring.
     */
    public static boolean isEnableAiOcr4AutoScore()
    {
        return isEnableAiOcr() &&
                CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcr4AutoScore");
    }

    public static boolean isEnableAiOcrDetectRecapture4InDoor()
    {
        // Indoor recapture detection reads the second server first, while the door-photo variant
        // below reads only the main server and defaults to true instead of false.
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableAiOcrDetectRecapture4InDoor",false);
    }

    /**
     * 识别后提示模糊照片(后台返回的FuzzyImageList), 默认关闭
     */
    public static boolean isEnableAiOcrDetectFuzzyImage()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrDetectFuzzyImage", false);
    }

    public static boolean isEnableAiOcrDetectRecapture4DoorPhotoVisit()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrDetectRecapture4DoorPhotoVisit", true);
    }

    public static boolean isEnableAiOcr4AutoReportStock()
    {
        return isEnableAiOcr() &&
                CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcr4AutoReportStock");
    }

    public static boolean isEnableAiOcr4AutoReportPriceTag()
    {
        return isEnableAiOcr() &&
                CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcr4AutoReportPriceTag");
    }

    public static boolean isEnableAiOcr4AutoReportPriceTagFrom2Order()
    {
        return isEnableAiOcr() &&
                CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcr4AutoReportPriceTagFrom2Order");
    }
    public static boolean isEnableAiOcr4AutoOrder() {
        // Auto-order is turned on by its own key or by the AI-first mode, but in both cases only
        // under the master switch; the AI-first mode method itself does not check the master
        // switch.
        return isEnableAiOcr() &&
                (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcr4AutoOrder") || isEnableAiOcr4AutoOrder_AiFirstMode());
    }

    public static boolean isEnableAiOcr4AutoOrder_AiFirstMode() {
        // AI-first mode reads EnableAiAutoOrderFirstClickOpen2 with the second server first;
        // unconfigured, it is on only in JMLMP builds, and there only in FangXiao mode or when
        // MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP returns true.
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableAiAutoOrderFirstClickOpen2",
                (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                        && (
                        (VSfaConfig.isTheFangXiaoMode())
                                || MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP()
                )
        );
    }

    public static boolean isEnableStartPreUploadAiOcrCamera4AutoOrder() {
        // The pre-upload camera for auto-order follows the auto-order switch exactly.
        return isEnableAiOcr4AutoOrder();
    }

    public static boolean isEnableRequestOCRResultInBackground()
    {
        // Background result fetching defaults to on only when getAiOcrMode returns
        // MODE_PHOTOMOSAIC; manual fetching below defaults to whatever this returns, so one
        // configured value can switch both.
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableRequestOCRResultInBackground",
                "MODE_PHOTOMOSAIC".equals(AI_OCR_Manager.getAiOcrMode()));
    }

    public static boolean isEnableRequestOCRResultByManual()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableRequestOCRResultByManual",
                AI_OCR_Manager.isEnableRequestOCRResultInBackground());
    }



    public static boolean isEnableAiOcrCprWithOrder()
    {
        // CPR-with-order defaults to on for every build except LH; the not-found tip below follows
        // it unless configured separately.
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrCprWithOrder", !BuildConfig.IS_DEV_FOR_LH);
    }

    public static boolean isEnableAiOcrCprWithOrderAndShowNotFoundTip()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrCprWithOrderAndShowNotFoundTip", AI_OCR_Manager.isEnableAiOcrCprWithOrder());
    }

    public static boolean isEnableAiOcr4AutoVehicleLoading() {
        return isEnableAiOcr() &&
                CM01_LesseeCM.getBoolOnlyFromMainServer("isEnableAiOcr4AutoVehicleLoading");
    }
    public static boolean isEnableStartAiOcrCamera4AutoScore(KpiItemEntity kpiItemEntity) {
        // Needs both the item's own take-photo AI option and the lessee-level pre-upload camera
        // switch for auto-score.
        return kpiItemEntity.getTakePhotoOnlyOptions().isEnableAI() &&
                isEnableStartPreUploadAiOcrCamera4AutoScore();
    }

    public static int getAiOcrThreadPoolCount()
    {
        int aiOcrThreadPoolCount = CM01_LesseeCM.getIntOnlyFromMainServer("AiOcrThreadPoolCount", Integer.MAX_VALUE);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // Pool size is the smaller of the configured count and the CPU count, and MAX_VALUE as
        // fallback makes an unconfigured key yield the CPU count. Example: 8 processors with
        // AiOcrThreadPoolCount=3 gives 3; with the key unset it gives 8.
        int finalCount = Math.min(availableProcessors, aiOcrThreadPoolCount);
        LogEx.d(TAG, "AiOcrThreadPoolCount", "finalCount=", finalCount, "availableProcessors=", availableProcessors, "remoteCount=", aiOcrThreadPoolCount);
        return finalCount;
    }


    public static void clearAutoOrderCachedInfo(String visit_id) {
        if (isEnableAiOcr4AutoOrder()) {
            // Type 2 is the same recognition type startAutoOrder uses for its camera and its
            // record check, so this clears the visit's auto-order cache; nothing is cleared while
            // auto-order is disabled.
            AI_OCR_DAO.clearCachedInfoInDB(visit_id, 2);
        }
    }

    public static boolean isEnableAiOcrOneKeyFeeback()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("AiOcrEnableOneKeyFeeback", BuildConfig.IS_DEV_FOR_JMLMP);
    }

    /**
     * 一键反馈H5页面的地址(CM01: AiOcrOneKeyFeedback.H5Url), 未配置时为空
     */
    public static String getAiOcrOneKeyFeedbackH5Url()
    {
        return CM01_LesseeCM.getValueOnlyFromMainServer("AiOcrOneKeyFeedback.H5Url", "");
    }

    /**
     * Clears only when auto-score is on and the item itself has AI enabled, using the item's own
     * recognition type; the overload below skips the item check and takes the type directly.
     */
    public static void clearAutoScoreCachedInfo(KpiItemEntity kpiItemEntity, String visit_id)
    {
        if(isEnableAiOcr4AutoScore())
        {
            if(kpiItemEntity.getTakePhotoOnlyOptions().isEnableAI())
            {
                AI_OCR_DAO.clearCachedInfoInDB(visit_id, kpiItemEntity.getTakePhotoOnlyOptions().getAiOcrType());
            }
        }
    }

    public static void clearAutoScoreCachedInfo(String visit_id, int aiOcrType)
    {
        if(isEnableAiOcr4AutoScore())
        {
            AI_OCR_DAO.clearCachedInfoInDB(visit_id, aiOcrType);
        }
    }

    public static boolean isHadNoAutoScoreCachedInfoInDB(KpiItemEntity kpiItemEntity ,String visit_id, int aiOcrType)
    {
        // Returns false whenever auto-score or the item's AI option is off, so true means
        // recognition applies and the DAO reported no cached result for this visit and type.
        return isEnableAiOcr4AutoScore() && kpiItemEntity.getTakePhotoOnlyOptions().isEnableAI() && AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB(visit_id ,aiOcrType);
    }


    public static boolean isEnableStartPreUploadAiOcrCamera4AutoScore() {
        // Either of two key names turns this on, both defaulting to false, and only under the
        // auto-score gate.
        return isEnableAiOcr4AutoScore() && (
                CM01_LesseeCM.getBoolOnlyFromMainServer("isEnableStartAiOcrCamera4AutoScore",false)
                        || CM01_LesseeCM.getBoolOnlyFromMainServer("isEnableStartPreUploadAiOcrCamera4AutoScore",false));
    }
    public static boolean isEnableAiOcrAndDisableAllMaLiItem()
    {
        // Disabling all MaLi items defaults to on only for JMLMP builds and requires auto-score;
        // the re-enable flag below defaults to true and is read with no gate.
        return isEnableAiOcr4AutoScore() && CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrAndDisableAllMaLiItem",BuildConfig.IS_DEV_FOR_JMLMP);
    }
    public static boolean isEnableAiOcrAndDisableAllMaLiItem_ReEnableSuccessItem()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrAndDisableAllMaLiItemReEnableSuccess",true);
    }

    public static boolean isEnableAiOcrAndHideAllMaLiItem()
    {
        // Hiding defaults to on only for the JML_AI2 build and also requires auto-score.
        return isEnableAiOcr4AutoScore() && CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrAndHideAllMaLiItem",BuildConfig.IS_DEV_FOR_JML_AI2);
    }

    public static boolean isNotInDisableMaLiWhiteList(String kpiItemName)
    {
        // Exact-name list check; the hide variant below instead looks only at the keys of the
        // parsed JSON map and ignores its list values.
        return !CM01_LesseeCM.getListOnlyFromMainServer("MaLiKpiItemNameNoDisableWhiteList").contains(kpiItemName);
    }

    public static boolean isNotInHideMaLiWhiteList(String kpiItemName)
    {
        return !getMaLiKpiItemNoHideWhiteListConfig().containsKey(kpiItemName);
    }

    public static boolean isCprNotMaLiItemNeedHide(String kpiItemName)
    {
        // With provider 2 outside MODE_PHOTOMOSAIC nothing is hidden; otherwise the name passes
        // through valueOfNoNull before the list lookup.
        if (AI_OCR_Manager.getAiOcrProvider() == 2
                && !AI_OCR_Manager.getAiOcrMode().equals("MODE_PHOTOMOSAIC")) {
            return false;
        }
        return CM01_LesseeCM.getListOnlyFromMainServer("CprNotMaLiItemNameNeedHideList").contains(TextUtils.valueOfNoNull(kpiItemName));
    }

    @NonNull
    public static HashMap<String, List<String>> getMaLiKpiItemNoHideWhiteListConfig()
    {
        // Parses the JSON object that maps item names to string lists once and keeps it in the
        // sync-cleared cache. A blank key or a parse that returns null both store an empty map, so
        // the config is not reparsed on every call and callers never get null.
        HashMap<String, List<String>> maLiKpiItemNoHideWhiteListConfigCache = null ;
        if(WhenFullInitSyncThenAutoClearCache.containsKey("MaLiKpiItemNoHideWhiteListConfig"))
        {
            maLiKpiItemNoHideWhiteListConfigCache = (HashMap<String, List<String>>) WhenFullInitSyncThenAutoClearCache.get("MaLiKpiItemNoHideWhiteListConfig");
        }
        if(maLiKpiItemNoHideWhiteListConfigCache == null)
        {
            String maLiKpiItemNoHideWhiteListConfigJsonStr = CM01_LesseeCM.getValueOnlyFromMainServer("MaLiKpiItemNoHideWhiteListConfig");
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(maLiKpiItemNoHideWhiteListConfigJsonStr)) {
                // The TypeToken describes ArrayList values, which fit the List value type declared
                // for the cache map.
                maLiKpiItemNoHideWhiteListConfigCache = JsonUtils.fromJson(maLiKpiItemNoHideWhiteListConfigJsonStr, new TypeToken<HashMap<String, ArrayList<String>>>() {}.getType());
            }
            if(maLiKpiItemNoHideWhiteListConfigCache == null)
            {
                maLiKpiItemNoHideWhiteListConfigCache = new HashMap<>();
            }
            WhenFullInitSyncThenAutoClearCache.put("MaLiKpiItemNoHideWhiteListConfig",maLiKpiItemNoHideWhiteListConfigCache);
        }
        return maLiKpiItemNoHideWhiteListConfigCache;
    }

    public static boolean isNeedForceOpenNetwork() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("TakeOcrPhotoNeedForceOpenNetwork");
    }

    public static boolean isEnableBaiduAiCamera(int aiOcrType) {

        // All four conditions must hold: the Baidu helper is usable, the lessee switch is on or
        // the person's F05 is 3, the user's Baidu camera setting is on, and the type is listed
        // either as photomosaic or as plain Baidu camera.
        return BaiduCameraStartHelper.isCanUse()
                && (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableBaiduAiCamera") || getPersonalAiOcrConfig() == 3)
                && VSfaConfig.getTakePhotoIsUseBaiduCamera()
                && (isTakePhotoIsUseBaiduCameraPhotomosaic(aiOcrType) || isTakePhotoIsUseBaiduCamera(aiOcrType));
    }

    public static boolean isTakePhotoIsUseBaiduCamera(int aiOcrType) {
        // Types are stored as strings, so aiOcrType is compared as its decimal text, e.g. 6
        // becomes the string 6.
        return CM01_LesseeCM.getListOnlyFromMainServer("TakePhotoIsUseBaiduCameraAiOcrTypeList").contains("" + aiOcrType);
    }

    public static boolean isTakePhotoIsUseBaiduCameraPhotomosaic(int aiOcrType) {
        // Types 6 and 14 count as photomosaic without any configuration; other types need the
        // configured list.
        return aiOcrType == 6 || aiOcrType == 14 || CM01_LesseeCM.getListOnlyFromMainServer("TakePhotoIsUseBaiduCameraPhotomosaicAiOcrTypeList").contains("" + aiOcrType);
    }

    /**
     * 百度AI相机的启动配置
     */
    public static Bundle getBaiduOcrCameraConfig() {
        // Numeric light and IoU thresholds fall back to -1 when their keys give no value, and the
        // cache lifetime falls back to 7 days; the API URL is always the one for type 6.
        Bundle bundle = new Bundle();
        bundle.putString("API_URL", BaiduOcrApiConfig.getApiUrl(6));
        bundle.putInt("ExpirationDays", CM01_LesseeCM.getIntOnlyFromMainServer("AiBaiduOcrCacheDataExpirationDays", 7));
        bundle.putBoolean("SENSOR_LIGHT_LUMEN.ERROR_MODE",
                CM01_LesseeCM.getBoolOnlyFromMainServer("BaiDuOcr.SENSOR_LIGHT_LUMEN.ERROR_MODE"));
        bundle.putDouble("SENSOR_LIGHT_LUMEN_MAX",
                Utils.obj2double(CM01_LesseeCM.getValueOnlyFromMainServer("BaiDuOcr.SENSOR_LIGHT_LUMEN_MAX"), -1.0));
        bundle.putDouble("SENSOR_LIGHT_LUMEN_MIN",
                Utils.obj2double(CM01_LesseeCM.getValueOnlyFromMainServer("BaiDuOcr.SENSOR_LIGHT_LUMEN_MIN"), -1.0));
        bundle.putFloat("MinIouThreshold",
                Utils.obj2float(CM01_LesseeCM.getValueOnlyFromMainServer("BaiDuOcr.MinIouThreshold"), -1.0F));
        bundle.putFloat("MaxIouThreshold",
                Utils.obj2float(CM01_LesseeCM.getValueOnlyFromMainServer("BaiDuOcr.MaxIouThreshold"), -1.0F));
        bundle.putFloat("NmsIouThreshold",
                Utils.obj2float(CM01_LesseeCM.getValueOnlyFromMainServer("BaiDuOcr.NmsIouThreshold"), -1.0F));
        // The take-photo button flag is stored under an escaped non-ASCII key, so whatever reads
        // the bundle must use the identical string.
        bundle.putBoolean("\u59cb\u7ec8\u5141\u8bb8\u62cd\u7167",
                CM01_LesseeCM.getBoolOnlyFromMainServer("BaiDuOcr.ForceEnableTakePhotoBtn"));
        return bundle;
    }

    public static boolean isAiDetailEnableShowCanNotFilledCprItems() {
        // Defaults to on for every build except JMLMP and JMLMP_JXS.
        return CM01_LesseeCM.getBoolOnlyFromMainServer("AiDetailEnableShowCanNotFilledCprItems",
                !(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS));
    }



    public static double getAiOcrFacadeSearchThreshold() {
        return CM01_LesseeCM.getDoubleOnlyFromMainServer("AiOcrFacadeSearchThreshold", -1);
    }

    public static int getAiOcrFacadeDistanceThreshold() {
        return CM01_LesseeCM.getIntOnlyFromMainServer("AiOcrFacadeDistanceThreshold", 0);
    }

    private static AI_OCR_ResultPreviewImageConfig mAiOcrResultPreviewImageConfig;
    @NonNull
    public static AI_OCR_ResultPreviewImageConfig getAiOcrResultPreviewImageConfig() {
        // Reparses the configuration on every call into the shared static field. A blank key
        // leaves the previous value in place, a parse exception is logged and also keeps the
        // previous value, and a null field is replaced by a default instance, so the result is
        // never null.
        try {
                String aiOcrResultPreviewImageConfigJsonStr = CM01_LesseeCM.getValueOnlyFromMainServer("AiOcrResultPreviewImageConfig");
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(aiOcrResultPreviewImageConfigJsonStr)) {
                    mAiOcrResultPreviewImageConfig = JsonUtils.fromJson(aiOcrResultPreviewImageConfigJsonStr, new AI_OCR_ResultPreviewImageConfig());
                }
        } catch (Exception ex) {
            LogEx.e(TAG, "getAiOcrResultPreviewImageConfig" + "读取后台配置序列化出未知异常=", ex);
        }
        if (mAiOcrResultPreviewImageConfig == null) {
            mAiOcrResultPreviewImageConfig = new AI_OCR_ResultPreviewImageConfig();
        }
        return mAiOcrResultPreviewImageConfig;
    }

    public static void showRecognitionResultView4BaiduWithEditMode(@NonNull AvoidOnActivityResultStarter avoidOnActivityResultStarter, String taskId, int aiOcrType, List<PhotoPanelEntity> mPhotoList, PhotoPanelEntity selectedEntity, AI_OCR_ResultPreviewShowBigPicActivity.OnDeletedListener onDeletedListener) {
        // The start index is the selected entity's position from indexOf, which uses equals and
        // gives -1 when it is not in the list. The listener lets the preview screen get, per
        // photo, the original file path and the UUID returned by AI_OCR_StateManager.
        AI_OCR_ResultPreviewShowBigPicActivity.startWithEditMode(avoidOnActivityResultStarter, taskId, aiOcrType, mPhotoList,
                mPhotoList.indexOf(selectedEntity), new AI_OCR_ResultPreviewShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                    @Override
                    public String getImagePath(PhotoPanelEntity photoPanelEntity) {
                        return photoPanelEntity.getOriginalPath();
                    }

                    @Override
                    public String getImageUUID(PhotoPanelEntity photoPanelEntity) {
                        return AI_OCR_StateManager.getImageUUID(photoPanelEntity);
                    }
                }, onDeletedListener);
    }

    public static void showRecognitionResultView4BaiduWithReadOnlyMode(@NonNull AvoidOnActivityResultStarter avoidOnActivityResultStarter, String taskId, int aiOcrType, List<PhotoPanelEntity> mPhotoList, PhotoPanelEntity selectedEntity) {
        // Read-only view without an audit subject code; delegates with null.
        showRecognitionResultView4BaiduWithReadOnlyMode(avoidOnActivityResultStarter, taskId, aiOcrType, null, mPhotoList, selectedEntity);
    }

    public static void showRecognitionResultView4BaiduWithReadOnlyMode(@NonNull AvoidOnActivityResultStarter avoidOnActivityResultStarter, String taskId, int aiOcrType, @Nullable String auditSubjectCode, List<PhotoPanelEntity> mPhotoList, PhotoPanelEntity selectedEntity) {
        // Same path and UUID mapping as the edit variant, but with no delete listener and with the
        // optional audit subject code passed through.
        AI_OCR_ResultPreviewShowBigPicActivity.startWithReadOnlyMode(avoidOnActivityResultStarter, taskId, aiOcrType, auditSubjectCode, mPhotoList,
                mPhotoList.indexOf(selectedEntity), new AI_OCR_ResultPreviewShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                    @Override
                    public String getImagePath(PhotoPanelEntity photoPanelEntity) {
                        return photoPanelEntity.getOriginalPath();
                    }

                    @Override
                    public String getImageUUID(PhotoPanelEntity photoPanelEntity) {
                        return AI_OCR_StateManager.getImageUUID(photoPanelEntity);
                    }
                });
    }

    public static void showRecognitionResultView4Lanz(@NonNull Context context, @Nullable String resultId) {
        // A blank or whitespace result ID shows the p1499 toast and opens nothing.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(resultId)) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1499));
            return;
        }
        // The configured LanzAiOcrConfigUrlResultView value is a String.format pattern whose
        // placeholder receives resultId, e.g. a pattern ending in id=%s yields that URL with the
        // ID appended.
        String actDetailUrl = String.format(CM01_LesseeCM.getValueOnlyFromMainServer("LanzAiOcrConfigUrlResultView"), resultId);
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", actDetailUrl);
        intent.putExtra("title", "");
        context.startActivity(intent);
    }

    public static void startAutoOrder(@NonNull AvoidOnActivityResultStarter avoidOnActivityResultStarter, @NonNull String visit_id, @NonNull String workTemplateID,
                                      @NonNull String workStepGroupID,
                                       @NonNull String customerId, @NonNull String aiOcrConfigKey,
                                       @NonNull OnAiOcrFinishedListener onAiOcrFinishedListener)
    {
        // Recognition type 2 marks auto-order throughout this class. If the visit already has a
        // type-2 record, the result preview opens directly; otherwise the camera starts so photos
        // are taken first.
        if (AI_OCR_StateManager.isTheVisitHadOcrRecord(visit_id, 2)) {
            AI_OCR_ResultPreview4AutoOrderActivity.start(avoidOnActivityResultStarter, visit_id, workTemplateID, customerId, aiOcrConfigKey, onAiOcrFinishedListener);
        }else{
            // Photos go to the parent directory of the user's image file path, with no watermark
            // and an empty starting list in StartMode 1; size, quality and count limits come from
            // VSfaConfig, using the AI-specific quality.
            PhotoPanelArgs args = new PhotoPanelArgs();
            args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
            args.PhotoQuantity = VSfaConfig.getImageQuantity4AI();
            args.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
            args.StartMode = 1;
            args.PhotoList = null;
            args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
            args.mIsNeedAddWaterMark = false;
            // The customer ID travels as FkId and the config key as FkTableKey, while CustomerID
            // and CPRItemID stay null and ZhanShou mode is off.
            AI_OCR_CameraActivity.startForResult(avoidOnActivityResultStarter,
                    new AI_OCR_Args()
                            .setCustomerID(null)
                            .setAiOcrType(2)
                            .setVisitId(visit_id)
                            .setWorkTemplateID(workTemplateID)
                            .setWorkStepGroupID(workStepGroupID)
                            .setCPRItemID(null)
                            .setFkId(customerId)
                            .setFkTableKey(aiOcrConfigKey)
                            .setIsZhanShouMode(false),
                    args,
                    onAiOcrFinishedListener);
        }
    }

    public static String getAiOcrMode() {
        // Listed providers fix the mode: 1 and 4 give PRE_UPLOAD, while 3, 5 and 6 give BATCH. For
        // any other provider, AI_OCR_MODE is used when it is one of the three known modes;
        // otherwise the person's F05 picks BATCH for 1, MODE_PHOTOMOSAIC for 4 and PRE_UPLOAD for
        // anything else, 0 included.
        if (getAiOcrProvider() == 1) {
            return "PRE_UPLOAD";
        } else if (getAiOcrProvider() == 3) {
            return "BATCH";
        } else if (getAiOcrProvider() == 4) {
            return "PRE_UPLOAD";
        } else if (getAiOcrProvider() == 5) {
            return "BATCH";
        } else if (getAiOcrProvider() == 6) {
            return "BATCH";
        }else {
            String aiOcrMode = TextUtils.valueOfNoNull(CM01_LesseeCM.getValueOnlyFromMainServer("AI_OCR_MODE"));
            switch (aiOcrMode){
                case "BATCH":
                case "PRE_UPLOAD":
                case "MODE_PHOTOMOSAIC":
                    return aiOcrMode;
                default:
                    switch (getPersonalAiOcrConfig()){
                        case 1:
                            return "BATCH";
                        case 4:
                            return "MODE_PHOTOMOSAIC";
                        default:
                            return "PRE_UPLOAD";
                    }
            }
        }
    }

    private static ExecutorService mThreadPool = null;
    public static ExecutorService getAiOcrThreadPool() {
        // Created on the first call with getAiOcrThreadPoolCount threads and reused afterwards, so
        // later changes to AiOcrThreadPoolCount do not resize it; all callers share this one pool.
        if(mThreadPool == null){
            mThreadPool = Executors.newFixedThreadPool(getAiOcrThreadPoolCount());
        }
        return mThreadPool;
    }
    public static int getAiOcrProvider() {
        // The provider depends only on build flags: BX and BX_SFA builds get 3, and every other
        // build, LH included, gets 1.
        if (BuildConfig.IS_DEV_FOR_LH) {
            return 1;
        } else if (BuildConfig.IS_DEV_FOR_BX || BuildConfig.IS_DEV_FOR_BX_SFA) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * JMLMP 的定制规则
     */
    public static class JMLMP {
        public static int getDisplayStockCount(String stockCount) {
            // Integer division rounds the parsed count to a multiple of ten toward zero, e.g. 37
            // gives 30, 9 gives 0 and -37 gives -30.
            return Utils.obj2int(stockCount) / 10 * 10;
        }

        public static boolean isAiOcrItemNameOfStockCount(String itemName) {
            // Compares the whole name with a fixed escaped literal, so partial names or names with
            // extra spaces do not match.
            return "\u5e93\u5b58".equals(itemName);
        }

        /**
         * Rounds the recognized raw count of configured items before it is filled, only for
         * provider 5, using item lists whose defaults are semicolon-separated escaped names.
         * Returns true after writing a replacement value into the item.
         */
        public static boolean onAiOcrFinalSuccessThenFillTheResult_JMLMP(KpiItemEntity kpiItemEntity) {
            //排面数量向下取偶数
            if (AI_OCR_Manager.getAiOcrProvider() == 5
                    && CM01_LesseeCM.getListOnlyFromMainServer("\u5411\u4e0b\u53d6\u5076\u6570\u7684\u6307\u6807\u9879\u540d\u79f0",
                    "\u65b9\u4fbf\u9762\u6392\u9762;\u4f11\u95f2\u6392\u9762").contains(kpiItemEntity.getItemName())) {
                // The raw recognition result is parsed as BigDecimal so that fractional counts
                // survive the remainder step.
                BigDecimal oldCount = Utils.obj2BigDecimal(kpiItemEntity.getAiOcrOriginalResult());
                // divideAndRemainder by 2 keeps the sign of the dividend, so positive counts round
                // down and negative ones toward zero: 7 has remainder 1 and becomes 6, 7.5 has
                // remainder 1.5 and becomes 6, and 8 leaves the item untouched.
                BigDecimal remainder = oldCount.divideAndRemainder(BigDecimal.valueOf(2L))[1];
                if (remainder.compareTo(BigDecimal.ZERO) != 0) {
                    LogEx.d("\u5e94JMLMP\u5f20\u4e09\u8981\u6c42\u6392\u9762\u4e0d\u51fa\u73b0\u5947\u6570 PaiMian=",
                            kpiItemEntity.getItemName(), "oldCount=", oldCount, "newCount=", oldCount.subtract(remainder));
                    BigDecimal newCount = oldCount.subtract(remainder);
                    // Stored as a one-element list holding integer text, e.g. 6; intValue loses
                    // nothing here, because the subtraction already removed any fraction.
                    kpiItemEntity.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(TextUtils.valueOfNoNull(Integer.valueOf(newCount.intValue())))));
                    return true;
                }
            }
            //堆头数量向下取0.5的整数倍
            if (AI_OCR_Manager.getAiOcrProvider() == 5
                    && CM01_LesseeCM.getListOnlyFromMainServer("\u5411\u4e0b\u53d60.5\u6574\u6570\u500d\u7684\u6307\u6807\u9879\u540d\u79f0",
                    "\u8d60\u7897\u5806\u5934;\u6574\u7406\u7bb1\u5806\u5934").contains(kpiItemEntity.getItemName())) {
                BigDecimal oldCount = Utils.obj2BigDecimal(kpiItemEntity.getAiOcrOriginalResult());
                // Dividing by 0.5 rounds down to the nearest half: 3.7 has remainder 0.2 and
                // becomes 3.5, 2.25 becomes 2.00, and 3.5 or 4 stays unchanged.
                BigDecimal remainder = oldCount.divideAndRemainder(BigDecimal.valueOf(0.5))[1];
                if (remainder.compareTo(BigDecimal.ZERO) != 0) {
                    LogEx.d("\u5e94JMLMP\u5f20\u4e09\u8981\u6c42\u5806\u5934\u5411\u4e0b\u53d60.5\u6574\u6570\u500d=",
                            kpiItemEntity.getItemName(), "oldCount=", oldCount, "newCount=", oldCount.subtract(remainder));
                    BigDecimal newCount = oldCount.subtract(remainder);
                    // Unlike the even rounding above, the text comes from a Double rather than an
                    // int, so half values such as 3.5 are kept.
                    kpiItemEntity.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(TextUtils.valueOfNoNull(Double.valueOf(newCount.doubleValue())))));
                    return true;
                }
            }
            // Reached when neither list holds the item or the count already fits its step; the
            // item is left unchanged.
            return false;
        }
    }
}
