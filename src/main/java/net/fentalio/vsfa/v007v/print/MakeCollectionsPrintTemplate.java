/*
 * Builds and prints a collection receipt. The static entry points take a Callable that builds a
 * filled-in template, ask for confirmation when nothing was paid, then chain a print-or-share
 * dialog and, depending on configuration, a print-mode dialog before printNow. Callers fill the
 * template through its setters, and the print methods read the values back through the getters.
 * printEx records the print, then writes the header, a middle section chosen by the print mode
 * key, the receivable, cost and payment section, and the bottom customer and received area. The
 * mode key and many CM01_LesseeCM settings decide which sections and columns appear, and the
 * nested Product, Payment and AwardCard types carry the row data as strings.
 */
package net.fentalio.vsfa.v007v.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintFontEnlarge;
import net.fentalio.framework.printer.PrintFontHeight;
import net.fentalio.framework.printer.PrintTable;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * Amounts, counts and prices are all held as strings that callers have already formatted. Most are
 * printed as given and a few go through NumberUtils.getPrice first. The print methods only read
 * the template's own fields. The one exception is the display name that each Product caches.
 */
public class MakeCollectionsPrintTemplate extends VSfaBasePrintTemplateOuter implements SelectPrintModeDialogInterface
{
    /**
     * Read once when the instance is created, so the status column choice stays fixed for this
     * template even if the setting changes later. It decides whether the sales, return and
     * exchange tables get a real status column.
     */
    private final boolean mIsPrintStatus = CM01_LesseeCM.isPrintProductionStatus();
    /**
     * The print mode key. printEx_PrintCenter, printEx_PrintMakeCollections,
     * printEx_PrintTop_BillNo and printEx_CheXiao all switch on it. startPrintAll sets it directly
     * to "0", and setPrintModeKey is also part of SelectPrintModeDialogInterface.
     */
    private String mPrintModeKey;
    private String mOptPersonPhone;

    private List<AwardCard> mCashAwardCardList;
    private String mCustomerName;
    private List<Product> mAlsoProductList;
    private String m销售折扣合计;
    private List<Product> mDeliveryProductList;
    private String m配送折扣合计;
    private String mCustomerNumber;
    private String mCompanyName;
    private Map<String/*兑奖加钱奖项名*/, List<AwardCard>/*这些兑奖加钱奖项名下的各个奖项*/> mPaySumProductAwardCardMap;
    private int mDataVersion;
    private String m费用总计;
    private String m预收款;
    private String mCustomerAddress;
    private String m本次结余;
    private String m优惠金额;
    private String mM本次合计收款;
    private List<Payment> mReceivableList;//应收款项
    private String m兑奖金额合计;
    private Map<String/*赠送商品奖项名*/, List<AwardCard>/*这些赠送商品奖项名下的各个奖项*/> mProductAwardCardMap;
    private List<Payment> mCostList;
    private String mCustomerTel;
    private String mSalesNO;
    private List<Product> mSellProductList;
    /**
     * Group summary that mode "1" prints first. A null value just skips it.
     */
    @Nullable
    private ProductTotalInfoHelper.TotalInfo4All mTotalInfo4Sell;
    private String m实收现金;
    private String m配送商品小计;
    private List<Product> mReturnSalesProductList;
    private String m退货金额总计;
    private List<Product> mReserveProductList;
    private String m订货金额总计;
    private String m应收总计;
    /**
     * Under V5 with this flag false, the cost total line also shows getUnChongDiAccountName.
     * Without V5 the flag only picks the cost header text.
     */
    private boolean mIsCostOffsetReceivables;//费用是否冲抵应收的标识
    private List<Payment> mPayList;
    private List<Product> ExchangeRecycleProducts;//调换货回收的商品
    private List<Product> ExchangeReturnProducts;//调换货换出的商品
    private String mSalesReturnNO;
    private String m兑奖加钱金额合计;
    private String mLastCustomerBalance;
    private String m销售商品小计;
    /**
     * User-level switch, separate from the CM01_LesseeCM.isPrintProductionBarcodeAs1D setting. A
     * 1D barcode row is added only when both are true and the product has a non-blank
     * ProductBarCode.
     */
    private boolean isUserEnablePrintProductionBarcodeAs1D;
    /**
     * Second group summary for mode "1". It prints after mTotalInfo4Sell, and only when it is
     * non-null and its isNotEmpty returns true.
     */
    private ProductTotalInfoHelper.TotalInfo4All mTotalInfo4SellOfWoShou;
    /**
     * Account name added to the cost total line under V5 when costs do not offset receivables.
     */
    private String mUnChongDiAccountName;
    private String mCustomerID;
    private String mSellRemark;

    /**
     * Builds the template from the callable, then chains three steps. startPrint_CheckIsOk may ask
     * for confirmation first. The print-or-share dialog comes next, and the collections mode
     * dialog finally calls printNow. An exception thrown while building the template, or in the
     * part of the chain that runs before a dialog waits for a click, becomes a short toast and a
     * log entry. Code that runs later from a dialog button is not covered by this catch.
     */
    public static void startPrint(Activity activity, Callable<MakeCollectionsPrintTemplate> callable)
    {
        try
        {
            // Callable.call may throw any checked Exception, and the catch below handles it
            // together with everything else.
            final MakeCollectionsPrintTemplate template = callable.call();
            startPrint_CheckIsOk(activity, template, ()-> Print2ImageHelper.showSelectPrintOrShareDialog(activity, template, ()->SelectPrintModeDialog.showDialog4MakeCollections(activity, template, ()-> template.printNow(activity))));
        } catch (Exception e)
        {
            // If getMessage() returns null, string concatenation prints "null" after the prefix.
            ToastEx.makeTextAndShowShort("打印出现未知异常:"+e.getMessage());
            LogEx.e("MakeCollectionsPrintTemplate", e);

        }
    }

