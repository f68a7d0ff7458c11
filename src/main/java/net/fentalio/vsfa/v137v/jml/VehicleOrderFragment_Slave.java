/*
 * A vehicle-order page typed to the slave order manager that reports itself as the slave domain.
 */
package net.fentalio.vsfa.v137v.jml;

import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderBaseFragment_MPU;

public class VehicleOrderFragment_Slave extends VehicleOrderBaseFragment_MPU<VehicleOrderManager_TwoModeWithSlave> {
    @Override
    public boolean isSlaveDomain() {
        return true;
    }
}
