/*
 * Adds display and permission rules on top of the edit model's loaded schedule header (Ms301Data).
 * Editing is allowed only for approval statuses "0" to "3", and only when the plan start date is
 * not before the current week's Monday. Any other status, or a start date that fails to parse,
 * denies it. The info getters join a person name and a timestamp with four spaces and drop a
 * trailing three-digit part.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import androidx.annotation.NonNull;

import java.util.Calendar;

import net.fentalio.framework.utils.TextUtils;

class ScheduleV2DetailModel extends ScheduleV2EditModel
{
    public ScheduleV2DetailModel(ScheduleV2AddModel superModel)
    {
        super(superModel);
    }

    public boolean isCanEdit()
    {
        switch (getApprovalStatus())
        {
            case "0":
            case "1":
            case "2":
            case "3":
                Calendar planStartDateCalendar = getMs301Data().getPlanStartDate();
                Calendar currentWeekMondayCalendar = getCurrentWeekMondayCalendar();
                // A null start date gives false; a start date equal to this week's Monday still
                // counts as editable.
                return planStartDateCalendar != null && !planStartDateCalendar.before(currentWeekMondayCalendar);
            default:
                return false;
        }
    }
    public boolean isHadRemark()
    {
        return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getApprovalRemark());
    }
    public CharSequence getApplyInfo()
    {
        // The regex removes a final dot or space plus three digits, so a timestamp ending ".123"
        // or " 123" loses that ending.
        return String.format("%s    %s",
                TextUtils.valueOfNoNull(getMs301Data().PersonName),
                TextUtils.valueOfNoNull(getMs301Data().ApplyDateTime).replaceAll("[\\. ]\\d{3}$",""));
    }
    public CharSequence getApprovalInfo()
    {
        return String.format("%s    %s",
                TextUtils.valueOfNoNull(getMs301Data().ApprovalPersonName),
                TextUtils.valueOfNoNull(getMs301Data().ApprovalDateTime).replaceAll("[\\. ]\\d{3}$",""));
    }
    @NonNull
    public String getApprovalStatus()
    {
        return TextUtils.valueOfNoNull(getMs301Data().ApprovalStatus);
    }
    public CharSequence getApprovalStatusName()
    {
        return ScheduleApprovalStatus.getStatusDisplayName(getApprovalStatus());
    }
    public CharSequence getApprovalRemark()
    {
        return getMs301Data().ApprovalRemark;
    }
}
