/*
 * Lets the user edit the server host, port and company code. It also tests them against the server
 * before they are saved. onCreate fills the three fields from the stored server config. Both the
 * save button and the connection test first pass the trimmed field values through checkIsHadError.
 * save writes only when something changed, and asks for confirmation when unuploaded tasks or
 * stored accounts exist. saveServerConfig then stores the values and can wipe and restart the app.
 * testConnect runs CheckTestCennectionAsyncTask, which posts the company code to the test URL and
 * records the company name and logo.
 */
package net.fentalio.vsfa.v010v.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URI;

import net.fentalio.framework.AppPrivacyPolicyActivity;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.CleanableEditText;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.Cleaner;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v030v.main.DiagnosisActivity;

public class ServerSettingActivity extends VSfaBaseActivity implements View.OnClickListener, View.OnKeyListener{
    /**
     * Package-visible so HiddenSettingsLongClickListener can log under the same tag.
     */
    static final String TAG="ServerSettingActivity";

    /**
     * Host and port fields are package-visible because HiddenSettingsLongClickListener and
     * HostPresetWatcher read or write them directly.
     */
    CleanableEditText edtHostIP;

    CleanableEditText edtHostPort;

    private CleanableEditText edtCompanyCode;

    /**
     * Returns true after showing one toast for the first failed check, in this order: empty host
     * or port, empty company code, port outside 1 to 65535, then a host the URI constructor
     * rejects. For example, port "0" or "70000" fails the range check, and the URI is never built.
     */
    private boolean checkIsHadError(String hostIP,String hostPort,String companycode){
        if (TextUtils.isEmptyOrOnlyWhiteSpace(hostIP)||TextUtils.isEmptyOrOnlyWhiteSpace(hostPort))
        {
            ToastEx.show(R.string.info_ServicesConfigIsEmpty);
            return true;
        }
        if(TextUtils.isEmptyOrOnlyWhiteSpace(companycode)){
            ToastEx.show(R.string.info_ServicesCode);
            return  true;
        }
        int HostPort = Utils.obj2int(hostPort,0);
        if (HostPort < 1 || HostPort > 65535) {
            ToastEx.show(R.string.info_ServicesErrorPort);
            return true;
        }
        try {
            //noinspection ResultOfObjectAllocationIgnored
            new URI("http", null, hostIP, HostPort, null, null, null);
        } catch (Exception e) {
            ToastEx.show(R.string.info_ServicesConfigIsError);
            return true;
        }

        return false;
    }

    @Override
    public boolean isEnableFloatHelperOfAIAssistant(){return false;}

