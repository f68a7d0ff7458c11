/*
 * Holds the account-add record list filters and paging: begin and end dates as yyyy-MM-dd strings,
 * person name, review status, page index and page size. A new instance covers the last seven days,
 * with status "01" and page 1. The search dialog edits a clone of this object.
 */
package net.fentalio.vsfa.v122v.account;

import androidx.annotation.NonNull;

import java.util.Calendar;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class AccountAddRecordListSearchOptions implements Cloneable {
    private String mBeginTime;
    private String mEndTime;
    private String mPersonName;
    private String mStatus = AccountAddRecordStatus.STATUS_01_NEW;
    private int mPageIndex = 1;
    /**
     * Not initialized, so it stays 0 until a caller sets it.
     */
    private int mPageSize;

    public AccountAddRecordListSearchOptions() {
        selectDateTime(-7);
    }

    @Override
    @NonNull
    protected AccountAddRecordListSearchOptions clone() {
        try {
            return (AccountAddRecordListSearchOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            return new AccountAddRecordListSearchOptions();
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


    /**
     * End is today and start is date days earlier. The end date is formatted before add() changes
     * the shared Calendar.
     */
    private void selectDateTime(int date) {
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        setEndTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
        calendar.add(Calendar.DAY_OF_YEAR, date);
        setBeginTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
    }
}
