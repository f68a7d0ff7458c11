/*
 * Multi-unit counterpart that reuses LoadingBillDetailAdapter_MPU unchanged, taking a
 * VSfaBaseActivity instead of a plain Context to match that constructor.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import java.util.List;

import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadingBillDetailAdapter_MPU;

public class UnloadingDetailAdapter_MPU extends LoadingBillDetailAdapter_MPU {

    public UnloadingDetailAdapter_MPU(VSfaBaseActivity context, List<VehicleProductDetailEntity_MPU> sourceList) {
            super(context, sourceList);
    }


}