    /**
     * Dispatches by view id. Only the save button reads the fields here, trimming them before
     * validation so stray spaces do not reach the stored config.
     */
    public void onClick(View view) {
        int id =view.getId();
        if(id == R.id.btnLeft){
            onBackPressed();
        }else if(id == R.id.btnReset) {
            reset();
        }else if(id == R.id.btnTest){
            testConnect();
        }else if(id == R.id.btnRight) {
            String hostIP = edtHostIP.getText().toString().trim();
            String hostPort = edtHostPort.getText().toString().trim();
            String companyCode = edtCompanyCode.getText().toString().trim();
            if (!checkIsHadError(hostIP, hostPort, companyCode)) {
                save(hostIP, hostPort, companyCode);
            }
        }else if(id == R.id.btnDiagnosis) {
            startActivity(new Intent(this, DiagnosisActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_setting);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnReset).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnTest).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnDiagnosis).setOnClickListener(new OnNoRepeatClickListener(this));
        // Opens the privacy policy with the ReadOnlyMode extra set to true.
        findViewById(R.id.btnOpen).setOnClickListener(view -> startActivity(new Intent(this, AppPrivacyPolicyActivity.class).putExtra("ReadOnlyMode",true)));
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.title_serverSetting);
        Button btnRight = ((Button) findViewById(R.id.btnRight));
        btnRight.setText(R.string.label_save);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));

        edtHostIP = findViewById(R.id.edtHostIP);
        edtHostIP.setText(VSfaConfig.getServerConfig().getServerHostIP());
        edtHostIP.setOnKeyListener(this);
        edtHostPort = findViewById(R.id.edtHostPort);
        edtHostPort.setText(String.valueOf(VSfaConfig.getServerConfig().getServerHostPort()));
        edtHostPort.setOnKeyListener(this);
        // In builds with this flag, the port field starts disabled and is enabled on the third
        // long click of the reset button. The anonymous listener keeps its own counter, which is
        // never reset.
        if(BuildConfig.IS_DEV_FOR_LH){
            edtHostPort.setEnabled(false);
            findViewById(R.id.btnReset).setOnLongClickListener(new View.OnLongClickListener() {
                int ClickedCount = 0;
                public boolean onLongClick(View view) {
                    ClickedCount++;
                    if(ClickedCount>=3){
                        edtHostPort.setEnabled(true);
                    }
                    return true;
                }});
        }

        edtCompanyCode = findViewById(R.id.edtCompanyCode);
        edtCompanyCode.setText(VSfaConfig.getServerConfig().getCompanyCode());
        edtCompanyCode.setOnKeyListener(this);
    }
    /**
     * Runs for every key event on the three fields and always returns false, so the EditText still
     * handles the key itself. An empty field gets an error marker, and nothing else happens for
     * that event.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        String info_must_add = getString(R.string.info_must_add);
        EditText edtText = (EditText)v;
        String text = edtText.getText().toString();

        if (text != null && text.length() <= 0) {
            edtText.setError(info_must_add);
            return false;
        }
        // Enter released on the company code field runs the connection test, not a save.
        if(v.getId() == R.id.edtCompanyCode
                && keyCode == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_UP){
            testConnect(); //不直测试登录
        }
        return false;
    }
    @Override
    protected void checkLoginSessionIsTimeOut(){
        // no session check on this screen
    }
    /**
     * Restores host and port to the configured defaults. The company code is reloaded from the
     * currently saved value rather than a default. Errors are cleared first so that only an empty
     * company code is flagged afterwards.
     */
    private void reset(){
        edtHostIP.setText(VSfaConfig.getServerConfig().getDefaultServerHostIP());
        edtHostPort.setText(String.valueOf(VSfaConfig.getServerConfig().getDefaultServerHostPort()));
        edtCompanyCode.setText(VSfaConfig.getServerConfig().getCompanyCode());
        edtHostIP.setError(null);
        edtHostPort.setError(null);
        edtCompanyCode.setError(null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(edtCompanyCode.getText().toString())) {
            String info_must_add = getString(R.string.info_must_add);
            edtCompanyCode.setError(info_must_add);
        }
    }
    /**
     * If all three values match the stored config as strings, it finishes with RESULT_OK without
     * writing. The port is compared as text, so "080" against a stored 80 counts as changed.
     */
    private void save(String HostIP,String HostPort,String CompanyCode){
        if(HostIP.equals(VSfaConfig.getServerConfig().getServerHostIP())
                && HostPort.equals(String.valueOf(VSfaConfig.getServerConfig().getServerHostPort()))
                && CompanyCode.equals(VSfaConfig.getServerConfig().getCompanyCode())){
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        // With unuploaded tasks pending, "no" shows a warning and finishes without saving. "yes"
        // saves and triggers the full cleanup and restart.
        if(VSfaConfig.hasUnUploadedTask()) {
            MessageUtils.showQuestionMessageBox(this, R.string.info_IsSure2DeleteOtherUsersUnuploadedData,
                    R.string.answer_no, new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialogInterface, int i) {
                            ToastEx.showLong(R.string.info_IsSure2DeleteOtherUsersUnuploadedDataTip);
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    },
                    R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialogInterface, int i) {
                            saveServerConfig(HostIP, HostPort, CompanyCode, true);
                        }
                    });

        }else {
            // If no tasks are pending but accounts exist, the user must confirm before switching;
            // cancelling finishes without saving. With no accounts, the config is saved without
            // cleanup.
            if (DBHelper.getIntByArgs("SELECT COUNT(0) FROM MS01_Account") > 0) {
                MessageUtils.showQuestionMessageBox(this, getString(R.string.info_IsSure2DeleteOtherUsersData),
                        "算了", new OnNoRepeatDialogClickListener() {
                            @Override
                            protected void onClickEx(DialogInterface dialogInterface, int i) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        },
                        "继续切换", new OnNoRepeatDialogClickListener() {

                            @Override
                            protected void onClickEx(DialogInterface dialogInterface, int i) {
                                saveServerConfig(HostIP, HostPort, CompanyCode, true);
                            }
                        });
            } else {
                saveServerConfig(HostIP, HostPort, CompanyCode, false);
            }
        }
    }
    /**
     * Zeroes the last full init sync date and the last open date, logs the old values, writes the
     * new ones and logs the result. The port falls back to the default port if it cannot be
     * parsed. The activity finishes before the optional reset of the whole app. Any exception is
     * only logged, which can leave the config partly written.
     */
    private void saveServerConfig(String HostIP,String HostPort,String CompanyCode, boolean isEnableCleanAll){
        try {
            VSfaConfig.setLastFullInitSyncDate(0);
            VSfaConfig.setLastOpenAppDate(0);
            LogEx.i(TAG, "OldHostIP", VSfaConfig.getServerConfig().getServerHostIP());
            LogEx.i(TAG, "OldHostPort", VSfaConfig.getServerConfig().getServerHostPort());
            LogEx.i(TAG, "OldCompanyCode", VSfaConfig.getServerConfig().getCompanyCode());
            VSfaConfig.getServerConfig().setScheme(null);//强制复位
            VSfaConfig.getServerConfig().setCompanyCode(CompanyCode);
            VSfaConfig.getServerConfig().setServerHostIP(HostIP);
            VSfaConfig.getServerConfig().setServerHostPort(Utils.obj2int(HostPort, VSfaConfig.getServerConfig().getDefaultServerHostPort()));
            LogEx.i(TAG, "NewHostIP", VSfaConfig.getServerConfig().getServerHostIP());
            LogEx.i(TAG, "NewHostPort", VSfaConfig.getServerConfig().getServerHostPort());
            LogEx.i(TAG, "NewCompanyCode", VSfaConfig.getServerConfig().getCompanyCode());
            ToastEx.show(R.string.info_save_success);
            setResult(Activity.RESULT_OK);
            finish();
            if(isEnableCleanAll) {
                Cleaner.resetAllAndRestartWholeApp(mContext, "ChangeServerSetting");
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }
    /**
     * Uses the values currently in the fields, not the saved config, so a test does not store
     * host, port or code. It needs the same validation as saving and an available network before
     * the background task starts.
     */
    public void testConnect() {
        String hostIP = edtHostIP.getText().toString().trim();
        String hostPort = edtHostPort.getText().toString().trim();
        String companyCode = edtCompanyCode.getText().toString().trim();
        if (checkIsHadError(hostIP, hostPort, companyCode)) {
            return;
        }else if(!NetUtils.checkNetworkIsAvailable(this)){
            MessageUtils.showOkMessageBox(this,R.string.title_warning,R.string.info_NoNetAvailable);
            return;
        }
        else {
            try {
                new CheckTestCennectionAsyncTask().execute(hostIP, hostPort, companyCode);
            } catch (Exception e) {
                LogEx.e("testConnect", e);
                ToastEx.showLong(e.getMessage());
            }
        }
    }

    /**
     * Runs on the usual AsyncTask order. onPreExecute shows a progress dialog, and doInBackground
     * returns a success message or "" on failure. Error details arrive through
     * onHandledKnownNetworkException into title and msg. onPostExecute picks what to show.
     */
    class CheckTestCennectionAsyncTask extends ParallelAsyncTask<String, String, String> implements NetUtils.OnHandledKnownNetworkExceptionHanlder{
        private ProgressDialog waitingProgress;
        CharSequence title = null;
        CharSequence msg   = null;
        @Override
        protected String doInBackground(String... params) {
            final String SCHEME_HTTPS = "https";
            try {
                String hostIP       = params[0];
                String hostPort     = params[1];
                String companyCode  = params[2];
                // Builds the login URL with https and asks ServerConfig whether it is HTTPS. A
                // null or false answer selects http for the test URL.
                Boolean isHTTPSOfNull = ServerConfig.isHTTPS(VSfaConfig.getServerConfig().getLoginConnectURL(SCHEME_HTTPS, hostIP, hostPort).toString());
                String scheme = isHTTPSOfNull != null && isHTTPSOfNull? SCHEME_HTTPS:"http";
                @SuppressWarnings("HardCodedStringLiteral")
                final String URL_CHECK_REGNO_EXISTED = VSfaConfig.getServerConfig().getTestConnectURL(scheme, hostIP, hostPort).toString();

                // Only a non-null response with isExisted true counts as success. Any other
                // response falls through to return "".
                ResponseObj responseObj = NetUtils.postWithObjByJson(URL_CHECK_REGNO_EXISTED
                        ,new RequestObj(companyCode),ResponseObj.class,false);
                if(responseObj!=null && responseObj.isExisted)
                {
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(responseObj.companyName))
                    {
                        // A successful test stores the company name in the global config even
                        // though the server settings themselves are not saved.
                        VSfaConfig.setCompanyName(responseObj.companyName);
                    }
                    //下载logo，并记录本地路径到service
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(responseObj.logoUrl))
                    {
                        // Sends exactly two values because onProgressUpdate reads values[0] as the
                        // dialog title and values[1] as its message.
                        publishProgress(TextUtils.getString(R.string.info_TestConnectTrue),ServerSettingActivity.this.getString(R.string.info_downloading));
                        //3.1.下载
                        return downLogo(responseObj.logoUrl) ?
                                ServerSettingActivity.this.getString(R.string.info_TestConnectionIsSuccessful) :
                                ServerSettingActivity.this.getString(R.string.info_TestConnectionIsSuccessfulDownloadLogoFail);
                    }

                    return TextUtils.getString(R.string.info_TestConnectTrue);
                }
            } catch (Exception e) {
                // Exceptions that NetUtils does not recognise are routed to the same callback with
                // a generic title and a null message. onPostExecute then shows that title as a
                // long toast.
                if(!NetUtils.handleAllKnownException(this, e)){
                    onHandledKnownNetworkException(e,TextUtils.getString(R.string.info_TestUnkonwExeption),null);
                }
            }
            return "";
        }

        /**
         * Returns false when no local path is obtained. Otherwise it stores the path in the server
         * config. If no file exists there yet, it downloads the image and returns that download's
         * result; an existing file returns true.
         */
        public boolean downLogo(String logoUrl)
        {
            String path = SyncServiceDwonCustomerImage.downloadImageSyncFromUrlAndGetLocalAbsolutePath(logoUrl);
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(path))
            {
                VSfaConfig.getServerConfig().setCompanyLogoPath(path);

                //3.2.下载原图
                if(!FileUtils.exists(path))
                {
                    LogEx.d("DomainLogo","开始异步下载",logoUrl);
                    return SyncServiceDwonCustomerImage.downloadImageFromUrl(logoUrl);
                }
                return true;
            }
            return false;
        }

        /**
         * Request body for the test call; it carries the company code under the field name
         * DomainCode.
         */
        class RequestObj {
            //noinspection unused
            String DomainCode;
            public RequestObj(String DomainCode){this.DomainCode = DomainCode;}
        }
        /**
         * Filled from the JSON response. If isExisted is absent, it stays false and the test is
         * treated as failed.
         */
        class ResponseObj
        {
            boolean isExisted;

            String companyName;
            String logoUrl;
        }
        /**
         * Called from the background thread. The values are only read in onPostExecute, after
         * doInBackground has returned.
         */
        @Override
        public void onHandledKnownNetworkException(Exception e, CharSequence title, CharSequence msg){
            this.title = title;
            this.msg   = msg;
        }

        @Override
        protected void onPostExecute(String msg){
            waitingProgress.dismiss();
            if(!TextUtils.isEmpty(msg)){
                ToastEx.show(msg);
            }else if(this.msg != null) {
                MessageUtils.showOkMessageBox(ServerSettingActivity.this, this.title, this.msg);
            }else if(this.title != null){
                ToastEx.showLong(this.title);
            }else {
                ToastEx.show(R.string.info_TestErrorCode);
            }
            edtCompanyCode.requestFocus();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and not cancelable, so the user waits until
            // onPostExecute dismisses it.
            waitingProgress = ProgressDialog.show(ServerSettingActivity.this, "", ServerSettingActivity.this.getString(R.string.info_TestConnectService),true, false);
        }
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            waitingProgress.setTitle(values[0]);
            waitingProgress.setMessage(values[1]);
        }
    }
}
