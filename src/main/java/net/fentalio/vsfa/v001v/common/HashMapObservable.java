/*
 * A HashMap that tells registered DataSetObservers when its contents change and merges bursts of
 * changes into one notice. Each overridden mutator first performs the map operation and then posts
 * a delayed Handler message. The Handler callback turns that message into notifyChanged, or into
 * notifyInvalidated after clear.
 */
package net.fentalio.vsfa.v001v.common;

import android.annotation.TargetApi;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class HashMapObservable<K, V> extends HashMap<K, V> {
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    private static final int KEY_Throttle_Time = 60;
    private static final int KEY_what_notifyChanged = 0;
    private static final int KEY_what_notifyInvalidated = 1;
    /**
     * The Handler is built without an explicit Looper, so it uses the Looper of the constructing
     * thread; the map must be created on a thread that has one, and observers are called back on
     * that thread.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case KEY_what_notifyChanged:
                    mDataSetObservable.notifyChanged();break;
                case KEY_what_notifyInvalidated:
                    mDataSetObservable.notifyInvalidated();break;
            }
            return true;
        }
    });

    public HashMapObservable()
    {
        super();
    }

    public HashMapObservable(int initialCapacity) {
        super(initialCapacity);
    }

    public HashMapObservable(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public HashMapObservable(Map<? extends K, ? extends V> m) {
        super(m);
    }

    @Override
    public void clear() {
        super.clear();
        notifyInvalidated();
    }

    private void notifyChanged(){
        // Removing the pending message before reposting restarts the 60 ms delay, so puts at 0, 30
        // and 50 ms produce a single notice at about 110 ms.
        mHandler.removeMessages(KEY_what_notifyChanged);
        mHandler.sendEmptyMessageDelayed(KEY_what_notifyChanged, KEY_Throttle_Time);
    }

    private void notifyInvalidated(){
        mHandler.removeMessages(KEY_what_notifyInvalidated);
        mHandler.sendEmptyMessageDelayed(KEY_what_notifyInvalidated, KEY_Throttle_Time);
    }

    @Override
    public V put(K key, V value) {
        V result = super.put(key, value);
        notifyChanged();
        return result;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        super.putAll(m);
        notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public V remove(Object key) {
        // This notifies even when the key was absent; replace likewise notifies when it returns
        // false.
        V result = super.remove(key);
        notifyChanged();
        return result;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        boolean result = super.replace(key, oldValue, newValue);
        notifyChanged();
        return result;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) {
        super.replaceAll(function);
        notifyChanged();
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }
}
