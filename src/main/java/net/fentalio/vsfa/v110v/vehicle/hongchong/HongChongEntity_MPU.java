/*
 * Defines the same kinds of customer detail records as HongChongEntity, but each product line
 * lists its quantities as a ProductUnits list instead of fixed big and small fields, and stock
 * status fields are spelled StockStatus. Logic is limited to three getters: ExchangeProduct joins
 * its unit counts into text, the J card returns its serial total or falls back to a count, and
 * sales lines map a status code to a label. FeeItem also gains constructors for building fees in
 * code.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class HongChongEntity_MPU extends BaseEntity {

    /**
     * 客户信息
     */
    public static class HongChongInfoData {
        public String TID;
        public String CustomerInfoName;
        public String StartDateTime;
        public double PaidMoney;
    }

    /**
     * 主车车牌
     */
    public static class VehicleNumber {
        public String VehicleNumber;
    }

    /**
     * 兑换商品
     */
    public static class ExchangeProduct {
        public String ProductName;
        public String StockStatusName;
        public String StockStatus;
        /**
         * Each entry holds one unit's count and name as text; getCountText reads only Count and
         * ProductUnit from it.
         */
        public List<ProductUnits> Units;

        /**
         * Walks Units in list order and, for each unit whose count is above zero, appends the
         * count, a space and the unit name; units at zero or below add nothing, so an all-zero
         * list yields an empty string.
         */
        public String getCountText() {
            StringBuilder builder = new StringBuilder();
            // The null check keeps the for-each loop from throwing when Units was never filled.
            if(Units != null && Units.size() > 0){
                for (ProductUnits units : Units) {
                    if (Utils.obj2int(units.Count, 0) > 0) {
                        builder.append(NumberUtils.getInt(units.Count));
                        builder.append(" ");
                        builder.append(TextUtils.valueOfNoNull(units.ProductUnit));
                    }
                }
            }
            return builder.toString();
        }
    }

    /**
     * 退货商品
     */
    public static class ReturnGoods {
        public String ProductName;
        public String ReturnTypeDesc;
        public String StockStatusName;
        public List<ProductUnits> Units;
    }

    /**
     * 返现金额
     */
    public static class CashAwardMoney {
        public double CashAwardMoney;
    }

    /**
     * 退总重
     */
    public static class ReturnTotalWeight {
        public String TotalWeight;
    }

    /**
     * 退货总额
     */
    public static class ReturnTotalSum {
        public double ReturnTotalSum;
    }

    /**
     * 订发总重
     */
    public static class OrderTotalWeight {
        public String TotalWeight;
    }

    /**
     * 订单总额
     */
    public static class OrderTotalSum {
        public double Privilege;
        public double OrderTotalSum;
    }

    /**
     * 订发总额
     */
    public static class DeliveryTotalSum {
        public double Privilege;
        public double deliveryTotalSum;
    }

    /**
     * 销售总重
     */
    public static class SalesTotalWeight {
        public String TotalWeight;
    }

    /**
     * 销售总额
     */
    public static class SalesTotalSum {
        public double Privilege;
        public double salesTotalSum;
    }

    /**
     * 账单
     */
    public static class DetailsQueryBill {//账单
        public double CurrentArrears;
        public double Privilege;
        public double NoChargeAgainstSum;
        public double ChargeAgainstSum;
        public double ReceivableMoney;
        public double PaidMoney;
    }

    /**
     * 交易结款
     */
    public static class DetailsQueryTradeNote {
        public String CashTypeDesc;
        public double TradeSum;
        public String ModuleKey;
    }

    /**
     * 应收款详情
     */
    public static class DetailsQueryReceivable {//应收款详情
        public String CashCategoryDesc;
        public double TradeSum;
    }

    /**
     * 返现卡K
     */
    public static class DetailsQueryCashAwardCardK {
        public String AwardCardName;
        public int AwardCardNum;//数量
        public double TotalSum;//总序列号
        public String Count;//数量文本
        public String ProductName;
    }

    /**
     * 返现卡J
     */
    public static class DetailsQueryCashAwardCardJ {
        public String AwardCardName;
        public int AwardCardNum;//数量

        /**
         * Private, like Count below, so other code gets a value only through getTotalSum.
         */
        private String TotalSum;//总序列号

        private String Count;//商品总数
        public String AwardCardTypeDesc;

        /**
         * Returns TotalSum when isNotEmptyAndNotOnlyWhiteSpace accepts it, otherwise Count, which
         * may itself be null if it was never set.
         */
        public String getTotalSum() {
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(TotalSum)){
                return TotalSum;//如果有总序列号，则返回总序列号
            }
            return Count;//否则返回商品总数
        }
    }

    /**
     * 返现卡H
     */
    public static class DetailsQueryCashAwardCardH {
        public String AwardCardName;
        public int AwardCardNum;//数量
        public String Count;//数量文本
        public String AwardCardTypeDesc;//商品类型
        public String ProductName;
    }

    /**
     * 订单详情
     */
    public static class DetailsQueryOrderGoods {//订单详情
        public String ProductName;
        public String UseTypeDesc;
        public String StockStatusName;
        /**
         * Order lines carry their per-unit quantities, weights and prices in this list rather than
         * in fixed fields.
         */
        public List<ProductUnits> Units;
    }

    /**
     * 销售详情
     */
    public static class DetailsQuerySales {

        public String ProductName;
        public String Manufacture;
        public String UseTypeDesc;
        public String StockStatusName;
        public List<ProductUnits> Units;

        /**
         * Status code under the spelling Stauts; getStatusName is what turns it into display text.
         */
        public String Stauts;

        /**
         * Maps "1" to the approved label and "0" to the pending label; any other value gives an
         * empty string, null included, because calling equals on the literal returns false for
         * null.
         */
        public CharSequence getStatusName(){
            if ("1".equals(Stauts)) {
                return "审核通过";
            } else if ("0".equals(Stauts)) {
                return "待审核";
            }else{
                return "";
            }
        }
    }

    /**
     * 产品单位
     */
    public static class ProductUnits{
        /**
         * Every unit value, Count and Price included, is text; getCountText passes Count through
         * obj2int before using it.
         */
        public String ProductUnit;
        public String Count;
        public String Weight;
        public String Amount;
        public String BarCode;
        public String Price;
    }

    /**
     * 费用
     */
    public static class FeeItem {
        public String FeeTypeName;
        public String Paymoney;

        /**
         * Declared explicitly because adding the two-argument constructor removes Java's implicit
         * no-argument one, so new FeeItem() stays available.
         */
        public FeeItem() {
        }

        /**
         * Sets both fields as given, with no check on null or on the number format of paymoney.
         */
        public FeeItem(String feeTypeName, String paymoney) {
            FeeTypeName = feeTypeName;
            Paymoney = paymoney;
        }
    }
}
