/*
 * Records a work-proof check-in. On creation it may run face verification, whose watermarked photo
 * is put at the front of the picture grid. Saving builds a clock-out record from location,
 * selected type and customer, form text, the menu rule, the login and the face results. It writes
 * that record and its photos in one transaction, with upload tasks that share one sync task ID,
 * then opens the review screen and closes. The face fields are written by the verification
 * listener and read later when the record is built, so the save relies on verification having
 * reported first when it is required.
 */
package net.fentalio.vsfa.v108v.proof;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v004v.camera.OpenCameraFaceVerifyActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.WatermarkUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v108v.proof.entity.CM14_ClockOutRuleEntity;
import net.fentalio.vsfa.v108v.proof.entity.CM27_ClockOutRangeEntity;
import net.fentalio.vsfa.v108v.proof.entity.MS135_ClockOutRecordEntity;
import net.fentalio.vsfa.v108v.proof.entity.TS51_ClockOutPicEntity;

public class WorkProofInActivity extends BaseWorkProofActivity {
    /**
     * Cache for the rule parsed from the intent JSON; filled on first successful parse.
     */
    private CM14_ClockOutRuleEntity mCM14_ClockOutRuleEntity;
    private String title;

    @Nullable
    private CM14_ClockOutRuleEntity getCM14_ClockOutRuleEntity() {
        if (mCM14_ClockOutRuleEntity == null) {
            mCM14_ClockOutRuleEntity = JsonUtils.fromJson(getIntent().getStringExtra("举证菜单模板Entity对应的JSON"), CM14_ClockOutRuleEntity.class);
        }
        return mCM14_ClockOutRuleEntity;
    }

    @Override
    protected boolean isEnablePickPhoto() {
        // Picking photos is allowed only when a rule exists and its TID is in the list read from
        // the lessee configuration.
        return getCM14_ClockOutRuleEntity() != null && CM01_LesseeCM.getListOnlyFromMainServer("EnablePickPhotoCm14TidList")
                .contains(getCM14_ClockOutRuleEntity().getTID()
                );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is also passed on to the review screen after saving.
        title = getIntent().getStringExtra("TITLE");
        txvTitle.setText(title);
        LogEx.i(getClass().getSimpleName(), title);
        // Runs once the base view is ready, because a successful result inserts into
        // gridViewlistPic and refreshes gridViewAdapter.
        startFaceVerify();
    }

