/*
 * Asks the server through the "JML.CusApp.IsBind" action whether one customer is bound, and opens
 * a web dialog page for that customer only when the reply says it is not. The public entry points
 * first check server-side switches, then hand off to showUnBindReminder, which sends the request.
 * On success, showUnBindReminder either opens the page through showUnBindReminderDialog or runs
 * the caller's callback. The callback runs only on the no-page path: it does not run when the page
 * opens, when the request fails, or when the input is rejected up front.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.Nullable;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebDialogActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * 小程序相关的工具方法（注意区分和微信相关的工具方法）：
 */
class MinAppCustomerManager {
    private static final String TAG = "MinAppCustomerManager";

    private static void showUnBindReminder(AvoidOnActivityResultStarter mAvoidOnResultStarter, String cusID, String from, boolean withDialog, @Nullable Runnable callback) {
        // A missing starter, a missing context or a blank customer ID ends the call silently, and
        // the callback is not run either.
        if (mAvoidOnResultStarter == null || mAvoidOnResultStarter.getContext() == null || TextUtils.isEmptyOrOnlyWhiteSpace(cusID)) {
            return;
        }
        try {
            AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse> builder = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                    .setActionName("JML.CusApp.IsBind")
                    .addRequestParams("CustomerID", cusID)
                    .setOnSuccess((result) -> {
                        // A reply whose Data is null counts as "no need to show", so it falls into
                        // the else branch and the callback runs.
                        if (result.Data != null && !result.Data.IsBind) {
                            showUnBindReminderDialog(mAvoidOnResultStarter, cusID, from); //自动后台弹出，有可能因为异步的关系导致此时Activity已经被销毁（不处于显示状态）而导致无法成功弹出弹框
                        } else {
                            LogEx.i(TAG, "from", from, "showUnBindReminder.NoNeed2Show");
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    })
                    .setOnError((error) -> {
                        LogEx.w(TAG, "from", from, "showUnBindReminder.onRequestError", error);
                        // A request error is shown to the user in a message box with an empty
                        // title, and the callback is skipped.
                        MessageUtils.showOkMessageBox(mAvoidOnResultStarter.getContext(), "", error.getMessage());
                    });

            // The caller picks whether the request shows a progress dialog; the visit-start path
            // passes true and the deprecated visiting path passes false.
            if (withDialog) {
                builder.requestAsyncWithDialog(mAvoidOnResultStarter.getContext(), ApiResponse.class);
            } else {
                builder.requestAsync(ApiResponse.class);
            }
        } catch (Exception ex) {
            // Exceptions thrown while building or starting the request are only logged, and the
            // callback is not run.
            LogEx.e(TAG,"from", from, "showUnBindReminder", ex);
        }
    }

    /**
     * 在开始拜访时尝试显示未绑定小程序时的提醒
     * @param avoidOnResultStarter
     * @param customerID
     * @param isFirstComeInVisiting 是否是第一次进入拜访，只有第一次进入拜访的时候才检查
     */
    public static void showUnBindReminderAtVisitStart(AvoidOnActivityResultStarter avoidOnResultStarter, String customerID, boolean isFirstComeInVisiting, Runnable callback) {
        // Both conditions must hold, and the server switch defaults to false when absent; in every
        // other case the callback runs at once with no request.
        if (CM01_LesseeCM.getBoolOnlyFromMainServer("showUnBindReminderAtVisitStart", false) && isFirstComeInVisiting) {
            showUnBindReminder(avoidOnResultStarter, customerID, "VisitStart", true, callback);
        } else {
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * @deprecated 已弃用
     */
    @Deprecated
    public static void showUnBindReminderAtVisiting(AvoidOnActivityResultStarter avoidOnResultStarter, String cusID) {
        //从CM01_LesseServer中读取
        if (!CM01_LesseeCM.getBoolOnlyFromMainServer("ShowMinAppCusUnBindReminderAtVisiting", BuildConfig.IS_DEV_FOR_JMLMP)) {
            // The switch defaults to BuildConfig.IS_DEV_FOR_JMLMP, so whether the check runs with
            // no server value depends on the build.
            return;
        }

        CustomerEntity customer = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(cusID);
        if (customer == null) {
            return;
        }
        // Only customers for which isFee() returns true go on to the check; a customer that cannot
        // be found also stops here.
        if (!customer.isFee()) {
            return;
        }

        // No callback is passed, so nothing follows the check on this path.
        showUnBindReminder(avoidOnResultStarter, cusID, "Visiting", false, null);
    }

    /**
     * 显示未绑定的提示框
     */
    public static void showUnBindReminderDialog(AvoidOnActivityResultStarter avoidOnResultStarter, String cusID, String from) {
        // The starter's context must be an Activity, because the cast has no fallback.
        Activity activity = (Activity)avoidOnResultStarter.getContext();
        // isDestroyed() exists only from API 17 (JELLY_BEAN_MR1), so on older devices only
        // isFinishing() decides; a finished screen logs a warning instead of opening the page.
        if(activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            LogEx.w(TAG, "from", from, "showUnBindReminder.CanNotShow因为界面不可见导致无法正常显示提示",
                    "isFinishing=", activity.isFinishing(),
                    "isDestroyed=", Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
        }else {
            // The customer ID goes into the web service URL, and the caller's origin ("VisitStart"
            // or "Visiting") is appended as the from parameter.
            WebDialogActivity.start(avoidOnResultStarter, ServerConfig.getWebServiceUrl("/H5/Module/JML/CusApp.dist/#/", cusID) + "&from=" + from);
            LogEx.d(TAG, "from", from, "showUnBindReminder.HadShown");
        }
    }

    /**
     * Holds the Data part of the IsBind reply; IsBind is false by default if the field is absent.
     */
    public static class ApiResponseData {
        public boolean IsBind;
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {}
}
