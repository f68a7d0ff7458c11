/*
 * Holds the state of a weekly promotion plan: the selected week's Monday (by default next week's),
 * the customer list for each weekday, and three maps of selections keyed by "yyyy-MM-dd" date
 * strings. The activity toggles selections through setCurrentCustomerIsCheckTheFlight and reads
 * them back to draw checkboxes and day marks. save2server flattens the maps into one row per date
 * and customer and posts them to the "AttendanceManage.PromotionPlan.Save" action. initModelAsync
 * must run first, because it initialises the flight lookup and fills the day groups.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v101v.attendance.promotion.MS208_PromotionFlightEntity;
import net.fentalio.vsfa.v101v.attendance.promotion.MS208_PromotionFlightModel;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

class ScheduleV2AddModel implements IBaseModel {
    protected static final String TAG = ScheduleV2AddModel.class.getSimpleName();
    /**
     * Maps a date string to the ids selected that day; setCurrentCustomerIsCheckTheFlight keeps a
     * key only while its list is non-empty.
     */
    protected final Map<String, List<String>> mDateAndCustomerIdListMap = new HashMap<>();
    /**
     * The key is the date string concatenated with the customer id without a separator; the value
     * is the one flight chosen for that pair.
     */
    protected final Map<String, String> mDateCustomerIdAndFlightIdMap = new HashMap<>();
    /**
     * Customer names kept while the customer is selected on at least one date, used to fill
     * CustomerName in the save rows.
     */
    protected final Map<String, String> mCustomerIdAndNameMap = new HashMap<>();
    /**
     * Set lazily by getSelectedWeekMondayCalendar on first access.
     */
    protected Calendar mSelectedWeekMondayCalendar;
    protected final Map<Integer, List<CustomerEntity>> mDateListMap = new LinkedHashMap<>();//之所以是LinkedHashMap，是为了保证对日期排序
    /**
     * Supplies the flights per customer; it is initialised in initModelAsync before any lookup.
     */
    protected final MS208_PromotionFlightModel mMS208_PromotionFlightModel = new MS208_PromotionFlightModel();

    /**
     * @param currentCalendar 要获取的日期
     * @return 该日期是星期几：星期一返回1，星期天返回7
     */
    public static int getActualDayOfWeek(Calendar currentCalendar) {
        // Calendar numbers Sunday as 1 through Saturday as 7, so Wednesday (4) becomes 3 and
        // Sunday (1) becomes 7.
        int dayOfWeek = currentCalendar.get(Calendar.DAY_OF_WEEK);
        if(dayOfWeek == Calendar.SUNDAY){
            return 7;
        }else {
            return dayOfWeek - 1;
        }
    }

    /**
     * @return 本周周一零点的日期对象
     */
    public static Calendar getCurrentWeekMondayCalendar() {
        Calendar currentCalendar = VSfaInnerClock.getCurrentCalendar();
        currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
        currentCalendar.set(Calendar.MINUTE, 0);
        currentCalendar.set(Calendar.SECOND, 0);
        currentCalendar.set(Calendar.MILLISECOND, 0);
        // On a Thursday the actual day is 4, so 3 days are subtracted to reach Monday at midnight.
        currentCalendar.add(Calendar.DATE, (getActualDayOfWeek(currentCalendar) - 1) * -1);//获取到本周的周一是几号
        return currentCalendar;
    }

    /**
     * 获取下周的一个周一的时间
     */
    public static Calendar getDefaultSelectedWeekMondayCalendar() {
        Calendar currentCalendar = getCurrentWeekMondayCalendar();
        // Adding 7 days to this week's Monday gives next week's Monday, the default week to plan.
        currentCalendar.add(Calendar.DATE, 7);
        return currentCalendar;
    }

    public Map<String, String> getCustomerIdAndNameMap() {
        return mCustomerIdAndNameMap;
    }

    public Map<String, List<String>> getDateAndCustomerIdListMap() {
        return mDateAndCustomerIdListMap;
    }

    public Map<String, String> getDateCustomerIdAndFlightIdMap() {
        return mDateCustomerIdAndFlightIdMap;
    }

    public Map<Integer, List<CustomerEntity>> getDateListMap() {
        return mDateListMap;
    }

    @NonNull
    public List<MS208_PromotionFlightEntity> getPromotionFlightEntities(String customerId) {
        return mMS208_PromotionFlightModel.getPromotionFlightEntityListByCustomerId(customerId);
    }

    public SaveRequest getSaveRequestParams() {
        // Capacity is the number of dates, but the list grows when a date has several customers.
        List<NeedSavedItem> needSavedList = new ArrayList<>(getDateAndCustomerIdListMap().size());
        for (Map.Entry<String, List<String>> dateAndCustomerIdListEntry : getDateAndCustomerIdListMap().entrySet()) {
            List<String> customerIds = dateAndCustomerIdListEntry.getValue();
            if (customerIds != null && !customerIds.isEmpty()) {
                for (String customerId : customerIds) {
                    String date = dateAndCustomerIdListEntry.getKey();
                    NeedSavedItem needSavedItem = new NeedSavedItem();
                    needSavedItem.PlanDate = date;
                    needSavedItem.CustomerID = customerId;
                    // Flight and name are looked up by the same concatenated key and id that
                    // setCurrentCustomerIsCheckTheFlight writes.
                    needSavedItem.PromotionFlightID = getDateCustomerIdAndFlightIdMap().get(date + customerId);
                    needSavedItem.CustomerName = getCustomerIdAndNameMap().get(customerId);
                    needSavedList.add(needSavedItem);
                }
            }
        }
        SaveRequest request = new SaveRequest();
        request.Parameters = new NeedSavedData();
        request.Parameters.NeedSavedList = needSavedList;
        return request;
    }

    /**
     * 根据{@link #getSelectedWeekMondayCalendar()}的周一和actualDayOfWeek的值获取周具体日期对象
     *
     * @param actualDayOfWeek 要获取的日期是星期几，本逻辑中，星期一是1，星期天是7；{@link #getActualDayOfWeek(Calendar)}；
     * @return actualDayOfWeek对应的日期对象
     */
    public Calendar getSelectedWeekDayByActualDayOfWeek(int actualDayOfWeek) {
        // Working on a clone leaves the stored Monday unchanged; day 7 adds 6 days and yields that
        // week's Sunday.
        Calendar calendar = (Calendar) getSelectedWeekMondayCalendar().clone();
        calendar.add(Calendar.DATE, actualDayOfWeek - 1);
        return calendar;
    }

    /**
     *
     * @param actualDayOfWeek 要获取的日期是星期几，本逻辑中，星期一是1，星期天是7；{@link #getActualDayOfWeek(Calendar)}；
     * @return actualDayOfWeek对应的日期字符串unit:yyyy-MM-dd
     */
    public String getSelectedWeekDayStringByActualDayOfWeek(Integer actualDayOfWeek) {
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",getSelectedWeekDayByActualDayOfWeek(actualDayOfWeek));
    }

    public Calendar getSelectedWeekMondayCalendar() {
        if (mSelectedWeekMondayCalendar == null) {
            mSelectedWeekMondayCalendar = getDefaultSelectedWeekMondayCalendar();
        }
        return mSelectedWeekMondayCalendar;
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    @Override
    public void initModelAsync(@NonNull Bundle extras) throws Exception {
        mMS208_PromotionFlightModel.init();
        // Loads the customer list with getList4PromotionOnly when CM01_LesseeCM.isEnableRS130() is
        // true, and with getList otherwise.
        final List<CustomerEntity> items =  !CM01_LesseeCM.isEnableRS130() ? new CustomerEntity.CustomerDao(VSfaApplication.getInstance()).getList()
                : new CustomerEntity.CustomerDao(VSfaApplication.getInstance()).getList4PromotionOnly();
        // The same list instance is put under all seven keys, so every day offers identical
        // customers; insertion order 1..7 fixes the group positions.
        for (int i = 1; i <= 7; i++) {//按星期分组
            mDateListMap.put(i, items);
        }
    }

    public boolean isTheDateHadSelectedValue(Integer actualDayOfWeek) {
        // True while at least one customer is selected on that date, because empty date keys are
        // removed.
        return getDateAndCustomerIdListMap().containsKey(getSelectedWeekDayStringByActualDayOfWeek(actualDayOfWeek));
    }

    public void save2server(final Context context, final AsyncGetInterface4.OnRequestSuccessListener<SaveResponse> orl) {
        // Failures while building or starting the request reach the catch and show the h1014
        // message; errors from the request itself go to the onError listener with the h1018
        // message, and success goes to the caller's listener.
        try {
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<SaveResponse>()
                    .setActionName("AttendanceManage.PromotionPlan.Save")
                    .setRequestParams(getSaveRequestParams())
                    .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                        @Override
                        public void onRequestError(@NonNull Exception exx) {
                            MessageUtils.showErrorMessageBox(context, TextUtils.getString(R.string.h1018),
                                    exx.getMessage(), false);
                        }
                    })
                    .setOnSuccess(orl)
                    .requestAsyncWithDialog(context, SaveResponse.class);
        } catch (Exception e) {
            LogEx.e(TAG, "save2server", e);
            MessageUtils.showErrorMessageBox(context, TextUtils.getString(R.string.h1014),
                    e.getMessage(), false);
        }
    }

    public void setCurrentCustomerIsCheckTheFlight(Integer actualDayOfWeek, CustomerEntity customer
            , MS208_PromotionFlightEntity flight, boolean isChecked) {
        String date = getSelectedWeekDayStringByActualDayOfWeek(actualDayOfWeek);
        String customerId = customer.getTID();
        // Ticking adds the customer once to the day's list, records the name and overwrites the
        // flight for this date and customer, so ticking a second flight replaces the first.
        if (isChecked) {
            List<String> customerIds = getDateAndCustomerIdListMap().get(date);
            if (customerIds == null) {
                getDateAndCustomerIdListMap().put(date, customerIds = new ArrayList<>());
            }
            if (!customerIds.contains(customerId)) {
                customerIds.add(customerId);
            }
            getCustomerIdAndNameMap().put(customerId, customer.getCustomerName());
            getDateCustomerIdAndFlightIdMap().put(date + customerId, flight.getTID());
        } else {
            // Unticking removes the customer from the day, drops the date key once the list is
            // empty, and removes the flight entry for this date and customer.
            List<String> customerIds = getDateAndCustomerIdListMap().get(date);
            if (customerIds != null) {
                customerIds.remove(customerId);
            }
            //当天已没有选中的客户时才移除该日期
            if (customerIds == null || customerIds.isEmpty()) {
                getDateAndCustomerIdListMap().remove(date);
            }
            // The name is removed only after the day list is updated, so this check sees the
            // current selections and keeps the name while another date still uses it.
            if (!isCustomerSelectedOnAnyDate(customerId)) {
                getCustomerIdAndNameMap().remove(customerId);
            }
            getDateCustomerIdAndFlightIdMap().remove(date + customerId);
        }
    }

    private boolean isCustomerSelectedOnAnyDate(String customerId) {
        // Scans every date's list; true as soon as any list contains the id.
        for (List<String> ids : getDateAndCustomerIdListMap().values()) {
            if (ids != null && ids.contains(customerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One save row per date and customer, built in getSaveRequestParams.
     */
    public static class NeedSavedItem {
        public String PlanDate;
        public String CustomerID;
        public String PromotionFlightID;
        public String CustomerName;
    }

    /**
     * Request body whose Parameters field wraps the list of rows.
     */
    public static class SaveRequest extends AsyncGetInterface.RequestBaseParams {
        public NeedSavedData Parameters;
    }

    public static class NeedSavedData {
        public List<NeedSavedItem> NeedSavedList;
    }

    /**
     * Response type passed to the request builder; it declares no fields of its own.
     */
    public static class SaveResponse extends AsyncBaseEntity<SaveResponse> {
    }
}
