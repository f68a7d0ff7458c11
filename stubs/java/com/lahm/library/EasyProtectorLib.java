// Stand-in for EasyProtector (com.lahm.library): checks of the running environment (root, debugging,
// emulator, Xposed, app cloners) computed from the device's own files, Build fields, system properties and
// package information, and the app's signing certificate.
package com.lahm.library;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.LocalServerSocket;
import android.os.Build;
import android.os.Debug;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class EasyProtectorLib {

    /** Receives the details gathered by checkIsRunningInEmulator. */
    public interface EmulatorCheckCallback {
        void findEmulator(String emulatorInfo);
    }

    /** Told when checkIsRunningInVirtualApk finds a sign of a container. */
    public interface VirtualCheckCallback {
        void findSuspect();
    }

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
            "/data/local/su", "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su", "/system/bin/.ext/su",
            "/system/app/Superuser.apk", "/data/adb/magisk"};

    private static LocalServerSocket sLocalServerSocket;

    /** Debuggable build or a debugger attached. */
    public static boolean checkIsDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || Debug.isDebuggerConnected();
    }

    /** An su binary or root manager on the device, or a system that runs adb as root (ro.secure=0). */
    public static boolean checkIsRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return "0".equals(getProperty("ro.secure"));
    }

    /** Xposed classes loadable, or Xposed frames on the current call stack. */
    public static boolean checkIsXposedExist() {
        try {
            ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedHelpers");
            return true;
        } catch (Throwable ignored) {
            // not installed
        }
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (element.getClassName().startsWith("de.robv.android.xposed.")) {
                return true;
            }
        }
        return false;
    }

    /** The app's first signing certificate as a hex string, "" when it has none. */
    @SuppressWarnings("deprecation")
    public static String checkSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            return signatures == null || signatures.length == 0 ? "" : signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Counts the emulator signs among hardware, build and sensor facts; more than three means an
     * emulator. The facts go to the callback as "Test start name = value" lines.
     */
    public static boolean checkIsRunningInEmulator(Context context, EmulatorCheckCallback callback) {
        StringBuilder info = new StringBuilder("Test start ");
        int suspect = 0;
        String hardware = lower(getProperty("ro.hardware"));
        suspect += note(info, "hardware", hardware, hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox") || hardware.contains("nox") || hardware.contains("ttvm"));
        String flavor = lower(getProperty("ro.build.flavor"));
        suspect += note(info, "flavor", flavor, flavor.contains("vbox") || flavor.contains("sdk_gphone"));
        String model = lower(Build.MODEL);
        suspect += note(info, "model", model, model.contains("google_sdk") || model.contains("emulator") || model.contains("android sdk built for"));
        String manufacturer = lower(Build.MANUFACTURER);
        suspect += note(info, "manufacturer", manufacturer, manufacturer.contains("genymotion") || manufacturer.contains("netease"));
        String board = lower(getProperty("ro.product.board"));
        suspect += note(info, "board", board, board.contains("android") || board.contains("goldfish"));
        String platform = lower(getProperty("ro.board.platform"));
        suspect += note(info, "platform", platform, platform.contains("android"));
        String baseBand = getProperty("gsm.version.baseband");
        suspect += note(info, "baseBand", baseBand, baseBand.isEmpty());
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        int sensorCount = sensorManager == null ? 0 : sensorManager.getSensorList(Sensor.TYPE_ALL).size();
        suspect += note(info, "sensorNumber", String.valueOf(sensorCount), sensorCount < 7);
        boolean lightSensor = sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null;
        suspect += note(info, "lightSensor", String.valueOf(lightSensor), !lightSensor);
        PackageManager pm = context.getPackageManager();
        boolean flash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        suspect += note(info, "cameraFlash", String.valueOf(flash), !flash);
        boolean bluetooth = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        suspect += note(info, "bluetooth", String.valueOf(bluetooth), !bluetooth);
        info.append("suspectCount = ").append(suspect);
        if (callback != null) {
            callback.findEmulator(info.toString());
        }
        return suspect > 3;
    }

    /**
     * Returns the name of the first check that finds the app running inside a cloner or virtual
     * container, or "" when none does. uniqueMsg names a local socket that only one copy of the app
     * can hold.
     */
    public static String checkIsRunningInVirtualApk(Context context, String uniqueMsg, VirtualCheckCallback callback) {
        String found = "";
        String dataPath = context.getFilesDir().getAbsolutePath();
        if (dataPath.contains("/virtual/")) {
            found = "checkByPrivateFilePath";
        }
        if (found.isEmpty()) {
            for (String pkg : VirtualApkCheckUtil.getSingleInstance().virtualPkgs) {
                if (!pkg.equals(context.getPackageName()) && dataPath.contains("/" + pkg + "/")) {
                    found = "checkByMultiApkPackageName";
                    break;
                }
            }
        }
        if (found.isEmpty()) {
            String processName = SecurityCheckUtil.getSingleInstance().getCurrentProcessName();
            if (processName != null && processName.contains(".") && !processName.startsWith(context.getPackageName())) {
                found = "checkByOriginApkPackageName";
            }
        }
        if (found.isEmpty() && hasForeignProcessWithMyUid(context)) {
            found = "checkByHasSameUid";
        }
        if (found.isEmpty() && uniqueMsg != null && isLocalServerSocketTaken(uniqueMsg)) {
            found = "checkByCreateLocalServerSocket";
        }
        if (!found.isEmpty() && callback != null) {
            callback.findSuspect();
        }
        return found;
    }

    private static boolean hasForeignProcessWithMyUid(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.uid == Process.myUid() && process.processName != null && !process.processName.startsWith(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /** Another copy of the app already holds the socket named uniqueMsg. */
    private static synchronized boolean isLocalServerSocketTaken(String uniqueMsg) {
        if (sLocalServerSocket != null) {
            return false;
        }
        try {
            sLocalServerSocket = new LocalServerSocket(uniqueMsg);
            return false;
        } catch (IOException e) {
            String message = String.valueOf(e.getMessage());
            return message.contains("in use") || message.contains("EADDRINUSE");
        } catch (Throwable e) {
            return false;
        }
    }

    private static int note(StringBuilder info, String name, String value, boolean suspect) {
        info.append(name).append(" = ").append(value).append("\r\n");
        return suspect ? 1 : 0;
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /** A system property, "" when unset or unreadable. */
    private static String getProperty(String key) {
        try {
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
