/*
 * Holds one leave application record with string fields for identity, leave type, time span,
 * coordinates, location, remark and approval status, plus an integer approval status key. Gson
 * builds instances from JSON text, either one object or a whole array. The Parcelable part lets a
 * record be put into an Intent and rebuilt on the other side. That only works while writeToParcel
 * and the Parcel constructor handle the fields in exactly the same sequence.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class VacationRecord implements Parcelable {


    /**
     * TID : (value)申请ID
     * AccountID : (value)账号ID
     * PersonID : (value)人员标识
     * PersonName : (value)人员名称
     * VacationType : (value)假期类型
     * StartDateTime : (value)开始时间
     * EndDateTime : (value)结束时间
     * LNG : (value)经度
     * LAT : (value)纬度
     * Location : (value)申请地点
     * Remark : (value)备注
     * ApplyDateTime : (value)申请时间
     * ApprovalStatusKey : (value)审批状态key
     * ApprovalStatus : (value)审批状态
     */
    private String TID;
    private String AccountID;
    private String PersonID;
    private String PersonName;
    /**
     * VacationTypeKey is absent from the field list above, but it is parcelled and read just like
     * the other strings.
     */
    private String VacationTypeKey;
    private String VacationType;
    private String StartDateTime;
    private String EndDateTime;
    private String LNG;
    private String LAT;
    private String Location;
    private String Remark;
    private String ApplyDateTime;
    /**
     * This is the only non-string field; if the JSON omits it, Gson leaves it at its default of 0.
     */
    private int ApprovalStatusKey;
    private String ApprovalStatus;

    /**
     * Parses a JSON array into a list of records; a null input string gives a null result rather
     * than an empty list.
     */
    public static List<VacationRecord> arrayPersonRecordFromData(String str) {

        // The anonymous TypeToken subclass keeps the generic element type, so Gson creates
        // VacationRecord objects rather than generic maps.
        Type listType = new TypeToken<ArrayList<VacationRecord>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    /**
     * Parses a single JSON object into one record; fields that are missing from the JSON keep
     * their defaults.
     */
    public static VacationRecord objectFromData(String str) {

        return new Gson().fromJson(str, VacationRecord.class);
    }

    public String getAccountID() {
        return AccountID;
    }

    public void setAccountID(String AccountID) {
        this.AccountID = AccountID;
    }

    public String getApplyDateTime() {
        return ApplyDateTime;
    }

    public void setApplyDateTime(String ApplyDateTime) {
        this.ApplyDateTime = ApplyDateTime;
    }

    public String getApprovalStatus() {
        return ApprovalStatus;
    }

    public void setApprovalStatus(String ApprovalStatus) {
        this.ApprovalStatus = ApprovalStatus;
    }

    public String getEndDateTime() {
        return EndDateTime;
    }

    public void setEndDateTime(String EndDateTime) {
        this.EndDateTime = EndDateTime;
    }

    public String getLAT() {
        return LAT;
    }

    public void setLAT(String LAT) {
        this.LAT = LAT;
    }

    public String getLNG() {
        return LNG;
    }

    public void setLNG(String LNG) {
        this.LNG = LNG;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String Location) {
        this.Location = Location;
    }

    public String getPersonID() {
        return PersonID;
    }

    public void setPersonID(String PersonID) {
        this.PersonID = PersonID;
    }

    public String getPersonName() {
        return PersonName;
    }

    public void setPersonName(String PersonName) {
        this.PersonName = PersonName;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String Remark) {
        this.Remark = Remark;
    }

    public String getStartDateTime() {
        return StartDateTime;
    }

    public void setStartDateTime(String StartDateTime) {
        this.StartDateTime = StartDateTime;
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

    public void setVacationType(String VacationType) {
        this.VacationType = VacationType;
    }

    public String getVacationTypeKey() {
        return VacationTypeKey;
    }

    public void setVacationTypeKey(String VacationTypeKey) {
        this.VacationTypeKey = VacationTypeKey;
    }

    /**
     * Returns 0 because the record holds no file descriptors, only strings and an int.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the same sequence the Parcel constructor reads them. ApprovalStatusKey
     * comes last, after ApprovalStatus, unlike its place in the field list, so reordering either
     * side would shift every value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.TID);
        dest.writeString(this.AccountID);
        dest.writeString(this.PersonID);
        dest.writeString(this.PersonName);
        dest.writeString(this.VacationTypeKey);
        dest.writeString(this.VacationType);
        dest.writeString(this.StartDateTime);
        dest.writeString(this.EndDateTime);
        dest.writeString(this.LNG);
        dest.writeString(this.LAT);
        dest.writeString(this.Location);
        dest.writeString(this.Remark);
        dest.writeString(this.ApplyDateTime);
        dest.writeString(this.ApprovalStatus);
        dest.writeInt(this.ApprovalStatusKey);
    }

    /**
     * The public no-arg constructor gives Gson and callers an empty record to fill.
     */
    public VacationRecord() {
    }

    /**
     * Reads the fields back in writeToParcel's sequence; the int is read last to match the final
     * writeInt.
     */
    protected VacationRecord(Parcel in) {
        this.TID = in.readString();
        this.AccountID = in.readString();
        this.PersonID = in.readString();
        this.PersonName = in.readString();
        this.VacationTypeKey = in.readString();
        this.VacationType = in.readString();
        this.StartDateTime = in.readString();
        this.EndDateTime = in.readString();
        this.LNG = in.readString();
        this.LAT = in.readString();
        this.Location = in.readString();
        this.Remark = in.readString();
        this.ApplyDateTime = in.readString();
        this.ApprovalStatus = in.readString();
        this.ApprovalStatusKey = in.readInt();
    }

    /**
     * Android looks up a static field named CREATOR to rebuild records from Parcels, for example
     * when reading the "data" extra from an Intent.
     */
    public static final Parcelable.Creator<VacationRecord> CREATOR = new Parcelable.Creator<VacationRecord>() {
        @Override
        public VacationRecord createFromParcel(Parcel source) {
            return new VacationRecord(source);
        }

        @Override
        public VacationRecord[] newArray(int size) {
            return new VacationRecord[size];
        }
    };
}
