/*
 * Checks whether the device and app setup may run a screen: it looks for debugging, root,
 * emulators, virtual containers, mock-location apps, hooking frameworks and a changed signing key.
 * checkEnvironmentAsync does the work on a background task. It reads the pipe-separated dump from
 * getSystemBuildPropInfo, finds mock-location apps through getFakeLocationAppList and the built-in
 * black lists, and compares app paths and loaded libraries through getOtherApplicationInfo and
 * getProcSelfMapsSoInfo. Each finding is weighed against per-tenant switches from CM01_LesseeCM;
 * an accepted result runs the caller's callback and a refused one shows a blocking dialog that
 * ends in logout. Other helpers report a mock-location app as an analytics event, scan the day's
 * log for marker lines and rewrite some preference values.
 */
package net.fentalio.vsfa.v127v.meeting;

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
 * All members are static, so the throttle timestamp and the upload flag below are shared by every
 * activity that calls in.
 */
public class AntiFraudChecker {
    private static final String TAG = "AntiFraud";
    /**
     * Elapsed-realtime millis when the last check started, 0 until then. It is stamped before the
     * background work runs, so a second call within 5000 ms is skipped even while the first check
     * is still running.
     */
    private static long mLastCheckAsyncTime = 0;//记录上一个时间

    /**
     * Becomes true only inside the zip-file callback, so later unsafe results in this process stop
     * uploading only after one upload has been handed off.
     */
    private static boolean isHadUploaded = false; //是否已经上传过了

    /**
     * Runs the full environment check for activity and calls onOK when the environment is
     * accepted; when it is refused, onOK is not run and a dialog blocks the screen instead.
     * Findings are computed in doInBackground_ProcessIt, and work that runs the callback or builds
     * the dialog is passed to publishProgress as a Runnable.
     */
    public static void checkEnvironmentAsync(Activity activity, Runnable onOK) {
        final Class<?> activityClass = activity.getClass();
        // Compared by class name, so only LoginActivity itself, not a subclass, bypasses the
        // throttle and the CM01 switch below.
        final boolean isLoginActivity = activityClass.getName().equals(LoginActivity.class.getName());
        // Outside login, a call within 5 s of the last started check counts as passed without
        // checking; e.g. elapsedRealtime 12000 after a check stamped at 9000 gives 3000 < 5000, so
        // onOK runs at once.
        if(!isLoginActivity && (SystemClock.elapsedRealtime() - mLastCheckAsyncTime)<5000) {
            LogEx.w(TAG, "监测到调用频率过高,直接忽略本次调用!", SystemClock.elapsedRealtime() - mLastCheckAsyncTime);
            onOK.run();
            return;//5秒内不重复检测
        }
        // Tenant switch read only from the main server; when it is on, every screen except login
        // treats the environment as accepted.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin") && !isLoginActivity) {
            LogEx.w(TAG, "其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
            onOK.run();
            return;
        }
        LogEx.i(TAG, "检测中", activityClass.getSimpleName());
        // Stamps the throttle and keeps a local start time for the duration written to the verdict
        // logs.
        final long startTime = mLastCheckAsyncTime = SystemClock.elapsedRealtime();
        new ParallelAsyncTask4CpuWithDialog((activity), TextUtils.getString(R.string.h1309)) {
            // Label of an installed package from the virtual list; set only by the package loop
            // and used in the dialog to name the app to uninstall.
            private String mInstalledVirtualApkName;
            // Gathers one 'name=value|' entry per check and is logged with the verdict, so it is
            // the record of what was found.
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();

            @Override
            protected Boolean doInBackground_ProcessIt() {
                // Any exception escaping a check lands in the catch at the end, which returns
                // false without running onOK or showing the dialog.
                try {
                    boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    mDebugInfo.append("isDebug=", isDebug, "|");
                    if (isDebug) {
                        LogEx.w(TAG, "isDebug=", isDebug);
                    }

                    boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=", isRoot, "|");
                    if (isRoot) {
                        LogEx.w(TAG, "isRoot=", isRoot);
                    }
                    // One string holds the settings and property dump, and the checks below are
                    // substring tests on its 'key=value' pairs; e.g. ro.debuggable of 1 yields
                    // '|debuggable=1' and sets isDebug2.
                    String systemBuildPropInfo = getSystemBuildPropInfo();
                    mDebugInfo.append("systemBuildPropInfo=",systemBuildPropInfo,"|");

                    boolean isDebug2 = systemBuildPropInfo.contains("debuggable=1");
                    if (isDebug2) {
                        LogEx.w(TAG, "isDebug2=", isDebug2);
                    }

                    // mock.location is written as 0 or 1 by getSystemBuildPropInfo_getSysSetting
                    // from the allow-mock-location setting; the ro.allow.mock.location property is
                    // logged separately under allow_mock and is not tested.
                    boolean isMockLocation = systemBuildPropInfo.contains("mock.location=1");
                    if (isMockLocation) {
                        LogEx.w(TAG, "isMockLocation=", isMockLocation);
                    }

                    boolean isSuDaemonRunning = systemBuildPropInfo.contains("su_daemon=running");
                    if (isSuDaemonRunning) {
                        LogEx.w(TAG, "isSuDaemonRunning=", isSuDaemonRunning);
                    }

                    // The adbd service state, the ADB setting or the wireless-ADB setting each
                    // count.
                    boolean isAdbRunning = systemBuildPropInfo.contains("adbd=running") || systemBuildPropInfo.contains("ADB=1") || systemBuildPropInfo.contains("WIFI_ADB=1");
                    if (isAdbRunning) {
                        LogEx.w(TAG, "isAdbRunning=", isAdbRunning);
                    }

                    // The dump labels the developer-options setting with the Chinese key '开发者模式',
                    // and this test must use the same text.
                    boolean isDevMode = systemBuildPropInfo.contains("开发者模式=1");
                    if (isDevMode) {
                        LogEx.w(TAG, "isDevMode=", isDevMode);
                    }

                    // Uppercases the whole dump, so an x86 value anywhere in it (ABI lists, the
                    // x86 ISA properties, build fields) counts as a likely emulator.
                    boolean isLikelyEmulator = systemBuildPropInfo.toUpperCase().contains("X86");
                    if (isLikelyEmulator) {
                        LogEx.w(TAG, "检测到X86标识!大概率是模拟器!");
                    }
                    // NOT_READY comes from the gsm.sim.state value in the dump.
                    boolean isNoSim = systemBuildPropInfo.contains("NOT_READY");
                    if (isNoSim) {
                        LogEx.w(TAG, "居然没有SIM卡?应该是模拟器吧?");
                    }

                    // The library's detector passes its report lines to the callback; each is
                    // flattened onto one line, ' = ' is tightened to '=', and 'Test start ' is
                    // dropped before it joins the debug info.
                    boolean isRunningInEmulator = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(), (springLine) -> mDebugInfo.append("findEmulator=", springLine.replaceAll("[\r\n]+", " ").replace(" = ", "=").replace("Test start ", ""), "|"));

                    mDebugInfo.append("findEmulatorResult=",isRunningInEmulator,"|");
                    if (isRunningInEmulator) {
                        LogEx.w(TAG, "findEmulator=", isRunningInEmulator);
                    }

                    // virtualPkgs is a list on a library singleton that lives across checks; each
                    // run appends the shared virtual-package list, the mock-location black list
                    // and the tenant's list.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));

                    boolean isHadVirtualApkInstall = false;
                    //去除重复的元素
                    HashSet<String> virtualPkgSet = new HashSet<String>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                    // Rebuilding from a HashSet drops the duplicates that repeated runs would
                    // otherwise pile up; the list order is not kept.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(virtualPkgSet);
                    // The library returns a description of the detected container, blank when
                    // none; the string passed in is joined with the current process name.
                    String inVirtualApkType = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(), "JLBCheXiaoAiBaiDuNoAiSR" + SecurityCheckUtil.getSingleInstance().getCurrentProcessName(), null);
                    mDebugInfo.append("inVirtualApkType=", inVirtualApkType, "|");

                    boolean inVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(inVirtualApkType);
                    if (inVirtualApk) {
                        LogEx.w(TAG, "inVirtualApkType=", inVirtualApkType);
                    }

                    PackageManager packageManager = VSfaApplication.getInstance().getPackageManager();
                    //安装APP的黑名单检测
                    boolean isHadFakeLocationAppInstalled = false;
                    boolean isHadFakeLocationAppInstalledAndInBlackList = false;

                    // Non-empty text means at least one app is tagged as mock location in the app
                    // list or holds ACCESS_MOCK_LOCATION; that text is then matched against the
                    // keyword and package black lists.
                    String fakeLocationAppList = getFakeLocationAppList(packageManager);
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fakeLocationAppList)) {
                        isHadFakeLocationAppInstalled = true;
                        LogEx.w(TAG, "isHadFakeLocationAppInstalled=", fakeLocationAppList);
                        isHadFakeLocationAppInstalledAndInBlackList |= checkIsHadFakeLocationAppInstalledAndInBlackList1(fakeLocationAppList);
                    }

