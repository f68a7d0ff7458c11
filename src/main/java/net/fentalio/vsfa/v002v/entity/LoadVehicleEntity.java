/*
 * Gives read-only access to a vehicle row, exposing its ID and number from the field map.
 */
package net.fentalio.vsfa.v002v.entity;

import net.fentalio.framework.db.BaseEntity;

public class LoadVehicleEntity extends BaseEntity {

    public String getVehicleID() {
        return getValue("VehicleID");
    }
    public String getVehicleNumber() {
        return getValue("VehicleNumber");
    }

}
