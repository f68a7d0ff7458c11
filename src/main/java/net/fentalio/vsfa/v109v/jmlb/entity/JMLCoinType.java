package net.fentalio.vsfa.v109v.jmlb.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Groups the coin-type code strings as constants of a source-retained annotation. The annotation
 * is discarded after compilation, but its constants remain ordinary compile-time strings.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface JMLCoinType {
    /** 旧的余额 */
    String COIN_TYPE_01_OLD = "01";
    /** 新的余额汇总 */
    String COIN_TYPE_02_NEW_SUMMARY = "02";
    /** 我的内圈 */
    String COIN_TYPE_03_INNER = "03";
    /** 我的外圈 */
    String COIN_TYPE_04_OUTER = "04";
    /** 我的储备金 */
    String COIN_TYPE_05_CHUBEIJIN = "05";
}
