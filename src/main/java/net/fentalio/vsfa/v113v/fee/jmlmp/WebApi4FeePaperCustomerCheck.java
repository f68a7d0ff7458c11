/*
 * Asks the server whether a customer is a paper-fee customer and hands a Boolean to the caller.
 * The check is gated by the EnablePaperFeeCustomerCheck setting. The reply is read into
 * ApiResponse, whose Data payload is ApiResponseData.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Context;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class WebApi4FeePaperCustomerCheck {
    public static final String API_ACTION_NAME = "JML.FeeAgreement.PaperFeeCustomerCheck";

    public static boolean isEnable() {
        // The second argument is true when either JMLMP dev build flag is set.
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnablePaperFeeCustomerCheck", BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    public static void execute(Context context, String customerID, Runnable1<Exception> onError, Runnable1<Boolean> onSuccess) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName(API_ACTION_NAME)
                .addRequestParams("CustomerID", customerID)
                .setOnError((e) -> {
                    LogEx.w(API_ACTION_NAME, "onError", e);
                    if (onError != null)
                        onError.run(e);
                })
                .setOnSuccess((_response) -> {
                    LogEx.d(API_ACTION_NAME, "onSuccess", _response.OriginalResponseString);
                    if (onSuccess != null)
                        onSuccess.run(_response.Data != null && _response.Data.IsPaperFeeCustomer);
                })
                .requestAsyncWithDialog(context, ApiResponse.class, TextUtils.getString(R.string.d1008));
    }

    /**
     * Exists only to fix the generic type, so the builder can map the Data payload onto
     * ApiResponseData.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {

    }

    public static class ApiResponseData {
        public boolean IsPaperFeeCustomer;
    }

}
