/*
 * Holds one SKU and stock status's report input: a list of dated lots, each with product counts
 * and a photo, and one price block with entered prices, AI prices and a photo. All three classes
 * implement Parcelable, and each reading constructor must consume fields in exactly the order its
 * writeToParcel writes them. The manager reads through getLotList and getPriceInfo, which create
 * empty containers on first use, so those getters never return null.
 */
package net.fentalio.vsfa.v133v.report_sku;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class ReportSkuDateAndPriceModel implements Parcelable {
    /**
     * Set at construction from the time since boot: milliseconds below API 17 and nanoseconds from
     * API 17 on, so values from different API levels are not comparable.
     */
    private long mTimestamp;

    public String getStockStatusKey() {
        return mStockStatusKey;
    }

    public void setStockStatusKey(String stockStatusKey) {
        mStockStatusKey = stockStatusKey;
    }

    private String mStockStatusKey;

    public ReportSkuDateAndPriceModel() {
        mTimestamp = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? SystemClock.elapsedRealtime() : SystemClock.elapsedRealtimeNanos();
    }

    /**
     * One production-date lot: the date string, a map from product ID to count string, and the
     * lot's photo.
     */
    public static class LotModel implements Cloneable,Parcelable {
        @Override
        public int describeContents() {
            return 0;
        }

        private LotModel(Parcel in) {
            mLot = in.readString();
            // Entries are copied into the final map, which stays empty if no map was written.
            HashMap<String,String> map = in.readHashMap(null);
            if(map != null) {
                mPidAndCountMap.putAll(map);
            }
            mPhoto = in.readParcelable(PhotoPanelEntity.class.getClassLoader());
        }

        public static final Creator<LotModel> CREATOR = new Creator<LotModel>() {
            @Override
            public LotModel createFromParcel(Parcel in) {
                return new LotModel(in);
            }

            @Override
            public LotModel[] newArray(int size) {
                return new LotModel[size];
            }
        };
        private final Map<String, String> mPidAndCountMap = new HashMap<>();

        public String getCount(String pid) {
            return mPidAndCountMap.get(pid);
        }

        private String mLot;

        public String getLot() {
            return mLot;
        }

        public LotModel setLot(String lot) {
            mLot = lot;
            return this;
        }

        private PhotoPanelEntity mPhoto;

        public LotModel() {
        }

        @NonNull
        @Override
        public LotModel clone() {
            // Counts are copied into the clone's own map, so editing the clone's counts leaves the
            // original unchanged, but both models share the same photo object.
            LotModel model = new LotModel();
            model.mLot = this.mLot;
            model.mPidAndCountMap.putAll(this.mPidAndCountMap);
            model.mPhoto= this.mPhoto;
            return model;
        }

        public PhotoPanelEntity getPhoto() {
            return mPhoto;
        }

        public void setPhoto(PhotoPanelEntity photo) {
            mPhoto = photo;
        }

        @NonNull
        public Map<String, String> getPidAndCountMap() {
            // Returns the live map, so callers that write to it change this lot directly.
            return mPidAndCountMap;
        }

        public void setCount(String pid, String count) {
            mPidAndCountMap.put(pid, count);
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            // Write order is date, counts, photo, and the reading constructor follows the same
            // order.
            dest.writeString(mLot);
            dest.writeMap(mPidAndCountMap);
            dest.writeParcelable(mPhoto,flags);
        }
    }
    /**
     * Fields are read in writeToParcel's order. An absent or empty lot array leaves mLotList null,
     * which getLotList later replaces with an empty list.
     */
    private ReportSkuDateAndPriceModel(Parcel in) {
        mTimestamp = in.readLong();
        mStockStatusKey = in.readString();
        Parcelable[] parcelables = in.readParcelableArray(LotModel.class.getClassLoader());
        if(parcelables!=null && parcelables.length>0) {
            mLotList = new ArrayList<>();
            for (Parcelable parcelable : parcelables) {
                mLotList.add((LotModel) parcelable);
            }
        }
        mPriceInfoModel = in.readParcelable(PriceInfoModel.class.getClassLoader());
    }

    public static final Creator<ReportSkuDateAndPriceModel> CREATOR = new Creator<ReportSkuDateAndPriceModel>() {
        @Override
        public ReportSkuDateAndPriceModel createFromParcel(Parcel in) {
            return new ReportSkuDateAndPriceModel(in);
        }

        @Override
        public ReportSkuDateAndPriceModel[] newArray(int size) {
            return new ReportSkuDateAndPriceModel[size];
        }
    };

    @NonNull
    public List<LotModel> getLotList() {
        // Created lazily, so a model built without lots still returns an empty, writable list.
        if(mLotList == null){
            mLotList = new ArrayList<>();
        }
        return mLotList;
    }

    private ArrayList<LotModel> mLotList;


    public
    @NonNull
    PriceInfoModel getPriceInfo() {
        // Created lazily with empty bundles, so callers can read or put prices without a null
        // check.
        if (mPriceInfoModel == null) {
            mPriceInfoModel = new PriceInfoModel();
        }
        return mPriceInfoModel;
    }


    public long getTimestamp() {
        return mTimestamp;
    }

    private PriceInfoModel mPriceInfoModel;

    public void setPriceInfoModel(PriceInfoModel priceInfoModel) {
        mPriceInfoModel = priceInfoModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeLong(mTimestamp);
        dest.writeString(mStockStatusKey);
        // The list is written as an array, or as null when it was never created.
        dest.writeParcelableArray(mLotList == null ? null : mLotList.toArray(new LotModel[0]),flags);
        dest.writeParcelable(mPriceInfoModel,flags);
    }

    /**
     * Holds the price photo and two Bundles keyed by product ID, one for entered prices and one
     * for AI prices, both stored as strings.
     */
    public static class PriceInfoModel implements Parcelable{
        public static final Creator<PriceInfoModel> CREATOR = new Creator<PriceInfoModel>() {
            @Override
            public PriceInfoModel createFromParcel(Parcel in) {
                return new PriceInfoModel(in);
            }

            @Override
            public PriceInfoModel[] newArray(int size) {
                return new PriceInfoModel[size];
            }
        };

        public PhotoPanelEntity getPhoto() {
            return mPhoto;
        }

        public void setPhoto(PhotoPanelEntity photo) {
            mPhoto = photo;
        }

        private PhotoPanelEntity mPhoto;

        public PriceInfoModel() {
            mPidAndPriceMap = new Bundle();
            mPidAndPriceMapOfAi = new Bundle();
        }



        public Bundle getPidAndPriceMap() {
            return mPidAndPriceMap;
        }

        public Bundle getPidAndPriceMapOfAi(){
            return mPidAndPriceMapOfAi;
        }

        private final Bundle mPidAndPriceMap;
        private final Bundle mPidAndPriceMapOfAi;

        protected PriceInfoModel(Parcel in) {
            mPhoto = in.readParcelable(PhotoPanelEntity.class.getClassLoader());
            // Read order mirrors writeToParcel: photo first, then entered prices, then AI prices.
            mPidAndPriceMap = in.readBundle(getClass().getClassLoader());
            mPidAndPriceMapOfAi = in.readBundle(getClass().getClassLoader());
        }

        /**
         * Keyed by the product's ID; only the entered-price bundle is read, never the AI one.
         */
        public String getPrice(ProductUnitEntity productUnitEntity)
        {
            return mPidAndPriceMap.getString(productUnitEntity.getProductID());
        }

        public void setPrice(ProductUnitEntity productUnitEntity,String price)
        {
            mPidAndPriceMap.putString(productUnitEntity.getProductID(),price);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeParcelable(mPhoto,flags);
            dest.writeBundle(mPidAndPriceMap);
            dest.writeBundle(mPidAndPriceMapOfAi);
        }
    }
}
