/*
 * Shows a page from which the user picks a configured meeting and starts it in a separate meeting
 * app, passing launch data through one shared explicit Intent. initData loads the meeting list,
 * fetches the meeting server settings, targets the meeting app's launcher activity and fetches the
 * app's latest-version record. It sets isHadInitDataOk only when all of these succeed, and
 * onResumeNow does nothing until then. onResumeNow compares the installed app with that record and
 * points the main button at starting, updating or installing. onResume fetches the device
 * location, and startMeeting decides from a server setting whether that location is required,
 * optional or left out before the Intent is fired.
 */
package net.fentalio.vsfa.v127v.meeting;

import android.Manifest;
import android.app.Activity;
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
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.downloader.DownloadUtils;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4.KnownException;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v003v.component.WebActivity;

/**
 * 会议启动器2
 */
public class MeetingLauncher2Activity extends VSfaBaseActivity2 implements LocationReceivedListener {
    private static final String TAG = "MeetingLauncher2Activity";
    /**
     * Keys for the meeting server settings that requestAndInitConfigOnlineSync copies from the
     * config response into the launch Intent.
     */
    public static final String INTENT_EXTRA_KEY_STR_APP_ID = "appId";
    public static final String INTENT_EXTRA_KEY_STR_APP_KEY = "appKey";
    public static final String INTENT_EXTRA_KEY_STR_SERVER_HOST = "serverHost";
    public static final String INTENT_EXTRA_KEY_STR_SERVER_SECRET = "serverSecret";

    /**
     * Keys for the meeting id and the logged-in user's ids and name, filled in by startByMeetingId
     * just before each launch.
     */
    public static final String INTENT_EXTRA_KEY_STR_MEETING_ID = "MeetingID";
    public static final String INTENT_EXTRA_KEY_STR_ACCOUNT_ID = "AccountID";
    public static final String INTENT_EXTRA_KEY_STR_DOMAIN_ID = "DomainID";
    public static final String INTENT_EXTRA_KEY_STR_PERSON_ID = "PersonID";
    public static final String INTENT_EXTRA_KEY_STR_PERSON_NAME = "PersonName";

    /**
     * Keys for the location extras; startByMeetingId adds them only when it is given a location.
     */
    public static final String INTENT_EXTRA_KEY_STR_LATITUDE = "Latitude";
    public static final String INTENT_EXTRA_KEY_STR_LONGITUDE = "Longitude";
    public static final String INTENT_EXTRA_KEY_STR_ACCURACY = "Accuracy";
    public static final String INTENT_EXTRA_KEY_STR_ADDRESS = "Address";
    /**
     * One Intent serves the whole page: initData sets its target component and server extras, and
     * each launch adds more extras to the same object, so a value written earlier stays until it
     * is overwritten.
     */
    private final Intent mMeetingLauncherIntent = new Intent() ;
    /**
     * Meetings that can be started, read from local storage in initData; the type chooser and the
     * single-entry shortcut in initView both read this list.
     */
    private final List<MS419_MeetingEntity> mMS419TidAndTitleList = new ArrayList<>();

    @Override
    protected void initData() {
        try {
            // The steps run in a fixed order: the list must be non-empty before the network calls,
            // and the target component must be set before onResumeNow queries the package manager.
            mMS419TidAndTitleList.addAll(new MS419_MeetingEntity.DAO(this).getConfigList());
            if(mMS419TidAndTitleList.isEmpty())throw new KnownException("没有可以启动的会议");

            // Blocks on the network; any blank or missing setting ends initData through
            // KnownException before the version request runs.
            requestAndInitConfigOnlineSync();

            mMeetingLauncherIntent.setClassName("com.hisightsoft.meeting.aliyun","com.hisightsoft.meeting.aliyun.LauncherActivity");

            requestAppLastVersionOnline();
            // Reached only when every step above succeeded; otherwise the flag stays false and
            // onResumeNow leaves the install/update panel untouched.
            isHadInitDataOk = true;
        }catch (KnownException e)
        {
            LogEx.d(TAG,e.getMessage());
            // Known errors show only their message, while unexpected ones also get the generic
            // unknown-error title and a full log entry; both are posted through runOnUiThread.
            runOnUiThread(()-> MessageUtils.showErrorMessageBox(MeetingLauncher2Activity.this, "", LogHelper.getCauseException(e).getMessage(), true));
        }catch (Exception e)
        {
            runOnUiThread(()->MessageUtils.showErrorMessageBox(MeetingLauncher2Activity.this, TextUtils.getString(R.string.info_AbnormalUnknown), LogHelper.getCauseException(e).getMessage(), true));
            LogEx.e(TAG,e);
        }
    }

