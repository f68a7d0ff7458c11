package net.fentalio.js.core;

/**
 * KV 存储注入 — KvBridge 经此访问持久存储.
 *
 * <p>CORE 库只依赖本接口, 不依赖具体宿主键值存储实现.
 * key 已在上游加 {modId}: 前缀做跨模块隔离 — 本口只管原样存取.
 */
public interface KvStore {

    /** 读 key 返其 value. */
    String get(String key);

    /** 写 key=value. value 可为 null. */
    void set(String key, String value);

    /** 删 key. */
    void remove(String key);
}
