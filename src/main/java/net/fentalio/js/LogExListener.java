/*
 * Forwards engine listener callbacks to LogEx under the fixed tag EasyJS, picking the LogEx level
 * method from the callback level; fallbacks are always logged at warning level with the module and
 * reason.
 */
package net.fentalio.js;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.js.core.JsEngineListener;

/**
 * 把 {@link JsEngineListener} 的回调转到 LogEx 日志体系。
 */
public final class LogExListener implements JsEngineListener {
    public static final String TAG = "EasyJS";
    @Override public void onLog(int level, String event, Object... extras) {
        String qMessage = event;
        // Puts the event first and the extras after it in one flat array, so event "x" with extras
        // [a, b] is passed to LogEx as [x, a, b].
        Object[] qArgs = new Object[extras.length+1];
        qArgs[0] = qMessage;
        System.arraycopy(extras, 0, qArgs, 1, extras.length);
        switch (level) {
            case LEVEL_D: LogEx.d(TAG, qArgs); break;
            case LEVEL_I: LogEx.i(TAG, qArgs); break;
            case LEVEL_W: LogEx.w(TAG, qArgs); break;
            default: LogEx.e(TAG, qArgs); break;
        }
    }
    @Override public void onFallback(String module, String reason) {
        LogEx.w(TAG, "onFallback", "module", module, "reason", reason);
    }
}
