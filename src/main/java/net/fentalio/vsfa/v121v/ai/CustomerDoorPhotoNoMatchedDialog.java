/*
 * Shows a dialog when the door photo taken on a visit does not match the customer's stored door
 * photo, with the new and old images side by side. The user either retakes the photo, forces the
 * visit to continue, or applies to change the door photo. Each choice dismisses the dialog and
 * reports back through CustomerDoorPhotosCompareFromVisitActions. The change path writes an audit
 * application in the background. When picture audit is disabled and the user may edit the
 * customer, it also replaces the stored door photo at once and queues the changes for sync.
 */
package net.fentalio.vsfa.v121v.ai;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.MS430_CustomerPicAuditApplyEntity;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;

public class CustomerDoorPhotoNoMatchedDialog extends BaseDialog {
    private final String mCustomerID;
    private final String mVisitRecordId;
    private final String mOldImagePath4Save;
    private final String mNewImagePath4Save;
    private final boolean mIsDoorPhotoNoMatchedForceEnableContinue;
    private final CustomerDoorPhotosCompareFromVisitActions mActions;
    private final String mJson;

    public CustomerDoorPhotoNoMatchedDialog(Context context, String customerID, String visitRecordId, String oldImagePath4Save, String newImagePath4Save, boolean isDoorPhotoNoMatchedForceEnableContinue, String json, CustomerDoorPhotosCompareFromVisitActions actions) {
        super(context);
        mCustomerID = customerID;
        mVisitRecordId = visitRecordId;
        mOldImagePath4Save = oldImagePath4Save;
        mNewImagePath4Save = newImagePath4Save;
        mIsDoorPhotoNoMatchedForceEnableContinue = isDoorPhotoNoMatchedForceEnableContinue;
        mActions = actions;
        mJson = json;

        // The dialog cannot be cancelled by back press or outside touch, so it only closes through
        // one of its buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Editing is allowed only when the current role has customer-edit permission and the
        // customer is below the current user. The flag controls the change button and the direct
        // photo replacement.
        isCanEdit = MenuPermissionConfig.isCurrentRoleHadCustomerEditPermission()
                && CustomerEntity.CustomerDao.isBelowCurrentUser(customerID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_door_photo_no_matched_dialog);
        ImageUtils.setImageViewBitmap(getImageView(R.id.imgCustomerPhone), VSfaConfig.getImageSDFile(mNewImagePath4Save).getAbsolutePath());
        getImageView(R.id.imgCustomerPhone).setVisibility(View.VISIBLE);
        getImageView(R.id.imgCustomerPhone).setOnClickListener(new OnNoRepeatClickListener(v -> ShowBigPicActivity.showImage(mContext, mNewImagePath4Save)));
        ImageUtils.setImageViewBitmap(getImageView(R.id.imageView), VSfaConfig.getImageSDFile(mOldImagePath4Save).getAbsolutePath());
        getImageView(R.id.imageView).setVisibility(View.VISIBLE);
        getImageView(R.id.imageView).setOnClickListener(new OnNoRepeatClickListener(v -> ShowBigPicActivity.showImage(mContext, mOldImagePath4Save)));

        getView(R.id.btnRetry).setOnClickListener(new OnNoRepeatClickListener(view -> {
            dismiss();
            mActions.reTakeDoorPhoto();
        }));
        // In force-continue mode the change button becomes a continue button, and its visibility
        // does not depend on isCanEdit.
        if (mIsDoorPhotoNoMatchedForceEnableContinue) {
            getTextView(R.id.txvTips).setText(TextUtils.getString(R.string.z2003));
            getTextView(R.id.btnChange).setText(TextUtils.getString(R.string.b1019));
            getView(R.id.btnChange).setOnClickListener(new OnNoRepeatClickListener(view -> {
                dismiss();
                mActions.onCompareDoorPhotoHadErrorAndForceContinue("允许用户正常进店拜访");
            }));
        } else {
            getView(R.id.btnChange).setOnClickListener(new OnNoRepeatClickListener(view -> {
                dismiss();
                onChangeClick();
            }));
            // With picture audit disabled, the button and tip text say the photo will be changed
            // directly, since onChangeClick skips the audit step for editable customers.
            if (CM01_LesseeCM.isDisableCustomerPicAudit()) {
                getTextView(R.id.btnChange).setText(TextUtils.getString(R.string.z2107));
                getTextView(R.id.txvTips).setText(TextUtils.getString(R.string.z2002));
            }
            getView(R.id.btnChange).setVisibility(isCanEdit ? View.VISIBLE : View.GONE);
            getView(R.id.txvTips).setVisibility(isCanEdit ? View.VISIBLE : View.GONE);
        }
    }

