/*
 * State kept for this step: the selected SKU-plus-status entries and, for each SKU, the stock
 * status models that hold its lots, counts and photos.
 */
package net.fentalio.vsfa.v133v.report_sku;

import java.util.ArrayList;
import java.util.HashMap;

import net.fentalio.vsfa.v001v.common.INeedSaveData;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockStockStatusModel;

public class ReportSkuDateNeedSaveData implements INeedSaveData {
    public ArrayList<String> SelectedSKUStatusList;
    public HashMap<String, ArrayList<TakeStockStockStatusModel>> SelectedSkuAndStockStatusModelListMap;
}
