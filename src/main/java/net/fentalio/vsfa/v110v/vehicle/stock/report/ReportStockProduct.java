/*
 * Holds one stock report row for a product in a given stock status and use type. It keeps separate
 * ID, name, unit, price and count values for the small and big unit. newInstance copies catalogue
 * data from a ProductV1Entity and sets the status. Callers must set the use type, counts, lot
 * number and remembered maxima themselves. The composite key methods join SKU, status and use type
 * so rows can be matched or grouped, and clone copies a row.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import androidx.annotation.NonNull;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;

//一个产品、一个库存状态、一个使用情况、填写多个单位实际数量下的使用情况，为一条记录
public class ReportStockProduct implements Cloneable {
    /**
     * Marked transient, so serializers that honour the modifier skip it; a clone shares this same
     * entity reference.
     */
    public transient ProductV1Entity ProductEntity;
    public boolean IsFromAi;
    private String ProductTypeKey;
    private String ProductStatusKey;
    private String UseTypeKey;
    private String ProductIDSmall;
    private String ProductNameSmall;
    private String ProductIDBig;
    private String ProductNameBig;

    private String ProductUnitNameSmall;
    private String ProductUnitNameBig;
    private String ProductPriceSmall;
    private String ProductPriceBig;
    /**
     * Counts are held as strings and stay null until a caller sets them, since newInstance does
     * not.
     */
    private String ProductCountSmall;
    private String ProductCountBig;
    private String LotNumber;
    //维护最大值
    private int mLastMaxCountSmall;
    /**
     * Defaults to 0 and changes only through its setter; newInstance leaves both maxima at 0.
     */
    private int mLastMaxCountBig;


    /**
     * @param productV1Entity 产品
     * @param statusKey 库存状态key
     */
    public static ReportStockProduct newInstance(ProductV1Entity productV1Entity,
                                                 String statusKey) {
        // Only catalogue fields and the status come from the arguments. productV1Entity must be
        // non-null, or the first getter call throws.
        ReportStockProduct product = new ReportStockProduct();

        product.setProductTypeKey(productV1Entity.getProductTypeKey());
        product.setProductStatusKey(statusKey);

        product.setProductIDSmall(productV1Entity.getProductID());
        product.setProductIDBig(productV1Entity.getBigProductID());

        product.setProductNameSmall(productV1Entity.getProductName());
        product.setProductNameBig(productV1Entity.getBigProductName());

        product.setProductUnitNameSmall(productV1Entity.getProductUnit());
        product.setProductUnitNameBig(productV1Entity.getBigProductUnit());

        product.setProductPriceSmall(productV1Entity.getStandardPrice());
        product.setProductPriceBig(productV1Entity.getBigStandardPrice());

        product.ProductEntity = productV1Entity;

        return product;
    }


    @Override
    public @NonNull ReportStockProduct clone() {
        // Object.clone makes a shallow copy of strings, ints, a boolean and the shared entity
        // reference. The catch cannot run while the class implements Cloneable; it only satisfies
        // the checked exception.
        try {
            return (ReportStockProduct) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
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

    /**
     * The name is looked up from the key on every call, so it follows later changes made through
     * setProductStatusKey.
     */
    public String getProductStatusName() {
        return StockStatusEnum.getStockStatusDisplayName(ProductStatusKey);
    }

    public String getProductIDSmall() {
        return ProductIDSmall;
    }

    public void setProductIDSmall(String productIDSmall) {
        ProductIDSmall = productIDSmall;
    }

    public String getProductNameSmall() {
        return ProductNameSmall;
    }

    public void setProductNameSmall(String productNameSmall) {
        ProductNameSmall = productNameSmall;
    }

    public String getProductIDBig() {
        return ProductIDBig;
    }

    public void setProductIDBig(String productIDBig) {
        ProductIDBig = productIDBig;
    }

    public String getProductNameBig() {
        return ProductNameBig;
    }

    public void setProductNameBig(String productNameBig) {
        ProductNameBig = productNameBig;
    }

    public String getProductUnitNameSmall() {
        return ProductUnitNameSmall;
    }

    public void setProductUnitNameSmall(String productUnitNameSmall) {
        ProductUnitNameSmall = productUnitNameSmall;
    }

    public String getProductUnitNameBig() {
        return ProductUnitNameBig;
    }

    public void setProductUnitNameBig(String productUnitNameBig) {
        ProductUnitNameBig = productUnitNameBig;
    }

    public String getProductPriceSmall() {
        return ProductPriceSmall;
    }

    public void setProductPriceSmall(String productPriceSmall) {
        ProductPriceSmall = productPriceSmall;
    }

    public String getProductPriceBig() {
        return ProductPriceBig;
    }

    public void setProductPriceBig(String productPriceBig) {
        ProductPriceBig = productPriceBig;
    }

    public String getProductCountSmall() {
        return ProductCountSmall;
    }

    public void setProductCountSmall(String productCountSmall) {
        ProductCountSmall = productCountSmall;
    }

    public String getProductCountBig() {
        return ProductCountBig;
    }

    public void setProductCountBig(String productCountBig) {
        ProductCountBig = productCountBig;
    }

    public String getUseTypeKey() {
        return UseTypeKey;
    }

    public void setUseTypeKey(String useTypeKey) {
        UseTypeKey = useTypeKey;
    }

    /**
     * The small-unit product ID serves as the SKU; there is no separate SKU field.
     */
    public String getSKU() {
        return ProductIDSmall;
    }

    public int getLastMaxCountBig() {
        return mLastMaxCountBig;
    }

    public void setLastMaxCountBig(int value) {
        this.mLastMaxCountBig = value;
    }

    public int getLastMaxCountSmall() {
        return mLastMaxCountSmall;
    }

    public void setLastMaxCountSmall(int value) {
        this.mLastMaxCountSmall = value;
    }

    public String getSKUAndStockStatusKey() {
        // Plain concatenation with no separator; a null status key becomes the text "null" inside
        // the key.
        return getSKU() + getProductStatusKey();
    }

    public String getSKUStockStatusAndUseTypeKey() {
        // Appends the use type to the SKU-and-status key; a row whose use type was never set ends
        // in "null".
        return getSKU() + getProductStatusKey() + getUseTypeKey();
    }

    public boolean isGiftProductType() {
        // True only when the type key equals "02" exactly.
        return TextUtils.valueOfNoNull(getProductTypeKey()).equals("02");
    }
}
