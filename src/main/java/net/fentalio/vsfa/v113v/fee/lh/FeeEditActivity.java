/*
 * Opens an existing fee agreement for editing by reusing the add screen it extends and prefilling
 * that screen's inherited selections, maps and views from stored records. The caller passes
 * customer fields and the agreement TID as intent extras. onCreate loads the agreement header, the
 * payment, item, exchange and picture rows through their DAOs, fills the inherited state in
 * restoreData, and then writes it to the views in restoreView. The agreement entity is loaded
 * lazily and cached, so every getter shares one instance. Launching and saving are both refused
 * while a sync download task is running.
 */
package net.fentalio.vsfa.v113v.fee.lh;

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

/**
 * Owns no layout or adapters of its own; it only prefills the parent's state and changes how
 * saving and the duplicate-item check treat this agreement.
 */
public class FeeEditActivity extends FeeAddActivity {
    /**
     * Uses request code 0 and packs the customer fields and agreement TID into extras that the
     * getters below read back; while a download task is active it shows a message box and starts
     * nothing.
     */
    public static void startActivityForResult(BaseActivity activity, String cusID, String cusName, String cusNo, String cusPhone
            , String cusAddress, String cusDistance, String feeAgreementTid){
        if(SyncTaskManager.isHadDownloadingTask()) {
            MessageUtils.showOkMessageBox(activity,
                    R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return;
        }
        final Intent intent = new Intent(activity, FeeEditActivity.class);
        intent.putExtra("CustomerId", cusID);
        intent.putExtra("CustomerName", cusName);
        intent.putExtra("CustomerNumber", cusNo);
        intent.putExtra("CustomerPhone", cusPhone);
        intent.putExtra("Address", cusAddress);
        intent.putExtra("Distance", cusDistance);
        // This key must match the one read in getMS174_FeeAgreementTid, or every DAO lookup gets a
        // null TID.
        intent.putExtra("MS_FEE_ID", feeAgreementTid);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected boolean checkIsOk() {
        // A download may have started after the screen opened, so the guard runs again here and
        // returns false without running the parent checks.
        if(SyncTaskManager.isHadDownloadingTask()) {
            MessageUtils.showOkMessageBox(this,
                    R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return false;
        }
        return super.checkIsOk();
    }

    /**
     * Stays null until the first getter call fills it.
     */
    protected MS174_FeeAgreementEntity mMS174_FeeAgreementEntity;
    protected MS174_FeeAgreementEntity getMS174_FeeAgreementEntity(){
        // The first call queries by the intent's TID, and later calls return the same object; if
        // the DAO returns null, the next call queries again.
        return mMS174_FeeAgreementEntity != null ? mMS174_FeeAgreementEntity : (mMS174_FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(this).getItem(getMS174_FeeAgreementTid()));
    }
    protected String getMS174_FeeAgreementTid(){
        return getIntent().getStringExtra("MS_FEE_ID");
    }
    /**
     * Runs a new query on each call; the result may be null, which restoreData checks before using
     * it.
     */
    protected TS69_FeePaymentDtlEntity getTS69_FeePaymentDtlEntity(){
        return new TS69_FeePaymentDtlEntity.DAO(this).getByMs174Id(getMS174_FeeAgreementTid());
    }

    /**
     * Runs a new query on each call; restoreView_DuiXianProduct calls isEmpty on the result, so it
     * relies on a non-null list.
     */
    protected List<TS70_FeeExChangeDtlEntity> getTS70_FeeExChangeDtlEntityList(){
        return new TS70_FeeExChangeDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid());
    }

    /**
     * Seeds the cost-benefit section with the stored monthly sales volume in place of the add
     * screen's default.
     */
    @Override
    protected String initView_CostBenefitRatio_getDefaultSalesVolumeMonthly() {
        return getMS174_FeeAgreementEntity().getSalesVolumeMonthly();
    }

    @Override
    protected boolean isHadTheSameItemInValidDate(String itemTid, String itemLevel2Name,  String startDate, String endDate, String description) {
        // Also passes this agreement's TID to the LH variant of the duplicate check.
        return MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDateForLH(itemTid, itemLevel2Name,  startDate, endDate, description, getMS174_FeeAgreementTid());
    }

    @Override
    protected void onSave() {
        // The stored agreement is removed first, and then the parent save writes the edited data;
        // the getter loads the entity here if it is not cached yet.
        MS174_FeeAgreementEntity.DAO.delete(mContext, getMS174_FeeAgreementEntity());
        super.onSave();
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // Runs on every attach of a photo grid fragment, so the grid always starts with the saved
        // pictures.
        if(fragment instanceof PhotoTakerGridViewFragment){
            ((PhotoTakerGridViewFragment) fragment).setTakedPhotoList(restoreData_getTakedPhotoList());
        }
    }
    /**
     * Adds one entry per stored picture row, in DAO order, using the local path even when the file
     * is missing; missing files are queued for download by their URL.
     */
    protected List<PhotoPanelEntity> restoreData_getTakedPhotoList(){
        List<PhotoPanelEntity> photoPathList = new ArrayList<>();
        List<TS71_FeeAgreementPicEntity> picList = new TS71_FeeAgreementPicEntity.Dao(this).getItemsByMs174Tid(getMS174_FeeAgreementTid());
        for (TS71_FeeAgreementPicEntity entity : picList) {
            File imageFile = VSfaConfig.getImageSDFile(entity.getPhotoURL());
            photoPathList.add(new PhotoPanelEntity(imageFile.getAbsolutePath()));
            if(!imageFile.exists()){
                SyncServiceDwonCustomerImage.startDownloadImage(mActivity, entity.getPhotoURL());
            }
        }
        return photoPathList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent sets up views and adapters first, and restoreData must run before restoreView
        // because restoreView reads the state that restoreData fills.
        super.onCreate(savedInstanceState);
        restoreData();
        restoreView();
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver registered in restoreView before the parent teardown.
        SyncServiceDwonCustomerImage.unregisterReceiver(mActivity);
        super.onDestroy();
    }

    /**
     * Maps each fee item TID to its entity, built from the current fee item tree, so detail rows
     * can find their item.
     */
    protected Map<String,MS175_FeeItemEntity> mMS175_TidAndEntityMap;
    protected void restoreData() {
        TS69_FeePaymentDtlEntity paymentDtlEntity = getTS69_FeePaymentDtlEntity();
        // Without a payment row, mSelectedDealer keeps whatever value the parent gave it.
        if(paymentDtlEntity != null){
            String dealerTid = paymentDtlEntity.getDealerID();
            String dealerName = CustomerEntity.CustomerDao.getCustomerDealerName(dealerTid);
            mSelectedDealer = new KeyValueEntity(dealerTid, dealerName);
        }
        // Each node's tag is cast to MS175_FeeItemEntity; when two nodes share a TID, the later
        // one wins.
        mMS175_TidAndEntityMap = new HashMap<String, MS175_FeeItemEntity>(getFeeItemList().size());
        for(Object item : getFeeItemList()){
            MS175_FeeItemEntity entity = (MS175_FeeItemEntity) ((NLevelRecyclerTreeView.NLevelTreeNode)item).getTag();
            mMS175_TidAndEntityMap.put(entity.getTID(), entity);
        }

        // Each key-value pair is created with an empty name, which is then filled from a lookup on
        // the stored key.
        mSelectedFeePayType = new KeyValueEntity(getMS174_FeeAgreementEntity().getPayType(), "");
        mSelectedFeePayType.setValue(C089.getName(mSelectedFeePayType.getKey()));

        mSelectedFeePayPeriod = new KeyValueEntity(getMS174_FeeAgreementEntity().getPayPeriod(), "");
        mSelectedFeePayPeriod.setValue(MS174_FeeAgreementEntity.getFeePayPeriodDisplayName(mSelectedFeePayPeriod.getKey()));

        mSelectedFeePayCount = new KeyValueEntity(getMS174_FeeAgreementEntity().getFeeExChangeCount(), "");
        // The display text is the count key followed by the label string, for example "3" plus
        // that label.
        mSelectedFeePayCount.setValue(mSelectedFeePayCount.getKey() + TextUtils.getString(R.string.label_ci));

        mMonthAmountAvgType = getMS174_FeeAgreementEntity().getMonthAmountAvgType();
        mCostBenefitRatio = Utils.obj2BigDecimal(getMS174_FeeAgreementEntity().getCostBenefitRatio());


        // Needs mMS175_TidAndEntityMap, which is built above.
        restoreData_FeeItemList();
        // Runs during data restore because it also refreshes the exchange adapters and the total
        // amount.
        restoreView_DuiXianProduct();
    }

    /**
     * Turns a month ID such as "202403" into "2024-03"; a blank ID gives "", and a non-blank ID
     * must have at least six characters or substring throws.
     */
    private String restoreData_DuiXianProduct_getDateByMonthID(String monthID) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(monthID)){
            return "";
        }else{
            return monthID.substring(0, 4) + "-" + monthID.substring(4, 6);
        }
    }

