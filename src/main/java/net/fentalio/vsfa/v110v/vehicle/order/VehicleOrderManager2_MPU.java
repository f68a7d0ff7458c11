/*
 * Same base manager for the _MPU entities under "VehicleOrderData2_MPU", whose UUID hook adds the
 * work step id's hash code to the random value, so equal ids under different work steps give
 * different inputs to getFixedUUID.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.os.Bundle;

import net.fentalio.framework.utils.RandomUtils;

public class VehicleOrderManager2_MPU extends VehicleOrderBaseManager_MPU {
    public VehicleOrderManager2_MPU(){
        super("VehicleOrderData2_MPU");
    }

    public VehicleOrderManager2_MPU(String defaultStatus){
        super(defaultStatus, "VehicleOrderData2_MPU");
    }

    @Override
    protected String RandomUtils_getFixedUUID(Bundle bundle, String id, int random) {
        return RandomUtils.getFixedUUID(id, getWorkStepId(bundle).hashCode()+random);
    }
}
