/*
 * Shows places near the current position, taken from a single Baidu location fix, as
 * customer-style rows from which the user can go on to add a customer. onCreate builds the title
 * bar and list, then starts location. The listener stops the client, rebuilds mAdapterList from
 * the POI list, refilters the adapter and hides the waiting dialog. Pull-to-refresh repeats the
 * location request. The add button needs the network and, when rows exist, needs
 * isScrollListView2Bottom to be set. That flag is set by the scroll listener and cleared by each
 * new fix.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.gps.BaiDuLocationClient;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v102v.customer.CustomerDynamicAddActivityOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class OtherSysCustomersActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener{
    protected ListView mListView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected ProgressDialog mWaitingDialog;
    /**
     * Backing list given to the adapter. It is filled only in the location listener and cleared at
     * the start of each fix.
     */
    protected final List<CustomerEntity> mAdapterList = new ArrayList<>();
    protected BaseAdapterEx3<?> mInnerAdapter;
    /**
     * Created lazily. initView_ListView calls it before showLocationPicker, and the location
     * listener depends on this because it uses mInnerAdapter directly.
     */
    @NonNull
    public BaseAdapterEx3<?> getAdapter() {
        if (mInnerAdapter == null) {
            mInnerAdapter = new CustomerListWithStatusAdapter(this, mAdapterList, null, null) {
                @Override
                public void convertView(@NonNull BaseAdapterEx3.ViewHolder viewHolder, @NonNull CustomerEntity item) {
                    super.convertView(viewHolder, item);
                    viewHolder.getView(R.id.btnShare).setVisibility(View.GONE);
                    viewHolder.getView(R.id.splitline).setVisibility(View.GONE);
                    viewHolder.getView(R.id.tv_distance).setVisibility(View.GONE);
                }

                @Override
                protected void convertView_CustomerListItemActionOrInfoBar(BaseAdapterEx3.ViewHolder holder, CustomerEntity item) {
                    CustomerListItemActionOrInfoBar.hideAllView(holder);
                }

                @Override
                protected void convertView_CustomerListItemDisplayConfig(BaseAdapterEx3.ViewHolder holder, CustomerEntity item) {
                    // Number, owner and phone are blanked. The shop-owner line formats the first
                    // PersonInCharge entry, which holds the POI tags, or null when the array is
                    // null or empty.
                    holder.getTextView(R.id.txvNumber).setText(null);
                    holder.getTextView(R.id.txvOwner).setText(null);
                    holder.getTextView(R.id.txvShopOwner).setText(String.format(TextUtils.getString(R.string.z1145),
                            item.PersonInCharge != null && item.PersonInCharge.length > 0 ? item.PersonInCharge[0] : null
                    ));
                    holder.getTextView(R.id.txvPhone).setText(null);
                }
            };
        }
        return mInnerAdapter;
    }

    /**
     * Does nothing if the dialog was never created. Exceptions from dismiss are swallowed.
     */
    @Override
    public void hideWaitingView(){
        if(mWaitingDialog == null){return;}
        try {
            mWaitingDialog.dismiss();
        }catch(Exception ignored){
        }
    }
    private BaiDuLocationClient mLocationClient;
    /**
     * 配置百度地址定位
     */
    private LocationClientOption initLocOption() {
        // Asks for a POI list and an address, because the rows are built from the POIs. The 1000
        // ms scan span requests repeated fixes, but the listener stops the client after the first
        // one.
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedLocationPoiList(true);//需要周边POI列表
        option.setOpenGps(true); // 打开GPS
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        option.setIsNeedAddress(true);
        option.setCoorType("gcj02");//设置返回经纬度坐标类型
        option.setNeedDeviceDirect(false);
        option.setScanSpan(1000);// 设置发起定位请求的间隔时间为1000ms
        option.setWifiCacheTimeOut(10*1000);//WiFi缓存有效期
        option.setEnableSimulateGps(LocationManager.isEnableSimulateGps());
        return option;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
    /**
     * Sets the layout first so the title bar and list setup can find their views.
     */
    protected void initView() {
        setContentView(R.layout.work_by_download);
        initView_TitleBar();
        initView_ListView();
    }
    /**
     * Set once the last row has been on screen. Reset when a location result reloads the list.
     */
    protected boolean isScrollListView2Bottom = false;
    /**
     * Wires pull-to-refresh, the adapter, the empty view and the scroll tracking used by the add
     * button.
     */
    protected void initView_ListView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        // The refresh spinner is turned off at once because the waiting dialog from
        // showLocationPicker shows progress instead. When offline, the refresh does nothing.
        mSwipeRefreshLayout.setOnRefreshListener(()->{
            mSwipeRefreshLayout.setRefreshing(false);
            if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }
            showLocationPicker();
        });

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(getAdapter());
        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(findViewById(android.R.id.empty));
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list never counts as scrolled to the bottom. Example: first visible 15
                // plus 5 visible equals a total of 20, so the flag is set and stays set until the
                // next fix.
                if(totalItemCount != 0) {
                    if (!isScrollListView2Bottom && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                        // 当最后一行item已经显示到屏幕后，就会回调
                        isScrollListView2Bottom = true;
                    }
                }
                // Runs on every scroll event, whether or not the bottom was reached.
                WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(mSwipeRefreshLayout, view, firstVisibleItem, visibleItemCount, totalItemCount);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
    }

    protected void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2234));
        getImageButton(R.id.imgBtnAdd).setVisibility(View.VISIBLE);
        getImageButton(R.id.imgBtnAdd).setImageResource(R.drawable.ic_add_customer);
        getImageButton(R.id.imgBtnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1440));
                    return;
                }
                // With rows present, the user must have brought the last row on screen before
                // adding. An empty list passes straight through.
                if (mAdapterList.size() > 0 && !isScrollListView2Bottom){
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1540));
                    return;
                }
                // The callback given to the helper finishes this screen.
                CustomerDynamicAddActivityOpenHelper.start(mContext, 0, () -> {
                    finish();
                });
            }
        });
        getImageButton(R.id.imgBtnSearch).setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        showLocationPicker();
    }

    /**
     * Stops the location client so no further fixes are delivered after the screen is gone.
     */
    @Override
    public void onDestroy() {
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        super.onDestroy();
    }

    /**
     * The client and its listener are created only once and reused on each refresh. Every call
     * shows the waiting dialog and starts a new request.
     */
    private void showLocationPicker(){
        showWaitingView(R.string.label_directioning);
        if(mLocationClient == null) {
            mLocationClient = new BaiDuLocationClient(getApplicationContext());
            mLocationClient.setLocOption(initLocOption());
            // 注册百度定位监听
            mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    // Stopped first so the repeating scan does not deliver another fix and rebuild
                    // the list again.
                    mLocationClient.stop();
                    mAdapterList.clear();
                    // A new list starts unscrolled, so the add check has to see the new last row.
                    isScrollListView2Bottom = false;
                    // With no POIs, the cleared list is refiltered so the empty view shows,
                    // followed by a message.
                    if (bdLocation.getPoiList() == null || bdLocation.getPoiList().isEmpty()) {
                        mInnerAdapter.refilter();
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1401));
                        hideWaitingView();
                        return;
                    }
                    for(Poi poi: bdLocation.getPoiList()){
                        // Each POI maps as name to customer name, address to address, id to
                        // customer number, and tags to the only PersonInCharge entry.
                        CustomerEntity entity = new CustomerEntity();
                        entity.setCustomerName(poi.getName());
                        entity.setAddress(poi.getAddr());
                        entity.setCustomerNumber(poi.getId());
                        entity.PersonInCharge = new String[]{poi.getTags()};
                        mAdapterList.add(entity);
                    }
                    mInnerAdapter.refilter();
                    hideWaitingView();
                }
            });
        }
        mLocationClient.start();
    }

    /**
     * One non-cancelable ProgressDialog is reused, so the user waits for the location result; only
     * its message changes between calls.
     */
    @Override
    public void showWaitingView(@NonNull CharSequence message) {
        if(mWaitingDialog == null){
            mWaitingDialog = new ProgressDialog(this);
            mWaitingDialog.setTitle(null);
            mWaitingDialog.setCancelable(false);
            mWaitingDialog.setOnCancelListener(null);
        }
        mWaitingDialog.setMessage(message);
        mWaitingDialog.show();
    }
}
