/*
 * Holds one report's customer, its SKU-plus-status selection keys and its rows, shared by the
 * fragment and the manager.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import java.util.ArrayList;

public class ReportProductStockNeedSaveData {
    public  String CustomerId;
    public  String CustomerName;
    public final ArrayList<String> SelectedProductSkuAndStatusList = new ArrayList<>();
    public final ArrayList<ReportStockProduct> ReportStockProducts = new ArrayList<>();

}
