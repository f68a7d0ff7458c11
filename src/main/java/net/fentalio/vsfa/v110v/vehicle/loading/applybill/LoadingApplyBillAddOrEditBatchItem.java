/*
 * Holds one batch row (an ID, a batch name, a photo path and a count) and flattens it to and from
 * a Parcel, so lists of rows can travel as Bundle or Intent extras. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, and CREATOR is what Android uses to
 * rebuild rows and arrays of rows.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.os.Parcel;
import android.os.Parcelable;

public class LoadingApplyBillAddOrEditBatchItem implements Parcelable {
    /**
     * The model fills this with a random UUID for new rows and later finds a row's photo target by
     * matching this value.
     */
    private String mID;
    private String mBatchName;
    private String mPhotoPath;
    private int mBatchCount;

    public int getBatchCount() {
        return mBatchCount;
    }

    public void setBatchCount(int batchCount) {
        mBatchCount = batchCount;
    }

    public String getBatchName() {
        return mBatchName;
    }

    public void setBatchName(String batchName) {
        mBatchName = batchName;
    }

    public String getID() {
        return mID;
    }

    public void setID(String ID) {
        mID = ID;
    }

    public String getPhotoPath() {
        return mPhotoPath;
    }

    public void setPhotoPath(String photoPath) {
        mPhotoPath = photoPath;
    }

    public LoadingApplyBillAddOrEditBatchItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Three strings and then the int; the Parcel constructor reads them back in exactly this
        // order.
        dest.writeString(this.mID);
        dest.writeString(this.mBatchName);
        dest.writeString(this.mPhotoPath);
        dest.writeInt(this.mBatchCount);
    }

    /**
     * Must mirror writeToParcel field for field; reordering either side alone would put, for
     * example, the photo path into the batch name on read.
     */
    protected LoadingApplyBillAddOrEditBatchItem(Parcel in) {
        this.mID = in.readString();
        this.mBatchName = in.readString();
        this.mPhotoPath = in.readString();
        this.mBatchCount = in.readInt();
    }

    public static final Creator<LoadingApplyBillAddOrEditBatchItem> CREATOR = new Creator<LoadingApplyBillAddOrEditBatchItem>() {
        @Override
        public LoadingApplyBillAddOrEditBatchItem createFromParcel(Parcel source) {
            return new LoadingApplyBillAddOrEditBatchItem(source);
        }

        @Override
        public LoadingApplyBillAddOrEditBatchItem[] newArray(int size) {
            return new LoadingApplyBillAddOrEditBatchItem[size];
        }
    };

}
