/*
 * Handles the multi-unit form of a reserve order, under the store name "ReserveData_MPU". It
 * stores only a nested product list (product, then use-type sub-items, then units) and a total
 * amount. Header and detail rows are built fresh from these on each call through save_getMS118 and
 * save_getTS44List. check validates counts and prices, and createSnapshot writes the rows as
 * tab-separated text. save persists the current rows and adds their counts to warehouse stock.
 * saveDataVersion writes history copies with new TIDs and no stock change; customer, customer name
 * and visit record ID all come from the Bundle.
 */
package net.fentalio.vsfa.v104v.work.reserve;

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
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.RS53_CustomerWarehouseEntity;
import net.fentalio.vsfa.v104v.work.InputCountChecker;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;

public class ReserveManager_MPU extends WorkBaseStateManager {
    private static final String SP_KEY_ORDER_DETAIL = "ORDER_DETAIL";
    private static final String SP_KEY_TOTAL_AMOUNT = "SP_KEY_TOTAL_AMOUNT";

    public ReserveManager_MPU(String visitRecordID) {
        super(visitRecordID, "ReserveData_MPU");
    }

    public ReserveManager_MPU() {
        super("ReserveData_MPU");
    }

    @Override
    public List<String> check(Context context, Bundle argument) {
        List<String> result = new ArrayList<>();

        List<OrderDetailProductEntity_MPU> list = getDetailList();
        if (list != null && list.size() > 0) {
            for (OrderDetailProductEntity_MPU productEntity_mpu : list) {
                List<OrderUseTypeDetailProduct_MPU> subItems = productEntity_mpu.getSubItems();
                if (subItems != null && !subItems.isEmpty()) {
                    for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct_mpu : subItems) {
                        final boolean hadValidPriceAndNotGiftType = orderUseTypeDetailProduct_mpu.isHadValidPriceAndNotGiftType();
                        boolean isHaveCount = false;
                        for (ProductUnit productUnit : orderUseTypeDetailProduct_mpu.getUnits()) {
                            // The -1 default makes a missing or unparsable count fail the check.
                            if (Utils.obj2int(productUnit.getProductCount(), -1) > 0) {
                                isHaveCount = true;
                                // Written as !(price > 0), this also catches the -1 default, so a
                                // missing or unparsable price is reported like a zero price.
                                if (!(Utils.obj2double(productUnit.getProductPrice(), -1) > 0) && (hadValidPriceAndNotGiftType)) {
                                    result.add(String.format(TextUtils.getString(R.string.z1153),
                                            orderUseTypeDetailProduct_mpu.getUseTypeName(),
                                            productUnit.getProductName()
                                    ));
                                }
                            }
                        }
                        // Example: a sub-item whose units all have count 0 gets only this message
                        // and no price messages.
                        if (!isHaveCount) {
                            result.add(String.format("%s:\n　　(%s)%s", InputCountChecker.getErrorTipPrefix(), orderUseTypeDetailProduct_mpu.getUseTypeName(), orderUseTypeDetailProduct_mpu.getSKUName()));
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void createSnapshot(Context context, Bundle argument, StringBuilder txt) {
        List<OrderDetailProductEntity_MPU> list = getDetailList();
        if (list == null || list.isEmpty()) {
            return;
        }
        List<TS44_OrderGoodsDetailEntity> detailEntities = save_getTS44List(argument, 0, list);
        if (detailEntities.isEmpty()) {
            return;
        }
        MS118_OrderGoodsEntity orderGoodsEntity = save_getMS118(argument, 0);
        txt.append(orderGoodsEntity.getUseTypeKey());
        txt.append('\t');
        txt.append(orderGoodsEntity.getTotalSum());
        txt.append('\n');
        for (TS44_OrderGoodsDetailEntity detailEntity : detailEntities) {
            txt.append(detailEntity.getProductName());
            txt.append('\t');
            txt.append(detailEntity.getBatch());
            txt.append('\t');
            txt.append(detailEntity.getStockSatus());
            txt.append('\t');
            txt.append(detailEntity.getUseTypeKey());
            txt.append('\t');
            txt.append(detailEntity.getCount());
            txt.append('\t');
            txt.append(detailEntity.getUnit());
            txt.append('\t');
            txt.append(detailEntity.getPrice());
            txt.append('\t');
            txt.append('\n');
        }
    }

    @Nullable
    public List<OrderDetailProductEntity_MPU> getDetailList() {
        String json = getString(SP_KEY_ORDER_DETAIL, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) return null;
        List<OrderDetailProductEntity_MPU> list = JsonUtils.fromJson(json, new TypeToken<ArrayList<OrderDetailProductEntity_MPU>>() {
        }.getType());
        // As in the getters of the other manager, an empty parsed list is reported as null.
        if (list == null || list.isEmpty()) return null;
        return list;
    }

    public String getTotalAmount() {
        return NumberUtils.getPrice(getString(SP_KEY_TOTAL_AMOUNT, null));
    }

    /**
     * The argument is the amount. Blank input removes the key; otherwise it is stored after
     * NumberUtils.getPrice normalization.
     */
    public void setTotalAmount(String customerID) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerID)) remove(SP_KEY_TOTAL_AMOUNT).commit();
        else putString(SP_KEY_TOTAL_AMOUNT, NumberUtils.getPrice(customerID)).commit();
    }

    @Override
    public Boolean save(Context context, Bundle argument, int dataVersionToSave) throws Exception {
        List<OrderDetailProductEntity_MPU> list = getDetailList();
        if (list == null || list.isEmpty()) {
            return false;
        }
        List<TS44_OrderGoodsDetailEntity> detailList = save_getTS44List(argument, dataVersionToSave, list);
        if (detailList == null || detailList.isEmpty()) {
            return null;
        }

        // The warehouse is resolved from the customer ID in the bundle, not from the built header.
        String warehouseID = RS53_CustomerWarehouseEntity.DAO.getWarehouseID(getCustomerId(argument));//客户仓库

        //region :保存预定单
        MS118_OrderGoodsEntity orderGoodsEntity = save_getMS118(argument, dataVersionToSave);
        //endregion

        //region :更新待售
        StockEntity.Dao stockDao = new StockEntity.Dao(context);
        // The map is keyed by product ID plus stock status, the form save_getStockEntity looks up.
        // Every built row has status "01", so the key is productID + "01".
        Map<String, StockEntity> pidStatusAndEntityMap = stockDao.getPidStatusAndEntityMap(warehouseID);
        ArrayList<StockEntity> stockEntityList = new ArrayList<>(detailList.size());
        for (TS44_OrderGoodsDetailEntity item : detailList) {
            item.setOrderGoodsID(orderGoodsEntity.getTID());
            // Lines for the same product share one cached StockEntity, so it can appear more than
            // once in stockEntityList with the summed count. For example, an existing 4 plus lines
            // of 2 and 3 gives 9.
            StockEntity stockEntity = save_getStockEntity(pidStatusAndEntityMap, item);
            stockEntity.setWarehouseID(warehouseID);
            stockEntityList.add(stockEntity);
            stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) + Utils.obj2int(item.getCount(), 0)));
        }
        //endregion

