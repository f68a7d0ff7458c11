/*
 * Keeps the state of the collections work step as JSON or string entries in the preference store
 * of WorkBaseStateManager, and each setter commits at once. check blocks the step while stored
 * errors or marks for changed related steps exist. save reads the stored settlement rows, cost
 * list and privilege amount. It builds trade-note rows (MS38), fee rows (MS223) and a customer
 * bill (MS99), saves them through their DAOs and queues each table for upload with SyncTaskManager
 * under the visit record ID. A setter that gets a null or empty list, or blank text, removes its
 * key so the getter falls back to its default.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v007v.print.MakeCollectionsPrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.entity.FinanceTableFactory;
import net.fentalio.vsfa.v104v.work.entity.MS223_FinanceFeeEntity;
import net.fentalio.vsfa.v104v.work.entity.MS38_CustomerTradeNoteEntity;
import net.fentalio.vsfa.v104v.work.entity.MS99_CustomerBillEntity;

public class MakeCollectionsManager extends WorkBaseStateManager {
    public static final String SP_KEY_COST_OFFSET_RECEIVABLES_KEY = "SP_KEY_COST_OFFSET_RECEIVABLES_KEY";
    private static final String SP_KEY_Bill_Number = "SP_KEY_Bill_Number";
    private static final String SP_KEY_COST_DATA = "SP_KEY_COST_DATA";
    private static final String SP_KEY_CUSTOMER_BALANCE = "SP_KEY_CUSTOMER_BALANCE";
    private static final String SP_KEY_ERROR_LIST = "SP_KEY_ERROR_LIST";
    private static final String SP_KEY_VISIT_ID = "SP_KEY_VISIT_ID";
    private static final String SP_KEY_CUSTOMER_ID = "SP_KEY_CUSTOMER_ID";
    /**
     * The stored key string lacks the SP_KEY_ prefix the others use. Changing any of these values
     * makes data saved under the old key unreadable.
     */
    private static final String SP_KEY_RELATEDWORKSTEPDATAMAYBECHANGEDLIST = "RelatedWorkStepDataMaybeChangedList";
    private static final String SP_KEY_PRIVILEGE = "SP_KEY_PRIVILEGE";

    @SuppressWarnings("unused")
    public MakeCollectionsManager(String sharedPreferencesFileName) {
        // "MakeCollectionsData" is passed in both constructors, so both read and write the same
        // set of keys.
        super(sharedPreferencesFileName, "MakeCollectionsData");
    }

    public MakeCollectionsManager() {
        super("MakeCollectionsData");
    }

    @Override
    public List<String> check(Context context, Bundle wfcontext) {
        List<String> errorList = getErrorList();
        if (errorList != null && !errorList.isEmpty())
            return errorList;
        List<String> relatedWorkStepDataMaybeChangedList = getRelatedWorkStepDataMaybeChangedList();
        if (relatedWorkStepDataMaybeChangedList != null && !relatedWorkStepDataMaybeChangedList.isEmpty()) {
            return Collections.singletonList("相关单据可能已变更,需前往该界面再次确认");
        }
        return null;
    }

    /**
     * Generates a serial number on first use and commits it, so later calls, including the one in
     * save, return the same number until the store is cleared.
     */
    public String getBillNumber() {
        String tid = getString(SP_KEY_Bill_Number, "");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(tid)) {
            tid = VSfaConfig.getSerialNumber();
            putString(SP_KEY_Bill_Number, tid).commit();
        }
        return tid;
    }

    /**
     * Returns an empty list when nothing is stored, so callers can iterate without a null check.
     */
    public List<MakeCollectionsFragment.MoneyEntity> getCostList() {
        List<MakeCollectionsFragment.MoneyEntity> moneyEntityList = new ArrayList<>();
        String json = mPreferences.getString(SP_KEY_COST_DATA, null);
        return TextUtils.isEmptyOrOnlyWhiteSpace(json) ? moneyEntityList : JsonUtils.<ArrayList<MakeCollectionsFragment.MoneyEntity>>fromJson(json, new TypeToken<ArrayList<MakeCollectionsFragment.MoneyEntity>>() {
        }.getType());
    }

    public void setCostList(List<MakeCollectionsFragment.MoneyEntity> costList) {
        if (costList == null || costList.size() == 0) {
            remove(SP_KEY_COST_DATA).commit();
            return;
        }
        putString(SP_KEY_COST_DATA, JsonUtils.toJson(costList)).commit();
    }

    public String getCustomerBalance() {
        return getString(SP_KEY_CUSTOMER_BALANCE, "");
    }

    public void setCustomerBalance(String balance) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(balance))
            remove(SP_KEY_CUSTOMER_BALANCE).commit();
        else
            putString(SP_KEY_CUSTOMER_BALANCE, balance).commit();
    }

    public List<String> getErrorList() {
        List<String> stringList = new ArrayList<>();
        final String json = getString(SP_KEY_ERROR_LIST, null);
        return TextUtils.isEmptyOrOnlyWhiteSpace(json) ? stringList : JsonUtils.<ArrayList<String>>fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public void setErrorList(List<String> errorList) {
        if (errorList == null || errorList.size() == 0) {
            remove(SP_KEY_ERROR_LIST).commit();
            return;
        }
        putString(SP_KEY_ERROR_LIST, JsonUtils.toJson(errorList)).commit();
    }

    @Nullable
    public NeedSavedData getNeedSavedData() {
        // Returns null when nothing has been stored under this key.
        return getObjectFromJson("NeedSavedData", NeedSavedData.class);
    }

    public void setNeedSavedData(@Nullable NeedSavedData needSavedData) {
        putObjectAsJson("NeedSavedData", needSavedData).commit();
    }

    public String getPrivilege() {
        return getString(SP_KEY_PRIVILEGE, "");
    }

    /**
     * Unlike the other string setters, blank text is stored as it is. save reads it with a default
     * of 0.
     */
    public void setPrivilege(String privilege) {
        putString(SP_KEY_PRIVILEGE, privilege).commit();
    }

    public List<String> getRelatedWorkStepDataMaybeChangedList() {
        List<String> stringList = new ArrayList<>();
        final String json = getString(SP_KEY_RELATEDWORKSTEPDATAMAYBECHANGEDLIST, null);
        return TextUtils.isEmptyOrOnlyWhiteSpace(json) ? stringList : JsonUtils.<ArrayList<String>>fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public void setRelatedWorkStepDataMaybeChangedList(List<String> errorList) {
        if (errorList == null || errorList.size() == 0) {
            remove(SP_KEY_RELATEDWORKSTEPDATAMAYBECHANGEDLIST).commit();
            return;
        }
        putString(SP_KEY_RELATEDWORKSTEPDATAMAYBECHANGEDLIST, JsonUtils.toJson(errorList)).commit();
    }

    public boolean isCostOffsetReceivables() {
        // Defaults to true when never set, so cost rows offset receivables unless the user turns
        // it off.
        return getBoolean(SP_KEY_COST_OFFSET_RECEIVABLES_KEY, true);
    }

    public void setCostOffsetReceivables(boolean offsetReceivables) {
        putBoolean(SP_KEY_COST_OFFSET_RECEIVABLES_KEY, offsetReceivables).commit();
    }

    @Override
    public Boolean save(Context context, Bundle wfcontext) throws Exception {
        //创建账单主表
        MS99_CustomerBillEntity customerBillEntity = FinanceTableFactory.createCustomerBillEntity(getCustomerId(wfcontext), getVisitRecordID(wfcontext), VSfaConfig.getVehicleID(mContext), getBillNumber());
        //创建收款表
        List<MS38_CustomerTradeNoteEntity> customerTradeNoteLis = new ArrayList<>();
        // Net amount paid: 收款 values are added and 付款 values are subtracted. A row with ShouKuan
        // "100" and FuKuan "30" adds trade notes of +100 and -30, and paidMoney becomes 70.
        BigDecimal paidMoney = new BigDecimal(0);
        NeedSavedData needSavedData = getNeedSavedData();
        if (needSavedData != null && needSavedData.JieSuanModelList != null && needSavedData.JieSuanModelList.size() > 0) {
            for (JieSuanModel model : needSavedData.JieSuanModelList) {
                // A blank, unparseable or zero amount yields no trade note for that side of the
                // row.
                double sk = Utils.obj2double(model.ShouKuan, 0);
                if (sk != 0) {
                    paidMoney = paidMoney.add(Utils.obj2BigDecimal(sk, 0));
                    customerTradeNoteLis.add(FinanceTableFactory.createCustomerTradePayEntity(customerBillEntity, sk, model.Key));
                }
                double fk = Utils.obj2double(model.FuKuan, 0);
                if (fk != 0) {
                    fk *= -1;
                    paidMoney = paidMoney.add(Utils.obj2BigDecimal(fk, 0));
                    customerTradeNoteLis.add(FinanceTableFactory.createCustomerTradePayEntity(customerBillEntity, fk, model.Key));
                }
            }
        }
        //创建费用表
        List<MS223_FinanceFeeEntity> financeFeeList = new ArrayList<>();
        for (MakeCollectionsFragment.MoneyEntity moneyEntity : getCostList()) {
            // Each cost entry becomes a fee row that carries the offset flag stored in this
            // manager.
            MS223_FinanceFeeEntity financeFeeEntity = FinanceTableFactory.createFinanceFeeEntity(customerBillEntity.getCustomerID(), moneyEntity.getCategoryKey(), moneyEntity.getMoney(), getVisitRecordID(wfcontext), isCostOffsetReceivables());
            financeFeeEntity.setProductBelongKey(moneyEntity.getBelongKey());
            financeFeeEntity.setRemark(moneyEntity.getRemark());
            financeFeeList.add(financeFeeEntity);
        }
        //创建客户优惠费用表
        double cp = Utils.obj2double(getPrivilege(), 0);
        if (cp != 0) {
            cp *= -1;
            financeFeeList.add(FinanceTableFactory.createFinanceFeeEntity(customerBillEntity.getCustomerID(), "07", NumberUtils.getPrice(cp), getVisitRecordID(wfcontext), true));
        }
        // With no fee and no trade-note rows, nothing is written or queued, and the bill is
        // skipped as well.
        if (financeFeeList.isEmpty() && customerTradeNoteLis.isEmpty())
            return true;
        // Each list is saved locally first and then queued for upload under the same visit record
        // ID.
        new MS223_FinanceFeeEntity.DAO(context).save(financeFeeList);
        SyncTaskManager.createUploadData(getVisitRecordID(wfcontext), "MS223_FinanceFee", "TID", financeFeeList);
        new MS38_CustomerTradeNoteEntity.DAO(context).save(customerTradeNoteLis);
        SyncTaskManager.createUploadData(getVisitRecordID(wfcontext), "MS38_CustomerTradeNote", "TID", customerTradeNoteLis);

        //在客总销售明细表（客户账单表）中添加一条数据：实收款金额
        if (paidMoney.compareTo(BigDecimal.ZERO) != 0) {
            customerBillEntity.setPaidMoney(NumberUtils.getPrice(paidMoney));
            new MS99_CustomerBillEntity.DAO(context).save(customerBillEntity);
            SyncTaskManager.createUploadData(context, getVisitRecordID(wfcontext), "MS99_CustomerBill", customerBillEntity.getTID());
        }
        return true;
    }

    /**
     * Adds the step name once. A repeat call for the same step leaves the list unchanged, and the
     * list is then committed back.
     */
    public void whenOnRelatedWorkStepDataMaybeChanged(String whichStep) {
        List<String> relatedWorkStepDataMaybeChangedList = getRelatedWorkStepDataMaybeChangedList();
        if (relatedWorkStepDataMaybeChangedList == null) {
            relatedWorkStepDataMaybeChangedList = new ArrayList<String>();
            relatedWorkStepDataMaybeChangedList.add(whichStep);
        } else if (!relatedWorkStepDataMaybeChangedList.contains(whichStep)) {
            relatedWorkStepDataMaybeChangedList.add(whichStep);
        }
        setRelatedWorkStepDataMaybeChangedList(relatedWorkStepDataMaybeChangedList);
    }


    public static class PaymentType {
        public static final String PAYMENT_SALES = "01";
        public static final String PAYMENT_SALES_RETURN = "02";
        public static final String PAYMENT_ORDER = "03";
    }

    public static class PayType {
        public static final String PAY_CASH = "01";
        public static final String PAY_BALANCE = "02";
        public static final String PAY_TRANSFER = "03";
        public static final String PAY_CUSTOMER_PROCEEDS = "06";
    }

    /**
     * Stored as a single JSON object under "NeedSavedData". save uses only JieSuanModelList from
     * it.
     */
    public static class NeedSavedData {
        @Nullable
        public MakeCollectionsPrintTemplate PrintTemplate;
        @Nullable
        public ArrayList<JieSuanModel> JieSuanModelList;
        @Nullable
        public String UserInput收款金额;
        @Nullable
        public BigDecimal m现金支付默认值;
    }

    /**
     * A plain snapshot of one row. Amounts stay as the trimmed field text and are parsed only in
     * save.
     */
    public static class JieSuanModel {
        @NonNull
        public static JieSuanModel newInstance(@NonNull MakeCollectionsJieSuanViewModel viewModel) {
            JieSuanModel model = new JieSuanModel();
            model.Key = viewModel.get结算账户Key();
            model.ShouKuan = viewModel.getShouKuan收款金额();
            model.FuKuan = viewModel.getFuKuan付款金额();
            return model;
        }

        public String Key;
        public String ShouKuan;
        public String FuKuan;
    }


}
