/*
 * Fetches the dealers linked to one customer from the server and hands them to the caller as
 * key-value pairs of dealer id and display name. isEnable reads the EnableGetDealersByCusId flag
 * from main-server config. startAsync sends the customer id, and on error shows a toast and logs.
 * On success it converts the response items and runs the callback. The nested response classes
 * give the parsed shape of the reply.
 */
package net.fentalio.vsfa.v102v.customer;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class WebApi4GetDealersByCusId {
    private static final String TAG = "BaseData.Customer.GetDealerByCustomerID";


    public static boolean isEnable() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableGetDealersByCusId");
    }

    @SuppressWarnings({"WeakerAccess"})
    public static void startAsync(String CustomerID, Runnable1<List<KeyValueEntity>> onSuccess) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName(TAG)
                .addRequestParams("CustomerID", CustomerID)
                .setOnError(ex->{
                    ToastEx.makeTextAndShowShort(ex.toString());
                    LogEx.w(TAG, ex);
                })
                .setOnSuccess(response -> {
                    // A reply without Data returns without calling onSuccess, so the caller gets
                    // no result and no error.
                    if (response.Data == null) {
                        return;
                    }
                    List<KeyValueEntity> result = new ArrayList<>();
                    // getDealers never returns null, so a missing or empty list still runs
                    // onSuccess with an empty result.
                    for (ApiResponseDataItem dataItem : response.Data.getDealers()) {
                        result.add(new KeyValueEntity(dataItem.DealerID, dataItem.getDealerName()));
                    }
                    LogEx.i(TAG ,CustomerID, "在线获取到经销商数量=", result.size());
                    onSuccess.run(result);
                })
                .requestAsync(ApiResponse.class);
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData>{
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static class ApiResponseData{
        public List<ApiResponseDataItem> List;
        @NonNull
        public List<ApiResponseDataItem> getDealers() {
            // Replaces a missing list with an empty one and stores it, so later calls return the
            // same list instance.
            if(List == null){
                List = new ArrayList<>();
            }
            return List;
        }
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static class ApiResponseDataItem{
        public String DealerID;
        public String OrgID;
        public String DealerName;
        public String getDealerName() {
            // Falls back to OrgID when DealerName is null, empty or whitespace only. For example,
            // DealerName " " with OrgID "X" gives "X".
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(DealerName)) {
                return DealerName;
            }
            return OrgID;
        }
    }

}
