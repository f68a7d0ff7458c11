/*
 * Lets the user pick an order's expected delivery date, keeps it on the order entity as a
 * timestamp string, and writes it to the database. Both static methods act only when the lessee
 * setting enables the date and the order's status key is "01". saveWhenNeedNextDelivery writes
 * whatever value the picker method last stored, then queues the row for upload.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

import android.content.Context;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.Calendar;

import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;

public class DeliveryExpectedDeliveryDateModel {
    /**
     * Uses the pattern "yyyy-MM-dd HH:mm:ss SSS" and stays null until the picker method fills it.
     */
    private String ExpectedDeliveryDate;

    public static void saveWhenNeedNextDelivery(MS92_DeliveryOrderEntity entity, String userId) {
        if (!CM01_LesseeCM.isNeedShowExpectedDeliveryDate()) {
            return;
        }
        if (!entity.getOrderStatusKey().equals("01")) return;
        String orderId = entity.getTID();
        // Placeholders bind by number, so ?1 is the order TID and ?2 the stored date, whatever
        // their order in the text.
        DBHelper.execSQLByArgs("UPDATE MS92_DeliveryOrder SET REQDeliverDate=?2 WHERE TID=?1;", new Object[]{orderId, entity.ExpectedDeliveryDateModel.ExpectedDeliveryDate});
        // Queues the updated row for sync, keyed by table name and order TID.
        SyncTaskManager.createUploadData(userId, "MS92_DeliveryOrder", orderId);
    }

    public static void showDateTimePickerWhenNeedNextDelivery(Context mContext, final MS92_DeliveryOrderEntity orderEntity) {
        if (!CM01_LesseeCM.isNeedShowExpectedDeliveryDate()) {
            return;
        }
        if (!orderEntity.getOrderStatusKey().equals("01")) return;
        // An earlier pick is kept, so reopening starts from it.
        if (orderEntity.ExpectedDeliveryDateModel.ExpectedDeliveryDate == null) {
            //默认时间为当前时间+配置的偏移天数
            Calendar defaultDate = VSfaInnerClock.getCurrentCalendar();
            // For example, an offset of 3 on the 30th of a 31-day month gives the 2nd of the next
            // month.
            defaultDate.add(Calendar.DAY_OF_MONTH, CM01_LesseeCM.getExpectedDeliveryDateOffsetDays());
            orderEntity.ExpectedDeliveryDateModel.ExpectedDeliveryDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", defaultDate);
        }

        ToastEx.show(TextUtils.getString(R.string.p1563));
        DateTimePicker2 picker = new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener()
        {
            @Override
            public void onDateTimePicked(Calendar date,String formatedDateTime)
            {
                //不可小于服务当前日期
                Calendar today = VSfaInnerClock.getCurrentCalendar();
                // Compares year, then day of year, so any time today passes; picking the 10th when
                // today is the 11th is rejected.
                if(date.get(Calendar.YEAR)<today.get(Calendar.YEAR)
                        || (date.get(Calendar.YEAR)==today.get(Calendar.YEAR)
                        && date.get(Calendar.DAY_OF_YEAR)<today.get(Calendar.DAY_OF_YEAR)))
                {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1356));
                    // Reopens the picker from the previous value, because the rejected date was
                    // never stored.
                    showDateTimePickerWhenNeedNextDelivery(mContext,orderEntity);
                    return;
                }
                ToastEx.show(String.format(TextUtils.getString(R.string.p1218),DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",date)));
                orderEntity.ExpectedDeliveryDateModel.ExpectedDeliveryDate = formatedDateTime;
            }
        });
        // The pattern matches the stored string so it can be parsed back, and the picker offers
        // the date only.
        picker.setCalendarStringPattern("yyyy-MM-dd HH:mm:ss SSS")
                .setCalendarStringValue(orderEntity.ExpectedDeliveryDateModel.ExpectedDeliveryDate)
                .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                .show();
    }


}
