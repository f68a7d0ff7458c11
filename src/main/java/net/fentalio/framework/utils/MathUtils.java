/*
 * Performs add, subtract, multiply, divide, compare and rounding by converting each operand with
 * Utils.obj2BigDecimal and working on BigDecimal, then returns a double via doubleValue or a
 * String via toString. The shorter divide and round overloads each fill in defaults and call the
 * four-argument form: a scale of DEFAULT_DIV_SCALE for divide and ROUND_HALF_EVEN for both. The
 * class also has integer greatest-common-divisor and least-common-multiple helpers.
 */
package net.fentalio.framework.utils;

import java.math.BigDecimal;

public class MathUtils {
    /**
     * Number of digits kept after the decimal point by the divide overloads that take no scale.
     */
    public static final int DEFAULT_DIV_SCALE = 10;

    public static double add(double v1, double v2) {
        // The sum is computed as a BigDecimal and only narrowed to the nearest double at the end.
        return Utils.obj2BigDecimal(v1).add(Utils.obj2BigDecimal(v2)).doubleValue();
    }
    public static String add(String v1, String v2) {
        return Utils.obj2BigDecimal(v1).add(Utils.obj2BigDecimal(v2)).toString();
    }

    public static double subtract(double v1, double v2) {
        return Utils.obj2BigDecimal(v1).subtract(Utils.obj2BigDecimal(v2)).doubleValue();
    }
    public static String subtract(String v1, String v2) {
        return Utils.obj2BigDecimal(v1).subtract(Utils.obj2BigDecimal(v2)).toString();
    }

    public static double multiply(double v1, double v2) {
        return Utils.obj2BigDecimal(v1).multiply(Utils.obj2BigDecimal(v2)).doubleValue();
    }
    public static String multiply(String v1, String v2) {
        return Utils.obj2BigDecimal(v1).multiply(Utils.obj2BigDecimal(v2)).toString();
    }
    /**
     *  @return -1(v1 < v2)/0(v1 == v2)/1(v1 > v2)
     */
    public static int compareTo(Object v1, Object v2) {
        return Utils.obj2BigDecimal(v1).compareTo(Utils.obj2BigDecimal(v2));
    }
    public static int compareIntTo(Object v1, Object v2) {
        // Each operand is passed through NumberFormatUtils.getInt before conversion, so the values
        // compared are whatever getInt yields, not the raw inputs.
        return Utils.obj2BigDecimal(NumberFormatUtils.getInt(v1)).compareTo(Utils.obj2BigDecimal(NumberFormatUtils.getInt(v2)));
    }
    public static int comparePriceTo(Object v1, Object v2) {
        return Utils.obj2BigDecimal(NumberFormatUtils.getPrice(v1)).compareTo(Utils.obj2BigDecimal(NumberFormatUtils.getPrice(v2)));
    }

    public static double divide(double v1, double v2) {
        return divide(v1, v2, DEFAULT_DIV_SCALE);
    }

    public static double divide(double v1, double v2, int scale) {
        // Half-even rounding sends ties to the even digit, e.g. divide(1, 8, 2) computes 0.125 and
        // keeps 0.12.
        return divide(v1, v2, scale, BigDecimal.ROUND_HALF_EVEN);
    }

    public static double divide(double v1, double v2, int scale, int round_mode) {
        // Negative scales are rejected here even though BigDecimal itself accepts them.
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        // If the divisor converts to zero, BigDecimal.divide throws ArithmeticException.
        return Utils.obj2BigDecimal(v1).divide(Utils.obj2BigDecimal(v2), scale,round_mode).doubleValue();
    }
    public static String divide(String v1, String v2) {
        return divide(v1, v2, DEFAULT_DIV_SCALE);
    }

    public static String divide(String v1, String v2, int scale) {
        return divide(v1, v2, scale, BigDecimal.ROUND_HALF_EVEN);
    }
    public static String divide(String v1, String v2, int scale, int round_mode) {
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        // The string keeps the full scale, trailing zeros included, and BigDecimal.toString uses
        // exponent form once the adjusted exponent is below -6, e.g. 1E-10.
        return Utils.obj2BigDecimal(v1).divide(Utils.obj2BigDecimal(v2), scale,round_mode).toString();
    }

    public static double round(double v, int scale) {
        return round(v, scale, BigDecimal.ROUND_HALF_EVEN);
    }
    public static double round(double v, int scale, int round_mode) {
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        // Ties round to even, e.g. round(2.5, 0) gives 2.0 and round(3.5, 0) gives 4.0.
        return Utils.obj2BigDecimal(v).setScale(scale, round_mode).doubleValue();
    }
    public static String round(String v, int scale) {
        return round(v, scale, BigDecimal.ROUND_HALF_EVEN);
    }

    public static String round(String v, int scale, int round_mode) {
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        return Utils.obj2BigDecimal(v).setScale(scale, round_mode).toString();
    }
    public static double roundAsDouble(Object v, int scale) {
        return roundAsDouble(v, scale, BigDecimal.ROUND_HALF_EVEN);
    }

    public static double roundAsDouble(Object v, int scale, int round_mode) {
        // The value goes through TextUtils.valueOfNoNull first, and the scale is not checked, so a
        // negative one rounds left of the point, e.g. 1234 with scale -2 gives 1200.0.
        return Utils.obj2BigDecimal(TextUtils.valueOfNoNull(v)) .setScale(scale, round_mode).doubleValue();
    }

    /**
     * @return 返回a和b的最大公约数
     * @description: 求a和b的最大公约数
     */
    public static int getGCD(int a, int b) {
        int remainder;
        int max = a > b ? a : b;
        int min = a < b ? a : b;
        // Euclid's step: getGCD(12, 18) takes 18 % 12 = 6, then getGCD(12, 6) has remainder 0 and
        // returns 6; a zero argument makes min zero and the modulo throws ArithmeticException.
        remainder = max % min;
        if(remainder == 0) {
            return min;
        }
        return getGCD(min, remainder);
    }

    /**
     * @return 返回a和b的最小公倍数
     * @description: 求a和b的最小公倍数
     */
    public static int getLCM(int a, int b) {
        // getLCM(4, 6) is 24 / 2 = 12; the product is formed in int before dividing, so large
        // inputs overflow.
        return a*b / getGCD(a, b);
    }
}
