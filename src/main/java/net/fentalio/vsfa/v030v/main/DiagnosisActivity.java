/*
 * Builds a diagnostics screen that shows memory, storage, GPS state, network type, a live clock
 * and login mode, and lets the user test connectivity and export or upload logs and the database.
 * initView wires the buttons once from onCreate, and onResumeNow refreshes the memory, storage and
 * GPS readings each time the screen resumes. An export runs a background task that zips files into
 * a cache folder and records the result in mLastExportFile. The zip then goes to a callback that
 * either opens the share/open dialog or uploads it directly. One lazily created progress dialog is
 * shared by the network test, export and upload, and only its message changes between them.
 */
package net.fentalio.vsfa.v030v.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationDiagnosisActivity;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MemoryUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.UriUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;

public class DiagnosisActivity extends VSfaBaseActivity
{
    private TextView tv_systemMemoryValue;
    private TextView tv_vsfaMemoryValue;
    private TextView tv_sdCardValue;
    private TextView tv_GPSValue;
    private TextView tv_checkNetworkRequest;
    private TextView tv_nowNetwork;
    /**
     * Created on first use by getProgressDialog and reused afterwards, so every caller goes
     * through that method.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Registered in onCreate and unregistered in onDestroy, so the network label follows
     * connectivity changes only for the activity's lifetime. Each connectivity broadcast
     * recomputes the label through getNetworkType.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                tv_nowNetwork.setText(getNetworkType());
            }
        }
    };

    /**
     * Each message writes the current time and schedules the next message 1000 ms later, giving a
     * self-repeating one-second tick. Every message uses what 0, so removeMessages(0) in onPause
     * breaks the chain.
     */
    private final Handler mHandlerInnerClock = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(@NonNull Message msg)
        {
            getTextView(R.id.txvTime).setText(VSfaInnerClock.getCurrentDateTime4DB());
            mHandlerInnerClock.sendEmptyMessageDelayed(0, 1000);
            return false;
        }
    });

    /**
     * Sends a GET to a fixed public URL on a new thread so the UI thread is not blocked. A 200
     * response reports a normal network; any other code or any exception reports failure. Connect
     * and read timeouts are 60 s each, so a stalled network can keep the dialog open for up to
     * about two minutes.
     */
    private void checkNetworkRequest() {
        getProgressDialog().setMessage(getString(R.string.info_InTheTestNetwork));
        getProgressDialog().show();
        new Thread(new Runnable() {

            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL("https://www.baidu.com/");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(60 * 1000);
                    conn.setReadTimeout(60 * 1000);
                    final String resultText;
                    int code = conn.getResponseCode();
                    if (200 == code) {
                        resultText = getString(R.string.info_TheCurrentNormalNetwork);
                    }
                    else {
                        resultText = getString(R.string.info_NetworkConnectionFailure);
                    }
                    // The result must be applied through runOnUiThread because views may only be
                    // changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_checkNetworkRequest.setText(resultText);
                        }
                    });
                } catch (Exception ex) {
                    LogEx.e(DiagnosisActivity.this.getClass().getSimpleName(), ex);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_checkNetworkRequest.setText(R.string.info_NetworkConnectionFailure);
                        }
                    });
                } finally {
                    // The finally block runs on success and on failure, so the connection is
                    // released and the dialog is closed in both paths.
                    if (conn != null) conn.disconnect();
                    getProgressDialog().dismiss();
                }
            }
        }).start();
    }

    /**
     * Holds the result of the most recent export. It becomes null after a failed export, and that
     * hides the last-export button in refreshLastExportFileInfoView.
     */
    private File mLastExportFile;
    /**
     * Kept alongside mLastExportFile so that reopening the last export shows the matching dialog
     * title and upload message.
     */
    private boolean mLastExportIsZipBaiduAiOcr;
    /**
     * successfullAction runs on the UI thread from onPostExecute, and only when a zip was
     * produced. On a null result, a failure toast is shown instead, plus VSfaPushManager's stored
     * error text when that text is not blank.
     */
    private void exportLogAndDatabase(final boolean isZipBaiduAiOcr, final @NonNull Runnable1<File> successfullAction) {
        mLastExportIsZipBaiduAiOcr = isZipBaiduAiOcr;
        LogEx.i(getClass().getSimpleName(), isZipBaiduAiOcr ? "导出数据库和日志+AI识别原始图片文件" : "导出数据库和日志"
        );
        getProgressDialog().setMessage(isZipBaiduAiOcr ? "日志导出中……\n(文件比较大请耐心等待)" : "日志导出中……");
        getProgressDialog().show();
        new ParallelAsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void[] params) {
                File tempFolder = new File(getExternalCacheDir(), "Logs");
                // Only isZipBaiduAiOcr varies between calls; the other getZipFile flags are fixed,
                // and the output goes under a "Logs" folder in the app's external cache directory.
                return VSfaPushManager.getZipFile(VSfaApplication.getInstance(), true, true, isZipBaiduAiOcr, false, tempFolder);
            }

            @Override
            protected void onPostExecute(File result) {
                // Assigned before the null check, so a failed export discards the previous file
                // and hides the last-export button.
                mLastExportFile = result;
                refreshLastExportFileInfoView();
                getProgressDialog().dismiss();
                if (result == null) {
                    ToastEx.makeTextAndShowLong(getString(R.string.info_ExportFailure));
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(VSfaPushManager.sLastErrorInfo_getZipFile)){
                        MessageUtils.showErrorMessageBox(mContext, getString(R.string.info_ExportFailure), VSfaPushManager.sLastErrorInfo_getZipFile, false);
                    }
                } else {
                    ToastEx.makeTextAndShowLong(getString(R.string.info_ExportSuccess));
                    successfullAction.run(result);
                }
            }
        }.execute();
    }

    /**
     * Maps NetUtils' type code onto three labels: WIFI, mobile, and everything else, including no
     * connection, as no network.
     */
    private String getNetworkType() {
        int netState = NetUtils.getNetworkType(this);
        String netType = "";
        if (netState == ConnectivityManager.TYPE_WIFI) {
            netType = getString(R.string.info_WIFINetwork);
        } else if (netState == ConnectivityManager.TYPE_MOBILE) {
            netType = getString(R.string.info_MobileNetwork);
        } else {
            netType = getString(R.string.info_NoNetwork);
        }
        return netType;
    }

    /**
     * The dialog is non-cancelable, so it stays up until code calls dismiss. Each caller sets its
     * own message before showing it.
     */
    private ProgressDialog getProgressDialog()
    {
        if(mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(null);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
        }
        return mProgressDialog;
    }

    private void initView()
    {
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_setting_diagnosis);
        final TextView txvInfo = (TextView) findViewById(R.id.txvInfo);
        txvInfo.setText(ScreenUtils.getScreenInfo());
        // Screen info is stored with semicolons as separators, and the dialog swaps each one for a
        // newline, so "a;b" shows as two lines.
        txvInfo.setOnClickListener(v -> MessageUtils.showOkMessageBox(mContext, "屏幕信息",txvInfo.getText().toString().replace(";","\n")));
        tv_systemMemoryValue = (TextView) findViewById(R.id.tv_systemMemoryValue);
        tv_vsfaMemoryValue = (TextView) findViewById(R.id.tv_vsfaMemoryValue);
        tv_sdCardValue = (TextView) findViewById(R.id.tv_sdCardValue);
        tv_GPSValue = (TextView) findViewById(R.id.tv_GPSValue);
        tv_checkNetworkRequest = (TextView) findViewById(R.id.tv_checkNetworkRequest);
        // The test runs only when NetUtils reports mobile or WIFI; otherwise a toast is shown and
        // no thread is started.
        tv_checkNetworkRequest.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v)
            {
                int netState = NetUtils.getNetworkType(mContext)  ;
                if (netState == ConnectivityManager.TYPE_MOBILE || netState == ConnectivityManager.TYPE_WIFI) {
                    checkNetworkRequest();
                } else {
                    ToastEx.show(getString(R.string.info_CurrentlyNoNetworkConnection));
                }
            }
        });

