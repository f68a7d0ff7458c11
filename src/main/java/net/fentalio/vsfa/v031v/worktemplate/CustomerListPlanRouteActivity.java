/*
 * Shows the customers for one work template's visit day in a pull-to-refresh list, with the
 * customer being visited on top, then the unvisited plan or route customers, then the customers
 * already visited. onResume rebuilds the shared mEntitys list from database queries through
 * getCustomerEntityList and reloads today's visited IDs. Each location fix stamps every entity
 * with the current position and starts a background sort by visit status and distance, after which
 * the adapter refreshes. Row taps and map pin taps both go through startVisit, which blocks a
 * second visit while another is unfinished and rejects customers already visited. The template
 * entity is parsed lazily from the launching bundle's JSON, and the route ID is cached once
 * resolved; most queries need both. InnerAdapter draws rows, starts downloads for missing photos,
 * and filters by search text or by dialog options.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MapUtils;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.MS20_Route_Entity;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v030v.main.FinishDailyWorkModel;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListLocalSearchActivity;
import net.fentalio.vsfa.v102v.customer.CustomerListItemActionOrInfoBar;
import net.fentalio.vsfa.v102v.customer.CustomerListItemDisplayConfig;
import net.fentalio.vsfa.v102v.customer.CustomerListItemStatus;
import net.fentalio.vsfa.v102v.customer.CustomerSearchDialog;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapActivity;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapCallBack;
import net.fentalio.vsfa.v104v.work.entity.TS98_VisitSummaryEntity;

/**
 * 工作模板—按路线拜访的客户列表Activity
 * 此Activity展示的内容为: 正在拜访的客户 + 未拜访的客户 + 已拜访的客户
 */
public class CustomerListPlanRouteActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LocationReceivedListener {
    /**
     * Key of the Intent extra that hands the chosen route ID to the nearby-customer screen; the
     * value sent is getSelectRouteId(), which is empty for templates that are not route visits.
     */
    public static final String EXTRA_SELECT_ROUTE_ID = "线路拜访选择的线路";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    protected InnerAdapter mInnerAdapter;
    /**
     * Backing list handed to InnerAdapter in onCreate; it is final so the adapter keeps the same
     * instance. Rebuilds, location stamping and the background sort all lock on it, because the
     * sort runs off the UI thread.
     */
    private final ArrayList<WorkCustomerEntity> mEntitys = new ArrayList<>();
    /**
     * IDs of customers visited today, reloaded in onResume; startVisit consults it only when no
     * visit is in progress.
     */
    private List<String> mHadVisitedCustomerList = new ArrayList<>();
    private BaiduLocation mBaiduLocation;
    /**
     * Last fix received, null until the first one arrives; it stamps the unfinished customer in
     * getCustomerEntityList and is re-applied to the rebuilt list in onResume.
     */
    private LocationEx mLocation;
    protected WorkStepState mLastVisitState;
    private WorkStepVisitingCustomerState mCustomerState;
    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;
    /**
     * Cache for getSelectRouteId: null means not yet resolved, and an empty string means resolved
     * with no route.
     */
    public String mSelectRouteId;
    /**
     * Set when a fix arrives before the adapter exists; while it is true, the location callback
     * leaves the location helper open and the refresh spinner running.
     */
    private boolean isUnFinishedUpdateCurrentLocation = false;

    /**
     * The inner query yields one route ID, taken either from today's visit plan rows (dates
     * compared on their first ten characters) or, through the union, from the selected route ID
     * passed as ?2. The outer query then returns that route's name.
     */
    private CharSequence getCurrentVisitRouteName() {
        return DBHelper.getStringByArgs("SELECT RouteName FROM MS20_Route WHERE IsDelete=0 \n" +
                "AND TID = (\n" +
                "\tSELECT DISTINCT RouteID FROM MS19_VisitPlan WHERE IsDelete=0 AND date(substr(VisitDate, 1, 10)) = date(substr(?1, 1, 10)) \n" +
                "\tunion all\n" +
                "\tSELECT ?2 AS RouteID\n" +
                "\tLIMIT 1\n" +
                ") LIMIT 1", new String[]{VSfaInnerClock.getCurrentDateTime4DB(), getSelectRouteId()});
    }

