/*
 * Adapter for unloading-bill detail rows that hands its context and product detail list unchanged
 * to LoadingBillDetailAdapter and adds no behavior of its own.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.content.Context;

import java.util.List;

import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadingBillDetailAdapter;

public class UnLoadingBillDetailAdapter extends LoadingBillDetailAdapter {
    public UnLoadingBillDetailAdapter(Context context, List<VehicleProductDetailEntity> list) {
        super(context, list);
    }
}
