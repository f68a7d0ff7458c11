/*
 * Wraps the Baidu location SDK behind ILocationClient and, at construction, routes every call to
 * one of two nested clients chosen by LocationManager's always-on mode. NormalLocationClient
 * forwards each call to its own SDK client. AlwaysOnLocationClient runs one process-wide SDK
 * client whose single internal listener filters fixes, caches them by elapsed-realtime timestamp
 * in a GPS map and a network/cell map, and posts the best cached fix to every registered listener
 * on the main thread. The last trusted fix is kept in a static field and persisted as JSON, so the
 * WiFi plausibility check still has a reference after the process restarts.
 */
package net.fentalio.framework.gps;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import net.fentalio.framework.AppAnalyticsHelper;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;

public class BaiDuLocationClient implements ILocationClient {

    /**
     * Chosen once in the constructor; later changes to the always-on mode do not switch an
     * existing instance.
     */
    private ILocationClient mClient;
    public BaiDuLocationClient(Context context){
        // Set before either branch below builds a LocationClient, since the SDK client is
        // constructed there.
        LocationClient.setAgreePrivacy(true);
        if (LocationManager.getIsAlwaysOnMode()) {
            // The application context is preferred so long-lived SDK objects do not keep a
            // shorter-lived context; the passed context is the fallback when it is null.
            mClient = new AlwaysOnLocationClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        } else {
            mClient = new NormalLocationClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }
    /**
     * Every method below only forwards to mClient, so behavior depends on the mode: in always-on
     * mode some of these calls do nothing or touch only the shared listener list.
     */
    @Override
    public void disableLocInForeground(boolean abortNotification) {
        mClient.disableLocInForeground(abortNotification);
    }

    @Override
    public void enableLocInForeground(int notificationId, Notification notification) {
        mClient.enableLocInForeground(notificationId, notification);
    }

    @Override
    public void registerLocationListener(BDAbstractLocationListener listener) {
        mClient.registerLocationListener(listener);
    }

    @Override
    public void setLocOption(LocationClientOption option) {
        mClient.setLocOption(option);
    }

    @Override
    public void start() {
        mClient.start();
    }

    @Override
    public void stop() {
        mClient.stop();
    }

    @Override
    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        mClient.unRegisterLocationListener(listener);
    }

    /**
     * Gives each instance its own SDK client and passes every call straight through.
     */
    public static class NormalLocationClient implements ILocationClient {
        private LocationClient mLocationClient;
        public NormalLocationClient(Context context){
            try {
                // On failure the exception is logged and mLocationClient is left null.
                mLocationClient = new LocationClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            }catch (Exception e){
                LogEx.e("NormalLocationClient", "初始化异常", context);
            }
        }

        @Override
        public void disableLocInForeground(boolean abortNotification) {
            mLocationClient.disableLocInForeground(abortNotification);
        }

        @Override
        public void enableLocInForeground(int notificationId, Notification notification) {
            mLocationClient.enableLocInForeground(notificationId, notification);
        }

        @Override
        public void registerLocationListener(BDAbstractLocationListener listener) {
            mLocationClient.registerLocationListener(listener);
        }

        @Override
        public void setLocOption(LocationClientOption option) {
            mLocationClient.setLocOption(option);
        }

        @Override
        public void start() {
            // Maps start to the SDK's restart rather than start.
            mLocationClient.restart();
        }

        @Override
        public void stop() {
            mLocationClient.stop();
        }

        @Override
        public void unRegisterLocationListener(BDAbstractLocationListener listener) {
            mLocationClient.unRegisterLocationListener(listener);
        }
    }

