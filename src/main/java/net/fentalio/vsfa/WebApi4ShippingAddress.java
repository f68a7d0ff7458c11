/*
 * Fetches one customer's shipping address from the server and keeps results in two static maps
 * keyed by customer ID: the last address and the last error. The getters only read these maps, and
 * setShippingAddress lets callers store an address directly. The maps live for the whole process
 * and are plain HashMaps.
 */
package net.fentalio.vsfa;

import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

/** 门店的收货地址 */
public class WebApi4ShippingAddress {
    private static final String TAG = "BaseData.CusReceiver.Query";
    private static final Map<String, ShippingAddress> sCusIdAndShippingAddressMap = new HashMap<>();
    private static final Map<String, CharSequence> sCusIdAndErrorMap = new HashMap<>();

    @Nullable
    public static CharSequence getLastError(final String customerID) {
        return sCusIdAndErrorMap.get(customerID);
    }

    @Nullable
    public static ShippingAddress getShippingAddress(final String customerID) {
        return sCusIdAndShippingAddressMap.get(customerID);
    }


    public static void requestOnlineAsync(final @NonNull String customerID, final @Nullable Runnable callback, final @Nullable Runnable errorCallback) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName(TAG)
                .addRequestParams("CustomerID", customerID)
                .setOnError(apiError -> {
                    LogEx.w(TAG, customerID, "获取数据时出错=", apiError.getMessage());
                    // The error is stored as styled HTML text in grey small type; any address
                    // already cached for this customer is kept.
                    sCusIdAndErrorMap.put(customerID, Html.fromHtml(String.format("获取数据时出错:<br/><font color=\"#787878\"><small >%s</small></font>", apiError.getMessage())));
                    if (errorCallback != null) {
                        errorCallback.run();
                    }
                }).setOnSuccess(apiResponse -> {
                    if(apiResponse.Data == null){
                        LogEx.w(TAG, customerID, "返回的数据Data不符合预期 response.Data == null");
                        // Stored as plain text, unlike the HTML message for request errors.
                        sCusIdAndErrorMap.put(customerID, "返回的数据Data不符合预期");
                        if (errorCallback != null) {
                            errorCallback.run();
                        }
                    }else if(TextUtils.isEmptyOrOnlyWhiteSpace(apiResponse.Data.TID)) {
                        LogEx.d(TAG, customerID, "门店没有维护收货地址");
                        sCusIdAndShippingAddressMap.remove(customerID);
                        sCusIdAndErrorMap.remove(customerID);
                        if (errorCallback != null) {
                            errorCallback.run();
                        }
                    } else {
                        LogEx.d(TAG, customerID, "门店de收货地址=", apiResponse.Data);
                        // The error entry is not removed here, so getLastError can still return an
                        // earlier error after a successful fetch.
                        sCusIdAndShippingAddressMap.put(customerID, apiResponse.Data);
                        if (callback != null) {
                            callback.run();
                        }
                    }

                }).requestAsync(ApiResponse.class);
    }


    /**
     * Replaces any fetched address for the customer; the error map is left unchanged.
     */
    public static void setShippingAddress(final String customerID, ShippingAddress detail){
        sCusIdAndShippingAddressMap.put(customerID, detail);
    }

    @SuppressWarnings("unused")
    public static class ApiResponse extends AsyncBaseEntity<ShippingAddress> {
    }
    @SuppressWarnings("unused")
    public static class ShippingAddress {
        public String TID;
        public String ReceiveAddress;
        public String Receiver;
        public String ContactPhone;
        public String Province;
        public String City;
        public String County;
        public String Address;

        @Override
        public String toString() {
            // Used by the debug log on a successful fetch to print every field.
            return "ShippingAddress{" +
                    "TID='" + TID + '\'' +
                    ", ReceiveAddress='" + ReceiveAddress + '\'' +
                    ", Receiver='" + Receiver + '\'' +
                    ", ContactPhone='" + ContactPhone + '\'' +
                    ", Province='" + Province + '\'' +
                    ", City='" + City + '\'' +
                    ", County='" + County + '\'' +
                    ", Address='" + Address + '\'' +
                    '}';
        }
    }
}
