package net.fentalio.js.core;

/**
 * 引擎类别 —— {@link JsEngineFactory#createDefault(int, JsEngineListener)} 的 kind 取值.
 */
public final class JsEngineKind {
    public static final int RHINO = 0;
    public static final int QUICKJS = 1;
    public static final int ANDROIDX = 2;

    private JsEngineKind() {
    }

    /** 日志用名称; 未知值返回 "UNKNOWN(kind)". */
    public static String name(int kind) {
        switch (kind) {
            case RHINO:
                return "RHINO";
            case QUICKJS:
                return "QUICKJS";
            case ANDROIDX:
                return "ANDROIDX";
            default:
                return "UNKNOWN(" + kind + ")";
        }
    }
}
