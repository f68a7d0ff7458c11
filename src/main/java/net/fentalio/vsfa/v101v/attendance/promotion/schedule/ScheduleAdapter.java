/*
 * Drives a week view for promotion scheduling as an expandable list. Each group is a weekday of
 * the week chosen by distanceWeek, from 0 for Monday to 6 for Sunday. Each child is a customer row
 * with up to six toggle buttons, one per promotion flight loaded from the flight DAO. A click adds
 * or removes an entry in selectedScheduleMap, which is keyed by customer ID, day number 1 to 7 and
 * flight TID. It then notifies the UpdateInterface callback and refreshes the row's corner badge.
 * Each time a row is bound, its checked states are rebuilt from that map, and callers read the
 * result through getSelectedScheduleMap.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseExpandableListAdapterEx;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v101v.attendance.promotion.MS208_PromotionFlightEntity;

/**
 * 促销排班 -- 适配器
 */

public class ScheduleAdapter extends BaseExpandableListAdapterEx<Integer,ScheduleEntity> {
    /**
     * Runs after every toggle in changeBtnStatus with no null check, so setUpdateInterface must be
     * called before the first button click.
     */
    private UpdateInterface mUpdateInterface;
    private Context mContext;
    /**
     * dayOfWeek adds this to the current week: 0 is this week, 1 is next week and -1 is last week.
     * Group titles, the enable check and the fallback plan date all depend on it.
     */
    private int distanceWeek=0;  //相对当前周偏移的周数
    //key=客户ID+星期几+班次ID
    private Map<String,ScheduleEntity> selectedScheduleMap=new HashMap<>();  //招待新增或删除的 排班数据翻入该集合内


    /**
     * Uses the default group and child row layouts.
     */
    public ScheduleAdapter(Context context) {
        super(context, R.layout.new_work_sell_item_group, R.layout.schedule_child_item);
        this.mContext=context;
    }

    public ScheduleAdapter(Context context, int groupItemLayoutId, int childItemLayoutId) {
        super(context, groupItemLayoutId, childItemLayoutId);
        this.mContext=context;
    }

    /**
     * Passes an initial weekday-to-rows map straight to the base adapter.
     */
    public ScheduleAdapter(Context context, int groupItemLayoutId, int childItemLayoutId,
                           Map<Integer, List<ScheduleEntity>> data) {
        super(context, groupItemLayoutId, childItemLayoutId, data);
        this.mContext=context;
    }
    /**
     * Implemented by the host screen, which is told each time a button toggles an entry in the
     * selection map.
     */
    interface UpdateInterface{
        public void updateSchduleInfo();
    }



