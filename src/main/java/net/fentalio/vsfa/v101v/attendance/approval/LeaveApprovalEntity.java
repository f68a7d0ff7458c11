/*
 * Carries one leave request with its approval state between screens as a Parcelable. It holds
 * eleven string fields. writeToParcel and the Parcel constructor must handle them in the same
 * order, because a parcel stores values by position only. PersonID has no setter here, so within
 * this class it is filled only from a Parcel.
 */
package net.fentalio.vsfa.v101v.attendance.approval;

import android.os.Parcel;
import android.os.Parcelable;

public class LeaveApprovalEntity implements Parcelable {
    private String TID;
    private String PersonID;
    private String PersonName;
    private String VacationType;
    private String ApplyDateTime;
    private String StartDateTime;
    private String EndDateTime;
    private String Remark;
    private String ApprovalStatus;
    private String ApprovalStatusName;
    private String ApprovalRemark;

    /**
     * The read order mirrors writeToParcel exactly; adding, removing or reordering a field on one
     * side shifts every later value into the wrong field.
     */
    protected LeaveApprovalEntity(Parcel in) {
        TID = in.readString();
        PersonID = in.readString();
        PersonName = in.readString();
        VacationType = in.readString();
        ApplyDateTime = in.readString();
        StartDateTime = in.readString();
        EndDateTime = in.readString();
        Remark = in.readString();
        ApprovalStatus = in.readString();
        ApprovalStatusName = in.readString();
        ApprovalRemark = in.readString();
    }

    /**
     * Leaves every field null until setters fill them; writeString accepts null, so a partly
     * filled entity can still be parcelled.
     */
    public LeaveApprovalEntity() {
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances; newArray supplies typed arrays
     * for parcelled lists.
     */
    public static final Creator<LeaveApprovalEntity> CREATOR = new Creator<LeaveApprovalEntity>() {
        @Override
        public LeaveApprovalEntity createFromParcel(Parcel in) {
            return new LeaveApprovalEntity(in);
        }

        @Override
        public LeaveApprovalEntity[] newArray(int size) {
            return new LeaveApprovalEntity[size];
        }
    };

    public String getApplyDateTime() {
        return ApplyDateTime;
    }

    public void setApplyDateTime(String applyDateTime) {
        ApplyDateTime = applyDateTime;
    }

    public String getApprovalRemark() {
        return ApprovalRemark;
    }

    public void setApprovalRemark(String approvalRemark) {
        ApprovalRemark = approvalRemark;
    }

    public String getApprovalStatus() {
        return ApprovalStatus;
    }

    public void setApprovalStatus(String approvalStatus) {
        ApprovalStatus = approvalStatus;
    }

    public String getApprovalStatusName() {
        return ApprovalStatusName;
    }

    public void setApprovalStatusName(String approvalStatusName) {
        ApprovalStatusName = approvalStatusName;
    }

    public String getEndDateTime() {
        return EndDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        EndDateTime = endDateTime;
    }

    public String getPersonID() {
        return PersonID;
    }

    public String getPersonName() {
        return PersonName;
    }

    public void setPersonName(String personName) {
        PersonName = personName;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public String getStartDateTime() {
        return StartDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        StartDateTime = startDateTime;
    }

    public String getTID() {
        return TID;
    }

    public void setTID(String TID) {
        this.TID = TID;
    }

    public String getVacationType() {
        return VacationType;
    }

    public void setVacationType(String vacationType) {
        VacationType = vacationType;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors, only strings.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract the Parcel constructor reads back.
        dest.writeString(TID);
        dest.writeString(PersonID);
        dest.writeString(PersonName);
        dest.writeString(VacationType);
        dest.writeString(ApplyDateTime);
        dest.writeString(StartDateTime);
        dest.writeString(EndDateTime);
        dest.writeString(Remark);
        dest.writeString(ApprovalStatus);
        dest.writeString(ApprovalStatusName);
        dest.writeString(ApprovalRemark);
    }
}
