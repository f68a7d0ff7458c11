/*
 * Runs a weekly scheduling screen where each day of a Monday-to-Sunday week lists every customer
 * for planning, starting one week after the current week. The week shown is kept as an offset from
 * the current week. Each move loads the stored plans for that week from ScheduleInfoEntity.DAO
 * into a keyed map that the adapter works on, rewrites the date strip and redraws the red markers
 * on days with no plan. Leaving a future week that has differences from storage asks for
 * confirmation first. Saving marks every stored plan of the shown week deleted, writes the current
 * selections back, and queues the affected rows for upload before closing.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fentalio.framework.exception.LogEx;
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
 * 排班页面
 */

public class ScheduleActivity extends VSfaBaseActivity implements View.OnClickListener,ScheduleAdapter.UpdateInterface{
    private static final String TAG = "ScheduleActivity";

    /**
     * Shows the Monday date of the displayed week as yyyy-MM-dd, taken from the first string
     * dayOfWeek(int) returns.
     */
    private TextView txvDate;
    /**
     * Each Mark view carries a red round background while its day has no plan and none once it has
     * one; each plain day view shows the day of month and, when tapped, scrolls the list to that
     * day's group.
     */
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
    /**
     * One group per weekday, position 0 for Monday through 6 for Sunday, each holding one child
     * per customer.
     */
    private ExpandableListView mExpandableListView;
    /**
     * The weekday label currently highlighted; its color is reset to black when another label is
     * tapped.
     */
    private TextView mlastClickView;
    private ScheduleAdapter scheduleAdapter;
    private final int dayOfWeek = Calendar.SUNDAY;
    /**
     * Dates ("yyyy-MM-dd") mapped to whether they have at least one plan. Entries are only ever added.
     */
    private final Map<String, Boolean> havePlanContentMap=new HashMap<>();
    /**
     * Offset in whole weeks from the week of VSfaInnerClock: 0 is the current week, 1 the next,
     * negative values earlier weeks. Every week-dependent query and label is derived from it
     * through dayOfWeek(int).
     */
    private int distanceWeek=0;
    /**
     * Keys are customerID, weekday index (1 Monday to 7 Sunday) and promotionFlightID joined as
     * strings; for example customer "C1" on Wednesday with flight "F7" gives "C13F7".
     * updateSelectedMap clears and refills this same instance, which is also handed to the
     * adapter.
     */
    private Map<String,ScheduleEntity> selectedScheduleEntityMaps=new TreeMap<>();

