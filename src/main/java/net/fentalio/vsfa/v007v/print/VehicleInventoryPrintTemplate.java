/*
 * Prints a vehicle inventory sheet: a header, the plate number and operation time, then the stock
 * body and the maker's name. The body comes from a totals helper when one is set; otherwise a
 * three-column product table is printed, provided the list is non-empty. getPrintId returns null
 * for this sheet.
 */
package net.fentalio.vsfa.v007v.print;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintTable;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;

/**
 * 库存盘点报表打印模板
 */
public class VehicleInventoryPrintTemplate extends VSfaBasePrintTemplateInner {

    /**
     * One inventory line; when BigProduct is set, its count, unit and status print on the named
     * row and this product's own values print on an unnamed row below it.
     */
    public static class Product{

        public Product BigProduct;
        public String Count;
        public String StockSatus;
        public String Unit;

        private String Name;
        /**
         * With index printing enabled, index 3 and name "Milk" give "3.Milk"; otherwise only the
         * name is returned.
         */
        public String getDisplayName(int index){
            if(CM01_LesseeCM.isPrintListItemIndex()){
                return index + "." + Name;
            }
            else {
                return Name;
            }
        }
        public void setName(String name){
            Name = name;
        }
    }

    private final Context mContext;
    private String VehicleNumber;// 车牌号
    private List<Product> mProductList;
    private ProductTotalInfoHelper mTotalInfo;

    public VehicleInventoryPrintTemplate(Context context){
        this.mContext = context;
    }

    /**
     * 产品列表
     */
    public List<Product> getProductList(){
        return mProductList;
    }
    public void setProductList(List<Product> list){
        this.mProductList = list;
    }

    /**
     * 车牌号
     */
    public String getVehicleNumber()
    {
        return VehicleNumber;
    }
    public void setVehicleNumber(String value)
    {
        this.VehicleNumber = value;
    }

    @Override
    public void printEx(IPrinter printer) throws Exception {
        printHeadInfo(printer, TextUtils.getString(R.string.text_Vehicle_inventory_sheet));
        printer.printText(mContext.getString(R.string.text_car_number) + getVehicleNumber());
        printer.printText(mContext.getString(R.string.text_OptDateTime) + getOptDateTime());
        // A totals helper replaces the product table entirely, even if a product list is also set.
        if(mTotalInfo != null){
            mTotalInfo.printWithBelongNameTotalCount(this, printer);
        }
        else {
            // A null or empty list prints no table and no bold line here, though the closing bold
            // line still prints.
            if ((getProductList() != null) && (!getProductList().isEmpty()))
            {
                printBoldLine(printer);
                PrintTable productTable = new PrintTable(this);
                productTable.addRow("产品", "数量", "状态");
                // The counter advances once per product, so a product printed on two rows still
                // gets a single number.
                int rowIndex = 0;
                for (Product product : getProductList()) {
                    rowIndex++;
                    Product bigProduct = product.BigProduct;
                    if (bigProduct != null) {
                        productTable.addRow(product.getDisplayName(rowIndex), bigProduct.Count+bigProduct.Unit, bigProduct.StockSatus);
                        productTable.addRow("", product.Count+product.Unit, product.StockSatus);
                    } else {
                        productTable.addRow(product.getDisplayName(rowIndex), product.Count+product.Unit, product.StockSatus);
                    }
                }
                productTable.print(printer);
            }
        }
        printBoldLine(printer);
        printer.printText(mContext.getString(R.string.text_MakerPersonName) + getMakerPersonName());
    }

    public void setTotalInfo(ProductTotalInfoHelper totalInfo) {
        mTotalInfo = totalInfo;
    }

    @Override
    protected String getPrintId() {
        return null;
    }
}
