/*
 * Keeps the in-progress sales return for a visit in a key-value store named "ReturnSalesData": the
 * header, the product list, the customer, the total and a flag. On save, it turns that data into
 * persisted records. save reads the stored header and product list and expands each product's sub
 * items into one return detail row per unit with a positive count. It then writes the header, the
 * rows, vehicle warehouse stock increases and upload tasks, and finally adds type "02" rows to the
 * customer's warehouse stock. Callers store data first through setNewDataAndList and
 * setTotalAmount; without a header or any positive count, save returns null and writes nothing.
 */
package net.fentalio.vsfa.v104v.work.return_sales;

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
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.RS53_CustomerWarehouseEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;

public class ReturnSalesManager extends WorkBaseStateManager {

    /**
     * DATA holds the header as JSON and DATA_DETAIL holds the product list as JSON;
     * setNewDataAndList writes or clears both together.
     */
    private static final String SP_KEY_CUSTOMER_ID = "SP_KEY_CUSTOMER_ID";
    private static final String SP_KEY_DATA = "DATA";
    private static final String SP_KEY_DATA_DETAIL = "DATA_DETAIL";
    private static final String SP_KEY_ID = "ID";
    private static final String SP_KEY_TOTAL_AMOUNT = "SP_KEY_TOTAL_AMOUNT";

    public ReturnSalesManager(String visitNumber) {
        super(visitNumber, "ReturnSalesData");
    }

    public ReturnSalesManager() {
        super("ReturnSalesData");
    }

    /**
     * 获取客户ID
     *
     * @return 客户ID
     */
    public String getCustomerID(){
        // Returns an empty string, not null, when no customer has been set or the customer was
        // cleared.
        return getString(SP_KEY_CUSTOMER_ID,"");
    }

