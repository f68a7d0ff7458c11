package net.fentalio.vsfa.v104v.work.sell;

import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * Callbacks the sell editor adapter uses for price limits and the final price per unit and
 * customer, for item deletion, and for stock display.
 */
public interface SellEditorAdapterListener {
    /**
     * 最终最低值
     * @param entity sku
     * @param customerId customer
     * @return 最终最低值
     */
    double getFinalMinPrice(ProductUnitEntity entity, String customerId);

    /**
     * 最终最高值
     * @param entity sku
     * @param customerId customer
     * @return 最终最高值
     */
    double getFinalMaxPrice(ProductUnitEntity entity, String customerId);

    /**
     * 最终的值
     * @param entity sku
     * @param customerId customer
     * @return 最终的值
     */
    String getFinalPrice(ProductUnitEntity entity, String customerId);

    void onDelete(String entityId,  String itemId);

    boolean isEnableShowReadOnlyStockCount();
    /**
     *是否存在有效的库存量
     * @return 若存在则返回true
     */
    boolean isHadValidStockCount();

    StockOperationPresentation_MPU getStockOperationPresentation();
}
