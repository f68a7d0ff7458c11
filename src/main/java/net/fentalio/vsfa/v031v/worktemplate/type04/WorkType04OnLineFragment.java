/*
 * Shows the customers near the user's current position for one work template, and opens a visit
 * for the customer tapped. A pull-to-refresh, the first page selection or the download settings
 * screen calls showLocationPicker. Its onLocateSuccess callback runs startDownloadAsync, whose
 * result replaces mAdapterList; changeVisitState then merges in the local visit states,
 * onReceivedValidLocationAndSort reorders the list off the main thread, and the adapter refilters.
 * mAdapterList is the one list shared by the adapter, the map screen and every reload, and it is
 * always changed in place. A tapped customer goes through startVisit's pre-checks before
 * WorkStepManagerActivity opens, and an unfinished visit for another customer blocks both new
 * visits and reloads.
 */
package net.fentalio.vsfa.v031v.worktemplate.type04;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.type05.InterfaceDownCustomer4WorkType05;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyAdapter;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbySearchSettingActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchDialogV2;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchOptionsV2;
import net.fentalio.vsfa.v102v.customer.list.CustomerStandaloneServerManager;
import net.fentalio.vsfa.v102v.customer.list.OtherSysCustomersManager;
import net.fentalio.vsfa.v102v.customer.list.OtherSysCustomersWebActivity4MeiTuan;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapActivity;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapCallBack;
import net.fentalio.vsfa.v134v.bu.BUManager;

/**
 * Acts as the list's item click listener and as the location picker's listener, so taps and GPS
 * results come back into this instance. The host activity must be a WorkType04MainVisitActivity,
 * because several callbacks cast it to that type.
 */
public class WorkType04OnLineFragment extends VSfaBaseFragment implements AdapterView.OnItemClickListener, ValidLocationReceivedListener {
    protected EditText edtSearch;
    protected ScrollView mEmptyView;
    protected TextView txvNoCustomerTip;
    protected ListView mListView;
    protected MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;
    protected String mCustomerType;
    protected WorkStepState mWorkStepState;
    /**
     * Search radius cached by getDefaultDistanceRange. It is null until first asked for, and it is
     * later overwritten by the radius returned from the download settings screen.
     */
    protected Integer mDistanceRange;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Coordinates of the last successful fix. They become the center of the next download and the
     * current location stamped on each customer before sorting.
     */
    protected double mLongitude;
    protected double mLatitude;
    protected CustomerListNearbyAdapter mInnerAdapter;
    /**
     * Backing list handed to the adapter when the adapter is created. It is final and every reload
     * clears and refills it, so the adapter keeps reading the same list object.
     */
    protected final List<CustomerEntity> mAdapterList = new ArrayList<>();
    /**
     * Set on the first onPageSelected, so the automatic location fix and download happen only once
     * per fragment instance.
     */
    protected boolean isHadShowed = false;
    protected LocationEx mCurrentLocation;
    /**
     * Chooses what a successful fix does in onLocateSuccess: when true it downloads a new list,
     * otherwise it only re-sorts the current one.
     */
    protected boolean isDownloadOnline = true;
    /**
     * True while a lookup by customer ID is in flight, so the first page selection does not start
     * a location-based download that would replace that result.
     */
    private boolean isHadStartedDownloadByCustomerIdAsync = false;
    protected String mMS137_WorkTemplateEntity_TID;
    /**
     * Name filter chosen on the download settings screen and sent with the next download; it stays
     * null until that screen returns OK.
     */
    protected String mCustomerName;


