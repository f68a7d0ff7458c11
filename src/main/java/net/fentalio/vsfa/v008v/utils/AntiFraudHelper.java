/*
 * Runs a series of device checks on a background task and then either lets the caller continue or
 * blocks it with a dialog that leads to logout. checkAsync gathers signals for debugging, root,
 * emulator, virtual containers, mock-location apps, foreign native libraries in the process map,
 * unexpected application-info paths, Xposed and the signing digest. It appends each one to a
 * shared debug string and ORs them together, mostly gated by per-signal server flags. The public
 * static helpers each return a string, and the caller reads any non-blank content as a finding.
 * The continuation is always handed over through publishProgress, the same route used for the
 * blocking dialog.
 */
package net.fentalio.vsfa.v008v.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lahm.library.EasyProtectorLib;
import com.lahm.library.SecurityCheckUtil;
import com.lahm.library.VirtualApkCheckUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.AppAnalyticsHelper;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.SystemPropertiesProxy;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v005v.push.AppSignatureMd5WhiteList;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.WebApiLogout;

import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state of its own, apart from the shared
 * VirtualApkCheckUtil package list that checkAsync fills.
 */
public class AntiFraudHelper
{
    private static final String TAG = "AntiFraud";

    /**
     * onOK is passed to publishProgress only in these cases: the environment is accepted, blocking
     * is switched off in main-server config, or the test marker file exists. If the activity is
     * finishing or destroyed while the environment is flagged, or if any check throws, onOK never
     * runs.
     */
    public static void checkAsync(Activity activity, Runnable onOK)
    {
        LogEx.i(TAG, "检测中");
        // Taken before the task is built, so the logged duration also covers the task's start-up.
        long startTime = SystemClock.elapsedRealtime();
        new ParallelAsyncTask4CpuWithDialog(activity, "安全检测")
        {
            // Collects "name=value|" fragments from every check and is logged with the elapsed
            // time once the decision is made.
            final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
            // Overwritten for each installed blacklisted package, so it ends up holding the label
            // of the last one found; the dialog text shows it.
            private String mInstalledVirtualApkName;

            @Override
            protected Boolean doInBackground_ProcessIt()
            {
                // Stays false if an exception escapes. In that case the catch at the end returns
                // false without publishing onOK.
                boolean isNoRunInUnSafeEnv = false;
                try
                {
                    @SuppressWarnings("ConstantConditions")
                    boolean isDebug = EasyProtectorLib.checkIsDebug(VSfaApplication.getInstance());
                    mDebugInfo.append("isDebug=", isDebug, "|");
                    if (isDebug)
                    {
                        LogEx.w(TAG, "isDebug=", isDebug);
                    }

                    boolean isRoot = EasyProtectorLib.checkIsRoot();
                    mDebugInfo.append("isRoot=", isRoot, "|");
                    if (isRoot)
                    {
                        LogEx.w(TAG, "isRoot=", isRoot);
                    }

                    // The callback flattens each emulator log line: runs of CR/LF become one space
                    // and " = " becomes "=". This keeps each entry on one line inside the
                    // pipe-delimited debug string.
                    boolean isEmulator = EasyProtectorLib.checkIsRunningInEmulator(VSfaApplication.getInstance(), log -> mDebugInfo.append("findEmulator=", log.replaceAll("[\r\n]+", " ").replace(" = ", "="), "|"));
                    mDebugInfo.append("findEmulatorResult=", isEmulator , "|");
                    if (isEmulator )
                    {
                        LogEx.w(TAG, "findEmulator=", isEmulator );
                    }

                    // Both tests are substring checks over the whole property dump. For example,
                    // "x86" in abilist or in the x86 variant field sets isX86 once the string is
                    // upper-cased, and NOT_READY anywhere, such as in gsm.sim.state, sets isNoSIM.
                    String systemBuildPropInfo = getSystemBuildPropInfo();
                    boolean isX86 = systemBuildPropInfo.toUpperCase().contains("X86");
                    if (isX86)
                    {
                        LogEx.w(TAG, "检测到X86标识!大概率是模拟器!");
                    }
                    boolean isNoSIM = systemBuildPropInfo.contains("NOT_READY");
                    if (isNoSIM)
                    {
                        LogEx.w(TAG, "居然没有SIM卡?应该是模拟器吧?");
                    }
                    if (isX86 || isNoSIM)
                    {
                        // The long property dump is added to the debug string only when one of
                        // these two flags fires.
                        mDebugInfo.append("systemBuildPropInfo=", systemBuildPropInfo, "|");
                    }

                    // The singleton list persists across calls, so every run appends the local and
                    // server package lists again. The block below removes the duplicates by
                    // copying through a HashSet, which also discards the original order.
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(AppSignatureMd5WhiteList.getVirtualPkgs());
                    VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvVirtPkgs"));
                    {
                        Set<String> hashSet = new HashSet<>(VirtualApkCheckUtil.getSingleInstance().virtualPkgs);
                        VirtualApkCheckUtil.getSingleInstance().virtualPkgs.clear();
                        VirtualApkCheckUtil.getSingleInstance().virtualPkgs.addAll(hashSet);
                    }
                    // The fixed prefix is joined with the current process name. Any non-blank
                    // returned type counts as running inside a virtual container.
                    String inVirtualApkType = EasyProtectorLib.checkIsRunningInVirtualApk(VSfaApplication.getInstance(), "JLBCheXiaoAiBaiDu"+SecurityCheckUtil.getSingleInstance().getCurrentProcessName(), null);
                    mDebugInfo.append("inVirtualApkType=", inVirtualApkType, "|" );
                    boolean inVirtualApk = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(inVirtualApkType);
                    if (inVirtualApk)
                    {
                        LogEx.w(TAG, "inVirtualApkType=", inVirtualApkType);
                    }

                    PackageManager pm = VSfaApplication.getInstance().getPackageManager();
                    boolean isHadVirtualApkInstall = false;
                    String installedFakeLocApps = checkIsHadFakeLocationAppInstalled(pm);
                    boolean isHadFakeLocationAppInstalled =  TextUtils.isNotEmptyAndNotOnlyWhiteSpace(installedFakeLocApps);
                    if (isHadFakeLocationAppInstalled)
                    {
                        LogEx.w(TAG, "isHadFakeLocationAppInstalled=", installedFakeLocApps);
                    }
                    // getApplicationInfo throws NameNotFoundException for packages that are not
                    // installed, so only installed blacklisted packages reach the logging and the
                    // flag updates.
                    for(String virtualPkg:VirtualApkCheckUtil.getSingleInstance().virtualPkgs)
                    {
                        try
                        {
                            try
                            {
                                CharSequence appLabel = pm.getApplicationInfo(virtualPkg, 128).loadLabel(pm);
                                isHadVirtualApkInstall = true;
                                LogEx.w(TAG, "isHadVirtualApkInstall & inVirtualApk=", inVirtualApk, virtualPkg, appLabel);
                                mDebugInfo.append("isHadVirtualApkInstall=", isHadVirtualApkInstall, "黑名单APP=", appLabel, ":", virtualPkg, "|");
                                mInstalledVirtualApkName = TextUtils.valueOfNoNull(appLabel);
                                // The permission recheck runs only while no mock-location app has
                                // been found yet. The first installed blacklisted package that
                                // requests ACCESS_MOCK_LOCATION sets the flag, and later packages
                                // skip the recheck.
                                if(!isHadFakeLocationAppInstalled)
                                {
                                    PackageInfo packageInfo = pm.getPackageInfo(virtualPkg, PackageManager.GET_PERMISSIONS);
                                    String[] requestedPermissions = packageInfo.requestedPermissions;
                                    if (requestedPermissions != null && requestedPermissions.length > 0)
                                    {
                                        for (String permission : requestedPermissions)
                                        {
                                            if ("android.permission.ACCESS_MOCK_LOCATION".equalsIgnoreCase(permission))
                                            {
                                                mDebugInfo.append("!复检到虚拟定位权限!", "|");
                                                isHadFakeLocationAppInstalled = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e)
                            {
                                //未安装,跳过
                            }
                        }catch (Exception ex){
                            // Any other failure is logged for that package alone, so the loop goes
                            // on with the remaining entries.
                            LogEx.e(TAG, "virtualPkgs", ex);
                        }
                    }
                    // Any non-blank text, meaning one or more foreign .so lines, counts as a
                    // finding.
                    String procSelfMaps = getProcSelfMaps();
                    boolean isHadOtherAppSoInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(procSelfMaps);
                    mDebugInfo.append("isHadOtherAppSoInfo=", isHadOtherAppSoInfo, "|", "procSelfMaps=", procSelfMaps, "|");
                    if(isHadOtherAppSoInfo){LogEx.e(TAG, "HadOtherAppSoInfo=", procSelfMaps);}

                    // The first blacklisted package name found as a substring of the
                    // mismatched-property text sets isBlackAppInfo and records that name.
                    String otherApplicationInfo = getOtherApplicationInfo(activity);
                        boolean isHadOtherAppInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(otherApplicationInfo);
                    String blackAppInfo = ""; boolean isBlackAppInfo = false;
                        for(String virtualPkg:VirtualApkCheckUtil.getSingleInstance().virtualPkgs) { if(otherApplicationInfo.contains(virtualPkg)){isBlackAppInfo=true;blackAppInfo=virtualPkg;break;} }
                    mDebugInfo.append("isHadOtherAppInfo=", isHadOtherAppInfo, "|", "IsBlackApp=", isBlackAppInfo, "=", blackAppInfo, "|", "otherApplicationInfo=", otherApplicationInfo, "|");
                    if(isHadOtherAppInfo){LogEx.e(TAG, "otherApplicationInfo=", otherApplicationInfo, "isHadOtherAppSoInfo=", isHadOtherAppSoInfo);}
                    // Fires only when no blacklisted name matched but the mismatched text still
                    // contains "/virtual/", so a path-based hit is not counted twice under both
                    // flags.
                    boolean isHadOtherAppInfoAndIsTheNewBlackApp = false; if(!isBlackAppInfo && (otherApplicationInfo.contains("/virtual/"))){isHadOtherAppInfoAndIsTheNewBlackApp = true;mDebugInfo.append("HadOtherAppInfoAndIsTheNewBlackApp=", otherApplicationInfo, "|");}


                    boolean isXposedExist = EasyProtectorLib.checkIsXposedExist();
                    mDebugInfo.append("isXposedExist=", isXposedExist, "|");
                    if (isXposedExist)
                    {
                        LogEx.w(TAG, "isXposedExist=", isXposedExist);
                    }

                    // The signature returned by EasyProtectorLib is hashed with MD5 and compared
                    // to a fixed digest. Any other value sets the flag.
                    boolean isSignatureNoMatched = !"81F854E925D27F63E3F8F0F91D2C12B5".equals(Utils.computeMd5(EasyProtectorLib.checkSignature(VSfaApplication.getInstance())));
                    mDebugInfo.append("isSignatureNoMatched=", isSignatureNoMatched, "|");
                    if (isSignatureNoMatched)
                    {
                        LogEx.w(TAG, "isSignatureNoMatched=", isSignatureNoMatched);
                    }

                    //各项检测结果是否视为不安全,由服务器配置决定
                    isNoRunInUnSafeEnv |= isDebug;
                    // Because of short-circuit &&, the server flag is read only when the signal is
                    // true. The second argument is the default when neither server has the key.
                    // With no config, root alone does not block (default false), while an
                    // emulator, X86, foreign .so files, a blacklisted app path or a "/virtual/"
                    // path do block (default true).
                    isNoRunInUnSafeEnv |= isRoot && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoRooted", false);
                    isNoRunInUnSafeEnv |= isEmulator  && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndFindEmulator", true);
                    isNoRunInUnSafeEnv |= inVirtualApk && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndInVirtualApk", false);
                    isNoRunInUnSafeEnv |= isHadVirtualApkInstall && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoVirtualApkInstall", false);
                    isNoRunInUnSafeEnv |= isHadOtherAppSoInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppSo", true);
                    isNoRunInUnSafeEnv |= isHadOtherAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherAppInfo", false);
                    isNoRunInUnSafeEnv |= isBlackAppInfo && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherBlackAppInfo", true);
                    isNoRunInUnSafeEnv |= isHadOtherAppInfoAndIsTheNewBlackApp && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoOtherNewBlackAppInfo", true);
                    isNoRunInUnSafeEnv |= isX86 && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoX86", true);
                    isNoRunInUnSafeEnv |= isNoSIM && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoNoSIM", false);
                    isNoRunInUnSafeEnv |= isHadFakeLocationAppInstalled && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoRunInUnSafeEnvAndNoFakeLocApp", false);
                    // Xposed and a signature mismatch, like isDebug above, are ORed in with no
                    // server flag, so any of them always marks the environment as unsafe.
                    isNoRunInUnSafeEnv |= isXposedExist;
                    isNoRunInUnSafeEnv |= isSignatureNoMatched;

                    MainManagerActivity.sIsNotSafe = "YES!XI_XIA_MIE_MENG_THE_HACKER";
                    if(isNoRunInUnSafeEnv)
                    {
                        // Logged at warn level here, while the accepted path logs at info level.
                        LogEx.w(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime, "检测结果=", mDebugInfo);
                        //仅主服务器的配置决定是否拦截
                        if(!CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnv", BuildConfig.IS_DEV_FOR_JLB)
                                && !CM01_LesseeCM.getBoolOnlyFromMainServer("NoRunInUnSafeEnvAndNoRooted"))
                        {
                            // Blocking needs either NoRunInUnSafeEnv (defaulting to a BuildConfig
                            // flag) or NoRunInUnSafeEnvAndNoRooted to be true in main-server
                            // config. If neither is, onOK still runs. True is returned even then,
                            // so the Boolean alone does not tell whether the app was blocked.
                            publishProgress(onOK);
                            return true;
                        }
                        // isDestroyed exists only from API 17. On older devices only isFinishing
                        // is checked. On this path neither the dialog nor onOK is published.
                        if(activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())){
                            LogEx.w(TAG, "检测到运行环境不安全", "但是主界面没有正常显示", "所以没有正常弹出警告对话框");
                            return true;
                        }
                        // A marker file with this fixed name in external storage skips the
                        // blocking and publishes onOK.
                        if(new File(Environment.getExternalStorageDirectory(),"!Ye6c692e7f873135fddf602c60f64a3ec6").exists()){
                            LogEx.w(TAG, "!!!检测到当前设备为测试专用!!!");
                            //直接进入正常逻辑
                            publishProgress(onOK);
                            return true;
                        }
                        StringBuilder msg = new StringBuilder();
                        // The localized text comes from VSfaI18N with a built-in fallback. The
                        // installed blacklisted app label is added only when the package loop
                        // found one.
                        msg.append(VSfaI18N.getResText("NoRunInUnSafeEnvTips" , "应公司要求:不允许使用各种破解,模拟器,分身,多开,虚拟定位拍照软件!"));
                        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInstalledVirtualApkName)){msg.append("\n\n"+"可尝试卸载以下软件后重试:\n");msg.append(mInstalledVirtualApkName);}
                        LogEx.w(TAG, "弹窗提示=", msg);

                        // Fallback that closes the app if the dialog is never confirmed. It is
                        // cancelled only in the positive-button handler.
                        Runnable fixNoDialogError = () -> {
                            LogEx.e(TAG, "检测到运行环境不安全对话框正常不会出现五分钟不点击对话框的情况,除非被人强制设置对话框不允许创建了!");
                            WebApiLogout.closeNow(activity);
                        };

                        publishProgress(() -> {
                            // Scheduled before the dialog is shown, so the 60 * 1000L ms (60 s)
                            // timer runs even if showDialogSafely does not display anything.
                            activity.getWindow().getDecorView().postDelayed(fixNoDialogError, 60 * 1000L);
                            MessageUtils.showDialogSafely(new AlertDialog.Builder(activity)
                                    .setTitle("检测到运行环境不安全")
                                    .setMessage(msg)
                                    .setCancelable(false) //一定要是false,否则拦截无效
                                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Reaching onCancel means the dialog was cancelled
                                            // even though setCancelable(false) was set; the app
                                            // then closes at once.
                                            LogEx.e(TAG, "检测到运行环境不安全对话框正常不会触发取消事件,除非被人强制设置对话框可取消了!");
                                            WebApiLogout.closeNow(activity);
                                        }
                                    })
                                    .setPositiveButton("确定", new OnNoRepeatDialogClickListener(){
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int which) {
                                            // removeCallbacks returns whether the pending fallback
                                            // was found and removed, and that boolean goes into
                                            // the log. The logout call follows, so the timer
                                            // cannot also fire.
                                            LogEx.w(TAG, "检测到运行环境不安全对话框用户点击了确定", activity.getWindow().getDecorView().removeCallbacks(fixNoDialogError));
                                            WebApiLogout.executGetCancel(activity, true);
                                        }
                                    })
                                    .create());
                        });
                        // The dialog path returns without onOK; the only ways out are the logout
                        // calls above.
                        return true;
                    }else{
                        LogEx.i(TAG, "检测耗时=", SystemClock.elapsedRealtime() - startTime , "检测结果=", mDebugInfo);
                        // The normal path: onOK is published and false is returned.
                        publishProgress(onOK);
                        return false;
                    }
                }catch (Exception ex){
                    // Any exception thrown by a check ends here. Nothing is published, so neither
                    // onOK nor a dialog runs.
                    LogEx.e(TAG, ex);
                    return false;
                }
            }
        }.execute();
    }

    /**
     检查是否安装了模拟定位的App

     @return 包名+“`”多个的集合组成
     */
    @NonNull
    public static String checkIsHadFakeLocationAppInstalled(PackageManager pm)
    {
        // Two sources feed this builder. Installed-app lines whose text contains 模拟定位 ("mock
        // location") are added, each followed by "`". Then, for each package holding
        // ACCESS_MOCK_LOCATION, the builder goes to getSignatureMd5AndExcludeWhiteList, and "^" is
        // added when that call returns true.
        StringBuilder installedFakeLocApp = new StringBuilder();
        try
        {
            //先根据中文判断
            for(String pkgAndName:VSfaPushManager.getAppList().split("\n"))
            {
                if(pkgAndName.contains("模拟定位")){installedFakeLocApp.append(pkgAndName).append("`");}
            }
            // Each API range uses a different overload and signature flag: PackageInfoFlags from
            // 33, GET_SIGNING_CERTIFICATES from 28, GET_SIGNATURES from 18. Below 18 the list
            // stays empty and only the label scan counts.
            ArrayList<PackageInfo> pkgList = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= 33 /* Android 13 */) {
                pkgList.addAll(pm.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS)));
            } else if (Build.VERSION.SDK_INT >= 28 /* Android 9 */) {
                pkgList.addAll(pm.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS));
            } else if (Build.VERSION.SDK_INT >= 18 /* Android 4.3 */) {
                pkgList.addAll(pm.getPackagesHoldingPermissions(new String[]{"android.permission.ACCESS_MOCK_LOCATION"}, PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES));
            }
            for (PackageInfo appPkgInfo : pkgList)
            {
                // The shared builder is passed in, so anything that method writes becomes part of
                // the returned string.
                if (VSfaPushManager.getSignatureMd5AndExcludeWhiteList(pm, appPkgInfo, installedFakeLocApp))
                {
                    installedFakeLocApp.append("^");
                }
            }
            if (installedFakeLocApp.length() > 0)
            {
                LogEx.w(TAG, "检测到安装了模拟位置的APP=", installedFakeLocApp);
            }
        }catch (Exception ex){
            // Whatever was gathered before the exception is still returned.
            LogEx.e(TAG, "获取具有敏感权限的APP", ex);
        }


        return installedFakeLocApp.toString();
    }
    @SuppressLint("SdCardPath")
    @NonNull
    public static String getOtherApplicationInfo(Context context)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            // ApplicationInfo is converted to JSON so its fields can be read by name. A field
            // missing from the JSON is skipped by both checkers.
            JSONObject appInfoJSONObject = new JSONObject(JsonUtils.toJson(context.getApplicationInfo()));
            // Up to API 22 only dataDir is compared, against /data/data/. Later versions compare
            // dataDir and credentialProtectedDataDir against /data/user/0/, with any numeric user
            // id mapped back to 0.
            if (Build.VERSION.SDK_INT <= 22)
            {
                getOtherApplicationInfo_CheckIt(sb, appInfoJSONObject, "/data/data/", null, "dataDir");
            } else
            {
                // 0 或省略 表示机主，10 表示工作相关分身
                getOtherApplicationInfo_CheckIt(sb, appInfoJSONObject, "/data/user/0/", Pattern.compile("/data/user/\\d+/"), "dataDir", "credentialProtectedDataDir");
            }
            // Runs at every API level; a missing deviceProtectedDataDir key is skipped silently.
            getOtherApplicationInfo_CheckIt(sb, appInfoJSONObject, "/data/user_de/0/", Pattern.compile("/data/user_de/\\d+/"), "deviceProtectedDataDir");
            if (Build.VERSION.SDK_INT >= 30)
            {
                // From API 30, install paths are checked by path segment, because the package
                // directory may sit under an extra generated directory.
                getOtherApplicationInfo_CheckDataAPP_SDK30(sb, appInfoJSONObject, "publicSourceDir", "scanPublicSourceDir" , "scanSourceDir" , "sourceDir");
            }else {
                // Before API 30, native-library and source paths must start with /data/app/ plus
                // the app prefix; a /mnt/asec/ path is first rewritten to /data/app/.
                getOtherApplicationInfo_CheckIt(sb, appInfoJSONObject, "/data/app/", Pattern.compile("/mnt/asec/"), "nativeLibraryDir", "publicSourceDir", "scanPublicSourceDir" , "scanSourceDir" , "sourceDir");
            }
            // An empty root makes the expected start just the app's package prefix, so these three
            // names must begin with it.
            getOtherApplicationInfo_CheckIt(sb, appInfoJSONObject, "",  null,  "processName", "taskAffinity", "packageName");

            // An empty result means every examined property matched the expected layout.
            return sb.toString();
        } catch (Exception e)
        {
            LogEx.e(TAG, "checkOtherApplicationInfo", e);
        }

        // On failure an empty string is returned, which the caller treats as no finding.
        return "";
    }

    /**
     * Accepts a value in two cases: it starts with /data/app/ followed by the app prefix and "-",
     * or its fifth "/"-separated segment starts with the prefix and "-". Any other value is
     * appended as "property:value|".
     */
    private static void getOtherApplicationInfo_CheckDataAPP_SDK30(StringBuilder sb, JSONObject oldJSONObject, String... properties)
    {
        for(String property:properties)
        {
            if(!oldJSONObject.has(property))continue;
            final String targetPropertyValue = oldJSONObject.optString(property);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(targetPropertyValue)) {LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=",property,targetPropertyValue,oldJSONObject.toString());continue;}
            if (!targetPropertyValue.startsWith("/data/app/com.hisightsoft.haixiaotong-"))
            {
                // Example: "/data/app/~~gen==/<prefix>-x/base.apk" splits into "", "data", "app",
                // "~~gen==", "<prefix>-x", "base.apk". Index 4 is the package directory, so this
                // path is accepted.
                String[] split = targetPropertyValue.split("/");
                if (!(split.length >= 5 && split[4].startsWith("com.hisightsoft.haixiaotong-")))
                {
                    sb.append(property).append(':').append(targetPropertyValue).append('|');
                }
            }
        }

    }

    private static void getOtherApplicationInfo_CheckIt(StringBuilder sb, JSONObject oldJSONObject, @NonNull String systemRootDir, @Nullable Pattern normalPattern, String... properties)
    {
        // The expected start is the root directory followed by the app's hard-coded package
        // prefix; for example, root /data/user/0/ gives /data/user/0/<prefix>.
        String newEndStr = TextUtils.valueOfNoNull(systemRootDir) + "com.hisightsoft.haixiaotong";
        for (String property : properties)
        {
            if (!oldJSONObject.has(property)) continue;
            final String targetPropertyValue = oldJSONObject.optString(property);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(targetPropertyValue))
            {
                LogEx.e(TAG, "理论上现在写死的要比对的属性都应该能拿到值", "key=", property, targetPropertyValue, oldJSONObject.toString());
                continue;
            }
            if (targetPropertyValue.startsWith(newEndStr)) continue;//的确是本应用的，跳过
            if (normalPattern != null)
            {
                // Only the first match is rewritten to the root. For example,
                // "/data/user/10/<prefix>" becomes "/data/user/0/<prefix>" and is then skipped,
                // because it now has the expected start.
                String newValue = normalPattern.matcher(targetPropertyValue).replaceFirst(systemRootDir);
                if (newValue.startsWith(newEndStr))
                {
                    LogEx.w(TAG, "检测到系统级分身路径,已忽略", "key=", property, targetPropertyValue);
                    continue;//为系统分身也跳过
                }
            }
            // Anything that matches neither directly nor after rewriting is recorded as
            // "property:value|".
            sb.append(property).append(':').append(targetPropertyValue).append('|');
        }
    }

    @SuppressLint("SdCardPath")
    @NonNull
    public static String getProcSelfMaps() {
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            StringBuilder data = new StringBuilder();
            for (; ; ) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                if (!line.endsWith(".so")) {
                    continue;
                }
                if (line.contains("/data/app/") || line.contains("/data/data/") || line.contains("/mnt/asec/") || line.contains("/data/user") || line.contains("/storage/emulated/") || line.contains("/sdcard/") || line.contains("/data/local/tmp")) {
                    // The offset skips a fixed prefix: 10 characters for "/data/app/", otherwise
                    // 11, the length of "/data/data/" and "/data/user/". For example,
                    // ".../data/app/com.x-1/lib/libfoo.so" yields "com.x-1".
                    int startIndex = line.indexOf("/") + (line.contains("/data/app/") ? 10 : 11);
                    int aaStartIndex = line.indexOf("/", startIndex);
                    String pkgName = line.substring(startIndex, aaStartIndex);
                    // On API 30 and above, a segment wrapped in "~~" and "==" is a generated
                    // parent directory. The name is taken from the next segment; for example,
                    // "/data/app/~~gen==/com.x-1/..." yields "com.x-1".
                    if (Build.VERSION.SDK_INT >= 30 && pkgName.startsWith("~~") && pkgName.endsWith("==")) {
                        int substring = aaStartIndex + 1;
                        pkgName = line.substring(substring, line.indexOf("/", substring));
                    }
                    // The app's own libraries and the WebView library are not reported.
                    if (pkgName.startsWith("com.hisightsoft.haixiaotong") || line.contains("libwebviewchromium.so")) {
                        continue;
                    }
                    data.append(pkgName).append('\t').append(line).append('\n');
                }
            }
            return data.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Builds a flat "|key=value" string from system properties, Settings.Secure values, active
     * device admins and Build fields. checkAsync only searches this string for "X86" and
     * "NOT_READY" and logs it when either appears.
     */
    public static String getSystemBuildPropInfo() {
        StringBuilder data = new StringBuilder();
        data.append("|debuggable=").append(SystemPropertiesProxy.get("ro.debuggable"));
        data.append("|mock.location=").append(SystemPropertiesProxy.get("ro.allow.mock.location"));
        data.append("|su_daemon=").append(SystemPropertiesProxy.get("init.svc.su_daemon"));
        data.append("|adbd=").append(SystemPropertiesProxy.get("init.svc.adbd"));

        Context context = ActivityTracker.requireContext();
        ContentResolver contentResolver = context.getContentResolver();
        // The three Settings reads run only from API 17. A missing setting adds nothing, while
        // other failures are logged.
        if (Build.VERSION.SDK_INT >= 17 /*Build.VERSION_CODES.JELLY_BEAN_MR1*/) {
            try {
                data.append("|ADB=").append(Settings.Secure.getInt(contentResolver, Settings.Secure.ADB_ENABLED));
            } catch (Settings.SettingNotFoundException ex) {

            } catch (Exception ex) {
                LogEx.e(TAG, "ADB_ENABLED", ex);
            }
            try{
                // Read by its raw key name. Failures other than a missing setting are logged at
                // info level, unlike the two neighbouring reads.
                data.append("|WIFI_ADB=").append(Settings.Secure.getInt(contentResolver, "adb_wifi_enabled"));
            }catch (Settings.SettingNotFoundException ex) {

            }catch (Exception ex){
                LogEx.i(TAG, "WIFI_ADB", ex);
            }
            try {
                data.append("|开发者模式=").append(Settings.Secure.getInt(contentResolver, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED));
            } catch (Settings.SettingNotFoundException ex) {

            }catch (Exception ex){
                LogEx.e(TAG, "开发者模式", ex);
            }
        }

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // If the list is null or empty, "|Admins=" is left with nothing after it; otherwise each
        // admin is followed by ";".
        List<ComponentName> admins = dpm.getActiveAdmins();
        data.append("|Admins=");
        if (admins != null && !admins.isEmpty())
            for (ComponentName admin : admins)
                data.append(admin.toShortString()).append(';');

        return data.append("|http.proxy=").append(SystemPropertiesProxy.get("http.proxyHost")).append(":")
                .append(SystemPropertiesProxy.get("http.proxyPort"))
                .append("|arch=").append(SystemPropertiesProxy.get("ro.arch"))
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
     * Reports one analytics event, EID_002_BadAPP, for a single package. Its one extra field has
     * the form "signature-and-org|S or U|packageName|label".
     */
    public static void reportEventOfFakeLocApp(PackageManager packageManager, PackageInfo appPkgInfo)
    {
        Map<String, Object> extraInfo = new HashMap<>();
        extraInfo.put("FakeLocAppInfo_16467", String.format("%s|%s|%s|%s"
                , VSfaPushManager.getSignatureMd5AndOrg(appPkgInfo)
                , (appPkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U"
                , appPkgInfo.packageName
                , appPkgInfo.applicationInfo.loadLabel(packageManager)));
        AppAnalyticsHelper.reportEvent("EID_002_BadAPP", extraInfo);
    }

}
