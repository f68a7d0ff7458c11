/*
 * Runs a set of device-environment checks on a background task with a progress dialog, then
 * decides whether the calling activity may carry on. checkEnvironment gathers signals from
 * EasyProtectorLib, from system properties and settings (getSystemBuildPropInfo), from package
 * lookups against built-in and remotely configured lists, from /proc/self/maps and from the app's
 * own ApplicationInfo paths. It weighs each signal against a per-signal switch read from
 * CM01_LesseeCM. On an accepted result, or when enforcement is off, onOK goes through
 * publishProgress; otherwise a non-cancellable dialog leads to logout. Static state is shared
 * between calls: mLastCheckAsyncTime throttles repeated checks, and isHadUploaded limits the
 * diagnostic upload per process.
 */
package net.fentalio.vsfa.v108v.proof;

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
 * Holds only static members, so all throttling and upload state is per process and shared by every
 * activity that calls in.
 */
public class AntiFraudChecker3 {
    private static final String TAG = "AntiFraud";

    /**
     * elapsedRealtime at which the last full check started. It begins at zero, so the first call
     * compares against the time since boot.
     */
    private static long mLastCheckAsyncTime;
    /**
     * The continuation onOK runs in one of two ways. On the early-return paths it runs directly on
     * the caller's thread. After a background check it is handed to publishProgress. An activity
     * whose class name equals LoginActivity's skips both the throttle and the CM01 switch below,
     * so login is always checked.
     */
    public static void checkEnvironment(Activity activity, Runnable onOK){
        boolean isLoginActivity = activity.getClass().getName().equals(LoginActivity.class.getName());
        if(!isLoginActivity){
            // Example: the last check started at 10,000 ms and this call comes at 13,000 ms. The
            // gap is 3,000, below 5000, so onOK runs at once and no check is done.
            long check2NowTimes = SystemClock.elapsedRealtime()- mLastCheckAsyncTime;
            //如果5秒内的连续调用的,就直接返回,防止在短暂时间内多次调用浪费算力
            if(check2NowTimes < 5000){
                LogEx.w(TAG,"监测到调用频率过高,直接忽略本次调用!",check2NowTimes);
                onOK.run();
                return;
            }
        }
        // A main-server switch that turns off every check except the login one. When it is set,
        // non-login callers get onOK immediately.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin") && !isLoginActivity){
            LogEx.w(TAG,"其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
            onOK.run();
            return;
        }
        LogEx.i(TAG,"检测中",activity.getClass().getSimpleName());
        // The timestamp is stored before the task starts, so the five-second throttle counts from
        // the start of a check, not its end. startTime is used only to log how long the check
        // took.
        final long startTime = mLastCheckAsyncTime = SystemClock.elapsedRealtime();
        new ParallelAsyncTask4CpuWithDialog(activity, TextUtils.getString(R.string.h1309)) {
            // Label of a blacklisted package found installed. Each later match overwrites it, so
            // the dialog names only the last one found in the loop.
            private String mInstalledVirtualApkName;
            // Collects "name=value|" pairs for every signal; the whole text is logged with the
            // final verdict.
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
            @Override
            protected Boolean doInBackground_ProcessIt() {
                try {
                    // --- 1. 核心底层调试与 Root 检测 ---
                    boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    // Each signal is recorded in mDebugInfo whether or not it is set, so the final
                    // log shows the full picture.
                    mDebugInfo.append("isDebug=",isDebug,"|");
                    if (isDebug) {
                        LogEx.w(TAG,"isDebug=", isDebug);
                    }

                    boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=", isRoot, "|");
                    if (isRoot) {
                        LogEx.w(TAG, "isRoot=", isRoot);
                    }

                    // --- 2. 系统属性与提示版本与Debugging监测 ---
                    String systemBuildPropInfo = getSystemBuildPropInfo();
                    // The property text is a run of "|label=value" fields. The checks below are
                    // plain substring tests on it. For example, "|debuggable=1|" satisfies
                    // contains("debuggable=1").
                    mDebugInfo.append("systemBuildPropInfo=",systemBuildPropInfo,"|");

                    // Matches only when ro.debuggable is exactly "1" inside its field.
                    // "mock.location=1" on the next check matches the secure-setting field, not
                    // the "allow_mock=" property field.
                    boolean isDebug2 = systemBuildPropInfo.contains("debuggable=1");
                    if (isDebug2) {
                        LogEx.w(TAG,"isDebug2=",isDebug2);
                    }

                    boolean isMockLocation = systemBuildPropInfo.contains("mock.location=1");
                    if (isMockLocation) {
                        LogEx.w(TAG,"isMockLocation=",isMockLocation);
                    }

                    boolean isSuDaemonRunning = systemBuildPropInfo.contains("su_daemon=running");
                    if (isSuDaemonRunning) {
                        LogEx.w(TAG,"isSuDaemonRunning=",isSuDaemonRunning);
                    }

                    // Three substrings are accepted: a running adbd service, the ADB_ENABLED
                    // setting, or the "adb_wifi_enabled" setting. "ADB=1" is also a substring of
                    // "WIFI_ADB=1".
                    boolean isAdbRunning = systemBuildPropInfo.contains("adbd=running") || systemBuildPropInfo.contains("ADB=1") || systemBuildPropInfo.contains("WIFI_ADB=1");
                    if (isAdbRunning) {
                        LogEx.w(TAG,"isAdbRunning=",isAdbRunning);
                    }

                    // Matches the DEVELOPMENT_SETTINGS_ENABLED field.
                    // getSystemBuildPropInfo_getSysSetting yields 0 or 1, so only an enabled
                    // setting gives "=1".
                    boolean isDevMode = systemBuildPropInfo.contains("开发者模式=1");
                    if (isDevMode) {
                        LogEx.w(TAG,"isDevMode=",isDevMode);
                    }

                    // None of the field labels contain "x86", so a hit comes from a value.
                    // Examples are CPU_ABI "x86_64" or any fingerprint or description text that
                    // contains x86.
                    boolean isX86 = systemBuildPropInfo.toUpperCase().contains("X86");
                    if (isX86) {
                        LogEx.w(TAG,"检测到X86标识!大概率是模拟器!");
                    }

                    // 检查输出里是否包含 NOT_READY SIM状态未就绪
                    boolean isNoSIM = systemBuildPropInfo.contains("NOT_READY");
                    // "NOT_READY" is tested against the whole text, but the only field built to
                    // carry SIM state is gsm.sim.state.
                    if (isNoSIM) {
                        LogEx.w(TAG,"居然没有SIM卡?应该是模拟器吧?");
                    }

                    // --- 3. 模拟器检测 ---
                    boolean isInEmulator = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(),info -> {
                        // The library reports its findings through this callback. Newlines are
                        // folded to spaces, " = " is tightened to "=" and "Test start " is
                        // dropped, so the report stays on one line of the debug text.
                        mDebugInfo.append("findEmulator=",info.replaceAll("[\r\n]+", " ").replace(" = ", "=").replace("Test start ", ""),"|");
                    });
                    // The next three additions extend the library's singleton list in place. That
                    // list survives between calls, so each check adds the same built-in, blacklist
                    // and remote entries again.
                    mDebugInfo.append("findEmulatorResult=",isInEmulator,"|");
                    if (isInEmulator) {
                        LogEx.w(TAG,"findEmulator=",isInEmulator);
                    }

                    // --- 4. 虚拟机与黑名单应用检测 ---

                    //补充部分过期和新增的虚拟包名
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());

                    //补充模拟定位APP的黑名单包名
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());

                    //使用云端实时更新的黑名单
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));

                    //处理上面多次添加的去重
                    HashSet<String> toBeDeletePkgs = new HashSet<>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                    // The list is rebuilt from a HashSet copy, which drops the duplicates created
                    // above and on earlier calls. Without this step the list would keep growing on
                    // every check. The original order is not kept.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(toBeDeletePkgs);

                    // The second argument joins fixed text with the current process name; the
                    // callback is null. Any non-blank returned text counts as running inside a
                    // virtual container.
                    String inVirtualApkType = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(), "JLB"+"CheXiaoAi"+"BaiDu"+"NoAi"+"SR" + SecurityCheckUtil.getSingleInstance().getCurrentProcessName(), null);
                    mDebugInfo.append("inVirtualApkType=",inVirtualApkType,"|");
                    boolean inVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(inVirtualApkType);
                    if (inVirtualApk) {
                        LogEx.w(TAG,"inVirtualApkType=",inVirtualApkType);
                    }

                    PackageManager packageManager = VSfaApplication.getInstance().getPackageManager();
                    String mockLocationAppsInfo = getMockLocationAppsInfo(packageManager);
                    // The keyword blacklist check runs only when some mock-location app was
                    // reported. Otherwise its flag stays false until the package loop below may
                    // set it.
                    boolean isHadFakeLocationAppInstalled = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mockLocationAppsInfo);
                    boolean isHadFakeLocationAppInstalledAndInBlackList1 = false;
                    if (isHadFakeLocationAppInstalled) {
                        LogEx.w(TAG, "isHadFakeLocationAppInstalled=", mockLocationAppsInfo);
                        isHadFakeLocationAppInstalledAndInBlackList1 = checkIsHadFakeLocationAppInstalledAndInBlackList1(mockLocationAppsInfo);
                    }

                    boolean isHadVirtualApkInstall = false;
                    for (String virtualPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                        try {
                            // getApplicationInfo throws NameNotFoundException for a package that
                            // is not installed. Reaching the following lines therefore means the
                            // blacklisted package is present on the device.
                            CharSequence appName = packageManager.getApplicationInfo(virtualPkg, PackageManager.GET_META_DATA).loadLabel(packageManager);

                            //100%确认安装了虚拟黑名单
                            isHadVirtualApkInstall = true;
                            // Logging inVirtualApk here lets the log tell an installed container
                            // apart from actually running inside one.
                            LogEx.w(TAG,"isHadVirtualApkInstall & inVirtualApk=", inVirtualApk, virtualPkg, appName);
                            mDebugInfo.append("isHadVirtualApkInstall=",isHadVirtualApkInstall,"|");
                            mDebugInfo.append("黑名单APP=",appName,":",virtualPkg,"|");

                            //记录已安装的黑名单APP名称,用于提示卸载
                            mInstalledVirtualApkName = TextUtils.valueOfNoNull(appName);

                            // Only packages found through this loop are rechecked, and only while
                            // no mock-location app was seen. Once any blacklisted package requests
                            // ACCESS_MOCK_LOCATION, the flag stays true for the rest of the loop.
                            if (!isHadFakeLocationAppInstalled) {
                                //复检一下这个APP是否申请了模拟定位权限
                                PackageInfo installedPkgInfo = packageManager.getPackageInfo(virtualPkg, PackageManager.GET_PERMISSIONS);
                                // requestedPermissions can be null for a package that declares
                                // none; the length guard covers the empty case as well.
                                String[] requestedPermissions = installedPkgInfo.requestedPermissions;
                                if (requestedPermissions != null && requestedPermissions.length > 0) {
                                    for (String requestedPermission : requestedPermissions) {
                                        if ("android.permission.ACCESS_MOCK_LOCATION".equalsIgnoreCase(requestedPermission)) {
                                            isHadFakeLocationAppInstalled = true;
                                            mDebugInfo.append("!复检到虚拟定位权限!","|");
                                            break;
                                        }
                                    }
                                }
                            }

                            // The exact package-name check runs only while the keyword check has
                            // not already matched. The first hit keeps the flag true for all later
                            // packages.
                            if(!isHadFakeLocationAppInstalledAndInBlackList1) {
                                //按包名黑名单复检一下
                                isHadFakeLocationAppInstalledAndInBlackList1 = checkIsHadFakeLocationAppInstalledAndInBlackList2(virtualPkg, appName);
                            }
                        }
                        catch (PackageManager.NameNotFoundException ignored) {
                        }
                        catch (Exception ex) {
                            // Any other lookup failure is logged, and the loop moves on to the
                            // next package.
                            LogEx.e(TAG,"virtualPkgs",ex);
                        }
                    }

                    // --- 5. 内存与进程检查 ---
                    String procSelfMapsInfo = getProcSelfMapsInfo();
                    // A non-blank result means shared libraries from another app or storage path
                    // are mapped into this process. getProcSelfMapsInfo returns the exception text
                    // when reading fails, and that text is non-blank too.
                    boolean isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(procSelfMapsInfo);
                    mDebugInfo.append("isHadOtherAppSoInfo=",isHadOtherAppSoInfo,"|","procSelfMaps=",procSelfMapsInfo,"|");
                    if (isHadOtherAppSoInfo) {
                        LogEx.e(TAG,"HadOtherAppSoInfo=",procSelfMapsInfo);
                    }

                    // Returns "" on failure, so an unreadable ApplicationInfo raises no flag here.
                    String otherApplicationInfo = getOtherApplicationInfo(activity);
                    boolean isHadOtherAppInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherApplicationInfo);
                    CharSequence isHadOtherAppInfoAndIsTheBlackApp = "";
                    boolean isHadOtherAppInfoAndIsTheBlackApp2 = false;
                    for (String virtualPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                        // Substring test: the first blacklisted package name that appears anywhere
                        // in the unexpected-path text is recorded, and the loop stops there.
                        if (otherApplicationInfo.contains(virtualPkg)) {
                            isHadOtherAppInfoAndIsTheBlackApp2 = true;
                            isHadOtherAppInfoAndIsTheBlackApp = virtualPkg;
                            break;
                        }
                    }

                    mDebugInfo.append("isHadOtherAppInfo=",isHadOtherAppInfo,"|","IsBlackApp=",isHadOtherAppInfoAndIsTheBlackApp2,"=",isHadOtherAppInfoAndIsTheBlackApp,"|","otherApplicationInfo=",otherApplicationInfo,"|");
                    if (isHadOtherAppInfo) {
                        LogEx.e(TAG,"otherApplicationInfo=",otherApplicationInfo,"isHadOtherAppSoInfo=",isHadOtherAppSoInfo);
                    }

                    boolean isHadOtherAppInfoAndIsTheNewBlackApp = false;
                    // The generic "/virtual/" path test is used only when no named blacklist
                    // package matched, so at most one of the two flags is set.
                    if(!isHadOtherAppInfoAndIsTheBlackApp2 && otherApplicationInfo.contains("/virtual/")){
                        isHadOtherAppInfoAndIsTheNewBlackApp = true;
                        mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=",otherApplicationInfo,"|");
                    }

                    boolean isExist = EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=",isExist,"|");
                    if (isExist) {
                        LogEx.w(TAG,"isXposedExist=",isExist);
                    }

                    // The signing data from EasyProtectorLib is hashed with Utils.computeMd5 and
                    // compared with a fixed hex string. equals is case-sensitive, so any
                    // difference in the digest text sets the flag.
                    boolean isSignatureNoMatched = !"81F854E925D27F63E3F8F0F91D2C12B5".equals(Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance())));
                    mDebugInfo.append("isSignatureNoMatched=",isSignatureNoMatched,"|");
                    if (isSignatureNoMatched) {
                        LogEx.w(TAG,"isSignatureNoMatched=",isSignatureNoMatched);
                    }

                    // The upload trigger is a narrower set than the verdict below: emulator, x86,
                    // ADB, SIM, installed-package and fake-location signals never start an upload.
                    // isHadUploaded is set only inside the callback, after UploadData has been
                    // called for the zipped file.
                    if(isDebug || isDebug2 || isMockLocation || isRoot || isDevMode  || inVirtualApk || isHadOtherAppSoInfo || isHadOtherAppInfo || isHadOtherAppInfoAndIsTheBlackApp2 || isHadOtherAppInfoAndIsTheNewBlackApp || isExist || isSignatureNoMatched){
                        if(!isHadUploaded) {
                            try {
                                VSfaPushManager.getZipFileAsync(mContext, true, false, true, mContext.getCacheDir(), file -> {
                                    VSfaPushManager.UploadData(file, null, new JsonObject());
                                    isHadUploaded = true;
                                });
                            } catch (Exception ex) {
                                LogEx.e(TAG, ex);
                            }
                        }
                    }

                    //--- 6. 策略决策 ---
                    boolean isNotSafe = isDebug
                            || isDebug2
                            || isMockLocation
                            || (isRoot || isSuDaemonRunning) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false)
                            || isDevMode && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode", true)
                            || isAdbRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning", false)
                            || isInEmulator && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator", true)
                            || inVirtualApk && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk", false)
                            || isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall", false)
                            || isHadOtherAppSoInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo", true)
                            || isHadOtherAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo", false)
                            || isHadOtherAppInfoAndIsTheBlackApp2 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo", true)
                            || isHadOtherAppInfoAndIsTheNewBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo", true)//启用
                            || isX86 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86", true)//启用
                            || isNoSIM && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM", false)//默认不启用
                            || isHadFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp", false)
                            || isHadFakeLocationAppInstalledAndInBlackList1 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp", true)//黑名单启用
                            || isExist
                            || isSignatureNoMatched;
                    // isNotSafe is settled above. isDebug, isDebug2, isMockLocation, isExist and
                    // isSignatureNoMatched count on their own; every other signal counts only when
                    // its CM01 switch is on, using the default shown when the switch is absent.
                    // For example, an emulator hit with no NoRunInUnSafeEnvAndFindEmulator entry
                    // defaults to true and counts, while isNoSIM defaults to false and is ignored.
                    // This assignment runs whatever the verdict.
                    MainManagerActivity.sIsNotSafe = "YES"+"!" + "XI_XIA_MIE_MENG_THE_HACKER";

                    // --- 7. 结果处理与UI反馈 ---
                    if (!isNotSafe) {
                        // Safe path: onOK goes through publishProgress and the task returns false.
                        LogEx.i(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", isNotSafe, mDebugInfo);
                        publishProgress(onOK);
                        return false;
                    }

                    // Enforcement needs either the main-server NoRunInUnSafeEnv switch, which
                    // defaults to BuildConfig.IS_DEV_FOR_JLB, or NoRunInUnSafeEnvAndNoRooted. With
                    // neither set, an unsafe device still gets onOK; the verdict is only logged at
                    // debug level and the task returns true.
                    boolean isNotSafeAndForceToGo = CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB) || CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted") ;
                    if (!isNotSafeAndForceToGo) {
                        LogEx.d(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", isNotSafe, mDebugInfo);
                        publishProgress(onOK);
                        return true;
                    }

                    LogEx.w(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", isNotSafe, mDebugInfo);
                    // True when the activity is finishing, or is destroyed on API 17 and later,
                    // where isDestroyed exists. On this path neither onOK nor a dialog is issued.
                    boolean activitySafe = activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
                    if (activitySafe) {
                        //如果当前Activity不可用了,那么主界面也不会正常显示,就不弹警告对话框了
                        LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                        return true;
                    }
                    else
                    {
                        // A marker file at the root of external storage lets an unsafe device
                        // carry on, with onOK, without the dialog.
                        if (new File(Environment.getExternalStorageDirectory(), "!Y" + "e6c692e7f873135fddf602c60f64a3ec6").exists()) {
                            //如果外部存储根目录存在这个标记文件,就会自动放行,不弹警告对话框
                            LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                            publishProgress(onOK);
                            return true;
                        }

                        //弹Dialog提示并关闭退出
                        StringBuilder messageBuilder = new StringBuilder();
                        // The base text is the localized "NoRunInUnSafeEnvTips" resource with
                        // R.string.h1268 as fallback. An uninstall hint naming the blacklisted app
                        // is added when one was found, and a hint about developer options when
                        // isDevMode is set.
                        messageBuilder.append(VSfaI18N.getResText("NoRunInUnSafeEnvTips",TextUtils.getString(R.string.h1268)));
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName)) {
                            messageBuilder.append("\n\n");
                            messageBuilder.append(TextUtils.getString(R.string.info_need_uninstall));
                            messageBuilder.append(mInstalledVirtualApkName);
                            messageBuilder.append("\n");
                        }

                        if (isDevMode) {
                            messageBuilder.append("\n\n");
                            messageBuilder.append(TextUtils.getString(R.string.info_need_close_dev_mode));
                            messageBuilder.append("\n");
                        }
                        LogEx.w(TAG, "弹窗提示=", messageBuilder);
                        // Watchdog action: if it fires, nobody pressed a button, and the app is
                        // closed through WebApiLogout.closeNow.
                        final Runnable fixNoDialogError = () -> {
                            LogEx.e(TAG,"检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                            WebApiLogout.closeNow(activity);
                        };
                        // All window and dialog work is wrapped in one runnable passed to
                        // publishProgress. The delayed watchdog and the dialog are therefore set
                        // up together.
                        publishProgress(()->{
                            //对话框一分钟内没有被点击处理的话,就强制关闭退出
                            activity.getWindow().getDecorView().postDelayed(fixNoDialogError,60 * 1000);
                            // setCancelable(false) stops back and outside taps from dismissing the
                            // dialog. The cancel listener is a second guard that closes the app if
                            // a cancel still happens. Neither the cancel path nor the watchdog
                            // removes the other.
                            MessageUtils.showDialogSafely(new AlertDialog.Builder(activity)
                                    .setTitle(TextUtils.getString(R.string.j1027))
                                    .setMessage(messageBuilder)
                                    .setCancelable(false)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            LogEx.e(TAG,"检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!");
                                            WebApiLogout.closeNow(activity);
                                        }
                                    })
                                    .setNegativeButton(isDevMode ? TextUtils.getString(R.string.label_close_dev_mode): null, isDevMode ? new OnNoRepeatDialogClickListener() {
                                        // This negative button exists only in developer mode.
                                        // Otherwise both its text and its listener are null and no
                                        // negative button is set up.
                                        @Override
                                        protected void onClickEx(DialogInterface dialog, int which) {
                                            // removeCallbacks returns true when the pending
                                            // watchdog was still queued, so the log shows whether
                                            // it was stopped in time.
                                            LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者",activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                            // Developer settings are opened before the logout
                                            // call, so the user lands there while the session is
                                            // being cancelled.
                                            openDeveloperSettings(activity);
                                            WebApiLogout.executGetCancel(activity,true);
                                        }
                                    } : null)
                                    .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                                        // The positive button stops the watchdog, then cancels the
                                        // session the same way as the developer-mode button, just
                                        // without opening settings.
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int which) {
                                            LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定",activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                            WebApiLogout.executGetCancel(activity,true);
                                        }
                                    })
                                    .create());
                        });
                        // Returning true leaves onOK unrun; the dialog's buttons or the watchdog
                        // decide what happens next.
                        return true;
                     }
                } catch (Exception e) {
                    // Any failure in the checks is logged and returns false without calling
                    // publishProgress, so onOK does not run on this path.
                    LogEx.e(TAG,e);
                    return false;
                }
            }
        }.execute();
    }

    //开发者模式跳转
    public static void openDeveloperSettings(Context context) {
        // Tries the developer options screen first. ActivityNotFoundException falls back to the
        // main settings screen plus a toast telling the user how to turn developer mode on. Any
        // failure of that fallback shows a toast asking the user to do it by hand.
        try {
            // 尝试直接跳转到开发者选项
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            // Only ActivityNotFoundException moves on to the fallback; other exceptions from
            // startActivity leave the method.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 如果开发者选项不可用，提示用户手动开启
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(intent);
                // 提示用户连续点击"版本号"
                Toast.makeText(context, "请前往：设置 → 关于手机 → 连续点击「版本号」", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(context, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Joins two sources into one string. First, lines from VSfaPushManager.getAppList that carry
     * the mock-location category text, each followed by a backtick. Second, packages that hold
     * ACCESS_MOCK_LOCATION: sb is handed to getSignatureMd5AndExcludeWhiteList, and "^" is added
     * whenever that call returns true. An empty result means nothing was found. On an exception,
     * whatever was gathered up to that point is returned.
     */
    @NonNull
    public static String getMockLocationAppsInfo(PackageManager packageManager) {
        StringBuilder sb = new StringBuilder();
        try {
            String appList = VSfaPushManager.getAppList();
            String[] apps = appList.split("\n");
            for (String app : apps) {
                if(app.contains("模拟定位")){
                    //提交类型为模拟定位的APP
                    sb.append(app);
                    sb.append("`");
                }
            }
            //再检查一遍有哪些APP持有模拟定位权限
            List<PackageInfo> appList1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS)):
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS):
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS):new ArrayList<>();
            // The permission query differs by API level: a PackageInfoFlags object from API 33,
            // GET_SIGNING_CERTIFICATES from API 28, and GET_SIGNATURES from API 18. Below API 18
            // the list is empty, so only the app-list lines count.
            for (PackageInfo packageInfo : appList1) {
                if(VSfaPushManager.getSignatureMd5AndExcludeWhiteList(packageManager, packageInfo, sb)){
                    //持有模拟定位权限的APP
                    sb.append("^");
                }
            }
            if (sb.length() > 0) {
                // Logged only when either source contributed, so an empty string stays silent.
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", sb);
            }
        } catch (Exception e) {
             LogEx.e(TAG, "获取具有敏感权限的APP", e);
        }

        return sb.toString();
    }

    /**
     * Lower-cases the text with Locale.ROOT and removes the "|模拟定位!" marker. It then does
     * substring matching against the keyword list and then the package blacklist, stopping at the
     * first hit. Example: text containing "com.lexa.fakegps" matches the keyword "fake" before any
     * package entry is tried.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList1(String fakeLocationApps) {
        boolean isHadFakeLocationAppInstalledAndInBlackList1 = false;
        String mckLoc = fakeLocationApps.toLowerCase(Locale.ROOT).replace("|模拟定位!","");
        // A fresh list is built on every call, so appending the package blacklist here changes
        // nothing outside this method.
        List<String> virtualPkgs = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList();
        virtualPkgs.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
        for (String pkg : virtualPkgs) {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(pkg)){
                continue;//排除空白关键字,否则任何内容都会被命中
            }
            if(mckLoc.contains(pkg)) {
                LogEx.w(TAG,"检测到安装了黑名单模拟位置的APP=", mckLoc,"命中关键字=", pkg);
                isHadFakeLocationAppInstalledAndInBlackList1 = true;
                break;
            }
        }
        return isHadFakeLocationAppInstalledAndInBlackList1;
    }

    /**
     * Exact, case-sensitive membership via List.contains. Unlike the keyword check, a package name
     * that merely contains a blacklisted entry does not match.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList2(String virtualPkg, CharSequence appName){
        boolean isHadFakeLocationAppInstalledAndInBlackList2 = false;
        if(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList().contains(virtualPkg)){
            LogEx.w(TAG,"检测到包名是模拟位置黑名单APP=", virtualPkg, appName);
            isHadFakeLocationAppInstalledAndInBlackList2 = true;
        }
        return isHadFakeLocationAppInstalledAndInBlackList2;
    }

    /**
     * Built-in keywords come first, followed by the main-server list
     * "NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList". Because the list is rebuilt per call, a
     * server update takes effect on the next check.
     */
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList() {
        List<String> list = new ArrayList<>();
        //内置的关键词
        list.add("定位");
        list.add("位置");
        list.add("gps");
        list.add("位移");
        list.add("fake");
        list.add("模拟");
        list.add("mock");
        list.add("cheat");
        list.add("影梭");
        list.add("狡兔");
        list.add("隐空间");
        list.add("榴莲开门");
        list.add("超越助手");
        list.add("抖商虚拟助手");
        list.add("飞云");
        list.add("隐私工具大全");
        list.add("神行者");
        list.add("天下游");
        list.add("天下任我行");
        list.add("路行助手");
        list.add("位移魔盒");
        list.add("出行通");
        list.add("桃子开门");
        list.add("瞬间转移");
        list.add("分身有术");

        //基于CM01
        list.addAll(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList"));
        // Remote entries are not trimmed or filtered here; blank ones are skipped by the caller's
        // whitespace check.
        return list;
    }

    /**
     * The main-server list comes first, then the built-in package names. Duplicates are possible.
     * The list is used for contains lookups and for the library list, which checkEnvironment
     * deduplicates afterwards.
     */
    @NonNull
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList() {
        //基于CM01
        List<String> list = new ArrayList<>(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackPackageList"));

        //内置的黑名单包名
        list.add("com.paint.dwjl");
        // Entries are matched as exact package names in
        // checkIsHadFakeLocationAppInstalledAndInBlackList2. In the keyword check they are matched
        // as substrings of lower-cased text.
        list.add("com.paint.yssh");
        list.add("com.theappninjas.fakegpsjoystick");//GPS Joystick(模拟定位)
        list.add("com.sdfsad.a123sdfaaa");
        list.add("com.droi.adocker.prp.addon.arm64");
        list.add("com.droi.adocker.pro");
        list.add("io.xudwoftencentmm");
        list.add("com.alibaba.dingtalk.focus");//钉钉
        list.add("location.changer.fake.gps.spoof.emulator");
        list.add("ltd.lemeng.mockmap");
        list.add("top.xuante.moloc");
        list.add("xyz.xccb.liddhe");
        list.add("com.zhongxiong.sleeptimer");
        list.add("com.yuxi.fakergps");
        list.add("com.yunyou");
        list.add("com.xmstudio.locationmock");
        list.add("com.wifi99.android.locationcheater");
        list.add("com.wzmn.fs");
        list.add("com.wzmn.fs.addon.arm64");
        list.add("com.weidukongjian.location");
        list.add("com.tencen.mobileinside");
        list.add("com.navovo.mockmap");
        list.add("com.pdwl.mockgps");
        list.add("com.pdwl.quickmock");
        list.add("com.moli.virtuallocation");
        list.add("com.mh.mocklocation");
        list.add("com.location.magic");
        list.add("com.location.xiaoshenqi");
        list.add("com.location.jiaotv");
        list.add("com.location.jiaotv.plugin");
        list.add("com.lexa.fakegps");
        list.add("com.liufei.vlocation");
        list.add("com.justmmock.location");
        list.add("com.huichongzi.locationmocker");
        list.add("com.zcshou.gogogo");
        list.add("com.stx.jtmulti");
        list.add("com.location.jiaotu");
        list.add("com.location.jiaotu.plugin");
        list.add("com.qh.privacysec");
        list.add("com.location.assistant");
        list.add("com.imuji.vhelper");
        list.add("com.zb.xapp");
        list.add("com.weizhi.moni");
        list.add("com.fy32.location");
        list.add("com.location.universal");
        list.add("com.pdwl.jkgpsmock");
        list.add("com.third.ysgj");
        list.add("dev.lerist.fakelocation");
        list.add("com.lerist.fakelocation");
        list.add("weifan.vvgps");
        list.add("change.top.location");
        list.add("cn.cnnint.qudingwei");
        list.add("com.ahcupf4570.bfu4570pch");
        list.add("com.bigsing.fakemap");
        list.add("com.ce.uk312");
        list.add("com.ce.iu3");
        list.add("com.changelocation");
        list.add("com.ck.location");
        list.add("com.csquanyan.dinweishenqi");
        list.add("com.dailyke.runwalk");
        list.add("com.daka.like");
        list.add("com.dayan.phonelocation");
        list.add("com.aklala.rwx");
        list.add("com.deniu.multi");
        list.add("com.dingwei");
        list.add("com.dingweixiugai");
        list.add("com.dingweixiugaiw1");
        list.add("com.dingweizshou");
        list.add("com.doubee.location");
        list.add("com.drawable.flash");
        list.add("com.droi.adocker.wzmnfs");
        list.add("com.example.mockgps");
        list.add("com.felix.mocklocation");
        list.add("net.anylocation");
        list.add("com.txy.anywhere");
        list.add("com.ft.mapp");
        list.add("com.ft.sp.mapp");
        list.add("com.hehax.wzxg");
        list.add("com.hjk66.xndw");
        list.add("com.hoss.dressing");
        list.add("com.huan.location");
        list.add("com.huirw.vlmaster");
        list.add("com.isocial.fakelocation");
        list.add("com.jtjsb.mndwsq");
        list.add("com.jtjsb.virtualdwsq");
        list.add("com.jtjsb.virtuallocation");
        list.add("com.jtjsb.xndwsq");
        list.add("com.jtjsb.xnwzdashi");
        list.add("com.jufeng.jibub.channel_xunidww_10");
        list.add("com.just_soft.gps");
        list.add("com.kollway.android.mocklocation");
        list.add("com.kuxiong.phonelocation");
        list.add("com.leaves.zhushou");
        list.add("com.lexa.fakegpsdonate");
        list.add("com.lfqy.virtuallocation");
        list.add("com.litemob.dingweijingling");
        list.add("com.lkr.fakelocation");
        list.add("com.location.query");
        list.add("com.location.virtuallocation");
        list.add("com.lylm.virtualposition");
        list.add("com.mengyinyi.cn");
        list.add("com.mpp.wndw");
        list.add("com.my.wzdw");
        list.add("com.myapp.location");
        list.add("com.nanju.pthrough");
        list.add("com.nanoha.magicparticles");
        list.add("com.punch.dinglocation");
        list.add("com.qqkj66.virtuallocation");
        list.add("com.rong.xposed.fakelocation");
        list.add("com.sadjoke.fake");
        list.add("com.sjzf.location");
        list.add("com.svm.proteinbox_location");
        list.add("com.taozhiyu.fake.location");
        list.add("com.templa.mockloc");
        list.add("com.through.throughlocation");
        list.add("com.tiantian.android.jingling.mock.locate.tool");
        list.add("com.tim.apps.mockgps");
        list.add("com.tistory.maxxgreen.app.virtuallocation");
        list.add("com.tuokebao.multigps");
        list.add("com.tzh.mob");
        list.add("com.virtual.anylocation");
        list.add("com.vitual.location");
        list.add("com.webh5.md39e3fb7f1ee9138ae43d10e38f76d01");
        list.add("com.wechathelper");
        list.add("com.wl.chawei_location");
        list.add("com.wsk.mockgps");
        list.add("com.wstro.virtuallocation");
        list.add("com.wx.mockgps");
        list.add("com.xiaole.virtuallocation");
        list.add("com.xiaoniu.location");
        list.add("com.xiaoya.xndw");
        list.add("com.xunidingwei.newlocation");
        list.add("com.xxykj.editlocation");
        list.add("com.xzj.multiapps");
        list.add("com.yy.xuniweizhi");
        list.add("com.zczm.daka");
        list.add("com.zczm.weix");
        list.add("com.zerowidth.mock");
        list.add("com.zihu.fakeh");
        list.add("dkplugin.kfz.tvg");
        list.add("dkplugin.vkp.svd");
        list.add("dkplugin.jdk.qlk");
        list.add("dkplugin.jvx.axc");
        list.add("dkplugin.ypx.okr");
        list.add("dkplugin.olx.aug");
        list.add("duowan.duokaifenshen.luohe");
        list.add("gentools.fakealllocation");
        list.add("io.xndwofmmtt");
        list.add("io.xndwofxndwZS");
        list.add("io.xudwoftencentmm.addon.arm32");
        list.add("io.xudwoftencentmn");
        list.add("name.caiyao.fakegps");
        list.add("net.anylocation.ultra");
        list.add("om.wechatanywhere");
        list.add("plan3x.emptycityplan.mloc");
        list.add("cn.perfect.clockinl");
        list.add("com.chongzi.lcvip");
        list.add("com.lxzs");
        list.add("com.zui.position.travel");
        return list;
    }

    /**
     * Uses getInstallSourceInfo on API 30 and later, and the older getInstallerPackageName below
     * that. Returns null on any exception or when the platform reports no installer.
     */
    public static String getInstallerPackageName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String pkg = context.getPackageName();
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? packageManager.getInstallSourceInfo(pkg).getInstallingPackageName() : packageManager.getInstallerPackageName(pkg);
        } catch (Exception e) {
             LogEx.w(TAG, e);
            return null;
        }
    }

    /**
     * Serializes this app's own ApplicationInfo to JSON through JsonUtils and checks each path
     * field against the directory it is expected to start with. Every field outside that directory
     * is appended as "key:value|". An empty result means every checked field looked as expected;
     * any exception also yields "".
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getOtherApplicationInfo(Context context) {
        try {
            StringBuilder sb = new StringBuilder();

            // Going through JSON lets the helpers read fields by name with has/optString; fields
            // missing on the running API level are simply skipped.
            JSONObject jsonObject = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));
            // Up to API 22 the data directory must start with "/data/data/" plus the package, and
            // no multi-user rewrite is tried. Later versions expect "/data/user/0/" and accept
            // other user numbers through the pattern.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                getOtherApplicationInfo_CheckIt(sb, jsonObject, "/data/data/",null, "dataDir");
            }
            else {
                getOtherApplicationInfo_CheckIt(sb, jsonObject, "/data/user/0/", Pattern.compile("/data/user/\\d+/"), "dataDir", "credentialProtectedDataDir");
            }
            // Device-protected storage is checked on every version. Where ApplicationInfo has no
            // such field, has() is false and nothing is added.
            getOtherApplicationInfo_CheckIt(sb, jsonObject, "/data/user_de/0/", Pattern.compile("/data/user_de/\\d+/"), "deviceProtectedDataDir");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                //Android 11 (API 30) 起安装目录多了一层随机目录,需要单独比对
                getOtherApplicationInfo_CheckDataAPP_SDK30(sb, jsonObject, "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }
            else {
                // Before API 30 the source and native-library paths must sit under "/data/app/"
                // plus the package. A "/mnt/asec/" prefix is rewritten to "/data/app/" first, so
                // apps on secure external storage pass.
                getOtherApplicationInfo_CheckIt(sb, jsonObject, "/data/app/", Pattern.compile("/mnt/asec/"), "nativeLibraryDir", "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }


            // An empty prefix makes the expected start the bare package name. A process name like
            // "<package>:push" therefore passes, because it starts with it.
            getOtherApplicationInfo_CheckIt(sb, jsonObject, "", null, "processName","taskAffinity", "packageName");
            return sb.toString();
        } catch (Exception e) {
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
            return "";
        }
    }

    /**
     * From API 30 the install path has an extra random directory. A value is accepted when it
     * starts with "/data/app/" plus the package and "-", or when path segment 4 starts with the
     * package and "-". Example: "/data/app/~~ab==/<package>-cd==/base.apk".split("/") gives "",
     * "data", "app", "~~ab==", "<package>-cd==", "base.apk", and index 4 is the package directory.
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder sb, JSONObject jsonObject, String... keys) {
        for (String key : keys) {
            if(jsonObject.has(key)){
                String valueFromEach = jsonObject.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(valueFromEach)){
                    LogEx.e(TAG,"理论上现在写死的要比对的属性都应该能拿到值","key=",key,valueFromEach,jsonObject.toString());
                }else {
                    // split("/") runs twice here; the length check guards the index 4 access for
                    // shorter paths.
                    if (valueFromEach.startsWith("/data/app/com.hisightsoft.haixiaotong-")
                            || (valueFromEach.split("/").length >= 5 && valueFromEach.split("/")[4].startsWith("com.hisightsoft.haixiaotong-"))){
                        //本APP自己的安装目录,目录名带随机字符串结尾
                        continue;
                    }
                    // Blank values were logged as errors above and never reach this append, so
                    // they never count as unexpected.
                    sb.append(key).append(':').append(valueFromEach).append('|');
                }
            }
        }
    }

    /**
     * The expected start is dataDir plus the package name. When a value does not start with it and
     * a pattern is given, the first pattern match is replaced with dataDir and the value is tested
     * again.
     */
    private static void getOtherApplicationInfo_CheckIt(StringBuilder sb, JSONObject jsonObject, @NonNull String dataDir, @Nullable Pattern replacePattern, String... keys){
        final String dataDataDir = TextUtils.valueOfNoNull(dataDir) + "com.hisightsoft.haixiaotong";
        for (String key : keys) {
            if(jsonObject.has(key)){
                String valueFromEach = jsonObject.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(valueFromEach)){
                    LogEx.e(TAG,"理论上现在写死的要比对的属性都应该能拿到值","key=",key,valueFromEach,jsonObject.toString());
                }else {
                    if (!valueFromEach.startsWith(dataDataDir)) {
                        if(replacePattern != null){
                            //可能是系统级分身(多用户)目录
                            String afterReplacedValue = replacePattern.matcher(valueFromEach).replaceFirst(dataDir);
                            if (afterReplacedValue.startsWith(dataDataDir)) {
                                LogEx.w(TAG, "检测到系统级分身路径,已忽略", "key=", key, valueFromEach);
                                continue;
                            }
                        }
                        sb.append(key).append(':').append(valueFromEach).append('|');
                    }
                }
            }
        }
    }

    /**
     * Scans this process's memory map for ".so" files loaded from app, user-data, storage or temp
     * directories. For each one it records the package-like directory name, a tab, the full line
     * and a newline, leaving out this app's own libraries and the system WebView library. Any
     * exception returns its text instead, so failure also gives a non-blank result.
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getProcSelfMapsInfo() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = r.readLine()) != null) {
                if (line.endsWith(".so") && (line.contains("/data/app/") || line.contains("/data/data/") || line.contains("/mnt/asec/") || line.contains("/data/user") || line.contains("/storage/emulated/") || line.contains("/sdcard/") || line.contains("/data/local/tmp"))) {
                    // The name starts just after the leading directory: the offset is 10 for
                    // "/data/app/" (10 characters) and 11 otherwise, which fits "/data/data/".
                    // Example: "/data/app/foo-1/lib/arm/x.so" gives "foo-1". For other matched
                    // prefixes the name is whatever segment falls at that offset.
                    int nameStart = line.indexOf("/") + (line.contains("/data/app/") ? 10 : 11);
                    int nameEnd = line.indexOf("/", nameStart);
                    String name = line.substring(nameStart, nameEnd);
                    // On API 30 and later, a name shaped like "~~…==" is the random install
                    // directory. The real package directory is the next segment, so the name is
                    // re-read starting one character past that slash.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && name.startsWith("~~") && name.endsWith("==")){
                        //Android 11 起包名目录在随机目录下一层
                        nameEnd++;
                        // When no further "/" follows, indexOf returns -1 and substring throws.
                        // The method then returns the exception text.
                        name = line.substring(nameEnd, line.indexOf("/", nameEnd));
                    }
                    // Only the line's prefix name is compared with this app's package, while
                    // WebView is excluded by library file name anywhere in the line.
                    if(!name.startsWith("com.hisightsoft.haixiaotong") && !line.contains("libwebviewchromium.so")) {//排除本APP和系统WebView的so
                        stringBuilder.append(name);
                        stringBuilder.append('\t');
                        stringBuilder.append(line);
                        stringBuilder.append('\n');
                    }
                }
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            // Returns the exception text rather than "". Callers treat any non-blank value as a
            // finding, so a read failure counts as foreign libraries being present.
            return e.toString();
        }
    }

    /**
     * Builds one "|label=value" string from system properties, 0/1 settings, installer, device
     * admins, proxy data, CPU ABI fields and Build constants. checkEnvironment scans it by
     * substring and logs it whole. The settings and admin block sits in its own try, so a failure
     * there drops only the fields not yet appended; the proxy and Build fields are still added
     * afterwards.
     */
    public static String getSystemBuildPropInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable"));
        sb.append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon"));
        sb.append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd"));
        // requireContext is called before the try, so a failure to get a context leaves this
        // method instead of being caught.
        Context context = ActivityTracker.requireContext();
        try{
            ContentResolver contentResolver = context.getContentResolver();
            // The mock-location property is copied as raw text, while the secure setting goes
            // through getSystemBuildPropInfo_getSysSetting and is always 0 or 1.
            sb.append("|allow_mock=").append(SystemPropertiesProxy.get("ro.allow.mock.location")).append("|mock.location=").append(getSystemBuildPropInfo_getSysSetting(contentResolver,Settings.Secure.ALLOW_MOCK_LOCATION));
            sb.append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver,Settings.Global.ADB_ENABLED));
            sb.append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver,"adb_wifi_enabled"));
            sb.append("|开发者模式=").append(getSystemBuildPropInfo_getSysSetting(contentResolver,Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));

            //|安装渠道=com.android.vending
            sb.append("|Installer=").append(getInstallerPackageName(VSfaApplication.getInstance()));
            //|Admins=ComponentInfo{android/com.android.server.devicepolicy.CryptoTestHelper$TestAdminReceiver};
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // getActiveAdmins may return null when no admin is active. The label is still written,
            // with nothing after it.
            List<ComponentName> activeAdminsList = devicePolicyManager.getActiveAdmins();
            sb.append("|Admins=");
            if(activeAdminsList != null && !activeAdminsList.isEmpty()){
                for (ComponentName activeAdmin : activeAdminsList) {
                    sb.append(activeAdmin.toShortString()).append(';');
                }
            }
        } catch (Exception e) {
            LogEx.e(TAG, "开发者模式", e);
        }
        // System-wide proxy properties are written as "host:port", and an empty side stays empty.
        sb.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost")).append(":").append(SystemPropertiesProxy.get("http.proxyPort"));
        // Despite its name, the helper reads the proxy of the active network, whatever its
        // transport.
        getSystemBuildPropInfo_addWiFiProxyInfo(context, sb);
        // These CPU, ABI, fingerprint and SIM fields are where checkEnvironment finds "X86" and
        // "NOT_READY".
        return sb.append("|arch=").append(SystemPropertiesProxy.get("ro.arch"))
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
                .toString();
    }

    /**
     * Runs only on API 23 and later, where getActiveNetwork exists. It writes "|wifi=" when there
     * are no link properties and an empty "|wifi.proxy=" when there is no HTTP proxy. Otherwise it
     * writes host:port, then "@" and the PAC URL if set, then "~" and the exclusion list as JSON
     * when its first entry is non-blank.
     */
    private static void getSystemBuildPropInfo_addWiFiProxyInfo(Context context, StringBuilder sb) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetwork returns null when no network is up, and getLinkProperties then
                // yields null, which is handled on the next line.
                LinkProperties wifiLinkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
                if(wifiLinkProperties == null){
                    //WiFi代理信息=
                    sb.append("|wifi=");
                }else {
                    ProxyInfo wifiHttpProxy = wifiLinkProperties.getHttpProxy();
                    if(wifiHttpProxy == null){
                        //WiFi代理信息=
                        sb.append("|wifi.proxy=");
                    }else {
                        //WiFi代理信息=host:port
                        String host = wifiHttpProxy.getHost();
                        int port = wifiHttpProxy.getPort();
                        sb.append("|wifi.proxy=").append(host).append(":").append(port);

                        //WiFi代理信息=host:port@PAC文件地址
                        Uri pacFileUrl = wifiHttpProxy.getPacFileUrl();
                        if(pacFileUrl != null){
                            sb.append("@").append(pacFileUrl);
                        }

                        //WiFi代理信息=host:port~[排除列表]
                        String[] exclusionList = wifiHttpProxy.getExclusionList();
                        // The first entry is checked because an unset exclusion list can come back
                        // as a single blank entry instead of an empty array.
                        if(exclusionList.length > 0 && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(exclusionList[0])) {
                            sb.append("~").append(JsonUtils.toJson(exclusionList));
                        }
                    }
                }
            } catch (Exception e) {
                LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", e);
            }
        }
    }

    /**
     * Returns 1 only when the setting equals exactly 1, otherwise 0. From API 17 it tries
     * Settings.Global first and falls back to Settings.Secure. Example: ALLOW_MOCK_LOCATION is not
     * in Global, so that lookup throws SettingNotFoundException and the Secure value decides. A
     * stored value of 2 gives 0.
     */
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver contentResolver, String key){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // A Global value other than 1 does not end the search; the Secure table is still
                // read.
                if (1 == Settings.Global.getInt(contentResolver, key)) {
                    return 1;
                }
            } catch (Settings.SettingNotFoundException | SecurityException e) {
                //忽略
            }
        }

        try {
            // A missing Secure setting or a SecurityException falls through to the final 0.
            return 1 == Settings.Secure.getInt(contentResolver, key) ? 1: 0;
        } catch (Settings.SettingNotFoundException | SecurityException e) {
            //忽略
        }
        return 0;
    }

    /**
     * Set only in the upload callback inside checkEnvironment. Once it is true, later unsafe
     * checks in the same process skip building and sending the diagnostic zip.
     */
    private static boolean isHadUploaded= false;

    /**
     * Sends one analytics event, "EID_002_BadAPP", describing a single package.
     */
    public static void reportFakeLocationApp(PackageManager packageManager, PackageInfo packageInfo) {
        Map<String, Object> jsonMap = new HashMap<>();
        // The value is "signature|S or U|package|label". "S" is used when FLAG_SYSTEM is set in
        // the package's ApplicationInfo flags, and "U" otherwise.
        jsonMap.put("FakeLocAppInfo_16467", String.format("%s|%s|%s|%s", VSfaPushManager.getSignatureMd5AndOrg(packageInfo), (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U", packageInfo.packageName, packageInfo.applicationInfo.loadLabel(packageManager)));
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", jsonMap);
    }

    /**
     * Runs only when RandomUtils returns an even value; then a minimum-priority background thread
     * reads one log file. Only the first line that contains either search string is acted on. If
     * that line also contains "ZSTD" the scan stops quietly; otherwise the whole app is finished.
     */
    public static void checkLogForTamperAndExit() {
        try {
            if(RandomUtils.getRandomIntRange(3, 1) % 2 == 0) {
                Thread thread = new Thread(()-> {
                    try {
                        LogEx.i(TAG, "fafeng2");
                        // The log name is the larger of two yyyyMMdd numbers plus ".log": one from
                        // InnerClock and one from the device clock. A device clock set back still
                        // points at the later day's file. The directory is the app-private "log"
                        // directory.
                        File dir = new File(VSfaApplication.getInstance().getDir("log", Context.MODE_PRIVATE), "?###.log".replace("?###.log", String.valueOf(Math.max(Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd")), Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date())))) + ".log"));
                        try (BufferedReader br = new BufferedReader(new FileReader(dir))) {
                            //当天日志中出现任一特征语句(且不含ZSTD)时结束整个APP
                            String key = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi", Base64.NO_WRAP), String.class));
                            // Both search strings are unpacked from embedded Base64 bytes through
                            // ZstdHelper and turned into Strings. valueOfNoNull turns a null
                            // result into text instead of null.
                            String value = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==", Base64.NO_WRAP), String.class));
                            String line = null;
                            // bytes starts as the first search string and is switched to the
                            // second only when the first is absent, so the log shows which one
                            // matched.
                            while ((line = br.readLine()) != null) {
                                String bytes = key;
                                if (line.contains(key) || line.contains(value)) {
                                    if (!line.contains(key)) {
                                        bytes = value;
                                    }
                                    if (line.contains("ZSTD")) {
                                        break;
                                    }
                                    LogEx.i(TAG, "fafeng3", bytes);
                                    // break right after finishWholeApp stops reading, so the app
                                    // is finished at most once per scan.
                                    BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            LogEx.e(TAG, e);
                        }
                    }  catch (Exception e) {
                        LogEx.e(TAG, e);
                    }
                });
                // Minimum priority keeps the file scan from competing with UI work, and any
                // failure is only logged.
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * Runs when num is even and the random value is not a multiple of 4. It reads a snapshot of
     * the default shared preferences through getAll and edits through one editor. matches() tests
     * the whole key.
     */
    public static void resetSuspiciousPreferences(int num) {
        try {
            if (num % 2 == 0 && (RandomUtils.getRandomIntRange(9, 1) % 4 != 0)) {
                SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(VSfaApplication.getInstance());
                Map<String, ?> prefsMap = sharedPreference.getAll();
                SharedPreferences.Editor prefEdit = sharedPreference.edit();
                for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                    // Keys of one character followed by digits, like "x12", are overwritten with
                    // the boolean false, whatever type they held before.
                    if (entry.getKey().matches(".\\d+")) {
                        LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                        prefEdit.putBoolean(entry.getKey(), false);
                    } else if (entry.getKey().matches("(.\\d+)|(.[3,])")) {
                        LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                        prefEdit.putString(entry.getKey(), TextUtils.valueOfNoNull(entry.getValue()) + entry.getKey());
                    }
                }
                // apply() writes every edit in one go, in the background. The snapshot from getAll
                // is not changed by the edits made in the loop.
                prefEdit.apply();
            }
        } catch (Exception e) {
             LogEx.e(TAG, "", e);
        }
    }
}
