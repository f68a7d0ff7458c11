/*
 * Holds the state of a manual stock report: the chosen customer, the report lines and, in lot
 * mode, the lot entries for each line. getSavableProductDetails decides which lines the manager
 * saves. getTotalCountDisplayText sums those same lines by unit name for display.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.INeedSaveData;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class ReportProductStockNeedSaveData implements INeedSaveData {
    public String CustomerId;
    public String CustomerName;
    //产品规格型号和库存状态的组合的List
    public final ArrayList<String>SelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * One line per product in the report; check validates this list directly.
     */
    public final ArrayList<ReportStockProduct> ReportStockProducts = new ArrayList<>();
    /**
     * Lot entries keyed by the getSKUStockStatusAndUseTypeKey value of a report line.
     */
    public final Map<String, ArrayList<ProductLotInputResult>> mSKUStockStatusUseTypeKeyAndProductLotListMap = new HashMap<>();

    @NonNull
    public ArrayList<ReportStockProduct> getSavableProductDetails() {
        // Without lot mode the live list itself is returned, so changing the result changes the
        // stored lines.
        if (!CM01_LesseeCM.isEnableStockReportLotMode()) {
            return ReportStockProducts;
        }
        ArrayList<ReportStockProduct> result = new ArrayList<>();
        ReportStockProduct reportStockProductTemp;
        List<ProductLotInputResult> matchProductLotListTemp;
        for (ReportStockProduct reportStockProduct : ReportStockProducts) {
            matchProductLotListTemp = mSKUStockStatusUseTypeKeyAndProductLotListMap
                    .get(reportStockProduct.getSKUStockStatusAndUseTypeKey());
            // A line with no lot entries is left out entirely.
            if (matchProductLotListTemp == null || matchProductLotListTemp.isEmpty()) {
                continue;
            }
            for (ProductLotInputResult productLotInputResult : matchProductLotListTemp) {
                // Makes one copy per lot, carrying that lot's number and the counts the lot holds
                // for the big and small product IDs. For example, a line with two lots gives two
                // savable lines.
                reportStockProductTemp = reportStockProduct.clone();
                reportStockProductTemp.setLotNumber(productLotInputResult.getLotNumber());
                reportStockProductTemp.setProductCountBig(NumberUtils.getInt(productLotInputResult.getCount(reportStockProduct.getProductIDBig())));
                reportStockProductTemp.setProductCountSmall(NumberUtils.getInt(productLotInputResult.getCount(reportStockProduct.getProductIDSmall())));
                result.add(reportStockProductTemp);
            }
        }
        return result;
    }

    public CharSequence getTotalCountDisplayText() {
        // Keeps unit names in first-seen order and sums lines that share a unit name, e.g. big
        // counts 2 and 3 in the same unit give 5. Counts of 0 or less are not added.
        Map<String, Integer> totalCount = new LinkedHashMap<>();
        for (ReportStockProduct product : getSavableProductDetails()) {
            int countBig = Utils.obj2int(product.getProductCountBig());
            if (countBig > 0) {
                Integer count = totalCount.get(product.getProductUnitNameBig());
                if (count == null) {
                    count = 0;
                }
                totalCount.put(product.getProductUnitNameBig(), count + countBig);
            }

            int countSmall = Utils.obj2int(product.getProductCountSmall());
            if (countSmall > 0) {
                Integer count = totalCount.get(product.getProductUnitNameSmall());
                if (count == null) {
                    count = 0;
                }
                totalCount.put(product.getProductUnitNameSmall(), count + countSmall);
            }
        }
        return ProductUnit.getTotalUnitAndCountDisplayText(totalCount);
    }
}
