/*
 * Pages through a remote stock report list and keeps every row received in one growing list. A
 * screen calls requestWithNewOptionsAsync to start again from page 1 with new options, which
 * replaces the list on success. It then calls requestNextPageAsync to append the pages that
 * follow. Both requests go through getApiBuilder and share the current options object, whose page
 * index records the last page that actually arrived. The list is updated before the caller's
 * listeners are called with the result.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class ReportProductStockListModel implements IBaseModel {
    public static class ApiResponse extends AsyncBaseEntity<ResponseList> {
    }

    public static class ResponseList {
        int PageIndex;
        int PageSize;
        int TotalCount;

        /**
         * May be null or empty in a response, so both success callbacks check it before copying
         * rows.
         */
        List<ResponseListItem> ReportStockList;

        public List<ResponseListItem> getResponseListItemList(){
            return ReportStockList;
        }
    }

    public static class ResponseListItem {
        public String CustomerID;
        public String CustomerName;
        public String TotalAmount;
        public String ReportDateTime;
    }

    /**
     * Null until set or first read. Once it falls back to mDefaultSearchOptions, both fields name
     * the same object, so page changes also alter the defaults.
     */
    private ReportProductStockListSearchOptions mCurrentSearchOptions;
    private final ReportProductStockListSearchOptions mDefaultSearchOptions = new ReportProductStockListSearchOptions();
    /**
     * Lives as long as the model and is handed out by reference, so callers see rows appear and
     * disappear as requests succeed.
     */
    private final List<ResponseListItem> mListItemResponseList = new ArrayList<>();

    @Override
    public void initModelAsync(@NonNull Bundle paramsMap) throws Exception {
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {
    }

    /**
     * Copies page index, page size, term and report type into the parameters at the moment of the
     * call. Changing the options afterwards does not alter a builder already made, and
     * requestNextPageAsync depends on this.
     */
    private AsyncGetInterface4.AsyncGetInterface4Api.Builder<ReportProductStockListModel.ApiResponse> getApiBuilder(ReportProductStockListSearchOptions pageInfo){
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ReportProductStockListModel.ApiResponse>()
                .setActionName("StockMgt.ReportStock.ReportStockList")
                .addRequestParams("Version", "200512")
                .addRequestParams("PageIndex", pageInfo.getPageIndex())
                .addRequestParams("PageSize", pageInfo.getPageSize())
                .addRequestParams("term", pageInfo.getTerm())
                .addRequestParams("RptType", pageInfo.getRptType());
    }

    /**
     * Never returns null, even after setCurrentSearchOptions(null).
     */
    public ReportProductStockListSearchOptions getCurrentSearchOptions() {
        if(mCurrentSearchOptions == null){
            mCurrentSearchOptions = mDefaultSearchOptions;
        }
        return mCurrentSearchOptions;
    }

    public void setCurrentSearchOptions(ReportProductStockListSearchOptions pCurrentPageInfo) {
        this.mCurrentSearchOptions = pCurrentPageInfo;
    }

    public ReportProductStockListSearchOptions getDefaultSearchOptions() {
        return mDefaultSearchOptions;
    }

    @NonNull
    public List<ResponseListItem> getListItemResponseList() {
        return mListItemResponseList;
    }

    /**
     * Sends the next PageIndex, e.g. 2 after 1, and moves PageIndex forward only when that page
     * arrives, then appends the returned rows to the list. An exception while building or starting
     * the request goes to onErrorListener when one is given.
     */
    public void requestNextPageAsync(BaseActivity activity, AsyncGetInterface4.OnRequestErrorListener onErrorListener, AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onSuccessListener){
        final ReportProductStockListSearchOptions options = getCurrentSearchOptions();
        final int pageIndex = options.getPageIndex();
        try {
            // Builds the request for the next page and then puts the index back at once. A request
            // that fails or never answers therefore leaves the index on the last page received.
            options.setPageIndex(pageIndex+1);
            AsyncGetInterface4.AsyncGetInterface4Api.Builder<ReportProductStockListModel.ApiResponse> builder = getApiBuilder(options);
            options.setPageIndex(pageIndex);
            builder.setOnError(onErrorListener)
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                        @Override
                        public void onRequestSuccess(@NonNull ReportProductStockListModel.ApiResponse response) {
                            // Commits the advance only now. The callback writes to the captured
                            // options object even if other options were set while the request was
                            // running.
                            options.setPageIndex(pageIndex+1);
                            if(response.Data.getResponseListItemList() != null && response.Data.getResponseListItemList().size() > 0){
                                mListItemResponseList.addAll(response.Data.getResponseListItemList());
                            }
                            if(onSuccessListener != null){
                                onSuccessListener.onRequestSuccess(response);
                            }
                        }
                    }).requestAsyncWithDialog(activity, ApiResponse.class);
        } catch (Exception e) {
            // Undoes the temporary advance in case the exception came between building the request
            // and restoring the index.
            options.setPageIndex(pageIndex);
            if(onErrorListener!=null){
                onErrorListener.onRequestError(e);
            }
        }
    }

    /**
     * Stores pageInfo itself, not a copy, and then changes its page index and size, so the
     * caller's object is modified. A null pageInfo makes the calls below work on the shared
     * default options.
     */
    public void requestWithNewOptionsAsync(BaseActivity activity, ReportProductStockListSearchOptions pageInfo, AsyncGetInterface4.OnRequestErrorListener onErrorListener, AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onSuccessListener){
        try {
            setCurrentSearchOptions(pageInfo);
            getCurrentSearchOptions().setPageIndex(1);
            // Page size always comes from the default options, whose size is 0 unless it has been
            // set there.
            getCurrentSearchOptions().setPageSize(getDefaultSearchOptions().getPageSize());
            getApiBuilder(getCurrentSearchOptions()).setOnError(onErrorListener)
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                        @Override
                        public void onRequestSuccess(@NonNull ReportProductStockListModel.ApiResponse response) {
                            // The list is cleared only on success, so the old rows stay in place
                            // if the new search fails.
                            mListItemResponseList.clear();
                            if(response.Data.getResponseListItemList() != null && response.Data.getResponseListItemList().size() > 0){
                                mListItemResponseList.addAll(response.Data.getResponseListItemList());
                            }
                            if(onSuccessListener != null){
                                onSuccessListener.onRequestSuccess(response);
                            }
                        }
                    }).requestAsyncWithDialog(activity, ApiResponse.class);
        } catch (Exception e) {
            if(onErrorListener!=null){
                onErrorListener.onRequestError(e);
            }
        }
    }
}
