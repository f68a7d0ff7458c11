package net.fentalio.js.core;

/**
 * 宿主桥 · 把宿主 Java 方法按名字暴露给脚本。
 */
public interface HostBridge {
    /** 调用宿主 Java 方法。 */
    String invoke(String name, String argsJson) throws JsEngineException;
}
