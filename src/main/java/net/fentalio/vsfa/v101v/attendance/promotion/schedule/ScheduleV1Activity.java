/*
 * Shows and edits the promotion schedule for one Monday-to-Sunday week: for each weekday it lists
 * every customer and lets the user pick plans, then saves the week and queues it for upload.
 * distanceWeek selects the week relative to the current clock, and dayOfWeek turns it into seven
 * dates. Every week change runs the same order of steps: move distanceWeek, reload
 * selectedMS207_PromotionPlanEntityMaps from the database, push the week and map into the adapter,
 * refresh it, then redraw the per-day marks. compareData and save both key plans by customer ID,
 * weekday number and flight ID, the same key that updateSelectedMap builds.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sylatia.datasync2.SyncTaskManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v101v.attendance.promotion.MS207_PromotionPlanEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 *  1.2	排班计划修改保存时按周为单位点击保存，不提供连续提交的功能
 *  1.4	当周某一天没有做排班时，其对应的排班导航栏位置标识为红点
 */
public class ScheduleV1Activity extends VSfaBaseActivity implements View.OnClickListener ,ScheduleV1Adapter.UpdateInterface{
    private static final String TAG = "ScheduleV1Activity";
    private ExpandableListView expandableListView;
	/**
	 * Used only in the offset formula inside dayOfWeek(int), where it stands for Monday, so the
	 * computed start day is a Monday.
	 */
	private final int dayOfWeek = 1;
	private TextView txvMondayMark;
    private TextView txvMonday;
    private TextView txvTuesdayMark;
    private TextView txvTuesday;
    private TextView txvWednesdayMark;
    private TextView txvWednesday;
    private TextView txvThursdayMark;
    private TextView txvThursday;
    private TextView txvFridayMark;
    private TextView txvFriday;
    private TextView txvSaturdayMark;
    private TextView txvSaturday;
    private TextView txvSundayMark;
    private TextView txvSunday;
    private TextView txvDate;
    /**
     * Dates ("yyyy-MM-dd") mapped to whether they have at least one plan. setWeekUnfinishMark
     * resets the shown week's dates to false before marking the planned ones.
     */
    private final Map<String, Boolean> havePlanContentMap = new HashMap<String, Boolean>();
    /**
     * Week offset from the current week: 0 is this week, 1 is next week, negative values are past
     * weeks; onCreate starts it at 1.
     */
    private int distanceWeek = 0;
    private ScheduleV1Adapter scheduleAdapter;
    /**
     * Day label that is currently highlighted; its colour is reset to black when another day label
     * is clicked.
     */
    private TextView mlastClickView;
	/**
	 * Plans of the shown week keyed by customerID + weekday (1-7) + promotionFlightID with no
	 * separator; updateSelectedMap clears and refills this same instance, which is then passed to
	 * the adapter.
	 */
	private Map<String,MS207_PromotionPlanEntity> selectedMS207_PromotionPlanEntityMaps = new TreeMap<>();
    /**
     * 判断当前显示的周数是否与数据库里的数据相同
     * @return true表示不相同，false表示相同
     */
    private boolean compareData(){
        // Works on a copy so that removing matched keys below leaves the adapter's own map
        // unchanged.
        Map<String, MS207_PromotionPlanEntity> maps = new HashMap<>();
        maps.putAll(scheduleAdapter.getSelectedScheduleMap());
        MS207_PromotionPlanEntity.DAO dao = new MS207_PromotionPlanEntity.DAO(this);
        List<String> firstDayList = dayOfWeek(distanceWeek);
        // The range runs from Monday 00:00:00 000 to Sunday 23:59:00 000 of the shown week, using
        // only the "yyyy-MM-dd" part of each generated date.
        List<MS207_PromotionPlanEntity> schedulePlanList = dao.getSchedulePlanList(
                firstDayList.get(0).substring(0, 10) + " 00:00:00 000"
                , dayOfWeek(distanceWeek).get(6).substring(0, 10) + " 23:59:00 000");
        //如果数据库没有数据，则只要Adapter中有数据就是不相同的
        if(schedulePlanList == null || schedulePlanList.isEmpty()){
            return !maps.isEmpty();
        }//如果数据库的数据量和设置的Adapter中的数据量是不相同的
        else if(schedulePlanList.size() != maps.size()){
            return true;
        }else {//数据库中的数据量和设置Adapter中的数据量相同
            // Each database row is tried against all seven weekday numbers, because the row's
            // weekday is not worked out here; any key that exists in the copy is checked.
            for(int daysIndex = 0;daysIndex < schedulePlanList.size(); daysIndex++){
                for(int weekDays=1; weekDays < 8;weekDays++) {
                    MS207_PromotionPlanEntity mP = schedulePlanList.get(daysIndex);
                    String key = mP.getCustomerID() + weekDays+mP.getPromotionFlightID();
                    MS207_PromotionPlanEntity getValue = maps.get(key);
                    if(getValue != null ) {
                        // A key is counted as unchanged only when the database row's TID ends with
                        // the edited entry's TID; only then is it dropped from the copy.
                        if (mP.getTID().endsWith(getValue.getTID())) {
                            //因为这个组中的数据都相同则移除
                            maps.remove(key);
                        }
                    }
                }
            }
            //比较后剩余的数据如果不为0，则表明是与数据库中的数据不相同，否则相同。
            return !maps.isEmpty();
        }
    }
    /**
     * 获取一周周一到周日的日期
     */
    private List<String>  dayOfWeek(int week ){
        List<String> dayOfWeekList = new ArrayList<>();
        // Starts from the app's inner clock, so the generated dates keep the current time of day;
        // callers cut them to 10 characters where only the date matters.
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        // Shifts by whole weeks, e.g. week = 1 moves to the same weekday next week and week = -1
        // to the same weekday last week.
        calendar.add(Calendar.WEEK_OF_MONTH,week);
        Calendar tmpCalendar;
        // Calendar counts Sunday as 1, so a Sunday goes back 6 days to reach the Monday of its
        // week instead of forward to the next Monday.
        if(calendar.get(Calendar.DAY_OF_WEEK) == 1){
            calendar.add(Calendar.DAY_OF_YEAR,-6);
            tmpCalendar = (Calendar)calendar.clone();
        }else{
            //对日期的处理问题（开始日期）
            int dayWeek =  -(calendar.get(Calendar.DAY_OF_WEEK) - 1 - dayOfWeek);
            tmpCalendar = (Calendar) calendar.clone();
            tmpCalendar.add(Calendar.DAY_OF_WEEK, dayWeek);
        }
        //设置日期
        for(int index = 0;index < 7;index++) {
            // Each day is cloned from the Monday, so index 0 is Monday and index 6 is Sunday.
            Calendar calendarTmp = (Calendar) tmpCalendar.clone();
            calendarTmp.add(Calendar.DAY_OF_WEEK,index);
            String dateTime = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendarTmp);
            dayOfWeekList.add(dateTime);
        }
        return dayOfWeekList;
    }

    /**
     * Maps a day label's view ID to its group index in the list, Monday 0 through Sunday 6; an
     * unknown ID falls back to 0.
     */
    private int getListViewPosition(int views){
        if(views == R.id.txvMonDay){
            return 0;
        }else if(views == R.id.txvTuesday){
            return 1;
        }else if(views == R.id.txvWednesday){
            return 2;
        }else if(views == R.id.txvThursday){
            return 3;
        }else if(views == R.id.txvFriday){
            return 4;
        }else if(views == R.id.txvSaturday){
            return 5;
        }else if(views == R.id.txvSunday){
            return 6;
        }
        return 0;
    }
    //获取对应的一周的TextView
    private TextView getWeekView(int dayOfWeek){
        // Takes 1 for Monday through 7 for Sunday; any other value gives the Monday label.
        switch (dayOfWeek){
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
    //初始化日期
    private void initTextview(List<String> dayOfWeekList){
        // Needs the seven Monday-first dates from dayOfWeek: the header shows Monday's
        // "yyyy-MM-dd" and each day label shows characters 8-10, the day of the month.
        if(dayOfWeekList!=null && dayOfWeekList.size()>=7){
            txvDate.setText(dayOfWeekList.get(0).substring(0,10));
            txvMonday.setText(dayOfWeekList.get(0).substring(8, 10));
            txvTuesday.setText(dayOfWeekList.get(1).substring(8,10));
            txvWednesday.setText(dayOfWeekList.get(2).substring(8,10));
            txvThursday.setText(dayOfWeekList.get(3).substring(8,10));
            txvFriday.setText(dayOfWeekList.get(4).substring(8,10));
            txvSaturday.setText(dayOfWeekList.get(5).substring(8,10));
            txvSunday.setText(dayOfWeekList.get(6).substring(8,10));
        }
    }
    /**
     * Binds the title bar, the week navigation buttons and the seven day labels to this activity's
     * onClick, with each click wrapped in OnNoRepeatClickListener.
     */
    private void initView(){
        // Every mark starts with this drawable, marking the day as having no plan;
        // setWeekUnfinishMark later clears it for days that have plans.
        int green_round = R.drawable.back_group_red_round;
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        Button btnRight = findViewById(R.id.btnRight);
        btnRight.setText(this.getString(R.string.label_save));
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        TextView lblTitle = findViewById(R.id.txvTitle);
        lblTitle.setText(R.string.title_work_schedule);
        txvDate = findViewById(R.id.txvDate);
        findViewById(R.id.lastWeek).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.nextWeek).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.txtCurrentWeek).setOnClickListener(new OnNoRepeatClickListener(this));
        txvMonday = findViewById(R.id.txvMonDay);
        txvMonday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvMondayMark = findViewById(R.id.txvMondayMark);
        txvMondayMark.setBackgroundResource(green_round);
        txvTuesday = findViewById(R.id.txvTuesday);
        txvTuesday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvTuesdayMark = findViewById(R.id.txvTuesdayMark);
        txvTuesdayMark.setBackgroundResource(green_round);
        txvWednesday = findViewById(R.id.txvWednesday);
        txvWednesday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvWednesdayMark = findViewById(R.id.txvWednesdayMark);
        txvWednesdayMark.setBackgroundResource(green_round);
        txvThursday = findViewById(R.id.txvThursday);
        txvThursday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvThursdayMark = findViewById(R.id.txvThursdayMark);
        txvThursdayMark.setBackgroundResource(green_round);
        txvFriday = findViewById(R.id.txvFriday);
        txvFriday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvFridayMark = findViewById(R.id.txvFridayMark);
        txvFridayMark.setBackgroundResource(green_round);
        txvSaturday = findViewById(R.id.txvSaturday);
        txvSaturday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvSaturdayMark = findViewById(R.id.txvSaturdayMark);
        txvSaturdayMark.setBackgroundResource(green_round);
        txvSunday = findViewById(R.id.txvSunday);
        txvSunday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvSundayMark = findViewById(R.id.txvSundayMark);
        txvSundayMark.setBackgroundResource(green_round);
    }

    /**
     * Back always asks for confirmation first; only the confirm button closes the screen, and
     * super.onBackPressed is never called.
     */
    @Override
    public void onBackPressed() {
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back, R.string.label_cancel, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        }, R.string.label_sure, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.btnLeft) {
            this.onBackPressed();
        }
        else if(viewId == R.id.btnRight){
           saveSelectDialog();
        }
        else if(viewId == R.id.lastWeek){
            // The "unsaved changes" prompt appears only for future weeks (distanceWeek > 0); for
            // the current or past weeks the week changes straight away and edits are dropped.
            boolean compareData = compareData();
            if (distanceWeek > 0 && compareData){
                showEnsureDialog(2);
                return;
            }
            distanceWeek--;
            initTextview(dayOfWeek(distanceWeek));
            // Reloading the map before handing it to the adapter makes the adapter and the marks
            // show the new week's stored plans.
            updateSelectedMap();
            scheduleAdapter.setDistanceWeek(distanceWeek);
            scheduleAdapter.setSelectedScheduleMap(selectedMS207_PromotionPlanEntityMaps);
            scheduleAdapter.refresh();
            setWeekUnfinishMark();
        }else if(viewId == R.id.nextWeek){
            boolean compareData = compareData();
            if (distanceWeek > 0 && compareData){
                showEnsureDialog(1);
                return;
            }
            distanceWeek++;
            updateSelectedMap();
            initTextview(dayOfWeek(distanceWeek));
            scheduleAdapter.setDistanceWeek(distanceWeek);
            scheduleAdapter.setSelectedScheduleMap(selectedMS207_PromotionPlanEntityMaps);
            scheduleAdapter.refresh();
            setWeekUnfinishMark();
        }else if(viewId == R.id.txtCurrentWeek){
            boolean compareData = compareData();
            if (distanceWeek > 0 && compareData){
                showEnsureDialog(0);
                return;
            }
            distanceWeek = 0;
            updateSelectedMap();
            initTextview(dayOfWeek(distanceWeek));
            scheduleAdapter.setDistanceWeek(distanceWeek);
            scheduleAdapter.setSelectedScheduleMap(selectedMS207_PromotionPlanEntityMaps);
            scheduleAdapter.refresh();
            setWeekUnfinishMark();
        }else if(viewId == R.id.txvMonDay || viewId == R.id.txvTuesday ||viewId == R.id.txvWednesday
                ||viewId == R.id.txvThursday || viewId == R.id.txvFriday || viewId == R.id.txvSaturday
                || viewId == R.id.txvSunday){
            // Scrolls the list so the tapped day's group is shown, then moves the highlight colour
            // from the last tapped label to this one.
            expandableListView.setSelectedGroup(getListViewPosition(view.getId()));
            //恢复之前选中的textview样式
            if (mlastClickView != null) {
                mlastClickView.setTextColor(ContextCompat.getColor(this,R.color.text_color_black));
            }
                //替换当前选中的textview样式
                ((TextView) view).setTextColor(ContextCompat.getColor(this,R.color.other_button_bg_color));
            mlastClickView = ((TextView) view);

        }
    }

    /**
     * Builds seven day groups (keys 0-6), each holding one blank template plan per customer, then
     * opens the screen on next week with every group expanded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        initView();

        // Starts on the week after the current one, so the first week shown and loaded is next
        // week.
        distanceWeek = distanceWeek + 1;

        // Must run before the adapter is created so the adapter receives this week's stored plans.
        updateSelectedMap();

        Map<Integer, List<MS207_PromotionPlanEntity>> scheduleGroup = new TreeMap<>();
        //获取客户
        CustomerEntity.CustomerDao customerDao = new CustomerEntity.CustomerDao(this);
        List<CustomerEntity> allValidCustomer = customerDao.getList();
        for (int dayIndex = 0;dayIndex < 7;dayIndex++){
            // The group map starts empty, so this lookup finds nothing and each day gets a new
            // list.
            List<MS207_PromotionPlanEntity> scheduleChild =  scheduleGroup.get(dayIndex);
            if(scheduleChild == null || scheduleChild.isEmpty()) {
                scheduleChild = new ArrayList<>();
            }
            if(allValidCustomer != null && ! allValidCustomer.isEmpty()) {
                for (int counter = 0; counter < allValidCustomer.size(); counter++) {
                    CustomerEntity CustomerEntity = allValidCustomer.get(counter);
                    MS207_PromotionPlanEntity MS207_PromotionPlanEntity = new MS207_PromotionPlanEntity();
                    // Each template gets a new random TID and has no plan date or flight; the
                    // person and account come from the last login.
                    MS207_PromotionPlanEntity.setTID(RandomUtils.getRrandomUUID());
                    MS207_PromotionPlanEntity.setCustomerID(CustomerEntity.getTID());
                    MS207_PromotionPlanEntity.setCustomerName(CustomerEntity.getCustomerName());
                    MS207_PromotionPlanEntity.setPlanDate(null);
                    MS207_PromotionPlanEntity.setIsDelete("0");
                    MS207_PromotionPlanEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                    MS207_PromotionPlanEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
                    MS207_PromotionPlanEntity.setPromotionFlightID(null);
                    scheduleChild.add(MS207_PromotionPlanEntity);
                }
            }
            scheduleGroup.put(dayIndex,scheduleChild);
        }

        expandableListView = (ExpandableListView) this.findViewById(R.id.exlvlistview);
        //不显示分组指示器
        expandableListView.setGroupIndicator(null);
        scheduleAdapter = new ScheduleV1Adapter(this,R.layout.new_work_sell_item_group,R.layout.schedule_child_item,scheduleGroup);
        scheduleAdapter.setSelectedScheduleMap(selectedMS207_PromotionPlanEntityMaps);
        scheduleAdapter.setUpdateInterface(this);
        scheduleAdapter.setDistanceWeek(distanceWeek);
        expandableListView.setAdapter(scheduleAdapter);
        expandableListView.setSelection(0);
        // Returning true consumes group clicks, so groups can't be collapsed and stay expanded by
        // the loop below.
        expandableListView .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v,
                                                int groupPosition, long id) {
                        //返回true表示消费掉Group Click事件，分组不会被折叠
                        return true;
                    }
                });
        //展开所有分组
        for (int groupId = 0; groupId < scheduleGroup.size(); groupId++) {
            expandableListView.expandGroup(groupId);
        }
        // Monday is the highlighted day label when the screen opens.
        mlastClickView = getWeekView(1);
        mlastClickView.setTextColor(ContextCompat.getColor(this, R.color.other_button_text_color_secondary));
        List<String> dayOfWeekList = dayOfWeek(distanceWeek);
        initTextview(dayOfWeekList);

        setWeekUnfinishMark();

    }
    /**
     * Builds the upload list from the edited plans, then adds this week's stored rows that are no
     * longer edited, marked with isDelete "1"; it saves, queues the upload, starts the sync
     * service and closes the screen.
     */
    private void save(){
       // The same ID names the queued upload data and the sync service run, which links the two.
       final String uuid = RandomUtils.getRrandomUUID();
        ScheduleV1Adapter mAdapter = (ScheduleV1Adapter) expandableListView.getExpandableListAdapter();
        Map<String, MS207_PromotionPlanEntity> selectedScheduleMap = mAdapter.getSelectedScheduleMap();
        //需要上传的数据
        final List<MS207_PromotionPlanEntity> uploadScheduleList = new ArrayList<>();
        //以当前编辑的数据为准
        Map<String, MS207_PromotionPlanEntity> maps = new HashMap<>();
        Iterator<String> itSchedualList = selectedScheduleMap.keySet().iterator();
    while (itSchedualList.hasNext()){
                String key = itSchedualList.next();
                MS207_PromotionPlanEntity ms207PromotionPlanEntity = selectedScheduleMap.get(key);
                MS207_PromotionPlanEntity mPPL = new MS207_PromotionPlanEntity();
                mPPL.setTID(ms207PromotionPlanEntity.getTID());
                mPPL.setIsDelete("0");
                mPPL.setCustomerID(ms207PromotionPlanEntity.getCustomerID());
                mPPL.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                mPPL.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
                String planDate = ms207PromotionPlanEntity.getPlanDate();
                // Entries without a plan date are left out of the upload and also out of the TID
                // map, so a stored row with the same TID is sent as deleted.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(planDate)){
                    continue;
                }
                Date date = null;
                try {
                    date = DateTimeUtils.parse("yyyy-MM-dd", planDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    LogEx.e(TAG, "解析日期格式的时出错，planDate = " + planDate + e.toString());

                }
                mPPL.setPlanDate(DateTimeUtils.getFormatedDateTime(
                        "yyyy-MM-dd HH:mm:ss SSS", date));
                mPPL.setPromotionFlightID(ms207PromotionPlanEntity.getPromotionFlightID());
                // Keyed by TID so the loop below can tell whether a stored row is still among the
                // edited plans.
                maps.put(mPPL.getTID(),mPPL);
                uploadScheduleList.add(mPPL);
            }
        try {
            MS207_PromotionPlanEntity.DAO dao = new MS207_PromotionPlanEntity.DAO(ScheduleV1Activity.this);
            //获取本周已有的数据并标记isDelete="1"，不在当前编辑数据中的也加入上传列表
            List<MS207_PromotionPlanEntity> weekScheduleList =  dao.getPromotionPlanList(dayOfWeek(distanceWeek).get(0).substring(0, 10) + " 00:00:00 000"
                    , dayOfWeek(distanceWeek).get(6).substring(0, 10) + " 23:59:00 000");
            // Every stored row of the week is flagged "1" and written back by the save below; only
            // rows whose TID is not among the edited plans are also uploaded.
            for (MS207_PromotionPlanEntity ms207PromotionPlanEntity :weekScheduleList){
                ms207PromotionPlanEntity.setIsDelete("1");
                Date date = null;
                // A ParseException here is not caught per row. It reaches the outer catch, which
                // skips the saves and the upload and keeps the screen open.
                date = DateTimeUtils.parse("yyyy-MM-dd", ms207PromotionPlanEntity.getPlanDate());
                ms207PromotionPlanEntity.setPlanDate(DateTimeUtils.getFormatedDateTime(
                        "yyyy-MM-dd HH:mm:ss SSS", date));
                MS207_PromotionPlanEntity mppee = maps.get(ms207PromotionPlanEntity.getTID());
              if(mppee == null){
                  uploadScheduleList.add(ms207PromotionPlanEntity);
              }
            }
            // The upload list is empty only when the week had no stored rows and no edited plan
            // had a date; in that case a message is shown and the screen stays open.
            dao.save(weekScheduleList);
            if(uploadScheduleList.isEmpty()){
               ToastEx.show(R.string.text_info_MsgInfo);
               return;
            }else {
                // The edited rows and the rows marked for deletion are saved locally, then queued
                // for the "MS207_PromotionPlan" table keyed by "TID", and the "SchedulingPlan"
                // upload is started with the same ID.
                new MS207_PromotionPlanEntity.DAO(ScheduleV1Activity.this).save(uploadScheduleList);
                SyncTaskManager.createUploadData(ScheduleV1Activity.this , uuid, "MS207_PromotionPlan", "TID", uploadScheduleList);
                SyncService.startUploadDataService(ScheduleV1Activity.this,"SchedulingPlan", uuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogEx.e(TAG,"保存数据进行上传出错："+e.toString());
            ToastEx.makeTextAndShowLong("保存数据进行上传出错："+e.getMessage());
            return;
        }
        // Reached only after a successful upload hand-off; the empty and error paths return and
        // keep the screen open.
        finish();
    }
    /**
     * Asks for confirmation before save(); cancel just closes the dialog.
     */
    private void saveSelectDialog(){
        MessageUtils.showQuestionMessageBox(ScheduleV1Activity.this, R.string.info_ensure_save
               , R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }/*no*/,R.string.label_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        save();
                    }
                } /*yes*/
        );
    }
    //设置未排班标记
    private void setWeekUnfinishMark(){
        //当前周的日期
        List<String> dayofWeekList = dayOfWeek(distanceWeek);
        // The map keeps entries from weeks shown earlier; only the shown week's dates are reset
        // here.
        for (String day : dayofWeekList) {
            havePlanContentMap.put(day.substring(0, 10), false);
        }
        //获取已经排班的日期
        Map<String, MS207_PromotionPlanEntity> planScheduleMap = scheduleAdapter.getSelectedScheduleMap();
        // Dates come from the adapter's current selections, so unsaved edits count as planned too.
        if(planScheduleMap != null && !planScheduleMap.isEmpty()) {
            Collection<MS207_PromotionPlanEntity> MS207MapsE = planScheduleMap.values();
            for (MS207_PromotionPlanEntity m : MS207MapsE){
                String planDate = TextUtils.valueOfNoNull(m.getPlanDate());
                // Only the first 10 characters ("yyyy-MM-dd") are used as the key; null dates
                // become empty text and are skipped.
                if(planDate.length()>=10) {
                    havePlanContentMap.put(planDate.substring(0, 10), true);
                }
            }
        }
        int green_round = R.drawable.back_group_red_round;
        // The reset loop above makes sure each of the week's dates has an entry; true clears the
        // mark (background 0) and false shows the red round drawable.
        if(havePlanContentMap.get(dayofWeekList.get(0).substring(0,10)) != null && havePlanContentMap.get(dayofWeekList.get(0).substring(0,10)).booleanValue()){
            txvMondayMark.setBackgroundResource(0);
        }else {
            txvMondayMark.setBackgroundResource(green_round);
        }
        if(havePlanContentMap.get(dayofWeekList.get(1).substring(0,10)) != null && havePlanContentMap.get(dayofWeekList.get(1).substring(0,10)).booleanValue()){
            txvTuesdayMark.setBackgroundResource(0);
        }else {
            txvTuesdayMark.setBackgroundResource(green_round);
        }
        if(havePlanContentMap.get(dayofWeekList.get(2).substring(0,10)) != null && havePlanContentMap.get(dayofWeekList.get(2).substring(0,10)).booleanValue()){
            txvWednesdayMark.setBackgroundResource(0);
        }else {
            txvWednesdayMark.setBackgroundResource(green_round);
        }
        if(havePlanContentMap.get(dayofWeekList.get(3).substring(0,10)) != null && havePlanContentMap.get(dayofWeekList.get(3).substring(0,10)).booleanValue()){
            txvThursdayMark.setBackgroundResource(0);
        }else {
            txvThursdayMark.setBackgroundResource(green_round);
        }
        if(havePlanContentMap.get(dayofWeekList.get(4).substring(0,10)) != null && havePlanContentMap.get(dayofWeekList.get(4).substring(0,10)).booleanValue()){
            txvFridayMark.setBackgroundResource(0);
        }else {
            txvFridayMark.setBackgroundResource(green_round);
        }
        if(havePlanContentMap.get(dayofWeekList.get(5).substring(0,10)) != null && havePlanContentMap.get(dayofWeekList.get(5).substring(0,10)).booleanValue()){
            txvSaturdayMark.setBackgroundResource(0);
        }else {
            txvSaturdayMark.setBackgroundResource(green_round);
        }
        if(havePlanContentMap.get(dayofWeekList.get(6).substring(0,10)) != null && havePlanContentMap.get(dayofWeekList.get(6).substring(0,10)).booleanValue()){
            txvSundayMark.setBackgroundResource(0);
        }else {
            txvSundayMark.setBackgroundResource(green_round);
        }
    }
    /**
     * Type 0 jumps to the current week, 1 moves forward a week and 2 moves back a week; after
     * confirmation it runs the same reload sequence as onClick.
     */
    private void showEnsureDialog(final int type){
        MessageUtils.showQuestionMessageBox(ScheduleV1Activity.this, R.string.text_info_skipDate
                , R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }/*no*/,R.string.label_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // Any other type leaves distanceWeek unchanged, but the week is still
                        // reloaded below.
                        switch (type){
                            case 0:
                                distanceWeek = 0;
                                break;
                            case 1:
                                distanceWeek++;
                                break;
                            case 2:
                                distanceWeek--;
                                break;
                        }
                        updateSelectedMap();
                        initTextview(dayOfWeek(distanceWeek));
                        scheduleAdapter.setDistanceWeek(distanceWeek);
                        scheduleAdapter.setSelectedScheduleMap(selectedMS207_PromotionPlanEntityMaps);
                        scheduleAdapter.refresh();
                        setWeekUnfinishMark();
                    }
                } /*yes*/
        );

    }

    /**
     * Called by the adapter through UpdateInterface after a selection changes, so the day marks
     * follow the user's edits.
     */
    @Override
    public void updateSchduleInfo() {
        setWeekUnfinishMark();
    }
    //更新排班计划Map
    private void updateSelectedMap(){
        // Uses the same Monday 00:00 to Sunday 23:59 range as compareData, so both see the same
        // set of rows.
        List<MS207_PromotionPlanEntity> schedulePlanList = new MS207_PromotionPlanEntity.DAO(this)
                .getSchedulePlanList(dayOfWeek(distanceWeek).get(0).substring(0, 10) + " 00:00:00 000"
                        , dayOfWeek(distanceWeek).get(6).substring(0, 10) + " 23:59:00 000");

        // Clearing the shared map means the adapter also loses the previous week's selections once
        // it is refreshed.
        selectedMS207_PromotionPlanEntityMaps.clear();
        if(schedulePlanList != null && !schedulePlanList.isEmpty()){
            for(MS207_PromotionPlanEntity MS207_PromotionPlanEntissVar : schedulePlanList){
                String planDate = MS207_PromotionPlanEntissVar.getPlanDate();


                // If planDate fails to parse, the error is logged and the calendar keeps the
                // current clock time, so the entry falls on today's weekday.
                Calendar cale = VSfaInnerClock.getCurrentCalendar();
                try {
                    cale.setTime(DateTimeUtils.parse("yyyy-MM-dd", planDate));
                } catch (ParseException e) {
                    LogEx.e(TAG, "updateSelectedMap", "planDate=", planDate,e);
                }

                //周一到周日对应1到7
                int month = cale.get(Calendar.DAY_OF_WEEK) - 1;
                // Converts Calendar's Sunday-first numbering to Monday 1 through Sunday 7: Friday
                // (6) gives 5, and Sunday (1) gives 0, which becomes 7.
                if (month == 0)
                    month = 7;

                MS207_PromotionPlanEntity MS207_PromotionPlanEntity = new MS207_PromotionPlanEntity();
                MS207_PromotionPlanEntity.setTID(MS207_PromotionPlanEntissVar.getTID());
                MS207_PromotionPlanEntity.setCustomerID(MS207_PromotionPlanEntissVar.getCustomerID());
                MS207_PromotionPlanEntity.setCustomerName(MS207_PromotionPlanEntissVar.getCustomerName());

                MS207_PromotionPlanEntity.setPlanDate(planDate);
                MS207_PromotionPlanEntity.setIsDelete("0");
                MS207_PromotionPlanEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                MS207_PromotionPlanEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
                MS207_PromotionPlanEntity.setPromotionFlightID(MS207_PromotionPlanEntissVar.getPromotionFlightID());
                // For example, customer "C1" on a Friday with flight "F2" gets the key "C15F2"; a
                // later row with the same customer, weekday and flight replaces the earlier one.
                selectedMS207_PromotionPlanEntityMaps.put(MS207_PromotionPlanEntity.getCustomerID() + month + MS207_PromotionPlanEntity.getPromotionFlightID(), MS207_PromotionPlanEntity);
            }
        }else {
            selectedMS207_PromotionPlanEntityMaps.clear();
        }

    }
}
