/*
 * Holds one lot's number and its per-product counts, and is passed between activities as a
 * Parcelable. Counts live in a map from product ID to count text. setCount removes the entry for 0
 * or null, so an empty map means the lot has no nonzero count. getCount reads an absent ID with 0
 * as the fallback.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.utils.Utils;

public class ProductLotInputResult implements Parcelable {

    private String mLotNumber;
    private final Map<String,String> mProductIdAndCountMap = new HashMap<>();
    public int getCount(@NonNull String key) {
        String countString = mProductIdAndCountMap.get(key);
        return Utils.obj2int(countString, 0);
    }

    public String getLotNumber() {
        return mLotNumber;
    }

    public void setLotNumber(@Nullable String key) {
        mLotNumber = key;
    }
    public boolean isCountEmpty() {
        return mProductIdAndCountMap.isEmpty();
    }

    /**
     * Negative counts are stored like positive ones; only 0 and null clear the entry.
     */
    public void setCount(@NonNull String key,@Nullable Integer count) {
        if(count == null || count == 0) {
            mProductIdAndCountMap.remove(key);
        }else{
            String stringValue = count.toString();
            mProductIdAndCountMap.put(key,stringValue);
        }
    }

    public ProductLotInputResult(){
    }

    /**
     * Reads the fields in the order writeToParcel writes them: the lot number, then the map.
     */
    protected ProductLotInputResult(Parcel in) {
        mLotNumber = in.readString();
        // Entries are copied into the final map rather than replacing it; a null or empty map
        // leaves the lot with no counts.
        HashMap map = in.readHashMap(this.getClass().getClassLoader());
        if(map!=null&&map.size()>0){
            mProductIdAndCountMap.putAll(map);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLotNumber);
        dest.writeMap(mProductIdAndCountMap);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProductLotInputResult> CREATOR = new Creator<ProductLotInputResult>() {
        @Override
        public ProductLotInputResult createFromParcel(Parcel in) {
            return new ProductLotInputResult(in);
        }

        @Override
        public ProductLotInputResult[] newArray(int size) {
            return new ProductLotInputResult[size];
        }
    };

}
