/*
 * Maps host function names to Java functions that take and return JSON strings, and dispatches
 * script calls to them by name. The constructor preloads "log", which forwards its args to the
 * listener and returns "true". register adds further functions after NameValidator accepts the
 * name. invoke turns any failure into a JsEngineException.
 */
package net.fentalio.js.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * {@link HostBridge} 最简实现 · 按名字注册宿主函数。
 *
 * <p>{@link #register} 先走 {@link NameValidator#isSafe} 校验名字。</p>
 */
public class HostBridgeRegistry implements HostBridge {

    /**
     * A concurrent map, so register and invoke may run on different threads.
     */
    public final Map<String, Function<String, String>> functions = new ConcurrentHashMap<>();
    public final JsEngineListener listener;

    public HostBridgeRegistry(JsEngineListener listener) {
        this.listener = listener;
        // 内建 log · args 透传到 listener。
        functions.put("log", args -> {
            listener.onLog(JsEngineListener.LEVEL_I, "JsHostBridge", "log", args);
            return "true";
        });
    }

    /**
     * 注册宿主函数 · 名字必须过 {@link NameValidator} 校验 · 否则抛 IllegalArgumentException。
     *
     * @return 本实例 · 方便链式注册。
     */
    public HostBridgeRegistry register(String name, Function<String, String> fn) {
        if (!NameValidator.isSafe(name)) {
            throw new IllegalArgumentException("host function name rejected by whitelist: " + name);
        }
        // Registering an existing name replaces the earlier function, "log" included.
        functions.put(name, fn);
        return this;
    }

    @Override
    public String invoke(String name, String argsJson) throws JsEngineException {
        // name must be non-null, because ConcurrentHashMap.get throws NullPointerException on a
        // null key.
        Function<String, String> fn = functions.get(name);
        if (fn == null) {
            throw new JsEngineException(JsEngineException.CODE_BRIDGE_NOT_FOUND,
                    "host function not registered: " + name);
        }
        try {
            return fn.apply(argsJson);
        } catch (Throwable t) {
            throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR,
                    "host function '" + name + "' threw: " + t, t);
        }
    }
}
