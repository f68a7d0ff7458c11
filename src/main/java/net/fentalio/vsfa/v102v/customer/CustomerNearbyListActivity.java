/*
 * Shows the customers near the current position so the user can check for an existing store before
 * adding a new one. When the device is offline, it only asks whether to add anyway or to leave.
 * When online, it creates the list adapter, gets a GPS fix, downloads customers within
 * DefaultSearchRange of the fix, sorts them nearest first and shows them. The add button works
 * only after the user has scrolled to the end of a non-empty list. While resumed, it redraws the
 * list whenever the customer image sync sends a broadcast.
 */
package net.fentalio.vsfa.v102v.customer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class CustomerNearbyListActivity extends VSfaBaseActivity
{
    /**
     * A customer adapter reused from CustomerListActivity. It stays null on the offline path,
     * because initData never runs there.
     */
    private CustomerListActivity.CustomerAdapter mAdapter;
    /**
     * Used both as the search radius sent to the server and as the number shown in the title.
     */
    private static final int DefaultSearchRange = 200;
    /**
     * Set once the last row has been on screen, and never cleared. It is checked by the add
     * button.
     */
    private boolean isScrollListView2Bottom = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //离线时无法搜索附近门店,询问是否直接新增
        if (!NetUtils.checkNetworkIsAvailable(mContext))
        {
            AlertDialog dialog = new AlertDialog.Builder(CustomerNearbyListActivity.this)
                    .setTitle("离线时是否继续新增?")
                    .setMessage("当前状态是离线状态,无法找到附近门店!\n\n如继续新增,则可能出现门店重复!\n\n是否继续?")
                    .setCancelable(false)
                    .setNegativeButton("否", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    })
                    .setPositiveButton("继续新增", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            startAddActivity();
                        }
                    })
                    .create();
            dialog.show();
            return;
        }

        // Must run before the list is set up, because setAdapter below needs mAdapter. It also
        // starts the location picker.
        initData();

        //UI
        setContentView(R.layout.customer);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        TextView txvTitle = ((TextView) findViewById(R.id.txvTitle));
        txvTitle.setText("附近客户");

        Button btnAdd = ((Button) findViewById(R.id.btnRight));
        btnAdd.setText(R.string.label_add_new);
        btnAdd.setVisibility(View.VISIBLE);
        btnAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no customers shown, adding is allowed at once, and no scrolling is needed.
                if(mAdapter.getCount() > 0){
                    if(!isScrollListView2Bottom)
                    {
                        ToastEx.makeTextAndShowLong("请浏览完所有门店后再新增");
                        return ;
                    }
                }
                startAddActivity();
            }
        });
        // The search bar and tool bar from the shared customer layout are hidden on this screen.
        findViewById(R.id.ll_searchBar).setVisibility(View.GONE);
        findViewById(R.id.ToolsBarLinearLayout).setVisibility(View.GONE);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row view's tag is read as the customer ID to open.
                String customerID = (String) view.getTag();

                CustomerDetailOpenHelper.start(mContext, customerID);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // A total of zero is skipped, so an empty list never sets the flag. For example,
                // first 5, visible 10 and total 15 gives 5 + 10 = 15, so the flag is set. A short
                // list that fits on one screen (first 0, visible 3, total 3) sets it on the first
                // scroll callback.
                if(totalItemCount != 0 && !isScrollListView2Bottom)
                {
                    boolean isLast = (firstVisibleItem +  visibleItemCount) == totalItemCount;
                    if(isLast)
                    {
                        isScrollListView2Bottom = true;
                    }
                }
            }
        });
    }


    private void initData()
    {
        // Starts with no items. They are set once the download finishes.
        mAdapter = new CustomerListActivity.CustomerAdapter(this, null);
        mAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                // The title shows the full count when nothing is filtered out, and
                // "filtered/total" otherwise. For example, 3 of 8 shown gives "3/8".
                int orgCount = mAdapter.getOriginaItems() == null ? 0 : mAdapter.getOriginaItems().size();
                int filterCount = mAdapter.getCount();
                if (filterCount == orgCount)
                {
                    getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.label_customer_nearby_list, DefaultSearchRange, orgCount));
                } else
                {
                    getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.label_customer_nearby_list, DefaultSearchRange, filterCount + "/" + orgCount));
                }
            }

            @Override
            public void onInvalidated()
            {
                // Invalidation updates the title in the same way as a change.
                onChanged();
            }
        });

        // The picker needs GPS, can be cancelled, skips the address lookup and accepts a fix only
        // within the configured base precision. The timeout is set to -1.
        ValidLocationPicker locationPicker = new ValidLocationPicker(this);
        locationPicker.setIsDetailMode(VSfaConfig.getIsGpsDetail());
        locationPicker.setIsForceNeedGps(true);
        locationPicker.setIsEnableCancel(true);
        locationPicker.setIsNeedAddress(false);
        locationPicker.setTimeOutInSeconds(-1);
        locationPicker.setValidAccuracy(getGPSConfig().getBasePrecision());
        locationPicker.setLocationPickerListener(new ValidLocationReceivedListener()
        {
            @Override
            public void onLocateFailed(LocationEx locationEx)
            {
                // Without a position, the nearby search cannot run, so the activity closes.
                finish();
            }

            @Override
            public void onLocateSuccess(LocationEx locationEx)
            {
                downloadCustomer(locationEx);
            }
        });
        locationPicker.show();
    }


    /**
     * Asks the online helper for every customer within DefaultSearchRange of the given fix, with
     * the name, org, state and person filters left empty.
     */
    public void downloadCustomer(final LocationEx location){
        CustomerDownloadOnlineHelper.DownloadParameter parameter = new CustomerDownloadOnlineHelper.DownloadParameter();
        parameter.CustomerName = "";//没有时为null或空字符串
        parameter.OrgID = "";//没有时为null或空字符串
        parameter.StateID = "";//没有时为null或空字符串
        parameter.PersonID = "";//没有时为null或空字符串
        parameter.IsOnlyPlan = false;//是否仅拉取计划客户
        parameter.Latitude = location.getLatitude();
        parameter.Longitude = location.getLongitude();
        parameter.DistanceRange = DefaultSearchRange;

        new CustomerDownloadOnlineHelper(this,new CustomerDownloadOnlineHelper.OnCustomerDownloadFinishedListener(){
            @Override
            public void onCustomerDownloadFinished(@Nullable List<CustomerEntity> customerEntityList)
            {
                // A null list means the search itself did not work, unlike an empty list. The user
                // can only leave or go on to add.
                if(customerEntityList == null)
                {
                    AlertDialog dialog = new AlertDialog.Builder(CustomerNearbyListActivity.this.mActivity)
                            .setTitle("无法正常搜索附近门店?")
                            .setMessage("当前状态是不太正常,无法寻找到附近门店!\n\n如继续新增,则可能出现门店重复!\n\n是否继续?")
                            .setCancelable(false)
                            .setNegativeButton("否", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    finish();
                                }
                            })
                            .setPositiveButton("继续新增", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    startAddActivity();
                                }
                            })
                            .create();
                    dialog.show();
                } else if(customerEntityList.size() == 0){
                    ToastEx.makeTextAndShowLong("没有在附近发现别的门店,可直接新增.");
                } else{
                    ToastEx.makeTextAndShowLong("搜索到" + customerEntityList.size() + "家");
                    if(customerEntityList.size()>0){
                        sortByLocation(customerEntityList);
                    }
                    // The sorted list becomes the adapter's original items, and refresh redraws
                    // the list.
                    mAdapter.setOriginalItems(customerEntityList);
                    mAdapter.refresh();
                }
            }

            private void sortByLocation(List<CustomerEntity> customerEntityList)
            {
                // Each customer gets the same search position before sorting.
                for (CustomerEntity customerEntity:customerEntityList)
                {
                    customerEntity.setCurrentLocation(location);
                }
                Collections.sort(customerEntityList, new Comparator<CustomerEntity>()
                {
                    @Override
                    public int compare(CustomerEntity o1, CustomerEntity o2)
                    {
                        // Both distances are computed again on every comparison, nothing is
                        // cached. A positive result puts o1 later, so the nearest customers come
                        // first.
                        double distance1 = getDistance(location, o1.getLAT(), o1.getLNG());
                        double distance2 = getDistance(location, o2.getLAT(), o2.getLNG());

                        if(distance1 > distance2){
                            return 1;
                        }else if (distance1 < distance2){
                            return -1;
                        }else{
                            return 0;
                        }
                    }

                    //无有效坐标时按最远处理
                    private double getDistance(LocationEx location1,String lat,String lon){
                        if(location1 !=null){
                            if(Utils.obj2double(lat, 0.0) == 0 || Utils.obj2double(lon, 0.0) == 0) {
                                return Integer.MAX_VALUE;
                            }

                            LocationEx l2 = LocationUtils.newLocation(lon, lat);
                            if (l2 == null) return Integer.MAX_VALUE;
                            return location1.distanceTo(l2);
                        }

                        return Integer.MAX_VALUE;
                    }
                });
            }
        }
        ).dowload(parameter);
    }

    @NonNull
    private final GPSConfigEntity getGPSConfig()
    {
        return new GPSConfigEntity.DAO(this).getGPSConfig();
    }


    @Override
    protected void onPause()
    {
        // Pairs with the register call in onResumeNow, so the receiver is active only while the
        // activity is resumed.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    protected void onResumeNow()
    {
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The null check covers the offline path, where initData never created the
                // adapter.
                if (mAdapter != null)
                {
                    mAdapter.refresh();
                }
            }
        });
        super.onResumeNow();
    }

    /**
     * Finishes after opening the add screen, so Back from that screen does not return to this
     * list.
     */
    private void startAddActivity(){
        CustomerDynamicAddActivityOpenHelper.start(CustomerNearbyListActivity.this);
        finish();
    }
}
