/*
 * Base screen for a route's ordered customer list, shown on two swipeable pages: a
 * drag-reorderable list and a web map. onCreate reads the route id, name and change id from the
 * launching Intent, builds the views, asks for location permission and a Baidu fix, then has the
 * subclass load customers. The list adapter and the map share mCustomerListUsed: the adapter shows
 * it, the map's JavaScript bridge serializes it to JSON, and each count change reloads the map.
 * The map page loads only once a location is known, because its URL carries longitude and
 * latitude. Subclasses supply the title, right-button setup, save action and the customer request.
 */
package net.fentalio.vsfa.v112v.routemanage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v003v.component.RecyclerViewItemDecorationHelper;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v112v.routemanage.adapter.RouteCustomerAdapter;
import net.fentalio.vsfa.v112v.routemanage.adapter.RouteViewPageAdapter;
import net.fentalio.vsfa.v112v.routemanage.entity.RouteCustomerEntity;

public abstract class BaseRouteDetailActivity extends VSfaBaseActivity implements LocationReceivedListener {

    /**
     * Intent extra keys read by initData; a caller starting a subclass puts the route change id,
     * name and id under these strings.
     */
    public static final String EXTRA_KEY_STR_ROUTE_CHANGE_ID = "RouteChangeID";
    public static final String EXTRA_KEY_STR_ROUTE_NAME = "RouteIDName";//路线名称
    public static final String EXTRA_KEY_STR_ROUTE_ID = "RouteID";//路线ID

    protected RouteCustomerAdapter mAdapter;
    protected BaiduLocation mBaiduLocation;
    /**
     * Last valid fix; null until onReceivedValidLocation runs, and getLaunchUrl dereferences it,
     * so callers check it first.
     */
    protected LocationEx mCurrentLocatoin;
    /**
     * Concrete subclass that fixes the generic response type to RouteCustomerEntity for the
     * subclasses' customer request.
     */
    public static class AsyncResponseRouteCustomer extends AsyncBaseEntity<RouteCustomerEntity> {}

    //列表已选客户
    protected final List<RouteCustomerEntity.RouteCustomers> mCustomerListUsed = new ArrayList<>();
    protected TextViewEx txvCustomerUsedCount;
    protected TextViewEx txvDragTips;
    protected RadioButton rbtnList;
    protected RadioButton rbtnMap;
    protected Button btnAddCustomer;
    protected TextView edtRouteName;
    protected ViewPager mViewPager;
    protected WebLayout mWebLayout;


    /**
     * These three stay null if the Intent or the matching extra is missing.
     */
    protected String mRouteChangeID;
    protected String mRouteIDName;
    protected String mRouteID;

    /**
     * Appends "#longitude,latitude" to the map page URL; for longitude 116.4 and latitude 39.9 it
     * ends in "routeMarkerClusterer.html#116.4,39.9". It throws if no fix is stored yet.
     */
    private String getLaunchUrl() {//需要先获取位置后才能获取到mCurrentLocatoin
        return ServerConfig.getWebServiceUrl("/H5/Module/map/routeMarkerClusterer.html",null)
                + "#" + mCurrentLocatoin.getLongitude() + "," + mCurrentLocatoin.getLatitude();
    }

    protected abstract CharSequence initView_TitleBar_getTitle();

    /**
     * Called after the click listener is attached, so a subclass may relabel, hide or re-wire the
     * button.
     */
    protected abstract void initView_TitleBar_initButtonRight(Button button);

    protected abstract void onSaveClick();

    /**
     * Called last in onCreate, after every view exists, so it can fill mCustomerListUsed and
     * notify mAdapter.
     */
    protected abstract void requestCustomerListOnline();

    //根据上下文取得参数
    protected void initData() {
        Intent intent = getIntent();
        if(intent != null) {
            mRouteChangeID = intent.getStringExtra(EXTRA_KEY_STR_ROUTE_CHANGE_ID);
            mRouteIDName = intent.getStringExtra(EXTRA_KEY_STR_ROUTE_NAME);
            mRouteID = intent.getStringExtra(EXTRA_KEY_STR_ROUTE_ID);
        }
    }

