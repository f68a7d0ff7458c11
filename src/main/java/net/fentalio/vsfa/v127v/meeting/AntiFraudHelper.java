/*
 * Decides whether the device environment is acceptable before a sensitive step goes ahead, and
 * either lets the caller continue or blocks it with a dialog that ends in logout. runSecurityCheck
 * gathers signals from EasyProtectorLib, from the property and settings string built by
 * getSystemBuildPropInfo, from mock-location apps found by getMockLocationAppList and the keyword
 * and package blacklists, from foreign native libraries found by readProcMapsSoInfo, and from
 * mismatched paths found by getOtherApplicationInfo. It then weighs these signals against CM01
 * server switches. Static fields shared by all calls throttle checks to one per five seconds
 * outside login and limit the evidence upload to once per process. The remaining public helpers
 * open developer settings, report a mock-location app, scan the daily log for keywords and rewrite
 * some preference values, and each works on its own.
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
 * Holds only static members. The two mutable static fields are process-wide state read and written
 * by every runSecurityCheck call, and nothing here synchronizes access to them.
 */
public class AntiFraudHelper {
    private static final String TAG = "AntiFraud";
    /**
     * Set to true inside the zip callback after the evidence has been handed to UploadData, so
     * later unsafe results in the same process skip the upload. It is never reset.
     */
    private static boolean isHadUploaded = false;
    /**
     * SystemClock.elapsedRealtime value taken when the last check started, not when it finished.
     * It starts at 0, so the first call is compared with the time since boot.
     */
    private static long mLastCheckAsyncTime;

