/*
 * Shows the customer list for a delivery work template and starts customer visits from it. Each
 * resume rebuilds the list from local data in a fixed order: the customer being visited, then
 * planned unvisited deliveries, then visited customers. The same rebuild refreshes the three
 * summary counters and applies the last known location, so entries can be re-sorted by visit
 * status and distance on a background task. The list mEntitys backs the adapter and is locked
 * during rebuilds, location updates and sorting. List taps, the map and the customer picker all
 * hand the chosen customer to startVisit, which allows only one unfinished visit at a time.
 */
package net.fentalio.vsfa.v031v.worktemplate.type06;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitedDownLoadCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemDisplayConfig;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromRouteVisitActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListWithStatusAdapter2;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapActivity;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapCallBack;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;
import net.fentalio.vsfa.v129v.jmlmp.GaoJiDutyAndBabyMomCustomerListActivity;
import net.fentalio.vsfa.v129v.jmlmp.GaoJiDutyAndBabyMomManager;

public class CustomerListNeedDeliveryActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LocationReceivedListener {

    /**
     * Parsed lazily from the launch arguments by getMS137_WorkTemplateEntity and kept once
     * non-null.
     */
    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;
    /**
     * Holds the in-progress visit for this template (customer ID, name, route IDs, off-route
     * flag). It is created in onCreate before anything reads it, because list building and
     * startVisit both depend on it.
     */
    private WorkStepState mLastVisitState;

    /**
     * Shared with the adapter as its backing list. reload, the location update and the background
     * sort all synchronize on this same object, so the list is never cleared while it is being
     * sorted.
     */
    private final ArrayList<WorkCustomerEntity> mEntitys = new ArrayList<WorkCustomerEntity>();
    private CustomerListWithStatusAdapter2 mInnerAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private BaiduLocation mBaiduLocation;


    /**
     * Builds the list in display order. The local in-progress customer comes first; only if there
     * is none is the online visiting customer tried. Planned unvisited and visited customers
     * follow. As a side effect it rewrites the three counter text views, so it must run on the
     * main thread. The V5 delivery flag selects which count queries are used, and only the legacy
     * planned-count query is filtered by the current date.
     */
    public List<WorkCustomerEntity> getCustomerEntityList(){
        List<WorkCustomerEntity> result = new ArrayList<WorkCustomerEntity>();
        if(!getCustomerEntityList_addVisitingCustomer(result))
            getCustomerEntityList_addVisitingCustomerOnline(result);
        getCustomerEntityList_addPlanedUnVisitList(result);
        getCustomerEntityList_addVisitedCustomerList(result);
        if(CM01_LesseeCM.isEnableV5_NewDelivery()) {
            getTextView(R.id.txvInfo1).setText(getString(R.string.label_planed_customer_count,
                    DBHelper.getStringByArgs(R.string.get_had_planned_deliver_customer_count_v5)));
            getTextView(R.id.txvInfo2).setText(getString(R.string.label_visited_customer_count,
                    DBHelper.getStringByArgs(R.string.get_visited_customer_count_by_worktemplate, VSfaInnerClock.getCurrentDateTime4DB(), getmMS137_WorkTemplateEntityTID())));
            getTextView(R.id.txvInfo3).setText(getString(R.string.label_need_deliverd_customer_count,
                    DBHelper.getString(R.string.get_need_delivery_customer_count_v5)));
        }else{
            getTextView(R.id.txvInfo1).setText(getString(R.string.label_planed_customer_count,
                    DBHelper.getStringByArgs(R.string.get_had_planned_deliver_customer_count, VSfaInnerClock.getCurrentDateTime4DB())));
            getTextView(R.id.txvInfo2).setText(getString(R.string.label_visited_customer_count,
                    DBHelper.getStringByArgs(R.string.get_visited_customer_count_by_worktemplate, VSfaInnerClock.getCurrentDateTime4DB(), getmMS137_WorkTemplateEntityTID())));
            getTextView(R.id.txvInfo3).setText(getString(R.string.label_need_deliverd_customer_count,
                    DBHelper.getString(R.string.get_need_delivery_customer_count)));
        }
        return result;
    }

