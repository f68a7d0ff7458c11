/*
 * Builds and checks a vehicle sales order for one visit work step, and on save turns that step's
 * stored state into database records that are queued for upload. check validates the entered data
 * against lessee settings. save then trims the entered product tree to units with a positive count
 * and builds the MS92 order header and one TS34 line per unit and per promotion product. It also
 * writes promotion use and discount records, special-product sale records, optional MS93/MS94
 * status records and order photos. Every record's TID comes from RandomUtils_getFixedUUID with a
 * subID, and mNextSubID hands the next free subID from one save step to the next, so those steps
 * must keep the order save runs them in.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.WebApi4ShippingAddress;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C051;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.sell.AutoOrderManager4Sell;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS93_DeliveryOrderStatusEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS94_DeliveryOrderStatusDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.TS262_OrderPicEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.TS34_DeliveryOrderDetailEntity;
import net.fentalio.vsfa.v123v.special_product.MS321_SpecialProductSellLimitRuleEntity;
import net.fentalio.vsfa.v123v.special_product.TS139_SpecialProductSoldDetailEntity;
import net.fentalio.vsfa.v123v.special_product.TS140_SpecialProductSoldChangedDetailEntity;
import net.fentalio.vsfa.v132v.promotion.TS331_SalesPromotion_UseRecordEntity;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5DiscountInfo;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Manager;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Product;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5StateInterface;
import net.fentalio.vsfa.v132v.promotion.h5.TS345_OrderPromotionDetailEntity;

/**
 * Keeps one saved-data object per work step ID, so every read of order state goes through
 * getNeedSaveData(workStepId), with the ID resolved from the extra Bundle. The class also stores
 * the auto-fill time and promotion JSON as string values through the inherited getString and
 * putString.
 */
