/*
 * Listens for fixes from the Baidu location client and hands the usable ones to a caller's
 * LocationReceivedListener. beginGetLocation registers this object and starts the client. Each fix
 * in onReceiveLocation then goes through mock-location handling, a location-type check, an
 * optional accuracy limit, a coordinate check and a bounded wait for an address. A fix that passes
 * is turned into a LocationEx by newLocationEx, stored in LocationManager as the last location and
 * passed on. The static helpers build readable diagnostics and compact debug strings from a
 * BDLocation. Calling close unregisters this object and stops the client.
 */
package net.fentalio.framework.gps;

import android.content.Context;
import android.os.SystemClock;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.AppAnalyticsHelper;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;

/**
 * One instance serves one request session: the constructor builds the client with a shared option
 * object, and a started session keeps receiving fixes every second until close is called.
 */
@SuppressWarnings("WeakerAccess")
public class BaiduLocation extends BDAbstractLocationListener {
    private static final String TAG = "BaiduLocation";

    /**
     * Null-tolerant close for cleanup paths: any exception thrown while closing is logged under
     * TAG and not rethrown, so a caller can release the instance without a try block.
     */
    public static final void closeSilently(BaiduLocation instance){
        if(instance == null){
            return;
        }
        try {
            instance.close();
        }catch (Exception ex){
            LogEx.e(TAG,ex);
        }
    }

    /**
     * Set by beginGetLocation and cleared by close; onReceiveLocation checks it first, so a fix
     * that arrives after close makes the object close itself instead of delivering.
     */
    private LocationReceivedListener mReceiveListener = null;
    /**
     * When true, a fix without an address is held back a few times (see the retry counter) before
     * it is delivered anyway.
     */
    private boolean isNeedAddress = true;
    private boolean isShowErrorToast = true;
    private boolean isDiagnosticMode = false;
    /**
     * Largest allowed fix radius, compared against BDLocation.getRadius; the value -1 turns the
     * accuracy check off.
     */
    private float mMinAccuracy = -1;

    /**
     * Budget of address-less fixes to skip before giving up on an address; it is reset to 3 after
     * every delivered fix.
     */
    private int isNeedAddressRetryCount = 3;
    /**
     * Time, from SystemClock.elapsedRealtime, and text of the last accuracy warning, used to
     * suppress repeats.
     */
    private long mLastShowedMsgTime;
    private String mLastShowedMsg;

    /**
     * Built by a field initializer, so it exists before the constructor body runs; initLocOption
     * also sets isNeedAddress to true because it runs during instance setup.
     */
    private final LocationClientOption mLocOption = initLocOption();
    private final BaiDuLocationClient mLocationClient;

    //调用者堆栈，便于排查未关闭的定位
    private StackTraceElement[] mCallerStackTrace;

