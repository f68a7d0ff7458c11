/*
 * A plain data holder for a request: the inherited base request fields plus a Parameters object.
 * Parameters holds vehicle, plan, owner and target warehouse IDs and a list of per-product detail
 * rows, all as public String fields.
 */
package net.fentalio.vsfa.v002v.entity;

import java.util.List;

import net.fentalio.vsfa.v001v.common.AsyncGetInterface;

public class VehicleUninstallRequestParams extends AsyncGetInterface.RequestBaseParams {
    public VehicleUninstallRequestParams() {
    }

    public UninstallParams Parameters;

    public static class UninstallParams {
        public String VehicleNumber;
        public String VehicleID;
        public String UnloadVehiclePlanID;
        public String BelongPersonName;
        public String TargetWarehouseID;

        /**
         * Nothing here checks this list for null or empty; each detail row carries its own
         * product, batch, count and status strings.
         */
        public List<UninstallDetailParams> UnloadVehicleDetail;
    }

    public static class UninstallDetailParams {
        public String ProductName;
        public String ProductID;
        public String Batch;
        public String Count;
        public String Barcode;
        public String StockSatus;
        public String IsGood;
        public String SourceType;
    }
}
