/*
 * Holds the order status codes, from "01" to "10", as string constants. The private constructor
 * means the class is used only through its static fields.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import java.util.HashMap;
import java.util.Map;

public final class OrderStatusKeys {
    private OrderStatusKeys() {}
    private static final Map<String, String> keyValue = new HashMap<>();
    public static final String KEY_未审核 = "01";
    public static final String KEY_审核通过 = "02";
    public static final String KEY_审核未通过 = "03";
    public static final String KEY_已制定装车计划 = "04";
    public static final String KEY_已装车 = "05";
    public static final String KEY_已完成 = "06";
    public static final String KEY_配送异常 = "07";
    public static final String KEY_拒收 = "08";
    public static final String KEY_已取消 = "09";
    public static final String KEY_配送中 = "10";
}
