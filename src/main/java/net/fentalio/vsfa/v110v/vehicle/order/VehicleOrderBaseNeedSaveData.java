/*
 * Holds one work step's order draft: product lines, delivery date, warehouse, dealer, remark,
 * total, order type and scanned SKUs. The manager saves it as JSON and reads it in save().
 * ExpectedDeliveryDate starts at today plus the lessee's offset days.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.v001v.common.INeedSaveData;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;

public class VehicleOrderBaseNeedSaveData implements INeedSaveData {
    @NonNull
    public ArrayList<OrderDetailProductEntity> OrderDetailList = new ArrayList<>();
    @Nullable
    public String ExpectedDeliveryDate = getDefaultExpectedDeliveryDate();
    @Nullable
    public KeyValueEntity SelectedFactory;
    @Nullable
    public KeyValueEntity SelectedDealer;
    @Nullable
    public String Remark;
    @Nullable
    public String TotalAmount;
    /**
     * This can be null. save_getTS34List checks for null before asking contains(productID) to mark
     * a row as scanned.
     */
    public ScannedSkuHolder ScannedSkuHolder;
    @Nullable
    public String OrderType;

    /**
     * Moves the current clock time by the lessee offset in days; a negative offset moves it
     * backward. Example: an offset of 3 gives the same time three days later, formatted as
     * "yyyy-MM-dd HH:mm:ss SSS".
     */
    public static String getDefaultExpectedDeliveryDate() {
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        calendar.add(Calendar.DAY_OF_MONTH,CM01_LesseeCM.getExpectedDeliveryDateOffsetDays());
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendar);
    }
}
