/*
 * Shows one saved attendance record read-only on the proof screen inherited from the base class.
 * onCreate removes the click handlers and drop-down icons from the type and customer fields. It
 * also locks the title and remark inputs, then passes the subclass's record to showLastInfo.
 * showLastInfo loads that record's photos into the shared gridViewlistPic list, binds them to the
 * grid and fills in the time, date, location, type, customer, title and remark. Tapping a photo
 * opens the full-size viewer on that same list, so onItemClick depends on showLastInfo having
 * filled it.
 */
package net.fentalio.vsfa.v108v.proof;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v108v.proof.entity.MS135_ClockOutRecordEntity;
import net.fentalio.vsfa.v108v.proof.entity.TS51_ClockOutPicEntity;

/**
 * 考勤回顾界面的基类
 */
public abstract class BaseWorkReViewActivity extends BaseWorkProoforReviewActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    @Override
    public void onClick(View v) {
        // Only the back button is handled here; clicks from any other view are ignored.
        if (v.getId() == R.id.btnLeft) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置控件的的显示内容
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight.setVisibility(View.GONE);
        // Removing both the listener and the drop-down icon leaves the work type shown but not
        // changeable. The condition matches the one in showLastInfo, so the field is locked
        // exactly when it is filled.
        if (CM01_LesseeCM.isEnableSelectWorkTypeInProof() && getWorkProofMenuEntity().getIsShowWorkType()){
            getView(R.id.layoutType).setOnClickListener(null);
            getTextView(R.id.txvType).setCompoundDrawables(null,null,null,null);
        }
        if (getWorkProofMenuEntity().getIsShowCustomer()) {
            getView(R.id.layoutCustomerName).setOnClickListener(null);
            getTextView(R.id.edtCustomerName).setCompoundDrawables(null, null, null, null);
        }
        if (getWorkProofMenuEntity().getIsShowTitle()) {
            ViewUtils.makeEditTextReadOnly(getView(R.id.edtTitle));
        }

        // Clearing the hint means an empty remark shows as blank rather than as an input prompt.
        // Disabling focus keeps the keyboard from opening.
        edtMark.setHint(null);
        edtMark.setEnabled(false);
        edtMark.setFocusable(false);

        // Runs last so that the views set up by super.onCreate and the locks above are in place
        // before any text is written.
        showLastInfo(getDetailEntity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Returns without opening the viewer when no photo list has been loaded, the list is empty
        // or the tapped slot holds null.
        if (gridViewlistPic == null || gridViewlistPic.isEmpty() || position > (gridViewlistPic.size()) || gridViewlistPic.get(position) == null){
            return;
        }

        // The viewer gets the whole list and the starting position, and the listener maps each
        // photo entity to its URL.
        ShowBigPicActivity.showImage(BaseWorkReViewActivity.this, gridViewlistPic, position, new ShowBigPicActivity.OnImagePathGetListener<TS51_ClockOutPicEntity>() {
            @Override
            public String getImagePath(TS51_ClockOutPicEntity data) {
                return data.getPhotoURL();
            }
        });
    }

    /**
     * A null return is tolerated: showLastInfo logs it and leaves every field empty.
     */
    protected abstract MS135_ClockOutRecordEntity getDetailEntity();

    /**
     * 显示回顾的详情
     */
    protected void showLastInfo(MS135_ClockOutRecordEntity ms135ClockOutRecordEntity) {

        if (ms135ClockOutRecordEntity == null){
            LogEx.e(getClass().getSimpleName(), "用来显示考勤数据的实体对象为NULL，理论上不应该会出现");
            return;
        }

        String time = ms135ClockOutRecordEntity.getClockOutTime();
        String proofID = ms135ClockOutRecordEntity.getTID();
        String strLat = ms135ClockOutRecordEntity.getLAT();
        String strLng = ms135ClockOutRecordEntity.getLNG();

        String detailAddr = ms135ClockOutRecordEntity.getLocation();

        String remark = ms135ClockOutRecordEntity.getRemark();
        TS51_ClockOutPicEntity.ClockOutPicDao ClockOutPicDao = new TS51_ClockOutPicEntity.ClockOutPicDao(this);
        // The cast assumes the DAO returns an ArrayList. The list is kept in the field so that
        // onItemClick can index into it with the grid position.
        gridViewlistPic = (ArrayList<TS51_ClockOutPicEntity>) ClockOutPicDao.getClockOutPhotosByID(proofID);
        BaseWorkProoforReviewActivity.GridViewAdapter gridViewAdapter = new BaseWorkProoforReviewActivity.GridViewAdapter(this, gridViewlistPic);
        gridView.setAdapter(gridViewAdapter);

        gridView.setOnItemClickListener(this);
        gridView.setLongClickable(false);
        gridView.setOnLongClickListener(null);
        // The grid height is computed from the photo count and the screen width by the proof
        // screen's shared helper.
        BaseWorkProofActivity.setGridViewHeight(this, gridView, gridViewlistPic.size(), ScreenUtils.getWidthPixels());

        // Keeps the first five characters, so "08:30:15" shows as "08:30". The date keeps its
        // first ten characters, and a non-null string shorter than that throws.
        txvHourMins.setText(time == null ? "" : time.substring(0, 5));
        txvYearMonths.setText(ms135ClockOutRecordEntity.getClockOutDate() == null ? "" : ms135ClockOutRecordEntity.getClockOutDate().substring(0, 10));

        // A non-blank address text wins. Otherwise the coordinates decide between the "no
        // location" label and a formatted longitude/latitude string.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(detailAddr)) {
            txvShowLocation.setText(detailAddr);
        } else {

            // Unparsable or null coordinates become 0.0, so they fall into the "no location"
            // branch together with a real 0,0.
            double lat = Utils.obj2double(strLat,0.0);
            double lng = Utils.obj2double(strLng,0.0);

            // 无地理位置
            if (lat == 0 && lng == 0) {
                txvShowLocation.setText(TextUtils.getString(R.string.label_info_NotLocationInfo));
            } else {
                // 有经纬度值但是没反向查询结果
                String displayLatLng = TextUtils.getString(R.string.label_text_NotDetaiAddress);
                // The format receives the raw strings with longitude first and latitude second.
                txvShowLocation.setText(String.format(displayLatLng, strLng, strLat));
            }
        }

        if (CM01_LesseeCM.isEnableSelectWorkTypeInProof() && getWorkProofMenuEntity().getIsShowWorkType()){
            // The stored work type key is looked up in the key-value map of tenant key group
            // "C275", and the mapped text is shown.
            getTextView(R.id.txvType).setText(SCM04_LesseeKey.getKeyValues("C275").get(ms135ClockOutRecordEntity.getWorkTypeKey()));
        }

        if (getWorkProofMenuEntity().getIsShowCustomer()) {
            getTextView(R.id.edtCustomerName).setText(ms135ClockOutRecordEntity.getCustomerName());
        }

        if (getWorkProofMenuEntity().getIsShowTitle()) {
            getTextView(R.id.edtTitle).setText(ms135ClockOutRecordEntity.getTitleText());
        }

        // The remark box was disabled in onCreate, so this text can only be read.
        edtMark.setText(remark);
    }
}
