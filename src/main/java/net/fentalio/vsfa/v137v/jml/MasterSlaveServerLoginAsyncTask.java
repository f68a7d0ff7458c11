/*
 * Logs in to the slave server in the background, reusing the last login request with the account
 * and domain changed to match the slave mode. On status 0 it saves the response JSON, domain ID,
 * sync URLs, web URL and both tokens, then returns true. Each failure is shown in a message box
 * through publishProgress and returns false. onPostExecute then runs the success callback only for
 * a true result.
 */
package net.fentalio.vsfa.v137v.jml;

import android.content.Context;

import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v010v.login.LoginActivity;
import net.fentalio.vsfa.v010v.login.LoginEntity;

public class MasterSlaveServerLoginAsyncTask extends ParallelAsyncTask4CpuWithDialog {
    public static final String TAG = "Login2SlaveServer";
    /**
     * Run once after a successful login; it may be null, and then nothing runs.
     */
    public final Runnable mOnSuccessCallback;

    public MasterSlaveServerLoginAsyncTask(Context context, Runnable onSuccessCallback) {
        // The dialog title is the slave-login string, with the slave server name put in.
        super(context, MasterSlaveServerModeManager.getStringAndReplaceSlaveServerName(R.string.login_slave_server));
        mOnSuccessCallback = onSuccessCallback;
    }

    @Override
    public Boolean doInBackground_ProcessIt() throws Exception {
        try {
            LoginActivity.RequestObj lastLoginInfo = VSfaConfig.getLastLoginRequestInfo();
            //====修改登录帐号和DomainCode=====
            if(MasterSlaveServerModeManager.isSlaveServerEnabledAndIsJMLMP()) {
                lastLoginInfo.DomainCode = "JMLMP";
                lastLoginInfo.AccountName = "Y" + lastLoginInfo.AccountName;//在帐号前加"Y"
            }else if(MasterSlaveServerModeManager.isSlaveServerEnabledAndIsJMLYP()) {
                lastLoginInfo.DomainCode = "JML";
                lastLoginInfo.AccountName = "M" + lastLoginInfo.AccountName;//在帐号前加"M"
            }
            // 取从服务器同步地址的协议和主机部分，拼出登录接口地址
            String url = com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveSyncUrl();
            String loginWebServiceUrl = url.substring(0, url.indexOf('/', "https://".length())).concat("/API/Api/Login.ashx");
            String postString = NetUtils.postWithString(loginWebServiceUrl, JsonUtils.toJson(lastLoginInfo), false);

            LoginEntity loginEntity = JsonUtils.fromJson(postString, LoginEntity.class);
            LogEx.i(TAG, "LoginOnline-StatusCode", lastLoginInfo.AccountName, postString);
            // Status 0 is success; all seven values are saved before true is returned.
            if(loginEntity.getStatusCode() == 0){
                com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveServerLoginResponseJson_save2db(postString);
                com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveDomainID2_save2db(loginEntity.getDomainID2());
                com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveSyncUrl_save2db(loginEntity.getSyncURL());
                com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveSyncUrl2_save2db(loginEntity.getSyncURL2());
                MasterSlaveServerModeManager.getSlaveWebServiceUrl2_save2db(loginEntity.getWebUrl2());
                com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveToken_save2db(loginEntity.getToken());
                com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveToken2_save2db(loginEntity.getToken2());
                return true;
            }else{
                LogEx.w(TAG, "StatusCode=", loginEntity.getStatusCode(), "Message=", loginEntity.getMessage());
                // The server's message is shown in the dialog, with the slave login string as the
                // title.
                publishProgress(() -> MessageUtils.showOkMessageBox(mContext, MasterSlaveServerModeManager.getStringAndReplaceSlaveServerName(R.string.login_slave_server), loginEntity.getMessage()));
            }
        } catch (IllegalStateException e) {
            LogEx.w(TAG, e.getMessage());
            publishProgress(() -> MessageUtils.showOkMessageBox(mContext, MasterSlaveServerModeManager.getStringAndReplaceSlaveServerName(R.string.login_slave_server), TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect)));
        } catch (Exception e) {
            LogEx.w(TAG, e.getMessage());
            // When handleAllKnownException recognises the exception, it shows the message and a
            // suggestion. Otherwise, the fallback below shows the exception's debug string.
            if(!NetUtils.handleAllKnownException((exception, exceptionMsg, suggest) -> publishProgress(() -> MessageUtils.showOkMessageBox(mContext, MasterSlaveServerModeManager.getStringAndReplaceSlaveServerName(R.string.login_slave_server), exceptionMsg+"\n"+suggest)), e))
                publishProgress(() -> MessageUtils.showOkMessageBox(mContext, MasterSlaveServerModeManager.getStringAndReplaceSlaveServerName(R.string.login_slave_server), LogHelper.getDebugString(e)));
        }
        // Reached by the failed-status path and by both catch blocks.
        return false;
    }

    @Override
    public void onPostExecute(Boolean isOK) {
        super.onPostExecute(isOK);
        // The null check covers a null result as well as false.
        if(isOK != null && isOK.booleanValue() && mOnSuccessCallback != null){
            mOnSuccessCallback.run();
        }
    }
}