        //region :实时保存
        new MS118_OrderGoodsEntity.DAO(context).save(orderGoodsEntity);
        // Saved only after all lines carry the header TID. The uploads then reference the header
        // by TID and the details by their "TID" field.
        new TS44_OrderGoodsDetailEntity.DAO(context).save(detailList);
        new StockEntity.Dao(context).save(stockEntityList);

        SyncTaskManager.createUploadData(this.getVisitRecordID(argument), "MS118_OrderGoods", orderGoodsEntity.getTID());
        SyncTaskManager.createUploadData(this.getVisitRecordID(argument), "TS44_OrderGoodsDetail", "TID", detailList);
        //endregion

        return true;
    }

    @Override
    public void saveDataVersion(Context context, Bundle argument, int dateVersionToSaveNew) throws Exception {
        // Writes a history copy of the current rows under the given data version. Unlike save, it
        // does not touch stock, and it returns quietly when there is nothing to write.
        List<OrderDetailProductEntity_MPU> list = getDetailList();
        if (list == null || list.isEmpty()) {
            return;
        }
        List<TS44_OrderGoodsDetailEntity> detailEntities = save_getTS44List(argument, dateVersionToSaveNew, list);
        if (detailEntities.isEmpty()) {
            return;
        }
        //region :获得新的实体
        MS118_OrderGoodsEntity orderGoodsEntity = save_getMS118(argument, dateVersionToSaveNew);
        // Replaces the header TID from getEntity with a random UUID. Each detail gets its own UUID
        // and is repointed to the new header TID, which keeps the header-detail link inside the
        // history copy.
        orderGoodsEntity.setTID(RandomUtils.getRrandomUUID());
        for (TS44_OrderGoodsDetailEntity detailEntity : detailEntities) {
            detailEntity.setTID(RandomUtils.getRrandomUUID());
            detailEntity.setOrderGoodsID(orderGoodsEntity.getTID());
        }
        //endregion

        //region :保存
        new MS118_OrderGoodsEntity.DAO(context).saveHistory(orderGoodsEntity);
        new TS44_OrderGoodsDetailEntity.DAO(context).saveHistory(detailEntities);

        SyncTaskManager.createUploadData(this.getVisitRecordID(argument), "MS118_OrderGoods_History", orderGoodsEntity.getTID());
        SyncTaskManager.createUploadData(this.getVisitRecordID(argument), "TS44_OrderGoodsDetail_History", "TID", detailEntities);
        //endregion
    }

    @NonNull
    private MS118_OrderGoodsEntity save_getMS118(Bundle argument, int dateVersionToSave) {
        MS118_OrderGoodsEntity orderGoodsEntity = MS118_OrderGoodsEntity.getEntity(this.getVisitRecordID(argument), 6);
        orderGoodsEntity.setDataVersion(dateVersionToSave);
        orderGoodsEntity.setVisitID(getVisitRecordID(argument));
        orderGoodsEntity.setCustomerID(getCustomerId(argument));
        orderGoodsEntity.setCustomerName(getCustomerName(argument));
        orderGoodsEntity.setUseTypeKey("06");//预约单用途
        orderGoodsEntity.setTotalSum(NumberUtils.getPrice(getTotalAmount()));
        orderGoodsEntity.setPrivilege(NumberUtils.getPrice("0"));
        orderGoodsEntity.setReceivable(orderGoodsEntity.getTotalSum());
        orderGoodsEntity.setCollectionStauts("0");//未收款
        orderGoodsEntity.setVerification("0.00");
        return orderGoodsEntity;
    }

    /**
     * Same lookup as in the other manager. The key is product ID concatenated with stock status,
     * and a miss creates and caches a row so that repeated products accumulate on one object.
     */
    private StockEntity save_getStockEntity(Map<String, StockEntity> map, TS44_OrderGoodsDetailEntity productEntity) {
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

    /**
     * Emits one detail row per unit with count of at least 1, in list order. The second argument
     * to getEntity starts at 6 and rises by one per emitted row, not per unit seen. Example:
     * sub-items with two and one counted units give three rows with arguments 6, 7 and 8.
     */
    private List<TS44_OrderGoodsDetailEntity> save_getTS44List(Bundle argument, int dateVersionToSave, List<OrderDetailProductEntity_MPU> list) {
        int index = 6;
        List<TS44_OrderGoodsDetailEntity> detailEntities = new ArrayList<>();
        for (OrderDetailProductEntity_MPU productEntity_mpu : list) {
            List<OrderUseTypeDetailProduct_MPU> subItems = productEntity_mpu.getSubItems();
            if (subItems != null && !subItems.isEmpty()) {
                for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct_mpu : subItems) {
                    for (ProductUnit productUnit : orderUseTypeDetailProduct_mpu.getUnits()) {
                        // The 0 default skips missing or unparsable counts, as well as zero and
                        // negative ones.
                        if (Utils.obj2int(productUnit.getProductCount(), 0) < 1) continue;
                        TS44_OrderGoodsDetailEntity detailEntity = TS44_OrderGoodsDetailEntity.getEntity(getVisitRecordID(argument), index++);
                        detailEntity.setDataVersion(dateVersionToSave);
                        // Every row gets stock status "01" and an empty batch, so stock lookups in
                        // save depend only on product ID.
                        detailEntity.setStockSatus("01");
                        detailEntity.setUseTypeKey(orderUseTypeDetailProduct_mpu.getUseTypeKey());
                        detailEntity.setProductID(productUnit.getProductID());
                        detailEntity.setProductName(productUnit.getProductName());
                        detailEntity.setUnit(productUnit.getProductUnit());
                        detailEntity.setBarCode(productUnit.getBarCode());
                        detailEntity.setSpec(productUnit.getSpec());
                        detailEntity.setBatch("");
                        detailEntity.setCount(productUnit.getProductCount());
                        detailEntity.setPrice(productUnit.getProductPrice());
                        detailEntities.add(detailEntity);
                    }
                }
            }
        }
        return detailEntities;
    }

    public boolean setDetailList(List<OrderDetailProductEntity_MPU> list) {
        // Reads the previous JSON first so the return value can report whether the stored list
        // actually changed.
        final String oldJson = getString(SP_KEY_ORDER_DETAIL, null);
        final boolean isChanged;
        if (list == null || list.size() == 0) {
            remove(SP_KEY_ORDER_DETAIL);
            // Clearing counts as a change only if something non-blank was stored before. Clearing
            // an already-empty entry returns false.
            isChanged = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(oldJson);
        } else {
            final String json = JsonUtils.toJson(list);
            // The platform TextUtils.equals handles null on either side. A first store, with old
            // null and new JSON, counts as a change; identical JSON does not.
            isChanged = !android.text.TextUtils.equals(oldJson, json);
            putString(SP_KEY_ORDER_DETAIL, json);
        }
        // One commit covers either branch. The result is computed before the commit and does not
        // depend on it.
        commit();
        return isChanged;
    }
}