    /**
     * Returns before the checks finish, so callers must put their follow-up work inside onOK
     * rather than after this call. onOK runs at once when the call is throttled or switched off.
     * Otherwise the task hands onOK, a dialog Runnable, or nothing to publishProgress, depending
     * on the findings and the server settings. When a check throws, or the activity is already
     * finishing, onOK is never handed on.
     */
    public static void runSecurityCheck(final Activity context, final Runnable onOK) {
        // The class names are compared exactly, so a subclass of LoginActivity counts as a
        // non-login screen and is subject to throttling and to the CM01 off switch.
        String currentActivityName = context.getClass().getName();
        String loginActivityName = LoginActivity.class.getName();
        boolean isLoginActivity = currentActivityName.equals(loginActivityName);

        // Login is never throttled, so each login attempt runs the full check.
        if (!isLoginActivity) {
            // Example: a check started 3200 ms ago gives elapsedTime 3200, which is under the 5000
            // ms window, so onOK runs synchronously on the caller's thread and no check happens.
            // At 5000 ms or more the check runs.
            long elapsedTime = SystemClock.elapsedRealtime() - mLastCheckAsyncTime;
            if (elapsedTime < 5000) {
                LogEx.w(TAG, "监测到调用频率过高,直接忽略本次调用!", elapsedTime);
                onOK.run();
                return;
            }
        }

        // The switch is read from the main server only. When it is on, only LoginActivity is still
        // checked.
        if (CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin") && !isLoginActivity) {
            LogEx.w(TAG, "其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
            onOK.run();
            return;
        }

        LogEx.i(TAG, "检测中", context.getClass().getSimpleName());
        final long startTime = SystemClock.elapsedRealtime();
        // The timestamp is stored before the task starts, so a call from another screen within
        // five seconds is skipped even while this check is still running.
        mLastCheckAsyncTime = startTime;
        final String waitResId = TextUtils.getString(R.string.h1309);

        // doInBackground_ProcessIt returns false when the findings are safe or when any check
        // throws. It returns true for every unsafe outcome, whether onOK, the dialog or nothing
        // was handed to publishProgress.
        new ParallelAsyncTask4CpuWithDialog(context, waitResId) {
            // Collects every finding as label=value| pairs. The collected text goes only into the
            // single timing log line at the end and is never shown in the dialog.
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
            // Label of a listed package found installed. When several are installed the last one
            // found wins, and a non-blank value adds an uninstall line to the dialog.
            private String mInstalledVirtualApkName;

            @Override
            protected Boolean doInBackground_ProcessIt() {
                try {
                    // A debug result from EasyProtectorLib counts as unsafe without any server
                    // switch, and it also triggers the upload.
                    boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    mDebugInfo.append("isDebug=", isDebug, "|");
                    if (isDebug) {
                        LogEx.w(TAG, "isDebug=", isDebug);
                    }

                    // Root and a running su daemon are separate findings. Either one counts as
                    // unsafe only when NoRunInUnSafeEnvAndNoRooted is on, and that switch defaults
                    // to false.
                    boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=", isRoot, "|");
                    if (isRoot) {
                        LogEx.w(TAG, "isRoot=", isRoot);
                    }

                    // Several flags below come from plain substring tests on this one string, so
                    // they depend on the exact labels and value formats that
                    // getSystemBuildPropInfo writes.
                    final String systemBuildPropInfo = getSystemBuildPropInfo();
                    mDebugInfo.append("systemBuildPropInfo=", systemBuildPropInfo, "|");
                    // Example: ro.debuggable returning 1 is written as |debuggable=1, which this
                    // test finds.
                    boolean isDebug2 = (systemBuildPropInfo.contains("debuggable=1"));
                    if (isDebug2) {
                        LogEx.w(TAG, "isDebug2=", true);
                    }
                    // getSystemBuildPropInfo writes |mock.location= followed by 0 or 1 from
                    // getSystemBuildPropInfo_getSysSetting, so only a stored setting of exactly 1
                    // makes this true.
                    boolean isMockLocation = (systemBuildPropInfo.contains("mock.location=1"));
                    if (isMockLocation) {
                        LogEx.w(TAG, "isMockLocation=", true);
                    }
                    // Set when init.svc.su_daemon reported running, which appears in the string as
                    // su_daemon=running.
                    boolean isSuDaemonRunning = systemBuildPropInfo.contains("su_daemon=running");
                    if (isSuDaemonRunning) {
                        LogEx.w(TAG, "isSuDaemonRunning=", true);
                    }
                    // Any one of three sources is enough: adbd running, or the ADB or WIFI_ADB
                    // setting equal to 1. The ADB=1 test is a substring test, so WIFI_ADB=1 on its
                    // own already satisfies it.
                    boolean isAdbRunning = systemBuildPropInfo.contains("adbd=running") || systemBuildPropInfo.contains("ADB=1") || systemBuildPropInfo.contains("WIFI_ADB=1");
                    if (isAdbRunning) {
                        LogEx.w(TAG, "isAdbRunning=", true);
                    }
                    // The developer-mode label is written in Chinese by getSystemBuildPropInfo,
                    // and the two strings must stay identical or this flag is never set. A true
                    // value also adds a text line and a button to the dialog.
                    boolean isDevMode = systemBuildPropInfo.contains("开发者模式=1");
                    if (isDevMode) {
                        LogEx.w(TAG, "isDevMode=", true);
                    }
                    // The whole string is upper-cased first, so x86 appearing in any value sets
                    // the flag. Examples include CPU_ABI, the ABI lists and the build fingerprint.
                    boolean isX86 = systemBuildPropInfo.toUpperCase().contains("X86");
                    if (isX86) {
                        LogEx.w(TAG, "检测到X86标识!大概率是模拟器!");
                    }
                    // NOT_READY normally comes from the gsm.sim.state value, but any other field
                    // containing that text also sets the flag.
                    boolean isNoSIM = systemBuildPropInfo.contains("NOT_READY");
                    if (isNoSIM) {
                        LogEx.w(TAG, "居然没有SIM卡?应该是模拟器吧?");
                    }

                    // The callback receives the library's multi-line report. Newlines are
                    // collapsed to spaces and ' = ' is tightened to '=' so the report fits on one
                    // debug-info entry.
                    boolean findEmulator = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(),
                            result -> mDebugInfo.append("findEmulator=", result.replaceAll("[\r\n]+", " ").replace(" = ", "=").replace("Test start ",""), "|"));
                    mDebugInfo.append("findEmulatorResult=", findEmulator, "|");
                    if (findEmulator) {
                        LogEx.w(TAG, "findEmulator=", findEmulator);
                    }

                    // virtualPkgs is a list held by a shared singleton, so entries added here
                    // remain for later calls. It is filled from the whitelist class's virtual
                    // packages, the fake-location package blacklist and the server list.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(
                            CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));
                    // Copying through a HashSet and re-adding removes duplicates, so repeated
                    // checks don't keep growing the shared list. Afterwards the list's order
                    // follows the set's iteration order.
                    HashSet<String> set = new HashSet<>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(set);

                    // The string argument is a fixed prefix joined to the current process name. A
                    // non-blank return names the detected container type, and a blank return means
                    // none was found.
                    String inVirtualApk = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(),
                            "JLBCheXiaoAiBaiDuNoAiSR" + SecurityCheckUtil.getSingleInstance().getCurrentProcessName(), null);
                    mDebugInfo.append("inVirtualApkType=", inVirtualApk, "|");
                    boolean isInVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(inVirtualApk);
                    if (isInVirtualApk) {
                        LogEx.w(TAG, "inVirtualApkType=", inVirtualApk);
                    }
                    final PackageManager packageManager = VSfaApplication.getInstance().getPackageManager();
                    // Non-blank when the cloud app list has lines marked for mock location, or
                    // when getSignatureMd5AndExcludeWhiteList accepted a package holding
                    // ACCESS_MOCK_LOCATION.
                    String fakeLocationAppList = getMockLocationAppList(packageManager);
                    boolean isHadFakeLocationAppInstalled = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fakeLocationAppList);
                    boolean isBlackFakeLocationApp = false;
                    // The blacklist match runs only on a non-blank list. An empty list leaves
                    // isBlackFakeLocationApp false until the package loop below.
                    if (isHadFakeLocationAppInstalled) {
                        LogEx.w(TAG, "isHadFakeLocationAppInstalled=", fakeLocationAppList);
                        isBlackFakeLocationApp = matchesBlackListKeyword(fakeLocationAppList);
                    }
                    boolean isHadVirtualApkInstall = false;
                    // Probes every listed package in the package manager. This loop sets
                    // isHadVirtualApkInstall and can also raise both fake-location flags.
                    for (String s : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                        CharSequence charSequence;
                        try {
                            charSequence = packageManager.getApplicationInfo(s, PackageManager.GET_META_DATA).loadLabel(packageManager);
                        } catch (PackageManager.NameNotFoundException e) {
                            // NameNotFoundException means the package isn't installed, which is
                            // the usual case for most entries, so the entry is skipped without
                            // logging.
                            continue;
                        } catch (Exception e) {
                            LogEx.e(TAG, "virtualPkgs", e);
                            continue;
                        }
                        // the package is installed once its label could be loaded
                        isHadVirtualApkInstall = true;
                        try {
                            LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk=", isInVirtualApk, s, charSequence);
                            mDebugInfo.append("isHadVirtualApkInstall=", isHadVirtualApkInstall, "|");
                            mDebugInfo.append("黑名单APP=", charSequence, ":", s, "|");
                            mInstalledVirtualApkName = TextUtils.valueOfNoNull(charSequence);

                            // Second chance for the fake-location flag: a listed package whose
                            // manifest requests ACCESS_MOCK_LOCATION sets it even when
                            // getMockLocationAppList found nothing. The permission scan stops at
                            // the first hit.
                            if (!isHadFakeLocationAppInstalled) {
                                String[] requestedPermissions = packageManager.getPackageInfo(s, PackageManager.GET_PERMISSIONS).requestedPermissions;
                                if (null != requestedPermissions && requestedPermissions.length > 0) {
                                    for (String requestedPermission : requestedPermissions) {
                                        if ("android.permission.ACCESS_MOCK_LOCATION".equalsIgnoreCase(requestedPermission)) {
                                            mDebugInfo.append("!复检到虚拟定位权限!", "|");
                                            isHadFakeLocationAppInstalled = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            // Exact package-name test against the blacklist. Once the flag is true
                            // it stays true for the rest of the loop.
                            if (!isBlackFakeLocationApp)
                                isBlackFakeLocationApp = isBlackPackage(s, charSequence);

                        } catch (PackageManager.NameNotFoundException e) {
                        } catch (Exception e) {
                            LogEx.e(TAG, "virtualPkgs", e);
                        }
                    }

                    // Non-blank when a native library from app, data or external storage that
                    // doesn't belong to this package is mapped into this process.
                    // readProcMapsSoInfo returns exception text when reading fails, so a failed
                    // read also sets the flag.
                    String procSelfMaps = readProcMapsSoInfo();
                    final boolean isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(procSelfMaps);
                    mDebugInfo.append("isHadOtherAppSoInfo=", isHadOtherAppSoInfo
                            , "|", "procSelfMaps=", procSelfMaps, "|");
                    if (isHadOtherAppSoInfo) {
                        LogEx.e(TAG, "HadOtherAppSoInfo=", procSelfMaps);
                    }

                    // Non-blank when this app's own data, code or process paths don't match the
                    // expected package. getOtherApplicationInfo returns an empty string on
                    // failure, so a failure there counts as a clean result.
                    String otherApplicationInfo = getOtherApplicationInfo(context);
                    boolean isHadOtherAppInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherApplicationInfo);
                    boolean IsBlackApp = false;
                    // Holds the listed package name found in otherApplicationInfo, and stays empty
                    // when no listed name is found.
                    String hitBlackAppPkgName = "";
                    for (String s : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                        // The assignment inside the condition keeps the matched name when the loop
                        // breaks, and each miss resets it, so a loop that runs to the end leaves
                        // it empty. Example: a data dir of /data/user/0/some.container/x contains
                        // the listed name some.container, so IsBlackApp becomes true and that name
                        // is kept.
                        if (otherApplicationInfo.contains(hitBlackAppPkgName = s)) {
                            IsBlackApp = true;
                            break;
                        }
                        hitBlackAppPkgName = "";
                    }
                    mDebugInfo.append("isHadOtherAppInfo=", isHadOtherAppInfo, "|",
                            "IsBlackApp=", IsBlackApp, "=", hitBlackAppPkgName, "|",
                            "otherApplicationInfo=", otherApplicationInfo, "|");
                    if (isHadOtherAppInfo) {
                        LogEx.e(TAG, "otherApplicationInfo=", otherApplicationInfo, "isHadOtherAppSoInfo=", isHadOtherAppSoInfo);
                    }
                    // Fallback for containers on no list: a /virtual/ segment in the reported
                    // paths counts as a new container app, but only when no listed name has
                    // matched.
                    boolean IsTheNewBlackApp = false;
                    if (!IsBlackApp) {
                        if (otherApplicationInfo.contains("/virtual/")) {
                            IsTheNewBlackApp = true;
                            mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=", otherApplicationInfo, "|");
                        }
                    }
                    // Xposed presence counts as unsafe regardless of server settings, and so does
                    // a signature mismatch.
                    boolean isXposedExist = EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=", isXposedExist, "|");
                    if (isXposedExist) {
                        LogEx.w(TAG, "isXposedExist=", isXposedExist);
                    }

                    // The MD5 of the signing information from EasyProtectorLib is compared with a
                    // fixed upper-case hex digest. Any other value, including the same digest in
                    // lower case, counts as a mismatch.
                    boolean isSignatureNoMatched = !"81F854E925D27F63E3F8F0F91D2C12B5".equals(Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance())));
                    mDebugInfo.append("isSignatureNoMatched=", isSignatureNoMatched, "|");
                    if (isSignatureNoMatched) {
                        LogEx.w(TAG, "isSignatureNoMatched=", isSignatureNoMatched);
                    }
                    // The upload uses the raw flags before any server switch applies, and only
                    // this subset of them. Findings for adb, emulator, x86, no SIM or
                    // fake-location apps do not trigger it on their own.
                    if (isDebug || isDebug2 || isMockLocation || isRoot || isDevMode || isInVirtualApk || isHadOtherAppSoInfo || isHadOtherAppInfo || IsBlackApp || IsTheNewBlackApp || isXposedExist || isSignatureNoMatched) {
                        // The zip is built asynchronously and the once-per-process flag is set
                        // only in its callback.
                        if (!isHadUploaded) {
                            try {
                                // mContext is inherited from ParallelAsyncTask4CpuWithDialog. The
                                // zip is written under the cache directory and then uploaded with
                                // a null second argument and an empty JsonObject.
                                VSfaPushManager.getZipFileAsync(mContext, true, false, true, mContext.getCacheDir()
                                        , zipFile -> {
                                            VSfaPushManager.UploadData(zipFile, null, new JsonObject());
                                            isHadUploaded = true;
                                        });
                            } catch (Exception e) {
                                LogEx.e(TAG, e);
                            }
                        }
                    }

                    // some findings only count as unsafe when the server setting asks for it
                    final boolean isNotSafe = isDebug || isDebug2 || isMockLocation
                            || ((isRoot || isSuDaemonRunning) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false))
                            || (isDevMode && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode", true))
                            || (isAdbRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning", false))
                            || (findEmulator && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator", true))
                            || (isInVirtualApk && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk", false))
                            || (isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall", false))
                            || (isHadOtherAppSoInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo", true))
                            || (isHadOtherAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo", false))
                            || (IsBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo", true))
                            || (IsTheNewBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo", true))
                            || (isX86 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86", true))
                            || (isNoSIM && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM", false))
                            || (isHadFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp", false))
                            || (isBlackFakeLocationApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp", true))
                            || isXposedExist || isSignatureNoMatched;

                    // The marker in MainManagerActivity is written before the outcome branches, so
                    // it holds the same fixed value whether or not this check found anything.
                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_THE_HACKER";
                    // Safe path: the findings are logged at info level, onOK is handed to
                    // publishProgress, and the task returns false.
                    if (!isNotSafe) {
                        LogEx.i(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime
                                , "检测结果=", isNotSafe, mDebugInfo);
                        publishProgress(onOK);
                        return false;
                    }
                    // The enforcement gate is read from the main server only. Unless
                    // NoRunInUnSafeEnv (defaulting to BuildConfig.IS_DEV_FOR_JLB) or
                    // NoRunInUnSafeEnvAndNoRooted is on, an unsafe result is only logged, the
                    // caller still proceeds, and the task returns true.
                    if (!CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB) && !CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted")) {
                        LogEx.d(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime
                                , "检测结果=", isNotSafe, mDebugInfo);
                        publishProgress(onOK);
                        return true;
                    }
                    // Enforcement is on from here, so the findings are logged at warning level.
                    LogEx.w(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime
                            , "检测结果=", isNotSafe, mDebugInfo);
                    // The dialog needs a live activity window. isDestroyed exists only from API
                    // 17, so on older systems only isFinishing is tested.
                    if (!context.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !context.isDestroyed())) {
                        // If a file with this exact fixed name exists in the root of external
                        // storage, the device proceeds as a test device and no dialog is shown.
                        if (new File(Environment.getExternalStorageDirectory(), "!Ye6c692e7f873135fddf602c60f64a3ec6").exists()) {
                            LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                            publishProgress(onOK);
                            return true;
                        }
                        // The message starts with the translated tip, using the string resource as
                        // fallback, and then adds optional lines for the package to uninstall and
                        // for turning developer mode off.
                        final StringBuilder message = new StringBuilder();
                        message.append(VSfaI18N.getResText("NoRunInUnSafeEnvTips", TextUtils.getString(R.string.h1268)));
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName)) {
                            message.append("\n\n");
                            message.append(TextUtils.getString(R.string.info_need_uninstall));
                            message.append(mInstalledVirtualApkName);
                            message.append("\n");
                        }
                        // Developer mode adds its own line here and, below, an extra button that
                        // leads to developer settings.
                        if (isDevMode) {
                            message.append("\n\n");
                            message.append(TextUtils.getString(R.string.info_need_close_dev_mode));
                            message.append("\n");
                        }
                        LogEx.w(TAG, "弹窗提示=", message);
                        // Watchdog for the blocking dialog: unless a button removes it in time, it
                        // closes the app through WebApiLogout.closeNow.
                        final Runnable fixNoDialogError = () -> {
                            LogEx.e(TAG, "检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                            WebApiLogout.closeNow(context);
                        };
                        Runnable showDialog = () -> {
                            // The delay is 60000 ms, so the watchdog fires one minute after the
                            // dialog is posted if no button has been pressed. It is posted on the
                            // activity's decor view, and the buttons remove it from that same
                            // view.
                            context.getWindow().getDecorView().postDelayed(fixNoDialogError, 60000L);
                            // The dialog can't be cancelled and every button ends in logout, so
                            // there is no path from here back to onOK.
                            MessageUtils.showDialogSafely(new AlertDialog.Builder(context)
                                    .setTitle(TextUtils.getString(R.string.j1027))
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        // Reaching onCancel is handled like the watchdog and
                                        // closes the app at once.
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            LogEx.e(TAG, "检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!");
                                            WebApiLogout.closeNow(context);
                                        }
                                    })
                                    .setNegativeButton(isDevMode ? TextUtils.getString(R.string.label_close_dev_mode) : null,
                                            isDevMode ? new OnNoRepeatDialogClickListener() {
                                                @Override
                                                protected void onClickEx(DialogInterface dialog, int which) {
                                                    // removeCallbacks returns whether the watchdog was
                                                    // still pending, and that boolean is only logged.
                                                    // Developer settings then open before the
                                                    // logout-cancel call.
                                                    LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者",
                                                            context.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                    AntiFraudHelper.openDeveloperSettings(context);
                                                    WebApiLogout.executGetCancel(context, true);
                                                }
                                            } : null)
                                    .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int which) {
                                            // Removes the watchdog and calls executGetCancel with
                                            // true, the same exit as the developer-mode button but
                                            // without opening settings.
                                            LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定",
                                                    context.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                            WebApiLogout.executGetCancel(context, true);
                                        }
                                    })
                                    .create());
                        };
                        // The dialog is built only when showDialog runs after being handed to
                        // publishProgress, and the task returns true either way.
                        publishProgress(showDialog);
                        return true;
                    }
                    // The activity is already finishing or destroyed, so neither onOK nor a dialog
                    // is handed on and the caller's follow-up never runs for this call.
                    LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                    return true;
                } catch (Exception e) {
                    // Any exception thrown by the checks ends here: it is logged and false is
                    // returned without onOK being handed on.
                    LogEx.e(TAG, e);
                    return false;
                }
            }

        }.execute();
    }

