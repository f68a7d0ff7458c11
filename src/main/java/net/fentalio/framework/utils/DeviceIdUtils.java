package net.fentalio.framework.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * 设备标识：优先用IMEI(Android 9起取不到)，其次ANDROID_ID，都没有时生成一个UUID并保存，之后保持不变
 */
public final class DeviceIdUtils {
    private static final String PREFERENCES_NAME = "DeviceIdUtils";
    private static final String KEY_DEVICE_ID = "DeviceId";
    private static Application mContext;
    private static String sDeviceId;

    private DeviceIdUtils() {
    }

    public static synchronized void init(Application context) {
        if (mContext != null) {
            return;
        }
        mContext = context;
    }

    @NonNull
    public static synchronized String getDeviceId() {
        if (sDeviceId != null) {
            return sDeviceId;
        }
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(deviceId)) {
            deviceId = Utils.getIMEI(mContext);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(deviceId)) {
                @SuppressLint("HardwareIds")
                String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                deviceId = androidId;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(deviceId)) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
            }
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        sDeviceId = deviceId;
        return deviceId;
    }
}
