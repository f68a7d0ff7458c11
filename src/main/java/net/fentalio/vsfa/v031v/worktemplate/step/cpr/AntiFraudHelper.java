/*
 * Runs a device safety check before an activity may continue. runSafetyCheck gathers device
 * signals on a background task that shows a progress dialog, then weighs them against fixed rules
 * and server switches read through CM01_LesseeCM. The result either hands the caller's
 * continuation to publishProgress or shows a blocking dialog that leads to logout. The static
 * helpers supply the signals: system properties and settings become one pipe-separated string
 * tested by substring, the app's own paths and /proc/self/maps are checked for locations outside
 * its package, and installed packages are matched against built-in and server lists. Two static
 * fields shared by all calls throttle repeated checks and limit the diagnostic upload to one per
 * process.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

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
 * Holds only static state and methods; the two static fields below are shared by every call in the
 * process.
 */
@SuppressWarnings("AlibabaAvoidManuallyCreateThread")
public class AntiFraudHelper {
    private static final String TAG = "AntiFraud";
    /**
     * Set to true only inside the upload callback and never set back to false, so once one upload
     * has been handed over, later unsafe results in the same process skip uploading.
     */
    private static boolean isHadUploaded = false;
    /**
     * Elapsed-realtime stamp of the last check that got past the throttle. It starts at zero, and
     * elapsed realtime counts from boot, so the first throttled call is compared against boot
     * time.
     */
    private static long mLastCheckAsyncTime = 0;
    /**
     * onOK is the continuation. It runs directly on the caller's thread when the check is skipped,
     * and is handed to publishProgress when the environment passes, when the server lets an unsafe
     * result through, or when the marker file is present. It does not run when the blocking dialog
     * is queued, when the activity is already finishing, or when the checks throw.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    public static void runSafetyCheck(final Activity activity, final Runnable onOK)
    {
        final Class activityClass = activity.getClass();
        // Login screens skip both the 5-second throttle and the server switch that limits checking
        // to login, so every login attempt is checked in full.
        boolean needCheck = !activityClass.getName().equals(LoginActivity.class.getName()); //如果不是LoginAct才需要检测时间间隔
        if(needCheck)
        {
            // Example: a check stamped at 100000 ms and a new call at 103200 ms gives an interval
            // of 3200. That is below 5000, so onOK runs at once and no check is made.
            long interval = SystemClock.elapsedRealtime() - mLastCheckAsyncTime;
            if(interval < 5000){//本次检测距离上次检测的时间间隔不足5秒,不再检测,以免影响用户
                LogEx.w(TAG, "监测到调用频率过高,直接忽略本次调用!", interval);
                onOK.run();
                return;
            }
        }
        // The switch is read only from the main server. Because needCheck is false on the login
        // screen, the login check can never be switched off here.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin") && needCheck){//服务器设置为只检测登录界面,而当前不是登录界面
           LogEx.w(TAG, "其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
            onOK.run();
            return;
        }
        LogEx.i(TAG, "检测中", activityClass.getSimpleName());
        // The stamp is taken before the background work starts. A second call within 5 seconds is
        // therefore skipped even while the first check is still running.
        final long startTimeMillis = mLastCheckAsyncTime = SystemClock.elapsedRealtime();
        new ParallelAsyncTask4CpuWithDialog(activity, TextUtils.getString(R.string.h1309)) {
            // Collects the pipe-separated values that are logged with the final result, whatever
            // that result is.
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
            // Label of an installed package from the virtual-package list. When it is set, the
            // unsafe dialog names it as the app to uninstall.
            private String mInstalledVirtualApkName;
            @Override
            protected Boolean doInBackground_ProcessIt() {
                try {
                    boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance()); //可以调试软件则该值为true，否则为false
                    // Each signal is logged at warning level only when it fires. mDebugInfo keeps
                    // either the signal's value or the raw source text for the final log line.
                    mDebugInfo.append("isDebug=", isDebug, "|");
                    if(isDebug) LogEx.w(TAG, "isDebug=", isDebug);

                    boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=", isRoot, "|");
                    if(isRoot) LogEx.w(TAG, "isRoot=", isRoot);

                    // One call gathers every property and setting. The flags below are plain
                    // substring tests on that string. For example, a device with the development
                    // setting on contributes '|开发者模式=1', which sets isDevMode.
                    // getSystemBuildPropInfo_getSysSetting only yields 0 or 1, so '=1' marks
                    // exactly the enabled settings.
                    String systemBuildPropInfo = getSystemBuildPropInfo();
                    mDebugInfo.append("systemBuildPropInfo=", systemBuildPropInfo, "|");
                    boolean isDebug2 = systemBuildPropInfo.contains("debuggable=1"); //通过读取系统属性，可以调试该软件，则该值为true，否则为false
                    if(isDebug2) LogEx.w(TAG, "isDebug2=", isDebug2);

                    // The key and its 0/1 value are appended in two steps inside
                    // getSystemBuildPropInfo; together they form this text.
                    boolean isMockLocation = systemBuildPropInfo.contains("mock.location=1");
                    if(isMockLocation) LogEx.w(TAG, "isMockLocation=", isMockLocation);

                    boolean isSuDaemonRunning = systemBuildPropInfo.contains("su_daemon=running");
                    if(isSuDaemonRunning) LogEx.w(TAG, "isSuDaemonRunning=", isSuDaemonRunning);

                    // Any of three sources counts: the adbd service state, the USB debugging
                    // setting or the wireless debugging setting. The ADB=1 test also matches
                    // inside WIFI_ADB=1.
                    boolean isAdbRunning = systemBuildPropInfo.contains("adbd=running");
                    isAdbRunning |= systemBuildPropInfo.contains("ADB=1");
                    isAdbRunning |= systemBuildPropInfo.contains("WIFI_ADB=1");
                    if(isAdbRunning) LogEx.w(TAG, "isAdbRunning=", isAdbRunning);

                    boolean isDevMode = systemBuildPropInfo.contains("开发者模式=1");
                    if(isDevMode) LogEx.w(TAG, "isDevMode=", isDevMode);

                    // Upper-casing the whole string lets any x86 text in any field count, for
                    // example an x86 entry in one of the ABI lists.
                    boolean isX86 = systemBuildPropInfo.toUpperCase().contains("X86");
                    if(isX86) LogEx.w(TAG, "检测到X86标识!大概率是模拟器!");

                    // This signal is meant to come from the gsm.sim.state value, but NOT_READY in
                    // any field of the string sets it.
                    boolean isNoSIM = systemBuildPropInfo.contains("NOT_READY");
                    if(isNoSIM) LogEx.w(TAG, "居然没有SIM卡?应该是模拟器吧?");

                    // The callback receives the library's report on emulator traits. Line breaks
                    // are collapsed and ' = ' is tightened so the report fits on one segment of
                    // the debug text.
                    boolean isRunningInEmulator = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(),
                            //返回关于模拟器特征的信息
                            result -> mDebugInfo.append("findEmulator=", result.replaceAll("[\r\n]+", " ").replace(" = ", "=").replace("Test start ", ""), "|")); //该值为true则表示在模拟器中运行
                    mDebugInfo.append("findEmulatorResult=", isRunningInEmulator, "|");
                    if (isRunningInEmulator) LogEx.w(TAG, "findEmulator=", isRunningInEmulator);

                    // The list lives in the library singleton and is extended on every check with
                    // the app's list, the fake-location package blacklist and the server list.
                    // Rebuilding it through a HashSet keeps repeated checks from filling it with
                    // duplicates, but it also drops the previous order.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));
                    //去重
                    HashSet<String> uniqueVirtualPkgs = new HashSet<>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(uniqueVirtualPkgs);
                    // The process name is appended to the second argument. A non-blank return
                    // value names the kind of virtual container found, and a blank one is treated
                    // as none.
                    String inVirtualApkType = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(), "JLBCheXiaoAiBaiDuNoAiSR" + SecurityCheckUtil.getSingleInstance().getCurrentProcessName(), null);
                    mDebugInfo.append("inVirtualApkType=", inVirtualApkType, "|");
                    boolean inVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(inVirtualApkType);
                    if (inVirtualApk) {
                        LogEx.w(TAG, "inVirtualApkType=", inVirtualApkType);
                    }

                    PackageManager packageManager = VSfaApplication.getInstance().getPackageManager();
                    // The result joins app-list lines tagged as mock-location apps with packages
                    // that hold ACCESS_MOCK_LOCATION. A non-blank result means at least one
                    // candidate was found.
                    String fakeLocationAppInfoList = getMockLocationAppList(packageManager);
                    boolean isHadFakeLocationAppInstalled = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fakeLocationAppInfoList);
                    boolean isHadFakeLocationAppInstalledAndInBlackList = false;
                    if (isHadFakeLocationAppInstalled) {
                        LogEx.w(TAG, "isHadFakeLocationAppInstalled=", fakeLocationAppInfoList);
                        // The blacklist keyword and package match runs only when some candidate
                        // text exists; otherwise the flag can still be set from the package loop
                        // below.
                        isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList1(fakeLocationAppInfoList);
                    }
                    boolean isHadVirtualApkInstall = false;
                    // Each listed package is probed with getApplicationInfo. NameNotFoundException
                    // means the package is not installed and is ignored quietly, so only installed
                    // packages set the flags. Other errors are logged and the loop moves on.
                    for (String virtualPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                        try {
                            CharSequence appName = packageManager.getApplicationInfo(virtualPkg, PackageManager.GET_META_DATA).loadLabel(packageManager);
                            isHadVirtualApkInstall = true;
                            LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk=", inVirtualApk, virtualPkg, appName);
                            mDebugInfo.append("isHadVirtualApkInstall=", true, "|", "黑名单APP=", appName, ":", virtualPkg, "|");
                            // Overwritten on each hit, so the dialog names the last installed
                            // package in the set's iteration order.
                            mInstalledVirtualApkName =  TextUtils.valueOfNoNull(appName);
                            // When the permission scan found no candidate, an installed listed
                            // package that requests ACCESS_MOCK_LOCATION still counts as a
                            // fake-location app.
                            if(!isHadFakeLocationAppInstalled){
                                PackageInfo pkgInfo = packageManager.getPackageInfo(virtualPkg, PackageManager.GET_PERMISSIONS);
                                String[] requestedPermissions = pkgInfo.requestedPermissions;
                                if (requestedPermissions != null && requestedPermissions.length > 0) {
                                    for (String permission : requestedPermissions) {
                                        if (Manifest.permission.ACCESS_MOCK_LOCATION.equalsIgnoreCase(permission)) {
                                            mDebugInfo.append("!复检到虚拟定位权限!", "|");
                                            isHadFakeLocationAppInstalled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Once a blacklisted package has matched, the flag stays true and
                            // later packages skip the lookup.
                            if(!isHadFakeLocationAppInstalledAndInBlackList){
                                isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList2(virtualPkg, appName);
                            }
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        catch (Exception e) {
                            LogEx.e(TAG, "virtualPkgs", e);
                        }
                    }

                    // The result is non-blank when any .so is mapped into this process from
                    // outside the app's own package directory. It is also non-blank when reading
                    // fails, because the exception text is then returned.
                    String procSelfMapsInfo = getProcSelfMapsInfo();
                    boolean isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(procSelfMapsInfo);
                    mDebugInfo.append("isHadOtherAppSoInfo=", isHadOtherAppSoInfo, "|", "procSelfMaps=", procSelfMapsInfo, "|");
                    if(isHadOtherAppSoInfo){
                        LogEx.e(TAG, "HadOtherAppSoInfo=", procSelfMapsInfo);
                    }

                    // Lists the ApplicationInfo path and name fields that do not point into the
                    // app's own package. The result is empty when all of them match, and also when
                    // reading them fails.
                    String otherApplicationInfo = getOtherApplicationInfo(activity);
                    boolean isHadOtherAppInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherApplicationInfo);
                    boolean isHadBlackAppInfo = false;
                    String blackAppInfo = "";
                    // Stops at the first listed package whose name appears in those fields. That
                    // package name is recorded as blackAppInfo.
                    for (String virtualPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                        if(otherApplicationInfo.contains(virtualPkg)){
                            blackAppInfo = virtualPkg;
                            isHadBlackAppInfo = true;
                            break;
                        }
                    }
                    mDebugInfo.append("isHadOtherAppInfo=", isHadOtherAppInfo, "|", "IsBlackApp=", isHadBlackAppInfo, "=", blackAppInfo, "|", "otherApplicationInfo=", otherApplicationInfo, "|");
                    if(isHadOtherAppInfo){
                        LogEx.e(TAG, "otherApplicationInfo=", otherApplicationInfo, "isHadOtherAppSoInfo=", isHadOtherAppSoInfo);
                    }

                    boolean isHadNewBlackAppInfo = false;
                    // A '/virtual/' segment in the app's own fields is a separate signal, and it
                    // is raised only when no listed package matched.
                    if(!isHadBlackAppInfo && otherApplicationInfo.contains("/virtual/")){//是其中一个新的黑名单APP
                        isHadNewBlackAppInfo = true;
                        mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=", otherApplicationInfo, "|");
                    }

                    boolean isXposedExist = EasyProtectorLib.checkIsXposedExist();//true表示手机存在Xposed框架
                    mDebugInfo.append("isXposedExist=", isXposedExist, "|");
                    if(isXposedExist){
                        LogEx.w(TAG, "isXposedExist=", isXposedExist);
                    }

                    // The signing data returned by the library is hashed with MD5 and compared
                    // with the expected digest. Any other digest counts as a mismatch.
                    boolean isSignatureNoMatched = !"81F854E925D27F63E3F8F0F91D2C12B5".equals(Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance())));//true表示签名不一致
                    mDebugInfo.append("isSignatureNoMatched=", isSignatureNoMatched, "|");
                    if(isSignatureNoMatched){
                        LogEx.w(TAG, "isSignatureNoMatched=", isSignatureNoMatched);
                    }

                    // This broader condition only decides whether diagnostics are uploaded, and it
                    // differs from the blocking rules below. For example, a rooted device uploads
                    // logs even when the root switch lets it continue, while an x86 device alone
                    // uploads nothing.
                    if(isDebug || isDebug2 || isMockLocation || isRoot || isDevMode || inVirtualApk
                        || isHadOtherAppSoInfo || isHadOtherAppInfo || isHadBlackAppInfo || isHadNewBlackAppInfo
                        || isXposedExist || isSignatureNoMatched){
                        // The zip is built and uploaded asynchronously. The flag turns true only
                        // in the callback, so checks that finish before the callback runs may
                        // start their own uploads.
                        if(!isHadUploaded){
                            try {
                                //存在风险则上传环境检测的日志
                                VSfaPushManager.getZipFileAsync(mContext, true, false, true, mContext.getCacheDir(), localFileFullName -> {
                                    // Uploads the zip with no extra target and an empty JSON
                                    // object as parameters.
                                    VSfaPushManager.UploadData(localFileFullName, null, new JsonObject());
                                    isHadUploaded = true;
                                });
                            }
                            catch (Exception e){
                                LogEx.e(TAG, e);
                            }
                        }
                    }
                    // The do-while(false) block lets each rule leave early. The first rule that
                    // fires breaks out with isNotSafe still true, and reaching the end clears it.
                    // Debug, mock-location, Xposed and signature signals always block. The other
                    // signals block only when their switch, read from the second server first and
                    // then the main server, is on; each switch is looked up with the boolean
                    // written beside its key.
                    boolean isNotSafe = true;
                    do{
                        if(isDebug || isDebug2 || isMockLocation) break;
                        // Root is detected either by the library or by a running su daemon
                        // service, and one switch covers both.
                        if((isRoot || isSuDaemonRunning) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false)) break;
                        if(isDevMode && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode", true)) break;
                        if(isAdbRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning", false)) break;
                        if(isRunningInEmulator && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator", true)) break;
                        if(inVirtualApk && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk", false)) break;
                        if(isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall", false)) break;
                        if(isHadOtherAppSoInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo", true)) break;
                        if(isHadOtherAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo", false)) break;
                        if(isHadBlackAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo", true)) break;
                        if(isHadNewBlackAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo", true)) break;
                        // Example: an emulator whose ABI list names x86 breaks here when
                        // NoRunInUnSafeEnvAndNoX86 is on, even if the emulator switch above is
                        // off.
                        if(isX86 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86", true)) break;
                        if(isNoSIM && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM", false)) break;
                        if(isHadFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp", false)) break;
                        if(isHadFakeLocationAppInstalledAndInBlackList && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp", true)) break;
                        // Neither signal has a server switch, so either one always makes the
                        // result unsafe.
                        if(isXposedExist || isSignatureNoMatched) break;
                        isNotSafe = false;
                    }
                    while (false);
                    // Assigned on every check that reaches this point, whatever the outcome.
                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_THE_HACKER";
                    // Safe path: onOK is handed to publishProgress and the task ends with false.
                    if(!isNotSafe){
                        LogEx.i(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTimeMillis, "检测结果=", isNotSafe, mDebugInfo);
                        publishProgress(onOK);
                        return false;
                    }
                    else if(CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB)
                       || CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted")
                    ){
                        LogEx.w(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTimeMillis, "检测结果=", isNotSafe, mDebugInfo);
                    }
                    else{
                        LogEx.d(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTimeMillis, "检测结果=", isNotSafe, mDebugInfo);
                        publishProgress(onOK);
                        return true;
                    }
                    // The dialog is built only while the activity is alive. isDestroyed exists
                    // only from API 17, so older devices test isFinishing alone.
                    if (!activity.isFinishing() && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed())) {
                        // When a file with this name exists in external storage, onOK proceeds
                        // despite the unsafe result.
                        File sdcardFile = new File(Environment.getExternalStorageDirectory(), "!Ye6c692e7f873135fddf602c60f64a3ec6");
                        if(sdcardFile.exists()){
                            LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                            publishProgress(onOK);
                            return true;
                        }
                        // The message starts with the localized tip, which falls back to h1268. It
                        // then adds the installed package to uninstall and a development-mode note
                        // when each applies.
                        StringBuilder message = new StringBuilder();
                        message.append(VSfaI18N.getResText("NoRunInUnSafeEnvTips", TextUtils.getString(R.string.h1268)));
                        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName)){
                            message.append("\n\n").append(TextUtils.getString(R.string.info_need_uninstall));
                            message.append(mInstalledVirtualApkName).append("\n");
                        }
                        if(isDevMode){
                            message.append("\n\n").append(TextUtils.getString(R.string.info_need_close_dev_mode)).append("\n");
                        }
                        LogEx.w(TAG, "弹窗提示=", message);
                        // Forces logout if no button dismisses the dialog before the delay posted
                        // below ends. Each button removes this callback before it starts its own
                        // logout.
                        final Runnable fixNoDialogError = () -> {
                            LogEx.e(TAG, "检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                            WebApiLogout.closeNow(activity);
                        };
                        // Dialog creation is wrapped in a Runnable for publishProgress, so the
                        // window and the dialog are touched from the task's progress callback
                        // rather than from the background method.
                        publishProgress((Runnable) () -> {
                            // The delay is 60000 ms, one minute, measured from the moment the
                            // dialog is queued.
                            activity.getWindow().getDecorView().postDelayed(fixNoDialogError, 60000);
                            // The dialog cannot be cancelled, so a button is the expected way out.
                            // The cancel listener only runs if cancelling has been turned on by
                            // other means, and it then closes the session at once.
                            MessageUtils.showDialogSafely(new AlertDialog.Builder(activity)
                                .setTitle(TextUtils.getString(R.string.j1027))
                                .setMessage(message)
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
                                        // The return value of removeCallbacks is logged, which
                                        // shows whether the timeout was still pending when the
                                        // button was pressed.
                                        LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者", activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                        // Settings open before logout starts, so the user is taken
                                        // to developer options.
                                        AntiFraudHelper.openDevelopmentSettings(activity);
                                        WebApiLogout.executGetCancel(activity, true);
                                    }
                                } : null)
                                .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        // The confirm button cancels the timeout first, so the
                                        // forced logout cannot fire after this logout has started.
                                        LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定", activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                        WebApiLogout.executGetCancel(activity, true);
                                    }
                                })
                                .create());
                        });
                    }
                    else{
                        // The activity is finishing or destroyed, so no dialog is shown and onOK
                        // is not run.
                        LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                    }

                    // The unsafe path returns true after queuing the dialog or skipping it,
                    // without onOK.
                    return true;
                }
                catch (Exception e){
                    // Any exception in the checks ends the task with false and without onOK, so
                    // the caller does not proceed.
                    LogEx.e(TAG, e);
                    return false;
                }
            }
        }.execute();
    }

    /**
     * Collects two kinds of entries into one string. App-list lines carrying the mock-location tag
     * are each followed by a backtick. Each package holding ACCESS_MOCK_LOCATION is passed, with
     * the builder, to getSignatureMd5AndExcludeWhiteList, and a true result adds a caret. The
     * result is empty when nothing is found; if an exception interrupts the scan, whatever was
     * gathered so far is returned.
     */
    @NonNull
    public static String getMockLocationAppList(PackageManager packageManager) {
        StringBuilder fakeLocationAppInfoList = new StringBuilder();
        try {
            // Each line of the app list is kept whole when it contains the tag text.
            String[] strings = VSfaPushManager.getAppList().split("\n");
            for (String string : strings) {
                if(string.contains("模拟定位")){
                    fakeLocationAppInfoList.append(string).append("`");
                }
            }
            //noinspection deprecation
            for (PackageInfo pkgInfo : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? packageManager.getPackagesHoldingPermissions(new String[]{Manifest.permission.ACCESS_MOCK_LOCATION}, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS)) :
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageManager.getPackagesHoldingPermissions(new String[]{Manifest.permission.ACCESS_MOCK_LOCATION}, PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS) :
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? packageManager.getPackagesHoldingPermissions(new String[]{Manifest.permission.ACCESS_MOCK_LOCATION}, PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS):
                                    new ArrayList<PackageInfo>()) {
                if (VSfaPushManager.getSignatureMd5AndExcludeWhiteList(packageManager, pkgInfo, fakeLocationAppInfoList))
                {
                    fakeLocationAppInfoList.append("^");
                }
            }
            // Warns only when at least one entry was collected.
            if (fakeLocationAppInfoList.length() > 0) {
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", fakeLocationAppInfoList);
            }
        }
        catch (Exception e) {
            LogEx.e(TAG, "获取具有敏感权限的APP", e);
        }
        return fakeLocationAppInfoList.toString();
    }

    /**
     * Lower-cases the candidate text and removes the '|模拟定位!' tag, so the tag's own words, which
     * are also keywords, do not match every tagged line. It then returns true on the first
     * non-blank keyword or blacklisted package name found as a substring.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList1(String fakeLocationAppInfoList) {
        fakeLocationAppInfoList = fakeLocationAppInfoList.toLowerCase(Locale.ROOT).replace("|模拟定位!", "");
        // Both helpers return fresh lists, so adding the package list here does not change later
        // calls.
        List<String> blackList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList();
        blackList.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
        for (String blackKey : blackList) {
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(blackKey) && fakeLocationAppInfoList.contains(blackKey)){
                LogEx.w(TAG, "检测到安装了黑名单模拟位置的APP=", fakeLocationAppInfoList, "命中关键字=", blackKey);
                return true;
            }
        }
        return false;
    }

    /**
     * Exact match on package name against the blacklist. The label is used only in the log.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList2(String pkg, CharSequence appName) {
        if(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList().contains(pkg)){
            LogEx.w(TAG, "检测到包名是模拟位置黑名单APP=", pkg, appName);
            return  true;
        }
        return false;
    }

    /**
     * Built-in keywords come first, then any extra keywords from the main server. They are matched
     * as substrings of the lower-cased candidate text.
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

        // The server keywords are appended after the built-in ones. Blank entries are skipped by
        // the matcher rather than here.
        blackKeyWordList.addAll(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList"));
        return blackKeyWordList;
    }

    /**
     * Main-server packages come first, then the built-in ones. Duplicates are not removed here;
     * runSafetyCheck removes them with its HashSet.
     */
    @NonNull
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList() {
        // The server list is copied into a new ArrayList, so the additions below do not modify the
        // list returned by CM01_LesseeCM.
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
        // A new list is returned on each call, so callers may add to it freely.
        return blackPackageList;
    }

    /**
     * Returns the package that installed this app, using getInstallSourceInfo from API 30 and the
     * older call before that. Any exception is logged and gives null, which getSystemBuildPropInfo
     * appends as the text 'null'.
     */
    public static String getInstallerPackageName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String basePackageName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return packageManager.getInstallSourceInfo(basePackageName).getInstallingPackageName();
            } else {
                //noinspection deprecation
                return packageManager.getInstallerPackageName(basePackageName);
            }
        } catch (Exception ex) {
            LogEx.w(TAG, ex);
        }
        return null;
    }

    /**
     * Serializes this app's ApplicationInfo to JSON and reports, as 'field:value|' entries, each
     * path or name field that does not start with the expected prefix followed by the app's
     * package. Data lives under /data/data/ up to API 22 and under /data/user/0/ after that.
     * Device-protected storage, code paths and names are checked next. The result is empty when
     * all fields match, and also when serialization fails.
     */
    @SuppressLint("SdCardPath")
    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @NonNull
    public static String getOtherApplicationInfo(Context context) {
        try {
            StringBuilder sb = new StringBuilder();
            // Working on the JSON form lets fields be read by name and skipped when absent on the
            // running API level.
            JSONObject jsonObject = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
                getOtherApplicationInfo_CheckIt(sb, jsonObject, "/data/data/", null, "dataDir");
            }
            else {
                // The pattern accepts any user number. A path under another user, for example
                // /data/user/10/, is rewritten to /data/user/0/ before the comparison.
                getOtherApplicationInfo_CheckIt(sb, jsonObject, "/data/user/0/", Pattern.compile("/data/user/\\d+/"), "dataDir", "credentialProtectedDataDir");
            }
            // Device-protected storage gets the same user-number handling, checked on every API
            // level.
            getOtherApplicationInfo_CheckIt(sb, jsonObject, "/data/user_de/0/", Pattern.compile("/data/user_de/\\d+/"), "deviceProtectedDataDir");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // From API 30 the code path may sit under a random '~~...==' directory, so a
                // separate check accepts the package as a later path segment.
                getOtherApplicationInfo_CheckDataAPP_SDK30(sb, jsonObject, "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }
            else{
                // Before API 30, /mnt/asec/ paths are rewritten to /data/app/ before the
                // comparison.
                getOtherApplicationInfo_CheckIt(sb, jsonObject, "/data/app/", Pattern.compile("/mnt/asec/"), "nativeLibraryDir", "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }
            // With an empty prefix the expected start is the bare package name, so processName,
            // taskAffinity and packageName must each begin with it.
            getOtherApplicationInfo_CheckIt(sb, jsonObject, "", null, "processName", "taskAffinity", "packageName");
            return sb.toString();
        } catch (Exception e) {
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
        }
        return "";
    }

    /**
     * Checks the code-path fields on API 30 and later. A value passes when it starts directly with
     * /data/app/ and the package, or when splitting on '/' puts the package at index 4. Example:
     * '/data/app/~~abc==/pkg-xyz==/base.apk' splits into '', 'data', 'app', '~~abc==',
     * 'pkg-xyz==', so index 4 holds the package directory. Any other value is appended as
     * 'name:value|'.
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder sb, JSONObject jsonObject, String... matchProperties)
    {
        for (String propertyName : matchProperties) {
            if(jsonObject.has(propertyName)){
                String value = jsonObject.optString(propertyName);
                // Blank values are logged with the whole JSON but not reported, so a missing path
                // does not raise the signal.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", propertyName, value, jsonObject.toString());
                }
                else if(!value.startsWith("/data/app/com.hisightsoft.haixiaotong-")){
                    String[] values = value.split("/");
                    if(values.length >= 5 && values[4].startsWith("com.hisightsoft.haixiaotong-")){
                        //形如 /data/app/~~xxx==/com.hisightsoft.haixiaotong-xxx==/base.apk 的路径属于本APP
                    }
                    else {
                        sb.append(propertyName).append(':').append(value).append('|');
                    }
                }
            }
        }
    }

    /**
     * The expected prefix is rootPathPrefix followed by the app's package. A value that does not
     * start with it is reported, unless replacing fakeDir's first match with rootPathPrefix turns
     * it into one that does. Example: '/data/user/10/' plus the package becomes '/data/user/0/'
     * plus the package, and is only logged as a system-level clone path.
     */
    private static void getOtherApplicationInfo_CheckIt(StringBuilder sb, JSONObject jsonObject, @NonNull String rootPathPrefix, @Nullable Pattern fakeDir, String... matchProperties)
    {
        //noinspection StringBufferReplaceableByString
        StringBuilder sb2 = new StringBuilder();
        sb2.append(TextUtils.valueOfNoNull(rootPathPrefix)).append("com.hisightsoft.haixiaotong");
        String trueRootPathPrefixEndWithPackage = sb2.toString();
        for (String propertyName : matchProperties) {
            // Fields absent from the JSON are skipped without a report.
            if(jsonObject.has(propertyName)){
                String value = jsonObject.optString(propertyName);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", propertyName, value, jsonObject.toString());
                }
                else if(!value.startsWith(trueRootPathPrefixEndWithPackage)){
                    if(fakeDir != null && fakeDir.matcher(value).replaceFirst(rootPathPrefix).startsWith(trueRootPathPrefixEndWithPackage)){
                        LogEx.w(TAG, "检测到系统级分身路径,已忽略", "key=", propertyName, value);
                    }
                    else {
                        sb.append(propertyName).append(':').append(value).append('|');
                    }
                }
            }
        }
    }

    /**
     * Reads this process's memory map and keeps .so lines that come from app, data,
     * external-storage or temp directories. For each kept line whose package directory is not this
     * app's, and which is not the WebView library, it appends the directory name, a tab and the
     * whole line.
     */
    @SuppressLint("SdCardPath")
    @SuppressWarnings({"ConstantConditions"})
    @NonNull
    public static String getProcSelfMapsInfo() {
        // try-with-resources closes the reader on both the normal and the exception path.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            StringBuilder sb = new StringBuilder();
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                if(str.endsWith(".so") &&
                        (str.contains("/data/app/")
                                || str.contains("/data/data/")
                                || str.contains("/mnt/asec/")
                                || str.contains("/data/user")
                                || str.contains("/storage/emulated/")
                                || str.contains("/sdcard/")
                                || str.contains("/data/local/tmp")
                        )
                )
                {
                    // offset skips the root directory: 10 is the length of /data/app/ and 11 the
                    // length of /data/data/. Example: a map line ending in
                    // '/data/app/pkg-1/lib/arm64/x.so' starts the name just after /data/app/, and
                    // the next '/' ends it at 'pkg-1'.
                    int offset = str.contains("/data/app/") ? 10 /*"/data/app/"的长度*/ : 11;
                    // The first '/' in a map line is the start of the path, because the address,
                    // permission and device fields before it contain none.
                    int beginIndex = str.indexOf("/") + offset;

                    int endIndex = str.indexOf("/", beginIndex);
                    String processName = str.substring(beginIndex, endIndex);
                    // From API 30 the first segment may be the random '~~...==' directory, so the
                    // next segment is taken instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && processName.startsWith("~~") && processName.endsWith("==")) {
                        beginIndex = endIndex + 1;
                        endIndex = str.indexOf("/", beginIndex);
                        processName = str.substring(beginIndex, endIndex);
                    }
                    if(!processName.startsWith("com.hisightsoft.haixiaotong") && !str.contains("libwebviewchromium.so")){
                        sb.append(processName).append('\t').append(str).append('\n');
                    }
                }
            }
            return sb.toString();
        } catch (Exception ex) {
            return ex.toString();
        }
    }

    /**
     * Builds one '|key=value' string from system properties, settings, the installer, device
     * admins, proxy settings and Build fields. runSafetyCheck only tests substrings of it, so the
     * key text in front of each value is what those tests depend on. The remaining fields are only
     * logged.
     */
    public static String getSystemBuildPropInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable"));
        sb.append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon"));
        sb.append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd"));
        Context context = ActivityTracker.requireContext();
        // The settings, installer and admin fields sit inside this try, so a failure there only
        // stops those fields; the proxy and Build fields after it are still appended.
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // The mock.location key is written here and its 0/1 value on the next line, giving for
            // example '|mock.location=1'.
            sb.append("|allow_mock=").append(SystemPropertiesProxy.get("ro.allow.mock.location")).append("|mock.location=");
            sb.append(getSystemBuildPropInfo_getSysSetting(contentResolver, "mock_location"));
            sb.append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, "adb_enabled"));
            sb.append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, "adb_wifi_enabled"));
            sb.append("|开发者模式=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, "development_settings_enabled"));
            sb.append("|Installer=").append(getInstallerPackageName(VSfaApplication.getInstance()));
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Each active device admin is appended in short form, followed by ';'.
            List<ComponentName> activeAdmins = dpm.getActiveAdmins();
            sb.append("|Admins=");
            if(activeAdmins != null && !activeAdmins.isEmpty()) {
                for (ComponentName name : activeAdmins) sb.append(name.toShortString()).append(';');
            }
        } catch (Exception e) {
            LogEx.e(TAG, "开发者模式", e);
        }
        // The global HTTP proxy host and port, joined by ':'.
        sb.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost")).append(":").append(SystemPropertiesProxy.get("http.proxyPort"));
        // Adds the proxy of the active network, which can differ from the global properties above.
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
     * From API 23, appends the active network's HTTP proxy as '|wifi.proxy=host:port'. A PAC URL
     * is added after '@' and the exclusion list as JSON after '~' when present. A missing link
     * appends '|wifi=' and a missing proxy appends an empty '|wifi.proxy='.
     */
    private static void getSystemBuildPropInfo_addWiFiProxyInfo(Context context, StringBuilder sb){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){ return;} //Android 6.0+才使用
        try {
            ConnectivityManager connectivityManager =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetwork and getLinkProperties are what require API 23 for this step.
            LinkProperties linkProperties= connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
            if(linkProperties == null){sb.append("|wifi=");return;}
            ProxyInfo proxyInfo= linkProperties.getHttpProxy();
            if(proxyInfo == null){sb.append("|wifi.proxy=");return;}
            String host= proxyInfo.getHost();
            int port= proxyInfo.getPort();
            sb.append("|wifi.proxy=").append(host).append(":").append(port);

            Uri PacUri = proxyInfo.getPacFileUrl();
            if (PacUri != null) {
                sb.append("@").append(PacUri);
            }
            String[] exclusionList = proxyInfo.getExclusionList();
            // The exclusion list is added only when its first entry is non-blank.
            if(exclusionList.length > 0){
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(exclusionList[0])){
                    sb.append("~").append(JsonUtils.toJson(exclusionList));
                }
            }
        }
        catch (Exception e){
            LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", e);
        }
    }

    /**
     * Returns 1 only when the setting reads 1, first in Settings.Global (API 17 and later) and
     * otherwise in Settings.Secure. Any other value, a missing setting or a SecurityException
     * gives 0. Example: Global reads 0 and Secure reads 1, so the result is 1.
     */
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver cr, final String prop) {
        int value = 0;
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                value = Settings.Global.getInt(cr, prop);
                if (value == 1) {return 1;}
            } catch (Settings.SettingNotFoundException | SecurityException ignore) { }
        }
        try {
            // Settings.Secure is also read when Global held a value other than 1, so a value of 1
            // in either table is enough.
            value = Settings.Secure.getInt(cr, prop);
            if (value == 1) {return 1;}
        } catch (Settings.SettingNotFoundException | SecurityException ignore) { }
        return 0;
    }

    /**
     * Opens developer options. If no activity handles that intent, it opens the main settings and
     * shows a toast explaining how to turn developer options on. If that also fails, it shows a
     * toast asking the user to do it by hand.
     */
    public static void openDevelopmentSettings(Context activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                activity.startActivity(settingsIntent);
                Toast.makeText(
                        activity,
                        "请前往：设置 → 关于手机 → 连续点击「版本号」",
                        Toast.LENGTH_LONG
                ).show();
            } catch (Exception ignored) {
                Toast.makeText(activity, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends one analytics event whose parameter joins four parts with '|': the signature digest
     * and origin, S for system or U for user apps from FLAG_SYSTEM, the package name, and the
     * label. Example: a user app gives 'digest|U|package|label'.
     */
    public static void reportBadAppInfo(PackageManager packageManager, PackageInfo pkgInfo) {
        Map<String, Object> params = new HashMap<>();
        String signatureMd5AndOrg = VSfaPushManager.getSignatureMd5AndOrg(pkgInfo);
        ApplicationInfo applicationInfo = pkgInfo.applicationInfo;
        //S=系统APP,U=用户APP
        params.put("FakeLocAppInfo_16467", String.format("%s|%s|%s|%s",
                signatureMd5AndOrg,
                (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U",
                pkgInfo.packageName,
                applicationInfo.loadLabel(packageManager)));
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", params);
    }

    /**
     * On some calls, decided by a random draw, starts a minimum-priority thread that opens the
     * current day's log. It scans the log for two keywords decompressed from embedded data. The
     * first line containing either keyword decides the outcome: with 'ZSTD' the scan just stops,
     * and without it the whole app is finished.
     */
    public static void scanTodayLogAndFinishAppIfMatched() {
        try {
            // The scan runs only when the random value from RandomUtils is even.
            if (RandomUtils.getRandomIntRange(3, 1) % 2 == 0) {
                Thread thread = new Thread(() -> {
                    try {
                        LogEx.i(TAG, "fafeng2");
                        // The file name is built from two yyyyMMdd numbers, one from the internal
                        // clock and one from the device date. Taking the larger picks the later
                        // day when the two clocks disagree.
                        String logFileName = String.valueOf(Math.max(Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd")),
                                Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date())))) + ".log";
                        // Logs live in the app's private 'log' directory. A missing file throws,
                        // and the exception is caught and logged.
                        File logFile = new File(VSfaApplication.getInstance().getDir("log", Context.MODE_PRIVATE), logFileName);
                        try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
                            String keyword1 = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(),
                                    Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi", Base64.NO_WRAP), String.class));
                            String keyword2 = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(),
                                    Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==", Base64.NO_WRAP), String.class));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                if (!line.contains(keyword1) && !line.contains(keyword2)) {
                                    continue;
                                }
                                // A matching line that also contains 'ZSTD' ends the scan without
                                // finishing the app.
                                if (line.contains("ZSTD")) {
                                    return;
                                }
                                // Logs the keyword that matched, preferring keyword1 when the line
                                // contains both.
                                LogEx.i(TAG, "fafeng3", !line.contains(keyword1) ? keyword2 : keyword1);
                                BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                                return;
                            }
                        }
                    } catch (Exception e) {
                        LogEx.e(TAG, e);
                    }
                });
                // Minimum priority keeps the file scan from competing with UI work.
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * Rewrites some default-preference entries. It returns at once for an odd seed, or when the
     * random value's remainder mod 4 is zero. Otherwise, keys made of one character followed by
     * digits are set to boolean false, and keys matching the second pattern get their value as
     * text with the key appended. apply writes the changes asynchronously.
     */
    public static void disturbDefaultPreferences(int seed) {
        try {
            if (seed % 2 != 0 || RandomUtils.getRandomIntRange(9, 1) % 4 == 0) {
                return;
            }
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(VSfaApplication.getInstance());
            // getAll returns a snapshot, so the editor changes below do not disturb the loop.
            Map<String, ?> all = defaultSharedPreferences.getAll();
            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String key = entry.getKey();
                // Example: a key 'a12' matches and is overwritten with boolean false, whatever
                // type it held before.
                if (key.matches(".\\d+")) {
                    LogEx.i(TAG, "fafeng4", key, entry.getValue());
                    editor.putBoolean(key, false);
                    continue;
                }
                // Tested only on keys that the first pattern skipped.
                if (key.matches("(.\\d+)|(.[3,])")) {
                    LogEx.i(TAG, "fafeng4", key, entry.getValue());
                    // valueOfNoNull turns the current value into text before the key is appended,
                    // so an entry 'k,' holding 'x' becomes the string 'xk,'.
                    editor.putString(key, TextUtils.valueOfNoNull(entry.getValue()) + key);
                }
            }
            editor.apply();
        } catch (Exception e) {
            LogEx.e(TAG, "", e);
        }
    }
}
