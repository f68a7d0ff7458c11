/*
 * Reopens a stored fee agreement for editing by reusing the add screen of the parent class and
 * filling its selection fields from stored records keyed by the agreement id in the launching
 * intent. onCreate first loads the payment, item-detail, exchange-detail and agreement rows into
 * the parent's fields (restoreData), then pushes them into the views (restoreView). Stored monthly
 * exchange amounts are kept in a pending map until the parent rebuilds its exchange plan, and a
 * debounced task then applies them once. Saving deletes the stored agreement before the parent
 * writes it again, and both launching and saving are refused while a sync download is running.
 */
package net.fentalio.vsfa.v113v.fee.lh_v25;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.sylatia.datasync2.SyncTaskManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C089;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS69_FeePaymentDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;

import org.json.JSONArray;
import org.json.JSONObject;

/*费用编制编辑界面*/
public class FeeEditActivity extends FeeAddActivity {


    /**
     * Refuses to open while any sync download task exists and shows a message box instead.
     * Otherwise it passes the customer fields and the agreement id under the extras keys that the
     * parent and getMS174_FeeAgreementTid read back, with request code 0.
     */
    public static void startActivityForResult(BaseActivity activity, String aCustomerId, String aCustomerName,
                                              String number, String CM04CustomerMobilePhone,
                                              String address, String distance,
                                              String MS174_FeeAgreementEntity_TID) {
        if (SyncTaskManager.isHadDownloadingTask()) {
            MessageUtils.showOkMessageBox(activity, R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return;
        }
        Intent intent = new Intent(activity, FeeEditActivity.class);
        intent.putExtra("CustomerId", aCustomerId);
        intent.putExtra("CustomerName", aCustomerName);
        intent.putExtra("CustomerNumber", number);
        intent.putExtra("CustomerPhone", CM04CustomerMobilePhone);
        intent.putExtra("Address", address);
        intent.putExtra("Distance", distance);
        intent.putExtra("MS_FEE_ID", MS174_FeeAgreementEntity_TID);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected boolean checkIsOk() {
        // Repeats the download check at save time, because a download can start after the screen
        // was opened.
        if (SyncTaskManager.isHadDownloadingTask()) {
            MessageUtils.showOkMessageBox(this, R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return false;
        }
        return super.checkIsOk();
    }

    /**
     * Maps a stored month id to its amount text. restoreView_DuiXianProduct fills it, and the
     * restore task clears it after one use. Null or empty means no amounts are waiting to be
     * applied.
     */
    protected Map<String/*MonthId*/ , String/*Amount*/> mSelectedDuixianMounthIdAndAmountMap;

    @Override
    protected void computeDuiXianList() {
        super.computeDuiXianList();
        // The helper is created once, with 1000 and the restore task, on the first rebuild. Every
        // later rebuild goes through invoke, so the amounts are applied through the debounce and
        // not directly inside each recompute.
        if (mSelectedDuixianMounthIdAndAmountMap_RestoreDebounceHelper == null) {
            mSelectedDuixianMounthIdAndAmountMap_RestoreDebounceHelper = new DebounceHelper(1000 ,new Runnable() {
                @Override
                public void run() {
                    if (mSelectedDuixianMounthIdAndAmountMap == null || mSelectedDuixianMounthIdAndAmountMap.size() <= 0) {
                        return;
                    }
                    // Plan rows with a blank date are skipped. Each remaining date is turned into
                    // a month id by the parent helper and looked up in the pending map, and stored
                    // text such as "150" sets Amount to 150.
                    for (DuiXianEntity duiXianEntity : mDuiXianPlanList) {
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(duiXianEntity.Date)) continue;
                        String amount = mSelectedDuixianMounthIdAndAmountMap.get(onSave_Ts70_ListWhenDuiXianCash_getMonthId(duiXianEntity.Date));
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(amount))
                            duiXianEntity.Amount = NumberUtils.getInt(amount);
                    }
                    // Clearing the map makes the restore one-shot, so later recomputes after user
                    // edits keep the amounts the user entered.
                    mSelectedDuixianMounthIdAndAmountMap = null;
                    if (mAdapterDuiXianPlan != null)
                        mAdapterDuiXianPlan.refresh();
                }
            });
        }
        mSelectedDuixianMounthIdAndAmountMap_RestoreDebounceHelper.invoke();
    }

    /**
     * Maps fee item TID to its entity, built from the current fee item tree in restoreData. Stored
     * detail rows whose item is not in this map are dropped.
     */
    protected Map<String, MS175_FeeItemEntity> mMS175_TidAndEntityMap;

    protected MS174_FeeAgreementEntity mMS174_FeeAgreementEntity;
    protected DebounceHelper mSelectedDuixianMounthIdAndAmountMap_RestoreDebounceHelper;

    /**
     * Loads the agreement on first use and caches it, and every agreement-based getter reads
     * through it. If the lookup yields null, nothing is cached and the next call queries again.
     */
    protected MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        if (mMS174_FeeAgreementEntity != null) return mMS174_FeeAgreementEntity;
        mMS174_FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(this).getItem(getMS174_FeeAgreementTid());
        return mMS174_FeeAgreementEntity;
    }

