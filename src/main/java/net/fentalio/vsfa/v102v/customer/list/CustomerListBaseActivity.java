/*
 * Base customer list screen: builds the title bar, search bar and list view, then keeps the list
 * current from a location fix, a chosen sort type and an asynchronous rebuild of the adapter.
 * Subclasses supply the adapter, and, as the task's listener, the customer list itself.
 * onRefreshCompleted is the single path that stamps the refresh time and hands adapter, sort type
 * and location to CustomerListRefreshAsyncTask. Pull-to-refresh requests location, then either
 * runs a full sync and rebuilds when it ends, or, with customer uploads pending, only rebuilds
 * from local data. A fix that arrives after a rebuild has run triggers another rebuild with the
 * new location.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.billy.android.swipe.SmartSwipeRefresh;
import com.sylatia.datasync2.SyncFullWorkThread;
import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerDetailOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerDynamicAddActivityOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v134v.bu.BUManager;

//客户列表 接口
public abstract class CustomerListBaseActivity extends VSfaBaseActivity implements LocationReceivedListener, CustomerListRefreshAsyncTask.GetNewCustomerListListener {
    /**
     * Log tag used by onResumeNow and startRefresh.
     */
    protected static final String TAG = "InvalidCustomerListActivity";
    protected BaiduLocation mBaiduLocation;
    /**
     * Starts from the last known location so an early rebuild still gets a position; replaced in
     * onReceivedValidLocation.
     */
    protected LocationEx mCurrentLocation = LocationManager.getLastLocation();
    protected CustomerListBaseAdapter mAdapter;
    /**
     * Passed to every rebuild; "Default" until a choice in the sort dialog replaces it. The
     * dialog's value is annotated nullable and stored as given.
     */
    protected String mCurrentSortType = "Default";
    /**
     * Created on the first filter click and reused, so the same dialog instance is shown each
     * time.
     */
    protected CustomerListSearchDialogV2 mSearchDialog;

    protected CharSequence getDisplayTitle() {
        return MenuItem.getMenuNameFromArgs(this, R.string.label_Customer);
    }

    /**
     * The content view must be set before any view lookup; initView_ListView creates mAdapter, and
     * the search listeners check it for null before use.
     */
    protected void initView() {
        setContentView(R.layout.customer_list);
        initView_TitleBar();
        initView_SearchBar();
        initView_ListView();
    }

    protected void initView_ListView() {
        getListView(android.R.id.list).setEmptyView(getView(R.id.swlouyout_empty));
        // mAdapter is assigned here from the overridable newInstanceAdapter; the observer below
        // and every later rebuild work on this one instance.
        getListView(android.R.id.list).setAdapter(mAdapter = newInstanceAdapter());
        getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<CustomerEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, CustomerEntity currentItem) {
                CustomerDetailOpenHelper
                        .startForResult(mContext, currentItem.getTID());
            }
        });
        // Keeps the title count in step with the adapter. When the shown count equals the original
        // total it shows "title(total)", otherwise "title(shown/total)". Example: 12 of 40
        // customers matching a search gives "title(12/40)".
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                int count;
                // Null original items count as zero.
                int originaItemsSize = mAdapter.getOriginaItems() == null ? 0 : mAdapter.getOriginaItems().size();
                if (mAdapter.getCount() == originaItemsSize) {
                    count = originaItemsSize;
                    getTextView(R.id.txvTitle).setText(String.format("%s(%s)"
                            , getDisplayTitle()
                            , originaItemsSize));
                } else {
                    count = mAdapter.getCount();
                    getTextView(R.id.txvTitle).setText(String.format("%s(%s/%s)"
                            , getDisplayTitle()
                            , count, originaItemsSize));
                }

                // With BU tags enabled, every change requests the tag map for the original items;
                // when it arrives, the adapter is refreshed if mAdapter is not null.
                if (BUManager.isEnableSearchAndShowBuTag())
                    BUManager.requestCustomerIdAndBuTagListMap(getContext(), mAdapter.getOriginaItems(), () -> {
                        if (mAdapter != null) mAdapter.refresh();
                    });
            }

            @Override
            public void onInvalidated() {
                // An invalidation is treated as a change, so the title count is recomputed either
                // way.
                onChanged();
            }
        });

        mSwipeRefreshLayout = ((SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout));
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        // A pull gesture calls startRefresh(true), so pending uploads show a message box before
        // the spinner stops.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startRefresh(true);
            }
        });
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(getListView(android.R.id.list), mSwipeRefreshLayout);
    }

    protected void initView_SearchBar() {
        getEditText(R.id.edtSearch).setHint(TextUtils.getString(R.string.a1001));
        // Each text change that comes through DebounceHelper.TextWatcherEx builds fresh search
        // options from the full text and filters the adapter.
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx(){
            @Override
            public void afterTextChangedEx(Editable s) {
                if(mAdapter != null){
                    mAdapter.filter(new CustomerListSearchOptionsV2(s.toString()));
                }
            }
        });
        getImageButton(R.id.imgBtnMap).setVisibility(View.VISIBLE);
        // The map button is reused as the sort button.
        getImageButton(R.id.imgBtnMap).setImageResource(R.drawable.ic_sort);
        getImageButton(R.id.imgBtnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a sort type only stores it and rebuilds the list through
                // onRefreshCompleted; no sync is started.
                CustomerListRefreshAsyncTask.showSortTypeChoiceDialog(mContext, mCurrentSortType, new MessageUtils.OnSingleItemsSelectedListener<String>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable String selectedSortType) {
                        mCurrentSortType = selectedSortType;
                        onRefreshCompleted();
                    }
                });
            }

        });
        getImageButton(R.id.imgBtnFiltrate).setImageResource(R.drawable.ic_filtrate_dark);
        getImageButton(R.id.imgBtnFiltrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchOptionsDialog();
            }
        });
    }

    protected void initView_TitleBar() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(getDisplayTitle());
        // Hidden by default; CustomerListActivity shows it again after super.onCreate when the
        // role allows.
        getTextView(R.id.btnRight).setVisibility(View.GONE);
    }



    /**
     * Default adapter; subclasses override it, as CustomerListActivity does depending on a server
     * setting.
     */
    protected CustomerListBaseAdapter newInstanceAdapter(){
        return new CustomerListAdapter(mContext);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child screen returning RESULT_OK restarts the swipe refresh, but only when
        // mSmartSwipeRefresh is not null.
        if (resultCode == Activity.RESULT_OK && mSmartSwipeRefresh != null)
            mSmartSwipeRefresh.startRefresh();
    }

    /**
     * Time of the last rebuild. onResumeNow compares it with the last new-customer time, and it is
     * kept across recreation through the saved state.
     */
    protected long mLastRefreshTimestamp;
    /**
     * False while a pull refresh runs; a location fix triggers a rebuild only after one has
     * already run.
     */
    protected boolean isHadRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and mAdapter must exist before locating starts, because a fix can lead to
        // onRefreshCompleted.
        initView();

        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(true);
        // Locating uses the precision from GPSConfigEntity and reports back to this activity's
        // onReceivedValidLocation.
        PermissionUtils.showResonTipsThenRequestPermissions(getContext()
                , () -> mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), CustomerListBaseActivity.this)
                , Manifest.permission.ACCESS_COARSE_LOCATION
                , Manifest.permission.ACCESS_FINE_LOCATION
        );

        // The first rebuild uses mCurrentLocation, the last known location, without waiting for a
        // fix; subclasses can override onCreateFirstStart.
        onCreateFirstStart();
    }

    protected void onCreateFirstStart(){
        onRefreshCompleted();
    }

    @Override
    protected void onPause() {
        // Location client and image receiver are released on pause; onResumeNow requests location
        // again, directly or through startRefresh, and registers the receiver again.
        BaiduLocation.closeSilently(mBaiduLocation);
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        mCurrentLocation = location;
        // Closed after the first valid fix, so each request yields one update.
        BaiduLocation.closeSilently(mBaiduLocation);
        // Before any rebuild, or while a pull refresh has cleared the flag, the fix is only stored
        // for the next rebuild.
        if(isHadRefresh){
            onRefreshCompleted();
        }
    }

    protected void onRefreshCompleted() {
        // The flag and timestamp are set before the async task starts, so onResumeNow and later
        // fixes see this rebuild.
        isHadRefresh = true;
        mLastRefreshTimestamp = InnerClock.getCurrentTimeMillis();
        // This activity is passed both as context and as the listener whose getNewCustomerList
        // supplies the data.
        CustomerListRefreshAsyncTask.refreshAsyncNow(CustomerListBaseActivity.this, mAdapter, mCurrentSortType, mCurrentLocation, CustomerListBaseActivity.this);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Restoring the time keeps the new-customer check in onResumeNow correct after the
        // activity is recreated.
        mLastRefreshTimestamp = savedInstanceState.getLong("mLastRefreshTimestamp");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResumeNow() {
        // Example: a customer added at 2000 after a rebuild at 1500 triggers startRefresh(false),
        // which skips the message box if uploads are pending.
        if(CustomerDynamicAddActivityOpenHelper.getLastAddedNewCustomerTimestamp() > mLastRefreshTimestamp) {
           LogEx.i(TAG,"检测到新增了门店,尝试自动刷新一次列表");
           startRefresh(false);
        }else{
            PermissionUtils.showResonTipsThenRequestPermissions(getContext()
                    , () -> mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), CustomerListBaseActivity.this)
                    , Manifest.permission.ACCESS_COARSE_LOCATION
                    , Manifest.permission.ACCESS_FINE_LOCATION
            );
        }



        // Each image broadcast redraws the adapter so rows show new customer images; unregistered
        // in onPause.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mAdapter!=null) {
                    mAdapter.refresh();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("mLastRefreshTimestamp",mLastRefreshTimestamp);
    }

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected SmartSwipeRefresh mSmartSwipeRefresh;
    protected void showSearchOptionsDialog() {
        if (mSearchDialog == null) {
            mSearchDialog = new CustomerListSearchDialogV2(mContext, v -> {
                if(mAdapter != null){
                    // Options from the dialog replace the adapter's current filter.
                    mAdapter.filter(v);
                }
            });
        }
        mSearchDialog.show();
    }

    protected void startRefresh(boolean isAutoUnRefreshWhenUploadFailed) {
        // Cleared so fixes arriving during the sync do not start an extra rebuild;
        // onRefreshCompleted sets it again at the end.
        isHadRefresh = false;
        PermissionUtils.showResonTipsThenRequestPermissions(getContext()
                , () -> {
                    try {
                        mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), CustomerListBaseActivity.this);

                        // Shared completion: stops the spinner, then rebuilds the list from local
                        // data.
                        Runnable onUiThreadComplete = () -> {
                            mSwipeRefreshLayout.setRefreshing(false);
                            onRefreshCompleted();
                        };

                        // Pending customer uploads block the full sync; the list is still rebuilt
                        // from local data.
                        if (SyncTaskManager.isHadNeedUploadTask("Customer")) {
                            LogEx.i(TAG, "无法刷新!因为存在未上传的关联任务", "showError=", isAutoUnRefreshWhenUploadFailed);
                            // With true the user must dismiss the message box before the spinner
                            // stops; with false completion runs at once.
                            if (isAutoUnRefreshWhenUploadFailed) {
                                MessageUtils.showOkMessageBox(mContext, null, mContext.getString(R.string.info_can_not_refresh_when_had_unupload), new OnNoRepeatDialogClickListener() {
                                    @Override
                                    protected void onClickEx(DialogInterface dialog, int which) {
                                        onUiThreadComplete.run();
                                    }
                                });
                            } else {
                                onUiThreadComplete.run();
                            }
                            return;
                        } else {
                            //做一次完整刷新
                            new SyncFullWorkThread(this.mContext,true,(taskName, totalCount, remainCount, info) -> {
                                // Progress calls with no info or with status "1" are ignored; any
                                // other status finishes the refresh on the UI thread.
                                if (info==null) return;
                                if ("1".equals(info.getStatus())) return;
                                runOnUiThread(onUiThreadComplete);
                            }).start();
                        }
                    }catch(Exception ex){
                        // Exceptions from starting location or the sync are logged here.
                        LogEx.e(TAG,"",ex);
                    }
                }
                , Manifest.permission.ACCESS_COARSE_LOCATION
                , Manifest.permission.ACCESS_FINE_LOCATION
        );

    }
}
