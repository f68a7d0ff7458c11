/*
 * Turns one work step's saved order draft into a delivery order header, its per-unit detail rows
 * and, when VSfaConfig.isTheCheXiaoMode() is on, a status record and a status detail record. Each
 * record is saved through its DAO and then queued for upload with SyncTaskManager. The draft is
 * always looked up by the bundle's work step ID through the superclass, and the step-less
 * accessors throw. save() sets the step's saved flag before any other work, so each work step
 * saves at most once. Every record ID comes from the abstract RandomUtils_getFixedUUID, built from
 * the visit record ID and a per-record seed.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderStatus;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS93_DeliveryOrderStatusEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS94_DeliveryOrderStatusDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.TS34_DeliveryOrderDetailEntity;

/**
 * Subclasses only have to supply RandomUtils_getFixedUUID; the header, status, status detail and
 * detail row IDs written by save() all come from it.
 */
public abstract class VehicleOrderBaseManager extends VehicleOrderBaseManager_MPU_Super<VehicleOrderBaseNeedSaveData>{
    public VehicleOrderBaseManager(String functionCode) {
        super(functionCode);
    }
    public VehicleOrderBaseManager(String namespace, String functionCode) {
        super(namespace, functionCode);
    }

    /**
     * Drafts are stored per work step, so the inherited step-less getter fails at once instead of
     * returning data from an unknown step.
     */
    @Override
    @Deprecated
    public VehicleOrderBaseNeedSaveData getNeedSaveData() {
        throw new UnsupportedOperationException("Use getNeedSaveData(final String workStepId) instead!");
    }
    /**
     * Throws for the same reason as the getter; use the overload that takes a work step ID.
     */
    @Override
    @Deprecated
    public void setNeedSaveData(VehicleOrderBaseNeedSaveData value) {
        throw new UnsupportedOperationException("Use setNeedSaveData(workStepId, value) instead!");
    }

    /**
     * Returns a new empty list when the bundle's step has no draft; otherwise it filters that
     * draft's OrderDetailList. The second getNeedSaveData call is answered from the superclass's
     * in-memory cache.
     */
    @NonNull
    public List<OrderDetailProductEntity> getOrderAndExchangeDetailList(final Bundle bundle){
        if(getNeedSaveData(getWorkStepId(bundle)) == null){
            return new ArrayList<>();
        }
        return getOrderAndExchangeDetailList(getNeedSaveData(getWorkStepId(bundle)).OrderDetailList);
    }
    /**
     * Filters each product's sub-items in place and returns every product in input order. The
     * product objects are the caller's own, so their sub-item lists are replaced. Example:
     * sub-items with (small, big) counts (0,0), (2,0) and (0,1) are cut down to the last two.
     */
    @NonNull
    public List<OrderDetailProductEntity> getOrderAndExchangeDetailList(final List<OrderDetailProductEntity> orderDetailList){
        if(orderDetailList == null || orderDetailList.isEmpty()){
            return new ArrayList<>();
        }
        //开始处理退货与销售数量
        List<OrderDetailProductEntity> deleteProductList = new ArrayList<>(orderDetailList.size());
        for (OrderDetailProductEntity product : orderDetailList) {
            List<OrderUseTypeDetailProduct> useTypeDetailList = product.getSubItems();
            if (useTypeDetailList != null && !useTypeDetailList.isEmpty()) {
                List<OrderUseTypeDetailProduct> useTypeDetailList_new = new ArrayList<>();
                for (OrderUseTypeDetailProduct useTypeDetail : useTypeDetailList) {
                    // A count that Utils.obj2int cannot turn into a positive int, using -1 as its
                    // fallback, counts as zero here.
                    int productCount = Utils.obj2int(useTypeDetail.getProductCount(), -1);
                    int bigProductCount = Utils.obj2int(useTypeDetail.getBigProductCount(), -1);
                    // A line is dropped only when both its small-unit and its big-unit counts are
                    // zero or less; one positive count is enough to keep it.
                    if (productCount <= 0 && bigProductCount <= 0) {
                        continue;
                    }
                    useTypeDetailList_new.add(useTypeDetail);
                }
                //只保留有数量的明细，重新赋值集合
                product.setSubItems(useTypeDetailList_new);
            }
            // A product is kept even if its sub-item list was null, empty or emptied by the
            // filter; save_getTS34List simply writes no rows for it.
            deleteProductList.add(product);
        }
        return deleteProductList;
    }

