/*
 * Fetches from the server the list of product IDs the user may select, behind a lazily cached
 * feature flag. isEnable reads the flag once and keeps it in a static field.
 * refreshOnlineWithDialog shows a progress dialog while it requests, caches the IDs only after a
 * successful response, keyed on the Context's hash code, and passes them to the callback. A later
 * call with the same Context gets the cached list without a new request.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class WebApi4CouldSelectProduct {
    @SuppressWarnings("PointlessBooleanExpression")
    public static boolean isEnable() {
        // Computed only on the first call, so later changes to the server setting or login state
        // are not seen while the process lives; the fallback default is true in the JXS dev build
        // or when the last login has dual-server mode enabled.
        if(isEnable == null) {
            isEnable = CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer(
                    "EnableWebApi4CouldSelectProduct",
                    BuildConfig.IS_DEV_FOR_JMLMP_JXS ||
                            (VSfaConfig.getLastLoginEntity() != null && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()));
        }
        return isEnable;
    }
    private static Boolean isEnable;

    private static final String TAG = "获取可选择的产品ID范围";
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }
    public static class ApiResponseData {
        public List<String> ProductIDs;

        /**
         * Swaps a missing list for an empty one, so callers never get null even when the response
         * has no ProductIDs.
         */
        public @NonNull List<String> getProductIDs() {
            if(ProductIDs == null){
                ProductIDs = new ArrayList<>();
            }
            return ProductIDs;
        }
    }

    private static int mLastContextHashCode;
    private static List<String> mLastContextCachedProductIDs;
    public static void refreshOnlineWithDialog(final Context context, final Runnable1<List<String>> runnable){
        if(context.hashCode() == mLastContextHashCode){
            LogEx.i(TAG, "命中缓存", mLastContextCachedProductIDs!=null?mLastContextCachedProductIDs.size():null);
            runnable.run(mLastContextCachedProductIDs);
            return;
        }

        // The cache is cleared before the request, so a failed fetch leaves nothing cached and the
        // next call retries for any Context.
        mLastContextCachedProductIDs = null;
        mLastContextHashCode = 0;

        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("Order.Product.ReserveProduct")
                .setOnError(e -> {
                    LogEx.w(TAG, "获取出现错误了", "当做没有任何产品可以选择的情况", e.getMessage());
                    // The callback runs before the message box; an empty list means no product can
                    // be selected.
                    runnable.run(new ArrayList<>());
                    MessageUtils.showOkMessageBox(context,"",e.getMessage());
                })
                .setOnSuccess(response -> {
                    List<String> productIDs = response.Data.getProductIDs();
                    LogEx.d(TAG, "获取成功", productIDs.size());
                    mLastContextHashCode = context.hashCode();
                    mLastContextCachedProductIDs = productIDs;//仅在获取成功才缓存
                    runnable.run(productIDs);
                })
                .requestAsyncWithDialog(context, ApiResponse.class, TextUtils.getString(R.string.d1022));

    }
}
