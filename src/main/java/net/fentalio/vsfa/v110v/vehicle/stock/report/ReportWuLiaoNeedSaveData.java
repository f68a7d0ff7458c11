/*
 * Holds the form state of the shelf stock report that ReportWuLiaoManager reads when saving. This
 * covers the selected SKU statuses, user and AI counts per shelf group, shelf photo URLs and the
 * AI-recognised statuses. getTotalSkuAndStatusList() merges the manually selected, AI-recognised
 * and not-on-shelf statuses into one list without duplicates. The manager iterates that list for
 * every shelf group in LastRootGroupNameList. deleteFilledAiOcrSkuStatus() withdraws a status from
 * the remembered AI results when the user changes it.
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

public class ReportWuLiaoNeedSaveData implements INeedSaveData
{
    //需要保存的数据//需要保存的数据//需要保存的数据//需要保存的数据//需要保存的数据//需要保存的数据//需要保存的数据//需要保存的数据//需要保存的数据//需要保存的数据
    public String CustomerId;
    public String CustomerName;
    public final ArrayList<String> SelectedSkuAndStatusList = new ArrayList<>();
    public final Map<String, Long> SelectedSkuStatusAndTimestampList = new HashMap<>();
    /**
     * <KEY>#{photoIndex}#pid#{productId}#{storeStatusId}, String>
     */
    public final Map<String, String> KEY_photoIndexShelfPidStatusAndCountMap = new HashMap<>();
    /**
     * Holds the AI-filled counts, keyed exactly like KEY_photoIndexShelfPidStatusAndCountMap so
     * the manager can look up both with one key.
     */
    public final Map<String, String> KEY_photoIndexShelfPidStatusAndAiCountMap = new HashMap<>();
    /**
     * Holds the shelf photo URL for each shelf group name; the manager hashes it into the photo
     * field of every detail row for that shelf.
     */
    public final Map<String, String> KEY_photoIndexShelfAndImageUrlMap = new HashMap<>();
    public final Set<String> AiOcrPidStatusSet = new HashSet<>();
    /**
     * Holds the SKU statuses found by AI recognition; they are merged into the total list and
     * removed by deleteFilledAiOcrSkuStatus().
     */
    public final Set<String> AiOcrSkuStatusSet = new HashSet<>();
    //需要保存的数据//需要保存的数据//需要保存的数据//需要保存的数据//需要保存的数据//需要保存的数据//需要保存的数据//需要保存的数据//需要保存的数据//需要保存的数据

    /**
     * 上次保存时的photoUplaod时的分组名称
     */
    public List<String> LastRootGroupNameList;

    public List<String> NotShelfSkuStatusList;

    /**
     * 上次AI识图时填入的sku状态总数，注意：此值仅供参考，需要实时代码计算，可能已经被手工编辑覆盖了哦
     */
    public TreeMap<String,TreeMap<String,String>> LastFilledAiOcrPhotoIndexShelfAndDetailMap;

    public String LastFilledAiOcrImageUUID;
    /** 标识AI的结果是否被用户修改过 */
    public boolean isAiPhotoHadChanged;

    public void deleteFilledAiOcrSkuStatus(@Nullable String photoGroupIdIndex, String modifiedSkuStatus)
    {
        // When the lessee allows deleting only one entry and a group is given, the status stays in
        // AiOcrSkuStatusSet and only that group's results are cleared below. Otherwise the status
        // is removed from the set and every group is scanned.
        if(CM01_LesseeCM.isEnableReportProductPriceDeleteOnlyOne() && photoGroupIdIndex != null)
        {
            //do nothing;
        }
        else
        {
            AiOcrSkuStatusSet.remove(modifiedSkuStatus);
        }
        if(LastFilledAiOcrPhotoIndexShelfAndDetailMap!=null && LastFilledAiOcrPhotoIndexShelfAndDetailMap.size()>0)
        {
            for (Map.Entry<String, TreeMap<String, String>> entry : LastFilledAiOcrPhotoIndexShelfAndDetailMap.entrySet())
            {
                if(CM01_LesseeCM.isEnableReportProductPriceDeleteOnlyOne() && photoGroupIdIndex != null && !photoGroupIdIndex.equals(entry.getKey()))
                {
                    continue;
                }
                TreeMap<String, String> stringStringTreeMap = entry.getValue();
                if(stringStringTreeMap.isEmpty()) continue;
                // Removal goes through the iterator because removing from the TreeMap inside a
                // for-each loop would throw ConcurrentModificationException. Entries are matched
                // by value, not by key.
                Iterator<Map.Entry<String, String>> iterator = stringStringTreeMap.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Map.Entry<String, String> item = iterator.next();
                    if(item.getValue().equals(modifiedSkuStatus))
                    {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public static final String PATTERN_DATE_PICKER = "yy年M月d日";

    public List<String> getNotShelfSkuStatusList()
    {
        // The list is created lazily, so callers can add to the returned list and have the
        // additions kept.
        if(NotShelfSkuStatusList == null)
        {
            NotShelfSkuStatusList = new ArrayList<>();
        }
        return NotShelfSkuStatusList;
    }

    @NonNull
    public List<ProductSKUStockEntity> getSelectedProductSKUEntityList(@NonNull Map<String, ProductSKUEntity> skuMap)
    {

        List<ProductSKUStockEntity> result = new ArrayList<>();
        for (String skuAndStatus : SelectedSkuAndStatusList)
        {
            ProductSKUEntity productSKUEntity = skuMap.get(ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStatus));
            // Statuses whose SKU is absent from skuMap are skipped rather than failing.
            if(productSKUEntity == null) continue;
            result.add(new ProductSKUStockEntity(productSKUEntity, ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStatus)));
        }
        return result;
    }
    @NonNull
    public List<String> getTotalSkuAndStatusList()
    {
        // Builds a new list, so callers can change it without touching the stored fields. The
        // order is manual selections, then AI statuses in hash-set order, then not-on-shelf
        // statuses, each added only if not already present. For example, selected [a], AI {a, b}
        // and not-on-shelf [c] give [a, b, c].
        List<String> selectedAndNotShelfSkuAndStatusList = new ArrayList<>(ReportWuLiaoNeedSaveData.this.SelectedSkuAndStatusList);
        for (String skuStatusKey : AiOcrSkuStatusSet)
        {
            if(!selectedAndNotShelfSkuAndStatusList.contains(skuStatusKey))
            {
                selectedAndNotShelfSkuAndStatusList.add(skuStatusKey);
            }
        }
        if(NotShelfSkuStatusList!=null && NotShelfSkuStatusList.size()>0)
        {
            for (String skuStatusKey : NotShelfSkuStatusList)
            {
                if(!selectedAndNotShelfSkuAndStatusList.contains(skuStatusKey))
                {
                    selectedAndNotShelfSkuAndStatusList.add(skuStatusKey);
                }
            }
        }
        return selectedAndNotShelfSkuAndStatusList;
    }
}
