/*
 * Runs an environment check before a screen continues and either lets it continue or stops it with
 * a warning. runSecurityCheck collects device properties and settings, installed-package matches,
 * the process memory map and the app's own ApplicationInfo paths on a background task, then turns
 * them into flags. Depending on the result it either passes the caller's onOK runnable to
 * publishProgress or shows a non-cancelable warning dialog that ends in a logout. The collectors
 * (getSystemBuildPropInfo, getMockLocationAppList, getProcSelfMapsSoInfo, getApplicationPathInfo)
 * return text, and the check reads that text by substring, so the label formats and the substrings
 * searched for must change together. Package lists merge fixed entries with CM01_LesseeCM lists,
 * and CM01 keys decide whether most flags block or are only logged.
 */
package net.fentalio.vsfa.v100v.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
 * Has only static members. Two static fields carry state between calls: the start time of the last
 * check and whether a diagnostic upload has already been triggered.
 */
public class AntiFraudHelper {
    private static final String TAG = "AntiFraud";
    /**
     * Elapsed-realtime milliseconds at which the last check that was not skipped started. It
     * starts at 0, so the first call compares against the time since boot and is throttled only if
     * the device booted less than five seconds earlier.
     */
    private static long mLastCheckAsyncTime;
    /**
     * Becomes true when the upload callback runs and is never reset in this class. While it is
     * false, every check that raises one of the upload flags starts another diagnostic zip upload.
     */
    private static boolean isHadUploaded;

