/*
 * Static, process-wide store of location settings and of the most recently set location. The
 * fields are read and written only through these accessors. Some getters apply defaults: the scan
 * span reads as 3 when it is not positive, and the WiFi cache timeout becomes 180 on first read
 * while it is unset. setAlwaysOnScanSpan also switches the always-on flag.
 */
package net.fentalio.framework.gps;

import androidx.annotation.Nullable;

public class LocationManager
{
    /**
     * Null until setLastLocation is called, which is why both readers may return null.
     */
    private static LocationEx sLastLocation;
    /**
     * Plain pass-through value with no range check in either accessor.
     */
    private static int sNeedIgnoreMockGpsProbability = 3;
    /**
     * 一直开启定位模式
     */
    private static boolean sIsAlwaysOnMode = false;
    /**
     * Defaults to 3. Only positive values are stored through setAlwaysOnScanSpan.
     */
    private static int sAlwaysOnScanSpan = 3;
    private static boolean sEnableBadWiFiLocationCheck = false;
    /**
     * 将使用精度类型作为首先定位类型
     */
    private static boolean sEnableFirstLocTypeOfAccuracy = true;
    /**
     * If set to true, it will simulate GPS with requested GPS location.
     */
    private static boolean sEnableSimulateGps = true;
    /**
     * -1 marks an unset value. The getter replaces it with 180 on first read.
     */
    private static int WiFiCacheTimeout = -1;

    public static int getAlwaysOnScanSpan() {
        // A value of 0 or below reads as 3.
        return sAlwaysOnScanSpan <= 0 ? 3 : sAlwaysOnScanSpan;
    }

    public static void setAlwaysOnScanSpan(int alwaysOnScanSpan) {
        // A non-positive span turns always-on mode off and keeps the stored span. For example,
        // setAlwaysOnScanSpan(5) turns the mode on with span 5, and a following call with 0 turns
        // it off while getAlwaysOnScanSpan still returns 5.
        if(alwaysOnScanSpan <= 0){
            setIsAlwaysOnMode(false);
        }else{
            setIsAlwaysOnMode(true);
            LocationManager.sAlwaysOnScanSpan = alwaysOnScanSpan;
        }
    }

    /**
     * 一直开启定位模式
     */
    public static boolean getIsAlwaysOnMode() {
        return sIsAlwaysOnMode;
    }

    /**
     * 一直开启定位模式
     */
    public static void setIsAlwaysOnMode(boolean sIsAlwaysOnMode) {
        LocationManager.sIsAlwaysOnMode = sIsAlwaysOnMode;
    }

    /**
     * @return
     * 可能为null
     */
    public static @Nullable
    String getLastLocatedAddress() {
        // Null when no location has been set. Otherwise this returns that location's address,
        // which defaults to an empty string.
        return sLastLocation != null ? sLastLocation.getAddress() : null;
    }

    public static @Nullable LocationEx getLastLocation() {
        return sLastLocation;
    }

    public static void setLastLocation(LocationEx location) {
        LocationManager.sLastLocation = location;
    }

    public static int getNeedIgnoreMockGpsProbability() {
        return sNeedIgnoreMockGpsProbability;
    }

    public static void setNeedIgnoreMockGpsProbability(int probability) {
        LocationManager.sNeedIgnoreMockGpsProbability = probability;
    }

    public static int getWiFiCacheTimeout() {
        // Setting -1 through setWiFiCacheTimeout makes this return 180 again.
        if(WiFiCacheTimeout == -1){
            WiFiCacheTimeout = 180;
        }
        return WiFiCacheTimeout;
    }

    public static void setWiFiCacheTimeout(int second) {
        // Stored as given, with no range check. Any value other than -1 is returned unchanged.
        WiFiCacheTimeout = second;
    }

    public static boolean isEnableBadWiFiLocationCheck() {
        return sEnableBadWiFiLocationCheck;
    }

    public static void setEnableBadWiFiLocationCheck(boolean enableBadWiFiLocationCheck) {
        LocationManager.sEnableBadWiFiLocationCheck = enableBadWiFiLocationCheck;
    }

    /**
     * 将使用精度类型作为首先定位类型
     */
    public static boolean isEnableFirstLocTypeOfAccuracy() {
        return sEnableFirstLocTypeOfAccuracy;
    }

    /**
     * 将使用精度类型作为首先定位类型
     */
    public static void setEnableFirstLocTypeOfAccuracy(boolean enableFirstLocTypeOfAccuracy) {
        LocationManager.sEnableFirstLocTypeOfAccuracy = enableFirstLocTypeOfAccuracy;
    }

    /**
     * If set to true, it will simulate GPS with requested GPS location.
     */
    public static boolean isEnableSimulateGps() {
        return sEnableSimulateGps;
    }

    /**
     * If set to true, it will simulate GPS with requested GPS location.
     */
    public static void setEnableSimulateGps(boolean enableSimulateGps) {
        LocationManager.sEnableSimulateGps = enableSimulateGps;
    }
}
