/*
 * Holds the data behind the fee payment screen and runs its save. initModelAsync gets the default
 * pay month from the MS311 DAO and keeps it as a Calendar, a display string and a six-digit DB
 * string. It also reads the agreement and work record ids from the bundle and loads the agreement.
 * save starts SaveAsyncTask. That task shows a progress dialog and checks for duplicates, first
 * locally and then on the server. It then writes one MS311 header, one TS132 row and one TS133 row
 * per photo, and registers them for upload under a single task id. Its result either finishes the
 * activity or re-enables the save button and shows an error.
 */
package net.fentalio.vsfa.v113v.fee.lh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.MS311_FeePlayApplyEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS132_FeePlayApplyFeeIDEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS133_FeePlayApplyPicEntity;

class FeePayAddModel implements IBaseModel {
    public static final String EXTRA_KEY_STR_MS174_ID = "MS174_ID";
    public static final String EXTRA_KEY_STR_WORK_RECORD_ID = "WorkRecodID";
    /**
     * Display pattern with year and month characters, used only for the label; the DB form uses
     * the separate pattern yyyyMM.
     */
    public static final String PATTERN_MONTH_PICKER = "yyyy年MM月";

    protected String mWorkRecordID;
    protected MS174_FeeAgreementEntity ms174FeeAgreementEntity;
    protected String ms174Id;
    /**
     * Source for both string forms below; set once in initModelAsync.
     */
    private Calendar mCurrentPayYearMonthCalendar; // 费用月份 日历
    protected String mCurrentPayYearMonth4Display; // 费用月份 冗余数据用于显示
    /**
     * Six-digit year-month string. It is used as the month for the duplicate check and as the
     * saved header's MonthID, so both agree.
     */
    protected String mCurrentPayYearMonth4DB; //费用月份 String 4数据库

    public CharSequence getCurrentPayYearMonth4Display() {
        return mCurrentPayYearMonth4Display;
    }

    public String getWorkRecordID() {
        return mWorkRecordID;
    }

    public Calendar getCurrentPayYearMonthCalendar() {
        return mCurrentPayYearMonthCalendar;
    }

    protected String getCurrentPayYearMonth4DB() {
        return mCurrentPayYearMonth4DB;
    }

    public String getMs174Id() {
        return ms174Id;
    }

