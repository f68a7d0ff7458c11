/*
 * Source-only annotation that groups the review status codes, stored as two-digit strings. "00"
 * has no button in the search dialog.
 */
package net.fentalio.vsfa.v122v.account;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

//状态(00:待初审,01:待审核,02:初审通过,03:审核通过,04:审核不通过)
@Retention(RetentionPolicy.SOURCE)
public @interface AccountAddRecordStatus {
    String STATUS_00_NEW_FIRST = "00";
    String STATUS_01_NEW = "01";
    String STATUS_02_PASS1 = "02";
    String STATUS_03_PASS2 = "03";
    String STATUS_04_NO_PASS = "04";
}
