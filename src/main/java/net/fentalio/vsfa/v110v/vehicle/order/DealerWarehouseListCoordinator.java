/*
 * Fetches the sellable warehouse list for one dealer and keeps it, together with a failure flag,
 * for the UI to query. requestDealerWarehouseList checks the stock mode and the host switch, then
 * claims the in-flight guard. Only then does it start a cache-first, then online request shown
 * with a dialog. Each callback releases the guard and drops itself if the host says the dealer is
 * no longer current. Otherwise it rebuilds the list or sets the failure flag, then calls the host
 * hooks. The list and flag together encode three states: null and not failed means not yet loaded,
 * an empty list means loaded but empty, and null with the flag set means failed.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v104v.work.sell.WebApi4GetDealerWarehouseList;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;

/**
 * 经销商维度可售仓库列表拉取协调器（拉取/缓存/失败态）。
 *
 * <p>网络内容（经销商可售仓库列表）放在此处；拉取走「先缓存后在线、带 Dialog」路径。
 * mHost 提供开关、customerID、Dialog Context、回调存活判定、默认选仓等副作用端口：
 * <ul>
 *   <li>开关未开或模式为忽略库存/单独成品仓库:{@link #requestDealerWarehouseList} 直接返回</li>
 *   <li>同经销商飞行中守卫:超时自释放;成功/失败回调 {@code releaseIfCurrent(dealerID)} 释放</li>
 *   <li>回调存活门控:经销商已切走时过期回调静默丢弃,不改动列表/失败态</li>
 *   <li>拉取结果为空时由 host 决定是否为锁定场景</li>
 * </ul></p>
 */
public class DealerWarehouseListCoordinator {
       public static final String TAG = "DealerWarehouseListCoordinator";


    /**
     * 行为端口:开关/Dialog 可用性/锁定标记/默认选仓等副作用由 mHost 提供。
     */
    public final DealerWarehouseListHost mHost;
    /** 经销商可售仓库列表缓存(key=WarehouseID,value=WarehouseName);未拉到为 null。 */
    public List<KeyValueEntity> mDealerWarehouseList;
    /** 经销商仓库列表拉取失败标记;拉取成功时复位为 false。 */
    public boolean mIsLoadFailed;

    /**
     * 构造协调器
     * @param host 行为端口(开关/Dialog/回调存活判定/选仓副作用由 host 提供)
     */
    public DealerWarehouseListCoordinator(DealerWarehouseListHost host) {
        this.mHost = host;
    }

    /**
     * @return 经销商仓库列表(已去重);未拉到为 null
     */
    public List<KeyValueEntity> getWarehouseList() {
        return mDealerWarehouseList;
    }

    /**
     * @return true=有经销商仓库缓存;false=无
     */
    public boolean hasWarehouseList() {
        // Returns false both for null and for an empty list, so a false result cannot tell "not
        // loaded" from "loaded empty"; use isLoadedEmpty or isNotYetLoaded for that.
        return mDealerWarehouseList != null && !mDealerWarehouseList.isEmpty();
    }

    /**
     * 纯函数判定:经销商可售仓库列表已拉到但结果为空 == 该经销商未配置可售仓库。
     */
    public static boolean isLoadedEmptyOf(List<?> warehouseList) {
        // Only an empty non-null list counts, so a null list (not fetched, or failed) returns
        // false.
        return warehouseList != null && warehouseList.isEmpty();
    }

    /**
     * 选项面板可展示判定:已拉取且经销商可售仓库列表非空（避免空面板）。
     */
    public static boolean canShowDealerWarehouseListOf(List<?> warehouseList) {
        return warehouseList != null && !warehouseList.isEmpty();
    }

    /**
     * 经销商可售仓库列表已拉到但为空。
     */
    public boolean isLoadedEmpty() {
        return isLoadedEmptyOf(mDealerWarehouseList);
    }

