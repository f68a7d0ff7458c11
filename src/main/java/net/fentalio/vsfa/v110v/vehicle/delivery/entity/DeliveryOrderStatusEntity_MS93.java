/*
 * Keeps the delivery-order status row (MS93) current and logs each status change as a history row
 * (MS94). Accessors read and write named columns through the BaseEntity value map, except the
 * failed-type value, which sits in a plain field. The nested Dao finds the row by delivery order
 * TID. On a status change it rewrites that row, builds a history row with the old and new keys and
 * their display names, saves both rows and queues each for upload under the caller's upload type.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.OrderStatusNames;
import net.fentalio.vsfa.v104v.work.entity.DeliveryOrderEntity;

public class DeliveryOrderStatusEntity_MS93 extends BaseEntity
{
    public static final String TABLE_NAME = "MS93_DeliveryOrderStatus";

    /**
     * New rows start with IsDelete "0", so they count as not deleted unless a caller changes it.
     */
    public DeliveryOrderStatusEntity_MS93() {
        setValue("IsDelete", "0");

    }

    public String getDeliveryOrderID(){
        return getValue("DeliveryOrderID");
    }

    public void setDeliveryOrderID(String deliveryOrderID){
        setValue("DeliveryOrderID", deliveryOrderID);
    }

    public String getFailedTypeKey(){
        return getValue("FailedTypeKey");
    }

    public void setFailedTypeKey(String failedTypeKey){
        setValue("FailedTypeKey", failedTypeKey);
    }

    public String getFailedTypeReason(){
        return getValue("FailedTypeReason");
    }

    public void setFailedTypeReason(String failedTypeReason){
        setValue("FailedTypeReason", failedTypeReason);
    }

    /**
     * Unlike the other accessors, this value lives in mFailedTypeValue rather than the value map
     * read by getValue, so setting it leaves the FailedTypeKey and FailedTypeReason columns
     * untouched.
     */
    public String getFailedTypeValue() {
        return mFailedTypeValue;
    }

    public void setFailedTypeValue(String failedTypeValue) {
        mFailedTypeValue = failedTypeValue;
    }

    public String getIsDelete(){
        return getValue("IsDelete");
    }

    public void setIsDelete(String isDelete){
        setValue("IsDelete", isDelete);
    }


    public String getOperateDateTime(){
        return getValue("OperateDateTime");
    }

    public void setOperateDateTime(String operateDateTime){
        setValue("OperateDateTime", operateDateTime);
    }

    public String getOrderStatusKey(){
        return getValue("OrderStatusKey");
    }

    public void setOrderStatusKey(String orderStatusKey){
        setValue("OrderStatusKey", orderStatusKey);
    }

    public String getTID(){
        return getValue("TID");
    }

    public void setTID(String tid){
        setValue("TID", tid);
    }

    private String mFailedTypeValue;



    public static class Dao extends BaseEntityDao<DeliveryOrderStatusEntity_MS93> {

        public Dao(Context context) {
            super(context);
        }

        /**
         * Nothing is written when the stored key already equals the order's key, so a second call
         * with the same status adds no history row and no upload entry.
         */
        public void changeDeliveryOrderStatusAndUploadData(DeliveryOrderEntity deliveryOrderEntity,String uploadType) {

            final DeliveryOrderStatusEntity_MS93 currOrderStatus = getDeliveryOrderStatus(deliveryOrderEntity.getTID());
            if (currOrderStatus.getOrderStatusKey().equals(deliveryOrderEntity.getOrderStatusKey()))
                return;

            // The old key must be read before setOrderStatusKey overwrites it; otherwise the
            // history row would show the new status as both previous and current.
            String prevOrderStatusKey = currOrderStatus.getOrderStatusKey();
            currOrderStatus.setOrderStatusKey(deliveryOrderEntity.getOrderStatusKey());
            currOrderStatus.setFailedTypeKey(deliveryOrderEntity.getFailedTypeKey());
            // The failure reason column is filled from the order's single-back remark.
            currOrderStatus.setFailedTypeReason(deliveryOrderEntity.getSingleBackRemark());
            currOrderStatus.setOperateDateTime(VSfaInnerClock.getCurrentDateTime4DB());

            DeliveryOrderStatusDetailEntity_MS94 deliveryOrderStatusDetailEntity = new DeliveryOrderStatusDetailEntity_MS94();
            deliveryOrderStatusDetailEntity.setDeliveryOrderID(deliveryOrderEntity.getTID());
            deliveryOrderStatusDetailEntity.setPrevOrderStatusKey(prevOrderStatusKey);
            // Both keys are also stored as display names from OrderStatusNames, so the history row
            // carries readable values beside the keys.
            deliveryOrderStatusDetailEntity.setPrevOrderStatusValue(OrderStatusNames.getOrderStatuValue(prevOrderStatusKey));
            deliveryOrderStatusDetailEntity.setOrderStatusKey(currOrderStatus.getOrderStatusKey());
            deliveryOrderStatusDetailEntity.setOrderStatusValue(OrderStatusNames.getOrderStatuValue(currOrderStatus.getOrderStatusKey()));
            deliveryOrderStatusDetailEntity.setFailedTypeKey(currOrderStatus.getFailedTypeKey());
            deliveryOrderStatusDetailEntity.setFailedTypeReason(currOrderStatus.getFailedTypeReason());
            deliveryOrderStatusDetailEntity.setOperateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            deliveryOrderStatusDetailEntity.setOperatePersonName(VSfaApplication.getInstance().getLoginEntity().getPersonName());//当前登录人

            // Each row is saved before its upload entry is queued, status row first and history
            // row second; each upload entry names its table and points to the row by TID.
            save(TABLE_NAME, currOrderStatus);
            SyncTaskManager.createUploadData(mContext, uploadType, TABLE_NAME, currOrderStatus.getTID());

            new DeliveryOrderStatusDetailEntity_MS94.Dao(mContext).save(deliveryOrderStatusDetailEntity);
            SyncTaskManager.createUploadData(mContext, uploadType,"MS94_DeliveryOrderStatusDetail", deliveryOrderStatusDetailEntity.getTID());

        }//修改配单状态–配送单状态（MS93表）

        /**
         * Returns the first row the query yields for this TID, or null when the query gives null
         * or an empty list.
         */
        public DeliveryOrderStatusEntity_MS93 getDeliveryOrderStatus(String tid){
            List<DeliveryOrderStatusEntity_MS93> list =  getList(R.string.sql_get_delivery_order_status,new Object[] {tid});
            return  (list != null && !list.isEmpty())? list.get(0): null;
        }

        /**
         * Resets IsDelete to "0" before saving, so a row saved through this overload is always
         * stored as not deleted.
         */
        public void save(DeliveryOrderStatusEntity_MS93 deliveryOrderStatusEntity_ms93) {
            deliveryOrderStatusEntity_ms93.setIsDelete("0");
            save(TABLE_NAME, deliveryOrderStatusEntity_ms93);
        }

        /**
         * Saves the list as given, leaving each row's IsDelete unchanged, and passes on any
         * exception from the base save.
         */
        public void save(List<DeliveryOrderStatusEntity_MS93> list) throws Exception {
            save(TABLE_NAME, list);
        }


    }
}