    /**
     * Builds the list in display order (visiting, unvisited, visited) and, as a side effect,
     * writes the three header counters and may mark the route day finished, so it must run on the
     * UI thread after the layout is set.
     */
    public List<WorkCustomerEntity> getCustomerEntityList() {
        List<WorkCustomerEntity> customerEntities = new ArrayList<>();
        // The same ID is given to the unvisited queries below, so the visiting customer is passed
        // to them along with the template and route.
        String visitingCustomerID = TextUtils.valueOfNoNull(mLastVisitState.getLastVisitCustomerID());
        //region 获取正在拜访的客户
        WorkCustomerEntity visitingCustomerEntity = WorkCustomerEntity.DAO().getVisitingCustomer(visitingCustomerID);
        if (visitingCustomerEntity != null) {
            // Copies the out-of-line flag (as "1" or "0") and the route and route-plan IDs kept in
            // the step state onto the row, so the visit screen gets the same context when
            // reopened.
            visitingCustomerEntity.setIsOutLine(mLastVisitState.getLastVisitCustomerIsOutLine() ? "1" : "0");
            visitingCustomerEntity.setRouteID(mLastVisitState.getLastVisitRouteID());
            visitingCustomerEntity.setRoutePlanID(mLastVisitState.getLastVisitPlanRouteID());
            customerEntities.add(visitingCustomerEntity);
        } else {  // 未完成的客户信息
            // No DAO row matched, so the customer held in the visiting-customer state is used
            // instead. It is forced to status "1" and given the last fix so it can sort and show a
            // distance.
            WorkCustomerEntity mMS12_customerEntity = mCustomerState.getCustomer();
            if (mMS12_customerEntity != null) { // 将未完成的客户信息添加到客户清单首位
                mMS12_customerEntity.setVisitStatus("1"); // 1表示正在拜访
                mMS12_customerEntity.setCurrentLocation(mLocation);
                customerEntities.add(mMS12_customerEntity);
            }
        }
        //endregion

        String workTypeKey = getMS137_WorkTemplateEntity().getWorkTypeKey();
        // Stays 0 for "05" and unknown keys, which only show a toast and add no unvisited
        // customers.
        int planUnVisitCount = 0; //计划中的未拜访数量
        // A switch on a String throws NullPointerException if getWorkTypeKey returns null.
        switch (workTypeKey) {
            case "01": { // [计划拜访]
                List<WorkCustomerEntity> planedCustomerListUnVisit = WorkCustomerEntity.DAO().getPlannedCustomerListUnVisit(getMS137_WorkTemplateEntity().getTID()
                        , "" //strKey
                        , visitingCustomerID //正在拜访的客户
                );
                planUnVisitCount = planedCustomerListUnVisit.size();
                customerEntities.addAll(planedCustomerListUnVisit);
                break;
            }
            case "02": { // [按线路拜访]
                // Route mode filters by the route ID cached by getSelectRouteId rather than by a
                // plan.
                List<WorkCustomerEntity> customerEntityList = WorkCustomerEntity.DAO().getCustomerListByRouteIdUnVisit(getmMS137_WorkTemplateEntityTID(), getSelectRouteId(), "", visitingCustomerID);
                planUnVisitCount = customerEntityList.size();
                customerEntities.addAll(customerEntityList);
                break;
            }
            case "05": { // [随访]
                ToastEx.makeTextAndShowLong("WorkTypeKey_05_随访");
                break;
            }
            default:
                ToastEx.makeTextAndShowLong("未知的工作种类WorkTypeKey系统字典C071：" + getMS137_WorkTemplateEntity().getWorkTypeKey());
                break;
        }

        //将已拜访的客户插入之前未拜访在后面
        //已拜访的客户机肯定是存在的，不需要做客户是否存在的判断。
        WorkStepVisitedDownLoadCustomerState mCustomerDownLoadState = new WorkStepVisitedDownLoadCustomerState();
        List<WorkCustomerEntity> hadVisitCustomerEntities = WorkCustomerEntity.DAO().getVisitedCustomerList(getmMS137_WorkTemplateEntityTID());
        // Counts only in-line visits. Out-of-line visits still appear in the list and in the visit
        // total, but not in the plan totals.
        int lineVisitCount = 0;
        for (WorkCustomerEntity mWorkCustomerEntity : hadVisitCustomerEntities) {
            if (!mWorkCustomerEntity.isOutLine()) {
                lineVisitCount++;
            }
            // Empty snapshots are skipped. When a snapshot parses, it overwrites address, contact,
            // phone, image and number on the row; a null parse leaves the row untouched.
            String downloadCustomerString = mCustomerDownLoadState.getHadVisitedDownCustomer(mWorkCustomerEntity.getCustomerID());
            if (TextUtils.isEmpty(downloadCustomerString)) {
                continue;
            }
            CustomerEntity downloadCustomer = JsonUtils.fromJson(downloadCustomerString, CustomerEntity.class);
            if (downloadCustomer != null) {
                mWorkCustomerEntity.setAddress(downloadCustomer.getAddress());
                mWorkCustomerEntity.setContactor(downloadCustomer.getContactor());
                mWorkCustomerEntity.setContactorPhone(downloadCustomer.getContactorPhone());
                mWorkCustomerEntity.setCustormerImage(downloadCustomer.getCustormerImage());
                mWorkCustomerEntity.setCustomerNumber(downloadCustomer.getCustomerNumber());
            }
        }
        customerEntities.addAll(hadVisitCustomerEntities);
        // Plan equals unvisited plus in-line visited, in-line equals in-line visited, and visits
        // equals all visited. Example: 5 unvisited, 3 in-line and 1 out-of-line visit show 计划:8,
        // 线内:3, 拜访:4.
        getTextView(R.id.txvInfo1).setText(String.format(Locale.getDefault(), "计划:%d", planUnVisitCount + lineVisitCount));
        getTextView(R.id.txvInfo2).setText(String.format(Locale.getDefault(), "线内:%d", lineVisitCount));
        getTextView(R.id.txvInfo3).setText(String.format(Locale.getDefault(), "拜访:%d", hadVisitCustomerEntities.size()));

        // The zero guard keeps a day with no plan and no visits unfinished. Otherwise, because
        // both counts are non-negative, the test holds only when planUnVisitCount is 0. Example: 0
        // unvisited and 4 in-line gives 4 ≥ 4, so the day is finished; 1 unvisited and 4 in-line
        // gives 4 < 5, so it is not.
        if((planUnVisitCount + lineVisitCount) != 0 && lineVisitCount >= (planUnVisitCount + lineVisitCount)){
            FinishDailyWorkModel.setRouteVisitHadFinished(); // 当计划数量与线内拜访数量相同时，则拜访结束
        }

        return customerEntities;
    }

