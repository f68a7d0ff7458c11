/*
 * Reads per-person configuration values from CM56_PersonCM for the last logged-in person.
 * getString loads all of that person's CMKey/CMValue pairs into one map, cached under the category
 * key in WhenFullInitSyncThenAutoClearCache. The typed getters and default variants are built on
 * top of it, and with no login record every lookup yields an empty string.
 */
package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;

import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

/**
 * 拜访人员个性化配置
 */

public class CM56_PersonCM {
    private static final String CM_KEY_CATEGORY = "CM56";


    public static boolean getBool(String key) {
        // True only when the value parses to 1, such as "1"; "0" or "2" give false.
        return Utils.obj2int(getString(key)) == 1;
    }

    public static boolean getBool(String key, boolean defaultValue) {
        // A blank stored value is replaced by "1" or "0" from defaultValue before parsing.
        return Utils.obj2int(getString(key, defaultValue ? "1" : "0")) == 1;
    }

    public static double getDouble(String key, double defaultValue) {
        // Empty text from getString goes to obj2double with defaultValue as its fallback.
        return Utils.obj2double(getString(key), defaultValue);
    }

    public static @NonNull
    String getString(String key, String defaultValue) {
        String s = getString(key);
        return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(s) ? s : defaultValue;
    }

    public static @NonNull
    String getString(String key) {
        // Without a login record there is no person ID to query, so empty text is returned and
        // nothing is cached.
        if (VSfaConfig.getLastLoginEntity() == null) return "";

        Map<String, String> result;
        if (WhenFullInitSyncThenAutoClearCache.containsKey(CM_KEY_CATEGORY)) {
            result = (Map<String, String>) WhenFullInitSyncThenAutoClearCache.get(CM_KEY_CATEGORY);
        } else {
            result = WhenFullInitSyncThenAutoClearCache.put(CM_KEY_CATEGORY, DBHelper.getStringMap(DBHelper.getCursorByArgs("" +
                            "SELECT DISTINCT CMKey, CMValue\n" +
                            "FROM CM56_PersonCM\n" +
                            "WHERE IsDelete = 0\n" +
                            "  AND PersonID = ?1",
                    new String[]{VSfaConfig.getLastLoginEntity().getPersonID()})));
        }

        // Missing keys pass through valueOfNoNull rather than coming back as null.
        return TextUtils.valueOfNoNull(result.get(key));
    }
}
