/*
 * Holds the state of a collection step in the preference storage supplied by WorkBaseStateManager,
 * then checks it, builds a digest of it and saves it as bill, fee and trade-note records. The
 * state includes per-account receipts and payments, the fee list, the discount and the prepayment.
 * Screens write pieces of that state through the setters, each of which commits at once. check,
 * createSnapshot and both save paths later re-read it from storage rather than from fields. save
 * picks the V5 path or the older path from CM01_LesseeCM.isEnableV5(), and saveDataVersion runs
 * the same save against history tables. Every path nets each account the same way: receipt minus
 * payment, with zero results skipped.
 */
package net.fentalio.vsfa.v104v.work.make_collections;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v007v.print.MakeCollectionsPrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;

/**
 * 开单状态管理类
 */
public class MakeCollectionsManager extends WorkBaseStateManager {
    /**
     * Tag passed to every LogEx call in this class.
     */
    private static final String TAG = "MakeCollectionsManager";
    /**
     * Preference keys, one per piece of step state. The list and amount setters remove their key
     * on null, empty or blank input, so the matching getter falls back to its default instead of
     * reading a stale value.
     */
    private static final String SP_KEY_Bill_Number = "SP_KEY_Bill_Number";
    private static final String SP_KEY_COST_DATA = "SP_KEY_COST_DATA";
    private static final String SP_KEY_COST_TOTAL_AMOUNT = "CostTotalAmount";
    private static final String SP_KEY_CUSTOMER_ID = "SP_KEY_CUSTOMER_ID";
    private static final String SP_KEY_VISIT_ID = "SP_KEY_VISIT_ID";
    private static final String SP_KEY_CUSTOMER_BALANCE = "SP_KEY_CUSTOMER_BALANCE";
    private static final String SP_KEY_RELATEDWORKSTEPDATAMAYBECHANGEDLIST = "RelatedWorkStepDataMaybeChangedList";
    private static final String SP_KEY_ERROR_LIST = "SP_KEY_ERROR_LIST";
    private static final String SP_KEY_PRIVILEGE = "SP_KEY_PRIVILEGE";
    /**
     * 记录当前的应收是否需要冲抵
     */
    public static final String SP_KEY_COST_OFFSET_RECEIVABLES_KEY = "SP_KEY_COST_OFFSET_RECEIVABLES_KEY";

    /**
     * Storage is named "MakeCollectionsData" plus the given ID. Both are handed to the base class,
     * which owns the preferences behind getString, putString, remove and commit.
     */
    public MakeCollectionsManager(String pStateManagerID) {
        super(pStateManagerID, "MakeCollectionsData");//pStateManagerID只起到各开单业务隔离数据的作用,所以每次请务必带上自己的特征进来;
    }

    //不区分开单业务的调用方式
    public MakeCollectionsManager() {
        super("MakeCollectionsData");
    }


    /**
     * Runs the checks in a fixed order and returns the first failing group. The groups are: stored
     * errors, then changed related steps, then the missing fee account, then the V5 amount rules.
     * A null result means nothing failed. When no NeedSavedData has been stored, the method logs
     * and returns null, the same value a passing check returns.
     */
    @Override
    public List<String> check(Context pContext, Bundle pArgs) {
        NeedSavedData needSavedData = getNeedSavedData();
        if(needSavedData == null){
            LogEx.e(TAG,"居然真的有getNeedSavedData为Null的情况!");
            return null;
        }
        // Errors put in through setErrorList take priority and are returned unchanged, so they
        // must be cleared with an empty list before any later rule is reached.
        List<String> errorList = getErrorList();
        if (errorList != null && !errorList.isEmpty()) {
            return errorList;
        }

        // Any key recorded by whenOnRelatedWorkStepDataMaybeChanged blocks the step with a single
        // message until the list is cleared.
        List<String> relatedWorkStepDataMaybeChangedList = getRelatedWorkStepDataMaybeChangedList();
        if(relatedWorkStepDataMaybeChangedList !=null && !relatedWorkStepDataMaybeChangedList.isEmpty()){
            return Collections.singletonList(TextUtils.getString(R.string.info_relative_workstep_had_changed));
        }

        // When fees are not offset against receivables, a settlement account for them is required.
        // The setter removes the key on blank input, so a blank value here comes from the default
        // key that getUnChongDiAccountID falls back to.
        if(!isCostOffsetReceivables() && TextUtils.isEmptyOrOnlyWhiteSpace(getUnChongDiAccountID()))
            return Collections.singletonList(String.format(TextUtils.getString(R.string.z1157)
                    , CM01_LesseeCM.isEnableV5() ? "费用结算账户" : "不冲抵的结算账户"));

        // The numeric rules apply only under V5; otherwise the check passes at this point.
        if(CM01_LesseeCM.isEnableV5())
            return check_whenV5(needSavedData);
        return null;
    }

    /**
     * Compares the discount with the money actually taken in. Example: accounts net 100 and
     * prepayment 20 give 120, so a discount of 30 passes and 130 fails. With accounts 0 and no
     * prepayment, any non-zero discount, negative ones included, fails. When prepayment is
     * enabled, its own checks run first and their error wins.
     */
    private List<String> check_whenV5(NeedSavedData needSavedData) {

        // Sums the netted account amounts through getShiShouAmount, which reads NeedSavedData from
        // storage again.
        double totalShiShouJieSuan = getShiShouAmount().doubleValue();//实收账户
        double privilege = Utils.obj2BigDecimal(getPrivilege()).doubleValue();//折让
        double prePayment;//预收
        // With prepayment disabled, the user's prepayment value is ignored even if one was stored.
        if(CM01_LesseeCM.isEnablePrePayment()){
            //启用预收款
            prePayment = Utils.obj2double(needSavedData.mUserInputedPrePayment);

            List<String> check_whenV5AndEnablePrePayment = check_whenV5AndEnablePrePayment(needSavedData, prePayment, totalShiShouJieSuan, privilege);
            if(check_whenV5AndEnablePrePayment != null)
            {
                return check_whenV5AndEnablePrePayment;
            }
        }
        else
        {
            //未启用预收款
            prePayment = 0;//当没启用预收款时 预收=0
        }

        // The prepayment counts as money received for the discount limit.
        double totalShouKuan = totalShiShouJieSuan + prePayment;
        if (totalShouKuan <= 0.00){
            if(privilege != 0){
                String errMsg = "实收金额大于0时才允许收款折让";
                LogEx.i(TAG, errMsg, "totalShiShouJieSuan=", totalShiShouJieSuan, "prePayment=", prePayment, "privilege=", privilege);
                return Collections.singletonList(errMsg);
            }
        }
        else {
            if (privilege > totalShouKuan) {
                String errMsg = "折让金额不能大于实收金额";
                LogEx.i(TAG, errMsg, "totalShiShouJieSuan=", totalShiShouJieSuan, "prePayment=", prePayment, "privilege=", privilege);
                return Collections.singletonList(errMsg);
            }
        }

        return null;
    }

