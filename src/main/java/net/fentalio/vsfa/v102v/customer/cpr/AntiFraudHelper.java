/*
 * Decides whether the current device looks safe enough for a guarded action, then either runs the
 * caller's Runnable or shows a blocking dialog that leads to logout. checkSafeEnvironment starts a
 * background task that collects signals: debugging, root, emulator traits, mock-location apps,
 * virtual containers, libraries loaded from other apps' folders, mismatched ApplicationInfo paths,
 * Xposed and the signing certificate. getSystemBuildPropInfo, getMockLocationAppList,
 * getLoadedSoInfo and getOtherApplicationInfo each return text that the task searches by
 * substring, so their key names and separators form a contract with those searches. The blacklist
 * builders feed both the installed-package scan and the keyword match. Two static fields are
 * shared across calls: a start timestamp that throttles repeated checks, and a flag that stops
 * further diagnostic uploads once one has completed.
 */
package net.fentalio.vsfa.v102v.customer.cpr;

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
 * Holds only static members and is never instantiated here; every result reaches the caller
 * through the Runnable passed to checkSafeEnvironment or through log output, not through return
 * values.
 */
public class AntiFraudHelper {
    private static final String TAG = "AntiFraud";
    /**
     * Elapsed-realtime milliseconds at which the most recent real check began; it is written only
     * when a check actually starts, so the early returns for throttling or the server switch do
     * not renew it.
     */
    private static long mLastCheckAsyncTime;
    /**
     * Becomes true inside the upload callback, after UploadData has been called; until that
     * callback has run, each risky check still starts its own zip-and-upload.
     */
    private static boolean isHadUploaded;
    /**
     * The activity is needed for the progress dialog, for the warning dialog and for logout; onOK
     * runs only on the paths judged acceptable and never when the warning dialog is shown, when
     * the activity is already finishing, or when the check throws.
     */
    public static void checkSafeEnvironment(final Activity activity,final Runnable onOK){
        // The exact runtime class names are compared, so only LoginActivity itself, not a
        // subclass, skips the throttle and the server switch below and is checked on every call.
        boolean isLoginActivity = activity.getClass().getName().equals(LoginActivity.class.getName());
        if(!isLoginActivity){
            long lastAsyncTimed = SystemClock.elapsedRealtime() - AntiFraudHelper.mLastCheckAsyncTime;
            // For example, if the last check began at 100000 ms and now is 103000 ms,
            // lastAsyncTimed is 3000, below 5000, so onOK runs at once without any check.
            if(lastAsyncTimed < 5000){ //5秒内直接返回
                LogEx.w(TAG,"监测到调用频率过高,直接忽略本次调用!", lastAsyncTimed);
                onOK.run();
                return;
            }
        }
        // This switch is read only from the main server; when it is true, only the login screen is
        // still checked and every other caller passes straight through.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin") && !isLoginActivity){
            LogEx.w(TAG,"其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
            onOK.run();
            return;
        }
        LogEx.i(TAG,"检测中", activity.getClass().getSimpleName());
        // The timestamp is stamped before the task starts, so a second caller arriving within five
        // seconds, even while this check is still running, is let through unchecked.
        final long startTime = mLastCheckAsyncTime = SystemClock.elapsedRealtime();
        //noinspection deprecation
        new ParallelAsyncTask4CpuWithDialog(activity, TextUtils.getString(R.string.h1309)) {
            // Collects "key=value|" segments for every signal so that the final log line shows the
            // whole decision basis in one entry.
            private final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();

            @Override
            protected Boolean doInBackground_ProcessIt() {
                try{
                    boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    mDebugInfo.append("isDebug=", isDebug, "|");
                    if(isDebug){
                        LogEx.w(TAG, "isDebug=", isDebug);
                    }
                    @SuppressWarnings("deprecation")
                    boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=", isRoot, "|");
                    if(isRoot){
                        LogEx.w(TAG, "isRoot=", isRoot);
                    }
                    // The result is one "|"-separated key=value string, and the checks that follow
                    // are plain substring tests on it; for example, "|debuggable=1|" sets
                    // isDebug2, so renaming a key in getSystemBuildPropInfo silently disables the
                    // matching flag.
                    String info = getSystemBuildPropInfo();
                    mDebugInfo.append("systemBuildPropInfo=", info, "|");
                    boolean isDebug2 = info.contains("debuggable=1");
                    if(isDebug2){
                        LogEx.w(TAG, "isDebug2=", isDebug2);
                    }
                    // The mock.location value comes from getSystemBuildPropInfo_getSysSetting,
                    // which yields only 0 or 1, so "=1" is the only enabled form.
                    boolean isMockLocation = info.contains("mock.location=1");
                    if(isMockLocation){
                        LogEx.w(TAG,"isMockLocation=", true);
                    }
                    boolean isSuDaemonRunning = info.contains("su_daemon=running");
                    if(isSuDaemonRunning){
                        LogEx.w(TAG,"isSuDaemonRunning=", true);
                    }
                    boolean isAdbRunning = info.contains("adbd=running") || info.contains("ADB=1") || info.contains("WIFI_ADB=1");
                    if(isAdbRunning){
                        LogEx.w(TAG,"isAdbRunning=", true);
                    }
                    // This key is written with the same Chinese label in getSystemBuildPropInfo,
                    // and the two must stay identical for developer mode to be detected.
                    boolean isDevMode = info.contains("开发者模式=1");
                    if(isDevMode){
                        LogEx.w(TAG,"isDevMode=", true);
                    }
                    // The whole string is upper-cased, so "x86" anywhere in it counts, including
                    // in an ABI list such as "x86_64", in fingerprint text or in a model name.
                    boolean isX86 = info.toUpperCase().contains("X86");
                    if(isX86){
                        LogEx.w(TAG,"检测到X86标识!大概率是模拟器!");
                    }
                    // Matches "NOT_READY" in any field, and in this string gsm.sim.state is the
                    // field that normally carries it.
                    boolean isNoSim = info.contains("NOT_READY");
                    if(isNoSim){
                        LogEx.w(TAG,"居然没有SIM卡?应该是模拟器吧?");
                    }
                    @SuppressWarnings("deprecation")
                    boolean findEmulator = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(), msg->
                            mDebugInfo.append("findEmulator=", msg.replaceAll("[\r\n]+"," ").replace(" = ","=").replace("Test start ",""), "|"));
                    mDebugInfo.append("findEmulatorResult=", findEmulator, "|");
                    if(findEmulator){
                        LogEx.w(TAG,"findEmulator=", true);
                    }
                    // These additions go into the library's singleton list, which outlives this
                    // call, so each check appends the same packages again.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AntiFraudHelper.checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));
                    {
                        // Copying through a HashSet removes the duplicates that the repeated
                        // additions create, though the original list order is not kept.
                        HashSet<String> set = new HashSet<>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                        VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                        VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(set);
                    }
                    @SuppressWarnings("deprecation")
                    String virtualApkType = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(),
                            "JLBCheXiaoAiBaiDuNoAiSR" + SecurityCheckUtil.getSingleInstance().getCurrentProcessName(), null);
                    mDebugInfo.append("inVirtualApkType=", virtualApkType, "|");
                    // A non-blank type string from the library is what marks a virtual container;
                    // an empty or whitespace-only result counts as not running inside one.
                    boolean inVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(virtualApkType);
                    if(inVirtualApk){
                        LogEx.w(TAG,"inVirtualApkType=", virtualApkType);
                    }
                    boolean isHadVirtualApkInstall = false;
                    boolean isHadFakeLocationAppInstalled = false;
                    boolean isHadFakeLocationAppInstalledAndInBlackList = false;
                    final PackageManager pm = VSfaApplication.getInstance().getPackageManager();
                    {
                        // An empty result means neither the app list nor the permission scan found
                        // a mock-location app.
                        String fakeLocationAppList = getMockLocationAppList(pm);
                        isHadFakeLocationAppInstalled = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fakeLocationAppList);
                        if(isHadFakeLocationAppInstalled){
                            LogEx.w(TAG,"isHadFakeLocationAppInstalled=", fakeLocationAppList);
                            // The keyword and package blacklist is consulted only when some
                            // mock-location app was found, so this flag can be true only if the
                            // one above is.
                            isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList1(fakeLocationAppList);
                        }
                    }
                    // A package that cannot be resolved is simply not installed and is skipped
                    // without setting isHadVirtualApkInstall; any package that resolves sets that
                    // flag at the bottom of the loop, even if the later steps throw.
                    for (String virtualPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                        final CharSequence applicationLabel;
                        try {
                            ApplicationInfo applicationInfo = pm.getApplicationInfo(virtualPkg, PackageManager.GET_META_DATA);
                            applicationLabel = applicationInfo.loadLabel(pm);
                        } catch (PackageManager.NameNotFoundException e) {
                            continue;
                        } catch (Exception e) {
                            LogEx.e(TAG, "virtualPkgs", e);
                            continue;
                        }
                        try {
                            LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk=", inVirtualApk, virtualPkg, applicationLabel);
                            mDebugInfo.append("isHadVirtualApkInstall=", true, "|", "黑名单APP=", applicationLabel, ":", virtualPkg, "|");
                            // The field is overwritten on each iteration, so when several
                            // blacklisted apps are installed the dialog names only the last one
                            // found.
                            this.mInstalledVirtualApkName = TextUtils.valueOfNoNull(applicationLabel);
                            // This second pass runs only if the first scan found nothing: a
                            // blacklisted package that requests ACCESS_MOCK_LOCATION also counts
                            // as a mock-location app.
                            if(!isHadFakeLocationAppInstalled) {
                                PackageInfo packageInfo = pm.getPackageInfo(virtualPkg, PackageManager.GET_PERMISSIONS);
                                if(packageInfo.requestedPermissions != null && packageInfo.requestedPermissions.length > 0){
                                    for (String permission : packageInfo.requestedPermissions) {
                                        if (Manifest.permission.ACCESS_MOCK_LOCATION.equalsIgnoreCase(permission)) {
                                            mDebugInfo.append("!复检到虚拟定位权限!", "|");
                                            isHadFakeLocationAppInstalled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Once any package has matched the package blacklist, the remaining
                            // iterations skip this lookup.
                            if(!isHadFakeLocationAppInstalledAndInBlackList){
                                isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList2(virtualPkg, applicationLabel);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            //已经拿到过应用信息,仍按已安装处理
                        }catch (Exception e) {
                            LogEx.e(TAG, "virtualPkgs", e);
                        }
                        isHadVirtualApkInstall = true;
                    }
                    String procSelfMaps = getLoadedSoInfo();
                    // Because getLoadedSoInfo returns the exception text when /proc/self/maps
                    // cannot be read, a read failure also counts here as a finding.
                    boolean isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(procSelfMaps);
                    mDebugInfo.append("isHadOtherAppSoInfo=", isHadOtherAppSoInfo, "|", "procSelfMaps=", procSelfMaps, "|");
                    if(isHadOtherAppSoInfo){LogEx.e(TAG, "HadOtherAppSoInfo=", procSelfMaps);}
                    // getOtherApplicationInfo returns "" both when all paths match and when it
                    // throws, so a failure there is treated as consistent.
                    String otherApplicationInfo = getOtherApplicationInfo(activity);
                    String HadOtherAppInfoIsBlackValue = "";
                    boolean IsBlackApp = false;
                    boolean isHadOtherAppInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherApplicationInfo);
                    // Each blacklisted package name is searched as a substring of the mismatch
                    // text, and the first hit is kept for the debug record.
                    for (String item : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                        if(otherApplicationInfo.contains(item)) {
                            IsBlackApp = true;
                            HadOtherAppInfoIsBlackValue = item;
                            break;
                        }
                    }
                    mDebugInfo.append("isHadOtherAppInfo=", isHadOtherAppInfo, "|", "IsBlackApp=", IsBlackApp, "=", HadOtherAppInfoIsBlackValue, "|", "otherApplicationInfo=", otherApplicationInfo, "|");
                    if(isHadOtherAppInfo){LogEx.e(TAG, "otherApplicationInfo=", otherApplicationInfo,"isHadOtherAppSoInfo=", isHadOtherAppSoInfo);}
                    boolean HadOtherAppInfoIsNewBlackValue = false;
                    // A "/virtual/" path segment counts as a separate finding only when no
                    // blacklisted package already matched.
                    if(!IsBlackApp && otherApplicationInfo.contains("/virtual/")){
                        HadOtherAppInfoIsNewBlackValue = true;
                        mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=", otherApplicationInfo, "|");
                    }
                    boolean isXposedExist = EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=", isXposedExist, "|");
                    if(isXposedExist){LogEx.w(TAG, "isXposedExist=", isXposedExist);}
                    // The app's signing certificate is reduced to an MD5 hex string and compared
                    // with one fixed value; any other digest sets the mismatch flag.
                    boolean isSignatureNoMatched = !("81F854E925D27F63E3F8F0F91D2C12B5".equals(Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance()))));
                    mDebugInfo.append("isSignatureNoMatched=", isSignatureNoMatched, "|");
                    if(isSignatureNoMatched){
                        LogEx.w(TAG, "isSignatureNoMatched=", isSignatureNoMatched);
                    }
                    // This broader set triggers the one-time diagnostic upload whatever the server
                    // settings say; emulator, x86, no-SIM, ADB, su daemon and installed-app
                    // findings are not part of it.
                    final boolean mayBeRisk = isDebug || isDebug2 || isMockLocation
                            || isRoot || isDevMode
                            || inVirtualApk
                            || isHadOtherAppSoInfo || isHadOtherAppInfo
                            || IsBlackApp || HadOtherAppInfoIsNewBlackValue
                            || isXposedExist || isSignatureNoMatched;
                    if(mayBeRisk){
                        if(!isHadUploaded) {
                            try {
                                // mContext comes from the task's base class; the zip is built
                                // asynchronously, and the upload plus the flag change happen in
                                // its callback, so this step does not delay the decision below.
                                VSfaPushManager.getZipFileAsync(mContext, true, false, true, mContext.getCacheDir(), zipFile -> {
                                    VSfaPushManager.UploadData(zipFile, null, new JsonObject());
                                    isHadUploaded = true;
                                });
                            } catch (Exception e) {
                                LogEx.e(TAG, e);
                            }
                        }
                    }

                    // Debugging, debuggable builds, mock location, Xposed and signature mismatch
                    // always count; each other signal counts only when its server switch is on.
                    // For example, a found emulator whose switch is absent uses the default true
                    // and counts, while running ADB whose switch is absent uses false and is
                    // ignored.
                    boolean isNotSafe = (isDebug || isDebug2 || isMockLocation) || ((isRoot || isSuDaemonRunning) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false))
                            || (isDevMode && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode", true))
                            || (isAdbRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning", false))
                            || (findEmulator && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator", true))
                            || (inVirtualApk && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk", false))
                            || (isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall", false))
                            || (isHadOtherAppSoInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo", true))
                            || (isHadOtherAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo", false))
                            || (IsBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo", true))
                            || (HadOtherAppInfoIsNewBlackValue && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo", true))
                            || (isX86 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86", true))
                            || (isNoSim && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM", false))
                            || (isHadFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp", false))
                            || (isHadFakeLocationAppInstalledAndInBlackList && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp", true))
                            || (isXposedExist || isSignatureNoMatched);

                    // This static is set on every run that reaches this point, before the safe and
                    // unsafe results branch.
                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_THE_HACKER";

                    // Safe result: onOK is handed to publishProgress rather than run here, so the
                    // caller's work happens outside doInBackground.
                    if(!isNotSafe) {
                        LogEx.i(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", isNotSafe, mDebugInfo);
                        publishProgress(onOK);
                        return false;
                    }
                    // Enforcement is off unless NoRunInUnSafeEnv (defaulting to
                    // BuildConfig.IS_DEV_FOR_JLB) or NoRunInUnSafeEnvAndNoRooted is true on the
                    // main server; otherwise an unsafe result is only logged and onOK still runs.
                    if(!CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB) && !CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted")) {
                        LogEx.d(TAG,"检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", isNotSafe, mDebugInfo);
                        publishProgress(onOK);
                        return true;
                    }
                    LogEx.w(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", isNotSafe, mDebugInfo);
                    // Activity.isDestroyed exists only from API 17, so older devices check only
                    // isFinishing before attempting the dialog.
                    if (!activity.isFinishing() && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed())) {
                        // When this specific file exists in external storage the block is skipped
                        // and onOK runs, even though the result was unsafe.
                        final boolean isNormalTest = new File(Environment.getExternalStorageDirectory(), "!Ye6c692e7f873135fddf602c60f64a3ec6").exists();
                        if (isNormalTest) {
                            LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                            publishProgress(onOK);
                            return true;
                        }
                        final StringBuilder messageBuilder = new StringBuilder();
                        messageBuilder.append(VSfaI18N.getResText("NoRunInUnSafeEnvTips", TextUtils.getString(R.string.h1268)));
                        // The uninstall hint appears only when the installed-package loop stored a
                        // label; a virtual container found by other means gives only the generic
                        // text.
                        final boolean showUnInstallVirtualApkTips = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName);
                        if (showUnInstallVirtualApkTips) {
                            messageBuilder.append("\n\n");
                            messageBuilder.append(TextUtils.getString(R.string.info_need_uninstall));
                            messageBuilder.append(mInstalledVirtualApkName);
                            messageBuilder.append("\n");
                        }
                        final boolean showCloseDevModeTips = isDevMode;
                        if (showCloseDevModeTips) {
                            messageBuilder.append("\n\n");
                            messageBuilder.append(TextUtils.getString(R.string.info_need_close_dev_mode));
                            messageBuilder.append("\n");
                        }
                        LogEx.w(TAG, "弹窗提示=", messageBuilder);
                        // If the dialog is still unanswered after the 60,000 ms delay posted
                        // below, this runnable logs and closes the session through
                        // WebApiLogout.closeNow.
                        final Runnable fix1 = ()->{ LogEx.e(TAG, "检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!"); WebApiLogout.closeNow(activity); } ;
                        // The timeout is posted on the decor view before the dialog is shown, and
                        // both buttons remove it before logging out, so the delayed runnable fires
                        // only if neither button is pressed.
                        publishProgress(()->{
                            activity.getWindow().getDecorView().postDelayed(fix1, 60_000L);
                            // setCancelable(false) should keep back and outside taps from
                            // cancelling; the cancel listener still logs out if a cancel does
                            // arrive.
                            MessageUtils.showDialogSafely(new AlertDialog.Builder(activity)
                                    .setTitle(TextUtils.getString(R.string.j1027))
                                    .setMessage(messageBuilder)
                                    .setCancelable(false)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) { LogEx.e(TAG, "检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!"); WebApiLogout.closeNow(activity); }
                                    })
                                    .setNegativeButton(showCloseDevModeTips ? TextUtils.getString(R.string.label_close_dev_mode) : null, !showCloseDevModeTips ? null : new OnNoRepeatDialogClickListener() {
                                        @Override
                                        protected void onClickEx(DialogInterface dialog, int which) {
                                            // removeCallbacks returns whether the pending timeout
                                            // was still queued, and that boolean is what gets
                                            // logged; settings open before executGetCancel runs.
                                            LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者", activity.getWindow().getDecorView().removeCallbacks(fix1));
                                            openDevelopmentSettings(activity);
                                            WebApiLogout.executGetCancel(activity, true);
                                        }
                                    })
                                    .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int which) {
                                            LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定", activity.getWindow().getDecorView().removeCallbacks(fix1));
                                            WebApiLogout.executGetCancel(activity, true);
                                        }
                                    }).create());
                        });
                        // The dialog is only queued through publishProgress at this point, and
                        // onOK is deliberately never handed over on this path.
                        return true;
                    }
                    // With the activity finishing, no dialog is shown and onOK is not run either,
                    // so the guarded action simply does not happen.
                    LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                    return true;
                }catch (Exception e){
                    LogEx.e(TAG, e);
                    return false;
                }
            }
            // Set inside the installed-package loop and read when the warning text is built; null
            // means no blacklisted app was resolved.
            private String mInstalledVirtualApkName;
        }.execute(new Void[0]);
    }

    @NonNull
    public static String getMockLocationAppList(PackageManager pm) {
        StringBuilder sb = new StringBuilder();
        try {
            for (String appListItem : VSfaPushManager.getAppList().split("\n")) {
                if(appListItem.contains("模拟定位")){
                    sb.append(appListItem).append("`");
                }
            }
            // API 33+ needs the PackageInfoFlags overload, API 28+ can request signing
            // certificates, API 18+ gets the older signatures, and below 18 the permission query
            // is skipped with an empty list.
            List<PackageInfo> packages = Build.VERSION.SDK_INT >= 33 ? pm.getPackagesHoldingPermissions(new String[] {Manifest.permission.ACCESS_MOCK_LOCATION},
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES))
                    : Build.VERSION.SDK_INT >= 28 ? pm.getPackagesHoldingPermissions(new String[] {Manifest.permission.ACCESS_MOCK_LOCATION},
                            PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNING_CERTIFICATES)
                    : Build.VERSION.SDK_INT >= 18 ? pm.getPackagesHoldingPermissions(new String[] {Manifest.permission.ACCESS_MOCK_LOCATION},
                            PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES)
                    : new ArrayList<>();
            for (PackageInfo packageInfo : packages) {
                // The helper both appends to sb and returns a boolean; when it returns true a "^"
                // marker is appended after that entry.
                boolean isSystemApp = VSfaPushManager.getSignatureMd5AndExcludeWhiteList(pm, packageInfo, sb);
                if(isSystemApp){
                    sb.append("^");
                }
            }
            if (sb.length() > 0) {
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", sb);
            }
        } catch (Exception e) {
            LogEx.e(TAG,"获取具有敏感权限的APP", e);
        }
        return sb.toString();
    }

    /**
     * @noinspection PointlessBooleanExpression, ConstantConditions
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList1(String fakeLocationAppList) {
        // The list is lower-cased with Locale.ROOT to match the lower-case keywords, and the
        // "|模拟定位!" text is removed so that the marker itself cannot match the 定位 or 模拟 keywords;
        // for example, "com.lexa.fakegps" still matches the keyword "fake".
        fakeLocationAppList = fakeLocationAppList.toLowerCase(Locale.ROOT).replace("|模拟定位!","");
        // A new list is built on every call, so appending the package blacklist here changes no
        // shared state.
        List<String> blackList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList();
        {
            blackList.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
        }
        for (String vk : blackList) {
            // Blank entries, such as empty strings from the server list, are skipped because ""
            // would be contained in any text.
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(vk) && fakeLocationAppList.contains(vk)) {
                LogEx.w(TAG, "检测到安装了黑名单模拟位置的APP=", fakeLocationAppList, "命中关键字=", vk);
                return true;
            }
        }
        return false;
    }

    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList2(String packageName, CharSequence appName) {
        // An exact match against the whole package name, unlike the substring test in the keyword
        // check; the list is rebuilt on each call, so this runs once per resolved package.
        if(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList().contains(packageName)) {
            LogEx.w(TAG, "检测到包名是模拟位置黑名单APP=", packageName, appName);
            return true;
        }
        return false;
    }

    /**
     * Returns the built-in keywords followed by any the main server adds; every entry must be
     * lower case to match the lower-cased text.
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
    @SuppressWarnings("SpellCheckingInspection")
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList() {
        // Server-supplied package names come first, then the built-in ones; duplicates are allowed
        // because callers only test membership or iterate.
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
     * 得到安装程序的包名.
     *
     */
    public static String getInstallerPackageName(Context context) {
        // API 30+ reads the installer from InstallSourceInfo, older versions use the legacy call;
        // any exception returns null, which the build-info string then shows as "null".
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= 30) {
                return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                return pm.getInstallerPackageName(packageName);
            }
        } catch (Exception e) {
            LogEx.w(TAG, e);
        }
        return null;
    }

    /**
     * 检查当前APP的ApplicationInfo中各路径及名称是否与本APP一致
     * @return 不一致的项,如果返回为空串,则表示正常
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getOtherApplicationInfo(Context context) {
        // Each expected location starts with com.example.salesapp, and each non-matching value is
        // appended as "key:value|"; an empty result means every checked field matched.
        try {
            StringBuilder result = new StringBuilder();
            // The ApplicationInfo is converted to JSON so that its fields can be read by name; a
            // field missing from the JSON is simply not checked.
            JSONObject jsonObject = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));
            // Up to API 22 the data folder lives under /data/data/; later versions use
            // /data/user/<id>/, so the pattern maps any user id to 0. For example,
            // /data/user/10/com.example.salesapp is rewritten to
            // /data/user/0/com.example.salesapp, accepted, and logged as an ignored clone path.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                getOtherApplicationInfo_CheckIt(result, jsonObject, "/data/data/", null, "dataDir");
            }else {
                getOtherApplicationInfo_CheckIt(result, jsonObject, "/data/user/0/", Pattern.compile("/data/user/\\d+/"), "dataDir", "credentialProtectedDataDir");
            }
            // The device-protected folder follows the same per-user rule, with /data/user_de/ in
            // place of /data/user/.
            getOtherApplicationInfo_CheckIt(result, jsonObject, "/data/user_de/0/", Pattern.compile("/data/user_de/\\d+/"), "deviceProtectedDataDir");
            // From API 30 the APK folder contains a random extra level, so those paths need the
            // segment-based check rather than a fixed prefix.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getOtherApplicationInfo_CheckDataAPP_SDK30(result, jsonObject, "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }else {
                // Before API 30 an app moved to external storage sits under /mnt/asec/, which the
                // pattern rewrites to /data/app/ before comparing.
                getOtherApplicationInfo_CheckIt(result, jsonObject, "/data/app/", Pattern.compile("/mnt/asec/"), "nativeLibraryDir", "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }
            // With an empty head path these names must start with com.example.salesapp, so a
            // process named com.example.salesapp:push still passes.
            getOtherApplicationInfo_CheckIt(result, jsonObject, "", null, "processName", "taskAffinity", "packageName");
            return result.toString();
        } catch (Exception e) {
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
        }
        return "";
    }

    /**
     * A value passes if it starts with the flat /data/app/ form, or if its fifth "/"-separated
     * segment does. For example, "/data/app/~~ab==/com.example.salesapp-cd==/base.apk" splits to
     * "", "data", "app", "~~ab==", "com.example.salesapp-cd==", and "base.apk", so index 4 matches
     * and nothing is reported.
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder result, JSONObject jsonObject, String... keys) {
        for (String key : keys) {
            if(jsonObject.has(key)){
                String apkPath = jsonObject.optString(key);
                // An empty value is only logged, not reported, so it cannot by itself mark the app
                // as tampered.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(apkPath)) {
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, apkPath, jsonObject.toString());
                }
                else if(!apkPath.startsWith("/data/app/com.example.salesapp-")){
                    String[] pathArray = apkPath.split("/");
                    if(pathArray.length < 5 || !pathArray[4].startsWith("com.example.salesapp-")) {
                        result.append(key).append(':').append(apkPath).append('|');
                    }
                }
            }
        }
    }

    private static void getOtherApplicationInfo_CheckIt(StringBuilder result, JSONObject jsonObject, @NonNull String rawHeadPath, @Nullable Pattern skipHeadPathPattern, String... keys) {
        // The expected prefix is the head path plus the package name; for example, "/data/data/"
        // becomes "/data/data/com.example.salesapp".
        String correctHeadPath = TextUtils.valueOfNoNull(rawHeadPath) + "com.example.salesapp";
        for (String key : keys) {
            if(jsonObject.has(key)){
                String apkPath = jsonObject.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(apkPath)) {
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, apkPath, jsonObject.toString());
                }else{
                    if(!apkPath.startsWith(correctHeadPath)) {
                        // The pattern rewrites only the first match to the raw head path; a value
                        // that matches after that rewrite is logged and left out of the result.
                        if(skipHeadPathPattern != null && skipHeadPathPattern.matcher(apkPath).replaceFirst(rawHeadPath).startsWith(correctHeadPath)){
                            LogEx.w(TAG, "检测到系统级分身路径,已忽略", "key=", key, apkPath);
                        }else {
                            result.append(key).append(':').append(apkPath).append('|');
                        }
                    }
                }
            }
        }
    }

    /**
     * 读取/proc/self/maps中由其它APP目录加载的so信息
     * @return 包含对应信息的字符串,如果返回为空串,则表示正常
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getLoadedSoInfo() {
        try {
            // A failure to open the file is caught by the outer handler, and the inner finally
            // always closes the reader once it is open.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"));
            try{
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    if(line.endsWith(".so") &&
                            (line.contains("/data/app/") || line.contains("/data/data/")
                                    || line.contains("/mnt/asec/")
                                    || line.contains("/data/user")
                                    || line.contains("/storage/emulated/")
                                    || line.contains("/sdcard/")
                                    || line.contains("/data/local/tmp"))) {
                        // The offset skips the folder prefix from the first slash, taken as the
                        // start of the mapped path: "/data/app/" and "/mnt/asec/" are 10
                        // characters long and "/data/data/" is 11. For example,
                        // "/data/app/com.foo-1/lib/arm/libx.so" yields "com.foo-1".
                        int posStart = line.indexOf("/") + ((line.contains("/data/app/") || line.contains("/mnt/asec/")) ? 10 : 11);
                        int posEnd = line.indexOf("/", posStart);
                        String packageName = line.substring(posStart, posEnd);
                        //Android 11起安装目录多一层随机的~~xxx==目录
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && packageName.startsWith("~~") && packageName.endsWith("==")){
                            // For example, in "/data/app/~~r4==/com.foo-Ab==/lib/arm64/libx.so"
                            // the first segment "~~r4==" is replaced by the next one,
                            // "com.foo-Ab==".
                            packageName = line.substring(posEnd + 1, line.indexOf("/", posEnd + 1));
                        }
                        // Libraries of this app and the shared WebView library are normal
                        // mappings, so they are skipped and not reported.
                        if (packageName.startsWith("com.example.salesapp")){
                            continue;
                        }
                        if(line.contains("libwebviewchromium.so")){
                            continue;
                        }
                        result.append(packageName).append('\t').append(line).append('\n');
                    }
                }
                return result.toString();
            }finally {
                reader.close();
            }
        }catch (Exception e){
            // The exception text is returned instead of "", so the caller sees a non-empty result
            // and treats the failure as a finding.
            return e.toString();
        }
    }

    /**
     * Each value is appended as "|key=value", and checkSafeEnvironment searches this text for
     * fixed fragments such as "debuggable=1", "adbd=running" and "NOT_READY", so key names here
     * must match those searches.
     */
    public static String getSystemBuildPropInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable"));
        sb.append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon"));
        sb.append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd"));
        {
            // The settings, admin and proxy parts need a Context from ActivityTracker; an
            // exception inside the try is logged and the rest of the string is still built.
            Context context = ActivityTracker.requireContext();
            try {
                ContentResolver cr = context.getContentResolver();
                // allow_mock is the raw system property text, while mock.location is the 0/1
                // result of the settings lookup that the caller matches as "mock.location=1".
                sb.append("|allow_mock=").append(SystemPropertiesProxy.get("ro.allow.mock.location")).append("|mock.location=").append(getSystemBuildPropInfo_getSysSetting(cr, Settings.Secure.ALLOW_MOCK_LOCATION));
                sb.append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(cr, Settings.Global.ADB_ENABLED));
                // Passed as a literal name, because it has no constant on the Settings classes
                // used here.
                sb.append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(cr, "adb_wifi_enabled"));
                sb.append("|开发者模式=").append(getSystemBuildPropInfo_getSysSetting(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
                {
                    sb.append("|Installer=").append(getInstallerPackageName(VSfaApplication.getInstance()));
                    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // Active device administrators are listed as short component strings separated
                    // by ";"; with none, the Admins field is left empty.
                    List<ComponentName> admins = dpm.getActiveAdmins();
                    sb.append("|Admins=");
                    if (admins != null && !admins.isEmpty()) {
                        for (ComponentName admin : admins) {
                            sb.append(admin.toShortString()).append(';');
                        }
                    }
                }
            } catch (Exception e) {
                LogEx.e(TAG, "开发者模式", e);
            }
            // Empty host and port properties still produce "http.proxy=:".
            sb.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost")).append(":").append(SystemPropertiesProxy.get("http.proxyPort"));
            getSystemBuildPropInfo_addWiFiProxyInfo(context, sb);
        }
        // These architecture, SIM and build fields are mainly what the X86 and NOT_READY substring
        // checks search, and they also end up in the debug record.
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

    private static void getSystemBuildPropInfo_addWiFiProxyInfo(Context context, StringBuilder sb) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try{
                ConnectivityManager connectivityManager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
                LinkProperties netInfo = connectivityManager.getLinkProperties(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? connectivityManager.getActiveNetwork() :null);
                if(netInfo == null){
                    sb.append("|wifi=");
                    return;
                }
                ProxyInfo proxyInfo = netInfo.getHttpProxy();
                if(proxyInfo == null) {
                    sb.append("|wifi.proxy=");
                    return;
                }
                String host = proxyInfo.getHost();
                int port = proxyInfo.getPort();
                sb.append("|wifi.proxy=").append(host).append(":").append(port);

                Uri pacFileUrl = proxyInfo.getPacFileUrl();
                if(pacFileUrl != null) {
                    sb.append("@").append(pacFileUrl);
                }
                String[] exclusionList = proxyInfo.getExclusionList();
                // The exclusion list is written only when its first entry is non-blank, so a list
                // holding just "" is left out.
                if(exclusionList.length > 0 && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(exclusionList[0])) {
                    sb.append("~").append(JsonUtils.toJson(exclusionList));
                }
            }catch (Exception e) {
                LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", e);
            }
        }
    }

    /**
     * Returns 1 when the named setting equals 1 in the Global table (API 17+) or, failing that, in
     * the Secure table; missing settings, security errors and any other value such as 2 all give
     * 0.
     */
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver contentResolver, String name) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                if (Settings.Global.getInt(contentResolver, name) == 1 /*开发者已启用 或USB调试已启用 代码：1*/) {
                    return 1;
                }
            } catch (Settings.SettingNotFoundException | SecurityException ignore) {
            }
        }
        try {
            if (Settings.Secure.getInt(contentResolver, name) == 1 /*开发者已启用 或USB调试已启用 代码：1*/) {
                return 1;
            }
        } catch (Settings.SettingNotFoundException | SecurityException ignore) {
        }
        return 0;
    }
    /**
     * Tries developer settings first; without that screen it opens main Settings and shows a toast
     * telling the user how to reveal the developer options, and if that fails too only a toast is
     * shown.
     */
    public static void openDevelopmentSettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (ActivityNotFoundException e) {
            try{
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                Toast.makeText(context, "请前往：设置 → 关于手机 → 连续点击「版本号」", Toast.LENGTH_LONG).show();
            }catch (Exception ea){
                Toast.makeText(context, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Sends one analytics event whose single value is "signatureMd5|S-or-U|package|label", where S
     * means FLAG_SYSTEM is set; packageInfo.applicationInfo must be non-null.
     */
    public static void reportFakeLocationApp(PackageManager pm, PackageInfo packageInfo) {
        Map<String, Object> reportFakeLocationAppInfoMap = new HashMap<>();
        reportFakeLocationAppInfoMap.put("FakeLocAppInfo_16467", String.format("%s|%s|%s|%s"
                , VSfaPushManager.getSignatureMd5AndOrg(packageInfo)
                , (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U"
                , packageInfo.packageName
                , packageInfo.applicationInfo.loadLabel(pm)
        ));
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", reportFakeLocationAppInfoMap);
    }

    public static void checkLogAndFinishIfTampered() {
        try {
            // The check runs only when the random value is even, so it happens on some calls and
            // not on others.
            if(RandomUtils.getRandomIntRange(2 + 1,1) % 2 == 0/*随机验证*/) {
                //noinspection Convert2Lambda
                Thread checkThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LogEx.i(TAG, "fafeng2");
                            // The log file name uses the numerically larger of the internal
                            // clock's and the device clock's yyyyMMdd values, so setting the
                            // device clock back does not select an older file.
                            String logFileName = String.valueOf(Math.max(Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd")), Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date())))) + ".log";
                            File file = new File(VSfaApplication.getInstance().getDir("log", BaseApplication.MODE_PRIVATE), logFileName);
                            BufferedReader reader = new BufferedReader(new FileReader(file));
                            try {
                                // Both search strings are obtained by decoding and decompressing
                                // embedded data at run time; valueOfNoNull keeps them non-null for
                                // the contains tests.
                                String keyStr = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(),Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi",Base64.NO_WRAP), String.class));
                                String keyStr2 = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(),Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==",Base64.NO_WRAP), String.class));
                                while (true) {
                                    String data = reader.readLine();
                                    if(data == null){
                                        break;
                                    }
                                    // The scan stops at the first line containing either string:
                                    // if that line also contains "ZSTD" nothing happens, otherwise
                                    // the whole app is finished.
                                    if(data.contains(keyStr) || data.contains(keyStr2)){
                                        if (data.contains("ZSTD")) {
                                            break;
                                        }
                                        LogEx.i(TAG,"fafeng3", data.contains(keyStr) ? keyStr : keyStr2);
                                        BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                                        break;
                                    }
                                }
                            } finally {
                                reader.close();
                            }
                        } catch (Exception e) {
                            LogEx.e(TAG, e);
                        }
                    }
                });
                // The scan runs on a separate minimum-priority thread so the caller is not
                // delayed; a missing log file throws FileNotFoundException, which is only logged.
                checkThread.setPriority(Thread.MIN_PRIORITY);
                checkThread.start();
            }
        }catch (Exception e){
            LogEx.e(TAG, e);
        }
    }

    /**
     * Returns at once for an odd argument and also skips randomly; otherwise it rewrites
     * preference entries whose whole key matches the patterns below and commits them with apply.
     */
    public static void cleanupPreferences(int isDebug) {
        try{
            if(isDebug % 2 != 0){
                return;
            }
            if(RandomUtils.getRandomIntRange(8 + 1,1) % 4 == 0/*随机验证*/) {
                return;
            }
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VSfaApplication.getInstance());
            Map<String,?> keys = pref.getAll();
            SharedPreferences.Editor editor = pref.edit();
            for(Map.Entry<String, ?> entry : keys.entrySet()){
                // matches() needs the whole key to fit: one character followed by digits, for
                // example "a42", makes the entry become boolean false whatever its previous type.
                if(entry.getKey().matches(".\\d+")) {
                    LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                    editor.putBoolean(entry.getKey(), false);
                }else if(entry.getKey().matches("(.\\d+)|(.[3,])")){
                    LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                    editor.putString(entry.getKey(), TextUtils.valueOfNoNull(entry.getValue()) + entry.getKey());
                }
            }
            // apply() writes the changes asynchronously, so the loop and this call do not block on
            // disk.
            editor.apply();
        }catch (Exception e){
            LogEx.e(TAG, "", e);
        }
    }
}
