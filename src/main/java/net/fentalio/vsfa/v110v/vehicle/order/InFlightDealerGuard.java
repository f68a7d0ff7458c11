/*
 * Records at most one dealer whose fetch is in flight, plus when it started. A repeat for the same
 * dealer is blocked until the flight times out or is released. A request for another dealer
 * overwrites the record. now() is overridable, so a subclass can control the clock.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

/**
 * 同经销商飞行中守卫
 *
 * <p>只拦「同一经销商」重复在飞拉取，切换经销商不被拦。</p>
 *
 * <p>飞行超过 {@link #FLIGHT_TIMEOUT_MS} 视作过期,可重新占有,避免回调丢失后永远被拦;
 * 成功/失败回调以 {@code releaseIfCurrent(dealerID)} 释放。</p>
 */
public class InFlightDealerGuard {
    /** 飞行中超时自释放阈值(1 分钟)。 */
    public static final long FLIGHT_TIMEOUT_MS = 60000L;

    public String mCurrentDealerId;// 当前正在为哪个经销商在飞行拉取;null=空闲
    public long mAcquiredAtMillis;// 本次飞行开始时刻;空闲=0

    /**
     * 尝试占有该经销商的在飞名额。
     * @return true=可发起(名额已占);false=同一经销商已在飞行且未超时,拦截重复。
     */
    public boolean tryAcquire(String dealerID) {
        // A null ID is allowed through but is not recorded, so the guard state stays unchanged.
        if (dealerID == null) return true;
        // 同一经销商：已在飞且未超时才拦;已超时直接覆盖重拉
        if (dealerID.equals(mCurrentDealerId) && !isTimedOut())
            return false;
        mCurrentDealerId = dealerID;
        mAcquiredAtMillis = now();
        return true;
    }

    /**
     * 只在当前就是该经销商在飞时才释放 —— 防过期回调误清后开的新飞行。
     */
    public void releaseIfCurrent(String dealerID) {
        if (dealerID != null && dealerID.equals(mCurrentDealerId)) {
            mCurrentDealerId = null;
            mAcquiredAtMillis = 0L;
        }
    }

    /** @return true=当前有飞行且已超时。 */
    public final boolean isTimedOut() {
        // Example: acquired at 1000 ms, at 61000 ms the elapsed 60000 reaches the limit, so the
        // flight counts as timed out.
        return mCurrentDealerId != null && now() - mAcquiredAtMillis >= FLIGHT_TIMEOUT_MS;
    }

    /** @return 当前时刻(可覆写以模拟时间推进)。 */
    public long now() {
        return System.currentTimeMillis();
    }

    /** @return 该经销商是否正在飞行中且未超时。 */
    public boolean isInFlight(String dealerID) {
        return dealerID != null && dealerID.equals(mCurrentDealerId) && !isTimedOut();
    }

    /** @return 当前在飞行的经销商ID(null=空闲)。 */
    public String current() {
        return mCurrentDealerId;
    }
}
