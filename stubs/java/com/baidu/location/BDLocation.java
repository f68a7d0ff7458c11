// Stand-in for the Baidu location SDK (com.baidu.location): one fix, made by the stand-in LocationClient from
// an android.location.Location (type 61 for GPS, 161 for the network provider), or an error type.
package com.baidu.location;

import java.util.List;

public class BDLocation {
    public static final int TypeNone = 0;
    public static final int TypeGpsLocation = 61;
    /** Location services are switched off. */
    public static final int TypeLocationServiceClosed = 69;
    /** The app may not read the location. */
    public static final int TypeNoPermission = 70;
    public static final int TypeServiceClosedAndNoPermission = 71;
    public static final int TypeNetWorkLocation = 161;

    int locType = TypeNone;
    String time;
    double latitude = Double.MIN_VALUE;
    double longitude = Double.MIN_VALUE;
    boolean hasRadius;
    float radius;
    double altitude = Double.MIN_VALUE;
    float speed;
    float direction = -1;
    int satelliteNumber = -1;
    int gpsAccuracyStatus;
    String networkLocationType;
    long delayTime;
    int mockGpsStrategy;
    int mockGpsProbability = -1;
    String locationID;

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        switch (locType) {
            case TypeGpsLocation:
                return "gps location success";
            case TypeNetWorkLocation:
                return "network location success";
            case TypeLocationServiceClosed:
                return "location service closed";
            case TypeNoPermission:
                return "no location permission";
            case TypeServiceClosedAndNoPermission:
                return "location service closed and no permission";
            default:
                return "no location";
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" */
    public String getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean hasRadius() {
        return hasRadius;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return radius;
    }

    public double getAltitude() {
        return altitude;
    }

    /** km/h */
    public float getSpeed() {
        return speed;
    }

    public float getDirection() {
        return direction;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    /** 1 good, 2 medium, 3 poor, 0 unknown or not GPS. */
    public int getGpsAccuracyStatus() {
        return gpsAccuracyStatus;
    }

    /** "wf" for a network fix, null for GPS. */
    public String getNetworkLocationType() {
        return networkLocationType;
    }

    /** How old a network fix was when delivered, in ms. */
    public long getDelayTime() {
        return delayTime;
    }

    /** 1 when the fix came from a mock provider, else 0. */
    public int getMockGpsStrategy() {
        return mockGpsStrategy;
    }

    /** 3 for a fix from a mock provider, -1 when unknown. */
    public int getMockGpsProbability() {
        return mockGpsProbability;
    }

    /** The true position behind a mock fix; not known here. */
    public BDLocation getReallLocation() {
        return null;
    }

    public double getDisToRealLocation() {
        return 0;
    }

    public String getLocationID() {
        return locationID;
    }

    // No geocoding service stands behind this client: fixes carry no address or POIs.

    public boolean hasAddr() {
        return false;
    }

    public String getAddrStr() {
        return null;
    }

    public String getAdCode() {
        return null;
    }

    public String getProvince() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getCityCode() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getTown() {
        return null;
    }

    public String getTownCode() {
        return null;
    }

    public String getStreet() {
        return null;
    }

    public String getStreetNumber() {
        return null;
    }

    public List<Poi> getPoiList() {
        return null;
    }

    public int getOperators() {
        return 0;
    }

    public String getRoadLocString() {
        return null;
    }

    public double getGpsBiasProb() {
        return -1;
    }

    public int getGpsCheckStatus() {
        return 0;
    }

    public double getNrlLat() {
        return Double.MIN_VALUE;
    }

    public double getNrlLon() {
        return Double.MIN_VALUE;
    }

    public String getNrlResult() {
        return null;
    }

    public String getVdrJsonString() {
        return null;
    }

    @Override
    public String toString() {
        return "BDLocation{locType=" + locType + ", time=" + time + ", lat=" + latitude + ", lng=" + longitude + ", radius=" + radius + "}";
    }
}
