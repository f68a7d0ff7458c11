/*
 * Extends the add model so that an existing payment application can be edited. After the parent's
 * loading, initModelAsync loads the application for the MS311 id in the Bundle, along with its
 * photos and remark. save runs SaveAsyncTaskEx, which changes the duplicate check to allow the
 * application being edited. Before the parent writes the new rows, it deletes the old application,
 * fee-id and picture rows under the same task id, so the uploads carry the deletions together with
 * the new data.
 */
package net.fentalio.vsfa.v113v.fee.lh;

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
     * Bundle key read in initModelAsync, on top of the keys the parent reads.
     */
    public static final String EXTRA_KEY_STR_MS311_ID = "MS311.TID";
    private String mMS311Id;
    protected MS311_FeePlayApplyEntity mMS311_FeePlayApplyEntity;
    protected final @NonNull List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
    protected String mRemark;

    @Override
    public void initModelAsync(@NonNull Bundle arg) throws Exception {
        // The parent's loading runs first, before the edit-specific lookups.
        super.initModelAsync(arg);
        mMS311Id = arg.getString(EXTRA_KEY_STR_MS311_ID);

        // Null when no application has this id; FeePayEditActivity then shows an error box.
        mMS311_FeePlayApplyEntity = new MS311_FeePlayApplyEntity.DAO(VSfaApplication.getInstance()).getItemByMs311Id(mMS311Id);
        if (mMS311_FeePlayApplyEntity != null) {
            // Pictures are queried by the requested id, not by the loaded entity's TID.
            List<TS133_FeePlayApplyPicEntity> list = new TS133_FeePlayApplyPicEntity.DAO(VSfaApplication.getInstance()).getByMS311Tid(mMS311Id);
            for (TS133_FeePlayApplyPicEntity entity : list) {
                mTakedPhotoList.add(new PhotoPanelEntity(entity.getPhotoURL()));
            }
            mRemark = mMS311_FeePlayApplyEntity.getApplyRemark();
        }
    }

    public CharSequence getApplyRemark() {
        return mRemark;
    }

    @NonNull
    public List<PhotoPanelEntity> getTakedPhotoList() {
        return mTakedPhotoList;
    }

    public MS311_FeePlayApplyEntity getMS311_FeePlayApplyEntity() {
        return mMS311_FeePlayApplyEntity;
    }

    public String getMS311Id() {
        return mMS311Id;
    }

    public void save(FeePayEditActivity activity) {
        // Starts a new background task on each call; FeePayEditActivity.onSave skips the call
        // while the activity is finishing.
        new SaveAsyncTaskEx(activity, this).execute();
    }

    protected static class SaveAsyncTaskEx extends FeePayAddModel.SaveAsyncTask {
        private static final String TAG = "FeePayEditModel.SaveAsyncTaskEx";
        protected FeePayEditModel mModel;

        public SaveAsyncTaskEx(FeePayEditActivity view, FeePayEditModel model) {
            super(view, model);
            this.mModel = model;
        }

        @Override
        protected boolean checkIsRepeatOnlineSync(FeePayAddActivity activity, String monthId) throws Exception {
            try {
                String ms174Id = activity.requireDataModel().getMs174Id();
                String currentFeePayTid = MS311_FeePlayApplyEntity.DAO.getCurrentFeePayTid4LH(ms174Id, monthId);
                // An existing application for this agreement and month blocks the save only if it
                // is a different one. For example, if the current TID is "A" and "A" is being
                // edited, the check passes; if it is "B", a KnownException is thrown.
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(currentFeePayTid) && !mModel.getMS311Id().equals(currentFeePayTid)) {
                    throw new AsyncGetInterface4.KnownException("此协议本月已举证费用发放申请！");
                }
                // The response isn't inspected; a KnownException thrown by the request falls into
                // the catch below and counts as a repeat.
                new AsyncGetInterface4.AsyncGetInterface4Api.Builder<FeePayAddModel.ApiResponse>()
                        .setActionName("FeeAgreement.FeePlay.FeePlayRepeatCheck")
                        .addRequestParams("FeeAgreementID", ms174Id)
                        .addRequestParams("MonthId", monthId)
                        .addRequestParams("MS311Id", mModel.getMS311Id())
                        .request(FeePayAddModel.ApiResponse.class);
                return false;
            } catch (AsyncGetInterface4.KnownException ex) {
                LogEx.w(TAG, SaveAsyncTask.class.getSimpleName(), "checkIsRepeat", ex);
                mLastExceptionMessage = ex;
                return true;
            }
        }

        public void deleteOldData() {
            // Needs the loaded application; its TID is the key in all three tables.
            String tid = mModel.getMS311_FeePlayApplyEntity().getTID();
            // The result of each delete becomes upload data under the same mTaskId as the save, so
            // the deletions and the new rows sync together.
            SyncTaskManager.createUploadData(mTaskId, "MS311_FeePlayApply", MS311_FeePlayApplyEntity.DAO.deleteByMs311Id(tid));
            SyncTaskManager.createUploadData(mTaskId, "TS132_FeePlayApplyFeeID", TS132_FeePlayApplyFeeIDEntity.DAO.deleteByMs311Id(tid));
            SyncTaskManager.createUploadData(mTaskId, "TS133_FeePlayApplyPic", TS133_FeePlayApplyPicEntity.DAO.deleteByMs311Id(tid));
        }

        @Override
        @NonNull
        protected List<TS133_FeePlayApplyPicEntity> doInBackground_Save2DB(FeePayAddActivity activity, String detailGroupId) throws Exception {
            // The old rows are deleted before the parent writes the new ones.
            deleteOldData();
            return super.doInBackground_Save2DB(activity, detailGroupId);
        }

    }
}