    /**
     * For each stored detail row, re-selects the item's tree node and fills the count, position,
     * remark, tag and unit maps keyed by fee item ID; rows whose item is missing from the current
     * tree are skipped.
     */
    protected void restoreData_FeeItemList() {
        // Read once before the loop; stored amounts are restored only in cash-exchange mode and
        // are converted to int.
        final boolean isDuiXianCash = isDuiXianCash();
        TS68_FeeAgreementDtlEntity.DAO dao = new TS68_FeeAgreementDtlEntity.DAO(this);
        List<TS68_FeeAgreementDtlEntity> itemList = dao.getItems(getMS174_FeeAgreementTid());
        for(TS68_FeeAgreementDtlEntity itemDetailEntity : itemList){
            if(!mMS175_TidAndEntityMap.containsKey(itemDetailEntity.getFeeItemID())){
                continue;
            }
            MS175_FeeItemEntity itemEntity = mMS175_TidAndEntityMap.get(itemDetailEntity.getFeeItemID());
            mSelectedFeeItemList.add(itemEntity.getTreeNode());

            mFeeItemIdAndCountValueMap.put(itemDetailEntity.getFeeItemID(), itemDetailEntity.getCount());
            // Keeps the stored position key and looks up its display name.
            mFeeItemIdAndPositionInfoValueMap.put(itemDetailEntity.getFeeItemID(),
                    new KeyValueEntity(itemDetailEntity.getPlaceInfo(),
                            MS175_FeeItemEntity.getPositionDescDisplayNameByKey(itemDetailEntity.getPlaceInfo())));
            mFeeItemIdAndRemarkValueMap.put(itemDetailEntity.getFeeItemID(), itemDetailEntity.getRemark());
            mFeeItemIdAndTagListMap.put(itemDetailEntity.getFeeItemID(),
                    TS155_FeeAgreementTagDetailEntity.DAO.getTagKeyAndNameListByFeeItemId(getMS174_FeeAgreementTid(), itemDetailEntity.getFeeItemID()));
            if(isDuiXianCash){
                mFeeItemIdAndAmountValueMap.put(itemDetailEntity.getFeeItemID(), NumberUtils.getInt(itemDetailEntity.getAmount()));
            }
            restoreData_FeeItemList_getUnitList(itemDetailEntity);
        }
    }
    /**
     * Rebuilds spec-unit rows only when the lessee feature is on and the config is not blank. The
     * config is expected to be a JSON array of objects with Seq, Position and a UnitList of
     * Unit/Value objects. Any parse error is logged, and the item then gets no unit list.
     */
    protected void restoreData_FeeItemList_getUnitList(TS68_FeeAgreementDtlEntity fatDtlEntity){
        if(!CM01_LesseeCM.isEnableFeeItemDetailSpecsUnit()){
            return;
        }
        if(TextUtils.isEmptyOrOnlyWhiteSpace(fatDtlEntity.getDetailConfig())){
            return;
        }
        try{
            final ArrayList<FeeItemUnit> unitList = new ArrayList<FeeItemUnit>();
            JSONArray positionArray = new JSONArray(fatDtlEntity.getDetailConfig());
            for(int i=0;i<positionArray.length();i++){
                JSONObject positionObj = positionArray.getJSONObject(i);
                FeeItemUnit fiu = new FeeItemUnit();
                fiu.Seq = positionObj.optString("Seq");
                // The position text is stored as the value with an empty key, unlike the main
                // position map, which holds the stored key.
                fiu.FeeItemIdAndPositionInfoValueMap.put(fatDtlEntity.getFeeItemID(), new KeyValueEntity("",positionObj.optString("Position")));
                JSONArray unitArray = positionObj.getJSONArray("UnitList");
                // Units and InputedValue are filled by index j, so slot j follows the order of
                // UnitList.
                fiu.RuleLevel = unitArray.length();
                for(int j=0;j<unitArray.length();j++){
                    JSONObject unitObj = unitArray.getJSONObject(j);
                    fiu.Units[j] = unitObj.optString("Unit");
                    fiu.InputedValue[j] = unitObj.optString("Value");
                }
                unitList.add(fiu);
            }
            // Stored only after every position has parsed, so a failure partway through leaves no
            // partial list.
            mFeeItemIdAndUnitListMap.put(fatDtlEntity.getFeeItemID(), unitList);
        }catch (Exception ex){
            LogEx.e(this.getClass().getSimpleName(), "restoreData_FeeItemList_getUnitList", fatDtlEntity.getDetailConfig(), ex);
        }
    }
    protected void restoreView_DuiXianProduct() {
        // Both selections are cleared first so that repeat calls do not pile up entries; an empty
        // result returns early and leaves the plan list and adapters untouched.
        mSelectedDuiXianProductList.clear();
        mSelectedDuiXianMonthAndCountValueMap.clear();
        final List<TS70_FeeExChangeDtlEntity> itemDtlList = getTS70_FeeExChangeDtlEntityList();
        if(itemDtlList.isEmpty()) return;

        // Each known product node is added once, in first-seen order; rows whose product is not in
        // mMS177_FeeProductIdAndNodeMap are skipped.
        for(TS70_FeeExChangeDtlEntity tsItem : itemDtlList){
            NLevelRecyclerTreeView.NLevelTreeNode productNode = mMS177_FeeProductIdAndNodeMap.get(tsItem.getFeeProductID());
            if(productNode == null){
                continue;
            }
            if(!mSelectedDuiXianProductList.contains(productNode)) {
                mSelectedDuiXianProductList.add(productNode);
            }
            final String month = restoreData_DuiXianProduct_getDateByMonthID(tsItem.getMonthID());
            Map<String, String> monthAllProductCountValueMap = mSelectedDuiXianMonthAndCountValueMap.get(month);
            if(monthAllProductCountValueMap == null) {
                monthAllProductCountValueMap = new HashMap<String, String>();
                mSelectedDuiXianMonthAndCountValueMap.put(month, monthAllProductCountValueMap);
            }
            MS177_FeeProductEntity productEntity = (MS177_FeeProductEntity) productNode.getTag();
            // The month map goes from product TID to count; if the same product appears twice in
            // one month, the later count wins.
            monthAllProductCountValueMap.put(productEntity.getTID(), tsItem.getCount());
        }

        mDuiXianPlanList.clear();
        List<String> chooseMouthList = new ArrayList<String>(mSelectedDuiXianMonthAndCountValueMap.keySet());
        // Sorting "yyyy-MM" strings gives chronological order, so {"2024-03","2023-12"} becomes
        // plan 1 "2023-12" and plan 2 "2024-03"; a blank month ID maps to "" and sorts first.
        Collections.sort(chooseMouthList);
        for (int i = 0; i < chooseMouthList.size(); i++) {
            DuiXianEntity entity = new DuiXianEntity();
            entity.Index = i + 1;
            entity.Date = chooseMouthList.get(i);
            mDuiXianPlanList.add(entity);
        }
        // The maximum equals the number of distinct restored months.
        mMaxExchangeCount = mDuiXianPlanList.size();

        // The plan adapter may not exist yet, but mAdapterDuiXianProduct is used unchecked, so the
        // parent must create it before this runs.
        if(mAdapterDuiXianPlan!=null) {
            mAdapterDuiXianPlan.refresh();
        }
        refreshTotalAmount();
        mAdapterDuiXianProduct.refresh();
    }

