/*
 * Edits the logged-in user's phone, email, nickname and head image. onCreate loads the account and
 * then the person record, and closes the screen with a toast if either is missing. A picked image
 * is only previewed and held in mFileCropedImage until save. save validates the input, writes the
 * person record in a transaction, and queues the uploads. Leaving through back or the title-bar
 * button asks for confirmation first.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.dbaccess.UploadImageInfoDAO;
import com.sylatia.datasync2.entity.UploadImageInfo;

import java.io.File;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v004v.camera.PickOrTakePhotoHelper;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class UpdateMyDetailInfoActivity extends VSfaBaseActivity {
    /**
     * Loaded in onCreate; save writes the edited fields into this same object before persisting
     * it.
     */
    private MS02_PersonEntity mPersonEntity;
    /**
     * Image picked in this session; it is null until a pick and is used by save only if the file
     * still exists.
     */
    private File mFileCropedImage;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked file is kept and previewed; nothing is written to the database until save.
        PickOrTakePhotoHelper.onActivityResult(mActivity, requestCode, resultCode, data, new Runnable1<File>() {
            @Override
            public void run(File file) {
                mFileCropedImage = file;
                ImageUtils.setImageViewBitmap(getImageView(R.id.im_mydetal_head), mFileCropedImage.getAbsolutePath());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Both the title-bar button and system back come here. "No" has no listener, so only "Yes"
        // leaves the screen.
        MessageUtils.showQuestionMessageBox(this,
                R.string.info_ensure_exit,
                net.fentalio.framework.R.string.label_No, null,
                net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // save finishes without setting a result, so the caller gets
                        // RESULT_CANCELED there and RESULT_FIRST_USER here, which tells a
                        // discarded edit apart from a save.
                        UpdateMyDetailInfoActivity.this.setResult(RESULT_FIRST_USER);
                        UpdateMyDetailInfoActivity.this.finish();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The person is found through the last-login account; each missing record returns right
        // after finish so no views are built from null data.
        MS01_AccountEntity account = new MS01_AccountEntity.Dao(UpdateMyDetailInfoActivity.this).getAccount(VSfaConfig.getLastLoginEntity().getAccountID());
        if (account == null) {
            LogEx.w("账户数据不存在", VSfaConfig.getLastLoginEntity().getAccountID());
            ToastEx.makeTextAndShowLong(net.fentalio.framework.utils.TextUtils.getString(R.string.p1599));
            finish();
            return;
        }
        mPersonEntity = new MS02_PersonEntity.Dao(UpdateMyDetailInfoActivity.this).getPersonEntity(account.getPersonID());
        if (mPersonEntity == null) {
            LogEx.w("员工档案数据不存在", account.getPersonID());
            ToastEx.makeTextAndShowLong(net.fentalio.framework.utils.TextUtils.getString(R.string.p1144));
            finish();
            return;
        }

        setContentView(R.layout.mydetailinfoupdate);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_editorMyinfo); //我的信息
        getButton(R.id.btnRight).setText(R.string.label_save);
        getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        getTextView(R.id.tv_personName).setText(mPersonEntity.getPersonName());
        getTextView(R.id.tv_accountName).setText(account.getAccountName());
        getEditText(R.id.tv_detail_phone).setText(mPersonEntity.getPhone());
        getEditText(R.id.txvNiceName).requestFocus();
        getEditText(R.id.txvNiceName).setText(mPersonEntity.getNiceName());
        ((EditTextEx2)getView(R.id.txvNiceName)).setSpecialSymbolFilter(true);
        getEditText(R.id.txvEmail).setText(mPersonEntity.getEmail());
        getImageView(R.id.im_mydetal_head).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers the freshly picked file as the current image while it exists on disk,
                // otherwise the stored head-image path.
                PickOrTakePhotoHelper.showPickOrTakePhotoOptions(mActivity, mFileCropedImage == null || !mFileCropedImage.exists() ? mPersonEntity.getHeadImage() : mFileCropedImage.getAbsolutePath());
            }
        });
        // The stored relative path is resolved against the image folder. If no bitmap can be set
        // from it, a receiver is registered that retries the same path on each download broadcast,
        // and a download of that image is started.
        final String headImagePath = VSfaConfig.getImageSDFile(mPersonEntity.getHeadImage()).getAbsolutePath();
        if (!ImageUtils.setImageViewBitmap(getImageView(R.id.im_mydetal_head), headImagePath)) {
            SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ImageUtils.setImageViewBitmap(getImageView(R.id.im_mydetal_head), headImagePath);
                }
            });
            SyncServiceDwonCustomerImage.startDownloadImage(this, mPersonEntity.getHeadImage());
        }
    }

    @Override
    protected void onDestroy() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    /**
     * Phone and email may be left empty; only non-empty values must pass their checks, so "" is
     * accepted but "abc" is rejected as an email.
     */
    private void save() {
        String inputTelephone = getEditText(R.id.tv_detail_phone).getText().toString().trim();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(inputTelephone)
                && !CheckUtils.isPhoneNumber(inputTelephone)) {
            ToastEx.makeTextAndShowLong(net.fentalio.framework.utils.TextUtils.getString(R.string.p1551));
            return;
        }

        String inputEmail = getEditText(R.id.txvEmail).getText().toString().trim();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(inputEmail)
                && !CheckUtils.isEmail(inputEmail)) {
            ToastEx.makeTextAndShowLong(net.fentalio.framework.utils.TextUtils.getString(R.string.p1018));
            return;
        }

        try {
            DBHelper.runInTransaction(db -> {
                mPersonEntity.setPhone(inputTelephone);
                mPersonEntity.setEmail(inputEmail);
                mPersonEntity.setNiceName(getEditText(R.id.txvNiceName).getText().toString().trim());
                // One uuid links the image task and the data task for this save.
                String uuid = RandomUtils.getRrandomUUID();
                // A new head image is stored as a path relative to the image folder. An
                // UploadImageInfo row ties it to this MS02_Person TID under the code
                // PersonAccountPhoto before the image upload is queued.
                if (mFileCropedImage != null && mFileCropedImage.exists()) {
                    String imageFolderPath = VSfaConfig.getImageSDFolderPath();
                    mPersonEntity.setHeadImage(mFileCropedImage.getAbsolutePath().replace(imageFolderPath, ""));
                    UploadImageInfo uploadImageInfo = new UploadImageInfo();
                    uploadImageInfo.setId(RandomUtils.getRrandomUUID());
                    uploadImageInfo.setIsDelete("0");
                    uploadImageInfo.setTaskID(uuid);
                    uploadImageInfo.setCode("PersonAccountPhoto");
                    uploadImageInfo.setTableName("MS02_Person");
                    uploadImageInfo.setPhotoID(mPersonEntity.getTID());
                    uploadImageInfo.setPhotoUrl(mPersonEntity.getHeadImage());
                    new UploadImageInfoDAO(VSfaApplication.getInstance()).saveOrUpdate(uploadImageInfo);
                    SyncTaskManager.createUploadImage(uuid, mPersonEntity.getHeadImage());
                    SyncService.startUploadImageService(this, "PersonAccountPhoto", uuid);
                }
                // The data upload is queued on every save, even when no new image was picked.
                new MS02_PersonEntity.Dao(this).save(mPersonEntity);
                SyncTaskManager.createUploadData(uuid, "MS02_Person", mPersonEntity.getTID());
                SyncService.startUploadDataService(this, "PersonAccount", uuid);
                return null;
            });
            // The toast and finish happen only after the transaction returns; on an exception the
            // screen stays open with the user's input.
            ToastEx.makeTextAndShowLong(net.fentalio.framework.utils.TextUtils.getString(R.string.p1086));
            this.finish();
        } catch (Exception ex) {
            ToastEx.makeTextAndShowLong("修改出现未知异常:" + ex.getMessage());
            LogEx.e(getClass().getSimpleName(), "save", ex);
        }
    }

}
