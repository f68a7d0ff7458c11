/*
 * Request body for a vehicle apply call: the base request fields plus one Parameters object. That
 * object carries the plan, warehouse, vehicle and planned load time, and reuses the load-bill
 * detail row type for its product lines.
 */
package net.fentalio.vsfa.v002v.entity;

import java.util.List;

import net.fentalio.vsfa.v001v.common.AsyncGetInterface;

/**
 * @see VehicleLoadingBillOfLoadRequestParams
 */
public class VehicleApplyRequestParams extends AsyncGetInterface.RequestBaseParams{
    public LoadBillParams Parameters;

    public static class LoadBillParams {
        public String LoadVehiclePlanID;
        public String WarehouseID;
        public String WarehouseName;
        public String VehicleID;
        public String PlanLoadDateTime;
        /**
         * The rows are the same type the load-bill request uses, so one builder can fill both
         * requests.
         */
        public List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> LoadVehiclePlanDetail;
    }
}
