/*
 * Edit screen for a stored fee agreement, built on the add screen it extends: it loads the
 * agreement by the tid passed in the launching intent, refills the inherited selections and
 * per-item maps from its detail rows, then fills the form. onCreate runs the parent setup, then
 * restoreData, then restoreView, because the view reads the pay type, period and count that
 * restoreData sets. The agreement entity is queried once and cached in a field. Saving runs the
 * parent's save first and then deletes the cached agreement record through its DAO.
 */
package net.fentalio.vsfa.v113v.fee;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

@SuppressWarnings({"unchecked", "ResultOfMethodCallIgnored", "unused", "Convert2Diamond"})
public class FeeEditActivity extends FeeAddActivity {
    // Intent extra key whose string value is the agreement tid read by getMS174_FeeAgreementTid.
    public static final String INTENT_EXTRA_KEY_STR_MS_174_FEE_AGREEMENT_TID = "MS_FEE_ID";
    // Fee item entities from getFeeItemList keyed by their tid; restoreData_FeeItemList uses it to
    // match detail rows to tree nodes, and a duplicate tid keeps the last entity put.
    protected Map<String, MS175_FeeItemEntity> mMS175_TidAndEntityMap;
    protected MS174_FeeAgreementEntity mMS174_FeeAgreementEntity;

    // Lazy load: the first call queries the DAO by the intent tid and caches the result, so later
    // calls reuse it; if the query yields null the field stays null and the next call queries
    // again.
    protected MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        if(mMS174_FeeAgreementEntity!=null){
            return mMS174_FeeAgreementEntity;
        }

