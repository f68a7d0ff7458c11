/*
 * Records a check-in for the start of the working day, and the thresholds that decide its status
 * all come from attendanceSetEntity. When the right button is pressed, initAttendenceConfig builds
 * three times on today's date, once per activity instance: the earliest allowed time, the late
 * time and the late-absence time. onButtonRightClickNow then validates, builds a SignInEntity and
 * calls getStatus for its status. In one DBHelper.runInTransaction block it saves the photos and
 * the attendance row, queues them for upload and starts the upload services. Finally it opens
 * SignInReViewActivity for the new TID.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Intent;
import android.os.Bundle;

import com.sylatia.datasync2.SyncTaskManager;

import java.text.ParseException;
import java.util.Calendar;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncService;

/**
 * 签到界面
 */
public class SignInActivity extends BaseSignActivity {

    /**
     * Earliest moment a check-in is accepted: the configured sign-in time minus
     * MaxStartSignInDifftime minutes.
     */
    private Calendar MaxSignInCalender;
    private Calendar lateCalender;
    private Calendar lateAbsenceCalender;//迟到缺勤


    /**
     * Compares the clock with the cached thresholds, so initAttendenceConfig must have run first.
     * With sign-in 09:00, late 10 and late-absence 30, the results are 09:05 → "05", 09:20 → "01"
     * and 09:31 → "03".
     */
    private String getStatus() {
        Calendar now = VSfaInnerClock.getCurrentCalendar();
        if (now.after(this.lateAbsenceCalender)) { //迟到缺勤
            return "03";
        }
        if(now.after(this.lateCalender)) { //迟到
            return "01";
        }
        return "05";//正常
    }

    /**
     * 加载初始化配置
     *
     * @throws ParseException
     */
    private void initAttendenceConfig() throws ParseException {
        // The thresholds are built only while one of them is still null, so they keep the date of
        // the first press for the life of this activity.
        if (lateAbsenceCalender == null || lateCalender == null || MaxSignInCalender == null) {
            Calendar startSignInCalender = VSfaInnerClock.getCurrentCalendar();
            Calendar now = DateTimeUtils.parseAsCalendar("HH:mm", attendanceSetEntity.getSignInTime());
            // The time parsed from "HH:mm" carries no real date, so the current year, month and
            // day are copied in to place every threshold on today.
            now.set(startSignInCalender.get(Calendar.YEAR), startSignInCalender.get(Calendar.MONTH), startSignInCalender.get(Calendar.DAY_OF_MONTH));
            //迟到结束值
            int lateAbsenteeismTime = Utils.obj2int(attendanceSetEntity.getLateAbsenteeismDifftime(), -1);
            this.lateAbsenceCalender = (Calendar) now.clone();
            this.lateAbsenceCalender.add(Calendar.MINUTE, lateAbsenteeismTime);

            //迟到值
            int lateTime = Utils.obj2int(attendanceSetEntity.getLateDifftime(), -1);
            this.lateCalender = (Calendar) now.clone();
            this.lateCalender.add(Calendar.MINUTE,lateTime);

            //最早签到开始时间
            int maxSignInTime = Utils.obj2int(attendanceSetEntity.getMaxStartSignInDifftime(), -1);
            this.MaxSignInCalender = (Calendar) now.clone();
            // The offset is subtracted, so with sign-in 09:00 and 60 minutes the earliest check-in
            // is 08:00.
            this.MaxSignInCalender.add(Calendar.MINUTE, -maxSignInTime);
        }
    }

