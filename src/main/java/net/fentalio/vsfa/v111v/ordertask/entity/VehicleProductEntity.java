/*
 * Read-only record of one product on a vehicle: identity, unit, classification keys, SKU, barcode,
 * batch, stock and goods status and spec as strings, plus an integer count. The class has no
 * setters and no constructor that takes values, so every field is filled from outside by whatever
 * writes the private fields directly; otherwise the String getters return null.
 */
package net.fentalio.vsfa.v111v.ordertask.entity;

public class VehicleProductEntity {

    /**
     * ProductID  -----  商品 ProductID
     */

    private String ProductID;
    /**
     * ProductUnit  -----  商品单位
     */

    private String ProductUnit;
    /**
     * ProductName  -----  商品名称
     */

    private String ProductName;
    /**
     * ProductCategoryKey  -----  商品分类
     */

    private String ProductCategoryKey;
    /**
     * ProductTypeKey  -----  商品形态
     */

    private String ProductTypeKey;
    /**
     * ProductBelongKey  -----  商品种类
     */

    private String ProductBelongKey;
    /**
     * SKU  -----  条码产品的SKU
     */

    private String SKU;
    /**
     * BarCode  -----  条码
     */

    private String BarCode;
    /**
     * Batch  -----  批次
     */

    private String Batch;
    /**
     * StockSatus  -----  库存状态
     */

    private String StockSatus;
    /**
     * IsGood  -----  商品状态
     */

    private String IsGood;
    /**
     * Spec  -----  规格
     */

    private String Spec;
    /**
     * Count  -----  数量
     */

    private int Count;

    public String getProductID() {
        return ProductID;
    }

    public String getProductUnit() {
        return ProductUnit;
    }

    public String getProductName() {
        return ProductName;
    }

    public String getProductCategoryKey() {
        return ProductCategoryKey;
    }

    public String getProductTypeKey() {
        return ProductTypeKey;
    }

    public String getProductBelongKey() {
        return ProductBelongKey;
    }

    public String getSKU() {
        return SKU;
    }

    public String getBarCode() {
        return BarCode;
    }

    public String getBatch() {
        return Batch;
    }

    /**
     * Returns the stock status field under its spelling as it stands; the getter name mirrors the
     * field name exactly.
     */
    public String getStockSatus() {
        return StockSatus;
    }

    /**
     * The goods status comes back as raw text, not a boolean, so any test of it must compare
     * strings.
     */
    public String getIsGood() {
        return IsGood;
    }

    public String getSpec() {
        return Spec;
    }

    /**
     * Count is a primitive int, so a product whose count was never written reads 0 rather than
     * null, unlike every other getter here.
     */
    public int getCount() {
        return Count;
    }
}
