/*
 * Edits an existing fee agreement by reusing the add screen's flow. The agreement row is loaded
 * once, by the id in the intent extra "MS_FEE_ID", and cached. restoreData rebuilds the chosen fee
 * type, pay type, pay period and pay count, then fills the per-item maps from the saved detail
 * rows and exchange rows. restoreView fills the form from the cached agreement, shows the
 * signature and listens for image downloads to redraw it; onDestroy removes that listener. Saving
 * deletes the stored agreement before the inherited save writes the edited one. The check step
 * refuses to go on while a sync download runs.
 */
package net.fentalio.vsfa.v113v.fee.bx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C089;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;

/**
 * 费用登记的修改页面 (费用申请完成后, 如果想修改, 则进入此页面)
 */
public class FeeEditActivity extends FeeAddActivity {

    /**
     * Loads the agreement on first call and returns the cached instance after that. If the DAO
     * gives null, the next call queries again.
     */
    protected MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        if (mMS174_FeeAgreementEntity != null) {
            return mMS174_FeeAgreementEntity;
        }
        return mMS174_FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(FeeEditActivity.this).getItem(getMS174_FeeAgreementTid());
    }

    protected MS174_FeeAgreementEntity mMS174_FeeAgreementEntity;

    /**
     * Read from the intent on every call; it is null when the extra is absent.
     */
    protected String getMS174_FeeAgreementTid() {
        return getIntent().getStringExtra("MS_FEE_ID");
    }

    protected Map<String, MS175_FeeItemEntity> mMS175_TidAndEntityMap;

    @Override
    protected void restoreData() {
        // Maps each fee item tid to its entity, taken from the tree nodes, so saved detail rows
        // can be matched back to their nodes later.
        mMS175_TidAndEntityMap = new HashMap<>(getFeeItemList().size());
        {
            for (NLevelRecyclerTreeView.NLevelTreeNode node : getFeeItemList()) {
                MS175_FeeItemEntity feeItemEntity = (MS175_FeeItemEntity) node.getTag();
                mMS175_TidAndEntityMap.put(feeItemEntity.getTID(), feeItemEntity);
            }
        }
        // Each selection starts as the stored key with an empty value and then gets its display
        // name, so the saved code is kept as the key.
        mSelectedFeeType = new KeyValueEntity(
                getMS174_FeeAgreementEntity().getFeeType()
                , "");
        // The display name is looked up under "C307" by the stored fee type key.
        mSelectedFeeType.setValue(SCM04_LesseeKey.getKeyValues("C307").get(mSelectedFeeType.getKey()));
        mSelectedFeePayType = new KeyValueEntity(
                getMS174_FeeAgreementEntity().getPayType()
                , "");
        mSelectedFeePayType.setValue(C089.getName(mSelectedFeePayType.getKey()));
        mSelectedFeePayPeriod = new KeyValueEntity(
                getMS174_FeeAgreementEntity().getPayPeriod()
                , "");
        mSelectedFeePayPeriod.setValue(MS174_FeeAgreementEntity.getFeePayPeriodDisplayName(mSelectedFeePayPeriod.getKey()));
        mSelectedFeePayCount = new KeyValueEntity(
                getMS174_FeeAgreementEntity().getFeeExChangeCount()
                , "");
        // The label is the stored count followed by the localized suffix. For example, key "3"
        // becomes "3" plus that suffix.
        mSelectedFeePayCount.setValue(mSelectedFeePayCount.getKey() + TextUtils.getString(R.string.label_ci));

        // Must run after the tid map above is built, because the item list restore looks items up
        // in it.
        restoreData_FeeItemList();
    }

    protected void restoreData_FeeItemList() {
        // Computed once. It decides whether amounts or physical product selections are restored.
        boolean isDuiXianCash = isDuiXianCash();

        //region 恢复兑现品项和数量的Map
        if (!isDuiXianCash) {
            // Exchange rows are read only for non-cash redemption. Each row is keyed
            // "itemId|productId", so item "A" with product "P1" maps "A|P1" to its count.
            List<TS70_FeeExChangeDtlEntity> exchangeGroupList = new TS70_FeeExChangeDtlEntity.DAO(FeeEditActivity.this).getItems(getMS174_FeeAgreementTid());
            for (TS70_FeeExChangeDtlEntity exchangeItem : exchangeGroupList) {
                mFeeItemIdWithPidAndCountValueMap.put(String.format("%s|%s", exchangeItem.getFeeItemID(), exchangeItem.getFeeProductID()) //只是fee_item_id不唯一，和fee_product_id组合才唯一。
                        , exchangeItem.getCount());
            }
        }
        //endregion

        //region 恢复金额和实物品的Map
        List<TS68_FeeAgreementDtlEntity> configList = new TS68_FeeAgreementDtlEntity.DAO(FeeEditActivity.this).getItems(getMS174_FeeAgreementTid());
        for (TS68_FeeAgreementDtlEntity config : configList) {
            // Detail rows whose fee item is not in the current item tree are skipped and are not
            // restored into the selection.
            if (!mMS175_TidAndEntityMap.containsKey(config.getFeeItemID())) {
                continue;
            }
            MS175_FeeItemEntity feeItem = mMS175_TidAndEntityMap.get(config.getFeeItemID());
            // Restores the selection, count, position (key plus display name) and remark for this
            // item.
            mSelectedFeeItemList.add(feeItem.getTreeNode());
            mFeeItemIdAndCountValueMap.put(config.getFeeItemID(), config.getCount());
            mFeeItemIdAndPositionInfoValueMap.put(config.getFeeItemID(),
                    new KeyValueEntity(config.getPlaceInfo()
                            , MS175_FeeItemEntity.getPositionDescDisplayNameByKey(config.getPlaceInfo())));
            mFeeItemIdAndRemarkValueMap.put(config.getFeeItemID(), config.getRemark());

            if (isDuiXianCash) {//如果是兑现金，则进行金额的恢复
                // The stored amount goes through NumberUtils.getInt, so it is restored as an
                // integer.
                mFeeItemIdAndAmountValueMap.put(config.getFeeItemID(), NumberUtils.getInt(config.getAmount()));
            } else {//如果不是兑现金，则进行实物品的恢复
                // For each product whose composite key was restored above, a clone of its node is
                // attached under the fee item node and the item is expanded, so the chosen
                // products show beneath their item. The shared product list itself is not
                // modified.
                for (NLevelRecyclerTreeView.NLevelTreeNode productNode : getDuiXianProductItemList()) {
                    MS177_FeeProductEntity product = (MS177_FeeProductEntity) productNode.getTag();
                    // This match works only if getFeeItemIdWithPidKey builds keys in the same
                    // "item|product" form that was stored above.
                    if (!mFeeItemIdWithPidAndCountValueMap.containsKey(getFeeItemIdWithPidKey(feeItem, product))) {
                        continue;
                    }
                    feeItem.getTreeNode().setIsExpanded(true);
                    feeItem.getTreeNode().addChild(productNode.clone());
                }
            }
        }
        //endregion
    }

    @Override
    protected boolean isHadTheSameItemInValidDate(String feeTypeKey, MS175_FeeItemEntity childItemEntity, String startDate, String endDate) {
        // Unlike the add screen, passes the current agreement id to the DAO's
        // same-item-in-date-range check.
        return MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDate(feeTypeKey, childItemEntity, startDate, endDate, getMS174_FeeAgreementTid());
    }

    @Override
    protected boolean checkIsOk() {
        // While any sync download is running, shows a message box and stops before the inherited
        // checks.
        if (SyncTaskManager.isHadDownloadingTask()) {
            MessageUtils.showOkMessageBox(this, R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return false;
        }
        return super.checkIsOk();
    }

    @Override
    protected void restoreView() {
        // The title is the localized pattern filled with the customer name.
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1142), getCustomerName()));

        getTextView(R.id.edtFeeNumber).setText(getMS174_FeeAgreementEntity().getFeeNumber());
        getTextView(R.id.edtFeeName).setText(getMS174_FeeAgreementEntity().getActivityName());
        getTextView(R.id.edtRemark).setText(getMS174_FeeAgreementEntity().getRemark());

        getTextView(R.id.txvFeeSignDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getSingDate(), "yyyy-MM-dd"));
        // Start and end dates show as year-month when the lessee setting enables month selection,
        // and as a full date otherwise.
        getTextView(R.id.txvFeeStartDate).setText(CM01_LesseeCM.isEnableBXFeeStartEndDateSelectAsMonth() ? VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getStartDate(), "yyyy-MM")
                : VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getStartDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvFeeEndDate).setText(CM01_LesseeCM.isEnableBXFeeStartEndDateSelectAsMonth() ? VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getEndDate(), "yyyy-MM")
                : VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getEndDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvFeeFirstPayDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getFirstExChangeDate(), "yyyy-MM-dd"));

        getTextView(R.id.txvFeeType).setText(mSelectedFeeType == null ? null : mSelectedFeeType.getValue());
        getTextView(R.id.txvFeePayType).setText(mSelectedFeePayType == null ? null : mSelectedFeePayType.getValue());
        getTextView(R.id.txvFeePayPeriod).setText(mSelectedFeePayPeriod == null ? null : mSelectedFeePayPeriod.getValue());
        getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount == null ? null : mSelectedFeePayCount.getValue());

        // Period key "01" disables the pay count field and strips its drawables, so the count
        // cannot be picked for that period.
        if (mSelectedFeePayPeriod != null
                && mSelectedFeePayPeriod.getKey().equals("01")) {
            getTextView(R.id.txvFeePayCount).setEnabled(false);
            getTextView(R.id.txvFeePayCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Refreshes the adapter after the restore, then recomputes the redemption count from the
        // restored data.
        mAdapterFeiYongXingShi.refresh();//恢复处理时，重新刷新adapter
        computeDuiXianCount();//计算兑现次数
        // 签字
        showSignatureImage();
        //注册，重新加载图片的监听
        SyncServiceDwonCustomerImage.registerReceiver(FeeEditActivity.this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showSignatureImage();
            }
        });
        refreshInfoOnline();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in restoreView before the activity is torn down.
        SyncServiceDwonCustomerImage.unregisterReceiver(mActivity);
        super.onDestroy();
    }

    protected void showSignatureImage() {
        ImageView imgSignature = getImageView(R.id.imgSignature);
        // Sets mHandwritingImagePath to the stored signature path. The image is drawn only when
        // that path is not blank; otherwise the view is left as it was.
        mHandwritingImagePath = getMS174_FeeAgreementEntity().getCusBossSignature();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(mHandwritingImagePath)) {
            ImageUtils.setImageViewBitmap(imgSignature, VSfaConfig.getImageSDFile(mHandwritingImagePath).getAbsolutePath());
        }
    }

    /**
     * Deletes the stored agreement first, so the inherited save writes the edited agreement in its
     * place.
     */
    @Override
    protected void onSave() {
        //region 先删除原来的数据
        MS174_FeeAgreementEntity.DAO.delete(mContext, getMS174_FeeAgreementEntity());
        //endregion
        super.onSave();
    }

}