    @Override
    protected void onButtonRightClickNow() {
        //如果最后一张照片为空，说明是默认添加的，就删除
        if (this.mPhotoList.size() > 0 && TextUtils.isEmptyOrOnlyWhiteSpace(this.mPhotoList.get(mPhotoList.size() - 1).getPhotocURL())) {
            this.mPhotoList.remove(this.mPhotoList.size() - 1);
        }
        // The tid must not already exist in MS16_Attendance, because reusing it would tie this
        // record and its photos to an existing row. If it exists, a new UUID replaces it.
        if (IsHaveDateBefore("MS16_Attendance", tid)) {
            LogEx.w(this.getClass().getSimpleName(), "能走到此那么代表今天没有进行签到，意味着出现了罕见的随机ID重复", tid);
            tid = RandomUtils.getRrandomUUID();
        }
        try {
            // An unparsable configured sign-in time aborts the save with a toast, and nothing is
            // written.
            initAttendenceConfig();
        } catch (ParseException e) {
            LogEx.e(SignInActivity.class.getSimpleName(), e);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_AttendanceConfigurationError));
            return;
        }
        // Check-ins before the earliest allowed time are refused, and the toast shows that time as
        // HH:mm.
        if (VSfaInnerClock.getCurrentCalendar().before(MaxSignInCalender)) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1615) + DateTimeUtils.getFormatedDateTime("HH:mm", this.MaxSignInCalender));
            return;
        }
        // On a type mismatch only changeAdapterData runs, and nothing is saved.
        if (!isMatchAttendanceType()) {
            changeAdapterData();
            return;
        }
        try {
            final SignInEntity entity = new SignInEntity();
            entity.setTID(tid);
            entity.setAttendanceType("0");
            // AttendanceType "0" marks this as a sign-in. The timestamp comes from the app's inner
            // clock, not from the device time directly.
            entity.setAttendanceDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            entity.setStatusKey(getStatus());
            entity.setLNG(String.valueOf(lonitude));
            entity.setLAT(String.valueOf(latitude));
            entity.setLocation(adress);
            entity.setRemark(edtMark.getText().toString().trim());

            DBHelper.runInTransaction((db)-> {
                // Each photo is stored with the image-folder prefix removed from its path, so the
                // same shortened path is what gets queued for image upload.
                if (mPhotoList != null && !mPhotoList.isEmpty()) {
                    SignInPhotoEntity.Dao photoDao = new SignInPhotoEntity.Dao(SignInActivity.this);
                    String path = VSfaConfig.getImageSDFolderPath();
                    for (SignInPhotoEntity signInPhotoEntity : mPhotoList) {
                        signInPhotoEntity.setPhotocURL(signInPhotoEntity.getPhotocURL().replace(path, ""));
                        signInPhotoEntity.setFKID(tid);
                        signInPhotoEntity.setFKTableKey("01");
                        signInPhotoEntity.setPhotoType("SignIn");
                        photoDao.saveSignInPhoto(signInPhotoEntity);
                        // getTID is read after saveSignInPhoto, which has just assigned a new
                        // UUID, so the queued row key matches the saved photo row.
                        SyncTaskManager.createUploadData(tid, "TS05_BLLPic", signInPhotoEntity.getTID());
                        SyncTaskManager.createUploadImage(tid, signInPhotoEntity.getPhotocURL());
                    }
                }
                // The attendance row is saved after its photos, and both the row and its upload
                // task use tid as their key.
                new SignInEntity.Dao(SignInActivity.this).saveSignIn(entity);
                SyncTaskManager.createUploadData(tid, "MS16_Attendance", entity.getTID());

                SyncService.startUploadDataService(SignInActivity.this, "Attendance_SignIn", tid);
                SyncService.startUploadImageService(SignInActivity.this, "Attendance_SignIn_photo", tid);
                return null;
            });
            // The review screen is opened with its right button hidden, and this activity finishes
            // so the user cannot go back and sign in twice.
            Intent intent = new Intent(SignInActivity.this, SignInReViewActivity.class);
            intent.putExtra("TID", entity.getTID());
            intent.putExtra(SignInReViewActivity.INTENT_EXTRA_KEY_IS_SHOW_OR_HIDE_RIGHT_BUTTON, false);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            // Any failure while building or saving is shown as the exception message and logged,
            // and the activity stays open.
            ToastEx.makeTextAndShowLong(e.getMessage());
            LogEx.e(SignInActivity.this.getClass().getSimpleName(), "save", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txvTitle.setText(R.string.title_attendanceSignIn);
        btnRight.setText(R.string.label_SignIn);
    }
}
