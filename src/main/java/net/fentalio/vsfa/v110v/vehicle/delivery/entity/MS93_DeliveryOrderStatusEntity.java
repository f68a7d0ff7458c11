/*
 * Tracks one current-status row per delivery order in MS93_DeliveryOrderStatus and records each
 * change to it. The Dao's change method loads the stored row for an MS92 order and returns early
 * if the status key is unchanged. Otherwise it updates or creates the row, builds an MS94 detail
 * row holding the previous and new keys with their names from C051, saves both rows and queues
 * each one for upload through SyncTaskManager. getDeliveryOrderStatus supplies the stored row that
 * the change method starts from.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C051;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;

/**
 * 配送单状态
 */
public class MS93_DeliveryOrderStatusEntity extends BaseEntity {
    public final static String TABLE_NAME = "MS93_DeliveryOrderStatus";

    /**
     * The change method creates first-time rows with this constructor and sets IsDelete nowhere
     * else.
     */
    public MS93_DeliveryOrderStatusEntity() {
        setValue("IsDelete", "0");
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

    /**
     * Held in a plain field rather than through setValue like every other property here.
     */
    private String mFailedTypeValue;

    public String getFailedTypeValue() {
        return mFailedTypeValue;
    }
    public void setFailedTypeValue(String failedTypeValue) {
        mFailedTypeValue = failedTypeValue;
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

    /**
     * 配送单订单状态
     */
    public String getOrderStatusKey() {
        return getValue("OrderStatusKey");
    }

    public void setOrderStatusKey(String orderStatusKey) {
        setValue("OrderStatusKey", orderStatusKey);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public static class Dao extends BaseEntityDao2<MS93_DeliveryOrderStatusEntity> {
        public Dao(Context context) {
            super(context);

        }

        /**
         * 更改配送单状态，记录状态变更明细，并生成上传数据
         */
        public void changeDeliveryOrderStatusAndUploadData(MS92_DeliveryOrderEntity deliveryOrder, String serverApiUrl) {
            // Looks up the stored status row by the order's TID, which also becomes the
            // DeliveryOrderID of both rows written below.
            MS93_DeliveryOrderStatusEntity deliveryOrderStatus = getDeliveryOrderStatus(deliveryOrder.getTID());
            if (deliveryOrderStatus == null) {
                // This is the first status for this order: the new row gets a random UUID as its
                // own TID and points back to the order. Its status key is still unset, so that
                // unset value becomes the previous key in the detail row.
                deliveryOrderStatus = new MS93_DeliveryOrderStatusEntity();
                deliveryOrderStatus.setTID(RandomUtils.getRrandomUUID());
                deliveryOrderStatus.setDeliveryOrderID(deliveryOrder.getTID());
            } else if(deliveryOrderStatus.getOrderStatusKey().equals(deliveryOrder.getOrderStatusKey())) {
                return;//状态未变化，无需处理
            }

            // Captured before the overwrite on the next line; reading it afterwards would make the
            // previous and new keys identical in the detail row.
            String prevDeliveryOrderStatusKey = deliveryOrderStatus.getOrderStatusKey();
            deliveryOrderStatus.setOrderStatusKey(deliveryOrder.getOrderStatusKey());
            deliveryOrderStatus.setFailedTypeKey(deliveryOrder.getFailedTypeKey());
            // The failure reason comes from the order's single-back remark, stored next to its
            // failed type key.
            deliveryOrderStatus.setFailedTypeReason(deliveryOrder.getSingleBackRemark());
            deliveryOrderStatus.setOperateDateTime(VSfaInnerClock.getCurrentDateTime4DB());

            // The detail row's TID is generated by its constructor, and the second upload call
            // below reads that value.
            final MS94_DeliveryOrderStatusDetailEntity deliveryOrderStatusDetailEntity  = new MS94_DeliveryOrderStatusDetailEntity();
            deliveryOrderStatusDetailEntity.setDeliveryOrderID(deliveryOrder.getTID());
            deliveryOrderStatusDetailEntity.setPrevOrderStatusKey(prevDeliveryOrderStatusKey);
            deliveryOrderStatusDetailEntity.setPrevOrderStatusValue(C051.getOrderStatusValue(prevDeliveryOrderStatusKey));
            deliveryOrderStatusDetailEntity.setOrderStatusKey(deliveryOrderStatus.getOrderStatusKey());
            deliveryOrderStatusDetailEntity.setOrderStatusValue(C051.getOrderStatusValue(deliveryOrderStatus.getOrderStatusKey()));
            deliveryOrderStatusDetailEntity.setFailedTypeKey(deliveryOrderStatus.getFailedTypeKey());
            deliveryOrderStatusDetailEntity.setFailedTypeReason(deliveryOrderStatus.getFailedTypeReason());
            // This is a second clock call, so this time can differ slightly from the one stored on
            // the status row.
            deliveryOrderStatusDetailEntity.setOperateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            // Records the person name of the last login entity as the operator.
            deliveryOrderStatusDetailEntity.setOperatePersonName(VSfaConfig.getLastLoginEntity().getPersonName());

            // The status row is saved and queued before the detail row; each upload entry names
            // its table and the row's TID.
            this.save(TABLE_NAME, deliveryOrderStatus);
            SyncTaskManager.createUploadData(mContext, serverApiUrl, TABLE_NAME, deliveryOrderStatus.getTID());

            new MS94_DeliveryOrderStatusDetailEntity.Dao(mContext).save(deliveryOrderStatusDetailEntity);

            SyncTaskManager.createUploadData(mContext, serverApiUrl, MS94_DeliveryOrderStatusDetailEntity.TABLE_NAME, deliveryOrderStatusDetailEntity.getTID());
        }

        //查询配送单状态
        public MS93_DeliveryOrderStatusEntity getDeliveryOrderStatus(String deliveryOrderID) {
            // Runs the SQL from the string resource with the order ID as its single argument, and
            // returns the first row, or null when the list is null or empty.
            List<MS93_DeliveryOrderStatusEntity> deliveryOrderStatusEntityList = getList(R.string.sql_get_delivery_order_status, new Object[]{deliveryOrderID});
            if (deliveryOrderStatusEntityList != null && !deliveryOrderStatusEntityList.isEmpty()) {
                return deliveryOrderStatusEntityList.get(0);
            } else {
                return null;
            }
        }
        @Override
        public String getTableName() {
                return TABLE_NAME;
      }
    }
}
