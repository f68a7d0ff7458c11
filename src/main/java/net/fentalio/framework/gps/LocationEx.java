/*
 * Parcelable value holder for one location fix: coordinates, accuracy, address parts, source type,
 * a timestamp and diagnostic text. Address, province, city and district default to empty strings,
 * the location type defaults to "Unknown", and the other strings start as null. writeToParcel and
 * CREATOR read and write the same fields in the same order, which is what keeps a parcelled copy
 * intact.
 */
package net.fentalio.framework.gps;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import net.fentalio.framework.utils.TextUtils;

public class LocationEx implements Parcelable
{
    private double mLatitude = 0.0d;
    private double mLongitude = 0.0d;
    private float mAccuracy = 0.0f;
    private String mAddress = "";
    private String mAdCode;
    private String mTownCode;
    private String mProvince = "";
    private String mCity="";
    private String mDistrict="";
    private String mTown;
    /**
     * Read by getLocationTypeName. Values other than "Cell", "GPS" and "Network" fall to the
     * unknown-type label.
     */
    private @NonNull
    String mLocationType = "Unknown";
    /**
     * Stays 0 unless it is set or read back from a parcel.
     */
    private long mTimeMillis;
    private String mDiagnosticMessage;

    /**
     * Distance in meters from Location.distanceBetween, for example 0 for two objects with equal
     * coordinates.
     */
    public float distanceTo(@NonNull final LocationEx location){
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), getLatitude(), getLongitude(), results);
        return results[0];
    }

    public LocationEx(){}
    /**
     * Takes longitude first and then latitude, the reverse of the order used by toString and the
     * parcel.
     */
    public LocationEx(double longitude, double latitude){
        setLongitude(longitude);
        setLatitude(latitude);
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    public void setAccuracy(float accuracy) {
        this.mAccuracy = accuracy;
    }

    public String getAdCode() {
        return mAdCode;
    }

    public void setAdCode(String adCode) {
        this.mAdCode = adCode;
    }

    public @NonNull
    String getAddress() {
        return mAddress;
    }

    public void setAddress(@NonNull String address) {
        this.mAddress = address;
    }

    public @NonNull
    String getCity() {
        return mCity;
    }

    public void setCity(@NonNull String city) {
        this.mCity = city;
    }

    public String getDiagnosticMessage() {
        return mDiagnosticMessage;
    }

    public void setDiagnosticMessage(String diagnosticMessage) {
        this.mDiagnosticMessage = diagnosticMessage;
    }

    public @NonNull
    String getDistrict() {
        return mDistrict;
    }

    public void setDistrict(@NonNull String district) {
        this.mDistrict = district;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public @NonNull
    String getLocationType() {
        return mLocationType;
    }

    public void setLocationType(@NonNull String locationType) {
        this.mLocationType = locationType;
    }

    /**
     * Maps the type code to a display name. The default "Unknown" maps to the unknown-type prefix
     * with "Unknown" appended.
     */
    public @NonNull String getLocationTypeName(){
        switch (getLocationType()){
            case "Cell": return "基站定位";
            case "GPS": return "卫星定位";
            case "Network": return "无线WiFi定位";
            default: return "未知的定位类型:"+getLocationType();
        }
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public @NonNull
    String getProvince() {
        return mProvince;
    }

    public void setProvince(@NonNull String province) {
        this.mProvince = province;
    }

    public long getTimeMillis() {
        return mTimeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.mTimeMillis = timeMillis;
    }

    public String getTown() {
        return mTown;
    }

    public void setTown(String town) {
        this.mTown = town;
    }

    public String getTownCode() {
        return mTownCode;
    }

    public void setTownCode(String townCode) {
        this.mTownCode = townCode;
    }

    /**
     * False for the default empty address and for text that is only whitespace.
     */
    public boolean isHadAddress(){
        return !TextUtils.isEmptyOrOnlyWhiteSpace(getAddress());
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public @NonNull
    String toString() {
        // Latitude first, so a new LocationEx prints as "0.0:0.0".
        return getLatitude() + ":" + getLongitude();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order written here must match the order read in CREATOR.createFromParcel, or the fields
     * would be read into the wrong places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.getLatitude());
        dest.writeDouble(this.getLongitude());
        dest.writeFloat(this.getAccuracy());
        dest.writeString(this.getAdCode());
        dest.writeString(this.getAddress());
        dest.writeString(this.getProvince());
        dest.writeString(this.getCity());
        dest.writeString(this.getDistrict());
        dest.writeString(this.getTown());
        dest.writeString(this.getLocationType());
        dest.writeString(this.getDiagnosticMessage());
        dest.writeLong(this.getTimeMillis());
        dest.writeString(this.getTownCode());
    }

    /**
     * Rebuilds the object through the setters, reading each field in the order writeToParcel wrote
     * it.
     */
    public static final Creator<LocationEx> CREATOR = new Creator<LocationEx>() {
        @Override
        public LocationEx createFromParcel(Parcel source) {
            LocationEx location = new LocationEx();
            location.setLatitude(source.readDouble());
            location.setLongitude(source.readDouble());
            location.setAccuracy(source.readFloat());
            location.setAdCode(source.readString());
            location.setAddress(source.readString());
            location.setProvince(source.readString());
            location.setCity(source.readString());
            location.setDistrict(source.readString());
            location.setTown(source.readString());
            location.setLocationType(source.readString());
            location.setDiagnosticMessage(source.readString());
            location.setTimeMillis(source.readLong());
            location.setTownCode(source.readString());
            return location;
        }

        @Override
        public LocationEx[] newArray(int size) {
            return new LocationEx[size];
        }
    };

}
