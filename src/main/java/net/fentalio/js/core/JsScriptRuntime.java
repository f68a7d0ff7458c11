/*
 * Runs named functions of script modules, each module getting its own engine, which is created
 * lazily through the injected factory and driven from one daemon thread per module. callFunction
 * queues work on that module's executor. There, ensureEngine builds the engine (create, init,
 * evalHostApi) if it is missing or marked broken, then calls into it. The caller waits at most the
 * engine timeout plus WATCHDOG_SLACK_MS. The slots map is shared by all callers, and a slot's
 * engine and broken fields are touched by both caller and executor threads, while engine creation,
 * reset and calls stay serialized on the executor. Engine hostCall traffic goes through
 * moduleAwareBridge, which splits it between CapabilityBridge and the bridge set by setHostBridge.
 */
package net.fentalio.js.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 脚本运行时 —— 外部入口调用脚本函数的后端.
 *
 * <ol>
 *   <li>每模块最多 1 个引擎实例, 由 {@link #slots} 维护 {moduleName → engine + executor}.</li>
 *   <li>每模块独占一个单线程执行器, 引擎创建、初始化和所有 callFunction 都在该线程串行执行.</li>
 *   <li>调用方在 {@code 引擎超时 + WATCHDOG_SLACK_MS} 后放弃等待, 并把该槽标记为待重建.</li>
 * </ol>
 */
public final class JsScriptRuntime {

    /**
     * 外层 watchdog 在引擎自身超时之外额外等待的毫秒数.
     */
    public static final int WATCHDOG_SLACK_MS = 200;

    public final JsEngineFactory engineFactory;
    public final ScriptSourceProvider provider;
    public final JsEngineListener listener;
    public final CapabilityBridge capabilityBridge;

    /** 模块名 → 运行槽 (引擎 + 专属单线程执行器). 一模块一槽. */
    public final Map<String, ModuleSlot> slots = new ConcurrentHashMap<>();

    /** 宿主 hostCall 目标, 经 setHostBridge 注入. */
    public volatile HostBridge bridge;

    /** 注入 KV 存储, 转交 CapabilityBridge. */
    public JsScriptRuntime setKvStore(KvStore store) {
        // Forwards to the CapabilityBridge built in the constructor, so it works right after
        // construction; returning this allows chained setup.
        this.capabilityBridge.setKvStore(store);
        return this;
    }

    /**
     * 注入宿主能力, 转交 CapabilityBridge.
     *
     * <p>可与 {@link #setKvStore(KvStore)} 独立装配.
     */
    public JsScriptRuntime setHostCapability(JsHostCapability capability) {
        this.capabilityBridge.setCapability(capability);
        return this;
    }

    /**
     * 枚举已安装的脚本包, 直接转发 {@link ScriptSourceProvider#listInstalled()}.
     *
     * @return 已安装包列表
     */
    public List<ScriptPackage> listInstalledManifests() {
        return provider.listInstalled();
    }

    public JsScriptRuntime(
            JsEngineFactory engineFactory,
            ScriptSourceProvider provider,
            JsEngineListener listener) {
        this.engineFactory = engineFactory;
        this.provider = provider;
        this.listener = listener;
        // One capability bridge per runtime, shared by every module's engine and configured later
        // through setKvStore and setHostCapability.
        this.capabilityBridge = new CapabilityBridge(provider, listener, null);
    }

    public JsScriptRuntime setHostBridge(HostBridge bridge) {
        // Engines already built see the new bridge on their next hostCall, because bridgeOfRuntime
        // reads this field on every call instead of capturing it.
        this.bridge = bridge;
        return this;
    }

    /** 同步调用 module.func(argsJson). 内部 submit 到本模块 executor, 外层限时等待. */
    public String callFunction(
            String module,
            String func,
            String argsJson,
            long timeoutMs) throws JsEngineException {

        NameValidator.check("module", module);
        NameValidator.check("func", func);

        // The slot is obtained on the calling thread, so the first call for a module also creates
        // its executor.
        final ModuleSlot slot = slot(module);
        final long t0 = System.nanoTime();
        Future<String> fut = slot.executor.submit(() -> {
            // 清除上次任务残留的中断标志, 以免影响本次脚本执行.
            Thread.interrupted();
            ensureEngine(slot, module);
            return slot.engine.callFunction(func, argsJson, timeoutMs);
        });
        // Example: timeoutMs = 1000 gives an outer wait of 1200 ms, leaving the engine's own
        // timeout room to fire first and arrive as an ExecutionException.
        final long outerWaitMs = WATCHDOG_SLACK_MS + timeoutMs;
        try {
            String out = fut.get(outerWaitMs, TimeUnit.MILLISECONDS);
            listener.onLog(JsEngineListener.LEVEL_D, "JsScriptRuntime.call",
                    "module", module, "func", func, "costMs", costMs(t0));
            return out;
        } catch (TimeoutException e) {
            // 外层 watchdog 兜底: 标记该槽 broken, 下次 ensureEngine 会重建, 不复用挂住的引擎实例.
            slot.broken = true;
            // Cancelling interrupts the worker if the task is running, and the next task clears
            // that flag at its start. With a single thread, later calls for this module queue
            // behind the stuck task.
            fut.cancel(true);
            throw new JsEngineException(JsEngineException.CODE_TIMEOUT,
                    "call timeout(outer watchdog): " + module + "." + func + " > " + timeoutMs + "ms");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR, "caller interrupted", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof JsEngineException) {
                JsEngineException je = (JsEngineException) cause;
                // An engine-side timeout also marks the slot broken, so that engine is destroyed
                // and rebuilt before the next call runs.
                if (je.getCode() == JsEngineException.CODE_TIMEOUT) {
                    slot.broken = true;
                }
                listener.onLog(JsEngineListener.LEVEL_W, "JsScriptRuntime.call",
                        "module", module, "func", func,
                        "code", JsEngineException.codeName(je.getCode()),
                        "err", String.valueOf(je.getMessage()),
                        "costMs", costMs(t0));
                throw je;
            }
            // Failures other than JsEngineException are wrapped with only the cause's text.
            throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR, "unexpected engine failure: " + cause);
        }
    }

    /** 模块源码或字节码是否存在. 不触发引擎加载. */
    public boolean hasModule(String module) {
        if (!NameValidator.isSafe(module)) return false;
        // Neither lookup creates a slot or engine; the module counts as present if either source
        // or bytecode is available.
        return provider.loadSource(module) != null || provider.loadBytecode(module) != null;
    }

    /** 为指定模块预热引擎 (异步到本模块 executor, 立即返回). */
    public void preload(String... modules) {
        for (String m : modules) {
            if (!NameValidator.isSafe(m)) {
                listener.onLog(JsEngineListener.LEVEL_W, "JsScriptRuntime.preload", "module", m, "skip", "name rejected");
                continue;
            }
            final ModuleSlot slot = slot(m);
            final String local = m;
            // Failures are logged rather than thrown, since no caller waits on preload; the slot's
            // engine stays null, so a later callFunction retries creation.
            slot.executor.execute(() -> {
                try {
                    ensureEngine(slot, local);
                } catch (JsEngineException e) {
                    listener.onLog(JsEngineListener.LEVEL_W, "JsScriptRuntime.preload",
                            "module", local, "code", JsEngineException.codeName(e.getCode()), "err", String.valueOf(e.getMessage()));
                }
            });
        }
    }

    /** 销毁已有引擎, 下次调用重新加载. 在本模块 executor 串行执行. */
    public void reload(String module) {
        if (!NameValidator.isSafe(module)) return;
        ModuleSlot slot = slots.get(module);
        if (slot == null) return;
        // Queued behind pending calls on the module's executor, so calls already submitted run on
        // the old engine before it is destroyed.
        slot.executor.execute(() -> resetSlot(slot));
        listener.onLog(JsEngineListener.LEVEL_I, "JsScriptRuntime.reload", "module", module);
    }

    /** 销毁所有引擎: 每模块 executor 上 destroy 后 shutdown. */
    public void destroyAll() {
        for (Map.Entry<String, ModuleSlot> en : slots.entrySet()) {
            ModuleSlot slot = en.getValue();
            slot.executor.execute(() -> resetSlot(slot));
            // shutdown still runs tasks already queued, including the reset just submitted, but
            // rejects new submissions.
            slot.executor.shutdown();
        }
        // Clearing the map lets a later call for the same module create a fresh slot with a new
        // executor.
        slots.clear();
    }

    // ===== 内部 =====

    public static final class ModuleSlot {
        public final String module;
        public final ExecutorService executor;
        public volatile JsEngine engine;
        /**
         * Volatile because the caller thread sets broken on timeout while the executor thread
         * reads and resets both fields.
         */
        public volatile boolean broken;

        public ModuleSlot(String module) {
            this.module = module;
            AtomicInteger counter = new AtomicInteger();
            // 模块内单线程 thread factory - 名称含模块名利于排错
            this.executor = Executors.newSingleThreadExecutor(r -> {
                // The suffix grows each time the executor creates a thread, e.g. easyjs-demo-1
                // then easyjs-demo-2 if the first thread dies; daemon threads do not keep the JVM
                // alive.
                Thread t = new Thread(r, "easyjs-" + module + "-" + counter.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        }
    }

    public ModuleSlot slot(String module) {
        // putIfAbsent 保证同一模块只登记一个槽
        ModuleSlot created = new ModuleSlot(module);
        // A candidate is built on every call, but putIfAbsent keeps the first registered slot, so
        // concurrent callers for one module share one slot and executor.
        ModuleSlot existed = slots.putIfAbsent(module, created);
        return existed != null ? existed : created;
    }

    /** 仅在 slot executor 线程内调用 - 串行安全. */
    public void ensureEngine(ModuleSlot slot, String module) throws JsEngineException {
        // Rebuild when no engine exists yet or a timeout flagged the current one; resetSlot
        // destroys any old engine and clears broken first.
        if (slot.broken || slot.engine == null) {
            resetSlot(slot);
            long t0 = System.nanoTime();
            // If the factory throws, the exception propagates from here with no log entry and
            // nothing to destroy.
            JsEngine eng = engineFactory.create(module, provider, moduleAwareBridge(module));
            String failedAt = "create";
            try {
                failedAt = "init";
                eng.init(module);
                failedAt = "evalHostApi";
                // The host API is evaluated only after init succeeds, and before any callFunction
                // can reach this engine.
                eng.evalHostApi(JsHostApi.SOURCE);
            } catch (JsEngineException e) {
                listener.onLog(JsEngineListener.LEVEL_W, "JsScriptRuntime.ensureEngine",
                        "module", module, "failedAt", failedAt,
                        "code", JsEngineException.codeName(e.getCode()),
                        "err", String.valueOf(e.getMessage()),
                        "costMs", costMs(t0));
                destroyQuietly(eng, module, e);
                throw e;
            } catch (RuntimeException | Error e) {
                // 不包装成 JsEngineException, 原样抛出.
                listener.onLog(JsEngineListener.LEVEL_W, "JsScriptRuntime.ensureEngine",
                        "module", module, "failedAt", failedAt,
                        "err", String.valueOf(e),
                        "costMs", costMs(t0));
                destroyQuietly(eng, module, e);
                throw e;
            }
            // Stored only after init and evalHostApi both succeed, so a half-initialised engine is
            // never reused; on failure the slot's engine stays null and the next call retries.
            slot.engine = eng;
            listener.onLog(JsEngineListener.LEVEL_D, "JsScriptRuntime.ensureEngine",
                    "module", module, "ok", "engine ready", "costMs", costMs(t0));
        }
    }

    /** 初始化失败后的 destroy. destroy 自己再抛时只记 warn, 不掩盖原异常. */
    public void destroyQuietly(JsEngine eng, String module, Throwable cause) {
        try {
            eng.destroy();
        } catch (Throwable ignore) {
            listener.onLog(JsEngineListener.LEVEL_W, "JsScriptRuntime.destroyQuietly",
                    "module", module, "cause", String.valueOf(cause), "destroyErr", String.valueOf(ignore));
        }
    }

    /**
     * 模块感知 bridge：CapabilityBridge 能处理的方法带上模块名交给它；
     * 否则委托到 per-runtime bridge.
     */
    public HostBridge moduleAwareBridge(String module) {
        return (method, argsJson) -> {
            if (CapabilityBridge.handles(method)) {
                // Capability methods receive the module name, so for example kv keys are stored
                // per module; all other methods fall through to the runtime-wide bridge.
                return capabilityBridge.invoke(module, method, argsJson);
            }
            return bridgeOfRuntime.invoke(method, argsJson);
        };
    }

    public void resetSlot(ModuleSlot slot) {
        if (slot.engine != null) {
            try {
                slot.engine.destroy();
            } catch (Throwable t) {
                listener.onLog(JsEngineListener.LEVEL_W, "JsScriptRuntime.resetSlot",
                        "module", slot.module, "err", String.valueOf(t));
            }
        }
        // Cleared even when destroy threw, so the slot always ends with no engine and no broken
        // flag.
        slot.engine = null;
        slot.broken = false;
    }

    /** 转发到当前注入的 bridge; 未注入时拒绝. */
    public final HostBridge bridgeOfRuntime = (method, argsJson) -> {
        // Read once into a local so a concurrent setHostBridge cannot change it between the null
        // check and the call.
        HostBridge b = bridge;
        if (b == null) {
            return throwBridgeMissing(method);
        }
        return b.invoke(method, argsJson);
    };

    public static long costMs(long t0Nanos) {
        // Integer division truncates: 1,999,999 ns elapsed gives 1 ms.
        return (System.nanoTime() - t0Nanos) / 1_000_000L;
    }

    public static String throwBridgeMissing(String method) throws JsEngineException {
        // Declared to return String only so it can appear in a return expression; it always
        // throws.
        throw new JsEngineException(JsEngineException.CODE_BRIDGE_NOT_FOUND, "no HostBridge configured, hostCall rejected: " + method);
    }
}
