/*
 * Wraps a MS139_WorkStep row and turns its Config JSON column into a WorkStepConfig. The parse
 * happens lazily in getConfig and is cached per instance. Flag getters on WorkStepConfig convert
 * stored ints to booleans, mostly true only for 1. getFilterMode falls back to build flags and the
 * AI OCR setting when no mode is configured. The DAO loads the steps of one work template by its
 * TID.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;

/**
 * 对应表名：MS139_WorkStep  <br/>
 */
public class MS139_WorkStepEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS139_WorkStep";

    /**
     * Filled on the first getConfig call and never reset in this class.
     */
    private WorkStepConfig mWorkStepConfig = null;

    public MS139_WorkStepEntity() {
        super();
    }

    public String getTID(){
        return getValueNoNull("TID");
    }
    public void setTID(String value){
        setValue("TID", value);
    }

    public String getWorkStepKey(){
        return getValueNoNull("WorkStepKey");
    }

    public String getWorkStepTypeKey(){
        return getValueNoNull("WorkStepTypeKey");
    }

    /**
     * True only for step type "02" when Back2CprNow is blank or absent. Calling it triggers the
     * lazy Config parse.
     */
    public boolean IsCprNeedShowAsCprSet()
    {
        return "02".equals(getWorkStepTypeKey()) && TextUtils.isEmptyOrOnlyWhiteSpace(getConfig().Back2CprNow);
    }

    public static class WorkStepConfig {
        public String ModeKey;
        /** "02"→2，"03"→3，其余→1 */
        public int getModeKey() {
            switch (TextUtils.valueOfNoNull(ModeKey)) {
                case "02":
                    return 2;
                case "03":
                    return 3;
                case "01":
                default:
                    return 1;
            }
        }
        public String Back2CprNow;
        public String FinishVisitWebViewUrl;
        /** 是否必须要填写备注，0：否，1：是*/
        public int FinishVisitNoteRequired = 0;
        /** 是否启用该功能，0：否，1：是*/
        public int EnableFinishVisitWebView = 0;
        /** 默认将所有分组全部展开，0：否，1：是*/
        public int DefaultExpandAllGroup = 0;

        /**
         * No initializer, so this and IsShowQuickSearchBar are 0, and read as off, unless the JSON
         * supplies 1.
         */
        public int isShowMaLiTopBar;
        public boolean isShowMaLiTopBar()
        {
            return isShowMaLiTopBar == 1;
        }

        public int IsShowQuickSearchBar;
        public boolean isShowQuickSearchBar()
        {
            return IsShowQuickSearchBar == 1;
        }
        public static final String FILTER_MODE_HAD_VALUE_ONLY = "HadValueOnly";
        public static final String FILTER_MODE_DROP_DOWN_MORE = "DropDownMore";

        public String FilterMode;
        /**
         * Checks run in order: an explicitly configured mode always wins. Next, either JMLMP build
         * flag forces HadValueOnly. Only then does the AI OCR setting choose DropDownMore;
         * otherwise HadValueOnly is returned.
         */
        public String getFilterMode(){
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(FilterMode)){
                return FilterMode;
            }
            if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS){
                return FILTER_MODE_HAD_VALUE_ONLY;
            }
            return AI_OCR_Manager.isEnableAiOcrAndDisableAllMaLiItem() ? FILTER_MODE_DROP_DOWN_MORE : FILTER_MODE_HAD_VALUE_ONLY;
        }

        private int isEnableEditCustomerOnline = 0;
        public boolean isEnableEditCustomerOnline()
        {
            return isEnableEditCustomerOnline == 1;
        }

        public boolean isEnableFinishVisitWebView()
        {
            return EnableFinishVisitWebView == 1;
        }

        public boolean isDefaultExpandAllGroup()
        {
            return DefaultExpandAllGroup == 1;
        }

        public boolean isFinishVisitNoteRequired()
        {
            return FinishVisitNoteRequired==1;
        }

        private int isCprSetDefaultExpandAllGroup = 0;
        public boolean isCprSetDefaultExpandAllGroup()
        {
            return isCprSetDefaultExpandAllGroup == 1;
        }

        /**
         * Starts at 1, so isNoDeliveryTaskNoDeliveryTab is true for a blank or failed config. The
         * other flags default to false.
         */
        private int NoDeliveryTaskNoDeliveryTab = 1;
        public boolean isNoDeliveryTaskNoDeliveryTab()
        {
            return NoDeliveryTaskNoDeliveryTab == 1;
        }
    }

    /**
     * Never returns null. A blank column, a null parse result or a thrown exception each yield a
     * bare WorkStepConfig. That instance is cached, so a broken Config is parsed and logged only
     * once per entity.
     */
    public @NonNull WorkStepConfig getConfig() {
        if(mWorkStepConfig != null) return mWorkStepConfig;
        String configAsString = getValueNoNull("Config");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(configAsString)){
            mWorkStepConfig = new WorkStepConfig();
            return mWorkStepConfig;
        }
        try {
            mWorkStepConfig = JsonUtils.fromJson(configAsString, WorkStepConfig.class);
            if (mWorkStepConfig == null) mWorkStepConfig = new WorkStepConfig();
        }catch (Exception ex){
            LogEx.e(TABLE_NAME, "getConfig", configAsString, ex);
            mWorkStepConfig = new WorkStepConfig();
        }
        return mWorkStepConfig;
    }

    public static class DAO extends BaseEntityDao<MS139_WorkStepEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Binds ms137TID as the only argument of the query in R.string.sql_get_work_steps_v201026.
         */
        public List<MS139_WorkStepEntity> get(String ms137TID) {
            return super.getListByArgs(R.string.sql_get_work_steps_v201026,
                    new String[]{ms137TID});
        }
    }
}
