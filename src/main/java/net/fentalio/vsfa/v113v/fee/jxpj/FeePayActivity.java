/*
 * Collects a fee-pay application: a month picked from a list the model supplies, photos taken
 * through the photo panel, and a free-text remark. These are saved as local records queued for
 * upload. The photo grid's adapter, item-click dialog, photo-panel callback and save task all
 * share mTakedPhotoList. A data-set observer hides the add tile once the configured photo maximum
 * is reached. Saving runs in a fixed order: validation (a month and at least one photo), a
 * confirmation dialog, disabling the save button, then SaveAsyncTask, which rejects a repeat for
 * the month, writes one MS311 header, one TS132 row and one TS133 row per photo under a shared
 * batch ID, and starts the upload services. Success finishes with RESULT_OK; failure re-enables
 * the button and shows the error.
 */
package net.fentalio.vsfa.v113v.fee.jxpj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v113v.fee.jmlmp.MS311_FeePlayApplyEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS132_FeePlayApplyFeeIDEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS133_FeePlayApplyPicEntity;

/**
 布局： work_fee_pay_jxpj.xml
 */
public class FeePayActivity extends VSfaBaseActivity3<FeePayModel> {
    private static final String TAG = "FeePayActivity";

    public static final String EXTRA_KEY_STR_MS174_ID = "MS174_ID";
    public static final String EXTRA_KEY_STR_WORK_RECORD_ID = "WorkRecodID";
    /**
     * Parses the month label back into a Calendar, so the text written into txvYearMonths must
     * match this pattern or validation treats the month as missing.
     */
    public static final String PATTERN_MONTH_PICKER = "yyyy年MM月";

    /**
     * Photos shown in the grid and saved as TS133 rows. The adapter, the click dialog, the
     * photo-panel callback and SaveAsyncTask all read or change this same list, so it is never
     * replaced, only mutated.
     */
    @NonNull
    protected final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
    /**
     * Assigned in initView_PicList; the photo-panel callback checks it for null before refreshing.
     */
    private PhotoPanelAdapter mAdapterPicList;

