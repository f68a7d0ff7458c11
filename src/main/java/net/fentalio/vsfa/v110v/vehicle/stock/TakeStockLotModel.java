/*
 * Holds one lot's counted quantities per product ID as strings, and can be copied or sent through
 * a Parcel. writeToParcel writes the lot first and then the map, and the private constructor reads
 * them back in that same order.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class TakeStockLotModel implements Cloneable,Parcelable{
    /**
     * Keyed by product ID. getCount returns null for an ID that was never set, and setCount
     * overwrites an existing entry.
     */
    private final Map<String,String> mPidAndCountMap = new HashMap<>();
    private String mLot;
    public TakeStockLotModel(){
    }

    private TakeStockLotModel(Parcel in){
        mLot = in.readString();
        // Reads with a null class loader; a null result leaves the map empty.
        HashMap hashMap = in.readHashMap(null);
        if (hashMap != null) {
            mPidAndCountMap.putAll(hashMap);
        }
    }

    /**
     * The copy gets its own map, so later setCount calls on either object do not affect the other;
     * the String values themselves are shared.
     */
    @NonNull
    @Override
    public TakeStockLotModel clone(){
        TakeStockLotModel result = new TakeStockLotModel();
        result.mLot = this.mLot;
        result.mPidAndCountMap.putAll(this.mPidAndCountMap);
        return result;
    }

    public String getCount(String pid) {
        return mPidAndCountMap.get(pid);
    }

    public String getLot() {
        return mLot;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public TakeStockLotModel setLot(String lot) {
        this.mLot = lot;
        return this;
    }

    /**
     * Returns the live map, not a copy, so changes made through it change this model.
     */
    @NonNull
    public Map<String, String> getPidAndCountMap() {
        return mPidAndCountMap;
    }

    public void setCount(String pid,String count) {
        this.mPidAndCountMap.put(pid,count);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel p, int i) {
        p.writeString(mLot);
        p.writeMap(mPidAndCountMap);
    }

    public static final Creator<TakeStockLotModel> CREATOR = new Creator<TakeStockLotModel>() {
        @Override
        public TakeStockLotModel createFromParcel(Parcel in) {
            return new TakeStockLotModel(in);
        }

        @Override
        public TakeStockLotModel[] newArray(int size) {
            return new TakeStockLotModel[size];
        }
    };
}
