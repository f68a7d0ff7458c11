/*
 * Sends a phone number, and optionally an SMS code, to the server's SMS endpoint. It reuses the
 * last stored login request as the body. Both entry points check the network first and then run
 * InnerAsyncTask, which shows a blocking progress dialog, posts in the background and runs the
 * success callback only when the server's status code is 0.
 */
package net.fentalio.vsfa.v010v.login;

import android.app.ProgressDialog;
import android.content.Context;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class WebApiSMS {
    private static final String TAG = "WebApiSMS";
    /**
     * Passes a null code and a null callback, so the code field is sent empty and nothing runs
     * after success.
     */
    public static void requestSendSMS(Context context, String phoneNo) {
        if (!NetUtils.checkNetworkIsAvailable(context)) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }
        try {
            new InnerAsyncTask(context,phoneNo, null, null).execute();
        } catch (Exception ex) {
            LogEx.e(TAG, "requestSendSMS",ex);
            MessageUtils.showErrorMessageBox(context, ex.getMessage(), ex.toString(), false);
        }
    }

    /**
     * Same request as requestSendSMS but carries the code; runOnSuccess runs only when the server
     * returns status 0.
     */
    public static void verifySMSCode(Context context, String phoneNo, String verifyCode, Runnable runOnSuccess) {
        if (!NetUtils.checkNetworkIsAvailable(context)) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }
        try {
            new InnerAsyncTask(context, phoneNo,verifyCode , runOnSuccess).execute();
        } catch (Exception ex) {
            LogEx.e(TAG, "requestVerifySMSCode", ex);
            MessageUtils.showErrorMessageBox(context, ex.getMessage(), ex.toString(), false);
        }
    }

    /**
     * Posts one SMS request; failures end as a toast and a false result, never as a thrown
     * exception.
     */
    public static class InnerAsyncTask extends ParallelAsyncTask<Void, CharSequence, Boolean> implements NetUtils.OnHandledKnownNetworkExceptionHanlder {
        private ProgressDialog mProgressDialog;
        private final Context mContext;
        private final String mPhoneNo;
        private final String mSMSCode;
        private final Runnable mOnSuccessCallback;
        public InnerAsyncTask(Context context, String phoneNo,String smsCode, Runnable onSuccessCallback) {
            mContext = context;
            mPhoneNo = phoneNo;
            mSMSCode = smsCode;
            mOnSuccessCallback = onSuccessCallback;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(null);
            mProgressDialog.setMessage(TextUtils.getString(R.string.f1030));
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                LoginActivity.RequestObj requestObj = VSfaConfig.getLastLoginRequestInfo();
                if(requestObj == null){
                    LogEx.e(TAG,"getLastLoginRequestInfo居然为NULL");
                    return false;
                }
                // Blank or whitespace-only values are sent as null instead of as empty text.
                requestObj.PhoneNumber = TextUtils.isEmptyOrOnlyWhiteSpace(mPhoneNo)?null:mPhoneNo;
                requestObj.SMSVerificationCode = TextUtils.isEmptyOrOnlyWhiteSpace(mSMSCode)?null:mSMSCode;

                LoginEntity loginEntity = NetUtils.postWithObjByJson(VSfaConfig.getServerConfig().getFullURLString("/API/Api/SMS.ashx"), requestObj, LoginEntity.class, false);
                // Status 0 is the only success; any other status shows the server's message and
                // falls through to return false.
                if(loginEntity.getStatusCode() == 0){
                    return true;
                } else {
                    LogEx.d(TAG,"StatusCode=",loginEntity.getStatusCode(),"Message=",loginEntity.getMessage());
                    ToastEx.makeTextAndShowLong(loginEntity.getMessage());
                }
            } catch (IllegalStateException ex) {
                // An IllegalStateException is reported as no connection.
                onHandledKnownNetworkException(ex, TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect), TextUtils.getString(net.fentalio.framework.R.string.info_NoConnectTip));
            } catch (Exception ex) {
                // Other exceptions go to NetUtils first; only when it does not handle them is the
                // generic error shown, and this class's handler shows only the short message, not
                // the debug text.
                if (!NetUtils.handleAllKnownException(this, ex)) {
                    onHandledKnownNetworkException(ex, TextUtils.getString(R.string.info_UnKnownCancelError), LogHelper.getDebugString(ex));
                }
            }
            return false;
        }

        @Override
        public void onHandledKnownNetworkException(Exception ex, CharSequence msg, CharSequence msgDebug) {
            ToastEx.makeTextAndShowLong(msg);
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // Dismissed on every result, so a failed request also frees the screen.
            mProgressDialog.dismiss();
            if (isSuccess) {
                if(mOnSuccessCallback != null) {
                    mOnSuccessCallback.run();
                }
            }
        }
    }
}
