/*
 * Decides whether the device is risky enough to block the current screen, and either lets the
 * caller continue or shows a dialog that can only be left by logging out. Risks checked include a
 * debuggable build, root, emulators, clone or container apps, mock-location apps, foreign native
 * libraries, relocated data directories, hooking frameworks and a changed signing certificate.
 * checkUnsafeEnvironment runs every probe in a background task with a progress dialog and records
 * evidence in a DebugInfoBuilder. It then weighs each signal against per-tenant server flags from
 * CM01_LesseeCM. The helper methods return text summaries in which a non-blank result means
 * something suspicious was found. Two static fields, the throttle timestamp and the upload flag,
 * are shared by every call.
 */
package net.fentalio.vsfa.v020v.sync;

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
import java.util.regex.Matcher;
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
 * Every member is static, so the throttle time and the upload flag act as process-wide state for
 * all screens that call in.
 */
public class EnvironmentSafetyChecker {

    private static final String TAG = "AntiFraud";
    /**
     * Holds the SystemClock.elapsedRealtime() of the last check that got past the throttle.
     * Because elapsedRealtime counts from boot, the initial 0 also throttles a first non-login
     * call made within five seconds of boot.
     */
    private static long mLastCheckAsyncTime = 0;

    /**
     * onOK is the continuation for the "allowed" outcome. On the throttle and disabled paths it
     * runs directly on the calling thread. After a real check it is handed to publishProgress, and
     * on the blocking path it is not run at all.
     */
    public static void checkUnsafeEnvironment(final Activity context, final Runnable onOK) {
        final Class contextCls = context.getClass();
        // Classes are compared by name. The login screen skips both the five-second throttle and
        // the CM01 switch that turns checks off elsewhere, so it always gets the full probe.
        final boolean isLoginActivity = contextCls.getName().equals(LoginActivity.class.getName());
        if(!isLoginActivity) {
            // Example: the last check started at 100000 ms and now is 103200 ms, so 3200 < 5000.
            // The call is skipped and onOK runs at once, which stops several screens opened in a
            // row from each showing a progress dialog.
            long intervalTime2 = SystemClock.elapsedRealtime() - mLastCheckAsyncTime;
            if(intervalTime2 < 5000) {
                LogEx.w(TAG,"监测到调用频率过高,直接忽略本次调用!",intervalTime2);
                onOK.run();
                return;
            }
        }

        // When this main-server flag is on, every screen other than login is waved through without
        // probing.
        if ((CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin") && !isLoginActivity)) {
            LogEx.w(TAG,"其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
            onOK.run();
            return;
        }

        LogEx.i(TAG,"检测中",contextCls.getSimpleName());
        // The timestamp is written when the check starts, not when it ends, so the five-second
        // window counts from the start. The same value is kept as startTime so each outcome can
        // log how long the probe took.
        final long startTime = mLastCheckAsyncTime = SystemClock.elapsedRealtime();
        // The outcome leaves doInBackground_ProcessIt only through publishProgress(Runnable)
        // calls, either onOK or the dialog-showing runnable. The Boolean return value only tells
        // whether the environment was judged bad.
        new ParallelAsyncTask4CpuWithDialog(context, TextUtils.getString(R.string.h1309)) {
            // Collects "key=value|" evidence for every probe, and the whole string is logged at
            // the end of each outcome. Appends run in the same order as the probes.
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
            // Label of the blacklisted package found installed. The loop overwrites it on each
            // hit, so it ends up holding the last one in iteration order, and it is named in the
            // blocking dialog.
            private String mInstalledVirtualApkName;

            @Override
            protected Boolean doInBackground_ProcessIt() {
                try{
                    boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    mDebugInfo.append("isDebug=",isDebug,"|");
                    if(isDebug){LogEx.w(TAG, "isDebug=", isDebug);}
                    boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=",isRoot,"|");
                    if(isRoot){LogEx.w(TAG, "isRoot=", isRoot);}

                    // getSystemBuildPropInfo returns one string of "|key=value" segments. Each
                    // flag below is a plain substring test on it: for example, "|debuggable=1|"
                    // sets isDebug2 and "|开发者模式=1|" sets isDevMode. The settings-based segments
                    // are always 0 or 1, so "=1" tests are exact for them.
                    final String buildPropInfo = getSystemBuildPropInfo();
                    mDebugInfo.append("systemBuildPropInfo=",buildPropInfo,"|");
                    boolean isDebug2 = buildPropInfo.contains("debuggable=1");
                    if(isDebug2){LogEx.w(TAG, "isDebug2=", isDebug2);}
                    boolean isMockLocation = buildPropInfo.contains("mock.location=1");
                    if(isMockLocation){LogEx.w(TAG, "isMockLocation=", isMockLocation);}
                    boolean isSuDaemonRunning = buildPropInfo.contains("su_daemon=running");
                    if(isSuDaemonRunning){LogEx.w(TAG, "isSuDaemonRunning=", isSuDaemonRunning);}
                    // Counts as adb running if the adbd service reports running or either the USB
                    // or Wi-Fi adb setting is 1.
                    boolean isAdbRunning = buildPropInfo.contains("adbd=running")
                            || buildPropInfo.contains("ADB=1")
                            || buildPropInfo.contains("WIFI_ADB=1");
                    if(isAdbRunning){LogEx.w(TAG, "isAdbRunning=", isAdbRunning);}
                    boolean isDevMode = buildPropInfo.contains("开发者模式=1");
                    if(isDevMode){LogEx.w(TAG, "isDevMode=", isDevMode);}
                    // Upper-cases the whole string, so "x86" anywhere matches, for example
                    // CPU_ABI=x86 or an abilist that includes x86_64. This includes fingerprint
                    // and model text as well as the ABI fields.
                    boolean noArch = buildPropInfo.toUpperCase().contains("X86");
                    if(noArch){LogEx.w(TAG, "检测到X86标识!大概率是模拟器!");}
                    // Matches the gsm.sim.state value; a device reporting NOT_READY for the SIM
                    // sets this flag.
                    boolean notReadySIM = buildPropInfo.contains("NOT_READY");
                    if(notReadySIM){LogEx.w(TAG, "居然没有SIM卡?应该是模拟器吧?");}

                    // The library streams its detail text to the callback. Line breaks are
                    // collapsed and " = " tightened so the detail stays one "findEmulator="
                    // segment in the evidence string.
                    boolean isRunningInEmulator = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(),(s)->{
                        mDebugInfo.append("findEmulator=",s.replaceAll("[\r\n]+"," ").replace(" = ","=").replace("Test start ",""),"|");
                    });
                    mDebugInfo.append("findEmulatorResult=",isRunningInEmulator,"|");
                    if(isRunningInEmulator){
                        LogEx.w(TAG, "findEmulator=", isRunningInEmulator);
                    }
                    //虚拟空间APP
                    {
                        // Fills the library's singleton package collection from three sources: the
                        // push module's list, this class's fake-location package list and the
                        // server list. The same collection is then used both by
                        // checkIsRunningInVirtualApk and by the loops below.
                        VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                        VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
                        VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));

                        // The singleton outlives this call, so each check re-adds the same names.
                        // Copying through a HashSet and back removes those duplicates on every
                        // run, at the cost of any original ordering.
                        HashSet<String> noRepeatBlackPackageList = new HashSet<>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                        VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                        VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(noRepeatBlackPackageList);
                    }
                    // A non-blank result means the app seems to run inside a container, and the
                    // returned text names its kind. The second argument is built from a fixed
                    // prefix plus the current process name.
                    final String virtualApkType = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(),"JLBCheXiaoAiBaiDuNoAiSR" + SecurityCheckUtil.getSingleInstance().getCurrentProcessName(), null);
                    mDebugInfo.append("inVirtualApkType=",virtualApkType,"|");
                    boolean inVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(virtualApkType);
                    if(inVirtualApk){LogEx.w(TAG, "inVirtualApkType=", virtualApkType);}
                    boolean isVirtualApkInstalled = false;
                    boolean isHadFakeLocationAppInstalled;
                    boolean isHadFakeLocationAppInstalledAndInBlackList;
                    PackageManager packageManager = VSfaApplication.getInstance().getPackageManager();
                    {
                        // A non-blank text means the app list or the permission scan found at
                        // least one mock-location candidate. The text itself is then checked
                        // against the blacklists.
                        String isHadFakeLocationAppInstalled_ = getMockLocationAppsInfo(packageManager);
                        isHadFakeLocationAppInstalled = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(isHadFakeLocationAppInstalled_);
                        if(isHadFakeLocationAppInstalled){
                            LogEx.w(TAG, "isHadFakeLocationAppInstalled=", isHadFakeLocationAppInstalled_);
                        }
                        // The keyword blacklist is consulted only when some mock-location app was
                        // found, because an empty text cannot contain a keyword.
                        isHadFakeLocationAppInstalledAndInBlackList = isHadFakeLocationAppInstalled && checkIsHadFakeLocationAppInstalledAndInBlackList1(isHadFakeLocationAppInstalled_);
                    }
                    // Each name is probed with getApplicationInfo. NameNotFoundException means it
                    // is not installed and the name is skipped. Any package that resolves sets
                    // isVirtualApkInstalled and is examined further.
                    for(final String packageName:VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                        final CharSequence applicationLabelName;
                        try {
                            applicationLabelName = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).loadLabel(packageManager);
                        }catch (PackageManager.NameNotFoundException ex){
                            //未安装
                            continue;
                        }catch (Exception ex){
                            LogEx.e(TAG, "virtualPkgs", ex);
                            continue;
                        }
                        isVirtualApkInstalled = true;
                        try {
                            LogEx.w(TAG,"isHadVirtualApkInstall & inVirtualApk=", inVirtualApk, packageName, applicationLabelName);
                            mDebugInfo.append("isHadVirtualApkInstall=", Boolean.TRUE,"|","黑名单APP=",applicationLabelName,":",packageName,"|");
                            mInstalledVirtualApkName = TextUtils.valueOfNoNull(applicationLabelName);
                            // Second chance for the mock-location flag: if the first scan found
                            // nothing, a blacklisted package that merely requests
                            // ACCESS_MOCK_LOCATION in its manifest also counts. Requested
                            // permissions are used, not granted ones.
                            if(!isHadFakeLocationAppInstalled) {
                                PackageInfo packageInfo = packageManager.getPackageInfo(packageName,PackageManager.GET_PERMISSIONS);
                                if(packageInfo.requestedPermissions != null && packageInfo.requestedPermissions.length > 0) {
                                    String FAKE_LOCATION_PERMISSION = "android.permission.ACCESS_MOCK_LOCATION";
                                    for (String p : packageInfo.requestedPermissions) {
                                        if(FAKE_LOCATION_PERMISSION.equalsIgnoreCase(p)){
                                            mDebugInfo.append("!复检到虚拟定位权限!","|");
                                            isHadFakeLocationAppInstalled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // The exact-package blacklist lookup stops once any package has
                            // matched, since the flag can only turn true.
                            if(!isHadFakeLocationAppInstalledAndInBlackList){
                                isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList2(packageName,applicationLabelName);
                            }
                        }catch (PackageManager.NameNotFoundException ex){
                            //未安装
                        }catch (Exception ex){
                            LogEx.e(TAG, "virtualPkgs", ex);
                        }
                    }
                    boolean isHadOtherAppSoInfo_10 = false;
                    {
                        // Any line returned means a native library from outside the app's own
                        // directory (and other than the WebView library) is mapped into this
                        // process. A failed read also returns non-blank text, the exception
                        // string, so it counts as found.
                        String procSelfMaps = getSelfMapsSoInfo();
                        isHadOtherAppSoInfo_10 = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(procSelfMaps);
                        mDebugInfo.append("isHadOtherAppSoInfo=", isHadOtherAppSoInfo_10,"|","procSelfMaps=",procSelfMaps,"|");
                        if(isHadOtherAppSoInfo_10){LogEx.e(TAG, "HadOtherAppSoInfo=", procSelfMaps);}
                    }
                    boolean isHadOtherAppInfo_11 = false;
                    boolean isBlackApp_12 = false;
                    // Returns "field:value|" for each ApplicationInfo path or name that does not
                    // point at this app. It is never null, so the contains calls below need no
                    // null check.
                    final String otherApplicationInfo = getOtherApplicationInfo(context);
                    {
                        isHadOtherAppInfo_11 = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherApplicationInfo);
                        String notAllowedApp = "";
                        // Scans for any blacklisted package name as a substring of the mismatch
                        // text. For example, a dataDir nested under a cloning app's own directory
                        // names that app, and the first such hit is recorded.
                        for(String blackPackageName:VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                            if(otherApplicationInfo.contains(blackPackageName)){
                                isBlackApp_12 = true;
                                notAllowedApp = blackPackageName;
                                break;
                            }
                        }
                        mDebugInfo.append("isHadOtherAppInfo=", isHadOtherAppInfo_11,"|","IsBlackApp=",isBlackApp_12,"=",notAllowedApp,"|","otherApplicationInfo=",otherApplicationInfo,"|");
                        if(isHadOtherAppInfo_11){LogEx.e(TAG, "otherApplicationInfo=", otherApplicationInfo,"isHadOtherAppSoInfo=",isHadOtherAppSoInfo_10);}
                    }
                    boolean isBlackApp4NewlyDiscoveredVirtualApp = false;
                    {
                        // A mismatched path containing "/virtual/" that matched no known package
                        // is treated as a container the lists do not cover yet. It is only checked
                        // when no blacklisted name was found.
                        if(!isBlackApp_12 && otherApplicationInfo.contains("/virtual/")){
                            isBlackApp4NewlyDiscoveredVirtualApp = true;
                            mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=", otherApplicationInfo,"|");
                        }
                    }
                    boolean isXposedExist =  EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=",isXposedExist,"|");
                    if(isXposedExist){LogEx.w(TAG, "isXposedExist=", isXposedExist);}
                    // The MD5 of the signing certificate text from the library is compared with a
                    // fixed expected digest. Any other digest, including a failed computation,
                    // flags a mismatch.
                    final String currentSignatureMD5 = Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance()));
                    final String REAL_SIGNATURE = "81F854E925D27F63E3F8F0F91D2C12B5";
                    final boolean isSignatureNoMatched = !REAL_SIGNATURE.equals(currentSignatureMD5);
                    mDebugInfo.append("isSignatureNoMatched=",isSignatureNoMatched,"|");
                    if(isSignatureNoMatched){LogEx.w(TAG, "isSignatureNoMatched=", isSignatureNoMatched);}

                    // The signals that trigger an evidence upload. This set differs from the
                    // blocking decision below: adb, su daemon, emulator, x86, SIM state, installed
                    // blacklisted apps and mock-location apps do not trigger an upload on their
                    // own.
                    boolean isNotSafe = isDebug || isDebug2 || isMockLocation || isRoot || isDevMode ||
                            inVirtualApk ||
                            isHadOtherAppSoInfo_10 ||
                            isHadOtherAppInfo_11 ||
                            isBlackApp_12 ||
                            isBlackApp4NewlyDiscoveredVirtualApp ||
                            isXposedExist ||
                            isSignatureNoMatched ;
                    if (isNotSafe) {
                        // The upload flag is static and is set only inside the upload callback.
                        // Until that callback has run, a later unsafe check can start another
                        // upload.
                        if(!isHadUploaded) {
                            try {
                                VSfaPushManager.getZipFileAsync(mContext, true, false,
                                        true, mContext.getCacheDir(), zipFile -> {
                                            VSfaPushManager.UploadData(zipFile, null,new JsonObject());
                                            isHadUploaded = true;
                                        });
                            } catch (Exception ex) {
                                LogEx.e(TAG, ex);
                            }
                        }
                    }
                    // Java's && binds tighter than ||, so each "signal && flag" pair is a separate
                    // term. Debug, mock-location, hook and signature hits always count, while the
                    // others count only if their server flag is on. The second argument is the
                    // default when no flag is set: for example, developer mode on with no server
                    // value gives true, but root alone with no value gives false.
                    boolean leavePageDirectly = (isDebug||isDebug2||isMockLocation ||
                            (isRoot||isSuDaemonRunning) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted",false) ||
                            isDevMode && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode",true) ||
                            isAdbRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning",false) ||
                            isRunningInEmulator && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator",true) ||
                            inVirtualApk && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk",false) ||
                            isVirtualApkInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall",false)||
                            isHadOtherAppSoInfo_10 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo",true) ||
                            isHadOtherAppInfo_11 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo",false) ||
                            isBlackApp_12 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo",true) ||
                            isBlackApp4NewlyDiscoveredVirtualApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo",true) ||
                            noArch && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86",true) ||
                            notReadySIM && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM",false) ||
                            isHadFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp",false) ||
                            isHadFakeLocationAppInstalledAndInBlackList && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp",true) ||
                            isXposedExist || isSignatureNoMatched);
                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_" + "THE_HACKER";
                    // Pass path: evidence is logged at info level and onOK is queued, and false
                    // reports a safe environment.
                    if(!leavePageDirectly) {
                        LogEx.i(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", leavePageDirectly, mDebugInfo);
                        publishProgress(onOK);
                        return false;
                    }else if(CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv",BuildConfig.IS_DEV_FOR_JLB) ||
                            CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted")
                    ) {//禁止运行
                        LogEx.w(TAG,"检测耗时=", SystemClock.elapsedRealtime() - startTime,"检测结果=",leavePageDirectly, mDebugInfo);
                        // Without a live window there is nowhere to show the dialog, so this
                        // returns with neither a dialog nor onOK. isDestroyed exists only from API
                        // 17.
                        if (context.isFinishing() || (Build.VERSION.SDK_INT >= 17 && context.isDestroyed())) {
                            LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                            return true;
                        }
                        // If this marker file exists in the root of external storage, the device
                        // is treated as a test device and the check passes.
                        if (new File(Environment.getExternalStorageDirectory(), "!Ye6c692e7f873135fddf602c60f64a3ec6").exists()) {
                            LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                            publishProgress(onOK);
                        } else {
                            // The message starts with the server-localised text (a string resource
                            // when none is set), then names the blacklisted app to uninstall, then
                            // asks the user to turn off developer mode when that was detected.
                            StringBuilder msg = new StringBuilder();
                            msg.append(VSfaI18N.getResText("NoRunInUnSafeEnvTips", TextUtils.getString(R.string.h1268)));
                            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName)) {
                                msg.append("\n\n").append(TextUtils.getString(R.string.info_need_uninstall))
                                        .append(mInstalledVirtualApkName)
                                        .append("\n");
                            }
                            if (isDevMode) {
                                msg.append("\n\n").append(TextUtils.getString(R.string.info_need_close_dev_mode))
                                        .append("\n");
                            }
                            LogEx.w(TAG,"弹窗提示=",msg);
                            // Watchdog posted together with the dialog. The delay is 1000 * 60 =
                            // 60000 ms, one minute, after which it logs out unless a dialog button
                            // has removed it first.
                            final Runnable fixNoDialogError = ()->{
                                LogEx.e(TAG,"检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                                WebApiLogout.closeNow(context);
                            };
                            // The timer and the dialog are both created inside the runnable handed
                            // to publishProgress, so they are set up together.
                            publishProgress(()->{
                                context.getWindow().getDecorView().postDelayed(fixNoDialogError, 1000 * 60);
                                MessageUtils.showDialogSafely((new AlertDialog.Builder(context))
                                        .setTitle(TextUtils.getString(R.string.j1027))
                                        .setMessage(msg).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                LogEx.e(TAG, "检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!");
                                                WebApiLogout.closeNow(context);
                                            }
                                        })
                                        .setNegativeButton(isDevMode ? TextUtils.getString(R.string.label_close_dev_mode) : null, isDevMode ? new OnNoRepeatDialogClickListener() {
                                            @Override
                                            protected void onClickEx(@NonNull DialogInterface dialog, int which) {
                                                LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者",context.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                openDevelopmentSettings(context);
                                                WebApiLogout.executGetCancel(context, true);
                                            }
                                        } : null)
                                        .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                                            @Override
                                            public void onClickEx(DialogInterface dialog, int which) {
                                                LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定",context.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                WebApiLogout.executGetCancel(context, true);
                                            }
                                        }).create());
                            });
                        }
                        // The blocking outcome returns true and never runs onOK.
                        return true;
                    } else {
                        // The environment failed, but blocking is switched off: the evidence is
                        // logged at debug level only and the caller continues.
                        LogEx.d(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime,"检测结果=",leavePageDirectly, mDebugInfo);
                        publishProgress(onOK);
                        return true;
                    }
                }catch (Exception ex){LogEx.e(TAG,ex);}
                return false;
            }
        }.execute();
    }

    @NonNull
    public static String getMockLocationAppsInfo(PackageManager packageManager) {
        StringBuilder mockLocationList = new StringBuilder();
        try {
            final String appListText = VSfaPushManager.getAppList();

            for(String line:appListText.split("\n")){
                if(line.contains("模拟定位")) {
                    mockLocationList.append(line).append("`");
                }
            }

            List<PackageInfo> packages = new ArrayList<>();
            int apiLevel = Build.VERSION.SDK_INT;
            // Three overloads by API level: a flags object from 33, signing certificates from 28,
            // and legacy signatures from 18. Below API 18 the list stays empty and only the
            // app-list lines count.
            if(apiLevel>=33){//Android 13
                packages = packageManager.getPackagesHoldingPermissions(
                        new String[] { "android.permission.ACCESS_MOCK_LOCATION" },
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS));
            }else if(apiLevel >= 28) {//Android 9.0
                packages = packageManager.getPackagesHoldingPermissions(
                        new String[] { "android.permission.ACCESS_MOCK_LOCATION" },
                        PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS);
            }else if(apiLevel >= 18){//Android 4.3
                packages = packageManager.getPackagesHoldingPermissions(
                        new String[] { "android.permission.ACCESS_MOCK_LOCATION" },
                        PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES);
            }
            // getSignatureMd5AndExcludeWhiteList gets the builder, and a true result adds the '^'
            // separator after that package.
            for(PackageInfo i: packages){
                if(VSfaPushManager.getSignatureMd5AndExcludeWhiteList(packageManager, i, mockLocationList)) {
                    mockLocationList.append("^"); //用^分割
                }
            }
            if(mockLocationList.length()>0){
                LogEx.w(TAG, "检测到安装了模拟位置的APP=",mockLocationList);
            }
        } catch (Exception e) {
            // On any failure the text gathered so far is returned, not an empty string, so a
            // partial result still counts.
            LogEx.e(TAG, "获取具有敏感权限的APP", e);
        }
        return mockLocationList.toString();
    }

    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList1(String isHadFakeLocationAppInstalled_) {
        // Lower-cases the text with Locale.ROOT so the lowercase keywords such as "gps" or "mock"
        // match regardless of device locale.
        isHadFakeLocationAppInstalled_ = isHadFakeLocationAppInstalled_.toLowerCase(Locale.ROOT);
        // Removes the list marker first. The marker contains the keywords "模拟" and "定位", so
        // without this step every marked line would match the keyword list.
        isHadFakeLocationAppInstalled_ = isHadFakeLocationAppInstalled_.replace("|模拟定位!","");
        // Keywords and package names are checked the same way, as substrings. The first non-blank
        // hit is logged and returns true.
        List<String> blackKeyWordList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList();
        blackKeyWordList.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
        for(String keyWord:blackKeyWordList){
            // Server lists may carry blank entries, and a blank string is contained in every text,
            // so blanks are skipped.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(keyWord)){continue;}
            if(isHadFakeLocationAppInstalled_.contains(keyWord)){
                LogEx.w(TAG,"检测到安装了黑名单模拟位置的APP=",isHadFakeLocationAppInstalled_,"命中关键字=",keyWord);
                return true;
            }
        }
        return false;
    }

    /**
     * Exact package-name match against the fresh blacklist. The list, including its server part,
     * is rebuilt on every call.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList2(String packageName, CharSequence applicationLabelName) {
        List<String> blackPackageList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList();
        if(blackPackageList.contains(packageName)){
            LogEx.w(TAG,"检测到包名是模拟位置黑名单APP=",packageName,applicationLabelName);
            return true;
        }
        return false;
    }

    @NonNull
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList() {
        //假位置app
        List<String> blackKeyWordList = new ArrayList<>();
        blackKeyWordList.add("定位");
        {
            blackKeyWordList.add("位置");
            blackKeyWordList.add("gps");
            blackKeyWordList.add("位移");
            blackKeyWordList.add("fake");
            blackKeyWordList.add("模拟");
            blackKeyWordList.add("mock");
            blackKeyWordList.add("cheat");
        }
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

    @NonNull
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList() {
        List<String> blackPackageList = new ArrayList<>(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackPackageList"));

        //内置的虚拟定位/分身APP包名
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
     * API 30+ reads the installer from getInstallSourceInfo, and older versions use the deprecated
     * getInstallerPackageName. It returns null when no installer is recorded or either call
     * throws.
     */
    public static String getInstallerPackageName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= 30) {
                return packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                return packageManager.getInstallerPackageName(packageName);
            }
        } catch (Exception e) {
            LogEx.w(TAG, e);
        }
        return null;
    }

    /**
     * 比对本APP的 ApplicationInfo 中各目录/名称是否与预期一致,返回不一致的项
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getOtherApplicationInfo(Context context) {
        // Collects "field:value|" for each ApplicationInfo directory or name that does not match
        // where this app normally lives. An empty result means everything matched, and an empty
        // string is also returned on failure.
        StringBuilder sb = new StringBuilder();
        try {
            // ApplicationInfo is turned into JSON so fields can be read by name. Fields missing
            // from the JSON are simply not checked.
            JSONObject applicationInfoJson = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));

            final int apiLevel = Build.VERSION.SDK_INT;
            //目录信息主要用于检测APP分身
            if(apiLevel <= 22){
                getOtherApplicationInfo_CheckIt(sb, applicationInfoJson, "/data/data/", null, "dataDir");
            }else{
                getOtherApplicationInfo_CheckIt(sb, applicationInfoJson, "/data/user/0/", Pattern.compile("/data/user/\\d+/"), "dataDir","credentialProtectedDataDir");
            }
            // Device-protected storage follows the same user-id rule, under /data/user_de/.
            getOtherApplicationInfo_CheckIt(sb, applicationInfoJson, "/data/user_de/0/", Pattern.compile("/data/user_de/\\d+/"), "deviceProtectedDataDir");

            // From API 30 the APK directory carries a random segment, so those paths use the
            // split-based check. Older versions expect /data/app/ and also accept /mnt/asec/ by
            // rewriting that prefix to /data/app/ before comparing.
            if(apiLevel >= 30) {
                getOtherApplicationInfo_CheckDataAPP_SDK30(sb, applicationInfoJson, "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }else{
                getOtherApplicationInfo_CheckIt(sb, applicationInfoJson, "/data/app/", Pattern.compile("/mnt/asec/"), "nativeLibraryDir", "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }

            // With an empty prefix the value only has to start with the package name. For example,
            // a process name made of the package name plus ":push" still passes.
            getOtherApplicationInfo_CheckIt(sb, applicationInfoJson, "", null, "processName", "taskAffinity", "packageName");
            return sb.toString();
        } catch (Exception e) {
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
        }
        return "";
    }

    /**
     * Android 11 及以上 APK 路径前可能多一层随机目录,按路径第5段比对包名
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder sb, JSONObject applicationInfoJson, String... fieldNameList) {
        // Two accepted shapes: the package directory directly under /data/app/, or one level
        // deeper. For example, "/data/app/~~r==/pkg-x/base.apk" splits into ["", "data", "app",
        // "~~r==", "pkg-x", "base.apk"], and index 4 must start with the package name. Blank
        // values are logged but not reported.
        final String STARTWITH = "/data/app/com.hisightsoft.haixiaotong-";
        for (String fieldName : fieldNameList) {
            if (applicationInfoJson.has(fieldName)) {
                @Nullable String actual = applicationInfoJson.optString(fieldName);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(actual)){
                    LogEx.e(TAG,"理论上现在写死的要比对的属性都应该能拿到值","key=", fieldName,actual,applicationInfoJson.toString());
                }else if(!actual.startsWith(STARTWITH)){
                    String[] split = actual.split("/");
                    if(split.length < 5 || !split[4].startsWith("com.hisightsoft.haixiaotong-")){
                        sb.append(fieldName).append(':').append(actual).append('|');
                    }
                }
            }
        }
    }

    /**
     * 大部分路径是固定的，目的就是检测分身路径的变更
     */
    private static void getOtherApplicationInfo_CheckIt(StringBuilder sb, JSONObject applicationInfoJson, @NonNull String prefixPath, @Nullable Pattern filterEvilProcess, String... actualValueNotContainsFlag) {
        // First tries a plain prefix match. Failing that, the pattern's first match is replaced
        // with prefixPath and the check is retried. For example, "/data/user/10/pkg" becomes
        // "/data/user/0/pkg" and is accepted as another user's copy; only values failing both are
        // reported.
        String searchStr = TextUtils.valueOfNoNull(prefixPath) + "com.hisightsoft.haixiaotong";
        for (String fieldName : actualValueNotContainsFlag) {
            if (applicationInfoJson.has(fieldName)) {
                @Nullable String actual = applicationInfoJson.optString(fieldName);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(actual)){
                    LogEx.e(TAG,"理论上现在写死的要比对的属性都应该能拿到值","key=", fieldName,actual,applicationInfoJson.toString());
                }else if(!actual.startsWith(searchStr)){
                    if (filterEvilProcess != null) {//把其它用户编号的目录替换成默认前缀后再比对一次
                        Matcher matcher = filterEvilProcess.matcher(actual);
                        String newActual = matcher.replaceFirst(prefixPath);
                        if (newActual.startsWith(searchStr)) {
                            LogEx.w(TAG, "检测到系统级分身路径,已忽略", "key=", fieldName, actual);
                            continue;
                        }
                    }
                    sb.append(fieldName).append(':').append(actual).append('|');
                }
            }
        }
    }

    @SuppressLint("SdCardPath")
    @NonNull
    public static String getSelfMapsSoInfo() {
        // Reads this process's memory map line by line and keeps only .so files under app, data,
        // user, shared-storage or temp directories. Each kept line is written as
        // "dirName<TAB>line" with a line break. The app's own libraries and the WebView library
        // are left out, so an empty result means nothing foreign is loaded.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            StringBuilder maps2Self = new StringBuilder();
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    return maps2Self.toString();
                } else if (readLine.endsWith(".so")) {
                    if (readLine.contains("/data/app/")
                            || readLine.contains("/data/data/")
                            || readLine.contains("/mnt/asec/")
                            || readLine.contains("/data/user")
                            || readLine.contains("/storage/emulated/")
                            || readLine.contains("/sdcard/")
                            || readLine.contains("/data/local/tmp")
                    ) {
                        // indexOf("/") finds where the pathname starts, since the earlier maps
                        // fields contain no slash. The offset skips the root prefix: "/data/app/"
                        // is 10 characters and "/data/data/" is 11, so pName is the next
                        // directory, normally the package name.
                        int startIndex = readLine.indexOf("/") + (readLine.contains("/data/app/") ? 10 : 11);
                        int endIndex = readLine.indexOf("/", startIndex);
                        String pName = readLine.substring(startIndex, endIndex);
                        // On API 30+, a "~~...==" name is the random directory level. The next
                        // path segment is read instead, for example "pkg-1" from
                        // "/data/app/~~abc==/pkg-1/lib/arm64/libx.so".
                        if (Build.VERSION.SDK_INT >= 30 && pName.startsWith("~~") && pName.endsWith("==")) {
                            //Android 11+ 的路径多一层 ~~xxx== 随机目录,取下一级目录名
                            endIndex = endIndex + 1;
                            startIndex = endIndex;
                            endIndex = readLine.indexOf("/", endIndex);
                            pName = readLine.substring(startIndex, endIndex);
                        }
                        if (pName.startsWith("com.hisightsoft.haixiaotong")) {
                            continue;
                        } else if (readLine.contains("libwebviewchromium.so")) {
                            //排除webview的so
                            continue;
                        } else {
                            maps2Self.append(pName).append('\t').append(readLine).append('\n');
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a line with no slash after the start index, returns the
            // exception text. The caller treats that non-blank text as a hit.
            return e.toString();
        }
    }

    /**
     * Builds the "|key=value" string that checkUnsafeEnvironment tests with contains. The exact
     * key spellings (debuggable=, su_daemon=, adbd=, mock.location=, ADB=, WIFI_ADB=, 开发者模式=) are
     * part of that contract, so renaming one silently disables a check. The remaining segments
     * serve as evidence and for the X86 and NOT_READY tests.
     */
    public static String getSystemBuildPropInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable"));
        sb.append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon"));
        sb.append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd"));

        // One context is used for settings, device-policy and connectivity lookups. If these
        // throw, the settings block is cut short, but the property segments after it are still
        // appended.
        final Context context = ActivityTracker.requireContext();
        try {
            final ContentResolver resolver = context.getContentResolver();
            // allow_mock is the read-only system property, while mock.location is the user
            // setting, read as 0 or 1.
            sb.append("|allow_mock=").append(SystemPropertiesProxy.get("ro.allow.mock.location")).append("|mock.location=")
                    .append(getSystemBuildPropInfo_getSysSetting(resolver, Settings.Secure.ALLOW_MOCK_LOCATION));
            sb.append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(resolver, Settings.Global.ADB_ENABLED));
            sb.append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(resolver, "adb_wifi_enabled"));
            sb.append("|开发者模式=").append(getSystemBuildPropInfo_getSysSetting(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
            sb.append("|Installer=").append(getInstallerPackageName(VSfaApplication.getInstance()));

            // Active device administrators are listed as short component names, each followed by
            // ';'. The segment stays "|Admins=" when there are none.
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Activity.DEVICE_POLICY_SERVICE);
            List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
            sb.append("|Admins=");
            if (activeAdmins != null && !activeAdmins.isEmpty()) {
                for (ComponentName a : activeAdmins) {
                    sb.append(a.toShortString()).append(';');
                }
            }
        } catch (Exception ex) {
            LogEx.e(TAG, "开发者模式", ex);
        }

        // Global proxy from system properties. The Wi-Fi proxy from link properties is appended
        // next by getSystemBuildPropInfo_addWiFiProxyInfo.
        sb.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost")).append(":").append(SystemPropertiesProxy.get("http.proxyPort"));

        //Android 6.0及以上通过 LinkProperties.getHttpProxy 获取 wifi 代理信息
        getSystemBuildPropInfo_addWiFiProxyInfo(context, sb);

        // These values feed the X86 substring test, for example an x86 variant or feature string
        // on an Intel-based image.
        sb.append("|arch=").append(SystemPropertiesProxy.get("ro.arch"));
        sb.append("|variant=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.variant"));
        sb.append("|features=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.features"));
        sb.append("|arm=").append(SystemPropertiesProxy.get("ro.dalvik.vm.isa.arm"));
        //上面这四个可能是INTEL的模拟器特征
        sb.append("|CPU_ABI=").append(Build.CPU_ABI).append("|CPU_ABI2=").append(Build.CPU_ABI2)
                .append("|abilist=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist"))
                .append("|abilist32=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist32"))
                .append("|abilist64=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist64"));
        sb.append("|description=").append(SystemPropertiesProxy.get("ro.build.description"));
        sb.append("|fgp1=").append(Build.FINGERPRINT);
        sb.append("|fgp2=").append(SystemPropertiesProxy.get("ro.bootimage.build.fingerprint"));
        sb.append("|characteristics=").append(SystemPropertiesProxy.get("ro.build.characteristics"));
        sb.append("|BOOTLOADER=").append(Build.BOOTLOADER);
        sb.append("|bootmode=").append(SystemPropertiesProxy.get("ro.bootmode"));
        // gsm.sim.state is the segment the NOT_READY test relies on.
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
     * Only on API 23+, reading the active network's HTTP proxy. It appends "|wifi=" with no link
     * properties and "|wifi.proxy=" when no proxy is set. Otherwise it appends "host:port", then
     * "@" plus the PAC URL when present and "~" plus the JSON exclusion list.
     */
    private static void getSystemBuildPropInfo_addWiFiProxyInfo(Context context, StringBuilder sb) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = connectivityManager.getActiveNetwork();
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                if(linkProperties == null) {
                    sb.append("|wifi=");
                    return;
                }
                ProxyInfo proxyInfo = linkProperties.getHttpProxy();
                if(proxyInfo == null){
                    sb.append("|wifi.proxy=");
                }else {
                    String proxyHost = proxyInfo.getHost();
                    int proxyPort = proxyInfo.getPort();
                    sb.append("|wifi.proxy=").append(proxyHost).append(":").append(proxyPort);
                    Uri uri = proxyInfo.getPacFileUrl();
                    if (uri != null) {
                        sb.append("@").append(uri);
                    }
                    String[] exclusionList = proxyInfo.getExclusionList();
                    // The exclusion list is appended only when its first entry is non-blank, which
                    // keeps an empty list out of the string.
                    if(exclusionList.length > 0 && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(exclusionList[0])){
                        sb.append("~").append(JsonUtils.toJson(exclusionList));
                    }
                }
            } catch (Exception e) {
                LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", e);
            }
        }
    }

    /**
     * Returns 1 if the named setting equals 1 in either table, checking Global first (API 17+) and
     * then Secure, and 0 otherwise. A missing setting or a denied read counts as 0, as does any
     * other value such as 2. This strict 0/1 output is what makes the "=1" substring tests exact.
     */
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver resolver, String name) {
        if (Build.VERSION.SDK_INT >= 17) { // Android 4.2+
            try {
                int enabled_global = Settings.Global.getInt(resolver, name);
                if (enabled_global == 1)
                    return 1;
            } catch (Settings.SettingNotFoundException | SecurityException ignored) {} // 版本兼容或权限不足
        }

        try {
            int enabled_secure = Settings.Secure.getInt(resolver, name);
            if (enabled_secure == 1)
                return 1;
        } catch (Settings.SettingNotFoundException | SecurityException ignored) {} // 版本兼容或权限不足

        // All variants are not enabled
        return 0;
    }

    /**
     * Only ActivityNotFoundException triggers the fallback. It opens the main settings screen with
     * a toast on how to enable developer options, and if that also fails, a toast asks the user to
     * act manually.
     */
    public static void openDevelopmentSettings(Context context) {
        try {
            // 方法1：通过 Intent 跳转到开发者选项
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                // 方法2：尝试跳转到系统设置首页
                Intent fallback1 = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(fallback1);
                // 提示用户手动查找
                Toast.makeText(context, "请前往：设置 → 关于手机 → 连续点击「版本号」", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                // 方法3：最终降级 - 提示用户手动操作
                Toast.makeText(context, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends one analytics event with the text "signature|S or U|package|label". S means the
     * ApplicationInfo.FLAG_SYSTEM bit is set and U means a user-installed app.
     */
    public static void reportFakeLocationApp(PackageManager packageManager, PackageInfo packageInfo) {
        Map<String,Object> eventMap = new HashMap<>();
        eventMap.put("FakeLocAppInfo_16467",String.format("%s|%s|%s|%s",
                VSfaPushManager.getSignatureMd5AndOrg(packageInfo),
                ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)>0)?"S":"U",
                packageInfo.packageName,
                packageInfo.applicationInfo.loadLabel(packageManager)
        ));
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP",eventMap);
    }

    /**
     * Shared by every check in the process. It is set only in the upload callback in
     * checkUnsafeEnvironment.
     */
    private static boolean isHadUploaded = false;

    /**
     * 扫描当天的日志,发现特定标记时结束整个APP
     */
    public static void scanLogAndFinishApp() {
        // Runs only when the random value is even, on a minimum-priority background thread. It
        // reads the log file for the later of the inner clock's date and the device date, both as
        // yyyyMMdd numbers. The two search keys come from embedded compressed data. The first line
        // holding either key ends the scan: it closes the whole app unless that line also contains
        // "ZSTD". A missing file throws and is only logged.
        try {
            if(RandomUtils.getRandomIntRange(3, 1)%2 == 0){
                //按随机概率执行
                Thread thread = new Thread(()->{
                    try {
                        LogEx.i(TAG,"fafeng2");
                        String currentDate = String.valueOf(Math.max(Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd")),Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date()))))+".log";
                        File file = new File(VSfaApplication.getInstance().getDir("log", Context.MODE_PRIVATE), currentDate);
                        BufferedReader reader = new BufferedReader(new FileReader(file));
                        try {
                            String key = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi", Base64.NO_WRAP), String.class));
                            String key2 = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==", Base64.NO_WRAP), String.class));
                            while (true) {
                                String line = reader.readLine();
                                if (line == null) {
                                    break;
                                } else if (line.contains(key) || line.contains(key2)) {
                                    if (line.contains("ZSTD")) {
                                        break;
                                    }
                                    LogEx.i(TAG, "fafeng3", line.contains(key) ? key : key2);
                                    BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                                    break;
                                }
                            }
                        } finally {
                            reader.close();
                        }
                    }catch (Exception ex){
                        LogEx.e(TAG, ex);
                    }
                });
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        } catch (Exception e) {
            LogEx.e(TAG,e);
        }
    }

    /**
     * Does nothing for an odd getFlag or when the random value is a multiple of 4. Otherwise it
     * rewrites entries in the default preferences. matches() must cover the whole key: a key such
     * as "a12" fits the first pattern and is overwritten with false, whatever its old type. The
     * second branch is reached only by keys that fail the first pattern, and their value becomes
     * the old value followed by the key. apply() saves the changes asynchronously.
     */
    public static void cleanUpPreferences(int getFlag) {
        try {
            if(getFlag%2 != 0){return;}
            if(RandomUtils.getRandomIntRange(9, 1)%4 == 0){return;}
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VSfaApplication.getInstance());
            Map<String, ?> all = preferences.getAll();
            SharedPreferences.Editor editor = preferences.edit();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                if (entry.getKey().matches(".\\d+")) {
                    LogEx.i(TAG,"fafeng4",entry.getKey(),entry.getValue());
                    editor.putBoolean(entry.getKey(), false);
                } else if (entry.getKey().matches("(.\\d+)|(.[3,])")) {
                    LogEx.i(TAG,"fafeng4",entry.getKey(),entry.getValue());
                    editor.putString(entry.getKey(), TextUtils.valueOfNoNull(entry.getValue()) + entry.getKey());
                }
            }
            editor.apply();
        } catch (Exception ex) {
            LogEx.e(TAG, "", ex);
        }
    }
}
