/*
 * Keeps the draft of a cash award redemption under the name "TicketData" through the base class's
 * getString/putString/remove calls: the main record and its detail list as JSON, plus a total
 * amount, customer, visit ID, error list and a cost-offset flag. Calling save turns the draft into
 * database rows. It reads the vehicle warehouse stock, then saveMS126AndTS47 fills cost prices on
 * the details, writes a finance fee row when the total is non-zero, writes the main and detail
 * rows and queues each for upload under the visit record ID. Last, it subtracts the redeemed
 * quantities from stock. check does no validation of its own; it reports the error list stored
 * earlier through setErrorList.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.entity.FinanceTableFactory;
import net.fentalio.vsfa.v104v.work.entity.MS06_Product_Entity;
import net.fentalio.vsfa.v104v.work.entity.MS126CashAwardCardEntity;
import net.fentalio.vsfa.v104v.work.entity.MS223_FinanceFeeEntity;
import net.fentalio.vsfa.v104v.work.entity.TS47CashAwardCardDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

public class TicketManager extends WorkBaseStateManager{
    /**
     * 兑奖明细
     */
    public static final String CASHAWARDDETAILSBUNDLEKEY = "TS47CashAwardCardDetailEntity兑奖明细";
    /**
     * 兑奖主表
     */
    public static final String CASHAWARDBUNDLEKEY = "MS126CashAwardCardEntity兑奖主表";
    /**
     * 兑奖错误信息KEY
     */
    public static final String SP_KEY_ERROR_LIST = "兑奖错误信息";
    private static final String SP_KEY_TOTAL_AMOUNT = "SP_KEY_TOTAL_AMOUNT";
    private static final String SP_KEY_CUSTOMER_ID = "SP_KEY_CUSTOMER_ID";
    private static final String SP_KEY_CUSTOMER_NAME = "SP_KEY_CUSTOMER_NAME";
    private static final String SP_KEY_VISIT_ID = "SP_KEY_VISIT_ID";

    public TicketManager(String visitRecordID) {
        super(visitRecordID, "TicketData");
    }

    public TicketManager(){
        super("TicketData");
    }

    @Override
    public List<String> check(Context context, Bundle bundle) {
        // The result is whatever setErrorList last stored; null means no list was stored or the
        // stored list was empty.
        return getErrorList();
    }

    public String getCustomerID(){
        return getString(SP_KEY_CUSTOMER_ID, "");
    }

    public void setCustomerID(String customerID){
        // Blank or whitespace-only IDs remove the key instead of storing it, so getCustomerID then
        // falls back to the empty string.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(customerID)){
            remove(SP_KEY_CUSTOMER_ID).commit();
        }else{
            putString(SP_KEY_CUSTOMER_ID, customerID).commit();
        }
    }

    public String getCustomerName(){
        return getString(SP_KEY_CUSTOMER_NAME, "");
    }

    public void setCustomerName(String customerName){
        if(TextUtils.isEmptyOrOnlyWhiteSpace(customerName)){
            remove(SP_KEY_CUSTOMER_NAME).commit();
        }else{
            putString(SP_KEY_CUSTOMER_NAME, customerName).commit();
        }
    }

    public List<TS47CashAwardCardDetailEntity> getDetailList() {
        // Returns null both when nothing is stored and when the JSON parses to an empty list, so
        // callers need only one null check; saveMS126AndTS47 relies on this.
        String json = getString(CASHAWARDDETAILSBUNDLEKEY, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return null;
        }
        List<TS47CashAwardCardDetailEntity> list = JsonUtils.fromJson(json,
                new TypeToken<ArrayList<TS47CashAwardCardDetailEntity>>() {
                }.getType());
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list;
    }

    public List<String> getErrorList() {
        String json = getString(SP_KEY_ERROR_LIST, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return null;
        }
        List<String> list = JsonUtils.fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list;
    }

    public void setErrorList(List<String> error) {
        // A null or empty list clears the key, which makes getErrorList and check return null
        // afterwards.
        if (error == null || error.size() == 0) {
            remove(SP_KEY_ERROR_LIST).commit();
        } else {
            putString(SP_KEY_ERROR_LIST, JsonUtils.toJson(error)).commit();
        }
    }

    public MS126CashAwardCardEntity getMS126() {
        String json = getString(CASHAWARDBUNDLEKEY, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return null;
        }
        MS126CashAwardCardEntity ms126 = JsonUtils.fromJson(json, MS126CashAwardCardEntity.class);
        if (ms126 == null) {
            return null;
        }
        return ms126;
    }

    private StockEntity getStockEntity(Map<String, StockEntity> map, TS47CashAwardCardDetailEntity detailEntity) {
        // Stock entries are keyed by product ID followed by the status "01", so product "P9" is
        // looked up as "P901". A missing entry is created with that status and put back into the
        // map, so later details for the same product get the same object.
        StockEntity stockEntity = map.get(detailEntity.getProductID() + "01");
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(detailEntity.getProductID());
            stockEntity.setStockSatus("01");
            map.put(detailEntity.getProductID() + "01", stockEntity);
        }
        return stockEntity;
    }

    public String getTotalAmount() {
        return NumberUtils.getPrice(getString(SP_KEY_TOTAL_AMOUNT,null));
    }

    public void setTotalAmount(String totalAmount) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(totalAmount)) {
            remove(SP_KEY_TOTAL_AMOUNT).commit();
        } else {
            // The amount goes through NumberUtils.getPrice before it is stored, and getTotalAmount
            // passes it through getPrice again on read.
            putString(SP_KEY_TOTAL_AMOUNT, NumberUtils.getPrice(totalAmount)).commit();
        }
    }

    public String getVisitID() {
        return getString(SP_KEY_VISIT_ID, "");
    }

    public void setVisitID(String visitID) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(visitID)) {
            remove(SP_KEY_VISIT_ID).commit();
        } else {
            putString(SP_KEY_VISIT_ID, visitID).commit();
        }
    }

    private static final String SP_KEY_COST_OFFSET_RECEIVABLES_KEY = "SP_KEY_COST_OFFSET_RECEIVABLES_KEY";
    public boolean isCostOffsetReceivables() {
        // Defaults to true when the flag has never been set.
        return getBoolean(SP_KEY_COST_OFFSET_RECEIVABLES_KEY, true);
    }

    public void setCostOffsetReceivables(boolean costOffsetReceivables) {
        putBoolean(SP_KEY_COST_OFFSET_RECEIVABLES_KEY, costOffsetReceivables).commit();
    }


    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        // The stock map is loaded once and handed to saveUnpackData before saveMS126AndTS47
        // deducts quantities from the same map entries.
        String vehicleWarehouseId = VSfaConfig.getVehicleWarehouseID(VSfaApplication.getInstance());
        StockEntity.Dao stockDao = new StockEntity.Dao(context);
        Map<String, StockEntity> allStockMap = stockDao.getSaleProductStockCount(vehicleWarehouseId);
        StockOperationPresentation.getInstance().saveUnpackData(allStockMap);
        String visitRecordID = getVisitRecordID(bundle);
        saveMS126AndTS47(context, visitRecordID, allStockMap);
        // Returns true even when no draft was stored, because saveMS126AndTS47 then returns early
        // without an error.
        return true;
    }

    private void saveMS126AndTS47(Context context, String visitRecordID, Map<String, StockEntity> allStockMap) throws Exception {
        MS126CashAwardCardEntity ms126 = getMS126();
        // Nothing is written unless both the main record and at least one detail are stored.
        if (ms126 == null) {
            return;
        }
        List<TS47CashAwardCardDetailEntity> list = getDetailList();
        if (list == null || list.isEmpty()) {
            return;
        }
        Map<String, MS06_Product_Entity> allProductMap = new MS06_Product_Entity.Dao(mContext).getAllProductMap();
        // Holds the same detail objects as list, limited to those with a product ID, so the cost
        // prices set here are also in the rows saved from list below.
        List<TS47CashAwardCardDetailEntity> Ts47List = new ArrayList<>();
        for (TS47CashAwardCardDetailEntity entity : list) {
            // Details without a product ID keep their cost price and are still saved with list,
            // but they take no part in the stock deduction.
            if (TextUtils.isEmpty(entity.getProductID())) {
                continue;
            }
            MS06_Product_Entity product = allProductMap.get(entity.getProductID());
            if (product != null) {
                entity.setCostPrice(NumberUtils.getPrice(product.getCostPrice()));
            } else {
                // Products missing from the product table get a zero cost price.
                entity.setCostPrice(NumberUtils.getPrice("0.00"));
            }
            Ts47List.add(entity);
        }

        // The total is set on ms126 before createFinanceFeeEntity reads it back through
        // getTotalSum. A total of 0 writes no finance fee row, and that includes the 0.0 fallback
        // passed to obj2BigDecimal.
        BigDecimal totalSum = Utils.obj2BigDecimal(getTotalAmount(), 0.0);
        ms126.setTotalSum(NumberUtils.getPrice(totalSum));
        // Collection status and verification are set to "0" and "0.00" on every save, whatever the
        // draft held.
        ms126.setCollectionStauts("0");
        ms126.setVerification("0.00");
        if(totalSum.doubleValue() != 0){
            MS223_FinanceFeeEntity entity = FinanceTableFactory.createFinanceFeeEntity(
                    ms126.getCustomerID(), "05", ms126.getTotalSum(), getVisitID(), isCostOffsetReceivables());
            new MS223_FinanceFeeEntity.DAO(context).save(entity);
            // The fee row is queued for upload under the same visit record ID as the award rows.
            SyncTaskManager.createUploadData(context, visitRecordID, "MS223_FinanceFee",entity.getTID());
        }

        new MS126CashAwardCardEntity.Dao().save(ms126);
        new TS47CashAwardCardDetailEntity.Dao().save(list);

        // The main record is queued by its TID, and the details are queued as a list identified by
        // their TID column.
        SyncTaskManager.createUploadData(context, visitRecordID, "MS126_CashAwardCard", ms126.getTID());
        SyncTaskManager.createUploadData(context, visitRecordID, "TS47_CashAwardCardDetail", "TID", list);

        if (Ts47List.isEmpty()) {
            return;
        }
        // Several details may share a product. contains keeps each stock entity once in the save
        // list, while every detail still subtracts its own quantity. With stock 10 and two details
        // of 3 and 2 for one product, the entity ends at 5 and is saved once.
        List<StockEntity> updateDataList = new ArrayList<>(Ts47List.size());
        for (TS47CashAwardCardDetailEntity entity : Ts47List) {
            StockEntity stockEntity = getStockEntity(allStockMap, entity);
            if (!updateDataList.contains(stockEntity)) {
                updateDataList.add(stockEntity);
            }
            // The count and the quantity are both read with 0 as the fallback value passed to
            // obj2int.
            stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) - Utils.obj2int(entity.getProductNum(), 0)));//库存-
        }
        new StockEntity.Dao(context).save(updateDataList);
    }

    /**
     * Writes both JSON values, or removes both when the detail list is null or empty, and then
     * does a single commit after both edits. An empty detail list clears the main record too, even
     * if one is passed.
     */
    public void setCashAwardAndDetails(MS126CashAwardCardEntity ms126CashAwardCardEntity, List<TS47CashAwardCardDetailEntity> entityList) {

        if (entityList == null || entityList.size() == 0) {
            remove(CASHAWARDBUNDLEKEY);
            remove(CASHAWARDDETAILSBUNDLEKEY);
        } else {
            putString(CASHAWARDBUNDLEKEY, JsonUtils.toJson(ms126CashAwardCardEntity));
            putString(CASHAWARDDETAILSBUNDLEKEY, JsonUtils.toJson(entityList));
        }
        commit();
    }
}
