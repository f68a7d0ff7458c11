/*
 * Holds the in-progress sale step of a customer visit in a key-value store: customer, visit, order
 * type, remark, total, error list, and two JSON lists of sold and returned-goods products. On save
 * it turns these into database records. It first loads vehicle-warehouse stock keyed by product ID
 * plus stock status. It then writes the returned-goods order and its detail rows against the
 * customer's warehouse stock, and then one sale note covering both the sold and returned lists
 * against the vehicle stock. Each writer skips zero-count rows, lowers stock by the row counts,
 * saves, and queues upload records under the visit record ID.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.entity.MS06_Product_Entity;
import net.fentalio.vsfa.v104v.work.entity.OrderGoodsDetailEntity_TS44;
import net.fentalio.vsfa.v104v.work.entity.OrderGoodsEntity_MS118;
import net.fentalio.vsfa.v104v.work.entity.RS53_CustomerWarehouseEntity;
import net.fentalio.vsfa.v104v.work.entity.SaleNoteDetailEntity_TS09;
import net.fentalio.vsfa.v104v.work.entity.SaleNoteEntity_MS31;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

/**
 * Both constructors pass "SellData" to the base class; one also passes a fragment tag.
 */
public class SellManager extends WorkBaseStateManager{
    private static final String SP_KEY_CUSTOMER_ID = "SP_KEY_CUSTOMER_ID";
    private static final String SP_KEY_CUSTOMER_NAME = "SP_KEY_CUSTOMER_NAME";
    private static final String SP_KEY_VISIT_ID = "SP_KEY_VISIT_ID";

    /**
     * Key for the JSON list of sold products read by getSaleDataAndDetail; the keys below hold the
     * error list, the returned-goods list and the formatted total.
     */
    private static final String SP_KEY_SELL_DATA_DETAIL = "销售商品数据";

    private static final String SP_KEY_ERROR_LIST = "错误信息";
    private static final String SP_KEY_AlSO_DATA_DETAIL = "还货商品数据";
    private static final String SP_KEY_TOTAL = "今日销售总金额";
    private static final String SP_KEY_REMARK = "Remark";

    public SellManager(String fragmentTag) {
        super(fragmentTag, "SellData");
    }

    public SellManager() {
        super("SellData");
    }

    @Override
    public List<String> check(Context context,Bundle savedInstanceState) {
        return getErrorList();
    }

    /**
     * Deserializes the returned-goods list; a missing or blank value yields an empty mutable list,
     * not null, so callers can test isEmpty directly.
     */
    public List<OrderDetailProductEntity> getAlsoDataAndDetail() {
        List<OrderDetailProductEntity> result = new LinkedList<>();
        String alsoDataAndDetail = getString(SP_KEY_AlSO_DATA_DETAIL, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(alsoDataAndDetail)) return result;
        result.addAll((List<OrderDetailProductEntity>) JsonUtils.fromJson(alsoDataAndDetail, new TypeToken<ArrayList<OrderDetailProductEntity>>() {
        }.getType()));
        return result;
    }

    /**
     * Null or empty input removes the key, so a later read gives an empty list; commit runs in
     * both branches.
     */
    public void setAlsoDataAndDetail(List<OrderDetailProductEntity> value) {
        if (value == null || value.isEmpty()) {
            remove(SP_KEY_AlSO_DATA_DETAIL);
        } else {
            putString(SP_KEY_AlSO_DATA_DETAIL, JsonUtils.toJson(value));
        }
        commit();
    }

    public String getCustomerID() {
        return getString(SP_KEY_CUSTOMER_ID, "");
    }

