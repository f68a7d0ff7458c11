/*
 * Keeps the paged list of schedule approval records and the search options that drive it. The
 * current options start as the default object itself, so paging through the defaults changes the
 * page index of the default options. A new search replaces the options and resets them to page 1
 * with the default page size, then swaps the whole list for the first page. Each next-page call
 * reuses the current options, asks for the following page and appends the rows. Both calls go
 * through the same request builder, and the list is changed only from inside their success
 * callbacks.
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

public class ScheduleApprovalListModel implements IBaseModel {

    /**
     * Holds every row loaded so far across pages, and getItemList hands out this same instance, so
     * callers see later appends and clears.
     */
    private final List<ResponseListItem> mItemList = new ArrayList<>();
    private final ScheduleApprovalSearchOptions mDefaultSearchOptions = new ScheduleApprovalSearchOptions();

    private ScheduleApprovalSearchOptions mCurrentSearchOptions;

    /**
     * Falls back to the default options on first use, so this never returns null unless a null was
     * passed to the setter.
     */
    public ScheduleApprovalSearchOptions getCurrentSearchOptions() {
        if (mCurrentSearchOptions == null) {
            mCurrentSearchOptions = mDefaultSearchOptions;
        }
        return mCurrentSearchOptions;
    }

    public void setCurrentSearchOptions(ScheduleApprovalSearchOptions searchOptions) {
        mCurrentSearchOptions = searchOptions;
    }

    public ScheduleApprovalSearchOptions getDefaultSearchOptions(){
        return mDefaultSearchOptions;
    }

    @Override
    public void initModelAsync(@NonNull Bundle initArgs) throws Exception {
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    public @NonNull
    List<ResponseListItem> getItemList(){
        return mItemList;
    }

    @NonNull
    private AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse> getApiBuilder(ScheduleApprovalSearchOptions options) {
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("AttendanceManage.PromotionPlan.PromotionPlanList")
                .addRequestParams("PageIndex", options.getPageIndex())
        .addRequestParams("PageSize", options.getPageSize())
        .addRequestParams("BeginDate", options.getBeginTime())
        .addRequestParams("EndDate", options.getEndTime())
        .addRequestParams("ApprovalStatus", options.getStatus())
        .addRequestParams("OrgID", options.getOrgID())
        .addRequestParams("PersonName", options.getPersonName());
    }

    public void requestNextPageAsync(BaseActivity baseActivity,
                                     AsyncGetInterface4.OnRequestErrorListener onErrorListener,
                                     AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onRequestSuccessListener) {
        try {
            // The index is raised only when the page arrives. For example, a failed call for page 3
            // leaves the index at 2, so the next call asks for page 3 again.
            final ScheduleApprovalSearchOptions options = getCurrentSearchOptions();
            final int nextPageIndex = options.getPageIndex() + 1;
            // The index is bumped only long enough to build the request, then put back at once, so
            // the options object leaves this method unchanged.
            options.setPageIndex(nextPageIndex);
            AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse> builder = getApiBuilder(options);
            options.setPageIndex(nextPageIndex - 1);
            builder
                    .setOnError(onErrorListener)
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                        @Override
                        public void onRequestSuccess(@NonNull ApiResponse response) {
                            // The page number this request asked for becomes the current index, so
                            // the next call asks for the one after it.
                            options.setPageIndex(nextPageIndex);
                            // A null or empty page adds nothing, but the index still moves
                            // forward.
                            if (response.Data.getResponseListItemList() != null && response.Data.getResponseListItemList().size() > 0) {
                                mItemList.addAll(response.Data.getResponseListItemList());
                            }
                            if (onRequestSuccessListener != null) {
                                onRequestSuccessListener.onRequestSuccess(response);
                            }
                        }
                    })
                    .requestAsyncWithDialog(baseActivity, ApiResponse.class);
        } catch (Exception ex) {
            if (onErrorListener != null) {
                onErrorListener.onRequestError(ex);
            }
        }
    }

    public void requestWithNewOptionsAsync(BaseActivity baseActivity, ScheduleApprovalSearchOptions newSearchOptions,
                                           AsyncGetInterface4.OnRequestErrorListener onErrorListener,
                                           AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onRequestSuccessListener) {
        try {
            setCurrentSearchOptions(newSearchOptions);
            // The page index is written onto the caller's options object, not a copy, and the page
            // size always comes from the defaults, whatever the new options held.
            getCurrentSearchOptions().setPageIndex(1);
            getCurrentSearchOptions().setPageSize(getDefaultSearchOptions().getPageSize());
            getApiBuilder(getCurrentSearchOptions())
                    .setOnError(onErrorListener)
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                        @Override
                        public void onRequestSuccess(@NonNull ApiResponse response) {
                            // The old rows are cleared only once the first page arrives, so a
                            // failed new search keeps the earlier rows while the options are
                            // already replaced.
                            mItemList.clear();
                            if (response.Data.getResponseListItemList() != null && response.Data.getResponseListItemList().size() > 0) {
                                mItemList.addAll(response.Data.getResponseListItemList());
                            }
                            if (onRequestSuccessListener != null) {
                                onRequestSuccessListener.onRequestSuccess(response);
                            }
                        }
                    })
                    .requestAsyncWithDialog(baseActivity, ApiResponse.class);
        } catch (Exception ex) {
            if (onErrorListener != null) {
                onErrorListener.onRequestError(ex);
            }
        }
    }


    /**
     * The response body arrives as a ResponseList reached through Data.
     */
    public static class ApiResponse extends AsyncBaseEntity<ResponseList> {
    }

    public class ResponseList {
        private List<ResponseListItem> listData;
        int Total;

        public List<ResponseListItem> getResponseListItemList() {
            return listData;
        }
    }

    public class ResponseListItem {
        public String ms301Tid;
        public String ApplyDateTime;
        public String PersonName;
        public String PlanStartDate;
        public String PlanEndDate;
        public String ApprovalStatus;
        public String ApprovalPersonName;
        public String ApprovalDateTime;

        /**
         * Returns an empty string when either plan date is blank. Otherwise it parses both as
         * year-month-day and shows each as month and day joined by " ~ ". If parsing throws, the
         * raw strings are joined the same way instead.
         */
        public String getDisplayDate() {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(PlanStartDate) || TextUtils.isEmptyOrOnlyWhiteSpace(PlanEndDate)) {
                return "";
            } else {
                try {
                    return String.format("%s ~ %s", DateTimeUtils.getFormatedDateTime("MM月dd日", DateTimeUtils.parseAsCalendar("yyyy-MM-dd", PlanStartDate)),
                            DateTimeUtils.getFormatedDateTime("MM月dd日", DateTimeUtils.parseAsCalendar("yyyy-MM-dd", PlanEndDate)));
                } catch (Exception ignored) {
                    return String.format("%s ~ %s", PlanStartDate, PlanEndDate);
                }
            }
        }
    }
}
