/*
 * Holds order status codes as two-digit strings from "01" to "10". The private constructor keeps
 * the class from being instantiated, so the codes are used only through the constants.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.dandian;

import java.util.HashMap;
import java.util.Map;

public final class OrderStatusKeys {
    public final static String KEY_未审核 = "01";
    public final static String KEY_审核通过 = "02";
    public final static String KEY_审核未通过 = "03";
    public final static String KEY_已制定装车计划 = "04";
    public final static String KEY_已装车 = "05";
    public final static String KEY_已完成 = "06";
    public final static String KEY_配送异常 = "07";
    public final static String KEY_拒收 = "08";
    public final static String KEY_已取消 = "09";
    public final static String KEY_配送中 = "10";

    private final static Map<String,String> keyValue = new HashMap<>();

    private OrderStatusKeys(){}
}
