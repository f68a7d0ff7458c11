/*
 * Lists today's attendance records and shows a clock that updates several times a second.
 * onResumeNow reloads the records from the Dao into the adapter and starts a Handler loop that
 * rewrites the time and date labels every 250 ms; onPause removes the pending tick. Tapping a row
 * opens the review screen with that row's TID. The sign-in and sign-out buttons open
 * PromotionAttendanceActivity with sign type 0 and 1 respectively, and the right title button
 * opens the history list.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * 签到:今日记录
 * */
public class PromotionAttendanceTodayRecordActivity extends VSfaBaseActivity {
    /**
     * Created with no items in onCreate and filled in onResumeNow. The list is empty until the
     * first resume.
     */
    private PromotionAttendanceRecordAdapter mAdapter;
    /**
     * Builds a fresh Dao on each call and returns today's records. It is protected, so a subclass
     * can supply a different list.
     */
    protected List<MS209_PromotionAttendanceEntity> getAttendanceList(){
        MS209_PromotionAttendanceEntity.Dao attendanceRecordDao = new MS209_PromotionAttendanceEntity.Dao(PromotionAttendanceTodayRecordActivity.this);
        return attendanceRecordDao.getTodayRecord();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_attendance_today_record);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
	        public void onClick(View v) {PromotionAttendanceTodayRecordActivity.this.onBackPressed();}
        });
        ((TextView)findViewById(R.id.txvTitle)).setText(MenuItem.getMenuNameFromArgs(this,R.string.title_promotion_attendance));
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.title_historical_record);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext,PromotionAttendanceRecordListActivity.class));
            }
        });

        // The empty view is shown whenever the adapter has no rows, for example before the first
        // resume or on a day with no records.
        getListView(R.id.lv_attenceList).setEmptyView(findViewById(android.R.id.empty));
        // The assignment inside the call keeps the adapter in mAdapter for onResumeNow. A null
        // item list means it starts with no rows.
        getListView(R.id.lv_attenceList).setAdapter(mAdapter = new PromotionAttendanceRecordAdapter(this,null));
        // OnItemClickListenerEx passes the row's entity as item, so the handler needs no position
        // lookup.
        getListView(R.id.lv_attenceList).setOnItemClickListener(new OnItemClickListenerEx<MS209_PromotionAttendanceEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS209_PromotionAttendanceEntity item) {
                Intent intent = new Intent(mContext, PromotionAttendanceReviewActivity.class);
                intent.putExtra(PromotionAttendanceReviewActivity.INTENT_EXTRA_KEY_DETAIL_TID,item.getTID());
                startActivity(intent);
            }
        });
        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PromotionAttendanceActivity.class);
                // Sign type 0 is sent from the sign-in button. The sign-out button below sends 1
                // under the same key.
                intent.putExtra("ACTION_ATTENDANCE_SIGN_TYPE", 0);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnSignOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PromotionAttendanceActivity.class);
                intent.putExtra("ACTION_ATTENDANCE_SIGN_TYPE", 1);
                startActivity(intent);
            }
        });
    }
    @Override
    public void onPause() {
        // Removing message 0 drops the queued tick. Because each tick schedules the next, this
        // ends the loop while the screen is paused.
        mRefreshColckHandler.removeMessages(0);
        super.onPause();
    }

    @Override
    protected void onResumeNow() {
        // The first clock tick is queued 250 ms out, so the labels refresh right after resume. The
        // records are then reloaded, which picks up entries added on the sign screens.
        mRefreshColckHandler.sendEmptyMessageDelayed(0,250);
        mAdapter.setOriginalItems(getAttendanceList());
        mAdapter.refresh();
    }

    /**
     * Uses message 0 as its only message, both when sending and in removeMessages. Each tick
     * queues the next one 250 ms later, about four updates a second, so the HH:mm:ss label changes
     * promptly at each second boundary.
     */
    private final Handler mRefreshColckHandler = new android.os.Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Once the activity is finishing, no further tick is queued and the chain ends.
            if(!isFinishing()) {
                PromotionAttendanceTodayRecordActivity.this.getTextView(R.id.tvHourMins).setText(VSfaInnerClock.getCurrentDateTime("HH:mm:ss"));
                PromotionAttendanceTodayRecordActivity.this.getTextView(R.id.tvYearMonths).setText(VSfaInnerClock.getCurrentYMD());
                PromotionAttendanceTodayRecordActivity.this.mRefreshColckHandler.sendEmptyMessageDelayed(0,250);
            }
            // Returning false lets the Handler's own handleMessage run as well. The plain Handler
            // built here adds nothing there.
            return false;
        }
    });
}
