package net.fentalio.js.core;

/**
 * 事件名常量. 事件字符串是 CORE ↔ CLIENT 的协议, 这里集中成常量, 杜绝散落字面量.
 */
public final class JsEvent {

    /** 拜访开始事件. */
    public static final String ON_CUSTOMER_VISIT_STARTED = "onCustomerVisitStarted";

    /** 主菜单展示事件. */
    public static final String ON_MAIN_MENU_SHOWN = "onMainMenuShown";
}
