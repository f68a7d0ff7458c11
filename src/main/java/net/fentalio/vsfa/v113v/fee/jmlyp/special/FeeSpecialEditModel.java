/*
 * Loads a saved special fee (MS355) with its agreements (MS174) and their fee item (TS68), dealer
 * (TS69) and exchange product (TS70) rows, then lets the add-model parent finish setup.
 * initModelAsync must run before any getter, because it fills every map here; it also seeds the
 * parent's dealer, contact, signature and fee item list from the loaded rows. Saving goes through
 * the parent and then soft-deletes the old MS355 record, its RS154 links and its agreements in one
 * transaction. Deleting alone queues those same deletions for upload under a fresh id.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS69_FeePaymentDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;

class FeeSpecialEditModel extends FeeSpecialAddModel {
    public static final String INTENT_EXTRA_KEY_STR_MS_355_TID = "MS_FEE_ID";

    protected List<MS174_FeeAgreementEntity> mMS174EntityList;
    /**
     * Maps a fee item id (TS68.FeeItemID) to the agreement that owns it; only the TS68 loop in
     * initModelAsync fills it, and getMS174ByFeeItemId reads it.
     */
    protected final Map<String, MS174_FeeAgreementEntity> mMS175IdAndMs174EntityMap = new HashMap<>();
    /**
     * Maps agreement TID to agreement for the loaded MS355 id; the TS68 loop looks agreements up
     * here by FeeAgreementID.
     */
    protected Map<String, MS174_FeeAgreementEntity> mMS174AndMs174EntityMap;
    /**
     * These three maps are keyed by agreement TID; the TS70 one holds a list of rows per
     * agreement.
     */
    protected Map<String, TS68_FeeAgreementDtlEntity> mMS174IdAndTs68FeeItemDetailEntityMap;
    protected Map<String, TS69_FeePaymentDtlEntity> mMS174IdAndTs69DealerIDInfoEntityMap;
    protected Map<String, List<TS70_FeeExChangeDtlEntity>> mMS174IdAndTs70DuiXianProductDetailListEntityMap;
    protected String mFeeStatus;
    protected MS355_SpecialFeeEntity mMS355Entity;
    protected String mMS355Id;

    @NonNull
    @Override
    //这里不需要使用FeeAgreementId缓存直接用新的都行FeeFeeItemId缓存
    public FeeSpecialAddFeeItemViewModel getNewOrCachedFeeAgreement(String feeItemId) {
        // Each fee item id gets one view model, built from getSelectedFeeItem on the first request
        // and returned as the same instance on later calls.
        FeeSpecialAddFeeItemViewModel feeAgreement = mMS175IdAndMs174Map.get(feeItemId);
        if (feeAgreement == null) {
            mMS175IdAndMs174Map.put(feeItemId, feeAgreement = new FeeSpecialEditFeeItemViewModel(this,
                    getSelectedFeeItem(feeItemId)));
        }
        return feeAgreement;
    }

    @Override
    public void initModelAsync(@NonNull Bundle bundle) throws Exception {
        mMS355Id = bundle.getString(INTENT_EXTRA_KEY_STR_MS_355_TID);

        mMS355Entity = new MS355_SpecialFeeEntity.DAO(VSfaApplication.getInstance()).getItemById(mMS355Id);
        mFeeNumber = mMS355Entity.getFeeNumber();
        mFeeStatus = mMS355Entity.getFeeStatus();
        mMS174AndMs174EntityMap = new MS174_FeeAgreementEntity.DAO(VSfaApplication.getInstance()).getMS174IdAndEntityMapByMs355Id4jmlyp(mMS355Id);
        // The list follows the map's iteration order, so the first agreement used below is
        // whichever entry the map yields first.
        mMS174EntityList = new ArrayList<>(mMS174AndMs174EntityMap.values());
        mMS174IdAndTs68FeeItemDetailEntityMap = new TS68_FeeAgreementDtlEntity.DAO(VSfaApplication.getInstance()).getMS174IdAndEntityMapByMs355Id4jmlyp(mMS355Id);
        mMS174IdAndTs69DealerIDInfoEntityMap = new TS69_FeePaymentDtlEntity.DAO(VSfaApplication.getInstance()).getMS174IdAndEntityMapByMs355Id4jmlyp(mMS355Id);
        mMS174IdAndTs70DuiXianProductDetailListEntityMap = new TS70_FeeExChangeDtlEntity.DAO(VSfaApplication.getInstance()).getMS174IdAndEntityListMapByMs355Id4jmlyp(mMS355Id);
        // The customer id must be in the bundle before the parent's initModelAsync runs, since
        // that call receives this bundle.
        bundle.putString("CustomerId", mMS355Entity.getCustomerID());
        super.initModelAsync(bundle);
        if (mMS174EntityList != null && mMS174EntityList.size() > 0) {
            mContactorPhoneOrTel = mMS174EntityList.get(0).getCusBossPhone();
            mHandwritingImagePath = mMS174EntityList.get(0).getCusBossSignature();
            // Contact phone, signature and dealer are all taken from this first agreement only.
            String ms174Id = mMS174EntityList.get(0).getTID();
            TS69_FeePaymentDtlEntity ts69 = mMS174IdAndTs69DealerIDInfoEntityMap.get(ms174Id);
            if (ts69 != null) {
                mSelectedDealerID = ts69.getDealerID();
                mSelectedDealerName = CustomerEntity.CustomerDao.getCustomerDealerName(ts69.getDealerID());
            } else {
                // Without a TS69 row the dealer fields keep their previous values and only a
                // warning is logged.
                LogEx.w("FeeSpecialAddModel", "无法正常获取该协议对应的经销商名称", "ts69==null"
                        , "MS355Id=", getMS355Id()
                        , "mFeeList.size=", mMS174EntityList.size()
                        , "ms174Id=", ms174Id, "mMS174IdAndDetailEntityMap.size=", mMS174IdAndTs69DealerIDInfoEntityMap.size());
            }

            //将TS68中的FeeItem显示到界面
            for (TS68_FeeAgreementDtlEntity ts68 : mMS174IdAndTs68FeeItemDetailEntityMap.values()) {
                // Every TS68 row registers its fee item for display and links it to its agreement;
                // if two rows share a FeeItemID, the map keeps the later one.
                mNeedAddMS175IdList.add(ts68.getFeeItemID());
                mMS175IdAndMs174EntityMap.put(ts68.getFeeItemID(), mMS174AndMs174EntityMap.get(ts68.getFeeAgreementID()));
            }
        } else {
            LogEx.w("FeeSpecialAddModel", "无法正常获取该专属协议对应的子协议相关信息"
                    , "FeeList.empty"
                    , "MS355Id=", getMS355Id()
                    , "mFeeList.size=", mMS174EntityList == null ? null : mMS174EntityList.size()
                    , "mMS174IdAndDetailEntityMap.size=", mMS174IdAndTs69DealerIDInfoEntityMap.size());
        }
    }

    @Nullable
    @Override
    protected String save2db(BaseActivity activity) throws Exception {
        // The parent save and the soft-deletion of the old records run inside one
        // DBHelper.runInTransaction call; the id returned by the parent save becomes the upload id
        // for the deletions, and the old records are found through the MS355 id loaded in
        // initModelAsync.
        return DBHelper.runInTransaction(aIgnore -> {
            String feeId = FeeSpecialEditModel.super.save2db(activity);
            deleteOnly(feeId, getMS355Id());
            return feeId;
        }, new Void[0]);
    }

    public void deleteAndUpload() {
        // A new UUID groups the deletion records into one upload batch, and they are all created
        // before the upload service starts with that id.
        String uploadId = RandomUtils.getRrandomUUID();
        deleteOnly(uploadId, getMS355Id());
        SyncService.startUploadDataService(VSfaApplication.getInstance(), "FeeAgreement", uploadId);
    }

    /**
     * Each delete call's return value is stored by SyncTaskManager under its table name and the
     * given upload id, in this order: agreements, RS154 links, then the MS355 record.
     */
    public void deleteOnly(String uploadId, String ms355Id) {
        SyncTaskManager.createUploadData(uploadId, "MS174_FeeAgreement",
                MS174_FeeAgreementEntity.DAO.deleteByMs355Id(ms355Id));
        SyncTaskManager.createUploadData(uploadId, "RS154_SpecialFee_Fee",
                RS154_SpecialFee_FeeEntity.DAO.deleteByMs355Id(ms355Id));
        SyncTaskManager.createUploadData(uploadId, "MS355_SpecialFee",
                MS355_SpecialFeeEntity.DAO.deleteByMs355Id(ms355Id));
    }

    public String getMS355Id() {
        return mMS355Id;
    }

    @Nullable
    public MS355_SpecialFeeEntity getMS355Entity() {
        return mMS355Entity;
    }

    @Nullable
    public TS68_FeeAgreementDtlEntity getTs68ByMS174Id(String ms174Id) {
        // Looks up by agreement TID; returns null when that agreement has no TS68 row.
        return mMS174IdAndTs68FeeItemDetailEntityMap.get(ms174Id);
    }

    @Nullable
    public MS174_FeeAgreementEntity getMS174ByFeeItemId(String feeItemId) {
        return mMS175IdAndMs174EntityMap.get(feeItemId);
    }

    public String getFeeStatus() {
        return mFeeStatus;
    }

    @Nullable
    public List<TS70_FeeExChangeDtlEntity> getTs70ListByMS174Id(String ms174Id) {
        // Returns null when the agreement id is not a key in the TS70 map.
        return mMS174IdAndTs70DuiXianProductDetailListEntityMap.get(ms174Id);
    }
}
