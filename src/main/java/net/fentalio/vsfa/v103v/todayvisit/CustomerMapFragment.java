/*
 * Shows the downloaded customers as markers on a web page, and a tap on a marker opens a
 * CustomerInfoDialog. onCreateViewEx converts the downloaded customers into map entities and loads
 * a page whose URL fragment carries the current longitude and latitude. The page pulls the
 * entities as JSON through a JavaScript bridge and reports taps back through it. A location fix is
 * requested on each resume after a permission prompt; when it arrives, the page reloads with the
 * new coordinates and every entity gets the new location. Tap callbacks go through a Handler, so
 * the dialog is built on the thread that created the fragment.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.storelist.CustomersMapListEntity;

@Deprecated
public class CustomerMapFragment extends VSfaBaseFragment implements LocationReceivedListener {
    private LocationEx mCurrentLocationEx;
    /**
     * Volatile because the bridge reads it from the WebView's JavaScript thread while the UI
     * thread swaps in new lists.
     */
    private volatile List<CustomersMapListEntity.CustomersEntity> mRouteInfoEntityList = new ArrayList<>();
    private BaiduLocation mBaiduLocation;
    private WebLayout mWebLayout;

    private String getLaunchUrl() {
        // Needs a non-null mCurrentLocationEx. A location with longitude 120.5 and latitude 30.25
        // gives a URL ending in "#120.5,30.25".
        return ServerConfig.getWebServiceUrl("/H5/Module/map/routeMarkerClusterer.html", null) + "#" + mCurrentLocationEx.getLongitude() + "," + mCurrentLocationEx.getLatitude();
    }

    private List<CustomersMapListEntity.CustomersEntity> getListEntity(){
        // Builds a new list on each call, with one map entity per downloaded customer. Each entity
        // holds the current location as it stands at call time.
        List<CustomersMapListEntity.CustomersEntity> list = new ArrayList<>();
        Map<String, String> customerChannelMap = CustomerEntity.CustomerDao.getChannel();
        List<CustomerEntity> tempList = InterfaceDownCustomer.getInstance().getDownloadedCustomers();
        for (CustomerEntity entity : tempList) {
            // The channel name is set on the source customer only when its channel code is in the
            // lookup map; unknown codes are left as they are.
            if (customerChannelMap.containsKey(entity.getChannel())) {
                entity.setCustomerChannelName(customerChannelMap.get(entity.getChannel()));
            }
            CustomersMapListEntity.CustomersEntity mapListEntity = new CustomersMapListEntity.CustomersEntity();
            mapListEntity.setCustomerID(entity.getTID());
            mapListEntity.setCustomerName(entity.getCustomerName());
            mapListEntity.setChannel(entity.getChannel());
            mapListEntity.setCustomerImages(entity.getCustormerImage());
            mapListEntity.setContactorPhone(entity.getContactorPhone());
            mapListEntity.setCustormerImage(entity.getCustormerImage());
            mapListEntity.setContactorTel(entity.getContactorTel());
            mapListEntity.setLNG(entity.getLNG());
            mapListEntity.setLAT(entity.getLAT());
            mapListEntity.setAddress(entity.getAddress());
            mapListEntity.setContactor(entity.getContactor());
            mapListEntity.setCurrentLocation(mCurrentLocationEx);
            mapListEntity.setLastVisitTime(entity.getLastVisitTime());
            list.add(mapListEntity);
        }

        return list;
    }

    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mBaiduLocation = new BaiduLocation(getActivity());
        // GPS is switched off on the location client, and VSfaConfig decides whether error toasts
        // appear.
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(false);
        // fall back to a fixed default location when none has been set
        if(mCurrentLocationEx == null) {
            mCurrentLocationEx = new LocationEx(116.4048605545, 39.9140173126);
        }
        // Built after the default location is set, so every entity starts with a non-null
        // location.
        this.mRouteInfoEntityList = getListEntity();
        View view = inflater.inflate(R.layout.route_store_web_map, container, false);
        mWebLayout = view.findViewById(R.id.webLayout);
        // The launch URL is computed here from the location at view creation. Later location
        // changes reload the page through loadUrl instead.
        new WebLayoutConfig(this, mWebLayout).setLaunchUrl(getLaunchUrl()).setDefaultWebJavascriptBridge(new WebJavascriptBridge(this, mWebLayout) {
            @JavascriptInterface
            public String getCutomerIdAndLoctionList() {
                // Serializes whichever list is current when the page asks, so the page receives a
                // list replaced by the start button or updated by a location fix.
                return JsonUtils.toJson(mRouteInfoEntityList);
            }

            @JavascriptInterface
            public void showCutomerInfo(String id) {
                // The id "00" only shows a toast and opens no dialog.
                if ("00".equals(id)) {
                    ToastEx.show("markerClusterer Click!");
                    return;
                }

                // JavaScript interface methods do not run on the UI thread, so the id is posted to
                // updateHandler with what set to 1 and handled there.
                Message message = updateHandler.obtainMessage();
                message.what = 1;
                message.obj = id;
                updateHandler.sendMessage(message);
            }
        }).init();

        View start = view.findViewById(R.id.llStart);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaced with a new list so the bridge's next call returns the newly downloaded
                // customers before the page reloads.
                mRouteInfoEntityList = getListEntity();
                mWebLayout.loadUrl(getLaunchUrl());
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        // Closes the location client when the fragment leaves the foreground; onResume requests a
        // fresh fix.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx locationEx) {
        // The reload is skipped when locationEx is null or the view is not built yet, but the
        // entities still receive locationEx.
        mCurrentLocationEx = locationEx;
        //如果更新后，直接刷新当前页面，线路刷新问题
        if (null != locationEx && null != mWebLayout) {
            mWebLayout.loadUrl(getLaunchUrl());
        }
        for (CustomersMapListEntity.CustomersEntity entity:mRouteInfoEntityList) {
            entity.setCurrentLocation(locationEx);
        }
        // Closes the client after a valid fix rather than leaving location updates running until
        // onPause.
        BaiduLocation.closeSilently(mBaiduLocation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // No request is made before onCreateViewEx has created the client, or when the lessee
        // setting hides GPS. Otherwise the location permissions are requested with a reason
        // prompt, and a fix at the base precision is started with this fragment as listener.
        if (null != this.mBaiduLocation && !CM01_LesseeCM.getGPSIsHidden()) {
            PermissionUtils.showResonTipsThenRequestPermissions(getContext(),
                    () -> mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), this),
                    "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        }
    }

    public void setCurrentLocationEx(LocationEx currentLocationEx) {
        // Before the view exists the value is only stored, and onCreateViewEx then keeps it
        // instead of the default. After that, the page reloads at once. Entities already built
        // keep their old location.
        mCurrentLocationEx = currentLocationEx;
        if (null != mCurrentLocationEx && null != mWebLayout) {
            mWebLayout.loadUrl(getLaunchUrl());
        }
    }

    /**
     * Only messages whose what equals 1 are handled.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int flag = msg.what;
            if (1 == flag) {
                String id = (String) msg.obj;
                CustomersMapListEntity.CustomersEntity entity = null;
                // Scans the whole list, so when two entities share an id the last one wins. Both
                // ids pass through TextUtils.valueOfNoNull before the comparison.
                for (CustomersMapListEntity.CustomersEntity e : mRouteInfoEntityList) {
                    if (TextUtils.valueOfNoNull(id).equals(TextUtils.valueOfNoNull(e.getCustomerID()))) {
                        entity = e;
                    }
                }
                // An id with no matching entity shows nothing.
                if (null != entity) {
                    new CustomerInfoDialog(getActivity(), entity);
                }
            }
        }
    };
}
