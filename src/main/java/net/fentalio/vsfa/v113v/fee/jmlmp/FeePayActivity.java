/*
 * Records a fee payout against an agreement: the user takes photos, confirms, and one apply
 * header, one product line and one row per photo are saved and queued for upload. initDefaultView
 * wires the back and save buttons and the photo grid. mTakedPhotoList is shared by the grid
 * adapter, the photo panel callback and the save task. onModelReady fills the fee flag and product
 * labels from the model. Saving runs onSaveClick (validation and a confirm dialog), then onSave
 * (disables the save button), then SaveAsyncTask, whose onPostExecute either finishes with
 * RESULT_OK or re-enables the button and shows the error.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import com.sylatia.datasync2.SyncTaskManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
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

@SuppressWarnings("ConstantConditions")
public class FeePayActivity extends VSfaBaseActivity3<FeePayModel> {
    /**
     * Also used by the static SaveAsyncTask, which has no activity reference of its own for
     * logging.
     */
    private static final String TAG = "FeePayActivity";
    /**
     * <p>合同ID(必须)</p>
     */
    public static final String EXTRA_KEY_STR_MS174_ID = "MS174_ID";
    /**
     * <p>拜访记录ID(必须)</p>
     */
    public static final String EXTRA_KEY_STR_WORK_RECORD_ID = "WorkRecodID";
    /**
     * Created in initView_PicList; the photo panel callback checks it for null before refreshing.
     */
    private PhotoPanelAdapter mAdapterPicList;
    /**
     * The adapter shows this list directly, so every add or remove is followed by
     * mAdapterPicList.refresh() to redraw the grid and update the add button.
     */
    @NonNull
    protected final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();

    @Override
    public int getLayoutResId() {
        return R.layout.work_fee_pay_jmlmp;
    }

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
        // The save button opens a confirmation dialog instead of saving at once.
        getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClick();
            }
        }));
        this.initView_PicList();
    }

    private void initView_PicList() {
        ((GridView)getView(R.id.gridView1)).setAdapter(this.mAdapterPicList = new PhotoPanelAdapter(mContext,this.mTakedPhotoList,true));
        ((GridView)getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, PhotoPanelEntity item) {
                // An item with a blank or whitespace-only original path starts a new capture; any
                // other item offers view, delete or retake.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())){
                    FeePayActivity.this.initView_PicList_onTakePhotoClick();
                }else {
                    new AlertDialog.Builder(FeePayActivity.this.mContext).setAdapter(
                            new ArrayAdapter<String>(FeePayActivity.this.mContext,
                                    android.R.layout.simple_list_item_1, Arrays.asList("查看大图", "删除", "重拍")),
                            new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which_negative) {
                                    // The index matches the order of the three menu strings: 0
                                    // view large, 1 delete, 2 retake.
                                    switch (which_negative) {
                                        case 0:
                                            ShowBigPicActivity.showImage(FeePayActivity.this.mContext, FeePayActivity.this.mTakedPhotoList, position,
                                                    new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                                        @Override
                                                        public String getImagePath(PhotoPanelEntity itemEntity) {
                                                            return itemEntity.getOriginalPath();
                                                        }
                                                    });
                                            break;
                                        case 1:
                                            mTakedPhotoList.remove(item);
                                            mAdapterPicList.refresh();
                                            break;
                                        case 2:
                                            // Retake removes the old photo before opening the
                                            // panel, so the remaining count computed there already
                                            // includes the freed slot.
                                            mTakedPhotoList.remove(item);
                                            mAdapterPicList.refresh();
                                            initView_PicList_onTakePhotoClick();
                                            break;
                                    }
                                }
                            }).show();
                }
            }
        });
        // After each adapter change, the add button shows only while fewer photos than the
        // configured maximum are held. For example, with a maximum of 5, holding 5 hides it and
        // deleting one shows it again.
        this.mAdapterPicList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                FeePayActivity.this.mAdapterPicList.setIsNeedShowAddButton(mTakedPhotoList.size() < VSfaConfig.getImageMaxTakeCount());
            }

            @Override
            public void onInvalidated() {
                // Invalidation is handled the same way as a change.
                onChanged();
            }
        });
    }

    /**
     * Opens the photo panel limited to the slots that are still free and appends what it returns
     * to the grid.
     */
    private void initView_PicList_onTakePhotoClick() {
        PhotoPanelArgs args = new PhotoPanelArgs();
        args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        args.PhotoQuantity = VSfaConfig.getImageQuantity();
        // For example, a maximum of 6 with 2 already taken lets the panel take at most 4.
        args.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() - mTakedPhotoList.size();
        args.StartMode = 1;
        // Null means no existing photos are passed in; the panel returns only the new ones.
        args.PhotoList = null;

        // Only the parent folder of this file path is used, as the directory the panel writes
        // photos into.
        File sdcardfile = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("FeePay"));
        args.PhotoSdCardDir = sdcardfile.getParentFile().getAbsolutePath();
        args.mIsNeedAddWaterMark = true;

        PhotoPanelActivity.openPhotoPanel(mActivity, args, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A cancelled panel, missing data or an adapter that was never created leaves the
                // list unchanged.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                if (data == null) {
                    return;
                }
                if (FeePayActivity.this.mAdapterPicList == null) {
                    return;
                }
                PhotoPanelArgs returnArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                // New photos are appended after the existing ones. The refresh triggers the
                // observer, which recomputes the add button.
                if (returnArgs.PhotoList != null && !returnArgs.PhotoList.isEmpty()) {
                    FeePayActivity.this.mTakedPhotoList.addAll(returnArgs.PhotoList);
                    FeePayActivity.this.mAdapterPicList.refresh();
                }
            }
        });
    }

    @Override
    public void onModelReady() {
        if (this.getDataModel() == null) {
            return;
        }
        // Only the labels are filled here; the photo grid starts empty and is filled by the user.
        getTextView(R.id.txvFeeFlag).setText(this.getDataModel().getFeeFlag());
        getTextView(R.id.txvProductName).setText(this.getDataModel().getPayProductInfo());
    }

    /**
     * Order of checks: skip if the activity is closing, require at least one photo, then ask for
     * confirmation before onSave runs.
     */
    private void onSaveClick(){
        if(this.isFinishing()){
            return;
        }
        if(this.checkIsHadError()){
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1039))
                .setNegativeButton(R.string.answer_no,null)
                .setPositiveButton(R.string.answer_yes,new OnNoRepeatDialogClickListener(){
                    @Override
                    public void onClickEx(DialogInterface dialog, int which_negative) {
                        FeePayActivity.this.onSave();
                    }
                })
                .create().show();
    }
    /**
     * The save button's enabled state is the only guard against a second save. It is disabled
     * before the task starts and re-enabled only by onPostExecute on failure.
     */
    private void onSave() {
        //调用save()之后Button已经不能点击了
        if(!getTextView(R.id.btnRight).isEnabled()){
            LogEx.e(TAG,"居然检测到多次费用发放的动作,命名已经将保存按钮置为不可用了.居然还能触发保存动作!");
            return;
        }
        getTextView(R.id.btnRight).setEnabled(false);
        new SaveAsyncTask(FeePayActivity.this).execute();
    }

    /**
     * Holds the activity only through a WeakReference, so a running save does not keep it
     * reachable. doInBackground returns null if the activity is gone, false on error with
     * mLastExceptionMessage set, and true on success.
     */
    private static class SaveAsyncTask extends AsyncTask<Void,Void,Boolean> {
        private final WeakReference<FeePayActivity> mContextRef;
        /**
         * Holds the exception, not a message. onPostExecute uses its type to pick the dialog title
         * and its message as the dialog text.
         */
        private Exception mLastExceptionMessage;
        private ProgressDialog mProgressDialog;
        public SaveAsyncTask(FeePayActivity context){
            this.mContextRef = new WeakReference<>(context);
        }
        @Override
        protected Boolean doInBackground(Void... voids) {
            FeePayActivity activity = mContextRef.get();
            if(activity == null){
                LogEx.e(TAG,SaveAsyncTask.class.getSimpleName(),"mContext == null");
                // A null result makes onPostExecute only dismiss the progress dialog, leaving the
                // button disabled.
                return null;
            }
            try {
                try {
                    // Duplicate check on the agreement ID. A KnownException stops the save before
                    // anything is written and is shown under the known-error title.
                    FeePayModel.checkIsRepeat(activity.getDataModel().getMs174Id());
                }catch (AsyncGetInterface4.KnownException exception){
                    LogEx.w(TAG,SaveAsyncTask.class.getSimpleName(),"checkIsRepeat", exception);
                    mLastExceptionMessage = exception;
                    return false;
                }

                // One group ID ties together every upload task created in this save, so the
                // services started below process them as a batch.
                String groupID = RandomUtils.getRrandomUUID();

                // The rows and their upload tasks are written in one transaction, so a failure
                // part way leaves neither the header nor its lines behind.
                List<TS133_FeePlayApplyPicEntity> TS133EntityList = DBHelper.runInTransaction(params -> {
                    // The header is built and saved first, because the line and photo rows below
                    // take its TID as their FeePlayApplyID.
                    MS311_FeePlayApplyEntity MS311Entity = this.onSave_getMS311_FeePlayApplyEntity(activity);
                    new MS311_FeePlayApplyEntity.DAO(activity).save(MS311Entity);
                    SyncTaskManager.createUploadData(groupID,"MS311_FeePlayApply",MS311Entity.getTID());

                    List<TS132_FeePlayApplyFeeIDEntity> TS132EntityList = this.onSaveTS132(activity, MS311Entity);
                    new TS132_FeePlayApplyFeeIDEntity.DAO(activity).save(TS132EntityList);
                    // For list overloads, the "TID" argument names the key column the upload tasks
                    // use.
                    SyncTaskManager.createUploadData(groupID,"TS132_FeePlayApplyFeeID", "TID", TS132EntityList);

                    List<TS133_FeePlayApplyPicEntity> TS133Entities = this.onSaveTS133(activity, MS311Entity);
                    new TS133_FeePlayApplyPicEntity.DAO(activity).save(TS133Entities);
                    SyncTaskManager.createUploadData(groupID,"TS133_FeePlayApplyPic","TID", TS133Entities);
                    // Image upload tasks for the same rows read the file path from their PhotoURL
                    // field.
                    SyncTaskManager.createUploadImage(groupID,"PhotoURL",TS133Entities);
                    return TS133Entities;
                });

                // The services are started only after the transaction block has returned, so a
                // failed write never starts them.
                SyncService.startUploadDataService(activity,"FeePay",groupID);
                // The image service is started only when at least one picture row was written.
                if(TS133EntityList.size()>0){
                    SyncService.startUploadImageService(activity,"FeePayPic",groupID);
                }
            } catch (Exception ex) {
                // Any other failure, including a failure inside the transaction, returns false
                // with the exception kept for the error dialog.
                LogEx.e(TAG,SaveAsyncTask.class.getSimpleName(),"保存出现未知异常",ex);
                mLastExceptionMessage = ex;
                return false;
            }
            return true;
        }

        @NonNull
        private MS311_FeePlayApplyEntity onSave_getMS311_FeePlayApplyEntity(FeePayActivity activity) {
            MS311_FeePlayApplyEntity MS311Record = new MS311_FeePlayApplyEntity();
            MS311Record.setTID(RandomUtils.getRrandomUUID());
            MS311Record.setIsDelete("0");
            MS311Record.setMonthID(VSfaInnerClock.getCurrentDateTime("yyyyMM"));
            MS311Record.setWorkRecordID(activity.getDataModel().getWorkRecordID());
            MS311Record.setCustomerID(activity.getDataModel().getMS174_FeeAgreementEntity().getCustomerID());
            MS311Record.setApplyDate(VSfaInnerClock.getCurrentDateTime4DB());
            MS311Record.setApplyPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            MS311Record.setApplyPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            MS311Record.setApplyRemark(TextUtils.valueOfNoNull(activity.getTextView(R.id.edtRemark).getText()));
            MS311Record.setAuditPersonID(null);
            MS311Record.setAuditPersonName(null);
            MS311Record.setAuditDate(null);
            MS311Record.setAuditResult("01");
            MS311Record.setAuditRemark(null);
            return MS311Record;
        }

        @NonNull
        private List<TS132_FeePlayApplyFeeIDEntity> onSaveTS132(FeePayActivity activity, MS311_FeePlayApplyEntity MS311Record) {
            TS132_FeePlayApplyFeeIDEntity TS132Record = new TS132_FeePlayApplyFeeIDEntity();
            TS132Record.setTID(RandomUtils.getRrandomUUID());
            TS132Record.setIsDelete("0");
            TS132Record.setFeePlayApplyID(MS311Record.getTID());
            TS132Record.setFeeAgreementID(activity.getDataModel().getMs174Id());
            TS132Record.setProductID(activity.getDataModel().getPayProductID());
            TS132Record.setCount(activity.getDataModel().getPayProductCount());
            return Collections.singletonList(TS132Record);
        }

        @NonNull
        private List<TS133_FeePlayApplyPicEntity> onSaveTS133(FeePayActivity activity, MS311_FeePlayApplyEntity MS311Record) {
            List<TS133_FeePlayApplyPicEntity> TS133EntityList = new ArrayList<>();
            String SdCardTempPath = VSfaConfig.getImageSDFolderPath();
            int count = 1;
            for (PhotoPanelEntity takedPhotoItem : activity.mTakedPhotoList) {
                TS133_FeePlayApplyPicEntity TS133Record = new TS133_FeePlayApplyPicEntity();
                TS133Record.setTID(RandomUtils.getRrandomUUID());
                TS133Record.setIsDelete("0");
                TS133Record.setFeePlayApplyID(MS311Record.getTID());
                TS133Record.setPhotoURL(takedPhotoItem.getOriginalPath4save());
                // Post-increment numbers the rows as strings from 1, so three photos get "1", "2"
                // and "3".
                TS133Record.setSequence(""+count++);
                TS133EntityList.add(TS133Record);
            }
            return TS133EntityList;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if(aBoolean == null){
                if(mProgressDialog!=null){
                    mProgressDialog.dismiss();
                }
                return;
            }
            try {
                FeePayActivity activity = mContextRef.get();
                if(activity == null){
                    LogEx.e(TAG,SaveAsyncTask.class.getSimpleName(),"onPostExecute","mContext == null");
                    return;
                }

                // Success shows a toast and returns RESULT_OK to the caller before closing.
                if(aBoolean){
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_save_success));
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else{
                    // Failure re-enables save so the user can retry. The title distinguishes a
                    // KnownException from any other exception.
                    activity.getTextView(R.id.btnRight).setEnabled(true);
                    MessageUtils.showErrorMessageBox(activity,
                            mLastExceptionMessage instanceof AsyncGetInterface4.KnownException ? "无法保存" : "保存出现未知异常", mLastExceptionMessage.getMessage(),
                            false);
                }
            }finally {
                // The finally block dismisses the progress dialog on every path, including when
                // the activity is gone.
                if(mProgressDialog!=null){
                    mProgressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            FeePayActivity activity = mContextRef.get();
            if(activity == null){
                return ;
            }
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setTitle(R.string.label_save);
            mProgressDialog.setMessage(TextUtils.getString(R.string.info_work_saving));
            // Not cancelable, so the user cannot leave the dialog while rows are being written.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }
    }

    /**
     * Returns true to block saving. The only rule is that at least one photo must be taken,
     * reported by a toast.
     */
    private boolean checkIsHadError() {
        try {
            if(this.mTakedPhotoList.isEmpty()){
               ToastEx.showLong(TextUtils.getString(R.string.p1054));
                return true;
            }
            return false;
        }catch (Exception ex){
            // An unexpected exception also blocks the save and is shown in an error box.
            LogEx.e(TAG,"checkIsOk",ex);
            MessageUtils.showErrorMessageBox(this,
                    TextUtils.getString(R.string.h1108) ,
                    TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
            return true;
        }
    }
}
