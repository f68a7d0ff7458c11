/*
 * Works out which process the app is running in, starts shared utilities in every process, and
 * runs the rest of startup only in the main process. The constructor stores the singleton and
 * caches the process suffix before `attachBaseContext` runs. `attachBaseContext` and `onCreate`
 * are final and call the subclass hooks in a fixed order. A single shared broadcast receiver,
 * registered on each subscribing context, lets `finishWholeApp` finish activities, stop services
 * and finally end the process.
 */
package net.fentalio.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.efs.sdk.launch.LaunchManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DeviceIdUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MemoryUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.StreamUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;

import xcrash.XCrash;

/**
 * 当前项目所有应用的基础类
 */
public abstract class BaseApplication extends SuperBaseApplication {
    private static BaseApplication mBaseApplication;

    /**
     * Part of the process name after the colon, e.g. "com.example:push" gives "push"; it is "" for
     * the main process, which is why `isAppMainProcess` is true when it is blank.
     */
    public static String ProcessNameWithoutPackageName;//无包名的进程名，简称无后缀名
    public static boolean isAppMainProcess;

    public static BaseApplication getInstance() {
        return mBaseApplication;
    }

    /**
     * One receiver instance is registered on every subscribing context, and `onReceive` acts on
     * whichever context it was registered with.
     */
    private final FinishWholeAppBroadcastReceiver finishReceiver = new FinishWholeAppBroadcastReceiver();
    /**
     * Holds the hash codes of the contexts that registered the receiver, so unregistering a
     * context that never registered is skipped instead of reaching `unregisterReceiver`.
     */
    private final ArrayList<Integer> mFinishReceiverList = new ArrayList<>();

