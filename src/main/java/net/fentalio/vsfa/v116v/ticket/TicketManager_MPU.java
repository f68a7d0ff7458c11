/*
 * Keeps the same cash-award draft as TicketManager under its own store name, plus a map from award
 * card IDs to selected product ID lists, and builds a text snapshot of the draft for comparison.
 * The three-argument save delegates to the four-argument save with isMngSnapshot false, and
 * saveDataVersion calls it with true. In normal mode the header, details and finance fee records
 * go to the regular tables and upload names. In snapshot mode they get fresh random TIDs and go
 * through saveHistory to the "_History" upload names. Unlike TicketManager, it stamps dataVersion
 * on every record and leaves stock untouched. Every save re-parses the stored JSON, so TIDs
 * changed during a save are never written back to the draft.
 */
package net.fentalio.vsfa.v116v.ticket;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.IStateManagerMapper;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS06_ProductEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v104v.work.make_collections.FinanceTableFactory;
import net.fentalio.vsfa.v104v.work.make_collections.MS223_FinanceFeeEntity;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v104v.work.make_collections.TS90_FinanceFeeDetailEntity;

public class TicketManager_MPU extends WorkBaseStateManager {
    /**
     * These keys match TicketManager, but they live in the "TicketData_MPU" store passed to the
     * base class below.
     */
    private static final String SP_KEY_TOTAL_AMOUNT = "SP_KEY_TOTAL_AMOUNT";
    public static final String CASHAWARDDETAILSBUNDLEKEY = "TS47CashAwardCardDetailEntity兑奖明细";
    public static final String CASHAWARDBUNDLEKEY = "MS126CashAwardCardEntity兑奖主表";
    public static final String SP_KEY_ERROR_LIST = "兑奖错误信息";

    public TicketManager_MPU(String idPrefix) {
        super(idPrefix, "TicketData_MPU");
    }

    public TicketManager_MPU() {
        super("TicketData_MPU");
    }

    @Override
    public List<String> check(Context context, Bundle bundle) {
        return getErrorList();
    }

    @Override
    public void createSnapshot(Context context, Bundle bundle, StringBuilder snapshotForCompare) {
        // An absent or empty detail list appends nothing. Otherwise the first line is the total
        // amount, and each row with a product ID adds one line of six tab-terminated fields, e.g.
        // "CardA\t2\t10.00\tCola\t1\t3.00\t\n". Rows without a product ID never affect the
        // snapshot.
        List<TS47_CashAwardCardDetailEntity> list = getDetailList();
        if(list==null||list.isEmpty()){return;}
        snapshotForCompare.append(getTotalAmount());snapshotForCompare.append('\n');
        for (TS47_CashAwardCardDetailEntity tS47 : list) {
            if (TextUtils.isEmpty(tS47.getProductID())) continue;
            snapshotForCompare       .append(tS47.getAwardCardName());//奖卡名称
            snapshotForCompare.append('\t');
            snapshotForCompare       .append(tS47.getAwardCardNum());//奖卡数量
            snapshotForCompare.append('\t');
            snapshotForCompare       .append(tS47.getTotalSum());//合计金额
            snapshotForCompare.append('\t');
            snapshotForCompare       .append(tS47.getProductName());//产品名称
            snapshotForCompare.append('\t');
            snapshotForCompare       .append(tS47.getProductNum());//产品数量
            snapshotForCompare.append('\t');
            snapshotForCompare       .append(tS47.getPaySum());//兑付金额
            snapshotForCompare.append('\t');
            snapshotForCompare.append('\n');
        }
    }

    @NonNull
    public Map<String,List<String>> getAwardCardIdAndSelectedProductIdListMap(){
        // Gson needs this TypeToken to rebuild the nested HashMap<String, ArrayList<String>>
        // rather than untyped collections.
        Type mapTypeOfToken = new TypeToken<HashMap<String, ArrayList<String>>>() {}.getType();
        Map<String,List<String>> map = getObjectFromJson("AwardCardIdAndSelectedProductIdListMap",mapTypeOfToken);
        // Never returns null: a null result becomes a new empty HashMap. Changes to the returned
        // map are only kept once they are passed back to the setter.
        return map == null ? new HashMap<>() : map;
    }
    public void setAwardCardIdAndSelectedProductIdListMap(@Nullable Map<String,List<String>> value){
        // A null or empty map removes the key, so the getter returns an empty map again.
        if(value==null||value.isEmpty()){
            remove("AwardCardIdAndSelectedProductIdListMap").commit();
        }else{
            putObjectAsJson("AwardCardIdAndSelectedProductIdListMap",value).commit();
        }
    }


