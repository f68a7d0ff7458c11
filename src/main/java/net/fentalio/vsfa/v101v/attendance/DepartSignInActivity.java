/*
 * Records a departure sign-in when the right-hand button is pressed, using the photo list,
 * location, remark box and record ID inherited from BaseSignActivity. It first drops a trailing
 * photo slot with a blank URL. It then stops early if the attendance type check fails or if
 * IsHaveDateBefore matches. Otherwise it saves the photos and the attendance row inside one
 * database transaction and queues their uploads there too. Only after the transaction returns does
 * it open the review screen for the new record and close itself. Any exception is shown as a long
 * toast and logged, and the screen stays open.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Intent;
import android.os.Bundle;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncService;

public class DepartSignInActivity extends BaseSignActivity {

    @Override
    public void onButtonRightClickNow() {
        // The size check keeps get(size - 1) from throwing when no photo has been added. Only the
        // final entry is inspected, so a blank entry earlier in the list would still be saved.
        if (mPhotoList.size() > 0) {
            // 如果列表里最后一张图片的路径为空，则将其移除
            if (TextUtils.isEmptyOrOnlyWhiteSpace(mPhotoList.get(mPhotoList.size() - 1).getPhotocURL())) {
                mPhotoList.remove(mPhotoList.size() - 1);
            }
        }

        // When the type check fails, the adapter data is refreshed and nothing is saved or
        // uploaded.
        if (!isMatchAttendanceType()) {
            changeAdapterData();
            return;
        }

        // Returns before anything is written when IsHaveDateBefore returns true for the
        // MS17_VacationRecord table and this tid.
        if (IsHaveDateBefore("MS17_VacationRecord", tid)) return;
        try {
            // The entity is filled outside the transaction. It is final so the lambda below can
            // capture it.
            final ArrivedSignInOutEntity mEntity = new ArrivedSignInOutEntity();
            mEntity.setTID(tid);
            mEntity.setAttendanceType("0");    //离岗打卡为0
            // The timestamp comes from VSfaInnerClock rather than from the device clock directly.
            mEntity.setAttendanceDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            mEntity.setLocation(adress);
            // Longitude and latitude are stored as text, so the doubles go through String.valueOf.
            // Accuracy is stored as an empty string.
            mEntity.setLNG(String.valueOf(lonitude));
            mEntity.setLAT(String.valueOf(latitude));
            mEntity.setAccuracy("");
            mEntity.setRemark(edtMark.getText().toString().trim());

            //事务处理
            DBHelper.runInTransaction((db) -> {
                //保存打卡图片
                if ((mPhotoList != null) && !mPhotoList.isEmpty()) {
                    SignInPhotoEntity.Dao mDao = new SignInPhotoEntity.Dao(this);
                    String mImageFolder = VSfaConfig.getImageSDFolderPath();

                    // Each photo's path has every occurrence of the image folder path removed, so
                    // the stored path is relative. For example, a folder of /img/ turns /img/a.jpg
                    // into a.jpg. Each photo is linked to tid with table key 02 and type
                    // DepartSignIn, saved, and queued for both a data upload and an image upload.
                    for (SignInPhotoEntity signInPhotoEntity : mPhotoList) {
                        signInPhotoEntity.setPhotocURL(signInPhotoEntity.getPhotocURL().replace(mImageFolder, ""));
                        signInPhotoEntity.setFKID(tid);
                        signInPhotoEntity.setFKTableKey("02");
                        signInPhotoEntity.setPhotoType("DepartSignIn");
                        mDao.saveSignInPhoto(signInPhotoEntity);
                        // 上传图片
                        SyncTaskManager.createUploadData(tid, "TS05_BLLPic", signInPhotoEntity.getTID());
                        // The image upload is given the relative path set a few lines above, not
                        // the original absolute path.
                        SyncTaskManager.createUploadImage(tid, signInPhotoEntity.getPhotocURL());
                    }
                }

                // The attendance row is saved after its photos but in the same transaction. A
                // failure in either one lets the exception reach the catch below.
                ArrivedSignInOutEntity.Dao mDao = new ArrivedSignInOutEntity.Dao(this);
                mDao.saveArrivedSign(mEntity);

                // 还需要创建同步任务
                SyncTaskManager.createUploadData(tid, "MS45_VacationSign", mEntity.getTID());
                // The upload services are started from inside the transaction callback, once their
                // tasks have been queued.
                SyncService.startUploadDataService(this, "Attendance_Vacation", tid);
                SyncService.startUploadImageService(this, "Attendance_Vacation_photo", tid);
                // The callback's return value is not used here, so null is returned.
                return null;
            });

            // Navigation runs only when runInTransaction returns without throwing. The review
            // screen receives the new record's TID.
            Intent intent = new Intent(this, DepartSignInReviewActivity.class);
            intent.putExtra("TID", mEntity.getTID());
            startActivity(intent);
            finish();
        } catch (Exception e1) {
            ToastEx.makeTextAndShowLong(e1.getMessage());
            LogEx.e(getClass().getSimpleName(), "save", e1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs the base setup before the inherited title and right button are relabelled for
        // departure sign-in.
        super.onCreate(savedInstanceState);
        txvTitle.setText(R.string.title_departSignIn);
        btnRight.setText(R.string.label_SignIn);
    }
}
