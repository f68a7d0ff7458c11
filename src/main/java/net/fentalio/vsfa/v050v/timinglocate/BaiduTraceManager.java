package net.fentalio.vsfa.v050v.timinglocate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;

import net.fentalio.framework.exception.LogEx;

/**
 * 定位间隔很短(TimingLocateConfig.isBaiduTraceMode)时的持续追踪所需的系统设置
 */
public final class BaiduTraceManager {
    private static final String TAG = "BaiduTraceManager";

    private BaiduTraceManager() {
    }

    /**
     * 请求系统将本应用加入电池优化的白名单, 以免后台定位被打盹模式停掉
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestIgnoringBatteryOptimizations(Context context) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            LogEx.w(TAG, "requestIgnoringBatteryOptimizations", ex);
            context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }
}
