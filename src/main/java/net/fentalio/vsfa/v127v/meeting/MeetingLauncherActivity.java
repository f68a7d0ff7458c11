/*
 * Prepares and starts an external meeting app, and offers to install or update it when it is
 * missing or older than the latest published build. initData loads the local meeting configs,
 * fetches the meeting credentials and the latest version info, and only then marks the page ready.
 * initView registers receivers for the launch results and calls onResumeNow, which wires the main
 * button to start, update or download. Starting runs through startWhenAppInstalled, an optional
 * environment and GPS step, and the two-argument startByMeetingId, which fills and sends one
 * shared intent.
 */
package net.fentalio.vsfa.v127v.meeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Formatter;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.downloader.DownloadUtils;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;

public class MeetingLauncherActivity extends VSfaBaseActivity2 {
    private static final String TAG = "MeetingLauncherActivity";

    /**
     * Values of the lessee setting StartMeetingTakeGpsMode, read in startByMeetingId. Mode 3 skips
     * locating, mode 2 also starts when locating fails, and 1 (the fallback value) or any other
     * value starts only after a successful fix.
     */
    public static final int TYPE_1_CAN_NOT_START = 1;
    public static final int TYPE_2_CAN_START = 2;
    public static final int TYPE_3_NO_GPS = 3;
    /**
     * Extra keys put on the launch intent for the meeting app; changing a string changes the key
     * the receiving app is handed.
     */
    public static final String INTENT_EXTRA_KEY_STR_APP_ID = "appId";
    public static final String INTENT_EXTRA_KEY_STR_APP_KEY = "appKey";
    public static final String INTENT_EXTRA_KEY_STR_SERVER_HOST = "serverHost";
    public static final String INTENT_EXTRA_KEY_STR_SERVER_SECRET = "serverSecret";
    public static final String INTENT_EXTRA_KEY_STR_DOMAIN_ID = "DomainID";
    public static final String INTENT_EXTRA_KEY_STR_ACCOUNT_ID = "AccountID";
    public static final String INTENT_EXTRA_KEY_STR_PERSON_ID = "PersonID";
    public static final String INTENT_EXTRA_KEY_STR_MEETING_ID = "MeetingID";
    public static final String INTENT_EXTRA_KEY_STR_PERSON_NAME = "PersonName";
    public static final String INTENT_EXTRA_KEY_STR_LATITUDE = "Latitude";
    public static final String INTENT_EXTRA_KEY_STR_LONGITUDE = "Longitude";
    public static final String INTENT_EXTRA_KEY_STR_ACCURACY = "Accuracy";
    public static final String INTENT_EXTRA_KEY_STR_ADDRESS = "Address";
    /**
     * One intent shared by every launch. initData sets its explicit component and credential
     * extras, and each start adds login, meeting and location extras before sending it.
     * isAppInstalled and initInstalledAppInfo read its component, so they depend on initData
     * having got that far.
     */
    private final Intent mMeetingLauncherIntent = new Intent();
    /**
     * Meeting configs from the local database. initData fails when the list is empty, and
     * startWhenAppInstalled starts directly when it holds exactly one.
     */
    private final List<MS419_MeetingEntity> mMS419TidAndTitleList = new ArrayList<>();
    /**
     * The -1 and the empty strings stand until initInstalledAppInfo reads the package, and a
     * failed read leaves them as they were.
     */
    private int mAppInstalledVersionCode = -1;
    private String mAppInstalledVersionName = "";
    private String mAppInstalledSizeInfo = "";
    /**
     * Set only after every step of initData succeeds. While it is false onResumeNow returns at
     * once, so the buttons stay unwired after any failure.
     */
    private boolean isHadInitDataOk = false;

