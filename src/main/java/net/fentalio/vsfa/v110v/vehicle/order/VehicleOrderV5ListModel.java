/*
 * Holds the state behind a paged list of vehicle orders: the search options in force and the rows
 * loaded so far. getApiBuilder turns one options object into request parameters without sending
 * anything. requestWithNewOptionsAsync starts a search at page 1 and replaces the rows, while
 * requestNextPageAsync asks for the following page of the same options and appends to the rows.
 * Both methods share the current options object and change its page index in place, and they
 * update mPurchaseNoteList only from success callbacks. Until options are set, the default options
 * object itself is the current one and is changed directly.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

import org.json.JSONArray;

public class VehicleOrderV5ListModel implements IBaseModel {
    /**
     * Null until options are set; getCurrentSearchOptions then falls back to the default object
     * itself, not to a copy.
     */
    private VehicleOrderV5ListSearchOptions mCurrentSearchOptions;
    /**
     * Rows loaded so far; callers get this same instance, which is added to or cleared but never
     * replaced.
     */
    private final List<VehicleOrderV5ListModel.Bill> mPurchaseNoteList = new ArrayList<>();
    /**
     * Created once; it supplies the page size for every new search and is the object that
     * isSearchMode compares against.
     */
    private final VehicleOrderV5ListSearchOptions mDefaultSearchOptions = new VehicleOrderV5ListSearchOptions();
    /**
     * Builds the request without sending it. A blank warehouse id sends null, and any other id is
     * sent as a JSON array holding only that id.
     */
    private AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfGetList> getApiBuilder(VehicleOrderV5ListSearchOptions options) {
        JSONArray warehouse;
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(options.getWarehouseId())){
            JSONArray array=new JSONArray();
            array.put(options.getWarehouseId());
            warehouse=array;
        }else {
            warehouse=null;
        }
        // IsFx comes from CM01_LesseeCM for the key "C570", with the BuildConfig flag as the
        // second argument; page and pageSize carry the current index and size unchanged.
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfGetList>()
                .setActionName("DMS.api.OrderNote.ResuList")
                .addRequestParams("IsFx",CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("C570", BuildConfig.IS_DEV_FOR_JMLMP))
                .addRequestParams("page", options.getPageIndex())
                .addRequestParams("pageSize",options.getPageSize())
                .addRequestParams("StartDate",options.getBeginTime())
                .addRequestParams("EndDate", options.getEndTime())
                .addRequestParams("Status", options.getStatus())
                .addRequestParams("OrderNumber", options.getNumber())
                .addRequestParams("WarehouseID",warehouse)
                .addRequestParams("CustomerName", options.getCustomerName())
                .addRequestParams("SalesPersonName", options.getPersonName())
                ;
    }
    public VehicleOrderV5ListModel() {
    }

    @Override
    public void initModelAsync(@NonNull Bundle bundle) throws Exception {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle bundle) {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle bundle) {

    }

    @NonNull
    public VehicleOrderV5ListSearchOptions getCurrentSearchOptions() {
        // A null current value, including one set through setCurrentSearchOptions(null), is
        // replaced by the default object, so this method never returns null.
        if (mCurrentSearchOptions == null) {
            mCurrentSearchOptions = mDefaultSearchOptions;
        }
        return mCurrentSearchOptions;
    }

    public void setCurrentSearchOptions(VehicleOrderV5ListSearchOptions currentSearchOptions) {
        mCurrentSearchOptions = currentSearchOptions;
    }

    public VehicleOrderV5ListSearchOptions getDefaultSearchOptions() {
        return mDefaultSearchOptions;
    }

    @NonNull
    public List<Bill> getPurchaseNoteList() {
        return mPurchaseNoteList;
    }

    /**
     * Compares object identity, not field values: it is true only when the current options are a
     * different object from the default, such as a clone handed in by the search dialog.
     */
    public boolean isSearchMode() {
        return getCurrentSearchOptions() != getDefaultSearchOptions();
    }

    /**
     * The page index is advanced before the request is built, e.g. 1 to 2, and is set back
     * if the request fails.
     */
    public void requestNextPageAsync(BaseActivity currentActivity, AsyncGetInterface4.OnRequestErrorListener onError,
                                     final AsyncGetInterface4.OnRequestSuccessListener<ApiResponseOfGetList> onSuccess) {
        // This is the same object as the current options, so the page change is seen by every
        // later call.
        final VehicleOrderV5ListSearchOptions options = getCurrentSearchOptions();
        final int previousPageIndex = options.getPageIndex();
        try {
            options.setPageIndex(previousPageIndex + 1);
            getApiBuilder(options)
                    .setOnError(error -> {
                        // Restoring the index lets a retry ask for the same page again instead of
                        // skipping it: index 2 goes back to 1, and the next call asks for 2 again.
                        options.setPageIndex(previousPageIndex);
                        if (onError != null) onError.onRequestError(error);
                    })
                    .setOnSuccess(result -> {
                        // Appends rather than replaces, so the list grows page by page; getItems
                        // never returns null, so an empty page adds nothing.
                        mPurchaseNoteList.addAll(result.Data.getItems());
                        if (onSuccess != null) onSuccess.onRequestSuccess(result);
                    })
                    .requestAsyncWithDialog(currentActivity, ApiResponseOfGetList.class);
        } catch (Exception ex) {
            // Handles exceptions thrown synchronously by the builder calls, before either callback
            // has run.
            options.setPageIndex(previousPageIndex);
            if (onError != null) onError.onRequestError(ex);
        }
    }

    public void requestWithNewOptionsAsync(BaseActivity currentActivity, VehicleOrderV5ListSearchOptions options, AsyncGetInterface4.OnRequestErrorListener onError,
                                           final AsyncGetInterface4.OnRequestSuccessListener<ApiResponseOfGetList> onSuccess) {
        try {
            // The passed object becomes current and is changed in place below; a null argument
            // makes the default object current instead.
            setCurrentSearchOptions(options);
            getCurrentSearchOptions().setPageIndex(1);
            // The page size always comes from the default options, which is 30 unless that object
            // was changed.
            getCurrentSearchOptions().setPageSize(getDefaultSearchOptions().getPageSize());
            // Errors go straight to onError and nothing is rolled back, so the new options stay
            // current while the previous rows stay listed.
            getApiBuilder(getCurrentSearchOptions())
                    .setOnError(onError)
                    .setOnSuccess(result -> {
                        // This replaces the rows instead of appending: the first page of a new
                        // search discards the earlier rows.
                        mPurchaseNoteList.clear();
                        mPurchaseNoteList.addAll(result.Data.getItems());
                        if (onSuccess != null) onSuccess.onRequestSuccess(result);
                    })
                    .requestAsyncWithDialog(currentActivity, ApiResponseOfGetList.class);
        } catch (Exception ex) {
            if (onError != null) onError.onRequestError(ex);
        }
    }
    //region 协议JSON实体
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static class ApiResponseOfGetList extends AsyncBaseEntity<ApiResponseDataOfGetList> {
    }

    /**
     * Payload of the list response; getItems replaces a null list with an empty one, so the model
     * can call addAll without a null check.
     */
    public static class ApiResponseDataOfGetList {
        public int total;
        public List<VehicleOrderV5ListModel.Bill> items;

        @NonNull
        public List<VehicleOrderV5ListModel.Bill> getItems() {
            if (items == null) {
                items = new ArrayList<>();
            }
            return items;
        }

        public int getTotal() {
            return total;
        }
    }

    /**
     * One row of the order list as it arrives in the response items; every field is a String
     * except TotalSum, which is a double.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static class Bill {
        public String TID;
        public String OrderNumber;
        public String OrderType;
        public String CustomerID;
        public String CustomerName;
        public String CustomerNumber;
        public String CustomerCertificatesNumber;
        public String CustomerType;
        public String CustormerCategoryKey;
        public String PersonID;
        public String PersonName;
        public String SingleTime;
        public String SaleDateTime;
        public String REQDeliverDate;
        public String Remark;
        public String IsPriceDiff;
        public String Contactor;
        public String ContactorPhone;
        public String Province;
        public String City;
        public String County;
        public String Address;
        public String ReceiveAddress;
        public String OrderVolume;
        public String OrderWeight;
        public double TotalSum;
        public String WarehouseID;
        public String WarehouseName;
        public String OrgID;
        public String OrgName;
        public String IsPrint;
        public String IsHaveFreeGive;
        public String Category;
        public String OrderStatusKey;
        public String OrderStatusName;
        public String OrderSource;
        public String OrderSourceName;
        public String ExcelDeliveryOrderDealerNumber;
        public String ExcelDeliveryOrderDealer;
        public String CollectionStauts;
        public String CollectionStautsDesc;
        public String MakerDateTime;
        public String SendPerson;
        public String SendDate;
    }
    //endregion
}
