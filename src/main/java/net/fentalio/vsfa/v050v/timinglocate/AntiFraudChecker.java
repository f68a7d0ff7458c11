/*
 * Runs device-environment checks before an activity goes on, then either lets the caller continue
 * or shows a non-cancelable warning dialog that ends in logout. runSecurityCheck throttles repeat
 * calls and then, on a background task, combines several sources: system properties and settings
 * from getSystemBuildPropInfo, mock-location apps from getMockLocationAppList and two blacklists,
 * native libraries from /proc/self/maps via getOtherSoInfo, and data paths from
 * getOtherApplicationInfo. Server flags read through CM01_LesseeCM decide which findings block.
 * Two static fields hold state across calls: the last check start time and whether diagnostics
 * were uploaded. The other static helpers open developer settings, report a mock-location app to
 * analytics, scan the day's log file and rewrite matching default preferences.
 */
package net.fentalio.vsfa.v050v.timinglocate;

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

public class AntiFraudChecker {

    private static final String TAG = "AntiFraud";
    private static long mLastCheckAsyncTime;
    /**
     * Set only inside the upload callback and never reset in this class. After the first upload
     * completes, later abnormal checks in the same process skip the upload. Checks that start
     * before that callback runs can still each begin their own upload.
     */
    private static boolean isHadUploaded;

    /**
     * 安全检测
     * @param mCurrentActivity 当前用于用于包裹诊断窗口的Actigity
     * @param onOK 当检测时间太短或者检测通过后继续正常执行需要执行的代码,
     */
    public static void runSecurityCheck(Activity mCurrentActivity, Runnable onOK)
    {
        // Compares fully qualified class names, so a subclass of LoginActivity does not count as
        // the login screen. Only the real login screen skips both the five-second throttle and the
        // server switch below that limits checking to login.
        boolean isLoginActivity = mCurrentActivity.getClass().getName().equals(LoginActivity.class.getName());

        if(!isLoginActivity) {
            // Example: the last check started at 100000 ms and now is 103000 ms, so the span of
            // 3000 is under 5000. onOK then runs at once on the calling thread, no check is made
            // and mLastCheckAsyncTime stays unchanged.
            long now = SystemClock.elapsedRealtime();
            long checkTimeSpan = now - mLastCheckAsyncTime;
            if (checkTimeSpan < 5_000) {
                LogEx.w(TAG, "监测到调用频率过高,直接忽略本次调用!", checkTimeSpan);
                onOK.run();
                return;
            }
        }
        // When this main-server flag is true, only the login screen is checked. Every other caller
        // has onOK run directly on the calling thread.
        if (CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin")){
            if(!isLoginActivity){
                LogEx.w(TAG, "其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
                onOK.run();
                return;
            }
        }
        LogEx.i(TAG, "检测中", mCurrentActivity.getClass().getSimpleName());
        // One timestamp serves both the duration figures in the result logs and the throttle. It
        // is stored before the task starts, so a second non-login call within five seconds is
        // waved through even while this check is still running.
        long startTime = mLastCheckAsyncTime = SystemClock.elapsedRealtime();
        // Anonymous task that shows a progress dialog with the h1309 text. Every path that lets
        // the caller continue hands onOK to publishProgress, and the warning dialog is handed over
        // the same way. The Boolean returned by doInBackground_ProcessIt is separate from whether
        // onOK is ever run.
        new ParallelAsyncTask4CpuWithDialog(mCurrentActivity, TextUtils.getString(R.string.h1309))
        {
            private String mInstalledVirtualApkName;
            // Collects "key=value|" fragments from every probe. The whole text is logged next to
            // the verdict on each exit path.
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();

            // If any probe below throws, the outer catch logs the exception and the method returns
            // false without publishing onOK or a dialog, so the caller never continues.
            @Override
            protected Boolean doInBackground_ProcessIt()
            {
                try {
                    //region 各种环境检测
                    boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    // Each probe follows the same pattern: record the result in mDebugInfo, and
                    // log a warning only when it is positive.
                    mDebugInfo.append("isDebug=", isDebug, "|");
                    if (isDebug) {
                        LogEx.w(TAG, "isDebug=", isDebug);
                    }
                    boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=", isRoot, "|");
                    if (isRoot) {
                        LogEx.w(TAG, "isRoot=", isRoot);
                    }
                    // One pipe-delimited string of "|name=value" segments. The flags that follow
                    // are plain substring tests on it. For example, the segment "|debuggable=1"
                    // sets isDebug2, and "|ADB=1" or "|WIFI_ADB=1" sets isAdbRunning.
                    String systemInfo = getSystemBuildPropInfo();
                    mDebugInfo.append("systemBuildPropInfo=", systemInfo, "|");
                    boolean isDebug2 = systemInfo.contains( "debuggable=1"); //是否可debug
                    if (isDebug2) {
                        LogEx.w(TAG, "isDebug2=", true);//是否可debug
                    }
                    // getSystemBuildPropInfo_getSysSetting writes the mock.location value as 0 or
                    // 1, so this test matches only when ALLOW_MOCK_LOCATION reads as 1 in Global
                    // or Secure settings.
                    boolean isMockLocation =  systemInfo.contains( "mock.location=1"); //是否允许虚拟定位
                    if (isMockLocation) {
                        LogEx.w(TAG, "isMockLocation=", true);//是否允许虚拟定位
                    }
                    boolean isSuDaemonRunning = systemInfo.contains( "su_daemon=running"); //是否root
                    if (isSuDaemonRunning) {
                        LogEx.w(TAG, "isSuDaemonRunning=", true);//是否root
                    }
                    // isAdbRunning is built from three substring tests joined with |=. Any one of
                    // the adbd service state, the ADB_ENABLED setting or the adb_wifi_enabled
                    // setting is enough.
                    boolean isAdbRunning = systemInfo.contains( "adbd=running"); //adb调试
                            isAdbRunning |= systemInfo.contains( "ADB=1"); //adb调试 android.provider.Settings.Global.ADB_ENABLED
                            isAdbRunning |= systemInfo.contains( "WIFI_ADB=1"); //WIFI-ADB调试
                    if (isAdbRunning) {
                        LogEx.w(TAG, "isAdbRunning=", true);//Adb调试
                    }
                    // The 开发者模式 segment holds the DEVELOPMENT_SETTINGS_ENABLED value. When set,
                    // the dialog also gets a close-developer-mode hint and an extra button.
                    boolean isDevMode = systemInfo.contains( "开发者模式=1"); //开发者模式
                    if (isDevMode) {
                        LogEx.w(TAG, "isDevMode=", true);//开发者模式
                    }
                    // Upper-casing the whole string means an x86 mention in any field sets the
                    // flag. That includes CPU_ABI, the abilist properties and the
                    // dalvik.vm.isa.x86 properties.
                    boolean isX86 = systemInfo.toUpperCase().contains( "X86"); //X86
                    if (isX86) {
                        LogEx.w(TAG, "检测到X86标识!大概率是模拟器!");//X86
                    }
                    // NOT_READY is searched for anywhere in the string. The gsm.sim.state segment
                    // is the field that carries a SIM state.
                    boolean isNoSim = systemInfo.contains( "NOT_READY"); //没有SIM卡
                    if (isNoSim) {
                        LogEx.w(TAG, "居然没有SIM卡?应该是模拟器吧?");//没有SIM卡
                    }

                    // The callback gets the library's text report and appends it to the debug
                    // info. Line breaks collapse to single spaces, " = " becomes "=" and the "Test
                    // start " prefix is removed, so the report fits in one fragment.
                    boolean findEmulator = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(), msg -> mDebugInfo.append(
                            "findEmulator=",
                            msg.replaceAll("[\r\n]+", " ")
                                    .replace(" = ", "=")
                                    .replace("Test start ", ""),
                            "|"));
                    mDebugInfo.append("findEmulatorResult=", findEmulator, "|");
                    if (findEmulator) {
                        LogEx.w(TAG, "findEmulator=", findEmulator);
                    }

                    // Merges three sources into the library singleton's virtualPkgs: the whitelist
                    // class's virtual package list, the built-in plus server fake-location package
                    // list, and the server list NoRunInUnSafeEnvVirtPkgs. The collection is shared
                    // and lives across calls, so every check adds the same names again.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());//增加黑名单包名
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));
                    //去重
                    HashSet<String> virtualPkgs = new HashSet<>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                    // The HashSet copy drops the duplicates added by this and earlier checks. The
                    // collection is then cleared and refilled, which also discards any previous
                    // ordering.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(virtualPkgs);

                    // The fixed text plus the current process name is passed to the library. A
                    // non-blank return names the kind of container detected, and blank or null
                    // means none.
                    String inVirtualApk = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(), "JLBCheXiaoAiBaiDuNoAiSR"+ SecurityCheckUtil.getSingleInstance().getCurrentProcessName(), null);
                    mDebugInfo.append("inVirtualApkType=", inVirtualApk, "|");
                    boolean inVirtualApk_bool = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(inVirtualApk);
                    if (inVirtualApk_bool) {
                        LogEx.w(TAG, "inVirtualApkType=", inVirtualApk);
                    }

                    PackageManager mPackageManager = VSfaApplication.getInstance().getPackageManager();

                    // Blank when no app was found or the lookup failed. A non-blank result is also
                    // searched against the keyword and package blacklists.
                    String mockLocationAppList = getMockLocationAppList(mPackageManager);
                    boolean isHadFakeLocationAppInstalled = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mockLocationAppList);
                    boolean isHadFakeLocationAppInstalledAndInBlackList = false;
                    if(isHadFakeLocationAppInstalled){
                        LogEx.w(TAG, "isHadFakeLocationAppInstalled=", mockLocationAppList);
                        // The blacklist match runs only when some mock-location app was found. The
                        // loop below can still set the blacklist flag through an exact package
                        // match.
                        isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList1(mockLocationAppList);
                    }

