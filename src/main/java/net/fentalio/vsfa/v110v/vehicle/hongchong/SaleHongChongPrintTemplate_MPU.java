/*
 * Prints a sales document to an IPrinter from data that a caller loads through the setters before
 * calling printEx. printEx runs four phases in a fixed order: a header with dates and maker
 * details, product and award-card sections, a collections part with receivables, fees, receipts
 * and the customer balance, and a footer with customer details and the received area. The print
 * mode key, read through getPrintModeKey, decides which product sections appear and whether the
 * collections part runs. CM01_LesseeCM settings and BuildConfig flags shape labels, columns and
 * barcode rows. Every list-driven section is skipped when its list or map is null or empty, and
 * every total is printed from a stored string, never summed from the rows.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintTable;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v007v.print.SelectPrintModeDialog;
import net.fentalio.vsfa.v007v.print.SelectPrintModeDialogInterface;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplateOuter;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * Helpers called here without a receiver, such as printHeadInfo, printHeaderLine, padLeftAndRight,
 * printLine, printBoldLine and printReceivedArea, are inherited. Each PrintTable is given this
 * instance when it is built.
 */
public class SaleHongChongPrintTemplate_MPU extends VSfaBasePrintTemplateOuter implements SelectPrintModeDialogInterface {
    private Context mContext;

    @Override
    protected String getPrintId() {
        return null;
    }

    public SaleHongChongPrintTemplate_MPU(Context context) {
        mContext = context;
    }

    /**
     * Evaluated once when the instance is built, so a later change to the setting does not reach
     * an existing template. When true, the return, sales and exchange tables fill their third cell
     * with a Status value under the header "状态". When false, the literal "IgnoreColumn" is passed
     * in that cell, as it is in the first cell of every row of those tables.
     */
    private final boolean mIsPrintStatus = CM01_LesseeCM.isPrintProductionStatus();

    private String mPrintModeKey;
    /**
     * The non-null result matters because printEx_PrintCenter and printEx_PrintMakeCollections
     * both switch on it, and a switch on a null String throws NullPointerException. Any value
     * outside the six PrintModeKey constants takes the default branch of each switch.
     */
    @NonNull
    @Override
    public String getPrintModeKey(){
        return TextUtils.valueOfNoNull(mPrintModeKey);
    }

    @Override
    public void setPrintModeKey(String printModeKey){
        mPrintModeKey = printModeKey;
    }

    private String mCustomerID;

    @Override
    @NonNull
    public String getCustomerID() {
        return mCustomerID;
    }

    public void setCustomerID(String customerID) {
        mCustomerID = customerID;
    }

    private String mCustomerName;

    public String getCustomerName() {
        return mCustomerName;
    }

    public void setCustomerName(String customerName) {
        mCustomerName = customerName;
    }

    private String mCustomerTel;

    public String getCustomerTel() {
        return mCustomerTel;
    }

    public void setCustomerTel(String customerTel) {
        mCustomerTel = customerTel;
    }

