/*
 * Records an arrival sign-in when the right button is pressed. It works on state inherited from
 * BaseSignActivity: tid, the location fields, the photo list and the remark box. After two checks,
 * it saves the photos, the MS45_VacationSign record and their upload tasks in one transaction,
 * starts the upload services, and replaces itself with the review screen. On any exception it
 * shows the message and logs it, and the user stays on this screen.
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

/**
 * 到岗签到
 */

public class ArrivedSignInActivity extends BaseSignActivity {

    /**
     * Takes the TID of the first row from the getDepartTID query, or "" when there is none. The
     * result is stored as the new record's SignInID.
     */
    private String getDepartTID() {
        List<ArrivedSignInOutEntity> entityList = new ArrivedSignInOutEntity.Dao(this).getDepartTID();
        return entityList == null || entityList.isEmpty() ? "" : entityList.get(0).getTID();
    }

    @Override
    public void onButtonRightClickNow() {
        // A trailing photo entry with a blank URL is removed so it is never saved or queued for
        // upload.
        if (mPhotoList.size() > 0 && TextUtils.isEmptyOrOnlyWhiteSpace(mPhotoList.get(mPhotoList.size() - 1).getPhotocURL())) {
            mPhotoList.remove(mPhotoList.size() - 1);
        }

        // When the attendance type does not match, the adapter is refreshed and nothing is saved.
        if (isMatchAttendanceType() == false) {
            changeAdapterData();
            return;
        }

        // Stops silently when IsHaveDateBefore reports true for MS17_VacationRecord and this tid.
        boolean isbefore = IsHaveDateBefore("MS17_VacationRecord", tid);
        if (isbefore) return;

        try {
            final ArrivedSignInOutEntity entity = new ArrivedSignInOutEntity();
            entity.setTID(tid);
            entity.setAttendanceType("1");
            entity.setAttendanceDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            entity.setLocation(adress);
            entity.setLNG(String.valueOf(lonitude));
            entity.setLAT(String.valueOf(latitude));
            entity.setAccuracy("");
            entity.setSignInID(getDepartTID());
            entity.setRemark(edtMark.getText().toString().trim());

            // 照片、签到记录及上传任务在同一事务内保存
            DBHelper.runInTransaction(database ->{
                if (mPhotoList != null && !mPhotoList.isEmpty()) {
                    final SignInPhotoEntity.Dao dao = new SignInPhotoEntity.Dao(ArrivedSignInActivity.this);
                    String IMAGE_SD_FOLDER_PATH = VSfaConfig.getImageSDFolderPath();
                    for (SignInPhotoEntity photo : mPhotoList) {
                        // Removes the SD image folder prefix so both the stored path and the image
                        // upload task use the relative path.
                        photo.setPhotocURL(photo.getPhotocURL().replace(IMAGE_SD_FOLDER_PATH, ""));
                        // FKID and FKTableKey link each photo to this sign-in's tid.
                        photo.setFKID(tid);
                        photo.setFKTableKey("02");
                        photo.setPhotoType("ArrivedSignIn");
                        dao.saveSignInPhoto(photo);
                        SyncTaskManager.createUploadData(tid, "TS05_BLLPic", photo.getTID());
                        SyncTaskManager.createUploadImage(tid, photo.getPhotocURL());
                    }
                }
                // Inside the lambda, `this` is the activity, so the Dao gets the same context as
                // the photo Dao.
                new ArrivedSignInOutEntity.Dao(this).saveArrivedSign(entity);

                SyncTaskManager.createUploadData(tid, "MS45_VacationSign", entity.getTID());
                SyncService.startUploadDataService(ArrivedSignInActivity.this, "Attendance_Vacation", tid);
                SyncService.startUploadImageService(ArrivedSignInActivity.this, "Attendance_Vacation_photo", tid);
                return null;
            });

            // Runs only after runInTransaction returns; a thrown exception skips navigation and
            // reaches the catch below.
            Intent intent = new Intent(this, ArrivedSignReviewActivity.class);
            intent.putExtra("TID", entity.getTID());
            startActivity(intent);
            finish();
        } catch (Exception ex) {
            ToastEx.makeTextAndShowLong(ex.getMessage());
            LogEx.e(getClass().getSimpleName(), "save", ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txvTitle.setText(R.string.title_arrivedSignIn);
        btnRight.setText(R.string.title_attendanceSignIn);
    }
}
