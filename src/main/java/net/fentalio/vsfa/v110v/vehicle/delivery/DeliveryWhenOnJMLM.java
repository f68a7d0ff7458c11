/*
 * Lets the user pick an expected next-delivery date for a delivery order and saves it. Both
 * methods do nothing unless the build flag IS_DEV_FOR_JMLM is set and the order's status key is
 * "01". whenNextDelivery_showDateTimePicker sets the date to tomorrow if it is empty, then shows a
 * date-only picker and writes the chosen value into the order's DeliveryWhenOnJMLM_Entity.
 * whenNextDelivery_save writes whatever that field holds into MS92_DeliveryOrder.REQDeliverDate
 * and queues the row for upload.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

import android.content.Context;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.Calendar;

import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v104v.work.entity.DeliveryOrderEntity;

public class DeliveryWhenOnJMLM {
    /**
     * Expected delivery date for one order, reached through the DeliveryWhenOnJMLM_Entity instance
     * that the order entity exposes. It is text, either tomorrow in the pattern yyyy-MM-dd
     * HH:mm:ss SSS or the picker's formatted string.
     */
    private String ExpectedDeliveryDate;

    public static void whenNextDelivery_save(DeliveryOrderEntity deliveryOrderEntity, String syncIDForNotFinishedTaskJump2Jad) {
        if(!BuildConfig.IS_DEV_FOR_JMLM){
            return;
        }
        if(!deliveryOrderEntity.getOrderStatusKey().equals("01")){
            return;
        }
        String orderID = deliveryOrderEntity.getTID();
        // The SQL parameters are numbered, so ?1 binds orderID and ?2 binds the date even though
        // ?2 comes first in the statement text.
        DBHelper.execSQLByArgs("UPDATE MS92_DeliveryOrder SET REQDeliverDate=?2 WHERE TID=?1;",orderID,deliveryOrderEntity.DeliveryWhenOnJMLM_Entity.ExpectedDeliveryDate);
        // Queues the updated row, keyed by its TID, for upload under the given sync task ID.
        SyncTaskManager.createUploadData(syncIDForNotFinishedTaskJump2Jad,"MS92_DeliveryOrder", orderID);
    }

    public static void whenNextDelivery_showDateTimePicker(final Context mContext, final DeliveryOrderEntity orderEntity) {
        if(!BuildConfig.IS_DEV_FOR_JMLM){
            return;
        }
        if(!orderEntity.getOrderStatusKey().equals("01")){
            return;
        }
        // With no date chosen yet, the picker opens on the current clock plus one day.
        if(orderEntity.DeliveryWhenOnJMLM_Entity.ExpectedDeliveryDate == null){
            Calendar calendar = VSfaInnerClock.getCurrentCalendar();
            calendar.add(Calendar.DATE,1);
            orderEntity.DeliveryWhenOnJMLM_Entity.ExpectedDeliveryDate = DateTimeUtils.getFormatedDateTime(
                            "yyyy-MM-dd HH:mm:ss SSS",
                            calendar
            );
        }
        ToastEx.show("请选择下次配送日期");
        new DateTimePicker2(mContext,new DateTimePicker2.OnDateTimePickedListener(){

            @Override
            public void onDateTimePicked(Calendar selectedCalendar, String formatedDateTime) {
                Calendar today = VSfaInnerClock.getCurrentCalendar();
                // Compares the year first, then the day of the year, so the time of day plays no
                // part and any time today is accepted. A date in an earlier year is rejected even
                // when its day-of-year number is larger.
                if(selectedCalendar.get(Calendar.YEAR)<today.get(Calendar.YEAR)
                        || (selectedCalendar.get(Calendar.YEAR)==today.get(Calendar.YEAR)
                        && selectedCalendar.get(Calendar.DAY_OF_YEAR)<today.get(Calendar.DAY_OF_YEAR))){
                    ToastEx.makeTextAndShowShort("期望配送日期不能早于今天!");
                    // Reopens the picker so the user must choose again. The stored date is left as
                    // it was.
                    whenNextDelivery_showDateTimePicker(mContext,orderEntity);
                    return;
                }
                ToastEx.show(String.format("已选择 %s 配送",
                        DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", selectedCalendar)
                ));
                // Only a date of today or later reaches this assignment.
                orderEntity.DeliveryWhenOnJMLM_Entity.ExpectedDeliveryDate = formatedDateTime;
            }
        })
                .setCalendarStringPattern("yyyy-MM-dd HH:mm:ss SSS")
                .setCalendarStringValue(orderEntity.DeliveryWhenOnJMLM_Entity.ExpectedDeliveryDate)
                .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                .show();
    }
}
