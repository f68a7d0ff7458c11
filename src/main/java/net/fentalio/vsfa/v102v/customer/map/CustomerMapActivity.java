/*
 * Shows a list of customers as markers on a web map page, and opens a detail dialog when the page
 * reports a tapped marker. start() checks the list's type, converts it to customer entities,
 * registers the caller's callback, fills the two static collections and then launches the screen.
 * The page gets its markers by calling getCutomerIdAndLoctionList, which returns JSON. It then
 * calls showCustomerDetail with an ID, which is looked up in the ID map. A refresh-complete
 * broadcast makes the page reload so it reads the current list. onDestroy removes both receivers
 * and empties the shared data.
 */
package net.fentalio.vsfa.v102v.customer.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * 显示地图的Activity
 */
public class CustomerMapActivity extends WebActivity {
    /**
     * Customer data reaches the page through these static collections, not intent extras. A TID
     * seen twice keeps only its last entity here, while the item list below keeps one item for
     * each entry.
     */
    public final static Map<String, CustomerEntity> sCustomerIdAndEntityMap = new HashMap<>();
    public static final List<CustomerMapItem> sCustomerMapItemList = new ArrayList<>();

    @NonNull
    public Map<String, CustomerEntity> getCustomerIdAndEntityMap() {
        return sCustomerIdAndEntityMap;
    }

    /**
     * Clears both collections before rebuilding them, so null or an empty list leaves both empty.
     * Each entity adds one map entry keyed by getTID() and one marker item. The refresh handler in
     * CustomerMapCallBack and onDestroy also call this.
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

    public static void start(Context context, @Nullable List<?> customerEntityList, CustomerMapCallBack callBack) {
        try {
            // An empty or null list shows a toast and opens nothing.
            if (customerEntityList == null || customerEntityList.isEmpty()) {
                ToastEx.show(TextUtils.getString(R.string.p1418));
                return;
            }
            List<CustomerEntity> workCustomerEntityList;
            // Only the first element decides the type, and the casts are unchecked. Any other
            // element type throws, and the catch below logs it.
            if (customerEntityList.get(0) instanceof WorkCustomerEntity) {
                workCustomerEntityList = WorkCustomerEntity.change2CustomerEntityList((List<WorkCustomerEntity>) customerEntityList);
            } else if (customerEntityList.get(0) instanceof CustomerEntity) {
                workCustomerEntityList = (List<CustomerEntity>)customerEntityList;
            } else {
                throw new IllegalArgumentException("不支持的客户列表类型.");
            }
            // Registering replaces any callback receiver left from an earlier start.
            CustomerMapCallBack.registerCallBackReceiver(callBack);
            Intent intent = new Intent(context, CustomerMapActivity.class);
            // The list is stored before the activity starts, so the page finds it filled when it
            // asks for markers.
            setCustomerList(workCustomerEntityList);
            context.startActivity(intent);
        } catch (Throwable e) {
            // An error whose message contains "data parcel size" shows a long toast with the list
            // size followed by a text resource. Any other error is only logged with the size.
            if(TextUtils.valueOfNoNull(e.getMessage()).contains("data parcel size")){
                ToastEx.showLong(customerEntityList == null ? 0 : (customerEntityList.size() + TextUtils.getString(R.string.info_large_cus_count_error)));
            }else {
                LogEx.e("CustomerMapActivity.start", "list.size=", customerEntityList == null ? 0 : customerEntityList.size(), e);
            }
        }
    }

    @Override
    protected void initViewTitleBar() {
        super.initViewTitleBar();
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2019));
    }

    @Override
    protected String initWebLayoutConfig_getLaunchUrl() {
        return ServerConfig.getWebServiceUrl("/H5/Module/map/customer/index.html", null);
    }

    @Override
    protected WebJavascriptBridge initWebLayoutConfig_getDefaultWebJavascriptBridge() {
        return new WebJavascriptBridge(this, mWebLayout){
            // The page calls this method. It reads the static list at call time, so after a
            // refresh and reload the page gets the new markers.
            @JavascriptInterface
            public String getCutomerIdAndLoctionList(){
                return JsonUtils.toJson(sCustomerMapItemList);
            }

            @Override
            @JavascriptInterface
            public void showCustomerDetail(String customerId) {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(customerId)){return;}
                // IDs that are not in the map are ignored silently.
                CustomerEntity customerEntity = getCustomerIdAndEntityMap().get(customerId);
                if(customerEntity == null) {
                    return;
                }
                // The entity is given mLastLocation before the dialog shows it. The page calls in
                // on the bridge thread, so the dialog is made and shown on the UI thread.
                customerEntity.setCurrentLocation(mLastLocation);
                runOnUiThread(() -> new CustomerMapItemDetailDialog(getContext(), customerEntity).show());
            }
        };
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        // The refresh slot in CustomerMapCallBack holds one receiver, so registering here replaces
        // any receiver registered before.
        CustomerMapCallBack.registerOnRefreshCompleteReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mWebLayout != null){
                    mWebLayout.reload();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CustomerMapCallBack.unregisterCallBackReceiver();
        CustomerMapCallBack.unregisterOnRefreshCompleteBroadcastReceiver();
        // Passing null empties the shared collections, so a later start begins from nothing.
        setCustomerList(null);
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
            // A visit status code of 3 gives "1", and any other code gives "0".
            this.isHadVisited = customerEntity.getVisitStatusCode() == 3 ? "1" : "0";
        }
    }
}
