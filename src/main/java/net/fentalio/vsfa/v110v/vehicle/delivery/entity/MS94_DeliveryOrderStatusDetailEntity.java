/*
 * Records one delivery-order status transition in MS94_DeliveryOrderStatusDetail: the previous and
 * new status keys, their display names, the failure type and reason, the operation time and the
 * operator name. Each instance gets a random UUID TID and IsDelete "0" when constructed, so a
 * caller can read its TID right after creation, as the MS93 change method does when queuing the
 * upload. The Dao, built on BaseEntityDao rather than BaseEntityDao2, writes single rows or lists
 * to this table.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;

/**
 * 配送单状态变更明细
 */
public class MS94_DeliveryOrderStatusDetailEntity extends BaseEntity {
    public final static String TABLE_NAME = "MS94_DeliveryOrderStatusDetail";
    public MS94_DeliveryOrderStatusDetailEntity() {
        // TID is assigned here, so every new detail row has its own ID before any setter runs;
        // calling setTID later replaces it.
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

    /**
     * 操作时间
     */
    public String getOperateDateTime() {
        return getValue("OperateDateTime");
    }

    public void setOperateDateTime(String operateDateTime) {
        setValue("OperateDateTime", operateDateTime);
    }

    /**
     * 操作人
     */
    public String getOperatePersonName() {
        return getValue("OperatePersonName");
    }

    public void setOperatePersonName(String operatePersonName) {
        setValue("OperatePersonName", operatePersonName);
    }

    /**
     * 订单状态(修改后)
     */
    public String getOrderStatusKey() {
        return getValue("OrderStatusKey");
    }

    public void setOrderStatusKey(String orderStatusKey) {
        setValue("OrderStatusKey", orderStatusKey);
    }

    /**
     * 订单状态(修改后)名称
     */
    public String getOrderStatusValue() {
        return getValue("OrderStatusValue");
    }

    public void setOrderStatusValue(String orderStatusValue) {
        setValue("OrderStatusValue", orderStatusValue);
    }

    /**
     * 订单状态(修改前)
     */
    public String getPrevOrderStatusKey() {
        return getValue("PrevOrderStatusKey");
    }

    public void setPrevOrderStatusKey(String prevOrderStatusKey) {
        setValue("PrevOrderStatusKey", prevOrderStatusKey);
    }

    /**
     * 订单状态(修改前)名称
     */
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

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public static class Dao extends BaseEntityDao<MS94_DeliveryOrderStatusDetailEntity> {
        public Dao(Context context) {
            super(context);
        }

        /**
         * The single-row save declares no checked exception, while the list overload below
         * declares Exception.
         */
        public void save(MS94_DeliveryOrderStatusDetailEntity deliveryOrderStatusDetailEntity) {
            this.save(TABLE_NAME, deliveryOrderStatusDetailEntity);
        }

        /**
         * Saves the whole list into the same table as the single-row save.
         */
        public void save(List<MS94_DeliveryOrderStatusDetailEntity> deliveryOrderStatusDetailEntityList) throws Exception {
            this.save(TABLE_NAME, deliveryOrderStatusDetailEntityList);
        }
    }

}
