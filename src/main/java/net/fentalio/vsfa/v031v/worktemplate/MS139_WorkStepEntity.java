/*
 * A row of the MS139_WorkStep table, read through BaseEntity. Its Config column holds JSON that
 * getConfig parses once into WorkStepConfig and caches. A blank column or a parse exception yields
 * a default WorkStepConfig. The nested DAO lists steps for a work step key.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class MS139_WorkStepEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS139_WorkStep";

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String value) {
        setValue("Remark", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public String getWorkStepKey() {
        return getValueNoNull("WorkStepKey");
    }

    public String getWorkStepTypeKey() {
        return getValueNoNull("WorkStepTypeKey");
    }

    /**
     * Cache for getConfig. Once set, it is returned without reading the column again.
     */
    private WorkStepConfig mWorkStepConfig =null;
    @NonNull
    public WorkStepConfig getConfig(){
        if(mWorkStepConfig!=null){
            return mWorkStepConfig;
        }
        String json = getValueNoNull("Config");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json)){
            return mWorkStepConfig = new WorkStepConfig();
        } else {
            try {
                // On an exception, the raw JSON is logged and a default config is cached, so
                // parsing is not retried.
                return mWorkStepConfig = JsonUtils.fromJson(json, WorkStepConfig.class);
            }catch (Exception ex){
                LogEx.e(TABLE_NAME, "getConfig", json, ex);
                return mWorkStepConfig = new WorkStepConfig();
            }
        }
    }

    /**
     * A default instance has ModeKey null and IsShowQuickSearchBar 0, so both helpers below return
     * false.
     */
    public static class WorkStepConfig{
        //操作方式:02-选填
        public String ModeKey;
        public int IsShowQuickSearchBar;

        public boolean isOptionalCollect() {
            // Calling equals on the constant keeps a null ModeKey from throwing. Only "02" counts
            // as optional.
            return "02".equals(ModeKey);
        }
        public boolean isShowQuickSearchBar() {
            // Only 1 shows the search bar; 0 or any other value hides it.
            return IsShowQuickSearchBar == 1;
        }
    }
    public static class DAO extends BaseEntityDao<MS139_WorkStepEntity> {
        public DAO(Context context) {
            super(context);
        }

        public List<MS139_WorkStepEntity> get(String WorkStepKey) {
            // The key is the only argument bound to the work step SQL resource.
            return super.getListByArgs(R.string.sql_get_work_steps, WorkStepKey);
        }
    }
}
