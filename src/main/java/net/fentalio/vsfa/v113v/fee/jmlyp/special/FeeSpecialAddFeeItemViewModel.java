/*
 * Holds the form state for adding one special fee item to a customer's fee agreement, checks that
 * state, and writes the agreement with its dependent rows. Callers fill the count, remark,
 * position, asset-code and redemption maps and lists, and may replace the default start and end
 * dates. checkIsInvalid runs the field, rule and redemption checks; save runs none of them itself.
 * save builds and stores the agreement header, then writes payment, block, detail, redemption and
 * asset rows that point to the header's TID. It queues every write for upload under the caller's
 * tmpFeeAgreeTID.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.HashMapObservable;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS69_FeePaymentDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.RS140_FeeBlockEntity;
import net.fentalio.vsfa.v120v.asset.MS184_AssetEntity;

@SuppressWarnings("WeakerAccess")
public class FeeSpecialAddFeeItemViewModel {
    /**
     * Log tag for the warnings written when payment or block rows are skipped at save time.
     */
    private static final String TAG = "FeeSpecialFeeAgreement";
    /**
     * Source of the customer ID, pinXiang ID, contact phone, signature path and selected customer
     * block info, all read when checking or saving.
     */
    @NonNull
    protected final FeeSpecialAddModel mFeeSpecialAddModel;
    @NonNull
    protected final MS175_FeeItemEntity mSelectedFeeItem;
    /**
     * One entry per redemption period. Each entry's Date is the key into the two month maps below,
     * and its getMaxCount caps the count entered for that Date.
     */
    @NonNull
    protected final List<DuiXianEntity> mDuiXianPlanList = new ArrayList<>();

    /**
     * Null means unset; checkIsInvalid rejects a null start date before any other check runs.
     */
    @Nullable
    protected Calendar mFeeStartDateAsCalendar;
    /**
     * Null means unset; checkIsInvalid rejects it, and checkFeeItemIsValid compares it against the
     * fee item's maximum end date.
     */
    @Nullable
    protected Calendar mFeeEndDateAsCalendar;
    protected String mRemark;
    /**
     * Assigned once, on the first call to getFeeNumber.
     */
    protected String mFeeNumber;
    /**
     * Keyed by fee item TID, but only the selected item's TID is read. The value is parsed as a
     * double, and a missing or unparseable value counts as 0.
     */
    @NonNull
    protected final Map<String,String> mFeeItemIdAndCountValueMap = new HashMap<>();
    /**
     * Keyed by DuiXianEntity.Date and holds the entered redemption count for that period. It is
     * checked against the period's maximum and rounded to 2 places when saved.
     */
    @NonNull
    protected final Map<String,String> mSelectedDuiXianMonthAndCountValueMap = new HashMap<>();
    /**
     * Keyed by DuiXianEntity.Date; the value is copied unchanged into each redemption row's
     * standard count.
     */
    @NonNull
    protected final Map<String,String> mSelectedDuiXianMonthAndStandardCountValueMap = new HashMap<>();
    /**
     * Only the first node is read, and its tag is cast to MS177_FeeProductEntity. When the list is
     * empty, no redemption rows are written.
     */
    @NonNull
    protected final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedDuiXianProductList = new ArrayList<>();
    /**
     * Only the key of the KeyValueEntity is stored, as the detail row's place info.
     */
    @NonNull
    protected final Map<String, KeyValueEntity> mFeeItemIdAndPositionInfoValueMap = new HashMap<>();
    @NonNull
    protected final HashMapObservable<String,String> mFeeItemIdAndRemarkValueMap = new HashMapObservable<>();
    /**
     * Written to every saved asset row's F01 field as "1" when true and "0" when false.
     */
    protected boolean mIsTheNewAsset;
    /**
     * Each code becomes one asset row. For an asset fee item the list must hold at least one code
     * to pass validation.
     */
    protected final List<String> mAssetCodeList = new ArrayList<>();

    protected double mSelectedFeeItemStandardCount = -1;
    protected double mSelectedFeeItemStandardMaxCount = -1;

    public FeeSpecialAddFeeItemViewModel(@NonNull FeeSpecialAddModel feeSpecialAddModel, @NonNull MS175_FeeItemEntity selectedFeeItemEntity) {
        mFeeSpecialAddModel = feeSpecialAddModel;
        mSelectedFeeItem = selectedFeeItemEntity;
        // By default the period starts now and ends one month later minus one day.
        mFeeStartDateAsCalendar = VSfaInnerClock.getCurrentCalendar();
        mFeeEndDateAsCalendar = getDefaultEndDate();
    }
    /**
     * From the 15th of a month this gives the 14th of the next month. From 31 January, Calendar
     * clamps the month step to the last day of February, and the result is the day before that.
     */
    private static Calendar getDefaultEndDate(){
        Calendar defaultValue = VSfaInnerClock.getCurrentCalendar();
        defaultValue.add(Calendar.MONTH,1);
        defaultValue.add(Calendar.DAY_OF_MONTH,-1);
        return defaultValue;
    }
    /**
     * Walks the plan in order and stops at the first period whose entered count exceeds its
     * maximum. It shows that period's Date and the maximum rounded to 2 places. A missing count
     * counts as 0, and an empty plan passes.
     */
    protected boolean checkDuiXianProductCountIsValid() {
        for (DuiXianEntity duiXianItem:mDuiXianPlanList){
            double max = duiXianItem.getMaxCount().doubleValue();
            double yourSelectedDuiXianCount = Utils.obj2double(mSelectedDuiXianMonthAndCountValueMap.get(duiXianItem.Date),0);
            if(yourSelectedDuiXianCount > max) {
                ToastEx.show(duiXianItem.Date + TextUtils.getString(R.string.info_large_duixian_count) + FeeSpecialAddModel.NumberFormatUtils_getRoundPoint(max, 2));
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure with a toast. The order is
     * duplicate item, positive count, minimum, multiple of factor, latest end date, then asset
     * codes. endDate is used only for the latest-end-date check; the duplicate query reads the
     * stored start and end dates.
     */
    protected boolean checkFeeItemIsValid(Calendar endDate) {
        MS175_FeeItemEntity feeItemEntity = mSelectedFeeItem;
        //检查是否重复
        if(!feeItemEntity.getConfigObject().isRepeatable()){
            // Items marked repeatable skip this query, so they may overlap an existing agreement
            // for the same customer and pinXiang.
            if(isHadTheSameItemInValidDate(mFeeSpecialAddModel.getCustomerId(), getDBDate(getFeeStartDateAsCalendar()), getDBDate(getFeeEndDateAsCalendar()), feeItemEntity.getTID(),mFeeSpecialAddModel.getPinXiangID())) {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1005),feeItemEntity.getFeeItemName()));
                return false;
            }
        }
        double yourCount = Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemEntity.getTID()),0);
        // A missing count parses to 0 and is rejected here, like an explicit zero or a negative
        // count.
        if(yourCount <= 0){
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1006),feeItemEntity.getFeeItemName()));
            return false;
        }

        double min = Utils.obj2double(mSelectedFeeItem.getMinCount(),0);
        // A minimum of 0 or less, or one that does not parse, turns the minimum check off.
        if(min > 0){
            if(yourCount < min){
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1008),feeItemEntity.getFeeItemName(),feeItemEntity.getMinCount()));
                return false;
            }
        }
        BigDecimal Factor = Utils.obj2BigDecimal(mSelectedFeeItem.getFactor(),0);
        if(Factor.doubleValue() > 0){
            // For factor 6, a count of 12 leaves remainder 0 and passes, while 10 leaves 4 and
            // fails. compareTo is used because it ignores scale, so a zero remainder such as 0.0
            // still matches ZERO.
            if(BigDecimal.valueOf(yourCount).remainder(Factor).compareTo(BigDecimal.ZERO) != 0){
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1010),feeItemEntity.getFeeItemName(),feeItemEntity.getFactor()));
                return false;
            }
        }
        Calendar maxDate = feeItemEntity.getConfigObject().getMaxEndDate();
        // A null maximum means no limit. after is strict, so an end date equal to the maximum
        // passes.
        if(maxDate != null && endDate.after(maxDate)){
            ToastEx.show(String.format(TextUtils.getString(R.string.p1453),
                    DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日",maxDate)));
            return false;
        }

        //检查资产
        if(mSelectedFeeItem.isAsset()){
            if(mAssetCodeList.isEmpty()){
                ToastEx.showLong(TextUtils.getString(R.string.p1603));
                return false;
            }
        }
        return true;
    }
    /**
     * Returns true when the form is NOT acceptable. Null start or end dates are reported before
     * the fee item and redemption checks, which need both dates.
     */
    protected boolean checkIsInvalid(){
        if(getFeeStartDateAsCalendar() == null){
            ToastEx.showLong(TextUtils.getString(R.string.p1230));
            return true;
        }
        if(getFeeEndDateAsCalendar() == null){
            ToastEx.showLong(TextUtils.getString(R.string.p1455));
            return true;
        }
        if(!checkFeeItemIsValid(getFeeEndDateAsCalendar())){
            return true;
        }
        return !checkDuiXianProductCountIsValid();
    }

    /**
     * Includes milliseconds. The result is used both for the stored agreement dates and for the
     * duplicate-item query, so both see the same text.
     */
    protected String getDBDate(Calendar date){
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", date);
    }

    @Nullable
    public Calendar getFeeEndDateAsCalendar() {
        return mFeeEndDateAsCalendar;
    }

    @Nullable
    public String getFeeEndDateAsDisplay() {
        if(mFeeEndDateAsCalendar == null)
            return null;
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", mFeeEndDateAsCalendar);
    }

    @NonNull
    public String getFeeNumber() {
        if(mFeeNumber == null)
            mFeeNumber = VSfaConfig.getSerialNumber();
        return mFeeNumber;
    }

    @Nullable
    public Calendar getFeeStartDateAsCalendar() {
        return mFeeStartDateAsCalendar;
    }

    @Nullable
    public String getFeeStartDateAsDisplay() {
        if(mFeeStartDateAsCalendar == null)
            return null;
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", mFeeStartDateAsCalendar);
    }

    public String getRemark() {
        return mRemark;
    }

    public void setRemark(String remark) {
        mRemark = remark;
    }

    /**
     * 有效期内是否已存在相同的费用项目
     * @return 是否存在相同的项目
     */
    protected boolean isHadTheSameItemInValidDate(String customerId,String startDate,String endDate,String feeItemId, String pinXiangId){
        // Receives start and end in getDBDate format, as checkFeeItemIsValid passes them.
        return MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDateForJMLYP(customerId,startDate,endDate,feeItemId,pinXiangId);
    }

    /**
     * Links the agreement to the selected customer block. The row reuses the agreement's TID as
     * its own TID, so one agreement gets at most one block row. When block info or its BlockID is
     * missing, the row is skipped with only a warning.
     */
    private void onSave_RS140_List(String tmpFeeAgreeTID, MS174_FeeAgreementEntity tmpFeeAgreeEntity) {
        if(mFeeSpecialAddModel.mSelectedCustomerBlockInfo == null || TextUtils.isEmptyOrOnlyWhiteSpace(mFeeSpecialAddModel.mSelectedCustomerBlockInfo.getBlockID())){
            LogEx.w(TAG,"onSave_RS140_List","未保存此表数据因为mSelectedCustomerBlockInfo 为空");
            return;
        }
        RS140_FeeBlockEntity block = new RS140_FeeBlockEntity();
        block.setTID(tmpFeeAgreeEntity.getTID());
        block.setIsDelete("0");
        block.setFeeAgreementID(tmpFeeAgreeEntity.getTID());
        block.setBlockID(mFeeSpecialAddModel.mSelectedCustomerBlockInfo.getBlockID());
        block.setPinXiangID(mFeeSpecialAddModel.mSelectedCustomerBlockInfo.getPinXiangID());
        new RS140_FeeBlockEntity.DAO(VSfaApplication.getInstance()).save(block);
        // The upload is queued under the caller's tmpFeeAgreeTID, the same group as the header and
        // the other rows.
        SyncTaskManager.createUploadData(tmpFeeAgreeTID, "RS140_FeeBlock",block.getTID());

    }

    /**
     * Writes one payment row that carries only the dealer ID; all amounts and the payment config
     * are left null. Without block info or a dealer ID, the row is skipped with a warning and save
     * continues.
     */
    private void onSave_TS69(String tmpFeeAgreeTID, MS174_FeeAgreementEntity tmpFeeAgreeEntity) throws Exception {
        if(mFeeSpecialAddModel.mSelectedCustomerBlockInfo == null || TextUtils.isEmptyOrOnlyWhiteSpace(mFeeSpecialAddModel.mSelectedCustomerBlockInfo.getDealerID())){
            LogEx.w(TAG,"onSave_TS69","未保存此表数据因为mSelectedCustomerBlockInfo 为空",JsonUtils.toJson(mFeeSpecialAddModel.mSelectedCustomerBlockInfo));
            return;
        }
        TS69_FeePaymentDtlEntity paymentEntity = new TS69_FeePaymentDtlEntity();
        paymentEntity.setTID(RandomUtils.getRrandomUUID());
        paymentEntity.setIsDelete("0");
        paymentEntity.setFeeAgreementID(tmpFeeAgreeEntity.getTID());
        paymentEntity.setDealerID(mFeeSpecialAddModel.mSelectedCustomerBlockInfo == null ? null : mFeeSpecialAddModel.mSelectedCustomerBlockInfo.getDealerID());
        paymentEntity.setDealerAmount(null);
        paymentEntity.setSelfAmount(null);
        paymentEntity.setSelfAmountAfter(null);
        paymentEntity.setFeePaymentConfigID(null);
        new TS69_FeePaymentDtlEntity.DAO(VSfaApplication.getInstance()).save(paymentEntity);
        SyncTaskManager.createUploadData(tmpFeeAgreeTID, "TS69_FeePaymentDtl",paymentEntity.getTID());

    }

    @NonNull
    private MS174_FeeAgreementEntity onSave_getMS174_FeeAgreementEntity() {
        MS174_FeeAgreementEntity tmpFeeAgreeEntity = new MS174_FeeAgreementEntity();
        tmpFeeAgreeEntity.setTID(RandomUtils.getRrandomUUID());
        tmpFeeAgreeEntity.setIsDelete("0");
        tmpFeeAgreeEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        tmpFeeAgreeEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        tmpFeeAgreeEntity.setMakerAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        tmpFeeAgreeEntity.setMakerPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        tmpFeeAgreeEntity.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        tmpFeeAgreeEntity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        tmpFeeAgreeEntity.setCustomerID(mFeeSpecialAddModel.getCustomerId());
        tmpFeeAgreeEntity.setFeeType("04");
        tmpFeeAgreeEntity.setFeeStatus("01");
        tmpFeeAgreeEntity.setFeeNumber(getFeeNumber());
        tmpFeeAgreeEntity.setSingDate(VSfaInnerClock.getCurrentDateTime4DB());
        tmpFeeAgreeEntity.setFirstExChangeDate(null);
        tmpFeeAgreeEntity.setAmount(null);
        tmpFeeAgreeEntity.setSingleAmount(null);
        tmpFeeAgreeEntity.setActivityName(null);
        tmpFeeAgreeEntity.setPayType(null);
        tmpFeeAgreeEntity.setPayPeriod(null);
        tmpFeeAgreeEntity.setFeeExChangeCount(null);
        tmpFeeAgreeEntity.setTargetSocre(null);
        tmpFeeAgreeEntity.setFeeLevelID(null);
        tmpFeeAgreeEntity.setFeePaymentConfigID(null);
        tmpFeeAgreeEntity.setFactEndDate(null);
        tmpFeeAgreeEntity.setFactTargetSocre(null);
        // These calls expect the start and end dates to be set, which checkIsInvalid requires.
        tmpFeeAgreeEntity.setStartDate(getDBDate(getFeeStartDateAsCalendar()));
        tmpFeeAgreeEntity.setEndDate(getDBDate(getFeeEndDateAsCalendar()));
        tmpFeeAgreeEntity.setCusBossPhone(TextUtils.valueOfNoNull(mFeeSpecialAddModel.getContactorPhoneOrTel()));
        tmpFeeAgreeEntity.setCusBossSignature(mFeeSpecialAddModel.getHandwritingImagePath4Save());
        tmpFeeAgreeEntity.setRemark(TextUtils.valueOfNoNull(mRemark));
        return tmpFeeAgreeEntity;
    }

    /**
     * Does nothing unless the fee item is an asset. Otherwise it builds one row per scanned code,
     * typed by the fee item's TID and linked to the agreement's customer and TID. It saves and
     * queues the rows as one list.
     */
    private void onSave_getMS184_AssetEntityList(String tmpFeeAgreeTID, MS174_FeeAgreementEntity tmpFeeAgreeEntity) throws Exception {
        MS175_FeeItemEntity feeItem = mSelectedFeeItem;
        if(!feeItem.isAsset()){
            return;
        }
        List<MS184_AssetEntity> assetEntityList = new ArrayList<>();
        for (String assetCode:mAssetCodeList){
            MS184_AssetEntity asset = new MS184_AssetEntity();
            asset.setTID(RandomUtils.getRrandomUUID());
            asset.setIsDelete("0");
            asset.setIsEnabled("1");
            asset.setAssetNumber(assetCode);//条形码值
            asset.setAssetTypeID(feeItem.getTID());//资产id
            asset.setAssetName(feeItem.getFeeItemName());
            asset.setStatusKey("02");
            asset.setBrandTypeKey(null);
            asset.setDealerID(null);
            asset.setCustomerID(tmpFeeAgreeEntity.getCustomerID());
            asset.setFirstLaunchDate(null);
            asset.setLaunchDate(null);
            asset.setLaunchPersonID(null);
            asset.setFeeAgreementID(tmpFeeAgreeEntity.getTID());
            asset.setF01(mIsTheNewAsset ? "1" : "0");
            assetEntityList.add(asset);
        }
        new MS184_AssetEntity.DAO(VSfaApplication.getInstance()).save(assetEntityList);
        SyncTaskManager.createUploadData(tmpFeeAgreeTID, "MS184_Asset","TID",assetEntityList);

    }

    /**
     * Writes a single detail row for the selected item, only when its count parses above 0. The
     * count is stored as the raw entered string, and the amount is fixed at "0".
     */
    private void onSave_getTS68_FeeAgreementDtlEntityList(String tmpFeeAgreeTID, MS174_FeeAgreementEntity tmpFeeAgreeEntity) throws Exception {
        MS175_FeeItemEntity feeItem = mSelectedFeeItem;
        String feeItemId = feeItem.getTID();
        if(Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemId),0) <= 0){
            return;
        }
        TS68_FeeAgreementDtlEntity detail = new TS68_FeeAgreementDtlEntity();
        detail.setTID(RandomUtils.getRrandomUUID());
        detail.setIsDelete("0");
        detail.setFeeAgreementID(tmpFeeAgreeEntity.getTID());
        detail.setFeeItemID(feeItemId);
        detail.setCount(mFeeItemIdAndCountValueMap.get(feeItemId));
        // A missing position entry stores an empty string instead of null.
        detail.setPlaceInfo(mFeeItemIdAndPositionInfoValueMap.get(feeItemId) == null?"":mFeeItemIdAndPositionInfoValueMap.get(feeItemId).getKey());
        detail.setRemark(mFeeItemIdAndRemarkValueMap.get(feeItemId));
        detail.setAmount("0");
        detail.setUnitScore(null);
        detail.setTargetSocre(null);
        detail.setIsUnqualified(null);
        detail.setSingleAmount(null);
        new TS68_FeeAgreementDtlEntity.DAO(VSfaApplication.getInstance()).save(detail);
        SyncTaskManager.createUploadData(tmpFeeAgreeTID, "TS68_FeeAgreementDtl",detail.getTID());
    }

    /**
     * Writes one redemption row per plan period, all for the first selected product and the
     * selected fee item. It stops early when no product is selected, and writes nothing for an
     * empty plan.
     */
    private void onSave_getTS70_FeeExChangeDtlEntityList(String tmpFeeAgreeTID, MS174_FeeAgreementEntity tmpFeeAgreeEntity) throws Exception {
        if(mSelectedDuiXianProductList.isEmpty()){
            return;
        }
        MS177_FeeProductEntity duiXianProductEntity = (MS177_FeeProductEntity)mSelectedDuiXianProductList.get(0).getTag();
        List<TS70_FeeExChangeDtlEntity> detailList = new ArrayList<>();
        for (DuiXianEntity duiXianItem:mDuiXianPlanList){
            TS70_FeeExChangeDtlEntity exChangeDtl = new TS70_FeeExChangeDtlEntity();
            exChangeDtl.setTID(RandomUtils.getRrandomUUID());
            exChangeDtl.setIsDelete("0");
            exChangeDtl.setFeeItemID(mSelectedFeeItem.getTID());
            exChangeDtl.setFeeAgreementID(tmpFeeAgreeEntity.getTID());
            exChangeDtl.setFeeProductID(duiXianProductEntity.getTID());
            exChangeDtl.setProductName(duiXianProductEntity.getProductName());
            exChangeDtl.setPrice(NumberFormatUtils.getPrice(duiXianProductEntity.getPrice()));
            exChangeDtl.setCount(FeeSpecialAddModel.NumberFormatUtils_getRoundPoint(mSelectedDuiXianMonthAndCountValueMap.get(duiXianItem.Date),2));
            exChangeDtl.setStandardCount(mSelectedDuiXianMonthAndStandardCountValueMap.get(duiXianItem.Date));
            // The amount is price times the rounded count. For example, price 3.5 and count 4 give
            // 14 before getPrice formats it; unparseable values count as 0.
            exChangeDtl.setAmount(NumberFormatUtils.getPrice(Utils.obj2BigDecimal(exChangeDtl.getPrice(),0).multiply(Utils.obj2BigDecimal(exChangeDtl.getCount(),0))));
            // The month ID is the period Date with every hyphen removed.
            exChangeDtl.setMonthID(duiXianItem.Date.replace("-",""));
            detailList.add(exChangeDtl);
        }
        new TS70_FeeExChangeDtlEntity.DAO(VSfaApplication.getInstance()).save(detailList);
        SyncTaskManager.createUploadData(tmpFeeAgreeTID, "TS70_FeeExChangeDtl","TID",detailList);
    }


    /**
     * The header is saved and queued first, so its TID exists before the child rows refer to it.
     * The child steps then run in a fixed order. An exception from any step stops the rest and
     * propagates, and rows saved earlier are left in place. Returns the new agreement TID, which
     * is distinct from tmpFeeAgreeTID.
     */
    public String save(final BaseActivity activity,String tmpFeeAgreeTID) throws Exception{
        MS174_FeeAgreementEntity tmpFeeAgreeEntity = onSave_getMS174_FeeAgreementEntity();
        new MS174_FeeAgreementEntity.DAO(activity).save(tmpFeeAgreeEntity);
        SyncTaskManager.createUploadData(tmpFeeAgreeTID, "MS174_FeeAgreement",tmpFeeAgreeEntity.getTID());
        onSave_TS69(tmpFeeAgreeTID,tmpFeeAgreeEntity);
        onSave_RS140_List(tmpFeeAgreeTID,tmpFeeAgreeEntity);
        onSave_getTS68_FeeAgreementDtlEntityList(tmpFeeAgreeTID,tmpFeeAgreeEntity);
        onSave_getTS70_FeeExChangeDtlEntityList(tmpFeeAgreeTID,tmpFeeAgreeEntity);
        onSave_getMS184_AssetEntityList(tmpFeeAgreeTID,tmpFeeAgreeEntity);
        return tmpFeeAgreeEntity.getTID();
    }

    /**
     * Accepts null; checkIsInvalid then reports the missing end date.
     */
    public void setFeeEndDate(Calendar endDate) {
        mFeeEndDateAsCalendar = endDate;
    }
    /**
     * Accepts null; checkIsInvalid then reports the missing start date.
     */
    public void setFeeStartDate(Calendar startDate) {
        mFeeStartDateAsCalendar = startDate;
    }
}
