/*
 * Collects plain record types for one customer's details: header, stock panel, vehicle plate,
 * product lines for exchange, return, order and sales, totals, bill figures, cash award cards and
 * fees. Apart from ExchangeProduct, which turns its big and small pack counts into one display
 * string, every type only holds public fields. Product lines keep quantities, weights, prices and
 * money as text, while most sums and bill figures are doubles.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * Serves as a holder for the nested static types, which need no instance of it to be created; it
 * adds no fields of its own to BaseEntity.
 */
public class HongChongEntity extends BaseEntity {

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
     * 客户信息-操作演示数据
     */
    public static class HongChongInfoFakeData extends HongChongInfoData {
    }

    /**
     * 备货信息
     */
    public static class HongChongInfoPanel extends AsyncBaseEntity<HongChongInfoPanel> {
        /**
         * The panel's only own field; AsyncBaseEntity, typed with this panel class itself,
         * supplies the rest.
         */
        public String ListDate;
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
        public String StockSatusName;
        public String StockSatus;
        public String BigPackNum;
        public String BigPack;
        public String SmallPackNum;
        public String SmallPack;

        /**
         * Appends a big-unit part, then a small-unit part, each as count, space, unit name. With
         * both counts positive the text is the big count, a space, BigPack, a space, the small
         * count, a space, SmallPack; if neither count is above zero the result is empty.
         */
        public String getCountText() {
            StringBuilder builder = new StringBuilder();
            // A part is written only when obj2int, given 0 as its fallback, yields a count above
            // zero.
            if (Utils.obj2int(BigPackNum, 0) > 0) {
                builder.append(NumberUtils.getInt(BigPackNum));
                builder.append(" ");
                builder.append(TextUtils.valueOfNoNull(BigPack));
                // This space separates the big part from the small part; when the small part is
                // skipped it stays at the end of the result.
                builder.append(" ");
            }
            if (Utils.obj2int(SmallPackNum, 0) > 0) {
                builder.append(NumberUtils.getInt(SmallPackNum));
                builder.append(" ");
                builder.append(TextUtils.valueOfNoNull(SmallPack));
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
        public String StockSatusName;

        /**
         * Returned quantities are kept per unit level: big and small each carry count, unit name,
         * weight, price and money, all as text, with no calculation between them here.
         */
        public String BigPackNum;
        public String BigPack;
        public String BigWeight;
        public String BigPrice;
        public String BigMoney;

        public String SmallPackNum;
        public String SmallPack;
        public String SmallWeight;
        public String SmallPrice;
        public String SmallMoney;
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
        /**
         * Starts in lower case, unlike OrderTotalSum; code reading or filling it must use this
         * exact spelling, as with salesTotalSum below.
         */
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
        /**
         * A double here, while the J card variant keeps TotalSum as a String, so values from the
         * two types are not handled the same way.
         */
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
        public String TotalSum;//总序列号
        public String AwardCardTypeDesc;
    }

    /**
     * 返现卡H
     */
    public static class DetailsQueryCashAwardCardH {
        public String AwardCardName;
        public int AwardCardNum;
        public String Count;//数量文本
        public String ProductName;
    }

    /**
     * 订单详情
     */
    public static class DetailsQueryOrderGoods {//订单详情
        public String ProductName;

        /**
         * Order lines use the same big and small per-unit text fields as returned goods, with
         * UseTypeDesc in place of a return type.
         */
        public String BigPackNum;
        public String BigPack;
        public String BigWeight;
        public String BigPrice;
        public String BigMoney;

        public String SmallPackNum;
        public String SmallPack;
        public String SmallWeight;
        public String SmallPrice;
        public String SmallMoney;
        public String UseTypeDesc;
    }

    /**
     * 销售详情
     */
    public static class DetailsQuerySales {

        public String ProductName;
        public String UseTypeDesc;
        public String StockSatusName;

        public String BigPackNum;
        public String BigPack;
        public String BigWeight;
        public String BigPrice;
        public String BigMoney;

        public String SmallPackNum;
        public String SmallPack;
        public String SmallWeight;
        public String SmallPrice;
        public String SmallMoney;
    }

    /**
     * 费用
     */
    public static class FeeItem {
        public String FeeTypeName;
        /**
         * The fee amount is text, unlike the double sums elsewhere in this class.
         */
        public String Paymoney;
    }
}
