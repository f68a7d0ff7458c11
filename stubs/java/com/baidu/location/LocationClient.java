// Stand-in for the Baidu location SDK (com.baidu.location): fixes come from the device's own
// android.location.LocationManager (last known location first, then updates every scan span), converted to
// the requested coordinate type and handed to the registered listeners on the main thread.
package com.baidu.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;
    private int mForegroundNotificationId;

    private final LocationListener mUpdates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
            if (mOption.scanSpan < 1000) {
                stop();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** The user's consent to the SDK's privacy terms; the device's own location service needs none. */
    public static void setAgreePrivacy(boolean agree) {
    }

    public LocationClient(Context context) {
        mContext = context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        mListeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            mOption = new LocationClientOption(option);
        }
    }

    @SuppressLint("MissingPermission")
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean permitted = mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean enabled = manager != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || manager.isLocationEnabled());
        if (!permitted || !enabled) {
            BDLocation failure = new BDLocation();
            failure.locType = !permitted && !enabled ? BDLocation.TypeServiceClosedAndNoPermission
                    : !permitted ? BDLocation.TypeNoPermission : BDLocation.TypeLocationServiceClosed;
            failure.time = format(System.currentTimeMillis());
            post(failure);
            return;
        }
        List<String> providers = new ArrayList<>();
        if (mOption.openGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        Location last = null;
        for (String provider : providers) {
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) {
                last = known;
            }
        }
        if (last != null) {
            final Location first = last;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mStarted) {
                        mUpdates.onLocationChanged(first);
                    }
                }
            });
        }
        long interval = mOption.autoNotifyMode ? 1000 : Math.max(mOption.scanSpan, 1000);
        float minDistance = mOption.autoNotifyMode ? 5 : 0;
        for (String provider : providers) {
            long providerInterval = mOption.locationNotify && LocationManager.GPS_PROVIDER.equals(provider) ? 1000 : interval;
            manager.requestLocationUpdates(provider, providerInterval, minDistance, mUpdates, Looper.getMainLooper());
        }
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(mUpdates);
        }
    }

    public void restart() {
        stop();
        start();
    }

    /** Keeps the notification shown while locating goes on in the background. */
    public void enableLocInForeground(int notificationId, Notification notification) {
        mForegroundNotificationId = notificationId;
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
    }

    public void disableLocInForeground(boolean removeNotification) {
        if (removeNotification && mForegroundNotificationId != 0) {
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(mForegroundNotificationId);
        }
        mForegroundNotificationId = 0;
    }

    private void deliver(Location location) {
        if (!mStarted) {
            return;
        }
        BDLocation result = new BDLocation();
        boolean gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
        result.locType = gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        result.networkLocationType = gps ? null : "wf";
        result.time = format(location.getTime());
        double[] point = convert(location.getLatitude(), location.getLongitude(), mOption.coorType);
        result.latitude = point[0];
        result.longitude = point[1];
        result.hasRadius = location.hasAccuracy();
        result.radius = location.getAccuracy();
        result.altitude = location.hasAltitude() ? location.getAltitude() : Double.MIN_VALUE;
        result.speed = location.hasSpeed() ? location.getSpeed() * 3.6f : 0;
        result.direction = location.hasBearing() ? location.getBearing() : -1;
        Bundle extras = location.getExtras();
        result.satelliteNumber = extras != null ? extras.getInt("satellites", -1) : -1;
        result.gpsAccuracyStatus = !gps ? 0 : location.getAccuracy() <= 10 ? 1 : location.getAccuracy() <= 50 ? 2 : 3;
        result.delayTime = gps ? 0 : Math.max(0, System.currentTimeMillis() - location.getTime());
        boolean mock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
        result.mockGpsStrategy = mock ? 1 : 0;
        result.mockGpsProbability = mock ? 3 : -1;
        result.locationID = location.getProvider() + "-" + location.getTime();
        post(result);
    }

    private void post(final BDLocation location) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BDAbstractLocationListener listener : new ArrayList<>(mListeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    // ---- WGS-84 to the Chinese map datums (GCJ-02, and BD-09 on top of it) ----

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    private static double[] convert(double lat, double lng, String coorType) {
        if (coorType == null || "wgs84".equalsIgnoreCase(coorType) || outOfChina(lat, lng)) {
            return new double[]{lat, lng};
        }
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        double gcjLat = lat + dLat;
        double gcjLng = lng + dLng;
        if (!"bd09ll".equalsIgnoreCase(coorType)) {
            return new double[]{gcjLat, gcjLng};
        }
        double xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(gcjLng * gcjLng + gcjLat * gcjLat) + 0.00002 * Math.sin(gcjLat * xPi);
        double theta = Math.atan2(gcjLat, gcjLng) + 0.000003 * Math.cos(gcjLng * xPi);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    private static boolean outOfChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
