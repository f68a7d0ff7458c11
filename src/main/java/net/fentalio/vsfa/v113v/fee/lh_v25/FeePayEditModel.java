/*
 * Loads an existing fee payment application (MS311) with its photos and remark for editing, and
 * saves it back by replacing the old rows. initModelAsync reads the MS311Id from the extras and
 * looks up the entity. Only if the entity is found does it fill mTakedPhotoList from the TS133
 * picture rows and copy the remark. save runs SaveAsyncTaskEx, which lets the edited record pass
 * the duplicate check and deletes its old MS311, TS132 and TS133 rows before the inherited save
 * writes new ones.
 */
package net.fentalio.vsfa.v113v.fee.lh_v25;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.MS311_FeePlayApplyEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS132_FeePlayApplyFeeIDEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS133_FeePlayApplyPicEntity;

class FeePayEditModel extends FeePayAddModel {
    /**
     * This is the extras key under which the caller passes the id of the record to edit.
     */
    public static final String EXTRA_KEY_STR_MS311_ID = "MS311.TID";

    protected String mRemark;
    protected MS311_FeePlayApplyEntity mMS311_FeePlayApplyEntity;
    private String mMS311Id;
    /**
     * The list is created once and is final, and getTakedPhotoList returns this same instance.
     */
    @NonNull
    protected final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();

    public CharSequence getApplyRemark() {
        return mRemark;
    }

    public String getMS311Id() {
        return mMS311Id;
    }

    public MS311_FeePlayApplyEntity getMS311_FeePlayApplyEntity(){
        return mMS311_FeePlayApplyEntity;
    }

    @NonNull
    public List<PhotoPanelEntity> getTakedPhotoList() {
        return mTakedPhotoList;
    }

    @Override
    public void initModelAsync(@NonNull Bundle extras) throws Exception {
        super.initModelAsync(extras);

        mMS311Id = extras.getString(EXTRA_KEY_STR_MS311_ID);
        mMS311_FeePlayApplyEntity = new MS311_FeePlayApplyEntity.DAO(VSfaApplication.getInstance()).getItemByMs311Id(mMS311Id);
        // When no record exists, the photo list stays empty and mRemark stays null; the activity
        // then shows its error instead of using them.
        if(mMS311_FeePlayApplyEntity != null)
        {
            for(TS133_FeePlayApplyPicEntity picEntity : new TS133_FeePlayApplyPicEntity.DAO(VSfaApplication.getInstance()).getByMS311Tid(mMS311Id))
            {
                // Only the photo URL of each picture row is carried into its panel entity.
                mTakedPhotoList.add(new PhotoPanelEntity(picEntity.getPhotoURL()));
            }
            mRemark = mMS311_FeePlayApplyEntity.getApplyRemark();
        }
    }

    public void save(FeePayEditActivity activity) {
        new SaveAsyncTaskEx(activity, this).execute();
    }

    protected static class SaveAsyncTaskEx extends SaveAsyncTask
    {
        private static final String TAG = "FeePayEditModel.SaveAsyncTaskEx";
        protected FeePayEditModel mModel;

        public SaveAsyncTaskEx(FeePayEditActivity activity, FeePayEditModel model) {
            super(activity, model);
            mModel = model;
        }

        @Override
        protected boolean checkIsRepeatOnlineSync(FeePayAddActivity activity, String monthID) throws Exception {
            try {
                // 校验是否重复
                String agreementID = activity.requireDataModel().getMs174Id();
                String tid = MS311_FeePlayApplyEntity.DAO.getCurrentFeePayTid4LH(agreementID, monthID);
                // A tid that is found is compared against getMS311Id(), which must then be
                // non-null.
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(tid) && !mModel.getMS311Id().equals(tid))
                {
                    throw new AsyncGetInterface4.KnownException("此协议本月已举证费用发放申请！");
                }
                // The server is asked to check too, and MS311Id is sent so that it can recognise
                // the record being edited. The response itself is ignored, so only a
                // KnownException from request changes the result.
                new AsyncGetInterface4.AsyncGetInterface4Api
                        .Builder<ApiResponse>()
                        .setActionName("FeeAgreement.FeePlay.FeePlayRepeatCheck")
                        .addRequestParams("FeeAgreementID", agreementID)
                        .addRequestParams("MonthId", monthID)
                        .addRequestParams("MS311Id", mModel.getMS311Id())
                        .request(ApiResponse.class);
                return false;
            }catch (AsyncGetInterface4.KnownException ex) {
                LogEx.w(TAG, FeePayAddModel.SaveAsyncTask.class.getSimpleName(), "checkIsRepeat", ex);
                mLastExceptionMessage = ex;
                return true;
            }
        }

        public void deleteOldData() {
            // getMS311_FeePlayApplyEntity() must be non-null here, and the id is taken from the
            // entity's TID rather than from mMS311Id.
            String ms311Id = FeePayEditModel.SaveAsyncTaskEx.this.mModel.getMS311_FeePlayApplyEntity().getTID();

            // Each delete result is queued as upload data under mTaskId for its table, so the
            // removals are synced as well.
            SyncTaskManager.createUploadData(mTaskId, "MS311_FeePlayApply",MS311_FeePlayApplyEntity.DAO.deleteByMs311Id(ms311Id));
            SyncTaskManager.createUploadData(mTaskId, "TS132_FeePlayApplyFeeID",TS132_FeePlayApplyFeeIDEntity.DAO.deleteByMs311Id(ms311Id));
            SyncTaskManager.createUploadData(mTaskId, "TS133_FeePlayApplyPic",TS133_FeePlayApplyPicEntity.DAO.deleteByMs311Id(ms311Id));
        }

        @Override
        @NonNull
        protected List<TS133_FeePlayApplyPicEntity> doInBackground_Save2DB(FeePayAddActivity activity, String monthID) throws Exception {
            // Deleting first means the inherited save writes fresh rows instead of adding them
            // beside the old ones.
            deleteOldData();
            return super.doInBackground_Save2DB(activity, monthID);
        }

    }
}
