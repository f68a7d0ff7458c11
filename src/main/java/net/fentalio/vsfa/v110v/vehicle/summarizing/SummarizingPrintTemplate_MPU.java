/*
 * Prints a vehicle settlement summary onto an IPrinter. The caller fills the lists and strings
 * through setters, then calls printEx. printEx prints the header fields, then in a fixed order:
 * returns, exchange-in, exchange-out, orders, sales, delivery, cash-award cards, goods-award
 * cards, add-money goods-award cards, the settlement block, the balance line and the received
 * area. When grouped print data is set, returns, both exchanges, orders, sales and both
 * goods-award sections read from it, and the four product sections are aggregated through
 * ProductTotalInfoHelper. Otherwise those sections read the flat SummarizingEntity_MPU lists. Most
 * section totals come from index 0 of single-row summary lists, and the first bill row supplies
 * the receivable, paid, fee and arrears figures.
 */
package net.fentalio.vsfa.v110v.vehicle.summarizing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintTable;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplateInner;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

import static net.fentalio.framework.utils.TextUtils.getString;
import static net.fentalio.framework.utils.TextUtils.valueOfNoNull;
import static net.fentalio.vsfa.v001v.common.VSfaI18N.getGlobalReplacedString;

public class SummarizingPrintTemplate_MPU extends VSfaBasePrintTemplateInner {
    /**
     * Receivable line items for the settlement block. The table prints only when this list is
     * non-null and non-empty, with one row per cash category.
     */
    private List<SummarizingEntity_MPU.DetailsQueryReceivable> receivableLists;
    private List<SummarizingEntity_MPU.DetailsQueryTradeNote> tradeNoteLists;
    /**
     * Bill summary rows. Only the first element is read, for ReceivableMoney, PaidMoney,
     * ChargeAgainstSum, NoChargeAgainstSum and CurrentArrears. printEx reads its size directly, so
     * it must be set before printing.
     */
    private List<SummarizingEntity_MPU.DetailsQueryBill> detailsQueryBillLists;
    /**
     * The caller splits fee items into these two lists, and each list gets its own table. Each
     * table's total comes from the bill row, not from adding up the items.
     */
    private List<SummarizingEntity_MPU.FeeItem> m冲抵费用List;
    private List<SummarizingEntity_MPU.FeeItem> m非冲抵费用List;

    private Context mContext;
    /**
     * Return totals, weights and lines. A totals or weight list is read only at index 0, so extra
     * elements never reach the receipt.
     */
    List<SummarizingEntity_MPU.ReturnTotalSum> returnTotalSumLists ;
    List<SummarizingEntity_MPU.ReturnTotalWeight> returnTotalWeightLists ;
    List<SummarizingEntity_MPU.ReturnGoods> returnGoodsLists ;
    private List<SummarizingEntity_MPU.DetailsQuerySales> salesGoodsLists;
    private List<SummarizingEntity_MPU.SalesTotalWeight> salesTotalWeightLists;
    private List<SummarizingEntity_MPU.SalesTotalSum> salesTotalSumLists;

    /**
     * These two start as empty lists rather than null, so the flat exchange sections print nothing
     * if their setters are never called.
     */
    List<SummarizingEntity_MPU.ExchangeProduct> mExchangeRecycleProducts = new ArrayList<>();//调换货回收产品
    List<SummarizingEntity_MPU.ExchangeProduct> mExchangeReturnProducts = new ArrayList<>();//调换货换出产品
    private List<SummarizingEntity_MPU.DetailsQueryOrderGoods> ordersLists;
    private List<SummarizingEntity_MPU.OrderTotalWeight> orderTotalWeightLists;
    private List<SummarizingEntity_MPU.OrderTotalSum> ordersTotalSumLists;
    /**
     * Whether this list has entries decides if the delivery section runs at all. The grouped mode
     * has no variant for delivery.
     */
    List<SummarizingEntity_MPU.DetailsQuerySales> deliveryGoodsLists;
    /**
     * Supplies the total printed under the cash-award table, read at index 0. It must be set
     * whenever jCashAwardCardLists has entries.
     */
    private List<SummarizingEntity_MPU.CashAwardMoney> cashAwardMoneySumLists;
    List<SummarizingEntity_MPU.DeliveryTotalSum> deliveryTotalSumLists;
    /**
     * H cards feed printEx_DuiHuo, J cards feed printEx_DuiJiang and K cards feed
     * printEx_DuiHuoWithJiaQian.
     */
    private List<SummarizingEntity_MPU.DetailsQueryCashAwardCardH> hCashAwardCardLists;
    private List<SummarizingEntity_MPU.DetailsQueryCashAwardCardJ> jCashAwardCardLists;
    List<SummarizingEntity_MPU.DetailsQueryCashAwardCardK> kCashAwardCardLists;
    /**
     * Discount amounts are kept as text. Each is printed under its section only when it is not
     * empty or whitespace, and none is subtracted from any total here.
     */
    private String deliveryPrivilege;
    /**
     * Only the V5 paid table reads this, adding a discount row when the value converts to a
     * non-zero number.
     */
    private String m优惠款;
    private String vehicleNumber;
    private String orderGoodPrivilege;
    private String salePrivilege;
    private boolean mNeedPrintGroupByBelongKey;
    /**
     * When non-null, this switches printEx into grouped mode for returns, exchanges, orders, sales
     * and both goods-award sections.
     */
    private SummarizingDetailsActivity_MPU.ApiResponseForPrintData.Data mPrintDataGroupByBelongKey;

