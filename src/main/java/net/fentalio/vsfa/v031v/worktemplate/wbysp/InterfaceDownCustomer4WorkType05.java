/*
 * Keeps one application-wide object that stores, in BaseState key-value storage, the downloaded
 * customer list, a map from customer ID to fee tags, and the choices used to request customers for
 * a work template: person, single customer and plan-only flag. startDownloadAsync picks a request
 * based on whether a single customer is selected, stores the result and hands it to the success
 * callback. getDownloadedCustomersComputed merges the stored list with visit records and the visit
 * in progress to build the display order. The fee tag map is also cached in a static field, so
 * reads after the first come from memory until it is set again.
 */
package net.fentalio.vsfa.v031v.worktemplate.wbysp;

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
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class InterfaceDownCustomer4WorkType05 extends BaseState {
    /**
     * Built from the application context returned by BaseApplication.getInstance, so the instance
     * outlives any single screen.
     */
    @SuppressLint("StaticFieldLeak")
    private static InterfaceDownCustomer4WorkType05 sInstance = null;
    /**
     * A null value means the map has not been read from storage yet.
     */
    private static Map<String, List<KeyValueEntity>> mCustomerIdAndFeeTagsMap = null;

    private InterfaceDownCustomer4WorkType05(Context context) {
        super(context, "WorkType05InterfaceDownCustomer");
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static InterfaceDownCustomer4WorkType05 getInstance() {
        if (sInstance == null) {
            sInstance = new InterfaceDownCustomer4WorkType05(BaseApplication.getInstance());
        }
        return sInstance;
    }

    /**
     * Parses the stored JSON only on the first call and then returns the cached map. Changes
     * callers make to the returned map stay in memory until they are passed back to
     * setCustomerIdAndFeeTagsMap.
     */
    @NonNull
    private Map<String, List<KeyValueEntity>> getCustomerIdAndFeeTagsMap() {
        if (mCustomerIdAndFeeTagsMap != null) {
            return mCustomerIdAndFeeTagsMap;
        }
        return mCustomerIdAndFeeTagsMap = JsonUtils.fromJson(getString("mCustomerIdAndFeeTagsMap", ""),
                new TypeToken<HashMap<String, ArrayList<KeyValueEntity>>>() {
                }.getType(), new HashMap<String, List<KeyValueEntity>>());
    }

    /**
     * Updates the cache and the stored copy together. A null or empty map removes the stored key
     * instead of writing an empty JSON object.
     */
    private void setCustomerIdAndFeeTagsMap(@Nullable Map<String, List<KeyValueEntity>> value) {
        mCustomerIdAndFeeTagsMap = value;
        if (value == null || value.isEmpty()) {
            remove("mCustomerIdAndFeeTagsMap").commit();
        } else {
            putString("mCustomerIdAndFeeTagsMap", JsonUtils.toJson(value)).commit();
        }
    }

    /**
     * Parses the stored JSON on every call. Callers can therefore edit the returned list without
     * touching storage until they pass it to setDownloadedCustomers.
     */
    @NonNull
    public List<CustomerEntity> getDownloadedCustomers() {
        return JsonUtils.fromJson(getString("downCustomers", null),
                new TypeToken<ArrayList<CustomerEntity>>() {
                }.getType()
                , new ArrayList<CustomerEntity>());
    }

    /**
     * Saving an empty list removes the key, so isHadDownloadedData then returns false.
     */
    public void setDownloadedCustomers(@Nullable List<CustomerEntity> value) {
        if (value == null || value.isEmpty()) {
            remove("downCustomers").commit();
        } else {
            putString("downCustomers", JsonUtils.toJson(value)).commit();
        }
    }

    /**
     * Builds the display order in three steps: downloaded customers, then visited customers moved
     * to the bottom, then the customer being visited moved to the top. Example: downloaded
     * [A,B,C], visit records [B,D], visiting C. B is marked 3 and moved, giving [A,C,B,D]. C is
     * then marked 1 and moved to the front, giving [C,A,B,D].
     */
    @NonNull
    public List<CustomerEntity> getDownloadedCustomersComputed(@NonNull String workTempleteId) {
        List<CustomerEntity> downloadedCustomers = getDownloadedCustomers();
        // Keyed by TID so that each visit record can find its downloaded entry.
        Map<String, CustomerEntity> downloadedCustomersMap = new HashMap<>(downloadedCustomers.size());
        if (downloadedCustomers.size() > 0) {
            // Channel code to name lookup. An entry keeps its channel name unset when its code is
            // not in the lookup.
            Map<String, String> channels = new CustomerEntity.CustomerDao(BaseApplication.getInstance()).getChannel();
            for (CustomerEntity item : downloadedCustomers) {
                downloadedCustomersMap.put(item.getTID(), item);
                if (channels.containsKey(item.getChannel())) {
                    item.setCustomerChannelName(channels.get(item.getChannel()));
                }
            }
        }
        // Visit records that match no downloaded customer are added here as they are, so they
        // still appear in the result.
        List<CustomerEntity> visitedCustomers = new ArrayList<>();//已定已拜、已拜计划外，加在最底下
        List<CustomerEntity> duplicateDownloadedCustomers = new ArrayList<>();
        for (CustomerEntity item : new CustomerEntity.CustomerDao(BaseApplication.getInstance()).getVisitedCustomerList(workTempleteId)) {//先根据拜访信息更新预拜
            CustomerEntity downloadedCustomer = downloadedCustomersMap.get(item.getTID());
            if (downloadedCustomer == null) {
                visitedCustomers.add(item);
            } else {
                downloadedCustomer.setVisitStatusCodeString(String.valueOf(3));//已拜
                visitedCustomers.add(downloadedCustomer);
                if (!duplicateDownloadedCustomers.contains(downloadedCustomer)) {
                    duplicateDownloadedCustomers.add(downloadedCustomer);
                }
            }
        }

        if (duplicateDownloadedCustomers.size() > 0) {
            // Takes visited entries out of their original positions so that each shows only once,
            // at the bottom.
            downloadedCustomers.removeAll(duplicateDownloadedCustomers);
        }
        if (visitedCustomers.size() > 0) {
            downloadedCustomers.addAll(visitedCustomers);//已拜客户加在最底部
        }
        if (downloadedCustomers.size() > 0) {//再检测该预勤当前正在拜访的客户
            // The customer being visited is read from the per-template visit state. The check runs
            // only when the merged list is not empty.
            CustomerEntity visitingCustomer = JsonUtils.fromJson(
                    new WorkStepVisitingCustomerState(workTempleteId).getCustomer()
                    , CustomerEntity.class);
            if (visitingCustomer != null) {
                CustomerEntity exist = null;
                // Matched by TID. If there is no match, the stored visiting customer itself is
                // inserted, so it appears even when it was not downloaded.
                for (CustomerEntity item : downloadedCustomers) {
                    if (item.getTID().equals(visitingCustomer.getTID())) {
                        exist = item;
                        break;
                    }
                }
                if (exist == null) {
                    exist = visitingCustomer;
                } else {
                    // Removed before the insert at index 0 so that it is not listed twice.
                    downloadedCustomers.remove(exist);
                }
                exist.setVisitStatusCodeString(String.valueOf(1));//正在拜访
                downloadedCustomers.add(0, exist);//正在拜访的客户显示在最上面
            }
        }
        return downloadedCustomers;
    }

    /**
     * A customer with no entry gets a new empty list, which is not added to the map.
     */
    @NonNull
    public List<KeyValueEntity> getFeeTagList(String customerId) {
        List<KeyValueEntity> list = getCustomerIdAndFeeTagsMap().get(customerId);
        return list == null ? new ArrayList<KeyValueEntity>() : list;
    }

    /**
     * Defaults to true when the flag has never been saved.
     */
    public boolean getIsOnlyPlan() {
        return getBoolean("IsOnlyPlan", true);
    }

    public void setIsOnlyPlan(boolean value) {
        putBoolean("IsOnlyPlan", value).commit();
    }

    public String getSelectCustomerID() {
        return getString("SelectCustomerID", "");
    }

    public void setSelectCustomerID(String value) {
        putString("SelectCustomerID", value).commit();
    }

    /**
     * Saved under the keys "BelonPersonId" and "BelonPersonName". Renaming these keys would lose
     * selections already saved.
     */
    public String getSelectPersonId() {
        return getString("BelonPersonId", "");
    }

    public void setSelectPersonId(String value) {
        putString("BelonPersonId", value).commit();
    }

    public String getSelectPersonName() {
        return getString("BelonPersonName", "");
    }

    public void setSelectPersonName(String value) {
        putString("BelonPersonName", value).commit();
    }

    /**
     * Setup counts as done once a non-blank person ID is stored.
     */
    public boolean isHadConfig() {
        return !TextUtils.isEmptyOrOnlyWhiteSpace(getSelectPersonId());
    }

    /**
     * Checks only whether the key exists. An empty download removes the key, so this returns false
     * for it.
     */
    public boolean isHadDownloadedData() {
        return mPreferences.contains("downCustomers");
    }

    /**
     * Downloads all customers for the selected person and template, or, when a single customer ID
     * is selected, hands off to the by-customer path. onSuccess receives the customers that were
     * fetched.
     */
    public void startDownloadAsync(@NonNull Context context
            , @NonNull String workTemplateId
            , @Nullable final Runnable onFailure
            , @NonNull final Runnable1<List<CustomerEntity>> onSuccess) {
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(getSelectCustomerID())) {//若已选择指定客户，则按ID下载客户信息
            startDownloadByCustomerIdAsync(context, workTemplateId, onFailure, onSuccess);
            return;
        }
        // The build flag picks which of the two search service codes is called.
        String serviceCode = BuildConfig.IS_DEV_FOR_JML
                ? "BaseData.Customer.JMLSearchSP"
                : "BaseData.Customer.CusSearchSP";
        new AsyncGetInterface<>(context, serviceCode
                , InterfaceDownCustomer.getOnAsyncGetInterfaceCompletedListener(context, onFailure
                , new Runnable2<List<CustomerEntity>, Map<String, List<KeyValueEntity>>>() {
            @Override
            public void run(List<CustomerEntity> customers, Map<String, List<KeyValueEntity>> customerIdAndFeeTagsMap) {
                // A full download replaces the stored customer list and the fee tag map. Empty
                // results clear both.
                setDownloadedCustomers(customers);
                setCustomerIdAndFeeTagsMap(customerIdAndFeeTagsMap);
                onSuccess.run(customers);
            }
        })
                , InterfaceDownCustomer.SearchResponseChild.class)
                .addRequestParams("WorkTemplateID", workTemplateId)
                .addRequestParams("PersonID", getSelectPersonId())
                .addRequestParams("IsOnlyPlan", getIsOnlyPlan())
                .execute();
    }

    /**
     * First looks for the selected customer in the merged local list. On a match it calls
     * onSuccess at once with a one-element list and sends no request.
     */
    private void startDownloadByCustomerIdAsync(@NonNull Context context
            , @NonNull String workTemplateId
            , @Nullable final Runnable onFailure
            , @NonNull final Runnable1<List<CustomerEntity>> onSuccess) {
        for (CustomerEntity customer : getDownloadedCustomersComputed(workTemplateId)) {//先尝试在已下载信息里找指定客户
            if (customer.getTID().equals(getSelectCustomerID())) {
                onSuccess.run(new ArrayList<>(Collections.singleton(customer)));
                return;
            }
        }
        String serviceCode = BuildConfig.IS_DEV_FOR_JML
                ? "BaseData.Customer.JMLSearchSPByCustomerId"
                : "BaseData.Customer.CusSearchSPByCustomerId";
        new AsyncGetInterface<>(context, serviceCode
                , InterfaceDownCustomer.getOnAsyncGetInterfaceCompletedListener(context, onFailure
                , new Runnable2<List<CustomerEntity>, Map<String, List<KeyValueEntity>>>() {
            @Override
            public void run(List<CustomerEntity> customers, Map<String, List<KeyValueEntity>> customerIdAndFeeTagsMap) {
                // Adds the fetched customers to the end of the stored list instead of replacing
                // it, so earlier download results are kept.
                List<CustomerEntity> downloadedCustomers = getDownloadedCustomers();
                downloadedCustomers.addAll(customers);
                setDownloadedCustomers(downloadedCustomers);
                if (customerIdAndFeeTagsMap != null && customerIdAndFeeTagsMap.size() > 0) {
                    // Merges the new tags into the cached map in place, replacing entries for the
                    // same customer IDs. It then passes the same map back so that the merged
                    // result is written to storage.
                    getCustomerIdAndFeeTagsMap().putAll(customerIdAndFeeTagsMap);
                    setCustomerIdAndFeeTagsMap(getCustomerIdAndFeeTagsMap());
                }
                // onSuccess receives only the newly fetched customers, not the whole stored list.
                onSuccess.run(customers);
            }
        })
                , InterfaceDownCustomer.SearchResponseChild.class)
                .addRequestParams("WorkTemplateID", workTemplateId)
                .addRequestParams("CustomerID", getSelectCustomerID())
                .execute();
    }
}
