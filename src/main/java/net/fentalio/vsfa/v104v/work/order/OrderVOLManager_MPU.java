/*
 * Turns the products entered on a VOL order step into a saved delivery order and queues it for
 * upload. Entered lines, remarks, order number and type, totals and error messages are kept in the
 * step's key-value state as strings or JSON. check() validates that state. save() reads the stored
 * sale and also lists, builds one MS92 header and one TS34 line per unit with a positive count,
 * then writes MS92, TS34, MS93 and MS94 records in that order. Each write is followed by an upload
 * task tied to the visit record.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C051;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v104v.work.InputCountChecker;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v104v.work.sell.AutoOrderManager4Sell;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS93_DeliveryOrderStatusEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS94_DeliveryOrderStatusDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.TS34_DeliveryOrderDetailEntity;

/**
 * Serves as the state manager that AutoOrderManager4Sell drives, which is why the last auto-fill
 * time is kept here.
 */
@SuppressWarnings({"JavaDoc", "WeakerAccess"})
public class OrderVOLManager_MPU extends WorkBaseStateManager implements AutoOrderManager4Sell.IStateManager{
    private static final String TAG = "OrderVOL";
    // Defined but not read or written anywhere in this class.
    private static final String SP_KEY_AlSO_DATA_DETAIL_WITH_GROUP = "同组还货商品数据";
    private static final String SP_KEY_AlSO_DATA_DETAIL = "还货商品数据";
    private static final String SP_KEY_SELL_DATA_DETAIL = "销售商品数据";
    private static final String SP_KEY_TOTAL = "今日销售总金额";
    private static final String SP_KEY_REMARK = "Remark";
    private static final String SP_KEY_ERROR_LIST = "错误信息";

    public OrderVOLManager_MPU(String visitRecord) {
        super(visitRecord,TAG);
    }

    public OrderVOLManager_MPU() {
        super(TAG);
    }


    // Builds on any stored error list rather than replacing it, so messages saved through
    // setErrorList appear first. Products with no sub items are skipped. Each sub item must have
    // at least one unit with a positive count. A selected unit whose price is zero, negative or
    // unparsable is an error only when the sub item reports a valid, non-gift VOL price rule.
    @Override
    public List<String> check(Context context,Bundle startArguments) {
        List<String> res = getErrorList();
        if(res == null){
            res = new ArrayList<>();
        }
        List<OrderDetailProductEntity_MPU> saleDataAndDetail = getSaleDataAndDetail();
        for (OrderDetailProductEntity_MPU productItem : saleDataAndDetail) {
            List<OrderUseTypeDetailProduct_MPU> useTypeDetailProducts = productItem.getSubItems();
            if(useTypeDetailProducts == null || useTypeDetailProducts.isEmpty()){
                continue;
            }
            for (OrderUseTypeDetailProduct_MPU useTypeDetailProduct : useTypeDetailProducts) {
                boolean isHadValidRule = useTypeDetailProduct.isHadValidPriceAndNotGiftTypeOfVOL();
                boolean hadSelect = false;
                for (ProductUnit productUnit : useTypeDetailProduct.getUnits()) {
                    // An empty or unparsable count becomes -1, so it is treated the same as an
                    // unselected unit.
                    int count = Utils.obj2int(productUnit.getProductCount(),-1);
                    if(count <= 0){
                        continue;
                    }
                    hadSelect = true;
                    double price = Utils.obj2double(productUnit.getProductPrice(),-1);
                    // Price falls back to -1, so a missing price fails this test and reaches the
                    // rule check below.
                    if(price > 0){
                        continue;
                    }
                    if(isHadValidRule){
                        @SuppressWarnings("UnnecessaryLocalVariable")
                        String errorMsg = String.format(TextUtils.getString(R.string.z1153),useTypeDetailProduct.getUseTypeName(),productUnit.getProductName());
                        res.add(errorMsg);
                    }
                }
                // Reached when every unit's count was zero, negative or unparsable, including a
                // sub item with no units.
                if(!hadSelect){
                    res.add(String.format("%s:\n　　(%s)%s",
                            InputCountChecker.getErrorTipPrefix(),
                            useTypeDetailProduct.getUseTypeName(),
                            useTypeDetailProduct.getSKUName()));
                }
            }
        }
        return res;
    }

