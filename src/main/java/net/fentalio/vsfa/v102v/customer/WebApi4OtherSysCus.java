/*
 * Fetches nearby stores from another system around a given position, turns each into a
 * WorkCustomerEntity that carries its source record as JSON, and lets the user report a store as
 * wrong or bind it to an existing store. The public request entry checks the location, the
 * callback and the tenant switch, then throttles the call. The private overload stores the
 * position and radius in static fields and puts a new empty list in the cache before sending. The
 * background success hook fills that list, and the callback runs in the later success hook.
 * reportError reuses the stored position as the phone position.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ThrottleHelper;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;

/**
 * 第三方系统提供的附近门店：按当前位置向服务器请求，并可汇报错误门店或绑定已存在的门店
 */
public class WebApi4OtherSysCus {
    /**
     * Also serves as the throttle key and as the prefix of the config key that overrides the
     * search radius.
     */
    private static final String TAG = "第三方附近店";
    /**
     * Shared by the request, which writes the list, and getWorkCustomerEntityList, which reads it.
     */
    private static final String CACHE_KEY = "OtherSysCus.WorkCustomerEntityList";

    /**
     * These three are set when a request is sent, not when it succeeds, and stay 0 until the first
     * request.
     */
    private static int sDistanceRange;
    private static double sLatitude;
    private static double sLongitude;

