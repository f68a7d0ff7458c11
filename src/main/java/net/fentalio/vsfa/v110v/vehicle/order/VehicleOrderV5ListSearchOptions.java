/*
 * Mutable, cloneable set of filters and paging values for the order list. A new instance starts
 * with status "0", page 1 and page size 30. Its date range ends today and starts seven days
 * earlier, both as yyyy-MM-dd text taken from the app clock.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import androidx.annotation.NonNull;

import java.util.Calendar;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class VehicleOrderV5ListSearchOptions implements Cloneable {
    private String mNumber, mCustomerName, mBeginTime, mEndTime, mPersonName,mStatus;
    /**
     * The model copies this size from its default instance whenever a new search starts.
     */
    private int mPageSize = 30;
    /**
     * Pages count from 1; the model resets this to 1 for each new search and increases it by one
     * for each further page.
     */
    private int mPageIndex = 1;
    private String mWarehouseId;
    private String mWarehouseName;

    /**
     * Shallow copy; the fields are strings and ints, so the copy can be edited on its own. If
     * cloning is refused, a fresh default instance is returned instead of a copy.
     */
    @Override
    @NonNull
    protected VehicleOrderV5ListSearchOptions clone() {
        try {
            return (VehicleOrderV5ListSearchOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            return new VehicleOrderV5ListSearchOptions();
        }
    }

    public VehicleOrderV5ListSearchOptions() {
        mStatus="0";
        selectDateTime(-7);
    }

    public String getBeginTime() {
        return mBeginTime;
    }

    public void setBeginTime(String beginTime) {
        mBeginTime = beginTime;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public void setCustomerName(String customerName) {
        mCustomerName = customerName;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String endTime) {
        mEndTime = endTime;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public void setPageIndex(int pageIndex) {
        mPageIndex = pageIndex;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public String getPersonName() {
        return mPersonName;
    }

    public void setPersonName(String personName) {
        mPersonName = personName;
    }

    public String getStatus() { return mStatus; }

    public void setStatus(String status) { mStatus = status; }

    public String getWarehouseId() {
        return mWarehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.mWarehouseId = warehouseId;
    }

    public String getWarehouseName() {
        return mWarehouseName;
    }

    public void setWarehouseName(String warehouseName) {
        this.mWarehouseName = warehouseName;
    }

    /**
     * The same calculation as the dialog's quick ranges: the end is formatted from today before
     * the Calendar is shifted by value days, and the start is formatted after.
     */
    private void selectDateTime(int value) {
        Calendar c = VSfaInnerClock.getCurrentCalendar();
        setEndTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", c));
        c.add(Calendar.DAY_OF_YEAR, value);
        setBeginTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", c));
    }
}
