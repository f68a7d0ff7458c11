/*
 * Resolves a status code to text, first from the system key table under this class's key and
 * otherwise from a switch over the codes that have a case.
 */
package net.fentalio.vsfa.v113v.fee;

import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;

public class FeeStatusJXPJ {
    public static final String FeeStatus_01_新增待审 = "01";//新增待审
    public static final String FeeStatus_02_预审通过 = "02";//预审通过
    public static final String FeeStatus_03_审核通过 = "03";//审核通过
    public static final String FeeStatus_04_审核不通过 = "04";//审核不通过
    public static final String FeeStatus_05_已终止 = "05";//已终止
    public static final String FeeStatus_06_取消申请 = "06";//取消申请
    public static final String FeeStatus_07_预审不通过 = "07";//预审不通过
    public static final String FeeStatus_08_退回待提交审核 = "08";//退回待提交审核
    public static final String FeeStatus_09_作废 = "09";//作废
    public static final String FeeStatus_10_挂起 = "10";//挂起

    public static String getFeeStatusDisplayName(String value) {
        // A null value is looked up as "null"; a blank table entry is treated as missing, and the
        // switch decides.
        String result = getMap().get(String.valueOf(value));
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(result)) {
            return result;
        }
        switch (String.valueOf(value)) {
            case FeeStatus_01_新增待审:
                return "新增待审";
            case FeeStatus_02_预审通过:
                return "预审通过";
            case FeeStatus_03_审核通过:
                return "审核通过";
            case FeeStatus_04_审核不通过:
                return "审核不通过";
            case FeeStatus_05_已终止:
                return "已终止";
            case FeeStatus_06_取消申请:
                return "取消申请";
            // A code with no case returns the unknown prefix with the code, so "11" gives "未知11".
            default:
                return "未知" + value;
        }
    }

    /**
     * The key differs from the other status classes, so one code string may display differently in
     * each of them.
     */
    public static Map<String, String> getMap() {
        return SCM03_SystemKey.getKeyValues("C134");
    }
}
