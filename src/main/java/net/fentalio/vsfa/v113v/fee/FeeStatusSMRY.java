/*
 * Reuses FeeStatusBX's status codes but reads a separate key table and has its own fallback texts,
 * where code 04 reads differently from FeeStatusBX.
 */
package net.fentalio.vsfa.v113v.fee;

import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;

public class FeeStatusSMRY extends FeeStatusBX {
    /**
     * Static methods hide the parent's, so the text shown depends on the class named at the call,
     * not on any instance.
     */
    public static String getFeeStatusDisplayName(String value) {
        String result = getMap().get(String.valueOf(value));
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(result)) {
            return result;
        }
        switch (String.valueOf(value)) {
            case FeeStatusBX.FeeStatus_01_待审核:
                return "待审核";
            case FeeStatusBX.FeeStatus_02_市场审核不通过:
                return "不通过";
            case FeeStatusBX.FeeStatus_03_市场审核通过:
                return "通过";
            case FeeStatusBX.FeeStatus_04_部长审核不通过:
                return "总部不通过";
            case FeeStatusBX.FeeStatus_05_活动:
                return "活动";
            case FeeStatusBX.FeeStatus_06_已完结:
                return "已完结";
            case FeeStatusBX.FeeStatus_07_闭店终止:
                return "闭店终止";
            case FeeStatusBX.FeeStatus_08_不合格终止:
                return "不合格终止";
            case FeeStatusBX.FeeStatus_09_提前终止:
                return "提前终止";
            default:
                return "未知" + value;
        }
    }

    /**
     * Only this class's display method uses this key; FeeStatusBX.getFeeStatusDisplayName still
     * reads its own table.
     */
    public static Map<String, String> getMap() {
        return SCM03_SystemKey.getKeyValues("C124_SMRY_TEMP");
    }
}