    /**
     * Returns the cached radius, or works it out once. With no template, no config object or a
     * blank DefaultSearchRadius it uses the lessee default; otherwise the config text is parsed,
     * falling back to the lessee default if it does not parse, and passed through
     * VSfaConfig.getUserSelectedSearchRadius. For example, config "500" parses to 500 and whatever
     * getUserSelectedSearchRadius(500) returns is cached. Every path assigns mDistanceRange, so
     * later calls skip the config.
     */
    private Integer getDefaultDistanceRange() {
        if (mDistanceRange != null) {
            return mDistanceRange;
        }
        if (mMS137_WorkTemplateEntity == null) {
            return mDistanceRange = CM01_LesseeCM.getDefaultSearchRadius();
        }
        MS137_WorkTemplateEntity.ConfigObject configObject = mMS137_WorkTemplateEntity.getConfigObjectAsObject();
        if (configObject == null) {
            return mDistanceRange = CM01_LesseeCM.getDefaultSearchRadius();
        }
        return mDistanceRange = TextUtils.isEmptyOrOnlyWhiteSpace(configObject.DefaultSearchRadius) ? CM01_LesseeCM.getDefaultSearchRadius() : VSfaConfig.getUserSelectedSearchRadius(Utils.obj2int(configObject.DefaultSearchRadius, CM01_LesseeCM.getDefaultSearchRadius()));
    }


    /**
     * Lazily creates and caches the step state for the current template. It returns null when the
     * template has no TID, so callers null-check before asking about an unfinished visit.
     */
    private WorkStepState getLastWorkStepState() {
        if (TextUtils.isEmpty(mMS137_WorkTemplateEntity_TID)) {
            return null;
        }
        if (mWorkStepState == null) {
            mWorkStepState = new WorkStepState(mMS137_WorkTemplateEntity_TID);
        }
        return mWorkStepState;
    }

