/*
 * Sends the calendar's month requests and remembers which year-month pairs have been fetched
 * successfully. requestAsync sends the year and month to the server action with a progress dialog.
 * On success it records the pair before passing the response to the caller's listener, which lets
 * isHadRequestSuccess stop repeat requests. Failures reported by the request, and exceptions
 * thrown while starting it, both go to the error listener and leave the pair unrecorded. The
 * IBaseModel lifecycle hooks keep no state here.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

class ScheduleV2CalendarModel implements IBaseModel
{
    /**
     * Each entry is the year digits followed directly by the month digits, with no separator.
     */
    private final List<String> mHadRequestSuccessYearMonthList = new ArrayList<>();

    public ScheduleV2CalendarModel()
    {
    }

    @Override
    public void initModelAsync(@NonNull Bundle args) throws Exception
    {
    }

    public boolean isHadRequestSuccess(int year, int month)
    {
        return mHadRequestSuccessYearMonthList.contains(String.format("%s%s", year, month));
    }

    public void requestAsync(final BaseActivity activity, final int year, final int month,
                             AsyncGetInterface4.OnRequestErrorListener onRequestErrorListener,
                             final AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onRequestSuccessListener)
    {
        try
        {
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                    .setActionName("AttendanceManage.PromotionPlan.Calendar")
                    .addRequestParams("Year",year)
                    .addRequestParams("Month",month)
                    .setOnError(onRequestErrorListener)
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                        @Override
                        public void onRequestSuccess(@NonNull ApiResponse data) {
                            // The pair is recorded before the caller's listener runs, so the month
                            // counts as loaded even if that listener throws.
                            mHadRequestSuccessYearMonthList.add(String.format("%s%s", year, month));
                            if(onRequestSuccessListener != null) onRequestSuccessListener.onRequestSuccess(data);
                        }
                    })
                    .requestAsyncWithDialog(activity, ApiResponse.class);
        }catch (Exception e)
        {
            // Exceptions thrown while building or starting the request reach the same error
            // listener as server errors.
            if(onRequestErrorListener != null)onRequestErrorListener.onRequestError(e);
        }
    }

    public static class ApiResponse extends AsyncBaseEntity<ResponseList>
    {

        /**
         * Never returns null: a missing Data or list gives a new empty list, so callers can loop
         * over the result directly.
         */
        public List<ResponseListItem> getResponseListItemList()
        {
            if(Data != null && Data.listData != null)
            {
                return Data.listData;
            }
            return new ArrayList<>();
        }
    }

    public class ResponseList
    {
        List<ResponseListItem> listData;
    }

    public class ResponseListItem
    {
        /**
         * Server date text, which can carry a time part that the activity strips before marking.
         */
        public String date;
        public String info;
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState)
    {
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState)
    {
    }
}
