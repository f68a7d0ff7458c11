/*
 * Builds a settlement sheet for a vehicle and writes it to an IPrinter: a header block, then one
 * table section per kind of data that was supplied, then the receivable, fee and paid tables, a
 * balance line and the received area. A caller creates the template, fills it through the setters
 * (detail lists, one-row summary lists, privilege strings, vehicle number) and then triggers
 * printEx, which decides which sections to print by checking whether each detail list is null or
 * empty. Section totals mostly come from the first element of the matching summary list, and the
 * grand figures come from the first element of detailsQueryBillLists.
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
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplateInner;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * 结算单打印模板
*/
public class SummarizingPrintTemplate extends VSfaBasePrintTemplateInner {
    private Context mContext;
    private String vehicleNumber;

    /**
     * Only the first element is read, as the source of PaidMoney, ReceivableMoney,
     * ChargeAgainstSum, NoChargeAgainstSum and CurrentArrears. printEx calls size() on it without
     * a null check, so it must be set (it may be empty) before printing.
     */
    private List<SummarizingEntity.DetailsQueryBill> detailsQueryBillLists;
    /**
     * The weight and sum lists are one-row summaries read through get(0). When their detail list
     * is non-empty, the matching print method calls isEmpty() on them, so they must be non-null.
     */
    private List<SummarizingEntity.OrderTotalWeight> orderTotalWeightLists;
    private List<SummarizingEntity.OrderTotalSum> ordersTotalSumLists;
    private List<SummarizingEntity.ReturnGoods> returnGoodsLists;
    private List<SummarizingEntity.DetailsQueryCashAwardCardJ> jCashAwardCardLists;
    private List<SummarizingEntity.DetailsQueryOrderGoods> ordersLists;
    private List<SummarizingEntity.CashAwardMoney> cashAwardMoneySumLists;
    private List<SummarizingEntity.SalesTotalSum> salesTotalSumLists;
    private List<SummarizingEntity.DetailsQuerySales> salesGoodsLists;
    private List<SummarizingEntity.DetailsQueryCashAwardCardH> hCashAwardCardLists;
    List<SummarizingEntity.DeliveryTotalSum> deliveryTotalSumLists;
    List<SummarizingEntity.DetailsQuerySales> deliveryGoodsLists;
    private List<SummarizingEntity.ReturnTotalSum> returnTotalSumLists;
    /**
     * Both exchange lists start out empty, so their sections are skipped unless a setter supplies
     * items.
     */
    List<SummarizingEntity.ExchangeProduct> mExchangeRecycleProducts = new ArrayList<>();
    List<SummarizingEntity.ExchangeProduct> mExchangeReturnProducts = new ArrayList<>();
    private List<SummarizingEntity.DetailsQueryReceivable> receivableLists;
    private List<SummarizingEntity.DetailsQueryTradeNote> tradeNoteLists;
    List<SummarizingEntity.DetailsQueryCashAwardCardK> kCashAwardCardLists;
    /**
     * Discount strings. Each one is printed under its section only when it is neither empty nor
     * whitespace.
     */
    private String orderGoodPrivilege;
    private String salePrivilege;
    private String deliveryPrivilege;
    private List<SummarizingEntity.SalesTotalWeight> salesTotalWeightLists;
    private List<SummarizingEntity.ReturnTotalWeight> returnTotalWeightLists;//退货总重
    /**
     * Offset and non-offset fee rows. They are printed by printEx_CheXiao, and each table's total
     * comes from the bill row, not from adding up these items.
     */
    private List<SummarizingEntity.FeeItem> offsetFeeList;
    private List<SummarizingEntity.FeeItem> nonOffsetFeeList;

    public SummarizingPrintTemplate(Context context) {
        this.mContext = context;
    }

    public String getDeliveryPrivilege() {
        return deliveryPrivilege;
    }

    public void setDeliveryPrivilege(String deliveryPrivilege) {
        this.deliveryPrivilege = deliveryPrivilege;
    }

