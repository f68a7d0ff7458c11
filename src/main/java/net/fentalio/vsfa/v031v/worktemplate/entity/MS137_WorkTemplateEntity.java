/*
 * Maps a MS137_WorkTemplate row to string getters and setters, and turns its ConfigObject JSON
 * column into a typed ConfigObject. ConfigObject holds an optional nested GpsConfig. The parsed
 * object is built on first use and then cached per entity. The static
 * convertPopRange2CustormerCategoryKey turns the row's PopRange code into a customer category key.
 * The DAO queries enabled, non-deleted templates and keeps results in
 * WhenFullInitSyncThenAutoClearCache, keyed by template TID or by the current role. Those results
 * are reused until that cache is cleared or the role changes.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.annotation.WorkerThread;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

/**
 * 对应表名：MS137_WorkTemplate  <br/>
 * 工作模板表
 */
public class MS137_WorkTemplateEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS137_WorkTemplate";
    /**
     * PopRange codes. Only 02 and 03 produce a non-empty key in
     * convertPopRange2CustormerCategoryKey.
     */
    public static final String PopRange_01_无 = "01";//无
    public static final String PopRange_02_客户 = "02";//客户
    public static final String PopRange_03_经销商 = "03";//经销商
    public static final String PopRange_04_全部 = "04";//全部

    /**
     * Codes stored in the WorkTypeKey column and returned by getWorkTypeKey and
     * DAO.getWorkTypeKeyCached.
     */
    public static final String WorkTypeKey_01_计划拜访 = "01";//计划拜访
    public static final String WorkTypeKey_02_路线拜访 = "02";//路线拜访
    public static final String WorkTypeKey_03_日常工作 = "03";//日常工作
    public static final String WorkTypeKey_04_检核 = "04";//检核
    public static final String WorkTypeKey_05_随访 = "05";//随访
    public static final String WorkTypeKey_06_配送 = "06";//配送
    public static final String WorkTypeKey_07_补访 = "07";//补访
    public static final String WorkTypeKey_08_全部拜访 = "08";
    public static final String WorkTypeKey_09_任务拜访 = "09";
    public static final String WorkTypeKey_10_促销员拜访 = "10";
    public static final String WorkTypeKey_11_拜访经销商 = "11";

    @StringDef(value = {
            PopRange_01_无,
            PopRange_02_客户,
            PopRange_03_经销商,
            PopRange_04_全部,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface PopRange {}

    public String getConfigObject(){
        return getValueNoNull("ConfigObject");
    }
    /**
     * Typed form of the ConfigObject JSON column, filled by JsonUtils.fromJson. Whenever the
     * column is blank or fails to parse, a bare instance is used instead, so the field
     * initializers below are the effective defaults.
     */
    public static class ConfigObject{
        public String DefaultSearchRadius;
        @Nullable
        public List<String> SearchRadius;
        @Nullable
        public List<String> HuChiIDList;
        /**
         * Defaults to "1", so scoring counts as on unless the JSON sets another value.
         */
        public String isOpenPingFen = "1";
        public int isNeedVisitOnlyOnce = 1;
        public String CustomerAddCouldSelectDealerTypes;
        public int ForceShowFinishVisitWebView = 0;
        public int DisableSortByLocation = 0;
        public int DoorPhotoNoMatchedForceEnableContinue = 0;
        public String IsCheXiao;
        public String DisableOfflineListAndHideTabBar;
        @Nullable
        public String IsShowCurDateScore;
        /**
         * True only when the string converts to 1. 0 is the fallback, so a missing or non-numeric
         * value reads as off.
         */
        public boolean IsCheXiao(){
            return Utils.obj2int(IsCheXiao, 0) == 1;
        }
        public boolean IsShowCurDateScore(){
            return Utils.obj2int(IsShowCurDateScore, 0) == 1;
        }
        /**
         * Never returns null. A blank setting yields CM01_LesseeCM's default list. Otherwise the
         * comma-split list is returned, and if that list is empty the default list is used again.
         */
        public @NonNull List<String> getCustomerAddCouldSelectDealerTypeList(){
            if(TextUtils.isEmptyOrOnlyWhiteSpace(CustomerAddCouldSelectDealerTypes)){
                return CM01_LesseeCM.getCustomerAddCouldSelectDealerTypeDefaultList();
            }
            List<String> list = TextUtils.fastSplitWithNoEmptyItem(',', TextUtils.valueOfNoNull(CustomerAddCouldSelectDealerTypes));
            return list.isEmpty()?CM01_LesseeCM.getCustomerAddCouldSelectDealerTypeDefaultList():list;
        }
        public boolean isOpenPingFen()
        {
            // Uses fallback 1, unlike the other flags, so an unparseable value still counts as on.
            return Utils.obj2int(isOpenPingFen,1) == 1;
        }
        public boolean isNeedVisitOnlyOnce()
        {
            return isNeedVisitOnlyOnce == 1;
        }
        /**
         * If the value is absent or not a number, the answer follows the build flag
         * IS_DEV_FOR_BX_TGB. An explicit value decides on its own, and only one that converts to 1
         * gives true.
         */
        public boolean isDisableOfflineListAndHideTabBar()
        { return Utils.obj2int(DisableOfflineListAndHideTabBar,BuildConfig.IS_DEV_FOR_BX_TGB ? 1 : 0) == 1; }
        public boolean isDisableSortByLocation()
        { return DisableSortByLocation == 1; }
        public boolean isNeedForceShowFinishVisitWebView(){
            return Utils.obj2int(ForceShowFinishVisitWebView,0) == 1;
        }

        /**
         * Stays null when the JSON has no GPS key, and on every fallback instance, so callers must
         * null-check it.
         */
        @Nullable
        public GpsConfig GPS;
    }
    public static final String EXTRA_KEY_BOL_IS_ZHAN_SHOU_MODE = "isZhanShouMode";
    /**
     * Cache for getConfigObjectAsObject. Nothing in this class clears it, so later changes to the
     * ConfigObject column are not re-parsed on the same instance.
     */
    private ConfigObject mConfigObject;

    /**
     * Parses lazily and exactly once per instance, even on failure, because the fallback is cached
     * too. A blank column, a null parse result or any exception each yields a bare ConfigObject,
     * so the result is never null. A failure is logged with the raw JSON.
     */
    @NonNull
    public ConfigObject getConfigObjectAsObject(){
        if(mConfigObject == null) {
            try {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(getConfigObject())){
                    mConfigObject = new ConfigObject();
                }else {
                    mConfigObject = JsonUtils.fromJson(getConfigObject(), ConfigObject.class);
                }
                if (mConfigObject == null) mConfigObject = new ConfigObject();
            }catch (Exception ex){
                mConfigObject = new ConfigObject();
                LogEx.w("ConfigObjectAsObject", getConfigObject(), ex);
                // Only failures whose message mentions MalformedJsonException show a toast, and
                // the toast names this template.
                if(TextUtils.valueOfNoNull(ex.getMessage()).contains("MalformedJsonException")){
                    ToastEx.show(String.format("%s的ConfigObject长度超标", getWorkTemplateName()));
                }

            }
        }
        return mConfigObject;
    }

    /**
     * Triggers the lazy parse on first call. The result is the parsed config's IsCheXiao flag.
     */
    public boolean IsCheXiaoMode(){
        return getConfigObjectAsObject() != null && getConfigObjectAsObject().IsCheXiao();
    }

    /**
     * getPopRange never returns null, so the switch in the converter cannot throw here.
     */
    public String getCustormerCategoryKey(){
        String popRange = getPopRange();
        return convertPopRange2CustormerCategoryKey(popRange);
    }

    public String getIconURL(){
        return getValueNoNull("IconURL");
    }

    public void setIconURL(String value){
        setValue("IconURL", value);
    }

    public String getIsDelete(){
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value){
        setValue("IsDelete", value);
    }

    public String getIsEnabled(){
        return getValueNoNull("IsEnabled");
    }
    public void setIsEnabled(String value){
        setValue("IsEnabled", value);
    }
    public String getPopRange(){
        return getValueNoNull("PopRange");
    }

    public String getRemark(){
        return getValueNoNull("Remark");
    }
    public void setRemark(String value){
        setValue("Remark", value);
    }

    public String getSequence(){
        return getValueNoNull("Sequence");
    }
    public void setSequence(String value){
        setValue("Sequence", value);
    }
    public String getTID(){
        return getValueNoNull("TID");
    }
    public void setTID(String value){
        setValue("TID", value);
    }

    public String getWorkEndDate(){
        return getValueNoNull("WorkEndDate");
    }
    public void setWorkEndDate(String value){
        setValue("WorkEndDate", value);
    }

    public String getWorkStartDate(){
        return getValueNoNull("WorkStartDate");
    }
    public void setWorkStartDate(String value){
        setValue("WorkStartDate", value);
    }
    public String getWorkTemplateName(){
        return getValueNoNull("WorkTemplateName");
    }
    public void setWorkTemplateName(String value){
        setValue("WorkTemplateName", value);
    }

    public String getWorkTemplateTag(){
        return getValueNoNull("WorkTemplateTag");
    }
    public String getWorkTypeKey(){
        return getValueNoNull("WorkTypeKey");
    }
    public void setWorkTypeKey(String value){
        setValue("WorkTypeKey", value);
    }

    /**
     * For example, "02" gives "02" and "03" gives "01". Every other code, including "01", "04" and
     * unknown values, gives "". Passing null makes the Java string switch throw a
     * NullPointerException.
     */
    public static String convertPopRange2CustormerCategoryKey(@PopRange String popRange) {
        String customerCategoryKey;
        switch (popRange){
            case MS137_WorkTemplateEntity.PopRange_02_客户:
                customerCategoryKey = "02";
                break;
            case MS137_WorkTemplateEntity.PopRange_03_经销商:
                customerCategoryKey = "01";
                break;
            default:
                customerCategoryKey = "";
        }
        return customerCategoryKey;
    }

    /**
     * Decided only by the template name containing "展售", with no config column involved.
     */
    public boolean isZhanShouMode() {
        return getWorkTemplateName().contains("展售");
    }

    public static class DAO extends BaseEntityDao<MS137_WorkTemplateEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * The cache key is "WorkTypeKey" plus the TID, so TID "A1" gives "WorkTypeKeyA1" and a
         * null TID gives "WorkTypeKeynull". containsKey is checked rather than the value, so an
         * empty result from an earlier query is also served from the cache. Only enabled,
         * non-deleted rows are queried.
         */
        @WorkerThread
        public static String getWorkTypeKeyCached(String ms137TID) {
            String key = "WorkTypeKey" + ms137TID;
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key)){
                return WhenFullInitSyncThenAutoClearCache.get(key);
            }
            String workTypeKey = DBHelper.getStringByArgs("select WorkTypeKey\n" +
                        "from MS137_WorkTemplate\n" +
                        "where IsDelete = 0\n" +
                        "  and IsEnabled = 1\n" +
                        "  and TID = ?1\n" +
                        "LIMIT 1", new String[]{TextUtils.valueOfNoNull(ms137TID)});
            return WhenFullInitSyncThenAutoClearCache.put(key, workTypeKey);
        }

        /**
         * Counts via the SQL in R.string.sql_get_mali_count_by_ms137_id and treats any count above
         * zero as true.
         */
        public static boolean isHadMali(String ms137ID){
            return Utils.obj2int(DBHelper.getStringByArgs(R.string.sql_get_mali_count_by_ms137_id, new String[]{ms137ID})) > 0;
        }

        /**
         * Returns null when the TID has no enabled, non-deleted row.
         */
        @Nullable
        public MS137_WorkTemplateEntity getByMs137Id(String ms137ID){
            return super.getItemByArgs("select *\n" +
                            "from MS137_WorkTemplate\n" +
                            "where IsDelete = 0\n" +
                            "  and IsEnabled = 1\n" +
                            "  and TID = ?1;",
                    new String[]{ms137ID});
        }

        /**
         * Uses two cache entries: the role ID of the last query and the list itself. The current
         * datetime bound into the query is captured only on a miss, so a cached list is not
         * re-filtered as time passes. It is refreshed only when the role changes or the cache is
         * cleared.
         */
        public List<MS137_WorkTemplateEntity> getCurrentRoleWorkTemplateList(){
            String curRoleID = VSfaConfig.getCurrentRoleID();
            // android.text.TextUtils.equals treats two nulls as equal. A null current role
            // therefore matches a stored null role and can reuse the cached list.
            if(android.text.TextUtils.equals(curRoleID, (CharSequence) WhenFullInitSyncThenAutoClearCache.get("getCurrentRoleWorkTemplateList_getCurrentRoleID"))
                    && WhenFullInitSyncThenAutoClearCache.containsKey("getCurrentRoleWorkTemplateList")){
                return WhenFullInitSyncThenAutoClearCache.get("getCurrentRoleWorkTemplateList");
            }
            // The role ID is stored before the list. A later call compares against it, and the
            // list key must also be present for a cache hit.
            WhenFullInitSyncThenAutoClearCache.put("getCurrentRoleWorkTemplateList_getCurrentRoleID", curRoleID);
            return WhenFullInitSyncThenAutoClearCache.put("getCurrentRoleWorkTemplateList",
                    super.getListByArgs(R.string.sql_get_current_role_work_template_list,
                            new String[]{
                                    TextUtils.valueOfNoNull(curRoleID),
                                    VSfaInnerClock.getCurrentDateTime4DB()
                            }));
        }
    }

    /**
     * Nested GPS settings read from the GPS key of ConfigObject. The raw fields are strings, and
     * the getters convert them, using -1 when a value is missing or not a number.
     */
    public static class GpsConfig{
        String IsEnabled;
        public boolean IsEnabled(){
            // Only the exact string "1" counts as enabled, so " 1" or "true" read as off.
            return !TextUtils.isEmptyOrOnlyWhiteSpace(IsEnabled) && "1".equals(IsEnabled);
        }

        String VisitGpsSec;
        public int getVisitGpsTimeout(){
            return Utils.obj2int(VisitGpsSec, -1);
        }

        String VisitSec;
        public float getVisitPrecision(){
            // Converts VisitSec as an integer and widens it to float, returning -1 when unset.
            return Utils.obj2int(VisitSec, -1);
        }

        String VisitNoGPSType;
        /**
         * Possible results of getVisitNoGPSType. Any other value, including -1 when unset, matches
         * none of them.
         */
        public static final int TYPE_CAN_NOT_VISIT                = 1;//1-不允许拜访（无法定位直接锁定不允许拜访）
        public static final int TYPE_CAN_VISIT                    = 2;//2-允许拜访（无法定位依然可以带个灰色标记保持原地址）
        public static final int TYPE_CAN_VISIT_BY_TAKEPHOTO       = 3;//3-走拍照流程（无法定位时，需要到门店拍照，以门店地址作为最终的拜访地址）
        public int getVisitNoGPSType() {
            return Utils.obj2int(VisitNoGPSType, -1);
        }

        /** 无法定位被列入关爱对象 */
        String CusNoGPSKey;
        public int getCustomerNoGPSKey() {
            return Utils.obj2int(CusNoGPSKey, -1);
        }

        /** 离店时有效范围距离限制 */
        String VisitValidDistance;
        public float getVisitValidDistance() {
            // Same conversion as getVisitPrecision: an integer widened to float, or -1 when unset.
            return Utils.obj2int(VisitValidDistance, -1);
        }

        /** 离店无效范围动作 */
        String VisitInValidDistanceType;
        public int getVisitInValidDistanceType() {
            return Utils.obj2int(VisitInValidDistanceType, -1);
        }

        /** 是否对结束拜访进行定位 */
        String IsEndGpsEnabled;
        public boolean IsEndGpsEnabled() {
            // Same rule as IsEnabled(): true only for the exact string "1".
            return !TextUtils.isEmptyOrOnlyWhiteSpace(IsEndGpsEnabled) && "1".equals(IsEndGpsEnabled);//1是
        }

        /** 结束拜访时无法定位的后续动作 */
        int NoEndGPSType = 1;
        public int getNoEndGPSType() {
            return NoEndGPSType;
        }

        /** 无效地址的处理动作 */
        int NoEndValidDistanceType = 1;
        public int getNoEndValidDistanceType() {
            return NoEndValidDistanceType;
        }
    }

}
