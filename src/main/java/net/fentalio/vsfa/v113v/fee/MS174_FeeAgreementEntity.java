/*
 * Maps one row of the MS174_FeeAgreement table onto a key-value entity and answers questions about
 * that agreement: its status labels, whether it is owned by the current account's block or dealer,
 * and whether it can be edited or paid this month. Most answers are chosen by the tenant-wide fee
 * mode from CM01_LesseeCM, which selects the status codes that count as valid and the SQL each
 * query runs. Linked records such as the pay application, block, customer and payment detail are
 * looked up through other entities' DAOs by this agreement's TID, and some of them are cached in
 * instance fields. The nested DAO runs the table's list queries. Its save methods clear the
 * per-customer ZaoDian cache before writing, and its delete marks the row deleted and queues an
 * upload.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C089;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.MS311_FeePlayApplyEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.RS124_Block_AccountEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.RS140_FeeBlockEntity;
import net.fentalio.vsfa.v113v.fee.jmlyp.special.RS154_SpecialFee_FeeEntity;
import net.fentalio.vsfa.v121v.ai.baidu.ZaoDian;

public class MS174_FeeAgreementEntity extends BaseEntity
{
    /**
     * Table name used by the DAO's save calls, its SQL and the upload task created on delete.
     */
    public static final String TABLE_NAME = "MS174_FeeAgreement";

    /**
     * Fresh agreements start as not deleted, data source "0" and execution status "01" (to be
     * executed), so rows built locally carry these values unless a caller overwrites them.
     */
    public MS174_FeeAgreementEntity() {
        this.setIsDelete("0");
        this.setDataSource("0");
        this.setFeeExecuteStatus("01");
    }

    public String getAccountID(){
        return getValueNoNull("AccountID");
    }
    public void setAccountID(String value){
        setValue("AccountID", value);
    }
    public String getActivityName(){
        return getValueNoNull("ActivityName");
    }
    public void setActivityName(String value){
        setValue("ActivityName", value);
    }
    public String getAmount(){
        return getValueNoNull("Amount");
    }
    public void setAmount(String value){
        setValue("Amount", value);
    }

    /**
     * Not stored on the row: every call looks up the block by this agreement's TID through RS140
     * and returns the key of the pair, or null when no pair is found.
     */
    @Nullable
    public String getBlockId(){
        KeyValueEntity accountBlockIdAndName = RS140_FeeBlockEntity.DAO.getBlockIdAndNameByFeeId(getTID());
        if (accountBlockIdAndName != null){
            return accountBlockIdAndName.getKey();
        }
        return null;
    }

    public String getCostBenefitRatio(){
        return getValueNoNull("CostBenefitRatio");
    }
    public void setCostBenefitRatio(String value){
        setValue("CostBenefitRatio", value);
    }

    /**
     * Cached for the life of this instance after the first call, including the empty string when
     * there is no pay application.
     */
    private String mCurrentMonthPayApplyPersonID = null;//当前月份：兑现申请人员ID

    /**
     * Takes the applicant from the linked pay application. When none exists it caches and returns
     * the empty string, so later calls don't query again.
     */
    @NonNull
    public String getCurrentMonthPayApplyPersonID(){
        if (mCurrentMonthPayApplyPersonID == null){
            if (getMS311_FeePlayApplyEntity() != null){
                return mCurrentMonthPayApplyPersonID = getMS311_FeePlayApplyEntity().getApplyPersonID();
            }
            return mCurrentMonthPayApplyPersonID = "";
        }
        return mCurrentMonthPayApplyPersonID;
    }

    /**
     * Holds the audit result of the linked pay application once it has been read; it stays null
     * while there is no application.
     */
    private String mCurrentMonthPayStatus;//当前月份：兑现审核状态
    /**
     * @return 兑现审核状态
     */
    @Nullable
    public String getCurrentMonthPayStatusKey(){
        if (mCurrentMonthPayStatus == null && getMS311_FeePlayApplyEntity() != null){
            return mCurrentMonthPayStatus = getMS311_FeePlayApplyEntity().getAuditResult();
        }
        return mCurrentMonthPayStatus;
    }

    /**
     * @return 兑现审核状态名称
     */
    public String getCurrentMonthPayStatusName(){
        String auditResult = getCurrentMonthPayStatusKey();
        // The switch gets a non-null value here, so a missing audit result lands in the default
        // branch.
        switch (TextUtils.valueOfNoNull(auditResult))
        {
            case "01":
                return "待审核";
            case "02":
                return "审核通过";
            case "03":
                return "审核不通过";
            case "04":
                return "无效";
            default:
                return "未知"+auditResult;
        }
    }

    /**
     * Apply date of the linked pay application, cut to minute precision and cached once set.
     */
    private String mCurrentMonthPayTime;//当前月份：申请兑现日期
    /**
     * @return 申请兑现日期
     */
    @Nullable
    public String getCurrentMonthPayTime(){
        if (mCurrentMonthPayTime == null && getMS311_FeePlayApplyEntity() != null){
            mCurrentMonthPayTime = getMS311_FeePlayApplyEntity().getApplyDate();
            if (mCurrentMonthPayTime != null) {
                if (mCurrentMonthPayTime.length() >= 16) {
                    mCurrentMonthPayTime = mCurrentMonthPayTime.substring(0, 16);
                }
            }
        }
        return mCurrentMonthPayTime;
    }

    public String getCusBossPhone(){
        return getValueNoNull("CusBossPhone");
    }
    public void setCusBossPhone(String value){
        setValue("CusBossPhone", value);
    }
    public String getCusBossSignature(){
        return getValueNoNull("CusBossSignature");
    }
    public void setCusBossSignature(String value){
        setValue("CusBossSignature", value);
    }
    public String getCustomerID(){
        return getValueNoNull("CustomerID");
    }
    public void setCustomerID(String value){
        setValue("CustomerID", value);
    }

    /**
     * Filled only through setCustomerName. The getter falls back to a customer lookup when this is
     * blank.
     */
    private String mCustomerName;
    /**
     * @return 该协议对应的客户名称
     */
    @NonNull
    public String getCustomerName(){
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerName)){
            final CustomerEntity customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getCustomerID());
            if(customerEntity == null){
                return "";
            }
            return customerEntity.getCustomerName();
        }
        return mCustomerName;
    }
    public void setCustomerName(String customerName){
        mCustomerName = customerName;
    }

    public String getEndDate(){
        return getValueNoNull("EndDate");
    }
    public void setEndDate(String value){
        setValue("EndDate", value);
    }
    public String getFactEndDate(){
        return getValueNoNull("FactEndDate");
    }
    public void setFactEndDate(String value){
        setValue("FactEndDate", value);
    }
    public String getFactTargetSocre(){
        return getValueNoNull("FactTargetSocre");
    }
    public void setFactTargetSocre(String value){
        setValue("FactTargetSocre", value);
    }
    public String getFeeExChangeCount(){
        return getValueNoNull("FeeExChangeCount");
    }
    public void setFeeExChangeCount(String value){
        setValue("FeeExChangeCount", value);
    }
    public String getFeeExChangeDay(){
        return getValueNoNull("FeeExChangeDay");
    }
    public void setFeeExChangeDay(String value){
        setValue("FeeExChangeDay", value);
    }
    /**
     * Execution status code, 01 to 05 as listed in the display-name method below. The constructor
     * sets it to "01".
     */
    @NonNull
    public String getFeeExecuteStatus(){
        return getValueNoNull("FeeExecuteStatus");
    }
    public void setFeeExecuteStatus(String value){
        setValue("FeeExecuteStatus", value);
    }

    /**
     * C153 system-key map of status code to display name, loaded at most once per instance.
     */
    private Map<String,String> mC153KeyAndNameMap;
    /**
     * 费用执行结果
     * @return 费用执行状态
     */
    @NonNull
    public String getFeeExecuteStatusDisplayName(){
        //01-待执行 02-执行中 03-提前终止 04-已完成  05-已过期
        if(mC153KeyAndNameMap == null){mC153KeyAndNameMap = SCM03_SystemKey.getKeyValues("C153");}
        String feeExecuteStatusDisplayName = mC153KeyAndNameMap.get(getFeeExecuteStatus());
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(feeExecuteStatusDisplayName)){
            return feeExecuteStatusDisplayName;
        }
        switch (getFeeExecuteStatus())
        {
            case "01":
                return "待执行";
            case "02":
                return "执行中";
            case "03":
                return "提前终止";
            case "04":
                return "已完成";
            case "05":
                return "已过期";
            default:
                return getFeeExecuteStatus();
        }
    }

    public String getFeeFlagKey(){
        return getValueNoNull("FeeFlagKey");
    }
    public void setFeeFlagKey(String value){
        setValue("FeeFlagKey", value);
    }
    public String getFeeLevelID(){
        return getValueNoNull("FeeLevelID");
    }
    public void setFeeLevelID(String value){
        setValue("FeeLevelID", value);
    }
    public String getFeeMinCodeCount(){
        return getValueNoNull("FeeMinCodeCount");
    }
    public void setFeeMinCodeCount(String value){
        setValue("FeeMinCodeCount", value);
    }
    public String getFeeMinScore(){
        return getValueNoNull("FeeMinScore");
    }
    public void setFeeMinScore(String value){
        setValue("FeeMinScore", value);
    }
    public String getFeeNumber(){
        return getValueNoNull("FeeNumber");
    }
    public void setFeeNumber(String value){
        setValue("FeeNumber", value);
    }
    public String getFeePaymentConfigID(){
        return getValueNoNull("FeePaymentConfigID");
    }
    public void setFeePaymentConfigID(String value){
        setValue("FeePaymentConfigID", value);
    }
    public String getFeeRemark(){
        return getValueNoNull("FeeRemark");
    }
    public void setFeeRemark(String value){
        setValue("FeeRemark", value);
    }
    public String getFeeStatus(){
        return getValueNoNull("FeeStatus");
    }
    public void setFeeStatus(String value){
        setValue("FeeStatus", value);
    }
    /**
     * Picks the status-label table by fee mode: JXPJ, YDL, LH and LHv25 share one table, JMLMP,
     * JMLYP and JMLYP_OLD share another, and BX and SMRY have their own. Any other mode throws
     * IllegalStateException, so callers must not reach this with an unlisted mode.
     */
    @NonNull
    public String getFeeStatusDisplayName(){
        switch (CM01_LesseeCM.getFeeMode()){
            case "JXPJ":
            case "YDL":
            case "LH":
            case "LHv25":
                return FeeStatusJXPJ.getFeeStatusDisplayName(getFeeStatus());
            case "BX":
                return FeeStatusBX.getFeeStatusDisplayName(getFeeStatus());
            case "SMRY":
                return FeeStatusSMRY.getFeeStatusDisplayName(getFeeStatus());
            case "JMLMP":
            case "JMLYP":
            case "JMLYP_OLD":
                return FeeStatusJML.getFeeStatusDisplayName(getFeeStatus());
            default:
                throw new IllegalStateException("Unexpected value: " + CM01_LesseeCM.getFeeMode());
        }
    }
    /**
     * Labels the two pay periods defined by the FeePayPeriod constants at the end of the class,
     * and prefixes any other value with the "unknown" label.
     */
    public static String getFeePayPeriodDisplayName(String value){
        switch (value)
        {
            case FeePayPeriod_01_现场兑现:
                return "现场兑现";
            case FeePayPeriod_02_周期兑现:
                return "周期兑现";
            default:
                return "未知" + value;
        }
    }
    /**
     * Pay-type names come from the C089 key table rather than a switch.
     */
    public static String getFeePayTypeDisplayName(String value){
        return C089.getName(value);
    }
    public String getFeeType(){
        return getValueNoNull("FeeType");
    }
    public void setFeeType(String value){
        setValue("FeeType", value);
    }

    /**
     * When FeeStatus is "03" the label comes from the execution status. For every other status it
     * comes from the fee-mode status table, which can throw for an unknown mode.
     */
    public CharSequence getFinalStatusName(){
        if("03".equals(getFeeStatus())){
            return getFeeExecuteStatusDisplayName();
        }else {
            return getFeeStatusDisplayName();
        }
    }

    public String getFirstExChangeDate(){
        return getValueNoNull("FirstExChangeDate");
    }
    public void setFirstExChangeDate(String value){
        setValue("FirstExChangeDate", value);
    }
    public String getIsDelete(){
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value){
        setValue("IsDelete", value);
    }

    /**
     * Pay application for this agreement, loaded by TID on first use.
     */
    private MS311_FeePlayApplyEntity mMS311_FeePlayApplyEntity;
    /**
     * Only a non-null result is kept, so while no application row exists every call queries the
     * DAO again.
     */
    @Nullable
    public MS311_FeePlayApplyEntity getMS311_FeePlayApplyEntity() {
        if(mMS311_FeePlayApplyEntity == null){
            mMS311_FeePlayApplyEntity =  new MS311_FeePlayApplyEntity.DAO(VSfaApplication.getInstance()).getItem(getTID());
        }
        return mMS311_FeePlayApplyEntity;
    }

    public String getMakerAccountID(){
        return getValueNoNull("MakerAccountID");
    }
    public void setMakerAccountID(String value){
        setValue("MakerAccountID", value);
    }
    public String getMakerDateTime(){
        return getValueNoNull("MakerDateTime");
    }
    public void setMakerDateTime(String value){
        setValue("MakerDateTime", value);
    }
    public String getMakerPersonID(){
        return getValueNoNull("MakerPersonID");
    }
    public void setMakerPersonID(String value){
        setValue("MakerPersonID", value);
    }
    public String getMakerPersonName(){
        return getValueNoNull("MakerPersonName");
    }
    public void setMakerPersonName(String value){
        setValue("MakerPersonName", value);
    }
    public String getMonthAmountAvgType(){
        return getValueNoNull("MonthAmountAvgType");
    }
    public void setMonthAmountAvgType(String value){
        setValue("MonthAmountAvgType", value);
    }
    /**
     * Unlike the neighbouring getters, this one reads through getValue instead of getValueNoNull.
     */
    public String getOffSeasonRatio(){
        return getValue("OffSeasonRatio");
    }
    public void setOffSeasonRatio(String value){
        setValue("OffSeasonRatio", value);
    }
    public String getOptRemark(){
        return getValueNoNull("OptRemark");
    }
    public void setOptRemark(String value){
        setValue("OptRemark", value);
    }
    public String getPayPeriod(){
        return getValueNoNull("PayPeriod");
    }
    public void setPayPeriod(String value){
        setValue("PayPeriod", value);
    }
    public String getPayType(){
        return getValueNoNull("PayType");
    }
    public void setPayType(String value){
        setValue("PayType", value);
    }
    public String getPersonID(){
        return getValueNoNull("PersonID");
    }
    public void setPersonID(String value){
        setValue("PersonID", value);
    }
    public String getQANumber(){
        return getValueNoNull("QANumber");
    }
    public void setQANumber(String value){
        setValue("QANumber", value);
    }
    public String getRemark(){
        return getValueNoNull("Remark");
    }
    public void setRemark(String value){
        setValue("Remark", value);
    }
    public String getSalesVolumeMonthly(){
        return getValueNoNull("SalesVolumeMonthly");
    }
    public void setSalesVolumeMonthly(String value){
        setValue("SalesVolumeMonthly", value);
    }
    public String getShareAmount(){
        return getValueNoNull("ShareAmount");
    }
    public void setShareAmount(String value){
        setValue("ShareAmount", value);
    }
    public String getShareRatio(){
        return getValueNoNull("ShareRatio");
    }
    public void setShareRatio(String value){
        setValue("ShareRatio", value);
    }
    public String getSingDate(){
        return getValueNoNull("SingDate");
    }
    public void setSingDate(String value){
        setValue("SingDate", value);
    }
    public String getSingleAmount(){
        return getValueNoNull("SingleAmount");
    }
    public void setSingleAmount(String value){
        setValue("SingleAmount", value);
    }
    public String getStartDate(){
        return getValueNoNull("StartDate");
    }
    public void setStartDate(String value){
        setValue("StartDate", value);
    }
    public String getTID(){
        return getValueNoNull("TID");
    }
    public void setTID(String value){
        setValue("TID", value);
    }
    public String getTargetSocre(){
        return getValueNoNull("TargetSocre");
    }
    public void setTargetSocre(String value){
        setValue("TargetSocre", value);
    }
    public String getVerificationType(){
        return getValueNoNull("VerificationType");
    }
    public void setVerificationType(String value){
        setValue("VerificationType", value);
    }



    /**
     * Ownership by block. It is true when the current account has no block, or when this agreement
     * has no block. Otherwise it is true only when both block IDs are equal.
     */
    public boolean isTheOwer()
    {
        KeyValueEntity account2BlockEntity =  RS124_Block_AccountEntity.DAO.getCurrentAccountBlockIdAndName();
        if(account2BlockEntity != null) {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(this.getBlockId()))
            {
                return true;
            }
            return (this.getBlockId()).equals(account2BlockEntity.getKey());
        }
        return true;
    }

    /**
     * @return 当前账号可以发放该协议费用
     *
     * 需要查询该协议的所属经销 是否为 当前兑付账号 所属经销。
     */
    public boolean isTheSameDealer(){

        TS69_FeePaymentDtlEntity fpd = new TS69_FeePaymentDtlEntity.DAO(VSfaApplication.getInstance()).getByMs174Id(getTID());
        if(fpd== null){
            LogEx.w(getClass().getSimpleName(), "铺货时从ts69拿不到对应协议的数据", "MS174.TID=", this.getTID());
            return false;
        }
        String dealerIDOfFee = fpd.getDealerID();
        String dealerIDOfSelf = RS124_Block_AccountEntity.DAO.getCurrentAccountBlockDealerID();
        // A mismatch falls through to the warning below, which logs both IDs, and the method then
        // returns false.
        if(dealerIDOfFee.equals(dealerIDOfSelf)){
            return true;
        }else{
            LogEx.w(getClass().getSimpleName(), "此协议不允许费用发放 因为 协议的所属经销商 不是 自己所属的经销商",
                    "MS174.ID=", this.getTID(),
                    "MS174.Number=", this.getFeeNumber(),
                    "协议的经销商ID=", (TextUtils.isEmptyOrOnlyWhiteSpace(dealerIDOfFee)?"ts69.DealerID=空":dealerIDOfFee),
                    "自己的经销商ID=RS124.MS320.DealerID=", dealerIDOfSelf
                    );
        }
        return false;
    }

    /**
     * 判断该协议是否在有效期内
     * @return true 可兑现
     *         false 不可兑现
     */
    public boolean isStatusCanPay(){
        switch (CM01_LesseeCM.getFeeMode()){
            case "JMLMP":
                switch (this.getFeeStatus()) {
                    case "08":
                    case "07":
                    case "05":
                        // Moves to day 1 and then back one month, giving the first of the previous
                        // month. The time of day stays as it is, but the SQL only compares the
                        // first 10 characters, the date.
                        final Calendar currentCalendar = VSfaInnerClock.getCurrentCalendar();
                        currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
                        currentCalendar.add(Calendar.MONTH, -1);//上个月1号
                        String timeOfPreviousMonthFirstDayZeroClock = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",currentCalendar);
                        // Setting day 1 and then subtracting one day gives the last day of the
                        // previous month, whether that month has 28, 29, 30 or 31 days.
                        final Calendar previousMonthLastDayCalendar = VSfaInnerClock.getCurrentCalendar();
                        previousMonthLastDayCalendar.set(Calendar.DATE, 1);
                        previousMonthLastDayCalendar.add(Calendar.DATE, -1);//上个月的最后一天
                        String timeOfPreviousMonthLastDayZeroClock = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",previousMonthLastDayCalendar);
                        // On the 15th of a month, the three values fall on the previous month's
                        // first day, the previous month's last day and the current month's first
                        // day.
                        final Calendar currentMonthFirstDayCalendar = VSfaInnerClock.getCurrentCalendar();
                        currentMonthFirstDayCalendar.set(Calendar.DAY_OF_MONTH, 1);//本月1号
                        String timeOfCurrentMonthFirstDayZeroClock = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",currentMonthFirstDayCalendar);

                        // A non-blank query from the main server config replaces the built-in one,
                        // so it must use the same numbered placeholders and return TIDs.
                        String sql = CM01_LesseeCM.getValueOnlyFromMainServer("isStatusCanPaySQL");
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(sql)) {
                            // Status 05 qualifies when it started before this month. Status 08
                            // qualifies when its EndDate, and status 07 when its FactEndDate,
                            // falls between the previous month's first day and now, and it also
                            // started before this month.
                            sql = "select TID\n" +
                                    "from ms174_feeagreement MS174\n" +
                                    "where (MS174.FeeStatus = '05' AND date(substr(MS174.StartDate, 1, 10)) < date(substr('%3$s', 1, 10)))\n" +
                                    "   OR (\n" +
                                    "        MS174.FeeStatus = '08'\n" +
                                    "        AND date(substr(MS174.EndDate, 1, 10)) between date(substr('%1$s', 1, 10)) and date(substr('%4$s', 1, 10))\n" +
                                    "        AND date(substr(MS174.StartDate, 1, 10)) < date(substr('%3$s', 1, 10))\n" +
                                    "    )\n" +
                                    "   OR (\n" +
                                    "        MS174.FeeStatus = '07'\n" +
                                    "        AND date(substr(MS174.FactEndDate, 1, 10)) between date(substr('%1$s', 1, 10)) and date(substr('%4$s', 1, 10))\n" +
                                    "        AND date(substr(MS174.StartDate, 1, 10)) < date(substr('%3$s', 1, 10))\n" +
                                    "    );";
                        }

                        // The numbered placeholders are matched to this array by position: %1$s is
                        // the previous month's first day, %3$s the current month's first day and
                        // %4$s the current time. The order must stay as it is.
                        final Cursor cursor = DBHelper.getCursor(sql, new Object[]{
                                timeOfPreviousMonthFirstDayZeroClock,//上月第一日
                                timeOfPreviousMonthLastDayZeroClock,//上月最后一天
                                timeOfCurrentMonthFirstDayZeroClock,//本月第一日
                                VSfaInnerClock.getCurrentDateTime4DB(), //当前时间
                        });
                        // The query returns every qualifying TID in the table, and this agreement
                        // is payable only if its own TID is among them.
                        final List<String> stringList = DBHelper.getStringList(cursor);
                        return stringList.contains(getTID());
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * 判断该协议是否能够编辑
     */
    public boolean isCanModify(){
        if(!this.getFeeStatus().equals("01")){
            return false;
        }

        KeyValueEntity account2BlockEntity = RS124_Block_AccountEntity.DAO.getCurrentAccountBlockIdAndName();
        if(account2BlockEntity == null) {
            return true;
        }

        if(TextUtils.isEmptyOrOnlyWhiteSpace(this.getBlockId()))
        {
            return true;
        }
        return this.getBlockId().equals(account2BlockEntity.getKey());
    }

    /**
     * 判断该协议是否是特殊费用
     */
    public boolean isSpecialFee(){
        // Decided by whether an RS154 special-fee link exists for this TID.
        return RS154_SpecialFee_FeeEntity.DAO.isSpecialFee(getTID());
    }

    public void setDataSource(String value){
        setValue("DataSource", value);
    }

    /**
     * Pay-period codes. The display-name switch uses them as case labels, so they must remain
     * compile-time constants.
     */
    public static final String FeePayPeriod_01_现场兑现 = "01";
    public static final String FeePayPeriod_02_周期兑现 = "02";

    /**
     * Queries and writes for MS174_FeeAgreement. The list queries filter out soft-deleted rows
     * (IsDelete = 0) and pick their status codes by fee mode.
     */
    public static class DAO extends BaseEntityDao<MS174_FeeAgreementEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Soft delete: the row is saved with IsDelete "1" through the DAO, so the customer's
         * ZaoDian cache is also cleared. Then an upload task with a new random ID is queued for
         * this TID and the upload service is started for it. Saving comes first, so the queued
         * task points at a row already marked deleted locally.
         */
        public static void delete(Context context, MS174_FeeAgreementEntity entity)
        {
            entity.setIsDelete("1");
            new DAO(context).save(entity);
            String taskId = RandomUtils.getRrandomUUID();
            SyncTaskManager.createUploadData(taskId, TABLE_NAME, entity.getTID());
            SyncService.startUploadDataService(context, "Fee", taskId);
        }

        /**
         * Customer IDs that had a valid agreement at the last refresh. It is shared by every
         * caller and rebuilt at most every five minutes.
         */
        private static List<String> sValidCustomerIdList;
        /**
         * Answers from the cached ID list. The refresh time lives in
         * WhenFullInitSyncThenAutoClearCache, under the same key across calls. With a refresh at
         * 800000 ms of uptime and a call at 1000000 ms, the gap of 200000 is under 300000, so the
         * cached list is used.
         */
        public static boolean isHadValidFee(String customerID)
        {
            String sLastRefreshTimeKey = "isHadValidFeeCustomerIdListLastRefreshTime";
            long lastRefreshTime = Utils.obj2long(WhenFullInitSyncThenAutoClearCache.get(sLastRefreshTimeKey));
            // 1000 * 60 * 5 = 300000 ms. The list is rebuilt on the first call or once more than
            // five minutes of elapsed realtime have passed since the stored refresh.
            if(sValidCustomerIdList == null || ((SystemClock.elapsedRealtime()-lastRefreshTime )> (1000l*60*5)/*5分钟刷新一次*/))
            {
                // The timestamp is stored before the query runs. The list is cleared and then
                // refilled with every matching customer, not only the one asked about.
                WhenFullInitSyncThenAutoClearCache.put(sLastRefreshTimeKey, SystemClock.elapsedRealtime());
                if(sValidCustomerIdList == null){
                    sValidCustomerIdList = new ArrayList<>();
                }else{
                    sValidCustomerIdList.clear();
                }
                Cursor cursor = isHadValidFee_getSQLCursor(customerID);
                sValidCustomerIdList.addAll(DBHelper.getStringList(cursor));
            }
            return sValidCustomerIdList.contains(customerID);
        }

        /**
         * Selects distinct customers with a non-deleted agreement whose FeeStatus is in the valid
         * list and whose start-to-end range contains the current time. For JXPJ, YDL, LH and LHv25
         * the execution status must also be 01 or 02.
         */
        private static Cursor isHadValidFee_getSQLCursor(String customerID){
            switch (CM01_LesseeCM.getFeeMode()){
                case "JXPJ":case "YDL":case "LH":case "LHv25":
                    // Joining with "','" inside ('%1$s') yields a quoted IN list: the keys 05 and
                    // 03 become ('05','03').
                    return DBHelper.getCursorByArgs(String.format("SELECT DISTINCT\n" +
                            "\tCustomerID\n" +
                            "FROM\n" +
                            "\tMS174_FeeAgreement\n" +
                            "WHERE\n" +
                            "\tIsDelete = 0\n" +
                            "AND FeeStatus IN ('%1$s')\n" +
                            "AND FeeExecuteStatus in ('01','02')\n" +
                            "AND ?1 BETWEEN StartDate AND EndDate",
                            android.text.TextUtils.join("','", getValidFeeStatusKeyList())),
                            new String[]{VSfaInnerClock.getCurrentDateTime4DB()});
                case "BX":case "SMRY":case "JMLMP":case "JMLYP":case "JMLYP_OLD":default:
                    return DBHelper.getCursorByArgs(String.format("SELECT DISTINCT\n" +
                            "\tCustomerID\n" +
                            "FROM\n" +
                            "\tMS174_FeeAgreement\n" +
                            "WHERE\n" +
                            "\tIsDelete = 0\n" +
                            "AND FeeStatus IN ('%1$s')\n" +
                            "AND ?1 BETWEEN StartDate AND EndDate",
                            android.text.TextUtils.join("','", getValidFeeStatusKeyList())),
                            new String[]{VSfaInnerClock.getCurrentDateTime4DB()});
            }
        }

        /**
         * Returns non-deleted agreements only for customers that have a non-deleted RS07
         * customer-user link and an enabled, non-deleted MS07 customer. The newest signing date
         * comes first.
         */
        public List<MS174_FeeAgreementEntity> getALLList(){
            final String sql = "SELECT M.*\n" +
                    "FROM MS174_FeeAgreement AS M\n" +
                    "         inner join RS07_Customer_User as R on R.IsDelete = 0\n" +
                    "    AND R.CustomerID = M.CustomerID\n" +
                    "         inner join MS07_Customer as C on C.IsDelete = 0\n" +
                    "    AND C.IsEnabled = 1\n" +
                    "    AND R.CustomerID = C.TID\n" +
                    "WHERE M.IsDelete = 0\n" +
                    "ORDER BY SingDate DESC;";
            return getListByArgs(sql, new String[]{});
        }

        /**
         * Uses the tenant setting for how many days to move the cut-off date that governs when
         * agreements outside the shown status list still appear.
         */
        @NonNull
        public List<MS174_FeeAgreementEntity> getList(String customerId){
            return getList(customerId, CM01_LesseeCM.getFeeDisplayTimeRangeOfInvalid());
        }

        /**
         * OverdueDays is added to today to build the cut-off, and only the first 10 characters,
         * the date, are compared. With -30, agreements whose status is outside the show-only list
         * appear only if signed within the last 30 days. StatusIndex is 0 for listed statuses and
         * 1 otherwise, and the descending sort puts the 1 rows first, then sorts by newest signing
         * date.
         */
        @NonNull
        public List<MS174_FeeAgreementEntity> getList(String customerId, int OverdueDays){
            final Calendar currentCalendar = VSfaInnerClock.getCurrentCalendar();
            currentCalendar.add(Calendar.DAY_OF_MONTH, OverdueDays);
            String currentDateStr = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", currentCalendar);
            List<MS174_FeeAgreementEntity> queryList = null;
            String sql;
            switch (CM01_LesseeCM.getFeeMode()){
                case "JXPJ":case "YDL":case "LH":case "LHv25":
                    // Statuses 01 and 02 always show. Status 03 shows while executing (01 or 02).
                    // When stopped early (03) it shows while FactEndDate is on or after the
                    // cut-off, and when completed or expired (04 or 05) while EndDate is. Other
                    // statuses outside the show-only list show only if signed on or after the
                    // cut-off.
                    sql = "SELECT MS174.*,\n" +
                            "       CASE WHEN MS174.FeeStatus in ('%1$s') THEN 0 ELSE 1 END StatusIndex\n" +
                            "FROM MS174_FeeAgreement AS MS174\n" +
                            "WHERE MS174.IsDelete = 0\n" +
                            "  and MS174.CustomerID = ?1\n" +
                            "  and (           MS174.FeeStatus in ('01','02')\n" +
                            "           OR (MS174.FeeStatus ='03' and FeeExecuteStatus in ('01','02'))" +
                            "           or (" +
                            "                  (MS174.FeeStatus ='03' and FeeExecuteStatus in ('03'))" +
                            "                   and date(substr(MS174.FactEndDate, 1, 10)) >= date(substr(?2, 1, 10))" +
                            "              )" +
                            "           or (" +
                            "                  (MS174.FeeStatus ='03' and FeeExecuteStatus in ('04','05'))" +
                            "                   and date(substr(MS174.EndDate, 1, 10)) >= date(substr(?2, 1, 10))" +
                            "              )" +
                            "           or (" +
                            "                  MS174.FeeStatus not in ('%1$s')" +
                            "                  and date(substr(MS174.SingDate, 1, 10)) >= date(substr(?2, 1, 10))" +
                            "              )" +
                            "       )\n" +
                            "ORDER BY StatusIndex desc,\n" +
                            "         MS174.SingDate DESC;";
                    queryList = getListByArgs(String.format(sql, android.text.TextUtils.join("','", getValidFeeStatusKeyList4ShowOnly())), new String[]{customerId, currentDateStr});
                    break;
                case "BX":
                    // BX keeps every agreement whose status is in the show-only list, plus others
                    // signed on or after the cut-off date.
                    sql = "SELECT MS174.*,\n" +
                            "       CASE WHEN MS174.FeeStatus in ('%1$s') THEN 0 ELSE 1 END StatusIndex\n" +
                            "FROM MS174_FeeAgreement AS MS174\n" +
                            "WHERE MS174.IsDelete = 0\n" +
                            "  and MS174.CustomerID = ?1\n" +
                            "  and (MS174.FeeStatus in ('%1$s')\n" +
                            "    or (MS174.FeeStatus not in ('%1$s') and date(substr(MS174.SingDate, 1, 10)) >= date(substr(?2, 1, 10))))\n" +
                            "ORDER BY StatusIndex desc,\n" +
                            "         MS174.SingDate DESC;";
                    queryList = getListByArgs(String.format(sql, android.text.TextUtils.join("','", getValidFeeStatusKeyList4ShowOnly())), new String[]{customerId, currentDateStr});
                    break;
                case "SMRY":
                    // SMRY uses the same filter as BX, with its own show-only list.
                    sql = "SELECT MS174.*,\n" +
                            "       CASE WHEN MS174.FeeStatus in ('%1$s') THEN 0 ELSE 1 END StatusIndex\n" +
                            "FROM MS174_FeeAgreement AS MS174\n" +
                            "WHERE MS174.IsDelete = 0\n" +
                            "  and MS174.CustomerID = ?1\n" +
                            "  and (MS174.FeeStatus in ('%1$s')\n" +
                            "    or (MS174.FeeStatus not in ('%1$s') and date(substr(MS174.SingDate, 1, 10)) >= date(substr(?2, 1, 10))))\n" +
                            "ORDER BY StatusIndex desc,\n" +
                            "         MS174.SingDate DESC;";
                    queryList = getListByArgs(String.format(sql, android.text.TextUtils.join("','", getValidFeeStatusKeyList4ShowOnly())), new String[]{customerId, currentDateStr});
                    break;
                case "JMLMP":
                case "JMLYP":
                case "JMLYP_OLD":
                default:
                    // The JML modes and any unlisted mode also keep show-only statuses, plus
                    // others signed on or after the cut-off.
                    sql = "SELECT MS174.*,\n" +
                            "       CASE WHEN MS174.FeeStatus in ('%1$s') THEN 0 ELSE 1 END StatusIndex\n" +
                            "FROM MS174_FeeAgreement AS MS174\n" +
                            "WHERE MS174.IsDelete = 0\n" +
                            "  and MS174.CustomerID = ?1\n" +
                            "  and (MS174.FeeStatus in ('%1$s')\n" +
                            "    or (MS174.FeeStatus not in ('%1$s') and date(substr(MS174.SingDate, 1, 10)) >= date(substr(?2, 1, 10))))\n" +

                            "ORDER BY StatusIndex desc,\n" +
                            "         MS174.SingDate DESC;";
                    queryList = getListByArgs(String.format(sql, android.text.TextUtils.join("','", getValidFeeStatusKeyList4ShowOnly())), new String[]{customerId, currentDateStr});
                    break;
            }
            return queryList;
        }

        /**
         * 获取客户的协议列表（JMLMP 模式）
         * */
        @NonNull
        public List<MS174_FeeAgreementEntity> getList4jmlmp(String customerId){
            final Calendar currentCalendar = VSfaInnerClock.getCurrentCalendar();
            currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
            currentCalendar.add(Calendar.MONTH, -1);//上个月1号
            String timeOfPreviousMonthFirstDayZeroClock = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",currentCalendar);
            String sql;

            String dealerJoinSql = "";
            // When the config flag is on and the current account has a dealer, an inner join keeps
            // only agreements that have a non-deleted TS69 detail row for that dealer. Otherwise
            // the join text stays empty and there is no dealer filter.
            if (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableLimitFeeListByDealer")) {
                final KeyValueEntity dealerIdAndNameOfCurrentAccount =
                        MS320_BlockEntity.DAO.getDealerIdAndNameOfCurrentAccount();

                if (dealerIdAndNameOfCurrentAccount != null) {
                    dealerJoinSql = String.format("INNER JOIN TS69_FeePaymentDtl D " +
                            " ON D.IsDelete=0 AND D.FeeAgreementID=MS174.TID AND D.DealerID='%s' \n", dealerIdAndNameOfCurrentAccount.getKey());
                    //MS174-》TS69-MS320
                }
            }

            // ?1 is the customer, ?2 the previous month's first day and ?3 the current time, and
            // the arguments below follow that order.
            sql = "SELECT MS174.*,\n" +
                    "       CASE WHEN MS174.FeeStatus in ('%1$s') THEN 0 ELSE 1 END StatusIndex\n" +
                    "FROM MS174_FeeAgreement AS MS174\n" + dealerJoinSql +
                    "WHERE MS174.IsDelete = 0\n" +
                    "  and MS174.CustomerID = ?1\n" +
                    "  and (        MS174.FeeStatus in ('%1$s')\n" +
                    "        or (MS174.FeeStatus = '07' AND date(substr(MS174.FactEndDate, 1, 10)) between date(substr(?2, 1, 10)) and date(substr(?3, 1, 10)))\n" +
                    "        or (MS174.FeeStatus = '08' AND date(substr(MS174.EndDate, 1, 10)) between date(substr(?2, 1, 10)) and date(substr(?3, 1, 10)))\n" +
                    "      )" +
                    "ORDER BY StatusIndex desc,\n" +
                    "         MS174.SingDate DESC;";
            return getListByArgs(String.format(sql, android.text.TextUtils.join("','", getValidFeeStatusKeyList4ShowOnly())), new String[]{
                    customerId,
                    timeOfPreviousMonthFirstDayZeroClock,//上月第一日
                    VSfaInnerClock.getCurrentDateTime4DB(),//当前时间
            });
        }

        /**
         * 有效的费用状态
         */
        public static List<String> getValidFeeStatusKeyList()
        {
            List<String> queryList = new ArrayList<>();
            switch (CM01_LesseeCM.getFeeMode()){
                case "JMLYP":
                case "JMLYP_OLD":
                case "JMLMP":
                    queryList.add("05");
                    break;
                case "JXPJ":
                case "YDL":
                case "LH":
                case "LHv25":
                    queryList.add("03");
                    break;
                // SMRY has no break, so it runs on into the BX/default statements as well.
                case "SMRY":
                    queryList.add("05");
                    queryList.add("03");
                case "BX":default:
                    queryList.add("05");
                    queryList.add("03");
            }
            return queryList;
        }
        /**
         * Status codes shown in the customer list queries: a base set per fee mode, then extra
         * keys from the main server config.
         */
        @NonNull
        public static List<String> getValidFeeStatusKeyList4ShowOnly()
        {
            List<String> queryList = new ArrayList<>();
            switch (CM01_LesseeCM.getFeeMode()){
                case "JMLYP":
                case "JMLYP_OLD":
                case "JMLMP":
                    queryList.add("05");
                    queryList.add("01");
                    queryList.add("02");
                    queryList.add("04");
                    break;
                case "JXPJ":
                case "YDL":
                case "LH":
                case "LHv25":
                    queryList.add("03");
                    queryList.add("01");
                    queryList.add("02");
                    break;
                // SMRY has no break, so the BX/default additions run after it.
                case "SMRY":
                    queryList.add("05");
                    queryList.add("03");
                    queryList.add("01");
                case "BX":default:
                    queryList.add("05");
                    queryList.add("03");
                    queryList.add("01");
            }

            // Extra keys are appended in order, and only if not already present. With the JMLMP
            // base of 05, 01, 02, 04 and the extras 04 and 09, the result is 05, 01, 02, 04, 09.
            List<String> Others = CM01_LesseeCM.getListOnlyFromMainServer("OthersValidFeeStatusKeyList4ShowOnly");
            if(Others.size() > 0){
                for(String other : Others){
                    if(!queryList.contains(other)){
                        queryList.add(other);
                    }
                }
            }
            return queryList;
        }

        /**
         * Precondition: a non-deleted row with this TID must exist, because list.get(0) throws
         * when the query returns nothing.
         */
        @NonNull
        public MS174_FeeAgreementEntity getItem(String TID)
        {
            String sql = "SELECT * FROM "+TABLE_NAME+" WHERE IsDelete=0 AND Tid=?1";
            List<MS174_FeeAgreementEntity> list = getListByArgs(sql, new String[]{TID});
            return list.get(0);
        }

        /**
         * @param ms355Id MS355_SpecialFee 的 TID
         * @return 绑定给所有 RS154_SpecialFee_Fee 中的 FeeAgreementID
         */
        @NonNull
        public Map<String, MS174_FeeAgreementEntity> getMS174IdAndEntityMapByMs355Id4jmlyp(String ms355Id) {

            return getMapByArgs("TID", "select distinct FA.*\n" +
                    "from MS355_SpecialFee SF\n" +
                    "         INNER JOIN RS154_SpecialFee_Fee RS\n" +
                    "                    ON RS.IsDelete = 0\n" +
                    "                        AND RS.SpecialFeeID = SF.TID\n" +
                    "         INNER JOIN MS174_FeeAgreement FA\n" +
                    "                    ON FA.IsDelete = 0\n" +
                    "                        AND FA.TID = RS.FeeAgreementID\n" +
                    "where SF.IsDelete = 0\n" +
                    "  and SF.TID = ?1;",
                    new String[]{ms355Id});
        }

        /**
         * @param ms355Id MS355_SpecialFee 的 tid
         * @return 所有 RS154_SpecialFee_Fee 中的 FeeAgreementID
         */
        public static List<String> deleteByMs355Id(String ms355Id) {
            List<String> result = DBHelper.getStringList(DBHelper.getCursorByArgs(
                    "select distinct FeeAgreementID\n" +
                            "from RS154_SpecialFee_Fee\n" +
                            "where IsDelete = 0\n" +
                            "  AND SpecialFeeID = ?1;", new String[]{ms355Id}));
            for (String ms174Id : result) {
                DBHelper.execSQLByArgs("update MS174_FeeAgreement set IsDelete = 1 where TID = ?1", new Object[]{ms174Id});
            }
            return result;
        }

        /**
         * Reads the flag key by TID without checking IsDelete. A null TID is passed through
         * valueOfNoNull before it is bound.
         */
        @Nullable
        public static String getFeeFlagKey(String TID)
        {
            String sql = "select FeeFlagKey from "+ TABLE_NAME+ " where TID=?1";
            return DBHelper.getStringByArgs(sql, new String[]{TextUtils.valueOfNoNull(TID)});
        }


        /**
         * Returns one pair for each detail line of valid agreements, holding the fee item's
         * ShowColor and its short name followed by a space and the line count. Only non-deleted
         * detail lines of enabled, non-deleted fee items are included.
         */
        @NonNull
        public static List<KeyValueEntity> getShortInfo(String customerID)
        {
            List<KeyValueEntity> array = null;
            String sql;
            switch (CM01_LesseeCM.getFeeMode()){
                case "JXPJ":case "YDL":
                case "LH":case "LHv25":
                    // For these modes the agreement must also be executing (01 or 02), and today's
                    // date must lie between its start and end dates, compared as dates.
                    sql = String.format("SELECT\n" +
                                    "\tM5.ShowColor,\n" +
                                    "\tM5.FeeItemShortName || ' ' || T68.Count \n" +
                                    "FROM\n" +
                                    "\tMS174_FeeAgreement AS M4\n" +
                                    "\tINNER JOIN TS68_FeeAgreementDtl AS T68 ON T68.IsDelete = 0 \n" +
                                    "\tAND T68.FeeAgreementID = M4.TID\n" +
                                    "\tINNER JOIN MS175_FeeItem AS M5 ON M5.IsDelete = 0 \n" +
                                    "\tAND M5.IsEnabled = 1 \n" +
                                    "\tAND M5.TID = T68.FeeItemID \n" +
                                    "WHERE\n" +
                                    "\tM4.IsDelete = 0 \n" +
                                    "\tAND M4.FeeStatus in ('%1$s') \n" +
                                    "\tAND M4.FeeExecuteStatus in ('01','02')\n" +
                                    "\tAND date(substr(?2, 1, 10)) BETWEEN date(substr(M4.StartDate, 1, 10)) AND date(substr(M4.EndDate, 1, 10))\n" +
                                    "\tAND M4.CustomerID = ?1",
                            android.text.TextUtils.join("','", getValidFeeStatusKeyList()));
                    array = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(sql, new String[]{
                            customerID,
                            VSfaInnerClock.getCurrentDateTime4DB()
                    }));
                    break;
                case "BX":case "SMRY":case "JMLMP":case "JMLYP":case "JMLYP_OLD":default:
                    // The other modes apply only the valid-status filter and the customer.
                    sql = String.format("SELECT\n" +
                            "\tM5.ShowColor,\n" +
                            "\tM5.FeeItemShortName || ' ' || T68.Count \n" +
                            "FROM\n" +
                            "\tMS174_FeeAgreement AS M4\n" +
                            "\tINNER JOIN TS68_FeeAgreementDtl AS T68 ON T68.IsDelete = 0 \n" +
                            "\tAND T68.FeeAgreementID = M4.TID\n" +
                            "\tINNER JOIN MS175_FeeItem AS M5 ON M5.IsDelete = 0 \n" +
                            "\tAND M5.IsEnabled = 1 \n" +
                            "\tAND M5.TID = T68.FeeItemID \n" +
                            "WHERE\n" +
                            "\tM4.IsDelete = 0 \n" +
                            "\tAND M4.FeeStatus in ('%1$s') \n" +
                            "\tAND M4.CustomerID = ?1",
                            android.text.TextUtils.join("','", getValidFeeStatusKeyList()));
                    array = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(sql, new String[]{
                            customerID
                    }));
            }
            return array ;
        }

        /**
         * The customer's ZaoDian cache is cleared before writing, so that customer's has-fee state
         * is recomputed. This save is also used by the soft delete above.
         */
        public void save(MS174_FeeAgreementEntity entity)
        {
            LogEx.d("ZaoDian.clearCache", "name=", entity.getCustomerName(), "FeeNumber=", entity.getFeeNumber());
            ZaoDian.clearCache(entity.getCustomerID());//需要更新有费用状态
            save(TABLE_NAME, entity);
        }

        /**
         * Clears the cache for each item's customer first, then writes the whole list in one save
         * call. Any exception from that save reaches the caller.
         */
        public void save(List<MS174_FeeAgreementEntity> list) throws Exception{
            LogEx.d("ZaoDian.clearCache", "size=", list.size());
            for(MS174_FeeAgreementEntity item:list){
                ZaoDian.clearCache(item.getCustomerID());//需要更新有费用状态
            }
            save(TABLE_NAME, list);
        }
    }

}
