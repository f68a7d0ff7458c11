/*
 * Process-wide entry point that owns one script runtime and one hooks object, both built on a
 * shared AndroidScriptRepository and HostBridgeRegistry. rebuildRuntime, run from the constructor
 * and from setEngineKind, destroys the old runtime, builds one for the current engine kind,
 * reapplies the bridge, a new AndroidKvStore and any stored host capability, then shuts down the
 * old hooks and publishes new ones with the next version in one HooksRef. The public key, host
 * capability and main-thread poster are kept in fields so each rebuild picks them up again.
 * callFunction and the sync methods refuse the main thread; a sync that returns UPDATED reloads
 * the module and bumps the repository's installed version.
 */
package net.fentalio.js;

import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.function.Function;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.js.core.EasyJsHooks;
import net.fentalio.js.core.HostBridgeRegistry;
import net.fentalio.js.core.JsEngineException;
import net.fentalio.js.core.JsEngineFactory;
import net.fentalio.js.core.JsEngineKind;
import net.fentalio.js.core.JsEngineListener;
import net.fentalio.js.core.JsHostCapability;
import net.fentalio.js.core.JsScriptRuntime;
import net.fentalio.js.core.MainThreadPoster;
import net.fentalio.js.core.ScriptPackage;
import net.fentalio.js.core.ScriptSigner;
import net.fentalio.js.core.ScriptSyncResult;

public final class JsScriptManager {

    public static final String TAG = "EasyJS";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * manager.
     */
    public static volatile JsScriptManager instance;

    /** 业务注册式宿主桥：JS 侧的宿主函数调用路由到这里. */
    public final HostBridgeRegistry bridgeRegistry;

    public final Context appContext;
    public final AndroidScriptRepository repository;
    public final JsEngineListener listener;
    /**
     * Kept so doSync can give each new ScriptUpdater the same key, and so setDefaultPublicKey can
     * tell whether a key was already set.
     */
    public volatile String publicKeyBase64;
    /** 当前 hooks 与其版本号作为一个值发布。 */
    public volatile HooksRef hooksRef;
    public volatile MainThreadPoster mainThreadPoster;
    public volatile int engineKind = JsEngineKind.QUICKJS;
    public volatile JsScriptRuntime runtime;
    /**
     * Stored so rebuildRuntime can apply a capability set earlier to every runtime it builds.
     */
    private volatile JsHostCapability hostCapability;

