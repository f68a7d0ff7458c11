/*
 * Keeps a key-to-value map and a value-to-key map side by side, so a pair can be found from either
 * end; put is the single method that writes both. Size, emptiness and both contains checks are
 * answered from the forward map.
 */
package net.fentalio.vsfa.v001v.common;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class HashBidiMap<K, V>
{
    private final Map<K,V> mKeyAndValueMap;
    private final Map<V,K> mValueAndKeyMap;

    public HashBidiMap()
    {
        mKeyAndValueMap = new HashMap<>();
        mValueAndKeyMap = new HashMap<>();
    }

    public boolean containsKey(K key) {
        return mKeyAndValueMap.containsKey(key);
    }
    public boolean containsValue(V value) {
        return mKeyAndValueMap.containsValue(value);
    }

    public @Nullable K getKeyByValue(V value) {
        return mValueAndKeyMap.get(value);
    }
    public @Nullable V getValueByKey(K key) {
        return mKeyAndValueMap.get(key);
    }

    public boolean isEmpty() {
        return mKeyAndValueMap.isEmpty();
    }
    public void put(K key, V value){
        boolean hadKey = mKeyAndValueMap.containsKey(key);
        V oldValue = mKeyAndValueMap.put(key, value);
        // The reverse entry for the old value is dropped only if it still points at this key. For
        // example, put("a",1) then put("a",2) leaves a→2 and 2→a, with 1 removed.
        if (hadKey) {
            K oldKey = mValueAndKeyMap.get(oldValue);
            if (oldKey == null ? key == null : oldKey.equals(key)) {
                mValueAndKeyMap.remove(oldValue);
            }
        }
        mValueAndKeyMap.put(value, key);
    }
    public int size() {
        return mKeyAndValueMap.size();
    }
}
