package net.fentalio.vsfa.v003v.component;

/**
 * WebView 可用性状态机。
 *
 * 职责：
 *   - 维护 `UNKNOWN` → `OK` / `BROKEN` 的状态转移（`markBroken` / `markOk`）；
 *   - 保存导致 `BROKEN` 的最后一个 `Throwable`，供 `getBrokenReason()` 返回；
 *   - 把 `synchronized` 收口在此，避免散落到 {@link WebViewAvailability}。
 *
 * 本类是纯状态机；静态入口仍在 {@link WebViewAvailability} 里，作为业务侧统一调用面。
 */
public class WebViewAvailabilityState {
    /** 未知（尚未确认可用，也未标记破损）。 */
    public static final int STATE_UNKNOWN = 0;
    /** 正常。 */
    public static final int STATE_OK = 1;
    /** 异常（WebView 不可用）。 */
    public static final int STATE_BROKEN = 2;

    /**
     * Volatile so lock-free readers such as isBroken and getState see writes made inside the
     * synchronized mark methods.
     */
    public volatile int mState = STATE_UNKNOWN;
    public volatile Throwable mBrokenReason;

    /** 当前状态码（UNKNOWN / OK / BROKEN）。`volatile` 读写，跨线程可见。 */
    public int getState() {
        return mState;
    }

    /** @return mState == STATE_BROKEN */
    public boolean isBroken() {
        return mState == STATE_BROKEN;
    }

    /**
     * 最近一次标记破损时记录的异常对象；未进入 BROKEN 时为 null。
     */
    public Throwable getBrokenReason() {
        return mBrokenReason;
    }

    /**
     * 进入 BROKEN 状态，每次调用都覆盖记录的异常。
     *
     * BROKEN 不会被后续 markOk 撤销。
     *
     * @param scene     catch 点语义标签
     * @param throwable 触发的异常
     * @return true=本次首次进入 BROKEN；false=此前已是 BROKEN
     */
    public synchronized boolean markBroken(String scene, Throwable throwable) {
        // OK can still move to BROKEN. Repeated calls keep BROKEN, overwrite the stored reason and
        // return false.
        boolean firstTime = mState != STATE_BROKEN;
        mState = STATE_BROKEN;
        mBrokenReason = throwable;
        return firstTime;
    }

    /**
     * 把状态位设为 `OK`，只允许 `UNKNOWN -> OK`。
     *
     * @return true=本次从 UNKNOWN 切到 OK；false=当前已是 OK 或 BROKEN。
     */
    public synchronized boolean markOk() {
        // OK and BROKEN both stay put here, so a late success callback never hides an earlier
        // failure.
        if (mState != STATE_UNKNOWN) {
            return false;
        }
        mState = STATE_OK;
        return true;
    }

    /**
     * 判断是否需要输出"startUp 不支持预检"提示，不改变状态。
     *
     * @return true=当前状态为 UNKNOWN。
     */
    public synchronized boolean markStartUpUnsupported() {
        // Only a query; nothing changes. UNKNOWN remains open for later markOk or markBroken.
        return mState == STATE_UNKNOWN;
    }
}
