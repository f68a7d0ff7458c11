/*
 * Shows one attendance record, looked up by the TID passed in the intent. Its sign time is split
 * into a date label and an hour-minute label. The photos stored for that record fill a grid, and
 * its location, customer name, flight description and remark fill text views. Tapping a photo
 * opens the full-size image from the local file mapped from that photo's URL. mPhotoList is both
 * the adapter's data and the list the click handler indexes, so grid positions and list positions
 * stay aligned.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v101v.attendance.SignInPhotoEntity;

/**
 * 签到回顾界面
 */
public class PromotionAttendanceReviewActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Intent extra key for the record TID. Both today-record screens put the tapped row's getTID()
     * under this key.
     */
    public static final String INTENT_EXTRA_KEY_DETAIL_TID  = "INTENT_EXTRA_KEY_DETAIL_TID";
    /**
     * Filled once in onCreate and then read by onItemClick. It is the same list object handed to
     * the adapter, so a clicked position always indexes the photo shown in that cell.
     */
    private List<SignInPhotoEntity> mPhotoList                      = new ArrayList<SignInPhotoEntity>();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promotion_attendance_review);
        String tid = getIntent().getStringExtra(INTENT_EXTRA_KEY_DETAIL_TID);

        // Every later step reads todayRecord, so the TID passed in must match a stored record.
        MS209_PromotionAttendanceEntity todayRecord = new MS209_PromotionAttendanceEntity.Dao(this).find(tid);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {onBackPressed();}
        });
        ((TextView)findViewById(R.id.txvTitle)).setText(TextUtils.getString(R.string.label_MyReview));

        try {
            // The stored sign time must match "yyyy-MM-dd HH:mm:ss SSS", with milliseconds after a
            // space. The same Calendar then feeds both the date label and the HH:mm label.
            Calendar signTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS",todayRecord.getSignTime());
            ((TextView)findViewById(R.id.tvYearMonths)).setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日",signTime));
            ((TextView)findViewById(R.id.tvHourMins)).setText(DateTimeUtils.getFormatedDateTime("HH:mm",signTime));
        } catch (ParseException e) {
            // The parse failure is only logged, so the photo grid and the text fields below still
            // get filled. The two time labels keep whatever the layout shows.
            e.printStackTrace();
        }
        //签到照片
        GridView gridView1 = (GridView) findViewById(R.id.gridView1);
        gridView1.setOnItemClickListener(this);
        // Long presses are turned off on the grid, so only a plain tap reacts and opens the image.
        gridView1.setLongClickable(false);
        SignInPhotoEntity.Dao signInPhotoDao = new SignInPhotoEntity.Dao(this);
        // Photos are fetched by the record's TID. addAll fills the existing field rather than
        // replacing it, so the list held by onItemClick is the adapter's list.
        mPhotoList.addAll(signInPhotoDao.getLastSignPhoto(todayRecord.getTID()));
        PromotionAttendancePhotoAdapter adapterEx = new PromotionAttendancePhotoAdapter(this,R.layout.item_view_only_image, mPhotoList, 3);
        gridView1.setAdapter(adapterEx);

        ((TextView) findViewById(R.id.txvShowLocation)).setText(todayRecord.getSignLocation());
        ((TextView) findViewById(R.id.txvCustomerName)).setText(todayRecord.getCustomerName());
        TextView tvFlight = ((TextView) findViewById(R.id.tvFlight));
        tvFlight.setText(todayRecord.getFlightDesc());
        // The flight text's parent layout is the whole flight row, so hiding it also removes the
        // row's label.
        View rootLayout = (View)tvFlight.getParent();
        rootLayout.setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(todayRecord.getFlightDesc())?View.GONE:View.VISIBLE);
        // The separator line copies the flight row's visibility, so no stray divider is left when
        // there is no flight description.
        findViewById(R.id.items_separator_line).setVisibility(rootLayout.getVisibility());
        ((TextView) findViewById(R.id.edtMark)).setText(todayRecord.getRemark());

	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position comes from the grid and indexes mPhotoList directly, which works
            // because the adapter was built on this same list.
            String url = mPhotoList.get(position).getPhotocURL();
            // The photo URL is mapped to a file on local storage through
            // VSfaConfig.getImageSDFile. That file's absolute path is what the big-picture screen
            // opens.
            ShowBigPicActivity.showImage(this, VSfaConfig.getImageSDFile(url).getAbsolutePath());
    }
}
