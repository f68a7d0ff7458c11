/*
 * Row entity for the MS94_DeliveryOrderStatusDetail table. Each row holds a delivery order ID, the
 * previous and current status keys and values, a failure type key and reason, an operator name, an
 * operation time and a remark. Unlike the delivery-order entity, each new instance gets a random
 * UUID as its TID and IsDelete "0" in its constructor. The nested Dao saves one record or a list
 * to the table.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;

public class DeliveryOrderStatusDetailEntity_MS94 extends BaseEntity {
    public  static final String TABLE_NAME = "MS94_DeliveryOrderStatusDetail";
    public DeliveryOrderStatusDetailEntity_MS94() {
        // Each constructed record gets its own ID; setTID replaces it when an existing ID is
        // needed.
        setTID(RandomUtils.getRrandomUUID());
        setIsDelete("0");
    }

    public String getDeliveryOrderID() {
        return getValue("DeliveryOrderID");
    }

    public void setDeliveryOrderID(String deliveryOrderID) {
        setValue("DeliveryOrderID", deliveryOrderID);
    }
    public String getFailedTypeKey() {
        return getValue("FailedTypeKey");
    }

    public void setFailedTypeKey(String failedTypeKey) {
        setValue("FailedTypeKey", failedTypeKey);
    }
    public String getFailedTypeReason() {
        return getValue("FailedTypeReason");
    }

    public void setFailedTypeReason(String failedTypeReason) {
        setValue("FailedTypeReason", failedTypeReason);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }
    public String getOperateDateTime() {
        return getValue("OperateDateTime");
    }

    public void setOperateDateTime(String operateDateTime) {
        setValue("OperateDateTime", operateDateTime);
    }

    public String getOperatePersonName() {
        return getValue("OperatePersonName");
    }

    public void setOperatePersonName(String operatePersonName) {
        setValue("OperatePersonName", operatePersonName);
    }
    public String getOrderStatusKey() {
        return getValue("OrderStatusKey");
    }

    public void setOrderStatusKey(String orderStatusKey) {
        setValue("OrderStatusKey", orderStatusKey);
    }

    public String getOrderStatusValue() {
        return getValue("OrderStatusValue");
    }

    public void setOrderStatusValue(String orderStatusValue) {
        setValue("OrderStatusValue", orderStatusValue);
    }
    /**
     * The Prev pair sits beside OrderStatusKey and OrderStatusValue, so one row holds both the
     * earlier and the current status.
     */
    public String getPrevOrderStatusKey() {
        return getValue("PrevOrderStatusKey");
    }

    public void setPrevOrderStatusKey(String prevOrderStatusKey) {
        setValue("PrevOrderStatusKey", prevOrderStatusKey);
    }

    public String getPrevOrderStatusValue() {
        return getValue("PrevOrderStatusValue");
    }

    public void setPrevOrderStatusValue(String prevOrderStatusValue) {
        setValue("PrevOrderStatusValue", prevOrderStatusValue);
    }
    public String getRemark() {
        return getValue("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark", remark);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String tid) {
        setValue("TID", tid);
    }
    public static class Dao extends BaseEntityDao<DeliveryOrderStatusDetailEntity_MS94> {
        public Dao(Context context) {
            super(context);
        }

        /**
         * Unlike the list overload, this single-record save declares no checked exception.
         */
        public void save(DeliveryOrderStatusDetailEntity_MS94 data) {
            save(TABLE_NAME,data);
        }

        public void save(List<DeliveryOrderStatusDetailEntity_MS94> listData) throws Exception {
            save(TABLE_NAME, listData);
        }
    }
}