    // When nothing is stored, this falls back to a new empty LinkedList, so callers never receive
    // null.
    @NonNull
    public List<OrderDetailProductEntity_MPU> getAlsoDataAndDetail() {
        return JsonUtils.fromJson(
                getString(SP_KEY_AlSO_DATA_DETAIL,null),
                new TypeToken<ArrayList<OrderDetailProductEntity_MPU>>(){}.getType(),
                new LinkedList<OrderDetailProductEntity_MPU>());
    }

    // An empty list removes the key instead of storing an empty JSON array, so the getter returns
    // its empty default.
    public void setAlsoDataAndDetail(List<OrderDetailProductEntity_MPU> value) {
        if(value == null || value.isEmpty()){
            remove(SP_KEY_AlSO_DATA_DETAIL);
        }else{
            putString(SP_KEY_AlSO_DATA_DETAIL, JsonUtils.toJson(value));
        }
        commit();
    }


    // Unlike the constant-keyed entries, the key is written inline and must match the setter's key
    // exactly.
    @NonNull
    public List<String> getBelongGroupFirstItemSkuStatusList(){
        return getStringList("BelongGroupFirstItemSkuStatusList",new ArrayList<String>());
    }

    public void setBelongGroupFirstItemSkuStatusList(List<String> value){
        putStringList("BelongGroupFirstItemSkuStatusList",value).commit();
    }


