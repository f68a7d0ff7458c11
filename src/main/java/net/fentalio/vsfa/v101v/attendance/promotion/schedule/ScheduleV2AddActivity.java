/*
 * Plans a week of promotion visits: one list group per weekday (1 = Monday to 7 = Sunday), each
 * listing customers with one checkbox per promotion flight. Ticking a checkbox writes the choice
 * into the model's maps, redraws the list and updates that weekday's header mark. onModelReady
 * loads the seven groups, expands them all and fills the header with day-of-month numbers. Saving
 * requires every day to have at least one customer, asks for confirmation, posts through the model
 * and finishes with RESULT_OK on success.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseExpandableListAdapterEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v101v.attendance.promotion.MS208_PromotionFlightEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class ScheduleV2AddActivity extends VSfaBaseActivity3<ScheduleV2AddModel> {
    /**
     * Header cells for Monday to Sunday; initViewWeekDate stores each cell's array index as its
     * tag, and refreshWeekDateViewByMonday writes the day of month into it.
     */
    protected static final Integer[] WeekDateViewIds = new Integer[]{
            R.id.txvMonDay,
            R.id.txvTuesday,
            R.id.txvWednesday,
            R.id.txvThursday,
            R.id.txvFriday,
            R.id.txvSaturday,
            R.id.txvSunday}//使用ActualDayOfWeek的索引方式，在引用时先要-1
            ;
    /**
     * Per-day marks, shown while that date has no selected customer and hidden once it has one, so
     * they flag days still needing a plan.
     */
    protected static final Integer[] WeekDateMarkViewIds = new Integer[]{
            R.id.txvMondayMark,
            R.id.txvTuesdayMark,
            R.id.txvWednesdayMark,
            R.id.txvThursdayMark,
            R.id.txvFridayMark,
            R.id.txvSaturdayMark,
            R.id.txvSundayMark}//使用ActualDayOfWeek的索引方式，在引用时先要-1
            ;

    protected ExpandableListView mDateListView;
    /**
     * Groups are the day numbers 1..7 from the model's getDateListMap, and each group's children
     * are that day's customer list.
     */
    private BaseExpandableListAdapterEx<Integer,CustomerEntity> mDateListAdapter;

    /**
     * Returns true after showing a toast when fewer than seven dates have a selection; the model
     * removes a date key once its last customer is unticked, so a size of 7 means every day of the
     * selected week has at least one customer.
     */
    protected boolean checkIsHadError() {
        Map<String, List<String>> dateAndCustomerIdListMap = getDataModel().getDateAndCustomerIdListMap();
        if(dateAndCustomerIdListMap.size() != 7){
            ToastEx.showLong(TextUtils.getString(R.string.p1539));
            return true;
        }
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.schedule_add;
    }

    @Override
    public void initDefaultView() {
        initViewTitleBar();
        initViewWeekDate();
        initViewDateList();
    }

    protected void initViewDateList() {
        mDateListView = (ExpandableListView) getView(R.id.exlvlistview);
        mDateListView.setGroupIndicator(null);
        // Consuming the group click keeps groups from collapsing; all groups are expanded in
        // onModelReady.
        mDateListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        mDateListView.setAdapter(mDateListAdapter = new BaseExpandableListAdapterEx<Integer, CustomerEntity>(mContext, R.layout.new_work_sell_item_group, R.layout.schedule_child_item) {
            @Override
            public void getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent, final CustomerEntity item) {
                final Integer ActualDayOfWeekIndex = getGroup(groupPosition);
                final String customerId = item.getTID();
                final String customerName = item.getCustomerName();
                // The divider above a row is hidden only for the first customer of each day.
                convertView.findViewById(R.id.viewTopLine).setVisibility(childPosition == 0 ? View.GONE : View.VISIBLE);
                TextView storeName = (TextView) convertView.findViewById(R.id.txvStoreName);
                storeName.setText(customerName);
                ViewGroup promotionFlight = (ViewGroup) convertView.findViewById(R.id.layout);
                List<MS208_PromotionFlightEntity> promotionFlightList = getDataModel().getPromotionFlightEntities(customerId);
                // Rows are recycled, so checkboxes are only ever added here and never removed; for
                // example a recycled row holding 3 boxes that now shows a customer with 1 flight
                // keeps all 3, and the loop below hides the extra 2.
                if(promotionFlight.getChildCount() < promotionFlightList.size()){
                    for (int n = 0, new_MS208Count = promotionFlightList.size() - promotionFlight.getChildCount(); n < new_MS208Count; n++) {
                        promotionFlight.addView(LayoutInflater.from(mContext).inflate(R.layout.schedule_child_item2,promotionFlight,false));
                    }
                }
                boolean isHadSelected = false;
                for (int i = 0, child_count = promotionFlight.getChildCount(); i <child_count ; i++) {
                    CompoundButton flightCheckBox = (CompoundButton) promotionFlight.getChildAt(i);
                    if(i>=promotionFlightList.size()){
                        flightCheckBox.setVisibility(View.GONE);
                    }else {
                        flightCheckBox.setVisibility(View.VISIBLE);
                        final MS208_PromotionFlightEntity flightEntity = promotionFlightList.get(i);
                        flightCheckBox.setText(flightEntity.getFlightDesc());
                        // Detaching the old listener first stops setChecked, which restores the
                        // stored state, from firing a recycled row's previous listener and writing
                        // a change into the model.
                        flightCheckBox.setOnCheckedChangeListener(null);
                        // Checked only when the model maps this date plus customer id to this
                        // flight's id; that map holds one flight per key, so at most one box per
                        // customer row shows as checked.
                        boolean isCheckedTheFlightAndCustomer = isCurrentCustomerCheckedTheFlight(ActualDayOfWeekIndex,customerId,flightEntity.getTID());
                        flightCheckBox.setChecked(isCheckedTheFlightAndCustomer);
                        flightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // After the model changes, refresh() redraws every row so a
                                // previously checked flight for the same customer and day appears
                                // unchecked, and the day's header mark is updated.
                                getDataModel().setCurrentCustomerIsCheckTheFlight(ActualDayOfWeekIndex,item,flightEntity,isChecked);
                                refresh();
                                refreshWeekDateMarkState(ActualDayOfWeekIndex);
                            }
                        });
                        // Stays true once any visible flight is checked, which drives the corner
                        // badge below.
                        if(!isHadSelected){
                            isHadSelected = flightCheckBox.isChecked();
                        }
                    }
                }
                View corner = convertView.findViewById(R.id.imgCorner);
                corner.setVisibility(isHadSelected?View.VISIBLE:View.GONE);
            }

            @Override
            public void getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent, Integer item) {
                TextView title = (TextView) convertView.findViewById(R.id.tv_sell_title);
                // The group title is the concrete date of that weekday within the selected week.
                Calendar weekDay = getDataModel().getSelectedWeekDayByActualDayOfWeek(item.intValue());
                String dateString = DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日",weekDay);
                title.setText(dateString);
                View iv_groupshow = convertView.findViewById(R.id.iv_groupshow);
                // The expand arrow is hidden because groups are always expanded and cannot
                // collapse.
                iv_groupshow.setVisibility(View.GONE);
                // 在这里不要考虑 groupPosition，不用给他们设置背景
            }
        });
    }
    protected void initViewTitleBar() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(mContext,R.string.title_work_schedule));
        getTextView(R.id.btnRight).setText(R.string.label_save);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            onSaveClick();
            }
        });
    }

    protected void initViewWeekDate() {
        for(int i=0,count=WeekDateViewIds.length;i<count;i++){
            TextView txvWeekDate = getTextView(WeekDateViewIds[i]);
            // The tag is zero-based while days are one-based, so a tap on the third cell (tag 2)
            // scrolls to day 3, which is group position 2.
            txvWeekDate.setTag(i);
            txvWeekDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int)v.getTag();
                    scrollListToTheDateByActualDayOfWeek(index + 1);
                }
            });
        }
    }

    /**
     * The lookup key is the "yyyy-MM-dd" date string concatenated directly with the customer id,
     * the same key the model writes when a box is ticked.
     */
    protected boolean isCurrentCustomerCheckedTheFlight(Integer ActualDayOfWeekIndex,String customerId,String flightId) {
        String date =  getDataModel().getSelectedWeekDayStringByActualDayOfWeek(ActualDayOfWeekIndex);
        String checkedFlightId = getDataModel().getDateCustomerIdAndFlightIdMap().get(date+customerId);
        return flightId.equals(checkedFlightId);
    }

    @Override
    public void onBackPressed() {
        // A confirmation is asked only when some selection exists; answering yes finishes without
        // saving, and with nothing selected the normal back behaviour applies.
        if (getDataModel().getDateAndCustomerIdListMap().size() > 0) {
            MessageUtils.showQuestionMessageBox(mContext,R.string.label_sure_back,R.string.answer_no,null,R.string.answer_yes,new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onModelReady() {
        // Must run after the model has been initialised; the adapter takes the seven day groups,
        // every group is expanded, and the header and list are drawn.
        mDateListAdapter.setOriginalItems(getDataModel().getDateListMap());
        for (int n = 0, count = mDateListAdapter.getGroupCount(); n < count; n++) {
            mDateListView.expandGroup(n);
        }
        refreshWeekDateViewByMonday();
    }

    protected void onSaveClick() {
        if (this.isFinishing()) {
            return;
        }
        // Validation runs before the dialog, so no confirmation is shown while any day is still
        // empty.
        if (checkIsHadError()) {
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1039))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes,new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // Errors are reported by the model's save2server; this listener runs only
                        // on success, returning RESULT_OK to the caller before closing.
                        getDataModel().save2server(mContext,new AsyncGetInterface4.OnRequestSuccessListener<ScheduleV2AddModel.SaveResponse>() {
                            @Override
                            public void onRequestSuccess(@NonNull ScheduleV2AddModel.SaveResponse result) {
                                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_save_success));
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                    }
                })
                .create().show();
    }

    protected void refreshWeekDateMarkState(Integer ActualDayOfWeekIndex) {
        // The day number is converted to a zero-based array index, for example Sunday (7) uses
        // mark index 6.
        View weekDateMark = getView(WeekDateMarkViewIds[ActualDayOfWeekIndex -1]);
        weekDateMark.setVisibility(getDataModel().isTheDateHadSelectedValue(ActualDayOfWeekIndex) ? View.GONE : View.VISIBLE);
    }

    protected void refreshWeekDateViewByMonday() {
        for (int i = 0, count = WeekDateViewIds.length; i < count; i++) {
            int ActualDayOfWeekIndex = i + 1;
            TextView weekDate = getTextView(WeekDateViewIds[i]);
            // Days are counted from the selected Monday, so if that Monday falls on day 29 of a
            // 30-day month, the Sunday cell shows 5.
            weekDate.setText(String.valueOf(getDataModel().getSelectedWeekDayByActualDayOfWeek(ActualDayOfWeekIndex).get(Calendar.DAY_OF_MONTH)));
            View weekDateMark = getView(WeekDateMarkViewIds[i]);
            weekDateMark.setVisibility(getDataModel().isTheDateHadSelectedValue(ActualDayOfWeekIndex) ? View.GONE : View.VISIBLE);
        }
        // Redraws the list so every row's checkbox state matches the model.
        mDateListAdapter.refresh();
    }

    protected void scrollListToTheDateByActualDayOfWeek(int ActualDayOfWeekIndex) {
        // Group position equals day minus 1 because the model inserts days 1..7 in order into a
        // LinkedHashMap.
        mDateListView.setSelectedGroup(ActualDayOfWeekIndex - 1);
    }
}