    /**
     * Returns false without writing anything when the step was already saved, has no draft, has no
     * products or yields no detail rows. Otherwise it writes the header, the detail rows and, in
     * the CheXiao mode, the status records, and returns true.
     */
    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        if(getIsHadSaved(getWorkStepId(bundle))) {
            LogEx.d(getClass().getSimpleName(), "isHadSaved=", true, this);
            return false;
        }
        // The flag is committed before the draft checks, so a step that returns false below is
        // still marked saved, and later calls stop at the guard above.
        setIsHadSaved(getWorkStepId(bundle));
        if(getNeedSaveData(getWorkStepId(bundle)) == null)return false;
        //开始保存销售单据
        //1.获取有效的productList
        final List<OrderDetailProductEntity> orderProducts = getOrderAndExchangeDetailList(bundle);

        if (orderProducts.isEmpty()) {
            return false;
        }
        //2.封装MS92_DeliveryOrder
        String tid = RandomUtils_getFixedUUID(bundle, getVisitRecordID(bundle), 92);
        //3.封装TS34_DeliveryOrderDetail
        List<TS34_DeliveryOrderDetailEntity> detail = save_getTS34List(bundle, getVisitRecordID(bundle), orderProducts, tid);
        //4.如果销售单详情为空则不进行保存操作
        if (detail.isEmpty()) {
            return false;
        }
        //4.满足保存条件时对数据进行保存操作
        MS92_DeliveryOrderEntity orderEntity = save_getMS92(bundle, tid);
        // The header is saved and queued first, and the detail rows after it.
        new MS92_DeliveryOrderEntity.DAO(mContext).save(orderEntity);
        //5.创建上传任务
        SyncTaskManager.createUploadData(getVisitRecordID(bundle), "MS92_DeliveryOrder", "TID", Collections.singletonList(orderEntity));
        //6.保存销售单详情列表
        new TS34_DeliveryOrderDetailEntity.DAO(mContext).sortSave(detail);
        //7.创建上传任务
        SyncTaskManager.createUploadData(getVisitRecordID(bundle), "TS34_DeliveryOrderDetail", "TID", detail);

