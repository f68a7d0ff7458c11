/*
 * Holds the same summary data shapes as SummarizingEntity for the multi-unit product mode: section
 * totals and weights, product rows that inherit an index-aware display name from Product,
 * award-card rows, fee rows and the bill breakdown. Nearly every class is a set of public fields
 * only. The award card J row is the exception: its amount and count are private and read through
 * getTotalSum, which falls back from one to the other. Product rows here name their stock status
 * field StockStatusName.
 */
package net.fentalio.vsfa.v110v.vehicle.summarizing;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

//多商品单位模式
@SuppressWarnings("unused")
public class SummarizingEntity_MPU {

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
         * Prefixes the row number when the lessee's list-index print setting is on, so i = 2 and
         * ProductName "Rice" give "2.Rice". With the setting off the name is returned as is,
         * including null.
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
        public String Paymoney;
    }

    // 领用

    public static class OrderTotalWeight //领用：
    {
        public String TotalWeight;
    }

    public static class OrderTotalSum//领用：
    {
        public double OrderTotalSum;
        public double Privilege;
    }

    /**
     * Extends Product, so a row's display name comes from getDisplayName with the list position
     * passed in by the caller.
     */
    public static class DetailsQueryOrderGoods extends Product {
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
         * Named StockStatusName here, unlike StockSatusName in SummarizingEntity, so code that
         * names this field cannot be shared between the two sets of classes.
         */
        public String StockStatusName;// 库存状态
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
        /**
         * Private, together with Count below, so callers reach the value only through getTotalSum.
         */
        private String TotalSum;// 满足份数或金额
        /**
         * Returns TotalSum when it has at least one non-whitespace character, and Count otherwise;
         * for example TotalSum "  " with Count "5" yields "5". When both are blank, Count is
         * returned unchanged, which can be null or empty.
         */
        public String getTotalSum(){
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(TotalSum)) return TotalSum;
            return Count;
        }
        private String Count;// 满足份数或金额
        public int AwardCardNum;//返现卡数量
    }

    public static class DetailsQueryCashAwardCardH {//返样卡活动以数量记录(H)
        public String ProductName;//产品名称
        public String AwardCardName;//奖励卡名称(活动名称)
        public String Count;// 满足份数或金额
        public int AwardCardNum;//返现卡数量（返样数量描述）
    }

    public static class ReturnGoods extends Product {
        public String CountText;//单位
        public String Weight;//重量
        public double ReturnMoney;//金额
        public String ReturnTypeDesc;//退货类型
        public String StockStatusName;// 库存状态
    }

    public static class ExchangeProduct extends Product {
        public String CountText;//单位
        public String StockStatus;
        public String StockStatusName;// 库存状态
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
