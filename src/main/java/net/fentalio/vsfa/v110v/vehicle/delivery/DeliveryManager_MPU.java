/*
 * Turns the delivery orders and their product lines held in this manager's key-value state into
 * saved sale notes, order-goods records, stock changes and upload tasks. The setters serialize
 * orders, per-order details, a total amount and an error list to JSON strings.
 * getOrderAndOrderDetailMapNew joins orders to their detail lists by order TID. save and
 * createSnapshot both walk that joined map, through product, sub-item and unit, and skip units
 * whose count is zero. A run with the history flag writes to the history DAOs and tables and skips
 * the delivery status and next-delivery steps.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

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
import java.util.Map.Entry;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MS06_ProductEntity;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.RS53_CustomerWarehouseEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v104v.work.reserve.MS118_OrderGoodsEntity;
import net.fentalio.vsfa.v104v.work.reserve.TS44_OrderGoodsDetailEntity;
import net.fentalio.vsfa.v104v.work.sell.MS31_SaleNoteEntity;
import net.fentalio.vsfa.v104v.work.sell.TS09_SaleNoteDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS93_DeliveryOrderStatusEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;

/**
 * Its state is stored through the inherited getString, putString and remove calls under the four
 * keys below; each setter commits straight away, so a later getter in the same run reads what was
 * just written.
 */
public class DeliveryManager_MPU extends WorkBaseStateManager

{

    /**
     * Holds the JSON array of MS92_DeliveryOrderEntity orders, whose order decides the order of
     * the joined map.
     */
    private static final String SP_KEY_DELIVERY_DATA = "SP_KEY_DELIVERY_DATA";

    /**
     * Holds the JSON object that maps an order TID to that order's product detail list.
     */
    private static final String SP_KEY_DELIVERY_DATA_DETAIL = "SP_KEY_DELIVERY_DATA_DETAIL";

    private static final String SP_KEY_DELIVERY_TOTAL_AMOUNT = "SP_KEY_DELIVERY_TOTAL_AMOUNT";

    private static final String SP_KEY_ERROR_LIST = "SP_KEY_ERROR_LIST";

    /**
     * Passes the page mode and the fixed state name "DeliveryData" to the base manager, so both
     * constructors share one store.
     */
    public DeliveryManager_MPU(String pageMode) {
        super(pageMode, "DeliveryData");
    }

    public DeliveryManager_MPU() {
        super("DeliveryData");
    }

    /**
     * Returns null rather than an empty list when nothing is stored, so a null result here means
     * there are no errors to show.
     */
    @Override
    public List<String> check(Context context, Bundle bundle) {
        return getErrorList();
    }

    /**
     * Writes one tab-separated line per order: order number, delivery money and status key, then
     * for each product with sub-items its stock status and SKU name, and for each sub-item its use
     * type key and remark. Each unit with a non-zero count adds its name, count, unit and price,
     * and a newline closes the order. For example, an order with one unit of count 3 gives nine
     * tab-ended fields.
     */
    @Override

