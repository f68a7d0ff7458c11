/*
 * Carries the summary for one vehicle as strings only. It holds the totals for the delivery,
 * order, unloading and return sections, the cash award amount, the plate number, and one
 * DetailsQuery text field per section. Those sections include fee charge-offs, trade notes, other
 * income, the bill, replacement in and out, and the three award-card kinds. Numbers arrive as
 * text, so readers parse them before use.
 */
package net.fentalio.vsfa.v110v.vehicle.summarizing;

import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;

public class SummarizingInfoDetail extends AsyncBaseEntity<SummarizingInfoDetail> {

    public String DeliveryTotalSum;

    public String OrderTotalWeight;
    public String OrderTotalSum;

    public String salesTotalWeight;
    public String salesTotalSum;

    public String ReturnTotalWeight;
    public String ReturnTotalSum;

    public String CashAwardMoney;

    public String VehicleNumber;

    /**
     * Most DetailsQuery fields share their names with row classes in SummarizingEntity, such as
     * DetailsQueryOrderGoods and DetailsQueryBill.
     */
    public String DetailsQueryDelivery;//配车：（DeliveryTotalSum,Privilege|同上）
    public String DetailsQueryOrderGoods;//领用：（OrderTotalSum,Privilege|商品名称对象1(ProductName,CountText,Weight,UseTypeDesc|SalesMoney),商品名称对象2）
    public String DetailsQuerySales;//卸货：（salesTotalSum,Privilege|商品名称对象1(ProductName,CountText,Weight,UseTypeDesc|,StockSatusName|SalesMoney),商品名称对象2）
    public String DetailsQueryReturn;//(ReturnTotalSum|商品名称对象1(ProductName,CountText,StockSatusName|Weight,ReturnMoney,ReturnTypeDesc),商品名称对象2）
    public String DetailsQueryNoChargeAgainstFinanceFee;
    public String DetailsQueryChargeAgainstFinanceFee;
    public String DetailsQueryTradeNote;//付款事务收款金额(CashTypeDesc| TradeSum:其它,废品)
    public String DetailsQueryReceivable;//其它收入收款金额(CashCategoryDesc| TradeSum:其它,废品)
    public String DetailsQueryBill;//现收帐款：（ReceivableMoney|ChargeAgainstSum|NoChargeAgainstSum|CurrentArrears|PaidMoney|Privilege）
    public String DetailsQueryReplaceInDetail;
    public String DetailsQueryReplaceOutDetail;
    public String DetailsQueryCashAwardCardK;
    public String DetailsQueryCashAwardCardJ;
    public String DetailsQueryCashAwardCardH;
}