    private static final class FinishWholeAppBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context instanceof Activity) {
                ((Activity) context).finish();
            } else if (context instanceof Service) {
                ((Service) context).stopSelf();
            } else if (context instanceof Application) {
                // Analytics are told before `System.exit`, since nothing runs after the process
                // ends.
                AppAnalyticsHelper.onKillProcess(context);
                System.exit(0);
            }
        }
    }

    public static void finishWholeApp(Context context) {
        // The action is prefixed with the package name, so each app listens only for its own
        // finish broadcast.
        Intent broadcast = new Intent(context.getPackageName() + ".ACTION_FINISH_WHOLE_APP");
        context.sendBroadcast(broadcast);
    }

    public static void registerFinishWholeAppBroadcastReceiver(Context context) {
        synchronized (BaseApplication.getInstance().mFinishReceiverList) {
            IntentFilter intentFilter = new IntentFilter(context.getPackageName() + ".ACTION_FINISH_WHOLE_APP");
            // The Application gets -1000 while activities and services get 0, so the Application's
            // receiver ranks last.
            intentFilter.setPriority(context instanceof Application ? -1000 : 0); //Application使用最低优先级
            // On Android 13 and later the receiver is registered as not exported, so only
            // broadcasts from inside the app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(getInstance().finishReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(getInstance().finishReceiver, intentFilter);
            }
            getInstance().mFinishReceiverList.add(context.hashCode());
        }
    }

    public static void unregisterFinishWholeAppBroadcastReceiver(Context context) {
        synchronized (BaseApplication.getInstance().mFinishReceiverList) {
            // Matching is by hash code only, and a miss is logged and ignored.
            if (!getInstance().mFinishReceiverList.contains(context.hashCode())) {
                LogEx.w("unregisterFinishWholeAppBroadcastReceiver", "出现了不在已知订阅者列表里的调用", context);
                return;
            }
            context.unregisterReceiver(BaseApplication.getInstance().finishReceiver);
            //注销后，把这个订阅者移除
            getInstance().mFinishReceiverList.remove((Integer) context.hashCode());
        }
    }

    public static void restartWholeApp(Context context) {
        finishWholeApp(context);
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // `NEW_TASK` is needed because the context may not be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public BaseApplication() {
        mBaseApplication = this;
        // This runs in the constructor, before `onCreate`, so the static fields are ready for any
        // later code.
        ProcessNameWithoutPackageName = getProcessNameWithoutPackageName(this);
        isAppMainProcess = TextUtils.isEmptyOrOnlyWhiteSpace(ProcessNameWithoutPackageName);
    }

    public static String getProcessName(Application context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return getProcessName();
        } else {
            // Before Android P there is no static `getProcessName`, so the name is looked up by
            // pid in the running-process list first, then read from /proc.
            int pid = android.os.Process.myPid();
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = null;

            try {
                ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                runningAppProcessInfos = mActivityManager.getRunningAppProcesses();
            } catch (Exception e) {
                //某些手机上可能抛异常
                LogEx.w(String.valueOf(context), "getProcessName", e);
            }

            if (runningAppProcessInfos != null && runningAppProcessInfos.size() > 0) {
                for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfos) {
                    if (appProcess.pid == pid) {
                        return appProcess.processName; //查询到进程名，则直接返回
                    }
                }
            }

            //通过查看 Linux中进程的状态 ,通过Command Line来返回结果
            BufferedReader reader = null;
            try {
                File file = new File("/proc/" + pid + "/cmdline");
                if (!file.exists()) return null;
                reader = new BufferedReader(new FileReader(file));
                // The cmdline file holds NUL-separated arguments, and `trim` strips the trailing
                // NUL characters along with whitespace.
                String processName = reader.readLine();
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(processName)) {
                    processName = processName.trim(); //去除空白符，获得进程名
                    return processName;
                }
                return null;
            } catch (Exception e) {
                LogEx.w(String.valueOf(context), "getProcessName", e);
                return null;
            } finally {
                StreamUtils.closeQuietly(reader);
            }
        }
    }

    @NonNull
    public static String getProcessNameWithoutPackageName(Application app) {
        String processName = TextUtils.valueOfNoNull(BaseApplication.getProcessName(app));
        // A name with no colon gives "", e.g. "com.example" gives "" and "com.example:remote"
        // gives "remote".
        return processName.contains(":") ? processName.split(":")[1] : "";
    }

    private String sTrueLauncherClassName;

    public static String getTrueLauncherClassName(Context context) {
        // The result is cached on the instance, but it stays null when nothing matched, so a later
        // call queries again.
        if (getInstance().sTrueLauncherClassName == null) {
            String packageName = context.getPackageName();
            Intent intent = new Intent();
            intent.setPackage(packageName);
            // The category and action are the standard launcher constants with "android" replaced
            // by "Ye", so only activities that declare these custom names are matched.
            intent.addCategory(Intent.CATEGORY_LAUNCHER.replace("android", "Ye"));
            intent.setAction(Intent.ACTION_MAIN.replace("android", "Ye"));
            List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_META_DATA);
            // The first activity of this package with a non-empty class name wins; empty names are
            // logged and the search goes on.
            for (ResolveInfo resolveInfo : resolveInfoList) {
                if (packageName.equals(resolveInfo.activityInfo.packageName)) {
                    getInstance().sTrueLauncherClassName = resolveInfo.activityInfo.name;
                    if (TextUtils.isEmpty(getInstance().sTrueLauncherClassName)) {
                        LogEx.e("getTrueLauncherClassName获取不到真正应该启动的Activity的类名", resolveInfoList, resolveInfo);
                    } else {
                        break;
                    }

                }
            }
        }
        //noinspection ConstantConditions
        return getInstance().sTrueLauncherClassName;
    }

    @Override
    protected final void attachBaseContext(Context base) {
        LaunchManager.onTraceApp(this, "app_attachBaseContext", true);
        // `super.attachBaseContext` runs first so the Application has its base context before
        // XCrash and the subclass hook use it.
        super.attachBaseContext(base);
        XCrash.init(BaseApplication.this);
        attachBaseContextNow(base);
        LaunchManager.onTraceApp(this, "app_attachBaseContext", false);
    }

    protected abstract void attachBaseContextNow(Context base);

    @Override
    public final void onCreate() {
        LaunchManager.onTraceApp(this, "app_onCreate", true);
        long start = SystemClock.elapsedRealtime();
        super.onCreate();
        ActivityTracker.init(this);
        TextUtils.init(this);
        MemoryUtils.init(this);
        ScreenUtils.init(this);
        LogEx.init(this, null);
        LocalBroadcastUtils.init(this);
        PermissionUtils.init(this);
        ToastEx.init(this);
        ResourceUtils.init(this);
        // The utilities above are started in every process; everything below, including the finish
        // receiver and the subclass hook, runs only in the main process.
        if (!isAppMainProcess(this)) {
            LaunchManager.onTraceApp(this, "app_onCreate", false);
            return;
        }
        initStrictMode();
        AppAnalyticsHelper.preInit(this);
        DeviceIdUtils.init(this);
        SoftKeyboardUtils.init(this);
        registerFinishWholeAppBroadcastReceiver(this);
        // `start` is the elapsed realtime taken before `super.onCreate`, so the subclass can
        // measure its own startup time from there.
        onCreateNowOnlyInAppMainProcess(start);
        LaunchManager.onTraceApp(this, "app_onCreate", false);
    }

    protected abstract void onCreateNowOnlyInAppMainProcess(long start);

    @SuppressLint("NewApi")
    static private void initStrictMode() {
    }


    public static boolean isAppMainProcess(Application context) {
        String processName = getProcessName(context);
        // A null process name counts as not the main process.
        return processName != null && processName.equals(context.getPackageName());
    }
}
