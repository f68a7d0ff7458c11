/*
 * Shows the customers of one work task, fetched from the server, and lets the user open the work
 * steps for one of them. refresh() downloads the rows and turns them into CustomerEntity objects.
 * setCustomerVisitStatus marks each one from local visit records, and setCustomerLocationAndSort
 * orders them by distance from mCurrentLocation. Location fixes come from BaiduLocation into
 * onReceivedValidLocation and are applied through the 500 ms mDebounceRefresh. The adapter must
 * exist before the first fix or the download result arrives, which is why onCreate builds the
 * views before it starts location and refresh().
 */
package net.fentalio.vsfa.v031v.worktemplate.type09;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemActionOrInfoBar;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyAdapter;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchOptionsV2;

public class WorkType09DetailActivity extends VSfaBaseActivity implements LocationReceivedListener  {
    /**
     * Starts from the last known fix, which may be null; setCustomerLocationAndSort leaves the
     * order untouched until a fix exists.
     */
    private LocationEx mCurrentLocation = LocationManager.getLastLocation();
    /**
     * Created only by the locate button; the debounced run dismisses it once a fix has been
     * applied.
     */
    private AlertDialog mLocateWaitingDialog;
    /**
     * Created lazily by beginGetLocation and reused. It is closed after each valid fix, on pause
     * and when the waiting dialog is cancelled.
     */
    private BaiduLocation mBaiduLocation;
    /**
     * Built in initView_List before refresh() runs. The null checks elsewhere guard callbacks that
     * could arrive without it.
     */
    private CustomerListNearbyAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are set up before location and download start, because both callbacks write into
        // mAdapter and the title.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_type09_detail);
        initView_TitleBar();
        initView_SearchBar();
        initView_List();
        beginGetLocation();
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initView_List.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
    }

    @Override
    protected void onPause() {
        // Stops location updates while the screen is hidden. onResumeNow restarts them only once
        // the list holds items and GPS is on.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        // One valid fix is enough, so the client is stopped at once instead of streaming updates.
        BaiduLocation.closeSilently(mBaiduLocation);
        mCurrentLocation = location;
        // If the list is still empty, the location is stored, and refresh() applies it when
        // the data arrives.
        if(mAdapter != null) {
            mDebounceRefresh.invoke();
        }
    }

    @Override
    protected void onResumeNow() {
        // Visit state is read again from the local records on each resume, so a visit started or
        // finished in WorkStepManagerActivity shows up in the list. The list is refreshed in place
        // but not re-sorted here; re-sorting waits for the next location fix.
        if (mAdapter != null && mAdapter.getOriginaItems() != null && mAdapter.getOriginaItems().size() > 0) {
            setCustomerVisitStatus(mAdapter.getOriginaItems());
            mAdapter.refresh();
            if (LocationUtils.checkIfOpenGPS(mContext)) {
                beginGetLocation();
            }
        }
    }

    /**
     * Fixes that arrive within 500 ms collapse into one run. refresh() stops any pending run
     * before it installs freshly sorted data, so stale sorting is not applied on top.
     */
    private DebounceHelper mDebounceRefresh = new DebounceHelper(500, new Runnable() {
        @Override
        public void run() {
            ToastEx.show(TextUtils.getString(R.string.p1176));
            // getCount is the filtered count, so while a search hides every row the re-sort is
            // skipped even though original items exist.
            if(mAdapter!=null && mAdapter.getCount()>0) {
                setCustomerLocationAndSort(mAdapter.getOriginaItems());
                mAdapter.refresh();
            }
            // Errors from dismissing the dialog are logged so the re-sort above still counts as
            // done.
            try{if(mLocateWaitingDialog!=null)mLocateWaitingDialog.dismiss();}catch (Throwable error){LogEx.e("WorkWithPersonActivity", "mLocateWaitingDialog.dismiss", error);}
        }
    });

    private void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // This title is temporary; the data set observer replaces it with the customer count once
        // the adapter changes.
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2017));
        getTextView(R.id.btnRight).setVisibility(View.GONE);
    }

    private void initView_SearchBar() {
        ((EditText) findViewById(R.id.edtSearch)).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if (mAdapter == null) {
                    return;
                }
                // The keyword is trimmed, so a query of only spaces filters with an empty keyword.
                String searchKeyword = s.toString().trim();
                mAdapter.filter(new CustomerListSearchOptionsV2(searchKeyword));
            }
        });
        // Map and filter buttons are hidden, leaving the text search as the only filter on this
        // screen.
        this.findViewById(R.id.imgBtnMap).setVisibility(View.GONE);
        this.findViewById(R.id.imgBtnFiltrate).setVisibility(View.GONE);
    }


    private void initView_List() {
        // Starts with no items; refresh() fills the original items once the download succeeds.
        mAdapter = new CustomerListNearbyAdapter(mContext, null){
            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder viewHolder, @NonNull CustomerEntity itemData) {
                super.convertView(viewHolder, itemData);
            }

            @Override
            protected void convertView_CustomerListItemActionOrInfoBar(BaseAdapterEx3.ViewHolder viewHolder, CustomerEntity itemData) {
                // Rows on this screen show no action or info bar.
                CustomerListItemActionOrInfoBar.hideAllView(viewHolder);
            }
        }  ;

        getListView(R.id.listView).setAdapter(mAdapter);

        getListView(R.id.listView).setOnItemClickListener(new OnItemClickListenerEx<CustomerEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, CustomerEntity itemData) {
                int taskStatusValue;
                // Maps the status key passed in the arguments to a number. For example, "02" gives
                // 0 and the tap is refused, while "01" gives 2 and the tap goes on. A missing or
                // unknown key gives -1, which is not blocked.
                switch (getTaskStatusKey()){
                    case "01":
                        taskStatusValue = 2;
                        break;
                    case "02":
                        taskStatusValue = 0;
                        break;
                    case "03":
                        taskStatusValue = 3;
                        break;
                    case "04":
                        taskStatusValue = 1;
                        break;
                    case "05":
                        taskStatusValue = 4;
                        break;
                    default:
                        taskStatusValue = -1;
                        break;
                }
                // Tasks in status 0 or 1 cannot be opened
                if(taskStatusValue == 0 || taskStatusValue == 1){
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1035));
                    return;
                }
                WorkCustomerEntity visitingWorkCustomerEntity = WorkStepVisitingCustomerState.getVisitingWorkCustomerEntityByMs137Id(getMS137_WorkTemplateEntity().getTID());
                // Only one customer of this template can be in progress. Tapping that same
                // customer resumes it, while tapping any other customer shows a warning naming the
                // one still unfinished.
                if (visitingWorkCustomerEntity != null && !visitingWorkCustomerEntity.getCustomerID().equals(itemData.getTID())) {
                    AlertDialogActivity.showOkMessageBox(WorkType09DetailActivity.this.mActivity, R.string.title_warning,
                            getString(R.string.info_ExistUnFinishedWorkMsg, visitingWorkCustomerEntity.getCustomerName()));
                    return;
                }
                WorkStepManagerActivity.start(WorkType09DetailActivity.this.mContext,
                        BundleHelper.getArgs(WorkType09DetailActivity.this.mActivity), getMS137_WorkTemplateEntity().getTID(), itemData);
            }
        });

        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Keeps the title showing the count after every filter or refresh.
                getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1068), mAdapter.getCount()));
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });

        getView(R.id.btnLocate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the request starts so a quick fix can still dismiss
                // it. Cancel and back both stop the location client; success dismisses it in
                // mDebounceRefresh.
                mLocateWaitingDialog = new AlertDialog.Builder(mContext)
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ToastEx.show(TextUtils.getString(R.string.p1179));
                                BaiduLocation.closeSilently(mBaiduLocation);
                            }
                        })
                        .setMessage(TextUtils.getString(R.string.label_directioning))
                        .setNegativeButton(TextUtils.getString(R.string.label_cancel), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                ToastEx.show(TextUtils.getString(R.string.p1179));
                                BaiduLocation.closeSilently(mBaiduLocation);
                            }
                        })
                        .show();
                beginGetLocation();
            }
        });

        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Redraws the rows when the image sync broadcast arrives, without reloading the
                // data.
                if(mAdapter != null)
                    mAdapter.refresh();
            }
        });
    }

    private void beginGetLocation() {
        // With GPS off, the user is sent to the settings screen and no request is made.
        // onResumeNow retries on return if the list already has items.
        if (!LocationUtils.checkIfOpenGPS(mContext)) {
            ToastEx.show(net.fentalio.framework.R.string.info_NeedOpenGPS);
            LocationUtils.openGpsSetting(mContext);
            return;
        } else {
            // Client options are set once; later calls reuse the same client.
            if (mBaiduLocation == null) {
                mBaiduLocation = new BaiduLocation(mContext);
                mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
                mBaiduLocation.setEnableGps(true);
                mBaiduLocation.setIsNeedAddress(true);
            }

            PermissionUtils.showResonTipsThenRequestPermissions(this.getContext(), new Runnable() {
                @Override
                public void run() {
                    // Runs only after the permission flow lets it through, asking for the base
                    // precision; results come back to onReceivedValidLocation.
                    mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), WorkType09DetailActivity.this);
                }
            }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }
    @NonNull
    public String getWorkTaskId() {
        // Never null. Sent as the WorkTaskID request parameter and used to look up completed
        // visits.
        return TextUtils.valueOfNoNull(BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_TASK_ID));
    }

    public final static String EXTRA_KEY_STR_TASK_ID = "TID";
    @NonNull
    public String getTaskStatusKey() {
        // Read on every item tap; an empty value lands in the default branch of the status switch.
        return TextUtils.valueOfNoNull(BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_TASK_STATUS));
    }
    public final static String EXTRA_KEY_STR_TASK_STATUS = "Status";



    @NonNull
    public final MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        // Parses the extra again on each call, so every caller gets a new entity object.
        return JsonUtils.fromJson(getIntent().getStringExtra("\u5f53\u524d\u5de5\u4f5c\u6a21\u7248Entity\u5bf9\u5e94\u7684JSON"), MS137_WorkTemplateEntity.class);
    }

    private void refresh() {
        // Results are handled in order of severity: no response means a network error, code 500 a
        // server error, then a server-reported error message. Only a non-empty item list replaces
        // the adapter's data.
        new AsyncGetInterface<>(mContext,
                "VSFA.WorkTask.WorkTaskDetail", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable InnerResponseEntity response) {
                if (response == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else {
                    if (response.ResultCode == 500) {
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_ServerError));
                    } else {
                        if (response.isResultHadError()) {
                            MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), response.Message);
                        } else {
                            // An empty or missing item list leaves the current rows as they are.
                            if(response.Data != null &&  response.Data.WorkTaskItemList != null && response.Data.WorkTaskItemList.size() != 0){
                                if(mAdapter == null) {
                                    return;
                                }
                                List<CustomerEntity>itemDataList = new ArrayList<>(response.Data.WorkTaskItemList.size());
                                for(Map<String, String> item : response.Data.WorkTaskItemList){
                                    final  CustomerEntity customerEntity = new CustomerEntity();
                                    // Copies each field of the row onto the entity. PersonInCharge
                                    // is split on commas, so "a,b" becomes two entries, and
                                    // CustomerID becomes the TID. Both are handled before the
                                    // "null" check, so they keep even a literal "null". Other
                                    // fields skip "null" and turn "true" and "false" into "1" and
                                    // "0".
                                    for (Map.Entry<String, String> stringStringEntry : item.entrySet()) {
                                        String value = TextUtils.valueOfNoNull(stringStringEntry.getValue());
                                        if(stringStringEntry.getKey().equalsIgnoreCase("PersonInCharge")){
                                            customerEntity.PersonInCharge = value.split(",");
                                            continue;
                                        }
                                        if(stringStringEntry.getKey().equalsIgnoreCase("CustomerID")){
                                            customerEntity.setTID(value);
                                            continue;
                                        }
                                        if(value.equalsIgnoreCase("null"))continue;
                                        if(value.equalsIgnoreCase("true")){
                                            customerEntity.setValue(stringStringEntry.getKey(), "1");
                                            continue;
                                        }
                                        if(value.equalsIgnoreCase("false")){
                                            customerEntity.setValue(stringStringEntry.getKey(), "0");
                                            continue;
                                        }

                                        customerEntity.setValue(stringStringEntry.getKey(), value);
                                    }
                                    itemDataList.add(customerEntity);
                                }

                                // Any pending location re-sort is dropped because the new list is
                                // sorted right below with the current fix.
                                mDebounceRefresh.stop();
                                // Visit status is set before sorting, because the comparator reads
                                // it and the visiting customer may be added to the list first.
                                mAdapter.setOriginalItems(setCustomerLocationAndSort(setCustomerVisitStatus(itemDataList)));
                                mAdapter.refresh();
                            }
                        }
                    }
                }
            }
        }, InnerResponseEntity.class).addRequestParams("WorkTaskID", getWorkTaskId())
                .setDialogMessage("下载数据中...").execute();
    }

    protected List<CustomerEntity> setCustomerLocationAndSort(List<CustomerEntity> customers) {
        // Without a fix or items, the list is returned in its existing order.
        if (mCurrentLocation == null || customers == null || customers.isEmpty()) return customers;
        try {
            for (CustomerEntity customer : customers) {
                // Distances depend on this location, so it must be set before the sort reads
                // getDistance.
                customer.setCurrentLocation(mCurrentLocation);
            }
            Collections.sort(customers, new Comparator<CustomerEntity>() {
                @Override
                public int compare(CustomerEntity lhs, CustomerEntity rhs) {
                    // Visiting customers first, visited customers last, the rest by distance
                    if (lhs.getVisitStatusCode() == 1) return rhs.getVisitStatusCode() == 1 ? 0 : -1;
                    if (rhs.getVisitStatusCode() == 1) return 1;
                    if (lhs.getVisitStatusCode() == 3) return rhs.getVisitStatusCode() == 3 ? 0 : 1;
                    if (rhs.getVisitStatusCode() == 3) return -1;
                    // A distance of -1 counts as farthest. For example, 120, -1 and 40 sort as 40,
                    // 120, -1. Two -1 values compare equal through the check above.
                    double lhsDistance = lhs.getDistance();
                    double rhsDistance = rhs.getDistance();
                    if (lhsDistance == rhsDistance) return 0;
                    if ((lhsDistance == -1 ? Double.MAX_VALUE : lhsDistance) > (rhsDistance == -1 ? Double.MAX_VALUE : rhsDistance))
                        return 1;
                    else
                        return -1;
                }
            });
        } catch (Exception e) {
            // Sort errors are logged and the list is returned, with no order guaranteed.
            LogEx.e("CustomerListFragment_UnPlanned", e);
        }
        return customers;
    }

    /**
     * Shape of the response's Data payload: each map is one customer row keyed by field name,
     * converted in refresh().
     */
    protected static class InnerResponseEntity extends AsyncBaseEntity<InnerResponseEntity> {
        public List<Map<String, String>> WorkTaskItemList;
    }

    /**
     * Mutates and returns the list it is given; in onResumeNow that is the adapter's own original
     * items.
     */
    private List<CustomerEntity> setCustomerVisitStatus(List<CustomerEntity> customers) {

        TS103_WorkTaskExecEntity.DAO taskExecDAO = new TS103_WorkTaskExecEntity.DAO(mContext);
        List<String> completedCustomers = taskExecDAO.getHadVisitedCustomerIdListByTaskId(getWorkTaskId());
        WorkCustomerEntity visitingWorkCustomerEntity = WorkStepVisitingCustomerState.getVisitingWorkCustomerEntityByMs137Id(getMS137_WorkTemplateEntity().getTID());
        // 1 = visiting, 2 = not visited, 3 = visited
        for (CustomerEntity customerEntity : customers) {
            // Every row is reset to 2 first, so status from an earlier pass never carries over.
            customerEntity.setVisitStatusCodeString(String.valueOf(2));
            if (completedCustomers.contains(customerEntity.getTID())) {
                customerEntity.setVisitStatusCodeString(String.valueOf(3));
                // Each completed ID is removed after its first match, so a duplicate row with the
                // same ID stays at 2.
                completedCustomers.remove(customerEntity.getTID());
            }
            if (visitingWorkCustomerEntity != null) {
                // Checked after the completed status, so a customer that is both visiting and
                // completed ends up as 1. The match ignores case and is cleared afterwards, so
                // only one row is marked.
                if (visitingWorkCustomerEntity.getCustomerID().equalsIgnoreCase(customerEntity.getTID())) {
                    customerEntity.setVisitStatusCodeString(String.valueOf(1));
                    visitingWorkCustomerEntity = null;
                }
            }
        }


        // When the visiting customer is not among the downloaded rows, it is inserted at the top
        // so the unfinished visit stays reachable.
        if(visitingWorkCustomerEntity != null)
            customers.add(0, visitingWorkCustomerEntity.changeWorkCustomer2CustomerEntity());
        return customers;
    }

}