    /**
     * The last visited customer's ID is passed to the query together with the planned set. The
     * legacy query is also scoped to the template's TID, while the V5 query is not.
     */
    private void getCustomerEntityList_addPlanedUnVisitList(List<WorkCustomerEntity> target){
        if(CM01_LesseeCM.isEnableV5_NewDelivery()) {
            target.addAll(WorkCustomerEntity.DAO().getPlannedDeliveryCustomerListUnVisitV5(mLastVisitState.getLastVisitCustomerID()));
        }else {
            target.addAll(WorkCustomerEntity.DAO().getPlannedDeliveryCustomerListUnVisit(getMS137_WorkTemplateEntity().getTID(), mLastVisitState.getLastVisitCustomerID()));
        }
    }

    /**
     * Visited rows are enriched from the customer JSON saved at download time. Address, contacts,
     * image and number are copied over. A row with no saved JSON, or JSON that fails to parse, is
     * still added with its own values.
     */
    private void getCustomerEntityList_addVisitedCustomerList(List<WorkCustomerEntity> target){
        WorkStepVisitedDownLoadCustomerState wsvdcs = new WorkStepVisitedDownLoadCustomerState();
        List<WorkCustomerEntity> visitedCustomerList = WorkCustomerEntity.DAO().getVisitedCustomerList(getmMS137_WorkTemplateEntityTID());
        for (WorkCustomerEntity workCustomerEntity : visitedCustomerList) {
            String visitedDownCustomerJSON = wsvdcs.getHadVisitedDownCustomer(workCustomerEntity.getCustomerID());
            if(TextUtils.isEmpty(visitedDownCustomerJSON)){
                continue;
            }
            CustomerEntity customerEntity = JsonUtils.fromJson(visitedDownCustomerJSON, CustomerEntity.class);
            if(customerEntity!=null){
                workCustomerEntity.setAddress(customerEntity.getAddress());
                workCustomerEntity.setContactor(customerEntity.getContactor());
                workCustomerEntity.setContactorTel(customerEntity.getContactorTel());
                workCustomerEntity.setContactorPhone(customerEntity.getContactorPhone());
                workCustomerEntity.setCustormerImage(customerEntity.getCustormerImage());
                workCustomerEntity.setCustomerNumber(customerEntity.getCustomerNumber());
            }
        }
        target.addAll(visitedCustomerList);
    }

    /**
     * Returns true only when a local record exists for the in-progress customer ID. In that case
     * the caller skips the online lookup. The route, plan route and off-route flag ("1" or "0")
     * are taken from the saved visit state rather than from the record.
     */
    private boolean getCustomerEntityList_addVisitingCustomer(List<WorkCustomerEntity> target){
        final WorkCustomerEntity lastVisitCustomer = WorkCustomerEntity.DAO()
                .getVisitingCustomer(mLastVisitState.getLastVisitCustomerID());
        if(lastVisitCustomer!=null){
            lastVisitCustomer.setIsOutLine(mLastVisitState.getLastVisitCustomerIsOutLine()?"1":"0");
            lastVisitCustomer.setRouteID(mLastVisitState.getLastVisitRouteID());
            lastVisitCustomer.setRoutePlanID(mLastVisitState.getLastVisitPlanRouteID());
            target.add(lastVisitCustomer);
            return true;
        }
        return false;
    }

    /**
     * The fallback customer gets mLocation at once, so it has a position before the next location
     * fix arrives.
     */
    private void getCustomerEntityList_addVisitingCustomerOnline(List<WorkCustomerEntity> target){
        final WorkCustomerEntity onLineLastVisitingCustomer = WorkStepVisitingCustomerState
                .getVisitingWorkCustomerEntityByMs137Id(getMS137_WorkTemplateEntity().getTID());
        if(onLineLastVisitingCustomer!=null){
            onLineLastVisitingCustomer.setCurrentLocation(mLocation);
            target.add(onLineLastVisitingCustomer);
        }
    }