    /**
     * Parsed from the version JSON in requestAppLastVersionOnline. A null parse throws before
     * isHadInitDataOk is set, so the field is non-null whenever that flag is true.
     */
    private AppLastVersionInfo mAppLastVersionInfo;
    @Override
    protected void initData() {

        // An empty config list stops here before any network call is made.
        try {
            mMS419TidAndTitleList.addAll(new MS419_MeetingEntity.DAO(this).getConfigList());
            if(mMS419TidAndTitleList.isEmpty()){
                LogEx.w(TAG, "没有可以启动的会议");
                throw new Exception("没有可以启动的会议");
            }

            // Missing or blank credentials throw KnownException, whose message is shown without
            // the generic unknown-error title.
            requestAndInitConfigOnlineSync();
            mMeetingLauncherIntent.setClassName("com.hisightsoft.meeting.aliyun", "com.hisightsoft.meeting.aliyun.LauncherActivity");
            requestAppLastVersionOnline();
            isHadInitDataOk = true;
        } catch (AsyncGetInterface4.KnownException e) {
            LogEx.d(TAG, e.getMessage());
            runOnUiThread(() ->  {
                MessageUtils.showErrorMessageBox(MeetingLauncherActivity.this, "",
                        LogHelper.getCauseException(e).getMessage(), true);
            });
        } catch (final Exception e) {
            runOnUiThread(() ->  {
                MessageUtils.showErrorMessageBox(MeetingLauncherActivity.this, TextUtils.getString(R.string.info_AbnormalUnknown), LogHelper.getCauseException(e).getMessage(), true);
            });
            LogEx.e(TAG, e);
        }
    }

    private void initInstalledAppInfo() {
        try {
            // The size shown is the length of the installed APK file, formatted by Formatter into
            // a readable unit.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(mMeetingLauncherIntent.getComponent().getPackageName(), PackageManager.GET_META_DATA);
            mAppInstalledVersionCode = packageInfo.versionCode;
            mAppInstalledSizeInfo = Formatter.formatFileSize(this, new File(packageInfo.applicationInfo.publicSourceDir).length());
            mAppInstalledVersionName = packageInfo.versionName;
            LogEx.i(TAG, "initInstalledAppInfo", mAppInstalledVersionCode,mAppInstalledVersionName, mAppInstalledSizeInfo);
        } catch (Exception e) {
            e.printStackTrace();
            LogEx.e(TAG, e);
        }
    }

    private BroadcastReceiver mStartOnErrorReceiver;
    private BroadcastReceiver mStartOnSuccessReceiver;

    /** The launch-result receivers go with the page; initView, which registers them, does not run when the page closes before initData ends. */
    @Override
    protected void onDestroy() {
        if (mStartOnErrorReceiver != null) unregisterReceiver(mStartOnErrorReceiver);
        if (mStartOnSuccessReceiver != null) unregisterReceiver(mStartOnSuccessReceiver);
        super.onDestroy();
    }