public abstract class VehicleOrderBaseManager_MPU extends VehicleOrderBaseManager_MPU_Super<VehicleOrderBaseNeedSaveData_MPU>
        implements AutoOrderManager4Sell.IStateManager, PromotionH5StateInterface
{
    /**
     * Storage key for the time of the last automatic order fill, read and written by the
     * AutoOrderManager4Sell.IStateManager getter and setter below.
     */
    private static final String KEY_LastAutoFillTime = "LastAutoFillTime";
    /**
     * Next unused subID for record TIDs within the current save. save sets it after the detail,
     * use-record and discount records, and save_SpecialProduct advances it. save_OrderPic then
     * starts its photo IDs from it.
     */
    private int mNextSubID;
    public VehicleOrderBaseManager_MPU(final String workStepId)
    {
        super(workStepId);
    }

    public VehicleOrderBaseManager_MPU(final String workStepId, final String preTabWorkStepId)
    {
        super(workStepId, preTabWorkStepId);
    }

    @Nullable
    @Override
    public List<String> check(Context context, Bundle extraBundle) {
        VehicleOrderBaseNeedSaveData_MPU needSaveData = getNeedSaveData(getWorkStepId(extraBundle));
        if(needSaveData != null && !needSaveData.OrderDetailList.isEmpty()) {
            List<String> errorList = new ArrayList<>();
            if(CM01_LesseeCM.isOrderNeedSelectDeliveryPersion()) {//根据配置项设置，判断配送人是否为空
                if(needSaveData.SelectedDeliveryAccount == null) {
                    errorList.add("请选择配送员");
                }
            }

            if(CM01_LesseeCM.isOrderNeedSelectShippingAddress()){//根据配置项设置，判断收货地址是否为空
                if(needSaveData.SelectedShippingAddress == null) {
                    errorList.add("请选择收货地址");
                }
            }
            // An offset of -1 days is the setting under which the expected delivery date must be
            // entered by hand; any other offset skips this check.
            if (CM01_LesseeCM.getExpectedDeliveryDateOffsetDays() == -1) {
                if (needSaveData.ExpectedDeliveryDate == null) {
                    errorList.add(TextUtils.getString(R.string.p1356Empty));
                }
            }
            // A photo is demanded only when photo taking and forced photos are both enabled; with
            // photos enabled but not forced, an empty photo list passes.
            if (CM01_LesseeCM.isEnableTakePhoto4OrderPic() && CM01_LesseeCM.isEnableTakePhoto4OrderPicAndForceNeedPhoto()) {
                if (needSaveData.TakedPhotoList == null || needSaveData.TakedPhotoList.isEmpty()) {
                    errorList.add(VSfaI18N.getResText("AppStr_NeedTakeOrderPic", TextUtils.getString(R.string.h1290)));
                }
            }
            return errorList;
        }else{
            return null;
        }
    }

    /** false: this step orders against the main domain; the slave domain's order manager says true. */
    public boolean isSlaveDomain() {
        return false;
    }

    /**
     * The online check before the step is saved; the order step has none of its own, so it goes
     * on at once (onBreakRunnable is for subclasses whose check fails).
     */
    public void checkIsOkOnline(Context context, Bundle savedInstanceState, boolean isShowingProgressOnRunOnceForNeedBlockingUI, String actionBarText, Runnable onContinueRunnable, Runnable onBreakRunnable) {
        // Runs the continue callback at once; with a null callback nothing runs, and the break
        // callback is never called here.
        if (onContinueRunnable != null)
            onContinueRunnable.run();
    }

    @Override
    public String getLastAutoFillTime() {
        // Returns null when no fill time has been stored yet.
        return getString(KEY_LastAutoFillTime, null);
    }

    @Override
    public void setLastAutoFillTime(String lastAutoFillTime) {
        putString(KEY_LastAutoFillTime, lastAutoFillTime).apply();
    }

    @Deprecated
    @Override
    public VehicleOrderBaseNeedSaveData_MPU getNeedSaveData() {
        // State is kept per work step, so the unkeyed accessor cannot know which step is meant and
        // fails fast instead of returning wrong data.
        throw new UnsupportedOperationException("Use getNeedSaveData(final String workStepId) instead!");
    }

    @Deprecated
    @Override
    public void setNeedSaveData(final VehicleOrderBaseNeedSaveData_MPU value) {
        throw new UnsupportedOperationException("Use setNeedSaveData(workStepId, value) instead!");
    }

    @NonNull
    public List<OrderDetailProductEntity_MPU> getOrderAndExchangeDetailList(Bundle extraBundle) {
        // A missing step state gives an empty list, so callers such as save_getTS34List need no
        // null check.
        if(getNeedSaveData(getWorkStepId(extraBundle)) == null) return new ArrayList<>();
        return getOrderAndExchangeDetailList(getNeedSaveData(getWorkStepId(extraBundle)).OrderDetailList);
    }

    @NonNull
    public List<OrderDetailProductEntity_MPU> getOrderAndExchangeDetailList(final List<OrderDetailProductEntity_MPU> orderDetailList) {
        //只保留数量大于0的单位,以及含有这些单位的使用类别和大类
        if(orderDetailList == null || orderDetailList.isEmpty()) return new ArrayList<>();
        // Sized to the input because at most every product survives.
        List<OrderDetailProductEntity_MPU> needPlacedOrderSKUList = new ArrayList<>(orderDetailList.size());
        for (OrderDetailProductEntity_MPU first : orderDetailList)
        {
            List<OrderUseTypeDetailProduct_MPU> use_Types = first.getSubItems();
            // Products without use types are skipped outright rather than kept empty.
            if(use_Types == null || use_Types.isEmpty()) continue;
             List<OrderUseTypeDetailProduct_MPU> use_TypesNeedPlacedOrder = new ArrayList<>();
            for (OrderUseTypeDetailProduct_MPU sec : use_Types)
            {
                List<ProductUnit> units = sec.getUnits();
                List<ProductUnit>  unitsNeedPlacedOrder = new ArrayList<>();
                for (ProductUnit unit : units)
                {
                    // The -1 default makes a missing or unreadable count fall below the threshold,
                    // the same as a zero count.
                    if(Utils.obj2int(unit.getProductCount(), -1) > 0){
                        unitsNeedPlacedOrder.add(unit);
                    }
                }
                if(unitsNeedPlacedOrder.isEmpty()) continue;
                sec.setUnits(unitsNeedPlacedOrder);
                use_TypesNeedPlacedOrder.add(sec);
            }
            if(use_TypesNeedPlacedOrder.isEmpty()) continue;
            first.setSubItems(use_TypesNeedPlacedOrder);
            needPlacedOrderSKUList.add(first);
        }
        return needPlacedOrderSKUList;
    }

    @Override
    public String getPromotionH5SavedDataJson(String key) {
        // Promotion JSON is stored under the caller's own key, with null when nothing was saved.
        return getString(key, null);
    }

    @Override
    public Boolean save(final Context context, final Bundle extraBundle) throws Exception {
        if (getIsHadSaved(this.getWorkStepId(extraBundle)))
        {
            LogEx.d(this.getClass().getSimpleName(), "isHadSaved=", true, this);
            return Boolean.FALSE;
        }
        // The step is marked saved before any work, so a repeated call cannot write duplicate
        // records. This holds even if the order later turns out empty or a write throws, which
        // leaves the step marked but unsaved.
        setIsHadSaved(this.getWorkStepId(extraBundle));

        final String visitRecordID = this.getVisitRecordID(extraBundle);
        // SubID 92 is kept for the header, and 93 and 94 for the status records below; detail
        // records count up from 0 instead.
        final String MS92_ID = RandomUtils_getFixedUUID(extraBundle, visitRecordID, 92);

        MS92_DeliveryOrderEntity ms92 = save_getMS92(extraBundle, MS92_ID);

        final List<TS345_OrderPromotionDetailEntity> promotionDetailList = new ArrayList<>();
        final List<TS331_SalesPromotion_UseRecordEntity> useRecordList = new ArrayList<>();

        // Fills the two promotion lists as a side effect and may overwrite the header's total,
        // privilege and receivable, so ms92 must be built before this call and saved after it.
        List<TS34_DeliveryOrderDetailEntity> orderList = save_getTS34List(extraBundle, visitRecordID, ms92, MS92_ID, promotionDetailList, useRecordList);
        if (orderList.isEmpty())
        {
            return Boolean.FALSE;
        }
        // save_getTS34List hands out subIDs 0 upward, one per detail line, use record and discount
        // record, so their combined count is the first free subID. For example, 3 lines, 1 use
        // record and 2 discounts give 6.
        mNextSubID = orderList.size() + useRecordList.size() + promotionDetailList.size();

        if (useRecordList.size() > 0)
        {
            new TS331_SalesPromotion_UseRecordEntity.DAO(context).save(useRecordList);
            SyncTaskManager.createUploadData(visitRecordID, "TS331_SalesPromotion_UseRecord", "TID", useRecordList);
        }

        if (promotionDetailList.size() > 0)
        {
            new TS345_OrderPromotionDetailEntity.DAO(context).save(promotionDetailList);
            SyncTaskManager.createUploadData(visitRecordID, "TS345_OrderPromotionDetail", "TID", promotionDetailList);
        }


        // Special-product records must come after this call, because they read the detail lines,
        // and before the photos, because they advance mNextSubID, which the photo TIDs start from.
        save_Ms92AndTs34_saveAndUpload(context, visitRecordID, orderList, ms92);
        save_SpecialProduct(extraBundle, orderList);
        if (VSfaConfig.isTheCheXiaoMode())
        {
            // The status detail copies the order ID and status key from ms93, so ms93 is built
            // first.
            MS93_DeliveryOrderStatusEntity ms93 = save_getMS93(extraBundle, visitRecordID, MS92_ID);
            new MS93_DeliveryOrderStatusEntity.Dao(mContext).save(ms93);
            SyncTaskManager.createUploadData(visitRecordID, "MS93_DeliveryOrderStatus", ms93.getTID());

            MS94_DeliveryOrderStatusDetailEntity ms94 = save_getMS94(extraBundle, visitRecordID, ms93);
            new MS94_DeliveryOrderStatusDetailEntity.Dao(mContext).save(ms94);
            SyncTaskManager.createUploadData(visitRecordID, "MS94_DeliveryOrderStatusDetail", ms94.getTID());
        }

        save_OrderPic(extraBundle, visitRecordID, MS92_ID);

        return Boolean.TRUE;
    }

    protected void save_Ms92AndTs34_saveAndUpload(Context context, String visitRecordID, List<TS34_DeliveryOrderDetailEntity> orderList, MS92_DeliveryOrderEntity ms92) throws Exception {
        // Writes the header as a one-element list and the lines with sortSave, queuing both for
        // upload under the same visit record ID.
        new MS92_DeliveryOrderEntity.DAO(context).save(ms92);
        SyncTaskManager.createUploadData(visitRecordID, "MS92_DeliveryOrder", "TID",  Collections.singletonList(ms92));
        //保存订单详情明细
        new TS34_DeliveryOrderDetailEntity.DAO(context).sortSave(orderList);
        SyncTaskManager.createUploadData(visitRecordID, "TS34_DeliveryOrderDetail", "TID",  orderList);
    }

    /**
     * Stops quietly when photo taking is off, the step has no state, or no photo was taken;
     * otherwise it writes one TS262 row per photo and queues both the row and the image file for
     * upload.
     */
    protected void save_OrderPic(final Bundle extraBundle, final String visitRecordID, final String MS92_ID) throws Exception {
        if (!CM01_LesseeCM.isEnableTakePhoto4OrderPic())
        {
            return;
        }
        VehicleOrderBaseNeedSaveData_MPU needSaveData = getNeedSaveData(this.getWorkStepId(extraBundle));
        if (needSaveData == null)
        {
            return;
        }
        if (needSaveData.TakedPhotoList == null || needSaveData.TakedPhotoList.isEmpty())
        {
            return;
        }

        TS262_OrderPicEntity.DAO orderPicDao = new TS262_OrderPicEntity.DAO(mContext);
        // Starts after the subIDs that the detail, promotion and special-product records have
        // already used.
        int i = mNextSubID;
        for (PhotoPanelEntity photo : needSaveData.TakedPhotoList)
        {
            TS262_OrderPicEntity orderPicEntity = new TS262_OrderPicEntity();
            // Photo subIDs follow those already used in this save, in list order.
            orderPicEntity.setTID(RandomUtils_getFixedUUID(extraBundle, visitRecordID, i));
            orderPicEntity.setIsDelete("0");
            orderPicEntity.setOrderID(MS92_ID);
            orderPicEntity.setOrderTypeKey("01");
            orderPicEntity.setPhotoDateTime(photo.getPhotoDate());
            orderPicEntity.setPhotoUrl(photo.getOriginalPath4save());
            orderPicDao.save(orderPicEntity);
            SyncTaskManager.createUploadData(visitRecordID, "TS262_OrderPic", orderPicEntity.getTID());
            SyncTaskManager.createUploadImage(visitRecordID, photo.getOriginalPath4save());
            i++;
        }
    }

    /**
     * Records which special product was sold under each sell-limit rule for this customer. A rule
     * matched by several lines keeps only the last line's SKU and remark, because the map is keyed
     * by rule ID. When the customer's last sale under a rule was a different SKU, that old record
     * gets the delete flag "1" and a TS140 change record is written with the line remark as
     * reason. A new TS139 record is then written. A rule whose last sale was the same SKU writes
     * nothing.
     */
    private void save_SpecialProduct( final Bundle extraBundle, List<TS34_DeliveryOrderDetailEntity> orderList)
    {
        if(!CM01_LesseeCM.isEnableSpecialProductSellLimit())
            return;
        // Maps each limited SKU to its rule ID for this customer; an empty map means no rule
        // applies and nothing is written.
        final Map<String, String> rule_sku_Map = MS321_SpecialProductSellLimitRuleEntity.DAO.getSkuAndRuleIdMap(this.getCustomerId(extraBundle));
        if(rule_sku_Map.isEmpty())
            return;
        final Map<String,KeyValueEntity> ruleIdTOSkuAndReasonMap = new HashMap<>();
        for (TS34_DeliveryOrderDetailEntity order : orderList)
        {
            // Detail lines hold the product TID, so each is turned back into its SKU before the
            // rule lookup.
            final String sku = ProductSKUEntity.Dao.getSkuByTid(order.getProductID());
            if (rule_sku_Map.containsKey(sku))
            {
                ruleIdTOSkuAndReasonMap.put(rule_sku_Map.get(sku), new KeyValueEntity(sku, order.getRemark()));
            }
        }
        if (ruleIdTOSkuAndReasonMap.isEmpty())
        {
            return;
        }

        TS139_SpecialProductSoldDetailEntity.DAO ts139Dao = new TS139_SpecialProductSoldDetailEntity.DAO(VSfaApplication.getInstance());
        TS140_SpecialProductSoldChangedDetailEntity.DAO ts140Dao = new TS140_SpecialProductSoldChangedDetailEntity.DAO(VSfaApplication.getInstance());
        // Both record types draw on one running subID that starts at mNextSubID. A rule with a
        // changed product uses two subIDs and a new rule uses one, so two changed rules advance it
        // by 4.
        int index = mNextSubID;
        for (Map.Entry<String, KeyValueEntity> entry : ruleIdTOSkuAndReasonMap.entrySet())
        {
            String ruleID = entry.getKey();
            String sku = entry.getValue().getKey();
            String reason = entry.getValue().getValue();
            TS139_SpecialProductSoldDetailEntity old = ts139Dao.getLastSoldDetailInfo(this.getCustomerId(extraBundle), ruleID);
            if (old != null)
            {
                String oldSku = old.getProductID();
                if (oldSku.equals(sku))
                {
                    // The same product as last time needs neither a change record nor a new sale
                    // record.
                    continue;
                }
                old.setIsDelete("1");
                ts139Dao.save(old);
                SyncTaskManager.createUploadData(this.getVisitRecordID(extraBundle), "TS139_SpecialProductSoldDetail", old.getTID());

                TS140_SpecialProductSoldChangedDetailEntity ts140 = new TS140_SpecialProductSoldChangedDetailEntity();
                ts140.setTID(this.RandomUtils_getFixedUUID(extraBundle, this.getVisitRecordID(extraBundle), index));
                ts140.setIsDelete("0");
                ts140.setCustomerID(this.getCustomerId(extraBundle));
                ts140.setRuleID(ruleID);
                ts140.setLastProductID(oldSku);
                ts140.setCurrentProductID(sku);
                ts140.setWorkRecordID(this.getVisitRecordID(extraBundle));
                ts140.setReason(reason);
                ts140Dao.save(ts140);
                SyncTaskManager.createUploadData(this.getVisitRecordID(extraBundle), "TS140_SpecialProductSoldChangedDetail", ts140.getTID());

                index++;
            }
            TS139_SpecialProductSoldDetailEntity ts139 = new TS139_SpecialProductSoldDetailEntity();
            ts139.setTID(this.RandomUtils_getFixedUUID(extraBundle, this.getVisitRecordID(extraBundle), index));
            ts139.setIsDelete("0");
            ts139.setCustomerID(this.getCustomerId(extraBundle));
            ts139.setRuleID(ruleID);
            ts139.setProductID(sku);
            ts139Dao.save(ts139);
            SyncTaskManager.createUploadData(this.getVisitRecordID(extraBundle), "TS139_SpecialProductSoldDetail", ts139.getTID());
            index++;
        }
        // Stored back so save_OrderPic continues after the IDs used here.
        mNextSubID = index;
    }

    @NonNull
    protected MS92_DeliveryOrderEntity save_getMS92(final Bundle extraBundle, final String MS92_ID) {
        MS92_DeliveryOrderEntity ms92 = new MS92_DeliveryOrderEntity();
        ms92.setTID(MS92_ID);
        ms92.setIsDelete("0");
        ms92.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms92.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms92.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms92.setMakerAccountID(ms92.getAccountID());
        ms92.setMakerPersonName(ms92.getPersonName());
        ms92.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        ms92.setCustomerID(getCustomerId(extraBundle));
        ms92.setCustomerName(getCustomerName(extraBundle));
        ms92.setVisitID(getVisitRecordID(extraBundle));
        ms92.setOrderSource("01");
        ms92.setOrderNumber(VSfaConfig.getSerialNumber());
        ms92.setOrderDate(VSfaInnerClock.getCurrentDateTime4DB());
        ms92.setDeliveryOrderDate(VSfaInnerClock.getCurrentDateTime4DB());
        VehicleOrderBaseNeedSaveData_MPU needSaveData = this.getNeedSaveData(this.getWorkStepId(extraBundle));
        // Without step state the header keeps no remark, totals, type, warehouse, dealer, delivery
        // account or address.
        if (needSaveData != null) {
            ms92.setRemark(needSaveData.Remark);
            ms92.setTotalSum(NumberUtils.getPrice(needSaveData.TotalAmount));
            ms92.setPrivilege("0");
            ms92.setReceivable(NumberUtils.getPrice(needSaveData.TotalAmount));
            ms92.setOrderType(needSaveData.OrderType);
            /*<预计送达日期>存REQ_DeliverDate字段*/
            ms92.setREQDeliverDate(needSaveData.ExpectedDeliveryDate);

            KeyValueEntity selectedFactory = needSaveData.SelectedFactory;
            if (selectedFactory != null) {
                ms92.setWarehouseID(selectedFactory.getKey());
                ms92.setWarehouseName(selectedFactory.getValue());
            }

            KeyValueEntity selectedDealer = needSaveData.SelectedDealer;
            if (selectedDealer != null) {
                ms92.setDealerID(selectedDealer.getKey());
            }

            KeyValueEntity selectDeliveryAccount = needSaveData.SelectedDeliveryAccount;
            if (selectDeliveryAccount != null)//未开启配送员检查时,配送员可能为空
            {
                ms92.setDeliveryAccountID(selectDeliveryAccount.getKey());
            }

            WebApi4ShippingAddress.ShippingAddress selectShippingAddress = needSaveData.SelectedShippingAddress;
            if (selectShippingAddress != null)//未开启收货地址检查时,收货地址可能为空
            {
                ms92.setReceiveID(selectShippingAddress.TID);
            }
        }
        // When the lessee's default MS93 status is "01", the current user is stamped as auditor at
        // creation time; other statuses leave the audit fields unset.
        if ("01".equals(CM01_LesseeCM.getDefaultStatus4Ms93())) {
            ms92.setAuditAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            ms92.setAuditPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            ms92.setAuditDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        }
        return ms92;
    }

    @NonNull
    private MS93_DeliveryOrderStatusEntity save_getMS93(final Bundle extraBundle, final String visitRecordID, final String MS92_ID) {
        MS93_DeliveryOrderStatusEntity ms93 = new MS93_DeliveryOrderStatusEntity();
        ms93.setTID(RandomUtils_getFixedUUID(extraBundle, visitRecordID, 93));
        ms93.setIsDelete("0");
        ms93.setDeliveryOrderID(MS92_ID);
        ms93.setOrderStatusKey(CM01_LesseeCM.getDefaultStatus4Ms93());
        ms93.setOperateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        return ms93;
    }

    @NonNull
    private MS94_DeliveryOrderStatusDetailEntity save_getMS94(final Bundle extraBundle, final String visitRecordID, final MS93_DeliveryOrderStatusEntity ms93) {
        MS94_DeliveryOrderStatusDetailEntity ms94 = new MS94_DeliveryOrderStatusDetailEntity();
        ms94.setTID(RandomUtils_getFixedUUID(extraBundle, visitRecordID, 94));
        ms94.setIsDelete("0");
        ms94.setDeliveryOrderID(ms93.getDeliveryOrderID());
        ms94.setOrderStatusKey(ms93.getOrderStatusKey());
        ms94.setOrderStatusValue(C051.getOrderStatusValue(ms93.getOrderStatusKey()));
        ms94.setOperateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        ms94.setOperatePersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms94.setRemark("");
        ms94.setFailedTypeKey(null);
        ms94.setFailedTypeReason(null);
        return ms94;
    }

    @NonNull
    protected List<TS34_DeliveryOrderDetailEntity> save_getTS34List(final Bundle extraBundle, final String visitRecordID, MS92_DeliveryOrderEntity ms92, final String MS92_ID, final List<TS345_OrderPromotionDetailEntity> promotionDetailList, final List<TS331_SalesPromotion_UseRecordEntity> useRecordList) {
        List<TS34_DeliveryOrderDetailEntity> orderList = new ArrayList<>();
        List<OrderDetailProductEntity_MPU> needSaveOrderSKUList = getOrderAndExchangeDetailList(extraBundle);//需要保存的sku列表
        if (needSaveOrderSKUList.isEmpty()) return orderList;

        VehicleOrderBaseNeedSaveData_MPU needSaveData = this.getNeedSaveData(this.getWorkStepId(extraBundle));
        BigDecimal allSalesAmount = BigDecimal.ZERO;
        int TItemID = 0;//用于生成子记录ID
        {//保存普通的产品明细
            for (OrderDetailProductEntity_MPU first : needSaveOrderSKUList)//遍历每一个大类
            {
                List<OrderUseTypeDetailProduct_MPU> second_List = first.getSubItems();
                if(second_List == null || second_List.isEmpty()) continue;
                for (OrderUseTypeDetailProduct_MPU second : second_List)//遍历每一个使用类别
                {
                    List<ProductUnit> third_List = second.getUnits();
                    for (ProductUnit third : third_List){
                        // Re-checks the count even though the list is already trimmed, so lines
                        // are only made for positive counts.
                        if(Utils.obj2int(third.getProductCount(), -1) > 0){//当用户不输入任何数量时,为-1
                            TS34_DeliveryOrderDetailEntity order = new TS34_DeliveryOrderDetailEntity();
                            orderList.add(order);
                            order.setTID(RandomUtils_getFixedUUID(extraBundle, visitRecordID, TItemID++));
                            order.setIsDelete("0");
                            order.setOrderID(MS92_ID);
                            order.setRemark(second.getRemark());
                            order.setUseTypeKey(second.getUseTypeKey());
                            order.setStockSatus(second.getStockStatus());
                            order.setSpec(third.getSpec());
                            order.setProductID(third.getProductID());
                            order.setProductUnit(third.getProductUnit());
                            order.setProductName(third.getProductName());
                            order.setCount(third.getProductCount());
                            order.setPrice(third.getProductPrice());
                            // The line sum is count times price, for example 2 times 3.5 giving
                            // 7.0 before NumberUtils.getPrice formats it. Lines without a valid
                            // price, or of a gift use type, get a null sum, which then adds 0 to
                            // allSalesAmount.
                            order.setSum(second.isHadValidPriceAndNotGiftType() ? NumberUtils.getPrice(Utils.obj2BigDecimal(third.getProductCount(), 0.0).multiply(Utils.obj2BigDecimal(third.getProductPrice(), 0.0))) : null);
                            String sourceType = "0";//默认为0,1为扫码
                            if (needSaveData != null && needSaveData.ScannedSkuHolder != null)
                            {
                                ScannedSkuHolder skuHolder = needSaveData.ScannedSkuHolder;
                                // A unit counts as scanned when its SKU is in the step's scanned
                                // holder; with no holder every line keeps source type "0".
                                if (skuHolder.contains(third.getSKU()))
                                {
                                    sourceType = "1";
                                }
                            }
                            order.setSourceType(sourceType);
                            allSalesAmount = allSalesAmount.add(Utils.obj2BigDecimal(order.getSum(), 0.0));
                        }
                    }
                }
            }
        }
        LogEx.i(this.getClass().getSimpleName(), "allSalesAmount=", allSalesAmount);
        if (PromotionH5Manager.isEnable())
        {
            List<PromotionH5Product> promotionDetailProductList = PromotionH5Manager.getProductList(this, "Order");
            if (promotionDetailProductList != null)
            {
                Set<String> hadSavedPromotionID = new HashSet<>();

                for (PromotionH5Product promotionProduct : promotionDetailProductList)
                {
                    TS34_DeliveryOrderDetailEntity order = new TS34_DeliveryOrderDetailEntity();
                    orderList.add(order);

                    order.setTID(RandomUtils_getFixedUUID(extraBundle, visitRecordID, TItemID++));
                    order.setIsDelete("0");
                    // The set keeps each promotion ID once, however many products came from it.
                    hadSavedPromotionID.add(promotionProduct.SalesPromotionID);
                    order.setSalePromotionID(promotionProduct.SalesPromotionID);
                    order.setOrderID(MS92_ID);
                    order.setRemark(promotionProduct.Remark);
                    order.setUseTypeKey(promotionProduct.UseTypeKey);
                    order.setStockSatus("01");
                    order.setProductID(promotionProduct.ProductID);
                    order.setSpec(promotionProduct.Spec);
                    order.setProductUnit(promotionProduct.ProductUnit);
                    order.setProductName(promotionProduct.ProductName);
                    order.setCount(promotionProduct.Count);
                    order.setPrice(promotionProduct.PromotionPrice);
                    // Promotion lines always use the promotion price and the fixed stock status
                    // "01", and their sum always counts toward the total.
                    order.setSum(NumberUtils.getPrice(Utils.obj2BigDecimal(promotionProduct.Count).multiply(Utils.obj2BigDecimal(promotionProduct.PromotionPrice))));

                    allSalesAmount = allSalesAmount.add(Utils.obj2BigDecimal(order.getSum(), 0.0));
                }
                //保存每一个使用过的返利活动生成一条使用记录(即使有多个产品,也只能是一条记录)
                for (String promotionID : hadSavedPromotionID)
                {
                    TS331_SalesPromotion_UseRecordEntity useRecord = new TS331_SalesPromotion_UseRecordEntity();
                    // HashSet order is not fixed, so which use record gets which subID can differ
                    // between runs; only the range of subIDs is fixed.
                    useRecord.setTID(RandomUtils_getFixedUUID(extraBundle, visitRecordID, TItemID++));
                    useRecord.setIsDelete("0");
                    useRecord.setModuleKey("MS92_DeliveryOrder");
                    useRecord.setModuleKeyID(MS92_ID);
                    useRecord.setCustomerID(this.getCustomerId(extraBundle));
                    useRecord.setSalesPromotionID(promotionID);
                    useRecordList.add(useRecord);
                }
            }
            LogEx.i(this.getClass().getSimpleName(), "allSalesAmount+promtion=", allSalesAmount);
            // Replaces the totals set from TotalAmount with the sum of the line sums. For example,
            // ordinary lines of 100 plus promotion lines of 20 give 120 for both total and
            // receivable.
            ms92.setTotalSum(NumberUtils.getPrice(allSalesAmount));
            ms92.setReceivable(NumberUtils.getPrice(allSalesAmount));

            // With no discount list, receivable stays equal to the total, and privilege keeps the
            // value set in save_getMS92.
            List<PromotionH5DiscountInfo> promotionDiscountInfo = PromotionH5Manager.getDiscountInfoList(this, "Order");
            if (promotionDiscountInfo != null)
            {
                BigDecimal mDiscountAmount = BigDecimal.ZERO;
                for (int i = 0; i < promotionDiscountInfo.size(); i++)
                {
                    PromotionH5DiscountInfo promotionDiscount = promotionDiscountInfo.get(i);
                    TS345_OrderPromotionDetailEntity detailEntity = new TS345_OrderPromotionDetailEntity();
                    detailEntity.setTID(RandomUtils_getFixedUUID(extraBundle, visitRecordID, TItemID++));
                    detailEntity.setIsDelete("0");
                    detailEntity.setOrderID(MS92_ID);
                    detailEntity.setSalesPromotionID(promotionDiscount.SalesPromotionID);
                    detailEntity.setAmount(promotionDiscount.DiscountAmount);
                    // The sequence is the position in the discount list, starting at "0".
                    detailEntity.setSequence(i + "");
                    detailEntity.setModuleKey("13");
                    promotionDetailList.add(detailEntity);
                    mDiscountAmount = mDiscountAmount.add(Utils.obj2BigDecimal(promotionDiscount.DiscountAmount));
                }
                LogEx.i(this.getClass().getSimpleName(), "allSalesAmount+mDiscountAmount=", mDiscountAmount);
                ms92.setPrivilege(NumberUtils.getPrice(mDiscountAmount));
                // Receivable is the sales total minus all discounts; continuing the example,
                // discounts of 15 give privilege 15 and receivable 105.
                ms92.setReceivable(NumberUtils.getPrice(allSalesAmount.subtract(mDiscountAmount)));
            }
        }
        return orderList;
    }

    @Override
    public void setPromotionH5SavedDataJson(String key, String dataJson) {
        // Unlike setLastAutoFillTime, which calls apply, this write calls commit.
        putString(key, dataJson)
                .commit();
    }

    /**
     * Returns the TID for one record of this save from the Bundle, the visit record ID and a
     * subID. Each record within one save passes a different subID: 0 upward for detail, promotion
     * and photo records, and 92, 93 and 94 for the header and status records.
     */
    protected abstract String RandomUtils_getFixedUUID(final Bundle extraBundle, final String visitRecordID, int subID);

}
