/*
 * Asks the server whether the customer already has a fee agreement in the new date range that uses
 * any of the chosen fee items. The list of chosen fee item ids is not sent. It is compared on the
 * client against the FeeItemID of each returned item. The first match shows a message naming the
 * item and stops. Only a reply with no matches runs the success callback.
 */
package net.fentalio.vsfa.v113v.fee.jxpj;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class WebApi4FeeCheck {
    public static final String API_ACTION_NAME_JML_FEEAGREEMENT_FEECHECK = "FeeAgreement.PreCheck.TheSameItemInValidDateForJXPJ";

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }
    public static class ApiResponseData {
        public List<ApiResponseItem> Items;
    }
    public static class ApiResponseItem {
        public String TID;
        public String FeeItemID;
        public String FeeItemName;
    }

    /**
     * On error, an error box is shown and onSuccess is not run. A null onSuccess is allowed and
     * simply skipped when the check passes.
     */
    public static void checkOnline(Context mContext, String customerID, String startDate, String endDate,
                                   String editMs174Tid,
                                   List<String> getfeeItemTidList, Runnable onSuccess) {
        LogEx.d(API_ACTION_NAME_JML_FEEAGREEMENT_FEECHECK, "startDate=", startDate, "endDate=", endDate,
                "editMs174Tid=", editMs174Tid, "FeeItemIdList=", JsonUtils.toJson(getfeeItemTidList));
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName(API_ACTION_NAME_JML_FEEAGREEMENT_FEECHECK)
                .addRequestParams("customerId", customerID)
                .addRequestParams("newStartDate", startDate)
                .addRequestParams("newEndDate", endDate)
                .addRequestParams("editMs174Tid", editMs174Tid)
                .setOnError(error -> MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1035), error.getMessage(), false))
                .setOnSuccess(result -> {
                    LogEx.d(API_ACTION_NAME_JML_FEEAGREEMENT_FEECHECK, "onSuccess", result.OriginalResponseString);
                    Object data = result.Data;
                    // A missing Data, a null Items list or an empty list all count as no conflict
                    // and go straight to onSuccess.
                    if (data != null && ((ApiResponseData) data).Items != null && ((ApiResponseData) data).Items.size() > 0) {
                        for (ApiResponseItem item : ((ApiResponseData) data).Items) {
                            // Matches on FeeItemID, not TID, so the caller's list must hold fee
                            // item ids. The return after the first match skips both the remaining
                            // items and onSuccess.
                            if (getfeeItemTidList.contains(item.FeeItemID)) {
                                MessageUtils.showOkMessageBox(mContext,
                                        TextUtils.getString(R.string.h1066),
                                        String.format(TextUtils.getString(R.string.z1051), item.FeeItemName));
                                return;
                            }
                        }
                    }
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                })
                .requestAsyncWithDialog(mContext, ApiResponse.class, TextUtils.getString(R.string.d1008));
    }
}
