/*
 * Reopens a stored fee agreement on top of the add screen so it can be edited. The agreement TID
 * comes from the intent extra "MS_FEE_ID", and the agreement header is loaded once and cached.
 * onCreate runs the parent setup first, then restoreData and then restoreView. restoreData refills
 * the selected fee items, their counts and the photo list from the detail and picture tables.
 * restoreView writes the header and promotion values into the form. Saving deletes the stored
 * agreement before the parent save writes the form out.
 */
package net.fentalio.vsfa.v113v.fee.smry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sylatia.datasync2.SyncTaskManager;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;

public class FeeEditActivity extends FeeAddActivity
{

    /**
     * Promotion row cached by getTS110_FeeAgreementPromotionEntity; once that getter has run it is
     * never null.
     */
    private TS110_FeeAgreementPromotionEntity mTS110_FeeAgreementPromotionEntity;
    /**
     * Agreement header cached by getMS174_FeeAgreementEntity; it stays null until the first lookup
     * finds a row.
     */
    protected MS174_FeeAgreementEntity mMS174_FeeAgreementEntity;
    /**
     * Maps each fee item's TID to its entity, built in restoreData from the nodes of
     * getFeeItemList, so detail rows can be matched through their FeeItemID.
     */
    protected Map<String, MS175_FeeItemEntity> mMS175_TidAndEntityMap;

    @Override
    protected boolean checkIsOk() {
        // Editing is refused while any sync download is running: a message box is shown and false
        // is returned; otherwise the parent's checks decide.
        if(SyncTaskManager.isHadDownloadingTask()){
            MessageUtils.showOkMessageBox(this,
                    R.string.title_can_not_do_while_downloading,
                    R.string.info_can_not_do_while_downloading);
            return false;
        }
        return super.checkIsOk();
    }

