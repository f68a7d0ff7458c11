/*
 * Carries one stock status key together with its lot list and photo list, and passes them through
 * an Android Parcel. Fields are written and read in the same fixed order: the key string, then the
 * lot array, then the photo array. The getters create an empty list on first use, so callers
 * always get a non-null live list.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class TakeStockStockStatusModel implements android.os.Parcelable {
    private String mStockStatusKey;
    private ArrayList<TakeStockLotModel> mLotList;
    private ArrayList<PhotoPanelEntity> mPhotoList;

    public TakeStockStockStatusModel(){}
    /**
     * Reads the fields in the same order that writeToParcel writes them. A null or zero-length
     * array leaves the list field null, and the getters later turn that into an empty list, so a
     * missing list and an empty list restore to the same state.
     */
    private TakeStockStockStatusModel(android.os.Parcel in) {
        mStockStatusKey = in.readString();
        // Each entry is cast straight to TakeStockLotModel, so the array written for this slot
        // must hold only that type.
        android.os.Parcelable[] lotListParcelable = in.readParcelableArray(TakeStockLotModel.class.getClassLoader());
        if(lotListParcelable != null && lotListParcelable.length > 0){
            mLotList = new ArrayList<>();
            for (android.os.Parcelable parcelable : lotListParcelable) {
                mLotList.add((TakeStockLotModel) parcelable);
            }
        }
        android.os.Parcelable[] photoListParcelable = in.readParcelableArray(PhotoPanelEntity.class.getClassLoader());
        if(photoListParcelable != null && photoListParcelable.length > 0){
            mPhotoList = new ArrayList<>();
            for (android.os.Parcelable parcelable : photoListParcelable) {
                mPhotoList.add((PhotoPanelEntity) parcelable);
            }
        }
    }

    /**
     * The Parcelable machinery uses CREATOR to rebuild instances and typed arrays of this model.
     */
    public static final android.os.Parcelable.Creator<TakeStockStockStatusModel> CREATOR
            = new android.os.Parcelable.Creator<TakeStockStockStatusModel>() {
        public TakeStockStockStatusModel createFromParcel(android.os.Parcel in) {
            return new TakeStockStockStatusModel(in);
        }

        public TakeStockStockStatusModel[] newArray(int size) {
            return new TakeStockStockStatusModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes this model;
     * getSelectedSkuAndStockStatusModelListMap relies on this to attach lots.
     */
    @NonNull
    public List<TakeStockLotModel> getLotList() {
        if(mLotList == null){
            mLotList = new ArrayList<>();
        }
        return mLotList;
    }
    @NonNull
    public ArrayList<PhotoPanelEntity> getPhotoList() {
        if(mPhotoList == null){
            mPhotoList = new ArrayList<>();
        }
        return mPhotoList;
    }

    public String getStockStatusKey() {
        return mStockStatusKey;
    }

    public void setStockStatusKey(String stockStatusKey) {
        mStockStatusKey = stockStatusKey;
    }

    @Override
    public void writeToParcel(@NonNull android.os.Parcel dest, int flags) {
        dest.writeString(mStockStatusKey);
        // A list that was never created is written as a null array, which the constructor reads
        // back as an absent list.
        dest.writeParcelableArray(mLotList == null ? null : mLotList.toArray(new TakeStockLotModel[0]),flags);
        dest.writeParcelableArray(mPhotoList == null ? null : mPhotoList.toArray(new PhotoPanelEntity[0]),flags);
    }
}
