/*
 * Multi-unit variant of the return-sales form: it stores only the detail list and the total amount
 * in the "ReturnSalesData_MPU" group, and builds the header itself at save time. save turns each
 * unit with a count of at least 1 into a detail line, then builds a fresh header from the bundle,
 * the login entity and the configuration. It then runs two writers: vehicle warehouse stock plus
 * upload records, then customer warehouse stock for by-product lines.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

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
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.entity.RS53_CustomerWarehouseEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;

public class ReturnSalesManager_MPU extends WorkBaseStateManager {

    private static final String SP_KEY_DATA_DETAIL = "DATA_DETAIL";
    private static final String SP_KEY_TOTAL_AMOUNT = "SP_KEY_TOTAL_AMOUNT";

    public ReturnSalesManager_MPU(String id) {
        super(id, "ReturnSalesData_MPU");
    }

    public ReturnSalesManager_MPU() {
        super("ReturnSalesData_MPU");
    }

    /**
     * Returns null for a missing, blank or empty stored list; the TypeToken makes Gson build
     * OrderDetailProductEntity_MPU elements.
     */
    public List<OrderDetailProductEntity_MPU> getDetailList() {
        String json = getString(SP_KEY_DATA_DETAIL, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return null;
        }

        List<OrderDetailProductEntity_MPU> list = JsonUtils.fromJson(json, new TypeToken<ArrayList<OrderDetailProductEntity_MPU>>() {
        }.getType());
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list;
    }

    /**
     * A null or empty list removes the key; in either branch the change is written by the single
     * commit at the end.
     */
    public void setDetailList(List<OrderDetailProductEntity_MPU> list) {
        if (list == null || list.size() == 0) {
            remove(SP_KEY_DATA_DETAIL);
        } else {
            putString(SP_KEY_DATA_DETAIL, JsonUtils.toJson(list));
        }
        commit();
    }

    /**
     * The total goes through NumberUtils.getPrice on both write and read; save_getMs32 copies it
     * into the header total.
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
     * Returns null and writes nothing when no list is stored or no unit has a positive count;
     * returns true after both writers run. The header is built only after lines exist, so an empty
     * save creates no header.
     */
    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        List<OrderDetailProductEntity_MPU> list = getDetailList();
        if (list == null || list.isEmpty()) {
            return null;
        }

        List<ReturnSalesEntity_TS10> ts10List = save_getTS10List(list);
        if (ts10List.isEmpty()) {
            return null;
        }

        ReturnSalesEntity_MS32 ms32 = save_getMs32(bundle);

        ///////////////////////////////保存到数据库//////////////////////////////////////////////////////
        saveMS32AndTS10List(context, getVisitRecordID(bundle), ms32, ts10List);
        // save_getMs32 sets the header's return type to null, so the "01" check in
        // saveMS118AndTS44List never matches here and the customer-stock step always runs.
        saveMS118AndTS44List(context, getVisitRecordID(bundle), ms32, ts10List);
        return true;
    }


    /**
     * Adds lines whose return type equals ReturnSalesType_02_AsProduct to the customer warehouse,
     * always into the status "01" record for that product and batch. An existing count of 10 and a
     * return of 3 become 13. visitID is unused.
     */
    private void saveMS118AndTS44List(Context context, String visitID, ReturnSalesEntity_MS32 ms32, List<ReturnSalesEntity_TS10> list) throws Exception {
        if ("01".equals(ms32.getReturnTypeKey()))
            return;
        String customerWarehouseID = RS53_CustomerWarehouseEntity.DAO.getWarehouseID(ms32.getCustomerID());
        Map<String, StockEntity> stockHashMap = new StockEntity.Dao(context).getSaleProductStockCount(customerWarehouseID);
        List<StockEntity> stockEntityList = new ArrayList<>(list.size());
        for (ReturnSalesEntity_TS10 ts : list) {
            if (ReturnSalesType.ReturnSalesType_02_AsProduct.equals(ts.getReturnTypeKey())) {
                StockEntity stockEntity = save_getCustomerStockEntity(stockHashMap, ts);
                stockEntity.setWarehouseID(customerWarehouseID);
                stockEntityList.add(stockEntity);
                stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) + Utils.obj2int(ts.getReturnNum(), 0)));
            }
        }
        new StockEntity.Dao(context).save(stockEntityList);
    }

    /**
     * Adds every line's count to vehicle warehouse stock, keyed by product, batch and the line's
     * status, and stamps the warehouse on the header and the header's TID on each line. It then
     * saves the header, the lines and the stock, and queues upload records. Lines mapping to the
     * same key share one entity; the contains check lists it once while its count sums all of
     * them.
     */
    private void saveMS32AndTS10List(Context context, String visitID, ReturnSalesEntity_MS32 ms32, List<ReturnSalesEntity_TS10> list) throws Exception {
        String stockID = VSfaConfig.getVehicleWarehouseID(VSfaApplication.getInstance());
        Map<String, StockEntity> stockHashMap = new StockEntity.Dao(context).getSaleProductStockCount(stockID);
        ms32.setWarehouseID(stockID);

        List<StockEntity> stockEntityList = new ArrayList<>(list.size());
        for (ReturnSalesEntity_TS10 ts10 : list) {
            ts10.setSalesReturnID(ms32.getTID());
            StockEntity stockEntity = save_getStockEntity(stockHashMap, ts10);
            if (!stockEntityList.contains(stockEntity)) {
                stockEntityList.add(stockEntity);
            }
            stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) + Utils.obj2int(ts10.getReturnNum(), 0)));
        }

        new ReturnSalesEntity_MS32.DAO(context).save(ms32);
        new ReturnSalesEntity_TS10.DAO(context).sortSave(list);
        new StockEntity.Dao(context).save(stockEntityList);
        SyncTaskManager.createUploadData(visitID, "MS32_SalesReturn", ms32.getTID());
        SyncTaskManager.createUploadData(visitID, "TS10_SalesReturnDetail", "TID", list);
    }

    /**
     * Finds or creates the customer-warehouse record keyed productID + batch + "01". With the
     * empty batch set in save_getTS10List, product "P1" gives "P101". New records go back into the
     * map so later lines reuse them.
     */
    private StockEntity save_getCustomerStockEntity(Map<String, StockEntity> stockHashMap, ReturnSalesEntity_TS10 ts10) {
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

    /**
     * Builds a new header on each save with a random TID, a serial number from VSfaConfig and the
     * current time. The login entity supplies the account, person and name for the sales, approval
     * and maker fields, so all three name the same user. Customer and visit come from the bundle
     * through base-class helpers. The return date doubles as the approval time, while the maker
     * time is read from the clock again.
     */
    private ReturnSalesEntity_MS32 save_getMs32(Bundle bundle) {
        ReturnSalesEntity_MS32 ms32 = new ReturnSalesEntity_MS32();
        ms32.setIsDelete("0");
        ms32.setTID(RandomUtils.getRrandomUUID());
        ms32.setSalesReturnNO(VSfaConfig.getSerialNumber());
        ms32.setReturnDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        ms32.setReturnTypeKey(null);
        ms32.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms32.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms32.setCustomerID(getCustomerId(bundle));
        ms32.setCustomerName(getCustomerName(bundle));
        ms32.setSalesAccountID(ms32.getAccountID());
        ms32.setSalesPersonName(VSfaConfig.getLastLoginEntity().getPersonName());

        ms32.setStauts("1");
        ms32.setApprovalAccountID(ms32.getAccountID());
        ms32.setApprovalPersonID(ms32.getPersonID());
        ms32.setApprovalPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms32.setApprovalDateTime(ms32.getReturnDateTime());
        ms32.setMakerAccountID(ms32.getAccountID());
        ms32.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms32.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());

        ms32.setVisitID(getVisitRecordID(bundle));
        ms32.setDeliveryTaskID(VSfaConfig.getDeliveryTaskID());
        ms32.setVechileID(VSfaConfig.getVehicleID(VSfaApplication.getInstance()));
        ms32.setNumberTypeKey("01");
        ms32.setRemark("");
        // The total comes from the stored amount, not from summing the line amounts.
        ms32.setTotalSum(NumberUtils.getPrice(getTotalAmount()));
        ms32.setCollectionStauts("0");
        ms32.setVerification("0.00");
        return ms32;
    }

    /**
     * Vehicle-warehouse lookup keyed on the line's own status: product "P1", batch "" and status
     * "S" give "P1S"; a new record is put back into the map for reuse.
     */
    private StockEntity save_getStockEntity(Map<String, StockEntity> stockHashMap, ReturnSalesEntity_TS10 ts10) {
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
     * Flattens products, then sub-items, then units into detail lines, one for each unit whose
     * count parses to 1 or more; since obj2int defaults to 0, unparsable counts are skipped. The
     * unit supplies product, name, unit, barcode, spec, price and cost; the sub-item supplies the
     * return type; the product supplies the stock status shared by all its units. getUnits is
     * iterated directly, so it must not be null. The returned list is never null but may be empty.
     */
    @NonNull
    private List<ReturnSalesEntity_TS10> save_getTS10List(List<OrderDetailProductEntity_MPU> list) {
        List<ReturnSalesEntity_TS10> ts10List = new ArrayList<>();

        for (OrderDetailProductEntity_MPU item : list) {
            List<OrderUseTypeDetailProduct_MPU> subItems = item.getSubItems();
            if (subItems == null || subItems.isEmpty()) {
                continue;
            }
            for (OrderUseTypeDetailProduct_MPU subItem : subItems) {
                for (ProductUnit pu : subItem.getUnits()) {
                    if (Utils.obj2int(pu.getProductCount(), 0) < 1) {
                        continue;
                    }
                    ReturnSalesEntity_TS10 ts10 = new ReturnSalesEntity_TS10();
                    ts10.setTID(RandomUtils.getRrandomUUID());
                    ts10.setIsDelete(false);

                    ts10.setProductID(pu.getProductID());
                    ts10.setProductName(pu.getProductName());
                    ts10.setUnitName(pu.getProductUnit());
                    ts10.setBarCode(pu.getBarCode());
                    ts10.setSpec(pu.getSpec());

                    ts10.setBatch("");
                    ts10.setReturnNum(pu.getProductCount());
                    // Use-type "02" forces the price to "0"; otherwise the amount is count × price
                    // in BigDecimal, so count "4" at "1.25" gives 5 before getPrice formats it.
                    ts10.setReturnPice("02".equals(subItem.getUseTypeKey()) ? "0" : pu.getProductPrice());
                    ts10.setAmount(NumberUtils.getPrice(Utils.obj2BigDecimal(ts10.getReturnNum(), 0.0).multiply(Utils.obj2BigDecimal(ts10.getReturnPice(), 0.0))));
                    ts10.setCostPrice(pu.getCostPrice());
                    ts10.setSalesReturnID("");
                    ts10.setStockSatus(item.getStockStatus());

                    ts10.setReturnTypeKey(subItem.getUseTypeKey());
                    ts10List.add(ts10);
                }
            }
        }
        return ts10List;
    }
}
