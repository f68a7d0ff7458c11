/*
 * Runs a device-environment check in the background before a screen's action is allowed to go
 * ahead, and holds the probes that check uses. runSecurityCheck first throttles calls. A worker
 * task then collects flags from EasyProtectorLib, from the pipe-separated report built by
 * getSystemInfoReport, from installed-package lookups, from /proc/self/maps via getLoadedSoInfo
 * and from ApplicationInfo paths via getAppPathInfo. Each flag is combined with its own
 * CM01_LesseeCM switch into one unsafe verdict. A safe or unenforced verdict hands the caller's
 * Runnable to publishProgress, while an enforced one shows a non-cancelable dialog that leads to
 * logout. Two static fields, the last check time and the upload-done flag, are shared by every
 * call.
 */
package net.fentalio.vsfa.v108v.proof;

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
 * Every member is static, so callers use the class without creating an instance, and the two
 * static fields below act as process-wide state.
 */
public class AntiFraudChecker2
{
    private static final String TAG = "AntiFraud";
    /**
     * elapsedRealtime in milliseconds at which the last background check started; it starts at 0
     * and is written only in runSecurityCheck, where it drives the 5-second throttle for non-login
     * screens.
     */
    private static long mLastCheckAsyncTime;
    /**
     * Set to true only inside the upload callback, so it stays false until getZipFileAsync hands
     * back its file; while it is false, every suspicious check asks for another diagnostic upload.
     */
    private static boolean isHadUploaded;//已经上传过就不再重复上传
    /**
     * The Runnable is the caller's continuation. It runs directly when the call is throttled or
     * disabled, and goes through publishProgress when the device is safe, when blocking is off, or
     * when the test marker file exists. It never runs when the enforced unsafe dialog is shown,
     * when the activity is finishing, or when the background work throws.
     */
    public static void runSecurityCheck(final Activity currentActivity, final Runnable runnable)
    {
        final Class<? extends Activity> currentActivityCls = currentActivity.getClass();
        // Class names are compared so that only the login screen bypasses both the throttle and
        // the CM01 switch that turns off checks for other screens.
        final boolean isLoginPage = currentActivityCls.getName().equals(LoginActivity.class.getName());
        if(!isLoginPage)
        {
            // Example: the last check started at 100000 ms and the clock now reads 103000 ms, so
            // the interval is 3000, which is below 5000; the runnable then runs at once on the
            // calling thread and no task is started.
            long runCheckTimeInterval = SystemClock.elapsedRealtime() - mLastCheckAsyncTime;
            if(runCheckTimeInterval < 5000)
            {
                LogEx.w(TAG, "监测到调用频率过高,直接忽略本次调用!", runCheckTimeInterval);
                runnable.run();
                return;
            }
        }
        // This is a main-server-only switch. When it is true, every screen except login skips the
        // check entirely and simply continues.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin") && !isLoginPage)
        {
            LogEx.w(TAG, "其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
            runnable.run();
            return;
        }

        LogEx.i(TAG, "检测中", currentActivityCls.getSimpleName());
        // The timestamp is taken when the task starts, not when it finishes, so the throttle
        // counts from the start of a check; the same value is used as startTime for the duration
        // logs below.
        final long startTime = mLastCheckAsyncTime = SystemClock.elapsedRealtime();
        // All probing runs in doInBackground_ProcessIt. Work that touches views, and the caller's
        // Runnable, is handed back through publishProgress instead of being run on the worker
        // thread.
        new ParallelAsyncTask4CpuWithDialog(currentActivity, TextUtils.getString(R.string.h1309))
        {
            // Collects "key=value|" fragments from every probe; the whole buffer is written to the
            // final log line together with the verdict and the time taken.
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
            @Override
            protected Boolean doInBackground_ProcessIt()
            {
                try
                {
                    //debug模式敏感状态检测
                    boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    // Only the library's debug check feeds isDebug; isDebug2 further down comes
                    // from the ro.debuggable property in the report.
                    mDebugInfo.append("isDebug=", isDebug, "|");
                    if (isDebug)
                    {
                        LogEx.w(TAG, "isDebug=", isDebug);
                    }

                    //Root敏感状态检测
                    boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=", isRoot, "|");
                    if (isRoot)
                    {
                        LogEx.w(TAG, "isRoot=", isRoot);
                    }

                    // Several flags below are found by substring tests on this report. Each
                    // segment looks like "|key=value", so renaming a key in getSystemInfoReport
                    // silently turns the matching flag off.
                    String systemBuildPropInfo = getSystemInfoReport();
                    mDebugInfo.append("systemBuildPropInfo=", systemBuildPropInfo, "|");

                    //系统可调试敏感状态检测
                    boolean isDebug2 = systemBuildPropInfo.contains("debuggable=1");
                    // True when the report contains "debuggable=1", which is the text
                    // ro.debuggable produces when its value begins with 1.
                    if (isDebug2)
                    {
                        LogEx.w(TAG, "isDebug2=", true);
                    }

                    //开启了模拟定位
                    boolean isMockLocation = systemBuildPropInfo.contains("mock.location=1");
                    // In the report, the Secure mock-location setting digit is appended right
                    // after the ro.allow.mock.location value with no separator. An empty property
                    // plus setting 1 gives "mock.location=1" and matches; property "0" plus
                    // setting 1 gives "mock.location=01" and does not.
                    if (isMockLocation)
                    {
                        LogEx.w(TAG, "isMockLocation=", true);
                    }

                    //开启了Root权限
                    boolean isSuDaemonRunning = systemBuildPropInfo.contains("su_daemon=running");
                    // Matches when the init.svc.su_daemon service state is "running".
                    if (isSuDaemonRunning)
                    {
                        LogEx.w(TAG, "isSuDaemonRunning=", true);
                    }

                    //开启了ADB敏感状态检测
                    boolean isAdbRunning = systemBuildPropInfo.contains("adbd=running")
                            || systemBuildPropInfo.contains("ADB=1")
                            || systemBuildPropInfo.contains("WIFI_ADB=1");
                    // Set by any of three segments: adbd running, or the ADB or Wi-Fi ADB setting
                    // read as 1 by getSystemBuildPropInfo_getSysSetting.
                    if (isAdbRunning)
                    {
                        LogEx.w(TAG, "isAdbRunning=", true);
                    }
                    //当前是否处于开发者模式敏感状态检测
                    boolean isDevMode = systemBuildPropInfo.contains("开发者模式=1");
                    // The key text must match the label written in getSystemInfoReport exactly,
                    // because the test is a plain substring search on the report.
                    if (isDevMode)
                    {
                        LogEx.w(TAG, "isDevMode=", true);
                    }
                    //x86架构敏感状态检测
                    boolean isX86 = systemBuildPropInfo.toUpperCase().contains("X86");
                    // The whole report is upper-cased first, so "x86" in any field counts, whether
                    // it appears in the ABI lists, the fingerprint, the description or the x86
                    // variant properties.
                    if (isX86)
                    {
                        LogEx.w(TAG, "检测到X86标识!大概率是模拟器!");
                    }

                    //无真实的SIM卡敏感状态检测
                    boolean isNoSIM = systemBuildPropInfo.contains("NOT_READY");
                    // "NOT_READY" normally comes from the gsm.sim.state segment, but a match
                    // anywhere in the report sets this flag.
                    if (isNoSIM)
                    {
                        LogEx.w(TAG, "居然没有SIM卡?应该是模拟器吧?");
                    }

                    //模拟器敏感状态检测
                    boolean findEmulator = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(), msg ->
                    mDebugInfo.append("findEmulator=", msg.replaceAll("[\r\n]+", " ")
                            .replace(" = ", "=")
                            .replace("Test start ", ""), "|")
                    );

                    // The emulator callback above adds one cleaned message per call: runs of line
                    // breaks become a single space, " = " becomes "=", and "Test start " is
                    // dropped, so that every entry stays on one line of the debug buffer.
                    mDebugInfo.append("findEmulatorResult=", findEmulator, "|");
                    if (findEmulator)
                    {
                        LogEx.w(TAG, "findEmulator=", true);
                    }

                    // The library singleton's package list keeps growing across calls, so three
                    // sources are merged into it here: the signature whitelist helper's packages,
                    // the fake-location package blacklist and a server list.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));
                    //去重
                    List<String> virtualPkgs = new ArrayList<>(new HashSet<>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs));
                    // The list is rebuilt from a HashSet so that repeated checks do not add the
                    // same entries again; the order is not preserved, which only matters for the
                    // first-match search further down.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(virtualPkgs);

                    //是否运行在虚拟APP环境中
                    String inVirtualApkType = EasyProtectorLib.checkIsRunningInVirtualApk(
                            VSfaApplication.getInstance(),
                            "JLBCheXiaoAiBaiDuNoAiSR" + SecurityCheckUtil.getSingleInstance().getCurrentProcessName(),
                            null);
                    // The probe is given a fixed prefix plus the current process name. Any
                    // non-blank result counts as running inside a virtual app.
                    mDebugInfo.append("inVirtualApkType=", inVirtualApkType, "|");
                    boolean inVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(inVirtualApkType);
                    if (inVirtualApk)
                    {
                        LogEx.w(TAG, "inVirtualApkType=", inVirtualApkType);
                    }

                    //是否安装了定位钩子APP
                    PackageManager pm = VSfaApplication.getInstance().getPackageManager();

                    // A non-blank string means that at least one app list line or mock-location
                    // permission holder was found; the string itself is then scanned for blacklist
                    // keywords.
                    String isHadFakeLocationAppInstalled = getMockLocationAppInfo(pm);
                    boolean isHadFakeLocationApp = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(isHadFakeLocationAppInstalled);
                    boolean isHadFakeLocationAppInstalledAndInBlackList = false;
                    // Keyword matching is only worth doing when getMockLocationAppInfo found
                    // something; otherwise the blacklist flag can still be set per package in the
                    // loop below.
                    if (isHadFakeLocationApp)
                    {
                        LogEx.w(TAG, "isHadFakeLocationAppInstalled=", isHadFakeLocationAppInstalled);
                        //通过黑名单关键字筛选出定位钩子APP
                        isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList1(isHadFakeLocationAppInstalled);
                    }

                    // Set once any candidate package from the merged list turns out to be
                    // installed on the device.
                    boolean isHadVirtualApkInstall = false;
                    // getApplicationInfo throws NameNotFoundException for a package that is not
                    // installed, so reaching the next lines means the candidate is present.
                    for (String currentPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs)
                    {
                        try
                        {
                            CharSequence appName = pm.getApplicationInfo(currentPkg, PackageManager.GET_META_DATA).loadLabel(pm);
                            isHadVirtualApkInstall = true;
                            LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk=", inVirtualApk, currentPkg, appName);

                            mDebugInfo.append("isHadVirtualApkInstall=", true, "|",
                                    "黑名单APP=", appName, ":", currentPkg, "|");
                            // When several candidates are installed, the last one found provides
                            // the name shown in the warning dialog.
                            mInstalledVirtualApkName = TextUtils.valueOfNoNull(appName);

                            // A fresh flag is only set here when the earlier scan found nothing:
                            // the installed candidate's requested permissions are checked for
                            // ACCESS_MOCK_LOCATION, and the first hit ends the search.
                            if (!isHadFakeLocationApp)
                            {
                                //尚未检测到模拟位置APP时,则通过是否申请过虚拟定位权限进行复检
                                PackageInfo info = pm.getPackageInfo(currentPkg, PackageManager.GET_PERMISSIONS);
                                if (info.requestedPermissions != null && info.requestedPermissions.length > 0)
                                {
                                    for (String permission : info.requestedPermissions)
                                    {
                                        if (Manifest.permission.ACCESS_MOCK_LOCATION.equalsIgnoreCase(permission))
                                        {
                                            isHadFakeLocationApp = true;
                                            mDebugInfo.append("!复检到虚拟定位权限!", "|");
                                            break;
                                        }
                                    }
                                }
                            }
                            // The exact-name blacklist check runs for each installed candidate
                            // until one of them hits, after which it is skipped.
                            if (!isHadFakeLocationAppInstalledAndInBlackList)
                            {
                                //检查包名是否在模拟位置黑名单中
                                isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList2(currentPkg, appName);
                            }
                        }
                        catch (PackageManager.NameNotFoundException ignored)
                        {
                            //未安装当前虚拟APP
                        }
                        catch (Exception ex)
                        {
                            // Any other lookup failure is logged and the loop moves on to the next
                            // candidate, so one bad package cannot stop the scan.
                            LogEx.e(TAG, "virtualPkgs", ex);
                        }
                    }

                    //是否处于虚拟APP环境
                    String isHadOtherAppSoInfo = getLoadedSoInfo();
                    // A non-blank result covers both foreign .so lines and the exception text that
                    // getLoadedSoInfo returns when it cannot read the map.
                    boolean isHadOtherAppSoInfoAndIsTheNewBlackApp = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(isHadOtherAppSoInfo);
                    mDebugInfo.append("isHadOtherAppSoInfo=", isHadOtherAppSoInfoAndIsTheNewBlackApp, "|", "procSelfMaps=", isHadOtherAppSoInfo, "|");
                    if (isHadOtherAppSoInfoAndIsTheNewBlackApp)
                    {
                        LogEx.e(TAG, "HadOtherAppSoInfo=", isHadOtherAppSoInfo);
                    }

                    //是否处于虚拟APP环境
                    String isHadOtherAppInfo = getAppPathInfo(currentActivity);
                    // getAppPathInfo lists "key:value|" for each ApplicationInfo path or name that
                    // does not belong to this app; it returns an empty string when everything
                    // belongs or when serialising fails.
                    boolean isHadOtherAppInfoAndIsTheNewBlackApp = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(isHadOtherAppInfo);
                    String isTheBlackApp = "";
                    boolean isHadOtherAppInfoAndIsTheOldBlackApp = false;
                    // Each candidate package is searched for as a substring of the path text, and
                    // the first one found is recorded for the debug log.
                    for (String currentPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs)
                    {
                        if (isHadOtherAppInfo.contains(currentPkg))
                        {
                            isHadOtherAppInfoAndIsTheOldBlackApp = true;
                            isTheBlackApp = currentPkg;
                            break;
                        }
                    }
                    mDebugInfo.append("isHadOtherAppInfo=", isHadOtherAppInfoAndIsTheNewBlackApp, "|", "IsBlackApp=", isHadOtherAppInfoAndIsTheOldBlackApp, "=", isTheBlackApp, "|", "otherApplicationInfo=", isHadOtherAppInfo, "|");
                    if (isHadOtherAppInfoAndIsTheNewBlackApp)
                    {
                        LogEx.e(TAG, "otherApplicationInfo=", isHadOtherAppInfo, "isHadOtherAppSoInfo=", isHadOtherAppSoInfoAndIsTheNewBlackApp);
                    }
                    boolean isHadOtherAppInfoInVirtualDir = false;
                    // This catches paths under a "/virtual/" directory that none of the known
                    // candidate packages explained.
                    if ((!isHadOtherAppInfoAndIsTheOldBlackApp) && (isHadOtherAppInfo.contains("/virtual/")))//不在黑名单中但路径位于虚拟目录中
                    {
                        isHadOtherAppInfoInVirtualDir = true;
                        mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=", isHadOtherAppInfo, "|");
                    }


                    //xposed敏感状态检测
                    boolean isXposedExist = EasyProtectorLib.checkIsXposedExist();
                    // Unlike most flags, a positive result here always counts in the verdict
                    // below, with no server switch.
                    mDebugInfo.append("isXposedExist=", isXposedExist, "|");
                    if (isXposedExist)
                    {
                        LogEx.w(TAG, "isXposedExist=", isXposedExist);
                    }

                    String signatureMd5Unencrypted = "81F854E925D27F63E3F8F0F91D2C12B5";
                    // The MD5 of the signature returned by the library is compared with a fixed
                    // hex literal, so any build signed with a different key sets this flag.
                    boolean isSignatureNoMatched = !signatureMd5Unencrypted.equals(Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance())));
                    mDebugInfo.append("isSignatureNoMatched=", isSignatureNoMatched, "|");
                    if (isSignatureNoMatched)
                    {
                        LogEx.w(TAG, "isSignatureNoMatched=", isSignatureNoMatched);
                    }

                    // The upload is triggered by a fixed subset of raw flags that ignores the CM01
                    // switches, and it happens at most once per process after the callback has
                    // run.
                    if ((isDebug || isDebug2 || isMockLocation || isRoot || isDevMode || inVirtualApk || isHadOtherAppSoInfoAndIsTheNewBlackApp
                            || isHadOtherAppInfoAndIsTheNewBlackApp || isHadOtherAppInfoAndIsTheOldBlackApp || isHadOtherAppInfoInVirtualDir
                            || isXposedExist || isSignatureNoMatched)
                            && (!isHadUploaded))
                    {
                        try
                        {
                            // mContext is inherited from the task base class, since it is not
                            // declared in this anonymous subclass.
                            Context context = mContext;
                            // The zip is built asynchronously into the cache directory. The
                            // callback uploads it with an empty JsonObject and only then marks the
                            // upload as done.
                            VSfaPushManager.getZipFileAsync(context, true, false, true, context.getCacheDir(), file ->
                            {
                                VSfaPushManager.UploadData(file, null, new JsonObject());
                                isHadUploaded = true;
                            });
                        }
                        catch (Exception e)
                        {
                            LogEx.e(TAG, e);
                        }
                    }
                    // Debug, system debuggable, mock location, Xposed and signature mismatch
                    // always count. Every other flag counts only when its server switch is on, and
                    // the second argument is the default. Example: a rooted device with no server
                    // value uses the root default of false, so root alone leaves isUnsafe false.
                    boolean isUnsafe = isDebug || isDebug2 || isMockLocation
                            || ((isRoot||isSuDaemonRunning) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false))
                            || (isDevMode && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode", true))//默认启用
                            || (isAdbRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning", false))
                            || (findEmulator && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator", true))//默认启用
                            || (inVirtualApk && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk", false))
                            || (isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall", false))
                            || (isHadOtherAppSoInfoAndIsTheNewBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo", true))//默认启用
                            || (isHadOtherAppInfoAndIsTheNewBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo", false))
                            || (isHadOtherAppInfoAndIsTheOldBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo", true))//默认启用
                            || (isHadOtherAppInfoInVirtualDir && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo", true))//默认启用
                            || (isX86 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86", true))//默认启用
                            || (isNoSIM && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM", false))
                            || (isHadFakeLocationApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp", false))
                            || (isHadFakeLocationAppInstalledAndInBlackList && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp", true))//默认启用
                            || isXposedExist || isSignatureNoMatched
                            ;

                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_THE_HACKER";

                    // Safe result: the continuation is queued through publishProgress and the task
                    // returns false.
                    if (!isUnsafe)
                    {
                        LogEx.i(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", isUnsafe, mDebugInfo);
                        publishProgress(runnable);
                        return false;
                    }

                    // Enforcement gate. NoRunInUnSafeEnv defaults to the build flag. When both
                    // main-server switches are false, an unsafe verdict is only logged and the
                    // user continues as normal.
                    if ((!CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB.booleanValue()))
                            && (!CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted")))
                    {
                        LogEx.d(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", isUnsafe, mDebugInfo);
                        publishProgress(runnable);
                        return true;
                    }
                    LogEx.w(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", isUnsafe, mDebugInfo);
                    // isDestroyed is only queried from API 17 upward; below that, only isFinishing
                    // is used. A dead activity cannot host the dialog, so the task returns without
                    // showing it and without running the continuation.
                    final boolean isDestroyed = currentActivity.isFinishing()
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && currentActivity.isDestroyed());
                    if (isDestroyed)
                    {
                        LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                        return true;
                    }

                    //如果SD卡根目录存在指定的测试文件则忽略本次检测结果
                    boolean isAppDeviceTest = new File(Environment.getExternalStorageDirectory(), "!Ye6c692e7f873135fddf602c60f64a3ec6").exists();
                    // When a marker file with a fixed name exists at the root of external storage,
                    // the unsafe result is ignored and the continuation runs.
                    if(isAppDeviceTest)
                    {
                        LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                        publishProgress(runnable);
                        return true;
                    }

                    // The message starts with localised text that falls back to a string resource;
                    // the installed candidate's name and the developer-mode hint are added only
                    // when they apply.
                    final StringBuilder currentMsg = new StringBuilder();
                    currentMsg.append(VSfaI18N.getResText("NoRunInUnSafeEnvTips", TextUtils.getString(R.string.h1268)));
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName))
                    {
                        currentMsg.append("\n\n")
                                .append(TextUtils.getString(R.string.info_need_uninstall))
                                .append(mInstalledVirtualApkName)
                                .append("\n");
                    }
                    if(isDevMode)
                    {
                        currentMsg.append("\n\n")
                                .append(TextUtils.getString(R.string.info_need_close_dev_mode))
                                .append("\n");
                    }
                    LogEx.w(TAG, "弹窗提示=", currentMsg);

                    // A watchdog that closes the session. It is posted with a 60000 ms delay when
                    // the dialog is shown, and both buttons remove it, so it only runs if the
                    // dialog is never answered.
                    final Runnable fixNoDialogError = ()-> {
                        LogEx.e(TAG, "检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                        WebApiLogout.closeNow(currentActivity);
                    };
                    // The dialog and the delayed post touch views, so they are handed to
                    // publishProgress, the same path used for the continuation above.
                    publishProgress(()-> {
                        currentActivity.getWindow().getDecorView().postDelayed(fixNoDialogError, 60 * 1000);
                        MessageUtils.showDialogSafely(new AlertDialog.Builder(currentActivity)
                                .setTitle(TextUtils.getString(R.string.j1027))
                                .setMessage(currentMsg)
                                .setCancelable(false)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    // setCancelable(false) should make this unreachable; if the
                                    // dialog is cancelled anyway, the session is closed at once.
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        LogEx.e(TAG, "检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!");
                                        WebApiLogout.closeNow(currentActivity);
                                    }
                                })
                                .setNegativeButton(isDevMode?TextUtils.getString(R.string.label_close_dev_mode):null, isDevMode?new OnNoRepeatDialogClickListener()
                                {
                                    @Override
                                    protected void onClickEx(DialogInterface dialog, int which)
                                    {
                                        // removeCallbacks returns whether the watchdog was still
                                        // pending, and that result is written to the log.
                                        LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者", currentActivity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                        openDeveloperSettings(currentActivity);
                                        // The settings screen is opened before executGetCancel
                                        // runs, so the user ends up in developer options.
                                        WebApiLogout.executGetCancel(currentActivity, true);
                                    }
                                }:null)
                                .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener()
                                {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which)
                                    {
                                        LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定", currentActivity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                        WebApiLogout.executGetCancel(currentActivity, true);
                                    }
                                }).create());
                    });
                    // The unsafe path returns true, and the continuation is never run on this
                    // path.
                    return true;
                }
                catch (Exception ex)
                {
                    // Any exception during probing returns false and skips the continuation.
                    LogEx.e(TAG, ex);
                    return false;
                }
            }

            // Belongs to this task instance; it stays null unless a candidate package from the
            // merged list is installed.
            private String mInstalledVirtualApkName;

        }.execute();

    }

    /**
     * 获取其它可使用定位功能的APP信息
     */
    @NonNull
    public static String getMockLocationAppInfo(PackageManager pm)
    {
        // Built in two parts: app list lines that contain the marker text, each followed by a
        // backtick, then mock-location permission holders, each followed by "^". No line breaks
        // are used, so the result stays on one line in the debug buffer and logs.
        StringBuilder isHadFakeLocationAppInstalled = new StringBuilder();
        try
        {
            // VSfaPushManager.getAppList returns one entry per line, and only entries carrying the
            // fixed marker are kept.
            for(String currentInfo:VSfaPushManager.getAppList().split("\n"))
            {
                if (currentInfo.contains("模拟定位"))
                {
                    isHadFakeLocationAppInstalled.append(currentInfo).append("`");//不要加换行符!
                }
            }
            List<PackageInfo> packages;
            // API 33 and up passes a PackageInfoFlags object; 28 to 32 and 18 to 27 pass int
            // flags; below 18 the list stays empty. The inner version test picks
            // GET_SIGNING_CERTIFICATES in the first two branches and GET_SIGNATURES in the third.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                packages = pm.getPackagesHoldingPermissions(new String[]{Manifest.permission.ACCESS_MOCK_LOCATION}, PackageManager.PackageInfoFlags.of((long)
                        (PackageManager.GET_PERMISSIONS
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES)
                        )));
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)//support Android 9.x
            {
                packages = pm.getPackagesHoldingPermissions(new String[]{Manifest.permission.ACCESS_MOCK_LOCATION},
                        PackageManager.GET_PERMISSIONS | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES));
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)//support Android 4.3
            {
                packages = pm.getPackagesHoldingPermissions(new String[]{Manifest.permission.ACCESS_MOCK_LOCATION},
                        PackageManager.GET_PERMISSIONS | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES));
            }
            else
            {
                packages = new ArrayList<>();
            }

            for (PackageInfo pkgInfo : packages)
            {
                // The helper is given the builder itself; each true return adds a "^" separator
                // after the entry.
                if(VSfaPushManager.getSignatureMd5AndExcludeWhiteList(pm, pkgInfo, isHadFakeLocationAppInstalled))
                {
                    isHadFakeLocationAppInstalled.append("^");//不要加换行符!
                }
            }
            if(isHadFakeLocationAppInstalled.length() > 0)
            {
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", isHadFakeLocationAppInstalled);
            }
        }
        catch (Exception ex)
        {
            LogEx.e(TAG, "获取具有敏感权限的APP", ex);
        }
        // If an exception occurs, whatever had been collected before it is still returned.
        return isHadFakeLocationAppInstalled.toString();
    }