    //region 兑奖明细
    public @Nullable List<TS47_CashAwardCardDetailEntity> getDetailList() {//TS47CashAwardCardDetailEntity兑奖明细
        // Returns null, never an empty list, when the key is absent, blank or parses to an empty
        // array.
        String jsonStr = getString(CASHAWARDDETAILSBUNDLEKEY,null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(jsonStr)){
            return null;
        }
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
    /**
     * An empty list removes the key instead of storing "[]", and each call commits at once.
     */
    public void setErrorList(List<String> value) {
        if(value==null||value.size()==0){
            remove(SP_KEY_ERROR_LIST).commit();
        }else{
            putString(SP_KEY_ERROR_LIST, JsonUtils.toJson(value)).commit();
        }
    }
    //endregion

    //region 兑奖主表
    public MS126_CashAwardCardEntity getMS126() {//MS126CashAwardCardEntity兑奖主表
        return JsonUtils.fromJson(getString(CASHAWARDBUNDLEKEY,null),MS126_CashAwardCardEntity.class);

    }
    //endregion

    //region 兑奖金额
    public String getTotalAmount() {
        // The stored string, or null, is always normalised through NumberUtils.getPrice.
        return NumberUtils.getPrice(getString(SP_KEY_TOTAL_AMOUNT,null));
    }
    public void setTotalAmount(String value) {
        // A blank value clears the key; anything else is normalised before it is stored.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
            remove(SP_KEY_TOTAL_AMOUNT).commit();
        }else{
            putString(SP_KEY_TOTAL_AMOUNT, NumberUtils.getPrice(value)).commit();
        }

    }
    //endregion

    @Override
    public Boolean save(Context context, Bundle bundle, int dataVersion) throws Exception {
        // A regular save is the non-snapshot mode of the four-argument save.
        return save(context,bundle,dataVersion,false);
    }

