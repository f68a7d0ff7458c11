/*
 * Abstract screen that lists customers near the device's location for one work template, with
 * subclasses supplying the title and the adapter. onCreate reads the template from the launch
 * extras and can preload a stored customer list. On the online path it then asks for a GPS fix,
 * and each good fix requests customers around that point. On the preloaded path a fix only
 * re-sorts what is already held. Every list change goes through a background sort that locks
 * mAdapterList and then refreshes the adapter. A settings screen can return a new name and radius,
 * which restarts the request.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v102v.customer.CustomerDynamicAddActivityOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;

public abstract class CustomerNearbyListAbsActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener
, ValidLocationReceivedListener
{
    /**
     * Set from the template in onCreate and null when no template JSON was passed. It keys the
     * visit-state lookups and is sent as WorkTemplateID with each download.
     */
    protected String mMS137_WorkTemplateEntity_TID;
    protected MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;

    /**
     * Only the broadcast receiver refreshes this adapter, so it must be assigned before a
     * "down_image_cast" broadcast can arrive after onResume.
     */
    protected BaseAdapterEx3 mInnerAdapter;

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Final so it can serve as its own lock. replaceAllAdapterList and the background sort both
     * synchronize on it while they change its contents.
     */
    protected final List<CustomerEntity> mAdapterList = new ArrayList<>();
    protected ListView mListView;
    protected ScrollView mScrollView;
    protected SyncDownImageCast mSyncDownBroadCast;

    protected String mCustomerName;
    protected String mCustomerType;

    /**
     * Boolean extra key. When the extra is true, onCreate fills the list from the stored file
     * instead of requesting it online.
     */
    public static final String READ_FROM_SHARE = "是否从下载文件中读取客户列表";
    /**
     * Set only in onCreate. It decides whether a location fix downloads or only sorts, and whether
     * the receiver is registered in onResume and onPause.
     */
    protected boolean isDownOnline = true;
    /**
     * Gates the add button: with a non-empty list, adding is refused until the last row has been
     * on screen.
     */
    protected boolean isScrollListView2Bottom = false;


    /**
     * 搜索范围
     */
    protected Integer mDistanceRange;

    /**
     * 获取默认的搜索范围
     * @return 默认的搜索范围
     */
    private int getDefaultDistanceRange() {
        // The first parsed value is cached here. A radius already set by onActivityResult wins,
        // even -1 when that extra was missing.
        if(mDistanceRange != null) return mDistanceRange;
        // With no template or no config, 200 is returned without caching, so the config is checked
        // again on the next call.
        if (mMS137_WorkTemplateEntity == null) return 200;
        MS137_WorkTemplateEntity.ConfigObject configObject = mMS137_WorkTemplateEntity.getConfigObjectAsObject();
        if (configObject == null) return 200;
        // Example: "500" caches 500, and a blank or whitespace-only value caches 200. Any other
        // text goes to Utils.obj2int with 200 as its fallback.
        mDistanceRange = TextUtils.isEmptyOrOnlyWhiteSpace(configObject.DefaultSearchRadius) ? 200 : Utils.obj2int(configObject.DefaultSearchRadius, 200);
        return mDistanceRange;
    }

    /**
     * Returns the customer recorded in the template's visiting state with its status set to "1".
     * The sort places status 1 ahead of every other status. Returns null without a template.
     */
    protected WorkCustomerEntity getLastCustomerVisit(){
        if(mMS137_WorkTemplateEntity != null)
        {
            WorkStepVisitingCustomerState workStepVisitingCustomerState = new WorkStepVisitingCustomerState(mMS137_WorkTemplateEntity_TID);
            if(workStepVisitingCustomerState == null) return null;
            WorkCustomerEntity workCustomerEntity = workStepVisitingCustomerState.getWorkCustomerEntity();
            if (workCustomerEntity != null) workCustomerEntity.setVisitStatusCodeString("1");
            return workCustomerEntity;
        }
        return null;
    }
    protected WorkStepState getLastWorkStepState(){
        // Empty or null TID yields null instead of a state object with no key.
        if(TextUtils.isEmpty(mMS137_WorkTemplateEntity_TID)) return null;
        return new WorkStepState(mMS137_WorkTemplateEntity_TID);
    }

    /**
     * 初始化广播
     */
    private void initBoradcast() {
        // Created once here. Registration follows the activity's resume and pause, and only on the
        // online path.
        mSyncDownBroadCast = new SyncDownImageCast();
    }

    protected LocationEx mCurrentLocation;
    /**
     * Both stay 0.0 until onLocateSuccess runs. A search that returns before any fix therefore
     * sends 0,0 as the centre.
     */
    protected double mLongitude;
    protected double mLanitude;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any RESULT_OK result applies. data is read without a
        // null check.
        if(resultCode == RESULT_OK){
            mCustomerName = data.getStringExtra("搜索的名称");
            // -1 is stored when the radius extra is absent, and getDefaultDistanceRange returns it
            // as is because the field is no longer null.
            mDistanceRange = data.getIntExtra("选择的半径",-1);
            startDownloadAsync();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.imgBtnSearch:
                // The current radius and name prefill the settings screen. putExtras(getIntent())
                // also forwards the launch extras, including the template JSON.
                Intent intent = new Intent(this, CustomerNearbyListSettingActivity.class);
                intent.putExtra("选择的半径",getDefaultDistanceRange());
                intent.putExtra("搜索的名称",mCustomerName);
                intent.putExtras(getIntent());
                startActivityForResult(intent, 1);
                break;
            case R.id.imgBtnAdd:

                // Checks run in order. Offline is refused first. A non-empty list that has not
                // been scrolled to its end is refused next. An empty list allows adding at once,
                // after which this screen finishes.
                if(!NetUtils.checkNetworkIsAvailable(this))
                {
                    ToastEx.makeTextAndShowLong("离线时不能进行门店新增操作");
                }
                else if(mAdapterList.size() > 0 && !isScrollListView2Bottom)
                {
                    ToastEx.makeTextAndShowLong("请浏览所有门店后再新增");
                }
                else
                {
                    CustomerDynamicAddActivityOpenHelper.start(this);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras the template stays null, so the TID and customer type stay null and the
        // radius falls back to 200.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(bundle.getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
            if(mMS137_WorkTemplateEntity != null){
                mMS137_WorkTemplateEntity_TID = mMS137_WorkTemplateEntity.getTID();
                mCustomerType = mMS137_WorkTemplateEntity.getCustormerCategoryKey();
            }

            // Preloaded lists skip the location request in onCreate. A fix then arrives only
            // through pull-to-refresh, and it sorts rather than downloads.
            if (bundle.getBoolean(READ_FROM_SHARE,false))
            {
                mAdapterList.addAll(InterfaceDownCustomer.readCustomerListFromShare(this));
                isDownOnline = false;
            }
        }

        setContentView(R.layout.work_by_download);
        findViewById(R.id.btnLeft).setOnClickListener(this);

        getTextView(R.id.txvTitle).setText(getTitleName());
        getImageButton(R.id.imgBtnAdd).setOnClickListener(this);
        getImageButton(R.id.imgBtnAdd).setImageResource(R.drawable.ic_add_customer);

        // Without add permission the add button is hidden, and the search button's right margin is
        // zeroed to take its place.
        if(MenuPermissionConfig.isCurrentRoleHadCustomerAddPermission()) {
            getImageButton(R.id.imgBtnAdd).setVisibility(View.VISIBLE);
        }else {
            getImageButton(R.id.imgBtnAdd).setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getImageButton(R.id.imgBtnSearch).getLayoutParams();
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin,marginLayoutParams.topMargin,0,marginLayoutParams.bottomMargin);
            getImageButton(R.id.imgBtnSearch).setLayoutParams(marginLayoutParams);
        }

        getImageButton(R.id.imgBtnSearch).setOnClickListener(this);

        // The view bound to android.R.id.empty is shown in place of the list when a download
        // returns no customers.
        mScrollView = (ScrollView) findViewById(android.R.id.empty);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is dismissed at once. Offline, nothing more happens; online, a new
                // location request starts, and its result drives the reload.
                mSwipeRefreshLayout.setRefreshing(false);
                if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                showLocationPicker();
            }
        });

        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(getAdapter());
        mListView.setOnItemClickListener(this);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // The flag is set to true only here, and replacing the list resets it. A zero total is excluded so an empty
                // list never counts as browsed. Example: first 10, 5 visible, total 15 means the
                // last row is on screen.
                if(totalItemCount != 0 && !isScrollListView2Bottom && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    isScrollListView2Bottom = true;
                }
                WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(mSwipeRefreshLayout, view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        initBoradcast();

        // On the online path, creation itself triggers the first location request and hence the
        // first download.
        if (isDownOnline)
            showLocationPicker();

    }

    @Override
    public void onLocateFailed(LocationEx validLocation)
    {
        // A failed fix only shows a toast, and the current list and coordinates are kept.
        ToastEx.makeTextAndShowShort("定位失败，无法搜索");
    }

    @Override
    public void onLocateSuccess(LocationEx validLocation)
    {
        mLongitude = validLocation.getLongitude();
        mLanitude = validLocation.getLatitude();
        // Stored before branching because the sort reads mCurrentLocation for every distance.
        mCurrentLocation = validLocation;

        if(isDownOnline)
        {
            startDownloadAsync();
        }else {
            onReceivedValidLocationAndSort();
        }
    }

    @Override
    protected void onPause() {
        // Same condition as the registration in onResume, and isDownOnline never changes after
        // onCreate, so register and unregister stay paired.
        if (isDownOnline)
            LocalBroadcastUtils.unregisterReceiver(mSyncDownBroadCast);
        super.onPause();
    }

    /**
     * Stamps each customer with the current fix and sorts the shared list off the UI thread. The
     * adapter is refreshed once the task ends, even if the sort threw and only logged.
     */
    protected void onReceivedValidLocationAndSort() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    synchronized (mAdapterList) {
                        for(CustomerEntity entity : mAdapterList)
                        {
                            entity.setCurrentLocation(mCurrentLocation);
                        }
                        // 拜访中的排最前，已拜访的排最后，其余按距离由近到远，无法计算距离的排后
                        Collections.sort(mAdapterList, new Comparator<CustomerEntity>() {
                            @Override
                            public int compare(CustomerEntity left, CustomerEntity right) {
                                // Example: A with status 1 and B with status 0 at 50 m gives -1,
                                // so A comes first whatever the distances. Two status-3 customers
                                // fall through and are ordered by distance.
                                if (left.getVisitStatusCode() == 1 && right.getVisitStatusCode() != 1)
                                    return -1;
                                if (right.getVisitStatusCode() == 1 && left.getVisitStatusCode() != 1)
                                    return 1;

                                if (left.getVisitStatusCode() == 3 && right.getVisitStatusCode() != 3)
                                    return 1;
                                if (right.getVisitStatusCode() == 3 && left.getVisitStatusCode() != 3)
                                    return -1;

                                // A missing location on either side, or no fix yet, gives -1,
                                // which is replaced by Double.MAX_VALUE. For example, B at 50 m
                                // sorts before C with no coordinates, and two such customers
                                // compare as equal.
                                LocationEx locationOfLeft = LocationUtils.newLocation(left.getLNG(), left.getLAT());
                                double distanceOfLeft = locationOfLeft != null && mCurrentLocation != null ? locationOfLeft.distanceTo(mCurrentLocation) : -1;
                                if (distanceOfLeft == -1) {
                                    distanceOfLeft = Double.MAX_VALUE;
                                }
                                LocationEx locationOfRight = LocationUtils.newLocation(right.getLNG(), right.getLAT());
                                double distanceOfRight = locationOfRight != null && mCurrentLocation != null ? locationOfRight.distanceTo(mCurrentLocation) : -1;
                                if (distanceOfRight == -1) {
                                    distanceOfRight = Double.MAX_VALUE;
                                }

                                if (distanceOfLeft == distanceOfRight) {
                                    return 0;
                                }
                                return distanceOfLeft > distanceOfRight ? 1 : -1;
                            }
                        });
                    }
                } catch (Exception err)
                {
                    LogEx.e("DownloadCustomerActivity", err);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after the sort, so the adapter sees the reordered list.
                getAdapter().refresh();
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        // Registers for image-download broadcasts and re-sorts on every resume, including the
        // first one after onCreate. A preloaded list with no fix yet has every distance at
        // MAX_VALUE, so only the status ordering applies.
        if (isDownOnline)
            LocalBroadcastUtils.registerReceiver(mSyncDownBroadCast, new IntentFilter("down_image_cast"));
        synchronized (mAdapterList) {
            onReceivedValidLocationAndSort();
        }
        super.onResume();
    }

    /**
     * Null or empty input leaves the list empty. The browsed flag is reset so that adding requires
     * scrolling through the new list again.
     */
    protected void replaceAllAdapterList(@Nullable List<CustomerEntity> newCustomerList) {
        synchronized (mAdapterList) {
            mAdapterList.clear();
            if (newCustomerList != null && newCustomerList.size() > 0)
                mAdapterList.addAll(newCustomerList);
        }
        isScrollListView2Bottom = false;
    }

    public abstract String getTitleName();

    /**
     * onCreate binds the return value to the list view, and each sort calls refresh() on it again.
     * The sorted order reaches the screen only if both calls return the same adapter.
     */
    public abstract BaseAdapterEx3 getAdapter();

    /**
     * Does nothing here, so subclasses override it to act on a tapped customer.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private class SyncDownImageCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mInnerAdapter.refresh();
        }
    }
    /**
     * Results come back through onLocateSuccess or onLocateFailed, because this activity is the
     * listener. GPS is forced, the picker can be cancelled, and the accuracy threshold comes from
     * the GPS config.
     */
    private void showLocationPicker() {
        ValidLocationPicker locationPicker = new ValidLocationPicker(this);
        locationPicker.setLocationPickerListener(this);
        locationPicker.setIsDetailMode(VSfaConfig.getIsGpsDetail());
        locationPicker.setIsForceNeedGps(true);
        locationPicker.setIsEnableCancel(true);
        locationPicker.setTimeOutInSeconds(-1);
        locationPicker.setValidAccuracy(VSfaConfig.getGPSConfig().getBasePrecision());
        locationPicker.show();
    }
    /**
     * Builds the request from the last fix, the current radius, name and customer type, and the
     * template TID. The callback toggles between the list and the empty view, then replaces the
     * list contents and sorts them.
     */
    private void startDownloadAsync() {
        InterfaceDownCustomer.DownloadOptions options = new InterfaceDownCustomer.DownloadOptions();
        options.Latitude = String.valueOf(mLanitude);
        options.Longitude = String.valueOf(mLongitude);
        options.DistanceRange = String.valueOf(getDefaultDistanceRange());
        options.CustomerName = mCustomerName;
        options.CustomerType = mCustomerType;
        options.WorkTemplateID = mMS137_WorkTemplateEntity_TID;

        InterfaceDownCustomer.startDownloadAsync(this, options, new Runnable1<List<CustomerEntity>>() {
            @Override
            public void run(List<CustomerEntity> customerList) {
                if (customerList != null && customerList.size() != 0) {
                    mListView.setVisibility(View.VISIBLE);
                    mScrollView.setVisibility(View.GONE);
                } else {
                    // The swipe layout is made visible again so pull-to-refresh stays reachable
                    // when the result is empty.
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.VISIBLE);
                }
                replaceAllAdapterList(customerList);
                onReceivedValidLocationAndSort();
            }
        });
    }
}
