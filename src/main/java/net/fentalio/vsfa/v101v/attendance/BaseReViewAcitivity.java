/*
 * Shared read-only screen for reviewing one stored attendance record. onCreate lets the base
 * activity build the sign layout, then hides the right button, optionally hides the location row,
 * and locks the remark field. It then calls showLastInfo with the entity a subclass returns from
 * getDetailEntity. showLastInfo fills the stamp image, time, photo grid, location text and remark
 * from either a SignInEntity or an ArrivedSignInOutEntity.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoGridViewAdapter;

public abstract class BaseReViewAcitivity extends BaseSignOrReviewActivity {
    /**
     * Bundle key for the record TID; AttendanceMenuActivity uses it when it opens the sign-out
     * review.
     */
    public static final String INTENT_EXTRA_KEY_DETAIL_TID = "TID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Review is view-only, so the right button stays hidden and onButtonRightClick has nothing
        // to handle.
        btnRight.setVisibility(View.GONE);
        if (CM01_LesseeCM.getGPSIsHidden()) {
            relative_location.setVisibility(View.GONE);
        }
        // Clearing the hints and disabling clicks and focus turns location and remark into
        // display-only text.
        txvShowLocation.setHint(null);
        txvShowLocation.setClickable(false);
        edtMark.setHint(null);
        edtMark.setEnabled(false);
        edtMark.setFocusable(false);
        // Runs last so the views set up above are final before they are filled; getDetailEntity is
        // called during onCreate, so whatever it needs must already be available then.
        showLastInfo(getDetailEntity());
    }

    protected void showLastInfo(BaseEntity lastEntity) {
        String lastTime;
        String tid;
        String lat;
        String lng;
        String cli_address;
        String remark;
        // A null entity leaves the screen with only the setup done in onCreate.
        if (lastEntity == null) {
            LogEx.e(this.getClass().getSimpleName(), "用来显示考勤数据的实体对象为NULL，理论上不应该会出现");
            return;
        }
        if (lastEntity instanceof SignInEntity) {
            SignInEntity signInLastEntity = (SignInEntity) lastEntity;
            // An AttendanceType of "0" gets the sign-in stamp; any other value, including null,
            // gets the sign-out stamp.
            if ("0".equals(signInLastEntity.getAttendanceType())) {
                imgSigned.setImageResource(R.drawable.ic_attendance_sign_in);
            } else {
                imgSigned.setImageResource(R.drawable.ic_attendance_sign_out);
            }
            lastTime = signInLastEntity.getAttendanceDateTime();
            tid = signInLastEntity.getTID();
            lat = signInLastEntity.getLAT();
            lng = signInLastEntity.getLNG();
            cli_address = signInLastEntity.getLocation();
            remark = signInLastEntity.getRemark();

        } else {
            // Any entity that is not a SignInEntity is cast here, so any other type throws
            // ClassCastException; arrived records always show the sign-in stamp.
            ArrivedSignInOutEntity arrivedSignInOutEntity = (ArrivedSignInOutEntity) lastEntity;
            imgSigned.setImageResource(R.drawable.ic_attendance_sign_in);
            lastTime = arrivedSignInOutEntity.getAttendanceDateTime();
            tid = arrivedSignInOutEntity.getTID();
            lat = arrivedSignInOutEntity.getLAT();
            lng = arrivedSignInOutEntity.getLNG();
            cli_address = arrivedSignInOutEntity.getLocation();
            remark = arrivedSignInOutEntity.getRemark();
        }
        imgSigned.setVisibility(View.VISIBLE);
        final Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.stamped);
        imgSigned.startAnimation(mAnimation);

        try {
            // The stored time must match this pattern including milliseconds; if it does not, both
            // time labels are cleared and the error is logged.
            Calendar calendarSign = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", lastTime);
            String today = DateTimeUtils.getFormatedDateTime("HH:mm", calendarSign);
            txvHourMins.setText(today);
            today = DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", calendarSign);
            txvYearMonths.setText(today);
        } catch (ParseException e) {
            txvHourMins.setText(null);
            txvYearMonths.setText(null);
            LogEx.e("SignInActivity", e);
        }

        SignInPhotoEntity.Dao mDao = new SignInPhotoEntity.Dao(this);
        mPhotoList = mDao.getLastSignPhoto(tid);
        // With no photos for this TID, the divider and grid are hidden and the emptied title
        // shrinks to 10dp, so it leaves only a small gap.
        if (mPhotoList == null || mPhotoList.isEmpty()) {
            vPhtotLine.setVisibility(View.GONE);
            gvPhoto.setVisibility(View.GONE);
            tvPhtotTitle.setText("");
            tvPhtotTitle.getLayoutParams().height = ScreenUtils.dip2px(10);
        } else {
            PhotoGridViewAdapter mPhotoGridViewAdapter = new PhotoGridViewAdapter(this, R.layout.item_view_only_image, mPhotoList, 3);
            gvPhoto.setAdapter(mPhotoGridViewAdapter);
        }

        // Prefers the stored address; otherwise the coordinates are shown unless both parse to 0,
        // and missing or unparseable values also count as 0. For example, lat "31.2" with lng ""
        // still reaches the format branch, which inserts lng then lat as raw strings.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(cli_address)) {
            txvShowLocation.setText(cli_address);
        } else if (Utils.obj2double(lat, 0) == 0 && Utils.obj2double(lng, 0) == 0) {
            txvShowLocation.setText(R.string.label_info_NotLocationInfo);
        } else {
            txvShowLocation.setText(String.format(getString(R.string.label_text_NotDetaiAddress), lng, lat));
        }
        edtMark.setText(remark);
    }

    protected abstract BaseEntity getDetailEntity();

    @Override
    protected void onButtonRightClick() {

    }
}
