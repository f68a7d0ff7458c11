/*
 * Defines status codes "01" to "06" as string constants and maps each code to its display text.
 */
package net.fentalio.vsfa.v125v.youjiangpaifa;

import net.fentalio.framework.utils.TextUtils;

public class YouJiangPaiFaStatus
{
    public static final String Status_01_已申请 = "01";
    public static final String Status_02_已审核 = "02";
    public static final String Status_03_已执行 = "03";
    public static final String Status_04_已完成 = "04";
    public static final String Status_05_审核不合格 = "05";
    public static final String Status_06_执行不合格 = "06";

    /**
     * A null status is matched as an empty string. Any code not listed returns a fixed prefix
     * followed by the original argument, so a null argument yields that prefix followed by "null".
     */
    public static CharSequence getStatusDisplayName(String status)
    {
        switch (TextUtils.valueOfNoNull(status))
        {
            case YouJiangPaiFaStatus.Status_01_已申请:return "已申请";
            case YouJiangPaiFaStatus.Status_02_已审核:return "已审核";
            case YouJiangPaiFaStatus.Status_03_已执行:return "已执行";
            case YouJiangPaiFaStatus.Status_04_已完成:return "已完成";
            case YouJiangPaiFaStatus.Status_05_审核不合格:return "审核不合格";
            case YouJiangPaiFaStatus.Status_06_执行不合格:return "执行不合格";
            default:return "未知"+status;
        }
    }
}
