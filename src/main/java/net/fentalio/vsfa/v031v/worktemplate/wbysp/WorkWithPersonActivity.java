/*
 * Shows the customers downloaded through InterfaceDownCustomer4WorkType05 for the current work
 * template and lets the user start a work step for one of them. onCreate parses the template,
 * builds the views and starts a location request. It then opens the settings screen, shows the
 * cached list, or starts a download, depending on the singleton's state. Download results and each
 * valid location fix both end in loadData2UI, which fills the adapter, re-applies the search text
 * and recomputes the title counters. mWorkStepState holds any unfinished visit, and while one
 * exists it blocks settings, pull-to-refresh and starting a different customer.
 */
package net.fentalio.vsfa.v031v.worktemplate.wbysp;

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
import android.widget.ListView;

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
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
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
import net.fentalio.vsfa.v031v.worktemplate.CustomerNearbyListAdapter;
import net.fentalio.vsfa.v031v.worktemplate.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.WorkCustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerListSearchOption;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapActivity;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapCallBack;

public class WorkWithPersonActivity  extends VSfaBaseActivity  implements LocationReceivedListener{

    private static final String TAG = "WorkWithPersonActivity";
    /**
     * Parsed from the launch arguments; its TID keys the work step state, the downloaded customer
     * lookups and the step manager screen.
     */
    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;
    /**
     * A non-empty last visit customer ID here means a visit is unfinished, which gates settings,
     * refresh and startWork.
     */
    private WorkStepState mWorkStepState;
    @Nullable
    private CustomerNearbyListAdapter mInnerAdapter;
    @Nullable
    private LocationEx mLocation;
    private BaiduLocation mBaiduLocation;
    /**
     * Shown by the locate button and dismissed when a valid fix arrives.
     */
    private AlertDialog mLocateWaitingDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run first because the view callbacks and later steps read the template
        // TID.
        initData();
        initView();
        // Runs after initView because it writes to the title views; the adapter is still empty
        // here, so the title first shows 0/0.
        refreshStatistics();

        // The location client must exist before beginGetLocation dereferences it.
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        beginGetLocation();

