/*
 * Lists the customers downloaded for the work template passed in the intent, for the selected
 * person or customer, and opens the work-step flow for a tapped customer. onCreate builds the step
 * state, starts a location request, then opens settings, shows stored data or downloads, depending
 * on the downloader singleton. Every path ends in loadData2UI(): with a location fix it sorts in
 * the background by visit status and distance; without one it shows the list unsorted.
 * loadData2UI(list) then feeds the adapter, recomputes the title and counters and reapplies the
 * search text. mIsDownloading guards against overlapping downloads, and mWorkStepState blocks
 * settings, refresh and switching to another customer while a visit is unfinished.
 */
package net.fentalio.vsfa.v031v.worktemplate.type05;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v030v.main.FinishDailyWorkModel;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyAdapter;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchDialogV2;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchOptionsV2;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapActivity;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapCallBack;
import net.fentalio.vsfa.v134v.bu.BUManager;

/**
 * Implements LocationReceivedListener so that mBaiduLocation, given this activity as its listener,
 * delivers each fix to onReceivedValidLocation.
 */
public class WorkWithPersonActivity extends VSfaBaseActivity implements LocationReceivedListener {
    private static final String TAG = "WorkWithPersonActivity";

    /**
     * Created in onCreate after initView; closed in onPause, when a fix arrives and when the
     * locate dialog is cancelled.
     */
    private BaiduLocation mBaiduLocation;
    /**
     * Null means no fix is held, which makes loadData2UI skip the distance sort; beginGetLocation
     * resets it to null before each new request.
     */
    @Nullable
    private LocationEx mLocation;

    /**
     * Built from the template TID; a non-empty last visit customer ID here means a visit is still
     * open.
     */
    private WorkStepState mWorkStepState;
    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;

    /**
     * Replaced each time the locate button is pressed and dismissed in onReceivedValidLocation.
     */
    private AlertDialog mLocateWaitingDialog;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set true just before either download starts and false again in both of its callbacks; while
     * true, startDownloadAsync ignores new requests.
     */
    private boolean mIsDownloading;

