/*
 * Renders an order's print output and runs the steps that lead up to printing it. startPrint gets
 * the template from a producer and hands it to Print2ImageHelper. The Runnable it passes there
 * chooses a print mode key, and only after that does it call printNow. printEx writes a top block,
 * then a centre block chosen by that key, then a bottom block. The print steps read the fields the
 * setters fill, so the caller's producer must set them before returning. Mode "1" hands the
 * product section to the optional TotalInfo4All; any other key prints the product list as a table.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintFontEnlarge;
import net.fentalio.framework.printer.PrintFontHeight;
import net.fentalio.framework.printer.PrintTable;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v007v.print.MakeCollectionsPrintTemplate;
import net.fentalio.vsfa.v007v.print.Print2ImageHelper;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplateOuter;

public class OrderVOLPrintTemplate extends VSfaBasePrintTemplateOuter {
    private String mCompanyName;
    private String mCustomerAddress;
    private String mCustomerName;
    private String mCustomerNumber;
    private String mCustomerTel;
    private String mOptPersonPhone;

    /**
     * Read once when the template is built. When false, every table row, the header included, puts
     * the "IgnoreColumn" marker in the status column instead of a status.
     */
    private final boolean mIsPrintStatus = CM01_LesseeCM.isPrintProductionStatus();
    private String mOrderRemark;
    private String mOrderTotalAmount;
    /**
     * Read by both table-filling modes. When null or empty, mode "0" prints no product section at
     * all, not even its header line or total.
     */
    private List<MakeCollectionsPrintTemplate.Product> mOrderProductList;

    /**
     * Set by startPrint_SelectPrintModeDialog before printNow runs. A null value reaches the
     * switches as whatever getPrintModeKey returns, and that lands in their default branches.
     */
    private String mPrintModeKey;
    /**
     * Used only by mode "1". When null, that mode prints nothing between the top and bottom
     * blocks.
     */
    @Nullable
    private ProductTotalInfoHelper.TotalInfo4All mTotalInfo4Order;

    /**
     * Only the producer call and the call that shows the dialog sit inside this try. Their
     * exceptions become a short toast plus a log entry instead of propagating to the caller.
     */
    public static void startPrint(final Activity activity, final Callable<OrderVOLPrintTemplate> printerTemplateProducer) {
        try {
            final OrderVOLPrintTemplate template = printerTemplateProducer.call();
            // The nesting fixes the order of steps: mode selection runs inside this callback, and
            // printNow runs only inside mode selection's callback. This means the mode key is
            // always set before printing starts.
            Print2ImageHelper.showSelectPrintOrShareDialog(activity, template, new Runnable() {
                @Override
                public void run() {
                    startPrint_SelectPrintModeDialog(activity, template, new Runnable() {
                        @Override
                        public void run() {
                            template.printNow(activity);
                        }
                    });
                }
            });
        } catch (Exception e) {
            ToastEx.makeTextAndShowShort("打印出现未知异常:" + e.getMessage());
            LogEx.e(OrderVOLPrintTemplate.class.getSimpleName(), e);
        }
    }

    /**
     * There are three cases. With no usable configured mode, "0" is used without asking. With
     * exactly one, its label is toasted and it is used. With several, the user picks one from a
     * dialog, and a null selection returns without running the runnable, so nothing prints. For
     * example, configured keys ["1", "x"] leave one entry after filtering, so "1" is applied
     * directly.
     */
    private static void startPrint_SelectPrintModeDialog(final Activity activity, final OrderVOLPrintTemplate template, final Runnable runnable) {
        final List<KeyValueEntity> printByProduceKeyNameList = startPrint_getPrintModeKeyNameList4MakeCollections();
        if (printByProduceKeyNameList.isEmpty()) {
            template.setPrintModeKey("0");
            runnable.run();
        } else if (printByProduceKeyNameList.size() == 1) {
            ToastEx.makeTextAndShowShort(printByProduceKeyNameList.get(0).getValue());
            template.setPrintModeKey(printByProduceKeyNameList.get(0).getKey());
            runnable.run();
        } else {
            MessageUtils.showSingleChoiceListDialog(activity, printByProduceKeyNameList, selectedItem -> {
                if (selectedItem == null) return;
                template.setPrintModeKey(selectedItem.getKey());
                runnable.run();
            });
        }
    }

    /**
     * Keys are kept in configured order, and duplicates are not removed. For example, ["0", "0"]
     * yields two entries and so still opens the choice dialog.
     */
    private static List<KeyValueEntity> startPrint_getPrintModeKeyNameList4MakeCollections() {
        ArrayList<KeyValueEntity> printByProduceKeyNameList = new ArrayList<>();
        for (String printByProductKey : CM01_LesseeCM.getPrintModeKeyList4MakeCollections()) {
            // 只识别打印模式 0 和 1，其余的记录日志后忽略
            switch (TextUtils.valueOfNoNull(printByProductKey)) {
                case "0":
                    printByProduceKeyNameList.add(new KeyValueEntity("0", TextUtils.getString(R.string.h1424)));
                    break;
                case "1":
                    printByProduceKeyNameList.add(new KeyValueEntity("1", TextUtils.getString(R.string.h1419)));
                    break;
                default:
                    LogEx.e("getPrintModeKeyList4MakeCollections", "未知的PrintModeKey=", printByProductKey);
                    break;
            }
        }
        return printByProduceKeyNameList;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String companyName) {
        mCompanyName = companyName;
    }

    public String getCustomerAddress() {
        return mCustomerAddress;
    }

    public void setCustomerAddress(String customerAddress) {
        mCustomerAddress = customerAddress;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public void setCustomerName(String customerName) {
        mCustomerName = customerName;
    }

    public String getCustomerNumber() {
        return mCustomerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        mCustomerNumber = customerNumber;
    }

    public String getCustomerTel() {
        return mCustomerTel;
    }

    public void setCustomerTel(String customerTel) {
        mCustomerTel = customerTel;
    }

    public String getOptPersonPhone() {
        return TextUtils.valueOfNoNull(mOptPersonPhone);
    }

    public void setOptPersonPhone(String optPersonPhone) {
        mOptPersonPhone = optPersonPhone;
    }

    public List<MakeCollectionsPrintTemplate.Product> getOrderProductList() {
        return mOrderProductList;
    }

    public void setOrderProductList(List<MakeCollectionsPrintTemplate.Product> orderProductList) {
        mOrderProductList = orderProductList;
    }

    public String getOrderRemark() {
        return mOrderRemark;
    }

    public void setOrderRemark(String orderRemark) {
        mOrderRemark = orderRemark;
    }

    public String getOrderTotalAmount() {
        return mOrderTotalAmount;
    }

    public void setOrderTotalAmount(String orderTotalAmount) {
        mOrderTotalAmount = orderTotalAmount;
    }

    @Override
    protected String getPrintId() {
        return getInvoiceNumber();
    }

    @NonNull
    public String getPrintModeKey() {
        // The switches in printEx_PrintCenter and printEx_getTitle depend on this value, and a
        // switch on a null String throws NullPointerException.
        return TextUtils.valueOfNoNull(mPrintModeKey);
    }

    public void setPrintModeKey(String printModeKey) {
        mPrintModeKey = printModeKey;
    }

    @Nullable
    public ProductTotalInfoHelper.TotalInfo4All getTotalInfo4Order() {
        return mTotalInfo4Order;
    }

    public void setTotalInfo4Order(@Nullable ProductTotalInfoHelper.TotalInfo4All totalInfo4Order) {
        mTotalInfo4Order = totalInfo4Order;
    }

    @Override
    public void printEx(IPrinter printer) throws Exception {
        printEx_PrintTop(printer);
        printEx_PrintCenter(printer);
        printEx_PrintBottom(printer);
    }

    /**
     * This checks the same isPrintCustomerInfoAtTop flag as printEx_PrintTop, but negated, so the
     * customer block is printed in exactly one of the two places. The received area is printed in
     * either case.
     */
    private void printEx_PrintBottom(IPrinter printer) throws Exception {
        if (!CM01_LesseeCM.isPrintCustomerInfoAtTop()) {
            printLine(printer);
            // A non-blank customer number is appended after the name as "name - number". Otherwise
            // only the name follows the label.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getCustomerNumber())) {
                printer.printText(String.format("%s%s - %s", TextUtils.getString(R.string.text_Sign_business)
                        , TextUtils.valueOfNoNull(getCustomerName())
                        , TextUtils.valueOfNoNull(getCustomerNumber())));
            } else {
                printer.printText(TextUtils.getString(R.string.text_Sign_business) + TextUtils.valueOfNoNull(getCustomerName()));
            }
            printer.printText(TextUtils.getString(R.string.text_Contact_number) + TextUtils.valueOfNoNull(getCustomerTel()));
            // The address line is printed only in builds where one of these two flags is set.
            if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
                printer.printText(VSfaI18N.getGlobalReplacedString(R.string.label_CustomerAddress) + TextUtils.valueOfNoNull(getCustomerAddress()));
            }
        }

        printReceivedArea(printer);
    }

    private void printEx_PrintCenter(IPrinter printer) throws Exception {
        // Only "1" selects group mode. "0", an empty key, and any key not listed here all print
        // the full product list.
        switch (getPrintModeKey()) {
            case "1":
                printEx_PrintCenter_PrintGroupMode(printer);
                break;
            case "0":
            default:
                printEx_PrintCenter_PrintAll(printer);
                break;
        }
    }

    private void printEx_PrintCenter_PrintAll(IPrinter printer) throws Exception {
        if (getOrderProductList() == null || getOrderProductList().isEmpty()) return;
        printEx_YinDan(printer);
    }

    private void printEx_PrintCenter_PrintGroupMode(IPrinter printer) throws Exception {
        if (getTotalInfo4Order() == null) return;
        getTotalInfo4Order().print(this, printer);
    }

    /**
     * The head info takes its title from printEx_getTitle. The customer block here is optional,
     * and the invoice details are always printed after it.
     */
    private void printEx_PrintTop(IPrinter printer) throws Exception {
        printHeadInfo(printer, printEx_getTitle());

        if (CM01_LesseeCM.isPrintCustomerInfoAtTop()) {
            // Only the customer-name line is enlarged. The font is reset to Normal right after it,
            // so the lines that follow print at normal size. Removing the reset would enlarge the
            // whole top block.
            printer.setFontHeight(PrintFontHeight.Small);
            printer.setTextEnlarge(PrintFontEnlarge.WidthAndHeightDouble);
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getCustomerNumber())) {
                printer.printText(String.format("%s%s - %s", TextUtils.getString(R.string.text_Sign_business)
                        , TextUtils.valueOfNoNull(getCustomerName())
                        , TextUtils.valueOfNoNull(getCustomerNumber())));
            } else {
                printer.printText(TextUtils.getString(R.string.text_Sign_business) + TextUtils.valueOfNoNull(getCustomerName()));
            }
            printer.setFontHeight(PrintFontHeight.Normal);
            printer.setTextEnlarge(PrintFontEnlarge.Normal);
            printer.printText(TextUtils.getString(R.string.text_Contact_number) + TextUtils.valueOfNoNull(getCustomerTel()));
            if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
                printer.printText(VSfaI18N.getGlobalReplacedString(R.string.label_CustomerAddress) + TextUtils.valueOfNoNull(getCustomerAddress()));
            }
        }

        printer.printText(TextUtils.getString(R.string.text_InvoiceNumber) + getInvoiceNumber());
        printer.printText(TextUtils.getString(R.string.text_OptDateTime) + getOptDateTime());
        // The bill time line is printed only when that time is non-blank. The invoice number,
        // operation time, maker name and phone lines are printed unconditionally.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getBillDateTime())) {
            printer.printText(TextUtils.getString(R.string.text_BillDateTime) + getBillDateTime());
        }
        printer.printText(TextUtils.getString(R.string.text_MakerPersonName) + getMakerPersonName());
        // Goes through getOptPersonPhone, which passes mOptPersonPhone through
        // TextUtils.valueOfNoNull, unlike the other fields printed here.
        printer.printText(TextUtils.getString(R.string.text_MakerPhoneNumber) + getOptPersonPhone());
    }

    /**
     * This builds the whole table before printing it. The total line comes after the table. The
     * remark is added only when IS_DEV_FOR_JMLMP is set and the remark is non-blank.
     */
    private void printEx_YinDan(IPrinter printer) throws Exception {
        printHeaderLine(printer, "引单");
        PrintTable printTable = new PrintTable(this);
        // The header has six columns: marker, product, status or marker, count, unit price and
        // amount. Every addRow in the two fill modes passes six values in the same order.
        printTable.addRow("IgnoreColumn", "产品", mIsPrintStatus ? "状态" : "IgnoreColumn", "数量", "单价", "金额");
        if (CM01_LesseeCM.isPrintProductionBarcodeOfAllUnitsAlways()) {
            printEx_YinDan_AllUnitsAlwaysMode(printTable);
        } else {
            printEx_YinDan_NormalMode(printTable);
        }
        printTable.print(printer);

        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getOrderTotalAmount()));
        if (BuildConfig.IS_DEV_FOR_JMLMP && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getOrderRemark())) {
            printer.printText(TextUtils.getString(R.string.label_remark) + getOrderRemark());
        }
    }

    /**
     * Products with a null or empty UnitList are skipped and do not advance the numbering. For
     * example, if A has 2 units, B has none and C has 1, then A is shown as item 1 and C as item
     * 2. Each numbered name row is followed by one row per unit, with the barcode indented two
     * spaces and the unit values passed through unformatted.
     */
    private void printEx_YinDan_AllUnitsAlwaysMode(PrintTable printTable) {
        int lineCounter = 0;
        for (MakeCollectionsPrintTemplate.Product product : getOrderProductList()) {
            if (product.UnitList == null || product.UnitList.isEmpty()) continue;
            lineCounter++;
            printTable.addPlainTextRow(product.getDisplayName(lineCounter));
            for (MakeCollectionsPrintTemplate.Product unit : product.UnitList) {
                printTable.addRow("IgnoreColumn"
                        , "  " + unit.ProductBarCode
                        , mIsPrintStatus ? unit.Status : "IgnoreColumn"
                        , unit.Count
                        , unit.Price
                        , unit.Amount
                );
            }
            // The production date row follows each listed product's unit rows, and is printed only
            // when this setting is on.
            if (CM01_LesseeCM.isPrintProductionDate()) {
                printTable.addPlainTextRow(padLeftAndRight("", "生产日期：" + TextUtils.valueOfNoNull(product.ProductionDate)));
            }
        }
    }

    /**
     * Each product takes one of three branches. If BigCount is non-blank, a numbered large-unit
     * row is added, followed by an unnamed row for Count when Count is non-blank. If only Count is
     * non-blank, it gets a single numbered row. If neither is set, the product is logged and
     * skipped. For example, BigCount "2" and Count "3" give two rows under item number 1.
     */
    private void printEx_YinDan_NormalMode(PrintTable printTable) {
        int lineCounter = 0;
        for (MakeCollectionsPrintTemplate.Product product : getOrderProductList()) {
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BigCount)) {
                lineCounter++;
                printTable.addRow("IgnoreColumn"
                        , product.getDisplayName(lineCounter)
                        , mIsPrintStatus ? product.Status : "IgnoreColumn"
                        , product.BigCount
                        , OrderVOLPriceManager.NumberUtils.getPrice(product.BigPrice)
                        , OrderVOLPriceManager.NumberUtils.getPrice(product.BigAmount)
                );
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.Count)) {
                    printTable.addRow("IgnoreColumn"
                            , ""
                            , mIsPrintStatus ? product.Status : "IgnoreColumn"
                            , product.Count
                            , OrderVOLPriceManager.NumberUtils.getPrice(product.Price)
                            , OrderVOLPriceManager.NumberUtils.getPrice(product.Amount)
                    );
                }
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                    // The barcode is added as a custom row. The lambda captures the product and
                    // draws the barcode only when printTable.print runs, at the height taken from
                    // the settings.
                    printTable.addDiyRunnableRow(printer -> printer.printBarcode(product.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            } else if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.Count)) {
                lineCounter++;
                printTable.addRow("IgnoreColumn"
                        , product.getDisplayName(lineCounter)
                        , mIsPrintStatus ? product.Status : "IgnoreColumn"
                        , product.Count
                        , OrderVOLPriceManager.NumberUtils.getPrice(product.Price)
                        , OrderVOLPriceManager.NumberUtils.getPrice(product.Amount)
                );
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                    printTable.addDiyRunnableRow(printer -> printer.printBarcode(product.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            } else {
                LogEx.w(getClass().getSimpleName(), "引单", product);
                // This continue also skips the production date row, so a skipped product leaves no
                // trace in the table.
                continue;
            }
            if (CM01_LesseeCM.isPrintProductionDate()) {
                printTable.addPlainTextRow(padLeftAndRight("", "生产日期：" + TextUtils.valueOfNoNull(product.ProductionDate)));
            }
        }
    }

    /**
     * Every key, including unknown ones, gets the same title. The case labels only keep the switch
     * ready for separate titles.
     */
    private String printEx_getTitle() {
        switch (getPrintModeKey()) {
            case "0":
            case "1":
            default:
                return "引单采集";
        }
    }
}
