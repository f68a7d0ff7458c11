/*
 * Holds the audit list's search options and the accumulated fee rows, and issues both list
 * requests. Both request paths build their parameters from an options object through
 * getApiBuilder. requestWithNewOptionsAsync resets to page one and replaces the rows on success.
 * requestNextPageAsync advances the page index and appends rows, restoring the index on failure.
 * The row list is a single instance handed to callers and changed in place.
 */
package net.fentalio.vsfa.v113v.fee.smry.audit01;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class FeeAudit01ListModel implements IBaseModel {

    /**
     * Null until set; getCurrentSearchOptions lazily points it at the default instance.
     */
    private FeeAudit01ListSearchOptions mCurrentSearchOptions;
    private final FeeAudit01ListSearchOptions mDefaultSearchOptions = new FeeAudit01ListSearchOptions();
    /**
     * Never replaced, only cleared and appended to, so callers holding it see every change.
     */
    private final List<ResponseListItem> mFeeItemList = new ArrayList<>();

    /**
     * Reads page index and size at build time, so callers must set the page first. The channel ID
     * is sent under the name "ChannelType".
     */
    private AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse> getApiBuilder(FeeAudit01ListSearchOptions options) {
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("FeeAgreement.GetFeeAgreement.FeeAgreementList")
                .addRequestParams("PageIndex", options.getPageIndex())
                .addRequestParams("PageSize", options.getPageSize())
                .addRequestParams("BeginTime", options.getBeginTime())
                .addRequestParams("EndTime", options.getEndTime())
                .addRequestParams("FeeStatus", options.getStatus())
                .addRequestParams("CustomerName", options.getCustomerName())
                .addRequestParams("OrgID", options.getOrgID())
                .addRequestParams("ChannelType", options.getChannelID())
                .addRequestParams("PersonName", options.getPersonName());
    }

    /**
     * Nothing is read from the bundle, so options and rows are not restored here.
     */
    @Override
    public void initModelAsync(@NonNull Bundle currentExtraBundle) throws Exception {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle save) {

    }

    /**
     * Nothing is written to the bundle either.
     */
    @Override
    public void onSaveInstanceState(@Nullable Bundle save) {

    }

    /**
     * After the fallback, current and default are the same object, so status set on the defaults
     * also changes the current options.
     */
    public FeeAudit01ListSearchOptions getCurrentSearchOptions() {
        if (mCurrentSearchOptions == null) {
            mCurrentSearchOptions = mDefaultSearchOptions;
        }
        return mCurrentSearchOptions;
    }

    public void setCurrentSearchOptions(FeeAudit01ListSearchOptions currentSearchOptions) {
        mCurrentSearchOptions = currentSearchOptions;
    }

    public FeeAudit01ListSearchOptions getDefaultSearchOptions() {
        return mDefaultSearchOptions;
    }

    @NonNull
    public List<ResponseListItem> getFeeItemList() {
        return mFeeItemList;
    }

    public void requestNextPageAsync(BaseActivity owner
            , AsyncGetInterface4.OnRequestErrorListener errorListener
            , final AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> successListener) {
        final FeeAudit01ListSearchOptions options = getCurrentSearchOptions();
        // The original index is kept so that both failure paths can restore it.
        final int pageIndex = options.getPageIndex();
        try {
            // The index is advanced before the parameters are built, so the request asks for the
            // next page; a failure moves it back.
            options.setPageIndex(pageIndex + 1);
            getApiBuilder(options)
                    .setOnError(error -> {
                        // Restoring the index means a retry asks for the same page. For example, a
                        // failed request for page 3 puts the index back to 2, so the next
                        // load-more asks for page 3 again.
                        options.setPageIndex(pageIndex);
                        if (errorListener != null) errorListener.onRequestError(error);
                    })
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                        @Override
                        public void onRequestSuccess(@NonNull ApiResponse data) {
                            // An empty page leaves the list unchanged but still reaches the
                            // success listener, which uses the empty result to stop load-more.
                            if (data.Data.getResponseListItemList() != null && data.Data.getResponseListItemList().size() > 0) {
                                mFeeItemList.addAll(data.Data.getResponseListItemList());
                            }
                            if (successListener != null) successListener.onRequestSuccess(data);
                        }
                    })
                    .requestAsyncWithDialog(owner, ApiResponse.class);
        } catch (Exception ex) {
            // An exception while building or starting the request rolls the index back just like a
            // failed response.
            options.setPageIndex(pageIndex);
            if (errorListener != null) errorListener.onRequestError(ex);
        }
    }

    public void requestWithNewOptionsAsync(BaseActivity owner
            , FeeAudit01ListSearchOptions options
            , AsyncGetInterface4.OnRequestErrorListener errorListener
            , final AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> successListener) {
        try {
            // The passed options object becomes current and is changed in place: page index 1, and
            // page size taken from the defaults.
            setCurrentSearchOptions(options);
            getCurrentSearchOptions().setPageIndex(1);
            getCurrentSearchOptions().setPageSize(getDefaultSearchOptions().getPageSize());
            getApiBuilder(getCurrentSearchOptions())
                    .setOnError(errorListener)
                    .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                        @Override
                        public void onRequestSuccess(@NonNull ApiResponse data) {
                            // The list is cleared only on success, so a failed reload keeps the
                            // rows already shown.
                            mFeeItemList.clear();
                            if (data.Data.getResponseListItemList() != null && data.Data.getResponseListItemList().size() > 0) {
                                mFeeItemList.addAll(data.Data.getResponseListItemList());
                            }
                            if (successListener != null) successListener.onRequestSuccess(data);
                        }
                    })
                    .requestAsyncWithDialog(owner, FeeAudit01ListModel.ApiResponse.class);
        } catch (Exception ex) {
            // Exceptions thrown before the request is sent reach the same error listener as failed
            // responses.
            if (errorListener != null) errorListener.onRequestError(ex);
        }
    }

    /**
     * The response envelope; its Data field carries a ResponseList.
     */
    public static class ApiResponse extends AsyncBaseEntity<ResponseList> {
    }

    /**
     * TotalCount is compared by the activity against the returned row count to decide whether more
     * pages exist.
     */
    public class ResponseList {

        int PageIndex;
        int PageSize;
        int TotalCount;
        private List<ResponseListItem> Orders;

        public List<ResponseListItem> getResponseListItemList() {
            return Orders;
        }
    }

    public class ResponseListItem {
        public String CustomerName;
        public String Amount;
        public String FeeNumber;
        public String Channel;
        public String ChannelKey;
        public String TID;
        public String StartDate;
        public String EndDate;
        public String SingDate;
        public String PersonName;
        public String OrgName;
        public String FeeStatusKey;

        /**
         * Expects StartDate and EndDate to be at least 7 characters, with the year in characters
         * 0–3 and the month in 5–6. In the same year, the two months fill the z1032 format string.
         * Otherwise, characters 2–6 such as "yy-MM" become "yy年MM" on each side of "~".
         */
        public String getDisplayDate() {
            if (StartDate.substring(0, 4).equalsIgnoreCase(EndDate.substring(0, 4))) {
                return String.format(TextUtils.getString(R.string.z1032), StartDate.substring(5, 7), EndDate.substring(5, 7));
            } else {
                return String.format("%s~%s", StartDate.substring(2, 7).replace('-', '年'),
                        EndDate.substring(2, 7).replace('-', '年'));
            }
        }


    }
}
