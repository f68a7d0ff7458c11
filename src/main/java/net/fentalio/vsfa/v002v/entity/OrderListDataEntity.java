/*
 * Holds one page of an order list result: the total number of matches, the page limit, the orders
 * on this page, and the label and link for an optional action button. Each order has getters for
 * customer, dealer, staff, date, status and amount. Two helpers turn coded fields into display
 * values: the order source name and whether to show the action button.
 */
package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.utils.TextUtils;

public class OrderListDataEntity {
    private int Total;       //(符合条件总数)
    /**
     * No setter is present, and the getter returns this list as stored without supplying an empty
     * one.
     */
    private List<Orders> Orders;
    private int PageMax;//(最大页数)
    /**
     * Public fields read directly by callers. The label and link apply to the page, while each
     * order decides separately whether its button is shown.
     */
    public String ActionButtonName;//(动作按钮显示文字)
    public String ActionButtonH5Url;//(动作按钮链接)

    public int getTotal() {
        return Total;
    }

    public void setTotal(int total) {
        Total = total;
    }

    /**
     * Returns the stored list itself, with no empty-list fallback.
     */
    public List<Orders> getOrders() {
        return Orders;
    }

    /**
     * 最大页数
     * @return 最大页数
     */
    public int getPageMax() {
        return PageMax;
    }

    /**
     * A non-static inner class, so every order instance belongs to an enclosing page object.
     */
    public class Orders {
        private String AccountID;//客户ID
        private String AccountName;//客户名称
        private String CustomerID;//客户ID
        private String CustomerName;//客户名称
        private String DealerID;//经销商ID
        private String DealerName;//经销商名称
        private String DomainID;//所属员工ID
        private String OrderDate;//叫货日期
        private String OrderID;//叫货单号
        private String OrderNumber;//叫货编号
        private String OrderSourceKey;//订单来源键值  01-手机，02-后台，03-其它，04-商城
        private String OrderStatus;//叫货状态名
        private String OrderStatusKey;//叫货状态键值
        private String PersonName;//所属员工名称
        private int ProductCount;//商品数量
        private String Remark;//备注
        private double TotalSum;//总金额
        private int ShowActionButton;//是否显示叫货单动作按钮

        public String getAccountID() {
            return AccountID;
        }

        public String getAccountName() {
            return AccountName;
        }

        public String getCustomerID() {
            return CustomerID;
        }

        public String getCustomerName() {
            return CustomerName;
        }

        public String getDealerID() {
            return DealerID;
        }

        public String getDealerName() {
            return DealerName;
        }

        public String getDomainID() {
            return DomainID;
        }

        public String getOrderDate() {
            return OrderDate;
        }

        public String getOrderID() {
            return OrderID;
        }

        public String getOrderNumber() {
            return OrderNumber;
        }

        public String getOrderSourceKey() {
            return OrderSourceKey;
        }

        /**
         * Maps keys "01" to "04" to their names. A null key becomes empty text before the switch,
         * so null and unknown keys both yield "". For example, "04" gives "商城".
         */
        @NonNull
        public CharSequence getOrderSourceName() {
            switch (TextUtils.valueOfNoNull(getOrderSourceKey())) {
                case "01":
                    return "手机";
                case "02":
                    return "后台";
                case "03":
                    return "其它";
                case "04":
                    return "商城";
                default:
                    return "";
            }
        }

        public String getOrderStatus() {
            return OrderStatus;
        }

        public String getOrderStatusKey() {
            return OrderStatusKey;
        }

        public String getPersonName() {
            return PersonName;
        }

        public int getProductCount() {
            return ProductCount;
        }

        public String getRemark() {
            return Remark;
        }

        public double getTotalSum() {
            return TotalSum;
        }

        /**
         * Only the value 1 shows the button; 0 or anything else hides it.
         */
        public boolean isNeedShowActionButton() {
            return ShowActionButton == 1;
        }
    }


}
