/*
 * Holds a customer's pending delivery notes, their product detail lines, a total amount and an
 * error list as JSON strings in the base state manager's key-value storage, and on save turns them
 * into database records queued for upload. getOrderAndOrderDetailMapNew joins the stored notes to
 * their detail lists by note TID, and setOrderAndOrderDetailMapNew splits such a map back into the
 * two stored keys. save walks every stored note: "single back" notes only get status fields
 * updated, while other notes produce a sale note with one detail per nonzero unit count, get
 * received counts written back onto their delivery details, move to status "04", and pass their
 * use type "07" lines on as an order-goods record that also lowers warehouse stock.
 * saveDataVersion runs the same path in snapshot mode, which writes copies with fresh TIDs to
 * history tables and skips the edit log and stock changes.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.MS06_ProductEntity;
import net.fentalio.vsfa.v002v.entity.MS260_OptLogEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.S243;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.RS53_CustomerWarehouseEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v104v.work.reserve.MS118_OrderGoodsEntity;
import net.fentalio.vsfa.v104v.work.reserve.TS44_OrderGoodsDetailEntity;
import net.fentalio.vsfa.v104v.work.sell.MS31_SaleNoteEntity;
import net.fentalio.vsfa.v104v.work.sell.TS09_SaleNoteDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS166_DeliveryNoteEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.TS64_DeliveryNoteDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;

/**
 * State manager for delivery work; the JSON held under the four keys below is the only input that
 * save and createSnapshot read from storage.
 */
public class DeliveryManager_V5 extends WorkBaseStateManager {
    private static final String SP_KEY_DELIVERY_DATA = "SP_KEY_DELIVERY_DATA";
    private static final String SP_KEY_DELIVERY_DATA_DETAIL = "SP_KEY_DELIVERY_DATA_DETAIL";
    private static final String SP_KEY_DELIVERY_TOTAL_AMOUNT = "SP_KEY_DELIVERY_TOTAL_AMOUNT";
    private static final String SP_KEY_ERROR_LIST = "SP_KEY_ERROR_LIST";
    /**
     * Maps delivery note TID to its total amount for the current customer. It is loaded on the
     * first single-back note that save meets and then reused for the rest of this instance's life,
     * including later save calls.
     */
    private Map<String, String> deliveryIdAndTotalAmountMap;

    public DeliveryManager_V5(String customerID) {
        super(customerID, "DeliveryData");
    }

    public DeliveryManager_V5() {
        super("DeliveryData");
    }

    /**
     * Ignores both arguments and returns the stored error list, so no errors comes back as null
     * rather than an empty list.
     */
    @Override
    public List<String> check(Context context, Bundle formData) {
        return getErrorList();
    }

    @Override
    public void createSnapshot(Context context, Bundle formData, StringBuilder contentBuilder) {
        Map<MS166_DeliveryNoteEntity, List<OrderDetailProductEntity_MPU>> orderAndOrderDetailMap = getOrderAndOrderDetailMapNew();
        // With no stored notes nothing is appended, not even a newline.
        if (orderAndOrderDetailMap.isEmpty()) return;
        for (Map.Entry<MS166_DeliveryNoteEntity, List<OrderDetailProductEntity_MPU>> entry : orderAndOrderDetailMap.entrySet()) {
            MS166_DeliveryNoteEntity entity = entry.getKey();
            contentBuilder.append(entity.getDeliveryNumber())
                    .append('\t').append(entity.getTotalSum())
                    .append('\t').append(entity.getStatusKey())
                    .append('\t').append(entity.getFailedTypeKey())
                    .append('\t').append(entity.getFailedTypeReason())
                    .append('\t');
            // A note with no stored detail list still gets its header fields and newline.
            if (entry.getValue() != null) for (OrderDetailProductEntity_MPU item : entry.getValue()) {
                if (item.getSubItems() != null && !item.getSubItems().isEmpty()) {
                    contentBuilder.append(item.getStockStatus())
                            .append('\t').append(item.getSKUName())
                            .append('\t');
                    for (OrderUseTypeDetailProduct_MPU useTypeProduct : item.getSubItems()) {
                        contentBuilder.append(useTypeProduct.getUseTypeKey()).append('\t').append(useTypeProduct.getRemark()).append('\t');
                        for (ProductUnit unit : useTypeProduct.getUnits()) {
                            int orderCount = Utils.obj2int(unit.getProductCount(), 0);
                            if (orderCount != 0) {
                                contentBuilder.append(unit.getProductName()).append('\t')
                                        .append(orderCount).append('\t').append(unit.getProductUnit()).append('\t').append(unit.getProductPrice()).append('\t');
                            }
                        }
                    }
                }
            }
            contentBuilder.append('\n');
        }
    }

