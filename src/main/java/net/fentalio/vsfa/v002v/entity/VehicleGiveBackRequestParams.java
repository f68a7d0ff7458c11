/*
 * Request body for a vehicle give-back call: the unload plan ID, warehouse and planned time, plus
 * product rows that reuse the load-bill detail type.
 */
package net.fentalio.vsfa.v002v.entity;

import java.util.List;

import net.fentalio.vsfa.v001v.common.AsyncGetInterface;

/**
 * @see VehicleLoadingBillOfLoadRequestParams
 */
public class VehicleGiveBackRequestParams extends AsyncGetInterface.RequestBaseParams{
    public LoadBillParams Parameters;

    public static class LoadBillParams {
        public String UnloadVehiclePlanID;
        public String WarehouseID;
        public String WarehouseName;
        public String PlanLoadDateTime;
        /**
         * Each row is built by the LoadBillDetalParams factories, so its fields follow the same
         * copying rules.
         */
        public List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> UnloadVehiclePlanDetail;
    }
}
