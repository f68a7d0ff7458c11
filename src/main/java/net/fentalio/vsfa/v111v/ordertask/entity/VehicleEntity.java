/*
 * Holds one vehicle's id, number, volume and weight as strings; the id and number getters pass
 * through TextUtils.valueOfNoNull so they can carry @NonNull.
 */
package net.fentalio.vsfa.v111v.ordertask.entity;

import androidx.annotation.NonNull;

import net.fentalio.framework.utils.TextUtils;

public class VehicleEntity {
    private String VehicleID;
    private String VehicleNumber;
    private String Volume;
    private String Weight;

    public VehicleEntity() {
    }

    public VehicleEntity(String vehicleID, String vehicleNumber, String volume, String weight) {
        VehicleID = vehicleID;
        VehicleNumber = vehicleNumber;
        Volume = volume;
        Weight = weight;
    }

    @NonNull
    public String getVehicleID() {
        return TextUtils.valueOfNoNull(VehicleID);
    }

    @NonNull
    public String getVehicleNumber() {
        return TextUtils.valueOfNoNull(VehicleNumber);
    }

    /**
     * Volume and weight are returned as stored and may be null, unlike the id and number getters.
     */
    public String getVolume() {
        return Volume;
    }

    public String getWeight() {
        return Weight;
    }

    @Override
    @NonNull
    public String toString() {
        // Returns the vehicle number, so any view that renders these objects through toString
        // shows the number.
        return getVehicleNumber();
    }
}
