/*
 * Turns order status keys into display names. The names come from SCM03_SystemKey category S243 in
 * the current language and are cached there, so the constants here are the keys used to look them
 * up.
 */
package net.fentalio.vsfa.v002v.entity;

import java.util.Map;

import net.fentalio.framework.utils.TextUtils;

/**
 * 工具类，包含对订单状态Key和名称进行转换的方法
 */
public class S243 {

    //订单的状态
    public static final String ORDER_TYPE_KEY_01_DaiZhiPai     = "01";
    public static final String ORDER_TYPE_KEY_03_DaiPeiSong     = "03";
    public static final String ORDER_TYPE_KEY_04_YiPeiSong     = "04";
    public static final String ORDER_TYPE_KEY_05_作废     = "05";
    public static final String ORDER_TYPE_KEY_06_拒收     = "06";
    public static final String ORDER_TYPE_KEY_07_退单待审     = "07";

    private static Map<String,String> getOrderStatusKeyAndNameMap() {
        return SCM03_SystemKey.getKeyValues("S243");
    }

    /**
     * 根据订单状态Key返回订单状态名称
     * @param orderStatusKey 订单状态Key
     * @return 订单状态名称
     */
    public static String getOrderStatusName(String orderStatusKey){
        String statusName = getOrderStatusKeyAndNameMap().get(orderStatusKey);
        // Keys with a missing or blank name give a placeholder instead of null. For example, key
        // 09 with no entry returns 未知09.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(statusName)){
            return "未知"+ TextUtils.valueOfNoNull(orderStatusKey);
        }
        return statusName;
    }

}
