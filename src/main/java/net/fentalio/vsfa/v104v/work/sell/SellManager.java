/*
 * Keeps the in-progress sell data for a visit in the base state manager's key-value store under
 * "SellData": sale lines, also lines, order type, remark, total and error list. save() first loads
 * the vehicle warehouse's stock map and hands it to the unpack step. It then writes the also lines
 * as an MS118 header with TS44 lines against the customer's warehouse stock. Finally it writes
 * sale and also lines together as an MS31 note with TS09 lines, deducting them from that same
 * vehicle stock map. Each setter commits at once, and a null, empty or blank value removes its key
 * so the getter falls back to its default.
 */
package net.fentalio.vsfa.v104v.work.sell;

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
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MS06_ProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.RS53_CustomerWarehouseEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v104v.work.reserve.MS118_OrderGoodsEntity;
import net.fentalio.vsfa.v104v.work.reserve.TS44_OrderGoodsDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

public class SellManager extends WorkBaseStateManager {
    /**
     * Keys for the stored values; both detail lists are stored as JSON arrays of
     * OrderDetailProductEntity and the error list as a JSON array of strings.
     */
    private static final String SP_KEY_SELL_DATA_DETAIL = "销售商品数据";
    private static final String SP_KEY_AlSO_DATA_DETAIL = "还货商品数据";
    private static final String SP_KEY_TOTAL = "今日销售总金额";
    private static final String SP_KEY_ERROR_LIST = "错误信息";
    private static final String SP_KEY_REMARK = "Remark";

    public SellManager(String visitNoteId) {
        super(visitNoteId, "SellData");
    }

    public SellManager() {
        super( "SellData");
    }

    @Override
    public List<String> check(Context context, Bundle extras) {
        return getErrorList();
    }

    /**
     * Returns a new mutable LinkedList on each call, empty when the key is absent or blank, so
     * callers can add to it without changing stored data until they call the setter.
     */
    public List<OrderDetailProductEntity> getAlsoDataAndDetail() {
        List<OrderDetailProductEntity> list = new LinkedList<>();
        String alsoDetail = getString(SP_KEY_AlSO_DATA_DETAIL,null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(alsoDetail))
        {
            return list;
        }
        // The raw cast is needed because the Gson TypeToken only carries the element type as a
        // runtime Type.
        list.addAll((List<OrderDetailProductEntity>) JsonUtils.fromJson(alsoDetail,new TypeToken<ArrayList<OrderDetailProductEntity>>(){}.getType()));
        return list;
    }
    public void setAlsoDataAndDetail(List<OrderDetailProductEntity> list) {
        // A null or empty list removes the key instead of storing an empty array, so the getter
        // then yields an empty list; commit runs on both branches.
        if(list == null || list.isEmpty()) {
            remove(SP_KEY_AlSO_DATA_DETAIL);
        }else{
            putString(SP_KEY_AlSO_DATA_DETAIL,JsonUtils.toJson(list));
        }
        commit();
    }

    public List<String> getErrorList() {
        String jsonStr = getString(SP_KEY_ERROR_LIST,null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(jsonStr)) {
            // Null, not an empty list, means no errors; a stored empty JSON array also ends up
            // returning null below.
            return null;
        }else{
            List<String> result = JsonUtils.fromJson(jsonStr, new TypeToken<ArrayList<String>>(){}.getType());
            if(result == null || result.isEmpty()){
                return null;
            }
            return result;
        }
    }

    public void setErrorList(List<String> errorList) {
        if (errorList == null || errorList.size() == 0) {
            // remove and putString return the editor, so commit is chained here instead of called
            // separately.
            remove(SP_KEY_ERROR_LIST).commit();
        } else {
            putString(SP_KEY_ERROR_LIST, JsonUtils.toJson(errorList)).commit();
        }
    }

    /**
     * Never null: "01" is returned whenever no order type is stored, including after a blank value
     * cleared it.
     */
    @NonNull
    public String getOrderType() {
        return getString("OrderType","01");
    }

