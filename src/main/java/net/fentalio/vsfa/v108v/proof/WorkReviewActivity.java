/*
 * Shows one week of work-plan records, Monday to Sunday, with a row of day labels, a coloured mark
 * under each label and a list with one row per day. distanceWeek picks the week as an offset from
 * the current one, and dayOfWeek(int) turns it into seven date strings that drive the labels, the
 * database query and the marks. getWorkPlanEntitys fills both status maps as a side effect, so
 * setTextViewWeekMark must run after it for the same week. onCreate and refreshView keep this
 * order. Clicks on the week buttons change the offset and rebuild everything, and clicks on a day
 * label scroll the list and move the highlight.
 */
package net.fentalio.vsfa.v108v.proof;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v108v.proof.entity.MS136_WorkRecordScoreEntity;

public class WorkReviewActivity extends VSfaBaseActivity implements View.OnClickListener {

    /**
     * 中文周数
     */
    public static final String[] intWeekNum = {"一", "二", "三", "四", "五", "六", "日"};

    private TextView txvDate;
    private TextView txvMonday;
    private TextView txvMondayMark;
    private TextView txvTuesday;
    private TextView txvTuesdayMark;
    private TextView txvWednesday;
    private TextView txvWednesdayMark;
    private TextView txvThursday;
    private TextView txvThursdayMark;
    private TextView txvFriday;
    private TextView txvFridayMark;
    private TextView txvSaturday;
    private TextView txvSaturdayMark;
    private TextView txvSunday;
    private TextView txvSundayMark;
    /**
     * Day label shown highlighted; set to today's label in onCreate, and the week buttons read its
     * id to keep the same weekday in the newly shown week.
     */
    private TextView mlastClickView;
    /**
     * Both maps are keyed by the first 10 characters of a date string, are cleared and refilled by
     * getWorkPlanEntitys, and only ever hold true.
     */
    private final Map<String,Boolean> unAuditPlanMap = new HashMap<String, Boolean>();//待审核的计划
    private final Map<String,Boolean> unPlanMap = new HashMap<String, Boolean>();//未制定的计划
    /**
     * Week offset from the current week: 0 is this week, -1 the previous one; only changed by the
     * week buttons in onClick.
     */
    private int distanceWeek = 0;
    /**
     * Today's weekday with 1 for Monday and 7 for Sunday, set once in onCreate and used as both a
     * 1-based label number and, minus one, a list position.
     */
    private int dayOfWeek=1;
    private Map<String, String> mWorkTypeKeyVlaueMap;
    private RecyclerListView listview;
    private WeekContentAdapter mWeekContentAdapter;
    private MS136_WorkRecordScoreEntity.WorkProofPlanDao mWorkPlanDao;


