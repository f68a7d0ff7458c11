/*
 * Holds one line of a sale note as a map of column values, and reads and writes those lines in the
 * main table or the history table. Each factory method builds a fresh line from a different
 * source: a big-pack order product, a plain order product, a multi-unit product with a chosen
 * unit, a promotion gift or sale, or a sku status record. Every factory derives count, price,
 * amount, cost price and source type from its inputs and links the line to its note through the
 * SaleNoteID column. The DAO's sort-saving methods then renumber the lines before persisting them,
 * so the list order becomes the stored order that getListByMs31Id reads back.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.content.Context;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.MS06_ProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouNeedSaveData_SkuStatus;

/**
 * Column values go through setValue and getValueNoNull under the exact column names, so each key
 * string must match the table column, including the StockSatus spelling.
 */
public class TS09_SaleNoteDetailEntity extends BaseEntity {
    public static final String TABLE_NAME  = "TS09_SaleNoteDetail";
    public static final String TABLE_NAME_HISTORY  = "TS09_SaleNoteDetail_History";

    public TS09_SaleNoteDetailEntity() {
        // None of the factory methods set SaleDate, so every line they build carries the clock
        // time taken when the entity was created.
        setSaleDate(VSfaInnerClock.getCurrentDateTime4DB());//设置默认销量销售日期值
    }

    /**
     * Each query and save uses TS09_SaleNoteDetailEntity as the row type; the sort-saving methods
     * name their target table explicitly instead of relying on getTableName.
     */
    public static class DAO extends BaseEntityDao2<TS09_SaleNoteDetailEntity>{
        public DAO(Context context) {
            super(context);
        }

        @Override
        public String getTableName() {
            return TS09_SaleNoteDetailEntity.TABLE_NAME;
        }

        public List<TS09_SaleNoteDetailEntity> getListByMs31Id(String ms31id)
        {
            // Sort is stored as text, so the cast makes the order numeric. Without it, Sort values
            // "2" and "10" would come back as "10" before "2". Soft-deleted rows (IsDelete not 0)
            // are left out, and a null id is passed through valueOfNoNull before binding.
            return super.getListByArgs("" +
                    "select *\n" +
                    "from "+TABLE_NAME+"\n" +
                    "where IsDelete = 0\n" +
                    "  and SaleNoteID = ?1\n" +
                    "order by cast(Sort as integer);",
                    new String[]{TextUtils.valueOfNoNull(ms31id)});
        }

        /**
         * Overwrites each item's Sort with its list index, 0 to size-1, before saving, so any
         * earlier Sort values are replaced. The caller's entities are changed in place, and an
         * empty list saves nothing. If a save throws, the items before it are already written and
         * the rest are not.
         */
        public void sortSave(List<TS09_SaleNoteDetailEntity> list) throws Exception {
            final int size = list.size();
            for (int i = 0; i < size; i++) {
                TS09_SaleNoteDetailEntity item = list.get(i);
                item.setSort(String.valueOf(i));
                save(TABLE_NAME, item);
            }
        }

        /**
         * Same renumbering as sortSave, but each row is written to the history table. For three
         * lines, the history rows get Sort "0", "1" and "2" in list order.
         */
        public void sortSaveHistory(List<TS09_SaleNoteDetailEntity> list) throws Exception {
            final int size = list.size();
            for (int i = 0; i < size; i++) {
                TS09_SaleNoteDetailEntity item = list.get(i);
                item.setSort(String.valueOf(i));
                save(TABLE_NAME_HISTORY, item);
            }

        }
    }

