/*
 * Models one delivery order row of MS92_DeliveryOrder as string fields stored by column key, and
 * adds two derived views: a status name looked up from the status key, and a single-back flag. Its
 * nested DAO lists the delivery orders of one customer through a SQL string resource. Some getters
 * read with getValueNoNull and others with getValue, so check which one a field uses before
 * relying on its result when the column is missing.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderStatusNames;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryWhenOnJMLM;

public class DeliveryOrderEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS92_DeliveryOrder";

    public String getAccountID() {
        return getValue("AccountID");
    }

    public void setAccountID(String value) {
        setValue("AccountID", value);
    }

    public String getCustomerID() {
        return getValue("CustomerID");
    }

    public void setCustomerID(String value) {
        setValue("CustomerID", value);
    }

    public String getCustomerName() {
        return getValue("CustomerName");
    }

    public void setCustomerName(String value) {
        setValue("CustomerName", value);
    }

    public String getDeliveryMoney() {
        return getValueNoNull("DeliveryMoney");
    }

    public void setDeliveryMoney(String value) {
        setValue("DeliveryMoney", value);
    }

    public String getFailedTypeKey() {
        return getValueNoNull("FailedTypeKey");
    }

    public void setFailedTypeKey(String value) {
        setValue("FailedTypeKey", value);
    }

    public String getOrderNumber() {
        return getValueNoNull("OrderNumber");
    }

    public void setOrderNumber(String value) {
        setValue("OrderNumber", value);
    }

    public String getOrderStatusKey() {
        return getValue("OrderStatusKey");
    }

    public void setOrderStatusKey(String value) {
        setValue("OrderStatusKey", value);
    }

    /**
     * Derived, not stored: there is no setter, and the name is looked up from the current status
     * key on each call, so it follows any later setOrderStatusKey.
     */
    public String getOrderStatusName() {
        return OrderStatusNames.getOrderStatusName(getOrderStatusKey());
    }

    public String getPersonName() {
        return getValue("PersonName");
    }

    public void setPersonName(String value) {
        setValue("PersonName", value);
    }

    public String getRemark() {
        return getValue("Remark");
    }

    public void setRemark(String value) {
        setValue("Remark", value);
    }

    public String getSingleBackRemark() {
        return getValueNoNull("SingleBackRemark");
    }

    public void setSingleBackRemark(String value) {
        setValue("SingleBackRemark", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public String getVisitID() {
        return getValue("VisitID");
    }

    public void setVisitID(String value) {
        setValue("VisitID", value);
    }

    /**
     * Any status key other than "03" counts as single-back, including a null or empty key; calling
     * equals on the literal keeps a missing key from throwing a NullPointerException.
     */
    public boolean isSingleBack(){
        return !"03".equals(getOrderStatusKey());
    }

    /**
     * A public mutable field rather than a column value: each entity gets its own new
     * DeliveryWhenOnJMLM, and it is not written through setValue.
     */
    public DeliveryWhenOnJMLM DeliveryWhenOnJMLM_Entity = new DeliveryWhenOnJMLM();

    public static class DAO extends BaseEntityDao<DeliveryOrderEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * The customer ID is the only bind argument; the result is the list getList returns for
         * that query.
         */
        public List<DeliveryOrderEntity> getDeliveryOrdersForCustomer(String customerID) {
            return getList(R.string.sql_get_delivery_orders_for_customer, new Object[]{customerID});

        }
    }
}
