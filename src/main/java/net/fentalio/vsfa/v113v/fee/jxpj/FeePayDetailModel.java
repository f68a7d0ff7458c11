/*
 * Loads a fee agreement, its first product-exchange row and any play-apply record with photos, so
 * that one payment can be shown read-only and deleted. The agreement id is read from the Bundle in
 * initModelAsync. The same id is used to look up the agreement, the TS70 rows and the MS311 apply
 * record. The getters then return what was loaded. isCanDelete gates delete(), which marks the
 * apply record deleted, saves it locally and queues it for upload.
 */
package net.fentalio.vsfa.v113v.fee.jxpj;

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
import net.fentalio.vsfa.v113v.fee.jmlmp.MS311_FeePlayApplyEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS133_FeePlayApplyPicEntity;

/**
 * Call initModelAsync once per instance: it appends to mProductInfo and mTakedPhotoList and never
 * clears them.
 */
class FeePayDetailModel implements IBaseModel {
    public static final String EXTRA_KEY_STR_MS174_ID = "MS174_ID";
    private String ms174Id    ;
    private MS174_FeeAgreementEntity ms174FeeAgreementEntity;
    /**
     * Declared as CharSequence but always built as a StringBuilder, which is why initModelAsync
     * casts it before appending.
     */
    private CharSequence mProductInfo = new StringBuilder();
    private MS311_FeePlayApplyEntity mMS311_FeePlayApplyEntity;
    @NonNull
    protected final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
    private CharSequence mRemark;

    public MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        return ms174FeeAgreementEntity;
    }

    public String getMs174Id() {
        return ms174Id;
    }

    /**
     * Returns an empty string when no agreement was loaded; otherwise it maps the agreement's fee
     * flag key through the "C267" key values. The result can be null if the key is absent.
     */
    public CharSequence getFeeFlag() {
        if (ms174FeeAgreementEntity == null) {
            return "";
        } else {
            return (CharSequence) SCM04_LesseeKey.getKeyValues("C267").get(getMS174_FeeAgreementEntity().getFeeFlagKey());
        }
    }

    @Override
    public void initModelAsync(@NonNull Bundle bundle) throws Exception {
        ms174Id = bundle.getString(EXTRA_KEY_STR_MS174_ID);
        ms174FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(VSfaApplication.getInstance())
                .getItem(ms174Id);
        // The break ends the loop after the first TS70 row, so only one product is shown. For a
        // row named Tea whose count text is 12, the builder holds ",Tea 12/月".
        for (TS70_FeeExChangeDtlEntity ts70 : new TS70_FeeExChangeDtlEntity.DAO(VSfaApplication.getInstance()).getItems(ms174Id)) {
            ((StringBuilder) mProductInfo).append(',')
                    .append(ts70.getProductName());
            ((StringBuilder) mProductInfo).append(' ').append(NumberUtils.getRoundPoint(ts70.getCount(), 0)).append("/月");
            break;
        }
        // Removes the leading comma added above, giving "Tea 12/月". When there are no rows the
        // builder stays empty and is left alone.
        if (((StringBuilder) mProductInfo).length() > 0)
            ((StringBuilder) mProductInfo).deleteCharAt(0);

        mMS311_FeePlayApplyEntity = new MS311_FeePlayApplyEntity.DAO(VSfaApplication.getInstance())
                .getItem(getMs174Id());

        // Without an apply record, the photo list stays empty and mRemark stays null.
        if (mMS311_FeePlayApplyEntity == null) return;

        for (TS133_FeePlayApplyPicEntity ts133Entity : new TS133_FeePlayApplyPicEntity.DAO(VSfaApplication.getInstance())
                .getByMS311Tid(mMS311_FeePlayApplyEntity.getTID())) {
            mTakedPhotoList.add(new PhotoPanelEntity(ts133Entity.getPhotoURL()));
        }
        mRemark = mMS311_FeePlayApplyEntity.getApplyRemark();
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {
    }

    @NonNull
    public List<PhotoPanelEntity> getTakedPhotoList() {
        return mTakedPhotoList;
    }

    public CharSequence getPayProductInfo() {
        return mProductInfo;
    }

    public CharSequence getRemark() {
        return mRemark;
    }

    /**
     * All three must hold: an apply record exists, its applicant is the last logged-in person, and
     * its audit result is "01" or "04".
     */
    public boolean isCanDelete() {
        return mMS311_FeePlayApplyEntity != null
                && mMS311_FeePlayApplyEntity.getApplyPersonID().equals(VSfaConfig.getLastLoginEntity().getPersonID())
                && Arrays.asList("01", "04").contains(mMS311_FeePlayApplyEntity.getAuditResult());
    }

    /**
     * Dereferences the apply record without a null check, so it relies on initModelAsync having
     * found one, as isCanDelete checks. The record is soft-deleted (IsDelete "1") and saved before
     * the upload task is created.
     */
    public void delete() {
        mMS311_FeePlayApplyEntity.setIsDelete("1");
        new MS311_FeePlayApplyEntity.DAO(VSfaApplication.getInstance()).save(mMS311_FeePlayApplyEntity);

        // The same uuid ties the queued upload data to the "FeePay" upload service run started on
        // the next line.
        String uuid = RandomUtils.getRrandomUUID();
        SyncTaskManager.createUploadData(uuid, "MS311_FeePlayApply", mMS311_FeePlayApplyEntity.getTID());
        SyncService.startUploadDataService(VSfaApplication.getInstance(),"FeePay",uuid);
    }
}
