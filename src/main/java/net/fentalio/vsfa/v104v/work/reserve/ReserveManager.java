/*
 * Keeps a reserve order in a per-visit state store under the name "ReserveData". The stored parts
 * are a header and its detail lines as JSON, plus an order-detail product list, a customer ID, an
 * ID and a total amount. save reads the header and details back and sets the amount fields from
 * the stored total. It then adds each line's count to the stock rows of the customer's warehouse,
 * saves header, details and stock, and queues header and details for upload. setDataAndList must
 * have stored a header and a non-empty detail list first, or save returns null and writes nothing.
 */
package net.fentalio.vsfa.v104v.work.reserve;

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
import net.fentalio.vsfa.v031v.worktemplate.entity.RS53_CustomerWarehouseEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;

public class ReserveManager extends WorkBaseStateManager {
    private static final String SP_KEY_CUSTOMER_ID = "SP_KEY_CUSTOMER_ID";
    private static final String SP_KEY_DATA = "DATA";
    private static final String SP_KEY_ID = "ID";
    private static final String SP_KEY_DATA_DETAIL = "DATA_DETAIL";
    private static final String SP_KEY_ORDER_DETAIL = "ORDER_DETAIL";
    private static final String SP_KEY_TOTAL_AMOUNT = "SP_KEY_TOTAL_AMOUNT";
    public ReserveManager(String visitRecordID) {
        super(visitRecordID, "ReserveData");
    }
    public ReserveManager() {
        super("ReserveData");
    }

    public String getCustomerID() {
        return getString(SP_KEY_CUSTOMER_ID, "");
    }

    public void setCustomerID(String customerID) {
        // A blank or whitespace-only ID removes the key, so getCustomerID then falls back to ""
        // instead of returning the blank value.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerID)) remove(SP_KEY_CUSTOMER_ID).commit();
        else putString(SP_KEY_CUSTOMER_ID, customerID).commit();
    }

    public MS118_OrderGoodsEntity getData() {
        // The null default makes a missing key take the early null return below.
        String json = getString(SP_KEY_DATA, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) return null;
        MS118_OrderGoodsEntity data = JsonUtils.fromJson(json, MS118_OrderGoodsEntity.class);
        if (data==null) return null;
        return data;
    }

    public String getID(){
        return getString(SP_KEY_ID,null);
    }

    public void setID(String id){
        putString(SP_KEY_ID,id).commit();
    }

    public List<OrderDetailProductEntity> getOrderDetailProductEntityList() {
        String json = getString(SP_KEY_ORDER_DETAIL, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) return null;
        List<OrderDetailProductEntity> list = JsonUtils.fromJson(json, new TypeToken<ArrayList<OrderDetailProductEntity>>() {
        }.getType());
        // An empty parsed list is turned into null, so a stored "[]" reads the same as no entry at
        // all.
        if (list == null || list.isEmpty()) return null;
        return list;
    }

    /**
     * Small-unit entries with a positive count, each followed by its big-pack entry when that has a positive count.
     */
    public List<TS44_OrderGoodsDetailEntity> getSmallAndBigList() {
        List<TS44_OrderGoodsDetailEntity> smallList = getSmallList();
        // Returns the null from getSmallList unchanged when nothing is stored.
        if (smallList == null || smallList.isEmpty()) return smallList;
        List<TS44_OrderGoodsDetailEntity> detailEntities = new ArrayList<>(smallList.size());
        for (TS44_OrderGoodsDetailEntity item : smallList) {
            // The -1 default means a missing or unparsable count is treated as not positive, and
            // the small-unit entry is skipped.
            if (Utils.obj2int(item.getCount(), -1) > 0) {
                detailEntities.add(item);
            }
            // The big-pack check does not depend on the small-unit check. With small count "0" and
            // big count "2", only the big-pack entry is added.
            if (item.getBigPackEntity() != null && Utils.obj2int(item.getBigPackEntity().getCount(), -1) > 0) {
                detailEntities.add(item.getBigPackEntity());
            }
        }
        return detailEntities;
    }

    public List<TS44_OrderGoodsDetailEntity> getSmallList() {
        String json = getString(SP_KEY_DATA_DETAIL, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) return null;
        List<TS44_OrderGoodsDetailEntity> list = JsonUtils.fromJson(json, new TypeToken<ArrayList<TS44_OrderGoodsDetailEntity>>() {
        }.getType());
        if (list == null || list.isEmpty()) return null;
        return list;
    }