    /**
     * Takes the current clock, moves it by whole weeks, steps back to that week's Monday and emits
     * seven consecutive days, so index 0 is Monday and 6 is Sunday whatever the offset.
     */
    public static List<String> dayOfWeek(int distanceWeek) {
        List<String> listDate = new ArrayList<String>();
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        calendar.add(Calendar.WEEK_OF_MONTH, distanceWeek);

        // Calendar numbers Sunday as 1, so a Sunday belongs to the week that began six days
        // earlier.
        if (calendar.get(Calendar.DAY_OF_WEEK) == 1) {
            calendar.add(Calendar.DAY_OF_YEAR, -6);
        } else {
            // For Monday (2) to Saturday (7) this goes back DAY_OF_WEEK minus 2 days; on a
            // Wednesday (4) it moves back 2 days to Monday, and on a Monday it moves by 0.
            calendar.add(Calendar.DAY_OF_WEEK, -(calendar.get(Calendar.DAY_OF_WEEK) - 1 - 1));
        }
        Calendar cStart = (Calendar) calendar.clone();
        for (int i = 0; i < 7; i++) {
            Calendar calendarTemp = (Calendar) cStart.clone();
            calendarTemp.add(Calendar.DAY_OF_WEEK, i);
            // The time of day from the clock is kept in each string, so callers cut the first 10
            // characters for the date or characters 8 to 9 for the day of the month.
            listDate.add(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendarTemp));//返回一周的日期集合，从周一开始到周日结束。
        }
        return listDate;
    }

    /**
     * Maps a day label's view id to its 0-based list position; any other id falls through to 0,
     * Monday.
     */
    private int getListViewPosition(int weekId) {
        if (weekId == R.id.txvMonDay) {
            return 0;
        } else if (weekId == R.id.txvTuesday) {
            return 1;
        } else if (weekId == R.id.txvWednesday) {
            return 2;
        } else if (weekId == R.id.txvThursday) {
            return 3;
        } else if (weekId == R.id.txvFriday) {
            return 4;
        } else if (weekId == R.id.txvSaturday) {
            return 5;
        } else if (weekId == R.id.txvSunday) {
            return 6;
        }
        return 0;
    }

    /**
     * @param weekId 1 为周一，7 为周日
     */
    private TextView getWeekMarkView(int weekId) {
        switch (weekId) {
            case 1:
                return txvMondayMark;
            case 2:
                return txvTuesdayMark;
            case 3:
                return txvWednesdayMark;
            case 4:
                return txvThursdayMark;
            case 5:
                return txvFridayMark;
            case 6:
                return txvSaturdayMark;
            case 7:
                return txvSundayMark;
        }
        // Values outside 1 to 7 fall back to Monday's mark.
        return txvMondayMark;
    }
    /**
     * @param weekId 1 为周一，7 为周日
     */
    private TextView getWeekView(int weekId) {
        switch (weekId) {
            case 1:
                return txvMonday;
            case 2:
                return txvTuesday;
            case 3:
                return txvWednesday;
            case 4:
                return txvThursday;
            case 5:
                return txvFriday;
            case 6:
                return txvSaturday;
            case 7:
                return txvSunday;
        }
        return txvMonday;
    }

    /**
     * Builds exactly seven rows, one per day of the selected week, and records for each day
     * whether it had no plan or a plan with status "01".
     */
    private List<MS136_WorkRecordScoreEntity> getWorkPlanEntitys() {
        List<MS136_WorkRecordScoreEntity> planList = new ArrayList<MS136_WorkRecordScoreEntity>();
        List<String> dayList = dayOfWeek(distanceWeek);
        unAuditPlanMap.clear();
        unPlanMap.clear();
        // Queries with the full Monday and Sunday strings, time part included, as the range
        // bounds.
        List<MS136_WorkRecordScoreEntity> entityList = mWorkPlanDao.getPlanList(dayList.get(0),dayList.get(6));

        Map<String, MS136_WorkRecordScoreEntity> workProofPlanScoreMap = new LinkedHashMap<String, MS136_WorkRecordScoreEntity>();
        for (MS136_WorkRecordScoreEntity workProofPlanScoreEntity : entityList) {
            if (!TextUtils.isEmpty(workProofPlanScoreEntity.getPlanDate())) {
                // Records are matched by day only; two records on the same day leave just the
                // later one in the map, and records with an empty plan date are dropped.
                workProofPlanScoreMap.put(workProofPlanScoreEntity.getPlanDate().substring(0, 10), workProofPlanScoreEntity);
            }
        }

        for (int indexWeek = 0; indexWeek <= 6; indexWeek += 1) {
            String day = dayList.get(indexWeek);
            MS136_WorkRecordScoreEntity planEntity = workProofPlanScoreMap.get(day.substring(0, 10));
            if (planEntity != null) {
                planEntity.weekName = "周" + intWeekNum[indexWeek];
                // Only matched days with status "01" go into unAuditPlanMap; other statuses get no
                // mark.
                if ("01".equals(planEntity.getWorkStatus())) {
                    unAuditPlanMap.put(day.substring(0, 10), true);
                }
            } else {
                // A day with no record gets an empty entity carrying only its name and date, so
                // the list always has seven rows and that day is flagged in unPlanMap.
                planEntity = new MS136_WorkRecordScoreEntity();
                planEntity.weekName = "周" + intWeekNum[indexWeek];
                planEntity.setPlanDate(day);
                unPlanMap.put(day.substring(0, 10), true);
            }
            planList.add(planEntity);
        }
        return planList;
    }

    /**
     * Loads the work type key/value table on first use and reuses it for every later row bind.
     */
    private Map<String,String> getWorkTypeList(){
        if(mWorkTypeKeyVlaueMap==null){
            mWorkTypeKeyVlaueMap = SCM04_LesseeKey.getKeyValues("C239");
        }
        return mWorkTypeKeyVlaueMap;
    }



    /**
     * Shows today's weekday date in txvDate and the two-digit day of the month on each label; a
     * null or short list leaves the views untouched.
     */
    private void initTextview(List<String> listDate) {
        if (listDate == null || listDate.size() < 7) {
            return;
        }
        // The date uses dayOfWeek, today's weekday, not the highlighted label; the week button
        // branches in onClick overwrite it right after refreshView.
        txvDate.setText(listDate.get(dayOfWeek-1).substring(0, 10));
        txvMonday.setText(listDate.get(0).substring(8, 10));
        txvTuesday.setText(listDate.get(1).substring(8, 10));
        txvWednesday.setText(listDate.get(2).substring(8, 10));
        txvThursday.setText(listDate.get(3).substring(8, 10));
        txvFriday.setText(listDate.get(4).substring(8, 10));
        txvSaturday.setText(listDate.get(5).substring(8, 10));
        txvSunday.setText(listDate.get(6).substring(8, 10));
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btnLeft) {
            onBackPressed();
        } else if (viewId == R.id.btnRight) {
            //none
        } else if (viewId == R.id.lastWeek) {
            // After the reload, the date text is set to the same weekday as the highlighted label
            // in the new week.
            distanceWeek -= 1;
            refreshView();
            txvDate.setText(dayOfWeek(distanceWeek).get(getListViewPosition(mlastClickView.getId())).substring(0, 10));
        } else if (viewId == R.id.nextWeek) {
            distanceWeek += 1;
            refreshView();
            txvDate.setText(dayOfWeek(distanceWeek).get(getListViewPosition(mlastClickView.getId())).substring(0, 10));
        } else if (viewId == R.id.txtCurrentWeek) {
            distanceWeek = 0;
            refreshView();
            txvDate.setText(dayOfWeek(distanceWeek).get(getListViewPosition(mlastClickView.getId())).substring(0, 10));
        } else if (viewId == R.id.txvMonDay || viewId == R.id.txvTuesday || viewId == R.id.txvWednesday || viewId == R.id.txvThursday || viewId == R.id.txvFriday || viewId == R.id.txvSaturday || viewId == R.id.txvSunday) {
            // Label ids map to the same positions as the rows, so the list scrolls to that day's
            // row.
            listview.setSelection(getListViewPosition(view.getId()));
            TextView yesterDayTextView = mlastClickView;
            if (yesterDayTextView != null) {
                yesterDayTextView.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
            }
            TextView currentDayTextView = (TextView) view;
            currentDayTextView.setTextColor(ContextCompat.getColor(this, R.color.other_button_text_color_secondary));
            mlastClickView = currentDayTextView;
            // Recomputes the week to show the clicked day's full date in txvDate.
            txvDate.setText(dayOfWeek(distanceWeek).get(getListViewPosition(view.getId())).substring(0, 10));
        }
    }

    /**
     * Order matters: the adapter data must be rebuilt by getWorkPlanEntitys before
     * setTextViewWeekMark reads the status maps it fills.
     */
    private void refreshView() {
        initTextview(dayOfWeek(distanceWeek));
        mWeekContentAdapter.setOriginalItems(getWorkPlanEntitys());
        mWeekContentAdapter.refresh();
        // Scrolls to today's weekday position, while the highlighted label stays on the last
        // clicked day.
        listview.setSelection(dayOfWeek - 1);
        setTextViewWeekMark();
    }

    /**
     * Gives each day label's mark a red round background when it has no plan, yellow when it has a
     * status "01" plan, and no background otherwise.
     */
    private void setTextViewWeekMark() {
        List<String> dayList = dayOfWeek(distanceWeek);
        for (int i = 0; i < 7; i++) {
            String key = dayList.get(i).substring(0, 10);
            View view = getWeekMarkView(i + 1);
            // A date is never put in both maps by getWorkPlanEntitys, so at most one of the
            // coloured branches can apply.
            if (unPlanMap.get(key) == null && unAuditPlanMap.get(key) == null) {
                view.setBackgroundResource(0);
            } else if (unPlanMap.get(key) != null && unPlanMap.get(key)) {
                view.setBackgroundResource(R.drawable.back_group_red_round);
            } else if (unAuditPlanMap.get(key) != null && unAuditPlanMap.get(key)) {
                view.setBackgroundResource(R.drawable.back_group_yellow_round);
            } else {
                view.setBackgroundResource(0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proof_work_plan);
        mWorkPlanDao = new MS136_WorkRecordScoreEntity.WorkProofPlanDao(this);

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnRight).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.title_work_proof_review);
        txvDate = (TextView) findViewById(R.id.txvDate);
        findViewById(R.id.lastWeek).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.nextWeek).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.txtCurrentWeek).setOnClickListener(new OnNoRepeatClickListener(this));


        txvMonday = (TextView) findViewById(R.id.txvMonDay);
        txvMonday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvMondayMark = (TextView) findViewById(R.id.txvMondayMark);

        txvTuesday = (TextView) findViewById(R.id.txvTuesday);
        txvTuesday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvTuesdayMark = (TextView) findViewById(R.id.txvTuesdayMark);

        txvWednesday = (TextView) findViewById(R.id.txvWednesday);
        txvWednesday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvWednesdayMark = (TextView) findViewById(R.id.txvWednesdayMark);

        txvThursday = (TextView) findViewById(R.id.txvThursday);
        txvThursday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvThursdayMark = (TextView) findViewById(R.id.txvThursdayMark);

        txvFriday = (TextView) findViewById(R.id.txvFriday);
        txvFriday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvFridayMark = (TextView) findViewById(R.id.txvFridayMark);

        txvSaturday = (TextView) findViewById(R.id.txvSaturday);
        txvSaturday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvSaturdayMark = (TextView) findViewById(R.id.txvSaturdayMark);

        txvSunday = (TextView) findViewById(R.id.txvSunday);
        txvSunday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvSundayMark = (TextView) findViewById(R.id.txvSundayMark);

        // 1 为周一，7 为周日
        dayOfWeek=VSfaInnerClock.getCurrentCalendar().get(Calendar.DAY_OF_WEEK)-1;
        // DAY_OF_WEEK minus one gives 1 for Monday to 6 for Saturday and 0 for Sunday, which is
        // moved to 7 to fit the 1-to-7 range.
        if(dayOfWeek ==0){
            dayOfWeek = 7;
        }
        // Today's label starts highlighted, so mlastClickView is set before any click that reads
        // its id.
        mlastClickView = getWeekView(dayOfWeek);
        mlastClickView.setTextColor(ContextCompat.getColor(this, R.color.other_button_text_color_secondary));


        listview = (RecyclerListView) findViewById(R.id.listView);
        // The first load uses distanceWeek 0 and fills the status maps that setTextViewWeekMark
        // reads at the end of onCreate.
        listview.setAdapter(mWeekContentAdapter = new WeekContentAdapter(this, getWorkPlanEntitys()));
        listview.setSelection(dayOfWeek-1);

        initTextview(dayOfWeek(distanceWeek));
        setTextViewWeekMark();
    }

    /**
     * Binds one day's entity into a row that shows morning and afternoon sections side by side,
     * each with the day name.
     */
    class WeekContentAdapter extends BaseAdapterEx3<MS136_WorkRecordScoreEntity> {
        public WeekContentAdapter(Context context, List<MS136_WorkRecordScoreEntity> list) {
            super(context, R.layout.proof_work_review_list_item, list);
        }

        @Override
        public void convertView(ViewHolder viewHolder, MS136_WorkRecordScoreEntity entity) {
            TextView txvAMWeek =  viewHolder.getTextView(R.id.txvAMWeek);
            TextView txvPMWeek =  viewHolder.getTextView(R.id.txvPMWeek);
            txvAMWeek.setText(entity.weekName);
            txvPMWeek.setText(entity.weekName);

            // Spaces are stripped from the addresses before display.
            viewHolder.getTextView(R.id.txvAddress_AM).setText(entity.getAMPlanAddress().replaceAll(" ", ""));
            viewHolder.getTextView(R.id.txvAddress_PM).setText(entity.getPMPlanAddress().replaceAll(" ", ""));
            // Work type codes are turned into display text through the cached table; a code not in
            // the table gives null.
            viewHolder.getTextView(R.id.txvTypeAM).setText(getWorkTypeList().get(entity.getAMWorkType()));
            viewHolder.getTextView(R.id.txvTypePM).setText(getWorkTypeList().get(entity.getPMWorkType()));

            viewHolder.getTextView(R.id.txvAMContent).setText(entity.getAMPlanContent()
                     );
            viewHolder.getTextView(R.id.txvPMContent).setText(entity.getPMPlanContent()
                     );
            viewHolder.getTextView(R.id.txvAuditContent).setText(entity.getAuditContent()
                     );
            viewHolder.getTextView(R.id.txvSummaryContent).setText(entity.getSummaryContent()
                    );
        }
    }
}
