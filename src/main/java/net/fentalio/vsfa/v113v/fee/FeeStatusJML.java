/*
 * Turns a status code into display text, preferring the value stored for this class's key in the
 * system key table and falling back to a fixed switch. The twelve codes are zero-padded two-digit
 * strings, so "5" matches no case where "05" does.
 */
package net.fentalio.vsfa.v113v.fee;

import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;

public class FeeStatusJML {
    public static final String FeeStatus_01_已提报待审核 = "01";//已提报待审核
    public static final String FeeStatus_02_未审核 = "02";
    public static final String FeeStatus_03_不合格 = "03";
    public static final String FeeStatus_04_未生效 = "04";
    public static final String FeeStatus_05_已生效 = "05";
    public static final String FeeStatus_06_已取消 = "06";//已取消
    public static final String FeeStatus_07_已终止 = "07";
    public static final String FeeStatus_08_已过期 = "08";
    public static final String FeeStatus_09_待激活 = "09";
    public static final String FeeStatus_10_初审通过 = "10";
    public static final String FeeStatus_11_待所长审核 = "11";
    public static final String FeeStatus_12_待渠道审核 = "12";


    public static String getFeeStatusDisplayName(String value) {
        // A null code becomes the string "null" here, so it neither throws nor matches any case.
        String result = getMap().get(String.valueOf(value));
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(result)) {
            return result;
        }
        // A code that the table lacks and that has no case below reaches the default branch and
        // comes back as the unknown prefix plus the value.
        switch (String.valueOf(value)) {
            case FeeStatus_01_已提报待审核:
                return "已提报待审核";
            case FeeStatus_02_未审核:
                return "未审核";
            case FeeStatus_03_不合格:
                return "不合格";
            case FeeStatus_04_未生效:
                return "未生效";
            case FeeStatus_05_已生效:
                return "已生效";
            case FeeStatus_06_已取消:
                return "已取消";
            case FeeStatus_07_已终止:
                return "已终止";
            case FeeStatus_08_已过期:
                return "已过期";
            default:
                return "未知" + value;
        }
    }

    /**
     * Each status class reads its own table key, so the same code, such as "05", can show
     * different text in each class.
     */
    public static Map<String, String> getMap() {
        return SCM03_SystemKey.getKeyValues("C088");
    }
}
