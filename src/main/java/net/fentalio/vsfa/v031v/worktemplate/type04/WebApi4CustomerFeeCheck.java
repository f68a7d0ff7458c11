/*
 * Keeps a locally stored map from customer ID to two fee-check flags, and answers whether a given
 * customer is fee-assessed and already checked. requestDataOnlineSync fetches the map for one org
 * on the calling thread. It saves a non-empty result into a BaseState named "CustomerFeeCheck"
 * under key "MAP", and clears that state on an empty result, a bad response or any exception.
 * getCusIdAndInfoMap reads the saved map back through the same lazily created InnerState
 * singleton. isFee and isFeeChecked then look up single customers in the returned map.
 */
package net.fentalio.vsfa.v031v.worktemplate.type04;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class WebApi4CustomerFeeCheck {

    public static class CustomerInfo
    {
        public boolean IsFeeCustomer;//是否考核客户
        public boolean FeeChecked;//是否已考核
    }

    private static class ApiResponse extends AsyncBaseEntity<ApiResponseData>
    {

    }

    private static class ApiResponseData
    {
        public HashMap<String, CustomerInfo> CustomerList;//考核Customer的列表 Customer_ID->CustomerInfo
    }

    /**
     * Returns an empty map when the lessee setting turns fee-check display off, so every lookup
     * reports false. Otherwise it returns whatever the last successful download saved.
     */
    @NonNull
    public static HashMap<String, CustomerInfo> getCusIdAndInfoMap() {
        if(!CM01_LesseeCM.isShowFeeCheckCount())
        {
            return new HashMap<>();//空map,等价于所有客户都不是考核客户
        }
        return getState().getCusIdAndInfoMap();
    }

    private static InnerState mState;
    /**
     * Synchronized so that concurrent first calls share one InnerState instead of each creating
     * its own.
     */
    private static synchronized InnerState getState()
    {
        if(mState == null)
        {
            mState = new InnerState();
        }
        return mState;
    }

    private static class InnerState extends BaseState
    {
        public InnerState() {
            super("CustomerFeeCheck");
        }

        public HashMap<String, CustomerInfo> getCusIdAndInfoMap() {
            // The anonymous TypeToken subclass keeps the HashMap<String, CustomerInfo> type
            // arguments that erasure would drop, so the stored JSON values can be read back as
            // CustomerInfo objects.
            Type type = new TypeToken<HashMap<String, CustomerInfo>>() {}.getType();
            return (HashMap<String, CustomerInfo>)getObjectFromJson("MAP", type);
        }

        public void save(HashMap<String, CustomerInfo> customerList) {
            putObjectAsJson("MAP", customerList).commit();
        }
    }

    /**
     * Null-safe lookup: a null or empty map, a null ID or an unknown ID all give false. For
     * example, {"C1": IsFeeCustomer=true} with "C2" returns false.
     */
    public static boolean isFee(@Nullable HashMap<String, CustomerInfo> customerList, String customerId) {
        if(customerList == null || customerList.isEmpty() || customerId == null) {
            return false;
        }
        CustomerInfo item = customerList.get(customerId);
        return item != null && item.IsFeeCustomer;
    }

    public static boolean isFeeChecked(@Nullable HashMap<String, CustomerInfo> customerList, String customerId) {
        if(customerList == null || customerList.isEmpty() || customerId == null) {
            return false;
        }
         CustomerInfo item = customerList.get(customerId);
        return item != null && item.FeeChecked;
    }

    /**
     * Three outcomes: a non-empty CustomerList replaces the stored map; an empty or null list, a
     * null response or Data, or any thrown exception clears it. After a failed call,
     * getCusIdAndInfoMap no longer returns the earlier data.
     */
    public static void requestDataOnlineSync(String orgId) {
        try {
            ApiResponse response = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                    .setActionName("BaseData.Customer.GetCustomerFeeCheck")
                    .addRequestParams("OrgID" , orgId)
                    .request(ApiResponse.class);
            if(response != null && response.Data != null)
            {
                if (response.Data.CustomerList != null && !response.Data.CustomerList.isEmpty()) {
                    LogEx.d("CustomerFeeCheck", "下载成功!数量=", response.Data.CustomerList.size());
                    getState().save(response.Data.CustomerList);
                }
                else
                {
                    LogEx.d("CustomerFeeCheck", "没有下载到任何数据!CustomerList==null");
                    getState().clear();
                }
            }
            else
            {
                LogEx.w("CustomerFeeCheck", "下载异常!接口返回异常");
                getState().clear();
            }
        }catch (Exception ex1)
        {
            LogEx.w("CustomerFeeCheck", "orgId=" , orgId, ex1);
            getState().clear();
        }
    }
}
