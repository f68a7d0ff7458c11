/*
 * Turns a review status code into its display label. The search dialog uses it for its radio
 * button captions.
 */
package net.fentalio.vsfa.v122v.account;

import androidx.annotation.Nullable;

import net.fentalio.framework.utils.TextUtils;

public class AccountAddRecordStatusName {

    //状态(00:待初审,01:待审核,02:初审通过,03:审核通过,04:审核不通过)
    public static String getByKey(@Nullable String accountAddRecordStatus) {
        final String accountStatus4ChineseChar = TextUtils.valueOfNoNull(accountAddRecordStatus);
        switch (accountStatus4ChineseChar) {
            case AccountAddRecordStatus.STATUS_00_NEW_FIRST:
                return "待初审";
            case AccountAddRecordStatus.STATUS_01_NEW:
                return "待审核";
            case AccountAddRecordStatus.STATUS_02_PASS1:
                return "初审通过";
            case AccountAddRecordStatus.STATUS_03_PASS2:
                return "审核通过";
            case AccountAddRecordStatus.STATUS_04_NO_PASS:
                return "审核不通过";
            default:
                // Unknown codes return a fixed prefix plus the raw argument rather than the
                // normalized one, so a null input shows as the text null.
                return "未知状态" + accountAddRecordStatus;
        }
    }


}
