/*
 * Runs a series of device-environment checks on a background task and decides, partly through
 * server-side CM01 switches, whether the current session may go on. checkSafeEnvironment is the
 * entry point. It throttles calls from screens other than LoginActivity and collects evidence from
 * the static helpers below into a DebugInfoBuilder. It may start an upload of a diagnostic
 * archive, then either runs the caller's listener or shows a blocking dialog that ends the
 * session. The helpers return pipe- or newline-delimited strings built from system properties,
 * settings, /proc/self/maps and ApplicationInfo paths, which the main check tests by substring or
 * emptiness. Shared state is the static throttle timestamp, the static upload flag and
 * VirtualApkCheckUtil's singleton package list, which every check merges into. The remaining
 * methods report a package to analytics, open developer settings, scan the day's log at random and
 * rewrite some default preferences at random.
 */
package net.fentalio.vsfa.v010v.login;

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
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.WebApiLogout;

import org.json.JSONObject;

/**
 * Every member is static; the class keeps no per-instance state and is used only through its
 * static methods.
 */
public class UnsafeEnvChecker {
    private static final String TAG = "AntiFraud";

    /**
     * Elapsed-realtime milliseconds at which the last throttled check started. It starts at 0, so
     * the first non-login call runs unless the device booted less than 5 seconds ago. It is
     * written only when a check actually starts.
     */
    private static long mLastCheckAsyncTime = 0;
    /**
     * The listener is the caller's continuation. Every early exit runs it synchronously on the
     * calling thread, and the background task hands it to publishProgress when the device is
     * judged safe, when enforcement is off, or when a test device is found. It is not run when the
     * blocking dialog is shown, when the activity is finishing, or when the check throws. The
     * listener must be non-null because several paths call run() on it directly.
     */
    public static void checkSafeEnvironment(final Activity activityContext, final Runnable onCheckUnSafeEnvironmentFinishedListener) {
        // Compares exact class names, so a subclass of LoginActivity is treated as a non-login
        // screen and is throttled.
        boolean isLoginActivity = activityContext.getClass().getName().equals(LoginActivity.class.getName());
        if (!isLoginActivity) //如果是登陆页面,总是可以检测,不限制调用频率!
        {
            // Example: the last check started at 100000 ms and now is 103500 ms, so the span is
            // 3500, below 5000, and this call is skipped. The same call at 105000 ms or later
            // would run.
            long TimeSpan = SystemClock.elapsedRealtime() - mLastCheckAsyncTime;
            if (TimeSpan < 5000) {//如果在页面中切换跳转,则需要限制调用频率,5秒钟内只能调用一次
                LogEx.w(TAG, "监测到调用频率过高,直接忽略本次调用!", TimeSpan);
                // Running the listener here lets the caller continue as if the environment had
                // passed, so a skipped check never blocks navigation.
                onCheckUnSafeEnvironmentFinishedListener.run();
                return;
            }
        }
        //非登录页面的检测可由CM01的设置关闭
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin")
                && !isLoginActivity) {
            // Reached only for non-login screens while the main-server switch is on.
            // mLastCheckAsyncTime is left untouched here, so the throttle window is not extended
            // by disabled calls.
            LogEx.w(TAG, "其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
            onCheckUnSafeEnvironmentFinishedListener.run();
            return;
        }
        LogEx.i(TAG, "检测中",activityContext.getClass().getSimpleName());
        final long startTime = SystemClock.elapsedRealtime();
        // The timestamp is set when the check starts, not when it finishes, so the 5-second window
        // counts from the start of the previous run.
        mLastCheckAsyncTime = startTime;
        // The anonymous task does all checks in doInBackground_ProcessIt. publishProgress here
        // carries Runnables, either the caller's listener or the dialog setup, rather than
        // progress values.
        new ParallelAsyncTask4CpuWithDialog(activityContext, TextUtils.getString(R.string.h1309)){
            @NonNull
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
            // Label of the last installed package found in the virtual-package list, or null if
            // none was found. When non-blank it is appended to the dialog text as the app to
            // uninstall.
            private String mInstalledVirtualApkName;
            @Override
            protected Boolean doInBackground_ProcessIt() {
                try {
                    // A positive result here makes isNotSafe true unconditionally further down; no
                    // CM01 switch can override it.
                    boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    mDebugInfo.append("isDebug=",isDebug,"|");
                    if(isDebug) {
                        LogEx.w(TAG,"isDebug=", isDebug);
                    }
                    // Root alone is enforced only when the NoRunInUnSafeEnvAndNoRooted switch is
                    // on, but it always triggers the diagnostic upload.
                    boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=",isRoot,"|");
                    if(isRoot) {
                        LogEx.w(TAG, "isRoot=", isRoot);
                    }
                    // StrS is a single "|key=value" string. Every flag below is a plain substring
                    // test on it, so a key matches wherever it appears. Example:
                    // "|debuggable=1|su_daemon=" sets isDebug2 and leaves isSuDaemonRunning false.
                    String StrS = UnsafeEnvChecker.getSystemBuildPropInfo();
                    mDebugInfo.append("systemBuildPropInfo=",StrS,"|");
                    // Matches only the ro.debuggable entry, because no other key in the string
                    // ends in "debuggable".
                    boolean isDebug2 = StrS.contains("debuggable=1");
                    if(isDebug2) {
                        LogEx.w(TAG, "isDebug2=", isDebug2);
                    }
                    // Tests the mock_location setting value, which getSystemBuildPropInfo writes
                    // as 0 or 1. The separate "allow_mock=" entry cannot match this pattern.
                    boolean isMockLocation = StrS.contains("mock.location=1");
                    if(isMockLocation) {
                        LogEx.w(TAG, "isMockLocation=", isMockLocation);
                    }
                    boolean isSuDaemonRunning = StrS.contains("su_daemon=running");
                    if(isSuDaemonRunning) {
                        LogEx.w(TAG, "isSuDaemonRunning=", isSuDaemonRunning);
                    }

                    // Any one of three sources sets the flag: the adbd service property reading
                    // "running", or the adb_enabled or adb_wifi_enabled setting equal to 1.
                    boolean isAdbRunning = StrS.contains("adbd=running")
                            || StrS.contains("ADB=1")
                            || StrS.contains("WIFI_ADB=1");
                    if(isAdbRunning) {
                        LogEx.w(TAG, "isAdbRunning=", isAdbRunning);
                    }
                    // The key is the literal Chinese label that getSystemBuildPropInfo writes for
                    // the development_settings_enabled setting, so both places must use the same
                    // text.
                    boolean isDevMode = StrS.contains("开发者模式=1");
                    if(isDevMode) {
                        LogEx.w(TAG, "isDevMode=", isDevMode);
                    }
                    // The whole string is upper-cased first, so "x86" anywhere counts:
                    // architecture properties, ABI lists, fingerprints or even a model or host
                    // name.
                    boolean isX86 = StrS.toUpperCase().contains("X86");
                    if(isX86) {
                        LogEx.w(TAG,"检测到X86标识!大概率是模拟器!");
                    }
                    // Any "NOT_READY" substring counts, for example from gsm.sim.state. A
                    // multi-slot value such as "NOT_READY,READY" also matches.
                    boolean isNoSIM = StrS.contains("NOT_READY");
                    if(isNoSIM) {
                        LogEx.w(TAG,"居然没有SIM卡?应该是模拟器吧?");
                    }
                    // The callback flattens each finding before recording it: line breaks become
                    // spaces, " = " becomes "=", and the "Test start " prefix is dropped. The
                    // entry stays on one debug line.
                    boolean isEmulatorFinded = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(),
                        findInfo -> mDebugInfo.append("findEmulator=",findInfo.replaceAll("[\r\n]+"," ")
                                .replace(" = ","=")
                                .replace("Test start ",""),"|"));
                    mDebugInfo.append("findEmulatorResult=", isEmulatorFinded, "|");
                    if(isEmulatorFinded) {
                        LogEx.w(TAG, "findEmulator=", isEmulatorFinded);
                    }
                    //将黑名单加入虚拟APK的检测
                    {
                        // The singleton list outlives a single check, so every run re-adds the
                        // same three sources. The HashSet round-trip below removes the duplicates,
                        // which leaves the list in HashSet iteration order rather than insertion
                        // order.
                        VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                        VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(getBlackPackageList());
                        VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));
                        HashSet hset = new HashSet(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                        VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                        VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(hset);
                    }
                    // The probe string is a fixed literal followed by the current process name.
                    // The library's answer is a type string, and any non-blank value counts as
                    // running inside a virtual container.
                    String findVA = "JLBCheXiaoAiBaiDuNoAiSR" + SecurityCheckUtil.getSingleInstance().getCurrentProcessName();
                    String inVirtualApkType = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(),
                            findVA, null);
                    mDebugInfo.append("inVirtualApkType=", inVirtualApkType,"|");
                    boolean inVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(inVirtualApkType);
                    if(inVirtualApk) {
                        LogEx.w(TAG,"inVirtualApkType=", inVirtualApkType);
                    }
                    PackageManager pm = VSfaApplication.getInstance().getPackageManager();
                    boolean isHadFakeLocationAppInstalled = false;
                    boolean isHadBlackFakeLocationAppInstalled = false;
                    {
                        // Non-blank output means at least one installed app is listed as holding
                        // mock-location permission. Only then is the keyword blacklist consulted,
                        // so isHadBlackFakeLocationAppInstalled can become true here only when the
                        // first flag is already true.
                        String appListHadFakeLocationPermission = getMockLocationAppList(pm);
                        isHadFakeLocationAppInstalled = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(appListHadFakeLocationPermission);
                        if (isHadFakeLocationAppInstalled) {
                            LogEx.w(TAG, "isHadFakeLocationAppInstalled=", appListHadFakeLocationPermission);
                            isHadBlackFakeLocationAppInstalled = checkBlackKeywordFakeLocationApp(appListHadFakeLocationPermission);
                        }
                    }
                    boolean isHadVirtualApkInstall = false;
                    // Probes every package in the merged list. getApplicationInfo throws
                    // NameNotFoundException for packages that are not installed, and the catch
                    // below simply moves on, so only installed packages reach the body.
                    for (String virtualApk : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                        try {
                            ApplicationInfo pmInfo = pm.getApplicationInfo(virtualApk, PackageManager.GET_META_DATA);
                            final CharSequence packageLabel = pmInfo.loadLabel(pm);
                            LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk=", inVirtualApk, virtualApk, packageLabel);
                            // The assignment inside the append sets isHadVirtualApkInstall for the
                            // first installed match and keeps it true. The label also overwrites
                            // mInstalledVirtualApkName, so the last installed match is the one
                            // named in the dialog.
                            mDebugInfo.append("isHadVirtualApkInstall=", isHadVirtualApkInstall = true, "|","黑名单APP=",packageLabel,":", virtualApk, "|");
                            mInstalledVirtualApkName = TextUtils.valueOfNoNull(packageLabel);
                            // Second chance for the mock-location flag: if the permission scan
                            // found nothing, the requested permissions of this listed package are
                            // checked by case-insensitive name, and the first hit stops the loop.
                            if (!isHadFakeLocationAppInstalled) {
                                PackageInfo pmPermissionInfo = pm.getPackageInfo(virtualApk, PackageManager.GET_PERMISSIONS);
                                String[] requestedPermissions = pmPermissionInfo.requestedPermissions;
                                if (requestedPermissions != null && requestedPermissions.length > 0) {
                                    for (String aPermission : requestedPermissions) {
                                        if(Manifest.permission.ACCESS_MOCK_LOCATION.equalsIgnoreCase(aPermission))
                                        {
                                            mDebugInfo.append("!复检到虚拟定位权限!","|");
                                            isHadFakeLocationAppInstalled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Once one package hits the package-name blacklist, later packages
                            // skip this check.
                            if(!isHadBlackFakeLocationAppInstalled)
                            {
                                isHadBlackFakeLocationAppInstalled = checkBlackPackageFakeLocationApp(virtualApk, packageLabel);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            // A package that is not installed is the common case and is skipped
                            // silently. Any other failure is logged, and the loop still continues
                            // with the next package.
                            continue;
                        } catch (Exception e) {
                            LogEx.e(TAG, "virtualPkgs", e);
                        }
                    }

                    //检测内存中是否有其它APP的SO信息
                    boolean isHadOtherAppSoInfo ;
                    {
                        // Non-blank output means at least one mapped .so under an app or storage
                        // path belongs to a package directory other than this app. A read failure
                        // returns the exception text, which is also non-blank and so sets this
                        // flag too.
                        String procSelfMaps =  getProcSelfMapsSoInfo();
                        isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(procSelfMaps);
                        mDebugInfo.append("isHadOtherAppSoInfo=",isHadOtherAppSoInfo,"|",
                                "procSelfMaps=",procSelfMaps,"|");
                        if(isHadOtherAppSoInfo)
                        {
                            LogEx.e(TAG, "HadOtherAppSoInfo=", procSelfMaps);
                        }
                    }
                    // Holds "field:value|" entries for ApplicationInfo fields whose paths do not
                    // start where this app's own paths should. An empty string means every checked
                    // field matched.
                    String otherApplicationInfo =  getOtherApplicationInfo(activityContext);
                    boolean isHadOtherAppInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherApplicationInfo);
                    String isHadBlackApp = "";
                    boolean isTheBlackApp = false;
                    // After the loop, isHadBlackApp holds the first listed package whose name
                    // appears in the mismatch text, or "" if none does. The assignment inside the
                    // condition records the candidate before each contains test.
                    for(String virtualApk : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                        if(otherApplicationInfo.contains(isHadBlackApp = virtualApk)) {
                            isTheBlackApp = true;
                            break;
                        } else {
                            isHadBlackApp = "";
                        }
                    }
                    mDebugInfo.append("isHadOtherAppInfo=",isHadOtherAppInfo,"|",
                            "IsBlackApp=", isTheBlackApp,"=", isHadBlackApp,"|",
                            "otherApplicationInfo=",otherApplicationInfo,"|");
                    if(isHadOtherAppInfo)
                    {
                        LogEx.e(TAG, "otherApplicationInfo=", otherApplicationInfo, "isHadOtherAppSoInfo=", isHadOtherAppSoInfo);
                    }
                    boolean isHadOtherAppInfoAndIsTheNewBlackApp = false;
                    // A mismatched path containing "/virtual/" counts as a separate signal, but
                    // only when no listed package already matched. The two flags are therefore
                    // never both true.
                    if(!isTheBlackApp && otherApplicationInfo.contains("/virtual/")) {
                        isHadOtherAppInfoAndIsTheNewBlackApp = true;
                        mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=",otherApplicationInfo,"|");
                    }
                    boolean isXposedExist = EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=",isXposedExist,"|");
                    if(isXposedExist) {
                        LogEx.w(TAG, "isXposedExist=", isXposedExist);
                    }
                    // Takes the MD5 of the library's signature string and compares it by exact,
                    // case-sensitive equality with a fixed 32-character hex value. Any other
                    // digest, including one in lower case, sets the flag.
                    boolean isSignatureNoMatched = !"81F854E925D27F63E3F8F0F91D2C12B5".equals(
                            Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance())));
                    mDebugInfo.append("isSignatureNoMatched=",isSignatureNoMatched,"|");
                    if(isSignatureNoMatched) {
                        LogEx.w(TAG, "isSignatureNoMatched=", isSignatureNoMatched);
                    }


                    // The upload condition is not the same as isNotSafe. It ignores every CM01
                    // switch and leaves out adb, su daemon, emulator, x86, missing SIM,
                    // fake-location apps and installed virtual packages. It runs whatever the
                    // final verdict is.
                    if (isDebug || isDebug2 || isMockLocation|| isRoot || isDevMode
                            || inVirtualApk || isHadOtherAppSoInfo|| isHadOtherAppInfo ||isTheBlackApp ||isHadOtherAppInfoAndIsTheNewBlackApp
                            || isXposedExist || isSignatureNoMatched) {
                        // isHadUploaded is set only inside the completion callback. It stops new
                        // uploads once one has finished, but checks that start while an upload is
                        // still pending each start their own.
                        if(!isHadUploaded)
                        { //上传反作弊日志
                            try {
                                // The archive is built asynchronously in the cache directory.
                                // Failures while starting it are only logged, so the environment
                                // verdict below never depends on the upload.
                                VSfaPushManager.getZipFileAsync(mContext, true, false, true, mContext.getCacheDir(), uplodafile -> {
                                    VSfaPushManager.UploadData(uplodafile, null, new JsonObject());
                                    isHadUploaded = true;
                                });
                            } catch (Exception ex) {
                                LogEx.e(TAG, ex);
                            }
                        }
                    }

                    // Debug, debug2, mock location, Xposed and signature mismatch always count.
                    // Every other signal counts only when its CM01 switch is on; the second
                    // argument is the default, and the second server is consulted first. Example:
                    // an emulator with no switch set uses default true and is unsafe, while adb
                    // running with no switch set uses default false and is ignored.
                    boolean isNotSafe = (isDebug || isDebug2 || isMockLocation)
                            || ((isRoot||isSuDaemonRunning) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false))
                            || (isDevMode && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode", true))
                            || (isAdbRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning", false))
                            || (isEmulatorFinded && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator", true))
                            || (inVirtualApk && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk", false))
                            || (isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall", false))

                            || (isHadOtherAppSoInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo", true))
                            || (isHadOtherAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo", false))
                            || (isTheBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo", true))
                            || (isHadOtherAppInfoAndIsTheNewBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo", true))
                            || (isX86 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86", true))
                            || (isNoSIM && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM", false))
                            || (isHadFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp", false))
                            || (isHadBlackFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp", true))

                            || isXposedExist
                            || isSignatureNoMatched
                            ;
                    // This static field receives the same fixed marker string on every completed
                    // run, safe or not, before the verdict branches.
                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_THE_HACKER";
                    if (!isNotSafe) {
                        LogEx.i(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", isNotSafe, mDebugInfo);
                        // Safe result: the listener is queued through publishProgress, and the
                        // task returns false.
                        publishProgress(onCheckUnSafeEnvironmentFinishedListener);
                        return false;
                    } else {
                        // When true, the unsafe verdict is enforced by the dialog or test-device
                        // branches below. When false, the result is only logged at debug level and
                        // the caller continues. The first key defaults to
                        // BuildConfig.IS_DEV_FOR_JLB, and the rooted switch, read from the main
                        // server, also enables enforcement.
                        final boolean DISABLE_ALL_CHECK = CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB) || CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted");
                        if (DISABLE_ALL_CHECK) {
                            LogEx.w(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", isNotSafe, mDebugInfo);
                            // isDestroyed exists only from API 17, so older devices rely on
                            // isFinishing alone.
                            boolean isFinishing = activityContext.isFinishing() || (android.os.Build.VERSION.SDK_INT >= 17 && activityContext.isDestroyed());
                            if (!isFinishing) {
                                // If a file with this fixed name exists at the root of external
                                // storage, the dialog is skipped and the caller continues. The
                                // flow for that case is at the end of this branch.
                                File debugKey = new File(Environment.getExternalStorageDirectory(), "!Ye6c692e7f873135fddf602c60f64a3ec6");
                                if (!debugKey.exists()) {

                                    final StringBuilder msg = new StringBuilder();
                                    // The message is the localized NoRunInUnSafeEnvTips text, with
                                    // R.string.h1268 as fallback. An uninstall hint naming the
                                    // found package and a developer-mode hint are appended when
                                    // each applies.
                                    msg.append(VSfaI18N.getResText("NoRunInUnSafeEnvTips", TextUtils.getString(R.string.h1268)));
                                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName)) {
                                        msg.append("\n\n");
                                        msg.append(TextUtils.getString(R.string.info_need_uninstall));
                                        msg.append(mInstalledVirtualApkName);
                                        msg.append("\n");
                                    }
                                    if(isDevMode)
                                    {
                                        msg.append("\n\n");
                                        msg.append(TextUtils.getString(R.string.info_need_close_dev_mode));
                                        msg.append("\n");
                                    }
                                    LogEx.w(TAG, "弹窗提示=", msg);
                                    //对话框未被处理时,到时自动退出
                                    final Runnable fixNoDialogError = ()->{
                                        LogEx.e(TAG,"检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                                        WebApiLogout.closeNow(activityContext);
                                    };
                                    // Dialog creation and the timeout post are wrapped in a
                                    // Runnable handed to publishProgress, the same channel the
                                    // listener uses, instead of being done directly in the
                                    // background method.
                                    publishProgress(() -> {
                                        // The delay is 60 * 1000 = 60000 ms. It is posted on the
                                        // decor view so that both button handlers can cancel it
                                        // with removeCallbacks on the same view.
                                        activityContext.getWindow().getDecorView().postDelayed(fixNoDialogError,60 * 1000);
                                        // The dialog is not cancelable. If it is cancelled anyway,
                                        // the cancel listener still ends the session, so every
                                        // exit from it logs out.
                                        MessageUtils.showDialogSafely(new AlertDialog.Builder(activityContext)
                                            .setTitle(TextUtils.getString(R.string.j1027))
                                            .setMessage(msg)
                                            .setCancelable(false)
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    LogEx.e(TAG,"检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!");
                                                    WebApiLogout.closeNow(activityContext);
                                                }
                                            })
                                            .setNegativeButton(isDevMode ? TextUtils.getString(R.string.label_close_dev_mode) : null,
                                                    !isDevMode ? null : new OnNoRepeatDialogClickListener() {
                                                        @Override
                                                        protected void onClickEx(DialogInterface dialog, int which) {
                                                            // The boolean returned by removeCallbacks, which
                                                            // says whether the timeout was still pending, is
                                                            // written to the log. Developer settings are then
                                                            // opened before the logout is started.
                                                            LogEx.w(TAG,"检测到运行环境不安全对话框用户点击了去关闭开发者",activityContext.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                            openDevelopmentSettings(activityContext);
                                                            WebApiLogout.executGetCancel(activityContext, true);
                                                        }
                                                    })
                                            .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                                               @Override
                                                public void onClickEx(DialogInterface dialog, int which) {
                                                    // The positive button also cancels the timeout
                                                    // first, so the logout runs once from here and not
                                                    // again from the timer.
                                                    LogEx.w(TAG,"检测到运行环境不安全对话框用户点击了确定",activityContext.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                    WebApiLogout.executGetCancel(activityContext, true);
                                                }
                                            }).create());
                                    });
                                    // After the dialog is queued the caller's listener is never
                                    // run, so the screen's continuation stops and the session ends
                                    // through the dialog.
                                    return true;
                                }
                                // Test-device case: the environment is unsafe, but the marker file
                                // exists, so the caller continues normally even though the task
                                // returns true.
                                LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                                publishProgress(onCheckUnSafeEnvironmentFinishedListener);
                                return true;
                            } else {
                                // The activity is already finishing or destroyed, so no dialog can
                                // be attached. Nothing is shown and the listener is not run
                                // either.
                                LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                            }

                            return true;
                        } else {
                            // Enforcement switched off: the unsafe verdict is kept only in the
                            // debug log and the caller proceeds as if safe.
                            LogEx.d(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", isNotSafe, mDebugInfo);
                            publishProgress(onCheckUnSafeEnvironmentFinishedListener);
                            return true;
                        }
                    }
                } catch (Exception e) {
                    // Any exception from a check lands here. The task then returns false without
                    // running the listener or showing a dialog.
                    LogEx.e(TAG, e);
                }
                return false;
            }
        }.execute();
    }

    /**
     * 获取手机中所有申请了“模拟定位”权限的app
     */
    @NonNull
    public static String getMockLocationAppList(PackageManager pm) {
        // The result is a concatenation of two scans: lines from the push manager's app list
        // marked with the Chinese mock-location text, each followed by "`", then entries for
        // packages the system reports as holding the permission. Callers only test it for
        // blankness or for keywords.
        final StringBuilder builder = new StringBuilder();
        try {

            // getAppList is split on newline, and each line containing the marker text is copied
            // whole.
            final String AppList = VSfaPushManager.getAppList();
            for (String line : AppList.split("\n")) {
                if (line.contains("模拟定位")) {
                    builder.append(line).append("`");
                }
            }

            List<PackageInfo> packageInfos;
            // The call depends on the API level. API 33+ needs the PackageInfoFlags overload, 28
            // to 32 use int flags with GET_SIGNING_CERTIFICATES, and 18 to 27 use GET_SIGNATURES.
            // Below 18 the method does not exist, so an empty list is used and only the text scan
            // above contributes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//33
                packageInfos = pm.getPackagesHoldingPermissions(new String[]{Manifest.permission.ACCESS_MOCK_LOCATION},
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {//28
                packageInfos = pm.getPackagesHoldingPermissions(new String[]{Manifest.permission.ACCESS_MOCK_LOCATION},
                        PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES);
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {//18
                packageInfos = pm.getPackagesHoldingPermissions(new String[]{Manifest.permission.ACCESS_MOCK_LOCATION},
                        PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES);
            } else {
                packageInfos = new ArrayList<>();
            }
            for (PackageInfo packageInfo : packageInfos) {
                // The push-manager helper writes into the same builder. When it returns true a "^"
                // separator follows that package's entry.
                if(VSfaPushManager.getSignatureMd5AndExcludeWhiteList(pm, packageInfo, builder)) {
                    builder.append("^");
                }
            }
            if (builder.length() > 0) {
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", builder);
            }
        } catch (Exception e) {
            LogEx.e(TAG, "获取具有敏感权限的APP", e);
        }
        // Returns "" when nothing was found. An exception part-way through returns whatever had
        // been appended before it.
        return builder.toString();
    }

    /**
     * Returns true on the first blacklist entry that appears as a substring anywhere in the app
     * list. Short keywords such as "gps" therefore match any listed package or label containing
     * those letters.
     */
    private static boolean checkBlackKeywordFakeLocationApp(String appList) {
        // The marker text that getMockLocationAppList's source puts on each line is removed first,
        // so the marker's own words do not trigger the keyword "模拟" or "定位".
        final String lowerAppList = appList.toLowerCase(Locale.ROOT).replace("|模拟定位!","");
        List<String> listBlackKeywordFakeLocationApp = getBlackKeyWordList();
        // getBlackKeyWordList returns a new list on every call, so appending the package list here
        // does not affect any other caller.
        listBlackKeywordFakeLocationApp.addAll(getBlackPackageList());
        for(String V : listBlackKeywordFakeLocationApp) {
            // Blank entries, for example empty items from the server lists, are skipped because an
            // empty string would match any text.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(V)) {
                continue;
            }
            if(lowerAppList.contains(V))
            {
                LogEx.w(TAG,"检测到安装了黑名单模拟位置的APP=", lowerAppList, "命中关键字=",V);
                return true;
            }
        }
        return false;
    }
    /**
     * Exact, case-sensitive match on the package name against the fixed and server package
     * blacklist. appName is used only in the log.
     */
    private static boolean checkBlackPackageFakeLocationApp(String pkg, CharSequence appName) {
        List<String> listBlackKeywordFakeLocationApp = getBlackPackageList();
        if(listBlackKeywordFakeLocationApp.contains(pkg))
        {
            LogEx.w(TAG,"检测到包名是模拟位置黑名单APP=", pkg, appName);
            return true;
        }
        return false;
    }
    @NonNull
    private static List<String> getBlackKeyWordList() {
        List<String> listBlackKeywordFakeLocationApp = new ArrayList<>();
        listBlackKeywordFakeLocationApp.add("定位");
        listBlackKeywordFakeLocationApp.add("位置");
        listBlackKeywordFakeLocationApp.add("gps");
        listBlackKeywordFakeLocationApp.add("位移");

        listBlackKeywordFakeLocationApp.add("fake");
        listBlackKeywordFakeLocationApp.add("模拟");
        listBlackKeywordFakeLocationApp.add("mock");
        listBlackKeywordFakeLocationApp.add("cheat");
        listBlackKeywordFakeLocationApp.add("影梭");
        listBlackKeywordFakeLocationApp.add("狡兔");

        listBlackKeywordFakeLocationApp.add("隐空间");
        listBlackKeywordFakeLocationApp.add("榴莲开门");
        listBlackKeywordFakeLocationApp.add("超越助手");
        listBlackKeywordFakeLocationApp.add("抖商虚拟助手");
        listBlackKeywordFakeLocationApp.add("飞云");
        listBlackKeywordFakeLocationApp.add("隐私工具大全");

        listBlackKeywordFakeLocationApp.add("神行者");
        listBlackKeywordFakeLocationApp.add("天下游");
        listBlackKeywordFakeLocationApp.add("天下任我行");

        listBlackKeywordFakeLocationApp.add("路行助手");
        listBlackKeywordFakeLocationApp.add("位移魔盒");
        listBlackKeywordFakeLocationApp.add("出行通");
        listBlackKeywordFakeLocationApp.add("桃子开门");
        listBlackKeywordFakeLocationApp.add("瞬间转移");



        listBlackKeywordFakeLocationApp.add("分身有术");
        // Server keywords are appended unchanged. Callers compare them against lower-cased text
        // and skip blank ones.
        List<String> keywordListStr = CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList");
        listBlackKeywordFakeLocationApp.addAll(keywordListStr);

        return listBlackKeywordFakeLocationApp;
    }
    @NonNull
    private static List<String> getBlackPackageList() {
        // Fresh list: server-provided package names first, then the fixed names. Duplicates are
        // not removed here, which is harmless for contains; the virtual-package merge deduplicates
        // separately.
        List<String> listBlackKeywordFakeLocationApp = new ArrayList<>(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackPackageList"));
        listBlackKeywordFakeLocationApp.add("com.paint.dwjl");
        listBlackKeywordFakeLocationApp.add("com.paint.yssh");
        listBlackKeywordFakeLocationApp.add("com.theappninjas.fakegpsjoystick");
        listBlackKeywordFakeLocationApp.add("com.sdfsad.a123sdfaaa");
        listBlackKeywordFakeLocationApp.add("com.droi.adocker.prp.addon.arm64");
        listBlackKeywordFakeLocationApp.add("com.droi.adocker.pro");
        listBlackKeywordFakeLocationApp.add("io.xudwoftencentmm");
        listBlackKeywordFakeLocationApp.add("com.alibaba.dingtalk.focus");
        listBlackKeywordFakeLocationApp.add("location.changer.fake.gps.spoof.emulator");
        listBlackKeywordFakeLocationApp.add("ltd.lemeng.mockmap");
        listBlackKeywordFakeLocationApp.add("top.xuante.moloc");
        listBlackKeywordFakeLocationApp.add("xyz.xccb.liddhe");
        listBlackKeywordFakeLocationApp.add("com.zhongxiong.sleeptimer");
        listBlackKeywordFakeLocationApp.add("com.yuxi.fakergps");
        listBlackKeywordFakeLocationApp.add("com.yunyou");
        listBlackKeywordFakeLocationApp.add("com.xmstudio.locationmock");
        listBlackKeywordFakeLocationApp.add("com.wifi99.android.locationcheater");
        listBlackKeywordFakeLocationApp.add("com.wzmn.fs");
        listBlackKeywordFakeLocationApp.add("com.wzmn.fs.addon.arm64");
        listBlackKeywordFakeLocationApp.add("com.weidukongjian.location");
        listBlackKeywordFakeLocationApp.add("com.tencen.mobileinside");
        listBlackKeywordFakeLocationApp.add("com.navovo.mockmap");
        listBlackKeywordFakeLocationApp.add("com.pdwl.mockgps");
        listBlackKeywordFakeLocationApp.add("com.pdwl.quickmock");
        listBlackKeywordFakeLocationApp.add("com.moli.virtuallocation");
        listBlackKeywordFakeLocationApp.add("com.mh.mocklocation");
        listBlackKeywordFakeLocationApp.add("com.location.magic");
        listBlackKeywordFakeLocationApp.add("com.location.xiaoshenqi");
        listBlackKeywordFakeLocationApp.add("com.location.jiaotv");
        listBlackKeywordFakeLocationApp.add("com.location.jiaotv.plugin");
        listBlackKeywordFakeLocationApp.add("com.lexa.fakegps");
        listBlackKeywordFakeLocationApp.add("com.liufei.vlocation");
        listBlackKeywordFakeLocationApp.add("com.justmmock.location");
        listBlackKeywordFakeLocationApp.add("com.huichongzi.locationmocker");
        listBlackKeywordFakeLocationApp.add("com.zcshou.gogogo");
        listBlackKeywordFakeLocationApp.add("com.stx.jtmulti");
        listBlackKeywordFakeLocationApp.add("com.location.jiaotu");
        listBlackKeywordFakeLocationApp.add("com.location.jiaotu.plugin");
        listBlackKeywordFakeLocationApp.add("com.qh.privacysec");
        listBlackKeywordFakeLocationApp.add("com.location.assistant");
        listBlackKeywordFakeLocationApp.add("com.imuji.vhelper");
        listBlackKeywordFakeLocationApp.add("com.zb.xapp");
        listBlackKeywordFakeLocationApp.add("com.weizhi.moni");
        listBlackKeywordFakeLocationApp.add("com.fy32.location");
        listBlackKeywordFakeLocationApp.add("com.location.universal");
        listBlackKeywordFakeLocationApp.add("com.pdwl.jkgpsmock");
        listBlackKeywordFakeLocationApp.add("com.third.ysgj");
        listBlackKeywordFakeLocationApp.add("dev.lerist.fakelocation");
        listBlackKeywordFakeLocationApp.add("com.lerist.fakelocation");
        listBlackKeywordFakeLocationApp.add("weifan.vvgps");
        listBlackKeywordFakeLocationApp.add("change.top.location");
        listBlackKeywordFakeLocationApp.add("cn.cnnint.qudingwei");
        listBlackKeywordFakeLocationApp.add("com.ahcupf4570.bfu4570pch");
        listBlackKeywordFakeLocationApp.add("com.bigsing.fakemap");
        listBlackKeywordFakeLocationApp.add("com.ce.uk312");
        listBlackKeywordFakeLocationApp.add("com.ce.iu3");
        listBlackKeywordFakeLocationApp.add("com.changelocation");
        listBlackKeywordFakeLocationApp.add("com.ck.location");
        listBlackKeywordFakeLocationApp.add("com.csquanyan.dinweishenqi");
        listBlackKeywordFakeLocationApp.add("com.dailyke.runwalk");
        listBlackKeywordFakeLocationApp.add("com.daka.like");
        listBlackKeywordFakeLocationApp.add("com.dayan.phonelocation");
        listBlackKeywordFakeLocationApp.add("com.aklala.rwx");
        listBlackKeywordFakeLocationApp.add("com.deniu.multi");
        listBlackKeywordFakeLocationApp.add("com.dingwei");
        listBlackKeywordFakeLocationApp.add("com.dingweixiugai");
        listBlackKeywordFakeLocationApp.add("com.dingweixiugaiw1");
        listBlackKeywordFakeLocationApp.add("com.dingweizshou");
        listBlackKeywordFakeLocationApp.add("com.doubee.location");
        listBlackKeywordFakeLocationApp.add("com.drawable.flash");
        listBlackKeywordFakeLocationApp.add("com.droi.adocker.wzmnfs");
        listBlackKeywordFakeLocationApp.add("com.example.mockgps");
        listBlackKeywordFakeLocationApp.add("com.felix.mocklocation");
        listBlackKeywordFakeLocationApp.add("net.anylocation");
        listBlackKeywordFakeLocationApp.add("com.txy.anywhere");
        listBlackKeywordFakeLocationApp.add("com.ft.mapp");
        listBlackKeywordFakeLocationApp.add("com.ft.sp.mapp");
        listBlackKeywordFakeLocationApp.add("com.hehax.wzxg");
        listBlackKeywordFakeLocationApp.add("com.hjk66.xndw");
        listBlackKeywordFakeLocationApp.add("com.hoss.dressing");
        listBlackKeywordFakeLocationApp.add("com.huan.location");
        listBlackKeywordFakeLocationApp.add("com.huirw.vlmaster");
        listBlackKeywordFakeLocationApp.add("com.isocial.fakelocation");
        listBlackKeywordFakeLocationApp.add("com.jtjsb.mndwsq");
        listBlackKeywordFakeLocationApp.add("com.jtjsb.virtualdwsq");
        listBlackKeywordFakeLocationApp.add("com.jtjsb.virtuallocation");
        listBlackKeywordFakeLocationApp.add("com.jtjsb.xndwsq");
        listBlackKeywordFakeLocationApp.add("com.jtjsb.xnwzdashi");
        listBlackKeywordFakeLocationApp.add("com.jufeng.jibub.channel_xunidww_10");
        listBlackKeywordFakeLocationApp.add("com.just_soft.gps");
        listBlackKeywordFakeLocationApp.add("com.kollway.android.mocklocation");
        listBlackKeywordFakeLocationApp.add("com.kuxiong.phonelocation");
        listBlackKeywordFakeLocationApp.add("com.leaves.zhushou");
        listBlackKeywordFakeLocationApp.add("com.lexa.fakegpsdonate");
        listBlackKeywordFakeLocationApp.add("com.lfqy.virtuallocation");
        listBlackKeywordFakeLocationApp.add("com.litemob.dingweijingling");
        listBlackKeywordFakeLocationApp.add("com.lkr.fakelocation");
        listBlackKeywordFakeLocationApp.add("com.location.query");
        listBlackKeywordFakeLocationApp.add("com.location.virtuallocation");
        listBlackKeywordFakeLocationApp.add("com.lylm.virtualposition");
        listBlackKeywordFakeLocationApp.add("com.mengyinyi.cn");
        listBlackKeywordFakeLocationApp.add("com.mpp.wndw");
        listBlackKeywordFakeLocationApp.add("com.my.wzdw");
        listBlackKeywordFakeLocationApp.add("com.myapp.location");
        listBlackKeywordFakeLocationApp.add("com.nanju.pthrough");
        listBlackKeywordFakeLocationApp.add("com.nanoha.magicparticles");
        listBlackKeywordFakeLocationApp.add("com.punch.dinglocation");
        listBlackKeywordFakeLocationApp.add("com.qqkj66.virtuallocation");
        listBlackKeywordFakeLocationApp.add("com.rong.xposed.fakelocation");
        listBlackKeywordFakeLocationApp.add("com.sadjoke.fake");
        listBlackKeywordFakeLocationApp.add("com.sjzf.location");
        listBlackKeywordFakeLocationApp.add("com.svm.proteinbox_location");
        listBlackKeywordFakeLocationApp.add("com.taozhiyu.fake.location");
        listBlackKeywordFakeLocationApp.add("com.templa.mockloc");
        listBlackKeywordFakeLocationApp.add("com.through.throughlocation");
        listBlackKeywordFakeLocationApp.add("com.tiantian.android.jingling.mock.locate.tool");
        listBlackKeywordFakeLocationApp.add("com.tim.apps.mockgps");
        listBlackKeywordFakeLocationApp.add("com.tistory.maxxgreen.app.virtuallocation");
        listBlackKeywordFakeLocationApp.add("com.tuokebao.multigps");
        listBlackKeywordFakeLocationApp.add("com.tzh.mob");
        listBlackKeywordFakeLocationApp.add("com.virtual.anylocation");
        listBlackKeywordFakeLocationApp.add("com.vitual.location");
        listBlackKeywordFakeLocationApp.add("com.webh5.md39e3fb7f1ee9138ae43d10e38f76d01");
        listBlackKeywordFakeLocationApp.add("com.wechathelper");
        listBlackKeywordFakeLocationApp.add("com.wl.chawei_location");
        listBlackKeywordFakeLocationApp.add("com.wsk.mockgps");
        listBlackKeywordFakeLocationApp.add("com.wstro.virtuallocation");
        listBlackKeywordFakeLocationApp.add("com.wx.mockgps");
        listBlackKeywordFakeLocationApp.add("com.xiaole.virtuallocation");
        listBlackKeywordFakeLocationApp.add("com.xiaoniu.location");
        listBlackKeywordFakeLocationApp.add("com.xiaoya.xndw");
        listBlackKeywordFakeLocationApp.add("com.xunidingwei.newlocation");
        listBlackKeywordFakeLocationApp.add("com.xxykj.editlocation");
        listBlackKeywordFakeLocationApp.add("com.xzj.multiapps");
        listBlackKeywordFakeLocationApp.add("com.yy.xuniweizhi");
        listBlackKeywordFakeLocationApp.add("com.zczm.daka");
        listBlackKeywordFakeLocationApp.add("com.zczm.weix");
        listBlackKeywordFakeLocationApp.add("com.zerowidth.mock");
        listBlackKeywordFakeLocationApp.add("com.zihu.fakeh");
        listBlackKeywordFakeLocationApp.add("dkplugin.kfz.tvg");
        listBlackKeywordFakeLocationApp.add("dkplugin.vkp.svd");
        listBlackKeywordFakeLocationApp.add("dkplugin.jdk.qlk");
        listBlackKeywordFakeLocationApp.add("dkplugin.jvx.axc");
        listBlackKeywordFakeLocationApp.add("dkplugin.ypx.okr");
        listBlackKeywordFakeLocationApp.add("dkplugin.olx.aug");
        listBlackKeywordFakeLocationApp.add("duowan.duokaifenshen.luohe");
        listBlackKeywordFakeLocationApp.add("gentools.fakealllocation");
        listBlackKeywordFakeLocationApp.add("io.xndwofmmtt");
        listBlackKeywordFakeLocationApp.add("io.xndwofxndwZS");
        listBlackKeywordFakeLocationApp.add("io.xudwoftencentmm.addon.arm32");
        listBlackKeywordFakeLocationApp.add("io.xudwoftencentmn");
        listBlackKeywordFakeLocationApp.add("name.caiyao.fakegps");
        listBlackKeywordFakeLocationApp.add("net.anylocation.ultra");
        listBlackKeywordFakeLocationApp.add("om.wechatanywhere");
        listBlackKeywordFakeLocationApp.add("plan3x.emptycityplan.mloc");
        listBlackKeywordFakeLocationApp.add("cn.perfect.clockinl");
        listBlackKeywordFakeLocationApp.add("com.chongzi.lcvip");
        listBlackKeywordFakeLocationApp.add("com.lxzs");
        listBlackKeywordFakeLocationApp.add("com.zui.position.travel");
        return listBlackKeywordFakeLocationApp;
    }

    /**
     * Returns the package that installed this app, or null when none is recorded or the lookup
     * throws. API 30+ uses getInstallSourceInfo, and older levels use getInstallerPackageName.
     */
    public static String getInstallerPackageName(Context context){
        try{
            PackageManager packageManager = context.getPackageManager();
            String myPackageName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= 30) //11
            {
                return packageManager.getInstallSourceInfo(myPackageName).getInstallingPackageName();
            } else {
                return packageManager.getInstallerPackageName(myPackageName);
            }
        } catch (Exception e){
            LogEx.w(TAG, e);
        }
        return null;
    }
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getOtherApplicationInfo(Context context) {
        try {
            StringBuilder sb = new StringBuilder();
            JSONObject jsonObject = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));
            //双分身 credentialProtectedDataDir:/data/user/0/...  deviceProtectedDataDir:/data/user_de/0/....   dataDir: /data/user/0/....
            if(android.os.Build.VERSION.SDK_INT <= 22) {
                checkAppInfoFields(sb, jsonObject, "/data/data/", null, "dataDir");
            } else {
                checkAppInfoFields(sb, jsonObject, "/data/user/0/",
                        Pattern.compile("/data/user/\\d+/"),
                        "dataDir", "credentialProtectedDataDir");
            }
            // The device-protected data directory gets the same user-id normalization, using the
            // user_de root.
            checkAppInfoFields(sb, jsonObject, "/data/user_de/0/",
                    Pattern.compile("/data/user_de/\\d+/"),
                    "deviceProtectedDataDir");
            // From API 30 the install directory can carry a random outer segment, so source paths
            // are checked segment-wise by checkAppInfoFieldsSdk30. Older levels require
            // /data/app/, with /mnt/asec/ rewritten to it before comparing.
            if(android.os.Build.VERSION.SDK_INT >= 30)
            {
                checkAppInfoFieldsSdk30(sb, jsonObject, "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            } else {
                checkAppInfoFields(sb, jsonObject, "/data/app/",
                        Pattern.compile("/mnt/asec/"),
                        "nativeLibraryDir", "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }
            // With an empty prefix these fields must simply start with the package name. A process
            // name such as "<package>:push" therefore passes.
            checkAppInfoFields(sb, jsonObject, "",
                    null,
                    "processName", "taskAffinity", "packageName");
            return sb.toString();
        } catch (Exception e) {
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
            return "";
        }
    }
    /**
     * A value passes if it starts with /data/app/<package>- or if its fifth "/"-segment starts
     * with <package>-. Example: "/data/app/~~abc==/<package>-xyz==/base.apk" splits into "",
     * "data", "app", "~~abc==", "<package>-xyz==", so index 4 matches and nothing is recorded.
     */
    private static void checkAppInfoFieldsSdk30(StringBuilder sb, JSONObject jsonObject, String... fileNames) {
        for (String fileName : fileNames) {
            if(!jsonObject.has(fileName)) {
                continue;
            }
            String jsonObjectValue = jsonObject.optString(fileName);
            // Missing and blank fields are skipped rather than recorded, so a field the serializer
            // leaves out can never produce a mismatch.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(jsonObjectValue)) {
                LogEx.e(TAG,"理论上现在写死的要比对的属性都应该能拿到值","key=",fileName,jsonObjectValue,jsonObject.toString());
                continue;
            }
            if (!jsonObjectValue.startsWith("/data/app/com.hisightsoft.haixiaotong-")) {
                String[] pathSegments = jsonObjectValue.split("/");
                if (pathSegments.length >= 5
                        && pathSegments[4].startsWith("com.hisightsoft.haixiaotong-")) {
                    continue;
                }
                // 不等于需要判断的包名的话说明被改了
                sb.append(fileName).append(':').append(jsonObjectValue).append('|');
            }
        }
    }
    /**
     * 属性是否都跟本APP的包名起始位置相同
     */
    private static void checkAppInfoFields(@NonNull StringBuilder sb, @NonNull JSONObject jsonObject,@NonNull String fPrefix,@Nullable Pattern checkPattern,
                                           @NonNull String... fileNames) {
        // The expected start is the prefix followed by the hard-coded package name. Every checked
        // field must begin with this string or be rescued by the pattern rewrite.
        String pkgName = TextUtils.valueOfNoNull(fPrefix) + "com.hisightsoft.haixiaotong";
        for (String fileName : fileNames) {
            if(!jsonObject.has(fileName)) {
                continue;
            }
            String jsonObjectValue = jsonObject.optString(fileName);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(jsonObjectValue)) {
                LogEx.e(TAG,"理论上现在写死的要比对的属性都应该能拿到值","key=",fileName,jsonObjectValue,jsonObject.toString());
                continue;
            }
            if (!jsonObjectValue.startsWith(pkgName)) {
                if(checkPattern != null) {
                    // Only the first match of the pattern is replaced by the prefix, then the
                    // check is repeated. Example: "/mnt/asec/<package>-1/pkg.apk" becomes
                    // "/data/app/<package>-1/pkg.apk" and passes. The prefixes used contain no "$"
                    // or "\", so replaceFirst takes them literally.
                    String fixValue = checkPattern.matcher(jsonObjectValue).replaceFirst(fPrefix);
                    if(fixValue.startsWith(pkgName)) { //检测到系统级分身路径,已忽略
                        LogEx.w(TAG,"检测到系统级分身路径,已忽略","key=",fileName,jsonObjectValue);
                        continue;
                    }
                }
                // 不等于需要判断的包名的话说明被改了
                sb.append(fileName).append(':').append(jsonObjectValue).append('|');
            }
        }
    }

    @SuppressLint("SdCardPath")
    @NonNull
    public static String getProcSelfMapsSoInfo() {
        // Reads this process's memory map line by line, keeping only mappings that end in ".so"
        // and lie under one of the listed app or storage roots. The result holds "package\tline\n"
        // for every kept mapping that does not belong to this app.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            StringBuilder output = new StringBuilder();
            String line;
            while (null != (line = reader.readLine())) {
                if (!line.endsWith(".so"))
                    continue;
                if (!line.contains("/data/app/") && !line.contains("/data/data/") && !line.contains("/mnt/asec/")
                        && !line.contains("/data/user") && !line.contains("/storage/emulated/")
                        && !line.contains("/sdcard/") && !line.contains("/data/local/tmp"))
                    continue;
                //跳过路径前缀,取其后的包名目录
                int end = line.indexOf("/") + (line.contains("/data/app/") ? "/data/app/".length() : "/data/data/".length());
                // For /data/user and /data/user_de paths the start is recomputed past the user-id
                // segment. Example: "/data/user/0/com.x/lib/a.so" skips "/data/", finds the slash
                // after "user", then the slash after "0", and yields "com.x".
                if (line.startsWith("/data/user", line.indexOf("/"))) {
                    end = line.indexOf("/", line.indexOf("/", line.indexOf("/") + 6) + 1) + 1;
                }
                int iEnd = line.indexOf("/",end);
                // If no "/" follows the start, substring throws. The catch below then returns the
                // exception text, which callers read as a positive finding.
                String pkg = line.substring(end, iEnd);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)//30+
                { //安装目录外层为"~~...=="形式的目录时,取其下一级目录
                    // On API 30+ an outer directory of the form "~~...==" is skipped, and the next
                    // segment is taken as the package directory instead.
                    if(pkg.startsWith("~~") && pkg.endsWith("==")) {
                        pkg = line.substring(iEnd+1, line.indexOf("/",iEnd+1));
                    }
                }
                // Mappings from this app's own directories and the WebView Chromium library are
                // ignored. Everything else under the watched roots is reported.
                if (!pkg.startsWith("com.hisightsoft.haixiaotong") && !line.contains("libwebviewchromium.so")) {
                    output.append(pkg).append('\t').append(line).append('\n');
                }
            }
            return output.toString();
        } catch (Exception e) {
            // Returns the exception text instead of "", so a failed read sets the caller's
            // foreign-library flag.
            return e.toString();
        }
    }

    /**
     * Builds the "|key=value" string that checkSafeEnvironment tests by substring. Setting-backed
     * keys always read 0 or 1, while property-backed keys carry whatever the property proxy
     * returns.
     */
    public static String getSystemBuildPropInfo(){
        StringBuilder s = new StringBuilder();
        s.append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable"));
        s.append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon"));
        s.append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd"));
        // The context comes from ActivityTracker.requireContext. The settings and device-admin
        // reads are guarded together, so a failure there drops the remaining settings keys but
        // still adds the proxy and build fields.
        android.content.Context context = net.fentalio.framework.ActivityTracker.requireContext();
        try {
            ContentResolver cr = context.getContentResolver();
            // "mock.location=" carries the setting as 0 or 1, and "allow_mock=" carries the
            // read-only property. Only the former is tested by the caller.
            s.append("|mock.location=").append(getSystemBuildPropInfo_getSysSetting(cr, "mock_location")).append("|allow_mock=").append(SystemPropertiesProxy.get("ro.allow.mock.location"));
            s.append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(cr, "adb_enabled"));
            s.append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(cr, "adb_wifi_enabled"));
            s.append("|开发者模式=").append(getSystemBuildPropInfo_getSysSetting(cr, "development_settings_enabled"))
                    .append("|Installer=").append(getInstallerPackageName(VSfaApplication.getInstance()));
            // Lists every active device-admin component, each followed by ";". An empty or null
            // list leaves "|Admins=" with nothing after it.
            DevicePolicyManager mDPM = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
            final List<ComponentName> admins = mDPM.getActiveAdmins();
            s.append("|Admins=");
            if (admins != null && !admins.isEmpty()) {
                for (ComponentName admin : admins) {
                    s.append(admin.toShortString()).append(';');
                }
            }
        } catch (Exception e) {
            LogEx.e(TAG,"开发者模式",e);
        }
        s.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost")).append(":").append(SystemPropertiesProxy.get("http.proxyPort"));
        // Appends the active network's HTTP proxy after the global proxy properties, on API 23+
        // only.
        addWiFiProxyInfo(context, s);
        // Architecture, ABI and build-identity fields. They are recorded for the debug log and are
        // also what the caller's case-insensitive "X86" test searches.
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
                .append("|HOST=").append(Build.HOST)
        ;
        return s.toString();
    }
    /**
     * Appends "|wifi=" when the active network has no link properties, and "|wifi.proxy=" empty
     * when no proxy is set. Otherwise it appends host:port, "@" plus the PAC URL if present, and
     * "~" plus the JSON exclusion list when its first entry is non-blank. On API 22 and below
     * nothing is appended.
     */
    private static void addWiFiProxyInfo(Context context, StringBuilder s) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//23
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                android.net.LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
                if (lp == null) {
                    s.append("|wifi=");
                    return;
                }
                android.net.ProxyInfo proxy = lp.getHttpProxy();
                if (proxy == null) {
                    s.append("|wifi.proxy=");
                    return;
                }
                final String host = proxy.getHost();
                final int port = proxy.getPort();
                s.append("|wifi.proxy=").append(host).append(":").append(port);
                Uri pac = proxy.getPacFileUrl();
                if (pac != null) {
                    s.append("@").append(pac);
                }
                String[] excl = proxy.getExclusionList();
                // Only the first entry is tested for blankness. A list whose first item is blank
                // is left out even if later items are not.
                if (excl.length > 0 && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(excl[0])) {
                    s.append("~").append(JsonUtils.toJson(excl));
                }
            } catch (Exception e) {
                LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", e);
            }
        }
    }

    /**
     * Returns 1 only when the Global value (API 17+) or the Secure value is exactly 1. A missing
     * setting or a SecurityException moves on to the next source. Example: Global 0 and Secure
     * missing give 0; Global missing and Secure 1 give 1.
     */
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver cr, String nm) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                int enabled = android.provider.Settings.Global.getInt(cr, nm);
                if(enabled == 1) {
                    return 1;
                }
            } catch (Settings.SettingNotFoundException e) {
            } catch (SecurityException e) {
            }
        }
        try {
            int enabled = android.provider.Settings.Secure.getInt(cr, nm);
            if(enabled == 1) {
                return 1;
            }
        } catch (Settings.SettingNotFoundException e) {
        } catch (SecurityException e) {

        }
        return 0;
    }

    /**
     * Opens developer options. If no activity handles that intent, it opens general settings and
     * shows a toast telling the user to tap the build number repeatedly. If that also fails, only
     * a toast is shown.
     */
    public static void openDevelopmentSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 跳转失败时的备选方案
            try {
                Intent fallback = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(fallback);
                Toast.makeText(context, "请前往：设置 → 关于手机 → 连续点击「版本号」", Toast.LENGTH_LONG).show();
            } catch (Exception ee) {
                Toast.makeText(context, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Static for the whole process and set only from the upload callback, so after one upload
     * finishes no later check in the process uploads again.
     */
    private static boolean isHadUploaded = false;

    /**
     * Sends one analytics event holding "signature|S or U|package|label", where S means the
     * FLAG_SYSTEM bit is set. packageInfo.applicationInfo must be non-null.
     */
    public static void reportFakeLocationApp(@NonNull final PackageManager pm, @NonNull PackageInfo packageInfo) {
        Map<String, Object> extras = new HashMap<>();
        final boolean isSystemApp = (packageInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) > 0;
        extras.put("FakeLocAppInfo_16467", String.format("%s|%s|%s|%s",
                VSfaPushManager.getSignatureMd5AndOrg(packageInfo), isSystemApp ? "S" : "U",
                packageInfo.packageName, packageInfo.applicationInfo.loadLabel(pm)));
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", extras);
    }

    /** 随机在后台读取当天日志,命中特定内容时结束整个应用 */
    public static void checkLogTamperingAndFinish() {
        try {
            // Only an even random result continues; odd results return at once.
            boolean isChecked = RandomUtils.getRandomIntRange(3, 1) % 2 == 0;
            if (!isChecked) {
                return;
            }
            Thread cheLogThread = new Thread(()->{
                try {
                    LogEx.i(TAG, "fafeng2");
                    // Both day strings are read as integers and the larger one is used. If the
                    // internal clock and the device clock disagree, the later day's file is read.
                    final String dateStr = String.valueOf(Math.max(Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd")),
                            Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date()))));
                    String logPath = dateStr + ".log";
                    // The file is named like the date with a ".log" suffix, inside the app-private
                    // "log" directory. A missing file throws and is logged by the inner catch.
                    File logFile = new File(VSfaApplication.getInstance().getDir("log", Context.MODE_PRIVATE), logPath);
                    try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
                        // Each keyword is obtained by Base64-decoding embedded bytes and passing
                        // them to ZstdHelper. A null result becomes "" through valueOfNoNull.
                        String firstKeyword = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi",Base64.NO_WRAP), String.class));
                        String secondKeyword = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==",Base64.NO_WRAP), String.class));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Scanning stops at the first line containing either keyword, whether
                            // or not the app is ended.
                            if(line.contains(firstKeyword) || line.contains(secondKeyword)) {
                                // A matching line that also contains "ZSTD" stops the scan without
                                // ending the app.
                                if (!line.contains("ZSTD")) {
                                    LogEx.i(TAG, "fafeng3", line.contains(firstKeyword) ? firstKeyword : secondKeyword);
                                    BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                                }
                                break;
                            }
                        }
                    } catch (Exception e) {
                        LogEx.e(TAG, e);
                    }
                } catch (Exception e) {
                    LogEx.e(TAG, e);
                }
            });
            // Minimum priority keeps the log scan from competing with other threads. The thread is
            // not joined, so the method returns at once.
            cheLogThread.setPriority(Thread.MIN_PRIORITY); //尽量不拖慢其它线程
            cheLogThread.start();
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }
    /** 按概率改写默认配置中特定键的值 */
    public static void clearSuspiciousPrefs(int simulatorCount) {
        try {
            if(simulatorCount % 2 != 0 || RandomUtils.getRandomIntRange(9,1) % 4 == 0) return;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(VSfaApplication.getInstance());
            Map<String, ?> prefsMap = sharedPreferences.getAll();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                // A key of exactly one character followed by one or more digits, such as "a12",
                // has its value replaced by boolean false, whatever its previous type.
                if (entry.getKey().matches(".\\d+")) {
                    LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                    editor.putBoolean(entry.getKey(), false);
                } else if (entry.getKey().matches("(.\\d+)|(.[3,])")) {
                    LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                    editor.putString(entry.getKey(), TextUtils.valueOfNoNull(entry.getValue()) + entry.getKey());
                }
            }
            // apply commits the edits to memory at once and writes them to disk asynchronously,
            // without reporting any write failure.
            editor.apply();
        } catch (Exception e) {
            LogEx.e(TAG, "", e);
        }
    }
}
