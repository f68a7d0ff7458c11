/*
 * Maps RS49_DeliveryTask_DeliveryOrder rows, each pairing a delivery task ID with a delivery order
 * ID and carrying a status, a TID and a delete flag, all read through getValueNoNull. The DAO only
 * binds the base DAO to this table.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;

/**
 * No constructor here presets IsDelete, so the flag holds whatever a caller sets with setIsDelete.
 */
public class RS49_DeliveryTask_DeliveryOrderEntity extends BaseEntity{
    public final static String TABLE_NAME = "RS49_DeliveryTask_DeliveryOrder";

    public String getDeliveryOrderID() {
        return getValueNoNull("DeliveryOrderID");
    }

    public void setDeliveryOrderID(String deliveryOrderID) {
        setValue("DeliveryOrderID", deliveryOrderID);
    }

    public String getDeliveryTaskID() {
        return getValueNoNull("DeliveryTaskID");
    }

    public void setDeliveryTaskID(String deliveryTaskID) {
        setValue("DeliveryTaskID", deliveryTaskID);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    /**
     * Status is its own column, separate from the StatusKey read by MS166 and the OrderStatusKey
     * of MS93.
     */
    public String getStatus() {
        return getValueNoNull("Status");
    }

    public void setStatus(String status) {
        setValue("Status", status);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public static class DAO extends BaseEntityDao2<RS49_DeliveryTask_DeliveryOrderEntity> {
        public DAO(Context context) {
            super(context);
        }
        @Override
        public String getTableName() {
                return TABLE_NAME;
        }
    }
}
