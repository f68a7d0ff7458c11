/*
 * Declares plain data holders for a vehicle summary: total amounts and weights for the order (领用),
 * unloading (卸货) and return (退货) sections, product rows for each section, cash-award-card rows of
 * three kinds, fee and payment rows, and a bill breakdown. Every nested class is a static bag of
 * public fields with no constructor or validation. The only behavior is Product.getDisplayName,
 * which each product row class inherits, so every row that extends Product formats its name the
 * same way.
 */
package net.fentalio.vsfa.v110v.vehicle.summarizing;

import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

@SuppressWarnings("unused")
public class SummarizingEntity {

    public static class VehicleNumber//车牌号
    {
        public String VehicleNumber;
    }

    public static class CashAwardMoney//返款：
    {
        public double CashAwardMoney;
    }

    public static class Product
    {
        public String ProductName;

        /**
         * Builds the label for a row at position i. When the lessee setting for printing list
         * indexes is on, i and a dot prefix the name, so i = 3 with ProductName "Milk" gives
         * "3.Milk"; otherwise the bare name comes back. If ProductName is null, the prefixed form
         * yields "3.null" while the plain form returns null.
         */
        public String getDisplayName(int i){
            if(CM01_LesseeCM.isPrintListItemIndex()){
                return i+"."+ProductName;
            } else{
                return ProductName;
            }
        }
    }

    public static class DeliveryTotalSum {
        public double deliveryTotalSum;
        public double Privilege;
    }

    public static class DetailsQueryTradeNote {
        public String CashTypeDesc;
        public double TradeSum;
    }

    public static class DetailsQueryReceivable {
        public String CashCategoryDesc;
        public double TradeSum;
    }

    public static class FeeItem{
        public String FeeTypeName;
        /**
         * Unlike the other money fields in this class, the paid amount is held as a String, so
         * readers must parse it before doing arithmetic.
         */
        public String Paymoney;
    }

    // 领用

    public static class OrderTotalWeight //领用：
    {
        /**
         * Weights are kept as text, not numbers, in all three total-weight holders.
         */
        public String TotalWeight;
    }

    public static class OrderTotalSum//领用：
    {
        public double OrderTotalSum;
        public double Privilege;
    }

    public static class DetailsQueryOrderGoods extends Product{
        public String CountText;//单位
        public String Weight;//重量
        public String UseTypeDesc;//用途
        public double SalesMoney;//领用：
    }

    // 卸货

    public static class SalesTotalWeight //卸货：
    {
        public String TotalWeight;
    }

    public static class SalesTotalSum//卸货：：
    {
        public double salesTotalSum;
        public double Privilege;
    }

    public static class DetailsQuerySales extends Product{
        public String CountText;//单位
        public String Weight;//重量
        /**
         * Spelled StockSatusName here and in ReturnGoods and ExchangeProduct, while the classes in
         * SummarizingEntity_MPU use StockStatusName; code reading either class must use that
         * class's own spelling.
         */
        public String StockSatusName;// 库存状态
        public String UseTypeDesc; // 用途
        public double SalesMoney;//金额
    }

    public static class DetailsQueryCashAwardCardK {//返现卡活动以金额记录(K)
        public String ProductName;//产品名称
        public String AwardCardName;//奖励卡名称(活动名称)
        public String Count;// 数量
        public int AwardCardNum;//返现卡数量
        public double TotalSum;//总金额
    }

    public static class DetailsQueryCashAwardCardJ {//返现卡活动以规则记录(J)
        public String AwardCardTypeDesc;//领卡类型描述
        public String AwardCardName;//奖励卡名称(活动名称)
        public String TotalSum;// 满足份数或金额
        public int AwardCardNum;//返现卡数量
    }

    public static class DetailsQueryCashAwardCardH {//返样卡活动以数量记录(H)
        public String ProductName;//产品名称
        public String AwardCardName;//奖励卡名称(活动名称)
        public String Count;// 满足份数或金额
        public int AwardCardNum;//返现卡数量（返样数量描述）
    }

    public static class ReturnGoods extends Product{
        public String CountText;//单位
        public String Weight;//重量
        public double ReturnMoney;//金额
        public String ReturnTypeDesc;//退货类型
        public String StockSatusName;// 库存状态
    }

    public static class ExchangeProduct extends Product {
        public String CountText;//单位
        public String StockSatus;
        public String StockSatusName;// 库存状态
    }

    public static class ReturnTotalWeight //退货：
    {
        public String TotalWeight;
    }

    public static class ReturnTotalSum//退货：：
    {
        public double ReturnTotalSum;
    }

    /**
     * 现收帐款
     */
    public static class DetailsQueryBill {
        /*
        ReceivableMoney：应收金额
        PaidMoney：实收金额
        Privilege：减免
        ChargeAgainstSum：当次冲账
        NoChargeAgainstSum:非当次冲账
        CurrentArrears：结余，负数为欠款，正数为余款
        * */
        public double ReceivableMoney;
        public double PaidMoney;
        public double Privilege;
        public double ChargeAgainstSum;
        public double NoChargeAgainstSum;
        public double CurrentArrears;
    }
    /**
     * 付款事务DetailsQueryTradeNote
     */
    /**
     * 其它收入(暂时无法记录在"事务"中的金额)DetailsQueryReceivable
     */
}