    private String mCompanyName;

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String companyName) {
        mCompanyName = companyName;
    }

    /**
     * Printed under the sales table, through NumberUtils.getPrice, only when not blank; a blank
     * value drops the discount line rather than printing zero.
     */
    private String salePrivilege;//销售优惠金额

    public String getSalePrivilege() {
        return salePrivilege;
    }

    public void setSalePrivilege(String salePrivilege) {
        this.salePrivilege = salePrivilege;
    }

    /**
     * Same rule as salePrivilege, applied in the delivery section with the
     * text_Distribution_preference label.
     */
    private String deliveryPrivilege;//配送优惠金额

    public String getDeliveryPrivilege() {
        return deliveryPrivilege;
    }

    public void setDeliveryPrivilege(String deliveryPrivilege) {
        this.deliveryPrivilege = deliveryPrivilege;
    }

    /**
     * Same rule as salePrivilege, applied in the printEx_Ding section with the text_Order_discount
     * label.
     */
    private String orderGoodPrivilege;//订货优惠金额

    public String getOrderGoodPrivilege() {
        return orderGoodPrivilege;
    }

    public void setOrderGoodPrivilege(String orderGoodPrivilege) {
        this.orderGoodPrivilege = orderGoodPrivilege;
    }

    /**
     * Feeds printEx_TuiHuo; a null or empty list skips that section both in the print-all path and
     * in mode C.
     */
    private List<Product> mReturnSalesProductList;

    public List<Product> getReturnSalesProductList() {
        return mReturnSalesProductList;
    }

    public void setReturnSalesProductList(List<Product> returnSalesProductList) {
        mReturnSalesProductList = returnSalesProductList;
    }

    /**
     * Feeds printEx_Ding, which only the print-all path reaches.
     */
    private List<Product> mReserveProductList;

    public List<Product> getReserveProductList() {
        return mReserveProductList;
    }

    public void setReserveProductList(List<Product> reserveProductList) {
        mReserveProductList = reserveProductList;
    }

    /**
     * Feeds printEx_PeiSong, which only the print-all path reaches.
     */
    private List<Product> mDeliveryProductList;

    public List<Product> getDeliveryProductList() {
        return mDeliveryProductList;
    }

    public void setDeliveryProductList(List<Product> deliveryProductList) {
        mDeliveryProductList = deliveryProductList;
    }

    /**
     * Rows of the table headed "实收" in printEx_CheXiao. That table is not printed in modes B, C or
     * D.
     */
    private List<ShiShou> mShiShouList;

    public List<ShiShou> getShiShouList() {
        return mShiShouList;
    }

    public void setShiShouList(List<ShiShou> shiShouList) {
        mShiShouList = shiShouList;
    }

    /**
     * Rows of the table headed "应收". That table prints in every mode that reaches printEx_CheXiao,
     * mode D included.
     */
    private List<YingShou> mYingShouList;

    public List<YingShou> getYingShouList() {
        return mYingShouList;
    }

    public void setYingShouList(List<YingShou> yingShouList) {
        mYingShouList = yingShouList;
    }

    /**
     * Feeds printEx_DuiJiang, which only the print-all path reaches.
     */
    private List<AwardCard> mCashAwardCardList;

    public List<AwardCard> getCashAwardCardList() {
        return mCashAwardCardList;
    }

    public void setCashAwardCardList(List<AwardCard> cashAwardCardList) {
        mCashAwardCardList = cashAwardCardList;
    }

    /**
     * Each key becomes a plain-text group row, followed by one row per card in its list. Group
     * order is the iteration order of whatever Map the caller passes.
     */
    private Map<String, List<AwardCard>> mProductAwardCardMap;

    public Map<String, List<AwardCard>> getProductAwardCardMap() {
        return mProductAwardCardMap;
    }

    public void setProductAwardCardMap(Map<String, List<AwardCard>> productAwardCardMap) {
        mProductAwardCardMap = productAwardCardMap;
    }

    /**
     * Uses the same grouped layout as mProductAwardCardMap, printed by printEx_DuiHuoWithJiaQian
     * with an extra amount cell and a total line.
     */
    private Map<String, List<AwardCard>> mPaySumAwardCardMap;//加币兑换奖品

    public Map<String, List<AwardCard>> getPaySumAwardCardMap() {
        return mPaySumAwardCardMap;
    }

    public void setPaySumAwardCardMap(Map<String, List<AwardCard>> PaySumAwardCardMap) {
        mPaySumAwardCardMap = PaySumAwardCardMap;
    }

    /**
     * Feeds printEx_XiaoShou, which is reached in mode B and in the print-all path.
     */
    private List<Product> mSellProductList;

    public List<Product> getSellProductList() {
        return mSellProductList;
    }

    public void setSellProductList(List<Product> sellProductList) {
        mSellProductList = sellProductList;
    }

    /**
     * Printed by printEx_TiaoHuanChu, while ExchangeRecycleProducts goes to printEx_TiaoHuanRu.
     * Both are reached only through the print-all path; PrintModeKey_E_TiaoHuanRu prints no
     * product sections.
     */
    private List<Product> ExchangeReturnProducts;

    public List<Product> getExchangeReturnProducts() {
        return ExchangeReturnProducts;
    }

    public void setExchangeReturnProducts(List<Product> exchangeReturnProducts) {
        ExchangeReturnProducts = exchangeReturnProducts;
    }

    private List<Product> ExchangeRecycleProducts;

    public List<Product> getExchangeRecycleProducts() {
        return ExchangeRecycleProducts;
    }

    public void setExchangeRecycleProducts(List<Product> exchangeRecycleProducts) {
        ExchangeRecycleProducts = exchangeRecycleProducts;
    }

    /**
     * The getter wraps the field in TextUtils.valueOfNoNull before it is appended to the maker
     * phone label in the header.
     */
    private String mOptPersonPhone;

    public String getOptPersonPhone() {
        return TextUtils.valueOfNoNull(mOptPersonPhone);
    }

    public void setOptPersonPhone(String optPersonPhone) {
        mOptPersonPhone = optPersonPhone;
    }

    private boolean isUserEnablePrintProductionBarcodeAs1D;

    @Override
    public boolean getIsUserEnablePrintProductionBarcodeAs1D() {
        return isUserEnablePrintProductionBarcodeAs1D;
    }

    @Override
    public void setIsUserEnablePrintProductionBarcodeAs1D(boolean isUserEnablePrintProductionBarcodeAs1D) {
        this.isUserEnablePrintProductionBarcodeAs1D = isUserEnablePrintProductionBarcodeAs1D;
    }

    //-----------------实收项----------------

    public static class ShiShou{
        /**
         * Type and Amount fill the two cells of a row in the "实收" table. Amount goes in as given,
         * not through NumberUtils.getPrice, which formats only the total line below the table.
         */
        public String Type;
        public String PayType;
        public String Amount;
    }

    /**
     * Printed through NumberUtils.getPrice as the total under the "实收" table. It is also printed
     * unformatted on the right of the summary line that builds with any of the four IS_DEV_FOR
     * flags add in printEx_PrintMakeCollections.
     */
    private String m实收现金;

    public String getM实收现金() {
        return m实收现金;
    }

    public void setM实收现金(String m实收现金) {
        this.m实收现金 = m实收现金;
    }

    //-----------------应收项----------------
    public static class YingShou{
        /**
         * Printed like ShiShou rows: Type and Amount as given, under the "应收款项" header.
         */
        public String Type;
        public String Amount;
    }

    /**
     * Total under the "应收" table, formatted through NumberUtils.getPrice. It also appears
     * unformatted on the left of the summary line in the flagged builds.
     */
    private String m应收总计;

    public String getM应收总计() {
        return m应收总计;
    }

    public void setM应收总计(String m应收总计) {
        this.m应收总计 = m应收总计;
    }

    //-----------------费用项----------------

    private String m冲抵费用总计; //冲抵费用合计

    /**
     * No getter exists; printEx_CheXiao_FeiYong reads the field directly as the total under the
     * offset-fee table. Nothing sums the items, so this value has to match the list given to
     * set冲抵费用List.
     */
    public void set冲抵费用总计(String m冲抵费用总计) {
        this.m冲抵费用总计 = m冲抵费用总计;
    }

    //冲抵费用List
    private List<HongChongEntity_MPU.FeeItem> m冲抵费用List;

    /**
     * Each FeeItem prints its FeeTypeName and its Paymoney, which passes through
     * TextUtils.valueOfNoNull before NumberUtils.getPrice. A null or empty list drops the whole
     * offset-fee block, total included.
     */
    public void set冲抵费用List(List<HongChongEntity_MPU.FeeItem> m冲抵费用List) {
        this.m冲抵费用List = m冲抵费用List;
    }

    private String m非冲抵费用合计; //非冲抵费用合计

    /**
     * Read directly as the total under the non-offset fee table and printed as stored, like the
     * offset total.
     */
    public void set非冲抵费用合计(String m非冲抵费用合计) {
        this.m非冲抵费用合计 = m非冲抵费用合计;
    }

    //费用结算账户
    private String m费用结算账户;

    /**
     * Printed on a line of its own right after the non-offset fee total, so it appears only when
     * that fee list has items.
     */
    public String getM费用结算账户() {
        return m费用结算账户;
    }

    public void setM费用结算账户(String m费用结算账户) {
        this.m费用结算账户 = m费用结算账户;
    }

    //非冲抵费用List
    private List<HongChongEntity_MPU.FeeItem> m非冲抵费用List;

    /**
     * Uses the same row layout as the offset list; its block ends with the settlement account
     * line.
     */
    public void set非冲抵费用List(List<HongChongEntity_MPU.FeeItem> m非冲抵费用List) {
        this.m非冲抵费用List = m非冲抵费用List;
    }

    //本次结余
    private String m本次结余;

    /**
     * Parsed in printEx_CheXiao to choose between the balance and arrearage labels; a blank value
     * prints neither.
     */
    public String getM本次结余() {
        return m本次结余;
    }

    public void setM本次结余(String m本次结余) {
        this.m本次结余 = m本次结余;
    }

    //-----------------优惠项----------------
    private String m优惠款;

    /**
     * Adds a "折让" row to the "实收" table only when V5 is enabled and obj2double reads the value as
     * non-zero, and only when the ShiShou list itself has rows.
     */
    public String getM优惠款() {
        return m优惠款;
    }

    public void setM优惠款(String m优惠款) {
        this.m优惠款 = m优惠款;
    }

    private String m兑奖金额合计;

    /**
     * Total line under the cash award-card table, formatted through NumberUtils.getPrice.
     */
    public String getM兑奖金额合计() {
        return m兑奖金额合计;
    }

    public void setM兑奖金额合计(String m兑奖金额合计) {
        this.m兑奖金额合计 = m兑奖金额合计;
    }

    private String m对币兑奖金额合计;

    /**
     * The getter and setter named with 加币 wrap the field named with 对币; printEx_DuiHuoWithJiaQian
     * reads this getter for its total line.
     */
    public String getM加币兑奖金额合计() {
        return m对币兑奖金额合计;
    }

    public void setM加币兑奖金额合计(String m对币兑奖金额合计) {
        this.m对币兑奖金额合计 = m对币兑奖金额合计;
    }

    //销售重量合计
    private String mM销售重量合计;

    /**
     * When not blank, it goes on the left of the sales total line after "合计重量:"; when blank, that
     * left side stays empty.
     */
    public String getM销售重量合计() {
        return mM销售重量合计;
    }

    public void setM销售重量合计(String m销售重量合计) {
        mM销售重量合计 = m销售重量合计;
    }

    //销售商品小计
    private String m销售商品小计;

    /**
     * Right side of the sales total line, printed as stored, without NumberUtils.getPrice.
     */
    public String getM销售商品小计() {
        return m销售商品小计;
    }

    public void setM销售商品小计(String m销售商品小计) {
        this.m销售商品小计 = m销售商品小计;
    }

    //销售折扣合计
    private String m销售折扣合计;


    public String getM销售折扣合计() {
        return m销售折扣合计;
    }

    public void setM销售折扣合计(String m销售折扣合计) {
        this.m销售折扣合计 = m销售折扣合计;
    }

    //配送商品小计
    private String m配送商品小计;


    /**
     * Total line of the delivery section, printed whenever that section prints; the delivery
     * section has no weight line.
     */
    public String getM配送商品小计() {
        return m配送商品小计;
    }

    public void setM配送商品小计(String m配送商品小计) {
        this.m配送商品小计 = m配送商品小计;
    }

    //配送折扣合计
    private String m配送折扣合计;


    public String getM配送折扣合计() {
        return m配送折扣合计;
    }

    public void setM配送折扣合计(String m配送折扣合计) {
        this.m配送折扣合计 = m配送折扣合计;
    }

    //订货重量合计
    private String mM订货重量总计;

    /**
     * Weight shown on the order total line, with the same blank rule as the sales weight.
     */
    public String getM订货重量总计() {
        return mM订货重量总计;
    }

    public void setM订货重量总计(String m订货重量总计) {
        mM订货重量总计 = m订货重量总计;
    }


    //订货金额合计
    private String m订货金额总计;

    /**
     * Right side of the order total line, printed as stored.
     */
    public String getM订货金额总计() {
        return m订货金额总计;
    }

    public void setM订货金额总计(String m订货金额总计) {
        this.m订货金额总计 = m订货金额总计;
    }

    //退货重量合计
    private String mM退货重量总计;

    /**
     * Weight shown on the return total line, with the same blank rule as the sales weight.
     */
    public String getM退货重量总计() {
        return mM退货重量总计;
    }

    public void setM退货重量总计(String m退货重量总计) {
        mM退货重量总计 = m退货重量总计;
    }

    //退货金额合计
    private String m退货金额总计;

    /**
     * Right side of the return total line, printed as stored.
     */
    public String getM退货金额总计() {
        return m退货金额总计;
    }

    public void setM退货金额总计(String m退货金额总计) {
        this.m退货金额总计 = m退货金额总计;
    }

    /**
     * The four phases run in this order with no catch. An exception from one phase leaves the
     * later phases unprinted and propagates to the caller.
     */
    @Override
    public void printEx(IPrinter iPrinter) throws Exception {
        printEx_PrintTop(iPrinter);
        printEx_PrintCenter(iPrinter);
        printEx_PrintMakeCollections(iPrinter);
        printEx_PrintBottom(iPrinter);
    }

    private void printEx_PrintTop(IPrinter iPrinter) throws Exception {
        // The title depends on the mode key through SelectPrintModeDialog.getTitle, which also
        // receives the text_Sales_documents string.
        printHeadInfo(iPrinter, SelectPrintModeDialog.getTitle(getPrintModeKey(), TextUtils.getString(R.string.text_Sales_documents)));
        iPrinter.printText(TextUtils.getString(R.string.text_OptDateTime) + getOptDateTime());
        iPrinter.printText(TextUtils.getString(R.string.text_BillDateTime) + getBillDateTime());
        // printEx_PrintBottom tests the negation of this setting, so customer name and phone print
        // exactly once, either here or in the footer.
        if (CM01_LesseeCM.isPrintCustomerInfoAtTop()) {
            iPrinter.printText(TextUtils.getString(R.string.text_Sign_business) + getCustomerName());
            iPrinter.printText(TextUtils.getString(R.string.text_Contact_number) + TextUtils.valueOfNoNull(getCustomerTel()));
        }
        iPrinter.printText(TextUtils.getString(R.string.text_MakerPersonName) + getMakerPersonName());
        iPrinter.printText(TextUtils.getString(R.string.text_MakerPhoneNumber) + getOptPersonPhone());
    }

    /**
     * These are compared with getPrintModeKey() in two switches. The letter order does not follow
     * the values (F is "1" while B is "2"), so match them by constant name, not by position.
     */
    private static final String PrintModeKey_A_PrintAll = "0";
    private static final String PrintModeKey_B_XiaoShou = "2";
    private static final String PrintModeKey_C_TuiHuo = "3";
    private static final String PrintModeKey_D_Chuku = "4";
    private static final String PrintModeKey_E_TiaoHuanRu = "5";
    private static final String PrintModeKey_F_TiaoHuanChu = "1";

    /**
     * Sections print in a fixed order: printEx_TuiHuo, printEx_TiaoHuanRu, printEx_TiaoHuanChu,
     * printEx_Ding, printEx_XiaoShou, printEx_PeiSong, printEx_DuiJiang, printEx_DuiHuo,
     * printEx_DuiHuoWithJiaQian. Each sits behind its own null-or-empty check, so a document with
     * no data prints no product section at all.
     */
    private void printEx_PrintCenter_PrintAll(IPrinter iPrinter) throws Exception {
        if (getReturnSalesProductList() != null && !getReturnSalesProductList().isEmpty()) {
            printEx_TuiHuo(iPrinter);
        }
        if (getExchangeRecycleProducts() != null && !getExchangeRecycleProducts().isEmpty()) {
            printEx_TiaoHuanRu(iPrinter);
        }
        if (getExchangeReturnProducts() != null && !getExchangeReturnProducts().isEmpty()) {
            printEx_TiaoHuanChu(iPrinter);
        }
        if (getReserveProductList() != null && !getReserveProductList().isEmpty()) {
            printEx_Ding(iPrinter);
        }
        if (getSellProductList() != null && !getSellProductList().isEmpty()) {
            printEx_XiaoShou(iPrinter);
        }
        if (getDeliveryProductList() != null && !getDeliveryProductList().isEmpty()) {
            printEx_PeiSong(iPrinter);
        }
        if (getCashAwardCardList() != null && !getCashAwardCardList().isEmpty()) {
            printEx_DuiJiang(iPrinter);
        }
        if (getProductAwardCardMap() != null && !getProductAwardCardMap().isEmpty()) {
            printEx_DuiHuo(iPrinter);
        }
        if (getPaySumAwardCardMap() != null && !getPaySumAwardCardMap().isEmpty()) {
            printEx_DuiHuoWithJiaQian(iPrinter);
        }
    }

    /**
     * Modes A, D and F, and any unlisted key, print every section through
     * printEx_PrintCenter_PrintAll. Mode B prints only the sales section, mode C only the return
     * section, and mode E prints none here.
     */
    private void printEx_PrintCenter(IPrinter iPrinter) throws Exception {
        switch (getPrintModeKey()) {
            case PrintModeKey_A_PrintAll:
                printEx_PrintCenter_PrintAll(iPrinter);
                break;
            case PrintModeKey_B_XiaoShou:
                if (getSellProductList() != null && !getSellProductList().isEmpty()) {
                    printEx_XiaoShou(iPrinter);
                }
                break;
            case PrintModeKey_C_TuiHuo:
                if (getReturnSalesProductList() != null && !getReturnSalesProductList().isEmpty()) {
                    printEx_TuiHuo(iPrinter);
                }
                break;
            case PrintModeKey_D_Chuku:
                printEx_PrintCenter_PrintAll(iPrinter);
                break;
            case PrintModeKey_E_TiaoHuanRu:
                break;
            case PrintModeKey_F_TiaoHuanChu:
                printEx_PrintCenter_PrintAll(iPrinter);
                break;
            default:
                printEx_PrintCenter_PrintAll(iPrinter);
                break;
        }
    }

    /**
     * Modes B and C stop after the product sections; every other key, mode E included, runs
     * printEx_CheXiao. In builds where any of the four IS_DEV_FOR flags is true, a bold line and a
     * one-line summary follow, with the right-hand label chosen by isEnableV5.
     */
    private void printEx_PrintMakeCollections(IPrinter iPrinter) throws Exception {
        switch (getPrintModeKey()) {
            case PrintModeKey_B_XiaoShou:
                break;
            case PrintModeKey_C_TuiHuo:
                break;
            default:
                if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS) {
                    printEx_CheXiao(iPrinter);
                    printBoldLine(iPrinter);
                    // Both amounts are concatenated as stored, without NumberUtils.getPrice,
                    // unlike the totals printed inside printEx_CheXiao.
                    iPrinter.printText(padLeftAndRight("应收合计:" + getM应收总计(), (CM01_LesseeCM.isEnableV5() ? "收款合计:" : "实收合计:") + getM实收现金()));
                } else {
                    printEx_CheXiao(iPrinter);
                }
                break;
        }
    }

    /**
     * printReceivedArea runs in every mode and is the last output of the document.
     */
    private void printEx_PrintBottom(IPrinter iPrinter) throws Exception {
        if (!CM01_LesseeCM.isPrintCustomerInfoAtTop()) {
            printLine(iPrinter);
            iPrinter.printText(TextUtils.getString(R.string.text_Sign_business) + getCustomerName());
            iPrinter.printText(TextUtils.getString(R.string.text_Contact_number) + TextUtils.valueOfNoNull(getCustomerTel()));
        }
        printReceivedArea(iPrinter);
    }

    /**
     * The whole table is built first and sent in one table.print call. Barcode rows are queued
     * between product rows, so each one follows its own product. Rows carry no price or amount,
     * and ++index numbers products from 1.
     */
    private void printEx_TiaoHuanRu(IPrinter printer) throws Exception {
        printHeaderLine(printer, "调换货回收产品");
        PrintTable table = new PrintTable(this);
        table.addRow("IgnoreColumn","产品", mIsPrintStatus ? "状态" : "IgnoreColumn", "数量");
        int index = 0;
        for (Product product : getExchangeRecycleProducts()) {
            table.addRow("IgnoreColumn",product.getDisplayName(++index), mIsPrintStatus ? product.Status : "IgnoreColumn",product.Count);
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                // The lambda runs when the table prints, not now. The enhanced-for variable is a
                // fresh effectively-final binding on each pass, so each queued row prints its own
                // product's barcode. This 1D barcode is separate from the barcode text
                // getDisplayName may add, and both can appear.
                table.addDiyRunnableRow(p -> p.printBarcode(product.BarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
            }

        }
        table.print(printer);
    }

    /**
     * Same layout and barcode handling as printEx_TiaoHuanRu, reading getExchangeReturnProducts
     * instead.
     */
    private void printEx_TiaoHuanChu(IPrinter printer) throws Exception {
        printHeaderLine(printer, "调换货换出产品");
        PrintTable table = new PrintTable(this);
        table.addRow("IgnoreColumn","产品", mIsPrintStatus ? "状态" : "IgnoreColumn", "数量");
        int index = 0;
        for (Product product : getExchangeReturnProducts()) {
            table.addRow("IgnoreColumn",product.getDisplayName(++index), mIsPrintStatus ? product.Status : "IgnoreColumn",product.Count);
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                table.addDiyRunnableRow(p -> p.printBarcode(product.BarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
            }
        }
        table.print(printer);
    }

    //退货
    private void printEx_TuiHuo(IPrinter printer) throws Exception {
        printHeaderLine(printer, "退货");
        PrintTable table = new PrintTable(this);
        table.addRow("IgnoreColumn","产品", mIsPrintStatus ? "状态" : "IgnoreColumn", "数量", "单价", "金额");

        int index = 0;
        for (Product product : getReturnSalesProductList()) {
            if (product.bigProduct != null) {
                index++;
                table.addRow("IgnoreColumn", product.getDisplayName(index), mIsPrintStatus ? product.bigProduct.Status : "IgnoreColumn", product.bigProduct.Count + product.bigProduct.Unit,
                        NumberUtils.getPrice(product.bigProduct.Price),
                        NumberUtils.getPrice(product.bigProduct.Amount));
                // This branch does not test the product's own Count, so the second row prints even
                // when that Count is blank.
                table.addRow("IgnoreColumn","", mIsPrintStatus ? product.Status : "IgnoreColumn",product.Count + product.Unit,
                        NumberUtils.getPrice(product.Price),
                        NumberUtils.getPrice(product.Amount));
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                    table.addDiyRunnableRow(p -> p.printBarcode(product.BarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            } else if (!TextUtils.isEmptyOrOnlyWhiteSpace(product.Count)) {
                index++;
                table.addRow("IgnoreColumn",product.getDisplayName(index), mIsPrintStatus ? product.Status : "IgnoreColumn",product.Count + product.Unit,
                        NumberUtils.getPrice(product.Price),
                        NumberUtils.getPrice(product.Amount));
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                    table.addDiyRunnableRow(p -> p.printBarcode(product.BarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            } else {
                LogEx.w(getClass().getSimpleName(), "退货", product);
            }
        }
        table.print(printer);
        // With a weight, the line shows "合计重量:" plus the weight on the left and the total on the
        // right. Without one, padLeftAndRight gets an empty left side, so only the total shows, at
        // the right.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(getM退货重量总计())) {
            printer.printText(padLeftAndRight("合计重量:" + getM退货重量总计(), TextUtils.getString(R.string.text_Total) + getM退货金额总计()));
        } else {
            printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM退货金额总计()));
        }
    }

    //销售
    private void printEx_XiaoShou(IPrinter printer) throws Exception {
        printHeaderLine(printer, "销售");
        PrintTable table = new PrintTable(this);
        table.addRow("IgnoreColumn","产品", mIsPrintStatus ? "状态" : "IgnoreColumn", "数量", "单价", "金额");

        int index = 0;
        for (Product product : getSellProductList()) {
            if (product.bigProduct != null) {
                index++;
                table.addRow("IgnoreColumn",product.getDisplayName(index), mIsPrintStatus ? product.bigProduct.Status : "IgnoreColumn",product.bigProduct.Count + product.bigProduct.Unit,
                        NumberUtils.getPrice(product.bigProduct.Price),
                        NumberUtils.getPrice(product.bigProduct.Amount));
                table.addRow("IgnoreColumn","", mIsPrintStatus ? product.Status : "IgnoreColumn",product.Count + product.Unit,
                        NumberUtils.getPrice(product.Price),
                        NumberUtils.getPrice(product.Amount));
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                    table.addDiyRunnableRow(p -> p.printBarcode(product.BarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            } else if (!TextUtils.isEmptyOrOnlyWhiteSpace(product.Count)) {
                index++;
                table.addRow("IgnoreColumn",product.getDisplayName(index), mIsPrintStatus ? product.Status : "IgnoreColumn",product.Count + product.Unit,
                        NumberUtils.getPrice(product.Price),
                        NumberUtils.getPrice(product.Amount));
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                    table.addDiyRunnableRow(p -> p.printBarcode(product.BarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            } else {
                LogEx.w(getClass().getSimpleName(), "销售", product);
            }
        }
        table.print(printer);
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(getSalePrivilege())) {
            printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Sales_discount) + NumberUtils.getPrice(getSalePrivilege())));
        }
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(getM销售重量合计())) {
            printer.printText(padLeftAndRight("合计重量:" + getM销售重量合计(), TextUtils.getString(R.string.text_Total) + getM销售商品小计()));
        } else {
            printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM销售商品小计()));
        }
    }

    //订货
    private void printEx_Ding(IPrinter printer) throws Exception {
        printHeaderLine(printer, "订货");
        PrintTable table = new PrintTable(this);
        table.addRow("产品", "数量", "单价", "金额");

        int index = 0;
        for (Product product : getReserveProductList()) {
            if (product.bigProduct != null) {
                index++;
                table.addRow(product.getDisplayName(index), product.bigProduct.Count + product.bigProduct.Unit,
                        NumberUtils.getPrice(product.bigProduct.Price),
                        NumberUtils.getPrice(product.bigProduct.Amount));
                table.addRow("",product.Count + product.Unit,
                        NumberUtils.getPrice(product.Price),
                        NumberUtils.getPrice(product.Amount));
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                    table.addDiyRunnableRow(p -> p.printBarcode(product.BarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            } else if (!TextUtils.isEmptyOrOnlyWhiteSpace(product.Count)) {
                index++;
                table.addRow(product.getDisplayName(index),product.Count + product.Unit,
                        NumberUtils.getPrice(product.Price),
                        NumberUtils.getPrice(product.Amount));
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                    table.addDiyRunnableRow(p -> p.printBarcode(product.BarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            } else {
                LogEx.w(getClass().getSimpleName(), "订货", product);
            }
        }
        table.print(printer);
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(getOrderGoodPrivilege())) {
            printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Order_discount) + NumberUtils.getPrice(getOrderGoodPrivilege())));
        }
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(getM订货重量总计())) {
            printer.printText(padLeftAndRight("合计重量:" + getM订货重量总计(), TextUtils.getString(R.string.text_Total) + getM订货金额总计()));
        } else {
            printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM订货金额总计()));
        }
    }

    //配送
    private void printEx_PeiSong(IPrinter printer) throws Exception {
        printHeaderLine(printer, "配送");
        PrintTable table = new PrintTable(this);
        table.addRow("产品", "数量", "金额");

        int index = 0;
        for (Product product : getDeliveryProductList()) {
            if (product.bigProduct != null) {
                index++;
                table.addRow(product.getDisplayName(index), product.bigProduct.Count + product.bigProduct.Unit,
                        NumberUtils.getPrice(product.bigProduct.Amount));
                table.addRow("",product.Count + product.Unit,
                        NumberUtils.getPrice(product.Amount));
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                    table.addDiyRunnableRow(p -> p.printBarcode(product.BarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            } else if (!TextUtils.isEmptyOrOnlyWhiteSpace(product.Count)) {
                index++;
                table.addRow(product.getDisplayName(index),product.Count + product.Unit,
                        NumberUtils.getPrice(product.Amount));
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                    table.addDiyRunnableRow(p -> p.printBarcode(product.BarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            } else {
                LogEx.w(getClass().getSimpleName(), "配送", product);
            }
        }
        table.print(printer);
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(getDeliveryPrivilege())) {
            printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Distribution_preference) + NumberUtils.getPrice(getDeliveryPrivilege())));
        }

        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM配送商品小计()));
    }

    //兑现
    private void printEx_DuiJiang(IPrinter printer) throws Exception {
        printHeaderLine(printer, "兑现奖卡");
        PrintTable table = new PrintTable(this);
        table.addRow("奖卡", "奖卡数", "兑换金额");

        for (AwardCard card : getCashAwardCardList()) {
            table.addRow(card.AwardCardName, card.AwardCardNum, card.TotalSum);
        }
        table.print(printer);
        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(getM兑奖金额合计())));
    }

    //兑货
    private void printEx_DuiHuo(IPrinter printer) throws Exception {
        printHeaderLine(printer, "兑货奖卡");
        PrintTable table = new PrintTable(this);
        table.addRow("奖卡", "奖卡数", "兑货数");

        for (Map.Entry<String, List<AwardCard>> entry : getProductAwardCardMap().entrySet()) {
            table.addPlainTextRow(entry.getKey());
            for (AwardCard card : entry.getValue()) {
                table.addRow(card.ProductName, card.AwardCardNum, card.ProductNum + card.ProductUnit);
            }
        }
        table.print(printer);
    }

    //加币兑货
    private void printEx_DuiHuoWithJiaQian(IPrinter printer) throws Exception {
        printHeaderLine(printer, "加币兑货奖卡");
        PrintTable table = new PrintTable(this);
        table.addRow("奖卡", "奖卡数", "兑货数", "金额");

        for (Map.Entry<String, List<AwardCard>> entry : getPaySumAwardCardMap().entrySet()) {
            table.addPlainTextRow(entry.getKey());
            for (AwardCard card : entry.getValue()) {
                table.addRow(card.ProductName, card.AwardCardNum, card.ProductNum + card.ProductUnit, NumberUtils.getPrice(card.TotalPaySum));
            }
        }
        table.print(printer);
        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(getM加币兑奖金额合计())));
    }

    //冲账
    private void printEx_CheXiao(IPrinter iPrinter) throws Exception {
        if (CM01_LesseeCM.isEnableV5()) {
            printEx_CheXiao_FeiYong(iPrinter);
        }
        if (getYingShouList() != null && !getYingShouList().isEmpty()) {
            printHeaderLine(iPrinter, "应收");
            PrintTable table = new PrintTable(this);
            table.addRow("应收款项", "金额");
            for (YingShou item : getYingShouList()) {
                table.addRow(item.Type, item.Amount);
            }
            table.print(iPrinter);
            iPrinter.printText(padLeftAndRight("", String.format("%s%s", TextUtils.getString(R.string.text_Total), NumberUtils.getPrice(getM应收总计()))));
        }
        if (!CM01_LesseeCM.isEnableV5()) {
            printEx_CheXiao_FeiYong(iPrinter);
        }
        // Returning here means a mode D document shows receivables and fees only, with no receipts
        // and no balance line.
        if(PrintModeKey_D_Chuku.equals(getPrintModeKey())) return;

        if (getShiShouList() != null && !getShiShouList().isEmpty()) {
            printHeaderLine(iPrinter, "实收");
            PrintTable table = new PrintTable(this);
            table.addRow("实收类型", "金额");
            for (ShiShou item : getShiShouList()) {
                table.addRow(item.Type, item.Amount);
            }

            if (CM01_LesseeCM.isEnableV5() && Utils.obj2double(getM优惠款()) != 0) {
                table.addRow("折让", NumberUtils.getPrice(getM优惠款()));
            }

            table.print(iPrinter);
            iPrinter.printText(padLeftAndRight("", String.format("%s%s", TextUtils.getString(R.string.text_Total), NumberUtils.getPrice(getM实收现金()))));
        }


        // A blank value prints nothing. Otherwise the parsed value picks the label. For "-25.5"
        // the value is zero or below, so the arrearage label prints with -1 * -25.5 = 25.5. For
        // "12" the value is above zero, so the balance label prints with 12. Zero itself falls on
        // the arrearage side.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(getM本次结余())) {
            double balance = Utils.obj2double(getM本次结余(), 0.0);
            if (balance <= 0) {
                iPrinter.printText(padLeftAndRight("", VSfaI18N.getGlobalReplacedString(R.string.label_the_customer_arrearage) + NumberUtils.getPrice(-1 * balance)));
            } else {
                iPrinter.printText(padLeftAndRight("", VSfaI18N.getGlobalReplacedString(R.string.label_the_customer_balance) + NumberUtils.getPrice(balance)));
            }
        }
    }

    /**
     * Two independent blocks, each skipped when its list is null or empty; the V5 setting only
     * switches the heading text. Totals print from m冲抵费用总计 and m非冲抵费用合计 as set, and the settlement
     * account line belongs to the second block only.
     */
    private void printEx_CheXiao_FeiYong(IPrinter iPrinter) throws Exception {
        //费用
        if (m冲抵费用List != null && !m冲抵费用List.isEmpty()) {
            if (CM01_LesseeCM.isEnableV5()) {
                printHeaderLine(iPrinter, "费用(直接抵账)");
            } else {
                printHeaderLine(iPrinter, "冲抵费用");
            }
            PrintTable table = new PrintTable(this);
            table.addRow("费用款项", "金额");
            for (HongChongEntity_MPU.FeeItem item : m冲抵费用List) {
                table.addRow(item.FeeTypeName, NumberUtils.getPrice(TextUtils.valueOfNoNull(item.Paymoney)));
            }
            table.print(iPrinter);
            iPrinter.printText(padLeftAndRight("", String.format("%s%s", TextUtils.getString(R.string.text_Total), NumberUtils.getPrice(m冲抵费用总计))));

        }
        if (m非冲抵费用List != null && !m非冲抵费用List.isEmpty()) {
            if (CM01_LesseeCM.isEnableV5()) {
                printHeaderLine(iPrinter, "费用(非抵账)");
            } else {
                printHeaderLine(iPrinter, "非冲抵费用");
            }
            PrintTable table = new PrintTable(this);
            table.addRow("费用款项", "金额");
            for (HongChongEntity_MPU.FeeItem item : m非冲抵费用List) {
                table.addRow(item.FeeTypeName, NumberUtils.getPrice(TextUtils.valueOfNoNull(item.Paymoney)));
            }
            table.print(iPrinter);
            iPrinter.printText(padLeftAndRight("", String.format("%s%s", TextUtils.getString(R.string.text_Total), NumberUtils.getPrice(m非冲抵费用合计))));
            iPrinter.printText(padLeftAndRight("", "费用结算账户:" + getM费用结算账户()));
        }
    }

    /**
     * Every field is a string printed as given, except Price and Amount, which go through
     * NumberUtils.getPrice. bigProduct holds a second set of count, unit, status, price and amount
     * for the same item, and only one level of it is read. The name cell and the barcode always
     * come from the outer product.
     */
    public static class Product {
        public String Amount;
        public String BarCode;
        public String Count;
        public String Name;
        public String PlanCount;
        public String Price;
        public String Status;
        public String Unit;
        public Product bigProduct;

        /**
         * Name is not changed; the barcode is appended only to the returned text, so a Product
         * printed twice carries it once each time. The index prefix is not stored and is
         * rebuilt from the argument on every call.
         */
        public String getDisplayName(int index) {
            // appends the formatted barcode to a copy of Name
            String displayName = Name;
            // Example: index 3, Name "Tea", prefix setting on and barcode setting off gives
            // "3.Tea". With the barcode setting on and a non-blank BarCode, the formatted barcode
            // follows on a new line, and the prefix goes in front of the whole two-line text.
            if (CM01_LesseeCM.isPrintProductionBarcode() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(BarCode)) {
                displayName = String.format("%s\n%s", Name, CM01_LesseeCM.isPrintProductionBarcodeWithFormat(BarCode));
            }
            if (CM01_LesseeCM.isPrintListItemIndex()) {
                return index + "." + displayName;
            }
            return displayName;
        }
    }

    /**
     * TotalSum is printed as stored in the cash table, while TotalPaySum is a double formatted
     * through NumberUtils.getPrice in the paid-exchange table. AwardCardName is read only by the
     * cash table, and ProductName only by the two product-exchange tables.
     */
    public static class AwardCard {
        public String AwardCardName;
        public String AwardCardNum;
        public String ProductName;
        public String ProductNum;
        public String ProductUnit;
        public double TotalPaySum;
        public String TotalSum;
    }

}
