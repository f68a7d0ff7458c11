/*
 * Maps between the stock status text keys "tejia" and "duijiang" and the codes "02" and "04", and
 * gives each status a display name.
 */
package net.fentalio.vsfa.v104v.work.order;

import net.fentalio.vsfa.v001v.common.StockStatusEnum;

public class OrderVOLStockStatusHelper {
    private static final String STOCK_STATUS_KEY_TE_JIA = "tejia";
    private static final String STOCK_STATUS_KEY_DUI_JIANG = "duijiang";

    /**
     * Matching ignores case, so "TEJIA" becomes "02". Any other value, including null, is returned
     * unchanged, since equalsIgnoreCase(null) is false.
     */
    public static String convertStockStatus(String stockStatus) {
        if (STOCK_STATUS_KEY_TE_JIA.equalsIgnoreCase(stockStatus)) {
            return "02";
        }
        if (STOCK_STATUS_KEY_DUI_JIANG.equalsIgnoreCase(stockStatus)) {
            return "04";
        }
        return stockStatus;
    }

    /**
     * Both the text key and the code of each status get the fixed label. Every other status is
     * looked up in StockStatusEnum.
     */
    public static String getNewStockStatusDisplayName(String stockStatus) {
        if (isStockStatusOfTeJia(stockStatus)) return "特价";
        if (isStockStatusOfDuiJiang(stockStatus)) return "兑奖";
        return StockStatusEnum.getStockStatusDisplayName(stockStatus);
    }

    public static boolean isStockStatusOfDuiJiang(String productStatus) {
        return STOCK_STATUS_KEY_DUI_JIANG.equalsIgnoreCase(productStatus) || "04".equalsIgnoreCase(productStatus);
    }

    public static boolean isStockStatusOfTeJia(String productStatus) {
        return STOCK_STATUS_KEY_TE_JIA.equalsIgnoreCase(productStatus) || "02".equalsIgnoreCase(productStatus);
    }
}
