/*
 * Fetches the dealers available to the current user through the BaseData.Dealer.QueryDealerList
 * action and hands them to the caller as KeyValueEntity pairs of TID and CustomerName. isEnable
 * reads the EnableGetDealersByUser main-server flag. The response nests the dealer list inside a
 * Data wrapper whose getter never returns null.
 */
package net.fentalio.vsfa.v102v.customer;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * 在线获取当前用户可用的经销商列表
 */
public class WebApi4GetDealersByUser {

    public static boolean isEnable() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableGetDealersByUser");
    }

    /**
     * The boolean parameter is used only to set setIsSlaveDomain on the request.
     */
    public static void startAsync(boolean isGoToGooglePlay, Runnable1<List<KeyValueEntity>> onSuccess) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("BaseData.Dealer.QueryDealerList")
                .setIsSlaveDomain(isGoToGooglePlay)
                .setOnError(ex -> {
                    // On error only a toast is shown, and onSuccess is not called.
                    ToastEx.makeTextAndShowShort(ex.toString());
                })
                .setOnSuccess(response -> {
                    // A missing outer Data skips the callback, while an empty inner list still
                    // calls onSuccess with an empty list.
                    if (response.Data == null) {
                        return;
                    }
                    List<KeyValueEntity> resultList = new ArrayList<>();
                    for (ApiResponseDataItem item : response.Data.getDealers()) {
                        resultList.add(new KeyValueEntity(item.TID, item.CustomerName));
                    }
                    LogEx.i("GetDealersByUser", "在线获取到经销商数量=", resultList.size());
                    onSuccess.run(resultList);
                })
                .requestAsync(ApiResponse.class);
    }

    /**
     * 字段名与接口返回一致，不能随意更改
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    /**
     * 字段名与接口返回一致，不能随意更改
     */
    public static class ApiResponseData {
        public List<ApiResponseDataItem> Data;

        /**
         * Replaces a missing list with an empty one and stores it, so the loop in startAsync never
         * iterates over null.
         */
        public List<ApiResponseDataItem> getDealers() {
            if (Data == null) {
                Data = new ArrayList<>();
            }
            return Data;
        }
    }

    /**
     * 字段名与接口返回一致，不能随意更改
     */
    public static class ApiResponseDataItem {
        public String TID;
        public String CustomerName;
    }
}