    /**
     * Stock rows are keyed by product ID concatenated with stock status, e.g. "P1" + "01" gives
     * "P101". A miss creates a row, with the batch taken from the line, and caches it, so later
     * lines with the same product and status add to that same object.
     */
    private StockEntity getStockEntity(Map<String, StockEntity> map, TS44_OrderGoodsDetailEntity productEntity) {
        StockEntity stockEntity = map.get(productEntity.getProductID() + productEntity.getStockSatus());
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(productEntity.getProductID());
            stockEntity.setBatch(productEntity.getBatch());
            stockEntity.setStockSatus(productEntity.getStockSatus());
            map.put(productEntity.getProductID() + productEntity.getStockSatus(), stockEntity);
        }
        return stockEntity;
    }

    public String getTotalAmount() {
        return NumberUtils.getPrice(getString(SP_KEY_TOTAL_AMOUNT, null));
    }

    /**
     * The argument is the amount to store. Blank input removes the key; anything else is
     * normalized by NumberUtils.getPrice before it is stored.
     */
    public void setTotalAmount(String customerID) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerID)) remove(SP_KEY_TOTAL_AMOUNT).commit();
        else putString(SP_KEY_TOTAL_AMOUNT, NumberUtils.getPrice(customerID)).commit();
    }

    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        MS118_OrderGoodsEntity orderGoodsEntity = this.getData();
        // Null, not false, signals that there is no stored header.
        if (orderGoodsEntity == null) return null;
        List<TS44_OrderGoodsDetailEntity> detailList = this.getSmallAndBigList();
        if (detailList == null || detailList.isEmpty()) return null;
        // The warehouse comes from the stored header's customer ID and is used both to load stock
        // and to stamp each stock row.
        String warehouseID = RS53_CustomerWarehouseEntity.DAO.getWarehouseID(orderGoodsEntity.getCustomerID());//客户仓库
        orderGoodsEntity.setTotalSum(NumberUtils.getPrice(getTotalAmount()));
        orderGoodsEntity.setPrivilege(NumberUtils.getPrice("0"));
        // Privilege is set to zero, so receivable equals the total: a stored total of 50 gives
        // receivable 50.
        orderGoodsEntity.setReceivable(orderGoodsEntity.getTotalSum());
        orderGoodsEntity.setCollectionStauts("0");//未收款
        orderGoodsEntity.setVerification("0.00");
        StockEntity.Dao stockDao = new StockEntity.Dao(context);
        Map<String, StockEntity> pidStatusAndEntityMap = stockDao.getPidStatusAndEntityMap(warehouseID);
        ArrayList<StockEntity> stockEntityList = new ArrayList<>(detailList.size());
        for (TS44_OrderGoodsDetailEntity item : detailList) {
            // Links each line to the header's TID before the lines are saved and queued.
            item.setOrderGoodsID(orderGoodsEntity.getTID());
            StockEntity stockEntity = getStockEntity(pidStatusAndEntityMap, item);
            stockEntity.setWarehouseID(warehouseID);
            // The same StockEntity is added once per line that maps to it. Its count keeps
            // accumulating: existing 10 plus lines of 3 and 2 ends at 15.
            stockEntityList.add(stockEntity);
            // Missing or unparsable counts count as 0 on either side of the sum.
            stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) + Utils.obj2int(item.getCount(), 0)));
        }
        // Header, details and stock are written only after every line has been processed. The two
        // upload entries use the visit record ID from the bundle, and the details are keyed by
        // their "TID" field.
        new MS118_OrderGoodsEntity.DAO(context).save(orderGoodsEntity);
        new TS44_OrderGoodsDetailEntity.DAO(context).save(detailList);
        new StockEntity.Dao(context).save(stockEntityList);

        SyncTaskManager.createUploadData(this.getVisitRecordID(bundle), "MS118_OrderGoods", orderGoodsEntity.getTID());
        SyncTaskManager.createUploadData(this.getVisitRecordID(bundle), "TS44_OrderGoodsDetail", "TID", detailList);

        return true;
    }

    public void setDataAndList(MS118_OrderGoodsEntity entity, List<TS44_OrderGoodsDetailEntity> list) {
        // An empty or null list clears both the header and the details, even when entity is
        // non-null. Otherwise both are written together, and a single commit follows either
        // branch.
        if (list == null || list.size() == 0) {
            remove(SP_KEY_DATA);
            remove(SP_KEY_DATA_DETAIL);
        } else {
            putString(SP_KEY_DATA, JsonUtils.toJson(entity));
            putString(SP_KEY_DATA_DETAIL, JsonUtils.toJson(list));
        }
        commit();
    }

    /**
     * An empty or null list removes the key instead of storing "[]". Either branch ends with the
     * one commit below.
     */
    public void setDatailList(List<OrderDetailProductEntity> list) {
        if (list == null || list.size() == 0) {
            remove(SP_KEY_ORDER_DETAIL);
        } else {
            putString(SP_KEY_ORDER_DETAIL, JsonUtils.toJson(list));
        }
        commit();
    }
}