    /**
     * Filled in by initInstalledAppInfo; the -1 default makes the version check in onResumeNow
     * offer an update when the package info cannot be read.
     */
    private int mAppInstalledVersionCode = -1;
    private String mAppInstalledVersionName = "";
    private String mAppInstalledSizeInfo = "";
    private void initInstalledAppInfo(){
        try {
            PackageManager pm = getPackageManager();
            // The package name comes from the component set in initData, so this needs initData to
            // have finished.
            PackageInfo packageInfo = pm.getPackageInfo(mMeetingLauncherIntent.getComponent().getPackageName(), PackageManager.GET_META_DATA);
            mAppInstalledVersionCode = packageInfo.versionCode;
            // Size shown is the length of the installed APK file at publicSourceDir, formatted for
            // display (for example, 12485856 bytes shows roughly as 12 MB).
            mAppInstalledSizeInfo = Formatter.formatFileSize(this, new File(packageInfo.applicationInfo.publicSourceDir).length());
            mAppInstalledVersionName = packageInfo.versionName;
            LogEx.i(TAG, "initInstalledAppInfo", mAppInstalledVersionCode, mAppInstalledVersionName, mAppInstalledSizeInfo);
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
        // Failure broadcast: shows the sender's ErrorMsg extra in a long toast and closes the
        // waiting dialog opened by startByMeetingId.
        registerExportedReceiver(mStartOnErrorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String errorMsg = intent.getStringExtra("ErrorMsg");
                LogEx.e(TAG, "启动会议失败", errorMsg);
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1142) + errorMsg + ",可稍后重试");
                hideWaitingDialog();
            }
        }, new IntentFilter("ACTION_START_LIVE_ON_ERROR"));

        // Success broadcast: logs the LiveId extra, shows a short toast and closes the waiting
        // dialog.
        registerExportedReceiver(mStartOnSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogEx.i(TAG, "启动会议成功liveId=", intent.getStringExtra("LiveId"));
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1143));
                hideWaitingDialog();
            }
        }, new IntentFilter("ACTION_START_LIVE_ON_SUCCESS"));
        // With exactly one meeting it is selected automatically, and the drop-down icon and
        // chooser click are removed because there is nothing to choose.
        if (mMS419TidAndTitleList.size() == 1){
            mSelectedMS419 = mMS419TidAndTitleList.get(0);
            refreshType();
            getTextView(R.id.txvType).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            getView(R.id.layoutType).setOnClickListener(null);
        }
        // Runs here so the install/update panel is filled as soon as the view is ready, not only
        // on a later resume.
        onResumeNow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_launcher2);
        getView(R.id.btnLeft).setOnClickListener((btn)->onBackPressed());
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(this, ""));
        getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.z2018));
        // Opens the meeting web page in WebActivity, built from the web service base address.
        getTextView(R.id.btnRight).setOnClickListener((view)-> {
            Intent intent = new Intent(mContext, WebActivity.class);
            intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/Meeting/Meeting.dist/#/",null));
            startActivity(intent);
        });
        // Time and date come from VSfaInnerClock, not the device clock, and are set once when the
        // page is created.
        getTextView(R.id.txvHourMins).setText(DateTimeUtils.getFormatedDateTime("HH:mm", VSfaInnerClock.getCurrentCalendar()));
        getTextView(R.id.txvYearMonths).setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", VSfaInnerClock.getCurrentCalendar()));


        // The chooser shows each meeting as title over meeting number; picking one stores it in
        // mSelectedMS419 and redraws the type line.
        getView(R.id.layoutType).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                MessageUtils.showSelectDialog(mContext,
                        TextUtils.getString(R.string.info_choose),
                        mMS419TidAndTitleList,
                        (t)->Html.fromHtml(String.format("<font color=\"#323232\">%s</font><br/><font color=\"#787878\">%s</font>",
                                t.getMeetingTitle(),t.getMeetingNumber())),
                        (t)->{
                            mSelectedMS419 = t;
                            refreshType();
                        });
            }
        });
        // The location object is created once here; error toasts follow the GPS-detail setting,
        // and the address is requested so txvShowLocation can show it.
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(true);
        mBaiduLocation.setIsNeedAddress(true);
    }

    private BaiduLocation mBaiduLocation;
    /**
     * Last location delivered to onReceivedValidLocation; it stays null until one arrives, which
     * matters to the start modes in startMeeting.
     */
    private LocationEx mCurrentLocation;

    @Override
    public void onPause() {
        // Stops location updates when the page leaves the foreground; onResume starts them again.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location is requested on every resume, since onPause closes it, and only after the
        // permission prompt and the security check pass. The result arrives in
        // onReceivedValidLocation.
        PermissionUtils.showResonTipsThenRequestPermissions(MeetingLauncher2Activity.this.getContext(),()-> AntiFraudHelper.runSecurityCheck(MeetingLauncher2Activity.this,()->mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), MeetingLauncher2Activity.this)),Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean isAppInstalled(){
        // The Intent names one component, so it resolves to exactly one activity when the meeting
        // app is installed and to none when it is not.
        return getPackageManager().queryIntentActivities(mMeetingLauncherIntent, PackageManager.GET_META_DATA).size() == 1;
    }

    @Override
    public void onReceivedValidLocation(Object who, LocationEx location) {
        // Each new fix replaces the previous one, so a launch uses the most recent location.
        mCurrentLocation = location;
        getTextView(R.id.txvShowLocation).setText(location.getAddress());
    }

    @Override
    protected void onResumeNow() {
        // Without initData's results the target component and mAppLastVersionInfo are not ready,
        // so the panel is left as it is.
        if(!isHadInitDataOk)return;
        try{
            if(isAppInstalled()) {
                // Installed version info is read again on each call, so an update made while the
                // page was paused is picked up.
                initInstalledAppInfo();
                getTextView(R.id.txvInfo).setText(String.format(TextUtils.getString(R.string.z1069), mAppInstalledVersionName));

                // Example: installed code 5 against latest code 5 or lower gives the start button;
                // installed 3 against latest 5 shows the new version details and an update button.
                if (mAppInstalledVersionCode >= mAppLastVersionInfo.versionCode) {
                    getTextView(R.id.txvInfo2).setVisibility(View.GONE);
                    getTextView(R.id.btnOpen).setText(TextUtils.getString(R.string.z2082));
                    getTextView(R.id.btnOpen).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                        @Override
                        protected void onClickEx(View v) {
                            startMeeting();
                        }
                    });
                } else {
                    getTextView(R.id.txvInfo2).setVisibility(View.VISIBLE);
                    // Each line of the update text is prefixed with a newline and an ideographic
                    // space by getUpdateInfo, so it sits indented under the heading.
                    getTextView(R.id.txvInfo2).setText(String.format("新版本：%s\n新大小：%s\n新内容：%s", mAppLastVersionInfo.versionName, mAppLastVersionInfo.getFormatFileSize(this), mAppLastVersionInfo.getUpdateInfo("\n\u3000")));
                    getTextView(R.id.btnOpen).setText(String.format(TextUtils.getString(R.string.z1136), mAppLastVersionInfo.versionName));
                    getTextView(R.id.btnOpen).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                        @Override
                        protected void onClickEx(View v) {
                            // Offers the download of the APK named by the latest version code; see
                            // getAppDownloadUrl.
                            DownloadUtils.showDownloadMothodSelectionDialog(mContext, mAppLastVersionInfo.getAppDownloadUrl());
                        }
                    });
                }
            }else{
                // When the app is not installed, the text shows the latest version name and size
                // and the button downloads that version.
                getTextView(R.id.txvInfo).setText(String.format(TextUtils.getString(R.string.z1100), mAppLastVersionInfo.versionName,mAppLastVersionInfo.getFormatFileSize(this)));
                getTextView(R.id.txvInfo2).setVisibility(View.GONE);
                getTextView(R.id.btnOpen).setText(TextUtils.getString(R.string.s1533));
                getTextView(R.id.btnOpen).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    protected void onClickEx(View v) {
                        DownloadUtils.showDownloadMothodSelectionDialog(mContext, mAppLastVersionInfo.getAppDownloadUrl());
                    }
                });
            }
        }catch (Exception e)
        {
            LogEx.e(TAG, "onResume", e);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1093), LogHelper.getCauseException(e).getMessage(), true);
        }
    }

    private MS419_MeetingEntity mSelectedMS419;
    private void refreshType() {
        // A null selection clears the line; otherwise it shows title and meeting number joined by
        // a dash.
        getTextView(R.id.txvType).setText(mSelectedMS419 == null ? null
                : Html.fromHtml(String.format("<font color=\"#323232\">%s</font> - <font color=\"#323232\">%s</font>",mSelectedMS419.getMeetingTitle(),mSelectedMS419.getMeetingNumber())));
    }

    /**
     * Meeting server settings from the Live.Config.LiveConfig action; all four must be non-blank,
     * or requestAndInitConfigOnlineSync rejects the response.
     */
    public static class ApiResponseData{
        public String AppId;
        public String AppKey;
        public String ServerHost;
        public String ServerSecret;
    }
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData>{
    }
    private void requestAndInitConfigOnlineSync() throws Exception {
        ApiResponse apiResponse = (new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>())
                .setActionName("Live.Config.LiveConfig")
                .addRequestParams("Platform","Android")
                .request(ApiResponse.class);
        // A null response or a null Data block is treated as a configuration error, not a network
        // error.
        if(apiResponse == null || apiResponse.Data == null)throw new KnownException("接口返回了意料外的空数据结构");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(apiResponse.Data.AppId)||
                TextUtils.isEmptyOrOnlyWhiteSpace(apiResponse.Data.AppKey)||
                TextUtils.isEmptyOrOnlyWhiteSpace(apiResponse.Data.ServerHost)||
                TextUtils.isEmptyOrOnlyWhiteSpace(apiResponse.Data.ServerSecret)){
            // secret values are masked so they never end up in the log
            LogEx.w(TAG,"返回的会议配置有误", "AppId=", apiResponse.Data.AppId, "AppKey=", TextUtils.isEmptyOrOnlyWhiteSpace(apiResponse.Data.AppKey) ? apiResponse.Data.AppKey : "***", "ServerHost=", apiResponse.Data.ServerHost, "ServerSecret=", TextUtils.isEmptyOrOnlyWhiteSpace(apiResponse.Data.ServerSecret) ? apiResponse.Data.ServerSecret : "***");
            throw new KnownException("返回的会议配置有误");
        }

        // Copied into the shared launch Intent, so every launch from this page carries the same
        // server settings.
        mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_APP_ID, apiResponse.Data.AppId);
        mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_APP_KEY, apiResponse.Data.AppKey);
        mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_SERVER_HOST, apiResponse.Data.ServerHost);
        mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_SERVER_SECRET, apiResponse.Data.ServerSecret);
    }

    /**
     * Latest-version record of the meeting app, parsed from the JSON file at getAppVersionInfoUrl.
     */
    public static class AppLastVersionInfo{
        //{"versionCode":1,"versionName":"1.0","updateInfo":"test","fileSize":12485856}
        public int versionCode;
        public String versionName;
        public String updateInfo;
        public long fileSize;
        public static String getAppVersionInfoUrl(){
            // The address comes from the main server setting JYMeetingApkVersionInfoUrl, with a
            // built-in default when that setting is absent.
            return CM01_LesseeCM.getValueOnlyFromMainServer("JYMeetingApkVersionInfoUrl"
                    ,"http://res.vendor.example/Android/JYMeeting/LAST_VERSION_INFO.JSON");
        }
        public String getAppDownloadUrl(){
            // The APK sits beside the info file and is named after the version code; for version
            // code 12 the file name LAST_VERSION_INFO.JSON becomes 12.apk. If the address does not
            // contain that name, replace leaves it unchanged.
            return getAppVersionInfoUrl().replace("LAST_VERSION_INFO.JSON",versionCode+".apk");
        }
        public  String getFormatFileSize(Context context){
           return Formatter.formatFileSize(context, fileSize);
        }
        public String getUpdateInfo(CharSequence lineHead){
            // Returns empty for null or blank text; otherwise lineHead goes before the first line
            // and replaces each newline, so "a\nb" with head H becomes "HaHb".
            return updateInfo == null || TextUtils.isEmptyOrOnlyWhiteSpace(updateInfo) ? "" : lineHead + updateInfo.replace("\n",lineHead);
        }
    }
    private AppLastVersionInfo mAppLastVersionInfo;
    /**
     * Set only at the end of a fully successful initData and read by onResumeNow.
     */
    private boolean isHadInitDataOk = false;
    private void requestAppLastVersionOnline() throws KnownException {
        String str = null;
        try {
            // Checked first so an offline device gets the no-connection message instead of a
            // request failure.
            if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance())) {
                throw new KnownException(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            }
            final String apkInfoFile = AppLastVersionInfo.getAppVersionInfoUrl();
            // Each failure below (null bytes, blank text, unparsable JSON) ends in a
            // KnownException with the network error message, so initData shows it without the
            // unknown-error title.
            byte[] buffer = NetUtils.get(apkInfoFile);
            if (buffer == null) {
                LogEx.e(TAG, "requestAppLastVersionOnline", "get return bytes = null");
                throw new KnownException(TextUtils.getString(R.string.label_Net_error_info_message));
            }

            // Decoded with the platform default charset before JSON parsing.
            str = new String(buffer);

            if (TextUtils.isEmptyOrOnlyWhiteSpace(str)) {
                LogEx.e(TAG, "requestAppLastVersionOnline", "get return str = null");
                throw new KnownException(TextUtils.getString(R.string.label_Net_error_info_message));
            }

            mAppLastVersionInfo = JsonUtils.fromJson(str, AppLastVersionInfo.class);
            if (mAppLastVersionInfo == null) {
                LogEx.e(TAG, "requestAppLastVersionOnline", "get Ok but fromjson = null" ,str);
                throw new KnownException(TextUtils.getString(R.string.label_Net_error_info_message));
            }
        }catch (KnownException e1)
        {
            // KnownException is rethrown as is so the generic handler below does not wrap it
            // again.
            throw e1;
        } catch (Exception e) {
            // For an exception NetUtils recognises, the callback itself throws a KnownException
            // with that message, so the RuntimeException branch is reached only if the handler
            // reports true without the callback throwing.
            if (NetUtils.handleAllKnownException((exception, message, detail) -> {
                        LogEx.d(TAG, "requestAppLastVersionOnline", "get Known exception", message, e);
                        throw new KnownException(String.valueOf(message));
                    }
                    , e)) {
                throw new RuntimeException("理论上不会抛出此异常");
            } else {
                // Unrecognised exceptions are logged with the raw text received, if any, and
                // turned into a KnownException carrying their message.
                LogEx.e(TAG, "requestAppLastVersionOnline", "get unKnown exception",str, e);
                throw new KnownException(String.format("请求APP最新版本时发生未知异常\n\n异常信息:%s", e.getMessage()));
            }
        }
    }

    private void startByMeetingId(String meetingid, LocationEx location) {
        try {
            showWaitingDialog(R.string.info_opening);
            // User ids and name are added only when a last login record exists; otherwise those
            // extras keep whatever the Intent already had.
            if (VSfaConfig.getLastLoginEntity() != null) {
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_DOMAIN_ID, VSfaConfig.getLastLoginEntity().getDomainID());
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_ACCOUNT_ID, VSfaConfig.getLastLoginEntity().getAccountID());
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_PERSON_ID, VSfaConfig.getLastLoginEntity().getPersonID());
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_PERSON_NAME, VSfaConfig.getLastLoginEntity().getPersonName());
            }

            mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_MEETING_ID, meetingid);
            // A null location adds no location extras; mode 3 in startMeeting always passes null
            // here.
            if(location!=null){
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_LATITUDE, TextUtils.valueOfNoNull(location.getLatitude()));
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_LONGITUDE, TextUtils.valueOfNoNull(location.getLongitude()));
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_ACCURACY, TextUtils.valueOfNoNull(location.getAccuracy()));
                mMeetingLauncherIntent.putExtra(INTENT_EXTRA_KEY_STR_ADDRESS, location.getAddress());
            }
            // NEW_TASK makes the meeting app open in its own task rather than on top of this page.
            mMeetingLauncherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mMeetingLauncherIntent);
            // Marks the result OK for the caller as soon as the launch Intent has been sent,
            // before any success or failure broadcast arrives.
            setResult(Activity.RESULT_OK);
            // The waiting dialog is closed by whichever comes first, a result broadcast or this 7
            // second timeout.
            getWindow().getDecorView().postDelayed(() -> { LogEx.i(TAG, "startByMeetingId", "Delayed 7 s and auto hide");hideWaitingDialog();},7000);
        } catch (Exception e) {
            LogEx.e(TAG,"startByMeetingId失败",e);
            MessageUtils.showErrorMessageBox(MeetingLauncher2Activity.this, TextUtils.getString(R.string.h1031), e.getMessage(), false);
        }
    }

    /**
     * Values of the main server setting StartMeetingTakeGpsMode read in startMeeting; 1 is also
     * the default when the setting is absent.
     */
    public static final int TYPE_1_CAN_NOT_START = 1;//获取不到当前位置,无法启动会议
    public static final int TYPE_2_CAN_START = 2;//可以启动会议
    public static final int TYPE_3_NO_GPS = 3;//无定位启动会议


    private void startMeeting() {
        // Starting needs a selected meeting; with none, a toast asks for one and nothing is
        // launched.
        if(mSelectedMS419 == null){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1508));
            return;
        }

        LogEx.i(TAG, "启动", mSelectedMS419.getTID(), mSelectedMS419.getMeetingTitle());


        // Mode 2 starts with the current location even if it is still null, mode 3 starts without
        // location, and mode 1 or any unknown value requires a location.
        switch (CM01_LesseeCM.getIntOnlyFromMainServer("StartMeetingTakeGpsMode", TYPE_1_CAN_NOT_START)){
            case TYPE_2_CAN_START:
                LogEx.i(TAG, "CM01.StartMeetingTakeGpsMode=TYPE_2_CAN_START", mCurrentLocation);
                startByMeetingId(mSelectedMS419.getTID(),mCurrentLocation);
                break;
            case TYPE_3_NO_GPS:
                LogEx.i(TAG, "CM01.StartMeetingTakeGpsMode=TYPE_3_NO_GPS");
                startByMeetingId(mSelectedMS419.getTID(),null);
                break;
            case TYPE_1_CAN_NOT_START:
            default:
                // Example: with mode 1 and no fix yet, the user gets a toast and must wait for
                // onReceivedValidLocation before starting again.
                if (mCurrentLocation == null) {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1364));
                    return;
                }
                LogEx.i(TAG, "CM01.StartMeetingTakeGpsMode=TYPE_1_CAN_NOT_START", mCurrentLocation);
                startByMeetingId(mSelectedMS419.getTID(),mCurrentLocation);
                break;
        }
    }
}
