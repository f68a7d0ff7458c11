/*
 * Static helpers for location work: checking GPS and opening the system location settings, turning
 * a LocationEx into a flat JSON map with fixed keys and back, building a LocationEx from longitude
 * and latitude, and spherical math for distance, bearing angle and an eight-way direction label.
 * createFromJson reads the same keys that getLocationJson writes. getDirection is built on
 * getAngle, and getDistance on newLocation. The GPS check and the settings openers catch their
 * exceptions, show a toast or log them, and return false instead of throwing.
 */
package net.fentalio.framework.gps;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;

public final class LocationUtils
{
    /**
     * Returns true only when the GPS provider itself is enabled, so network-only location counts
     * as off. A SecurityException or any other exception is shown as a toast, logged, and gives
     * false.
     */
    public static boolean checkIfOpenGPS(Context activity)
    {
        try
        {
            LocationManager mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                return true;
            }
        }
        catch (SecurityException e)
        {
            ToastEx.makeTextAndShowLong(R.string.info_NoGPSPermission);
            LogEx.w("checkIfOpenGPS", e);
        }
        catch (Exception e)
        {
            ToastEx.makeTextAndShowLong(activity.getString(R.string.info_FailedGPSlocationPermissions) + e.getMessage());
            LogEx.e("checkIfOpenGPS", e);
        }
        return false;
    }

    /**
     * 从json字符串中构造位置信息
     */
    @Nullable
    public static LocationEx createFromJson(String json)
    {
        // Null, empty or whitespace-only text gives null before any parsing is tried.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json)) { return null;  }

        // The text is parsed into a generic key/value map so that each field can be read by name,
        // whatever number type the parser produced.
        HashMap<String, Object> map = JsonUtils.fromJson(json, new TypeToken<HashMap<String, Object>>(){}.getType());
        // A null map from the parser also gives null instead of an empty LocationEx.
        if(map == null)
        {
            return null;
        }
        // Keys must match the ones written by getLocationJson exactly, case included. A missing
        // numeric key falls back to the default passed to the converter, for example 0 for
        // longitude, latitude and accuracy.
        LocationEx locationEx = new LocationEx();
        locationEx.setLongitude(Utils.obj2double(map.get("Longitude"), 0D));
        locationEx.setLatitude(Utils.obj2double(map.get("Latitude"), 0D));
        locationEx.setAccuracy(Utils.obj2float(map.get("Accuracy"), 0F));
        locationEx.setAddress(TextUtils.valueOfNoNull(map.get("Address")));
        locationEx.setAdCode(TextUtils.valueOfNoNull(map.get("AdCode")));
        locationEx.setTownCode(TextUtils.valueOfNoNull(map.get("TownCode")));
        locationEx.setProvince(TextUtils.valueOfNoNull(map.get("Province")));
        locationEx.setCity(TextUtils.valueOfNoNull(map.get("City")));
        locationEx.setDistrict(TextUtils.valueOfNoNull(map.get("District")));
        locationEx.setTown(TextUtils.valueOfNoNull(map.get("Town")));
        locationEx.setLocationType(TextUtils.valueOfNoNull(map.get("LocationType")));
        locationEx.setDiagnosticMessage(TextUtils.valueOfNoNull(map.get("DiagnosticMessage")));
        locationEx.setTimeMillis(Utils.obj2long(map.get("TimeMillis")));
        return locationEx;
    }

    /** 使用地球半径算法计算两点距离
     * <br/> @param longitude1 点1的经度
     * <br/> @param latitude1 点1的纬度
     * <br/> @param longitude2 点2的经度
     * <br/> @param latitude2 点2的纬度
     * @return 距离
     */
    @Deprecated
    public static double distanceOfTwoPoint(double longitude1, double latitude1, double longitude2,double latitude2) {
        // Spherical law of cosines: the cosine of the central angle is built from both latitudes
        // and the longitude difference theta.
        double theta = longitude1 - longitude2;
        double dist = Math.sin(deg2rad(latitude1)) * Math.sin(deg2rad(latitude2)) + Math.cos(deg2rad(latitude1))
                * Math.cos(deg2rad(latitude2)) * Math.cos(deg2rad(theta));
        // Rounding can push the cosine slightly past 1 for identical or very close points, and
        // acos would then return NaN; clamping to [-1, 1] gives a distance of 0 instead.
        dist = Math.acos(Math.min(1.0, Math.max(-1.0, dist)));
        dist = rad2deg(dist);
        // Degrees of arc times 60 gives nautical miles, and times 1.1515 gives statute miles. The
        // next line converts miles to meters, so 1 degree of arc comes to about 60 × 1.1515 ×
        // 1609.344 ≈ 111,190 m.
        dist = dist * 60 * 1.1515;
        dist = dist * 1609.344;
        return dist;
    }
    /** 计算两点之间的角度
     * <br/> @param latitude1 点1的纬度
     * <br/> @param longitude1 点1的经度
     * <br/> @param latitude2 点2的纬度
     * <br/> @param longitude2 点2的经度
     * @return 点1到点2的角度（0~360度），两点重合时返回 -1
     */
    public static double getAngle(double latitude1, double longitude1,double latitude2, double longitude2) {
        // Degrees are converted to radians here, the same way deg2rad does it.
        double lat1 = latitude1 / 180 * Math.PI;
        double lon1 = longitude1 / 180 * Math.PI;
        double lat2 = latitude2 / 180 * Math.PI;
        double lon2 = longitude2 / 180 * Math.PI;

        // When the longitudes are equal the bearing is exact: 90 when point 2 is north, 270 when
        // it is south, and -1 when the points coincide. Angles run counter-clockwise with 0
        // meaning east.
        if(lon1 == lon2){
            if(lat1>lat2)return 270.0;
            else if(lat1<lat2) return 90.0;
            else return -1.0;
        } else {
            // alpha is the angle between the line to point 2 and the east-west axis, folded into
            // 0..90 by atan. Example: equal latitudes make a and b both 0, so alpha is 0.
            double a = 4*Math.pow(Math.sin((lat1-lat2)/2),2.0);
            double b = Math.pow(Math.sin((Math.abs(lon1-lon2))/2)*(Math.cos(lat1)-Math.cos(lat2)),2);
            double c = Math.sin(Math.abs(lon1-lon2)/2)*(Math.cos(lat1)+Math.cos(lat2));
            double alpha = Math.atan(Math.sqrt(a-b)/c)/Math.PI*180;

            // The folded angle is moved into its quadrant: point 2 west gives 180 ± alpha, point 2
            // east and south gives 360 - alpha, and east and north keeps alpha. Example: equal
            // latitudes with point 2 west gives 180, which is west.
            if(lon1>lon2){
                if(lat1 > lat2) alpha = 180+alpha;
                else alpha = 180 - alpha;
            } else{
                if(lat1 > lat2) alpha = 360 - alpha;
            }

            return alpha;

        }
    }

    /** 计算两点之间的方向
     * <br/> @param start 起始点（包含经纬度）
     * <br/> @param end 终点（包含经纬度）
     * @return 方位（东、西、南、北、东南、东北、西南、西北，其他）
     */
    @NonNull
    public static String getDirection(LocationEx start, LocationEx end){
        return getDirection(start.getLatitude(),start.getLongitude(),end.getLatitude(),end.getLongitude());
    }

    /** 计算两点之间的方向
     * <br/> @param latitude1 点1的纬度
     * <br/> @param longitude1 点1的经度
     * <br/> @param latitude2 点2的纬度
     * <br/> @param longitude2 点2的经度
     * @return 方位（东、西、南、北、东南、东北、西南、西北，其他）
     */
    @NonNull
    public static String getDirection(double latitude1, double longitude1,double latitude2, double longitude2)
    {
        // A -1 from coincident points, or NaN, matches none of the ranges below and falls through
        // to the empty string.
        double angle = getAngle(latitude1,longitude1,latitude2,longitude2);
        // The east sector wraps around 0, covering 0..10 and anything above 350. Each cardinal
        // direction spans ±10 degrees and each diagonal spans 70, so an angle of 45 gives
        // northeast.
        if(((angle >= 0 && angle <= 10) ||  angle >350) ) {
            return "东";
        } else if(angle > 10 && angle <=80 ) {
            return"东北";
        } else if(angle > 80 && angle <= 100) {
            return "北";
        } else if(angle > 100 && angle <= 170) {
            return "西北";
        } else if(angle > 170 && angle <= 190) {
            return "西";
        } else if(angle > 190 && angle <= 260 ) {
            return "西南";
        } else if(angle > 260 && angle <= 280 ) {
            return "南";
        } else if(angle > 280 && angle <= 350 ) {
            return "东南";
        }
        return "";
    }

    /** 获取距离（单位：米）
     * @return 距离, 参数非法或出错时，返回 2147483647 (表示很大的数任何距离都比它小)
     */
    public static double getDistance(LocationEx mCurrentLocation, String NewValue_Latitude, String NewValue_Longitude)
    {
        // A null current location, or a coordinate string that converts to 0 (including unparsable
        // text), gives Integer.MAX_VALUE. That sentinel is larger than any real distance, so
        // callers that keep the minimum are unaffected.
        if(mCurrentLocation == null
                || Utils.obj2double(NewValue_Latitude, 0D) == 0
                || Utils.obj2double(NewValue_Longitude, 0D) == 0)
        {
            return Integer.MAX_VALUE;
        }

        // Arguments go longitude first, matching newLocation, which also rejects -1 and so can
        // still return null here.
        LocationEx currentLocation = newLocation(NewValue_Longitude, NewValue_Latitude);
        if(currentLocation == null)
        {
            return Integer.MAX_VALUE;
        }

        // The distance comes from LocationEx.distanceTo, measured from the caller's current
        // location to the parsed point.
        return mCurrentLocation.distanceTo(currentLocation);
    }

    private static final String LOCATION_EXTRAS_KEY_ADDRESS = "用于从location.getExtras().getString()获取定位到的坐标对应的详细地址";

    @Nullable
    public static LocationEx newLocation(CharSequence Longitude, CharSequence Latitude)
    {
        // Text that cannot be parsed becomes -1, which the double overload rejects, so bad text
        // and zero both give null.
        return newLocation(Utils.obj2double(Longitude,-1), Utils.obj2double(Latitude,-1));
    }

    @Nullable
    public static LocationEx newLocation(double Longitude, double Latitude)
    {
        LocationEx location = null;
        // A coordinate of exactly -1 or 0 on either axis counts as missing and gives null. No
        // other range check is made.
        if(Longitude != -1 && Longitude!= 0 && Latitude != -1 && Latitude != 0)
        {
            location = new LocationEx();
            location.setLatitude(Latitude);
            location.setLongitude(Longitude);
        }
        return location;
    }

    public static String getLocationJson(LocationEx location)
    {
        // A null location gives null, not the JSON text "null".
        if(location == null) { return null; }

        // Keys mirror the ones createFromJson reads, so the output can be turned back into an
        // equivalent LocationEx.
        HashMap<String, Object> map = new HashMap<>();
        map.put("Longitude", location.getLongitude());
        map.put("Latitude", location.getLatitude());
        map.put("Accuracy", location.getAccuracy());
        map.put("Address", location.getAddress());
        map.put("AdCode", location.getAdCode());
        map.put("TownCode", location.getTownCode());
        map.put("Province", location.getProvince());
        map.put("City", location.getCity());
        map.put("District", location.getDistrict());
        map.put("Town", location.getTown());
        map.put("LocationType", location.getLocationType());
        map.put("DiagnosticMessage", location.getDiagnosticMessage());
        map.put("TimeMillis", location.getTimeMillis());
        return JsonUtils.toJson(map);
    }

    /**
     * True only means the settings screen was asked to open, not that GPS was turned on.
     * ActivityNotFoundException shows a toast, any other exception is logged, and both return
     * false.
     */
    public static boolean openGpsSetting(Context context)
    {
        try
        {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(intent);
            return true;
        }
        catch(android.content.ActivityNotFoundException ex)
        {
            ToastEx.makeTextAndShowLong(R.string.info_NotFoundGPSSettings);
            ex.printStackTrace();
            return false;
        }
        catch(Exception ex)
        {
            LogEx.e("openGpsSetting",ex);
            return false;
        }
    }
    /**
     * The settings result comes back to this activity's onActivityResult under RequestCode, so the
     * caller can check GPS again on return.
     */
    public static boolean openGpsSetting(Activity context, int RequestCode)
    {
        try
        {

            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivityForResult(intent, RequestCode);
            return true;
        }
        catch(android.content.ActivityNotFoundException ex)
        {
            ToastEx.makeTextAndShowLong(R.string.info_NotFoundGPSSettings);
            ex.printStackTrace();
            return false;
        }
        catch(Exception ex)
        {
            LogEx.e("openGpsSetting",ex);
            return false;
        }
    }
    /**
     * Same as the activity variant, but the result comes back to the fragment's onActivityResult.
     */
    @TargetApi(11)
    public static boolean openGpsSetting(Fragment fragment, int RequestCode)
    {
        try
        {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            fragment.startActivityForResult(intent, RequestCode);
            return true;
        }
        catch(android.content.ActivityNotFoundException ex)
        {
            ToastEx.makeTextAndShowLong(R.string.info_NotFoundGPSSettings);
            ex.printStackTrace();
            return false;
        }
        catch(Exception ex)
        {
            LogEx.e("openGpsSetting",ex);
            return false;
        }
    }


    /**
     * Degrees to radians, for example 180 → π.
     */
    public static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    public static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }
}
