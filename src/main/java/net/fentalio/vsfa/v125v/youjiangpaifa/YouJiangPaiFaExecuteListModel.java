/*
 * Reads a record ID and an end date from the launch Bundle, sets a flag saying whether today is
 * still on or before that end date, and fetches that record's execution list into an in-memory
 * list. initModelAsync must run before requestWithNewOptionsAsync, because the request sends the
 * ID that initModelAsync stores. On success the list is replaced, and only then is the caller's
 * listener called, so callers read getItemList from inside that callback. The save and restore
 * hooks are empty, so the ID, flag and items are not kept when the screen is recreated.
 */
package net.fentalio.vsfa.v125v.youjiangpaifa;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

@SuppressWarnings("rawtypes")
public class YouJiangPaiFaExecuteListModel implements IBaseModel
{
    /**
     * Bundle key for the end date; initModelAsync parses its value with the pattern yyyy-MM-dd.
     */
    public static final String EXTRA_KEY_STR_END_DATE = "EndDate";
    private String mMS348Tid;
    private final List<ResponseListItem> mItemList = new ArrayList<>();
    /**
     * Starts false and is only ever set to true, in initModelAsync; nothing resets it.
     */
    private boolean isTodayCanExe = false;

    /**
     * Builds the request for the execution-list action, sending the ID stored by initModelAsync as
     * the TID parameter.
     */
    private AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse> getApiBuilder()
    {
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setApiUrl(null)
                .setActionName("JML.SendReward.SendRewardExecuteList")
                .addRequestParams("TID", mMS348Tid);
    }

    @NonNull
    public List<ResponseListItem> getItemList()
    {
        return mItemList;
    }

    @Override
    public void initModelAsync(@NonNull Bundle bundle) throws Exception {
        mMS348Tid = bundle.getString("ID");
        Calendar calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", bundle.getString(EXTRA_KEY_STR_END_DATE));
        // compareTo is zero or negative when today's date is not after the end date. For example,
        // an end date equal to today gives 0 and enables execution, while an end date one day
        // before today gives a positive result and leaves the flag false.
        if(InnerClock.getCurrentCalendarAndOnlyDate().compareTo(calendar)<=0)
        {
            isTodayCanExe = true;
        }
    }

    public boolean isTodayCanExe() {
        return isTodayCanExe;
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState)
    {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState)
    {

    }

    public void requestWithNewOptionsAsync(BaseActivity activity, AsyncGetInterface4.OnRequestErrorListener onRequestErrorListener, AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onRequestSuccessListener)
    {
        try
        {
            getApiBuilder()
                    .setOnError(onRequestErrorListener)
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                        @Override
                        public void onRequestSuccess(@NonNull ApiResponse response) {
                            // Clearing first makes a repeated request replace the list instead of
                            // appending to it; a response with no Data or no records leaves the
                            // list empty.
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
            // Exceptions raised while building or sending the request go to the same error
            // listener as failures reported by the request.
            if(onRequestErrorListener!=null) onRequestErrorListener.onRequestError(e);
        }
    }

    public static class ResponseList
    {
        /**
         * May be null when the response carries no records, which is why readers check it before
         * use.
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
        public String ExecCount;
        public String ExecuteBatch;
        public String PhotoType;
        public String PhotoTypeName;

        @NonNull
        public CharSequence getPhotoTypeName()
        {
            // Declared @NonNull so row binding can use it without a null check on PhotoTypeName.
            return TextUtils.valueOfNoNull(PhotoTypeName);
        }
    }

    public static  class ApiResponse extends AsyncBaseEntity<ResponseList> {}
}