    /** Android 14 and later refuse a receiver registered without an export flag (there from 13); the launch results come from the meeting app, another package, so it is exported. */
    private void registerExportedReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void initView() {
        // The fields keep both receivers so onDestroy can unregister them. The action strings must
        // match the ones the meeting app broadcasts.
        registerExportedReceiver(mStartOnErrorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A failure leaves the waiting dialog up, and the delayed hide in startByMeetingId
                // closes it.
                String errorMsg = intent.getStringExtra("ErrorMsg");
                LogEx.e(TAG, "启动会议失败", errorMsg);
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1142) + errorMsg);
            }
        }, new IntentFilter("ACTION_START_LIVE_ON_ERROR"));

        registerExportedReceiver(mStartOnSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String liveId = intent.getStringExtra("LiveId");
                LogEx.i(TAG, "启动会议成功liveId=", liveId);
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1143));
                // Success closes the waiting dialog before the 7 second fallback hide fires.
                hideWaitingDialog();
            }
        }, new IntentFilter("ACTION_START_LIVE_ON_SUCCESS"));

        // Wires the buttons now rather than waiting for the next resume. Nothing happens here if
        // initData failed.
        onResumeNow();


    }

    private boolean isAppInstalled() {
        // The app counts as installed only when exactly one activity matches; zero or several both
        // count as not installed.
        return getPackageManager().queryIntentActivities(mMeetingLauncherIntent, PackageManager.GET_META_DATA).size() == 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_meeting_launcher);
        this.getView(R.id.btnLeft).setOnClickListener(view-> onBackPressed());
        this.getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(this,""));
        this.getTextView(R.id.btnRight).setText(R.string.title_historical_record);
        // History opens the meeting web module at its root route in the generic web page, whatever
        // state the launcher is in.
        this.getTextView(R.id.btnRight).setOnClickListener(view-> {
            Intent intent = new Intent(mContext, WebActivity.class);
            intent.putExtra("url", "/H5/Module/Meeting/Meeting.dist/#/");
            startActivity(intent);
        });

    }

    @Override
    protected void onResumeNow() {
        if(!isHadInitDataOk){
            return;
        }
        try {
            // There are three outcomes. Installed and current gets a start button. Installed but
            // older gets an update prompt with the new version's details. Not installed gets a
            // download button.
            if(isAppInstalled()){
                initInstalledAppInfo();

                getTextView(R.id.txvInfo).setText(String.format(TextUtils.getString(R.string.z1133),mAppInstalledVersionName,mAppInstalledSizeInfo));
                // Example: installed versionCode 12 against latest 15 takes the update branch,
                // while 15 or higher gets the start button.
                if(mAppInstalledVersionCode >= mAppLastVersionInfo.versionCode){
                    getView(R.id.txvTips).setVisibility(View.INVISIBLE);
                    getTextView(R.id.btn1).setText(TextUtils.getString(R.string.z2184));
                    getTextView(R.id.btn1).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                        @Override
                        protected void onClickEx(View v) {
                            startWhenAppInstalled();
                        }
                    });
                }else{
                    getTextView(R.id.txvTips).setVisibility(View.VISIBLE);
                    // getUpdateInfo puts a newline and a full-width space before each line of the
                    // release notes, so they show as an indented block.
                    getTextView(R.id.txvInfo2).setText(String.format("新版本：%s\n新大小：%s\n新内容：%s",
                            mAppLastVersionInfo.versionName, mAppLastVersionInfo.getFormatFileSize(this), mAppLastVersionInfo.getUpdateInfo("\n　")));
                    getTextView(R.id.btn1).setText(String.format(TextUtils.getString(R.string.z1136),mAppLastVersionInfo.versionName));
                    getTextView(R.id.btn1).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                        @Override
                        protected void onClickEx(View v) {
                            // The download URL is the version info URL with its JSON file name
                            // swapped for the version code plus .apk.
                            DownloadUtils.showDownloadMothodSelectionDialog(mContext, mAppLastVersionInfo.getAppDownloadUrl());
                        }
                    });
                }
            }else{
                // This uses the same info template as the installed case, filled with the latest
                // build's name and size instead.
                getTextView(R.id.txvInfo).setText(String.format(TextUtils.getString(R.string.z1133),mAppLastVersionInfo.versionName, mAppLastVersionInfo.getFormatFileSize(this)));
                getTextView(R.id.txvTips).setVisibility(View.VISIBLE);
                getTextView(R.id.btn1).setText(TextUtils.getString(R.string.s1533));
                getTextView(R.id.btn1).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    protected void onClickEx(View v) {
                        DownloadUtils.showDownloadMothodSelectionDialog(mContext, mAppLastVersionInfo.getAppDownloadUrl());
                    }
                });
            }
        } catch (Exception e) {
            LogEx.e(TAG,"onResume",e);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1093), LogHelper.getCauseException(e).getMessage(), true);
        }
    }

    public static class ApiResponseData{
        public String AppId;
        public String AppKey;
        public String ServerHost;
        public String ServerSecret;
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }
    /**
     * Makes a synchronous request for the meeting credentials with Platform set to Android. All
     * four values must be non-blank, otherwise nothing is put on the launch intent.
     */
    private void requestAndInitConfigOnlineSync() throws Exception {
        ApiResponse result = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("Live.Config.LiveConfig")
                .addRequestParams("Platform", "Android")
                .request(ApiResponse.class);

        // A missing body is a plain Exception and is reported as unknown; incomplete fields below
        // raise a KnownException instead.
        if (result == null || result.Data == null) {
            LogEx.w(TAG,"接口返回了意料外的空数据结构");
            throw new Exception("接口返回了意料外的空数据结构");
        }

        if (TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.AppId)
        || TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.AppKey)
        || TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.ServerHost)
        || TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.ServerSecret)) {
            // secret values are masked; only whether they are present is logged
            LogEx.w(TAG,"返回的会议配置有误", "AppId=", result.Data.AppId,
                    "AppKey=", TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.AppKey) ? result.Data.AppKey : "***",
                    "ServerHost=", result.Data.ServerHost,
                    "ServerSecret=", TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.ServerSecret) ? result.Data.ServerSecret : "***");
            throw new AsyncGetInterface4.KnownException("返回的会议配置有误");
        }

        mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_APP_ID, result.Data.AppId);
        mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_APP_KEY, result.Data.AppKey);
        mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_SERVER_HOST, result.Data.ServerHost);
        mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_SERVER_SECRET, result.Data.ServerSecret);
    }

    /**
     * Fetches the latest published build info as JSON. Every failure leaves this method as
     * KnownException, so initData reports it as a known error.
     */
    private void requestAppLastVersionOnline() throws AsyncGetInterface4.KnownException {
        String str = null;
        try {
            // With no network the method fails fast with the framework's no-connection message,
            // before any request is made.
            if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance())) {
                throw new AsyncGetInterface4.KnownException(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            }
            byte[] bytes = NetUtils.get(AppLastVersionInfo.getAppVersionInfoUrl());
            if (bytes == null) {
                LogEx.e(TAG, "requestAppLastVersionOnline", "get return bytes = null");
                throw new AsyncGetInterface4.KnownException(TextUtils.getString(R.string.label_Net_error_info_message));
            }
            // The bytes are decoded with the platform default charset.
            str = new String(bytes);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(str)) {
                LogEx.e(TAG, "requestAppLastVersionOnline", "get return str = null");
                throw new AsyncGetInterface4.KnownException(TextUtils.getString(R.string.label_Net_error_info_message));
            }
            mAppLastVersionInfo = JsonUtils.fromJson(str, AppLastVersionInfo.class);
            if (mAppLastVersionInfo == null) {
                LogEx.e(TAG, "requestAppLastVersionOnline", "get Ok but fromjson = null", str);
                throw new AsyncGetInterface4.KnownException(TextUtils.getString(R.string.label_Net_error_info_message));
            }
        } catch (AsyncGetInterface4.KnownException e) {
            throw e;
        } catch (Exception e) {
            // The callback turns a recognised network exception into KnownException carrying the
            // error value. The RuntimeException is reached only if the handler returns true
            // without the callback throwing.
            if (NetUtils.handleAllKnownException((exception, err, msg) -> {
                LogEx.d(TAG, "requestAppLastVersionOnline", "get Known exception", err, e);
                throw new AsyncGetInterface4.KnownException(String.valueOf(err));
            }, e)) {
                throw new RuntimeException("理论上不会抛出此异常");
            } else {
                // Unrecognised exceptions are logged with the raw response text, if any, and
                // reported with their own message.
                LogEx.e(TAG, "requestAppLastVersionOnline", "get unKnown exception", str, e);
                throw new AsyncGetInterface4.KnownException(String.format("请求APP最新版本时发生未知异常\n\n异常信息:%s", e.getMessage()));
            }
        }
    }

    /**
     * JSON parsing fills these fields, so their names must match the keys in the version file.
     */
    public static class AppLastVersionInfo {
        public long fileSize;
        public int versionCode;
        public String updateInfo;
        public String versionName;

        public static String getAppVersionInfoUrl(){
            // A main-server lessee setting, with a built-in default when none is configured.
            return CM01_LesseeCM.getValueOnlyFromMainServer("JYMeetingApkVersionInfoUrl",
                    "http://res.vendor.example/Android/JYMeeting/LAST_VERSION_INFO.JSON");
        }

        public String getAppDownloadUrl() {
            // Example: versionCode 15 turns .../LAST_VERSION_INFO.JSON into .../15.apk. A
            // configured URL without that file name comes back unchanged.
            return getAppVersionInfoUrl().replace("LAST_VERSION_INFO.JSON", versionCode + ".apk");
        }

        public String getFormatFileSize(Context context) {
            return Formatter.formatFileSize(context, fileSize);
        }

        public String getUpdateInfo(CharSequence prefix) {
            return updateInfo == null || TextUtils.isEmptyOrOnlyWhiteSpace(updateInfo) ? "" : (prefix + updateInfo.replace("\n", prefix));
        }
    }

    /**
     * Picks the location step from the lessee setting, then hands off to the two-argument
     * overload.
     */
    private void startByMeetingId(String meetingId) {
        final int startMeetingTakeGpsMode = CM01_LesseeCM.getIntOnlyFromMainServer("StartMeetingTakeGpsMode", TYPE_1_CAN_NOT_START);
        if(startMeetingTakeGpsMode ==TYPE_3_NO_GPS){
            LogEx.i("MeetingLauncherActivity", "CM01.StartMeetingTakeGpsMode=TYPE_3_NO_GPS");
            startByMeetingId(meetingId, null);
            return ;
        }
        // The location picker opens only after the environment check calls back.
        AntiFraudChecker.checkEnvironmentAsync(this, () -> {
            final ValidLocationPicker locationPicker = new ValidLocationPicker(MeetingLauncherActivity.this);
            locationPicker.setLocationPickerListener(new ValidLocationReceivedListener(){
                @Override
                public void onLocateFailed(net.fentalio.framework.gps.LocationEx location) {
                    if(startMeetingTakeGpsMode == TYPE_2_CAN_START){
                        LogEx.i("MeetingLauncherActivity", "CM01.StartMeetingTakeGpsMode=TYPE_CAN_START", location);
                        // In mode 2 a failed fix still starts, passing whatever location the
                        // picker reported.
                        startByMeetingId(meetingId, location);
                    }else {
                        // Any mode other than 2 blocks the start on failure and only shows a
                        // toast.
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1178));
                    }
                }

                @Override
                public void onLocateSuccess(net.fentalio.framework.gps.LocationEx location) {
                    LogEx.i("MeetingLauncherActivity", "CM01.StartMeetingTakeGpsMode=",startMeetingTakeGpsMode == TYPE_1_CAN_NOT_START ? "TYPE_1_CAN_NOT_START":"TYPE_2_CAN_START");
                    // A successful fix starts the meeting in both mode 1 and mode 2.
                    startByMeetingId(meetingId, location);
                }
            });
            locationPicker.setIsDetailMode(VSfaConfig.getIsGpsDetail());
            locationPicker.setIsForceNeedGps(true);
            locationPicker.setIsEnableCancel(true);
            locationPicker.setTimeOutInSeconds(-1);
            locationPicker.setValidAccuracy(VSfaConfig.getGPSConfig().getBasePrecision());
            locationPicker.show();
        });
    }

    /**
     * Adds login, meeting and location extras to the shared intent, starts the meeting app in a
     * new task and marks this page's result as OK.
     */
    private void startByMeetingId(String meetingId, net.fentalio.framework.gps.LocationEx location)  {
        try {

            showWaitingDialog(R.string.info_opening);
            // Without a login entity the four person extras are not set.
            if (VSfaConfig.getLastLoginEntity() != null) {
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_DOMAIN_ID, VSfaConfig.getLastLoginEntity().getDomainID());
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_ACCOUNT_ID, VSfaConfig.getLastLoginEntity().getAccountID());
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_PERSON_ID, VSfaConfig.getLastLoginEntity().getPersonID());
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_PERSON_NAME, VSfaConfig.getLastLoginEntity().getPersonName());

            }
            mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_MEETING_ID, meetingId);
            if(location != null) {
                // Coordinates and accuracy are passed as strings through valueOfNoNull. A null
                // location skips all four location keys.
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_LATITUDE, TextUtils.valueOfNoNull(location.getLatitude()));
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_LONGITUDE, TextUtils.valueOfNoNull(location.getLongitude()));
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_ACCURACY, TextUtils.valueOfNoNull(location.getAccuracy()));
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_ADDRESS, location.getAddress());
            }
            // The flag lets the external app run in its own task.
            mMeetingLauncherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(mMeetingLauncherIntent);
            this.setResult(RESULT_OK);
            // As a fallback, the waiting dialog closes after 7 seconds even if no success
            // broadcast arrives.
            getWindow().getDecorView().postDelayed(()->{
                LogEx.i(TAG, "startByMeetingId", "Delayed 7 s and auto hide");
                hideWaitingDialog();
            },7 * 1000);} catch (Exception e) {
            LogEx.e(TAG, "startByMeetingId失败", e);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1031), e.getMessage(), false);
        }
    }
    /**
     * A single config starts at once. Several open a picker showing each title above its number,
     * and a null selection means the user cancelled.
     */
    private void startWhenAppInstalled(){
        if(mMS419TidAndTitleList.size() == 1){
            MS419_MeetingEntity ms419Entity = mMS419TidAndTitleList.get(0);
            LogEx.i(TAG, "有且只有1个配置时直接自动启动", ms419Entity.getTID(), ms419Entity.getMeetingTitle());
            startByMeetingId(ms419Entity.getTID());
        }else{
            MessageUtils.showSelectDialog(MeetingLauncherActivity.this,
                    TextUtils.getString(R.string.info_choose),mMS419TidAndTitleList, (p)-> Html.fromHtml(String.format("<font color=\"#323232\">%s</font><br/><font color=\"#787878\">%s</font>", p.getMeetingTitle(),p.getMeetingNumber())),
                    (selectedValueEx) -> {
                        if(selectedValueEx != null){
                            LogEx.i(TAG, "有多个配置时用户手动选择了", "size=", mMS419TidAndTitleList.size()
                                    ,selectedValueEx.getTID(), selectedValueEx.getMeetingTitle(), selectedValueEx.getMeetingNumber());
                            startByMeetingId(selectedValueEx.getTID());
                        }else{
                            LogEx.d(TAG, "有多个配置时用户放弃了选择", "size=", mMS419TidAndTitleList.size());
                        }
                    });
        }
    }

}