                    // Each listed package is probed with getApplicationInfo. A package that is not
                    // installed throws NameNotFoundException and is skipped, so the flags below
                    // are set only for installed packages.
                    for (String virtualPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                        try {
                            CharSequence appName = packageManager.getApplicationInfo(virtualPkg, PackageManager.GET_META_DATA).loadLabel(packageManager);
                            LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk=", inVirtualApk, virtualPkg, appName);

                            isHadVirtualApkInstall = true;
                            mDebugInfo.append("isHadVirtualApkInstall=", true, "|", "黑名单APP=", appName, ":", virtualPkg, "|");
                            // Overwritten on every installed hit, so the dialog names the last one
                            // found in list order.
                            mInstalledVirtualApkName = TextUtils.valueOfNoNull(appName);
                            // Only when no mock-location app was found above is an installed
                            // listed package's requested-permission list searched for
                            // ACCESS_MOCK_LOCATION.
                            if (!isHadFakeLocationAppInstalled) {
                                String[] permissions2 = packageManager.getPackageInfo(virtualPkg, PackageManager.GET_PERMISSIONS).requestedPermissions;
                                if (permissions2 != null && permissions2.length > 0) {
                                    for (String p : permissions2) {
                                        if ("android.permission.ACCESS_MOCK_LOCATION".equalsIgnoreCase(p)) {
                                            isHadFakeLocationAppInstalled = true;
                                            mDebugInfo.append("!复检到虚拟定位权限!", "|");
                                            break;
                                        }
                                    }
                                }
                            }

                            // Skips the black-list lookup once a hit is known; each lookup
                            // rebuilds the package list and rereads the tenant setting.
                            if (!isHadFakeLocationAppInstalledAndInBlackList) {
                                isHadFakeLocationAppInstalledAndInBlackList |= checkIsHadFakeLocationAppInstalledAndInBlackList2(virtualPkg, appName);
                            }
                        } catch (PackageManager.NameNotFoundException ignored) {
                            ///没有安装也不用理会了
                        } catch (Exception ex) {
                            LogEx.e(TAG, "virtualPkgs", ex);
                        }
                    }

                    boolean isHadOtherAppSoInfo = false;
                    // Non-empty text means a native library from outside this app's own install
                    // location is mapped into the process; a read failure also yields non-empty
                    // text.
                    String procSelfMaps = getProcSelfMapsSoInfo();
                    isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(procSelfMaps);
                    mDebugInfo.append("isHadOtherAppSoInfo=", isHadOtherAppSoInfo, "|", "procSelfMaps=", procSelfMaps, "|");
                    if (isHadOtherAppSoInfo) {
                        LogEx.e(TAG, "HadOtherAppSoInfo=", procSelfMaps);
                    }

