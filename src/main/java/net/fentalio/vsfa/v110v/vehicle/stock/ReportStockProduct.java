/*
 * Represents one product line in a stock report: the small-unit and optional big-unit IDs, names,
 * prices, units and counts, plus a stock status and use type. Rows are built from a ProductEntity
 * through newInstance or rebuilt from JSON with Gson. The manager reads them when writing stock
 * records, and all values are held as strings.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v110v.vehicle.add.ProductEntity;

public  class ReportStockProduct {

    /**
     * Big-unit fields stay null or blank when the product has no big unit; the manager checks
     * ProductIDBig to decide whether to write a second record.
     */
    private String ProductIDBig;
    private String ProductNameBig;
    private String ProductPriceBig;
    private String ProductUnitNameBig;
    private String ProductCountBig;
    private String ProductIDSmall;
    private String ProductNameSmall;
    private String ProductPriceSmall;
    private String ProductUnitNameSmall;
    /**
     * Counts are not set by newInstance and stay null until assigned through the setters.
     */
    private String ProductCountSmall;

    private String ProductStatusKey;
    private String ProductStatusName;

    private String UseTypeKey;

    /**
     * Marked transient, so Gson neither writes nor reads it; a row rebuilt from JSON has this
     * field null while its copied fields remain.
     */
    public transient ProductEntity ProductEntity;

    /**
     * Copies IDs, names, units and prices for both units from the entity and looks up the status
     * display name. productEntity must be non-null; counts and use type are left unset.
     */
    public static ReportStockProduct newInstance(ProductEntity productEntity,String productStatusKey) {
        ReportStockProduct reportStockProduct=new ReportStockProduct();
       reportStockProduct.setProductStatusKey(productStatusKey);
       reportStockProduct.setProductStatusName(StockStatusEnum.getStockStatusDisplayName(productStatusKey));

        reportStockProduct.setProductIDSmall(productEntity.getProductID());
        reportStockProduct.setProductIDBig(productEntity.getBigProductID());
        reportStockProduct.setProductNameSmall(productEntity.getProductName());
        reportStockProduct.setProductNameBig(productEntity.getBigProductName());
        reportStockProduct.setProductUnitNameSmall(productEntity.getProductUnit());
        reportStockProduct.setProductUnitNameBig(productEntity.getBigProductUnit());
        reportStockProduct.setProductPriceSmall(productEntity.getStandardPrice());
        reportStockProduct.setProductPriceBig(productEntity.getBigStandardPrice());

        reportStockProduct.ProductEntity=productEntity;
        return reportStockProduct;
    }


    /**
     * Gson matches JSON keys to the declared field names, such as ProductIDSmall, and skips the
     * transient entity.
     */
    public  static ReportStockProduct objectFromData(String str) {

        return new Gson().fromJson(str, ReportStockProduct.class);
    }

    /**
     * The TypeToken keeps the element type, so Gson builds ReportStockProduct objects rather than
     * generic maps.
     */
    public  static List<ReportStockProduct> arrayReportStockProductFromData(String str) {

        Type listType = new TypeToken<ArrayList<ReportStockProduct>>(){}.getType();

        return new Gson().fromJson(str, listType);
    }

    public String getProductCountBig() {
        return ProductCountBig;
    }

    public void setProductCountBig(String ProductCountBig) {
        this.ProductCountBig = ProductCountBig;
    }

    public String getProductCountSmall() {
        return ProductCountSmall;
    }

    public void setProductCountSmall(String ProductCountSmall) {
        this.ProductCountSmall = ProductCountSmall;
    }

    public String getProductIDBig() {
        return ProductIDBig;
    }

    public void setProductIDBig(String ProductIDBig) {
        this.ProductIDBig = ProductIDBig;
    }

    /**
     * Together with the status key this forms the fragment's selection key; ID A1 with status XY
     * gives A1XY.
     */
    public String getProductIDSmall() {
        return ProductIDSmall;
    }

    public void setProductIDSmall(String ProductIDSmall) {
        this.ProductIDSmall = ProductIDSmall;
    }

    public String getProductNameBig() {
        return ProductNameBig;
    }

    public void setProductNameBig(String ProductNameBig) {
        this.ProductNameBig = ProductNameBig;
    }

    public String getProductNameSmall() {
        return ProductNameSmall;
    }

    public void setProductNameSmall(String ProductNameSmall) {
        this.ProductNameSmall = ProductNameSmall;
    }

    public String getProductPriceBig() {
        return ProductPriceBig;
    }

    public void setProductPriceBig(String ProductPriceBig) {
        this.ProductPriceBig = ProductPriceBig;
    }

    public String getProductPriceSmall() {
        return ProductPriceSmall;
    }

    public void setProductPriceSmall(String ProductPriceSmall) {
        this.ProductPriceSmall = ProductPriceSmall;
    }

    /**
     * The fragment recovers this value as the last two characters of a selection key, so keys
     * split correctly only when it has two characters.
     */
    public String getProductStatusKey() {
        return ProductStatusKey;
    }

    public void setProductStatusKey(String ProductStatusKey) {
        this.ProductStatusKey = ProductStatusKey;
    }

    public String getProductStatusName() {
        return ProductStatusName;
    }

    public void setProductStatusName(String ProductStatusName) {
        this.ProductStatusName = ProductStatusName;
    }

    public String getProductUnitNameBig() {
        return ProductUnitNameBig;
    }

    public void setProductUnitNameBig(String ProductUnitNameBig) {
        this.ProductUnitNameBig = ProductUnitNameBig;
    }

    public String getProductUnitNameSmall() {
        return ProductUnitNameSmall;
    }

    public void setProductUnitNameSmall(String ProductUnitNameSmall) {
        this.ProductUnitNameSmall = ProductUnitNameSmall;
    }

    public String getUseTypeKey() {
        return UseTypeKey;
    }

    public void setUseTypeKey(String UseTypeKey) {
        this.UseTypeKey = UseTypeKey;
    }
}
