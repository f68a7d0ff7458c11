/*
 * Holds the filter and paging values for a schedule-approval search. Construction sets a default
 * date range and a default pending status. Callers read and write each value through its getter
 * and setter, and can copy the whole set with clone.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import androidx.annotation.NonNull;

import java.util.Calendar;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class ScheduleApprovalSearchOptions implements Cloneable
{
    private String mBeginTime;
    private String mEndTime;
    private String mPersonName;
    private String mStatus; //0,3待审核 1通过 2不通过 3修改待审核 4废弃
    /**
     * Stays 0 until setPageSize is called.
     */
    private int mPageSize;
    /**
     * Page numbering starts at 1.
     */
    private int mPageIndex = 1;
    private String mOrgID;
    private String mOrgName;

    public ScheduleApprovalSearchOptions()
    {
        // Sets the end to today and the begin to seven days earlier, both as yyyy-MM-dd.
        selectDateTime(-7);
        // The default filter covers both pending codes, 0 and 3, in one comma-joined value.
        mStatus = ScheduleApprovalStatus.ApprovalStatus_0_3_待审核;
    }

    @Override
    @NonNull
    protected ScheduleApprovalSearchOptions clone()
    {
        try
        {
            // Field-by-field copy. The fields are Strings and ints, and the setters replace them,
            // so changing the copy's values leaves the original as it was.
            return (ScheduleApprovalSearchOptions)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Reached only if cloning is refused. The fallback carries default values, not the
            // copied ones.
            return new ScheduleApprovalSearchOptions();
        }
    }

    public String getBeginTime()
    {
        return mBeginTime;
    }

    public void setBeginTime(String beginTime)
    {
        mBeginTime = beginTime;
    }

    public String getEndTime()
    {
        return mEndTime;
    }

    public void setEndTime(String endTime)
    {
        mEndTime = endTime;
    }

    public String getOrgID()
    {
        return mOrgID;
    }

    public void setOrgID(String orgID)
    {
        mOrgID = orgID;
    }

    public String getOrgName()
    {
        return mOrgName;
    }

    public void setOrgName(String orgName)
    {
        mOrgName = orgName;
    }

    public int getPageIndex()
    {
        return mPageIndex;
    }

    public void setPageIndex(int pageIndex)
    {
        mPageIndex = pageIndex;
    }

    public int getPageSize()
    {
        return mPageSize;
    }

    public void setPageSize(int pageSize)
    {
        mPageSize = pageSize;
    }

    public String getPersonName()
    {
        return mPersonName;
    }

    public void setPersonName(String personName)
    {
        mPersonName = personName;
    }

    public String getStatus()
    {
        return mStatus;
    }

    public void setStatus(String status)
    {
        mStatus = status;
    }

    private void selectDateTime(int day)
    {
        Calendar mSelDateTime = VSfaInnerClock.getCurrentCalendar();
        // The end is formatted before the calendar is shifted, because add changes this same
        // calendar. With day = -7 and today being the 10th, the end is the 10th and the begin is
        // the 3rd.
        setEndTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", mSelDateTime));
        mSelDateTime.add(Calendar.DAY_OF_YEAR, day);
        setBeginTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", mSelDateTime));
    }
}
