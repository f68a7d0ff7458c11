/*
 * Keeps a sales-return draft in the storage of WorkBaseStateManager and turns it into a return
 * header (MS32_SalesReturnEntity) with detail rows (TS10_SalesReturnDetailEntity) on save. The
 * draft is a JSON list of product entries, each holding use-type sub-items that hold units. check,
 * createSnapshot and save_getTS10List all walk this tree the same way and skip units whose count
 * is below 1. save_getTS10List builds the rows and save_getMs32 builds the header.
 * saveMS32AndTS10List then links the rows to the header, writes both, queues them for upload and
 * raises vehicle stock, and saveStock raises customer stock. History saves go to separate tables
 * and change no stock.
 */
package net.fentalio.vsfa.v104v.work.return_sales;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.RS53_CustomerWarehouseEntity;
import net.fentalio.vsfa.v104v.work.InputCountChecker;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;

/**
 * 销退单 Manager
 */
public class ReturnSalesManager_MPU extends WorkBaseStateManager {
    private static final String SP_KEY_DATA_DETAIL = "DATA_DETAIL";
    private static final String SP_KEY_TOTAL_AMOUNT = "SP_KEY_TOTAL_AMOUNT";
    /**
     * In-memory copy of the stored limit map. Once it is loaded, reads skip JSON parsing, so
     * writes must go through setProductIdAndTotalLimitCountMap to keep the field and the storage
     * in step.
     */
    private Map<String/*ProductID*/, Integer/*CanReturnCount*/> sProductIdAndTotalLimitCountMap;

    public ReturnSalesManager_MPU(String modePrefix) {
        super(modePrefix, "ReturnSalesData_MPU");
    }

    public ReturnSalesManager_MPU() {
        super("ReturnSalesData_MPU");
    }

    /**
     * Returns null when the draft is empty. When the API return limit is enabled, the result comes
     * wholly from the limit check. Otherwise it gives one tip per use-type sub-item whose units
     * all have a count below 1, so an empty list means every sub-item has a quantity.
     */
    @Nullable
    @Override
    public List<String> check(Context context, Bundle bundle) {
        List<String> errorTipList;
        List<OrderDetailProductEntity_MPU> detailList = getDetailList();
        if (detailList == null || detailList.isEmpty()) {
            return null;
        }
        if (WebApi4CustomerReturnLimit.isEnable()) {
            return check_whenIsLimitByApi(bundle, detailList);
        }

        errorTipList = new ArrayList<>();
        for (OrderDetailProductEntity_MPU detailProductEntity : detailList) {
            List<OrderUseTypeDetailProduct_MPU> detailProductSubItems = detailProductEntity.getSubItems();
            if (detailProductSubItems == null || detailProductSubItems.isEmpty()) {
                continue;
            }

            for (OrderUseTypeDetailProduct_MPU item : detailProductSubItems) {
                boolean hasItem = false;
                for (ProductUnit unit : item.getUnits()) {
                    // obj2int falls back to 0, so a blank or unparsable count is treated like 0
                    // and skipped, while "2" marks the sub-item as filled.
                    double count = Utils.obj2int(unit.getProductCount(), 0);
                    if (count < 1) {
                        continue;
                    }
                    hasItem = true;
                }
                if (!hasItem) {
                    errorTipList.add(String.format("%s:\n　　(%s)%s", InputCountChecker.getErrorTipPrefix(), item.getUseTypeName(), item.getSKUName()));
                }
            }
        }
        return errorTipList;
    }

