/*
 * Shows a customer list for a work template and hands the customer the user picks to the next
 * screen. The "range" argument decides which customers are loaded, the title label and which
 * filter dialog and add button appear. The list can be narrowed by typed text or a filter dialog,
 * and the title shows the filtered and total counts. After the first usable location fix, a
 * background task sorts the shared customer list by distance, with any unfinished-work customer
 * placed first. On selection the activity either returns the customer to its caller, refuses it,
 * opens the work-step screen or starts a class named in the intent.
 */
package net.fentalio.vsfa.v031v.worktemplate.type03;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.cpr.CustomerDynamicAddActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListBaseAdapter;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromCusListActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchDialogV2;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchDialogV2_Dealer;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchOptionsV2;
import net.fentalio.vsfa.v102v.customer.list.CustomerListWithStatusAdapter;
import net.fentalio.vsfa.v134v.bu.BUManager;

public class WorkBySelectCustomerActivity extends VSfaBaseActivity2 implements LocationReceivedListener {
    private final static String TAG = WorkBySelectCustomerActivity.class.getSimpleName();
    /**
     * Keys for the incoming arguments and extras: the customer with unfinished work (id and
     * display name), the ids already worked today, the next activity's class name, whether to
     * finish after a pick, and the list range.
     */
    public static final String EXTRA_KEY_STR_LAST_WORK_CUSTOMER_ID_KEY = "上次临时保存工作的门店ID key";
    public static final String EXTRA_KEY_STR_LAST_WORK_CUSTOMER_NAME_KEY = "上次临时工作的门店ID key";
    public static final String EXTRA_KEY_STR_LIST_HAD_WORK_CUSTOMER_ID_LIST_KEY = "今日已经工作过的门店ID列表";
    public static final String EXTRA_KEY_STR_NEXT_ACTIVITY_CLASS_NAME = "选择一个客户之后需要跳转到下一个Activity的Class.getName()";
    public static final String EXTRA_KEY_BOL_AUTO_FINISH = "选择好客户后是否自动Finish掉界面.";
    private BaiduLocation mBaiduLocation;
    /**
     * Starts from the last known location, but the sort runs only after `onReceivedValidLocation`
     * replaces it.
     */
    private LocationEx mLastValidLocation = LocationManager.getLastLocation();
    private CustomerListSearchDialogV2 mSearchDialog;
    public static final String EXTRA_KEY_STR_POP_RANGE = "调用此类要求显示列表的类型KEY";
    /**
     * Loaded once by `getCustomerList` and later reordered in place by the location sort.
     */
    private List<CustomerEntity> mCustomerList;
    private CustomerListBaseAdapter mAdapter;
    private String mLastWorkCustomerId;

    /**
     * Loads the list on first call and caches it. Range "RS130" loads the promotion-only list,
     * "02" loads account type "02", "03" loads account type "01", and any other or missing value
     * loads with an empty type.
     */
    protected List<CustomerEntity> getCustomerList() {
        if (mCustomerList == null) {
            switch (TextUtils.valueOfNoNull(BundleHelper.getArgs(mActivity).getString(EXTRA_KEY_STR_POP_RANGE))) {
                case "RS130":
                    mCustomerList= new CustomerEntity.CustomerDao(this).getList4PromotionOnly();
                    break;
                case "02":
                    mCustomerList= new CustomerEntity.CustomerDao(this).getCurrentAccountCustomerList("02");
                    break;
                case "03":
                    mCustomerList= new CustomerEntity.CustomerDao(this).getCurrentAccountCustomerList("01");
                    break;
                default:
                    mCustomerList= new CustomerEntity.CustomerDao(this).getCurrentAccountCustomerList("");
                    break;
            }
        }
        return mCustomerList;
    }

    @NonNull
    protected String getCustomerTypeName() {
        final String popRange = TextUtils.valueOfNoNull(BundleHelper.getArgs(mActivity).getString(EXTRA_KEY_STR_POP_RANGE));
        switch (popRange) {
            case "02":
                return "客户";
            case "03":
                return "经销商";
            default:
                return "全部";
        }
    }

    /**
     * Caches only a non-null value. If the argument is absent, the field stays null and the
     * arguments are read again on every call.
     */
    public String getLastWorkCustomerId() {
        if (mLastWorkCustomerId == null) {
            mLastWorkCustomerId = BundleHelper.getArgs(mActivity).getString(EXTRA_KEY_STR_LAST_WORK_CUSTOMER_ID_KEY);
        }
        return mLastWorkCustomerId;
    }

