/*
 * Shows the delivery customers of one work template and lets the user start a visit from the list,
 * the map or a search. Each time the activity resumes, the list is rebuilt in a fixed order: the
 * customer now being visited, then planned deliveries not yet visited, then visited customers. The
 * header counters are refreshed at the same time. Location fixes from BaiduLocation are copied
 * onto every entry, and a background task then sorts the list by visit status and distance. The
 * backing list mEntitys is shared with the adapter and with that task, so each change to it is
 * made while synchronized on it. mLastVisitState is also shared, and startVisit uses it to decide
 * whether a visit may begin.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.app.Activity;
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
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MapUtils;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListLocalSearchActivity;
import net.fentalio.vsfa.v102v.customer.CustomerListItemActionOrInfoBar;
import net.fentalio.vsfa.v102v.customer.CustomerListItemDisplayConfig;
import net.fentalio.vsfa.v102v.customer.CustomerListItemStatus;
import net.fentalio.vsfa.v102v.customer.CustomerSearchDialog;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapActivity;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapCallBack;
import net.fentalio.vsfa.v104v.work.entity.TS98_VisitSummaryEntity;

public class CustomerListNeedDeliveryActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LocationReceivedListener {
    /**
     * Handed to InnerAdapter in onCreate, so clearing and refilling it here changes what the list
     * shows after the next refresh. The location callback and the sort task also lock on this
     * object.
     */
    private final ArrayList<WorkCustomerEntity> mEntitys = new ArrayList<>();
    private InnerAdapter mInnerAdapter;
    private BaiduLocation mBaiduLocation;
    /**
     * The last fix received. It stays null until the first callback, so onResume may apply a null
     * location to the entries.
     */
    private LocationEx mLocation;
    /**
     * Set to true when a fix arrives before the adapter exists. No code here sets it back to
     * false, so once it is set, later fixes keep the locator open and leave the refresh spinner
     * alone.
     */
    private boolean isUnFinishedUpdateCurrentLocation = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;
    private WorkStepVisitingCustomerState mCustomerState;
    private WorkStepState mLastVisitState;

    /**
     * Returns a new list rather than changing mEntitys. As a side effect it rewrites the three
     * header counters from database queries. onResume and the map's refresh callback both call it,
     * so either call updates the header.
     */
    public List<WorkCustomerEntity> getCustomerEntityList() {
        ArrayList<WorkCustomerEntity> result = new ArrayList<>();
        // The online state is asked only when the local lookup finds nothing, so these two sources
        // add at most one visiting entry.
        if(!getCustomerEntityList_addVisitingCustomer(result))
        {
            getCustomerEntityList_addVisitingCustomerOnline(result);
        }
        getCustomerEntityList_addPlanedUnVisitList(result);
        getCustomerEntityList_addVisitedCustomerList(result);
        //重要信息区 - 统计
        getTextView(R.id.txvInfo1).setText(getString(R.string.label_planed_customer_count,
                DBHelper.getStringByArgs(R.string.get_had_planned_deliver_customer_count)));
        // The visited count is filtered by the current database time and by this template's TID.
        // The planned and need-delivery counts take no template argument.
        getTextView(R.id.txvInfo2).setText(getString(R.string.label_visited_customer_count,
                DBHelper.getStringByArgs(R.string.get_visited_customer_count_by_worktemplate, VSfaInnerClock.getCurrentDateTime4DB(), getmMS137_WorkTemplateEntityTID())));
        getTextView(R.id.txvInfo3).setText(getString(R.string.label_need_deliverd_customer_count,
                DBHelper.getString(R.string.get_need_delivery_customer_count)));
        return result;
    }

    /**
     * Takes the planned-delivery customers not yet visited for this template. The DAO query also
     * receives the ID of the last visited customer.
     */
    private void getCustomerEntityList_addPlanedUnVisitList(ArrayList<WorkCustomerEntity> customerEntityList) {
        List<WorkCustomerEntity> list = WorkCustomerEntity.DAO().getPlannedDeliveryCustomerListUnVisit(
                this.getMS137_WorkTemplateEntity().getTID(), mLastVisitState.getLastVisitCustomerID());
        customerEntityList.addAll(list);
    }

    /**
     * Every visited customer is added. When downloaded customer JSON exists, it overwrites the
     * address, contact, phone, image and number from the database row.
     */
    private void getCustomerEntityList_addVisitedCustomerList(ArrayList<WorkCustomerEntity> customerEntityList) {
        WorkStepVisitedDownLoadCustomerState hasVisitCustomerState = new WorkStepVisitedDownLoadCustomerState();

        List<WorkCustomerEntity> customerListForRoute = WorkCustomerEntity.DAO().getVisitedCustomerList(getmMS137_WorkTemplateEntityTID());
        for(WorkCustomerEntity workCustomerEntity : customerListForRoute){
            String customerEntityJson = hasVisitCustomerState.getHadVisitedDownCustomer(workCustomerEntity.getCustomerID());
            // With no downloaded JSON, the entry keeps its database values but is still added
            // below.
            if (TextUtils.isEmpty(customerEntityJson)) {
                continue;
            }
            CustomerEntity customer = JsonUtils.fromJson(customerEntityJson, CustomerEntity.class);
            // If the JSON does not parse into an object, the entry is left as it was.
            if(customer!=null) {
                workCustomerEntity.setAddress(customer.getAddress());
                workCustomerEntity.setContactor(customer.getContactor());
                workCustomerEntity.setContactorPhone(customer.getContactorPhone());
                workCustomerEntity.setCustormerImage(customer.getCustormerImage());
                workCustomerEntity.setCustomerNumber(customer.getCustomerNumber());
            }
        }
        customerEntityList.addAll(customerListForRoute);
    }

    /**
     * Returns true only when the DAO finds a visiting record for the last-visit customer ID. The
     * off-route flag (as "1" or "0") and the route and route-plan IDs are copied onto it from the
     * saved step state.
     */
    private boolean getCustomerEntityList_addVisitingCustomer(ArrayList<WorkCustomerEntity> customerEntityList) {
        WorkCustomerEntity workCustomerEntity = WorkCustomerEntity.DAO().getVisitingCustomer(mLastVisitState.getLastVisitCustomerID());
        if(workCustomerEntity!= null){
            workCustomerEntity.setIsOutLine(mLastVisitState.getLastVisitCustomerIsOutLine()?"1":"0");
            workCustomerEntity.setRouteID(mLastVisitState.getLastVisitRouteID());
            workCustomerEntity.setRoutePlanID(mLastVisitState.getLastVisitPlanRouteID());
            customerEntityList.add(workCustomerEntity);
            return true;
        }
        return false;
    }

    /**
     * Fallback visiting entry, taken from the online visiting state. It is marked with visit
     * status "1" and given the current fix, which may still be null.
     */
    private void getCustomerEntityList_addVisitingCustomerOnline(ArrayList<WorkCustomerEntity> customerEntityList) {
        WorkCustomerEntity workCustomerEntity = mCustomerState.getCustomer();
        if(workCustomerEntity == null) {
            return ;
        }
        workCustomerEntity.setVisitStatus("1");
        workCustomerEntity.setCurrentLocation(mLocation);
        customerEntityList.add(workCustomerEntity);
    }

    /**
     * Parses the template JSON from the launch arguments once and caches it. Without that key it
     * returns null, and onCreate calls getTID on it directly, so the activity has to be started
     * with that extra.
     */
    protected MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        if (mMS137_WorkTemplateEntity == null && BundleHelper.getArgs(this).containsKey("当前工作模版Entity对应的JSON")) {
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(BundleHelper.getArgs(this).getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        }
        return mMS137_WorkTemplateEntity;
    }

    /**
     * Null-safe TID lookup that goes through the lazy parser above.
     */
    protected String getmMS137_WorkTemplateEntityTID() {
        return getMS137_WorkTemplateEntity() == null ? null : getMS137_WorkTemplateEntity().getTID();
    }

    /**
     * Error toasts from the locator appear only when the detailed GPS setting is on.
     */
    private void initBaiduLocation()
    {
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
    }

    /**
     * The add and search screens both receive this activity's own arguments, so they get the same
     * template JSON.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.imgBtnAdd:
                Intent intent = new Intent(this, CustomerNearbyListFromDailyWorkActivity.class);
                intent.putExtras(BundleHelper.getArgs(this));
                startActivity(intent);
                break;
            case R.id.imgBtnSearch:
                intent = new Intent(this, CustomerListLocalSearchActivity.class);
                intent.putExtras(BundleHelper.getArgs(this));
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The locator and the two step-state objects are created here, before onResume runs
        // getCustomerEntityList, which reads mLastVisitState and mCustomerState.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_plan_route);
        initBaiduLocation();
        mLastVisitState = new WorkStepState(getMS137_WorkTemplateEntity().getTID());
        mCustomerState = WorkStepVisitingCustomerState.getVisitingCustomerState(getMS137_WorkTemplateEntity().getTID());

        findViewById(R.id.btnLeft).setOnClickListener(this);
        getTextView(R.id.txvTitle).setText(getMS137_WorkTemplateEntity().getWorkTemplateName());
        getImageButton(R.id.imgBtnAdd).setOnClickListener(this);
        getImageButton(R.id.imgBtnAdd).setImageResource(R.drawable.ic_add_customer);
        getImageButton(R.id.imgBtnSearch).setOnClickListener(this);
        getImageButton(R.id.imgBtnSearch).setImageResource(R.drawable.ic_all_customer);
        getImageButton(R.id.imgBtnQr).setImageResource(R.drawable.ic_qrcode_white);
        // Opens a web page for the user's QR code from the visit, with full screen, hidden title
        // bar and landscape all turned off.
        getImageButton(R.id.imgBtnQr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
            public void onClick(View view) {
                // The map gets the entries as they stand. A tap on a marker converts the customer
                // back and goes through startVisit, so the same visit rules apply. A refresh
                // rebuilds the data through getCustomerEntityList, which also rewrites the header
                // but leaves mEntitys as it is.
                CustomerMapActivity.start(mActivity, WorkCustomerEntity.change2CustomerEntityList(mEntitys), new CustomerMapCallBack() {
                    @Override
                    public void onCustomerClick(CustomerEntity customerEntity) {
                        startVisit(WorkCustomerEntity.changeCustomer2WorkCustomerEntity(customerEntity));
                    }

                    @Nullable
                    @Override
                    public List<CustomerEntity> onCustomerListNeedRefresh() {
                        return WorkCustomerEntity.change2CustomerEntityList(getCustomerEntityList());
                    }
                });
            }
        });

        ListView listView = (ListView)findViewById(R.id.listview);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // The adapter wraps mEntitys itself, so the refill in onResume and the sort become visible
        // after refresh().
        listView.setAdapter(mInnerAdapter = new InnerAdapter(this, mEntitys));
        listView.setOnItemClickListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        // Pull to refresh asks for a new location. Without a network the spinner stops at once.
        // Otherwise it keeps spinning until onReceivedValidLocation closes the locator.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!NetUtils.checkNetworkIsAvailable(mContext)) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                mSwipeRefreshLayout.setRefreshing(true);
                mBaiduLocation.beginGetLocation(-1F, CustomerListNeedDeliveryActivity.this);
            }
        });
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(listView, mSwipeRefreshLayout);

        // First location request. Entries show no distance until this fix arrives.
        mBaiduLocation.beginGetLocation(-1F, this);

        // The result is set up front, so the caller sees RESULT_OK however the user leaves.
        setResult(Activity.RESULT_OK);

        if(MenuPermissionConfig.isCheXiaoNotChuCheOrDataNotDownloaded(this))
        {
        }
    }


    @Override
    protected void onDestroy() {
        // Releases the locator if it is still open, for example when no fix ever finished the
        // update.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Takes the entry from the adapter, so the row that was tapped is the one passed to
        // startVisit.
        startVisit((WorkCustomerEntity) parent.getAdapter().getItem(position));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so image broadcasts do not refresh a list that
        // is no longer in the foreground.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx currentLocation) {
        if(VSfaConfig.getIsGpsDetail())
        {
            ToastEx.show(R.string.info_refresh_current_location);
        }
        if(!onReceivedValidLocation(currentLocation)) {
            isUnFinishedUpdateCurrentLocation = true;
        }

        if(!isUnFinishedUpdateCurrentLocation){
            BaiduLocation.closeSilently(mBaiduLocation);
            mSwipeRefreshLayout.setRefreshing(false);
        }
        this.mLocation = currentLocation;
    }

    /**
     * Returns false only when the adapter does not exist yet. Otherwise it returns true, even if
     * an exception was logged. The adapter is refreshed right away with the new distances and
     * again by the sort task once the order has changed.
     */
    public boolean onReceivedValidLocation(LocationEx currentLocation) {
        if(mInnerAdapter ==null) { return false; }
        try {
            synchronized (mEntitys) {
                for (WorkCustomerEntity customerEntity : mEntitys) {
                    customerEntity.setCurrentLocation(currentLocation);
                }
                onReceivedValidLocationAndSort(mEntitys, mInnerAdapter);
                mInnerAdapter.refresh();
            }
        }catch (Exception ex)
        {
            LogEx.e("onReceivedValidLocation", ex);
        }
        return true;
    }

    /**
     * 在后台按拜访状态和距离对客户列表排序，完成后刷新列表
     */
    private void onReceivedValidLocationAndSort(ArrayList<WorkCustomerEntity> mEntities, final InnerAdapter adapter) {
        // Sorts off the UI thread while holding the list's lock, so onResume and location updates
        // wait for the sort to finish. Order: visiting first, visited last, the rest by distance.
        // Example with unvisited distances 500, -1 and 120: the result is 120, 500, -1.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    synchronized (mEntities)
                    {
                        String VisitingCustomerID = mLastVisitState.getLastVisitCustomerID();
                        Collections.sort(mEntitys, new Comparator<WorkCustomerEntity>() {
                            @Override
                            public int compare(WorkCustomerEntity lhs, WorkCustomerEntity rhs) {
                                // A visiting entry always compares as smaller, so it moves ahead
                                // of every other status.
                                if (lhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_01_拜访中) {
                                    return -1;// 当前访问排在最前
                                } else if (rhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_01_拜访中) {
                                    return 1;// 当前访问排在最前
                                } else if (
                                    // 已拜访的客户排在最后
                                    (lhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访)
                                ) {
                                    // Two visited entries compare as equal. Collections.sort is
                                    // stable, so they keep the order the database returned.
                                    return rhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访 ? 0 : 1;
                                } else if (
                                    // 已拜访的客户排在最后
                                    (rhs.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访)
                                ) {
                                    return -1;
                                } else {
                                    double  lhsDistance = lhs.getDistance();
                                    double  rhsDistance = rhs.getDistance();
                                    // Equal distances, including two unknown ones, keep their
                                    // relative order.
                                    if(lhsDistance == rhsDistance)
                                    {
                                        return 0;
                                    }
                                    // A distance of -1 means unknown. It is mapped to the largest
                                    // double so these entries sort after every known distance.
                                    double lhsMetersLength = lhsDistance == -1 ? (Double.MAX_VALUE) : lhsDistance;
                                    double rhsMetersLength = rhsDistance == -1 ? (Double.MAX_VALUE) : rhsDistance;
                                    return lhsMetersLength > rhsMetersLength ? 1 : -1;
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
                // Runs on the UI thread after the sort and redraws the list in its new order.
                adapter.refresh();
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mInnerAdapter != null) {
                    mInnerAdapter.refresh();
                }
            }
        });
        synchronized (mEntitys) {
            mEntitys.clear();
            mEntitys.addAll(getCustomerEntityList());
            onReceivedValidLocation(mLocation);
            mInnerAdapter.refresh();
        }
    }

    /**
     * With no visit open, customers already visited are refused with a toast. With a visit open,
     * only that same customer may continue, and any other customer gets a message box naming the
     * unfinished one. Otherwise the work-step screen opens with the launch arguments, the template
     * TID and the entry.
     */
    private void startVisit(WorkCustomerEntity customerEntity) {
        String urrentVisiting = mLastVisitState.getLastVisitCustomerID();
        if(TextUtils.isEmpty(urrentVisiting)){
            if(customerEntity.getVisitStatusCode()==WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访){
                Toast.makeText(this,"客户已拜访",Toast.LENGTH_SHORT).show();
                return;
            }
        } else{
            if(!customerEntity.getCustomerID().equals(urrentVisiting))
            {
                MessageUtils.showMessageBox(this, -1, R.string.info_ExistUnFinishedVisitTitle,
                        getString(R.string.info_ExistUnFinishedWorkMsg, mLastVisitState.getLastVisitCustomerName()),
                        -1, null, R.string.label_sure, null);
                return;
            }
        }
        WorkStepManagerActivity.start(this, BundleHelper.getArgs(this), getmMS137_WorkTemplateEntityTID(), customerEntity);
    }

    /**
     * Draws the customer rows and filters them for CustomerSearchDialog options. getExtraData
     * supplies the choices for the filter dialog.
     */
    public static class InnerAdapter extends BaseAdapterEx4<WorkCustomerEntity, CustomerSearchDialog.CustomerSearchOptions>implements View.OnClickListener {
        /**
         * One status helper is shared by all rows and is reused for each call to convertView.
         */
        private CustomerListItemStatus mCustomerListItemStatus = new CustomerListItemStatus();

        public InnerAdapter(Context context, List<WorkCustomerEntity> datas) {
            super(context, R.layout.work_by_customer_list_item, datas);
        }

        @Nullable
        @Override
        protected List<WorkCustomerEntity> performFiltering(@NonNull List<WorkCustomerEntity> originaItems, @NonNull CustomerSearchDialog.CustomerSearchOptions options) {
            List<WorkCustomerEntity> result = new ArrayList<>();
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(options.SearchText))
            {
                StringBuilder search = new StringBuilder();
                for (WorkCustomerEntity entity : originaItems)
                {
                    search.delete(0, search.length());
                    search.append(entity.getCustomerName());
                    search.append(entity.getCustomerNumber());
                    search.append(entity.getContactor());
                    search.append(entity.getAddress());
                    if(!search.toString().contains(options.SearchText)){ continue; }
                    result.add(entity);
                }
            }
            else
            {
                boolean searchByName = !TextUtils.isEmptyOrOnlyWhiteSpace(options.Name);
                // Each of the class, level, channel and next-visit-date criteria is ignored when
                // it is blank or set to "全部".
                boolean searchByClass = !TextUtils.isEmptyOrOnlyWhiteSpace(options.ClassName) && !"全部".equals(options.ClassName);
                boolean searchByLevel = !TextUtils.isEmptyOrOnlyWhiteSpace(options.Level) && !"全部".equals(options.Level) ;
                boolean searchByChannel = !TextUtils.isEmptyOrOnlyWhiteSpace(options.Channel) && !"全部".equals(options.Channel);
                List<String> nextVisitDates = new ArrayList<>();
                boolean searchByNextDate = !TextUtils.isEmptyOrOnlyWhiteSpace(options.NextVisitDate) && !"全部".equals(options.NextVisitDate);
                if(searchByNextDate) {
                    // The visit summary table turns the date option into customer IDs, and each
                    // entry is then checked by ID.
                    nextVisitDates.addAll(TS98_VisitSummaryEntity.DAO.getMatchedCustomerIdList(options.NextVisitDate));
                }
                // With no active criterion, the original list object itself is returned and
                // nothing is filtered.
                if(!searchByName && !searchByClass && !searchByLevel && !searchByChannel && !searchByNextDate){
                    return originaItems;
                }
                StringBuilder search = new StringBuilder();
                for (WorkCustomerEntity entity : originaItems)
                {
                    search.delete(0, search.length());
                    search.append(entity.getCustomerName());
                    search.append(entity.getCustomerNumber());
                    search.append(entity.getContactor());
                    search.append(entity.getAddress());
                    // Every active criterion must hold. Name is a substring test on the joined
                    // text, while class, level and channel must equal the entry's value exactly.
                    if(
                            (!searchByName || search.toString().contains(options.Name))
                            && (!searchByClass || options.ClassName.equals(entity.getTypeName()))
                            && (!searchByLevel || options.Level.equals(entity.getLevelName()))
                            && (!searchByChannel || options.Channel.equals(entity.getCustomerChannelName()))
                            && (!searchByNextDate || nextVisitDates.contains(entity.getCustomerID()))
                    ) {
                        result.add(entity);
                    }
                }
            }
            return result;
        }

        @Nullable
        @Override
        public Object getExtraData() {
            LinkedList<String> customerTypeNames = new LinkedList<>();
            LinkedList<String> customerLevelNames = new LinkedList<>();
            LinkedList<String> customerChannelNames = new LinkedList<>();
            try {
                if (getOriginaItems() != null && getOriginaItems().size() > 0) {
                    for (WorkCustomerEntity entity : getOriginaItems()) {
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getTypeName()) && !customerTypeNames.contains(entity.getTypeName())) {
                            customerTypeNames.add(entity.getTypeName());
                        }
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getLevelName()) && !customerLevelNames.contains(entity.getLevelName())) {
                            customerLevelNames.add(entity.getLevelName());
                        }
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getCustomerChannelName()) && !customerChannelNames.contains(entity.getCustomerChannelName())) {
                            customerChannelNames.add(entity.getCustomerChannelName());
                        }
                    }
                }
            }catch (Exception ex){
                LogEx.e("getExtraData", ex);
            }
            return new Object[]{customerTypeNames, customerLevelNames, customerChannelNames};

        }

        @Override
        public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull WorkCustomerEntity item) {
            // A photo is shown only when the image name is neither empty nor the text "null". If
            // the file is not stored locally yet, a placeholder is shown and a download starts.
            // The receiver registered in onResume then refreshes the list.
            CustomerListItemActionOrInfoBar.convertView(mContext, holder, item);
// 客户照片 begin
            if (!"null".equals(item.getCustormerImage()) && !TextUtils.isEmpty(item.getCustormerImage())) {
                if (VSfaConfig.getImageSDFile(item.getCustormerImage()).exists()) {
                    ImageUtils.setImageViewBitmap(holder.getImageView(R.id.imgCustomerPhone), VSfaConfig.getImageSDFile(item.getCustormerImage()).getAbsolutePath());
                } else {
                    holder.getImageView(R.id.imgCustomerPhone).setImageResource(R.drawable.ic_default_photo_selector);
                    SyncServiceDwonCustomerImage.startDownloadImage(mContext, item.getCustormerImage());
                }
            } else {
                holder.getImageView(R.id.imgCustomerPhone).setImageResource(R.drawable.ic_no_photo_customer_selector);
            }
// 客户照片 end

            holder.getTextView(R.id.txvNumber).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(
                    0, item.getCustomerID()));
            // Along with the row above, these four text fields are filled from
            // CustomerListItemDisplayConfig by slot index and customer ID.
            holder.getTextView(R.id.txvOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(
                    1, item.getCustomerID()));
            holder.getTextView(R.id.txvShopOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(
                    2, item.getCustomerID()));
            holder.getTextView(R.id.txvPhone).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(
                    3, item.getCustomerID()));

