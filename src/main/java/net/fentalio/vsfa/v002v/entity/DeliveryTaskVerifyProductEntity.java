/*
 * Holds one product line in delivery-task verification. Order quantities and amounts per big and
 * small unit are kept as strings, and current stock per unit as ints, beside a stock-limit flag.
 * The only derived value is the product name, which can be prefixed with a row number.
 */
package net.fentalio.vsfa.v002v.entity;

public class  DeliveryTaskVerifyProductEntity {
    private String ProductName; //商品
    private String SKU;//编码
    private String BigUnit;//大单位
    private String SmallUnit;//小单位
    /**
     * The stock counts are ints that default to 0, while the order counts below are strings, so
     * comparing stock with order quantity means parsing the strings first.
     */
    private int bigStockCount;//大单位库存
    private int smallStockCount;//小单位库存
    private String BigCount; //大单位数量 订单
    private String SmallCount;//小单位数量 订单
    private String BigTotalSum; //大单位金额 订单
    private String SmallTotalSum; //小单位金额 订单
    /**
     * The flag is stored exactly as set. Nothing in this class computes it from the stock or order
     * counts.
     */
    private String StockSatus;//库存超限标志

    public String getBigCount() {
        return BigCount;
    }

    public void setBigCount(String bigCount) {
        BigCount = bigCount;
    }

    public int getBigStockCount() {
        return bigStockCount;
    }

    public void setBigStockCount(int bigStockCount) {
        this.bigStockCount = bigStockCount;
    }

    public String getBigTotalSum() {
        return BigTotalSum;
    }

    public void setBigTotalSum(String bigTotalSum) {
        BigTotalSum = bigTotalSum;
    }

    public String getBigUnit() {
        return BigUnit;
    }

    public void setBigUnit(String bigUnit) {
        BigUnit = bigUnit;
    }

    /**
     * Adds the row number only when rowNumber is above 0 and CM01_LesseeCM.isPrintListItemIndex()
     * is true. For example, rowNumber 3 and the name "Milk" give "3.Milk". Passing 0 or a negative
     * number always returns the bare name.
     */
    public String getProductName(int rowNumber) {
        if(rowNumber>0&&CM01_LesseeCM.isPrintListItemIndex()){
            return rowNumber+"."+ProductName;
        }
        return ProductName;
    }

    public String getSKU() {
        return SKU;
    }

    public void setSKU(String SKU) {
        this.SKU = SKU;
    }

    public String getSmallCount() {
        return SmallCount;
    }

    public void setSmallCount(String smallCount) {
        SmallCount = smallCount;
    }

    public int getSmallStockCount() {
        return smallStockCount;
    }

    public void setSmallStockCount(int smallStockCount) {
        this.smallStockCount = smallStockCount;
    }

    public String getSmallTotalSum() {
        return SmallTotalSum;
    }

    public void setSmallTotalSum(String smallTotalSum) {
        SmallTotalSum = smallTotalSum;
    }

    public String getSmallUnit() {
        return SmallUnit;
    }

    public void setSmallUnit(String smallUnit) {
        SmallUnit = smallUnit;
    }

    public String getStockSatus() {
        return StockSatus;
    }

    public void setStockSatus(String stockSatus) {
        StockSatus = stockSatus;
    }

    /**
     * This setter pairs with getProductName(int); there is no getter without arguments.
     */
    public void setProductName(String productName) {
        ProductName = productName;
    }
}
