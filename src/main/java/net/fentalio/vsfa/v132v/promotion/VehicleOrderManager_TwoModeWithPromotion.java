/*
 * Extends the MPU vehicle order manager without adding behavior; both constructors pass straight
 * through, the second forwarding the work template ID.
 */
package net.fentalio.vsfa.v132v.promotion;

import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager_MPU;

public class VehicleOrderManager_TwoModeWithPromotion extends VehicleOrderManager_MPU {
    public VehicleOrderManager_TwoModeWithPromotion() {
    }

    public VehicleOrderManager_TwoModeWithPromotion(String workTemplateID) {
        super(workTemplateID);
    }
}
