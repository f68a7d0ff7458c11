/*
 * Receives engine log and fallback events; onLog takes a LEVEL_D..LEVEL_E value (0 to 3) and a tag
 * followed by alternating key/value arguments.
 */
package net.fentalio.js.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 引擎内部日志/告警出口.
 */
public interface JsEngineListener {

    int LEVEL_D = 0;
    int LEVEL_I = 1;
    int LEVEL_W = 2;
    int LEVEL_E = 3;

    @Retention(RetentionPolicy.SOURCE)
    @interface Level {}

    /** 日志: tag 后跟成对的键值参数. */
    void onLog(@Level int level, String tag, Object... kv);

    /**
     * 一次降级事件.
     */
    void onFallback(String fromEngine, String toEngine);
}