    /**
     * Needs a non-null argument bundle. A template string that does not parse leaves
     * mMS137_WorkTemplateEntity null and the TID and customer type unset. Must run before
     * initView, which reads the radius from the template.
     */
    private void initData() {
        mMS137_WorkTemplateEntity = JsonUtils.fromJson(getArguments().getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        if (mMS137_WorkTemplateEntity != null) {
            mMS137_WorkTemplateEntity_TID = mMS137_WorkTemplateEntity.getTID();
            mCustomerType = mMS137_WorkTemplateEntity.getCustormerCategoryKey();
        }
    }

    private void initView(View view) {
        edtSearch = (EditText) view.findViewById(R.id.edtSearch);
        // The adapter is only assigned further down in initView; this still works because the
        // watcher fires only on user typing, after the view is built. Each change filters the
        // current list by the typed text.
        edtSearch.addTextChangedListener(new DebounceHelper.TextWatcherEx(){
            @Override
            public void afterTextChangedEx(Editable editable) {
                mInnerAdapter.filter(new CustomerListSearchOptionsV2(editable.toString()));
            }
        });
        edtSearch.setHint(R.string.label_customer_name_number);

        ImageButton imgBtnDownload = (ImageButton) view.findViewById(R.id.imgBtnTwo);
        imgBtnDownload.setImageResource(R.drawable.ic_download_dark);
        imgBtnDownload.setVisibility(View.VISIBLE);
        imgBtnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as pull-to-refresh: while a customer is still recorded as last
                // visited, a warning naming that customer is shown and no settings screen opens.
                if (getLastWorkStepState() != null && !TextUtils.isEmpty(getLastWorkStepState().getLastVisitCustomerID())) {
                    AlertDialogActivity.showOkMessageBox(getActivity(), R.string.title_warning, getString(R.string.info_ExistUnFinishedWorkMsg, getLastWorkStepState().getLastVisitCustomerName()));
                    return;
                }
                // The settings screen receives the current radius, the name and all fragment
                // arguments. Only RESULT_OK applies the returned name and radius, and the fresh
                // fix requested afterwards starts the download through onLocateSuccess.
                Intent intent = new Intent(getContext(), CustomerListNearbySearchSettingActivity.class);
                intent.putExtra("选择的半径", getDefaultDistanceRange());
                intent.putExtra("搜索的名称", mCustomerName);
                intent.putExtras(getArguments());
                startActivityForResult(intent, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode != Activity.RESULT_OK) {
                            return;
                        }
                        // Setting this true makes the coming fix download a new list rather than
                        // only re-sort the current one.
                        isDownloadOnline = true;
                        mCustomerName = data.getStringExtra("搜索的名称");
                        // If the screen returns no radius extra, the lessee default is used.
                        mDistanceRange = data.getIntExtra("选择的半径", CM01_LesseeCM.getDefaultSearchRadius());
                        // The tip text is rebuilt because the radius has just changed.
                        txvNoCustomerTip.setText(String.format(TextUtils.getString(R.string.z1167), getDefaultDistanceRange()));
                        showLocationPicker();
                    }
                });
            }

        });

        ImageButton imgBtnImgMap = (ImageButton) view.findViewById(R.id.imgBtnOne);
        imgBtnImgMap.setImageResource(R.drawable.ic_baidumap_dark);
        imgBtnImgMap.setVisibility(View.VISIBLE);
        imgBtnImgMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map receives the adapter's current, filtered items. Tapping a marker goes
                // through the same startVisit checks as the list. A refresh request re-applies
                // local visit states to mAdapterList, then returns the adapter's items.
                CustomerMapActivity.start(WorkType04OnLineFragment.this.getContext(), mInnerAdapter.getItems(), new CustomerMapCallBack() {
                    @Override
                    public void onCustomerClick(@NonNull CustomerEntity customer) {
                        startVisit(customer);
                    }

                    @Override
                    public List<CustomerEntity> onCustomerListNeedRefresh() {
                        changeVisitState(mAdapterList);
                        return mInnerAdapter.getItems();
                    }
                });
            }
        });

        ImageButton imgBtnThree = (ImageButton) view.findViewById(R.id.imgBtnThree);
        imgBtnThree.setImageResource(R.drawable.ic_filtrate_dark);
        imgBtnThree.setVisibility(View.VISIBLE);
        imgBtnThree.setOnClickListener(new View.OnClickListener() {
            // The dialog is built on the first click and kept in this listener, so later clicks
            // reuse it. It is shown with the adapter's unfiltered items, and its result replaces
            // the adapter's filter.
            private CustomerListSearchDialogV2 mCustomerListSearchOptionDialog;

            @Override
            public void onClick(View view) {
                if (mCustomerListSearchOptionDialog == null) {
                    mCustomerListSearchOptionDialog = new CustomerListSearchDialogV2(WorkType04OnLineFragment.this.getContext(), new CustomerListSearchDialogV2.InterfaceForDialog() {
                        @Override
                        public void onSure(CustomerListSearchOptionsV2 newOptions) {
                            if(mInnerAdapter!=null){
                                mInnerAdapter.filter(newOptions);
                            }
                        }
                    });
                }
                if(mInnerAdapter!=null){
                    mCustomerListSearchOptionDialog.show(mInnerAdapter.getOriginaItems());
                }
            }
        });

        txvNoCustomerTip = (TextView) view.findViewById(R.id.txvNoCustomerTip);
        txvNoCustomerTip.setText(String.format(TextUtils.getString(R.string.z1167), getDefaultDistanceRange()));
        mEmptyView = (ScrollView) view.findViewById(R.id.sclEmp);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The indicator is cleared at once, so the reload runs without the swipe spinner
                // showing.
                mSwipeRefreshLayout.setRefreshing(false);
                //检查网络是否正常
                if (!NetUtils.checkNetworkIsAvailable(getActivity())) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }

                // A reload would replace the list while a visit is unfinished, so it is refused
                // with the same warning as the download button.
                if (getLastWorkStepState() != null && !TextUtils.isEmpty(getLastWorkStepState().getLastVisitCustomerID())) {
                    AlertDialogActivity.showOkMessageBox(getActivity(), R.string.title_warning, getString(R.string.info_ExistUnFinishedWorkMsg, getLastWorkStepState().getLastVisitCustomerName()));
                    return;
                }

                showLocationPicker();
            }
        });
        mListView = (ListView) view.findViewById(R.id.listView);
        // This adapter subclass hides the second status text on every row.
        mInnerAdapter = new CustomerListNearbyAdapter(getContext(), mAdapterList) {
            @Override
            protected void convertView_initStatus2(@NonNull CustomerEntity customer, TextView textView) {
                textView.setVisibility(View.GONE);
            }
        };
        mListView.setAdapter(mInnerAdapter);
        mListView.setOnItemClickListener(this);
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(mListView, mSwipeRefreshLayout);

        // After each filter pass, the visible count is sent to slot 0 of the host activity's title
        // bar. This is skipped once the fragment has no activity.
        mInnerAdapter.setFilterListener(new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if(getActivity() != null){
                    ((WorkType04MainVisitActivity)getActivity()).changeTitleBarCount(0,count);
                }
            }
        });

        // mAdapterList outlives a recreated view, so a list loaded earlier is shown straight away
        // instead of the empty view.
        if (!mAdapterList.isEmpty()) {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
        // Each image-sync broadcast redraws the rows so that newly downloaded customer images
        // appear; the registration is removed in onDestroy.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mInnerAdapter.refresh();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.work_type_04_on_line_visit, container, false);
        // initData comes first because initView needs the template to work out the radius.
        initData();
        initView(v);
        return v;
    }

    @Override
    public void onDestroy() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is taken from the adapter at the clicked position, so it is the filtered row
        // the user actually saw.
        startVisit(((CustomerEntity) parent.getAdapter().getItem(position)));
    }


    @Override
    public void onLocateFailed(LocationEx location) {
        // Shows only a toast; the list and the stored coordinates stay as they were.
        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1242));
    }

    @Override
    public void onLocateSuccess(LocationEx location) {
        mLongitude = location.getLongitude();
        mLatitude = location.getLatitude();
        mCurrentLocation = location;
        // The fix is stored before branching because both the download and the sort read these
        // fields.
        if (isDownloadOnline) {
            startDownloadAsync();
        } else {
            onReceivedValidLocationAndSort();
        }
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Later selections do nothing, so any further reload is manual.
        if (isHadShowed) {
            return;
        }
        isHadShowed = true;
        if (isDownloadOnline) {
            // Skipped while a lookup by customer ID runs, so that result is not replaced by a
            // nearby download.
            if (!isHadStartedDownloadByCustomerIdAsync) {
                showLocationPicker();
            }
        }
    }

    /**
     * Sorts a copy of mAdapterList on a background thread and swaps it in afterwards, so the list
     * the adapter reads is only changed on the main thread.
     */
    protected void onReceivedValidLocationAndSort() {
        final List<CustomerEntity> sortList = new ArrayList<>(mAdapterList);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Holding the lock on the Collections class object makes concurrent runs of
                    // this task stamp and sort one at a time.
                    synchronized (java.util.Collections.class) {
                        for (CustomerEntity customer : sortList) {
                            // Every customer, even a lone one, is stamped with the current
                            // position before the early return below.
                            customer.setCurrentLocation(LocationUtils.newLocation(mLongitude, mLatitude));
                        }
                        // A one-item list needs no sort; an empty list passes through the sort
                        // unchanged.
                        if (sortList.size() == 1) return null;

                        final boolean VisitedTopMost = isZhanShouModeAndNeedVisitedTopMost();
                        java.util.Collections.sort(sortList, new Comparator<CustomerEntity>() {
                            @Override
                            public int compare(CustomerEntity o1, CustomerEntity o2) {
                            /*1) 正在拜访中客户排在最前面
                              2) 已拜访客户按设置置顶或置后
                              3) 其余客户按照【距离当前位置的距离】从最小到最大排列，无距离的排在最后*/
                                if (o1.getVisitStatusCode() == 1 && o2.getVisitStatusCode() != 1) return -1;
                                // Orders by the codes changeVisitState assigns. Code 1 (visiting)
                                // comes first, then code 3 (visited) goes first or last according
                                // to the flag, and the rest are ordered by distance. Two visiting
                                // customers fall through to the distance comparison.
                                if (o2.getVisitStatusCode() == 1 && o1.getVisitStatusCode() != 1) return 1;
                                if (o1.getVisitStatusCode() == 3 && o2.getVisitStatusCode() != 3) return VisitedTopMost ? -1 : 1;
                                if (o2.getVisitStatusCode() == 3 && o1.getVisitStatusCode() != 3) return VisitedTopMost ? 1 : -1;

                                // A distance stays -1 when a customer's coordinates give no
                                // location or when there is no current fix.
                                LocationEx location = LocationUtils.newLocation(o1.getLNG(), o1.getLAT());
                                double distanceO1 = -1;
                                if (location != null && mCurrentLocation != null) {
                                    distanceO1 = location.distanceTo(mCurrentLocation);
                                }
                                location = LocationUtils.newLocation(o2.getLNG(), o2.getLAT());
                                double distanceO2 = -1;
                                if (location != null && mCurrentLocation != null) {
                                    distanceO2 = location.distanceTo(mCurrentLocation);
                                }
                                if (distanceO1 == distanceO2) return 0;
                                // A missing distance counts as infinitely far. For example, 120 m
                                // against -1 compares 120 with Double.MAX_VALUE and returns -1, so
                                // the located customer comes first; two -1 values have already
                                // returned 0 above.
                                double distanceMax1 = distanceO1 == -1 ? Double.MAX_VALUE : distanceO1;
                                double distanceMax2 = distanceO2 == -1 ? Double.MAX_VALUE : distanceO2;
                                return distanceMax1 > distanceMax2 ? 1 : -1;
                            }
                        });
                    }
                } catch (Exception ex) {
                    // On failure the task still returns, and onPostExecute installs sortList in
                    // whatever order it had reached. The last request JSON is logged for
                    // diagnosis.
                    LogEx.e("DownloadCustomerActivity", "size=", mAdapterList.size(), "DID=", VSfaConfig.getLastLoginEntity().getDomainID(), "AID=", VSfaConfig.getLastLoginEntity().getAccountID(), "Options=", mDebugInfo_LastDownloadOptionsJson, ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void vo) {
                // Replaces the contents in place; refilter then reapplies the active search text
                // and filter options to the new order.
                mAdapterList.clear();
                mAdapterList.addAll(sortList);
                mInnerAdapter.refilter();
            }
        }.execute();
    }

    @Override
    public void onResume() {
        // Runs on every resume, including the return from a visit, so customers just visited or
        // left in progress are re-marked and moved without a download.
        refreshOffline();
        super.onResume();
    }

    /**
     * Decides purely on the size of mAdapterList; the swipe layout is made visible in the empty
     * case as well.
     */
    private void refreshEmptyViewState() {
        if (mAdapterList.size() == 0) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }


    /**
     * Re-reads the local visit records into mAdapterList, refilters, then shows either the list or
     * the empty view.
     */
    private void refreshOffline() {
        changeVisitState(mAdapterList);
        mInnerAdapter.refilter();
        refreshEmptyViewState();
    }


    /**
     * Rewrites the statuses and order of adapterList in place. Every entry starts at 2. Customers
     * in this template's local visited list become 3 and move to the end, or to the front when
     * visited-top-most is on, and visited customers missing from the list are added. The
     * in-progress customer becomes 1 and goes first, inserted if absent. For example, [A,B,C] with
     * visited [B,D] and visiting C gives [C,A,B,D], or [C,B,D,A] with top-most. Needs a non-null
     * template.
     */
    private void changeVisitState(@NonNull List<CustomerEntity> adapterList) {
        //outer：查询到的；inner: 本地已拜访的；
        final Map<String, CustomerEntity> map = new HashMap<>(adapterList.size());
        for (CustomerEntity item : adapterList) {
            // Keyed by TID, so with a duplicated TID the map keeps only the last entity, although
            // both stay in the list.
            map.put(item.getTID(), item);
            item.setVisitStatusCodeString("2");
        }
        final List<CustomerEntity> visitingTempList = new ArrayList<>();
        final List<CustomerEntity> finishedTempList = new ArrayList<>();
        final List<CustomerEntity> innerList = new CustomerEntity.CustomerDao(getContext()).getVisitedCustomerList(mMS137_WorkTemplateEntity.getTID());
        if (innerList.size() > 0) {
            for (CustomerEntity item : innerList) {
                CustomerEntity mappedOuter = map.get(item.getTID());
                // A customer visited locally but absent from this download is still listed, as
                // visited.
                if (mappedOuter == null) {
                    item.setVisitStatusCodeString(String.valueOf(3));
                    finishedTempList.add(item);
                    continue;
                }
                mappedOuter.setVisitStatusCodeString(String.valueOf(3));
                finishedTempList.add(mappedOuter);
                if (!visitingTempList.contains(mappedOuter)) //如果不包含才加入
                {
                    visitingTempList.add(mappedOuter);
                }
            }
        }
        if (visitingTempList.size() > 0) {
            // Matched visited entries are removed from their download position here and re-added
            // with the finished block below, which moves them rather than duplicating them.
            adapterList.removeAll(visitingTempList);
        }
        if (finishedTempList.size() > 0) {
            if(isZhanShouModeAndNeedVisitedTopMost()){//已拜访客户置顶
                // Inserting from last to first at index 0 keeps the finished block in its local
                // order; for example, [B,D] put in front of [A,C] gives [B,D,A,C].
                for(int i=finishedTempList.size()-1;i>=0;i--) {
                    adapterList.add(0, finishedTempList.get(i));
                }
            }else{
                adapterList.addAll(finishedTempList);
            }
        }
        // Runs last, so the visiting customer ends up at index 0 even if it was also placed in the
        // finished block.
        CustomerEntity visitingCustomer = WorkStepVisitingCustomerState.getVisitingCustomerEntityByMs137Id(mMS137_WorkTemplateEntity_TID);
        if (visitingCustomer != null) { // 当存在上次正在拜访中的客户时，将其状态设置为拜访中并放到最前面
            CustomerEntity mappedOuter = map.get(visitingCustomer.getTID());
            if (mappedOuter != null) {
                mappedOuter.setVisitStatusCodeString(String.valueOf(1));
                // Removing before adding moves the entry to the front while keeping a single copy.
                adapterList.remove(mappedOuter);
                adapterList.add(0, mappedOuter);
            } else {//如果没有找到，手动插入
                visitingCustomer.setVisitStatusCodeString(String.valueOf(1));
                adapterList.add(0, visitingCustomer);
            }
        }
    }

    /**
     * The fix is requested with an accuracy limit equal to the search radius, a 10 second timeout,
     * address lookup and no cancel button. The result comes back to onLocateSuccess or
     * onLocateFailed.
     */
    private void showLocationPicker() {
        ValidLocationPicker locationPicker = new ValidLocationPicker(getContext());
        locationPicker.setLocationPickerListener(this);
        locationPicker.setIsNeedAddress(true);
        locationPicker.setIsDetailMode(VSfaConfig.getIsGpsDetail());
        locationPicker.setIsEnableCancel(false);
        locationPicker.setTimeOutInSeconds(10);
        locationPicker.setValidAccuracy(getDefaultDistanceRange());
        locationPicker.show();
    }


    /**
     * Builds the request from the last fix, the radius, the name, the customer type and the
     * template, with nulls turned into text by valueOfNoNull. The options JSON is kept for the
     * sort's error log. Needs a non-null template.
     */
    private void startDownloadAsync() {
        InterfaceDownCustomer.DownloadOptions options = new InterfaceDownCustomer.DownloadOptions();
        options.From = "WorkTemplateType04";
        options.Latitude = TextUtils.valueOfNoNull(mLatitude);
        options.Longitude = TextUtils.valueOfNoNull(mLongitude);
        options.DistanceRange = TextUtils.valueOfNoNull(getDefaultDistanceRange());
        options.CustomerName = TextUtils.valueOfNoNull(mCustomerName);
        options.CustomerType = TextUtils.valueOfNoNull(mCustomerType);
        options.WorkTemplateID = TextUtils.valueOfNoNull(mMS137_WorkTemplateEntity_TID);
        mDebugInfo_LastDownloadOptionsJson = JsonUtils.toJson(options);
        InterfaceDownCustomer.startDownloadAsync(getContext(), options, mMS137_WorkTemplateEntity.IsCheXiaoMode(),new Runnable1<List<CustomerEntity>>(){
            @Override
            public void run(List<CustomerEntity> newCustomers) {
                // Cleared before the result is checked, so a null or empty download leaves an
                // empty list.
                mAdapterList.clear();
                if (newCustomers != null && newCustomers.size() > 0) {
                    mAdapterList.addAll(newCustomers);
                }
                LogEx.i(getClass().getSimpleName(), "startDownloadAsync=", mAdapterList.size());
                // The empty view is chosen from the downloaded count, before changeVisitState adds
                // locally visited customers.
                refreshEmptyViewState();
                changeVisitState(mAdapterList);
                onReceivedValidLocationAndSort();
                OtherSysCustomersManager.bindNotice2TextView((TextView) getView(R.id.txvTips));
                ((WorkType04MainVisitActivity)getActivity()).changeTitleBarCount(0,newCustomers == null ? 0 : newCustomers.size());

                //客户列表也需要显示BU标签
                if(BUManager.isEnableSearchAndShowBuTag()){
                    // When BU tags are enabled, tags for the listed customers are requested and
                    // the rows are redrawn once they arrive.
                    BUManager.requestCustomerIdAndBuTagListMap(requireContext(),mAdapterList,()->{
                        mInnerAdapter.refresh();
                    });
                }
            }
        });
    }

    /**
     * Loads one customer by ID instead of by location, reading the template afresh from the
     * argument bundle rather than from the field. The flag holds back the first page's automatic
     * download until either callback clears it. On failure a toast is shown and the current list
     * is kept.
     */
    public void startDownloadByCustomerIdAsync(String CustomerID) {
        // The ID's JSON is what the sort logs if it fails.
        mDebugInfo_LastDownloadOptionsJson = JsonUtils.toJson(CustomerID);
        isHadStartedDownloadByCustomerIdAsync = true;

        MS137_WorkTemplateEntity ms137 = JsonUtils.fromJson(BundleHelper.getArgs(mFragment)
                        .getString("当前工作模版Entity对应的JSON")
                , MS137_WorkTemplateEntity.class);
        InterfaceDownCustomer.startDownloadByCustomerIdAsync(getContext(),ms137,CustomerID,new Runnable(){
            @Override
            public void run() {
                isHadStartedDownloadByCustomerIdAsync = false;
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1272));
            }
        },new Runnable1<List<CustomerEntity>>() {
            @Override
            public void run(List<CustomerEntity> newCustomers) {
                isHadStartedDownloadByCustomerIdAsync = false;
                // Replaces the list; when nothing came back, the visit-state merge and the sort
                // are skipped, so the list stays empty.
                mAdapterList.clear();
                if (newCustomers != null && newCustomers.size() > 0) {
                    mAdapterList.addAll(newCustomers);
                }
                LogEx.i(getClass().getSimpleName(), "startDownloadByCustomerIdAsync=", mAdapterList.size());
                refreshEmptyViewState();
                // Visit state is applied to mAdapterList, so its reordering and insertions are
                // shown.
                if (newCustomers != null && newCustomers.size() > 0) {
                    changeVisitState(mAdapterList);
                    onReceivedValidLocationAndSort();
                }
                ((WorkType04MainVisitActivity)getActivity()).changeTitleBarCount(0,newCustomers == null ? 0 : newCustomers.size());
            }
        });
    }

    /**
     * The last request sent, either download options or a customer ID, as JSON; it is read only by
     * the sort's error log.
     */
    private String mDebugInfo_LastDownloadOptionsJson;

    // region 开始拜访

    private void startVisit(final CustomerEntity clickCustomerEntity) {
        //1.检查是否该客户有未完成的任务（意味着不能再进行其它客户，只能进行当前客户）
        if (getLastWorkStepState() != null && !TextUtils.isEmpty(getLastWorkStepState().getLastVisitCustomerID())) {
            // Only the customer of the unfinished visit can be opened, and it goes straight to its
            // steps without the checks below; any other customer gets a warning.
            if (clickCustomerEntity.getTID().equals(getLastWorkStepState().getLastVisitCustomerID())) {
                startWorkStepManagerActivity(clickCustomerEntity);
            } else {
                String msg = getString(R.string.info_ExistUnFinishedWorkMsg, getLastWorkStepState().getLastVisitCustomerName());
                AlertDialogActivity.showOkMessageBox(getActivity(), R.string.title_warning, msg);
            }
            return;
        }
        // The checks below run in order, and each returns after starting its own path. The XW
        // request and the standalone-server dialog both continue to startVisitNow, so they skip
        // the score check in startVisit_JMLMP.
        if(OtherSysCustomersManager.isEnableOtherSysCustomersFromXW()){
            OtherSysCustomersManager.requestOnlineForXW(requireActivity(),"onItemClick",clickCustomerEntity.getTID(),Utils.obj2int(getDefaultDistanceRange()),null,
                    ()-> WorkType04OnLineFragment.this.startVisitNow(clickCustomerEntity));
            return;
        }

        if(CustomerStandaloneServerManager.isEnable()){
            // Only a customer without store data gets the download setting dialog first.
            if(!clickCustomerEntity.isHasStore()){
                CustomerStandaloneServerManager.showDownloadSettingDialog(requireActivity(),clickCustomerEntity,"检核", () -> startVisitNow(clickCustomerEntity));
                return;
            }
        }

        // A true result means the visit start has been taken over asynchronously.
        if (startVisit_JMLMP(clickCustomerEntity)) {
            return;
        }

        startVisitNow(clickCustomerEntity);

    }

    /**
     * When the external step is enabled, the visit opens only from its completion callback;
     * otherwise it opens at once.
     */
    private void startVisitNow(final CustomerEntity clickCustomerEntity) {
        //如果在拜访前需要跳转到外部，就先跳转，完成后再进入拜访
        if (OtherSysCustomersWebActivity4MeiTuan.isEnable()) {
            OtherSysCustomersWebActivity4MeiTuan.requestOnline(this, WorkCustomerEntity.changeCustomer2WorkCustomerEntity(clickCustomerEntity), Utils.obj2int(getDefaultDistanceRange()), () -> startWorkStepManagerActivity(clickCustomerEntity));
        } else {//进行具体拜访明细
            startWorkStepManagerActivity(clickCustomerEntity);
        }

    }

    /**
     * Returns false when the previous-score setting is off, so startVisit carries on. Otherwise it
     * starts fetching the customer's previous visit data and returns true right away. Success with
     * exactly one record merges its values into the tapped entity, overwriting shared keys, before
     * the visit starts. Zero or several records show a message and no visit opens. A failure only
     * logs, clears the selected ID and hides the waiting view.
     */
    private boolean startVisit_JMLMP(final CustomerEntity clickCustomerEntity) {
        if (!CM01_LesseeCM.isEnable拜访得分要不小于上次拜访得分()) {
            return false;
        }

        showWaitingView("获取上次拜访得分中");
        InterfaceDownCustomer4WorkType05.getInstance().setSelectCustomerID(clickCustomerEntity.getTID())
                .startDownloadByCustomerIdAsync(requireContext(), mMS137_WorkTemplateEntity_TID, new Runnable() {
                    @Override
                    public void run() {
                        LogEx.w("获取上次拜访得分", "下载失败!", clickCustomerEntity.getTID(), clickCustomerEntity.getCustomerName());
                        InterfaceDownCustomer4WorkType05.getInstance().setSelectCustomerID(null);
                        hideWaitingView();
                    }
                }, new Runnable1<List<CustomerEntity>>() {
                    @Override
                    public void run(List<CustomerEntity> customers) {
                        hideWaitingView();
                        if (customers != null && customers.size() == 1) {
                            LogEx.i("获取上次拜访得分", "下载成功!", clickCustomerEntity.getTID(), clickCustomerEntity.getCustomerName());
                            clickCustomerEntity.getValues().putAll(customers.get(0).getValues());//将下载回来的数据合并到当前客户
                            startVisitNow(clickCustomerEntity);
                        } else {
                            LogEx.w("获取上次拜访得分", "下载异常!", clickCustomerEntity.getTID(), clickCustomerEntity.getCustomerName(), customers);
                            MessageUtils.showOkMessageBox(requireActivity(), TextUtils.getString(R.string.h1089), TextUtils.getString(R.string.h1231));
                        }
                    }
                });
        return true;
    }

    // endregion


    /**
     * 功 能：进入拜访界面
     */
    private void startWorkStepManagerActivity(final CustomerEntity clickCustomerEntity) {
        // The visit screen receives this fragment, the fragment arguments, the template TID and
        // the tapped customer.
        WorkStepManagerActivity.start(WorkType04OnLineFragment.this, getArguments(), mMS137_WorkTemplateEntity_TID, clickCustomerEntity);
    }

    /** 动销模式下已拜访的客户是否要显示在待拜访的前面 */
    private boolean isZhanShouModeAndNeedVisitedTopMost(){
        // Visited customers go on top only in ZhanShou mode, and then only per the main-server
        // flag, whose default comes from the JMLMP build flags.
        return mMS137_WorkTemplateEntity.isZhanShouMode() && CM01_LesseeCM.getBoolOnlyFromMainServer("ZhanShouModeVisitedTopMost",BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }
}
