/*
 * Builds the list of dealers a customer form can pick and caches it in static fields, merging the
 * saved nearby dealers with dealers found by administrative region. The first
 * getDownloadedDealerList call computes the list. Later calls return that same list and ignore
 * their arguments until refreshDownloadedDealerList or onDestroy clears the cache.
 */
package net.fentalio.vsfa.v102v.customer;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.v102v.customer.cpr.CustomerAddOrEditMode;

public class DownloadedDealerInfoManager {

    private static List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> mNearbyDealerList;//从本地获取的经销商列表

    private static List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> mDownloadedDealerList;//最终合并的经销商列表

    /**
     * @param addOrEditMode:新增模式还是编辑模式
     * @param couldSelectDealerTypeList：当前用户允许领取的经销商类型
     */
    @NonNull
    public static List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> getDownloadedDealerList(CustomerAddOrEditMode addOrEditMode, @NonNull List<String> couldSelectDealerTypeList) {
        if (mDownloadedDealerList != null) {
            return mDownloadedDealerList;
        }

        // Only add mode seeds the list with nearby dealers (code 01); in edit mode the list is
        // still null at this point.
        if (addOrEditMode == CustomerAddOrEditMode.AddMode) {//新增模式
            if (couldSelectDealerTypeList.contains("01")) {//允许领取附近经销商
                mNearbyDealerList = (new DownloadedNearbyDealerInfoState()).getDownloadedNearbyDealerInfoList();//读取已保存的附近经销商列表
            } else {
                mNearbyDealerList = null;
            }
            // Copies the nearby list, so later removals do not change mNearbyDealerList.
            mDownloadedDealerList = mNearbyDealerList == null ? new ArrayList<>() : new ArrayList<>(mNearbyDealerList);
        }

        if (couldSelectDealerTypeList.contains("02")) {//配置了行政区域查询经销商
            List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> downloadedDealerInfoList = WebApi4GetDealersByStateRegion.getDealerList();//按行政区域获取的经销商列表
            if (downloadedDealerInfoList != null && downloadedDealerInfoList.size() > 0) {
                // Region dealers come first, and any nearby dealer already among them is removed,
                // matched by DealerID. Example: nearby A,B and region B,C give B,C,A.
                if (mDownloadedDealerList != null) {
                    mDownloadedDealerList.removeAll(downloadedDealerInfoList);//去除附近可领经销商中已经存在于 按行政区查找的经销商中,
                    downloadedDealerInfoList.addAll(mDownloadedDealerList);//按行政区查找的经销商排在前面
                }
                // The region list object itself becomes the cache.
                mDownloadedDealerList = downloadedDealerInfoList;
            }
        }
        // Guarantees a non-null result, for example in edit mode with no region dealers.
        if (mDownloadedDealerList == null) {
            mDownloadedDealerList = new ArrayList<>();
        }

        return mDownloadedDealerList;
    }

    /**
     * Clears both caches.
     */
    public static void onDestroy() {
        refreshDownloadedDealerList();
        if (mNearbyDealerList != null && mNearbyDealerList.size() > 0) {
            mNearbyDealerList.clear();
        }
        mNearbyDealerList = null;
    }

    public static void refreshDownloadedDealerList() {
        if (mDownloadedDealerList != null) {
            mDownloadedDealerList.clear();
        }
        mDownloadedDealerList = null;
    }
}
