/*
 * Checks whether a customer is bound to a store in an outside system and, when needed, opens a web
 * page in this activity before a visit may go on. requestOnline is the entry point. It reads the
 * bound state through isMeiTuan, which tries the work-template value, then a cache, then an online
 * lookup. Depending on the V2 and V3 switches, it then asks the server for nearby stores or for
 * the bind state, and opens a page with one of the startNow methods. Static fields carry the
 * customer, the found store list and the continuation into the page, whose JavaScript bridge reads
 * them and whose result decides whether the continuation runs. Each requestOnline call overwrites
 * that shared state, so only one flow can be in progress at a time.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.WebApi4GetCustomersOtherInfo;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;

public class OtherSysCustomersWebActivity4MeiTuan extends WebActivity {
    private static final String TAG = "OtherSysCustomersMeiTuanMode";

    /**
     * Filled only by a V1 search that returns stores, and cleared to null at the start of every
     * requestOnline call.
     */
    private static List<MeiTuanCusInfo> mMeiTuanCustomers;
    private static WorkCustomerEntity mOurCustomer;
    /**
     * The continuation of the caller's flow. A result listener runs it only after an OK result and
     * then clears it. A cancelled page therefore drops it, and the flow stops there.
     */
    private static Runnable mOnNext;

    /**
     * Removing the cached flag makes the next isMeiTuan call for this customer query online again,
     * unless the work-template value is "1".
     */
    public static void clearCache(String customerID){
        WhenFullInitSyncThenAutoClearCache.remove("IsMeiTuan."+customerID);
    }

    public static boolean isEnable(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableOtherSysCustomersMeiTuanMode", BuildConfig.IS_DEV_FOR_JMLMP);
    }
    private static boolean isEnableV2(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableOtherSysCustomersMeiTuanMode.V2");
    }
    private static boolean isEnableV3(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableOtherSysCustomersMeiTuanMode.V3", true);
    }

    /**
     * When the mode is disabled, 0 comes back without touching the cache or the network.
     */
    public static int isMeiTuan(CustomerListItemMarkerInfo customer){//返回 0:全局未开启 1:配置有值且是美团 2:缓存有值且是美团 -1:缓存有值且不是美团 -2:在线查询失败 3/-3:在线查询的结果
        return isEnable()?isMeiTuan(customer.getCustomerID(),customer.getValue("IsMeiTuan")):0;
    }
    private static int isMeiTuan(String customerID, String valueFromWorkTemplate) {
        // Only the exact value "1" counts here. Any other value, "0" for example, falls through to
        // the cache and then the online lookup.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(valueFromWorkTemplate) && "1".equals(valueFromWorkTemplate)){
            return 1;
        }
        String memKey = "IsMeiTuan." + customerID;
        // The cache holds a Boolean under "IsMeiTuan.<customerID>", written here, by
        // isMeiTuan_setValue, or through the page bridge.
        Boolean isMeiTuan = (Boolean) WhenFullInitSyncThenAutoClearCache.get(memKey);
        if(isMeiTuan != null){
            return isMeiTuan?2:-1;
        }
        WebApi4GetCustomersOtherInfo.ApiResponseDataItem otherInfo = WebApi4GetCustomersOtherInfo.getOtherInfo(customerID);
        // A failed lookup caches nothing, so the next call tries online again instead of
        // remembering a negative answer.
        if(otherInfo == null){
            return -2;
        }
        // The flag is cached first, and the value returned by put then picks between 3 and -3. A
        // later call for the same customer answers 2 or -1 from the cache.
        return WhenFullInitSyncThenAutoClearCache.put(memKey, otherInfo.IsMeiTuan == 1).booleanValue()?3:-3;
    }
    /**
     * Any yesOrNo other than 1 stores false. A later isMeiTuan call then returns -1, not a fresh
     * lookup.
     */
    public static void isMeiTuan_setValue(String customerID, int yesOrNo){
        LogEx.i(TAG, "isMeiTuan_setValue", customerID, yesOrNo);
        WhenFullInitSyncThenAutoClearCache.put("IsMeiTuan." + customerID, yesOrNo == 1);
    }

    /**
     * The static fields are reset before anything else, so the result listeners and the page
     * bridge see this customer and this continuation.
     */
    public static void requestOnline(@NonNull AvoidOnActivityResultStarter context, @NonNull WorkCustomerEntity customer,int defDistanceRange, @Nullable Runnable next){
        mOnNext = next;
        mOurCustomer = customer;
        mMeiTuanCustomers = null;
        int isMeiTuan = isMeiTuan(customer);
        // Any positive code means the customer is already bound, from the template, the cache or
        // the lookup. Nothing is asked, and with V3 on, only the product-difference page is shown.
        if(isMeiTuan>0){
            LogEx.w(TAG, "requestOnline", "已经绑定美团线上店时,则无需再次询问", "meiTuan=", isMeiTuan,  customer.getCustomerName(), customer.getTID());
            if(isEnableV3()) {
                startNow_V3(context, customer.getCustomerID());
            }else if (next != null) {
                next.run();
            }
            return;
        }
        // Offline, the search cannot run, so the flow continues at once after a toast instead of
        // blocking the visit.
        if(!NetUtils.checkNetworkIsAvailable(context.getContext())){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1441));
            LogEx.w(TAG, "requestOnline", "离线时无法检索美团的附近线上店", customer.getCustomerName(),customer.getTID());
            if(next!=null){
                next.run();
            }
            return;
        }
        // If building or sending the request throws, the catch still runs next, so the caller's
        // flow is not left hanging.
        try{
            LogEx.i(TAG, "meiTuan=",isMeiTuan, "请求中", customer.getCustomerName(),customer.getTID(), customer.getLAT(),customer.getLNG());
            if(isEnableV2()){
                requestOnline_V2(context, customer, next);
            }else {
                requestOnline_V1(context, customer, defDistanceRange, next);
            }
        }catch (Exception ex){
            ToastEx.makeTextAndShowLong("检索美团的附近线上店出现未知请求异常");
            LogEx.e(TAG, "requestOnline","meiTuan=", isMeiTuan, "检索美团的附近线上店出现未知异常", ex);
            if(next!=null){
                next.run();
            }
        }
    }
    private static void requestOnline_V1(@NonNull AvoidOnActivityResultStarter context, @NonNull WorkCustomerEntity customer,int defDistanceRange, @Nullable Runnable next){
        // The fallback range is at least 1000 metres: a default of 500 gives 1000 and a default of
        // 3000 gives 3000. A lessee config value takes over whenever it is set.
        int DistanceRange = CM01_LesseeCM.getIntOnlyFromMainServer("EnableOtherSysCustomersMeiTuanModeDistanceRange", Math.max(1000, defDistanceRange));
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("JML.CustomerRSRC_MeiTuan.APIListRSRC")
                .addRequestParams("CustomerID",customer.getTID())
                .addRequestParams("DistanceRange",DistanceRange)//检索范围(米),默认最少1000
                .addRequestParams("Latitude", customer.getLAT())
                .addRequestParams("Longitude", customer.getLNG())
                .setOnError(ex-> MessageUtils.showOkMessageBox(context.getContext(), TextUtils.getString(R.string.h1109), ex.getMessage(), new OnNoRepeatDialogClickListener() {
                    @Override protected void onClickEx(DialogInterface dialog, int which) {
                        LogEx.w(TAG, "requestOnline", "无法检索美团的附近线上店", ex.getMessage());
                        if (next != null) {
                            next.run();
                        }
                    }}))
                .setOnSuccess(r->{
                    // getCustomers never returns null, so only a missing Data needs the explicit
                    // null check.
                    if (r.Data == null || r.Data.getCustomers().isEmpty()) {
                        LogEx.d(TAG, "requestOnline", "没有检索到美团的附近线上店");
                        if (next != null) {
                            next.run();
                        }
                    }else {
                        LogEx.d(TAG, "requestOnline", "检索到美团的附近线上店Size=",r.Data.getCustomers().size());
                        // Stored before the page opens, because the page reads the list back
                        // through getMeiTuanCustomersJson.
                        mMeiTuanCustomers = r.Data.getCustomers();
                        startNow_V1(context,customer.getCustomerID(), DistanceRange);
                    }
                })
                .requestAsyncWithDialog(context.getContext(), ApiResponse.class, TextUtils.getString(R.string.h1109));
    }
    private static void requestOnline_V2(@NonNull AvoidOnActivityResultStarter context, @NonNull WorkCustomerEntity customer, @Nullable Runnable next){
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("JML.CustomerRSRC_MeiTuan.IsBindRSRC")
                .addRequestParams("CustomerID",customer.getTID())
                .setOnError(ex-> MessageUtils.showOkMessageBox(context.getContext(), TextUtils.getString(R.string.h1105), ex.getMessage(), new OnNoRepeatDialogClickListener() {
                    @Override protected void onClickEx(DialogInterface dialog, int which) {
                        LogEx.w(TAG, "requestOnline_V2", "无法检查美团线上店绑定状态", ex.getMessage());
                        if (next != null) {
                            next.run();
                        }
                    }}))
                .setOnSuccess(r->{
                    if (r.Data == null) {
                        LogEx.d(TAG, "requestOnline_V2", "没有检查到美团线上店绑定状态");
                        if (next != null) {
                            next.run();
                        }
                    }else {
                        if(r.Data.isBind()){
                            // A store already bound either shows the page for products missing
                            // from the store, when the lessee switch is on, or continues directly.
                            if (CM01_LesseeCM.isEnableShowMeiTuanDoNotHadProductListWeb()) {
                                startNow_V2_showMeiTuanDoNotHadProductListWeb(context, customer.getCustomerID());
                            }else {
                                LogEx.d(TAG, "requestOnline_V2", "检查到美团线上店绑定状态", "已经绑定,无需弹窗采集");
                                if (next != null) {
                                    next.run();
                                }
                            }
                        }else {
                            LogEx.d(TAG, "requestOnline_V2", "检查美团线上店绑定状态=未绑定", r.Data.IsBind);
                            startNow_V2(context,customer.getCustomerID());
                        }
                    }
                })
                .requestAsyncWithDialog(context.getContext(), ApiResponse.class, TextUtils.getString(R.string.h1105));
    }
    private static void startNow_V1(@NonNull AvoidOnActivityResultStarter context, String CustomerID, int DistanceRange){
        String url = ServerConfig.getWebServiceUrl("/H5/Module/OtherSysCustomers/OtherSysCustomers.dist/#/pages/list/MeiTuan", CustomerID);
        // The range is appended so the page knows the same search radius the request used.
        url += "&DistanceRange=" + DistanceRange;
        Intent intent = new Intent(context.getContext(), OtherSysCustomersWebActivity4MeiTuan.class);
        // The caller's arguments are copied into the web activity's extras along with the url.
        if (context.getArguments() != null) {
            intent.putExtras(context.getArguments());
        }
        intent.putExtra("url", url);

        context.startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                try {
                    if(resultCode == Activity.RESULT_OK) {
                        // With no continuation set, this returns early and nothing further runs.
                        if(mOnNext == null){
                            LogEx.w(TAG, "用户在美团的附近线上店绑定网页正常操作了,可以继续拜访了,但是回调却==NULL了!", mOurCustomer.getCustomerID());
                            return;
                        }
                        // The page may have stored the bind flag through setIsMeiTuan, so
                        // isMeiTuan reads it back from the cache. If the page called
                        // setIsMeiTuan(id, 1), this gives 2 and, with V3 on, leads to the
                        // product-difference page.
                        int isMeiTuan = isMeiTuan(mOurCustomer);
                        LogEx.d(TAG, "用户在美团的附近线上店绑定网页正常操作了,可以继续拜访了", mOurCustomer.getCustomerID(), "isMeiTuan=", isMeiTuan);
                        if(isEnableV3() && isMeiTuan>0){
                            // The current activity comes from ActivityTracker because the page
                            // that launched this listener has just finished.
                            startNow_V3((AvoidOnActivityResultStarter) ActivityTracker.requireActivity(), mOurCustomer.getCustomerID());
                            // The product-diff page runs the callback when it is confirmed.
                            return;
                        }else {
                            mOnNext.run();
                        }
                    }else{
                        LogEx.d(TAG, "用户返回了美团的附近线上店绑定网页", mOurCustomer.getCustomerID());
                    }
                } catch (Exception ex) {
                    LogEx.e(TAG, ex);
                }
                // Reached after an OK result that ran the continuation or after a cancel, so in
                // both cases the continuation is dropped and cannot run twice.
                mOnNext = null;
            }
        });
    }
    private static void startNow_V2(@NonNull AvoidOnActivityResultStarter context, String CustomerID){
        String url = ServerConfig.getWebServiceUrl("/H5/Module/OtherSysCustomers/OtherSysCustomers.dist/#/pages/list/MeiTuanUserInput", CustomerID);
        Intent intent = new Intent(context.getContext(), OtherSysCustomersWebActivity4MeiTuan.class);
        if (context.getArguments() != null) {
            intent.putExtras(context.getArguments());
        }
        intent.putExtra("url", url);
        context.startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                try {
                    if(resultCode == Activity.RESULT_OK) {
                        if(mOnNext == null){
                            LogEx.w(TAG, "用户在美团的附近线上店绑定网页正常操作了,可以继续拜访了,但是回调却==NULL了!");
                            return;
                        }
                        LogEx.d(TAG, "用户在美团的附近线上店绑定网页正常操作了,可以继续拜访了");
                        mOnNext.run();
                    }else{
                        LogEx.d(TAG, "用户返回了美团的附近线上店绑定网页");
                    }
                } catch (Exception ex) {
                    LogEx.e(TAG, ex);
                }finally {
                    // The finally block clears the continuation on every path, including the early
                    // return and an exception thrown by the continuation itself.
                    mOnNext = null;
                }
            }
        });
    }
    private static void startNow_V2_showMeiTuanDoNotHadProductListWeb(@NonNull AvoidOnActivityResultStarter context, String CustomerID){
        String url = ServerConfig.getWebServiceUrl("/H5/Module/OtherSysCustomers/OtherSysCustomers.dist/#/pages/list/MeiTuanDoNotHadProductList", CustomerID);
        Intent intent = new Intent(context.getContext(), OtherSysCustomersWebActivity4MeiTuan.class);
        if (context.getArguments() != null) {
            intent.putExtras(context.getArguments());
        }
        intent.putExtra("url", url);
        context.startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                try {
                    if(resultCode == Activity.RESULT_OK) {
                        if(mOnNext == null){
                            LogEx.w(TAG, "用户在美团的线上店没有的产品列表网页正常操作了,可以继续拜访了,但是回调却==NULL了!");
                            return;
                        }
                        LogEx.d(TAG, "用户在美团的线上店没有的产品列表网页正常操作了,可以继续拜访了");
                        mOnNext.run();
                    }else{
                        LogEx.d(TAG, "用户返回了美团的线上店没有的产品列表网页");
                    }
                } catch (Exception ex) {
                    LogEx.e(TAG, ex);
                }finally {
                    mOnNext = null;
                }
            }
        });
    }
    /**
     * Also called directly from requestOnline for already-bound customers, so mOnNext is still set
     * when this page returns.
     */
    private static void startNow_V3(@NonNull AvoidOnActivityResultStarter context, String CustomerID){
        String url = ServerConfig.getWebServiceUrl("/H5/Module/OtherSysCustomers/OtherSysCustomers.dist/#/pages/list/MeiTuan_ProductDiff", CustomerID);
        Intent intent = new Intent(context.getContext(), OtherSysCustomersWebActivity4MeiTuan.class);
        if (context.getArguments() != null) {
            intent.putExtras(context.getArguments());
        }
        intent.putExtra("url", url);
        context.startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                try {
                    if(resultCode == Activity.RESULT_OK) {
                        if(mOnNext == null){
                            LogEx.w(TAG, "用户在美团上架详情网页正常操作了,可以继续拜访了,但是回调却==NULL了!");
                            return;
                        }
                        LogEx.d(TAG, "用户在美团上架详情网页正常操作了,可以继续拜访了");
                        mOnNext.run();
                    }else{
                        LogEx.d(TAG, "用户返回了美团上架详情网页");
                    }
                } catch (Exception ex) {
                    LogEx.e(TAG, ex);
                }finally {
                    mOnNext = null;
                }
            }
        });
    }


    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }


    public static class ApiResponseData {
        public int IsBind;
        /**
         * Only filled by the V1 nearby search. The bind check uses IsBind instead.
         */
        private List<MeiTuanCusInfo> Customers;

        public List<MeiTuanCusInfo> getCustomers() {
            // The list is created lazily, so callers can call isEmpty or size without a null
            // check, and an absent list reads as empty.
            if(Customers == null){
                Customers = new ArrayList<>();
            }
            return Customers;
        }

        public boolean isBind(){
            // Only the value 1 counts as bound. 0, or any other number, reads as unbound and leads
            // to the user-input page.
            return IsBind == 1;
        }
    }

    public static class MeiTuanCusInfo {
            public String TID;
            public String ResourceID;
            public String POIID;
            public String CustomerName;
            public String Province;
            public String City;
            public String District;
            public String Address;
            public String Channel1;
            public String Channel2;
            public String Channel3;
            public String IsGX;
            public String IsFenwoGX;
            public String Fengwo;
            public String LNG;
            public String LAT;

            /**
             * Kept as a String like the other fields and passed through unchanged to the page's
             * JSON.
             */
            public String Distance;
    }

    @Override
    protected WebJavascriptBridge initWebLayoutConfig_getDefaultWebJavascriptBridge() {
        // The page reaches the static state only through these methods, so they must be called
        // while requestOnline's values are still set.
        return new InnerWebJavascriptBridge(this, mWebLayout){
            @JavascriptInterface
            public String getOurCustomerJson(){
                return JsonUtils.toJson(mOurCustomer);
            }
            @JavascriptInterface
            public String getMeiTuanCustomersJson(){
                // Null outside a V1 search that found stores, because requestOnline resets it and
                // only V1 fills it.
                return JsonUtils.toJson(mMeiTuanCustomers);
            }
            @JavascriptInterface
            public void setIsMeiTuan(String customerID, int yesOrNo){
                isMeiTuan_setValue(customerID, yesOrNo);
            }
            @JavascriptInterface
            public void setResultOkAndFinish(){
                // An OK result is the only way a result listener runs the continuation. Pressing
                // back yields a non-OK result and stops the flow.
                OtherSysCustomersWebActivity4MeiTuan.this.setResult(Activity.RESULT_OK);
                OtherSysCustomersWebActivity4MeiTuan.this.finish();
            }
        };
    }
}