                    boolean isHadVirtualApkInstall = false;
                    // For each suspect package name, getApplicationInfo throws
                    // NameNotFoundException when that package is not installed. That case is
                    // skipped silently, so only installed packages set isHadVirtualApkInstall or
                    // change mInstalledVirtualApkName.
                    for (String pkgName : VirtualApkCheckUtil.getSingleInstance().virtualPkgs)
                    {
                        CharSequence appName = null;
                        try
                        {
                            appName = mPackageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA).loadLabel(mPackageManager);
                            isHadVirtualApkInstall = true;
                            LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk=", inVirtualApk_bool, pkgName, appName);
                            mDebugInfo.append("isHadVirtualApkInstall=", true, "|"
                                    , "黑名单APP=", appName, ":", pkgName, "|");//包安装的APP名称
                            mInstalledVirtualApkName = TextUtils.valueOfNoNull(appName);

                            // Runs only if the permission-holder scan found nothing. It checks the
                            // permissions each installed suspect declares, and the first one
                            // declaring ACCESS_MOCK_LOCATION sets the fake-location flag, which
                            // stops the permission search.
                            if (!isHadFakeLocationAppInstalled) {
                                //二次校验:已安装的黑名单APP是否申请了模拟定位权限
                                String[] requestedPermissions = mPackageManager.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS).requestedPermissions;
                                // requestedPermissions is null when a package declares no
                                // permissions, hence the null check before iterating.
                                if (requestedPermissions != null && requestedPermissions.length > 0) {
                                    for (String requestedPermission : requestedPermissions) {
                                        if ("android.permission.ACCESS_MOCK_LOCATION".equalsIgnoreCase(requestedPermission)) {
                                            isHadFakeLocationAppInstalled = true;//增加模拟定位APP检测
                                            mDebugInfo.append("!复检到虚拟定位权限!", "|");
                                            break;
                                        }
                                    }
                                }
                            }
                            // Exact, case-sensitive package-name match against the blacklist. Once
                            // any match sets the flag, the call is skipped for the remaining
                            // packages.
                            if (!isHadFakeLocationAppInstalledAndInBlackList) {//如果前面除了定位权限,其它的方式都没检测到,则尝试使用名称+包名来检测
                                isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList2(pkgName, appName);
                            }
                        } catch (PackageManager.NameNotFoundException ignored)
                        {
                        } catch (Exception e) {
                            // Any other failure for one package is logged and the loop continues
                            // with the next package.
                            LogEx.e(TAG, "virtualPkgs", e);
                        }

                    }
                    // Non-blank means some loaded .so file was found under an app or storage path
                    // other than this app's own. A read failure also produces non-blank text,
                    // because getOtherSoInfo returns the exception text.
                    String otherSoInfo = getOtherSoInfo();
                    boolean isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherSoInfo);
                    mDebugInfo.append("isHadOtherAppSoInfo=", isHadOtherAppSoInfo, "|"
                            , "procSelfMaps=", otherSoInfo, "|");
                    if (isHadOtherAppSoInfo) {
                        LogEx.e(TAG, "HadOtherAppSoInfo=", otherSoInfo);
                    }
                    // Returns "" on failure, so the contains tests below run on empty text and
                    // match nothing.
                    String otherApplicationInfo = getOtherApplicationInfo(mCurrentActivity);
                    boolean IsBlackApp = false;
                    String blackApp = "";
                    boolean isHadOtherAppInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherApplicationInfo);
                    // Substring test of each suspect package name against the joined path text.
                    // The first match sets IsBlackApp and keeps that name. Without a match,
                    // blackApp ends up "".
                    for (String pkgName :  VirtualApkCheckUtil.getSingleInstance().virtualPkgs)
                    {
                        if(otherApplicationInfo.contains(pkgName))
                        {
                            IsBlackApp = true;
                            blackApp = pkgName;
                            break;
                        }
                        blackApp = "";
                    }
                    mDebugInfo.append(
                            "isHadOtherAppInfo=", isHadOtherAppInfo, "|"
                            ,"IsBlackApp=", IsBlackApp,"=",blackApp,"|"
                            ,"otherApplicationInfo=", otherApplicationInfo, "|");
                    if (isHadOtherAppInfo) {
                        LogEx.e(TAG, "otherApplicationInfo=", otherApplicationInfo, "isHadOtherAppSoInfo=", isHadOtherAppSoInfo);
                    }

                    boolean IsHadOtherAppInfoAndIsTheNewBlackApp = false;
                    // A "/virtual/" segment in any reported path flags an unknown container. This
                    // only applies when no known package matched.
                    if(!IsBlackApp && otherApplicationInfo.contains("/virtual/")){
                        IsHadOtherAppInfoAndIsTheNewBlackApp = true;
                        mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=", otherApplicationInfo, "|");
                    }

                    boolean isXposedExist = EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=", isXposedExist, "|");
                    if (isXposedExist) {
                        LogEx.w(TAG, "isXposedExist=", isXposedExist);
                    }
                    boolean isSignatureNoMatched = !"81F854E925D27F63E3F8F0F91D2C12B5".equals(Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance())));
                    mDebugInfo.append("isSignatureNoMatched=", isSignatureNoMatched, "|");
                    if (isSignatureNoMatched) {
                        LogEx.w(TAG, "isSignatureNoMatched=", isSignatureNoMatched);
                    }
                    //检测到异常环境时只上传一次诊断数据
                    if((isDebug
                            || isDebug2
                            || isMockLocation
                            || isRoot
                            || isDevMode
                            || inVirtualApk_bool
                            || isHadOtherAppSoInfo
                            || isHadOtherAppInfo
                            || IsBlackApp
                            || IsHadOtherAppInfoAndIsTheNewBlackApp
                            || isXposedExist
                            || isSignatureNoMatched
                        )&&
                        !isHadUploaded){
                        // The upload starts when any of the twelve flags listed above is set and
                        // no upload has completed yet. isSuDaemonRunning, isAdbRunning, isX86,
                        // isNoSim, findEmulator, isHadVirtualApkInstall and both fake-location
                        // flags do not trigger it on their own.
                        try{
                            // The diagnostic archive is built asynchronously in the cache
                            // directory, and its result is uploaded with an empty JsonObject.
                            // isHadUploaded is set only inside this callback. A failure while
                            // scheduling is logged and does not stop the verdict below.
                            VSfaPushManager.getZipFileAsync(mContext, true, false, true, mContext.getCacheDir(), result -> {
                                JsonObject cm04 = new JsonObject();
                                VSfaPushManager.UploadData(result, null, cm04);
                                isHadUploaded = true;
                            });
                        }catch (Exception ex){
                            LogEx.e(TAG, ex);
                        }
                    }

                    // These three findings make the check block no matter what the configuration
                    // says.
                    boolean DebugOrX86OrRoot = isDebug || isDebug2 || isMockLocation;
                    boolean shouldShow = DebugOrX86OrRoot;
                    // Each later term adds a finding only when its CM01 flag is true. The flag is
                    // read from the second server first, then the main server, and the second
                    // argument is the default. For example, root defaults to false, so a rooted
                    // device blocks only when NoRunInUnSafeEnvAndNoRooted is configured true,
                    // while x86 defaults to true and blocks unless turned off.
                    shouldShow = shouldShow || ((isRoot || isSuDaemonRunning) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false));
                    shouldShow = shouldShow || (isDevMode && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode", true));
                    shouldShow = shouldShow || (isAdbRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning", false));
                    shouldShow = shouldShow || (findEmulator && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator", true));
                    shouldShow = shouldShow || (inVirtualApk_bool && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk", false));
                    shouldShow = shouldShow || (isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall", false));
                    shouldShow = shouldShow || (isHadOtherAppSoInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo", true));
                    shouldShow = shouldShow || (isHadOtherAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo", false));
                    shouldShow = shouldShow || (IsBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo", true));
                    shouldShow = shouldShow || (IsHadOtherAppInfoAndIsTheNewBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo", true));
                    shouldShow = shouldShow || (isX86 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86", true));
                    shouldShow = shouldShow || (isNoSim && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM", false));
                    shouldShow = shouldShow || (isHadFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp", false));
                    shouldShow = shouldShow || (isHadFakeLocationAppInstalledAndInBlackList && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp", true));
                    // Xposed and a signature mismatch block unconditionally, like the first three
                    // findings.
                    shouldShow = shouldShow || isXposedExist || isSignatureNoMatched;
                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_THE_HACKER";
                    //endregion

                    //region 进行判定
                    if(!shouldShow){
                        // Nothing blocking was found. onOK is handed over through publishProgress
                        // and the task returns false.
                        LogEx.i(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", shouldShow,
                                mDebugInfo);
                        publishProgress(onOK);
                        return false;
                    }

                    // Second gate. Even with a blocking finding, the dialog appears only when
                    // main-server NoRunInUnSafeEnv or NoRunInUnSafeEnvAndNoRooted is true.
                    // NoRunInUnSafeEnv defaults to BuildConfig.IS_DEV_FOR_JLB. Otherwise onOK runs
                    // and the task returns true.
                    boolean isEnableUnsafeEnv = CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB);
                    isEnableUnsafeEnv = isEnableUnsafeEnv || CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted");
                    if (!isEnableUnsafeEnv) {
                        LogEx.d(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", shouldShow,
                                mDebugInfo);
                        publishProgress(onOK);
                        return true;
                    }

                    LogEx.w(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", shouldShow,
                            mDebugInfo);
                    // isDestroyed exists only from API 17. If the activity is finishing or
                    // destroyed, neither the dialog nor onOK is run.
                    if ((mCurrentActivity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && mCurrentActivity.isDestroyed())))
                    {
                        LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                        return true;
                    }

                    // If a file with this fixed name exists at the root of external storage, the
                    // device is exempt and onOK runs despite the findings.
                    if (new File(Environment.getExternalStorageDirectory(), "!Ye6c692e7f873135fddf602c60f64a3ec6").exists())
                    {
                        LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                        publishProgress(onOK);
                        return true;
                    }


                    StringBuilder sb = new StringBuilder();

                    // The base text comes from the NoRunInUnSafeEnvTips resource key, with string
                    // h1268 as the fallback. Hints for uninstalling the found app and for closing
                    // developer mode are appended after it.
                    String msg = VSfaI18N.getResText("NoRunInUnSafeEnvTips", TextUtils.getString(R.string.h1268));
                    sb.append(msg);
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName)) {
                        sb.append("\n\n");
                        sb.append(TextUtils.getString(R.string.info_need_uninstall));
                        sb.append(mInstalledVirtualApkName);
                        sb.append("\n");
                    }
                    if (isDevMode) {
                        sb.append("\n\n");
                        sb.append(TextUtils.getString(R.string.info_need_close_dev_mode));
                        sb.append("\n");
                    }

                    LogEx.w(TAG, "弹窗提示=",sb);
                    final String sTitle = TextUtils.getString(R.string.j1027);
                    // The negative label exists only in developer mode. With a null label and a
                    // null listener, AlertDialog shows no negative button.
                    final String sCancel = (isDevMode) ? TextUtils.getString(R.string.label_close_dev_mode) : null;
                    final String sTips = sb.toString();
                    // Watchdog. If neither button handler removes it, it calls
                    // WebApiLogout.closeNow on the activity when it fires. That covers the dialog
                    // never appearing or never being answered.
                    final Runnable fixNoDialogError  =()->{
                        LogEx.e(TAG, "检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                        WebApiLogout.closeNow(mCurrentActivity);
                    };
                    publishProgress(() -> {
                        // Posted on the decor view with a 60_000 ms delay. Both button handlers
                        // remove it before doing anything else.
                        mCurrentActivity.getWindow().getDecorView().postDelayed(fixNoDialogError, 60_000);
                        MessageUtils.showDialogSafely(new AlertDialog.Builder(mCurrentActivity)
                                .setTitle(sTitle)
                                .setMessage(sTips)
                                .setCancelable(false)
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    // setCancelable(false) prevents back-press cancellation. This
                                    // path runs only if the dialog becomes cancelable some other
                                    // way, and it then closes the activity through
                                    // WebApiLogout.closeNow.
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        LogEx.e(TAG, "检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!");
                                        WebApiLogout.closeNow(mCurrentActivity);
                                    }
                                }).setNegativeButton(sCancel, (sCancel == null) ? null : new OnNoRepeatDialogClickListener()
                                {
                                    // OnNoRepeatDialogClickListener routes clicks to onClickEx.
                                    // The log records whether removeCallbacks actually removed the
                                    // watchdog. Developer settings open before executGetCancel is
                                    // called with true.
                                    @Override
                                    protected void onClickEx(DialogInterface dialog, int which)
                                    {
                                        LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者", mCurrentActivity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                        openDeveloperSettings(mCurrentActivity);
                                        WebApiLogout.executGetCancel(mCurrentActivity, true);
                                    }
                                }).setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener()
                                {
                                    // The confirm button also cancels the watchdog and calls
                                    // executGetCancel with true. Neither button ever runs onOK, so
                                    // the caller stops here.
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which)
                                    {
                                        LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定", mCurrentActivity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                        WebApiLogout.executGetCancel(mCurrentActivity, true);
                                    }
                                }).create());
                    });
                    // The dialog has been handed to publishProgress. onOK is not published on this
                    // path.
                    return true;
                    //endregion
                } catch (Exception ex){
                    LogEx.e(TAG, ex);
                }
                return false;
            }
        }.execute();
    }


    /**
     * 获取所有 ACCESS_MOCK_LOCATION 模拟定位权限的APP列表
     * @param packageManager 包管理器
     * @return 拼接好的所有具备模拟定位权限的APP列表
     */
    @NonNull
    public static String getMockLocationAppList(PackageManager packageManager) {
        // Result format: each app-list line containing 模拟定位 followed by a backtick. Then, for each
        // permission holder where getSignatureMd5AndExcludeWhiteList returns true, whatever that
        // helper writes into the same builder followed by "^".
        StringBuilder listOfFakeLocationApps = new StringBuilder();
        try {
            //region 提前获取"模拟定位"类型的APP
            String appListRAW = VSfaPushManager.getAppList();
            // getAppList returns newline-separated text. Each line that contains the keyword is
            // kept whole.
            String[] split = appListRAW.split("\n");

            for (String fakeLocKeyWord : split) {
                if (fakeLocKeyWord.contains("模拟定位")) {
                    listOfFakeLocationApps.append(fakeLocKeyWord).append("`");
                }
            }
            //endregion
            List<PackageInfo> packages = Build.VERSION.SDK_INT >= 33
                    ? packageManager.getPackagesHoldingPermissions(
                    new String[]{"android.permission.ACCESS_MOCK_LOCATION"},
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES))
                    : Build.VERSION.SDK_INT >= 28
                    ? packageManager.getPackagesHoldingPermissions(
                    new String[]{"android.permission.ACCESS_MOCK_LOCATION"},
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES)
                    : Build.VERSION.SDK_INT >= 18
                    ? packageManager.getPackagesHoldingPermissions(
                    new String[]{"android.permission.ACCESS_MOCK_LOCATION"},
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES)
                    : new ArrayList<>();

            // The permission-holder query differs by API level. API 33 and up uses the
            // PackageInfoFlags overload, 28 to 32 asks for signing certificates, and 18 to 27 asks
            // for signatures. Below 18 the list is empty, so only the app-list lines can make the
            // result non-blank.
            for (PackageInfo packageInfo : packages) {
                // The helper receives the builder itself and decides whether the package counts.
                // That is how whitelisted signatures are left out of the result.
                if(VSfaPushManager.getSignatureMd5AndExcludeWhiteList(packageManager, packageInfo, listOfFakeLocationApps))
                {
                    listOfFakeLocationApps.append("^");
                }
            }
            if(listOfFakeLocationApps.length() > 0){
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", listOfFakeLocationApps);
            }
        } catch (Exception ex) {
            LogEx.e(TAG, "获取具有敏感权限的APP", ex);
        }
        // Returns "" when nothing was found. If an exception happens partway, whatever was
        // appended before it is still returned.
        return listOfFakeLocationApps.toString();
    }


    /**
     * Lower-cases the joined app text and removes the "|模拟定位!" marker. It then substring-matches
     * the result against the keyword list and then the package list, stopping at the first hit.
     * Example: a line with "com.lexa.fakegps" hits the keyword "fake" before any package entry is
     * tried.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList1(String installedAPPs) {
        installedAPPs = installedAPPs.toLowerCase(Locale.ROOT).replace("|模拟定位!","");
        boolean isHadFakeLocationAppInstalledAndInBlackList = false;
        // The keyword getter returns a new list on each call, so adding the package names here
        // does not change later keyword lookups.
        List<String> fakeLocationAppBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList();
        fakeLocationAppBlackList.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());//同时支持包名检测

        for (String fakeLocationAppBlackKeyWord : fakeLocationAppBlackList) {
            // Blank entries, for example from a server list, are skipped because contains("")
            // would match any text.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(fakeLocationAppBlackKeyWord))
            {
                continue;
            }
            if (installedAPPs.contains(fakeLocationAppBlackKeyWord)) {
                isHadFakeLocationAppInstalledAndInBlackList = true;
                LogEx.w(TAG, "检测到安装了黑名单模拟位置的APP=", installedAPPs, "命中关键字=", fakeLocationAppBlackKeyWord);
                break;
            }
        }
        return isHadFakeLocationAppInstalledAndInBlackList;
    }

    /**
     * Exact, case-sensitive list membership only. The app label is used just for the log.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList2(String pkgName, CharSequence appName) {
        boolean isHadFakeLocationAppInstalledAndInBlackList = false;
        List<String> fakeLocationAppBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList();
        if (fakeLocationAppBlackList.contains(pkgName))
        {
            isHadFakeLocationAppInstalledAndInBlackList = true;
            LogEx.w(TAG, "检测到包名是模拟位置黑名单APP=", pkgName, appName);
        }
        return isHadFakeLocationAppInstalledAndInBlackList;
    }

    /**
     * Built fresh on every call, with the server list
     * NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList appended after the built-in keywords. The
     * caller lower-cases the text it searches.
     */
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList() {
        List<String> fakeLocationAppBlackList;
        fakeLocationAppBlackList = new ArrayList<>();
        fakeLocationAppBlackList.add("定位");
        fakeLocationAppBlackList.add("位置");
        fakeLocationAppBlackList.add("gps");
        fakeLocationAppBlackList.add("位移");
        fakeLocationAppBlackList.add("fake");
        fakeLocationAppBlackList.add("模拟");
        fakeLocationAppBlackList.add("mock");
        fakeLocationAppBlackList.add("cheat");
        fakeLocationAppBlackList.add("影梭");
        fakeLocationAppBlackList.add("狡兔");
        fakeLocationAppBlackList.add("隐空间");
        fakeLocationAppBlackList.add("榴莲开门");
        fakeLocationAppBlackList.add("超越助手");
        fakeLocationAppBlackList.add("抖商虚拟助手");
        fakeLocationAppBlackList.add("飞云");
        fakeLocationAppBlackList.add("隐私工具大全");
        fakeLocationAppBlackList.add("神行者");
        fakeLocationAppBlackList.add("天下游");
        fakeLocationAppBlackList.add("天下任我行");
        fakeLocationAppBlackList.add("路行助手");
        fakeLocationAppBlackList.add("位移魔盒");
        fakeLocationAppBlackList.add("出行通");
        fakeLocationAppBlackList.add("桃子开门");
        fakeLocationAppBlackList.add("瞬间转移");
        fakeLocationAppBlackList.add("分身有术");
        fakeLocationAppBlackList.addAll(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList"));
        return fakeLocationAppBlackList;
    }

    /**
     * Returns a new list on each call, starting with the main-server list
     * NoRunInUnSafeEnvAndFakeLocAppBlackPackageList and then the built-in names. Duplicates are
     * kept. runSecurityCheck removes them only after merging into virtualPkgs.
     */
    @NonNull
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList()
    {
        List<String> fakeLocationAppBlackPkgList;
        fakeLocationAppBlackPkgList = new ArrayList<>(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackPackageList"));
        fakeLocationAppBlackPkgList.add("com.paint.dwjl");
        fakeLocationAppBlackPkgList.add("com.paint.yssh");
        fakeLocationAppBlackPkgList.add("com.theappninjas.fakegpsjoystick");
        fakeLocationAppBlackPkgList.add("com.sdfsad.a123sdfaaa");
        fakeLocationAppBlackPkgList.add("com.droi.adocker.prp.addon.arm64");
        fakeLocationAppBlackPkgList.add("com.droi.adocker.pro");
        fakeLocationAppBlackPkgList.add("io.xudwoftencentmm");
        fakeLocationAppBlackPkgList.add("com.alibaba.dingtalk.focus");
        fakeLocationAppBlackPkgList.add("location.changer.fake.gps.spoof.emulator");
        fakeLocationAppBlackPkgList.add("ltd.lemeng.mockmap");
        fakeLocationAppBlackPkgList.add("top.xuante.moloc");
        fakeLocationAppBlackPkgList.add("xyz.xccb.liddhe");
        fakeLocationAppBlackPkgList.add("com.zhongxiong.sleeptimer");
        fakeLocationAppBlackPkgList.add("com.yuxi.fakergps");
        fakeLocationAppBlackPkgList.add("com.yunyou");
        fakeLocationAppBlackPkgList.add("com.xmstudio.locationmock");
        fakeLocationAppBlackPkgList.add("com.wifi99.android.locationcheater");
        fakeLocationAppBlackPkgList.add("com.wzmn.fs");
        fakeLocationAppBlackPkgList.add("com.wzmn.fs.addon.arm64");
        fakeLocationAppBlackPkgList.add("com.weidukongjian.location");
        fakeLocationAppBlackPkgList.add("com.tencen.mobileinside");
        fakeLocationAppBlackPkgList.add("com.navovo.mockmap");
        fakeLocationAppBlackPkgList.add("com.pdwl.mockgps");
        fakeLocationAppBlackPkgList.add("com.pdwl.quickmock");
        fakeLocationAppBlackPkgList.add("com.moli.virtuallocation");
        fakeLocationAppBlackPkgList.add("com.mh.mocklocation");
        fakeLocationAppBlackPkgList.add("com.location.magic");
        fakeLocationAppBlackPkgList.add("com.location.xiaoshenqi");
        fakeLocationAppBlackPkgList.add("com.location.jiaotv");
        fakeLocationAppBlackPkgList.add("com.location.jiaotv.plugin");
        fakeLocationAppBlackPkgList.add("com.lexa.fakegps");
        fakeLocationAppBlackPkgList.add("com.liufei.vlocation");
        fakeLocationAppBlackPkgList.add("com.justmmock.location");
        fakeLocationAppBlackPkgList.add("com.huichongzi.locationmocker");
        fakeLocationAppBlackPkgList.add("com.zcshou.gogogo");
        fakeLocationAppBlackPkgList.add("com.stx.jtmulti");
        fakeLocationAppBlackPkgList.add("com.location.jiaotu");
        fakeLocationAppBlackPkgList.add("com.location.jiaotu.plugin");
        fakeLocationAppBlackPkgList.add("com.qh.privacysec");
        fakeLocationAppBlackPkgList.add("com.location.assistant");
        fakeLocationAppBlackPkgList.add("com.imuji.vhelper");
        fakeLocationAppBlackPkgList.add("com.zb.xapp");
        fakeLocationAppBlackPkgList.add("com.weizhi.moni");
        fakeLocationAppBlackPkgList.add("com.fy32.location");
        fakeLocationAppBlackPkgList.add("com.location.universal");
        fakeLocationAppBlackPkgList.add("com.pdwl.jkgpsmock");
        fakeLocationAppBlackPkgList.add("com.third.ysgj");
        fakeLocationAppBlackPkgList.add("dev.lerist.fakelocation");
        fakeLocationAppBlackPkgList.add("com.lerist.fakelocation");
        fakeLocationAppBlackPkgList.add("weifan.vvgps");
        fakeLocationAppBlackPkgList.add("change.top.location");
        fakeLocationAppBlackPkgList.add("cn.cnnint.qudingwei");
        fakeLocationAppBlackPkgList.add("com.ahcupf4570.bfu4570pch");
        fakeLocationAppBlackPkgList.add("com.bigsing.fakemap");
        fakeLocationAppBlackPkgList.add("com.ce.uk312");
        fakeLocationAppBlackPkgList.add("com.ce.iu3");
        fakeLocationAppBlackPkgList.add("com.changelocation");
        fakeLocationAppBlackPkgList.add("com.ck.location");
        fakeLocationAppBlackPkgList.add("com.csquanyan.dinweishenqi");
        fakeLocationAppBlackPkgList.add("com.dailyke.runwalk");
        fakeLocationAppBlackPkgList.add("com.daka.like");
        fakeLocationAppBlackPkgList.add("com.dayan.phonelocation");
        fakeLocationAppBlackPkgList.add("com.aklala.rwx");
        fakeLocationAppBlackPkgList.add("com.deniu.multi");
        fakeLocationAppBlackPkgList.add("com.dingwei");
        fakeLocationAppBlackPkgList.add("com.dingweixiugai");
        fakeLocationAppBlackPkgList.add("com.dingweixiugaiw1");
        fakeLocationAppBlackPkgList.add("com.dingweizshou");
        fakeLocationAppBlackPkgList.add("com.doubee.location");
        fakeLocationAppBlackPkgList.add("com.drawable.flash");
        fakeLocationAppBlackPkgList.add("com.droi.adocker.wzmnfs");
        fakeLocationAppBlackPkgList.add("com.example.mockgps");
        fakeLocationAppBlackPkgList.add("com.felix.mocklocation");
        fakeLocationAppBlackPkgList.add("net.anylocation");
        fakeLocationAppBlackPkgList.add("com.txy.anywhere");
        fakeLocationAppBlackPkgList.add("com.ft.mapp");
        fakeLocationAppBlackPkgList.add("com.ft.sp.mapp");
        fakeLocationAppBlackPkgList.add("com.hehax.wzxg");
        fakeLocationAppBlackPkgList.add("com.hjk66.xndw");
        fakeLocationAppBlackPkgList.add("com.hoss.dressing");
        fakeLocationAppBlackPkgList.add("com.huan.location");
        fakeLocationAppBlackPkgList.add("com.huirw.vlmaster");
        fakeLocationAppBlackPkgList.add("com.isocial.fakelocation");
        fakeLocationAppBlackPkgList.add("com.jtjsb.mndwsq");
        fakeLocationAppBlackPkgList.add("com.jtjsb.virtualdwsq");
        fakeLocationAppBlackPkgList.add("com.jtjsb.virtuallocation");
        fakeLocationAppBlackPkgList.add("com.jtjsb.xndwsq");
        fakeLocationAppBlackPkgList.add("com.jtjsb.xnwzdashi");
        fakeLocationAppBlackPkgList.add("com.jufeng.jibub.channel_xunidww_10");
        fakeLocationAppBlackPkgList.add("com.just_soft.gps");
        fakeLocationAppBlackPkgList.add("com.kollway.android.mocklocation");
        fakeLocationAppBlackPkgList.add("com.kuxiong.phonelocation");
        fakeLocationAppBlackPkgList.add("com.leaves.zhushou");
        fakeLocationAppBlackPkgList.add("com.lexa.fakegpsdonate");
        fakeLocationAppBlackPkgList.add("com.lfqy.virtuallocation");
        fakeLocationAppBlackPkgList.add("com.litemob.dingweijingling");
        fakeLocationAppBlackPkgList.add("com.lkr.fakelocation");
        fakeLocationAppBlackPkgList.add("com.location.query");
        fakeLocationAppBlackPkgList.add("com.location.virtuallocation");
        fakeLocationAppBlackPkgList.add("com.lylm.virtualposition");
        fakeLocationAppBlackPkgList.add("com.mengyinyi.cn");
        fakeLocationAppBlackPkgList.add("com.mpp.wndw");
        fakeLocationAppBlackPkgList.add("com.my.wzdw");
        fakeLocationAppBlackPkgList.add("com.myapp.location");
        fakeLocationAppBlackPkgList.add("com.nanju.pthrough");
        fakeLocationAppBlackPkgList.add("com.nanoha.magicparticles");
        fakeLocationAppBlackPkgList.add("com.punch.dinglocation");
        fakeLocationAppBlackPkgList.add("com.qqkj66.virtuallocation");
        fakeLocationAppBlackPkgList.add("com.rong.xposed.fakelocation");
        fakeLocationAppBlackPkgList.add("com.sadjoke.fake");
        fakeLocationAppBlackPkgList.add("com.sjzf.location");
        fakeLocationAppBlackPkgList.add("com.svm.proteinbox_location");
        fakeLocationAppBlackPkgList.add("com.taozhiyu.fake.location");
        fakeLocationAppBlackPkgList.add("com.templa.mockloc");
        fakeLocationAppBlackPkgList.add("com.through.throughlocation");
        fakeLocationAppBlackPkgList.add("com.tiantian.android.jingling.mock.locate.tool");
        fakeLocationAppBlackPkgList.add("com.tim.apps.mockgps");
        fakeLocationAppBlackPkgList.add("com.tistory.maxxgreen.app.virtuallocation");
        fakeLocationAppBlackPkgList.add("com.tuokebao.multigps");
        fakeLocationAppBlackPkgList.add("com.tzh.mob");
        fakeLocationAppBlackPkgList.add("com.virtual.anylocation");
        fakeLocationAppBlackPkgList.add("com.vitual.location");
        fakeLocationAppBlackPkgList.add("com.webh5.md39e3fb7f1ee9138ae43d10e38f76d01");
        fakeLocationAppBlackPkgList.add("com.wechathelper");
        fakeLocationAppBlackPkgList.add("com.wl.chawei_location");
        fakeLocationAppBlackPkgList.add("com.wsk.mockgps");
        fakeLocationAppBlackPkgList.add("com.wstro.virtuallocation");
        fakeLocationAppBlackPkgList.add("com.wx.mockgps");
        fakeLocationAppBlackPkgList.add("com.xiaole.virtuallocation");
        fakeLocationAppBlackPkgList.add("com.xiaoniu.location");
        fakeLocationAppBlackPkgList.add("com.xiaoya.xndw");
        fakeLocationAppBlackPkgList.add("com.xunidingwei.newlocation");
        fakeLocationAppBlackPkgList.add("com.xxykj.editlocation");
        fakeLocationAppBlackPkgList.add("com.xzj.multiapps");
        fakeLocationAppBlackPkgList.add("com.yy.xuniweizhi");
        fakeLocationAppBlackPkgList.add("com.zczm.daka");
        fakeLocationAppBlackPkgList.add("com.zczm.weix");
        fakeLocationAppBlackPkgList.add("com.zerowidth.mock");
        fakeLocationAppBlackPkgList.add("com.zihu.fakeh");
        fakeLocationAppBlackPkgList.add("dkplugin.kfz.tvg");
        fakeLocationAppBlackPkgList.add("dkplugin.vkp.svd");
        fakeLocationAppBlackPkgList.add("dkplugin.jdk.qlk");
        fakeLocationAppBlackPkgList.add("dkplugin.jvx.axc");
        fakeLocationAppBlackPkgList.add("dkplugin.ypx.okr");
        fakeLocationAppBlackPkgList.add("dkplugin.olx.aug");
        fakeLocationAppBlackPkgList.add("duowan.duokaifenshen.luohe");
        fakeLocationAppBlackPkgList.add("gentools.fakealllocation");
        fakeLocationAppBlackPkgList.add("io.xndwofmmtt");
        fakeLocationAppBlackPkgList.add("io.xndwofxndwZS");
        fakeLocationAppBlackPkgList.add("io.xudwoftencentmm.addon.arm32");
        fakeLocationAppBlackPkgList.add("io.xudwoftencentmn");
        fakeLocationAppBlackPkgList.add("name.caiyao.fakegps");
        fakeLocationAppBlackPkgList.add("net.anylocation.ultra");
        fakeLocationAppBlackPkgList.add("om.wechatanywhere");
        fakeLocationAppBlackPkgList.add("plan3x.emptycityplan.mloc");
        fakeLocationAppBlackPkgList.add("cn.perfect.clockinl");
        fakeLocationAppBlackPkgList.add("com.chongzi.lcvip");

        fakeLocationAppBlackPkgList.add("com.lxzs");
        fakeLocationAppBlackPkgList.add("com.zui.position.travel");
        return fakeLocationAppBlackPkgList;
    }

    /**
     * 返回获取到安装包来源包名<br/>
     * 通过特定工具安装的时候,返回的是该工具的包名
     * @param context 上下文
     * @return 安装来源的包名,获取失败返回null
     */
    public static String getInstallerPackageName(Context context) {
        // On API 30 and up the installer comes from InstallSourceInfo, and below that from the
        // older PackageManager call. Any exception is logged as a warning and leaves the result
        // null.
        String installerPackageName = null;
        try {

            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
                installerPackageName = installSourceInfo.getInstallingPackageName();
            }else{
                installerPackageName = packageManager.getInstallerPackageName(packageName);
            }
        } catch (Exception ex) {
            LogEx.w(TAG, ex);
        }
        return installerPackageName;
    }

    /**
     * 检测其它App注入信息
     * @param context 必传当前APP的上下文
     * @return 返回检测到的APP注入信息
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getOtherApplicationInfo(Context context) {
        // Each path field that does not sit where this app's own package is expected gets appended
        // as "key:value|". An empty result means nothing unexpected was found, and it is also
        // returned when serialization fails.
        String retVal = "";
        try {
            StringBuilder sbTips = new StringBuilder();
            // ApplicationInfo is turned into JSON so fields can be read by name. The keys checked
            // below, such as dataDir and sourceDir, are the Java field names.
            JSONObject applicationInfoEx = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));

            // API 22 and below expects dataDir under /data/data/ with no rewriting. Later versions
            // expect /data/user/0/, and the pattern maps any user number to 0 before comparing.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                //5.1及以下:检测 /data/data/路径

                getOtherApplicationInfo_CheckIt(sbTips, applicationInfoEx, "/data/data/", null, "dataDir");
            }
            else{
                //6.0及以上:检测 /data/user/0/路径
                getOtherApplicationInfo_CheckIt(sbTips, applicationInfoEx, "/data/user/0/", Pattern.compile("/data/user/\\d+/"), "dataDir", "credentialProtectedDataDir");
            }
            // Checked on every version. If the serialized info has no deviceProtectedDataDir key,
            // has() is false and nothing is added.
            getOtherApplicationInfo_CheckIt(sbTips, applicationInfoEx, "/data/user_de/0/", Pattern.compile("/data/user_de/\\d+/"), "deviceProtectedDataDir");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // On API 30 and up, install directories have random names, so the dedicated check
                // looks at path segments instead of a plain prefix. Below 30, /mnt/asec/ paths are
                // rewritten to /data/app/ before comparing.
                getOtherApplicationInfo_CheckDataAPP_SDK30(sbTips, applicationInfoEx, "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }else{
                getOtherApplicationInfo_CheckIt(sbTips, applicationInfoEx, "/data/app/", Pattern.compile("/mnt/asec/"), "nativeLibraryDir", "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }
            // With an empty expected path, the exclude text is the bare own package prefix.
            // processName, taskAffinity and packageName must each start with it, or they are
            // reported.
            getOtherApplicationInfo_CheckIt(sbTips, applicationInfoEx, "", null, "processName", "taskAffinity", "packageName");
            retVal = sbTips.toString();
        } catch (Exception e) {
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
        }
        return retVal;
    }

    /**
     * 针对Android 11以上版本检测安装目录在/data/app/下的项
     * @param sbTips 检测到异常时把异常写到此信息里面
     * @param applicationInfoEx 当前应用的ApplicationInfo对象转换成的JSONOBJECT
     * @param keysLittleCaseToCheck 需要检测的键名称
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder sbTips, JSONObject applicationInfoEx, String... keysLittleCaseToCheck) {
        // A value passes when it starts with /data/app/ plus the own package prefix, or when its
        // fifth path segment starts with that prefix. Example:
        // "/data/app/~~r==/<prefix>-s==/base.apk" splits into "", data, app, ~~r==, <prefix>-s==,
        // base.apk, so paths[4] matches and the value passes.
        for (String key : keysLittleCaseToCheck)
        {
            if(applicationInfoEx.has(key)){
                String val = applicationInfoEx.optString(key);
                // A missing or blank value is logged with the whole info and skipped, not
                // reported.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(val)){
                    LogEx.e(TAG,"理论上现在写死的要比对的属性都应该能拿到值", "key=", key, val, applicationInfoEx.toString());
                    continue;
                }
                if(val.startsWith("/data/app/com.hisightsoft.haixiaotong-")){
                    continue;
                }else{
                    String[] paths = val.split("/");
                    if(paths.length >= 5 && paths[4].startsWith("com.hisightsoft.haixiaotong-")){
                        continue;
                    }
                }
                // Any other value is reported as "key:value|", for example a sourceDir under a
                // container's own directory.
                sbTips.append(key).append(':').append(val).append('|');
            }


        }
    }

    private static void getOtherApplicationInfo_CheckIt(StringBuilder sbTips, JSONObject applicationInfoEx, @NonNull String shouldPath, @Nullable Pattern replacePathPattern, String... keysLittleCaseToCheck) {
        // Expected base path plus the own package prefix, for example "/data/user/0/" followed by
        // that prefix. Values starting with this text pass directly.
        String keyWordForCheckExclude = TextUtils.valueOfNoNull(shouldPath) + "com.hisightsoft.haixiaotong";
        for (String key : keysLittleCaseToCheck)
        {
            if(applicationInfoEx.has(key)){
                String val = applicationInfoEx.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(val)){
                    LogEx.e(TAG,"理论上现在写死的要比对的属性都应该能拿到值", "key=", key, val, applicationInfoEx.toString());
                    continue;
                }
                if(val.startsWith(keyWordForCheckExclude)){
                    continue;
                }else{
                    if(replacePathPattern != null){
                        // Only the first match is rewritten. Example: "/data/user/10/<prefix>"
                        // becomes "/data/user/0/<prefix>" and passes, so another user profile's
                        // copy of this app is not reported.
                        String valTransAliPath = replacePathPattern.matcher(val).replaceFirst(shouldPath);
                        if(valTransAliPath.startsWith(keyWordForCheckExclude)){
                            LogEx.w(TAG, "检测到系统级分身路径,已忽略", "key=", key, val);
                            continue;
                        }
                    }
                }
                // Reported only when the value misses both the direct prefix and the rewritten
                // comparison.
                sbTips.append(key).append(':').append(val).append('|');
            }
        }
    }

    /**
     * 检测其它App注入的so信息
     * @return 返回检测到的APP注入信息
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getOtherSoInfo() {
        // Reads this process's memory map line by line. The result holds one "package TAB line
        // NEWLINE" entry per foreign .so file, or "" when none is found.
        String procSelfMaps;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            StringBuilder rawContent = new StringBuilder();
            String one;
            int index;
            while ((one = reader.readLine()) != null) {
                // Only lines that end in .so and name an app, data, external storage or
                // /data/local/tmp path are considered.
                if (one.endsWith(".so") && (
                        one.contains("/data/app/")
                                || one.contains("/data/data/")
                                || one.contains("/mnt/asec/")
                                || one.contains("/data/user")
                                || one.contains("/storage/emulated/")
                                || one.contains("/sdcard/")
                                || one.contains("/data/local/tmp")
                        )) {
                    // Skips from the first '/' in the line past a 10-character "/data/app/" or 11
                    // characters otherwise. Example: "... /data/app/com.x-1/lib/libz.so" gives
                    // pkgName "com.x-1", ending at the next '/'.
                    int prefixLen = (one.contains("/data/app/") ? 10 : 11);
                    index = one.indexOf("/") + prefixLen;
                    // If no '/' follows, substring throws. The catch then ends the whole scan and
                    // returns the exception text.
                    int endIndex = one.indexOf("/", index);
                    String pkgName = one.substring(index, endIndex);
                    // Directories on API 30 and up look like "~~random==/package-random==/". When
                    // the first segment has that form, the next segment is taken as the package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            && pkgName.startsWith("~~")
                            && pkgName.endsWith("==")) {
                        //随机目录名时取下一级目录作为包名
                        pkgName = one.substring(endIndex + 1, one.indexOf("/", endIndex + 1));
                    }
                    //忽略本应用和相关基本环境
                    if (pkgName.startsWith("com.hisightsoft.haixiaotong") || one.contains("libwebviewchromium.so")) {
                        // Libraries from this app's own package prefix and the WebView library are
                        // not reported.
                        continue;
                    }
                    rawContent.append(pkgName).append('\t').append(one).append('\n');
                }
            }
            procSelfMaps = rawContent.toString();
        } catch (Exception e) {
            // Returning the exception text instead of "" makes the caller's non-blank test treat a
            // failed read as a finding.
            procSelfMaps = e.toString();
        }
        return procSelfMaps;
    }

    /**
     * Builds one "|name=value" string that runSecurityCheck tests with substrings and also uploads
     * as debug info. Segment names such as debuggable=, mock.location=, ADB=, WIFI_ADB= and 开发者模式=
     * must stay in sync with those tests.
     */
    public static String getSystemBuildPropInfo(){
        StringBuilder sb = new StringBuilder();
        sb.append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable")); //是否可debug
        sb.append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon")); //是否root
        sb.append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd")); //Adb调试
        // The same context supplies the content resolver, the device policy service and the
        // connectivity service below.
        Context requireContext = ActivityTracker.requireContext();

        try
        {
            ContentResolver contentResolver = requireContext.getContentResolver();
            // Each setting is written as 0 or 1 by getSystemBuildPropInfo_getSysSetting. The
            // caller's "=1" tests therefore match only a real 1.
            sb.append("|allow_mock=").append(SystemPropertiesProxy.get("ro.allow.mock.location")).append("|mock.location=") //是否允许虚拟定位
                    .append(getSystemBuildPropInfo_getSysSetting(contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION));
            sb.append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, Settings.Global.ADB_ENABLED)); //ADB调试
            sb.append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, "adb_wifi_enabled")); //WIFI-ADB调试
            sb.append("|开发者模式=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)); //开发者模式
            // The installer package name appears as "null" in the text when
            // getInstallerPackageName fails.
            sb.append("|Installer=").append(AntiFraudChecker.getInstallerPackageName(VSfaApplication.getInstance()));//APP安装器包名

            // ADMIN列表
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) requireContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Each active device admin is appended as its short component string followed by ';'.
            // A null or empty list leaves "|Admins=" with nothing after it.
            List<ComponentName> activeAdmins = mDevicePolicyManager.getActiveAdmins();
            sb.append("|Admins=");
            if(activeAdmins != null && !activeAdmins.isEmpty()){
                for (ComponentName activeAdmin : activeAdmins)
                {
                    sb.append(activeAdmin.toShortString()).append(';');
                }
            }
        }catch (Exception ex){
            LogEx.e(TAG, "开发者模式", ex);
        }

        //代理设置
        sb.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost")).append(":").append(SystemPropertiesProxy.get("http.proxyPort")); //HTTP代理
        // If the settings block above throws, the fields it had not reached yet are missing. Proxy
        // and hardware fields are still appended after it.
        getSystemBuildPropInfo_addWiFiProxyInfo(requireContext, sb);
        // The x86 properties and ABI fields feed the caller's upper-cased "X86" test.
        // gsm.sim.state carries the NOT_READY value that the caller looks for.
        sb.append("|arch=").append(SystemPropertiesProxy.get("ro.arch")) //是否x86硬件架构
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
                .append("|BOOTLOADER=").append(android.os.Build.BOOTLOADER)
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
                .append("|HOST=").append(android.os.Build.HOST)
        ;
        return sb.toString();
    }

    /**
     * Runs only on API 23 and up. It appends "|wifi.proxy=host:port", plus "@" and the PAC URL
     * when present, plus "~" and the JSON exclusion list when its first entry is non-blank.
     * "|wifi.proxy=" alone means no proxy, and "|wifi=" means the active network has no link
     * properties.
     */
    private static void getSystemBuildPropInfo_addWiFiProxyInfo(Context requireContext, StringBuilder sb)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try
            {
                ConnectivityManager conn = (ConnectivityManager) requireContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = conn.getActiveNetwork();
                LinkProperties linkProperties = conn.getLinkProperties(network);
                if (linkProperties != null) {
                    ProxyInfo httpProxy = linkProperties.getHttpProxy();
                    if(httpProxy != null) {
                        String proxyHost = httpProxy.getHost();
                        int proxyPort = httpProxy.getPort();
                        sb.append("|wifi.proxy=").append(proxyHost).append(":").append(proxyPort);
                        Uri pacFileUrl = httpProxy.getPacFileUrl();
                        if(pacFileUrl != null){ //PAC代理
                            sb.append("@").append(pacFileUrl);
                        }
                        String[] exclusionList = httpProxy.getExclusionList();
                        if(exclusionList.length > 0 && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(exclusionList[0])){
                            sb.append("~").append(JsonUtils.toJson(exclusionList));
                        }
                    }else{
                        sb.append("|wifi.proxy=");
                    }
                }else{
                    sb.append("|wifi=");
                }
            } catch (Exception ex){
                LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", ex);
            }
        }
    }

    /**
     * Returns 1 only when the named setting reads exactly 1 in Global settings (API 17 and up) or
     * in Secure settings. Example: absent in Global but 1 in Secure gives 1. A missing setting,
     * any other value or a SecurityException gives 0.
     */
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver contentResolver, String name)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try {
                if (android.provider.Settings.Global.getInt(contentResolver, name) == 1)
                {
                    return 1;
                }
            } catch (Settings.SettingNotFoundException e) {
            } catch (SecurityException ignored) {
            }
        }
        //双写兼容,再从Secure中读取一次
        try {
            if (android.provider.Settings.Secure.getInt(contentResolver, name) == 1)
            {
                return 1;
            }
        } catch (Settings.SettingNotFoundException e) {
        } catch (SecurityException ignored) {
        }
        return 0;
    }
    /**
     * 跳转到开发者选项设置,失败时跳转到系统设置并提示用户
     */
    public static       void           openDeveloperSettings(Context context) {
        // Tries the developer options screen first. If no activity handles it, the general
        // settings screen opens with a hint toast. If that also fails, only a toast is shown.
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS); // 直接跳开发者模式
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                // 跳转系统设置，引导用户操作
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                context.startActivity(intent);
                Toast.makeText(context, "请前往：设置 → 关于手机 → 连续点击「版本号」", Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
                Toast.makeText(context, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void reportFakeLocationApp(PackageManager packageManager, PackageInfo pi) {
        Map<String, Object> analyticsParams = new HashMap<>();
        // Builds "signature|S or U|package|label". S is used when FLAG_SYSTEM is set on the
        // application. The result is sent as one analytics event.
        analyticsParams.put("FakeLocAppInfo_16467", String.format("%s|%s|%s|%s", VSfaPushManager.getSignatureMd5AndOrg(pi), (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U", pi.packageName, pi.applicationInfo.loadLabel(packageManager)));
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", analyticsParams);
    }

    /**
     * 随机在后台线程中检查当天的日志文件,命中特定标记时结束整个应用
     */
    public static void checkLogFileForTamper()
    {
        try{
            // The thread starts only when the random value is even. Otherwise the method returns
            // without reading anything.
            if(RandomUtils.getRandomIntRange(3,1) % 2 == 0){
                Thread findAndClearTargetStringThread = new Thread(() -> {
                    try{
                        LogEx.i(TAG, "fafeng2");

                        // Takes the later of the app's internal clock and the system clock, both
                        // as yyyyMMdd integers. The larger number names the log file, so a system
                        // clock set back still finds the current file.
                        int currentDateTime = Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd"));
                        String currentDateTimeStr = DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date());
                        String fileName = String.valueOf(Math.max(currentDateTime, Utils.obj2int(currentDateTimeStr))) + ".log";

                        File logFile = new File(VSfaApplication.getInstance().getDir("log", Context.MODE_PRIVATE), fileName);
                        try (BufferedReader brReader = new BufferedReader(new FileReader(logFile))){
                            // The two search strings are decompressed at run time from embedded
                            // bytes through ZstdHelper. A null result becomes an empty string.
                            String firstTargetKey = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi", Base64.NO_WRAP), String.class));
                            String secondTargetKey = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==", Base64.NO_WRAP), String.class));
                            String line = brReader.readLine();
                            while(line != null){
                                // Only the first line holding either key decides the outcome. If
                                // that line also contains "ZSTD", scanning stops with no action.
                                // Otherwise the whole app is finished.
                                if(line.contains(firstTargetKey) || line.contains(secondTargetKey)){
                                    if(line.contains("ZSTD")){
                                        break;
                                    }
                                    LogEx.i(TAG, "fafeng3", (line.contains(firstTargetKey)) ? firstTargetKey : secondTargetKey);
                                    BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                                    break;
                                }
                                line = brReader.readLine();
                            }
                        }
                    }catch (Exception ex){
                        LogEx.e(TAG, ex);
                    }
                });
                // Runs at minimum priority on its own thread, so reading the log does not compete
                // with the UI. Failures inside the thread are only logged.
                findAndClearTargetStringThread.setPriority(Thread.MIN_PRIORITY);
                findAndClearTargetStringThread.start();
            }
        }catch (Exception ex){
            LogEx.e(TAG, ex);
        }
    }

    /**
     * Goes on only when the argument is even and a second random draw is not a multiple of 4.
     * Example: 7 returns at once, 8 with a draw of 4 returns, and 8 with a draw of 3 edits the
     * preferences.
     */
    public static void cleanSuspiciousPreferences(int randomIntRange100) {
        try{
            if(randomIntRange100 % 2 == 0){
                if(RandomUtils.getRandomIntRange(9,1) % 4 == 0){
                    return;
                }
            }else{
                return;
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(VSfaApplication.getInstance());
            Map<String, ?> allSharedPreferencesContent = sharedPreferences.getAll();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (Map.Entry<String, ?> stringEntry : allSharedPreferencesContent.entrySet()){
                // matches() tests the whole key. One character followed by digits, such as "a12",
                // gets its value overwritten with false regardless of its earlier type.
                if(stringEntry.getKey().matches(".\\d+")){
                    LogEx.i(TAG, "fafeng4", stringEntry.getKey(), stringEntry.getValue());
                    editor.putBoolean(stringEntry.getKey(), false);
                }else if(stringEntry.getKey().matches("(.\\d+)|(.[3,])")){
                    LogEx.i(TAG, "fafeng4", stringEntry.getKey(), stringEntry.getValue());
                    editor.putString(stringEntry.getKey(), TextUtils.valueOfNoNull(stringEntry.getValue()) + stringEntry.getKey());
                }
            }
            // All changes are written in one apply. It returns at once and persists
            // asynchronously.
            editor.apply();
        }catch (Exception ex){
            LogEx.e(TAG, "", ex);
        }
    }
}
