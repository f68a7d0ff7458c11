/*
 * Holds the in-progress state of the price-tag report: row data is keyed by SKU-and-status
 * strings, and prices are keyed by product ID plus the status suffix. The adapter writes prices,
 * promotion flags and dates into these maps, and the manager reads them. getTotalSkuAndStatusList
 * supplies the rows to check and save; it keeps the selected keys in order and appends keys from
 * AiOcrSkuStatusSet and NotShelfSkuStatusList only when they are not already present.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fentalio.vsfa.v001v.common.INeedSaveData;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;

public class ReportProductPriceTagNeedSaveData implements INeedSaveData {
    /**
     * The date format shown by the picker; dates stay in this form in the maps until save converts
     * them.
     */
    public static final String PATTERN_DATE_PICKER = "yy年M月d日";
    public final ArrayList<String> SelectedSkuAndStatusList = new ArrayList<>();
    public final Map<String, Long> SelectedSkuStatusAndTimestampList = new HashMap<>();
    /**
     * Values are decimal strings written by the price boxes; keys are product ID plus status
     * suffix.
     */
    public final Map<String, String> PidStatusAndPriceMap = new HashMap<>();
    public final Map<String, String> PidStatusAndAiPriceMap = new HashMap<>();
    /**
     * "1" marks a promotion row; any other value or a missing key means it is not one.
     */
    public final Map<String, String> SkuStatusAndIsPromotionMap = new HashMap<>();
    /**
     * Holds the promotion start date, and also the production date when the build-date feature is
     * used.
     */
    public final Map<String, String> SkuStatusAndStartDateMap = new HashMap<>();
    public final Map<String, String> SkuStatusAndEndDateMap = new HashMap<>();
    /**
     * Price keys in this set get "0" as their AI price when saving in build-date mode.
     */
    public final Set<String> AiOcrPidStatusSet = new HashSet<>();
    public final Set<String> AiOcrSkuStatusSet = new HashSet<>();
    public List<String> NotShelfSkuStatusList;

    /**
     * The outer key is a shelf ID; the inner values are SKU-and-status keys, which
     * deleteFilledAiOcrSkuStatus removes by value.
     */
    public TreeMap<String, TreeMap<String, String>> LastFilledAiOcrPhotoIndexShelfAndDetailMap;
    public String LastFilledAiOcrImageUUID;
    public String CustomerId;
    public String CustomerName;
    public List<String> LastRootGroupNameList;
    public boolean isAiPhotoHadChanged;

    public void deleteFilledAiOcrSkuStatus(@Nullable String shelfId, String skuStatus) {
        // In delete-only-one mode with a shelf given, the key stays in AiOcrSkuStatusSet and only
        // that shelf's entries are removed.
        if(!CM01_LesseeCM.isEnableReportProductPriceDeleteOnlyOne() || shelfId == null){
            AiOcrSkuStatusSet.remove(skuStatus);
        }
        if (LastFilledAiOcrPhotoIndexShelfAndDetailMap != null && LastFilledAiOcrPhotoIndexShelfAndDetailMap.size() > 0) {
            for (Map.Entry<String, TreeMap<String, String>> entry : LastFilledAiOcrPhotoIndexShelfAndDetailMap.entrySet()) {
                TreeMap<String, String> shelfMap = entry.getValue();
                if (shelfMap.isEmpty()) {
                    continue;
                }
                // In that same mode, shelves other than the given one are left untouched.
                if (CM01_LesseeCM.isEnableReportProductPriceDeleteOnlyOne() && shelfId != null && !shelfId.equals(entry.getKey())) {
                    continue;
                }
                // Entries are removed through the iterator so the map can change during the walk;
                // inner values must be non-null because equals is called on them.
                Iterator<Map.Entry<String, String>> shelfIterator = shelfMap.entrySet().iterator();
                while (shelfIterator.hasNext()) {
                    Map.Entry<String, String> photoEntry = shelfIterator.next();
                    if (photoEntry.getValue().equals(skuStatus)) {
                        shelfIterator.remove();
                    }
                }
            }
        }
    }

    public List<String> getNotShelfSkuStatusList() {
        // Created on first access so callers can always add to the returned list.
        if (NotShelfSkuStatusList == null) {
            NotShelfSkuStatusList = new ArrayList<>();
        }
        return NotShelfSkuStatusList;
    }

    @NonNull
    public List<ProductSKUStockEntity> getSelectedProductSKUEntityList(@NonNull Map<String, ProductSKUEntity> productSKUEntityMap) {
        List<ProductSKUStockEntity> productList = new ArrayList<>();
        for (String skuStatus : SelectedSkuAndStatusList) {
            ProductSKUEntity productSKUEntity = productSKUEntityMap.get(ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus));
            // Keys whose SKU is missing from the map are skipped; the result follows the selection
            // order.
            if (productSKUEntity == null) {
                continue;
            }
            ProductSKUStockEntity productSKUStockEntity = new ProductSKUStockEntity(productSKUEntity, ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus));
            productList.add(productSKUStockEntity);
        }
        return productList;
    }

    @NonNull
    public List<String> getTotalSkuAndStatusList() {
        // Example: selected ["A01","B01"], AI set {"B01","C01"} and NotShelf list ["C01","D01"]
        // give ["A01","B01","C01","D01"]; AI keys follow the set's hash order, and duplicates
        // already in the selection are kept.
        List<String> totalSkuList = new ArrayList<>(SelectedSkuAndStatusList);
        for (String s : AiOcrSkuStatusSet) {
            if (!totalSkuList.contains(s)) {
                totalSkuList.add(s);
            }
        }
        if (NotShelfSkuStatusList != null && NotShelfSkuStatusList.size() > 0) {
            for (String s : NotShelfSkuStatusList) {
                if (!totalSkuList.contains(s)) {
                    totalSkuList.add(s);
                }
            }
        }
        return totalSkuList;
    }
}