    /**
     * Returns an empty list when nothing is stored, otherwise whatever JsonUtils parses from the
     * stored JSON.
     */
    public List<MS166_DeliveryNoteEntity> getDeliveryData() {
        List<MS166_DeliveryNoteEntity> result = new LinkedList<>();
        String str = getString(SP_KEY_DELIVERY_DATA, null);
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(str)) {
            result = JsonUtils.fromJson(str, new TypeToken<List<MS166_DeliveryNoteEntity>>() {
            }.getType());
        }
        return result;
    }

    public void setDeliveryData(List<MS166_DeliveryNoteEntity> data) {
        if (data == null || data.size() == 0)//无物时清除
            remove(SP_KEY_DELIVERY_DATA).commit();
        else
            putString(SP_KEY_DELIVERY_DATA, JsonUtils.toJson(data)).commit();
    }

    /**
     * Keys are delivery note TIDs, as written by setOrderAndOrderDetailMapNew; an empty map is
     * returned when nothing is stored.
     */
    public Map<String, LinkedList<OrderDetailProductEntity_MPU>> getDeliveryDataDetailNew() {
        HashMap<String, LinkedList<OrderDetailProductEntity_MPU>> result = new HashMap<>();
        String str = getString(SP_KEY_DELIVERY_DATA_DETAIL, null);
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(str)) {
            result = JsonUtils.fromJson(str, new TypeToken<HashMap<String, LinkedList<OrderDetailProductEntity_MPU>>>() {
            }.getType());
        }
        return result;
    }

    /**
     * An empty or null map removes the key, so a later read returns an empty map instead of stale
     * details.
     */
    public void setDeliveryDataDetailNew(Map<String, List<OrderDetailProductEntity_MPU>> data) {
        if (data == null || data.size() == 0)
            remove(SP_KEY_DELIVERY_DATA_DETAIL).commit();
        else
            putString(SP_KEY_DELIVERY_DATA_DETAIL, JsonUtils.toJson(data)).commit();
    }

    /**
     * The stored value is passed through NumberUtils.getPrice on every read.
     */
    public String getDliveryTotalAmount() {
        return NumberUtils.getPrice(getString(SP_KEY_DELIVERY_TOTAL_AMOUNT, null));
    }

    /**
     * Blank input clears the key; other input is formatted with getPrice before storing, so the
     * read path formats an already formatted value.
     */
    public void setDliveryTotalAmount(String totalAmount) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(totalAmount))
            remove(SP_KEY_DELIVERY_TOTAL_AMOUNT).commit();
        else
            putString(SP_KEY_DELIVERY_TOTAL_AMOUNT, NumberUtils.getPrice(totalAmount)).commit();
    }

    /**
     * An empty stored list is turned into null as well, so callers only need a null check.
     */
    public List<String> getErrorList() {
        List<String> result = null;
        String str = getString(SP_KEY_ERROR_LIST, null);
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(str)) {
            result = JsonUtils.fromJson(str, new TypeToken<ArrayList<String>>() {
            }.getType());
        }
        return (result == null || result.isEmpty()) ? null : result;
    }

    /**
     * Clearing on null or empty keeps getErrorList from returning a stale list.
     */
    public void setErrorList(List<String> data) {
        if (data == null || data.size() == 0)
            remove(SP_KEY_ERROR_LIST).commit();
        else putString(SP_KEY_ERROR_LIST, JsonUtils.toJson(data)).commit();
    }

    //组装新的配送单信息
    public Map<MS166_DeliveryNoteEntity, List<OrderDetailProductEntity_MPU>> getOrderAndOrderDetailMapNew() {
        // LinkedHashMap keeps the order of the stored note list. A note whose TID has no entry in
        // the detail map is mapped to null, which save and createSnapshot both check before
        // iterating.
        Map<MS166_DeliveryNoteEntity, List<OrderDetailProductEntity_MPU>> result = new LinkedHashMap<>();
        List<MS166_DeliveryNoteEntity> infoList = getDeliveryData();
        Map<String, LinkedList<OrderDetailProductEntity_MPU>> detailMap = getDeliveryDataDetailNew();
        for (MS166_DeliveryNoteEntity info : infoList) {
            result.put(info, detailMap.get(info.getTID()));
        }
        return result;
    }

    /**
     * data must not be null, since entrySet is called on it directly. An empty map clears both
     * stored keys through the setters.
     */
    public void setOrderAndOrderDetailMapNew(Map<MS166_DeliveryNoteEntity, List<OrderDetailProductEntity_MPU>> data) {
        List<MS166_DeliveryNoteEntity> infoList = new LinkedList<>();
        Map<String, List<OrderDetailProductEntity_MPU>> detailMap = new LinkedHashMap<>();
        for (Map.Entry<MS166_DeliveryNoteEntity, List<OrderDetailProductEntity_MPU>> entry : data.entrySet()) {
            infoList.add(entry.getKey());
            // Details are keyed by note TID, so the pair can be joined again by
            // getOrderAndOrderDetailMapNew.
            detailMap.put(entry.getKey().getTID(), entry.getValue());
        }
        setDeliveryData(infoList);
        setDeliveryDataDetailNew(detailMap);
    }

    /**
     * Looks up stock by product ID concatenated with stock status, which assumes the map from
     * getPidStatusAndEntityMap uses the same key format. A missing entry is created and put into
     * the cache, so a second line for the same product and status lowers the same entity again:
     * stock 10 with two lines of 3 ends at 4, and that entity appears twice in the caller's list.
     */
    private StockEntity getStockEntity(Map<String, StockEntity> cache, TS44_OrderGoodsDetailEntity detail) {
        String key = detail.getProductID() + detail.getStockSatus();
        StockEntity result = cache.get(key);
        if (result == null) {//只有找不到的时候才自己构建
            result = StockEntity.getEntity();
            result.setProductID(detail.getProductID());
            result.setBatch(detail.getBatch());
            result.setStockSatus(detail.getStockSatus());
            cache.put(key, result);
        }
        return result;
    }

    /**
     * The framework entry point ignores the context and always saves in normal, non-snapshot mode.
     */
    @Override
    public Boolean save(Context context, Bundle formData, int forcedDataVersion) throws Exception {
        return save(formData, forcedDataVersion, false);
    }


    /**
     * Returns true or throws. In snapshot mode new TIDs are also forced, because isThisSnapShot is
     * ORed into isHongChongModifyMode. Notes are written one by one, so a throw on a later note
     * leaves the earlier notes already saved.
     */
    public Boolean save(Bundle formData, int forcedDataVersion, boolean isThisSnapShot) throws Exception {
        boolean isHongChongModifyMode = this.isHongChongModifyMode(formData) || isThisSnapShot;
        Map<MS166_DeliveryNoteEntity, List<OrderDetailProductEntity_MPU>> orderAndOrderDetailMap = getOrderAndOrderDetailMapNew();
        // Nothing stored means nothing to write, and the DAOs are never created.
        if (orderAndOrderDetailMap.isEmpty()) return true;
        MS31_SaleNoteEntity.DAO ms31DAO = new MS31_SaleNoteEntity.DAO(mContext);
        TS09_SaleNoteDetailEntity.DAO ts09DAO = new TS09_SaleNoteDetailEntity.DAO(mContext);
        MS166_DeliveryNoteEntity.DAO ms166DAO = new MS166_DeliveryNoteEntity.DAO(mContext);
        TS64_DeliveryNoteDetailEntity.DAO ts64DAO = new TS64_DeliveryNoteDetailEntity.DAO(mContext);
        MS06_ProductEntity.Dao ms06DAO = new MS06_ProductEntity.Dao(mContext);
        // The product map is loaded once and shared by every sale detail built below.
        Map<String, MS06_ProductEntity> ms06ProductLis = ms06DAO.getAllProductMap();
        String visitRecordId = getVisitRecordID(formData);
        // Running number shared by all notes in this call. It goes up after each sale note and
        // each sale detail: the first note's sale note gets 700, its two details 701 and 702, and
        // the next note's sale note 703.
        int orderNumber300Begin = 700;

        for (Map.Entry<MS166_DeliveryNoteEntity, List<OrderDetailProductEntity_MPU>> entry : orderAndOrderDetailMap.entrySet()) {
            MS166_DeliveryNoteEntity ms166Entity = entry.getKey();
            // Applied before branching, so both single-back and full notes carry the forced
            // version.
            ms166Entity.setDataVersion(String.valueOf(forcedDataVersion));
            // Single-back notes ignore their detail lines. The total comes from the database map
            // by TID and may be null if the TID is absent.
            if (ms166Entity.isSingleBack()) {
                if (deliveryIdAndTotalAmountMap == null) {
                    deliveryIdAndTotalAmountMap = ms166DAO.getDeliveryIdAndTotalAmountMapForCustomer(getCustomerId(formData));
                }
                ms166Entity.setTotalSum(deliveryIdAndTotalAmountMap.get(ms166Entity.getTID()));

                // "01" clears the delivery account, person, vehicle and warehouse, and "06" stamps
                // approval with the last login and the current time. Other statuses keep their
                // fields as they are, and "06" is the last case, so it needs no break.
                switch (ms166Entity.getStatusKey()) {
                    case "01":
                        ms166Entity.setDeliveryAccountID(null);
                        ms166Entity.setDeliveryPersonID(null);
                        ms166Entity.setDeliveryPersonName(null);
                        ms166Entity.setVehicleID(null);
                        ms166Entity.setWarehouseID(null);
                        break;
                    case "06"://审核中
                        ms166Entity.setApprovalAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
                        ms166Entity.setApprovalPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                        ms166Entity.setApprovalPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
                        ms166Entity.setApprovalDateTime(VSfaInnerClock.getCurrentDateTime4DB());
                }
                // In snapshot mode the live note is left untouched. A copy of its values under a
                // new TID goes to the history table and is queued for upload under the history
                // name.
                if (isThisSnapShot) {
                    MS166_DeliveryNoteEntity history = new MS166_DeliveryNoteEntity();
                    history.setValues(new ContentValues(ms166Entity.getValues()));
                    history.setTID(RandomUtils.getRrandomUUID());
                    ms166DAO.saveHistory(history);
                    SyncTaskManager.createUploadData(visitRecordId,
                            "MS166_DeliveryNote_History", history.getTID());
                } else {
                    // The logged text is the status name, with ":" and the failure reason appended
                    // only when the status is "07".
                    MS260_OptLogEntity.saveEditLogAndUpload(visitRecordId, "DeliveryNote",
                            ms166Entity.getTID(),
                            ms166Entity.getDeliveryNumber(),
                            "07".equals(ms166Entity.getStatusKey())?
                                    S243.getOrderStatusName(ms166Entity.getStatusKey())+":"+
                                    ms166Entity.getFailedTypeReason():
                                    S243.getOrderStatusName(ms166Entity.getStatusKey())
                    );
                    ms166DAO.save(ms166Entity);
                    SyncTaskManager.createUploadData(visitRecordId,
                            "MS166_DeliveryNote", ms166Entity.getTID());
                }

            } else {
                // The sale note uses the current running number, and the note's total becomes the
                // sale note's getPrice-formatted copy of its own total.
                MS31_SaleNoteEntity ms31Entity = saveMS31AndTS09_getMS31(formData, isHongChongModifyMode, ms166Entity, orderNumber300Begin);
                ms31Entity.setDataVersion(forcedDataVersion);
                orderNumber300Begin++;
                ms166Entity.setTotalSum(ms31Entity.getTotalSum());
                //配送单明细的Key是Pid+StockStatus+UseType
                Map<String, TS64_DeliveryNoteDetailEntity> deliveryDetailMap = new HashMap<>();
                // Loads the note's existing delivery details and indexes them by product ID, stock
                // status and use type. The write-back below depends on this key being unique, so a
                // duplicate throws and stops the whole save.
                List<TS64_DeliveryNoteDetailEntity> deliveryDetailList = ts64DAO.getDeliveryOrderDetails_MPU(ms166Entity.getTID());
                for (TS64_DeliveryNoteDetailEntity deliveryDetail : deliveryDetailList) {
                    String key = deliveryDetail.getProductID() + deliveryDetail.getStockSatus() + deliveryDetail.getUseTypeKey();
                    TS64_DeliveryNoteDetailEntity oldEntity = deliveryDetailMap.put(key, deliveryDetail);
                    if (oldEntity != null) {
                        LogEx.e("配送单", "一个配送单理论上不会出现Pid+StockStatus+UseType重复的情况!", "MS166TID=", ms166Entity.getTID(), ms166Entity.getDeliveryNumber(), "KEY=", key, deliveryDetail.getProductID(), deliveryDetail.getStockSatus(), deliveryDetail.getUseTypeKey());
                        throw new Exception("一个配送单理论上不会出现Pid+StockStatus+UseType重复的情况!");
                    }
                }
                List<TS09_SaleNoteDetailEntity> ts09DetailList = new LinkedList<>();
                // Products without sub-items add no sale details and write nothing back.
                // detailIndex restarts at 0 for each product.
                if (entry.getValue() != null) for (OrderDetailProductEntity_MPU product : entry.getValue()) {
                    if (product.getSubItems() == null || product.getSubItems().isEmpty())
                        continue;
                    int detailIndex = 0;
                    for (OrderUseTypeDetailProduct_MPU useTypeDetailProduct : product.getSubItems()) {
                        for (ProductUnit unit : useTypeDetailProduct.getUnits()) {
                            // Counts that convert to 0 create no sale detail, but they still reach
                            // the write-back below.
                            int orderCount = Utils.obj2int(unit.getProductCount(), 0);
                            if (orderCount != 0) {
                                TS09_SaleNoteDetailEntity ts09Entity = TS09_SaleNoteDetailEntity.newEntity(ms31Entity.getTID(),
                                        ms06ProductLis, useTypeDetailProduct, unit, null, orderCount, detailIndex, orderNumber300Begin);
                                ts09Entity.setDataVersion(forcedDataVersion);
                                // New TIDs here keep re-saved sale details from overwriting the
                                // earlier rows.
                                if (isHongChongModifyMode)
                                    ts09Entity.setTID(RandomUtils.getRrandomUUID());
                                ts09DetailList.add(ts09Entity);
                                detailIndex++;
                                orderNumber300Begin++;
                            }
                            //把实收数量回写到对应的配送单明细
                            TS64_DeliveryNoteDetailEntity ts64Entity = deliveryDetailMap.get(unit.getProductID()
                                    + useTypeDetailProduct.getStockStatus() + useTypeDetailProduct.getUseTypeKey());
                            if (ts64Entity != null) {
                                ts64Entity.setDataVersion(String.valueOf(forcedDataVersion));
                                ts64Entity.setCount(NumberUtils.getInt(orderCount));
                            }
                        }
                    }
                }
                // With no sale details the note is not saved or uploaded at all, so its status
                // stays unchanged and the write-back counts are discarded.
                if (ts09DetailList.isEmpty()) {
                    LogEx.d("配送", "没有进行任何操作的单子=", ms166Entity.getDeliveryNumber());
                } else {
                    // Marks the note "04" and stamps both the delivery time and the approval time
                    // with the same login and clock.
                    ms166Entity.setStatusKey("04");
                    ms166Entity.setDeliveryDateTime(VSfaInnerClock.getCurrentDateTime4DB());
                    ms166Entity.setApprovalAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
                    ms166Entity.setApprovalPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                    ms166Entity.setApprovalPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
                    ms166Entity.setApprovalDateTime(VSfaInnerClock.getCurrentDateTime4DB());
                    // The order-goods record and stock change are written before the note's own
                    // records. Only "07" lines are used there.
                    saveMS118AndTS44List(formData, isHongChongModifyMode, visitRecordId, ts09DetailList, forcedDataVersion, isThisSnapShot);
                    // Snapshot mode copies the note and every delivery detail into history rows
                    // under fresh TIDs. The sale note and its details already carry new TIDs
                    // because of the forced modify mode.
                    if (isThisSnapShot) {
                        MS166_DeliveryNoteEntity history = new MS166_DeliveryNoteEntity();
                        history.setValues(new ContentValues(ms166Entity.getValues()));
                        history.setTID(RandomUtils.getRrandomUUID());
                        ms166DAO.saveHistory(history);
                        SyncTaskManager.createUploadData(visitRecordId,
                                "MS166_DeliveryNote_History", history.getTID());
                        for (TS64_DeliveryNoteDetailEntity deliveryDetail : deliveryDetailList) {
                            TS64_DeliveryNoteDetailEntity detailHistory = new TS64_DeliveryNoteDetailEntity();
                            detailHistory.setValues(new ContentValues(deliveryDetail.getValues()));
                            detailHistory.setTID(RandomUtils.getRrandomUUID());
                            ts64DAO.saveHistory(detailHistory);
                            SyncTaskManager.createUploadData(visitRecordId,
                                    "TS64_DeliveryNoteDetail_History", detailHistory.getTID());
                        }
                        ms31DAO.saveHistory(ms31Entity);
                        SyncTaskManager.createUploadData(visitRecordId,
                                "MS31_SaleNote_History", ms31Entity.getTID());
                        ts09DAO.sortSaveHistory(ts09DetailList);
                        SyncTaskManager.createUploadData(visitRecordId,
                                "TS09_SaleNoteDetail_History", "TID", ts09DetailList);
                    } else {
                        MS260_OptLogEntity.saveEditLogAndUpload(visitRecordId, "DeliveryNote",
                                ms166Entity.getTID(),
                                ms166Entity.getDeliveryNumber(),
                                S243.getOrderStatusName("04"));
                        ms166DAO.save(ms166Entity);
                        SyncTaskManager.createUploadData(visitRecordId,
                                "MS166_DeliveryNote", ms166Entity.getTID());
                        // Every loaded delivery detail is saved and queued, whether or not a unit
                        // matched it, so unmatched ones keep their old count and version.
                        for (TS64_DeliveryNoteDetailEntity deliveryDetail : deliveryDetailList) {
                            ts64DAO.save(deliveryDetail);
                            SyncTaskManager.createUploadData(visitRecordId,
                                    "TS64_DeliveryNoteDetail", deliveryDetail.getTID());
                        }
                        ms31DAO.save(ms31Entity);
                        SyncTaskManager.createUploadData(visitRecordId,
                                "MS31_SaleNote", ms31Entity.getTID());
                        ts09DAO.sortSave(ts09DetailList);
                        SyncTaskManager.createUploadData(visitRecordId,
                                "TS09_SaleNoteDetail", "TID", ts09DetailList);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Same save path in snapshot mode, so only history tables get written for the given version.
     */
    @Override
    public void saveDataVersion(Context context, Bundle formData, int dataVersionCurrent) throws Exception {
        save(formData, dataVersionCurrent, true);
    }

    /**
     * Builds one order-goods header and one detail per sale detail with use type "07". The header
     * is numbered 700 and its details count up from 701, and this numbering restarts for every
     * note. If no line has "07", nothing is written.
     */
    private void saveMS118AndTS44List(Bundle formData, boolean isHongChongModifyMode, String visitRecordId, List<TS09_SaleNoteDetailEntity> ts09DetailList, int dataVersion, boolean isThisSnapShot) throws Exception {
        if (ts09DetailList == null || ts09DetailList.isEmpty()) return;
        int order118Number1700Begin = 700;
        MS118_OrderGoodsEntity ms118OrderGood = MS118_OrderGoodsEntity.getEntity(visitRecordId, order118Number1700Begin);
        if (isHongChongModifyMode) {
            ms118OrderGood.setTID(RandomUtils.getRrandomUUID());
        }
        int order118201Number118Begin = 701;
        ms118OrderGood.setDataVersion(dataVersion);
        // The header is fixed to use type "07" with a zero total; the line counts and prices are
        // held only on the details.
        ms118OrderGood.setUseTypeKey("07");
        ms118OrderGood.setCustomerID(getCustomerId(formData));
        ms118OrderGood.setCustomerName(getCustomerName(formData));
        ms118OrderGood.setVisitID(getVisitRecordID(formData));
        ms118OrderGood.setTotalSum("0.00");
        ms118OrderGood.setVehicleID(VSfaConfig.getVehicleID());
        List<TS44_OrderGoodsDetailEntity> ts44List = new LinkedList<>();
        for (TS09_SaleNoteDetailEntity ts09 : ts09DetailList) {
            if (!"07".equals(ts09.getUseTypeKey())) continue;

            TS44_OrderGoodsDetailEntity ts44Entity = TS44_OrderGoodsDetailEntity.getEntity(visitRecordId,order118201Number118Begin);
            if (isHongChongModifyMode)
                ts44Entity.setTID(RandomUtils.getRrandomUUID());
            order118201Number118Begin++;
            ts44Entity.setDataVersion(dataVersion);
            ts44Entity.setOrderGoodsID(ms118OrderGood.getTID());
            ts44Entity.setProductName(ts09.getProduct());
            ts44Entity.setProductID(ts09.getProductID());
            ts44Entity.setUnit(ts09.getUnit());
            ts44Entity.setUseTypeKey(ts09.getUseTypeKey());
            ts44Entity.setStockSatus(ts09.getStockSatus());
            // Batch is always blank here, while getStockEntity copies the detail's batch into any
            // stock row it creates.
            ts44Entity.setBatch("");
            ts44Entity.setCount(ts09.getCount());
            ts44Entity.setPrice(ts09.getPrice());

            ts44List.add(ts44Entity);
        }
        if (ts44List.isEmpty()) return;
        // History mode saves only copies and leaves stock alone.
        if (isThisSnapShot) {
            new MS118_OrderGoodsEntity.DAO(VSfaApplication.getInstance()).saveHistory(ms118OrderGood);
            new TS44_OrderGoodsDetailEntity.DAO(VSfaApplication.getInstance()).saveHistory(ts44List);
            SyncTaskManager.createUploadData(visitRecordId,
                    "MS118_OrderGoods_History", ms118OrderGood.getTID());
            SyncTaskManager.createUploadData(visitRecordId,
                    "TS44_OrderGoodsDetail_History", "TID", ts44List);
        } else {
            new MS118_OrderGoodsEntity.DAO(VSfaApplication.getInstance()).save(ms118OrderGood);
            new TS44_OrderGoodsDetailEntity.DAO(VSfaApplication.getInstance()).save(ts44List);
            SyncTaskManager.createUploadData(visitRecordId,
                    "MS118_OrderGoods", ms118OrderGood.getTID());
            SyncTaskManager.createUploadData(visitRecordId,
                    "TS44_OrderGoodsDetail", "TID", ts44List);
            // Stock is taken from the customer's default warehouse, not the vehicle warehouse that
            // the sale note records.
            String defaultWarehouseID = RS53_CustomerWarehouseEntity.DAO
                    .getWarehouseID(ms118OrderGood.getCustomerID());
            StockEntity.Dao stockDAO = new StockEntity.Dao(VSfaApplication.getInstance());
            Map<String, StockEntity> stockMap = stockDAO.getPidStatusAndEntityMap(defaultWarehouseID);
            ArrayList<StockEntity> stockEntityList = new ArrayList<>();
            for (TS44_OrderGoodsDetailEntity orderGoodsDetail : ts44List) {
                orderGoodsDetail.setOrderGoodsID(ms118OrderGood.getTID());
                StockEntity entity = getStockEntity(stockMap, orderGoodsDetail);
                entity.setWarehouseID(defaultWarehouseID);
                stockEntityList.add(entity);
                // New count = current count minus ordered count, with missing or unconvertible
                // values counted as 0. Stock 5 and an order of 8 leaves -3, since no lower bound
                // is applied.
                entity.setCount(NumberUtils.getInt(
                        Utils.obj2int(entity.getCount(), 0)
                                - Utils.obj2int(orderGoodsDetail.getCount(), 0)));
            }
            new StockEntity.Dao(VSfaApplication.getInstance()).save(stockEntityList);
        }
    }

    @NonNull
    private MS31_SaleNoteEntity saveMS31AndTS09_getMS31(Bundle formData, boolean isHongChongModifyMode, MS166_DeliveryNoteEntity ms166, int ms31SaleNumber) {
        MS31_SaleNoteEntity ms31Entity;
        ms31Entity = MS31_SaleNoteEntity.newEntity4Delivery(getVisitRecordID(formData),
                ms166.getDeliveryOrderID(), ms31SaleNumber);
        if (isHongChongModifyMode) {
            ms31Entity.setTID(RandomUtils.getRrandomUUID());
        }
        ms31Entity.setVisit(getVisitRecordID(formData));
        ms31Entity.setSaleNumber(ms166.getDeliveryNumber());
        ms31Entity.setCustomer(getCustomerId(formData));
        ms31Entity.setCustomerName(getCustomerName(formData));
        ms31Entity.setSalesAccountID(ms166.getAccountID());
        ms31Entity.setSalesPersonName(ms166.getPersonName());
        ms31Entity.setWarehouseID(VSfaConfig.getVehicleWarehouseID());
        ms31Entity.setVechileID(VSfaConfig.getVehicleID());

        // Receivable equals the formatted total because privilege and verification are both fixed
        // at "0.00" and the collection status starts at "0".
        String totalSum = NumberUtils.getPrice(ms166.getTotalSum());
        ms31Entity.setTotalSum(totalSum);
        ms31Entity.setRemark(ms166.getRemark());
        ms31Entity.setPrivilege("0.00");
        ms31Entity.setReceivable(totalSum);
        ms31Entity.setCollectionStauts("0");
        ms31Entity.setVerification("0.00");
        // Links the sale note back to the delivery note's TID.
        ms31Entity.setDeliveryNoteID(ms166.getTID());//添加对应关系
        return ms31Entity;
    }
}