    public JsScriptManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.listener = new LogExListener();
        this.repository = new AndroidScriptRepository(appContext, listener);
        this.bridgeRegistry = new HostBridgeRegistry(listener);
        // Builds the runtime at once, so runtime and hooksRef are non-null after construction; a
        // reflective failure in rebuildRuntime makes the constructor throw.
        rebuildRuntime();
    }

    public static JsScriptManager getInstance(Context context) {
        if (instance == null) {
            synchronized (JsScriptManager.class) {
                if (instance == null) {
                    // Only the first caller's context is used; contexts passed in later calls are
                    // ignored.
                    instance = new JsScriptManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 切换底层 JS 引擎。引擎种类未变且 runtime 已存在时不做任何事, 否则按新种类重建 runtime.
     */
    public synchronized JsScriptManager setEngineKind(int kind) {
        // Same kind with a live runtime does nothing, so the hooks version stays the same.
        if (kind == this.engineKind && runtime != null) return this;
        int previousKind = this.engineKind;
        this.engineKind = kind;
        try {
            rebuildRuntime();
        } catch (RuntimeException e) {
            // Restores the previous kind before rethrowing, so engineKind does not name a kind
            // that failed to build.
            this.engineKind = previousKind;
            throw e;
        }
        LogEx.i(TAG, "setEngineKind", "kind", JsEngineKind.name(kind));
        return this;
    }

    /** 重建 runtime：destroy 旧 runtime → 建新 runtime 并注入宿主桥/KV → 关闭旧 hooks, 发布新 hooks(版本 +1). */
    public final void rebuildRuntime() {
        JsScriptRuntime old = runtime;
        // 可选的 QuickJS 支持类: 存在则在建引擎前先 ensureContext; 按类名反射, 无编译依赖.
        try {
            Class<?> qjs = Class.forName("net.fentalio.js.core.androidx.AndroidxJsEngine");
            // ensureContext is invoked as a static method (null receiver) with the application
            // context.
            qjs.getMethod("ensureContext", Context.class).invoke(null, appContext);
        } catch (ClassNotFoundException ignored) {
            // 无 QuickJS 支持类，跳过（非错误）
        } catch (ReflectiveOperationException e) {
            // Any other reflective failure, including an exception thrown inside ensureContext,
            // aborts the rebuild before the old runtime is destroyed.
            throw new IllegalStateException("AndroidxJsEngine.ensureContext invoke failed", e);
        }
        if (old != null) old.destroyAll();
        JsScriptRuntime next = new JsScriptRuntime(
                JsEngineFactory.createDefault(engineKind, listener), repository, listener);
        next.setHostBridge(bridgeRegistry);
        // LS 持久化由宿主注入
        next.setKvStore(new AndroidKvStore(appContext));
        JsHostCapability capability = hostCapability;
        if (capability != null) next.setHostCapability(capability);
        runtime = next;
        HooksRef previousHooksRef = hooksRef;
        // The old hooks are shut down only after the new runtime has been published.
        if (previousHooksRef != null) previousHooksRef.hooks().shutdown();
        EasyJsHooks hooks = new EasyJsHooks(next, repository, listener);
        MainThreadPoster poster = mainThreadPoster;
        if (poster != null) hooks.setMainThreadPoster(poster);
        // Versions count builds: the constructor publishes 1, a first engine switch 2. One
        // volatile write publishes hooks and version together, so readers never pair one build's
        // hooks with another's version.
        hooksRef = new HooksRef(hooks,
                previousHooksRef == null ? 1L : previousHooksRef.version() + 1L);
    }

    /** 当前 hooks 的版本号, 每次重建 runtime 递增. */
    public long hooksVersion() {
        return hooksRef.version();
    }

    /** 返 this 供链式流畅调用(setEngineKind/setPublicKey/setHostCapability 链). */
    public JsScriptManager setPublicKey(String publicKeyBase64) throws JsEngineException {
        // The repository parses first; if that throws, publicKeyBase64 keeps its old value and the
        // two stay in step.
        repository.setPublicKey(publicKeyBase64);
        this.publicKeyBase64 = publicKeyBase64;
        // 显式清空(null)会让后续外部脚本一律被拒 —— 记醒目 warn，避免无感失效
        if (publicKeyBase64 == null) {
            LogEx.w(TAG, "setPublicKey", "公钥被显式清空: 此后外部热更包一律被拒(业务模块无内置可回落 → 将不可用)");
        }
        return this;
    }

    /**
     * 安装<b>库默认公钥</b>。已有显式 {@link #setPublicKey} 时由
     * {@link ScriptSigner#shouldInstallDefaultPublicKey} 判定忽略默认值。
     */
    public JsScriptManager setDefaultPublicKey(String defaultPublicKeyBase64) throws JsEngineException {
        // 空白公钥(null/空串/空白)视为调用方错误: 抛异常且不做任何变更
        if (ScriptSigner.isBlankPublicKey(defaultPublicKeyBase64)) {
            throw new JsEngineException(JsEngineException.CODE_SIGN_REJECTED,
                    "setDefaultPublicKey: 公钥为空(null/空白); 传 null 属调用方笔误, 未做任何变更");
        }
        // Decided from the key string last passed to setPublicKey, null if none.
        if (ScriptSigner.shouldInstallDefaultPublicKey(publicKeyBase64)) {
            // An unparsable default throws here, before setPublicKey changes any field.
            ScriptSigner.parsePublicKey(defaultPublicKeyBase64);   // 健壮校验：非法 key 不落库
            setPublicKey(defaultPublicKeyBase64);
            LogEx.i(TAG, "setDefaultPublicKey", "已安装库默认公钥");
        } else {
            LogEx.i(TAG, "setDefaultPublicKey", "已有显式公钥, 忽略默认值");
        }
        return this;
    }

    /**
     * 注册一个宿主函数, 供 JS 侧按名调用.
     */
    public JsScriptManager registerHostFunction(String functionName, Function<String, String> fn) {
        bridgeRegistry.register(functionName, fn); return this;
    }

    public HooksRef hooksRef() {
        return hooksRef;
    }

    /** 保留旧调用名；新代码用 {@link #hooksRef()}。 */
    @Deprecated
    public EasyJsHooks hooks() {
        return hooksRef().hooks();
    }

    /** 声明宿主能力, 交由 runtime 据此处理。 */
    public JsScriptManager setHostCapability(JsHostCapability capability) { hostCapability = capability; runtime.setHostCapability(capability); return this; }

    /** 注入主线程投递器, 同时下发给当前 hooks; 重建 runtime 时沿用。 */
    public JsScriptManager setMainThreadPoster(MainThreadPoster poster) {
        // Stored first so the next rebuildRuntime passes the poster to the hooks it creates.
        mainThreadPoster = poster;
        hooksRef().hooks().setMainThreadPoster(poster);
        return this;
    }

    /** 已装清单(由 runtime 提供). */
    public List<ScriptPackage> installedManifests() { return runtime.listInstalledManifests(); }

    /** 已装清单版本号, 变化即表示清单可能已变。 */
    public long installedManifestsVersion() { return repository.installedVersion(); }

    public JsScriptManager preload(String... moduleNames) { runtime.preload(moduleNames); return this; }
    public boolean hasModule(String moduleName) { return runtime.hasModule(moduleName); }

    // ── 同步调用（仅非主线程）────────────────────────────

    /** 同步调用模块函数。主线程调用抛 IllegalStateException。 */
    public String callFunction(String moduleName, String functionName, String argsJson, long timeoutMs) throws JsEngineException {
        // Compares loopers; a thread without a Looper gets null from myLooper and is allowed.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("JsScriptManager.call must NOT run on main thread: " + moduleName + "." + functionName);
        }
        return runtime.callFunction(moduleName, functionName, argsJson, timeoutMs);
    }

    // ── 宿主侧动态管理 ──────────

    public JsScriptManager reload(String moduleName) {
        runtime.reload(moduleName);
        // The bump makes the next listInstalled rescan, since the reloaded module's files may have
        // changed.
        repository.bumpInstalledVersion();
        return this;
    }

    /**
     * 从远端刷新 {@code moduleName}；已配置公钥时交给 {@link ScriptUpdater} 验签。
     * 返码为 0 时 {@link #reload} 该模块。<b>主线程禁用</b>。
     * @return {@link ScriptUpdater} 返码
     */
    public int syncFromUrl(String moduleName, String manifestUrl) throws JsEngineException {
        return doSync(moduleName, manifestUrl, /*force*/false);
    }

    /**
     * 同 {@link #syncFromUrl}，但走 {@link ScriptUpdater#syncFromUrlForceRetry}。
     */
    public int syncFromUrlForceRetry(String moduleName, String manifestUrl) throws JsEngineException {
        return doSync(moduleName, manifestUrl, /*force*/true);
    }

    public final int doSync(String moduleName, String manifestUrl, boolean forceRetry) throws JsEngineException {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("syncFromUrl must NOT run on main thread");
        }
        ScriptUpdater updater = new ScriptUpdater(appContext, listener);
        // Read once into a local, so this sync uses one key even if setPublicKey runs meanwhile.
        String base64 = publicKeyBase64;   // 可能为 null
        if (base64 != null) updater.setPublicKey(base64);
        // 已装版本号交给 updater; 未装为 0
        int installedVersionCode = repository.installedVersionCode(moduleName);
        int code = forceRetry
                ? updater.syncFromUrlForceRetry(moduleName, manifestUrl, installedVersionCode)
                : updater.syncFromUrl(moduleName, manifestUrl, installedVersionCode);
        // 返码 0 时重新加载该模块
        if (code == ScriptSyncResult.UPDATED) reload(moduleName);
        return code;
    }

    public void destroy() {
        HooksRef current = hooksRef;
        // Hooks are shut down before the runtime they were built on is destroyed.
        if (current != null) current.hooks().shutdown();
        runtime.destroyAll();
    }

    /** hooks 与其版本号整体替换，不能交错发布。 */
    public static final class HooksRef {
        public final EasyJsHooks hooks;
        public final long version;
        public HooksRef(EasyJsHooks hooks, long version) {
            this.hooks = hooks;
            this.version = version;
        }
        public EasyJsHooks hooks() { return hooks; }
        public long version() { return version; }
    }
}