    public static boolean isEnable() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableEmbedOtherSysCustomers");
    }

    /**
     * A store counts as third-party exactly when it has non-blank OtherSysCusJson text, which the
     * request hook below sets.
     */
    public static boolean isOtherSysCusEntity(WorkCustomerEntity workCustomerEntity) {
        return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(WebApi4OtherSysCus.getOtherSysCusJson(workCustomerEntity));
    }

    @NonNull
    public static String getOtherSysCusJson(WorkCustomerEntity workCustomerEntity) {
        return workCustomerEntity.getValueNoNull("OtherSysCusJson");
    }

    @NonNull
    public static List<WorkCustomerEntity> getWorkCustomerEntityList() {
        // This returns the cached list itself, which the background callback fills in one step.
        // The empty fallback is not stored, so adding to it changes nothing.
        List<WorkCustomerEntity> result = (List<WorkCustomerEntity>) WhenFullInitSyncThenAutoClearCache.get(CACHE_KEY);
        return result != null ? result : new ArrayList<>();
    }

    public static int getDistanceRange() {
        return sDistanceRange;
    }

    public static double getLatitude() {
        return sLatitude;
    }

    public static double getLongitude() {
        return sLongitude;
    }

    /**
     * The statics and the empty list are stored before the request, so readers during the call see
     * an empty list instead of the earlier results. An error, null Data or no customers leaves the
     * list empty.
     */
    private static void requestOnlineAsyncInBGNow(int distanceRange, double latitude, double longitude, Runnable callback) {
        sLatitude = latitude;
        sLongitude = longitude;
        sDistanceRange = distanceRange;
        LogEx.i(TAG, "请求中", distanceRange, latitude, longitude);
        // A thread-safe list, because it is filled from the background hook while other code may
        // read it through the cache.
        List<WorkCustomerEntity> workCustomerEntityList = new CopyOnWriteArrayList<>();
        WhenFullInitSyncThenAutoClearCache.put(CACHE_KEY, workCustomerEntityList);
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("JML.CustomerRSRCV2.APIListRSRC")
                .addRequestParams("RemoveDuplicates", CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("JML.CustomerRSRCV2.APIListRSRC.RemoveDuplicates"))//是否过滤重复值
                .addRequestParams("PageIndex", 1)//客户端传1
                .addRequestParams("PageSize", CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("JML.CustomerRSRCV2.APIListRSRC.PageSize", 50))
                .addRequestParams("DistanceRange", distanceRange)//距离范围
                .addRequestParams("Latitude", latitude)//纬度
                .addRequestParams("Longitude", longitude)//经度
                .setOnError(e -> LogEx.w(TAG, e))
                .setOnSuccessBeforePostExecute(response -> {
                    if (response.Data == null) return;
                    if (response.Data.Customers == null || response.Data.Customers.isEmpty()) {
                        LogEx.d(TAG, "请求返回的结果为空!", response.OriginalResponseString);
                        return;
                    }
                    LogEx.d(TAG, "请求返回成功", "总数量=", response.Data.TotalCount, "去重前数量=", response.Data.BeforeRemoveDuplicatesTotalCount, "后数量=", response.Data.Customers.size());
                    List<WorkCustomerEntity> fetched = new ArrayList<>();
                    for (OtherSysCusEntity customer : response.Data.Customers) {
                        // The chained assignment runs right to left, so both phone fields get the
                        // same cleaned value and the server's ContactorTel is overwritten; for
                        // example "(010)12345678" becomes "010-12345678".
                        customer.ContactorTel = customer.ContactorPhone = TextUtils.valueOfNoNull(customer.ContactorPhone).replace("(", "").replace(')', '-');
                        WorkCustomerEntity workCustomerEntity = new WorkCustomerEntity();
                        //下面这些是需要在客户端初始化的字段
                        workCustomerEntity.setCustomerID(customer.TID);//门店ID WorkCustomerEntity
                        workCustomerEntity.setCustomerName(customer.CustomerName);//门店名称 WorkCustomerEntity
                        workCustomerEntity.setCustomerNumber(customer.CustomerNumber);
                        workCustomerEntity.setLAT(customer.LAT);
                        workCustomerEntity.setLNG(customer.LNG);
                        workCustomerEntity.setAddress(customer.Address);
                        workCustomerEntity.setContactorPhone(customer.ContactorPhone);//联系人电话
                        workCustomerEntity.setContactorTel(customer.ContactorTel);//联系人电话(固话)
                        workCustomerEntity.setChannel(customer.ChannelKey);//渠道键
                        workCustomerEntity.setCustomerChannelName(customer.ChannelName);//渠道名称
                        // Serialized after the phone cleanup, so the stored JSON holds the
                        // rewritten phone fields, along with Distance and the other fields not
                        // copied above.
                        workCustomerEntity.setValue("OtherSysCusJson", JsonUtils.toJson(customer));
                        fetched.add(workCustomerEntity);
                    }
                    // Entities are built in a local list and added in one addAll, so the
                    // copy-on-write list copies once and readers see either none or all of them.
                    workCustomerEntityList.addAll(fetched);
                })
                .setOnSuccess(response -> {
                    if (callback != null) callback.run();
                })
                .requestAsync(ApiResponse.class);
    }

    /**
     * Returns without doing anything when the location or the callback is null, or when the
     * feature is off.
     */
    public static void requestOnlineAsyncInBGNow(LocationEx location, final int distanceRange, @Nullable Runnable callback) {
        if (location == null || callback == null) return;
        if (!WebApi4OtherSysCus.isEnable()) return;

        // Calls under the same key within 2000 ms are throttled. A configured TAG +
        // ".DistanceRange" value replaces the passed radius, which serves only as its default.
        ThrottleHelper.invoke(TAG, "refresh", 2000, () ->
                requestOnlineAsyncInBGNow(CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer(TAG + ".DistanceRange", distanceRange),
                        location.getLatitude(), location.getLongitude(), callback));
    }

    /**
     * Sends the position stored by the last request as the phone position, plus the store's TID
     * and coordinates and the message. A dialog is shown, and the callback runs only on success.
     */
    public static void reportError(Context context, WorkCustomerEntity workCustomerEntity, String errorMsg, Runnable callback) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName("JML.CustomerRSRCV2.ErrorRSRC")
                .addRequestParams("PhoneLongitude", getLongitude())
                .addRequestParams("PhoneLatitude", getLatitude())
                .addRequestParams("CustomerRSRCID", workCustomerEntity.getTID())
                .addRequestParams("Longitude", workCustomerEntity.getLNG())
                .addRequestParams("Latitude", workCustomerEntity.getLAT())
                .addRequestParams("IgnoreMsg", errorMsg)
                .setOnError(e -> LogEx.w(TAG, "msg=", errorMsg, "cus=", workCustomerEntity, e))
                .setOnSuccessBeforePostExecute(response -> LogEx.d(TAG, "msg=", errorMsg, "cus=", workCustomerEntity, "用户汇报了错误门店", response.OriginalResponseString))
                .setOnSuccess(response -> {
                    if (callback != null) callback.run();
                })
                .requestAsyncWithDialog(context, AsyncEmptyEntity.class);
    }

    /**
     * @param enteringOrInputtingEntity 第三方系统的门店
     * @param boundEntity               绑定的门店
     */
    public static void reportRepeat(Context context, WorkCustomerEntity enteringOrInputtingEntity, WorkCustomerEntity boundEntity, Runnable callback) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName("JML.CustomerRSRCV2.BindRSRC")
                .addRequestParams("BindCustomerID", boundEntity.getCustomerID())
                .addRequestParams("PhoneLongitude", boundEntity.getLNG())
                .addRequestParams("PhoneLatitude", boundEntity.getLAT())
                .addRequestParams("CustomerRSRCID", enteringOrInputtingEntity.getCustomerID())
                .addRequestParams("Longitude", enteringOrInputtingEntity.getLNG())
                .addRequestParams("Latitude", enteringOrInputtingEntity.getLAT())
                .setOnError(e -> LogEx.w(TAG, "用户汇报了门店已存在时出现未知异常", "otherSys=", enteringOrInputtingEntity, "绑定的门店=", boundEntity, e))
                .setOnSuccessBeforePostExecute(response -> LogEx.d(TAG, "用户成功汇报了门店已存在了", "otherSys=", enteringOrInputtingEntity, "绑定的门店=", boundEntity, response.OriginalResponseString))
                .setOnSuccess(response -> {
                    if (callback != null) callback.run();
                })
                .requestAsyncWithDialog(context, AsyncEmptyEntity.class);
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    public static class ApiResponseData {
        public List<OtherSysCusEntity> Customers;
        public int BeforeRemoveDuplicatesTotalCount;
        public int TotalCount;
    }

    /**
     * The whole object is serialized into OtherSysCusJson, so fields that are not copied to the
     * entity, such as Distance, survive only there.
     */
    public static class OtherSysCusEntity {
        public String TID;//第三方门店唯一ID OtherSysCusEntity
        public String CustomerName;//门店名称 OtherSysCusEntity
        public String LAT;
        public String LNG;
        public String CustomerNumber;
        public String ChannelKey;//渠道键
        public String ChannelName;//渠道名称
        public String Address;//地址
        public String ContactorPhone;//联系人电话
        public String ContactorTel;//联系人电话(固话)
        public String Distance;//距当前的距离

        public String OtherSysChannel1;//其他系统渠道1
        public String OtherSysChannel2;//其他系统渠道2
    }
}
