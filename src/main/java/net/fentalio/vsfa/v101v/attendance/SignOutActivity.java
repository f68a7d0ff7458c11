/*
 * Records a sign-out attendance entry on top of the inherited sign-in screen, reusing its photo
 * list, tid, address, coordinates and remark field. On the right button it drops a trailing empty
 * photo slot and refuses a second sign-out for today. It then rebuilds the time thresholds from
 * the attendance settings and rejects a sign-out past the latest allowed time. Inside one database
 * transaction it links the record to today's sign-in, inventing an exception sign-in if there is
 * none, saves photos and the record, and queues uploads. Finally it opens the review screen.
 * getStatus reads the three Calendar fields, so initAttendenceConfig must run before it.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Intent;
import android.os.Bundle;

import com.sylatia.datasync2.SyncTaskManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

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

public class SignOutActivity extends SignInActivity {

    @Override
    protected void onButtonRightClickNow() {
        //移除末尾未拍摄的空照片项
        if (mPhotoList.size() > 0) {
            // Only the last item is checked: an empty URL there is the slot for a photo not yet
            // taken, and it must not be saved as a record.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(mPhotoList.get(mPhotoList.size() - 1).getPhotocURL())) {
                mPhotoList.remove(mPhotoList.size() - 1);
            }
        }
        List<SignInEntity> todaySignInList = new SignInEntity.Dao(this).getLastSignOutDataList();
        if (todaySignInList != null && !todaySignInList.isEmpty()) {
            // Only the first entry of the returned list is compared with today.
            if (isTodaySign(todaySignInList.get(0))) {
                LogEx.e(getClass().getSimpleName(), "已有签退数据，无法重复签退！理论上不应该出现该状况");
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1206));
                return;
            }
        }
        //TID已存在时重新生成
        if (IsHaveDateBefore(
                "MS16_Attendance", tid)) {
            // A row already stored under this tid means a random ID collision, so a new UUID
            // replaces it; the new one is not checked again.
            LogEx.w(getClass().getSimpleName(), "能走到此那么代表今天没有进行签退，意味着出现了罕见的随机ID重复", tid);
            tid = RandomUtils.getRrandomUUID();
        }
        try {
            // Thresholds are recomputed on each click from the current day, and the deadline check
            // and getStatus below depend on them; a bad time string aborts the save.
            initAttendenceConfig();
        } catch (ParseException e) {
            LogEx.e("SignInActivity", e);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_AttendanceConfigurationError));
            return;
        }
        Calendar rightNow = VSfaInnerClock.getCurrentCalendar();
        // Only a time strictly after the deadline is rejected, so signing out exactly at the
        // deadline still passes and getStatus then yields "04".
        if (MaxSignOutCalender.before(rightNow)) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1213) + DateTimeUtils.getFormatedDateTime("HH:mm", MaxSignOutCalender));
            return;
        }
        if (!isMatchAttendanceType()) {
            changeAdapterData();
            return;
        }

        try {
            final SignInEntity signInEntity = new SignInEntity();
            signInEntity.setTID(tid);
            signInEntity.setAttendanceDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            signInEntity.setAttendanceType("1");//签退
            signInEntity.setStatusKey(getStatus());
            signInEntity.setLocation(adress);
            signInEntity.setLNG(String.valueOf(lonitude));
            signInEntity.setLAT(String.valueOf(latitude));
            signInEntity.setRemark(edtMark.getText().toString().trim());
            // Everything in this block shares one transaction, so the linked sign-in, photos and
            // sign-out record are written together or not at all.
            DBHelper.runInTransaction(db -> {
                List<SignInEntity> todaySignInList1 = new SignInEntity.Dao(SignOutActivity.this).getLastSignInDataList();
                // With no sign-in for today, an exception sign-in is inserted in the same
                // transaction and its TID becomes this record's SignInID.
                if (todaySignInList1 == null || todaySignInList1.isEmpty() || !isTodaySign(todaySignInList1.get(0))) {
                    //如果今天没有签到数据，则补一张签到数据
                    signInEntity.setSignInID(addExceptionSignInRecord());
                } else {
                    signInEntity.setSignInID(todaySignInList1.get(0).getTID());
                }

                if (mPhotoList != null && !mPhotoList.isEmpty()) {
                    SignInPhotoEntity.Dao picDao = new SignInPhotoEntity.Dao(SignOutActivity.this);
                    final String sdFloderPath = VSfaConfig.getImageSDFolderPath();
                    for (SignInPhotoEntity data : mPhotoList) {
                        // The image folder prefix is stripped so the photo is stored with a
                        // relative path; the same relative path is queued for image upload.
                        data.setPhotocURL(data.getPhotocURL().replace(sdFloderPath, ""));
                        // Each photo is tied to the sign-out tid with table key "01" and type
                        // "SignOut", so the review screen and the server can find it by that tid.
                        data.setFKID(tid);
                        data.setFKTableKey("01");
                        data.setPhotoType("SignOut");
                        picDao.saveSignInPhoto(data);
                        //创建图片同步上传
                        SyncTaskManager.createUploadData(tid, "TS05_BLLPic", data.getTID());
                        SyncTaskManager.createUploadImage(tid, data.getPhotocURL());
                    }
                }
                // The record is saved after its photos, and its upload task uses the same tid as
                // the photo tasks so they are sent as one batch.
                new SignInEntity.Dao(SignOutActivity.this).saveSignIn(signInEntity);
                //上传数据
                SyncTaskManager.createUploadData(tid, "MS16_Attendance", signInEntity.getTID());
                //发送请求给服务器，服务器开始处理同步数据。
                SyncService.startUploadDataService(SignOutActivity.this, "Attendance_SignIn", tid);
                //创建图片同步上传
                SyncService.startUploadImageService(SignOutActivity.this, "Attendance_SignIn_photo", tid);
                return null;
            });


            // Only reached when the transaction did not throw; true asks the review screen to show
            // its right button.
            Intent signInSucceedIntent = new Intent(this, SignOutReViewActivity.class);
            signInSucceedIntent.putExtra("TID", signInEntity.getTID());
            signInSucceedIntent.putExtra("isShowOrHideRightButton", true);
            startActivity(signInSucceedIntent);
            finish();
        } catch (Exception e) {
            // Any failure, including one inside the transaction, shows the exception message and
            // stays on this screen.
            ToastEx.makeTextAndShowLong(e.getMessage());
            LogEx.e(getClass().getSimpleName(), "save", e);
        }
    }

    /**
     * 添加异常签到数据
     */
    private String addExceptionSignInRecord() {
        //如果今天未签到就生成一条签到的记录
        final SignInEntity signInEntity = new SignInEntity();
        // The invented sign-in gets its own UUID and type "0", with status "04" marking it as an
        // exception record; it has no location, photos or remark.
        signInEntity.setTID(RandomUtils.getRrandomUUID());
        signInEntity.setAttendanceDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        signInEntity.setAttendanceType("0");//签到
        signInEntity.setStatusKey("04");
        new SignInEntity.Dao(SignOutActivity.this).saveSignIn(signInEntity);
        //上传数据
        //同步创建任务
        SyncTaskManager.createUploadData(signInEntity.getTID(), "MS16_Attendance", signInEntity.getTID());
        //发送请求给服务器，服务器开始处理同步数据。
        SyncService.startUploadDataService(SignOutActivity.this, "Attendance_SignIn", signInEntity.getTID());
        // Its TID is returned so the caller can store it as the sign-out's SignInID.
        return signInEntity.getTID();
    }

    /**
     * Latest moment a sign-out is accepted: the configured sign-out time plus the max-end minutes.
     */
    private Calendar MaxSignOutCalender;
    /**
     * Sign-outs before this moment are treated as absence.
     */
    private Calendar leaveAbsenceCalender;
    /**
     * Sign-outs before this moment, but not before the absence threshold, count as leaving early.
     */
    private Calendar leaveCalender;

    /**
     * Thresholds are tested from earliest to latest and the first match wins. Example: sign-out
     * time 18:00 with absence 60, early 30 and max 120 minutes gives 16:45 as "03", 17:10 as "02",
     * 18:30 as "05" and exactly 20:00 as "04".
     */
    private String getStatus() {
        Calendar rightNow = VSfaInnerClock.getCurrentCalendar();
        if (rightNow.before(leaveAbsenceCalender)) {
            //旷工
            return "03";
        }
        if (rightNow.before(leaveCalender)) {
            //早退
            return "02";
        }
        if (rightNow.before(MaxSignOutCalender)) {
            //正常下班
            return "05";
        }
        return "04";
    }

    private void initAttendenceConfig() throws ParseException {

        Calendar rightNow = VSfaInnerClock.getCurrentCalendar();
        // Only the hour and minute of the configured time matter; the next line moves the value
        // onto today's date.
        Calendar leaveTime = DateTimeUtils.parseAsCalendar("HH:mm", attendanceSetEntity.getSignOutime());
        leaveTime.set(rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH), rightNow.get(Calendar.DATE));

        int leaveAbsenceDifftime = Utils.obj2int(attendanceSetEntity.getLeaveAbsenteeismDifftime(), -1);//旷工时间-分钟数
        leaveAbsenceCalender = (Calendar) leaveTime.clone();
        // Absence minutes are subtracted from the sign-out time, so the absence threshold normally
        // lies before the early-leave one.
        leaveAbsenceCalender.add(Calendar.MINUTE, -leaveAbsenceDifftime);

        int leaveDifftime = Utils.obj2int(attendanceSetEntity.getLeaveDifftime(), -1);//早退时间--分钟数
        leaveCalender = (Calendar) leaveTime.clone();
        leaveCalender.add(Calendar.MINUTE, -leaveDifftime);

        int maxEndSignOut = Utils.obj2int(attendanceSetEntity.getMaxEndSignOutDifftime(), -1);//最晚签退时间--分钟数
        MaxSignOutCalender = (Calendar) leaveTime.clone();
        // The max-end minutes are added rather than subtracted, putting the deadline after the
        // configured sign-out time.
        MaxSignOutCalender.add(Calendar.MINUTE, maxEndSignOut);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent builds the whole sign-in layout; only the title and button label are changed
        // for sign-out.
        super.onCreate(savedInstanceState);
        txvTitle.setText(R.string.title_attendanceSignOut);
        btnRight.setText(R.string.label_SignOut);
    }
}
