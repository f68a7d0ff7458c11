/*
 * Downloads customers from the server search interfaces, parses the JSON reply into customer
 * entities and side data, and keeps the latest result in a process-wide singleton that persists it
 * through its inherited key-value store. startDownloadAsync and startDownloadByCustomerIdAsync
 * pick an interface name from build and login flags, send the request through AsyncGetInterface,
 * and pass the reply to the listener built by getOnAsyncGetInterfaceCompletedListener. That
 * listener parses customers, saves product groups, TS99 tags and MS258 comments through their
 * DAOs, groups fee tags by customer, and then calls back. Each caller's callback then replaces or
 * merges the results in the singleton, while lookups such as getFromDownCustomerEntity,
 * readCustomerListFromShare and getFeeTagList read those caches, which are loaded from the store
 * on first use.
 */
package net.fentalio.vsfa.v001v.common;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.Runnable2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.RS11_Product_CustomerGroupEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.type05.TS99_CustomerCustomTagEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.DownloadedNearbyDealerInfoState;
import net.fentalio.vsfa.v102v.customer.comment.MS258_CusCommentEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyAbsActivity;
import net.fentalio.vsfa.v102v.customer.list.OtherSysCustomersManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterfaceDownCustomer extends BaseState {
    private static final String TAG = InterfaceDownCustomer.class.getSimpleName();
    /**
     * The single instance is built with the context from BaseApplication.getInstance(), not with
     * any caller's context, which is why the static-field lint warning is suppressed here.
     */
    @SuppressLint("StaticFieldLeak")
    private static InterfaceDownCustomer sInstance;

    private InterfaceDownCustomer(Context context) {
        super(context, TAG);
    }

    /**
     * Scans the cached download list in order and returns the first customer whose TID equals
     * customerId, or null when none does. It loads the cache from the store if it is not in memory
     * yet. customerId must be non-null, because equals is called on it.
     */
    @Nullable
    public static CustomerEntity getFromDownCustomerEntity(String customerId){
        for (CustomerEntity eachCustomer : getInstance().getDownloadedCustomers()) {
            if (customerId.equals(eachCustomer.getTID())) {
                return eachCustomer;
            }
        }
        return null;
    }

    /**
     * Synchronized so that two threads making the first call at once still create only one
     * instance.
     */
    public static synchronized InterfaceDownCustomer getInstance() {
        if (sInstance == null) {
            sInstance = new InterfaceDownCustomer(BaseApplication.getInstance());
        }
        return sInstance;
    }

    /**
     * In-memory copy of the list stored under the key "downCustomers". Null means it has not been
     * read yet; getDownloadedCustomers fills it lazily, and setDownloadedCustomers replaces it and
     * the stored copy together.
     */
    private List<CustomerEntity> mDownloadedCustomers;
    /**
     * Maps a customer ID to its fee tags, each a KeyValueEntity of show color and show name.
     * Although static, it is read and written only through the singleton's getter and setter, and
     * it is stored under the key "mCustomerIdAndFeeTagsMap".
     */
    private static Map<String,List<KeyValueEntity>> mCustomerIdAndFeeTagsMap;

    /**
     * Search criteria that startDownloadAsync turns into request parameters. Null strings are sent
     * in their valueOfNoNull form, and a blank DistanceRange or CustomerType is replaced by a
     * default there.
     */
    public static class DownloadOptions {
        public String Latitude;
        public String Longitude;
        public String DistanceRange;
        public String From;
        public String CustomerName;
        public String CustomerType;
        public String WorkTemplateID;
        public String OtherArgs;
        public int PromotionOnly;
        public boolean IncludeOrgDealer = false;

        @Override
        @NonNull
        public String toString() {
            // Serializes to JSON for the debug log in startDownloadAsync. If serialization throws,
            // the error is logged and a hand-built string is returned instead, so callers still
            // get text.
            try {
                return JsonUtils.toJson(this);
            }catch (Exception ex) {
                LogEx.e(TAG, "DownloadOptions", this, ex);
                return "DownloadOptions{" +
                        "Latitude='" + Latitude + '\'' +
                        ", Longitude='" + Longitude + '\'' +
                        ", DistanceRange='" + DistanceRange + '\'' +
                        ", From='" + From + '\'' +
                        ", CustomerName='" + CustomerName + '\'' +
                        ", CustomerType='" + CustomerType + '\'' +
                        ", WorkTemplateID='" + WorkTemplateID + '\'' +
                        ", PromotionOnly=" + PromotionOnly +
                        '}';
            }
        }
    }

    /**
     * Data part of a search reply. Customers and Dealers are raw text: Dealers goes unparsed to
     * DownloadedNearbyDealerInfoState, and Customers must be a JSON array. The other string fields
     * each hold a JSON array as text and are skipped by the listener when empty or whitespace.
     */
    @SuppressWarnings("WeakerAccess")
    public static class SearchResponseVehiclePale {
        /** @see #readCustomerListFromShare(Context) */
        public String Customers;
        /** 经销商 */
        public String Dealers;
        /** 可添加非签到点但属于客户数量 */
        public int OtherSysCustomersCanAddCount;
        /**
         * JSON array of RS11 rows, each parsed by parseCustomerGroupJSON and then saved through
         * the RS11 DAO.
         */
        public String ProductCustomerGroup;
        public String TS99s;
        /**
         * JSON array of objects, each needing CustomerID, ShowColor and ShowName; getString throws
         * when one is missing, which sends the whole reply to the error path.
         */
        public String FeeTags;
        public String MS258s;
    }

    /**
     * Binds the payload type to AsyncBaseEntity so AsyncGetInterface can deserialize a reply whose
     * Data, Message and error flag the listener reads.
     */
    public static class SearchResponseChild extends AsyncBaseEntity<SearchResponseVehiclePale> {
    }

    /**
     * Each failure path (a null result, a server-reported error, missing customers, or any
     * exception while parsing or saving) shows a message, runs onReceiveErrorCallback when it is
     * given, and returns. onReceivedCallback runs only after every section has been handled, and
     * then only once, with the parsed customers and the fee-tag map.
     */
    @SuppressWarnings("AlibabaAvoidManuallyCreateThread")
    @NonNull
    public static AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<SearchResponseChild> getOnAsyncGetInterfaceCompletedListener(@NonNull final Context context, @Nullable Runnable onReceiveErrorCallback, @NonNull final Runnable2<List<CustomerEntity>, Map<String,List<KeyValueEntity>>> onReceivedCallback){
        return new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<SearchResponseChild>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable SearchResponseChild result) {
                // A null result is reported as a network error; there is no payload to read.
                if (result == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    if (onReceiveErrorCallback != null) {
                        onReceiveErrorCallback.run();
                    }
                    return;
                }
                // A server-side failure is shown in a dialog with the server's own Message text.
                if (result.isResultHadError()) {
                    MessageUtils.showOkMessageBox(context, TextUtils.getString(R.string.label_message), result.Message);
                    if (onReceiveErrorCallback != null) {
                        onReceiveErrorCallback.run();
                    }
                    return;
                }
                SearchResponseVehiclePale downCustObj = result.Data;
                List<CustomerEntity> allCustomers = new ArrayList<>();
                Map<String,List<KeyValueEntity>> CustomerIdAndFeeTagsMap = new HashMap<>();
                try {
                    // Dealers and the addable count are stored before Customers is checked, so
                    // they are kept even when the reply carries no customers.
                    new DownloadedNearbyDealerInfoState().setDownloadedJsonData(downCustObj.Dealers);
                    OtherSysCustomersManager.getInstance().setOtherSysCustomersCanAddCount(downCustObj.OtherSysCustomersCanAddCount);
                    // Both a Java null and the literal text "null" count as no customer data.
                    if(downCustObj.Customers == null || "null".equals(downCustObj.Customers)){
                        LogEx.w(TAG, "没有获取到客户相关实际数据!");
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1406));
                        if (onReceiveErrorCallback != null) {
                            onReceiveErrorCallback.run();
                        }
                        return;
                    }
                    JSONArray customersArray = new JSONArray(downCustObj.Customers);
                    final int customersCount = customersArray.length();
                    LogEx.d(TAG, "获取到客户数量=", customersCount);
                    {
                        for (int index = 0; index < customersCount; index++){
                            JSONObject oneCustomerObj = customersArray.getJSONObject(index);

                            CustomerEntity curItem = parseCustomerJSON(oneCustomerObj);
                            // Every downloaded customer gets the visit status code string "2",
                            // whatever the server sent.
                            curItem.setVisitStatusCodeString(String.valueOf(2));
                            allCustomers.add(curItem);
                        }
                    }
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(downCustObj.ProductCustomerGroup)){
                        // Like the sections below, this one is skipped when empty. Any parse
                        // failure here jumps to the catch, and no customers are delivered.
                        List<RS11_Product_CustomerGroupEntity> allProductCustomerGroup = new ArrayList<>();
                        JSONArray dataArray = new JSONArray(downCustObj.ProductCustomerGroup);
                        int dataSize = dataArray.length();
                        LogEx.d(TAG, "ProductCustomerGroup数量=", dataSize);
                        for(int index =0;index<dataSize;index++){
                            JSONObject oneData = dataArray.getJSONObject(index);
                            RS11_Product_CustomerGroupEntity group = parseCustomerGroupJSON(oneData);
                            allProductCustomerGroup.add(group);
                        }
                        // Rows are saved here, before the later sections are parsed. If TS99s,
                        // FeeTags or MS258s then throws, these rows stay saved even though the
                        // callback is not called.
                        new RS11_Product_CustomerGroupEntity.Dao(context).save(allProductCustomerGroup);
                    }
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(downCustObj.TS99s)){
                        List<TS99_CustomerCustomTagEntity> allTS99 = new ArrayList<>();
                        JSONArray dataArray = new JSONArray(downCustObj.TS99s);
                        int dataSize = dataArray.length();
                        LogEx.d(TAG, "TS99s=", dataSize);
                        for(int index =0;index<dataSize;index++){
                            // JsonUtils maps each object straight onto the entity's fields, unlike
                            // customers and groups, which go through ContentValues.
                            TS99_CustomerCustomTagEntity entity = JsonUtils.fromJSONObject(dataArray.getJSONObject(index), TS99_CustomerCustomTagEntity.class);
                            allTS99.add(entity);
                        }
                        new TS99_CustomerCustomTagEntity.DAO().saveList(allTS99);
                    }
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(downCustObj.FeeTags)){
                        JSONArray dataArray = new JSONArray(downCustObj.FeeTags);
                        int dataSize = dataArray.length();
                        LogEx.d(TAG, "FeeTags=", dataSize);
                        for(int index =0;index<dataSize;index++){
                            JSONObject entity = dataArray.getJSONObject(index);
                            String customerId = entity.getString("CustomerID");
                            String showColor = entity.getString("ShowColor");
                            String showName = entity.getString("ShowName");
                            // Groups tags by customer and keeps their order. For example, tags
                            // A/red, A/blue and B/green give A to [red, blue] and B to [green].
                            List<KeyValueEntity> list = CustomerIdAndFeeTagsMap.get(customerId);
                            if(null == list){
                                list = new ArrayList<>();
                                CustomerIdAndFeeTagsMap.put(customerId,list);
                            }
                            list.add(new KeyValueEntity(showColor,showName));
                        }
                    }
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(downCustObj.MS258s)) {
                        List<MS258_CusCommentEntity> allMS258_CusCommentEntities = new ArrayList<>();
                        JSONArray dataArray = new JSONArray(downCustObj.MS258s);
                        int dataSize = dataArray.length();
                        LogEx.d(TAG, "MS258s=", dataSize);
                        for (int index = 0; index < dataSize; index++) {
                            MS258_CusCommentEntity entity = JsonUtils.fromJSONObject(dataArray.getJSONObject(index), MS258_CusCommentEntity.class);
                            allMS258_CusCommentEntities.add(entity);
                        }
                        new MS258_CusCommentEntity.DAO(context).save(allMS258_CusCommentEntities);
                    }
                } catch (Exception ex) {
                    // Catches JSON errors and DAO failures alike; the toast shows the exception's
                    // message text.
                    LogEx.e("搜索客户异常", ex);
                    ToastEx.makeTextAndShowLong("数据解析出错:" + ex.getMessage());
                    if (onReceiveErrorCallback != null) {
                        onReceiveErrorCallback.run();
                    }
                    return;
                }
                // The success toast puts the customer count between two resource strings.
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1653) + allCustomers.size() + TextUtils.getString(R.string.p1183));
                onReceivedCallback.run(allCustomers,CustomerIdAndFeeTagsMap);
            }
        };
    }

    /**
     * Copies each key into ContentValues as text via valueOfNoNull, so numbers and nested objects
     * become strings. A value whose text is empty or "null" (JSON null prints as "null") is
     * dropped; for example, {"A":1,"B":null} keeps only A="1".
     */
    public static RS11_Product_CustomerGroupEntity parseCustomerGroupJSON(JSONObject oneCustomerObj) throws JSONException {
        RS11_Product_CustomerGroupEntity curItem = new RS11_Product_CustomerGroupEntity();
        ContentValues curItemValues = new ContentValues();
        int itemSize = oneCustomerObj.length();
        Iterator<String> keyIt = oneCustomerObj.keys();
        while (keyIt.hasNext()) {
            String curItemKey = TextUtils.valueOfNoNull(keyIt.next());
            String curItemValue = TextUtils.valueOfNoNull(oneCustomerObj.get(curItemKey));
            if("null".equals(curItemValue) || TextUtils.isEmpty(curItemValue)){continue;}
            curItemValues.put(curItemKey, curItemValue);
            // setValues is called again after each put with the same ContentValues object. If
            // every value is dropped, it is never called and the entity keeps its defaults.
            curItem.setValues(curItemValues);
        }
        return curItem;
    }

    /**
     * Works like parseCustomerGroupJSON, with three extra rules. Domain, audit and version keys
     * are dropped. IsDelete and IsEnabled, whenever present, are forced to "0" and "1" whatever
     * the server sent. PersonInCharge is read as a JSON string array into its own field and never
     * enters ContentValues.
     */
    public static CustomerEntity parseCustomerJSON(JSONObject oneCustomerObj) throws JSONException {
        CustomerEntity curItem = new CustomerEntity();
        ContentValues curItemValues = new ContentValues();
        int itemSize = oneCustomerObj.length();
        Iterator<String> keyIt = oneCustomerObj.keys();
        while (keyIt.hasNext()) {
            String curItemKey = TextUtils.valueOfNoNull(keyIt.next());
            // These skipped keys are matched case-insensitively, while IsDelete, IsEnabled and
            // PersonInCharge below are matched by exact case.
            if (TextUtils.isEmpty(curItemKey)
                    || "DomainID".equalsIgnoreCase(curItemKey)
                    || "LastUpdatePersonID".equalsIgnoreCase(curItemKey)
                    || "LastUpdateAccountID".equalsIgnoreCase(curItemKey)
                    || "LastUpdateDateTime".equalsIgnoreCase(curItemKey)
                    || "CreatePersonID".equalsIgnoreCase(curItemKey)
                    || "CreateAccountID".equalsIgnoreCase(curItemKey)
                    || "CreateDateTime".equalsIgnoreCase(curItemKey)
                    || "RVersion".equalsIgnoreCase(curItemKey)) {
                continue;
            }
            if("IsDelete".equals(curItemKey)) {
                curItemValues.put(curItemKey, "0");
                continue;
            }
            if("IsEnabled".equals(curItemKey)) {
                curItemValues.put(curItemKey, "1");
                continue;
            }
            if("PersonInCharge".equals(curItemKey)) {
                curItem.PersonInCharge = JsonUtils.fromJson(TextUtils.valueOfNoNull(oneCustomerObj.get(curItemKey)), String[].class);
                continue;
            }
            String curItemValue = TextUtils.valueOfNoNull(oneCustomerObj.get(curItemKey));
            if("null".equals(curItemValue) || TextUtils.isEmpty(curItemValue)){continue;}
            curItemValues.put(curItemKey, curItemValue);
            curItem.setValues(curItemValues);
        }
        return curItem;
    }

    /**
     * Returns the cached list itself, not a copy, after setting the channel name of each customer
     * whose channel code is a key in the channel map. Customers with other codes keep the name
     * they had. The change is made only in memory and is not written back to the store.
     */
    public static List<CustomerEntity> readCustomerListFromShare(Context context) {
        Map<String, String> customerChannels = CustomerEntity.CustomerDao.getChannel();
        List<CustomerEntity> ret = getInstance().getDownloadedCustomers();
        for (CustomerEntity customerEntity : ret) {
            if (customerChannels.containsKey(customerEntity.getChannel())) {
                customerEntity.setCustomerChannelName(customerChannels.get(customerEntity.getChannel()));
            }
        }
        return ret;
    }

    /**
     * 同startDownloadAsync(context, options, false, onReceivedCallback)：按当前版本的接口查询
     */
    public static void startDownloadAsync(@NonNull Context context, @NonNull DownloadOptions options, @NonNull final Runnable1<List<CustomerEntity>> onReceivedCallback) {
        // Delegates with isOtherMode false, so the dual-server branch below is never taken from
        // here.
        startDownloadAsync(context, options, false, onReceivedCallback);
    }

    /**
     * On success, the result replaces the cached customer list and the fee-tag map, along with
     * their stored copies, before onReceivedCallback runs. No error callback is passed, so on
     * failure onReceivedCallback simply never runs.
     */
    public static void startDownloadAsync(@NonNull Context context, @NonNull DownloadOptions options, boolean isOtherMode, @NonNull final Runnable1<List<CustomerEntity>> onReceivedCallback) {
        // With the FangXiao build flag, dual-server mode and isOtherMode all set, JMLSearch is
        // used only from a CustomerListNearbyAbsActivity when CM01_LesseeCM forces it, and
        // CusSearch otherwise. In every other case the build flag alone chooses JMLSearch over
        // CusSearch.
        String interfaceName = BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode() && isOtherMode
                ? (context instanceof CustomerListNearbyAbsActivity && CM01_LesseeCM.isNeedForceSearchCustomerFromFangXiao() ? "BaseData.Customer.JMLSearch" : "BaseData.Customer.CusSearch")
                : (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao ? "BaseData.Customer.JMLSearch" : "BaseData.Customer.CusSearch");
        LogEx.d(TAG, "startDownloadAsync", interfaceName, options);
        // When CustomerName is blank and DistanceRange parses to zero or less (for example "-5"),
        // the Integer 201 is sent instead of the given range. A blank CustomerType is sent as
        // "02".
        new AsyncGetInterface<SearchResponseChild>(context, interfaceName,
                getOnAsyncGetInterfaceCompletedListener(context, null,
                        new Runnable2<List<CustomerEntity>, Map<String,List<KeyValueEntity>>>() {
                            @Override
                            public void run(List<CustomerEntity> param1, Map<String,List<KeyValueEntity>> param2) {
                                // Replaces the cache rather than merging. An empty result, such as
                                // Customers "[]", clears the stored list, because
                                // setDownloadedCustomers removes the key for an empty list.
                                InterfaceDownCustomer.getInstance().setDownloadedCustomers(param1);
                                InterfaceDownCustomer.getInstance().setCustomerIdAndFeeTagsMap(param2);
                                onReceivedCallback.run(param1);
                            }
                        })
                , SearchResponseChild.class)
                .addRequestParams("Latitude", TextUtils.valueOfNoNull(options.Latitude))
                .addRequestParams("Longitude", TextUtils.valueOfNoNull(options.Longitude))
                .addRequestParams("DistanceRange", TextUtils.isEmptyOrOnlyWhiteSpace(options.CustomerName)
                        && (Utils.obj2int(options.DistanceRange) <= 0)
                        ? Integer.valueOf(201) : TextUtils.valueOfNoNull(options.DistanceRange))/* 未限定名称且未限定范围时使用默认范围 */
                .addRequestParams("CustomerName", TextUtils.valueOfNoNull(options.CustomerName))
                .addRequestParams("CustomerType", TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(options.CustomerType, "02"))
                .addRequestParams("WorkTemplateID", TextUtils.valueOfNoNull(options.WorkTemplateID))/* 任务模板ID */
                .addRequestParams("PromotionOnly", options.PromotionOnly)
                .addRequestParams("From", TextUtils.valueOfNoNull(options.From))
                .addRequestParams("OtherArgs", TextUtils.valueOfNoNull(options.OtherArgs))
                .addRequestParams("IncludeOrgDealer", options.IncludeOrgDealer)/*包含本公司*/
                .execute();
    }

    /**
     * A customer already in the cache is returned at once, on the caller's thread, as a
     * one-element list, and no request is made. Otherwise the reply is appended to the cache, its
     * fee tags are merged in, and onFaild runs on any failure path of the shared listener.
     */
    public static void startDownloadByCustomerIdAsync(@NonNull Context context, @Nullable MS137_WorkTemplateEntity workTemplateEntity, String customerId, @Nullable Runnable onFaild, @NonNull final Runnable1<List<CustomerEntity>> onReceivedCallback) {
        for (CustomerEntity eachCustomer : getInstance().getDownloadedCustomers()) {
            if (eachCustomer.getTID().equals(customerId)) {//已经下载过的客户，不需要再下载一遍
                onReceivedCallback.run(new ArrayList<>(Collections.singleton(eachCustomer)));
                return;
            }
        }
        // CusSearchSPByCustomerId is used when the FangXiao build flag and dual-server mode are on
        // and the template is in CheXiao mode. In every other case the build flag alone chooses
        // the JML variant.
        String interfaceName = (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode() && workTemplateEntity != null && workTemplateEntity.IsCheXiaoMode()
                ? "BaseData.Customer.CusSearchSPByCustomerId"
                : (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao ? "BaseData.Customer.JMLSearchSPByCustomerId" : "BaseData.Customer.CusSearchSPByCustomerId"));
        LogEx.d(TAG, "startDownloadByCustomerIdAsync", interfaceName, "WorkTemplateID=", (workTemplateEntity == null ? null : workTemplateEntity.getTID()), "CustomerID=", customerId);
        new AsyncGetInterface<SearchResponseChild>(context, interfaceName,
                getOnAsyncGetInterfaceCompletedListener(context, onFaild,
                        new Runnable2<List<CustomerEntity>, Map<String,List<KeyValueEntity>>>() {
                            @Override
                            public void run(List<CustomerEntity> param1, Map<String,List<KeyValueEntity>> param2) {
                                List<CustomerEntity> allDownloadedCustomers = getInstance().getDownloadedCustomers();
                                // The getter returns the cached list object itself, so addAll
                                // changes the in-memory cache directly, and the set call that
                                // follows writes it to the store. Nothing here removes duplicates;
                                // only the cache lookup above keeps a known ID from being fetched
                                // again.
                                allDownloadedCustomers.addAll(param1);
                                getInstance().setDownloadedCustomers(allDownloadedCustomers);
                                // Only a non-empty map is merged in. putAll replaces the whole tag
                                // list of a customer ID that is already present, and the set call
                                // then stores the merged map again.
                                if(param2 != null && param2.size() > 0){
                                    getInstance().getCustomerIdAndFeeTagsMap().putAll(param2);
                                    getInstance().setCustomerIdAndFeeTagsMap(getInstance().getCustomerIdAndFeeTagsMap());
                                }
                                onReceivedCallback.run(param1);
                            }
                        })
                , SearchResponseChild.class)
                .addRequestParams("WorkTemplateID", (workTemplateEntity == null ? null : workTemplateEntity.getTID()))
                .addRequestParams("CustomerID", customerId)
                .execute();
    }

    /**
     * Loaded once from the stored JSON. After that the same map object is returned, so a caller
     * that changes it changes the cache directly.
     */
    @NonNull
    private Map<String,List<KeyValueEntity>> getCustomerIdAndFeeTagsMap() {
        if (mCustomerIdAndFeeTagsMap != null) {
            return mCustomerIdAndFeeTagsMap;
        }
        return mCustomerIdAndFeeTagsMap = JsonUtils.fromJson(getString("mCustomerIdAndFeeTagsMap", ""),
                new TypeToken<HashMap<String,ArrayList<KeyValueEntity>>>() {}.getType(),new HashMap<String,List<KeyValueEntity>>());
    }

    /**
     * A null or empty map removes the stored key rather than storing an empty map, and the
     * in-memory field takes the given value either way.
     */
    private void setCustomerIdAndFeeTagsMap(@Nullable Map<String,List<KeyValueEntity>> customerIdAndFeeTagsMap) {
        mCustomerIdAndFeeTagsMap = customerIdAndFeeTagsMap;
        if (customerIdAndFeeTagsMap == null || customerIdAndFeeTagsMap.isEmpty()) {
            remove("mCustomerIdAndFeeTagsMap").commit();
        } else {
            putString("mCustomerIdAndFeeTagsMap", JsonUtils.toJson(customerIdAndFeeTagsMap)).commit();
        }
    }

    @NonNull
    public List<CustomerEntity> getDownloadedCustomers() {
        if (mDownloadedCustomers != null) {
            return mDownloadedCustomers;
        }
        // Unlike the fee-tag map, which reads with an empty-string default, the stored list is
        // read with a null default.
        return mDownloadedCustomers = JsonUtils.fromJson(getString("downCustomers", null),
                new TypeToken<ArrayList<CustomerEntity>>() {}.getType(),new ArrayList<CustomerEntity>());
    }

    /**
     * Keeps the argument itself as the cache, so later changes to that list show through the
     * getter, but they reach the store only on the next set.
     */
    public void setDownloadedCustomers(@Nullable List<CustomerEntity> customers) {
        mDownloadedCustomers = customers;
        if (customers == null || customers.isEmpty()) {
            remove("downCustomers").commit();
        } else {
            putString("downCustomers", JsonUtils.toJson(customers)).commit();
        }
    }

    /**
     * Never returns null. A customer without tags gets a new empty list, which is not added to the
     * map.
     */
    public @NonNull List<KeyValueEntity> getFeeTagList(String customerId) {
        List<KeyValueEntity> list = getCustomerIdAndFeeTagsMap().get(customerId);
        return list == null ? new ArrayList<KeyValueEntity>() : list;
    }
}
