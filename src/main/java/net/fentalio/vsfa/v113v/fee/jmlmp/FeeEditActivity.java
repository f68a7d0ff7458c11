/*
 * Edits a stored fee agreement by reusing the add screen it extends, with the agreement id taken
 * from the MS_FEE_ID extra. After the parent's onCreate, the stored data is loaded into the
 * parent's selection fields and then written into views and adapters: header, fee flag, fee items
 * and exchange products with their counts, photos, and block and dealer info. The MS174 record is
 * loaded once on demand and cached, and customer id and name fall back to it when the parent gives
 * none. Saving deletes the old MS174 record and then runs the parent's save. A receiver registered
 * while photos are restored refreshes the photo grid as images download, and it is unregistered in
 * onDestroy.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS69_FeePaymentDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;

/**
 * 编辑已有费用协议的界面
 */
public class FeeEditActivity extends FeeAddActivity {

    /**
     * Agreement cache filled by getMS174_FeeAgreementEntity; it stays null until that method first
     * runs.
     */
    protected MS174_FeeAgreementEntity mMS174_FeeAgreementEntity;

    /**
     * Fee items offered for the restored fee flag, keyed by TID, so stored detail rows can be
     * mapped back to their tree nodes.
     */
    protected Map<String, MS175_FeeItemEntity> mMS175_TidAndEntityMap;//Tid，Entity

