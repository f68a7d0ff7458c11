/*
 * Decides which data-sync tables an account downloads, sorts them into named groups, and starts
 * and watches the download tasks for those groups. The group map is built from menu permissions,
 * work-step keys and tenant configuration, then cached, written as rows of
 * t_sync_object_sql_template, and read by the sync task threads through the group's module code.
 * Foreground syncs run behind a progress dialog and can reuse today's failed task. Background
 * syncs either fetch one group or merge every non-base group into the temporary group. A
 * successful sync of the base or customer data fires follow-up refreshes. Static fields remember
 * the last enabled state and the finished-receivers of the merged background download.
 */
package net.fentalio.vsfa.v020v.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync.DataSyncTableMetaDataManager;
import com.sylatia.datasync2.IProgressListener;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.SyncTaskProcessThread;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v102v.customer.WebApi4GetDealersOfOrg;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;

public class SyncTableGroupManager {

    /**
     * Group names double as f_module_code values in the template table and as task module codes.
     * GROUP_临时 never appears in the valid map; it only holds the merged table set built by
     * startDownloadOtherValidGroupInBG.
     */
    public static final String
            GROUP_基础 = "基础"
            , GROUP_消息 = "消息"
            , GROUP_考勤 = "考勤"
            , GROUP_举证 = "举证"
            , GROUP_积分 = "积分"
            , GROUP_会议 = "会议"
            , GROUP_客户 = "客户"
            , GROUP_拜访 = "拜访"
            , GROUP_促销员 = "促销员"
            , GROUP_通讯录 = "通讯录"
            , GROUP_AI = "AI"
            , GROUP_销售 = "销售"
            , GROUP_库存 = "库存"
            , GROUP_工作计划 = "工作计划"
            , GROUP_资产 = "资产"
            , GROUP_费用 = "费用"
            , GROUP_临时 = "临时";

    private static final String TAG = "SyncTableGroupManager";

    /**
     * Receivers are keyed by the caller's key.hashCode(), so two keys with equal hash codes
     * replace each other. Soft references let a receiver be collected, after which it is skipped
     * rather than run.
     */
    private static final SparseArray<SoftReference<Runnable>> mDownloadOtherValidGroupInBG_FinishedReceiverMap = new SparseArray<>();
    @Nullable
    private static Map<String, String> mModuleCodeAndNameMap;

    /**
     * Built once from the sync_module_name string array, whose entries have the form name#code.
     * The part after '#' becomes the key and the part before it the value. An entry without '#'
     * makes split[1] throw.
     */
    @NonNull
    public static Map<String, String> getModuleCodeAndNameMap(){
        if(mModuleCodeAndNameMap == null){
            mModuleCodeAndNameMap = new HashMap<>();
            for(String pair:TextUtils.getStringArray(R.array.sync_module_name)){
                String[] split = pair.split("#");
                mModuleCodeAndNameMap.put(split[1],split[0]);
            }
        }
        return mModuleCodeAndNameMap;
    }