    /**
     * Order matters here: views are bound first, the offset is set before updateSelectedMap
     * queries storage, and setWeekUnfinishMark runs last because it reads the map back from the
     * adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        initView();
        //显示下周排班计划，因此起始位置在0，结束位置在6
        distanceWeek++;
        // Loads the stored plans of next week into the selection map before the adapter receives
        // it.
        updateSelectedMap();
        Map<Integer,List<ScheduleEntity>> childInfo=new TreeMap<>();
        CustomerEntity.CustomerDao customerDao=new CustomerEntity.CustomerDao(ScheduleActivity.this);
        List<CustomerEntity> customerEntityList=customerDao.getList();
        // Builds seven groups, each with its own new ScheduleEntity per customer, so one customer
        // has seven distinct entities with different random TIDs and no plan date; with a null or
        // empty customer list every group is empty.
        for(int i=0;i<7;i++){
            List<ScheduleEntity> list=childInfo.get(i);
            if (list==null||list.isEmpty()) {
                list=new ArrayList<>();
            }
            //构建每天显示的客户列表
            if(!(customerEntityList==null||customerEntityList.isEmpty())){
                for(int j=0;j<customerEntityList.size();j++){
                    CustomerEntity cu = customerEntityList.get(j);
                    ScheduleEntity scheduleEntity=new ScheduleEntity();
                    scheduleEntity.setTID(RandomUtils.getRrandomUUID());
                    scheduleEntity.setCustomerID(cu.getTID());
                    scheduleEntity.setCustomerName(cu.getCustomerName());
                    scheduleEntity.setPlanDate(null);
                    scheduleEntity.setIsDelete("0");
                    scheduleEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                    scheduleEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
                    scheduleEntity.setPromotionFlightID(null);
                    list.add(scheduleEntity);
                }
            }
            childInfo.put(i,list);
        }
        mExpandableListView = (ExpandableListView)findViewById(R.id.exlvlistview);
        mExpandableListView.setGroupIndicator(null);
        scheduleAdapter = new ScheduleAdapter(ScheduleActivity.this, R.layout.new_work_sell_item_group,
                R.layout.schedule_child_item,  childInfo);
        scheduleAdapter.setSelectedScheduleMap(selectedScheduleEntityMaps);
        scheduleAdapter.setUpdateInterface(this);
        scheduleAdapter.setDistanceWeek(distanceWeek);
        mExpandableListView.setAdapter(scheduleAdapter);
        mExpandableListView.setSelection(0);
        // Returning true consumes header taps, so groups cannot be collapsed; together with the
        // expandGroup loop below, all seven days stay open.
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                return true;
            }
        });
        for(int i = 0; i < childInfo.size(); i++) {
            mExpandableListView.expandGroup(i);
        }
        // Highlights Monday at start, matching list selection 0, which is Monday's group.
        mlastClickView = getWeekView(1);
        mlastClickView.setTextColor(ContextCompat.getColor(ScheduleActivity.this,R.color.presstextcolor2));
        initTextview(dayOfWeek(distanceWeek));
        setWeekUnfinishMark();
    }
    private void initView(){
        findViewById(R.id.btnLeft).setOnClickListener(this);
        Button btn_right = (Button)findViewById(R.id.btnRight);
        btn_right.setText(getString(R.string.label_save));
        btn_right.setOnClickListener(this);
        TextView txvTitle =  (TextView)findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.title_work_schedule);
        txvDate =  (TextView)findViewById(R.id.txvDate);
        findViewById(R.id.lastWeek).setOnClickListener(this);
        findViewById(R.id.nextWeek).setOnClickListener(this);
        findViewById(R.id.txtCurrentWeek).setOnClickListener(this);
        txvMonday =  (TextView)findViewById(R.id.txvMonDay);
        txvMonday.setOnClickListener(this);
        txvMondayMark=(TextView)findViewById(R.id.txvMondayMark);
        txvMondayMark.setBackgroundResource(R.drawable.back_group_red_round);
        txvTuesday=(TextView)findViewById(R.id.txvTuesday);
        txvTuesday.setOnClickListener(this);
        txvTuesdayMark=(TextView)findViewById(R.id.txvTuesdayMark);
        txvTuesdayMark.setBackgroundResource(R.drawable.back_group_red_round);
        txvWednesday=(TextView)findViewById(R.id.txvWednesday);
        txvWednesday.setOnClickListener(this);
        txvWednesdayMark=(TextView)findViewById(R.id.txvWednesdayMark);
        txvWednesdayMark.setBackgroundResource(R.drawable.back_group_red_round);
        txvThursday=(TextView)findViewById(R.id.txvThursday);
        txvThursday.setOnClickListener(this);
        txvThursdayMark=(TextView)findViewById(R.id.txvThursdayMark);
        txvThursdayMark.setBackgroundResource(R.drawable.back_group_red_round);
        txvFriday=(TextView)findViewById(R.id.txvFriday);
        txvFriday.setOnClickListener(this);
        txvFridayMark=(TextView)findViewById(R.id.txvFridayMark);
        txvFridayMark.setBackgroundResource(R.drawable.back_group_red_round);
        txvSaturday=(TextView)findViewById(R.id.txvSaturday);
        txvSaturday.setOnClickListener(this);
        txvSaturdayMark=(TextView)findViewById(R.id.txvSaturdayMark);
        txvSaturdayMark.setBackgroundResource(R.drawable.back_group_red_round);
        txvSunday=(TextView)findViewById(R.id.txvSunday);
        txvSunday.setOnClickListener(this);
        txvSundayMark=(TextView)findViewById(R.id.txvSundayMark);
        txvSundayMark.setBackgroundResource(R.drawable.back_group_red_round);
    }
    /**
     * Maps a weekday label id to its group position by shifting Calendar's Sunday-first numbering
     * to a Monday-first one: Monday gives (2-1-1+7)%7 = 0, Sunday gives (1-1-1+7)%7 = 6. An
     * unknown id yields 0.
     */
    private int getListViewPosition(int textViewID){
        int position = 0;
        switch (textViewID){
            case R.id.txvMonDay:
                position=(Calendar.MONDAY-Calendar.SUNDAY-1+7)%7;
                break;
            case R.id.txvTuesday:
                position=(Calendar.TUESDAY-Calendar.SUNDAY-1+7)%7;
                break;
            case R.id.txvWednesday:
                position=(Calendar.WEDNESDAY-Calendar.SUNDAY-1+7)%7;
                break;
            case R.id.txvThursday:
                position=(Calendar.THURSDAY-Calendar.SUNDAY-1+7)%7;
                break;
            case R.id.txvFriday:
                position=(Calendar.FRIDAY-Calendar.SUNDAY-1+7)%7;
                break;

            case R.id.txvSaturday:
                position=(Calendar.SATURDAY-Calendar.SUNDAY-1+7)%7;
                break;

            case R.id.txvSunday:
                position=(Calendar.SUNDAY-Calendar.SUNDAY-1+7)%7;
                break;

            default: break;
        }
        return position;
    }
    //dayIndex：1为周一，7为周日
    private TextView getWeekView(int dayIndex){
        TextView textView = null;
        switch (dayIndex){
            case 1:
                textView=txvMonday;
                break;
            case 2:
                textView=txvTuesday;
                break;
            case 3:
                textView=txvWednesday;
                break;
            case 4:
                textView=txvThursday;
                break;
            case 5:
                textView=txvFriday;
                break;
            case 6:
                textView=txvSaturday;
                break;
            case 7:
                textView=txvSunday;
                break;
            // Any index outside 1 to 7 falls back to Monday.
            default: textView=txvMonday;
        }
        return textView;
    }
    /**
     * Expects the seven "yyyy-MM-dd HH:mm:ss SSS" strings from dayOfWeek(int): characters 0 to 10
     * are the full date and 8 to 10 the day of month. With null or fewer than seven entries, no
     * label changes.
     */
    private void initTextview(List<String> list){
        if(list!=null&&list.size()>=7) {
            txvDate.setText(list.get(0).substring(0, 10));
            //再逐个赋值
            txvMonday.setText(list.get(0).substring(8, 10));
            txvTuesday.setText(list.get(1).substring(8, 10));
            txvWednesday.setText(list.get(2).substring(8, 10));
            txvThursday.setText(list.get(3).substring(8, 10));
            txvFriday.setText(list.get(4).substring(8, 10));
            txvSaturday.setText(list.get(5).substring(8, 10));
            txvSunday.setText(list.get(6).substring(8, 10));
        }
    }
    /**
     * Returns Monday to Sunday of the week distanceWeek weeks away, as formatted strings.
     * WEEK_OF_MONTH moves the clock by seven days per unit; the current time of day is kept in
     * every string.
     */
    private List<String> dayOfWeek(int distanceWeek){
        List<String> result=new ArrayList<>();
        Calendar currentCal = VSfaInnerClock.getCurrentCalendar();
        currentCal.add(Calendar.WEEK_OF_MONTH, distanceWeek);
        Calendar date = null;
        int week=currentCal.get(Calendar.DAY_OF_WEEK);
        // Sunday needs its own branch because the general offset would give -(1-1-1) = +1, the
        // following Monday; stepping back 6 days reaches the Monday of the same week instead.
        if(week==Calendar.SUNDAY){
            currentCal.add(Calendar.DAY_OF_YEAR, -6);
            date = (Calendar) currentCal.clone();
        }else {
            // Worked example: on a Wednesday DAY_OF_WEEK is 4, so the offset is -(4-1-1) = -2,
            // landing on Monday; on a Monday it is 0.
            int dayOfWeek=-(currentCal.get(Calendar.DAY_OF_WEEK)-1-1);
            date = (Calendar) currentCal.clone();
            date.add(Calendar.DAY_OF_WEEK, dayOfWeek);
        }
        for(int i = 0; i<7; i++){
            Calendar cTime = (Calendar) date.clone();
            cTime.add(Calendar.DAY_OF_WEEK, i);
            result.add(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",cTime));
        }
        return result;
    }
    /**
     * type 0 returns to the current week, 1 moves forward one week and 2 moves back one.
     * Confirming reloads the stored plans through updateSelectedMap, which drops unsaved
     * selections; cancelling keeps both the week and the edits.
     */
    private void showEnsureDialog(final int type){
        MessageUtils.showQuestionMessageBox(this, R.string.text_info_skipDate, R.string.label_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                R.string.label_sure,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (type){
                            case 0:distanceWeek=0;break;
                            case 1:distanceWeek++;break;
                            case 2:distanceWeek--;break;
                            default:break;
                        }
                        updateSelectedMap();
                        initTextview(dayOfWeek(distanceWeek));
                        scheduleAdapter.setDistanceWeek(distanceWeek);
                        scheduleAdapter.setSelectedScheduleMap(selectedScheduleEntityMaps);
                        scheduleAdapter.refresh();
                        setWeekUnfinishMark();
                    }
                });
    }
    /**
     * First sets all seven dates of the displayed week to false, then sets true for each date
     * found in the adapter's selection map. Entries whose plan date is shorter than 10 characters
     * are ignored. A true day clears its marker (resource 0); any other day gets the red dot.
     * Dates from other weeks stay in havePlanContentMap but are not read here.
     */
    private void  setWeekUnfinishMark(){
        Map<String, ScheduleEntity> selectedScheduleEntityMap= scheduleAdapter.getSelectedScheduleMap();
        List<String> weekDays=dayOfWeek(distanceWeek);
        for(String day:weekDays){
            havePlanContentMap.put(day.substring(0,10),false);
        }
        if(selectedScheduleEntityMap!=null&&!selectedScheduleEntityMap.isEmpty()){
            for(ScheduleEntity entity:selectedScheduleEntityMap.values()){
                String planDate= TextUtils.valueOfNoNull(entity.getPlanDate());
                if(planDate.length()>=10){
                    havePlanContentMap.put(planDate.substring(0,10),true);
                }
            }
        }
        // The null check guards unboxing of a missing entry before the Boolean is used as a
        // condition.
        if(havePlanContentMap.get(weekDays.get(0).substring(0,10))!=null
                &&havePlanContentMap.get(weekDays.get(0).substring(0,10))){
            txvMondayMark.setBackgroundResource(0);
        }else {
            txvMondayMark.setBackgroundResource(R.drawable.back_group_red_round);
        }
        if(havePlanContentMap.get(weekDays.get(1).substring(0,10))!=null
                &&havePlanContentMap.get(weekDays.get(1).substring(0,10))){
            txvTuesdayMark.setBackgroundResource(0);
        }else {
            txvTuesdayMark.setBackgroundResource(R.drawable.back_group_red_round);
        }
        if(havePlanContentMap.get(weekDays.get(2).substring(0,10))!=null
                &&havePlanContentMap.get(weekDays.get(2).substring(0,10))){
            txvWednesdayMark.setBackgroundResource(0);
        }else {
            txvWednesdayMark.setBackgroundResource(R.drawable.back_group_red_round);
        }
        if(havePlanContentMap.get(weekDays.get(3).substring(0,10))!=null&&
                havePlanContentMap.get(weekDays.get(3).substring(0,10))){
            txvThursdayMark.setBackgroundResource(0);
        }else {
            txvThursdayMark.setBackgroundResource(R.drawable.back_group_red_round);
        }
        if(havePlanContentMap.get(weekDays.get(4).substring(0,10))!=null
                &&havePlanContentMap.get(weekDays.get(4).substring(0,10))){
            txvFridayMark.setBackgroundResource(0);
        }else {
            txvFridayMark.setBackgroundResource(R.drawable.back_group_red_round);
        }
        if(havePlanContentMap.get(weekDays.get(5).substring(0,10))!=null
                &&havePlanContentMap.get(weekDays.get(5).substring(0,10))){
            txvSaturdayMark.setBackgroundResource(0);
        }else {
            txvSaturdayMark.setBackgroundResource(R.drawable.back_group_red_round);
        }
        if(havePlanContentMap.get(weekDays.get(6).substring(0,10))!=null
                &&havePlanContentMap.get(weekDays.get(6).substring(0,10))){
            txvSundayMark.setBackgroundResource(0);
        }else {
            txvSundayMark.setBackgroundResource(R.drawable.back_group_red_round);
        }
    }

    /**
     * Leaving is confirmed first; confirming finishes without saving, so unsaved selections are
     * lost.
     */
    @Override
    public void onBackPressed() {
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back, R.string.label_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                R.string.label_sure,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ScheduleActivity.this.finish();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        TextView tvSender=null;
        switch (v.getId()) {

            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                saveSelectDialog();
                break;
            case R.id.lastWeek:
                {//上一周
                    // Compares the adapter's selections with the stored plans of the week still on
                    // screen, before the offset changes.
                    boolean isChangeed=compareData();
                    //如果是本周以后且有修改则提示用户
                    if(distanceWeek<=0||!isChangeed){
                        distanceWeek--;
                        initTextview(dayOfWeek(distanceWeek));
                        // Replaces the shared map's contents with the stored plans of the new
                        // week, so unsaved selections are dropped.
                        updateSelectedMap();
                        scheduleAdapter.setDistanceWeek(distanceWeek);
                        scheduleAdapter.setSelectedScheduleMap(selectedScheduleEntityMaps);
                        scheduleAdapter.refresh();
                        setWeekUnfinishMark();
                    }else {
                        showEnsureDialog(2);
                    }
                }
                break;
            case R.id.nextWeek:
                {//下一周
                    boolean isChangeed=compareData();
                    //如果是本周以后且有修改则提示用户
                    if(distanceWeek<=0||!isChangeed){
                        distanceWeek++;
                        updateSelectedMap();
                        initTextview(dayOfWeek(distanceWeek));
                        scheduleAdapter.setDistanceWeek(distanceWeek);
                        scheduleAdapter.setSelectedScheduleMap(selectedScheduleEntityMaps);
                        scheduleAdapter.refresh();
                        setWeekUnfinishMark();
                    }else {
                        showEnsureDialog(1);
                    }

                }
                break;
            case R.id.txtCurrentWeek:
                {//返回本周
                    boolean isChangeed=compareData();
                    //如果是本周以后且有修改则提示用户
                    if(distanceWeek<=0||!isChangeed){
                        distanceWeek=0;
                        updateSelectedMap();
                        initTextview(dayOfWeek(distanceWeek));
                        scheduleAdapter.setDistanceWeek(distanceWeek);
                        scheduleAdapter.setSelectedScheduleMap(selectedScheduleEntityMaps);
                        scheduleAdapter.refresh();
                        setWeekUnfinishMark();
                    }else {
                        showEnsureDialog(0);
                    }

                }
                break;
            case R.id.txvMonDay:
            case R.id.txvSaturday:
            case R.id.txvSunday:
            case R.id.txvTuesday:
            case R.id.txvWednesday:
            case R.id.txvThursday:
            case R.id.txvFriday:

                // Scrolls to the tapped day's group, resets the previous label to black and
                // highlights the tapped one.
                mExpandableListView.setSelectedGroup(getListViewPosition(v.getId()));
                if(mlastClickView!=null) {
                    mlastClickView.setTextColor(ContextCompat.getColor(this, R.color.text_color_black));
                }
                tvSender=(TextView)v;
                tvSender.setTextColor( ContextCompat.getColor(this, R.color.checktextcolor ));
                mlastClickView=tvSender;
                break;
            default:
                break;
        }
    }

    /**
     * Converts each dated selection into a plan row keyed by its TID, then loads the stored plans
     * of the displayed week and marks them all deleted. Stored plans whose TID is no longer
     * selected are added to the upload list as deletions. Both lists are saved, and the upload
     * list is queued for sync under one uuid. The screen closes only when all of this succeeds.
     */
    private void save(){
        String uuid = RandomUtils.getRrandomUUID();
        Map<String,ScheduleEntity> selectedScheduleEntityMap= ((ScheduleAdapter)mExpandableListView.getExpandableListAdapter()).getSelectedScheduleMap();
        List<MS207_PromotionPlanEntity> uploadList=new ArrayList<>();
        Map<String,MS207_PromotionPlanEntity> scheduleEntityMap=new HashMap<>();
        for(String key:selectedScheduleEntityMap.keySet()){
            ScheduleEntity entity=selectedScheduleEntityMap.get(key);
            MS207_PromotionPlanEntity promotionPlanEntity =new MS207_PromotionPlanEntity();
            promotionPlanEntity.setTID(entity.getTID());
            promotionPlanEntity.setIsDelete("0");
            promotionPlanEntity.setCustomerID(entity.getCustomerID());
            promotionPlanEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            promotionPlanEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            String planDateStr=entity.getPlanDate();
            //排班时间为空，所以不用处理
            if(TextUtils.isEmptyOrOnlyWhiteSpace(planDateStr)){
                continue;
            }
            Date planDate=null;
            try {
                planDate= DateTimeUtils.parse("yyyy-MM-dd", planDateStr);
            } catch (ParseException e) {
                e.printStackTrace();
                LogEx.e(TAG,"解析日期格式的时出错，"+"planDate = "+planDateStr+e.toString());
            }

            promotionPlanEntity.setPlanDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",planDate));
            promotionPlanEntity.setPromotionFlightID(entity.getPromotionFlightID());
            // Indexed by TID so stored plans can be matched against the current selections below.
            scheduleEntityMap.put(promotionPlanEntity.getTID(),promotionPlanEntity);
            uploadList.add(promotionPlanEntity);
        }
        try {
            MS207_PromotionPlanEntity.DAO promptionPlanDao=new MS207_PromotionPlanEntity.DAO(this);
            // Query range runs from Monday 00:00:00 000 to Sunday 23:59:00 000 of the displayed
            // week.
            List<MS207_PromotionPlanEntity> dataList = promptionPlanDao.getPromotionPlanList(dayOfWeek(distanceWeek).get(0).substring(0,10)+" 00:00:00 000",dayOfWeek(distanceWeek).get(6).substring(0,10)+" 23:59:00 000");
            for(MS207_PromotionPlanEntity entity:dataList){
                // Every stored plan is flagged deleted here; one still selected also sits in
                // uploadList with IsDelete "0", while one no longer selected is added to
                // uploadList with this deleted flag.
                entity.setIsDelete("1");
                //日期统一为 yyyy-MM-dd HH:mm:ss SSS 格式
                    entity.setPlanDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",DateTimeUtils.parse("yyyy-MM-dd", entity.getPlanDate())));

                MS207_PromotionPlanEntity promotionPlanEntity=scheduleEntityMap.get(entity.getTID());
                if(promotionPlanEntity==null) {
                    uploadList.add(entity);
                }
            }
            // dataList is saved before uploadList, so a kept plan's copy with IsDelete "0" is
            // written second.
            promptionPlanDao.save(dataList);
            // uploadList is empty only when there are no dated selections and no stored plans for
            // the week; a message is shown and the screen stays open.
            if(uploadList.isEmpty()){
                ToastEx.show(R.string.text_info_MsgInfo);
                return ;
            }
            promptionPlanDao.save(uploadList);
            // The same uuid ties the queued rows for "MS207_PromotionPlan", keyed by "TID", to the
            // upload service started next.
            SyncTaskManager.createUploadData(this,uuid,"MS207_PromotionPlan","TID",uploadList);
            SyncService.startUploadDataService(this,"SchedulingPlan",uuid);
        } catch (Exception e) {
            e.printStackTrace();
            LogEx.e(TAG,"保存数据进行上传出错："+e.toString());
            ToastEx.makeTextAndShowLong("保存数据进行上传出错："+e.getMessage());
            return;
        }
        finish();
    }

    private void saveSelectDialog(){//选择项
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_save, R.string.label_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                R.string.label_sure,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                    }
                });
    }
    /**
     * Returns true when the adapter's selections differ from the stored plans of the displayed
     * week. It works on a copy, so removals do not touch the adapter's map. With no stored rows,
     * it reports a difference only if selections exist. Differing counts mean a difference.
     * Otherwise each stored row removes its matching selection, and any leftover means a
     * difference; for example, with two stored rows and two selections, one of which has a new
     * random TID, that one remains and the result is true.
     */
    private boolean compareData(){
        Map<String,ScheduleEntity> ectedScheduleEntityMap=new HashMap<>();
        ectedScheduleEntityMap.putAll(scheduleAdapter.getSelectedScheduleMap());
        ScheduleInfoEntity.DAO scheduleInfoDao=new ScheduleInfoEntity.DAO(this);
        List<ScheduleInfoEntity> dataList = scheduleInfoDao.getSchedulePlanList(dayOfWeek(distanceWeek).get(0).substring(0,10)+" 00:00:00 000",dayOfWeek(distanceWeek).get(6).substring(0,10)+" 23:59:00 000");
        if(dataList==null||dataList.isEmpty()){
            if(ectedScheduleEntityMap==null||ectedScheduleEntityMap.isEmpty()){
                return false;
            }else {
                return true;
            }
        }
        if(dataList.size()!=ectedScheduleEntityMap.size()){
            return true;
        }
        for(int i=0;i<dataList.size();i++){
            // Tries all seven weekday indexes, 1 to 7, because the key embeds the day and
            // updateSelectedMap builds it the same way.
            for(int j=1;j<8;j++) {
                ScheduleInfoEntity scheduleInfoEntity=dataList.get(i);
                String key=scheduleInfoEntity.getCustomerID()+j+scheduleInfoEntity.getPromotionFlightID();
                ScheduleEntity scheduleEntity=ectedScheduleEntityMap.get(key);
                // Matches when the stored TID ends with the selection's TID, so a selection loaded
                // from storage, which carries the stored TID, always matches.
                if(scheduleEntity!=null&&scheduleInfoEntity.getTID().endsWith(scheduleEntity.getTID())){
                    ectedScheduleEntityMap.remove(key);
                }
            }
        }
        if(ectedScheduleEntityMap.isEmpty()){
            return false;
        }
        return true;
    }

    /**
     * Called by the adapter after the selections change; it only redraws the day markers.
     */
    @Override
    public void updateSchduleInfo() {
        setWeekUnfinishMark();
    }

    /**
     * Rebuilds the shared selection map from the stored plans of the displayed week, one entry per
     * customer, weekday and flight; a later row with the same key overwrites an earlier one.
     */
    private void updateSelectedMap(){
        ScheduleInfoEntity.DAO scheduleInfoDao=new ScheduleInfoEntity.DAO(this);
        List<ScheduleInfoEntity> dataList = scheduleInfoDao.getSchedulePlanList(dayOfWeek(distanceWeek).get(0).substring(0,10)+" 00:00:00 000",dayOfWeek(distanceWeek).get(6).substring(0,10)+" 23:59:00 000");
        selectedScheduleEntityMaps.clear();
        if(dataList==null||dataList.isEmpty()){
            selectedScheduleEntityMaps.clear();
        }else {
            for(ScheduleInfoEntity entity1:dataList){
                String planDate=entity1.getPlanDate();
                Calendar calendar = VSfaInnerClock.getCurrentCalendar();
                try {
                    // If parsing fails, the calendar keeps the current time, so that row is filed
                    // under today's weekday.
                    calendar.setTime(DateTimeUtils.parse("yyyy-MM-dd",planDate));
                }catch (ParseException e){
                    LogEx.e(TAG,"updateSelectedMap","planDate=",planDate,e);
                }
                int dayOfWeek=calendar.get(Calendar.DAY_OF_WEEK);
                // Converts Calendar's Sunday-first numbering to 1 for Monday through 7 for Sunday:
                // Monday 2 becomes 1, Saturday 7 becomes 6, and Sunday 1 becomes 0 and then 7.
                dayOfWeek = dayOfWeek-1;
                if (dayOfWeek == 0) {
                    dayOfWeek = 7;
                }
                ScheduleEntity scheduleEntity=new ScheduleEntity();
                scheduleEntity.setTID(entity1.getTID());
                scheduleEntity.setCustomerID(entity1.getCustomerID());
                scheduleEntity.setCustomerName(entity1.getCustomerName());
                scheduleEntity.setPlanDate(planDate);
                scheduleEntity.setIsDelete("0");
                scheduleEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                scheduleEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
                scheduleEntity.setPromotionFlightID(entity1.getPromotionFlightID());
                // The key has the same form compareData rebuilds, for example "C1" + 3 + "F7"
                // gives "C13F7".
                selectedScheduleEntityMaps.put(scheduleEntity.getCustomerID()+dayOfWeek+scheduleEntity.getPromotionFlightID(),scheduleEntity);
            }
        }
    }
}
