/*
 * Shows customers near the user's position as markers on an H5 map page hosted in a WebLayout,
 * with a slide-up panel for the tapped customer. onCreate builds the views and clicks llStart,
 * which asks for location permission and starts a one-shot location fix; onReceivedValidLocation
 * loads the map page at that position and requests customers within mRadius. The response fills
 * customerLists under a lock on the activity, and initCustomerData colors and indexes the
 * customers before asking the page to draw them. The page reads the list through the JavaScript
 * bridge and reports marker taps back, which updateHandler turns into a one-row list that opens
 * the customer's detail screen. Picking a new radius from the title bar's right button reruns the
 * whole fix-and-request cycle.
 */
package net.fentalio.vsfa.v102v.customer.storelist;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.framework.widget.ImageButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;

/**
 * 客户地图
 */
public class StoreWebMapActivity extends VSfaBaseActivity implements View.OnClickListener, LocationReceivedListener, AdapterView.OnItemClickListener  {
    /**
     * Service name passed to AsyncGetInterface in requesetCustomerList.
     */
    private static final String URL_GET_CUSTOMER_LIST = "BaseData.Customer.CustomerList";// 获取客户信息列表

    private WebLayout mWebLayout;
    private LinearLayout activityMain;
    private LinearLayout llCustomerInfo;
    private LinearLayout llStart;
    private TextView txvTitle;
    private TextView txvCustomerTitle;
    private ImageButtonEx btnLeft;
    private ButtonEx btnRight;
    private ListView lvCustomer;

    private float mPosX;//手指按下的X坐标
    private float mPosY;//手指按下的Y坐标
    private float mCurPosX;//手指移动的X坐标
    private float mCurPosY;//手指移动的Y坐标

    /**
     * Backs the adapter and onItemClick; updateHandler clears it and adds at most the one tapped
     * customer, so an unknown ID leaves it empty.
     */
    List<CustomersMapListEntity.CustomersEntity> showCustomerList = new ArrayList<>();      // 客户列表
    /**
     * Read by the JavaScript bridge and replaced in the response callback, both inside
     * synchronized blocks on the activity; a type 1 response can set it to null.
     */
    private List<CustomersMapListEntity.CustomersEntity> customerLists = new ArrayList<>(); // 客户列表
    private CustomerInfoAdapter mInfoAdapter;
    /**
     * Only ever added to in the shown code, so IDs from earlier requests stay resolvable and a
     * repeated ID keeps the newest entity.
     */
    private Map<String, CustomersMapListEntity.CustomersEntity> customerMaps = new HashMap<>();//按客户ID存放当前客户
    private int mPageSize = 50;//每页显示数据行数，默认50条
    /**
     * Sent as PageIndex and compared with PageMax; the shown code never changes it from 1.
     */
    private int mPageIndex = 1;//当前页数
    /**
     * Set from the distance dialog, where the "全部" option maps to 20000.
     */
    private float mRadius = 5;//查询范围,单位KM,默认为5Km，值为20000时为查询所有

    private BaiduLocation mBaiduLocation;
    /**
     * Set only by onReceivedValidLocation; requesetCustomerList sends nothing while it is null.
     */
    private LocationEx currentUserLocatoin;
    /**
     * Built once on the first failure and reused, so its retry button keeps the type captured
     * then, even when a later failure passes another type.
     */
    private AlertDialog netErrorDialog;

    /**
     * Draws each channel from 0 to 255, writes it as upper-case hex and pads it to two digits,
     * e.g. 10, 255, 60 give "A", "FF", "3C" and then "#0AFF3C".
     */
    private String getRandomColor(){
        Random random = new Random();
        String red = Integer.toHexString(random.nextInt(256)).toUpperCase();
        String green = Integer.toHexString(random.nextInt(256)).toUpperCase();
        String blue = Integer.toHexString(random.nextInt(256)).toUpperCase();
        red = red.length()==1 ? "0" + red : red ;
        green = green.length()==1 ? "0" + green : green ;
        blue = blue.length()==1 ? "0" + blue : blue ;
        return "#" + red + green + blue;
    }

