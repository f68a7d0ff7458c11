/*
 * Prints a sales slip for a vehicle sale from values a caller fills in through the setters.
 * printEx writes the header, operation and bill dates and the sales rep, then optional blocks for
 * returns, exchange-in, exchange-out, orders, sales, delivery and three kinds of award-card
 * redemption. printEx_CheXiao then adds the receivable, offset-fee, non-offset-fee and received
 * tables and the balance line. The customer block goes at the top or bottom depending on
 * CM01_LesseeCM, and the slip ends with printReceivedArea. A block prints only when its list or
 * map is non-null and non-empty. Amounts arrive as strings and are printed raw or formatted
 * through NumberUtils.getPrice, depending on the line.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import android.content.Context;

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
import net.fentalio.vsfa.v007v.print.VSfaBasePrintTemplateOuter;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class SaleHongChongPrintTemplate extends VSfaBasePrintTemplateOuter
{
    private Context mContext;
    private List<ShiShou> mShiShouList;//实收
    private List<YingShou> mYingShouList;//应收
    private List<Product> mDeliveryProductList;//配送商品单
    private String mM订货重量总计;//订货重量总计
    private String m订货金额总计;//订货金额总计
    private String mM退货重量总计;//退货重量总计
    private String m退货金额总计;//退货金额总计
    private List<Product> mSellProductList;//销售商品单
    private String mM销售重量合计;//销售重量合计
    private String m销售商品小计;//销售商品小计
    private String m销售折扣合计;//销售折扣合计
    private String m配送折扣合计;//配送折扣合计
    private String m配送商品小计;//配送商品小计
    private List<Product> mReserveProductList;//订货商品单
    private List<Product> mReturnSalesProductList;//退货商品单
    /**
     * Cash-redemption award cards; printEx_DuiJiang prints one row per card (name, card count, raw
     * TotalSum) and then the formatted m兑奖金额合计 total.
     */
    private List<AwardCard> mCashAwardCardList;
    /**
     * Goods-redemption cards grouped by a label key; printEx_DuiHuo prints each key as a
     * plain-text row followed by one row per card in that key's list.
     */
    private Map<String, List<AwardCard>> mProductAwardCardMap;
    /**
     * Same grouping as mProductAwardCardMap, but for redemptions that add money; its rows carry a
     * TotalPaySum column and the block ends with the m对币兑奖金额合计 total.
     */
    private Map<String, List<AwardCard>> mPaySumAwardCardMap;
    //===================================================================
    private List<Product> ExchangeRecycleProducts;//换货回收产品
    private List<Product> ExchangeReturnProducts;//换货退回产品
    //===================================================================
    private String mCustomerTel;
    /**
     * Printed either above the product blocks or after the money blocks, depending on
     * CM01_LesseeCM.isPrintCustomerInfoAtTop.
     */
    private String mCustomerName;
    /**
     * Read only through getOptPersonPhone, which normalizes it with valueOfNoNull before it is
     * printed.
     */
    private String mOptPersonPhone;
    private String mCompanyName;
    //===================================================================
    private String salePrivilege;
    private String orderGoodPrivilege;
    private String deliveryPrivilege;
    //===================================================================
    private String m实收现金;//收款合计
    /**
     * Signed balance string: zero or negative means the customer owes money, positive means
     * credit; see printEx_CheXiao.
     */
    private String m本次结余;//本次结余
    /**
     * Formatted with getPrice under the receivable table, but concatenated raw into the
     * flagged-build summary line.
     */
    private String m应收总计;//应收总计
    private String m兑奖金额合计;//兑奖金额合计
    /**
     * Exposed through the getM加币兑奖金额合计/setM加币兑奖金额合计 pair, which have a different name from the
     * field.
     */
    private String m对币兑奖金额合计;//加钱兑奖金额合计
    //=====================================================================
    private List<HongChongEntity.FeeItem> m冲抵费用List;
    /**
     * Formatted with getPrice as the total under the offset fee table.
     */
    private String m冲抵费用总计;
    //=====================================================================
    private List<HongChongEntity.FeeItem> m非冲抵费用List;
    private String m非冲抵费用合计;

    /**
     * Only stores the context; every value printed on the slip must be supplied through the
     * setters before printing.
     */
    public SaleHongChongPrintTemplate(Context mContext)
    {
        this.mContext = mContext;
    }

    public List<AwardCard> getCashAwardCardList() {
        return mCashAwardCardList;
    }

    public void setCashAwardCardList(List<AwardCard> mCashAwardCardList) {
        this.mCashAwardCardList = mCashAwardCardList;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String mCompanyName) {
        this.mCompanyName = mCompanyName;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public void setCustomerName(String mCustomerName) {
        this.mCustomerName = mCustomerName;
    }

    public String getCustomerTel() {
        return mCustomerTel;
    }

    public void setCustomerTel(String mCustomerTel) {
        this.mCustomerTel = mCustomerTel;
    }

    public String getDeliveryPrivilege() {
        return deliveryPrivilege;
    }

    public void setDeliveryPrivilege(String deliveryPrivilege) {
        this.deliveryPrivilege = deliveryPrivilege;
    }

    public List<Product> getDeliveryProductList() {
        return mDeliveryProductList;
    }

    public void setDeliveryProductList(List<Product> mDeliveryProductList) {
        this.mDeliveryProductList = mDeliveryProductList;
    }

    public List<Product> getExchangeRecycleProducts() {
        return ExchangeRecycleProducts;
    }

    public void setExchangeRecycleProducts(List<Product> exchangeRecycleProducts) {
        ExchangeRecycleProducts = exchangeRecycleProducts;
    }

    public List<Product> getExchangeReturnProducts() {
        return ExchangeReturnProducts;
    }

    public void setExchangeReturnProducts(List<Product> exchangeReturnProducts) {
        ExchangeReturnProducts = exchangeReturnProducts;
    }

    public String getM兑奖金额合计() {
        return m兑奖金额合计;
    }

    public void setM兑奖金额合计(String m兑奖金额合计) {
        this.m兑奖金额合计 = m兑奖金额合计;
    }

    public String getM加币兑奖金额合计() {
        return m对币兑奖金额合计;
    }

    public void setM加币兑奖金额合计(String m对币兑奖金额合计) {
        this.m对币兑奖金额合计 = m对币兑奖金额合计;
    }

    public String getM实收现金() {
        return m实收现金;
    }

    public void setM实收现金(String m实收现金) {
        this.m实收现金 = m实收现金;
    }

    public String getM应收总计() {
        return m应收总计;
    }

    public void setM应收总计(String m应收总计) {
        this.m应收总计 = m应收总计;
    }

    public String getM本次结余() {
        return m本次结余;
    }

    public void setM本次结余(String m本次结余) {
        this.m本次结余 = m本次结余;
    }

    public String getM订货重量总计() {
        return mM订货重量总计;
    }

    public void setM订货重量总计(String mM订货重量总计) {
        this.mM订货重量总计 = mM订货重量总计;
    }

    public String getM订货金额总计() {
        return m订货金额总计;
    }

    public void setM订货金额总计(String m订货金额总计) {
        this.m订货金额总计 = m订货金额总计;
    }

    public String getM退货重量总计() {
        return mM退货重量总计;
    }

    public void setM退货重量总计(String mM退货重量总计) {
        this.mM退货重量总计 = mM退货重量总计;
    }

    public String getM退货金额总计() {
        return m退货金额总计;
    }

    public void setM退货金额总计(String m退货金额总计) {
        this.m退货金额总计 = m退货金额总计;
    }

    public String getM配送商品小计() {
        return m配送商品小计;
    }

    public void setM配送商品小计(String m配送商品小计) {
        this.m配送商品小计 = m配送商品小计;
    }

    public String getM配送折扣合计() {
        return m配送折扣合计;
    }

    public void setM配送折扣合计(String m配送折扣合计) {
        this.m配送折扣合计 = m配送折扣合计;
    }

    public String getM销售商品小计() {
        return m销售商品小计;
    }

    public void setM销售商品小计(String m销售商品小计) {
        this.m销售商品小计 = m销售商品小计;
    }

    public String getM销售折扣合计() {
        return m销售折扣合计;
    }

    public void setM销售折扣合计(String m销售折扣合计) {
        this.m销售折扣合计 = m销售折扣合计;
    }

    public String getM销售重量合计() {
        return mM销售重量合计;
    }

    public void setM销售重量合计(String mM销售重量合计) {
        this.mM销售重量合计 = mM销售重量合计;
    }

    /**
     * The only getter that normalizes its value; the customer phone is normalized at the print
     * site instead.
     */
    public String getOptPersonPhone() {
        return TextUtils.valueOfNoNull(mOptPersonPhone);
    }

    public void setOptPersonPhone(String mOptPersonPhone) {
        this.mOptPersonPhone = mOptPersonPhone;
    }

    public String getOrderGoodPrivilege() {
        return orderGoodPrivilege;
    }

    public void setOrderGoodPrivilege(String orderGoodPrivilege) {
        this.orderGoodPrivilege = orderGoodPrivilege;
    }

    public Map<String, List<AwardCard>> getPaySumAwardCardMap() {
        return mPaySumAwardCardMap;
    }

    public void setPaySumAwardCardMap(Map<String, List<AwardCard>> mPaySumAwardCardMap) {
        this.mPaySumAwardCardMap = mPaySumAwardCardMap;
    }

    public Map<String, List<AwardCard>> getProductAwardCardMap() {
        return mProductAwardCardMap;
    }

    public void setProductAwardCardMap(Map<String, List<AwardCard>> mProductAwardCardMap) {
        this.mProductAwardCardMap = mProductAwardCardMap;
    }

    public List<Product> getReserveProductList() {
        return mReserveProductList;
    }

    public void setReserveProductList(List<Product> mReserveProductList) {
        this.mReserveProductList = mReserveProductList;
    }

    public List<Product> getReturnSalesProductList() {
        return mReturnSalesProductList;
    }

    public void setReturnSalesProductList(List<Product> mReturnSalesProductList) {
        this.mReturnSalesProductList = mReturnSalesProductList;
    }

    public String getSalePrivilege() {
        return salePrivilege;
    }

    public void setSalePrivilege(String salePrivilege) {
        this.salePrivilege = salePrivilege;
    }

    public List<Product> getSellProductList() {
        return mSellProductList;
    }

    public void setSellProductList(List<Product> mSellProductList) {
        this.mSellProductList = mSellProductList;
    }

    public List<ShiShou> getShiShouList() {
        return mShiShouList;
    }

    public void setShiShouList(List<ShiShou> mShiShouList) {
        this.mShiShouList = mShiShouList;
    }

    public List<YingShou> getYingShouList() {
        return mYingShouList;
    }

    public void setYingShouList(List<YingShou> mYingShouList) {
        this.mYingShouList = mYingShouList;
    }

    @Override
    public void printEx(IPrinter iPrinter) throws  Exception{
        printHeadInfo(iPrinter, TextUtils.getString(R.string.text_Sales_documents));
        iPrinter.printText(TextUtils.getString(R.string.text_OptDateTime) + getOptDateTime());//操作日期
        iPrinter.printText(TextUtils.getString(R.string.text_BillDateTime) + getBillDateTime());//单据日期
        if (CM01_LesseeCM.isPrintCustomerInfoAtTop()) {
            iPrinter.printText(TextUtils.getString(R.string.text_Sign_business) + getCustomerName());//签收商家
            iPrinter.printText(TextUtils.getString(R.string.text_Contact_number) + TextUtils.valueOfNoNull(getCustomerTel()));//联系电话
        }

        iPrinter.printText(TextUtils.getString(R.string.text_MakerPersonName)+getMakerPersonName());//业代姓名
        iPrinter.printText(TextUtils.getString(R.string.text_MakerPhoneNumber)+getOptPersonPhone());//业代手机
        // Section order on paper: returns, exchange-in, exchange-out, orders, sales, delivery,
        // cash awards, goods awards, then goods awards with added money.
        if (getReturnSalesProductList() != null && !getReturnSalesProductList().isEmpty())
        {
            printEx_TuiHuo(iPrinter);
        }
        if (getExchangeRecycleProducts() != null && !getExchangeRecycleProducts().isEmpty())
        {
            printEx_TiaoHuanRu(iPrinter);
        }
        if (getExchangeReturnProducts() != null && !getExchangeReturnProducts().isEmpty())
        {
            printEx_TiaoHuanChu(iPrinter);
        }
        if (getReserveProductList() != null && !getReserveProductList().isEmpty())
        {
            printEx_Ding(iPrinter);
        }
        if (getSellProductList() != null && !getSellProductList().isEmpty())
        {
            printEx_XiaoShou(iPrinter);
        }
        if (getDeliveryProductList() != null && !getDeliveryProductList().isEmpty())
        {
            printEx_PeiSong(iPrinter);
        }
        //兑现奖卡
        if (getCashAwardCardList() != null && !getCashAwardCardList().isEmpty())
        {
            printEx_DuiJiang(iPrinter);
        }
        //兑货
        if (getProductAwardCardMap() != null && !getProductAwardCardMap().isEmpty())
        {
            printEx_DuiHuo(iPrinter);
        }
        //加币兑货
        if (getPaySumAwardCardMap() !=null && !getPaySumAwardCardMap().isEmpty())
        {
            printEx_DuiHuoWithJiaQian(iPrinter);
        }

        // Both branches print the money blocks. The four flagged builds also add a bold rule and
        // one summary line: receivable total on the left, and on the right 收款合计 when isEnableV5 is
        // true or 实收合计 otherwise.
        if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS)
        {
            printEx_CheXiao(iPrinter);
            printBoldLine(iPrinter);
            iPrinter.printText(padLeftAndRight("应收合计:"+getM应收总计()
                    , (CM01_LesseeCM.isEnableV5() ? "收款合计:" : "实收合计:")+getM实收现金()));//应收合计:xx                    实收合计:xx
        }
        else {
            printEx_CheXiao(iPrinter);
        }

        // Complement of the top-of-slip check, so the customer name and phone appear either above
        // the products or here after a separator line.
        if (!CM01_LesseeCM.isPrintCustomerInfoAtTop()) {
            printLine(iPrinter);
            iPrinter.printText(TextUtils.getString(R.string.text_Sign_business) + getCustomerName());//签收商家
            iPrinter.printText(TextUtils.getString(R.string.text_Contact_number) + TextUtils.valueOfNoNull(getCustomerTel()));//联系电话
        }

        // Closing area from the base template, written after every other block.
        printReceivedArea(iPrinter);
    }


    /**
     * Prints up to four tables (receivable, offset fees, non-offset fees, received), each followed
     * by a right-aligned total, then the balance line. YingShou and ShiShou amounts are printed
     * raw, while fee Paymoney values go through valueOfNoNull and getPrice.
     */
    private void printEx_CheXiao(IPrinter iPrinter) throws  Exception{
        if (getYingShouList() != null && !getYingShouList().isEmpty()) {
            printHeaderLine(iPrinter, "应收");
            PrintTable table = new PrintTable(this);
            table.addRow("应收款项", "金额");
            for (YingShou item : getYingShouList()) {
                table.addRow(item.Type, item.Amount);
            }
            table.print(iPrinter);
            iPrinter.printText(SaleHongChongPrintTemplate.this.padLeftAndRight("", TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(getM应收总计())));
        }

        if (m冲抵费用List != null && !m冲抵费用List.isEmpty()) {
            // Only the header wording depends on isEnableV5; the table layout is the same in both
            // modes.
            printHeaderLine(iPrinter, CM01_LesseeCM.isEnableV5() ? "抵账费用" : "冲抵费用");
            PrintTable table = new PrintTable(this);
            table.addRow("费用款项", "金额");
            for (HongChongEntity.FeeItem item : m冲抵费用List) {
                table.addRow(item.FeeTypeName, NumberUtils.getPrice(TextUtils.valueOfNoNull(item.Paymoney)));
            }
            table.print(iPrinter);
            iPrinter.printText(SaleHongChongPrintTemplate.this.padLeftAndRight("", TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(m冲抵费用总计)));
        }

        if (m非冲抵费用List != null && !m非冲抵费用List.isEmpty()) {
            printHeaderLine(iPrinter, CM01_LesseeCM.isEnableV5() ? "非抵账费用" : "非冲抵费用");
            PrintTable table = new PrintTable(this);
            table.addRow("费用款项", "金额");
            for (HongChongEntity.FeeItem item : m非冲抵费用List) {
                table.addRow(item.FeeTypeName, NumberUtils.getPrice(TextUtils.valueOfNoNull(item.Paymoney)));
            }
            table.print(iPrinter);
            iPrinter.printText(SaleHongChongPrintTemplate.this.padLeftAndRight("", TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(m非冲抵费用合计)));
        }

        if (getShiShouList() != null && !getShiShouList().isEmpty()) {
            printHeaderLine(iPrinter, "实收");
            PrintTable table = new PrintTable(this);
            table.addRow("实收类型", "金额");
            for (ShiShou item : getShiShouList()) {
                table.addRow(item.Type, item.Amount);
            }
            table.print(iPrinter);
            iPrinter.printText(SaleHongChongPrintTemplate.this.padLeftAndRight("", TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(getM实收现金())));
        }
        // A blank balance prints nothing. Otherwise the string is parsed, and anything obj2double
        // cannot read becomes 0.0.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(getM本次结余())) {
            double 本次结余 = Utils.obj2double(getM本次结余(), 0.0);
            // Zero or less is printed as arrears with the sign flipped, for example "-12.5"
            // becomes 12.5 through getPrice. A value such as "30" prints as the original string,
            // unformatted. An unparsable string becomes 0.0 and prints as arrears of zero.
            if(本次结余<=0){
                iPrinter.printText(SaleHongChongPrintTemplate.this.padLeftAndRight("", VSfaI18N.getGlobalReplacedString(R.string.label_the_customer_arrearage) + NumberUtils.getPrice(本次结余*-1)));//本次结欠
            }else {
                iPrinter.printText(SaleHongChongPrintTemplate.this.padLeftAndRight("", VSfaI18N.getGlobalReplacedString(R.string.label_the_customer_balance) + getM本次结余()));//本次结余:
            }
        }
    }

    /**
     * Order table with price, quantity-plus-unit and amount. A product with bigProduct takes two
     * rows: its big-unit row carries the name, then a row with a blank name holds the base-unit
     * figures. productIndex counts products, not rows.
     */
    private void printEx_Ding(IPrinter iPrinter) throws  Exception{
        printHeaderLine(iPrinter,"订货");
        PrintTable table = new PrintTable(this);
        table.addRow("产品","单价","数量","金额");
        int productIndex = 0;
        for (Product item : getReserveProductList()) {
            Product item2 = item.bigProduct;
            // Example: [A with bigProduct, B with Count "3", C with blank Count] prints "1.A" plus
            // an unnamed row, then "2.B". C is logged through LogEx.w and skipped without using up
            // an index. With bigProduct set, the item's own Count is not checked.
            if (item2 != null) {
                productIndex++;
                table.addRow(item.getDisplayName(productIndex),NumberUtils.getPrice(item2.Price),item2.Count+item2.Unit,NumberUtils.getPrice(item2.Amount));
                table.addRow("",NumberUtils.getPrice(item.Price),item.Count+item.Unit,NumberUtils.getPrice(item.Amount));
            } else {
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(item.Count)) {
                    productIndex++;
                    table.addRow(item.getDisplayName(productIndex), NumberUtils.getPrice(item.Price), item.Count + item.Unit, NumberUtils.getPrice(item.Amount));
                }else{
                    LogEx.w(getClass().getSimpleName(), "订货", item);
                }
            }
        }
        table.print(iPrinter);
        // The empty branch makes the discount line print only when an order discount is set.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getOrderGoodPrivilege())) {
        }else {
            iPrinter.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Order_discount) + NumberUtils.getPrice(getOrderGoodPrivilege()))); //订货优惠
        }
        // When a total weight is present, the total line splits into weight on the left and amount
        // on the right; otherwise only the amount is printed, on the right.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getM订货重量总计())) {
            iPrinter.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM订货金额总计()));
        }else {
            iPrinter.printText(padLeftAndRight("合计重量:" + getM订货重量总计(), TextUtils.getString(R.string.text_Total) + getM订货金额总计()));
        }
    }


    /**
     * Rows follow the key order of whatever Map the caller supplied, with each card listing
     * product name, card count, and product count plus unit.
     */
    private void printEx_DuiHuo(IPrinter iPrinter) throws  Exception{
        printHeaderLine(iPrinter,"兑货奖卡");
        PrintTable table = new PrintTable(this);
        table.addRow("奖卡","奖卡数","兑货数");
        for (String key : getProductAwardCardMap().keySet()){
            table.addPlainTextRow(key);
            // Each key's list is fetched inside the loop, so a key mapped to null would fail the
            // for-each here.
            for (AwardCard awardCard : getProductAwardCardMap().get(key)){
                table.addRow(awardCard.ProductName,awardCard.AwardCardNum,awardCard.ProductNum+awardCard.ProductUnit);
            }
        }
        table.print(iPrinter);
    }

    /**
     * Same grouping as printEx_DuiHuo, with an extra column: TotalPaySum, a double formatted by
     * getPrice.
     */
    private void printEx_DuiHuoWithJiaQian(IPrinter iPrinter) throws  Exception{
        printHeaderLine(iPrinter,"加币兑货奖卡");
        PrintTable table = new PrintTable(this);
        table.addRow("奖卡","奖卡数","兑货数","金额");
        for (String key : getPaySumAwardCardMap().keySet()){
            table.addPlainTextRow(key);
            for (AwardCard awardCard : getPaySumAwardCardMap().get(key)){
                table.addRow(awardCard.ProductName,awardCard.AwardCardNum,awardCard.ProductNum+awardCard.ProductUnit,NumberUtils.getPrice(awardCard.TotalPaySum));
            }
        }
        table.print(iPrinter);

        iPrinter.printText(SaleHongChongPrintTemplate.this.padLeftAndRight("", TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(getM加币兑奖金额合计())));

    }

    /**
     * Card rows show TotalSum unformatted, while the closing total goes through getPrice.
     */
    private void printEx_DuiJiang(IPrinter iPrinter) throws  Exception{
        printHeaderLine(iPrinter,"兑现奖卡");
        PrintTable table = new PrintTable(this);
        table.addRow("奖卡","奖卡数","兑换金额");
        for (AwardCard item : getCashAwardCardList()){
            table.addRow(item.AwardCardName,item.AwardCardNum,item.TotalSum);
        }
        table.print(iPrinter);

        iPrinter.printText(SaleHongChongPrintTemplate.this.padLeftAndRight("", TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(getM兑奖金额合计())));
    }


    /**
     * Delivery table without a price column, pairing big-unit and base-unit rows and skipping
     * blank counts as printEx_Ding does. Its total line prints m配送商品小计 raw.
     */
    private void printEx_PeiSong(IPrinter iPrinter) throws  Exception{
        printHeaderLine(iPrinter,"配送");
        PrintTable table = new PrintTable(this);
        table.addRow("产品","数量","金额");
        int productIndex = 0;
        for (Product item : getDeliveryProductList()) {
            Product item2 = item.bigProduct;
            if (item2 != null) {
                productIndex++;
                table.addRow(item.getDisplayName(productIndex),item2.Count+item2.Unit,NumberUtils.getPrice(item2.Amount));
                table.addRow("",item.Count+item.Unit,NumberUtils.getPrice(item.Amount));
            } else {
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(item.Count)) {
                    productIndex++;
                    table.addRow(item.getDisplayName(productIndex),item.Count+item.Unit,NumberUtils.getPrice(item.Amount));
                }else{
                    LogEx.w(getClass().getSimpleName(), "配送", item);
                }
            }
        }
        table.print(iPrinter);
        // Delivery discount line only when one is set.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getDeliveryPrivilege())) {
        }else {
            iPrinter.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Distribution_preference) + NumberUtils.getPrice(getDeliveryPrivilege()))); //配送优惠
        }
        iPrinter.printText(SaleHongChongPrintTemplate.this.padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM配送商品小计()));
    }



    /**
     * Every exchanged-out product is numbered and printed, including those with a blank Count;
     * Count is printed without Unit.
     */
    private void printEx_TiaoHuanChu(IPrinter iPrinter) throws  Exception{
        printHeaderLine(iPrinter,"调换货换出产品");
        PrintTable table = new PrintTable(this);
        table.addRow("产品","状态","数量");
        int productIndex = 0;
        for (Product item : getExchangeReturnProducts()){
            productIndex++;
            table.addRow(item.getDisplayName(productIndex),item.Satus,item.Count);
        }
        table.print(iPrinter);
    }


    /**
     * Mirror of printEx_TiaoHuanChu for the recycled products.
     */
    private void printEx_TiaoHuanRu(IPrinter iPrinter) throws  Exception{
        printHeaderLine(iPrinter,"调换货回收产品");
        PrintTable table = new PrintTable(this);
        table.addRow("产品","状态","数量");
        int productIndex = 0;
        for (Product item : getExchangeRecycleProducts()){
            productIndex++;
            table.addRow(item.getDisplayName(productIndex),item.Satus,item.Count);
        }
        table.print(iPrinter);
    }

    /**
     * Return table with status, price, quantity and amount. In the paired case the first row takes
     * its status and figures from bigProduct, and the second row from the item itself.
     */
    private void printEx_TuiHuo(IPrinter iPrinter) throws  Exception{
        printHeaderLine(iPrinter,"退货");
        PrintTable table = new PrintTable(this);
        table.addRow("产品","状态","单价","数量","金额");
        int productIndex = 0;
        for (Product item : getReturnSalesProductList()) {
            Product item2 = item.bigProduct;
            if (item2 != null) {
                productIndex++;
                table.addRow(item.getDisplayName(productIndex),item2.Satus,NumberUtils.getPrice(item2.Price),item2.Count+item2.Unit,NumberUtils.getPrice(item2.Amount));
                table.addRow("",item.Satus,NumberUtils.getPrice(item.Price),item.Count+item.Unit,NumberUtils.getPrice(item.Amount));
            } else {
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(item.Count)) {
                    productIndex++;
                    table.addRow(item.getDisplayName(productIndex),item.Satus,NumberUtils.getPrice(item.Price),item.Count+item.Unit,NumberUtils.getPrice(item.Amount));
                }else{
                    LogEx.w(getClass().getSimpleName(), "退货", item);
                }
            }
        }
        table.print(iPrinter);
        // Same weight/amount total layout as the order table, using the return totals.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getM退货重量总计())) {
            iPrinter.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM退货金额总计()));
        }else {
            iPrinter.printText(padLeftAndRight("合计重量:" + getM退货重量总计(), TextUtils.getString(R.string.text_Total) + getM退货金额总计()));
        }
    }

    /**
     * Sales table, built like the return table, followed by an optional sales discount line and a
     * total from m销售商品小计 with optional weight.
     */
    private void printEx_XiaoShou(IPrinter iPrinter) throws  Exception{
        printHeaderLine(iPrinter,"销售");
        PrintTable table = new PrintTable(this);
        table.addRow("产品","状态","单价","数量","金额");
        int productIndex = 0;
        for (Product item : getSellProductList()) {
            Product item2 = item.bigProduct;
            if (item2 != null) {
                productIndex++;
                table.addRow(item.getDisplayName(productIndex),item2.Satus,NumberUtils.getPrice(item2.Price),item2.Count+item2.Unit,NumberUtils.getPrice(item2.Amount));
                table.addRow("",item.Satus,NumberUtils.getPrice(item.Price),item.Count+item.Unit,NumberUtils.getPrice(item.Amount));
            } else {
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(item.Count)) {
                    productIndex++;
                    table.addRow(item.getDisplayName(productIndex),item.Satus,NumberUtils.getPrice(item.Price),item.Count+item.Unit,NumberUtils.getPrice(item.Amount));
                }else{
                    LogEx.w(getClass().getSimpleName(), "销售", item);
                }
            }
        }
        table.print(iPrinter);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getSalePrivilege())) {
        }else {
            iPrinter.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Sales_discount) + NumberUtils.getPrice(getSalePrivilege())));//销售优惠
        }

        if (TextUtils.isEmptyOrOnlyWhiteSpace(getM销售重量合计())) {
            iPrinter.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM销售商品小计()));
        }else {
            iPrinter.printText(padLeftAndRight("合计重量:" + getM销售重量合计(), TextUtils.getString(R.string.text_Total) + getM销售商品小计()));
        }
    }

    @Override
    protected String getPrintId() {
        return null;
    }

    /**
     * 冲抵费用明细
     */
    public void set冲抵费用List(List<HongChongEntity.FeeItem> m冲抵费用List) {
        this.m冲抵费用List = m冲抵费用List;
    }

    public void set冲抵费用总计(String m冲抵费用总计) {
        this.m冲抵费用总计 = m冲抵费用总计;
    }

    /**
     * 非冲抵费用明细
     */
    public void set非冲抵费用List(List<HongChongEntity.FeeItem> m非冲抵费用List) {
        this.m非冲抵费用List = m非冲抵费用List;
    }

    public void set非冲抵费用合计(String m非冲抵费用合计) {
        this.m非冲抵费用合计 = m非冲抵费用合计;
    }

    /**实收*/
    public static class ShiShou
    {
        /**实收类型*/
        public String Type;
        /**支付类型*/
        public String PayType;
        /**金额*/
        public String Amount;
    }
    
    /**应收*/
    public static class YingShou
    {
        /**应收类型*/
        public String Type;
        /**金额*/
        public String Amount;
    }

    public static class Product
    {
        /**产品名称*/
        public String Name;

        /**
         * Example: index 2 and Name "Cola" give "2.Cola" when CM01_LesseeCM.isPrintListItemIndex
         * is true, else "Cola". A null Name concatenates as "null" only in the indexed form.
         */
        public String getDisplayName(int index) {
            if(CM01_LesseeCM.isPrintListItemIndex()) {
                return index + "." + Name;
            }else{
                return Name;
            }
        }

        /**单位*/
        public String Unit;
        /**单价*/
        public String Price;
        /**数量*/
        public String Count;
        /**计划数量*/
        public String PlanCount;
        /**金额*/
        public String Amount;
        /**状态*/
        public String Satus;
        /**大单位产品*/
        public Product bigProduct;
    }

    /**
     * Different slip sections read different fields: the goods tables use ProductName,
     * AwardCardNum, ProductNum and ProductUnit, and the cash table uses AwardCardName,
     * AwardCardNum and TotalSum.
     */
    public static class AwardCard
    {
        public String ProductName;
        /**商品数量*/
        public String ProductNum;
        /**商品单位*/
        public String ProductUnit;

        public String AwardCardName;
        public String AwardCardNum;

        public String TotalSum;

        /**
         * The only numeric field; it is formatted with getPrice rather than printed as a string.
         */
        public double TotalPaySum;
    }

}