    /**
     * Builds a multi-line, human-readable summary: collection mode from LocationManager, fix time,
     * satellite signal quality and count, and carrier. A mock-location section is added only when
     * the fix reports a positive mock strategy.
     */
    public static String getDiagnosticMessage(BDLocation location) {
        StringBuilder sb = new StringBuilder();
        sb.append("采集模式:");
        // In always-on mode the even/odd parity of the scan span picks one of two mode labels, and
        // the span itself is printed in seconds. Otherwise a fixed on-demand description is used.
        if(LocationManager.getIsAlwaysOnMode()){
            sb.append("常驻")
            .append(" - ").append(LocationManager.getAlwaysOnScanSpan() %2 == 0 ? "主动":"轮询")
            .append(" - ").append(LocationManager.getAlwaysOnScanSpan()).append("秒");
        }else{
            sb.append("按需").append(" - ").append("轮询").append(" - ").append("1秒");
        }
        sb.append("\n");
        sb.append("采集时间:").append(location.getTime());
        sb.append("\n");
        sb.append("卫星信号质量:");
        switch (location.getGpsAccuracyStatus()){
            case 1 : sb.append("良好");break;
            case 2 : sb.append("中等"); break;
            case 3 : sb.append("较差"); break;
            default:sb.append("未知");break;
        }
        sb.append("\n");
        // A satellite count of zero or less prints a "none" label instead of the number.
        sb.append("卫星工作数量:").append(location.getSatelliteNumber() <= 0 ? "无" : location.getSatelliteNumber());
        sb.append("\n");
        sb.append("运营商的名称:");
        // Operator codes 1 to 3 map to carrier names; any other code prints "unknown".
        switch (location.getOperators()){
            case 1 : sb.append("中国移动");break;
            case 2 : sb.append("中国联通"); break;
            case 3 : sb.append("中国电信"); break;
            default:sb.append("未知");break;
        }
        sb.append("\n");

        int mockGpsStrategy = location.getMockGpsStrategy();
        if(mockGpsStrategy > 0){
            sb.append("定位可信度:");
            sb.append("策略").append(mockGpsStrategy).append(' ');
            sb.append("概率");
            int mockGpsProbability = location.getMockGpsProbability();
            // Probability -1 means it cannot be judged and 0 means trusted. For 1 to 3 the level
            // label is printed, followed by the details of the reported real location when there
            // is one.
            switch (mockGpsProbability){
                case -1: sb.append("无法判断"); break;
                case 0: sb.append("可信"); break;
                case 1:
                case 2:
                case 3:
                    sb.append(mockGpsProbability == 3 ? "高" : mockGpsProbability == 2 ? "中" : "低");
                    sb.append("(实际位置");
                    if(location.getReallLocation() == null){
                        sb.append("无");
                    }else {
                        // The real location is converted with addresses allowed, so its address is
                        // printed only when it has one that is not just whitespace.
                        LocationEx realLoc = newLocationEx(location.getReallLocation(), true);
                        sb.append("\t差距:").append(location.getDisToRealLocation());
                        sb.append("\t类型:").append(realLoc.getLocationTypeName());
                        sb.append("\t精度:").append(realLoc.getAccuracy());
                        sb.append("\t纬度:").append(realLoc.getLatitude());
                        sb.append("\t经度:").append(realLoc.getLongitude());
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(realLoc.getAddress())) {
                            sb.append("\t地址:").append(realLoc.getAddress());
                        }
                    }
                    sb.append(')');
                    break;
                default: sb.append("未知").append(mockGpsProbability);
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Joins many BDLocation fields into one "&key=value" string for logs. The replace chain then
     * blanks out empty markers: "null", "-1.0", "-1" and zero values. For example, an altitude
     * equal to Double.MIN_VALUE is first mapped to -1, so "&高=-1&速=" ends up as "&高=&速=".
     */
    public static String getMoreInfo(BDLocation location){
        return ("&时="+location.getTime()+
                "&类="+location.getLocType()+location.getLocTypeDescription()+
                "&网="+location.getNetworkLocationType()+
                "&AC="+location.getAdCode()+
                "&PR="+location.getProvince()+
                "&CI="+location.getCity()+
                "&CC="+location.getCityCode()+
                "&DI="+location.getDistrict()+
                "&TO="+location.getTown()+
                "&ST="+location.getStreet()+
                "&SN="+location.getStreetNumber()+
                "&详="+TextUtils.valueOfNoNull(location.getAddrStr()).replace("中国","")+
                "&延="+location.getDelayTime()+
                "&纬="+location.getLatitude()+
                "&经="+location.getLongitude()+
                "&半="+location.getRadius()+
                "&高="+(location.getAltitude() == Double.MIN_VALUE ? -1: location.getAltitude())+
                "&速="+location.getSpeed()+
                "&方="+location.getDirection()+
                "&质="+location.getGpsAccuracyStatus()+
                "&数="+location.getSatelliteNumber()+
                "&真="+location.getReallLocation()+
                "&真假距="+location.getDisToRealLocation()+
                "&假概="+location.getMockGpsProbability()+
                "&防假策="+location.getMockGpsStrategy()+
                "&运营商="+location.getOperators()+
                "&道定码="+location.getRoadLocString()+
                "&GBP="+location.getGpsBiasProb()+
                "&GCS="+location.getGpsCheckStatus()+
                "&NrlLat="+(location.getNrlLat() == Double.MIN_VALUE ? -1: location.getNrlLat())+
                "&NrlLon="+(location.getNrlLon() == Double.MIN_VALUE ? -1: location.getNrlLon())+
                "&NrlRes="+location.getNrlResult()+
                "&Vdr="+location.getVdrJsonString()+
                "&ID="+location.getLocationID())
                .replace("null","").replace("-1.0","").replace("-1","").replace("=0.0&","=&").replace("=0&","=&");
    }

    /**
     * Accepts only a latitude above zero. Double.MIN_VALUE is itself above zero, so it has to be
     * excluded separately. The string compare catches the same value through its printed form
     * "4.9E-324".
     */
    private static boolean isValidLocation(BDLocation location) {
        return location.getLatitude() > 0
                && location.getLatitude() != Double.MIN_VALUE
                && !"4.9E-324".equals(String.valueOf(location.getLatitude()));
    }

    /**
     * Converts a BDLocation into the app's LocationEx. It copies coordinates and radius only when
     * isValidLocation passes, and copies address fields only when asked to and the fix has an
     * address. The timestamp is set only inside the address branch, so a result without an address
     * keeps LocationEx's default time.
     */
    public static LocationEx newLocationEx(BDLocation location,boolean isNeedAddress) {
        LocationEx result = new LocationEx();
        switch (TextUtils.valueOfNoNull(location.getNetworkLocationType())) {
            case "ll":
                result.setLocationType("GPS");
                break;
            case "cl":
                result.setLocationType("Cell");
                break;
            case "wf":
                result.setLocationType("Network");
                break;
            // An unknown or empty network type falls back on the loc type. For example, an empty
            // type with loc type 161 yields the label ",161", while loc type 61 is labelled GPS.
            default:
                if(location.getLocType() == 61){
                    result.setLocationType("GPS");
                }else {
                    result.setLocationType(TextUtils.valueOfNoNull(location.getNetworkLocationType())
                            +"," + location.getLocType());
                }
                break;
        }

        result.setDiagnosticMessage(BaiduLocation.getDiagnosticMessage(location));

        if(isValidLocation(location)) {
            result.setLatitude(location.getLatitude());
            result.setLongitude(location.getLongitude());
            result.setAccuracy(location.getRadius());
        }

        if(isNeedAddress && location.hasAddr()){
            result.setAdCode(TextUtils.valueOfNoNull(location.getAdCode()));
            // The country prefix is stripped from the full address string, the same way
            // getMoreInfo does for the logged address.
            result.setAddress(TextUtils.valueOfNoNull(location.getAddrStr()).replace("中国",""));
            result.setProvince(TextUtils.valueOfNoNull(location.getProvince()));
            result.setCity(TextUtils.valueOfNoNull(location.getCity()));
            result.setDistrict(TextUtils.valueOfNoNull(location.getDistrict()));
            result.setTown(TextUtils.valueOfNoNull(location.getTown()));
            result.setTownCode(TextUtils.valueOfNoNull(location.getTownCode()));
            result.setTimeMillis(InnerClock.getCurrentTimeMillis());
        }
        return result;
    }

    /**
     * Uses the application context so the client does not hold on to a short-lived Context. The
     * creator's stack trace is kept so that a fix arriving after close can point to the code that
     * opened this session.
     */
    public BaiduLocation(Context context){
        mLocationClient = new BaiDuLocationClient(context.getApplicationContext());
        mLocationClient.setLocOption(mLocOption);
        mCallerStackTrace = Thread.currentThread().getStackTrace();
    }

    /**
     * Changes the shared option and applies it to the client again so the new GPS setting reaches
     * it. Returns this for chaining.
     */
    public BaiduLocation setEnableGps(boolean isEnableGps){
        mLocOption.setOpenGps(isEnableGps);
        mLocationClient.setLocOption(mLocOption);
        return this;
    }

    /**
     * Controls only the toasts; showInfo still logs every message.
     */
    public BaiduLocation setEnableErrorToast(boolean isEnableToastWhileError){
        this.isShowErrorToast = isEnableToastWhileError;
        return this;
    }

    /**
     * Pass -1 as minAccuracy to accept any radius. Fixes arrive on the listener callbacks of this
     * object after start.
     */
    public void beginGetLocation(float minAccuracy, LocationReceivedListener listener){
        mMinAccuracy = minAccuracy;
        mReceiveListener = listener;
        mLocationClient.registerLocationListener(this);
        mLocationClient.start();
    }

    /**
     * 关闭定位
     */
    public void close(){
        // The listener is cleared before stop, so a callback that still arrives hits the
        // null-listener branch in onReceiveLocation and does not reach the caller.
        mLocationClient.unRegisterLocationListener(this);
        mReceiveListener = null;
        mLocationClient.stop();
    }

    /**
     * 获取百度定位客户端
     */
    public BaiDuLocationClient getLocationClient() {
        return mLocationClient;
    }

    /**
     * 初始化定位配置
     */
    private LocationClientOption initLocOption() {
        // High-accuracy mode with addresses and gcj02 coordinates, polled every 1000 ms. The Wi-Fi
        // cache timeout takes LocationManager's value but never less than 10000 ms.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps

        //高精度定位模式
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

        isNeedAddress = true;
        option.setIsNeedAddress(true);
        // 设置返回经纬度坐标类型
        // gcj02：国测局坐标；
        option.setCoorType("gcj02");

        //不需要手机方向的描述信息
        option.setNeedDeviceDirect(false);

        // 设置发起定位请求的间隔，单位ms
        option.setScanSpan(1000);

        //WiFi缓存超时，至少10秒
        option.setWifiCacheTimeOut(Math.max(10000,LocationManager.getWiFiCacheTimeout()));

        // Whether simulated GPS is accepted also decides, in onReceiveLocation, whether
        // mock-flagged fixes may be replaced or dropped.
        option.setEnableSimulateGps(LocationManager.isEnableSimulateGps());

        if(LocationManager.isEnableFirstLocTypeOfAccuracy()){
            option.setFirstLocType(LocationClientOption.FirstLocType.ACCURACY_IN_FIRST_LOC); //精确定位优先模式
        }

        return option;
    }

    public boolean isDiagnosticMode() {
        return isDiagnosticMode;
    }

    public void setIsDiagnosticMode(boolean value){
        isDiagnosticMode = value;
    }

    /**
     * Only affects the address wait in onReceiveLocation. The option still requests addresses, and
     * delivery always converts with addresses.
     */
    public void setIsNeedAddress(boolean value){
        isNeedAddress = value;
    }

    @Override
    public void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState) {
        LogEx.i(TAG, "onConnectHotSpotMessage", "mac=", connectWifiMac, "state=", hotSpotState == 1 ? "热": hotSpotState == 0 ? "N":"未知");
    }

    @Override
    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
        // Diagnostic types 1 to 9 each produce a numbered hint through showInfo, so they are
        // logged and possibly toasted. Any other type is ignored.
        switch (diagnosticType) {
            case 1:
                showInfo("1-定位失败，建议您打开GPS");
                break;

            case 2:
                showInfo("2-定位失败，建议您打开Wi-Fi");
                break;

            case 3:
                showInfo("3-定位失败，请您检查您的网络状态");
                break;

            case 4:
                showInfo("4-定位失败，无法获取任何有效定位依据");
                break;

            case 5:
                showInfo("5-定位失败，无法获取有效定位依据，请检查运营商网络或者Wi-Fi网络是否正常开启，尝试重新请求定位");
                break;

            case 6:
                showInfo("6-定位失败，无法获取有效定位依据，请尝试插入一张sim卡或打开Wi-Fi重试");
                break;

            case 7:
                showInfo("7-定位失败，飞行模式下无法获取有效定位依据，请关闭飞行模式重试");
                break;

            case 8:
                showInfo("8-定位失败，请确认您定位的开关打开状态，是否赋予APP定位权限");
                break;
            case 9:
                showInfo("9-定位失败，无法获取任何有效定位依据");
                break;
            default:
                break;
        }
    }

