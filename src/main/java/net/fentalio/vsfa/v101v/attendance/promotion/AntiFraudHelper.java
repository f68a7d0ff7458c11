/*
 * Decides whether the device environment is acceptable before a caller's action goes ahead.
 * runAntiFraudCheck throttles repeat calls, then on a background task with a progress dialog it
 * gathers signals from EasyProtectorLib, from a pipe-separated string of system properties and
 * settings built by getSystemBuildPropInfo, from installed mock-location and blacklisted packages,
 * from foreign .so mappings in /proc/self/maps and from paths in the app's own ApplicationInfo.
 * Some signals mark the environment unsafe on their own, while others count only when a CM01
 * setting enables them, and a subset also triggers a one-time upload of a zipped log. A safe
 * result, or an unsafe one with enforcement switched off, passes onOK to publishProgress;
 * otherwise a non-cancelable warning dialog is shown whose buttons call WebApiLogout. Two
 * standalone routines at the end scan the current day's log file and rewrite selected default
 * preferences, each gated by a random draw.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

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
import android.content.pm.InstallSourceInfo;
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
import java.util.Set;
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

public class AntiFraudHelper{
    private static final String TAG = "AntiFraud";
    /**
     * SystemClock.elapsedRealtime() value taken when the last full check started; shared by every
     * caller of runAntiFraudCheck and used only for the 5-second throttle.
     */
    private static long mLastCheckAsyncTime = 0;

    /**
     * Runs the environment checks for the given activity and calls onOK, through publishProgress,
     * only when the run decides the caller may continue. onOK may also run directly on this thread
     * when the throttle or the CM01 switch skips the checks. If any check throws, the catch block
     * only logs, so onOK is never passed on for that run.
     */
    public static void runAntiFraudCheck(final Activity activity, final Runnable onOK){
        // Compares class names rather than using instanceof, so a subclass of LoginActivity is not
        // treated as the login screen and stays subject to the throttle.
        boolean isLoginActivity = activity.getClass().getName().equals(LoginActivity.class.getName());
        if(!isLoginActivity) {
            // Time since the previous check started. The login screen skips this throttle, so each
            // login attempt always runs the full check.
            long lastCheckedTime = SystemClock.elapsedRealtime() - mLastCheckAsyncTime;
            // For example, a call 3000 ms after the previous start is under 5000, so the checks
            // are skipped and onOK runs at once. The skip counts as a pass, not a failure.
            if (lastCheckedTime < 5000) {
                LogEx.w(TAG, "监测到调用频率过高,直接忽略本次调用!", lastCheckedTime);
                onOK.run();
                return;
            }
        }
        // The CM01 switch can limit checking to the login screen. Every other activity then goes
        // straight to onOK, and the throttle timestamp is left unchanged.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin") && !isLoginActivity) {
            LogEx.w(TAG,"其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
            onOK.run();
            return;
        }
        LogEx.i(TAG, "检测中",activity.getClass().getSimpleName());
        // The throttle timestamp is stamped when the check starts, not when it ends, so a second
        // call made while a slow check is still running is also throttled.
        final long startTime = mLastCheckAsyncTime = SystemClock.elapsedRealtime();
        new ParallelAsyncTask4CpuWithDialog(activity, TextUtils.getString(R.string.h1309)) {
            // Label of the last installed package from virtualPkgs found in the loop below. A
            // later hit overwrites an earlier one, and the dialog names only this one.
            private String mInstalledVirtualApkName;
            // Collects every signal as key=value pairs separated by '|'. It is logged with the
            // final result so each decision can be traced afterwards.
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
            @Override
            protected Boolean doInBackground_ProcessIt() {
                boolean isDebug=false,isRoot=false,isXposedExist=false,findEmulator=false, isSignatureNoMatched=false, isMockLocation=false, isSuDaemonRunning = false;
                boolean inVirtualApkAndArea = false, isHadVirtualApkInstall = false , isHadOtherAppSoInfo = false, isHadOtherAppInfo = false, isHadOtherAppBlackApp = false, isHadOtherAppNewAppInfo = false, isAdbRunning = false, isDevMode = false, isX86 = false, isNOT_READY = false,isHadFakeLocationAppInstalled=false;
                boolean isBlackFakeLocationAppInstalled = false;
                try {
                    isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    mDebugInfo.append("isDebug=", isDebug, "|");
                    if (isDebug) {
                        LogEx.w(TAG, "isDebug=", isDebug);
                    }
                    // Root is recorded here but counts as unsafe only when the
                    // NoRunInUnSafeEnvAndNoRooted setting allows it in isUnsafeEnv.
                    isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=", isRoot, "|");
                    if (isRoot) {
                        LogEx.w(TAG, "isRoot=", isRoot);
                    }
                    // The substring tests that follow depend on the exact key=value layout
                    // produced by getSystemBuildPropInfo, such as "|debuggable=1" or "|ADB=1".
                    // Renaming a key or changing a value format there silently disables the
                    // matching test here.
                    String systemBuildPropInfo = getSystemBuildPropInfo();
                    mDebugInfo.append("systemBuildPropInfo=", systemBuildPropInfo, "|");
                    // ro.debuggable is appended verbatim after "debuggable=", so a value of 1
                    // gives "debuggable=1" and this flag becomes true.
                    boolean isDebug2 = systemBuildPropInfo.contains("debuggable=1");
                    if (isDebug2) {
                        LogEx.w(TAG, "isDebug2=", true);
                    }
                    // The mock.location segment holds the 0/1 setting alone; the
                    // ro.allow.mock.location property has its own allow_mock key.
                    isMockLocation = systemBuildPropInfo.contains("mock.location=1");
                    if (isMockLocation) {
                        LogEx.w(TAG, "isMockLocation=", true);
                    }
                    // init.svc.su_daemon holds a service state, so "running" is the only value
                    // that sets this flag.
                    isSuDaemonRunning = systemBuildPropInfo.contains("su_daemon=running");
                    if (isSuDaemonRunning) {
                        LogEx.w(TAG, "isSuDaemonRunning=", true);
                    }
                    // ADB counts as running if the adbd service state is "running" or either
                    // settings lookup returned 1. getSystemBuildPropInfo_getSysSetting only ever
                    // returns 0 or 1, so "=1" is an exact test.
                    isAdbRunning = systemBuildPropInfo.contains("adbd=running") || systemBuildPropInfo.contains("ADB=1") || systemBuildPropInfo.contains("WIFI_ADB=1");
                    if (isAdbRunning) {
                        LogEx.w(TAG, "isAdbRunning=", true);
                    }
                    // The development_settings_enabled lookup is written under a Chinese key
                    // label, so the match must use that same label.
                    isDevMode = systemBuildPropInfo.contains("开发者模式=1");
                    if (isDevMode) {
                        LogEx.w(TAG, "isDevMode=", true);
                    }
                    // Uppercases the whole info string, so "X86" in any value matches, not only in
                    // the CPU fields. For example, a CPU_ABI of "x86_64" becomes "X86_64" and sets
                    // the flag.
                    isX86 = systemBuildPropInfo.toUpperCase().contains("X86");
                    if (isX86) {
                        LogEx.w(TAG, "检测到X86标识!大概率是模拟器!");
                    }
                    // Matches a NOT_READY value anywhere in the info string, such as the
                    // gsm.sim.state property.
                    isNOT_READY = systemBuildPropInfo.contains("NOT_READY");
                    if (isNOT_READY) {
                        LogEx.w(TAG, "居然没有SIM卡?应该是模拟器吧?");
                    }
                    // The callback flattens the library's multi-line report for the debug log:
                    // newline runs become a space, " = " becomes "=", and the "Test start " prefix
                    // is removed.
                    findEmulator = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(), info -> mDebugInfo.append("findEmulator=", info.replaceAll("[\r\n]+",  " ").replace(" = ", "=").replace("Test start ", ""), "|"));
                    mDebugInfo.append("findEmulatorResult=", findEmulator, "|");
                    if (findEmulator) {
                        LogEx.w(TAG, "findEmulator=", true);
                    }
                    //合并各来源的虚拟/多开APP包名并去重
                    //noinspection ConstantConditions
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                    //noinspection ConstantConditions
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
                    //noinspection ConstantConditions
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));
                    //noinspection ConstantConditions
                    Set<String> newVirtualPkgs = new HashSet<>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                    //noinspection ConstantConditions
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                    //noinspection ConstantConditions
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(newVirtualPkgs);

                    // A non-blank return value names the kind of virtual container detected; blank
                    // or null means none. The prefix string and the current process name are
                    // passed through to the library as given.
                    String virtualApkType = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(), "JLBCheXiaoAiBaiDuNoAiSR"+ SecurityCheckUtil.getSingleInstance().getCurrentProcessName(), null);
                    mDebugInfo.append("inVirtualApkType=", virtualApkType, "|");
                    inVirtualApkAndArea = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(virtualApkType);
                    if (inVirtualApkAndArea) {
                        LogEx.w(TAG, "inVirtualApkType=", virtualApkType);
                    }

                    // The PackageManager is shared by the fake-location scan and the virtual
                    // package loop below.
                    PackageManager pm = VSfaApplication.getInstance().getPackageManager();
                    String fakeLocationAppList = getFakeLocationAppList(pm);
                    // Assignment inside the condition: the flag is true whenever
                    // getFakeLocationAppList found any line, and only then is that text matched
                    // against the keyword and package blacklists.
                    if (isHadFakeLocationAppInstalled = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fakeLocationAppList)) {
                        LogEx.w(TAG, "isHadFakeLocationAppInstalled=", fakeLocationAppList);
                        isBlackFakeLocationAppInstalled = checkIsHadFakeLocationAppInstalledAndInBlackList1(fakeLocationAppList);
                    }

                    // Probes each known virtual or multi-instance package. getApplicationInfo
                    // throws NameNotFoundException for a package that is not installed, so only
                    // installed ones reach the body.
                    for (String p : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                        try {
                            CharSequence appName = pm.getApplicationInfo(p, PackageManager.GET_META_DATA).loadLabel(pm);
                            LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk=", inVirtualApkAndArea, p, appName);
                            // The flag is set inside the append call, so every installed package
                            // both sets isHadVirtualApkInstall and adds its label and package name
                            // to the debug log.
                            mDebugInfo.append("isHadVirtualApkInstall=", isHadVirtualApkInstall = true, "|", "黑名单APP=", appName, ":", p, "|");
                            mInstalledVirtualApkName = TextUtils.valueOfNoNull(appName);
                            // Looks again for the mock-location permission only while no
                            // fake-location app has been found yet. The first package that
                            // requests it sets the flag, and later packages skip this lookup.
                            if (!isHadFakeLocationAppInstalled){
                                PackageInfo packageInfo = pm.getPackageInfo(p, PackageManager.GET_PERMISSIONS);
                                String[] requestedPermissions = packageInfo.requestedPermissions;
                                if (requestedPermissions != null && requestedPermissions.length > 0) {
                                    for (String requestedPermission : requestedPermissions) {
                                        if("android.permission.ACCESS_MOCK_LOCATION".equalsIgnoreCase(requestedPermission)){
                                            mDebugInfo.append("!复检到虚拟定位权限!", "|");
                                            isHadFakeLocationAppInstalled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Exact package-name check against the blacklist, done only until one
                            // hit is found.
                            if(!isBlackFakeLocationAppInstalled){
                                isBlackFakeLocationAppInstalled = checkIsHadFakeLocationAppInstalledAndInBlackList2(p, appName);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            //未安装
                        }catch(Exception e)
                        {
                            LogEx.e(TAG, "virtualPkgs", e);
                        }
                    }
                    String otherAppSoInfo = getLoadedSoInfo();
                    // getLoadedSoInfo returns the exception text when /proc/self/maps cannot be
                    // read. That text is non-blank, so a read failure also sets this flag.
                    isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherAppSoInfo);
                    mDebugInfo.append("isHadOtherAppSoInfo=", isHadOtherAppSoInfo, "|", "procSelfMaps=", otherAppSoInfo, "|");
                    if(isHadOtherAppSoInfo){
                        LogEx.e(TAG, "HadOtherAppSoInfo=", otherAppSoInfo);
                    }

                    // Lists ApplicationInfo fields whose paths or names do not point at the app's
                    // own expected locations; an empty string means none were found.
                    String otherApplicationInfo = getOtherApplicationInfo(activity);
                    isHadOtherAppInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherApplicationInfo);
                    String theBlackApp = "";
                    // The first virtual package name found anywhere in that text marks a known
                    // black app, and the loop stops at the first match.
                    for (String p : VirtualApkCheckUtil.getSingleInstance().virtualPkgs){
                        if (otherApplicationInfo.contains(p)){
                            isHadOtherAppBlackApp = true;
                            theBlackApp = p;
                            break;
                        }
                    }
                    mDebugInfo.append("isHadOtherAppInfo=", isHadOtherAppInfo, "|" , "IsBlackApp=", isHadOtherAppBlackApp, "=", theBlackApp, "|", "otherApplicationInfo=", otherApplicationInfo, "|");
                    if(isHadOtherAppInfo){
                        LogEx.e(TAG, "otherApplicationInfo=", otherApplicationInfo, "isHadOtherAppSoInfo=", isHadOtherAppSoInfo);
                    }
                    // Falls back to a generic "/virtual/" path segment only when no listed package
                    // matched, so the two flags never both come from this block.
                    if(!isHadOtherAppBlackApp && otherApplicationInfo.contains("/virtual/")){
                        mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=", otherApplicationInfo, "|");
                        isHadOtherAppNewAppInfo = true;
                    }

                    isXposedExist = EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=", isXposedExist, "|");
                    if (isXposedExist) {
                        LogEx.w(TAG, "isXposedExist=", isXposedExist);
                    }
                    // Hashes the signing certificate from EasyProtectorLib with MD5 and compares
                    // it to a fixed uppercase hex string. Any other result, including a different
                    // case, counts as a mismatch.
                    isSignatureNoMatched = !"81F854E925D27F63E3F8F0F91D2C12B5".equals(Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance())));
                    mDebugInfo.append("isSignatureNoMatched=", isSignatureNoMatched, "|");
                    if (isSignatureNoMatched) {
                        LogEx.w(TAG, "isSignatureNoMatched=", isSignatureNoMatched);
                    }

                    // This upload trigger covers a narrower set than isUnsafeEnv: it leaves out
                    // the emulator, x86, SIM, ADB, su daemon, virtual-install and fake-location
                    // signals.
                    if (isDebug || isDebug2 || isMockLocation || isRoot || isDevMode || inVirtualApkAndArea ||
                            isHadOtherAppSoInfo || isHadOtherAppInfo || isHadOtherAppBlackApp || isHadOtherAppNewAppInfo ||
                            isXposedExist || isSignatureNoMatched){
                        // isHadUploaded is static, so at most one upload is made per process. It
                        // is set only inside the completion callback, not when the upload is
                        // requested.
                        if(!isHadUploaded) {
                            try{
                                VSfaPushManager.getZipFileAsync(mContext, true, false, true, mContext.getCacheDir(), (zipFile) -> {
                                    VSfaPushManager.UploadData(zipFile, null, new JsonObject());
                                    isHadUploaded = true;
                                });
                            }catch(Exception ex){
                                LogEx.e(TAG, ex);
                            }
                        }
                    }
                    // Debug, debug2, mock location, Xposed and signature mismatch make the
                    // environment unsafe unconditionally. Every other signal counts only when its
                    // CM01 key allows it, and each lookup carries a literal second argument: true
                    // for dev mode, emulator, foreign .so, black app, new black app, x86 and black
                    // fake-location app; false for the rest. For example, a rooted device with
                    // nothing else detected is safe unless NoRunInUnSafeEnvAndNoRooted resolves to
                    // true.
                    boolean isUnsafeEnv = (isDebug || isDebug2 || isMockLocation) ||
                            ((isRoot || isSuDaemonRunning) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false)) ||
                            (isDevMode && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode", true)) ||
                            (isAdbRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning", false)) ||
                            (findEmulator && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator", true)) ||
                            (inVirtualApkAndArea && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk", false)) ||
                            (isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall", false)) ||
                            (isHadOtherAppSoInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo", true)) ||
                            (isHadOtherAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo", false)) ||
                            (isHadOtherAppBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo", true)) ||
                            (isHadOtherAppNewAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo", true)) ||
                            (isX86 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86", true)) ||
                            (isNOT_READY && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM", false)) ||
                            (isHadFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp", false)) ||
                            (isBlackFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp", true)) ||
                            ((isXposedExist || isSignatureNoMatched));
                    // Written on every run that reaches this point, whether or not isUnsafeEnv is
                    // true.
                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_THE_HACKER";
                    if (isUnsafeEnv)
                    {
                        // Enforcement happens only if either main-server switch is on. With both
                        // off, an unsafe environment is just logged and onOK still goes ahead. The
                        // build constant is the second argument for NoRunInUnSafeEnv.
                        if (!CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB) && !CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted")) {
                            LogEx.d(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", true, mDebugInfo);
                            publishProgress(onOK);
                            return true;
                        }else{
                            LogEx.w(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", true, mDebugInfo);
                            // The dialog needs a live activity. isDestroyed exists only from API
                            // 17, so on older versions only isFinishing is checked.
                            if(!activity.isFinishing() && !(Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())){
                                // If this file exists on external storage, the device bypasses the
                                // block: onOK goes ahead despite the unsafe result.
                                File oneForFiveHundredFile = new File(Environment.getExternalStorageDirectory(), "!Ye6c692e7f873135fddf602c60f64a3ec6");
                                if(oneForFiveHundredFile.exists()){//仅限于测试使用
                                    LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                                    publishProgress(onOK);
                                    return true;
                                }

                                // The warning text comes from the VSfaI18N resource key, with the
                                // bundled string as fallback. A line naming the uninstall target
                                // is added only when a virtual package was found, and a line about
                                // closing developer mode only when dev mode is on.
                                String dialogTips = VSfaI18N.getResText("NoRunInUnSafeEnvTips", TextUtils.getString(R.string.h1268));
                                StringBuilder builder = new StringBuilder();
                                builder.append(dialogTips);
                                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName)) {
                                    builder.append("\n\n")
                                            .append(TextUtils.getString(R.string.info_need_uninstall)).append(mInstalledVirtualApkName).append("\n");
                                }
                                if (isDevMode) {
                                    builder.append("\n\n")
                                            .append(TextUtils.getString(R.string.info_need_close_dev_mode)).append("\n");
                                }
                                LogEx.w(TAG, "弹窗提示=", builder);

                                // Fallback posted on the decor view 60 * 1000 ms after the dialog
                                // is scheduled. Each button removes it first, so it only runs if
                                // no button is pressed in that time.
                                final Runnable fixNoDialogError = () -> {
                                    LogEx.e(TAG, "检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                                    WebApiLogout.closeNow(activity);
                                };

                                // A lambda can only capture effectively final locals, and
                                // isDevMode is reassigned earlier, so its final value is copied
                                // here.
                                final boolean isDevModeFinal = isDevMode;
                                publishProgress(() -> {
                                    activity.getWindow().getDecorView().postDelayed(fixNoDialogError , 60 * 1000);
                                    // setCancelable(false) means back-key cancel should not
                                    // happen. The cancel listener still calls closeNow in case the
                                    // dialog ends up cancelled anyway.
                                    MessageUtils.showDialogSafely(new AlertDialog.Builder(activity)
                                            .setTitle(TextUtils.getString(R.string.j1027))
                                            .setMessage(builder)
                                            .setCancelable(false)
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    LogEx.e(TAG, "检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!");
                                                    WebApiLogout.closeNow(activity);
                                                }
                                            })
                                            .setNegativeButton(isDevModeFinal ? TextUtils.getString(R.string.label_close_dev_mode) : null, (isDevModeFinal ? new OnNoRepeatDialogClickListener() {
                                                @Override
                                                protected void onClickEx(DialogInterface dialog, int which) {
                                                    // removeCallbacks returns whether the pending
                                                    // fallback was removed, and that value is what gets
                                                    // logged here.
                                                    LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者", activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                    openDeveloperSettings(activity);
                                                    WebApiLogout.executGetCancel(activity, true);
                                                }
                                            } : null))
                                            .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                                                @Override
                                                public void onClickEx(DialogInterface dialog, int which) {
                                                    LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定", activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                    WebApiLogout.executGetCancel(activity, true);
                                                }
                                            })
                                            .create()
                                    );
                                });
                                // Returns true on every unsafe path, whether or not the dialog was
                                // shown.
                                return true;
                            }else
                            {
                                // With the activity finishing or destroyed, no dialog is shown and
                                // onOK is not run, so the caller's action does not happen.
                                LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                                return true;
                            }
                        }
                    }else
                    {
                        LogEx.i(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", false, mDebugInfo);
                        // Safe path: onOK is passed on, and execution then falls through to return
                        // false.
                        publishProgress(onOK);
                    }
                }catch(Exception ex){
                    LogEx.e(TAG, ex);
                }
                return false;
            }
        }.execute();
    }

    /**
     * Collects evidence of mock-location apps as one string: lines from VSfaPushManager.getAppList
     * that contain the mock-location marker, each ending with '`', followed by whatever
     * getSignatureMd5AndExcludeWhiteList appends for each package holding ACCESS_MOCK_LOCATION. An
     * empty string means nothing was found. On an exception the partial text built so far is
     * returned.
     */
    @NonNull
    public static String getFakeLocationAppList(PackageManager pm) {
        StringBuilder builder = new StringBuilder();
        try {
            for(String s : VSfaPushManager.getAppList().split("\n")){
                if(s.contains("模拟定位")){
                    builder.append(s).append('`');
                }
            }

            List<PackageInfo> packInfoList = new ArrayList<>();
            int androidVersion = Build.VERSION.SDK_INT;
            // API 33 and later needs the PackageInfoFlags overload, API 28 to 32 use
            // GET_SIGNING_CERTIFICATES, and API 18 to 27 use GET_SIGNATURES. Below API 18 the list
            // stays empty, so only the app-list lines count there.
            if(androidVersion >= Build.VERSION_CODES.TIRAMISU){//33
                packInfoList = pm.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.PackageInfoFlags.of( PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES));
            } else if(androidVersion >= Build.VERSION_CODES.P)
            {
                packInfoList = pm.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES);
            } else if(androidVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                packInfoList = pm.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES);
            }
            for(PackageInfo pack : packInfoList) {
                // The helper writes into builder itself. When it returns true, a '^' is appended
                // as the closing mark for that package's entry.
                if(VSfaPushManager.getSignatureMd5AndExcludeWhiteList(pm, pack, builder)) {
                    builder.append("^");
                }
            }
            if(builder.length() > 0){
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", builder);
            }
        }catch(Exception ex){
            LogEx.e(TAG, "获取具有敏感权限的APP", ex);
        }
        return builder.toString();
    }

    /**
     * Returns true when the fake-location text contains any non-blank keyword or blacklisted
     * package name, stopping at the first hit. The text is lowercased first, so entries added in
     * lowercase match any case in the text. For example, "abc.mockapp`" contains "mock" and
     * returns true.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList1(String fakeLocationAppList)
    {
        fakeLocationAppList = fakeLocationAppList.toLowerCase(Locale.ROOT).replace("|模拟定位!", "");
        // Both helpers return a fresh ArrayList, so adding the package list onto the keyword list
        // leaves no shared state behind.
        List<String> blackList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList();
        blackList.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
        for (String keyWord : blackList) {
           if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(keyWord)){
                if (fakeLocationAppList.contains(keyWord)) {
                    LogEx.w(TAG, "检测到安装了黑名单模拟位置的APP=", fakeLocationAppList, "命中关键字=", keyWord);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match of the package name against the package blacklist; substring
     * matches are not considered here. The whole list, including the CM01 lookup, is rebuilt on
     * every call, which means once per installed virtual package in the check loop.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList2(String appPkg, CharSequence appName)
    {
        if(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList().contains(appPkg)){
            LogEx.w(TAG, "检测到包名是模拟位置黑名单APP=", appPkg, appName);
            return true;
        }
        return false;
    }

    /**
     * Hard-coded keywords in Chinese and English, followed by any extra keywords from the
     * main-server CM01 list. Used only for substring matching.
     */
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList() {
        List<String> blackList = new ArrayList<>();
        blackList.add("定位");
        blackList.add("位置");
        blackList.add("gps");
        blackList.add("位移");
        blackList.add("fake");
        blackList.add("模拟");
        blackList.add("mock");
        blackList.add("cheat");
        blackList.add("影梭");
        blackList.add("狡兔");
        blackList.add("隐空间");
        blackList.add("榴莲开门");
        blackList.add("超越助手");
        blackList.add("抖商虚拟助手");
        blackList.add("飞云");
        blackList.add("隐私工具大全");
        blackList.add("神行者");
        blackList.add("天下游");
        blackList.add("天下任我行");
        blackList.add("路行助手");
        blackList.add("位移魔盒");
        blackList.add("出行通");
        blackList.add("桃子开门");
        blackList.add("瞬间转移");
        blackList.add("分身有术");
        blackList.addAll(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList"));
        return blackList;
    }

    @NonNull
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList() {
        List<String> blackList = new ArrayList<>(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackPackageList"));
        blackList.add("com.paint.dwjl");
        blackList.add("com.paint.yssh");
        blackList.add("com.theappninjas.fakegpsjoystick");
        blackList.add("com.sdfsad.a123sdfaaa");
        blackList.add("com.droi.adocker.prp.addon.arm64");
        blackList.add("com.droi.adocker.pro");
        blackList.add("io.xudwoftencentmm");
        blackList.add("com.alibaba.dingtalk.focus");
        blackList.add("location.changer.fake.gps.spoof.emulator");
        blackList.add("ltd.lemeng.mockmap");
        blackList.add("top.xuante.moloc");
        blackList.add("xyz.xccb.liddhe");
        blackList.add("com.zhongxiong.sleeptimer");
        blackList.add("com.yuxi.fakergps");
        blackList.add("com.yunyou");
        blackList.add("com.xmstudio.locationmock");
        blackList.add("com.wifi99.android.locationcheater");
        blackList.add("com.wzmn.fs");
        blackList.add("com.wzmn.fs.addon.arm64");
        blackList.add("com.weidukongjian.location");
        blackList.add("com.tencen.mobileinside");
        blackList.add("com.navovo.mockmap");
        blackList.add("com.pdwl.mockgps");
        blackList.add("com.pdwl.quickmock");
        blackList.add("com.moli.virtuallocation");
        blackList.add("com.mh.mocklocation");
        blackList.add("com.location.magic");
        blackList.add("com.location.xiaoshenqi");
        blackList.add("com.location.jiaotv");
        blackList.add("com.location.jiaotv.plugin");
        blackList.add("com.lexa.fakegps");
        blackList.add("com.liufei.vlocation");
        blackList.add("com.justmmock.location");
        blackList.add("com.huichongzi.locationmocker");
        blackList.add("com.zcshou.gogogo");
        blackList.add("com.stx.jtmulti");
        blackList.add("com.location.jiaotu");
        blackList.add("com.location.jiaotu.plugin");
        blackList.add("com.qh.privacysec");
        blackList.add("com.location.assistant");
        blackList.add("com.imuji.vhelper");
        blackList.add("com.zb.xapp");
        blackList.add("com.weizhi.moni");
        blackList.add("com.fy32.location");
        blackList.add("com.location.universal");
        blackList.add("com.pdwl.jkgpsmock");
        blackList.add("com.third.ysgj");
        blackList.add("dev.lerist.fakelocation");
        blackList.add("com.lerist.fakelocation");
        blackList.add("weifan.vvgps");
        blackList.add("change.top.location");
        blackList.add("cn.cnnint.qudingwei");
        blackList.add("com.ahcupf4570.bfu4570pch");
        blackList.add("com.bigsing.fakemap");
        blackList.add("com.ce.uk312");
        blackList.add("com.ce.iu3");
        blackList.add("com.changelocation");
        blackList.add("com.ck.location");
        blackList.add("com.csquanyan.dinweishenqi");
        blackList.add("com.dailyke.runwalk");
        blackList.add("com.daka.like");
        blackList.add("com.dayan.phonelocation");
        blackList.add("com.aklala.rwx");
        blackList.add("com.deniu.multi");
        blackList.add("com.dingwei");
        blackList.add("com.dingweixiugai");
        blackList.add("com.dingweixiugaiw1");
        blackList.add("com.dingweizshou");
        blackList.add("com.doubee.location");
        blackList.add("com.drawable.flash");
        blackList.add("com.droi.adocker.wzmnfs");
        blackList.add("com.example.mockgps");
        blackList.add("com.felix.mocklocation");
        blackList.add("net.anylocation");
        blackList.add("com.txy.anywhere");
        blackList.add("com.ft.mapp");
        blackList.add("com.ft.sp.mapp");
        blackList.add("com.hehax.wzxg");
        blackList.add("com.hjk66.xndw");
        blackList.add("com.hoss.dressing");
        blackList.add("com.huan.location");
        blackList.add("com.huirw.vlmaster");
        blackList.add("com.isocial.fakelocation");
        blackList.add("com.jtjsb.mndwsq");
        blackList.add("com.jtjsb.virtualdwsq");
        blackList.add("com.jtjsb.virtuallocation");
        blackList.add("com.jtjsb.xndwsq");
        blackList.add("com.jtjsb.xnwzdashi");
        blackList.add("com.jufeng.jibub.channel_xunidww_10");
        blackList.add("com.just_soft.gps");
        blackList.add("com.kollway.android.mocklocation");
        blackList.add("com.kuxiong.phonelocation");
        blackList.add("com.leaves.zhushou");
        blackList.add("com.lexa.fakegpsdonate");
        blackList.add("com.lfqy.virtuallocation");
        blackList.add("com.litemob.dingweijingling");
        blackList.add("com.lkr.fakelocation");
        blackList.add("com.location.query");
        blackList.add("com.location.virtuallocation");
        blackList.add("com.lylm.virtualposition");
        blackList.add("com.mengyinyi.cn");
        blackList.add("com.mpp.wndw");
        blackList.add("com.my.wzdw");
        blackList.add("com.myapp.location");
        blackList.add("com.nanju.pthrough");
        blackList.add("com.nanoha.magicparticles");
        blackList.add("com.punch.dinglocation");
        blackList.add("com.qqkj66.virtuallocation");
        blackList.add("com.rong.xposed.fakelocation");
        blackList.add("com.sadjoke.fake");
        blackList.add("com.sjzf.location");
        blackList.add("com.svm.proteinbox_location");
        blackList.add("com.taozhiyu.fake.location");
        blackList.add("com.templa.mockloc");
        blackList.add("com.through.throughlocation");
        blackList.add("com.tiantian.android.jingling.mock.locate.tool");
        blackList.add("com.tim.apps.mockgps");
        blackList.add("com.tistory.maxxgreen.app.virtuallocation");
        blackList.add("com.tuokebao.multigps");
        blackList.add("com.tzh.mob");
        blackList.add("com.virtual.anylocation");
        blackList.add("com.vitual.location");
        blackList.add("com.webh5.md39e3fb7f1ee9138ae43d10e38f76d01");
        blackList.add("com.wechathelper");
        blackList.add("com.wl.chawei_location");
        blackList.add("com.wsk.mockgps");
        blackList.add("com.wstro.virtuallocation");
        blackList.add("com.wx.mockgps");
        blackList.add("com.xiaole.virtuallocation");
        blackList.add("com.xiaoniu.location");
        blackList.add("com.xiaoya.xndw");
        blackList.add("com.xunidingwei.newlocation");
        blackList.add("com.xxykj.editlocation");
        blackList.add("com.xzj.multiapps");
        blackList.add("com.yy.xuniweizhi");
        blackList.add("com.zczm.daka");
        blackList.add("com.zczm.weix");
        blackList.add("com.zerowidth.mock");
        blackList.add("com.zihu.fakeh");
        blackList.add("dkplugin.kfz.tvg");
        blackList.add("dkplugin.vkp.svd");
        blackList.add("dkplugin.jdk.qlk");
        blackList.add("dkplugin.jvx.axc");
        blackList.add("dkplugin.ypx.okr");
        blackList.add("dkplugin.olx.aug");
        blackList.add("duowan.duokaifenshen.luohe");
        blackList.add("gentools.fakealllocation");
        blackList.add("io.xndwofmmtt");
        blackList.add("io.xndwofxndwZS");
        blackList.add("io.xudwoftencentmm.addon.arm32");
        blackList.add("io.xudwoftencentmn");
        blackList.add("name.caiyao.fakegps");
        blackList.add("net.anylocation.ultra");
        blackList.add("om.wechatanywhere");
        blackList.add("plan3x.emptycityplan.mloc");

        blackList.add("cn.perfect.clockinl");
        blackList.add("com.chongzi.lcvip");
        blackList.add("com.lxzs");
        blackList.add("com.zui.position.travel");
        return blackList;
    }

    /**
     * Returns the package name of the app's installer, or null when it cannot be determined.
     * Android 11 and later use InstallSourceInfo, where getInstallSourceInfo can throw
     * NameNotFoundException; that exception, like any other, is caught and logged.
     */
    public static String getInstallerPackageName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String myPackageName = context.getPackageName();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11+
                InstallSourceInfo sourceInfo = packageManager.getInstallSourceInfo(myPackageName);
                return sourceInfo.getInstallingPackageName();
            } else { // Android 10 及以下
                return packageManager.getInstallerPackageName(myPackageName);
            }
        } catch (Exception e) {
            LogEx.w(TAG, e);
            return null;
        }
    }

    @SuppressLint("SdCardPath")
    @NonNull
    public static String getOtherApplicationInfo(Context context) {
        try {
            StringBuilder msg = new StringBuilder();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            JSONObject applicationInfoJSON = new JSONObject(JsonUtils.toJson(applicationInfo));
            final String SELF_DATA_DIR = "/data/data/";
            final String SELF_DATA_DIR_SDK23 = "/data/user/0/";
            final String SELF_DE_DIR_SDK24 = "/data/user_de/0/";
            // On API 22 and lower the data dir is expected under /data/data/. On later versions it
            // is expected under /data/user/0/, and the pattern rewrites any user number. For
            // example, "/data/user/10/" becomes "/data/user/0/", which is then logged as a
            // system-level clone and not reported.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){//22
                getOtherApplicationInfo_CheckIt(msg, applicationInfoJSON, SELF_DATA_DIR, null, "dataDir");
            }else {
                getOtherApplicationInfo_CheckIt(msg, applicationInfoJSON, SELF_DATA_DIR_SDK23, Pattern.compile("/data/user/\\d+/"), "dataDir", "credentialProtectedDataDir");
            }
            // deviceProtectedDataDir gets the same user-number rewrite under /data/user_de/. If
            // the field is missing from the JSON, the has() test skips it.
            getOtherApplicationInfo_CheckIt(msg, applicationInfoJSON, SELF_DE_DIR_SDK24, Pattern.compile("/data/user_de/\\d+/"), "deviceProtectedDataDir");
            // From Android 11 the APK path can include a random directory, so a dedicated check is
            // used there and nativeLibraryDir is no longer compared. Earlier versions expect
            // /data/app/ and rewrite /mnt/asec/ paths to it.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R){
                getOtherApplicationInfo_CheckDataAPP_SDK30(msg, applicationInfoJSON, "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }else{
                getOtherApplicationInfo_CheckIt(msg, applicationInfoJSON, "/data/app/", Pattern.compile("/mnt/asec/"), "nativeLibraryDir", "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }
            // An empty prefix means processName, taskAffinity and packageName must themselves
            // start with the package prefix.
            getOtherApplicationInfo_CheckIt(msg, applicationInfoJSON, "" , null, "processName", "taskAffinity", "packageName");
            return msg.toString();
        }catch(Exception ex){
            LogEx.e(TAG, "checkOtherApplicationInfo", ex);
        }
        return "";
    }

    /**
     * Accepts an APK path either directly under /data/app/ with the app's package prefix, or with
     * one random directory in between. For example, "/data/app/~~abc==/pkg-xyz==/base.apk" splits
     * into "", "data", "app", "~~abc==", "pkg-xyz==", "base.apk", so element 4 is the package
     * directory. Any other value is reported as "key:value|", and a blank value is only logged.
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder msg, JSONObject applicationInfoJSON, String... keys) {
        for (String key : keys) {
            if (applicationInfoJSON.has(key)){
                String field = applicationInfoJSON.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(field)) {
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, field, applicationInfoJSON.toString());
                }else
                if(!field.startsWith("/data/app/com.hisightsoft.haixiaotong-")) {
                        //Android 11+ 安装目录可能多一层随机目录,如 /data/app/~~xxx==/包名-xxx==/base.apk
                        String[] splitx = field.split("/");
                        if(!(splitx.length>=5 && splitx[4].startsWith("com.hisightsoft.haixiaotong-"))){
                            msg.append(key).append(':').append(field).append('|');
                        }
                }
            }
        }
    }

    /**
     * Reports each present, non-blank key whose value does not start with replaceKey plus the
     * package prefix. When a pattern is given, its first match is first replaced with replaceKey,
     * and a value that then matches is only logged as a clone path. replaceKey is also used as a
     * regex replacement string, so it must not contain '$' or '\'.
     */
    private static void getOtherApplicationInfo_CheckIt(StringBuilder msg, JSONObject applicationInfoJSON, @NonNull String replaceKey, @Nullable Pattern replaceKeyPattern, String... keys) {
        String selfPath = TextUtils.valueOfNoNull(replaceKey) + "com.hisightsoft.haixiaotong";
        boolean enabledReplace = replaceKeyPattern != null;
        for (String key : keys) {
            if (applicationInfoJSON.has(key)){
                String field = applicationInfoJSON.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(field)) {
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值","key=", key, field, applicationInfoJSON.toString());
                }else
                if(!field.startsWith(selfPath)) {
                    if(enabledReplace && replaceKeyPattern.matcher(field).replaceFirst(replaceKey).startsWith(selfPath)){
                        LogEx.w(TAG, "检测到系统级分身路径,已忽略", "key=", key,  field);
                    }else {
                        msg.append(key).append(':').append(field).append('|');
                    }
                }
            }
        }
    }

    @SuppressLint("SdCardPath")
    @NonNull
    public static String getLoadedSoInfo()
    {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            StringBuilder others = new StringBuilder();
            while((line = br.readLine()) != null) {
                if (line.endsWith(".so") && (line.contains("/data/app/") || line.contains("/data/data/") || line.contains("/mnt/asec/") || line.contains("/data/user")
                        || line.contains("/storage/emulated/") || line.contains("/sdcard/") || line.contains("/data/local/tmp"))){
                    // The first '/' on a maps line starts the path. "/data/app/" is 10 characters
                    // and "/data/data/" is 11, so the offset lands on the directory after them.
                    // For example, "/data/app/com.x-1/lib/libfoo.so" gives "com.x-1".
                    int xPackageMarkPos = line.indexOf("/")+ (line.contains("/data/app/") ? 10 : 11);
                    int xPackageMarkPos2 = line.indexOf("/", xPackageMarkPos);
                    //noinspection UnnecessaryLocalVariable
                    int pathPackageMarkPos = xPackageMarkPos2;
                    String packageName = line.substring(xPackageMarkPos, xPackageMarkPos2);
                    // Android 11 adds a random "~~...==" directory. For example,
                    // "/data/app/~~abc==/com.x-1/lib/libfoo.so" first gives "~~abc==", and the
                    // name is then read from the next segment, "com.x-1".
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            && packageName.startsWith("~~") && packageName.endsWith("==")) {
                        pathPackageMarkPos = xPackageMarkPos2 + 1;
                        packageName = line.substring(pathPackageMarkPos, line.indexOf("/", pathPackageMarkPos));
                    }
                    if(!(packageName.startsWith("com.hisightsoft.haixiaotong") || line.contains("libwebviewchromium.so"))){
                        others.append(packageName).append('\t').append(line).append('\n');
                    }
                }
            }
            return others.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Builds the environment snapshot as "|key=value" pairs: service states, mock-location, ADB
     * and developer settings, installer, active device admins, HTTP and Wi-Fi proxy, then CPU,
     * build and SIM properties. runAntiFraudCheck tests it by substring and logs it whole, so the
     * key spelling and value format here are part of that contract.
     */
    public static String getSystemBuildPropInfo() {
        StringBuilder systemBuildPropInfoSB = new StringBuilder();
        systemBuildPropInfoSB
                .append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable"))
                .append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon"))
                .append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd"));
                // ActivityTracker.requireContext supplies the context both for the settings block
                // and for the proxy lookup below.
                Context context = ActivityTracker.requireContext();
            // If the settings or device-admin lookups throw, only that block is cut short; the
            // proxy and build properties are still appended after it.
            try {
                ContentResolver resolver = context.getContentResolver();
            systemBuildPropInfoSB
                        .append("|allow_mock=").append(SystemPropertiesProxy.get("ro.allow.mock.location")).append("|mock.location=").append(getSystemBuildPropInfo_getSysSetting(resolver, "mock_location"))
                        .append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(resolver, "adb_enabled"))
                            .append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(resolver, "adb_wifi_enabled"))//Android11及以后的无线调试
                            .append("|开发者模式=").append(getSystemBuildPropInfo_getSysSetting(resolver, "development_settings_enabled"))//开发者模式是否打开
                        .append("|Installer=").append(getInstallerPackageName(VSfaApplication.getInstance()));
                        //已激活的设备管理器应用
                        DevicePolicyManager dpm = (DevicePolicyManager) (context.getSystemService(Context.DEVICE_POLICY_SERVICE));
                        // getActiveAdmins may return null when no admin is active, so "Admins=" is
                        // then written with nothing after it.
                        List<ComponentName> admins = dpm.getActiveAdmins();
                        systemBuildPropInfoSB.append("|Admins=");
                        if (admins != null && !admins.isEmpty()) {
                            for (ComponentName admin : admins) {
                                systemBuildPropInfoSB.append(admin.toShortString()).append(';');
                            }
                        }
            }catch(Exception ex){
                LogEx.e(TAG, "开发者模式", ex);
            }
            // The JVM-wide http.proxy properties are written as "host:port". They are read
            // separately from the per-network proxy added next.
            final String HTTP_PROXY_HOST = SystemPropertiesProxy.get("http.proxyHost");
            final String HTTP_PROXY_PORT = SystemPropertiesProxy.get("http.proxyPort");
            systemBuildPropInfoSB.append("|http.proxy=")
                    .append(HTTP_PROXY_HOST).append(":").append(HTTP_PROXY_PORT);
            getSystemBuildPropInfo_addWiFiProxyInfo(context, systemBuildPropInfoSB);
            systemBuildPropInfoSB.append("|arch=").append(SystemPropertiesProxy.get("ro.arch"))
                    .append("|variant=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.variant"))
                    .append("|features=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.features"))
                    .append("|arm=").append(SystemPropertiesProxy.get("ro.dalvik.vm.isa.arm"))
                    .append("|CPU_ABI=").append(android.os.Build.CPU_ABI)
                    .append("|CPU_ABI2=").append(android.os.Build.CPU_ABI2)
                    .append("|abilist=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist"))
                    .append("|abilist32=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist32"))
                    .append("|abilist64=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist64"))
                    .append("|description=").append(SystemPropertiesProxy.get("ro.build.description"))
                    .append("|fgp1=").append(android.os.Build.FINGERPRINT)
                    .append("|fgp2=").append(SystemPropertiesProxy.get("ro.bootimage.build.fingerprint"))
                    .append("|characteristics=").append(SystemPropertiesProxy.get("ro.build.characteristics"))
                    .append("|BOOTLOADER=").append(Build.BOOTLOADER)
                    .append("|bootmode=").append(SystemPropertiesProxy.get("ro.bootmode"))
                    .append("|gsm.sim.state=").append(SystemPropertiesProxy.get("gsm.sim.state"))
                    .append("|gsm.network.type=").append(SystemPropertiesProxy.get("gsm.network.type"))
                    .append("|ID=").append(android.os.Build.ID)
                    .append("|serialno=").append(SystemPropertiesProxy.get("ro.boot.serialno"))
                    .append("|net.hostname=").append(SystemPropertiesProxy.get("net.hostname"))
                    .append("|net.bt.name=").append(SystemPropertiesProxy.get("net.bt.name"))
                    .append("|DISPLAY=").append(android.os.Build.DISPLAY)
                    .append("|PRODUCT=").append(android.os.Build.PRODUCT)
                    .append("|DEVICE=").append(android.os.Build.DEVICE)
                    .append("|BOARD=").append(android.os.Build.BOARD)
                    .append("|MANUFACTURER=").append(android.os.Build.MANUFACTURER)
                    .append("|BRAND=").append(android.os.Build.BRAND)
                    .append("|MODEL=").append(android.os.Build.MODEL)
                    .append("|RADIO=").append(android.os.Build.RADIO)
                    .append("|HARDWARE=").append(android.os.Build.HARDWARE)
                    .append("|TYPE=").append(android.os.Build.TYPE)
                    .append("|TAGS=").append(android.os.Build.TAGS)
                    .append("|USER=").append(android.os.Build.USER)
                    .append("|HOST=").append(android.os.Build.HOST);
            return systemBuildPropInfoSB.toString();
    }

    /**
     * On API 23 and later, appends the active network's HTTP proxy as "|wifi.proxy=host:port",
     * then "@" and the PAC URL if one is set, then "~" and the JSON exclusion list if its first
     * entry is non-blank. It writes "|wifi.proxy=" when there is no proxy and "|wifi=" when there
     * are no link properties, for example with no active network. Earlier versions append nothing.
     */
    private static void getSystemBuildPropInfo_addWiFiProxyInfo(Context context, StringBuilder systemBuildPropInfoSB) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = cm.getActiveNetwork();
                LinkProperties linkProperties = cm.getLinkProperties(network);
                if (linkProperties != null) {
                    ProxyInfo proxyInfo = linkProperties.getHttpProxy();
                    if (proxyInfo != null) {
                        String host = proxyInfo.getHost();
                        int port = proxyInfo.getPort();
                        systemBuildPropInfoSB.append("|wifi.proxy=")
                                .append(host).append(":").append(port);
                        Uri pacFile = proxyInfo.getPacFileUrl();
                        if (pacFile != null) {
                            systemBuildPropInfoSB.append("@").append(pacFile);
                        }
                        String[] exclusion = proxyInfo.getExclusionList();
                        // Only the first exclusion entry is tested for blankness; once it passes,
                        // the whole array is serialized.
                        if (exclusion.length > 0 && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(exclusion[0])) {
                            systemBuildPropInfoSB.append("~");
                            systemBuildPropInfoSB.append(JsonUtils.toJson(exclusion));
                        }
                    }else{
                        systemBuildPropInfoSB.append("|wifi.proxy=");
                    }
                }else{
                    systemBuildPropInfoSB.append("|wifi=");
                }

            } catch (Exception e) {
                LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", e);
            }
        }
    }

    /**
     * Returns 1 only when the setting reads exactly 1, checking Settings.Global first (API 17 and
     * later) and then Settings.Secure. A missing setting, a non-integer value or a
     * SecurityException falls through to the next source, so a value of 2 or an unreadable setting
     * both give 0.
     */
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver resolver, String field) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                //noinspection ConstantConditions
                if (Settings.Global.getInt(resolver, field) == 1) return 1;
            } catch (Settings.SettingNotFoundException e) {
            } catch (SecurityException e) {
            }
        }
        //noinspection ConstantConditions
        try {
            if (Settings.Secure.getInt(resolver, field) == 1) return 1;
        } catch (Settings.SettingNotFoundException e) {
        } catch (SecurityException e) {
        }
        return 0;
    }

    //导航到“开发者选项”
    public static void openDeveloperSettings(Context context) {
        // Opens the developer options screen. If no activity handles that intent, it falls back to
        // the main settings screen with a toast on how to enable developer mode. If even that
        // fails, only an error toast is shown.
        try {
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                Toast.makeText(context, "请前往：设置 → 关于手机 → 连续点击「版本号」", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(context, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends one analytics event describing a mock-location package as "signatureMd5AndOrg|S or
     * U|package|label", with S when ApplicationInfo.FLAG_SYSTEM is set and U otherwise.
     */
    public static void reportFakeLocationApp(PackageManager pm, final PackageInfo pack) {
        Map<String, Object> eventMap = new HashMap<>();
        ApplicationInfo ai = pack.applicationInfo;
        eventMap.put("FakeLocAppInfo_16467", String.format("%s|%s|%s|%s", VSfaPushManager.getSignatureMd5AndOrg(pack), ((ai.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U"), pack.packageName, ai.loadLabel(pm)));
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", eventMap);
    }

    /**
     * Process-wide flag that limits the log upload in runAntiFraudCheck to one per process. It is
     * set only after the upload callback runs.
     */
    private static boolean isHadUploaded = false;//避免重复上传
    /**
     * When the random draw is even, starts a minimum-priority thread that reads the current day's
     * log file. At the first line containing either decoded marker it stops, and unless that line
     * also contains "ZSTD" it finishes the whole app. A missing log file or any other failure is
     * caught and only logged.
     */
    public static void checkDailyLog() {
        try {
            if (RandomUtils.getRandomIntRange(3, 1) % 2 == 0) {
                Thread t = new Thread(()->{
                    try {
                        LogEx.i(TAG, "fafeng2");
                        // The file name uses the larger of the InnerClock date and the device date
                        // as a yyyyMMdd number, so it follows whichever clock is further ahead,
                        // plus ".log".
                        String yyyyMMdd = String.valueOf(Math.max(
                                Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd")),
                                Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date())))
                        ) + ".log";
                        File logFile = new File(VSfaApplication.getInstance().getDir("log", Context.MODE_PRIVATE), yyyyMMdd);
                        try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
                            // Both markers are Base64-decoded and then decompressed through
                            // ZstdHelper into strings. valueOfNoNull keeps a failed decode from
                            // producing a null marker.
                            final String firstMarker = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi", Base64.NO_WRAP), String.class)),
                                    secondMarker = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==", Base64.NO_WRAP), String.class));
                            String line;
                            while ((line = br.readLine()) != null) {
                                if (line.contains(firstMarker) || line.contains(secondMarker)) {
                                    if (!line.contains("ZSTD")) {
                                        LogEx.i(TAG, "fafeng3", (!line.contains(firstMarker) ? secondMarker : firstMarker));
                                        BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                                    }
                                    // The scan ends at the first matching line whether or not the
                                    // app was finished.
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        LogEx.e(TAG, ex);
                    }
                });
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * Does nothing unless x is even and the random draw is not a multiple of 4. Otherwise it
     * rewrites default preferences whose keys are exactly two or more characters shaped like one
     * character followed by digits.
     */
    public static void cleanupPreferences(int x) {
        try {
            if (x % 2 != 0 || RandomUtils.getRandomIntRange(9, 1) % 4 == 0) return;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VSfaApplication.getInstance());
            Map<String, ?> allEntries = preferences.getAll();
            SharedPreferences.Editor editor = preferences.edit();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                // One character followed by digits, for example "k5" or "a123", has its value
                // replaced with boolean false, whatever type it held before.
                if (entry.getKey().matches(".\\d+")) {
                    LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                    editor.putBoolean(entry.getKey(), false);
                }else if (entry.getKey().matches("(.\\d+)|(.[3,])")) {
                    LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                    editor.putString(entry.getKey(), TextUtils.valueOfNoNull(entry.getValue()) + entry.getKey());
                }
            }
            // apply writes all queued changes in one asynchronous commit.
            editor.apply();
        } catch (Exception e) {
            LogEx.e(TAG, "", e);
        }
    }
}
