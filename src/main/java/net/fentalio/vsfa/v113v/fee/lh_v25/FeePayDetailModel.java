/*
 * Loads one fee-pay application for the detail screen and can soft-delete it. initModelAsync reads
 * the agreement id, loads the agreement, then fetches the application through getItem with that
 * same id. If no application is found it stops early, leaving the photo list empty, the remark
 * null and isCanDelete false. Otherwise each stored picture row becomes a PhotoPanelEntity and the
 * remark is copied. delete marks the application deleted, saves it, and queues it for upload.
 */
package net.fentalio.vsfa.v113v.fee.lh_v25;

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
    @NonNull
    protected final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
    private String ms174Id;
    private MS174_FeeAgreementEntity ms174FeeAgreementEntity;
    private MS311_FeePlayApplyEntity mMS311_FeePlayApplyEntity;
    private CharSequence mRemark;

    public void delete() {
        // Requires a loaded application. The detail screen shows delete only when isCanDelete is
        // true, and that needs this field to be non-null.
        mMS311_FeePlayApplyEntity.setIsDelete("1");
        new MS311_FeePlayApplyEntity.DAO(VSfaApplication.getInstance()).save(mMS311_FeePlayApplyEntity);
        // Each delete gets its own task id, so its upload record is independent of earlier saves.
        String taskId = RandomUtils.getRrandomUUID();
        SyncTaskManager.createUploadData(taskId, "MS311_FeePlayApply", mMS311_FeePlayApplyEntity.getTID());
        SyncService.startUploadDataService(VSfaApplication.getInstance(), "FeePay", taskId);
    }

    public CharSequence getFeeFlag() {
        // Returns empty text when the agreement was not loaded. Otherwise it looks up the
        // agreement's fee flag key among the "C267" key values, cast to CharSequence.
        return ms174FeeAgreementEntity == null ? "" : (CharSequence) SCM04_LesseeKey.getKeyValues("C267").get(getMS174_FeeAgreementEntity().getFeeFlagKey());
    }

    public MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        return ms174FeeAgreementEntity;
    }

    public String getMs174Id() {
        return ms174Id;
    }

    public CharSequence getRemark() {
        return mRemark;
    }

    @NonNull
    public List<PhotoPanelEntity> getTakedPhotoList() {
        return mTakedPhotoList;
    }

    @Override
    public void initModelAsync(@NonNull Bundle args) throws Exception {
        this.ms174Id = args.getString(EXTRA_KEY_STR_MS174_ID);
        this.ms174FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(VSfaApplication.getInstance()).getItem(ms174Id);

        mMS311_FeePlayApplyEntity = new MS311_FeePlayApplyEntity.DAO(VSfaApplication.getInstance()).getItem(getMs174Id());
        if (mMS311_FeePlayApplyEntity == null) {
            return;
        }
        // Photos are added in the order the DAO returns the picture rows, so that order is the
        // grid and viewer order.
        for (TS133_FeePlayApplyPicEntity entity : new TS133_FeePlayApplyPicEntity.DAO(VSfaApplication.getInstance()).getByMS311Tid(mMS311_FeePlayApplyEntity.getTID())) {
            mTakedPhotoList.add(new PhotoPanelEntity(entity.getPhotoURL()));
        }
        mRemark = mMS311_FeePlayApplyEntity.getApplyRemark();
    }

    public boolean isCanDelete() {
        // True only when an application is loaded, its applicant is the last logged-in person, and
        // its audit result is exactly "01" or "04". FeePayAddModel saves new applications with
        // "01", so a fresh one qualifies for its applicant.
        return mMS311_FeePlayApplyEntity != null
                && mMS311_FeePlayApplyEntity.getApplyPersonID().equals(VSfaConfig.getLastLoginEntity().getPersonID())
                && Arrays.asList("01", "04").contains(mMS311_FeePlayApplyEntity.getAuditResult());
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }
}