    public void setCustomerID(String value){
        // Blank or whitespace-only input deletes the key instead of storing it, so getCustomerID
        // then yields the empty string.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            remove(SP_KEY_CUSTOMER_ID).commit();
        } else {
            putString(SP_KEY_CUSTOMER_ID,value).commit();
        }
    }

    /**
     * Finds or creates the customer-warehouse stock row for a detail, always under stock status
     * "01" whatever the detail's own status is. A new row is put into the map, so later details
     * with the same product and batch add to the same object. For example, product P1 with an
     * empty batch uses the key "P1" + "" + "01" = "P101".
     */
    private StockEntity getCustomerStockEntity(Map<String, StockEntity> map, TS10_SalesReturnDetailEntity tsa){
        //Key = 产品ID + 批次号 + 库存状态
        StockEntity stockEntity = map.get(tsa.getProductID() + tsa.getBatch() + "01");
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(tsa.getProductID());
            stockEntity.setBatch(tsa.getBatch());
            stockEntity.setStockSatus("01");
            map.put(tsa.getProductID() + tsa.getBatch() + "01", stockEntity);
        }
        return stockEntity;
    }

    /**
     * 获取当前正在进行的退货单ID
     *
     * @return 退货单ID
     */
    public String getID() {
        // Returns null when no return order ID has been stored.
        return getString(SP_KEY_ID, null);
    }

    public void setID(String value) {
        putString(SP_KEY_ID, value).commit();
    }

    /**
     * @return 退货单，没有数据时返回null。另外注意，此方法返回的是对象拷贝，对原对象更改不会更改原文！
     */
    public MS32_SalesReturnEntity getMs32() {
        // Each call parses the stored JSON anew, so the caller gets a fresh object, and changes to
        // it are kept only once they are passed back through setNewDataAndList.
        String json = getString(SP_KEY_DATA, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return null;
        }
        MS32_SalesReturnEntity entity = JsonUtils.fromJson(json, MS32_SalesReturnEntity.class);
        if (entity == null) {
            return null;
        }
        return entity;
    }

    public List<OrderDetailProductEntity> getNewSmallList(){
        String json = getString(SP_KEY_DATA_DETAIL, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return null;
        }
        // A missing or blank value, a null parse result and an empty list all come back as null,
        // never as an empty list.
        List<OrderDetailProductEntity> dataList = JsonUtils.fromJson(json, new TypeToken<ArrayList<OrderDetailProductEntity>>() {}.getType());
        if (dataList == null || dataList.isEmpty()) {
            return null;
        }
        return dataList;
    }

    /**
     * Returns the stored list with each parent's sub items narrowed to those with a positive small
     * or large count. A count that cannot be read as an int becomes -1 and so is dropped. Parents
     * with no sub items stay in the list unchanged, and the filtering works on freshly parsed
     * objects, so the stored JSON is untouched.
     */
    public List<OrderDetailProductEntity> getReturnSalesList(){
        List<OrderDetailProductEntity> smallLarge = getNewSmallList();
        if (smallLarge == null || smallLarge.isEmpty()) { return smallLarge; }
        List<OrderDetailProductEntity> newOrderProductList = new ArrayList<>(smallLarge.size());
        for (OrderDetailProductEntity parent : smallLarge) {
            List<OrderUseTypeDetailProduct> child = parent.getSubItems();
            if (child != null && !child.isEmpty()) {
                List<OrderUseTypeDetailProduct> newChild = new ArrayList<>();
                for (OrderUseTypeDetailProduct item: child) {
                    if (Utils.obj2int(item.getProductCount(), -1) > 0 || Utils.obj2int(item.getBigProductCount(), -1) > 0) {
                        newChild.add(item);
                    }
                }
                parent.setSubItems(newChild);
            }
            newOrderProductList.add(parent);
        }
        return newOrderProductList;
    }

    private StockEntity getStockEntity(Map<String, StockEntity> map,TS10_SalesReturnDetailEntity tsa){
        // The key is product ID, batch and the detail's own stock status joined with no separator.
        // A missing row is created and cached in the map, so details with repeated keys accumulate
        // on one object.
        StockEntity stockEntity = map.get(tsa.getProductID() + tsa.getBatch() + tsa.getStockSatus());
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(tsa.getProductID());
            stockEntity.setBatch(tsa.getBatch());
            stockEntity.setStockSatus(tsa.getStockSatus());
            map.put(tsa.getProductID() + tsa.getBatch() + tsa.getStockSatus(), stockEntity);
        }
        return stockEntity;
    }

    public String getTotalAmount() {
        // The raw stored string, or null when unset, goes through NumberUtils.getPrice on every
        // read.
        return NumberUtils.getPrice(getString(SP_KEY_TOTAL_AMOUNT, null));
    }

    public void setTotalAmount(String value) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            remove(SP_KEY_TOTAL_AMOUNT).commit();
        } else {
            // Blank input clears the key; any other value is normalized by NumberUtils.getPrice
            // before it is stored.
            putString(SP_KEY_TOTAL_AMOUNT, NumberUtils.getPrice(value)).commit();
        }
    }

    public boolean isEnableReSales(){
        // Defaults to false when the flag was never written.
        return getBoolean("isEnableReSales", false);
    }

    public void setEnableReSales(boolean value) {
        putBoolean("isEnableReSales", value).commit();
    }

    @Override
    public Boolean save(Context context, Bundle arguments) throws Exception {
        MS32_SalesReturnEntity ms32 = getMs32();
        if (ms32 == null) {
            return null;
        }
        List<TS10_SalesReturnDetailEntity> dataList = new ArrayList<>();
        List<OrderDetailProductEntity> smallList = getReturnSalesList();
        if (smallList == null || smallList.isEmpty()) {
            return null;
        }
        // Both unit rows share this counter, and each created row takes the next index. Two sub
        // items that each have small and large counts give indexes 0 to 3, so every row's TID is
        // built from a distinct index.
        int index = 0;
        for (OrderDetailProductEntity smallEntity : smallList) {
            List<OrderUseTypeDetailProduct> largeList = smallEntity.getSubItems();
            if (largeList == null || largeList.isEmpty()) {
                continue;
            }
            for (OrderUseTypeDetailProduct largeEntity : largeList) {
                // The small-unit row is built only for a positive small count and uses the sub
                // item's small product ID, price, unit, cost and suggestion price.
                if (Utils.obj2int(largeEntity.getProductCount(), -1) > 0) {
                    TS10_SalesReturnDetailEntity data = new TS10_SalesReturnDetailEntity();
                    data.setTID(RandomUtils.getFixedUUID(getVisitRecordID(arguments), index++));
                    data.setIsDelete(false);
                    data.setSalesReturnID("");
                    data.setBatch("");
                    data.setReturnNum("0");
                    // Return type "02" rows carry a zero return price and so a zero amount; other
                    // types use the sub item's price.
                    data.setReturnPice("02".equals(largeEntity.getUseTypeKey()) ? "0" : largeEntity.getProductPrice());
                    data.setProductID(largeEntity.getProductID());
                    data.setProductName(largeEntity.getProductName());
                    data.setReturnNum(largeEntity.getProductCount());
                    data.setBarCode(smallEntity.getBarCode());
                    data.setUnitName(largeEntity.getProductUnit());
                    data.setReturnTypeKey(largeEntity.getUseTypeKey());
                    data.setSpec(smallEntity.getSpec());
                    data.setStockSatus(largeEntity.getStockSatus());
                    data.setCostPrice(largeEntity.getCostPrice());
                    data.setLogicPrice(largeEntity.getSuggestionPrice());
                    // The amount is count times price, each falling back to 0.0 when unreadable;
                    // for example, count "3" and price "2.5" give 7.5 before getPrice formatting.
                    data.setAmount(NumberUtils.getPrice(Utils.obj2BigDecimal(data.getReturnNum(), 0.0).multiply(Utils.obj2BigDecimal(data.getReturnPice(), 0.0))));
                    dataList.add(data);
                }
                // The large-unit row is independent of the small one: a sub item with both counts
                // positive yields two rows, the second using the big product ID, price, unit and
                // cost.
                if (Utils.obj2int(largeEntity.getBigProductCount(), -1) > 0) {
                    TS10_SalesReturnDetailEntity data = new TS10_SalesReturnDetailEntity();
                    data.setTID(RandomUtils.getFixedUUID(getVisitRecordID(arguments), index++));
                    data.setIsDelete(false);
                    data.setSalesReturnID("");
                    data.setReturnNum("0");
                    data.setBatch("");
                    data.setReturnPice("02".equals(largeEntity.getUseTypeKey()) ? "0" : largeEntity.getBigProductPrice());
                    data.setProductID(largeEntity.getBigProductID());
                    data.setProductName(largeEntity.getBigProductName());
                    data.setReturnNum(largeEntity.getBigProductCount());
                    data.setBarCode(smallEntity.getBarCode());
                    data.setUnitName(largeEntity.getBigProductUnit());
                    data.setReturnTypeKey(largeEntity.getUseTypeKey());
                    data.setSpec(smallEntity.getSpec());
                    data.setStockSatus(largeEntity.getStockSatus());
                    data.setCostPrice(largeEntity.getBigCostPrice());
                    data.setLogicPrice(largeEntity.getBigSuggestionPrice());
                    data.setAmount(NumberUtils.getPrice(Utils.obj2BigDecimal(data.getReturnNum(), 0.0).multiply(Utils.obj2BigDecimal(data.getReturnPice(), 0.0))));
                    dataList.add(data);
                }
            }
        }
        if (dataList.isEmpty()) {
            return null;
        }
        // The header total comes from the stored total, not from the sum of the row amounts.
        // Collection status and the written-off amount start at zero for a new order.
        ms32.setTotalSum(NumberUtils.getPrice(getTotalAmount()));
        ms32.setCollectionStauts("0");
        ms32.setVerification("0.00");//已核销金额 创建时为0
        // Every row, of any return type, is added to the vehicle warehouse stock; only type "02"
        // rows are then also added to the customer's warehouse stock.
        saveMS32AndTS10List(context, getVisitRecordID(arguments), ms32, dataList);
        saveMS118AndTS44List(context, getVisitRecordID(arguments), ms32, dataList);
        return true;
    }

    /**
     * 保存到客户仓库中
     */
    private void saveMS118AndTS44List(Context context, String visitRecordID, MS32_SalesReturnEntity ms32,List<TS10_SalesReturnDetailEntity> dataList) throws Exception{
        // The customer warehouse is looked up from the header's customer ID, and its stock rows
        // are loaded once so that several rows can add to the same entry.
        String customerWarehouseID = RS53_CustomerWarehouseEntity.DAO.getWarehouseID(ms32.getCustomerID());
        Map<String, StockEntity> customerStockMap = new StockEntity.Dao(context).getPidStatusAndEntityMap(customerWarehouseID);
        List<StockEntity> stockList = new ArrayList<>(dataList.size());
        for (TS10_SalesReturnDetailEntity tsa : dataList ) {
            //只保存退货类型为02的
            if ("02".equals(tsa.getReturnTypeKey())) {
                StockEntity stock = getCustomerStockEntity(customerStockMap, tsa);
                stock.setWarehouseID(customerWarehouseID);
                stockList.add(stock);
                // The existing count and the return count both fall back to 0 when unreadable; for
                // example, an existing "4" plus a returned "2" stores 6.
                int count = Utils.obj2int(stock.getCount(), 0) + Utils.obj2int(tsa.getReturnNum(), 0);
                stock.setCount(NumberUtils.getInt(count));
            }
        }
        new StockEntity.Dao(context).save(stockList);
    }

    /**
     * @param visitRecordID 拜访记录ID
     */
    private void saveMS32AndTS10List(Context context, String visitRecordID, MS32_SalesReturnEntity ms32, List<TS10_SalesReturnDetailEntity> dataList) throws Exception {
        // Rows go into the vehicle warehouse configured in VSfaConfig, which also becomes the
        // header's warehouse.
        String vehicleWarehouseID = VSfaConfig.getVehicleWarehouseID();
        //region 保存到车仓逻辑
        Map<String, StockEntity> stockMap = new StockEntity.Dao(context).getPidStatusAndEntityMap(vehicleWarehouseID);
        ms32.setWarehouseID(vehicleWarehouseID);
        List<StockEntity> stockList = new ArrayList<>(dataList.size());
        for (TS10_SalesReturnDetailEntity tsa : dataList) {
            // Links each detail row to the header through the header's TID.
            tsa.setSalesReturnID(ms32.getTID());
            StockEntity stock = getStockEntity(stockMap, tsa);
            // Several rows can resolve to the same stock object. The contains check keeps it once
            // in the save list while its count keeps accumulating; for example, rows of 3 and 2 on
            // an existing 10 save a single row with 15.
            if (!stockList.contains(stock)) {
                stockList.add(stock);
            }
            int count = Utils.obj2int(stock.getCount(), 0) + Utils.obj2int(tsa.getReturnNum(), 0);
            stock.setCount(NumberUtils.getInt(count));
        }
        //endregion

        new MS32_SalesReturnEntity.DAO(context).save(ms32);
        // The detail rows are stored through sortSave after the header they reference, and the
        // stock changes are stored after them.
        new TS10_SalesReturnDetailEntity.DAO(context).sortSave(dataList);
        new StockEntity.Dao(context).save(stockList);
        // Upload tasks are queued under the visit record ID, the header by its TID and the detail
        // rows keyed by their TID column.
        SyncTaskManager.createUploadData(context, visitRecordID,
                "MS32_SalesReturn", ms32.getTID());
        SyncTaskManager.createUploadData(context, visitRecordID, "TS10_SalesReturnDetail", "TID", dataList);
    }

    /**
     * A null or empty product list clears both stored parts and ignores the header; otherwise the
     * header and list are written together. The single commit at the end applies either branch.
     */
    public void setNewDataAndList(MS32_SalesReturnEntity ms32, List<OrderDetailProductEntity> data) {
        if (data == null || data.size() == 0) {
            remove(SP_KEY_DATA);
            remove(SP_KEY_DATA_DETAIL);
        } else {
            putString(SP_KEY_DATA,JsonUtils.toJson(ms32));
            putString(SP_KEY_DATA_DETAIL,JsonUtils.toJson(data));
        }
        commit();
    }

}