    /**
     * Validates the prepayment against its balance, then applies the receivable rules to the
     * combined total of receipts, prepayment and discount. Which rule set applies depends on the
     * sign of the receivable.
     */
    private List<String> check_whenV5AndEnablePrePayment(NeedSavedData needSavedData, double prePayment, double totalShiShouJieSuan, double privilege) {
        // A zero or negative prepayment skips the balance check. Example: a balance of 50 with a
        // prepayment of 60 fails, and a prepayment of 50 passes.
        if(prePayment > 0 && prePayment > Utils.obj2double(needSavedData.m预收余额)){
            LogEx.i(TAG,"预收款余额不足","使用额=",needSavedData.mUserInputedPrePayment,"预收余额=",  needSavedData.m预收余额);
            return Collections.singletonList(TextUtils.getString(R.string.info_prepayment_invalid));
        }

        // The discount is counted as received. Example: accounts 80, prepayment 10 and discount 10
        // give 100.
        double totalShiShou = totalShiShouJieSuan + prePayment + privilege;
        //如果本次合计收款=0
        if(totalShiShou == 0) {
            LogEx.d(TAG, "本次合计收款=0"
                    , "实收账户=",totalShiShouJieSuan
                    , "预收=", prePayment
                    , "折让=", privilege
                    , "totalShiShou=", totalShiShou
                    , "应收汇总=", needSavedData.m应收汇总
                    , "费用汇总=", needSavedData.m费用汇总);
            return null;
        }

        // Receivable is the receivable summary plus the fee summary. Example: 200 and -50 give
        // 150. A result of exactly 0 goes to the positive branch.
        double receivable = Utils.obj2double(needSavedData.m应收汇总) + Utils.obj2double(needSavedData.m费用汇总);
        LogEx.i(TAG, "应收款=", receivable
                ,"实收账户=",totalShiShouJieSuan
                , "预收=", prePayment
                , "折让=", privilege
                , "totalShiShou=", totalShiShou
                , "应收汇总=", needSavedData.m应收汇总
                , "费用汇总=", needSavedData.m费用汇总);
        // Only a strictly negative receivable takes this branch.
        if(receivable<0){//负数应收, 需要给门店钱
            return check_whenV5AndEnablePrePayment_负数应收_需给门店钱时(totalShiShou, receivable);
        }
        else//正数应收, 需要门店给钱
        {
            return check_whenV5AndEnablePrePayment_正数应收_需门店给钱时(totalShiShou, receivable, Utils.obj2double(needSavedData.m费用汇总));
        }
    }

    /**
     * Positive or zero receivable. Example with receivable 150 and fee summary -50: a total of 160
     * fails with z1126, formatted with the raw doubles. A total of 150 passes, and so does 100 as
     * a partial payment. A total of -30 passes because its size is within 50, while -60 fails with
     * info_fukuan_error.
     */
    private List<String> check_whenV5AndEnablePrePayment_正数应收_需门店给钱时(double totalShiShou, double receivable, double feeSummary) {
        //原始需门店收钱
        if (totalShiShou > receivable) {
            LogEx.w(TAG, "本次合计收款>应收款 不允许,需要去收预收款独立模块操作");
            String errMsg = TextUtils.getString(R.string.z1126);
            return Collections.singletonList(String.format(errMsg, totalShiShou, receivable));
        }
        else if (totalShiShou == receivable) {
            LogEx.i(TAG, "本次合计收款=应收款, 正常情况");
            return null;
        }
        else {
            //totalShiShou < receivable, 部分收款
            if(totalShiShou>=0) {
                LogEx.i(TAG, "本次合计收款<应收款, 部分收款,正常情况");
                return null;
            }
            else if(Math.abs(totalShiShou) > Math.abs(feeSummary)){//还给门店钱了, 还超出了应该给门店的钱总额
                LogEx.i(TAG, "本次合计收款<应收款,且为负数,不仅没有收到钱, 还给门店钱了, 还超出了应该给门店的钱总额");
                return Collections.singletonList(TextUtils.getString(R.string.info_fukuan_error));
            }
            else{//totalShiShou<0, 为退钱, 在支持范围内
                LogEx.i(TAG, "本次合计收款<应收款,且为负数,不仅没有收到钱, 还给门店钱了, 在应给门店的钱支持范围.允许了.");
            }
        }
        return null;
    }

    /**
     * Negative receivable. Example with receivable -80: a total of 10 fails because money may not
     * be taken in, and 0 passes. A total of -50 passes, while -100 fails because it pays out more
     * than is owed. Both amounts in the z1126 message are formatted with NumberUtils.getPrice.
     */
    private List<String> check_whenV5AndEnablePrePayment_负数应收_需给门店钱时(double totalShiShou, double receivable) {
        //如果本次合计收款>0, 属于给门店钱的业务场景, 不允许
        if(totalShiShou > 0){
            LogEx.w(TAG, "扣除抵扣的费用之后,本次合计收款>应收款 不允许,需要去收预收款独立模块操作");
            String errMsg = TextUtils.getString(R.string.z1126);
            return Collections.singletonList(String.format(errMsg
                    , NumberUtils.getPrice(Double.valueOf(totalShiShou))
                    , NumberUtils.getPrice(Double.valueOf(receivable))));
        }
        else if(totalShiShou == 0) {
            LogEx.i(TAG, "0==本次合计收款 可以允许");
            return null;
        }
        else { //totalShiShou < 0, 直接付款的情况
            if(Math.abs(totalShiShou) > Math.abs(receivable)) {
                LogEx.i(TAG, "本次合计收款<0 付款金额不能大于应付款金额");
                return Collections.singletonList(TextUtils.getString(R.string.info_fukuan_error));
            }
            else
            {
                LogEx.i(TAG, "本次合计收款<0 付款金额<应付款金额 可以允许");
                return null;
            }
        }
    }

