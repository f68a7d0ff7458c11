/*
 * Extends the add model to edit a saved schedule, handing all selection state to the wrapped add
 * model so both objects share the same maps and selected week. initModelAsync must run first. It
 * reads the schedule id from the arguments and fetches the detail synchronously. It then merges
 * each planned customer and flight into the shared maps and makes the plan start date the selected
 * week. Saving reuses the parent's request and only swaps its parameters for ones that carry the
 * edited id. Saving and restoring instance state are also passed to the wrapped model.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v101v.attendance.promotion.MS208_PromotionFlightEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

class ScheduleV2EditModel extends ScheduleV2AddModel
{
    /**
     * Starts as an empty object so getters never see null before the detail loads; the parse step
     * replaces it with the server's header.
     */
    private Ms301Data mMs301Data = new Ms301Data();
    /**
     * Wrapped add model that owns the shared selection state; the overrides below delegate to it,
     * and the parse step writes into its maps directly.
     */
    protected final ScheduleV2AddModel mSuperModel;
    /**
     * Id of the schedule being edited, read from the "ID" argument; it is sent both to fetch the
     * detail and as EditMs301Tid on save.
     */
    private String mMs301Tid;

    public ScheduleV2EditModel(ScheduleV2AddModel superModel)
    {
        mSuperModel = superModel;
    }

    public Ms301Data getMs301Data()
    {
        return mMs301Data;
    }

    public String getMs301Tid()
    {
        return mMs301Tid;
    }

    @Override
    public Map<String, String> getCustomerIdAndNameMap()
    {
        return mSuperModel.getCustomerIdAndNameMap();
    }

    @Override
    public Map<String, String> getDateCustomerIdAndFlightIdMap()
    {
        return  mSuperModel.getDateCustomerIdAndFlightIdMap();
    }

    @NonNull
    @Override
    public List<MS208_PromotionFlightEntity> getPromotionFlightEntities(String customerId)
    {
        return mSuperModel.getPromotionFlightEntities(customerId);
    }

    @Override
    public Map<String, List<String>> getDateAndCustomerIdListMap()
    {
        return mSuperModel.getDateAndCustomerIdListMap();
    }

    @Override
    public Map<Integer, List<CustomerEntity>> getDateListMap()
    {
        return mSuperModel.getDateListMap();
    }

    @Override
    public Calendar getSelectedWeekMondayCalendar()
    {
        return mSuperModel.getSelectedWeekMondayCalendar();
    }

    @Override
    public String getSelectedWeekDayStringByActualDayOfWeek(Integer dayOfWeek)
    {
        return mSuperModel.getSelectedWeekDayStringByActualDayOfWeek(dayOfWeek);
    }

    @Override
    public Calendar getSelectedWeekDayByActualDayOfWeek(int dayOfWeek)
    {
        return mSuperModel.getSelectedWeekDayByActualDayOfWeek(dayOfWeek);
    }

    @Override
    public boolean isTheDateHadSelectedValue(Integer date)
    {
        return mSuperModel.isTheDateHadSelectedValue(date);
    }

    @Override
    public void setCurrentCustomerIsCheckTheFlight(Integer date, CustomerEntity currentCustomer, MS208_PromotionFlightEntity flightEntity, boolean isChecked)
    {
        mSuperModel.setCurrentCustomerIsCheckTheFlight(date, currentCustomer, flightEntity, isChecked);
    }

    @Override
    public void initModelAsync(@NonNull Bundle args) throws Exception
    {
        mMs301Tid = args.getString(ScheduleV2EditActivity.EXTRA_KEY_STR_ID);
        // Synchronous request: the detail comes back as the return value, not through a listener.
        DetailResponse detailResponse = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<DetailResponse>()
                .setActionName("AttendanceManage.PromotionPlan.PromotionPlanDetails")
                .addRequestParams("Ms301Tid", mMs301Tid)
                .request(DetailResponse.class);
        // A missing or empty detail leaves mMs301Data empty and the selected week unchanged.
        if (detailResponse == null || detailResponse.Data == null || detailResponse.Data.getListData().isEmpty())
            return;
        initModelAsync_ParseDetailResponse(detailResponse);
    }

    protected void initModelAsync_ParseDetailResponse(DetailResponse detailResponse)
    {
        for (DetailResponseItem responseItem : detailResponse.Data.getListData())
        {
            String customerId = responseItem.CustomerID;
            // Keeps the first 10 characters, the yyyy-MM-dd part; a PlanDate shorter than 10
            // characters throws here.
            String planDate = responseItem.PlanDate.substring(0, 10);
            // The date is joined directly to the customer id, the same key form used in the
            // date-customer-flight map.
            String key = planDate + customerId;

            // Customer ids are grouped by date, with the list created on first use; a customer
            // repeated on one date is added again.
            List<String> customerIdList = getDateAndCustomerIdListMap().get(planDate);
            if (customerIdList == null)
                getDateAndCustomerIdListMap().put(planDate, customerIdList = new ArrayList<>());
            customerIdList.add(customerId);
            // Names and flight ids go into the wrapped model's maps; a repeated date-plus-customer
            // key overwrites the earlier flight.
            mSuperModel.getCustomerIdAndNameMap().put(customerId, responseItem.CustomerName);
            mSuperModel.getDateCustomerIdAndFlightIdMap().put(key, responseItem.PromotionFlightID);
        }
        mMs301Data = detailResponse.Data.getMs301Data();
        // The wrapped model's selected week becomes the plan start, which is null if that date
        // fails to parse.
        mSuperModel.mSelectedWeekMondayCalendar = mMs301Data.getPlanStartDate();
    }

    @Override
    public void save2server(Context context, final AsyncGetInterface4.OnRequestSuccessListener<SaveResponse> onSaveSuccessListener)
    {
        super.save2server(context, onSaveSuccessListener);
    }

    @Override
    public SaveRequest getSaveRequestParams()
    {
        // Builds the add-screen request first, then replaces its Parameters with a subclass that
        // keeps the same NeedSavedList and adds the edited id.
        SaveRequest saveRequest = super.getSaveRequestParams();
        NeedSavedData4Edit needSavedData = new NeedSavedData4Edit(saveRequest, getMs301Tid());
        saveRequest.Parameters = needSavedData;
        return saveRequest;
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState)
    {
        mSuperModel.onRestoreInstanceStateAsync(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState)
    {
        mSuperModel.onSaveInstanceState(outState);

    }

    public static class DetailResponse extends AsyncBaseEntity<DetailResponseData>
    {}

    public static class DetailResponseData
    {
        private Ms301Data Ms301Data;
        private List<DetailResponseItem> listData;

        /**
         * Created on first use so callers never get null; initModelAsync skips parsing when this
         * list is empty.
         */
        public List<DetailResponseItem> getListData()
        {
            if (listData == null) listData = new ArrayList<>();
            return listData;
        }

        /**
         * Also created on first use, so a response with no header still yields an empty Ms301Data.
         */
        public Ms301Data getMs301Data()
        {
            if (Ms301Data == null) Ms301Data = new Ms301Data();
            return Ms301Data;
        }
    }

    public static class DetailResponseItem
    {
        public String PromotionFlightID;
        public String PlanDate;
        public String FlightDesc;
        public String CustomerID;
        public String CustomerName;
    }

    public static class Ms301Data
    {
        public String PlanStartDate;
        public String ApplyDateTime;
        public String ApprovalDateTime;
        public String ApprovalRemark;
        public String ApprovalPersonName;
        public String ApprovalStatus;
        public String PersonName;

        /**
         * If parsing fails, the error is logged and shown in a long toast with the raw value, and
         * null is returned; isCanEdit treats null as not editable.
         */
        public Calendar getPlanStartDate()
        {
            try
            {
                return DateTimeUtils.parseAsCalendar("yyyy-MM-dd", PlanStartDate);
            } catch (ParseException e)
            {
                LogEx.w(TAG, "PlanStartDate=", PlanStartDate, e);
                ToastEx.makeTextAndShowLong(PlanStartDate+TextUtils.getString(R.string.info_date_convert_exception)+e.getMessage());
                return null;
            }
        }
    }

    private class NeedSavedData4Edit extends NeedSavedData
    {
        public String EditMs301Tid;

        public NeedSavedData4Edit(SaveRequest saveRequest, String editMs310Tid)
        {
            // Reuses the parent request's list reference, so the saved entries are exactly those
            // the add model built.
            this.NeedSavedList = saveRequest.Parameters.NeedSavedList;
            this.EditMs301Tid = editMs310Tid;
        }
    }
}
