/*
 * Holds the filter and paging values for the stock-move list search, which start as status "1",
 * page 1 with 30 rows, and a date range from seven days before the inner clock's today up to
 * today. Every field is a String or an int, so the shallow clone the search dialog edits shares no
 * mutable state with the original.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MoveStockListSearchOptions implements Cloneable {
    @Nullable
    private String mBeginTime;
    @Nullable
    private String mEndTime;
    //单号
    @Nullable
    private String mNumber;
    /**
     * The default "1" matches the dialog's btn1 radio, which is also what its reset restores.
     */
    @Nullable
    private String mStatus = "1";
    //  操作人
    @Nullable
    private String mPersonName;

    /**
     * The search dialog never sets the paging values, so a clone keeps the caller's page size and
     * index.
     */
    private int mPageSize = 30;
    private int mPageIndex = 1;

    //  仓库ID
    private String mWarehouseId;
    private String mWarehouseName;

    /**
     * 选择起止日期
     *
     * @param start_date 起始日期相对今天的偏移天数
     */
    private void selectDateTime(int start_date) {
        Calendar nowCalendar = VSfaInnerClock.getCurrentCalendar();//系统当前时间
        String end_date = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", nowCalendar);
        setEndTime(end_date);
        nowCalendar.add(Calendar.DAY_OF_YEAR, start_date);//系统当前时间前几天
        String start_date1 = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", nowCalendar);
        setBeginTime(start_date1);
    }

    public MoveStockListSearchOptions() {
        selectDateTime(-7);//默认最近一周的数据
    }

    @NonNull
    @Override
    protected MoveStockListSearchOptions clone() {
        try {
            return (MoveStockListSearchOptions) super.clone();
        } catch (CloneNotSupportedException ex) {
            return new MoveStockListSearchOptions();
        }
    }

    @Nullable
    public String getBeginTime() {
        return mBeginTime;
    }

    public void setBeginTime(@Nullable String beginTime) {
        mBeginTime = beginTime;
    }

    @Nullable
    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(@Nullable String endTime) {
        mEndTime = endTime;
    }

    @Nullable
    public String getNumber() {
        return mNumber;
    }

    public void setNumber(@Nullable String number) {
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

    @Nullable
    public String getPersonName() {
        return mPersonName;
    }

    public void setPersonName(@Nullable String personName) {
        mPersonName = personName;
    }

    @Nullable
    public String getStatus() {
        return mStatus;
    }

    public void setStatus(@Nullable String status) {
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

    public void setWarehouseName(String warehouseName) {
        mWarehouseName = warehouseName;
    }
}
