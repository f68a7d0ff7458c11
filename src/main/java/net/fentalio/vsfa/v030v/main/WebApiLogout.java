/*
 * Logs the user out on the server and resets local login state. logoutByUser asks for
 * confirmation, stops when un-uploaded tasks exist, and warns when a work template is in progress;
 * it then calls executGetCancel, which checks the network and starts InnerAsyncTask. The task
 * posts to the cancel URL in the background. When the server answers "0", or on any failure while
 * forceCloseApp is true, it calls closeNow, which clears the stored login data and restarts the
 * app. With forceCloseApp false, a failure is passed through publishProgress to a retry dialog on
 * the UI thread. logoutSyncSafely is a blocking variant that only notifies the server and logs the
 * outcome, without clearing local data or restarting.
 */
package net.fentalio.vsfa.v030v.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.WorkerThread;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.Cleaner;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v020v.sync.SyncTaskManagerActivity;

public class WebApiLogout extends VSfaBaseFragment {
    private static final String TAG = "WebApiLogout";

    /**
     * Resets the sync flag, rebinds push, nulls the saved login request, password and entity, and
     * clears offline login config before restarting. Any exception is logged and swallowed, so a
     * throw before the last step leaves the app running with part of the data cleared.
     */
    public static void closeNow(final Context context){
        try{
            VSfaConfig.setIsHadSyncSuccessAfterLogout(false);
            VSfaPushManager.rebind();
            VSfaConfig.setLastLoginRequestInfo(null);
            VSfaConfig.setLastUserPassword(null);
            VSfaConfig.setLastLoginEntity(null);
            Cleaner.cleanOfflineLoginConfig();

            LogEx.w(TAG, "注销后重置代码执行完毕，准备重启APP");
            BaseApplication.restartWholeApp(context);
        }catch (Exception ex){
            LogEx.e(TAG,"closeNow",ex);
        }
    }

    //当forceCloseApp=true时，不管注销接口结果如何，都清空登录配置并重启APP
    public static void executGetCancel(final Context context,boolean forceCloseApp){
        // Without a network no request is made. In forced mode the local reset and restart still
        // happen; otherwise only a toast is shown and the login state stays intact.
        if(!NetUtils.checkNetworkIsAvailable(context)){
            LogEx.w(TAG,"没有网络，放弃执行注销网络请求");
            if(forceCloseApp) {
                closeNow(context);
            }else{
                ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            }
            return;
        }

        try {
            // A new task is built on every call. If reading the cancel URL or starting the task
            // throws, an error box is shown instead.
            new InnerAsyncTask(context, VSfaConfig.getServerConfig().getCancelConnectURL().toString(),forceCloseApp).execute();
        }catch (Exception ex){
            LogEx.e("executGetCancel","cancel",ex);
            MessageUtils.showErrorMessageBox(context, ex.getMessage(), ex.toString(), forceCloseApp);
        }
    }

    /**
     * Shows a sure/cancel question; only the sure button runs the checks below. Every path here
     * passes forceCloseApp=false, so a failed server logout leaves the user logged in and offers a
     * retry.
     */
    public static void logoutByUser(final Context activity) {
        OnNoRepeatDialogClickListener onClickListener = new OnNoRepeatDialogClickListener() {
            @Override
            protected void onClickEx(DialogInterface dialog, int which) {
                LogEx.i(MyMoreFragment.class.getSimpleName(), "注销登录");
                // Pending uploads block logout entirely; the dialog's only button opens the sync
                // task manager, and no request is sent.
                if (VSfaConfig.hasUnUploadedTask()) {
                    new AlertDialog.Builder(activity).setMessage(R.string.info_PleaseSendTheLocalDataUploadAgainAfterCancellation)
                            .setNegativeButton(R.string.label_sure, new OnNoRepeatDialogClickListener() {
                                @Override
                                protected void onClickEx(DialogInterface dialog, int which) {
                                    activity.startActivity(new Intent(activity, SyncTaskManagerActivity.class));
                                }
                            }).create().show();
                    return;
                }

                String templateName = VSfaConfig.getWorkingTemplateName();
                // A non-null working template name means a visit is in progress. The warning is
                // prefixed with that name, and only its sure button continues the logout.
                if(templateName != null){
                    new AlertDialog.Builder(activity)
                            .setMessage(templateName + VSfaI18N.getGlobalReplacedString(R.string.info_DistributionInStoresCannotBeCancelled))
                            .setPositiveButton(R.string.label_sure, new OnNoRepeatDialogClickListener() {
                                @Override
                                protected void onClickEx(DialogInterface dialog, int which) {
                                    executGetCancel(activity,false);
                                }
                            })
                            .setNegativeButton(R.string.label_cancel, null).create().show();
                    return;
                }

                executGetCancel(activity, false);
            }
        };

        MessageUtils.showQuestionMessageBox(activity,
                R.string.info_sure2logout
                , R.string.label_cancel
                , null
                , R.string.label_sure
                , onClickListener);
    }