    /**
     * 判定经销商仓库列表是否"尚未拉取"（UI 可据此区分于"列表为空"）。
     * <p>true = 列表缓存为 null 且此前未拉取失败。拉取成功但无可售仓库见 {@link #isLoadedEmpty},
     * 拉取失败见 {@link #isLoadFailed}。</p>
     */
    public boolean isNotYetLoaded() {
        // Failure also leaves the list null, so the flag is what separates "not fetched" from
        // "failed"; after onFailure this returns false.
        return isNotYetLoadedOf(mDealerWarehouseList, mIsLoadFailed);
    }

    /**
     * 纯函数判定:经销商仓库列表缓存为 null 且未拉取失败 == 尚未拉取。
     */
    public static boolean isNotYetLoadedOf(List<?> warehouseList, boolean isLoadFailed) {
        return warehouseList == null && !isLoadFailed;
    }

    /**
     * 选项面板可展示判定:已拉取且经销商可售仓库列表非空（避免空面板）。
     */
    public boolean canShowDealerWarehouseList() {
        return canShowDealerWarehouseListOf(mDealerWarehouseList);
    }

    /**
     * 经销商仓库列表是否拉取失败（显式失败态,与"尚未拉取" {@link #isNotYetLoaded} 互斥）。
     */
    public boolean isLoadFailed() {
        return mIsLoadFailed;
    }

    /**
     * 清空经销商仓库列表缓存及失败态。
     */
    public void clear() {
        // Goes back to the not-yet-loaded state; the guard is untouched, so a request still in
        // flight can refill the list if the host still reports its dealer as alive.
        mDealerWarehouseList = null;
        mIsLoadFailed = false;
    }

