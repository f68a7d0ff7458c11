/*
 * Variant for the _MPU entity type that takes a VSfaBaseActivity and its detail list, passes both
 * unchanged to LoadingBillDetailAdapter_MPU, and adds no behavior of its own.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import net.fentalio.vsfa.VSfaBaseActivity;

import java.util.List;

import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadingBillDetailAdapter_MPU;

public class UnLoadingBillDetailAdapter_MPU extends LoadingBillDetailAdapter_MPU {

    public UnLoadingBillDetailAdapter_MPU(VSfaBaseActivity context, List<VehicleProductDetailEntity_MPU> list) {
        super(context, list);
    }
}