    /**
     * Parses the template JSON from the intent extra on first call and caches it; if the parse
     * yields null the activity cannot work, so a RuntimeException is thrown rather than a null
     * being returned.
     */
    @NonNull
    public MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        if (mMS137_WorkTemplateEntity == null) {
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(getIntent().getStringExtra("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        }
        if (mMS137_WorkTemplateEntity == null) {
            throw new RuntimeException("理论上此模块必须从多入口配置打开,可是现在却拿不到MS137WorkTemplate表配置");
        }
        return mMS137_WorkTemplateEntity;
    }

    private void initData() {
        // Must run before any of the visit checks below, since they all read mWorkStepState.
        mWorkStepState = new WorkStepState(getMS137_WorkTemplateEntity().getTID());
    }

    private void initView() {
        setContentView(R.layout.work_with_person);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Temporary title; refreshStatistics replaces it with the person name and the
        // visited/total counts.
        getTextView(R.id.txvTitle).setText(getMS137_WorkTemplateEntity().getWorkTemplateName());
        getButton(R.id.btnRight).setText(TextUtils.getString(R.string.label_Setting));
        getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changing settings triggers a new download, so it is refused while a customer
                // visit is unfinished.
                if (checkIsHadVisitingCustomerAndShowWarning()) return;
                openSetting();
            }
        });
        getImageButton(R.id.imgBtnOne).setVisibility(View.VISIBLE);
        getImageButton(R.id.imgBtnOne).setImageResource(R.drawable.ic_baidumap_dark);
        getImageButton(R.id.imgBtnOne).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Map view gets the adapter's current items; tapping a customer on the map goes
                // through the same startWork checks as a list tap.
                if(mInnerAdapter == null)return;
                CustomerMapActivity.start(mActivity, mInnerAdapter.getItems(), new CustomerMapCallBack() {
                    @Override
                    public void onCustomerClick(@NonNull CustomerEntity customerEntity) {
                        startWork(customerEntity);
                    }

                    @Override
                    public List<CustomerEntity> onCustomerListNeedRefresh() {
                        // Reloads the downloaded customers without the location sort, then hands
                        // the adapter's items back to the map.
                        loadData2UI(InterfaceDownCustomer4WorkType05.getInstance().getDownloadedCustomersComputed(getMS137_WorkTemplateEntity().getTID()));
                        return mInnerAdapter.getItems();
                    }
                });
            }
        });
        ImageButton imgBtnTwo = (ImageButton) findViewById(R.id.imgBtnTwo);
        imgBtnTwo.setImageResource(R.drawable.ic_filtrate_dark);
        imgBtnTwo.setVisibility(View.VISIBLE);
        imgBtnTwo.setOnClickListener(new View.OnClickListener() {
            // Held by this listener, so the dialog is created on the first tap and reused on later
            // taps.
            private CustomerListSearchDialogV2 mCustomerListSearchOptionDialog;

            @Override
            public void onClick(View view) {
                if (mCustomerListSearchOptionDialog == null) {
                    mCustomerListSearchOptionDialog = new CustomerListSearchDialogV2(getContext(),
                            new CustomerListSearchDialogV2.InterfaceForDialog() {
                                @Override
                                public void onSure(CustomerListSearchOptionsV2 options) {
                                    if (mInnerAdapter != null)
                                        mInnerAdapter.filter(options);
                                }
                            });
                }
                // Options are offered over the unfiltered original items, not the currently
                // filtered ones.
                if (mInnerAdapter != null)
                    mCustomerListSearchOptionDialog.show(mInnerAdapter.getOriginaItems());
            }
        });
        getEditText(R.id.edtSearch).setHint(R.string.label_customer_name_number);
        // Debounced watcher that filters on the trimmed text; loadData2UI(list) reapplies the same
        // text after each reload, so a search survives a refresh.
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable editable) {
                if (mInnerAdapter != null)
                    mInnerAdapter.filter(new CustomerListSearchOptionsV2(editable.toString().trim()));
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        // Spinner is shown from the start; loadData2UI(list) or a download guard that returns
        // early turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh would replace the list mid-visit, so it is refused and the spinner
                // stopped at once.
                if (checkIsHadVisitingCustomerAndShowWarning()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // Requests both a new fix and a new download; each one reloads the list when it
                // finishes.
                beginGetLocation();
                startDownloadAsync();
            }
        });
        initView_ListView();
        getView(R.id.btnLocate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // Cancelling by back or by the negative button stops the location request; a
                // successful fix dismisses the dialog instead.
                mLocateWaitingDialog = new AlertDialog.Builder(mContext).setCancelable(true).setOnCancelListener(new
                        DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                BaiduLocation.closeSilently(mBaiduLocation);
                            }
                        }).setMessage(TextUtils.getString(R.string.label_directioning)).setNegativeButton(TextUtils.getString(R.string.label_cancel), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        BaiduLocation.closeSilently(mBaiduLocation);
                    }
                }).show();
                beginGetLocation();
            }
        });
        // Image-sync broadcast only redraws the adapter, so newly downloaded customer images show
        // without reloading data; unregistered in onDestroy.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mInnerAdapter != null) {
                    mInnerAdapter.refresh();
                }
            }
        });
    }

    private void beginGetLocation() {
        // Clearing the old fix means any reload before the new fix arrives is unsorted rather than
        // sorted by a stale position.
        mLocation = null;
        // Shows the reason and asks for location permissions, then starts the request with the
        // configured precision; results arrive in onReceivedValidLocation.
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(),
                () -> mBaiduLocation.beginGetLocation(VSfaConfig.getGPSConfig().getBasePrecision(), WorkWithPersonActivity.this),
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Created once in initView_ListView; the null checks elsewhere cover calls made before it
     * exists.
     */
    @Nullable
    private CustomerListNearbyAdapter mInnerAdapter;

    private void initView_ListView() {
        ListView lstView = (ListView) findViewById(R.id.listView);
        lstView.setEmptyView(findViewById(android.R.id.empty));
        // Starts empty; loadData2UI(list) fills it later.
        lstView.setAdapter(mInnerAdapter = new CustomerListNearbyAdapter(this, new ArrayList<CustomerEntity>()));
        lstView.setOnItemClickListener(new OnItemClickListenerEx<CustomerEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, CustomerEntity selectedItem) {
                // Item is read from the parent's adapter by position and passed to startWork,
                // which applies the visit rules.
                CustomerEntity customerEntity = (CustomerEntity) parent.getAdapter().getItem(position);
                startWork(customerEntity);
            }
        });
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(lstView, mSwipeRefreshLayout);
    }

    /**
     * Chooses the reload path: without a fix the list is loaded directly on the calling thread;
     * with one it is fetched and sorted on a background task.
     */
    private void loadData2UI() {
        if (mInnerAdapter == null) return;
        if (mLocation == null) {
            loadData2UI(InterfaceDownCustomer4WorkType05.getInstance().getDownloadedCustomersComputed(getMS137_WorkTemplateEntity().getTID()));
            return;
        }

        try {
            new AsyncTask<Void, Void, List<CustomerEntity>>() {
                @Override
                protected List<CustomerEntity> doInBackground(Void... params) {
                    // Fetched off the main thread; each customer is then given the current fix
                    // before the sort reads getDistance.
                    List<CustomerEntity> list = InterfaceDownCustomer4WorkType05.getInstance().getDownloadedCustomersComputed(getMS137_WorkTemplateEntity().getTID());
                    try {
                        for (CustomerEntity customerEntity : list) {
                            customerEntity.setCurrentLocation(mLocation);
                        }
                        // 拜访中的排最前,已拜访的排最后,其余按距离由近到远(无距离的排后)
                        Collections.sort(list, new Comparator<CustomerEntity>() {
                            @Override
                            public int compare(CustomerEntity o1, CustomerEntity o2) {
                                // Status 1 customers go first; status 3 go last; the rest are
                                // ordered by distance.
                                if (o1.getVisitStatusCode() == 1 && o2.getVisitStatusCode() != 1) {
                                    return -1;
                                }
                                if (o2.getVisitStatusCode() == 1 && o1.getVisitStatusCode() != 1) {
                                    return 1;
                                }
                                // When only o1 has status 3 this returns 1, placing o1 after o2;
                                // the mirror case below returns -1.
                                if (o1.getVisitStatusCode() == 3 && o2.getVisitStatusCode() != 3) {
                                    return o2.getVisitStatusCode() == 3 ? 0 : 1;
                                }
                                if (o2.getVisitStatusCode() == 3 && o1.getVisitStatusCode() != 3) {
                                    return -1;
                                }
                                double d1 = o1.getDistance();
                                double d2 = o2.getDistance();
                                // Equality is checked before -1 is replaced, so two customers
                                // without a distance compare as 0.
                                if (d1 == d2) return 0;
                                // -1 marks a missing distance and is treated as farthest. For
                                // example, distances 500, -1 and 120 sort as 120, 500, -1.
                                if (d1 == -1) {
                                    d1 = Double.MAX_VALUE;
                                }
                                if (d2 == -1) {
                                    d2 = Double.MAX_VALUE;
                                }
                                return d1 > d2 ? 1 : -1;
                            }
                        });
                    } catch (Exception ex) {
                        LogEx.e(TAG, "onReceivedValidLocationAndSort.Collections.sort", ex);
                    }
                    return list;
                }

                @Override
                protected void onPostExecute(List<CustomerEntity> customerEntities) {
                    // Runs on the main thread, so the adapter is updated there.
                    loadData2UI(customerEntities);
                }
            }.execute();
        } catch (Exception ex) {
            LogEx.e(TAG, "sortAndRefresh", ex);
        }
    }

    private void loadData2UI(List<CustomerEntity> list) {
        // Whichever way the data arrived, the spinner stops here. The list must be non-null
        // because its size is read.
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
        // An empty list is passed to the adapter as null.
        if (list.size() == 0 && mInnerAdapter != null)
            mInnerAdapter.setOriginalItems(null);
        else if (mInnerAdapter != null)
            mInnerAdapter.setOriginalItems(list);
        // Must follow setOriginalItems, because the counters are computed from the adapter's
        // original items.
        refreshStatistics();
        if (mInnerAdapter != null)
            mInnerAdapter.filter(new CustomerListSearchOptionsV2(getEditText(R.id.edtSearch).getText().toString().trim()));
        // When BU tags are enabled, the tag map for these customers is requested and the search
        // filter is reapplied once it returns, so tag searches can match.
        if (BUManager.isEnableSearchAndShowBuTag())
            BUManager.requestCustomerIdAndBuTagListMap(this, list, () -> {
                if (mInnerAdapter != null)
                    mInnerAdapter.filter(new CustomerListSearchOptionsV2(getEditText(R.id.edtSearch).getText().toString().trim()));
            });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: initData and initView need the template, and mBaiduLocation must exist
        // before beginGetLocation uses it.
        super.onCreate(savedInstanceState);
        initData();
        initView();
        refreshStatistics();
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        beginGetLocation();
        // No download configuration opens settings first; stored data is shown at once; otherwise
        // a download starts.
        if (InterfaceDownCustomer4WorkType05.getInstance().isNoConfig()) {
            openSetting();
        } else if (InterfaceDownCustomer4WorkType05.getInstance().isHadDownloadedData()) {
            loadData2UI();
        } else {
            startDownloadAsync();
        }
    }

    @Override
    protected void onDestroy() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops location updates while the screen is not visible.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object source, LocationEx location) {
        try {
            if (mLocateWaitingDialog != null) {
                mLocateWaitingDialog.dismiss();
            }
        } catch (Throwable ex) {
            LogEx.e(TAG, "mLocateWaitingDialog.dismiss", ex);
        }
        // Toast appears only when GPS detail mode is on, the same setting that enables location
        // error toasts in onCreate.
        if (VSfaConfig.getIsGpsDetail())
            ToastEx.show(R.string.info_refresh_current_location);
        BaiduLocation.closeSilently(mBaiduLocation);
        mLocation = location;
        loadData2UI();
    }

    @Override
    protected void onResumeNow() {
        // Reloads on every resume, so visit status changes made in the work-step flow show in the
        // order and counters.
        loadData2UI();
    }

    private void openSetting() {
        Intent intent = new Intent(mContext, WorkWithPersonSettingActivity.class);
        // Settings gets this activity's extras.
        intent.putExtras(BundleHelper.getArgs(mActivity));
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int framework_requestCode, Intent data) {
                // Only an OK result from settings starts a new download; any other result leaves
                // the list unchanged.
                if (framework_requestCode != Activity.RESULT_OK) return;
                startDownloadAsync();
            }
        });
    }

    private void refreshStatistics() {
        // Customers are split into "added" when their AddDate falls on today and "plan" otherwise;
        // status 3 counts as visited. For example, one customer added today and visited plus three
        // plan customers with one visited give plan 1/3, added 1/1, total 2/4.
        int planCount = 0;
        int planVisitedCount = 0;

        int addCount = 0;
        int addVisitedCount = 0;
        int totalCount = 0;
        int totalVisitedCount = 0;
        if (mInnerAdapter != null && mInnerAdapter.getOriginaItems() != null && !mInnerAdapter.getOriginaItems().isEmpty()) {
            for (CustomerEntity customerEntity : mInnerAdapter.getOriginaItems()) {
                totalCount++;
                boolean isAdd = VSfaInnerClock.getNewPatternFromDBDateTime(customerEntity.getValueNoNull("AddDate"), "yyyy-MM-dd")
                        .equals(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
                if (isAdd) {
                    addCount++;
                } else {
                    planCount++;
                }
                if (customerEntity.getVisitStatusCode() != 3) continue;
                totalVisitedCount++;
                if (isAdd) {
                    addVisitedCount++;
                } else {
                    planVisitedCount++;
                }
            }
        }
        // Title shows selected person name, template name and total visited/total.
        getTextView(R.id.txvTitle).setText(String.format(Locale.getDefault(),
                "%s %s(%d/%d)",
                InterfaceDownCustomer4WorkType05.getInstance().getSelectPersonName(),
                getMS137_WorkTemplateEntity().getWorkTemplateName(),
                totalVisitedCount,
                totalCount
        ));
        // Single-line marquee title with side padding that leaves room for the header buttons.
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48), 0, ScreenUtils.dip2px(68), 0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE); // 设置省略模式，跑马灯模式 文字过长会在尽头延迟一段时间继续滚动显示
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);            // 设置重复次数，-1 代表无限循环
        getTextView(R.id.txvTitle).setFocusable(true);                   // 设置可以获取焦点
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        // Info bar with the three counters appears only when the downloader is set to plan
        // customers only.
        if (!InterfaceDownCustomer4WorkType05.getInstance().getIsOnlyPlan()) {
            getView(R.id.layoutInfoBar).setVisibility(View.GONE);
        } else {
            getView(R.id.layoutInfoBar).setVisibility(View.VISIBLE);
            getTextView(R.id.txvInfo1).setText(TextUtils.getString(R.string.info_plan_visit_count2,
                    planVisitedCount,
                    planCount));
            getTextView(R.id.txvInfo2).setText(TextUtils.getString(R.string.info_add_count,
                    addVisitedCount,
                    addCount));
            getTextView(R.id.txvInfo3).setText(TextUtils.getString(R.string.info_total_count,
                    totalVisitedCount,
                    totalCount));
            // Daily visit work is marked finished once every plan customer is visited; the
            // non-zero test keeps an empty plan from counting as done.
            if(planCount != 0 && planVisitedCount >= planCount){
                FinishDailyWorkModel.setWorkTypeKey_05VisitHadFinished();
            }
        }
    }

    /**
     * Returns true, after showing a warning that names the open customer, when the step state
     * still records an unfinished visit.
     */
    private boolean checkIsHadVisitingCustomerAndShowWarning() {
        if (!TextUtils.isEmpty(mWorkStepState.getLastVisitCustomerID())) {
            AlertDialogActivity.showOkMessageBox(this, R.string.title_warning,
                    getString(R.string.info_ExistUnFinishedWorkMsg, mWorkStepState.getLastVisitCustomerName()));
            return true;
        }
        return false;
    }

    /**
     * Guards in order: a running download, no network, no configuration; each early return stops
     * the spinner except the first, whose own download will stop it.
     */
    public void startDownloadAsync() {
        if (mIsDownloading) {
            LogEx.i(TAG, "检测到正在刷新中,已忽略");
            return;
        }

        if (!NetUtils.checkNetworkIsAvailable(this)) {//没有网络时提示用户
            ToastEx.showLong(R.string.info_NoNetAvailable);
            if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        if (InterfaceDownCustomer4WorkType05.getInstance().isNoConfig()) {
            if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setRefreshing(false);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1409));
            return;
        }

        // With a selected customer not yet downloaded, only that customer is fetched; once it has
        // been fetched, the person's list is fetched if a person is set, otherwise nothing is
        // done; with no customer selected the person's list is fetched.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(InterfaceDownCustomer4WorkType05.getInstance().getSelectCustomerID())) {
            if (!InterfaceDownCustomer4WorkType05.getInstance().getSelectCustomerIDHadDownloaded()) {
                startDownloadAsyncByCustomerId();
            } else if (!TextUtils.isEmptyOrOnlyWhiteSpace(InterfaceDownCustomer4WorkType05.getInstance().getSelectPersonId())) {
                startDownloadAsyncByPersonId();
            } else if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setRefreshing(false);
        } else {
            startDownloadAsyncByPersonId();
        }
    }

    private void startDownloadAsyncByCustomerId() {
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(true);
        mIsDownloading = true;
        // First callback stops the spinner, clears the flag and clears the selected customer ID;
        // the second receives the downloaded customers.
        InterfaceDownCustomer4WorkType05.getInstance().startDownloadByCustomerIdAsync(mContext, getMS137_WorkTemplateEntity().getTID(), new Runnable() {
            @Override
            public void run() {
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
                mIsDownloading = false;
                InterfaceDownCustomer4WorkType05.getInstance().setSelectCustomerID(null);
            }
        }, new Runnable1<List<CustomerEntity>>() {
            @Override
            public void run(List<CustomerEntity> customerEntityList) {
                mIsDownloading = false;
                // Exactly one downloaded customer opens the work flow directly; if startWork
                // refuses it, or the count differs, the list is reloaded instead.
                if (customerEntityList != null && customerEntityList.size() == 1) {
                    if (startWork(customerEntityList.get(0))) {
                        return;
                    }
                }
                loadData2UI();
            }
        });
    }

    private void startDownloadAsyncByPersonId() {
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(true);
        mIsDownloading = true;
        // Same callback shape as the customer download, but the selected customer ID is left as it
        // is.
        InterfaceDownCustomer4WorkType05.getInstance().startDownloadAsync(mContext, getMS137_WorkTemplateEntity().getTID(), new Runnable() {
            @Override
            public void run() {
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
                mIsDownloading = false;
            }
        }, new Runnable1<List<CustomerEntity>>() {
            @Override
            public void run(List<CustomerEntity> customerEntityList) {
                mIsDownloading = false;
                loadData2UI();
            }
        });
    }

    /**
     * Returns true only when the work-step flow was started.
     */
    private boolean startWork(CustomerEntity customerEntity) {
        // Already visited (status 3) customers cannot be started again.
        if (customerEntity.getVisitStatusCode() == 3) {
            ToastEx.showLong(TextUtils.getString(R.string.p1032));
            return false;
        }
        // Allowed when no visit is open or when this is the open customer, so an unfinished visit
        // can be resumed; the customer's TID must be non-null for the comparison.
        if (TextUtils.isEmpty(mWorkStepState.getLastVisitCustomerID()) || customerEntity.getTID().equals(mWorkStepState.getLastVisitCustomerID())) {
            WorkStepManagerActivity.start(this, getIntent().getExtras(), getMS137_WorkTemplateEntity().getTID(), customerEntity);
        } else {
            checkIsHadVisitingCustomerAndShowWarning();
            return false;
        }
        return true;
    }
}