    /**
     * Set only when verification is actually launched; it changes how the context menu treats grid
     * position 0.
     */
    private boolean mFaceVerifyNeed;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Without face verification every item uses the base menu. With it, position 0 holds the
        // face photo inserted by onSuccess, so that item offers only viewing the large picture.
        if (!mFaceVerifyNeed) {
            super.onCreateContextMenu(menu, v, menuInfo);
            return;
        }
        // Stored before branching so the handler for the chosen menu item can read the position.
        selectedMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (selectedMenuInfo.position == 0) {
            menu.add(0, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    protected void saveData() {
        // A record with the current tid would collide, so a fresh ID is drawn here. This must
        // happen before saveData_getProofEntity, which copies tid into the record, and before the
        // photos are linked through ClockOutID.
        if (IsHaveDateBefore("MS135_ClockOutRecord", tid)) {
            LogEx.w(getClass().getSimpleName(), "能走到此那么代表今天没有进行签到，意味着出现了罕见的随机ID重复", tid);
            tid = RandomUtils.getRrandomUUID();
        }
        try {
            final MS135_ClockOutRecordEntity proofInEntity = saveData_getProofEntity();
            // Record rows, photo rows and upload tasks are written together, so a failure in any
            // step leaves none of them behind.
            DBHelper.runInTransaction(db -> {
                // One sync task ID groups the record upload, the photo rows and their image
                // uploads.
                String syncTaskId = RandomUtils.getRrandomUUID();
                new MS135_ClockOutRecordEntity.DAO(WorkProofInActivity.this).saveProofIn(proofInEntity);
                SyncTaskManager.createUploadData(WorkProofInActivity.this, syncTaskId, "MS135_ClockOutRecord", proofInEntity.getTID());

                // 保存图片
                List<TS51_ClockOutPicEntity> proofPicList = new ArrayList<>();
                TS51_ClockOutPicEntity tempPicClockOutPicEntity;
                if (gridViewlistPic != null && !gridViewlistPic.isEmpty()) {
                    for (int i = 0; i < gridViewlistPic.size(); i++) {
                        tempPicClockOutPicEntity = gridViewlistPic.get(i);
                        // Grid entries with an empty photo URL are skipped. Each kept photo gets a
                        // new TID, is linked to the record by ClockOutID and is marked as not
                        // deleted.
                        if (!TextUtils.isEmpty(tempPicClockOutPicEntity.getPhotoURL())) {
                            tempPicClockOutPicEntity.setPhotoURL(tempPicClockOutPicEntity.getPhotoURL());
                            tempPicClockOutPicEntity.setClockOutID(tid);
                            tempPicClockOutPicEntity.setTID(RandomUtils.getRrandomUUID());
                            tempPicClockOutPicEntity.setIsDelete("0");
                            proofPicList.add(tempPicClockOutPicEntity);
                        }
                    }
                    // Photo rows and the image upload service are handled only when at least one
                    // photo was kept; the data upload service below starts either way.
                    if (proofPicList.size() > 0) {
                        new TS51_ClockOutPicEntity.ClockOutPicDao(WorkProofInActivity.this).save(proofPicList);
                        SyncTaskManager.createUploadData(syncTaskId, "TS51_ClockOutPic", "TID", proofPicList);
                        SyncTaskManager.createUploadImage(syncTaskId, "PhotocURL", proofPicList);
                        SyncService.startUploadImageService(WorkProofInActivity.this,
                                "Proof_photo", syncTaskId);
                    }
                }

                SyncService.startUploadDataService(WorkProofInActivity.this, "Proof", syncTaskId);
                return null;
            });
            // Runs only after the transaction returns. The review screen receives the original
            // extras plus the record TID and title, and this screen finishes so Back does not
            // return to a saved form.
            Intent i = new Intent(WorkProofInActivity.this, WorkProofReViewActivity.class);
            i.putExtras(getIntent());
            i.putExtra("ProofTID", proofInEntity.getTID());
            i.putExtra("TITLE", title);
            startActivity(i);
            finish();
        } catch (Exception e) {
            ToastEx.makeTextAndShowLong(e.getMessage());
            LogEx.e(getClass().getSimpleName(), "save", e);
        }
    }

    @NonNull
    protected MS135_ClockOutRecordEntity saveData_getProofEntity() {
        MS135_ClockOutRecordEntity proofInEntity = new MS135_ClockOutRecordEntity();
        proofInEntity.setClockOutDate(VSfaInnerClock.getCurrentDateTime4DB());
        proofInEntity.setClockOutTime(VSfaInnerClock.getCurrentDateTime("HH:mm:ss"));

        if (mCurrentLocation != null) {
            proofInEntity.setLAT(String.valueOf(mCurrentLocation.getLatitude()));
            proofInEntity.setLNG(String.valueOf(mCurrentLocation.getLongitude()));
            proofInEntity.setAccuracy(String.valueOf(mCurrentLocation.getAccuracy()));
            proofInEntity.setLocation(mCurrentLocation.getAddress());
            KeyValueEntity stateRegionIdFromLocation = StateRegionTreeEntityV2.tryGetStateRegionIdFromLocation(mCurrentLocation, null);
            proofInEntity.setStateRegionID(stateRegionIdFromLocation == null ? null : stateRegionIdFromLocation.getKey());
        }

        proofInEntity.setWorkTypeKey(mSelectedType == null ? null : mSelectedType.getKey());
        proofInEntity.setCustomerID(mSelectedCustomer == null ? null : mSelectedCustomer.getKey());
        proofInEntity.setCustomerName(mSelectedCustomer == null ? null : mSelectedCustomer.getValue());

        // Both free-text fields are trimmed, so input of only whitespace is stored as an empty
        // string.
        proofInEntity.setTitleText(String.valueOf(getTextView(R.id.edtTitle).getText()).trim());
        proofInEntity.setRemark(edtMark.getText().toString().trim());

        proofInEntity.setTID(tid);
        proofInEntity.setPhoneModel(Utils.getPhoneModel());

        {
            // Rule type, default validity and rule ID are copied only when the rule JSON parsed.
            CM14_ClockOutRuleEntity cm14_clockOutRuleEntity = getCM14_ClockOutRuleEntity();
            if (cm14_clockOutRuleEntity != null) {
                proofInEntity.setRuleTypeKey(cm14_clockOutRuleEntity.getRuleTypeKey());
                proofInEntity.setIsValid(cm14_clockOutRuleEntity.getDefaultOfIsValid());
                proofInEntity.setClockOutRuleID(cm14_clockOutRuleEntity.getTID());
            }
        }

        proofInEntity.setValue("IsDelete", "0");
        proofInEntity.setValue("PersonID", VSfaConfig.getLastLoginEntity().getPersonID());
        proofInEntity.setValue("PersonName", VSfaConfig.getLastLoginEntity().getPersonName());
        proofInEntity.setValue("AccountID", VSfaConfig.getLastLoginEntity().getAccountID());

        // If verification never ran, the defaults are saved as "0", "0.0" and "0".
        proofInEntity.setFaceValidated(mFaceValidated ? "1" : "0");
        proofInEntity.setFaceValidatedScore(String.valueOf(mFaceValidatedScore));
        proofInEntity.setFaceLiveness(String.valueOf(mFaceValidatedLiveness));

        return proofInEntity;
    }

    /**
     * Written by the verification listener's onSuccess and read by saveData_getProofEntity.
     */
    private boolean mFaceValidated;
    private double mFaceValidatedScore;
    private int mFaceValidatedLiveness;

    /**
     * Only flag values 1 and 2 start verification, and only when the account check for this menu
     * says it is needed. Value 1 is passed both as the mode boolean and as the listener's type, so
     * a failure cancels and closes the screen. With 2, a failure leaves the screen open.
     */
    private void startFaceVerify() {
        int isEnabledFaceVerify = Utils.obj2int(getWorkProofMenuEntity().getIsEnabledFaceVerify());
        if (isEnabledFaceVerify == 1 || isEnabledFaceVerify == 2) {
            if (!CM27_ClockOutRangeEntity.DAO.isCurrentAccountNeedFaceVerify(getWorkProofMenuEntity().getTID())) {
                return;
            }
            mFaceVerifyNeed = true;
            OpenCameraFaceVerifyActivity.start(this, isEnabledFaceVerify == 1, new OpenCameraFaceVerifyActivity.OnActivityResultListener() {
                @Override
                public void onSuccess(boolean isFaceValidated, double score, int liveness, String imagePath) {
                    mFaceValidated = isFaceValidated;
                    mFaceValidatedScore = score;
                    mFaceValidatedLiveness = liveness;

                    // The watermark is applied first. On failure that method has already
                    // relaunched verification, so this attempt adds no photo.
                    startFaceVerify_onFaceVerifySuccess_addWaterMaker(imagePath);
                    if (mFaceWaterMarkFailed) {
                        return;
                    }
                    TS51_ClockOutPicEntity proofInPicEntity = new TS51_ClockOutPicEntity();
                    // Stored relative to the image folder by removing the folder prefix; with
                    // folder "/sd/img/" a path "/sd/img/a.jpg" becomes "a.jpg".
                    proofInPicEntity.setPhotoURL(imagePath.replace(VSfaConfig.getImageSDFolderPath(), ""));
                    proofInPicEntity.setPhotoDateTime(VSfaInnerClock.getCurrentDateTime4DB());
                    // Inserted at index 0, which is the position the context menu treats as the
                    // face photo.
                    gridViewlistPic.add(0, proofInPicEntity);
                    gridViewAdapter.refresh();
                }

                @Override
                public void onIdCardAddedSuccess() {
                    // Once an ID card is registered, verification starts over with the same
                    // checks.
                    startFaceVerify();
                }

                // Anonymous classes cannot take constructor arguments, so the mode is set through
                // setFaceVerifyType before the listener is handed over.
                private int mFaceVerifyType;

                @Override
                public void onFailed() {
                    if (mFaceVerifyType == 1) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }

                public OpenCameraFaceVerifyActivity.OnActivityResultListener setFaceVerifyType(int faceVerifyType) {
                    mFaceVerifyType = faceVerifyType;
                    return this;
                }
            }.setFaceVerifyType(isEnabledFaceVerify));
        }
    }

    private boolean mFaceWaterMarkFailed;

    /**
     * Resets the failure flag, then stamps the location address, or an empty string without a fix,
     * under key "05" with the current clock time. It saves the bitmap, passing the original path
     * as the last argument, and recycles it. An empty returned path or a missing file counts as
     * failure: a toast is shown, the flag is set and verification is relaunched.
     */
    private void startFaceVerify_onFaceVerifySuccess_addWaterMaker(String imagePath) {
        mFaceWaterMarkFailed = false;
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.addWaterMark("05", mCurrentLocation == null ? "" : mCurrentLocation.getAddress());
        Bitmap bitmapNew = WatermarkUtils.addWatermarkWhenNeed(ImageUtils.getBitmap(imagePath), photoPanelArgs, VSfaInnerClock.getCurrentCalendar());
        String newImagePath = ImageUtils.saveBitmapToSd(bitmapNew, VSfaConfig.getImageQuantity(), imagePath);
        ImageUtils.recycleQuietly(bitmapNew);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(newImagePath) || !FileUtils.exists(newImagePath)) {
            LogEx.e(getClass().getName(), "saveBitmapToSd失败！返回的新路径为空！"
                    , "oldImagePath=", imagePath
            );
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1080));
            mFaceWaterMarkFailed = true;
            startFaceVerify();
        }
    }
}