    @Override
    public int getLayoutResId() {return R.layout.work_fee_pay_jxpj;}

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }));
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2046));
        getTextView(R.id.btnRight).setText(R.string.label_save);
        // Save asks for confirmation first; the actual work starts only from the dialog's positive
        // button.
        getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        }));
        initView_PicList();
    }

    private void initView_PicList(){
        ((GridView) getView(R.id.gridView1)).setAdapter(mAdapterPicList = new PhotoPanelAdapter(mContext, mTakedPhotoList, true));
        ((GridView) getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id, final PhotoPanelEntity item) {
                // An item without an original path is treated as the add tile and opens the camera
                // panel instead of the view/delete/retake menu.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
                    initView_PicList_onTakePhotoClick();
                } else {
                    new AlertDialog.Builder(mContext)
                            .setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, Arrays.asList("查看大图", "删除", "重拍")), new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // Option indexes follow the order of the three strings above:
                                    // 0 opens the full-size viewer at this position, 1 removes the
                                    // photo, and 2 removes it and opens the camera again.
                                    switch (which) {
                                        case 0:
                                            ShowBigPicActivity.showImage(mContext, mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                                @Override
                                                public String getImagePath(PhotoPanelEntity entity) {
                                                    return entity.getOriginalPath();
                                                }
                                            });
                                            break;
                                        case 1:
                                            // Removal is by object, and refresh lets the data-set
                                            // observer re-evaluate whether the add tile should
                                            // reappear.
                                            mTakedPhotoList.remove(item);
                                            mAdapterPicList.refresh();
                                            break;
                                        case 2:
                                            mTakedPhotoList.remove(item);
                                            mAdapterPicList.refresh();
                                            // The photo is removed before opening the panel, so
                                            // the freed slot is counted in MaxPhotoTakeCount for
                                            // the retake.
                                            initView_PicList_onTakePhotoClick();
                                            break;
                                    }
                                }
                            })
                            .show();
                }
            }
        });

        mAdapterPicList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Shows the add tile only while below the limit, e.g. with a maximum of 6, five
                // photos keep the tile and the sixth hides it.
                mAdapterPicList.setIsNeedShowAddButton(mTakedPhotoList.size() < VSfaConfig.getImageMaxTakeCount());
            }

            @Override
            public void onInvalidated() {
                // An invalidated data set is handled like a change so the add-tile state is
                // recomputed either way.
                onChanged();
            }
        });

    }

    private void initView_PicList_onTakePhotoClick() {
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        // Asks the panel only for the remaining slots, e.g. a maximum of 6 with 2 already taken
        // allows 4 more.
        photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() - mTakedPhotoList.size();
        photoPanelArgs.StartMode = 1;
        photoPanelArgs.PhotoList = null;
        // Photos go into the parent directory of the file path the config builds for the "FeePay"
        // save path.
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("FeePay")).getParentFile().getAbsolutePath();
        photoPanelArgs.mIsNeedAddWaterMark = true;

        PhotoPanelActivity.openPhotoPanel(mActivity, photoPanelArgs, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if(Activity.RESULT_OK == resultCode){
                    // Results without data, or arriving before the adapter exists, are ignored.
                    if(data == null || mAdapterPicList == null){return;}
                    PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                    // An empty or missing photo list leaves the current list untouched.
                    if(photoPanelArgs.PhotoList == null || photoPanelArgs.PhotoList.isEmpty()){return;}
                    mTakedPhotoList.addAll(photoPanelArgs.PhotoList);
                    mAdapterPicList.refresh();
                }
            }
        });
    }

    @Override
    public void onModelReady() {
        // Without a model, the month selector is not wired, so no month can be chosen and
        // validation will refuse to save.
        if(getDataModel() == null){
            return;
        }
        getTextView(R.id.txvFeeFlag).setText(getDataModel().getFeeFlag());
        getTextView(R.id.txvYearMonths).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Months come from the model as "yyyyMM" strings. For example "202403" is split
                // into "2024" and "03" for display; the chosen value is written into
                // txvYearMonths, and getSelectedMonthCalendar later parses it back.
                MessageUtils.showSelectDialog(
                        mContext,
                        TextUtils.getString(R.string.h1139),
                        requireDataModel().getCouldSelectedMonthList(),
                        month -> String.format(TextUtils.getString(R.string.label_year_and_mouth), month.substring(0, 4), month.substring(4, 6)),
                        month -> {
                            // A null choice (dialog dismissed) keeps the previously shown month.
                            if (month == null) {
                                return;
                            }
                            getTextView(R.id.txvYearMonths).setText(String.format(TextUtils.getString(R.string.label_year_and_mouth), month.substring(0, 4), month.substring(4, 6)));
                        });
            }
        }));
    }

    /**
     * Returns null when no month is shown or the text does not parse; checkIsHadError turns null
     * into a "select a month" toast.
     */
    @Nullable
    private Calendar getSelectedMonthCalendar() {
        try {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvYearMonths))) {
                return null;
            } else {
                return DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER, getTextView(R.id.txvYearMonths).getText());
            }
        } catch (ParseException e) {
            LogEx.w(TAG, "getSelectedMonthCalendar", e);
            return null;
        }
    }

    /**
     * The button is disabled before the task starts so a second confirmation cannot launch a
     * second save; only a failed save in onPostExecute enables it again.
     */
    private void onSave() {
        if (!getTextView(R.id.btnRight).isEnabled()) {
            LogEx.e(TAG, "居然检测到多次费用发放的动作,命名已经将保存按钮置为不可用了.居然还能触发保存动作!");
            return;
        }
        getTextView(R.id.btnRight).setEnabled(false);
        new SaveAsyncTask(this).execute();
    }

    private void onSaveClick() {
        if (!isFinishing()) {
            // checkIsHadError returns true on a problem, so the confirmation dialog appears only
            // when validation passes.
            if (!checkIsHadError()) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.label_save)
                        .setCancelable(true)
                        .setMessage(TextUtils.getString(R.string.f1039))
                        .setNegativeButton(R.string.answer_no, null)
                        .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialogInterface, int i) {
                                onSave();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Returns true when saving must not proceed. Checks run in order, a missing month first, then
     * an empty photo list, and each shows its own toast. Any unexpected exception is logged, shown
     * in an error box and also blocks saving.
     */
    private boolean checkIsHadError() {
        try {
            if (getSelectedMonthCalendar() == null) {
                ToastEx.showLong(TextUtils.getString(R.string.p1100));
                return true;
            }
            if (mTakedPhotoList.isEmpty()) {
                ToastEx.showLong(TextUtils.getString(R.string.p1054));
                return true;
            }
            return false;
        } catch (Exception ex) {
            LogEx.e(TAG, "checkIsOk", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1108), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
            return true;
        }
    }

    /**
     * Holds the activity weakly so a destroyed activity can be collected while the save runs.
     * doInBackground returns null if the activity is gone, false with mLastExceptionMessage set on
     * failure, and true on success.
     */
    private static class SaveAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<FeePayActivity> mContextRef;
        /**
         * Created in onPreExecute and dismissed in every path of onPostExecute.
         */
        private ProgressDialog mProgressDialog;
        /**
         * The failure cause, read in onPostExecute for the error box's title and message.
         */
        private Exception mLastExceptionMessage;

        public SaveAsyncTask(FeePayActivity context) {
            this.mContextRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            FeePayActivity mContext = mContextRef.get();
            // A null result tells onPostExecute to only dismiss the progress dialog.
            if (mContext == null) {
                LogEx.e(TAG, SaveAsyncTask.class.getSimpleName(), "mContext == null");
                return null;
            }
            try {
                // Converts the selected month to "yyyyMM", e.g. a March 2024 calendar becomes
                // "202403", used both for the repeat check and as MonthID.
                final String onlineMonthId = DateTimeUtils.getFormatedDateTime("yyyyMM", mContext.getSelectedMonthCalendar());
                try {
                    FeePayModel.checkIsRepeat(mContext.requireDataModel().getMs174Id(), onlineMonthId);
                } catch (AsyncGetInterface4.KnownException ex) {
                    LogEx.w(TAG, SaveAsyncTask.class.getSimpleName(), "checkIsRepeat", ex);
                    mLastExceptionMessage = ex;
                    return false;
                }

                // One batch ID ties the header, fee rows, picture rows and images together so the
                // sync services upload them as a unit.
                final String batchID = RandomUtils.getRrandomUUID();

                // The header is saved first because the TS132 and TS133 rows copy its TID as
                // FeePlayApplyID.
                final MS311_FeePlayApplyEntity ms311_FeePlayApplyEntity = onSave_getMS311_FeePlayApplyEntity(mContext, onlineMonthId);
                new MS311_FeePlayApplyEntity.DAO(mContext).save(ms311_FeePlayApplyEntity);
                SyncTaskManager.createUploadData(batchID, "MS311_FeePlayApply", ms311_FeePlayApplyEntity.getTID());

                final List<TS132_FeePlayApplyFeeIDEntity> ts132_FeePlayApplyFeeIDEntityList = onSaveTS132(mContext, ms311_FeePlayApplyEntity);
                new TS132_FeePlayApplyFeeIDEntity.DAO(mContext).save(ts132_FeePlayApplyFeeIDEntityList);
                SyncTaskManager.createUploadData(batchID, "TS132_FeePlayApplyFeeID", "TID", ts132_FeePlayApplyFeeIDEntityList);

                final List<TS133_FeePlayApplyPicEntity> ts133_FeePlayApplyPicEntityList = onSaveTS133(mContext, ms311_FeePlayApplyEntity);
                new TS133_FeePlayApplyPicEntity.DAO(mContext).save(ts133_FeePlayApplyPicEntityList);
                SyncTaskManager.createUploadData(batchID, "TS133_FeePlayApplyPic", "TID", ts133_FeePlayApplyPicEntityList);
                // Registers the image files named in each row's PhotoURL column for upload, in
                // addition to the row data itself.
                SyncTaskManager.createUploadImage(batchID, "PhotoURL", ts133_FeePlayApplyPicEntityList);

                SyncService.startUploadDataService(mContext, "FeePay", batchID);
                // The image upload service is started only when picture rows exist; the data
                // service always runs.
                if(ts133_FeePlayApplyPicEntityList.size() > 0) {
                    SyncService.startUploadImageService(mContext, "FeePayPic", batchID);
                }
                return true;
            }
            catch (Exception ex) {
                LogEx.e(TAG, SaveAsyncTask.class.getSimpleName(), "保存出现未知异常", ex);
                mLastExceptionMessage = ex;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Null means the activity was gone during the background work, so there is nothing to
            // update besides the dialog.
            if (result == null) {
                if (null != mProgressDialog) {
                    mProgressDialog.dismiss();
                }
                return;
            }

            try {
                FeePayActivity mContext = mContextRef.get();
                if (mContext == null) {
                    LogEx.e(TAG, SaveAsyncTask.class.getSimpleName(), "onPostExecute", "mContext == null");
                    return;
                }
                // On success the caller gets RESULT_OK and this screen closes. On failure the save
                // button is enabled again so the user can retry.
                if (result) {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_save_success));
                    mContext.setResult(Activity.RESULT_OK);
                    mContext.finish();
                } else {
                    mContext.getTextView(R.id.btnRight).setEnabled(true);
                    MessageUtils.showErrorMessageBox(mContext,
                            mLastExceptionMessage instanceof AsyncGetInterface4.KnownException ? "无法保存" : "保存出现未知异常",
                            mLastExceptionMessage.getMessage(),
                            false);
                }
            } finally {
                // Dismissal is in finally so the dialog closes even if showing the result throws.
                if (null != mProgressDialog) {
                    mProgressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            FeePayActivity mContext = mContextRef.get();
            if (mContext == null) {
                return;
            }
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(R.string.label_save);
            mProgressDialog.setMessage(TextUtils.getString(R.string.info_work_saving));
            // Not cancelable, so the user cannot dismiss it and interact with the form while rows
            // are being written.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }

        @NonNull
        private MS311_FeePlayApplyEntity onSave_getMS311_FeePlayApplyEntity(FeePayActivity mContext, String onlineMonthId) {
            // Builds the application header with a fresh TID, IsDelete "0", the work record and
            // customer from the model, the current time as apply date, and the logged-in person as
            // applicant. The remark is taken from edtRemark with nulls made non-null. Audit fields
            // start empty with AuditResult "01".
            MS311_FeePlayApplyEntity entity = new MS311_FeePlayApplyEntity();
            entity.setTID(RandomUtils.getRrandomUUID());
            entity.setIsDelete("0");
            entity.setMonthID(onlineMonthId);
            entity.setWorkRecordID(mContext.getDataModel().getWorkRecordID());
            entity.setCustomerID(mContext.getDataModel().getMS174_FeeAgreementEntity().getCustomerID());
            entity.setApplyDate(VSfaInnerClock.getCurrentDateTime4DB());
            entity.setApplyPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            entity.setApplyPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            entity.setApplyRemark(TextUtils.valueOfNoNull(mContext.getTextView(R.id.edtRemark).getText()));
            entity.setAuditPersonID(null);
            entity.setAuditPersonName(null);
            entity.setAuditDate(null);
            entity.setAuditResult("01");
            entity.setAuditRemark(null);
            return entity;
        }

        @NonNull
        private List<TS133_FeePlayApplyPicEntity> onSaveTS133(FeePayActivity mContext, MS311_FeePlayApplyEntity ms311_FeePlayApplyEntity) {
            final List<TS133_FeePlayApplyPicEntity> TS133_FeePlayApplyPicEntityList = new ArrayList<>();
            // Sequence starts at 1 and follows list order, so three photos get "1", "2" and "3".
            int sequence = 1;
            for (PhotoPanelEntity photo : mContext.mTakedPhotoList) {
                final TS133_FeePlayApplyPicEntity entity = new TS133_FeePlayApplyPicEntity();
                entity.setTID(RandomUtils.getRrandomUUID());
                entity.setIsDelete("0");
                entity.setFeePlayApplyID(ms311_FeePlayApplyEntity.getTID());
                entity.setPhotoURL(photo.getOriginalPath4save());
                entity.setSequence("" + sequence);
                TS133_FeePlayApplyPicEntityList.add(entity);
                sequence++;
            }
            return TS133_FeePlayApplyPicEntityList;
        }

        @NonNull
        private List<TS132_FeePlayApplyFeeIDEntity> onSaveTS132(FeePayActivity mContext, MS311_FeePlayApplyEntity ms311_FeePlayApplyEntity) {
            final List<TS132_FeePlayApplyFeeIDEntity> TS132_FeePlayApplyFeeIDEntityList = new ArrayList<>();
            // Always exactly one row, linking the new header's TID to the fee agreement ID from
            // getMs174Id, with product, count and amount left null.
            final TS132_FeePlayApplyFeeIDEntity ts132_FeePlayApplyFeeIDEntity = new TS132_FeePlayApplyFeeIDEntity();
            ts132_FeePlayApplyFeeIDEntity.setTID(RandomUtils.getRrandomUUID());
            ts132_FeePlayApplyFeeIDEntity.setIsDelete("0");
            ts132_FeePlayApplyFeeIDEntity.setFeePlayApplyID(ms311_FeePlayApplyEntity.getTID());
            ts132_FeePlayApplyFeeIDEntity.setFeeAgreementID(mContext.getDataModel().getMs174Id());
            ts132_FeePlayApplyFeeIDEntity.setProductID(null);
            ts132_FeePlayApplyFeeIDEntity.setCount(null);
            ts132_FeePlayApplyFeeIDEntity.setAmount(null);
            TS132_FeePlayApplyFeeIDEntityList.add(ts132_FeePlayApplyFeeIDEntity);
            return TS132_FeePlayApplyFeeIDEntityList;
        }
    }
}
