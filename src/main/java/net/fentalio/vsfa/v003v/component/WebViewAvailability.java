/*
 * Tracks whether WebView can be used in this process, through one shared WebViewAvailabilityState,
 * and exposes static calls to mark it broken or OK. startUpCheck runs at most once per process: it
 * asks androidx.webkit to start WebView with a dedicated background thread, then turns the outcome
 * into markOk, markStartUpUnsupported or markBroken. Any Throwable from scheduling, from the
 * background task or from the call itself is recorded as broken instead of reaching the caller.
 * Because the state only allows UNKNOWN to OK, a failure reported at any time wins over a success.
 * Pages can then check isBroken and show createUnavailableTipView instead of a WebView.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewOutcomeReceiver;
import androidx.webkit.WebViewStartUpConfig;
import androidx.webkit.WebViewStartUpResult;
import androidx.webkit.WebViewStartupException;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class WebViewAvailability {
    public static final String TAG = "WebViewAvailability";
    /**
     * Single process-wide state that every static method here delegates to, so all state changes
     * go through its synchronized methods.
     */
    public static final WebViewAvailabilityState sState = new WebViewAvailabilityState();
    /**
     * Read and written only inside the synchronized startUpCheck, which makes the first call the
     * only one that schedules the check.
     */
    public static boolean sHadStartedCheck = false;

    /**
     * 查询 WebView 当前是否被标记为损坏。
     */
    public static boolean isBroken() {
        return sState.isBroken();
    }

    /**
     * 返回最近一次标记破损时记录的异常对象。
     */
    public static Throwable getBrokenReason() {
        return sState.getBrokenReason();
    }

    /**
     * 标记 WebView 破损。
     *
     * 首次标记打 `LogEx.e`（带堆栈）；重复调用只打 `LogEx.w`，不带堆栈。
     *
     * @param scene     catch 点语义标签
     * @param throwable 触发的异常
     */
    public static void markBroken(String scene, Throwable throwable) {
        // True only on the first move into BROKEN, so the stack is logged once. Later calls still
        // replace the stored reason but log just the scene.
        if (sState.markBroken(scene, throwable)) {
            LogEx.e(TAG, "WebView可用性=异常(降级)", scene, throwable);
        } else {
            LogEx.w(TAG, "WebView可用性=异常(已记录过)", scene);
        }
    }

    /**
     * 把状态位设为 `OK`，仅在状态仍为 UNKNOWN 时生效并打日志。
     */
    public static void markOk() {
        // Returns false when the state is already OK or BROKEN, so a late success neither logs nor
        // clears a recorded failure.
        if (sState.markOk()) {
            LogEx.i(TAG, "WebView可用性=正常");
        }
    }

    /**
     * 异步启动预检不受支持时，在状态仍为 UNKNOWN 的情况下打一行 warn。
     */
    public static void markStartUpUnsupported() {
        // Leaves the state at UNKNOWN, so a later markBroken or markOk still takes effect.
        if (sState.markStartUpUnsupported()) {
            LogEx.w(TAG,
                    "异步启动预检不受支持:本机 WebView 未启用 ASYNC_WEBVIEW_STARTUP,预检能力不可用,降级发现将依赖各页面入口的 try/catch 兜底");
        }
    }

    /**
     * 异步启动预检（每个进程只执行一次）。
     *
     * 通过 {@link WebViewCompat#startUpWebView} 安排预检任务，任务在单线程后台 Executor 中执行，
     * 结果经 {@link WebViewOutcomeReceiver#onResult} / {@link WebViewOutcomeReceiver#onError} 回调。
     *
     * 失败容忍：任一环节抛 Throwable 都当作 BROKEN 标记，不阻塞调用方。
     */
    public static synchronized void startUpCheck(Context context) {
        if (sHadStartedCheck) {
            return;
        }
        // Set before the try block, so a call that throws below is not retried by later calls.
        sHadStartedCheck = true;
        try {
            // One named thread runs the startup work in order, off the caller's thread.
            final java.util.concurrent.Executor backgroundExecutor =
                    java.util.concurrent.Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable runnable) {
                            return new Thread(runnable, "WebViewStartUpCheck");
                        }
                    });
            // Executor given to WebViewStartUpConfig. It wraps each task so that a Throwable
            // thrown by the task, or by submitting it, is recorded through markBroken instead of
            // escaping.
            final java.util.concurrent.Executor callbackExecutor = new java.util.concurrent.Executor() {
                @Override
                public void execute(final Runnable command) {
                    try {
                        backgroundExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    command.run();
                                } catch (Throwable throwable) { // NOSONAR
                                    markBroken("startUp 后台任务异常", throwable);
                                }
                            }
                        });
                    } catch (Throwable throwable) { // NOSONAR
                        markBroken("startUp 调度异常", throwable);
                    }
                }
            };
            WebViewCompat.startUpWebView(
                    context,
                    new WebViewStartUpConfig.Builder(callbackExecutor).build(),
                    new WebViewOutcomeReceiver<WebViewStartUpResult, WebViewStartupException>() {
                        @Override
                        public void onResult(WebViewStartUpResult result) {
                            // A result with a non-null UI-thread time counts as a completed
                            // startup. A null result or a null time is treated as unsupported,
                            // which leaves the state UNKNOWN.
                            if (result != null && result.getTotalTimeInUiThreadMillis() != null) {
                                markOk();
                            } else {
                                markStartUpUnsupported();
                            }
                        }

                        @Override
                        public void onError(WebViewStartupException exception) {
                            markBroken("startUpWebView onError", exception);
                        }
                    });
        } catch (Throwable throwable) { // NOSONAR
            // Catches failures from building the executors or from calling startUpWebView
            // synchronously. The check flag stays set.
            markBroken("startUpWebView 调用异常", throwable);
        }
    }

    /**
     * 用代码构造的"WebView 不可用"提示 View（居中的 TextView，四周 24dp 内边距，铺满父容器）。
     */
    public static View createUnavailableTipView(Context context) {
        TextView textView = new TextView(context);
        textView.setText(TextUtils.getString(R.string.webview_unavailable_tip));
        textView.setGravity(Gravity.CENTER);
        // Converts 24dp to pixels and truncates; for example, density 2.75 gives 66 px.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        // Fills the container it is added to, so the centered text sits in the middle of that
        // area.
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return textView;
    }
}
