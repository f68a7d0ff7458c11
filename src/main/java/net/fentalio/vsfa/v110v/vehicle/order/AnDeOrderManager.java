/*
 * Switches the order screens between their normal menu and API identifiers and a fixed alternate
 * set. The switch is the boolean extra "AnDeOrderMode" on the calling activity's Intent, and it is
 * absent or false by default. Each getter checks the mode on every call and, when the mode is off,
 * returns the caller's default unchanged. Whether new orders may be added from the order manager
 * is a separate switch read from main-server settings.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.Activity;

import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class AnDeOrderManager {
    public static final String EXTRA_KEY_BOL_AN_DE_ORDER_MODE = "AnDeOrderMode";

    public static String getMenuUrl(Activity activity, String defaultUrl) {
        return isAnDeOrderMode(activity) ? "SDD01_AD" : defaultUrl;
    }

    public static String getApiUrlOfEdit(Activity activity, String defaultUrl) {
        return isAnDeOrderMode(activity) ? "Order.OrderManage.UpdateOrder" : defaultUrl;
    }

    public static String getApiUrlOfDetail(Activity activity, String defaultUrl) {
        return isAnDeOrderMode(activity) ? "Order.OrderManage.GetOrderDetail" : defaultUrl;
    }

    public static String getApiUrlOfList(Activity activity, String defaultUrl) {
        return isAnDeOrderMode(activity) ? "Order.OrderManage.GetOrderList" : defaultUrl;
    }

    public static String getApiUrlOfCancel(Activity activity, String defaultUrl) {
        return isAnDeOrderMode(activity) ? "Order.OrderManage.CancelOrder" : defaultUrl;
    }

    public static String getApiUrlOfCreate(Activity activity, String defaultUrl) {
        return isAnDeOrderMode(activity) ? "Order.OrderManage.CreateOrder" : defaultUrl;
    }

    /**
     * The fallback passed to getBoolOnlyFromMainServer is true only in builds where either of the
     * two dev BuildConfig flags is set.
     */
    public static boolean isEnableAddNewOrderFromOrderManager() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAddNewOrderFromOrderManager"
                , BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS);
    }

    /**
     * The mode is read from the activity's current Intent, so an activity started without the
     * extra always gets the defaults.
     */
    public static boolean isAnDeOrderMode(Activity activity) {
        return activity.getIntent().getBooleanExtra(EXTRA_KEY_BOL_AN_DE_ORDER_MODE, false);
    }
}