// 第1行:客户名称
            TextView txvCustomerName = (TextView) holder.getView(R.id.txvCustomerName);
// 第2行:地址
            RelativeLayout layout_gps = (RelativeLayout) holder.getView(R.id.layout_gps);
            TextView tvGPSName = (TextView) holder.getView(R.id.tv_GPSName);
            TextView visitIsCostView1 = (TextView) holder.getView(R.id.tv_visitIsCost);
            // Both badges set their visibility in both branches, so a reused row does not keep the
            // previous item's badge.
            if(item.isFee()){
                visitIsCostView1.setVisibility(View.VISIBLE);
            }else{
                visitIsCostView1.setVisibility(View.GONE);
            }
            TextView assetIsCostView2 = (TextView) holder.getView(R.id.tv_visitIsAsset);
            if(item.isAsset()){
                assetIsCostView2.setVisibility(View.VISIBLE);
            }else{
                assetIsCostView2.setVisibility(View.GONE);
            }
            //显示距离等信息
            int meters=(int)item.getDistance();
            // A distance of -1 shows the unknown label. For 2345.6 m, meters is 2345, which is
            // over 1000, so the text is the direction plus the value divided by 1000 and rounded
            // to two places, in km. For 1000.7 m, meters becomes 1000, which is not over 1000, so
            // the text reads "1000 米".
            if (item.getDistance() == -1) {
                holder.getTextView(R.id.tv_distance)
                        .setText(R.string.label_todayvisit_unknown_distance);
            } else if (meters > 1000) {
                holder.getTextView(R.id.tv_distance).setText(
                        "" + String.format(Locale.getDefault(), "%s %s 公里", item.getDirection(),
                                MathUtils.round(item.getDistance() / 1000, 2))
                );
            } else {
                holder.getTextView(R.id.tv_distance).setText(
                        "" + String.format(Locale.getDefault(), "%s %d 米", item.getDirection(), meters));
            }

            final TextView tvStatus = (TextView) holder.getView(R.id.tv_status);
            // Visiting, unvisited and visited rows each pass different arguments to the status
            // helper. Any other code leaves the status view as the reused row had it.
            switch (item.getVisitStatusCode()) {
                case WorkCustomerEntity.VISIT_STATU_CODE_01_拜访中: {
                    mCustomerListItemStatus.initView_Status(tvStatus, "", true, -1);
                }
                break;
                case WorkCustomerEntity.VISIT_STATU_CODE_02_未拜访: {
                    mCustomerListItemStatus.initView_Status(tvStatus, item.getCustomerID(), false, -1);
                }
                break;
                case WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访: {
                    mCustomerListItemStatus.initView_Status(tvStatus, "", false, 1);
                }
                break;
            }

            txvCustomerName.setText(item.getCustomerName());
            tvGPSName.setText(item.getAddress());

            // The entry is stored as the tag so the shared onClick can tell which customer's
            // address was tapped.
            layout_gps.setOnClickListener(this);
            layout_gps.setTag(item);
        }

        @Override
        public void onClick(View v) {
            // Only the address area is handled. Longitude and latitude are parsed with 0 as the
            // default, and if either is zero or negative a toast reports invalid coordinates
            // instead of opening the map.
            WorkCustomerEntity customerEntity = (WorkCustomerEntity) v.getTag();
            switch (v.getId())
            {
                case R.id.layout_gps:
                    if (Utils.obj2double(customerEntity.getLNG(), 0.0) <= 0 || Utils.obj2double(customerEntity.getLAT(), 0.0) <= 0) {
                        Toast.makeText(mContext, R.string.info_LongitudeOrLatitudeInvalid, Toast.LENGTH_LONG).show();
                    } else {
                        MapUtils.showOnePointOnMap(mContext, TextUtils.valueOfNoNull(customerEntity.getCustomerName()), TextUtils.valueOfNoNull(customerEntity.getLNG()), TextUtils.valueOfNoNull(customerEntity.getLAT()));
                    }
                    break;
            }
        }
    }
}