    private final boolean isCanEdit;

    private void onChangeClick() {
        ParallelAsyncTask4CpuWithDialog initTask = new ParallelAsyncTask4CpuWithDialog(mContext, TextUtils.getString(R.string.h1302)) {
            @Override
            protected Boolean doInBackground_ProcessIt() {
                try {
                    // The audit application is always saved, even when the photo is also replaced
                    // directly below.
                    MS430_CustomerPicAuditApplyEntity.DAO.save4visit(mCustomerID, mVisitRecordId, mOldImagePath4Save, mNewImagePath4Save, "使用AI校验门头照不匹配");
                    if (CM01_LesseeCM.isDisableCustomerPicAudit() && isCanEdit) {
                        String visitRecordID = mVisitRecordId;
                        DBHelper.execSQLByArgs("update MS07_Customer set CustormerImage=?2 where TID=?1", new Object[]{mCustomerID, mNewImagePath4Save});
                        // The current active primary picture is the non-deleted row with Sequence
                        // 1. It is soft-deleted before the new row is saved, so this query never
                        // returns the new picture.
                        String customerPicID = DBHelper.getStringByArgs("select TID from TS25_CustomerPic where IsDelete=0 AND Sequence=1 AND CustomerID=?1", new String[]{mCustomerID});
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customerPicID)) {
                            DBHelper.execSQLByArgs("update TS25_CustomerPic set IsDelete=1 where TID=?1", new Object[]{customerPicID});
                            // The soft-deleted row is queued for upload so the server also learns
                            // of the deletion.
                            SyncTaskManager.createUploadData(visitRecordID, "TS25_CustomerPic", customerPicID);
                        }


                        TS25_CustomerPicEntity customerPicEntity = new TS25_CustomerPicEntity();
                        customerPicEntity.setTID(RandomUtils.getRrandomUUID());
                        customerPicEntity.setIsDelete("0");
                        customerPicEntity.setCustomerID(mCustomerID);
                        customerPicEntity.setPhotoURL(mNewImagePath4Save);
                        customerPicEntity.setSequence("1");
                        new TS25_CustomerPicEntity.CustomerPicEntityDao(mContext).save(customerPicEntity);

                        // Sync is queued under the visit record ID for three things: the image
                        // file, the updated customer row and the new picture row.
                        SyncTaskManager.createUploadImage(visitRecordID, mNewImagePath4Save);
                        SyncTaskManager.createUploadData(visitRecordID, "MS07_Customer", mCustomerID);
                        SyncTaskManager.createUploadData(visitRecordID, "TS25_CustomerPic", customerPicEntity.getTID());
                    }
                    // The callback is posted through publishProgress rather than called from the
                    // background thread. It reports action "04" and includes the comparison JSON
                    // in the description.
                    publishProgress(() -> mActions.onCompareDoorPhotoAllIsOk("04", "AI校验门头照不匹配,用户申请变更门头:" + mJson));
                } catch (Exception ex) {
                    LogEx.e("提交门头照修改申请异常", "mCustomerID=", mCustomerID, "mNewImagePath4Save=", mNewImagePath4Save, ex);
                }
                return null;
            }
        };
        initTask.execute();
    }
}