    public void setOrderType(@Nullable String orderType) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(orderType)) {
            remove("OrderType");
        }else{
            putString("OrderType", orderType);
        }
        commit();
    }

    public String getRemark() {
        // Empty string when unset, so the sale note's remark is not null when taken from here.
        return getString(SP_KEY_REMARK,"");
    }


    public void setRemark(String remark) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(remark)) {
            remove(SP_KEY_REMARK);
        }else{
            putString(SP_KEY_REMARK, remark);
        }
        commit();
    }

    /**
     * Same contract as getAlsoDataAndDetail: a fresh list, empty when nothing is stored.
     */
    public List<OrderDetailProductEntity> getSaleDataAndDetail() {
        List<OrderDetailProductEntity> list = new LinkedList<>();
        String saleDetail = getString(SP_KEY_SELL_DATA_DETAIL,null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(saleDetail))
        {
            return list;
        }
        list.addAll((List<OrderDetailProductEntity>) JsonUtils.fromJson(saleDetail,new TypeToken<ArrayList<OrderDetailProductEntity>>(){}.getType()));
        return list;
    }

    public void setSaleDataAndDetail(List<OrderDetailProductEntity> list) {
        if(list == null || list.isEmpty()) {
            remove(SP_KEY_SELL_DATA_DETAIL);
        }else{
            putString(SP_KEY_SELL_DATA_DETAIL,JsonUtils.toJson(list));
        }
        commit();
    }

    /**
     * Looks up stock by product id concatenated with stock status, e.g. product "P100" with status
     * "1" gives key "P1001". On a miss it creates a StockEntity with that product, batch and
     * status and puts it into the map, so later lines with the same key change the same object.
     */
    private StockEntity getStockEntity(Map<String, StockEntity> stockMap, TS44_OrderGoodsDetailEntity detailEntity) {
        String key = detailEntity.getProductID() + detailEntity.getStockSatus();
        StockEntity stockEntity = stockMap.get(key);
        if(stockEntity == null){
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(detailEntity.getProductID());
            stockEntity.setBatch(detailEntity.getBatch());
            stockEntity.setStockSatus(detailEntity.getStockSatus());
            stockMap.put(key,stockEntity);
        }
        return stockEntity;
    }

    /**
     * Same lookup and create-on-miss for a sale note line, used to deduct sold counts from the
     * vehicle stock map passed down from save.
     */
    private StockEntity getStockEntity(Map<String, StockEntity> stockMap, TS09_SaleNoteDetailEntity saleNoteDetailEntityForSales) {
        String key = saleNoteDetailEntityForSales.getProductID() + saleNoteDetailEntityForSales.getStockSatus();
        StockEntity stockEntity = stockMap.get(key);
        if(stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(saleNoteDetailEntityForSales.getProductID());
            stockEntity.setBatch(saleNoteDetailEntityForSales.getBatch());
            stockEntity.setStockSatus(saleNoteDetailEntityForSales.getStockSatus());
            stockMap.put(key, stockEntity);
        }
        return stockEntity;
    }

    public String getTotalAmount() {
        // The stored value may be null when unset; it still goes through NumberUtils.getPrice,
        // which decides the returned text.
        return NumberUtils.getPrice(getString(SP_KEY_TOTAL,null));
    }
    public void setTotalAmount(String totalAmount) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(totalAmount)) {
            remove(SP_KEY_TOTAL);
        }else{
            // Formatted before storing, so the stored total is already in price form.
            putString(SP_KEY_TOTAL,NumberUtils.getPrice(totalAmount));
        }
        commit();
    }

    @Override
    public Boolean save(Context context,Bundle extras) throws Exception {
        // The same vehicle stock map instance goes to saveUnpackData and later to saveMS31AndTS09,
        // so any change the unpack step makes to those entities is what the sale deduction starts
        // from.
        String warehouseID = VSfaConfig.getVehicleWarehouseID();
        Map<String,StockEntity> stockEntityMap = new StockEntity.Dao(context).getPidStatusAndEntityMap(warehouseID);
        StockOperationPresentation.getInstance().saveUnpackData(stockEntityMap);
        saveMS118AndTS44List(context,extras,getVisitRecordID(extras));
        saveMS31AndTS09(context, extras,getVisitRecordID(extras),stockEntityMap);
        // Any exception from the three steps propagates; TRUE is returned only when all of them
        // complete.
        return Boolean.TRUE;
    }

    private void saveMS118AndTS44List(Context context, Bundle extras, String visitRecordID) throws Exception {
        List<OrderDetailProductEntity> dataInfo = getAlsoDataAndDetail();
        if(dataInfo.isEmpty()){
            return;
        }
        // The header uses sequence 700 and its lines start at 701, one number per created line.
        MS118_OrderGoodsEntity orderGoodsEntity = MS118_OrderGoodsEntity.getEntity(visitRecordID,700);
        orderGoodsEntity.setUseTypeKey("07");//还货单
        orderGoodsEntity.setCustomerID(getCustomerId(extras));
        orderGoodsEntity.setCustomerName(getCustomerName(extras));
        orderGoodsEntity.setVisitID(getVisitRecordID(extras));
        orderGoodsEntity.setTotalSum("0.00");
        orderGoodsEntity.setVehicleID(VSfaConfig.getVehicleID());

        List<TS44_OrderGoodsDetailEntity> goodsDetailList = new LinkedList<>();
        int i = 701;
        for (OrderDetailProductEntity entity : dataInfo) {
            if (entity.getSubItems() == null || entity.getSubItems().isEmpty()) {
                continue;
            }
            for (OrderUseTypeDetailProduct subItem : entity.getSubItems()) {
                // A count that cannot be read as an int falls back to 0 and produces no line; each
                // sub-item can produce up to two lines, one per unit.
                int productCount = Utils.obj2int(subItem.getProductCount(), 0);
                if (productCount != 0) {
                    TS44_OrderGoodsDetailEntity goodsDetailEntity = TS44_OrderGoodsDetailEntity.getEntity(visitRecordID, i);
                    goodsDetailEntity.setProductName(entity.getProductName());
                    goodsDetailEntity.setProductID(entity.getProductID());
                    goodsDetailEntity.setUnit(subItem.getProductUnit());
                    goodsDetailEntity.setUseTypeKey(subItem.getUseTypeKey());
                    goodsDetailEntity.setStockSatus(subItem.getStockSatus());
                    goodsDetailEntity.setBatch("");
                    goodsDetailEntity.setCount(NumberUtils.getInt(productCount));
                    goodsDetailEntity.setPrice(NumberUtils.getPrice(subItem.getProductPrice()));
                    goodsDetailList.add(goodsDetailEntity);
                    i++;
                }
                int bigProductCount = Utils.obj2int(subItem.getBigProductCount(), 0);
                if (bigProductCount != 0) {
                    TS44_OrderGoodsDetailEntity goodsDetailEntity = TS44_OrderGoodsDetailEntity.getEntity(visitRecordID, i);
                    goodsDetailEntity.setOrderGoodsID(orderGoodsEntity.getTID());
                    // Big-unit lines take the big product's id and name from the parent entity and
                    // the sub-item's big unit and big price.
                    goodsDetailEntity.setProductName(entity.getBigProductName());
                    goodsDetailEntity.setProductID(entity.getBigProductID());
                    goodsDetailEntity.setUnit(subItem.getBigProductUnit());
                    goodsDetailEntity.setUseTypeKey(subItem.getUseTypeKey());
                    goodsDetailEntity.setStockSatus(subItem.getStockSatus());
                    goodsDetailEntity.setBatch("");
                    goodsDetailEntity.setCount(NumberUtils.getInt(bigProductCount));
                    goodsDetailEntity.setPrice(NumberUtils.getPrice(subItem.getBigProductPrice()));
                    goodsDetailList.add(goodsDetailEntity);
                    i++;
                }
            }
        }
        // If every count was zero, neither the header nor any line is saved.
        if(goodsDetailList.isEmpty()){
            return;
        }
        // Stock here comes from the customer's warehouse looked up through RS53 by customer id,
        // not from the vehicle warehouse used in save.
        String warehouseID = RS53_CustomerWarehouseEntity.DAO.getWarehouseID(orderGoodsEntity.getCustomerID());
        Map<String,StockEntity> stockEntityMap = new StockEntity.Dao(context).getPidStatusAndEntityMap(warehouseID);
        ArrayList<StockEntity> stockEntityList = new ArrayList<>();
        for (TS44_OrderGoodsDetailEntity goodsDetailEntity : goodsDetailList) {
            // Every line gets the header's TID here, including small-unit lines that were not
            // linked in the loop above.
            goodsDetailEntity.setOrderGoodsID(orderGoodsEntity.getTID());
            StockEntity stockEntity = getStockEntity(stockEntityMap,goodsDetailEntity);
            stockEntity.setWarehouseID(warehouseID);
            stockEntityList.add(stockEntity);
            // Subtracts the line count from the stock count, e.g. stock 10 and line count 3 leave
            // 7; a stock entity without a count is read as 0.
            stockEntity.setCount(NumberUtils.getInt(
                    Utils.obj2int(stockEntity.getCount(),0) - //原库存
                    Utils.obj2int(goodsDetailEntity.getCount(),0) //还货数量
                    ));
        }
        // Header, lines and stock are saved, then only the header and lines are queued for upload,
        // the lines keyed by their TID column.
        new MS118_OrderGoodsEntity.DAO(context).save(orderGoodsEntity);
        new TS44_OrderGoodsDetailEntity.DAO(context).save(goodsDetailList);
        new StockEntity.Dao(context).save(stockEntityList);
        SyncTaskManager.createUploadData(visitRecordID, "MS118_OrderGoods", orderGoodsEntity.getTID());
        SyncTaskManager.createUploadData(visitRecordID, "TS44_OrderGoodsDetail", "TID", goodsDetailList);
    }

    private void saveMS31AndTS09(Context context, Bundle extras, String visitRecordID, Map<String, StockEntity> stockEntityMap) throws Exception {
        // Sale lines come first, then also lines, so also lines are written both as TS44 lines
        // above and as TS09 lines here.
        List<OrderDetailProductEntity> dataInfo = new LinkedList<>();
        dataInfo.addAll(getSaleDataAndDetail());
        dataInfo.addAll(getAlsoDataAndDetail());
        if(dataInfo.isEmpty()){
            return;
        }
        MS31_SaleNoteEntity saleNoteEntity = MS31_SaleNoteEntity.newEntity4Sell(getVisitRecordID(extras));
        saleNoteEntity.setVisit(getVisitRecordID(extras));
        saleNoteEntity.setCustomer(getCustomerId(extras));
        saleNoteEntity.setCustomerName(getCustomerName(extras));
        saleNoteEntity.setWarehouseID(VSfaConfig.getVehicleWarehouseID());
        saleNoteEntity.setVechileID(VSfaConfig.getVehicleID());
        // Sales account and person are copied from the account and person the new entity already
        // holds.
        saleNoteEntity.setSalesAccountID(saleNoteEntity.getAccountID());
        saleNoteEntity.setSalesPersonName(saleNoteEntity.getPersonName());
        saleNoteEntity.setOrderType(getOrderType());
        saleNoteEntity.setRemark(getRemark());

        List<TS09_SaleNoteDetailEntity> saleNoteDetailEntityList = new LinkedList<>();
        // index counts lines within one product and restarts at 0 per product, while
        // saleNoteDetailEntityIndex starts at 6 and runs across the whole note. Example: product A
        // with small 2 and big 1 gets index 0 and 1 with 6 and 7; product B with small 4 then gets
        // index 0 with 8.
        int index = 0;
        int saleNoteDetailEntityIndex = 6;
        // Loaded through the inherited mContext rather than the context argument, and passed to
        // each line builder to resolve product data.
        Map<String, MS06_ProductEntity> allProductEntity = new MS06_ProductEntity.Dao(mContext).getAllProductMap();
        BigDecimal totalSum = new BigDecimal(0);
        for (OrderDetailProductEntity entity : dataInfo) {
            if (entity.getSubItems() == null || entity.getSubItems().isEmpty()) {
                continue;
            }
            index = 0;
            for (OrderUseTypeDetailProduct subItem : entity.getSubItems()) {
                int productCount = Utils.obj2int(subItem.getProductCount(), 0);
                if (productCount != 0) {
                    TS09_SaleNoteDetailEntity saleNoteDetailEntity = TS09_SaleNoteDetailEntity.newEntity(saleNoteEntity.getTID(), allProductEntity, subItem, null, productCount, index, saleNoteDetailEntityIndex);
                    saleNoteDetailEntityList.add(saleNoteDetailEntity);
                    // Each line's amount is added to the total, with an amount that cannot be
                    // converted counted as 0.
                    totalSum = totalSum.add(Utils.obj2BigDecimal(saleNoteDetailEntity.getAmount(),0D));
                    index++;
                    saleNoteDetailEntityIndex++;
                }
                int bigProductCount = Utils.obj2int(subItem.getBigProductCount(), 0);
                if (bigProductCount != 0) {
                    TS09_SaleNoteDetailEntity saleNoteDetailEntity = TS09_SaleNoteDetailEntity.newEntity_Big(saleNoteEntity.getTID(), allProductEntity, subItem, null, bigProductCount, index, saleNoteDetailEntityIndex);
                    saleNoteDetailEntityList.add(saleNoteDetailEntity);
                    totalSum = totalSum.add(Utils.obj2BigDecimal(saleNoteDetailEntity.getAmount(),0D));
                    index++;
                    saleNoteDetailEntityIndex++;
                }
            }
        }

        // No header is saved when no line had a non-zero count.
        if(saleNoteDetailEntityList.isEmpty()){
            return;
        }

        saleNoteEntity.setTotalSum(NumberUtils.getPrice(totalSum));
        saleNoteEntity.setPrivilege("0");
        // Receivable equals the full total, with privilege "0", collection status "0" and
        // verification "0.00".
        saleNoteEntity.setReceivable(NumberUtils.getPrice(totalSum));

        saleNoteEntity.setCollectionStauts("0");
        saleNoteEntity.setVerification("0.00");

        new MS31_SaleNoteEntity.DAO(context).save(saleNoteEntity);
        SyncTaskManager.createUploadData(visitRecordID, "MS31_SaleNote", saleNoteEntity.getTID());

        // Lines are stored through sortSave rather than save, then queued for upload by TID.
        new TS09_SaleNoteDetailEntity.DAO(context).sortSave(saleNoteDetailEntityList);
        SyncTaskManager.createUploadData(visitRecordID, "TS09_SaleNoteDetail", "TID", saleNoteDetailEntityList);

        // Runs only after the note and its lines are stored, against the vehicle stock map from
        // save.
        ArrayList<StockEntity> stockEntityList = new ArrayList<>(saleNoteDetailEntityList.size());
        for (TS09_SaleNoteDetailEntity saleNoteDetailEntity : saleNoteDetailEntityList) {
            StockEntity stockEntity = getStockEntity(stockEntityMap, saleNoteDetailEntity);
            // Several lines can share a product and status key; the contains check keeps one list
            // entry per stock entity while each line still deducts, e.g. stock 20 with lines of 5
            // and 3 ends at 12.
            if(!stockEntityList.contains(stockEntity)) {stockEntityList.add(stockEntity); }
            stockEntity.setCount(NumberUtils.getInt(
                    Utils.obj2int(stockEntity.getCount(),0)//原库存
                            -Utils.obj2int(saleNoteDetailEntity.getCount(),0)// 本次销售数量
            ));
        }
        // Stock changes are saved locally but not queued for upload here.
        new StockEntity.Dao(context).save(stockEntityList);
    }
}