    /**
     * Parses the template JSON extra anew on every call, so each caller gets a separate object.
     */
    protected MS137_WorkTemplateEntity getMS137_WorkTemplateEntity(){
        return JsonUtils.fromJson(getIntent().getStringExtra("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
    }

    @Override
    protected void initData() {
        // Builds the status adapter from the cached list, the worked-today id list and the
        // unfinished-work id. `initView` attaches this adapter to the ListView, so it expects
        // `initData` to have run first.
        mAdapter = new CustomerListWithStatusAdapter(this,getCustomerList(),BundleHelper.getArgs(mActivity).getStringArrayList(EXTRA_KEY_STR_LIST_HAD_WORK_CUSTOMER_ID_LIST_KEY),getLastWorkCustomerId());
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Rewrites the title on every data change. With 40 customers and 12 passing the
                // filter, the count reads "12/40"; when nothing is filtered out it reads just
                // "40".
                int total=mAdapter.getOriginaItems()==null?0:mAdapter.getOriginaItems().size();
                int filterCount = mAdapter.getCount();
                if (filterCount == total) {
                    getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.label_work_customer_list,
                            getCustomerTypeName(),
                            total));
                }else {
                    getTextView(R.id.txvTitle).setText(
                            TextUtils.getString(R.string.label_work_customer_list,
                                    getCustomerTypeName(),
                                    filterCount + "/" + total
                            )
                    );
                }
            }

