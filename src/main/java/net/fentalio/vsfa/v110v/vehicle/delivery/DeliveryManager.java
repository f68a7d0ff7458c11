/*
 * Keeps a delivery visit's working state (the delivery orders, their per-order product lines, a
 * total amount and an error list) as JSON strings under fixed keys in the inherited key/value
 * store, and turns that state into sale notes when the visit is saved. Orders and their lines are
 * stored separately and joined back by each order's TID. On save, vehicle stock is loaded once for
 * the configured vehicle warehouse and passed first to the unpacking step and then to sale-note
 * creation. For each order with non-zero counts, save writes a sale note, its detail rows, upload
 * tasks and the reduced stock, then updates the order status and the next-delivery record.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MS06_ProductEntity;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v104v.work.sell.MS31_SaleNoteEntity;
import net.fentalio.vsfa.v104v.work.sell.TS09_SaleNoteDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS93_DeliveryOrderStatusEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

public class DeliveryManager extends WorkBaseStateManager {

    private static final String SP_KEY_DELIVERY_DATA = "SP_KEY_DELIVERY_DATA";
    private static final String SP_KEY_DELIVERY_DATA_DETAIL = "SP_KEY_DELIVERY_DATA_DETAIL";
    private static final String SP_KEY_DELIVERY_TOTAL_AMOUNT = "SP_KEY_DELIVERY_TOTAL_AMOUNT";
    private static final String SP_KEY_ERROR_LIST = "SP_KEY_ERROR_LIST";
    public DeliveryManager(String name) {
        super(name, "DeliveryData");
    }

    public DeliveryManager() {
        super("DeliveryData");
    }

    /**
     * Only the stored error list decides the check; it is null when there are no errors, never an
     * empty list.
     */
    @Override
    public List<String> check(Context context, Bundle bundle) {
        return getErrorList();
    }

    //region 通用结构操作对象
    public List<MS92_DeliveryOrderEntity> getDeliveryData(){
        // Returned when nothing is stored, so callers get an empty mutable list instead of null.
        List<MS92_DeliveryOrderEntity> returnDataOrder = new LinkedList<>();
        String dataOrderJson = getString(SP_KEY_DELIVERY_DATA,null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(dataOrderJson)){
            return returnDataOrder;
        }
        return JsonUtils.fromJson(dataOrderJson,new TypeToken<List<MS92_DeliveryOrderEntity>>(){}.getType());
    }

    public void setDeliveryData(List<MS92_DeliveryOrderEntity> deliveryData){
        // An empty list deletes the key rather than storing an empty JSON array, so reading it
        // back yields the empty default.
        if(deliveryData==null || deliveryData.size() == 0) {
            remove(SP_KEY_DELIVERY_DATA).commit();
        }else{
            putString(SP_KEY_DELIVERY_DATA,JsonUtils.toJson(deliveryData)).commit();
        }
    }

    public Map<String, LinkedList<OrderDetailProductEntity>> getDeliveryDataDetailNew(){
        Map<String, LinkedList<OrderDetailProductEntity>> returnDataDetailMap = new HashMap<>();
        String deliveryDataDetailNewJson = getString(SP_KEY_DELIVERY_DATA_DETAIL,null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(deliveryDataDetailNewJson)){
            return returnDataDetailMap;
        }
        // It is written as a map of lists and read back as a HashMap of LinkedLists keyed by
        // delivery order TID.
        return JsonUtils.fromJson(deliveryDataDetailNewJson,new TypeToken<HashMap<String, LinkedList<OrderDetailProductEntity>>>(){}.getType());
    }

    public void setDeliveryDataDetailNew(Map<String, List<OrderDetailProductEntity>> deliveryDataFinish) {
        if(deliveryDataFinish==null || deliveryDataFinish.size() == 0) {
            remove(SP_KEY_DELIVERY_DATA_DETAIL).commit();
        }else{
            putString(SP_KEY_DELIVERY_DATA_DETAIL,JsonUtils.toJson(deliveryDataFinish)).commit();
        }
    }

    public String getDliveryTotalAmount(){
        return NumberUtils.getPrice(getString(SP_KEY_DELIVERY_TOTAL_AMOUNT,null));
    }

    public void setDliveryTotalAmount(String deliveryTotalAmount){
        if(TextUtils.isEmptyOrOnlyWhiteSpace(deliveryTotalAmount)){
            remove(SP_KEY_DELIVERY_TOTAL_AMOUNT).commit();
        }else{
            // The amount is normalised through getPrice both when stored and when read.
            putString(SP_KEY_DELIVERY_TOTAL_AMOUNT,NumberUtils.getPrice(deliveryTotalAmount)).commit();
        }
    }

    public List<String> getErrorList(){
        String errorListJson = getString(SP_KEY_ERROR_LIST,null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(errorListJson)){
            return null;
        }
        List<String> errorList = JsonUtils.fromJson(errorListJson,new TypeToken<ArrayList<String>>(){}.getType());
        // An empty parsed list is also turned into null, so check sees no stored errors and an
        // empty list the same way.
        if(errorList == null || errorList.isEmpty()){
            return null;
        }
        return errorList;
    }

    public void setErrorList(List<String> errorList){
        if(errorList==null || errorList.size() == 0) {
            remove(SP_KEY_ERROR_LIST).commit();
        }else{
            putString(SP_KEY_ERROR_LIST,JsonUtils.toJson(errorList)).commit();
        }
    }

    /**
     * Rebuilds the joined view in stored order list order; an order whose TID has no stored lines
     * maps to null, which saveMS31AndTS09 skips.
     */
    public  Map<MS92_DeliveryOrderEntity,List<OrderDetailProductEntity>> getOrderAndOrderDetailMapNew() {
        Map<MS92_DeliveryOrderEntity,List<OrderDetailProductEntity>> orderAndOrderDetailMap = new LinkedHashMap<>();
        List<MS92_DeliveryOrderEntity> deliveryData = getDeliveryData();
        Map<String, LinkedList<OrderDetailProductEntity>> deliveryDataDetailNew = getDeliveryDataDetailNew();
        for(MS92_DeliveryOrderEntity deliveryOrderEntity :deliveryData){
            orderAndOrderDetailMap.put(deliveryOrderEntity,deliveryDataDetailNew.get(deliveryOrderEntity.getTID()));
        }
        return orderAndOrderDetailMap;
    }

    public void setOrderAndOrderDetailMapNew(Map<MS92_DeliveryOrderEntity,List<OrderDetailProductEntity>> orderAndOrderDetailMap){
        List<MS92_DeliveryOrderEntity> deliveryData = new LinkedList<>();
        Map<String, List<OrderDetailProductEntity>> deliveryDataDetailNew = new LinkedHashMap<>();
        // Splits the joined map back into the order list and a TID-keyed line map; an empty map
        // clears both keys through the setters.
        for(Map.Entry<MS92_DeliveryOrderEntity,List<OrderDetailProductEntity>> itemOrderAndDetailList :orderAndOrderDetailMap.entrySet()){
            deliveryData.add(itemOrderAndDetailList.getKey());
            deliveryDataDetailNew.put(itemOrderAndDetailList.getKey().getTID(),itemOrderAndDetailList.getValue());
        }
        setDeliveryData(deliveryData);
        setDeliveryDataDetailNew(deliveryDataDetailNew);
    }
    //endregion

    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        String vehicleWarehouseID = VSfaConfig.getVehicleWarehouseID();
        // Stock rows are keyed by product ID joined with stock status, matching the lookup in
        // saveMS31AndTS09_saveStock.
        Map<String, StockEntity> stockMap = new StockEntity.Dao(context).getPidStatusAndEntityMap(vehicleWarehouseID);
        //region 配送-保存整包
        StockOperationPresentation stockOperationPresentation = StockOperationPresentation.getInstance();
        // The same stock map is handed to the unpacking step before the sale notes are written, so
        // both steps use one loaded copy of the vehicle stock.
        stockOperationPresentation.saveUnpackData(stockMap);
        //endregion

        saveMS31AndTS09(bundle, getVisitRecordID(bundle), stockMap);

        return true;
    }

    private void saveMS31AndTS09(Bundle bundle, String visitRecordID, Map<String, StockEntity> stockMap) throws Exception {
        //1.生成销售单
        Map<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity>> orderAndOrderDetailMap =getOrderAndOrderDetailMapNew();
        // Nothing is written, and no status is changed, when no delivery orders are stored.
        if(orderAndOrderDetailMap.isEmpty()) return;

        Map<String, MS06_ProductEntity> productMap = new MS06_ProductEntity.Dao(mContext).getAllProductMap();
        BaseEntityDao2<MS31_SaleNoteEntity> saleNote_Dao = new MS31_SaleNoteEntity.DAO(mContext);
        TS09_SaleNoteDetailEntity.DAO saleNoteDetail_DAO = new TS09_SaleNoteDetailEntity.DAO(mContext);
        // One counter numbers both sale notes and detail rows and is incremented after each use:
        // the first order's note gets 700, its rows with a count of 2 and a big count of 1 get 701
        // and 702, and the next order's note gets 703.
        int idIndex=700;
        for ( Map.Entry<MS92_DeliveryOrderEntity,List<OrderDetailProductEntity>> itemOrderAndDetailList : orderAndOrderDetailMap.entrySet()){
            MS92_DeliveryOrderEntity deliveryOrderEntity = itemOrderAndDetailList.getKey();
            List<OrderDetailProductEntity> orderDetailProductEntityList = itemOrderAndDetailList.getValue();
            List<TS09_SaleNoteDetailEntity> saleNoteDetailList =new LinkedList<>();
            MS31_SaleNoteEntity ms31 = saveMS31AndTS09_getMS31(bundle, deliveryOrderEntity,idIndex++);
            if (orderDetailProductEntityList != null) for(OrderDetailProductEntity orderDetail : orderDetailProductEntityList){
                // Products without sub-items add no rows.
                if(orderDetail.getSubItems()==null || orderDetail.getSubItems().isEmpty()) continue;
                // 明细序号按每个产品重新计数
                int orderIndex = 0;
                for(OrderUseTypeDetailProduct orderUseTypeDetailProduct :orderDetail.getSubItems()){
                    int curProductCount = Utils.obj2int(orderUseTypeDetailProduct.getProductCount(),0);
                    // A zero or unparsable count (obj2int falls back to 0) adds no row, so a
                    // sub-item can give zero, one or two rows.
                    if(curProductCount != 0){
                        TS09_SaleNoteDetailEntity ts09_saleNoteDetail = TS09_SaleNoteDetailEntity.newEntity(ms31.getTID(), productMap,orderUseTypeDetailProduct, null, curProductCount,orderIndex++, idIndex++);
                        saleNoteDetailList.add(ts09_saleNoteDetail);
                    }
                    int curProductBigCount = Utils.obj2int(orderUseTypeDetailProduct.getBigProductCount(),0);
                    if(curProductBigCount != 0){
                        // The big-unit row shares orderIndex with the normal row: two sub-items
                        // that each have both counts give indexes 0, 1, 2, 3.
                        TS09_SaleNoteDetailEntity ts09_saleNoteBigDetail = TS09_SaleNoteDetailEntity.newEntity_Big(ms31.getTID(), productMap,orderUseTypeDetailProduct, null, curProductBigCount,orderIndex++, idIndex++);
                        saleNoteDetailList.add(ts09_saleNoteBigDetail);
                    }
                }
            }
            // An order whose counts are all zero gets no sale note, keeps its current status key
            // and leaves stock unchanged, but still goes through the status update and
            // next-delivery steps below.
            if(!saleNoteDetailList.isEmpty()){
                // The status is set on the entity before changeDeliveryOrderStatusAndUploadData
                // receives it.
                deliveryOrderEntity.setOrderStatusKey("04");
                saleNote_Dao.save(ms31);
                SyncTaskManager.createUploadData(visitRecordID, "MS31_SaleNote", ms31.getTID());
                saleNoteDetail_DAO.sortSave(saleNoteDetailList);
                SyncTaskManager.createUploadData(visitRecordID, "TS09_SaleNoteDetail", "TID", saleNoteDetailList);
                // Stock is reduced only after the sale note and its details are saved and queued
                // for upload.
                saveMS31AndTS09_saveStock(stockMap,saleNoteDetailList);
            }
            // region 修改配送数据状态并上传
            new MS93_DeliveryOrderStatusEntity.Dao(mContext).changeDeliveryOrderStatusAndUploadData(deliveryOrderEntity, visitRecordID);
            //endregion

            //region 继续配送业务
            DeliveryExpectedDeliveryDateModel.saveWhenNeedNextDelivery(deliveryOrderEntity, visitRecordID);
            //endregion
        }
    }

    @NonNull
    private MS31_SaleNoteEntity saveMS31AndTS09_getMS31(Bundle bundle, MS92_DeliveryOrderEntity deliveryOrderEntity, int index) {
        // The note is keyed to the delivery order's TID, and the shared counter is passed in as
        // its index.
        MS31_SaleNoteEntity ms31=MS31_SaleNoteEntity.newEntity4Delivery(getVisitRecordID(bundle), deliveryOrderEntity.getTID(), index);
        ms31.setVisit(getVisitRecordID(bundle));
        ms31.setSaleNumber(deliveryOrderEntity.getOrderNumber());
        ms31.setCustomer(getCustomerId(bundle));
        ms31.setCustomerName(getCustomerName(bundle));
        ms31.setSalesAccountID(deliveryOrderEntity.getAccountID());
        ms31.setSalesPersonName(deliveryOrderEntity.getPersonName());
        ms31.setWarehouseID(VSfaConfig.getVehicleWarehouseID());
        ms31.setVechileID(VSfaConfig.getVehicleID());
        String DeliveryMoneyFinish = NumberUtils.getPrice(deliveryOrderEntity.getDeliveryMoney());
        ms31.setTotalSum(DeliveryMoneyFinish);
        // The remark is read straight from the MS92_DeliveryOrder table by TID instead of from the
        // in-memory entity.
        String remarks = DBHelper.getStringByArgs("SELECT Remark FROM MS92_DeliveryOrder WHERE TID = ?1",deliveryOrderEntity.getTID());
        ms31.setRemark(remarks);
        ms31.setPrivilege("0.00");
        // The receivable equals the full delivery money, with no discount or settled amount
        // recorded yet.
        ms31.setReceivable(DeliveryMoneyFinish);
        ms31.setCollectionStauts("0");
        ms31.setVerification("0.00");
        return ms31;
    }

    /**
     * The stock entities come from the shared map and are changed in place, so several rows for
     * the same product and status add up their deductions on one object.
     */
    private void saveMS31AndTS09_saveStock(Map<String, StockEntity> stockMap, List<TS09_SaleNoteDetailEntity> ts09_saleNoteDetails) throws Exception {
        //对stockMap中获取的库存进行变更,再一次性更新数据库
        ArrayList<StockEntity> stockList = new ArrayList<>();
        for(TS09_SaleNoteDetailEntity ts09_saleNoteDetailEntity : ts09_saleNoteDetails) {
            StockEntity stock = stockMap.get(ts09_saleNoteDetailEntity.getProductID() + ts09_saleNoteDetailEntity.getStockSatus());
            if (stock == null) {
                LogEx.e(DeliveryManager.class.getSimpleName(), "配送设置最新库存时获取到的产品的库存==null", "理论上不存在,除非库存数据有异常", "name", ts09_saleNoteDetailEntity.getProduct(), "ProductID", ts09_saleNoteDetailEntity.getProductID(), "StockSatus", ts09_saleNoteDetailEntity.getStockSatus(), "ts64.Count", ts09_saleNoteDetailEntity.getCount());
                // A missing stock row stops the save with an exception; by then this order's sale
                // note and details have been saved.
                throw new RuntimeException(String.format(TextUtils.getString(R.string.z1165), ts09_saleNoteDetailEntity.getProduct(), ts09_saleNoteDetailEntity.getStockSatus()));
            }
            // Each stock entity is added once however many rows touch it, so each is saved once
            // with its final count.
            if (!stockList.contains(stock)) stockList.add(stock);
            // Example: stock count 10 and a row count of 3 give 7; a second row with count 2 for
            // the same key then gives 5.
            stock.setCount(NumberUtils.getInt(Utils.obj2int(stock.getCount(), 0) - Utils.obj2int(ts09_saleNoteDetailEntity.getCount(), 0)));
        }
        // All changed stock rows of this order are saved in one call.
        new StockEntity.Dao(mContext).save(stockList);
    }
}
