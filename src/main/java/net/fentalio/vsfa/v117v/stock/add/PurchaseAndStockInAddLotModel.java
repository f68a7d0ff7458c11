/*
 * Holds one lot's entries: a lot name, a remark, and a count and a price string per product ID. It
 * can be prefilled with prices from a Bundle of price info and copied with clone(). It travels
 * through a Parcel by writing and reading its four fields in the same order.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;

public class PurchaseAndStockInAddLotModel implements Cloneable,Parcelable {
    protected String mLot;
    protected String mRemark;
    /**
     * Counts and prices are both keyed by product ID and stored as strings; a product may appear
     * in one map and not the other.
     */
    protected final Map<String/*productID*/, String/*count*/> mPidAndCountMap = new HashMap<>();
    protected final Map<String/*productID*/, String/*price*/> mPidAndPriceMap = new HashMap<>();

    public PurchaseAndStockInAddLotModel() {
    }
    /**
     * Prefills a price for each child product from the Bundle entry under its product ID. It picks
     * the first of last purchase price, purchase price and cost price that converts to a value
     * above zero. Example: last purchase price "0", purchase price "12.5" and cost price "9" set
     * the price to "12.5". Products with no Bundle entry or no positive price get none, and a null
     * or empty list or Bundle leaves both maps empty.
     */
    public PurchaseAndStockInAddLotModel(List<ProductUnitEntity> childProductList
            , @Nullable Bundle pidAndPriceInfoMap) {
        if(childProductList != null && childProductList.size() > 0
                && pidAndPriceInfoMap != null && pidAndPriceInfoMap.size() > 0) {
            for (ProductUnitEntity productUnitEntity : childProductList) {
                PurchaseAndStockInAddModel.ProductPriceInfo priceInfo = pidAndPriceInfoMap.getParcelable(productUnitEntity.getProductID());
                if (priceInfo == null) continue;
                if (Utils.obj2double(priceInfo.LastPurchasePrice) > 0) {
                    this.setPrice(productUnitEntity.getProductID(), priceInfo.LastPurchasePrice);
                    continue;
                }
                if (Utils.obj2double(priceInfo.PurchasePrice) > 0) {
                    this.setPrice(productUnitEntity.getProductID(), priceInfo.PurchasePrice);
                    continue;
                }
                if (Utils.obj2double(priceInfo.CostPrice) > 0) {
                    this.setPrice(productUnitEntity.getProductID(), priceInfo.CostPrice);
                }
            }
        }
    }

    /**
     * Copies the entries into the new lot's own maps, so the clone's counts and prices can change
     * without altering this lot.
     */
    @NonNull
    @Override
    protected PurchaseAndStockInAddLotModel clone() {
        PurchaseAndStockInAddLotModel result = new PurchaseAndStockInAddLotModel();
        result.mLot = mLot;
        result.mRemark = mRemark;
        result.mPidAndCountMap.putAll(mPidAndCountMap);
        result.mPidAndPriceMap.putAll(mPidAndPriceMap);
        return result;
    }

    public String getCount(String pid) {
        return mPidAndCountMap.get(pid);
    }
    public String getLot() {
        return mLot;
    }

    public PurchaseAndStockInAddLotModel setLot(String lot) {
        this.mLot = lot;
        return this;
    }
    /**
     * Returns the live map, so callers that write to it change this lot.
     */
    @NonNull public Map<String, String> getPidAndCountMap(){
        return mPidAndCountMap;
    }
    public String getPrice(String pid) {
        return this.mPidAndPriceMap.get(pid);
    }

    public String getRemark() {
        return mRemark;
    }

    public void setRemark(String remark) {
        this.mRemark = remark;
    }
    public void setCount(String pid, String count) {
        this.mPidAndCountMap.put(pid,count);
    }
    public void setPrice(String pid, String price) {
        this.mPidAndPriceMap.put(pid,price);
    }

    /**
     * Reads fields in the order writeToParcel writes them: lot, remark, count map, price map; each
     * map is filled only when the read result is non-null.
     */
    protected PurchaseAndStockInAddLotModel(Parcel in) {
        this.mLot = in.readString();
        this.mRemark = in.readString();
        Map map;
        map = in.readHashMap(null); if(map != null) {this.mPidAndCountMap.putAll(map);}
        map = in.readHashMap(null); if(map != null) {this.mPidAndPriceMap.putAll(map);}
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(this.mLot);
        dest.writeString(this.mRemark);
        dest.writeMap(this.mPidAndCountMap);
        dest.writeMap(this.mPidAndPriceMap);
    }

    public static final Parcelable.Creator<PurchaseAndStockInAddLotModel> CREATOR = new Parcelable.Creator<PurchaseAndStockInAddLotModel>() {
        @Override
        public PurchaseAndStockInAddLotModel createFromParcel(Parcel source) {
            return new PurchaseAndStockInAddLotModel(source);
        }

        @Override
        public PurchaseAndStockInAddLotModel[] newArray(int size) {
            return new PurchaseAndStockInAddLotModel[size];
        }
    };
}
