/*
 * Holds the schedule application list for ScheduleV2ListActivity and loads it page by page from
 * the PromotionPlanListApplyer action. mItemList is the single list shared with the screen.
 * requestWithNewOptionsAsync clears it and loads page 1, and requestNextPageAsync appends the
 * following page; both do this in their success callbacks before handing the response on. Paging
 * state lives in the current search options object, which falls back to the default options
 * instance, so resetting and advancing the page index change that shared object. The nested
 * classes describe the response: a total count plus rows with status, dates and the record key.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class ScheduleV2ListModel implements IBaseModel
{

    /**
     * Final and returned directly by getItemList, so callers see every later clear and append
     * without asking again.
     */
    private final List<ScheduleV2ListModel.ResponseListItem> mItemList = new ArrayList<>();

    /**
     * Only page index and page size are sent. Their values are read at this call, so later changes
     * to options do not alter the request being built.
     */
    private AsyncGetInterface4.AsyncGetInterface4Api.Builder<ScheduleV2ListModel.ApiResponse> getApiBuilder(ScheduleApprovalSearchOptions options)
    {
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ScheduleV2ListModel.ApiResponse>()
                .setActionName("AttendanceManage.PromotionPlan.PromotionPlanListApplyer")
                .addRequestParams("PageIndex", options.getPageIndex())
                .addRequestParams("PageSize", options.getPageSize());
    }

    @Override
    public void initModelAsync(@NonNull Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    //region CurrentSearchOptions && DefaultSearchOptions
    private ScheduleApprovalSearchOptions mCurrentSearchOptions;
    public ScheduleApprovalSearchOptions getCurrentSearchOptions() {
        if (mCurrentSearchOptions == null) {
            // Falls back to the default instance itself, not a copy, so page changes made through
            // the current options also change the default options until another options object is
            // set.
            mCurrentSearchOptions = mDefaultSearchOptions;
        }
        return mCurrentSearchOptions;
    }
    public void setCurrentSearchOptions(ScheduleApprovalSearchOptions currentSearchOptions) {
        this.mCurrentSearchOptions = currentSearchOptions;
    }
    /**
     * Supplies the page size for every refresh and serves as the current options until
     * setCurrentSearchOptions is given another object.
     */
    private final ScheduleApprovalSearchOptions mDefaultSearchOptions = new ScheduleApprovalSearchOptions();
    public ScheduleApprovalSearchOptions getDefaultSearchOptions() {
        return mDefaultSearchOptions;
    }
    //endregion

    @NonNull
    public List<ScheduleV2ListModel.ResponseListItem> getItemList()
    {
        return mItemList;
    }
    public boolean isDefaultSelectedWeekHadRecord()
    {
        String selectedWeekStartDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd"
                , ScheduleV2AddModel.getDefaultSelectedWeekMondayCalendar());
        for(ResponseListItem scheduleInfo : getItemList())
        {
            if(selectedWeekStartDate.equals(scheduleInfo.PlanStartDate))
                return true;

        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //region Request
    public void requestNextPageAsync(BaseActivity activity
            , AsyncGetInterface4.OnRequestErrorListener onRequestErrorListener
            , final AsyncGetInterface4.OnRequestSuccessListener<ScheduleV2ListModel.ApiResponse> onRequestSuccessListener) {
        try
        {
            // The index is raised only when the page arrives, so a failed page is asked for again.
            final ScheduleApprovalSearchOptions options = getCurrentSearchOptions();
            final int nextPageIndex = options.getPageIndex() + 1;
            options.setPageIndex(nextPageIndex);
            AsyncGetInterface4.AsyncGetInterface4Api.Builder<ScheduleV2ListModel.ApiResponse> builder = getApiBuilder(options);
            // Example: with page 2 loaded, page 3 goes into the request and the stored index goes
            // back to 2. Success stores 3, while a failure leaves 2, so the next call asks for
            // page 3 again.
            options.setPageIndex(nextPageIndex - 1);
            builder
                    .setOnError(onRequestErrorListener)
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ScheduleV2ListModel.ApiResponse>() {
                        @Override
                        public void onRequestSuccess(@NonNull ScheduleV2ListModel.ApiResponse response) {
                            options.setPageIndex(nextPageIndex);
                            // A null or empty page adds nothing; the caller still gets the
                            // response and decides from it whether the end was reached.
                            if (response.Data.getResponseListItemList() != null && response.Data.getResponseListItemList().size() > 0) {
                                mItemList.addAll(response.Data.getResponseListItemList());
                            }
                            if (onRequestSuccessListener != null) {
                                onRequestSuccessListener.onRequestSuccess(response);
                            }
                        }
                    }).requestAsyncWithDialog(activity, ScheduleV2ListModel.ApiResponse.class);
        }
        catch (Exception ex){
            // Only exceptions raised while building or starting the request reach this catch;
            // request failures go to the listener passed to setOnError.
            if (onRequestErrorListener != null) {
                onRequestErrorListener.onRequestError(ex);
            }
        }
    }
    public void requestWithNewOptionsAsync(BaseActivity activity
            , ScheduleApprovalSearchOptions searchOptions
            , AsyncGetInterface4.OnRequestErrorListener onRequestErrorListener
            , final AsyncGetInterface4.OnRequestSuccessListener<ScheduleV2ListModel.ApiResponse> onRequestSuccessListener) {
        try
        {
            // The given object becomes the paging state; if it is null, the next get falls back to
            // the default options.
            setCurrentSearchOptions(searchOptions);
            getCurrentSearchOptions().setPageIndex(1);
            // The page size always comes from the default options, whatever size the passed
            // options held.
            getCurrentSearchOptions().setPageSize(getDefaultSearchOptions().getPageSize());
            getApiBuilder(getCurrentSearchOptions())
                    .setOnError(onRequestErrorListener)
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ScheduleV2ListModel.ApiResponse>() {
                        @Override
                        public void onRequestSuccess(@NonNull ScheduleV2ListModel.ApiResponse response) {
                            // Clearing here rather than before the request keeps the old rows when
                            // a refresh fails.
                            mItemList.clear();
                            if (response.Data.getResponseListItemList() != null && response.Data.getResponseListItemList().size() > 0) {
                                mItemList.addAll(response.Data.getResponseListItemList());
                            }
                            if (onRequestSuccessListener != null) {
                                onRequestSuccessListener.onRequestSuccess(response);
                            }
                        }
                    }).requestAsyncWithDialog(activity, ScheduleV2ListModel.ApiResponse.class);
        }
        catch (Exception ex){
            if (onRequestErrorListener != null) {
                onRequestErrorListener.onRequestError(ex);
            }
        }
    }
    //endregion

    public static class ApiResponse extends AsyncBaseEntity<ScheduleV2ListModel.ResponseList> {
    }

    public class ResponseList {
        /**
         * The overall count, which the list screen compares with the first page's size to decide
         * whether more pages exist.
         */
        int Total;
        List<ScheduleV2ListModel.ResponseListItem> listData;

        public List<ScheduleV2ListModel.ResponseListItem> getResponseListItemList() {
            return listData;
        }
    }

    public class ResponseListItem
    {
        public String ApplyDateTime;//申请时间,
        public String ApprovalDateTime;//审批时间,
        public String ApprovalPersonName;//审批人,
        public String ApprovalStatus;//审批状态,
        public String PlanEndDate;//计划结束日期,
        public String PlanStartDate;//计划开始日期,
        public String ms301Tid;//推广员计划表主键
        /**
         * Builds "MM月dd日 ~ MM月dd日" from the yyyy-MM-dd plan dates and returns empty text if either
         * date is blank. If parsing or formatting throws, it falls back to the raw strings joined
         * by " ~ ".
         */
        public String getDisplayDate()
        {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(this.PlanStartDate)
                    || TextUtils.isEmptyOrOnlyWhiteSpace(this.PlanEndDate))
                return "";
            try {
                return String.format("%s ~ %s"
                        , DateTimeUtils.getFormatedDateTime("MM月dd日"
                                , DateTimeUtils.parseAsCalendar("yyyy-MM-dd", this.PlanStartDate))
                        , DateTimeUtils.getFormatedDateTime("MM月dd日"
                                , DateTimeUtils.parseAsCalendar("yyyy-MM-dd", this.PlanEndDate)));
            } catch (Exception e)
            {
                return String.format("%s ~ %s", this.PlanStartDate, this.PlanEndDate);
            }
        }
    }
}