    /***
     * 常驻定位：所有实例共享同一个LocationClient、定位缓存和监听器列表
     */
    public static class AlwaysOnLocationClient implements ILocationClient {
        private static final String TAG = "AlwaysOnLocationClient";
        /**
         * Created by the first constructor that finds it null and never cleared or stopped by this
         * class, so it outlives individual instances.
         */
        @SuppressLint("StaticFieldLeak")
        private static LocationClient sLocationClient;
        /**
         * Most recent fix of a trusted kind (GPS, 'll' or 'cl' network type); the reference point
         * for isTheBadWiFiLocation, restored from storage by the first constructor.
         */
        private static BDLocation sCachedTrustyTypeLastLocation;
        /**
         * Keyed by SystemClock.elapsedRealtime at receipt; LinkedHashMap keeps insertion order, so
         * iteration goes from oldest to newest.
         */
        private static final LinkedHashMap<Long,BDLocation> sCachedGPS = new LinkedHashMap<>();
        /**
         * Holds network-type, 'cl' and 'wf' fixes under the same keying as sCachedGPS.
         */
        private static final LinkedHashMap<Long,BDLocation> sCachedNetAndCell = new LinkedHashMap<>();
        /**
         * Targets of the fan-out; a listener appears at most once because registerLocationListener
         * checks contains first.
         */
        private static final ArrayList<BDAbstractLocationListener> sCachedListenerList = new ArrayList<>();
        /**
         * Fixes are delivered through this handler, so listener callbacks run on the main thread.
         */
        private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
        /**
         * Only this listener is removed by stop.
         */
        private BDAbstractLocationListener mBDAbstractLocationListener;
        /**
         * Persistence for the trusted fix; only the instance whose listener is installed on the
         * shared client writes through it.
         */
        private final LastLocationOfTrustyTypeState mLastLocationOfTrustyTypeState;
        public static boolean isDevMode = false;

        public AlwaysOnLocationClient (Context context){
            mLastLocationOfTrustyTypeState = new LastLocationOfTrustyTypeState(context);
            // Restores once per process: later instances find the static already set and skip the
            // read.
            if(sCachedTrustyTypeLastLocation == null) {
                sCachedTrustyTypeLastLocation = mLastLocationOfTrustyTypeState.getLastLocation();
                if (sCachedTrustyTypeLastLocation != null) {
                    LogEx.i(TAG, "恢复上次采集到的可信类型定位", sCachedTrustyTypeLastLocation.getTime(), sCachedTrustyTypeLastLocation.getLatitude(), sCachedTrustyTypeLastLocation.getLongitude());
                }
            }
            // Only the first successful construction installs the option and the filtering
            // listener; if it throws, sLocationClient stays null and the next constructor tries
            // again.
            if(sLocationClient == null) {
                try {
                    sLocationClient = new LocationClient(context.getApplicationContext() != null? context.getApplicationContext(): context);
                    sLocationClient.setLocOption(getLocationClientOption());
                    sLocationClient.registerLocationListener(getBdAbstractLocationListener());
                    sLocationClient.restart();
                }catch (Exception e){
                    LogEx.e(TAG, "初始化未知异常", context);
                }
            }
        }

        /**
         * Stores one BDLocation as JSON under the key "JSON" in a BaseState named
         * LastLocationOfTrustyTypeState.
         */
        static class LastLocationOfTrustyTypeState extends BaseState{
            public LastLocationOfTrustyTypeState(Context context) {
                super(context, "LastLocationOfTrustyTypeState");
            }

            @Nullable
            public BDLocation getLastLocation(){
                String json = getString("JSON", null);
                // A missing, empty or whitespace-only value means nothing was saved yet.
                if(!TextUtils.isNotEmptyAndNotOnlyWhiteSpace(json)) return null;
                try {
                    // Parse failures are logged with the raw JSON and treated as no saved fix.
                    return JsonUtils.fromJson(json,BDLocation.class);
                }catch (Exception e){
                    LogEx.e(TAG, e, json);
                    return null;
                }
            }

            /**
             * Overwrites the previous value; returns this so calls can be chained.
             */
            public LastLocationOfTrustyTypeState setLastLocation(BDLocation location){
                putString("JSON", JsonUtils.toJson(location));
                return this;
            }
        }

        /**
         * Leaves the shared client's foreground mode untouched.
         */
        @Override
        public void disableLocInForeground(boolean abortNotification) {
        }