    /**
     * Returns true even when there is no header or no detail rows, in which case nothing is
     * written.
     */
    public Boolean save(Context context, Bundle bundle, int dataVersion, boolean isMngSnapshot) throws Exception {
        MS126_CashAwardCardEntity ms126 = getMS126();//MS126CashAwardCardEntity兑奖主表
        if(ms126==null){
            return true;
        }
        List<TS47_CashAwardCardDetailEntity> tS47list = getDetailList();//TS47CashAwardCardDetailEntity兑奖明细
        if(tS47list==null||tS47list.isEmpty()){
            return true;
        }
        // Every upload task of this save is queued under the visit record ID.
        final String uploadSubID = getVisitRecordID(bundle);
        final boolean isHongChongModifyMode = isHongChongModifyMode(bundle);
        // The header's new TID must be set before the loop, because in snapshot mode each detail's
        // CashAwardCardID is pointed at it.
        if(isMngSnapshot){
        ms126.setTID(RandomUtils.getRrandomUUID());
        }
        ms126.setDataVersion(dataVersion);

        //region generate TS47
        // 设置产品成本单价
        Map<String, MS06_ProductEntity> productMap = new MS06_ProductEntity.Dao(mContext).getAllProductMap();
        // The TID, parent ID and dataVersion are set on every row, including rows without a
        // product ID; the continue below only skips cost pricing for those rows.
        for (TS47_CashAwardCardDetailEntity tS47 : tS47list) {
            if(isMngSnapshot) {
                tS47.setTID(RandomUtils.getRrandomUUID());
                tS47.setCashAwardCardID(ms126.getTID());
            }
            tS47.setDataVersion(dataVersion);
            if (TextUtils.isEmpty(tS47.getProductID()))
                continue;
            MS06_ProductEntity productEntity = productMap.get(tS47.getProductID());
            if (productEntity != null)
                tS47.setCostPrice(NumberUtils.getPrice(productEntity.getCostPrice()));
            else
                tS47.setCostPrice(NumberUtils.getPrice("0.00"));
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
            // context must implement IStateManagerMapper or the cast throws. Without a
            // MakeCollectionsManager, the offset flag stays false and the related document stays
            // null.
            MakeCollectionsManager manager = ((IStateManagerMapper) context).getStateManager(MakeCollectionsManager.class);
            if (manager != null) {
                costOffsetReceivables = manager.isCostOffsetReceivables();
                costOffsetReceivablesRelatedDocuments = manager.getUnChongDiAccountID();
            }

            boolean isEnableV5 = CM01_LesseeCM.isEnableV5();
            if(isEnableV5){
                MS223_FinanceFeeEntity ms223 = FinanceTableFactory.createFinanceFeeEntityV5(ms126.getCustomerID(),getVisitRecordID(bundle), Utils.obj2BigDecimal(ms126.getTotalSum()), dataVersion, costOffsetReceivables, costOffsetReceivablesRelatedDocuments);
                // In a normal save the fee record's TID is the visit record ID; in HongChong
                // modify mode or snapshot mode it is a random UUID instead. It is set before tS90
                // is built because tS90 reads it for both FinanceFeeID and its own TID.
                ms223.setTID(isHongChongModifyMode||isMngSnapshot ? RandomUtils.getRrandomUUID() : getVisitRecordID(bundle));
                TS90_FinanceFeeDetailEntity tS90 = new TS90_FinanceFeeDetailEntity();
                tS90.setDataVersion(dataVersion);
                tS90.setOptDate(VSfaInnerClock.getCurrentDateTime4DB());//操作日期：根据手机时间
                tS90.setFeeType("05");//费用类型
                tS90.setFinanceFeeID(ms223.getTID());//财务统计TID
                tS90.setIsDelete("0");//是否删除0未删除1已删除
                // The detail holds the negated total, e.g. "12.50" becomes -12.5 before
                // NumberUtils.getPrice formats it.
                tS90.setMoney(NumberUtils.getPrice(Utils.obj2double(ms126.getTotalSum(),0.0)*-1));
                tS90.setTID(RandomUtils.getFixedUUID(ms223.getTID(),tS90.getFeeType().hashCode()+tS90.getMoney().hashCode()));

                // Snapshot mode writes both records through saveHistory and queues them under the
                // "_History" upload names. Otherwise the regular save and upload names are used.
                if(isMngSnapshot){
                    new MS223_FinanceFeeEntity.DAO(context).saveHistory(ms223);
                    SyncTaskManager.createUploadData(context, uploadSubID, "MS223_FinanceFee_History", ms223.getTID());
                    new TS90_FinanceFeeDetailEntity.DAO(mContext).saveHistory(tS90);
                    SyncTaskManager.createUploadData(context, uploadSubID, "TS90_FinanceFeeDetail_History", tS90.getTID());
                }else {
                    new MS223_FinanceFeeEntity.DAO(context).save(ms223);
                    SyncTaskManager.createUploadData(context, uploadSubID, "MS223_FinanceFee", ms223.getTID());
                    new TS90_FinanceFeeDetailEntity.DAO(mContext).save(tS90);
                    SyncTaskManager.createUploadData(context, uploadSubID, "TS90_FinanceFeeDetail", tS90.getTID());
                }
            }else {
                // 费用类型固定为05
                MS223_FinanceFeeEntity ms223 = FinanceTableFactory.createFinanceFeeEntity(
                        ms126.getCustomerID(), "05", ms126.getTotalSum(), getVisitRecordID(bundle), costOffsetReceivables, costOffsetReceivablesRelatedDocuments, dataVersion);
                // In the non-V5 branch, the TID chosen by the factory is kept except in modify or
                // snapshot mode, where it is replaced with a random UUID.
                if(isHongChongModifyMode||isMngSnapshot){
                    ms223.setTID(RandomUtils.getRrandomUUID());
                }
                if(isMngSnapshot){
                    new MS223_FinanceFeeEntity.DAO(context).saveHistory(ms223);
                    SyncTaskManager.createUploadData(context, uploadSubID, "MS223_FinanceFee_History", ms223.getTID());
                }else {
                    new MS223_FinanceFeeEntity.DAO(context).save(ms223);
                    SyncTaskManager.createUploadData(context, uploadSubID, "MS223_FinanceFee", ms223.getTID());
                }
            }
        }
        // endregion

        if(isMngSnapshot){
            new MS126_CashAwardCardEntity.DAO().saveHistory(ms126);//保存兑奖
            new TS47_CashAwardCardDetailEntity.Dao().saveHistory(tS47list);//保存兑奖明细
            SyncTaskManager.createUploadData(context, uploadSubID, "MS126_CashAwardCard_History", ms126.getTID());
            SyncTaskManager.createUploadData(context, uploadSubID, "TS47_CashAwardCardDetail_History","TID", tS47list);
        }else {
            new MS126_CashAwardCardEntity.DAO().save(ms126);//保存兑奖
            new TS47_CashAwardCardDetailEntity.Dao().save(tS47list);//保存兑奖明细
            SyncTaskManager.createUploadData(context, uploadSubID, "MS126_CashAwardCard", ms126.getTID());
            SyncTaskManager.createUploadData(context, uploadSubID, "TS47_CashAwardCardDetail", "TID", tS47list);
        }

        return true;
    }


    @Override
    public void saveDataVersion(Context context, Bundle bundle, int dataVersion) throws Exception {
        // Runs the full save in snapshot mode with the given data version, writing history copies
        // with new random IDs.
        save(context, bundle, dataVersion, true);
    }

    /**
     * Header and details are stored or removed together, based only on the detail list, and
     * persisted with one commit.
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
