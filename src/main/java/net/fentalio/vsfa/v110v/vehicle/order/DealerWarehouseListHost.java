package net.fentalio.vsfa.v110v.vehicle.order;

import android.content.Context;

import net.fentalio.framework.db.KeyValueEntity;

/**
 * 经销商维度可售仓库列表拉取的行为端口。
 *
 * <p>{@link DealerWarehouseListCoordinator} 只持有可售仓库列表缓存 / 失败态,
 * 其余（开关/默认选仓/回调存活判定/空列表与失败处理）由 host 提供。</p>
 */
public interface DealerWarehouseListHost {
    /** @return 是否开启经销商仓库列表拉取 - 不开启协调器静默跳过。 */
    boolean isDealerWarehouseListEnabled();

    /** @return 拉取 Dialog 使用的 Context。 */
    Context getDialogContext();

    /** @return 当前 customerID。 */
    String getCustomerId();

    /** @return 是否 Slave 域,透传给 WebApi。 */
    boolean isSlaveDomain();

    /**
     * @return 同经销商飞行中守卫(由 host 持有)。
     */
    InFlightDealerGuard getWarehouseListGuard();

    /**
     * @return 该经销商的回调是否仍有效;返回 false 时协调器静默丢弃回调。
     */
    boolean isCallbackAlive(String dealerID);

    /** @return 当前已选仓库ID。 */
    String getSelectedWarehouseId();

    /**
     * 锁定场景下经销商仓库列表拉取成功但为空(未配置可售仓库)时回调。
     * @param dealerID 本次拉取的经销商ID
     */
    void onDealerWarehouseListEmpty(String dealerID);

    /**
     * 可售仓库列表拉取成功且非空时,判断是否自动选中首个仓库。
     * @param hasWarehouseList 本次列表是否非空
     * @return 是否自动选中首个仓库
     */
    boolean shouldAutoSelectDealerDefaultWarehouse(boolean hasWarehouseList);

    /**
     * 自动选中首个仓库。
     * @param firstWarehouse 可售仓库列表首个
     */
    void selectFirstWarehouseAndConsume(KeyValueEntity firstWarehouse);

    /**
     * 拉取失败时回调(守卫已释放、回调仍有效)。
     * @param dealerID 失败的经销商ID
     */
    void onDealerWarehouseListFetchFailed(String dealerID);

    /** @return 是否锁定场景（决定列表为空时是否回调 {@link #onDealerWarehouseListEmpty}）。 */
    boolean isDealerWarehouseLockedScene();
}
