/*
 * A row of the MS137_WorkTemplate table, read and written as strings through BaseEntity, with
 * constants for work type keys and pop range codes. The ConfigObject column holds JSON that
 * getConfigObjectAsObject parses once and caches. ConfigObject and GpsConfig expose that JSON's
 * fields and turn "1" flags and numeric strings into booleans and numbers with fallback values.
 * The nested DAO loads the templates for the current role at the current time through a SQL string
 * resource.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS137_WorkTemplateEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS137_WorkTemplate";
    /**
     * 计划拜访
     */
    public static final String WorkTypeKey_01_计划拜访 = "01";
    /**
     * 路线拜访
     */
    public static final String WorkTypeKey_02_路线拜访 = "02";
    /**
     * 日常工作
     */
    public static final String WorkTypeKey_03_日常工作 = "03";
    /**
     * 检核
     */
    public static final String WorkTypeKey_04_检核 = "04";
    /**
     * 随访
     */
    public static final String WorkTypeKey_05_随访 = "05";
    /**
     * 配送
     */
    public static final String WorkTypeKey_06_配送 = "06";
    /**
     * 补访
     */
    public static final String WorkTypeKey_07_补访 = "07";
    /**
     * 全部拜访
     */
    public static final String WorkTypeKey_08_全部拜访 = "08";
    /**
     * 任务拜访
     */
    public static final String WorkTypeKey_09_任务拜访 = "09";

    /**
     * 01-无；02-客户；03-经销商；04-全部；
     */
    public static final String PopRange_01_无 = "01";
    /**
     * Pop range codes read by getCustormerCategoryKey. 02 and 03 each map to a category key; 01,
     * 04 and any other value map to "".
     */
    public static final String PopRange_02_客户 = "02";
    public static final String PopRange_03_经销商 = "03";
    public static final String PopRange_04_全部 = "04";

    /**
     * Filled by the first successful getConfigObjectAsObject call and reused after that.
     */
    @Nullable
    private ConfigObject mConfigObject;

    public String getPopRange() {
        return getValueNoNull("PopRange");
    }

    public void setPopRange(String value) {
        setValue("PopRange", value);
    }

    /**
     * @return 该工作模版对应的json格式的配置
     */
    public String getConfigObject() {
        return getValueNoNull("ConfigObject");
    }

    /**
     * @return 该工作模版对应的配置
     */
    @Nullable
    public ConfigObject getConfigObjectAsObject(){
        if(mConfigObject==null) {
            // A blank column gives an empty ConfigObject instead of null. A null result from
            // fromJson is not cached, so the next call parses again.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getConfigObject())) {
                mConfigObject = new ConfigObject();
            } else {
                mConfigObject = JsonUtils.fromJson(getConfigObject(), ConfigObject.class);
            }
        }
        return mConfigObject;
    }

    /**
     * Maps the pop range to a category key. For example, "02" returns "02", "03" returns "01", and
     * "01", "04" or "" return "".
     */
    public String getCustormerCategoryKey(){
        //noinspection ConstantConditions
        switch (getPopRange()) {
            case MS137_WorkTemplateEntity.PopRange_02_客户: return "02";
            case MS137_WorkTemplateEntity.PopRange_03_经销商: return "01";
            default: return "";
        }
    }

    public String getIconURL() {
        return getValueNoNull("IconURL");
    }

    public void setIconURL(String value) {
        setValue("IconURL", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getIsEnabled() {
        return getValueNoNull("IsEnabled");
    }

    public void setIsEnabled(String value) {
        setValue("IsEnabled", value);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String value) {
        setValue("Remark", value);
    }

    public String getSequence() {
        return getValueNoNull("Sequence");
    }

    public void setSequence(String value) {
        setValue("Sequence", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public String getWorkEndDate() {
        return getValueNoNull("WorkEndDate");
    }

    public void setWorkEndDate(String value) {
        setValue("WorkEndDate", value);
    }

    public String getWorkStartDate() {
        return getValueNoNull("WorkStartDate");
    }

    public void setWorkStartDate(String value) {
        setValue("WorkStartDate", value);
    }

    public String getWorkTemplateName() {
        return getValueNoNull("WorkTemplateName");
    }

    public void setWorkTemplateName(String value) {
        setValue("WorkTemplateName", value);
    }

    public String getWorkTypeKey() {
        return getValueNoNull("WorkTypeKey");
    }

    public void setWorkTypeKey(String value) {
        setValue("WorkTypeKey", value);
    }

    /**
     * Fields are filled from the ConfigObject JSON by name. The string flags are read through the
     * helper methods below.
     */
    public static class ConfigObject {
        @Nullable
        public List<String> HuChiIDList;
        public String IsCheXiao;
        public String DefaultSearchRadius;
        /**
         * Preset radii offered by the nearby-customer settings screen. They replace that screen's
         * defaults only when the list is non-empty.
         */
        @Nullable
        public List<String> SearchRadius;
        @Nullable
        public GpsConfig GPS;
        //是否显示当日得分
        public @Nullable String IsShowCurDateScore;

        public boolean IsCheXiao() {
            // True only when the value converts to 1. A null value falls back to 0, giving false.
            return Utils.obj2int(IsCheXiao, 0)==1;
        }

        //是否显示当日得分
        public boolean IsShowCurDateScore() {
            return Utils.obj2int(IsShowCurDateScore, 0)==1;
        }
    }

    /**
     * Fields are filled from the GPS part of the config JSON. The getters convert the strings,
     * using -1 as the fallback passed to obj2int.
     */
    public static class GpsConfig {
        String VisitGpsSec;//GPS有效判定秒数
        String CusNoGPSKey; //缺少GPS处理方式key

        //拜访无经纬度处理方式
        String VisitNoGPSType;


        //门店范围定位精度限制
        String VisitSec;

        //有效距离
        String VisitValidDistance;

        //门店范围不在有效距离
        String VisitInValidDistanceType;

        String IsEnabled;

        //处理方式:1-不允许拜访；2-可以拜访；3-拍照拜访
        public static final int TYPE_CAN_NOT_VISIT = 1;
        public static final int TYPE_CAN_VISIT = 2;
        public static final int TYPE_CAN_VISIT_BY_TAKEPHOTO = 3;

        //是否启用GPS
        public boolean IsEnabled() {
            // Only the exact string "1" enables GPS. " 1" or "01" do not.
            return !TextUtils.isEmptyOrOnlyWhiteSpace(IsEnabled) && "1".equals(IsEnabled);
        }

        //缺少GPS处理方式
        public int getCustomerNoGPSKey() {
            return Utils.obj2int(CusNoGPSKey, -1);
        }

        //GPS有效判定秒数
        public int getVisitGpsTimeout() {
            return Utils.obj2int(VisitGpsSec, -1);
        }

        //门店范围不在有效距离处理方式
        public int getVisitInValidDistanceType() {
            return Utils.obj2int(VisitInValidDistanceType, -1);
        }

        //拜访无经纬度处理方式
        public int getVisitNoGPSType() {
            return Utils.obj2int(VisitNoGPSType, -1);
        }

        //门店范围定位精度限制
        public float getVisitPrecision() {
            // The value is converted as an int and then widened, so the result is a whole number
            // or -1.
            return Utils.obj2int(VisitSec, -1);
        }

        //有效距离
        public float getVisitValidDistance() {
            return Utils.obj2int(VisitValidDistance, -1);
        }
    }

    public static class DAO extends BaseEntityDao<MS137_WorkTemplateEntity> {
        public DAO(Context context) {
            super(context);
        }

        public List<MS137_WorkTemplateEntity> getCurrentRoleWorkTemplateList(){
            // The role ID and the current date-time in database format are bound in that order to
            // the SQL resource's arguments.
            return super.getListByArgs(R.string.sql_get_current_role_work_template_list,
                    TextUtils.valueOfNoNull(VSfaConfig.getCurrentRoleID()),
                    VSfaInnerClock.getCurrentDateTime4DB());
        }
    }
}
