/*
 * Holds the header of one order as shown on its detail page, including contact person, customer,
 * dates, order number, type, submitter, remark and total. The lines of the order are held as
 * OrderDetailsEntity objects. Only getters are present, so values are set from outside this class.
 */
package net.fentalio.vsfa.v002v.entity;

import java.util.List;

public class OrderListDetailEntity {

    private String ContactsPerson;//(联系人)
    private String ContactsPhone;
    private String CustomerAddress;//(提交人地址)
    private String CustomerID;

    private String CustomerName;//(经销商名称)
    private String OrderDate;//(订单日期)
    private String OrderNumber;//(叫货单据编号)
    private String OrderType;//(订单类型)
    private String PersonName;//(提交人名称)
    private String REQDeliverDate;//(要求送货日期)
    private String Remark;//(备注信息)
    /**
     * The total is held as text here, while each line keeps its Sum as a double.
     */
    private String TotalSum;//(总金额)
    private List<OrderDetailsEntity> OrderDetails;

    public String getContactsPerson() {
        return ContactsPerson;
    }
    public String getContactsPhone() {
        return ContactsPhone;
    }
    public String getCustomerAddress() {
        return CustomerAddress;
    }
    public String getCustomerID() {
        return CustomerID;
    }
    public String getCustomerName() {
        return CustomerName;
    }
    public String getOrderDate() {
        return OrderDate;
    }
    /**
     * Returns the OrderDetails list as stored, with no empty-list fallback.
     */
    public List<OrderDetailsEntity> getOrderDetailsEntity() {
        return OrderDetails;
    }
    public String getOrderNumber() {
        return OrderNumber;
    }
    public String getOrderType() {
        return OrderType;
    }
    public String getPersonName() {
        return PersonName;
    }
    public String getREQDeliverDate() {
        return REQDeliverDate;
    }
    public String getRemark() {
        return Remark;
    }
    public String getTotalSum() {
        return TotalSum;
    }
}
