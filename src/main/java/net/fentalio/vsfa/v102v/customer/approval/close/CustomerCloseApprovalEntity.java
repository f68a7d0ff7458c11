/*
 * Holds one customer-close request and carries it from the list screen to the detail screen as an
 * intent extra. writeToParcel and the Parcel constructor must read and write the same fields in
 * the same order and with the same types. Otherwise every later field shifts when the entity is
 * restored. The only constructor shown reads from a Parcel.
 */
package net.fentalio.vsfa.v102v.customer.approval.close;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CustomerCloseApprovalEntity implements Parcelable {

    /**
     * Sent as CloseID when a decision is posted, so it identifies the request on the server.
     */
    private String TID;
    private String CustomerName;
    private String Channel;
    private String ChannelName;
    private String Address;
    private String ApplyDate;
    private String SubmitAccountID;
    private String SubmitPersonID;
    private String SubmitPersonName;
    private String CheckDate;
    private String CheckAccountID;
    private String CheckPersonID;
    private String CheckPersonName;
    private String CloseKey;
    private String CloseName;
    private String CheckRemark;
    /**
     * The detail screen accepts a decision only at 0. The adapter colors 0, 1 and 2, with its own
     * comments naming them pending, approved and not passed.
     */
    private int StatusKey;
    private String StatusName;

    /**
     * Paths that VSfaConfig resolves to image files; a null or empty list hides the photo grid on
     * the detail screen.
     */
    private List<String> listPhoto;

    // Parcelable implementation
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order; the constructor below must read in exactly this sequence.
        out.writeString(TID);
        out.writeString(CustomerName);
        out.writeString(Channel);
        out.writeString(ChannelName);
        out.writeString(Address);
        out.writeString(ApplyDate);
        out.writeString(SubmitAccountID);
        out.writeString(SubmitPersonID);
        out.writeString(SubmitPersonName);
        out.writeString(CheckDate);
        out.writeString(CheckAccountID);
        out.writeString(CheckPersonID);
        out.writeString(CheckPersonName);
        out.writeString(CloseKey);
        out.writeString(CloseName);
        out.writeString(CheckRemark);
        // The only int field sits between CheckRemark and StatusName, so readInt must come at the
        // same point when reading.
        out.writeInt(StatusKey);
        out.writeString(StatusName);
        // Parcel writes a null list as a marker, and createStringArrayList reads that back as
        // null, which keeps the null check on the detail screen meaningful.
        out.writeStringList(listPhoto);
    }

    /**
     * Required by Android so getParcelableExtra can rebuild the entity and arrays of it.
     */
    public static final Parcelable.Creator<CustomerCloseApprovalEntity> CREATOR
            = new Parcelable.Creator<CustomerCloseApprovalEntity>() {
        @Override
        public CustomerCloseApprovalEntity createFromParcel(Parcel in) {
            return new CustomerCloseApprovalEntity(in);
        }

        @Override
        public CustomerCloseApprovalEntity[] newArray(int size) {
            return new CustomerCloseApprovalEntity[size];
        }
    };

    /**
     * Protected, so only CREATOR and subclasses use it; each read mirrors writeToParcel in turn.
     */
    protected CustomerCloseApprovalEntity(Parcel in) {
        this.TID = in.readString();
        this.CustomerName = in.readString();
        this.Channel = in.readString();
        this.ChannelName = in.readString();
        this.Address = in.readString();
        this.ApplyDate = in.readString();
        this.SubmitAccountID = in.readString();
        this.SubmitPersonID = in.readString();
        this.SubmitPersonName = in.readString();
        this.CheckDate = in.readString();
        this.CheckAccountID = in.readString();
        this.CheckPersonID = in.readString();
        this.CheckPersonName = in.readString();
        this.CloseKey = in.readString();
        this.CloseName = in.readString();
        this.CheckRemark = in.readString();
        this.StatusKey = in.readInt();
        this.StatusName = in.readString();
        // Comes back as a new ArrayList, or null if a null list was written.
        this.listPhoto = in.createStringArrayList();
    }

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

    public String getChannel() {
        return Channel;
    }

    public void setChannel(String channel) {
        Channel = channel;
    }

    public String getChannelName() {
        return ChannelName;
    }

    public void setChannelName(String channelName) {
        ChannelName = channelName;
    }

    public String getCheckAccountID() {
        return CheckAccountID;
    }

    public void setCheckAccountID(String checkAccountID) {
        CheckAccountID = checkAccountID;
    }

    public String getCheckDate() {
        return CheckDate;
    }

    public void setCheckDate(String checkDate) {
        CheckDate = checkDate;
    }

    public String getCheckPersonID() {
        return CheckPersonID;
    }

    public void setCheckPersonID(String checkPersonID) {
        CheckPersonID = checkPersonID;
    }

    public String getCheckPersonName() {
        return CheckPersonName;
    }

    public void setCheckPersonName(String checkPersonName) {
        CheckPersonName = checkPersonName;
    }

    public String getCheckRemark() {
        return CheckRemark;
    }

    public void setCheckRemark(String checkRemark) {
        CheckRemark = checkRemark;
    }

    public String getCloseKey() {
        return CloseKey;
    }

    public void setCloseKey(String closeKey) {
        CloseKey = closeKey;
    }

    public String getCloseName() {
        return CloseName;
    }

    public void setCloseName(String closeName) {
        CloseName = closeName;
    }

    public String getCustomerName() {
        return CustomerName;
    }

    public void setCustomerName(String customerName) {
        CustomerName = customerName;
    }

    /**
     * Returns the stored list itself; the detail screen passes it straight to the photo adapter.
     */
    public List<String> getListPhoto() {
        return listPhoto;
    }

    public void setListPhoto(List<String> listPhoto) {
        this.listPhoto = listPhoto;
    }

    /**
     * Read by both screens: the detail screen hides the decision layout unless it is 0, and the
     * adapter picks the status color from it.
     */
    public int getStatusKey() {
        return StatusKey;
    }

    public void setStatusKey(int statusKey) {
        StatusKey = statusKey;
    }

    public String getStatusName() {
        return StatusName;
    }

    public void setStatusName(String statusName) {
        StatusName = statusName;
    }

    public String getSubmitAccountID() {
        return SubmitAccountID;
    }

    public void setSubmitAccountID(String submitAccountID) {
        SubmitAccountID = submitAccountID;
    }

    public String getSubmitPersonID() {
        return SubmitPersonID;
    }

    public void setSubmitPersonID(String submitPersonID) {
        SubmitPersonID = submitPersonID;
    }

    public String getSubmitPersonName() {
        return SubmitPersonName;
    }

    public void setSubmitPersonName(String submitPersonName) {
        SubmitPersonName = submitPersonName;
    }

    /**
     * The value the detail screen posts as CloseID.
     */
    public String getTID() {
        return TID;
    }

    public void setTID(String TID) {
        this.TID = TID;
    }

}
