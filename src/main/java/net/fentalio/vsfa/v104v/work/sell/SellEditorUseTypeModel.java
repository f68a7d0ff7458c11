/*
 * Editable values for one use type of one SKU in one stock status: a remark and, per product key,
 * a count, a final price and a suggested price, all strings. The dialog tags tree nodes with
 * copies from clone, and the object travels in parcels with its three maps.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class SellEditorUseTypeModel implements Cloneable, Parcelable {
    private String mSku;
    private String mStockStatusKey;
    private String mUseTypeKey;
    private String mRemark;
    /**
     * <商品Key,数量>
     */
    private final Map<String, String> mPidAndCountMap = new HashMap<>();
    /**
     * <商品Key,最终价格>
     */
    private final Map<String, String> mPidAndPriceMap = new HashMap<>();
    /**
     * <商品Key,建议价格>
     */
    private final Map<String, String> mPidAndSuggestionPriceMap = new HashMap<>();

    public SellEditorUseTypeModel() {
    }

    @Override
    @NonNull
    public SellEditorUseTypeModel clone() {
        SellEditorUseTypeModel cloned = new SellEditorUseTypeModel();
        cloned.mSku = mSku;
        cloned.mStockStatusKey = mStockStatusKey;
        cloned.mUseTypeKey = mUseTypeKey;
        cloned.mRemark = mRemark;
        cloned.mPidAndCountMap.putAll(mPidAndCountMap);
        cloned.mPidAndPriceMap.putAll(mPidAndPriceMap);
        cloned.mPidAndSuggestionPriceMap.putAll(mPidAndSuggestionPriceMap);
        return cloned;
    }

    /**
     * Returns null when nothing was stored for this product key; getPrice and getSuggestionPrice
     * behave the same way.
     */
    public String getCount(String pid) {
        return mPidAndCountMap.get(pid);
    }

    public String getPrice(String pid) {
        return mPidAndPriceMap.get(pid);
    }

    public String getRemark() {
        return mRemark;
    }

    public void setRemark(String remark) {
        mRemark = remark;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * Returns this so calls chain, as in the dialog's default node:
     * setSku(...).setStockStatusKey(...).setUseTypeKey(...).
     */
    public SellEditorUseTypeModel setSku(String sku) {
        mSku = sku;
        return this;
    }

    public String getStockStatusKey() {
        return mStockStatusKey;
    }

    public SellEditorUseTypeModel setStockStatusKey(String stockStatusKey) {
        mStockStatusKey = stockStatusKey;
        return this;
    }

    public String getSuggestionPrice(String pid) {
        return mPidAndSuggestionPriceMap.get(pid);
    }

    public String getUseTypeKey() {
        return mUseTypeKey;
    }

    public SellEditorUseTypeModel setUseTypeKey(String useTypeKey) {
        mUseTypeKey = useTypeKey;
        return this;
    }

    /**
     * Puts or replaces the value, so a repeated product key keeps only the last one.
     */
    public void setCount(String pid, String count) {
        mPidAndCountMap.put(pid, count);
    }

    public void setPrice(String pid, String price) {
        mPidAndPriceMap.put(pid, price);
    }

    public void setSuggestionPrice(String pid, String suggestionPrice) {
        mPidAndSuggestionPriceMap.put(pid, suggestionPrice);
    }

    public static final Creator<SellEditorUseTypeModel> CREATOR = new Creator<SellEditorUseTypeModel>() {
        @Override
        public SellEditorUseTypeModel createFromParcel(Parcel in) {
            return new SellEditorUseTypeModel(in);
        }

        @Override
        public SellEditorUseTypeModel[] newArray(int size) {
            return new SellEditorUseTypeModel[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: four strings, then the count, price and
     * suggested-price maps. Changing either side alone would shift every later value. A null map
     * read adds nothing, leaving that map empty.
     */
    protected SellEditorUseTypeModel(Parcel in) {
        mSku = in.readString();
        mStockStatusKey = in.readString();
        mUseTypeKey = in.readString();
        mRemark = in.readString();
        HashMap temp = in.readHashMap(null);
        if (temp != null) mPidAndCountMap.putAll(temp);
        temp = in.readHashMap(null);
        if (temp != null) mPidAndPriceMap.putAll(temp);
        temp = in.readHashMap(null);
        if (temp != null) mPidAndSuggestionPriceMap.putAll(temp);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mSku);
        dest.writeString(mStockStatusKey);
        dest.writeString(mUseTypeKey);
        dest.writeString(mRemark);
        // The three maps must stay in this order to match the constructor's readHashMap calls.
        dest.writeMap(mPidAndCountMap);
        dest.writeMap(mPidAndPriceMap);
        dest.writeMap(mPidAndSuggestionPriceMap);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