    public void createSnapshot(Context context, Bundle bundle, StringBuilder snapshotBuilder) {
        Map<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> orderAndOrderDetailMap = getOrderAndOrderDetailMapNew();

        // An empty map adds nothing at all, not even a newline.
        if (orderAndOrderDetailMap.isEmpty()) return;

        for (Entry<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> entry : orderAndOrderDetailMap.entrySet()) {
            MS92_DeliveryOrderEntity order = entry.getKey();
            snapshotBuilder.append(order.getOrderNumber());
            snapshotBuilder.append('\t');
            snapshotBuilder.append(order.getDeliveryMoney());
            snapshotBuilder.append('\t');
            snapshotBuilder.append(order.getOrderStatusKey());
            snapshotBuilder.append('\t');
            List<OrderDetailProductEntity_MPU> value = entry.getValue();
            // The detail list is null for an order whose TID has no entry in the stored detail
            // map.
            if (value != null) for (OrderDetailProductEntity_MPU orderDetailProductEntity : value) {
                if (orderDetailProductEntity.getSubItems() == null || orderDetailProductEntity.getSubItems().isEmpty()) continue;
                snapshotBuilder.append(orderDetailProductEntity.getStockStatus());
                snapshotBuilder.append('\t');
                snapshotBuilder.append(orderDetailProductEntity.getSKUName());
                snapshotBuilder.append('\t');
                List<OrderUseTypeDetailProduct_MPU> subItems = orderDetailProductEntity.getSubItems();
                for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct : subItems) {
                    snapshotBuilder.append(orderUseTypeDetailProduct.getUseTypeKey());
                    snapshotBuilder.append('\t');
                    snapshotBuilder.append(orderUseTypeDetailProduct.getRemark());
                    snapshotBuilder.append('\t');
                    List<ProductUnit> units = orderUseTypeDetailProduct.getUnits();
                    for (ProductUnit unit : units) {
                        // The count is read with a default of 0, so a missing or unparsable count
                        // is treated like zero and the unit is left out.
                        int count = Utils.obj2int(unit.getProductCount(), 0);
                        if (count == 0) continue;
                        snapshotBuilder.append(unit.getProductName());
                        snapshotBuilder.append('\t');
                        snapshotBuilder.append(count);
                        snapshotBuilder.append('\t');
                        snapshotBuilder.append(unit.getProductUnit());
                        snapshotBuilder.append('\t');
                        snapshotBuilder.append(unit.getProductPrice());
                        snapshotBuilder.append('\t');
                    }
                }
            }
            snapshotBuilder.append('\n');
        }
    }

    /**
     * Returns an empty list when no JSON is stored or it is only whitespace, otherwise whatever
     * Gson parses from the stored array.
     */
    public List<MS92_DeliveryOrderEntity> getDeliveryData() {
        List<MS92_DeliveryOrderEntity> list = new LinkedList<>();

        String json = getString(SP_KEY_DELIVERY_DATA, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json))
            return list;
        list = JsonUtils.fromJson(json, new TypeToken<List<MS92_DeliveryOrderEntity>>() {
        }.getType());

        return list;
    }

    /**
     * Stores nothing for a null or empty list: the key is removed, so a later read gives an empty
     * list instead of "[]".
     */
    public void setDeliveryData(List<MS92_DeliveryOrderEntity> list) {
        if (list == null || list.size() == 0)
            remove(SP_KEY_DELIVERY_DATA).commit();
        else
            putString(SP_KEY_DELIVERY_DATA, JsonUtils.toJson(list)).commit();
    }

    /**
     * Reads the TID-to-details map, giving an empty HashMap when nothing is stored.
     */
    public Map<String, LinkedList<OrderDetailProductEntity_MPU>> getDeliveryDataDetailNew() {
        Map<String, LinkedList<OrderDetailProductEntity_MPU>> map = new HashMap<>();
        String json = getString(SP_KEY_DELIVERY_DATA_DETAIL, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json))
            return map;
        map = JsonUtils.fromJson(json, new TypeToken<HashMap<String, LinkedList<OrderDetailProductEntity_MPU>>>() {
        }.getType());

        return map;
    }

    /**
     * As with the order list, an empty map removes the key instead of storing "{}".
     */
    public void setDeliveryDataDetailNew(Map<String, List<OrderDetailProductEntity_MPU>> map) {
        if (map == null || map.size() == 0)
            remove(SP_KEY_DELIVERY_DATA_DETAIL).commit();
        else
            putString(SP_KEY_DELIVERY_DATA_DETAIL, JsonUtils.toJson(map)).commit();
    }

    /**
     * Normalizes the stored amount with NumberUtils.getPrice each time it is read.
     */
    public String getDliveryTotalAmount() {
        String totalAmount = getString(SP_KEY_DELIVERY_TOTAL_AMOUNT, null);
        return NumberUtils.getPrice(totalAmount);
    }

    /**
     * Blank input clears the amount; anything else is stored only after getPrice normalizes it, so
     * the stored value is already in price form.
     */
    public void setDliveryTotalAmount(String totalAmount) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(totalAmount))
            remove(SP_KEY_DELIVERY_TOTAL_AMOUNT).commit();
        else
            putString(SP_KEY_DELIVERY_TOTAL_AMOUNT, NumberUtils.getPrice(totalAmount)).commit();
    }

    /**
     * Returns null in two cases, no stored JSON and a stored list that parses to empty, so callers
     * need only a null check.
     */
    public List<String> getErrorList() {
        String json = getString(SP_KEY_ERROR_LIST, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json))
            return null;
        List<String> list = JsonUtils.fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());

        if (list == null || list.isEmpty()) {
            return null;
        }
        return list;
    }

    public void setErrorList(List<String> list) {
        if (list == null || list.size() == 0)
            remove(SP_KEY_ERROR_LIST).commit();
        else
            putString(SP_KEY_ERROR_LIST, JsonUtils.toJson(list)).commit();
    }

    /**
     * Rebuilds the order-to-details pairing from the two stored keys; the LinkedHashMap keeps the
     * stored order of the delivery list.
     */
    public Map<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> getOrderAndOrderDetailMapNew() {
        Map<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> map = new LinkedHashMap<>();
        List<MS92_DeliveryOrderEntity> deliveryData = getDeliveryData();
        Map<String, LinkedList<OrderDetailProductEntity_MPU>> deliveryDataDetail = getDeliveryDataDetailNew();
        for (MS92_DeliveryOrderEntity order : deliveryData) {
            // An order with no detail entry is still put in the map, with a null value, which is
            // why every loop over the values checks for null.
            List<OrderDetailProductEntity_MPU> detailList = deliveryDataDetail.get(order.getTID());
            map.put(order, detailList);
        }
        return map;
    }

    /**
     * Splits the map back into the order list and the TID-keyed detail map and commits both. If
     * two orders share a TID, both stay in the list but the later details replace the earlier
     * ones. An empty map removes both keys.
     */
    public void setOrderAndOrderDetailMapNew(Map<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> map) {
        List<MS92_DeliveryOrderEntity> deliveryData = new LinkedList<>();
        Map<String, List<OrderDetailProductEntity_MPU>> deliveryDataDetail = new LinkedHashMap<>();
        for (Entry<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> entrySet : map.entrySet()) {
            deliveryData.add(entrySet.getKey());
            deliveryDataDetail.put(entrySet.getKey().getTID(), entrySet.getValue());
        }
        setDeliveryData(deliveryData);
        setDeliveryDataDetailNew(deliveryDataDetail);
    }

    /**
     * Looks up stock by the product ID and stock status joined as one string. A miss creates a new
     * entity with that product, batch and status and puts it into the map, so a later line with
     * the same key changes that same entity.
     */
    private StockEntity getStockEntity(Map<String, StockEntity> allProductStockMap, TS44_OrderGoodsDetailEntity orderGoodsDetailEntity) {
        String key = orderGoodsDetailEntity.getProductID() + orderGoodsDetailEntity.getStockSatus();
        StockEntity stockEntity = allProductStockMap.get(key);
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(orderGoodsDetailEntity.getProductID());
            stockEntity.setBatch(orderGoodsDetailEntity.getBatch());
            stockEntity.setStockSatus(orderGoodsDetailEntity.getStockSatus());
            allProductStockMap.put(key, stockEntity);
        }
        return stockEntity;
    }

    /**
     * The context argument is not used; the save goes through mContext and is never a history
     * save.
     */
    @Override
    public Boolean save(Context context, Bundle bundle, int dataVersion) throws Exception {
        return save(bundle, dataVersion, false);
    }

    /**
     * Turns each delivery into one sale note plus detail lines, then order-goods records for the
     * lines whose use type is "07". It returns true even when there is nothing to save.
     */
    public Boolean save(Bundle bundle, int dataVersion, boolean history) throws Exception {
        // In this mode, and in any history save, the sale note, its details and the order-goods
        // records all get fresh random TIDs instead of the ones from their factory methods.
        boolean isHongChong = isHongChongModifyMode(bundle) || history;
        Map<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> orderAndOrderDetailMap = getOrderAndOrderDetailMapNew();
        // Returns before any product or database lookup when no orders are stored.
        if (orderAndOrderDetailMap.isEmpty()) {
            return true;
        }
        Map<String, MS06_ProductEntity> allProductMap = new MS06_ProductEntity.Dao(mContext).getAllProductMap();
        String tVisitTID = getVisitRecordID(bundle);
        // One counter gives sort orders to both sale notes and detail lines across all deliveries.
        // For example, delivery A with two non-zero units gives note 700 and details 701 and 702,
        // and delivery B's note then gets 703.
        int productOrder = 700;
        for (Entry<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> entry : orderAndOrderDetailMap.entrySet()) {
            MS92_DeliveryOrderEntity delivery = entry.getKey();
            MS31_SaleNoteEntity saleNote = saveMS31AndTS09_getMS31(bundle, isHongChong, delivery, productOrder);
            saleNote.setDataVersion(dataVersion);
            List<TS09_SaleNoteDetailEntity> ts09_list = new LinkedList<>();
            productOrder++;
            // useTypeOrder starts again at 0 for each product and counts up across all of that
            // product's sub-items and units.
            if (entry.getValue() != null) for (OrderDetailProductEntity_MPU product : entry.getValue()) {
                if (product.getSubItems() == null || product.getSubItems().isEmpty()) continue;
                int useTypeOrder = 0;
                List<OrderUseTypeDetailProduct_MPU> subItems = product.getSubItems();
                for (OrderUseTypeDetailProduct_MPU useTypeProduct : subItems) {
                    List<ProductUnit> units = useTypeProduct.getUnits();
                    for (ProductUnit unit : units) {
                        int count = Utils.obj2int(unit.getProductCount(), 0);
                        if (count == 0) continue;
                        TS09_SaleNoteDetailEntity saleNoteDetail = TS09_SaleNoteDetailEntity.newEntity(saleNote.getTID(), allProductMap,
                                useTypeProduct, unit, null, count, useTypeOrder++, productOrder++);
                        saleNoteDetail.setDataVersion(dataVersion);
                        if (isHongChong)
                            saleNoteDetail.setTID(RandomUtils.getRrandomUUID());
                        ts09_list.add(saleNoteDetail);
                    }
                }
            }
            // A sale note, its details and the order-goods records are written only when at least
            // one unit had a non-zero count; the status key "04" is set on the delivery only in
            // that case.
            if (!ts09_list.isEmpty()) {
                delivery.setOrderStatusKey("04");
                saveMS118AndTS44List(bundle, isHongChong, tVisitTID, ts09_list, dataVersion, history);
                // History saves use the history DAO methods and the "_History" upload table names;
                // the normal path uses save, sortSave and the plain table names.
                if (history) {
                    MS31_SaleNoteEntity.DAO saleNoteDAO = new MS31_SaleNoteEntity.DAO(mContext);
                    saleNoteDAO.saveHistory(saleNote);
                    SyncTaskManager.createUploadData(tVisitTID, "MS31_SaleNote_History", saleNote.getTID());
                    TS09_SaleNoteDetailEntity.DAO saleNoteDetailDAO = new TS09_SaleNoteDetailEntity.DAO(mContext);
                    saleNoteDetailDAO.sortSaveHistory(ts09_list);
                    SyncTaskManager.createUploadData(tVisitTID, "TS09_SaleNoteDetail_History", "TID", ts09_list);
                } else {
                    MS31_SaleNoteEntity.DAO saleNoteDAO = new MS31_SaleNoteEntity.DAO(mContext);
                    saleNoteDAO.save(saleNote);
                    SyncTaskManager.createUploadData(tVisitTID, "MS31_SaleNote", saleNote.getTID());
                    TS09_SaleNoteDetailEntity.DAO saleNoteDetailDAO = new TS09_SaleNoteDetailEntity.DAO(mContext);
                    saleNoteDetailDAO.sortSave(ts09_list);
                    SyncTaskManager.createUploadData(tVisitTID, "TS09_SaleNoteDetail", "TID", ts09_list);
                }
            }
            // Runs for every delivery outside history mode, even one with no saved lines, and
            // passes the delivery after its status key may have been set above.
            if (!history) {
                new MS93_DeliveryOrderStatusEntity.Dao(mContext).changeDeliveryOrderStatusAndUploadData(delivery, tVisitTID);
                DeliveryExpectedDeliveryDateModel.saveWhenNeedNextDelivery(delivery, tVisitTID);
            }
        }
        return true;
    }

    /**
     * Saves again with history set to true, so it writes history tables, uses fresh TIDs and does
     * not change delivery status.
     */
    @Override
    public void saveDataVersion(Context context, Bundle bundle, int dataVersion) throws Exception {
        save(bundle,dataVersion,true);
    }

    /**
     * Builds one order-goods header with the fixed values shown and a detail row for each sale
     * line whose use type is "07". Nothing is written if there are no such lines.
     */
    private void saveMS118AndTS44List(Bundle bundle, boolean isHongChong, String tVisitTID, List<TS09_SaleNoteDetailEntity> ts31DetailList, int dataVersion, boolean isHistory) throws Exception {
        if (ts31DetailList == null || ts31DetailList.isEmpty()) return;
        MS118_OrderGoodsEntity ordergoods = MS118_OrderGoodsEntity.getEntity(tVisitTID, 700);
        if (isHongChong) {
            ordergoods.setTID(RandomUtils.getRrandomUUID());
        }
        ordergoods.setDataVersion(dataVersion);
        ordergoods.setUseTypeKey("07");
        ordergoods.setCustomerID(getCustomerId(bundle));
        ordergoods.setCustomerName(getCustomerName(bundle));
        ordergoods.setVisitID(getVisitRecordID(bundle));
        ordergoods.setTotalSum("0.00");
        ordergoods.setVehicleID(VSfaConfig.getVehicleID());
        List<TS44_OrderGoodsDetailEntity> detailEntities = new LinkedList<>();
        int i = 1;
        // Detail sort orders start at 701 for each call, separate from the counter in save.
        int productOrder = 700 + i;
        for (TS09_SaleNoteDetailEntity detail : ts31DetailList) {
            if (!"07".equals(detail.getUseTypeKey()))
                continue;
            TS44_OrderGoodsDetailEntity detailEntity = TS44_OrderGoodsDetailEntity.getEntity(tVisitTID, productOrder++);
            if (isHongChong) {
                detailEntity.setTID(RandomUtils.getRrandomUUID());
            }
            detailEntity.setDataVersion(dataVersion);
            detailEntity.setOrderGoodsID(ordergoods.getTID());
            detailEntity.setProductName(detail.getProduct());
            detailEntity.setProductID(detail.getProductID());
            detailEntity.setUnit(detail.getUnit());
            detailEntity.setUseTypeKey(detail.getUseTypeKey());
            detailEntity.setStockSatus(detail.getStockSatus());
            detailEntity.setBatch("");
            detailEntity.setCount(detail.getCount());
            detailEntity.setPrice(detail.getPrice());
            detailEntities.add(detailEntity);
        }
        // Returns before saving the header, so a header is never stored without at least one
        // detail row.
        if (detailEntities.isEmpty())
            return;
        if(isHistory){

            MS118_OrderGoodsEntity.DAO dao = new MS118_OrderGoodsEntity.DAO(VSfaApplication.getInstance());
            dao.saveHistory(ordergoods);
            new TS44_OrderGoodsDetailEntity.DAO(VSfaApplication.getInstance()).saveHistory(detailEntities);

            SyncTaskManager.createUploadData(tVisitTID, "MS118_OrderGoods_History", ordergoods.getTID());
            SyncTaskManager.createUploadData(tVisitTID, "TS44_OrderGoodsDetail_History", "TID", detailEntities);

        }else{

            MS118_OrderGoodsEntity.DAO dao = new MS118_OrderGoodsEntity.DAO(VSfaApplication.getInstance());
            dao.save(ordergoods);
            new TS44_OrderGoodsDetailEntity.DAO(VSfaApplication.getInstance()).save(detailEntities);

            SyncTaskManager.createUploadData(tVisitTID, "MS118_OrderGoods", ordergoods.getTID());
            SyncTaskManager.createUploadData(tVisitTID, "TS44_OrderGoodsDetail", "TID", detailEntities);

            //往客户仓库里减数量
            String warehoseID = RS53_CustomerWarehouseEntity.DAO.getWarehouseID(ordergoods.getCustomerID());
            // Only the normal path changes stock: it loads the stock of the customer's warehouse
            // keyed by product ID plus stock status.
            Map<String, StockEntity> allProductStockMap = new StockEntity.Dao(VSfaApplication.getInstance()).getPidStatusAndEntityMap(warehoseID);
            ArrayList<StockEntity> ts32Stocks = new ArrayList<>();
            for (TS44_OrderGoodsDetailEntity orderGoodsDetailEntity : detailEntities) {
                orderGoodsDetailEntity.setOrderGoodsID(ordergoods.getTID());
                StockEntity stockEntity = getStockEntity(allProductStockMap, orderGoodsDetailEntity);
                stockEntity.setWarehouseID(warehoseID);
                ts32Stocks.add(stockEntity);
                // Subtracts the ordered count from the current count, both read with a default of
                // 0. For example, a stock of 10 and an ordered count of 3 leave 7, and a new
                // entity with no count goes to -3.
                stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) - Utils.obj2int(orderGoodsDetailEntity.getCount(), 0)));
            }
            StockEntity.Dao ts32Dao = new StockEntity.Dao(VSfaApplication.getInstance());
            ts32Dao.save(ts32Stocks);
        }

    }

    /**
     * Only builds and fills the sale note; the caller sets its data version and saves it.
     */
    @NonNull
    private MS31_SaleNoteEntity saveMS31AndTS09_getMS31(Bundle bundle, boolean isHongChong, MS92_DeliveryOrderEntity delivery, int solorder) {
        MS31_SaleNoteEntity saleNote = MS31_SaleNoteEntity.newEntity4Delivery(getVisitRecordID(bundle), delivery.getTID(), solorder);
        if (isHongChong) {
            saleNote.setTID(RandomUtils.getRrandomUUID());
        }
        saleNote.setVisit(getVisitRecordID(bundle));
        saleNote.setSaleNumber(delivery.getOrderNumber());
        saleNote.setCustomer(getCustomerId(bundle));
        saleNote.setCustomerName(getCustomerName(bundle));
        saleNote.setSalesAccountID(delivery.getAccountID());
        saleNote.setSalesPersonName(delivery.getPersonName());
        saleNote.setWarehouseID(VSfaConfig.getVehicleWarehouseID());
        saleNote.setVechileID(VSfaConfig.getVehicleID());
        // The normalized delivery money is used for both the total sum and the receivable amount,
        // while privilege and verification start at "0.00" and the collection status at "0".
        String deliverymoney = NumberUtils.getPrice(delivery.getDeliveryMoney());
        saleNote.setTotalSum(deliverymoney);
        // Reads the remark straight from the database row with this delivery's TID, not from the
        // stored entity.
        saleNote.setRemark(DBHelper.getStringByArgs("SELECT Remark FROM MS92_DeliveryOrder WHERE TID = ?1", new String[]{delivery.getTID()}));//传递MS92_DeliveryOrder订单备注到MS31_SaleNote销售单备注中
        saleNote.setPrivilege("0.00");
        saleNote.setReceivable(deliverymoney);
        saleNote.setCollectionStauts("0");
        saleNote.setVerification("0.00");
        return saleNote;
    }

}
