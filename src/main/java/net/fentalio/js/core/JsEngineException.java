/*
 * A checked exception that carries an integer failure code alongside its message, with constants
 * for codes 0 through 9. codeName turns a code into a short label for logs.
 */
package net.fentalio.js.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * JsEngine 异常统一出口。code 字段承载失败分类 · msg 字段给人类诊断。
 * <p>error code 0~9。</p>
 */
public final class JsEngineException extends Exception {

    /**
     * Kept only in source. It marks int parameters and returns that are meant to hold one of the
     * CODE_ constants, but nothing checks this at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Code {}

    /** 0 · 脚本源/文件不存在 */
    public static final int CODE_NOT_FOUND = 0;
    /** 1 · MD5 校验失败 */
    public static final int CODE_MD5_MISMATCH = 1;
    /** 2 · 脚本编译错误 */
    public static final int CODE_COMPILE_ERROR = 2;
    /** 3 · 运行期错误 */
    public static final int CODE_RUNTIME_ERROR = 3;
    /** 4 · 单次调用超时 */
    public static final int CODE_TIMEOUT = 4;
    /** 5 · 注入 / 宿主拒绝（越权 · 命名非法等） */
    public static final int CODE_INJECT_REJECTED = 5;
    /** 6 · 引擎不可用 */
    public static final int CODE_ENGINE_UNSUPPORTED = 6;
    /** 7 · 引擎初始化失败 */
    public static final int CODE_ENGINE_INIT_FAILED = 7;
    /** 8 · 签名校验失败 */
    public static final int CODE_SIGN_REJECTED = 8;
    /** 9 · 宿主函数或能力未注册 */
    public static final int CODE_BRIDGE_NOT_FOUND = 9;

    /**
     * Set once by either constructor. Any int is accepted, not only 0 to 9.
     */
    public final int code;

    public JsEngineException(@Code int code, String msg) {
        super(msg);
        this.code = code;
    }

    /**
     * Keeps the cause, as HostBridgeRegistry.invoke does when a host function throws.
     */
    public JsEngineException(@Code int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public @Code int getCode() {
        return code;
    }

    /** 错误码友好显示。 */
    public static String codeName(@Code int c) {
        // Codes outside the constants get a fallback label, for example 12 gives "Unknown(12)".
        switch (c) {
            case CODE_NOT_FOUND:            return "NOT_FOUND";
            case CODE_MD5_MISMATCH:         return "MD5_MISMATCH";
            case CODE_COMPILE_ERROR:        return "COMPILE_ERROR";
            case CODE_RUNTIME_ERROR:        return "RUNTIME_ERROR";
            case CODE_TIMEOUT:              return "TIMEOUT";
            case CODE_INJECT_REJECTED:      return "INJECT_REJECTED";
            case CODE_ENGINE_UNSUPPORTED:   return "ENGINE_UNSUPPORTED";
            case CODE_ENGINE_INIT_FAILED:   return "ENGINE_INIT_FAILED";
            case CODE_SIGN_REJECTED:        return "SIGN_REJECTED";
            case CODE_BRIDGE_NOT_FOUND:     return "BRIDGE_NOT_FOUND";
            default:                        return "Unknown(" + c + ")";
        }
    }
}