    /**
     * 通过黑名单关键字和黑名单包名检测模拟位置APP信息
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList1(String fakeLocationAppInfo)
    {
        // Example: info containing "com.example.mockgps|..." holds the keyword "mock", so the
        // method returns true and logs that keyword.
        boolean isHadFakeLocationAppInstalledAndInBlackList = false;
        // The text is lower-cased with Locale.ROOT, so keywords and packages only match when they
        // are themselves lower case.
        fakeLocationAppInfo = fakeLocationAppInfo.toLowerCase(Locale.ROOT);
        fakeLocationAppInfo = fakeLocationAppInfo.replace("|模拟定位!", "");//去除自己加入的特征码
        // Both helpers build a new list on every call, so the addAll below does not change any
        // shared list.
        List<String> blackKeyWordList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList();//同时包含黑名单包名
        blackKeyWordList.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
        for(String blackKey:blackKeyWordList)
        {
            // Blank entries, for example from server lists, are skipped, because contains("") is
            // true for any string and would flag every app.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(blackKey))
                continue;
            if (fakeLocationAppInfo.contains(blackKey))//当包名或APP名中存在黑名单关键字时
            {
                LogEx.w(TAG, "检测到安装了黑名单模拟位置的APP=", fakeLocationAppInfo, "命中关键字=", blackKey);
                isHadFakeLocationAppInstalledAndInBlackList = true;
                break;
            }
        }
        return isHadFakeLocationAppInstalledAndInBlackList;
    }
    /**
     * 检测包名是否在模拟位置APP黑名单中
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList2(String pkgName, CharSequence appNameForLog)
    {
        boolean isHadFakeLocationAppInstalledAndInBlackList = false;
        // Exact, case-sensitive match of the package name against the blacklist. Unlike the
        // keyword scan, substrings do not count here.
        if (checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList().contains(pkgName))//当黑名单中存在该包名时
        {
            LogEx.w(TAG, "检测到包名是模拟位置黑名单APP=", pkgName, appNameForLog);
            isHadFakeLocationAppInstalledAndInBlackList = true;
        }
        return isHadFakeLocationAppInstalledAndInBlackList;
    }
    /**
     * Returns a new list on every call: the fixed keywords come first, followed by the main
     * server's extra keywords.
     */
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList()
    {
        List<String> kingList = new ArrayList<>();
        kingList.add("定位");
        kingList.add("位置");
        kingList.add("gps");
        kingList.add("位移");
        kingList.add("fake");
        kingList.add("模拟");
        kingList.add("mock");
        kingList.add("cheat");
        kingList.add("影梭");
        kingList.add("狡兔");
        kingList.add("隐空间");
        kingList.add("榴莲开门");
        kingList.add("超越助手");
        kingList.add("抖商虚拟助手");
        kingList.add("飞云");
        kingList.add("隐私工具大全");
        kingList.add("神行者");
        kingList.add("天下游");
        kingList.add("天下任我行");
        kingList.add("路行助手");
        kingList.add("位移魔盒");
        kingList.add("出行通");
        kingList.add("桃子开门");
        kingList.add("瞬间转移");
        kingList.add("分身有术");
        // The server entries may be blank; the keyword scan skips those.
        kingList.addAll(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList"));
        return kingList;
    }

    /**
     * 模拟位置APP的包名黑名单
     */
    @NonNull
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList()
    {
        // A new ArrayList copied from the server list, so the fixed entries added below never go
        // into the server's own list. The list is rebuilt on every call, including once for each
        // installed candidate in runSecurityCheck.
        List<String> kingList = new ArrayList<>(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackPackageList"));
        kingList.add("com.paint.dwjl");
        kingList.add("com.paint.yssh");
        kingList.add("com.theappninjas.fakegpsjoystick");
        kingList.add("com.sdfsad.a123sdfaaa");
        kingList.add("com.droi.adocker.prp.addon.arm64");
        kingList.add("com.droi.adocker.pro");
        kingList.add("io.xudwoftencentmm");
        kingList.add("com.alibaba.dingtalk.focus");
        kingList.add("location.changer.fake.gps.spoof.emulator");
        kingList.add("ltd.lemeng.mockmap");
        kingList.add("top.xuante.moloc");
        kingList.add("xyz.xccb.liddhe");
        kingList.add("com.zhongxiong.sleeptimer");
        kingList.add("com.yuxi.fakergps");
        kingList.add("com.yunyou");
        kingList.add("com.xmstudio.locationmock");
        kingList.add("com.wifi99.android.locationcheater");
        kingList.add("com.wzmn.fs");
        kingList.add("com.wzmn.fs.addon.arm64");
        kingList.add("com.weidukongjian.location");
        kingList.add("com.tencen.mobileinside");
        kingList.add("com.navovo.mockmap");
        kingList.add("com.pdwl.mockgps");
        kingList.add("com.pdwl.quickmock");
        kingList.add("com.moli.virtuallocation");
        kingList.add("com.mh.mocklocation");
        kingList.add("com.location.magic");
        kingList.add("com.location.xiaoshenqi");
        kingList.add("com.location.jiaotv");
        kingList.add("com.location.jiaotv.plugin");
        kingList.add("com.lexa.fakegps");
        kingList.add("com.liufei.vlocation");
        kingList.add("com.justmmock.location");
        kingList.add("com.huichongzi.locationmocker");
        kingList.add("com.zcshou.gogogo");
        kingList.add("com.stx.jtmulti");
        kingList.add("com.location.jiaotu");
        kingList.add("com.location.jiaotu.plugin");


        kingList.add("com.qh.privacysec");
        kingList.add("com.location.assistant");
        kingList.add("com.imuji.vhelper");
        kingList.add("com.zb.xapp");
        kingList.add("com.weizhi.moni");
        kingList.add("com.fy32.location");
        kingList.add("com.location.universal");
        kingList.add("com.pdwl.jkgpsmock");
        kingList.add("com.third.ysgj");
        kingList.add("dev.lerist.fakelocation");
        kingList.add("com.lerist.fakelocation");
        kingList.add("weifan.vvgps");
        kingList.add("change.top.location");
        kingList.add("cn.cnnint.qudingwei");
        kingList.add("com.ahcupf4570.bfu4570pch");
        kingList.add("com.bigsing.fakemap");
        kingList.add("com.ce.uk312");
        kingList.add("com.ce.iu3");
        kingList.add("com.changelocation");
        kingList.add("com.ck.location");
        kingList.add("com.csquanyan.dinweishenqi");
        kingList.add("com.dailyke.runwalk");
        kingList.add("com.daka.like");
        kingList.add("com.dayan.phonelocation");
        kingList.add("com.aklala.rwx");
        kingList.add("com.deniu.multi");
        kingList.add("com.dingwei");
        kingList.add("com.dingweixiugai");
        kingList.add("com.dingweixiugaiw1");
        kingList.add("com.dingweizshou");
        kingList.add("com.doubee.location");
        kingList.add("com.drawable.flash");
        kingList.add("com.droi.adocker.wzmnfs");
        kingList.add("com.example.mockgps");
        kingList.add("com.felix.mocklocation");
        kingList.add("net.anylocation");
        kingList.add("com.txy.anywhere");
        kingList.add("com.ft.mapp");
        kingList.add("com.ft.sp.mapp");
        kingList.add("com.hehax.wzxg");
        kingList.add("com.hjk66.xndw");
        kingList.add("com.hoss.dressing");
        kingList.add("com.huan.location");
        kingList.add("com.huirw.vlmaster");
        kingList.add("com.isocial.fakelocation");
        kingList.add("com.jtjsb.mndwsq");
        kingList.add("com.jtjsb.virtualdwsq");
        kingList.add("com.jtjsb.virtuallocation");
        kingList.add("com.jtjsb.xndwsq");
        kingList.add("com.jtjsb.xnwzdashi");
        kingList.add("com.jufeng.jibub.channel_xunidww_10");
        kingList.add("com.just_soft.gps");
        kingList.add("com.kollway.android.mocklocation");
        kingList.add("com.kuxiong.phonelocation");
        kingList.add("com.leaves.zhushou");
        kingList.add("com.lexa.fakegpsdonate");
        kingList.add("com.lfqy.virtuallocation");
        kingList.add("com.litemob.dingweijingling");
        kingList.add("com.lkr.fakelocation");
        kingList.add("com.location.query");
        kingList.add("com.location.virtuallocation");
        kingList.add("com.lylm.virtualposition");
        kingList.add("com.mengyinyi.cn");
        kingList.add("com.mpp.wndw");
        kingList.add("com.my.wzdw");
        kingList.add("com.myapp.location");
        kingList.add("com.nanju.pthrough");
        kingList.add("com.nanoha.magicparticles");
        kingList.add("com.punch.dinglocation");
        kingList.add("com.qqkj66.virtuallocation");
        kingList.add("com.rong.xposed.fakelocation");
        kingList.add("com.sadjoke.fake");
        kingList.add("com.sjzf.location");
        kingList.add("com.svm.proteinbox_location");
        kingList.add("com.taozhiyu.fake.location");
        kingList.add("com.templa.mockloc");
        kingList.add("com.through.throughlocation");
        kingList.add("com.tiantian.android.jingling.mock.locate.tool");
        kingList.add("com.tim.apps.mockgps");
        kingList.add("com.tistory.maxxgreen.app.virtuallocation");
        kingList.add("com.tuokebao.multigps");
        kingList.add("com.tzh.mob");
        kingList.add("com.virtual.anylocation");
        kingList.add("com.vitual.location");
        kingList.add("com.webh5.md39e3fb7f1ee9138ae43d10e38f76d01");
        kingList.add("com.wechathelper");
        kingList.add("com.wl.chawei_location");
        kingList.add("com.wsk.mockgps");
        kingList.add("com.wstro.virtuallocation");
        kingList.add("com.wx.mockgps");
        kingList.add("com.xiaole.virtuallocation");
        kingList.add("com.xiaoniu.location");
        kingList.add("com.xiaoya.xndw");
        kingList.add("com.xunidingwei.newlocation");
        kingList.add("com.xxykj.editlocation");
        kingList.add("com.xzj.multiapps");
        kingList.add("com.yy.xuniweizhi");
        kingList.add("com.zczm.daka");
        kingList.add("com.zczm.weix");
        kingList.add("com.zerowidth.mock");
        kingList.add("com.zihu.fakeh");
        kingList.add("dkplugin.kfz.tvg");
        kingList.add("dkplugin.vkp.svd");
        kingList.add("dkplugin.jdk.qlk");
        kingList.add("dkplugin.jvx.axc");
        kingList.add("dkplugin.ypx.okr");
        kingList.add("dkplugin.olx.aug");
        kingList.add("duowan.duokaifenshen.luohe");
        kingList.add("gentools.fakealllocation");

        kingList.add("io.xndwofmmtt");
        kingList.add("io.xndwofxndwZS");
        kingList.add("io.xudwoftencentmm.addon.arm32");
        kingList.add("io.xudwoftencentmn");
        kingList.add("name.caiyao.fakegps");
        kingList.add("net.anylocation.ultra");
        kingList.add("om.wechatanywhere");
        kingList.add("plan3x.emptycityplan.mloc");
        kingList.add("cn.perfect.clockinl");
        kingList.add("com.chongzi.lcvip");
        kingList.add("com.lxzs");
        kingList.add("com.zui.position.travel");
        // Duplicates with the virtual-package list are possible; runSecurityCheck removes them
        // after merging.
        return kingList;
    }

    /**
     * 获取当前APP的安装来源包名
     *
     * @param context 上下文
     * @return 安装来源的包名,获取失败时返回null
     */
    public static String getInstallerPackageName(Context context)
    {
        try
        {
            PackageManager pm = context.getPackageManager();
            String pkgName = context.getPackageName();
            // From API 30 the installer name is read through InstallSourceInfo; older versions use
            // the PackageManager call directly.
            if (Build.VERSION.SDK_INT >= 30)
            {
                return pm.getInstallSourceInfo(pkgName).getInstallingPackageName();
            }
            else
            {
                return pm.getInstallerPackageName(pkgName);
            }
        }
        catch (Exception ex)
        {
            LogEx.w(TAG, ex);
        }
        // null is returned when the lookup throws, and getSystemInfoReport then writes
        // "Installer=null".
        return null;
    }

    //检查当前APP的各路径信息是否都属于本APP
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getAppPathInfo(Context context)
    {
        // An empty return means no anomaly was found, and callers treat it that way even when it
        // comes from the catch block.
        try
        {
            StringBuilder checkedInfo = new StringBuilder();
            // ApplicationInfo is serialised to JSON so that path fields can be read by name with
            // has and optString, and fields missing on a given Android version are simply skipped.
            final JSONObject currentApplicationInfo = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));
            // Up to Android 5.1 the data directory is expected under /data/data/. Later versions
            // expect /data/user/0/ and let the regex stand in for any user number.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)//Android5.1及以下
            {
                getOtherApplicationInfo_CheckIt(checkedInfo, currentApplicationInfo, "/data/data/",
                        null,
                        "dataDir");
            }
            else
            {
                getOtherApplicationInfo_CheckIt(checkedInfo, currentApplicationInfo, "/data/user/0/",
                        Pattern.compile("/data/user/\\d+/"),
                        "dataDir",
                        "credentialProtectedDataDir");
            }
            // The device-protected directory is checked on every version; when the key is absent
            // from the JSON, the helper adds nothing.
            getOtherApplicationInfo_CheckIt(checkedInfo, currentApplicationInfo, "/data/user_de/0/",
                    Pattern.compile("/data/user_de/\\d+/"),
                    "deviceProtectedDataDir");
            // From Android 11 up, app code directories may contain a random "~~…==" segment, so
            // the split-based helper is used; nativeLibraryDir is only checked before Android 11.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                getOtherApplicationInfo_CheckDataAPP_SDK30(checkedInfo, currentApplicationInfo,
                        "publicSourceDir",
                        "scanPublicSourceDir",
                        "scanSourceDir",
                        "sourceDir"
                        );
            }
            else
            {
                // Before Android 11 a /mnt/asec/ prefix is rewritten to /data/app/ before the
                // prefix test, so apps installed on ASEC storage still match.
                getOtherApplicationInfo_CheckIt(checkedInfo, currentApplicationInfo, "/data/app/",
                        Pattern.compile("/mnt/asec/"),
                        "nativeLibraryDir",
                        "publicSourceDir",
                        "scanPublicSourceDir",
                        "scanSourceDir",
                        "sourceDir"
                );
            }
            // With an empty prefix, the process name, task affinity and package name must each
            // start with the app's own package id; a process such as "<own package>:remote"
            // passes.
            getOtherApplicationInfo_CheckIt(checkedInfo, currentApplicationInfo, "",
                    null,
                    "processName",
                    "taskAffinity",
                    "packageName"
            );
            return checkedInfo.toString();
        }
        catch (Exception ex)
        {
            LogEx.e(TAG, "checkOtherApplicationInfo", ex);
            return "";
        }
    }


    /**
     * Checks path fields for Android 11 and up. Each non-blank value that lies under neither the
     * old nor the new directory layout of this app is appended as "key:value|".
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder checkedInfo, JSONObject currentApplicationInfo, String... keyList)
    {
        for (String key : keyList)
        {
            if (currentApplicationInfo.has(key))
            {
                String temp = currentApplicationInfo.optString(key);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(temp))
                {
                    //极其罕见的情况，理论上现在写死的要比对的属性都应该能拿到值
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, temp, currentApplicationInfo.toString());
                    // Blank values are logged but not reported, so they never mark the app as
                    // foreign.
                    continue;
                }
                //旧格式: /data/app/包名-xxx/base.apk
                //新格式: /data/app/~~xxx==/包名-xxx/base.apk
                if(temp.startsWith("/data/app/com.hisightsoft.haixiaotong-"))
                    continue;
                // Example: "/data/app/~~abc==/<own>-xyz/base.apk" splits into "", "data", "app",
                // "~~abc==", "<own>-xyz" and "base.apk", so items[4] is the package directory.
                String[] items = temp.split("/");
                if(items.length >= 5 && items[4].startsWith("com.hisightsoft.haixiaotong-"))
                {
                    continue;
                }

                // Anything that fits neither layout is recorded; a single record makes the
                // caller's result non-blank.
                checkedInfo.append(key).append(':').append(temp).append('|');
            }

        }
    }

    /**
     * 记录路径不以本APP包名开头的属性(忽略系统级分身路径)
     */
    private static void getOtherApplicationInfo_CheckIt(StringBuilder checkedInfo, JSONObject currentApplicationInfo, @NonNull String self, @Nullable Pattern anyDataPathRegex, String... keyList)
    {
        // compareValue is the path prefix followed by the app's own package; every field value
        // must start with it.
        String compareValue = TextUtils.valueOfNoNull(self) + "com.hisightsoft.haixiaotong";//路径前缀+本APP包名
        for (String key : keyList)
        {
            if (currentApplicationInfo.has(key))
            {
                String temp = currentApplicationInfo.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(temp))
                {
                    //极其罕见的情况，理论上现在写死的要比对的属性都应该能拿到值
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, temp, currentApplicationInfo.toString());
                    continue;
                }
                if (!temp.startsWith(compareValue))
                {
                    // A value that fails the plain prefix test gets a second chance: the regex
                    // replaces its first match with the expected prefix. Example:
                    // "/data/user/10/<own>" becomes "/data/user/0/<own>", passes, and is only
                    // logged. The replacement text holds no $ or backslash, so it is inserted
                    // literally.
                    if (anyDataPathRegex == null || !anyDataPathRegex.matcher(temp).replaceFirst(self).startsWith(compareValue))
                    {
                        checkedInfo.append(key).append(':').append(temp).append('|');
                    }
                    else
                    {
                        LogEx.w(TAG, "检测到系统级分身路径,已忽略", "key=", key, temp);
                    }
                }
            }

        }
    }


    /**
     * 获取加载的SO库信息
     *
     * @return 加载的SO库信息
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getLoadedSoInfo()
    {
        try
        {
            // /proc/self/maps lists every file mapped into this process, one mapping per line,
            // with the path at the end of the line.
            BufferedReader procReader = new BufferedReader(new FileReader("/proc/self/maps"));
            try
            {
                StringBuilder procSelfMaps = new StringBuilder();
                String line;
                while((line = procReader.readLine()) != null)
                {
                    // Only .so files from app, user data, external storage or temporary
                    // directories are examined, so system libraries never show up.
                    if(line.endsWith(".so") && (
                            line.contains("/data/app/")
                            || line.contains("/data/data/")
                            || line.contains("/mnt/asec/")
                            || line.contains("/data/user")
                            || line.contains("/storage/emulated/")
                            || line.contains("/sdcard/")
                            || line.contains("/data/local/tmp")))
                    {
                        // The offset skips "/data/app/" (10 characters) or otherwise 11
                        // characters, the length of "/data/data/". Example:
                        // ".../data/app/<pkg>-1/lib/arm64/libx.so" gives compName "<pkg>-1".
                        int start = line.indexOf("/") + (line.contains("/data/app/")?10:11);
                        int end = line.indexOf("/", start);
                        String compName = line.substring(start, end);
                        // From Android 11 up, a "~~…==" first segment is replaced by the next path
                        // segment, which holds the package name.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && compName.startsWith("~~") && compName.endsWith("=="))
                        //类似 /data/app/~~xxx==/包名-xxx/base.apk
                        {
                            start = end + 1;
                            end = line.indexOf("/", start);
                            compName = line.substring(start, end);
                        }
                        // Libraries from this app and the WebView library are left out, so a
                        // normal process produces an empty result.
                        if(compName.startsWith("com.hisightsoft.haixiaotong") || line.contains("libwebviewchromium.so"))
                            continue;
                        // Each hit is written as the component name, a tab, then the whole maps
                        // line.
                        procSelfMaps.append(compName).append('\t').append(line).append('\n');
                    }
                }
                return procSelfMaps.toString();
            }
            finally
            {
                // The reader is closed in finally, on both a normal return and an exception.
                procReader.close();
            }
        }
        catch (Exception ex)//读取失败时返回异常信息
        {
            // Returning the exception text makes a read failure non-blank, so runSecurityCheck
            // counts it as a hit.
            return ex.toString();
        }
    }

    /**
     * Builds one string of "|key=value" segments. Each segment starts with "|", so a key can be
     * found by substring search. The debuggable, mock.location, su_daemon, adbd, ADB, WIFI_ADB,
     * developer-mode, gsm.sim.state and x86-related entries feed flags in runSecurityCheck; the
     * rest is diagnostic text.
     */
    public static String getSystemInfoReport()
    {
        StringBuilder systemBuildPropInfo = new StringBuilder();
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("debuggable").append('=').append(SystemPropertiesProxy.get("ro.debuggable"));
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("su_daemon").append('=').append(SystemPropertiesProxy.get("init.svc.su_daemon"));
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("adbd").append('=').append(SystemPropertiesProxy.get("init.svc.adbd"));

        // This context is used for settings, device policy and proxy lookups; the installer lookup
        // uses the application instance instead.
        Context context = ActivityTracker.requireContext();
        try
        {
            ContentResolver cr = context.getContentResolver();
            systemBuildPropInfo.append("|");
            systemBuildPropInfo.append("mock.location").append('=').append(SystemPropertiesProxy.get("ro.allow.mock.location"));
            // The setting digit is appended straight after the property value with no separator,
            // so the two form one value in the report.
            systemBuildPropInfo.append(getSystemBuildPropInfo_getSysSetting(cr, Settings.Secure.ALLOW_MOCK_LOCATION));
            systemBuildPropInfo.append("|");
            systemBuildPropInfo.append("ADB").append('=').append(getSystemBuildPropInfo_getSysSetting(cr, Settings.Global.ADB_ENABLED));
            systemBuildPropInfo.append("|");
            systemBuildPropInfo.append("WIFI_ADB").append('=').append(getSystemBuildPropInfo_getSysSetting(cr, "adb_wifi_enabled"));
            //当前是否处于开发者模式敏感状态检测
            systemBuildPropInfo.append("|");
            // From API 17 up, the Global developer-settings key is read, and the Secure key before
            // that.
            systemBuildPropInfo.append("开发者模式").append('=').append(getSystemBuildPropInfo_getSysSetting(cr, Build.VERSION.SDK_INT>=17?Settings.Global.DEVELOPMENT_SETTINGS_ENABLED:Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED));

            systemBuildPropInfo.append("|");
            systemBuildPropInfo.append("Installer").append('=').append(getInstallerPackageName(VSfaApplication.getInstance()));

            DevicePolicyManager mDPM = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // getActiveAdmins may return null, which the check below covers; each admin is written
            // as a short component string ending in ";".
            List<ComponentName> admins = mDPM.getActiveAdmins();
            systemBuildPropInfo.append("|");
            systemBuildPropInfo.append("Admins").append('=');
            if(admins != null && !admins.isEmpty())
            {
                for (ComponentName admin : admins)
                {
                    systemBuildPropInfo.append(admin.toShortString()).append(';');
                }
            }
        }
        catch (Exception ex)
        {
            // A failure here skips the rest of this block, but the report still goes on with the
            // proxy and build entries below.
            LogEx.e(TAG, "开发者模式", ex);
        }

        systemBuildPropInfo.append("|");
        // These are the JVM-wide proxy properties; the active network's proxy is added separately
        // by the next call.
        systemBuildPropInfo.append("http.proxy").append('=').append(SystemPropertiesProxy.get("http.proxyHost")).append(":").append(SystemPropertiesProxy.get("http.proxyPort"));
        getSystemBuildPropInfo_addWiFiProxyInfo(context, systemBuildPropInfo);

        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("arch").append('=').append(SystemPropertiesProxy.get("ro.arch"));
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("variant").append('=').append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.variant"));
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("features").append('=').append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.features"));
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("arm").append('=').append(SystemPropertiesProxy.get("ro.dalvik.vm.isa.arm"));
        systemBuildPropInfo.append("|");
        // The ABI fields are among the likely sources of "X86" for the emulator test in
        // runSecurityCheck.
        systemBuildPropInfo.append("CPU_ABI").append('=').append(Build.CPU_ABI);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("CPU_ABI2").append('=').append(Build.CPU_ABI2);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("abilist").append('=').append(SystemPropertiesProxy.get("ro.product.cpu.abilist"));
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("abilist32").append('=').append(SystemPropertiesProxy.get("ro.product.cpu.abilist32"));
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("abilist64").append('=').append(SystemPropertiesProxy.get("ro.product.cpu.abilist64"));
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("description").append('=').append(SystemPropertiesProxy.get("ro.build.description"));

        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("fgp1").append('=').append(Build.FINGERPRINT);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("fgp2").append('=').append(SystemPropertiesProxy.get("ro.bootimage.build.fingerprint"));
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("characteristics").append('=').append(SystemPropertiesProxy.get("ro.build.characteristics"));
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("BOOTLOADER").append('=').append(Build.BOOTLOADER);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("bootmode").append('=').append(SystemPropertiesProxy.get("ro.bootmode"));
        systemBuildPropInfo.append("|");
        // gsm.sim.state is the likely source of "NOT_READY" for the missing-SIM test.
        systemBuildPropInfo.append("gsm.sim.state").append('=').append(SystemPropertiesProxy.get("gsm.sim.state"));
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("gsm.network.type").append('=').append(SystemPropertiesProxy.get("gsm.network.type"));

        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("ID").append('=').append(Build.ID);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("serialno").append('=').append(SystemPropertiesProxy.get("ro.boot.serialno"));
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("net.hostname").append('=').append(SystemPropertiesProxy.get("net.hostname"));
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("net.bt.name").append('=').append(SystemPropertiesProxy.get("net.bt.name"));
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("DISPLAY").append('=').append(Build.DISPLAY);

        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("PRODUCT").append('=').append(Build.PRODUCT);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("DEVICE").append('=').append(Build.DEVICE);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("BOARD").append('=').append(Build.BOARD);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("MANUFACTURER").append('=').append(Build.MANUFACTURER);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("BRAND").append('=').append(Build.BRAND);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("MODEL").append('=').append(Build.MODEL);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("RADIO").append('=').append(Build.RADIO);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("HARDWARE").append('=').append(Build.HARDWARE);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("TYPE").append('=').append(Build.TYPE);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("TAGS").append('=').append(Build.TAGS);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("USER").append('=').append(Build.USER);
        systemBuildPropInfo.append("|");
        systemBuildPropInfo.append("HOST").append('=').append(Build.HOST);
        return systemBuildPropInfo.toString();
    }

    /**
     * Appends the proxy of the active network. Nothing is added below API 23, where
     * getActiveNetwork does not exist.
     */
    private static void getSystemBuildPropInfo_addWiFiProxyInfo(Context context, StringBuilder systemBuildPropInfo)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)// Starting with ConnectivityManager.VERSION_CODES.M,
            // [ConnectivityManager.getActiveNetwork]
        {
            try
            {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network activeNetwork = connMgr.getActiveNetwork();
                LinkProperties linkProps = connMgr.getLinkProperties(activeNetwork);
                // With no link properties, for example with no active network, an empty "wifi="
                // entry is written and the method stops.
                if(linkProps == null)
                {
                    systemBuildPropInfo.append("|");
                    systemBuildPropInfo.append("wifi").append('=');
                    return;
                }

                ProxyInfo proxyInfo = linkProps.getHttpProxy();
                // No proxy on the active network gives an empty "wifi.proxy=" entry.
                if(proxyInfo == null)
                {
                    systemBuildPropInfo.append("|");
                    systemBuildPropInfo.append("wifi.proxy").append('=');
                    return;
                }

                String host = proxyInfo.getHost();
                int port = proxyInfo.getPort();
                systemBuildPropInfo.append("|");
                // The entry is written as "wifi.proxy=host:port"; a PAC address and an exclusion
                // list may follow it.
                systemBuildPropInfo.append("wifi.proxy").append('=').append(host).append(":").append(port);
                Uri pacFileUrl = proxyInfo.getPacFileUrl();
                // A PAC URL, when present, is added after "@".
                if(pacFileUrl != null)
                {
                    systemBuildPropInfo.append("@").append(pacFileUrl);
                }

                String[] exclusionList = proxyInfo.getExclusionList();
                // The exclusion list is added as JSON after "~", but only when its first entry is
                // not blank.
                if(exclusionList.length > 0 && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(exclusionList[0]))
                {
                    systemBuildPropInfo.append("~").append(JsonUtils.toJson(exclusionList));
                }
            }
            catch (Exception ex)
            {
                LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", ex);
            }
        }
    }


    /**
     * Returns 1 when the key reads 1 in Settings.Global (API 17 and up) or in Settings.Secure. A
     * missing key, a denied read or any other value gives 0. The caller appends this int straight
     * into the report.
     */
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver cr, String key)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)// Android 4.2 (API 17 / JELLY_BEAN_MR1)
        {
            try
            {
                if(Settings.Global.getInt(cr, key) == 1)
                {
                    return 1;
                }
            }
            catch (Settings.SettingNotFoundException | SecurityException ex)
            {
                // The exception is swallowed on purpose so that the Secure table is still tried.
                ;
            }
        }

        try
        {
            if(Settings.Secure.getInt(cr, key) == 1)
            {
                return 1;
            }
        }
        catch (Settings.SettingNotFoundException | SecurityException ex)
        {
            // A missing key or denied read in the Secure table falls through to return 0.
            ;
        }

        return 0;
    }

    /**
     * Tries the developer options screen first. If no activity handles it, the method opens the
     * main settings screen with a toast giving the steps, and shows another toast if that fails
     * too.
     */
    public static void openDeveloperSettings(Context context)
    {
        try
        {
            // 尝试跳转到开发者选项
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // 如果没有找到页面，尝试跳转到系统设置
            try
            {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(intent);
                // The toast is shown after the settings activity has been started.
                Toast.makeText(context, "请前往：设置 → 关于手机 → 连续点击「版本号」", Toast.LENGTH_LONG).show();
            }
            catch (Exception ex)
            {
                Toast.makeText(context, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void reportFakeLocationApp(PackageManager pm, PackageInfo packageInfo)
    {
        Map<String/*Log-Tag*/, Object/*Log-Message*/> customerLog = new HashMap<>();
        // The analytics value is one string of the form "signature md5|S or U|package|label",
        // where S marks an app with FLAG_SYSTEM set.
        customerLog.put("FakeLocAppInfo_16467", String.format("%s|%s|%s|%s", VSfaPushManager.getSignatureMd5AndOrg(packageInfo), (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U", packageInfo.packageName, packageInfo.applicationInfo.loadLabel(pm)));
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", customerLog);
    }

    public static void checkLogAndFinishApp()
    {
        try
        {
            // The scan only starts when the random value from getRandomIntRange(3, 1) is even;
            // otherwise the method does nothing.
            if (RandomUtils.getRandomIntRange(3, 1) % 2 == 0)
            {
                // The log scan runs on its own low-priority thread, so the caller never waits for
                // file reading.
                Thread thread = new Thread(()-> {
                    try
                    {
                        LogEx.i(TAG, "fafeng2");
                        // The file name is the later of the inner clock's date and the device
                        // date, taken as eight-digit yyyyMMdd numbers, followed by ".log";
                        // Math.max picks the larger number.
                        String logName = String.valueOf(
                                Math.max(
                                        Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd")),
                                        Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date()))
                                )
                        ) + ".log";
                        File logFile = new File(VSfaApplication.getInstance().getDir("log", 0), logName);
                        // try-with-resources closes the reader on every exit, including the early
                        // return; a missing log file throws and is only logged.
                        try (BufferedReader logReader = new BufferedReader(new FileReader(logFile)))
                        {
                            // The two search strings come from ZstdHelper decompressing fixed
                            // bytes; valueOfNoNull makes them non-null.
                            String line, ContextSignatureNoMatched = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(),
                                    Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi", Base64.NO_WRAP),
                                    String.class)),
                                    hadOtherAppSoInfo = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(),
                                            Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==", Base64.NO_WRAP),
                                            String.class));
                            while (null != (line = logReader.readLine()))
                            if (line.contains(ContextSignatureNoMatched) || line.contains(hadOtherAppSoInfo))
                            {
                                // A matching line that also contains "ZSTD" ends the whole scan
                                // without finishing the app.
                                if (line.contains("ZSTD"))
                                {
                                    return;
                                }
                                LogEx.i(TAG, "fafeng3", (line.contains(ContextSignatureNoMatched) ? ContextSignatureNoMatched : hadOtherAppSoInfo));
                                // The first qualifying line finishes the whole app, and the loop
                                // then stops.
                                BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                                break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        LogEx.e(TAG, e);
                    }
                });
                // MIN_PRIORITY keeps the file scan from competing with the UI thread.
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        }
        catch (Exception ex)
        {
            LogEx.e(TAG, ex);
        }
    }

    /**
     * Rewrites some default preference values. It does nothing for an odd num, or when the random
     * value from getRandomIntRange(9, 1) is divisible by 4.
     */
    public static void cleanPreferenceKeys(int num)
    {
        try
        {
            if (num % 2 != 0)
            {
                return;
            }
            if(RandomUtils.getRandomIntRange(9, 1)%4==0)
            {
                return;
            }

            // Only the default SharedPreferences file is touched, and all changes go through a
            // single editor.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VSfaApplication.getInstance());
            Map<String, ?> all = preferences.getAll();
            SharedPreferences.Editor editor = preferences.edit();
            for (Map.Entry<String, ?> entry : all.entrySet())
            {
                // ".\\d+" matches one character followed by digits only, such as "a12"; those keys
                // are overwritten with boolean false whatever their old type was.
                if (entry.getKey().matches(".\\d+"))
                {
                    LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                    editor.putBoolean(entry.getKey(), false);
                }
                else if (entry.getKey().matches("(.\\d+)|(.[3,])"))
                {
                    LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                    // A key that reaches this branch, such as the two-character "k," holding "v",
                    // is stored as the string "vk,".
                    editor.putString(entry.getKey(), TextUtils.valueOfNoNull(entry.getValue()) + entry.getKey());
                }
            }
            // apply writes asynchronously, so the method returns before the changes reach disk.
            editor.apply();
        }
        catch (Exception e)
        {
            LogEx.e(TAG, "", e);
        }
    }

}
