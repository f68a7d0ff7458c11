/*
 * Lets the user pick a customer, with the list sorted by distance from the device's current
 * location. onCreate builds the views and asks ValidLocationPicker for a fix. Each successful fix
 * either downloads the customer list from the server or just re-sorts the current list, depending
 * on isDownOnline. Sorting runs in an AsyncTask and locks mAdapterList, the list the adapter also
 * reads. Tapping a row serializes that customer to JSON in the result intent, and
 * OnActivityResultListener parses it back for the caller. Pull-to-refresh, when the network is up,
 * starts a new fix, which then leads to a new download.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.Runnable2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyAdapter;

public class VehicleOrderV5CustomerListActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener,
                                                                  ValidLocationReceivedListener
{
    //Views
    protected ListView mListView;
    /**
     * Wraps the list; its refresh gesture asks for a new location instead of reloading directly.
     */
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    //Adapter
    protected final List<CustomerEntity> mAdapterList = new ArrayList<>();

    /**
     * Created lazily by getAdapter; the broadcast receiver reads this field directly and skips the
     * refresh while it is still null.
     */
    protected BaseAdapterEx3<?> mInnerAdapter;
    @NonNull
    public BaseAdapterEx3<?> getAdapter() {
        if(mInnerAdapter ==  null) {
            mInnerAdapter = new CustomerListNearbyAdapter(this, mAdapterList);
        }
        return mInnerAdapter;
    }

    /**
     * When true, each location fix triggers a full download; when false, it only re-sorts the
     * current list by the new location.
     */
    protected boolean isDownOnline = true;
    /**
     * Set the first time the last row becomes visible, e.g. first 10 plus 5 visible equals 15
     * total.
     */
    protected boolean isScrollListView2Bottom = false;

    // 静态方法
    private static final String EXTRA_KEY_STR_SELECT_CUSTOMER_JSON = "SelectedCustomerEntity";

    /**
     * Needs no extras; the result is delivered through the listener rather than through
     * onActivityResult.
     */
    public static void startActivityForResult(AvoidOnActivityResultStarter activityStarter, OnActivityResultListener listener){
        activityStarter.startActivityForResult(new Intent(activityStarter.getContext(), VehicleOrderV5CustomerListActivity.class), listener);
    }

    /**
     * Callers subclass this to receive the chosen customer already converted from the JSON extra.
     */
    public static abstract class OnActivityResultListener implements AvoidOnActivityResultListener {
        @Override
        public void onActivityResult(int resultCode, Intent data)
        {
            // Back or cancel gives a result other than RESULT_OK and no callback.
            if(resultCode != RESULT_OK)
                return;
            CustomerEntity customerEntity = null;
            String json = data.getStringExtra(EXTRA_KEY_STR_SELECT_CUSTOMER_JSON);
            customerEntity = JsonUtils.fromJson(json, CustomerEntity.class);
            // When the extra holds nothing that can be parsed, the failure is logged and the
            // callback is skipped.
            if(customerEntity == null){
                LogEx.e(getClass().getSimpleName(), "Entity从JSON序列化时失败", "json=", json);
                return;
            }
            onCustomerSelected(customerEntity);
        }

        public abstract void onCustomerSelected(@NonNull CustomerEntity customerEntity);
    }

    protected void initView(){
		// The content view must be set before the helpers below look up their views.
		setContentView(R.layout.activity_vehicle_order_v5_customer_list);
        initView_TitleBar();
        initView_ListView();
    }

    protected void initView_ListView()
    {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // The spinner is cleared at once. Without a network the gesture does nothing more;
            // with one, a new fix leads to a new download.
            mSwipeRefreshLayout.setRefreshing(false);
            if(!NetUtils.checkNetworkIsAvailable(mContext))
            {
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }
            showLocationPicker();
        });

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(getAdapter());

        mListView.setOnItemClickListener(this);
        // The platform empty view appears automatically while the adapter has no rows.
        mListView.setEmptyView(findViewById(android.R.id.empty));
        //获取listview滚动到底部
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Skipped while the list is empty, because 0 + 0 == 0 would otherwise count as
                // reaching the bottom.
                if (totalItemCount != 0) {
                    if (!isScrollListView2Bottom && firstVisibleItem + visibleItemCount == totalItemCount) {
                        isScrollListView2Bottom = true;
                    }
                }
                //当ScrollView或ListView处于SwipeRefreshLayout内时,为了使触摸Item滑动时不触发SwipeRefreshLayout
                WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(mSwipeRefreshLayout, view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }
    protected void initView_TitleBar()
    {
        findViewById(R.id.btnLeft).setOnClickListener((view)->{
            onBackPressed();
        });
        // The title says the list covers the customers of the user's own organization.
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.info_choose_cus_range_my_org_cus));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		initView();
        // The list stays empty until the first valid fix arrives and the download finishes.
        showLocationPicker();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read through the adapter, so the position maps onto the current sorted
        // order.
        CustomerEntity customerEntity = (CustomerEntity) parent.getAdapter().getItem(position);
        // The intent that started this activity is reused to carry the result back.
        Intent intent = getIntent();

        String json = JsonUtils.toJson(customerEntity);
        LogEx.d(getClass().getSimpleName(), "onCustomerSelected", "json=", json);
        intent.putExtra(EXTRA_KEY_STR_SELECT_CUSTOMER_JSON, json);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onLocateFailed(LocationEx baiduLocation) {
        // A failed fix only shows a toast; the current list and its order stay as they are.
        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1177));
    }

    @Override
    public void onLocateSuccess(LocationEx baiduLocation) {
        // mCurrentLocation is the value the sorter reads; the two coordinate fields are only
        // stored here.
        mLongitude = baiduLocation.getLongitude();
        mLanitude = baiduLocation.getLatitude();
        this.mCurrentLocation = baiduLocation;
        if (isDownOnline) {
            startDownloadAsync();
        } else {
            onReceivedValidLocationAndSort();
        }
    }
    protected LocationEx mCurrentLocation;
    protected double mLanitude;
    protected double mLongitude;
    @Override
    protected void onPause() {
        // Paired with the registration in onResumeNow, so the receiver is active only while the
        // screen is in the foreground.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    protected void onReceivedValidLocationAndSort() {
        // Sorting runs off the UI thread; the adapter is refreshed in onPostExecute, which runs on
        // the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try{
                    // Holds the same lock as replaceAllAdapterList, so a download result can't
                    // replace the list while it is being sorted.
                    synchronized (mAdapterList) {
                        //asc
                        for (CustomerEntity customer : mAdapterList) {
                            // Gives each customer the current fix before the sort.
                            customer.setCurrentLocation(mCurrentLocation);
                        }
                        Collections.sort(mAdapterList, new Comparator<CustomerEntity>() {
                            @Override
                            public int compare(CustomerEntity customer1, CustomerEntity customer2) {
                                // -1 marks a customer without usable coordinates or with no fix
                                // yet. It is treated as Double.MAX_VALUE, so customers with a
                                // location come first: 50 m against a missing location returns -1.
                                double distance1 = -1, distance2 = -1;
                                LocationEx customer1Location = LocationUtils.newLocation(customer1.getLNG(), customer1.getLAT());
                                if (customer1Location != null && mCurrentLocation != null) {
                                    distance1 = customer1Location.distanceTo(mCurrentLocation);
                                }
                                LocationEx customer2Location = LocationUtils.newLocation(customer2.getLNG(), customer2.getLAT());
                                if (customer2Location != null && mCurrentLocation != null) {
                                    distance2 = customer2Location.distanceTo(mCurrentLocation);
                                }
                                // Two customers without a location compare as equal, so the stable
                                // sort keeps their previous order.
                                return distance1 == distance2 ? 0
                                        : ((distance1 == -1 ? Double.MAX_VALUE : distance1) > (distance2 == -1 ? Double.MAX_VALUE : distance2) ? 1 : -1);
                            }
                        });
                    }
                }
                catch (Exception ex)
                {
                    // Errors are only logged; onPostExecute still refreshes the adapter with
                    // whatever order results.
                    LogEx.e("DownloadCustomerActivity", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                getAdapter().refresh();
            }
        }.execute();
    }

    @Override
    protected void onResumeNow()
    {
        // Refreshes the rows whenever a broadcast arrives through SyncServiceDwonCustomerImage, so
        // the visible rows are rebound.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mInnerAdapter != null) {
                    mInnerAdapter.refresh();
                }
            }
        });
        // The list is re-sorted on every resume using the last stored fix; the sort locks the list
        // again on the worker thread.
        synchronized (mAdapterList) {
            onReceivedValidLocationAndSort();
        }
    }

    protected void replaceAllAdapterList(@Nullable List<CustomerEntity> newList){
        synchronized (mAdapterList) {
            mAdapterList.clear();
            // A null or empty result leaves the list cleared.
            if(newList == null || newList.size() <= 0){
                return;
            }
            mAdapterList.addAll(newList);
        }
    }
    protected void showLocationPicker() {
        // GPS is required, the user may cancel, the timeout is turned off, and a fix is valid only
        // within the configured base precision.
        ValidLocationPicker locationPicker = new ValidLocationPicker(this);
        locationPicker.setLocationPickerListener(this);
        locationPicker.setIsDetailMode(VSfaConfig.getIsGpsDetail());
        locationPicker.setIsForceNeedGps(true);
        locationPicker.setIsEnableCancel(true);
        locationPicker.setTimeOutInSeconds(-1);//永不超时
        locationPicker.setValidAccuracy(VSfaConfig.getGPSConfig().getBasePrecision());
        locationPicker.show();
    }
    protected void startDownloadAsync() {
        // Asks for page 1 with a page size of 9999, so the whole customer list for the account
        // comes back in one response.
        AsyncGetInterface getInterface = new AsyncGetInterface(this,
                "BaseData.Customer.GetCustomerByAccountId",
                InterfaceDownCustomer.getOnAsyncGetInterfaceCompletedListener(this, null, new Runnable2<List<CustomerEntity>, Map<String, List<KeyValueEntity>>>() {
                    @Override
                    public void run(List<CustomerEntity> inputData, Map<String, List<KeyValueEntity>> relationData) {
                        // For an empty result the list is hidden and the empty view shown, while
                        // the swipe layout stays visible.
                        if(inputData == null || inputData.size() == 0)
                        {
                            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.GONE);
                            getView(android.R.id.empty).setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            mListView.setVisibility(View.VISIBLE);
                            getView(android.R.id.empty).setVisibility(View.GONE);
                        }
                        // The new data replaces the list and is then sorted against the fix that
                        // started this download.
                        replaceAllAdapterList(inputData);
                        onReceivedValidLocationAndSort();
                    }}
                ),
                InterfaceDownCustomer.SearchResponseChild.class)
                .addRequestParams("page", 1)
                .addRequestParams("pageSize", 9999);
        // Runs asynchronously; the callback above fills and sorts the list once the response
        // arrives.
        getInterface.execute();
    }
}
