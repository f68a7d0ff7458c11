package net.fentalio.vsfa.v020v.sync;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * 当执行全量初始化后,将自动清理本缓存
 */
public class WhenFullInitSyncThenAutoClearCache {


    @Deprecated
    public interface OnGetDefaultValue<T>{
        T onGetDefaultValue(@NonNull String key);
    }

    /**
     * One static map shared by every caller. Each call below holds the class lock, so PreCachedHelper
     * filling it on its own thread cannot corrupt it while the main thread reads it. A containsKey
     * then get pair is still two calls.
     */
    private static final Map<String, Object> sCacheMap=new HashMap<>();

    public static synchronized void clear(){
        sCacheMap.clear();
    }

    public static synchronized boolean containsKey(String key){
        return sCacheMap.containsKey(key);
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException where the result is
     * assigned. Null means either a missing key or a stored null; containsKey tells them apart.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(String key) {
        return (T)sCacheMap.get(key);
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    public static<T> T get(@NonNull String key,@NonNull OnGetDefaultValue<T> onGetDefaultValue){
        // A null default is cached too, so the factory runs only once per key.
        if(containsKey(key)){
            return get(key);
        }else{
            return put(key, onGetDefaultValue.onGetDefaultValue(key));
        }
    }

    public static synchronized <T> T put(String key, T value){
        sCacheMap.put(key,value);
        return value;
    }
    public static synchronized void remove(String key){
        sCacheMap.remove(key);
    }
}