    /**
     * Logs at debug level every time and toasts only when error toasts are enabled.
     */
    private void showInfo(CharSequence msg){
        LogEx.d(TAG, msg);
        if(isShowErrorToast) {
            ToastEx.show(msg);
        }
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // No listener means close already ran or beginGetLocation was never called. The caller
        // trace is logged once and then dropped, and the client is closed to stop further
        // callbacks.
        if(mReceiveListener == null){
            LogEx.w(TAG, "mReceiveListener = null !" , this ,mCallerStackTrace);
            mCallerStackTrace = null;
            close();
            return;
        }

        BDLocation useLocation = bdLocation;
        int strategy = bdLocation.getMockGpsStrategy();
        // Mock checks apply only when the fix reports a positive anti-mock strategy. useLocation
        // starts as the received fix and may be swapped for the reported real location below.
        if(strategy > 0){
            switch (bdLocation.getMockGpsProbability()){
                case -1:  //无法判断
                    if (isDiagnosticMode()) {
                        LogEx.w(TAG, "onReceiveLocation", "[未知]状态码",
                                "防作弊策略识别码strategy=", strategy,
                                "真实位置=", bdLocation.getReallLocation(),
                                "原始数据=", getMoreInfo(bdLocation)
                        );
                    }
                    break;

                case 0: //可信
                    if (isDiagnosticMode()) {
                        LogEx.w(TAG, "onReceiveLocation", "理论上不应该有作弊概率为0的定位",
                                "防作弊策略识别码strategy=", strategy,
                                "真实位置=", bdLocation.getReallLocation(),
                                "原始数据=", getMoreInfo(bdLocation));
                    }
                    break;
                case 1: //低
                case 2: //中
                case 3: //高
                    BDLocation realLocation = bdLocation.getReallLocation();
                    switch (bdLocation.getMockGpsProbability()) {
                        case 1:
                            LogEx.d(TAG, "onReceiveLocation", "防作弊策略识别码strategy=", strategy,
                                    "此定位点作弊概率probability=", "低",
                                    "真实位置=", realLocation,
                                    "原始数据=", getMoreInfo(bdLocation));
                            break;
                        default:
                            LogEx.w(TAG, "onReceiveLocation",
                                    "防作弊策略识别码strategy=", strategy,
                                    "此定位点作弊概率probability=", bdLocation.getMockGpsProbability() == 3 ? "高" : "中",
                                    "真实位置=", realLocation,
                                    "原始数据=", getMoreInfo(bdLocation)
                            );
                            break;
                    }

                    //使用反向真实位置的条件：
                    if(!LocationManager.isEnableSimulateGps()){
                        if(realLocation == null){
                            //没有返回真实位置的，则只有当作弊概率低于阈值时才使用
                            if(bdLocation.getMockGpsProbability() >= LocationManager.getNeedIgnoreMockGpsProbability()){
                                return;
                            }
                        }else{
                            //非诊断模式时才使用真实位置
                            if(!isDiagnosticMode()){
                                useLocation = realLocation;
                            }
                        }
                    }
                    break;
                default:
                    LogEx.w(TAG, "onReceiveLocation", "[异常]状态码",
                            "防作弊策略识别码strategy=", strategy,
                            "此定位点作弊概率probability=", bdLocation.getMockGpsProbability(),
                            "真实位置=", bdLocation.getReallLocation(),
                            "原始数据=", getMoreInfo(bdLocation));
                    break;
            }
        }

        // The type check runs on the location actually chosen, so a substituted real location must
        // itself be a GPS or network result.
        if(!checkLocType(useLocation)){
            return;
        }

        // With a limit set, a fix is rejected when it has no radius, a negative radius or a radius
        // above the limit. For example, a limit of 50 and a radius of 80 gives the text
        // "标准=50米；当前=80米".
        if (mMinAccuracy != -1 && (!useLocation.hasRadius()
                || useLocation.getRadius() < 0 || useLocation.getRadius() > mMinAccuracy)) {
            StringBuilder sb = new StringBuilder();
            sb.append(TextUtils.getString(R.string.info_GPS_PrecisionIsNotEnough));
            sb.append(String.format("\n标准=%s米；当前=%s",(int) mMinAccuracy,useLocation.hasRadius() ? (int)useLocation.getRadius() + "米" : "无"));
            //5秒内相同的提示不重复显示
            if (((SystemClock.elapsedRealtime() - mLastShowedMsgTime) / 1000) <= 5
                    && sb.toString().equals(mLastShowedMsg)) {
                return;
            }
            mLastShowedMsg = sb.toString();
            mLastShowedMsgTime = SystemClock.elapsedRealtime();

            LogEx.d(TAG,"mMinAccuracy",mMinAccuracy,
                    "info_GPS_PrecisionIsNotEnough：",
                    "hasRadius=" , useLocation.hasRadius(),
                    "精度=" , useLocation.getRadius());
            if(isShowErrorToast) {
                ToastEx.show(sb);
            }
            return;
        }

        // This comes after the accuracy check, so an invalid-coordinate fix with a good radius is
        // logged and skipped without a toast.
        if (!isValidLocation(useLocation)) {
            LogEx.w(TAG, "特殊的定位失败的情况:经纬度都是4.9E-324", getMoreInfo(useLocation));
            return;
        }

        // Post-decrement: starting from 3, three address-less fixes are skipped (3, 2 and 1 are
        // above 0). On the fourth the test 0 > 0 fails and the fix is delivered without an
        // address, with the counter left at -1 until the reset.
        if (isNeedAddress && !useLocation.hasAddr() && isNeedAddressRetryCount-- > 0) {//没有地址
            return;
        }
        isNeedAddressRetryCount = 3;

        LogEx.i(TAG, "onReceivedValidLocation", getMoreInfo(useLocation));

        // The fix is stored as LocationManager's last location before the listener is called, so
        // the listener already sees the stored value.
        LocationEx locEx = newLocationEx(useLocation, true);
        LocationManager.setLastLocation(locEx);
        mReceiveListener.onReceivedValidLocation(this, locEx);
    }