    /**
     * Builds detail rows with data version 0 only to total the quantities per product, since one
     * product can appear under several stock statuses or use types. Each total above the limit
     * from WebApi4CustomerReturnLimit yields one tip. For example, rows of 3 and 4 for one product
     * against a limit of 5 give a tip showing 5 allowed and 7 entered.
     */
    private List<String> check_whenIsLimitByApi(Bundle bundle, List<OrderDetailProductEntity_MPU> detailList) {
        List<TS10_SalesReturnDetailEntity> list = save_getTS10List(isHongChongModifyMode(bundle), getVisitRecordID(bundle), 0, detailList);
        // An empty list here means no unit had a count of at least 1.
        if (list.isEmpty()) {
            return null;
        }

        List<String> resultList = new ArrayList<>();
        Map<String, Integer> productIdAndCountMap = new HashMap<>();
        Map<String, String> productIdAndNameMap = new HashMap<>();
        for (TS10_SalesReturnDetailEntity item : list) {
            int returnNum = Utils.obj2int(item.getReturnNum());
            String productId = item.getProductID();
            int alreadyReturnNum = Utils.obj2int(productIdAndCountMap.get(productId));
            productIdAndCountMap.put(productId, alreadyReturnNum + returnNum);

            productIdAndNameMap.put(productId, item.getProductName());
        }
        for (Map.Entry<String, Integer> pidAndCStock : productIdAndCountMap.entrySet()) {
            String pid = pidAndCStock.getKey();
            int curReturnCount = Utils.obj2int(pidAndCStock.getValue());
            int curCanReturnCount = WebApi4CustomerReturnLimit.getTotalLimitCount(this, pid);
            if (curReturnCount > curCanReturnCount) {
                resultList.add(WebApi4CustomerReturnLimit.getLimitTips(productIdAndNameMap.get(pid), curCanReturnCount, curReturnCount));
            }
        }
        return resultList;
    }


    /**
     * Writes a tab-separated text of the draft. For each product entry it writes the stock status;
     * for each sub-item, the use type key followed by the name, count, unit and price of each
     * counted unit. A newline ends each sub-item. Price is written as 0 for types 02 and 03, as in
     * save_getTS10List.
     */
    @Override
    public void createSnapshot(Context context, Bundle bundle, StringBuilder sb) {
        List<OrderDetailProductEntity_MPU> detailList = getDetailList();
        if (detailList == null || detailList.isEmpty()) {
            return;
        }
        for (OrderDetailProductEntity_MPU detailProductEntity : detailList) {
            List<OrderUseTypeDetailProduct_MPU> detailProductSubItems = detailProductEntity.getSubItems();
            if (detailProductSubItems == null || detailProductSubItems.isEmpty()) {
                continue;
            }

            // No newline comes before the stock status, so it shares a line with the first
            // sub-item of its entry.
            sb.append(detailProductEntity.getStockStatus());
            sb.append('\t');
            for (OrderUseTypeDetailProduct_MPU item : detailProductSubItems) {
                sb.append(item.getUseTypeKey());
                sb.append('\t');
                for (ProductUnit unit : item.getUnits()) {
                    double count = Utils.obj2int(unit.getProductCount(), 0);
                    if (count < 1) {
                        continue;
                    }
                    sb.append(unit.getProductName());
                    sb.append('\t');
                    sb.append(unit.getProductCount());
                    sb.append('\t');
                    sb.append(unit.getProductUnit());
                    sb.append('\t');
                    sb.append(ReturnSalesType.isHadNoPrice(item.getUseTypeKey())?"0":unit.getProductPrice());
                    sb.append('\t');
                }
                sb.append('\n');
            }
        }
    }


    /**
     * Never returns an empty list: blank JSON and a parsed empty list both give null, so a null
     * check is enough for callers.
     */
    public List<OrderDetailProductEntity_MPU> getDetailList() {
        String json = getString(SP_KEY_DATA_DETAIL, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return null;
        }
        @SuppressWarnings("unchecked") List<OrderDetailProductEntity_MPU> list = JsonUtils.fromJson(json, new TypeToken<ArrayList<OrderDetailProductEntity_MPU>>() {
        }.getType());
        return list == null || list.isEmpty() ? null : list;
    }

    @Nullable
    public String getLastRequestLimitCountProductIDs() {
        return getString("LastRequestLimitCountProductIDs", null);
    }

    /**
     * Returns this for chaining; no commit is issued here, unlike the return number and amount
     * setters.
     */
    public ReturnSalesManager_MPU setLastRequestLimitCountProductIDs(String productIDs) {
        putString("LastRequestLimitCountProductIDs", productIDs);
        return this;
    }

