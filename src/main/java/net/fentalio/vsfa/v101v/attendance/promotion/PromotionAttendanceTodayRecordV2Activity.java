/*
 * Lists today's attendance records with a live clock, following the same resume and pause cycle:
 * onResumeNow reloads the rows and starts a 250 ms tick loop, and onPause removes it. A second
 * list shows, for each AConfigItem, a customer name and up to three in/out time slots. Tapping a
 * record opens the review screen by TID. The one sign button first opens a customer picker, chosen
 * by CM01_LesseeCM.isEnableRS130(). On an OK result it forwards the picker's extras to
 * PromotionAttendanceActivity with sign type -1.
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

import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;

/**
 * 签到:今日记录
 * */
public class PromotionAttendanceTodayRecordV2Activity extends VSfaBaseActivity {
    /**
     * Starts with no items and is filled in onResumeNow, so the record list is empty until the
     * first resume.
     */
    private PromotionAttendanceRecordAdapterV2 mAdapter;
    /**
     * Queries today's records through a new Dao on each call. It is protected, so a subclass can
     * change the source.
     */
    protected List<MS209_PromotionAttendanceEntity> getAttendanceList(){
        MS209_PromotionAttendanceEntity.Dao attendanceRecordDao = new MS209_PromotionAttendanceEntity.Dao(PromotionAttendanceTodayRecordV2Activity.this);
        return attendanceRecordDao.getTodayRecord();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_attendance_today_record_v2);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
	        public void onClick(View v) {PromotionAttendanceTodayRecordV2Activity.this.onBackPressed();}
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

        // The shared empty view appears whenever the record list has no rows.
        getListView(R.id.lv_attenceList).setEmptyView(findViewById(android.R.id.empty));
        // The assignment inside the call keeps the adapter for onResumeNow. A null item list means
        // it starts with no rows.
        getListView(R.id.lv_attenceList).setAdapter(mAdapter = new PromotionAttendanceRecordAdapterV2(this,null));
        getListView(R.id.lv_attenceList).setOnItemClickListener(new OnItemClickListenerEx<MS209_PromotionAttendanceEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS209_PromotionAttendanceEntity item) {
                Intent intent = new Intent(mContext, PromotionAttendanceReviewActivity.class);
                intent.putExtra(PromotionAttendanceReviewActivity.INTENT_EXTRA_KEY_DETAIL_TID,item.getTID());
                startActivity(intent);
            }
        });
        // This second list shows time settings, not records. Its rows come from
        // AConfigItem.getAttendanceConfigList(), and each row is drawn in convertView.
        getListView(R.id.listView).setAdapter(new BaseAdapterEx3<AConfigItem>(this,R.layout.promotion_attendance_config_list_item,
                AConfigItem.getAttendanceConfigList()){
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull AConfigItem item) {
                holder.getTextView(R.id.txvCustomerName).setText(item.getCustomerName());
                // Slot index i maps to layout i, so getTimeConfig(0) fills layoutInfo1 and
                // getTimeConfig(2) fills layoutInfo3. Indexes beyond 2 are never asked for.
                List<Integer> viewIDList = Arrays.asList(R.id.layoutInfo1,R.id.layoutInfo2, R.id.layoutInfo3);
                for (int i = 0; i < viewIDList.size(); i++) {
                    TimeConfig timeConfig = item.getTimeConfig(i);
                    View infoLayoutView = holder.getView(viewIDList.get(i));
                    // Both branches set visibility because ViewHolder row views are reused. A slot
                    // hidden in one row would otherwise stay hidden when the view shows a row that
                    // has that slot.
                    if(timeConfig == null){
                        infoLayoutView.setVisibility(View.GONE);
                    }else{
                        infoLayoutView.setVisibility(View.VISIBLE);
                        convertView_initTimeInfo(infoLayoutView,timeConfig);
                    }
                }
            }

            // textView1 in the slot layout gets the in-time and textView2 gets the out-time.
            private void convertView_initTimeInfo(View infoLayoutView, TimeConfig timeConfig) {
                ((TextView)(infoLayoutView.findViewById(R.id.textView1))).setText(timeConfig.getInTime());
                ((TextView)(infoLayoutView.findViewById(R.id.textView2))).setText(timeConfig.getOutTime());
            }
        });

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignClick();
            }
        });
    }

    @Override
    public void onPause() {
        // Dropping the queued message 0 stops the self-rescheduling clock while paused.
        mRefreshColckHandler.removeMessages(0);
        super.onPause();
    }

    @Override
    protected void onResumeNow() {
        // The clock loop starts 250 ms out, then the records are reloaded so entries saved on the
        // sign screen appear on return.
        mRefreshColckHandler.sendEmptyMessageDelayed(0,250);
        mAdapter.setOriginalItems(getAttendanceList());
        mAdapter.refresh();
    }

    /**
     * Each tick rewrites HH:mm:ss and the date and queues itself again after 250 ms. This
     * continues until onPause removes the message or the activity is finishing.
     */
    private final Handler mRefreshColckHandler = new android.os.Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if(!isFinishing()) {
                PromotionAttendanceTodayRecordV2Activity.this.getTextView(R.id.tvHourMins).setText(VSfaInnerClock.getCurrentDateTime("HH:mm:ss"));
                PromotionAttendanceTodayRecordV2Activity.this.getTextView(R.id.tvYearMonths).setText(VSfaInnerClock.getCurrentYMD());
                PromotionAttendanceTodayRecordV2Activity.this.mRefreshColckHandler.sendEmptyMessageDelayed(0,250);
            }
            // Returning false also lets the Handler's own handleMessage run, which does nothing
            // for this plain Handler.
            return false;
        }
    });

    private static class AConfigItem{

        public CharSequence getCustomerName() {
            return null;
        }

        public static List<AConfigItem> getAttendanceConfigList() {
            return null;
        }

        public TimeConfig getTimeConfig(int i) {
            return null;
        }
    }

    private static class TimeConfig{

        public CharSequence getInTime() {
            return null;
        }

        public CharSequence getOutTime() {
            return null;
        }
    }

    /**
     * Both pickers receive the same listener, so the follow-up is identical whichever picker the
     * isEnableRS130 flag selects.
     */
    private void onSignClick() {
        AvoidOnActivityResultListener listener = new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Any result other than RESULT_OK, such as backing out of the picker, ends here
                // without opening the sign screen.
                if(resultCode != RESULT_OK)return;
                String customerID = data.getStringExtra("CustomerId");
                Intent intent = new Intent(mContext, PromotionAttendanceActivity.class);
                // Every extra the picker returned is copied, including "CustomerId". The sign type
                // is then set after the copy, so -1 overrides any value under that key in the
                // result.
                intent.putExtras(data);
                intent.putExtra("ACTION_ATTENDANCE_SIGN_TYPE", -1);
                startActivity(intent);
            }
        };
        if(CM01_LesseeCM.isEnableRS130()) {
            CustomerListSelectMode4PromotionOnlyActivity.start(mContext, listener);
        }else{
            CustomerListSelectModeActivity.start(mContext, listener);
        }
    }
}
