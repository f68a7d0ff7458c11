/*
 * Same base manager under "VehicleOrderData2", but its UUID hook adds the work step id's hash code
 * to the random value, so the same id and random value under different work steps give different
 * inputs to getFixedUUID.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.os.Bundle;

import net.fentalio.framework.utils.RandomUtils;

public class VehicleOrderManager2 extends VehicleOrderBaseManager {
    public VehicleOrderManager2(){
        super("VehicleOrderData2");
    }

    public VehicleOrderManager2(String defaultStatus){
        super(defaultStatus, "VehicleOrderData2");
    }

    @Override
    protected String RandomUtils_getFixedUUID(Bundle bundle, String id, int random) {
        return RandomUtils.getFixedUUID(id, getWorkStepId(bundle).hashCode()+random);
    }
}
