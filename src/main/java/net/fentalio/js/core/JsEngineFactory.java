package net.fentalio.js.core;

import java.lang.reflect.Constructor;

import net.fentalio.js.core.quickjs.QuickJsEngine;

/**
 * 引擎工厂 —— {@link JsScriptRuntime} 通过本工厂拿到 {@link JsEngine} 实例, 不写死用哪个引擎.
 *
 * <ol>
 *   <li>用 {@link #createDefault(int, JsEngineListener)} 拿一个按引擎类别装配的默认工厂:
 *       QuickJS 直接构造, Rhino / androidx 通过反射实例化 (库本身不强依赖这些对比引擎)</li>
 *   <li>完全自定义 —— 提供一个 lambda {@code (module, provider, bridge) -> ...}</li>
 * </ol>
 */
public interface JsEngineFactory {

    /**
     * 创建一个引擎实例. 调用方负责在不用时 {@link JsEngine#destroy()}.
     *
     * @return 引擎实例; 无法创建时抛 JsEngineException
     */
    JsEngine create(
            String module,
            ScriptSourceProvider provider,
            HostBridge bridge) throws JsEngineException;

    /**
     * 默认工厂 —— 按 {@code kind} 选择引擎.
     *
     * @param kind  0 = Rhino (反射), 1 = QuickJS, 2 = androidx (反射); 其他值在 create 时抛 JsEngineException
     * @param listener 当前未使用
     */
    static JsEngineFactory createDefault(int kind, JsEngineListener listener) {
        // The kind is checked only when create runs, so an unknown kind still yields a factory and
        // fails on first use.
        return (module, provider, bridge) -> {
            switch (kind) {
                case JsEngineKind.RHINO:
                    return createByReflection(
                            "net.fentalio.js.core.rhino.RhinoJsEngine", module, provider, bridge);
                case JsEngineKind.QUICKJS:
                    return new QuickJsEngine(module, provider, bridge);
                case JsEngineKind.ANDROIDX:
                    // 类不在本构建中时抛 JsEngineException.
                    return createByReflection(
                            "net.fentalio.js.core.androidx.AndroidxJsEngine", module, provider, bridge);
                default:
                    // Codes are plain ints; 7 is used for every engine creation failure in this
                    // file.
                    throw new JsEngineException(JsEngineException.CODE_ENGINE_INIT_FAILED,
                            "engine kind not wired yet: " + JsEngineKind.name(kind));
            }
        };
    }

    static JsEngine createByReflection(
            String className,
            String module,
            ScriptSourceProvider provider,
            HostBridge bridge) throws JsEngineException {
        // 3 参构造 (第 3 参为 HostBridge) 或 2 参构造, 取先找到的
        try {
            Class<?> clazz = Class.forName(className);
            // Constructors are tried in the order reflection returns them, which is not specified;
            // the first with three parameters ending in a HostBridge, or with exactly two, wins.
            for (Constructor<?> c : clazz.getDeclaredConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                if (p.length == 3 && HostBridge.class.isAssignableFrom(p[2])) {
                    return (JsEngine) c.newInstance(module, provider, bridge);
                }
                if (p.length == 2) {
                    return (JsEngine) c.newInstance(module, provider);
                }
            }
            // Reached when no constructor matches either shape.
            throw new JsEngineException(JsEngineException.CODE_ENGINE_INIT_FAILED, "no known constructor: " + className);
        } catch (ClassNotFoundException e) {
            // 引擎类不在 CLASSPATH
            throw new JsEngineException(JsEngineException.CODE_ENGINE_INIT_FAILED,
                    className + " not in this build (对比引擎仅在 APP 自测包, 库 AAR 只含 QuickJS)");
        } catch (ReflectiveOperationException e) {
            // This also covers constructors that are inaccessible or that throw; both become code
            // 7.
            throw new JsEngineException(JsEngineException.CODE_ENGINE_INIT_FAILED,
                    "engine create failed: " + className + ": " + e.getMessage());
        }
    }
}