    /**
     * The onOK runnable is run at once when the call is throttled or switched off. Otherwise it is
     * handed to publishProgress from the background task when the result allows continuing. It is
     * never passed on in four cases: the dialog is shown, the activity is already finishing, the
     * check throws, or nothing is published.
     */
    public static void runSecurityCheck(final Activity activity, Runnable onOK) {
        final Class<? extends Activity> activityClass = activity.getClass();
        // The test compares full class names, so only that exact class is exempt from the throttle
        // and from the main-server switch below. A subclass of the login screen would still be
        // throttled.
        final boolean isAtLogin = activityClass.getName().equals(LoginActivity.class.getName());
        if(!isAtLogin) {
            // Example: a check starts at 100000 ms and the next call comes at 103000 ms. The
            // difference is 3000, which is below 5000, so the second call skips the whole check
            // and runs onOK immediately.
            final long elapsedRealtime = SystemClock.elapsedRealtime() - mLastCheckAsyncTime;
            if (elapsedRealtime < 5000L) {
                LogEx.w(TAG, "监测到调用频率过高,直接忽略本次调用!", elapsedRealtime);
                onOK.run();
                return;
            }
        }
        // The key is read only from the main server. When it is true, every screen except login
        // skips the check and continues.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("DisableOtherAntiFraudHelperOnlyEnableLogin") && !isAtLogin)
        {
            LogEx.w(TAG, "其它关键业务的定位安全检测因为CM01的设置当前已经关闭!");
            onOK.run();
            return;
        }
        LogEx.i(TAG, "检测中", activityClass.getSimpleName());
        // The timestamp is stored before the task starts, so calls that arrive while this check is
        // still running also fall inside the five-second window. clockStartTime is kept separately
        // for the duration logs.
        final long clockStartTime = mLastCheckAsyncTime = SystemClock.elapsedRealtime();
        // doInBackground_ProcessIt returns true when a blocking condition was found, whether or
        // not the screen is later allowed to continue. It returns false when nothing blocking was
        // found or when an exception stopped the check.
        new ParallelAsyncTask4CpuWithDialog(activity, TextUtils.getString(R.string.h1309))
        {
            // Collects "name=value|" pieces from every step. The text is written to the final log
            // line and becomes the main record of why a device was flagged.
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
            // Label of an installed package from the merged package list. It is shown in the
            // dialog as an uninstall hint and stays null when none of the listed packages is
            // installed.
            private String mInstalledVirtualApkName;

            @Override
            protected Boolean doInBackground_ProcessIt() {
                try
                {
                    // Only logged and recorded here; in isNeedBlock this flag blocks regardless of
                    // any setting.
                    boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    mDebugInfo.append("isDebug=", isDebug, "|");
                    if (isDebug) {
                        LogEx.w(TAG, "isDebug=", isDebug);
                    }

                    // Root alone blocks only when the NoRunInUnSafeEnvAndNoRooted key is true, but
                    // it always triggers the diagnostic upload below.
                    boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=", isRoot, "|");
                    if (isRoot) {
                        LogEx.w(TAG, "isRoot=", isRoot);
                    }

                    // Each search below depends on a label written by getSystemBuildPropInfo. For
                    // example, the label "|debuggable=" followed by a property value of 1 produces
                    // the searched text "debuggable=1", so renaming a label there silently turns
                    // off its check here.
                    String systemBuildPropInfo = getSystemBuildPropInfo();
                    mDebugInfo.append("systemBuildPropInfo=", systemBuildPropInfo, "|");

                    boolean isDebug2 = systemBuildPropInfo.contains("debuggable=1");
                    if (isDebug2) {
                        LogEx.w(TAG, "isDebug2=", true);
                    }

                    // Comes from the mock-location setting, which
                    // getSystemBuildPropInfo_getSysSetting reduces to 1 or 0. This flag blocks
                    // unconditionally.
                    boolean isMockLocation = systemBuildPropInfo.contains("mock.location=1");
                    if (isMockLocation) {
                        LogEx.w(TAG, "isMockLocation=", true);
                    }

                    // Text comes from the su daemon service property, and running is the state
                    // that counts.
                    boolean isSuDaemonRunning = systemBuildPropInfo.contains("su_daemon=running");
                    if(isSuDaemonRunning) {
                        LogEx.w(TAG, "isSuDaemonRunning=", true);
                    }

                    // ADB counts as active when the adbd service state reads running, or when
                    // either the USB or the wireless debugging setting was reported as 1.
                    boolean isAdbRunning = systemBuildPropInfo.contains("adbd=running")
                            ||systemBuildPropInfo.contains("ADB=1")
                            ||systemBuildPropInfo.contains("WIFI_ADB=1")
                            ;
                    if (isAdbRunning) {
                        LogEx.w(TAG, "isAdbRunning=", true);
                    }

                    // Matches the Chinese label that getSystemBuildPropInfo writes for the
                    // development-settings flag. The same flag later adds the dialog hint and the
                    // button that opens developer settings.
                    boolean isDevMode = systemBuildPropInfo.contains("开发者模式=1");
                    if (isDevMode) {
                        LogEx.w(TAG, "isDevMode=", true);
                    }

                    // The whole text is uppercased, so any field that contains x86 in any letter
                    // case sets this flag. For example, CPU_ABI "x86_64" becomes "X86_64"; a
                    // fingerprint or description containing it also counts.
                    boolean isX86 = systemBuildPropInfo.toUpperCase().contains("X86");
                    if (isX86) {
                        LogEx.w(TAG, "检测到X86标识!大概率是模拟器!");
                    }

                    // Expected from the gsm.sim.state field, but any field in the text that
                    // contains NOT_READY sets it as well.
                    boolean noSIM = systemBuildPropInfo.contains("NOT_READY");
                    if (noSIM) {
                        LogEx.w(TAG, "居然没有SIM卡?应该是模拟器吧?");
                    }

                    // The callback gets the library's report text. Line breaks are collapsed to
                    // spaces, spaces around "=" are removed and the start marker is dropped, so
                    // the report fits into one "|"-separated debug entry.
                    boolean findEmulatorResult = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(), message ->
                            mDebugInfo.append("findEmulator=", message.replaceAll("[\r\n]+", " ")
                                    .replace(" = ", "=")
                                    .replace("Test start ", ""), "|"));
                    mDebugInfo.append("findEmulatorResult=", findEmulatorResult, "|");
                    if (findEmulatorResult) {
                        LogEx.w(TAG, "findEmulator=", true);
                    }

                    // Names from three sources are added to the library's shared collection on
                    // every check. Because that collection is not emptied between checks, the same
                    // names are added again by each run.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));
                    // remove duplicates while keeping the same collection instance
                    HashSet<String> uniqueVirtualPkgs = new HashSet<>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(uniqueVirtualPkgs);

                    // A fixed prefix plus the current process name is passed to the library. Only
                    // a non-blank returned type counts as running inside a virtual container.
                    String inVirtualApkType = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(), "JLBCheXiaoAiBaiDuNoAiSR" + SecurityCheckUtil.getSingleInstance().getCurrentProcessName(), null);

                    mDebugInfo.append("inVirtualApkType=", inVirtualApkType, "|");
                    boolean inVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(inVirtualApkType);
                    if (inVirtualApk) {
                        LogEx.w(TAG, "inVirtualApkType=", inVirtualApkType);
                    }

                    // Set by the package loop below as soon as any name from the merged list
                    // resolves to an installed application.
                    boolean isHadVirtualApkInstall = false;
                    final PackageManager packageManager = VSfaApplication.getInstance().getPackageManager();

                    // An empty result, whether from no match or a swallowed failure, leaves both
                    // fake-location flags false unless the package loop below sets them.
                    String mockLocationAppList = getMockLocationAppList(packageManager);
                    boolean isHadFakeLocationAppInstalled = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mockLocationAppList);
                    boolean isHadFakeLocationAppInstalledAndInBlackList = false;
                    if(isHadFakeLocationAppInstalled){
                        LogEx.w(TAG, "isHadFakeLocationAppInstalled=",
                                mockLocationAppList);
                        // The keyword and package blacklist is run against the collected text only
                        // when that text is non-blank.
                        isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList1(mockLocationAppList);
                    }

                    // Each name is probed with getApplicationInfo. NameNotFoundException is the
                    // normal result for a package that is not installed and is ignored, so only
                    // installed packages reach the body; other errors are logged and the loop
                    // moves on.
                    for(String packageName : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                        try {
                            final CharSequence charSequence = packageManager
                                    .getApplicationInfo(packageName, 128)
                                    .loadLabel(packageManager);
                            LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk="
                                    , inVirtualApk
                                    , packageName, charSequence);
                            isHadVirtualApkInstall = true;
                            mDebugInfo.append("isHadVirtualApkInstall=", true, "|",
                                    "黑名单APP=",
                                    charSequence,
                                    ":",
                                    packageName,
                                    "|");
                            // Overwritten on every match, so when several listed packages are
                            // installed, the dialog names the last one in iteration order.
                            mInstalledVirtualApkName = TextUtils.valueOfNoNull(charSequence);

                            // Only when the earlier scan found no mock-location app: an installed
                            // listed package that requests ACCESS_MOCK_LOCATION also sets that
                            // flag, with a marker in the debug text. The comparison ignores case.
                            if (!isHadFakeLocationAppInstalled) {
                                //判断包是否存在模拟定位的权限
                                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                                String[] permissions = packageInfo.requestedPermissions;
                                if (permissions != null && permissions.length > 0) {
                                    for (String str : permissions) {
                                        if ("android.permission.ACCESS_MOCK_LOCATION".equalsIgnoreCase(str)) {
                                            mDebugInfo.append("!复检到虚拟定位权限!", "|");
                                            isHadFakeLocationAppInstalled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // After one package matches the blacklist, later iterations skip the
                            // exact-name lookup.
                            if (!isHadFakeLocationAppInstalledAndInBlackList)
                            {
                                isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList2(packageName, charSequence);
                            }
                        }
                        catch (PackageManager.NameNotFoundException e) {
                        }catch (Exception e){
                            LogEx.e(TAG, "virtualPkgs", e);
                        }
                    }

                    // Non-blank means either a .so mapped from another package's path was found,
                    // or reading the map failed and the exception text came back. Both cases set
                    // the flag.
                    String procSelfMapsSoInfo = getProcSelfMapsSoInfo();
                    boolean isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(procSelfMapsSoInfo);
                    mDebugInfo.append("isHadOtherAppSoInfo=", isHadOtherAppSoInfo, "|",
                            "procSelfMaps=", procSelfMapsSoInfo, "|");
                    if (isHadOtherAppSoInfo) {
                        LogEx.e(TAG, "HadOtherAppSoInfo=", procSelfMapsSoInfo);
                    }

                    // Never null. A blank result means every checked ApplicationInfo field had its
                    // expected prefix.
                    String applicationPathInfo = getApplicationPathInfo(activity);
                    boolean isHadOtherAppInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(applicationPathInfo);
                    String matchKey = "";
                    boolean isBlackApp = false;
                    {
                        // Each merged-list name is tested as a substring of the mismatch text, and
                        // the first hit is kept in matchKey. A listed name that appears inside a
                        // reported data or source path therefore flags the app.
                        for (String key : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                            if(applicationPathInfo.contains(key)){
                                isBlackApp = true;
                                matchKey = key;
                                break;
                            }
                        }
                    }

                    mDebugInfo.append("isHadOtherAppInfo=", isHadOtherAppInfo, "|",
                            "IsBlackApp=", isBlackApp, "=", matchKey, "|",
                            "otherApplicationInfo=", applicationPathInfo, "|");
                    if (isHadOtherAppInfo) {
                        LogEx.e(TAG, "otherApplicationInfo=", applicationPathInfo, "isHadOtherAppSoInfo=", isHadOtherAppSoInfo);
                    }

                    boolean isHadOtherAppInfoAndIsTheNewBlackApp = false;
                    // A "/virtual/" segment in the mismatch text counts as an unlisted container,
                    // but only when no listed name already matched.
                    if(!isBlackApp && applicationPathInfo.contains("/virtual/"))
                    {
                        isHadOtherAppInfoAndIsTheNewBlackApp = true;
                        mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=", applicationPathInfo, "|");
                    }

                    boolean isXposedExist = EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=", isXposedExist, "|");
                    if (isXposedExist) {
                        LogEx.w(TAG, "isXposedExist=", true);
                    }

                    // The signature text from the library is hashed with Utils.computeMd5 and
                    // compared with a fixed hex value. Any other result, including a null or empty
                    // hash, sets the flag.
                    boolean isSignatureNoMatched = !"81F854E925D27F63E3F8F0F91D2C12B5".equals(Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance())));
                    mDebugInfo.append("isSignatureNoMatched=", isSignatureNoMatched, "|");
                    if (isSignatureNoMatched) {
                        LogEx.w(TAG, "isSignatureNoMatched=", true);
                    }

                    // The upload uses its own set of flags, which differs from isNeedBlock.
                    // isHadOtherAppInfo or isRoot trigger an upload even when their keys leave
                    // them non-blocking, while emulator, x86, ADB, no SIM, su daemon and
                    // fake-location flags alone never do.
                    if (isDebug || isDebug2 || isMockLocation || isRoot || isDevMode || inVirtualApk || isHadOtherAppSoInfo || isHadOtherAppInfo || isBlackApp || isHadOtherAppInfoAndIsTheNewBlackApp || isXposedExist || isSignatureNoMatched) {
                        if(!AntiFraudHelper.isHadUploaded){
                            try {
                                // An exception while starting the upload is logged and does not
                                // stop the check. The static flag is set only inside the callback,
                                // after UploadData is called.
                                VSfaPushManager.getZipFileAsync(mContext, true, false, true, mContext.getCacheDir(), zipFile -> {
                                    VSfaPushManager.UploadData(zipFile, null, new JsonObject());
                                    AntiFraudHelper.isHadUploaded = true;
                                });
                            }
                            catch (Exception e)
                            {
                                LogEx.e(TAG, e);
                            }
                        }
                    }

                    // Five flags always block: the debug check, the debuggable property, the
                    // mock-location setting, the hook-framework check and the signature mismatch.
                    // Each of the rest blocks only when its CM01 key, read from the second server
                    // first, is true; the second argument is the default. Example: an emulator is
                    // found and the key is unset, so the default true blocks. ADB is running with
                    // its key unset, so the default false only logs it.
                    boolean isNeedBlock = isDebug || isDebug2 || isMockLocation ||
                            (isRoot && (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false)))||
                            (isSuDaemonRunning && (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false)))||
                            (isDevMode && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoDevMode", true)) ||
                            (isAdbRunning && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoAdbRunning", false)) ||
                            (findEmulatorResult && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator", true)) ||
                            (inVirtualApk && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk", false)) ||
                            (isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall", false)) ||
                            (isHadOtherAppSoInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo", true)) ||
                            (isHadOtherAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo", false)) ||
                            (isBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo", true)) ||
                            (isHadOtherAppInfoAndIsTheNewBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo", true)) ||
                            (isX86 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86", true)) ||
                            (noSIM && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM", false)) ||
                            (isHadFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp", false)) ||
                            (isHadFakeLocationAppInstalledAndInBlackList && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoBlackFakeLocApp", true)) ||
                            isXposedExist || isSignatureNoMatched;
                    // The fixed marker is written to MainManagerActivity's static field on every
                    // check that gets this far, whatever the result.
                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_THE_HACKER";
                    {
                        // Three outcomes. Nothing blocking: onOK is published and false is
                        // returned. Blocking, but both main-server keys are off (NoRunInUnSafeEnv
                        // defaults to BuildConfig.IS_DEV_FOR_JLB): onOK is still published and
                        // true is returned. Otherwise the code falls through to the dialog.
                        if (!isNeedBlock) {
                            LogEx.i(TAG, "检测耗时=", SystemClock.elapsedRealtime() - clockStartTime, "检测结果=", isNeedBlock, mDebugInfo);
                            publishProgress(onOK);
                            return false;
                        } else if (!CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB)
                                && !CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted")) {
                            LogEx.d(TAG, "检测耗时=", SystemClock.elapsedRealtime() - clockStartTime, "检测结果=", isNeedBlock, mDebugInfo);
                            publishProgress(onOK);
                            return true;
                        }
                        LogEx.w(TAG, "检测耗时=", SystemClock.elapsedRealtime() - clockStartTime, "检测结果=", isNeedBlock, mDebugInfo);
                    }

                    // The dialog is shown only while the activity is alive. isDestroyed exists
                    // only from API 17, so on older devices only isFinishing is checked.
                    if(!activity.isFinishing() && !(Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
                        // If a file with a fixed name exists at the root of external storage, the
                        // device continues despite a blocking result.
                        if(new File(Environment.getExternalStorageDirectory(), "!"+"Ye6c692e7f873135fddf602c60f64a3ec6").exists()) {
                            LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                            publishProgress(onOK);
                            return true;
                        }
                        else {
                            // The message uses the i18n text with a string resource as fallback.
                            // It then adds an uninstall hint naming mInstalledVirtualApkName when
                            // one was found, and a hint to turn off development settings when
                            // isDevMode is set.
                            final StringBuilder msg = new StringBuilder();
                            msg.append(VSfaI18N.getResText("NoRunInUnSafeEnvTips", TextUtils.getString(R.string.h1268)));
                            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName)) {
                                msg.append("\n\n").append(TextUtils.getString(R.string.info_need_uninstall)).append(mInstalledVirtualApkName).append("\n");
                            }
                            if (isDevMode) {
                                msg.append("\n\n").append(TextUtils.getString(R.string.info_need_close_dev_mode)).append("\n");
                            }
                            LogEx.w(TAG, "弹窗提示=", msg);
                            // Closes the app if the dialog is never answered. It is posted with a
                            // delay of 60 * 1000 = 60000 ms, and both buttons remove it before
                            // acting.
                            final Runnable fixNoDialogError = () -> {
                                LogEx.e(TAG, "检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                                WebApiLogout.closeNow(activity);
                            };
                            // Scheduling the fallback and showing the dialog are handed to
                            // publishProgress together, the same route that onOK takes.
                            publishProgress(() -> {
                                activity.getWindow().getDecorView().postDelayed(fixNoDialogError, 60 * 1000);
                                // The dialog cannot be cancelled, and if it is cancelled anyway
                                // the cancel listener closes the app. The negative button exists
                                // only when isDevMode is set; otherwise its label and listener are
                                // null, so no button is added.
                                MessageUtils
                                        .showDialogSafely(new AlertDialog.Builder(activity)
                                                .setTitle(TextUtils.getString(R.string.j1027))
                                                .setMessage(msg)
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
                                                        // The log records whether the fallback was still
                                                        // pending when removed. Developer settings open
                                                        // before the cancel logout runs.
                                                        LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了去关闭开发者", activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                        openDevelopmentSettings(activity);
                                                        WebApiLogout.executGetCancel(activity, true);
                                                    }
                                                }:null)
                                                .setPositiveButton(TextUtils.getString(R.string.label_sure),
                                                        new OnNoRepeatDialogClickListener() {
                                                            @Override
                                                            public void onClickEx(DialogInterface dialog, int which) {
                                                                // Removes the pending fallback, then runs the same
                                                                // cancel logout as the other button.
                                                                LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定", activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                                                WebApiLogout.executGetCancel(activity, true);
                                                            }
                                                        })
                                                .create());
                            });
                            // true only means the dialog was queued. The caller's onOK is never
                            // run on this path.
                            return true;
                        }
                    }

                    // Reached only when blocking applies but the activity is finishing or
                    // destroyed. Neither onOK nor a dialog is published.
                    LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                    return true;
                }catch (Exception e){
                    // Any exception in the check is logged and ends with false. Nothing is
                    // published, so onOK does not run.
                    LogEx.e(TAG, e);
                }
                return false;
            }
        }.execute();
    }

    /**
     * Text from two sources. First, lines of VSfaPushManager.getAppList() that contain the "模拟定位"
     * tag are kept, each followed by "`". Second, packages holding ACCESS_MOCK_LOCATION are passed
     * to the signature whitelist check. Returns "" when nothing was collected; after an exception
     * it returns whatever was collected before it.
     */
    @NonNull
    public static String getMockLocationAppList(PackageManager packageManager) {
        StringBuilder mockLocationAppList = new StringBuilder();
        try {
            String appInfo = VSfaPushManager.getAppList();
            String[] split = appInfo.split("\n");
            for (String str : split) {
                if (str.contains("模拟定位")) {
                    mockLocationAppList.append(str).append("`");
                }
            }
            List<PackageInfo> packageInfos = new ArrayList<>();
            // The permission query differs by API level: PackageInfoFlags from 33, signing
            // certificates from 28 to 32, legacy signatures from 18 to 27. Below 18 the query is
            // skipped and only the tagged text lines count.
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfos.addAll(packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS)));
            } else if (Build.VERSION.SDK_INT >= 28) {
                packageInfos.addAll(packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS));
            } else if (Build.VERSION.SDK_INT >= 18) {
                packageInfos.addAll(packageManager.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS));
            }
            for (PackageInfo packageInfo : packageInfos) {
                // The builder is passed into the VSfaPushManager check. A true result adds "^"
                // after that package's entry.
                if (VSfaPushManager.getSignatureMd5AndExcludeWhiteList(packageManager, packageInfo, mockLocationAppList)) {
                    mockLocationAppList.append("^");
                }
            }
            if (mockLocationAppList.length() > 0) {
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", mockLocationAppList);
            }
        } catch (Exception e) {
            LogEx.e(TAG, "获取具有敏感权限的APP", e);
        }
        return mockLocationAppList.toString();
    }

