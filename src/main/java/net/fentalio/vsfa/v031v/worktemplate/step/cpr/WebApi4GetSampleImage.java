/*
 * Loads per-customer sample images from the web API in the background and keeps them in a shared
 * cache held by WhenFullInitSyncThenAutoClearCache under TAG. The two public request methods
 * return early when the customer list is blank or the feature flag is off. They also skip
 * customers that already have a cache entry. Responses are merged into a map of customer ID to
 * image type to item list. getSampleImageEntity reads that map and builds PhotoPanelEntity objects
 * marked with a "PhotoTypeKey" value. isSampleImage and whenInitDisplayNameTextView use that mark
 * to tell sample images apart from other photos.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ThrottleHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;

public class WebApi4GetSampleImage {
    /**
     * Used both as the log tag and as the cache key, so changing it also changes which cache entry
     * is read.
     */
    private final static String TAG = "门店照片类型标准图";

    /**
     * Feature flag "EnableCprSampleImage" read from lessee configuration; when false, no request
     * is sent.
     */
    public static boolean isEnable(){
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableCprSampleImage");
    }
    @NonNull
    private static Map<String, Map<String, List<ApiResponseDataItem>>> getCustomerIdAndDataMap() {
        Map<String, Map<String, List<ApiResponseDataItem>>> customerIdAndDataMap;
        if (WhenFullInitSyncThenAutoClearCache.containsKey(TAG)) {
            customerIdAndDataMap = WhenFullInitSyncThenAutoClearCache.get(TAG);
        } else {
            customerIdAndDataMap = WhenFullInitSyncThenAutoClearCache.put(TAG, new HashMap<>());
        }
        return customerIdAndDataMap;
    }

    /**
     * A customer gets a cache entry only when a response contains items for it. A customer whose
     * response had no items therefore stays uncached and is requested again on the next call.
     */
    public static void requestOnlineAsyncInBG(String customerId) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerId)) {
            return;
        }
        if (!isEnable()) {
            return;
        }
        if (getCustomerIdAndDataMap().containsKey(customerId)) {
            LogEx.i(TAG, "缓存已经有数据时,忽略在线请求", customerId);
            return;
        }
        requestOnlineAsyncInBGNow(Collections.singleton(customerId));
    }

    public static void requestOnlineAsyncInBG(List<WorkCustomerEntity> customerEntityList) {
        if (customerEntityList == null || customerEntityList.isEmpty()) {
            return;
        }
        if (!isEnable()) {
            return;
        }
        // The filtering runs inside the ThrottleHelper callback, which is keyed by TAG and
        // "refreshAsync" with 2000 as its interval. The cache is therefore checked when the
        // callback runs, not when this method is called.
        ThrottleHelper.invoke(TAG, "refreshAsync", 2000, () -> {
            // A Set drops duplicate customer IDs in the list, so each ID is sent at most once.
            Set<String> customerIDList = new HashSet<>(customerEntityList.size());
            WorkCustomerEntity entity;
            for (int i = 0; i < customerEntityList.size(); i++) {
                entity = customerEntityList.get(i);
                if (!getCustomerIdAndDataMap().containsKey(entity.getCustomerID())) {
                    customerIDList.add(entity.getCustomerID());
                }
            }
            if (customerIDList.isEmpty()) {
                LogEx.i(TAG, "缓存都已经有数据时,忽略在线请求", "size=", customerEntityList.size());
                return;
            }
            requestOnlineAsyncInBGNow(customerIDList);
        });
    }

    /**
     * Sends all IDs in one "BaseData.Customer.GetSampleImageV2" call. Errors are only logged. The
     * cache is filled in the success callback, so a failed request leaves the customers uncached
     * and free to be requested again.
     */
    private static void requestOnlineAsyncInBGNow(Set<String> customerIDList) {
        LogEx.i(TAG, "请求数量=", customerIDList.size());
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("BaseData.Customer.GetSampleImageV2")
                .addRequestParams("CustomerIDs", customerIDList)
                .setOnError(e -> LogEx.w(TAG, e))
                .setOnSuccessBeforePostExecute(response -> {
                    if (response.Data == null) {
                        return;
                    }
                    // A null or empty ConfigList adds no cache entries.
                    if (response.Data.ConfigList == null || response.Data.ConfigList.isEmpty()) {
                        LogEx.d(TAG, "请求返回的结果为空!");
                        return;
                    }
                    Map<String, Map<String, List<ApiResponseDataItem>>> customerIdAndDataMap = getCustomerIdAndDataMap();
                    Map<String, List<ApiResponseDataItem>> pTypeKeyAndDataMap;
                    List<ApiResponseDataItem> dataList;
                    // Items are grouped first by CustomerID, then by ImageType, creating missing
                    // levels on demand. For example, items (C1, shelf, url1) and (C1, shelf, url2)
                    // end up as C1 -> shelf -> [url1 item, url2 item]. The contains check relies
                    // on the five-field equals, so an identical item from a repeated response is
                    // not added twice.
                    for (ApiResponseDataItem item : response.Data.ConfigList) {
                        pTypeKeyAndDataMap = customerIdAndDataMap.get(item.CustomerID);
                        if (pTypeKeyAndDataMap == null) {
                            pTypeKeyAndDataMap = new HashMap<>();
                            customerIdAndDataMap.put(item.CustomerID, pTypeKeyAndDataMap);
                        }
                        dataList = pTypeKeyAndDataMap.get(item.ImageType);
                        if (dataList == null) {
                            dataList = new ArrayList<ApiResponseDataItem>();
                            pTypeKeyAndDataMap.put(item.ImageType, dataList);
                        }
                        if (!dataList.contains(item)) {//避免重复
                            dataList.add(item);
                        }
                    }
                    LogEx.d(TAG, "请求返回的数量=", response.Data.ConfigList.size());
                }).requestAsync(ApiResponse.class);
    }
    @Nullable
    public static List<PhotoPanelEntity> getSampleImageEntity(String customerId, String photoTypeKey, String cprItemName) {
        Map<String, List<ApiResponseDataItem>> pTypeKeyAndData = getCustomerIdAndDataMap().get(customerId);
        if (pTypeKeyAndData == null || pTypeKeyAndData.isEmpty()) {
            LogEx.d(TAG, "该客户没有任何数据", "cprItemName=", cprItemName, "photoTypeKey=",photoTypeKey);
            return null;
        }
        List<ApiResponseDataItem> list = pTypeKeyAndData.get(photoTypeKey);
        if (list == null || list.isEmpty()) {
            LogEx.d(TAG, "该客户没有对应PhotoTypeKey的标准图","cprItemName=", cprItemName, "photoTypeKey=",photoTypeKey);
            return null;
        }
        List<PhotoPanelEntity> result = new ArrayList<>();
        PhotoPanelEntity entity;
        for (ApiResponseDataItem item: list){
            LogEx.i(TAG, "该客户PhotoTypeKey存在标准图", "cprItemName=",cprItemName, "photoTypeKey=", photoTypeKey, list.size());
            entity = new PhotoPanelEntity(item.ImageUrl);
            entity.setValue("PhotoTypeKey", photoTypeKey);
            entity.setErrorInfo(item.getDisplayName());
            entity.setTagInfo("标准照");
            result.add(entity);
        }
        return result;
    }
    /**
     * An entity counts as a sample only if its PhotoTypeKey value is non-blank. In this code, that
     * value is set only by getSampleImageEntity.
     */
    public static boolean isSampleImage(PhotoPanelEntity entity) {
        return entity != null && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(entity.getValue("PhotoTypeKey"));
    }

    /**
     * Sample images get the clickable text color; any other entity, including null, gets the
     * secondary warning text color.
     */
    public static void whenInitDisplayNameTextView(TextView textView, PhotoPanelEntity photoPanelEntity) {
        if (!WebApi4GetSampleImage.isSampleImage(photoPanelEntity)) {
            textView.setTextColor(ResourceUtils.getColor(R.color.warning_button_text_color_secondary));
            return;
        }
        textView.setTextColor(ResourceUtils.getColor(R.color.clickable_text_view_text_color));
    }

    /**
     * Response wrapper; the parsed payload is read through the inherited Data field.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    public static class ApiResponseData {
        public List<ApiResponseDataItem> ConfigList;
    }

    public static class ApiResponseDataItem {
        public String CustomerID;
        public String ImageUrl;
        public String ImageType;
        public String BUName;
        public String ProductLineName;

        @Override
        public boolean equals(@Nullable Object o) {
            // super.equals is Object identity, so the same instance short-circuits to true before
            // any field is compared.
            if (super.equals(o)) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ApiResponseDataItem that = (ApiResponseDataItem) o;
            return Objects.equals(CustomerID, that.CustomerID) &&
                    Objects.equals(ImageUrl, that.ImageUrl) &&
                    Objects.equals(ImageType, that.ImageType) &&
                    Objects.equals(BUName, that.BUName) &&
                    Objects.equals(ProductLineName, that.ProductLineName);
        }

        /**
         * BU name and product line name joined by " - ", each passed through valueOfNoNull first.
         */
        public String getDisplayName() {
            return TextUtils.valueOfNoNull(BUName) + " - " + TextUtils.valueOfNoNull(ProductLineName);
        }

        /**
         * Hashes the same five fields that equals compares, so two equal items always produce the
         * same hash code.
         */
        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{CustomerID, ImageUrl, ImageType, BUName, ProductLineName});
        }
    }
}
