/*
 * Lets the user pick one customer and returns that customer's TID and name to the caller as the
 * activity result. Customers are loaded once from the customer DAO, optionally narrowed by a
 * boolean intent extra, and the adapter filters them by search text or by options from a search
 * dialog. When exactly one customer exists, it is returned at once and no list is shown. On resume
 * the list is sorted by distance from the last known location, then a new location fix is
 * requested; a valid fix stops location updates and triggers a second sort. Sorting runs on a
 * background copy and is written back into the same cached list that the adapter holds as its
 * original items.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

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
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListAdapter;
import net.fentalio.vsfa.v102v.customer.list.CustomerListBaseAdapter;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchDialogV2;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchOptionsV2;
import net.fentalio.vsfa.v134v.bu.BUManager;

public class SelectReportCustomerListActivity extends VSfaBaseActivity implements LocationReceivedListener {
    private static final String TAG = SelectReportCustomerListActivity.class.getSimpleName();

    /**
     * Cached result of getCustomerList(); the same list object is handed to the adapter and is
     * reordered in place by the distance sort.
     */
    private List<CustomerEntity> mCustomerList;

    public static final String EXTRA_KEY_BOL_IS_JXS_ONLY = "EXTRA_KEY_BOL_IS_JXS_ONLY";
    /**
     * Loads the list only on the first call, passing the intent's boolean extra (false when
     * absent) to the DAO; later calls return the same object.
     */
    protected List<CustomerEntity> getCustomerList() {
        if (mCustomerList == null) {
            mCustomerList = (new CustomerEntity.CustomerDao(SelectReportCustomerListActivity.this))
                    .getList(getIntent().getBooleanExtra(EXTRA_KEY_BOL_IS_JXS_ONLY, false));
        }
        return mCustomerList;
    }

    private CustomerListBaseAdapter mAdapter;

    private BaiduLocation mBaiduLocation;
    /**
     * Starts as the location manager's last location so the first sort in onResumeNow has a
     * reference point; it is replaced by each valid fix.
     */
    private LocationEx mLastValidLocation = LocationManager.getLastLocation();

    protected void initView() {
        setContentView(R.layout.customer);

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btnRight).setVisibility(View.GONE);
        // Rebuilds the search options from the current text and filters on each debounced change;
        // changes that arrive before the adapter exists are dropped.
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if (mAdapter == null) return;
                mAdapter.filter(new CustomerListSearchOptionsV2(s.toString()));
            }
        });
        findViewById(R.id.imgBtnMap).setVisibility(View.GONE);
        getImageButton(R.id.imgBtnFiltrate).setImageResource(R.drawable.ic_filtrate_dark);
        getImageButton(R.id.imgBtnFiltrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built on the first tap and reused afterwards; its callback applies
                // the chosen options to the adapter.
                if (mSearchDialog == null) {
                    mSearchDialog = new CustomerListSearchDialogV2(mContext, options -> {
                        if (mAdapter != null) {
                            mAdapter.filter(options);
                        }
                    });
                }
                mSearchDialog.show();
            }
        });
        mAdapter = new CustomerListAdapter(SelectReportCustomerListActivity.this);
        // Original items are set before the observer is registered, so this first load does not
        // update the title.
        mAdapter.setOriginalItems(getCustomerList());
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The title shows one count when nothing is filtered out and "filtered/all"
                // otherwise; for example, 35 of 120 shown gives "35/120", and 120 of 120 gives
                // "120". Null original items count as 0.
                int countOfAll = mAdapter.getOriginaItems() == null ? 0 : mAdapter.getOriginaItems().size();
                int countOfFitered = mAdapter.getCount();
                if (countOfFitered == countOfAll) {
                    getTextView(R.id.txvTitle).setText(VSfaI18N.getGlobalReplacedString(TextUtils.getString(R.string.label_customer_list, countOfAll)));
                } else {
                    getTextView(R.id.txvTitle).setText(VSfaI18N.getGlobalReplacedString(TextUtils.getString(R.string.label_customer_list, countOfFitered + "/" + countOfAll)));
                }
            }

            @Override
            public void onInvalidated() {
                // Invalidation refreshes the title the same way a change does.
                onChanged();
            }
        });
        final ListView mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new OnItemClickListenerEx<CustomerEntity>() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, CustomerEntity entity) {
                onItemSelected(entity);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With exactly one customer, a toast is shown and the result is returned immediately; the
        // view and the location client are never set up.
        if (getCustomerList().size() == 1) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1130));
            onItemSelected(mCustomerList.get(0));
            return;
        }
        initView();
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail()); //_配置_是否启用GPS详情支持
        mBaiduLocation.setEnableGps(false); //禁用GPS
    }

    public static final String INTENT_EXTRA_KEY_NAME_CUSTOMER_ID = "INTENT_EXTRA_KEY_NAME_CUSTOMER_ID";
    public static final String INTENT_EXTRA_KEY_NAME_CUSTOMER_NAME = "INTENT_EXTRA_KEY_NAME_CUSTOMER_NAME";
    /**
     * The caller reads the customer's TID and name under these two keys from a RESULT_OK intent;
     * the activity finishes right after.
     */
    private void onItemSelected(CustomerEntity entity) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_KEY_NAME_CUSTOMER_ID, entity.getTID());
        intent.putExtra(INTENT_EXTRA_KEY_NAME_CUSTOMER_NAME, entity.getCustomerName());
        setResult(RESULT_OK, intent);
        finish();
    }
    @Override
    protected void onPause() {
        // Stops location and unregisters the image-sync receiver, undoing what onResumeNow
        // started.
        BaiduLocation.closeSilently(mBaiduLocation);
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        // Does nothing when there is nothing to sort, and in that case leaves the location client
        // running until onPause.
        if(mAdapter.getOriginaItems() == null || mAdapter == null || mAdapter.isEmpty()) return;

        // Closes the client after the first useful fix so that later fixes do not trigger more
        // sorts.
        BaiduLocation.closeSilently(mBaiduLocation);
        mLastValidLocation = location;
        // Refilters with the current order first; the background sort then reorders the list and
        // refilters again.
        mAdapter.refilter();
        onReceivedValidLocationAndSort(getCustomerList(), mAdapter);
    }

    /**
     * Stamps each entity with mLastValidLocation and sorts a copy of mEntitys on a background
     * thread. The new order is copied back and the adapter refiltered on the UI thread afterwards.
     */
    protected void onReceivedValidLocationAndSort(final List<CustomerEntity> mEntitys, final CustomerListBaseAdapter mInnerAdapter) {
        // The list is copied so the background sort never changes the list the adapter is reading,
        // but the entities themselves are shared and are stamped in place.
        final List<CustomerEntity> sortedEntitys = new ArrayList<CustomerEntity>(mEntitys);
        new ParallelAsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    for (CustomerEntity item : sortedEntitys) {
                        // Stamping each entity with the location lets getDistance measure from
                        // that point; the field is read when the task runs, not when it is
                        // created.
                        item.setCurrentLocation(mLastValidLocation);
                    }
                    Collections.sort(sortedEntitys, new Comparator<CustomerEntity>() {
                        @Override
                        public int compare(CustomerEntity ce1, CustomerEntity ce2) {
                            double distance1 = ce1.getDistance();
                            double distance2 = ce2.getDistance();
                            // Equal distances, including two unknown ones, count as a tie.
                            if (distance1 == distance2) {
                                return 0;
                            }
                            // -1 means unknown distance, sort it to the end
                            if (distance1 == -1.0) {
                                // Unknown distances become the largest possible value; for
                                // example, distances 500, -1 and 120 sort as 120, 500, then the
                                // unknown one.
                                distance1 = Double.MAX_VALUE;
                            }
                            if (distance2 == -1.0) {
                                distance2 = Double.MAX_VALUE;
                            }
                            return distance1 > distance2 ? 1 : -1;
                        }
                    });
                } catch (Exception e) {
                    // Errors are only logged, and onPostExecute still copies back sortedEntitys in
                    // whatever order it has reached.
                    LogEx.e(TAG, e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread and replaces the contents rather than the reference, so
                // mCustomerList and the adapter's original items stay the same object.
                mEntitys.clear();
                mEntitys.addAll(sortedEntitys);
                mInnerAdapter.refilter();
            }
        }.execute();
    }

    private CustomerListSearchDialogV2 mSearchDialog;

    @Override
    protected void onResumeNow() {
        // Refilters when a customer image download broadcast arrives so that rows redraw with new
        // images.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapter!= null) {
                    mAdapter.refilter();
                }
            }
        });

        // Reloads the original items and sorts using the last known location before a fresh fix is
        // requested.
        mAdapter.setOriginalItems(getCustomerList());
        mAdapter.refilter();
        onReceivedValidLocationAndSort(getCustomerList(),mAdapter);

        // Shows the reason tips and then asks for both location permissions; once granted, a fix
        // is started at the configured base precision, and valid fixes arrive in
        // onReceivedValidLocation.
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> {
            GPSConfigEntity gpsConfigEntity = new GPSConfigEntity();
            mBaiduLocation.beginGetLocation(gpsConfigEntity.getBasePrecision(), SelectReportCustomerListActivity.this);
        }, "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION");
        if (BUManager.isEnableSearchAndShowBuTag()) {

            // Requests BU tags for the original customers and refreshes the rows when they arrive,
            // if the feature is enabled.
            BUManager.requestCustomerIdAndBuTagListMap(getContext(), mAdapter.getOriginaItems(), () -> {
                if (mAdapter != null) {
                    mAdapter.refresh();
                }
            });
        }
    }
}