    /**
     * Title and tabs come first; the count label and drag tip are looked up last, which works
     * because the listeners that use them only run after initView returns.
     */
    protected void initView() {
        setContentView(R.layout.activity_route_apply);
        initView_TitleBar();
        initView_Tabs();
        initView_RouteNameAndActionBar();//头部名称和按钮
        initView_ViewPager();
        txvCustomerUsedCount = (TextViewEx) findViewById(R.id.txvReadyCustomers);
        txvDragTips = (TextViewEx) findViewById(R.id.txvTips);
    }

    protected void initView_RouteNameAndActionBar()
    {
        //头部名称和按钮
        edtRouteName = (TextView) findViewById(R.id.edtRouteName);
        edtRouteName.setText(mRouteIDName);
        btnAddCustomer = findViewById(R.id.btnAddCustomer);
    }

    protected void initView_Tabs()
    {
        rbtnList = findViewById(R.id.rbtnList);
        // The list tab starts checked to match the pager's default page 0.
        rbtnList.setChecked(true);
        rbtnList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both buttons are set explicitly so exactly one stays checked; onPageSelected
                // sets the same states again.
                mViewPager.setCurrentItem(0);
                rbtnList.setChecked(true);
                rbtnMap.setChecked(false);
            }
        });
        rbtnMap = findViewById(R.id.rbtnMap);
        rbtnMap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mViewPager.setCurrentItem(1);
                rbtnList.setChecked(false);
                rbtnMap.setChecked(true);
            }
        });
    }

    protected void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseRouteDetailActivity.this.onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.txvTitle)).setText(initView_TitleBar_getTitle());

        Button button = (Button)findViewById(R.id.btnRight);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onSaveClick();
            }
        });
        // Runs after the save listener is set, so the subclass's changes to the button win.
        initView_TitleBar_initButtonRight(button);
    }

    protected void initView_ViewPager() {
        mViewPager = (ViewPager)findViewById(R.id.viewPager);
        // Page indices matter: 0 is the list and 1 is the map, and the tab handlers and
        // onPageSelected rely on them.
        mViewPager.setAdapter(new RouteViewPageAdapter(initView_ViewPager_getPageList()));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // The drag tip only applies to the list page; INVISIBLE on the map page keeps its
                // layout space, so nothing shifts.
                switch (position)
                {
                    case 0:
                        txvDragTips.setVisibility(View.VISIBLE);
                        rbtnList.setChecked(true);//当页面滑到0时，让radiobutton页面也跟着到0
                        rbtnMap.setChecked(false);//应该让另一个radiobutton设置为未选中
                        break;
                    case 1:
                        txvDragTips.setVisibility(View.INVISIBLE);
                        rbtnList.setChecked(false);
                        rbtnMap.setChecked(true);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
    }

    /**
     * The list page is built before the map page, so mAdapter exists first, while mWebLayout is
     * only assigned while building the map page.
     */
    protected List<View> initView_ViewPager_getPageList()  {
        List<View> mPageList = new LinkedList<View>();
        mPageList.add(initView_ViewPager_getPageList_getCustomerListView());//list
        mPageList.add(initView_ViewPager_getPageList_getMapView());//map
        return mPageList;
    }

    protected View initView_ViewPager_getPageList_getCustomerListView() {
//        ViewPage-1
        View listView = getLayoutInflater().inflate(R.layout.route_store_list, null);//店面列表
        RecyclerView rvRouteCustomer = (RecyclerView)listView.findViewById(R.id.rvRouteCustomer);
        rvRouteCustomer.addItemDecoration(RecyclerViewItemDecorationHelper.getItemsSeparatorLine(mContext));
        // The adapter gets the shared list itself, so changes to mCustomerListUsed appear after a
        // notify.
        mAdapter = new RouteCustomerAdapter(mContext,mCustomerListUsed);
        // The parent is passed only for layout parameters; false keeps the empty view unattached
        // until the adapter shows it.
        mAdapter.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) rvRouteCustomer.getParent(), false));
        mAdapter.setOnDataChangeListener(new RouteCustomerAdapter.DataChangeListener()
        {
            @Override
            public void onCustomerCountChanged(List<RouteCustomerEntity.RouteCustomers> customers)
            {
                // The count is read from mCustomerListUsed, not the callback argument: removing
                // one of 5 customers shows 4. The reload restarts the map page with the current
                // list readable through getCutomerIdAndLoctionList.
                txvCustomerUsedCount.setText(TextUtils.valueOfNoNull(Integer.valueOf(mCustomerListUsed.size())));
                mWebLayout.reload();//客户变化后重新加载地图
            }
        });
        // Drag setup uses mAdapter, so it must come after the adapter is created.
        initView_ViewPager_getPageList_getCustomerListView_EnableDrag(rvRouteCustomer);//注册drag事件
        rvRouteCustomer.setAdapter(mAdapter);
        return listView;
    }
    protected void initView_ViewPager_getPageList_getCustomerListView_EnableDrag(final RecyclerView rvCustomerList){
        ItemDragAndSwipeCallback mItemDragAndSwipeCallback = new ItemDragAndSwipeCallback(mAdapter);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(mItemDragAndSwipeCallback);
        mItemTouchHelper.attachToRecyclerView(rvCustomerList);
        mAdapter.enableDragItem(mItemTouchHelper);

        OnItemDragListener onItemDragListener = new OnItemDragListener() {

            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
            }

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
                // After a drop, every row is rebound and the dropped row is scrolled into view.
                mAdapter.notifyDataSetChanged();
                rvCustomerList.smoothScrollToPosition(pos);
            }
        };

        mAdapter.setOnItemDragListener(onItemDragListener);
    }
    /*ViewPage-2 地图*/
    protected View initView_ViewPager_getPageList_getMapView() {
        View mapView = getLayoutInflater().inflate(R.layout.route_store_web_map, null);//地图

        // With a stored fix the map loads at once; otherwise a fresh permission check and fix are
        // requested, and the map loads in onReceivedValidLocation. If both fields are null, the
        // click does nothing.
        mapView.findViewById(R.id.llStart).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(mCurrentLocatoin != null)
                {//已存在定位点
                    mWebLayout.loadUrl(getLaunchUrl());
                }
                else if(mBaiduLocation != null)
                {//尚未定位到，请求一次
                    PermissionUtils.showResonTipsThenRequestPermissions(getContext(), new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(),BaseRouteDetailActivity.this);
                        }
                    }, "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
                }
            }
        });

        mWebLayout = (WebLayout) mapView.findViewById(R.id.webLayout);
        WebLayoutConfig config = new WebLayoutConfig(this, mWebLayout);
        // Only methods marked @JavascriptInterface are reachable from the page's JavaScript
        // through this bridge.
        config.setDefaultWebJavascriptBridge( new WebJavascriptBridge(this, mWebLayout) {
            @JavascriptInterface
            public String getCutomerIdAndLoctionList() {
                   // Serializes the whole shared list on every call, so the page gets the current
                   // order and contents.
                   return JsonUtils.toJson(mCustomerListUsed);
                }
            @JavascriptInterface
            public void showCutomerInfo(String cutomerId) {
                // The id "00" short-circuits with a fixed toast instead of a customer lookup.
                if ("00".equals(cutomerId)){
                    ToastEx.show("markerClusterer Click!");
                    return;
                }
                // Linear search where the first matching id wins; null ids on either side go
                // through valueOfNoNull before comparing, and no match shows nothing.
                for (RouteCustomerEntity.RouteCustomers cust : mCustomerListUsed) {
                    if (TextUtils.valueOfNoNull(cutomerId).equals(TextUtils.valueOfNoNull(cust.getCustomerID()))) {
                        ToastEx.show(cust.getCustomerName());
                        break;
                    }
                }
            }
        }).init();

        return mapView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //默认需要定位
        initData();
        initView();
        //初始化定位
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(false);
        // After the permission prompt the fix is requested with this activity as listener, so the
        // result arrives in onReceivedValidLocation.
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(), new Runnable() {
                    @Override
                    public void run() {
                        mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(),BaseRouteDetailActivity.this);
                    }
                }, "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");

        // The customer request does not wait for a location; the list and the map proceed
        // independently.
        requestCustomerListOnline();//请求列表
    }

    @Override
    public void onPause() {
        // Nothing in this class restarts location on resume; the map's start button requests a fix
        // again if none is stored.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    //定位返回
    @Override
    public void onReceivedValidLocation(Object Sender, LocationEx locationEx) {
        // The first valid fix closes the locator, so location is read once; later start-button
        // clicks reuse this stored fix.
        BaiduLocation.closeSilently(mBaiduLocation);
        mCurrentLocatoin = locationEx;

        mWebLayout.loadUrl(getLaunchUrl());//加载地图
    }


}