    @Override
    protected String getCustomerId() {
        // A non-blank id from the parent wins; if the parent returns null, "" or only spaces, the
        // stored agreement's CustomerID is used instead.
        return !TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerId()) ? super.getCustomerId() : getMS174_FeeAgreementEntity().getCustomerID();
    }

    @Override
    protected String getCustomerName() {
        return !TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerName()) ? super.getCustomerName() : getMS174_FeeAgreementEntity().getCustomerName();
    }

    protected MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        if (mMS174_FeeAgreementEntity != null)
            return mMS174_FeeAgreementEntity;
        // Loaded by the TID from the intent; if getItem yields null the field stays null, so the
        // next call queries again.
        return mMS174_FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(this).getItem(getMS174_FeeAgreementTid());
    }

    protected String getMS174_FeeAgreementTid(){
        // The "MS_FEE_ID" key must match the extra that FeeViewActivity.onEditClick puts on its
        // intent.
        return getIntent().getStringExtra("MS_FEE_ID");
    }

    protected  TS110_FeeAgreementPromotionEntity getTS110_FeeAgreementPromotionEntity(){
        if(mTS110_FeeAgreementPromotionEntity == null){
            // Looks up the row whose FeeAgreementID is the agreement's TID; when there is none, a
            // fresh empty entity is cached, so restoreView can read its fields without a null
            // check.
            mTS110_FeeAgreementPromotionEntity = new TS110_FeeAgreementPromotionEntity.DAO(mContext).getByMS174ID(getMS174_FeeAgreementEntity().getTID());
            if(mTS110_FeeAgreementPromotionEntity == null)
                mTS110_FeeAgreementPromotionEntity = new TS110_FeeAgreementPromotionEntity();
        }

        return mTS110_FeeAgreementPromotionEntity;
    }

    protected List<TS68_FeeAgreementDtlEntity> getTS68_FeeAgreementDtlEntityList(){
        // Queried again on each call, keyed by the agreement TID from the intent; nothing is
        // cached.
        return new TS68_FeeAgreementDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid());
    }

    protected List<TS71_FeeAgreementPicEntity> getTS71_FeeAgreementPicEntityList(){
        // Like the detail list, read fresh on each call by the agreement TID.
        return new TS71_FeeAgreementPicEntity.Dao(this).getItemsByMs174Tid(getMS174_FeeAgreementTid());
    }

    @Override
    protected boolean isHadTheSameItemInValidDate(MS175_FeeItemEntity feeItem) throws ParseException {
        // The duplicate check gets the customer, the form's start and end dates as DB dates and
        // this agreement's TID.
        return MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDate(getCustomerId(),
                feeItem,
                getDBDate(R.id.txvFeeStartDate),
                getDBDate(R.id.txvFeeEndDate),
                getMS174_FeeAgreementTid());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restoring comes after the parent's onCreate, and data comes before view, so the photo
        // list is filled before restoreView refreshes the picture adapter.
        restoreData();
        restoreView();
    }

    @Override
    protected void onDestroy(){
        // Drops the receiver that restoreData_PicList registers, before the parent tears the
        // activity down.
        SyncServiceDwonCustomerImage.unregisterReceiver(mActivity);
        super.onDestroy();
    }

    @Override
    protected void onSave() {
        // The stored agreement is deleted first, then the parent save writes the current form.
        MS174_FeeAgreementEntity.DAO.delete(mContext,getMS174_FeeAgreementEntity());
        super.onSave();
    }

    protected void restoreData(){
        // Each node's tag is cast to MS175_FeeItemEntity, so any other tag type throws; when two
        // nodes share a TID, the later one wins.
        mMS175_TidAndEntityMap = new HashMap<>(getFeeItemList().size());
        for (NLevelRecyclerTreeView.NLevelTreeNode node : getFeeItemList()){
            MS175_FeeItemEntity item = (MS175_FeeItemEntity)node.getTag();
            mMS175_TidAndEntityMap.put(item.getTID(),item);
        }

        // Photos are restored before fee items; the two steps share no state.
        restoreData_PicList();
        restoreData_FeeItemList();


    }

    protected void restoreData_FeeItemList(){
        for(TS68_FeeAgreementDtlEntity entity : getTS68_FeeAgreementDtlEntityList()){
            // Null rows, and rows whose FeeItemID is not in the current item list, are skipped, so
            // they restore no selection and no count.
            if(entity == null || !mMS175_TidAndEntityMap.containsKey(entity.getFeeItemID()))
                continue;

            MS175_FeeItemEntity feeItemEntity = mMS175_TidAndEntityMap.get(entity.getFeeItemID());

            mSelectedFeeItemList.add(feeItemEntity.getTreeNode());
            // Counts are keyed by FeeItemID; if two rows name the same item, its node is added
            // twice and the last row's count is kept.
            mFeeItemIdAndCountValueMap.put(entity.getFeeItemID(),entity.getCount());
        }
    }

    protected void restoreData_PicList(){
        for (TS71_FeeAgreementPicEntity entity : getTS71_FeeAgreementPicEntityList()){
            // Each stored photo URL maps to a file on the SD card; the entry is added even when
            // the file is missing, and a download is started for it.
            final File imageFile = VSfaConfig.getImageSDFile(entity.getPhotoURL());
            mTakedPhotoList.add(new PhotoPanelEntity(imageFile.getAbsolutePath()));
            if(!imageFile.exists()){
                SyncServiceDwonCustomerImage.startDownloadImage(mActivity,entity.getPhotoURL());
            }
        }
        // A receiver is registered only when at least one photo was restored; each broadcast
        // refreshes the picture adapter so downloaded images show up.
        if(mTakedPhotoList.size()>0){
            SyncServiceDwonCustomerImage.registerReceiver(mActivity, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(mAdapterPicList!=null){
                        mAdapterPicList.refresh();
                    }
                }
            });
        }
    }


    protected void restoreView(){
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2196));


        if(mAdapterPicList!=null){
            mAdapterPicList.refresh();
        }
        getTextView(R.id.txvCustomerName).setText(getCustomerName());
        // The customer cannot be changed while editing: the click listener is removed, the view is
        // disabled and its drawables are cleared.
        getTextView(R.id.txvCustomerName).setOnClickListener(null);
        getTextView(R.id.txvCustomerName).setEnabled(false);
        getTextView(R.id.txvCustomerName).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Start and end dates are shown in the year-month pattern, converted from the stored DB
        // date-time.
        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getStartDate(), "yyyy年MM月"));
        getTextView(R.id.txvFeeEndDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getEndDate(), "yyyy年MM月"));
        // Amounts come from the promotion row as strings and are formatted by
        // NumberUtils.getPrice, and the person count by NumberUtils.getInt.
        getTextView(R.id.edtAmount).setText(NumberUtils.getPrice(getTS110_FeeAgreementPromotionEntity().getDisplayFee()));
        if(mAdapterFeiYongXingShi!=null){
            mAdapterFeiYongXingShi.refresh();
        }

        getTextView(R.id.edtPersonCount).setText(NumberUtils.getInt(getTS110_FeeAgreementPromotionEntity().getPromoterCount()));
        getTextView(R.id.edtPersonAmount).setText(NumberUtils.getPrice(getTS110_FeeAgreementPromotionEntity().getPromoterFees()));
        getTextView(R.id.edtChuXiaoName).setText(getTS110_FeeAgreementPromotionEntity().getPromoterName());

    }


}
