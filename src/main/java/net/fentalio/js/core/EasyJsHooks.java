/*
 * Fans an event out to every script module whose manifest subscribes to it, runs that module's
 * onEvent function, and turns the returned JSON array into host actions. emit hands the work to a
 * cached pool of daemon threads. There, dispatch reads the manifest snapshot, invokeModule calls
 * onEvent with timeoutMs, and executeActions parses the result and posts each whitelisted action
 * through mainThreadPoster to runAction. A JsEngineException from one module, or any Throwable
 * from a callback or action, is logged rather than thrown. shutdown sets stopped and stops the
 * pool, so later emit calls are skipped.
 */
package net.fentalio.js.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 轻事件总线。
 *
 * <p>{@link #emit(String, String)} 把事件分发到所有 manifest 订阅该 event 的模块。
 * 在 dispatcher 线程跑 JS 代码（{@link JsScriptRuntime}），拿到返回的 action 列表 JSON 串后
 * 通过 {@link MainThreadPoster} 投递执行对应的 action。</p>
 */
public final class EasyJsHooks {

    /** JS 调用超时默认（ms）。 */
    public static final long DEFAULT_TIMEOUT_MS = 30_000L;

    public final JsScriptRuntime runtime;
    public final JsEngineListener listener;
    /**
     * Re-reads the provider's installed list only when its installed version changes.
     */
    public final InstalledManifestCache manifestCache;
    /**
     * The cached pool creates threads on demand, so separate emits run in parallel. The modules
     * for one event run one after another on a single thread. Daemon threads do not keep the JVM
     * alive.
     */
    public final ExecutorService dispatcher;

    /**
     * Read again for every action posted, so a replacement poster applies to the next action.
     */
    public volatile MainThreadPoster mainThreadPoster = MainThreadPoster.DIRECT;
    public final Map<String, JsActionExecutor> actionExecutors = new ConcurrentHashMap<>();
    /**
     * Read at each module call, so a change applies to the next onEvent invocation.
     */
    public volatile long timeoutMs = DEFAULT_TIMEOUT_MS;
    public volatile boolean stopped;
    public volatile OnModuleTriggered onModuleTriggered;

    public EasyJsHooks(JsScriptRuntime runtime,
                       ScriptSourceProvider manifestProvider,
                       JsEngineListener listener) {
        this.runtime = runtime;
        this.listener = listener;
        this.manifestCache = new InstalledManifestCache(manifestProvider);
        // Numbers the pool threads per instance: easyjs-hooks-1, easyjs-hooks-2, and so on.
        AtomicInteger seq = new AtomicInteger();
        this.dispatcher = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "easyjs-hooks-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /** 注入主线程回推器 · 用于把 Action 投递到 UI 线程。 */
    public EasyJsHooks setMainThreadPoster(MainThreadPoster poster) {
        this.mainThreadPoster = poster;
        return this;
    }

    /** 修改 onEvent 调用超时（ms）· 默认 30000ms。 */
    public EasyJsHooks setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    /** 注册 Action 执行器（白名单）。 */
    public EasyJsHooks registerAction(String action, JsActionExecutor executor) {
        // Putting the same name again replaces its executor. A null action or executor makes
        // ConcurrentHashMap throw NullPointerException.
        actionExecutors.put(action, executor);
        return this;
    }

    /** 是否已注册执行器。 */
    public boolean hasAction(String action) {
        return actionExecutors.containsKey(action);
    }

    /** 设置模块触发回调（每次模块被事件触发时回调）。 */
    public EasyJsHooks setOnModuleTriggered(OnModuleTriggered cb) {
        this.onModuleTriggered = cb;
        return this;
    }

    /**
     * 广播事件 · 异步分发到订阅该事件的模块。
     *
     * @param event       事件名；空/null 直接返回。
     * @param payloadJson 事件载荷 JSON 串 · null 按字面量 "null" 传入。
     */
    public void emit(String event, String payloadJson) {
        if (event == null || event.isEmpty()) {
            listener.onLog(JsEngineListener.LEVEL_W, "EasyJsHooks.emit", "skip", "event empty");
            return;
        }
        // This flag catches most calls after shutdown. An emit that races shutdownNow is refused
        // by the pool instead, and that refusal is handled just below.
        if (stopped) {
            listener.onLog(JsEngineListener.LEVEL_W, "EasyJsHooks.emit", "skip", "hooks stopped", "event", event);
            return;
        }
        listener.onLog(JsEngineListener.LEVEL_D, "EasyJsHooks.emit", "event", event);
        try {
            // Returns at once. payloadJson is captured and parsed only on the pool thread.
            dispatcher.execute(() -> dispatch(event, payloadJson));
        } catch (RejectedExecutionException rex) {
            listener.onLog(JsEngineListener.LEVEL_W, "EasyJsHooks.emit",
                    "rejected(stopped)", "event", event);
        }
    }

    public void dispatch(String event, String payloadJson) {
        List<ScriptPackage> manifests = manifestCache.get();
        for (ScriptPackage m : manifests) {
            // Null entries are skipped. Subscribers are invoked in list order, and each can hold
            // this thread for up to timeoutMs.
            if (m == null || !m.subscribes(event)) continue;
            invokeModule(m.name, event, payloadJson);
        }
    }

    public void invokeModule(String module, String event, String payloadJson) {
        OnModuleTriggered cb = onModuleTriggered;
        // The callback runs before the script call, so a module is counted even if its onEvent
        // later fails.
        if (cb != null) {
            try {
                cb.onTriggered(module, event);
            } catch (Throwable t) {
                listener.onLog(JsEngineListener.LEVEL_W, "EasyJsHooks.stat",
                        "module", module, "event", event, "err", String.valueOf(t));
            }
        }
        // Example: event "login" with payload {"id":1} produces ["login",{"id":1}]. The payload is
        // spliced in unchanged, so it must already be valid JSON.
        String args = "[" + JsonLiteral.of(event) + "," + (payloadJson == null ? "null" : payloadJson) + "]";
        String resultJson;
        try {
            resultJson = runtime.callFunction(module, "onEvent", args, timeoutMs);
        } catch (JsEngineException ex) {
            // 单模块异常不外抛 · 其他模块不受影响。
            listener.onLog(JsEngineListener.LEVEL_W, "EasyJsHooks.onEvent",
                    "module", module, "event", event,
                    "code", JsEngineException.codeName(ex.getCode()),
                    "err", String.valueOf(ex.getMessage()));
            return;
        }
        executeActions(module, event, resultJson);
    }

    public void executeActions(String module, String event, String resultJson) {
        // These four spellings count as zero actions without parsing. Input such as "[ ]" is
        // parsed and yields length 0. A non-array such as "{}" fails the parse and is logged.
        if (resultJson == null || resultJson.isEmpty()
                || "null".equals(resultJson) || "[]".equals(resultJson)) {
            listener.onLog(JsEngineListener.LEVEL_D, "EasyJsHooks.actions",
                    "module", module, "event", event, "actions", 0);
            return;
        }
        JSONArray actions;
        try {
            actions = new JSONArray(resultJson);
        } catch (Exception ex) {
            listener.onLog(JsEngineListener.LEVEL_W, "EasyJsHooks.actions",
                    "module", module, "event", event, "parseFailed", String.valueOf(ex));
            return;
        }
        listener.onLog(JsEngineListener.LEVEL_I, "EasyJsHooks.actions",
                "module", module, "event", event, "actions", actions.length());
        for (int i = 0; i < actions.length(); i++) {
            JSONObject a = actions.optJSONObject(i);
            // Elements that are not objects, and objects without an action name, are skipped
            // without a log line.
            if (a == null) continue;
            String action = ManifestParser.nullIfJsonNull(a, "action");
            if (action == null || action.isEmpty()) continue;
            JsActionExecutor exec = actionExecutors.get(action);
            if (exec == null) {
                // 白名单：未注册的 action 一律拒绝并记日志。
                listener.onLog(JsEngineListener.LEVEL_W, "EasyJsHooks.action",
                        "module", module, "action", action, "reason", "not whitelisted");
                continue;
            }
            // 参数在当前线程序列化 · 再经 poster 投递执行。
            String argsJson = a.toString();
            // The executor is resolved now. An executor registered later for the same name does
            // not affect this post.
            mainThreadPoster.post(() -> runAction(module, action, argsJson, exec));
        }
    }

    public void runAction(String module, String action, String argsJson, JsActionExecutor exec) {
        // Catches every Throwable, so one failing action does not stop the others posted through
        // the same poster.
        try {
            exec.execute(action, argsJson);
            listener.onLog(JsEngineListener.LEVEL_I, "EasyJsHooks.action",
                    "module", module, "action", action, "result", "ok");
        } catch (Throwable t) {
            listener.onLog(JsEngineListener.LEVEL_W, "EasyJsHooks.action",
                    "module", module, "action", action, "err", String.valueOf(t));
        }
    }

    /** 关闭 dispatcher 线程池 · 后续 emit 会被跳过。 */
    public void shutdown() {
        // stopped is set first so that new emits stop at the flag. shutdownNow then interrupts
        // dispatch threads that are still running.
        stopped = true;
        dispatcher.shutdownNow();
    }

    /** 已注册的 Action 名集合。 */
    public Set<String> registeredActions() {
        // A read-only but live view of the map's keys, so it reflects later registrations.
        return Collections.unmodifiableSet(actionExecutors.keySet());
    }

    /** 模块触发回调。 */
    public interface OnModuleTriggered {
        void onTriggered(String module, String event);
    }
}