    /**
     * Takes PaidMoney from the first bill row and formats it with NumberUtils.getPrice. A null or
     * empty bill list falls back to "0".
     */
    private String getPaidCash(){
        return NumberUtils.getPrice(detailsQueryBillLists != null && detailsQueryBillLists.size() > 0 ? TextUtils.valueOfNoNull(detailsQueryBillLists.get(0).PaidMoney) : "0");
    }

    /**
     * Same pattern as getPaidCash, but reads ReceivableMoney.
     */
    private String getReceivableTotal(){
        return NumberUtils.getPrice(detailsQueryBillLists!=null && detailsQueryBillLists.size()>0?TextUtils.valueOfNoNull(detailsQueryBillLists.get(0).ReceivableMoney):"0");
    }

    public String getOrderGoodPrivilege() {
        return orderGoodPrivilege;
    }

    public void setOrderGoodPrivilege(String orderGoodPrivilege) {
        this.orderGoodPrivilege = orderGoodPrivilege;
    }

    public String getSalePrivilege() {
        return salePrivilege;
    }

    public void setSalePrivilege(String salePrivilege) {
        this.salePrivilege = salePrivilege;
    }

    /**
     * Sections print in a fixed order: TuiHuo, TiaoHuanRu, TiaoHuanChu, Ding, XiaoShou, PeiSong,
     * DuiJiang, DuiHuo, DuiHuoWithJiaQian, then CheXiao. Each of the first nine runs only if its
     * list is non-null and non-empty.
     */
    @Override
    public void printEx(IPrinter printer) throws Exception {
        // The header lines come before any section, so they appear even when every list is empty.
        printHeadInfo(printer, TextUtils.getString(R.string.text_Settlement_sheet));
        printer.printText(TextUtils.getString(R.string.text_MakerPersonName)+ getMakerPersonName());
        printer.printText(TextUtils.getString(R.string.text_OptDateTime)+ getOptDateTime());
        printer.printText(TextUtils.getString(R.string.text_BillDateTime)+ getBillDateTime());
        printer.printText(TextUtils.getString(R.string.text_License_plate)+ vehicleNumber);

        if(returnGoodsLists != null && !returnGoodsLists.isEmpty()){
            printEx_TuiHuo(printer);
        }
        if(mExchangeRecycleProducts != null && !mExchangeRecycleProducts.isEmpty()){
            printEx_TiaoHuanRu(printer);
        }
        if(mExchangeReturnProducts != null && !mExchangeReturnProducts.isEmpty()){
            printEx_TiaoHuanChu(printer);
        }
        if(ordersLists != null && !ordersLists.isEmpty()){
            printEx_Ding(printer);
        }
        if(salesGoodsLists != null && !salesGoodsLists.isEmpty()){
            printEx_XiaoShou(printer);
        }
        if(deliveryGoodsLists != null && !deliveryGoodsLists.isEmpty()){
            printEx_PeiSong(printer);
        }
        if(jCashAwardCardLists != null && !jCashAwardCardLists.isEmpty()){
            printEx_DuiJiang(printer);
        }
        if(hCashAwardCardLists != null && !hCashAwardCardLists.isEmpty()){
            printEx_DuiHuo(printer);
        }
        if(kCashAwardCardLists != null && !kCashAwardCardLists.isEmpty()){
            printEx_DuiHuoWithJiaQian(printer);
        }
        // Both branches print the CheXiao tables. When any of the four build flags is set, a bold
        // line and a combined receivable/paid line are also printed right after them.
        if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS) {
            printEx_CheXiao(printer);
            printBoldLine(printer);
            // The receivable total goes on the left and the paid total on the right. The
            // right-hand label switches when CM01_LesseeCM.isEnableV5() is true.
            printer.printText(padLeftAndRight("应收合计:" + getReceivableTotal(), (CM01_LesseeCM.isEnableV5() ? "收款合计:" : "实收合计:") + getPaidCash()));
        } else {
            printEx_CheXiao(printer);
        }
        printLine(printer);
        // The balance line shows CurrentArrears from the first bill row, or "0" for an empty list.
        // The empty left argument leaves only the right-hand text.
        printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Balance) + NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? TextUtils.valueOfNoNull(detailsQueryBillLists.get(0).CurrentArrears) : "0")));
        printReceivedArea(printer);
    }

    /**
     * Prints up to four tables in this order: receivables, offset fees, non-offset fees and trade
     * notes. Each table is skipped when its list is null or empty, and each is followed by a total
     * taken from the first bill row.
     */
    private void printEx_CheXiao(IPrinter printer) throws Exception {
        // Each row pairs CashCategoryDesc with its TradeSum formatted as a price. The header row
        // is added first as an ordinary row.
        if (receivableLists != null && !receivableLists.isEmpty()) {
            printHeaderLine(printer, "应收");
            PrintTable table = new PrintTable(this);
            table.addRow("应收款项","金额");
            for (SummarizingEntity.DetailsQueryReceivable item1 : receivableLists) {
                table.addRow(item1.CashCategoryDesc,NumberUtils.getPrice(TextUtils.valueOfNoNull(item1.TradeSum)));
            }
            table.print(printer);
            // The total comes from ReceivableMoney, not from summing the rows above, so the two
            // can differ if the data does.
            printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? TextUtils.valueOfNoNull(detailsQueryBillLists.get(0).ReceivableMoney) : "0")));
        }

        // The header text depends on CM01_LesseeCM.isEnableV5(). The total line uses
        // ChargeAgainstSum.
        if(offsetFeeList != null && !offsetFeeList.isEmpty()){
            printHeaderLine(printer, CM01_LesseeCM.isEnableV5() ? "抵账费用" : "冲抵费用");
            PrintTable table = new PrintTable(this);
            table.addRow("费用款项","金额");
            for (SummarizingEntity.FeeItem item : offsetFeeList) {
                table.addRow(item.FeeTypeName,NumberUtils.getPrice(TextUtils.valueOfNoNull(item.Paymoney)));
            }
            table.print(printer);
            printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? TextUtils.valueOfNoNull(detailsQueryBillLists.get(0).ChargeAgainstSum) : "0")));
        }

        // Mirrors the offset table, but reads nonOffsetFeeList, and its total uses
        // NoChargeAgainstSum.
        if(nonOffsetFeeList != null && !nonOffsetFeeList.isEmpty()){
            printHeaderLine(printer, CM01_LesseeCM.isEnableV5() ? "非抵账费用" : "非冲抵费用");
            PrintTable table = new PrintTable(this);
            table.addRow("费用款项","金额");
            for (SummarizingEntity.FeeItem item : nonOffsetFeeList) {
                table.addRow(item.FeeTypeName,NumberUtils.getPrice(TextUtils.valueOfNoNull(item.Paymoney)));
            }
            table.print(printer);
            printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? TextUtils.valueOfNoNull(detailsQueryBillLists.get(0).NoChargeAgainstSum) : "0")));
        }

        // The trade-note total reuses PaidMoney, the same value getPaidCash returns.
        if(tradeNoteLists != null && !tradeNoteLists.isEmpty()){
            printHeaderLine(printer, "实收");
            PrintTable table = new PrintTable(this);
            table.addRow("实收类型","金额");
            for (SummarizingEntity.DetailsQueryTradeNote item11 : tradeNoteLists) {
                table.addRow(item11.CashTypeDesc,NumberUtils.getPrice(TextUtils.valueOfNoNull(item11.TradeSum)));
            }
            table.print(printer);
            printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? TextUtils.valueOfNoNull(detailsQueryBillLists.get(0).PaidMoney) : "0")));
        }
    }

    /**
     * Prints the order-goods table, then the optional order discount, then a total line whose form
     * depends on the order weight summary.
     */
    private void printEx_Ding(IPrinter printer) throws Exception {
        printHeaderLine(printer,"订货");
        int num = 0 ;
        PrintTable table = new PrintTable(this);
        table.addRow("产品","数量","金额");
        for(SummarizingEntity.DetailsQueryOrderGoods item : ordersLists){
            // num is incremented before use, so the first row passes 1 to getDisplayName.
            num ++;
            String orderType = TextUtils.valueOfNoNull(item.UseTypeDesc);
            // When UseTypeDesc equals the R.string.text_product text, the display name is used as
            // is. Otherwise the type is put in brackets first, for example type "X" and name "A"
            // give "(X)A".
            table.addRow(
                    (TextUtils.getString(R.string.text_product).equals(orderType) ?
                            item.getDisplayName(num) :
                            "(" + orderType + ")" + TextUtils.valueOfNoNull(item.getDisplayName(num)))
                    ,item.CountText, NumberUtils.getPrice(TextUtils.valueOfNoNull(item.SalesMoney)));
        }
        table.print(printer);
        // The discount is shown only when getOrderGoodPrivilege() is not empty or whitespace, and
        // it is formatted with getPrice.
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(getOrderGoodPrivilege())) {
            printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Order_discount) + NumberUtils.getPrice(getOrderGoodPrivilege())));
        }
        // With no order sum row, the total prints as getPrice("0"). ordersTotalSumLists must be
        // non-null here.
        if(!ordersTotalSumLists.isEmpty()){
            // A weight is printed only when the first weight row converts to something other than
            // 0. For example, TotalWeight "12.5" gives the formatted weight, then "kg", two spaces
            // and the order sum. TotalWeight "0" gives the sum alone.
            if(!orderTotalWeightLists.isEmpty()&&Utils.obj2double(orderTotalWeightLists.get(0).TotalWeight,0)!=0){
                printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(orderTotalWeightLists.size() > 0 ? TextUtils.valueOfNoNull(orderTotalWeightLists.get(0).TotalWeight) : "0")+ "kg" +"  "+
                        NumberUtils.getPrice(ordersTotalSumLists.size() > 0 ? TextUtils.valueOfNoNull(ordersTotalSumLists.get(0).OrderTotalSum) : "0")));
            }else
                printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(ordersTotalSumLists.size() > 0 ? TextUtils.valueOfNoNull(ordersTotalSumLists.get(0).OrderTotalSum) : "0")));
        }else
            printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice("0")));

    }

    /**
     * Each H card takes two rows: a plain-text row with the card name, then product, card count
     * and exchanged count. No total line follows.
     */
    private void printEx_DuiHuo(IPrinter printer) throws Exception {
        printHeaderLine(printer,"兑货奖卡");
        PrintTable table = new PrintTable(this);
        table.addRow("奖卡","奖卡数","兑货数");
        for(SummarizingEntity.DetailsQueryCashAwardCardH item21 : hCashAwardCardLists){
            // addPlainTextRow puts the card name on its own line above the row of numbers.
            table.addPlainTextRow(item21.AwardCardName);
            table.addRow(item21.ProductName,String.valueOf(item21.AwardCardNum),item21.Count);
        }
        table.print(printer);
    }

    /**
     * Each K card takes two rows, like printEx_DuiHuo, plus a money column. The total is computed
     * here rather than read from a summary list.
     */
    private void printEx_DuiHuoWithJiaQian(IPrinter printer) throws Exception{
        printHeaderLine(printer,"加币兑货奖卡");
        PrintTable table = new PrintTable(this);
        table.addRow("奖卡","奖卡数","兑货数","金额");
        double allNum = 0;
        for(SummarizingEntity.DetailsQueryCashAwardCardK item21 : kCashAwardCardLists){
            table.addPlainTextRow(item21.AwardCardName);
            table.addRow(item21.ProductName,TextUtils.valueOfNoNull(item21.AwardCardNum),item21.Count,NumberUtils.getPrice(TextUtils.valueOfNoNull(item21.TotalSum)));
            // allNum adds up TotalSum across all K cards. For example, sums of 10.5 and 4.5 give a
            // printed total of getPrice(15.0).
            allNum += item21.TotalSum;
        }
        table.print(printer);
        // allNum starts at 0, so this line always shows a value once the section is printed.
        printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(allNum)));
    }

    /**
     * Prints the J cards one row each, with the card name, count and cash amount. The total is
     * taken from the first cashAwardMoneySumLists row.
     */
    private void printEx_DuiJiang(IPrinter printer) throws Exception {
        printHeaderLine(printer,"兑现奖卡");
        PrintTable table = new PrintTable(this);
        table.addRow("奖卡","奖卡数","兑换金额");
        for(SummarizingEntity.DetailsQueryCashAwardCardJ item31 : jCashAwardCardLists){
            // AwardCardNum and TotalSum go straight to NumberUtils.getInt and getPrice, without
            // the valueOfNoNull wrapper used elsewhere.
            table.addRow(item31.AwardCardName,NumberUtils.getInt(item31.AwardCardNum),NumberUtils.getPrice(item31.TotalSum));
        }
        table.print(printer);
        // cashAwardMoneySumLists must be non-null whenever jCashAwardCardLists is non-empty. An
        // empty list gives "0".
        printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(cashAwardMoneySumLists.size() > 0 ? TextUtils.valueOfNoNull(cashAwardMoneySumLists.get(0).CashAwardMoney) : "0")));
    }

    /**
     * Uses the same row-label rule as printEx_Ding. After the optional delivery discount, the
     * total always comes from the first deliveryTotalSumLists row.
     */
    private void printEx_PeiSong(IPrinter printer) throws Exception {
        printHeaderLine(printer,"配送");
        int num = 0 ;
        PrintTable table = new PrintTable(this);
        table.addRow("产品","数量","金额");
        for(SummarizingEntity.DetailsQuerySales item5 : deliveryGoodsLists){
            num ++ ;
            String orderType = TextUtils.valueOfNoNull(item5.UseTypeDesc);
            table.addRow(
                    (TextUtils.getString(R.string.text_product).equals(orderType) ?
                            item5.getDisplayName(num) :
                            "(" + orderType + ")" + TextUtils.valueOfNoNull(item5.getDisplayName(num)))
                    ,item5.CountText, NumberUtils.getPrice(item5.SalesMoney));
        }
        table.print(printer);
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(getDeliveryPrivilege())) {
            printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Distribution_preference) + NumberUtils.getPrice(getDeliveryPrivilege())));
        }
        // There is no weight variant here. deliveryTotalSumLists must be non-null, and an empty
        // list gives a total of "0".
        printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(deliveryTotalSumLists.size() > 0 ? TextUtils.valueOfNoNull(deliveryTotalSumLists.get(0).deliveryTotalSum) : "0")));
    }

    /**
     * Lists mExchangeReturnProducts with a 1-based display name, the stock status and the count.
     * It prints no total.
     */
    private void printEx_TiaoHuanChu(IPrinter printer) throws Exception {
        printHeaderLine(printer,"调换货换出产品");
        int num = 0;
        PrintTable table = new PrintTable(this);
        table.addRow("产品","状态","数量");
        for(SummarizingEntity.ExchangeProduct item : mExchangeReturnProducts){
            num ++;
            table.addRow(item.getDisplayName(num),item.StockSatusName,item.CountText);
        }
        table.print(printer);
    }

    /**
     * Same layout as printEx_TiaoHuanChu, but reads mExchangeRecycleProducts. printEx prints this
     * one first.
     */
    private void printEx_TiaoHuanRu(IPrinter printer) throws Exception {
        printHeaderLine(printer,"调换货回收产品");
        int num = 0;
        PrintTable table = new PrintTable(this);
        table.addRow("产品","状态","数量");
        for(SummarizingEntity.ExchangeProduct item : mExchangeRecycleProducts){
            num ++;
            table.addRow(item.getDisplayName(num),item.StockSatusName,item.CountText);
        }
        table.print(printer);
    }

    /**
     * Prints the return table with a label prefix chosen per row. The total line follows the same
     * weight-or-sum rule as the order section.
     */
    private void printEx_TuiHuo(IPrinter printer) throws Exception {
        printHeaderLine(printer,"退货");
        int num = 0;
        PrintTable table = new PrintTable(this);
        table.addRow("产品","数量","金额","状态");
        for(SummarizingEntity.ReturnGoods item : returnGoodsLists){
            num ++;
            String returnType = TextUtils.valueOfNoNull(item.ReturnTypeDesc);
            // "转为余货" prefixes the R.string.text_discount_goods text, and "转为余额" prefixes the
            // R.string.text_discount text. Any other value, including an empty one, uses the plain
            // display name.
            switch (returnType) {
                case "转为余货":
                    returnType = TextUtils.getString(R.string.text_discount_goods) + TextUtils.valueOfNoNull(item.getDisplayName(num));
                    break;
                case "转为余额":
                    returnType = TextUtils.getString(R.string.text_discount) + TextUtils.valueOfNoNull(item.getDisplayName(num));
                    break;
                default:
                    returnType = item.getDisplayName(num);
            }
            // The label from the switch fills the first column, and StockSatusName goes in the
            // last column.
            table.addRow(returnType,item.CountText,NumberUtils.getPrice(item.ReturnMoney),item.StockSatusName);
        }
        table.print(printer);

        // returnTotalSumLists and returnTotalWeightLists must be non-null here. An empty sum list
        // prints a "0" total, and a weight of 0 drops the "kg" part.
        if(!returnTotalSumLists.isEmpty()){
            if(!returnTotalWeightLists.isEmpty()&&Utils.obj2double(returnTotalWeightLists.get(0).TotalWeight,0)!=0){
                printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(returnTotalWeightLists.size() > 0 ? TextUtils.valueOfNoNull(returnTotalWeightLists.get(0).TotalWeight) : "0")+ "kg" +"  "+
                        NumberUtils.getPrice(returnTotalSumLists.size() > 0 ? TextUtils.valueOfNoNull(returnTotalSumLists.get(0).ReturnTotalSum) : "0")));
            }else {
                printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(returnTotalSumLists.size() > 0 ? TextUtils.valueOfNoNull(returnTotalSumLists.get(0).ReturnTotalSum) : "0")));
            }
        }else {
            printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice("0")));
        }

    }

    /**
     * Prints the sales rows with the same label rule as printEx_Ding plus a status column. Then
     * comes the optional sales discount and a total line that uses the weight-or-sum rule.
     */
    private void printEx_XiaoShou(IPrinter printer) throws Exception {
        printHeaderLine(printer,"销售");
        int num = 0;
        PrintTable table = new PrintTable(this);
        table.addRow("产品","数量","金额","状态");
        for (SummarizingEntity.DetailsQuerySales item11 : salesGoodsLists) {
            num ++;
            String orderType = TextUtils.valueOfNoNull(item11.UseTypeDesc);

            table.addRow(
                    (TextUtils.getString(R.string.text_product).equals(orderType) ?
                            item11.getDisplayName(num) :
                            "(" + orderType + ")" + TextUtils.valueOfNoNull(item11.getDisplayName(num)))
                    , item11.CountText ,NumberUtils.getPrice(item11.SalesMoney), item11.StockSatusName);
        }
        table.print(printer);
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(getSalePrivilege())) {
            printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Sales_discount) + NumberUtils.getPrice(getSalePrivilege())));
        }
        // For example, a first sales weight row that converts to 0 skips the weight branch, so
        // only salesTotalSum is shown after the total label.
        if(!salesTotalSumLists.isEmpty()){
            if(!salesTotalWeightLists.isEmpty()&&Utils.obj2double(salesTotalWeightLists.get(0).TotalWeight,0)!=0){
                printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(salesTotalWeightLists.size() > 0 ? TextUtils.valueOfNoNull(salesTotalWeightLists.get(0).TotalWeight) : "0")+ "kg" +"  "+
                        NumberUtils.getPrice(salesTotalSumLists.size() > 0 ? TextUtils.valueOfNoNull(salesTotalSumLists.get(0).salesTotalSum) : "0")));
            }else
                printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(salesTotalSumLists.size() > 0 ? TextUtils.valueOfNoNull(salesTotalSumLists.get(0).salesTotalSum) : "0")));
        }else
            printer.printText(padLeftAndRight("",TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice("0")));
    }

    /**
     * Supplies the only source of the total for printEx_DuiJiang.
     */
    public void setCashAwardMoneySumLists(List<SummarizingEntity.CashAwardMoney> cashAwardMoneySumLists) {
        this.cashAwardMoneySumLists = cashAwardMoneySumLists;
    }
    public void setDeliveryGoodsLists(List<SummarizingEntity.DetailsQuerySales> deliveryGoodsLists) {
        this.deliveryGoodsLists = deliveryGoodsLists;
    }
    public void setDeliveryTotalSumLists(List<SummarizingEntity.DeliveryTotalSum> deliveryTotalSumLists) {
        this.deliveryTotalSumLists = deliveryTotalSumLists;
    }
    /**
     * It must be called before printEx, even with an empty list, because printEx and
     * printEx_CheXiao call size() on this list.
     */
    public void setDetailsQueryBillLists(List<SummarizingEntity.DetailsQueryBill> detailsQueryBillLists) {
        this.detailsQueryBillLists = detailsQueryBillLists;
    }
    public void setExchangeRecycleProducts(List<SummarizingEntity.ExchangeProduct> mExchangeRecycleProducts) {
        this.mExchangeRecycleProducts = mExchangeRecycleProducts;
    }
    public void setExchangeReturnProducts(List<SummarizingEntity.ExchangeProduct> mExchangeReturnProducts) {
        this.mExchangeReturnProducts = mExchangeReturnProducts;
    }
    public void setOrderTotalWeightLists(List<SummarizingEntity.OrderTotalWeight> orderTotalWeightLists) {
        this.orderTotalWeightLists = orderTotalWeightLists;
    }
    public void setOrdersLists(List<SummarizingEntity.DetailsQueryOrderGoods> ordersLists) {
        this.ordersLists = ordersLists;
    }
    public void setOrdersTotalSumLists(List<SummarizingEntity.OrderTotalSum> ordersTotalSumLists) {
        this.ordersTotalSumLists = ordersTotalSumLists;
    }
    public void setReceivableLists(List<SummarizingEntity.DetailsQueryReceivable> receivableLists) {
        this.receivableLists = receivableLists;
    }
    public void setReturnGoodsLists(List<SummarizingEntity.ReturnGoods> returnGoodsLists) {
        this.returnGoodsLists = returnGoodsLists;
    }
    public void setReturnTotalSumLists(List<SummarizingEntity.ReturnTotalSum> returnTotalSumLists) {
        this.returnTotalSumLists = returnTotalSumLists;
    }
    public void setReturnTotalWeightLists(List<SummarizingEntity.ReturnTotalWeight> returnTotalWeightLists) {
        this.returnTotalWeightLists = returnTotalWeightLists;
    }
    public void setSalesGoodsLists(List<SummarizingEntity.DetailsQuerySales> salesGoodsLists) {
        this.salesGoodsLists = salesGoodsLists;
    }
    public void setSalesTotalSumLists(List<SummarizingEntity.SalesTotalSum> salesTotalSumLists) {
        this.salesTotalSumLists = salesTotalSumLists;
    }
    public void setSalesTotalWeightLists(List<SummarizingEntity.SalesTotalWeight> salesTotalWeightLists) {
        this.salesTotalWeightLists = salesTotalWeightLists;
    }
    public void setTradeNoteLists(List<SummarizingEntity.DetailsQueryTradeNote> tradeNoteLists) {
        this.tradeNoteLists = tradeNoteLists;
    }
    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }
    public void sethCashAwardCardLists(List<SummarizingEntity.DetailsQueryCashAwardCardH> hCashAwardCardLists) {
        this.hCashAwardCardLists = hCashAwardCardLists;
    }
    public void setjCashAwardCardLists(List<SummarizingEntity.DetailsQueryCashAwardCardJ> jCashAwardCardLists) {
        this.jCashAwardCardLists = jCashAwardCardLists;
    }
    public void setkCashAwardCardLists(List<SummarizingEntity.DetailsQueryCashAwardCardK> kCashAwardCardLists) {
        this.kCashAwardCardLists = kCashAwardCardLists;
    }

    /**
     * Sets the list behind the offset fee table in printEx_CheXiao.
     */
    public void set冲抵费用List(List<SummarizingEntity.FeeItem> offsetFeeList) {
        this.offsetFeeList = offsetFeeList;
    }

    /**
     * Sets the list behind the non-offset fee table in printEx_CheXiao.
     */
    public void set非冲抵费用List(List<SummarizingEntity.FeeItem> nonOffsetFeeList) {
        this.nonOffsetFeeList = nonOffsetFeeList;
    }

    /**
     * Returns null, so this template supplies no print id.
     */
    @Override
    protected String getPrintId() {
        return null;
    }
}