    public void setCustomerID(String customerID) {
        // Blank IDs delete the key instead of storing whitespace, so getCustomerID then returns
        // the empty default.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerID)) {
            remove(SP_KEY_CUSTOMER_ID).commit();
        } else {
            putString(SP_KEY_CUSTOMER_ID, customerID).commit();
        }
    }

    public String getCustomerName() {
        return getString(SP_KEY_CUSTOMER_NAME, "");
    }

    public void setCustomerName(String customerName) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerName)) {
            remove(SP_KEY_CUSTOMER_NAME).commit();
        } else {
            putString(SP_KEY_CUSTOMER_NAME, customerName).commit();
        }
    }

    /**
     * Returns null, not an empty list, when nothing is stored, the text is blank or the parsed
     * list is empty.
     */
    public List<String> getErrorList() {
        String errorList = getString(SP_KEY_ERROR_LIST, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(errorList)) return null;
        List<String> l = (List<String>) JsonUtils.fromJson(errorList, new TypeToken<ArrayList<String>>() {
        }.getType());
        return l == null || l.isEmpty() ? null : l;
    }

    public void setErrorList(List<String> errorList) {
        if (errorList == null || errorList.size() == 0) {
            remove(SP_KEY_ERROR_LIST).commit();
        } else {
            putString(SP_KEY_ERROR_LIST, JsonUtils.toJson(errorList)).commit();
        }

    }

    /**
     * Defaults to "01" when no order type is stored; setOrderType with blank input removes the
     * key, so reads fall back to "01" again.
     */
    @NonNull
    public String getOrderType() {
        return getString("OrderType", "01");
    }

    public void setOrderType(@Nullable String value) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            remove("OrderType");
        } else {
            putString("OrderType", value);
        }
        commit();
    }

    public String getRemark() {
        return getString(SP_KEY_REMARK, "");
    }

    public void setRemark(String remark) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(remark)) {
            remove(SP_KEY_REMARK);
        } else {
            putString(SP_KEY_REMARK, remark);
        }
        commit();
    }

    /**
     * Same read as the returned-goods list: a blank or missing value gives an empty mutable list.
     */
    public List<OrderDetailProductEntity> getSaleDataAndDetail() {
        List<OrderDetailProductEntity> result = new LinkedList<>();
        String sellDataAndDetail = getString(SP_KEY_SELL_DATA_DETAIL, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(sellDataAndDetail)) return result;
        result.addAll((List<OrderDetailProductEntity>) JsonUtils.fromJson(sellDataAndDetail, new TypeToken<ArrayList<OrderDetailProductEntity>>() {
        }.getType()));
        return result;
    }

    public void setSaleDataAndDetail(List<OrderDetailProductEntity> value) {
        if (value == null || value.isEmpty()) {
            remove(SP_KEY_SELL_DATA_DETAIL);
        } else {
            putString(SP_KEY_SELL_DATA_DETAIL, JsonUtils.toJson(value));
        }
        commit();
    }

    /**
     * Looks up the stock record for a row by concatenating product ID and stock status, e.g. "P1"
     * + "01" gives "P101". If it is absent, a new entity is built from the row and put into the
     * map, so later rows with the same pair reuse and keep lowering that same object. Batch is
     * copied only when the entity is created.
     */
    private StockEntity getStockEntity(Map<String, StockEntity> map, OrderGoodsDetailEntity_TS44 ms44) {
        String key = ms44.getProductID() + ms44.getStockSatus();
        StockEntity stockEntity = map.get(key);
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(ms44.getProductID());
            stockEntity.setBatch(ms44.getBatch());
            stockEntity.setStockSatus(ms44.getStockSatus());
            map.put(key, stockEntity);
        }
        return stockEntity;
    }

    /**
     * Same lookup for sale note detail rows, used against the vehicle stock map passed into
     * saveMS31AndTS09.
     */
    private StockEntity getStockEntity(Map<String, StockEntity> map, SaleNoteDetailEntity_TS09 ms09) {
        String key = ms09.getProductID() + ms09.getStockSatus();
        StockEntity stockEntity = map.get(key);
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(ms09.getProductID());
            stockEntity.setBatch(ms09.getBatch());
            stockEntity.setStockSatus(ms09.getStockSatus());
            map.put(key, stockEntity);
        }
        return stockEntity;
    }


    public String getTotalAmount() {
        // The stored value goes through NumberUtils.getPrice even when the key is absent, in which
        // case null is passed.
        return NumberUtils.getPrice(getString(SP_KEY_TOTAL, null));
    }

    public void setTotalAmount(String value) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            remove(SP_KEY_TOTAL);
        } else {
            // Non-blank input is stored in the form NumberUtils.getPrice returns, not as typed.
            putString(SP_KEY_TOTAL, NumberUtils.getPrice(value));
        }
        commit();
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

    @Override
    public Boolean save(Context context,Bundle savedInstanceState) throws Exception {
        // Order matters. The vehicle stock map is loaded once and handed to saveUnpackData before
        // the sale note writer lowers counts in that same map. The returned-goods writer runs
        // first with its own customer-warehouse map. An exception from either writer aborts the
        // rest.
        String vehicleWarehouseID = VSfaConfig.getVehicleWarehouseID(VSfaApplication.getInstance());
        StockEntity.Dao dao = new StockEntity.Dao(context);
        Map<String, StockEntity> stockMap = dao.getSaleProductStockCount(vehicleWarehouseID);
        StockOperationPresentation.getInstance().saveUnpackData(stockMap);
        saveMS118AndTS44List(context,getVisitRecordID(savedInstanceState));
        saveMS31AndTS09(context,getVisitRecordID(savedInstanceState), stockMap);
        return true;
    }

    /**
     * Builds a returned-goods order with use type "07" and a zero total; it returns without
     * writing anything if the list is empty or every count is zero.
     */
    private void saveMS118AndTS44List(Context context,String visitRecordID) throws Exception {
        List<OrderDetailProductEntity> orderList = getAlsoDataAndDetail();
        if (orderList.isEmpty()) return;
        OrderGoodsEntity_MS118 ms118 = OrderGoodsEntity_MS118.getEntity();
        ms118.setUseTypeKey("07");
        ms118.setCustomerID(getCustomerID());
        ms118.setCustomerName(getCustomerName());
        ms118.setVisitID(getVisitID());
        ms118.setTotalSum("0.00");
        ms118.setVehicleID(VSfaConfig.getVehicleID(VSfaApplication.getInstance()));

        List<OrderGoodsDetailEntity_TS44> ms31List = new LinkedList<>();
        for (OrderDetailProductEntity temp : orderList) {
            for (OrderUseTypeDetailProduct temp2 : temp.getSubItems()) {
                // Each sub item can yield two detail rows, one for the small unit and one for the
                // big-unit product; counts that parse to 0 or fail to parse (obj2int default 0)
                // are skipped.
                int productCount = Utils.obj2int(temp2.getProductCount(), 0);
                if (productCount != 0) {
                    OrderGoodsDetailEntity_TS44 ms44 = OrderGoodsDetailEntity_TS44.getEntity();
                    ms44.setProductName(temp.getProductName());
                    ms44.setProductID(temp.getProductID());
                    ms44.setUnit(temp2.getProductUnit());
                    ms44.setUseTypeKey(temp2.getUseTypeKey());
                    ms44.setStockSatus(temp2.getStockSatus());
                    ms44.setBatch("");
                    ms44.setCount(NumberUtils.getInt(productCount));
                    ms44.setPrice(NumberUtils.getPrice(temp2.getProductPrice()));
                    ms31List.add(ms44);
                }
                int bigProductCount = Utils.obj2int(temp2.getBigProductCount(), 0);
                if (bigProductCount != 0) {
                    OrderGoodsDetailEntity_TS44 ms44 = OrderGoodsDetailEntity_TS44.getEntity();
                    ms44.setOrderGoodsID(ms118.getTID());
                    ms44.setProductName(temp.getBigProductName());
                    ms44.setProductID(temp.getBigProductID());
                    ms44.setUnit(temp2.getBigProductUnit());
                    ms44.setUseTypeKey(temp2.getUseTypeKey());
                    ms44.setStockSatus(temp2.getStockSatus());
                    ms44.setBatch("");
                    ms44.setCount(NumberUtils.getInt(bigProductCount));
                    ms44.setPrice(NumberUtils.getPrice(temp2.getBigProductPrice()));
                    ms31List.add(ms44);
                }
            }
        }

        // Nothing is saved when no row had a nonzero count.
        if (ms31List.isEmpty()) return;

        // Stock for these rows comes from the customer's own warehouse, not the vehicle's.
        String warehouseID = RS53_CustomerWarehouseEntity.DAO.getWarehouseID(ms118.getCustomerID());
        StockEntity.Dao dao = new StockEntity.Dao(context);
        Map<String, StockEntity> stockMap = dao.getSaleProductStockCount(warehouseID);
        ArrayList<StockEntity> addSaveStockList = new ArrayList<>();
        for (OrderGoodsDetailEntity_TS44 temp : ms31List) {
            // Every row gets the order ID here, including small-unit rows that were not linked
            // inside the loop above.
            temp.setOrderGoodsID(ms118.getTID());
            StockEntity stockEntity = getStockEntity(stockMap, temp);
            stockEntity.setWarehouseID(warehouseID);
            addSaveStockList.add(stockEntity);
            // The count is lowered by the row count: stock 10 and a row of 3 leaves 7. A stock
            // count that does not parse counts as 0, so 3 returned then ends at -3.
            stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) - Utils.obj2int(temp.getCount(), 0)));
        }

        // Header, detail rows and stock are saved before the upload records are queued; the
        // details are queued by their TID field.
        new OrderGoodsEntity_MS118.DAO(context).save(ms118);
        new OrderGoodsDetailEntity_TS44.DAO(context).save(ms31List);
        new StockEntity.Dao(context).save(addSaveStockList);

        SyncTaskManager.createUploadData(visitRecordID, "MS118_OrderGoods", ms118.getTID());
        SyncTaskManager.createUploadData(visitRecordID, "TS44_OrderGoodsDetail", "TID", ms31List);
    }

    /**
     * Writes one sale note covering both sold and returned products, building each row through the
     * SaleNoteDetailEntity_TS09 factories and summing their amounts into the total. The passed
     * vehicle stock map is lowered in place.
     */
    private void saveMS31AndTS09(Context context,String visitRecordID, Map<String, StockEntity> stockMap) throws Exception {
        List<OrderDetailProductEntity> orderList = new LinkedList<>();
        orderList.addAll(getSaleDataAndDetail());
        orderList.addAll(getAlsoDataAndDetail());
        if (orderList.isEmpty()) return;
        SaleNoteEntity_MS31 ms31 = SaleNoteEntity_MS31.newEntity4Sell();
        ms31.setVisit(getVisitID());
        ms31.setCustomer(getCustomerID());
        ms31.setCustomerName(getCustomerName());
        ms31.setWarehouseID(VSfaConfig.getVehicleWarehouseID(VSfaApplication.getInstance()));
        ms31.setVechileID(VSfaConfig.getVehicleID(VSfaApplication.getInstance()));

        // Sales account and person are copied from values the new entity already carries.
        ms31.setSalesAccountID(ms31.getAccountID());
        ms31.setSalesPersonName(ms31.getPersonName());

        ms31.setOrderType(getOrderType());
        ms31.setRemark(getRemark());
        List<SaleNoteDetailEntity_TS09> ms09List = new LinkedList<>();
        MS06_Product_Entity.Dao productDao = new MS06_Product_Entity.Dao(mContext);
        // All products are loaded once into a map and passed to each detail factory rather than
        // queried per row.
        Map<String, MS06_Product_Entity> productMap = productDao.getAllProductMap();
        BigDecimal totalSum = new BigDecimal(0);
        for (OrderDetailProductEntity temp : orderList) {
            // index restarts at 0 for each product and grows only when a row is emitted. For
            // example, a sub item with small count 2 and big count 1 yields indices 0 and 1, and
            // the next sub item continues at 2.
            int index = 0;
            for (OrderUseTypeDetailProduct temp2 : temp.getSubItems()) {
                int productCount = Utils.obj2int(temp2.getProductCount(), 0);
                if (productCount != 0) {
                    SaleNoteDetailEntity_TS09 ms09 = SaleNoteDetailEntity_TS09.newEntity(ms31.getTID(), productMap, temp2, productCount, index);
                    ms09List.add(ms09);
                    // Amounts that do not parse add 0.00; BigDecimal keeps the sum exact, e.g.
                    // 12.50 + 7.50 = 20.00.
                    totalSum = totalSum.add(Utils.obj2BigDecimal(ms09.getAmount(), 0.00d));
                    index++;
                }
                int bigProductCount = Utils.obj2int(temp2.getBigProductCount(), 0);
                if (bigProductCount != 0) {
                    SaleNoteDetailEntity_TS09 ms09 = SaleNoteDetailEntity_TS09.newEntity_Big(ms31.getTID(), productMap, temp2, bigProductCount, index);
                    ms09List.add(ms09);
                    totalSum = totalSum.add(Utils.obj2BigDecimal(ms09.getAmount(), 0.00d));
                    index++;
                }
            }
        }
        // The header is not saved if all counts were zero.
        if (ms09List.isEmpty()) return;
        ms31.setTotalSum(NumberUtils.getPrice(totalSum));
        // Privilege is "0", and receivable is set to the same formatted total as TotalSum.
        ms31.setPrivilege("0");
        ms31.setReceivable(NumberUtils.getPrice(totalSum));
        ms31.setCollectionStauts("0");
        ms31.setVerification("0.00");
        new SaleNoteEntity_MS31.DAO(context).save(ms31);

        SyncTaskManager.createUploadData(visitRecordID, "MS31_SaleNote", ms31.getTID());

        SaleNoteDetailEntity_TS09.DAO dao = new SaleNoteDetailEntity_TS09.DAO(context);
        // Detail rows go through sortSave rather than a plain save.
        dao.sortSave(ms09List);
        SyncTaskManager.createUploadData(visitRecordID, "TS09_SaleNoteDetail", "TID", ms09List);

        ArrayList<StockEntity> addSaveStockList = new ArrayList<>(ms09List.size());
        for (SaleNoteDetailEntity_TS09 temp : ms09List) {
            StockEntity stockEntity = getStockEntity(stockMap, temp);
            // Stock rows here always take the vehicle warehouse ID, matching the map loaded in
            // save.
            stockEntity.setWarehouseID(VSfaConfig.getVehicleWarehouseID(VSfaApplication.getInstance()));
            // A product/status pair returns the same map object each time, so contains keeps it
            // listed once while every row still subtracts its own count.
            if (!addSaveStockList.contains(stockEntity)) {
                addSaveStockList.add(stockEntity);
            }
            stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) - Utils.obj2int(temp.getCount(), 0)));
        }

        // All touched vehicle stock entries are saved in one call, after every row has been
        // subtracted.
        new StockEntity.Dao(context).save(addSaveStockList);
    }
}
