/*
 * Holds the search options and the accumulated rows for the list screen and runs the paged list
 * request. requestWithNewOptionsAsync makes the given options current, resets them to page 1 and,
 * on success, replaces the rows. requestNextPageAsync advances the current options by one page
 * and, on success, appends the new rows, moving the page index back if the request fails. The
 * current options fall back to the default options object, which the screen also changes directly,
 * so both names often refer to one instance. Each request calls the caller's listener only after
 * the rows are updated. The init, save and restore hooks do nothing.
 */
package net.fentalio.vsfa.v125v.youjiangpaifa;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v101v.attendance.promotion.schedule.ScheduleApprovalSearchOptions;

@SuppressWarnings("rawtypes")
public class YouJiangPaiFaListModel implements IBaseModel
{
    private ScheduleApprovalSearchOptions mCurrentSearchOptions;
    private final ScheduleApprovalSearchOptions mDefaultSearchOptions = new ScheduleApprovalSearchOptions();
    private final List<ResponseListItem> mItemList = new ArrayList<>();

    /**
     * Every list request sends the page index, page size and status taken from the options object
     * it is given.
     */
    private AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse> getApiBuilder(ScheduleApprovalSearchOptions options)
    {
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("JML.SendReward.SendRewardList")
                .addRequestParams("PageIndex", options.getPageIndex())
                .addRequestParams("PageSize", options.getPageSize())
                .addRequestParams("Status", options.getStatus());
    }
    /**
     * The fallback stores the default instance itself, not a copy, so later changes through either
     * getter affect the same object.
     */
    public ScheduleApprovalSearchOptions getCurrentSearchOptions() {
        if (mCurrentSearchOptions == null) {
            mCurrentSearchOptions = mDefaultSearchOptions;
        }
        return mCurrentSearchOptions;
    }

    public void setCurrentSearchOptions(ScheduleApprovalSearchOptions scheduleApprovalSearchOptions)
    {
        mCurrentSearchOptions = scheduleApprovalSearchOptions;
    }

    public ScheduleApprovalSearchOptions getDefaultSearchOptions()
    {
        return mDefaultSearchOptions;
    }
    @NonNull
    public List<ResponseListItem> getItemList() {
        return mItemList;
    }

    @Override
    public void initModelAsync(@NonNull Bundle bundle) throws Exception {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState)
    {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState)
    {

    }

    public void requestNextPageAsync(BaseActivity activity, AsyncGetInterface4.OnRequestErrorListener onRequestErrorListener, AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onRequestSuccessListener)
    {
        final ScheduleApprovalSearchOptions options = getCurrentSearchOptions();
        // The index is kept here so it can be restored if the request fails.
        final int pageIndex = options.getPageIndex();
        try
        {
            // The page index is advanced before the request is built, and moved back on a failure.
            options.setPageIndex(pageIndex + 1);
            getApiBuilder(options)
                    .setOnError(error -> {
                        options.setPageIndex(pageIndex);
                        if (onRequestErrorListener != null) onRequestErrorListener.onRequestError(error);
                    })
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                        @Override
                        public void onRequestSuccess(@NonNull ApiResponse response) {
                            // Rows are appended without clearing, and a page with no records
                            // leaves the list unchanged.
                            if(response.Data != null
                                    && response.Data.getResponseListItemList() != null
                                    && response.Data.getResponseListItemList().size()>0)
                            {
                                mItemList.addAll(response.Data.getResponseListItemList());
                            }
                            if(onRequestSuccessListener!=null) onRequestSuccessListener.onRequestSuccess(response);
                        }
                    })
                    .requestAsyncWithDialog(activity, ApiResponse.class);
        } catch (Exception e) {
            // An exception while building or sending also restores the saved index, so the failed
            // page is not skipped.
            options.setPageIndex(pageIndex);
            if(onRequestErrorListener!=null) onRequestErrorListener.onRequestError(e);
        }
    }

    public void requestWithNewOptionsAsync(BaseActivity activity, ScheduleApprovalSearchOptions searchOptions, AsyncGetInterface4.OnRequestErrorListener onRequestErrorListener, AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onRequestSuccessListener)
    {
        try
        {
            // The page size is copied from the default options. When the screen passes the default
            // options themselves, as it does, this copies the value onto itself.
            setCurrentSearchOptions(searchOptions);
            getCurrentSearchOptions().setPageIndex(1);
            getCurrentSearchOptions().setPageSize(getDefaultSearchOptions().getPageSize());
            getApiBuilder(getCurrentSearchOptions())
                    .setOnError(onRequestErrorListener)
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                        @Override
                        public void onRequestSuccess(@NonNull ApiResponse response) {
                            // The list is cleared only on success, so after a failed reload the
                            // previously loaded rows stay in place.
                            mItemList.clear();
                            if(response.Data!=null && response.Data.getResponseListItemList()!=null  && response.Data.getResponseListItemList().size()>0)
                            {
                                mItemList.addAll(response.Data.getResponseListItemList());
                            }
                            if(onRequestSuccessListener!=null) onRequestSuccessListener.onRequestSuccess(response);
                        }
                    })
                    .requestAsyncWithDialog(activity, ApiResponse.class);
        } catch (Exception e) {
            if(onRequestErrorListener!=null) onRequestErrorListener.onRequestError(e);
        }
    }

    public static class ResponseList
    {
        /**
         * May be null when the response has no records; every reader checks it before adding rows.
         */
        private List<ResponseListItem> Records;

        public List<ResponseListItem> getResponseListItemList()
        {
            return Records;
        }
    }
    @SuppressWarnings("unused")
    public static class ResponseListItem
    {
        public String TID;
        public String Status;
        public String StatusText;
        public String CustomerNumber;
        public String CustomerName;
        public String ApplyDateTime;
        public String RewardNumber;
        public String ApprovalDateTime;
    }

    public static  class ApiResponse extends AsyncBaseEntity<ResponseList> {}
}
