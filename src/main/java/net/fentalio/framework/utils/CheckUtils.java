package net.fentalio.framework.utils;

import androidx.annotation.Nullable;

import java.util.regex.Pattern;

/**
 * 常用输入的格式校验
 */
public final class CheckUtils {
    private static final Pattern PATTERN_EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /**
     * 大陆手机号：1开头的11位数字，第二位3-9
     */
    private static final Pattern PATTERN_MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * 固定电话：可带区号(0开头3-4位，可用-分隔)，号码7-8位，可带分机号
     */
    private static final Pattern PATTERN_TEL = Pattern.compile("^(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,6})?$");
    /**
     * 特殊字符：标点符号与表情等，汉字、字母、数字与空白以外的字符
     */
    private static final Pattern PATTERN_SPECIAL_SYMBOL = Pattern.compile("[^\\p{IsHan}A-Za-z0-9\\s]");
    private static final int[] ID_CARD_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] ID_CARD_CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    private CheckUtils() {
    }

    public static boolean isEmail(@Nullable String str) {
        return str != null && PATTERN_EMAIL.matcher(str.trim()).matches();
    }

    public static boolean isMobilePhoneNumber(@Nullable String str) {
        return str != null && PATTERN_MOBILE.matcher(str.trim()).matches();
    }

    /**
     * 手机号或固定电话
     */
    public static boolean isPhoneNumber(@Nullable String str) {
        if (str == null) {
            return false;
        }
        String value = str.trim();
        return PATTERN_MOBILE.matcher(value).matches() || PATTERN_TEL.matcher(value).matches();
    }

    /**
     * 18位身份证号(前17位数字，末位按加权校验，可为X)或15位旧身份证号(全数字)
     */
    public static boolean isIDCardNumber(@Nullable String str) {
        if (str == null) {
            return false;
        }
        String value = str.trim().toUpperCase(java.util.Locale.ROOT);
        if (value.length() == 15) {
            return value.matches("^\\d{15}$");
        }
        if (!value.matches("^\\d{17}[0-9X]$")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (value.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
        }
        return ID_CARD_CHECK_CODES[sum % 11] == value.charAt(17);
    }

    /**
     * 国内商品条码：以69开头的13位EAN码，校验位正确
     */
    public static boolean isValidChinaBarcode(@Nullable String str) {
        if (str == null) {
            return false;
        }
        String value = str.trim();
        if (!value.matches("^69\\d{11}$")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            int digit = value.charAt(i) - '0';
            sum += (i % 2 == 0) ? digit : digit * 3;
        }
        int check = (10 - sum % 10) % 10;
        return check == value.charAt(12) - '0';
    }

    /**
     * 含有特殊字符时返回true
     */
    public static boolean specialSymbolFilter(@Nullable CharSequence str) {
        return str != null && PATTERN_SPECIAL_SYMBOL.matcher(str).find();
    }
}