    /**
     * Same flow as startPrint, but the mode is fixed to key "0". Both the center and the
     * collections switches send "0" to their default branches, so every non-empty list and the
     * full money section are printed.
     */
    public static void startPrintAll(Activity activity, Callable<MakeCollectionsPrintTemplate> callable)
    {
        try
        {
            final MakeCollectionsPrintTemplate template = callable.call();
            // When 1D barcode printing is configured, the mode dialog is still shown, but with a
            // one-entry list that holds key "0" and the R.string.h1424 label. Otherwise the key is
            // set directly and no mode dialog appears.
            if(CM01_LesseeCM.isPrintProductionBarcodeAs1D())
            {
                startPrint_CheckIsOk(activity, template, () -> Print2ImageHelper.showSelectPrintOrShareDialog(activity, template, () -> SelectPrintModeDialog.showPrintModeListAndOptions(activity, template, () -> template.printNow(activity), Collections.singletonList(new KeyValueEntity("0", TextUtils.getString(R.string.h1424))))));
            }
            else
            {
                // Set before the chain starts, so printNow renders the key "0" layout without
                // asking the user for a mode.
                template.setPrintModeKey("0");
                startPrint_CheckIsOk(activity, template, () -> Print2ImageHelper.showSelectPrintOrShareDialog(activity, template, () -> template.printNow(activity)));
            }
        } catch (Exception e)
        {
            ToastEx.makeTextAndShowShort("打印出现未知异常:"+e.getMessage());
            LogEx.e("MakeCollectionsPrintTemplate.startPrintAll", e);

        }
    }
    /**
     * With an empty pay list, this asks for confirmation before going on. The positive button runs
     * onNext. The neutral button has a null listener, which on an AlertDialog only dismisses it,
     * so the chain stops there. A non-empty list runs onNext at once. The pay list must be set
     * (non-null) before calling, because it is dereferenced directly.
     */
    private static void startPrint_CheckIsOk(Activity activity, final MakeCollectionsPrintTemplate template, final Runnable onNext)
    {
        if(template.getPayList().isEmpty())
        {
            // setCancelable(false) stops back presses and outside taps from closing the dialog, so
            // the user has to pick one of the two buttons.
            new AlertDialog.Builder(activity).setCancelable(false)
                    .setMessage(R.string.info_ToContinuePrinting)
                    .setPositiveButton(R.string.label_sure, new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which)
                        {
                            onNext.run();
                        }
                    })
                    .setNeutralButton(R.string.label_cancel, null)
                    .create().show();
        }
        else
        {
            onNext.run();
        }
    }

    public List<Product> getAlsoProductList()
    {
        return mAlsoProductList;
    }

    public void setAlsoProductList(List<Product> mAlsoProductList)
    {
        this.mAlsoProductList = mAlsoProductList;
    }

    public List<AwardCard> getCashAwardCardList()
    {
        return mCashAwardCardList;
    }

    public void setCashAwardCardList(List<AwardCard> mCashAwardCardList)
    {
        this.mCashAwardCardList = mCashAwardCardList;
    }

    public String getCompanyName()
    {
        return mCompanyName;
    }

    public void setCompanyName(String mCompanyName)
    {
        this.mCompanyName = mCompanyName;
    }

    public List<Payment> getCostList()
    {
        return mCostList;
    }

    public void setCostList(List<Payment> mCostList)
    {
        this.mCostList = mCostList;
    }

    public String getCustomerAddress()
    {
        return mCustomerAddress;
    }

    public void setCustomerAddress(String mCustomerAddress)
    {
        this.mCustomerAddress = mCustomerAddress;
    }

    @Override
    @NonNull
    public String getCustomerID()
    {
        return mCustomerID;
    }

    public void setCustomerID(String mCustomerID)
    {
        this.mCustomerID = mCustomerID;
    }

    public String getCustomerName()
    {
        return mCustomerName;
    }

    public void setCustomerName(String mCustomerName)
    {
        this.mCustomerName = mCustomerName;
    }

    public String getCustomerNumber()
    {
        return mCustomerNumber;
    }

    public void setCustomerNumber(String mCustomerNumber)
    {
        this.mCustomerNumber = mCustomerNumber;
    }

    public String getCustomerTel()
    {
        return mCustomerTel;
    }

    public void setCustomerTel(String mCustomerTel)
    {
        this.mCustomerTel = mCustomerTel;
    }

    public int getDataVersion()
    {
        return mDataVersion;
    }

    public void setDataVersion(int mDataVersion)
    {
        this.mDataVersion = mDataVersion;
    }

    public List<Product> getDeliveryProductList()
    {
        return mDeliveryProductList;
    }

    public void setDeliveryProductList(List<Product> mDeliveryProductList)
    {
        this.mDeliveryProductList = mDeliveryProductList;
    }

    public List<Product> getExchangeRecycleProducts()
    {
        return ExchangeRecycleProducts;
    }

    public void setExchangeRecycleProducts(List<Product> exchangeRecycleProducts)
    {
        ExchangeRecycleProducts = exchangeRecycleProducts;
    }

    public List<Product> getExchangeReturnProducts()
    {
        return ExchangeReturnProducts;
    }

    public void setExchangeReturnProducts(List<Product> exchangeReturnProducts)
    {
        ExchangeReturnProducts = exchangeReturnProducts;
    }

    @Override
    public boolean getIsUserEnablePrintProductionBarcodeAs1D()
    {
        return isUserEnablePrintProductionBarcodeAs1D;
    }

    @Override
    public void setIsUserEnablePrintProductionBarcodeAs1D(boolean isUserEnablePrintProductionBarcodeAs1D)
    {
        this.isUserEnablePrintProductionBarcodeAs1D = isUserEnablePrintProductionBarcodeAs1D;
    }

    public String getLastCustomerBalance()
    {
        return mLastCustomerBalance;
    }

    public void setLastCustomerBalance(String mLastCustomerBalance)
    {
        this.mLastCustomerBalance = mLastCustomerBalance;
    }

    public String getM优惠金额()
    {
        return m优惠金额;
    }

    public void setM优惠金额(String m优惠金额)
    {
        this.m优惠金额 = m优惠金额;
    }

    public String getM兑奖加钱金额合计()
    {
        return m兑奖加钱金额合计;
    }

    public void setM兑奖加钱金额合计(String m兑奖加钱金额合计)
    {
        this.m兑奖加钱金额合计 = m兑奖加钱金额合计;
    }

    public String getM兑奖金额合计()
    {
        return m兑奖金额合计;
    }

    public void setM兑奖金额合计(String m兑奖金额合计)
    {
        this.m兑奖金额合计 = m兑奖金额合计;
    }

    public String getM实收现金()
    {
        return m实收现金;
    }

    public void setM实收现金(String m实收现金)
    {
        this.m实收现金 = m实收现金;
    }

    public String getM应收总计()
    {
        return m应收总计;
    }

    public void setM应收总计(String m应收总计)
    {
        this.m应收总计 = m应收总计;
    }

    public String getM本次合计收款()
    {
        return mM本次合计收款;
    }

    public void setM本次合计收款(String m本次合计收款)
    {
        mM本次合计收款 = m本次合计收款;
    }

    public String getM本次结余()
    {
        return m本次结余;
    }

    public void setM本次结余(String m本次结余)
    {
        this.m本次结余 = m本次结余;
    }

    public String getM订货金额总计()
    {
        return m订货金额总计;
    }

    public void setM订货金额总计(String m定货金额总计)
    {
        m订货金额总计 = m定货金额总计;
    }

    public String getM费用总计()
    {
        return m费用总计;
    }

    public void setM费用总计(String m费用总计)
    {
        this.m费用总计 = m费用总计;
    }

    public String getM退货金额总计()
    {
        return m退货金额总计;
    }

    public void setM退货金额总计(String m退货金额总计)
    {
        this.m退货金额总计 = m退货金额总计;
    }

    public String getM配送商品小计()
    {
        return m配送商品小计;
    }

    public void setM配送商品小计(String m配送商品小计)
    {
        this.m配送商品小计 = m配送商品小计;
    }

    public String getM配送折扣合计()
    {
        return m配送折扣合计;
    }

    public void setM配送折扣合计(String m配送折扣合计)
    {
        this.m配送折扣合计 = m配送折扣合计;
    }

    public String getM销售商品小计()
    {
        return m销售商品小计;
    }

    public void setM销售商品小计(String m销售商品小计)
    {
        this.m销售商品小计 = m销售商品小计;
    }

    public String getM销售折扣合计()
    {
        return m销售折扣合计;
    }

    public void setM销售折扣合计(String m销售折扣合计)
    {
        this.m销售折扣合计 = m销售折扣合计;
    }

    public String getM预收款()
    {
        return m预收款;
    }

    public void setM预收款(String m预收款)
    {
        this.m预收款 = m预收款;
    }

    /**
     * Unlike most getters here, this one goes through TextUtils.valueOfNoNull before
     * printEx_PrintTop appends it to the phone label.
     */
    public String getOptPersonPhone()
    {
        return TextUtils.valueOfNoNull(mOptPersonPhone);
    }

    public void setOptPersonPhone(String mOptPersonPhone)
    {
        this.mOptPersonPhone = mOptPersonPhone;
    }

    public List<Payment> getPayList()
    {
        return mPayList;
    }

    public void setPayList(List<Payment> mPayList)
    {
        this.mPayList = mPayList;
    }

    public Map<String, List<AwardCard>> getPaySumProductAwardCardMap()
    {
        return mPaySumProductAwardCardMap;
    }

    public void setPaySumProductAwardCardMap(Map<String, List<AwardCard>> mPaySumProductAwardCardMap)
    {
        this.mPaySumProductAwardCardMap = mPaySumProductAwardCardMap;
    }

    /**
     * The base class gets the collection's invoice number as the print id. This holds even in
     * modes "2" and "3", whose header shows the sales or return number instead.
     */
    @Override
    protected String getPrintId()
    {
        return getInvoiceNumber();
    }

    @NonNull
    @Override
    public String getPrintModeKey()
    {
        return TextUtils.valueOfNoNull(mPrintModeKey);
    }

    @Override
    public void setPrintModeKey(String mPrintModeKey)
    {
        this.mPrintModeKey = mPrintModeKey;
    }

    public Map<String, List<AwardCard>> getProductAwardCardMap()
    {
        return mProductAwardCardMap;
    }

    public void setProductAwardCardMap(Map<String, List<AwardCard>> mProductAwardCardMap)
    {
        this.mProductAwardCardMap = mProductAwardCardMap;
    }

    public List<Payment> getReceivableList()
    {
        return mReceivableList;
    }

    public void setReceivableList(List<Payment> mReceivableList)
    {
        this.mReceivableList = mReceivableList;
    }

    public List<Product> getReserveProductList()
    {
        return mReserveProductList;
    }

    public void setReserveProductList(List<Product> mReserveProductList)
    {
        this.mReserveProductList = mReserveProductList;
    }

    public List<Product> getReturnSalesProductList()
    {
        return mReturnSalesProductList;
    }

    public void setReturnSalesProductList(List<Product> mReturnSalesProductList)
    {
        this.mReturnSalesProductList = mReturnSalesProductList;
    }

    public String getSalesNO()
    {
        return mSalesNO;
    }

    public void setSalesNO(String mSalesNO)
    {
        this.mSalesNO = mSalesNO;
    }

    public String getSalesReturnNO()
    {
        return mSalesReturnNO;
    }

    public List<Product> getSellProductList()
    {
        return mSellProductList;
    }

    public void setSellProductList(List<Product> mSellProductList)
    {
        this.mSellProductList = mSellProductList;
    }

    public String getSellRemark()
    {
        return mSellRemark;
    }

    public void setSellRemark(String mSellRemark)
    {
        this.mSellRemark = mSellRemark;
    }

    @Nullable
    public ProductTotalInfoHelper.TotalInfo4All getTotalInfo4Sell()
    {
        return mTotalInfo4Sell;
    }

    public void setTotalInfo4Sell(@Nullable ProductTotalInfoHelper.TotalInfo4All totalInfo4Sell)
    {
        mTotalInfo4Sell = totalInfo4Sell;
    }

    public String getUnChongDiAccountName() {
        return mUnChongDiAccountName;
    }

    public void setUnChongDiAccountName(String unChongDiAccountName) {
        mUnChongDiAccountName = unChongDiAccountName;
    }

    @Override
    public void printEx(IPrinter printer) throws Exception
    {
        // 记入交款打印记录(按单号覆盖)，以便在打印记录中重印
        VSfaPrintRecord.addMakeCollectionsPrintRecord(this);
        // The section order is fixed: header, center, collections, bottom. Each section reads
        // getPrintModeKey itself, so the key must be set before printEx runs. The print record is
        // stored before any output, so it stays even if a later step throws.
        printEx_PrintTop(printer);
        printEx_PrintCenter(printer);
        printEx_PrintMakeCollections(printer);
        printEx_PrintBottom(printer);
    }

    /**
     * Prints the money part: costs, receivables, then payments and balances. With V5, the cost
     * block moves ahead of the receivables, and the discount leaves the receivables block to
     * appear as 折让 in the payment block. Key "4" keeps only the costs and receivables.
     */
    private void printEx_CheXiao(IPrinter printer) throws Exception
    {
        if (CM01_LesseeCM.isEnableV5()) {
            //费用款项
            printEx_CheXiao_FeiYong(printer);
        }
        //应收款项
        if(getReceivableList()!=null && !getReceivableList().isEmpty())
        {
            printHeaderLine(printer, "应收");
            // The larger mode prints plain lines inside printWithLarger instead of a two-column
            // table. The table branch puts the total on a separate padded line after the table.
            if(CM01_LesseeCM.isPrintTotalInfoLarger())
            {
                printWithLarger(printer, () -> {
                    for (Payment receivable : getReceivableList()) {
                        // Each line joins the label and the amount with a space. Amounts print as
                        // given, without NumberUtils.getPrice.
                        printer.printText(receivable.payment + " " + receivable.amount);
                    }
                    if (!CM01_LesseeCM.isEnableV5()) {
                        printer.printText(TextUtils.getString(R.string.label_Privilege, getM优惠金额()));//优惠
                    }
                    printer.printText(TextUtils.getString(R.string.text_Total) + getM应收总计());//合计
                });
            }
            else
            {
                PrintTable table = new PrintTable(this);
                table.addRow("应收款项", "金额");//应收
                for (Payment receivable : getReceivableList())
                {
                    table.addRow(receivable.payment, receivable.amount);
                }
                table.print(printer);
                // The V5 layout shows only the total. The older layout puts 优惠 from getM优惠金额 on
                // the left of the same line.
                if (CM01_LesseeCM.isEnableV5()) {
                    printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM应收总计()));//合计
                } else {
                    printer.printText(padLeftAndRight(TextUtils.getString(R.string.label_Privilege, getM优惠金额()), TextUtils.getString(R.string.text_Total) + getM应收总计()));//优惠 合计
                }
            }
        }

        // Without V5, the cost block comes after the receivables, and its header text depends on
        // mIsCostOffsetReceivables.
        if (!CM01_LesseeCM.isEnableV5()) {
            //费用款项
            printEx_CheXiao_FeiYong(printer);
        }

        // Mode "4" leaves out the payment block, the 本次结余 line and the last-balance lines.
        if(!"4".equals(getPrintModeKey()))
        {
            // && binds tighter than ||, so this reads as (list non-null and non-empty) or (预收款
            // above zero). A positive 预收款 alone opens the block.
            if(getPayList()!=null && !getPayList().isEmpty() || Utils.obj2double(getM预收款())>0)
            {
                printHeaderLine(printer, "实收");
                if(CM01_LesseeCM.isPrintTotalInfoLarger())
                {
                    printWithLarger(printer, () -> {
                        for (Payment pay : getPayList()) {
                            printer.printText(pay.payment + "：" + pay.amount);
                        }
                        // The 使用预收 line depends only on isEnablePrePayment, so it can appear even
                        // when 预收款 is zero.
                        if(CM01_LesseeCM.isEnablePrePayment()) {
                            printer.printText("使用预收：" + getM预收款());
                        }
                        // V5 ends the block with 折让 and 本次合计收款. The older layout uses 实收现金 as the
                        // total.
                        if(CM01_LesseeCM.isEnableV5()){
                            printer.printText("折让：" + getM优惠金额());
                            printer.printText(TextUtils.getString(R.string.text_Total) + getM本次合计收款());//合计
                        }else{
                            printer.printText(TextUtils.getString(R.string.text_Total) + getM实收现金());//合计
                        }
                    });
                }
                else
                {
                    PrintTable table = new PrintTable(this);
                    table.addRow("实收类型", "金额");//实收
                    for (Payment pay : getPayList())
                    {
                        table.addRow(pay.payment, pay.amount);
                    }
                    if(CM01_LesseeCM.isEnablePrePayment())
                    {
                        // In table form, the pre-payment line is added as a table row, so it lines
                        // up with the payment rows.
                        table.addRow("使用预收", getM预收款());
                    }
                    table.print(printer);
                    if(CM01_LesseeCM.isEnableV5()){
                        printer.printText(padLeftAndRight("折让：" + getM优惠金额(), TextUtils.getString(R.string.text_Total) + getM本次合计收款()));
                    }else{
                        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM实收现金()));//合计
                    }
                }
            }
            // A blank 本次结余 prints nothing. Zero or a negative value is printed as customer debt
            // with the sign flipped: "-120.5" gives customerBalance -120.5, and the line shows
            // NumberUtils.getPrice(120.5). A positive value prints the balance label followed by
            // the original string, unchanged.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getM本次结余())) {
                // 0.0 is passed as the fallback for text that does not convert to a number.
                double customerBalance = Utils.obj2double(getM本次结余(), 0.0);
                if (customerBalance <= 0) {
                    // 客户欠款
                    printer.printText(padLeftAndRight("", VSfaI18N.getGlobalReplacedString(R.string.label_the_customer_arrearage) + NumberUtils.getPrice(customerBalance * -1)));
                } else {
                    // 客户结余
                    printer.printText(padLeftAndRight("", VSfaI18N.getGlobalReplacedString(R.string.label_the_customer_balance) + TextUtils.valueOfNoNull(getM本次结余())));
                }
            }
            //客户欠款
            printEx_CustomerQianKuan(printer);
        }
    }

    /**
     * 费用款项
     */
    private void printEx_CheXiao_FeiYong(IPrinter printer) throws Exception {
        //费用款项(有费用才打印)
        if (getCostList()!=null && !getCostList().isEmpty())
        {
            // Only V5 uses the fixed "费用" header. Otherwise the header says whether the costs
            // offset receivables.
            if(CM01_LesseeCM.isEnableV5()){
                printHeaderLine(printer,"费用");//费用
            }else{
                printHeaderLine(printer, mIsCostOffsetReceivables ? "冲抵费用" : "非冲抵费用");
            }
            // In both layouts, the V5 case with non-offset costs builds the total from
            // R.string.z1013 with three arguments: the total label, 费用总计 and the account name.
            // Every other case prints the total label followed by 费用总计.
            if (CM01_LesseeCM.isPrintTotalInfoLarger())
            {
                printWithLarger(printer, () -> {
                    for (Payment cost : getCostList()) {
                        printer.printText(cost.payment + " " + cost.amount);
                    }
                    //非冲抵费用
                    if(CM01_LesseeCM.isEnableV5() && !mIsCostOffsetReceivables){
                        // 合计 xxx/非冲抵/费用名
                        printer.printText(String.format(TextUtils.getString(R.string.z1013), TextUtils.getString(R.string.text_Total), getM费用总计(), getUnChongDiAccountName()));
                    } else {
                        printer.printText(TextUtils.getString(R.string.text_Total) + getM费用总计());
                    }
                });
            } else {
                PrintTable table = new PrintTable(this);
                table.addRow("费用款项", "金额");//费用
                for (Payment cost : getCostList()) {
                    table.addRow(cost.payment, cost.amount);
                }
                table.print(printer);
                //非冲抵费用
                if(CM01_LesseeCM.isEnableV5() && !mIsCostOffsetReceivables){
                    // 合计 xxx/非冲抵/费用名
                    String costName = getUnChongDiAccountName();
                    // Uses the same padLeftAndRight call with an empty left part as the other
                    // section totals, so all totals share one layout.
                    printer.printText(padLeftAndRight("", String.format(TextUtils.getString(R.string.z1013), TextUtils.getString(R.string.text_Total), getM费用总计(), costName)));
                } else {
                    printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM费用总计()));//合计
                }
            }
        }
    }

    /**
     * 打印客户欠款信息
     */
    private void printEx_CustomerQianKuan(IPrinter printer) throws Exception
    {
        // Needs both the isNeedShowCustomerBalance setting and a non-blank last balance. A
        // positive value is printed as debt. Zero or a negative value is printed as credit with
        // every "-" removed, so "-35.50" prints as 35.50 and "0" prints under the credit label.
        // Each case adds a note line saying the figure comes from last time and is not live.
        if(CM01_LesseeCM.isNeedShowCustomerBalance() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getLastCustomerBalance()))
        {
            if (Utils.obj2double(getLastCustomerBalance()) > 0)
            {
                printer.printText(padLeftAndRight("", "上次客户欠款:" + TextUtils.valueOfNoNull(getLastCustomerBalance())));//上次客户欠款
                printer.printText(padLeftAndRight("", "**注：此余额为上次客户欠款,不表示客户实时欠款**"));
            } else
            {
                printer.printText(padLeftAndRight("", "上次客户结余:" + TextUtils.valueOfNoNull(getLastCustomerBalance()).replace("-", "")));//上次客户结余
                printer.printText(padLeftAndRight("", "**注：此余额为上次客户结余,不表示客户实时结余**"));
            }
        }
    }

    /**
     * Order table with product, count, unit price and amount. A product may get a big-unit row
     * and, below it, a nameless row from Count, Price and Amount. Only products with a count
     * advance rowIndex. For example, with A (BigCount "2", Count "3"), B (neither) and C (Count
     * "1"), A is item 1 on two rows, B only reaches the warning log, and C is item 2.
     */
    private void printEx_Ding(IPrinter printer) throws Exception
    {
        printHeaderLine(printer, "订货");//订货
        {
            PrintTable table = new PrintTable(this);
            table.addRow("产品", "数量", "单价", "金额");
            int rowIndex = 0;
            for (Product product : getReserveProductList())
            {
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BigCount))
                {
                    rowIndex++;
                    table.addRow(product.getDisplayName(rowIndex), product.BigCount, NumberUtils.getPrice(product.BigPrice), NumberUtils.getPrice(product.BigAmount));
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.Count)) table.addRow("", product.Count, NumberUtils.getPrice(product.Price), NumberUtils.getPrice(product.Amount));
                    // A barcode row needs three things: a non-blank ProductBarCode, the lessee
                    // setting and the user switch. The lambda given to addDiyRunnableRow calls
                    // printBarcode with the configured 1D height.
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D())
                    {
                        table.addDiyRunnableRow(printer1 ->  printer1.printBarcode(product.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                    }
                }
                else if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.Count))
                {
                    rowIndex++;
                    table.addRow(product.getDisplayName(rowIndex), product.Count, NumberUtils.getPrice(product.Price), NumberUtils.getPrice(product.Amount));
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D())
                    {
                        table.addDiyRunnableRow(printer1 ->  printer1.printBarcode(product.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                    }
                }
                else
                {
                    LogEx.w(getClass().getSimpleName(),"订货", product);
                }
            }
            table.print(printer);
        }
        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM订货金额总计()));//合计
    }

    /**
     * Each map key is printed as a plain-text row that heads its cards, in the map's own iteration
     * order. Each card shows ProductName, AwardCardNum, and ProductNum joined directly to
     * ProductUnit, so "2" and "箱" give "2箱". No total line follows this table. The caller has
     * already checked that the map is non-empty.
     */
    private void printEx_DuiHuo(IPrinter printer) throws Exception
    {
        printHeaderLine(printer, "兑货奖卡");//兑货奖卡
        PrintTable table = new PrintTable(this);
        table.addRow("奖卡", "奖卡数", "兑货数");//奖卡 奖卡数 兑货数
        for (Map.Entry<String, List<AwardCard>> addProduct : getProductAwardCardMap().entrySet())
        {
            table.addPlainTextRow(addProduct.getKey());
            for (AwardCard card : addProduct.getValue())
            {
                table.addRow(card.ProductName, card.AwardCardNum, card.ProductNum + card.ProductUnit);
            }
        }
        table.print(printer);
    }

    /**
     * Same grouping as printEx_DuiHuo, plus an amount column from TotalSum through
     * NumberUtils.getPrice. The total line also formats 兑奖加钱金额合计 with getPrice.
     */
    private void printEx_DuiHuoWithJiaQian(IPrinter printer) throws Exception
    {
        printHeaderLine(printer, "加币兑货奖卡");//加币兑货奖卡

        PrintTable table = new PrintTable(this);
        table.addRow("奖卡", "奖卡数", "兑货数", "金额");//奖卡 奖卡数 兑货数 金额
        for (Map.Entry<String, List<AwardCard>> addProduct : getPaySumProductAwardCardMap().entrySet())
        {
            table.addPlainTextRow(addProduct.getKey());
            for (AwardCard card : addProduct.getValue())
            {
                table.addRow(card.ProductName, card.AwardCardNum, card.ProductNum + card.ProductUnit, NumberUtils.getPrice(card.TotalSum));
            }
        }
        table.print(printer);

        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(getM兑奖加钱金额合计())));//合计
    }

    /**
     * Cash award rows use AwardCardName rather than ProductName and print TotalSum as given. Only
     * the total line formats 兑奖金额合计 with NumberUtils.getPrice.
     */
    private void printEx_DuiJiang(IPrinter printer) throws Exception
    {
        printHeaderLine(printer, "兑现奖卡");//兑现奖卡
        PrintTable table = new PrintTable(this);
        table.addRow("奖卡", "奖卡数", "兑换金额");//奖卡 奖卡数 兑换金额
        for (AwardCard card : getCashAwardCardList())
        {
            table.addRow(card.AwardCardName, card.AwardCardNum, card.TotalSum);
        }
        table.print(printer);

        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(getM兑奖金额合计())));//合计
    }

    /**
     * Follows the order-table rules, with an extra 订单 column. The big-unit row shows BigPlanCount
     * beside BigCount, and the second row shows PlanCount beside Count.
     */
    private void printEx_PeiSong(IPrinter printer) throws Exception
    {
        printHeaderLine(printer, "配送");
        {
            PrintTable table = new PrintTable(this);
            table.addRow("产品", "订单", "数量", "单价", "金额");//产品 订单 数量 单价 金额
            int rowIndex = 0;
            for (Product product : getDeliveryProductList())
            {
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BigCount))
                {
                    rowIndex++;
                    table.addRow(product.getDisplayName(rowIndex), product.BigPlanCount, product.BigCount, NumberUtils.getPrice(product.BigPrice), NumberUtils.getPrice(product.BigAmount));
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.Count)) table.addRow("", product.PlanCount, product.Count, NumberUtils.getPrice(product.Price), NumberUtils.getPrice(product.Amount));
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D())
                    {
                        table.addDiyRunnableRow(printer1 ->  printer1.printBarcode(product.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                    }
                }
                else if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.Count))
                {
                    rowIndex++;
                    table.addRow(product.getDisplayName(rowIndex), product.PlanCount, product.Count, NumberUtils.getPrice(product.Price), NumberUtils.getPrice(product.Amount));
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D())
                    {
                        table.addDiyRunnableRow(printer1 ->  printer1.printBarcode(product.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                    }
                }
                else
                {
                    LogEx.w(getClass().getSimpleName(),"配送", product);
                    // continue also skips the production date row, so a logged product leaves
                    // nothing in the table.
                    continue;
                }
                // When isPrintProductionDate is on, a production date row follows each printed
                // product, after its barcode row. A null date goes through valueOfNoNull.
                if(CM01_LesseeCM.isPrintProductionDate()) table.addPlainTextRow(padLeftAndRight("", "生产日期：" + TextUtils.valueOfNoNull(product.ProductionDate)));//生产日期
            }
            table.print(printer);
        }
        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM配送商品小计()));//小计
    }

    /**
     * The customer block prints here only when isPrintCustomerInfoAtTop is off, so it appears
     * once, either here or in printEx_PrintTop. Here it stays at normal font size.
     * printReceivedArea always runs at the end.
     */
    private void printEx_PrintBottom(IPrinter printer) throws Exception
    {
        //在底部打印客户信息
        if(!CM01_LesseeCM.isPrintCustomerInfoAtTop())
        {
            printLine(printer);
            // With a customer number, the line reads label, name, " - ", number. Without one, the
            // dash and number are left out.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getCustomerNumber())) {
                printer.printText(String.format("%s%s - %s", TextUtils.getString(R.string.text_Sign_business), TextUtils.valueOfNoNull(getCustomerName()), TextUtils.valueOfNoNull(getCustomerNumber())));
            } else {
                printer.printText(TextUtils.getString(R.string.text_Sign_business) + TextUtils.valueOfNoNull(getCustomerName()));
            }
            printer.printText(TextUtils.getString(R.string.text_Contact_number) + TextUtils.valueOfNoNull(getCustomerTel()));//联系电话
            // The address line is printed only in the IS_DEV_FOR_JMLMP and IS_DEV_FOR_JMLMP_JXS
            // builds.
            if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                printer.printText(VSfaI18N.getGlobalReplacedString(R.string.label_CustomerAddress) + TextUtils.valueOfNoNull(getCustomerAddress()));//客户地址
        }

        printReceivedArea(printer);
    }

    /**
     * Picks the middle section by key. "1" prints the group summaries, "2" only the sales table,
     * "3" only the return table, and "5" nothing. Every other key, including "0" and "4", prints
     * all non-empty lists through printEx_PrintCenter_PrintAll.
     */
    private void printEx_PrintCenter(IPrinter printer) throws Exception
    {
        //打印单据的详细信息
        switch (getPrintModeKey())
        {
            case "1":
                printEx_PrintCenter_PrintGroupMode(printer);
                break;
            case "2"://销售
                if(getSellProductList()!=null && !getSellProductList().isEmpty())
                {
                    printEx_XiaoShou(printer);
                }
                break;
            case "3"://退货
                if(getReturnSalesProductList()!=null && !getReturnSalesProductList().isEmpty())
                {
                    printEx_TuiHuo(printer);
                }
                break;
            case "5":
                break;
            default:
                printEx_PrintCenter_PrintAll(printer);
                break;
        }
    }

    /**
     * Fixed order: 退货, 调换货回收产品, 调换货换出产品, 订货, 销售, 配送, 兑现奖卡, 兑货奖卡, 加币兑货奖卡. Each block is skipped
     * when its list or map is null or empty. The called methods iterate without null checks, so
     * they rely on these guards.
     */
    private void printEx_PrintCenter_PrintAll(IPrinter printer) throws Exception
    {
        if(getReturnSalesProductList()!=null && !getReturnSalesProductList().isEmpty())
        {
            printEx_TuiHuo(printer);
        }
        if(getExchangeRecycleProducts()!=null && !getExchangeRecycleProducts().isEmpty())
        {
            printEx_TiaoHuanRu(printer);
        }
        if(getExchangeReturnProducts()!=null && !getExchangeReturnProducts().isEmpty())
        {
            printEx_TiaoHuanChu(printer);
        }
        if(getReserveProductList()!=null && !getReserveProductList().isEmpty())
        {
            printEx_Ding(printer);
        }
        if(getSellProductList()!=null && !getSellProductList().isEmpty())
        {
            printEx_XiaoShou(printer);
        }
        if(getDeliveryProductList()!=null && !getDeliveryProductList().isEmpty())
        {
            printEx_PeiSong(printer);
        }
        if(getCashAwardCardList()!=null && !getCashAwardCardList().isEmpty())
        {
            printEx_DuiJiang(printer);
        }
        if(getProductAwardCardMap()!=null && !getProductAwardCardMap().isEmpty())
        {
            printEx_DuiHuo(printer);
        }
        if(getPaySumProductAwardCardMap()!=null && !getPaySumProductAwardCardMap().isEmpty())
        {
            printEx_DuiHuoWithJiaQian(printer);
        }
    }

    /**
     * Mode "1" prints only these summaries and no item tables. Each summary prints itself against
     * this template.
     */
    private void printEx_PrintCenter_PrintGroupMode(IPrinter printer) throws Exception
    {
        if(mTotalInfo4Sell!=null) mTotalInfo4Sell.print(this, printer);
        if(mTotalInfo4SellOfWoShou!=null && mTotalInfo4SellOfWoShou.isNotEmpty()) mTotalInfo4SellOfWoShou.print(this, printer);
    }

    /**
     * Modes "2" and "3" print no money section. Every other key runs printEx_CheXiao. JMLMP builds
     * then add a line and a one-row summary with 应收总计 on the left.
     */
    private void printEx_PrintMakeCollections(IPrinter printer) throws Exception
    {
        switch (getPrintModeKey())
        {
            case "2"://销售
            case "3"://退货
                break;
            default:
                if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                {
                    printEx_CheXiao(printer);
                    printLine(printer);
                    // The right-hand label and value depend on V5, matching the receipts section total.
                    printer.printText(padLeftAndRight("应收合计:" + getM应收总计(), CM01_LesseeCM.isEnableV5() ? "收款合计:" + getM本次合计收款() : "实收合计:" + getM实收现金()));
                }
                else
                {
                    printEx_CheXiao(printer);
                }
                break;
        }
    }

    private void printEx_PrintTop(IPrinter printer) throws Exception
    {
        // The title comes from SelectPrintModeDialog.getTitle, with R.string.h1273 as the second
        // argument. Then come the optional customer block, bill number, operation time, bill date
        // when set, and the operator's name and phone.
        printHeadInfo(printer, SelectPrintModeDialog.getTitle(getPrintModeKey(), TextUtils.getString(R.string.h1273)));
        //可以根据配置将客户基本信息顶格打印且双倍高双倍宽
        if(CM01_LesseeCM.isPrintCustomerInfoAtTop())
        {
            // The enlarged font covers only the customer name line and is reset to Normal right
            // after. These are printer settings rather than options for a single line, so they
            // must be reset before the next line prints.
            printer.setFontHeight(PrintFontHeight.Small);
            printer.setTextEnlarge(PrintFontEnlarge.WidthAndHeightDouble);
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getCustomerNumber())) {
                printer.printText(String.format("%s%s - %s", TextUtils.getString(R.string.text_Sign_business), TextUtils.valueOfNoNull(getCustomerName()), TextUtils.valueOfNoNull(getCustomerNumber())));
            } else {
                printer.printText(TextUtils.getString(R.string.text_Sign_business) + TextUtils.valueOfNoNull(getCustomerName()));
            }
            printer.setFontHeight(PrintFontHeight.Normal);
            printer.setTextEnlarge(PrintFontEnlarge.Normal);
            printer.printText(TextUtils.getString(R.string.text_Contact_number) + TextUtils.valueOfNoNull(getCustomerTel()));//联系电话
            if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                printer.printText(VSfaI18N.getGlobalReplacedString(R.string.label_CustomerAddress) + TextUtils.valueOfNoNull(getCustomerAddress()));//客户地址
        }
        //表单号
        printEx_PrintTop_BillNo(printer);

        printer.printText(TextUtils.getString(R.string.text_OptDateTime) + getOptDateTime());//操作时间
        //单据日期
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getBillDateTime())) {
            printer.printText(TextUtils.getString(R.string.text_BillDateTime) + getBillDateTime());//单据日期
        }
        printer.printText(TextUtils.getString(R.string.text_MakerPersonName) + getMakerPersonName());//操作员
        printer.printText(TextUtils.getString(R.string.text_MakerPhoneNumber) + getOptPersonPhone());//操作员电话
    }

    private void printEx_PrintTop_BillNo(IPrinter printer) throws Exception
    {
        // Key "2" shows getSalesNO, "3" shows getSalesReturnNO, and all others show
        // getInvoiceNumber. Every case adds " - V" and getDataVersion, so number "A100" with
        // version 3 prints the label followed by "A100 - V3".
        switch (getPrintModeKey())
        {
            case "2"://销售
                printer.printText(String.format("%s%s - V%d", TextUtils.getString(R.string.text_InvoiceNumber), getSalesNO(), getDataVersion()));//单号
                break;
            case "3"://退货
                printer.printText(String.format("%s%s - V%d", TextUtils.getString(R.string.text_InvoiceNumber), getSalesReturnNO(), getDataVersion()));//单号
                break;
            default:
                printer.printText(String.format("%s%s - V%d", TextUtils.getString(R.string.text_InvoiceNumber), getInvoiceNumber(), getDataVersion()));//单号
                break;
        }
    }

    private void printEx_TiaoHuanChu(IPrinter printer) throws Exception
    {
        printHeaderLine(printer, "调换货换出产品");
        //需要改价且任一换出产品价格大于0时才打印价格
        boolean isPrintPrice = false;
        // The price column appears only when isExchangeProductNeedChangePrice is on and at least
        // one Price converts to a BigDecimal above zero. Prices "0" and "3.5" turn it on. All
        // "0.00" leaves it off, because compareTo ignores scale.
        if (CM01_LesseeCM.isExchangeProductNeedChangePrice())
        {
            for (Product product : getExchangeReturnProducts())
            {
                if (Utils.obj2BigDecimal(product.Price).compareTo(BigDecimal.ZERO) > 0)
                {
                    isPrintPrice = true;
                    break;
                }
            }
        }
        {
            PrintTable table = new PrintTable(this);
            // The first cell is always "IgnoreColumn". The status and price cells also get it when
            // mIsPrintStatus or isPrintPrice is false. Each row below uses the same positions, so
            // the header and the rows line up.
            table.addRow("IgnoreColumn", "产品", mIsPrintStatus?"状态":"IgnoreColumn", "数量", isPrintPrice?"价格":"IgnoreColumn");//产品 状态 数量 价格
            int rowIndex = 0;
            for (Product product : getExchangeReturnProducts())
            {
                rowIndex++;
                // Every product gets a row and a number here, even with a blank Count. The sales,
                // return, order and delivery tables skip such products.
                table.addRow("IgnoreColumn", product.getDisplayName(rowIndex), mIsPrintStatus?product.Status:"IgnoreColumn", product.Count, isPrintPrice?product.Price:"IgnoreColumn");
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D())
                {
                    table.addDiyRunnableRow(printer1 ->  printer1.printBarcode(product.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            }
            table.print(printer);
        }
    }

    private void printEx_TiaoHuanRu(IPrinter printer) throws Exception
    {
        printHeaderLine(printer, "调换货回收产品");
        //需要改价且任一回收产品价格大于0时才打印价格
        boolean isPrintPrice = false;
        // Mirrors printEx_TiaoHuanChu for getExchangeRecycleProducts. This list is scanned on its
        // own, so the two exchange tables can differ in whether they show prices.
        if (CM01_LesseeCM.isExchangeProductNeedChangePrice())
        {
            for (Product product : getExchangeRecycleProducts())
            {
                if (Utils.obj2BigDecimal(product.Price).compareTo(BigDecimal.ZERO) > 0)
                {
                    isPrintPrice = true;
                    break;
                }
            }
        }
        {
            PrintTable table = new PrintTable(this);
            table.addRow("IgnoreColumn", "产品", mIsPrintStatus?"状态":"IgnoreColumn", "数量", isPrintPrice?"价格":"IgnoreColumn");
            int rowIndex = 0;
            for (Product product : getExchangeRecycleProducts())
            {
                rowIndex++;
                table.addRow("IgnoreColumn", product.getDisplayName(rowIndex), mIsPrintStatus?product.Status:"IgnoreColumn", product.Count, isPrintPrice?product.Price:"IgnoreColumn");
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D())
                {
                    table.addDiyRunnableRow(printer1 ->  printer1.printBarcode(product.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            }
            table.print(printer);
        }
    }

    private void printEx_TuiHuo(IPrinter printer) throws Exception
    {
        printHeaderLine(printer, "退货");//退货
        PrintTable table = new PrintTable(this);
        // The column layout matches the sales table. The row builder depends on
        // isPrintProductionBarcodeOfAllUnitsAlways. The total uses a literal "合计：" label instead
        // of R.string.text_Total.
        table.addRow("IgnoreColumn", "产品", mIsPrintStatus?"状态":"IgnoreColumn", "数量", "单价", "金额");//产品 状态 数量 单价 金额
        if(CM01_LesseeCM.isPrintProductionBarcodeOfAllUnitsAlways())
        {
            printEx_TuiHuo_AllUnitsAlwaysMode(table);
        }
        else
        {
            printEx_TuiHuo_NormalMode(table);
        }
        table.print(printer);

        printer.printText(padLeftAndRight("", "合计：" + getM退货金额总计()));//合计
    }

    /**
     * Prints each product as a numbered plain-text heading, followed by one row per entry in
     * UnitList. Each unit row is indented by two spaces and shows that unit's barcode, status,
     * count, price and amount as given. Products with a null or empty UnitList are skipped without
     * a log entry and take no number.
     */
    private void printEx_TuiHuo_AllUnitsAlwaysMode(PrintTable table)
    {
        int rowIndex = 0;
        for (Product product : getReturnSalesProductList())
        {
            if(product.UnitList==null || product.UnitList.isEmpty())
            {
                continue;
            }
            rowIndex++;
            table.addPlainTextRow(product.getDisplayName(rowIndex));
            for (Product unit : product.UnitList)
            {
                table.addRow("IgnoreColumn", "  " + unit.ProductBarCode, mIsPrintStatus ? unit.Status : "IgnoreColumn", unit.Count, unit.Price, unit.Amount);
            }
        }
    }

    /**
     * Same big-unit and second-row rules as the order table, plus the status column. The second
     * row repeats product.Status. A product with neither count is only logged, and it does not
     * advance rowIndex.
     */
    private void printEx_TuiHuo_NormalMode(PrintTable table)
    {
        int rowIndex = 0;
        for (Product product : getReturnSalesProductList())
        {
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BigCount))
            {
                rowIndex++;
                table.addRow("IgnoreColumn", product.getDisplayName(rowIndex), mIsPrintStatus?product.Status:"IgnoreColumn", product.BigCount, NumberUtils.getPrice(product.BigPrice), NumberUtils.getPrice(product.BigAmount));
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.Count))table.addRow("IgnoreColumn", "", mIsPrintStatus?product.Status:"IgnoreColumn", product.Count, NumberUtils.getPrice(product.Price), NumberUtils.getPrice(product.Amount));
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D())
                {
                    table.addDiyRunnableRow(printer1 ->  printer1.printBarcode(product.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            }
            else if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.Count))
            {
                rowIndex++;
                table.addRow("IgnoreColumn", product.getDisplayName(rowIndex), mIsPrintStatus?product.Status:"IgnoreColumn", product.Count, NumberUtils.getPrice(product.Price), NumberUtils.getPrice(product.Amount));
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D())
                {
                    table.addDiyRunnableRow(printer1 ->  printer1.printBarcode(product.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            }
            else
            {
                LogEx.w(getClass().getSimpleName(),"退货", product);
            }
        }
    }

    private void printEx_XiaoShou(IPrinter printer) throws Exception
    {
        printHeaderLine(printer, "销售");//销售
        PrintTable table = new PrintTable(this);
        table.addRow("IgnoreColumn", "产品", mIsPrintStatus?"状态":"IgnoreColumn", "数量", "单价", "金额");//产品 状态 数量 单价 金额
        // Both builders fill the same six-column table created above. The all-units mode prints
        // each unit's Price and Amount as given, while the normal mode formats them with
        // NumberUtils.getPrice.
        if(CM01_LesseeCM.isPrintProductionBarcodeOfAllUnitsAlways())
        {
            printEx_XiaoShou_AllUnitsAlwaysMode(table);
        }
        else
        {
            printEx_XiaoShou_NormalMode(table);
        }
        table.print(printer);
        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM销售商品小计()));//小计
        //销售备注
        if(CM01_LesseeCM.isPrintRemark() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getSellRemark()))
        {
            printer.printText(TextUtils.getString(R.string.label_total_remark) + getSellRemark());//销售备注
        }
    }

    /**
     * Follows the return all-units layout. Each product also gets a production date row when
     * configured, after its unit rows.
     */
    private void printEx_XiaoShou_AllUnitsAlwaysMode(PrintTable table)
    {
        int rowIndex = 0;
        for (Product product : getSellProductList())
        {
            if(product.UnitList==null || product.UnitList.isEmpty())
            {
                continue;
            }
            rowIndex++;
            table.addPlainTextRow(product.getDisplayName(rowIndex));
            for (Product unit : product.UnitList)
            {
                table.addRow("IgnoreColumn", "  " + unit.ProductBarCode, mIsPrintStatus ? unit.Status : "IgnoreColumn", unit.Count, unit.Price, unit.Amount);
            }
            if (CM01_LesseeCM.isPrintProductionDate())
                table.addPlainTextRow(padLeftAndRight("", "生产日期：" + TextUtils.valueOfNoNull(product.ProductionDate)));//生产日期
        }
    }

    /**
     * Each product gets a big-unit row, an optional second row, an optional barcode row, and then
     * production date and item remark rows when configured. A product with neither count is
     * logged, and continue also skips its date and remark rows.
     */
    private void printEx_XiaoShou_NormalMode(PrintTable table)
    {
        int rowIndex = 0;
        for (Product product : getSellProductList())
        {
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.BigCount))
            {
                rowIndex++;
                table.addRow("IgnoreColumn", product.getDisplayName(rowIndex), mIsPrintStatus?product.Status:"IgnoreColumn", product.BigCount, NumberUtils.getPrice(product.BigPrice), NumberUtils.getPrice(product.BigAmount));
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.Count))table.addRow("IgnoreColumn", "", mIsPrintStatus?product.Status:"IgnoreColumn", product.Count, NumberUtils.getPrice(product.Price), NumberUtils.getPrice(product.Amount));
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D())
                {
                    table.addDiyRunnableRow(printer1 ->  printer1.printBarcode(product.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            }
            else if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.Count))
            {
                rowIndex++;
                table.addRow("IgnoreColumn", product.getDisplayName(rowIndex), mIsPrintStatus?product.Status:"IgnoreColumn", product.Count, NumberUtils.getPrice(product.Price), NumberUtils.getPrice(product.Amount));
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D())
                {
                    table.addDiyRunnableRow(printer1 ->  printer1.printBarcode(product.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            }
            else
            {
                LogEx.w(getClass().getSimpleName(),"销售", product);
                continue;
            }
            if (CM01_LesseeCM.isPrintProductionDate())
                table.addPlainTextRow(padLeftAndRight("", "生产日期：" + TextUtils.valueOfNoNull(product.ProductionDate)));//生产日期
            //单品备注
            if (CM01_LesseeCM.isPrintRemark() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(product.Remark))
                table.addPlainTextRow(TextUtils.getString(R.string.label_remark)+TextUtils.valueOfNoNull(product.Remark));//商品备注
        }
    }

    public void setIsCostOffsetReceivables(boolean mIsCostOffsetReceivables)
    {
        this.mIsCostOffsetReceivables = mIsCostOffsetReceivables;
    }
    /**
     * The setter name differs from the getter getSalesReturnNO. The value fills the bill number in
     * mode "3".
     */
    public void setReturnSalesNO(String mSalesReturnNO)
    {
        this.mSalesReturnNO = mSalesReturnNO;
    }
    /**
     * Second summary for mode "1". Unlike mTotalInfo4Sell, it is also checked with isNotEmpty
     * before printing.
     */
    public void setTotalInfo4SellOfWoShou(ProductTotalInfoHelper.TotalInfo4All mTotalInfo4SellOfWoShou)
    {
        this.mTotalInfo4SellOfWoShou = mTotalInfo4SellOfWoShou;
    }

    /**
     * One line item, with all numbers held as strings. The Big* fields fill the first row of an
     * item and Count, Price and Amount fill the second. UnitList is read only by the all-units
     * table modes.
     */
    public static class Product
    {
        public String BigAmount;
        public String Amount;
        public String Count;
        public String Price;
        public String ProductBarCode;
        public String ProductBarCodeOfSKU;
        public String ProductName;
        public String ProductionDate;//生产日期
        /**
         * Nested entries, one per unit. Each one is read for ProductBarCode, Status, Count, Price
         * and Amount.
         */
        public List<Product> UnitList;
        public String BigCount;
        public String BigPlanCount;
        public String PlanCount;
        public String BigPrice;
        public String Status;
        public String UseTypeKey;
        public String Remark;//单品备注
        /**
         * Cache for getDisplayName, null until the first call.
         */
        private String mDisplayName;

        /**
         * Built on the first call and reused afterwards. It starts from ProductName. Any non-blank
         * UseTypeKey adds a "[short name]" prefix from C042.getUseTypeShortName, except "01",
         * which gets the prefix only when isPrintProductUseTypeXiao is on. Barcodes then go on a
         * new line. Last, rowIndex and a dot lead the text when isPrintListItemIndex is on, so row
         * 3 of "[X]Tea" becomes "3.[X]Tea".
         */
        public String getDisplayName(int rowIndex)
        {
            if(mDisplayName==null)
            {
                mDisplayName = ProductName;
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(UseTypeKey))
                {
                    if ("01".equalsIgnoreCase(UseTypeKey)) {
                        if (CM01_LesseeCM.isPrintProductUseTypeXiao()) {
                            mDisplayName = String.format("[%s]%s", C042.getUseTypeShortName(UseTypeKey), mDisplayName);
                        }
                    } else {
                        mDisplayName = String.format("[%s]%s", C042.getUseTypeShortName(UseTypeKey), mDisplayName);
                    }
                }
                // The SKU setting takes priority over isPrintProductionBarcode.
                // android.text.TextUtils.equals is null-safe and treats two nulls as equal. With
                // matching barcodes, one is appended, and nothing when it is blank. Different
                // barcodes are appended as "barcode - SKU barcode", each passed through
                // isPrintProductionBarcodeWithFormat.
                if (CM01_LesseeCM.isPrintProductionBarcodeOfSkuAlways())
                {
                    if(android.text.TextUtils.equals(ProductBarCode, ProductBarCodeOfSKU))
                    {
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ProductBarCode)) {
                            mDisplayName = String.format("%s\n%s", mDisplayName, CM01_LesseeCM.isPrintProductionBarcodeWithFormat(ProductBarCode));
                        }
                    }
                    else
                    {
                        mDisplayName = String.format("%s\n%s - %s", mDisplayName, CM01_LesseeCM.isPrintProductionBarcodeWithFormat(ProductBarCode), CM01_LesseeCM.isPrintProductionBarcodeWithFormat(ProductBarCodeOfSKU));
                    }
                }
                else if (CM01_LesseeCM.isPrintProductionBarcode())
                {
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ProductBarCode))
                    {
                        mDisplayName = String.format("%s\n%s", mDisplayName, CM01_LesseeCM.isPrintProductionBarcodeWithFormat(ProductBarCode));
                    }
                }
                // The index is added last, so it leads the whole text, ahead of the use-type
                // prefix and before the barcode line.
                if (CM01_LesseeCM.isPrintListItemIndex())
                {
                    mDisplayName=rowIndex+"."+mDisplayName;
                }
            }
            return mDisplayName;
        }

        /**
         * Returns the JSON form of the fields. If serialization throws anything, including an
         * Error, it falls back to Object.toString.
         */
        @Override
        public String toString()
        {
            try {
                return JsonUtils.toJson(this);
            } catch (Throwable e) {
                return super.toString();
            }
        }
    }

    /**
     * A label and amount pair used for receivables, costs and payments. payment becomes the row
     * label and amount prints as given.
     */
    public static class Payment
    {
        public String amount;
        public String payment;
    }

    /**
     * 奖卡类
     */
    public static class AwardCard
    {
        public String AwardCardName;//奖项名称
        public String AwardCardNum;//奖卡数量
        public String ProductName;//产品名称
        public String ProductNum;//产品数量
        public String ProductUnit;//产品单位
        public String TotalSum;//总金额
    }
}
