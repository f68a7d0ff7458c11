/*
 * Turns a stored approval status code into the label shown to users, mapping several codes to the
 * same label where they mean the same state.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import net.fentalio.framework.utils.TextUtils;

public class ScheduleApprovalStatus
{
    public static final String ApprovalStatus_0_待审核 = "0";
    public static final String ApprovalStatus_0_3_待审核 = "0,3";
    public static final String ApprovalStatus_1_审核通过 = "1";
    public static final String ApprovalStatus_2_审核不通过 = "2";
    public static final String ApprovalStatus_3_修改待审核 = "3";
    public static final String ApprovalStatus_4_废弃 = "4";

    public static CharSequence getStatusDisplayName(String status)
    {
        // A switch on a null String throws NullPointerException, so the value goes through
        // valueOfNoNull first.
        switch (TextUtils.valueOfNoNull(status))
        {
            // Both the single code 0 and the combined filter value 0,3 read as pending.
            case ApprovalStatus_0_待审核:
            case ApprovalStatus_0_3_待审核:
                return "待审核";
            case ApprovalStatus_1_审核通过:
                return "通过";
            case ApprovalStatus_2_审核不通过:
                return "不通过";
            case ApprovalStatus_3_修改待审核:
                return "修改待审核";
            case ApprovalStatus_4_废弃:
                return "废弃";
            default:
                // An unrecognised code is appended to the unknown label, so the raw value stays
                // visible.
                return "未知"+status;
        }
    }
}