    /**
     * Writes a tab-separated digest in three newline-separated sections: netted account amounts,
     * fee rows, then discount and optional prepayment. Accounts are netted and skipped just as in
     * getShiShouAmount and the save methods, so an account that saves nothing also adds nothing to
     * the digest.
     */
    @Override
    public void createSnapshot(Context pContext, Bundle pArgs, final StringBuilder outDigestStringBuilder) {
        //记录核心业务数据
        NeedSavedData needSavedData = getNeedSavedData();
        if(null != needSavedData && null != needSavedData.JieSuanModelList && needSavedData.JieSuanModelList.size() > 0) {
            for (JieSuanModel jieSuanModel : needSavedData.JieSuanModelList) {
                // FuKuan defaults to 0.0 when it cannot be read; ShouKuan relies on
                // obj2BigDecimal's own default.
                BigDecimal shouKuan = Utils.obj2BigDecimal(jieSuanModel.ShouKuan);
                BigDecimal fuKuan = Utils.obj2BigDecimal(jieSuanModel.FuKuan, 0.0);
                //使用用户输入的原始值作为校验依据
                if(BigDecimal.ZERO.compareTo(shouKuan) == 0 && BigDecimal.ZERO.compareTo(fuKuan) == 0){
                    continue;
                }
                // Flipping the payment's sign turns it into an outflow. Example: ShouKuan "100"
                // with FuKuan "30" nets to 70. FuKuan "-30" instead becomes +30 and nets to 130.
                if(BigDecimal.ZERO.compareTo(fuKuan) != 0){//防意外的负数实现方案;(这样允许输入负数和整数都得一样)
                    fuKuan = fuKuan.multiply(Utils.obj2BigDecimal("-1"));
                    //当付款金额不为0的时候,我们先考虑"负的付款金额"; 这样更符合付款的意图;
                }
                //付款和收款,不仅仅是放哪边的问题(因为可以先乘上一个负数);还有做结果的时候,可能会互相冲减掉;
                BigDecimal resultShouKuan = shouKuan.add(fuKuan);
                if(BigDecimal.ZERO.compareTo(resultShouKuan) == 0){// 收款+付款==0
                    //这种情况出现的概率极低;因为付款是(-1)*输入的金额;
                    //(1)正常情况不会为0;只有小概率,一直尝试输入负数(先输入负数,先输入一个-0.01元,然后再修改这个数字成0.01元; 那么第3步的时候,fuKuan变成0.01,然后-(0.01)=-0.01; resultShouKuan=-0.01+(0.01)=0.00)导致的.(但是如果用户总共是乱输入0.01/-0.01,那么就没有关系啊,对方一看,你没给钱,自己应该知道放哪边,就没关系)
                    //(2)而且,用户的数据是实时获取,实时判断的,中间的判断没有太大意义.
                    //所以此处主要是为了防呆.
                    LogEx.w(TAG, "通一个结算账户收款+付款合计居然=0" ,"将导致无需记录收款记录!",jieSuanModel.Key,shouKuan,fuKuan);
                    continue;
                }else {
                    // Each kept account adds key, tab, amount, tab; the amount is the unformatted
                    // BigDecimal sum.
                    outDigestStringBuilder.append(jieSuanModel.Key).append('\t')
                            .append(resultShouKuan).append('\t');
                }
            }
        }
        // The section break is written even when there is no saved data or every account was
        // skipped, so the digest layout stays the same.
        outDigestStringBuilder.append('\n');
        // Each fee row holds category, formatted money, remark and belong key, each followed by a
        // tab, and ends with its own newline.
        for (MakeCollectionsFragment.MoneyEntity moneyEntity : getCostList()) {
            outDigestStringBuilder.append(moneyEntity.getCategoryKey()).append('\t')
                    .append(NumberUtils.getPrice(moneyEntity.getMoney())).append('\t')
                    .append(moneyEntity.getRemark()).append('\t')
                    .append(moneyEntity.getBelongKey()).append('\t')
                    .append('\n');
        }
        outDigestStringBuilder.append('\n');
        // The discount is always written; the prepayment is written only when the feature is
        // enabled and saved data exists.
        outDigestStringBuilder.append(NumberUtils.getPrice(getPrivilege())).append('\t');
        //预收款
        if(CM01_LesseeCM.isEnablePrePayment() && null != needSavedData) {
            outDigestStringBuilder.append(NumberUtils.getPrice(needSavedData.mUserInputedPrePayment)).append('\t');
        }
    }

