/*
 * Turns arbitrary values into display strings, either as whole numbers through Utils.obj2int or as
 * decimals rounded with BigDecimal to PRICE_DECIMALS or to a given scale.
 */
package net.fentalio.framework.utils;

import java.math.BigDecimal;

public final class NumberFormatUtils {
    /**
     * 价格显示时保留的小数位数
     * 该值仅影响显示
     */
    public static int PRICE_DECIMALS = 2;

    /**
     * 用于Double字段为整数显示
     */
    public static final String getInt(Object value) {
        // 0 is passed to obj2int as its default value.
        return String.valueOf(Utils.obj2int(value, 0));
    }

    /**
     * @param value 可为null,可为string
     * @return 返回字符串以便于显示,返回的结果只用于显示预览,不能用于其它用途,value为 null 时按 0 格式化
     */
    public static final String getPrice(Object value) {
        // HALF_EVEN rounds ties to the even digit. With PRICE_DECIMALS at 2, an exact 2.345 gives
        // "2.34" and 2.355 gives "2.36".
        return Utils.obj2BigDecimal(value, (double) 0).setScale(PRICE_DECIMALS, BigDecimal.ROUND_HALF_EVEN).toPlainString();
    }

    public static final String getRoundPoint(Object value, int rVal) {
        // HALF_UP rounds ties away from zero; 2.345 at rVal 2 gives "2.35". A negative rVal rounds
        // to tens or hundreds, so 1234 at -2 gives "1200", printed without an exponent.
        return Utils.obj2BigDecimal(value, (double) 0).setScale(rVal, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
