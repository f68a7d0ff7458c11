/*
 * Holds one customer approval request as strings plus a list of photo entries, and carries it
 * between screens as a Parcelable extra. writeToParcel and the Parcel constructor handle the
 * fields in the same fixed order, and that order is the whole wire format. Adding, removing or
 * reordering a field means changing both methods together, or every later value shifts into the
 * wrong field.
 */
package net.fentalio.vsfa.v102v.customer.approval.added;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CustomerAddedApprovalEntity implements Parcelable {
    /**
     * The detail screen sends this value as CustomerID when it submits the approval decision.
     */
    private String TID;
    private String CustomerName;
    /**
     * Longitude and latitude are kept as strings and parsed only where they are used.
     */
    private String LNG;
    private String LAT;
    private String Channel;
    private String ChannelName;
    private String Address;
    /**
     * The detail screen compares this value with "01" to decide whether to show the approval
     * controls.
     */
    private String StatusKey;
    private String StatusName;
    private String ApplyDate;
    /**
     * Like LNG and LAT, this field has no setter here, so it is filled only when the object is
     * read from a parcel.
     */
    private String ApplyPersonName;
    private List<String> listPhoto;

    /**
     * The reads must mirror writeToParcel exactly: eleven strings, then the string list. A list
     * written as null comes back as null.
     */
    protected CustomerAddedApprovalEntity(Parcel in) {
        TID = in.readString();
        CustomerName = in.readString();
        LNG = in.readString();
        LAT = in.readString();
        Channel = in.readString();
        ChannelName = in.readString();
        Address = in.readString();
        StatusKey = in.readString();
        StatusName = in.readString();
        ApplyDate = in.readString();
        ApplyPersonName = in.readString();
        listPhoto = in.createStringArrayList();
    }

    /**
     * Android needs this static CREATOR to rebuild instances from a Parcel, for example when
     * getParcelableExtra is called.
     */
    public static final Creator<CustomerAddedApprovalEntity> CREATOR = new Creator<CustomerAddedApprovalEntity>() {
        @Override
        public CustomerAddedApprovalEntity createFromParcel(Parcel in) {
            return new CustomerAddedApprovalEntity(in);
        }

        @Override
        public CustomerAddedApprovalEntity[] newArray(int size) {
            return new CustomerAddedApprovalEntity[size];
        }
    };

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getApplyDate() {
        return ApplyDate;
    }

    public void setApplyDate(String applyDate) {
        ApplyDate = applyDate;
    }

    public String getApplyPersonName() {
        return ApplyPersonName;
    }

    public String getChannel() {
        return Channel;
    }

    public void setChannel(String channel) {
        Channel = channel;
    }

    public String getChannelName() { return ChannelName; }

    public void setChannelName(String channelName) {
        ChannelName = channelName;
    }

    public String getCustomerName() {
        return CustomerName;
    }

    public void setCustomerName(String customerName) {
        CustomerName = customerName;
    }

    public String getLAT() {
        return LAT;
    }

    public String getLNG() {
        return LNG;
    }

    public List<String> getListPhoto() {
        return listPhoto;
    }

    /**
     * The list reference is stored as given, so later changes the caller makes to that list show
     * up here.
     */
    public void setListPhoto(List<String> listPhoto) {
        this.listPhoto = listPhoto;
    }

    public String getStatusKey() {
        return StatusKey;
    }

    public void setStatusKey(String statusKey) {
        StatusKey = statusKey;
    }

    public String getStatusName() {
        return StatusName;
    }

    public void setStatusName(String statusName) {
        StatusName = statusName;
    }

    public String getTID() {
        return TID;
    }

    public void setTID(String tID) {
        TID = tID;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(TID);
        dest.writeString(CustomerName);
        dest.writeString(LNG);
        dest.writeString(LAT);
        dest.writeString(Channel);
        dest.writeString(ChannelName);
        dest.writeString(Address);
        dest.writeString(StatusKey);
        dest.writeString(StatusName);
        dest.writeString(ApplyDate);
        dest.writeString(ApplyPersonName);
        // The list goes last, matching the constructor's createStringArrayList call.
        dest.writeStringList(listPhoto);
    }
}
