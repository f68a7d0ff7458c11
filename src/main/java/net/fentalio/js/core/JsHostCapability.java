package net.fentalio.js.core;

/**
 * 宿主能力接口 —— CapabilityBridge 把 JS 端 hostCall(method, argsJson) 路由到这里.
 *
 * <p>APP 宿主实现本接口并注入, CORE 侧不写这些真值.
 */
public interface JsHostCapability {

    /**
     * DMS 请求中继.
     *
     * @param dmsAction   业务动作
     * @param dmsParamsJson 业务参数 JSON 字符串
     * @param dmsMethod   请求方式
     * @param dialog      是否显示对话框
     * @param dialogMessage 对话框文案
     * @return 结果字符串
     */
    String dmsRequest(String dmsAction, String dmsParamsJson, String dmsMethod,
                      boolean dialog, String dialogMessage) throws JsEngineException;

    /**
     * 会话/上下文查询.
     * @param sessionMethod "getLoginEntity" / "getCurrentRoleId"
     * @return 结果字符串
     */
    String session(String sessionMethod) throws JsEngineException;

    /**
     * 数据库查询.
     *
     * @param dbMethod 方法名: getListAsJsonByArgs/getMapAsJsonByArgs/
     *                 getRowListAsJsonByArgs/getIdAndRowMapAsJsonByArgs/getStringByArgs
     * @param sql      SQL 文本
     * @param argsJson JSON 数组字符串, 按位置传给 sql 的 ? 占位
     * @return 结果字符串
     */
    String db(String dbMethod, String sql, String argsJson) throws JsEngineException;

    /**
     * 文件访问.
     *
     * @param fsMethod 'readFile' / 'listFiles'
     * @param path     文件路径
     * @return 结果字符串
     */
    String fs(String fsMethod, String path) throws JsEngineException;

    /**
     * 宿主时钟, 供脚本的 Date.now 使用.
     *
     * @return 当前时间 ms
     */
    long now();
}