    /**
     * @param  bdLocation 百度定位
     * @return true:可继续处理百度定位 或者 false:不需要处理
     */
    private boolean checkLocType(BDLocation bdLocation) {
        // Only 61 (GPS) and 161 (network) can return true. Every other code logs and/or shows a
        // hint and falls through to return false, so that fix is discarded.
        switch (bdLocation.getLocType()) {
            case 61: //GPS定位结果
            case 161: //网络定位结果

                if(bdLocation.getLocType() == 161){
                    // A network fix delayed by more than 30 is reported to analytics whenever a
                    // cache timeout is configured. It is rejected only when the delay also exceeds
                    // that timeout, both compared as returned without unit conversion.
                    if(bdLocation.getDelayTime() > 30 && LocationManager.getWiFiCacheTimeout() > 0){
                        Map<String,Object> extraInfo = new HashMap<>();
                        extraInfo.put("DelayTime",bdLocation.getDelayTime());
                        extraInfo.put("DelayTimeRange", AppAnalyticsHelper.reportEvent_getNumberTextAt1kRange(bdLocation.getDelayTime()));
                        AppAnalyticsHelper.reportEvent("EID_003_WIFI_LOCATION_DELAY_TIME", extraInfo);
                        if(bdLocation.getDelayTime() > LocationManager.getWiFiCacheTimeout()){
                            LogEx.w(TAG, "已忽略161网络定位超长延迟数据", "阈值=",LocationManager.getWiFiCacheTimeout(), "延迟=",bdLocation.getDelayTime(), getMoreInfo(bdLocation));
                            return false;
                        }
                    }
                }
                return true;

            case 0:
                LogEx.w(TAG, "0：BDLocation.TypeNone", getMoreInfo(bdLocation));
                showInfo("0：BDLocation.TypeNone");
                break;

            case 65:  //定位缓存
                LogEx.w(TAG, "65： 定位缓存的结果。", getMoreInfo(bdLocation));
                break;

            case 66: //离线定位结果
                LogEx.w(TAG, "66： 离线定位结果。通过requestOfflineLocaiton调用时对应的返回结果", getMoreInfo(bdLocation));
                break;

            case 67: //离线定位失败
                LogEx.w(TAG, "67： 离线定位失败。通过requestOfflineLocaiton调用时对应的返回结果", getMoreInfo(bdLocation));
                break;

            case 68:  //网络连接失败时，查找本地离线定位时对应的返回结果
                LogEx.w(TAG, "68： 网络连接失败时，查找本地离线定位时对应的返回结果", getMoreInfo(bdLocation));
                break;

            case 62: //扫描整合定位依据失败。此时定位结果无效。
                LogEx.w(TAG, "62：扫描整合定位依据失败。此时定位结果无效。", getMoreInfo(bdLocation));
                break;

            case 63: //网络异常，没有成功向服务器发起请求。此时定位结果无效。
                LogEx.w(TAG, "63： 网络异常，没有成功向服务器发起请求。此时定位结果无效。", getMoreInfo(bdLocation));
                break;

            case 167:  //服务端定位失败。
                LogEx.w(TAG, "167： 服务端定位失败，请您检查是否禁用获取位置信息权限，尝试重新请求定位。",getMoreInfo(bdLocation));
                showInfo("167：请允许此APP“获取GPS位置信息”的权限");
                break;
            case 505: //key不存在或者非法
                showInfo("505：key不存在或者非法");
                break;

            case 502:
                showInfo("502：key参数错误");
                break;

            case 601:
                showInfo("601：key服务被开发者自己禁用");
                break;

            case 602:
                showInfo("602：key mcode不匹配");
                break;

            case 162:
                LogEx.e(TAG, "162： 请求串密文解析失败。",getMoreInfo(bdLocation));
                break;

            case 69:
                LogEx.w(TAG, "69 定位开关未打开 定位失败，请检查定位服务开关是否打开", getMoreInfo(bdLocation));
                showInfo("69：定位开关未打开 定位失败，请检查定位服务开关是否打开");
                break;
            case 70:
                LogEx.w(TAG, "70 无定位权限 定位失败，请检查是否授予定位权限", getMoreInfo(bdLocation));
                break;
            case 71:
                LogEx.w(TAG, "71 定位开关未打开且无定位权限 定位失败，请检查定位服务开关是否打开，以及是否授予定位权限", getMoreInfo(bdLocation));
                break;

            default:
                // Codes with no case of their own are grouped: 163 to 166 as server failures and
                // 501 to 700 as key failures; anything else gets a generic error hint.
                if(bdLocation.getLocType() >= 163 && bdLocation.getLocType() <= 166) {
                    showInfo(bdLocation.getLocType() + "： 163~166 服务端定位失败。");
                }else if(bdLocation.getLocType() >= 501 && bdLocation.getLocType() <= 700) {
                    showInfo(bdLocation.getLocType() + "：501~700 key验证失败");
                }else {
                    showInfo(bdLocation.getLocType() + "： 其它错误！");
                }
                break;
        }
        return false;
    }
}
