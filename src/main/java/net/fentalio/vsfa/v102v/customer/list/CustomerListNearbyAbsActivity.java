/*
 * Lists the customers near the user's current position, as an abstract screen that subclasses
 * complete with an adapter, a title and an item click handler. On create it reads the work
 * template and an optional preloaded customer list from the launch arguments, then builds the
 * title bar and the list. In online mode it opens a location picker, and each valid fix starts a
 * download filtered by radius, name, customer category and template ID. Without online mode a fix
 * only re-sorts the list already held. Download results replace mAdapterList, are sorted on a
 * background thread and then refresh the adapter, and every writer of that list locks on it.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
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
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.CustomerDynamicAddActivityOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public abstract class CustomerListNearbyAbsActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener, ValidLocationReceivedListener {
    /**
     * Key of a string intent extra that is passed on as the OtherArgs field of every download
     * request.
     */
    public static final String EXTRA_KEY_STR_ARGS = "OtherArgs";
    protected ListView mListView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Holds the rows shown on screen; the reference never changes, so code can synchronize on it
     * while clearing, filling or sorting it from different threads.
     */
    protected final List<CustomerEntity> mAdapterList = new ArrayList<CustomerEntity>();
    /**
     * Refreshed when the customer image sync broadcast arrives, but only when it is non-null.
     */
    protected BaseAdapterEx3<?> mInnerAdapter;
    
    protected String mCustomerName;
    protected String mCustormerCategoryKey;
    /**
     * Null until getDefaultDistanceRange caches a value or the search settings screen returns a
     * radius; once set it takes priority over the template configuration.
     */
    protected Integer mDistanceRange;
    
    @Nullable
    protected MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;
    @Nullable
    protected String mMS137_WorkTemplateEntity_TID;
    /**
     * Coordinates of the last valid fix, sent with every download; they stay 0 until
     * onLocateSuccess first runs.
     */
    protected double mLongitude;
    protected double mLanitude;
    protected LocationEx mCurrentLocation;
    /**
     * Set to false when the arguments ask for the preloaded list; it then skips the picker at
     * create, and a later fix only sorts instead of downloading.
     */
    protected boolean isDownOnline = true; 
    public static final String READ_FROM_SHARE = "是否从下载文件中读取客户列表";
    //是否已经滑动到最低端
    protected boolean isScrollListView2Bottom = false;
    //是否已经刷新了列表
    private boolean mIsHadRefreshList;

    /**取应用户选择的默认搜索半径配置*/
    protected int getDefaultDistanceRange(){
        // Only the template path caches its result; with no template or no config the lessee
        // default is returned fresh on each call. With DefaultSearchRadius "500", obj2int gives
        // 500, which falls back to the lessee default if the text can't be parsed, and the
        // user-selected radius derived from it is cached.
        if (mDistanceRange != null) {
            return mDistanceRange;
        }
        MS137_WorkTemplateEntity workTemplateEntity = mMS137_WorkTemplateEntity;
        if (workTemplateEntity == null) {
            return CM01_LesseeCM.getDefaultSearchRadius();
        }
        final MS137_WorkTemplateEntity.ConfigObject configObject = workTemplateEntity.getConfigObjectAsObject();
        if (configObject == null) {
            return CM01_LesseeCM.getDefaultSearchRadius();
        }
        mDistanceRange = TextUtils.isEmptyOrOnlyWhiteSpace(configObject.DefaultSearchRadius)
                ? CM01_LesseeCM.getDefaultSearchRadius()
                : VSfaConfig.getUserSelectedSearchRadius(Utils.obj2int(configObject.DefaultSearchRadius, CM01_LesseeCM.getDefaultSearchRadius()));
        return mDistanceRange;
    }

    /**
     * Returns null when no template TID is known, so callers must handle a missing work step
     * state.
     */
    protected WorkStepState getLastWorkStepState() {
        if (TextUtils.isEmpty(mMS137_WorkTemplateEntity_TID)) {
            return null;
        }
        return new WorkStepState(mMS137_WorkTemplateEntity_TID);
    }

    @Nullable
    public MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        return mMS137_WorkTemplateEntity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run first, because it sets isDownOnline and may fill the list that
        // initView binds and that the picker decision depends on.
        initData();
        initView();
        if(isDownOnline) {
            showLocationPicker();
        }
    }

    /**获取合法的当前位置*/
    @Override
    public void onLocateSuccess(LocationEx currentLocation) {
        // The fix is stored before branching, so that the download request and the distance sort
        // both read the same position.
        mLongitude = currentLocation.getLongitude();
        mLanitude = currentLocation.getLatitude();
        mCurrentLocation = currentLocation;
        if(isDownOnline) {
            startDownloadAsync();
        }else{
            onReceivedValidLocationAndSort();
        }
    }

    @Override
    public void onLocateFailed(LocationEx currentLocation) {
        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1177));
    }

    /**读取输入的筛选条件和控件的配置*/
    protected void initData() {
        // The template comes from a JSON bundle argument; only when it parses are its TID and
        // customer category key copied for later download requests.
        mMS137_WorkTemplateEntity = JsonUtils.fromJson(BundleHelper.getArgs(this).getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        if (mMS137_WorkTemplateEntity != null) {
            mMS137_WorkTemplateEntity_TID = mMS137_WorkTemplateEntity.getTID();
            mCustormerCategoryKey = mMS137_WorkTemplateEntity.getCustormerCategoryKey();
        }
        if(BundleHelper.getArgs(this).getBoolean(READ_FROM_SHARE, false)){
            // The preloaded customers are added straight into the shared list; they are sorted by
            // onResumeNow and again after each later fix.
            mAdapterList.addAll(InterfaceDownCustomer.readCustomerListFromShare(this));
            isDownOnline = false;
        }
    }

    /**初始化视图组件和配置*/
    protected void initView() {
        setContentView(initView_getLayoutResId());
        initView_TitleBar();
        initView_ListView();
    }
    
    protected int initView_getLayoutResId() {
        return R.layout.work_by_download;
    }
    
    protected void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerListNearbyAbsActivity.this.onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(getTitleName());

        // Without add permission the add button is hidden and the search button's right margin is
        // zeroed, so that it takes the freed edge position.
        if (MenuPermissionConfig.isCurrentRoleHadCustomerAddPermission()) {
            getImageButton(R.id.imgBtnAdd).setVisibility(View.VISIBLE);
            getImageButton(R.id.imgBtnAdd).setImageResource(R.drawable.ic_add_customer);
            getImageButton(R.id.imgBtnAdd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adding is ignored until the first sort has finished, needs a network, and
                    // when rows exist the user must have scrolled to the last row. The current
                    // radius is passed on, along with a callback that finishes this screen.
                    if (!mIsHadRefreshList) {
                        return;
                    }
                    if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1440));
                        return;
                    }
                    if (mAdapterList.size() > 0 && !isScrollListView2Bottom) {
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1540));
                        return;
                    }
                    CustomerDynamicAddActivityOpenHelper.start(mContext, getDefaultDistanceRange(), () -> finish());
                }
            });
            // The map button appears only in map-first mode for other-system customers, and only
            // if the layout contains it; its label is also passed to the map screen.
            if(OtherSysCustomersManager.isEnableSearchOtherSysCustomersMapFirstMode() && getTextView(R.id.imgBtnMap) != null) {
                getTextView(R.id.imgBtnMap).setText(VSfaI18N.getResText("AppStrOtherSysCusFinderName",getTextView(R.id.imgBtnMap)));
                getTextView(R.id.imgBtnMap).setVisibility(View.VISIBLE);
                getTextView(R.id.imgBtnMap).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    protected void onClickEx(View v) {
                        OtherSysCustomersManager.showMapFirst(mContext, getDefaultDistanceRange(), getTextView(R.id.imgBtnMap).getText().toString());
                    }
                });
            }
        } else {
            getImageButton(R.id.imgBtnAdd).setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) getImageButton(R.id.imgBtnSearch).getLayoutParams();
            lParams.setMargins(lParams.leftMargin, lParams.topMargin, 0, lParams.bottomMargin);
            getImageButton(R.id.imgBtnSearch).setLayoutParams(lParams);
        }
        getImageButton(R.id.imgBtnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen gets this screen's extras plus the current radius and name.
                Intent intent = new Intent(mContext, CustomerListNearbySearchSettingActivity.class);
                intent.putExtras(CustomerListNearbyAbsActivity.this.getIntent());
                intent.putExtra("选择的半径", getDefaultDistanceRange());
                intent.putExtra("搜索的名称", mCustomerName);
                CustomerListNearbyAbsActivity.this.startActivityForResult(intent, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // On success the returned name and radius, which defaults to the lessee
                        // radius if absent, are stored and a download runs at the last stored
                        // coordinates without a new fix.
                        if (resultCode != Activity.RESULT_OK)
                            return;
                        mCustomerName = data.getStringExtra("搜索的名称");
                        mDistanceRange = data.getIntExtra("选择的半径", CM01_LesseeCM.getDefaultSearchRadius());
                        startDownloadAsync();
                    }
                });
            }
        });
    }
    protected void initView_ListView() {
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once; a pull only requests a new fix, and only when a
                // network is available, and that fix then triggers the download or the sort.
                mSwipeRefreshLayout.setRefreshing(false);
                if(!NetUtils.checkNetworkIsAvailable(mContext)){
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                showLocationPicker();
            }
        });

        mListView = findViewById(R.id.listView);
        mListView.setAdapter(getAdapter());
        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(findViewById(android.R.id.empty));
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Turns true the first time the last row is visible and stays true until the list is
                // replaced. An empty list (total 0) never counts as scrolled.
                if (totalItemCount != 0 && !isScrollListView2Bottom && firstVisibleItem + visibleItemCount == totalItemCount) {
                    isScrollListView2Bottom = true;
                }
                // Passes every scroll event to the helper that coordinates the list with the swipe
                // refresh layout.
                WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(mSwipeRefreshLayout, view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }
    /**
     * Called while the list is set up and again after each sort to refresh the rows.
     */
    @NonNull
    public abstract BaseAdapterEx3<?> getAdapter();
    public abstract String getTitleName();
    @Override
    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);

    /**定位成功后，按拜访状态和距离对客户列表排序并刷新*/
    protected void onReceivedValidLocationAndSort() {
        // Sorting runs off the main thread; any exception is logged and swallowed, and
        // onPostExecute still marks the list as refreshed and refreshes the adapter.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try{
                    synchronized (CustomerListNearbyAbsActivity.this.mAdapterList) {
                        for(CustomerEntity customerEntity : CustomerListNearbyAbsActivity.this.mAdapterList){
                            // Every entity gets the current fix before sorting, even when that fix
                            // is still null.
                            customerEntity.setCurrentLocation(mCurrentLocation);
                        }
                        Collections.sort(CustomerListNearbyAbsActivity.this.mAdapterList, new Comparator<CustomerEntity>() {
                            @Override
                            public int compare(CustomerEntity lhs, CustomerEntity rhs) {
                                // Customers with visit status 1 come first, status 3 last, and all
                                // others in between by ascending distance. Example: A is status 2
                                // at 300 m, B is status 2 without coordinates, and C is status 1
                                // at 900 m; the order is C, A, B.
                                if(lhs.getVisitStatusCode() == 1 && rhs.getVisitStatusCode() != 1)
                                    return -1;
                                if(rhs.getVisitStatusCode() == 1 && lhs.getVisitStatusCode() != 1)
                                    return 1;
                                if(lhs.getVisitStatusCode() == 3 && rhs.getVisitStatusCode() != 3)
                                    return rhs.getVisitStatusCode() == 3 ? 0 : 1;
                                if(rhs.getVisitStatusCode() == 3 && lhs.getVisitStatusCode() != 3)
                                    return -1;

                                LocationEx lhsLocation = LocationUtils.newLocation(lhs.getLNG(), lhs.getLAT());
                                // A distance of -1 marks a customer with no usable coordinates or
                                // a missing current fix.
                                double lhsDistance = lhsLocation == null || mCurrentLocation == null ? -1 : lhsLocation.distanceTo(mCurrentLocation);

                                LocationEx lhsLocation2 = LocationUtils.newLocation(rhs.getLNG(), rhs.getLAT());
                                double lhsDistance2 = lhsLocation2 == null || mCurrentLocation == null ? -1 : lhsLocation2.distanceTo(mCurrentLocation);
                                
                                // Unknown distances (-1) are compared as Double.MAX_VALUE, so they
                                // go after located customers; two equal distances return 0, so
                                // both keep their relative order under the stable
                                // Collections.sort.
                                return lhsDistance == lhsDistance2 ? 0 : (lhsDistance == -1 ? Double.MAX_VALUE : lhsDistance) > (lhsDistance2 == -1 ? Double.MAX_VALUE : lhsDistance2) ? 1 : -1;
                            }
                        });
                    }
                }catch (Exception ex){
                    LogEx.e("DownloadCustomerActivity", ex);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                // Enables the add button's guard once the first sort has completed.
                mIsHadRefreshList = true;
                getAdapter().refresh();
            }
        }.execute();
    }

    @Override
    protected void onResumeNow() {
        // The image sync receiver registered here is removed in onPause, so it only refreshes rows
        // while the screen is in front.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mInnerAdapter != null) {
                    mInnerAdapter.refresh();
                }
            }
        });
        synchronized(mAdapterList) {
            // Each resume re-sorts with the last fix; before any fix, all distances are -1 and
            // only visit status decides the order.
            onReceivedValidLocationAndSort();
        }
    }

    @Override
    protected void onPause() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    protected boolean isCheXiaoMode() {
        return mMS137_WorkTemplateEntity != null && mMS137_WorkTemplateEntity.IsCheXiaoMode();
    }

    /**
     * A null or empty argument just empties the list. The scroll flag is reset, so the add button
     * again requires a scroll to the new last row.
     */
    protected void replaceAllAdapterList(@Nullable List<CustomerEntity> customerEntities) {
        synchronized (mAdapterList) {
            mAdapterList.clear();
            if (customerEntities != null && customerEntities.size() > 0) {
                mAdapterList.addAll(customerEntities);
            }
        }
        isScrollListView2Bottom = false;
    }

    /**显示位置选择界面*/
    protected void showLocationPicker() {
        // The picker forces GPS, allows cancelling and waits without a time limit for a fix within
        // the configured base precision, then reports back through onLocateSuccess or
        // onLocateFailed.
        ValidLocationPicker locationPicker = new ValidLocationPicker(this);
        locationPicker.setLocationPickerListener(this);
        locationPicker.setIsDetailMode(VSfaConfig.getIsGpsDetail());
        locationPicker.setIsForceNeedGps(true);
        locationPicker.setIsEnableCancel(true);
        locationPicker.setTimeOutInSeconds(-1);
        locationPicker.setValidAccuracy(VSfaConfig.getGPSConfig().getBasePrecision());
        locationPicker.show();
    }

    /**发起客户下载*/
    protected void startDownloadAsync() {
        final InterfaceDownCustomer.DownloadOptions downloadOptions = new InterfaceDownCustomer.DownloadOptions();
        downloadOptions.From = "CustomerListNearby";
        downloadOptions.OtherArgs = getIntent().getStringExtra(EXTRA_KEY_STR_ARGS);
        downloadOptions.Latitude = TextUtils.valueOfNoNull(mLanitude);
        downloadOptions.Longitude = TextUtils.valueOfNoNull(mLongitude);
        downloadOptions.DistanceRange = TextUtils.valueOfNoNull(getDefaultDistanceRange());
        downloadOptions.CustomerName = TextUtils.valueOfNoNull(mCustomerName);
        // A blank category key falls back to "02" in the request.
        downloadOptions.CustomerType = TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(mCustormerCategoryKey, "02");
        downloadOptions.WorkTemplateID = TextUtils.valueOfNoNull(mMS137_WorkTemplateEntity_TID);
        // The callback updates the views, then replaces the list, starts the background sort and
        // shows the other-system notice, whether or not any customers came back.
        InterfaceDownCustomer.startDownloadAsync(this, downloadOptions, isCheXiaoMode(), new Runnable1<List<CustomerEntity>>() {
            @Override
            public void run(List<CustomerEntity> customerEntities) {
                // Null or empty results hide the list and the tips line and show the empty view.
                if (customerEntities == null || customerEntities.size() == 0) {
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                    if (getView(R.id.txvTips) != null) {
                        getView(R.id.txvTips).setVisibility(View.GONE);
                    }
                    getView(android.R.id.empty).setVisibility(View.VISIBLE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    // The count tip is shown only when the add button is visible and the layout
                    // has a tips view. Example: with 12 customers, "%d" in the tip text becomes
                    // "12".
                    if (getView(R.id.imgBtnAdd).getVisibility() == View.VISIBLE && getView(R.id.txvTips) != null) {
                        getTextView(R.id.txvTips).setVisibility(View.VISIBLE);
                        getTextView(R.id.txvTips).setText(TextUtils
                                .valueOfNoNull(VSfaI18N.getResText("AppStrNearbyCusListTips",
                                        TextUtils.getString(R.string.s1166))).replace("%d", customerEntities.size() + ""));
                    }
                    getView(android.R.id.empty).setVisibility(View.GONE);
                }
                replaceAllAdapterList(customerEntities);
                onReceivedValidLocationAndSort();
                OtherSysCustomersManager.showNotice(mContext);
            }
        });
    }
}
