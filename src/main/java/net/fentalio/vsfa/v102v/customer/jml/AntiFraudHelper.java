/*
 * Runs an environment check before an activity goes on with its work, and holds the helpers that
 * feed it. runSecurityCheck starts a background task with a progress dialog. The task gathers
 * these signals: debug and root flags, the property and settings digest from getSystemBuildInfo,
 * emulator and virtual-container results, mock-location apps from getMockLocationApps matched
 * against keyword and package blacklists, foreign native libraries from getLoadedSoLibraries, and
 * foreign paths from getApplicationPathInfo. It combines each signal with a configuration switch
 * to decide whether to block the user with a logout dialog or hand the caller's callback back. Two
 * static fields carry state between calls: a throttle timestamp and an upload-once flag. The
 * remaining public helpers report a fake-location app, scan the current log file, and rewrite some
 * preferences after a random roll.
 */
package net.fentalio.vsfa.v102v.customer.jml;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.lahm.library.EasyProtectorLib;
import com.lahm.library.SecurityCheckUtil;
import com.lahm.library.VirtualApkCheckUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.AppAnalyticsHelper;
import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.SystemPropertiesProxy;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.ZstdHelper;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v005v.push.AppSignatureMd5WhiteList;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v010v.login.LoginActivity;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.WebApiLogout;

import org.json.JSONObject;

/**
 * Every member is static, so the only state shared between calls and threads is in the two static
 * fields below.
 */
public class AntiFraudHelper
{
    private static final String TAG = "AntiFraud";
    /**
     * Read on the check's worker and written only inside the zip-upload callback, so it turns true
     * only after that callback has run; checks that finish before then can each start their own
     * zip and upload.
     */
    private static boolean isHadUploaded;//如果上传过一次,则不再重复上传
    /**
     * Holds SystemClock.elapsedRealtime() at the start of the last check, and starts at 0.
     * Example: the last check started at 100000 ms and a new non-login call arrives at 103000 ms,
     * so checkMillis is 3000, below 5000, and that call skips the check and runs onOK directly.
     */
    private static long mLastCheckAsyncTime;//上一次检测时间

