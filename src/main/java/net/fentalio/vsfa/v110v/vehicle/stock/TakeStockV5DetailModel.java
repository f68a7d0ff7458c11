/*
 * Loads a stock check detail from the API by TID and reshapes its item rows for the detail screen.
 * From the rows it builds a three-level display tree, a total count per product unit, and the
 * selection list and map that the continue flow passes on. mDetailInfo stays null when the
 * response or its Data is null, and the activity checks for that. The save and restore hooks store
 * nothing.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;

public class TakeStockV5DetailModel implements IBaseModel {
    /**
     * Keys for putTag and getTag on tree nodes. The activity reads with these same constants, so
     * each value must stay distinct.
     */
    public static final int TAG_KEY_STOCK_STATUS = 779;
    public static final int TAG_KEY_库存数量 = 7791;
    public static final int TAG_KEY_实盘数量 = 7792;
    public static final int TAG_KEY_差异数量 = 7793;
    public static final int TAG_KEY_库存最小单位 = 7794;
    public static final int TAG_KEY_实盘最小单位 = 7795;
    public static final int TAG_KEY_差异最小单位 = 7796;

    /**
     * Null until initModelAsync gets a response whose Data is non-null.
     */
    private StockCheck mDetailInfo;

    public StockCheck getDetailInfo() {
        return mDetailInfo;
    }

    @Override
    public void initModelAsync(@NonNull Bundle bundle) throws Exception {
        ApiResponse apiResponse = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("DMS.api.StockCheck.GetDetail")
                .addRequestParams("tid", bundle.getString(TakeStockV5DetailActivity.EXTRA_KEY_STR_TABLE_TID))
                .request(ApiResponse.class);
        if(apiResponse!=null && apiResponse.Data != null) {
            mDetailInfo = apiResponse.Data;
        }
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }
    /**
     * Holds the API Data payload. The activity treats CheckStatu 0 as a check that is still open
     * for actions.
     */
    public static  class  StockCheck{
        private List<StockCheckProductItem> StockCheckProductItems;
        public int CheckStatu;
        public String TID;
        public String WarehouseID;
        public String StockCheckNumber;

        @NonNull
        public List<StockCheckProductItem> getStockCheckProductItems() {
            if(StockCheckProductItems == null){
                StockCheckProductItems = new ArrayList<>();
            }
            return StockCheckProductItems;
        }

        /**
         * Sums ProductCount by ProductUnit over all products of all items. A count that fails to
         * parse falls back to 0 and, like any count of 0 or less, is skipped. Units keep their
         * first-seen order. Example: products (2,"box"), (3,"pc") and (1,"box") give {box=3,
         * pc=3}, which formats as "3box3pc".
         */
        public CharSequence getTotalProductUnitCountDisplayText(){
            if(StockCheckProductItems == null || StockCheckProductItems.isEmpty()){
                return "";
            }
            Map<String,Integer> countMap = new LinkedHashMap<>();
            for (StockCheckProductItem stockCheckProductItem : StockCheckProductItems) {
                if(stockCheckProductItem.ProductList == null || stockCheckProductItem.ProductList.isEmpty()){
                    continue;
                }
                for (Product product : stockCheckProductItem.ProductList) {
                    int count = Utils.obj2int(product.ProductCount,0);
                    if(count <= 0){
                        continue;
                    }
                    // valueOfNoNull is applied both when reading and when writing, so a null unit
                    // always maps to the same key.
                    Integer currentCount = countMap.get(TextUtils.valueOfNoNull(product.ProductUnit));
                    if(currentCount == null){
                        currentCount = 0;
                    }
                    currentCount += count;
                    countMap.put(TextUtils.valueOfNoNull(product.ProductUnit), currentCount);
                }
            }


            return getTotalProductUnitCountDisplayText2(countMap);
        }
        /**
         * Appends count then unit with no separator, for counts of 1 or more only. The result is
         * "0" for a null or empty map, or when no entry qualifies; for example {box=0, pc=2} gives
         * "2pc".
         */
        public static String getTotalProductUnitCountDisplayText2(Map<String,Integer> countMap){
            if(countMap == null || countMap.size() == 0){
                return "0";
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
                Integer count = entry.getValue();
                if (count != null && count >= 1) {
                    sb.append(entry.getValue()).append(entry.getKey());
                }
            }
            if(sb.length() == 0){
                sb.append("0");
            }
            return String.valueOf(sb);
        }
        /**
         * Groups items into a tree where every node starts expanded. Example: items (A,ok,L1),
         * (A,ok,L2) and (A,bad,L1) give level-0 nodes "Aok" and "Abad"; "Aok" gets lots L1 and L2,
         * and each item adds one level-2 leaf.
         */
        public List<NLevelRecyclerTreeView.NLevelTreeNode> getDetailTreeNodeList() {
            if(StockCheckProductItems == null || StockCheckProductItems.isEmpty()){
                return new ArrayList<>();
            }
            Map<String,NLevelRecyclerTreeView.NLevelTreeNode> level0Map = new LinkedHashMap<>();
            for (StockCheckProductItem stockCheckProductItem : StockCheckProductItems) {
                // The key is the plain string concatenation of SKU and StockStatus, so a null part
                // becomes the text "null".
                String level0TreeNodeID = stockCheckProductItem.SKU + stockCheckProductItem.StockStatus;
                NLevelRecyclerTreeView.NLevelTreeNode level0TreeNode = level0Map.get(level0TreeNodeID);

                if (level0TreeNode == null) {
                    level0TreeNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                    level0TreeNode.setIsExpanded(true);
                    level0TreeNode.setID(level0TreeNodeID);

                    level0TreeNode.putTag(TAG_KEY_STOCK_STATUS, stockCheckProductItem.StockStatus);
                    // The product name and status are taken from the first item seen for this key.
                    level0TreeNode.setName(stockCheckProductItem.ProductName);
                    level0Map.put(level0TreeNodeID, level0TreeNode);
                }
                // A lot node is reused when the same Batch appears again under the same level-0
                // node.
                NLevelRecyclerTreeView.NLevelTreeNode level1TreeNode = level0TreeNode.getChild(stockCheckProductItem.Batch);
                if (level1TreeNode == null) {
                    level1TreeNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                    level1TreeNode.setIsExpanded(true);
                    level1TreeNode.setID(stockCheckProductItem.Batch);
                    level1TreeNode.setName(stockCheckProductItem.Batch);
                    level0TreeNode.addChild(level1TreeNode);
                }
                // Every item gets its own leaf, so two items with the same key and Batch produce
                // two count rows under one lot.
                NLevelRecyclerTreeView.NLevelTreeNode level2TreeNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                level2TreeNode.setIsExpanded(true);
                //重要的数值
                level2TreeNode.putTag(TAG_KEY_库存数量, stockCheckProductItem.StockPackageCountStr);
                level2TreeNode.putTag(TAG_KEY_实盘数量, stockCheckProductItem.CheckStockPackageCountStr);
                level2TreeNode.putTag(TAG_KEY_差异数量, stockCheckProductItem.StockDiffCountStr);

                //参考值
                level2TreeNode.putTag(TAG_KEY_库存最小单位, stockCheckProductItem.SkuStockCount + stockCheckProductItem.SkuUnitName);
                level2TreeNode.putTag(TAG_KEY_实盘最小单位, stockCheckProductItem.SkuCheckCount + stockCheckProductItem.SkuUnitName);
                level2TreeNode.putTag(TAG_KEY_差异最小单位, stockCheckProductItem.SkuDiffCount + stockCheckProductItem.SkuUnitName);
                level1TreeNode.addChild(level2TreeNode);
            }
            // Level-0 nodes are returned in the order their keys first appeared.
            return new ArrayList<>(level0Map.values());
        }
        @NonNull
        public ArrayList<String> getSelectedProductSkuAndStatusList(){
            if(StockCheckProductItems == null || StockCheckProductItems.isEmpty()){
                return new ArrayList<>();
            }
            LinkedHashSet<String> result = new LinkedHashSet<>();
            for(StockCheckProductItem stockCheckProductItem : StockCheckProductItems) {
                result.add(stockCheckProductItem.SKU + stockCheckProductItem.StockStatus);
            }
            return new ArrayList<>(result);
        }

        /**
         * SKU -> stock status models; each item adds a lot (its Batch) whose counts are keyed by product TID.
         */
        public HashMap<String, ArrayList<TakeStockStockStatusModel>> getSelectedSkuAndStockStatusModelListMap() {
            if(StockCheckProductItems == null || StockCheckProductItems.isEmpty()){
                return new HashMap<>();
            }
            HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStockStatusModelListMap = new HashMap<>();
            for(StockCheckProductItem stockCheckProductItem : StockCheckProductItems) {
                // A HashMap is used here, so SKU order is not kept; within each SKU, stock status
                // models keep insertion order.
                ArrayList<TakeStockStockStatusModel> stockStatusModelList = skuAndStockStatusModelListMap.get(stockCheckProductItem.SKU);
                if(stockStatusModelList == null){
                    stockStatusModelList = new ArrayList<>();
                    skuAndStockStatusModelListMap.put(stockCheckProductItem.SKU, stockStatusModelList);
                }

                TakeStockStockStatusModel stockStatusModel = null;
                // The status list for one SKU is scanned in order, and the first model with an
                // equal key is reused.
                for(TakeStockStockStatusModel stockStatusModelTemp : stockStatusModelList){
                    if(stockCheckProductItem.StockStatus.equals(stockStatusModelTemp.getStockStatusKey())){
                        stockStatusModel = stockStatusModelTemp;
                        break;
                    }
                }
                if(stockStatusModel == null){
                    stockStatusModel = new TakeStockStockStatusModel();
                    stockStatusModel.setStockStatusKey(stockCheckProductItem.StockStatus);
                    stockStatusModelList.add(stockStatusModel);
                }

                //lot
                TakeStockLotModel lotModel = new TakeStockLotModel();
                lotModel.setLot(stockCheckProductItem.Batch);
                stockStatusModel.getLotList().add(lotModel);


                if(stockCheckProductItem.ProductList != null && !stockCheckProductItem.ProductList.isEmpty()){
                    for(Product product:stockCheckProductItem.ProductList){
                        // Lot counts are set from each product's TID and its raw ProductCount
                        // string.
                        lotModel.setCount(product.TID,product.ProductCount);
                    }
                }
            }
            return skuAndStockStatusModelListMap;
        }
    }
    public static class  StockCheckProductItem{//以库存属性+批次+包装单位为key的组合
        public String ProductName;
        public String UnitType;
        public String SKU;
        public String SkuStockCount;/*最小单位下的库存数量*/
        public Double StockCount04;/*托数*/
        public Double StockCount03;/*箱数*/
        public Double StockCount01;/*单位1*/
        public Double StockCount02;/*单位2*/
        public String StockPackageCountStr;/*库存-包装单位*/
        public String StockStatus;
        public String Batch;
        public List<Product> ProductList;
        public double SkuCheckCount;//最小单位总数
        public String SkuUnitName;
        public String SkuDiffCount;/*题 盘点最小单位的差异，(盘点总量-库存）*/
        public String CheckStockPackageCountStr;//盘点包装单位 题(盘点总量>0,拆分包装单位显示，否则显示空）
        public String StockDiffCountStr;//题 差异包装单位（如果为0，则优先使用四托最小单位，箱单位，辅助单位，有数值就转化）
    }
    /**
     * One packaging unit of an item. ProductCount is parsed for the unit totals, and TID keys the
     * counts in TakeStockLotModel.
     */
    public static class  Product{
        public String TID;
        public String ProductUnit;
        public String ProductUnitID;
        public double ConvertRatio;
        public int PackageLevel;
        public String ProductCount;
    }

    /**
     * Types the AsyncBaseEntity response so that Data is parsed as a StockCheck.
     */
    public static class ApiResponse extends AsyncBaseEntity<StockCheck> {

    }
}
