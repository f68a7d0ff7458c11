/*
 * Tracks, for each fee agreement ID, whether the server reports that the fee can be renewed, and
 * opens the renewal web page. Both request methods call the JML.FeeAgreement.RenewVerify action
 * and turn the response's Results list into a FeeID-to-boolean map. The bulk request replaces the
 * shared static map, while the single request merges into it. isCanRenew reads that map and
 * answers false until a response has arrived, and for any ID the map lacks. startNewFee raises a
 * static refresh flag that callers read with isNeedRefresh and reset with setNeedRefresh.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;

public class OneKeyNewFeeManager {
    private static final String TAG = "费用一键续签";
    /**
     * Returns false when no response is stored yet, when the ID is absent, or when its value is
     * null; Boolean.TRUE.equals covers the null case.
     */
    public static boolean isCanRenew(String feeAgreementId) {
        if (sFeeIdAndRenewStatusMap == null || !sFeeIdAndRenewStatusMap.containsKey(feeAgreementId)) {
            return false;
        }
        return Boolean.TRUE.equals(sFeeIdAndRenewStatusMap.get(feeAgreementId));
    }

    public static boolean isEnable() {
        // The second argument is true when any of the three build flags is set, and the leading
        // false has no effect on the OR.
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableOneKeyNewFee", false
                ||BuildConfig.IS_DEV_FOR_JMLMP_JXS
                ||BuildConfig.IS_DEV_FOR_JMLMP
                ||BuildConfig.IS_DEV_FOR_JML

        );
    }

    public static boolean isNeedRefresh() {
        return isNeedRefresh;
    }

    public static void setNeedRefresh(boolean needRefresh) {
        OneKeyNewFeeManager.isNeedRefresh = needRefresh;
    }

    /**
     * startNewFee sets this flag, and callers read and reset it through the two accessors above.
     */
    private static boolean isNeedRefresh;
    /**
     * Stays null until the first successful response, after which it holds the latest statuses
     * keyed by fee agreement ID.
     */
    private static Map<String,Boolean> sFeeIdAndRenewStatusMap;
    public static void requestSingleFeeStatusOnlineAsync(final BaseActivity activity, String agreeId, final Runnable onSuccessRunnable) {
        // The request shows a progress dialog tied to the activity and sends the single ID as a
        // one-element collection under FeeIDs.
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("JML.FeeAgreement.RenewVerify")
                .addRequestParams("FeeIDs", Collections.singleton(agreeId))
                .setOnError(error -> {
                    // On error the code only shows a toast and writes a log, leaving the map and
                    // the callback untouched.
                    ToastEx.makeTextAndShowLong(error.getMessage());
                    LogEx.w(TAG,"获取数据时出错=",error.getMessage());
                })
                .setOnSuccess(response -> {
                    // A null Data makes the handler return early, so onSuccessRunnable does not
                    // run.
                    if(response.Data == null){
                        LogEx.w(TAG,"返回的数据Data不符合预期 response.Data == null");
                        return;
                    }
                    LogEx.d(TAG,"返回数量=",response.Data.getFeeIdAndRenewStatusMap().size(), JsonUtils.toJson(response.Data.getFeeIdAndRenewStatusMap()));
                    // The first response's map becomes the shared map itself. Later responses are
                    // merged in, which keeps statuses for other IDs from an earlier bulk request.
                    if(sFeeIdAndRenewStatusMap == null){
                        sFeeIdAndRenewStatusMap = response.Data.getFeeIdAndRenewStatusMap();
                    }else {
                        sFeeIdAndRenewStatusMap.putAll(response.Data.getFeeIdAndRenewStatusMap());
                    }
                    if(onSuccessRunnable != null){
                        onSuccessRunnable.run();
                    }
                })
                .requestAsyncWithDialog(activity, ApiResponse.class, TextUtils.getString(R.string.d1024));
    }

    public static void requestStatusOnlineAsync(List<String> agreeIdList, final Runnable onSuccessRunnable) {
        // A null or empty list sends no request, and onSuccessRunnable is not called.
        if(agreeIdList == null || agreeIdList.isEmpty()){
            return;
        }
        // Uses the same action as the single request but shows no progress dialog, so no activity
        // is needed.
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("JML.FeeAgreement.RenewVerify")
                .addRequestParams("FeeIDs", agreeIdList)
                .setOnError(error -> {
                    ToastEx.makeTextAndShowLong(error.getMessage());
                    LogEx.w(TAG,"获取数据时出错=",error.getMessage());
                })
                .setOnSuccess(response -> {
                    if(response.Data == null){
                        LogEx.w(TAG,"返回的数据Data不符合预期 response.Data == null");
                        return;
                    }
                    LogEx.d(TAG,"返回数量=",response.Data.getFeeIdAndRenewStatusMap().size());
                    // Replaces the whole map, so statuses for IDs not in this list are dropped,
                    // unlike the merge in the single request.
                    sFeeIdAndRenewStatusMap = response.Data.getFeeIdAndRenewStatusMap();
                    if(onSuccessRunnable != null){
                        onSuccessRunnable.run();
                    }
                })
                .requestAsync(ApiResponse.class);
    }

    public static void startNewFee(Context context, String feeId) {
        // The flag is set before launching, so it is already true when control returns to the
        // calling screen.
        setNeedRefresh(true);
        // The fee ID reaches the page as a FeeId parameter appended to the URL that
        // getWebServiceUrl returns, and WebActivity receives the result under the "url" extra.
        final String url = ServerConfig.getWebServiceUrl(context, "/H5/Module/OneKeyNewFee/OneKeyNewFee.dist/#/") + "&FeeId="+feeId;
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url",url);
        context.startActivity(intent);
    }


     /**
      * Typed response whose Data field carries the Results list read by the success handlers.
      */
     public static class ApiResponse extends AsyncBaseEntity<ShippingAddress> {
     }
    public static class Result {
        public String FeeID;
        public boolean IsCanRenewFee;
    }
    public static class ShippingAddress {
        List<Result> Results;
        /**
         * Marked transient because the map is derived from Results rather than read from the
         * response.
         */
        private transient Map<String,Boolean> mFeeIdAndRenewStatusMap;
        @NonNull
        public Map<String,Boolean> getFeeIdAndRenewStatusMap(){
            // Builds the map on the first call and caches it, so every later call returns the same
            // object, which the manager may store and mutate. A duplicate FeeID keeps its last
            // entry, and a null or empty Results gives an empty map.
            if(mFeeIdAndRenewStatusMap == null) {
                mFeeIdAndRenewStatusMap = new HashMap<>();
                if(Results != null && Results.size()>0) {
                    for (Result result : Results) {
                        mFeeIdAndRenewStatusMap.put(result.FeeID, result.IsCanRenewFee);
                    }
                }
            }
            return mFeeIdAndRenewStatusMap;
        }
        
    }
}
