/*
 * Keeps a reserve order header, its detail lines, the customer id and the total amount as string
 * entries (JSON through JsonUtils) under "ReserveData", and turns them into database records in
 * save. save reads the header and the detail lines expanded into small and big packs, fills in the
 * header's money fields, and stamps each line with the header TID. It then adds each line's count
 * to the matching stock record of the customer's warehouse, saves the header, lines and stock, and
 * queues uploads for the header and the lines. The list getters return null instead of an empty
 * list.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.entity.OrderGoodsDetailEntity_TS44;
import net.fentalio.vsfa.v104v.work.entity.OrderGoodsEntity_MS118;
import net.fentalio.vsfa.v104v.work.entity.RS53_CustomerWarehouseEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;

public class ReserveManager extends WorkBaseStateManager {

    private static final String SP_KEY_DATA = "DATA";
    private static final String SP_KEY_DATA_DETAIL = "DATA_DETAIL";
    private static final String SP_KEY_ORDER_DETAIL = "ORDER_DETAIL";

    public ReserveManager(String TID) {
        super(TID, "ReserveData");
    }

    public ReserveManager() {
        super("ReserveData");
    }

    private static final String SP_KEY_CUSTOMER_ID = "SP_KEY_CUSTOMER_ID";
    private static final String SP_KEY_TOTAL_AMOUNT = "SP_KEY_TOTAL_AMOUNT";

    //订货单Id
    private static final String SP_KEY_ID = "ID";

    //客户 Id
    public String getCustomerID() {
        return getString(SP_KEY_CUSTOMER_ID, "");
    }

    /**
     * A blank id removes the entry instead of storing it.
     */
    public void setCustomerID(String customerId) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerId)) {
            remove(SP_KEY_CUSTOMER_ID).commit();
        } else {
            putString(SP_KEY_CUSTOMER_ID, customerId).commit();
        }
    }

    //头信息
    public OrderGoodsEntity_MS118 getData() {
        // Returns null when nothing is stored or the JSON does not parse to a header.
        String json = getString(SP_KEY_DATA, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return null;
        }
        OrderGoodsEntity_MS118 orderGoodsEntity_ms118 = JsonUtils.fromJson(json, OrderGoodsEntity_MS118.class);
        if (orderGoodsEntity_ms118 == null) {
            return null;
        }
        return orderGoodsEntity_ms118;
    }
    //订货单id
    public String getID(){
        return getString(SP_KEY_ID,null);
    }
    public void setID(String idData){
        putString(SP_KEY_ID, idData).commit();
    }

    //详细信息
    public List<OrderDetailProductEntity> getOrderDetailProductEntityList(){
        // Returns null both when nothing is stored and when the JSON parses to an empty list, so
        // callers only need a null check.
        String json = getString(SP_KEY_ORDER_DETAIL, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return null;
        }
        List<OrderDetailProductEntity> detailList = JsonUtils.fromJson(json,new TypeToken<ArrayList<OrderDetailProductEntity>>(){}.getType());
        if (detailList == null || detailList.isEmpty()) {
            return null;
        }
        return detailList;
    }

    //销量（大包+小包）
    public List<OrderGoodsDetailEntity_TS44> getSmallAndBigList() {
        // Flattens each small-pack line and its big-pack entity into one list, keeping only
        // entries whose count parses above 0; an unparsable count reads as -1 and is dropped.
        // Example: small "3" with big "0" gives one entry, and small "0" with big "2" gives only
        // the big one.
        List<OrderGoodsDetailEntity_TS44> list = getSmallList();
        if (list == null || list.isEmpty()) {
            return list;
        }
        //销量（大包+小包）
        List<OrderGoodsDetailEntity_TS44> listData = new ArrayList<>(list.size());
        for (OrderGoodsDetailEntity_TS44 entity_ts44 : list) {
            if (Utils.obj2int(entity_ts44.getCount(), -1) > 0) {
                //小包
                listData.add(entity_ts44);
            }
            if (entity_ts44.getBigPackEntity() != null
                    && Utils.obj2int(entity_ts44.getBigPackEntity().getCount(), -1) > 0) {
                //大包
                listData.add(entity_ts44.getBigPackEntity());
            }
        }
        return listData;
    }

    //销量（小包）
    public List<OrderGoodsDetailEntity_TS44> getSmallList() {
        String json = getString(SP_KEY_DATA_DETAIL, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return null;
        }
        List<OrderGoodsDetailEntity_TS44> list = JsonUtils.fromJson(json,new TypeToken<ArrayList<OrderGoodsDetailEntity_TS44>>(){}.getType());
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list;
    }

    /**
     * Finds stock by product id + stock status. A missing key creates a new entity with product,
     * batch and status and stores it in the map, so later lines with the same key add onto the
     * same object.
     */
    private StockEntity getStockEntity(Map<String, StockEntity> stockEntityMap, OrderGoodsDetailEntity_TS44 goodsDetailEntity) {
        StockEntity stockEntity = stockEntityMap.get(goodsDetailEntity.getProductID() + goodsDetailEntity.getStockSatus());
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(goodsDetailEntity.getProductID());
            stockEntity.setBatch(goodsDetailEntity.getBatch());
            stockEntity.setStockSatus(goodsDetailEntity.getStockSatus());
            stockEntityMap.put(goodsDetailEntity.getProductID() + goodsDetailEntity.getStockSatus(), stockEntity);
        }
        return stockEntity;
    }

    //总金额
    public String getTotalAmount() {
        String strTotal = getString(SP_KEY_TOTAL_AMOUNT, null);
        return NumberUtils.getPrice(strTotal);
    }

    //设置总金额
    public void setTotalAmount(String totalAmount) {
        // A blank amount removes the entry; otherwise the amount is stored in NumberUtils.getPrice
        // format.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(totalAmount)) {
            remove(SP_KEY_TOTAL_AMOUNT).commit();
        } else {
            putString(SP_KEY_TOTAL_AMOUNT, NumberUtils.getPrice(totalAmount)).commit();
        }
    }

    /*
    保存数据
     */
    @Override
    public Boolean save(Context context, Bundle args) throws Exception {

        // Returns null, not false, when there is no header or no line with a positive count; in
        // that case nothing is written.
        OrderGoodsEntity_MS118 orderGoodsEntity_ms118 = getData();
        if (orderGoodsEntity_ms118 == null) {
            return null;
        }
        //获取销售产品
        List<OrderGoodsDetailEntity_TS44> list = getSmallAndBigList();
        if (list == null || list.isEmpty()) {
            return null;
        }

        // The warehouse comes from the header's customer; it selects the stock to load and is set
        // on every stock entity touched.
        String WarehouseID = RS53_CustomerWarehouseEntity.DAO.getWarehouseID(orderGoodsEntity_ms118.getCustomerID());

        // The total comes from the stored amount, the discount is 0 and the receivable equals the
        // total. Collection status "0" marks the order as not collected.
        orderGoodsEntity_ms118.setTotalSum(NumberUtils.getPrice(getTotalAmount()));
        //折扣
        orderGoodsEntity_ms118.setPrivilege(NumberUtils.getPrice("0"));
        //应收
        orderGoodsEntity_ms118.setReceivable(orderGoodsEntity_ms118.getTotalSum());
        //收款状态，0未收款
        orderGoodsEntity_ms118.setCollectionStauts("0");
        orderGoodsEntity_ms118.setVerification("0.00");
        //获取库存List
        Map<String, StockEntity> stockEntityMap = new StockEntity.Dao(context).getSaleProductStockCount(WarehouseID);
        List<StockEntity> stockEntityList = new ArrayList<StockEntity>(list.size());

        for (OrderGoodsDetailEntity_TS44 orderGoodsDetailEntity_ts44 : list) {
            orderGoodsDetailEntity_ts44.setOrderGoodsID(orderGoodsEntity_ms118.getTID());
            StockEntity stockEntity = getStockEntity(stockEntityMap, orderGoodsDetailEntity_ts44);
            stockEntity.setWarehouseID(WarehouseID);
            stockEntityList.add(stockEntity);
            //库存 = 库存+销量
            stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) + Utils.obj2int(orderGoodsDetailEntity_ts44.getCount(), 0)));
        }
        // Header, lines and stock are saved in that order. Upload tasks under the visit record id
        // from args are then queued for the header by its TID and for the lines keyed on "TID".
        new OrderGoodsEntity_MS118.DAO(context).save(orderGoodsEntity_ms118);
        new OrderGoodsDetailEntity_TS44.DAO(context).save(list);
        new StockEntity.Dao(context).save(stockEntityList);
        SyncTaskManager.createUploadData(getVisitRecordID(args), "MS118_OrderGoods", orderGoodsEntity_ms118.getTID());
        SyncTaskManager.createUploadData(getVisitRecordID(args), "TS44_OrderGoodsDetail", "TID", list);

        return true;
    }

    /**
     * A null or empty list removes both header and detail entries; otherwise both are written as
     * JSON. A single commit applies both changes together.
     */
    public void setDataAndList(OrderGoodsEntity_MS118 data, List<OrderGoodsDetailEntity_TS44> list) {
        if (list == null || list.size() == 0) {
            remove(SP_KEY_DATA);
            remove(SP_KEY_DATA_DETAIL);
        } else {
            putString(SP_KEY_DATA, JsonUtils.toJson(data));
            putString(SP_KEY_DATA_DETAIL, JsonUtils.toJson(list));
        }
        commit();
    }
    /**
     * Same pattern as setDataAndList: an empty or null list removes the entry, otherwise the list
     * is written as JSON, and then one commit follows.
     */
    public void setDatailList(List<OrderDetailProductEntity> detailList){
        if (detailList == null || detailList.size() == 0) {
            remove(SP_KEY_ORDER_DETAIL);
        } else {
            putString(SP_KEY_ORDER_DETAIL, JsonUtils.toJson(detailList));
        }
        commit();
    }
}
