/*
 * Keeps the loaded stock-move bills and the search options, and issues paged list requests to
 * DMS.api.MoveStock.GetPageList. A fixed default options object exists from construction, and the
 * current options fall back to it, so comparing the two by reference tells whether a custom search
 * is active. A new-options request resets paging to page 1 and replaces the list on success, while
 * a next-page request advances the page index and appends. The save, restore and init hooks are
 * empty, so none of this state is kept across recreation.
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

/**
 * Purpose：移库单列表数据
 */
public class MoveStockListModel implements IBaseModel {
    /**
     * Bills from every page loaded so far. The same list instance is handed to the activity's
     * adapter.
     */
    private final List<Bill> mPurchaseNoteList = new ArrayList<>();
    /**
     * The default options object is never replaced, so its identity marks "not searching".
     */
    private final MoveStockListSearchOptions mDefaultSearchOptions = new MoveStockListSearchOptions();
    /**
     * This stays null until first read or set. A null value makes the next read fall back to the
     * default.
     */
    private MoveStockListSearchOptions mCurrentSearchOptions;

    /**
     * 构建获取移库单分页列表的请求
     */
    private AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfGetList> getApiBuilder(MoveStockListSearchOptions options) {
        // Each call builds a fresh request from the options' page, page size, status, date range,
        // bill number, person name and warehouse. The status parameter name "Statu" is sent
        // exactly as written.
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfGetList>()
                .setActionName("DMS.api.MoveStock.GetPageList")
                .addRequestParams("page", options.getPageIndex())
                .addRequestParams("pageSize", options.getPageSize())
                .addRequestParams("Statu", options.getStatus())
                .addRequestParams("BeginDate", options.getBeginTime())
                .addRequestParams("EndDate", options.getEndTime())
                .addRequestParams("MoveStockNumber", options.getNumber())
                .addRequestParams("PersonName", options.getPersonName())
                .addRequestParams("WarehouseID", options.getWarehouseId());
    }

    public MoveStockListSearchOptions getCurrentSearchOptions() {
        // On first use, the current options become the default object itself, not a copy of it.
        return mCurrentSearchOptions == null ? mCurrentSearchOptions = mDefaultSearchOptions : mCurrentSearchOptions;
    }

    public void setCurrentSearchOptions(MoveStockListSearchOptions searchOptions) {
        mCurrentSearchOptions = searchOptions;
    }

    public MoveStockListSearchOptions getDefaultSearchOptions() {
        return mDefaultSearchOptions;
    }

    @NonNull
    public List<Bill> getPurchaseNoteList() {
        return mPurchaseNoteList;
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {
    }

    @Override
    public void initModelAsync(@NonNull Bundle activityArgs) throws Exception {

    }

    /**
     * This compares object references, not contents. Default options with a status set through the
     * radio buttons still count as not searching.
     */
    public boolean isSearchMode() {
        return getCurrentSearchOptions() != getDefaultSearchOptions();
    }

    /**
     * Loads the page after the current one and appends its bills. The page index on the current
     * options is changed in place.
     */
    public void requestNextPageAsync(BaseActivity activityForDialog, AsyncGetInterface4.OnRequestErrorListener onError, AsyncGetInterface4.OnRequestSuccessListener<ApiResponseOfGetList> onSuccess) {
        final MoveStockListSearchOptions options = getCurrentSearchOptions();
        final int requestedPage = options.getPageIndex() + 1;
        try {
            // The page index moves forward before the request is sent, e.g. page 1 becomes 2,
            // and moves back if the request fails.
            options.setPageIndex(requestedPage);
            getApiBuilder(options)
                    .setOnError((error) -> {
                        // The index is rolled back only if it still equals the requested page. A
                        // new-options request made in between, which resets it to 1, is therefore
                        // not overwritten.
                        if (options.getPageIndex() == requestedPage) {
                            options.setPageIndex(requestedPage - 1);
                        }
                        if (null != onError) {
                            onError.onRequestError(error);
                        }
                    })
                    .setOnSuccess((apiResponse) -> {
                        // New bills are added after the existing ones. This line relies on the
                        // response carrying Data.
                        mPurchaseNoteList.addAll(apiResponse.Data.getItems());
                        if (null != onSuccess) {
                            onSuccess.onRequestSuccess(apiResponse);
                        }
                    }).requestAsyncWithDialog(activityForDialog, ApiResponseOfGetList.class);
        } catch (Exception e) {
            // A failure thrown while building or sending the request gets the same guarded
            // rollback and error callback as a failed response.
            if (options.getPageIndex() == requestedPage) {
                options.setPageIndex(requestedPage - 1);
            }
            if (null != onError) {
                onError.onRequestError(e);
            }
        }
    }
    public void requestWithNewOptionsAsync(BaseActivity activityForDialog, MoveStockListSearchOptions searchOptions, AsyncGetInterface4.OnRequestErrorListener onError, AsyncGetInterface4.OnRequestSuccessListener<ApiResponseOfGetList> onSuccess) {
        try {
            setCurrentSearchOptions(searchOptions);
            // The passed options object is modified: its page is set to 1 and its page size is
            // copied from the default options.
            getCurrentSearchOptions().setPageIndex(1);
            getCurrentSearchOptions().setPageSize(getDefaultSearchOptions().getPageSize());
            getApiBuilder(getCurrentSearchOptions())
                    .setOnError(onError)
                    .setOnSuccess((apiResponse) -> {
                        // The old bills are cleared only on success, so a failed reload leaves the
                        // previous list in place.
                        mPurchaseNoteList.clear();
                        mPurchaseNoteList.addAll(apiResponse.Data.getItems());
                        if (null != onSuccess) {
                            onSuccess.onRequestSuccess(apiResponse);
                        }
                    }).requestAsyncWithDialog(activityForDialog, ApiResponseOfGetList.class);
        } catch (Exception e) {
            if (null != onError) {
                onError.onRequestError(e);
            }
        }
    }

    /**
     * The response envelope, whose Data holds one page of bills and the total.
     */
    public static class ApiResponseOfGetList extends AsyncBaseEntity<ApiResponseDataOfGetList> {
    }

    public static class ApiResponseDataOfGetList {
        public List<Bill> items;
        public int total;

        /**
         * Creates and keeps an empty list when the server sent none, so callers never get null.
         */
        public @NonNull List<Bill> getItems() {
            return items == null ? items = new ArrayList<>() : items;
        }

        public int getTotal() {
            return total;
        }
    }

    /**
     * One bill as parsed from JSON. The activity treats an ApproveStatus of 1 as not yet
     * submitted, which leads to the editor.
     */
    public static class Bill {
        public String TID;
        public String MoveStockNumber;
        public String TargetWarehouseName;
        public String OutWarehouseName;
        public String PersonName;
        public String CreateDateTime;
        public String AuditPersonName;
        public String AuditDateTime;
        public String OptDate;
        public int ApproveStatus;
    }
}
