/*
 * A fragment form of the customer web map. It loads the same page and bridge methods as the
 * activity but keeps its own static collections. initWebView builds the web layout config by hand.
 * onCreateViewEx registers the refresh-complete receiver that reloads the page, and each onResume
 * sends a refresh request. The refresh path in CustomerMapCallBack stores lists through
 * CustomerMapActivity.setCustomerList, so these collections change only through this class's own
 * setCustomerList. onDestroy removes the refresh receiver and empties the collections.
 */
package net.fentalio.vsfa.v102v.customer.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebFragment;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * 已过时
 * @deprecated
 */
@Deprecated
public class CustomerMapFragment extends WebFragment {
    /**
     * Kept apart from the activity's map, keyed by getTID(). A repeated TID keeps the last entity.
     */
    public final static Map<String, CustomerEntity> sCustomerIdAndEntityMap = new HashMap<>();
    public static final List<CustomerMapItem> sCustomerMapItemList = new ArrayList<>();

    @NonNull
    public Map<String, CustomerEntity> getCustomerIdAndEntityMap() {
        return sCustomerIdAndEntityMap;
    }

    /**
     * Clears and then rebuilds both collections. Null or an empty list leaves both empty.
     */
    public static void setCustomerList(@Nullable List<CustomerEntity> workCustomerEntityList){
        sCustomerIdAndEntityMap.clear();
        sCustomerMapItemList.clear();
        if (workCustomerEntityList != null && !workCustomerEntityList.isEmpty()) {
            for(CustomerEntity workCustomerEntity : workCustomerEntityList){
                sCustomerIdAndEntityMap.put(workCustomerEntity.getTID(), workCustomerEntity);
                sCustomerMapItemList.add(new CustomerMapItem(workCustomerEntity));
            }
        }
    }

    @Override
    protected void initWebView() {
        // mWebLayout is set here, and the refresh receiver and onActivityResult depend on it.
        mWebLayout = (WebLayout) getView(R.id.webLayout);
        // The launch URL and bridge are set on the config, and init() applies them to the layout.
        new WebLayoutConfig(this, mWebLayout)
                .setLaunchUrl(ServerConfig.getWebServiceUrl("/H5/Module/map/customer/index.html", null))
                .setDefaultWebJavascriptBridge(new WebJavascriptBridge(this, mWebLayout){
                    @JavascriptInterface
                    public String getCutomerIdAndLoctionList(){
                        // Reads this fragment's own static item list, not the activity's.
                        return JsonUtils.toJson(sCustomerMapItemList);
                    }

                    @Override
                    @JavascriptInterface
                    public void showCustomerDetail(String customerId) {
                        if(TextUtils.isEmptyOrOnlyWhiteSpace(customerId)){return;}
                        CustomerEntity customerEntity = getCustomerIdAndEntityMap().get(customerId);
                        if(customerEntity == null) {
                            return;
                        }
                        // The page calls in on the bridge thread, so the dialog is made and shown
                        // on the UI thread.
                        customerEntity.setCurrentLocation(mLastLocation);
                        runOnUiThread(() -> new CustomerMapItemDetailDialog(getContext(), customerEntity).show());
                    }
                }).init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go on to the web layout only once it exists.
        if(mWebLayout != null) {
            mWebLayout.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registered before the view is created. The refresh slot is shared and single, so this
        // replaces any receiver the activity had registered.
        CustomerMapCallBack.registerOnRefreshCompleteReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mWebLayout != null){
                    mWebLayout.reload();
                }
            }
        });
        return super.onCreateViewEx(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CustomerMapCallBack.unregisterOnRefreshCompleteBroadcastReceiver();
        setCustomerList(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks the registered callback for a fresh list. When no callback receiver is
        // registered, the request goes unheard.
        CustomerMapCallBack.invokeRefreshEvent();
    }

    @SuppressWarnings("unused")
    public static class CustomerMapItem {
        public String CustomerID;
        public String isHadVisited;
        public String LAT;
        public String LNG;

        public CustomerMapItem(){}

        public CustomerMapItem(CustomerEntity customerEntity){
            this.CustomerID = customerEntity.getTID();
            this.LNG = customerEntity.getLNG();
            this.LAT = customerEntity.getLAT();
            // A visit status code of 3 gives "1", and anything else gives "0".
            this.isHadVisited = customerEntity.getVisitStatusCode() == 3 ? "1" : "0";
        }
    }
}
