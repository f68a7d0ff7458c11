/*
 * Keeps an in-memory set of customer IDs that the server reports as bound, filled by a batch
 * request and read through isBinded. refreshAsync checks its inputs and a server switch, then
 * passes the work to refreshAsyncNow through ThrottleHelper. refreshAsyncNow skips the request
 * when the sorted ID set matches the previous one within the refresh interval. Otherwise it sends
 * the IDs and rebuilds the cache from the reply, which maps by position. Three static fields hold
 * state across calls: the bound set, the last request time, and the last requested ID set.
 * setForceRefreshModeNextTime clears the last ID set so that the next refresh always sends a
 * request.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ThrottleHelper;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * 读取并缓存客户与权码的绑定关系
 */
public class QuanMaManager {
    private static final String TAG = "QuanMaManager";
    /**
     * Rebuilt only on a successful reply whose length matches; a failed or doubtful reply leaves
     * the previous contents untouched.
     */
    private static final Set<String> mBindedCusIdList = new HashSet<>();
    private static long mLastRefreshTime;
    /**
     * Null means the next refresh must send a request and must build its ID list just before
     * sending; a non-null value is the sorted set sent last time.
     */
    private static Set<String> mLastRequestCusIds;

    /**
     * Collects customer IDs into a TreeSet, so they come out sorted and deduplicated. For example,
     * IDs C, A, C become [A, C], and this order is the one the server's flags line up with.
     */
    private static Set<String> getStrings(List<?> workCustomerEntityList) {
        Set<String> cusIds = new TreeSet<>();
        for (Object tempEntity : workCustomerEntityList) {
            if (tempEntity instanceof WorkCustomerEntity) {
                cusIds.add(((WorkCustomerEntity) tempEntity).getCustomerID());
            } else if (tempEntity instanceof CustomerEntity) {
                cusIds.add(((CustomerEntity) tempEntity).getTID());
            } else {
                // Any element that is neither a WorkCustomerEntity nor a CustomerEntity aborts the
                // whole conversion.
                throw new RuntimeException("不支持的类型");
            }
        }
        return cusIds;
    }

    public static boolean isBinded(String cusID) {
        // Answers only from the cache, so it returns false until a refresh has succeeded.
        return mBindedCusIdList.contains(TextUtils.valueOfNoNull(cusID));
    }

    public static void refreshAsync(AvoidOnActivityResultStarter avoidOnResultStarter, @Nullable List<?> customerList, @Nullable Runnable callback) {
        if (avoidOnResultStarter == null || avoidOnResultStarter.getContext() == null || customerList == null || customerList.isEmpty()) {
            return;
        }
        if (!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableRefreshQuanMaBindInfo", BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS)) {
            return;
        }
        // The actual work runs through ThrottleHelper under a fixed key with 2000 ms, so every
        // caller of refreshAsync shares the same throttle.
        ThrottleHelper.invoke("QuanMaManager", "refreshAsync", 2000, () -> refreshAsyncNow(avoidOnResultStarter, customerList, callback));
    }