            @Override
            public void onInvalidated() {
                // Invalidation is handled the same way as a change, so the title never goes stale.
                this.onChanged();
            }
        });
    }

    @Override
    protected void initView() {
        setContentView(R.layout.customer);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onBackPressed();
            }
        });
        // The title starts with a count of 0 until the adapter's first change notification
        // replaces it.
        getTextView(R.id.txvTitle).setText(
                TextUtils.getString(R.string.label_work_customer_list,
                        getCustomerTypeName(),
                    0
                )
        );
        initView_btnRight();

       getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
           @Override
           public void afterTextChangedEx(Editable s) {
               // The debounced watcher may fire before the adapter exists, so the filter is
               // skipped in that case.
               if(mAdapter == null) return;
               mAdapter.filter(new CustomerListSearchOptionsV2(s.toString()));
           }
       });

        findViewById(R.id.imgBtnMap).setVisibility(View.GONE);

        getImageButton(R.id.imgBtnFiltrate).setImageResource(R.drawable.ic_filtrate_dark);
        getImageButton(R.id.imgBtnFiltrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built once and reused, so its options persist between openings.
                // Range "03" gets the dealer variant. Either variant passes the chosen options to
                // the adapter filter.
                if(mSearchDialog == null) {
                    switch (TextUtils.valueOfNoNull(BundleHelper.getArgs(mActivity).getString(EXTRA_KEY_STR_POP_RANGE))) {
                        case "03":
                            mSearchDialog = new CustomerListSearchDialogV2_Dealer(mContext, (customerListSearchOptionsV2) -> {if(mAdapter!=null)mAdapter.filter(customerListSearchOptionsV2);});
                            break;
                        default:
                            mSearchDialog = new CustomerListSearchDialogV2(mContext, (customerListSearchOptionsV2) -> {if(mAdapter!=null)mAdapter.filter(customerListSearchOptionsV2);});
                            break;
                    }
                }
                mSearchDialog.show();
            }
        });

        ListView lvwUserList = (ListView) findViewById(R.id.listView);
        lvwUserList.setAdapter(mAdapter);

        lvwUserList.setOnItemClickListener(new OnItemClickListenerEx<CustomerEntity>() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id, CustomerEntity mCustomer) {
                onItemSelected(mCustomer);
            }
        });

        // Explains the reason for the permissions and requests them, then starts locating at the
        // configured base precision. Fixes are delivered to `onReceivedValidLocation`.
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> {
            mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), this);
        }, "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Hidden by default. It stays hidden for other ranges, or when the current role lacks the
     * matching add permission. Unlike the other methods, this one reads the range from the intent
     * extras.
     */
    private void initView_btnRight() {
        getTextView(R.id.btnRight).setVisibility(View.GONE);
        switch (TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_KEY_STR_POP_RANGE))) {
            case "02":
                if(!MenuPermissionConfig.isCurrentRoleHadCustomerAddPermission()) return;
                getTextView(R.id.btnRight).setText(R.string.label_add_new);
                getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
                getTextView(R.id.btnRight).setOnClickListener(view -> {
                    Intent intent= new Intent(mContext, CustomerListNearbyFromCusListActivity.class);
                    // Opens the nearby-customer screen with request code 0.
                    startActivityForResult(intent,0);
                });
                break;
            case "03":
                if(!MenuPermissionConfig.isCurrentRoleHadDealerAddPermission()) return;
                getTextView(R.id.btnRight).setText(R.string.label_add_new);
                getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
                getTextView(R.id.btnRight).setOnClickListener(view -> {
                    // Adding a dealer needs a network connection; without one a toast is shown and
                    // nothing opens. Otherwise the dynamic add form opens in dealer mode with
                    // request code 779.
                    if(!NetUtils.checkNetworkIsAvailable(mContext)){ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1440)); return;}
                    Intent intent = new Intent(mContext, CustomerDynamicAddActivity.class);
                    intent.putExtra("IsJXSMode", true);
                    startActivityForResult(intent, 779);
                });
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locator is created here because the permission callback in `initView` uses it. GPS
        // is turned off, and error toasts follow the GPS-detail setting.
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(false);
        if(BUManager.isEnableSearchAndShowBuTag()){
            // Fetches business-unit tags for the list and refreshes the adapter when they arrive.
            // The refresh is skipped if the adapter does not exist.
            BUManager.requestCustomerIdAndBuTagListMap(this, getCustomerList(), () -> {if(mAdapter != null)mAdapter.refresh();});
        }
    }

    private void onItemSelected(CustomerEntity mCustomer) {
        // When the caller's tag matches "CloseCustomerActivity", the pick is returned with result
        // code 5, carrying the id and name on the caller's own intent. No other checks run in that
        // case.
        if ("CloseCustomerActivity".equalsIgnoreCase(getIntent().getStringExtra("TAG"))) {
            Intent intent = getIntent();
            intent.putExtra("CustomerId", mCustomer.getTID());
            intent.putExtra("CustomerName", mCustomer.getCustomerName());
            setResult(5, intent);
            finish();
            return;
        }
        // When another customer still has unfinished work, only that same customer may be picked.
        // Any other pick shows a warning naming the unfinished customer and stops.
        if(!TextUtils.isEmpty(getLastWorkCustomerId()) && !mCustomer.getTID().equals(getLastWorkCustomerId())){
            AlertDialogActivity.showOkMessageBox(mContext, R.string.title_warning, getString(R.string.info_ExistUnFinishedDailyWorkMsg,
                    BundleHelper.getArgs(mActivity).getString(EXTRA_KEY_STR_LAST_WORK_CUSTOMER_NAME_KEY)));
            return;
        }

        WorkCustomerEntity mWorkCustomer = WorkCustomerEntity.changeCustomer2WorkCustomerEntity(mCustomer);

        Intent intent = getIntent();
        String strNextActivityClassName = intent.getStringExtra(EXTRA_KEY_STR_NEXT_ACTIVITY_CLASS_NAME);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(strNextActivityClassName)) {
            // Refuses a customer whose visit status code is 3. This applies only when the
            // template's work type is in the lessee's once-only list and the template's config
            // also requires a single visit.
            if(CM01_LesseeCM.getListOnlyFromMainServer("EnableNeedVisitOnlyOnceWorkTypeKeyList").contains(getMS137_WorkTemplateEntity().getWorkTypeKey()) && getMS137_WorkTemplateEntity().getConfigObjectAsObject().isNeedVisitOnlyOnce() && mWorkCustomer.getVisitStatusCode()==3) {
                ToastEx.makeTextAndShowShort(R.string.info_cus_had_visited);
                return;
            }

            // Forwards all incoming extras together with the template id and the converted
            // customer.
            WorkStepManagerActivity.start(mContext, getIntent().getExtras(), getMS137_WorkTemplateEntity().getTID(), mWorkCustomer);
        }

        else {
            try {
                // Reuses the incoming intent, so every original extra reaches the named class
                // along with the customer JSON. An unknown class name is rethrown unchecked and
                // ends the pick with an exception.
                intent.setClass(mContext, Class.forName(strNextActivityClassName));
                intent.putExtra("当前选择客户Entity对应的JSON(通常用于保存在线选择客户保存)", JsonUtils.toJson(mWorkCustomer));
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        // This runs after either start path, but not after the refusal returns above.
        if(getIntent().getBooleanExtra(EXTRA_KEY_BOL_AUTO_FINISH, false)){
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Stops location updates and the image-sync receiver while the screen is not visible.
        // `onResumeNow` registers the receiver again.
        BaiduLocation.closeSilently(mBaiduLocation);
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx validLocation) {
        // Ignores fixes while the list is empty or not loaded.
        if (mAdapter.getOriginaItems()==null || mAdapter==null || mAdapter.isEmpty())
            return;

        // Closes the locator on the first accepted fix, so the sort below runs once per start. It
        // refilters straight away with the new location, then again when the sort finishes.
        BaiduLocation.closeSilently(mBaiduLocation);
        mLastValidLocation = validLocation;
        mAdapter.refilter();
        onReceivedValidLocationAndSort(getCustomerList(), mAdapter);
    }

    /**
     * Sorts a copy of the given list on a background thread, then copies the new order back and
     * refilters on the UI thread. Exceptions are logged and swallowed, and the refilter still runs.
     */
    protected void onReceivedValidLocationAndSort(final List<CustomerEntity> mEntitys, final CustomerListBaseAdapter mInnerAdapter){
        // Sorts a copy so that the list the adapter reads is not reordered off the UI thread.
        final List<CustomerEntity> sortedEntitys = new ArrayList<CustomerEntity>(mEntitys);
        //异步方式计算距离当前位置
        new ParallelAsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                try{
                    // One-slot array so the comparator can record the unfinished-work customer it
                    // meets.
                    final boolean isHadWorkingCustomer = !TextUtils.isEmptyOrOnlyWhiteSpace(getLastWorkCustomerId()); //当前是有有正在工作的客户
                    final CustomerEntity[] mTheWorkingCustomerEntity = new CustomerEntity[1];

                    for (CustomerEntity mTarget:  sortedEntitys) {
                        // Each entity gets the fix first, so that `getDistance` measures from it
                        // during the sort.
                        mTarget.setCurrentLocation(mLastValidLocation);
                    }
                    Collections.sort(sortedEntitys, new Comparator<CustomerEntity>() {
                        @Override
                        public int compare(CustomerEntity lhs, CustomerEntity rhs) {
                            // Finds the unfinished-work customer as a side effect of comparing.
                            // This only happens if the sort compares it at least once, which
                            // `Collections.sort` never does for a one-element list.
                            if(isHadWorkingCustomer && mTheWorkingCustomerEntity[0] == null){
                                //查找当前正在工作的客户
                                if(lhs.getTID().equals(getLastWorkCustomerId())){
                                    mTheWorkingCustomerEntity[0] = lhs;
                                }else if(rhs.getTID().equals(getLastWorkCustomerId())) {
                                    mTheWorkingCustomerEntity[0] = rhs;
                                }
                            }

                            double distanceLhs = lhs.getDistance();
                            double distanceRhs = rhs.getDistance();
                            // Equal distances are checked before -1 is replaced, so two -1 entries
                            // compare as equal. With distances 5, -1 and 2, the order becomes 2,
                            // 5, -1: entries with -1 go to the end.
                            if(distanceLhs == distanceRhs)return 0;
                            //因为dis=-1的情况下表示无效的位置，这些内容应该被排到最后面
                            if(distanceLhs == -1) distanceLhs = Double.MAX_VALUE;
                            if(distanceRhs == -1) distanceRhs = Double.MAX_VALUE;
                            return (distanceLhs>distanceRhs)?1:-1;
                        }
                    });

                    //将正在工作的客户排到最前面
                    if(isHadWorkingCustomer &&mTheWorkingCustomerEntity[0] != null){
                        // The unfinished-work customer is removed and reinserted at index 0, ahead
                        // of closer customers.
                        sortedEntitys.remove(mTheWorkingCustomerEntity[0]);
                        sortedEntitys.add(0, mTheWorkingCustomerEntity[0]);
                    }
                }catch (Exception e){
                    LogEx.e(TAG, e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Replaces the contents of the caller's list on the UI thread, keeping the same
                // list object. If the sort threw, the copy keeps its unsorted or partly sorted
                // order, and the refilter still runs.
                mEntitys.clear();
                mEntitys.addAll(sortedEntitys);
                mInnerAdapter.refilter();
            }
        }.execute();
    }

    @Override
    protected void onResumeNow() {
        // Refilters whenever the image-sync broadcast arrives, so that downloaded customer images
        // show up in the list.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapter != null) {
                    mAdapter.refilter();
                }
            }
        });
    }
}
