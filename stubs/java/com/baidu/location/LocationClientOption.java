// Stand-in for the Baidu location SDK (com.baidu.location): the settings of a LocationClient. The stand-in
// client uses the GPS switch, the scan span and the coordinate type; the rest is kept as given.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy,
        Battery_Saving,
        Device_Sensors
    }

    public enum FirstLocType {
        SPEED_IN_FIRST_LOC,
        ACCURACY_IN_FIRST_LOC
    }

    boolean openGps;
    int scanSpan;
    String coorType = "gcj02";
    boolean isNeedAddress;
    boolean isNeedPoiList;
    boolean needDeviceDirect;
    int wifiCacheTimeOut;
    boolean enableSimulateGps;
    boolean locationNotify;
    boolean autoNotifyMode;
    LocationMode locationMode = LocationMode.Hight_Accuracy;
    FirstLocType firstLocType = FirstLocType.SPEED_IN_FIRST_LOC;

    public LocationClientOption() {
    }

    LocationClientOption(LocationClientOption other) {
        openGps = other.openGps;
        scanSpan = other.scanSpan;
        coorType = other.coorType;
        isNeedAddress = other.isNeedAddress;
        isNeedPoiList = other.isNeedPoiList;
        needDeviceDirect = other.needDeviceDirect;
        wifiCacheTimeOut = other.wifiCacheTimeOut;
        enableSimulateGps = other.enableSimulateGps;
        locationNotify = other.locationNotify;
        autoNotifyMode = other.autoNotifyMode;
        locationMode = other.locationMode;
        firstLocType = other.firstLocType;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Milliseconds between fixes; below 1000 means one fix per start. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    /** "wgs84", "gcj02" or "bd09ll". */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setIsNeedLocationPoiList(boolean isNeedPoiList) {
        this.isNeedPoiList = isNeedPoiList;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }

    public void setWifiCacheTimeOut(int wifiCacheTimeOut) {
        this.wifiCacheTimeOut = wifiCacheTimeOut;
    }

    public void setEnableSimulateGps(boolean enableSimulateGps) {
        this.enableSimulateGps = enableSimulateGps;
    }

    /** GPS fixes every second while GPS is available, whatever the scan span. */
    public void setLocationNotify(boolean locationNotify) {
        this.locationNotify = locationNotify;
    }

    /** Fixes as the device moves (at most one a second) instead of on the scan span. */
    public void setOpenAutoNotifyMode() {
        this.autoNotifyMode = true;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void setFirstLocType(FirstLocType firstLocType) {
        this.firstLocType = firstLocType;
    }
}
