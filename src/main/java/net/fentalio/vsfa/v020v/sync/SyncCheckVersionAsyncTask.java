/*
 * Asks the upgrade server whether a newer app version exists and reacts to its status code on the
 * UI thread. The request entity is posted as JSON from doInBackground, and the reply is parsed
 * into a new instance of the same class, kept in mResultObj. When mIsShowDialog is true, a
 * progress dialog is shown before the request and closed afterward. Network errors reach the UI
 * through publishProgress. Status 0 or 1 opens an upgrade dialog for both silent and visible
 * checks. Other codes produce a toast only when the check is visible.
 */
package net.fentalio.vsfa.v020v.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.downloader.DownloadUtils;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.Cleaner;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class SyncCheckVersionAsyncTask extends ParallelAsyncTask<Void, CharSequence,Void> implements NetUtils.OnHandledKnownNetworkExceptionHanlder {
    /**
     * Sent unchanged as the JSON request body.
     */
    private final CheckVersionRequestEntity mRequestObj;
    private final Context mContext;
    /**
     * True for a user-started check: it shows the progress dialog, error boxes and status toasts.
     * False means a silent check.
     */
    private final boolean mIsShowDialog;
    private ProgressDialog waitingProgress = null;
    /**
     * Written only in doInBackground and read in onPostExecute. It stays null when the request
     * fails.
     */
    private CheckVersionRequestEntity mResultObj;
    /**
     * Set once a status of 1 is seen. The negative button's listener reads it later to decide
     * between closing the dialog and restarting the app.
     */
    private boolean isForceUpgrade = false;

    public SyncCheckVersionAsyncTask(CheckVersionRequestEntity requestObj, Context context, boolean isShowDialog) {
        mRequestObj = requestObj;
        mContext = context;
        mIsShowDialog = isShowDialog;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The response type is the request class itself, so statusCode, message, appVersion
            // and downloadURL come back as fields of the same entity.
            mResultObj = NetUtils.postWithObjByJson(VSfaConfig.getServerConfig().getUpgradeURl().toString(), mRequestObj, CheckVersionRequestEntity.class,false);
        }catch (Exception ex){
            // Errors that NetUtils does not report as handled are passed to the same callback with
            // a generic message and a debug string. As a result, a failure surfaces one way
            // whether or not it was recognised.
            if(!NetUtils.handleAllKnownException(this, ex)){
                onHandledKnownNetworkException(ex,
                        mContext.getString(R.string.info_unknownAbnormal),
                        LogHelper.getDebugString(ex));
            }
        }
        return null;
    }

    @Override
    public void onHandledKnownNetworkException(Exception ex, CharSequence userMessage, CharSequence logInfoMessage) {
        if(mIsShowDialog) {
            publishProgress(userMessage, logInfoMessage);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
        // Dismissed before the null check, so a failed request does not leave the spinner on
        // screen.
        if(waitingProgress!=null){
            waitingProgress.dismiss();
        }

        // A null result means the request threw. Any error was already reported through
        // onProgressUpdate.
        if(mResultObj==null){
            return;
        }

        switch (mResultObj.getStatusCode()){
            case 1://必须升级
            case 0://建议升级
                // Codes 1 and 0 share one dialog. Only 1 turns on the forced path, giving a
                // different title and a restart on "later".
                if(mResultObj.getStatusCode() == 1){
                    isForceUpgrade = true;
                }
                new AlertDialog.Builder(mContext)
                        .setTitle((isForceUpgrade ?"检测到必须升级的新版本":"检测到新版本")+ TextUtils.valueOfNoNull(mResultObj.appVersion))
                                        .setCancelable(false)
                        .setMessage(TextUtils.valueOfNoNull(mResultObj.message))
                        .setNegativeButton(R.string.label_FoundNewVersionUpgradeLater, new OnNoRepeatDialogClickListener() {
                            @Override
                            protected void onClickEx(DialogInterface dialog, int which) {
                                // On an optional upgrade the button only closes the dialog. On a
                                // forced one the offline login config is cleared and the whole app
                                // restarts, so the old version cannot keep running.
                                if(isForceUpgrade){
                                    ToastEx.show(R.string.info_FoundNewVersionForceUpgradeLater);
                                    Cleaner.cleanOfflineLoginConfig();
                                    BaseApplication.restartWholeApp(mContext);
                                }
                            }
                        })
                        .setPositiveButton(R.string.label_FoundNewVersionUpgradeNow, new OnNoRepeatDialogClickListener() {
                            @Override
                            protected void onClickEx(DialogInterface dialog, int which) {
                                // Starts the APK download and install from the URL the server
                                // returned.
                                DownloadUtils.startDownloadApkAndIntall(mContext, mResultObj.getDownloadURL());
                            }
                        })
                        .create().show();
                break;
            default:
                // Statuses other than 0 and 1 are purely informational, so silent checks ignore
                // them.
                if(!mIsShowDialog){//静默检查
                    break;
                }
                switch (mResultObj.getStatusCode()){
                    case 2://已是最新版本
                        ToastEx.makeTextAndShowShort(R.string.info_NoFoundNewVersion);
                        break;
                    case 3://域名不存在
                        ToastEx.makeTextAndShowShort(R.string.info_DomainDoesNotExistCannotUpgrade);
                        break;
                    case 4://所请求的账号不存在
                        ToastEx.makeTextAndShowShort(R.string.info_AccountDoesNotExistCannotUpgrade);
                        break;
                    case 5://账号被锁定
                        ToastEx.makeTextAndShowShort(R.string.info_AccountLockedCannotUpgrade);
                        break;
                    case 6://账号不可用
                        ToastEx.makeTextAndShowShort(R.string.info_AccountCannotUpgradeIsNotAvailable);
                        break;
                    case 7://直接显示message
                        // Status 7 shows the server's own message text instead of a fixed string
                        // resource.
                        ToastEx.makeTextAndShowShort(mResultObj.getMessage());
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if(mIsShowDialog) {
            // The dialog is indeterminate and not cancelable; it stays until onPostExecute
            // dismisses it.
            waitingProgress = ProgressDialog.show(mContext
                    , ""
                    , mContext.getString(R.string.info_checkversion)
                    , true
                    , false);
        }
    }

    @Override
    protected void onProgressUpdate(CharSequence... values) {
        // One value produces a long toast, and two values produce a message box with a title and a
        // message. Inside this class only the two-value form is published. Any other count throws
        // on the UI thread.
        switch (values.length){
            case 1:
                ToastEx.showLong(values[0]);
                break;
            case 2:
                MessageUtils.showOkMessageBox(mContext, values[0], values[1]);
                break;
            default:
                throw new RuntimeException("LoginActivity.onProgressUpdate.values传递了"+values.length+"个值！");
        }
    }

    /**
     * Used both as the request body and as the parsed response. AccountID, the app version fields,
     * DomainID and Platform are request data; statusCode, message and downloadURL are read from
     * the reply.
     */
    public static class CheckVersionRequestEntity{
        private String AccountID;
        private String appVersion;
        private String AppVersionCode;
        private String AppVersionMd5;
        private String DomainID;
        private String downloadURL;
        private String message;
        /**
         * Sent as "01" unless a caller overrides it through setPlatform.
         */
        private String Platform = "01";
        /**
         * A primitive int, so it reads as 0 when not set, and onPostExecute handles 0 as the
         * optional-upgrade case.
         */
        private int statusCode;
        public String getAccountID() {
            return AccountID;
        }
        public void setAccountID(String accountID) {
            AccountID = accountID;
        }
        public String getAppVersion() {
            return appVersion;
        }
        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }
        public String getAppVersionCode() {
            return AppVersionCode;
        }
        public void setAppVersionCode(String appVersionCode) {
            AppVersionCode = appVersionCode;
        }
        public String getDomainID() {
            return DomainID;
        }
        public void setDomainID(String domainID) {
            DomainID = domainID;
        }
        public String getDownloadURL() {
            return downloadURL;
        }
        public void setDownloadURL(String downloadURL) {
            this.downloadURL = downloadURL;
        }
        public String getMessage() {
            return message;
        }
        public void setMessage(String message) {
            this.message = message;
        }
        public String getPlatform() {
            return Platform;
        }
        public void setPlatform(String platform) {
            Platform = platform;
        }
        public int getStatusCode() {
            return statusCode;
        }
        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }
        public void setAppVersionMd5(String appVersionMd5){
            AppVersionMd5 = appVersionMd5;
        }
    }
}
