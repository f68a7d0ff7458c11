/*
 * Lists customers near the device, downloaded from the server, lets the user narrow them by text
 * or a filter dialog, and passes clicks to a listener. The first page selection, a pull-to-refresh
 * or a changed search setting opens the location picker. A fix stores the coordinates and, while
 * isDownloadOnline is set, starts a download whose callback refills mAdapterList. That list is
 * sorted by distance on a background copy, and the empty view is updated. mAdapterList is shared
 * with the adapter and is only changed in place, each change followed by a refresh or refilter.
 * initData reads getArguments() without a null check, so arguments must be set before the view is
 * created.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.Runnable2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapActivity;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapCallBack;
import net.fentalio.vsfa.v134v.bu.BUManager;

public class CustomerListOnlineFragment extends VSfaBaseFragment
        implements AdapterView.OnItemClickListener, ValidLocationReceivedListener
{
    /**
     * Arguments key for the mode flag, which is forwarded to
     * InterfaceDownCustomer.startDownloadAsync with every download.
     */
    public static final String EXTRA_KEY_BOL_IS_CHE_XIAO_MODE = "IsCheXiaoMode";
    public            String       mWorkTemplateID;//目前不知道有啥用
    public            ListView                           mListView;
    public            ScrollView                         mEmptyView;
    public            EditText                           edtSearch;
    public            CustomerListBaseAdapter             mInnerAdapter;
    public            SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Handed to the adapter's constructor, so both work on one list; it is only cleared and
     * refilled, never reassigned, so the adapter's reference stays valid.
     */
    public final      List<CustomerEntity>               mAdapterList = new ArrayList<>();

    /**
     * Called with the adapter and customer from both list clicks and map clicks; while null,
     * clicks do nothing.
     */
    public Runnable2<BaseAdapterEx<?>, CustomerEntity> mOnCustomerClickListener;

    public double mLongitude;//请求服务器时的经度
    public double mLatitude;//请求服务器时的纬度

    public String mCustomerType;//请求服务器时的客户类型
    public TextView txvNoCustomerTip;
    public String mCustomerName;//请求服务器时的搜索名称
    /**
     * Null until getDefaultDistanceRange or the settings result fills it; the same value then sets
     * the picker's accuracy, the tip text and the download radius.
     */
    public Integer mDistanceRange;//请求服务器时的距离范围

    public boolean mIsCheXiaoMode;
    /**
     * Decides what a location fix triggers: a new download when true, only a re-sort of the
     * current list when false.
     */
    public boolean isDownloadOnline = true;
    public boolean isHadShowed = false;//是否已经显示过,用于切换标签时自动加载用

    public String mDebugInfo_LastDownloadOptionsJson;//用于调试查看请求时的情况
    /**
     * Reference point read by the distance comparator when it runs; while null, every customer
     * sorts as having no distance.
     */
    public LocationEx mCurrentLocation;//用于每次定位成功后按距离重新排序

    @Override
    public View onCreateViewEx(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.work_type_04_on_line_visit, container, false);
        // initData dereferences getArguments() directly, so a fragment created without arguments
        // fails here.
        initData();
        initView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in initView, so image-download broadcasts stop refreshing
        // the adapter once the fragment is gone.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    private void initData()
    {
        // An absent key is converted from an empty string rather than null.
        mCustomerType = MS137_WorkTemplateEntity.convertPopRange2CustormerCategoryKey(getArguments().getString("\u8c03\u7528\u6b64\u7c7b\u8981\u6c42\u663e\u793a\u5217\u8868\u7684\u7c7b\u578bKEY", ""));
        mIsCheXiaoMode = getArguments().getBoolean(EXTRA_KEY_BOL_IS_CHE_XIAO_MODE, false);
    }

    private void initView(View view) {
        edtSearch = view.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable editable) {
                //开启搜索客户
                mInnerAdapter.filter(new CustomerListSearchOptionsV2(editable.toString()));
            }
        });
        edtSearch.setHint(R.string.label_customer_name_number);

        //onLine设置按钮
        ImageButton btnNearbySetting = view.findViewById(R.id.imgBtnTwo);
        btnNearbySetting.setImageResource(R.drawable.ic_download_dark);
        btnNearbySetting.setVisibility(View.VISIBLE);
        btnNearbySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CustomerListNearbySearchSettingActivity.class);
                // Sends the current radius and name so the settings screen opens with them;
                // getDefaultDistanceRange also stores the default radius on first use.
                intent.putExtra("选择的半径",getDefaultDistanceRange());
                intent.putExtra("搜索的名称", mCustomerName);
                intent.putExtras(getArguments());
                CustomerListOnlineFragment.this.startActivityForResult(intent,new AvoidOnActivityResultListener(){
                    @Override
                    public void onActivityResult(int requestCode, Intent data) {
                        if(requestCode!= Activity.RESULT_OK){
                            return;
                        }
                        // Makes the fix requested below start a download rather than only re-sort.
                        isDownloadOnline = true;
                        mCustomerName = data.getStringExtra("搜索的名称");
                        // Falls back to the lessee's default radius when the settings screen
                        // returns no radius.
                        mDistanceRange = data.getIntExtra("选择的半径", CM01_LesseeCM.getDefaultSearchRadius());
                        // Redraws the empty-list tip with the new radius before the new download
                        // runs.
                        txvNoCustomerTip.setText(String.format(TextUtils.getString(R.string.z1167),getDefaultDistanceRange()));
                        // The resulting fix reaches onLocateSuccess, which downloads with the new
                        // name and radius.
                        showLocationPicker();
                    }
                });
            }
        });

        //百度地图按钮
        ImageButton btnMap = view.findViewById(R.id.imgBtnOne);
        btnMap.setImageResource(R.drawable.ic_baidumap_dark);
        btnMap.setVisibility(View.VISIBLE);
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map receives the adapter's current items and pulls them again through
                // onCustomerListNeedRefresh, so it sees whatever the adapter holds at that moment.
                CustomerMapActivity.start(getContext(),mInnerAdapter.getItems(), new CustomerMapCallBack() {
                    @Override
                    public void onCustomerClick(CustomerEntity customer) {
                        if (mOnCustomerClickListener!=null){
                            mOnCustomerClickListener.run(mInnerAdapter,customer);
                        }
                    }

                    @Override
                    public List<CustomerEntity> onCustomerListNeedRefresh() {
                        return  mInnerAdapter.getItems();
                    }
                });
            }
        });

        ImageButton btnFilter = view.findViewById(R.id.imgBtnThree);
        btnFilter.setImageResource(R.drawable.ic_filtrate_dark);
        btnFilter.setVisibility(View.VISIBLE);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            // Created on the first click and kept by this listener, so later clicks reopen the
            // same dialog instead of building a new one.
            public CustomerListSearchDialogV2 mCustomerListSearchOptionDialog;

            @Override
            public void onClick(View v) {
                if (mCustomerListSearchOptionDialog == null) {
                    mCustomerListSearchOptionDialog = new CustomerListSearchDialogV2_SelectOnly(getContext(), new CustomerListSearchDialogV2.InterfaceForDialog() {
                        @Override
                        public void onSure(CustomerListSearchOptionsV2 options) {
                            if (mInnerAdapter != null) {
                                mInnerAdapter.filter(options);
                            }
                        }
                    });
                }
                // The dialog is only shown once the adapter exists; otherwise the click does
                // nothing.
                if (mInnerAdapter != null) {
                    mCustomerListSearchOptionDialog.show(mInnerAdapter.getOriginaItems());
                }
            }
        });

        txvNoCustomerTip = view.findViewById(R.id.txvNoCustomerTip);
        // The radius is formatted into the z1167 text; the settings result handler repeats this
        // after the radius changes.
        txvNoCustomerTip.setText(String.format(TextUtils.getString(R.string.z1167),getDefaultDistanceRange()));

        mEmptyView = view.findViewById(R.id.sclEmp);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared straight away in every case; without a network nothing
                // more happens, otherwise a new fix leads to a download.
                mSwipeRefreshLayout.setRefreshing(false);
                if(!NetUtils.checkNetworkIsAvailable(getActivity())){
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                showLocationPicker();
            }
        });

        mListView = view.findViewById(R.id.listView);
        mListView.setAdapter(mInnerAdapter = new CustomerListSelectOnlyAdapter(getContext(), false, mAdapterList));

        mListView.setOnItemClickListener(this);
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(mListView, mSwipeRefreshLayout);

        mInnerAdapter.setFilterListener(new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                // Filtering can finish after the fragment is detached, so a null activity skips
                // the count update; the cast requires the host to be a
                // CustomerListOnlineOfflineSelectModeBaseActivity.
                if(getActivity()!=null)
                    ((CustomerListOnlineOfflineSelectModeBaseActivity)getActivity()).changeTitleBarCount( 0,count);
            }
        });


        // When the view is rebuilt while mAdapterList still holds customers, the list is shown at
        // once instead of the empty view.
        if (!mAdapterList.isEmpty()) {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }

        // Each image-download broadcast redraws the rows so newly fetched images appear.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mInnerAdapter.refresh();
            }
        });
    }

    private Comparator<CustomerEntity> createDefaultDistanceComparator() {
        return new Comparator<CustomerEntity>()
        {
            @Override
            public int compare(CustomerEntity o1, CustomerEntity o2)
            {
                //升序排列，无坐标的排在最后
                double distance1 = -1 ;
                LocationEx location = LocationUtils.newLocation(o1.getLNG(), o1.getLAT()) ;
                if(location!=null &&  mCurrentLocation != null)
                    distance1 = location.distanceTo(mCurrentLocation);
                double distance2 = -1 ;
                location = LocationUtils.newLocation(o2.getLNG(), o2.getLAT()) ;
                if(location!=null &&  mCurrentLocation != null)
                    distance2 = location.distanceTo(mCurrentLocation);

                // Equality is tested before the -1 marks are replaced, so two customers that both
                // lack a distance compare as 0 and keep their relative order.
                if (distance1 == distance2){
                    return 0;
                }else{
                    // Example: o1 lacks coordinates (-1) and o2 is 200 away; distance1 becomes
                    // Double.MAX_VALUE, 1 is returned, and o1 sorts after o2.
                    if (distance1==-1) distance1 = Double.MAX_VALUE;
                    if (distance2==-1) distance2 = Double.MAX_VALUE;
                    if (distance1 > distance2) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
        };
    }

    private void refreshEmptyViewState() {
        if (mAdapterList.size() == 0) {
            // The refresh layout stays visible when the list is empty, so the user can still pull
            // to refresh from the empty view.
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Reads the item from the view's adapter rather than mAdapterList, so the position matches
        // the filtered rows on screen.
        CustomerEntity customer = (CustomerEntity) parent.getAdapter().getItem(position);

        if (mOnCustomerClickListener != null)
            mOnCustomerClickListener.run((BaseAdapterEx<?>)parent.getAdapter(), customer);
    }

    @Override
    public void onLocateFailed(LocationEx badLocation) {
        // A failed fix starts no download; the list keeps its contents.
        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1242));
    }

    @Override
    public void onLocateSuccess(LocationEx location) {
        mLongitude = location.getLongitude();
        mLatitude = location.getLatitude();
        // Coordinates are stored before the download, because startDownloadAsync and the sort read
        // mLatitude and mLongitude.
        mCurrentLocation = location;
        if(isDownloadOnline){
            startDownloadAsync();
        }else{
         onReceivedValidLocationAndSort();//主要用于根据位置重新排序一次
        }
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Only the first selection opens the picker; later tab switches leave the list as it is.
        if(!isHadShowed){//只有第一次切换到此页面才会弹出定位框,并自动加载用
            isHadShowed = true;
            if(isDownloadOnline){
                showLocationPicker();
            }
        }
    }

    public void onReceivedValidLocationAndSort(){
        // The sort works on a copy, so the background thread never reorders the list the adapter
        // reads on the UI thread.
        final List<CustomerEntity> snapshot = new ArrayList<>(mAdapterList);
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            public Void doInBackground(Void... params) {
                try {
                    // Locking on Collections.class makes overlapping sort tasks run one at a time,
                    // as far as they all lock that same object.
                    synchronized (Collections.class)
                    {
                        for (CustomerEntity customerEntity : snapshot) {
                            customerEntity.setCurrentLocation(LocationUtils.newLocation(mLongitude, mLatitude));
                        }
                        // Lists of 0 or 1 customer need no ordering, so the comparator is not
                        // built for them.
                        if (snapshot.size() > 1) {
                            Comparator<CustomerEntity> comparator = createDefaultDistanceComparator();
                            Collections.sort(snapshot, comparator);
                        }
                    }
                }catch (Exception e){
                    // The log carries the list size, the login's domain and account IDs and the
                    // last download options, so a failed sort can be matched to its request.
                    LogEx.e("DownloadCustomerActivity","size=",snapshot.size(),"DID=", VSfaConfig.getLastLoginEntity().getDomainID()
                            , "AID=" ,VSfaConfig.getLastLoginEntity().getAccountID(), "Options=",mDebugInfo_LastDownloadOptionsJson,e);
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                // The sorted copy replaces the list only if it still holds the same customers.
                // Example: a 10-customer snapshot finishes after a new download left 8, so the
                // sizes differ and the stale order is dropped.
                if (snapshot.size() == mAdapterList.size() && mAdapterList.containsAll(snapshot)) {
                    mAdapterList.clear();
                    mAdapterList.addAll(snapshot);
                }
                // Runs even when the swap is skipped, so the filtered view always reflects the
                // list's current order.
                mInnerAdapter.refilter();
            }

        }.execute();
    }

    public void setOnCustomerClickListener(Runnable2<BaseAdapterEx<?>, CustomerEntity> onCustomerClickListener) {
        mOnCustomerClickListener = onCustomerClickListener;
    }

    private void showLocationPicker() {
        ValidLocationPicker picker = new ValidLocationPicker(getContext());
        picker.setLocationPickerListener(this);
        picker.setIsNeedAddress(true);
        picker.setIsDetailMode(VSfaConfig.getIsGpsDetail());
        picker.setIsEnableCancel(false);
        // A fix must arrive within 10 seconds, and cancelling is disabled, so the user cannot
        // dismiss the picker.
        picker.setTimeOutInSeconds(10);
        // The search radius doubles as the accuracy a fix must meet.
        picker.setValidAccuracy(getDefaultDistanceRange());
        picker.show();
    }

    private Integer getDefaultDistanceRange() {
        // The first call stores the lessee default, so every later read, including the settings
        // screen, sees the same value until a setting changes it.
        return mDistanceRange != null ? mDistanceRange : (mDistanceRange = CM01_LesseeCM.getDefaultSearchRadius());
    }

    private void startDownloadAsync() {
        InterfaceDownCustomer.DownloadOptions options = new InterfaceDownCustomer.DownloadOptions();
        options.From = "CustomerListNearby";
        // Every option is sent as a string built with valueOfNoNull.
        options.Latitude = TextUtils.valueOfNoNull(mLatitude);
        options.Longitude = TextUtils.valueOfNoNull(mLongitude);
        options.DistanceRange = TextUtils.valueOfNoNull(getDefaultDistanceRange());
        options.CustomerName = TextUtils.valueOfNoNull(mCustomerName);
        options.CustomerType = TextUtils.valueOfNoNull(mCustomerType);
        options.WorkTemplateID = TextUtils.valueOfNoNull(mWorkTemplateID);
        //附加的参数
        options.OtherArgs = getArguments() == null?null : getArguments().getString("OtherArgs");
        // Kept only for the error log written when a sort fails.
        mDebugInfo_LastDownloadOptionsJson = JsonUtils.toJson(options);
        InterfaceDownCustomer.startDownloadAsync(getContext() ,options, mIsCheXiaoMode, new Runnable1<List<CustomerEntity>>()
        {
            @Override
            public void run(List<CustomerEntity> newCustomers)
            {
                // The download may finish after the fragment is detached; returning early leaves
                // the list and views untouched.
                if (getActivity() == null) {
                    return;
                }
                mAdapterList.clear();
                // A null or empty result leaves the list cleared, so the empty view is shown
                // below.
                if (newCustomers != null && newCustomers.size() > 0) {
                    mAdapterList.addAll(newCustomers);
                }
                LogEx.i(this.getClass().getSimpleName(), "startDownloadAsync=", mAdapterList.size());
                // The sort runs in the background, so the list is first shown in server order and
                // reordered when that sort finishes.
                onReceivedValidLocationAndSort();
                refreshEmptyViewState();
                ((CustomerListOnlineOfflineSelectModeBaseActivity)getActivity()).changeTitleBarCount(0,newCustomers==null?0:newCustomers.size());
                if (BUManager.isEnableSearchAndShowBuTag()) {
                    // When BU tags are enabled, they are fetched for the current list and the
                    // adapter is refreshed once they arrive.
                    BUManager.requestCustomerIdAndBuTagListMap(requireContext(), mAdapterList, () -> mInnerAdapter.refresh());
                }
            }
        });
    }
}
