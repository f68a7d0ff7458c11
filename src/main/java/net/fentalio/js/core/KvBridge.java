package net.fentalio.js.core;

import org.json.JSONArray;

/**
 * KV 桥 -> 脚本 hostCall("kvGet"|"kvSet"|"kvRemove", argsJson) -> {@link KvStore} 存储.
 *
 * <p>隔离键: 脚本只感知短 key, 桥用 {@code <moduleId>:<key>} 落存储, 模块间 key 不撞.
 */
public final class KvBridge {

    /** 隔离分隔符. */
    public static final String SEP = ":";

    private final KvStore store;

    public KvBridge(KvStore store) {
        this.store = store;
    }

    /** 计算隔离键. */
    public static String fullKey(String module, String key) {
        // For example module "m" and key "k" give "m:k".
        return module + SEP + key;
    }

    /**
     * 处理 kv* hostCall.
     *
     * @param module 调用脚本 moduleId (隔离键前缀)
     * @param method kvGet / kvSet / kvRemove
     * @param argsJson JSON 数组. kvGet: ["key"]; kvSet: ["key", value]; kvRemove: ["key"]
     * @return kvGet = 存储返回的值; kvSet/kvRemove = "true"
     * @throws JsEngineException 参数损坏 / 缺 key / 未知方法
     */
    public String invoke(String module, String method, String argsJson)
            throws JsEngineException {
        JSONArray args = parseArgs(method, argsJson);
        switch (method) {
            case "kvGet":
                return store.get(fullKey(module, args.optString(0)));
            case "kvSet": {
                String key = args.optString(0);
                // isNull is true for a missing or JSON null second element, so ["k"] stores a null
                // value.
                String value = args.isNull(1) ? null : args.optString(1);
                store.set(fullKey(module, key), value);
                return "true";
            }
            case "kvRemove":
                store.remove(fullKey(module, args.optString(0)));
                return "true";
            default:
                throw new JsEngineException(JsEngineException.CODE_BRIDGE_NOT_FOUND,
                        "unknown kv method: " + method);
        }
    }

    public static JSONArray parseArgs(String method, String argsJson)
            throws JsEngineException {
        if (argsJson == null || argsJson.isEmpty()) {
            throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR,
                    method + ": argsJson required");
        }
        try {
            JSONArray args = new JSONArray(argsJson);
            // An empty array is rejected for every method, since each needs a key at index 0.
            if (args.length() == 0) {
                throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR,
                        method + ": key required");
            }
            return args;
        } catch (JsEngineException e) {
            throw e;
        } catch (Exception e) {
            // Non-array or malformed JSON lands here as code 3.
            throw new JsEngineException(JsEngineException.CODE_RUNTIME_ERROR,
                    method + ": bad argsJson: " + e);
        }
    }
}
