/*
 * Loads, on a background thread, the fee agreement and its payment application for the MS174 id in
 * the Bundle, then the application's pictures and its remark. The detail activity reads these
 * through getters after loading. Nothing is saved or restored in instance state, so the model
 * holds only what initModelAsync loads. isCanDelete decides whether deletion is offered, and
 * delete flags the application locally and queues its upload to the sync service.
 */
package net.fentalio.vsfa.v113v.fee.lh;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.MS311_FeePlayApplyEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS133_FeePlayApplyPicEntity;

class FeePayDetailModel implements IBaseModel {
    public static final String EXTRA_KEY_STR_MS174_ID = "MS174_ID";
    private String ms174Id;
    private MS174_FeeAgreementEntity ms174FeeAgreementEntity;
    private MS311_FeePlayApplyEntity mMS311_FeePlayApplyEntity;
    /**
     * Filled only by initModelAsync and stays empty when no application is found, so the grid then
     * shows no photos.
     */
    protected @androidx.annotation.NonNull final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
    private CharSequence mRemark;

    @Override
    public void initModelAsync(@NonNull Bundle arg) throws Exception {
        ms174Id = arg.getString(EXTRA_KEY_STR_MS174_ID);
        ms174FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(VSfaApplication.getInstance()).getItem(ms174Id);
        mMS311_FeePlayApplyEntity = new MS311_FeePlayApplyEntity.DAO(VSfaApplication.getInstance()).getItem(getMs174Id());
        // Without an application the remark stays null, the photo list stays empty and isCanDelete
        // returns false.
        if (mMS311_FeePlayApplyEntity == null) {
            return;
        }
        // The application's TID is the key for its picture rows.
        List<TS133_FeePlayApplyPicEntity> list = new TS133_FeePlayApplyPicEntity.DAO(VSfaApplication.getInstance()).getByMS311Tid(mMS311_FeePlayApplyEntity.getTID());
        for (TS133_FeePlayApplyPicEntity entity : list) {
            // Only the photo URL is kept; each picture row becomes one panel entry, in the order
            // the DAO returns them.
            mTakedPhotoList.add(new PhotoPanelEntity(entity.getPhotoURL()));
        }
        mRemark = mMS311_FeePlayApplyEntity.getApplyRemark();
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle arg) {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outputArg) {

    }

    public String getMs174Id() {
        return ms174Id;
    }

    public MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        return ms174FeeAgreementEntity;
    }

    @androidx.annotation.NonNull
    public List<PhotoPanelEntity> getTakedPhotoList() {
        return mTakedPhotoList;
    }

    public CharSequence getRemark() {
        return mRemark;
    }

    public CharSequence getFeeFlag() {
        // Returns an empty string when no agreement was loaded; otherwise returns the label that
        // the "C267" key table maps to the agreement's fee flag key.
        return ms174FeeAgreementEntity == null ? "" : SCM04_LesseeKey.getKeyValues("C267").get(getMS174_FeeAgreementEntity().getFeeFlagKey());
    }

    public boolean isCanDelete() {
        // All three checks must pass: an application was loaded, its applicant is the logged-in
        // person, and its audit result is "01" or "04". For example, an audit result of "02" gives
        // false.
        return mMS311_FeePlayApplyEntity != null &&
                mMS311_FeePlayApplyEntity.getApplyPersonID().equals(VSfaConfig.getLastLoginEntity().getPersonID()) &&
                Arrays.asList("01", "04").contains(mMS311_FeePlayApplyEntity.getAuditResult());
    }

    /**
     * Assumes an application was loaded; the activity offers deletion only when isCanDelete, which
     * needs one, is true.
     */
    public void delete() {
        // The row is flagged with "1" and saved rather than removed, so it still exists locally
        // for the upload below to send.
        mMS311_FeePlayApplyEntity.setIsDelete("1");
        new MS311_FeePlayApplyEntity.DAO(VSfaApplication.getInstance()).save(mMS311_FeePlayApplyEntity);
        // A fresh task id links the upload record to the service run; the record is created before
        // the service starts.
        String taskId = RandomUtils.getRrandomUUID();
        SyncTaskManager.createUploadData(taskId, "MS311_FeePlayApply", mMS311_FeePlayApplyEntity.getTID());
        SyncService.startUploadDataService(VSfaApplication.getInstance(), "FeePay", taskId);
    }

}
