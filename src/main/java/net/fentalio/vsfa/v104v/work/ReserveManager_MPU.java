/*
 * Keeps a draft order as state under "ReserveData_MPU" (the product detail list as JSON plus the
 * total amount) and turns it into saved records. Callers fill the state through setDetailList and
 * setTotalAmount before save reads it back. save flattens the details into rows, builds one header
 * from the work bundle, adds each row's count onto a stock record for the customer's warehouse,
 * writes all three, then queues header and details for upload.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.entity.OrderGoodsDetailEntity_TS44_MPU;
import net.fentalio.vsfa.v104v.work.entity.OrderGoodsEntity_MS118;
import net.fentalio.vsfa.v104v.work.entity.RS53_CustomerWarehouseEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;

public class ReserveManager_MPU extends WorkBaseStateManager {
    /**
     * Key under which the detail list is stored as a JSON array.
     */
    private static final String SP_KEY_ORDER_DETAIL = "ORDER_DETAIL";
    private static final String SP_KEY_TOTAL_AMOUNT = "SP_KEY_TOTAL_AMOUNT";

    public ReserveManager_MPU(String useType) {
        super(useType,"ReserveData_MPU");
    }




    public ReserveManager_MPU() {
        super("ReserveData_MPU");
    }

    /**
     * Returns null rather than an empty list in each case: nothing stored, a blank value, or JSON
     * parsing to null or to an empty array, so callers need only a null check.
     */
    @Nullable
    public List<OrderDetailProductEntity_MPU> getDetailList(){
        String json = getString(SP_KEY_ORDER_DETAIL,null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json)){
            return null;
        }
        List<OrderDetailProductEntity_MPU> list = JsonUtils.fromJson(json,(new TypeToken<ArrayList<OrderDetailProductEntity_MPU>>(){}).getType());
        return (list == null || list.isEmpty()) ? null : list;
    }

    /**
     * Null or empty input removes the key instead of storing "[]", which keeps getDetailList's
     * null-for-empty rule; both branches commit.
     */
    public void setDetailList(List<OrderDetailProductEntity_MPU> list){
        if(list == null || list.size() == 0) {
            remove(SP_KEY_ORDER_DETAIL);
        }else{
            putString(SP_KEY_ORDER_DETAIL, JsonUtils.toJson(list));
        }
        commit();
    }
    /**
     * The stored string, null when never set, goes through NumberUtils.getPrice on every read.
     */
    public String getTotalAmount(){
        String price = getString(SP_KEY_TOTAL_AMOUNT, null);
        return NumberUtils.getPrice(price);
    }

    /**
     * Blank input removes the key; other input is normalized by NumberUtils.getPrice before
     * storing, and each branch commits at once.
     */
    public void setTotalAmount(String price){
        if(TextUtils.isEmptyOrOnlyWhiteSpace(price)) {
            remove(SP_KEY_TOTAL_AMOUNT).commit();
        }else{
            putString(SP_KEY_TOTAL_AMOUNT, NumberUtils.getPrice(price)).commit();
        }
    }

    // 新建预定单
    @Override
    public Boolean save(Context context, Bundle workBundle) throws Exception {
        // Three outcomes: false when no detail list is stored, null when every unit has a count
        // below one so no rows come out, and true after all records are written.
        List<OrderDetailProductEntity_MPU> list = getDetailList();
        if(list == null || list.isEmpty()){
            return false;
        }
        List<OrderGoodsDetailEntity_TS44_MPU> listTS44 = save_getTS44List(list);
        if(listTS44 == null || listTS44.isEmpty()){
            return null;
        }

        // Warehouse is looked up from the customer in the work bundle and stamped on every stock
        // record below.
        String warehouseID = RS53_CustomerWarehouseEntity.DAO.getWarehouseID(getCustomerId(workBundle));
        // Header is built before the loop so its TID can be copied onto every detail row.
        OrderGoodsEntity_MS118 mainOrder = save_getMS118(workBundle);

        // Stock for this warehouse, looked up by product ID concatenated with stock status;
        // save_getStockEntity adds misses to this same map.
        Map<String, StockEntity> stockEntityMap = new StockEntity.Dao(context).getSaleProductStockCount(warehouseID);
        List<StockEntity> stockEntityList = new ArrayList<>(listTS44.size());
        for (OrderGoodsDetailEntity_TS44_MPU detailEntity : listTS44) {
            detailEntity.setOrderGoodsID(mainOrder.getTID());

            // Rows sharing product and stock status resolve to one stock entity, so counts
            // accumulate: two rows of an unstocked product with counts 3 and 2 take a new entity
            // from 0 to 3, then 5.
            StockEntity stockEntity = save_getStockEntity(stockEntityMap, detailEntity);
            stockEntity.setWarehouseID(warehouseID);
            stockEntityList.add(stockEntity);
            // obj2int with default 0 makes a missing or non-numeric count on either side count as
            // zero.
            stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(),0)
                    + Utils.obj2int(detailEntity.getCount(), 0)));
        }

        // Writes start only after every row and stock entity is prepared: header, then details,
        // then stock.
        new OrderGoodsEntity_MS118.DAO(context).save(mainOrder);
        new OrderGoodsDetailEntity_TS44_MPU.DAO(context).save(listTS44);
        new StockEntity.Dao(context).save(stockEntityList);

        // Upload entries are tied to the visit record: the header by its TID, the details by their
        // TID column.
        SyncTaskManager.createUploadData(getVisitRecordID(workBundle),"MS118_OrderGoods",mainOrder.getTID());
        SyncTaskManager.createUploadData(getVisitRecordID(workBundle),"TS44_OrderGoodsDetail","TID",listTS44);

        return true;
    }

    /**
     * Header for use type "06": privilege is zero, so receivable equals the total sum taken from
     * the stored total amount; collection status starts at "0", verification at "0.00".
     */
    @NonNull
    private OrderGoodsEntity_MS118 save_getMS118(Bundle workBundle) {
        OrderGoodsEntity_MS118 orderGoodsEntity_ms118 = OrderGoodsEntity_MS118.getEntity();
        orderGoodsEntity_ms118.setVisitID(getVisitRecordID(workBundle));
        orderGoodsEntity_ms118.setCustomerID(getCustomerId(workBundle));
        orderGoodsEntity_ms118.setCustomerName(getCustomerName(workBundle));
        orderGoodsEntity_ms118.setUseTypeKey("06");
        orderGoodsEntity_ms118.setTotalSum(NumberUtils.getPrice(getTotalAmount()));
        orderGoodsEntity_ms118.setPrivilege(NumberUtils.getPrice("0"));
        orderGoodsEntity_ms118.setReceivable(orderGoodsEntity_ms118.getTotalSum());
        orderGoodsEntity_ms118.setCollectionStauts("0");
        orderGoodsEntity_ms118.setVerification("0.00");
        return orderGoodsEntity_ms118;
    }

    /**
     * On a miss, creates a stock entity with the row's product, batch and status and stores it
     * under the same key so later rows find it; the caller sums the count.
     */
    private StockEntity save_getStockEntity(Map<String, StockEntity> stockEntityMap, OrderGoodsDetailEntity_TS44_MPU detailEntity) {
        StockEntity stockEntity = stockEntityMap.get(detailEntity.getProductID() + detailEntity.getStockSatus());
        if(stockEntity == null){
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(detailEntity.getProductID());
            stockEntity.setBatch(detailEntity.getBatch());
            stockEntity.setStockSatus(detailEntity.getStockSatus());
            stockEntityMap.put(detailEntity.getProductID() + detailEntity.getStockSatus(),stockEntity);
        }
        return stockEntity;
    }

    /**
     * Walks products, their use-type sub-items, then each sub-item's units, emitting one row per
     * unit; products without sub-items add nothing, so the result may be empty but is never null.
     */
    private List<OrderGoodsDetailEntity_TS44_MPU> save_getTS44List(List<OrderDetailProductEntity_MPU> list) {
        List<OrderGoodsDetailEntity_TS44_MPU> listTS44 = new ArrayList<>();
        for (OrderDetailProductEntity_MPU productEntity : list) {
            List<OrderUseTypeDetailProduct_MPU> useTypeList = productEntity.getSubItems();

            if (useTypeList != null && !useTypeList.isEmpty()) {
                for (OrderUseTypeDetailProduct_MPU useTypeEntity : useTypeList) {
                    List<ProductUnit> units = useTypeEntity.getUnits();
                    for (ProductUnit unit : units) {
                        //当下单数量为0时，不生成该条记录
                        if(Utils.obj2int(unit.getProductCount(),0) < 1){
                            continue;
                        }
                        OrderGoodsDetailEntity_TS44_MPU orderGoodsDetailEntity_ts44 = OrderGoodsDetailEntity_TS44_MPU.getEntity();
                        // Status "01" is also part of the stock lookup key in save_getStockEntity.
                        orderGoodsDetailEntity_ts44.setStockSatus("01");
                        orderGoodsDetailEntity_ts44.setUseTypeKey(useTypeEntity.getUseTypeKey());
                        orderGoodsDetailEntity_ts44.setProductID(unit.getProductID());
                        orderGoodsDetailEntity_ts44.setProductName(unit.getProductName());
                        orderGoodsDetailEntity_ts44.setUnit(unit.getProductUnit());
                        orderGoodsDetailEntity_ts44.setBarCode(unit.getBarCode());
                        orderGoodsDetailEntity_ts44.setSpec(unit.getSpec());
                        //TODO Batch
                        orderGoodsDetailEntity_ts44.setBatch("");
                        orderGoodsDetailEntity_ts44.setCount(unit.getProductCount());
                        orderGoodsDetailEntity_ts44.setPrice(unit.getProductPrice());
                        listTS44.add(orderGoodsDetailEntity_ts44);
                    }
                }
            }
        }
        return listTS44;
    }
}