    /**
     * 拉取当前经销商所绑定的可售仓库列表。
     *
     * <p>仅在非忽略库存、非单独成品仓库模式且 host 开启时拉取；结果缓存在内部{@link #mDealerWarehouseList}。</p>
     *
     * <p><b>同经销商飞行中守卫</b>（@see InFlightDealerGuard）只拦「同一
     * 经销商」重复在飞拉取，切换经销商不被拦。</p>
     *
     * @param dealerID 当前选择的经销商ID
     */
    public void requestDealerWarehouseList(final String dealerID) {
        // Modes 0 and 1 return before the guard is touched, so no flight is recorded; MODE_DEALER
        // and MODE_LEGACY go on.
        if (OrderStockMode.resolve() == OrderStockMode.MODE_IGNORE
                || OrderStockMode.resolve() == OrderStockMode.MODE_OWN) {// 忽略库存(0)或单独成品仓库(1)模式,经销商可售仓库列表无用
            return;
        }
        if (!mHost.isDealerWarehouseListEnabled()) return;

        // 同经销商飞行中守卫
        final boolean wasReleaseFlow = dealerID.equals(guard().current());
        // Returns false when the same dealer has been in flight for under FLIGHT_TIMEOUT_MS; a
        // different dealer takes over the slot.
        if (!guard().tryAcquire(dealerID)) {
            LogEx.i(TAG, "requestDealerWarehouseList", "守卫拦截:同经销商列表拉取已在飞行中", "dealerID=", dealerID);
            return;
        }
        LogEx.i(TAG, "requestDealerWarehouseList", "发起拉取经销商仓库列表", "dealerID=", dealerID, "customerID=", mHost.getCustomerId(), "timeoutRelease=", wasReleaseFlow);
        WebApi4GetDealerWarehouseList.requestCacheFirstThenOnlineWithDialog(mHost.getDialogContext(), mHost.isSlaveDomain(), mHost.getCustomerId(), dealerID, new WebApi4GetDealerWarehouseList.OnDealerWarehouseListResult() {
            @Override
            public void onSuccess(List<WebApi4GetDealerWarehouseList.DealerWarehouseItem> resultArray) {
                // Released before the liveness check, so a dropped callback still frees the slot;
                // releaseIfCurrent leaves a newer flight for another dealer in place.
                guard().releaseIfCurrent(dealerID);
                // A stale callback returns here without touching the list or the failure flag.
                if (!mHost.isCallbackAlive(dealerID)) return;
                mIsLoadFailed = false;
                // A new list replaces the old one; it is not merged into it.
                mDealerWarehouseList = new ArrayList<KeyValueEntity>();
                Set<String> warehouseIDSet = new HashSet<String>();
                for (WebApi4GetDealerWarehouseList.DealerWarehouseItem item : resultArray) {
                    // Null items and items with a blank WarehouseID are skipped, so a response
                    // made only of such items ends as an empty list.
                    if (item == null || !TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.WarehouseID))
                        continue;
                    // Example: items (W1,"A"), (W1,"B"), (W2," ") give [W1→A, W2→W2]. The first
                    // name seen wins, and a blank name falls back to the ID.
                    if (warehouseIDSet.add(item.WarehouseID))// 同一仓库按WarehouseID去重，保留首条名称
                        mDealerWarehouseList.add(new KeyValueEntity(item.WarehouseID
                                , TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.WarehouseName)
                                ? item.WarehouseName : item.WarehouseID));
                }
                // The list is non-null here, so an empty result leaves isLoadedEmpty true; the
                // host hook is called only in the locked scene.
                if (!hasWarehouseList()) {
                    LogEx.i(TAG, "onSuccess", "经销商仓库列表为空(未配置可售仓库)", "dealerID=", dealerID, "count=", 0, "lockedScene=", mHost.isDealerWarehouseLockedScene());
                    // 结果为空==该经销商未配置可售仓库;锁定场景交给 host 处理,未锁定场景不做处理。
                    if (mHost.isDealerWarehouseLockedScene()) {
                        mHost.onDealerWarehouseListEmpty(dealerID);
                    }
                } else {
                    LogEx.i(TAG, "onSuccess", "经销商仓库列表拉取成功", "dealerID=", dealerID, "count=", mDealerWarehouseList.size());
                    // 由 host 决定是否默认选中列表首个仓库。
                    if (mHost.shouldAutoSelectDealerDefaultWarehouse(hasWarehouseList())) {
                        // The first entry keeps the response order, because deduplication only
                        // drops later duplicates.
                        KeyValueEntity firstWarehouse = mDealerWarehouseList.get(0);
                        LogEx.i(TAG, "autoSelectDealerDefaultWarehouse", "默认选中经销商仓库首个", "warehouseID=", firstWarehouse.getKey(), "warehouseName=", firstWarehouse.getValue());
                        mHost.selectFirstWarehouseAndConsume(firstWarehouse);
                    }
                }
            }

            @Override
            public void onFailure() {
                guard().releaseIfCurrent(dealerID);
                if (!mHost.isCallbackAlive(dealerID)) return;
                LogEx.i(TAG, "onFailure", "经销商仓库列表拉取失败", "dealerID=", dealerID, "selectedWarehouseID=", mHost.getSelectedWarehouseId());
                // Together these set the failed state, so isNotYetLoaded and isLoadedEmpty both
                // become false.
                mDealerWarehouseList = null;
                mIsLoadFailed = true;// 显式拉取失败标记
                // 仅在尚未选定仓库时清空经销商库存显示;已选仓库下的刷新失败不清,避免覆盖仍有效的缓存。
                if (mHost.getSelectedWarehouseId() == null) {
                    clearDealerStockContainer();
                }
                // The host is notified after the state is updated, so it already sees
                // isLoadFailed() as true.
                mHost.onDealerWarehouseListFetchFailed(dealerID);
            }
        });
    }

    /** 清空经销商库存的显示内容。 */
    public final void clearDealerStockContainer() {
        // Clears the display through the stock singleton for the same domain that the request
        // used.
        InterfaceGetMainWarehouseStock.getInstance(mHost.isSlaveDomain()).clearDealerStockPresentation();
    }

    /**
     * 同经销商飞行中守卫实例(由 {@link #mHost} 提供)。
     */
    public final InFlightDealerGuard guard() {
        // The guard is read from the host on every call, so the in-flight state lives with the
        // host and is not reset by clear().
        return mHost.getWarehouseListGuard();
    }
}
