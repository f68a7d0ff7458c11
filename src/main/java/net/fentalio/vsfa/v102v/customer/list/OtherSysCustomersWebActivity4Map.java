/*
 * Decides whether a customer visit should first offer binding to nearby other-system stores,
 * fetches those stores from the server and, when any come back, opens a web page that shows them
 * on a map. The visit continues through a stored callback once the page reports success. The
 * static fields mOurCustomer, mOnNext and mMapCustomers carry state from requestOnline to the
 * page's JavaScript bridge and to the result listener, so a second request started before the page
 * returns overwrites them. The same API call also supplies nearby other-system stores for the
 * nearby list, where they become CustomerEntity rows drawn with an add-new button. Binding status
 * is cached per customer under an "IsMap." key that isMap reads, the page writes and clearCache
 * removes.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.WebApi4GetCustomersOtherInfo;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.jml.CustomerDynamicAddActivity;

/**
 * Web host for the map binding page; the bridge built below exposes the shared static state to the
 * page's JavaScript.
 */
public class OtherSysCustomersWebActivity4Map extends WebActivity {

    public static final String TAG = "OtherSysCustomersMapMode";

    /**
     * Returns true only when the feature flag is on and the customer's channel, or one of its
     * ancestors in the channel tree, is in the configured channel list.
     */
    public static boolean isEnable(CustomerListItemMarkerInfo cus) {
        // The flag falls back to BuildConfig.IS_DEV_FOR_JML when the main server gives no value.
        boolean isEnable = CM01_LesseeCM.getBoolOnlyFromMainServer("EnableOtherSysCustomersMapMode", BuildConfig.IS_DEV_FOR_JML);
        if (!isEnable) {
            return false;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(cus.getChannel())) {
            LogEx.w(TAG, "isEnable", "Channel is empty or only whitespace for customer", cus.getCustomerID());
            return false;
        }
        List<String> enableChannelList = CM01_LesseeCM.getListOnlyFromMainServer("EnableOtherSysCustomersMapModeChannelList");
        if (enableChannelList.isEmpty()) {
            LogEx.w(TAG, "isEnable", "EnableOtherSysCustomersMapModeChannelList is empty");
            return false;
        }
        // Expands the channel to itself plus its parents, so a list entry for a parent channel
        // enables every channel below it.
        List<String> thisCustomersChannels = SCM05_LesseeTreeKey.getSelfAndParentTotalKeyList("C403", cus.getChannel());
        if (thisCustomersChannels.isEmpty()) {
            LogEx.w(TAG, "isEnable", "SCM05_LesseeTreeKey.getSelfAndParentTotalKeyList is empty for channel", cus.getChannel());
            return false;
        }
        // Example: a channel X with parents P and R gives [X, P, R]; if the configured list holds
        // P, the loop returns true at P.
        for (String channel : thisCustomersChannels) {
            if (enableChannelList.contains(channel)) {
                LogEx.d(TAG, "isEnable", "Channel match found=", channel, "cus=", cus.getChannel());
                return true;
            }
        }
        LogEx.d(TAG, "isEnable", "Channel no match", cus.getChannel(), "list=", enableChannelList.size());
        return false;
    }

    /**
     * Customer whose visit is waiting on the binding page; the bridge serves it to the page and
     * the result listener reads it after the page closes.
     */
    public static WorkCustomerEntity mOurCustomer;
    /**
     * Continuation of the visit; it runs once and is cleared in the result listener's finally
     * block.
     */
    public static Runnable mOnNext;

