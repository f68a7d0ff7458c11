/*
 * Holds the filter values for the bill list: dates as yyyy-MM-dd strings, text filters, selected
 * ids and names, in-type and status codes, and paging. A new instance covers the last seven days
 * up to today, with status new and page index 1. The search dialog edits a clone and hands that
 * clone back.
 */
package net.fentalio.vsfa.v117v.stock;

import androidx.annotation.NonNull;

import java.util.Calendar;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class PurchaseAndStockInBillListSearchOptions implements Cloneable {
    private String mBeginTime;
    private String mEndTime;
    private String mInType;
    private String mNumber;
    /**
     * Paging starts at 1; mPageSize stays 0 unless it is set.
     */
    private int mPageIndex = 1;
    private int mPageSize;
    private String mPersonName;
    private String mStatus = PurchaseAndStockInBillStatus.BILL_STATUS_4_NEW;// 4-新建单据，1-已经审核通过，2-审核没有通过
    private String mSupper;
    private String mSupperName;
    private String mWarehouse;
    private String mWarehouseName;

    /**
     * Default range: end today, begin seven days earlier.
     */
    public PurchaseAndStockInBillListSearchOptions() {
        selectDateTime(-7);
    }

    /**
     * Copies every field; all fields are Strings or ints, so setters on the copy never affect the
     * original. The class implements Cloneable, so the catch is not expected to run; if it did,
     * the copy would carry defaults instead of the current values.
     */
    @NonNull
    @Override
    protected PurchaseAndStockInBillListSearchOptions clone(){
        try {
            return (PurchaseAndStockInBillListSearchOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            return new PurchaseAndStockInBillListSearchOptions();
        }
    }

    public String getBeginTime() {
        return mBeginTime;
    }

    public void setBeginTime(String beginTime) {
        mBeginTime = beginTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String endTime) {
        mEndTime = endTime;
    }

    public String getInType() {
        return mInType;
    }

    public void setInType(String inType) {
        mInType = inType;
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

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getSupper() {
        return mSupper;
    }

    public void setSupper(String supper) {
        mSupper = supper;
    }

    public String getSupperName() {
        return mSupperName;
    }

    public void setSupperName(String supperName) {
        mSupperName = supperName;
    }

    public String getWarehouse() {
        return mWarehouse;
    }

    public void setWarehouse(String warehouse) {
        mWarehouse = warehouse;
    }

    public String getWarehouseName() {
        return mWarehouseName;
    }

    public void setWarehouseName(String warehouseName) {
        mWarehouseName = warehouseName;
    }

    /**
     * Same range logic as the dialog's helper: the end is formatted before add moves the shared
     * Calendar back. Example: -7 on day 40 of the year gives a begin of day 33.
     */
    private void selectDateTime(int addDays) {
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        setEndTime(
                DateTimeUtils.getFormatedDateTime(
                        "yyyy-MM-dd",
                        calendar));
        calendar.add(Calendar.DAY_OF_YEAR, addDays);
        setBeginTime(
                DateTimeUtils.getFormatedDateTime(
                        "yyyy-MM-dd",
                        calendar));
    }
}
