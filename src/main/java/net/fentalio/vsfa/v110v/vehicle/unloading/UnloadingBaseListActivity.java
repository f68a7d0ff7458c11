/*
 * Shows unload vehicle plans fetched from a remote call as a list that can be narrowed by bill
 * status and by a search dialog. onCreate runs initData, initView and then requestOnline, whose
 * callback parses the returned JSON array string into VehicleGiveBackEntity objects and hands them
 * to InnerAdapter as its original items. Subclasses build the request arguments in
 * requestOnline_getArgs. The status radio buttons and any successful activity result trigger a new
 * request. The adapter filters by person, vehicle and date range from the dialog's SearchOptions,
 * and a data set observer rewrites the title with the shown and total counts.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v003v.component.VehicleLoadingBillSearchDialog;

import org.json.JSONArray;

@SuppressWarnings("unused")
public abstract class UnloadingBaseListActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Created in initView_ListView and shared by the response callback, the title observer and the
     * search dialog, so requestOnline must not run before initView.
     */
    protected InnerAdapter mInnerListAdapter;
    protected Map<String, String> mBillStatus;
    protected VehicleLoadingBillSearchDialog mSearchDialog;
    /**
     * Starts at "01", the code the Ready button sets; it only changes when the radio group reports
     * a check change.
     */
    protected String mSelectedBillStatus = "01";

    @NonNull
    protected Map<String, String> getBillStatus() {
        // Loads the key values of group "C056" once and caches them; keys "01", "02" and "03"
        // label the three status buttons.
        if (mBillStatus == null)
            mBillStatus = SCM03_SystemKey.getKeyValues("C056");
        return mBillStatus;
    }

    protected void initView() {
        setContentView(R.layout.vehicle_loading_list);
        initView_TitleBar();
        // Each check change maps the button to its status code and refetches; an id other than the
        // three keeps the previous code but still requests.
        getRadioGroup(R.id.radioGroup1).setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rbtn_Ready) {
                mSelectedBillStatus = "01";
            } else if (checkedId == R.id.rbtn_Already) {
                mSelectedBillStatus = "02";
            } else if (checkedId == R.id.rbtn_Cancellation) {
                mSelectedBillStatus = "03";
            }
            requestOnline();
        });
        // A key missing from the status map leaves the button with null text.
        getTextView(R.id.rbtn_Ready).setText(getBillStatus().get("01"));
        getTextView(R.id.rbtn_Already).setText(getBillStatus().get("02"));
        getTextView(R.id.rbtn_Cancellation).setText(getBillStatus().get("03"));
        findViewById(R.id.btnSearch).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onSearchClick();
            }
        });
        // Runs after initView_TitleBar, so the menu-name title is later replaced by the count text
        // whenever the adapter notifies.
        initView_ListView();
    }

    protected void initView_ListView() {
        mInnerListAdapter = new InnerAdapter(this);
        mInnerListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // With 10 original items and a filter leaving 3, count differs from originalCount
                // and the title gets "3/10"; with no filter it gets "10".
                int originalCount = mInnerListAdapter.getOriginaItems() == null ? 0 : mInnerListAdapter.getOriginaItems().size();
                int count = mInnerListAdapter.getCount();
                if (count == originalCount)
                    getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.label_apply_bill_of_uninstall, originalCount));
                else
                    getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.label_apply_bill_of_uninstall, count + "/" + originalCount));
            }

            // Invalidation is handled like a change so the title count stays in step either way.
            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        // The empty view is shown instead of the list while the adapter has no rows.
        getListView(R.id.listView).setEmptyView(findViewById(android.R.id.empty));
        getListView(R.id.listView).setAdapter(mInnerListAdapter);
        getListView(R.id.listView).setOnItemClickListener(this);
    }

    protected void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(this, R.string.label_text_Request_note));
        getTextView(R.id.btnRight).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results keep the current list; only RESULT_OK reloads it.
        if (resultCode != RESULT_OK) return;
        requestOnline();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData runs before the views are built, and requestOnline runs last because its
        // callback writes into mInnerListAdapter, which initView creates.
        initData();
        initView();
        requestOnline();
    }


    protected void onSearchClick() {
        // The dialog is built once around the adapter; later opens call refreshData on the same
        // instance instead of building a new one.
        if (mSearchDialog == null) {
            mSearchDialog = new VehicleLoadingBillSearchDialog(mContext, mInnerListAdapter);
        } else {
            mSearchDialog.refreshData();
        }
        // Audit-date options are enabled for every status except "01".
        mSearchDialog.setEnableAduitDateView(!"01".equals(mSelectedBillStatus));
        mSearchDialog.show();
    }

    protected void initData() {
    }

    protected void requestOnline() {
        // Without a network the request is skipped with a toast and the list is left as it was.
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }
        AsyncGetInterface<AsyncResponseChild> async = new AsyncGetInterface<>(mContext,
                "VehicleCall.VSFAData.GetUnloadVehiclePlan",
                requestOnline_getArgs(),
                (child) -> {
                    // A null response means the call itself failed. An error flag or null Data
                    // falls through to the message box showing child.Message, and an empty plan
                    // string only toasts and leaves the list unchanged.
                    if (child == null) {
                        ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                        return;
                    }
                    if (!child.isResultHadError()) {
                        if (child.Data != null) {
                            try {
                                if (TextUtils.isEmpty(child.Data.UnloadVehiclePlans)) {
                                    ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                                    return;
                                }
                                // Entities are collected in a fresh list and handed over only
                                // after the whole array converts, so a parse exception leaves the
                                // adapter's previous items in place.
                                JSONArray jsonArray = new JSONArray(child.Data.UnloadVehiclePlans);
                                List<VehicleGiveBackEntity> vehicleGiveBackEntities = new ArrayList<>();
                                // Both branches replace the items; an empty array clears the list,
                                // and refresh then shows the empty view.
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        VehicleGiveBackEntity vehicleGiveBackEntity = JsonUtils.fromJSONObject(jsonArray.getJSONObject(i), VehicleGiveBackEntity.class);
                                        vehicleGiveBackEntities.add(vehicleGiveBackEntity);
                                    }
                                    mInnerListAdapter.setOriginalItems(vehicleGiveBackEntities);
                                    mInnerListAdapter.refresh();
                                } else {
                                    mInnerListAdapter.setOriginalItems(vehicleGiveBackEntities);
                                    mInnerListAdapter.refresh();
                                }
                            } catch (Exception e) {
                                LogEx.e("获取提货单异常", e);
                                ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                            }
                            return;
                        }
                    }
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), child.Message);
                }, AsyncResponseChild.class);
        async.execute();
    }

    protected abstract JsonObject requestOnline_getArgs();

    /**
     * Response envelope whose Data carries the plans as one JSON array string rather than as
     * parsed objects.
     */
    public static class AsyncResponseChild extends AsyncBaseEntity<ResponseData> {
    }

    public static class ResponseData {
        public String UnloadVehiclePlans;
    }

    public class InnerAdapter extends BaseAdapterEx4<VehicleGiveBackEntity, VehicleLoadingBillSearchDialog.SearchOptions> {
        public InnerAdapter(Context context) {
            super(context, R.layout.vehicle_loading_list_item, null);
        }

        @Override
        public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull VehicleGiveBackEntity vehicleGiveBackEntity) {
            holder.getTextView(R.id.txvBillNumber).setText(vehicleGiveBackEntity.getUnloadVehiclePlanNumber());
            // Rows are recycled, so the state text is cleared on each bind.
            holder.getTextView(R.id.tvState).setText("");
            holder.getTextView(R.id.txvVehicleNumber).setText(vehicleGiveBackEntity.getVehicleNumber());
            holder.getTextView(R.id.txvWareHouse).setText(vehicleGiveBackEntity.getWarehouseName());
            holder.getTextView(R.id.txvDelivery).setText(vehicleGiveBackEntity.getPersonName());
            // The parent row of each time field is hidden when the value is blank and made visible
            // again otherwise, because a recycled row may carry the previous item's visibility.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(vehicleGiveBackEntity.getMakingPlanDateTime())) {
                ((View) holder.getTextView(R.id.txvCreateTime).getParent()).setVisibility(View.GONE);
            } else {
                ((View) holder.getTextView(R.id.txvCreateTime).getParent()).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvCreateTime).setText(vehicleGiveBackEntity.getMakingPlanDateTime());
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(vehicleGiveBackEntity.getAuditDateTime())) {
                ((View) holder.getTextView(R.id.txvAuditTime).getParent()).setVisibility(View.GONE);
            } else {
                ((View) holder.getTextView(R.id.txvAuditTime).getParent()).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvAuditTime).setText(vehicleGiveBackEntity.getAuditDateTime());
            }
        }

        @Override
        public Object getExtraData() {
            // Collects the distinct non-blank person names and vehicle numbers in first-seen order
            // and returns them as Object[]{persons, vehicles}. The contains checks on LinkedList
            // make this quadratic in the item count. On an exception the error is logged and the
            // lists built so far are returned.
            List<String> persons = new LinkedList<>();
            List<String> vehiclies = new LinkedList<>();
            try {
                if (getOriginaItems() != null && getOriginaItems().size() > 0) {
                    for (VehicleGiveBackEntity entity : getOriginaItems()) {
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getPersonName()) && !persons.contains(entity.getPersonName())) {
                            persons.add(entity.getPersonName());
                        }
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getVehicleNumber()) && !vehiclies.contains(entity.getVehicleNumber())) {
                            vehiclies.add(entity.getVehicleNumber());
                        }
                    }
                }
            } catch (Exception e) {
                LogEx.e("getExtraData", e);
            }
            return new Object[]{persons, vehiclies};
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        @Nullable
        protected List<VehicleGiveBackEntity> performFiltering(@NonNull List<VehicleGiveBackEntity> originalItems, @NonNull VehicleLoadingBillSearchDialog.SearchOptions filterData) {
            String searchPerson = filterData.Person;
            String searchVehicle = filterData.Vehicle;
            // A value equal to the localized "All" label turns off filtering on that field.
            boolean isFilterPersonNeed = !UnloadingBaseListActivity.this.getString(R.string.label_All).equals(searchPerson);
            boolean isFilterVehicleNeed = !UnloadingBaseListActivity.this.getString(R.string.label_All).equals(searchVehicle);
            // Date filtering needs both ends of the range; one missing end disables it.
            boolean isFilterDateTimeNeed = filterData.StartTime != null && filterData.EndTime != null;
            if (!isFilterPersonNeed && !isFilterVehicleNeed && !isFilterDateTimeNeed) {
                // Returns the original list instance itself when no filter applies.
                return originalItems;
            }
            List<VehicleGiveBackEntity> fileteredItems = new ArrayList<>();
            for (VehicleGiveBackEntity o : originalItems) {
                // Person and vehicle must match exactly when their filters are on; an item failing
                // either is dropped before any date check.
                if ((!isFilterPersonNeed || searchPerson.equals(o.getPersonName())) && (!isFilterVehicleNeed || searchVehicle.equals(o.getVehicleNumber()))) {
                    if (isFilterDateTimeNeed) {
                        // DateType 1 compares the audit time; any other value compares the
                        // plan-making time.
                        Calendar calendar = filterData.DateType == 1
                                ? o.getAuditDateTimeAsCalendar()
                                : o.getMakingPlanDateTimeAsCalendar();
                        // Items whose chosen date is null are kept. The bounds are inclusive,
                        // since only dates strictly before StartTime or after EndTime are skipped,
                        // so an item dated exactly at EndTime stays.
                        if (calendar != null && (calendar.before(filterData.StartTime) || calendar.after(filterData.EndTime))) {
                            continue;
                        }
                    }
                    fileteredItems.add(o);
                }
            }
            return fileteredItems;
        }
    }
}
