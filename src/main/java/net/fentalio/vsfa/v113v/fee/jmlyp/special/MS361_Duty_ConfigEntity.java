/*
 * Reads the configuration JSON for the current duty and answers two questions from it. Whether
 * visits should be reminded is cached until the shared cache is cleared; whether adding a special
 * fee is enabled is queried on every call.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import android.content.Context;

import androidx.annotation.Nullable;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class MS361_Duty_ConfigEntity extends BaseEntity {
    public final static String TABLE_NAME = "MS361_Duty_Config";
    public String getConfigJson() {
        return getValueNoNull("ConfigJson");
    }
    public void setConfigJson(String newValue) {
        setValue("ConfigJson", newValue);
    }

    public String getDutyKey() {
        return getValueNoNull("DutyKey");
    }
    public void setDutyKey(String newValue) {
        setValue("DutyKey", newValue);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String newValue) {
        setValue("IsDelete", newValue);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String newValue) {
        setValue("TID", newValue);
    }


    public static class DutyConfig {
        String IsRemindVisit;
        String FeeSpecialType;
        public boolean getIsRemindVisit(){
            // Returns true only when IsRemindVisit converts to the integer 1; "0" or "2", for
            // example, gives false.
            return 1 == Utils.obj2int(IsRemindVisit);
        }
    }

    public static class DAO extends BaseEntityDao<MS361_Duty_ConfigEntity> {
        public DAO(Context context) {
            super(context);
        }

        @Nullable
        public static DutyConfig getCurrentDutyConfig() {
            // Fetches ConfigJson from the undeleted row whose DutyKey is the current duty id; the
            // parsed result is returned as is, and callers treat null as having no configuration.
            String data = DBHelper.getStringByArgs("" +
                    "select ConfigJson\n" +
                    "from MS361_Duty_Config\n" +
                    "where IsDelete = 0\n" +
                    "  and DutyKey = ?1\n"
                    , VSfaConfig.getCurrentDutyId());
            return JsonUtils.fromJson(data, DutyConfig.class);
        }

        public static boolean isCurrentDutyNeedRemindVisitCached() {
            // Memoises the answer in WhenFullInitSyncThenAutoClearCache under this key, so the
            // config is read once per cache lifetime; a missing config yields false, and that
            // false is cached too.
            if (WhenFullInitSyncThenAutoClearCache.containsKey("isCurrentDutyNeedRemindVisitCached")) {
                return (boolean) WhenFullInitSyncThenAutoClearCache.get("isCurrentDutyNeedRemindVisitCached");
            }
            DutyConfig dutyConfig = getCurrentDutyConfig();
            return (boolean) WhenFullInitSyncThenAutoClearCache.put("isCurrentDutyNeedRemindVisitCached", dutyConfig != null && dutyConfig.getIsRemindVisit());
        }

        public static boolean isCurrentDutyEnableAddSpecialFee() {
            // Not cached, so each call re-reads and re-parses the config; returns true only when
            // FeeSpecialType contains non-whitespace text.
            DutyConfig dutyConfig = getCurrentDutyConfig();
            return dutyConfig != null && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(dutyConfig.FeeSpecialType);
        }
    }

}
