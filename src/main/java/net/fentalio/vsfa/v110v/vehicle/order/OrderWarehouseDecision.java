/*
 * Static yes/no rules for warehouse choice and dealer stock, taking a resolved mode and flags that
 * callers compute. They share no state.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

/**
 * 选仓及经销商库存相关的判定表。
 *
 * <p>纯函数、无 Android 依赖;mode 为 {@link OrderStockMode#resolve()} 的结果。</p>
 */
public final class OrderWarehouseDecision {

    /**
     * 经销商模板场景下库存是否直接放行:仅 MODE_DEALER 与 MODE_LEGACY。
     *
     * @param mode {@link OrderStockMode#resolve()} 的结果
     */
    public static boolean isDealerTemplateStockDirectPass(@OrderStockMode.Mode int mode, boolean isDealerTemplateScene) {
        return isDealerTemplateScene && (mode == OrderStockMode.MODE_DEALER || mode == OrderStockMode.MODE_LEGACY);
    }

    /**
     * 是否提示先选择经销商:处于经销商库存场景或需要拉经销商库存,且尚未选择经销商。
     */
    public static boolean shouldTipSelectDealer(boolean isDealerStockScene, boolean needPullDealerStock, boolean isDealerNotSelected) {
        // Example: a dealer stock scene with no dealer selected gives true; once a dealer is
        // selected it gives false.
        return (isDealerStockScene || needPullDealerStock) && isDealerNotSelected;
    }

    /**
     * 经销商库存是否已加载:已选经销商仓库、模式不是单独成品仓库/忽略库存,且库存已加载(有值或确认为空)。
     */
    public static boolean isDealerStockFullyLoaded(@OrderStockMode.Mode int mode
            , boolean isStockLoaded
            , boolean isStockLoadedEmpty
            , boolean isDealerWarehouseSelected) {
        // An empty stock that is confirmed counts as loaded, so isStockLoadedEmpty alone with a
        // dealer warehouse selected is enough in modes 2 and -1.
        return isDealerWarehouseSelected
                && mode != OrderStockMode.MODE_OWN
                && mode != OrderStockMode.MODE_IGNORE
                && (isStockLoaded || isStockLoadedEmpty);
    }

    /**
     * 是否经销商库存场景:模式为经销商仓库且已选经销商。
     */
    public static boolean isDealerStockScene(@OrderStockMode.Mode int mode, boolean isDealerSelected) {
        return mode == OrderStockMode.MODE_DEALER && isDealerSelected;
    }

    /**
     * 是否需要拉经销商库存:MODE_DEALER 取决于 hasDealerWarehouse;MODE_LEGACY 二者任一成立即拉;其余模式不拉。
     */
    public static boolean needPullDealerStock(@OrderStockMode.Mode int mode, boolean hasDealerWarehouse
            , boolean isLegacyDealerScene) {
        if (mode == OrderStockMode.MODE_DEALER) {
            return hasDealerWarehouse;
        }
        // Example: in MODE_LEGACY with no dealer warehouse but a legacy dealer scene, this returns
        // true. In MODE_DEALER the scene flag is ignored. Modes 0 and 1 always return false.
        return mode == OrderStockMode.MODE_LEGACY && (hasDealerWarehouse || isLegacyDealerScene);
    }

}
