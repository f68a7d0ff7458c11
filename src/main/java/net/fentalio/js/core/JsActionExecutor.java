package net.fentalio.js.core;

/**
 * EasyJsHooks Action 执行器 · 按 action 名注册到白名单。
 *
 * <p>{@link #execute(String, String)} 经 {@link MainThreadPoster} 投递执行 ·
 * 由实现方负责线程安全；{@link EasyJsHooks} 对未注册 Action 只 log 不执行。</p>
 *
 * <p>白名单只判 action 字段；其余参数由具体 action 自己解析。</p>
 */
public interface JsActionExecutor {

    /**
     * 执行 Action。
     *
     * @param action   action 字段
     * @param argsJson action 对象的 JSON 字符串（含 action 本身字段）
     * @throws JsEngineException 执行失败（EasyJsHooks 会捕获并 log）
     */
    void execute(String action, String argsJson) throws JsEngineException;
}