    private static void refreshAsyncNow(AvoidOnActivityResultStarter avoidOnResultStarter, List<?> customerList, Runnable callback) {
        try {
            Set<String> customerIDs = null;
            if (mLastRequestCusIds != null) {
                // Elapsed time uses elapsedRealtime, so changes to the wall clock do not affect
                // the interval.
                long lastRequestMillis = SystemClock.elapsedRealtime() - mLastRefreshTime;
                int maxInterval = CM01_LesseeCM.getIntOnlyFromMainServer("QuanMaBatchCheckRefreshInterval", 5 * 60 * 1000); //默认5分钟
                // With the default of 5 × 60 × 1000 = 300000 ms, a refresh 301000 ms after the
                // last one clears the remembered set and forces a request.
                if (lastRequestMillis > maxInterval) {
                    mLastRequestCusIds = null; //超过刷新间隔则清空列表，重新获取
                } else {
                    //判断客户列表是否一致，如果一致，则直接跳出
                    customerIDs = getStrings(customerList);
                    // The sorted arrays are compared element by element. If the list was [C, A]
                    // last time and is [A, C] now, both become [A, C] and no request is sent.
                    if (Arrays.deepEquals(customerIDs.toArray(), mLastRequestCusIds.toArray())) {
                        return; //和上次一致的话就不查了
                    } else {
                        mLastRequestCusIds = customerIDs;
                    }
                }
            }
            // The timestamp is taken before sending, so the interval counts from the request and
            // not from the reply.
            mLastRefreshTime = SystemClock.elapsedRealtime();
            LogEx.i(TAG, "需要获取绑定关系的数量=", customerList.size());
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                    .setActionName("JML.CusApp.QuanMaBatchCheck")
                    .addRequestParams("CusIDs", customerIDs)
                    .setOnBeforeRequestOnlineListener((httpRequest, requestData) -> {
                        if (mLastRequestCusIds == null) { //首次、超时或强制刷新时，在实际发起请求前补充客户ID列表
                            // Assigning inside the call records the sent set in
                            // mLastRequestCusIds. This makes the next refresh within the interval
                            // able to detect an unchanged list.
                            httpRequest.addRequestParams("CusIDs", mLastRequestCusIds = getStrings(customerList));
                        }
                    })
                    .setOnSuccess((result) -> {
                        // Results match the sent sorted ID set by position. Any doubtful reply
                        // returns before the cache is touched, so the old state stays.
                        List<String> sentCusIds = new ArrayList<>(getStrings(customerList));
                        // An empty or missing flag list only warns the user with a toast; the
                        // cache keeps its previous contents and the callback is not run.
                        if (result.Data == null || result.Data.getIsBindList().isEmpty()) {
                            LogEx.w(TAG,"获取到的列表居然为空!", "期待返回数量=", customerList.size());
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1407));
                            return;
                        }
                        // This compares with the deduplicated set that was sent, because each flag
                        // belongs to one sent ID.
                        if (result.Data.getIsBindList().size() != sentCusIds.size()) {
                            LogEx.w(TAG,"获取到的列表数量不一致!", "返回数量=", result.Data.getIsBindList().size(), "期待数量=", sentCusIds.size());
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1484));
                            return;
                        }
                        mBindedCusIdList.clear();
                        List<Integer> boolList = result.Data.getIsBindList();
                        for (int i = 0, size = boolList.size(); i < size; i++) {
                            Integer bool = boolList.get(i);
                            // Only a non-null flag that converts to 1 marks a customer as bound.
                            // With sent IDs [A, B, C] and flags [1, 0, 1], the cache becomes {A,
                            // C}.
                            if (bool!=null && Utils.obj2int(bool) == 1) {
                                mBindedCusIdList.add(sentCusIds.get(i));
                            }
                        }
                        LogEx.i(TAG, "获取到的列表数量=", result.Data.getIsBindList().size(), "有绑定的数量=", mBindedCusIdList.size());
                        // The callback runs only after the cache has been replaced, so callers
                        // reading isBinded in it see the new state.
                        if (callback != null) {
                            callback.run();
                        }
                    })
                    .setOnError((error) -> {
                        LogEx.w(TAG,"onRequestError", error);
                        String errorMessage = error.getMessage();
                        // Request errors show a message box, keep the old cache and skip the
                        // callback.
                        MessageUtils.showOkMessageBox(avoidOnResultStarter.getContext(), TextUtils.getString(R.string.h1090), errorMessage);
                    })
                    .requestAsync(ApiResponse.class);
        } catch (Exception ex) {
            LogEx.e(TAG, ex);
        }
    }

    public static class ApiResponseData{
        @NonNull
        public List<Integer> getIsBindList() {
            // A missing IsBind array is replaced with an empty list, so callers never receive
            // null.
            if(IsBind == null) {
                IsBind = new ArrayList<Integer>();
            }
            return IsBind;
        }
        public List<Integer> IsBind;
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {}

    /**
     * 安排下一次强制刷新绑定状态
     */
    public static void setForceRefreshModeNextTime() {
        // With the remembered set cleared, the next refreshAsyncNow skips the interval and
        // equality checks and always sends a request.
        mLastRequestCusIds = null;
    }
}
