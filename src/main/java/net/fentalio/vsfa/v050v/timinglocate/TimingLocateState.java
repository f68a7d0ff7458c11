/*
 * Keeps the last reported location, address, time and best accuracy in key-value storage through
 * the framework's base state, with setters that return this for chaining.
 */
package net.fentalio.vsfa.v050v.timinglocate;

import android.content.Context;

import androidx.annotation.Nullable;

import net.fentalio.framework.BaseState;

public class TimingLocateState extends BaseState {
    private static final String TAG = "TimingLocatorState";
    private String mAddress;

    public TimingLocateState(Context context) {
        super(context, TAG);
    }

    /**
     * 获取保存的地址
     */
    @Nullable
    public String getAddress() {
        return getString("Address", null);
    }
    /**
     * 设置地址
     */
    public TimingLocateState setAddress(String mAddress) {
        putString("Address",mAddress);
        return this;
    }

    public String getDateTime() {
        return getString("DateTime", "");
    }

    public TimingLocateState setDateTime(String date) {
        putString("DateTime", date);
        return this;
    }

    public float getLastMinAccuracy() {
        // Until an accuracy is saved this returns Integer.MAX_VALUE as a float, so any real
        // reading compares as smaller.
        return mPreferences.getFloat("LastMinAccuracy", Integer.MAX_VALUE);
    }

    public TimingLocateState setLastMinAccuracy(float accuracy) {
        // Unlike the other setters, this writes straight to the base class's editor.
        mEditor.putFloat("LastMinAccuracy", accuracy);
        return this;
    }

    public String getLatitude() {
        return getString("Latitude", "");
    }

    public TimingLocateState setLatitude(double latitude) {
        // Coordinates are kept as text; the getters return an empty string when none was saved.
        putString("Latitude", String.valueOf(latitude));
        return this;
    }

    public String getLongitude() {
        return getString("Longitude", "");
    }

    public TimingLocateState setLongitude(double longitude) {
        putString("Longitude", String.valueOf(longitude));
        return this;
    }


}
