package net.fentalio.js.core.quickjs;

import net.fentalio.js.core.HostBridge;

/**
 * 纯 JNI 映射：只把 {@code libeasyjs-full.so} 的 native 声明映射成 Java native 方法，由 {@link QuickJsEngine} 直接调用。
 */
final class QuickJsNative {
    static {
        // Runs once on first use of this class; if the library cannot load, every native call here
        // fails.
        System.loadLibrary("easyjs-full");
    }

    private QuickJsNative() {
    }

    /** init: module + HostBridge + 内存上限 → 返回 0=失败，非0=handle */
    public static native long init(String module, HostBridge bridge, long memoryLimit);

    /** 以源码方式执行脚本 */
    public static native void evalSource(long handle, String source, String filename);

    /** 执行 bytecode */
    public static native void evalBytecode(long handle, byte[] bytecode);

    /** 执行 wrapper script 并返回其结果字符串 */
    public static native String evalWrapper(long handle, String script, long timeoutMs);

    /** 释放 handle */
    public static native void destroy(long handle);
}
