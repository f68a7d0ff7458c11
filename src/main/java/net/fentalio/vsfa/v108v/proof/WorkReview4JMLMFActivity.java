/*
 * Shows one week of work records, Monday to Sunday, as seven list rows under a strip of
 * day-of-month headers, and lets the user step back or forward by whole weeks or jump back to the
 * current week. The static dayOfWeek(int) turns the week offset distanceWeek into seven timestamp
 * strings. getWorkPlanEntitys queries the DAO over that range, fills each day that has no record
 * with a blank one, and notes in two maps which days have no record and which have a record with
 * status "01". setTextViewWeekMark reads those maps to colour each day's mark, so it must run
 * after getWorkPlanEntitys. Tapping a day header scrolls the list to that row, highlights the
 * header and shows its full date.
 */
package net.fentalio.vsfa.v108v.proof;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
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
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v108v.proof.entity.MS136_WorkRecordScoreEntity;

/**
 * Handles its own clicks: every header, the back button and the week navigation buttons are wired
 * to this through OnNoRepeatClickListener.
 */
public class WorkReview4JMLMFActivity extends VSfaBaseActivity implements View.OnClickListener {
    private TextView txvDate;//显示当期日期
    private RecyclerListView listview;
    private WeekContentAdapter mWeekContentAdapter;

    private TextView txvMonday;//周一
    private TextView txvTuesday;//周二
    private TextView txvWednesday;//周三
    private TextView txvThursday;//周四
    private TextView txvFriday;//周五
    private TextView txvSaturday;//周六
    private TextView txvSunday;//周日

    private TextView txvMondayMark;//周一
    private TextView txvTuesdayMark;//周二
    private TextView txvWednesdayMark;//周三
    private TextView txvThursdayMark;//周四
    private TextView txvFridayMark;//周五
    private TextView txvSaturdayMark;//周六
    private TextView txvSundayMark;//周日

    /**
     * Header currently drawn in the highlight colour; onCreate sets it to today's weekday, so it
     * is never null once the activity is created.
     */
    private TextView mlastClickView;

    /**
     * Source of the week's records, queried by date range in getWorkPlanEntitys.
     */
    private MS136_WorkRecordScoreEntity.WorkProofPlanDao mWorkPlanDao;

    // 未审核计划
    private final Map<String, Boolean> unAuditPlanMap = new HashMap<>();
    // 未填写计划
    private final Map<String, Boolean> unPlanMap = new HashMap<>();

    /**
     * Lazily filled cache behind getWorkTypeList.
     */
    private Map<String, String> mWorkTypeKeyVlaueMap;


    // 0--- 本周   -1----上周  +1 ----下周
    private int distanceWeek = 0;
    /**
     * 1 - 7 对应周一到周日
     */
    private int dayOfWeek = 1;


    /**
     * Index 0 is Monday, matching the order of the seven dates from dayOfWeek(int); used to build
     * each row's weekName.
     */
    public static final String[] intWeekNum = {"一", "二", "三", "四", "五", "六", "日"};