    /**
     * Either runs onOK at once (throttled, or disabled by configuration) or starts the background
     * check. After a check, onOK goes through publishProgress only in three cases: the environment
     * passes, it fails but blocking is switched off, or the test marker file exists. It is never
     * run when the blocking dialog is shown, when the activity is already finishing, or when the
     * check throws.
     */
    @SuppressWarnings("ConstantConditions")
    public static void runSecurityCheck(Activity activity, Runnable onOK)
    {
        // Only LoginActivity itself, compared by exact class name, is exempt from the throttle and
        // from the switch below, so a subclass of LoginActivity is treated like any other screen.
        final boolean isLoginActivity = activity.getClass().getName().equals(LoginActivity.class.getName());
        if (false == isLoginActivity)
        {
            long checkMillis = SystemClock.elapsedRealtime() - mLastCheckAsyncTime;
            if (checkMillis < 1000 * 5)
            {
                LogEx.w(TAG, "监测到调用频率过高,直接忽略本次调用!", checkMillis);
                onOK.run();
                return;
            }
        }

        // The key is read from the main server only; when it is true, every screen except
        // LoginActivity skips the check and proceeds.
        if (CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin") && (false == isLoginActivity))
        {
            LogEx.w(TAG, "其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
            onOK.run();
            return;
        }
        LogEx.i(TAG, "检测中", activity.getClass().getSimpleName());
        // The timestamp is stored when a check starts, not when it ends, so the 5-second window
        // counts from the start; the same value is used as startTime for the duration written in
        // each result log.
        final long startTime = mLastCheckAsyncTime = SystemClock.elapsedRealtime();

        // The worker returns true whenever the unsafe branch is taken, whether or not it blocks,
        // and false when the environment passes or an exception is caught.
        new ParallelAsyncTask4CpuWithDialog(activity, TextUtils.getString(R.string.h1309))
        {
            // Collects "name=value|" fragments for every signal, so each result log and the dialog
            // decision can be traced from one line.
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
            // Label of the last installed package found from the virtual-package list; the loop
            // overwrites it on each hit. When it is non-blank, the block dialog asks the user to
            // uninstall that app.
            private String mInstalledVirtualApkName;

            @Override
            protected Boolean doInBackground_ProcessIt()
            {
                try
                {
                    final boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    mDebugInfo.append("isDebug=",isDebug,"|");
                    if(isDebug) LogEx.w(TAG, "isDebug=",isDebug);
                    final boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=",isRoot,"|");
                    if(isRoot) LogEx.w(TAG, "isRoot=",isRoot);

                    // The signals below are plain substring tests on the "|key=value" digest.
                    // "debuggable=1" comes from ro.debuggable. "mock.location=1" comes from the
                    // mock-location setting's digit. "adbd=running" and "su_daemon=running" come
                    // from init service states.
                    final String systemBuildPropInfo = getSystemBuildInfo();
                    mDebugInfo.append("systemBuildPropInfo=",systemBuildPropInfo,"|");
                    final boolean isDebug2 = systemBuildPropInfo.contains("debuggable=1");
                    if(isDebug2) LogEx.w(TAG, "isDebug2=", true);
                    final boolean isMockLocation = systemBuildPropInfo.contains("mock.location=1");
                    if(isMockLocation) LogEx.w(TAG, "isMockLocation=", true);
                    final boolean isSuDaemonRunning = systemBuildPropInfo.contains("su_daemon=running");
                    if(isSuDaemonRunning) LogEx.w(TAG, "isSuDaemonRunning=", true);
                    final boolean isAdbRunning = (systemBuildPropInfo.contains("adbd=running") || systemBuildPropInfo.contains("ADB=1") || systemBuildPropInfo.contains("WIFI_ADB=1"));
                    if(isAdbRunning) LogEx.w(TAG, "isAdbRunning=", true);
                    // The key "开发者模式" is the digest label for the development-settings flag,
                    // written by getSystemBuildInfo.
                    final boolean isDevMode = systemBuildPropInfo.contains("开发者模式=1");
                    if(isDevMode) LogEx.w(TAG, "isDevMode=", true);
                    // The test runs on the upper-cased digest, so "x86" anywhere counts, for
                    // example in CPU_ABI, the ABI lists, the fingerprint or the x86 ISA property
                    // values.
                    final boolean isX86 = systemBuildPropInfo.toUpperCase().contains("X86");
                    if(isX86) LogEx.w(TAG, "检测到X86标识!大概率是模拟器!");
                    // Matches "NOT_READY" anywhere in the digest, such as a gsm.sim.state of
                    // NOT_READY.
                    final boolean noSIM = systemBuildPropInfo.contains("NOT_READY");
                    if(noSIM) LogEx.w(TAG, "居然没有SIM卡?应该是模拟器吧?");

                    // The library reports its findings through the callback; line breaks become
                    // single spaces, " = " is tightened to "=", and the "Test start " prefix is
                    // dropped, so the text fits the one-line debug record.
                    final boolean findEmulatorResult = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(), findEmulator -> mDebugInfo.append("findEmulator=",findEmulator.replaceAll("[\r\n]+"," ").replace(" = ","=").replace("Test start ",""),"|") );
                    mDebugInfo.append("findEmulatorResult=",findEmulatorResult,"|");
                    if(findEmulatorResult) LogEx.w(TAG, "findEmulator=", true);

                    // virtualPkgs belongs to the library's singleton and lives across calls. This
                    // call appends three lists to it: the whitelist class's virtual packages, the
                    // fake-location package blacklist and the configured list.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));
                    // Each run appends all three lists again, so rebuilding the list from a
                    // HashSet keeps duplicates from piling up across checks; as a side effect the
                    // list's order follows the set rather than insertion.
                    final HashSet<String> uniqueVirtPkgs = new HashSet<>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(uniqueVirtPkgs);
                    final String inVirtualApkType = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(), "JLBCheXiaoAiBaiDuNoAiSR"+SecurityCheckUtil.getSingleInstance().getCurrentProcessName(), null);
                    mDebugInfo.append("inVirtualApkType=",inVirtualApkType,"|");
                    // A non-blank result means the library saw a virtual-container environment;
                    // the result text itself is what gets logged and recorded.
                    final boolean inVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(inVirtualApkType);
                    if(inVirtualApk) LogEx.w(TAG, "inVirtualApkType=", inVirtualApkType);

                    final PackageManager pm = VSfaApplication.getInstance().getPackageManager();
                    // Returns an empty string when nothing is found, so a non-blank value means at
                    // least one entry was collected.
                    final String hadFakeLocationAppInstalled = getMockLocationApps(pm);
                    boolean hadFakeLocationAppInstalledAndInBlackList = false;
                    boolean isHadFakeLocationAppInstalled = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(hadFakeLocationAppInstalled);
                    if(isHadFakeLocationAppInstalled)
                    {
                        LogEx.w(TAG, "isHadFakeLocationAppInstalled=", hadFakeLocationAppInstalled);
                        // The keyword and package blacklists are only consulted when some
                        // mock-location app was found; otherwise the flag can still be set in the
                        // package loop below.
                        hadFakeLocationAppInstalledAndInBlackList = isBlackFakeLocationKeyword(hadFakeLocationAppInstalled);
                    }
                    boolean isHadVirtualApkInstall = false;
                    // getApplicationInfo throws NameNotFoundException for packages that are not
                    // installed, and that exception is ignored, so the body after it runs only for
                    // installed packages from the merged list.
                    for(String virtualPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs)
                    {
                        try
                        {
                            final CharSequence appName = pm.getApplicationInfo(virtualPkg, PackageManager.GET_META_DATA).loadLabel(pm);
                            LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk=", inVirtualApk, virtualPkg,appName);
                            mDebugInfo.append("isHadVirtualApkInstall=",true, "|","黑名单APP=",appName,":",virtualPkg, "|");
                            isHadVirtualApkInstall = true;
                            mInstalledVirtualApkName = TextUtils.valueOfNoNull(appName);

                            // Only when getMockLocationApps found nothing: the app is checked for
                            // a requested ACCESS_MOCK_LOCATION permission, and the scan stops at
                            // the first match.
                            if(false == isHadFakeLocationAppInstalled)
                            {
                                final String[] requestedPermissions = pm.getPackageInfo(virtualPkg, PackageManager.GET_PERMISSIONS).requestedPermissions; // PackageManager.GET_PERMISSIONS
                                if (null != requestedPermissions && requestedPermissions.length > 0)
                                {
                                    for (String requestedPermission : requestedPermissions)
                                    {
                                        if ("android.permission.ACCESS_MOCK_LOCATION".equalsIgnoreCase(requestedPermission))
                                        {
                                            mDebugInfo.append("!复检到虚拟定位权限!","|");
                                            isHadFakeLocationAppInstalled = true; break;
                                        }
                                    }
                                }
                            }

                            // Once either blacklist check has set this flag, later packages don't
                            // reset it.
                            if(false == hadFakeLocationAppInstalledAndInBlackList)
                            {
                                hadFakeLocationAppInstalledAndInBlackList = isBlackFakeLocationPackage(virtualPkg, appName);
                            }
                        }
                        catch (PackageManager.NameNotFoundException ignored)
                        {
                        }
                        catch (Exception e)
                        {
                            LogEx.e(TAG, "virtualPkgs", e);
                        }
                    }

                    boolean isHadOtherAppSoInfo = false;
                    // This returns the exception text when /proc/self/maps cannot be read, so a
                    // read failure also makes the value non-blank and counts as foreign-library
                    // evidence.
                    final String procSelfMaps = getLoadedSoLibraries();
                    isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(procSelfMaps);
                    mDebugInfo.append("isHadOtherAppSoInfo=",isHadOtherAppSoInfo,"|","procSelfMaps=",procSelfMaps, "|");
                    if(isHadOtherAppSoInfo) LogEx.e(TAG, "HadOtherAppSoInfo=", procSelfMaps);

                    boolean isHadOtherAppInfo = false;
                    boolean isBlackApp = false;
                    String blackApp = "";
                    // This returns "" when its own parsing fails, which then counts as no foreign
                    // path; any other non-empty text lists fields that fall outside the app's own
                    // directories.
                    final String otherApplicationInfo = getApplicationPathInfo(activity);
                    isHadOtherAppInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherApplicationInfo);
                    // Plain substring search: the first listed package whose name appears anywhere
                    // in the path text sets isBlackApp and is remembered in blackApp.
                    for(String virtualPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs)
                    {
                        if(otherApplicationInfo.contains(virtualPkg)) { isBlackApp = true; blackApp = virtualPkg; break; }
                    }
                    mDebugInfo.append("isHadOtherAppInfo=",isHadOtherAppInfo,"|","IsBlackApp=",isBlackApp,"=",blackApp,"|", "otherApplicationInfo=",otherApplicationInfo, "|");
                    if(isHadOtherAppInfo) LogEx.e(TAG, "otherApplicationInfo=",otherApplicationInfo,"isHadOtherAppSoInfo=",isHadOtherAppSoInfo);

                    boolean isHadOtherAppInfoAndIsTheNewBlackApp = false;
                    // A "/virtual/" path segment counts as a further container sign only when no
                    // listed package already matched.
                    if((isBlackApp == false) && otherApplicationInfo.contains("/virtual/"))
                    {
                        isHadOtherAppInfoAndIsTheNewBlackApp = true;
                        mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=",otherApplicationInfo,"|");
                    }

                    final boolean isXposedExist = EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=",isXposedExist,"|");
                    if(isXposedExist) LogEx.w(TAG, "isXposedExist=", true);

                    // The app's signing certificate digest from the library is MD5-hashed and
                    // compared with one fixed upper-case hex constant; any other value, including
                    // a differently cased one, counts as a mismatch.
                    boolean isSignatureNoMatched = !"81F854E925D27F63E3F8F0F91D2C12B5".equals(Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance())));
                    mDebugInfo.append("isSignatureNoMatched=",isSignatureNoMatched,"|");
                    if(isSignatureNoMatched) LogEx.w(TAG, "isSignatureNoMatched=", true);

                    // Uploading uses its own subset of signals. ADB, x86, missing SIM, emulator,
                    // su daemon, installed virtual apps and fake-location apps don't trigger it,
                    // even though some of them can make the device unsafe below.
                    if((isDebug || isDebug2 || isMockLocation || isRoot || isDevMode || inVirtualApk || isHadOtherAppSoInfo || isHadOtherAppInfo || isBlackApp || isHadOtherAppInfoAndIsTheNewBlackApp || isXposedExist || isSignatureNoMatched) && (isHadUploaded == false))
                    {
                        try
                        {
                            // The zip is built asynchronously. Both the upload and the setting of
                            // isHadUploaded happen in the callback, and a failure to start the zip
                            // is only logged.
                            VSfaPushManager.getZipFileAsync(mContext, true, false, true, mContext.getCacheDir(), zipFilePath ->
                            {
                                VSfaPushManager.UploadData(zipFilePath, null, new JsonObject());
                                isHadUploaded = true;
                            });
                        }
                        catch (Exception e)
                        {
                            LogEx.e(TAG, e);
                        }
                    }

                    // Five signals are unsafe unconditionally: isDebug, isDebug2, isMockLocation,
                    // isXposedExist and isSignatureNoMatched. Each other signal counts only when
                    // its configuration key is true, and the second argument is the default.
                    // Example: a rooted device with no key set is not unsafe through root, because
                    // the default is false. A detected emulator is unsafe, because the default is
                    // true.
                    final boolean isNotSafe = isDebug || isDebug2 || isMockLocation ||
                            ((isRoot || isSuDaemonRunning)&&CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false)) ||
                            (isDevMode&&CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode", true)) ||
                            (isAdbRunning&&CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning", false)) ||
                            (findEmulatorResult&&CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator", true)) ||
                            (inVirtualApk&&CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk", false)) ||
                            (isHadVirtualApkInstall&&CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall", false)) ||
                            (isHadOtherAppSoInfo&&CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo", true)) ||
                            (isHadOtherAppInfo&&CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo", false)) ||
                            (isBlackApp&&CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo", true)) ||
                            (isHadOtherAppInfoAndIsTheNewBlackApp&&CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo", true)) ||
                            (isX86&&CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86", true)) ||
                            (noSIM&&CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM", false)) ||
                            (isHadFakeLocationAppInstalled&&CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp", false)) ||
                            (hadFakeLocationAppInstalledAndInBlackList&&CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp", true)) ||
                            isXposedExist || isSignatureNoMatched;
                    // Written on every completed check, before the outcome is tested, so the field
                    // ends with the same fixed value whether or not the device is unsafe.
                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_THE_HACKER";
                    if (isNotSafe)
                    {
                        // Blocking needs one of two main-server keys: NoRunInUnSafeEnv (whose
                        // default is a build-config flag) or NoRunInUnSafeEnvAndNoRooted. Without
                        // either, an unsafe result is only logged and onOK still runs.
                        if (CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB) || CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted"))
                        {
                            LogEx.w(TAG, "检测耗时=", (SystemClock.elapsedRealtime() - startTime), "检测结果=",true,mDebugInfo);

                            // isDestroyed() exists from API 17, hence the version guard. A
                            // finishing or destroyed activity gets neither the dialog nor onOK.
                            if(activity.isFinishing() || ((Build.VERSION.SDK_INT >= 17) && activity.isDestroyed()))
                            {
                                LogEx.w(TAG, "检测到运行环境不安全","但是主界面没有正常显示","所以没有正常弹出警告对话框");
                                return true;
                            }
                            else if((new File(Environment.getExternalStorageDirectory(),"!Ye6c692e7f873135fddf602c60f64a3ec6")).exists())
                            {
                                LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                                publishProgress(new Runnable[]{onOK});
                                return true;
                            }
                            else
                            {
                                // The message is built in order: the localized main text (with
                                // R.string.h1268 as fallback), then an uninstall line naming the
                                // found virtual app, then a line asking the user to turn off
                                // developer mode.
                                final StringBuilder tips = new StringBuilder();
                                tips.append(VSfaI18N.getResText("NoRunInUnSafeEnvTips", TextUtils.getString(R.string.h1268)));
                                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName))
                                {
                                    tips.append("\n\n");
                                    tips.append(TextUtils.getString(R.string.info_need_uninstall));
                                    tips.append(mInstalledVirtualApkName);
                                    tips.append("\n");
                                }
                                if(isDevMode)
                                {
                                    tips.append("\n\n");
                                    tips.append(TextUtils.getString(R.string.info_need_close_dev_mode));
                                    tips.append("\n");
                                }
                                LogEx.w(TAG, "弹窗提示=",tips);

                                // The fallback logs the user out if the dialog never leads to a
                                // button press. Each button handler removes it from the decor view
                                // before acting.
                                final Runnable fixNoDialogError = () ->
                                {
                                    LogEx.e(TAG, "检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                                    WebApiLogout.closeNow(activity);
                                };

                                publishProgress(new Runnable[]{() ->
                                {
                                    // The fallback is posted on the activity's decor view with a
                                    // 60000 ms delay. It therefore fires unless a button removes
                                    // it within a minute of the dialog being posted.
                                    activity.getWindow().getDecorView().postDelayed(fixNoDialogError, 60000L);
                                    // The dialog is non-cancelable and has no path that runs onOK.
                                    // Every way out of it either logs out or goes through
                                    // WebApiLogout.executGetCancel.
                                    MessageUtils.showDialogSafely(
                                            new AlertDialog.Builder(activity)
                                                    .setTitle(TextUtils.getString(R.string.j1027))
                                                    .setMessage(tips)
                                                    .setCancelable(false)
                                                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                    {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog)
                                                        {
                                                            // A cancel should not happen on a non-cancelable
                                                            // dialog, so if it does, the user is logged out at
                                                            // once.
                                                            LogEx.e(TAG, "检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!");
                                                            WebApiLogout.closeNow(activity);
                                                        }
                                                    })
                                                    .setNegativeButton(isDevMode?TextUtils.getString(R.string.label_close_dev_mode):null, isDevMode? new OnNoRepeatDialogClickListener()
                                                    {
                                                        @Override
                                                        protected void onClickEx(DialogInterface dialog, int which)
                                                        {
                                                            // removeCallbacks returns whether the pending
                                                            // fallback was still queued, and that result is
                                                            // written into the log line.
                                                            LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者", activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                            openDeveloperSettings(activity);
                                                            WebApiLogout.executGetCancel(activity, true);
                                                        }
                                                    }:null)
                                                    .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener()
                                                    {
                                                        @Override
                                                        public void onClickEx(DialogInterface dialog, int which)
                                                        {
                                                            // The positive button only clears the fallback and
                                                            // calls executGetCancel; it never runs onOK.
                                                            LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定", activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                            WebApiLogout.executGetCancel(activity, true);
                                                        }
                                                    })
                                                    .create()
                                    );
                                }});
                                return true;
                            }
                        }
                        else
                        {
                            // Unsafe but not blocking: the result is logged at debug level and the
                            // caller proceeds as if the check had passed, though the worker still
                            // returns true.
                            LogEx.d(TAG, "检测耗时=", (SystemClock.elapsedRealtime() - startTime), "检测结果=",true,mDebugInfo);
                            publishProgress(new Runnable[]{onOK});
                            return true;
                        }
                    }

                    // Reached only when isNotSafe is false.
                    LogEx.i(TAG, "检测耗时=", (SystemClock.elapsedRealtime() - startTime), "检测结果=",false,mDebugInfo);
                    publishProgress(new Runnable[]{onOK});
                    return false;
                }
                catch (Exception e)
                {
                    // Any exception ends the check with no dialog and without running onOK, so the
                    // caller's continuation is dropped.
                    LogEx.e(TAG, e);
                    return false;
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Builds one string from two sources. The first is lines of VSfaPushManager.getAppList() that
     * contain the marker text 模拟定位, each followed by "`". The second is packages holding
     * ACCESS_MOCK_LOCATION, passed to getSignatureMd5AndExcludeWhiteList, which gets the builder;
     * each package for which it returns true adds "^". An empty result means nothing was found.
     */
    @NonNull
    public static String getMockLocationApps(PackageManager pm)
    {
        final StringBuilder sb = new StringBuilder();
        try
        {
            for (String line : VSfaPushManager.getAppList().split("\n"))
            {
                if (line.contains("模拟定位"))
                {
                    sb.append(line);
                    sb.append("`");
                }
            }

            List<PackageInfo> packages;
            String reqPermission = "android.permission.ACCESS_MOCK_LOCATION";
            // API 33 and up needs the PackageInfoFlags overload. API 28 to 32 asks for signing
            // certificates, API 18 to 27 for legacy signatures. Below API 18 the permission query
            // is skipped and the list stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)//安卓13
            {
                packages = pm.getPackagesHoldingPermissions(new String[]{reqPermission}, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES));
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)//安卓9
            {
                packages = pm.getPackagesHoldingPermissions(new String[]{reqPermission}, PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)//安卓4.3
            {
                packages = pm.getPackagesHoldingPermissions(new String[]{reqPermission}, PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES);
            }
            else
            {
                packages = new ArrayList<>();
            }

            for (PackageInfo packageInfo : packages)
            {
                if(VSfaPushManager.getSignatureMd5AndExcludeWhiteList(pm, packageInfo, sb))
                {
                    sb.append("^");
                }
            }

            if(sb.length() > 0) LogEx.w(TAG, "检测到安装了模拟位置的APP=", sb);
        }
        catch (Exception e)
        {
            // On an exception, whatever was appended before it is still returned.
            LogEx.e(TAG, "获取具有敏感权限的APP",e);
        }
        return sb.toString();
    }

    /**
     * Returns true when any keyword or blacklisted package name occurs as a substring of the
     * lower-cased mock-location text from getMockLocationApps.
     */
    private static boolean isBlackFakeLocationKeyword(String hadFakeLocationAppInstalled)
    {
        // The keyword list contains "模拟" and "定位", so removing this exact marker text first keeps
        // the marker alone from matching every result.
        String lowerCaseApkList = hadFakeLocationAppInstalled.toLowerCase(Locale.ROOT).replace("|模拟定位!", "");
        {
            List<String> blackFakeLocationKeywords = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList();
            {
                // The keyword list is a fresh ArrayList on each call, so appending the package
                // blacklist here doesn't change any later call.
                blackFakeLocationKeywords.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
                for(String blackFakeLocationKeyword : blackFakeLocationKeywords)
                {
                    // String.contains("") is true for every string, so blank configured entries
                    // are skipped; otherwise a single empty entry would flag every device.
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(blackFakeLocationKeyword)) continue;
                    if(lowerCaseApkList.contains(blackFakeLocationKeyword))
                    {
                        LogEx.w(TAG, "检测到安装了黑名单模拟位置的APP=", lowerCaseApkList, "命中关键字=", blackFakeLocationKeyword);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An exact, case-sensitive membership test of the package name against the current blacklist;
     * appName is only used in the log line.
     */
    private static boolean isBlackFakeLocationPackage(String _virtualPkg, CharSequence appName)
    {
        String virtualPkg = _virtualPkg;
        if(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList().contains(virtualPkg))
        {
            LogEx.w(TAG, "检测到包名是模拟位置黑名单APP=", virtualPkg,appName);
            return true;
        }
        return false;
    }

    /**
     * A new mutable list is built on each call, with the built-in keywords first and the
     * main-server configured list appended last; callers may add to it freely.
     */
    @NonNull
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList()
    {
        List<String> blackFakeLocationKeywords;
        blackFakeLocationKeywords = new ArrayList<>();
        blackFakeLocationKeywords.add("定位");
        blackFakeLocationKeywords.add("位置");
        blackFakeLocationKeywords.add("gps");
        blackFakeLocationKeywords.add("位移");
        blackFakeLocationKeywords.add("fake");
        blackFakeLocationKeywords.add("模拟");
        blackFakeLocationKeywords.add("mock");
        blackFakeLocationKeywords.add("cheat");
        blackFakeLocationKeywords.add("影梭");
        blackFakeLocationKeywords.add("狡兔");
        blackFakeLocationKeywords.add("隐空间");
        blackFakeLocationKeywords.add("榴莲开门");
        blackFakeLocationKeywords.add("超越助手");
        blackFakeLocationKeywords.add("抖商虚拟助手");
        blackFakeLocationKeywords.add("飞云");
        blackFakeLocationKeywords.add("隐私工具大全");
        blackFakeLocationKeywords.add("神行者");
        blackFakeLocationKeywords.add("天下游");
        blackFakeLocationKeywords.add("天下任我行");
        blackFakeLocationKeywords.add("路行助手");
        blackFakeLocationKeywords.add("位移魔盒");
        blackFakeLocationKeywords.add("出行通");
        blackFakeLocationKeywords.add("桃子开门");
        blackFakeLocationKeywords.add("瞬间转移");
        blackFakeLocationKeywords.add("分身有术");


        blackFakeLocationKeywords.addAll(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList"));
        return blackFakeLocationKeywords;
    }

    /**
     * A new mutable list is built on each call: first the main-server configured packages, then
     * the built-in names, so duplicates between the two stay in. runSecurityCheck deduplicates
     * after merging.
     */
    @NonNull
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList()
    {
        List<String> blackFakeLocationPackage;
        blackFakeLocationPackage = new ArrayList<>(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackPackageList"));
        blackFakeLocationPackage.add("com.paint.dwjl");
        blackFakeLocationPackage.add("com.paint.yssh");
        blackFakeLocationPackage.add("com.theappninjas.fakegpsjoystick");
        blackFakeLocationPackage.add("com.sdfsad.a123sdfaaa");
        blackFakeLocationPackage.add("com.droi.adocker.prp.addon.arm64");
        blackFakeLocationPackage.add("com.droi.adocker.pro");
        blackFakeLocationPackage.add("io.xudwoftencentmm");
        blackFakeLocationPackage.add("com.alibaba.dingtalk.focus");
        blackFakeLocationPackage.add("location.changer.fake.gps.spoof.emulator");
        blackFakeLocationPackage.add("ltd.lemeng.mockmap");
        blackFakeLocationPackage.add("top.xuante.moloc");
        blackFakeLocationPackage.add("xyz.xccb.liddhe");

        blackFakeLocationPackage.add("com.zhongxiong.sleeptimer");
        blackFakeLocationPackage.add("com.yuxi.fakergps");
        blackFakeLocationPackage.add("com.yunyou");
        blackFakeLocationPackage.add("com.xmstudio.locationmock");
        blackFakeLocationPackage.add("com.wifi99.android.locationcheater");
        blackFakeLocationPackage.add("com.wzmn.fs");
        blackFakeLocationPackage.add("com.wzmn.fs.addon.arm64");
        blackFakeLocationPackage.add("com.weidukongjian.location");
        blackFakeLocationPackage.add("com.tencen.mobileinside");
        blackFakeLocationPackage.add("com.navovo.mockmap");
        blackFakeLocationPackage.add("com.pdwl.mockgps");
        blackFakeLocationPackage.add("com.pdwl.quickmock");
        blackFakeLocationPackage.add("com.moli.virtuallocation");
        blackFakeLocationPackage.add("com.mh.mocklocation");
        blackFakeLocationPackage.add("com.location.magic");
        blackFakeLocationPackage.add("com.location.xiaoshenqi");
        blackFakeLocationPackage.add("com.location.jiaotv");
        blackFakeLocationPackage.add("com.location.jiaotv.plugin");
        blackFakeLocationPackage.add("com.lexa.fakegps");
        blackFakeLocationPackage.add("com.liufei.vlocation");
        blackFakeLocationPackage.add("com.justmmock.location");
        blackFakeLocationPackage.add("com.huichongzi.locationmocker");
        blackFakeLocationPackage.add("com.zcshou.gogogo");
        blackFakeLocationPackage.add("com.stx.jtmulti");
        blackFakeLocationPackage.add("com.location.jiaotu");
        blackFakeLocationPackage.add("com.location.jiaotu.plugin");
        blackFakeLocationPackage.add("com.qh.privacysec");
        blackFakeLocationPackage.add("com.location.assistant");
        blackFakeLocationPackage.add("com.imuji.vhelper");
        blackFakeLocationPackage.add("com.zb.xapp");
        blackFakeLocationPackage.add("com.weizhi.moni");
        blackFakeLocationPackage.add("com.fy32.location");
        blackFakeLocationPackage.add("com.location.universal");
        blackFakeLocationPackage.add("com.pdwl.jkgpsmock");
        blackFakeLocationPackage.add("com.third.ysgj");
        blackFakeLocationPackage.add("dev.lerist.fakelocation");
        blackFakeLocationPackage.add("com.lerist.fakelocation");
        blackFakeLocationPackage.add("weifan.vvgps");
        blackFakeLocationPackage.add("change.top.location");
        blackFakeLocationPackage.add("cn.cnnint.qudingwei");
        blackFakeLocationPackage.add("com.ahcupf4570.bfu4570pch");
        blackFakeLocationPackage.add("com.bigsing.fakemap");
        blackFakeLocationPackage.add("com.ce.uk312");
        blackFakeLocationPackage.add("com.ce.iu3");
        blackFakeLocationPackage.add("com.changelocation");
        blackFakeLocationPackage.add("com.ck.location");
        blackFakeLocationPackage.add("com.csquanyan.dinweishenqi");
        blackFakeLocationPackage.add("com.dailyke.runwalk");
        blackFakeLocationPackage.add("com.daka.like");
        blackFakeLocationPackage.add("com.dayan.phonelocation");
        blackFakeLocationPackage.add("com.aklala.rwx");
        blackFakeLocationPackage.add("com.deniu.multi");
        blackFakeLocationPackage.add("com.dingwei");
        blackFakeLocationPackage.add("com.dingweixiugai");
        blackFakeLocationPackage.add("com.dingweixiugaiw1");
        blackFakeLocationPackage.add("com.dingweizshou");
        blackFakeLocationPackage.add("com.doubee.location");
        blackFakeLocationPackage.add("com.drawable.flash");
        blackFakeLocationPackage.add("com.droi.adocker.wzmnfs");
        blackFakeLocationPackage.add("com.example.mockgps");
        blackFakeLocationPackage.add("com.felix.mocklocation");
        blackFakeLocationPackage.add("net.anylocation");
        blackFakeLocationPackage.add("com.txy.anywhere");
        blackFakeLocationPackage.add("com.ft.mapp");
        blackFakeLocationPackage.add("com.ft.sp.mapp");
        blackFakeLocationPackage.add("com.hehax.wzxg");
        blackFakeLocationPackage.add("com.hjk66.xndw");
        blackFakeLocationPackage.add("com.hoss.dressing");
        blackFakeLocationPackage.add("com.huan.location");
        blackFakeLocationPackage.add("com.huirw.vlmaster");
        blackFakeLocationPackage.add("com.isocial.fakelocation");
        blackFakeLocationPackage.add("com.jtjsb.mndwsq");
        blackFakeLocationPackage.add("com.jtjsb.virtualdwsq");
        blackFakeLocationPackage.add("com.jtjsb.virtuallocation");
        blackFakeLocationPackage.add("com.jtjsb.xndwsq");
        blackFakeLocationPackage.add("com.jtjsb.xnwzdashi");
        blackFakeLocationPackage.add("com.jufeng.jibub.channel_xunidww_10");
        blackFakeLocationPackage.add("com.just_soft.gps");
        blackFakeLocationPackage.add("com.kollway.android.mocklocation");
        blackFakeLocationPackage.add("com.kuxiong.phonelocation");
        blackFakeLocationPackage.add("com.leaves.zhushou");
        blackFakeLocationPackage.add("com.lexa.fakegpsdonate");
        blackFakeLocationPackage.add("com.lfqy.virtuallocation");
        blackFakeLocationPackage.add("com.litemob.dingweijingling");
        blackFakeLocationPackage.add("com.lkr.fakelocation");
        blackFakeLocationPackage.add("com.location.query");
        blackFakeLocationPackage.add("com.location.virtuallocation");
        blackFakeLocationPackage.add("com.lylm.virtualposition");
        blackFakeLocationPackage.add("com.mengyinyi.cn");
        blackFakeLocationPackage.add("com.mpp.wndw");
        blackFakeLocationPackage.add("com.my.wzdw");
        blackFakeLocationPackage.add("com.myapp.location");
        blackFakeLocationPackage.add("com.nanju.pthrough");
        blackFakeLocationPackage.add("com.nanoha.magicparticles");
        blackFakeLocationPackage.add("com.punch.dinglocation");
        blackFakeLocationPackage.add("com.qqkj66.virtuallocation");
        blackFakeLocationPackage.add("com.rong.xposed.fakelocation");
        blackFakeLocationPackage.add("com.sadjoke.fake");
        blackFakeLocationPackage.add("com.sjzf.location");
        blackFakeLocationPackage.add("com.svm.proteinbox_location");
        blackFakeLocationPackage.add("com.taozhiyu.fake.location");
        blackFakeLocationPackage.add("com.templa.mockloc");
        blackFakeLocationPackage.add("com.through.throughlocation");
        blackFakeLocationPackage.add("com.tiantian.android.jingling.mock.locate.tool");
        blackFakeLocationPackage.add("com.tim.apps.mockgps");
        blackFakeLocationPackage.add("com.tistory.maxxgreen.app.virtuallocation");
        blackFakeLocationPackage.add("com.tuokebao.multigps");
        blackFakeLocationPackage.add("com.tzh.mob");
        blackFakeLocationPackage.add("com.virtual.anylocation");
        blackFakeLocationPackage.add("com.vitual.location");
        blackFakeLocationPackage.add("com.webh5.md39e3fb7f1ee9138ae43d10e38f76d01");
        blackFakeLocationPackage.add("com.wechathelper");
        blackFakeLocationPackage.add("com.wl.chawei_location");
        blackFakeLocationPackage.add("com.wsk.mockgps");
        blackFakeLocationPackage.add("com.wstro.virtuallocation");
        blackFakeLocationPackage.add("com.wx.mockgps");
        blackFakeLocationPackage.add("com.xiaole.virtuallocation");
        blackFakeLocationPackage.add("com.xiaoniu.location");
        blackFakeLocationPackage.add("com.xiaoya.xndw");
        blackFakeLocationPackage.add("com.xunidingwei.newlocation");
        blackFakeLocationPackage.add("com.xxykj.editlocation");
        blackFakeLocationPackage.add("com.xzj.multiapps");
        blackFakeLocationPackage.add("com.yy.xuniweizhi");
        blackFakeLocationPackage.add("com.zczm.daka");
        blackFakeLocationPackage.add("com.zczm.weix");
        blackFakeLocationPackage.add("com.zerowidth.mock");
        blackFakeLocationPackage.add("com.zihu.fakeh");
        blackFakeLocationPackage.add("dkplugin.kfz.tvg");
        blackFakeLocationPackage.add("dkplugin.vkp.svd");
        blackFakeLocationPackage.add("dkplugin.jdk.qlk");
        blackFakeLocationPackage.add("dkplugin.jvx.axc");
        blackFakeLocationPackage.add("dkplugin.ypx.okr");
        blackFakeLocationPackage.add("dkplugin.olx.aug");
        blackFakeLocationPackage.add("duowan.duokaifenshen.luohe");
        blackFakeLocationPackage.add("gentools.fakealllocation");
        blackFakeLocationPackage.add("io.xndwofmmtt");
        blackFakeLocationPackage.add("io.xndwofxndwZS");
        blackFakeLocationPackage.add("io.xudwoftencentmm.addon.arm32");
        blackFakeLocationPackage.add("io.xudwoftencentmn");
        blackFakeLocationPackage.add("name.caiyao.fakegps");
        blackFakeLocationPackage.add("net.anylocation.ultra");
        blackFakeLocationPackage.add("om.wechatanywhere");
        blackFakeLocationPackage.add("plan3x.emptycityplan.mloc");
        blackFakeLocationPackage.add("cn.perfect.clockinl");
        blackFakeLocationPackage.add("com.chongzi.lcvip");
        blackFakeLocationPackage.add("com.lxzs");
        blackFakeLocationPackage.add("com.zui.position.travel");
        return blackFakeLocationPackage;
    }

    /**
     * 获得App安装来源
     * @param context Context
     * @return App安装来源
     */
    public static String getInstallerPackageName(Context context)
    {
        // Stays null when the lookup throws, and getSystemBuildInfo then writes "null" after
        // "Installer=".
        String installerPackageName = null;
        try
        {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            // Below API 30 the older per-package call is used; from API 30 the installing package
            // comes from InstallSourceInfo, and a missing package there throws into the catch
            // below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R//30
                    )
            {
                installerPackageName = packageManager.getInstallerPackageName(packageName);
            }
            else
            {
                installerPackageName = packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
            }
        }
        catch (Exception e)
        {
            LogEx.w(TAG, e);
        }
        return installerPackageName;
    }

    @SuppressLint("SdCardPath")
    @NonNull
    public static String getApplicationPathInfo(Context context)
    {
        // ApplicationInfo is serialized to JSON and its fields are read back by name. The result
        // lists each checked field whose value lies outside the app's own directories, as
        // "field:value|". An empty string means every checked field passed or was absent.
        try
        {
            StringBuilder sb = new StringBuilder();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            JSONObject jsonObject;
            jsonObject = new JSONObject(JsonUtils.toJson(applicationInfo));

            // Up to API 22 the data directory sits under /data/data/. Later it sits under
            // /data/user/<id>/, and the pattern maps any user id back to 0 before comparing.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)//API=22
            {
                getOtherApplicationInfo_CheckIt(sb, jsonObject, "/data/data/", null, "dataDir");
            }
            else
            {
                getOtherApplicationInfo_CheckIt(sb, jsonObject, "/data/user/0/", Pattern.compile("/data/user/\\d+/"), "dataDir" , "credentialProtectedDataDir");
            }
            // Device-protected storage is under /data/user_de/<id>/, normalized the same way.
            getOtherApplicationInfo_CheckIt(sb, jsonObject, "/data/user_de/0/", Pattern.compile("/data/user_de/\\d+/"), "deviceProtectedDataDir");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R//30
            )
            {
                // Before API 30, APK and native library paths are expected under /data/app/<own
                // package>; a /mnt/asec/ prefix is rewritten to /data/app/ before comparing.
                getOtherApplicationInfo_CheckIt(sb, jsonObject, "/data/app/", Pattern.compile("/mnt/asec/"), "nativeLibraryDir", "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }
            else//API>=30
            {
                // From API 30 the APK sits in a randomized "~~…==" directory, so these fields go
                // through the dedicated helper, which looks at the package segment.
                // nativeLibraryDir is not checked on this path.
                getOtherApplicationInfo_CheckDataAPP_SDK30(sb, jsonObject, "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }
            // The empty root means these values must begin with the app's own package prefix to
            // pass.
            getOtherApplicationInfo_CheckIt(sb, jsonObject, "", null, "processName", "taskAffinity", "packageName");
            return sb.toString();
        }
        catch (Exception e)
        {
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
            // On a failure, returning "" makes the caller treat the app info as clean of foreign
            // paths.
            return "";
        }
    }

    /**
     * Each named field that is present and non-blank passes when its value starts with /data/app/
     * plus the app's own package prefix and "-", or when the fifth "/"-separated segment does.
     * Example: "/data/app/~~abc==/<own>-xyz/base.apk" splits into "", "data", "app", "~~abc==",
     * "<own>-xyz", "base.apk", so index 4 is the package folder. Anything else is appended as
     * "field:value|".
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder sb, JSONObject jsonObject, String... fieldNames)
    {
        for (String fieldName : fieldNames)
        {
            String fieldValue;
            if (false == jsonObject.has(fieldName)) //exist
            {
                continue;
            }
            fieldValue = jsonObject.optString(fieldName);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(fieldValue))
            {
                // A blank value is logged with the full JSON and skipped, so it never counts as
                // foreign.
                LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", fieldName, fieldValue, jsonObject.toString());
                continue;
            }
            if      (fieldValue.startsWith("/data/app/com.hisightsoft.haixiaotong-")
            )
            {
                continue;
            }

            String[] subStrs = fieldValue.split("/");
            if(subStrs.length>=5)
            {
                if     (subStrs[4].startsWith("com.hisightsoft.haixiaotong-")
                )
                {
                    continue;
                }
            }
            sb.append(fieldName).append(':').append(fieldValue).append('|');
        }
    }

    /**
     * A field passes when its value starts with rootPath plus the app's own package prefix. When a
     * pattern is given, the value passes if it does so after the pattern's first match is replaced
     * by rootPath. Absent and blank fields are skipped; every other value is appended as
     * "field:value|".
     */
    private static void getOtherApplicationInfo_CheckIt(StringBuilder sb, JSONObject jsonObject, @NonNull String rootPath, @Nullable Pattern checkWithBaseForUserId, String... fieldNames)
    {
        // There is no separator after the package prefix, so any value that begins with that
        // prefix passes, whatever follows it.
        final String exceptVal = TextUtils.valueOfNoNull(rootPath)+"com.hisightsoft.haixiaotong";
        for (String fieldName : fieldNames)
        {
            String fieldValue;
            if (false == jsonObject.has(fieldName)) //exist
            {
                continue;
            }
            fieldValue = jsonObject.optString(fieldName);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(fieldValue))
            {
                LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", fieldName, fieldValue, jsonObject.toString());
                continue;
            }
            if      (fieldValue.startsWith(exceptVal))
            {
                continue;
            }
            else if (null != checkWithBaseForUserId)
            {
                // 把其它用户ID的路径换成 rootPath 后再比对
                if (checkWithBaseForUserId.matcher(fieldValue).replaceFirst(rootPath).startsWith(exceptVal))
                {
                    LogEx.w(TAG, "检测到系统级分身路径,已忽略", "key=", fieldName, fieldValue);
                    continue;
                }
            }
            sb.append(fieldName).append(':').append(fieldValue).append('|');
        }
    }

    /**
     * Scans the process's memory map for .so files loaded from app, user-data, external-storage or
     * tmp directories. Each hit is written as "name\tline\n", where name is the directory segment
     * after the root. An empty string means only the app's own libraries and the WebView library
     * were found.
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getLoadedSoLibraries()
    {
        try
        {
            try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps")))
            {
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null)
                {
                    if (     line.endsWith(".so")
                            &&
                                (line.contains("/data/app/")
                                        ||line.contains("/data/data/")
                                        ||line.contains("/mnt/asec/")
                                        ||line.contains("/data/user")
                                        ||line.contains("/storage/emulated/")
                                        ||line.contains("/sdcard/")
                                        ||line.contains("/data/local/tmp")
                                )
                    )
                    {
                        String virtualPkgName;
                        // The first '/' on a maps line is the start of the path. Example:
                        // ".../data/app/pkgname-1/lib/arm64/libx.so" gives pos just past
                        // "/data/app/" (10 characters) and the name "pkgname-1"; "/mnt/asec/" also
                        // skips 10 characters, the other roots skip 11 characters.
                        int pos = line.indexOf("/");
                        pos = pos + ((line.contains("/data/app/") || line.contains("/mnt/asec/"))?10:11);;
                        // If no "/" follows pos, indexOf returns -1 and substring throws, so the
                        // whole scan returns the exception text from the outer catch.
                        int pos2 = line.indexOf("/", pos);
                        virtualPkgName = line.substring(pos, pos2);
                        // From API 30, /data/app paths start with a randomized "~~…==" folder, so
                        // the next segment is taken as the name. Example:
                        // ".../data/app/~~abc==/com.x-1/lib/arm64/libx.so" yields "~~abc==" first,
                        // then "com.x-1".
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)//30
                        {
                            if(virtualPkgName.startsWith("~~") && virtualPkgName.endsWith("=="))
                            {
                                pos = pos2 + 1;
                                pos2 = line.indexOf("/", pos);
                                virtualPkgName = line.substring(pos, pos2);
                            }
                        }
                        // Libraries from the app's own package prefix and the system WebView
                        // library are not reported.
                        if ((virtualPkgName.startsWith("com.hisightsoft.haixiaotong")) //检测到自身,不需要检测!
                                || line.contains("libwebviewchromium.so")
                        )
                        {
                            continue;
                        }
                        sb.append(virtualPkgName).append('\t').append(line).append('\n');
                    }
                }
                return sb.toString();
            }
        }
        catch (Exception e)
        {
            // Returning the exception text instead of "" makes the caller treat an unreadable map
            // as foreign-library evidence.
            return e.toString();
        }
    }

    /**
     * Builds one "|key=value" string from system properties, secure and global settings, the
     * installer, device admins, proxy settings and Build fields. runSecurityCheck searches it for
     * substrings such as "debuggable=1", "mock.location=1", "ADB=1", "X86" and "NOT_READY", and
     * stores it in the debug record.
     */
    public static String getSystemBuildInfo()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable"));
        sb.append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon"));
        sb.append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd"));

        // The context is taken from the activity tracker instead of a parameter, so this needs an
        // activity or app context to be registered there.
        Context context = ActivityTracker.requireContext();
        try
        {
            ContentResolver resolver = context.getContentResolver();
            sb.append("|allow_mock=").append(SystemPropertiesProxy.get("ro.allow.mock.location")).append("|mock.location=");
            // The setting's digit follows "mock.location=" alone; the property has its own key.
            sb.append(getSystemBuildPropInfo_getSysSetting(resolver, Settings.Secure.ALLOW_MOCK_LOCATION));
            // Each settings value is written as 1 or 0 by the helper below, so "ADB=1" and
            // "WIFI_ADB=1" appear only when the setting is exactly 1.
            sb.append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(resolver, Settings.Global.ADB_ENABLED));
            sb.append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(resolver, "adb_wifi_enabled"));
            sb.append("|开发者模式=").append(getSystemBuildPropInfo_getSysSetting(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
            sb.append("|Installer=").append(getInstallerPackageName(VSfaApplication.getInstance()));

            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Active device admins are written as short component names separated by ";", and the
            // value stays empty when there are none.
            List<ComponentName> admins = dpm.getActiveAdmins();

            sb.append("|Admins=");
            if (admins != null && !admins.isEmpty())
            {
                for (ComponentName admin : admins)
                {
                    sb.append(admin.toShortString()).append(';');
                }
            }
        }
        catch (Exception e)
        {
            // An exception here stops the remaining settings, installer and admin fields, but the
            // property and Build fields below are still appended.
            LogEx.e(TAG, "开发者模式", e);
        }

        // The global HTTP proxy comes from system properties, written as host:port; empty
        // properties leave just ":".
        sb.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost")).append(":").append(SystemPropertiesProxy.get("http.proxyPort"));
        // On API 23 and up this adds the active network's proxy as well.
        getSystemBuildPropInfo_addWiFiProxyInfo(context, sb);
        sb.append("|arch=").append(SystemPropertiesProxy.get("ro.arch"));
        sb.append("|variant=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.variant"));
        sb.append("|features=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.features"));
        sb.append("|arm=").append(SystemPropertiesProxy.get("ro.dalvik.vm.isa.arm"));
        sb.append("|CPU_ABI=").append(Build.CPU_ABI);
        sb.append("|CPU_ABI2=").append(Build.CPU_ABI2);
        sb.append("|abilist=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist"));
        sb.append("|abilist32=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist32"));
        sb.append("|abilist64=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist64"));
        sb.append("|description=").append(SystemPropertiesProxy.get("ro.build.description"));
        sb.append("|fgp1=").append(Build.FINGERPRINT);
        sb.append("|fgp2=").append(SystemPropertiesProxy.get("ro.bootimage.build.fingerprint"));
        sb.append("|characteristics=").append(SystemPropertiesProxy.get("ro.build.characteristics"));
        sb.append("|BOOTLOADER=").append(Build.BOOTLOADER);
        sb.append("|bootmode=").append(SystemPropertiesProxy.get("ro.bootmode"));
        sb.append("|gsm.sim.state=").append(SystemPropertiesProxy.get("gsm.sim.state"));
        sb.append("|gsm.network.type=").append(SystemPropertiesProxy.get("gsm.network.type"));
        sb.append("|ID=").append(Build.ID);
        sb.append("|serialno=").append(SystemPropertiesProxy.get("ro.boot.serialno"));
        sb.append("|net.hostname=").append(SystemPropertiesProxy.get("net.hostname"));
        sb.append("|net.bt.name=").append(SystemPropertiesProxy.get("net.bt.name"));
        sb.append("|DISPLAY=").append(Build.DISPLAY);
        sb.append("|PRODUCT=").append(Build.PRODUCT);
        sb.append("|DEVICE=").append(Build.DEVICE);
        sb.append("|BOARD=").append(Build.BOARD);
        sb.append("|MANUFACTURER=").append(Build.MANUFACTURER);
        sb.append("|BRAND=").append(Build.BRAND);
        sb.append("|MODEL=").append(Build.MODEL);
        sb.append("|RADIO=").append(Build.RADIO);
        sb.append("|HARDWARE=").append(Build.HARDWARE);
        sb.append("|TYPE=").append(Build.TYPE);
        sb.append("|TAGS=").append(Build.TAGS);
        sb.append("|USER=").append(Build.USER);
        sb.append("|HOST=").append(Build.HOST);
        return sb.toString();
    }

    /**
     * From API 23 the active network's link properties are queried. The result is "|wifi=" when
     * there are none, "|wifi.proxy=" with nothing after it when there is no HTTP proxy, and
     * otherwise "|wifi.proxy=host:port", with "@" and the PAC URL and "~" and the JSON exclusion
     * list added when present.
     */
    private static void getSystemBuildPropInfo_addWiFiProxyInfo(Context context, StringBuilder sb)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // 23
        {
            try
            {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network activeNetwork = cm.getActiveNetwork();//API=23
                LinkProperties linkProperties = cm.getLinkProperties(activeNetwork);
                if (null == linkProperties)
                {
                    sb.append("|wifi=");
                }
                else
                {
                    ProxyInfo proxyInfo = linkProperties.getHttpProxy();
                    if (null == proxyInfo)
                    {
                        sb.append("|wifi.proxy=");
                    }
                    else
                    {
                        String host = proxyInfo.getHost();
                        int port = proxyInfo.getPort();
                        sb.append("|wifi.proxy=").append(host).append(":").append(port);
                        Uri uri = proxyInfo.getPacFileUrl();
                        if (null != uri)
                        {
                            sb.append("@").append(uri);
                        }
                        String[] hosts = proxyInfo.getExclusionList();
                        // The exclusion list is added only when its first entry is non-blank.
                        if (hosts.length > 0 && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(hosts[0]))
                            sb.append("~").append(JsonUtils.toJson(hosts));
                    }
                }
            } catch (Exception e)
            {
                LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", e);
            }
        }
    }

    /**
     * Returns 1 when the setting equals exactly 1 in the global table (API 17 and up) or, failing
     * that, in the secure table, and 0 otherwise. A missing setting or a SecurityException falls
     * through to the next lookup, and a value such as 2 gives 0.
     */
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver resolver, String settingsKey)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)//安卓4.2 API=17
        {
            try { if( 1 == Settings.Global.getInt(resolver, settingsKey) ) return 1; }catch (Settings.SettingNotFoundException | SecurityException ignored){}
        }
        try{if(1==Settings.Secure.getInt(resolver,settingsKey))return 1;} catch (Settings.SettingNotFoundException | SecurityException ignored) {}
        return 0;
    }

    /**
     * Opens the developer options screen. If no activity handles that intent, it opens the main
     * settings screen with a long toast that tells the user to keep tapping the build number under
     * About phone. If that fails too, a toast says to do it manually.
     */
    public static void openDeveloperSettings(Context context)
    {
        try
        {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // 兜底：跳转到系统设置
            try
            {
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                Toast.makeText(context, "请前往：设置 → 关于手机 → 连续点击「版本号」", Toast.LENGTH_LONG).show();
            }
            catch (Exception e2)
            {
                Toast.makeText(context, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends an analytics event whose value is "signature|S or U|package|label". S means the
     * package has FLAG_SYSTEM and U means it does not; the signature part comes from
     * VSfaPushManager.getSignatureMd5AndOrg.
     */
    public static void reportFakeLocationApp(PackageManager pm, PackageInfo packageInfo)
    {
        Map<String, Object> map = new HashMap<>();
        @SuppressLint("DefaultLocale") String value = String.format("%s|%s|%s|%s", VSfaPushManager.getSignatureMd5AndOrg(packageInfo), (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U", packageInfo.packageName, packageInfo.applicationInfo.loadLabel(pm));
        map.put("FakeLocAppInfo_16467", value);
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", map);
    }

    /**
     * Runs only when the random value is even. It then starts a minimum-priority thread that reads
     * the current day's log file line by line. The first line containing either of two search
     * strings ends the scan: if that line also contains "ZSTD", nothing happens; otherwise the
     * whole app is finished.
     */
    public static void checkLogFileAsync()
    {
        try
        {
            if(0 == RandomUtils.getRandomIntRange(3,1)%2)
            {
                java.lang.Thread t = new Thread(() ->
                {
                    try
                    {
                        LogEx.i(TAG, "fafeng2");
                        // The file name is the larger of two yyyyMMdd values read as ints: the
                        // app's inner clock and the device date. So the later of the two dates is
                        // read, from the private "log" directory.
                        String fileName = String.valueOf(Math.max(Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd")), Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date()))))+".log";
                        File logForIntDateTime = new File(VSfaApplication.getInstance().getDir("log", Context.MODE_PRIVATE), fileName);
                        try (BufferedReader reader = new BufferedReader(new FileReader(logForIntDateTime)))
                        {
                            String line;
                            // Both search strings are decompressed from embedded Base64 data
                            // through ZstdHelper; a null result becomes "" via valueOfNoNull.
                            String val1 = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi", Base64.NO_WRAP), String.class));
                            String val2 = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==", Base64.NO_WRAP), String.class));
                            while ((line = reader.readLine()) != null)
                            {
                                if(line.contains(val1) || line.contains(val2) )
                                {
                                    if(line.contains("ZSTD"))
                                    {
                                        break;
                                    }
                                    else
                                    {
                                        LogEx.i(TAG, "fafeng3",line.contains(val1)?val1:val2);
                                        BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A missing log file throws FileNotFoundException and lands here, so the
                        // scan only logs and ends.
                        LogEx.e(TAG, e);
                    }
                });
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        }
        catch (Exception e)
        {
            LogEx.e(TAG, e);
        }
    }

    /**
     * Acts only on even days of the month and when the random value is not a multiple of 4. It
     * then scans every default preference and rewrites keys of two shapes, saving all changes with
     * one apply().
     */
    public static void cleanSuspiciousPreferences(int dayOfMonth)
    {
        try
        {
            if((dayOfMonth %2 == 0) && (0 != RandomUtils.getRandomIntRange(9, 1)%4))
            {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VSfaApplication.getInstance());
                Map<String, ?> allPrefs = pref.getAll();
                SharedPreferences.Editor editor = pref.edit();
                for (Map.Entry<String, ?> entry : allPrefs.entrySet())
                {
                    // Any key made of one character followed by digits, such as "a12", is
                    // overwritten with boolean false whatever type it held before.
                    if (entry.getKey().matches(".\\d+"))
                    {
                        LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                        editor.putBoolean(entry.getKey(), false);
                    }
                    else if (entry.getKey().matches("(.\\d+)|(.[3,])"))
                    {
                        LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                        editor.putString(entry.getKey(), TextUtils.valueOfNoNull(entry.getValue()) + entry.getKey());
                    }
                }
                editor.apply();
            }
        } catch (Exception e)
        {
            LogEx.e(TAG, "", e);
        }
    }
}
