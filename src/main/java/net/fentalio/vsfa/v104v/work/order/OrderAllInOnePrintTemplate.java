/*
 * Builds the printed receipt for an order and runs the print flow. startPrint gets the template
 * from the callable and shows the print-or-share choice. It then settles a print mode and only
 * after that calls printNow, so the mode key is set before printEx reads it. printEx writes the
 * header, then the body, then the footer. Mode "1" prints the grouped totals object as the body,
 * and any other key prints the item table. The lessee setting isPrintCustomerInfoAtTop decides
 * whether the customer block goes in the header or in the footer.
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
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class OrderAllInOnePrintTemplate extends VSfaBasePrintTemplateOuter {

    //销售单
    private String mCompanyName;
    private String mCustomerName;
    private String mCustomerNumber;
    private String mCustomerAddress;
    private String mCustomerTel;
    private String mOptPersonPhone;
    /**
     * Printed as given after the total label; it is not summed from the product list.
     */
    private String mOrderTotalAmount;
    private String mOrderRemark;
    /**
     * If null or empty, the whole item section is skipped in the full-list mode, including its
     * heading and total line. The all-units mode reads each product's UnitList.
     */
    private List<MakeCollectionsPrintTemplate.Product> mOrderProductList;
    // 统计信息
    @Nullable
    private ProductTotalInfoHelper.TotalInfo4All mTotalInfo4Order;
    //打印模式
    private String mPrintModeKey;
    /**
     * Exceptions thrown while the callable builds the template or while the first dialog is shown
     * are reported as a short toast and logged; they are not rethrown.
     */
    public static void startPrint(final Activity activity, final Callable<OrderAllInOnePrintTemplate> activitySingleObjectContainer) {
        try {
            //1.创建打印模板类实例
            final OrderAllInOnePrintTemplate template = activitySingleObjectContainer.call();
            // The nested callbacks fix the order: the print-or-share choice, then mode selection,
            // which calls setPrintModeKey, then printNow.
            Print2ImageHelper.showSelectPrintOrShareDialog(activity, template, () -> startPrint_SelectPrintModeDialog(activity, template, () -> {
                //3.打印
                template.printNow(activity);
            }));
        }catch (Exception e){
            ToastEx.makeTextAndShowShort("打印出现未知异常:" + e.getMessage());
            LogEx.e(OrderAllInOnePrintTemplate.class.getSimpleName(), e);
        }
    }

    /**
     * Chooses how the mode key is set from the number of configured modes: none, exactly one, or
     * several.
     */
    private static void startPrint_SelectPrintModeDialog(Activity activity, final OrderAllInOnePrintTemplate template, final Runnable runnable) {
        //2.如果有多种打印模式，让用户选择
        List<KeyValueEntity> printVersionNameList = startPrint_getPrintModeKeyNameList4MakeCollections();
        // With no recognised modes the key falls back to "0", which printEx_PrintCenter routes to
        // the full item list.
        if(printVersionNameList.isEmpty()) {
            template.setPrintModeKey("0");
            runnable.run();
        }else if(printVersionNameList.size()==1) {
            // A single mode is applied without a dialog; its label is toasted so the user still
            // sees which layout was used.
            ToastEx.makeTextAndShowShort(printVersionNameList.get(0).getValue());
            template.setPrintModeKey(printVersionNameList.get(0).getKey());
            runnable.run();
        }else{
            MessageUtils.showSingleChoiceListDialog(activity, printVersionNameList, keyValueEntity -> {
                // A null choice sets no key and does not run the callback, so nothing is printed.
                if(keyValueEntity != null) {
                    template.setPrintModeKey(keyValueEntity.getKey());
                    runnable.run();
                }
            });
        }
    }

    /**
     * Maps each configured key to a labelled entry. Only "1" and "0" are recognised; any other key
     * is logged and dropped. Duplicates are kept, so the configuration ["0","0"] gives two entries
     * and still opens the chooser.
     */
    private static List<KeyValueEntity> startPrint_getPrintModeKeyNameList4MakeCollections() {
        ArrayList<KeyValueEntity> result = new ArrayList<>();
        for (String printModeKey : CM01_LesseeCM.getPrintModeKeyList4MakeCollections()) {
            switch (TextUtils.valueOfNoNull(printModeKey)) {
                case "1":
                    result.add(new KeyValueEntity("1", TextUtils.getString(R.string.h1419)));
                    break;
                case "0":
                    result.add(new KeyValueEntity("0", TextUtils.getString(R.string.h1424)));
                    break;
                default:
                    LogEx.e("getPrintModeKeyList4MakeCollections", "未知的PrintModeKey=", printModeKey);
                    break;
            }
        }
        return result;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String companyName) {
        this.mCompanyName = companyName;
    }

    public String getCustomerAddress() {
        return mCustomerAddress;
    }

    public void setCustomerAddress(String customerAddress) {
        this.mCustomerAddress = customerAddress;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public void setCustomerName(String customerName) {
        this.mCustomerName = customerName;
    }

    public String getCustomerNumber() {
        return mCustomerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.mCustomerNumber = customerNumber;
    }

    public String getCustomerTel() {
        return mCustomerTel;
    }

    public void setCustomerTel(String customerTel) {
        this.mCustomerTel = customerTel;
    }

    public String getOptPersonPhone() {
        // Unlike the other getters, this one is passed through valueOfNoNull because the header
        // concatenates it directly.
        return TextUtils.valueOfNoNull(mOptPersonPhone);
    }

    public void setOptPersonPhone(String optPersonPhone) {
        this.mOptPersonPhone = optPersonPhone;
    }

    public List<MakeCollectionsPrintTemplate.Product> getOrderProductList() {
        return mOrderProductList;
    }

    public void setOrderProductList(List<MakeCollectionsPrintTemplate.Product> orderProductList) {
        this.mOrderProductList = orderProductList;
    }

    public String getOrderRemark() {
        return mOrderRemark;
    }

    public void setOrderRemark(String orderRemark) {
        this.mOrderRemark = orderRemark;
    }

    @Override
    protected String getPrintId() {
        // The invoice number from the base template serves as the print id.
        return getInvoiceNumber();
    }

    public String getOrderTotalAmount() {
        return mOrderTotalAmount;
    }

    public void setOrderTotalAmount(String orderTotalAmount) {
        this.mOrderTotalAmount = orderTotalAmount;
    }

    @NonNull
    public String getPrintModeKey() {
        // Normalised because both printEx_PrintCenter and printEx_getTitle switch on it, and a
        // switch on a null String throws NullPointerException.
        return TextUtils.valueOfNoNull(mPrintModeKey);
    }

    public void setPrintModeKey(String printModeKey) {
        this.mPrintModeKey = printModeKey;
    }

    @Nullable
    public ProductTotalInfoHelper.TotalInfo4All getTotalInfo4Order() {
        return mTotalInfo4Order;
    }

    public void setTotalInfo4Order(@Nullable ProductTotalInfoHelper.TotalInfo4All totalInfo4Order) {
        mTotalInfo4Order = totalInfo4Order;
    }

    /**
     * Read once, when the instance is created. It decides whether the third table column shows
     * product status or the "IgnoreColumn" marker.
     */
    private final boolean mIsPrintStatus = CM01_LesseeCM.isPrintProductionStatus();
    @Override
    public void printEx(IPrinter printer) throws Exception {


        // Order matters: the header sets fonts and prints the title, and the footer ends with the
        // received area.
        printEx_PrintTop(printer);
        printEx_PrintCenter(printer);
        printEx_PrintBottom(printer);

    }

    //region    尾部：客户信息/签收区

    private void printEx_PrintBottom(IPrinter printer) throws Exception {
        // The customer block prints here only when the same setting did not already print it in
        // the header.
        if(!CM01_LesseeCM.isPrintCustomerInfoAtTop()) {
            printLine(printer);
            // With a non-blank customer number the line reads label, name, " - ", number.
            // Otherwise only the name follows the label.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getCustomerNumber())){
                printer.printText(String.format("%s%s - %s", TextUtils.getString(R.string.text_Sign_business), TextUtils.valueOfNoNull(getCustomerName()),
                        TextUtils.valueOfNoNull(getCustomerNumber())));
            }else{
                printer.printText(TextUtils.getString(R.string.text_Sign_business) + TextUtils.valueOfNoNull(getCustomerName()));
            }
            printer.printText(TextUtils.getString(R.string.text_Contact_number) + TextUtils.valueOfNoNull(getCustomerTel()));
            // Only builds with either of these flags add the customer address line.
            if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
                printer.printText(VSfaI18N.getGlobalReplacedString(R.string.label_CustomerAddress) + TextUtils.valueOfNoNull(getCustomerAddress()));
            }
        }

        // The received area is printed whatever the mode or the customer-info setting.
        printReceivedArea(printer);
    }

    //endregion

    //region 中部
    private void printEx_PrintCenter(IPrinter printer) throws Exception {
        // Two-step mapping: "1" gives 0, which is group mode, and "0" gives 1, which is the full
        // list. Any other key, such as "", leaves -1, and the default case sends it to the full
        // list too.
        int index = -1;
        switch (getPrintModeKey()) {
            case "1":
                index = 0;
                break;
            case "0":
                index = 1;
                break;
        }
        switch (index) {
            case 0:
                printEx_PrintCenter_PrintGroupMode(printer);
                break;
            case 1:
            default:
                printEx_PrintCenter_PrintAll(printer);
                break;
        }
    }

    private void printEx_PrintCenter_PrintAll(IPrinter printer) throws Exception{
        if (getOrderProductList() != null && !getOrderProductList().isEmpty())
            printEx_YinDan(printer);
    }

    private void printEx_PrintCenter_PrintGroupMode(IPrinter printer) throws Exception {
        // Group mode hands printing to the totals object, passing this template. With no totals
        // set, the body is empty.
        if(getTotalInfo4Order() != null){
            getTotalInfo4Order().print(this, printer);
        }
    }
    //endregion

    //region    头部:客户信息/单号/日期/制单人/联系电话
    private void printEx_PrintTop(IPrinter printer) throws Exception {
        // The title is chosen from the print mode key.
        printHeadInfo(printer, printEx_getTitle());

        if(CM01_LesseeCM.isPrintCustomerInfoAtTop()){
            // The customer name line is printed small and double width and height. The font is
            // reset to Normal right after it, so the lines below print at normal size.
            printer.setFontHeight(PrintFontHeight.Small);
            printer.setTextEnlarge(PrintFontEnlarge.WidthAndHeightDouble);
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getCustomerNumber())){
                printer.printText(String.format("%s%s - %s", TextUtils.getString(R.string.text_Sign_business), TextUtils.valueOfNoNull(getCustomerName()),
                        TextUtils.valueOfNoNull(getCustomerNumber())));
            }else{
                printer.printText(TextUtils.getString(R.string.text_Sign_business) + TextUtils.valueOfNoNull(getCustomerName()));
            }
            printer.setFontHeight(PrintFontHeight.Normal);
            printer.setTextEnlarge(PrintFontEnlarge.Normal);
            printer.printText(TextUtils.getString(R.string.text_Contact_number) + TextUtils.valueOfNoNull(getCustomerTel()));
            if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
                printer.printText(VSfaI18N.getGlobalReplacedString(R.string.label_CustomerAddress) + TextUtils.valueOfNoNull(getCustomerAddress()));
            }
        }
        // Invoice number, operation time, maker name and maker phone are always printed. The bill
        // time line appears only when it is non-blank.
        printer.printText(TextUtils.getString(R.string.text_InvoiceNumber) + getInvoiceNumber());
        printer.printText(TextUtils.getString(R.string.text_OptDateTime) + getOptDateTime());
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getBillDateTime())) {
            printer.printText(TextUtils.getString(R.string.text_BillDateTime) + getBillDateTime());
        }
        printer.printText(TextUtils.getString(R.string.text_MakerPersonName) + getMakerPersonName());
        printer.printText(TextUtils.getString(R.string.text_MakerPhoneNumber) + getOptPersonPhone());
    }
    private  void printEx_YinDan(IPrinter printer)  throws Exception {
        printHeaderLine(printer,"引单");
        PrintTable table = new PrintTable(this);

        // Header row of six cells. The first cell, and the third when status printing is off, hold
        // the "IgnoreColumn" marker. Each data row below uses the same six-cell shape with markers
        // in the same places.
        table.addRow("IgnoreColumn", "产品", mIsPrintStatus?"状态":"IgnoreColumn", "数量", "单价", "金额");
        // The lessee setting picks a layout: one name row followed by one row per unit barcode, or
        // the big-unit/small-unit layout.
        if(CM01_LesseeCM.isPrintProductionBarcodeOfAllUnitsAlways()){
            printEx_YinDan_AllUnitsAlwaysMode(table);
        }else {
            printEx_YinDan_NormalMode(table);
        }

        // The table is printed before the total, so the total line comes after all product rows.
        table.print(printer);
        printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total)+getOrderTotalAmount()));
        // The remark prints only in builds with this flag and only when it is non-blank.
        if(BuildConfig.IS_DEV_FOR_JMLMP && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getOrderRemark())){
            printer.printText(TextUtils.getString(R.string.label_remark)+getOrderRemark());
        }
    }

    private void printEx_YinDan_AllUnitsAlwaysMode(PrintTable table) {
        int index =0;
        // The list is non-null here because printEx_PrintCenter_PrintAll checked it before
        // calling.
        for(MakeCollectionsPrintTemplate.Product product : getOrderProductList()) {
            // Products without units are skipped before the counter increments, so numbering stays
            // consecutive. For example, A with no units, then B, then C gives B the number 1 and C
            // the number 2.
            if(product.UnitList==null || product.UnitList.isEmpty()){
                continue;
            }
            index++;
            table.addPlainTextRow(product.getDisplayName(index));
            for (MakeCollectionsPrintTemplate.Product sfa_order_details : product.UnitList) {
                // Each unit row shows the barcode indented by two spaces. Count, price and amount
                // are used as they are, without NumberUtils.getPrice.
                table.addRow("IgnoreColumn",
                        "  "+sfa_order_details.ProductBarCode,
                        mIsPrintStatus? sfa_order_details.Status: "IgnoreColumn",
                        sfa_order_details.Count, sfa_order_details.Price, sfa_order_details.Amount);
            }
            // When enabled, the production date row follows all unit rows of its product.
            if (CM01_LesseeCM.isPrintProductionDate()) {
                table.addPlainTextRow(padLeftAndRight("", "生产日期："+TextUtils.valueOfNoNull(product.ProductionDate)));
            }
        }
    }

    /**
     * A product with a BigCount gets a numbered big-unit row, plus an unnamed small-unit row if
     * Count is also set. A product with only Count gets a single numbered row. A product with
     * neither is logged and skipped, uses no number and gets no date row.
     */
    private  void printEx_YinDan_NormalMode(PrintTable table) {
        int index =0;
        for(MakeCollectionsPrintTemplate.Product product : getOrderProductList()) {
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BigCount)){
                index++;
                table.addRow("IgnoreColumn",
                        product.getDisplayName(index),
                        mIsPrintStatus? product.Status:"IgnoreColumn",
                        product.BigCount, NumberUtils.getPrice(product.BigPrice), NumberUtils.getPrice(product.BigAmount));
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.Count)) {
                    table.addRow("IgnoreColumn",
                            "",
                            mIsPrintStatus? product.Status:"IgnoreColumn",
                            product.Count, NumberUtils.getPrice(product.Price), NumberUtils.getPrice(product.Amount));
                }
                // The barcode row follows the quantity rows. Its lambda runs when the table is
                // printed, so the barcode height setting is read at that point.
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.ProductBarCode)
                        && CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                    //放置条码元素
                    table.addDiyRunnableRow(printer -> printer.printBarcode(product.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            }else if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.Count)){
                index++;
                table.addRow("IgnoreColumn",
                        product.getDisplayName(index),
                        mIsPrintStatus? product.Status : "IgnoreColumn",
                        product.Count, NumberUtils.getPrice(product.Price), NumberUtils.getPrice(product.Amount));
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.ProductBarCode)
                        && CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                    //放置条码元素
                    table.addDiyRunnableRow(printer -> printer.printBarcode(product.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            }else{
                LogEx.w(this.getClass().getSimpleName(), "引单", product);
                // continue also bypasses the production date row below.
                continue;
            }
            // The production date row is added after every printed product, including its barcode
            // row.
            if (CM01_LesseeCM.isPrintProductionDate()) {
                table.addPlainTextRow(padLeftAndRight("", "生产日期："+TextUtils.valueOfNoNull(product.ProductionDate)));
            }
        }
    }

    private String printEx_getTitle() {
        String title;
        // Both cases give the same title, so the mode key does not change the heading.
        switch (getPrintModeKey()){
            case "1":
                title = "引单采集";
                break;
            case "0":
            default:
                title = "引单采集";
                break;
        }
        return title;
    }

}