    /**
     * 获取收款单号
     */
    public String getBillNumber(){
        // Generates a serial number on first use and commits it. Later calls, including those in
        // both save paths, reuse the same number until the stored value is removed.
        String result = getString(SP_KEY_Bill_Number, "");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(result)) {
            result = VSfaConfig.getSerialNumber();
            putString(SP_KEY_Bill_Number,result).commit();
        }
        return result;
    }

    /**
     * 获取费用列表
     */
    public List<MakeCollectionsFragment.MoneyEntity> getCostList() {
        // Returns a new empty list when nothing is stored; otherwise Gson rebuilds the list
        // through the TypeToken so the element type survives erasure.
        List<MakeCollectionsFragment.MoneyEntity> result = new ArrayList<>();
        String json = mPreferences.getString(SP_KEY_COST_DATA, null);
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            Type listType = new TypeToken<ArrayList<MakeCollectionsFragment.MoneyEntity>>() {
            }.getType();
            result = JsonUtils.fromJson(json, listType);
        }
        return result;
    }

    /**
     * 设置费用列表
     */
    public void setCostList(List<MakeCollectionsFragment.MoneyEntity> pArrayList) {
        // A null or empty list removes the key, so getCostList returns an empty list afterwards.
        if(pArrayList == null || pArrayList.size() == 0){
            remove(SP_KEY_COST_DATA).commit();
        }else{
            putString(SP_KEY_COST_DATA, JsonUtils.toJson(pArrayList)).commit();
        }
    }

    /**
     * Parses the stored string each time. saveV5 uses this as the fee head amount instead of
     * summing the fee details, so it must be set together with setCostList.
     */
    @NonNull
    public BigDecimal getCostTotalAmount() {
        return Utils.obj2BigDecimal(getString(SP_KEY_COST_TOTAL_AMOUNT,null));
    }

    /**
     * Blank input removes the key, and the getter then parses a null value.
     */
    public void setCostTotalAmount(String pCostTotalAmount) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(pCostTotalAmount)){
            remove(SP_KEY_COST_TOTAL_AMOUNT).commit();
        }else {
            putString(SP_KEY_COST_TOTAL_AMOUNT, pCostTotalAmount).commit();
        }
    }

    /**
     * 从SP获取客户欠款
     */
    public String getCustomerQianKuan() {
        // Returns an empty string when nothing is stored.
        return getString(SP_KEY_CUSTOMER_BALANCE,"");
    }

    /**
     * 更新客户欠款
     */
    public void setCustomerQianKuan(String pCustomerQianKuan) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(pCustomerQianKuan)){
            remove(SP_KEY_CUSTOMER_BALANCE).commit();
        }else {
            putString(SP_KEY_CUSTOMER_BALANCE, pCustomerQianKuan).commit();
        }
    }

    /**
     * 错误信息列表
     */
    public List<String> getErrorList(){
        // Same storage pattern as getCostList, for plain strings. check returns this list as is
        // when it is non-empty.
        List<String> result = new ArrayList<String>();
        String json = getString(SP_KEY_ERROR_LIST, null);
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            result = JsonUtils.fromJson(json, listType);
        }
        return result;
    }

    /**
     * Passing null or an empty list clears the errors that check would otherwise return first.
     */
    public void setErrorList(List<String> pErrorList) {
        if(pErrorList == null || pErrorList.size() == 0){
            remove(SP_KEY_ERROR_LIST).commit();
        }else{
            putString(SP_KEY_ERROR_LIST, JsonUtils.toJson(pErrorList)).commit();
        }
    }

    /**
     * Stored under a literal key rather than one of the constants; returns null when absent.
     */
    public String getLastPayingSaleNumber() {
        return getString("LastPayingSaleNumber",null);
    }

    public void setLastPayingSaleNumber(String lastPayingSaleNumber) {
        putString("LastPayingSaleNumber", lastPayingSaleNumber).commit();
    }

    /**
     * Deserialised from JSON under "NeedSavedData" on every call. Changes to the returned object
     * reach storage only through setNeedSavedData.
     */
    @Nullable
    public NeedSavedData getNeedSavedData() {
        return getObjectFromJson("NeedSavedData", NeedSavedData.class);
    }
    /**
     * Committed at once, because check, createSnapshot and the save methods read only the stored
     * copy.
     */
    public void setNeedSavedData(@Nullable NeedSavedData needSavedData) {
        putObjectAsJson("NeedSavedData", needSavedData).commit();
    }

    /**
     * Returns an empty string when unset. The setter stores whatever it is given and does not
     * remove the key on blank input, unlike the other setters.
     */
    public String getPrivilege() {
        return getString(SP_KEY_PRIVILEGE, "");
    }

    public void setPrivilege(String pPrivilege) {
        putString(SP_KEY_PRIVILEGE, pPrivilege).commit();
    }

    /**
     * Same storage pattern as getErrorList. check treats any non-empty result as a blocking
     * change.
     */
    public List<String> getRelatedWorkStepDataMaybeChangedList(){
        List<String> result = new ArrayList<String>();
        String json = getString(SP_KEY_RELATEDWORKSTEPDATAMAYBECHANGEDLIST, null);
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            result = JsonUtils.fromJson(json, listType);
        }
        return result;
    }
    /**
     * Passing null or an empty list removes the key and unblocks check.
     */
    public void setRelatedWorkStepDataMaybeChangedList(List<String> pRelatedWorkStepDataMaybeChangedList) {
        if(pRelatedWorkStepDataMaybeChangedList == null || pRelatedWorkStepDataMaybeChangedList.size() == 0){
            remove(SP_KEY_RELATEDWORKSTEPDATAMAYBECHANGEDLIST).commit();
        }else{
            putString(SP_KEY_RELATEDWORKSTEPDATAMAYBECHANGEDLIST, JsonUtils.toJson(pRelatedWorkStepDataMaybeChangedList)).commit();
        }
    }

    /**
     * Sums the netted amount of every account row. Example: A with ShouKuan 100 and B with FuKuan
     * 20 give 100 + (-20) = 80. A row whose receipt and payment cancel, such as ShouKuan 20 with
     * FuKuan 20, adds nothing. Returns 0 when there is no saved data.
     */
    private BigDecimal getShiShouAmount() {
        BigDecimal totalShouKuanList = new BigDecimal(0);
        NeedSavedData needSavedData = getNeedSavedData();
        if(null != needSavedData && null != needSavedData.JieSuanModelList && needSavedData.JieSuanModelList.size() > 0) {
            for (JieSuanModel jieSuanModel : needSavedData.JieSuanModelList) {
                BigDecimal shouKuan = Utils.obj2BigDecimal(jieSuanModel.ShouKuan);
                BigDecimal fuKuan = Utils.obj2BigDecimal(jieSuanModel.FuKuan, 0.0);
                if(BigDecimal.ZERO.compareTo(shouKuan) == 0 && BigDecimal.ZERO.compareTo(fuKuan) == 0){
                    continue;
                }
                if(BigDecimal.ZERO.compareTo(fuKuan) != 0){//防意外的负数实现方案;(这样允许输入负数和整数都得一样)
                    fuKuan = fuKuan.multiply(Utils.obj2BigDecimal("-1"));
                    //当付款金额不为0的时候,我们先考虑"负的付款金额"; 这样更符合付款的意图;
                }
                //付款和收款,不仅仅是放哪边的问题(因为可以先乘上一个负数);还有做结果的时候,可能会互相冲减掉;
                BigDecimal resultShouKuan = shouKuan.add(fuKuan);
                if(BigDecimal.ZERO.compareTo(resultShouKuan) == 0){// 收款+付款==0 这种情况出现的概率极低;因为付款是(-1)*输入的金额;
//                  (1)正常情况不会为0;只有小概率,一直尝试输入负数(先输入负数,先输入一个-0.01元,然后再修改这个数字成0.01元; 那么第3步的时候,fuKuan变成0.01,然后-(0.01)=-0.01; resultShouKuan=-0.01+(0.01)=0.00)导致的.(但是如果用户总共是乱输入0.01/-0.01,那么就没有关系啊,对方一看,你没给钱,自己应该知道放哪边,就没关系)
//                  (2)而且,用户的数据是实时获取,实时判断的,中间的判断没有太大意义.
//                 所以此处主要是为了防呆.
                    LogEx.w(TAG, "通一个结算账户收款+付款合计居然=0" ,"将导致无需记录收款记录!",jieSuanModel.Key,shouKuan,fuKuan);
                    continue;
                }else{
                    totalShouKuanList = totalShouKuanList.add(Utils.obj2BigDecimal(resultShouKuan, 0.0));
                }
            }
        }

        return totalShouKuanList;
    }

    /**
     * 获取 银联支付
     */
    public String getTotalAmountOfYinLianZhiFu() {
        return getString("TotalAmountOfYinLianZhiFu",null);
    }
    /**
     * 存入 银联支付
     */
    public void setTotalAmountOfYinLianZhiFu(String pTotalAmountOfYinLianZhiFu) {
        // Blank input removes the key so the getter returns null.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(pTotalAmountOfYinLianZhiFu)){
            remove("TotalAmountOfYinLianZhiFu").commit();
        }
        else {
            putString("TotalAmountOfYinLianZhiFu", pTotalAmountOfYinLianZhiFu).commit();
        }
    }

    @NonNull
    public String getUnChongDiAccountID() {
        return TextUtils.valueOfNoNull(getString("UnChongDiAccountID", MakeCollectionsJieSuanViewModel.getJieSuanAccountDefaultKey()));
    }

    public void setUnChongDiAccountID(String pUnChongDiAccountID) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(pUnChongDiAccountID)){
            remove("UnChongDiAccountID").commit();
        }
        else{
            putString("UnChongDiAccountID", pUnChongDiAccountID).commit();
        }
    }

    /**
     * Defaults to true, so fees are treated as offset and check asks for no account until this is
     * set to false.
     */
    public boolean isCostOffsetReceivables(){
        return getBoolean(SP_KEY_COST_OFFSET_RECEIVABLES_KEY,true);
    }

    public void setCostOffsetReceivables(boolean offsetReceivables) {
        putBoolean(SP_KEY_COST_OFFSET_RECEIVABLES_KEY, offsetReceivables).commit();
    }

    /**
     * A normal save writes to the live tables.
     */
    @Override
    public Boolean save(Context pContext, Bundle pArgs, int pDataVersion) throws Exception {
        return save(pContext, pArgs, pDataVersion,false);
    }
    /**
     * Under V5 the work is handed to saveV5 and none of the code below runs. The older path turns
     * fees and the discount into separate fee rows and saves a bill only when money was taken in.
     */
    public Boolean save(Context pContext, Bundle pArgs, int pDataVersion,boolean pIsSaveToHistoryTable) throws Exception {

        if(CM01_LesseeCM.isEnableV5())
            return saveV5(pContext, pArgs, pDataVersion,pIsSaveToHistoryTable);

        // When isHongChongModifyMode(pArgs) is true or the target is a history table, each entity
        // gets a fresh random TID in place of the one set by FinanceTableFactory.
        boolean isGeneratePrimaryKeyWhenInsert = isHongChongModifyMode(pArgs) || pIsSaveToHistoryTable;

        // The bill is built first because each trade note is created from it through
        // createCustomerTradePayEntity.
        MS99_CustomerBillEntity customerBillEntity = FinanceTableFactory.createCustomerBillEntity(getCustomerId(pArgs), getVisitRecordID(pArgs), VSfaConfig.getVehicleID(), getBillNumber());
        customerBillEntity.setDataVersion(pDataVersion);
        if(isGeneratePrimaryKeyWhenInsert) {
            customerBillEntity.setTID(RandomUtils.getRrandomUUID());
        }

        //实收交款值
        List<MS38_CustomerTradeNoteEntity> customerTradeNoteList = new ArrayList<>();
        BigDecimal totalShouKuanList = new BigDecimal(0);
        NeedSavedData needSavedData = getNeedSavedData();
        if(null != needSavedData && null != needSavedData.JieSuanModelList && needSavedData.JieSuanModelList.size() > 0){
            // The index advances only for kept rows. Example: accounts A with 100, B with 0 and C
            // with 50 give A index 0 and C index 1.
            int index = 0;
            for(JieSuanModel jieSuanModel: needSavedData.JieSuanModelList){
                BigDecimal shouKuan = Utils.obj2BigDecimal(jieSuanModel.ShouKuan);
                BigDecimal fuKuan =  Utils.obj2BigDecimal(jieSuanModel.FuKuan,0.0);
                if(BigDecimal.ZERO.compareTo(shouKuan) == 0 && BigDecimal.ZERO.compareTo(fuKuan) == 0){
                    continue;
                }
                if(BigDecimal.ZERO.compareTo(fuKuan) != 0){//防意外的负数实现方案;(这样允许输入负数和整数都得一样)
                    fuKuan = fuKuan.multiply(Utils.obj2BigDecimal("-1"));
                    //当付款金额不为0的时候,我们先考虑"负的付款金额"; 这样更符合付款的意图;
                }
                //付款和收款,不仅仅是放哪边的问题(因为可以先乘上一个负数);还有做结果的时候,可能会互相冲减掉;
                BigDecimal resultShouKuan = shouKuan.add(fuKuan);
                if(BigDecimal.ZERO.compareTo(resultShouKuan) == 0){// 收款+付款==0 这种情况出现的概率极低;因为付款是(-1)*输入的金额;
//                  (1)正常情况不会为0;只有小概率,一直尝试输入负数(先输入负数,先输入一个-0.01元,然后再修改这个数字成0.01元; 那么第3步的时候,fuKuan变成0.01,然后-(0.01)=-0.01; resultShouKuan=-0.01+(0.01)=0.00)导致的.(但是如果用户总共是乱输入0.01/-0.01,那么就没有关系啊,对方一看,你没给钱,自己应该知道放哪边,就没关系)
//                  (2)而且,用户的数据是实时获取,实时判断的,中间的判断没有太大意义.
//                 所以此处主要是为了防呆.
                    LogEx.w(TAG, "通一个结算账户收款+付款合计居然=0" ,"将导致无需记录收款记录!",jieSuanModel.Key,shouKuan,fuKuan);
                    continue;
                }else{
                    totalShouKuanList = totalShouKuanList.add(Utils.obj2BigDecimal(resultShouKuan, 0.0));
                    MS38_CustomerTradeNoteEntity customerTradeNoteEntity = FinanceTableFactory.createCustomerTradePayEntity(customerBillEntity,resultShouKuan, jieSuanModel.Key,index++);
                    customerTradeNoteEntity.setDataVersion(pDataVersion);
                    if(isGeneratePrimaryKeyWhenInsert) {
                        customerTradeNoteEntity.setTID(RandomUtils.getRrandomUUID());
                    }
                    customerTradeNoteList.add(customerTradeNoteEntity);
                }
            }
        }

        //费用值
        List<MS223_FinanceFeeEntity> costList = new ArrayList<>();
        // One fee row per cost entry. Each row carries the offset flag and the no-offset account
        // as they stand at save time.
        for (MakeCollectionsFragment.MoneyEntity moneyEntity : getCostList()) {
            MS223_FinanceFeeEntity financeFeeEntity = FinanceTableFactory.createFinanceFeeEntity(customerBillEntity.getCustomerID(), moneyEntity.getCategoryKey(), moneyEntity.getMoney(), getVisitRecordID(pArgs),isCostOffsetReceivables(),getUnChongDiAccountID(),pDataVersion);
            if (isGeneratePrimaryKeyWhenInsert) {
                financeFeeEntity.setTID(RandomUtils.getRrandomUUID());
            }
            // An entry with the same fee type and amount as an earlier one gets its own key.
            for (MS223_FinanceFeeEntity added : costList) {
                if (added.getTID().equals(financeFeeEntity.getTID())) {
                    financeFeeEntity.setTID(RandomUtils.getFixedUUID(financeFeeEntity.getTID(), costList.size()));
                }
            }
            financeFeeEntity.setProductBelongKey(moneyEntity.getBelongKey());
            financeFeeEntity.setRemark(moneyEntity.getRemark());
            costList.add(financeFeeEntity);
        }

        //折让也按照费用方式处理 折让必须是负数
        double privilege = Utils.obj2double(getPrivilege(), 0.00) * (-1);
        if(privilege != 0){
            MS223_FinanceFeeEntity financeFeeEntity = FinanceTableFactory.createFinanceFeeEntity(customerBillEntity.getCustomerID(), "07",
                    NumberUtils.getPrice(privilege), getVisitRecordID(pArgs),isCostOffsetReceivables(),getUnChongDiAccountID(),pDataVersion);
            if (isGeneratePrimaryKeyWhenInsert) {
                financeFeeEntity.setTID(RandomUtils.getRrandomUUID());
            }
            costList.add(financeFeeEntity);
        }
        // With no fees, no discount and no netted receipts, nothing is written, no upload is
        // queued, and the save still reports success.
        if(costList.isEmpty() && customerTradeNoteList.isEmpty()){
            LogEx.d(TAG, "应收实收数据都没有不保存");
            return true;
        }
        LogEx.i(TAG, "应收=",costList.size(),"实收=",customerTradeNoteList.size(),"实收=",totalShouKuanList);

        // Every DAO write is followed by an upload record keyed by the visit record ID and the
        // table name; the history flag picks the _History table names.
        if(pIsSaveToHistoryTable) {
            new MS223_FinanceFeeEntity.DAO(pContext).saveHistory(costList);
            SyncTaskManager.createUploadData(getVisitRecordID(pArgs), "MS223_FinanceFee_History", "TID", costList);

            new MS38_CustomerTradeNoteEntity.DAO(pContext).saveHistory(customerTradeNoteList);
            SyncTaskManager.createUploadData(getVisitRecordID(pArgs), "MS38_CustomerTradeNote_History", "TID", customerTradeNoteList);
        }
        else {
            new MS223_FinanceFeeEntity.DAO(pContext).save(costList);
            SyncTaskManager.createUploadData(getVisitRecordID(pArgs), "MS223_FinanceFee", "TID", costList);

            new MS38_CustomerTradeNoteEntity.DAO(pContext).save(customerTradeNoteList);
            SyncTaskManager.createUploadData(getVisitRecordID(pArgs), "MS38_CustomerTradeNote", "TID", customerTradeNoteList);
        }

        //只有实收金额不为0时才保存收款单
        if(totalShouKuanList.compareTo(BigDecimal.ZERO) != 0) {
            // Paid money is the net account sum from the loop, formatted by NumberUtils.getPrice.
            customerBillEntity.setPaidMoney(NumberUtils.getPrice(totalShouKuanList));
            if(pIsSaveToHistoryTable) {
                new MS99_CustomerBillEntity.DAO(pContext).saveHistory(customerBillEntity);
                SyncTaskManager.createUploadData(getVisitRecordID(pArgs), "MS99_CustomerBill_History", customerBillEntity.getTID());//上传历史表数据单据表
            }else {
                new MS99_CustomerBillEntity.DAO(pContext).save(customerBillEntity);
                SyncTaskManager.createUploadData(getVisitRecordID(pArgs), "MS99_CustomerBill", customerBillEntity.getTID());//上传正式表数据单据表
            }
        }

        return true;
    }

    @Override
    public void saveDataVersion(Context pContext, Bundle pArgs, int pDataVersion) throws Exception {
        // Writes the same data to the history tables. Because pIsSaveToHistoryTable is true, every
        // row gets a fresh random TID.
        save(pContext,pArgs,pDataVersion,true);
    }

    /**
     * V5 save. Trade notes are built exactly as in the older path. Fees become one fee head with
     * detail rows. The discount and prepayment are written onto the bill instead of becoming fee
     * rows. The method returns true on every path that does not throw.
     */
    public Boolean saveV5(Context pContext, Bundle pArgs, int pDataVersion,boolean pIsSaveToHistoryTable) throws Exception {
        boolean isGeneratePrimaryKeyWhenInsert = isHongChongModifyMode(pArgs) || pIsSaveToHistoryTable;

        /*
        V5保存逻辑
        1. 保持和V4 一样的保存 单据, 流程不变
        2. 保存费用应收款
        3. 保存实收账户  把预收和折让加入实收账户
        */

        //单据 不变
        MS99_CustomerBillEntity customerBillEntity = FinanceTableFactory.createCustomerBillEntity(getCustomerId(pArgs), getVisitRecordID(pArgs), VSfaConfig.getVehicleID(), getBillNumber());
        customerBillEntity.setDataVersion(pDataVersion);
        if(isGeneratePrimaryKeyWhenInsert) {
            customerBillEntity.setTID(RandomUtils.getRrandomUUID());
        }
        // Sets bill type "01", the same value as PaymentType.PAYMENT_SALES.
        customerBillEntity.setBillType("01");

        //实收交款值
        List<MS38_CustomerTradeNoteEntity> customerTradeNoteList = new ArrayList<>();
        BigDecimal totalShouKuanList = new BigDecimal(0);
        NeedSavedData needSavedData = getNeedSavedData();
        if(null != needSavedData && null != needSavedData.JieSuanModelList && needSavedData.JieSuanModelList.size() > 0){
            // As in the older path, the index counts only kept accounts.
            int index = 0;
            for(JieSuanModel jieSuanModel: needSavedData.JieSuanModelList){
                BigDecimal shouKuan = Utils.obj2BigDecimal(jieSuanModel.ShouKuan);
                BigDecimal fuKuan =  Utils.obj2BigDecimal(jieSuanModel.FuKuan,0.0);
                if(BigDecimal.ZERO.compareTo(shouKuan) == 0 && BigDecimal.ZERO.compareTo(fuKuan) == 0){
                    continue;
                }
                if(BigDecimal.ZERO.compareTo(fuKuan) != 0){//防意外的负数实现方案;(这样允许输入负数和整数都得一样)
                    fuKuan = fuKuan.multiply(Utils.obj2BigDecimal("-1"));
                    //当付款金额不为0的时候,我们先考虑"负的付款金额"; 这样更符合付款的意图;
                }
                //付款和收款,不仅仅是放哪边的问题(因为可以先乘上一个负数);还有做结果的时候,可能会互相冲减掉;
                BigDecimal resultShouKuan = shouKuan.add(fuKuan);
                if(BigDecimal.ZERO.compareTo(resultShouKuan) == 0){// 收款+付款==0 这种情况出现的概率极低;因为付款是(-1)*输入的金额;
                    //   (1)正常情况不会为0;只有小概率,一直尝试输入负数(先输入负数,先输入一个-0.01元,然后再修改这个数字成0.01元; 那么第3步的时候,fuKuan变成0.01,然后-(0.01)=-0.01; resultShouKuan=-0.01+(0.01)=0.00)导致的.(但是如果用户总共是乱输入0.01/-0.01,那么就没有关系啊,对方一看,你没给钱,自己应该知道放哪边,就没关系)
                    //   (2)而且,用户的数据是实时获取,实时判断的,中间的判断没有太大意义.
                    //  所以此处主要是为了防呆.
                    LogEx.w(TAG, "通一个结算账户收款+付款合计居然=0" ,"将导致无需记录收款记录!",jieSuanModel.Key,shouKuan,fuKuan);
                    continue;
                }else{
                    totalShouKuanList = totalShouKuanList.add(Utils.obj2BigDecimal(resultShouKuan, 0.0));
                    MS38_CustomerTradeNoteEntity customerTradeNoteEntity = FinanceTableFactory.createCustomerTradePayEntity(customerBillEntity,resultShouKuan, jieSuanModel.Key,index++);
                    customerTradeNoteEntity.setDataVersion(pDataVersion);
                    if(isGeneratePrimaryKeyWhenInsert) {
                        customerTradeNoteEntity.setTID(RandomUtils.getRrandomUUID());
                    }
                    customerTradeNoteList.add(customerTradeNoteEntity);
                }
            }
        }

        //保存费用应收款
        String financeFeeEntityTID = isGeneratePrimaryKeyWhenInsert ? RandomUtils.getRrandomUUID() : getVisitRecordID(pArgs) ;
        //详细 v5
        List<TS90_FinanceFeeDetailEntity> feeDetailList = new ArrayList<>();
        int feeDetailIndex = 0;
        for (MakeCollectionsFragment.MoneyEntity moneyEntity : getCostList()) {
            TS90_FinanceFeeDetailEntity feeDetailEntity = new TS90_FinanceFeeDetailEntity();
            feeDetailEntity.setDataVersion(pDataVersion);
            feeDetailEntity.setOptDate(VSfaInnerClock.getCurrentDateTime4DB());
            feeDetailEntity.setFeeType(moneyEntity.getCategoryKey());
            feeDetailEntity.setFinanceFeeID(financeFeeEntityTID);
            feeDetailEntity.setIsDelete("0");
            // Each fee amount is negated before formatting. Example: "25" is saved as -25, and an
            // unreadable amount defaults to 0.0.
            feeDetailEntity.setMoney(NumberUtils.getPrice(Utils.obj2double(moneyEntity.getMoney(), 0.0) * -1));//保存为负数
            feeDetailEntity.setRemark(moneyEntity.getRemark());
            feeDetailEntity.setProductBelongKey(moneyEntity.getBelongKey());
            // The detail key is derived from the fee head key plus the position of the entry in
            // the cost list. Saving the same data again therefore yields the same detail keys.
            // Each entry under one fee head gets its own key.
            feeDetailEntity.setTID(RandomUtils.getFixedUUID(financeFeeEntityTID, feeDetailIndex++));//按费用顺序生成固定主键


            feeDetailList.add(feeDetailEntity);
        }

        // The discount is kept with its entered sign here, unlike the older path, and goes onto
        // the bill.
        BigDecimal privilege = Utils.obj2BigDecimal(getPrivilege(), 0.0);

        //费用应收款 有数据才保存
        if(feeDetailList.isEmpty()){
            LogEx.d(TAG, "没有 费用应收款 可以保存");
        }else {
            LogEx.i(TAG, "费用应收款=", feeDetailList.size());

            //财务表
            MS223_FinanceFeeEntity financeFeeEntity = FinanceTableFactory.createFinanceFeeEntityV5(customerBillEntity.getCustomerID(), getVisitRecordID(pArgs),
                    getCostTotalAmount(), pDataVersion, isCostOffsetReceivables(), getUnChongDiAccountID());
            financeFeeEntity.setTID(financeFeeEntityTID);

            if(pIsSaveToHistoryTable) {
                new MS223_FinanceFeeEntity.DAO(pContext).saveHistory(financeFeeEntity);
                SyncTaskManager.createUploadData(getVisitRecordID(pArgs), "MS223_FinanceFee_History", financeFeeEntity.getTID());
                new TS90_FinanceFeeDetailEntity.DAO(mContext).saveHistory(feeDetailList);
                SyncTaskManager.createUploadData(getVisitRecordID(pArgs), "TS90_FinanceFeeDetail_History","TID", feeDetailList);
            }
            else {
                new MS223_FinanceFeeEntity.DAO(pContext).save(financeFeeEntity);
                SyncTaskManager.createUploadData(getVisitRecordID(pArgs), "MS223_FinanceFee", financeFeeEntity.getTID());
                new TS90_FinanceFeeDetailEntity.DAO(mContext).save(feeDetailList);
                SyncTaskManager.createUploadData(getVisitRecordID(pArgs), "TS90_FinanceFeeDetail","TID", feeDetailList);
            }
        }


        //保存实收
        if(customerTradeNoteList.isEmpty()){
            LogEx.d(TAG, "没有实收款项可以保存");
        }
        else {
            LogEx.i(TAG, "实收款项=", customerTradeNoteList.size());
            if (pIsSaveToHistoryTable) {
                new MS38_CustomerTradeNoteEntity.DAO(pContext).saveHistory(customerTradeNoteList);
                SyncTaskManager.createUploadData(getVisitRecordID(pArgs), "MS38_CustomerTradeNote_History", "TID", customerTradeNoteList);
            } else {
                new MS38_CustomerTradeNoteEntity.DAO(pContext).save(customerTradeNoteList);
                SyncTaskManager.createUploadData(getVisitRecordID(pArgs), "MS38_CustomerTradeNote", "TID", customerTradeNoteList);
            }
        }


        LogEx.d(TAG,"实收金额=",totalShouKuanList,"收款折让金额=",privilege,"预收款=",(needSavedData == null ? null: needSavedData.mUserInputedPrePayment));
        // A bill is saved when receipts, the discount or an enabled non-zero prepayment is
        // non-zero. Example: only a discount of 5 still saves a bill with paid money 0.
        if(totalShouKuanList.compareTo(BigDecimal.ZERO) != 0 || privilege.compareTo(BigDecimal.ZERO) != 0 //放行支持只填 收款 或只填 折让
                            ||
            (CM01_LesseeCM.isEnablePrePayment()  //如果启用了预付款
            //并且 预付款 不为0
            && Utils.obj2double(needSavedData == null ? null: needSavedData.mUserInputedPrePayment) != 0 ))
        {
            customerBillEntity.setPaidMoney(NumberUtils.getPrice(totalShouKuanList));
            customerBillEntity.setPrivilege(NumberUtils.getPrice(privilege));
            if(CM01_LesseeCM.isEnablePrePayment()){
                customerBillEntity.setPrePayment(needSavedData == null ? null: needSavedData.mUserInputedPrePayment);//预收款 (如果启用了预付款,则可以为空,表示0)
                // Example: receipts 80, discount 10 and prepayment 10 give a receivable money of
                // 100 on the bill.
                customerBillEntity.setReceivableMoney(NumberUtils.getPrice(totalShouKuanList.add(privilege).add(Utils.obj2BigDecimal(customerBillEntity.getPrePayment()))));//实收=实收款+折让+预收款
            }
            else {//未启用预收款时, 实收=实收款+折让
                // Without prepayment, 80 in receipts and a discount of 10 give 90.
                customerBillEntity.setReceivableMoney(NumberUtils.getPrice(totalShouKuanList.add(privilege)));//实收=实收款+折让
            }

            if(pIsSaveToHistoryTable){
                new MS99_CustomerBillEntity.DAO(pContext).saveHistory(customerBillEntity);
                SyncTaskManager.createUploadData(getVisitRecordID(pArgs), "MS99_CustomerBill_History", customerBillEntity.getTID());//上传历史表数据单据表
            }
            else {
                new MS99_CustomerBillEntity.DAO(pContext).save(customerBillEntity);
                SyncTaskManager.createUploadData(getVisitRecordID(pArgs), "MS99_CustomerBill", customerBillEntity.getTID());//上传正式表数据单据表
            }
        }

        return true;
    }

    /**
     * Records that a related step's data may have changed. The key is added only once, and the
     * list is committed, so check keeps blocking until the list is cleared.
     */
    public void whenOnRelatedWorkStepDataMaybeChanged(String pRelatedWorkStepKey) {
        List<String> relatedWorkStepDataMaybeChangedList = getRelatedWorkStepDataMaybeChangedList();
        if (null == relatedWorkStepDataMaybeChangedList){
            relatedWorkStepDataMaybeChangedList = new ArrayList<>();
            relatedWorkStepDataMaybeChangedList.add(pRelatedWorkStepKey);
        }else{
            if(!relatedWorkStepDataMaybeChangedList.contains(pRelatedWorkStepKey)) {//不要重复添加
                relatedWorkStepDataMaybeChangedList.add(pRelatedWorkStepKey);
            }
        }
        setRelatedWorkStepDataMaybeChangedList(relatedWorkStepDataMaybeChangedList);
    }

    /**
     * 付款方式
     */
    public static class PayType{
        public final static String PAY_CASH = "01"; // 收款类型 现金
        public final static String PAY_BALANCE = "02"; // 收款类型 冲余额
        public final static String PAY_TRANSFER= "03"; // 收款类型 转账
        public final static String PAY_CUSTOMER_PROCEEDS = "06";//客户预收款
    }

    /**
     * 单据类型
     */
    public static class PaymentType {
        public final static String PAYMENT_SALES = "01";//销售
        public final static String PAYMENT_SALES_RETURN= "02"; // 退货
        public final static String PAYMENT_ORDER= "03"; // 订单
    }


    //界面需要保存的数据
    public static class NeedSavedData {
        /**
         * Receivable summary; check adds it to m费用汇总 to get the receivable.
         */
        public String m应收汇总;
        /**
         * Fee summary; its absolute value also bounds refunds when the receivable is positive.
         */
        public String m费用汇总;
        /**
         * Prepayment balance; a prepayment above it fails check when prepayment is enabled.
         */
        public String m预收余额;
        @Nullable
        public BigDecimal m现金支付默认值;
        @Nullable
        public ArrayList<JieSuanModel> JieSuanModelList;
        /**
         * 界面输入的金额;方便界面重构时,直接还原数据
         */
        @Nullable
        public String UserInput收款金额;
        @Nullable
        public String UserInput付款金额;

        //打印模板
        @Nullable
        public MakeCollectionsPrintTemplate PrintTemplate;

        /**
         * 预收款
         */
        public String mUserInputedPrePayment;

    }

    /**
     * One settlement account row holding the receipt and payment exactly as entered. Netting and
     * the sign flip happen only when the row is read.
     */
    public static class JieSuanModel {
        public String Key;
        public String ShouKuan;
        public String FuKuan;

        @NonNull
        public static JieSuanModel newInstance(@NonNull MakeCollectionsJieSuanViewModel item) {
            JieSuanModel returnX = new JieSuanModel();
            returnX.Key = item.get结算账户Key();
            returnX.ShouKuan = item.getShouKuan收款金额();
            returnX.FuKuan = item.getFuKuan付款金额();
            return returnX;
        }
    }


}