        @Override
        public void enableLocInForeground(int notificationId, Notification notification) {
            // Acts on the shared client, so foreground mode applies to every always-on instance.
            sLocationClient.enableLocInForeground(notificationId, notification);
        }

        /**
         * Builds the one listener installed on the shared SDK client; it filters and caches each
         * fix before fanning out. Its mLastOnReceiveLocationTime is the cache key of the previous
         * accepted fix, or Long.MIN_VALUE when there is none to compare with.
         */
        private BDAbstractLocationListener getBdAbstractLocationListener() {
            return new BDAbstractLocationListener() {
                private long mLastOnReceiveLocationTime = Long.MIN_VALUE;

                // Hotspot and diagnostic messages are forwarded unfiltered and synchronously to
                // each registered listener; a throwing listener is logged and does not stop the
                // others.
                @Override
                public void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState){
                    for (BDAbstractLocationListener locationListener : sCachedListenerList){
                        if(locationListener != null) {
                            try {
                                locationListener.onConnectHotSpotMessage(connectWifiMac, hotSpotState);
                            }catch (Throwable e){
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage){
                    for (BDAbstractLocationListener locationListener : sCachedListenerList){
                        if(locationListener != null) {
                            try {
                                locationListener.onLocDiagnosticMessage(locType, diagnosticType, diagnosticMessage);
                            }catch (Throwable e){
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onReceiveLocation(final BDLocation location) {
                    // Fixes without a radius or with a negative radius are dropped before any
                    // state changes, so the previous-fix key is kept for the next comparison.
                    if(!location.hasRadius()) return;
                    if(location.getRadius() < 0) return;
                    int locType = location.getLocType();
                    String networkType = TextUtils.valueOfNoNull(location.getNetworkLocationType());

                    // A WiFi fix rejected here is neither cached nor delivered, and does not
                    // affect duplicate detection.
                    if(LocationManager.isEnableBadWiFiLocationCheck()){
                        boolean isTheBadWiFiLocation = isTheBadWiFiLocation(location,locType,networkType);
                        if(isTheBadWiFiLocation) return;
                    }

                    //与上一次收到的定位完全相同时，移除旧缓存；若间隔小于扫描周期则视为重复定位，不再通知监听器
                    boolean isDuplicateLocation = false;
                    // Example: with a scan span of 5 the threshold is 5000 ms; a fix identical to
                    // one stored at 100000 and arriving at 103000 removes the old entry, is
                    // re-cached under 103000 below, and is not delivered. If getLastBestLocation
                    // already expired the previous entry, no match is found.
                    if( mLastOnReceiveLocationTime != Long.MIN_VALUE){
                        BDLocation lastLocation;
                        if((lastLocation = sCachedGPS.get((mLastOnReceiveLocationTime))) != null){
                            if( networkType.equalsIgnoreCase(lastLocation.getNetworkLocationType())
                                    && lastLocation.getLocType() == locType
                                    && lastLocation.getRadius() == location.getRadius()
                                    && lastLocation.getLongitude() == location.getLongitude()
                                    && lastLocation.getLatitude() == location.getLatitude()){
                                sCachedGPS.remove(mLastOnReceiveLocationTime);
                                isDuplicateLocation = SystemClock.elapsedRealtime() - mLastOnReceiveLocationTime < LocationManager.getAlwaysOnScanSpan() * 1000;
                                mLastOnReceiveLocationTime = Long.MIN_VALUE;
                            }
                        }else if((lastLocation = sCachedNetAndCell.get((mLastOnReceiveLocationTime))) != null){
                            if(lastLocation != null
                                    && networkType.equalsIgnoreCase(lastLocation.getNetworkLocationType())
                                    && lastLocation.getLocType() == locType
                                    && lastLocation.getRadius() == location.getRadius()
                                    && lastLocation.getLongitude() == location.getLongitude()
                                    && lastLocation.getLatitude() == location.getLatitude()){
                                sCachedNetAndCell.remove((mLastOnReceiveLocationTime));
                                isDuplicateLocation = SystemClock.elapsedRealtime() - mLastOnReceiveLocationTime < LocationManager.getAlwaysOnScanSpan() * 1000;
                                mLastOnReceiveLocationTime = Long.MIN_VALUE;
                            }
                        }
                    }

                    // GPS fixes and 'll' fixes count as trusted: they become the WiFi-check
                    // reference, are persisted and go into sCachedGPS.
                    if(locType == BDLocation.TypeGpsLocation || networkType.equalsIgnoreCase("ll")) {
                        sCachedTrustyTypeLastLocation = location;
                        mLastLocationOfTrustyTypeState.setLastLocation(sCachedTrustyTypeLastLocation);
                        sCachedGPS.put(mLastOnReceiveLocationTime = SystemClock.elapsedRealtime(), location);
                    }else if(locType == BDLocation.TypeNetWorkLocation  || networkType.equalsIgnoreCase("cl") || networkType.equalsIgnoreCase("wf")){
                        if(networkType.equalsIgnoreCase("cl")){
                            sCachedTrustyTypeLastLocation = location;
                            mLastLocationOfTrustyTypeState.setLastLocation(sCachedTrustyTypeLastLocation);
                        }
                        sCachedNetAndCell.put(mLastOnReceiveLocationTime = SystemClock.elapsedRealtime(), location);
                    }else {
                        // Any other kind clears the previous-fix key, so the next fix is not
                        // compared, and nothing is delivered.
                        mLastOnReceiveLocationTime = Long.MIN_VALUE;
                        return;
                    }

                    // A duplicate is still re-cached above with a fresh timestamp, which keeps it
                    // from expiring, but listeners are not notified again.
                    if(isDuplicateLocation){
                        return;
                    }

                    // Delivers the best cached fix, which is not necessarily the one just
                    // received.
                    invokeOnReceiveLocationListener();
                }
            };
        }

        @Override
        public void registerLocationListener(BDAbstractLocationListener listener) {
            // Replaces the listener that stop will later remove; an earlier one stays in the
            // shared list until unregistered.
            mBDAbstractLocationListener = listener;
            //避免重复注册同一个监听器
            if(!sCachedListenerList.contains(listener)) sCachedListenerList.add(listener);
        }

        @Override
        public void setLocOption(LocationClientOption option) {
            //不使用，始终使用内部的Option
        }

        @Override
        public void start() {
            // Re-reads the internal option so a changed always-on scan span takes effect, then
            // delivers any still-valid cached fix to all listeners, not only this one.
            sLocationClient.setLocOption(getLocationClientOption());
            sLocationClient.restart();
            invokeOnReceiveLocationListener();
        }

        @Override
        public void stop() {
            // The shared SDK client keeps running; stopping only detaches this instance's last
            // registered listener.
            sCachedListenerList.remove(mBDAbstractLocationListener);
            mBDAbstractLocationListener = null;
        }

        @Override
        public void unRegisterLocationListener(BDAbstractLocationListener listener) {
            // Removes the listener from the shared list whichever instance registered it, and
            // clears this instance's reference only when it matches.
            sCachedListenerList.remove(listener);
            if(listener == mBDAbstractLocationListener) mBDAbstractLocationListener = null;
        }

        /**
         * 时速超过350KM/H时只上报和记录日志，不视为错误定位
         */
        private static final double SPEED_LIMIT_350_KM_H = 350.0;
        /**
         * In km/h; a WiFi fix implying a speed above this and not above SPEED_LIMIT_350_KM_H is
         * rejected.
         */
        private static final double SPEED_LIMIT_KM_H = 20.0;
        /**
         * 根据算法计算：移动速度超过20KM/H（且不超过350KM/H）被认为错误信息
         * 1.使用WiFi定位
         * 2.上次定位是可信类型：GPS定位或基站定位
         * 3.通过上次定位坐标与当前WiFi定位坐标计算直线距离是否超标，20KM/H被认为超标
         * 4.计算方法：“两点之间的直线距离（公里）” ÷ “耗时（小时）” = “速度（公里/小时）”
         */
        private static boolean isTheBadWiFiLocation(BDLocation location,int locType, String networkType){
            // Only fixes with locType 161 and network type 'wf' are checked; every other fix
            // passes. Without a trusted reference the fix is reported and accepted.
            if(locType == 161 && networkType.equalsIgnoreCase("wf")){
                if(sCachedTrustyTypeLastLocation == null){
                    AppAnalyticsHelper.reportEventOfLocation(locType, networkType, location.getRadius(), "NoTrustyLoc", -1);
                    LogEx.w(TAG, "没有可信任类型的上次定位", BaiduLocation.getMoreInfo(location));
                }else{
                    try {
                        float[] distance = new float[1];
                        //计算两点之间的直线距离（返回值: 米）
                        Location.distanceBetween(sCachedTrustyTypeLastLocation.getLatitude(),
                                sCachedTrustyTypeLastLocation.getLongitude(),
                                location.getLatitude(), location.getLongitude(),
                                distance);

                        //两点之间的直线距离（公里）
                        double distanceKM = distance[0] / 1000D;

                        //耗时（小时）
                        Date dateTime1 = DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss", sCachedTrustyTypeLastLocation.getTime());
                        // Both times have second resolution; equal times make timeCost 0, so any
                        // nonzero distance gives Infinity and lands in the over-350 branch, which
                        // accepts the fix, and zero distance gives NaN, which passes both tests. A
                        // fix older than the reference gives a negative speed and is accepted.
                        Date dateTime2 = DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss", location.getTime());
                        double timeCost = (dateTime2.getTime() - dateTime1.getTime()) / 1000D / 3600D;

                        //速度（公里/小时）
                        double speed = distanceKM / timeCost;
                        if(speed > SPEED_LIMIT_350_KM_H){
                            AppAnalyticsHelper.reportEventOfLocation(locType, networkType, location.getRadius(), "ErrorSpeed"+((int)SPEED_LIMIT_350_KM_H), speed);
                            LogEx.w(TAG, "采集到的WiFi定位距离上次信任的定位时速远超正常高铁速度已忽略", "距离KM=", distanceKM, "耗时H=", timeCost, "时速=", speed, "\n好的=", BaiduLocation.getMoreInfo(sCachedTrustyTypeLastLocation), "\n坏的=", BaiduLocation.getMoreInfo(location));
                            return false;
                        }else if(speed > SPEED_LIMIT_KM_H){
                            AppAnalyticsHelper.reportEventOfLocation(locType, networkType, location.getRadius(), "ErrorSpeed", speed);
                            LogEx.w(TAG, "采集到的WiFi定位距离上次信任的定位时速超标已忽略", "距离KM=", distanceKM, "耗时H=", timeCost, "时速=", speed, "\n好的=", BaiduLocation.getMoreInfo(sCachedTrustyTypeLastLocation), "\n坏的=", BaiduLocation.getMoreInfo(location));
                            return true;
                        }
                    }catch (Exception e){
                        // Any failure, such as an unparsable time, rejects the fix.
                        LogEx.e(TAG, e, sCachedTrustyTypeLastLocation, location);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Notifies nothing when there are no listeners or no usable cached location. Callbacks run
         * after this method returns, and every listener gets the same instance.
         */
        private static void invokeOnReceiveLocationListener(){
            // Locks the listener list while the cache is pruned and callbacks are queued; the
            // cache is read before the empty check, so expired entries are removed even with no
            // listener registered.
            synchronized (sCachedListenerList){
                final BDLocation lastBestLocation = getLastBestLocation();
                if(sCachedListenerList.isEmpty()) return;
                if(lastBestLocation == null) return;
                for(final BDAbstractLocationListener listener : sCachedListenerList){
                    sMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // One analytics event is reported per listener per delivery.
                                AppAnalyticsHelper.reportEventOfLocation(lastBestLocation.getLocType(), lastBestLocation.getNetworkLocationType(), lastBestLocation.getRadius(), "", -1);
                                if (listener != null)
                                    listener.onReceiveLocation(lastBestLocation);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }, 0L);
                }
            }
        }

        private static BDLocation getLastBestLocation(){
            // With both maps empty, null is returned and there is nothing to prune.
            if(sCachedGPS.isEmpty() && sCachedNetAndCell.isEmpty()) return null;

            //超过3分钟的缓存数据视为过期并移除
            //1分钟以内且精度小于等于100米的缓存数据直接作为当前有效数据
            //找不到符合要求的数据时，返回时间最新的一条
            long sysTime = SystemClock.elapsedRealtime();
            Long netAndCellTime = Long.MIN_VALUE;
            Long gPSTime = Long.MIN_VALUE;
            ArrayList<Long> netAndCellRemoveList = new ArrayList<>();
            ArrayList<Long> gpsRemoveList = new ArrayList<>();
            BDLocation bestLocation = null;
            try{
                // Net/cell entries are scanned first and GPS entries second; each qualifying entry
                // overwrites bestLocation, so the newest qualifying GPS fix wins over any net/cell
                // one, and within a map the newest wins.
                for(Long time : sCachedNetAndCell.keySet()){
                    // Example: at sysTime 200000, an entry at 10000 (age 190000) is queued for
                    // removal, one at 100000 (age 100000) can only be the newest fallback, and one
                    // at 150000 (age 50000) with radius 80 becomes bestLocation.
                    if ( sysTime - time > 180000L) {
                        netAndCellRemoveList.add(time);
                        continue;
                    }
                    if(time > netAndCellTime) netAndCellTime = time;
                    if ( sysTime - time > 60000L) continue;

                    BDLocation location = sCachedNetAndCell.get(time);
                    if(location == null) continue;
                    if(location.getRadius() <= 100) {
                        bestLocation = location;
                    }
                }
                for(Long time : sCachedGPS.keySet()){
                    if ( sysTime - time > 180000L) {
                        gpsRemoveList.add(time);
                        continue;
                    }
                    if(time > gPSTime) gPSTime = time;
                    if ( sysTime - time > 60000L) continue;

                    BDLocation location = sCachedGPS.get(time);
                    if(location == null) continue;
                    if(location.getRadius() <= 100) {
                        bestLocation = location;
                    }
                }

                if(bestLocation != null) return bestLocation;
                // The fallback picks whichever map holds the newer entry; when all entries
                // expired, both times stay Long.MIN_VALUE and null is returned.
                if(bestLocation == null && gPSTime > netAndCellTime){
                    bestLocation = sCachedGPS.get(gPSTime);
                }
                if(bestLocation == null && netAndCellTime > gPSTime){
                    bestLocation = sCachedNetAndCell.get(netAndCellTime);
                }

                return bestLocation;
            }finally {
                // Removal waits until after both loops because removing from a map while iterating
                // its keySet would throw ConcurrentModificationException.
                for (Long time : netAndCellRemoveList) sCachedNetAndCell.remove(time);
                for (Long time : gpsRemoveList) sCachedGPS.remove(time);
            }
        }

        /**
         * Built fresh on each call, so the current always-on scan span is read.
         */
        private static LocationClientOption getLocationClientOption(){
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，设置定位模式，默认高精度
            option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
            option.setCoorType("gcj02");//可选，默认gcj02，设置返回的定位结果坐标系
            option.setNeedDeviceDirect(false);//可选，设置是否需要设备方向结果
            // The scan span is configured in seconds and converted to milliseconds; the same
            // product is the duplicate threshold in the listener.
            option.setScanSpan(LocationManager.getAlwaysOnScanSpan() * 1000);
            option.setLocationNotify(true);//可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
            // Auto-notify mode is turned on only when the span in seconds is even.
            if(LocationManager.getAlwaysOnScanSpan() % 2 == 0) option.setOpenAutoNotifyMode();

            // 10 seconds, in milliseconds.
            option.setWifiCacheTimeOut(10 * 1000);
            option.setEnableSimulateGps(false);//可选，设置是否需要过滤GPS仿真结果，默认需要
            return option;
        }
    }
}
