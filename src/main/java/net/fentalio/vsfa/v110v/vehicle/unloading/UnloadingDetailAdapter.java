/*
 * Unloading detail list adapter for single-unit entities; it adds nothing to
 * LoadingBillDetailAdapter, so rows render exactly like loading bill rows.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.content.Context;

import java.util.List;

import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadingBillDetailAdapter;

public class UnloadingDetailAdapter extends LoadingBillDetailAdapter {
    public UnloadingDetailAdapter(Context context, List<VehicleProductDetailEntity> mSourceList) {
        super(context, mSourceList);
    }
}