    @Override
    protected String getPrintId() {
        return null;
    }

    /**
     * Only stores the context. Every list and string arrives later through setters, and these must
     * be set before printEx for the sections that read them.
     */
    public SummarizingPrintTemplate_MPU(Context context) {
        this.mContext = context;
    }

    public String getDeliveryPrivilege() {
        return deliveryPrivilege;
    }

    public void setDeliveryPrivilege(String deliveryPrivilege) {
        this.deliveryPrivilege = deliveryPrivilege;
    }

    public String getM优惠款() {
        return m优惠款;
    }

    public void setM优惠款(String m优惠款) {
        this.m优惠款 = m优惠款;
    }

    /**
     * Formats PaidMoney from the first bill row, or "0" when the bill list is null or empty.
     * printEx uses it only in the flag-gated summary line.
     */
    private String getM实收现金() {
        return NumberUtils.getPrice(detailsQueryBillLists != null && detailsQueryBillLists.size() > 0 ? valueOfNoNull(detailsQueryBillLists.get(0).PaidMoney):"0");
    }
    /**
     * Formats ReceivableMoney from the first bill row, with the same fallback to "0" as getM实收现金.
     */
    private String getM应收总计() {
        return NumberUtils.getPrice(detailsQueryBillLists != null && detailsQueryBillLists.size() > 0 ? valueOfNoNull(detailsQueryBillLists.get(0).ReceivableMoney) : "0");
    }

    public String getOrderGoodPrivilege() {
        return orderGoodPrivilege;
    }

    public void setOrderGoodPrivilege(String orderGoodPrivilege) {
        this.orderGoodPrivilege = orderGoodPrivilege;
    }

    public SummarizingDetailsActivity_MPU.ApiResponseForPrintData.Data getPrintDataGroupByBelongKey() {
        return mPrintDataGroupByBelongKey;
    }

    public void setPrintDataGroupByBelongKey(SummarizingDetailsActivity_MPU.ApiResponseForPrintData.Data printDataGroupByBelongKey) {
        mPrintDataGroupByBelongKey = printDataGroupByBelongKey;
    }

    public String getSalePrivilege() {
        return salePrivilege;
    }

    public void setSalePrivilege(String salePrivilege) {
        this.salePrivilege = salePrivilege;
    }

    /**
     * Grouped mode depends only on whether setPrintDataGroupByBelongKey was given a non-null
     * value.
     */
    public boolean isNeedPrintGroupByBelongKey(){return getPrintDataGroupByBelongKey() != null;}