    /**
     * Returns null when the launch arguments lack the key. onCreate dereferences the result
     * directly, so this activity must be started with that key present.
     */
    protected MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        if ((mMS137_WorkTemplateEntity == null) && BundleHelper.getArgs(this).containsKey("\u5f53\u524d\u5de5\u4f5c\u6a21\u7248Entity\u5bf9\u5e94\u7684JSON")) {
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(BundleHelper.getArgs(this).getString("\u5f53\u524d\u5de5\u4f5c\u6a21\u7248Entity\u5bf9\u5e94\u7684JSON"), MS137_WorkTemplateEntity.class);
        }
        return mMS137_WorkTemplateEntity;
    }

    protected String getmMS137_WorkTemplateEntityTID(){
        return getMS137_WorkTemplateEntity() == null ? null : getMS137_WorkTemplateEntity().getTID();
    }

    /**
     * Error toasts from the location client appear only when detailed GPS output is enabled in the
     * config.
     */
    private void initBaiduLocation(){
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
    }

    @Override
    public void onClick(@NonNull View view) {
        // imgBtnAdd forwards all extras of this activity's own intent. imgBtnSearch opens one of
        // two customer pickers, depending on GaoJiDutyAndBabyMomManager.isEnable(), and both are
        // limited to the template's pop range.
        int id = view.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.imgBtnAdd) {//添加路线外客户
            Intent intent = new Intent(mContext,CustomerListNearbyFromRouteVisitActivity.class);
            intent.putExtras(getIntent());
            startActivity(intent);
        } else if (id == R.id.imgBtnSearch) {//所有客户
            AvoidOnActivityResultListener listener = new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    // A cancelled picker, or a result from which no customer can be read, leaves
                    // the screen unchanged. When whenIsNotMyCustomer returns true it takes over
                    // the flow and calls startVisit only through the callback it was given.
                    if (resultCode != RESULT_OK) {
                        return;
                    }
                    CustomerEntity entity = CustomerListSelectModeActivity.getCustomerEntityFromIntentData(data);
                    if (entity == null) {
                        LogEx.w("selectCustomer", "onCustomerSelected", "entity == null");
                        return;
                    }
                    if (CustomerListNearbyFromRouteVisitActivity.whenIsNotMyCustomer(mContext, entity,
                            () -> startVisit(WorkCustomerEntity.changeCustomer2WorkCustomerEntity(entity))))return;
                    startVisit(WorkCustomerEntity.changeCustomer2WorkCustomerEntity(entity));
                }
            };
            if(GaoJiDutyAndBabyMomManager.isEnable()) {
                GaoJiDutyAndBabyMomCustomerListActivity.start(this,getMS137_WorkTemplateEntity().getPopRange(), listener);
            }else{
                CustomerListSelectModeActivity.start(this, getMS137_WorkTemplateEntity().getPopRange(), listener);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_plan_route);
        initBaiduLocation();
        // Must happen before any reload, since list building and startVisit read this state.
        this.mLastVisitState = new WorkStepState(getMS137_WorkTemplateEntity().getTID());

        findViewById(R.id.btnLeft)
                .setOnClickListener(new OnNoRepeatClickListener(this));
        getTextView(R.id.txvTitle).setText(getMS137_WorkTemplateEntity().getWorkTemplateName());
        getImageButton(R.id.imgBtnAdd).setOnClickListener(new OnNoRepeatClickListener(this));
        getImageButton(R.id.imgBtnAdd).setImageResource(R.drawable.ic_add_customer);
        getImageButton(R.id.imgBtnSearch).setOnClickListener(new OnNoRepeatClickListener(this));
        getImageButton(R.id.imgBtnSearch).setImageResource(R.drawable.ic_all_customer);
        getImageButton(R.id.imgBtnQr).setImageResource(R.drawable.ic_qrcode_white);
        getImageButton(R.id.imgBtnQr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", QRCode.getURL4MyInfoFromVisit());
                intent.putExtra("title", "");
                intent.putExtra("\u662f\u5426\u542f\u7528\u5168\u5c4f", false);
                intent.putExtra("\u662f\u5426\u9690\u85cf\u6807\u9898\u680f", false);
                intent.putExtra("\u662f\u5426\u4f7f\u7528\u6a2a\u5c4f\u663e\u793a", false);
                startActivity(intent);
            }
        });
        getImageButton(R.id.imgBtnMap).setImageResource(R.drawable.ic_map_mode);
        getImageButton(R.id.imgBtnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map receives the adapter's current items. Its refresh callback reloads this
                // list first, so the map gets the rebuilt data converted to CustomerEntity, or
                // null if the adapter has no items.
                CustomerMapActivity.start(mActivity, mInnerAdapter.getItems(), new CustomerMapCallBack() {
                    @Override
                    public void onCustomerClick(@NonNull CustomerEntity customerEntity) {
                        startVisit(WorkCustomerEntity.changeCustomer2WorkCustomerEntity(customerEntity));
                    }

                    @Nullable
                    @Override
                    public List<CustomerEntity> onCustomerListNeedRefresh() {
                        reload();
                        return mInnerAdapter.getItems() == null ? null : WorkCustomerEntity.change2CustomerEntityList(mInnerAdapter.getItems());
                    }
                });
            }
        });

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // Each row's four info fields are filled from the local delivery display config. The slots
        // 0 to 3 are looked up by customer ID, not read from the entity.
        listView.setAdapter(mInnerAdapter = new net.fentalio.vsfa.v102v.customer.list.CustomerListWithStatusAdapter2(CustomerListNeedDeliveryActivity.this, mEntitys) {
            @Override
            protected void convertView_4Info(BaseAdapterEx3.ViewHolder holder, WorkCustomerEntity customerEntity) {
                holder.getTextView(R.id.txvNumber).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal4Delivery(0, customerEntity.getCustomerID()));
                holder.getTextView(R.id.txvOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal4Delivery(1, customerEntity.getCustomerID()));
                holder.getTextView(R.id.txvShopOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal4Delivery(2, customerEntity.getCustomerID()));
                holder.getTextView(R.id.txvPhone).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal4Delivery(3, customerEntity.getCustomerID()));
            }
        });
        listView.setOnItemClickListener(this);

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                // With no network the spinner is stopped and nothing else happens. Otherwise, when
                // frequent refresh is enabled, delivery data is downloaded first, and a failed
                // download stops the spinner. In the other branch only a new location is
                // requested, and the spinner is cleared when that location arrives.
                public void onRefresh() {
                    if(!NetUtils.checkNetworkIsAvailable(mContext)){
                        mSwipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    mSwipeRefreshLayout.setRefreshing(true);
                    if(CM01_LesseeCM.isDeliveryListRefreshOffen()){
                        new DownDeliveryDialog(mActivity, new DownDeliveryDialog.OnDownloadListener() {
                            @Override
                            public void onDownloadSuccess() {
                                reload();
                                tryBeginGetLocation();
                            }

                            @Override
                            public void onDownloadFaild() {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }).show();
                    }else {
                        tryBeginGetLocation();
                    }
                }
            }
        );
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(listView,mSwipeRefreshLayout);
        // An initial fix is requested right away so the first list can be sorted by distance.
        tryBeginGetLocation();
        // Set up front, so the caller receives RESULT_OK however this screen is closed.
        setResult(RESULT_OK);

        // When the limit is disabled, delivery data is downloaded automatically once per day and
        // the list reloads on success, while a failed download is ignored. Otherwise the menu
        // permission check runs instead.
        if(CM01_LesseeCM.isDisableCheXiaoLimit()){
            //每天首次进入时自动下载车销数据
            if(VSfaConfig.isTodayFirstTimeDownloadDeliveryData()){
                new DownDeliveryDialog(mActivity, new DownDeliveryDialog.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess() {
                        reload();
                    }

                    @Override
                    public void onDownloadFaild() {

                    }
                }).show();
            }
        }else {
            MenuPermissionConfig.isCheXiaoNotChuCheOrDataNotDownloaded(this, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The item is read from the adapter, not from mEntitys, so the position matches what the
        // adapter currently shows.
        WorkCustomerEntity entity = (WorkCustomerEntity) (adapterView.getAdapter().getItem(position));
        startVisit(entity);
    }

    @Override
    public void onPause() {
        // Stops location updates and drops the image receiver that onResumeNow registers, so the
        // two calls stay paired across pause and resume.
        BaiduLocation.closeSilently(this.mBaiduLocation);
        super.onPause();
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
    }

    /**
     * Becomes true when a fix arrives before the adapter exists. While it is true the location
     * client is not closed and the refresh spinner is not cleared.
     */
    private boolean isUnFinishedUpdateCurrentLocation = false;
    /**
     * Returns false only when the adapter has not been built yet. Otherwise every entry gets the
     * location, a background re-sort is queued, and the adapter is refreshed at once, before the
     * sort finishes. Exceptions are logged and still count as handled.
     */
    public boolean onReceivedValidLocation(LocationEx location){
        if(null == mInnerAdapter) {
            return false;
        }
        try {
            synchronized (mEntitys) {
                for (WorkCustomerEntity ce : mEntitys)
                    ce.setCurrentLocation(location);
                onReceivedValidLocationAndSort(mEntitys, mInnerAdapter);
                mInnerAdapter.refresh();
            }
        }catch (Exception ex){
            LogEx.e("onReceivedValidLocation", ex);
        }
        return true;
    }

    /**
     * Starts from the last location the manager knows. reload and the online visiting customer use
     * it, so the distances have a value before any new fix.
     */
    private LocationEx mLocation = LocationManager.getLastLocation();

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        if(VSfaConfig.getIsGpsDetail()) {
            ToastEx.show(R.string.info_refresh_current_location);
        }
        if(!onReceivedValidLocation(location)){
            isUnFinishedUpdateCurrentLocation = true;
        }
        if(!isUnFinishedUpdateCurrentLocation) {
            BaiduLocation.closeSilently(this.mBaiduLocation);
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mLocation = location;
    }

    /**
     * The sort runs off the main thread while holding the list lock. refilter then runs in
     * onPostExecute on the main thread, so the adapter picks up the new order.
     */
    private void onReceivedValidLocationAndSort(final ArrayList<WorkCustomerEntity> entitys, final CustomerListWithStatusAdapter2 innerAdapter) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params){
                try {
                    synchronized (entitys) {
                        CustomerListNeedDeliveryActivity.this.mLastVisitState
                                .getLastVisitCustomerID();
                        // The order is in-visit customers first, visited customers last, and
                        // everyone else by ascending distance. A distance of -1 sorts after every
                        // known distance.
                        Collections.sort(CustomerListNeedDeliveryActivity.this.mEntitys, new Comparator<WorkCustomerEntity>() {
                            @Override
                            public int compare(WorkCustomerEntity lhs, WorkCustomerEntity rhs) {
                                //正在拜访的客户要在最前
                                if(lhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_01_拜访中)
                                    return rhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_01_拜访中 ? 0 : -1;
                                if(rhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_01_拜访中)
                                    return 1;
                                if (lhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访)//拜访完成客户要在最后
                                    return rhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访 ? 0 : 1;
                                if (rhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访)
                                    return -1;
                                double l = lhs.getDistance();
                                double r = rhs.getDistance();
                                if (l == r) return 0;
                                // Worked example: with l = 300 and r = 120, l - r > 0 gives 1, so
                                // 120 comes first. With l = -1 and r = 50, the result is 1, so the
                                // entry with unknown distance moves after the known one.
                                return l == -1 ? 1 : (r == -1 ? -1 : (l - r > 0 ? 1 : -1));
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
                innerAdapter.refilter();
            }
        }.execute();
    }

    @Override
    public void onResumeNow() {
        // When customer images finish downloading, the rows are redrawn without rebuilding the
        // list.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mInnerAdapter != null) {
                    mInnerAdapter.refresh();
                }
            }
        });
        // The list is rebuilt on every resume, so returning from a visit shows the updated
        // statuses and counters.
        reload();
    }

    /**
     * Rebuilds the list under the lock and re-applies mLocation, which also queues a sort. It then
     * refilters. It needs mInnerAdapter to exist, which onCreate ensures before the first resume.
     */
    private void reload() {
        synchronized (mEntitys) {
            mEntitys.clear();
            mEntitys.addAll(getCustomerEntityList());
            onReceivedValidLocation(mLocation);
            mInnerAdapter.refilter();
        }
    }

    private void startVisit(WorkCustomerEntity entity) {

        // While a visit is unfinished, only that same customer can be opened. For example, if
        // customer A is in progress, tapping B shows a warning that names A, while tapping A goes
        // ahead. With no visit in progress, a customer whose status is VISIT_STATU_CODE_03_已拜访 is
        // refused with a toast.
        String lastVisitCustomerID = mLastVisitState.getLastVisitCustomerID();
        if(!TextUtils.isEmpty(lastVisitCustomerID)){
            if(!entity.getCustomerID().equals(lastVisitCustomerID)){
                final String strMsg = this.getString(R.string.info_ExistUnFinishedWorkMsg, mLastVisitState.getLastVisitCustomerName());
                MessageUtils.showOkMessageBox(this, this.getString(R.string.title_warning), strMsg);
                return;
            }
        }
        else{
            if((entity.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访)){
                ToastEx.makeTextAndShowShort(R.string.info_cus_had_visited);
                return;
            }
        }
        // The work-step screen opens only from the callback of checkIs车存变更, with the launch
        // arguments, the template TID and the chosen entity.
        DownDeliveryDialog.checkIs车存变更(this, getMS137_WorkTemplateEntity(), entity.getCustomerID(), () -> {
        WorkStepManagerActivity.start(this, BundleHelper.getArgs(this), getmMS137_WorkTemplateEntityTID(), entity);
        });
    }

    private void tryBeginGetLocation() {

        // The reason tips are shown and coarse and fine location are requested. Only after that
        // callback runs does the client start, with the base precision from GPSConfigEntity and
        // this activity as the listener.
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), this), Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
