/*
 * Sends a take-over or share request for a customer to the server and reports the outcome to the
 * user. The request carries the customer id, route id and join-route flag, and it shows a progress
 * dialog with the message "操作中...". A completion handler sorts the reply into three cases: no
 * response, a server error, or success. On success it records the customer id as the gold
 * customer, shows a toast and runs the optional callback. invokeAsync builds the request first,
 * then either hands it to a settings dialog or executes it at once, depending on a tenant setting.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitedDownLoadCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;

public class CustomerTakeOverOrShareModel {
    /**
     * The server action name is fixed at class load from a build flag, so a given build always
     * calls the same endpoint.
     */
    private static final String API_ACTION_URL = BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao ? "BaseData.Customer.JMLTakeOver":
            "BaseData.Customer.CusTakeOver";

    private static AsyncGetInterface<InterfaceDownCustomer.SearchResponseChild> getAsyncGetInterface(
            @NonNull Context mContext, @NonNull String customerId, @Nullable String routeId, boolean isJoinRoute,
            @Nullable Runnable onSuccess) {
        return new AsyncGetInterface<InterfaceDownCustomer.SearchResponseChild>(mContext,
                API_ACTION_URL,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceDownCustomer.SearchResponseChild>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(InterfaceDownCustomer.SearchResponseChild response)
                            throws Exception {
                        // A null response is treated as a network failure and only a toast is
                        // shown. onSuccess is not run.
                        if (response == null) {
                            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                        } else if (response.isResultHadError()) {
                            // The server's Message is shown with an empty title. onSuccess is not
                            // run on error.
                            MessageUtils.showOkMessageBox(mContext, "", response.Message);
                        } else {
                            LogEx.i(API_ACTION_URL, "抢店或共享门店操作成功", "customerId=", customerId, "routeId=", routeId, "isJoinRoute=", isJoinRoute);
                            // Records the customer id on a fresh state object before onSuccess
                            // runs, so the callback can rely on the id already being set.
                            new WorkStepVisitedDownLoadCustomerState().setGoldCustomerId(customerId);
                            ToastEx.show(TextUtils.getString(R.string.p1298));
                            if(onSuccess != null)
                                onSuccess.run();
                        }
                    }
                }, InterfaceDownCustomer.SearchResponseChild.class)
                .addRequestParams("CustomerID", customerId)
                .addRequestParams("RouteID", routeId)
                .addRequestParams("IsJoinRoute", isJoinRoute)
                .setDialogMessage("操作中...");
    }

    public static void invokeAsync(@NonNull Context mContext, @NonNull String customerId,
                                   @Nullable MS137_WorkTemplateEntity workTemplateEntity,
                                   @Nullable String currentRouteId, boolean isJoinRoute,
                                   @Nullable Runnable onSuccess) {
        // The request is built before the setting is read, so the dialog receives a ready-made
        // request rather than the raw parameters.
        AsyncGetInterface<InterfaceDownCustomer.SearchResponseChild> asyncGetInterface = getAsyncGetInterface(mContext, customerId, currentRouteId, isJoinRoute, onSuccess);
        // The setting is read from the second server first, then the main server, and defaults to
        // false. When it is off, the request executes with no dialog.
        if (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("ShowTakeOverOrShareCustomerSetting", false)) {
            MessageUtils.showDialogSafely(new CustomerTakeOverOrShareSettingDialog(mContext, workTemplateEntity, asyncGetInterface));
        } else {
            asyncGetInterface.execute();
        }
    }

}