        // Without a configuration the settings screen is opened; cached data is shown directly;
        // otherwise a fresh download is started.
        if (!InterfaceDownCustomer4WorkType05.getInstance().isHadConfig()) {
            openSetting();
        } else if (InterfaceDownCustomer4WorkType05.getInstance().isHadDownloadedData()) {
            loadData2UI();
        } else {
            startDownloadAsync();
        }
    }

    private void beginGetLocation() {
        // Clearing the old fix makes any reload before the new fix fall back to the unsorted path.
        mLocation = null;
        mBaiduLocation.beginGetLocation(VSfaConfig.getGPSConfig().getBasePrecision(), this);
    }

    private void initData() {
        // The next line dereferences the parsed entity, so the launch arguments must carry the
        // template JSON under this key.
        mMS137_WorkTemplateEntity = JsonUtils.fromJson(BundleHelper.getArgs(this).getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        mWorkStepState = new WorkStepState(mMS137_WorkTemplateEntity.getTID());
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration from initView and releases the location client before
        // the base class tears down.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onDestroy();
    }

    private void initView() {
        setContentView(R.layout.work_with_person);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getTextView(R.id.txvTitle).setText("随访客户列表");
        getButton(R.id.btnRight).setText("设置");
        getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are refused during an unfinished visit; the check itself shows the
                // warning dialog.
                if(checkIsHadVisitingCustomerAndShowWarning()) return;
                openSetting();
            }
        });
        getImageButton(R.id.imgBtnOne).setVisibility(View.VISIBLE);
        getImageButton(R.id.imgBtnOne).setImageResource(R.drawable.ic_baidumap_dark); 
        getImageButton(R.id.imgBtnOne).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mInnerAdapter == null) return;
                // The map gets the adapter's unfiltered items, and a customer tapped there goes
                // through the same startWork checks as a list tap.
                CustomerMapActivity.start(mActivity, mInnerAdapter.getOriginaItems(), new CustomerMapCallBack() {
                    @Override
                    public void onCustomerClick(CustomerEntity customerEntity) {
                        startWork(customerEntity);
                    }
                    @Override
                    public List<CustomerEntity> onCustomerListNeedRefresh() {
                        // Reloads the downloaded customers unsorted and synchronously, then hands
                        // the map whatever the adapter now holds.
                        loadData2UI(InterfaceDownCustomer4WorkType05.getInstance().getDownloadedCustomersComputed(mMS137_WorkTemplateEntity.getTID()));
                        return mInnerAdapter.getOriginaItems();
                    }
                });
            }
        });
        getView(R.id.imgBtnTwo).setVisibility(View.GONE);
        getEditText(R.id.edtSearch).setHint("请输入客户名称/编号/地址/联系人");
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx(){
            @Override
            public void afterTextChangedEx(Editable s) {
                // Filters on the trimmed search text after the debounce settles.
                if(mInnerAdapter!= null)mInnerAdapter.filter(new CustomerListSearchOption(s.toString().trim()));
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        // The spinner is cleared later by loadData2UI, by the download finish callback, or by the
        // early exits in startDownloadAsync.
        mSwipeRefreshLayout.setRefreshing(true);//一进入就自动刷新
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The layout has already started the spinner on pull, so it must be stopped by
                // hand when the refresh is refused.
                if(checkIsHadVisitingCustomerAndShowWarning()){
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // Both location and data are refetched; the download result renders unsorted until
                // the new fix triggers a sorted reload.
                beginGetLocation();
                startDownloadAsync();
            }
        });

        initView_ListView();

        getView(R.id.btnLocate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the dialog or pressing its negative button closes the location
                // client, which abandons the pending fix.
                mLocateWaitingDialog = new AlertDialog.Builder(mContext)
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                BaiduLocation.closeSilently(mBaiduLocation);
                            }
                        })
                        .setMessage("正在定位中……")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BaiduLocation.closeSilently(mBaiduLocation);
                            }
                        })
                        .show();
                beginGetLocation();
            }
        });

        // When the customer image sync broadcasts, the adapter is redrawn so newly downloaded
        // images appear.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mInnerAdapter != null)mInnerAdapter.refresh();
            }
        });
    }

    /**
     * 初始化客户列表，并处理ListView在下拉刷新控件中的滚动冲突
     */
    private void initView_ListView() {
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // The adapter starts with an empty list and is stored in the field in the same expression.
        listView.setAdapter(mInnerAdapter = new CustomerNearbyListAdapter(this, new ArrayList<CustomerEntity>()));
        listView.setOnItemClickListener(new OnItemClickListenerEx<CustomerEntity>() {
            @SuppressWarnings("unchecked")
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id, CustomerEntity nullAble) {
                // The customer is read from the list's own adapter at the tapped position, not
                // from the listener's nullable argument.
                CustomerEntity customerEntity = (CustomerEntity) parent.getAdapter().getItem(position);
                startWork(customerEntity);

            }
        });

        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(listView, mSwipeRefreshLayout);
    }

    /**
     * 无定位时直接显示已下载的客户；有定位时在后台按拜访状态和距离排序后再显示
     */
    private void loadData2UI() {
        if (mInnerAdapter == null) return;
        if (mLocation == null) {
            loadData2UI(InterfaceDownCustomer4WorkType05.getInstance().getDownloadedCustomersComputed(mMS137_WorkTemplateEntity.getTID()));
        } else {
            // The fix is captured in a final local so the background sort keeps using it even if
            // mLocation is cleared or replaced meanwhile.
            final LocationEx sortLocation = mLocation;
            try {
                new AsyncTask<Void,Void,List<CustomerEntity>>(){
                    @Override
                    protected List<CustomerEntity> doInBackground(Void... params) {
                        // The list is fetched on the background thread because it is about to be
                        // sorted there.
                        List<CustomerEntity> items = InterfaceDownCustomer4WorkType05.getInstance().getDownloadedCustomersComputed(mMS137_WorkTemplateEntity.getTID());
                        try {
                            for (CustomerEntity item : items) {
                                // Each item gets the fix first so that getDistance in the
                                // comparator reflects the current position.
                                item.setCurrentLocation(sortLocation);
                            }
                            Collections.sort(items, new Comparator<CustomerEntity>() {
                                @Override
                                public int compare(CustomerEntity lhs, CustomerEntity rhs) {
                                    //1:正在拜访的排最前，3:已拜访的排最后，其余按距离由近到远
                                    if(lhs.getVisitStatusCode() == 1 && rhs.getVisitStatusCode() != 1) return -1;
                                    if(rhs.getVisitStatusCode() == 1 && lhs.getVisitStatusCode() != 1) return 1;
                                    // Visited customers sink below all others, and two visited
                                    // customers compare equal.
                                    if(lhs.getVisitStatusCode() == 3) return rhs.getVisitStatusCode() == 3 ? 0 : 1;
                                    if(rhs.getVisitStatusCode() == 3) return -1;
                                    double lhsValue = lhs.getDistance();
                                    double rhsValue = rhs.getDistance();
                                    // Equality is tested before -1 is mapped, so two unknown
                                    // distances compare equal. Example: distances 500, -1 and 120
                                    // sort as 120, 500, then -1, because -1 becomes
                                    // Double.MAX_VALUE.
                                    if(lhsValue == rhsValue) return 0;
                                    if(lhsValue == -1) lhsValue = Double.MAX_VALUE;
                                    if(rhsValue == -1) rhsValue = Double.MAX_VALUE;
                                    return lhsValue > rhsValue ? 1 : -1;
                                }
                            });
                        } catch (Exception ex) {
                            // If sorting fails, the error is logged and the items are still
                            // returned in their fetched order.
                            LogEx.e(TAG, "onReceivedValidLocationAndSort.Collections.sort", ex);
                        }
                        return items;
                    }

                    @Override
                    protected void onPostExecute(List<CustomerEntity> items) {
                        // Runs back on the main thread, where the adapter and views can be
                        // updated.
                        loadData2UI(items);
                    }
                }.execute();
            } catch (Exception ex) {
                LogEx.e(TAG, "sortAndRefresh", ex);
            }
        }

    }
    /**
     * The items must not be null, because size() is called on them.
     */
    private void loadData2UI(List<CustomerEntity> items) {
        // Any load ends the refresh spinner, whichever path produced the data.
        if(mSwipeRefreshLayout != null)mSwipeRefreshLayout.setRefreshing(false);
        if (items.size() == 0) {
            // An empty result is passed to the adapter as null instead of an empty list.
            if (mInnerAdapter != null) mInnerAdapter.setOriginalItems(null);
        } else {
            if (mInnerAdapter != null) mInnerAdapter.setOriginalItems(items);
        }
        refreshStatistics();
        // Re-applies the current search text so that an active filter survives every reload.
        if(mInnerAdapter != null)mInnerAdapter.filter(new CustomerListSearchOption(getEditText(R.id.edtSearch).getText().toString().trim()));
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        try {
            if (mLocateWaitingDialog != null) mLocateWaitingDialog.dismiss();
        } catch (Throwable e) {
            LogEx.e(TAG, "mLocateWaitingDialog.dismiss", e);
        }

        if (VSfaConfig.getIsGpsDetail()) {
            ToastEx.show(R.string.info_refresh_current_location);
        }

        // The client is closed after the first valid fix, so each later fix needs another
        // beginGetLocation.
        BaiduLocation.closeSilently(mBaiduLocation);
        mLocation = location;
        loadData2UI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the first one after onCreate, so the list is rebuilt
        // from the current downloaded data, sorted if a fix is held.
        loadData2UI();
    }

    private void openSetting() {
        Intent intent = new Intent(mContext, WorkWithPersonSettingActivity.class);
        // The settings screen receives the same launch arguments as this screen.
        intent.putExtras(BundleHelper.getArgs(mActivity));
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                switch (resultCode){
                    case RESULT_OK:
                        // A confirmed setting triggers a fresh download; a cancel leaves the list
                        // untouched.
                        startDownloadAsync();
                        break;
                    case RESULT_CANCELED:
                        break;
                }
            }
        });
    }

    private void refreshStatistics() {
        int allCustomerCount = 0, hadVisitedCustomerCount = 0, hadVisitedPlanCount = 0, hadVisitedNewCount = 0, allPlanCount = 0, allNewCount = 0;
        if(mInnerAdapter != null && mInnerAdapter.getOriginaItems() != null && !mInnerAdapter.getOriginaItems().isEmpty()) {
            for (CustomerEntity customerEntity : mInnerAdapter.getOriginaItems()) {
                allCustomerCount++;
                // A customer whose AddDate falls on today's date counts as new, and any other date
                // counts as plan. Example: an AddDate of yesterday is counted under plan.
                String SEPD_LatestAddDate = VSfaInnerClock.getNewPatternFromDBDateTime(customerEntity.getValueNoNull("AddDate"), "yyyy-MM-dd");
                boolean isPlan = !SEPD_LatestAddDate.equals(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
                if(isPlan) {
                    allPlanCount++;
                } else {
                    allNewCount++;
                }
                //3:已拜访
                if (customerEntity.getVisitStatusCode() == 3) {
                    // Visited customers are counted toward the total and toward their plan or new
                    // bucket.
                    hadVisitedCustomerCount++;
                    if (isPlan) {
                        hadVisitedPlanCount++;
                    } else {
                        hadVisitedNewCount++;
                    }
                }
            }
        }
        // The title shows the selected person's name and visited/total, for example "(2/5)".
        getTextView(R.id.txvTitle).setText(String.format(Locale.getDefault(),"%s 随访客户列表(%d/%d)"
                , InterfaceDownCustomer4WorkType05.getInstance().getSelectPersonName()
                , hadVisitedCustomerCount, allCustomerCount));
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48),0,ScreenUtils.dip2px(68),0);
        getTextView(R.id.txvTitle).setSingleLine(true); // 必须加上这一句才能让其中的TextView支持更长文本时的滚动功能
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        // A limit of -1 repeats the marquee indefinitely; the focus settings below let it actually
        // scroll.
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);
        // The plan/new/total info bar is shown only in only-plan mode and is hidden otherwise.
        if(!InterfaceDownCustomer4WorkType05.getInstance().getIsOnlyPlan()){
            getView(R.id.layoutInfoBar).setVisibility(View.GONE);
            return;
        }
        getView(R.id.layoutInfoBar).setVisibility(View.VISIBLE);

        getTextView(R.id.txvInfo1).setText(String.format(Locale.getDefault(),"计划:%d/%d", hadVisitedPlanCount, allPlanCount));
        getTextView(R.id.txvInfo2).setText(String.format(Locale.getDefault(),"新增:%d/%d", hadVisitedNewCount, allNewCount));
        getTextView(R.id.txvInfo3).setText(String.format(Locale.getDefault(),"合计:%d/%d", hadVisitedCustomerCount, allCustomerCount));
        // Marks the daily visit work finished once every plan customer is visited. Example: 4/4
        // sets it, while 0/0 does not because allPlanCount must be non-zero.
        if(allPlanCount !=0 && hadVisitedPlanCount >= allPlanCount) FinishDailyWorkModel.setWorkTypeKey_05VisitHadFinished();
    }

    private boolean checkIsHadVisitingCustomerAndShowWarning() {
        // A non-empty last visit ID means an unfinished visit, which is reported in a dialog; the
        // method returns true so the caller can abort.
        if (!TextUtils.isEmpty(mWorkStepState.getLastVisitCustomerID())) {
            AlertDialogActivity.showOkMessageBox(this, R.string.info_ExistUnFinishedVisitTitle, getString(R.string.info_ExistUnFinishedWorkMsg, mWorkStepState.getLastVisitCustomerName()));
            return true;
        }
        return false;
    }

    public void startDownloadAsync() {
        // Without a network the method stops the spinner and returns; no download is attempted.
        if (!NetUtils.checkNetworkIsAvailable(this)) {
            ToastEx.showLong(R.string.info_NoNetAvailable);
            if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        // Missing configuration sends the user to settings, which starts the download itself on
        // RESULT_OK.
        if (!InterfaceDownCustomer4WorkType05.getInstance().isHadConfig()) {
            openSetting();
            return;
        }
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(true);
        InterfaceDownCustomer4WorkType05.getInstance().startDownloadAsync(mContext, mMS137_WorkTemplateEntity.getTID(),
                new Runnable() {
                    @Override
                    public void run() {
                        // The first callback only stops the spinner.
                        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, new Runnable1<List<CustomerEntity>>() {
                    @Override
                    public void run(List<CustomerEntity> customerEntities) {
                       // When a specific customer ID was selected and exactly one customer came
                       // back, work starts on it directly; if startWork refuses, the list is shown
                       // instead.
                       if(!TextUtils.isEmptyOrOnlyWhiteSpace(InterfaceDownCustomer4WorkType05.getInstance().getSelectCustomerID()) && customerEntities != null && customerEntities.size() ==1) {
                           if(startWork(customerEntities.get(0))) return;
                           loadData2UI();
                       } else loadData2UI();
                    }
                }
        );
    }

    private boolean startWork(CustomerEntity customer) {
        //3:已拜访
        if(customer.getVisitStatusCode() == 3){
            // An already visited customer cannot be started a second time.
            ToastEx.showLong("不允许二次协防!");
            return false;
        }
        //已有未完成拜访的其它客户时，不能开始新的客户
        if (!TextUtils.isEmpty(mWorkStepState.getLastVisitCustomerID()) && !customer.getTID().equals(mWorkStepState.getLastVisitCustomerID())) {
            // Reuses the same unfinished-visit warning dialog.
            checkIsHadVisitingCustomerAndShowWarning();
            return false;
        }
        WorkCustomerEntity.changeCustomer2WorkCustomerEntity(customer);
        // The customer JSON is stored in the visiting state for this template before the step
        // manager opens.
        new WorkStepVisitingCustomerState(mMS137_WorkTemplateEntity.getTID()).setCustomer(JsonUtils.toJson(customer));
        WorkStepManagerActivity.start(this, getIntent().getExtras(), mMS137_WorkTemplateEntity.getTID(), customer);
        return true;
    }

}
