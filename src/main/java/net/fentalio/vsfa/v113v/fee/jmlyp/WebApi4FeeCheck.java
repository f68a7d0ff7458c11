/*
 * Calls the server action JML.FeeAgreement.FeeCheck asynchronously while a progress dialog is
 * shown, and reports the outcome through two optional callbacks. The response carries no data, so
 * only success or failure matters.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.content.Context;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class WebApi4FeeCheck {
    public static final String API_ACTION_NAME_JML_FEEAGREEMENT_FEECHECK = "JML.FeeAgreement.FeeCheck";
    public static void execute(Context context, String customerID, String feeItemID, String from, Runnable1<Exception> onError, Runnable onSuccess) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>().setActionName(API_ACTION_NAME_JML_FEEAGREEMENT_FEECHECK)
                .addRequestParams("CustomerID", customerID)//终端
                .addRequestParams("FeeItemID", feeItemID)//费用项
                .addRequestParams("CheckTypeKey", TextUtils.isEmptyOrOnlyWhiteSpace(feeItemID)?"CID":"FIID")
                .addRequestParams("From", from)
                .setOnError(e -> {
                    // Logs a warning, then passes the exception on, but only if an error callback
                    // was given.
                    LogEx.w(API_ACTION_NAME_JML_FEEAGREEMENT_FEECHECK, "onError", e);
                    if(onError != null) {
                        onError.run(e);
                    }
                })
                .setOnSuccess(r -> {
                    // The empty response is logged at debug level before the success callback
                    // runs.
                    LogEx.d(API_ACTION_NAME_JML_FEEAGREEMENT_FEECHECK, "onSuccess", r);
                    if(onSuccess != null) {
                        onSuccess.run();
                    }
                })
                .requestAsyncWithDialog(context, AsyncEmptyEntity.class, TextUtils.getString(R.string.d1008));
    }
}