    public String getAmount() {
        return getValueNoNull("Amount");
    }
    public void setAmount(String value) {
         setValue("Amount", value);
    }
    public String getAwardTypeKey() {
        return getValueNoNull("AwardTypeKey");
    }
    public void setAwardTypeKey(String value) {
         setValue("AwardTypeKey", value);
    }
    public String getBarCode() {
        return getValueNoNull("BarCode");
    }
    public void setBarCode(String value) {
         setValue("BarCode", value);
    }
    public String getBatch() {
        return getValueNoNull("Batch");
    }
    public void setBatch(String value) {
         setValue("Batch", value);
    }
    public String getCostPrice() {
        return getValueNoNull("CostPrice");
    }
    public void setCostPrice(String value) {
         setValue("CostPrice", value);
    }
    public String getCount() {
        return getValueNoNull("Count");
    }
    public void setCount(String value) {
         setValue("Count", value);
    }
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value) {
         setValue("IsDelete", value);
    }
    public String getLogicPrice() {
        return getValueNoNull("LogicPrice");
    }
    public void setLogicPrice(String value) {
         setValue("LogicPrice", value);
    }
    public String getManufacture() {
        return getValueNoNull("Manufacture");
    }
    public void setManufacture(String value) {
         setValue("Manufacture", value);
    }
    public String getOrderDetailID() {
        return getValueNoNull("OrderDetailID");
    }
    public void setOrderDetailID(String value) {
         setValue("OrderDetailID", value);
    }
    public String getOrderID() {
        return getValueNoNull("OrderID");
    }
    public void setOrderID(String value) {
         setValue("OrderID", value);
    }
    public String getPrice() {
        return getValueNoNull("Price");
    }
    public void setPrice(String value) {
         setValue("Price", value);
    }
    public String getProduct() {
        return getValueNoNull("Product");
    }
    public void setProduct(String value) {
         setValue("Product", value);
    }
    public String getProductID() {
        return getValueNoNull("ProductID");
    }
    public void setProductID(String value) {
         setValue("ProductID", value);
    }
    public String getRemark() {
        return getValueNoNull("Remark");
    }
    public void setRemark(String value) {
         setValue("Remark", value);
    }
    public String getSaleNoteID() {
        return getValueNoNull("SaleNoteID");
    }
    public void setSaleNoteID(String value) {
         setValue("SaleNoteID", value);
    }
    public String getSalesPromotionID() {
        return getValueNoNull("SalesPromotionID");
    }
    public void setSalesPromotionID(String value) {
         setValue("SalesPromotionID", value);
    }
    public String getSort() {
        return getValueNoNull("Sort");
    }
    public void setSort(String value) {
         setValue("Sort", value);
    }
    public String getSourceType() {
        return getValueNoNull("SourceType");
    }
    public void setSourceType(String value) {
         setValue("SourceType", value);
    }
    public String getSpec() {
        return getValueNoNull("Spec");
    }
    public void setSpec(String value) {
         setValue("Spec", value);
    }
    /**
     * StockSatus is the stored column key. Renaming it here would read and write a different
     * column.
     */
    public String getStockSatus() {
        return getValueNoNull("StockSatus");
    }
    public void setStockSatus(String value) {
         setValue("StockSatus", value);
    }
    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String value) {
         setValue("TID", value);
    }
    public String getUnit() {
        return getValueNoNull("Unit");
    }
    public void setUnit(String value) {
         setValue("Unit", value);
    }
    public String getUseTypeKey() {
        return getValueNoNull("UseTypeKey");
    }
    public void setUseTypeKey(String value) {
         setValue("UseTypeKey", value);
    }

    /**
     * DataVersion is stored as the decimal string of the int. Among the methods here, only
     * newEntity4Promotion sets it.
     */
    public void setDataVersion(int dataVersion){
        setValue("DataVersion",String.valueOf(dataVersion));
    }

    /**
     * SaleDate is private and set only from the constructor, so callers cannot replace the
     * creation-time default through this class.
     */
    private void setSaleDate(String saleDate){
        setValue("SaleDate",saleDate);
    }

    /**
     * The linked big-pack line is a plain field, not a column value set through setValue, so it
     * stays outside the entity's column map.
     */
    private TS09_SaleNoteDetailEntity mBigPackEntity;

    public TS09_SaleNoteDetailEntity getBigPackEntity() {
        return mBigPackEntity;
    }

    public void setBigPackEntity(TS09_SaleNoteDetailEntity bigPackEntity) {
        this.mBigPackEntity = bigPackEntity;
    }

    /**
     * These two start indexes are passed as fixedTidStartIndex to getFixedUUID together with the
     * note id. Sell lines use 6 and delivery lines use 700, which keeps the two index ranges apart
     * for the same note.
     */
    public static final int FIXED_TID_START_INDEX_SELL = 6;
    public static final int FIXED_TID_START_INDEX_DELIVERY= 700;
    /** 创建一条新的记录 */
    public static TS09_SaleNoteDetailEntity newEntity_Big(String ms31ID,
                                                     Map<String, MS06_ProductEntity> MS06DAO_mS06_productMap,
                                                     OrderUseTypeDetailProduct item,
                                                     ScannedSkuHolder scannedSkuHolder,
                                                     int count, int sort, int fixedTidStartIndex)
    {
        // The int count becomes a BigDecimal so the amount is computed as an exact decimal
        // product.
        final BigDecimal countBigDecimal = Utils.obj2BigDecimal(count, 0);
        BigDecimal priceDecimal = Utils.obj2BigDecimal(item.getBigProductPrice(), 0);
        // Cost price is looked up by the big product id. When that product is missing from the
        // map, the cost becomes "0.00" before formatting.
        MS06_ProductEntity ms06ProductEntity = MS06DAO_mS06_productMap.get(item.getBigProductID());
        String cpstPrice = ms06ProductEntity != null ? ms06ProductEntity.getCostPrice() : "0.00";
        TS09_SaleNoteDetailEntity newEntity = new TS09_SaleNoteDetailEntity();
        newEntity.setTID(RandomUtils.getFixedUUID(ms31ID, fixedTidStartIndex));

        newEntity.setIsDelete("0");
        newEntity.setSaleNoteID(ms31ID);
        // Product identity, name, barcode, unit, spec and batch all come from the big-pack fields
        // of the item. Remark, use type, stock status and suggestion price come from the item's
        // ordinary fields.
        newEntity.setProductID(item.getBigProductID());
        newEntity.setProduct(item.getBigProductName());
        newEntity.setBarCode(item.getBigBarCode());
        newEntity.setUnit(item.getBigProductUnit());
        newEntity.setSpec(item.getBigSpec());
        newEntity.setBatch(item.getBigBatch());
        newEntity.setRemark(item.getRemark());
        newEntity.setUseTypeKey(item.getUseTypeKey());
        newEntity.setStockSatus(item.getStockSatus());
        newEntity.setCount(NumberUtils.getInt(countBigDecimal));
        newEntity.setPrice(NumberUtils.getPrice(priceDecimal));
        // Amount is count times the big-pack price, for example 3 times 12.50 giving 37.50, and is
        // then passed through getPrice.
        newEntity.setAmount(NumberUtils.getPrice(countBigDecimal.multiply(priceDecimal)));

        newEntity.setCostPrice(NumberUtils.getPrice(cpstPrice));
        newEntity.setLogicPrice(NumberUtils.getPrice(item.getSuggestionPrice()));
        newEntity.setSort(String.valueOf(sort));
        newEntity.setOrderID(null);

        newEntity.setOrderDetailID(null);
        newEntity.setManufacture(null);
        newEntity.setAwardTypeKey(null);
        // SourceType is "1" only when a holder is given and it contains the item's product id. A
        // null holder gives "0".
        newEntity.setSourceType(scannedSkuHolder!=null && scannedSkuHolder.contains(item.getProductID()) ? "1" : "0");
        return newEntity;
    }

    /** 创建一条新的记录 */
    public static TS09_SaleNoteDetailEntity newEntity(String ms31ID,
                                                      Map<String, MS06_ProductEntity> MS06DAO_mS06_productMap,
                                                      OrderUseTypeDetailProduct item,
                                                      ScannedSkuHolder scannedSkuHolder,
                                                      int count, int sort, int fixedTidStartIndex)
    {
        final BigDecimal countBigDecimal = Utils.obj2BigDecimal(count, 0);
        BigDecimal priceDecimal = Utils.obj2BigDecimal(item.getProductPrice(), 0);
        // Cost price is looked up by the item's own product id, with "0.00" when the map has no
        // entry.
        MS06_ProductEntity ms06ProductEntity = MS06DAO_mS06_productMap.get(item.getProductID());
        String cpstPrice = ms06ProductEntity != null ? ms06ProductEntity.getCostPrice() : "0.00";
        TS09_SaleNoteDetailEntity newEntity = new TS09_SaleNoteDetailEntity();

        newEntity.setTID(RandomUtils.getFixedUUID(ms31ID, fixedTidStartIndex));

        newEntity.setIsDelete("0");
        newEntity.setSaleNoteID(ms31ID);
        // Unlike newEntity_Big, every product field here comes from the item's ordinary (non-big)
        // getters.
        newEntity.setProductID(item.getProductID());
        newEntity.setProduct(item.getProductName());
        newEntity.setBarCode(item.getBarCode());
        newEntity.setUnit(item.getProductUnit());
        newEntity.setSpec(item.getSpec());
        newEntity.setBatch(item.getBatch());
        newEntity.setRemark(item.getRemark());
        newEntity.setUseTypeKey(item.getUseTypeKey());
        newEntity.setStockSatus(item.getStockSatus());
        newEntity.setCount(NumberUtils.getInt(countBigDecimal));
        newEntity.setPrice(NumberUtils.getPrice(priceDecimal));
        // For a count of 4 and a price of 2.5, the amount is 10.0 before getPrice formats it.
        newEntity.setAmount(NumberUtils.getPrice(countBigDecimal.multiply(priceDecimal)));

        newEntity.setCostPrice(NumberUtils.getPrice(cpstPrice));
        newEntity.setLogicPrice(NumberUtils.getPrice(item.getSuggestionPrice()));
        newEntity.setSort(String.valueOf(sort));
        newEntity.setOrderID(null);

        newEntity.setOrderDetailID(null);
        newEntity.setManufacture(null);
        newEntity.setAwardTypeKey(null);
        newEntity.setSourceType(scannedSkuHolder!=null && scannedSkuHolder.contains(item.getProductID()) ? "1" : "0");
        return newEntity;
    }

    /**
     * Product data, price and suggestion price come from the chosen unit. Remark, use type, stock
     * status and lot come from the multi-unit record.
     */
    public static TS09_SaleNoteDetailEntity newEntity(String ms31ID,
                                                      Map<String, MS06_ProductEntity> MS06DAO_mS06_productMap,
                                                      OrderUseTypeDetailProduct_MPU productMPU,
                                                      ProductUnit productUnit,
                                                      ScannedSkuHolder scannedSkuHolder,
                                                      int count, int sort, int fixedTidStartIndex)
    {
        final BigDecimal countBigDecimal = Utils.obj2BigDecimal(count, 0);
        BigDecimal priceDecimal = Utils.obj2BigDecimal(productUnit.getProductPrice(), 0);
        // 成本价: 该构建取单位上的成本价, 否则取产品资料上的成本价
        String cpstPrice;
        // In the non-flagged branch, a product absent from the map falls back to "0.00".
        if(BuildConfig.IS_DEV_FOR_JMLMF){
            cpstPrice = productUnit.getCostPrice();
        }else{
            MS06_ProductEntity ms06ProductEntity = MS06DAO_mS06_productMap.get(productUnit.getProductID());
            cpstPrice = ms06ProductEntity != null ? ms06ProductEntity.getCostPrice() : "0.00";
        }
        TS09_SaleNoteDetailEntity newEntity = new TS09_SaleNoteDetailEntity();
        newEntity.setTID(RandomUtils.getFixedUUID(ms31ID, fixedTidStartIndex));

        newEntity.setIsDelete("0");
        newEntity.setSaleNoteID(ms31ID);
        newEntity.setProductID(productUnit.getProductID());
        newEntity.setProduct(productUnit.getProductName());
        newEntity.setBarCode(productUnit.getBarCode());
        newEntity.setUnit(productUnit.getProductUnit());
        newEntity.setSpec(productUnit.getSpec());
        // No batch is taken from either input, so Batch is written as null.
        newEntity.setBatch(null);
        newEntity.setRemark(productMPU.getRemark());
        newEntity.setUseTypeKey(productMPU.getUseTypeKey());
        newEntity.setStockSatus(productMPU.getStockStatus());
        newEntity.setCount(NumberUtils.getInt(countBigDecimal));
        newEntity.setPrice(NumberUtils.getPrice(priceDecimal));
        newEntity.setAmount(NumberUtils.getPrice(countBigDecimal.multiply(priceDecimal)));

        newEntity.setCostPrice(NumberUtils.getPrice(cpstPrice));
        newEntity.setLogicPrice(NumberUtils.getPrice(productUnit.getSuggestionPrice()));
        newEntity.setSort(String.valueOf(sort));
        newEntity.setOrderID(null);

        newEntity.setOrderDetailID(null);
        // The multi-unit record's lot is stored in the Manufacture column. This is the only
        // factory here that fills Manufacture.
        newEntity.setManufacture(productMPU.getLot());
        newEntity.setAwardTypeKey(null);
        // The scanned check uses the unit's SKU, not the product id.
        newEntity.setSourceType(scannedSkuHolder!=null && scannedSkuHolder.contains(productUnit.getSKU()) ? "1" : "0");
        return newEntity;
    }

    /**
     * This is the only factory that records a promotion id and a data version. The price comes
     * from uiOldPriceText rather than from the unit.
     */
    public static TS09_SaleNoteDetailEntity newEntity4Promotion(String ms31ID,
                                                      Map<String, MS06_ProductEntity> MS06DAO_mS06_productMap,
                                                      String salesPromotionID,
                                                      final int dataVersion,

                                                      String stockStatusKey,
                                                      String uiOldPriceText, String suggestionPrice, String useTypeKey,
                                                      ProductUnitEntity productUnit,

                                                      ScannedSkuHolder scannedSkuHolder,
                                                      int count, int sort, int fixedTidStartIndex)
    {
        TS09_SaleNoteDetailEntity newEntity = new TS09_SaleNoteDetailEntity();
        newEntity.setStockSatus(stockStatusKey);
        // The data version is stored before any other column except stock status. The order among
        // these setValue calls does not affect the result.
        newEntity.setDataVersion(dataVersion);

        newEntity.setSalesPromotionID(salesPromotionID);
        final BigDecimal countBigDecimal = Utils.obj2BigDecimal(count, 0);
        // This call passes no default argument, unlike the count conversion above it.
        BigDecimal priceDecimal = Utils.obj2BigDecimal(uiOldPriceText);
        // A use type of "02" forces Price, Amount and LogicPrice to "0" while cost price is still
        // filled in. For example, a count of 5 at 8 gives an amount of "0" under "02" and 40 under
        // any other key.
        newEntity.setPrice("02".equals(useTypeKey) ? "0" : NumberUtils.getPrice(priceDecimal));
        newEntity.setAmount("02".equals(useTypeKey) ? "0" :  NumberUtils.getPrice(countBigDecimal.multiply(priceDecimal)));
        newEntity.setLogicPrice("02".equals(useTypeKey) ? "0" :  NumberUtils.getPrice(suggestionPrice));
        // 成本价: 该构建取单位上的成本价, 否则取产品资料上的成本价
        String cpstPrice;
        if(BuildConfig.IS_DEV_FOR_JMLMF){
            cpstPrice = productUnit.getCostPrice();
        }else{
            MS06_ProductEntity ms06ProductEntity = MS06DAO_mS06_productMap.get(productUnit.getProductID());
            cpstPrice = ms06ProductEntity != null ? ms06ProductEntity.getCostPrice() : "0.00";
        }
        // Cost price is computed the same way whatever the use type, so a "02" line keeps its real
        // cost.
        newEntity.setCostPrice(NumberUtils.getPrice(cpstPrice));

        newEntity.setTID(RandomUtils.getFixedUUID(ms31ID, fixedTidStartIndex));
        newEntity.setIsDelete("0");
        newEntity.setSaleNoteID(ms31ID);
        newEntity.setProductID(productUnit.getProductID());
        newEntity.setProduct(productUnit.getProductName());
        newEntity.setBarCode(productUnit.getBarCode());
        newEntity.setUnit(productUnit.getUnit());
        newEntity.setSpec(productUnit.getSpec());
        newEntity.setBatch(null);
        // Remark is set to an empty string rather than null.
        newEntity.setRemark("");
        newEntity.setUseTypeKey(useTypeKey);

        newEntity.setCount(NumberUtils.getInt(countBigDecimal));
        newEntity.setSort(String.valueOf(sort));
        newEntity.setOrderID(null);
        newEntity.setOrderDetailID(null);
        newEntity.setManufacture(null);
        newEntity.setAwardTypeKey(null);
        // The scanned check uses the unit's SKU, so a scan recorded under a different key yields
        // SourceType "0".
        newEntity.setSourceType(scannedSkuHolder!=null && scannedSkuHolder.contains(productUnit.getSKU()) ? "1" : "0");
        return newEntity;
    }

    /** 我售模块的专用方法 */
    public static TS09_SaleNoteDetailEntity newEntityOfWoShou(String ms31ID, Map<String, MS06_ProductEntity> MS06DAO_mS06_productMap, WoShouNeedSaveData_SkuStatus skuStatus,String useTypeKey, ProductUnitEntity productUnit, ScannedSkuHolder scannedSkuHolder, int count, int sort, int fixedTidStartIndex)
    {
        // The price comes from the sku status record with a default of 0. Its remark and
        // suggestion price are also taken from that record.
        final BigDecimal countBigDecimal = Utils.obj2BigDecimal(count, 0);
        BigDecimal priceDecimal = Utils.obj2BigDecimal(skuStatus.Price, 0);
        // 成本价: 该构建取单位上的成本价, 否则取产品资料上的成本价
        String cpstPrice;
        if(BuildConfig.IS_DEV_FOR_JMLMF){
            cpstPrice = productUnit.getCostPrice();
        }else{
            MS06_ProductEntity ms06ProductEntity = MS06DAO_mS06_productMap.get(productUnit.getProductID());
            cpstPrice = ms06ProductEntity != null ? ms06ProductEntity.getCostPrice() : "0.00";
        }
        TS09_SaleNoteDetailEntity newEntity = new TS09_SaleNoteDetailEntity();
        newEntity.setTID(RandomUtils.getFixedUUID(ms31ID, fixedTidStartIndex));

        newEntity.setIsDelete("0");
        newEntity.setSaleNoteID(ms31ID);
        newEntity.setProductID(productUnit.getProductID());
        newEntity.setProduct(productUnit.getProductName());
        newEntity.setBarCode(productUnit.getBarCode());
        newEntity.setUnit(productUnit.getUnit());
        newEntity.setSpec(productUnit.getSpec());
        newEntity.setBatch(null);
        newEntity.setRemark(skuStatus.Remark);
        newEntity.setUseTypeKey(useTypeKey);
        // The sku status is not stored as-is. It is first converted into a stock status key by
        // getStockStatusKeyFromSkuStatus.
        newEntity.setStockSatus(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus.SkuStatus));//良品等
        newEntity.setCount(NumberUtils.getInt(countBigDecimal));//数量
        // Under use type "02" the line stores zero price, amount and logic price, the same rule as
        // the promotion factory.
        newEntity.setPrice("02".equals(useTypeKey) ? "0" : NumberUtils.getPrice(priceDecimal));
        newEntity.setAmount("02".equals(useTypeKey) ? "0" :  NumberUtils.getPrice(countBigDecimal.multiply(priceDecimal)));

        newEntity.setCostPrice(NumberUtils.getPrice(cpstPrice));
        // LogicPrice uses the record's suggestion price only when the use type is not "02".
        newEntity.setLogicPrice("02".equals(useTypeKey) ? "0" :  NumberUtils.getPrice(skuStatus.SuggestionPrice));
        newEntity.setSort(String.valueOf(sort));
        newEntity.setOrderID(null);

        newEntity.setOrderDetailID(null);
        newEntity.setManufacture(null);
        newEntity.setAwardTypeKey(null);
        // SourceType follows the same scanned-SKU rule as the other unit-based factories: "1" if
        // contained, otherwise "0", including when the holder is null.
        newEntity.setSourceType(scannedSkuHolder!=null && scannedSkuHolder.contains(productUnit.getSKU()) ? "1" : "0");
        return newEntity;
    }
}
