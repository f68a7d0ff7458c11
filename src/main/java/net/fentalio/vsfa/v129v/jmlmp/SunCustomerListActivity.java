/*
 * Shows the server's list of customers enrolled in the sun project, lets the user remove one by
 * tapping it or open the add screen, and reorders the list by distance once a GPS fix arrives.
 * onCreate builds the title bar and list, then calls refreshOnline, which fills
 * mSelectedCustomerList through SunProjectManager.getListOnline, refreshes the adapter and opens
 * the location picker. onLocateSuccess stores the fix and sorts a copy of the list in the
 * background, and the copy is put back into the list on the main thread. mSelectedCustomerList is
 * the list instance passed to the adapter's constructor, so every change to it is followed by
 * refresh or refilter. mReloadOnResume is set before the add screen starts so that onResumeNow
 * reloads on return, and the image-download receiver is registered in onResumeNow and unregistered
 * in onPause.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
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

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyAdapter;

/**
 * Receives GPS results from the picker that refreshLocation opens, through onLocateSuccess and
 * onLocateFailed.
 */
public class SunCustomerListActivity extends VSfaBaseActivity implements ValidLocationReceivedListener {
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected ListView mListView;
    protected BaseAdapterEx3<?> mInnerAdapter;
    /**
     * Final so the adapter and the background sort keep working with the same instance; reloads
     * clear and refill it rather than replacing it.
     */
    protected final List<CustomerEntity> mSelectedCustomerList =new ArrayList<>();
    protected LocationEx mCurrentLocation;
    /**
     * Set only when the add screen is opened, and cleared by the first onResumeNow after that.
     */
    private boolean mReloadOnResume;

    /**
     * Creates the adapter on the first call and attaches an observer that rewrites the title with
     * counts, for example "title(10)" when all 10 items show, or "title(3/10)" when a filter
     * leaves 3 of 10.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public BaseAdapterEx3<?> getAdapter(){
        if(mInnerAdapter ==null) {
            mInnerAdapter = new CustomerListNearbyAdapter(this,mSelectedCustomerList);
            mInnerAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // A null original list counts as 0, so the title then shows "(0)" or "(n/0)".
                    int originCount = mInnerAdapter.getOriginaItems()==null?0:mInnerAdapter.getOriginaItems().size();
                    int currentCount = mInnerAdapter.getCount();
                    if(currentCount == originCount) {
                        getTextView(R.id.txvTitle).setText(String.format("%s(%s)", getDisplayTitle(), originCount));
                    }else{
                        getTextView(R.id.txvTitle).setText(String.format("%s(%s/%s)", getDisplayTitle(), currentCount, originCount));
                    }
                }

                @Override
                public void onInvalidated() {
                    onChanged();
                }
            });
        }
        return mInnerAdapter;
    }

    private CharSequence getDisplayTitle() {
        return MenuItem.getMenuNameFromArgs(this, "小太阳工程");
    }

    protected void initView_ListView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        // The spinner is stopped at once because getListOnline shows its own progress dialog; with
        // no network nothing is fetched.
        mSwipeRefreshLayout.setOnRefreshListener(    ()->{
                mSwipeRefreshLayout.setRefreshing(false);
                if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                    return;
                }
                refreshOnline();
            });

        mListView = findViewById(android.R.id.list);
        mListView.setAdapter(getAdapter());
        mListView.setEmptyView(findViewById(R.id.swlouyout_empty));
        mListView.setOnItemClickListener(new OnItemClickListenerEx<CustomerEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, CustomerEntity customer) {
                // The item is removed locally only after SunProjectManager reports that the server
                // delete succeeded; refilter then updates the view and the title counts.
                SunProjectManager.onDeleteClick(mContext, customer, ()->{
                    mSelectedCustomerList.remove(customer);
                    getAdapter().refilter();
                    ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1207), customer.getCustomerName()));
                });
            }
        });

        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(mListView,mSwipeRefreshLayout);
    }
    protected void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(getDisplayTitle());
        getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
        getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.label_add_new));
        getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener.OnClickListener(){
            @Override
            public void onClickEx(View v) {
                // Sends the TIDs of the customers already in the list to the add screen in the
                // "mNewSelectedCustomerTidList" extra.
                ArrayList<String> newSelectedCustomerTidList = new ArrayList<>(mSelectedCustomerList.size());
                for (CustomerEntity customer : mSelectedCustomerList){
                    newSelectedCustomerTidList.add(customer.getTID());
                }
                Intent intent = new Intent(mContext, SunCustomerAddActivity.class);
                intent.putExtra("mNewSelectedCustomerTidList", newSelectedCustomerTidList);
                mReloadOnResume = true;
                startActivity(intent);

            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_list);
        initView_TitleBar();

        ((View) getView(R.id.edtSearch).getParent().getParent()).setVisibility(View.GONE);

        initView_ListView();
        // This must come after initView_ListView, because the refreshOnline callback calls
        // mInnerAdapter.refresh() without a null check.
        refreshOnline();
    }

    /**
     * If no fix arrives, the list stays in the order the server returned.
     */
    @Override
    public void onLocateFailed(LocationEx locationEx) {

    }