    /**
     * Blocking call meant for a worker thread. It does nothing when no login entity is stored, and
     * it never clears local state or restarts the app; the server result is only logged.
     */
    @WorkerThread
    public static void logoutSyncSafely() {
        //1、判断是否已经登录
        if(VSfaConfig.getLastLoginEntity() == null){
            return;
        }

        //2、调用注销接口，并记录注销接口执行情况
        try {
            CancelParams resultObj = NetUtils.postWithObjByJson(VSfaConfig.getServerConfig().getCancelConnectURL().toString(),
                    new AsyncGetInterface.RequestBaseParams(), CancelParams.class, false);
            // "0" is the success code. Comparing from the literal side means a null ErrorCode
            // counts as failure rather than throwing.
            if ("0".equals(resultObj.ErrorCode)) {
                LogEx.i("logoutSyncSafely","ErrorCode=",resultObj.ErrorCode,"注销接口执行成功");
            } else {
                LogEx.w("logoutSyncSafely","ErrorCode=",resultObj.ErrorCode,"注销接口执行失败",resultObj.ErrorInfo);
            }
        }catch(Exception e){
            // Exceptions the network helper recognises are logged at debug level through the
            // lambda; all others are logged as warnings. Neither kind is rethrown.
            if(NetUtils.handleAllKnownException((ex, title, msg) -> LogEx.d("logoutSyncSafely","已知的异常","title=",title,"msg=",msg),e)){
            }else{
                LogEx.w("logoutSyncSafely","出现的是未知异常",e.getMessage());
            }
        }

    }

    /**
     * The CharSequence progress type carries a title/message pair to the UI thread. doInBackground
     * returns true only when the server returns "0", but onPostExecute ignores the result and only
     * dismisses the progress dialog.
     */
    public static class InnerAsyncTask extends ParallelAsyncTask<Void, CharSequence, Boolean> implements NetUtils.OnHandledKnownNetworkExceptionHanlder{
        private final Context mContext;
        private final String mURL;
        private final boolean mForceCloseApp;
        private ProgressDialog mProgressDialog;

        public InnerAsyncTask(Context context, String url, boolean forceCloseApp) {
            super();
            mContext = context;
            mURL = url;
            mForceCloseApp = forceCloseApp;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                CancelParams resultObj = NetUtils.postWithObjByJson(mURL, new AsyncGetInterface.RequestBaseParams(),
                        CancelParams.class, false);
                if ("0".equals(resultObj.ErrorCode)) {
                    LogEx.i("LoginLogout-StatusCode",resultObj.ErrorCode,"注销接口执行成功", mForceCloseApp);
                    // On success the reset and restart run right here, on the background thread,
                    // before onPostExecute dismisses the progress dialog.
                    closeNow(mContext);
                    return true;//注销成功
                } else {
                    LogEx.w("LoginLogout-StatusCode",resultObj.ErrorCode,"注销接口执行异常",resultObj.ErrorInfo, mForceCloseApp);
                    if(mForceCloseApp) {
                        closeNow(mContext);
                    }else{
                        showMessageBox(TextUtils.getString(R.string.info_UnKnownCancelError),
                                String.format(TextUtils.getString(R.string.info_ErrorCause), resultObj.ErrorInfo));
                    }
                }
            } catch (IllegalStateException ex) {
                // IllegalStateException is treated as having no connection and gets fixed
                // framework strings for title and message.
                onHandledKnownNetworkException(ex,
                        TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect)
                        , TextUtils.getString(net.fentalio.framework.R.string.info_NoConnectTip));
            } catch (Exception e) {
                // Passes this task as the handler for recognised exceptions. When the helper
                // returns false, the exception is reported with a generic title and its debug
                // string.
                if(NetUtils.handleAllKnownException(this,e)){
                }else{
                    onHandledKnownNetworkException(e,
                            TextUtils.getString(R.string.info_UnKnownCancelError)
                            , LogHelper.getDebugString(e));
                }
            }
            return false;//注销失败
        }

        @Override
        public void onHandledKnownNetworkException(Exception exception, CharSequence title, CharSequence msg) {
            if(mForceCloseApp) {
                closeNow(mContext);
            }else{
                showMessageBox(title, msg);
            }
        }

        @Override
        protected void onPostExecute(Boolean loginStatus) {
            // mProgressDialog is only assigned in onPreExecute, so it is non-null here once the
            // task has gone through its normal lifecycle.
            mProgressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(null);
            mProgressDialog.setMessage(mContext.getString(R.string.info_Canceling));
            // Not cancelable, so the user cannot dismiss the dialog while the request is still
            // running.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(CharSequence... values) {
            // Reads values[0] as the title and values[1] as the message, so every publishProgress
            // call must pass exactly two values. The "again" button starts a fresh executGetCancel
            // with the same force flag, which re-checks the network first.
            new AlertDialog.Builder(mContext).setTitle(values[0]).setCancelable(false)
                    .setMessage(values[1])
                    .setNegativeButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            executGetCancel(mContext, mForceCloseApp);
                        }
                    }).setPositiveButton(R.string.label_cancel, null).create().show();
        }

        private void showMessageBox(CharSequence title, CharSequence msg) {
            // Routed through publishProgress so that the dialog is built on the UI thread rather
            // than in doInBackground.
            publishProgress(title, msg);
        }
    }

    /**
     * Deserialised from the cancel endpoint's JSON. Only ErrorCode "0" is treated as success;
     * ErrorInfo is only logged or shown.
     */
    public static class CancelParams extends BaseEntity {
        public String ErrorCode;
        public String ErrorInfo;
    }

}