    /**
     * The text is lowercased with Locale.ROOT and the "|模拟定位!" tag is removed, so the tag's own
     * characters cannot match a keyword. Returns true on the first keyword or package name found
     * as a substring. Example: a label containing "GPS" becomes "gps" and matches the keyword
     * "gps".
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList1(String fullAppListString) {
        fullAppListString = fullAppListString.toLowerCase(Locale.ROOT).replace("|模拟定位!", "");

        List<String> blackList_app = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList();
        blackList_app.addAll(checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList());
        for(String blackKeyWord : blackList_app){
            // Blank entries, which can come from server lists, are skipped so they cannot match
            // every text.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(blackKeyWord))
                continue;
            if(fullAppListString.contains(blackKeyWord)){
                LogEx.w(TAG, "检测到安装了黑名单模拟位置的APP=", fullAppListString, "命中关键字=", blackKeyWord);
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the text check, this one needs an exact package-name match against the package list.
     */
    private static boolean checkIsHadFakeLocationAppInstalledAndInBlackList2(String packageName, CharSequence charSequence) {
        final boolean isHadFakeLocationAppInstalledAndInBlackList = checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList().contains(packageName);
        if(isHadFakeLocationAppInstalledAndInBlackList){
            LogEx.w(TAG, "检测到包名是模拟位置黑名单APP=", packageName, charSequence);
        }
        return isHadFakeLocationAppInstalledAndInBlackList;
    }

