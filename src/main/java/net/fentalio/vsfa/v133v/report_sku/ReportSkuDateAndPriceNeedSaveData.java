/*
 * Carries the report's saved state: the selected SKU-and-stock-status entries, their models
 * grouped per SKU, and a collect mode. Mode 0, the default, turns on both date and price handling,
 * 1 turns on only dates, and 2 only prices. Any other value turns both off.
 */
package net.fentalio.vsfa.v133v.report_sku;

import java.util.ArrayList;
import java.util.HashMap;

import net.fentalio.vsfa.v001v.common.INeedSaveData;

public class ReportSkuDateAndPriceNeedSaveData implements INeedSaveData {
    public ArrayList<String> SelectedSKUStatusList;
    public HashMap<String,ArrayList<ReportSkuDateAndPriceModel>> SelectedSkuAndStockStatusModelListMap;
    private int mCollectMode = 0;
    public static final int COLLECT_MODE_ALL = 0;
    public static final int COLLECT_MODE_DATE = 1;
    public static final int COLLECT_MODE_PRICE = 2;
    public static final String EXTRA_KEY_INT_COLLECT_MODE = "CollectMode";
    public int getCollectMode(){
        return mCollectMode;
    }

    public void setCollectMode(int collectMode) {
        mCollectMode = collectMode;
    }

    public boolean isHadDate() {
        return mCollectMode == COLLECT_MODE_ALL || mCollectMode == COLLECT_MODE_DATE;
    }

    public boolean isHadPrice() {
        return mCollectMode == COLLECT_MODE_ALL || mCollectMode == COLLECT_MODE_PRICE;
    }
}
