/*
 * Binds the MPU order fragment base to VehicleOrderManager2_MPU and adds no behaviour.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

public class VehicleOrderFragment2_MPU extends VehicleOrderBaseFragment_MPU<VehicleOrderManager2_MPU> {
}