        // This block needs the header TID, and the MS94 record is built from the MS93 record, so
        // MS93 has to be made first.
        if (VSfaConfig.isTheCheXiaoMode()) {
            //当订单产生时将数据保存到出库单状态表
            MS93_DeliveryOrderStatusEntity ms93 = save_getMS93(bundle, getVisitRecordID(bundle), tid);
            new MS93_DeliveryOrderStatusEntity.Dao(mContext).save(ms93);
            // Unlike the header and detail uploads, this overload gets only the table name and the
            // record's TID.
            SyncTaskManager.createUploadData(getVisitRecordID(bundle), "MS93_DeliveryOrderStatus", ms93.getTID());
            //保存出库单状态明细表
            MS94_DeliveryOrderStatusDetailEntity ms94 = save_getMS94(bundle, getVisitRecordID(bundle), ms93);
            new MS94_DeliveryOrderStatusDetailEntity.Dao(mContext).save(ms94);
            SyncTaskManager.createUploadData(getVisitRecordID(bundle), "MS94_DeliveryOrderStatusDetail", ms94.getTID());
        }
        return true;
    }

    /**
     * Builds the header from the last login, the bundle's customer and visit, and the step's
     * draft. The logged-in user is both the order's person and its maker. OrderSource is always
     * "01", and the order number comes from VSfaConfig.getSerialNumber(). The three timestamps are
     * read from the clock one after another.
     */
    @NonNull
    private MS92_DeliveryOrderEntity save_getMS92(Bundle bundle, String TID) {
        MS92_DeliveryOrderEntity orderEntity = new MS92_DeliveryOrderEntity();
        orderEntity.setTID(TID);
        orderEntity.setIsDelete("0");
        orderEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        orderEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        orderEntity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        orderEntity.setMakerAccountID(orderEntity.getAccountID());
        orderEntity.setMakerPersonName(orderEntity.getPersonName());
        orderEntity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        orderEntity.setCustomerID(getCustomerId(bundle));
        orderEntity.setCustomerName(getCustomerName(bundle));
        orderEntity.setVisitID(getVisitRecordID(bundle));
        orderEntity.setOrderSource("01");
        orderEntity.setOrderNumber(VSfaConfig.getSerialNumber());
        orderEntity.setOrderDate(VSfaInnerClock.getCurrentDateTime4DB());
        orderEntity.setDeliveryOrderDate(VSfaInnerClock.getCurrentDateTime4DB());
        final VehicleOrderBaseNeedSaveData  data_n_save = getNeedSaveData(getWorkStepId(bundle));
        // Without a draft, the remark, total, order type, delivery date, warehouse and dealer stay
        // unset.
        if(data_n_save != null){
            orderEntity.setRemark(data_n_save.Remark);
            // TotalAmount is a string, and NumberUtils.getPrice formats it into the header's
            // total.
            orderEntity.setTotalSum(NumberUtils.getPrice(data_n_save.TotalAmount));
            orderEntity.setOrderType(data_n_save.OrderType);

            orderEntity.setREQDeliverDate(data_n_save.ExpectedDeliveryDate);
            // The warehouse takes both the ID (key) and the name (value) of the selected factory,
            // while the dealer below takes only the ID.
            if (data_n_save.SelectedFactory != null) {
                orderEntity.setWarehouseID(data_n_save.SelectedFactory.getKey());
                orderEntity.setWarehouseName(data_n_save.SelectedFactory.getValue());
            }

            if (data_n_save.SelectedDealer != null) {
                orderEntity.setDealerID(data_n_save.SelectedDealer.getKey());
            }
        }
        return orderEntity;
    }

    /**
     * The ID is built from the visit record ID with seed 93, and the record links to the header
     * through deliveryOrderTID. The starting status key comes from
     * CM01_LesseeCM.getDefaultStatus4Ms93().
     */
    @NonNull
    private MS93_DeliveryOrderStatusEntity save_getMS93(final Bundle bundle, final String TID, final String deliveryOrderTID) {
        MS93_DeliveryOrderStatusEntity ms93 = new MS93_DeliveryOrderStatusEntity();
        String tid_ms93 = RandomUtils_getFixedUUID(bundle, TID, 93);
        ms93.setTID(tid_ms93);
        ms93.setIsDelete("0");
        ms93.setDeliveryOrderID(deliveryOrderTID);
        ms93.setOrderStatusKey(CM01_LesseeCM.getDefaultStatus4Ms93());
        ms93.setOperateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        return ms93;
    }

    /**
     * Copies the order ID and status key from ms93 and looks up the status's display value through
     * OrderStatus. The operator is the last logged-in person. The remark is empty and both failure
     * fields are null.
     */
    @NonNull
    private MS94_DeliveryOrderStatusDetailEntity save_getMS94(final Bundle bundle, final String TID, final MS93_DeliveryOrderStatusEntity ms93) {
        MS94_DeliveryOrderStatusDetailEntity ms94 = new MS94_DeliveryOrderStatusDetailEntity();
        String tid_ms94 = RandomUtils_getFixedUUID(bundle, TID, 94);
        ms94.setTID(tid_ms94);
        ms94.setIsDelete("0");
        ms94.setDeliveryOrderID(ms93.getDeliveryOrderID());
        ms94.setOrderStatusKey(ms93.getOrderStatusKey());
        ms94.setOrderStatusValue(OrderStatus.getOrderStatusValue(ms93.getOrderStatusKey()));
        ms94.setOperateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        ms94.setOperatePersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms94.setRemark("");
        ms94.setFailedTypeKey(null);
        ms94.setFailedTypeReason(null);
        return ms94;
    }

    /**
     * Each sub-item can give two rows: one for the small unit when ProductCount is above 0, and
     * one for the big unit when BigProductCount is above 0. Every row's ID is seeded from the
     * visit record ID and a counter that runs across all products. Example: sub-items (small 3,
     * big 1) and then (small 0, big 2) give rows with seeds 0 (small), 1 (big) and 2 (big).
     */
    @NonNull
    private List<TS34_DeliveryOrderDetailEntity> save_getTS34List(final Bundle bundle, final String TID, final List<OrderDetailProductEntity> orderProducts, final String deliveryTID) {
        //保存TS34_DeliveryOrderDetail
        TS34_DeliveryOrderDetailEntity detail;
        int tidValue = 0;
        // The draft is read once, only to check each product against its scanned SKUs.
        final VehicleOrderBaseNeedSaveData  data_n_save = getNeedSaveData(getWorkStepId(bundle));
        List<TS34_DeliveryOrderDetailEntity> result = new ArrayList<>();
        for (OrderDetailProductEntity orderProduct : orderProducts) {
            List<OrderUseTypeDetailProduct> orderUseTypeProducts = orderProduct.getSubItems();
            if (orderUseTypeProducts != null && !orderUseTypeProducts.isEmpty()) {
                for (OrderUseTypeDetailProduct useTypeProduct : orderUseTypeProducts) {
                    //用以判断是否是主数量，若存在则将明细放入到数据库
                    if (Utils.obj2int(useTypeProduct.getProductCount(), -1) > 0) {
                        detail = new TS34_DeliveryOrderDetailEntity();
                        String tid = RandomUtils_getFixedUUID(bundle, TID, tidValue);
                        tidValue++;
                        detail.setTID(tid);
                        detail.setProductUnit(useTypeProduct.getProductUnit());
                        detail.setProductID(useTypeProduct.getProductID());
                        detail.setPrice(useTypeProduct.getProductPrice());
                        detail.setSpec(orderProduct.getSpec());

                        detail.setProductName(useTypeProduct.getProductName());
                        //用以区分是否是销售，赠品，还是退货
                        detail.setUseTypeKey(useTypeProduct.getUseTypeKey());
                        detail.setCount(useTypeProduct.getProductCount());
                        detail.setIsDelete("0");

                        //合计金额
                        String sum ;
                        // The sum is count times unit price, formatted by NumberUtils.getPrice,
                        // and is set only when the sub-item reports a valid price and is not a
                        // gift. Otherwise it stays null. Example: count 3 at price "2.5" gives
                        // getPrice(7.5).
                        if(useTypeProduct.isHadValidPriceAndNotGiftType()) {
                            sum = NumberUtils.getPrice(Utils.obj2int(useTypeProduct.getProductCount(), 0)
                                            * Utils.obj2double(useTypeProduct.getProductPrice(), 0));
                        }else{
                            sum = null;
                        }
                        detail.setSum(sum);
                        detail.setOrderID(deliveryTID);
                        detail.setStockSatus(useTypeProduct.getStockSatus());
                        detail.setRemark(useTypeProduct.getRemark());
                        result.add(detail);
                        // SourceType is set after the row is added to the list, which is fine
                        // because the list holds this same object.
                        if(data_n_save!=null && data_n_save.ScannedSkuHolder!=null && data_n_save.ScannedSkuHolder.contains(useTypeProduct.getProductID())){
                            detail.setSourceType("1");// 0=PDA录入，1=扫码录入
                        } else {
                            detail.setSourceType("0");// 0=PDA录入，1=扫码录入
                        }

                    }

                    // This is the big-unit row, built the same way as above but from the Big*
                    // fields.
                    if (Utils.obj2int(useTypeProduct.getBigProductCount(), -1) > 0) {
                        detail = new TS34_DeliveryOrderDetailEntity();
                        String tid = RandomUtils_getFixedUUID(bundle, TID, tidValue);
                        tidValue++;
                        detail.setTID(tid);
                        detail.setProductUnit(useTypeProduct.getBigProductUnit());
                        detail.setProductID(useTypeProduct.getBigProductID());
                        detail.setPrice(useTypeProduct.getBigProductPrice());
                        detail.setSpec(orderProduct.getSpec());

                        detail.setProductName(useTypeProduct.getBigProductName());
                        //用以区分是否是销售，赠品，还是退货
                        detail.setUseTypeKey(useTypeProduct.getUseTypeKey());
                        detail.setCount(useTypeProduct.getBigProductCount());
                        detail.setIsDelete("0");

                        //合计金额
                        final String sum;
                        if(useTypeProduct.isHadValidPriceAndNotGiftType()) {
                            sum = NumberUtils.getPrice(Utils.obj2int(useTypeProduct.getBigProductCount(), 0)
                                    * Utils.obj2double(useTypeProduct.getBigProductPrice(), 0));
                        }else{
                            sum = null;
                        }
                        detail.setSum(sum);
                        detail.setOrderID(deliveryTID);
                        detail.setStockSatus(useTypeProduct.getStockSatus());
                        detail.setRemark(useTypeProduct.getRemark());
                        result.add(detail);
                        // The scanned check here uses the sub-item's small-unit getProductID(),
                        // not its big-unit product ID.
                        if(data_n_save!=null && data_n_save.ScannedSkuHolder!=null && data_n_save.ScannedSkuHolder.contains(useTypeProduct.getProductID())){
                            detail.setSourceType("1");// 0=PDA录入，1=扫码录入
                        } else {
                            detail.setSourceType("0");// 0=PDA录入，1=扫码录入
                        }

                    }
                }

            }
        }
        return result;
    }

    /**
     * save() calls this with seed 92 for the header, 93 and 94 for the status records, and a
     * counter starting at 0 for the detail rows.
     */
    protected abstract String RandomUtils_getFixedUUID(final Bundle bundle, final String visitRecordID, final int seed);

}