    /**
     * The main-server setting defaults to true. It is passed to every SyncTaskProcessThread
     * started here as its upload-first flag.
     */
    private static boolean isTryUploadFirstWhenDownloadData() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("TryUploadFirstWhenDownloadData", true);
    }

    /**
     * Holds the enabled state seen by the first check in this process. saveValidGroup2DB compares
     * it with the current state to detect group mode being switched off.
     */
    @Nullable
    private static Boolean mLastIsEnabled = null;
    /**
     * Calls isEnabled only when nothing is remembered yet. In that case isEnabled seeds the field
     * itself, so the first value returned always equals the current state.
     */
    private static boolean getLastIsEnabled() {
        if(mLastIsEnabled ==null) {
            mLastIsEnabled = isEnabled();
        }
        return mLastIsEnabled;
    }

    public static boolean isEnabled(){
        // When the main server gives no value, the default is true only if a last login entity
        // exists and its EnableSyncTableWithGroupMode equals "1". The server value takes
        // precedence over that default.
        boolean isEnabledOfOnlyFromMainServer = CM01_LesseeCM.getBoolOnlyFromMainServer("EnableSyncTableWithGroupMode",null!= VSfaConfig.getLastLoginEntity() &&"1".equals(VSfaConfig.getLastLoginEntity().EnableSyncTableWithGroupMode));

        // Only the first call in the process seeds the remembered value; later calls leave it
        // unchanged. saveValidGroup2DB is the one place that overwrites it afterwards.
        if (mLastIsEnabled==null)
        {
            mLastIsEnabled = isEnabledOfOnlyFromMainServer;
        }
        return isEnabledOfOnlyFromMainServer;
    }

    public static List<String> getValidGroupList() {
        // Returns a new list, so callers can change it without touching the cached map.
        return new ArrayList<>(getValidGroupAndTableNamesMap().keySet());
    }


    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> getValidGroupAndTableNamesMap() {
        final String CacheKey = "GroupAndTableNamesMap";
        if(WhenFullInitSyncThenAutoClearCache.containsKey(CacheKey)) {
            return (Map<String, List<String>>) WhenFullInitSyncThenAutoClearCache.get(CacheKey);
        }else{
            return WhenFullInitSyncThenAutoClearCache.put(CacheKey, getValidGroupAndTableNamesMap_New());
        }
    }

    /**
     * 根据当前账号的菜单、步骤及配置,构建 分组 -> 表名列表 的映射
     */
    private static Map<String, List<String>> getValidGroupAndTableNamesMap_New(){
        // LinkedHashMap keeps insertion order, so the base group comes first and the message group
        // second. These two groups are added unconditionally; every other group depends on a
        // permission or configuration check.
        Map<String, List<String>> allGroup = new LinkedHashMap<>();
        allGroup.put(GROUP_基础, getGroupOf基础());

        allGroup.put(GROUP_消息,  Arrays.asList("MS40_Message", "RS22_Message_Recipient"
                , "TS14_MessageAppendix", "TS15_MessageReply"
        ));

        if(MenuPermissionConfig.isAccountHaveAnyMenu("KQ01", "KQ02", "KQ03", "KQ04", "KQ05", "KQ06", "QJSP", "KQGL")) {
            allGroup.put(GROUP_考勤, getGroupOf考勤());
        }

        if(MenuPermissionConfig.isAccountHaveAnyMenu("ZHSP","MeetingCenter")){
            allGroup.put(GROUP_会议, Arrays.asList("MS419_Meeting", "MS444_MorningMeetVideo"));
        }

        if(MenuPermissionConfig.isAccountHaveAnyMenu("GZJZ01", "GZJZ02_CL")) {
            allGroup.put(GROUP_举证, getGroupOf举证());
        }

        // The build flag adds this group whatever menus the account has.
        if(MenuPermissionConfig.isAccountHaveAnyMenu("JMLB01","JMLB02", "GZWC")
                || BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao
        ) {
            allGroup.put(GROUP_积分, Arrays.asList("MS173_PersonDayDim"
                    , "MS203_CoinApply"
                    , "MS277_CoinApply"
            ));
        }
        if(MenuPermissionConfig.isAccountHaveAnyWorkStepKey("17","17.LiangGu")) {
            allGroup.put(GROUP_资产, getGroupOf资产());
        }

        // The full fee table set wins when work step 12 or a fee menu is present. The three-table
        // H5 set is used only otherwise, so a group never gets both.
        if( MenuPermissionConfig.isAccountHaveAnyWorkStepKey("12")
                || MenuPermissionConfig.isAccountHaveAnyMenu("FEE01","FEE_Audit01", "FEE_Audit02")){
            allGroup.put(GROUP_费用, getGroupOf费用());
        }else
        if(MenuPermissionConfig.isAccountHaveAnyH5("/H5/Module/FeeAgreement")){
            allGroup.put(GROUP_费用, getGroupOf费用H5Mode());
        }

        if(MenuPermissionConfig.isAccountHaveAnyWorkStepKey("02")
                || MenuPermissionConfig.isAccountHaveAnyMenu("XTYGC", "MD01", "MD02", "MD03", "MDLB", "MDSP","BDSP","LXSQ","LXSH")){
            allGroup.put(GROUP_客户, getGroupOf客户());
        }
        // Any work type key at all is enough to get the visit group.
        if(MenuPermissionConfig.getAllWorkTypeKeyOfAccount().size() > 0) {
            allGroup.put(GROUP_拜访, getGroupOf拜访());
        }

        if(CM01_LesseeCM.isEnableWorkSummaryAndPlan() || CM01_LesseeCM.isEnableWorkSummaryOnly()) {
            allGroup.put(GROUP_工作计划
                    , Arrays.asList("MS136_WorkRecordScore", "SS16_StateRegion")
            );
        }
        // This is a substring check, so any occurrence of the character 6 in the sequence enables
        // the contacts group.
        if(CM01_LesseeCM.getRadioButtonSequence().contains("6")) {
            allGroup.put(GROUP_通讯录, Collections.singletonList("Demo01_MailList"));
        }
        if(AI_OCR_Manager.isEnableAiOcr()){
            allGroup.put(GROUP_AI, Collections.singletonList("MS432_AIOCRItemMap"));
        }
        if(isHadGroup销售()){
            allGroup.put(GROUP_销售, getGroupOf销售());
        }
        if(isHadGroup库存()){
            allGroup.put(GROUP_库存, getGroupOf库存());
        }

        if(isHadGroup促销员()) {
            allGroup.put(GROUP_促销员, getGroupOf促销员());
        }
        return allGroup;
    }

    /**
     * The same list is subtracted from the merged set in startDownloadOtherValidGroupInBG, so the
     * base tables are never downloaded again under GROUP_临时.
     */
    private static List<String> getGroupOf基础() {
        return Arrays.asList(
            "CM54_ModuleRule_Range"
                   , "MS137_WorkTemplate"
                   , "MS139_WorkStep"
                   , "RS63_Role_WorkTemplate"
                   , "RS64_WorkStepGroupRelation"
                   , "RS65_WorkTemplate_WorkStepGroup_CustomerGroup"
                   , "MS162_APPInitialPicConfig"
                   , "TS63_APPInitialPicDetail"

                    , "CM01_LesseeCM", "CM02_GPSConfig", "CM11_BasiceDataConfig",
                    "MS01_Account", "MS02_Person", "MS03_Organization", "MS04_Role",
                    "RS01_Person_Org", "RS02_Account_Role", "RS03_Role_Rule", "RS04_Account_Rule", "RS46_PersonOrg_Authorize", "RS80_Role_NoRule",
                    "SCM01_Resource", "SCM03_SystemKey", "SCM04_LesseeKey", "SCM05_LesseeTreeKey",
                    "SMS07_SystemMenu", "SMS23_MenuPermission", "SMS28_TemplateMenu",
                    "SRS08_Menu_Operation", "SRS25_SystemRole_Rule",
                    "SS12_Domains",
                    "TS115_IdentityVerification", "TS116_IdentityBankCard","TS146_PersonFaceSample"
            );
    }

    private static List<String> getGroupOf考勤() {
        return Arrays.asList(
            "CM03_AttendanceSetting",
                "MS16_Attendance",
                "MS17_VacationRecord",
                "MS18_OfficeRecord",
                "MS237_AttendanceCM",
                "MS45_VacationSign",
                "SS16_StateRegion"
        );
    }

    /**
     * SS16_StateRegion appears here and in several other groups. checkStateRegionIsOk looks it up
     * per group to decide whether regions are fetched online.
     */
    private static List<String> getGroupOf举证() {
        return new ArrayList<>(Arrays.asList(
            "CM14_ClockOutRule", "CM27_ClockOutRange"
            , "MS135_ClockOutRecord"
            , "RS177_ClockOutRule_Role_MenuPosition"
            , "SS16_StateRegion"));
    }

    private static List<String> getGroupOf客户() {
        // A mutable copy is needed because optional tables are appended below; a bare
        // Arrays.asList list is fixed-size and add would throw.
        List<String> tmp = new ArrayList<>(Arrays.asList(
            "MS07_Customer",
                    "TS25_CustomerPic",
                    "MS08_CustomerGroup",
                    "RS07_Customer_User",
                    "RS08_Org_Customer",
                    "MS218_CustomerVisitDateTime",
                    "RS09_Customer_CustomerGroup",
                    "RS37_Dealer_Cus",
                    "MS95_CustomerBlock",
                    "RS125_Block_Cus",
                    "MS358_CustomerGrade",
                    "MS170_CustomerDim",
                    "MS20_Route",
                    "RS14_Route_Customer",
                    "BAIXIANG01_CustomerClose",
                    "SS16_StateRegion"));
        if(CM01_LesseeCM.isCustomerInfoBarNeedShowNewTagsInfo()) {
            tmp.add("TS99_CustomerCustomTag");
        }
        if(CM01_LesseeCM.isCustomerInfoBarNeedShowAddOrRemoveWatch() || MenuPermissionConfig.isAccountHaveAnyMenu("MNZGJH")){
            tmp.add("RS96_CustomerFocus");
        }
        if (MenuPermissionConfig.isAccountHaveAnyMenu("MD02")){
            tmp.add("MS295_AddCustomerAudit");
        }
        if (CM01_LesseeCM.isCustomerAddAutoCalcChannel())
        {
            tmp.add("MS543_CusChannlSetting");//客户添加之后是否自动计算渠道
        }

        // Adds the table only when the MAIN auto-binding config returns at least one entry.
        if (CM01_LesseeCM.getCustomerGroupAutoBindingConfig("MAIN").length>0){
            tmp.add("TS137_CustomerGroupAutoBindingConfig");

        }
        if(CM11_BasiceDataConfigEntity.isHadCtlTypeKey("CusJYZZ")){
            tmp.add("TS354_CustomerBusinessLicensePic");

        }
        return tmp;
    }

    private static List<String> getGroupOf拜访() {
        // Many customer and work-template tables repeat here from other groups. Each group stores
        // its own rows, and the merged background set removes duplicates through a HashSet.
        List<String> tmp = new ArrayList<>(Arrays.asList(
            "MS140_WorkRecord", "MS142_WorkRecordScore"
            , "MS144_CPRItemScore"
            , "MS167_CprSet"
            , "MS49_CPRGroup"
            , "MS50_CPRItem"
            , "MS51_CPRObject"
            , "MS53_CPRObjectGroup"
            , "MS70_CPRCustomObject"
            , "RS26_CPRObjectGroup_CPRObject"
            , "RS27_CPRObjectGroup_CPRGroup"
            , "RS256_CprItem_Product"
            , "RS24_CPRGroup_CPRItem"
            , "RS72_CprSet_RS27"
            , "MS137_WorkTemplate"
            , "MS138_WorkStepGroup"
            , "MS139_WorkStep"
            , "RS63_Role_WorkTemplate"
            , "RS64_WorkStepGroupRelation"
            , "RS65_WorkTemplate_WorkStepGroup_CustomerGroup"
            , "MS07_Customer",            "TS25_CustomerPic",
            "MS08_CustomerGroup",    "RS07_Customer_User",
            "RS08_Org_Customer",    "MS218_CustomerVisitDateTime",
            "RS09_Customer_CustomerGroup",
            "MS358_CustomerGrade"
            , "MS357_CPRItemBelong"
            , "RS155_CPRItemBelong_CPRItem"
            , "RS180_BelongGroup_Belong"
            ,"TS158_CustomerGradeCofig"
            ,"MS170_CustomerDim"
            ,"RS37_Dealer_Cus"));
        if(CM01_LesseeCM.isCustomerInfoBarNeedShowNewTagsInfo()) {
            tmp.add("TS99_CustomerCustomTag");
        }
        if(CM01_LesseeCM.isCustomerInfoBarNeedShowAddOrRemoveWatch() || MenuPermissionConfig.isAccountHaveAnyMenu("MNZGJH")){
            tmp.add("RS96_CustomerFocus");
        }
        if(CM01_LesseeCM.isNeedShowNextVisitAndType()) {
            tmp.add("TS98_VisitSummary");
        }
        // Route and visit-plan tables are added only for work type 01 or 02. The same two route
        // tables also appear unconditionally in the customer group.
        if(MenuPermissionConfig.isAccountHaveAnyWorkTypeKey("01", "02")) {
            tmp.add("MS19_VisitPlan");
            tmp.add("MS169_RouteUseRecord");
            tmp.add("MS21_Cycle");
            tmp.add("MS20_Route");
            tmp.add("RS14_Route_Customer");
        }

        if(MenuPermissionConfig.isAccountHaveAnyWorkStepKey("23")) {
            tmp.add("MS235_ReportStock");        }

        // Matches on a path fragment inside the configured finish-visit URL, not on the whole URL.
        if(CM01_LesseeCM.getWorkStepFinishVisitWebViewUrl().contains("/H5/Module/WorkRecordReward/WorkRecordReward.dist")){
            tmp.add("MS199_CoinRules");
        }
        return tmp;
    }

    private static List<String> getGroupOf促销员() {
        List<String> allGroup = new ArrayList<>(Arrays.asList(
                "MS207_PromotionPlan",
                "MS208_PromotionFlight",
                "MS209_PromotionAttendance"
                ,"RS101_ACMCustomer"
        ));
        if(CM01_LesseeCM.isEnableRS130() || MenuPermissionConfig.isAccountHaveAnyWorkTypeKey("10")){
            allGroup.add("RS130_Customer_UserPM");
        }
        return allGroup;
    }

    /**
     * The sales group is present when any listed sales menu or any listed work-step key is
     * granted.
     */
    private static boolean isHadGroup销售() {
        return MenuPermissionConfig.isAccountHaveAnyMenu("SCP01", "HZJS", "DJHC", "SDD01", "SDD01_AD", "SDD01v5")
                || MenuPermissionConfig.isAccountHaveAnyWorkStepKey(
                        "01",
                "04", "16", "07", "06", "24", "20", "14", "13", "27", "28", "05", "21", "22"
                ,"21_VOL","SalesReport"
                , "PriceTag", "ReportWuLiao","Freshness"
        );
    }

    /**
     * The build flag turns the stock group on regardless of permissions. Work step 23 also turns
     * it on, the same key that adds the delivery tables to the sales group.
     */
    private static boolean isHadGroup库存() {
        return BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao || MenuPermissionConfig.isAccountHaveAnyWorkStepKey("23")
                || MenuPermissionConfig.isAccountHaveAnyMenu(
                        "ZC01", "ZC02", "XC01", "XC02", "PD_ALL", "PDv5", "PDv5_ALL", "CKGL", "CK04", "CK06", "CK07"
                ,"KHYH01"
                , "PSRW", "PSRW01", "PSRW02", "DPSRW" , "KCTB", "KCTB_JXS", "SHQR", "SHQR_JXS", "XLTB", "XLTB_JXS","CGRK01"
        );
    }

    /**
     * The promoter group needs a scheduling or promoter-attendance menu, or work type 10.
     */
    private static boolean isHadGroup促销员() {
        return MenuPermissionConfig.isAccountHaveAnyMenu("PBJH", "PBJHV2","PBSH", "CXYKQ02", "CXYKQ")
                || MenuPermissionConfig.isAccountHaveAnyWorkTypeKey("10");
    }

    private static List<String> getGroupOf库存() {
        return Arrays.asList(
                "CM48_StockAgeTag"
                , "IM15_ProductSales"
                , "MS221_AccountOftenProduct"

                , "MS06_Product"
                , "TS01_ProductPic"
                , "RS06_ProductConvert"
                , "MS10_Warehouse"
                , "SS21_PrintDrive"
        );
    }

    private static List<String> getGroupOf销售() {
        // Mutable for the same reason as the customer list: conditional table sets are appended
        // with addAll below.
        List<String> tmp = new ArrayList<>(Arrays.asList(
                "CM48_StockAgeTag"
                , "IM14_CustomerSales"
                , "IM15_ProductSales"
                , "MS221_AccountOftenProduct"

                , "RS10_ProductPrice_CustomerGroup"
                , "MS515_ProductPrice"

                , "MS516_ProductCustomerGroup"
                , "RS265_Customer_Product_Price"

                , "MS182_ProductLastSalesPrice"
                , "RS11_Product_CustomerGroup"

                , "SS16_StateRegion"
                , "MS06_Product"
                , "TS01_ProductPic"
                , "RS06_ProductConvert"
                , "MS10_Warehouse"
                , "RS53_CustomerWarehouse"
                , "SS21_PrintDrive"));

        if(MenuPermissionConfig.isAccountHaveAnyWorkStepKey("14")){
            tmp.addAll(Arrays.asList("MS125_AwardCard","RS59_AwardCardProduct"));
        }
        // Both the product-group ordering switch and its mode value MS292 (compared
        // case-insensitively) are needed to add the product-group setting tables.
        if(CM01_LesseeCM.isEnableQianHuoWithProductGroup() && "MS292".equalsIgnoreCase(CM01_LesseeCM.isEnableQianHuoWithProductGroup_getQianHuoMode())){
            tmp.addAll(Arrays.asList("MS292_ProductGroupSetting","RS117_ProductGroupSetting"));
        }
        if(MenuPermissionConfig.isAccountHaveAnyWorkStepKey("23")){
            tmp.addAll(Arrays.asList("MS92_DeliveryOrder"
                    ,"TS34_DeliveryOrderDetail")
            );
        }
        if(CM01_LesseeCM.isEnableSpecialProductSellLimit()){
            tmp.addAll(Arrays.asList(
                    "MS321_SpecialProductSellLimitRule"
                    , "TS138_SpecialProductSellLimitRuleDetail"
                    , "TS139_SpecialProductSoldDetail")
            );
        }
        return tmp;
    }

    private static List<String> getGroupOf费用() {
        return Arrays.asList(
                "MS174_FeeAgreement",
                "MS175_FeeItem",
                "MS177_FeeProduct",
                "MS311_FeePlayApply",
                "RS142_FeeItemMutex",
                "TS110_FeeAgreementPromotion",
                "TS122_FeeItemAmount",
                "TS132_FeePlayApplyFeeID",
                "TS133_FeePlayApplyPic",
                "TS155_FeeAgreementTagDetail",
                "TS68_FeeAgreementDtl",
                "TS69_FeePaymentDtl",
                "TS70_FeeExChangeDtl",
                "TS71_FeeAgreementPic"
        );
    }
    /**
     * A reduced fee set, used when fees are reached only through the H5 agreement module.
     */
    private static List<String> getGroupOf费用H5Mode() {
        return Arrays.asList("MS174_FeeAgreement", "TS68_FeeAgreementDtl", "MS175_FeeItem");
    }

    private static List<String> getGroupOf资产() {
        return Arrays.asList("MS183_AssetType", "MS184_Asset"
                ,"RS164_Asset_Customer"
                , "RS78_AssetType_CPRGroup"
                , "TS75_AssetPic"
        );
    }


    /**
     * Also true when the group is absent from the valid map.
     */
    private static boolean isDoNotHadTableName(String groupName, String tableName) {
        return !isHadTableName(groupName, tableName);
    }

    private static boolean isHadTableName(String groupName, String tableName) {
        // A group missing from the map gives null, which counts as not containing the table.
        List<String> tableNameList = getValidGroupAndTableNamesMap().get(groupName);
        return null != tableNameList && tableNameList.contains(tableName);
    }

    /**
     * Runs whenOkRunnable at once for a blank group. Otherwise it picks one of three paths: the
     * group already synced today, the merged background download still running, or neither, in
     * which case the group is synced in the foreground first.
     */
    public static void checkGroupIsOk(Context context, String group, Runnable whenOkRunnable) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(group)) {
            whenOkRunnable.run();
            return;
        }
        final String TAG_M = "checkGroupIsOk | " + group;
        if (checkGroupIsOk_isSyncToday(group)) {
            LogEx.i(TAG, TAG_M, "情况1:后台同步已经完成,直接继续");
            checkStateRegionIsOk(context, group, whenOkRunnable);
        } else if (SyncTaskManager.isHadDownloadingTask(GROUP_临时)) {
            LogEx.i(TAG, TAG_M, "情况2:后台同步运行中, 需要让用户等待");
            ToastEx.makeTextAndShowShort(context.getString(R.string.info_sync_doing_in_bg));
        } else {
            LogEx.i(TAG, TAG_M, "情况3:后台同步失败了, 需要重新发起单分组请求");
            // On failure only a warning is logged, so whenOkRunnable is not run and the caller's
            // action stops there.
            startSyncWithDialog(context, group, (success)->{
                if (success) {
                    LogEx.i(TAG, TAG_M, "情况3:重新发起单分组请求成功");
                    checkStateRegionIsOk(context, group, whenOkRunnable);
                } else {
                    LogEx.w(TAG, TAG_M, "情况3:重新发起单分组请求失败了!");
                }
            });
        }
    }

    private static void checkStateRegionIsOk(Context context, String group, Runnable whenOkRunnable) {
        // The double negation means the group's table list contains SS16_StateRegion. Online
        // region download needs that together with the level-4 region setting.
        if (CM01_LesseeCM.isEnableDownloadLevel4StateRegion()
                && !isDoNotHadTableName(group, "SS16_StateRegion")
        ) {
            // Region IDs come from the local database plus the last known location.
            StateRegionTreeEntityV2.downloadStateRegionOnline(
                    context
                    , StateRegionTreeEntityV2.getStateRegionLevel2IdsFromDbAndLocation(
                            LocationManager.getLastLocation())
                    , (isSuccessful) -> {
                        if (isSuccessful) {
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1155));
                        } else {
                            ToastEx.show(TextUtils.getString(R.string.p1157));
                        }
                        // Runs whether or not the region download succeeded; only the toast
                        // differs.
                        whenOkRunnable.run();
                    });
        } else {
            whenOkRunnable.run();
        }
    }

    private static boolean checkGroupIsOk_isSyncToday(String group) {
        // Joins the group's template rows to the per-table sync times for the MAIN server and
        // takes the minimum, so the least recently synced table decides. If one table last synced
        // yesterday and the rest today, the minimum is yesterday and the group counts as not
        // synced.
        String lastSyncTime = TextUtils.valueOfNoNull(DBHelper.getStringByArgs("select min(t.f_last_sync_time)\n" +
                "from t_sync_object_sql_template m\n" +
                "         inner join t_sync_table_time t\n" +
                "                    on t.f_table_name = m.f_table_name\n" +
                "                        and t.f_server_type = ?2\n" +
                "where f_module_code = ?1;", group, "MAIN"));
        // Compares the first ten characters, the yyyy-MM-dd date, with the app's inner clock. A
        // result shorter than ten characters counts as not synced today.
        if (lastSyncTime.length() >= 10 && lastSyncTime.substring(0, 10).equals(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"))) {
            LogEx.i(TAG, "该分组今日已下载", "group=", group, "lastTime=", lastSyncTime);
            return true;
        } else {
            LogEx.d(TAG, "该分组今日未下载", "group=", group, "lastTime=", lastSyncTime);
            return false;
        }
    }

    /**
     * Rewrites a group's template rows only when the number of distinct down tables stored differs
     * from the current list size. For example, 15 rows stored against 16 listed tables triggers
     * saveGroup2DB, while equal counts leave the rows untouched. Exceptions are logged and
     * swallowed.
     */
    private static void saveGroup2DbWhenDiff(String group) {
        final String TAG_M = "saveGroup2DbWhenDiff | " + group;
        try {
            List<String> tableNames = getValidGroupAndTableNamesMap().get(group);
            // Groups absent from the valid map, such as GROUP_临时, are left as they are.
            if(null == tableNames) return;
            String sql = "select count(distinct f_table_name)\n" +
                    "from t_sync_object_sql_template\n" +
                    "where f_is_down = 'true'\n" +
                    "  and f_server_type = ?1\n" +
                    "  and f_module_code = ?2;";
            final int tableInDb = DBHelper.getIntByArgs(sql, "MAIN", group);
            if(tableInDb != tableNames.size()) {
                LogEx.i(TAG, TAG_M, "检测到表数量不一致,重新保存到DB", "old=", tableInDb, "new=", tableNames.size());
                saveGroup2DB(group, tableNames);
            }
        }catch (Exception ex){
            LogEx.e(TAG, TAG_M, ex);
        }
    }

    /**
     * In group mode, deletes every down template row and writes one set per valid group, so groups
     * that are no longer valid disappear. When group mode has just been switched off, it restores
     * the default module templates instead. All of this runs in one transaction and exceptions are
     * only logged.
     */
    public static void saveValidGroup2DB() {
        try {
            DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                @Override
                public void runInTransaction() {
                    if(isEnabled()) {
                        // Records that group mode is on, so a later disabled state can be
                        // recognised as a switch-off.
                        mLastIsEnabled=Boolean.TRUE;
                        Map<String, List<String>> groupAndTableNamesMap = getValidGroupAndTableNamesMap();
                        int delTable = DBHelper.execSQLByArgs("delete from t_sync_object_sql_template where f_is_down=?1", "true");
                        LogEx.i(TAG, "saveValidGroup2DB", "已删除表=", delTable, "新分组=", groupAndTableNamesMap.size(), groupAndTableNamesMap.keySet());
                        for(Map.Entry<String, List<String>> entry: groupAndTableNamesMap.entrySet()){
                            saveGroup2DB(entry.getKey(), entry.getValue());
                        }
                    }else{
                        // If the first check in this process already saw group mode off, the
                        // remembered value is false too, and nothing is restored.
                        if (getLastIsEnabled())//判断之前是否开启，之前开启，现在关闭
                        {
                            mLastIsEnabled=Boolean.FALSE;
                            LogEx.i(TAG, "saveValidGroup2DB", "检测到上次启用了分组模式,限制又禁用了,需要还原模块Code的表列表");
                            DataSyncTableMetaDataManager.initSqlTemplate();
                        }
                    }
                }
            });
        }catch (Exception ex){
            LogEx.e(TAG, "saveValidGroup2DB", ex);
        }
    }

    /**
     * Replaces a group's template rows: the existing down rows for this group are deleted, then
     * one row is inserted per table through the shared insert SQL with arguments group, table,
     * "true" and "MAIN". Both steps share one transaction; any exception is logged and not
     * rethrown.
     */
    private static void saveGroup2DB(String group, Collection<String> tableNames) {
        final String TAG_M = "saveGroup2DB | " + group;
        try {
            DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                @Override
                public void runInTransaction() {
                    int delNum = DBHelper.execSQLByArgs("delete from t_sync_object_sql_template where f_is_down=?1 and f_module_code=?2 ", "true", group);
                    String sql = TextUtils.getString(com.sylatia.datasync.R.string.sql_sync_init_insert);
                    int addNum = 0;
                    for (String tableName : tableNames) {
                        DBHelper.execSQLByArgs(sql, group, tableName, "true", "MAIN");
                        // Counts attempted inserts for the log line; it is not checked against the
                        // number of rows actually affected.
                        addNum++;
                    }
                    LogEx.i(TAG, TAG_M, "已删旧表数=", delNum, "新表数=", addNum);
                }
            });
        }catch (Exception ex){
            LogEx.e(TAG, TAG_M, ex);
        }
    }

    /**
     * Merges the tables of every valid group except the base group into one set and drops the base
     * tables. It stores that set under GROUP_临时 and downloads it as a single background task. The
     * HashSet removes tables, such as SS16_StateRegion, that appear in several groups.
     */
    public static void startDownloadOtherValidGroupInBG(Context context) {
        Set<String> tableNames = new HashSet<>();
        for(Map.Entry<String, List<String>> groupAndTable :getValidGroupAndTableNamesMap().entrySet()){
            if(GROUP_基础.equals(groupAndTable.getKey())) continue;
            tableNames.addAll(groupAndTable.getValue());
        }
        for(String baseTableName: getGroupOf基础()){
            tableNames.remove(baseTableName);
        }
        // The rows have to exist before the task starts, because the sync thread finds its tables
        // by module code.
        saveGroup2DB(GROUP_临时, tableNames);
        startSyncInBG(context, GROUP_临时, (taskTitle, taskProgress, taskProgressMax, task)->{
            if (task == null) return;
            // Status "2" means success, as in startSyncInBG. Only then are the registered
            // receivers run, and receivers whose soft reference has been cleared are skipped.
            if ("2".equals(task.getStatus())) {
                for(int i=0,size=mDownloadOtherValidGroupInBG_FinishedReceiverMap.size();i<size;i++){
                    Runnable runnable = mDownloadOtherValidGroupInBG_FinishedReceiverMap.valueAt(i).get();
                    if(runnable != null) {
                        runnable.run();
                    }
                }
            }
        });
    }

    /**
     * In group mode, old module codes are first mapped to group names. A fresh task with a random
     * ID and sync type "2" is then run on its own thread. The optional listener gets every
     * progress callback after the status handling below.
     */
    public static void startSyncInBG(Context context, String moduleCode, @Nullable IProgressListener progressListener) {
        if(isEnabled()){
            moduleCode = mapModuleCode2Group(moduleCode);
        }
        final String TaskId = RandomUtils.getRrandomUUID();
        LogEx.i(TAG, moduleCode, "TaskId=", TaskId, "startDownloadInBG");
        SyncTaskInfo task = SyncTaskManager.newSyncTaskInfoEntity(TaskId, moduleCode, "2");
        new SyncTaskProcessThread(context, isTryUploadFirstWhenDownloadData(), task, (taskTitle, taskProgress, taskProgressMax, t) -> {
            // Callbacks with status "1" or without a task are not treated as finished. "2" counts
            // as success and any other status as failure.
            if (t != null && !"1".equals(t.getStatus())) {
                if ("2".equals(t.getStatus())) {
                    LogEx.i(TAG, t.getModuleCode(), "同步成功");
                    // isEnabled is re-read at completion, so switching group mode off mid-sync
                    // skips the follow-up refreshes.
                    if(isEnabled()) {
                        whenSyncOk(context, t.getModuleCode());
                    }
                } else {
                    LogEx.w(TAG, t.getModuleCode(), "同步失败=", taskTitle);
                }
            }
            if(progressListener != null){
                progressListener.notifyProcess(taskTitle, taskProgress, taskProgressMax, t);
            }
        }).start();
    }

    /**
     * Maps module codes used outside group mode to their group: WorkTask and Route both go to the
     * visit group. Unknown codes, including group names, pass through unchanged.
     */
    private static String mapModuleCode2Group(String moduleCode) {
        switch (moduleCode){
            case "FeeAgreement" : return GROUP_费用;
            case "Message" : return GROUP_消息;
            case "AccountDownload" : return GROUP_基础;
            case "OnlyDownOrder" : return GROUP_销售;
            case "JMLCoin" : return GROUP_积分;
            case "Attendance" : return GROUP_考勤;
            case "WorkTask" :
            case "Route" : return GROUP_拜访;
            default: return moduleCode;
        }
    }

    public static void startDownloadOtherValidGroupInBG_registerFinishedReceiver(Object key, Runnable finishedRunnable) {
        // Calling register again with the same key replaces the earlier receiver. Callers should
        // unregister with the same key when done.
        mDownloadOtherValidGroupInBG_FinishedReceiverMap.put(key.hashCode(),new SoftReference<>(finishedRunnable));
    }

    public static void startDownloadOtherValidGroupInBG_unregisterFinishedReceiver(Object key) {
        mDownloadOtherValidGroupInBG_FinishedReceiverMap.remove(key.hashCode());
    }

    /**
     * Adapts two optional callbacks to the boolean listener; a null callback for an outcome is
     * simply not run.
     */
    public static void startSyncWithDialog(Context context, String moduleCode, @Nullable Runnable onSuccess, @Nullable Runnable onFailed) {
        startSyncWithDialog(context, moduleCode, (isSuccessful)->{
            if(isSuccessful) {
                if(onSuccess != null){
                    onSuccess.run();
                }
            } else {
                if(onFailed != null){
                    onFailed.run();
                }
            }
        });
    }

    /**
     * Shows a progress dialog titled with the group's display name and runs the sync synchronously
     * on the task's worker. The outcome reaches the listener through publishProgress. A finishing
     * Activity cancels the sync with a toast before anything starts.
     */
    public static void startSyncWithDialog(Context context, String moduleCode, OnSyncTaskFinishedListener onTaskFinishedListener) {
        String group = isEnabled() ? mapModuleCode2Group(moduleCode):moduleCode;
        final String TAG_M = "startSyncWithDialog | " + group;
        LogEx.i(TAG, TAG_M, "同步ing");
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            LogEx.w(TAG, TAG_M, "同步已取消", "Finishing");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1105));
            return;
        }
        new ParallelAsyncTask4CpuWithDialog(context, SyncTableGroupManager.getModuleCodeAndNameMap().get(group) + TextUtils.getString(R.string.f1004)) {

            private SyncProgressDialogBroadCast sProgressReceiver;

            @NonNull
            private SyncTaskInfo getLastErrorTaskInfoOrNew(){
                SyncTaskInfo task = new SyncTaskInfoDAO(mContext).getTask("select * from t_sync_task_record where f_sync_type=2 " +
                        "  and f_status!=2 " +
                        "  and (f_is_delete=0 or f_is_delete is NULL) " +
                        "  and f_module_code=?1 limit 1", group);
                if (task == null) {
                    LogEx.i(TAG, TAG_M, "全新同步中");
                    task = SyncTaskManager.newSyncTaskInfoEntity(RandomUtils.getRrandomUUID(), group, "2");
                }else if(task.getCreateTime().substring(0, 10).equals(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"))) {
                    LogEx.i(TAG, TAG_M, "重用上次失败的同步任务中", task.getCreateTime());
                }else{
                    task.setf_is_delete("1");
                    SyncTaskInfoDAO.saveOrUpdate(task);
                    LogEx.i(TAG, TAG_M, "过期的失败任务已作废,重新同步中",
                            "TaskId=", task.getTaskId()
                            , task.getCreateTime()
                            , task.getf_last_update_time()
                            , task.getf_response_message());
                    task = SyncTaskManager.newSyncTaskInfoEntity(RandomUtils.getRrandomUUID(), group, "2");
                }
                return task;
            }

            @Override
            protected Boolean doInBackground_ProcessIt() {
                if(isEnabled()) {
                    saveGroup2DbWhenDiff(group);
                }
                // run() rather than start() keeps the sync on this worker thread, so
                // doInBackground returns only after it finishes. Its return value is always true,
                // and success or failure travels only through the listener.
                new SyncTaskProcessThread(mContext, isTryUploadFirstWhenDownloadData(), getLastErrorTaskInfoOrNew(), (taskTitle, taskProgress, taskProgressMax, t) -> {

                    // Progress goes to the dialog receiver by a direct onReceive call, not a
                    // broadcast. The receiver is created in onPreExecute, so it exists before any
                    // callback arrives.
                    Intent intentSendProgress = new Intent();
                    intentSendProgress.putExtra("进度dilog标题", taskTitle);
                    intentSendProgress.putExtra("进度dilog进度值", taskProgress);
                    intentSendProgress.putExtra("进度dilog进度最大值", taskProgressMax);
                    sProgressReceiver.onReceive(mContext, intentSendProgress);

                    if(t != null && !"1".equals(t.getStatus())) {
                        if("2".equals(t.getStatus())) {
                            LogEx.i(TAG, TAG_M, "同步成功");
                            ToastEx.makeTextAndShowShort(R.string.p1304);
                            // Re-checks group mode at completion, like startSyncInBG, before
                            // running the follow-up refreshes.
                            if(isEnabled()) {
                                whenSyncOk(mContext, group);
                            }
                            publishProgress(()->{
                                if (onTaskFinishedListener != null) {
                                    onTaskFinishedListener.onTaskFinished(true);
                                }
                            });
                        } else {
                            LogEx.w(TAG, TAG_M, "同步失败=", taskTitle);
                            ToastEx.makeTextAndShowShort(taskTitle);
                            publishProgress(()->{
                                if (onTaskFinishedListener != null) {
                                    onTaskFinishedListener.onTaskFinished(false);
                                }
                            });
                        }
                    }

                }).run();
                return true;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Binds the receiver to the dialog created by super.onPreExecute, so this must
                // come after that call.
                sProgressReceiver = new SyncProgressDialogBroadCast(mWaitingDialog);
            }
        }.execute();
    }

    /**
     * After the base group syncs, SyncFullService is notified. After the customer group syncs, or
     * the merged temporary group when a customer group is valid, the per-customer cache is cleared
     * and the dealer list is fetched again. Other groups trigger nothing.
     */
    private static void whenSyncOk(Context context, String moduleCode) {
        if(GROUP_基础.equals(moduleCode)){
            SyncFullService.notifyWhenOnSuccess(context);
        }else if(GROUP_客户.equals(moduleCode)
                ||(GROUP_临时.equals(moduleCode) && getValidGroupAndTableNamesMap().containsKey(GROUP_客户))) {
            WhenFullInitSyncThenAutoClearCacheByCustomerId.clearAll();
            WebApi4GetDealersOfOrg.startAsync();
        }
    }
}
