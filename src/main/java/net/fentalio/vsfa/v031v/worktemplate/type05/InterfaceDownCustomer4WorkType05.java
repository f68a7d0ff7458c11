/*
 * Holds one preference-backed state for customer downloads: the chosen salesperson id and name, a
 * selected customer id with its "downloaded" flag, two scanned QR payloads, the only-plan flag,
 * the downloaded customers as JSON, and a customer-id-to-fee-tags map. startDownloadAsync fetches
 * the customer list for the selected person and replaces both the stored list and the tag map.
 * startDownloadByCustomerIdAsync first looks for the selected customer in the computed list and
 * asks the server only when it is missing, then appends the result. getDownloadedCustomersComputed
 * reorders the stored list for display, and the tag map is cached in a static field after its
 * first load. Setting the person id clears the selected customer id, which in turn resets its
 * downloaded flag.
 */
package net.fentalio.vsfa.v031v.worktemplate.type05;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.Runnable2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class InterfaceDownCustomer4WorkType05 extends BaseState {
    private static final String TAG = "InterfaceDownCustomer4WorkType05";
    @SuppressLint("StaticFieldLeak")
    private static InterfaceDownCustomer4WorkType05 sInstance;
    private InterfaceDownCustomer4WorkType05(Context context) {
        super(context, "WorkType05InterfaceDownCustomer");
    }

    //region 下载的客户信息
    public void setDownloadedCustomers(@Nullable List<CustomerEntity> downloadedCustomers){
        // A null or empty list removes the key instead of storing an empty array, so
        // isHadDownloadedData reports false after an empty download.
        if(downloadedCustomers == null || downloadedCustomers.isEmpty()) {
            remove("downCustomers").commit();
        }else{
            putString("downCustomers", JsonUtils.toJson(downloadedCustomers)).commit();
        }
    }

    @Nullable
    public static CustomerEntity getFromDownCustomerEntity(String customerId) {
        // Parses the stored JSON on each call and returns the first customer whose TID matches, or
        // null; customerId must not be null because equals is called on it.
        List<CustomerEntity> downCustomers = getInstance().getDownloadedCustomers();
        for (CustomerEntity customer : downCustomers) {
            if (customerId.equals(customer.getTID())) {
                return customer;
            }
        }
        return null;
    }

    public boolean isHadDownloadedData(){
        // Tests only whether the key exists, which is true only after a non-empty list was stored.
        return mPreferences.contains("downCustomers");
    }

    @NonNull
    public List<CustomerEntity> getDownloadedCustomers(){
        // With nothing stored, the fallback is a new empty ArrayList; later methods add to and
        // remove from the returned list before writing it back with setDownloadedCustomers.
        return JsonUtils.fromJson(getString("downCustomers", null), new TypeToken<ArrayList<CustomerEntity>>() {}.getType(), new ArrayList<>());
    }
    //endregion

    //region 已保存的业务员信息
    public boolean isNoConfig(){
        // Counts as unconfigured only when both ids are blank; either id alone is enough to count
        // as configured.
        return TextUtils.isEmptyOrOnlyWhiteSpace(getSelectPersonId())
                && TextUtils.isEmptyOrOnlyWhiteSpace(getSelectCustomerID());
    }

    public String getSelectPersonId(){
        return getString("BelonPersonId", "");
    }

    public void setSelectPersonId(String personId){
        // A new person discards the selected customer id, and setSelectCustomerID(null) also
        // resets the downloaded flag.
        putString("BelonPersonId", personId).commit();
        getInstance().setSelectCustomerID(null);
    }

    public String getSelectPersonName(){
        return getString("BelonPersonName", "");
    }

    public void setSelectPersonName(String personName){
        putString("BelonPersonName", personName).commit();
    }

    @Nullable
    public QRCode.QRData getScannedQRCodeData() {
        String scannedQRCodeJson = getString("ScannedQRCodeJson", null);
        // Missing or blank JSON yields null without parsing.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(scannedQRCodeJson)) return null;
        return JsonUtils.fromJson(scannedQRCodeJson, QRCode.QRData.class);
    }

    @Nullable
    public QRCode.QRData getSelectCustomerIdScannedQRCodeData() {
        // This payload feeds the by-customer-id request, while ScannedQRCodeJson feeds the
        // per-person request.
        String scannedQRCodeJson = getString("SelectCustomerIdScannedQRCodeJson", null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(scannedQRCodeJson)) return null;
        return JsonUtils.fromJson(scannedQRCodeJson, QRCode.QRData.class);
    }

    public void setScannedQRCodeJson(String scannedQRCodeJson) {
        putString("ScannedQRCodeJson", scannedQRCodeJson).commit();
    }

    public void setSelectCustomerIdScannedQRCodeJson(String selectCustomerIdScannedQRCodeJson) {
        putString("SelectCustomerIdScannedQRCodeJson", selectCustomerIdScannedQRCodeJson).commit();
    }

    public String getSelectCustomerID(){
        return getString("SelectCustomerID", "");
    }

    public InterfaceDownCustomer4WorkType05 setSelectCustomerID(String selectCustomerID){
        putString("SelectCustomerID", selectCustomerID).commit();
        // Every call, even one with the same id, marks the customer as not yet downloaded until
        // startDownloadByCustomerIdAsync sets the flag again.
        setSelectCustomerIDHadDownloaded(false);
        return this;
    }

    public boolean getSelectCustomerIDHadDownloaded(){
        return getBoolean("SelectCustomerIDHadDownloaded", false);
    }

    public void setSelectCustomerIDHadDownloaded(boolean selectCustomerIDHadDownloaded){
        putBoolean("SelectCustomerIDHadDownloaded", selectCustomerIDHadDownloaded).commit();
    }


    public boolean getIsOnlyPlan(){
        // Defaults to true when the flag was never stored.
        return getBoolean("IsOnlyPlan", true);
    }

    public void setIsOnlyPlan(boolean isOnlyPlan){
        putBoolean("IsOnlyPlan", isOnlyPlan).commit();
    }
    //endregion

    /**
     * 获取单例对象
     */
    public synchronized static InterfaceDownCustomer4WorkType05 getInstance() {
        // Synchronized, so concurrent first calls still create a single instance; it is built on
        // the application context rather than on a caller's context.
        if(sInstance == null){
            sInstance = new InterfaceDownCustomer4WorkType05(BaseApplication.getInstance());
        }
        return sInstance;
    }

    //region 异步下载
    public void startDownloadAsync(@NonNull Context context,@NonNull String workTemplateId,@Nullable Runnable onFailure, @NonNull final Runnable1<List<CustomerEntity>> onSuccess) {
        // Without a selected person no request is made: onFailure runs at once if given, and
        // onSuccess never runs.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getSelectPersonId())) {
            if (onFailure != null) onFailure.run();
            return;
        }

        String taskTag;
        //定制版本使用专用的客户搜索接口
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao){
            taskTag = "BaseData.Customer.JMLSearchSP";
        }else{
            taskTag = "BaseData.Customer.CusSearchSP";
        }
        QRCode.QRData scannedQRCodeData = getScannedQRCodeData();
        LogEx.d(TAG,"startDownloadAsync", taskTag,"qrCode=",scannedQRCodeData,"WorkTemplateID=",workTemplateId, "PersonID=", getSelectPersonId(),"IsOnlyPlan=",getIsOnlyPlan());
        // On success the downloaded list and tag map replace the stored ones wholesale, and
        // onSuccess receives the downloaded list as returned, not the computed order.
        new AsyncGetInterface<>(context, taskTag, InterfaceDownCustomer.getOnAsyncGetInterfaceCompletedListener(context, onFailure, new Runnable2<List<CustomerEntity>, Map<String, List<KeyValueEntity>>>() {
            @Override
            public void run(List<CustomerEntity> customers, Map<String, List<KeyValueEntity>> customerIdAndFeeTagsMap) {
                setDownloadedCustomers(customers);
                setCustomerIdAndFeeTagsMap(customerIdAndFeeTagsMap);
                onSuccess.run(customers);
            }
        }), InterfaceDownCustomer.SearchResponseChild.class)
                .addRequestParams("ScannedDomainID", scannedQRCodeData == null ? "" : scannedQRCodeData.DomainID)
                .addRequestParams("ScannedAccountID", scannedQRCodeData == null ? "" : scannedQRCodeData.AccountID)
                .addRequestParams("ScannedPersonID", scannedQRCodeData == null ? "" : scannedQRCodeData.PersonID)
                .addRequestParams("WorkTemplateID", workTemplateId)
                .addRequestParams("PersonID", getSelectPersonId())
                .addRequestParams("IsOnlyPlan", getIsOnlyPlan())
                .execute();
    }

    public void startDownloadByCustomerIdAsync(@NonNull Context context,@NonNull String workTemplateId,@Nullable Runnable onFailure, @NonNull final Runnable1<List<CustomerEntity>> onSuccess) {
        // Searches the computed list, so a customer visited today that exists only in the local
        // database also counts as present and skips the request. The comparison uses the stored
        // id, which is "" when none is set.
        List<CustomerEntity> existList = getDownloadedCustomersComputed(workTemplateId);
        for (CustomerEntity customer : existList) {
            if (customer.getTID().equals(getSelectCustomerID())) {
                setSelectCustomerIDHadDownloaded(true);
                // On a hit, the method marks the id downloaded and returns a one-element list
                // without touching stored data.
                onSuccess.run(new ArrayList<CustomerEntity>(Collections.singleton(customer)));
                return;
            }
        }

        String taskTag;
        //定制版本使用专用的客户搜索接口
        if (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao){
            taskTag = "BaseData.Customer.JMLSearchSPByCustomerId";
        } else {
            taskTag = "BaseData.Customer.CusSearchSPByCustomerId";
        }
        QRCode.QRData scannedQRCodeData = getSelectCustomerIdScannedQRCodeData();
        LogEx.d(TAG,"startDownloadByCustomerIdAsync", taskTag,"qrCode=",scannedQRCodeData,"WorkTemplateID=",workTemplateId, "CustomerID=", getSelectCustomerID());
        new AsyncGetInterface<>(context, taskTag,
                InterfaceDownCustomer.getOnAsyncGetInterfaceCompletedListener(context, onFailure,
                new Runnable2<List<CustomerEntity>, Map<String, List<KeyValueEntity>>>() {
            @Override
            public void run(List<CustomerEntity> customers, Map<String, List<KeyValueEntity>> map) {
                // Appends the new customers to the stored list instead of replacing it, so the
                // earlier per-person download is kept.
                List<CustomerEntity> existList = getDownloadedCustomers();
                existList.addAll(customers);
                setDownloadedCustomers(existList);
                // A null or empty map leaves the stored tags unchanged; otherwise the new entries
                // are merged into the cached map object, and that same object is written back.
                if(map!=null && map.size()>0) {
                    getCustomerIdAndFeeTagsMap().putAll(map);
                    setCustomerIdAndFeeTagsMap(getCustomerIdAndFeeTagsMap());
                }
                setSelectCustomerIDHadDownloaded(true);
                onSuccess.run(customers);
            }
        }), InterfaceDownCustomer.SearchResponseChild.class)
                .addRequestParams("ScannedDomainID",  scannedQRCodeData == null ? "" : scannedQRCodeData.DomainID)
                .addRequestParams("ScannedAccountID", scannedQRCodeData == null ? "" : scannedQRCodeData.AccountID)
                .addRequestParams("ScannedPersonID",  scannedQRCodeData == null ? "" : scannedQRCodeData.PersonID)
                .addRequestParams("WorkTemplateID", workTemplateId)
                .addRequestParams("CustomerID", getSelectCustomerID())
                .execute();
    }

    //endregion

    //region 已拜访的客户移至末尾，正在拜访的客户置顶
    @NonNull
    public List<CustomerEntity> getDownloadedCustomersComputed(@NonNull String workTemplateId) {
        // Output order: downloaded customers not visited today in stored order, then today's
        // visits with status 3, with the in-progress customer at index 0 with status 1. Example:
        // stored [A,B,C], visited today [B,D], visiting C gives [A,C] after removing B, then
        // [A,C,B,D], then [C,A,B,D].
        List<CustomerEntity> downCustomerList = getDownloadedCustomers();
        Map<String, CustomerEntity> downCustomerMap = new HashMap<String, CustomerEntity>(downCustomerList.size());
        if (downCustomerList.size () > 0) {
            // Channel codes missing from the channel map leave the customer's channel name
            // unchanged.
            Map<String, String> channelMap = CustomerEntity.CustomerDao.getChannel();
            for (CustomerEntity wc : downCustomerList) {
                // Keyed by TID; if two customers share a TID, the later one wins.
                downCustomerMap.put(wc.getTID(), wc);
                //填充客户渠道名称
                if (channelMap.containsKey(wc.getChannel())) {
                    wc.setCustomerChannelName(channelMap.get(wc.getChannel()));
                }
            }
        }

        List<CustomerEntity> visitedCustomerList = new ArrayList<>();
        List<CustomerEntity> matchedCustomerList = new ArrayList<>();
        CustomerEntity.CustomerDao customerDao = new CustomerEntity.CustomerDao(BaseApplication.getInstance());
        List<CustomerEntity> localVisitedList_justToday = customerDao.getVisitedCustomerList(workTemplateId);
        for (CustomerEntity localVisitedCustomer : localVisitedList_justToday) {
            CustomerEntity customerInfo = downCustomerMap.get(localVisitedCustomer.getTID());
            // A visit with no downloaded match is still listed, using the local database entity.
            if(customerInfo == null) {
                visitedCustomerList.add(localVisitedCustomer);
            }else{
                customerInfo.setVisitStatusCodeString(String.valueOf(3/*已拜访的*/));
                visitedCustomerList.add(customerInfo);
                if (!matchedCustomerList.contains(customerInfo)) {
                    matchedCustomerList.add(customerInfo);
                }
            }
        }
        if (matchedCustomerList.size() > 0) {
            // Removes matched customers from their original position so they appear once, at the
            // end, through visitedCustomerList.
            downCustomerList.removeAll(matchedCustomerList);
        }
        if (visitedCustomerList.size() > 0) {
            downCustomerList.addAll(visitedCustomerList);
        }
        // The in-progress customer is placed only when the list is non-empty, so an empty result
        // stays empty even during a visit.
        if(downCustomerList.size() > 0) {
            //正在进行中的客户就扔到这个集合的顶部
            WorkCustomerEntity workCustomerEntity = WorkStepVisitingCustomerState.getVisitingWorkCustomerEntityByMs137Id(workTemplateId);
            if (workCustomerEntity != null) {
                CustomerEntity visitingCustomer = workCustomerEntity.changeWorkCustomer2CustomerEntity();
                if (visitingCustomer != null) {
                    CustomerEntity matchedDownCustomer = null;
                    for (CustomerEntity temp : downCustomerList) {
                        if (temp.getTID().equals(visitingCustomer.getTID())) {
                            matchedDownCustomer = temp;
                            break;
                        }
                    }
                    // A matched entry is moved to the top as the list's own object; otherwise the
                    // converted work-customer entity is inserted and the list grows by one.
                    if(matchedDownCustomer != null){
                        downCustomerList.remove(matchedDownCustomer);
                        visitingCustomer = matchedDownCustomer;
                    }
                    visitingCustomer.setVisitStatusCodeString(String.valueOf(1/*正在拜访的*/));
                    downCustomerList.add(0, visitingCustomer);
                }
            }
        }
        return downCustomerList;
    }
    //endregion

    //region FeeTags
    @NonNull
    public List<KeyValueEntity> getFeeTagList(String customerID) {
        // An unknown customer gets a new empty list that is not stored; a found list is the cached
        // instance itself.
        List<KeyValueEntity> feeTagList = getCustomerIdAndFeeTagsMap().get(customerID);
        if(feeTagList == null) {
            feeTagList = new ArrayList<>();
        }
        return feeTagList;
    }

    /**
     * Static cache shared by all callers; null means it has not been loaded yet.
     */
    private static Map<String,List<KeyValueEntity>> mCustomerIdAndFeeTagsMap;
    @NonNull
    private Map<String,List<KeyValueEntity>> getCustomerIdAndFeeTagsMap(){
        if(mCustomerIdAndFeeTagsMap != null) return mCustomerIdAndFeeTagsMap;
        // An empty stored value falls back to a new empty HashMap.
        mCustomerIdAndFeeTagsMap = JsonUtils.fromJson(getString("mCustomerIdAndFeeTagsMap", ""), new TypeToken<HashMap<String, ArrayList<KeyValueEntity>>>(){}.getType(), new HashMap<String, List<KeyValueEntity>>());
        return mCustomerIdAndFeeTagsMap;
    }

    private void setCustomerIdAndFeeTagsMap(@Nullable Map<String,List<KeyValueEntity>> map){
        // The cache is assigned before the write, so a null map makes the next getter reload from
        // storage, where the key was just removed, giving an empty map.
        mCustomerIdAndFeeTagsMap = map;
        if(map == null || map.isEmpty()){
            remove("mCustomerIdAndFeeTagsMap").commit();
        }else {
            putString("mCustomerIdAndFeeTagsMap", JsonUtils.toJson(map)).commit();
        }
    }
    //endregion
}
