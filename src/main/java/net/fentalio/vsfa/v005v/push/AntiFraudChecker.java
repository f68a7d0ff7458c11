/*
 * Inspects the device and the app's own process before a screen continues, and either runs the
 * caller's continuation or blocks it with a logout dialog. checkEnvironment drives everything on a
 * background task: it gathers a pipe-separated property string from getSystemBuildPropInfo,
 * installed-package hits from getMockLocationApps and the blacklist helpers, foreign native
 * libraries from getLoadedSoInfo and foreign paths from getOtherApplicationInfo, then turns these
 * into flags. CM01 configuration keys decide which flags block, and whether blocking is enforced
 * at all. Two static fields are shared across calls: a throttle timestamp and a once-per-process
 * upload marker. The remaining public helpers add an analytics report, a random log scan that can
 * end the app, and a random preference rewrite.
 */
package net.fentalio.vsfa.v005v.push;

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
import net.fentalio.vsfa.v010v.login.LoginActivity;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.WebApiLogout;

import org.json.JSONObject;

/**
 * Holds only static members, so it is never instantiated; every entry point reads and writes the
 * shared static state below.
 */
public class AntiFraudChecker {
    private static final String TAG = "AntiFraud";
    /**
     * elapsedRealtime of the most recently started check, used by the five-second throttle; it
     * starts at 0 and is written before the task runs, not when the task finishes.
     */
    private static long mLastCheckAsyncTime;
    /**
     * Becomes true only inside the upload callback, so after one completed upload in this process
     * no further diagnostic zip is sent.
     */
    private static boolean isHadUploaded;
    /**
     * Runs the environment check for the given activity and calls onOK when the device passes,
     * when enforcement is off, or when the call is throttled or disabled. When the device fails
     * and enforcement is on, onOK is never run; a non-cancellable dialog is shown instead and
     * every exit from it leads to a logout.
     */
    public static void checkEnvironment(Activity activity, Runnable onOK)
    {
        // Compares class names so the login screen always skips both the throttle and the CM01
        // switch below and is checked on every call.
        boolean isLoginActivity = activity.getClass().getName().equals(LoginActivity.class.getName());
        if(!isLoginActivity)
        {
            // Calls closer together than 5000 ms pass straight through; for example, a last start
            // at 100000 ms and a call at 103000 ms gives a delta of 3000, so onOK runs at once
            // with no check.
            long delta = SystemClock.elapsedRealtime() - mLastCheckAsyncTime;
            if(delta < 5*1000)
            {
                LogEx.w(TAG, "监测到调用频率过高," + "直接忽略本次调用!", delta);
                onOK.run();
                return;
            }
        }
        // When this main-server flag is on, only the login screen is inspected and every other
        // screen continues unchecked.
        boolean DisableOtherAntiFraudHelper = CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin");
        if(DisableOtherAntiFraudHelper && !isLoginActivity){
            LogEx.w(TAG, "其它关键业务的定位安全检测" + "因为CM01的设置当前已经关闭!");
            onOK.run();
            return;
        }

        LogEx.i(TAG, "检测中", activity.getClass().getSimpleName());
        // The start time is stored both as the throttle anchor and as the local base for the
        // duration logged later, so a second call within five seconds is throttled even while this
        // check is still running.
        final long mLastCheckStartTime = mLastCheckAsyncTime = SystemClock.elapsedRealtime();
        ParallelAsyncTask4CpuWithDialog task = new ParallelAsyncTask4CpuWithDialog(activity, TextUtils.getString(R.string.h1309)) {
            // Collects "key=value|" fragments from every probe; it is written to the log with the
            // verdict and gives one line per run.
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
            // Label of a blacklisted package found installed; when several match, each overwrites
            // the previous one, so the dialog names the last in iteration order.
            private String mInstalledVirtualApkName;
            @Override
            protected Boolean doInBackground_ProcessIt() {
                try
                {
                    boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    mDebugInfo.append("isDebug=", isDebug , "|");
                    if (isDebug) LogEx.w(TAG, "isDebug=" , isDebug );

                    boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=", isRoot, "|");
                    if (isRoot) LogEx.w(TAG, "isRoot=" , isRoot);

                    // Every flag from here to isNoSim is a substring test on this one string,
                    // whose fragments look like "|debuggable=1|adbd=running|"; a value of 1 for
                    // the settings comes from getSystemBuildPropInfo_getSysSetting.
                    String systemPropsInfo = getSystemBuildPropInfo();
                    mDebugInfo.append("systemBuildPropInfo=", systemPropsInfo, "|");

                    boolean isDebug2 = systemPropsInfo.contains("debuggable=1");
                    if (isDebug2) LogEx.w(TAG, "isDebug2=" , true );

                    boolean isMockLocation = systemPropsInfo.contains("mock.location=1");
                    if(isMockLocation) LogEx.w(TAG, "isMockLocation=" , true );

                    boolean isSuDaemonRunning = systemPropsInfo.contains("su_daemon=running");
                    if(isSuDaemonRunning) LogEx.w(TAG, "isSuDaemonRunning=" , true );

                    // Any of three signs counts: the adbd service state, the USB debugging setting
                    // or the wireless debugging setting.
                    boolean isAdbRunning = systemPropsInfo.contains("adbd=running") ||
                            systemPropsInfo.contains("ADB=1") || systemPropsInfo.contains("WIFI_ADB=1");
                    if(isAdbRunning) LogEx.w(TAG, "isAdbRunning=" , true );

                    boolean isDevMode = systemPropsInfo.contains("开发者模式=1");
                    if(isDevMode) LogEx.w(TAG, "isDevMode=" , true );



                    // Uppercases the whole string, so "x86" in any field value, such as the ABI
                    // lists, CPU_ABI or a model name, sets this flag.
                    boolean isX86 = systemPropsInfo.toUpperCase().contains("X86");
                    if(isX86)  LogEx.w(TAG,"检测到X86标识!大概率是模拟器!");

                    // Matches any field carrying NOT_READY, for example the gsm.sim.state
                    // property.
                    boolean isNoSim = systemPropsInfo.contains("NOT_READY");
                    if(isNoSim) LogEx.w(TAG,"居然没有SIM卡?应该是模拟器吧?");

                    // The callback flattens the library's multi-line report into one debug
                    // fragment by turning line breaks into spaces, " = " into "=" and dropping the
                    // "Test start " prefix.
                    boolean findEmulatorResult = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(),
                            (v) -> mDebugInfo.append("findEmulator=", v.replaceAll("[\r\n]+", " ")
                                    .replace(" = ", "=")
                                    .replace("Test start ", ""),"|"));
                    mDebugInfo.append("findEmulatorResult=", findEmulatorResult, "|");
                    if (findEmulatorResult)  LogEx.w(TAG, "findEmulator=" , findEmulatorResult);

                    // These additions repeat on every check against the same singleton list, so
                    // the deduplication that follows keeps it from growing with duplicates;
                    // passing through a HashSet also drops the original order.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(getBlackPackageList());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));

                    // 去重
                    HashSet<String> uniqueVirtualPkgs = new
                            HashSet<String>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(uniqueVirtualPkgs);
                    // A non-blank result names the detected container type; blank means nothing
                    // was found.
                    String inVirtualApk = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(), "JLBCheXiaoAiBaiDuNoAiSR" +
                            SecurityCheckUtil.getSingleInstance().getCurrentProcessName()
                            , null);
                    mDebugInfo.append("inVirtualApkType=", inVirtualApk, "|");
                    boolean hasVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(inVirtualApk);
                    if (hasVirtualApk) LogEx.w(TAG, "inVirtualApkType=" , inVirtualApk);

                    boolean isHadVirtualApkInstall = false;
                    PackageManager packageManager = VSfaApplication.getInstance().getPackageManager();
                    // A non-blank result means either the app list held an entry marked for
                    // simulated location or some package holds ACCESS_MOCK_LOCATION.
                    String isHadFakeLocationAppInstalled = AntiFraudChecker.getMockLocationApps(packageManager);

                    boolean hasBlackFakeLocationApp;
                    boolean useMockLocation = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(isHadFakeLocationAppInstalled);
                    if(useMockLocation)
                    {
                        LogEx.w(TAG, "isHadFakeLocationAppInstalled=", isHadFakeLocationAppInstalled);
                        hasBlackFakeLocationApp = AntiFraudChecker.isBlackListedFakeLocationApp(isHadFakeLocationAppInstalled);
                    }
                    else
                    {
                        hasBlackFakeLocationApp = false;
                    }

                    // Probes every candidate package; a NameNotFoundException is the normal answer
                    // for a package that is not installed. For an installed one, the code marks it
                    // as present, records its label, rechecks its requested permissions for
                    // ACCESS_MOCK_LOCATION if no mock-location app was found yet, and tests it
                    // against the package blacklist.
                    for (String virtualPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs)
                    {
                        try
                        {
                            CharSequence appName = packageManager.getApplicationInfo(virtualPkg, PackageManager.GET_META_DATA).loadLabel(packageManager);

                            isHadVirtualApkInstall = true; //有安装
                            LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk=", hasVirtualApk, virtualPkg, appName);
                            mDebugInfo.append("isHadVirtualApkInstall=", true, "|", "黑名单APP=", appName, ":", virtualPkg, "|");
                            mInstalledVirtualApkName = TextUtils.valueOfNoNull(appName);
                            if(!useMockLocation) {
                                // Finding the permission here also switches useMockLocation on, so
                                // the gated NoFakeLocApp rule can fire even when
                                // getMockLocationApps found nothing.
                                PackageInfo packagesInfoRequestPermission = packageManager.getPackageInfo(virtualPkg, PackageManager.GET_PERMISSIONS);
                                String[] permissions = packagesInfoRequestPermission.requestedPermissions;
                                if(permissions != null && permissions.length > 0) {
                                    for (String permission : permissions) {
                                        if("android.permission.ACCESS_MOCK_LOCATION".equalsIgnoreCase(permission)){
                                            mDebugInfo.append("!复检到虚拟定位权限!", "|");
                                            useMockLocation = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if(!hasBlackFakeLocationApp){
                                hasBlackFakeLocationApp = isFakeLocationBlackPackage(virtualPkg, appName);
                            }
                        }
                        catch (PackageManager.NameNotFoundException nameNotFoundException)
                        {
                            //没有安装
                        }
                        catch (Exception e) { LogEx.e(TAG,"virtualPkgs", e); }
                    }

                    // Non-blank means the process maps hold a native library from another package;
                    // when reading fails, the method returns the exception text, which also counts
                    // as non-blank.
                    String procSelfMaps = getLoadedSoInfo();
                    boolean isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(procSelfMaps);
                    mDebugInfo.append("isHadOtherAppSoInfo=", isHadOtherAppSoInfo, "|",
                            "procSelfMaps=", procSelfMaps,"|");
                    if (isHadOtherAppSoInfo) LogEx.e(TAG, "HadOtherAppSoInfo=", procSelfMaps);

                    String otherApplicationInfo = getOtherApplicationInfo(activity);
                    boolean isHadOtherAppInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherApplicationInfo);
                    boolean isBlackOtherApp = false;
                    String blackAppName = "";
                    // blackAppName is assigned inside the test and reset after each miss, so after
                    // the loop it holds the matching package or "". The match is a substring test,
                    // so a short entry such as a two-segment package name can match a longer path.
                    for (String virtualPkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs)
                    {
                        if(otherApplicationInfo.contains(blackAppName = virtualPkg)){
                            isBlackOtherApp = true;
                            break;
                        }
                        blackAppName = "";
                    }
                    mDebugInfo.append("isHadOtherAppInfo=", isHadOtherAppInfo, "|",
                        "IsBlackApp=", isBlackOtherApp, "=", blackAppName, "|",
                        "otherApplicationInfo=", otherApplicationInfo, "|");
                    if (isHadOtherAppInfo) LogEx.e(TAG, "otherApplicationInfo=", otherApplicationInfo, "isHadOtherAppSoInfo=", isHadOtherAppSoInfo);
                    // Flags a path that contains "/virtual/" but no known blacklisted package
                    // name.
                    boolean HadOtherAppInfoAndIsTheNew = !isBlackOtherApp && otherApplicationInfo.contains("/virtual/");
                    if (HadOtherAppInfoAndIsTheNew) mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=", otherApplicationInfo, "|");


                    boolean isXposedExist = EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=", isXposedExist , "|");
                    if (isXposedExist)  LogEx.w(TAG, "isXposedExist=", isXposedExist );
                    // Compares the MD5 of the app's own signature with a fixed hex digest; any
                    // difference makes the verdict unsafe without any configuration gate.
                    boolean isSignatureNoMatched = !"81F854E925D27F63E3F8F0F91D2C12B5".equals(Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance())));
                    mDebugInfo.append("isSignatureNoMatched=", isSignatureNoMatched , "|");
                    if (isSignatureNoMatched)  LogEx.w(TAG, "isSignatureNoMatched=", isSignatureNoMatched );

                    // Selects which findings trigger the one-time diagnostic upload; this set
                    // differs from the verdict below, since emulator, x86, missing SIM, ADB, su
                    // daemon and installed-package findings do not trigger an upload by
                    // themselves.
                    if(isDebug || isDebug2 || isMockLocation || isRoot || isDevMode || hasVirtualApk || isHadOtherAppSoInfo ||
                            isHadOtherAppInfo || isBlackOtherApp || HadOtherAppInfoAndIsTheNew || isXposedExist || isSignatureNoMatched){
                        if(!isHadUploaded){
                            try
                            {
                                VSfaPushManager.getZipFileAsync(mContext, true, false, true, mContext.getCacheDir(), (attachmentFile)->{
                                    VSfaPushManager.UploadData(attachmentFile, null, new JsonObject());
                                    isHadUploaded = true;
                                });
                            }catch (Exception e){
                                LogEx.e(TAG, e);
                            }
                        }
                    }
                    // Five flags block unconditionally: isDebug, isDebug2, isMockLocation,
                    // isXposedExist and isSignatureNoMatched. Every other flag blocks only when
                    // its CM01 key, read from the second server first, is true, with the default
                    // shown as the second argument. For example, isX86 true with
                    // NoRunInUnSafeEnvAndNoX86 unset uses the default true and blocks, while
                    // isNoSim true with NoRunInUnSafeEnvAndNoNoSIM unset uses the default false
                    // and does not.
                    boolean unsafe = isDebug ||  isDebug2 || isMockLocation ||  (((isRoot || isSuDaemonRunning) && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false)))  || (isDevMode && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode", true))
                                   || (isAdbRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning", false))
                                   || (findEmulatorResult && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator", true)) || (hasVirtualApk && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk", false))
                                   || (isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall", false)) || (isHadOtherAppSoInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo", true))
                                   || (isHadOtherAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo", false)) || (isBlackOtherApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo", true))
                                   || (HadOtherAppInfoAndIsTheNew && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo", true)) || (isX86 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86", true))
                                   || (isNoSim && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM", false))
                                   || (useMockLocation && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp", false))
                                   || (hasBlackFakeLocationApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp", true))
                                   || isXposedExist
                                   || isSignatureNoMatched
                                 ;
                    MainManagerActivity.sIsNotSafe = "YES!" + "XI_XIA_MIE_" +"MENG" + "_THE_" + "HACKER";
                    // Passing path: the continuation is queued and the task reports false.
                    if(!unsafe)
                    {
                        LogEx.i(TAG, "检测耗时=", SystemClock.elapsedRealtime() - mLastCheckStartTime, "检测结果=", unsafe, mDebugInfo);
                        publishProgress(onOK);
                        return false;
                    }

                    // Master enforcement switch read from the main server: NoRunInUnSafeEnv
                    // defaults to the build flag, and the NoRooted key alone also enables
                    // enforcement. When both are off, an unsafe device is only logged and still
                    // continues.
                    boolean noRunInUnSafeEnv = CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB)
                            || CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted");
                    if(!noRunInUnSafeEnv)
                    {
                        LogEx.d(TAG, "检测耗时=", SystemClock.elapsedRealtime() - mLastCheckStartTime, "检测结果=", unsafe, mDebugInfo);
                        publishProgress(onOK);
                        return true;
                    }
                    LogEx.w(TAG, "检测耗时=", SystemClock.elapsedRealtime() - mLastCheckStartTime, "检测结果=", unsafe, mDebugInfo);

                    // No dialog can be attached to a finishing or destroyed activity; isDestroyed
                    // exists only from API 17, so older devices test isFinishing alone.
                    boolean activityFinishing = activity.isFinishing()|| (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
                    if (!activityFinishing) {
                        // The presence of this marker file in external storage lets an unsafe
                        // device continue, and onOK runs as if enforcement were off.
                        if(new File(Environment.getExternalStorageDirectory(), "!Ye6c692e7f873135fddf602c60f64a3ec6").exists()){
                            LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                            publishProgress(onOK);
                            return true;
                        }
                        // Builds the dialog text from a localized base message with a resource
                        // fallback, then adds the uninstall hint with the recorded package label
                        // when one was found, and the developer-mode hint when that setting is on.
                        final String message = new StringBuilder()
                                .append(VSfaI18N.getResText("NoRunInUnSafeEnvTips", TextUtils.getString(R.string.h1268)))
                                .append(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName) ?
                                              ("\n\n" + TextUtils.getString(R.string.info_need_uninstall) + mInstalledVirtualApkName + "\n") : "")
                                .append(isDevMode? ("\n\n" + TextUtils.getString(R.string.info_need_close_dev_mode)+ "\n") : "")
                                .toString();
                        LogEx.w(TAG, "弹窗提示=" , message);
                        // Fallback that logs out if the dialog is still unanswered after the 60
                        // 000 ms delay posted below; both buttons remove it from the decor view
                        // before acting.
                        Runnable selfClose = ()->{
                            LogEx.e(TAG, "检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                            WebApiLogout.closeNow(activity);
                        };
                        publishProgress(() -> {
                            activity.getWindow().getDecorView().postDelayed(selfClose, 60 * 1000);
                            // The dialog cannot be cancelled, but if it is cancelled anyway the
                            // cancel listener logs out at once. Its negative button gets a label
                            // and a listener only in developer mode; otherwise both are null and
                            // no negative button is shown.
                            MessageUtils.showDialogSafely(new AlertDialog.Builder(activity).setTitle(TextUtils.getString(R.string.j1027)).setMessage(message).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    LogEx.e(TAG, "检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!");
                                    WebApiLogout.closeNow(activity);
                                }
                            }).setNegativeButton(isDevMode ? TextUtils.getString(R.string.label_close_dev_mode)
                                    : null, isDevMode ? new OnNoRepeatDialogClickListener() {
                                @Override
                                protected void onClickEx(DialogInterface dialog, int which) {
                                    // Removes the timeout, then opens the developer settings
                                    // before calling executGetCancel, so the settings screen is
                                    // requested before the logout call.
                                    LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者", activity.getWindow().getDecorView().removeCallbacks(selfClose));
                                    openDevelopmentSettings(activity);
                                    WebApiLogout.executGetCancel(activity, true);
                                }
                            } : null).setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // Removes the timeout and calls executGetCancel; this is the
                                    // only action the dialog offers outside developer mode.
                                    LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定",  activity.getWindow().getDecorView().removeCallbacks(selfClose));
                                    WebApiLogout.executGetCancel(activity, true);
                                }
                            }).create());
                        });
                        // On this path onOK never runs; the screen stays blocked behind the
                        // dialog.
                        return true;
                    } else
                    {
                        // Unsafe but the activity is already finishing, so neither a dialog nor
                        // onOK follows.
                        LogEx.w(TAG, "检测到运行环境不安全" ,"但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                        return true;
                    }

                }catch (Exception e){
                    LogEx.e(TAG, e);
                    return false;
                }

            }
        };
        task.execute();
    }

    @NonNull
    public static String getMockLocationApps(PackageManager packageManager) {
        final StringBuilder resultStringBuilder = new StringBuilder();
        try
        {
            String appList = VSfaPushManager.getAppList();
            for (String appName : appList.split("\n"))
            {
                if (appName.contains("模拟定位"))
                {
                    resultStringBuilder.append(appName).append("`");
                }
            }
            // Chooses the query by API level: 33+ uses PackageInfoFlags, 28+ asks for signing
            // certificates, 18+ for legacy signatures, and below 18 uses an empty list, so only
            // the app-list scan applies there.
            List<PackageInfo> packageInfoList = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS))
                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS)
                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2?packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES)
                    : new ArrayList<>();
            for (PackageInfo packageInfo : packageInfoList)
            {
                if (VSfaPushManager.getSignatureMd5AndExcludeWhiteList(packageManager, packageInfo, resultStringBuilder))
                {
                    resultStringBuilder.append("^");
                }
            }
            if (resultStringBuilder.length() > 0)
            {
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", resultStringBuilder);
            }
        }
        catch (Exception e)
        {
            LogEx.e(TAG,"获取具有敏感权限的APP", e);
        }
        return resultStringBuilder.toString();
    }



    /**
     * Lowercases the text and removes the "|模拟定位!" marker, then substring-matches it against the
     * keyword list plus the package blacklist; the first hit returns true. Because the input is
     * lowercased, only lowercase entries can match, and blank entries are skipped. Broad keywords
     * such as "gps" or "定位" match any recorded app whose text contains them.
     */
    private static boolean isBlackListedFakeLocationApp(String resultStringBuilder) {
        boolean hasBlackApp = false;
        resultStringBuilder = resultStringBuilder.toLowerCase(Locale.ROOT).replace("|模拟定位!","");
        List<String> favoriteAppList = getBlackKeyWordList();
        String appName;
        // getBlackKeyWordList returns a new ArrayList, so appending to it here does not affect
        // later calls.
        favoriteAppList.addAll(getBlackPackageList());
        for (Object fixAppName : favoriteAppList){
            appName = (String)fixAppName;
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(appName) &&
                    resultStringBuilder.contains(appName)){ //判断是否命中黑名单关键字
                hasBlackApp = true;
                LogEx.w(TAG, "检测到安装了黑名单模拟位置的APP="
                        ,resultStringBuilder
                        ,"命中关键字=", appName);
                break;
            }
        }
        return hasBlackApp;
    }

    /**
     * Exact package-name test against a freshly built blacklist; it is called once per installed
     * candidate package, so the list is rebuilt on each call.
     */
    private static boolean isFakeLocationBlackPackage(String virtualPkg, CharSequence appName) {
        boolean isBlackPackage = false;
        if(getBlackPackageList().contains(virtualPkg)){
            isBlackPackage = true;
            LogEx.w(TAG, "检测到包名是模拟位置黑名单APP="
                    ,virtualPkg
                    ,appName );
        }
        return isBlackPackage;
    }

    /**
     * Fixed lowercase keywords followed by the main-server list; a new mutable list is returned
     * each time.
     */
    private static List<String> getBlackKeyWordList() {
        List<String> favoriteAppList = new ArrayList<>();
        favoriteAppList.add("定位");
        favoriteAppList.add("位置");
        favoriteAppList.add("gps");
        favoriteAppList.add("位移");
        favoriteAppList.add("fake");
        favoriteAppList.add("模拟");
        favoriteAppList.add("mock");
        favoriteAppList.add("cheat");
        favoriteAppList.add("影梭");
        favoriteAppList.add("狡兔");
        favoriteAppList.add("隐空间");
        favoriteAppList.add("榴莲开门");
        favoriteAppList.add("超越助手");
        favoriteAppList.add("抖商虚拟助手");
        favoriteAppList.add("飞云");
        favoriteAppList.add("隐私工具大全");
        favoriteAppList.add("神行者");
        favoriteAppList.add("天下游");
        favoriteAppList.add("天下任我行");
        favoriteAppList.add("路行助手");
        favoriteAppList.add("位移魔盒");
        favoriteAppList.add("出行通");
        favoriteAppList.add("桃子开门");
        favoriteAppList.add("瞬间转移");
        favoriteAppList.add("分身有术");
        favoriteAppList.addAll(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList"));
        return favoriteAppList;
    }

    @NonNull
    private static List<String> getBlackPackageList() {
        List<String> blackPackageList = new ArrayList<>();
        blackPackageList.addAll(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackPackageList"));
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
     * Returns the installing package's name, using getInstallSourceInfo on API 30+ and the older
     * call below it; any exception returns null, which appears as "null" in the property string.
     */
    public static String getInstallerPackageName(Context context) {
        try{
            PackageManager mPm = context.getPackageManager();
            String packageName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return mPm.getInstallSourceInfo(packageName).getInstallingPackageName();
            }
            return mPm.getInstallerPackageName(packageName);
        }catch (Exception e){
            LogEx.w(TAG, e);
            return null;
        }
    }

    @SuppressLint("SdCardPath")
    @NonNull
    public static String getOtherApplicationInfo(Context context) {
        try
        {
            StringBuilder keepAliveState = new StringBuilder();
            JSONObject applicationInfoJson = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));
            // Up to API 22, dataDir is expected under /data/data/; later it is expected under
            // /data/user/0/, and other user numbers are normalized by the pattern.
            if (Build.VERSION.SDK_INT <=  Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                checkAppInfoPaths(keepAliveState, applicationInfoJson, "/data/data/",              null, "dataDir");
            }
            else
            {
                checkAppInfoPaths(keepAliveState, applicationInfoJson, "/data/user/0/",           Pattern.compile("/data/user/\\d+/"),    "dataDir", "credentialProtectedDataDir");
            }
            // deviceProtectedDataDir only appears on newer APIs; a missing key is simply skipped.
            checkAppInfoPaths(keepAliveState, applicationInfoJson, "/data/user_de/0/",       Pattern.compile("/data/user_de/\\d+/"), "deviceProtectedDataDir");

            // From API 30 the source paths carry an extra random directory, so they go to the
            // segment-based check; older levels also check nativeLibraryDir and rewrite /mnt/asec/
            // to /data/app/.
            if (Build.VERSION.SDK_INT >= 30)
            {
                checkAppInfoPathsSdk30(keepAliveState, applicationInfoJson, "publicSourceDir","scanPublicSourceDir","scanSourceDir","sourceDir");
            }
            else
            {
                checkAppInfoPaths(keepAliveState, applicationInfoJson, "/data/app/",              Pattern.compile("/mnt/asec/"),          "nativeLibraryDir","publicSourceDir","scanPublicSourceDir","scanSourceDir","sourceDir");
            }

            // With an empty prefix, processName, taskAffinity and packageName must start with the
            // package name itself; a secondary process named with a ":suffix" still starts with it
            // and passes.
            checkAppInfoPaths(keepAliveState, applicationInfoJson, ""                                                        , null                       ,"processName", "taskAffinity", "packageName");
            return keepAliveState.toString();
        }
        catch (Exception e)
        {
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
            return "";
        }
    }

    /**
     * Records each source path whose directory does not belong to the own package; a missing key
     * is skipped and a blank value is logged and skipped.
     */
    private static void checkAppInfoPathsSdk30(StringBuilder keepAliveState, JSONObject applicationInfoJson, String... keys)  {
        for (String key : keys)
        {
            if (!applicationInfoJson.has(key)) continue;
            String value = applicationInfoJson.optString(key);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
                LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, value, applicationInfoJson.toString());
                continue;
            }
            if (value.startsWith("/data/app/com.hisightsoft.haixiaotong-")) {
                continue;
            }
            // SDK30+ 的安装目录多了一层随机目录,包名在第5段
            String[] pathArr = value.split("/");
            // Splitting "/data/app/~~r==/pkg-x==/base.apk" on "/" gives "", "data", "app",
            // "~~r==", "pkg-x==", "base.apk", so index 4 is the package directory; a path with
            // fewer than five parts yields "" and is recorded.
            String hisightsoftPkgVersion = pathArr.length < 5
                    ? "": pathArr[4];
            if(hisightsoftPkgVersion.startsWith("com.hisightsoft.haixiaotong-")){
                continue;
            }
            keepAliveState.append(key).append(':').append(value).append('|');
        }
    }
    /**
     * prefixBSC plus the own package name is the expected start of each value. When a pattern is
     * given, its first match is replaced by prefixBSC before a second test, so
     * "/data/user/10/<pkg>" becomes "/data/user/0/<pkg>" and is ignored, with a log entry, instead
     * of recorded.
     */
    private static void checkAppInfoPaths(StringBuilder keepAliveState, JSONObject applicationInfoJson, @NonNull String prefixBSC, @Nullable Pattern nullOriPrefixBSC, String... keys)  {
        String hysightSoftBSC = TextUtils.valueOfNoNull(prefixBSC) + "com.hisightsoft.haixiaotong";
        for (String key : keys)
        {
            if (!applicationInfoJson.has(key)) continue;
            String value = applicationInfoJson.optString(key);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
                LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, value, applicationInfoJson.toString());
                continue;
            }
            if (value.startsWith(hysightSoftBSC)) {
                continue;
            }
            if(nullOriPrefixBSC != null && nullOriPrefixBSC.matcher(value).replaceFirst(prefixBSC).startsWith(hysightSoftBSC)){
                LogEx.w(TAG,
                        "检测到系统级分身路径,已忽略", "key=", key, value);
                continue;
            }
            keepAliveState.append(key).append(':').append(value).append('|');
        }
    }

    @SuppressLint("SdCardPath")
    @NonNull
    public static String getLoadedSoInfo() {
        // Reads the process's own memory map and returns one "package\tline\n" entry per foreign
        // native library, or "" when there are none. Any exception, including a path without a
        // following "/", returns the exception text.
        try (BufferedReader iFile = new BufferedReader(new FileReader("/proc/self/maps"))) {
            StringBuilder procSelfMaps = new StringBuilder();
            while (true)
            {
                String oRead = iFile.readLine();
                if (oRead == null){
                    return procSelfMaps.toString();
                }
                // Keeps only lines ending in ".so" whose path lies under one of the listed app or
                // storage directories.
                if (!oRead.endsWith(".so") || (!oRead.contains("/data/app/") && !oRead.contains("/data/data/") && !oRead.contains("/mnt/asec/") &&
                        !oRead.contains("/data/user") && !oRead.contains("/storage/emulated/") && !oRead.contains("/sdcard/") && !oRead.contains("/data/local/tmp"))){
                    continue;
                }
                // In the maps format the first "/" begins the path; adding 10 (the length of
                // "/data/app/") or 11 (the length of "/data/data/") lands on the next path
                // segment, taken up to the following "/".
                int preIdx = oRead.indexOf("/") + (oRead.contains("/data/app/") ? 10 : 11);
                int nextIdx = oRead.indexOf("/",preIdx);
                String packageName = oRead.substring(preIdx, nextIdx);
                // On API 30+ the first segment may be the random "~~...==" directory, so the name
                // is taken from the segment after it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && packageName.startsWith("~~") && packageName.endsWith("==")){
                    nextIdx += 1;
                    packageName = oRead.substring(nextIdx, oRead.indexOf("/",nextIdx));
                }
                // Libraries from the app's own package and the WebView library are not reported.
                if(packageName.startsWith("com.hisightsoft.haixiaotong") ||
                        oRead.contains("libwebviewchromium.so")){
                    continue;
                }
                procSelfMaps.append(packageName).append('\t').append(oRead).append('\n');
            }
        } catch (Exception e) {
            return e.toString();
        }
    }

    public static String getSystemBuildPropInfo()
    {
        StringBuilder systemBuildPropInfo = new StringBuilder();
        // Builds one "|key=value" string in which empty properties stay as empty values.
        // checkEnvironment tests fixed fragments such as "debuggable=1" and "adbd=running" by
        // substring, so a renamed key silently turns its check off.
        systemBuildPropInfo.append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable"))
                .append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon"))
                .append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd"));
        // Settings and device-admin reads share one try block, so a failure there drops the rest
        // of that block but the proxy and build fields are still appended.
        Context context = ActivityTracker.requireContext();
        try
        {
            final ContentResolver contentResolver = context.getContentResolver();
            systemBuildPropInfo.append("|mock.location=")
                               .append(getSystemBuildPropInfo_getSysSetting(contentResolver, "mock_location")).append("|allow_mock=").append(SystemPropertiesProxy.get("ro.allow.mock.location"))
                               .append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, "adb_enabled"))
                               .append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, "adb_wifi_enabled"))
                               .append("|开发者模式=") .append(getSystemBuildPropInfo_getSysSetting(contentResolver, "development_settings_enabled"))
                               .append("|Installer=").append(AntiFraudChecker.getInstallerPackageName(VSfaApplication.getInstance()));
            // Every active device-admin component is appended as a short name followed by ";";
            // null or empty leaves "|Admins=" with no value.
            DevicePolicyManager dm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            List<ComponentName > mDMAdmins = dm.getActiveAdmins();
            systemBuildPropInfo.append("|Admins=");
            if(mDMAdmins == null || mDMAdmins.isEmpty()){
                //忽略
            }else {
                for (ComponentName admin : mDMAdmins)
                {
                    systemBuildPropInfo.append(admin.toShortString()).append(';');
                }
            }
        }
        catch (Exception e){LogEx.e(TAG, "开发者模式",e);}
        // Records the global HTTP proxy host and port, then the active network's proxy.
        systemBuildPropInfo.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost")).append(":").append(SystemPropertiesProxy.get("http.proxyPort"));
        appendWifiProxyInfo(context, systemBuildPropInfo);
        systemBuildPropInfo.append("|arch=").append(SystemPropertiesProxy.get("ro.arch"))
                   .append("|variant=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.variant")).append("|features=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.features"))
                   .append("|arm=").append(SystemPropertiesProxy.get("ro.dalvik.vm.isa.arm"))
                   .append("|CPU_ABI=").append(Build.CPU_ABI).append("|CPU_ABI2=").append(Build.CPU_ABI2)
                   .append("|abilist=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist"))
                   .append("|abilist32=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist32"))
                   .append("|abilist64=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist64"))
                   .append("|description=").append(SystemPropertiesProxy.get("ro.build.description"))
                   .append("|fgp1=").append(Build.FINGERPRINT).append("|fgp2=").append(SystemPropertiesProxy.get("ro.bootimage.build.fingerprint"))
                   .append("|characteristics=").append(SystemPropertiesProxy.get("ro.build.characteristics"))
                   .append("|BOOTLOADER=").append(Build.BOOTLOADER).append("|bootmode=").append(SystemPropertiesProxy.get("ro.bootmode"))
                   .append("|gsm.sim.state=").append(SystemPropertiesProxy.get("gsm.sim.state"))
                   .append("|gsm.network.type=").append(SystemPropertiesProxy.get("gsm.network.type"))
                   .append("|ID=").append(Build.ID).append("|serialno=").append(SystemPropertiesProxy.get("ro.boot.serialno"))
                   .append("|net.hostname=").append(SystemPropertiesProxy.get("net.hostname")).append("|net.bt.name=").append(SystemPropertiesProxy.get("net.bt.name"))
                   .append("|DISPLAY=").append(Build.DISPLAY).append("|PRODUCT=").append(Build.PRODUCT)
                   .append("|DEVICE=").append(Build.DEVICE).append("|BOARD=").append(Build.BOARD)
                   .append("|MANUFACTURER=").append(Build.MANUFACTURER).append("|BRAND=").append(Build.BRAND)
                   .append("|MODEL=").append(Build.MODEL).append("|RADIO=").append(Build.RADIO).append("|HARDWARE=").append(Build.HARDWARE)
                   .append("|TYPE=").append(Build.TYPE).append("|TAGS=").append(Build.TAGS)
                   .append("|USER=").append(Build.USER).append("|HOST=").append(Build.HOST);
        return systemBuildPropInfo.toString();
    }

    /**
     * Appends the active network's HTTP proxy on API 23+, and nothing below that level.
     */
    private static void appendWifiProxyInfo(Context context, StringBuilder systemBuildPropInfo) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                LinkProperties linkProperties = cm.getLinkProperties(cm.getActiveNetwork());
                // No link properties for the active network appends "|wifi=" and stops.
                if (linkProperties == null) {
                    systemBuildPropInfo.append("|wifi=");
                    return;
                }
                ProxyInfo mProxy = linkProperties.getHttpProxy();
                // No proxy appends an empty "|wifi.proxy="; otherwise it appends host:port, then
                // "@" and the PAC URL if present, then "~" and the JSON exclusion list when its
                // first entry is not blank.
                if (mProxy == null) {
                    systemBuildPropInfo.append("|wifi.proxy=");
                } else {
                    String entry = mProxy.getHost();
                    int in = mProxy.getPort();
                    systemBuildPropInfo.append("|wifi.proxy=").append(entry).append(":").append(in);
                    Uri pacFileUrl = mProxy.getPacFileUrl();
                    if (pacFileUrl != null) {
                        systemBuildPropInfo.append("@").append(pacFileUrl);
                    }
                    String[] exclusionList = mProxy.getExclusionList();
                    if (exclusionList.length > 0 && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(exclusionList[0])) {
                        systemBuildPropInfo.append("~").append(JsonUtils.toJson(exclusionList));
                    }
                }
            }
        } catch (Exception e) {
            LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", e);
        }
    }

    /**
     * Returns 1 only when the setting reads exactly 1 in Settings.Global (API 17+) or in
     * Settings.Secure; a missing setting, a SecurityException or any other value falls through to
     * 0. For example, Global 2 and Secure missing gives 0.
     */
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver contentResolver, String systemSettingName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                if (Settings.Global.getInt(contentResolver, systemSettingName) == 1) return 1;
            } catch (Settings.SettingNotFoundException | SecurityException ignored) { }
        }
        try {
            if (Settings.Secure.getInt(contentResolver, systemSettingName) == 1) return 1;
        } catch (Settings.SettingNotFoundException | SecurityException ignored) { }
        return 0;
    }

    public static void openDevelopmentSettings(Context context) {
        try {
            // Only ActivityNotFoundException leads to the fallback; it opens the main settings
            // screen with a toast describing how to reach developer options, and if that also
            // fails, it shows a plain failure toast.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                // 备选方案：直接跳转系统设置首页
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(intent);
                Toast.makeText(context, "请前往：设置 → 关于手机 → 连续点击「版本号」", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(context, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void reportFakeLocationApp(PackageManager packageManager, PackageInfo packageInfo) {
        Map<String, Object> analyticsData = new HashMap<>();
        // Sends one event whose value is "signatureInfo|S or U|package|label", with S when the
        // package has FLAG_SYSTEM set.
        analyticsData.put("FakeLocAppInfo_16467", String.format("%s|%s|%s|%s",
                VSfaPushManager.getSignatureMd5AndOrg(packageInfo),
                (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S":"U",
                packageInfo.packageName,
                packageInfo.applicationInfo.loadLabel(packageManager)));
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", analyticsData);
    }

    public static void checkRecentLogAsync() {
        try
        {
            // Runs only when the random value is even, and then on a minimum-priority background
            // thread so the caller is not delayed.
            if (RandomUtils.getRandomIntRange(3, 1) % 2 == 0) {
                Thread mThread = new Thread(()->{
                    try
                    {
                        LogEx.i(TAG, "fafeng2");
                        // Takes the larger of the internal clock date and the device date as
                        // yyyyMMdd integers, so the later of the two chooses the log file name.
                        long log_date_long = Math.max(Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd")),Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date())));
                        String log_date_str = String.valueOf(log_date_long);
                        // A missing log file throws FileNotFoundException, which the outer catch
                        // only logs.
                        File recentLogFile = new File(VSfaApplication.getInstance().getDir("log", Context.MODE_PRIVATE)
                                , log_date_str + ".log");
                        try (BufferedReader mLogFile = new BufferedReader(new FileReader(recentLogFile)))
                        {
                            String readLine;
                            // Both search markers are unpacked at run time from embedded
                            // compressed data; a null result becomes an empty string.
                            String firstLogMarker = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi", Base64.NO_WRAP), String.class));
                            String secondLogMarker = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==", Base64.NO_WRAP), String.class));
                            while ((readLine = mLogFile.readLine()) != null) //判断是否命中
                            {
                                // The first line that contains either marker ends the scan: if
                                // that line also contains "ZSTD" nothing happens, otherwise the
                                // whole app is finished.
                                boolean finish = readLine.contains(firstLogMarker) ? true : readLine.contains(secondLogMarker);
                                if (finish) {
                                    if (readLine.contains("ZSTD")) break;
                                    LogEx.i(TAG, "fafeng3", readLine.contains(firstLogMarker) ?firstLogMarker:secondLogMarker);
                                    BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                                    break;
                                }

                            }
                        }

                    }
                    catch (Exception e){
                        LogEx.e(TAG, e);
                    }
                });
                mThread.setPriority(Thread.MIN_PRIORITY);
                mThread.start();
            }
        }
        catch (Exception e) {LogEx.e(TAG, e);}
    }

    public static void clearSuspiciousPrefs(int number) {
        try
        {
            // Acts only for an even number and when the random draw is not a multiple of 4;
            // otherwise the preferences are left as they are.
            if((number % 2) == 0 && RandomUtils.getRandomIntRange(9, 1) % 4 != 0 )
            {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(VSfaApplication.getInstance());
                Map<String, ?> allEntries = sharedPref.getAll();
                SharedPreferences.Editor editor = sharedPref.edit();
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    // matches() tests the whole key, so ".\d+" means one character followed by
                    // digits, as in "a7"; such entries are overwritten with boolean false.
                    if(entry.getKey().matches(".\\d+")){
                        LogEx.i(TAG, "fafeng4",entry.getKey(), entry.getValue());
                        editor.putBoolean(entry.getKey(), false);
                    }else if(entry.getKey().matches("(.\\d+)|(.[3,])")){
                        LogEx.i(TAG, "fafeng4", entry.getKey(), entry.getValue());
                        editor.putString(entry.getKey(), TextUtils.valueOfNoNull(entry.getValue()) + entry.getKey());
                    }
                }
                // apply() writes all changes in one batch and does not wait for the disk write.
                editor.apply();
            }
        }
        catch (Exception e){LogEx.e(TAG, "", e);}
    }
}
