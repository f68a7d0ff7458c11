/*
 * Keeps the loaded stock-check bills and the search options for the list screen, and fetches pages
 * from the "DMS.api.StockCheck.GetPages" action. requestWithNewOptionsAsync makes the given
 * options current, restarts at page 1 with the default page size and replaces the list.
 * requestNextPageAsync moves the current options on by one page and appends. Both build their
 * request through getApiBuilder and call the caller's listeners only after the list has changed.
 * The default options object also serves as the current one until other options are set.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class TakeStockV5ListModel implements IBaseModel {

    /**
     * The adapter receives this same instance each time; it is cleared and refilled in place,
     * never replaced.
     */
    private final List<TakeStockBill> mPurchaseNoteList = new ArrayList<>();
    private TakeStockV5ListSearchOptions mCurrentSearchOptions;
    private final TakeStockV5ListSearchOptions mDefaultSearchOptions = new TakeStockV5ListSearchOptions();

    public TakeStockV5ListSearchOptions getCurrentSearchOptions(){
        // Falls back to the default object itself rather than a copy, so page changes made through
        // the current options also change the defaults while the two are the same object.
        if(mCurrentSearchOptions == null){
            mCurrentSearchOptions = mDefaultSearchOptions;
        }
        return mCurrentSearchOptions;
    }

    public void setCurrentSearchOptions(TakeStockV5ListSearchOptions searchOptions){
        mCurrentSearchOptions = searchOptions;
    }

    public TakeStockV5ListSearchOptions getDefaultSearchOptions(){
        return mDefaultSearchOptions;
    }

    @NonNull
    public List<TakeStockBill> getPurchaseNoteList(){
        return  mPurchaseNoteList;
    }

    @Override
    public void initModelAsync(@NonNull Bundle args) throws Exception {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {}

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {}

    public void requestNextPageAsync(BaseActivity aty, final AsyncGetInterface4.OnRequestErrorListener onError, final AsyncGetInterface4.OnRequestSuccessListener<ApiResponseOfGetList> onSuccess){
        final TakeStockV5ListSearchOptions options = getCurrentSearchOptions();
        // Example: if the current page is 1, this call requests page 2, and a failure puts the
        // page back to 1.
        final int requestedPage = options.getPageIndex() + 1;
        try {
            // The page number is advanced before the request is built, so it names the page being
            // fetched. A failed request moves it back so the same page is fetched again.
            options.setPageIndex(requestedPage);
            getApiBuilder(options)
                    .setOnError(error -> {
                        // The page is put back only if it still holds the value this call set; if
                        // something else changed the page in the meantime, that newer value is
                        // kept.
                        if (options.getPageIndex() == requestedPage) {
                            options.setPageIndex(requestedPage - 1);
                        }
                        if (onError != null) {
                            onError.onRequestError(error);
                        }
                    })
                    .setOnSuccess((response -> {
                        // Appends without checking for duplicates, so a page that is fetched twice
                        // shows its rows twice.
                        mPurchaseNoteList.addAll(response.Data.getItems());

                        if (onSuccess != null) {
                            onSuccess.onRequestSuccess(response);
                        }
                    }))
                    .requestAsyncWithDialog(aty, ApiResponseOfGetList.class);
        } catch (Exception ex){
            if (options.getPageIndex() == requestedPage) {
                options.setPageIndex(requestedPage - 1);
            }
            if(onError!=null){
                onError.onRequestError(ex);
            }
        }
    }

    public void requestWithNewOptionsAsync(BaseActivity aty, TakeStockV5ListSearchOptions searchOptions, final AsyncGetInterface4.OnRequestErrorListener onError, final AsyncGetInterface4.OnRequestSuccessListener<ApiResponseOfGetList> onSuccess){
        try {
            setCurrentSearchOptions(searchOptions);
            // The page resets to 1 and the page size to the default's, so options from the dialog
            // keep their filters but not their paging.
            getCurrentSearchOptions().setPageIndex(1);
            getCurrentSearchOptions().setPageSize(getDefaultSearchOptions().getPageSize());
            getApiBuilder(getCurrentSearchOptions())
                    .setOnError(onError)
                    .setOnSuccess(response -> {
                        // The list is cleared only on success, so a failed reload keeps the rows
                        // already shown.
                        mPurchaseNoteList.clear();
                        mPurchaseNoteList.addAll(response.Data.getItems());

                        if (onSuccess != null) {
                            onSuccess.onRequestSuccess(response);
                        }
                    })
                    .requestAsyncWithDialog(aty, ApiResponseOfGetList.class);
        } catch (Exception ex){
            if(onError!=null){
                onError.onRequestError(ex);
            }
        }
    }

    private AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfGetList> getApiBuilder(TakeStockV5ListSearchOptions searchOptions) {
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfGetList>().setActionName("DMS.api.StockCheck.GetPages")
                .addRequestParams("page", searchOptions.getPageIndex())
                .addRequestParams("pageSize", searchOptions.getPageSize())
                .addRequestParams("CheckStatu", searchOptions.getStatus())
                .addRequestParams("BeginDate", searchOptions.getBeginTime())
                .addRequestParams("EndDate", searchOptions.getEndTime())
                .addRequestParams("WarehouseID", searchOptions.getWarehouseId())
                .addRequestParams("PersonName", searchOptions.getPersonName())
                .addRequestParams("StockCheckNumber", searchOptions.getNumber());
    }

    public static class ApiResponseOfGetList extends AsyncBaseEntity<TakeStockV5ListModel.ApiResponseDataOfGetList> {}

    public static class ApiResponseDataOfGetList {
        public int total;
        public List<TakeStockBill> items;

        public int getTotal(){
            return total;
        }

        /**
         * Never returns null: a missing list is replaced by an empty one that is kept, so callers
         * can call isEmpty or addAll directly. Data itself can still be null.
         */
        @NonNull
        public List<TakeStockBill> getItems(){
            if(items==null){
                items = new ArrayList<>();
            }
            return items;
        }
    }

    /**
     * CheckResult true is shown as a warning in the list, and TID is the value the detail screen
     * receives to identify the bill.
     */
    public static class TakeStockBill {
        public String TID;
        public String CheckDateTime;
        public String CheckNumber;
        public int CheckStatu;
        public boolean CheckResult;
        public String PersonName;
        public String WarehouseName;
    }
}