    /**
     * Runs the query stored in the string resource with positional arguments type "0", status "1",
     * template TID and current date, in that order; the result fills mHadVisitedCustomerList.
     */
    public List<String> getHadVisitedCustomerIds() {
        return DBHelper.getStringList(DBHelper.getCursorByArgs(R.string.sql_get_visited_customer, new String[]{
                "0",//类型
                "1",//状态
                getMS137_WorkTemplateEntity().getTID(),//模板ID
                VSfaInnerClock.getCurrentDateTime4DB(),//当前日期
        }));
    }

    /**
     * Parses on first use and then returns the cached entity, so later changes to the activity
     * args are not seen. It returns null while the args lack the JSON key.
     */
    protected MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        if (mMS137_WorkTemplateEntity == null && BundleHelper.getArgs(this).containsKey("当前工作模版Entity对应的JSON")) {
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(BundleHelper.getArgs(this).getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        }
        return mMS137_WorkTemplateEntity;
    }

    /**
     * Resolves once and caches. Templates whose type key is not "02" (case-insensitive) get an
     * empty ID. Route templates read today's selection from RouteSelectedManager; a blank result
     * is logged and stored as empty, so the lookup is not repeated.
     */
    public String getSelectRouteId() {
        if (mSelectRouteId != null) {
            return mSelectRouteId;
        }
        if (!getMS137_WorkTemplateEntity().getWorkTypeKey().equalsIgnoreCase("02")) {
            return mSelectRouteId = "";
        }
        mSelectRouteId = RouteSelectedManager.getTodaySelectedRouteId(getmMS137_WorkTemplateEntityTID());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mSelectRouteId)) {
            LogEx.w("CustomerListFragment_RouteSelected", "线路拜访时未确定当天的线路ID【理论不会出现】");
            mSelectRouteId = "";
            return mSelectRouteId;
        } else {
            return mSelectRouteId;
        }
    }

    /**
     * Null-checked wrapper for the template TID, used where the template may be absent.
     */
    protected String getmMS137_WorkTemplateEntityTID() {
        return getMS137_WorkTemplateEntity() == null ? null : getMS137_WorkTemplateEntity().getTID();
    }


    /**
     * The add button passes the launch args plus the route ID, so the nearby list stays within the
     * same template and route; search passes only the args.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btnLeft: {
                onBackPressed();
                break;
            }
            case R.id.imgBtnAdd:
                intent = new Intent(this, CustomerNearbyListFromRouteVisitActivity.class);
                intent.putExtras(BundleHelper.getArgs(this));
                intent.putExtra(EXTRA_SELECT_ROUTE_ID, getSelectRouteId());
                startActivity(intent);
                break;
            case R.id.imgBtnSearch:
                intent = new Intent(this, CustomerListLocalSearchActivity.class);
                intent.putExtras(BundleHelper.getArgs(this));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void initBaiduLocation() {
        mBaiduLocation = new BaiduLocation(this);
        // Error toasts from the location helper appear only when detailed GPS output is enabled in
        // config.
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //region 初始化变量 initVariable()
        setContentView(R.layout.work_plan_route);
        initBaiduLocation();
        // Both step states are keyed by the template TID, so the template JSON must already be in
        // the args; the initial title and the first list build in onResume read these states.
        mLastVisitState = new WorkStepState(getMS137_WorkTemplateEntity().getTID());
        mCustomerState = WorkStepVisitingCustomerState.getVisitingCustomerState(getMS137_WorkTemplateEntity().getTID());
        //endregion

        //region 标题栏 initTitle()
        findViewById(R.id.btnLeft).setOnClickListener(this);
        CharSequence title = MS20_Route_Entity.getCurrentVisitRouteName(getSelectRouteId());//先拿路线名,若拿不到则拿模版名称
        // Prefers the current route's name and falls back to the template name when the route name
        // is blank.
        getTextView(R.id.txvTitle).setText(TextUtils.isEmptyOrOnlyWhiteSpace(title) ? getMS137_WorkTemplateEntity().getWorkTemplateName() : title);
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48), 0, ScreenUtils.dip2px(52), 0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        // Single line, marquee ellipsize, a repeat limit of -1 (repeat forever) and focusability
        // together let a long title scroll instead of being cut off.
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);
        getImageButton(R.id.imgBtnAdd).setOnClickListener(this);
        getImageButton(R.id.imgBtnAdd).setImageResource(R.drawable.ic_add_customer);
        getImageButton(R.id.imgBtnSearch).setOnClickListener(this);
        getImageButton(R.id.imgBtnSearch).setImageResource(R.drawable.ic_all_customer);
        getImageButton(R.id.imgBtnQr).setImageResource(R.drawable.ic_qrcode_white);
        getImageButton(R.id.imgBtnQr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the visit QR page in the web screen with an empty title, not full screen,
                // title bar shown, and not landscape.
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", QRCode.getURL4MyInfoFromVisit());
                intent.putExtra("title", "");
                intent.putExtra("是否启用全屏", false);
                intent.putExtra("是否隐藏标题栏", false);
                intent.putExtra("是否使用横屏显示", false);
                startActivity(intent);
            }
        });

        getImageButton(R.id.imgBtnMap).setImageResource(R.drawable.ic_map_mode);
        getImageButton(R.id.imgBtnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map gets a converted copy of the current entities. A pin tap goes through
                // startVisit with the same checks as a row tap. Refresh requests rebuild from the
                // database, which also rewrites the header counters.
                CustomerMapActivity.start(mActivity, WorkCustomerEntity.change2CustomerEntityList(mEntitys), new CustomerMapCallBack() {
                    @Override
                    public void onCustomerClick(CustomerEntity entity) {
                        startVisit(WorkCustomerEntity.changeCustomer2WorkCustomerEntity(entity));
                    }

                    @Override
                    public List<CustomerEntity> onCustomerListNeedRefresh() {
                        return WorkCustomerEntity.change2CustomerEntityList(getCustomerEntityList());
                    }
                });
            }
        });
        //endregion

        //region 列表 initList()
        ListView mListView = (ListView) findViewById(R.id.listview);
        // Shows the empty placeholder when the list (or a filter result) has no rows.
        mListView.setEmptyView(findViewById(android.R.id.empty));
        mInnerAdapter = new InnerAdapter(this, mEntitys);
        mListView.setAdapter(mInnerAdapter);
        mListView.setOnItemClickListener(this);
        //region  initSwipeRefreshLayout()：初始化下拉刷新资源(加载方向顶部)
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        // Without a network the spinner is cancelled at once. Otherwise a new location request
        // starts, and the spinner is stopped in onReceivedValidLocation when the fix arrives.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    mSwipeRefreshLayout.setRefreshing(true);
                    mBaiduLocation.beginGetLocation(-1, CustomerListPlanRouteActivity.this);
                }
            }
        });
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(mListView, mSwipeRefreshLayout);
        //endregion
        //endregion
        mBaiduLocation.beginGetLocation(-1, this);
        // Set up front so a caller waiting for a result gets RESULT_OK however this screen closes.
        setResult(RESULT_OK);

        if (MenuPermissionConfig.isCheXiaoNotChuCheOrDataNotDownloaded(this)) {
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the location helper before the activity is torn down so no callbacks reach a
        // destroyed screen.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Takes the item from the adapter rather than from mEntitys, so positions map correctly
        // when a filter is active.
        startVisit((WorkCustomerEntity) parent.getAdapter().getItem(position));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the image receiver is active only while the
        // screen is in the foreground.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
    }

    /**
     * Returns false only while the adapter is not yet built. It stamps every entity with the
     * location (null is passed on as-is from onResume before the first fix), refreshes at once to
     * show new distances, and lets the background sort refresh again with the final order.
     */
    public boolean onReceivedValidLocation(LocationEx location) {
        if (mInnerAdapter == null || mEntitys == null) {
            return false;
        }
        try {
            synchronized (mEntitys) {
                for (WorkCustomerEntity entity : mEntitys) {
                    entity.setCurrentLocation(location);
                }
                onReceivedValidLocationAndSort(mEntitys, mInnerAdapter);
                mInnerAdapter.refresh();//刷新列表(显示距离)
            }
        } catch (Exception ex) {
            LogEx.e("onReceivedValidLocation", ex);
        }
        return true;
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        if (VSfaConfig.getIsGpsDetail()) {
            ToastEx.show(R.string.info_refresh_current_location);
        }
        if (!onReceivedValidLocation(location)) {
            isUnFinishedUpdateCurrentLocation = true;
        }
        if (!isUnFinishedUpdateCurrentLocation) {
            BaiduLocation.closeSilently(mBaiduLocation);
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mLocation = location;
    }

    /*按拜访状态和距离排序*/
    private void onReceivedValidLocationAndSort(final ArrayList<WorkCustomerEntity> entitys, final InnerAdapter innerAdapter) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    synchronized (entitys) {
                        String lastVisitCustomerID = mLastVisitState.getLastVisitCustomerID();
                        /*正在拜访在前,已拜访在后,其余按距离从小到大进行排序*/
                        Collections.sort(mEntitys, new Comparator<WorkCustomerEntity>() {
                            @Override
                            public int compare(WorkCustomerEntity lhs, WorkCustomerEntity rhs) {
                                if (lhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_01_拜访中) {
                                    return -1;
                                }
                                if (rhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_01_拜访中) {
                                    return 1;
                                }
                                if (lhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访) {
                                    return rhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访 ? 0 : 1;
                                }
                                if (rhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访) {
                                    return -1;
                                }
                                double ld = lhs.getDistance();
                                double rd = rhs.getDistance();
                                if (ld == rd) {
                                    return 0;
                                } else {
                                    if (ld == -1) {
                                        ld = Double.MAX_VALUE;
                                    }
                                    if (rd == -1) {
                                        rd = Double.MAX_VALUE;
                                    }
                                    return ld > rd ? 1 : -1;
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    LogEx.e("DownloadCustomerActivity", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after the sort, so the adapter redraws in the new order.
                innerAdapter.refresh();
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is registered on each resume; when a customer image download broadcasts,
        // rows are redrawn so placeholders give way to the saved photo.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mInnerAdapter != null) {
                    mInnerAdapter.refresh();
                }
            }
        });
        // Rebuilds under the list lock in a fixed order: first the visited IDs for startVisit,
        // then the list, then the last fix and a fresh sort, and finally a redraw.
        synchronized (mEntitys) {
            mHadVisitedCustomerList.clear();
            mHadVisitedCustomerList.addAll(getHadVisitedCustomerIds());
            mEntitys.clear();
            mEntitys.addAll(getCustomerEntityList());
            onReceivedValidLocation(mLocation);
            mInnerAdapter.refresh();
        }
    }


    /**
     * A visit in progress blocks every other customer with a dialog naming the unfinished one,
     * while the in-progress customer can be reopened. The visited check applies only when nothing
     * is in progress. Customers that pass go to the step manager with the args and template TID.
     */
    private void startVisit(WorkCustomerEntity mCustomer) {

        String visitingCustomerId = mLastVisitState.getLastVisitCustomerID();

        if (!TextUtils.isEmpty(visitingCustomerId)) {
            if (!mCustomer.getCustomerID().equals(visitingCustomerId)) {
                AlertDialogActivity.showOkMessageBox(this, R.string.info_ExistUnFinishedVisitTitle, getString(R.string.info_ExistUnFinishedWorkMsg, mLastVisitState.getLastVisitCustomerName()));
                return;
            }
        } else if (mHadVisitedCustomerList.contains(mCustomer.getCustomerID())) {
            Toast.makeText(this, "客户已拜访", Toast.LENGTH_SHORT).show();
            return;
        }
        WorkStepManagerActivity.start(this, BundleHelper.getArgs(this), getmMS137_WorkTemplateEntityTID(), mCustomer);
    }

    /**
     * Row adapter over the shared entity list. Filtering uses CustomerSearchOptions, and the
     * map/GPS area of each row routes its clicks to this adapter's onClick.
     */
    public static class InnerAdapter extends BaseAdapterEx4<WorkCustomerEntity, CustomerSearchDialog.CustomerSearchOptions>
            implements View.OnClickListener {
        /**
         * One status helper serves every row, and each row's badge is set through initView_Status
         * in convertView.
         */
        private CustomerListItemStatus mCustomerListItemStatus = new CustomerListItemStatus();//拜访状态展示

        public InnerAdapter(Context context, List<WorkCustomerEntity> dataList) {
            super(context, R.layout.work_by_customer_list_item, dataList);
        }

        @Override
        public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull WorkCustomerEntity realEntity) {
            CustomerListItemActionOrInfoBar.convertView(mContext, holder, realEntity);
            //region 客户图片
            if ("null".equals(realEntity.getCustormerImage())
                    || TextUtils.isEmpty(realEntity.getCustormerImage())) {
                holder.getImageView(R.id.imgCustomerPhone).setImageResource(R.drawable.ic_no_photo_customer_selector);
            } else {
                // If the file is not on local storage yet, a placeholder is shown and a download
                // starts; the broadcast registered in onResume later redraws the row with the
                // file.
                if (VSfaConfig.getImageSDFile(realEntity.getCustormerImage()).exists()) {
                    ImageUtils.setImageViewBitmap(holder.getImageView(R.id.imgCustomerPhone), VSfaConfig.getImageSDFile(realEntity.getCustormerImage()).getAbsolutePath());
                } else {
                    holder.getImageView(R.id.imgCustomerPhone).setImageResource(R.drawable.ic_default_photo_selector);
                    SyncServiceDwonCustomerImage.startDownloadImage(mContext, realEntity.getCustormerImage());
                }
            }
            //endregion

            //region initCustomerInfo(ViewHolder holder, final CustomerEntity realEntity)
            holder.getTextView(R.id.txvNumber).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(0, realEntity.getCustomerID()));
            holder.getTextView(R.id.txvOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(1, realEntity.getCustomerID()));
            holder.getTextView(R.id.txvShopOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(2, realEntity.getCustomerID()));
            holder.getTextView(R.id.txvPhone).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(3, realEntity.getCustomerID()));
            //endregion

            //region initGps(ViewHolder holder, WorkCustomerEntity entity)
            TextView tv_gpsName = (TextView) holder.getView(R.id.txvCustomerName);
            RelativeLayout mRelativeLayout = (RelativeLayout) holder.getView(R.id.layout_gps);
            final TextView mTextView = (TextView) holder.getView(R.id.tv_GPSName);
            TextView tv_visitIsCost = (TextView) holder.getView(R.id.tv_visitIsCost); // 有费用拜访
            if (realEntity.isFee()) {
                tv_visitIsCost.setVisibility(View.VISIBLE);
            } else {
                tv_visitIsCost.setVisibility(View.GONE);
            }
            TextView tv_visitIsAsset = (TextView) holder.getView(R.id.tv_visitIsAsset); // 资产拜访
            if (realEntity.isAsset()) {
                tv_visitIsAsset.setVisibility(View.VISIBLE);
            } else {
                tv_visitIsAsset.setVisibility(View.GONE);
            }
            // The cast truncates, so 850.7 m shows "850 米". Only values above 1000 after
            // truncation switch to kilometres: 1000.9 m still shows "1000 米". -1 marks an unknown
            // distance and gets the fixed label.
            int distance = (int) realEntity.getDistance();
            if (realEntity.getDistance() == -1){
                holder.getTextView(R.id.tv_distance).setText(R.string.label_todayvisit_unknown_distance);
            }else if (distance > 1000) {
                holder.getTextView(R.id.tv_distance).setText(String.format(Locale.getDefault(), "%s %s 公里", realEntity.getDirection(), MathUtils.round(realEntity.getDistance() / 1000, 2)));
            } else {
                holder.getTextView(R.id.tv_distance).setText(String.format(Locale.getDefault(), "%s %d 米", realEntity.getDirection(), distance));
            }

            TextView txvVisitStatus = (TextView) holder.getView(R.id.tv_status); // 拜访状态
            // 拜访状态   1：正在拜访 3：已拜访
            switch (realEntity.getVisitStatusCode()) {
                case WorkCustomerEntity.VISIT_STATU_CODE_01_拜访中:
                    mCustomerListItemStatus.initView_Status(txvVisitStatus, "", true, -1);
                    break;
                case WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访:
                    mCustomerListItemStatus.initView_Status(txvVisitStatus, "", false, 1);
                    break;
                default:
                    mCustomerListItemStatus.initView_Status(txvVisitStatus, realEntity.getCustomerID(), false, -1);
                    break;
            }

            tv_gpsName.setText(realEntity.getCustomerName());
            mTextView.setText(realEntity.getAddress());

            // 添加点击事件
            mRelativeLayout.setOnClickListener(this);
            mRelativeLayout.setTag(realEntity);
            //endregion
        }

        @Override
        @Nullable
        public Object getExtraData() {
            // Collects the distinct non-blank type, level and channel names from the unfiltered
            // items in first-seen order, returned as an array in that order. If an error occurs it
            // is logged and the lists gathered so far are returned.
            LinkedList<Object> typeNameList = new LinkedList<>();
            LinkedList<Object> levelNameList = new LinkedList<>();
            LinkedList<Object> channelNameList = new LinkedList<>();
            try {
                if (this.getOriginaItems() != null && this.getOriginaItems().size() > 0) {
                    for (WorkCustomerEntity entity : this.getOriginaItems()) {
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getTypeName())
                                && !typeNameList.contains(entity.getTypeName())) {
                            typeNameList.add(entity.getTypeName());
                        }
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getLevelName())
                                && !levelNameList.contains(entity.getLevelName())) {
                            levelNameList.add(entity.getLevelName());
                        }
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getCustomerChannelName())
                                && !channelNameList.contains(entity.getCustomerChannelName())) {
                            channelNameList.add(entity.getCustomerChannelName());
                        }
                    }
                }
            } catch (Exception ex) {
                LogEx.e("getExtraData", ex);
            }
            return new Object[]{typeNameList, levelNameList, channelNameList};
        }

        @Override
        public void onClick(View v) {
            WorkCustomerEntity entity = (WorkCustomerEntity) v.getTag();
            int id = v.getId();
            // Only the GPS area is handled. The map opens only when both longitude and latitude
            // parse to positive numbers; values that cannot be parsed count as 0 and get the
            // invalid-coordinates toast.
            if (id == R.id.layout_gps) {
                if (Utils.obj2double(entity.getLNG(), 0) > 0 && Utils.obj2double(entity.getLAT(), 0) > 0) {
                    MapUtils.showOnePointOnMap(mContext, TextUtils.valueOfNoNull(entity.getCustomerName()), TextUtils.valueOfNoNull(entity.getLNG()), TextUtils.valueOfNoNull(entity.getLAT()));
                } else {
                    Toast.makeText(mContext, R.string.info_LongitudeOrLatitudeInvalid, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        @Nullable
        protected List<WorkCustomerEntity> performFiltering(@NonNull final List<WorkCustomerEntity> originaList,
                                                            @NonNull final CustomerSearchDialog.CustomerSearchOptions filterOptions) {
            // Two modes: non-blank search text wins and matches by substring alone; otherwise the
            // dialog criteria apply. Name, number, contact and address are joined without a
            // separator, so a match can span fields: a name ending in "AB" followed by number "12"
            // matches "B1".
            final List<WorkCustomerEntity> result = new ArrayList<>();
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(filterOptions.SearchText)) {//如果在搜索栏中搜索
                final StringBuilder strBuilder = new StringBuilder();
                for (WorkCustomerEntity entity : originaList) {
                    strBuilder.delete(0, strBuilder.length());
                    strBuilder.append(entity.getCustomerName());
                    strBuilder.append(entity.getCustomerNumber());
                    strBuilder.append(entity.getContactor());
                    strBuilder.append(entity.getAddress());
                    if (strBuilder.toString().contains(filterOptions.SearchText)) {
                        result.add(entity);
                    }
                }
            } else {//如果在搜索筛选接口中搜索
                boolean isUseName = !TextUtils.isEmptyOrOnlyWhiteSpace(filterOptions.Name);
                // "全部" is treated like a blank value, so that criterion is switched off.
                boolean isUseClassName = !TextUtils.isEmptyOrOnlyWhiteSpace(filterOptions.ClassName) && !"全部".equals(filterOptions.ClassName);
                boolean isUseLevel = !TextUtils.isEmptyOrOnlyWhiteSpace(filterOptions.Level) && !"全部".equals(filterOptions.Level);
                boolean isUseChannel = !TextUtils.isEmptyOrOnlyWhiteSpace(filterOptions.Channel) && !"全部".equals(filterOptions.Channel);
                List<String> nextVisitCustomer = new ArrayList<String>();
                // The next-visit-date criterion is resolved into a customer ID list from the visit
                // summary table before the loop.
                boolean hasNextVisitDate = !TextUtils.isEmptyOrOnlyWhiteSpace(filterOptions.NextVisitDate) && !"全部".equals(filterOptions.NextVisitDate);
                if (hasNextVisitDate) {
                    nextVisitCustomer.addAll(TS98_VisitSummaryEntity.DAO.getMatchedCustomerIdList(filterOptions.NextVisitDate));
                }
                // With no criterion active, the original list itself is returned instead of a
                // copy.
                if (!isUseName && !isUseClassName && !isUseLevel && !isUseChannel && !hasNextVisitDate) {
                    return originaList;
                }
                final StringBuilder strBuilder = new StringBuilder();
                for (WorkCustomerEntity entity : originaList) {
                    strBuilder.delete(0, strBuilder.length());
                    strBuilder.append(entity.getCustomerName());
                    strBuilder.append(entity.getCustomerNumber());
                    strBuilder.append(entity.getContactor());
                    strBuilder.append(entity.getAddress());
                    // Every active criterion must hold. The name uses the same joined-text
                    // substring test, while class, level and channel must equal the entity's type,
                    // level and channel names exactly.
                    if ((!isUseName || strBuilder.toString().contains(filterOptions.Name))
                            && (!isUseClassName || filterOptions.ClassName.equals(entity.getTypeName()))
                            && (!isUseLevel || filterOptions.Level.equals(entity.getLevelName()))
                            && (!isUseChannel || filterOptions.Channel.equals(entity.getCustomerChannelName()))
                            && (!hasNextVisitDate || nextVisitCustomer.contains(entity.getCustomerID()))) {
                        result.add(entity);
                    }
                }
            }
            return result;
        }

    }
}