    /**
     * Builds a new list on each call: fixed keywords first, then the main-server keyword list. The
     * caller can therefore append to it without changing later results.
     */
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackKeyWordList() {
        List<String> blackKeyWordList = new ArrayList<>();
        blackKeyWordList.add("定位");
        blackKeyWordList.add("位置");
        blackKeyWordList.add("gps");
        blackKeyWordList.add("位移");
        blackKeyWordList.add("fake");
        blackKeyWordList.add("模拟"/*模拟器*/);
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
        blackKeyWordList.addAll(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackKeyWordList"));
        return blackKeyWordList;
    }

    @NonNull
    private static List<String> checkIsHadFakeLocationAppInstalledAndInBlackList_getBlackPackageList() {
        // Starts as a copy of the main-server package list, and the fixed names are appended after
        // it. The list is rebuilt on every call, so the merge step and both blacklist checks each
        // read CM01 again.
        List<String> blackList_app = new ArrayList<>(CM01_LesseeCM.getListOnlyFromMainServer("NoRunInUnSafeEnvAndFakeLocAppBlackPackageList"));
        blackList_app.add("com.paint.dwjl");
        blackList_app.add("com.paint.yssh");
        blackList_app.add("com.theappninjas.fakegpsjoystick");
        blackList_app.add("com.sdfsad.a123sdfaaa");
        blackList_app.add("com.droi.adocker.prp.addon.arm64");
        blackList_app.add("com.droi.adocker.pro");
        blackList_app.add("io.xudwoftencentmm");
        blackList_app.add("com.alibaba.dingtalk.focus");
        blackList_app.add("location.changer.fake.gps.spoof.emulator");
        blackList_app.add("ltd.lemeng.mockmap");
        blackList_app.add("top.xuante.moloc");
        blackList_app.add("xyz.xccb.liddhe");
        blackList_app.add("com.zhongxiong.sleeptimer");
        blackList_app.add("com.yuxi.fakergps");
        blackList_app.add("com.yunyou");
        blackList_app.add("com.xmstudio.locationmock");
        blackList_app.add("com.wifi99.android.locationcheater");
        blackList_app.add("com.wzmn.fs");
        blackList_app.add("com.wzmn.fs.addon.arm64");
        blackList_app.add("com.weidukongjian.location");
        blackList_app.add("com.tencen.mobileinside");
        blackList_app.add("com.navovo.mockmap");
        blackList_app.add("com.pdwl.mockgps");
        blackList_app.add("com.pdwl.quickmock");
        blackList_app.add("com.moli.virtuallocation");
        blackList_app.add("com.mh.mocklocation");
        blackList_app.add("com.location.magic");
        blackList_app.add("com.location.xiaoshenqi");
        blackList_app.add("com.location.jiaotv");
        blackList_app.add("com.location.jiaotv.plugin");
        blackList_app.add("com.lexa.fakegps");
        blackList_app.add("com.liufei.vlocation");
        blackList_app.add("com.justmmock.location");
        blackList_app.add("com.huichongzi.locationmocker");
        blackList_app.add("com.zcshou.gogogo");
        blackList_app.add("com.stx.jtmulti");


        blackList_app.add("com.location.jiaotu");
        blackList_app.add("com.location.jiaotu.plugin");
        blackList_app.add("com.qh.privacysec");
        blackList_app.add("com.location.assistant");
        blackList_app.add("com.imuji.vhelper");
        blackList_app.add("com.zb.xapp");
        blackList_app.add("com.weizhi.moni");
        blackList_app.add("com.fy32.location");
        blackList_app.add("com.location.universal");
        blackList_app.add("com.pdwl.jkgpsmock");
        blackList_app.add("com.third.ysgj");
        blackList_app.add("dev.lerist.fakelocation");
        blackList_app.add("com.lerist.fakelocation");
        blackList_app.add("weifan.vvgps");
        blackList_app.add("change.top.location");
        blackList_app.add("cn.cnnint.qudingwei");
        blackList_app.add("com.ahcupf4570.bfu4570pch");
        blackList_app.add("com.bigsing.fakemap");
        blackList_app.add("com.ce.uk312");
        blackList_app.add("com.ce.iu3");
        blackList_app.add("com.changelocation");
        blackList_app.add("com.ck.location");
        blackList_app.add("com.csquanyan.dinweishenqi");
        blackList_app.add("com.dailyke.runwalk");
        blackList_app.add("com.daka.like");
        blackList_app.add("com.dayan.phonelocation");
        blackList_app.add("com.aklala.rwx");
        blackList_app.add("com.deniu.multi");
        blackList_app.add("com.dingwei");
        blackList_app.add("com.dingweixiugai");
        blackList_app.add("com.dingweixiugaiw1");
        blackList_app.add("com.dingweizshou");
        blackList_app.add("com.doubee.location");
        blackList_app.add("com.drawable.flash");
        blackList_app.add("com.droi.adocker.wzmnfs");
        blackList_app.add("com.example.mockgps");
        blackList_app.add("com.felix.mocklocation");
        blackList_app.add("net.anylocation");
        blackList_app.add("com.txy.anywhere");
        blackList_app.add("com.ft.mapp");
        blackList_app.add("com.ft.sp.mapp");
        blackList_app.add("com.hehax.wzxg");
        blackList_app.add("com.hjk66.xndw");
        blackList_app.add("com.hoss.dressing");
        blackList_app.add("com.huan.location");
        blackList_app.add("com.huirw.vlmaster");
        blackList_app.add("com.isocial.fakelocation");
        blackList_app.add("com.jtjsb.mndwsq");
        blackList_app.add("com.jtjsb.virtualdwsq");
        blackList_app.add("com.jtjsb.virtuallocation");
        blackList_app.add("com.jtjsb.xndwsq");
        blackList_app.add("com.jtjsb.xnwzdashi");
        blackList_app.add("com.jufeng.jibub.channel_xunidww_10");
        blackList_app.add("com.just_soft.gps");
        blackList_app.add("com.kollway.android.mocklocation");
        blackList_app.add("com.kuxiong.phonelocation");
        blackList_app.add("com.leaves.zhushou");
        blackList_app.add("com.lexa.fakegpsdonate");
        blackList_app.add("com.lfqy.virtuallocation");
        blackList_app.add("com.litemob.dingweijingling");
        blackList_app.add("com.lkr.fakelocation");
        blackList_app.add("com.location.query");
        blackList_app.add("com.location.virtuallocation");
        blackList_app.add("com.lylm.virtualposition");
        blackList_app.add("com.mengyinyi.cn");
        blackList_app.add("com.mpp.wndw");
        blackList_app.add("com.my.wzdw");
        blackList_app.add("com.myapp.location");
        blackList_app.add("com.nanju.pthrough");
        blackList_app.add("com.nanoha.magicparticles");
        blackList_app.add("com.punch.dinglocation");
        blackList_app.add("com.qqkj66.virtuallocation");
        blackList_app.add("com.rong.xposed.fakelocation");
        blackList_app.add("com.sadjoke.fake");
        blackList_app.add("com.sjzf.location");
        blackList_app.add("com.svm.proteinbox_location");
        blackList_app.add("com.taozhiyu.fake.location");
        blackList_app.add("com.templa.mockloc");
        blackList_app.add("com.through.throughlocation");
        blackList_app.add("com.tiantian.android.jingling.mock.locate.tool");
        blackList_app.add("com.tim.apps.mockgps");
        blackList_app.add("com.tistory.maxxgreen.app.virtuallocation");
        blackList_app.add("com.tuokebao.multigps");
        blackList_app.add("com.tzh.mob");
        blackList_app.add("com.virtual.anylocation");
        blackList_app.add("com.vitual.location");
        blackList_app.add("com.webh5.md39e3fb7f1ee9138ae43d10e38f76d01");
        blackList_app.add("com.wechathelper");
        blackList_app.add("com.wl.chawei_location");
        blackList_app.add("com.wsk.mockgps");
        blackList_app.add("com.wstro.virtuallocation");
        blackList_app.add("com.wx.mockgps");
        blackList_app.add("com.xiaole.virtuallocation");
        blackList_app.add("com.xiaoniu.location");
        blackList_app.add("com.xiaoya.xndw");
        blackList_app.add("com.xunidingwei.newlocation");
        blackList_app.add("com.xxykj.editlocation");
        blackList_app.add("com.xzj.multiapps");
        blackList_app.add("com.yy.xuniweizhi");
        blackList_app.add("com.zczm.daka");
        blackList_app.add("com.zczm.weix");
        blackList_app.add("com.zerowidth.mock");
        blackList_app.add("com.zihu.fakeh");
        blackList_app.add("dkplugin.kfz.tvg");
        blackList_app.add("dkplugin.vkp.svd");
        blackList_app.add("dkplugin.jdk.qlk");
        blackList_app.add("dkplugin.jvx.axc");
        blackList_app.add("dkplugin.ypx.okr");
        blackList_app.add("dkplugin.olx.aug");
        blackList_app.add("duowan.duokaifenshen.luohe");
        blackList_app.add("gentools.fakealllocation");
        blackList_app.add("io.xndwofmmtt");
        blackList_app.add("io.xndwofxndwZS");
        blackList_app.add("io.xudwoftencentmm.addon.arm32");
        blackList_app.add("io.xudwoftencentmn");
        blackList_app.add("name.caiyao.fakegps");
        blackList_app.add("net.anylocation.ultra");
        blackList_app.add("om.wechatanywhere");
        blackList_app.add("plan3x.emptycityplan.mloc");
        blackList_app.add("cn.perfect.clockinl");
        blackList_app.add("com.chongzi.lcvip");
        blackList_app.add("com.lxzs");
        blackList_app.add("com.zui.position.travel");
        return blackList_app;
    }

    /**
     * From Android R on, the name is read from getInstallSourceInfo; earlier it uses the older
     * call. Any exception, including an unknown package, gives null, which appears in the property
     * text as "|Installer=null".
     */
    public static String getInstallerPackageName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                return pm.getInstallerPackageName(packageName);
            }
        } catch (Exception e) {
            LogEx.w(TAG, e);
            return null;
        }
    }

    /**
     * For each key present in the JSON, the value should start with dataDir followed by a fixed
     * package prefix. A blank value is logged as an error and not recorded. If a pattern is given,
     * its first match is replaced by dataDir and the test is retried; for example "/data/user/10/"
     * plus the prefix becomes "/data/user/0/" plus the prefix, which passes with a warning. Any
     * other mismatch is appended as "key:value|".
     */
    private static void getOtherApplicationInfo_CheckIt(StringBuilder strB, JSONObject obj, @NonNull String dataDir, @Nullable Pattern replaceDataDirPattern, String...keys) {
        String verifyValue = TextUtils.valueOfNoNull(dataDir) + "com.hisightsoft.haixiaotong";
        for(String key : keys){
            if(obj.has(key)){
                String value = obj.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, value, obj.toString());
                }
                else if(!value.startsWith(verifyValue))
                {
                    if(replaceDataDirPattern != null) {
                        String nativeValue16 = replaceDataDirPattern.matcher(value).replaceFirst(dataDir);
                        if (nativeValue16.startsWith(verifyValue)) {
                            LogEx.w(TAG, "检测到系统级分身路径,已忽略", "key=", key, value);
                            continue;
                        }
                    }
                    strB.append(key).append(':').append(value).append('|');
                }
            }
        }
    }

    /**
     * From API 30 on, install paths can include an extra generated directory, so a value without
     * the plain "/data/app/" plus prefix plus "-" start is split on "/" and its fifth part is
     * checked.
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder strB, JSONObject obj, String...keys) {
        for(String key : keys){
            if(obj.has(key)){
                String sourceDir_end_81_30 = obj.optString(key);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(sourceDir_end_81_30)) {
                    LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", key, sourceDir_end_81_30, obj.toString());
                }
                else if(!sourceDir_end_81_30.startsWith("/data/app/com.hisightsoft.haixiaotong-"))
                {
                    // Example: "/data/app/~~ab==/pkg-1/base.apk" splits into "", "data", "app",
                    // "~~ab==", "pkg-1", "base.apk". Index 4 is the package directory, so it must
                    // start with the prefix and "-"; if there are fewer than five parts, the value
                    // is recorded.
                    String[] newValues = sourceDir_end_81_30.split("/");
                    if(newValues.length < 5 || !newValues[4].startsWith("com.hisightsoft.haixiaotong-")) {
                        strB.append(key).append(':').append(sourceDir_end_81_30).append('|');
                    }
                }
            }
        }
    }

    /**
     * ApplicationInfo is serialized to JSON by field name, so the keys below are field names. The
     * result lists every field whose value lacks its expected prefix. A failure also returns "",
     * exactly as when no field mismatched.
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getApplicationPathInfo(Context context) {
        try{
            StringBuilder otherApplicationInfo = new StringBuilder();
            JSONObject applicationInfoObj = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));
            // Up to API 22, dataDir is expected under "/data/data/" with no other-user mapping.
            // Later versions expect "/data/user/0/" and map any numeric user id back to 0 before
            // rejecting.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                getOtherApplicationInfo_CheckIt(otherApplicationInfo, applicationInfoObj, "/data/data/", null, "dataDir");
            } else {
                getOtherApplicationInfo_CheckIt(otherApplicationInfo, applicationInfoObj, "/data/user/0/", Pattern.compile("/data/user/\\d+/"), "dataDir", "credentialProtectedDataDir");
            }
            // Checked on every API level. On versions whose ApplicationInfo lacks this field,
            // has() is false and the key is skipped.
            getOtherApplicationInfo_CheckIt(otherApplicationInfo, applicationInfoObj, "/data/user_de/0/", Pattern.compile("/data/user_de/\\d+/"), "deviceProtectedDataDir");
            // From API 30 on, the source paths go through the split check. Earlier, native and
            // source paths must be under "/data/app/", with "/mnt/asec/" paths mapped onto it
            // before rejecting.
            if (Build.VERSION.SDK_INT >= 30) {
                getOtherApplicationInfo_CheckDataAPP_SDK30(otherApplicationInfo, applicationInfoObj, "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            } else {
                getOtherApplicationInfo_CheckIt(otherApplicationInfo, applicationInfoObj, "/data/app/", Pattern.compile("/mnt/asec/"), "nativeLibraryDir", "publicSourceDir", "scanPublicSourceDir", "scanSourceDir", "sourceDir");
            }
            // An empty dataDir means the process name, task affinity and package name must
            // themselves start with the package prefix.
            getOtherApplicationInfo_CheckIt(otherApplicationInfo, applicationInfoObj, "", null, "processName", "taskAffinity", "packageName");
            return otherApplicationInfo.toString();
        }catch (Exception e){
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
            return "";
        }
    }

    /**
     * Reads this process's memory map line by line and returns one "segment\tline\n" entry for
     * each shared library loaded from an app, user-data, storage or temp path whose package
     * segment lacks the package prefix.
     */
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getProcSelfMapsSoInfo() {
        try (BufferedReader localBufferedReader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            StringBuilder  soInfo = new StringBuilder();
            for (String str1;(str1 = localBufferedReader.readLine()) != null;) {
                // Only lines ending in ".so" are examined, and only when they contain one of these
                // path markers.
                if (str1.endsWith(".so") && (
                        str1.contains("/data/app/") ||
                                str1.contains("/data/data/") ||
                                str1.contains("/mnt/asec/") ||
                                str1.contains("/data/user") ||
                                str1.contains("/storage/emulated/") ||
                                str1.contains("/sdcard/") ||
                                str1.contains("/data/local/tmp")))
                {
                    // The offset is the length of "/data/app/" (10) or of "/data/data/" (11).
                    // Example: a line with "/data/app/com.a.b-1/lib/arm64/libx.so" starts reading
                    // just after "/data/app/", and the next "/" ends the segment "com.a.b-1".
                    int startPos1 = str1.indexOf("/") + (str1.contains("/data/app/") ? 10 : 11);
                    int endPos2 = str1.indexOf("/", startPos1);

                    String packageName = str1.substring(startPos1, endPos2);

                    //安卓11+之后增加的摊一次的不确定id
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && packageName.startsWith("~~") && packageName.endsWith("=="))
                    {
                        int startPos2 = endPos2+1;
                        endPos2 = str1.indexOf("/", startPos2);
                        packageName = str1.substring(startPos2, endPos2);
                    }
                    // Mappings from the app's own prefix and from the WebView library are ignored.
                    if (!packageName.startsWith("com.hisightsoft.haixiaotong") && !str1.contains("libwebviewchromium.so"))
                    {
                        soInfo.append(packageName).append('\t').append(str1).append('\n');
                    }
                }
            }
            return soInfo.toString();
        }catch (Exception e)
        {
            // Any failure returns the exception text. It is non-blank, so the check counts it as a
            // hit.
            return e.toString();
        }
    }

    /**
     * Builds one "|label=value" string. It holds debug and service properties; mock, ADB, wireless
     * ADB and development settings as 1 or 0; the installer and active device admins; system and
     * Wi-Fi proxy; then architecture and Build identity fields. The check searches this string,
     * and the whole string is also stored in the debug text.
     */
    public static String getSystemBuildPropInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable"));
        builder.append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon"));
        builder.append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd"));

        // This context serves both the settings section and the Wi-Fi proxy lookup. A failure
        // inside the try skips only the rest of that section; the property and Build fields are
        // still appended.
        final Context context = ActivityTracker.requireContext();
        try
        {
            ContentResolver contentResolver = context.getContentResolver();

            builder.append("|allow_mock=").append(SystemPropertiesProxy.get("ro.allow.mock.location")).append("|mock.location=");
            builder.append(getSystemBuildPropInfo_getSysSetting(contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION));
            builder.append("|ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, Settings.Global.ADB_ENABLED));
            builder.append("|WIFI_ADB=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, "adb_wifi_enabled"));
            builder.append("|开发者模式=").append(getSystemBuildPropInfo_getSysSetting(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));

            String installerPackageName = getInstallerPackageName(VSfaApplication.getInstance());
            builder.append("|Installer=").append(installerPackageName);

            // Active device admins are written as short component names, each followed by ";".
            // When there are none, nothing follows "|Admins=".
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            List<ComponentName> admins = mDevicePolicyManager.getActiveAdmins();
            builder.append("|Admins=");
            if(admins != null && !admins.isEmpty()){
                for (ComponentName admin : admins) {
                    builder.append(admin.toShortString()).append(';');
                }
            }

        }catch (Exception e){
            LogEx.e(TAG, "开发者模式", e);
        }
        // Records the system proxy as host:port, then adds the active network's proxy through the
        // helper.
        builder.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost"));
        builder.append(":").append(SystemPropertiesProxy.get("http.proxyPort"));
        getSystemBuildPropInfo_addWiFiProxyInfo(context, builder);

        // Architecture and identity fields are kept for logs and uploads. Of these, the check
        // reads only "X86" (case-insensitive, in any field) and "NOT_READY".
        builder.append("|arch=").append(SystemPropertiesProxy.get("ro.arch"));
        builder.append("|variant=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.variant"));
        builder.append("|features=").append(SystemPropertiesProxy.get("dalvik.vm.isa.x86.features"));
        builder.append("|arm=").append(SystemPropertiesProxy.get("ro.dalvik.vm.isa.arm"));
        builder.append("|CPU_ABI=").append(Build.CPU_ABI);
        builder.append("|CPU_ABI2=").append(Build.CPU_ABI2);
        builder.append("|abilist=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist"));
        builder.append("|abilist32=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist32"));
        builder.append("|abilist64=").append(SystemPropertiesProxy.get("ro.product.cpu.abilist64"));
        builder.append("|description=").append(SystemPropertiesProxy.get("ro.build.description"));
        builder.append("|fgp1=").append(Build.FINGERPRINT);
        builder.append("|fgp2=").append(SystemPropertiesProxy.get("ro.bootimage.build.fingerprint"));
        builder.append("|characteristics=").append(SystemPropertiesProxy.get("ro.build.characteristics"));
        builder.append("|BOOTLOADER=").append(Build.BOOTLOADER);
        builder.append("|bootmode=").append(SystemPropertiesProxy.get("ro.bootmode"));
        builder.append("|gsm.sim.state=").append(SystemPropertiesProxy.get("gsm.sim.state"));
        builder.append("|gsm.network.type=").append(SystemPropertiesProxy.get("gsm.network.type"));
        builder.append("|ID=").append(android.os.Build.ID);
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
        builder.append("|RADIO=").append(Build.RADIO);
        builder.append("|HARDWARE=").append(Build.HARDWARE);
        builder.append("|TYPE=").append(Build.TYPE);
        builder.append("|TAGS=").append(Build.TAGS);
        builder.append("|USER=").append(android.os.Build.USER);
        builder.append("|HOST=").append(android.os.Build.HOST);
        return builder.toString();
    }

    /**
     * From API 23 only; earlier versions add nothing. Uses the active network's link properties.
     * It writes "|wifi=" when there are none, an empty "|wifi.proxy=" when no proxy is set, and
     * otherwise host:port, "@" plus the PAC URL when present, and "~" plus the exclusion list as
     * JSON. Errors are logged and drop the entry.
     */
    private static void getSystemBuildPropInfo_addWiFiProxyInfo(Context context, StringBuilder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network activeNetwork = cm.getActiveNetwork();
                LinkProperties lp = cm.getLinkProperties(activeNetwork);

                if (lp == null) {
                    builder.append("|wifi=");
                } else {

                    ProxyInfo proxyInfo = lp.getHttpProxy();
                    if (proxyInfo == null) {
                        builder.append("|wifi.proxy=");
                    } else {
                        String host = proxyInfo.getHost();
                        int port = proxyInfo.getPort();
                        builder.append("|wifi.proxy=").append(host).append(":").append(port);

                        Uri pacUri = proxyInfo.getPacFileUrl();
                        if (pacUri != null) {
                            builder.append("@").append(pacUri);
                        }

                        String[] exclusionList = proxyInfo.getExclusionList();
                        // The length is tested before index 0 is read. The list is added only when
                        // its first entry is non-blank.
                        if (exclusionList.length > 0 && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(exclusionList[0])) {
                            builder.append("~").append(JsonUtils.toJson(exclusionList));
                        }
                    }
                }
            } catch (Exception e) {
                LogEx.e(TAG, "getSystemBuildPropInfo_addWiFiProxyInfo", e);
            }
        }
    }

    /**
     * Returns 1 only when a store holds exactly 1: Settings.Global is tried first on API 17 and
     * later, then Settings.Secure. A missing key or a SecurityException falls through, so the
     * result is 0. Example: a key found only in Secure with value 1 returns 1 from the second
     * lookup.
     */
    @SuppressWarnings("deprecation")
    public static int getSystemBuildPropInfo_getSysSetting(ContentResolver contentResolver,
                                                           String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                if (Settings.Global.getInt(contentResolver, key) == 1) return 1;
            } catch (Settings.SettingNotFoundException | SecurityException ignored) {
            }
        }
        try {
            if (Settings.Secure.getInt(contentResolver, key) == 1) return 1;
        } catch (Settings.SettingNotFoundException | SecurityException ignored) {}
        return 0;
    }

    /**
     * Opens the developer settings screen. If no activity handles it, opens the main settings
     * screen with a toast telling the user how to reach the developer options; if that also fails,
     * shows a toast asking the user to do it by hand.
     */
    public static void openDevelopmentSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e1) {
            try {
                Intent mainIntent = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(mainIntent);
                Toast.makeText(context, "请前往：设置 → 关于手机 → 连续点击「版本号」", Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                Toast.makeText(context, "无法跳转，请手动操作", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends one analytics event whose value is "md5|S|package|label", where S means the app has
     * FLAG_SYSTEM and U marks any other app.
     */
    public static void reportFakeLocationApp(PackageManager packageManager, PackageInfo packageInfo) {
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("FakeLocAppInfo_16467", String.format("%s|%s|%s|%s",
                VSfaPushManager.getSignatureMd5AndOrg(packageInfo),
                (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" :"U",
                packageInfo.packageName,
                packageInfo.applicationInfo.loadLabel(packageManager)));

        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", eventParams);
    }

    /**
     * Runs a random gate, then scans today's log file on a low-priority background thread. A line
     * containing either of two search strings ends the whole app, unless that line also contains
     * "ZSTD".
     */
    public static void checkLogFileAndFinishApp(){
        try {
            // Only an even value starts the scan; the range of values comes from RandomUtils.
            int randomToCheckLogAndFinishAppInt = RandomUtils.getRandomIntRange(3, 1);
            if(randomToCheckLogAndFinishAppInt % 2 == 0) {
                Thread t = new Thread(() -> {
                    try {
                        LogEx.i(TAG, "fafeng2");
                        // Uses the larger of the internal clock's date and the device date, both
                        // as yyyyMMdd integers, so the later day's file is read even when the
                        // device clock lags. A missing file throws, is logged, and leaves the app
                        // running.
                        int max = Math.max(Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd")), Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date())));
                        String logFileName = max + ".log";
                        File dir = VSfaApplication.getInstance().getDir("log", Context.MODE_PRIVATE);
                        try (BufferedReader reader = new BufferedReader(new FileReader(new File(dir, logFileName)))) {
                            // Both search strings are built at run time by decompressing embedded
                            // Base64 payloads. A null result becomes an empty string through
                            // valueOfNoNull.
                            String errMessage = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNIAEBACJpc1NpZ25hdHVyZU5vTWF0Y2hlZFx1MDAzZHRydWUi", Base64.NO_WRAP),
                                    String.class));
                            String haValue = TextUtils.valueOfNoNull(ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), Base64.decode("KLUv/SPmIrYNJCEBACIgRSB8IEFudGlGcmF1ZCB8IEhhZE90aGVyQXBwU29JbmZvIg==", Base64.NO_WRAP),
                                    String.class));
                            for (String string = reader.readLine(); string != null; string = reader.readLine()) {
                                if (string.contains(errMessage)
                                        || string.contains(haValue)) {
                                    // The scan stops at the first matching line. If that line also
                                    // contains "ZSTD", the method returns with no action;
                                    // otherwise the whole app is finished.
                                    if (string.contains("ZSTD")) {
                                        return;
                                    }
                                    LogEx.i(TAG, "fafeng3", string.contains(errMessage)?  errMessage : haValue);//不要打印其它诡异的!
                                    BaseApplication.finishWholeApp(VSfaApplication.getInstance());
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogEx.e(TAG, e);
                    }
                });
                // Minimum priority keeps the file scan from competing with UI work.
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        }catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * For even version codes only, and only when the random value is not a multiple of 4, rewrites
     * default SharedPreferences entries whose keys match two regex patterns. Errors are logged and
     * nothing is committed.
     */
    public static void clearSuspiciousPreferences(int versionCode) {
        try {
            if(versionCode % 2 != 0) return;
            int randomToClearSuspiciousPreferencesInt = RandomUtils.getRandomIntRange(9, 1);
            if(randomToClearSuspiciousPreferencesInt % 4 == 0){
                return;
            }
            android.content.SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(VSfaApplication.getInstance());
            Map<String, ?> all = preference.getAll();
            android.content.SharedPreferences.Editor ed = preference.edit();
            for (Map.Entry<String, ?> en : all.entrySet()) {
                // matches() must cover the whole key: any one character followed by one or more
                // digits, such as "a12". Such an entry is overwritten with boolean false, whatever
                // type it had.
                if(en.getKey().matches(".\\d+")) {
                    LogEx.i(TAG, "fafeng4", en.getKey(), en.getValue());
                    ed.putBoolean(en.getKey(), false);
                }
                else if(en.getKey().matches("(.\\d+)|(.[3,])")) {
                    LogEx.i(TAG, "fafeng4", en.getKey(), en.getValue());
                    ed.putString(en.getKey(), TextUtils.valueOfNoNull(en.getValue()) + en.getKey());
                }
            }
            // apply() writes the changes asynchronously; any failure before this line leaves the
            // stored preferences unchanged.
            ed.apply();
        }catch (Exception e) {
            LogEx.e(TAG, "", e);
        }
    }
}