    /**
     * Returns one string of mock-location candidates, or an empty string when none are found.
     * Marked lines from VSfaPushManager.getAppList come first, each followed by a backtick. Then
     * every package holding ACCESS_MOCK_LOCATION is passed with the builder to
     * getSignatureMd5AndExcludeWhiteList, and a caret follows each call that returns true. The
     * builder is returned even after an exception, so partial results are kept.
     */
    @NonNull
    public static String getMockLocationAppList(PackageManager packageManager) {
        StringBuilder fakeLocationAppInfo = new StringBuilder();
        try {
            String cloudPkgs = VSfaPushManager.getAppList();
            // The cloud list has one entry per line and only lines containing the 模拟定位 marker are
            // kept. Example: three lines with one marked give that single line plus a backtick.
            for (String pkgInfo : cloudPkgs.split("\n")) {
                if (pkgInfo.contains("模拟定位")) {
                    fakeLocationAppInfo.append(pkgInfo).append("`");
                }
            }
            // The query form depends on the API level: PackageInfoFlags from 33,
            // GET_SIGNING_CERTIFICATES from 28 and GET_SIGNATURES from 18. Below API 18 only the
            // cloud list is used.
            if (Build.VERSION.SDK_INT >= 33) {
                for (PackageInfo p : packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS))) {
                    if (VSfaPushManager.getSignatureMd5AndExcludeWhiteList(packageManager, p, fakeLocationAppInfo))
                        fakeLocationAppInfo.append("^");
                }
            } else if (Build.VERSION.SDK_INT >= 28) {
                for (PackageInfo p : packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS)) {
                    if (VSfaPushManager.getSignatureMd5AndExcludeWhiteList(packageManager, p, fakeLocationAppInfo))
                        fakeLocationAppInfo.append("^");
                }
            } else if (Build.VERSION.SDK_INT >= 18) {
                for (PackageInfo p : packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES)) {
                    if (VSfaPushManager.getSignatureMd5AndExcludeWhiteList(packageManager, p, fakeLocationAppInfo))
                        fakeLocationAppInfo.append("^");
                }
            }
            if (fakeLocationAppInfo.length() > 0) {
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", fakeLocationAppInfo);
            }
        } catch (Exception e) {
            LogEx.e(TAG, "获取具有敏感权限的APP", e);
        }
        return fakeLocationAppInfo.toString();
    }

    /**
     * Lower-cases the list with Locale.ROOT so the result doesn't depend on the device language.
     * It then removes the |模拟定位! marker, which contains the built-in keywords 模拟 and 定位 and would
     * otherwise match every marked entry. Only the list is lower-cased, so a server keyword
     * matches only when it is written in lower case.
     */
    private static boolean matchesBlackListKeyword(String fakeLocationAppList) {
        fakeLocationAppList = fakeLocationAppList.toLowerCase(Locale.ROOT).replace("|模拟定位!", "");
        // Both getters build a new list on every call, so adding the package list here doesn't
        // change what later calls return.
        List<String> blackKeyWordList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList();
        blackKeyWordList.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
        for (String blackKeyWord : blackKeyWordList) {
            // Blank entries are skipped because an empty keyword is contained in every string.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(blackKeyWord)) continue;
            // Substring test, first hit wins. Example: a label containing FakeGPS becomes fakegps
            // after lower-casing and hits the keyword fake.
            if (fakeLocationAppList.contains(blackKeyWord)) {
                LogEx.w(TAG, "检测到安装了黑名单模拟位置的APP=", fakeLocationAppList, "命中关键字=", blackKeyWord);
                return true;
            }
        }
        return false;
    }


    /**
     * Only the package name is tested, and it must match exactly. The label is used only in the
     * log line.
     */
    private static boolean isBlackPackage(String s, CharSequence charSequence) {
        boolean isBlackPackage = false;
        if (checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList().contains(s)) {
            isBlackPackage = true;
            LogEx.w(TAG, "检测到包名是模拟位置黑名单APP=", s, charSequence);
        }
        return isBlackPackage;
    }

    /**
     * The fixed keywords are tested as substrings of the lower-cased app list, and the main
     * server's keyword list is tested after them.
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
        // Server keywords are appended to this call's new list only.
        blackKeyWordList.addAll(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList"));
        return blackKeyWordList;
    }

    /**
     * Puts the server list first and the built-in package names after it, in a fresh mutable list
     * on every call. Duplicates are allowed, and runSecurityCheck removes them with its HashSet
     * step.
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
     * Returns the package that installed this app, or null when the platform doesn't know it or
     * the lookup throws. getSystemBuildPropInfo writes the result into its Installer field.
     */
    public static String getInstallerPackageName(Context context) {
        String installerPackageName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            // getInstallSourceInfo exists from API 30 and can throw NameNotFoundException, which
            // the catch turns into null. Older versions use getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= 30) {
                installerPackageName = packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                installerPackageName = packageManager.getInstallerPackageName(packageName);
            }
        } catch (Exception e) {
            LogEx.w(TAG, e);
        }
        return installerPackageName;
    }

    /**
     * Serializes this app's ApplicationInfo to JSON and compares its data, code and process fields
     * with where this package is expected to live. Each field that doesn't fit is appended as
     * key:value|, so an empty result means every checked field fit. Any exception also returns an
     * empty string.
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getOtherApplicationInfo(Context context) {
        try {
            StringBuilder sb = new StringBuilder();
            // The JSON form lets fields be looked up by name. A field missing from the JSON is
            // skipped by the helpers.
            JSONObject applicationInfo = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));
            // Up to API 22 the data dir is expected under /data/data/ and
            // credentialProtectedDataDir isn't checked. Later versions expect /data/user/0/, and
            // the pattern also accepts other user numbers.
            if (Build.VERSION.SDK_INT <= 22) {
                getOtherApplicationInfo_CheckIt(sb, applicationInfo, "/data/data/" , null, "dataDir");
            } else {
                getOtherApplicationInfo_CheckIt(sb, applicationInfo, "/data/user/0/", Pattern.compile("/data/user/\\d+/"), "dataDir", "credentialProtectedDataDir");
            }
            // Device-protected storage gets the same treatment for any user number.
            getOtherApplicationInfo_CheckIt(sb, applicationInfo, "/data/user_de/0/", Pattern.compile("/data/user_de/\\d+/"), "deviceProtectedDataDir");
            // From API 30 code paths include a random folder, so they go to the SDK30 helper and
            // nativeLibraryDir is no longer checked. Before that, every code path must start with
            // /data/app/ plus the package, and /mnt/asec/ is accepted in place of /data/app/.
            if (Build.VERSION.SDK_INT >= 30) {
                getOtherApplicationInfo_CheckDataAPP_SDK30(sb, applicationInfo, "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            } else {
                getOtherApplicationInfo_CheckIt(sb, applicationInfo, "/data/app/", Pattern.compile("/mnt/asec/"), "nativeLibraryDir", "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }
            // An empty prefix means processName, taskAffinity and packageName must themselves
            // start with the package name, so a process suffix such as :push still passes.
            getOtherApplicationInfo_CheckIt(sb, applicationInfo, "", null, "processName", "taskAffinity", "packageName");
            return sb.toString();
        } catch (Exception e) {
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
            return "";
        }
    }

    /**
     * Accepts a value that starts with /data/app/ plus the package and a dash, or whose fifth
     * slash-separated part starts with the package and a dash. Any other value is recorded as
     * key:value|, and blank values are only logged.
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder sb, JSONObject applicationInfo, String... keys) {
        for (String key : keys) {
            if (applicationInfo.has(key)) {
                String value = applicationInfo.optString(key);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, value, applicationInfo.toString());
                    continue;
                }
                if (value.startsWith("/data/app/com.example.fieldsales-")) {
                } else {
                    // Example: /data/app/~~abc==/com.example.fieldsales-x/base.apk splits into '',
                    // data, app, ~~abc==, com.example.fieldsales-x and base.apk, so index 4 is the
                    // package folder behind the random one.
                    String[] split = value.split("\\/");
                    // A path with fewer than five parts skips the index test, and the value is
                    // recorded.
                    if (split.length >= 5 && split[4].startsWith("com.example.fieldsales-")) {
                    } else {
                        sb.append(key).append(':').append(value).append('|');
                    }
                }
            }
        }
    }

    /**
     * Compares each key's value with appDirPath plus the package name; blank values are only
     * logged. When a pattern is given, its first match is replaced by appDirPath and the value is
     * compared again, so the same app under another user number or storage location passes.
     */
    private static void getOtherApplicationInfo_CheckIt(StringBuilder sb, JSONObject applicationInfo, @NonNull String appDirPath, @Nullable Pattern userID, String... keys) {
        String correctPathPrefix = TextUtils.valueOfNoNull(appDirPath) + "com.example.fieldsales";
        for (String key : keys) {
            if (applicationInfo.has(key)) {
                String value = applicationInfo.optString(key);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, value, applicationInfo.toString());
                } else if (!value.startsWith(correctPathPrefix)) {
                    if (null != userID) {
                        // Example: with /data/user/0/ and the pattern /data/user/\d+/, the value
                        // /data/user/10/com.example.fieldsales becomes
                        // /data/user/0/com.example.fieldsales and is skipped.
                        // /data/user/0/other.app still doesn't fit and is recorded as
                        // dataDir:/data/user/0/other.app|.
                        String replace = userID.matcher(value).replaceFirst(appDirPath);
                        if (replace.startsWith(correctPathPrefix)) {
                            LogEx.w(TAG, "检测到系统级分身路径,已忽略", "key=", key, value);
                            continue;
                        }
                    }
                    sb.append(key).append(':').append(value).append('|');
                }
            }
        }
    }

    /**
     * Reads this process's memory map and lists each native library loaded from app, data,
     * external or temp storage that doesn't belong to this package, as package, a tab, the maps
     * line and a newline. An empty string means nothing was found. Any exception returns its own
     * text instead, which callers count as a finding.
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String readProcMapsSoInfo() {
        try {
            BufferedReader in = new BufferedReader(new FileReader("/proc/self/maps"));
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                while (null != (line = in.readLine())) {

                    // Only lines whose path ends in .so are considered, so other mapped files and
                    // anonymous regions are skipped.
                    if (line.endsWith(".so")) {
                        // The prefixes cover installed app code, app data, legacy secure
                        // containers, per-user data, external storage and the shell temp
                        // directory. System library paths contain none of them and are skipped.
                        if ((line.contains("/data/app/") || line.contains("/data/data/") || line.contains("/mnt/asec/") || line.contains("/data/user") || line.contains("/storage/emulated/") || line.contains("/sdcard/") || line.contains("/data/local/tmp"))) {
                            // The first slash in a maps line starts the path. The offset is the
                            // length of /data/app/ when that text appears and the length of
                            // /data/data/ otherwise. Example: a line with
                            // /data/app/~~Ab==/com.x-1/lib/arm64/libz.so gives ~~Ab== as the
                            // segment.
                            int startIndex = line.indexOf("/") + (line.contains("/data/app/") ? "/data/app/".length() : "/data/data/".length());
                            // If no slash follows, endIndex is -1 and substring throws, and the
                            // outer catch returns the exception text.
                            int endIndex = line.indexOf("/", startIndex);
                            String packageName = line.substring(startIndex, endIndex);
                            if (Build.VERSION.SDK_INT >= 30) {
                                // newer systems put a random "~~...==" folder before the package folder
                                if (packageName.startsWith("~~") && packageName.endsWith("==")) {
                                    // Steps past the random folder, so in the example above the
                                    // segment becomes com.x-1.
                                    startIndex = line.indexOf("/", endIndex) + 1;
                                    endIndex = line.indexOf("/", startIndex);
                                    packageName = line.substring(startIndex, endIndex);
                                }
                            }
                            // Libraries from this app's own package and the WebView library are
                            // not recorded.
                            if (packageName.startsWith("com.example.fieldsales") || line.contains("libwebviewchromium.so"))
                                continue;
                            // Each maps line is a separate mapping, so a library mapped several
                            // times appears several times.
                            sb.append(packageName).append('\t').append(line).append('\n');
                        }
                    }
                }
                return sb.toString();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Builds one '|'-separated label=value string of system properties, developer settings,
     * installer, device admins, proxies and build fields. runSecurityCheck logs the whole string
     * and also tests fixed substrings in it, such as debuggable=1, mock.location=1, ADB=1 and
     * NOT_READY. Labels and value formats here must not change without updating those tests.
     */
    public static String getSystemBuildPropInfo() {
        // init.svc values report service state; running becomes su_daemon=running or adbd=running.
        String debuggable = SystemPropertiesProxy.get("ro.debuggable");
        String suDaemon = SystemPropertiesProxy.get("init.svc.su_daemon");
        String adbd = SystemPropertiesProxy.get("init.svc.adbd");

        StringBuilder s = new StringBuilder();
        s.append("|debuggable=").append(debuggable);
        s.append("|su_daemon=").append(suDaemon);
        s.append("|adbd=").append(adbd);

        // This context from ActivityTracker serves the settings, device policy and connectivity
        // lookups.
        Context _context = ActivityTracker.requireContext();
        try {
            ContentResolver contentResolver = _context.getContentResolver();
            // allow_mock is the read-only property, while mock.location is the 0 or 1 setting
            // value. runSecurityCheck tests only the setting value.
            s.append("|allow_mock=").append(SystemPropertiesProxy.get("ro.allow.mock.location")).append("|mock.location=")
                    .append(getSystemBuildPropInfo_getSysSetting(contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION));
            // adb_wifi_enabled is looked up by its plain name. Where the setting doesn't exist,
            // the helper writes 0.
            s.append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, Settings.Global.ADB_ENABLED));
            s.append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, "adb_wifi_enabled"));
            s.append("|开发者模式=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
            s.append("|Installer=").append(getInstallerPackageName(VSfaApplication.getInstance()));
            // Active device admins are listed as short component names followed by semicolons, and
            // with none the Admins label stays empty. An exception in this block drops the rest of
            // the block but not the fields appended below it.
            DevicePolicyManager mgr = (DevicePolicyManager) _context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            List<ComponentName> componentNames = mgr.getActiveAdmins();
            s.append("|Admins=");
            if (componentNames != null && !componentNames.isEmpty()) {
                for (ComponentName componentName : componentNames) {
                    s.append(componentName.toShortString()).append(';');
                }
            }
        } catch (Exception e) {
            LogEx.e(TAG, "开发者模式", e);
        }

        // Global HTTP proxy properties are written as host:port, even when both are empty.
        s.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost")).append(":").append(SystemPropertiesProxy.get("http.proxyPort"));
        getSystemBuildPropInfo_addWiFiProxyInfo(_context, s);
        // CPU architecture, fingerprint, SIM state and device build fields follow. The x86 and
        // NOT_READY tests in runSecurityCheck read these values.
        s.append("|arch=").append(SystemPropertiesProxy.get("ro.arch"))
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
            .append("|HOST=").append(Build.HOST);
        return s.toString();
    }

    /**
     * From API 23, adds the active network's proxy in one of these forms: |wifi= with nothing when
     * there are no link properties, an empty |wifi.proxy= when there is no proxy, or host:port. A
     * set PAC URL is added after @, and the exclusion list is added as JSON after ~ when its first
     * entry isn't blank. The label says wifi, but the data comes from whichever network is active.
     */
    private static void getSystemBuildPropInfo_addWiFiProxyInfo(Context _context, StringBuilder s) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ConnectivityManager systemService = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetwork returns null when no network is active, and getLinkProperties
                // then returns null, which the next test handles.
                LinkProperties linkProperties = systemService.getLinkProperties(systemService.getActiveNetwork());
                if (linkProperties == null) {
                    s.append("|wifi=");
                    return;
                }
                ProxyInfo httpProxy = linkProperties.getHttpProxy();
                if (httpProxy == null) {
                    s.append("|wifi.proxy=");
                    return;
                }
                String proxyHost = httpProxy.getHost();
                int proxyPort = httpProxy.getPort();
                s.append("|wifi.proxy=").append(proxyHost).append(":").append(proxyPort);
                Uri pacFileUrl = httpProxy.getPacFileUrl();
                if (pacFileUrl != null) {
                    s.append("@").append(pacFileUrl);
                }
                String[] directProxy = httpProxy.getExclusionList();
                if (directProxy.length > 0 && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(directProxy[0])) {
                    s.append("~").append(JsonUtils.toJson(directProxy));
                }
            } catch (Exception e) {
                LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", e);
            }
        }
    }

    /**
     * Returns 1 only when the setting equals exactly 1. Settings.Global is checked first from API
     * 17, then Settings.Secure. A missing key or a SecurityException in either table falls
     * through, so the result ends as 0. Example: a key absent from Global throws
     * SettingNotFoundException there and the Secure value decides, and a stored value of 2 gives
     * 0.
     */
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver contentResolver, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                if (1 == Settings.Global.getInt(contentResolver, key))
                    return 1;
            } catch (Settings.SettingNotFoundException | SecurityException ignored) {
            }
        }
        try {
            if (1 == Settings.Secure.getInt(contentResolver, key)) return 1;
        } catch (Settings.SettingNotFoundException | SecurityException ignored) {
        }
        return 0;
    }

    /**
     * Opens developer settings. If no activity handles that intent, it opens the main settings and
     * shows a toast on how to enable developer options. If that fails too, a toast asks the user
     * to go there by hand. Only ActivityNotFoundException leads to the fallback; other exceptions
     * from the first start propagate.
     */
    public static void openDeveloperSettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));

        } catch (ActivityNotFoundException e1) {
            try {
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                Toast.makeText(context, "请前往：设置 → 关于手机 → 连续点击「版本号」", Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                Toast.makeText(context, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reports one analytics event whose single field is the signature value, then S or U, then the
     * package name and then the label, joined by '|'. S is used when the app carries FLAG_SYSTEM.
     * pkgInfo.applicationInfo must be non-null because its flags and label are read directly.
     */
    public static void reportFakeLocationApp(PackageManager packageManager, PackageInfo pkgInfo) {
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("FakeLocAppInfo_16467", String.format("%s|%s|%s|%s", VSfaPushManager.getSignatureMd5AndOrg(pkgInfo), (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U", pkgInfo.packageName, pkgInfo.applicationInfo.loadLabel(packageManager)));
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", eventData);
    }

    /**
     * On some calls, starts a low-priority thread that reads today's log file and closes the whole
     * app when a line contains one of two keywords but not ZSTD. Only the first line containing
     * either keyword is acted on, because both branches end the loop.
     */
    public static void checkDailyLogForTampering() {
        try {
            // Runs only when the random value from RandomUtils is even; otherwise this call does
            // nothing.
            if (RandomUtils.getRandomIntRange(3, 1) % 2 == 0) {
                Thread thread = new Thread(() -> {
                    try {
                        LogEx.i(TAG, "fafeng2");
                        String currentDateTime = InnerClock.getCurrentDateTime("yyyyMMdd");
                        // Both dates are yyyyMMdd numbers, so Math.max picks the later day when
                        // the inner clock and the device clock disagree.
                        int logDate = Math.max(Utils.obj2int(currentDateTime), Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date())));
                        String dataFileName = logDate + ".log";
                        // The file lives in the app's private log directory. If it is missing,
                        // FileReader throws and the thread only logs the exception.
                        File file = new File(VSfaApplication.getInstance().getDir("log", Context.MODE_PRIVATE), dataFileName);
                        BufferedReader reader = new BufferedReader(new FileReader(file));
                        try {
                            // The two keywords are produced by decompressing embedded encoded data
                            // through ZstdHelper, once per scan.
                            String firstKeyword = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi", Base64.NO_WRAP), String.class));
                            String secondKeyword = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==", Base64.NO_WRAP), String.class));
                            String line;
                            while (null != (line = reader.readLine())) {
                                if (line.contains(firstKeyword) || line.contains(secondKeyword)) {
                                    // A matching line that also contains ZSTD stops the scan
                                    // without closing the app.
                                    if (line.contains("ZSTD")) {
                                        break;
                                    } else {
                                        LogEx.i(TAG, "fafeng3", !line.contains(firstKeyword) ? secondKeyword : firstKeyword);
                                        // The matching keyword is logged first, then
                                        // finishWholeApp ends the app.
                                        BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                                        break;
                                    }
                                }
                            }
                        } finally {
                            reader.close();
                        }
                    } catch (Exception e) {
                        LogEx.e(TAG, e);
                    }
                });
                // Minimum priority keeps the scan from competing with foreground work. The thread
                // isn't joined, so this method returns at once.
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * Does nothing when clean is odd or when a random value from RandomUtils is divisible by 4.
     * Otherwise it walks the default SharedPreferences: keys of one character followed by digits
     * are overwritten with boolean false, and keys matching the second pattern get their value's
     * string form with the key appended. All changes go through one editor, and apply writes them
     * asynchronously.
     */
    public static void cleanUpSuspiciousPreferences(int clean) {
        try {
            if (clean % 2 != 0 || RandomUtils.getRandomIntRange(9, 1) % 4 == 0) return;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(VSfaApplication.getInstance());
            Map<String, ?> map = sp.getAll();
            SharedPreferences.Editor e = sp.edit();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                // matches needs the whole key to fit, so a12 qualifies but ab12 doesn't.
                // putBoolean replaces the stored value whatever its former type.
                if (entry.getKey().matches(".\\d+")) {
                    LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                    e.putBoolean(entry.getKey(), false);
                } else if (entry.getKey().matches("(.\\d+)|(.[3,])")) {
                    LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                    // Example: the value x under the key 'a,' becomes the string 'xa,'.
                    e.putString(entry.getKey(), TextUtils.valueOfNoNull(entry.getValue()) + entry.getKey());
                }
            }
            e.apply();
        } catch (Exception e) {
            LogEx.e(TAG, "", e);
        }
    }


}