    /**
     * Binds one customer row for the weekday at groupPosition. It sets the divider, fills and
     * enables the flight buttons, restores their checked state from selectedScheduleMap and
     * attaches click handlers. The click handlers capture groupPosition, and the day number in
     * each key is groupPosition + 1, so Wednesday (group 2) becomes 3.
     */
    @Override
    public void getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent, final ScheduleEntity entity) {
        // Only the first child of each group hides the line above it. Views are reused, so the
        // else branch has to show the line again.
        if(childPosition==0){
            convertView.findViewById(R.id.viewTopLine).setVisibility(View.GONE);
        }else{
            convertView.findViewById(R.id.viewTopLine).setVisibility(View.VISIBLE);
        }
        LinearLayout llSelect= (LinearLayout) convertView.findViewById(R.id.ll_product_select);
        ((TextView)convertView.findViewById(R.id.txvStoreName)).setText(entity.getCustomerName());
        //设置左上角角标
        final ImageView imgCorner= (ImageView) convertView.findViewById(R.id.imgCorner);
        final CheckBox btnMorning= (CheckBox) convertView.findViewById(R.id.btnMorning);
        final CheckBox btnAtNoon= (CheckBox) convertView.findViewById(R.id.btnAtNoon);
        final CheckBox btnEvening= (CheckBox) convertView.findViewById(R.id.btnEvening);
        final CheckBox btnAllDay= (CheckBox) convertView.findViewById(R.id.btnAllDay);
        final CheckBox btnRest= (CheckBox) convertView.findViewById(R.id.btnRest);
        final CheckBox btnOther= (CheckBox) convertView.findViewById(R.id.btnOther);
        // All six buttons are hidden first because a reused view may still show buttons from an
        // earlier row. Only buttons that match a loaded flight are shown again below.
        btnMorning.setVisibility(View.GONE);
        btnAtNoon.setVisibility(View.GONE);
        btnEvening.setVisibility(View.GONE);
        btnAllDay.setVisibility(View.GONE);
        btnRest.setVisibility(View.GONE);
        btnOther.setVisibility(View.GONE);
        // The flight list is queried on every bind, and its order decides which button shows which
        // flight.
        MS208_PromotionFlightEntity.DAO flightEntityDAO=new MS208_PromotionFlightEntity.DAO(mContext);
        List<MS208_PromotionFlightEntity> promotionFlightList=flightEntityDAO.getPromotionFlightList();
        //给按钮填充数据
        if(promotionFlightList!=null && !promotionFlightList.isEmpty()){
            for(int i=0;i<promotionFlightList.size();i++){
                MS208_PromotionFlightEntity entity1=promotionFlightList.get(i);
                // Flights are assigned to buttons by list index, and each button's tag holds its
                // flight's TID, which later forms the last part of the map key. A seventh or later
                // flight gets no button.
                switch (i){
                    case 0:
                        btnMorning.setTag(entity1.getTID());
                        btnMorning.setText(entity1.getFlightDesc());
                        btnMorning.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        btnAtNoon.setTag(entity1.getTID());
                        btnAtNoon.setText(entity1.getFlightDesc());
                        btnAtNoon.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        btnEvening.setTag(entity1.getTID());
                        btnEvening.setText(entity1.getFlightDesc());
                        btnEvening.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        btnAllDay.setTag(entity1.getTID());
                        btnAllDay.setText(entity1.getFlightDesc());
                        btnAllDay.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        btnRest.setTag(entity1.getTID());
                        btnRest.setText(entity1.getFlightDesc());
                        btnRest.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        btnOther.setTag(entity1.getTID());
                        btnOther.setText(entity1.getFlightDesc());
                        btnOther.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
        //设置每个按钮的状态
        Date currentDate= InnerClock.getCurrentCalendarAndOnlyDate().getTime();
        // Holds this group's day from dayOfWeek, which keeps the current time of day. If parsing
        // fails, it falls back to the current date.
        Date parse;
        try {
            parse = DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss SSS", dayOfWeek(distanceWeek).get(groupPosition));
        } catch (ParseException e) {
            e.printStackTrace();
            parse= VSfaInnerClock.getCurrentDate();
        }

        //当天零点早于该天对应时间时才允许操作
        if(currentDate.before(parse)){
            // Buttons are enabled only when currentDate is before this day's timestamp, so earlier
            // days of the shown week can't be toggled.
            btnMorning.setEnabled(true);
            btnAtNoon.setEnabled(true);
            btnEvening.setEnabled(true);
            btnAllDay.setEnabled(true);
            btnRest.setEnabled(true);
            btnOther.setEnabled(true);
        }else{
            btnMorning.setEnabled(false);
            btnAtNoon.setEnabled(false);
            btnEvening.setEnabled(false);
            btnAllDay.setEnabled(false);
            btnRest.setEnabled(false);
            btnOther.setEnabled(false);
        }



        // Counts how many of the loaded flights are selected for this customer on this day. Any
        // selection shows the corner badge.
        int tickCount=0;
        //获取当前被选中的排班数据
        if(promotionFlightList!=null && !promotionFlightList.isEmpty()){
            for(int i=0;i<promotionFlightList.size();i++){
                // The key is plain string concatenation: customer "C7", Friday (group 4) and
                // flight "F1" give "C75F1".
                ScheduleEntity scheduleEntity=selectedScheduleMap.get(entity.getCustomerID()+(groupPosition+1)+promotionFlightList.get(i).getTID());
                if(scheduleEntity!=null){
                    tickCount++;
                }
            }
        }
        if(tickCount>0){
            imgCorner.setVisibility(View.VISIBLE);
        }else{
            imgCorner.setVisibility(View.INVISIBLE);
        }
        // Every button's checked state is reset from the map on each bind, because a reused view
        // may still hold the state of the row it showed before.
        if(selectedScheduleMap.get(entity.getCustomerID()+(groupPosition+1)+TextUtils.valueOfNoNull(btnMorning.getTag()))==null){
            btnMorning.setChecked(false);
        }else{
            btnMorning.setChecked(true);
        }
        if(selectedScheduleMap.get(entity.getCustomerID()+(groupPosition+1)+TextUtils.valueOfNoNull(btnAtNoon.getTag()))==null){
            btnAtNoon.setChecked(false);
        }else{
            btnAtNoon.setChecked(true);
        }
        if(selectedScheduleMap.get(entity.getCustomerID()+(groupPosition+1)+TextUtils.valueOfNoNull(btnEvening.getTag()))==null){
            btnEvening.setChecked(false);
        }else{
            btnEvening.setChecked(true);
        }
        if(selectedScheduleMap.get(entity.getCustomerID()+(groupPosition+1)+TextUtils.valueOfNoNull(btnAllDay.getTag()))==null){
            btnAllDay.setChecked(false);
        }else{
            btnAllDay.setChecked(true);
        }
        if(selectedScheduleMap.get(entity.getCustomerID()+(groupPosition+1)+TextUtils.valueOfNoNull(btnRest.getTag()))==null){
            btnRest.setChecked(false);
        }else{
            btnRest.setChecked(true);
        }
        if(selectedScheduleMap.get(entity.getCustomerID()+(groupPosition+1)+TextUtils.valueOfNoNull(btnOther.getTag()))==null){
            btnOther.setChecked(false);
        }else{
            btnOther.setChecked(true);
        }
        //设置各按钮的点击事件
        btnMorning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read when the button is clicked, not when the row is bound. Each
                // handler passes its own button, so all six share the same toggle logic in
                // changeBtnStatus.
                changeBtnStatus(entity,imgCorner,TextUtils.valueOfNoNull(btnMorning.getTag()),groupPosition,btnMorning);
            }
        });
        btnAtNoon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBtnStatus(entity,imgCorner,TextUtils.valueOfNoNull(btnAtNoon.getTag()),groupPosition,btnAtNoon);
            }
        });
        btnEvening.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBtnStatus(entity,imgCorner,TextUtils.valueOfNoNull(btnEvening.getTag()),groupPosition,btnEvening);
            }
        });
        btnAllDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBtnStatus(entity,imgCorner,TextUtils.valueOfNoNull(btnAllDay.getTag()),groupPosition,btnAllDay);
            }
        });
        btnRest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBtnStatus(entity,imgCorner,TextUtils.valueOfNoNull(btnRest.getTag()),groupPosition,btnRest);
            }
        });
        btnOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBtnStatus(entity,imgCorner,TextUtils.valueOfNoNull(btnOther.getTag()),groupPosition,btnOther);
            }
        });



    }

    /**
     * Sets the group header to the weekday label, four spaces, then that day's date, and always
     * hides the expand icon.
     */
    @Override
    public void getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent,
                             Integer groupItem) {

        TextView titleTextView= (TextView) convertView.findViewById(R.id.tv_sell_title);

        ImageView groupShowImageView= (ImageView) convertView.findViewById(R.id.iv_groupshow);
        groupShowImageView.setVisibility(View.GONE);

        // A value outside 0 to 6 matches no case, so the title keeps whatever text the reused view
        // already had.
        switch (Utils.obj2int(groupItem,0)){
            case 0:
                // substring(0, 10) keeps the "yyyy-MM-dd" part of the "yyyy-MM-dd HH:mm:ss SSS"
                // string.
                String monday = dayOfWeek(distanceWeek).get(0).substring(0, 10);
                titleTextView.setText(mContext.getString(R.string.text_label_Monday)+"    "+monday);
                break;
            case 1:
                String tuesday = dayOfWeek(distanceWeek).get(1).substring(0, 10);
                titleTextView.setText(mContext.getString(R.string.text_label_Tuesday)+"    "+tuesday);
                break;
            case 2:
                String wednesDay = dayOfWeek(distanceWeek).get(2).substring(0, 10);
                titleTextView.setText(mContext.getString(R.string.text_label_Wednesday)+"    "+wednesDay);
                break;
            case 3:
                String thursday = dayOfWeek(distanceWeek).get(3).substring(0, 10);
                titleTextView.setText(mContext.getString(R.string.text_label_Thursday)+"    "+thursday);
                break;
            case 4:
                String friday = dayOfWeek(distanceWeek).get(4).substring(0, 10);
                titleTextView.setText(mContext.getString(R.string.text_label_Friday)+"    "+friday);
                break;
            case 5:
                String saturday = dayOfWeek(distanceWeek).get(5).substring(0, 10);
                titleTextView.setText(mContext.getString(R.string.text_label_Saturday)+"    "+saturday);
                break;
            case 6:
                String sunday = dayOfWeek(distanceWeek).get(6).substring(0, 10);
                titleTextView.setText(mContext.getString(R.string.text_label_Sunday)+"    "+sunday);
                break;
        }


    }


    /**
     * 改变按钮选中状态
     */
    private void changeBtnStatus(ScheduleEntity entity,ImageView imgCorner,String tag,int groupPosition,CheckBox btn){
        //使用customerId+星期几+promotionFlightId作为唯一标识
        ScheduleEntity scheduleEntity = selectedScheduleMap.get(entity.getCustomerID() + (groupPosition + 1) + tag);
        // An existing entry means the button was checked, so this click removes it; otherwise a
        // new entry is built with a fresh random TID. The CheckBox also toggles itself on click,
        // so button and map match afterwards only if they matched before the click.
        if(scheduleEntity!=null){
            this.selectedScheduleMap.remove(entity.getCustomerID()+(groupPosition+1)+tag);
        }else{
            ScheduleEntity scheduleEntity1=new ScheduleEntity();
            scheduleEntity1.setTID(RandomUtils.getRrandomUUID());
            scheduleEntity1.setCustomerName(entity.getCustomerName());
            scheduleEntity1.setCustomerID(entity.getCustomerID());
            // The row's own plan date is used when it is not blank. Otherwise the date part of
            // this group's day is used, so group 0 gives the shown week's Monday.
            String planDate = entity.getPlanDate();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(planDate)){
                planDate = dayOfWeek(distanceWeek).get(groupPosition);
                planDate = planDate.substring(0,10);
            }
            scheduleEntity1.setPlanDate(planDate);
            scheduleEntity1.setPromotionFlightID(tag);
            this.selectedScheduleMap.put(entity.getCustomerID()+(groupPosition+1)+tag,scheduleEntity1);
        }
        // The callback runs after the map has changed and before the badge is recounted.
        mUpdateInterface.updateSchduleInfo();

        //统计该客户当天已选的排班数量
        int tickCount=0;
        // Recounts this customer's selections for this day over the current flight list to show or
        // hide the badge, as getChildView does when binding.
        MS208_PromotionFlightEntity.DAO flightDao=new MS208_PromotionFlightEntity.DAO(mContext);
        List<MS208_PromotionFlightEntity> list = flightDao.getPromotionFlightList();
        if(list!=null && !list.isEmpty()){
            for(int i=0;i<list.size();i++){
                ScheduleEntity scheduleEntity1 = selectedScheduleMap.get(entity.getCustomerID() + (groupPosition+1) + list.get(i).getTID());
                if(scheduleEntity1!=null)
                    tickCount++;
            }
        }
        if(tickCount>0){
            imgCorner.setVisibility(View.VISIBLE);
        }else{
            imgCorner.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * 获取星期跟日期信息
     * @param week 后面几周(可以为负值，-1代表前一周)
     */
    private List<String> dayOfWeek(int week){
        List<String> list=new ArrayList<String>();
        //如果指定日期为星期日，则返回当前日期所在的上一周的星期一到星期日
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        // Adding to WEEK_OF_MONTH moves the date by whole weeks, even across month and year ends,
        // so week = -1 lands on the same weekday seven days earlier.
        calendar.add(Calendar.WEEK_OF_MONTH,week);
        Calendar startCalendar =null;
        // Calendar numbers Sunday as 1 and Monday as 2. A Sunday therefore steps back six days to
        // its Monday, which makes each week run from Monday to Sunday.
        if(calendar.get(Calendar.DAY_OF_WEEK)==1){
            int monday=-6;
            calendar.add(Calendar.DAY_OF_YEAR, monday);
            startCalendar= (Calendar) calendar.clone();
        }else{
            // For other days the offset is -(DAY_OF_WEEK - 2): Thursday (5) gives -3 and lands on
            // Monday, while Monday (2) gives 0.
            int monday=-(calendar.get(Calendar.DAY_OF_WEEK)-1-1);
            startCalendar= (Calendar) calendar.clone();
            startCalendar.add(Calendar.DAY_OF_WEEK, monday);
        }
        // Builds seven entries from Monday to Sunday. Each entry keeps the current time of day,
        // and getChildView's date comparison uses that time.
        for(int i=0;i<7;i++){
            Calendar calendar1=(Calendar) startCalendar.clone();
            calendar1.add(Calendar.DAY_OF_WEEK,i);
            String format = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendar1);
            list.add(format);
        }
        return list;
    }


    public int getDistanceWeek() {
        return distanceWeek;
    }

    /**
     * Changes which week is shown but does not redraw anything. Titles and button states change
     * only when the list is next bound.
     */
    public void setDistanceWeek(int distanceWeek) {
        this.distanceWeek = distanceWeek;
    }


    /**
     * Returns the live map itself, so any change made through it shows up on the buttons at the
     * next bind.
     */
    public Map<String, ScheduleEntity> getSelectedScheduleMap() {
        return selectedScheduleMap;
    }

    /**
     * Replaces the whole selection map. Its keys must be customer ID, day 1 to 7 and flight TID
     * joined together, or the buttons will not find them.
     */
    public void setSelectedScheduleMap(Map<String, ScheduleEntity> selectedScheduleMap) {
        this.selectedScheduleMap = selectedScheduleMap;
    }

    public void setUpdateInterface(UpdateInterface updateInterface) {
        this.mUpdateInterface = updateInterface;
    }
}