    /**
     * Loads the map from stored JSON on first use and keeps it in the field. When nothing is
     * stored, a fresh empty map is cached but not written back, so changes made to it persist only
     * through the setter.
     */
    @NonNull
    public Map<String/*ProductID*/, Integer/*CanReturnCount*/> getProductIdAndTotalLimitCountMap() {
        if (sProductIdAndTotalLimitCountMap == null) {
            sProductIdAndTotalLimitCountMap = getObjectFromJson("ProductIdAndTotalLimitCountMap", new TypeToken<HashMap<String, Integer>>() {
            }.getType());
        }
        if (sProductIdAndTotalLimitCountMap == null) {
            sProductIdAndTotalLimitCountMap = new HashMap<>();
        }
        return sProductIdAndTotalLimitCountMap;
    }

    /**
     * Replaces the cached map and stores the same map as JSON, so a manager created later reads it
     * back from storage.
     */
    public ReturnSalesManager_MPU setProductIdAndTotalLimitCountMap(Map<String, Integer> productIdAndTotalLimitCountMap) {
        sProductIdAndTotalLimitCountMap = productIdAndTotalLimitCountMap;
        putObjectAsJson("ProductIdAndTotalLimitCountMap", productIdAndTotalLimitCountMap);
        return this;
    }

    /**
     * Falls back to VSfaConfig.getSerialNumber() when no number is stored. That value is not saved
     * here, so it is fetched again on each call until setSalesReturnNO stores one.
     */
    public String getSalesReturnNO() {
        return getString("SalesReturnNO", VSfaConfig.getSerialNumber());
    }
    /**
     * Blank input removes the stored number, so the getter falls back again.
     */
    public void setSalesReturnNO(String salesReturnNO) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(salesReturnNO)) {
            remove("SalesReturnNO").commit();
        } else {
            putString("SalesReturnNO", salesReturnNO).commit();
        }
    }

    /**
     * The value is normalised by setTotalAmount and again on read. A missing value is passed to
     * getPrice as null.
     */
    public String getTotalAmount() {
        return NumberUtils.getPrice(getString(SP_KEY_TOTAL_AMOUNT, null));
    }
    public void setTotalAmount(String totalAmount) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(totalAmount)) {
            remove(SP_KEY_TOTAL_AMOUNT).commit();
        } else {
            putString(SP_KEY_TOTAL_AMOUNT, NumberUtils.getPrice(totalAmount)).commit();
        }
    }

    /**
     * Returns whether the stored JSON changed. Clearing counts as a change only when the old JSON
     * was non-blank; otherwise the new JSON is compared as text with the old. For example, storing
     * the same list twice into empty storage returns true, then false. Both branches are
     * committed.
     */
    public boolean setDetailList(List<OrderDetailProductEntity_MPU> detailList) {
        final String oldJson = getString(SP_KEY_DATA_DETAIL, null);
        boolean isDifferent;
        if (detailList == null || detailList.size() == 0) {
            remove(SP_KEY_DATA_DETAIL);
            isDifferent = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(oldJson);
        } else {
            final String json = JsonUtils.toJson(detailList);
            isDifferent = !android.text.TextUtils.equals(oldJson, json);
            putString(SP_KEY_DATA_DETAIL, json);
        }
        commit();
        return isDifferent;
    }

    @Override
    public Boolean save(Context context, Bundle bundle, int dataVersion) throws Exception {
        return save(context, bundle, dataVersion,false);
    }

    /**
     * Returns null when there are no details or no unit with a count of at least 1, and true after
     * writing. History saves and HongChong modify mode both use random IDs instead of IDs derived
     * from the visit record ID.
     */
    public Boolean save(Context context, Bundle bundle, int dataVersion,boolean isSaveHistoryRecord) throws Exception {
        List<OrderDetailProductEntity_MPU> detailList = getDetailList();
        if (detailList == null || detailList.isEmpty()) {
            return null;
        }
        List<TS10_SalesReturnDetailEntity> ts10EntityList = save_getTS10List(isSaveHistoryRecord||isHongChongModifyMode(bundle), getVisitRecordID(bundle), dataVersion, detailList);
        if (ts10EntityList.isEmpty()) {
            return null;
        }

        MS32_SalesReturnEntity ms32Entity = save_getMs32(isSaveHistoryRecord||isHongChongModifyMode(bundle), bundle);
        // save_getMs32 does not take the data version, so it is set on the header here.
        ms32Entity.setDataVersion(dataVersion);
        saveMS32AndTS10List(context, getVisitRecordID(bundle), ms32Entity, ts10EntityList,isSaveHistoryRecord);

        // Only live saves raise customer stock; history copies leave all stock untouched.
        if(!isSaveHistoryRecord) {
            saveStock(context, ms32Entity, ts10EntityList);
        }
        return true;
    }
    @Override
    public void saveDataVersion(Context context, Bundle bundle, int dataVersion) throws Exception {
        save(context,bundle, dataVersion,true);
    }

    /**
     * Sets the vehicle warehouse on the header and points every row at the header TID. For live
     * saves, it adds each row's return count to the vehicle stock entry for that row's product and
     * stock status. It then writes the header and rows (plus stock, for live saves) and queues the
     * header and rows for upload under the live or history table names.
     */
    private void saveMS32AndTS10List(Context context, String visitRecordID, MS32_SalesReturnEntity ms32Entity, List<TS10_SalesReturnDetailEntity> ts10EntityList,boolean isSaveToHistory) throws Exception {
        String vehicleWarehouseID = VSfaConfig.getVehicleWarehouseID();
        ms32Entity.setWarehouseID(vehicleWarehouseID);
        // Keys are the product ID followed by the stock status. New entries made by
        // save_getStockEntity are put into this map, so later rows with the same key reuse one
        // entity.
        Map<String/*productId+stockStatus*/, StockEntity> productStatusAndEntityMap = new StockEntity.Dao(context).getPidStatusAndEntityMap(vehicleWarehouseID);
        ArrayList<StockEntity> stockEntities = new ArrayList<>(ts10EntityList.size());
        for (TS10_SalesReturnDetailEntity item : ts10EntityList) {
            item.setSalesReturnID(ms32Entity.getTID());
            if(!isSaveToHistory) {
                StockEntity presaleStockEntity = save_getStockEntity(productStatusAndEntityMap, item);
                // Rows that share a key get the same instance, so the list holds each stock entry
                // once while its count grows row by row.
                if (!stockEntities.contains(presaleStockEntity)) {
                    stockEntities.add(presaleStockEntity);
                }
                // For example, a stored count of 10 plus a row returning 3 gives 13; a non-numeric
                // count is read as 0.
                presaleStockEntity.setCount(NumberUtils.getInt(Utils.obj2int(presaleStockEntity.getCount(), 0) + Utils.obj2int(item.getReturnNum(), 0)));
            }
        }
        if(isSaveToHistory) {
            new MS32_SalesReturnEntity.DAO(context).saveHistory(ms32Entity);
            new TS10_SalesReturnDetailEntity.DAO(context).sortsaveHistory(ts10EntityList);
            SyncTaskManager.createUploadData(visitRecordID,"MS32_SalesReturn_History",ms32Entity.getTID());
            SyncTaskManager.createUploadData(visitRecordID,"TS10_SalesReturnDetail_History","TID",ts10EntityList);
        }else {
            new MS32_SalesReturnEntity.DAO(context).save(ms32Entity);
            new TS10_SalesReturnDetailEntity.DAO(context).sortSave(ts10EntityList);
            SyncTaskManager.createUploadData(visitRecordID,"MS32_SalesReturn",ms32Entity.getTID());
            SyncTaskManager.createUploadData(visitRecordID,"TS10_SalesReturnDetail","TID",ts10EntityList);
            new StockEntity.Dao(context).save(stockEntities);
        }
    }

    /**
     * 增加客户库存
     */
    private void saveStock(Context context, MS32_SalesReturnEntity ms32Entity, List<TS10_SalesReturnDetailEntity> ts10EntityList) throws Exception {
        // The customer warehouse is found from the header's customer ID. Only the matching rows
        // add to it.
        String customerID = ms32Entity.getCustomerID();
        String customerWarehouseID = RS53_CustomerWarehouseEntity.DAO.getWarehouseID(customerID);

        Map<String/*productId+stockStatus*/, StockEntity> productStatusAndEntityMap = new StockEntity.Dao(context).getPidStatusAndEntityMap(customerWarehouseID);
        ArrayList<StockEntity> pidStatusAndEntityMap = new ArrayList<>(ts10EntityList.size());
        for (TS10_SalesReturnDetailEntity item : ts10EntityList) {
            //只有销退类型为02时，才增加客户库存
            if ("02".equals(item.getReturnTypeKey())) {
                // All rows of one product share one entry keyed with status 01, whatever the row's
                // own stock status.
                StockEntity stockEntity = save_getCustomerStockEntity(productStatusAndEntityMap, item);
                stockEntity.setWarehouseID(customerWarehouseID);
                pidStatusAndEntityMap.add(stockEntity);
                // For example, two type 02 rows of one product returning 2 and 5, on an existing
                // count of 1, leave the count at 8.
                stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) + Utils.obj2int(item.getReturnNum(), 0)));
            }
        }
        new StockEntity.Dao(context).save(pidStatusAndEntityMap);
    }
    /**
     * Unlike save_getStockEntity, this looks up and registers the entry under the product ID plus
     * "01" rather than the row's stock status. A new entry takes the row's batch, which
     * save_getTS10List leaves blank.
     */
    private StockEntity save_getCustomerStockEntity(Map<String/*productId+stockStatus*/, StockEntity> productStatusAndEntityMap, TS10_SalesReturnDetailEntity item) {
        StockEntity stockEntity = productStatusAndEntityMap.get(item.getProductID()+"01");
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(item.getProductID());
            stockEntity.setBatch(item.getBatch());
            stockEntity.setStockSatus("01");//销退时库存状态一律设置为01

            productStatusAndEntityMap.put(item.getProductID()+"01", stockEntity);
        }
        return stockEntity;
    }
    /**
     * Builds the header from stored draft values and the last login. The logged-in account serves
     * as sales, approval and maker, and the approval time equals the return time. The total is the
     * stored amount normalised again. In modify mode or for history saves the TID is random;
     * otherwise it is the visit record ID, so repeated live saves of one visit produce the same
     * header ID.
     */
    private MS32_SalesReturnEntity save_getMs32(boolean isHongChongModifyMode, Bundle bundle) {
        MS32_SalesReturnEntity entity = new MS32_SalesReturnEntity();
        entity.setIsDelete("0");

        String visitRecordID = getVisitRecordID(bundle);
        entity.setTID(isHongChongModifyMode
                ? RandomUtils.getRrandomUUID()
                : visitRecordID);

        entity.setSalesReturnNO(getSalesReturnNO());

        entity.setReturnDate(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setReturnDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setCustomerID(getCustomerId(bundle));
        entity.setCustomerName(getCustomerName(bundle));

        entity.setSalesAccountID(entity.getAccountID());
        entity.setSalesPersonName(VSfaConfig.getLastLoginEntity().getPersonName());

        entity.setStatus(CM01_LesseeCM.getDefaultStatus4Ms32());
        entity.setApprovalAccountID(entity.getAccountID());
        entity.setApprovalPersonID(entity.getPersonID());
        entity.setApprovalPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        entity.setApprovalDateTime(entity.getReturnDateTime());

        entity.setMakerAccountID(entity.getAccountID());
        entity.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        entity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());

        entity.setVisitID(visitRecordID);
        entity.setDeliveryTaskID(VSfaConfig.getDeliveryTaskID());
        entity.setVechileID(VSfaConfig.getVehicleID());

        entity.setNumberTypeKey("01");
        entity.setOrderType("01");
        entity.setRemark("");//备注
        entity.setTotalSum(NumberUtils.getPrice(getTotalAmount()));
        /**不管订单金额情况收款状态默认为0*/
        entity.setCollectionStauts("0");
        entity.setVerification("0.00");//核销金额
        return entity;
    }

    /**
     * Finds the vehicle stock entry for the row's product and stock status, or creates one with
     * the row's product, batch and status. It registers the new entry in the map, so later rows
     * with the same key add to the same entity.
     */
    private StockEntity save_getStockEntity(Map<String/*productId+stockStatus*/, StockEntity> productStatusAndEntityMap, TS10_SalesReturnDetailEntity item) {
        StockEntity stockEntity = productStatusAndEntityMap.get(item.getProductID() + item.getStockSatus());
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(item.getProductID());
            stockEntity.setBatch(item.getBatch());
            stockEntity.setStockSatus(item.getStockSatus());

            productStatusAndEntityMap.put(item.getProductID() + item.getStockSatus(), stockEntity);
        }
        return stockEntity;
    }

    @NonNull
    private List<TS10_SalesReturnDetailEntity> save_getTS10List(boolean isHongChongModifyMode, String visitRecordID, int dataVersion, List<OrderDetailProductEntity_MPU> detailList) {
        List<TS10_SalesReturnDetailEntity> ts10EntityList = new ArrayList<>();
        int fixedUuidCounter = 0;
        for (OrderDetailProductEntity_MPU detailProductEntity : detailList) {
            List<OrderUseTypeDetailProduct_MPU> detailProductSubItems = detailProductEntity.getSubItems();
            if (detailProductSubItems == null || detailProductSubItems.isEmpty()) {
                continue;
            }
            for (OrderUseTypeDetailProduct_MPU item : detailProductSubItems) {
                for (ProductUnit unit : item.getUnits()) {
                    double count = Utils.obj2int(unit.getProductCount(), 0);
                    if (count < 1) {
                        continue;
                    }


                    TS10_SalesReturnDetailEntity ts10 = new TS10_SalesReturnDetailEntity();
                    ts10.setDataVersion(dataVersion);
                    ts10.setTID(isHongChongModifyMode ? RandomUtils.getRrandomUUID() : RandomUtils.getFixedUUID(visitRecordID, fixedUuidCounter++));
                    ts10.setIsDelete(false);
                    ts10.setProductID(unit.getProductID());
                    ts10.setProductName(unit.getProductName());
                    ts10.setUnitName(unit.getProductUnit());
                    ts10.setBarCode(unit.getBarCode());
                    ts10.setSpec(unit.getSpec());
                    ts10.setBatch("");
                    ts10.setReturnNum(unit.getProductCount());
                    // Return types 02 and 03 store a price of 0, which makes their amount 0.
                    ts10.setReturnPice(ReturnSalesType.isHadNoPrice(item.getUseTypeKey())?"0":unit.getProductPrice());
                    // Amount is count × price as BigDecimal, with blanks read as 0. For example, 3
                    // units at 2.50 give 7.50 before NumberUtils.getPrice formats it.
                    ts10.setAmount(NumberUtils.getPrice(Utils.obj2BigDecimal(ts10.getReturnNum(), 0.0).multiply(Utils.obj2BigDecimal(ts10.getReturnPice(), 0.0))));
                    ts10.setCostPrice(unit.getCostPrice());
                    ts10.setLogicPrice(unit.getSuggestionPrice());
                    // Left blank here; saveMS32AndTS10List later sets it to the header TID.
                    ts10.setSalesReturnID("");
                    // Stock status comes from the parent entry, so all of its sub-items share it.
                    ts10.setStockSatus(detailProductEntity.getStockStatus());
                    ts10.setReturnTypeKey(item.getUseTypeKey());//useTypeKey =returnTypeKey

                    ts10EntityList.add(ts10);
                }
            }
        }
        return ts10EntityList;
    }

}
