/*
 * Holds the search options and the loaded account-entry rows behind AccountAddListActivity, and
 * sends the paged query for them. requestWithNewOptionsAsync makes the given options current,
 * resets them to page 1 with the default page size, and replaces the rows on success.
 * requestNextPageAsync advances the current options by one page and appends the rows it gets. Both
 * build the same request through getApiBuilder and call the caller's success listener only after
 * the row list has been updated.
 */
package net.fentalio.vsfa.v122v.account.add;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v122v.account.AccountAddRecordListSearchOptions;

public class AccountAddListModel implements IBaseModel
{
    /**
     * The single row list that the activity's adapter is pointed at. It is cleared and refilled
     * but never replaced, so the reference handed out stays valid.
     */
    private final List<AccountAddReviewData> mAccountAddReviewDataList = new ArrayList<AccountAddReviewData>();
    @NonNull public List<AccountAddReviewData> getAccountAddReviewDataList(){
        return mAccountAddReviewDataList;
    }
    /**
     * Null until first read. getCurrentSearchOptions then sets it to the default instance itself,
     * so changes made to the current options also change the defaults until other options are set.
     */
    private AccountAddRecordListSearchOptions mCurrentSearchOptions;
    private final AccountAddRecordListSearchOptions mDefaultSearchOptions = new AccountAddRecordListSearchOptions();

    protected AsyncGetInterface4.AsyncGetInterface4Api.Builder<AccountAddListModel.ApiResponse> getApiBuilder(AccountAddRecordListSearchOptions searchOptions)
    {
        // Each option becomes a request parameter, and ApplyPersonID is taken from the last login
        // entity on every call.
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AccountAddListModel.ApiResponse>()
                .setActionName("Account.AccountEntry.PagedQuery")
                .addRequestParams("PageIndex", searchOptions.getPageIndex())
                .addRequestParams("PageSize", searchOptions.getPageSize())
                .addRequestParams("ApplyPersonID",VSfaConfig.getLastLoginEntity().getPersonID())
                .addRequestParams("Status", searchOptions.getStatus())
                .addRequestParams("BeginTime", searchOptions.getBeginTime())
                .addRequestParams("EndTime", searchOptions.getEndTime())
                .addRequestParams("PersonName", searchOptions.getPersonName());
    }

    public AccountAddRecordListSearchOptions getCurrentSearchOptions()
    {
        if(mCurrentSearchOptions == null)
        {
            mCurrentSearchOptions = mDefaultSearchOptions;
        }
        return mCurrentSearchOptions;
    }

    public void setCurrentSearchOptions(AccountAddRecordListSearchOptions currentSearchOptions)
    {
        mCurrentSearchOptions = currentSearchOptions;
    }

    public AccountAddRecordListSearchOptions getDefaultSearchOptions()
    {
        return mDefaultSearchOptions;
    }

    public void requestNextPageAsync(BaseActivity activity, AsyncGetInterface4.OnRequestErrorListener errorListener, final AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> successListener)
    {
        final AccountAddRecordListSearchOptions options = getCurrentSearchOptions();
        final int pageIndex = options.getPageIndex();
        try
        {
            // The page index is incremented before the request, for example from 1 to 2, and it
            // moves back if the request fails.
            options.setPageIndex(pageIndex + 1);
            getApiBuilder(options)
                    .setOnError(error ->
                    {
                        // Rolls the page back, so a retry asks for the same page again.
                        options.setPageIndex(pageIndex);
                        if(errorListener!=null) errorListener.onRequestError(error);
                    })
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>()
                    {
                        @Override
                        public void onRequestSuccess(@NonNull ApiResponse apiResponse)
                        {
                            // An empty or missing page adds nothing, but the caller is still told
                            // of success and decides for itself whether paging ends.
                            if(apiResponse.Data!=null && apiResponse.Data.Rows!=null && apiResponse.Data.Rows.size()>0)
                            {
                                mAccountAddReviewDataList.addAll(apiResponse.Data.Rows);
                            }
                            if(successListener!=null)
                            {
                                successListener.onRequestSuccess(apiResponse);
                            }
                        }
                    }).requestAsyncWithDialog(activity, ApiResponse.class);
        } catch (Exception e)
        {
            // Also rolls the page back when building or sending the request throws before any
            // response arrives.
            options.setPageIndex(pageIndex);
            if(errorListener!=null)
            {
                errorListener.onRequestError(e);
            }
        }
    }

    public void requestWithNewOptionsAsync(BaseActivity activity, AccountAddRecordListSearchOptions searchOptions, AsyncGetInterface4.OnRequestErrorListener errorListener, final AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> successListener)
    {
        try
        {
            // The given options object itself becomes current and is changed in place below.
            setCurrentSearchOptions(searchOptions);
            getCurrentSearchOptions().setPageIndex(1);
            // When the default options are current, this sets their page size to itself. Any other
            // options, such as a dialog choice, are forced to the default page size.
            getCurrentSearchOptions().setPageSize(getDefaultSearchOptions().getPageSize());
            getApiBuilder(getCurrentSearchOptions())
                    .setOnError(errorListener)
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>()
                    {
                        @Override
                        public void onRequestSuccess(@NonNull ApiResponse apiResponse)
                        {
                            // Old rows are dropped only on success, so a failed reload keeps the
                            // rows already shown.
                            mAccountAddReviewDataList.clear();
                            if(apiResponse.Data!=null && apiResponse.Data.Rows!=null && apiResponse.Data.Rows.size()>0)
                            {
                                mAccountAddReviewDataList.addAll(apiResponse.Data.Rows);
                            }
                            if(successListener!=null)
                            {
                                successListener.onRequestSuccess(apiResponse);
                            }
                        }
                    }).requestAsyncWithDialog(activity, ApiResponse.class);
        } catch (Exception e)
        {
            if(errorListener!=null)
            {
                errorListener.onRequestError(e);
            }
        }
    }

    /**
     * All three lifecycle hooks are empty, so options and rows are neither written to nor read
     * from the Bundle.
     */
    @Override
    public void initModelAsync(@NonNull Bundle params) throws Exception
    {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState)
    {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState)
    {

    }

    /**
     * Response entity whose Data is ApiResponseData. Its class is passed to requestAsyncWithDialog
     * for the response.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData>
    { }

    /**
     * Paging fields from the response. The activity compares Total with Rows.size() to end paging
     * after the first page.
     */
    public static class ApiResponseData
    {
        int PageIndex;
        int PageSize;
        int Total;
        List<AccountAddReviewData> Rows;
    }
}
