package net.fentalio.framework;

import android.util.LruCache;

/**
 * 按sizeOf计算容量的LRU缓存
 */
public class LruCacheEx<K, V> extends LruCache<K, V> {
    /**
     * @param maxSize 最大容量(单位由sizeOf决定)
     */
    public LruCacheEx(int maxSize) {
        super(maxSize);
    }
}
