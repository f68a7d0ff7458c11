/*
 * Binds the shared order fragment base to VehicleOrderManager2 and adds no behaviour.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

public class VehicleOrderFragment2 extends VehicleOrderBaseFragment<VehicleOrderManager2> {
}
