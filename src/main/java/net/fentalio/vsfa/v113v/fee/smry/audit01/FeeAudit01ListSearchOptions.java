/*
 * A mutable set of fee audit list filters: a date range as yyyy-MM-dd strings, names, organization
 * and channel IDs with names, a status key, and paging. A new instance covers the seven days
 * ending today, with status "01", page index 1 and page size 0. The search dialog edits a clone,
 * so the caller's instance changes only if it accepts the returned copy.
 */
package net.fentalio.vsfa.v113v.fee.smry.audit01;

import androidx.annotation.NonNull;

import java.util.Calendar;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class FeeAudit01ListSearchOptions implements Cloneable{
    private String mBeginTime;
    private String mChannelID;
    private String mChannelName;
    private String mCustomerName;
    private String mEndTime;
    private String mOrgID;
    private String mOrgName;
    /**
     * Paging starts at 1, and the page size stays 0 until setPageSize is called.
     */
    private int mPageIndex = 1;
    private int mPageSize;
    private String mPersonName;
    private String mStatus;

    /**
     * selectDateTime fills both date fields, then the status defaults to "01".
     */
    public FeeAudit01ListSearchOptions() {
        selectDateTime(-7);
        mStatus = "01";
    }

    @NonNull
    @Override
    protected FeeAudit01ListSearchOptions clone() {
        // A shallow copy is enough because every field is a String or an int, so setters on the
        // copy leave the original alone. The catch returns a fresh default instance rather than
        // null.
        try {
            return (FeeAudit01ListSearchOptions)super.clone();
        } catch (CloneNotSupportedException e) {
            return new FeeAudit01ListSearchOptions();
        }
    }

    public String getBeginTime() {
        return mBeginTime;
    }

    public void setBeginTime(String beginTime) {
        mBeginTime = beginTime;
    }

    public String getChannelID() {
        return mChannelID;
    }

    public void setChannelID(String channelID) {
        mChannelID = channelID;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public void setChannelName(String channelName) {
        mChannelName = channelName;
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

    public String getOrgID() {
        return mOrgID;
    }

    public void setOrgID(String orgID) {
        mOrgID = orgID;
    }

    public String getOrgName() {
        return mOrgName;
    }

    public void setOrgName(String orgName) {
        mOrgName = orgName;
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

    private void selectDateTime(int delta){
        // The end date is formatted before add() shifts the same Calendar, so -7 gives a begin
        // date seven days before the end.
        Calendar now = VSfaInnerClock.getCurrentCalendar();
        setEndTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", now));
        now.add(Calendar.DAY_OF_YEAR, delta);
        setBeginTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", now));
    }
}