//        【导出】导出log和数据库到sd卡，长按导出附加百度AI识别的文件
        getButton(R.id.btnExport).setOnClickListener(this::onExportClick);
        // A long press exports with isZipBaiduAiOcr true and a plain click with false.
        // onExportLongClick returns true, which consumes the long press so the click listener does
        // not also fire.
        getButton(R.id.btnExport).setOnLongClickListener(this::onExportLongClick);
//        【上传】导出数据库和日志上传到服务器
        getButton(R.id.btnUpdata).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v)
            {
                // Availability is checked before exporting, so no zip is built when it could not
                // be uploaded anyway.
                if (!NetUtils.checkNetworkIsAvailable(mContext))
                {
                    ToastEx.show(getString(R.string.info_NetworkConnectionFailure));
                    return;
                }
                LogEx.i(getClass().getSimpleName(),"上传数据库和日志");
                // The upload path exports without the extra files and passes the zip straight to
                // updataLogAndDatabase, skipping the export dialog.
                exportLogAndDatabase(false, file -> updataLogAndDatabase(file, false));
            }
        });

        getButton(R.id.btnNosisAll).setOnClickListener(v -> {
            Intent intent = new Intent(mContext, LocationDiagnosisActivity.class);
            startActivity(intent);
        });

        getView(R.id.btnOpen).setOnClickListener(view -> startActivity(new Intent(mContext, DiagnosisSystemPermissionActivity.class)));

        tv_nowNetwork = (TextView) findViewById(R.id.tv_nowNetwork);
        tv_nowNetwork.setText(getNetworkType());
        NetUtils.initDebugBackDoor(mContext, findViewById(R.id.txvLabel));
        WebActivity.initDebugBackDoor(mContext, findViewById(R.id.tv_nowNetwork));
        //PushErrorInfo
        getTextView(R.id.txvPushInfo).setText(VSfaConfig.getLastPushErrorInfo());
        initView_LoginStatus();
    }

    /**
     * Picks the label from the build flag first and then from login state. The FangXiao build
     * yields not-logged-in, dual-server or plain; any other build yields not-logged-in or plain.
     */
    private void initView_LoginStatus() {
        StringBuilder status = new StringBuilder();
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
            if (VSfaConfig.getLastLoginEntity() == null) {
                status.append("访销|未登录");
            } else if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                status.append("双后台模式");
            } else {
                status.append("访销");
            }
        } else {
            if (VSfaConfig.getLastLoginEntity() == null) {
                status.append("车销|未登录");
            } else {
                status.append("车销");
            }
        }
        getTextView(R.id.txvLoginStatus).setText(status);
    }

    /**
     * Reports no GPS function when the provider list is null or lacks the GPS provider. Otherwise
     * it reports whether that provider is currently enabled.
     */
    public String isGPSStatus(Context context) {
        String sdCardStatus = "";
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS是否正常启动
        List<String> providers = locationManager.getAllProviders();
        if (providers != null && providers.contains(LocationManager.GPS_PROVIDER)) {
            sdCardStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? getString(R.string.info_GPSHasBeenOpen) : getString(R.string.info_GPSIsNotOpen);
        } else {
            sdCardStatus = getString(R.string.info_NoHaveGPSFunction);
        }
        return sdCardStatus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnosis);
        // 注册广播
        IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);
        initView();
        // Starts the clock immediately on creation; onResumeNow also posts a delayed tick.
        mHandlerInnerClock.sendEmptyMessage(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
    }

    private void onExport(boolean isZipBaiduAiOcr) {
        // The same flag reaches showExportDialog, so the dialog title matches what was actually
        // zipped.
        exportLogAndDatabase(isZipBaiduAiOcr, file -> showExportDialog(file, isZipBaiduAiOcr));
    }

    private void onExportClick(View v) {
        onExport(false);
    }
    private boolean onExportLongClick(View view) {
        onExport(true);
        return true;
    }

    @Override
    public void onPause() {
        // Stops the self-repeating clock while the screen is paused; onResumeNow restarts it.
        mHandlerInnerClock.removeMessages(0);
        super.onPause();
    }

    @Override
    public boolean isEnableFloatHelperOfAIAssistant() {
        return false;
    }

    /**
     * Intentionally empty, so this screen skips the base class's session-timeout check.
     */
    @Override
    protected void checkLoginSessionIsTimeOut() {
        //诊断页不检查登录会话是否超时
    }

    /**
     * Runs on every resume, so the memory, storage and GPS values reflect changes made while away,
     * such as GPS being switched in system settings. A blank free-space string is shown as the
     * SD-card-not-mounted message.
     */
    @Override
    protected void onResumeNow()
    {
        tv_systemMemoryValue.setText(MemoryUtils.getAvailMem());
        tv_vsfaMemoryValue.setText(MemoryUtils.getAppUseMemory());
        String freeSpaceOnSd = Utils.getFreeSpaceOnSd(this);
        tv_sdCardValue.setText(TextUtils.isEmptyOrOnlyWhiteSpace(freeSpaceOnSd) ? getString(R.string.info_SDCardIsNotMounted) : freeSpaceOnSd);
        tv_GPSValue.setText(isGPSStatus(this));
        mHandlerInnerClock.sendEmptyMessageDelayed(0, 1000);
    }

    private void refreshLastExportFileInfoView(){
        // While no export exists, the button is hidden and its listener cleared. The lambda reads
        // the fields when clicked, so it always opens the latest export.
        getView(R.id.btnLast).setVisibility(mLastExportFile == null ? View.GONE : View.VISIBLE);
        getView(R.id.btnLast).setOnClickListener(mLastExportFile == null ? null : view -> showExportDialog(mLastExportFile, mLastExportIsZipBaiduAiOcr));
    }

    /**
     * Offers three actions: upload the file, share it through a system chooser, or open its parent
     * folder. A null file shows nothing.
     */
    private void showExportDialog(File file, boolean isZipBaiduAiOcr) {
        if (file == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(isZipBaiduAiOcr ? "日志和百度拼接文件导出成功"
                : "日志导出成功")
                .setMessage("导出的日志文件所在路径为:\n\n" + file.getAbsolutePath())
                .setCancelable(true).setNeutralButton(R.string.label_upload_log, (dialogInterface, i) -> updataLogAndDatabase(file, isZipBaiduAiOcr))
                .setNegativeButton(R.string.label_send_log, (dialogInterface, i) -> {
                    //uri指向要发送的文件
                    Uri uri = UriUtils.fromFile(mContext, file);
                    //发送的Action
                    Intent it = new Intent();
                    // Passes the file as a content URI from UriUtils and grants access to it
                    // before starting the chooser, so the receiving app can read it.
                    it.setAction("android.intent.action.SEND");
                    //添加要发送的数据
                    it.putExtra(Intent.EXTRA_STREAM, uri);
                    //设置发送的类型
                    it.setType("application/octet-stream");
                    //激活系统的高级分享
                    UriUtils.grantPermission(mContext, it, uri);
                    startActivity(Intent.createChooser(it, "选择发送方式"));
                }).setPositiveButton(TextUtils.getString(R.string.c1013), (dialogInterface, i) -> {
            Uri uri = UriUtils.fromFile(mContext, file.getParentFile());
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");

            // Requests a folder MIME type, so the chooser only lists apps that declare support for
            // it.
            String type = "resource/folder";
            intent.setDataAndType(uri, type);
            UriUtils.grantPermission(mContext, intent, uri);
            startActivity(Intent.createChooser(intent, "选择打开方式"));
        }).create().show();
    }

    /**
     * Reuses the shared progress dialog and passes it to UploadData together with a fixed
     * AppPlatformKey parameter. A null file does nothing.
     */
    private void updataLogAndDatabase(File file, boolean isZipBaiduAiOcr) {
        if (file == null) return;
        getProgressDialog().setMessage(isZipBaiduAiOcr ? "上传中……\n(文件比较大请耐心等待)" : "上传中……");
        getProgressDialog().show();
        JsonObject param = new JsonObject();
        param.addProperty("AppPlatformKey", "01");
        VSfaPushManager.UploadData(file, getProgressDialog(), param);
    }
}
