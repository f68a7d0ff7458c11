/*
 * Prints a loading or unloading application bill from fields the caller sets before calling
 * printEx. printEx first files the template in the print records, then prints a title picked by
 * isLoading and isHadActualCount, followed by the bill fields. After that it prints either
 * mTotalInfo's own block, or a product table with totals controlled by lessee settings in
 * CM01_LesseeCM. The received area comes last.
 */
package net.fentalio.vsfa.v007v.print;

import android.content.Context;

import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.List;

import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintTable;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper4Detail;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class ApplyForBillDetailPrintTemplate extends VSfaBasePrintTemplateInner {
    private final transient Context mContext;
    private List<Product> mProductList;
    private BigDecimal mProductTotalAmount;
    private int mProductTotalCount;
    private String mVehicleNumber;
    private String mWarehouseName;
    private final boolean isLoading;
    private boolean isHadActualCount;
    @Nullable
    private ProductTotalInfoHelper4Detail.TotalInfo4Print mTotalInfo;

    /**
     * 装车申请单(isLoading = true)
     */
    public ApplyForBillDetailPrintTemplate(Context mContext) {
        // The one-argument form always builds a loading bill.
        this(mContext, true);
    }

    public ApplyForBillDetailPrintTemplate(Context mContext, boolean isLoading) {
        this.mContext = mContext;
        this.isLoading = isLoading;
    }

    @Override
    protected String getPrintId() {
        // The record id is the invoice number, the same value printed as the bill number below.
        return getInvoiceNumber();
    }

    public List<Product> getProductList() {
        return mProductList;
    }

    public void setProductList(List<Product> productList) {
        mProductList = productList;
    }

    public BigDecimal getProductTotalAmount() {
        return mProductTotalAmount;
    }

    public void setProductTotalAmount(BigDecimal productTotalAmount) {
        mProductTotalAmount = productTotalAmount;
    }

    public int getProductTotalCount() {
        return mProductTotalCount;
    }

    public void setProductTotalCount(int productTotalCount) {
        mProductTotalCount = productTotalCount;
    }

    public String getVehicleNumber() {
        return mVehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        mVehicleNumber = vehicleNumber;
    }

    public String getWarehouseName() {
        return mWarehouseName;
    }

    public void setWarehouseName(String mWarehouseName) {
        this.mWarehouseName = mWarehouseName;
    }

    @Override
    public void printEx(IPrinter printer) throws Exception {
        // Kept in the print records (补货 for loading, 还货 for unloading; by bill number), so the
        // bill can be reprinted from there. The record holds no context, so the text below reads
        // the app's strings.
        if (isLoading) {
            VSfaPrintRecord.addApplyForBillDetailPrintRecord(this);
        } else {
            VSfaPrintRecord.addGiveReturnDetailPrintRecord(this);
        }
        if (isLoading) {
            // Two flags choose one of four titles. For example, isLoading true with an actual
            // count gives text_apply_bill_of_loaded, and without one gives
            // text_apply_bill_of_lading.
            printHeadInfo(printer, TextUtils.getString(isHadActualCount?R.string.text_apply_bill_of_loaded:R.string.text_apply_bill_of_lading));
        } else {
            printHeadInfo(printer, TextUtils.getString(isHadActualCount?R.string.text_apply_bill_of_unloaded:R.string.text_apply_bill_of_unlading));
        }
        printer.printText(TextUtils.getString(R.string.text_InvoiceNumber) + getInvoiceNumber());
        printer.printText(TextUtils.getString(R.string.text_MakerPersonName) + getMakerPersonName());
        if (isLoading) {
            printer.printText("待装车号：" + getVehicleNumber());
            printer.printText("提货仓库：" + getWarehouseName());
        } else {
            printer.printText("待卸车号：" + getVehicleNumber());
            printer.printText("还货仓库：" + getWarehouseName());
        }
        printer.printText(TextUtils.getString(R.string.text_OptDateTime) + getOptDateTime());
        // A non-null total info prints in place of this class's own table and totals. In that case
        // mProductList, mProductTotalAmount and mProductTotalCount are not printed here.
        if(mTotalInfo!=null){
            mTotalInfo.printNow(this,printer);
        }else {
            // A null or empty list skips the bold line and table. The totals below still print if
            // the settings ask for them.
            if (getProductList() != null && getProductList().size() > 0) {
                printBoldLine(printer);
                printEx_printProductList(printer, isHadActualCount);
            }
            // The count setting wins over the price setting. The price-only total is reached only
            // when count info is off, and if both are off no total line is printed.
            if (CM01_LesseeCM.isPrintTotalCountInfo4Loading()) {
                printLine(printer);
                // In larger mode, amount and count go on separate lines inside printWithLarger.
                // Otherwise padLeftAndRight puts both on one line.
                if (CM01_LesseeCM.isPrintTotalInfoLarger()) {
                    printWithLarger(printer, () -> {
                        printer.printText("合计金额:" + NumberUtils.getPrice(getProductTotalAmount()));
                        printer.printText("合计数量:" + NumberUtils.getInt(getProductTotalCount()));
                    });
                }else {
                    printer.printText(padLeftAndRight("合计金额:" + NumberUtils.getPrice(getProductTotalAmount()), "合计数量:" + NumberUtils.getInt(getProductTotalCount())));
                }
            } else if (CM01_LesseeCM.isPrintProductPrice4Loading()) {
                printLine(printer);
                if (CM01_LesseeCM.isPrintTotalInfoLarger()) {
                    printWithLarger(printer, () -> {
                        printer.printText("合计金额:" + NumberUtils.getPrice(getProductTotalAmount()));
                    });
                }else {
                    // The empty left part leaves only the amount, set against the right side.
                    printer.printText(padLeftAndRight("", "合计金额:" + NumberUtils.getPrice(getProductTotalAmount())));
                }
            }
        }
        // This runs in both total branches, so every bill ends with the received area.
        printReceivedArea(printer);
    }

    /**
     * Builds a seven-cell row layout. The first cell is always IgnoreColumn. The status, actual,
     * price and amount cells carry IgnoreColumn whenever their flag is off. Header and data rows
     * use the same flag tests in the same positions, so each value stays under its own label.
     * isPP4L is the same setting that picks the price-only total branch in printEx.
     */
    private void printEx_printProductList(IPrinter printer, boolean hasActualCount) throws Exception {
        boolean isLP4L = CM01_LesseeCM.isPrintProductionStatus4Loading();
        boolean isPP4L = CM01_LesseeCM.isPrintProductPrice4Loading();
        boolean isPS4L = CM01_LesseeCM.isPrintSubtotal4Loading();
        PrintTable table = new PrintTable(this);
        // With actual counts the quantity column is labelled as plan and a second actual column
        // follows. Without them there is a single quantity column.
        table.addRow("IgnoreColumn", "产品", isLP4L?"状态":"IgnoreColumn", hasActualCount ? "计划":"数量", hasActualCount ? "实际" : "IgnoreColumn", isPP4L?"单价":"IgnoreColumn", isPS4L?"金额":"IgnoreColumn");
        int index = 0;
        for (Product product : getProductList()) {
            // A product with a non-blank BigCount gets a named row of Big fields. It gets a
            // second, unnamed row of small-unit fields only if Count is also non-blank. For
            // example, BigCount "2", BigUnit "box", Count "3", Unit "can" gives "2box" and then
            // "3can". A blank BigCount gives one named small-unit row, even if Count is blank too.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BigCount)) {
                // index grows once per product, not once per row, so a two-row product uses a
                // single number.
                index++;
                table.addRow("IgnoreColumn", product.getDisplayName(index), isLP4L?product.Status:"IgnoreColumn", product.BigCount + product.BigUnit, hasActualCount ? product.BigActualCount + product.BigUnit : "IgnoreColumn", isPP4L?product.BigPrice:"IgnoreColumn", isPS4L?product.BigAmount:"IgnoreColumn");
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.Count)){
                    table.addRow("IgnoreColumn", "", isLP4L?product.Status:"IgnoreColumn", product.Count + product.Unit, hasActualCount ? product.ActualCount + product.Unit : "IgnoreColumn", isPP4L?product.Price:"IgnoreColumn", isPS4L?product.Amount:"IgnoreColumn");
                }
            } else {
                index++;
                table.addRow("IgnoreColumn", product.getDisplayName(index), isLP4L?product.Status:"IgnoreColumn", product.Count + product.Unit, hasActualCount ? product.ActualCount + product.Unit : "IgnoreColumn", isPP4L?product.Price:"IgnoreColumn", isPS4L?product.Amount:"IgnoreColumn");
            }
        }
        table.print(printer);
    }

    /**
     * Holds one product's printed values as text. The Big-prefixed fields fill a product's first
     * row when BigCount is set, and the plain fields fill its second or only row.
     */
    public static class Product{
        public String ActualAmount;
        public String ActualCount;
        public String Amount;
        public String BigActualCount;
        public String BigAmount;
        public String BigCount;
        public String BigPrice;
        public String BigUnit;
        public String Count;
        public String Name;
        public String Price;
        public String Status;
        public String Unit;

        /**
         * When isPrintListItemIndex is on, the number is joined with a dot. For example, index 3
         * and Name "Tea" gives "3.Tea".
         */
        public String getDisplayName(int index) {
            if(CM01_LesseeCM.isPrintListItemIndex()){
                return index + "." + Name;
            }
            return Name;
        }
    }

    /**
     * Must be set before printEx. It decides the title and whether plan and actual columns appear.
     */
    public void setHadActualCount(boolean hadActualCount) {
        isHadActualCount = hadActualCount;
    }

    /**
     * A non-null value makes printEx print this block instead of the product table and totals.
     */
    public void setTotalInfo(ProductTotalInfoHelper4Detail.TotalInfo4Print totalInfo) {
        mTotalInfo = totalInfo;
    }
}
