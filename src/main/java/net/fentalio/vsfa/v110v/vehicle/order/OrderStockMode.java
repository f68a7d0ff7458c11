/*
 * Reads the order stock mode from the main-server configuration and reduces it to one of four
 * constants. The helpers below turn it into yes/no checks.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * 订单库存模式。
 *
 * <ul>
 *   <li>0=忽略库存</li>
 *   <li>1=单独成品仓库</li>
 *   <li>2=经销商仓库</li>
 * </ul>
 * 解析：从主服务器配置取 OrderStockMode;缺省/非法 → MODE_LEGACY(-1)。
 *
 * 模式相关判定另见 @see OrderWarehouseDecision
 */
public class OrderStockMode {
    public static final String CM01_KEY = "OrderStockMode";
    /**
     * Source-retention marker put on int parameters that carry a resolved mode; it has no effect
     * at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {}

    public static final int MODE_LEGACY = -1;
    /** 0=忽略库存 */
    public static final int MODE_IGNORE = 0;
    /** 1=单独成品仓库 */
    public static final int MODE_OWN = 1;
    /** 2=经销商仓库 */
    public static final int MODE_DEALER = 2;

    /**
     * 取订单库存模式
     * @return MODE_IGNORE(仅显式 0) / MODE_OWN(仅显式 1) / MODE_DEALER(仅显式 2);未设定/非法一律为 MODE_LEGACY
     */
    public static int resolve() {
        // An unset key yields MODE_LEGACY. Any other stored value, such as 5, also falls through
        // to MODE_LEGACY below.
        int mode = CM01_LesseeCM.getIntOnlyFromMainServer(CM01_KEY, MODE_LEGACY);
        if (mode == MODE_IGNORE || mode == MODE_OWN || mode == MODE_DEALER) {
            return mode;
        }
        return MODE_LEGACY;
    }

    /** @return true=订单库存模式为忽略库存(MODE_IGNORE) */
    public static boolean isIgnoreStock() {
        return resolve() == MODE_IGNORE;
    }

    /**
     * 模式为经销商仓库(2)或回落旧策略(-1)时才读取经销商库存容器。
     */
    public static boolean mayReadDealerStockContainer() {
        int mode = resolve();
        // Each call reads the configuration again through resolve(); for modes 0 and 1 this
        // returns false.
        return mode == MODE_DEALER || mode == MODE_LEGACY;
    }
}
