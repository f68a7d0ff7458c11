/*
 * Runs a batch of device and app environment checks before a screen goes on, and decides whether
 * that screen may continue or must be blocked with a dialog that ends the session.
 * checkEnvironment does the work on a background task behind a progress dialog. It gathers a
 * pipe-separated dump from getSystemBuildProps, library probes from EasyProtectorLib,
 * installed-package blacklists, ApplicationInfo path comparisons from getOtherApplicationInfo and
 * a /proc/self/maps scan from getProcMapsSoInfo, and turns them into boolean flags. It gates each
 * flag with a server switch read through CM01_LesseeCM, then either hands onOK back through
 * publishProgress or shows the blocking dialog. Shared state is the throttle timestamp, the
 * one-time upload flag and the package list inside the VirtualApkCheckUtil singleton, which each
 * run refills. The remaining static helpers report suspicious apps, scan the day's log file and
 * rewrite some preference keys.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.Manifest;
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
import androidx.annotation.RequiresApi;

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

/** 该类提供反弊检测,<br>
 * 包括检测Root等<br>
 * <b>该类提供的反弊检测并不完全,请勿单独仅依靠该类预防所有作弊行为</b> */
public class AntiFraudChecker {
    private static final String TAG = "AntiFraud";
    /**
     * Guards the diagnostic upload in checkEnvironment; it is set only inside the upload callback,
     * so it stays false until an upload has actually been handed to VSfaPushManager.UploadData.
     */
    private static boolean isHadUploaded;
    /**
     * Start time, in elapsedRealtime milliseconds, of the last check that really ran; starting at
     * 0 makes the first call's difference equal to the time since boot, and throttled or skipped
     * calls leave it untouched.
     */
    private static long mLastCheckAsyncTime = 0;
    /**
     * Entry point; onOK runs synchronously when the call is throttled or switched off, and
     * otherwise only through publishProgress when the task allows continuing; when the blocking
     * dialog is shown, the activity is already finishing, or the task throws, onOK is never run
     * and the caller's flow stops there.
     */
    public static void checkEnvironment(final Activity context, final Runnable onOK) {
        final Class<? extends Activity> activityClass = context.getClass();
        // Matching by class name exempts the login screen from both the five-second throttle and
        // the main-server switch below, so login is always checked in full.
        final boolean isLogin = activityClass.getName().equals(LoginActivity.class.getName());
        if(!isLogin) {//登录不控制调用频率
            // Example: last real check started at 100000 ms and now is 103000 ms, so sub is 3000,
            // below 5000, and the call just runs onOK without checking or moving the timestamp.
            final long sub = SystemClock.elapsedRealtime() - mLastCheckAsyncTime;
            if (sub < 5000) {
                LogEx.w(TAG, "监测到调用频率过高,直接忽略本次调用!", sub);
                onOK.run();
                return;
            }
        }
        // When this main-server switch is on, every screen except login skips all checks and
        // continues at once.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin") && (!isLogin)){//已经关闭其它关健业务
            LogEx.w(TAG, "其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
            onOK.run();
            return;
        }

        LogEx.i(TAG, "检测中", activityClass.getSimpleName());
        // Both values are taken before the task starts, so the throttle window is measured from
        // the start of this check, not its end, and startTime feeds the elapsed-time logs.
        final long startTime = mLastCheckAsyncTime = SystemClock.elapsedRealtime();

        new ParallelAsyncTask4CpuWithDialog(context, TextUtils.getString(R.string.h1309)) {
            // Collects "name=value|" fragments from every probe below; it is written to the log
            // once, together with the final result.
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
            // Label of the installed package from the virtual-package list that matched last in
            // the loop below; when non-blank it is named in the blocking dialog.
            private String mInstalledVirtualApkName;
            @Override
            protected Boolean doInBackground_ProcessIt() {
                try {
                    // Only the three flags set conditionally later get a default of false; every
                    // other flag is assigned on every path before the result is built.
                    boolean isDebug, isDebug2, isMockLocation, isRoot, isDevMode, isSuDaemonRunning, isAdbRunning, isX86, isNoSim, findEmulator, inVirtualApk,
                            isHadVirtualApkInstall = false, isHadFakeLocationAppInstalled = false,
                            isHadFakeLocationAppInstalledAndInBlackList = false, isHadOtherAppSoInfo, isHadOtherAppInfo, IsBlackApp, IsTheNewBlackApp, isXposedExist, isSignatureNoMatched;
                    final Context applicationContext = VSfaApplication.getInstance();

                    isDebug = EasyProtectorLib.checkIsDebug(applicationContext);
                    mDebugInfo.append("isDebug=", isDebug, "|");
                    if (isDebug) LogEx.w(TAG, "isDebug=", isDebug);

                    isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=", isRoot, "|");
                    if (isRoot) LogEx.w(TAG, "isRoot=", isRoot);

                    // The dump is a run of "|label=value" segments, and the flags below are plain
                    // substring tests on it, so they depend on the exact labels written in
                    // getSystemBuildProps; renaming a label there silently turns its flag off.
                    String systemBuildPropInfo = getSystemBuildProps();
                    mDebugInfo.append("systemBuildPropInfo=", systemBuildPropInfo, "|");

                    // "debuggable=1" comes from the ro.debuggable property; the settings-based
                    // flags below see only 0 or 1 because getSystemBuildPropInfo_getSysSetting
                    // collapses each setting to those two values.
                    isDebug2 = systemBuildPropInfo.contains("debuggable=1");
                    if (isDebug2) LogEx.w(TAG, "isDebug2=", true);
                    isMockLocation = systemBuildPropInfo.contains("mock.location=1");
                    if (isMockLocation) LogEx.w(TAG, "isMockLocation=", true);
                    isSuDaemonRunning = systemBuildPropInfo.contains("su_daemon=running");
                    if (isSuDaemonRunning) LogEx.w(TAG, "isSuDaemonRunning=", true);
                    isAdbRunning = systemBuildPropInfo.contains("adbd=running")
                            || systemBuildPropInfo.contains("ADB=1")
                            || systemBuildPropInfo.contains("WIFI_ADB=1")
                    ;
                    if( isAdbRunning) LogEx.w(TAG, "isAdbRunning=", true);
                    isDevMode = systemBuildPropInfo.contains("开发者模式=1");
                    if (isDevMode) LogEx.w(TAG, "isDevMode=", true);
                    // The whole dump is uppercased and searched, so an "x86" anywhere, in an ABI
                    // list, fingerprint or model string, sets the flag.
                    isX86 = systemBuildPropInfo.toUpperCase().contains("X86");
                    if (isX86) LogEx.w(TAG, "检测到X86标识!大概率是模拟器!");
                    // Matches any segment containing NOT_READY, which the gsm.sim.state value
                    // supplies when no SIM is ready.
                    isNoSim = systemBuildPropInfo.contains("NOT_READY");//gsm.sim.state=NOT_READY
                    if (isNoSim) LogEx.w(TAG, "居然没有SIM卡?应该是模拟器吧?");

                    // The callback flattens the library's report before logging it; for example "a
                    // = 1\r\nb = 2" becomes "a=1 b=2", and any "Test start " text is removed.
                    findEmulator = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(), emulatorInfo ->
                            mDebugInfo.append("findEmulator=", emulatorInfo.replaceAll("[\r\n]+", " ").replace(" = ", "=").replace("Test start ", ""), "|"));

                    mDebugInfo.append("findEmulatorResult=", findEmulator, "|");
                    if (findEmulator) LogEx.w(TAG, "findEmulator=", true);

                    // Three sources are appended to the singleton's list on every run: the
                    // whitelist class's virtual packages, the fake-location package blacklist and
                    // the server list.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));
                    //去重
                    final HashSet<String> uniqueVirtualPkgs = new HashSet<>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(uniqueVirtualPkgs);

                    // A non-blank return means the library judged the process to run inside a
                    // virtual container; the returned text is kept as the reason.
                    String inVirtualApkType = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(),
                            "JLBCheXiaoAiBaiDuNoAiSR" + SecurityCheckUtil.getSingleInstance().getCurrentProcessName(), null);
                    mDebugInfo.append("inVirtualApkType=", inVirtualApkType, "|");
                    inVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(inVirtualApkType);
                    if (inVirtualApk) LogEx.w(TAG, "inVirtualApkType=", inVirtualApkType);

                    final PackageManager pm = VSfaApplication.getInstance().getPackageManager();
                    // Non-empty only when some app matched the app-list marker or holds the
                    // mock-location permission; the keyword and package blacklist test runs only
                    // in that case.
                    String fakeLocationApps = getFakeLocationApps(pm);
                    isHadFakeLocationAppInstalled = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fakeLocationApps);
                    if(isHadFakeLocationAppInstalled){
                        LogEx.w(TAG, "isHadFakeLocationAppInstalled=", fakeLocationApps);
                        isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList1(fakeLocationApps);
                    }

                    // getApplicationInfo throws NameNotFoundException for packages that are not
                    // installed, so any line after it runs only for listed packages present on the
                    // device.
                    for (final String virtualPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs ) {
                        try {
                            final CharSequence mAppLabel = pm.getApplicationInfo(virtualPkg,
                                    PackageManager.GET_META_DATA).loadLabel(pm);
                            isHadVirtualApkInstall = true;
                            LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk=", inVirtualApk, virtualPkg, mAppLabel);
                            mDebugInfo.append("isHadVirtualApkInstall=", true, "|", "黑名单APP=", mAppLabel, ":", virtualPkg, "|");
                            // Each further installed match overwrites this, so the dialog names
                            // only the last one found.
                            mInstalledVirtualApkName = TextUtils.valueOfNoNull(mAppLabel);
                            // A second chance to spot a fake-location app: when none was found
                            // above, an installed listed package that requests
                            // ACCESS_MOCK_LOCATION sets the flag; the loop stops at the first such
                            // permission.
                            if(!isHadFakeLocationAppInstalled) {
                                final PackageInfo mPackageInfo = pm.getPackageInfo(virtualPkg,
                                        PackageManager.GET_PERMISSIONS);
                                if (mPackageInfo.requestedPermissions != null && mPackageInfo.requestedPermissions.length > 0) {
                                    for (String permissionName : mPackageInfo.requestedPermissions) {
                                        if (Manifest.permission.ACCESS_MOCK_LOCATION.equalsIgnoreCase(permissionName)) {
                                            mDebugInfo.append("!复检到虚拟定位权限!", "|");
                                            isHadFakeLocationAppInstalled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Once any blacklist hit is recorded, later packages are not tested
                            // again; the test is an exact package-name match.
                            if(!isHadFakeLocationAppInstalledAndInBlackList) {
                                isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList2(virtualPkg, mAppLabel);
                            }
                        } catch (PackageManager.NameNotFoundException e1) {//这里其实是正常的运行分支,不要输出日志
                            // Not-installed packages are the common case, so they are skipped
                            // without logging.
                            continue;
                        } catch (Exception e) {
                            LogEx.e(TAG, "virtualPkgs", e);
                            continue;
                        }
                    }

                    // Lines from other apps' native libraries in this process's memory map make
                    // this non-empty; because getProcMapsSoInfo returns the exception text when
                    // reading fails, a read failure also sets the flag.
                    String procSelfMaps = getProcMapsSoInfo();
                    isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(procSelfMaps);
                    mDebugInfo.append("isHadOtherAppSoInfo=", isHadOtherAppSoInfo, "|", "procSelfMaps=", procSelfMaps, "|");
                    if (isHadOtherAppSoInfo) {
                        LogEx.e(TAG, "HadOtherAppSoInfo=", procSelfMaps);
                    }
                    // Holds "key:path|" entries for ApplicationInfo paths outside this app's own
                    // locations; non-empty text sets the flag.
                    String otherApplicationInfo = getOtherApplicationInfo(context);
                    isHadOtherAppInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherApplicationInfo);
                    String IsBlackAppApp = "";
                    IsBlackApp = false;
                    // Stops at the first virtual-package name found as a substring anywhere in the
                    // path text; IsBlackAppApp keeps that name, and it is reset to "" after each
                    // miss, so it stays "" when nothing matched.
                    for (final String virtualPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs ) {
                        IsBlackAppApp = virtualPkg;
                        if (otherApplicationInfo.contains(virtualPkg)){
                            IsBlackApp = true;
                            break;
                        }
                        IsBlackAppApp = "";
                    }
                    mDebugInfo.append("isHadOtherAppInfo=", isHadOtherAppInfo, "|",
                            "IsBlackApp=", IsBlackApp , "=", IsBlackAppApp, "|",
                            "otherApplicationInfo=", otherApplicationInfo, "|");
                    if (isHadOtherAppInfo) {
                        LogEx.e(TAG, "otherApplicationInfo=", otherApplicationInfo, "isHadOtherAppSoInfo=", isHadOtherAppSoInfo);
                    }
                    IsTheNewBlackApp = false;
                    // A "/virtual/" path segment counts as a separate hit only when no listed
                    // package already matched.
                    if(!IsBlackApp && otherApplicationInfo.contains("/virtual/")){
                        IsTheNewBlackApp = true;
                        mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=", otherApplicationInfo, "|");
                    }
                    isXposedExist = EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=", isXposedExist, "|");
                    if (isXposedExist) LogEx.w(TAG, "isXposedExist=", true);
                    // The signature digest is compared by exact string equality with the constant,
                    // so the case and format of Utils.computeMd5 output must match it.
                    final String currentMd5 = Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance()));
                    final String localMd5 = "81F854E925D27F63E3F8F0F91D2C12B5";
                    isSignatureNoMatched = !localMd5.equals(currentMd5);
                    mDebugInfo.append("isSignatureNoMatched=", isSignatureNoMatched, "|");
                    if (isSignatureNoMatched) LogEx.w(TAG, "isSignatureNoMatched=", true);

                    // The upload uses the raw flags with no server switch, and covers only these
                    // flags; ADB, emulator, x86, no-SIM and fake-location-app hits alone never
                    // start an upload.
                    if(isDebug || isDebug2 || isMockLocation || isRoot || isDevMode || inVirtualApk
                            || isHadOtherAppSoInfo || isHadOtherAppInfo
                            || IsBlackApp || IsTheNewBlackApp
                            || isXposedExist || isSignatureNoMatched
                    ){
                        if(!isHadUploaded){
                            try {
                                // Builds a diagnostic archive in the cache directory and uploads
                                // it; the flag is set only after the archive callback fires, and
                                // any exception while starting it is only logged.
                                VSfaPushManager.getZipFileAsync(mContext, true, false, true, mContext.getCacheDir(), file -> {
                                    VSfaPushManager.UploadData(file, null, new JsonObject());
                                    isHadUploaded = true;
                                });
                            }catch (Exception ex){
                                LogEx.e(TAG, ex);
                            }
                        }
                    }

                    // && binds tighter than ||, so each flag pairs only with its own switch; the
                    // second argument is the default when neither server sets it. Example: root
                    // found with NoRunInUnSafeEnvAndNoRooted unset gives false for that term,
                    // while developer mode with its switch unset gives true. Debug, debuggable,
                    // mock location, Xposed and signature mismatch count with no switch.
                    final boolean result = isDebug || isDebug2 || isMockLocation
                          || (isRoot || isSuDaemonRunning) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted",false)
                          || (isDevMode) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode",true)
                          || isAdbRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning",false)
                          || findEmulator && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator",true)
                          || inVirtualApk && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk",false)
                          || isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall",false)
                          || isHadOtherAppSoInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo",true)
                          || isHadOtherAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo",false)
                          || IsBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo",true)
                          || IsTheNewBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo",true)
                          || isX86 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86",true)
                          || isNoSim && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM",false)
                          || isHadFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp",false)
                          || isHadFakeLocationAppInstalledAndInBlackList && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp",true)
                          || (isXposedExist || isSignatureNoMatched);

                    // This static is written on every run that gets this far, whatever the result.
                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_THE_HACKER";
                    // Clean device: continue through onOK and report false.
                    if (!result) {
                        LogEx.i(TAG, "检测耗时=", (SystemClock.elapsedRealtime() - startTime), "检测结果=", result, mDebugInfo);
                        publishProgress(onOK);
                        return false;
                    }
                    // Unsafe, but neither main-server switch asks for blocking, so the result is
                    // logged at debug level only and the screen continues; the first switch
                    // defaults to the build flag.
                    if(!CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB)
                            && !CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted")
                    ) {
                        LogEx.d(TAG, "检测耗时=", (SystemClock.elapsedRealtime() - startTime), "检测结果=", result, mDebugInfo);
                        publishProgress(onOK);
                        return true;
                    }
                    LogEx.w(TAG, "检测耗时=", (SystemClock.elapsedRealtime() - startTime), "检测结果=", result, mDebugInfo);
                    // With the activity gone there is nowhere to show the dialog; returning
                    // without onOK means the caller's flow does not continue.
                    if (context.isFinishing()
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context.isDestroyed())) {
                        LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                        return true;
                    }
                    // If this marker file exists in the external storage root, the device is
                    // allowed through despite the unsafe result.
                    if(new File(Environment.getExternalStorageDirectory(), "!Ye6c692e7f873135fddf602c60f64a3ec6").exists()){
                        LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                        publishProgress(onOK);
                        return true;
                    }
                    // Example: with developer mode on and a listed package found, the text is the
                    // base tip, then "\n\n" plus the uninstall prompt and label plus "\n", then
                    // "\n\n" plus the close-developer-mode prompt plus "\n".
                    StringBuilder message = new StringBuilder();
                    message.append(VSfaI18N.getResText("NoRunInUnSafeEnvTips",TextUtils.getString(R.string.h1268)));
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName)){
                        message.append("\n\n").append(TextUtils.getString(R.string.info_need_uninstall)).append(mInstalledVirtualApkName).append("\n");
                    }
                    if (isDevMode) {
                        message.append("\n\n").append(TextUtils.getString(R.string.info_need_close_dev_mode)).append("\n");
                    }
                    LogEx.w(TAG, "弹窗提示=", message);
                    // Watchdog: if neither button removes it within the delay, the session is
                    // closed anyway.
                    final Runnable fixNoDialogError = () -> {
                        LogEx.e(TAG, "检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                        WebApiLogout.closeNow(context);
                    };
                    // The dialog is built inside a Runnable passed through publishProgress rather
                    // than directly in doInBackground_ProcessIt, as onOK is on the other paths.
                    publishProgress((Runnable) () -> {
                        // Delay is 60 times 1000, that is 60000 ms, counted from when this
                        // Runnable runs.
                        context.getWindow().getDecorView().postDelayed(fixNoDialogError,60/*秒*/*1000/*毫秒*/);
                        // The dialog cannot be cancelled by back or outside touches; should a
                        // cancel still arrive, the listener closes the session immediately.
                        MessageUtils.showDialogSafely(new AlertDialog.Builder(context)
                                .setTitle(TextUtils.getString(R.string.j1027))
                                .setMessage(message)
                                .setCancelable(false)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        LogEx.e(TAG, "检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!");
                                        WebApiLogout.closeNow(context);
                                    }
                                })
                                .setNegativeButton(isDevMode ? TextUtils.getString(R.string.label_close_dev_mode) : null, isDevMode ? new OnNoRepeatDialogClickListener() {
                                    @Override
                                    protected void onClickEx(DialogInterface dialog, int which) {
                                        // Removing the watchdog first keeps it from closing the
                                        // session while the user is in settings; the removal
                                        // result is logged.
                                        LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者", context.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                        openDeveloperSettings(context);
                                        WebApiLogout.executGetCancel(context, true);
                                    }
                                } : null)
                                .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定", context.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                        WebApiLogout.executGetCancel(context, true);
                                    }
                                }).create()
                        );
                    });
                    // True here means the environment was judged unsafe and the dialog was queued.
                    return true;
                } catch (Exception e) {
                    // Any exception ends the check as false without running onOK.
                    LogEx.e(TAG, e);
                    return false;
                }
            }

        }.execute();
    }

    /**
     * Combines two sources into one string: lines from the installed-app list that contain the
     * marker text, each followed by "`", and packages holding ACCESS_MOCK_LOCATION for which
     * VSfaPushManager.getSignatureMd5AndExcludeWhiteList returns true, each followed by "^".
     * Returns "" when nothing matched; on an exception it returns whatever was collected before
     * it.
     */
    @NonNull
    public static String getFakeLocationApps(PackageManager pm) {
        StringBuilder fakeLocationApps = new StringBuilder();
        try {
            final String appLabelList = VSfaPushManager.getAppList();
            // Example: if two lines of the list contain the marker, the builder holds
            // "lineA`lineB`" before the permission scan starts.
            for(String appLabel : appLabelList.split("\n")){
                if(appLabel.contains("模拟定位")){
                    fakeLocationApps.append(appLabel).append("`");
                }
            }
            // API 33+ needs the PackageInfoFlags overload, 28+ uses GET_SIGNING_CERTIFICATES, 18+
            // uses GET_SIGNATURES, and older releases get an empty list because
            // getPackagesHoldingPermissions is unavailable there.
            @SuppressWarnings("deprecation")
            @NonNull List<PackageInfo> packagesHoldingPermissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    (pm.getPackagesHoldingPermissions(new String[]{Manifest.permission.ACCESS_MOCK_LOCATION}, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS))) :
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                    (pm.getPackagesHoldingPermissions(new String[]{Manifest.permission.ACCESS_MOCK_LOCATION}, PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS)) :
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                            (pm.getPackagesHoldingPermissions(new String[]{Manifest.permission.ACCESS_MOCK_LOCATION},PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS)) : new ArrayList<>());
            for ( PackageInfo info : packagesHoldingPermissions ) {
                // The builder itself is passed to the helper, and only a true return adds the "^"
                // separator here.
                if(VSfaPushManager.getSignatureMd5AndExcludeWhiteList(pm, info, fakeLocationApps)){
                    fakeLocationApps.append("^");
                }
            }
            if (fakeLocationApps.length() > 0) {
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", fakeLocationApps);
            }
        } catch (Exception e) {
            LogEx.e(TAG, "获取具有敏感权限的APP", e);
        }

        return fakeLocationApps.toString();
    }

    /**
     * Lowercases the combined text with the root locale, strips the "|模拟定位!" marker, then reports
     * a hit when any non-blank keyword or blacklisted package name occurs as a substring. Example:
     * "MyGps|模拟定位!`" becomes "mygps`", which contains the keyword "gps" and returns true.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList1(String fakeLocationApps) {
        fakeLocationApps = fakeLocationApps.toLowerCase(Locale.ROOT).replace("|模拟定位!", "");
        // The keyword list is a fresh list on each call, so appending the package list here does
        // not alter any shared list.
        List<String> blackList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList();
        blackList.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
        for (String black : blackList) {
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(black) && fakeLocationApps.contains(black)) {
                LogEx.w(TAG, "检测到安装了黑名单模拟位置的APP=", fakeLocationApps, "命中关键字=", black);
                return true;
            }
        }
        return false;
    }

    /**
     * Exact membership test against the package blacklist; the label is only logged.
     */
    @SuppressWarnings("RedundantIfStatement")
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList2(String packageName, CharSequence appLabel) {
        if (checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList().contains(packageName)){
            LogEx.w(TAG, "检测到包名是模拟位置黑名单APP=", packageName, appLabel);
            return true;
        }

        return false;
    }

    /**
     * Built-in keywords first, then any extra ones from the main server; since the searched text
     * is lowercased, only lowercase Latin entries can match.
     */
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList() {
        List<String> fakeLocationAppBlackKeyWordList = new ArrayList<>();
        fakeLocationAppBlackKeyWordList.add("定位");
        fakeLocationAppBlackKeyWordList.add("位置");
        fakeLocationAppBlackKeyWordList.add("gps");
        fakeLocationAppBlackKeyWordList.add("位移");
        fakeLocationAppBlackKeyWordList.add("fake");
        fakeLocationAppBlackKeyWordList.add("模拟");
        fakeLocationAppBlackKeyWordList.add("mock");
        fakeLocationAppBlackKeyWordList.add("cheat");
        fakeLocationAppBlackKeyWordList.add("影梭");
        fakeLocationAppBlackKeyWordList.add("狡兔");
        fakeLocationAppBlackKeyWordList.add("隐空间");
        fakeLocationAppBlackKeyWordList.add("榴莲开门");
        fakeLocationAppBlackKeyWordList.add("超越助手");
        fakeLocationAppBlackKeyWordList.add("抖商虚拟助手");
        fakeLocationAppBlackKeyWordList.add("飞云");
        fakeLocationAppBlackKeyWordList.add("隐私工具大全");
        fakeLocationAppBlackKeyWordList.add("神行者");
        fakeLocationAppBlackKeyWordList.add("天下游");
        fakeLocationAppBlackKeyWordList.add("天下任我行");
        fakeLocationAppBlackKeyWordList.add("路行助手");
        fakeLocationAppBlackKeyWordList.add("位移魔盒");
        fakeLocationAppBlackKeyWordList.add("出行通");
        fakeLocationAppBlackKeyWordList.add("桃子开门");
        fakeLocationAppBlackKeyWordList.add("瞬间转移");
        fakeLocationAppBlackKeyWordList.add("分身有术");
        // Server keywords are appended on each call, so changes on the main server apply at the
        // next check.
        fakeLocationAppBlackKeyWordList.addAll(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList"));
        return fakeLocationAppBlackKeyWordList;
    }

    /**
     * Server-provided names come first, then the built-in ones; a fresh list is built on each call
     * and feeds three places: the virtual-package list, the substring test in
     * checkIsHadFakeLocationAppInstalledAndInBlackList1 and the exact test in
     * checkIsHadFakeLocationAppInstalledAndInBlackList2.
     */
    @NonNull
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList() {
        List<String> fakeLocationAppBlackPackageList = new ArrayList<>(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackPackageList"));
        fakeLocationAppBlackPackageList.add("com.paint.dwjl");
        fakeLocationAppBlackPackageList.add("com.paint.yssh");
        fakeLocationAppBlackPackageList.add("com.theappninjas.fakegpsjoystick");
        fakeLocationAppBlackPackageList.add("com.sdfsad.a123sdfaaa");
        fakeLocationAppBlackPackageList.add("com.droi.adocker.prp.addon.arm64");
        fakeLocationAppBlackPackageList.add("com.droi.adocker.pro");
        fakeLocationAppBlackPackageList.add("io.xudwoftencentmm");
        fakeLocationAppBlackPackageList.add("com.alibaba.dingtalk.focus");
        fakeLocationAppBlackPackageList.add("location.changer.fake.gps.spoof.emulator");
        fakeLocationAppBlackPackageList.add("ltd.lemeng.mockmap");
        fakeLocationAppBlackPackageList.add("top.xuante.moloc");
        fakeLocationAppBlackPackageList.add("xyz.xccb.liddhe");
        fakeLocationAppBlackPackageList.add("com.zhongxiong.sleeptimer");
        fakeLocationAppBlackPackageList.add("com.yuxi.fakergps");
        fakeLocationAppBlackPackageList.add("com.yunyou");
        fakeLocationAppBlackPackageList.add("com.xmstudio.locationmock");
        fakeLocationAppBlackPackageList.add("com.wifi99.android.locationcheater");
        fakeLocationAppBlackPackageList.add("com.wzmn.fs");
        fakeLocationAppBlackPackageList.add("com.wzmn.fs.addon.arm64");
        fakeLocationAppBlackPackageList.add("com.weidukongjian.location");
        fakeLocationAppBlackPackageList.add("com.tencen.mobileinside");
        fakeLocationAppBlackPackageList.add("com.navovo.mockmap");
        fakeLocationAppBlackPackageList.add("com.pdwl.mockgps");
        fakeLocationAppBlackPackageList.add("com.pdwl.quickmock");
        fakeLocationAppBlackPackageList.add("com.moli.virtuallocation");
        fakeLocationAppBlackPackageList.add("com.mh.mocklocation");
        fakeLocationAppBlackPackageList.add("com.location.magic");
        fakeLocationAppBlackPackageList.add("com.location.xiaoshenqi");
        fakeLocationAppBlackPackageList.add("com.location.jiaotv");
        fakeLocationAppBlackPackageList.add("com.location.jiaotv.plugin");
        fakeLocationAppBlackPackageList.add("com.lexa.fakegps");
        fakeLocationAppBlackPackageList.add("com.liufei.vlocation");
        fakeLocationAppBlackPackageList.add("com.justmmock.location");
        fakeLocationAppBlackPackageList.add("com.huichongzi.locationmocker");
        fakeLocationAppBlackPackageList.add("com.zcshou.gogogo");
        fakeLocationAppBlackPackageList.add("com.stx.jtmulti");
        fakeLocationAppBlackPackageList.add("com.location.jiaotu");
        fakeLocationAppBlackPackageList.add("com.location.jiaotu.plugin");
        fakeLocationAppBlackPackageList.add("com.qh.privacysec");
        fakeLocationAppBlackPackageList.add("com.location.assistant");
        fakeLocationAppBlackPackageList.add("com.imuji.vhelper");
        fakeLocationAppBlackPackageList.add("com.zb.xapp");
        fakeLocationAppBlackPackageList.add("com.weizhi.moni");
        fakeLocationAppBlackPackageList.add("com.fy32.location");
        fakeLocationAppBlackPackageList.add("com.location.universal");
        fakeLocationAppBlackPackageList.add("com.pdwl.jkgpsmock");
        fakeLocationAppBlackPackageList.add("com.third.ysgj");
        fakeLocationAppBlackPackageList.add("dev.lerist.fakelocation");
        fakeLocationAppBlackPackageList.add("com.lerist.fakelocation");
        fakeLocationAppBlackPackageList.add("weifan.vvgps");
        fakeLocationAppBlackPackageList.add("change.top.location");
        fakeLocationAppBlackPackageList.add("cn.cnnint.qudingwei");
        fakeLocationAppBlackPackageList.add("com.ahcupf4570.bfu4570pch");
        fakeLocationAppBlackPackageList.add("com.bigsing.fakemap");
        fakeLocationAppBlackPackageList.add("com.ce.uk312");
        fakeLocationAppBlackPackageList.add("com.ce.iu3");
        fakeLocationAppBlackPackageList.add("com.changelocation");
        fakeLocationAppBlackPackageList.add("com.ck.location");
        fakeLocationAppBlackPackageList.add("com.csquanyan.dinweishenqi");
        fakeLocationAppBlackPackageList.add("com.dailyke.runwalk");
        fakeLocationAppBlackPackageList.add("com.daka.like");
        fakeLocationAppBlackPackageList.add("com.dayan.phonelocation");
        fakeLocationAppBlackPackageList.add("com.aklala.rwx");
        fakeLocationAppBlackPackageList.add("com.deniu.multi");
        fakeLocationAppBlackPackageList.add("com.dingwei");
        fakeLocationAppBlackPackageList.add("com.dingweixiugai");
        fakeLocationAppBlackPackageList.add("com.dingweixiugaiw1");
        fakeLocationAppBlackPackageList.add("com.dingweizshou");
        fakeLocationAppBlackPackageList.add("com.doubee.location");
        fakeLocationAppBlackPackageList.add("com.drawable.flash");
        fakeLocationAppBlackPackageList.add("com.droi.adocker.wzmnfs");
        fakeLocationAppBlackPackageList.add("com.example.mockgps");
        fakeLocationAppBlackPackageList.add("com.felix.mocklocation");
        fakeLocationAppBlackPackageList.add("net.anylocation");
        fakeLocationAppBlackPackageList.add("com.txy.anywhere");
        fakeLocationAppBlackPackageList.add("com.ft.mapp");
        fakeLocationAppBlackPackageList.add("com.ft.sp.mapp");
        fakeLocationAppBlackPackageList.add("com.hehax.wzxg");
        fakeLocationAppBlackPackageList.add("com.hjk66.xndw");
        fakeLocationAppBlackPackageList.add("com.hoss.dressing");
        fakeLocationAppBlackPackageList.add("com.huan.location");
        fakeLocationAppBlackPackageList.add("com.huirw.vlmaster");
        fakeLocationAppBlackPackageList.add("com.isocial.fakelocation");
        fakeLocationAppBlackPackageList.add("com.jtjsb.mndwsq");
        fakeLocationAppBlackPackageList.add("com.jtjsb.virtualdwsq");
        fakeLocationAppBlackPackageList.add("com.jtjsb.virtuallocation");
        fakeLocationAppBlackPackageList.add("com.jtjsb.xndwsq");
        fakeLocationAppBlackPackageList.add("com.jtjsb.xnwzdashi");
        fakeLocationAppBlackPackageList.add("com.jufeng.jibub.channel_xunidww_10");
        fakeLocationAppBlackPackageList.add("com.just_soft.gps");
        fakeLocationAppBlackPackageList.add("com.kollway.android.mocklocation");
        fakeLocationAppBlackPackageList.add("com.kuxiong.phonelocation");
        fakeLocationAppBlackPackageList.add("com.leaves.zhushou");
        fakeLocationAppBlackPackageList.add("com.lexa.fakegpsdonate");
        fakeLocationAppBlackPackageList.add("com.lfqy.virtuallocation");
        fakeLocationAppBlackPackageList.add("com.litemob.dingweijingling");
        fakeLocationAppBlackPackageList.add("com.lkr.fakelocation");
        fakeLocationAppBlackPackageList.add("com.location.query");
        fakeLocationAppBlackPackageList.add("com.location.virtuallocation");
        fakeLocationAppBlackPackageList.add("com.lylm.virtualposition");
        fakeLocationAppBlackPackageList.add("com.mengyinyi.cn");
        fakeLocationAppBlackPackageList.add("com.mpp.wndw");
        fakeLocationAppBlackPackageList.add("com.my.wzdw");
        fakeLocationAppBlackPackageList.add("com.myapp.location");
        fakeLocationAppBlackPackageList.add("com.nanju.pthrough");
        fakeLocationAppBlackPackageList.add("com.nanoha.magicparticles");
        fakeLocationAppBlackPackageList.add("com.punch.dinglocation");
        fakeLocationAppBlackPackageList.add("com.qqkj66.virtuallocation");
        fakeLocationAppBlackPackageList.add("com.rong.xposed.fakelocation");
        fakeLocationAppBlackPackageList.add("com.sadjoke.fake");
        fakeLocationAppBlackPackageList.add("com.sjzf.location");
        fakeLocationAppBlackPackageList.add("com.svm.proteinbox_location");
        fakeLocationAppBlackPackageList.add("com.taozhiyu.fake.location");
        fakeLocationAppBlackPackageList.add("com.templa.mockloc");
        fakeLocationAppBlackPackageList.add("com.through.throughlocation");
        fakeLocationAppBlackPackageList.add("com.tiantian.android.jingling.mock.locate.tool");
        fakeLocationAppBlackPackageList.add("com.tim.apps.mockgps");
        fakeLocationAppBlackPackageList.add("com.tistory.maxxgreen.app.virtuallocation");
        fakeLocationAppBlackPackageList.add("com.tuokebao.multigps");
        fakeLocationAppBlackPackageList.add("com.tzh.mob");
        fakeLocationAppBlackPackageList.add("com.virtual.anylocation");
        fakeLocationAppBlackPackageList.add("com.vitual.location");
        fakeLocationAppBlackPackageList.add("com.webh5.md39e3fb7f1ee9138ae43d10e38f76d01");
        fakeLocationAppBlackPackageList.add("com.wechathelper");
        fakeLocationAppBlackPackageList.add("com.wl.chawei_location");
        fakeLocationAppBlackPackageList.add("com.wsk.mockgps");
        fakeLocationAppBlackPackageList.add("com.wstro.virtuallocation");
        fakeLocationAppBlackPackageList.add("com.wx.mockgps");
        fakeLocationAppBlackPackageList.add("com.xiaole.virtuallocation");
        fakeLocationAppBlackPackageList.add("com.xiaoniu.location");
        fakeLocationAppBlackPackageList.add("com.xiaoya.xndw");
        fakeLocationAppBlackPackageList.add("com.xunidingwei.newlocation");
        fakeLocationAppBlackPackageList.add("com.xxykj.editlocation");
        fakeLocationAppBlackPackageList.add("com.xzj.multiapps");
        fakeLocationAppBlackPackageList.add("com.yy.xuniweizhi");
        fakeLocationAppBlackPackageList.add("com.zczm.daka");
        fakeLocationAppBlackPackageList.add("com.zczm.weix");
        fakeLocationAppBlackPackageList.add("com.zerowidth.mock");
        fakeLocationAppBlackPackageList.add("com.zihu.fakeh");
        fakeLocationAppBlackPackageList.add("dkplugin.kfz.tvg");
        fakeLocationAppBlackPackageList.add("dkplugin.vkp.svd");
        fakeLocationAppBlackPackageList.add("dkplugin.jdk.qlk");
        fakeLocationAppBlackPackageList.add("dkplugin.jvx.axc");
        fakeLocationAppBlackPackageList.add("dkplugin.ypx.okr");
        fakeLocationAppBlackPackageList.add("dkplugin.olx.aug");
        fakeLocationAppBlackPackageList.add("duowan.duokaifenshen.luohe");
        fakeLocationAppBlackPackageList.add("gentools.fakealllocation");
        fakeLocationAppBlackPackageList.add("io.xndwofmmtt");
        fakeLocationAppBlackPackageList.add("io.xndwofxndwZS");
        fakeLocationAppBlackPackageList.add("io.xudwoftencentmm.addon.arm32");
        fakeLocationAppBlackPackageList.add("io.xudwoftencentmn");
        fakeLocationAppBlackPackageList.add("name.caiyao.fakegps");
        fakeLocationAppBlackPackageList.add("net.anylocation.ultra");
        fakeLocationAppBlackPackageList.add("om.wechatanywhere");
        fakeLocationAppBlackPackageList.add("plan3x.emptycityplan.mloc");
        fakeLocationAppBlackPackageList.add("cn.perfect.clockinl");
        fakeLocationAppBlackPackageList.add("com.chongzi.lcvip");
        fakeLocationAppBlackPackageList.add("com.lxzs");
        fakeLocationAppBlackPackageList.add("com.zui.position.travel");
        return fakeLocationAppBlackPackageList;
    }

    /** 获取应用安装来源
     *
     * @param context 上下文
     * @return 返回应用安装来源（返回null表示无法获取）
     * */
    public static String getInstallerPackageName(Context context){
        try{
            PackageManager packageManager = context.getPackageManager();
            final String packageName = context.getPackageName();
            String installer;
            // API 30+ reads the installer from InstallSourceInfo; older releases use the older
            // PackageManager call; any exception is logged and ends in the null return.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                installer = packageManager.getInstallerPackageName(packageName);
            }
            return installer;
        }catch ( Exception e ) {
            LogEx.w(TAG, e);
        }
        return null;
    }

    /**
     * 比对本应用ApplicationInfo中的各个路径,返回不属于本应用的路径信息,如果有,基本能确定是运行在分身APP中了
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getOtherApplicationInfo(Context context) {
        // Serializing ApplicationInfo to JSON lets each path field be read by name; each check
        // appends "key:value|" for a value outside this app's expected location, and any exception
        // returns "", so a failure looks the same as a clean result.
        try {
            StringBuilder result = new StringBuilder();
            JSONObject applicationInfo = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));

            // Up to API 22 the data directory lives under /data/data/; later releases use
            // /data/user/N/, and the pattern rewrites any user number to 0 before comparing.
            // Example: "/data/user/10/<pkg>" becomes "/data/user/0/<pkg>", matches, and is logged
            // as a system clone and ignored.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                getOtherApplicationInfo_CheckIt(result, applicationInfo, "/data/data/", null
                        , "dataDir");
            } else {
                getOtherApplicationInfo_CheckIt(result, applicationInfo, "/data/user/0/", Pattern.compile("/data/user/\\d+/")
                        , "dataDir"
                        , "credentialProtectedDataDir" //认证加密存储
                );
            }

            // The device-protected storage path gets the same user-number normalization under
            // /data/user_de/.
            getOtherApplicationInfo_CheckIt(result, applicationInfo, "/data/user_de/0/", Pattern.compile("/data/user_de/\\d+/")
                    , "deviceProtectedDataDir" //设备级存储
            );

            // From API 30 the code paths are checked by segment rather than by prefix; earlier
            // releases compare against /data/app/ and map a /mnt/asec/ prefix onto it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                //Android 11起源码路径形如/data/app/~~xxx==/包名-xxx==/base.apk,所以单独进行解析
                getOtherApplicationInfo_CheckDataAPP_SDK30(result, applicationInfo,
                        "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }else{
                getOtherApplicationInfo_CheckIt(result, applicationInfo, "/data/app/", Pattern.compile("/mnt/asec/")
                        , "nativeLibraryDir"
                        , "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir"
                );
            }

            // An empty prefix means these names must start with the package name itself; a process
            // name such as "<pkg>:push" still passes, since only the start is compared.
            getOtherApplicationInfo_CheckIt(result, applicationInfo, ""
                    , null
                    ,"processName","taskAffinity","packageName"
            );

            return result.toString();
        }catch (Exception e){
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
            return "";
        }
    }

    /**
     * A value passes when it starts with /data/app/ followed by the hardcoded package name and
     * "-", or when its fifth "/" segment starts with that name and "-". Example:
     * "/data/app/~~abc==/<pkg>-xyz==/base.apk" splits into "", "data", "app", "~~abc==",
     * "<pkg>-xyz==", "base.apk", and index 4 passes. Missing keys are skipped; blank values are
     * logged but never appended.
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder result, JSONObject applicationInfo, String... checkPaths) {
        for (String key : checkPaths) {
            if (applicationInfo.has(key)) {
                String value = applicationInfo.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值","key=",key,value,applicationInfo.toString());
                }else if (value.startsWith("/data/app/com.hisightsoft.haixiaotong-")) {

                }else {
                    String[] paths = value.split("/");
                    if(paths.length >= 5 && paths[4].startsWith("com.hisightsoft.haixiaotong-")){

                    }else {
                        result.append(key).append(':').append(value).append('|');
                    }
                }
            }
        }
    }

    /**
     * Three outcomes per key: a value under prefix plus the hardcoded package name passes
     * silently; a value that passes only after the pattern rewrites its first match to the prefix
     * is logged as a system clone and passes; anything else is appended as "key:value|".
     */
    private static void getOtherApplicationInfo_CheckIt(StringBuilder result, JSONObject applicationInfo, @NonNull String normalPrefix, @Nullable Pattern deletePrefixPattern, String... checkPaths) {
        final String mainPath = TextUtils.valueOfNoNull(normalPrefix) + "com.hisightsoft.haixiaotong";
        for (String key : checkPaths) {
            if (applicationInfo.has(key)) {
                String value = applicationInfo.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值","key=",key,value,applicationInfo.toString());
                }else if (value.startsWith(mainPath)) {

                }else if(deletePrefixPattern != null && deletePrefixPattern.matcher(value).replaceFirst(normalPrefix).startsWith(mainPath)) {
                    LogEx.w(TAG, "检测到系统级分身路径,已忽略","key=",key,value);
                }else{
                    result.append(key).append(':').append(value).append('|');
                }
            }
        }
    }

    /**
     * 获取/proc/self/maps中的分身APP的信息
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getProcMapsSoInfo() {
        // Reads this process's memory map and keeps shared-library lines under app, data, user,
        // external storage or temp directories whose owning package is not this app, skipping the
        // WebView library. Each hit is written as "name\tline\n". Any exception, including a
        // substring call with no further "/", returns the exception text, which callers treat as a
        // hit.
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"));
            try{
                StringBuilder result = new StringBuilder();
                for (String readString = reader.readLine(); readString != null; readString = reader.readLine()) {
                    if (readString.endsWith(".so") && (readString.contains("/data/app/")
                            || readString.contains("/data/data/")
                            || readString.contains("/mnt/asec/")
                            || readString.contains("/data/user")
                            || readString.contains("/storage/emulated/")
                            || readString.contains("/sdcard/")
                            || readString.contains("/data/local/tmp")
                    )) {
                        //noinspection UnnecessaryLocalVariable
                        final String Only_MainPkg_Check = "com.hisightsoft.haixiaotong";//如有改包名，需要对应修改。
                        // The path begins at the line's first "/", since the address and offset
                        // fields before it contain none; adding 10 skips "/data/app/" and 11 skips
                        // an 11-character prefix such as "/data/data/". Example:
                        // ".../data/data/foo/lib/x.so" yields "foo".
                        int start = readString.indexOf("/") + (readString.contains("/data/app/") ? 10 : 11);
                        int end = readString.indexOf("/", start);
                        String packageName = readString.substring(start, end);
                        // On API 30+ the first segment after /data/app/ can be a random "~~…=="
                        // directory, so the name is taken from the next segment instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && packageName.startsWith("~~") && packageName.endsWith("==")) {
                            start = readString.indexOf("/", end) + 1;
                            end = readString.indexOf("/", start);
                            packageName = readString.substring(start, end);
                        }
                        if (!packageName.startsWith(Only_MainPkg_Check) && !readString.contains("libwebviewchromium.so")) {
                            result.append(packageName).append('\t').append(readString).append('\n');
                        }
                    }
                }
                return result.toString();

            } finally {
                // The reader is closed on both normal return and exception, before the outer catch
                // turns any error into text.
                if (reader != null) reader.close();
            }
        }catch (Exception e){
            return e.toString();
        }
    }

    /**
     * Builds the "|label=value" dump that checkEnvironment searches by substring; property reads
     * go through SystemPropertiesProxy and settings through getSystemBuildPropInfo_getSysSetting,
     * which writes 0 or 1.
     */
    public static String getSystemBuildProps() {
        StringBuilder result = new StringBuilder();
        //noinspection SpellCheckingInspection
        result.append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable"));
        result.append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon"));
        result.append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd"));

        // The context comes from the activity tracker; the installer lookup below uses the
        // application instance instead.
        Context context = ActivityTracker.requireContext();
        // A failure anywhere in this block skips its remaining segments, for example the admin
        // list, but the proxy and Build fields after it are still appended.
        try {
            ContentResolver cr = context.getContentResolver();
            //noinspection SpellCheckingInspection
            result.append("|allow_mock=").append(SystemPropertiesProxy.get("ro.allow.mock.location")).append("|mock.location=").append(getSystemBuildPropInfo_getSysSetting(cr, "mock_location"));
            result.append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(cr, "adb_enabled"));
            result.append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(cr, "adb_wifi_enabled"));
            // API 17 moved the developer-options setting to Settings.Global; older releases read
            // it from Settings.Secure.
            result.append("|开发者模式=").append(getSystemBuildPropInfo_getSysSetting(cr, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    ? Settings.Global.DEVELOPMENT_SETTINGS_ENABLED
                    : Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED));

            String installerPackageName = getInstallerPackageName(VSfaApplication.getInstance());
            result.append("|Installer=").append(installerPackageName);

            // 检查管理员权限
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Each active device administrator is written as its short component string followed
            // by ";"; with none, the segment stays "|Admins=".
            List<ComponentName> admins = dpm.getActiveAdmins();
            result.append("|Admins=");
            if (admins != null && !admins.isEmpty()) {
                for (ComponentName admin : admins) {
                    result.append(admin.toShortString()).append(';');
                }
            }
        } catch (Exception e){
            LogEx.e(TAG, "开发者模式", e);
        }

        // The system proxy is written as "host:port"; SystemPropertiesProxy decides what an unset
        // property yields.
        result.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost")).append(":").append(SystemPropertiesProxy.get("http.proxyPort"));

        // The per-network proxy lookup needs getActiveNetwork, which exists from API 23.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            getSystemBuildPropInfo_addWiFiProxyInfo(context, result);
        }

        //noinspection SpellCheckingInspection
        result
                .append("|arch=").append(SystemPropertiesProxy.get("ro.arch"))
                .append("|variant=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.variant"))
                .append("|features=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.features"))
                .append("|arm=").append(SystemPropertiesProxy.get("ro.dalvik.vm.isa.arm"))
                .append("|CPU_ABI=").append(Build.CPU_ABI)
                .append("|CPU_ABI2=").append(Build.CPU_ABI2)
                .append("|abilist=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist"))
                .append("|abilist32=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist32"))
                .append("|abilist64=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist64"))
                .append("|description=").append(SystemPropertiesProxy.get("ro.build.description"))
                .append("|fgp1=").append(Build.FINGERPRINT)
                .append("|fgp2=").append(SystemPropertiesProxy.get("ro.bootimage.build.fingerprint"))
                .append("|characteristics=").append(SystemPropertiesProxy.get("ro.build.characteristics"))
                .append("|BOOTLOADER=").append(Build.BOOTLOADER)
                .append("|bootmode=").append(SystemPropertiesProxy.get("ro.bootmode"))
                .append("|gsm.sim.state=").append(SystemPropertiesProxy.get("gsm.sim.state"))//READY / NOT_READY
                .append("|gsm.network.type=").append(SystemPropertiesProxy.get("gsm.network.type"))
                .append("|ID=").append(Build.ID)
                .append("|serialno=").append(SystemPropertiesProxy.get("ro.boot.serialno"))
                .append("|net.hostname=").append(SystemPropertiesProxy.get("net.hostname"))
                .append("|net.bt.name=").append(SystemPropertiesProxy.get("net.bt.name"))
                .append("|DISPLAY=").append(Build.DISPLAY)
                .append("|PRODUCT=").append(Build.PRODUCT)
                .append("|DEVICE=").append(Build.DEVICE)
                .append("|BOARD=").append(Build.BOARD)
                .append("|MANUFACTURER=").append(Build.MANUFACTURER)
                .append("|BRAND=").append(Build.BRAND)
                .append("|MODEL=").append(Build.MODEL)
                .append("|RADIO=").append(Build.RADIO)
                .append("|HARDWARE=").append(Build.HARDWARE)
                .append("|TYPE=").append(Build.TYPE)
                .append("|TAGS=").append(Build.TAGS)
                .append("|USER=").append(Build.USER)
                .append("|HOST=").append(Build.HOST)
        ;
        // Build and property fields follow in a fixed order, and the gsm.sim.state segment is what
        // the NOT_READY test relies on.
        return result.toString();
    }

    /**
     * Appends one proxy segment for the active network: "|wifi=" when there are no link
     * properties, "|wifi.proxy=" when no proxy is set, otherwise "|wifi.proxy=host:port", then "@"
     * plus the PAC URL if present and "~" plus the exclusion list as JSON.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private static void getSystemBuildPropInfo_addWiFiProxyInfo(Context context, StringBuilder result) {
        try {
            ConnectivityManager cm = ((ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE)));
            LinkProperties linkProperties = cm.getLinkProperties(cm.getActiveNetwork());
            if(linkProperties == null){
                result.append("|wifi=");
                return;
            }
            ProxyInfo proxyInfo = linkProperties.getHttpProxy();
            if(proxyInfo == null){
                result.append("|wifi.proxy=");
                return;
            }
            String host = proxyInfo.getHost();
            int port = proxyInfo.getPort();
            result.append("|wifi.proxy=").append(host).append(":").append(port);
            Uri pacFileUrl = proxyInfo.getPacFileUrl();
            if(pacFileUrl != null){
                result.append("@").append(pacFileUrl);
            }

            //代理服务器的例外列表
            String[] exclusionList = proxyInfo.getExclusionList();
            // The exclusion list is written only when its first entry is non-blank, so an array
            // holding just "" adds nothing.
            if(exclusionList.length > 0 && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(exclusionList[0])) {
                result.append("~").append(JsonUtils.toJson(exclusionList));
            }
        } catch (Exception e) {
            LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", e);
        }
    }

    /**
     * Returns 1 only when the setting equals exactly 1: Settings.Global first on API 17+, then
     * Settings.Secure; a value of 2, a missing key or a SecurityException in both places yields 0.
     */
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver cr, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                if (Settings.Global.getInt(cr, key) == 1) {
                    return 1;
                }
            } catch (Settings.SettingNotFoundException | SecurityException ignored) {
            }
        }
        try {
            if (Settings.Secure.getInt(cr, key) == 1) {
                return 1;
            }
        } catch (Settings.SettingNotFoundException | SecurityException ignored) {
        }
        return 0;
    }

    //打开开发者设置,以便用户手动关闭开发者模式
    public static void openDeveloperSettings(Context context) {
        // Tries the developer settings screen first, falls back to the main settings screen with a
        // hint toast, and finally shows only a toast; only ActivityNotFoundException from the
        // first attempt triggers the fallbacks.
        try {
            // 方案1：直接跳转开发者设置
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (ActivityNotFoundException e) {
            try {
                // 方案2：跳转到系统设置，提示用户前往「关于手机」
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                Toast.makeText(context,
                        "请前往：设置 → 关于手机 → 连续点击「版本号」",
                        Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                // 方案3：提示用户手动操作
                Toast.makeText(context, "无法跳转，请手动操作",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reports one suspicious app as an analytics event whose value is "signature|S or
     * U|package|label"; S is chosen when FLAG_SYSTEM is set, so a user-installed app yields
     * something like "…|U|com.example.app|Label".
     */
    public static void reportFakeLocationApp(final PackageManager pm, @NonNull PackageInfo info) {
        Map<String, Object> data = new HashMap<>();
        //签名MD5|系统(S)或用户(U)应用|包名|应用名称
        data.put("FakeLocAppInfo_16467", String.format("%s|%s|%s|%s"
                , VSfaPushManager.getSignatureMd5AndOrg(info)
                , (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U"
                , info.packageName
                , info.applicationInfo.loadLabel(pm)
        ));
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", data);
    }


    /**
     * On some calls, decided by a random value, starts a minimum-priority thread that reads the
     * current day's log file and finishes the whole app when a marker line is found without "ZSTD"
     * on it; any failure, including a missing file, is only logged.
     */
    public static void checkLogForTamper() {
        try {
            // The scan starts only when the random value is even, so it runs on some calls and not
            // others.
            if (RandomUtils.getRandomIntRange(4 - 1, 1) % 2 == 0) {
                Thread thread = new Thread(() -> {
                    try {
                        LogEx.i(TAG, "fafeng2");
                        // The file name is the larger of two yyyyMMdd values turned into integers,
                        // the internal clock's date and the device date, plus ".log", so whichever
                        // clock is ahead picks the file.
                        String tsStr = String.valueOf(Math.max(Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd")), Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date()))))+".log";
                        File fileLog = new File(VSfaApplication.getInstance().getDir("log", 0), tsStr);
                        BufferedReader reader = new BufferedReader(new FileReader(fileLog));
                        try {
                            // Both marker strings are produced at runtime by decompressing
                            // embedded bytes through ZstdHelper.
                            String Default_WillReportString1 = TextUtils.valueOfNoNull(ZstdHelper. getLoginDecompressedJsonObject(ActivityTracker.requireContext(),Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi",Base64.NO_WRAP),String.class));
                            String Default_WillReportString2 = TextUtils.valueOfNoNull(ZstdHelper. getLoginDecompressedJsonObject(ActivityTracker.requireContext(),Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==",Base64.NO_WRAP),String.class));
                            boolean  isTampered = false;
                            // The first line holding either marker decides the outcome: if that
                            // line also contains "ZSTD", scanning stops with no action; otherwise
                            // the log is treated as tampered; lines after it are never read.
                            while (true) {
                                String lineString = reader.readLine();
                                if (lineString == null) break;
                                if(lineString.contains(Default_WillReportString1)
                                || lineString.contains(Default_WillReportString2)){
                                    if(lineString.contains("ZSTD")){
                                        break;
                                    }else {
                                        isTampered = true;
                                        LogEx.i(TAG, "fafeng3", lineString.contains(Default_WillReportString1) ? Default_WillReportString1 : Default_WillReportString2);
                                        break;
                                    }
                                }
                            }
                            // finishWholeApp runs on this background thread, after the loop and
                            // before the reader is closed.
                            if(isTampered){
                                BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                            }
                        } finally {
                            if (reader != null) reader.close();
                        }
                    } catch (Exception ex) {
                        LogEx.e(TAG, ex);
                    }
                });
                // Minimum priority keeps the log scan from competing with the UI thread.
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        } catch (Exception ex) {
            LogEx.e(TAG, ex);
        }
    }

    /**
     * Rewrites some keys of the default preferences: it acts only when currentRandomValue is even
     * and a further random draw is not divisible by 4, and any exception is only logged.
     */
    public static void cleanupPreferences(int currentRandomValue) {
        try {

            if(currentRandomValue % 2 == 0) {
                if (RandomUtils.getRandomIntRange(9, 1) % 4 != 0) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(VSfaApplication.getInstance());
                    Map<String, ?> map = sharedPreferences.getAll();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    for (Map.Entry<String, ?> entry : map.entrySet()) {
                        // String.matches tests the whole key, so only keys made of one character
                        // followed by digits, such as "k12", are set to false.
                        if (entry.getKey().matches(".\\d+")) {
                            LogEx.i(TAG, "fafeng4", entry.getKey(),entry.getValue());
                            editor.putBoolean(entry.getKey(), false);
                        } else if (entry.getKey().matches("(.\\d+)|(.[3,])")) {
                            // Reached only by keys that failed the first test; since the first
                            // alternative repeats that test, only two-character keys ending in "3"
                            // or "," get here.
                            LogEx.i(TAG, "fafeng4", entry.getKey(),entry.getValue());
                            // The new value is the old value as text with the key appended; for
                            // key "k," and value "v" the result is "vk,", stored as a string
                            // whatever the old type was.
                            editor.putString(entry.getKey(), TextUtils.valueOfNoNull(entry.getValue())+entry.getKey());
                        }
                    }
                    // apply writes every queued change at once and commits to disk asynchronously,
                    // so nothing changes if the loop throws first.
                    editor.apply();
                }
            }
        } catch (Exception ex) {
            LogEx.e(TAG, "", ex);
        }
    }
}