    protected String getMS174_FeeAgreementTid() {
        return getIntent().getStringExtra("MS_FEE_ID");
    }

    /**
     * Queries again on every call and caches nothing.
     */
    protected TS69_FeePaymentDtlEntity getTS69_FeePaymentDtlEntity() {
        return new TS69_FeePaymentDtlEntity.DAO(this).getByMs174Id(getMS174_FeeAgreementTid());
    }

    /**
     * Also queries on every call. restoreView_DuiXianProduct relies on it returning a list that
     * can be checked with isEmpty.
     */
    protected List<TS70_FeeExChangeDtlEntity> getTS70_FeeExChangeDtlEntityList() {
        return new TS70_FeeExChangeDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid());
    }

    @Override
    protected String initView_CostBenefitRatio_getDefaultSalesVolumeMonthly() {
        return getMS174_FeeAgreementEntity().getSalesVolumeMonthly();
    }


    /**
     * Uses the LH variant of the duplicate check and passes the edited agreement's id as an extra
     * argument.
     */
    @Override
    protected boolean isHadTheSameItemInValidDate(String customerId, String dateTime, String feeProductId,
                                                  String feeItemCode, String tid) {
        return MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDateForLH(customerId, dateTime, feeProductId,
                feeItemCode, tid, getMS174_FeeAgreementTid());
    }

    /**
     * Gives the photo grid the stored photos when it attaches. The photo lookup needs only the
     * intent id and the database, so it works even if the fragment attaches during super.onCreate,
     * before restoreData has run.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof PhotoTakerGridViewFragment) {
            ((PhotoTakerGridViewFragment) fragment).setTakedPhotoList(restoreData_getTakedPhotoList());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // restoreData must run before restoreView, because restoreView reads the dealer, pay type,
        // pay period, pay count and average type that restoreData sets.
        restoreData();
        restoreView();
    }

    @Override
    protected void onDestroy() {
        // Removes the download receiver registered in restoreView.
        SyncServiceDwonCustomerImage.unregisterReceiver(mActivity);
        super.onDestroy();
    }

    @Override
    protected void onSave() {
        // Deletes the stored agreement first, so the parent's save writes the edited agreement as
        // a fresh record.
        MS174_FeeAgreementEntity.DAO.delete(mContext, getMS174_FeeAgreementEntity());
        super.onSave();
    }

    protected void restoreData() {
        TS69_FeePaymentDtlEntity ts69_feePaymentDtlEntity = getTS69_FeePaymentDtlEntity();
        if (ts69_feePaymentDtlEntity != null) {
            String dealerID = ts69_feePaymentDtlEntity.getDealerID();
            String dealerName = CustomerEntity.CustomerDao.getCustomerDealerName(dealerID);
            mSelectedDealer = new KeyValueEntity(dealerID, dealerName);
        }

        // This map has to exist before restoreData_FeeItemList, which uses it to filter out stale
        // detail rows.
        mMS175_TidAndEntityMap = new HashMap<>(getFeeItemList().size());
        for (NLevelRecyclerTreeView.NLevelTreeNode treeNode : getFeeItemList()) {
            MS175_FeeItemEntity feeItemEntity = (MS175_FeeItemEntity) treeNode.getTag();
            mMS175_TidAndEntityMap.put(feeItemEntity.getTID(), feeItemEntity);
        }

        // Keys come from the stored agreement and display names are looked up from them. The pay
        // count shows its key followed by label_ci, so a stored count of "3" displays as 3 plus
        // that suffix.
        mSelectedFeePayType = new KeyValueEntity(getMS174_FeeAgreementEntity().getPayType(), "");
        mSelectedFeePayType.setValue(C089.getName(mSelectedFeePayType.getKey()));

        mSelectedFeePayPeriod = new KeyValueEntity(getMS174_FeeAgreementEntity().getPayPeriod(), "");
        mSelectedFeePayPeriod.setValue(MS174_FeeAgreementEntity.getFeePayPeriodDisplayName(mSelectedFeePayPeriod.getKey()));

        mSelectedFeePayCount = new KeyValueEntity(getMS174_FeeAgreementEntity().getFeeExChangeCount(), "");
        mSelectedFeePayCount.setValue(mSelectedFeePayCount.getKey() + TextUtils.getString(R.string.label_ci));

        mMonthAmountAvgType = getMS174_FeeAgreementEntity().getMonthAmountAvgType();
        mCostBenefitRatio = Utils.obj2BigDecimal(getMS174_FeeAgreementEntity().getCostBenefitRatio());

        restoreData_FeeItemList();
        // Exchange products and months are restored here, inside restoreData, so they are ready
        // before restoreView runs.
        restoreView_DuiXianProduct();
    }

    /**
     * Turns a month id into a "yyyy-MM" key, for example "202403" becomes "2024-03". A blank id
     * gives "". A non-blank id needs at least six characters, or substring throws.
     */
    private String restoreData_DuiXianProduct_getDateByMonthID(String monthID) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(monthID)) return "";
        return monthID.substring(0, 4) + "-" + monthID.substring(4, 6);
    }

    /**
     * For each stored detail row of the agreement whose item still exists, this records the
     * selected tree node and puts the count, placement, remark, tags and optional unit list into
     * the parent maps keyed by item id. Amounts are restored only when the agreement uses cash
     * exchange.
     */
    protected void restoreData_FeeItemList() {
        boolean isDuiXianCash = isDuiXianCash();
        TS68_FeeAgreementDtlEntity.DAO dtlDAO = new TS68_FeeAgreementDtlEntity.DAO(this);
        List<TS68_FeeAgreementDtlEntity> ts68FeeAgreementDtlEntityList = dtlDAO.getItems(getMS174_FeeAgreementTid());
        MS175_FeeItemEntity feeItemEntity;
        for (TS68_FeeAgreementDtlEntity ts68_feeAgreementDtlEntity : ts68FeeAgreementDtlEntityList) {
            if (!mMS175_TidAndEntityMap.containsKey(ts68_feeAgreementDtlEntity.getFeeItemID()))
                continue;//确保这个费用项项目还有效
            feeItemEntity = mMS175_TidAndEntityMap.get(ts68_feeAgreementDtlEntity.getFeeItemID());
            mSelectedFeeItemList.add(feeItemEntity.getTreeNode());
            mFeeItemIdAndCountValueMap.put(ts68_feeAgreementDtlEntity.getFeeItemID(), ts68_feeAgreementDtlEntity.getCount());
            mFeeItemIdAndPositionInfoValueMap.put(ts68_feeAgreementDtlEntity.getFeeItemID(),
                    new KeyValueEntity(ts68_feeAgreementDtlEntity.getPlaceInfo(),
                            MS175_FeeItemEntity.getPositionDescDisplayNameByKey(ts68_feeAgreementDtlEntity.getPlaceInfo())
                    ));
            mFeeItemIdAndRemarkValueMap.put(ts68_feeAgreementDtlEntity.getFeeItemID(), ts68_feeAgreementDtlEntity.getRemark());
            mFeeItemIdAndTagListMap.put(ts68_feeAgreementDtlEntity.getFeeItemID(),
                    TS155_FeeAgreementTagDetailEntity.DAO.getTagKeyAndNameListByFeeItemId(
                            getMS174_FeeAgreementTid(),
                            ts68_feeAgreementDtlEntity.getFeeItemID()
                    ));
            if (isDuiXianCash)
                mFeeItemIdAndAmountValueMap.put(ts68_feeAgreementDtlEntity.getFeeItemID(), NumberUtils.getInt(ts68_feeAgreementDtlEntity.getAmount()));
            restoreData_FeeItemList_getUnitList(ts68_feeAgreementDtlEntity);
        }
    }

    /**
     * Runs only when spec units are enabled and the row has a detail config. The config is a JSON
     * array whose entries hold Seq, Position and UnitList. For example,
     * [{"Seq":"1","Position":"A","UnitList":[{"Unit":"m","Value":"2"}]}] gives one unit with
     * RuleLevel 1, Units[0]="m" and InputedValue[0]="2".
     */
    protected void restoreData_FeeItemList_getUnitList(TS68_FeeAgreementDtlEntity ts68_feeAgreementDtlEntity) {
        if (!CM01_LesseeCM.isEnableFeeItemDetailSpecsUnit()) return;
        if (TextUtils.isEmptyOrOnlyWhiteSpace(ts68_feeAgreementDtlEntity.getDetailConfig())) return;
        try {
            ArrayList<FeeItemUnit> feeItemUnitList = new ArrayList<>();
            JSONArray arrayUnit = new JSONArray(ts68_feeAgreementDtlEntity.getDetailConfig());
            for (int j = 0; j < arrayUnit.length(); j++) {
                JSONObject unitJSONObject = arrayUnit.getJSONObject(j);
                FeeItemUnit feeItemUnit = new FeeItemUnit();
                feeItemUnit.Seq = unitJSONObject.optString("Seq");
                // The position text is stored as the value with an empty key.
                feeItemUnit.FeeItemIdAndPositionInfoValueMap.put(ts68_feeAgreementDtlEntity.getFeeItemID(),
                        new KeyValueEntity("", unitJSONObject.optString("Position")));
                JSONArray unitList = unitJSONObject.getJSONArray("UnitList");
                feeItemUnit.RuleLevel = unitList.length();
                for (int k = 0; k < unitList.length(); k++) {
                    JSONObject ruleJSONObject = unitList.getJSONObject(k);
                    feeItemUnit.Units[k] = ruleJSONObject.optString("Unit");
                    feeItemUnit.InputedValue[k] = ruleJSONObject.optString("Value");
                }
                feeItemUnitList.add(feeItemUnit);
            }
            // The list is stored only after every entry has parsed, so a failure part-way leaves
            // this item with no unit list at all.
            mFeeItemIdAndUnitListMap.put(ts68_feeAgreementDtlEntity.getFeeItemID(), feeItemUnitList);
        } catch (Exception e) {
            // Any parse failure is logged together with the raw config and otherwise ignored.
            LogEx.e(this.getClass().getSimpleName(), "restoreData_FeeItemList_getUnitList", ts68_feeAgreementDtlEntity.getDetailConfig(), e);
        }
    }

    /**
     * Each stored photo is listed by its local path even when the file is not there yet. A missing
     * file starts a download, so the same path becomes valid once the download finishes.
     */
    protected List<PhotoPanelEntity> restoreData_getTakedPhotoList() {
        List<PhotoPanelEntity> result = new ArrayList<>();
        List<TS71_FeeAgreementPicEntity> ts71_feeAgreementPicEntityList = new TS71_FeeAgreementPicEntity.Dao(this).getItemsByMs174Tid(getMS174_FeeAgreementTid());
        for (TS71_FeeAgreementPicEntity ts71_feeAgreementPicEntity : ts71_feeAgreementPicEntityList) {
            File photoFile = VSfaConfig.getImageSDFile(ts71_feeAgreementPicEntity.getPhotoURL());
            result.add(new PhotoPanelEntity(photoFile.getAbsolutePath()));
            if (!photoFile.exists())
                SyncServiceDwonCustomerImage.startDownloadImage(mActivity, ts71_feeAgreementPicEntity.getPhotoURL());
        }
        return result;
    }

    protected void restoreView() {
        // The title format takes the customer name as its only argument.
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1142), getCustomerName()));
        getTextView(R.id.txvDealerName).setText(mSelectedDealer == null ? null : TextUtils.valueOfNoNull(mSelectedDealer.getValue()));
        getTextView(R.id.edtFeeNumber).setText(getMS174_FeeAgreementEntity().getFeeNumber());
        getTextView(R.id.edtFeeName).setText(getMS174_FeeAgreementEntity().getActivityName());
        getTextView(R.id.edtRemark).setText(getMS174_FeeAgreementEntity().getRemark());
        getTextView(R.id.txvFeeSignDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getSingDate(), "yyyy-MM-dd"));
        // The day option is checked unless the average type is exactly "0", so a null type also
        // checks it.
        getRadioButton(R.id.rdbDay).setChecked(!"0".equals(mMonthAmountAvgType));

        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getStartDate(), "yyyy-MM"));
        getTextView(R.id.txvFeeEndDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getEndDate(), "yyyy-MM"));
        getTextView(R.id.txvStartDateTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getStartDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvEndDateTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getEndDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvFeeFirstPayDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getFirstExChangeDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvFeePayType).setText(mSelectedFeePayType == null ? null : mSelectedFeePayType.getValue());
        getTextView(R.id.txvFeePayPeriod).setText(mSelectedFeePayPeriod == null ? null : mSelectedFeePayPeriod.getValue());
        getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount == null ? null : mSelectedFeePayCount.getValue());
        // When the pay period key is "01", the pay count field is disabled and its drawables are
        // removed.
        if (mSelectedFeePayPeriod != null && mSelectedFeePayPeriod.getKey().equals("01")) {
            getTextView(R.id.txvFeePayCount).setEnabled(false);
            getTextView(R.id.txvFeePayCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        mAdapterFeiYongXingShi.refresh();

        computeDuiXianCount();
        refreshFeePayType();
        showSignatureImage();
        // Every download broadcast redraws the signature, so the image appears once its file has
        // arrived. The receiver is removed in onDestroy.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showSignatureImage();
            }
        });
    }

    /**
     * Rebuilds the selected products and a map from "yyyy-MM" to product TID and count from the
     * stored exchange rows, then derives the exchange plan from the months. It returns early, with
     * both selections empty, when no rows are stored.
     */
    protected void restoreView_DuiXianProduct() {
        mSelectedDuiXianProductList.clear();
        mSelectedDuiXianMonthAndCountValueMap.clear();

        List<TS70_FeeExChangeDtlEntity> ts70FeeExChangeDtlEntityList = getTS70_FeeExChangeDtlEntityList();
        if (ts70FeeExChangeDtlEntityList.isEmpty()) return;

        mSelectedDuixianMounthIdAndAmountMap = new HashMap<>();
        for (TS70_FeeExChangeDtlEntity ts70FeeExChangeDtlEntity : ts70FeeExChangeDtlEntityList) {
            // Amounts are recorded for every row, including rows whose product is dropped below.
            // They are applied later by the debounced task in computeDuiXianList, not here.
            mSelectedDuixianMounthIdAndAmountMap.put(ts70FeeExChangeDtlEntity.getMonthID(), ts70FeeExChangeDtlEntity.getAmount());
            NLevelRecyclerTreeView.NLevelTreeNode treeNodeProduct = mMS177_FeeProductIdAndNodeMap.get(ts70FeeExChangeDtlEntity.getFeeProductID());
            if (treeNodeProduct == null) continue;//确保这个销售产品还有效
            if (!mSelectedDuiXianProductList.contains(treeNodeProduct))
                mSelectedDuiXianProductList.add(treeNodeProduct);

            String date = restoreData_DuiXianProduct_getDateByMonthID(ts70FeeExChangeDtlEntity.getMonthID());
            Map<String, String> duiXianProductTIDAndCountMap = mSelectedDuiXianMonthAndCountValueMap.get(date);
            if (duiXianProductTIDAndCountMap == null)
                mSelectedDuiXianMonthAndCountValueMap.put(date, duiXianProductTIDAndCountMap = new HashMap<>());
            MS177_FeeProductEntity entity = ((MS177_FeeProductEntity) treeNodeProduct.getTag());
            duiXianProductTIDAndCountMap.put(entity.getTID(), ts70FeeExChangeDtlEntity.getCount());
        }
        mDuiXianPlanList.clear();
        // Sorting "yyyy-MM" strings gives calendar order, and Index starts at 1. For example, rows
        // for 202405 and 202403 give the plan [1: "2024-03", 2: "2024-05"].
        List<String> monthList = new ArrayList<>(mSelectedDuiXianMonthAndCountValueMap.keySet());
        Collections.sort(monthList);
        for (int i = 0; i < monthList.size(); i++) {
            DuiXianEntity duiXianEntity = new DuiXianEntity();
            duiXianEntity.Index = i + 1;
            duiXianEntity.Date = monthList.get(i);
            mDuiXianPlanList.add(duiXianEntity);
        }
        // The maximum exchange count becomes the number of distinct restored months.
        mMaxExchangeCount = mDuiXianPlanList.size();
        if (mAdapterDuiXianPlan != null)
            mAdapterDuiXianPlan.refresh();

        refreshTotalAmount();
        mAdapterDuiXianProduct.refresh();
    }

    /**
     * The signature path is read again from the agreement each time. A blank path leaves the image
     * view unchanged.
     */
    protected void showSignatureImage() {
        ImageView imgSignature = getImageView(R.id.imgSignature);
        mHandwritingImagePath = getMS174_FeeAgreementEntity().getCusBossSignature();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(mHandwritingImagePath))
            ImageUtils.setImageViewBitmap(imgSignature, VSfaConfig.getImageSDFile(mHandwritingImagePath).getAbsolutePath());
    }

}
