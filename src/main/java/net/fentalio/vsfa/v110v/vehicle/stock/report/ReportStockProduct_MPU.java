/*
 * Holds one SKU-based stock report row, built from a ProductSKUEntity: a product SKU in one stock
 * status and use type, with a lot number. Unlike the small/big row type, it stores only the SKU
 * and keys rather than per-unit values. It also caches the status display name when the row is
 * created.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import androidx.annotation.NonNull;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;

public class ReportStockProduct_MPU implements Cloneable {
    public transient ProductSKUEntity ProductEntity;
    public boolean IsFromAi;
    private String SKU;

    private String ProductTypeKey;
    private String ProductStatusKey;
    private String ProductStatusName;
    private String UseTypeKey;

    private String LotNumber;

    public static ReportStockProduct_MPU newInstance(ProductSKUEntity productSKUEntity,
                                                     String statusKey) {
        ReportStockProduct_MPU product = new ReportStockProduct_MPU();
        product.setProductTypeKey(productSKUEntity.getProductTypeKey());
        product.setProductStatusKey(statusKey);
        // The name is fixed here. A later setProductStatusKey does not refresh it, so
        // setProductStatusName must also be called to keep the two aligned.
        product.setProductStatusName(StockStatusEnum.getStockStatusDisplayName(statusKey));

        // SKU has no setter, so this is the only place it is set.
        product.SKU = productSKUEntity.getSKU();

        product.ProductEntity = productSKUEntity;

        return product;
    }


    @Override
    public @NonNull ReportStockProduct_MPU clone() {
        try {
            // Shallow copy; the clone shares ProductEntity with the original.
            return (ReportStockProduct_MPU) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public String getUseTypeKey() {
        return UseTypeKey;
    }

    public void setUseTypeKey(String useTypeKey) {
        UseTypeKey = useTypeKey;
    }

    public String getLotNumber() {
        return LotNumber;
    }

    public void setLotNumber(String lotNumber) {
        LotNumber = lotNumber;
    }

    public String getProductTypeKey() {
        return ProductTypeKey;
    }

    public void setProductTypeKey(String productTypeKey) {
        ProductTypeKey = productTypeKey;
    }

    public void setProductStatusKey(String productStatusKey) {
        ProductStatusKey = productStatusKey;
    }

    public String getProductStatusKey() {
        return ProductStatusKey;
    }

    public void setProductStatusName(String productStatusName) {
        ProductStatusName = productStatusName;
    }

    public String getProductStatusName() {
        return ProductStatusName;
    }

    public String getSKU() {
        return SKU;
    }

    public String getSKUAndStockStatusKey() {
        // Same key shape as the small/big row type: SKU then status, with no separator.
        return getSKU() + getProductStatusKey();
    }

    public String getSKUStockStatusAndUseTypeKey() {
        return getSKU() + getProductStatusKey() + getUseTypeKey();
    }

    public boolean isGiftProductType() {
        return TextUtils.valueOfNoNull(getProductTypeKey()).equals("02");
    }
}
