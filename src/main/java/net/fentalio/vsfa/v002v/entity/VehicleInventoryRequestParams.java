/*
 * Request body for a stock check. It names the warehouse and lists detail rows, each giving a
 * product, good flag, stock status, batch, collected count and book stock count as strings.
 */
package net.fentalio.vsfa.v002v.entity;

import java.util.List;

import net.fentalio.vsfa.v001v.common.AsyncGetInterface;

public class VehicleInventoryRequestParams extends AsyncGetInterface.RequestBaseParams{
    public InventoryParams Parameters;

    public static class InventoryParams {
        public String WarehouseID;
        public String WarehouseName;
        public List<InventoryDetailParams> StockCheckDetail;
    }

    public static class InventoryDetailParams{
        public String ProductID;
        public String IsGood;
        public String StockSatus;
        public String Batch;
        /**
         * The collected count and stock count are sent side by side, with no comparison made here.
         */
        public String CollectCount;
        public String StockCount;
    }
}
