/*
 * Checks whether the device and app are in a state the business logic accepts, then either runs a
 * caller's callback or blocks it with a warning dialog. checkSafeEnvironment throttles calls, then
 * runs a background task that gathers signals from EasyProtectorLib, from a text dump of system
 * properties and settings (getSystemBuildPropInfo), from installed packages matched against
 * blacklists, from /proc/self/maps and from the app's own ApplicationInfo paths. Each signal is
 * either always fatal or fatal only when its CM01_LesseeCM switch is on. The callback and the
 * dialog both travel through publishProgress. Static state carries the throttle timestamp and the
 * one-shot diagnostic-upload flag, and the VirtualApkCheckUtil singleton's package list grows on
 * every run. Separate helpers report suspicious apps and react to tampering by reading the day's
 * log or rewriting preferences.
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

//运行环境安全检测:调试/Root/模拟器/分身/虚拟定位/Xposed/签名等
public class AntiFraudChecker
{
    /**
     * Log tag shared by every LogEx call in this class, so all environment-check output can be
     * filtered together.
     */
    private static final String TAG = "AntiFraud";

    /**
     * onOK runs only when the environment is accepted, the call is throttled or switched off, or
     * the test-device file exists. When the device is judged unsafe and blocking is enabled, onOK
     * never runs and the dialog takes over instead.
     */
    public static void checkSafeEnvironment(final Activity activity, final Runnable onOK) {
        // The login screen is matched by its class name. It skips both the throttle and the CM01
        // shortcut below, so a full check always runs there.
        boolean isLoginActivity = activity.getClass().getName().equals(LoginActivity.class.getName());
        if(!isLoginActivity) {
            // elapsedRealtime is monotonic and unaffected by wall-clock changes. The field starts
            // at 0, so the first call sees the whole uptime and is not throttled.
            long elapsedTime = SystemClock.elapsedRealtime() - mLastCheckAsyncTime;
            // A call within 5000 ms of the previous full check's start is skipped and onOK runs at
            // once. Example: last start 100000, now 103000, elapsed 3000, so it is skipped.
            if (elapsedTime < 5000) {
                LogEx.w(TAG,"监测到调用频率过高,直接忽略本次调用!", elapsedTime);
                onOK.run();
                return;
            }
        }
        // This switch is read only from the main server. When it is true, only the login screen
        // pays for the full check.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin") && !isLoginActivity) {
            LogEx.w(TAG, "其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
            onOK.run();
            return;
        }
        LogEx.i(TAG, "检测中", activity.getClass().getSimpleName());
        long startTime = SystemClock.elapsedRealtime();
        // The stamp is taken when the check starts, not when it finishes, so a slow check still
        // blocks repeats for 5 s from its start.
        mLastCheckAsyncTime = startTime;
        // The task shows a progress dialog with this string while it works. mDebugInfo collects
        // "key=value|" fragments that end up in one final log line and in the upload decision.
        new ParallelAsyncTask4CpuWithDialog(activity, TextUtils.getString(R.string.h1309)){
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
            // Collects every signal first, then decides once. Returns false on the safe path and
            // on any exception, and true on every unsafe path, whether or not it blocked.
            @Override
            protected Boolean doInBackground_ProcessIt() {
                try {
                    boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    mDebugInfo.append("isDebug=",isDebug,"|");
                    if(isDebug)
                        LogEx.w(TAG, "isDebug=",isDebug);

                    // Root detection comes from the library. It only counts toward blocking when
                    // the NoRunInUnSafeEnvAndNoRooted switch allows it.
                    boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=",isRoot,"|");
                    if(isRoot)
                        LogEx.w(TAG, "isRoot=",isRoot);

                    // Every later check on this string is a plain substring search on the
                    // "|key=value" segments. Example: a dump containing "|adbd=running|" sets
                    // isAdbdRunning.
                    String systemBuildPropInfo = getSystemBuildPropInfo();
                    mDebugInfo.append("systemBuildPropInfo=", systemBuildPropInfo,"|");

                    boolean isDebug2 = systemBuildPropInfo.contains("debuggable=1");
                    if(isDebug2)
                        LogEx.w(TAG, "isDebug2=",isDebug2);

                    // The "mock.location=" segment is filled by
                    // getSystemBuildPropInfo_getSysSetting, which yields only 0 or 1, so this
                    // match is exact.
                    boolean isMockLocation = systemBuildPropInfo.contains("mock.location=1");
                    if(isMockLocation)
                        LogEx.w(TAG, "isMockLocation=",isMockLocation);

                    boolean isSuDaemonExist = systemBuildPropInfo.contains("su_daemon=running");
                    if(isSuDaemonExist)
                        LogEx.w(TAG, "isSuDaemonRunning=",isSuDaemonExist);

                    boolean isAdbdRunning = systemBuildPropInfo.contains("adbd=running")
                                        || systemBuildPropInfo.contains("ADB=1")
                                        || systemBuildPropInfo.contains("WIFI_ADB=1")
                                        ;
                    if(isAdbdRunning)
                        LogEx.w(TAG, "isAdbRunning=",isAdbdRunning);

                    // This key text is the literal label written into the dump by
                    // getSystemBuildPropInfo, so the two must stay identical.
                    boolean isDevModeEnable = systemBuildPropInfo.contains("开发者模式=1");
                    if(isDevModeEnable)
                        LogEx.w(TAG, "isDevMode=",isDevModeEnable);

                    // The whole dump is upper-cased and searched, so an "x86" inside any field
                    // (ABI lists, fingerprint, description) sets this flag, not only the arch
                    // field.
                    boolean isEmulator1 = systemBuildPropInfo.toUpperCase().contains("X86");
                    if(isEmulator1)
                        LogEx.w(TAG, "检测到X86标识!大概率是模拟器!");

                    // This token comes from the gsm.sim.state property appended to the dump.
                    boolean isEmulator2 = systemBuildPropInfo.contains("NOT_READY");
                    if(isEmulator2)
                        LogEx.w(TAG, "居然没有SIM卡?应该是模拟器吧?");

                    // The lambda receives the library's textual report. Newlines become spaces, "
                    // = " becomes "=" and "Test start " is dropped, so it fits on one debug
                    // segment.
                    boolean isEmulator3 = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance()
                            , ws -> mDebugInfo.append("findEmulator=",ws.replaceAll("[\r\n]+"," ").replace(" = ","=").replace("Test start ",""),"|"));
                    mDebugInfo.append("findEmulatorResult=",isEmulator3,"|");
                    if(isEmulator3)
                        LogEx.w(TAG, "findEmulator=", isEmulator3);

                    // The singleton's list is extended from three sources on every run: the push
                    // whitelist class, the fake-location package blacklist and a server list.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));
                    //去重
                    HashSet<String> uniqueVirtualPkgs = new HashSet<>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                    // Repeated runs re-add the same names. Copying through a HashSet and refilling
                    // removes duplicates but does not keep the original order.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(uniqueVirtualPkgs);

                    // A fixed prefix plus the current process name is passed to the library. A
                    // non-blank result names the detected container, and a blank result means
                    // none.
                    String checkIsRunningInVirtualApk = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(),
                            "JLBCheXiaoAiBaiDuNoAiSR"+ SecurityCheckUtil.getSingleInstance().getCurrentProcessName()
                            ,null);
                    mDebugInfo.append("inVirtualApkType=",checkIsRunningInVirtualApk,"|");
                    boolean isInVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(checkIsRunningInVirtualApk);
                    if(isInVirtualApk)
                        LogEx.w(TAG, "inVirtualApkType=", checkIsRunningInVirtualApk);

                    // These two are filled by the loop below. virtualApkName ends up as the label
                    // of the last installed listed package and is shown in the dialog.
                    boolean isHadVirtualApkInstall = false;
                    PackageManager packageManager = VSfaApplication.getInstance().getPackageManager();
                    String virtualApkName = "";

                    // Lists apps tied to mock location. Only a non-blank result triggers the
                    // keyword blacklist check, because the && stops the call otherwise.
                    String mockLocationAppList = getMockLocationAppList(packageManager);
                    boolean isHadFakeLocationApp = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mockLocationAppList);
                    if(isHadFakeLocationApp)
                        LogEx.w(TAG, "isHadFakeLocationAppInstalled=", mockLocationAppList);
                    boolean isHadFakeLocationAppInstalledAndInBlackList = isHadFakeLocationApp
                            && checkIsHadFakeLocationAppInstalledAndInBlackList1(mockLocationAppList);


                    // Walks the deduplicated package list. getApplicationInfo throws
                    // NameNotFoundException for packages that are not installed, so only installed
                    // ones reach the second try.
                    for(String virtualApk:VirtualApkCheckUtil.getSingleInstance().virtualPkgs){
                        CharSequence label;
                        try {
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(virtualApk, 128);
                            label = applicationInfo.loadLabel(packageManager);
                        } catch (PackageManager.NameNotFoundException e) {
                            continue;
                        } catch (Exception e) {
                            LogEx.e(TAG, "virtualPkgs", e);
                            continue;
                        }
                        // Any installed listed package sets isHadVirtualApkInstall, whether or not
                        // the current process runs inside it.
                        try {
                            LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk="
                                    , isInVirtualApk, virtualApk, label);
                            mDebugInfo.append("isHadVirtualApkInstall=",true,"|","黑名单APP=",label,":", virtualApk,"|");

                            isHadVirtualApkInstall = true;
                            virtualApkName = TextUtils.valueOfNoNull(label);
                            // A package missing from the mock-location scan is re-checked here. If
                            // its requested permissions include ACCESS_MOCK_LOCATION, the
                            // fake-location flag is raised after all.
                            if(!isHadFakeLocationApp) {
                                String[] requestedPermissions = packageManager.getPackageInfo(virtualApk, 4096).requestedPermissions;
                                if (requestedPermissions != null && requestedPermissions.length > 0) {
                                    for (String p : requestedPermissions) {
                                        if ("android.permission.ACCESS_MOCK_LOCATION".equalsIgnoreCase(p)) {
                                            isHadFakeLocationApp = true;
                                            mDebugInfo.append("!复检到虚拟定位权限!", "|");
                                            break;
                                        }
                                    }
                                }
                            }
                            // This is an exact package-name blacklist test. It stops once any
                            // earlier test has already set the flag.
                            if(!isHadFakeLocationAppInstalledAndInBlackList)
                                isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList2(virtualApk, label);
                        } catch (PackageManager.NameNotFoundException e) {
                        } catch (Exception e) {
                            LogEx.e(TAG, "virtualPkgs", e);
                        }
                    }

                    //分身的防抓包判断
                    String procSelfMaps = getProcessMapsSoInfo();
                    // getProcessMapsSoInfo returns only native libraries loaded from other
                    // packages' directories, so any non-blank text means foreign code is mapped
                    // into this process.
                    boolean isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(procSelfMaps);
                    mDebugInfo.append("isHadOtherAppSoInfo=",isHadOtherAppSoInfo,"|","procSelfMaps=",procSelfMaps,"|");
                    if(isHadOtherAppSoInfo)
                        LogEx.e(TAG, "HadOtherAppSoInfo=", procSelfMaps);

                    // Lists fields of this app's own ApplicationInfo whose paths or names do not
                    // match the expected package. Non-blank text means the app is running from an
                    // unexpected location.
                    String otherApplicationInfo = getOtherAppDataInfo(activity);
                    boolean isOtherAppDataInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherApplicationInfo);
                    boolean isHadVirtualApkInstallButIsBlackList = false;
                    String otherAppName = "";
                    // The first listed package name found anywhere inside that path text is
                    // recorded. Example: a dataDir under a listed container's directory sets the
                    // flag with that name.
                    for(String virtualApk:VirtualApkCheckUtil.getSingleInstance().virtualPkgs){
                        if(otherApplicationInfo.contains(virtualApk)){
                            isHadVirtualApkInstallButIsBlackList = true;
                            otherAppName = virtualApk;
                            break;
                        }
                    }
                    mDebugInfo.append("isHadOtherAppInfo=",isOtherAppDataInfo,"|"
                            ,"IsBlackApp=",isHadVirtualApkInstallButIsBlackList,"=",otherAppName,"|"
                            ,"otherApplicationInfo=",otherApplicationInfo,"|");
                    if(isOtherAppDataInfo)
                        LogEx.e(TAG, "otherApplicationInfo=", otherApplicationInfo, "isHadOtherAppSoInfo=", isHadOtherAppSoInfo);
                    boolean isHadVirtualApkInstallButIsTheNewBlackList = false;
                    // The "/virtual/" path marker is a separate flag, checked only when no listed
                    // package name matched.
                    if(!isHadVirtualApkInstallButIsBlackList && otherApplicationInfo.contains("/virtual/")){
                        isHadVirtualApkInstallButIsTheNewBlackList = true;
                        mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=",otherApplicationInfo,"|");
                    }

                    boolean isXposedExist = EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=",isXposedExist,"|");
                    if(isXposedExist)
                        LogEx.w(TAG, "isXposedExist=",isXposedExist);

                    // The signing data from the library is hashed with Utils.computeMd5 and
                    // compared with a fixed hex digest. Any other value counts as a mismatch.
                    boolean isSignatureNoMatched = !"81F854E925D27F63E3F8F0F91D2C12B5"
                            .equals(Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance())));
                    mDebugInfo.append("isSignatureNoMatched=",isSignatureNoMatched,"|");
                    if(isSignatureNoMatched)
                        LogEx.w(TAG, "isSignatureNoMatched=",isSignatureNoMatched);

                    // The upload condition uses a fixed subset of flags and ignores the CM01
                    // switches. Emulator, ADB, su-daemon and fake-location flags never trigger it.
                    if((isDebug || isDebug2 || isMockLocation || isRoot || isDevModeEnable //设备的骚操作判断
                            || isInVirtualApk //分身软件的检测
                            || isHadOtherAppSoInfo || isOtherAppDataInfo || isHadVirtualApkInstallButIsBlackList //分身的防抓包判断
                            || isHadVirtualApkInstallButIsTheNewBlackList //分身的防抓包判断的新版本
                            || isXposedExist //xposed正在运行
                            || isSignatureNoMatched //签名不匹配
                    ) && !isHadUploaded
                    ){
                        try {
                            // The zip of diagnostics is built asynchronously in the cache
                            // directory. isHadUploaded becomes true only inside the completion
                            // callback, after UploadData has been called.
                            VSfaPushManager.getZipFileAsync(mContext, true, false, true, mContext.getCacheDir(), (zipFile)->
                            {
                                VSfaPushManager.UploadData(zipFile, null, new JsonObject());
                                isHadUploaded = true;
                            });
                        } catch (Exception e) {
                            LogEx.e(TAG, e);
                        }
                    }

                    // Debug, build-debuggable, mock-location, Xposed and signature flags are
                    // always fatal. Every other flag counts only when its CM01 key, read from the
                    // second server first and then the main server, yields true. Example: root
                    // found while NoRunInUnSafeEnvAndNoRooted yields false does not mark the
                    // device unsafe on its own.
                    boolean isSafeEnvironment = true;
                    if(isDebug || isDebug2 || isMockLocation
                            || ((isRoot || isSuDaemonExist) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted",false))
                            || (isDevModeEnable && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode",true))
                            || (isAdbdRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning",false))
                            || (isEmulator3 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator",true))
                            || (isInVirtualApk && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk",false))
                            || (isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall",false))
                            || (isHadOtherAppSoInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo",true))
                            || (isOtherAppDataInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo",false))
                            || (isHadVirtualApkInstallButIsBlackList && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo",true))
                            || (isHadVirtualApkInstallButIsTheNewBlackList && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo",true))
                            || (isEmulator1 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86",true))
                            || (isEmulator2 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM",false))
                            || (isHadFakeLocationApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp",false))
                            || (isHadFakeLocationAppInstalledAndInBlackList && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp",true))
                            || isXposedExist || isSignatureNoMatched
                    ){
                        isSafeEnvironment = false;
                    }
                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_THE_HACKER";
                    // The safe path logs at info level, hands onOK to publishProgress and returns
                    // false.
                    if(isSafeEnvironment){
                        LogEx.i(TAG, "检测耗时=",SystemClock.elapsedRealtime() - startTime,"检测结果=",!isSafeEnvironment, mDebugInfo);
                        publishProgress(onOK);
                        return false;
                    }else if(!CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB) && !CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted")){
                        LogEx.d(TAG, "检测耗时=",SystemClock.elapsedRealtime() - startTime,"检测结果=",!isSafeEnvironment, mDebugInfo);
                        publishProgress(onOK);
                        return true;
                    }

                    LogEx.w(TAG, "检测耗时=",SystemClock.elapsedRealtime() - startTime,"检测结果=",!isSafeEnvironment, mDebugInfo);

                    // No dialog is shown and onOK is not run when the activity is finishing or
                    // destroyed. isDestroyed exists only from API 17, hence the version guard.
                    if (activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
                        LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                        return true;
                    }

                    // A file with this fixed name at the root of external storage marks a test
                    // device, and the check lets onOK run even though the environment is unsafe.
                    File fTestFlagFile = new File(Environment.getExternalStorageDirectory(),"!Ye6c692e7f873135fddf602c60f64a3ec6");
                    if(fTestFlagFile.exists()){
                        LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                        publishProgress(onOK);
                        return true;
                    }

                    // The message starts with a localized tip and falls back to the string
                    // resource. It then adds an uninstall line naming the detected package label,
                    // and a dev-mode line, each only when it applies.
                    final StringBuilder strNoRunInTheUnSafeEnvAlertInfo = new StringBuilder();
                    strNoRunInTheUnSafeEnvAlertInfo.append(VSfaI18N.getResText("NoRunInUnSafeEnvTips", TextUtils.getString(R.string.h1268)));
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(virtualApkName)){
                        strNoRunInTheUnSafeEnvAlertInfo.append("\n\n");
                        strNoRunInTheUnSafeEnvAlertInfo.append(TextUtils.getString(R.string.info_need_uninstall));
                        strNoRunInTheUnSafeEnvAlertInfo.append(virtualApkName);
                        strNoRunInTheUnSafeEnvAlertInfo.append("\n");
                    }
                    if(isDevModeEnable){
                        strNoRunInTheUnSafeEnvAlertInfo.append("\n\n");
                        strNoRunInTheUnSafeEnvAlertInfo.append(TextUtils.getString(R.string.info_need_close_dev_mode));
                        strNoRunInTheUnSafeEnvAlertInfo.append("\n");
                    }

                    LogEx.w(TAG, "弹窗提示=", strNoRunInTheUnSafeEnvAlertInfo);
                    // This fallback closes the app if no button is pressed. It is posted on the
                    // decor view, and both buttons remove it before doing anything else.
                    final Runnable safeCloseRunnable = () -> {
                        LogEx.e(TAG, "检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                        WebApiLogout.closeNow(activity);
                    };
                    // The dialog is built inside a Runnable handed to publishProgress, in the same
                    // way onOK is delivered on the other paths.
                    publishProgress((Runnable)()-> {
                        // The timeout is 1000 * 60 = 60000 ms after the dialog is queued.
                        activity.getWindow().getDecorView().postDelayed(safeCloseRunnable, 1000 * 60);
                        // The dialog is not cancelable. If it is cancelled anyway, the listener
                        // closes the app the same way the timeout does.
                        MessageUtils.showDialogSafely(new AlertDialog.Builder(activity)
                                .setTitle(TextUtils.getString(R.string.j1027))
                                .setMessage(strNoRunInTheUnSafeEnvAlertInfo)
                                .setCancelable(false)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        LogEx.e(TAG, "检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!");
                                        WebApiLogout.closeNow(activity);
                                    }
                                })
                                .setNegativeButton(isDevModeEnable ? TextUtils.getString(R.string.label_close_dev_mode) : null, isDevModeEnable ? new OnNoRepeatDialogClickListener() {
                                    @Override
                                    protected void onClickEx(DialogInterface dialog, int which) {
                                        LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者", activity.getWindow().getDecorView().removeCallbacks(safeCloseRunnable));
                                        openDeveloperSettings(activity);
                                        WebApiLogout.executGetCancel(activity, true);
                                    }
                                } : null)
                                .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定", activity.getWindow().getDecorView().removeCallbacks(safeCloseRunnable));
                                        WebApiLogout.executGetCancel(activity, true);
                                    }
                                })
                                .create());
                    });
                    // The dialog has been queued. The result stays true, and onOK is deliberately
                    // not passed on from here.
                    return true;
                }catch (Exception e){
                    // Any failure during the checks is logged and returns false without running
                    // onOK or showing a dialog.
                    LogEx.e(TAG, e);
                    return false;
                }
            }
        }.execute();
    }

    /**
     * Builds one text from two sources. First, lines of VSfaPushManager.getAppList that contain
     * the mock-location marker, each followed by a backtick. Second, packages holding
     * ACCESS_MOCK_LOCATION that getSignatureMd5AndExcludeWhiteList accepts; that helper writes
     * into the same builder and is followed by "^". Because the return sits outside the try, a
     * failure midway returns whatever was gathered so far.
     */
    @NonNull
    public static String getMockLocationAppList(PackageManager packageManager) {
        StringBuilder list = new StringBuilder();
        try{
            String appList = VSfaPushManager.getAppList();
            //noinspection ConstantConditions
            for(String app:appList.split("\n")) {
                if (app.contains("模拟定位"))
                    list.append(app).append("`");
            }
            List<PackageInfo> mockLocationPackages;
            // The permission query needs a PackageInfoFlags object from API 33 and plain int flags
            // from API 18 to 32. Below 18 only the app-list text source contributes.
            if (Build.VERSION.SDK_INT >= 33) {
                mockLocationPackages = packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"},
                        PackageManager.PackageInfoFlags.of(134221824L));
            } else if (Build.VERSION.SDK_INT >= 28) {
                mockLocationPackages = packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"},
                        134221824);
            } else if (Build.VERSION.SDK_INT >= 18) {
                mockLocationPackages = packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"},
                        4160);
            } else {
                mockLocationPackages = new ArrayList<>();
            }
            // Each package holding the permission goes through the helper, which receives the
            // shared builder and reports whether it added an entry.
            for (PackageInfo packageInfo : mockLocationPackages) {
                if (VSfaPushManager.getSignatureMd5AndExcludeWhiteList(packageManager, packageInfo, list))
                    list.append("^");
            }
            if (list.length() > 0)
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", list);
        }catch (Exception e){
            LogEx.e(TAG, "获取具有敏感权限的APP", e);
        }
        return list.toString();
    }

    /**
     * Lower-cases the list, strips the "|模拟定位!" marker the app-list source adds, then
     * substring-searches for each keyword and blacklisted package name. Example:
     * "com.abc.mockmap`" contains "mock", so it returns true.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList1(String mockLocationAppList) {
        mockLocationAppList = mockLocationAppList.toLowerCase(Locale.ROOT).replace("|模拟定位!","");
        List<String> blackKeyWordList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList();
        blackKeyWordList.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
        for(String t:blackKeyWordList){
            // Blank entries, which may come from the server list, are skipped because contains("")
            // is true for every string and would match every list.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(t))
                continue;
            if(mockLocationAppList.contains(t)) {
                LogEx.w(TAG, "检测到安装了黑名单模拟位置的APP=", mockLocationAppList, "命中关键字=", t);
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive membership of the package name in the package blacklist. The label is
     * used only in the log line.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList2(String virtualApkPkg, CharSequence label) {
        List<String> blackList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList();
        if(blackList.contains(virtualApkPkg)){
            LogEx.w(TAG, "检测到包名是模拟位置黑名单APP=", virtualApkPkg, label);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Built fresh on every call, so the caller's addAll of package names never grows a shared
     * list. The fixed keywords come first, then the server-supplied ones.
     */
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList() {
        List<String> list = new ArrayList<>();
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
        list.addAll(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList"));
        return list;
    }

    //region AndroidManifest.xml中拥有“android.permission.ACCESS_MOCK_LOCATION”权限的包
    @NonNull
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList() {
        // Server-supplied names come first, then the fixed names. A new list is returned on every
        // call, and duplicates between the two parts are not removed here.
        List<String> list = new ArrayList<>(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackPackageList"));
        list.add("com.paint.dwjl");
        list.add("com.paint.yssh");
        list.add("com.theappninjas.fakegpsjoystick");
        list.add("com.sdfsad.a123sdfaaa");
        list.add("com.droi.adocker.prp.addon.arm64");
        list.add("com.droi.adocker.pro");
        list.add("io.xudwoftencentmm");
        list.add("com.alibaba.dingtalk.focus");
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
    //endregion

    private static boolean isHadUploaded = false;

    /**
     * Holds the elapsedRealtime of the last full check's start. It is 0 until the first one, and
     * the login screen also updates it.
     */
    private static long mLastCheckAsyncTime;
    /**
     * Returns the package that installed this app. API 30 and above use getInstallSourceInfo,
     * older versions use the older PackageManager call, and any exception returns null. The dump
     * shows the result as "Installer=".
     */
    public static String getInstallerPackageName(Context context){
        try {
            final PackageManager pm = context.getPackageManager();
            final String appPackName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//安卓11及以上
                return pm.getInstallSourceInfo(appPackName).getInstallingPackageName();
            } else {
                return pm.getInstallerPackageName(appPackName);
            }
        } catch (Exception e) {
            LogEx.w(TAG, e);
        }
        return null;
    }
    //region 防抓包判断分身和其它APP的封禁目录API
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getOtherAppDataInfo(Context context) {
        // Serializes this app's own ApplicationInfo to JSON so fields can be read by name. Each
        // checked field whose value does not start with the expected location is added as
        // "key:value|". An empty result means every path looks like the app's own, and any
        // exception also yields "".
        try {
            StringBuilder info = new StringBuilder();
            JSONObject applicationInfo = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));
            // Up to API 22 only dataDir under /data/data/ is checked. Later versions accept any
            // user number: "/data/user/10/<pkg>" is rewritten to "/data/user/0/<pkg>" and then
            // passes.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {//安卓5.1及以下
                getOtherApplicationInfo_CheckIt(info, applicationInfo, "/data/data/", null,"dataDir");
            }else{
                getOtherApplicationInfo_CheckIt(info, applicationInfo, "/data/user/0/",Pattern.compile("/data/user/\\d+/"),"dataDir", "credentialProtectedDataDir");
            }
            getOtherApplicationInfo_CheckIt(info, applicationInfo, "/data/user_de/0/",Pattern.compile("/data/user_de/\\d+/"),"deviceProtectedDataDir");

            // From API 30 install paths sit in randomized folders, so a separate helper compares a
            // path segment instead of a plain prefix.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//安卓11及以上
                getOtherApplicationInfo_CheckDataAPP_SDK30(info, applicationInfo, "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }else{
                getOtherApplicationInfo_CheckIt(info, applicationInfo, "/data/app/", Pattern.compile("/mnt/asec/"),"nativeLibraryDir","publicSourceDir","scanPublicSourceDir","scanSourceDir","sourceDir");
            }

            // An empty prefix makes the expected start the package name itself, so processName,
            // taskAffinity and packageName must begin with it.
            getOtherApplicationInfo_CheckIt(info, applicationInfo, "", null, "processName", "taskAffinity", "packageName");

            return info.toString();
        }catch (Exception e){
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
        }
        return "";
    }
    /**
     * A key missing from the JSON is skipped, and a blank value is logged but not reported. A
     * value passes if it starts with the direct install path, or if its fifth "/"-separated
     * segment starts with the package name followed by "-". Example:
     * "/data/app/~~a==/pkg-b==/base.apk" splits into "", "data", "app", "~~a==", "pkg-b==",
     * "base.apk", and index 4 is checked.
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder otherAppInfo, JSONObject applicationInfo, String... values)
    {
        for(String key:values) {
            if (applicationInfo.has(key)) {
                String value = applicationInfo.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, value, applicationInfo.toString());
                } else if (!value.startsWith("/data/app/com.example.fieldsales-")){
                    //例如: /data/app/~~<随机串>==/<包名>-<随机串>==/base.apk
                    String[] packagePath = value.split("/",0);
                    if(packagePath.length < 5 || !packagePath[4].startsWith("com.example.fieldsales-")){
                        otherAppInfo.append(key).append(':').append(value).append('|');
                    }
                }
            }
        }
    }
    /**
     * The expected prefix is targetValuePrefix plus the package name. A value that fails the test
     * is rewritten by replacing the first pattern match with targetValuePrefix and tested again.
     * Example: "/mnt/asec/<pkg>-1/base.apk" becomes "/data/app/<pkg>-1/base.apk" and is ignored.
     */
    private static void getOtherApplicationInfo_CheckIt(StringBuilder otherAppInfo, JSONObject applicationInfo, @NonNull String targetValuePrefix, @Nullable Pattern sourceValuePattern, String... values)
    {
        String myAppPathPrefix = TextUtils.valueOfNoNull(targetValuePrefix)+"com.example.fieldsales";
        for(String key: values)
        {
            if (applicationInfo.has(key)) {
                String value = applicationInfo.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, value, applicationInfo.toString());
                } else if (!value.startsWith(myAppPathPrefix)) {
                    if (sourceValuePattern != null && sourceValuePattern.matcher(value).replaceFirst(targetValuePrefix).startsWith(myAppPathPrefix)) {
                        LogEx.w(TAG, "检测到系统级分身路径,已忽略", "key=", key, value);
                    } else {
                        otherAppInfo.append(key).append(':').append(value).append('|');
                    }
                }
            }
        }
    }
    //endregion

    //region 读取进程加载的so文件来判断是否存在分身APP
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getProcessMapsSoInfo() {
        // Reads this process's memory map. It keeps only .so lines under app, user-data,
        // external-storage or /data/local/tmp directories, and outputs "name\tline\n" for each one
        // whose folder is not this app's own. Any exception returns its text, which is non-blank,
        // so a read failure is treated like foreign code.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            StringBuilder otherSoInfo = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                //<install_location>/lib/<abi_short_name>/<lib_name>
                if(!(line.endsWith(".so") && (line.contains("/data/app/")||line.contains("/data/data/")||line.contains("/mnt/asec/")||line.contains("/data/user")||line.contains("/storage/emulated/")||line.contains("/sdcard/") || line.contains("/data/local/tmp")))) {
                    continue;
                }
                //+10是为了去掉“/data/app/”前缀目录,其它前缀则+11
                int packageNameStartIndex = line.indexOf("/") + (line.contains("/data/app/") ? 10 : 11);
                // The start offset counts from the first '/' in the line, the start of the path.
                // "/data/app/" is 10 characters long and the other prefixes are treated as 11. The
                // name ends at the next '/'.
                int packageNameEndIndex = line.indexOf("/", packageNameStartIndex);
                String packageName = line.substring(packageNameStartIndex, packageNameEndIndex);
                // On API 30 and above the first folder may be a "~~...==" random folder. The real
                // "<pkg>-<suffix>" folder is then the next segment, for example
                // "/data/app/~~x==/pkg-1/lib/arm64/libz.so" gives "pkg-1".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && packageName.startsWith("~~") && packageName.endsWith("==")) {
                    packageNameStartIndex = packageNameEndIndex+1;
                    packageNameEndIndex = line.indexOf("/", packageNameStartIndex);
                    packageName = line.substring(packageNameStartIndex, packageNameEndIndex);
                }
                // This app's own libraries and the WebView library are expected in the map and are
                // not reported.
                if (packageName.startsWith("com.example.fieldsales") ||line.contains("libwebviewchromium.so")) {
                    continue;
                }
                otherSoInfo.append(packageName).append('\t').append(line).append('\n');
            }
            return otherSoInfo.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }
    //endregion

    public static String getSystemBuildPropInfo(){
        // Produces the "|key=value" dump that checkSafeEnvironment searches with substrings. Key
        // labels here must match the tokens searched there.
        StringBuilder builder = new StringBuilder();
        builder.append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable"));
        builder.append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon"));
        builder.append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd"));
        // requireContext comes from ActivityTracker. The settings block sits in its own try, so a
        // failure there drops only those fields and the rest of the dump is still built.
        Context context = ActivityTracker.requireContext();
        try {
            ContentResolver contentResolver = context.getContentResolver();
            builder.append("|allow_mock=").append(SystemPropertiesProxy.get("ro.allow.mock.location")).append("|mock.location=");
            // Each setting is appended as 0 or 1, which is what makes tokens like
            // "mock.location=1" and "ADB=1" exact.
            builder.append(getSystemBuildPropInfo_getSysSetting(contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION));
            builder.append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, Settings.Global.ADB_ENABLED));
            builder.append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, "adb_wifi_enabled"));
            builder.append("|开发者模式=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
            builder.append("|Installer=").append(getInstallerPackageName(VSfaApplication.getInstance()));
            // Active device-admin components are listed as short names separated by ';'. A null or
            // empty list leaves "Admins=" with nothing after it.
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
            builder.append("|Admins=");
            if(activeAdmins != null && !activeAdmins.isEmpty()){
                for(ComponentName componentName: activeAdmins){
                    builder.append(componentName.toShortString()).append(';');
                }
            }
        }catch (Exception e){
            LogEx.e(TAG, "开发者模式", e);
        }

        // The global HTTP proxy comes from system properties, and the Wi-Fi proxy from the active
        // network's link properties follows it.
        builder.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost")).append(":").append(SystemPropertiesProxy.get("http.proxyPort"));
        getSystemBuildPropInfo_addWiFiProxyInfo(context, builder);
        // The architecture, ABI and x86 VM properties below feed the "X86" emulator search in
        // checkSafeEnvironment.
        builder.append("|arch=").append(SystemPropertiesProxy.get("ro.arch"));
        builder.append("|variant=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.variant"));
        builder.append("|features=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.features"));
        builder.append("|arm=").append(SystemPropertiesProxy.get("ro.dalvik.vm.isa.arm"));
        builder.append("|CPU_ABI=").append(Build.CPU_ABI);
        builder.append("|CPU_ABI2=").append(Build.CPU_ABI2);
        builder.append("|abilist=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist"));
        builder.append("|abilist32=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist32")).append("|abilist64=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist64"));
        builder.append("|description=").append(SystemPropertiesProxy.get("ro.build.description"));
        builder.append("|fgp1=").append(Build.FINGERPRINT);
        builder.append("|fgp2=").append(SystemPropertiesProxy.get("ro.bootimage.build.fingerprint"));
        builder.append("|characteristics=").append(SystemPropertiesProxy.get("ro.build.characteristics"));
        builder.append("|BOOTLOADER=").append(Build.BOOTLOADER);
        builder.append("|bootmode=").append(SystemPropertiesProxy.get("ro.bootmode"));
        builder.append("|gsm.sim.state=").append(SystemPropertiesProxy.get("gsm.sim.state"));
        builder.append("|gsm.network.type=").append(SystemPropertiesProxy.get("gsm.network.type"));
        builder.append("|ID=").append(Build.ID);
        builder.append("|serialno=").append(SystemPropertiesProxy.get("ro.boot.serialno"));
        builder.append("|net.hostname=").append(SystemPropertiesProxy.get("net.hostname"));
        builder.append("|net.bt.name=").append(SystemPropertiesProxy.get("net.bt.name"));
        builder.append("|DISPLAY=").append(Build.DISPLAY);
        builder.append("|PRODUCT=").append(Build.PRODUCT);
        builder.append("|DEVICE=").append(Build.DEVICE);
        builder.append("|BOARD=").append(Build.BOARD);
        builder.append("|MANUFACTURER=").append(Build.MANUFACTURER);
        builder.append("|BRAND=").append(Build.BRAND);
        builder.append("|MODEL=").append(Build.MODEL);
        //noinspection deprecation
        builder.append("|RADIO=").append(Build.RADIO);
        builder.append("|HARDWARE=").append(Build.HARDWARE);
        builder.append("|TYPE=").append(Build.TYPE);
        builder.append("|TAGS=").append(Build.TAGS);
        builder.append("|USER=").append(Build.USER);

        builder.append("|HOST=").append(Build.HOST);
        return builder.toString();
    }
    //region 检测抓包方式连接wifi的代理配置
    private static void getSystemBuildPropInfo_addWiFiProxyInfo(Context context, StringBuilder builder) {
        // Below API 23 getActiveNetwork is unavailable, so nothing is appended at all.
        if (Build.VERSION.SDK_INT < 23) {
            //暂不处理6.0以下的被抓包连接的检测
            return;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
            // With no active link, only an empty "|wifi=" segment is written, so readers of the
            // dump can tell this case from "no proxy".
            if (linkProperties == null) {
                builder.append("|wifi=");
                return;
            }
            ProxyInfo proxyInfo = linkProperties.getHttpProxy();
            // No configured proxy writes an empty "|wifi.proxy=" segment.
            if (proxyInfo == null){
                builder.append("|wifi.proxy=");
                return;
            }
            String proxyHost = proxyInfo.getHost();
            int proxyPort = proxyInfo.getPort();
            builder.append("|wifi.proxy=").append(proxyHost).append(":").append(proxyPort);
            Uri pacFileUrl = proxyInfo.getPacFileUrl();
            if (pacFileUrl != null){
                builder.append("@").append(pacFileUrl);
            }
            String[] exclusionList = proxyInfo.getExclusionList();
            // The exclusion list is appended as JSON after "~", but only when its first entry is
            // non-blank.
            if (exclusionList.length > 0 && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(exclusionList[0])){
                builder.append("~").append(JsonUtils.toJson(exclusionList));
            }
        } catch (Exception e) {
            LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", e);
        }
    }
    //endregion

    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver cr, String name) {
        // Returns 1 only when the setting equals 1 in Settings.Global, available from API 17, or
        // in Settings.Secure. Missing settings and SecurityException both fall through, and the
        // result is 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            try{
                if (Settings.Global.getInt(cr, name) == 1)
                    return 1;
            } catch (Settings.SettingNotFoundException | SecurityException ignored) {
            }
        }
        try{
            // The Secure table is always tried as well, because some names, such as
            // ALLOW_MOCK_LOCATION, live there rather than in Global.
            if (Settings.Secure.getInt(cr, name) == 1)
                return 1;
        } catch (Settings.SettingNotFoundException | SecurityException ignored) {
        }
        return 0;
    }
    
    /**
     * Tries the developer settings screen first. If no activity handles it, it opens the main
     * settings with a toast that explains how to reach the option, and any further failure shows a
     * final toast.
     */
    public static void openDeveloperSettings(final Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                Toast.makeText(context, "请前往：设置 → 关于手机 → 连续点击「版本号」", Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                Toast.makeText(context, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends one analytics event. Its value is "signature|S or U|package|label", where S means
     * FLAG_SYSTEM is set.
     */
    public static void reportFakeLocationApp(PackageManager pm, PackageInfo packageInfo) {
        Map<String, Object> reportMap = new HashMap<>();
        reportMap.put("FakeLocAppInfo_16467",
                String.format("%s|%s|%s|%s",
                        VSfaPushManager.getSignatureMd5AndOrg(packageInfo),
                        (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U",/*是否是系统APP或非系统APP*/
                        packageInfo.packageName,
                        packageInfo.applicationInfo.loadLabel(pm))
        );
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", reportMap);
    }

    /**
     * Runs on a random subset of calls. Odd draws from RandomUtils return immediately, and even
     * ones start a background thread.
     */
    public static void checkLogAndFinishIfTampered(){
        try{
            int value = RandomUtils.getRandomIntRange(3, 1);
            if(value % 2 != 0)
                return;
            // The thread runs at minimum priority, so the log scan competes as little as possible
            // with UI work.
            final Thread thread = new Thread(()->{
                try {
                    LogEx.i(TAG, "fafeng2");
                    // The log file name is the larger of InnerClock's date and the device date as
                    // yyyyMMdd plus ".log", so a device clock set backwards still picks the newer
                    // day's file.
                    String fileName = String.valueOf(Math.max(Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd")),Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd",new Date()))))+".log";
                    //noinspection ConstantConditions
                    try (
                            BufferedReader reader = new BufferedReader(new FileReader(new File(VSfaApplication.getInstance().getDir("log", Context.MODE_PRIVATE), fileName)))) {
                        // Two search tokens are decompressed from embedded data through
                        // ZstdHelper, and valueOfNoNull turns a null result into a non-null
                        // string.
                        String token = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi",Base64.NO_WRAP), String.class));
                        String tokenAntiFraud = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext()
                                ,Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==",Base64.NO_WRAP), String.class));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Only lines containing either token matter. The first such line
                            // decides the outcome, and a missing file ends in the catch below.
                            if(!(line.contains(token) || line.contains(tokenAntiFraud)))
                                continue;
                            // A matching line that also contains "ZSTD" ends the scan without any
                            // action.
                            if(line.contains("ZSTD"))
                                break;
                            LogEx.i(TAG, "fafeng3", line.contains(token) ? token : tokenAntiFraud);
                            // Any other matching line closes the whole app.
                            BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                            break;
                        }
                    }
                } catch (Exception e) {
                    LogEx.e(TAG, e);
                }
            });
            thread.setPriority(Thread.MIN_PRIORITY);//使用最低优先级
            thread.start();
        }catch (Exception e){
            LogEx.e(TAG, e);
        }
    }

    /**
     * Returns early when tag is odd or when a random draw is a multiple of 4. Otherwise it
     * rewrites selected entries of the default shared preferences.
     */
    public static void cleanTamperedPreferences(int tag) {
        try {
            //noinspection DataFlowIssue
            if (tag % 2 != 0 || RandomUtils.getRandomIntRange(9, 1) % 4 == 0)
                return;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VSfaApplication.getInstance());
            Map<String, ?> preferenceMap = preferences.getAll();
            SharedPreferences.Editor editor = preferences.edit();
            // getAll is read once before editing, so the edits do not change the entries being
            // iterated.
            for(Map.Entry<String, ?> entry: preferenceMap.entrySet()){
                // Keys of one character followed by digits, such as "a12", are overwritten with
                // false, whatever their original type.
                if(entry.getKey().matches(".\\d+")){
                    LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                    editor.putBoolean(entry.getKey(), false);
                }else if(entry.getKey().matches("(.\\d+)|(.[3,])")){
                    LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                    editor.putString(entry.getKey(), TextUtils.valueOfNoNull(entry.getValue())+entry.getKey());
                }
            }
            // apply commits all edits together and writes to disk asynchronously, so there is no
            // success result to check.
            editor.apply();
        } catch (Exception e) {
            LogEx.e(TAG, "", e);
        }
    }
}
