/*
 * Holds the list search criteria and paging values that the search dialog edits. A new instance
 * defaults to page 1 with page size 30, status "0", and a date range ending today and starting
 * seven days earlier, both as yyyy-MM-dd text. clone makes a field-by-field copy. Every field is a
 * String or an int, so the copy shares no mutable state with the original.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import androidx.annotation.NonNull;

import java.util.Calendar;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class TakeStockV5ListSearchOptions implements Cloneable {
    private String mNumber; // 单据号码（搜索关键字）
    private String mPersonName; // 人员名称（搜索关键字）
    private String mWarehouseId; // 仓库ID
    private String mBeginTime; // 开始日期
    private String mEndTime; // 结束日期
    private String mStatus; // 单据状态
    private int mPageSize;
    private int mPageIndex; // 页码
    private String mWarehouseName; // 仓库名称

    // 搜索条件初始化默认值
    public TakeStockV5ListSearchOptions() {
        mPageSize = 30;
        mPageIndex = 1;
        mStatus="0";
        // Dates come from the app clock at construction time, so an instance kept for a long time
        // still holds the day it was created.
        selectDateTime(-7);
    }

    @NonNull
    @Override
    protected TakeStockV5ListSearchOptions clone() {
        try {
            // The class implements Cloneable, so super.clone does not throw here; the catch exists
            // only to satisfy the checked exception.
            return (TakeStockV5ListSearchOptions)super.clone();
        }catch(CloneNotSupportedException e){
            return new TakeStockV5ListSearchOptions();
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

    public String getWarehouseId() {
        return mWarehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        mWarehouseId = warehouseId;
    }

    public String getWarehouseName() {
        return mWarehouseName;
    }

    public void setWarehouseName(String mWarehouseName) {
        this.mWarehouseName = mWarehouseName;
    }

    private void selectDateTime(int noDateTime){
        Calendar cal = VSfaInnerClock.getCurrentCalendar();
        setEndTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",cal));
        // setEndTime runs before add because add moves cal in place; with -7 the begin date lands
        // seven days before the end date.
        cal.add(Calendar.DAY_OF_YEAR, noDateTime);
        setBeginTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",cal));
    }
}