    @Override
    public void printEx(IPrinter printer) throws Exception {
        printHeadInfo(printer, getString(R.string.text_Settlement_sheet));
        printer.printText(getString(R.string.text_MakerPersonName) + getMakerPersonName());
        printer.printText(getString(R.string.text_OptDateTime) + getOptDateTime());
        printer.printText(getString(R.string.text_BillDateTime) + getBillDateTime());
        printer.printText(getString(R.string.text_License_plate) + vehicleNumber);
        if(isNeedPrintGroupByBelongKey())printEx_TuiHuo_GroupByBelong(printer);
        else printEx_TuiHuo(printer);//退货
        if(isNeedPrintGroupByBelongKey())printEx_TiaoHuanRu_GroupByBelong(printer);
        else printEx_TiaoHuanRu(printer);//调换货换入
        if(isNeedPrintGroupByBelongKey())printEx_TiaoHuanChu_GroupByBelong(printer);
        else printEx_TiaoHuanChu(printer);//调换货换出
        if(isNeedPrintGroupByBelongKey())printEx_Ding_GroupByBelong(printer);
        else printEx_Ding(printer);//订货
        if(isNeedPrintGroupByBelongKey())printEx_XiaoShou_GroupByBelong(printer);
        else printEx_XiaoShou(printer);//销售
        // printEx_PeiSong and printEx_DuiJiang do not test their own lists, so these two guards
        // alone decide whether those sections print.
        if (deliveryGoodsLists != null && !deliveryGoodsLists.isEmpty()) {
            printEx_PeiSong(printer);//配送
        }
        if (jCashAwardCardLists != null && !jCashAwardCardLists.isEmpty()) {
            printEx_DuiJiang(printer);//兑奖
        }
        if(isNeedPrintGroupByBelongKey())printEx_DuiHuo_GroupByAwardCardName(printer);
        else printEx_DuiHuo(printer);//兑货
        if(isNeedPrintGroupByBelongKey())printEx_DuiHuoWithJiaQian_GroupByAwardCardName(printer);
        else printEx_DuiHuoWithJiaQian(printer);//加币兑货
        // Under these build flags a bold rule follows the settlement block, then one line pairing
        // the receivable total with the collected total. The right-hand label depends on
        // isEnableV5.
        if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS){
            printEx_CheXiao(printer);//结算
            printBoldLine(printer);
            printer.printText(padLeftAndRight("应收合计:" + getM应收总计(), (CM01_LesseeCM.isEnableV5() ? "收款合计:":"实收合计:") + getM实收现金()));
        }else{
            printEx_CheXiao(printer);//结算
        }
        printLine(printer);
        // CurrentArrears comes from the first bill row, or "0" when that list is empty. Here the
        // bill list must already be non-null.
        double obj2double = Utils.obj2double(detailsQueryBillLists.size() > 0 ? valueOfNoNull(detailsQueryBillLists.get(0).CurrentArrears) : "0", 0);
        // For example, -25 is negated and printed as an arrearage of 25, while 40 is printed as a
        // balance of 40. Zero takes the arrearage branch and prints 0.
        if (obj2double <= 0) {
            printer.printText(padLeftAndRight("", getGlobalReplacedString(R.string.label_the_customer_arrearage) + NumberUtils.getPrice(obj2double * -1d)));
        }else{
            printer.printText(padLeftAndRight("",  getGlobalReplacedString(R.string.label_the_customer_balance)+  NumberUtils.getPrice(obj2double)));
        }
        printReceivedArea(printer);
    }

    /**
     * Prints the fee tables, receivables and payments. With isEnableV5 the fees come before the
     * receivables; otherwise they sit between receivables and payments. That is why
     * printEx_CheXiao_FeiYong appears twice under opposite conditions.
     */
    private void printEx_CheXiao(IPrinter printer) throws Exception {
        if(CM01_LesseeCM.isEnableV5())printEx_CheXiao_FeiYong(printer);
        if (receivableLists != null && !receivableLists.isEmpty()) {
            printHeaderLine(printer,  "应收");
            PrintTable printTable = new PrintTable(this);
            printTable.addRow("应收款项", "金额");
            for (SummarizingEntity_MPU.DetailsQueryReceivable item : receivableLists) {
                printTable.addRow(item.CashCategoryDesc,  NumberUtils.getPrice(valueOfNoNull(item.TradeSum)));
            }
            printTable.print(printer);
            // The total is the bill's ReceivableMoney, not the sum of the rows above, so the two
            // can differ if the data does.
            printer.printText(padLeftAndRight("", getString(R.string.text_Total) + NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? valueOfNoNull(detailsQueryBillLists.get(0).ReceivableMoney) : "0")));
        }
        if(!CM01_LesseeCM.isEnableV5())printEx_CheXiao_FeiYong(printer);
        if (tradeNoteLists != null && !tradeNoteLists.isEmpty()) {
            printHeaderLine(printer,  "实收");
            PrintTable printTable = new PrintTable(this);
                printTable.addRow("实收类型", "金额");
            for (SummarizingEntity_MPU.DetailsQueryTradeNote item : tradeNoteLists) {
                printTable.addRow(item.CashTypeDesc, NumberUtils.getPrice(valueOfNoNull(item.TradeSum)));
            }
            // Under V5 a discount row is added only when m优惠款 converts to a non-zero number. For
            // example, "5" adds a row priced from "5", while "0" adds none.
            if(CM01_LesseeCM.isEnableV5() && Utils.obj2double(getM优惠款()) != 0) {
                printTable.addRow("折让", NumberUtils.getPrice(getM优惠款()));
            }
            printTable.print(printer);
            // The paid total comes from the bill's PaidMoney, independent of both the listed rows
            // and the discount row.
            printer.printText(padLeftAndRight("", getString(R.string.text_Total) + NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? valueOfNoNull(detailsQueryBillLists.get(0).PaidMoney) : "0")));
        }
    }

    /**
     * Prints the offsetting and non-offsetting fee lists as two separate tables. Only the header
     * wording changes with isEnableV5; the columns and rows are the same.
     */
    private void printEx_CheXiao_FeiYong(IPrinter printer) throws Exception {
        if (m冲抵费用List != null && !m冲抵费用List.isEmpty()) {
            if(CM01_LesseeCM.isEnableV5())printHeaderLine(printer,  "费用(直接抵账)");
            else printHeaderLine(printer,  "冲抵费用");
            PrintTable printTable = new PrintTable(this);
            printTable.addRow("费用款项", "金额");
            for (SummarizingEntity_MPU.FeeItem item : m冲抵费用List) {
                printTable.addRow(item.FeeTypeName, NumberUtils.getPrice(valueOfNoNull(item.Paymoney)));
            }
            printTable.print(printer);
            // The fee totals come from ChargeAgainstSum and NoChargeAgainstSum on the first bill
            // row, so the bill list must be set whenever either fee list has items.
            printer.printText(padLeftAndRight("", getString(R.string.text_Total) + NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? valueOfNoNull(detailsQueryBillLists.get(0).ChargeAgainstSum) : "0")));
        }
        if (m非冲抵费用List != null && !m非冲抵费用List.isEmpty()) {
            if(CM01_LesseeCM.isEnableV5())printHeaderLine(printer,  "费用(非抵账)");
            else printHeaderLine(printer,  "非冲抵费用");
            PrintTable printTable = new PrintTable(this);
            printTable.addRow("费用款项", "金额");
            for (SummarizingEntity_MPU.FeeItem item : m非冲抵费用List) {
                printTable.addRow(item.FeeTypeName, NumberUtils.getPrice(valueOfNoNull(item.Paymoney)));
            }
            printTable.print(printer);
            printer.printText(padLeftAndRight("", getString(R.string.text_Total) + NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? valueOfNoNull(detailsQueryBillLists.get(0).NoChargeAgainstSum) : "0")));
        }
    }


    /**
     * Flat order section: one row per order line, then an optional order discount and a total
     * line. A running index starting at 1 is passed to getDisplayName.
     */
    private void printEx_Ding(IPrinter printer) throws Exception {
        if (ordersLists != null && !ordersLists.isEmpty()) {
            printHeaderLine(printer,  "订货");
            PrintTable printTable = new PrintTable(this);
            printTable.addRow("产品", "数量", "金额");
            int index = 0;
            for (SummarizingEntity_MPU.DetailsQueryOrderGoods goods : ordersLists) {
                index++;
                String useTypeDesc = valueOfNoNull(goods.UseTypeDesc);

                // A line whose UseTypeDesc equals the localized text_product string shows its
                // plain display name. Any other description becomes a prefix: "Gift" with name N
                // prints "(Gift)N".
                printTable.addRow(
                        (getString(R.string.text_product).equals(useTypeDesc) ? goods.getDisplayName(index) : "(" + useTypeDesc + ")" +valueOfNoNull(goods.getDisplayName(index)))
                        , goods.CountText
                        , NumberUtils.getPrice(valueOfNoNull(goods.SalesMoney))
                );
            }
            printTable.print(printer);
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(getOrderGoodPrivilege()))
                printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Order_discount) + NumberUtils.getPrice(getOrderGoodPrivilege())));
            // ordersTotalSumLists and orderTotalWeightLists are read without null checks, so both
            // must be set whenever ordersLists has entries. With weight 12.5 and sum 300 the line
            // is Total + getPrice("12.5") + "kg  " + getPrice("300"). A zero weight or an empty
            // weight list drops the weight part, and an empty sum list prints a total of 0.
            if (!ordersTotalSumLists.isEmpty()) {
                if (!orderTotalWeightLists.isEmpty() && Utils.obj2double(orderTotalWeightLists.get(0).TotalWeight, 0) != 0) {
                    printer.printText(padLeftAndRight("",
                            getString(R.string.text_Total) + NumberUtils.getPrice((orderTotalWeightLists.size() > 0 ? valueOfNoNull(orderTotalWeightLists.get(0).TotalWeight) : "0")) + "kg  "
                                    + NumberUtils.getPrice(ordersTotalSumLists.size() > 0 ? valueOfNoNull(ordersTotalSumLists.get(0).OrderTotalSum) : "0")
                    ));
                } else {
                    printer.printText(padLeftAndRight("", getString(R.string.text_Total) + NumberUtils.getPrice(ordersTotalSumLists.size() > 0 ? valueOfNoNull(ordersTotalSumLists.get(0).OrderTotalSum) : "0")));
                }
            } else {
                printer.printText(padLeftAndRight("", getString(R.string.text_Total) + NumberUtils.getPrice("0")));
            }
        }
    }

    /**
     * Feeds every grouped order line into ProductTotalInfoHelper under the fixed use type "06" and
     * lets the helper print the result. This method adds only the optional order discount and no
     * total line of its own.
     */
    private void printEx_Ding_GroupByBelong(IPrinter printer) throws Exception {
        if (getPrintDataGroupByBelongKey().DetailsQueryOrderGoods != null && !getPrintDataGroupByBelongKey().DetailsQueryOrderGoods.isEmpty()) {
            ProductTotalInfoHelper productInfo = new ProductTotalInfoHelper();
            for (SummarizingDetailsActivity_MPU.ApiResponseForPrintData.DetailsQueryOrderGoods item : getPrintDataGroupByBelongKey().DetailsQueryOrderGoods) {
                // Each call passes one line's belong key, unit, int count and BigDecimal price and
                // amount. How lines sharing a key are combined is up to the helper.
                productInfo.addCountByUseTypeProductBelongKeyAndUnitName("06", item.ProductBelongKey, item.UnitName, Utils.obj2int(item.Count), Utils.obj2BigDecimal(item.Price), Utils.obj2BigDecimal(item.Amount));
            }
            productInfo.getPrintInfo().print(this, printer);
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(getOrderGoodPrivilege()))
                printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Order_discount) + NumberUtils.getPrice(getOrderGoodPrivilege())));
        }
    }

    /**
     * Each H card gives two rows: its name as plain text, then product, card count and goods count
     * beneath it. No total line follows.
     */
    private void printEx_DuiHuo(IPrinter printer) throws Exception {
        if (hCashAwardCardLists != null && !hCashAwardCardLists.isEmpty()) {
            printHeaderLine(printer,  "兑货奖卡");
            PrintTable printTable = new PrintTable(this);
            printTable.addRow("奖卡", "奖卡数", "兑货数");
            for (SummarizingEntity_MPU.DetailsQueryCashAwardCardH item : hCashAwardCardLists) {
                printTable.addPlainTextRow(item.AwardCardName);
                printTable.addRow(item.ProductName, String.valueOf(item.AwardCardNum), item.Count);
            }
            printTable.print(printer);
        }
    }

    /**
     * Same two-row layout as printEx_DuiHuo plus an amount column. The total is summed here from
     * each card's TotalSum rather than read from a summary list.
     */
    private void printEx_DuiHuoWithJiaQian(IPrinter printer) throws Exception {
        if (kCashAwardCardLists != null && !kCashAwardCardLists.isEmpty()) {
            printHeaderLine(printer,  "加币兑货奖卡");
            PrintTable printTable = new PrintTable(this);
            printTable.addRow("奖卡", "奖卡数", "兑货数", "金额");
            double priceSum = 0;
            for (SummarizingEntity_MPU.DetailsQueryCashAwardCardK item : kCashAwardCardLists) {
                printTable.addPlainTextRow(item.AwardCardName);
                printTable.addRow(item.ProductName, valueOfNoNull(item.AwardCardNum), item.Count, NumberUtils.getPrice(valueOfNoNull(item.TotalSum)));
                // For example, cards with TotalSum 3.5 and 6.5 leave priceSum at 10.0, which the
                // total line formats with NumberUtils.getPrice.
                priceSum += item.TotalSum;
            }
            printTable.print(printer);
            printer.printText(padLeftAndRight("", getString(R.string.text_Total) + NumberUtils.getPrice(priceSum)));
        }
    }

    /**
     * Grouped K cards get one row each, not two: the card name goes in the first column and
     * ProductNum joined directly to UnitName fills the goods count. The total is summed locally,
     * as in the flat variant.
     */
    private void printEx_DuiHuoWithJiaQian_GroupByAwardCardName(IPrinter printer) throws Exception {
        if (getPrintDataGroupByBelongKey().DetailsQueryCashAwardCardK != null && !getPrintDataGroupByBelongKey().DetailsQueryCashAwardCardK.isEmpty()) {
            printHeaderLine(printer,  "加币兑货奖卡");
            PrintTable printTable = new PrintTable(this);
            printTable.addRow("奖卡", "奖卡数", "兑货数", "金额");
            double priceSum = 0;
            for (SummarizingDetailsActivity_MPU.ApiResponseForPrintData.DetailsQueryCashAwardCardK item : getPrintDataGroupByBelongKey().DetailsQueryCashAwardCardK) {
                printTable.addRow(item.AwardCardName, String.valueOf(item.AwardCardNum), item.ProductNum + item.UnitName, NumberUtils.getPrice(valueOfNoNull(item.TotalSum)));
                priceSum += item.TotalSum;
            }
            printTable.print(printer);
            printer.printText(padLeftAndRight("", getString(R.string.text_Total) + NumberUtils.getPrice(priceSum)));
        }
    }

    /**
     * Grouped H cards use the same one-row layout as the grouped K variant, without an amount
     * column or total.
     */
    private void printEx_DuiHuo_GroupByAwardCardName(IPrinter printer) throws Exception {
        if (getPrintDataGroupByBelongKey().DetailsQueryCashAwardCardH != null && !getPrintDataGroupByBelongKey().DetailsQueryCashAwardCardH.isEmpty()) {
            printHeaderLine(printer,  "兑货奖卡");
            PrintTable printTable = new PrintTable(this);
            printTable.addRow("奖卡", "奖卡数", "兑货数");
            for (SummarizingDetailsActivity_MPU.ApiResponseForPrintData.DetailsQueryCashAwardCardH item : getPrintDataGroupByBelongKey().DetailsQueryCashAwardCardH) {
                printTable.addRow(item.AwardCardName, String.valueOf(item.AwardCardNum), item.ProductNum + item.UnitName);
            }
            printTable.print(printer);
        }

    }

    /**
     * Runs only when jCashAwardCardLists has entries. The total comes from cashAwardMoneySumLists
     * at index 0, not from the per-card getTotalSum values in the rows.
     */
    private void printEx_DuiJiang(IPrinter printer) throws Exception {
        printHeaderLine(printer,  "兑现奖卡");
        PrintTable printTable = new PrintTable(this);
        printTable.addRow("奖卡", "奖卡数", "兑换金额");
        for (SummarizingEntity_MPU.DetailsQueryCashAwardCardJ item : jCashAwardCardLists) {
            printTable.addRow(item.AwardCardName, NumberUtils.getInt(item.AwardCardNum), NumberUtils.getPrice(item.getTotalSum()));
        }
        printTable.print(printer);
        printer.printText(padLeftAndRight("", getString(R.string.text_Total) + NumberUtils.getPrice(cashAwardMoneySumLists.size() > 0 ? valueOfNoNull(cashAwardMoneySumLists.get(0).CashAwardMoney) : "0")));
    }

    /**
     * Runs only when deliveryGoodsLists has entries. It follows the order section's naming rule
     * and adds an optional delivery discount. Its total is read from deliveryTotalSumLists, which
     * must therefore be set.
     */
    private void printEx_PeiSong(IPrinter printer) throws Exception {
        printHeaderLine(printer,  "配送");
        PrintTable printTable = new PrintTable(this);
        printTable.addRow("产品", "数量", "金额");
        int i=0;
        for (SummarizingEntity_MPU.DetailsQuerySales goods : deliveryGoodsLists) {
            i++;
            String useTypeDesc = valueOfNoNull(goods.UseTypeDesc);
            printTable.addRow((getString(R.string.text_product).equals(useTypeDesc) ? goods.getDisplayName(i) : "(" + useTypeDesc + ")"+valueOfNoNull(goods.getDisplayName(i))), goods.CountText, NumberUtils.getPrice(goods.SalesMoney));
        }
        printTable.print(printer);
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(getDeliveryPrivilege()))
            printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Distribution_preference) + NumberUtils.getPrice(getDeliveryPrivilege())));
        printer.printText(padLeftAndRight("", getString(R.string.text_Total) + NumberUtils.getPrice(deliveryTotalSumLists.size() > 0 ? valueOfNoNull(deliveryTotalSumLists.get(0).deliveryTotalSum) : "0")));
    }
    /**
     * Flat exchange-out section: product, stock status and count text per row, with a 1-based
     * display index and no total.
     */
    private void printEx_TiaoHuanChu(IPrinter printer) throws Exception {
        if (mExchangeReturnProducts != null && !mExchangeReturnProducts.isEmpty()) {
            printHeaderLine(printer,   "调换货换出产品");
            PrintTable printTable = new PrintTable(this);
            printTable.addRow("产品", "状态", "数量");
            int i =0;
            for (SummarizingEntity_MPU.ExchangeProduct item : mExchangeReturnProducts) {
                i++;
                printTable.addRow(item.getDisplayName(i), item.StockStatusName, item.CountText);
            }
            printTable.print(printer);
        }
    }

    /**
     * Passes the literal section title as the helper's use type key, which differs from the key
     * used for exchange-in lines.
     */
    private void printEx_TiaoHuanChu_GroupByBelong(IPrinter printer) throws Exception {
        if (getPrintDataGroupByBelongKey().DetailsQueryReplaceOutDetail != null && !getPrintDataGroupByBelongKey().DetailsQueryReplaceOutDetail.isEmpty()) {
            ProductTotalInfoHelper productInfo = new ProductTotalInfoHelper();
            for (SummarizingDetailsActivity_MPU.ApiResponseForPrintData.DetailsQueryReplaceDetail item : getPrintDataGroupByBelongKey().DetailsQueryReplaceOutDetail) {
                productInfo.addCountByUseTypeProductBelongKeyAndUnitName("调换货换出产品",item.ProductBelongKey, item.UnitName, Utils.obj2int(item.Count), Utils.obj2BigDecimal(item.Price), Utils.obj2BigDecimal(item.Amount));
            }
            productInfo.getPrintInfo().print(this, printer);
        }
    }

    /**
     * Flat exchange-in section, laid out exactly like printEx_TiaoHuanChu but reading
     * mExchangeRecycleProducts.
     */
    private void printEx_TiaoHuanRu(IPrinter printer) throws Exception {
        if (mExchangeRecycleProducts != null && !mExchangeRecycleProducts.isEmpty()) {
            printHeaderLine(printer,  "调换货回收产品");
            PrintTable printTable = new PrintTable(this);
            printTable.addRow("产品", "状态", "数量");
            int i =0;
            for (SummarizingEntity_MPU.ExchangeProduct item : mExchangeRecycleProducts) {
                i++;
                printTable.addRow(item.getDisplayName(i), item.StockStatusName, item.CountText);
            }
            printTable.print(printer);
        }
    }

    /**
     * Grouped exchange-in lines go to the helper under their own literal title as the use type
     * key.
     */
    private void printEx_TiaoHuanRu_GroupByBelong(IPrinter printer) throws Exception {
        if (getPrintDataGroupByBelongKey().DetailsQueryReplaceInDetail != null && !getPrintDataGroupByBelongKey().DetailsQueryReplaceInDetail.isEmpty()) {
            ProductTotalInfoHelper productInfo = new ProductTotalInfoHelper();
            for (SummarizingDetailsActivity_MPU.ApiResponseForPrintData.DetailsQueryReplaceDetail item : getPrintDataGroupByBelongKey().DetailsQueryReplaceInDetail) {
                productInfo.addCountByUseTypeProductBelongKeyAndUnitName("调换货回收产品", item.ProductBelongKey, item.UnitName, Utils.obj2int(item.Count), Utils.obj2BigDecimal(item.Price), Utils.obj2BigDecimal(item.Amount));
            }
            productInfo.getPrintInfo().print(this, printer);
        }
    }

    /**
     * Flat returns section with product, count, amount and stock status columns. The name column
     * depends on the return type description.
     */
    private void printEx_TuiHuo(IPrinter printer) throws Exception {
        if (returnGoodsLists != null && !returnGoodsLists.isEmpty()) {
            printHeaderLine(printer,  "退货");
            PrintTable printTable = new PrintTable(this);
            printTable.addRow("产品", "数量", "金额", "状态");
            int index = 0;
            for (SummarizingEntity_MPU.ReturnGoods goods : returnGoodsLists) {
                index++;
                String returnTypeDesc = valueOfNoNull(goods.ReturnTypeDesc);
                String text = null;
                // Only the two literal return type descriptions get a localized prefix before the
                // display name. Any other description, including an empty one, prints the display
                // name alone.
                switch (returnTypeDesc) {
                    case "转为余货":
                        text = getString(R.string.text_discount_goods)+ valueOfNoNull(goods.getDisplayName(index));
                        break;
                    case "转为余额":
                        text = getString(R.string.text_discount) + valueOfNoNull(goods.getDisplayName(index));
                        break;
                    default:
                        text = goods.getDisplayName(index);
                        break;
                }
                printTable.addRow(
                        text
                        , goods.CountText
                        , NumberUtils.getPrice(goods.ReturnMoney)
                        , goods.StockStatusName);
            }
            printTable.print(printer);
            // Same total rule as the order section. returnTotalSumLists and returnTotalWeightLists
            // must be set whenever returnGoodsLists has entries.
            if (!returnTotalSumLists.isEmpty()) {
                if(!returnTotalWeightLists.isEmpty() && Utils.obj2double(returnTotalWeightLists.get(0).TotalWeight, 0) != 0){
                    printer.printText(padLeftAndRight("",
                            getString(R.string.text_Total) + NumberUtils.getPrice(returnTotalWeightLists.size() > 0 ? valueOfNoNull(returnTotalWeightLists.get(0).TotalWeight) : "0") + "kg  "
                                    + NumberUtils.getPrice(returnTotalSumLists.size() > 0 ? valueOfNoNull(returnTotalSumLists.get(0).ReturnTotalSum) : "0")
                    ));
                }else{
                    printer.printText(padLeftAndRight("",
                            getString(R.string.text_Total) + NumberUtils.getPrice(returnTotalSumLists.size() > 0 ? valueOfNoNull(returnTotalSumLists.get(0).ReturnTotalSum) : "0")
                    ));
                }
            } else {
                printer.printText(padLeftAndRight("", getString(R.string.text_Total) + NumberUtils.getPrice("0")));
            }
        }
    }

    /**
     * The use type key is "退货" joined with the line's ReturnTypeDesc, so each return type is
     * passed under its own key. A description D, for example, gives "退货D".
     */
    private void printEx_TuiHuo_GroupByBelong(IPrinter printer) throws Exception {
        if (getPrintDataGroupByBelongKey().DetailsQueryReturn != null && !getPrintDataGroupByBelongKey().DetailsQueryReturn.isEmpty()) {
            ProductTotalInfoHelper productInfo = new ProductTotalInfoHelper();
            for (SummarizingDetailsActivity_MPU.ApiResponseForPrintData.DetailsQueryReturn item : getPrintDataGroupByBelongKey().DetailsQueryReturn) {
                productInfo.addCountByUseTypeProductBelongKeyAndUnitName("退货"+item.ReturnTypeDesc,item.ProductBelongKey, item.UnitName, Utils.obj2int(item.Count), Utils.obj2BigDecimal(item.Price), Utils.obj2BigDecimal(item.Amount));
            }
            productInfo.getPrintInfo().print(this, printer);
        }
    }

    /**
     * Flat sales section with a stock status column. It follows the order section's naming rule
     * and adds an optional sales discount before the total.
     */
    private void printEx_XiaoShou(IPrinter printer) throws Exception {
        if (salesGoodsLists != null && !salesGoodsLists.isEmpty()) {
            printHeaderLine(printer,  "销售");
            PrintTable printTable = new PrintTable(this);
            printTable.addRow("产品", "数量", "金额", "状态");
            int index = 0;
            for (SummarizingEntity_MPU.DetailsQuerySales goods : salesGoodsLists) {
                index++;
                String useTypeDesc = valueOfNoNull(goods.UseTypeDesc);
                printTable.addRow(
                        (getString(R.string.text_product).equals(useTypeDesc) ? goods.getDisplayName(index) : "(" + useTypeDesc + ")"+valueOfNoNull(goods.getDisplayName(index)))
                        , goods.CountText
                        , NumberUtils.getPrice(goods.SalesMoney)
                        , goods.StockStatusName);
            }
            printTable.print(printer);
           if(!TextUtils.isEmptyOrOnlyWhiteSpace(getSalePrivilege()))
                printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Sales_discount) + NumberUtils.getPrice(getSalePrivilege())));
            // salesTotalSumLists and salesTotalWeightLists must be set whenever salesGoodsLists
            // has entries. The weight part appears only when the first weight converts to a
            // non-zero value.
            if (!salesTotalSumLists.isEmpty()) {
                if (!salesTotalWeightLists.isEmpty() && Utils.obj2double(salesTotalWeightLists.get(0).TotalWeight, 0) != 0) {
                    printer.printText(padLeftAndRight("",
                            getString(R.string.text_Total) + NumberUtils.getPrice(salesTotalWeightLists.size() > 0 ? valueOfNoNull(salesTotalWeightLists.get(0).TotalWeight) : "0") + "kg  "
                                    + NumberUtils.getPrice(salesTotalSumLists.size() > 0 ? valueOfNoNull(salesTotalSumLists.get(0).salesTotalSum) : "0")
                    ));
                } else {
                    printer.printText(padLeftAndRight("", getString(R.string.text_Total) + NumberUtils.getPrice(salesTotalSumLists.size() > 0 ? valueOfNoNull(salesTotalSumLists.get(0).salesTotalSum) : "0")));
                }
            } else {
                printer.printText(padLeftAndRight("", getString(R.string.text_Total) + NumberUtils.getPrice("0")));
            }
        }
    }

    /**
     * Unlike the other grouped sections, the use type key here comes from each line's own
     * UseTypeKey, so one sales section can carry several use types.
     */
    private void printEx_XiaoShou_GroupByBelong(IPrinter printer) throws Exception {
        if (getPrintDataGroupByBelongKey().DetailsQuerySales != null && !getPrintDataGroupByBelongKey().DetailsQuerySales.isEmpty()) {
            ProductTotalInfoHelper productInfo = new ProductTotalInfoHelper();
            for (SummarizingDetailsActivity_MPU.ApiResponseForPrintData.DetailsQuerySalesPrintInfo item : getPrintDataGroupByBelongKey().DetailsQuerySales) {
                productInfo.addCountByUseTypeProductBelongKeyAndUnitName(item.UseTypeKey,item.ProductBelongKey, item.UnitName, Utils.obj2int(item.Count), Utils.obj2BigDecimal(item.Price), Utils.obj2BigDecimal(item.Amount));
            }
            productInfo.getPrintInfo().print(this, printer);
        }
    }

    /**
     * This and the following setters only store the given reference. Each must be called before
     * printEx for any section that reads its field.
     */
    public void setCashAwardMoneySumLists(List<SummarizingEntity_MPU.CashAwardMoney> cashAwardMoneySumLists) {
        this.cashAwardMoneySumLists = cashAwardMoneySumLists;
    }

    public void setDeliveryGoodsLists(List<SummarizingEntity_MPU.DetailsQuerySales> deliveryGoodsLists) {
        this.deliveryGoodsLists = deliveryGoodsLists;
    }

    public void setDeliveryTotalSumLists(List<SummarizingEntity_MPU.DeliveryTotalSum> deliveryTotalSumLists) {
        this.deliveryTotalSumLists = deliveryTotalSumLists;
    }

    public void setDetailsQueryBillLists(List<SummarizingEntity_MPU.DetailsQueryBill> detailsQueryBillLists) {
        this.detailsQueryBillLists = detailsQueryBillLists;
    }

    public void setExchangeRecycleProducts(List<SummarizingEntity_MPU.ExchangeProduct> mExchangeRecycleProducts) {
        this.mExchangeRecycleProducts = mExchangeRecycleProducts;
    }

    public void setExchangeReturnProducts(List<SummarizingEntity_MPU.ExchangeProduct> mExchangeReturnProducts) {
        this.mExchangeReturnProducts = mExchangeReturnProducts;
    }

    public void setOrderTotalWeightLists(List<SummarizingEntity_MPU.OrderTotalWeight> orderTotalWeightLists) {
        this.orderTotalWeightLists = orderTotalWeightLists;
    }

    public void setOrdersLists(List<SummarizingEntity_MPU.DetailsQueryOrderGoods> ordersLists) {
        this.ordersLists = ordersLists;
    }

    public void setOrdersTotalSumLists(List<SummarizingEntity_MPU.OrderTotalSum> ordersTotalSumLists) {
        this.ordersTotalSumLists = ordersTotalSumLists;
    }

    public void setReceivableLists(List<SummarizingEntity_MPU.DetailsQueryReceivable> receivableLists) {
        this.receivableLists = receivableLists;
    }

    public void setReturnGoodsLists(List<SummarizingEntity_MPU.ReturnGoods> returnGoodsLists) {
        this.returnGoodsLists = returnGoodsLists;
    }

    public void setReturnTotalSumLists(List<SummarizingEntity_MPU.ReturnTotalSum> returnTotalSumLists) {
        this.returnTotalSumLists = returnTotalSumLists;
    }

    public void setReturnTotalWeightLists(List<SummarizingEntity_MPU.ReturnTotalWeight> returnTotalWeightLists) {
        this.returnTotalWeightLists = returnTotalWeightLists;
    }

    public void setSalesGoodsLists(List<SummarizingEntity_MPU.DetailsQuerySales> salesGoodsLists) {
        this.salesGoodsLists = salesGoodsLists;
    }

    public void setSalesTotalSumLists(List<SummarizingEntity_MPU.SalesTotalSum> salesTotalSumLists) {
        this.salesTotalSumLists = salesTotalSumLists;
    }

    public void setSalesTotalWeightLists(List<SummarizingEntity_MPU.SalesTotalWeight> salesTotalWeightLists) {
        this.salesTotalWeightLists = salesTotalWeightLists;
    }

    public void setTradeNoteLists(List<SummarizingEntity_MPU.DetailsQueryTradeNote> tradeNoteLists) {
        this.tradeNoteLists = tradeNoteLists;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public void sethCashAwardCardLists(List<SummarizingEntity_MPU.DetailsQueryCashAwardCardH> hCashAwardCardLists) {
        this.hCashAwardCardLists = hCashAwardCardLists;
    }

    public void setjCashAwardCardLists(List<SummarizingEntity_MPU.DetailsQueryCashAwardCardJ> jCashAwardCardLists) {
        this.jCashAwardCardLists = jCashAwardCardLists;
    }

    public void setkCashAwardCardLists(List<SummarizingEntity_MPU.DetailsQueryCashAwardCardK> kCashAwardCardLists) {
        this.kCashAwardCardLists = kCashAwardCardLists;
    }

    /**
     * Passing null or an empty list to either fee setter simply leaves that fee table out of the
     * settlement block.
     */
    public void set冲抵费用List(List<SummarizingEntity_MPU.FeeItem> m冲抵费用List) {
        this.m冲抵费用List = m冲抵费用List;
    }

    public void set非冲抵费用List(List<SummarizingEntity_MPU.FeeItem> m非冲抵费用List) {
        this.m非冲抵费用List = m非冲抵费用List;
    }
}