    /**
     * 获取 某周内所有日期
     *
     * @param distanceWeek +/-  与当前周 + 1 -
     * @return 从周一到周日的7个日期字符串
     */
    public static List<String> dayOfWeek(int distanceWeek) {
        List<String> listString = new ArrayList<>();
        // Moves by whole weeks first and only then finds that week's Monday, so the offset keeps
        // the current weekday and time.
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        calendar.add(Calendar.WEEK_OF_YEAR, distanceWeek);
        Calendar calendarMonday;

        // Calendar numbers Sunday as 1, and weeks here start on Monday, so a Sunday belongs to the
        // week whose Monday is six days earlier.
        if (calendar.get(Calendar.DAY_OF_WEEK) == 1) {
            calendar.add(Calendar.DATE, -6);
            calendarMonday = (Calendar) calendar.clone();
        } else {
            // For Monday (2) through Saturday (7) the shift back to Monday is 2 minus the weekday,
            // e.g. Thursday (5) gives -3 and Monday gives 0.
            int i = -(calendar.get(Calendar.DAY_OF_WEEK) - 1 - 1);
            calendarMonday = (Calendar) calendar.clone();
            calendarMonday.add(Calendar.DATE, i);
        }

        for (int index = 0; index < 7; index++) {
            Calendar calendarOther = (Calendar) calendarMonday.clone();
            calendarOther.add(Calendar.DATE, index);
            // The time of day from the clock is kept; callers use the first ten characters
            // (yyyy-MM-dd) as a date key and characters 8 to 9 as the day of month.
            listString.add(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendarOther));

        }
        return listString;
    }

    /**
     * Maps a header id to its list row and to its index in the dayOfWeek(int) list, 0 for Monday
     * to 6 for Sunday; an unknown id falls back to 0.
     */
    private int getListViewPosition(int viewId) {
        switch (viewId) {
            case R.id.txvMonDay:
                return 0;
            case R.id.txvTuesday:
                return 1;
            case R.id.txvWednesday:
                return 2;
            case R.id.txvThursday:
                return 3;
            case R.id.txvFriday:
                return 4;
            case R.id.txvSaturday:
                return 5;
            case R.id.txvSunday:
                return 6;
        }
        return 0;
    }

    /**
     * Takes 1 for Monday to 7 for Sunday, the same numbering as the dayOfWeek field; anything else
     * returns the Monday mark.
     */
    private TextView getWeekMarkView(int dayOfWeek){

        switch (dayOfWeek) {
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
            default:
                return txvMondayMark;
        }

    }

    /**
     * Same 1 to 7 numbering as getWeekMarkView; anything else returns the Monday header.
     */
    private TextView getWeekView(int dayOfWeek){
        switch (dayOfWeek) {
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
            default:
                return txvMonday;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                this.onBackPressed();
                break;
            // refreshView sets txvDate to the current weekday of the new week, and the line after
            // it replaces that with the date of the header still highlighted, so the chosen day
            // carries over between weeks.
            case R.id.lastWeek:
                distanceWeek--;
                refreshView();
                txvDate.setText(dayOfWeek(distanceWeek).get(getListViewPosition(mlastClickView.getId())).substring(0, 10));
                break;
            case R.id.nextWeek:
                distanceWeek++;
                refreshView();
                txvDate.setText(dayOfWeek(distanceWeek).get(getListViewPosition(mlastClickView.getId())).substring(0, 10));
                break;
            // Offset 0 returns to the week containing today.
            case R.id.txtCurrentWeek:
                distanceWeek = 0;
                refreshView();
                txvDate.setText(dayOfWeek(distanceWeek).get(getListViewPosition(mlastClickView.getId())).substring(0, 10));
                break;
            case R.id.txvMonDay:
            case R.id.txvTuesday:
            case R.id.txvWednesday:
            case R.id.txvThursday:
            case R.id.txvFriday:
            case R.id.txvSaturday:
            case R.id.txvSunday:
                // The header index is also the row position, because getWorkPlanEntitys always
                // returns exactly seven rows in Monday-to-Sunday order.
                listview.setSelection(getListViewPosition(v.getId()));
                // Resets the previous header to the normal text colour before the tapped one is
                // highlighted.
                if (mlastClickView != null) {
                    mlastClickView.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
                }
                ((TextView) v).setTextColor(ContextCompat.getColor(this, R.color.other_button_text_color_secondary));
                mlastClickView = (TextView) v;
                txvDate.setText(dayOfWeek(distanceWeek).get(getListViewPosition(v.getId())).substring(0, 10));
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.proof_work_plan);
        mWorkPlanDao = new MS136_WorkRecordScoreEntity.WorkProofPlanDao(this);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnRight).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.title_work_proof_review);

        txvDate = findViewById(R.id.txvDate);//显示当期日期

        findViewById(R.id.lastWeek).setOnClickListener(new OnNoRepeatClickListener(this));//上一周
        findViewById(R.id.nextWeek).setOnClickListener(new OnNoRepeatClickListener(this));//下一周
        findViewById(R.id.txtCurrentWeek).setOnClickListener(new OnNoRepeatClickListener(this));//本周

        //周一
        txvMonday = findViewById(R.id.txvMonDay);
        txvMonday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvMondayMark = findViewById(R.id.txvMondayMark);
        //周二
        txvTuesday = findViewById(R.id.txvTuesday);
        txvTuesday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvTuesdayMark = findViewById(R.id.txvTuesdayMark);
        //周三
        txvWednesday = findViewById(R.id.txvWednesday);
        txvWednesday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvWednesdayMark = findViewById(R.id.txvWednesdayMark);
        //周四
        txvThursday = findViewById(R.id.txvThursday);
        txvThursday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvThursdayMark = findViewById(R.id.txvThursdayMark);
        //周五
        txvFriday = findViewById(R.id.txvFriday);
        txvFriday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvFridayMark = findViewById(R.id.txvFridayMark);
        //周六
        txvSaturday = findViewById(R.id.txvSaturday);
        txvSaturday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvSaturdayMark = findViewById(R.id.txvSaturdayMark);
        //周日
        txvSunday = findViewById(R.id.txvSunday);
        txvSunday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvSundayMark = findViewById(R.id.txvSundayMark);

        // Calendar gives Sunday 1 through Saturday 7; subtracting one and turning 0 into 7 gives
        // Monday 1 through Sunday 7, e.g. Wednesday (4) becomes 3.
        dayOfWeek = VSfaInnerClock.getCurrentCalendar().get(Calendar.DAY_OF_WEEK) - 1;
        if (dayOfWeek == 0) {
            dayOfWeek = 7;
        }

        // This must happen before any click can arrive, since the week navigation cases call
        // mlastClickView.getId() without a null check.
        mlastClickView = getWeekView(dayOfWeek);
        mlastClickView.setTextColor(ContextCompat.getColor(this, R.color.other_button_text_color_secondary));

        ///-------工作计划列表---------------
        listview = findViewById(R.id.listView);
        // Building the adapter items also fills unPlanMap and unAuditPlanMap, which
        // setTextViewWeekMark reads at the end of onCreate.
        mWeekContentAdapter = new WeekContentAdapter(this, getWorkPlanEntitys());
        listview.setAdapter(mWeekContentAdapter);

        // Rows are indexed from 0, so today's weekday number minus one is its row.
        listview.setSelection(dayOfWeek - 1);

        initTextview(dayOfWeek(distanceWeek));

        //设置每天图标
        setTextViewWeekMark();
    }

    /**
     * 更新视图
     */
    private void refreshView() {
        initTextview(dayOfWeek(distanceWeek));
        // Rebuilding the items here refills the status maps for the new week before
        // setTextViewWeekMark reads them.
        mWeekContentAdapter.setOriginalItems(getWorkPlanEntitys());
        mWeekContentAdapter.refresh();
        // Scrolls to the row of today's weekday, kept in the dayOfWeek field, not to the
        // highlighted header's row.
        listview.setSelection(dayOfWeek - 1);
        setTextViewWeekMark();
    }

    /**
     * 初始化日期
     *
     * @param dayOfWeek 从周一到周日的7个日期字符串
     */
    private void initTextview(List<String> dayOfWeek) {
        // A null list or one with fewer than seven dates leaves every label as it was.
        if (dayOfWeek == null || dayOfWeek.size() < 7) {
            return;
        }

        // The parameter shadows the field, so this.dayOfWeek is needed to pick today's weekday
        // within the given week.
        txvDate.setText(dayOfWeek.get(this.dayOfWeek - 1).substring(0, 10));
        // Characters 8 to 9 of "yyyy-MM-dd ..." are the two-digit day of month shown on each
        // header.
        txvMonday.setText(dayOfWeek.get(0).substring(8, 10));
        txvTuesday.setText(dayOfWeek.get(1).substring(8, 10));
        txvWednesday.setText(dayOfWeek.get(2).substring(8, 10));
        txvThursday.setText(dayOfWeek.get(3).substring(8, 10));
        txvFriday.setText(dayOfWeek.get(4).substring(8, 10));
        txvSaturday.setText(dayOfWeek.get(5).substring(8, 10));
        txvSunday.setText(dayOfWeek.get(6).substring(8, 10));

    }

    /**
     * Binds one record per row of the item layout, with planned and actual data for morning and
     * afternoon.
     */
    static class WeekContentAdapter extends BaseAdapterEx3<MS136_WorkRecordScoreEntity> {
        public WeekContentAdapter(Context context, List<MS136_WorkRecordScoreEntity> listData) {
            super(context, R.layout.proof_work_review_list_item_jmlmf, listData);
        }

        @Override
        public void convertView(ViewHolder vh, MS136_WorkRecordScoreEntity itemData) {
            vh.getTextView(R.id.txvAMWeek).setText(itemData.weekName);
            vh.getTextView(R.id.txvAddress_AM).setText(TextUtils.valueOfNoNull(itemData.getAMPlanAddress()));
            vh.getTextView(R.id.txvAddress_PM).setText(TextUtils.valueOfNoNull(itemData.getPMPlanAddress()));

            vh.getTextView(R.id.txvAMContent).setText(TextUtils.valueOfNoNull(itemData.getAMPlanContent()));

            vh.getTextView(R.id.autoCompleteTextView_AM).setText(TextUtils.valueOfNoNull(itemData.getAMActualAddress()));
            vh.getTextView(R.id.autoCompleteTextView_PM).setText(TextUtils.valueOfNoNull(itemData.getPMActualAddress()));
            // The efficiency fraction is turned into a BigDecimal, multiplied by 100 and
            // formatted, and "%%" adds a literal percent sign, so 0.85 is shown as the formatted
            // 85 followed by "%".
            vh.getTextView(R.id.txvInfo).setText(String.format("%s%%", NumberUtils.getPrice(Utils.obj2BigDecimal(itemData.getEffeciency()).multiply(BigDecimal.valueOf(100)))));
            vh.getTextView(R.id.txvRemark).setText(TextUtils.valueOfNoNull(itemData.getSummaryContent()));
        }
    }

    /**
     * 生成所选周内每天的工作计划
     *
     * @return 返回工作计划列表
     */
    private List<MS136_WorkRecordScoreEntity> getWorkPlanEntitys() {
        List<MS136_WorkRecordScoreEntity> listData = new ArrayList<>();

        List<String> dayOfWeek = dayOfWeek(distanceWeek);

        // Cleared first so days flagged for the week shown before do not keep their marks.
        unAuditPlanMap.clear();
        unPlanMap.clear();

        //查询本周链表
        List<MS136_WorkRecordScoreEntity> planList = mWorkPlanDao.getPlanList(dayOfWeek.get(0), dayOfWeek.get(6));
        // 键 日期  值：工作计划实体
        Map<String, MS136_WorkRecordScoreEntity> planMap = new LinkedHashMap<>();
        for (MS136_WorkRecordScoreEntity workPlanEntity : planList) {
            // Records without a plan date are skipped; if two records share a date, the later one
            // in planList replaces the earlier one in this map.
            if (!TextUtils.isEmpty(workPlanEntity.getPlanDate())) {
                planMap.put(workPlanEntity.getPlanDate().substring(0, 10), workPlanEntity);
            }
        }
        //为本周每天准备工作计划实体，没有计划的日期新建空实体
        for (int dayOfWeekNumber = 0; dayOfWeekNumber <= 6; dayOfWeekNumber++) {
            String date = dayOfWeek.get(dayOfWeekNumber);

            MS136_WorkRecordScoreEntity workPlanEntity = planMap.get(date.substring(0, 10));
            if (workPlanEntity == null) {

                // A blank record keeps the list at seven rows; its planDate is the full timestamp
                // string, and the day is flagged as having no record.
                workPlanEntity = new MS136_WorkRecordScoreEntity();
                workPlanEntity.weekName = "周" + intWeekNum[dayOfWeekNumber];
                workPlanEntity.setPlanDate(date);
                unPlanMap.put(date.substring(0, 10), true);
            } else {
                workPlanEntity.weekName = "周" + intWeekNum[dayOfWeekNumber];
                // Days whose record has status "01" are flagged for the yellow mark.
                if ("01".equals(workPlanEntity.getWorkStatus())) {
                    unAuditPlanMap.put(date.substring(0, 10), true);
                }
            }
            listData.add(workPlanEntity);
        }
        return listData;
    }

    /**
     * Loads the key-value pairs for "C239" once and reuses them; a null result would be requested
     * again on the next call.
     */
    private Map<String, String> getWorkTypeList() {
        if (mWorkTypeKeyVlaueMap == null) {
            mWorkTypeKeyVlaueMap = SCM04_LesseeKey.getKeyValues("C239");
        }

        return mWorkTypeKeyVlaueMap;
    }

    private void setTextViewWeekMark() {
        List<String> dayOfWeek = dayOfWeek(distanceWeek);
        for (int i = 0; i < 7; i++) {
            String keyDate = dayOfWeek.get(i).substring(0, 10);
            TextView textView = getWeekMarkView(i + 1);
            // Both maps store only true, so a missing key means the day is not flagged; a day with
            // no record turns red, which is checked before yellow.
            if (unPlanMap.get(keyDate) != null || unAuditPlanMap.get(keyDate) != null) {
                if (unPlanMap.get(keyDate) != null && unPlanMap.get(keyDate)) {
                    textView.setBackgroundResource(R.drawable.back_group_red_round);
                } else if (unAuditPlanMap.get(keyDate) != null && unAuditPlanMap.get(keyDate)) {
                    textView.setBackgroundResource(R.drawable.back_group_yellow_round);
                } else {
                    // Resource 0 removes the background, so a mark left from the week shown before
                    // is cleared.
                    textView.setBackgroundResource(0);
                }
            } else {
                textView.setBackgroundResource(0);
            }
        }
    }

}