    // Returns null, never an empty list, when the stored JSON is blank, parses to null or parses
    // to an empty array. check() relies on this null to start a fresh list.
    @Nullable
    public List<String> getErrorList() {
        String json = getString(SP_KEY_ERROR_LIST,null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json)){
            return null;
        }
        List<String> res = JsonUtils.fromJson(json,new TypeToken<ArrayList<String>>(){}.getType());
        if(res == null || res.isEmpty()){
            return null;
        }
        return res;
    }

    // A null or empty list clears the stored entry, keeping it in line with the getter's null
    // result.
    public void setErrorList(List<String> value) {
        if(value == null || value.size() == 0){
            remove(SP_KEY_ERROR_LIST).commit();
        }else{
            putString(SP_KEY_ERROR_LIST,JsonUtils.toJson(value)).commit();
        }
    }


    @Override
    public String getLastAutoFillTime() {
        return getString("LastAutoFillTime",null);
    }

    @Override
    public void setLastAutoFillTime(String value) {
        // Uses apply() rather than commit(), so the write completes asynchronously, unlike most
        // setters here.
        putString("LastAutoFillTime", value).apply();
    }

    // The serial-number default is not written back, so the number only stays fixed across calls
    // once setOrderNumber stores one.
    public String getOrderNumber() {
        return getString("OrderNumber",VSfaConfig.getSerialNumber());
    }

    public void setOrderNumber(String value) {
        putString("OrderNumber", value).apply();
    }

    @NonNull
    public String getOrderType() {
        return getString("OrderType","05");
    }

    // A blank or whitespace-only value removes the key, so getOrderType goes back to its "05"
    // default.
    public void setOrderType(@Nullable String value) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
            remove("OrderType");
        }else {
            putString("OrderType", value);
        }
        commit();
    }

    public String getRemark() {
        return getString(SP_KEY_REMARK,"");
    }

    public void setRemark(String value) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
            remove(SP_KEY_REMARK);
        }else {
            putString(SP_KEY_REMARK, value);
        }
        commit();
    }

    // Holds the sale lines that check() validates. save() also reads them, placing them ahead of
    // the also lines.
    @NonNull
    public List<OrderDetailProductEntity_MPU> getSaleDataAndDetail() {
        return JsonUtils.fromJson(
                getString(SP_KEY_SELL_DATA_DETAIL,null),
                new TypeToken<ArrayList<OrderDetailProductEntity_MPU>>(){}.getType(),
                new LinkedList<OrderDetailProductEntity_MPU>());
    }

    public void setSaleDataAndDetail(List<OrderDetailProductEntity_MPU> value) {
        if(value == null || value.isEmpty()){
            remove(SP_KEY_SELL_DATA_DETAIL);
        }else{
            putString(SP_KEY_SELL_DATA_DETAIL,JsonUtils.toJson(value));
        }
        commit();
    }

    // Read in save_getTS34List to mark lines whose SKU was scanned; a null holder means no line is
    // marked.
    @Nullable
    public ScannedSkuHolder getScannedSkuHolder() {
        return getObjectFromJson("ScannedSkuHolder",ScannedSkuHolder.class);
    }

    public void setScannedSkuHolder(@Nullable ScannedSkuHolder value) {
        putObjectAsJson("ScannedSkuHolder", value).commit();
    }

    // The stored value is normalized through getPrice on read as well as on write.
    public String getTotalAmount() {
        return OrderVOLPriceManager.NumberUtils.getPrice(getString(SP_KEY_TOTAL, null));
    }

    public void setTotalAmount(String value) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
            remove(SP_KEY_TOTAL);
        }else{
            putString(SP_KEY_TOTAL, OrderVOLPriceManager.NumberUtils.getPrice(value));
        }
        commit();
    }

    // Caches the deserialized total info so repeated reads skip JSON parsing. If nothing is
    // stored, the field stays null and each call parses again.
    private ProductTotalInfoHelper.TotalInfo4All mTotalInfo;
    public ProductTotalInfoHelper.TotalInfo4All getTotalInfo() {
        if(mTotalInfo == null){
            mTotalInfo = getObjectFromJson("TotalInfo",ProductTotalInfoHelper.TotalInfo4All.class);
        }
        return mTotalInfo;
    }

    // Updates the cache and the stored JSON together so the cache never holds a stale value.
    public void setTotalInfo(ProductTotalInfoHelper.TotalInfo4All value) {
        mTotalInfo = value;
        putObjectAsJson("TotalInfo",value);
        commit();
    }

    @Nullable
    public String getVolCusCreditJson(){
        return getString("VolCusCreditJson",null);
    }


    // Unlike the other setters, it neither commits nor applies. It returns this state so the
    // caller can finish the write.
    public BaseState setVolCusCreditJson(String value){
        if(TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            remove("VolCusCreditJson");
        } else {
            putString("VolCusCreditJson",value);
        }
        return this;
    }

    // Returns FALSE without writing anything when no unit has a positive count. Building the TS34
    // lines can throw when a DuiJiang price configuration is missing. Because that happens before
    // the first DAO call, a failed build also leaves the database untouched.
    @Override
    public Boolean save(Context context,Bundle startArguments) throws Exception {
        // Sale lines come first, then also lines, which fixes the order of the TS34 index-based
        // IDs.
        List<OrderDetailProductEntity_MPU> saleDataAndDetail = new LinkedList<>();
        saleDataAndDetail.addAll(getSaleDataAndDetail());
        saleDataAndDetail.addAll(getAlsoDataAndDetail());
        ScannedSkuHolder scannedSkuHolder = getScannedSkuHolder();

        // The header ID is derived from the visit record ID and the work step ID's hash plus 92.
        // The MS93 and MS94 IDs are derived from it in turn.
        String MS92_ID = RandomUtils.getFixedUUID(getVisitRecordID(startArguments),getWorkStepId(startArguments).hashCode() + 92);

        List<TS34_DeliveryOrderDetailEntity> saveList = new ArrayList<>();
        MS92_DeliveryOrderEntity ms92 = save_getMS92(startArguments, MS92_ID);
        BigDecimal totalSum = save_getTS34List(saveList, scannedSkuHolder, saleDataAndDetail, MS92_ID, ms92.getCustomerID());
        // The total is set before the empty check, but it is only persisted when lines exist.
        ms92.setTotalSum(OrderVOLPriceManager.NumberUtils.getPrice(totalSum));
        if(saveList.isEmpty()){
            return Boolean.FALSE;
        }

        // The customer-credit hook runs after the header total is known and before the header is
        // saved.
        if(WebApi4CusCredit.isEnable()) {
            WebApi4CusCredit.onSave(this, ms92);
        }

        // The header and its lines are saved first, then the status row that references the header
        // ID, then the status detail that copies from that status.
        save_Ms92AndTs34_saveAndUpload(context, getVisitRecordID(startArguments),ms92, saveList);
        MS93_DeliveryOrderStatusEntity ms93 = save_getMS93(MS92_ID);
        new MS93_DeliveryOrderStatusEntity.Dao(mContext).save(ms93);
        SyncTaskManager.createUploadData(getVisitRecordID(startArguments), "MS93_DeliveryOrderStatus", ms93.getTID());

        MS94_DeliveryOrderStatusDetailEntity ms94 = save_getMS94(ms93);
        new MS94_DeliveryOrderStatusDetailEntity.Dao(mContext).save(ms94);
        SyncTaskManager.createUploadData(getVisitRecordID(startArguments), "MS94_DeliveryOrderStatusDetail", ms94.getTID());

        return Boolean.TRUE;
    }

    // Each table is saved locally before its upload task is created. TS34 lines go through
    // sortSave and are queued as one batch keyed by TID.
    protected void save_Ms92AndTs34_saveAndUpload(Context context, String visitId,MS92_DeliveryOrderEntity ms92, List<TS34_DeliveryOrderDetailEntity> saveList) throws Exception {
        new MS92_DeliveryOrderEntity.DAO(mContext).save(ms92);
        SyncTaskManager.createUploadData(
                visitId,
                "MS92_DeliveryOrder",
                "TID",
                Collections.singletonList(ms92));
        new TS34_DeliveryOrderDetailEntity.DAO(mContext).sortSave(saveList);
        SyncTaskManager.createUploadData(
                visitId,
                "TS34_DeliveryOrderDetail",
                "TID",
                saveList);
    }

    // The account and person fields are copied from the last login. Maker fields then copy the
    // values just set, so the maker always matches the logged-in person.
    @NonNull
    protected MS92_DeliveryOrderEntity save_getMS92(Bundle startArguments, String MS92_ID) {
        MS92_DeliveryOrderEntity ms92 = new MS92_DeliveryOrderEntity();
        ms92.setTID(MS92_ID);
        ms92.setIsDelete("0");
        ms92.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms92.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms92.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms92.setMakerAccountID(ms92.getAccountID());
        ms92.setMakerPersonName(ms92.getPersonName());
        ms92.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());

        ms92.setCustomerID(getCustomerId(startArguments));
        ms92.setCustomerName(getCustomerName(startArguments));
        ms92.setVisitID(getVisitRecordID(startArguments));

        ms92.setOrderSource("01");
        ms92.setOrderNumber(getOrderNumber());

        ms92.setOrderDate(VSfaInnerClock.getCurrentDateTime4DB());
        ms92.setDeliveryOrderDate(VSfaInnerClock.getCurrentDateTime4DB());
        ms92.setRemark(getRemark());
        ms92.setOrderType(getOrderType());
        // The requested delivery date is explicitly left null for this order source.
        ms92.setREQDeliverDate(null);
        return ms92;
    }

    @NonNull
    private MS94_DeliveryOrderStatusDetailEntity save_getMS94(MS93_DeliveryOrderStatusEntity ms93) {
        MS94_DeliveryOrderStatusDetailEntity ms94 = new MS94_DeliveryOrderStatusDetailEntity();
        ms94.setTID(RandomUtils.getFixedUUID(ms93.getDeliveryOrderID(), 94));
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

    // The status key comes from the lessee configuration's default for VOL MS93 records.
    @NonNull
    private MS93_DeliveryOrderStatusEntity save_getMS93(String MS92_ID) {
        MS93_DeliveryOrderStatusEntity ms93 = new MS93_DeliveryOrderStatusEntity();
        ms93.setTID(RandomUtils.getFixedUUID(MS92_ID, 93));
        ms93.setIsDelete("0");
        ms93.setDeliveryOrderID(MS92_ID);
        ms93.setOrderStatusKey(CM01_LesseeCM.getDefaultStatus4Ms93VOL());
        ms93.setOperateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        return ms93;
    }

    // Appends one TS34 per unit with a positive count to saveList and returns the sum of their
    // amounts. The caller sees an empty saveList when nothing was selected.
    @NonNull
    protected BigDecimal save_getTS34List(List<TS34_DeliveryOrderDetailEntity> saveList, ScannedSkuHolder scannedSkuHolder,
                                        List<OrderDetailProductEntity_MPU> saleDataAndDetail, String MS92_ID, String customerId ) {
        // Price info is keyed by product ID concatenated with stock status. For example, product
        // "P1" with status "03" is looked up as "P103".
        final Map<String, OrderVOLPriceManager.PriceInfo> productIDStatusAndPriceInfoMap = OrderVOLPriceManager.getProductIDStatusAndPriceInfoMap(customerId);
        BigDecimal totalSum = BigDecimal.ZERO;
        // The index advances only when a line is written. Lines are therefore numbered 0, 1, 2 and
        // so on across every item without gaps, and each number feeds that line's TID.
        int index = 0;
        for (OrderDetailProductEntity_MPU orderItem : saleDataAndDetail) {
            List<OrderUseTypeDetailProduct_MPU> subItems = orderItem.getSubItems();
            if(subItems == null || subItems.isEmpty()){
                continue;
            }
            for (OrderUseTypeDetailProduct_MPU orderSubItem : subItems) {
                for (ProductUnit unit : orderSubItem.getUnits()) {
                    int count = Utils.obj2int(unit.getProductCount(), -1);
                    if(count <= 0){
                        continue;
                    }
                    TS34_DeliveryOrderDetailEntity ts34 = new TS34_DeliveryOrderDetailEntity();
                    saveList.add(ts34);

                    ts34.setTID(RandomUtils.getFixedUUID(MS92_ID, index++));
                    ts34.setIsDelete("0");
                    ts34.setOrderID(MS92_ID);
                    ts34.setRemark(orderSubItem.getRemark());
                    ts34.setUseTypeKey(orderSubItem.getUseTypeKey());
                    ts34.setStockSatus(orderSubItem.getStockStatus());
                    ts34.setSpec(unit.getSpec());
                    ts34.setProductID(unit.getProductID());
                    ts34.setProductUnit(unit.getProductUnit());
                    ts34.setProductName(unit.getProductName());

                    // For a DuiJiang stock status, price and amount come from the configured price
                    // and factor rather than from the entered unit price.
                    if(OrderVOLStockStatusHelper.isStockStatusOfDuiJiang(orderSubItem.getStockStatus())) {
                        // A missing configuration aborts the whole save with a RuntimeException
                        // that names the product.
                        OrderVOLPriceManager.PriceInfo priceInfo = productIDStatusAndPriceInfoMap.get(unit.getProductID() + orderSubItem.getStockStatus());
                        if(priceInfo == null){
                            LogEx.w(TAG,"无法获取兑奖配置信息",unit.getProductName(),unit.getProductID(),"SKU=",unit.getSKU());
                            throw new RuntimeException(String.format(TextUtils.getString(R.string.z1115),unit.getProductName()));
                        }
                        // The unit price is DJPrice / Factor to 10 decimals, and the sum is count
                        // / Factor × DJPrice. For DJPrice 12, Factor 6 and count 3, the price is
                        // 2.0000000000 and the sum is 3/6 × 12 = 6 before getPrice formatting.
                        BigDecimal DXFactor = Utils.obj2BigDecimal(priceInfo.Factor);
                        BigDecimal DJPrice = Utils.obj2BigDecimal(priceInfo.DJPrice);
                        ts34.setCount(unit.getProductCount());
                        // 单价保留10位小数
                        ts34.setPrice(OrderVOLPriceManager.NumberUtils.getRoundPoint(DJPrice.divide(DXFactor, 10, BigDecimal.ROUND_HALF_EVEN),10));
                        ts34.setSum(OrderVOLPriceManager.NumberUtils.getPrice(Utils.obj2BigDecimal(unit.getProductCount()).divide(DXFactor, MathContext.DECIMAL128).multiply(DJPrice)));
                    }else{
                        // Use type "10" stores its count negated. For example, an entered count of
                        // "4" is saved as "-4", so its sum is negative and reduces the total.
                        if("10".equals(orderSubItem.getUseTypeKey())){
                            ts34.setCount(String.valueOf(Utils.obj2BigDecimal(unit.getProductCount()).multiply(BigDecimal.valueOf(-1)).intValue()));
                        }else {
                            ts34.setCount(unit.getProductCount());
                        }
                        ts34.setPrice(unit.getProductPrice());
                        // The sum uses the possibly negated count, so -4 at price 2.5 gives -10.
                        // Sub items without a valid non-gift VOL price get a null sum.
                        ts34.setSum(orderSubItem.isHadValidPriceAndNotGiftTypeOfVOL()
                                ? OrderVOLPriceManager.NumberUtils.getPrice(Utils.obj2BigDecimal(ts34.getCount()).multiply(Utils.obj2BigDecimal(unit.getProductPrice())))
                                : null);
                    }
                    // Each line's sum is added as it is built, so the header total equals the sum
                    // of the lines in saveList.
                    totalSum = totalSum.add(Utils.obj2BigDecimal(ts34.getSum()));
                    // Source type is "1" only when a scanned holder exists and contains the unit's
                    // SKU.
                    ts34.setSourceType((scannedSkuHolder != null && scannedSkuHolder.contains(unit.getSKU())) ? "1" : "0");
                }
            }
        }
        return totalSum;
    }
}