    /**
     * 初始化客户地点
     */
    private void initCustomerData() {
        // Also reached on a fresh empty list, so the user gets the same toast as for a failed
        // response.
        if(customerLists == null || customerLists.isEmpty())
        {
            ToastEx.makeTextAndShowShort(R.string.label_info_NotGetCustomerInfo);
            return;
        }
        // Local to one call, so all customers of a channel share the color picked for its first
        // customer, but a channel can get a new color on every refresh.
        Map<String,String> customerColorMap = new HashMap<>();
        for (CustomersMapListEntity.CustomersEntity info:customerLists) {
            String color = customerColorMap.get(info.getChannel());
            // A channel not yet in the map returns null here, which takes the branch that draws a
            // new color.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(color))
            {
                color = getRandomColor();
                info.setColor(color);
                customerColorMap.put(info.getChannel(),color);
            }else {
                info.setColor(color);
            }
            customerMaps.put(info.getCustomerID(),info);
        }
        // The page is told to redraw only once the default URL has loaded; otherwise no script
        // call is made from here.
        if(mWebLayout.isHadLoadedDefaultUrl())
        mWebLayout.executeJavascript("showAll();");
    }

    private void initView() {
        // 标题栏
        txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText(VSfaI18N.getGlobalReplacedString(R.string.label_text_CustomerMap));
        btnLeft = (ImageButtonEx) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new OnNoRepeatClickListener(this));
        // 标题栏右侧按钮
        btnRight = (ButtonEx) findViewById(R.id.btnRight);
        btnRight.setText(TextUtils.getString(R.string.z2111));
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));

        activityMain = (LinearLayout) findViewById(R.id.activity_main);

        mWebLayout = (WebLayout) findViewById(R.id.webLayout);
        // The launch URL starts empty; the real map page is loaded in onReceivedValidLocation once
        // a position is known.
        new WebLayoutConfig(this, mWebLayout)
                .setLaunchUrl("")//先使用空链接
                .setDefaultWebJavascriptBridge(new WebJavascriptBridge(this, mWebLayout) {
                    // WebView runs JavaScript interface methods off the UI thread, so the lock
                    // keeps serialization from overlapping the list swap in the response callback.
                    @JavascriptInterface
                    public String getCutomerIdAndLoctionList(){
                        synchronized (StoreWebMapActivity.this) {
                            return JsonUtils.toJson(customerLists);
                        }
                    }

                    // An ID of "00" is treated as a tap on a marker cluster and only toasts; other
                    // IDs are posted as what 1 so the views are touched on the UI thread.
                    @JavascriptInterface
                    public void showCutomerInfo(String customerId) {
                        if("00".equals(customerId)){
                            ToastEx.show("markerClusterer Click!");
                            return;
                        }
                        Message msg = updateHandler.obtainMessage();
                        msg.what = 1;
                        msg.obj = customerId;
                        updateHandler.sendMessage(msg);
                    }
                })
                .init();

        lvCustomer = (ListView) findViewById(R.id.lvCustomer);
        lvCustomer.setOnItemClickListener(this);
        // 客户信息
        llCustomerInfo = (LinearLayout) findViewById(R.id.llCustomerInfo);
        // Swipe handling is attached before the panel is hidden; it stays hidden until a marker
        // tap shows it.
        setGestureListener(llCustomerInfo);
        llCustomerInfo.setAnimation(AnimationUtils.loadAnimation(
            this, R.anim.anim_push_bottom_out));
        llCustomerInfo.setVisibility(View.GONE);

        txvCustomerTitle = (TextView) findViewById(R.id.txvCustomerTitle);

        // 刷新Web
        llStart = (LinearLayout) findViewById(R.id.llStart);
        llStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No fix is started while the location object is missing or the tenant config
                // hides GPS; this is why onCreate clicks only after creating mBaiduLocation.
                if(mBaiduLocation == null || CM01_LesseeCM.getGPSIsHidden()) {
                    return;
                }
                // Once both location permissions are granted, a fix is requested at the base
                // precision with this activity as the listener.
                PermissionUtils.showResonTipsThenRequestPermissions(
                        getContext(),
                        () -> mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(),StoreWebMapActivity.this),
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION);
            }
        });
    }

    /**
     * Handles only what 1; each tap builds a fresh adapter carrying the current user location,
     * then slides the panel in and toasts the customer's name.
     */
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                String customerId = (String) msg.obj;
                showCustomerList.clear();
                CustomersMapListEntity.CustomersEntity info = customerMaps.get(customerId);
                // An ID missing from customerMaps returns here, after the list was cleared but
                // before the panel is shown.
                if(info == null)
                    return;

                showCustomerList.add(info);
                llCustomerInfo.setAnimation(AnimationUtils.loadAnimation(
                        StoreWebMapActivity.this, R.anim.anim_push_bottom_in));
                llCustomerInfo.setVisibility(View.VISIBLE);
                txvCustomerTitle.setVisibility(View.VISIBLE);
                lvCustomer.setVisibility(View.VISIBLE);
                mInfoAdapter = new CustomerInfoAdapter(StoreWebMapActivity.this, showCustomerList);
                mInfoAdapter.setCurrentUserLocatoin(currentUserLocatoin);
                lvCustomer.setAdapter(mInfoAdapter);
                mInfoAdapter.refresh();
                ToastEx.show(info.getCustomerName());
            }
        }
    };

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnRight) {
            // 点击更改范围的对话框
            showSelectDistanceDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run after setContentView, since it looks up every view by ID.
        setContentView(R.layout.activity_store_web_map);
        initView();

        // Created after initView, so the llStart click made here is the first one that can pass
        // the null check and start a fix.
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        // Location comes from the non-GPS provider, and error toasts follow the GPS-detail
        // setting.
        mBaiduLocation.setEnableGps(false);
        llStart.performClick();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 客户打开页面
        Intent intent = new Intent(this, StoreInfoViewActivity.class);
        // The list holds one row, so position is 0 for the tapped customer.
        CustomersMapListEntity.CustomersEntity customerInfo = showCustomerList.get(position);
        if (customerInfo == null) {
            ToastEx.show(R.string.label_info_ReChooseLocation);
            return;
        }
        intent.putExtra("CUSTOMER_ID", TextUtils.valueOfNoNull(customerInfo.getCustomerID()));
        intent.putExtra("Customer_IMAGES", customerInfo.getCustomerImages());
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        // Closes the location source on pause, so a fix still pending then is not delivered.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        // Closing after the first valid fix makes each llStart click yield one fix; the page gets
        // the position as a fragment, e.g. "...markerClusterer.html#121.47,31.23".
        BaiduLocation.closeSilently(mBaiduLocation);
        currentUserLocatoin = location;
        String url = ServerConfig.getWebServiceUrl("/H5/Module/map/markerClusterer.html", null) + "#"
                + currentUserLocatoin.getLongitude() + "," + currentUserLocatoin.getLatitude();
        mWebLayout.loadUrl(url);
        // Type 0 copies the response into the existing list rather than swapping the reference.
        requesetCustomerList(0);
    }

    /**
     * 获取当前区域客户数据
     */
    private void requesetCustomerList(final int type) {
        // The type only matters for the retry dialog and for how the response list is stored.
        if (!NetUtils.checkNetworkIsAvailable(StoreWebMapActivity.this)) {
            showNetErrorDialog(type);
            return;
        }
        if(currentUserLocatoin == null){
            ToastEx.show(R.string.label_info_NotGotLocation);
            return;
        }

        // ShowType is always "02"; Distance is mRadius in kilometres, and PageSize and PageIndex
        // ask for the first 50 rows.
        final JsonObject params = new JsonObject();
        params.addProperty("Lng", currentUserLocatoin.getLongitude());
        params.addProperty("Lat", currentUserLocatoin.getLatitude());
        params.addProperty("PageSize", mPageSize);
        params.addProperty("PageIndex", mPageIndex);
        params.addProperty("ShowType", "02");
        params.addProperty("Distance", mRadius);

        new AsyncGetInterface<AsyncResponseDetail>(this, URL_GET_CUSTOMER_LIST, params,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseDetail>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseDetail response) throws Exception {
                        // A null response is treated like a lost network and offers the same retry
                        // dialog.
                        if (response == null) {
                            showNetErrorDialog(type);
                            return;
                        }
                        if (response.isResultHadError()) {
                            MessageUtils.showErrorMessageBox(StoreWebMapActivity.this, getString(R.string.label_warning_infomation), response.Message, true);
                            return;
                        }
                        if (response.Data == null || TextUtils.isEmpty(response.Data.toString())) {
                            // 数据有误提示
                            ToastEx.makeTextAndShowShort(R.string.label_info_NotGetCustomerInfo);
                            return;
                        }
                        List<CustomersMapListEntity.CustomersEntity> info = response.Data.getCustomers();
                        synchronized (StoreWebMapActivity.this) {
                            customerLists.clear();
                            // Type 0 keeps the same list object and skips a null result; type 1
                            // adopts the response's list itself, which may be null, so the check
                            // after the lock covers both.
                            switch (type) {
                                case 0:
                                    if (info != null)
                                        customerLists.addAll(info);
                                    break;
                                case 1:
                                    customerLists=info;
                                    break;
                            }
                        }
                        if(customerLists == null || customerLists.isEmpty())
                        {
                            ToastEx.makeTextAndShowShort(R.string.label_info_NotGetCustomerInfo);
                            return;
                        }
                        // With PageIndex fixed at 1, a single-page result shows the no-more-data
                        // toast; the customers are still drawn.
                        if(response.Data.getPageMax() == mPageIndex){
                            ToastEx.makeTextAndShowShort(R.string.xlistview_footer_hint_nomore);
                        }

                        initCustomerData();
                    }
                }, AsyncResponseDetail.class).execute();
    }

    public static class AsyncResponseDetail extends AsyncBaseEntity<CustomersMapListEntity> {
    }

    /**
     * 设置手势监听
     */
    private void setGestureListener(final View myView) {
        myView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        mCurPosX = mPosX;
                        mCurPosY = mPosY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // 向下滑动
                        if (mCurPosY - mPosY > 0 && Math.abs(mCurPosY - mPosY) > 25) {
                            myView.setAnimation(AnimationUtils.loadAnimation(
                                    StoreWebMapActivity.this, R.anim.anim_push_bottom_out));
                            myView.setVisibility(View.GONE);

                        }
                        // 向上滑动
                        else if (mCurPosY - mPosY < 0 && Math.abs(mCurPosY - mPosY) > 25) {
                            myView.setAnimation(AnimationUtils.loadAnimation(
                                    StoreWebMapActivity.this, R.anim.anim_push_bottom_out));
                            myView.setVisibility(View.VISIBLE);
                            txvCustomerTitle.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * 显示网络异常的提示对话框
     *
     * @param type 重新加载类型
     */
    private void showNetErrorDialog(final int type){
        if (netErrorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.label_warning_infomation)
                    .setCancelable(false)
                    .setMessage(R.string.label_Net_error_info_message)
                    .setPositiveButton(R.string.label_again,
                    new OnNoRepeatDialogClickListener() {
                        public void onClickEx(DialogInterface dialog, int which) {
                            requesetCustomerList(type);
                        }
                    }).setNegativeButton(R.string.label_cancel,
                    new OnNoRepeatDialogClickListener() {
                        public void onClickEx(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    });
            netErrorDialog = builder.create();
        }
        netErrorDialog.show();
    }

    /**
     * 设置选择范围对话框
     */
    private void showSelectDistanceDialog(){
        // The labels are parsed back into kilometres when an option is chosen, so their "公里"
        // suffix matters.
        ArrayList<String> sizeList = new ArrayList<>();
        sizeList.add("5公里");
        sizeList.add("8公里");
        sizeList.add("10公里");
        sizeList.add("15公里");
        sizeList.add("20公里");
        sizeList.add("全部");

        // Rebuilds the current label for preselection, e.g. 8.0 gives "8公里" and 20000 gives "全部".
        int radius = Utils.obj2int(mRadius,5);
        String fSelectedStr = radius == 20000 ? "全部" :  radius + "公里" ;
        MessageUtils.showSingleChoiceListDialog(this
                , TextUtils.getString(R.string.h1057)
                , sizeList
                , fSelectedStr
                , new MessageUtils.OnItemEqualsListener<String>() {
                    @Override
                    public boolean equals(@NonNull String item1, @NonNull String item2) {
                        if (item1.equals(item2)) {
                            return true;
                        }
                        return false;
                    }
                }
                , new MessageUtils.OnSingleItemsSelectedListener<String>() {
                    public void OnSingleItemsSelected(@Nullable String item) {
                        // Parses the label back to kilometres, e.g. "15公里" has length 4, keeps the
                        // first 2 characters "15" and gives 15f; "全部" has no suffix and keeps
                        // 20000.
                        float range = 20000;
                        btnRight.setText(item);
                        int length = item.length();
                        if(item.contains("公里")){
                            length = length - 2 ;
                            item = item.substring(0,length);
                            range = Utils.obj2float(item,5f);
                        }
                        mRadius = range;
                        // Reruns the location fix, which reloads the map and requests customers
                        // with the new radius.
                        llStart.performClick();
                    }
                });
    }
}
