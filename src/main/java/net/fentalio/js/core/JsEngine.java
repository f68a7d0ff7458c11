package net.fentalio.js.core;

/**
 * EasyJS 脚本引擎接口。调用方应通过接口引用引擎实现。
 */
public interface JsEngine {

    /**
     * 初始化 VM 并载入脚本源码。
     *
     * @param script 脚本源代码
     * @throws JsEngineException 初始化或编译失败
     */
    void init(String script) throws JsEngineException;

    /**
     * 在已 init 的 VM 上调用一个全局函数。
     *
     * @param functionName 函数名
     * @param argsJson     JSON 数组形式 args · 如 {@code "[1,2,null]"}
     * @param timeoutMs    单次调用超时（ms）
     * @return             JSON 字符串形式返回值
     * @throws JsEngineException CODE_TIMEOUT / CODE_RUNTIME_ERROR 等
     */
    String callFunction(String functionName, String argsJson, long timeoutMs)
            throws JsEngineException;

    /**
     * 把宿主侧 API 作为一段 JS 代码载入 VM · 供业务模块调用。
     *
     * @param apiJs 宿主 API JS 源文本
     * @throws JsEngineException 载入失败
     */
    void evalHostApi(String apiJs) throws JsEngineException;

    /** 释放资源 · 清空 VM 状态。 */
    void destroy();
}