        mMS174_FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(this).getItem(getMS174_FeeAgreementTid());
        return mMS174_FeeAgreementEntity;
    }

    protected String getMS174_FeeAgreementTid() {
        return getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS_174_FEE_AGREEMENT_TID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreData();
        restoreView();
    }

    @Override
    protected void onSave() {
        // The delete runs after the parent's save and uses the cached entity, so
        // getMS174_FeeAgreementEntity must have loaded it before.
        super.onSave();
        MS174_FeeAgreementEntity.DAO.delete(mContext,getMS174_FeeAgreementEntity());
    }

    protected void restoreData() {
        mMS175_TidAndEntityMap = new HashMap<>(getFeeItemList().size());
        for(NLevelRecyclerTreeView.NLevelTreeNode ms175_treeNode:getFeeItemList()){
            MS175_FeeItemEntity ms175_feeItemEntity = (MS175_FeeItemEntity) ms175_treeNode.getTag();
            mMS175_TidAndEntityMap.put(ms175_feeItemEntity.getTID(),ms175_feeItemEntity);
        }

        // Each selection is rebuilt with the stored key and empty text, then the text is filled
        // from the key; the count shows as key plus "次", so a count of 3 displays "3次".
        mSelectedFeePayType = new KeyValueEntity(getMS174_FeeAgreementEntity().getPayType(),"");
        mSelectedFeePayType.setValue(MS174_FeeAgreementEntity.getFeePayTypeDisplayName(mSelectedFeePayType.getKey()));
        mSelectedFeePayPeriod = new KeyValueEntity(getMS174_FeeAgreementEntity().getPayPeriod(),"");
        mSelectedFeePayPeriod.setValue(MS174_FeeAgreementEntity.getFeePayPeriodDisplayName(mSelectedFeePayPeriod.getKey()));
        mSelectedFeePayCount = new KeyValueEntity(getMS174_FeeAgreementEntity().getFeeExChangeCount(),"");
        mSelectedFeePayCount.setValue(mSelectedFeePayCount.getKey()+"次");
        restoreData_FeeItemList();
    }

    protected void restoreData_FeeItemList() {
        // The exchange rows are keyed as "itemId|productId", so item A with product P1 gives
        // "A|P1"; this map must be filled before the loop below, whose product matching checks it.
        boolean isDuiXianCash = isDuiXianCash();
        if(!isDuiXianCash){ //如果非兑现费用，则先还原 mFeeItemIdWithPidAndCountValueMap
            for(TS70_FeeExChangeDtlEntity ts70_feeExChangeDtlEntity:new TS70_FeeExChangeDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid())){
                mFeeItemIdWithPidAndCountValueMap.put(String.format("%s|%s", ts70_feeExChangeDtlEntity.getFeeItemID(),
                        ts70_feeExChangeDtlEntity.getFeeProductID()), ts70_feeExChangeDtlEntity.getCount());
            }
        }
        for(TS68_FeeAgreementDtlEntity ts68_feeAgreementDtlEntity:new TS68_FeeAgreementDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid())){
            // Detail rows whose fee item is not in the loaded item list are skipped, so nothing is
            // selected for them.
            if(!mMS175_TidAndEntityMap.containsKey(ts68_feeAgreementDtlEntity.getFeeItemID())){
                continue;
            }
            MS175_FeeItemEntity ms175_feeItemEntity = mMS175_TidAndEntityMap.get(ts68_feeAgreementDtlEntity.getFeeItemID());
            mSelectedFeeItemList.add(ms175_feeItemEntity.getTreeNode());
            mFeeItemIdAndCountValueMap.put(ts68_feeAgreementDtlEntity.getFeeItemID(),ts68_feeAgreementDtlEntity.getCount());
            mFeeItemIdAndPositionInfoValueMap.put(ts68_feeAgreementDtlEntity.getFeeItemID(),
                    new KeyValueEntity(ts68_feeAgreementDtlEntity.getPlaceInfo(),MS175_FeeItemEntity.getPositionDescDisplayNameByKey(ts68_feeAgreementDtlEntity.getPlaceInfo())));
            mFeeItemIdAndRemarkValueMap.put(ts68_feeAgreementDtlEntity.getFeeItemID(),ts68_feeAgreementDtlEntity.getRemark());
            // Cash-type agreements restore an integer amount per item, while the other type
            // rebuilds the product children of the item node instead.
            if(isDuiXianCash){
                mFeeItemIdAndAmountValueMap.put(ts68_feeAgreementDtlEntity.getFeeItemID(),NumberUtils.getInt(ts68_feeAgreementDtlEntity.getAmount()));
            }else{
                // Every product whose "item|product" key was restored above gets a clone of its
                // node added under the item node, and the item node is expanded so those children
                // show.
                for(NLevelRecyclerTreeView.NLevelTreeNode ms177_treeNode:getDuiXianProductItemList()){
                    MS177_FeeProductEntity ms177_feeProductEntity = (MS177_FeeProductEntity)ms177_treeNode.getTag();
                    if(!mFeeItemIdWithPidAndCountValueMap.containsKey(getFeeItemIdWithPidKey(ms175_feeItemEntity,ms177_feeProductEntity))){
                        continue;
                    }
                    ms175_feeItemEntity.getTreeNode().setIsExpanded(true);
                    ms175_feeItemEntity.getTreeNode().addChild(ms177_treeNode.clone());
                }
            }
        }
    }

    // Fills the form from the cached agreement; each stored date is rewritten from the database
    // format to yyyy-MM-dd before display.
    private void restoreView() {
        getTextView(R.id.txvTitle).setText(String.format("编辑费用(%s)", getCustomerName()));
        getTextView(R.id.edtFeeNumber).setText(getMS174_FeeAgreementEntity().getFeeNumber());
        getTextView(R.id.edtFeeName).setText(getMS174_FeeAgreementEntity().getActivityName());
        getTextView(R.id.edtRemark).setText(getMS174_FeeAgreementEntity().getRemark());
        getTextView(R.id.txvFeeSignDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getSingDate(),"yyyy-MM-dd"));
        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getStartDate(),"yyyy-MM-dd"));
        getTextView(R.id.txvFeeEndDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getEndDate(),"yyyy-MM-dd"));
        getTextView(R.id.txvFeeFirstPayDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getFirstExChangeDate(),"yyyy-MM-dd"));
        getTextView(R.id.txvFeePayType).setText(mSelectedFeePayType ==null?null: mSelectedFeePayType.getValue());
        getTextView(R.id.txvFeePayPeriod).setText(mSelectedFeePayPeriod ==null?null: mSelectedFeePayPeriod.getValue());
        getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount ==null?null: mSelectedFeePayCount.getValue());

        if(mSelectedFeePayPeriod!=null && mSelectedFeePayPeriod.getKey().equals("01")){  //周期为01时禁用次数选择
            getTextView(R.id.txvFeePayCount).setEnabled(false);
            getTextView(R.id.txvFeePayCount).setCompoundDrawablesWithIntrinsicBounds(0, 0,0,0);
        }
        // The adapter refresh and count computation come last so they work on the item list that
        // restoreData already filled.
        mAdapterFeiYongXingShi.refresh();
        computeDuiXianCount();
    }

}
