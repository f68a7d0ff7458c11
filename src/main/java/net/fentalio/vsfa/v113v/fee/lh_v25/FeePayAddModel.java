/*
 * Model behind the add-fee-pay screen. initModelAsync reads the agreement id and work record id
 * from the args Bundle, picks a default pay month, builds the list of months the user may choose,
 * and loads the agreement. save starts a SaveAsyncTask, which first checks, locally and then
 * online, whether an application already exists for that agreement and month. It then writes the
 * application header, one fee-id row and one row per photo under a shared task id, and starts the
 * upload services. initModelAsync must run before save, because the task reads the selected month
 * and the agreement from the model.
 */
package net.fentalio.vsfa.v113v.fee.lh_v25;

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
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.MS311_FeePlayApplyEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS132_FeePlayApplyFeeIDEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS133_FeePlayApplyPicEntity;

class FeePayAddModel implements IBaseModel {
    public static final String PATTERN_MONTH_PICKER = "yyyy年MM月";
    protected String ms174Id;
    protected String mWorkRecordID;
    /**
     * Starts as the default month and is replaced only through setSelectedPayYearMonthCalendar;
     * getSelectedPayYearMonth4DB turns it into the value that is saved and checked.
     */
    private Calendar mSelectedPayYearMonthCalendar;
    private Calendar mDefaultPayYearMonthCalendar;
    public static final String EXTRA_KEY_STR_MS174_ID = "MS174_ID";
    public static final String EXTRA_KEY_STR_WORK_RECORD_ID = "WorkRecodID";
    /**
     * The default month always comes first, followed by qualifying months from TS70. The list is
     * final and refilled in place, so callers holding the returned reference see each rebuild.
     */
    private final List<Calendar> mCouldSelectedPayYearMonthList = new ArrayList<>();

    protected MS174_FeeAgreementEntity ms174FeeAgreementEntity;

    public List<Calendar> getCouldSelectedPayYearMonthList() {
        return mCouldSelectedPayYearMonthList;
    }

    public Calendar getDefaultPayYearMonthCalendar() {
        return this.mDefaultPayYearMonthCalendar;
    }