                    boolean isHadOtherAppInfo = false;
                    // Non-empty text lists ApplicationInfo path or name fields that do not point
                    // at this app's own location, as when it runs inside another app's data
                    // directory.
                    String otherApplicationInfo = getOtherApplicationInfo(activity);
                    isHadOtherAppInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherApplicationInfo);
                    boolean isBlackApp = false;
                    {
                        // Reset to blank after each miss, so a loop with no hit logs
                        // 'IsBlackApp=false='; on a hit it keeps the matched package.
                        String blackPkgName = "";
                        for (String virtualPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                            if (otherApplicationInfo.contains(blackPkgName = virtualPkg)) {
                                isBlackApp = true;
                                break;
                            }
                            blackPkgName = "";
                        }
                        mDebugInfo.append("isHadOtherAppInfo=", isHadOtherAppInfo, "|", "IsBlackApp=", isBlackApp, "=", blackPkgName, "|", "otherApplicationInfo=", otherApplicationInfo, "|");
                    }

                    if (isHadOtherAppInfo) {
                        LogEx.e(TAG, "otherApplicationInfo=", otherApplicationInfo, "isHadOtherAppSoInfo=", isHadOtherAppSoInfo);
                    }

                    boolean isTheNewBlackApp = false;
                    // A '/virtual/' path segment that contains no listed package is flagged as an
                    // unlisted container.
                    if (!isBlackApp && otherApplicationInfo.contains("/virtual/")) {
                        //路径中含有/virtual/但又不在已知的黑名单中
                        isTheNewBlackApp = true;
                        mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=", otherApplicationInfo, "|");
                    }


                    boolean isXposedExist = EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=", isXposedExist, "|");
                    if (isXposedExist) {
                        LogEx.w(TAG, "isXposedExist=", isXposedExist);
                    }

                    boolean isSignatureNoMatched = false;
                    // The MD5 of the signing signature must equal the fixed digest; any other
                    // value, such as from a build signed with another key, sets the flag.
                    String signature = EasyProtectorLib.checkSignature(VSfaApplication.getInstance());
                    String source = Utils.computeMd5(signature);
                    if (!"81F854E925D27F63E3F8F0F91D2C12B5".equals(source)) {
                        isSignatureNoMatched = true;
                    }

                    mDebugInfo.append("isSignatureNoMatched=", isSignatureNoMatched, "|");
                    if (isSignatureNoMatched) {
                        LogEx.w(TAG, "isSignatureNoMatched=", isSignatureNoMatched);
                    }

                    //有异常标识时上传一次日志
                    if ((isDebug || isDebug2 || isMockLocation || isRoot || isDevMode || inVirtualApk || isHadOtherAppSoInfo || isHadOtherAppInfo || isBlackApp || isTheNewBlackApp || isXposedExist || isSignatureNoMatched)
                    ) {
                        // 异步执行需要运行的代码
                        if (!isHadUploaded) {
                            // Reached when any of the twelve flags tested above is set and no
                            // upload has yet been handed off. The zip is built asynchronously,
                            // then uploaded with an empty JSON object, and isHadUploaded is set
                            // inside that callback.
                            try {
                                VSfaPushManager.getZipFileAsync(mContext, true, false, true, mContext.getCacheDir(), zipFile -> {
                                    JsonObject jsonObject = new JsonObject();
                                    VSfaPushManager.UploadData(zipFile, null, jsonObject);
                                    isHadUploaded = true;
                                });
                            } catch (Exception ex) {
                                LogEx.e(TAG, ex);
                            }
                        }
                    }

                    // Debug and mock-location flags, Xposed and a signature mismatch always make
                    // the device unsafe. Every other finding counts only when its tenant switch is
                    // on, read from the second server first, with the second argument as default.
                    // E.g. a rooted device passes unless NoRunInUnSafeEnvAndNoRooted is set, while
                    // an x86 hint fails unless NoRunInUnSafeEnvAndNoX86 is turned off.
                    boolean isNotSafe = (isDebug || isDebug2 || isMockLocation) ||//这里的调试,模拟地址任何情况下都需要禁止使用
                            ((isRoot || isSuDaemonRunning) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false)) ||
                            (isDevMode && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode", true)) ||
                            (isAdbRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning", false)) ||
                            (isRunningInEmulator && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator", true)) ||
                            (inVirtualApk && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk", false)) ||
                            (isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall", false)) ||
                            (isHadOtherAppSoInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo", true)) ||
                            (isHadOtherAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo", false)) ||
                            (isBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo", true)) ||
                            (isTheNewBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo", true)) ||
                            (isLikelyEmulator && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86", true)) ||
                            (isNoSim && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM", false)) ||
                            (isHadFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp", false)) ||
                            (isHadFakeLocationAppInstalledAndInBlackList && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp", true)) ||
                            isXposedExist || isSignatureNoMatched;
                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_THE_HACKER";
                    // An accepted result hands onOK to publishProgress instead of running it on
                    // this background thread, and returns false.
                    if (!isNotSafe) {
                        LogEx.i(TAG, "检测耗时=", (SystemClock.elapsedRealtime() - startTime), "检测结果=", isNotSafe, mDebugInfo);
                        publishProgress(onOK);
                        return false;
                    }
                    // Unsafe, but both main-server switches are off: the result is only logged and
                    // onOK still runs. NoRunInUnSafeEnv defaults to BuildConfig.IS_DEV_FOR_JLB, so
                    // that build flag decides when the tenant has not set it.
                    if (!CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB) &&
                            !CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted")
                    ) {
                        LogEx.d(TAG, "检测耗时=", (SystemClock.elapsedRealtime() - startTime), "检测结果=", isNotSafe, mDebugInfo);
                        publishProgress(onOK);
                        return true;
                    }
                    LogEx.w(TAG, "检测耗时=", (SystemClock.elapsedRealtime() - startTime), "检测结果=", isNotSafe, mDebugInfo);
                    // The dialog needs a live activity. isDestroyed exists only from API 17, so
                    // older releases check isFinishing alone.
                    if (!activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {
                        // A marker file in the external storage root lets this device go on
                        // despite the unsafe result.
                        File testFlagFile = new File(Environment.getExternalStorageDirectory(), "!Ye6c692e7f873135fddf602c60f64a3ec6");
                        if (testFlagFile.exists()) {
                            LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                            publishProgress(onOK);
                            return true;
                        }

                        final StringBuilder msg = new StringBuilder();
                        // The base text comes from the localized key with R.string.h1268 as
                        // fallback, followed by optional uninstall and developer-mode hints.
                        msg.append(VSfaI18N.getResText("NoRunInUnSafeEnvTips", TextUtils.getString(R.string.h1268)));
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName)) {
                            msg.append("\n\n");
                            msg.append(TextUtils.getString(R.string.info_need_uninstall)).append(mInstalledVirtualApkName).append("\n");
                        }

                        if (isDevMode) {
                            msg.append("\n\n");
                            msg.append(TextUtils.getString(R.string.info_need_close_dev_mode)).append("\n");
                        }

                        LogEx.w(TAG,"弹窗提示=", msg);
                        // Closes the session if the dialog is never answered; both buttons remove
                        // this runnable from the decor view before they act.
                        final Runnable fixNoDialogError = () -> {
                            LogEx.e(TAG, "检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                            WebApiLogout.closeNow(activity);
                        };
                        publishProgress(
                                () -> {
                                    // 60000 ms, so one minute after posting the runnable fires
                                    // unless a button has removed it first.
                                    long delayMillis = 60000;//超时未点击对话框则直接关闭
                                    activity.getWindow().getDecorView().postDelayed(fixNoDialogError, delayMillis);
                                    // Not cancelable, so back and outside touches do nothing; if
                                    // it is cancelled anyway, the cancel listener closes at once.
                                    MessageUtils.showDialogSafely(new AlertDialog.Builder(activity)
                                            .setTitle(TextUtils.getString(R.string.j1027))
                                            .setMessage(msg)
                                            .setCancelable(false)
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    LogEx.e(TAG, "检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!");
                                                    WebApiLogout.closeNow(activity);
                                                }
                                            })
                                            .setNegativeButton(isDevMode ? TextUtils.getString(R.string.label_close_dev_mode) : null, isDevMode ? new OnNoRepeatDialogClickListener() {
                                                @Override
                                                protected void onClickEx(DialogInterface dialog, int which) {
                                                    LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者", activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                    openDevelopmentSettings(activity);
                                                    WebApiLogout.executGetCancel(activity, true);
                                                }
                                            } : null)
                                            .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                                                @Override
                                                public void onClickEx(DialogInterface dialog, int which) {
                                                    LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定", activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                    WebApiLogout.executGetCancel(activity, true);
                                                }
                                            })
                                            .create());
                                });
                        // true marks the refused result; onOK is never run on this path.
                        return true;
                    }
                    // With the activity finishing or destroyed, the unsafe result is only logged;
                    // nothing is shown and onOK is not run.
                    LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                    return true;
                } catch (Exception ex){
                    LogEx.e(TAG, ex);
                    return false;
                }
            }
        }.execute();
    }

    /**
     * Builds text about suspected mock-location apps from two sources: lines of
     * VSfaPushManager.getAppList containing '模拟定位', each ended by '`', and packages holding
     * ACCESS_MOCK_LOCATION. Returns empty text when nothing is found, and the text gathered so far
     * if a step throws.
     */
    @NonNull
    public static String getFakeLocationAppList(PackageManager packageManager) {
        StringBuilder msg = new StringBuilder();
        try {
            String appList = VSfaPushManager.getAppList();
            for (String line : appList.split("\n")) {
                if (line.contains("模拟定位")) {
                    msg.append(line).append("`");
                }
            }

            List<PackageInfo> packages = new ArrayList<>();
            // Picks an overload by API level: 33+ takes PackageInfoFlags, 28+ asks for signing
            // certificates, and 18+ asks only for legacy signatures. Below 18 the list stays empty
            // and only the app-list lines count.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packages = packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}
                        , PackageManager.PackageInfoFlags.of(
                                PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES));

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packages = packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}
                        , PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                packages = packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}
                        , PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES);

            }
            for (PackageInfo pack : packages) {
                // The helper is given msg and returns a boolean; a '^' follows each package for
                // which it returns true.
                if (VSfaPushManager.getSignatureMd5AndExcludeWhiteList(packageManager, pack, msg)) {
                    msg.append("^");
                }
            }
            if (msg.length() > 0) {
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", msg);
            }
        } catch (Exception ex) {
            LogEx.e(TAG, "获取具有敏感权限的APP", ex);
        }
        return msg.toString();
    }

    /**
     * Lowercases the text with Locale.ROOT, drops each '|模拟定位!' tag, then returns true on the
     * first keyword or black-listed package name the text contains; e.g. 'My Mock Tool' becomes
     * 'my mock tool' and hits 'mock'. Blank entries are skipped so they cannot match every text.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList1(String fakeLocationAppList) {
        String fakeLocationAppFileListToLowerCase = fakeLocationAppList.toLowerCase(Locale.ROOT).replace("|模拟定位!", "");
        List<String> blackKeyWordList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList();
        blackKeyWordList.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
        for (String blackKeyWordItem : blackKeyWordList) {
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(blackKeyWordItem) && fakeLocationAppFileListToLowerCase.contains(blackKeyWordItem)) {
                LogEx.w(TAG,
                        "检测到安装了黑名单模拟位置的APP=", fakeLocationAppFileListToLowerCase
                        , "命中关键字=", blackKeyWordItem);
                return true;
            }
        }
        return false;
    }

    /**
     * Exact package-name match against the black list; appName is only logged.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList2(String packageName, CharSequence appName) {
        if (checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList().contains(packageName)) {
            LogEx.w(TAG, "检测到包名是模拟位置黑名单APP=", packageName, appName);
            return true;
        }
        return false;
    }

    /**
     * Built-in keywords in lowercase or Chinese, matched as substrings of lowercased text,
     * followed by the tenant list from the main server. A new list is built on every call, so the
     * caller may append to it.
     */
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList() {
        List<String> blackKeyWordList = new ArrayList<>();
        blackKeyWordList.add("定位");
        blackKeyWordList.add("位置");
        blackKeyWordList.add("gps");
        blackKeyWordList.add("位移");
        blackKeyWordList.add("fake");
        blackKeyWordList.add("模拟");
        blackKeyWordList.add("mock");
        blackKeyWordList.add("cheat");
        blackKeyWordList.add("影梭");
        blackKeyWordList.add("狡兔");
        blackKeyWordList.add("隐空间");
        blackKeyWordList.add("榴莲开门");
        blackKeyWordList.add("超越助手");
        blackKeyWordList.add("抖商虚拟助手");
        blackKeyWordList.add("飞云");
        blackKeyWordList.add("隐私工具大全");
        blackKeyWordList.add("神行者");
        blackKeyWordList.add("天下游");
        blackKeyWordList.add("天下任我行");
        blackKeyWordList.add("路行助手");
        blackKeyWordList.add("位移魔盒");
        blackKeyWordList.add("出行通");
        blackKeyWordList.add("桃子开门");
        blackKeyWordList.add("瞬间转移");
        blackKeyWordList.add("分身有术");

        blackKeyWordList.addAll(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList"));
        return blackKeyWordList;
    }

    /**
     * Tenant list first, then the built-in packages. A fresh list is built on every call, so
     * tenant entries are reread each time and may repeat built-in ones.
     */
    @NonNull
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList() {
        List<String> blackPackageList = new ArrayList<>(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackPackageList"));
        blackPackageList.add("com.paint.dwjl");
        blackPackageList.add("com.paint.yssh");
        blackPackageList.add("com.theappninjas.fakegpsjoystick");
        blackPackageList.add("com.sdfsad.a123sdfaaa");
        blackPackageList.add("com.droi.adocker.prp.addon.arm64");
        blackPackageList.add("com.droi.adocker.pro");
        blackPackageList.add("io.xudwoftencentmm");
        blackPackageList.add("com.alibaba.dingtalk.focus");
        blackPackageList.add("location.changer.fake.gps.spoof.emulator");
        blackPackageList.add("ltd.lemeng.mockmap");
        blackPackageList.add("top.xuante.moloc");
        blackPackageList.add("xyz.xccb.liddhe");
        blackPackageList.add("com.zhongxiong.sleeptimer");
        blackPackageList.add("com.yuxi.fakergps");
        blackPackageList.add("com.yunyou");
        blackPackageList.add("com.xmstudio.locationmock");
        blackPackageList.add("com.wifi99.android.locationcheater");
        blackPackageList.add("com.wzmn.fs");
        blackPackageList.add("com.wzmn.fs.addon.arm64");
        blackPackageList.add("com.weidukongjian.location");
        blackPackageList.add("com.tencen.mobileinside");
        blackPackageList.add("com.navovo.mockmap");
        blackPackageList.add("com.pdwl.mockgps");
        blackPackageList.add("com.pdwl.quickmock");
        blackPackageList.add("com.moli.virtuallocation");
        blackPackageList.add("com.mh.mocklocation");
        blackPackageList.add("com.location.magic");
        blackPackageList.add("com.location.xiaoshenqi");
        blackPackageList.add("com.location.jiaotv");
        blackPackageList.add("com.location.jiaotv.plugin");
        blackPackageList.add("com.lexa.fakegps");
        blackPackageList.add("com.liufei.vlocation");
        blackPackageList.add("com.justmmock.location");
        blackPackageList.add("com.huichongzi.locationmocker");
        blackPackageList.add("com.zcshou.gogogo");
        blackPackageList.add("com.stx.jtmulti");
        blackPackageList.add("com.location.jiaotu");
        blackPackageList.add("com.location.jiaotu.plugin");
        blackPackageList.add("com.qh.privacysec");
        blackPackageList.add("com.location.assistant");
        blackPackageList.add("com.imuji.vhelper");
        blackPackageList.add("com.zb.xapp");
        blackPackageList.add("com.weizhi.moni");
        blackPackageList.add("com.fy32.location");
        blackPackageList.add("com.location.universal");
        blackPackageList.add("com.pdwl.jkgpsmock");
        blackPackageList.add("com.third.ysgj");
        blackPackageList.add("dev.lerist.fakelocation");
        blackPackageList.add("com.lerist.fakelocation");
        blackPackageList.add("weifan.vvgps");
        blackPackageList.add("change.top.location");
        blackPackageList.add("cn.cnnint.qudingwei");
        blackPackageList.add("com.ahcupf4570.bfu4570pch");
        blackPackageList.add("com.bigsing.fakemap");
        blackPackageList.add("com.ce.uk312");
        blackPackageList.add("com.ce.iu3");
        blackPackageList.add("com.changelocation");
        blackPackageList.add("com.ck.location");
        blackPackageList.add("com.csquanyan.dinweishenqi");
        blackPackageList.add("com.dailyke.runwalk");
        blackPackageList.add("com.daka.like");
        blackPackageList.add("com.dayan.phonelocation");
        blackPackageList.add("com.aklala.rwx");
        blackPackageList.add("com.deniu.multi");
        blackPackageList.add("com.dingwei");
        blackPackageList.add("com.dingweixiugai");
        blackPackageList.add("com.dingweixiugaiw1");
        blackPackageList.add("com.dingweizshou");
        blackPackageList.add("com.doubee.location");
        blackPackageList.add("com.drawable.flash");
        blackPackageList.add("com.droi.adocker.wzmnfs");
        blackPackageList.add("com.example.mockgps");
        blackPackageList.add("com.felix.mocklocation");
        blackPackageList.add("net.anylocation");
        blackPackageList.add("com.txy.anywhere");
        blackPackageList.add("com.ft.mapp");
        blackPackageList.add("com.ft.sp.mapp");
        blackPackageList.add("com.hehax.wzxg");
        blackPackageList.add("com.hjk66.xndw");
        blackPackageList.add("com.hoss.dressing");
        blackPackageList.add("com.huan.location");
        blackPackageList.add("com.huirw.vlmaster");
        blackPackageList.add("com.isocial.fakelocation");
        blackPackageList.add("com.jtjsb.mndwsq");
        blackPackageList.add("com.jtjsb.virtualdwsq");
        blackPackageList.add("com.jtjsb.virtuallocation");
        blackPackageList.add("com.jtjsb.xndwsq");
        blackPackageList.add("com.jtjsb.xnwzdashi");
        blackPackageList.add("com.jufeng.jibub.channel_xunidww_10");
        blackPackageList.add("com.just_soft.gps");
        blackPackageList.add("com.kollway.android.mocklocation");
        blackPackageList.add("com.kuxiong.phonelocation");
        blackPackageList.add("com.leaves.zhushou");
        blackPackageList.add("com.lexa.fakegpsdonate");
        blackPackageList.add("com.lfqy.virtuallocation");
        blackPackageList.add("com.litemob.dingweijingling");
        blackPackageList.add("com.lkr.fakelocation");
        blackPackageList.add("com.location.query");
        blackPackageList.add("com.location.virtuallocation");
        blackPackageList.add("com.lylm.virtualposition");
        blackPackageList.add("com.mengyinyi.cn");
        blackPackageList.add("com.mpp.wndw");
        blackPackageList.add("com.my.wzdw");
        blackPackageList.add("com.myapp.location");
        blackPackageList.add("com.nanju.pthrough");
        blackPackageList.add("com.nanoha.magicparticles");
        blackPackageList.add("com.punch.dinglocation");
        blackPackageList.add("com.qqkj66.virtuallocation");
        blackPackageList.add("com.rong.xposed.fakelocation");
        blackPackageList.add("com.sadjoke.fake");
        blackPackageList.add("com.sjzf.location");
        blackPackageList.add("com.svm.proteinbox_location");
        blackPackageList.add("com.taozhiyu.fake.location");
        blackPackageList.add("com.templa.mockloc");
        blackPackageList.add("com.through.throughlocation");
        blackPackageList.add("com.tiantian.android.jingling.mock.locate.tool");
        blackPackageList.add("com.tim.apps.mockgps");
        blackPackageList.add("com.tistory.maxxgreen.app.virtuallocation");
        blackPackageList.add("com.tuokebao.multigps");
        blackPackageList.add("com.tzh.mob");
        blackPackageList.add("com.virtual.anylocation");
        blackPackageList.add("com.vitual.location");
        blackPackageList.add("com.webh5.md39e3fb7f1ee9138ae43d10e38f76d01");
        blackPackageList.add("com.wechathelper");
        blackPackageList.add("com.wl.chawei_location");
        blackPackageList.add("com.wsk.mockgps");
        blackPackageList.add("com.wstro.virtuallocation");
        blackPackageList.add("com.wx.mockgps");
        blackPackageList.add("com.xiaole.virtuallocation");
        blackPackageList.add("com.xiaoniu.location");
        blackPackageList.add("com.xiaoya.xndw");
        blackPackageList.add("com.xunidingwei.newlocation");
        blackPackageList.add("com.xxykj.editlocation");
        blackPackageList.add("com.xzj.multiapps");
        blackPackageList.add("com.yy.xuniweizhi");
        blackPackageList.add("com.zczm.daka");
        blackPackageList.add("com.zczm.weix");
        blackPackageList.add("com.zerowidth.mock");
        blackPackageList.add("com.zihu.fakeh");
        blackPackageList.add("dkplugin.kfz.tvg");
        blackPackageList.add("dkplugin.vkp.svd");
        blackPackageList.add("dkplugin.jdk.qlk");
        blackPackageList.add("dkplugin.jvx.axc");
        blackPackageList.add("dkplugin.ypx.okr");
        blackPackageList.add("dkplugin.olx.aug");
        blackPackageList.add("duowan.duokaifenshen.luohe");
        blackPackageList.add("gentools.fakealllocation");
        blackPackageList.add("io.xndwofmmtt");
        blackPackageList.add("io.xndwofxndwZS");
        blackPackageList.add("io.xudwoftencentmm.addon.arm32");
        blackPackageList.add("io.xudwoftencentmn");
        blackPackageList.add("name.caiyao.fakegps");
        blackPackageList.add("net.anylocation.ultra");
        blackPackageList.add("om.wechatanywhere");
        blackPackageList.add("plan3x.emptycityplan.mloc");
        blackPackageList.add("cn.perfect.clockinl");
        blackPackageList.add("com.chongzi.lcvip");
        blackPackageList.add("com.lxzs");
        blackPackageList.add("com.zui.position.travel");
        return blackPackageList;
    }

    /**
     * Asks which package installed this app, using getInstallSourceInfo on API 30+ and the older
     * call before that; returns null when none is recorded or on any exception.
     */
    public static String getInstallerPackageName(Context context) {
        String installer = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                installer = packageManager.getInstallerPackageName(packageName);
            }
            return installer;
        } catch (Exception e) {
            LogEx.w(TAG, e);
        }
        return installer;
    }

    /**
     * Serializes this app's ApplicationInfo to JSON through JsonUtils and reports each
     * data-directory, source-path and name field whose value does not belong to this app's own
     * package, as 'field:value|' entries. Empty text means every checked field matched, or the
     * JSON step failed and was only logged.
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getOtherApplicationInfo(Context context) {
        String info = "";
        try {
            StringBuilder otherApplicationInfo = new StringBuilder();
            JSONObject applicationInfoJSONObject = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));

            int SDK_INT = Build.VERSION.SDK_INT;
            // Up to API 22 data lives under /data/data/ with no user id; from 23 it is
            // /data/user/<id>/, and the id is normalised to 0 before the comparison.
            if (SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                getOtherApplicationInfo_CheckIt(otherApplicationInfo, applicationInfoJSONObject, "/data/data/", null, "dataDir");
            } else {
                getOtherApplicationInfo_CheckIt(otherApplicationInfo, applicationInfoJSONObject, "/data/user/0/", Pattern.compile("/data/user/\\d+/"), "dataDir", "credentialProtectedDataDir");
            }
            // Device-protected storage is checked on every API level; when the field is absent,
            // has() skips it.
            getOtherApplicationInfo_CheckIt(otherApplicationInfo, applicationInfoJSONObject, "/data/user_de/0/", Pattern.compile("/data/user_de/\\d+/"), "deviceProtectedDataDir");
            // From API 30 install directories carry random parts, so source paths need the segment
            // check instead of a fixed prefix.
            if (SDK_INT >= 30) {
                // SDK30的安装路径形如 /data/app/~~随机串/包名-随机串/...
                getOtherApplicationInfo_CheckDataAPP_SDK30(otherApplicationInfo, applicationInfoJSONObject,  "publicSourceDir", "scanPublicSourceDir", "scanSourceDir","sourceDir");
            } else {
                // Before API 30 a path under /mnt/asec/ is rewritten to /data/app/ before
                // comparing, so an app moved to that storage still passes.
                getOtherApplicationInfo_CheckIt(otherApplicationInfo, applicationInfoJSONObject, "/data/app/", Pattern.compile("/mnt/asec/"), "nativeLibraryDir",
                        "publicSourceDir", "scanPublicSourceDir", "scanSourceDir","sourceDir");
            }
            // With an empty prefix, processName, taskAffinity and packageName must start with the
            // package name itself, so a 'package:remote' process name passes.
            getOtherApplicationInfo_CheckIt(otherApplicationInfo, applicationInfoJSONObject, "", null, "processName", "taskAffinity", "packageName");
            info = otherApplicationInfo.toString();
        } catch (Exception e) {
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
        }
        return info;
    }

    /**
     * Checks install-path fields in the API 30 layout and skips blanks. A value passes if it
     * starts with the older own-package prefix or if its fifth '/' segment starts with the own
     * package and '-'. E.g. '/data/app/~~r1==/P-r2==/base.apk' splits into '', 'data', 'app',
     * '~~r1==', 'P-r2==', 'base.apk', so segments[4] is 'P-r2=='.
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder sb, JSONObject json, String... properties){
        for (String property: properties){
            if (json.has(property)){
                String value = json.optString(property);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", property, value, json.toString());
                    continue;//避免空指针
                }
                // 属于本应用的安装路径则跳过
                if (value.startsWith("/data/app/com.hisightsoft.haixiaotong-")) {
                    continue;
                }

                // 针对SDK30的情况检查第五段路径是否为本应用
                String[] segments = value.split("/");
                if (segments.length >= 5 && segments[4].startsWith("com.hisightsoft.haixiaotong-")) {
                    continue;
                }
                sb.append(property).append(':').append(value).append('|');
            }
        }
    }

    /**
     * absPrefix joins prefix and this app's package. A field passes when its value starts with
     * absPrefix, or when replacing the pattern's first match with prefix makes it do so; e.g.
     * '/data/user/10/<pkg>' becomes '/data/user/0/<pkg>' and is accepted as another user profile's
     * copy. Any other non-blank value is appended as 'field:value|'.
     */
    private static void getOtherApplicationInfo_CheckIt(StringBuilder sb, JSONObject json, @NonNull String prefix, @Nullable Pattern refixSdk33AsExp, String... properties) {
        final String absPrefix = TextUtils.valueOfNoNull(prefix) + "com.hisightsoft.haixiaotong";
        for (String property : properties) {
            if (json.has(property)) {
                String value = json.optString(property);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", property, value, json.toString());
                    continue;//避免空指针
                }
                //属于本应用的路径则跳过
                if(value.startsWith(absPrefix)) {
                    continue;
                }
                if(refixSdk33AsExp != null){
                    String realAbsPacketPrefix = refixSdk33AsExp.matcher(value).replaceFirst(prefix);
                    if (realAbsPacketPrefix.startsWith(absPrefix)) {
                        LogEx.w(TAG, "检测到系统级分身路径,已忽略", "key=", property, value);
                        continue;
                    }
                }
                sb.append(property).append(':').append(value).append('|');
            }
        }
    }

    /**
     * Reads /proc/self/maps and keeps each mapped .so under an app-data, install, external-storage
     * or temp location as 'package<TAB>line', except this app's own libraries and WebView's. Any
     * exception, including a path the slicing below cannot cut, replaces the result with the
     * exception text, which callers treat as a hit.
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getProcSelfMapsSoInfo() {
        String procSelfMaps = "";
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/self/maps"));
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    int startIndex, endIndex;
                    if (line.endsWith(".so")
                            && (line.contains("/data/app/")
                            || line.contains("/data/data/")
                            || line.contains("/mnt/asec/")
                            || line.contains("/data/user")
                            || line.contains("/storage/emulated/")
                            || line.contains("/sdcard/")
                            || line .contains( "/data/local/tmp"))
                    ) {
                        // Skips the first '/' plus a prefix length, 10 for '/data/app/' and 11
                        // otherwise, and takes the next segment as the package; e.g. '...
                        // /data/app/com.a-1/lib/arm/libx.so' gives 'com.a-1'.
                        startIndex = line.indexOf("/") + (line.contains("/data/app/") ? 10 : 11);
                        endIndex = line.indexOf("/", startIndex);

                        String packageName = line.substring(startIndex, endIndex);

                        boolean isSdk30 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
                        // On API 30+ the first segment is a random '~~...==' directory, so the
                        // package is read from the segment after it.
                        if (isSdk30 && packageName.startsWith("~~") && packageName.endsWith("==")) {
                            //SDK30
                            startIndex = line.indexOf("/", endIndex) + 1;
                            endIndex = line.indexOf("/", startIndex);

                            packageName = line.substring(startIndex, endIndex);
                        }

                        // Only libraries of other packages are kept, and WebView's native library
                        // is excluded.
                        if (!packageName.startsWith("com.hisightsoft.haixiaotong")
                                && !line.contains("libwebviewchromium.so")//webview 不当成不安全
                        ) {
                            sb.append(packageName).append('\t').append(line).append('\n');
                        }
                    }
                }
                procSelfMaps = sb.toString();
            } catch (Throwable throwable) {
                // Closes the reader on failure, keeping any close error as suppressed, then
                // rethrows into the outer catch.
                try {
                    bufferedReader.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }
            bufferedReader.close();
        } catch (Exception e) {
            procSelfMaps = e.toString();
        }
        return procSelfMaps;
    }

    /**
     * Builds one '|key=value' string of system properties, settings read as 0 or 1, the installer,
     * active device admins, proxies, CPU ABIs and build identity. The check code searches it by
     * substring and logs it whole.
     */
    public static String getSystemBuildPropInfo() {
        StringBuilder msg = new StringBuilder();
        msg.append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable"));
        msg.append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon"));
        msg.append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd"));
        // This one context serves the content resolver, device-policy and connectivity lookups.
        final Context context = ActivityTracker.requireContext();
        // A failure in this block is logged and the later sections are still appended, so keys
        // such as '|ADB=' may then be missing.
        try {
            ContentResolver cr = context.getContentResolver();
            msg.append("|allow_mock=").append(SystemPropertiesProxy.get("ro.allow.mock.location")).append("|mock.location=");
            msg.append(getSystemBuildPropInfo_getSysSetting(cr, Settings.Secure.ALLOW_MOCK_LOCATION));
            msg.append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(cr, Settings.Global.ADB_ENABLED));
            msg.append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(cr, "adb_wifi_enabled"));
            msg.append("|开发者模式=").append(getSystemBuildPropInfo_getSysSetting(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));

            msg.append("|Installer=").append(getInstallerPackageName(VSfaApplication.getInstance()));


            DevicePolicyManager davcPolicyMgr = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Each active device admin is listed in short form and ended with ';'; with none,
            // '|Admins=' stays empty.
            List<ComponentName> admins = davcPolicyMgr.getActiveAdmins();
            msg.append("|Admins=");
            if (admins != null && !admins.isEmpty()) {
                for (ComponentName component : admins) {
                    msg.append(component.toShortString()).append(';');
                }
            }


        } catch (Exception e) {
            LogEx.e(TAG, "开发者模式", e);
        }

        // Global HTTP proxy from system properties, written as host:port.
        msg.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost")).append(":").append(SystemPropertiesProxy.get("http.proxyPort"));

        getSystemBuildPropInfo_addWiFiProxyInfo(context, msg);

        msg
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
                .append("|gsm.sim.state=").append(SystemPropertiesProxy.get("gsm.sim.state"))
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
                .append("");

        return msg.toString();
    }

    /**
     * From API 23 on, appends the HTTP proxy of the active network, of any transport, as
     * '|wifi.proxy=host:port'. An '@' and the PAC URL follow when one is set, and '~' with the
     * exclusion list as JSON when its first entry is non-blank. An empty '|wifi.proxy=' means no
     * proxy; '|wifi=' means no active network or link properties.
     */
    private static void getSystemBuildPropInfo_addWiFiProxyInfo(Context context, StringBuilder msg) {
        // 仅在Android M (6.0, API level 23)及以上版本获取WiFi代理详情
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork != null) {
                    LinkProperties linkProperties = cm.getLinkProperties(activeNetwork);
                    if (linkProperties != null) {
                        ProxyInfo proxyInfo = linkProperties.getHttpProxy();
                        if (proxyInfo != null) {
                            String proxyHost = proxyInfo.getHost();
                            int proxyPort = proxyInfo.getPort();
                            msg.append("|wifi.proxy=").append(proxyHost).append(":").append(proxyPort);
                            // 代理自动配置脚本(PAC文件)URL
                            Uri pacFileUrl = proxyInfo.getPacFileUrl();
                            if (pacFileUrl != null) {
                                msg.append("@").append(pacFileUrl);
                            }
                            String[] exclusionList = proxyInfo.getExclusionList();
                            if (exclusionList.length > 0 && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(exclusionList[0])) {
                                msg.append("~").append(JsonUtils.toJson(exclusionList));
                            }
                        } else {
                            msg.append("|wifi.proxy=");
                        }
                    } else {
                        msg.append("|wifi=");
                    }
                } else {
                    msg.append("|wifi=");
                }
            } catch (Exception e) {
                LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", e);
            }
        }
    }

    /**
     * Returns 1 if the setting equals 1 in Settings.Global (API 17+), otherwise in
     * Settings.Secure; returns 0 in all other cases, including a missing or unreadable setting.
     * E.g. ADB_ENABLED=1 in Global returns 1 without the Secure lookup.
     */
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver cr, String propertyName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {//Settings.Global 从4.2(17)开始才有
            try {
                if (Settings.Global.getInt(cr, propertyName) == 1) {
                    return 1;
                }
            } catch (Settings.SettingNotFoundException | SecurityException exception) {
                //不需要处理
            }
        }
        try {
            if (Settings.Secure.getInt(cr, propertyName) == 1) {
                return 1;
            }
        } catch (Settings.SettingNotFoundException | SecurityException exception) {
            //不需要处理
        }
        return 0;
    }

    /**
     * Opens developer options. If no activity handles that intent, it opens main settings with a
     * toast telling the user to tap the build number under About phone; if that fails too, a toast
     * says the jump is impossible.
     */
    public static void openDevelopmentSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(intent);
                Toast.makeText(context, "请前往：设置 → 关于手机 → 连续点击「版本号」", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(context, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reports one analytics event whose value is 'signature|S or U|package|label', with S when
     * FLAG_SYSTEM is set on the app.
     */
    public static void reportFakeLocationApp(PackageManager packageManager, PackageInfo pack) {
        Map<String, Object> map = new HashMap<>();
        map.put("FakeLocAppInfo_16467", String.format("%s|%s|%s|%s",
                VSfaPushManager.getSignatureMd5AndOrg(pack)
                , (pack.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U"
                , pack.packageName
                , pack.applicationInfo.loadLabel(packageManager)
        ));
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", map);
    }

    /**
     * On a random draw whose result is even, starts a minimum-priority thread that scans the day's
     * log. The whole app is ended at the first line containing either marker string, unless that
     * line also contains 'ZSTD'.
     */
    public static void checkLogFileAndFinishApp() {
        try {
            boolean checkLogFile = RandomUtils.getRandomIntRange(3, 1)%2 == 0;//随机决定本次是否检测
            if (checkLogFile) {
                //异步,不会影响APP主流程功能
                Thread checkSuspiciousLogThread = new Thread(() -> {
                    try {
                        LogEx.i(TAG, "fafeng2");
                        // Takes the later of the internal clock date and the device date, both as
                        // yyyyMMdd integers, so a device clock set back still picks the newer file
                        // name.
                        String dateString = String.valueOf(Math.max(
                                Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd")),
                                Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date()))
                        ));
                        // A missing file makes FileReader throw, and that is only logged.
                        File logFile = new File(VSfaApplication.getInstance().getDir("log", Context.MODE_PRIVATE), dateString + ".log");
                        try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
                            String line;
                            // Both markers are unpacked at run time from embedded compressed data
                            // through ZstdHelper.
                            String logMarker = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi", Base64.NO_WRAP), String.class));
                            String otherLogMarker = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==", Base64.NO_WRAP), String.class));
                            while ((line = reader.readLine()) != null) {
                                if (line.contains(logMarker) || line.contains(otherLogMarker)) {
                                    // A matching line that mentions ZSTD stops the scan without
                                    // ending the app.
                                    if (line.contains("ZSTD")) {
                                        return;
                                    }
                                    LogEx.i(TAG, "fafeng3",line.contains(logMarker)?logMarker:otherLogMarker);
                                    BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogEx.e(TAG, e);
                    }
                });
                checkSuspiciousLogThread.setPriority(Thread.MIN_PRIORITY);
                checkSuspiciousLogThread.start();
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * Acts only on even counters and skips a further share of calls by a random draw. Every
     * default preference key is tested in turn, and all edits are applied together with apply,
     * which writes asynchronously.
     */
    public static void clearSuspiciousPreferences(int counter) {
        try {
            if (counter % 2 != 0) {
                return;
            }
            // Returns early when the random draw is divisible by 4.
            if (RandomUtils.getRandomIntRange(9, 1) % 4 == 0) {
                return;//随机跳过部分调用
            }

            Context context = VSfaApplication.getInstance();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, ?> all = preferences.getAll();
            SharedPreferences.Editor editor = preferences.edit();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                // matches needs the whole key to fit: one character then digits, e.g. 'k12', whose
                // value becomes false.
                if (entry.getKey().matches(".\\d+")) {
                    LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                    editor.putBoolean(entry.getKey(), false);
                    continue;
                }
                // A key reaching this test and matching it keeps its text with the key appended;
                // e.g. value 'v' under key 'k,' becomes 'vk,'.
                if (entry.getKey().matches("(.\\d+)|(.[3,])")) {
                    LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                    editor.putString(entry.getKey(), TextUtils.valueOfNoNull(entry.getValue()) + entry.getKey());
                }
            }
            editor.apply();
        } catch (Exception e) {
            LogEx.e(TAG, "", e);
        }
    }

}
