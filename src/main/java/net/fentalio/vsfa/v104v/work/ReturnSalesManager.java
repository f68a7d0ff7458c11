/*
 * Holds an in-progress return-sales form in the base class's state store under the
 * "ReturnSalesData" group, and on save turns it into a return header and detail lines in the
 * database. Screens store the header and the per-product detail list through setNewDataAndList,
 * and the total through setTotalAmount. save reads them back and expands each sub-item's
 * small-unit and big-unit counts into separate detail lines. It then hands the header and lines to
 * two private writers: one adds the counts to vehicle warehouse stock and queues upload records,
 * the other adds by-product returns to the customer's warehouse stock.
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
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.entity.RS53_CustomerWarehouseEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;

public class ReturnSalesManager extends WorkBaseStateManager {
    /**
     * Keys within the state store; DATA and DATA_DETAIL hold Gson JSON of the header and of the
     * detail list, and setNewDataAndList always writes or removes them together.
     */
    private static final String SP_KEY_TOTAL_AMOUNT = "SP_KEY_TOTAL_AMOUNT";
    private static final String SP_KEY_ID = "ID";
    private static final String SP_KEY_DATA = "DATA";
    private static final String SP_KEY_CUSTOMER_ID = "SP_KEY_CUSTOMER_ID";
    private static final String SP_KEY_DATA_DETAIL = "DATA_DETAIL";

    /**
     * Both constructors bind to the "ReturnSalesData" store; this form also passes id on to the
     * base class.
     */
    public ReturnSalesManager(String id) {
        super(id, "ReturnSalesData");
    }

    public ReturnSalesManager() {
        super("ReturnSalesData");
    }

    public String getCustomerID() {
        return getString(SP_KEY_CUSTOMER_ID, "");
    }

    /**
     * A blank or whitespace-only ID removes the key instead of storing it, so getCustomerID then
     * returns its "" default.
     */
    public void setCustomerID(String siteID) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(siteID)) {
            remove(SP_KEY_CUSTOMER_ID).commit();
        } else {
            putString(SP_KEY_CUSTOMER_ID, siteID).commit();
        }
    }

    /**
     * Finds or creates the customer-warehouse stock record for a line, always keyed with status
     * "01" whatever the line's own status is. The key is productID + batch + "01"; with the empty
     * batch that save sets, product "P1" gives "P101". A new entity is put back into the map, so
     * later lines for the same product update the same object.
     */
    private StockEntity getCustomerStockEntity(Map<String, StockEntity> stockHashMap, ReturnSalesEntity_TS10 ts10) {
        StockEntity stockEntity = stockHashMap.get(ts10.getProductID() + ts10.getBatch() + "01");
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(ts10.getProductID());
            stockEntity.setBatch(ts10.getBatch());
            stockEntity.setStockSatus("01");
            stockHashMap.put(ts10.getProductID() + ts10.getBatch() + "01", stockEntity);
        }
        return stockEntity;
    }

    public String getID() {
        return getString(SP_KEY_ID, null);
    }

    public void setID(String id) {
        putString(SP_KEY_ID, id).commit();
    }

    /**
     * Returns null when nothing is stored or when parsing yields null; otherwise each call returns
     * a fresh object, so edits only persist when written back through setNewDataAndList.
     */
    public ReturnSalesEntity_MS32 getMs32() {
        String json = getString(SP_KEY_DATA, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return null;
        }
        ReturnSalesEntity_MS32 ms32 = JsonUtils.fromJson(json, ReturnSalesEntity_MS32.class);
        if (ms32 == null) {
            return null;
        }
        return ms32;
    }

    /**
     * The header is kept only when the list has entries: a null or empty list clears both keys
     * even if ms32 is given. The remove and putString calls are staged, and the single commit at
     * the end writes them together.
     */
    public void setNewDataAndList(ReturnSalesEntity_MS32 ms32, List<OrderDetailProductEntity> list) {
        if (list == null || list.size() == 0) {
            remove(SP_KEY_DATA);
            remove(SP_KEY_DATA_DETAIL);
        } else {
            putString(SP_KEY_DATA, JsonUtils.toJson(ms32));
            putString(SP_KEY_DATA_DETAIL, JsonUtils.toJson(list));
        }
        commit();
    }

    /**
     * The TypeToken makes Gson build OrderDetailProductEntity elements rather than generic maps;
     * an empty parsed list is reported as null, the same as a missing one.
     */
    public List<OrderDetailProductEntity> getNewSmallList() {
        String json = getString(SP_KEY_DATA_DETAIL, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return null;
        }

        List<OrderDetailProductEntity> list = JsonUtils.fromJson(json, new TypeToken<ArrayList<OrderDetailProductEntity>>() {
        }.getType());
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list;
    }

    /**
     * Returns the stored list with each product's sub-items cut down to those with a positive
     * small or big count. Because obj2int defaults to -1, a missing or unparsable count never
     * passes the > 0 test, so that row drops out. A product with null or empty sub-items passes
     * through unchanged. The entities are freshly parsed, so trimming them leaves the stored JSON
     * as it was.
     */
    public List<OrderDetailProductEntity> getReturnSalesList() {
        List<OrderDetailProductEntity> list = getNewSmallList();
        if (list == null || list.isEmpty()) {
            return list;
        }
        List<OrderDetailProductEntity> result = new ArrayList<>(list.size());
        for (OrderDetailProductEntity entity : list) {
            List<OrderUseTypeDetailProduct> subItems = entity.getSubItems();
            if (subItems != null && !subItems.isEmpty()) {
                List<OrderUseTypeDetailProduct> newSubItems = new ArrayList<>();
                for (OrderUseTypeDetailProduct subItem : subItems) {
                    if (Utils.obj2int(subItem.getProductCount(), -1) > 0 || Utils.obj2int(subItem.getBigProductCount(), -1) > 0) {
                        newSubItems.add(subItem);
                    }
                }
                entity.setSubItems(newSubItems);
            }
            result.add(entity);
        }
        return result;
    }

    /**
     * Like getCustomerStockEntity but keyed on the line's own stock status, and used for the
     * vehicle warehouse: product "P1", batch "" and status "S" give key "P1S".
     */
    private StockEntity getStockEntity(Map<String, StockEntity> stockHashMap, ReturnSalesEntity_TS10 ts10) {
        StockEntity stockEntity = stockHashMap.get(ts10.getProductID() + ts10.getBatch() + ts10.getStockSatus());
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(ts10.getProductID());
            stockEntity.setBatch(ts10.getBatch());
            stockEntity.setStockSatus(ts10.getStockSatus());
            stockHashMap.put(ts10.getProductID() + ts10.getBatch() + ts10.getStockSatus(), stockEntity);
        }
        return stockEntity;
    }

    /**
     * The stored total goes through NumberUtils.getPrice both on write and on read, so the header
     * total gets the same formatting whatever string the caller passed.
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
     * Returns null and writes nothing when there is no header, no detail list, or no line to
     * build; returns true after both writers finish. DAO exceptions propagate to the caller.
     */
    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        ReturnSalesEntity_MS32 ms32 = getMs32();
        if (ms32 == null) {
            return null;
        }

        List<ReturnSalesEntity_TS10> ts10List = new ArrayList<>();
        List<OrderDetailProductEntity> list = getReturnSalesList();
        if (list == null || list.isEmpty()) {
            return null;
        }
        // Each sub-item can yield two lines, one for its small unit and one for its big unit. Each
        // line has its own product ID, price, unit and cost, and each is built only when its own
        // count is positive.
        for (OrderDetailProductEntity entity : list) {
            List<OrderUseTypeDetailProduct> subItems = entity.getSubItems();
            if (subItems == null || subItems.isEmpty()) {
                continue;
            }
            for (OrderUseTypeDetailProduct subItem : subItems) {
                //先小后大
                if (Utils.obj2int(subItem.getProductCount(), -1) > 0) {
                    ReturnSalesEntity_TS10 ts10 = new ReturnSalesEntity_TS10();
                    ts10.setTID(RandomUtils.getRrandomUUID());
                    ts10.setIsDelete(false);
                    ts10.setSalesReturnID("");
                    ts10.setBatch("");
                    ts10.setReturnNum("0");
                    // When the use-type key is "02" the price is forced to "0", so that line's
                    // amount comes out as zero.
                    ts10.setReturnPice("02".equals(subItem.getUseTypeKey()) ? "0" : subItem.getProductPrice());
                    ts10.setProductID(subItem.getProductID());
                    ts10.setProductName(subItem.getProductName());
                    ts10.setReturnNum(subItem.getProductCount());
                    ts10.setBarCode(entity.getBarCode());
                    ts10.setUnitName(subItem.getProductUnit());
                    ts10.setReturnTypeKey(subItem.getUseTypeKey());
                    ts10.setSpec(entity.getSpec());
                    ts10.setStockSatus(subItem.getStockSatus());
                    ts10.setCostPrice(subItem.getCostPrice());
                    // The amount is count × price in BigDecimal, with 0.0 for unparsable values:
                    // count "3" at price "2.50" gives 7.50 before getPrice formats it.
                    ts10.setAmount(NumberUtils.getPrice(Utils.obj2BigDecimal(ts10.getReturnNum(), 0.0).multiply(Utils.obj2BigDecimal(ts10.getReturnPice(), 0.0))));
                    ts10List.add(ts10);
                }

                // The same construction for the big unit, using the Big* getters; this line shares
                // barcode, spec, use type and stock status with the small-unit line.
                if (Utils.obj2int(subItem.getBigProductCount(), -1) > 0) {
                    ReturnSalesEntity_TS10 ts10 = new ReturnSalesEntity_TS10();
                    ts10.setTID(RandomUtils.getRrandomUUID());
                    ts10.setIsDelete(false);
                    ts10.setSalesReturnID("");
                    ts10.setReturnNum("0");
                    ts10.setBatch("");
                    ts10.setReturnPice("02".equals(subItem.getUseTypeKey()) ? "0" : subItem.getBigProductPrice());
                    ts10.setProductID(subItem.getBigProductID());
                    ts10.setProductName(subItem.getBigProductName());
                    ts10.setReturnNum(subItem.getBigProductCount());
                    ts10.setBarCode(entity.getBarCode());
                    ts10.setUnitName(subItem.getBigProductUnit());
                    ts10.setReturnTypeKey(subItem.getUseTypeKey());
                    ts10.setSpec(entity.getSpec());
                    ts10.setStockSatus(subItem.getStockSatus());
                    ts10.setCostPrice(subItem.getBigCostPrice());
                    ts10.setAmount(NumberUtils.getPrice(Utils.obj2BigDecimal(ts10.getReturnNum(), 0.0).multiply(Utils.obj2BigDecimal(ts10.getReturnPice(), 0.0))));
                    ts10List.add(ts10);
                }
            }
        }

        // getReturnSalesList keeps only sub-items whose small or big count passes the same > 0
        // test used above, so this list is empty only when no product had any sub-items.
        if (ts10List.isEmpty()) {
            return null;
        }
        // The header total comes from the stored total amount, not from summing the line amounts,
        // so the two agree only if the caller keeps setTotalAmount in step with the list.
        ms32.setTotalSum(NumberUtils.getPrice(getTotalAmount()));
        ms32.setCollectionStauts("0");
        ms32.setVerification("0.00");

        // The order matters: saveMS32AndTS10List stamps the header's warehouse ID and each line's
        // SalesReturnID before saving them, and both writers then work on the same ms32 and lines.
        saveMS32AndTS10List(context, getVisitRecordID(bundle), ms32, ts10List);
        saveMS118AndTS44List(context, getVisitRecordID(bundle), ms32, ts10List);
        return true;
    }

    /**
     * Adds by-product lines to the customer's warehouse stock. The step is skipped when the
     * header's return type is "01". Otherwise only lines whose return type equals
     * ReturnSalesType_02_AsProduct count, always into the status "01" record. Counts build up on
     * the shared map entry: an existing 10 plus a return of 3 stores 13. visitID is not used here.
     */
    private void saveMS118AndTS44List(Context context, String visitID, ReturnSalesEntity_MS32 ms32, List<ReturnSalesEntity_TS10> list) throws Exception {
        if ("01".equals(ms32.getReturnTypeKey()))
            return;
        String customerWarehouseID = RS53_CustomerWarehouseEntity.DAO.getWarehouseID(ms32.getCustomerID());
        Map<String, StockEntity> stockHashMap = new StockEntity.Dao(context).getSaleProductStockCount(customerWarehouseID);
        List<StockEntity> stockEntityList = new ArrayList<>(list.size());
        for (ReturnSalesEntity_TS10 ts : list) {
            if (ReturnSalesType.ReturnSalesType_02_AsProduct.equals(ts.getReturnTypeKey())) {
                StockEntity stockEntity = getCustomerStockEntity(stockHashMap, ts);
                stockEntity.setWarehouseID(customerWarehouseID);
                stockEntityList.add(stockEntity);
                stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) + Utils.obj2int(ts.getReturnNum(), 0)));
            }
        }
        new StockEntity.Dao(context).save(stockEntityList);
    }

    /**
     * Adds every line's count to vehicle warehouse stock, then saves the header, the lines and the
     * stock. The warehouse ID comes from VSfaConfig and is stamped on the header, and each line
     * takes the header's TID as its SalesReturnID. When several lines map to one stock key, the
     * contains check lists that entity once while its count sums all of them.
     */
    private void saveMS32AndTS10List(Context context, String visitID, ReturnSalesEntity_MS32 ms32, List<ReturnSalesEntity_TS10> list) throws Exception {
        String stockID = VSfaConfig.getVehicleWarehouseID(VSfaApplication.getInstance());
        Map<String, StockEntity> stockHashMap = new StockEntity.Dao(context).getSaleProductStockCount(stockID);
        ms32.setWarehouseID(stockID);

        List<StockEntity> stockEntityList = new ArrayList<>(list.size());
        for (ReturnSalesEntity_TS10 ts10 : list) {
            ts10.setSalesReturnID(ms32.getTID());
            StockEntity stockEntity = getStockEntity(stockHashMap, ts10);
            if (!stockEntityList.contains(stockEntity)) {
                stockEntityList.add(stockEntity);
            }
            stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) + Utils.obj2int(ts10.getReturnNum(), 0)));
        }

        new ReturnSalesEntity_MS32.DAO(context).save(ms32);
        new ReturnSalesEntity_TS10.DAO(context).sortSave(list);
        new StockEntity.Dao(context).save(stockEntityList);
        // Queues two upload records for sync: the header by its TID, and the detail lines keyed by
        // their TID field.
        SyncTaskManager.createUploadData(context, visitID, "MS32_SalesReturn", ms32.getTID());
        SyncTaskManager.createUploadData(context, visitID, "TS10_SalesReturnDetail", "TID", list);
    }
}
