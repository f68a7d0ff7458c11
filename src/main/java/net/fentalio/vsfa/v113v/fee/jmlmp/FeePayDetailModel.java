/*
 * Loads one fee agreement by the id passed in the Bundle, builds a one-line summary of its first
 * exchange product, and loads the fee payment application stored under that same id, along with
 * its photos and remark. initModelAsync must run first, because every getter, isCanDelete and
 * delete read the fields it fills. delete marks the application as deleted locally and then hands
 * it to the upload sync service.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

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
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;

class FeePayDetailModel implements IBaseModel {
    public  static final String EXTRA_KEY_STR_MS174_ID = "MS174_ID";
    private String ms174Id;
    private MS174_FeeAgreementEntity ms174FeeAgreementEntity;
    /**
     * Looks up the agreement's fee flag key in the key-value set for code C267. Returns an empty
     * string when no agreement was loaded.
     */
    public CharSequence getFeeFlag() {
        if (ms174FeeAgreementEntity == null) return "";
        return SCM04_LesseeKey.getKeyValues("C267").get(getMS174_FeeAgreementEntity().getFeeFlagKey());
    }
    public MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        return ms174FeeAgreementEntity;
    }
    public String getMs174Id() {
        return ms174Id;
    }

    private CharSequence mRemark;
    public CharSequence getRemark() {return mRemark; }

    private StringBuilder mProductInfo = new StringBuilder();
    public CharSequence getPayProductInfo(){
        return mProductInfo;
    }

    @Override
    public void initModelAsync(@NonNull Bundle args) throws Exception {
        ms174Id = args.getString(EXTRA_KEY_STR_MS174_ID);
        ms174FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(VSfaApplication.getInstance()).getItem(ms174Id);
        // Only the first detail row is used because of the break. For a row named A, the buffer
        // becomes ",A " followed by the count passed through NumberUtils.getRoundPoint with 1 and
        // the "/月" suffix.
        for(TS70_FeeExChangeDtlEntity _TS70_FeeExChangeDtlEntity:new TS70_FeeExChangeDtlEntity.DAO(VSfaApplication.getInstance()).getItems(ms174Id))
        {
            mProductInfo.append(',').append(_TS70_FeeExChangeDtlEntity.getProductName());
            mProductInfo.append(' ').append(NumberUtils.getRoundPoint(_TS70_FeeExChangeDtlEntity.getCount(),1)).append("/月");
            break;
        }
        // Drops the leading comma; an empty buffer (no detail rows) is left unchanged.
        if(mProductInfo.length()>0) mProductInfo.deleteCharAt(0);

        // The application is looked up by the agreement id itself. When none is found, the photo
        // list stays empty and the remark stays null.
        mMS311_FeePlayApplyEntity = new MS311_FeePlayApplyEntity.DAO(VSfaApplication.getInstance()).getItem(getMs174Id());
        if (mMS311_FeePlayApplyEntity == null) return;
        for(TS133_FeePlayApplyPicEntity _TS133_FeePlayApplyPicEntity : new TS133_FeePlayApplyPicEntity.DAO(VSfaApplication.getInstance()).getByMS311Tid(mMS311_FeePlayApplyEntity.getTID())){
            mTakedPhotoList.add(new PhotoPanelEntity(_TS133_FeePlayApplyPicEntity.getPhotoURL()));
        }
        mRemark = mMS311_FeePlayApplyEntity.getApplyRemark();
    }

    private MS311_FeePlayApplyEntity mMS311_FeePlayApplyEntity;
    @NonNull
    protected final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
    @NonNull
    public List<PhotoPanelEntity> getTakedPhotoList() {
        return mTakedPhotoList;
    }

    /**
     * The null check comes first, so the applicant and audit calls are never made on a missing
     * record. The result is true only for the logged-in person's own application with audit result
     * 01 or 04.
     */
    public boolean isCanDelete() {
        return mMS311_FeePlayApplyEntity!=null &&
               mMS311_FeePlayApplyEntity.getApplyPersonID().equals(VSfaConfig.getLastLoginEntity().getPersonID()) &&
               Arrays.asList("01","04").contains(mMS311_FeePlayApplyEntity.getAuditResult())
                ;
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {
    }


    /**
     * Call this only after isCanDelete returns true, since it dereferences the loaded application.
     * The row is saved with IsDelete "1" first. A random task id then links an upload task for
     * MS311_FeePlayApply and this TID, and the same id starts the sync service.
     */
    public void delete() {
        mMS311_FeePlayApplyEntity.setIsDelete("1");
        new MS311_FeePlayApplyEntity.DAO(VSfaApplication.getInstance()).save(mMS311_FeePlayApplyEntity);
        String taskId = RandomUtils.getRrandomUUID();
        SyncTaskManager.createUploadData(taskId, "MS311_FeePlayApply", mMS311_FeePlayApplyEntity.getTID());
        SyncService.startUploadDataService(VSfaApplication.getInstance(),"FeePay",taskId);
    }
}