    public MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        return ms174FeeAgreementEntity;
    }

    /**
     * The order matters. The month strings are derived from the calendar just computed, and the
     * agreement lookup uses the ms174Id read just before it. If the extra is missing, ms174Id is
     * null and getItem receives null.
     */
    @Override
    public void initModelAsync(@NonNull Bundle intent) throws Exception {
        mCurrentPayYearMonthCalendar = MS311_FeePlayApplyEntity.DAO.getDefaultPayMonthIdAsCalendar4LH();
        mCurrentPayYearMonth4Display = DateTimeUtils.getFormatedDateTime(PATTERN_MONTH_PICKER, mCurrentPayYearMonthCalendar);
        mCurrentPayYearMonth4DB = DateTimeUtils.getFormatedDateTime("yyyyMM", mCurrentPayYearMonthCalendar);
        ms174Id = intent.getString(EXTRA_KEY_STR_MS174_ID);
        mWorkRecordID = intent.getString(EXTRA_KEY_STR_WORK_RECORD_ID);
        ms174FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(VSfaApplication.getInstance()).getItem(ms174Id);
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    /**
     * Each call creates a new task with its own transaction id. The activity's disabled button is
     * what keeps a second save from starting.
     */
    public void save(FeePayAddActivity feePayActivity) {
        new SaveAsyncTask(feePayActivity, this).execute();
    }

    /**
     * Progress runs through the standard AsyncTask steps. doInBackground returns null when the
     * activity or its model is gone, false for a duplicate or any exception, and true after a full
     * save. onPostExecute reacts to each of these cases.
     */
    protected static class SaveAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "FeePayAddModel.SaveAsyncTask";
        // 异常信息
        protected Exception mLastExceptionMessage;
        // 模型
        protected FeePayAddModel mModel;
        // 上下文，使用弱引用，避免内存泄露
        protected final WeakReference<FeePayAddActivity> mContextRef;
        // 进度等待显示框
        protected ProgressDialog mProgressDialog;
        // 事务ID
        protected final String mTaskId = RandomUtils.getRrandomUUID();
        /**
         * The activity is held weakly, so each step must check for null before using it.
         */
        @SuppressWarnings("WeakerAccess")
        public SaveAsyncTask(FeePayAddActivity context, FeePayAddModel model) {
            super();
            this.mContextRef = new WeakReference<>(context);
            this.mModel = model;
        }

        /**
         * 检测费用发放完成情况是否是重复
         * @param mContext Activity
         * @param applyMonth 申请月份
         * @return true:数据重复,false:数据非重复
         */
        protected boolean checkIsRepeatOnlineSync(FeePayAddActivity mContext, String applyMonth) throws Exception
        {
            // The local table is checked first; a non-blank existing TID throws KnownException,
            // which the catch below turns into true. The server request's return value is not
            // inspected. Only a KnownException thrown by it marks a duplicate, and any other
            // exception propagates to doInBackground.
            try {
                String ms174id = mContext.requireDataModel().getMs174Id();
                //先检查本地数据库
                String tid = MS311_FeePlayApplyEntity.DAO.getCurrentFeePayTid4LH(ms174id, applyMonth);
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(tid)){
                    throw new AsyncGetInterface4.KnownException("此协议本月已举证费用发放申请！");
                }
                //再检查服务器数据
                new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                        .setActionName("FeeAgreement.FeePlay.FeePlayRepeatCheck")
                        .addRequestParams("FeeAgreementID", ms174id)
                        .addRequestParams("MonthId", applyMonth)
                        .request(ApiResponse.class);

                return false;//无重复,可以提交
            } catch (AsyncGetInterface4.KnownException e) {
                LogEx.w(TAG, SaveAsyncTask.class.getSimpleName(), "checkIsRepeat", e);
                mLastExceptionMessage = e;
                return true;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returning null tells onPostExecute only to dismiss the dialog, without a toast or
            // error box.
            FeePayAddActivity context = mContextRef.get();
            if (context == null) {
                LogEx.e(TAG, SaveAsyncTask.class.getSimpleName(), "mContext == null");
                return null;
            } else if (context.getDataModel() == null) {
                LogEx.e(TAG, SaveAsyncTask.class.getSimpleName(), "mContext.getDataModel() == null");
                return null;
            }
            try {
                String applyMonth = mModel.getCurrentPayYearMonth4DB();
                if(checkIsRepeatOnlineSync(context, applyMonth)) {
                    return false;//重复了，不能保存
                }

                List<TS133_FeePlayApplyPicEntity> picList = doInBackground_Save2DB(context, applyMonth);

                // Data upload always starts after a successful write. Image upload starts only
                // when at least one picture row was written, and both uploads share mTaskId with
                // the records registered in doInBackground_Save2DB.
                SyncService.startUploadDataService(context, "FeePay", mTaskId);
                if (picList.size() > 0) {
                    SyncService.startUploadImageService(context, "FeePayPic", mTaskId);
                }
                return true;
            } catch (Exception ex) {
                LogEx.e(TAG, SaveAsyncTask.class.getSimpleName(), "保存出现未知异常", ex);
                mLastExceptionMessage = ex;
                return false;
            }
        }

        @NonNull
        protected List<TS133_FeePlayApplyPicEntity> doInBackground_Save2DB(FeePayAddActivity context, String applyMonth) throws Exception {
            // The header is built and saved first because the child rows carry its TID as
            // FeePlayApplyID. Each save is followed by registering the saved records under
            // mTaskId, so the services started afterwards pick them up.
            MS311_FeePlayApplyEntity ms311Entity = onSave_getMS311_FeePlayApplyEntity(context, applyMonth);
            new MS311_FeePlayApplyEntity.DAO(context).save(ms311Entity);
            SyncTaskManager.createUploadData(mTaskId, "MS311_FeePlayApply", ms311Entity.getTID());

            List<TS132_FeePlayApplyFeeIDEntity> ts132List = onSaveTS132(context, ms311Entity);
            new TS132_FeePlayApplyFeeIDEntity.DAO(context).save(ts132List);
            SyncTaskManager.createUploadData(mTaskId, "TS132_FeePlayApplyFeeID", "TID", ts132List);

            List<TS133_FeePlayApplyPicEntity> ts133List = onSaveTS133(context, ms311Entity);
            new TS133_FeePlayApplyPicEntity.DAO(context).save(ts133List);
            SyncTaskManager.createUploadData(mTaskId, "TS133_FeePlayApplyPic", "TID", ts133List);
            // Images are registered through each picture row's PhotoURL field, which holds the
            // saved path from getOriginalPath4save.
            SyncTaskManager.createUploadImage(mTaskId, "PhotoURL", ts133List);
            return ts133List;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null result means the activity or model was gone, so only the dialog is dismissed.
            if (result == null) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                return;
            }
            try {
                FeePayAddActivity context = mContextRef.get();
                if (context == null) {
                    LogEx.e(TAG, SaveAsyncTask.class.getSimpleName(), "onPostExecute", "mContext == null");
                    return;
                }

                // On true, the task shows a toast, sets RESULT_OK and finishes. On false, it
                // re-enables the save button the activity disabled and shows
                // mLastExceptionMessage, which both false paths set. The title depends on whether
                // that exception is a KnownException.
                if (result) {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_save_success));
                    context.setResult(Activity.RESULT_OK);
                    context.finish();
                } else {
                    context.findViewById(R.id.btnRight).setEnabled(true);
                    MessageUtils.showErrorMessageBox(context,
                            mLastExceptionMessage instanceof AsyncGetInterface4.KnownException ? "无法保存" : "保存出现未知异常",
                            mLastExceptionMessage.getMessage(),
                            false);
                }
            } finally {
                // The finally block dismisses the dialog on every non-null result path, including
                // when the activity is already gone.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // If the activity is gone, no dialog is created; both dismiss sites check for null.
            FeePayAddActivity context = mContextRef.get();
            if (context == null) {
                return;
            }
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setTitle(R.string.label_save);
            mProgressDialog.setMessage(TextUtils.getString(R.string.info_work_saving));
            // The dialog cannot be cancelled, so the user cannot leave it while the save is
            // running.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }

        @NonNull
        protected MS311_FeePlayApplyEntity onSave_getMS311_FeePlayApplyEntity(FeePayAddActivity context, String applyMonth) {
            MS311_FeePlayApplyEntity ms311Entity = new MS311_FeePlayApplyEntity();
            ms311Entity.setTID(RandomUtils.getRrandomUUID());
            ms311Entity.setIsDelete("0");
            ms311Entity.setMonthID(applyMonth);
            ms311Entity.setWorkRecordID(context.requireDataModel().getWorkRecordID());
            ms311Entity.setCustomerID(context.requireDataModel().getMS174_FeeAgreementEntity().getCustomerID());
            ms311Entity.setApplyDate(VSfaInnerClock.getCurrentDateTime4DB());
            ms311Entity.setApplyPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            ms311Entity.setApplyPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            ms311Entity.setApplyRemark(TextUtils.valueOfNoNull(((TextView)context.findViewById(R.id.edtRemark)).getText()));
            ms311Entity.setAuditPersonID(null);
            ms311Entity.setAuditPersonName(null);
            ms311Entity.setAuditDate(null);
            ms311Entity.setAuditResult("01");
            ms311Entity.setAuditRemark(null);
            return ms311Entity;
        }

        @NonNull
        protected List<TS132_FeePlayApplyFeeIDEntity> onSaveTS132(FeePayAddActivity context, MS311_FeePlayApplyEntity ms311Entity) {
            List<TS132_FeePlayApplyFeeIDEntity> ts132EntityList = new ArrayList<>();
            TS132_FeePlayApplyFeeIDEntity item1 = new TS132_FeePlayApplyFeeIDEntity();
            item1.setTID(RandomUtils.getRrandomUUID());
            item1.setIsDelete("0");
            item1.setFeePlayApplyID(ms311Entity.getTID());
            item1.setFeeAgreementID(context.requireDataModel().getMs174Id());
            item1.setProductID(null);
            item1.setCount(null);
            item1.setAmount(null);
            ts132EntityList.add(item1);
            return ts132EntityList;
        }

        @NonNull
        protected List<TS133_FeePlayApplyPicEntity> onSaveTS133(FeePayAddActivity context, MS311_FeePlayApplyEntity ms311Entity) {
            List<TS133_FeePlayApplyPicEntity> ts133EntityList = new ArrayList<>();
            int sequence = 1;
            for (PhotoPanelEntity item : context.mTakedPhotoList) {
                TS133_FeePlayApplyPicEntity entity = new TS133_FeePlayApplyPicEntity();
                entity.setTID(RandomUtils.getRrandomUUID());
                entity.setIsDelete("0");
                entity.setFeePlayApplyID(ms311Entity.getTID());
                entity.setPhotoURL(item.getOriginalPath4save());
                entity.setSequence(sequence + "");
                ts133EntityList.add(entity);
                sequence += 1;
            }
            return ts133EntityList;
        }
    }

    /**
     * Empty payload type; ApiResponse serves only as the response class for the repeat-check
     * request.
     */
    public static class ApiResponseData {

    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {

    }
}