    public MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        return ms174FeeAgreementEntity;
    }

    public String getMs174Id() {
        return ms174Id;
    }

    /**
     * Formats as six digits, a four-digit year followed by a two-digit month; this string is both
     * the repeat-check MonthId and the saved MonthID.
     */
    protected String getSelectedPayYearMonth4DB() {
        return DateTimeUtils.getFormatedDateTime("yyyyMM", mSelectedPayYearMonthCalendar);
    }

    public Calendar getSelectedPayYearMonthCalendar() {
        return this.mSelectedPayYearMonthCalendar;
    }

    public void setSelectedPayYearMonthCalendar(Calendar calendar) {
        this.mSelectedPayYearMonthCalendar = calendar;
    }

    public String getWorkRecordID() {
        return this.mWorkRecordID;
    }

    @Override
    public void initModelAsync(@NonNull Bundle args) throws Exception {
        this.ms174Id = args.getString(EXTRA_KEY_STR_MS174_ID);
        this.mWorkRecordID = args.getString(EXTRA_KEY_STR_WORK_RECORD_ID);
        // Both fields point to one Calendar object until the setter replaces the selected one, so
        // changing either in place also changes the other.
        this.mSelectedPayYearMonthCalendar = this.mDefaultPayYearMonthCalendar = MS311_FeePlayApplyEntity.DAO.getDefaultPayMonthIdAsCalendar4LH();
        // Clearing first keeps a repeated init from stacking a second copy of the default month.
        this.mCouldSelectedPayYearMonthList.clear();
        this.mCouldSelectedPayYearMonthList.add(this.mDefaultPayYearMonthCalendar);
        List<String> itemIDList = TS70_FeeExChangeDtlEntity.DAO.getMonthIDListByFeeId(getMs174Id());
        Calendar curCal = VSfaInnerClock.getCurrentCalendar();
        // A month id is kept only if it differs from the default and is not after the inner
        // clock's current time. compareTo compares full time values, so only an identical instant
        // counts as the default. Duplicate ids in the source list are each added.
        for (String monthID : itemIDList) {
            Calendar cal = DateTimeUtils.parseAsCalendar("yyyyMM", monthID);
            if (this.mDefaultPayYearMonthCalendar.compareTo(cal) != 0) {
                if (!cal.after(curCal)) {
                    this.mCouldSelectedPayYearMonthList.add(cal);
                }
            }
        }
        // The loaded agreement supplies the customer id when the header row is built at save time.
        this.ms174FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(VSfaApplication.getInstance()).getItem(this.ms174Id);
    }

    public void save(FeePayAddActivity mContext) {
        // A fresh task is created on each call because an AsyncTask instance can execute only
        // once.
        new SaveAsyncTask(mContext, this).execute();
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    protected static class SaveAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "FeePayAddModel.SaveAsyncTask";
        /**
         * Holding only a weak reference lets a finished activity be collected; every phase
         * re-reads it and stops when it is gone.
         */
        protected final WeakReference<FeePayAddActivity> mContextRef;
        /**
         * One id ties together every upload-data and upload-image record from a single save, and
         * the same id is passed to both upload services.
         */
        protected final String mTaskId = RandomUtils.getRrandomUUID();
        protected ProgressDialog mProgressDialog;
        protected FeePayAddModel mModel;
        /**
         * Set on both failure paths; onPostExecute uses its type to choose the error title and
         * shows its message.
         */
        protected Exception mLastExceptionMessage;

        public SaveAsyncTask(FeePayAddActivity context, FeePayAddModel dataModel) {
            super();
            mContextRef = new WeakReference<>(context);
            mModel = dataModel;
        }

        /**
         * Returns true when a repeat is detected. A non-blank local application id for the
         * agreement and month raises a KnownException, which is caught below. The online call can
         * also signal a repeat by throwing KnownException. Any other exception propagates and
         * doInBackground reports it as an unknown save error.
         */
        protected boolean checkIsRepeatOnlineSync(@NonNull FeePayAddActivity context, String selectedPayYearMonth4DB) throws Exception {
            try {
                String MS174_ID = context.requireDataModel().getMs174Id();
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(MS311_FeePlayApplyEntity.DAO.getCurrentFeePayTid4LH(MS174_ID, selectedPayYearMonth4DB))) {
                    throw new AsyncGetInterface4.KnownException("此协议本月已举证费用发放申请！");
                }
                new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                        .setActionName("FeeAgreement.FeePlay.FeePlayRepeatCheck")
                        .addRequestParams("FeeAgreementID", MS174_ID)
                        .addRequestParams("MonthId", selectedPayYearMonth4DB)
                        .request(ApiResponse.class);
                // The response body is not inspected; reaching this line means neither check
                // reported a repeat.
                return false;
            } catch (AsyncGetInterface4.KnownException e) {
                LogEx.w(TAG, SaveAsyncTask.class.getSimpleName(), "checkIsRepeat", e);
                mLastExceptionMessage = e;
                return true;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FeePayAddActivity context = mContextRef.get();
            if (context == null) {
                LogEx.e(TAG, SaveAsyncTask.class.getSimpleName(), "mContext == null");
                return null;
            }
            if (context.getDataModel() == null) {
                LogEx.e(TAG, SaveAsyncTask.class.getSimpleName(), "mContext.getDataModel() == null");
                return null;
            }

            try {
                String selectedPayYearMonth4DB = this.mModel.getSelectedPayYearMonth4DB();
                if (checkIsRepeatOnlineSync(context, selectedPayYearMonth4DB)) {
                    return Boolean.FALSE;
                }
                List<TS133_FeePlayApplyPicEntity> lastTs133FeePlayApplyPicEntityList = doInBackground_Save2DB(context, selectedPayYearMonth4DB);
                // Uploads start only after every row is in the database and registered under
                // mTaskId. The image service is skipped when no picture rows were written.
                SyncService.startUploadDataService(context, "FeePay", mTaskId);
                if (lastTs133FeePlayApplyPicEntityList.size() > 0) {
                    SyncService.startUploadImageService(context, "FeePayPic", mTaskId);
                }
                return Boolean.TRUE;
            } catch (Exception e) {
                LogEx.e(TAG, SaveAsyncTask.class.getSimpleName(), "保存出现未知异常", e);
                mLastExceptionMessage = e;
                return Boolean.FALSE;
            }
        }

        @NonNull
        protected List<TS133_FeePlayApplyPicEntity> doInBackground_Save2DB(FeePayAddActivity context, String selectedPayYearMonth4DB) throws Exception {
            MS311_FeePlayApplyEntity entity = onSave_getMS311_FeePlayApplyEntity(context, selectedPayYearMonth4DB);
            new MS311_FeePlayApplyEntity.DAO(context).save(entity);
            SyncTaskManager.createUploadData(mTaskId, "MS311_FeePlayApply", entity.getTID());
            List<TS132_FeePlayApplyFeeIDEntity> list132 = onSaveTS132(context, entity);
            new TS132_FeePlayApplyFeeIDEntity.DAO(context).save(list132);
            SyncTaskManager.createUploadData(mTaskId, "TS132_FeePlayApplyFeeID", "TID", list132);
            List<TS133_FeePlayApplyPicEntity> list133 = onSaveTS133(context, entity);
            new TS133_FeePlayApplyPicEntity.DAO(context).save(list133);
            SyncTaskManager.createUploadData(mTaskId, "TS133_FeePlayApplyPic", "TID", list133);
            SyncTaskManager.createUploadImage(mTaskId, "PhotoURL", list133);
            return list133;
        }

        @Override
        protected void onPostExecute(Boolean isSuccessNullCancel) {
            if (null == isSuccessNullCancel) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                return;
            }

            // The finally block dismisses the dialog on every path, including the early return
            // when the activity is gone.
            try {
                FeePayAddActivity context = mContextRef.get();
                if (context == null) {
                    LogEx.e(TAG, SaveAsyncTask.class.getSimpleName(), "onPostExecute", "mContext == null");
                    return;
                }
                if (isSuccessNullCancel) {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_save_success));
                    context.setResult(Activity.RESULT_OK);
                    context.finish();
                } else {
                    // Re-enabling the right button lets the user retry after a failed save.
                    context.findViewById(R.id.btnRight).setEnabled(true);
                    MessageUtils.showErrorMessageBox(context, (mLastExceptionMessage instanceof AsyncGetInterface4.KnownException) ? "无法保存" : "保存出现未知异常"
                            , mLastExceptionMessage.getMessage(), false);
                }
            } finally {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            FeePayAddActivity context = mContextRef.get();
            if (context == null) {
                return;
            }

            // The dialog is not cancellable, so back cannot dismiss it while the save runs.
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.label_save);
            progressDialog.setMessage(TextUtils.getString(R.string.info_work_saving));
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(null);
            progressDialog.show();

            // Stays null when the activity was already gone, which is why onPostExecute
            // null-checks it.
            mProgressDialog = progressDialog;
        }

        @NonNull
        protected List<TS132_FeePlayApplyFeeIDEntity> onSaveTS132(FeePayAddActivity context, MS311_FeePlayApplyEntity entity) {
            List<TS132_FeePlayApplyFeeIDEntity> list = new ArrayList<>();
            TS132_FeePlayApplyFeeIDEntity e132 = new TS132_FeePlayApplyFeeIDEntity();
            e132.setTID(RandomUtils.getRrandomUUID());
            e132.setIsDelete("0");
            e132.setFeePlayApplyID(entity.getTID());
            e132.setFeeAgreementID(context.requireDataModel().getMs174Id());
            e132.setProductID(null);
            e132.setCount(null);
            e132.setAmount(null);

            list.add(e132);
            return list;
        }

        @NonNull
        protected List<TS133_FeePlayApplyPicEntity> onSaveTS133(FeePayAddActivity context, MS311_FeePlayApplyEntity entity) {
            List<TS133_FeePlayApplyPicEntity> list = new ArrayList<>();
            int index = 1;
            for (PhotoPanelEntity urlEntity : context.mTakedPhotoList) {
                TS133_FeePlayApplyPicEntity e133 = new TS133_FeePlayApplyPicEntity();
                e133.setTID(RandomUtils.getRrandomUUID());
                e133.setIsDelete("0");
                e133.setFeePlayApplyID(entity.getTID());
                e133.setPhotoURL(urlEntity.getOriginalPath4save());
                e133.setSequence("" + index++);

                list.add(e133);
            }
            return list;
        }

        @NonNull
        protected MS311_FeePlayApplyEntity onSave_getMS311_FeePlayApplyEntity(FeePayAddActivity context, String selectedPayYearMonth4DB) {
            MS311_FeePlayApplyEntity entity = new MS311_FeePlayApplyEntity();
            entity.setTID(RandomUtils.getRrandomUUID());
            entity.setIsDelete("0");
            entity.setMonthID(selectedPayYearMonth4DB);
            entity.setWorkRecordID(context.requireDataModel().getWorkRecordID());
            entity.setCustomerID(context.requireDataModel().getMS174_FeeAgreementEntity().getCustomerID());
            entity.setApplyDate(VSfaInnerClock.getCurrentDateTime4DB());
            entity.setApplyPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            entity.setApplyPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            entity.setApplyRemark(TextUtils.valueOfNoNull(((TextView) context.findViewById(R.id.edtRemark)).getText()));
            entity.setAuditPersonID(null);
            entity.setAuditPersonName(null);
            entity.setAuditDate(null);
            entity.setAuditResult("01");
            entity.setAuditRemark(null);
            return entity;
        }
    }

    public static class ApiResponseData {
    }

    /**
     * Serves as the response type of the repeat-check request; its data type declares no fields.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }
}
