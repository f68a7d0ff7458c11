/*
 * Resolves order status keys to display names from the system key table. It reads category S244
 * when CM01_LesseeCM.isEnableV5() is true and C051 otherwise. The constants are the two-digit
 * codes used as lookup keys.
 */
package net.fentalio.vsfa.v002v.entity;

import java.util.Map;

import net.fentalio.framework.utils.TextUtils;

public class C051 {
    public static final String ORDER_TYPE_KEY_01_DaiZhiPai = "01";
    public static final String ORDER_TYPE_KEY_02_DaiZhiPaiPeiSong = "02";
    public static final String ORDER_TYPE_KEY_03_DaiPeiSong = "03";
    public static final String ORDER_TYPE_KEY_04_YiPeiSong = "04";
    public static final String ORDER_TYPE_KEY_05_TuiDanDaiShenHe = "05";
    public static final String ORDER_TYPE_KEY_06_YiZuoFei = "06";
    public static final String ORDER_TYPE_KEY_07_DaiQueRen = "07";

    private static Map<String, String> getOrderStatusKeyAndNameMap() {
        return CM01_LesseeCM.isEnableV5() ? SCM03_SystemKey.getKeyValues("S244") : SCM03_SystemKey.getKeyValues("C051");
    }

    /**
     * A missing or blank name yields a fixed prefix followed by the status normalized with
     * valueOfNoNull, so the result is never blank.
     */
    public static String getOrderStatusName(String status) {
        String name = getOrderStatusKeyAndNameMap().get(status);
        return TextUtils.isEmptyOrOnlyWhiteSpace(name) ? "未知" + TextUtils.valueOfNoNull(status) : name;
    }

    /**
     * Unlike getOrderStatusName, a missing or blank name gives an empty string here.
     */
    public static String getOrderStatusValue(String status) {
        String name = getOrderStatusKeyAndNameMap().get(status);
        return TextUtils.isEmptyOrOnlyWhiteSpace(name) ? "" : name;
    }
}
