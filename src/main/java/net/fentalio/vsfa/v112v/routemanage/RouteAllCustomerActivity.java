/*
 * Lets the user pick more customers for a route, either from a filterable list or by tapping
 * markers on a web map, and hands the picks back to the calling screen. initData reads the
 * candidate and already-used lists that the caller stored in RouteCustomerState, and it keeps only
 * the candidates that are not yet used. That remaining list feeds both the list adapter and the
 * map page, which reads it through a JavaScript bridge. The map page loads only after a location
 * fix arrives, with the coordinates in the URL fragment. A radio group and a two-page ViewPager
 * are kept in step, and the confirm button returns every selected entry as a Parcelable list.
 */
package net.fentalio.vsfa.v112v.routemanage;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.framework.widget.ImageButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v112v.routemanage.adapter.RouteViewPageAdapter;
import net.fentalio.vsfa.v112v.routemanage.adapter.SelectCustomerAdapter;
import net.fentalio.vsfa.v112v.routemanage.entity.RouteCustomerEntity;

public class RouteAllCustomerActivity extends VSfaBaseActivity implements View.OnClickListener, LocationReceivedListener, RadioGroup.OnCheckedChangeListener {
    private RadioGroup rgShowType;
    /**
     * Pages for the ViewPager: index 0 is the customer list and index 1 is the map. initView fixes
     * this order by calling initCustomerView before initMapView.
     */
    private List<View> mViewList = new LinkedList<>();
    private EditText edtCustomerName;
    private WebLayout mWebLayout;
    private ViewPager vpListMap;
    /**
     * Holds the candidates that are not already on the route. initData replaces this starting
     * ArrayList with the list returned by RouteCustomerState.
     */
    private List<RouteCustomerEntity.RouteCustomers> mRouteInfoEntityList = new ArrayList<RouteCustomerEntity.RouteCustomers>();
    private SelectCustomerAdapter routeCustomerAdapter;
    private BaiduLocation mBaiduLocation;
    /**
     * Stays null until the first valid location fix; getLaunchUrl needs it to be non-null.
     */
    private LocationEx mCurrentLocatoin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_apply_add_customer);

        // initData must run first, because initView builds the adapter and the bridge on
        // mRouteInfoEntityList.
        initData();
        initView();
    }

    private void initData() {

        RouteCustomerState routeCustomerState = new RouteCustomerState();

        List<RouteCustomerEntity.RouteCustomers> customerListTotal = routeCustomerState.getCustomerListTotal();

        mRouteInfoEntityList = routeCustomerState.getCustomerListTotal();

        List<RouteCustomerEntity.RouteCustomers> customerListUsed = routeCustomerState.getCustomerListUsed();

        Map<String, RouteCustomerEntity.RouteCustomers> customerMap = new HashMap<>();
        for (RouteCustomerEntity.RouteCustomers customers : customerListTotal) {
            // Every candidate starts as display-only; onClick clears the flag on those the user
            // confirms.
            customers.setOnlyShow(true);
            // Keyed by customer ID, so when a later entry has a duplicate ID it replaces the
            // earlier one.
            customerMap.put(customers.getCustomerID(), customers);
        }

        // Drops every ID already on the route. For example, total A, B, C with used B leaves A and
        // C.
        for (RouteCustomerEntity.RouteCustomers customers : customerListUsed) {
            customerMap.remove(customers.getCustomerID());
        }

        mRouteInfoEntityList.clear();
        // The result follows HashMap iteration order, not the stored order.
        for (String key : customerMap.keySet()) {
            mRouteInfoEntityList.add(customerMap.get(key));
        }

    }

    private void initCustomerView() {
        View listView = getLayoutInflater().inflate(R.layout.vehicle_show_list_view, null);
        ListView lvShow = (ListView) listView.findViewById(R.id.lv_vehicle_out_or_in_show);
        // The empty view is inflated against the list's parent for its layout params, then added
        // to that parent. It shows whenever the adapter has no rows.
        View emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) lvShow.getParent(), false);
        ((ViewGroup) lvShow.getParent()).addView(emptyView);
        lvShow.setEmptyView(emptyView);
        routeCustomerAdapter = new SelectCustomerAdapter(this, mRouteInfoEntityList);
        lvShow.setAdapter(routeCustomerAdapter);
        // Added first, so the list is page 0.
        mViewList.add(listView);
    }

    private void initMapView() {
        View mView = getLayoutInflater().inflate(R.layout.route_store_web_map, null);
        mWebLayout = (WebLayout) mView.findViewById(R.id.webLayout);

        WebLayoutConfig webLayoutConfig = new WebLayoutConfig(this, mWebLayout);
        // The map page's script calls these bridge methods. WebView exposes only methods annotated
        // with @JavascriptInterface.
        webLayoutConfig.setDefaultWebJavascriptBridge(new WebJavascriptBridge(this, mWebLayout) {
            @JavascriptInterface
            public String getCutomerIdAndLoctionList() {
                // Gives the map page the remaining candidates as JSON so it can place their
                // markers.
                return JsonUtils.toJson(mRouteInfoEntityList);
            }

            @JavascriptInterface
            public void showCutomerInfo(String customerId) {

                // Tapping a marker flips isSelected on the first entry whose ID matches, then
                // stops. A null item list ends the call without any change.
                if (routeCustomerAdapter.getOriginaItems()==null){
                    return;
                }
                for (RouteCustomerEntity.RouteCustomers customers : routeCustomerAdapter.getOriginaItems()) {
                    if (customers.getCustomerID().equals(customerId)) {
                        customers.setSelected(!customers.isSelected());
                        ToastEx.show(customers.getCustomerName() + TextUtils.getString(customers.isSelected() ? R.string.info_had_selected : R.string.info_had_canceled));
                        break;
                    }
                }
            }
        }).init();


        mView.findViewById(R.id.llStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a known fix, this just reloads the map. Otherwise it asks for location
                // again by the same permission flow as initView, unless the lessee hides GPS.
                if (mCurrentLocatoin != null) {
                    mWebLayout.loadUrl(getLaunchUrl());
                } else {
                    if (mBaiduLocation != null && !CM01_LesseeCM.getGPSIsHidden()) {
                        PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> {
                            mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), RouteAllCustomerActivity.this);
                        }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                }
            }
        });
        // Added second, so the map is page 1.
        mViewList.add(mView);
    }

    private String getLaunchUrl() {
        // Longitude comes before latitude after '#'. For example, longitude 100.5 and latitude
        // 20.25 give ".../routeMarkerClusterer.html#100.5,20.25". It is called only when
        // mCurrentLocatoin is non-null.
        return ServerConfig.getWebServiceUrl("/H5/Module/map/routeMarkerClusterer.html", null) + "#" + mCurrentLocatoin.getLongitude() + "," + mCurrentLocatoin.getLatitude();

    }

    private void initView() {
        ((TextView) findViewById(R.id.txvTitle)).setText(VSfaI18N.getGlobalReplacedString(R.string.text_label_AddCustomer));
        ((ImageButtonEx) findViewById(R.id.btnLeft)).setOnClickListener(new OnNoRepeatClickListener(this));
        ButtonEx btnRight = (ButtonEx) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_ok);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        rgShowType = (RadioGroup) findViewById(R.id.rgShowType);
        rgShowType.setOnCheckedChangeListener(this);
        edtCustomerName = (EditText) findViewById(R.id.edtCustomerName);
        // Only afterTextChangedEx does any work: it passes the text to
        // routeCustomerAdapter.filter. The adapter is created further down in initCustomerView,
        // before the user can type.
        edtCustomerName.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChangedEx(Editable s) {
                routeCustomerAdapter.filter(s);
            }
        });
        vpListMap = (ViewPager) findViewById(R.id.viewPager);

        // This order sets the page indices that onPageSelected and onCheckedChanged both assume.
        initCustomerView();
        initMapView();

        RouteViewPageAdapter routeViewPageAdapter = new RouteViewPageAdapter(mViewList);
        vpListMap.setAdapter(routeViewPageAdapter);
        vpListMap.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping checks the matching radio button, and onCheckedChanged then asks for
                // that same page.
                switch (position) {
                    case 0:
                        rgShowType.check(R.id.rbtnList);
                        break;
                    case 1:
                        rgShowType.check(R.id.rbtnMap);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mBaiduLocation = new BaiduLocation(this);
        // VSfaConfig.getIsGpsDetail decides whether location errors show toasts.
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());

        //页面需要屏蔽GPS信息
        mBaiduLocation.setEnableGps(false);
        // Shows the permission reason, then requests permission. Once it is granted, location
        // starts at the base precision, and a valid fix arrives in onReceivedValidLocation.
        if (mBaiduLocation != null && !CM01_LesseeCM.getGPSIsHidden()) {
            PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> {
                mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), RouteAllCustomerActivity.this);
            }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }

    }

    @Override
    protected void onPause() {
        // Stops location requests when the screen leaves the foreground.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        // Only the first valid fix is used: location is closed, the fix is kept for later map
        // reloads, and the map page is loaded with it.
        BaiduLocation.closeSilently(mBaiduLocation);
        this.mCurrentLocatoin = location;
        mWebLayout.loadUrl(getLaunchUrl());
    }

    @Override
    public void onBackPressed() {

        // Asks before leaving. Answering yes finishes without setResult, so the caller gets
        // RESULT_CANCELED and adds nothing.
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_warning_infomation)
                .setMessage(R.string.info_route_exit_infomation)
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialogInterface, int position) {
                        RouteAllCustomerActivity.this.finish();
                    }
                }
                ).show();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
        // The list tab shows the search bar. The map tab hides it and clears the text, which sends
        // empty text to routeCustomerAdapter.filter through the watcher.
        if (i == R.id.rbtnList) {
            vpListMap.setCurrentItem(0);
            findViewById(R.id.llSearch).setVisibility(View.VISIBLE);
        } else if (i == R.id.rbtnMap) {
            vpListMap.setCurrentItem(1);
            findViewById(R.id.llSearch).setVisibility(View.GONE);
            edtCustomerName.setText(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                // The title bar's back button goes through the same confirm dialog.
                onBackPressed();
                break;
            case R.id.btnRight:
                List<RouteCustomerEntity.RouteCustomers> selctCustomerList = new ArrayList<>();

                // Collects every entry in getOriginaItems() that is marked selected, and clears
                // its display-only flag first.
                for (RouteCustomerEntity.RouteCustomers customer : routeCustomerAdapter.getOriginaItems()) {
                    if (customer.isSelected()) {
                        customer.setOnlyShow(false);
                        selctCustomerList.add(customer);
                    } else {
                        continue;
                    }
                }

                Intent intent = new Intent();
                // selctCustomerList is an ArrayList, so the cast holds. The entries travel as
                // Parcelables under "selectCustomer", which RouteApplyActivity reads for request
                // code 201. An empty list is ignored there.
                intent.putParcelableArrayListExtra("selectCustomer", (ArrayList<? extends Parcelable>) selctCustomerList);
                setResult(RESULT_OK, intent);

                finish();
                break;
        }
    }
}