    @Override
    protected boolean checkIsHadError() {
        // Editing is refused while any sync download task runs: the message box is shown and true
        // reports an error before the parent's checks run.
        if(SyncTaskManager.isHadDownloadingTask()){
            MessageUtils.showOkMessageBox(this, R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return true;
        }
        return super.checkIsHadError();
    }

    @Override
    protected String getCustomerId() {
        // The parent's value wins unless it is empty or only whitespace; otherwise the stored
        // agreement's customer is used, which loads the agreement if it is not yet cached.
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerId())){
            return super.getCustomerId();
        }
        return getMS174_FeeAgreementEntity().getCustomerID();
    }

    @Override
    protected String getCustomerName() {
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerName())){
            return super.getCustomerName();
        }
        return getMS174_FeeAgreementEntity().getCustomerName();
    }

    @SuppressWarnings("WeakerAccess")
    protected MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        if (mMS174_FeeAgreementEntity != null) {
            return mMS174_FeeAgreementEntity;
        }
        // A null result is not cached, so each later call repeats the query.
        mMS174_FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(this).getItem(getMS174_FeeAgreementTid());
        return mMS174_FeeAgreementEntity;
    }

    protected String getMS174_FeeAgreementTid() {
        return getIntent().getStringExtra("MS_FEE_ID");
    }

    @NonNull
    @Override
    protected List<String> getTheSameFeeFlagItemFeeIdListInValidDate() throws ParseException {
        // The edited agreement's TID is passed along with the customer, the selected start and end
        // dates and the flag key; a ParseException from getDBDate propagates to the caller.
        return MS175_FeeItemEntity.DAO.getTheSameFeeFlagItemFeeIdListInValidDateForJMLMP(getCustomerId(), getDBDate(R.id.txvFeeStartDate), getDBDate(R.id.txvFeeEndDate), mSelectedFeeFlag.getKey(), getMS174_FeeAgreementTid());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: restoreData fills the selections and block info that restoreView then
        // reads (block name, flag value) before it refreshes the adapters.
        restoreData();
        restoreView();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in restoreData_PicList.
        SyncServiceDwonCustomerImage.unregisterReceiver(mActivity);
        super.onDestroy();
    }

    //编辑界面的保存逻辑: 先删除原来的 MS174, 再按新增的逻辑重新保存
    @Override
    protected void onSave(){
        // The old MS174 record is deleted before the parent save runs, so the edited agreement is
        // written by the add-save path rather than updated in place.
        MS174_FeeAgreementEntity.DAO.delete(mContext,getMS174_FeeAgreementEntity());
        super.onSave();
    }

    /**
     * 恢复数据
     */
    @SuppressWarnings("WeakerAccess")
    protected void restoreData(){
        // The flag key comes from the stored agreement, and its display text is looked up in the
        // "C267" key-value set.
        mSelectedFeeFlag = new KeyValueEntity(getMS174_FeeAgreementEntity().getFeeFlagKey(), SCM04_LesseeKey.getKeyValues("C267").get(getMS174_FeeAgreementEntity().getFeeFlagKey()));
        // Each node's tag is cast to MS175_FeeItemEntity and keyed by its TID; a repeated TID
        // keeps the last node.
        mMS175_TidAndEntityMap = new HashMap<>(getFeeItemList(mSelectedFeeFlag).size());
        for(NLevelTreeNode node: getFeeItemList(mSelectedFeeFlag)) {
            MS175_FeeItemEntity entity = (MS175_FeeItemEntity) node.getTag();
            mMS175_TidAndEntityMap.put(entity.getTID(), entity);
        }
        // restoreData_FeeItemList needs the TID map built just above.
        restoreData_PicList();
        restoreData_FeeItemList();
        // Block info is set only when a block is found for this agreement. Outside check mode, or
        // for a local customer, it combines that block with the dealer from the TS69 payment
        // details; otherwise it is resolved by block id through CustomerBlockInfoTempState.
        KeyValueEntity blockNameAndId = RS140_FeeBlockEntity.DAO.getBlockIdAndNameByFeeId(getMS174_FeeAgreementEntity().getTID());
        if(blockNameAndId != null){
            if(!isFromWorkTypeKey_04_检核 || isLocalCustomer) {
                mSelectedCustomerBlockInfo = new FeeManager.CustomerBlockInfo(blockNameAndId, TS69_FeePaymentDtlEntity.DAO.getDealerIdAndName(getMS174_FeeAgreementEntity().getTID()));
            }else{
                mSelectedCustomerBlockInfo = new FeeManager.CustomerBlockInfoTempState().getCustomerBlockInfoByBlockId(blockNameAndId.getKey());
            }
        }

        restoreData_DuiXianProductList(mSelectedFeeFlag);
    }

    private void restoreData_DuiXianProductList(@NonNull KeyValueEntity selectedFeeFlag) {
        // Both selections are cleared first, so calling this again does not duplicate entries.
        mSelectedDuiXianProductList.clear();
        mSelectedDuiXianProductTidAndCountValueMap.clear();

        List<TS70_FeeExChangeDtlEntity> list = new TS70_FeeExChangeDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid());
        if(list.isEmpty()){
            return;
        }
        // Offered exchange products are indexed by TID, so each stored TS70 row finds its node;
        // rows whose product is no longer offered are skipped. For stored rows for P1 and P9 with
        // only P1 offered, only P1 is restored, with its count.
        Map<String,NLevelTreeNode> feeProductTidNodeMap = new HashMap<>();

        for(NLevelTreeNode node : getDuiXianProductItemList(selectedFeeFlag)) {
            MS177_FeeProductEntity entity = (MS177_FeeProductEntity)node.getTag();
            feeProductTidNodeMap.put(entity.getTID(), node);
        }
        for (TS70_FeeExChangeDtlEntity exChangeDtlEntity : list) {
            NLevelTreeNode node = feeProductTidNodeMap.get(exChangeDtlEntity.getFeeProductID());
            if(node == null){continue;}
            mSelectedDuiXianProductList.add(node);
            mSelectedDuiXianProductTidAndCountValueMap.put(exChangeDtlEntity.getFeeProductID(), exChangeDtlEntity.getCount());
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void restoreData_FeeItemList(){
        TS68_FeeAgreementDtlEntity.DAO dao = new TS68_FeeAgreementDtlEntity.DAO(this);
        List<TS68_FeeAgreementDtlEntity> items = dao.getItems(getMS174_FeeAgreementTid());
        // Stored TS68 rows are matched against the TID map, and rows with unknown item ids are
        // skipped. Matches are appended to the current selection and count map, which are not
        // cleared here.
        for(TS68_FeeAgreementDtlEntity itemDB:items){
            MS175_FeeItemEntity itemTemp = mMS175_TidAndEntityMap.get(itemDB.getFeeItemID());
            if(itemTemp == null){ continue;}
            mSelectedFeeItemList.add(itemTemp.getTreeNode());
            mFeeItemIdAndCountValueMap.put(itemDB.getFeeItemID(), itemDB.getCount());
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void restoreData_PicList(){
        // The receiver reads mAdapterPicList at the time of each broadcast and refreshes it only
        // when it is not null.
        SyncServiceDwonCustomerImage.registerReceiver(mActivity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BaseAdapterEx adapterPicList = mAdapterPicList;
                if(adapterPicList != null){
                    adapterPicList.refresh();
                }
            }
        });
        for(TS71_FeeAgreementPicEntity entity:new TS71_FeeAgreementPicEntity.Dao(this).getItemsByMs174Tid(getMS174_FeeAgreementTid())){
            // Each stored photo is listed by its local path even when the file is absent; a
            // missing file starts a download by its URL, and the receiver above refreshes the grid
            // as broadcasts arrive.
            File feePhotoFile = VSfaConfig.getImageSDFile(entity.getPhotoURL());
            mTakedPhotoList.add(new PhotoPanelEntity(feePhotoFile.getAbsolutePath()));
            if(!feePhotoFile.exists()){
                SyncServiceDwonCustomerImage.startDownloadImage(mActivity, entity.getPhotoURL());
            }
        }
        // The photo grid is made visible only when at least one photo was restored.
        if(mTakedPhotoList.size() > 0) {
            getView(R.id.gridView1).setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void restoreView(){
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1142), getCustomerName()));
        getTextView(R.id.edtFeeNumber).setText(getMS174_FeeAgreementEntity().getFeeNumber());
        getTextView(R.id.edtPhone).setText(getMS174_FeeAgreementEntity().getCusBossPhone());
        getTextView(R.id.edtFeeName).setText(getMS174_FeeAgreementEntity().getActivityName());
        getTextView(R.id.edtRemark).setText(getMS174_FeeAgreementEntity().getRemark());
        // Stored DB date-times are shown in the yyyy-MM-dd pattern.
        getTextView(R.id.txvFeeSignDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getSingDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getStartDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvFeeEndDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getEndDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvFeeFirstPayDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getFirstExChangeDate(), "yyyy-MM-dd"));
        TextView txvBlock = getTextView(R.id.txvBlock);
        // The block text is null when no block was restored, and the flag text is empty when no
        // flag is set.
        txvBlock.setText(mSelectedCustomerBlockInfo==null?null:mSelectedCustomerBlockInfo.getBlockName());
        getTextView(R.id.txvFeeFlag).setText(mSelectedFeeFlag==null?"":mSelectedFeeFlag.getValue());

        getTextView(R.id.edtSmallCount).setText(NumberUtils.getPrice(getMS174_FeeAgreementEntity().getFeeMinScore()));
        getTextView(R.id.tv_remark).setText(getMS174_FeeAgreementEntity().getFeeRemark());

        restoreView_showSignatureImage();

        // Refreshing the adapters makes the grids show the lists that restoreData filled.
        mAdapterPicList.refresh();
        mAdapterFeiYongXingShi.refresh();
        mAdapterDuiXianProduct.refresh();
    }

    @SuppressWarnings("WeakerAccess")
    protected void restoreView_showSignatureImage() {
    }

}
