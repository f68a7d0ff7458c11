/*
 * Loads dealers for a state region through the "GetByStateRegion" action with category key "01".
 * It keeps the latest list in a static cache that getDealerList exposes. refreshOnlineSync blocks
 * and returns the list. refreshOnlineWithDialog runs with a progress dialog, fills the cache,
 * shows a count toast and runs the optional finished callback. Both fields are static, so every
 * caller shares one cache and one callback until clearCache or onDestroy resets them.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class WebApi4GetDealersByStateRegion {
    /**
     * Null means nothing has been loaded or the cache was cleared.
     */
    private static List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> mDealerList;
    private static Runnable mRefreshOnlineFinishedCallback;

    public static void clearCache() {
        // The list is emptied before being dropped. Because it is the response's own list, any
        // caller still holding it from getDealerList sees it empty.
        if (mDealerList != null && mDealerList.size() > 0)
            mDealerList.clear();
        mDealerList = null;
    }

    @Nullable
    public static List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> getDealerList() {
        return mDealerList;
    }

    public static void onDestroy() {
        clearCache();
        mRefreshOnlineFinishedCallback = null;
    }

    @Nullable
    public static List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> refreshOnlineSync(String StateRegionID) throws Exception {
        ApiResponse response = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("BaseData.Customer.GetByStateRegion")
                .addRequestParams("CustormerCategoryKey", "01")
                .addRequestParams("StateRegionID", StateRegionID)
                .request(ApiResponse.class);
        clearCache();
        if (response != null && response.Data != null) {
            mDealerList = response.Data.getDealers();
        }
        return mDealerList;
    }

    public static void refreshOnlineWithDialog(Context context, String StateRegionID) {
        // The cache is cleared before the request starts, so getDealerList returns null while the
        // request runs, and stays null on error or missing Data.
        clearCache();
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("BaseData.Customer.GetByStateRegion")
                .addRequestParams("CustormerCategoryKey", "01")
                .addRequestParams("StateRegionID", StateRegionID)
                .setOnError(error->{
                    MessageUtils.showOkMessageBox(context, "",error.getMessage());
                    if(mRefreshOnlineFinishedCallback != null){
                        mRefreshOnlineFinishedCallback.run();
                    }
                })
                .setOnSuccess(response -> {
                    // A reply without Data returns early: no cache update, no toast and no
                    // finished callback.
                    if (response.Data == null) {
                        return;
                    }
                    mDealerList = response.Data.getDealers();
                    // The p1476 string is formatted with the dealer count, e.g. 12 for twelve
                    // dealers.
                    ToastEx.show(String.format(TextUtils.getString(R.string.p1476), response.Data.getDealers().size()));
                    if(mRefreshOnlineFinishedCallback != null){
                        mRefreshOnlineFinishedCallback.run();
                    }
                })
                .requestAsyncWithDialog(context, ApiResponse.class, TextUtils.getString(R.string.d1006));
    }

    /**
     * The Runnable is kept statically until onDestroy or the next call, along with anything it
     * captures.
     */
    public static void setRefreshOnlineFinishedCallback(Runnable refreshOnlineFinishedCallback) {
        WebApi4GetDealersByStateRegion.mRefreshOnlineFinishedCallback = refreshOnlineFinishedCallback;
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData>{
    }

    public static class ApiResponseData{
        public List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> Dealers;
        public List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> getDealers() {
            if(Dealers == null){
                Dealers = new ArrayList<>();
            }
            return Dealers;
        }
    }

}
