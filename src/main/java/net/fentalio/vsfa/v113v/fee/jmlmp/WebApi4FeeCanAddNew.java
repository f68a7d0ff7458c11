/*
 * Asks the server whether a new fee agreement may be added for a customer, a fee flag and a start
 * and end date. The check is gated by the EnableFeeNewVerify lessee setting. execute sends the
 * request asynchronously behind a progress dialog and passes the result to the caller's callbacks.
 * The response is an empty entity, so success carries no data.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Context;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class WebApi4FeeCanAddNew {
    public static final String API_ACTION_NAME = "JML.FeeAgreement.NewVerify";

    public static boolean isEnable() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableFeeNewVerify");
    }

    /**
     * Either callback may be null, and an error is logged whether or not onError is given. The
     * dates are sent exactly as passed, so the caller must format them for the server.
     */
    public static void execute(Context context, String customerID, String feeFlagKey, String startDate, String endDate, Runnable1<Exception> onError, Runnable onSuccess) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName(API_ACTION_NAME)
                .addRequestParams("CustomerID", customerID)
                .addRequestParams("FeeFlagKey", feeFlagKey)
                .addRequestParams("StartDate", startDate)
                .addRequestParams("EndDate", endDate)
                .setOnError((e) -> {
                    LogEx.w(API_ACTION_NAME, "onError", e);
                    if (onError != null)
                        onError.run(e);
                })
                .setOnSuccess((_entity) -> {
                    LogEx.d(API_ACTION_NAME, "onSuccess", _entity);
                    if (onSuccess != null)
                        onSuccess.run();
                })
                .requestAsyncWithDialog(context, AsyncEmptyEntity.class, TextUtils.getString(R.string.d1008));
    }

}
