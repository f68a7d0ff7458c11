/*
 * Maps a status code string to display text: the system key table under this class's key is tried
 * first, and a built-in switch over the nine codes declared here is the fallback.
 */
package net.fentalio.vsfa.v113v.fee;

import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;

public class FeeStatusBX {
    public static final String FeeStatus_01_待审核 = "01";//待审核
    public static final String FeeStatus_02_市场审核不通过 = "02";//市场审核不通过
    public static final String FeeStatus_03_市场审核通过 = "03";//市场审核通过
    public static final String FeeStatus_04_部长审核不通过 = "04";//部长审核不通过
    public static final String FeeStatus_05_活动 = "05";//活动
    public static final String FeeStatus_06_已完结 = "06";//已完结
    public static final String FeeStatus_07_闭店终止 = "07";//闭店终止
    public static final String FeeStatus_08_不合格终止 = "08";//不合格终止
    public static final String FeeStatus_09_提前终止 = "09";//提前终止

    public static String getFeeStatusDisplayName(String value) {
        // String.valueOf turns a null value into "null", so a null code is looked up under that
        // key and, if absent, ends as "未知null" in the default branch.
        String result = getMap().get(String.valueOf(value));
        // A table entry that is empty or only whitespace counts as missing, so the switch text is
        // used instead.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(result)) {
            return result;
        }
        switch (String.valueOf(value)) {
            case FeeStatus_01_待审核:
                return "待审核";
            case FeeStatus_02_市场审核不通过:
                return "不通过";
            case FeeStatus_03_市场审核通过:
                return "通过";
            case FeeStatus_04_部长审核不通过:
                return "部长审核不通过";
            case FeeStatus_05_活动:
                return "活动";
            case FeeStatus_06_已完结:
                return "已完结";
            case FeeStatus_07_闭店终止:
                return "闭店终止";
            case FeeStatus_08_不合格终止:
                return "不合格终止";
            case FeeStatus_09_提前终止:
                return "提前终止";
            default:
                // Unmatched codes return the unknown prefix followed by the raw value, so "99"
                // gives "未知99".
                return "未知" + value;
        }
    }

    /**
     * This method is static, so FeeStatusSMRY's getMap hides it rather than overriding it; calls
     * made through FeeStatusBX always read this key.
     */
    public static Map<String, String> getMap() {
        return SCM03_SystemKey.getKeyValues("C124");
    }
}