    @Override
    public void onLocateSuccess(LocationEx locationEx) {
        mCurrentLocation = locationEx;
        onReceivedValidLocationAndSort();
    }
    @Override
    protected void onPause() {
        // Pairs with the registration in onResumeNow, so broadcasts only refresh the adapter while
        // the screen is in the foreground.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    protected void onReceivedValidLocationAndSort(){
        // Without a fix there is nothing to sort by, so the list keeps its current order.
        if(mCurrentLocation == null) return;
        // The sort works on a copy so the background thread never reorders the list the adapter is
        // reading; the entity objects themselves are shared with it.
        final List<CustomerEntity> sortedList = new ArrayList<>(mSelectedCustomerList);
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Sorting runs off the main thread on a copy of the list. The list and adapter
                    // are updated afterwards on the main thread.
                    synchronized (sortedList) {
                        for (CustomerEntity item : sortedList) {
                            item.setCurrentLocation(mCurrentLocation);
                        }
                        Collections.sort(sortedList, new Comparator<CustomerEntity>() {
                            @Override
                            public int compare(CustomerEntity lhs, CustomerEntity rhs) {
                                // A customer whose coordinates give no location gets a distance of
                                // -1.
                                double lDistance = LocationUtils.newLocation(lhs.getLNG(), lhs.getLAT()) == null
                                        || mCurrentLocation == null
                                        ? -1
                                        : LocationUtils.newLocation(lhs.getLNG(), lhs.getLAT()).distanceTo(mCurrentLocation);
                                double rDistance = LocationUtils.newLocation(rhs.getLNG(), rhs.getLAT()) == null
                                        || mCurrentLocation == null
                                        ? -1
                                        : LocationUtils.newLocation(rhs.getLNG(), rhs.getLAT()).distanceTo(mCurrentLocation);
                                //无坐标的客户排在最后
                                if(lDistance == rDistance) return 0;
                                // -1 is replaced by Double.MAX_VALUE only after the equality
                                // check, so two customers without coordinates compare as equal and
                                // both sort after every located one; for example distances 500, -1
                                // and 200 come out as 200, 500, then the customer without
                                // coordinates.
                                if(lDistance == -1) lDistance = Double.MAX_VALUE;
                                if(rDistance == -1) rDistance = Double.MAX_VALUE;
                                return lDistance > rDistance ? 1 : -1;
                            }
                        });
                    }
                } catch (Exception ex) {
                    // On an exception the post step still runs with whatever order the copy has.
                    LogEx.e("DownloadCustomerActivity", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Drops entries (matched by equals) that are no longer in the live list. The
                // sorted order is applied only when the sizes still match, so a customer added or
                // a reload with more entries during the sort means the live order is kept; the
                // adapter is refreshed either way.
                sortedList.retainAll(mSelectedCustomerList);
                if (sortedList.size() == mSelectedCustomerList.size()) {
                    mSelectedCustomerList.clear();
                    mSelectedCustomerList.addAll(sortedList);
                }
                getAdapter().refresh();
            }
        }.execute();
    }

    @Override
    protected void onResumeNow() {
        // The list is reloaded only when returning from the add screen, not on every resume.
        if (mReloadOnResume) {
            mReloadOnResume = false;
            refreshOnline();
        }
        // Each broadcast refreshes the adapter so newly downloaded customer images appear; it
        // reads mInnerAdapter into a local variable and checks it for null first.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BaseAdapterEx adapter = mInnerAdapter;
                if(adapter !=null){
                    adapter.refresh();
                }
            }
        });
    }

    /**
     * GPS is required and the dialog can be cancelled; the accuracy threshold comes from the GPS
     * config, and the result comes back through onLocateSuccess or onLocateFailed.
     */
    private void refreshLocation(){
        ValidLocationPicker builder = new ValidLocationPicker(this);
        builder.setLocationPickerListener(this);
        builder.setIsDetailMode(VSfaConfig.getIsGpsDetail());
        builder.setIsForceNeedGps(true);
        builder.setIsEnableCancel(true);
        builder.setTimeOutInSeconds(-1);
        builder.setValidAccuracy(VSfaConfig.getGPSConfig().getBasePrecision());
        builder.show();
    }

    /**
     * A null result leaves the current list untouched. A successful load replaces the list and
     * then asks for a location, so each reload is sorted again once a fix arrives.
     */
    protected void refreshOnline(){
        SunProjectManager.getListOnline(this, new Runnable1<List<CustomerEntity>>() {
            @Override
            public void run(@Nullable List<CustomerEntity> cusList) {
                if(cusList ==null) return;
                mSelectedCustomerList.clear();
                mSelectedCustomerList.addAll(cusList);
                mInnerAdapter.refresh();
                refreshLocation();
            }
        });
    }

}
