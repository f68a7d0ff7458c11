/*
 * Shared base for the attendance sign-in and review screens. onCreate inflates a common layout,
 * binds its views to protected fields and hides the location area when the lessee setting asks for
 * that. The left button maps to onBackPressed and the right button to the abstract
 * onButtonRightClick, both through the same click handler. mPhotoList is shared with subclasses,
 * and changeAdapterData keeps an empty trailing entry in it as the add-photo slot.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * 上下班打卡和审核共有的一些代码
 */
public abstract class BaseSignOrReviewActivity extends VSfaBaseActivity implements View.OnClickListener
{
    //中间标题
    protected TextView txvTitle;

    protected Button btnRight;

    protected ImageView imgSigned;
    //考勤年月日
    protected TextView txvYearMonths;
    //考勤时、分
    protected TextView txvHourMins;

    //照片GridView
    protected GridView gvPhoto;
    //显示地址
    protected TextView txvShowLocation;
    //定位信息区域
    protected View relative_location;

    protected TextView tvPhtotTitle;
    protected View vPhtotLine;
    protected EditText edtMark;

    /**
     * Subclasses hand this same list to their grid adapter and mutate it in place.
     */
    protected List<SignInPhotoEntity> mPhotoList = new ArrayList<SignInPhotoEntity>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendance_sign_in);
        // Both buttons route through onClick, wrapped by the framework's no-repeat click listener.
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        txvTitle = (TextView) this.findViewById(R.id.txvTitle);
        btnRight = (Button) this.findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));

        imgSigned = (ImageView) this.findViewById(R.id.imgSigned);
        txvYearMonths = (TextView) this.findViewById(R.id.txvYearMonths);
        txvHourMins = (TextView) this.findViewById(R.id.txvHourMins);

        tvPhtotTitle = (TextView) this.findViewById(R.id.tvPhtotTitle);
        vPhtotLine = this.findViewById(R.id.linePhoto);

        gvPhoto = (GridView) this.findViewById(R.id.gridView1);
        txvShowLocation = (TextView) this.findViewById(R.id.txvShowLocation);
        relative_location = this.findViewById(R.id.relative_location);
        // Only the location area's visibility changes here; location handling itself is left to
        // subclasses.
        if (CM01_LesseeCM.getGPSIsHidden()) {
            relative_location.setVisibility(View.GONE);
        }
        edtMark = (EditText)findViewById(R.id.edtMark);
    }

    protected void changeAdapterData() {
        // Appends an empty entry as the add-slot when the list is empty or its last entry already
        // holds a photo, and only while there are fewer than two entries. Examples: [] becomes
        // [slot], [A] becomes [A, slot], and [A, B] stays unchanged.
        if (mPhotoList.size() == 0 || !TextUtils.isEmpty(mPhotoList.get(mPhotoList.size() - 1).getPhotocURL())) {
            if (mPhotoList.size() < 2) {
                mPhotoList.add(mPhotoList.size(), new SignInPhotoEntity());
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnRight) {
            // Subclasses decide what the right button does.
            onButtonRightClick();
        }
    }

    protected abstract void onButtonRightClick();

}
