/*
 * Drives an expandable list for planning one week of promotion schedules. Each group is one day
 * from Monday to Sunday, and each child is a store whose row shows up to six checkboxes, one per
 * promotion flight read from MS208_PromotionFlightEntity.DAO. Ticking or unticking a box adds or
 * removes a plan in selectedScheduleMap and then notifies the UpdateInterface listener.
 * distanceWeek picks which week dayOfWeek builds, and both the group titles and the child rows
 * take their dates from that list.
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
import net.fentalio.vsfa.v101v.attendance.promotion.MS207_PromotionPlanEntity;
import net.fentalio.vsfa.v101v.attendance.promotion.MS208_PromotionFlightEntity;

public class ScheduleV1Adapter extends BaseExpandableListAdapterEx<Integer, MS207_PromotionPlanEntity> {

    /**
     * Week offset from the current week: 0 is this week, -1 last week, 1 next week.
     */
    private int distanceWeek = 0;

    /**
     * Called after every toggle. It must be set through setUpdateInterface before any checkbox is
     * clicked, since changeBtnStatus calls it without a null check.
     */
    private UpdateInterface mUpdateInterface;
    private Context mContext;

    /**
     * Selected plans, keyed by customer ID, then groupPosition + 1, then flight ID, so Wednesday
     * (group 2) uses day number 3 in its key. getChildView and changeBtnStatus build this key in
     * the same way, and changing one without the other breaks the checked state and the corner
     * image.
     */
    private Map<String, MS207_PromotionPlanEntity> selectedScheduleMap = new HashMap<>();

    /**
     * Uses the default group and child layouts, whose views getGroupView and getChildView look up
     * by ID.
     */
    public ScheduleV1Adapter(Context context) {
        super(context, R.layout.new_work_sell_item_group, R.layout.schedule_child_item);
        mContext = context;
    }


    /**
     * Custom layouts must contain the same view IDs that getGroupView and getChildView look up.
     */
    public ScheduleV1Adapter(Context context, int groupRef, int childRef) {
        super(context, groupRef, childRef);
        mContext = context;
    }

    public ScheduleV1Adapter(Context context, int groupRef, int childRef, Map<Integer, List<MS207_PromotionPlanEntity>> childData) {
        super(context, groupRef, childRef, childData);
        mContext = context;
    }

    @Override
    public void getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup viewgroup, final MS207_PromotionPlanEntity item) {
        View flatingView;
        // The divider above a store is hidden for the first store of each day.
        if (childPosition == 0) {
            flatingView = view.findViewById(R.id.viewTopLine);
            flatingView.setVisibility(View.GONE);
        } else {
            flatingView = view.findViewById(R.id.viewTopLine);
            flatingView.setVisibility(View.VISIBLE);
        }

        LinearLayout ll_product_select = view.findViewById(R.id.ll_product_select);

        TextView txvStoreName = view.findViewById(R.id.txvStoreName);

        txvStoreName.setText(item.getCustomerName());

        final ImageView imgCorner = view.findViewById(R.id.imgCorner);
        final CheckBox btnMorning = view.findViewById(R.id.btnMorning);
        final CheckBox btnAtNoon = view.findViewById(R.id.btnAtNoon);
        final CheckBox btnEvening = view.findViewById(R.id.btnEvening);
        final CheckBox btnAllDay = view.findViewById(R.id.btnAllDay);
        final CheckBox btnRest = view.findViewById(R.id.btnRest);
        final CheckBox btnOther = view.findViewById(R.id.btnOther);

        // All six boxes start hidden, so a row shows boxes only for the flights in the current
        // list. The loop below makes those visible again.
        btnMorning.setVisibility(View.GONE);
        btnAtNoon.setVisibility(View.GONE);
        btnEvening.setVisibility(View.GONE);
        btnAllDay.setVisibility(View.GONE);
        btnRest.setVisibility(View.GONE);
        btnOther.setVisibility(View.GONE);

        MS208_PromotionFlightEntity.DAO promotionFlightDao;
        List<MS208_PromotionFlightEntity> promotionFlightEntities;

        promotionFlightDao = new MS208_PromotionFlightEntity.DAO(mContext);
        // The flight list is read again for every child row drawn.
        promotionFlightEntities = promotionFlightDao.getPromotionFlightList();

        if (promotionFlightEntities != null && !promotionFlightEntities.isEmpty()) {
            // Flights go to boxes by list position. With three flights only the first three boxes
            // appear, and flights past the sixth get no box. Each box's tag holds its flight ID,
            // which the key lookups and click handlers read back.
            for (int y = 0; y < promotionFlightEntities.size(); y++) {
                MS208_PromotionFlightEntity flightEntity = promotionFlightEntities.get(y);
                switch (y) {
                    case 0:
                        btnMorning.setTag(flightEntity.getTID());
                        btnMorning.setText(flightEntity.getFlightDesc());
                        btnMorning.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        btnAtNoon.setTag(flightEntity.getTID());
                        btnAtNoon.setText(flightEntity.getFlightDesc());
                        btnAtNoon.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        btnEvening.setTag(flightEntity.getTID());
                        btnEvening.setText(flightEntity.getFlightDesc());
                        btnEvening.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        btnAllDay.setTag(flightEntity.getTID());
                        btnAllDay.setText(flightEntity.getFlightDesc());
                        btnAllDay.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        btnRest.setTag(flightEntity.getTID());
                        btnRest.setText(flightEntity.getFlightDesc());
                        btnRest.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        btnOther.setTag(flightEntity.getTID());
                        btnOther.setText(flightEntity.getFlightDesc());
                        btnOther.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        Date currentDate = InnerClock.getCurrentCalendarAndOnlyDate().getTime();
        Date tempDate;

        try {
            // Each entry from dayOfWeek carries the time of day at which it was built. Today and
            // later days keep their buttons enabled, and earlier days are disabled. If parsing
            // fails, the current time is used instead.
            tempDate = DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss SSS", dayOfWeek(distanceWeek).get(groupPosition));
        } catch (ParseException e) {
            e.printStackTrace();
            tempDate = VSfaInnerClock.getCurrentDate();
        }

        // Only a day whose entry time is strictly after currentDate enables the boxes. An equal or
        // earlier time disables all six, including boxes left hidden.
        if (currentDate.before(tempDate)) {
            btnMorning.setEnabled(true);
            btnAtNoon.setEnabled(true);
            btnEvening.setEnabled(true);
            btnAllDay.setEnabled(true);
            btnRest.setEnabled(true);
            btnOther.setEnabled(true);
        } else {
            btnMorning.setEnabled(false);
            btnAtNoon.setEnabled(false);
            btnEvening.setEnabled(false);
            btnAllDay.setEnabled(false);
            btnRest.setEnabled(false);
            btnOther.setEnabled(false);
        }

        // Counts how many flights of this store on this day are selected, and shows the corner
        // image when at least one is. The count runs over every flight in the list, including any
        // past the sixth.
        int flightSize = 0;
        if (promotionFlightEntities != null && !promotionFlightEntities.isEmpty()) {
            for (int i = 0; i < promotionFlightEntities.size(); i++) {
                String flightID = promotionFlightEntities.get(i).getTID();
                MS207_PromotionPlanEntity tempModel = this.selectedScheduleMap.get(item.getCustomerID() + (groupPosition + 1) + flightID);
                if (tempModel != null) {
                    flightSize++;
                }
            }
        }
        if (flightSize > 0) {
            imgCorner.setVisibility(View.VISIBLE);
        } else {
            imgCorner.setVisibility(View.INVISIBLE);
        }


        // The checked state is set from the map on every bind rather than kept in the view, so
        // each box matches selectedScheduleMap for this store and day.
        if (this.selectedScheduleMap.get(item.getCustomerID() + (groupPosition + 1) + TextUtils.valueOfNoNull(btnMorning.getTag())) == null) {
            btnMorning.setChecked(false);
        } else {
            btnMorning.setChecked(true);
        }

        if (this.selectedScheduleMap.get(item.getCustomerID() + (groupPosition + 1) + TextUtils.valueOfNoNull(btnAtNoon.getTag())) == null) {
            btnAtNoon.setChecked(false);
        } else {
            btnAtNoon.setChecked(true);
        }

        if (this.selectedScheduleMap.get(item.getCustomerID() + (groupPosition + 1) + TextUtils.valueOfNoNull(btnEvening.getTag())) == null) {
            btnEvening.setChecked(false);
        } else {
            btnEvening.setChecked(true);
        }

        if (this.selectedScheduleMap.get(item.getCustomerID() + (groupPosition + 1) + TextUtils.valueOfNoNull(btnAllDay.getTag())) == null) {
            btnAllDay.setChecked(false);
        } else {
            btnAllDay.setChecked(true);
        }

        if (this.selectedScheduleMap.get(item.getCustomerID() + (groupPosition + 1) + TextUtils.valueOfNoNull(btnRest.getTag())) == null) {
            btnRest.setChecked(false);
        } else {
            btnRest.setChecked(true);
        }

        if (this.selectedScheduleMap.get(item.getCustomerID() + (groupPosition + 1) + TextUtils.valueOfNoNull(btnOther.getTag())) == null) {
            btnOther.setChecked(false);
        } else {
            btnOther.setChecked(true);
        }

        // The listeners are set again on each bind, so they capture this row's item and
        // groupPosition.
        btnMorning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBtnStatus(item, imgCorner, TextUtils.valueOfNoNull(btnMorning.getTag()), groupPosition,btnMorning);
            }
        });

        btnAtNoon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBtnStatus(item, imgCorner, TextUtils.valueOfNoNull(btnAtNoon.getTag()),groupPosition,btnAtNoon);
            }
        });

        btnEvening.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBtnStatus(item, imgCorner, TextUtils.valueOfNoNull(btnEvening.getTag()),groupPosition,btnEvening);
            }
        });


        btnAllDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBtnStatus(item, imgCorner, TextUtils.valueOfNoNull(btnAllDay.getTag()),groupPosition,btnAllDay);
            }
        });


        btnRest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBtnStatus(item, imgCorner, TextUtils.valueOfNoNull(btnRest.getTag()),groupPosition,btnRest);
            }
        });

        btnOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBtnStatus(item, imgCorner, TextUtils.valueOfNoNull(btnOther.getTag()),groupPosition,btnOther);
            }
        });


    }


    public int getDistanceWeek() {
        return distanceWeek;
    }

    /**
     * Takes effect only when rows are next drawn, because this setter does not refresh the list.
     */
    public void setDistanceWeek(int distanceWeek) {
        this.distanceWeek = distanceWeek;
    }


    @Override
    public void getGroupView(int i, boolean flag, View view, ViewGroup viewgroup, Integer o) {
        TextView tv_sell_title = (TextView) view.findViewById(R.id.tv_sell_title);
        ImageView iv_groupshow = (ImageView) view.findViewById(R.id.iv_groupshow);
        iv_groupshow.setVisibility(View.GONE);
        // Group values 0 to 6 map to Monday through Sunday. Any other value leaves the title as it
        // was.
        switch (Utils.obj2int(o, 0)) {
            case 0:
                // The first 10 characters of a yyyy-MM-dd HH:mm:ss SSS entry are its date part.
                String tempOne = dayOfWeek(distanceWeek).get(0).substring(0, 10);
                tv_sell_title.setText(mContext.getString(R.string.text_label_Monday) + "    " + tempOne);
                break;
            case 1:
                String tempTwo = dayOfWeek(distanceWeek).get(1).substring(0, 10);
                tv_sell_title.setText(mContext.getString(R.string.text_label_Tuesday) + "    " + tempTwo);
                break;
            case 2:
                String tempThree = dayOfWeek(distanceWeek).get(2).substring(0, 10);
                tv_sell_title.setText(mContext.getString(R.string.text_label_Wednesday) + "    " + tempThree);
                break;
            case 3:
                String tempFour = dayOfWeek(distanceWeek).get(3).substring(0, 10);
                tv_sell_title.setText(mContext.getString(R.string.text_label_Thursday) + "    " + tempFour);
                break;
            case 4:
                String tempFive = dayOfWeek(distanceWeek).get(4).substring(0, 10);
                tv_sell_title.setText(mContext.getString(R.string.text_label_Friday) + "    " + tempFive);
                break;
            case 5:
                String tempSix = dayOfWeek(distanceWeek).get(5).substring(0, 10);
                tv_sell_title.setText(mContext.getString(R.string.text_label_Saturday) + "    " + tempSix);
                break;
            case 6:
                String tempSeven = dayOfWeek(distanceWeek).get(6).substring(0, 10);
                tv_sell_title.setText(mContext.getString(R.string.text_label_Sunday) + "    " + tempSeven);
                break;
        }
    }

    /**
     * Returns the live map, not a copy, so the caller sees every later toggle.
     */
    public Map<String, MS207_PromotionPlanEntity> getSelectedScheduleMap() {
        return selectedScheduleMap;
    }

    /**
     * Replaces the map the adapter reads and writes. Rows reflect it when they are next drawn.
     */
    public void setSelectedScheduleMap(Map<String, MS207_PromotionPlanEntity> selectedScheduleMap) {
        this.selectedScheduleMap = selectedScheduleMap;
    }

    interface UpdateInterface {
        void updateSchduleInfo();
    }

    public void setUpdateInterface(UpdateInterface updateInterface) {
        this.mUpdateInterface = updateInterface;
    }

    /**
     * Toggles one flight for one store on one day. If the key exists, the plan is removed;
     * otherwise a new plan with a random TID is stored under that key. It then notifies the
     * listener and refreshes the row's corner image.
     */
    private void changeBtnStatus(MS207_PromotionPlanEntity item, ImageView imgCorner, String promotionFlightID, int groupPosition, CheckBox checkBox) {
        MS207_PromotionPlanEntity tempModel = this.selectedScheduleMap.get(item.getCustomerID() + (groupPosition + 1) + promotionFlightID);
        if (tempModel != null) {
            this.selectedScheduleMap.remove(item.getCustomerID() + (groupPosition + 1) + promotionFlightID);
        } else {
            MS207_PromotionPlanEntity tempPlanEntity = new MS207_PromotionPlanEntity();
            tempPlanEntity.setTID(RandomUtils.getRrandomUUID());
            tempPlanEntity.setCustomerName(item.getCustomerName());
            tempPlanEntity.setCustomerID(item.getCustomerID());
            // The item's own plan date wins. If it is blank, the date of the clicked day in the
            // shown week is used.
            String planDate = item.getPlanDate();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(planDate)) {
                planDate = dayOfWeek(distanceWeek).get(groupPosition).substring(0, 10);
            }
            tempPlanEntity.setPlanDate(planDate);
            tempPlanEntity.setPromotionFlightID(promotionFlightID);
            this.selectedScheduleMap.put(item.getCustomerID() + (groupPosition + 1) + promotionFlightID, tempPlanEntity);
        }
        mUpdateInterface.updateSchduleInfo();

        // Recounts from the map after the change, so the corner image hides once the row's last
        // flight is removed.
        int flightSize = 0;
        MS208_PromotionFlightEntity.DAO promotionFlightDao;
        List<MS208_PromotionFlightEntity> promotionFlightEntities;

        promotionFlightDao = new MS208_PromotionFlightEntity.DAO(mContext);
        promotionFlightEntities = promotionFlightDao.getPromotionFlightList();
        if (promotionFlightEntities != null && !promotionFlightEntities.isEmpty()) {
            for (int i = 0; i < promotionFlightEntities.size(); i++) {
                String flightID = promotionFlightEntities.get(i).getTID();
                MS207_PromotionPlanEntity tempModel1 = this.selectedScheduleMap.get(item.getCustomerID() + (groupPosition + 1) + flightID);
                if (tempModel1 != null) {
                    flightSize++;
                }
            }
        }
        if (flightSize > 0) {
            imgCorner.setVisibility(View.VISIBLE);
        } else {
            imgCorner.setVisibility(View.INVISIBLE);
        }
    }

    /***
     * 方法说明： 根据当前时间加负数或正数为偏移，获取所在星期（周一至周日）的数据
     * 参数说明：offset偏移量  负数为之前的星期 正数为之后的星期
     *
     * @return : 返回该星期周一至周日的所有日期
     */
    private List<String> dayOfWeek(int offset) {
        // Each call reads the clock afresh and builds a new list.
        Calendar startTime = VSfaInnerClock.getCurrentCalendar();
        // Shifts by whole weeks first, then finds that week's Monday.
        startTime.add(Calendar.WEEK_OF_MONTH, offset);
        List<String> dayWeek = new ArrayList<>();

        Calendar dealTime;
            // Calendar numbers days from Sunday = 1 to Saturday = 7, so Sunday must step back 6
            // days to reach Monday.
            if (startTime.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            {
                startTime.add(Calendar.DAY_OF_YEAR, -6);//当前为周日，本周的周一为 减6天
                dealTime = (Calendar) startTime.clone();
            }
            else
            {
                // For other days the step back is DAY_OF_WEEK - 2. Wednesday (4) steps back 2
                // days, and Monday (2) steps back 0.
                int backTimes = -(startTime.get(Calendar.DAY_OF_WEEK) - 1 - 1);
                dealTime = (Calendar) startTime.clone();
                dealTime.add(Calendar.DAY_OF_WEEK, backTimes);
            }

        // Adds 0 to 6 days to copies of Monday, giving Monday to Sunday in order. Each entry keeps
        // the current time of day in its string.
        for (int i = 0; i < 7; i++) {
            Calendar tempCalendar = (Calendar) dealTime.clone();
            tempCalendar.add(Calendar.DAY_OF_WEEK, i);
            dayWeek.add(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", tempCalendar));
        }

        return dayWeek;
    }
}
