/*
 * Wraps a native QuickJS context behind JsEngine. init creates the native handle, runs a
 * CommonJS-style shim and then the module's bytecode or source, and stores the handle only after
 * that succeeds. evalHostApi and callFunction read the volatile handle once and refuse to run
 * while it is 0. callFunction runs a wrapper script that finds an export on
 * __easyjs_module.exports, applies the JSON-parsed arguments and returns the result as JSON.
 * destroy clears the handle before releasing the native one.
 */
package net.fentalio.js.core.quickjs;

import net.fentalio.js.core.HostBridge;
import net.fentalio.js.core.JsEngine;
import net.fentalio.js.core.JsEngineException;
import net.fentalio.js.core.JsonLiteral;
import net.fentalio.js.core.NameValidator;
import net.fentalio.js.core.ScriptSourceProvider;

/**
 * 基于 QuickJS native 的引擎：持有一个 native handle，按模块加载 bytecode 或源码，并按函数名调用导出函数。
 */
public final class QuickJsEngine implements JsEngine {
    /**
     * Memory cap passed to native init: 100 × 1024 × 1024 = 104,857,600 bytes.
     */
    private static final long MEMORY_LIMIT = 100L * 1024 * 1024;
    private final String module;
    private final ScriptSourceProvider provider;
    private final HostBridge bridge;
    /**
     * Each method copies this into a local once, so a concurrent destroy cannot swap it out in the
     * middle of a call.
     */
    private volatile long handle; // 0 = 无效
    private volatile long deadlineAt; // 0 = 非 call 执行中

    public QuickJsEngine(String module, ScriptSourceProvider provider, HostBridge bridge) {
        this.module = module;
        this.provider = provider;
        this.bridge = bridge;
    }

    @Override
    public void init(String moduleName) throws JsEngineException {
        long h = QuickJsNative.init(moduleName, bridge, MEMORY_LIMIT);
        if (h == 0) {
            throw new JsEngineException(JsEngineException.CODE_ENGINE_INIT_FAILED, "QuickJS init failed: " + moduleName);
        }
        try {
            // loadBytecode 非空 → bytecode 快路径；否则 fallback 到源码 evalSource
            byte[] bytecode = provider.loadBytecode(moduleName);
            // CommonJS shim：注册 __easyjs_module 全局，供模块体与 callFunction 使用
            final String shim = "var __easyjs_module={exports:{}};var module=__easyjs_module;var exports=__easyjs_module.exports;";
            // An empty array is treated like null, so it falls through to the source path.
            if (bytecode != null && bytecode.length > 0) {
                QuickJsNative.evalSource(h, shim, moduleName + "#harness"); // 先单独注册 __easyjs_module
                QuickJsNative.evalBytecode(h, bytecode);
            } else {
                String raw = provider.loadSource(moduleName);               // 源码 fallback
                if (raw == null || raw.isEmpty()) {
                    throw new JsEngineException(JsEngineException.CODE_NOT_FOUND, "module source missing: " + moduleName);
                }
                QuickJsNative.evalSource(h, shim + raw, moduleName);        // shim + 源码一次执行
            }
            // Because the handle is stored only here, evalHostApi and callFunction keep rejecting
            // calls until the module body has run without error.
            this.handle = h;
        } catch (Throwable t) {
            if (handle == 0 && h != 0) QuickJsNative.destroy(h); // 失败时释放 native handle
            // A JsEngineException, such as CODE_NOT_FOUND for missing source, passes through
            // unchanged. Any other Throwable becomes CODE_ENGINE_INIT_FAILED and keeps its cause.
            if (t instanceof JsEngineException) throw (JsEngineException) t;
            throw new JsEngineException(JsEngineException.CODE_ENGINE_INIT_FAILED, "QuickJS init error: " + t.getMessage(), t);
        }
    }

    @Override
    public void evalHostApi(String globalBindingJs) throws JsEngineException {
        long h = handle;
        if (h == 0) throw new JsEngineException(JsEngineException.CODE_ENGINE_INIT_FAILED, "engine not initialized");
        try {
            QuickJsNative.evalSource(h, globalBindingJs, module + "#HostApi");
        } catch (Throwable t) {
            // Both branches give CODE_ENGINE_INIT_FAILED; they differ only in the message prefix.
            if (t instanceof JsEngineException) throw new JsEngineException(JsEngineException.CODE_ENGINE_INIT_FAILED, "HostApi eval failed: " + t.getMessage(), t);
            throw new JsEngineException(JsEngineException.CODE_ENGINE_INIT_FAILED, "HostApi eval error: " + t.getMessage(), t);
        }
    }

    @Override
    public String callFunction(String func, String argsJson, long timeoutMs) throws JsEngineException {
        long h = handle;
        if (h == 0) throw new JsEngineException(JsEngineException.CODE_ENGINE_INIT_FAILED, "engine not initialized");
        // func is spliced into the script inside single quotes, so it is checked before the script
        // is built.
        NameValidator.check("func", func);

        // 执行 wrapper script：取函数 → apply → JSON.stringify；__r===undefined→null
        // argsJson 必须是 JSON 数组(元素=位置参数)，非数组直接报错。
        // argsJson 经 JSON.parse 在运行期解析，而不是把参数内联进脚本，避免转义遗漏造成语法错误或注入。
        // 错误消息带固定 token 前缀，便于 Java 侧分类
        final String script =
                "(function(){" +
                "var __easyjs_args=JSON.parse(" + JsonLiteral.of(argsJson) + ");" +
                "if(!Array.isArray(__easyjs_args))throw new Error('easyjs_args_not_json_array: argsJson 必须是 JSON 数组(元素=位置参数)');" +
                "var __f=__easyjs_module.exports['" + func + "'];" +
                "if(typeof __f!=='function')throw new Error('easyjs_func_not_found:" + func + "');" +
                "var __r=__f.apply(null,__easyjs_args);" +
                "return __r===undefined?null:JSON.stringify(__r);" +
                "})()";

        // Example: timeoutMs 500 at clock 10,000 gives deadlineAt 10,500. Any throw seen at 10,500
        // or later is reported as CODE_TIMEOUT, whatever the script error was.
        deadlineAt = System.currentTimeMillis() + timeoutMs;
        try {
            return QuickJsNative.evalWrapper(h, script, timeoutMs);
        } catch (Throwable t) {
            // 超过 deadline 视为超时，保留根因 cause
            if (System.currentTimeMillis() >= deadlineAt) {
                throw new JsEngineException(JsEngineException.CODE_TIMEOUT, "watchdog fired: " + module + "." + func + ": " + t, t);
            }
            String msg = String.valueOf(t.getMessage());
            // This matches the token the wrapper throws when the export is missing or is not a
            // function. Other script errors, including the not-an-array check, become
            // CODE_RUNTIME_ERROR.
            if (msg.contains("easyjs_func_not_found:")) {
                throw new JsEngineException(JsEngineException.CODE_NOT_FOUND, "function not exported: " + func);
            }
            throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR, msg, t);
        } finally {
            deadlineAt = 0L;
        }
    }

    @Override
    public void destroy() {
        long h = handle;
        // Clearing the field first makes a second destroy a no-op. Later calls then fail with
        // "engine not initialized".
        handle = 0L;
        if (h != 0) QuickJsNative.destroy(h);
    }
}
