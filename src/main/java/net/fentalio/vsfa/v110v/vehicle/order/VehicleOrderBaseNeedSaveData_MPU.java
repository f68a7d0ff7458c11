/*
 * Order draft for the MPU flow. It uses OrderDetailProductEntity_MPU lines and adds a delivery
 * account, a shipping address, photos taken and a shown flag. Unlike VehicleOrderBaseNeedSaveData,
 * it fills in the default delivery date only when the lessee offset is zero or more, and leaves it
 * null otherwise.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.WebApi4ShippingAddress;
import net.fentalio.vsfa.v001v.common.INeedSaveData;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;

public class VehicleOrderBaseNeedSaveData_MPU implements INeedSaveData {
    @NonNull
    public ArrayList<OrderDetailProductEntity_MPU> OrderDetailList = new ArrayList<>();
    @Nullable
    public String ExpectedDeliveryDate;
    @Nullable
    public KeyValueEntity SelectedFactory;
    @Nullable
    public KeyValueEntity SelectedDealer;
    @Nullable
    public KeyValueEntity SelectedDeliveryAccount;
    @Nullable
    public WebApi4ShippingAddress.ShippingAddress SelectedShippingAddress;//收货地址
    @Nullable
    public String Remark;
    @Nullable
    public String TotalAmount;
    public ScannedSkuHolder ScannedSkuHolder;
    @Nullable
    public String OrderType;
    public List<PhotoPanelEntity> TakedPhotoList;
    public boolean VehicleOrderSuggestHadShow;

    /**
     * Example: an offset of -1 leaves ExpectedDeliveryDate null, and an offset of 0 sets it to the
     * current clock time.
     */
    public VehicleOrderBaseNeedSaveData_MPU(){
        if(CM01_LesseeCM.getExpectedDeliveryDateOffsetDays() >=0) {
            ExpectedDeliveryDate = getDefaultExpectedDeliveryDate();
        }
    }

    /**
     * This does the same calculation and uses the same format as
     * VehicleOrderBaseNeedSaveData.getDefaultExpectedDeliveryDate.
     */
    public static String getDefaultExpectedDeliveryDate() {
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        calendar.add(Calendar.DAY_OF_MONTH,CM01_LesseeCM.getExpectedDeliveryDateOffsetDays());
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendar);
    }
}
