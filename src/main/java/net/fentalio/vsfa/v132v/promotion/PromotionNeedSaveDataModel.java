/*
 * Holds what was entered for one promotion. Product-id keyed quantities, prices and suggestion
 * prices are each grouped by SKU status. writeToParcel writes the promotion id and then the three
 * maps as serializables, and the Parcel constructor reads them back in that same order, so the two
 * must change together. Only the quantity map decides isEmpty and getSkuCount. The price maps are
 * read per status and product.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class PromotionNeedSaveDataModel implements Parcelable
{
    /**
     * Android uses this to rebuild instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<PromotionNeedSaveDataModel> CREATOR = new Parcelable.Creator<PromotionNeedSaveDataModel>()
    {
        @Override
        public PromotionNeedSaveDataModel createFromParcel(Parcel in)
        {
            return new PromotionNeedSaveDataModel(in);
        }

        @Override
        public PromotionNeedSaveDataModel[] newArray(int size)
        {
            return new PromotionNeedSaveDataModel[size];
        }
    };
    /**
     * TID of the promotion given to the public constructor; set once and never changed.
     */
    public final String MS531ID;
    //key  SkuStatus,第一个Map key为PID
    public final HashMap<String, Map<String,Integer>> mSkuStatusAndPidCountMap = new HashMap<>();
    /**
     * Same nesting as the quantity map, but holding price strings; filled through putPrice.
     */
    public final HashMap<String,Map<String, String>> mSkuStatusAndPidPriceMap = new HashMap<>();
    public final HashMap<String,Map<String, String>> mSkuStatusAndPidSuggestionPriceMap = new HashMap<>();

    public PromotionNeedSaveDataModel(MS531_SalesPromotionEntity ms531Entity)
    {
        MS531ID = ms531Entity.getTID();
    }

    @SuppressWarnings("unchecked")
    protected PromotionNeedSaveDataModel(Parcel in)
    {
        MS531ID = in.readString();
        // The unchecked casts rely on the write order: quantities, then prices, then suggestion
        // prices. A null or empty map read here leaves the field's empty map in place, so the
        // fields are never null after unparceling.
        HashMap<String, Map<String, Integer>> skuStatusAndPidCountMap = (HashMap<String, Map<String, Integer>>) in.readSerializable();
        if(skuStatusAndPidCountMap != null && skuStatusAndPidCountMap.size()>0) {
            mSkuStatusAndPidCountMap.putAll(skuStatusAndPidCountMap);
        }

        HashMap<String,Map<String, String>> skuStatusAndPidPriceMap = (HashMap<String, Map<String, String>>) in.readSerializable();
        if(skuStatusAndPidPriceMap != null && skuStatusAndPidPriceMap.size()>0) {
            mSkuStatusAndPidPriceMap.putAll(skuStatusAndPidPriceMap);
        }

        HashMap<String,Map<String, String>> skuStatusAndPidSuggestionPriceMap = (HashMap<String, Map<String, String>>) in.readSerializable();
        if(skuStatusAndPidSuggestionPriceMap != null && skuStatusAndPidSuggestionPriceMap.size()>0) {
            mSkuStatusAndPidSuggestionPriceMap.putAll(skuStatusAndPidSuggestionPriceMap);
        }
    }
    @Override
    public int describeContents()
    {
        return 0;
    }
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags)
    {
        dest.writeString(MS531ID);
        dest.writeSerializable(mSkuStatusAndPidCountMap);
        dest.writeSerializable(mSkuStatusAndPidPriceMap);
        dest.writeSerializable(mSkuStatusAndPidSuggestionPriceMap);
    }

    public int getSkuCount()
    {
        // Counts SKU status keys, not products or quantities: two statuses with five products each
        // give 2.
        return mSkuStatusAndPidCountMap.size();
    }

    public HashMap<String, Map<String, Integer>> getSkuStatusAndPidCountMap()
    {
        return mSkuStatusAndPidCountMap;
    }

    public boolean isEmpty()
    {
        // Looks only at quantities, so a model holding prices but no quantities still reports
        // empty.
        return mSkuStatusAndPidCountMap.isEmpty();
    }

    public void put(String key, Map<String, Integer> selectedItemResultMap)
    {
        // Replaces the whole inner map for that status; nothing is merged.
        mSkuStatusAndPidCountMap.put(key, selectedItemResultMap);
    }

    @Nullable
    public String getPrice(String skuStatus, String productId)
    {
        Map<String, String> priceMap = mSkuStatusAndPidPriceMap.get(skuStatus);
        // Null both when no prices were stored for the status and when the product has no price in
        // it.
        if(priceMap==null || priceMap.isEmpty())return null;
        return priceMap.get(productId);
    }

    public void putPrice(String skuStatus, Map<String, String> priceMap)
    {
        // Replaces any earlier price map for this status.
        mSkuStatusAndPidPriceMap.put(skuStatus, priceMap);
    }

    @Nullable
    public String getSuggestionPrice(String skuStatus, String productId)
    {
        Map<String, String> suggestionPriceMap = mSkuStatusAndPidSuggestionPriceMap.get(skuStatus);
        if(suggestionPriceMap==null || suggestionPriceMap.isEmpty())return null;
        return suggestionPriceMap.get(productId);
    }

    public void putSuggestionPrice(String skuStatus, Map<String, String> suggestionPriceMap)
    {
        mSkuStatusAndPidSuggestionPriceMap.put(skuStatus, suggestionPriceMap);
    }
}