    protected void restoreView(){

        // The title is the format string filled with the customer name.
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1142), getCustomerName()));
        getTextView(R.id.txvDealerName).setText(mSelectedDealer!= null ? TextUtils.valueOfNoNull(mSelectedDealer.getValue()) : null);
        getTextView(R.id.edtFeeNumber).setText(getMS174_FeeAgreementEntity().getFeeNumber());
        getTextView(R.id.edtFeeName).setText(getMS174_FeeAgreementEntity().getActivityName());
        getTextView(R.id.edtRemark).setText(getMS174_FeeAgreementEntity().getRemark());
        // Dates are reformatted from the DB datetime form; the start and end dates appear twice,
        // once as yyyy-MM and once as yyyy-MM-dd in different views.
        getTextView(R.id.txvFeeSignDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getSingDate(), "yyyy-MM-dd"));
        // The day option is checked for any average type other than "0", including null.
        getRadioButton(R.id.rdbDay).setChecked(!"0".equals(mMonthAmountAvgType));
        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getStartDate(), "yyyy-MM"));
        getTextView(R.id.txvFeeEndDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getEndDate(), "yyyy-MM"));
        getTextView(R.id.txvStartDateTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getStartDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvEndDateTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getEndDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvFeeFirstPayDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getFirstExChangeDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvFeePayType).setText(mSelectedFeePayType == null ? null : mSelectedFeePayType.getValue());
        getTextView(R.id.txvFeePayPeriod).setText(mSelectedFeePayPeriod == null ? null : mSelectedFeePayPeriod.getValue());
        getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount == null ? null : mSelectedFeePayCount.getValue());
        if(mSelectedFeePayPeriod!=null && mSelectedFeePayPeriod.getKey().equals("01")){//一次性
            // The count picker is disabled and its drawables are cleared, so the restored count
            // stays as shown.
            getTextView(R.id.txvFeePayCount).setEnabled(false);
            getTextView(R.id.txvFeePayCount).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }

        mAdapterFeiYongXingShi.refresh(); // 需要放在【restoreData_FeeItemList();】数据恢复完成之后
        computeDuiXianCount();
        refreshFeePayType(); // 该行要在选择数据恢复完成之后再进行。
        // Draws the signature now; the receiver draws it again each time the image download
        // service broadcasts, which covers a signature file that has not arrived yet.
        showSignatureImage();
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showSignatureImage();
            }
        });
    }

    /**
     * Stores the signature path in mHandwritingImagePath and loads its local file into the view
     * only when the path is not blank; otherwise the view is left as it is.
     */
    protected void showSignatureImage() {
        ImageView imgSignature = getImageView(R.id.imgSignature);
        mHandwritingImagePath = getMS174_FeeAgreementEntity().getCusBossSignature();
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(mHandwritingImagePath)){
            ImageUtils.setImageViewBitmap(imgSignature, VSfaConfig.getImageSDFile(mHandwritingImagePath).getAbsolutePath());
        }
    }
}
