/*
 * Lets the user pick one customer from the locally stored customer list and hands that customer's
 * id and name back to the calling screen as the activity result. Each time the screen resumes, it
 * reloads customers from the DAO into one shared adapter, registers a receiver for customer-image
 * sync broadcasts and starts a location request. A valid fix that arrives while the list is
 * non-empty closes the location source and reorders customers nearest first. The search box, the
 * search dialog and a data set observer all work on that same adapter, and the title shows visible
 * and total counts. onPause undoes what onResume set up, so the two must stay paired.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerDynamicAddActivityOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerListActivity;
import net.fentalio.vsfa.v102v.customer.CustomerSearchDialog;

public class SelectReportCustomerListActivity extends VSfaBaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,LocationReceivedListener {
    /**
     * Result extra keys that callers read from the returned intent; both are filled in
     * onItemClick.
     */
    public static final String INTENT_EXTRA_KEY_NAME_CUSTOMER_ID = "INTENT_EXTRA_KEY_NAME_CUSTOMER_ID";
    public static final String INTENT_EXTRA_KEY_NAME_CUSTOMER_NAME = "INTENT_EXTRA_KEY_NAME_CUSTOMER_NAME";
    private TextView txvTitle;
    protected CustomerListActivity.CustomerAdapter mAdapter;
    private ListView listView;
    /**
     * Built when the field is initialised, with this activity as its context; onResume and the
     * cleared-search path both load from it.
     */
    private final CustomerEntity.CustomerDao customerDao = new CustomerEntity.CustomerDao(this);
    private EditText edtSearch;
    private LinearLayout mToolsBarLayLinear;
    /**
     * Chooses which toolbar visibility rule onScroll applies.
     */
    private boolean isAutoHide = true;
    private CustomerSearchDialog mSearchDialog;
    private BaiduLocation mBaiduLocation;
    /**
     * A coordinate that parses to 0, a missing fix, or a failed newLocation all give
     * Integer.MAX_VALUE, so such customers sort after every located one; for example, a latitude
     * of "" falls back to 0 and yields MAX_VALUE.
     */
    private double getDistance(LocationEx locationFrom,String enterpriseLat,String enterpriseLng){
        double enterpriseLatD = Utils.obj2double(enterpriseLat, 0);
        double enterpriseLngD = Utils.obj2double(enterpriseLng, 0);
        if (locationFrom == null || enterpriseLatD == 0 || enterpriseLngD == 0) {
            return Integer.MAX_VALUE;
        }
        // newLocation takes longitude first, then latitude.
        LocationEx locationTo = LocationUtils.newLocation(enterpriseLng, enterpriseLat);
        if (locationTo == null) {
            return Integer.MAX_VALUE;
        }
        return locationFrom.distanceTo(locationTo);
    }
    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        switch (viewID) {
            case R.id.btnLeft:
                // Finishing here sets no result, so the caller gets a cancel.
                finish();
                break;
            case R.id.btnRight:
                CustomerDynamicAddActivityOpenHelper.start(this);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer);
        findViewById(R.id.btnLeft).setOnClickListener(this);
        txvTitle = findViewById(R.id.txvTitle);
        // The add-customer button is hidden on this picker screen.
        findViewById(R.id.btnRight).setVisibility(View.GONE);

        edtSearch = findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                String key = s.toString().trim();
                // The emptiness check uses the untrimmed text, so input made only of spaces takes
                // the filter branch with an empty key.
                if (TextUtils.isEmpty(s)) {
                    // Reloading from the DAO drops any distance ordering applied by
                    // onReceivedValidLocation.
                    mAdapter.setOriginalItems(customerDao.getList());
                    mAdapter.refresh();
                } else {
                    mAdapter.filter(key);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        findViewById(R.id.imgBtnMap).setVisibility(View.GONE);
        findViewById(R.id.imgBtnFiltrate).setVisibility(View.GONE);

        mAdapter = new CustomerListActivity.CustomerAdapter(this, null);
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The title shows "visible/total" only while a filter hides rows; for example, 12
                // of 40 shown gives "12/40", and all 40 shown gives "40".
                int originalCustomerCount = mAdapter.getOriginaItems().size();
                int visibleildCustomerCount = mAdapter.getCount();
                if (visibleildCustomerCount == originalCustomerCount)
                    txvTitle.setText(TextUtils.getString(R.string.label_customer_list, originalCustomerCount));
                else
                    txvTitle.setText(TextUtils.getString(R.string.label_customer_list, visibleildCustomerCount + "/" + originalCustomerCount));
            }

            @Override
            public void onInvalidated() {
                // An invalidation refreshes the title the same way a change does.
                onChanged();
            }
        });
        mToolsBarLayLinear = (LinearLayout) findViewById(R.id.ToolsBarLinearLayout);
        mToolsBarLayLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One dialog is created lazily and shared by the toolbar, the search button and
                // the menu item, all bound to the same adapter.
                if (mSearchDialog == null) {mSearchDialog = new CustomerSearchDialog(SelectReportCustomerListActivity.this, mAdapter);}
                mSearchDialog.show();
            }
        });
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchDialog == null) {mSearchDialog = new CustomerSearchDialog(SelectReportCustomerListActivity.this, mAdapter);}
                mSearchDialog.show();
            }
        });

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state hides the soft keyboard.
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (isAutoHide) {
                    // In auto-hide mode the toolbar is hidden at the top or when the last row is
                    // visible. For example, with 50 rows, first row 10 and 8 rows visible, 18 is
                    // not 50, so the toolbar shows.
                    if (firstVisibleItem == 0 || firstVisibleItem + visibleItemCount == totalItemCount) {
                        mToolsBarLayLinear.setVisibility(View.INVISIBLE);
                    } else {
                        mToolsBarLayLinear.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Otherwise the toolbar hides only at the end of a list that is longer than
                    // the screen. If every row fits on screen, it stays visible.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && visibleItemCount != totalItemCount) {
                        mToolsBarLayLinear.setVisibility(View.INVISIBLE);
                    } else {
                        mToolsBarLayLinear.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // The location source is set up here without GPS and only started in onResume; whether
        // errors show a toast follows the config.
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's current, possibly filtered, rows, so the selection
        // matches what the user tapped.
        CustomerEntity item =mAdapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_KEY_NAME_CUSTOMER_ID, item.getTID());
        intent.putExtra(INTENT_EXTRA_KEY_NAME_CUSTOMER_NAME, item.getCustomerName());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int viewID = item.getItemId();
        if (viewID == R.id.menu_search) {
            if (mSearchDialog == null) {mSearchDialog = new CustomerSearchDialog(SelectReportCustomerListActivity.this, mAdapter);}
            mSearchDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Closes location and unregisters the receiver that onResume registered.
        BaiduLocation.closeSilently(mBaiduLocation);
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object sender, final LocationEx location) {
        // With no rows there is nothing to sort, and the location source is left open in this
        // case.
        if(mAdapter.getCount() == 0){
            return;
        }
        // Closed before sorting so later fixes don't re-sort the list under the user.
        BaiduLocation.closeSilently(mBaiduLocation);
        // The adapter's own original list is updated and sorted in place, then passed back so
        // refresh rebuilds the visible rows from it.
        List<CustomerEntity> originaItems = mAdapter.getOriginaItems();
        for (CustomerEntity distanceCustomerEntity :originaItems){
            distanceCustomerEntity.setCurrentLocation(location);
        }
        Collections.sort(originaItems, new Comparator<CustomerEntity>(){

            @Override
            public int compare(CustomerEntity lhs, CustomerEntity rhs) {
                double lhsDistance = getDistance(location,lhs.getLAT(),lhs.getLNG());
                double rhsDistance = getDistance(location,rhs.getLAT(),rhs.getLNG());
                // Sorts by ascending distance, and equal distances compare as 0; the MAX_VALUE
                // customers therefore tie with each other at the end.
                return lhsDistance > rhsDistance ? 1 : (lhsDistance < rhsDistance ? -1 : 0);
            }
        });
        mAdapter.setOriginalItems(originaItems);
        mAdapter.refresh();
    }

    @Override
    protected void onResume() {
        // A sync broadcast only redraws rows from the current data; it does not reload from the
        // DAO.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapter != null)
                    mAdapter.refresh();
            }
        });
        // Every resume reloads from the DAO, so the previous distance order is lost until a new
        // fix arrives.
        mAdapter.setOriginalItems(customerDao.getList());
        mAdapter.refresh();
        mBaiduLocation.beginGetLocation(-1, this);
        super.onResume();
    }
}