    /**
     * Runs onNext at once when the customer is already bound, when the device is offline, or when
     * no nearby stores come back. Otherwise it defers onNext until the map page closes with
     * RESULT_OK.
     */
    public static void requestOnline(AvoidOnActivityResultStarter activity, WorkCustomerEntity ourCustomer, int distanceRange, Runnable onNext) {
        mOnNext = onNext;
        mOurCustomer = ourCustomer;
        // Cleared first so the page never receives a store list left over from an earlier
        // customer.
        mMapCustomers = null;
        // Any positive code from isMap (1, 2 or 3) counts as already bound and skips the page.
        int isMap = isMap(ourCustomer);
        if (isMap > 0) {
            LogEx.i(TAG, "requestOnline", "已经绑定地图线上店时,则无需再次询问",
                    "map=", isMap, ourCustomer.getCustomerName(), ourCustomer.getTID());
            if (onNext != null) {
                onNext.run();
            }
            return;
        } else {
            if (NetUtils.checkNetworkIsAvailable(activity.getContext())) {
                // Coordinates use 0 as the fallback value passed to obj2double.
                double LAT = Utils.obj2double(ourCustomer.getLAT(), 0);
                double LNG = Utils.obj2double(ourCustomer.getLNG(), 0);
                // The lookup is keyed by the customer's TID, while the page below is opened with
                // getCustomerID.
                requestApiListRSRC(
                        activity.getContext(), ourCustomer.getTID(), distanceRange,
                        LAT, LNG, TextUtils.getString(R.string.h1109Map), (List<MapCusInfo> customers) -> {
                            if (customers.isEmpty()) {
                                LogEx.w(TAG, "requestOnline", "地图附近线上店为空或请求失败");
                                if (onNext != null) {
                                    onNext.run();
                                }
                                return;
                            }
                            LogEx.d(TAG, "requestOnline", "检索到地图的附近线上店Size=", customers.size());
                            mMapCustomers = customers;
                            // onNext is not run here; it runs in the startNow_V1 result listener,
                            // and only if the page finishes with RESULT_OK. This passes the same
                            // normalized range that requestApiListRSRC applied, so the page and
                            // the API use one distance.
                            startNow_V1(activity, ourCustomer.getCustomerID(), getMapModeDistanceRange(distanceRange));
                        });
            } else {
                // Offline, the user gets a notice and the visit goes on without the page.
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1441));
                LogEx.w(TAG, "requestOnline", "离线时无法检索地图的附近线上店", ourCustomer.getCustomerName(), ourCustomer.getTID());
                if (onNext != null) {
                    onNext.run();
                }
            }
        }
    }

    /**
     * Opens the map page and registers a result listener that runs mOnNext when the page sets
     * RESULT_OK. It clears mOnNext on every outcome, so a later result cannot run the callback a
     * second time.
     */
    public static void startNow_V1(AvoidOnActivityResultStarter activity, String customerID, int distanceRange) {
        // The distance is added with "&", as an extra parameter on the URL that getWebServiceUrl
        // builds from the page path and customer ID.
        String url = ServerConfig.getWebServiceUrl(
                "/H5/Module/OtherSysCustomers/OtherSysCustomers.dist/#/pages/list/map260518",
                customerID)
                + "&DistanceRange=" + distanceRange;
        Intent intent = new Intent(activity.getContext(), OtherSysCustomersWebActivity4Map.class);
        // Passes the caller's arguments through to the web activity before the "url" extra is
        // added, so "url" wins if the arguments also hold one.
        if (activity.getArguments() != null) {
            intent.putExtras(activity.getArguments());
        }
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                try {
                    // Reads the static customer, not the parameter; if mOurCustomer is null the
                    // exception is caught and logged, and mOnNext is still cleared.
                    String customerID = mOurCustomer.getCustomerID();
                    // Backing out of the page without RESULT_OK ends the visit flow here; onNext
                    // is not run.
                    if (resultCode != Activity.RESULT_OK) {
                        LogEx.d(TAG, "用户返回了地图的附近线上店绑定网页", customerID);
                        return;
                    }
                    if (mOnNext == null) {
                        LogEx.w(TAG, "用户在地图的附近线上店绑定网页正常操作了,可以继续拜访了,但是回调却==NULL了!", customerID);
                        return;
                    }
                    // Called for the log line; it may also fill the cache if the page did not call
                    // setIsMap.
                    int isMap = isMap(mOurCustomer);
                    LogEx.d(TAG, "用户在地图的附近线上店绑定网页正常操作了,可以继续拜访了", customerID, "isMap=", isMap);
                    mOnNext.run();
                } catch (Exception ex) {
                    LogEx.e(TAG, ex);
                } finally {
                    mOnNext = null;
                }
            }
        });
    }

    /**
     * Recognizes rows made by MapCusInfo.toCustomerEntity, which sets this flag to "1".
     */
    public static boolean isOtherSysCustomer(CustomerEntity cus) {
        return "1".equals(cus.getValue("IsOtherSysCustomer"));
    }

    /**
     * Nearby list adapter that draws other-system rows with an add-new button and normal customers
     * through the base adapter.
     */
    public static class NearbyAdapterWithOtherSys extends CustomerListNearbyAdapter {
        public NearbyAdapterWithOtherSys(Context context, boolean isInstantQuery, List<CustomerEntity> datas) {
            super(context, datas);
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder holder, CustomerEntity customer) {
            // Rows are reused, so these views are reset here before either branch runs; the
            // other-system branch blanks their text.
            holder.getTextView(R.id.txvCustomerName).setGravity(Gravity.LEFT);
            holder.getView(R.id.txvNumber).setVisibility(View.VISIBLE);
            holder.getView(R.id.txvOwner).setVisibility(View.VISIBLE);
            holder.getView(R.id.txvShopOwner).setVisibility(View.VISIBLE);
            holder.getView(R.id.txvPhone).setVisibility(View.VISIBLE);
            if (isOtherSysCustomer(customer)) {
                convertView_ForOtherSysCustomer(holder, customer);
            } else {
                super.convertView(holder, customer);
                convertView_initStatus2(customer, holder.getTextView(R.id.txvStatus2));
                TextView txvStatus = holder.getTextView(R.id.txvStatus);
                // Removes the add-new click handler that the other-system branch may have set on
                // this reused row.
                txvStatus.setOnClickListener(null);
            }
        }

        /**
         * Hides the visit, cost, asset and tag views and turns the status view into an add-new
         * button that opens the dynamic add screen for this store.
         */
        public final void convertView_ForOtherSysCustomer(BaseAdapterEx3.ViewHolder holder, CustomerEntity customer) {
            holder.getView(R.id.tv_visitIsCost).setVisibility(View.GONE);
            holder.getView(R.id.tv_visitIsAsset).setVisibility(View.GONE);
            holder.getView(R.id.txvLabelWater).setVisibility(View.GONE);
            holder.getView(R.id.txvBind).setVisibility(View.GONE);
            holder.getView(R.id.imgRight).setVisibility(View.GONE);
            holder.getView(R.id.layout_tags).setVisibility(View.GONE);
            holder.getView(R.id.txvFeeCheckStatus).setVisibility(View.GONE);
            holder.getView(R.id.imgMarker2).setVisibility(View.GONE);
            holder.getView(R.id.imgMarker).setVisibility(View.GONE);
            holder.getView(R.id.imgSigned).setVisibility(View.GONE);

            TextView txvStatus = holder.getTextView(R.id.txvStatus);
            // Hidden first with the other views, then shown again below with its new role as a
            // button.
            txvStatus.setVisibility(View.GONE);
            holder.getImageView(R.id.imgCustomerPhone).setImageResource(R.drawable.ic_arrived_sign_in);
            holder.getTextView(R.id.txvCustomerName).setText(customer.getCustomerName());
            holder.getTextView(R.id.txvNumber).setText(null);
            holder.getTextView(R.id.txvOwner).setText(null);
            // The shop owner line shows the store's first channel level instead of a person.
            holder.getTextView(R.id.txvShopOwner).setText(customer.getValueNoNull("Channel1"));
            holder.getTextView(R.id.txvPhone).setText(null);

            txvStatus.setVisibility(View.VISIBLE);
            txvStatus.setText(R.string.label_add_new);
            txvStatus.setTextColor(ResourceUtils.getColor(R.color.primary_button_text_color_selector_secondary));
            txvStatus.setBackgroundResource(R.drawable.primary_button_bg_selector_secondary);
            // The cast requires the adapter's context to be an Activity; a different context
            // throws ClassCastException on click.
            txvStatus.setOnClickListener(v -> handleThirdPartyStoreClick((Activity) (this.mContext), customer));
            CustomerListItemLocationBar.convertView(this.mContext, holder, customer);
            holder.getTextView(R.id.txvStatus2).setVisibility(View.GONE);
            CustomerListItemActionOrInfoBar.hideAllView(holder);
        }
    }

    /**
     * Starts customer creation prefilled from the store: the current screen's extras are carried
     * over, and the store's TID and full JSON are added.
     */
    public static void handleThirdPartyStoreClick(Activity activity, CustomerEntity customer) {
        Intent intent = new Intent(activity, CustomerDynamicAddActivity.class);
        intent.putExtras(activity.getIntent());
        intent.putExtra("OtherSysCustomerId", customer.getTID());
        intent.putExtra("CustomerEntity", JsonUtils.toJson(customer));
        activity.startActivity(intent);
    }

    /**
     * Receives the store list from requestApiListRSRC; every failure path in that method reports
     * an empty list instead of null.
     */
    public interface OnOtherSysCustomersReceivedListener {
        void onReceived(List<MapCusInfo> customers);
    }

    public interface OnOtherSysCustomersLoadedListener {
        void onLoaded(List<CustomerEntity> allCustomers);
    }

    /**
     * Switch read from main-server config for showing other-system stores in the nearby list.
     */
    public static boolean isEnableOtherSysCustomersInNearbyList() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableOtherSysCustomersInNearbyList");
    }

    /**
     * The default passed to the config lookup is at least 1000: a range of 500 gives a default of
     * 1000, and 3000 gives 3000.
     */
    public static int getMapModeDistanceRange(int distanceRange) {
        return CM01_LesseeCM.getIntOnlyFromMainServer("EnableOtherSysCustomersMapModeDistanceRange", Math.max(1000, distanceRange));
    }

    /**
     * Appends converted stores after a copy of existsCustomers, which must not be null, so the
     * caller's list is left unchanged. onAllLoaded gets the existing customers alone when the
     * lookup fails or returns nothing.
     */
    public static void loadOtherSysCustomers(Context context, double myLatitude, double myLongitude, int distanceRange, List<CustomerEntity> existsCustomers, OnOtherSysCustomersLoadedListener onAllLoaded) {
        requestNearbyOtherSysCustomers(context, myLatitude, myLongitude, distanceRange, (List<MapCusInfo> thirdPartyList) -> {
            List<CustomerEntity> finalCustomers = new ArrayList<>(existsCustomers);
            if (thirdPartyList != null && !thirdPartyList.isEmpty()) {
                for (MapCusInfo info : thirdPartyList) {
                    finalCustomers.add(info.toCustomerEntity());
                }
            }
            if (onAllLoaded != null) {
                onAllLoaded.onLoaded(finalCustomers);
            }
        });
    }

    public static void requestNearbyOtherSysCustomers(Context context, double myLatitude, double myLongitude, int distanceRange, OnOtherSysCustomersReceivedListener onReceived) {
        // Offline, the listener gets an empty list right away, without any request.
        if (!NetUtils.checkNetworkIsAvailable(context)) {
            LogEx.w(TAG, "requestNearbyOtherSysCustomers", "离线时无法检索附近的第三方门店");
            if (onReceived != null) {
                onReceived.onReceived(new ArrayList<>());
            }
            return;
        }
        // Passes a null customer ID so the request carries no CustomerID parameter.
        requestApiListRSRC(context, null, distanceRange, myLatitude, myLongitude, TextUtils.getString(R.string.h1109OtherSys), onReceived);
    }

    /**
     * Calls the store-list API with a normalized distance. The listener gets the server's list on
     * success and an empty list on error, on a null Data field or on an exception while the
     * request is built.
     */
    public static void requestApiListRSRC(
            Context context, String customerIDOfCZNull, int distanceRange, double latitude, double longitude, String tag, OnOtherSysCustomersReceivedListener onReceived) {
        // Normalized here, so callers may pass the raw range.
        final int finalDistanceRange = getMapModeDistanceRange(distanceRange);
        try {
            LogEx.i(TAG, tag, "请求中", "customerID=", customerIDOfCZNull, "latitude=", latitude, "longitude=", longitude, "distanceRange=", finalDistanceRange);
            AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse> builder = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                    .setActionName("JML.CustomerRSRC_Map.APIListRSRC")
                    .addRequestParams("DistanceRange", finalDistanceRange)
                    .addRequestParams("Latitude", latitude)
                    .addRequestParams("Longitude", longitude)
                    ;
            // CustomerID is sent only for the map binding flow; the nearby-list flow searches by
            // position alone.
            if (customerIDOfCZNull != null) {
                builder.addRequestParams("CustomerID", customerIDOfCZNull);
            }
            builder.setOnError((e) -> {
                LogEx.w(TAG, tag, "请求失败", e.getMessage());
                if (onReceived != null) {
                    onReceived.onReceived(new ArrayList<>());
                }
            }).setOnSuccess(apiResponse -> {
                // getCustomers turns a missing list into an empty one, so the listener never
                // receives null on this path.
                List<MapCusInfo> customers = apiResponse.Data != null ? apiResponse.Data.getCustomers() : new ArrayList<>();
                LogEx.d(TAG, tag, customers.isEmpty() ? "没有检索到数据" : "检索到数据Size=" + customers.size());
                if (onReceived != null) {
                    onReceived.onReceived(customers);
                }
            });
            // A progress dialog needs both a context and the tag text; without either, the request
            // runs with no dialog.
            if (tag != null && context != null) {
                builder.requestAsyncWithDialog(context, ApiResponse.class, tag);
            } else {
                builder.requestAsync(ApiResponse.class);
            }
        } catch (Exception ex) {
            LogEx.e(TAG, tag, "请求出现未知异常", ex);
            if (onReceived != null) {
                onReceived.onReceived(new ArrayList<>());
            }
        }
    }

    /**
     * Typed response for the API call; its Data field holds the store list.
     */
    @SuppressWarnings("unused")
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    public static class ApiResponseData {
        public List<MapCusInfo> Customers;

        /**
         * Creates and keeps an empty list on first read when the response had none, so callers can
         * iterate without a null check.
         */
        public List<MapCusInfo> getCustomers() {
            if (Customers == null) {
                Customers = new ArrayList<>();
            }
            return Customers;
        }
    }

    /**
     * One nearby store from the API, with text fields only.
     */
    @SuppressWarnings("unused")
    public static class MapCusInfo {
        public String TID;
        public String CustomerName;
        public String LAT;
        public String LNG;
        public String Address;
        public String Channel1;
        public String Channel2;
        public String Channel3;
        public String Province;
        public String City;
        public String District;
        public String POIID;
        public String ResourceID;
        public String Fengwo;
        public String IsFenwoGX;
        public String IsGX;
        public String Distance;

        /**
         * Copies the identity, name, position and address into typed fields, and the rest into the
         * entity's value map under the same names.
         */
        public CustomerEntity toCustomerEntity() {
            CustomerEntity cus = new CustomerEntity();
            cus.setTID(this.TID);
            cus.setCustomerName(this.CustomerName);
            cus.setLAT(this.LAT);
            cus.setLNG(this.LNG);
            cus.setAddress(this.Address);

            // This marker routes the row to the add-new layout in the adapter; Channel1 below
            // feeds the shop owner line.
            cus.setValue("IsOtherSysCustomer", "1");
            cus.setValue("Channel1", this.Channel1);
            cus.setValue("Channel2", this.Channel2);
            cus.setValue("Channel3", this.Channel3);
            cus.setValue("Province", this.Province);
            cus.setValue("City", this.City);
            cus.setValue("District", this.District);
            cus.setValue("Fengwo", this.Fengwo);
            cus.setValue("IsFenwoGX", this.IsFenwoGX);
            cus.setValue("IsGX", this.IsGX);
            cus.setValue("Distance", this.Distance);
            cus.setValue("ResourceID", this.ResourceID);
            cus.setValue("POIID", this.POIID);
            return cus;
        }
    }

    /**
     * Store list found by requestOnline; set before the page opens and read by the page through
     * getOtherCustomersJson.
     */
    public static List<MapCusInfo> mMapCustomers;

    @Override
    public WebJavascriptBridge initWebLayoutConfig_getDefaultWebJavascriptBridge() {
        // Methods marked @JavascriptInterface can be called from the page's JavaScript and give it
        // access to the shared static state.
        return new InnerWebJavascriptBridge(this, mWebLayout) {
            @JavascriptInterface
            public String getOtherCustomersJson() {
                // Serializes whatever requestOnline stored last; the field is reset at the start
                // of each request.
                return JsonUtils.toJson(mMapCustomers);
            }

            @JavascriptInterface
            public String getOurCustomerJson() {
                return JsonUtils.toJson(mOurCustomer);
            }

            // Lets the page record the binding choice in the same cache isMap reads.
            @JavascriptInterface
            public void setIsMap(String tid, int isMap) {
                isMap_setValue(tid, isMap);
            }

            @JavascriptInterface
            public void setResultOkAndFinish() {
                // RESULT_OK is what the listener in startNow_V1 waits for before it runs mOnNext.
                setResult(RESULT_OK);
                finish();
            }
        };
    }

    /**
     * Drops the cached status so the next isMap call looks it up again.
     */
    public static void clearCache(String customerID) {
        WhenFullInitSyncThenAutoClearCache.remove("IsMap." + customerID);
    }

    /**
     * Returns a signed code: 1 when the customer's own IsMap value is "1"; 2 or -1 for a cached
     * true or false; -2 when no other info is found. After a fresh lookup it returns 3 or -3, by
     * whether the cache put returned true, not by the value stored.
     */
    public static int isMap(CustomerListItemMarkerInfo customerTag) {
        // Only the exact value "1" short-circuits; any other value, such as "0", falls through to
        // the cache and the lookup.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customerTag.getValue("IsMap"))) {
            if ("1".equals(customerTag.getValue("IsMap"))) {
                return 1;
            }
        }

        final String customerID = customerTag.getCustomerID();
        final String key = "IsMap." + customerID;
        // The cache holds a Boolean per customer, written by this method and by isMap_setValue.
        Boolean isMap = (Boolean) WhenFullInitSyncThenAutoClearCache.get(key);
        if (isMap != null) {
            return isMap ? 2 : -1;
        }

        // Asked only when the cache has no entry for this customer.
        WebApi4GetCustomersOtherInfo.ApiResponseDataItem otherInfo = WebApi4GetCustomersOtherInfo.getOtherInfo(customerID);
        if (otherInfo == null) {
            return -2;
        }
        boolean isNewMap = otherInfo.IsMap == 1;
        // The value stored is whether otherInfo.IsMap equals 1, so the next call returns 2 or -1
        // without a lookup.
        if (WhenFullInitSyncThenAutoClearCache.put(key, isNewMap)) {
            return 3;
        } else {
            return -3;
        }
    }

    /**
     * Stores true only for isMap == 1; any other number stores false, which isMap later reports as
     * -1.
     */
    public static void isMap_setValue(String tid, int isMap) {
        LogEx.i(TAG, "isMap_setValue", tid, isMap);
        WhenFullInitSyncThenAutoClearCache.put("IsMap." + tid, isMap == 1);
    }
}
