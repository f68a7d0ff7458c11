/*
 * Groups the lots recorded under one use type, keeping the use-type key together with a display
 * name looked up from it. It travels through a Parcel as the key, the name, and then the lot list
 * as a parcelable array.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class PurchaseAndStockInAddUseTypeModel implements Parcelable {
    protected String mUseTypeKey;
    protected String mUseTypeName;
    protected ArrayList<PurchaseAndStockInAddLotModel> mLotList;

    public PurchaseAndStockInAddUseTypeModel() {
    }

    /**
     * Creates the list on first access, so callers always get a non-null ArrayList they can add
     * lots to directly.
     */
    @NonNull
    public List<PurchaseAndStockInAddLotModel> getLotList(){
        if(mLotList == null){
            mLotList = new ArrayList<>();
        }
        return mLotList;
    }

    public String getUseTypeKey() {
        return mUseTypeKey;
    }

    /**
     * Setting the key also refreshes the name through PurchaseAndStockInEnum, so the two match
     * unless setUseTypeName is called afterwards.
     */
    public void setUseTypeKey(String useTypeKey) {
        this.mUseTypeKey = useTypeKey;
        setUseTypeName(PurchaseAndStockInEnum.getUseTypeName(useTypeKey));
    }

    public CharSequence getUseTypeName() {
        return mUseTypeName;
    }

    public void setUseTypeName(String useTypeName) {
        this.mUseTypeName = useTypeName;
    }

    protected PurchaseAndStockInAddUseTypeModel(Parcel in) {
        this.mUseTypeKey = in.readString();
        this.mUseTypeName = in.readString();
        Parcelable[] mLotListArray = in.readParcelableArray(PurchaseAndStockInAddLotModel.class.getClassLoader());
        // A null or empty array leaves mLotList null; getLotList then supplies an empty list, so
        // an empty lot list reads back as empty.
        if(mLotListArray != null && mLotListArray.length > 0){
            mLotList = new ArrayList<>();
            for(Parcelable lotItem : mLotListArray){
                mLotList.add((PurchaseAndStockInAddLotModel)lotItem);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(this.mUseTypeKey);
        dest.writeString(this.mUseTypeName);
        // A list that was never created is written as a null array.
        dest.writeParcelableArray(mLotList == null ? null : getLotList().toArray(new PurchaseAndStockInAddLotModel[0]), flags);
    }

    public static final Parcelable.Creator<PurchaseAndStockInAddUseTypeModel> CREATOR = new Parcelable.Creator<PurchaseAndStockInAddUseTypeModel>() {
        @Override
        public PurchaseAndStockInAddUseTypeModel createFromParcel(Parcel source) {
            return new PurchaseAndStockInAddUseTypeModel(source);
        }

        @Override
        public PurchaseAndStockInAddUseTypeModel[] newArray(int size) {
            return new PurchaseAndStockInAddUseTypeModel[size];
        }
    };
}
