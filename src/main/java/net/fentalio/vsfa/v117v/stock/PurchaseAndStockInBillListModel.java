/*
 * Loads a paged list of purchase notes from a remote action and keeps the loaded notes in memory.
 * Search options hold the page and the filters. requestWithNewOptionsAsync replaces the options,
 * goes back to page 1 and replaces the list, while requestNextPageAsync moves to the next page and
 * appends to the list. Both build their request through getApiBuilder, which sends each option as
 * a named parameter. The lifecycle Bundle hooks do nothing, so options and loaded notes are not
 * saved or restored with instance state.
 */
package net.fentalio.vsfa.v117v.stock;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class PurchaseAndStockInBillListModel implements IBaseModel {
    /**
     * Null until set or first read. While it is null, getCurrentSearchOptions falls back to
     * mDefaultSearchOptions.
     */
    private PurchaseAndStockInBillListSearchOptions mCurrentSearchOptions;
    private final List<PurchaseNote> mPurchaseNoteList = new ArrayList<>();
    /**
     * Its page size is reused for every new search. While no options are set, this same object
     * serves as the current options, so paging changes its page index.
     */
    private final PurchaseAndStockInBillListSearchOptions mDefaultSearchOptions = new PurchaseAndStockInBillListSearchOptions();

    @Override
    public void initModelAsync(@NonNull Bundle arguments) throws Exception {
        //DO NOTING
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {
        //DO NOTING
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {
        //DO NOTING
    }

    /**
     * Only builds the request with its parameters; the caller attaches the callbacks and sends it.
     * Each value is read from the options at build time, so later changes to the options do not
     * affect a request already built.
     */
    private AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse> getApiBuilder(@NonNull PurchaseAndStockInBillListSearchOptions currentSearchOptions){
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("Purchase.PurchaseNote.PurchaseNoteList")
                .addRequestParams("PageIndex", currentSearchOptions.getPageIndex())
                .addRequestParams("PageSize", currentSearchOptions.getPageSize())

                .addRequestParams("Status", currentSearchOptions.getStatus())
                .addRequestParams("InType", currentSearchOptions.getInType())

                .addRequestParams("BeginTime", currentSearchOptions.getBeginTime())
                .addRequestParams("EndTime", currentSearchOptions.getEndTime())

                .addRequestParams("Warehouse", currentSearchOptions.getWarehouse())
                .addRequestParams("Supper", currentSearchOptions.getSupper())

                .addRequestParams("Number", currentSearchOptions.getNumber())
                .addRequestParams("PersonName", currentSearchOptions.getPersonName());
    }

    //<editor-fold desc="get/set">
    public PurchaseAndStockInBillListSearchOptions getCurrentSearchOptions() {
        // The default object itself is returned, not a copy, so setPageIndex on the result also
        // changes mDefaultSearchOptions.
        if(this.mCurrentSearchOptions == null){
            this.mCurrentSearchOptions = this.mDefaultSearchOptions;
        }
        return this.mCurrentSearchOptions;
    }

    /**
     * Null is accepted; the next getCurrentSearchOptions call then falls back to the default
     * options.
     */
    public void setCurrentSearchOptions(PurchaseAndStockInBillListSearchOptions mSearchOptions) {
        this.mCurrentSearchOptions = mSearchOptions;
    }

    public PurchaseAndStockInBillListSearchOptions getDefaultSearchOptions() {
        return this.mDefaultSearchOptions;
    }

    @NonNull
    public List<PurchaseNote> getPurchaseNoteList() {
        // Returns the live list; both request methods clear it or add to it when a request
        // succeeds.
        return mPurchaseNoteList;
    }
    //</editor-fold>

    //<editor-fold desc="with Load">
    public void requestNextPageAsync(@NonNull BaseActivity context,
                                     AsyncGetInterface4.OnRequestErrorListener onRequestErrorListener, final AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onRequestSuccessListener){
        // Example: with pageIndex 1 the request asks for page 2; on failure the index goes back to
        // 1.
        final PurchaseAndStockInBillListSearchOptions options = getCurrentSearchOptions();
        final int pageIndex = options.getPageIndex();
        try {
            // The index is raised before sending and moves back if the request fails, so the
            // next call asks for the same page again.
            options.setPageIndex(pageIndex + 1);
            getApiBuilder(options)
                    .setOnError(error -> {
                        // The same restore runs in the catch below when building or sending the
                        // request throws before any callback runs.
                        options.setPageIndex(pageIndex);
                        if (onRequestErrorListener != null) onRequestErrorListener.onRequestError(error);
                    })
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                        @Override
                        public void onRequestSuccess(@NonNull ApiResponse response) {
                            // An empty or null page leaves the list as it is, but the success
                            // listener is still called with the response.
                            if(response.Data.PurchaseNoteList != null && response.Data.PurchaseNoteList.size() > 0){
                                mPurchaseNoteList.addAll(response.Data.PurchaseNoteList);
                            }
                            if(onRequestSuccessListener != null) {
                                onRequestSuccessListener.onRequestSuccess(response);
                            }
                        }
                    })
                    .requestAsyncWithDialog(context, ApiResponse.class);
        } catch(Exception e) {
            options.setPageIndex(pageIndex);
            if(onRequestErrorListener != null)  {
                onRequestErrorListener.onRequestError(e);
            }
        }
    }

    public void requestWithNewOptionsAsync(@NonNull BaseActivity context,
                                           PurchaseAndStockInBillListSearchOptions options,
                                           AsyncGetInterface4.OnRequestErrorListener onRequestErrorListener,
                                           final AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onRequestSuccessListener){
        try {
            // The given object is stored as is, so later paging changes the caller's own options.
            // If it is null, the default options are used.
            setCurrentSearchOptions(options);
            // Page 1 is the first page; a later requestNextPageAsync then asks for page 2.
            getCurrentSearchOptions().setPageIndex(1);
            // Any page size in the passed options is overwritten by the default's page size.
            getCurrentSearchOptions().setPageSize(getDefaultSearchOptions().getPageSize());
            getApiBuilder(getCurrentSearchOptions())
                    .setOnError(onRequestErrorListener)
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                        @Override
                        public void onRequestSuccess(@NonNull ApiResponse response) {
                            // The list is cleared only on success, so a failed search keeps the
                            // previous results.
                            mPurchaseNoteList.clear();
                            if(response.Data.PurchaseNoteList != null && response.Data.PurchaseNoteList.size() > 0){
                                mPurchaseNoteList.addAll(response.Data.PurchaseNoteList);
                            }
                            if(onRequestSuccessListener != null) {
                                onRequestSuccessListener.onRequestSuccess(response);
                            }
                        }
                    })
                    .requestAsyncWithDialog(context, ApiResponse.class);
        } catch(Exception e) {
            // The previous options are not restored here; the new ones stay current even though
            // the request failed.
            if(onRequestErrorListener != null)  {
                onRequestErrorListener.onRequestError(e);
            }
        }
    }
    //</editor-fold>

    public static class ApiResponse extends AsyncBaseEntity<PurchaseNoteList> {
    }

    /**
     * Each response carries paging fields, but this class reads only PurchaseNoteList from them.
     */
    public static class PurchaseNoteList{
        int PageIndex;
        int PageSize;
        int TotalCount;

        List<PurchaseNote> PurchaseNoteList;
    }

    //进货单据列表
    public static class PurchaseNote {
        public String PurchaseNumber;
        public String WarehouseName;
        public String SupplierName;
        public String PurchaseDateTime;
        public String LastStauts;
        public String LastStautsName;
        public String ApprovalPersonName;
        public String ApprovalDateTime;
        public String PurchaseNoteTypeKey;
        public String PurchaseNoteTypeName;
        public String Remark;
        public String TID;
    }
}
