/*
 * Lists the three award type codes, "01" to "03", that MS125_AwardCardEntity.getAwardTypeName
 * turns into labels.
 */
package net.fentalio.vsfa.v116v.ticket;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept only in source, so it serves lint checks on String values; at runtime any string can still
 * be passed.
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({
        AwardTypeKeyEnum.AWARD_TYPE_KEY_01_兑钱,
        AwardTypeKeyEnum.AWARD_TYPE_KEY_02_兑货,
        AwardTypeKeyEnum.AWARD_TYPE_KEY_03_加币兑货,
})
public @interface AwardTypeKeyEnum {
    String AWARD_TYPE_KEY_01_兑钱 = "01";
    String AWARD_TYPE_KEY_02_兑货 = "02";
    String AWARD_TYPE_KEY_03_加币兑货 = "03";
}
