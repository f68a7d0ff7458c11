/*
 * Turns a suggested vehicle-load product list, received in one of three shapes, into a
 * SuggestedInfo made of two lookup maps. Each converter walks its rows once. For each row it adds
 * the row's count into a map keyed by product ID plus stock status, and it files the product ID
 * under a key made of SKU plus stock status. V1 takes the SKU and status from each row. V2 looks
 * the SKU up from the product ID, and V3 reads it from the enclosing JSON group; both always use
 * the status "01". Each converter returns a new SuggestedInfo, which is empty rather than null
 * when the input has no usable data.
 */
package net.fentalio.vsfa.v001v.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoOrderBaseManager
{
    public static final String TAG=AutoOrderBaseManager.class.getSimpleName();
    /**
     * Result holder filled by the converters below; both maps are final and start empty, so
     * callers can read them without null checks even when conversion found nothing.
     */
    public static class SuggestedInfo
    {
        /**
         * The key is ProductID joined directly to the status, e.g. "P1" and "01" give "P101"; the
         * value is the running total, kept as a string.
         */
        public final Map<String,String> mPidStatusAndCountMap =new HashMap<>();
        /**
         * The key is SKU joined to the status, e.g. "S1" and "01" give "S101"; the list holds each
         * product ID under that key once, in first-seen order.
         */
        public final Map<String,List<String>> mSkuStatusAndPidListMap =new HashMap<>();
    }


    //============================================================
    public static class ApiResponseDataV1
    {
        public List<LoadVechileProduct> LoadVechileProducts;
    }

    public static class LoadVechileProduct
    {
        /**
         * All fields stay as the strings received; Count is summed later through MathUtils.add,
         * not parsed here.
         */
        public String ProductID,SKU,Count,StockSatus;
    }

    public static class ApiResponseV1 extends AsyncBaseEntity<ApiResponseDataV1>
    {
    }

    public static SuggestedInfo requestListOnline_convert_v1(ApiResponseV1 result)
    {
        SuggestedInfo suggestedInfo = new SuggestedInfo();
        // A missing Data or product list is logged as unexpected and yields an empty result
        // instead of an exception.
        if(result.Data==null)
        {
            LogEx.w(TAG, "意料外返回值", "Data=null");
            return suggestedInfo;
        }else if(result.Data.LoadVechileProducts ==null)
        {
            LogEx.w(TAG, "意料外返回值", "LoadVechileProducts=null");
            return suggestedInfo;
        }
        for (LoadVechileProduct loadVechileProduct : result.Data.LoadVechileProducts) {
            final String tidAndStatusKey = loadVechileProduct.ProductID + loadVechileProduct.StockSatus;
            String oldCount = suggestedInfo.mPidStatusAndCountMap.get(tidAndStatusKey);
            String newCount = loadVechileProduct.Count;
            // On a key's first row oldCount is null; later rows with the same product and status
            // are combined with the stored total, e.g. counts "3" then "2" for P1 with status 01
            // both go through MathUtils.add into key "P101".
            String percentTotalCount = MathUtils.add(oldCount, newCount);
            suggestedInfo.mPidStatusAndCountMap.put(tidAndStatusKey, percentTotalCount);

            final String skuAndStatusKey = loadVechileProduct.SKU + loadVechileProduct.StockSatus;
            List<String> skuTids = suggestedInfo.mSkuStatusAndPidListMap.get(skuAndStatusKey);
            if (skuTids == null) {
                skuTids = new ArrayList<>();
                suggestedInfo.mSkuStatusAndPidListMap.put(skuAndStatusKey, skuTids);
            }
            // The contains check keeps the list free of duplicates when one product appears in
            // several rows, e.g. two rows for P1 under S1 leave ["P1"]; it is a linear scan of the
            // list.
            if (!skuTids.contains(loadVechileProduct.ProductID)) {
                skuTids.add(loadVechileProduct.ProductID);
            }
        }
        LogEx.i(TAG, "请求建议装车单成功", "下载数量=", result.Data.LoadVechileProducts.size()
                , "mSkuStatusAndPidListMap.size=", suggestedInfo.mSkuStatusAndPidListMap.size()
                , "mPidStatusAndCountMap.size=", suggestedInfo.mPidStatusAndCountMap.size());
        return suggestedInfo;
    }

    public static class Product
    {
        public String ProductID;
        public String Count;
    }
    public static class ApiResponseDataV2
    {
        public List<Product> ProductList;
    }

    public static class ApiResponseV2 extends AsyncBaseEntity<ApiResponseDataV2>
    {
        /**
         * Marked transient so serializers that honour the modifier skip this field when reading or
         * writing the response.
         */
        public transient SuggestedInfo SuggestedInfo;
    }
    public static SuggestedInfo requestListOnline_convert_v2(ApiResponseV2 result)
    {
        SuggestedInfo suggestedInfo = new SuggestedInfo();
        if(result.Data==null)
        {
            LogEx.w(TAG, "意料外返回值", "Data=null");
            return suggestedInfo;
        }else if(result.Data.ProductList ==null)
        {
            LogEx.w(TAG, "意料外返回值", "LoadVechileProducts=null");
            return suggestedInfo;
        }
        for (Product loadVechileProduct : result.Data.ProductList) {
            // This response has no stock status, so every product is filed under the fixed status
            // "01"; its keys then line up with V1 rows whose status is "01".
            final String tidAndStatusKey = loadVechileProduct.ProductID + "01";
            String oldCount = suggestedInfo.mPidStatusAndCountMap.get(tidAndStatusKey);
            String newCount = loadVechileProduct.Count;
            String percentTotalCount = MathUtils.add(oldCount, newCount);
            suggestedInfo.mPidStatusAndCountMap.put(tidAndStatusKey, percentTotalCount);

            // The SKU is not part of this response; it is looked up by product ID through
            // ProductSKUEntity.Dao, so grouping depends on what that lookup returns at conversion
            // time.
            final String skuAndStatusKey = ProductSKUEntity.Dao.getSkuByTid(loadVechileProduct.ProductID) + "01";
            List<String> skuTids = suggestedInfo.mSkuStatusAndPidListMap.get(skuAndStatusKey);
            if (skuTids == null) {
                skuTids = new ArrayList<>();
                suggestedInfo.mSkuStatusAndPidListMap.put(skuAndStatusKey, skuTids);
            }
            if (!skuTids.contains(loadVechileProduct.ProductID)) {
                skuTids.add(loadVechileProduct.ProductID);
            }
        }
        LogEx.i(TAG, "请求V2建议装车单成功", "下载数量=", result.Data.ProductList.size()
                , "mSkuStatusAndPidListMap.size=", suggestedInfo.mSkuStatusAndPidListMap.size()
                , "mPidStatusAndCountMap.size=", suggestedInfo.mPidStatusAndCountMap.size());
        return suggestedInfo;
    }

    /**
     * Expects a JSON array of SKU groups, each an object with "SKU" and a "productList" array of
     * objects holding "ProductID" and an integer "Count"; blank or whitespace-only input returns
     * an empty result.
     */
    public static SuggestedInfo requestListOnline_convert_v3(String jsonArrayString)
    {
        SuggestedInfo suggestedInfo = new SuggestedInfo();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(jsonArrayString))
        {
            LogEx.w(TAG, "requestListOnline_convert_v3","不是有效数据", jsonArrayString);
            return suggestedInfo;
        }
        try
        {
            int productCount =0;
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            for(int skuIndex = 0, skuCount=jsonArray.length();skuIndex<skuCount;skuIndex++) {
                final JSONObject skuJO = jsonArray.getJSONObject(skuIndex);
                String sku = skuJO.getString("SKU");
                JSONArray productList = skuJO.getJSONArray("productList");
                // productCount runs across all groups and counts every product row read; it is
                // used only in the success log.
                for(int productIndex = 0, productCount1 =productList.length();productIndex<productCount1;productIndex++,productCount++)
                {
                    final JSONObject productJO = productList.getJSONObject(productIndex);
                    // Count is read as an int and turned back into a string so it goes through the
                    // same string summing as V1 and V2.
                    int count = productJO.getInt("Count");
                    String productID = productJO.getString("ProductID");

                    final String tidAndStatusKey = productID + "01";
                    String oldCount = suggestedInfo.mPidStatusAndCountMap.get(tidAndStatusKey);
                    String newCount = String.valueOf(count);
                    String percentTotalCount = MathUtils.add(oldCount, newCount);
                    suggestedInfo.mPidStatusAndCountMap.put(tidAndStatusKey, percentTotalCount);

                    // Every product in one group shares that group's SKU key, e.g. SKU "S1" gives
                    // "S101".
                    final String skuAndStatusKey = sku + "01";
                    List<String> skuTids = suggestedInfo.mSkuStatusAndPidListMap.get(skuAndStatusKey);
                    if (skuTids == null) {
                        skuTids = new ArrayList<>();
                        suggestedInfo.mSkuStatusAndPidListMap.put(skuAndStatusKey, skuTids);
                    }
                    if (!skuTids.contains(productID)) {
                        skuTids.add(productID);
                    }
                }
            }
            LogEx.i(TAG, "requestListOnline_convert_v3","转换成功",  "json.size=",jsonArrayString.length()
                    , "产品数量=",productCount
                    , "mSkuStatusAndPidListMap.size=", suggestedInfo.mSkuStatusAndPidListMap.size()
                    , "mPidStatusAndCountMap.size=", suggestedInfo.mPidStatusAndCountMap.size());
        }
        catch(Exception ex)
        {
            // org.json throws when a required key is missing or has the wrong type; the rows
            // converted before the failure stay in the returned result, so bad input gives a
            // partial result rather than an exception.
            LogEx.e(TAG,"requestListOnline_convert_v3", "出现未知异常",jsonArrayString, ex);
        }
        return suggestedInfo;
    }
}
