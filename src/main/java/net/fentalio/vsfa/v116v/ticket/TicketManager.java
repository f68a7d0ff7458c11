/*
 * Keeps a cash-award redemption draft in the key-value store of WorkBaseStateManager as JSON
 * strings: a header entity, its detail rows, an error list and a total amount. On save it writes
 * that draft to the database, queues upload tasks and lowers vehicle stock. Callers fill the draft
 * through setCashAwardAndDetails, setTotalAmount and setErrorList, and check reports the stored
 * errors. save loads the vehicle-warehouse stock map once and passes that same map instance to
 * StockOperationPresentation.saveUnpackData and then to saveMS126AndTS47. saveMS126AndTS47 prices
 * the detail rows, fixes header fields, writes finance fee records for a non-zero total, saves
 * header and details, and then subtracts redeemed quantities from stock entities taken from, or
 * added to, that map.
 */
package net.fentalio.vsfa.v116v.ticket;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.IStateManagerMapper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS06_ProductEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v104v.work.make_collections.FinanceTableFactory;
import net.fentalio.vsfa.v104v.work.make_collections.MS223_FinanceFeeEntity;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v104v.work.make_collections.TS90_FinanceFeeDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

public class TicketManager extends WorkBaseStateManager {
    /**
     * Key for the total amount; the stored value is already normalised by NumberUtils.getPrice in
     * setTotalAmount.
     */
    private static final String SP_KEY_TOTAL_AMOUNT = "SP_KEY_TOTAL_AMOUNT";
    /**
     * The values of these keys are also the storage keys, and they are identical to the keys in
     * TicketManager_MPU.
     */
    public static final String CASHAWARDDETAILSBUNDLEKEY = "TS47CashAwardCardDetailEntity兑奖明细";
    public static final String CASHAWARDBUNDLEKEY = "MS126CashAwardCardEntity兑奖主表";
    public static final String SP_KEY_ERROR_LIST = "兑奖错误信息";

    public TicketManager(String idPrefix) {
        super(idPrefix, "TicketData");
    }

    public TicketManager() {
        super("TicketData");
    }

    @Override
    public List<String> check(Context context, Bundle bundle) {
        // Validation only returns the error list stored earlier through setErrorList; null means
        // no errors, because getErrorList returns null for a missing, blank or empty list.
        return getErrorList();
    }

    //region 兑奖明细
    public List<TS47_CashAwardCardDetailEntity> getDetailList() {//TS47CashAwardCardDetailEntity兑奖明细
        // Returns null instead of an empty list when the key is absent, blank or parses to an
        // empty array.
        String jsonStr = getString(CASHAWARDDETAILSBUNDLEKEY,null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(jsonStr)){
            return null;
        }
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds TS47
        // entities rather than generic maps.
        List<TS47_CashAwardCardDetailEntity> list = JsonUtils.fromJson(jsonStr,new TypeToken<ArrayList<TS47_CashAwardCardDetailEntity>>(){}.getType());
            return (list==null||list.isEmpty())?null:list;
    }

    //endregion

    //region 兑奖错误信息
    public List<String> getErrorList() {
        String jsonStr = getString(SP_KEY_ERROR_LIST,null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(jsonStr)){
            return null;
        }
        List<String> list = JsonUtils.fromJson(jsonStr,new TypeToken<ArrayList<String>>(){}.getType());
        return (list==null||list.isEmpty())?null:list;
    }
    public void setErrorList(List<String> value) {
        // An empty list removes the key instead of storing "[]"; getErrorList treats both cases as
        // null anyway.
        if(value==null||value.size()==0){
            // Each setter commits on its own, so every change is persisted as soon as it is made.
            remove(SP_KEY_ERROR_LIST).commit();
        }else{
            putString(SP_KEY_ERROR_LIST, JsonUtils.toJson(value)).commit();
        }

    }
    //endregion

    //region 兑奖主表
    public MS126_CashAwardCardEntity getMS126() {//MS126CashAwardCardEntity兑奖主表
        // saveMS126AndTS47 treats a null result as nothing to save.
        return JsonUtils.fromJson(getString(CASHAWARDBUNDLEKEY,null),MS126_CashAwardCardEntity.class);

    }
    //endregion

    private StockEntity getStockEntity(Map<String, StockEntity> stockPIDAndStateMap, TS47_CashAwardCardDetailEntity tS47) {
        // The map key is the product ID followed by status "01", e.g. product "P1" gives "P101". A
        // missing entry is created with that status and put into the map, so later rows for the
        // same product get the same instance and keep decrementing it.
        StockEntity stockEntity = stockPIDAndStateMap.get(tS47.getProductID() + "01");
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(tS47.getProductID());
            stockEntity.setStockSatus("01");
            stockPIDAndStateMap.put(tS47.getProductID() + "01", stockEntity);
        }
        return stockEntity;
    }

    //region 兑奖金额
    public String getTotalAmount() {
        // The stored string, or null when there is none, always passes through
        // NumberUtils.getPrice before it is returned.
        return NumberUtils.getPrice(getString(SP_KEY_TOTAL_AMOUNT,null));
    }
    public void setTotalAmount(String value) {
        // A blank value clears the key; any other value is normalised before storing, so it
        // matches what getTotalAmount returns.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
            remove(SP_KEY_TOTAL_AMOUNT).commit();
        }else{
            putString(SP_KEY_TOTAL_AMOUNT, NumberUtils.getPrice(value)).commit();
        }

    }
    //endregion

    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        String VehicleWarehouse = VSfaConfig.getVehicleWarehouseID();
        // This map is loaded once; saveMS126AndTS47 then reads and extends this same instance when
        // it adjusts stock.
        Map<String, StockEntity> stockPIDAndStateMap = new StockEntity.Dao(context).getPidStatusAndEntityMap(VehicleWarehouse);
        // 保存卸货数据
        StockOperationPresentation.getInstance().saveUnpackData(stockPIDAndStateMap);
        saveMS126AndTS47(context, bundle,getVisitRecordID(bundle), stockPIDAndStateMap);
        // Always returns true; failures surface only as exceptions from the steps above.
        return true;
    }
    private void saveMS126AndTS47(Context context, Bundle bundle,String uploadMainID,Map<String, StockEntity> stockPIDAndStateMap) throws Exception {
        MS126_CashAwardCardEntity ms126 = getMS126();//MS126CashAwardCardEntity兑奖主表
        // A missing header or missing detail rows end the save with nothing written: no finance
        // record, no stock change.
        if(ms126==null){
            return;
        }
        List<TS47_CashAwardCardDetailEntity> tS47list = getDetailList();//TS47CashAwardCardDetailEntity兑奖明细
        if(tS47list==null||tS47list.isEmpty()){
            return;
        }

        //region generate TS47
        // 设置产品成本单价
        List<TS47_CashAwardCardDetailEntity> exchangeProductList = new ArrayList<>();//兑换的产品
        Map<String, MS06_ProductEntity> productMap = new MS06_ProductEntity.Dao(mContext).getAllProductMap();
        for (TS47_CashAwardCardDetailEntity tS47 : tS47list) {
            // Rows without a product ID get no cost price and are kept out of exchangeProductList,
            // so they do not reduce stock. They are still saved with tS47list further down.
            if (TextUtils.isEmpty(tS47.getProductID()))
                continue;
            MS06_ProductEntity productEntity = productMap.get(tS47.getProductID());
            // The cost price comes from the product table; an unknown product ID gets "0.00",
            // normalised the same way.
            if (productEntity != null)
                tS47.setCostPrice(NumberUtils.getPrice(productEntity.getCostPrice()));
            else
                tS47.setCostPrice(NumberUtils.getPrice("0.00"));
            exchangeProductList.add(tS47);
        }
        // endregion

        // region generate MS126
        BigDecimal totalAmount = Utils.obj2BigDecimal(getTotalAmount(), 0.0);
        ms126.setTotalSum(NumberUtils.getPrice(totalAmount));
        ms126.setCollectionStauts("0");
        ms126.setVerification("0.00");
        // endregion

        // region MS223 分两项 一项为应收,一项为抵扣应收
        if (totalAmount.doubleValue() != 0) {
            boolean costOffsetReceivables = false;
            String costOffsetReceivablesRelatedDocuments = null;
            // context must implement IStateManagerMapper or this cast throws ClassCastException.
            // With no MakeCollectionsManager registered, the offset flag stays false and the
            // related document stays null.
            MakeCollectionsManager manager = ((IStateManagerMapper) context).getStateManager(MakeCollectionsManager.class);
            if (manager != null) {
                costOffsetReceivables = manager.isCostOffsetReceivables();
                costOffsetReceivablesRelatedDocuments = manager.getUnChongDiAccountID();
            }
            // The V5 branch writes an MS223 record plus one TS90 detail. The non-V5 branch writes
            // only an MS223 record with fee type "05".
            if (CM01_LesseeCM.isEnableV5()) {
                String ms223TID = getVisitRecordID(bundle);
                MS223_FinanceFeeEntity ms223 = FinanceTableFactory.createFinanceFeeEntityV5(ms126.getCustomerID(), ms223TID, Utils.obj2BigDecimal(ms126.getTotalSum()), 0, costOffsetReceivables, costOffsetReceivablesRelatedDocuments);
                new MS223_FinanceFeeEntity.DAO(context).save(ms223);
                SyncTaskManager.createUploadData(context, uploadMainID, "MS223_FinanceFee", ms223.getTID());

                TS90_FinanceFeeDetailEntity tS90 = new TS90_FinanceFeeDetailEntity();
                tS90.setDataVersion(0);
                tS90.setOptDate(VSfaInnerClock.getCurrentDateTime4DB());//操作日期：根据手机时间
                tS90.setFeeType("05");//费用类型
                tS90.setFinanceFeeID(ms223.getTID());//财务统计TID
                tS90.setIsDelete("0");//是否删除0未删除1已删除
                // The detail carries the negated total: a TotalSum of "12.50" becomes -12.5 before
                // NumberUtils.getPrice formats it.
                tS90.setMoney(NumberUtils.getPrice(Utils.obj2double(ms126.getTotalSum(), 0.0) * -1));
                // This TID is built from the fee record's TID plus the sum of the hash codes of
                // the fee type and money strings.
                tS90.setTID(RandomUtils.getFixedUUID(ms223.getTID(), tS90.getFeeType().hashCode() + tS90.getMoney().hashCode()));
                new TS90_FinanceFeeDetailEntity.DAO(mContext).save(tS90);
                SyncTaskManager.createUploadData(context, uploadMainID, "TS90_FinanceFeeDetail", tS90.getTID());
            } else {
                // 费用类型固定为05
                MS223_FinanceFeeEntity ms223 = FinanceTableFactory.createFinanceFeeEntity(
                        ms126.getCustomerID(), "05", ms126.getTotalSum(), getVisitRecordID(bundle), costOffsetReceivables, costOffsetReceivablesRelatedDocuments, 0);
                new MS223_FinanceFeeEntity.DAO(context).save(ms223);
                SyncTaskManager.createUploadData(context, uploadMainID, "MS223_FinanceFee", ms223.getTID());
            }
        }
        // endregion

        new MS126_CashAwardCardEntity.DAO().save(ms126);//保存兑奖
        new TS47_CashAwardCardDetailEntity.Dao().save(tS47list);//保存兑奖明细
        SyncTaskManager.createUploadData(context, uploadMainID, "MS126_CashAwardCard", ms126.getTID());
        SyncTaskManager.createUploadData(context, uploadMainID, "TS47_CashAwardCardDetail","TID", tS47list);

        // When every row lacked a product ID, the stock is left unchanged.
        if (exchangeProductList.isEmpty())
            return;

        // region 减少库存
        ArrayList<StockEntity> stockEntityList = new ArrayList<>(exchangeProductList.size());
        for (TS47_CashAwardCardDetailEntity tS47 : exchangeProductList) {
            StockEntity stockEntity = getStockEntity(stockPIDAndStateMap, tS47);
            if (!stockEntityList.contains(stockEntity)) {
                stockEntityList.add(stockEntity);
            }
            int stockCount = Utils.obj2int(stockEntity.getCount(), 0) - Utils.obj2int(tS47.getProductNum(), 0);
            stockEntity.setCount(NumberUtils.getInt(stockCount));
        }
        // All changed stock rows are saved in one call, after the header and details have been
        // saved.
        new StockEntity.Dao(context).save(stockEntityList);
        // endregion
    }

    /**
     * Header and details are stored or removed together, based only on the detail list. A null or
     * empty list clears both keys even when a header is given. A single commit persists both
     * changes.
     */
    public void setCashAwardAndDetails(MS126_CashAwardCardEntity ms126, List<TS47_CashAwardCardDetailEntity> tS47list) {
        if (tS47list == null || tS47list.size() == 0) {
            remove(CASHAWARDBUNDLEKEY);
            remove(CASHAWARDDETAILSBUNDLEKEY);
        } else {
            putString(CASHAWARDBUNDLEKEY, JsonUtils.toJson(ms126));
            putString(CASHAWARDDETAILSBUNDLEKEY, JsonUtils.toJson(tS47list));
        }
        commit();
    }
}
