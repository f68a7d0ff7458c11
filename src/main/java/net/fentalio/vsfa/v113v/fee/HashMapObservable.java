/*
 * A HashMap that notifies registered DataSetObservers when its contents change. put, putAll,
 * remove and both replace methods schedule a debounced "changed" notification, and clear schedules
 * an "invalidated" one. Both are delivered through a Handler after 60 ms without further calls of
 * the same kind. Observers are added and removed through registerDataSetObserver and
 * unregisterDataSetObserver.
 */
package net.fentalio.vsfa.v113v.fee;

import android.annotation.TargetApi;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * HashMap改造类，可以在添加时，移除时通知观察者
 */
public class HashMapObservable<K,V> extends HashMap<K, V> {
    /**
     * Holds the observers; it is fired only from the handler callback, never directly by the
     * mutating methods.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    public HashMapObservable() {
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
        // A clear counts as invalidation, not change. It uses its own message code, so a pending
        // "changed" message is not cancelled and both can fire.
        super.clear();
        notifyInvalidated();
    }
    private static final int KEY_what_notifyChanged = 0;
    private static final int KEY_what_notifyInvalidated = 1;
    private static final int KEY_Throttle_Time = 60;//防抖时间60毫秒
    /**
     * Created without an explicit Looper, so it binds to the constructing thread's Looper: the map
     * must be built on a thread that has one, and observers run on that thread.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                case KEY_what_notifyChanged:
                    mDataSetObservable.notifyChanged();
                    break;
                case KEY_what_notifyInvalidated:
                    mDataSetObservable.notifyInvalidated();
                    break;
            }
            return true;
        }
    });
    private void notifyChanged(){
        // Each call cancels the pending message and reschedules it. Calls at 0, 30 and 50 ms give
        // one notification, at 110 ms.
        mHandler.removeMessages(KEY_what_notifyChanged);
        mHandler.sendEmptyMessageDelayed(KEY_what_notifyChanged, KEY_Throttle_Time);
    }
    private void notifyInvalidated(){
        mHandler.removeMessages(KEY_what_notifyInvalidated);
        mHandler.sendEmptyMessageDelayed(KEY_what_notifyInvalidated, KEY_Throttle_Time);
    }

    @Override
    public V put(K key, V value) {
        V v = super.put(key, value);
        notifyChanged();
        return v;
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
    public V remove(Object o) {
        // Notifies even when the key was absent and nothing was removed.
        V v = super.remove(o);
        notifyChanged();
        return v;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean replace(K key, V oldValue, V newValue) {
        // Notifies even when the replace fails and returns false.
        boolean b = super.replace(key, oldValue, newValue);
        notifyChanged();
        return b;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) {
        super.replaceAll(function);
        notifyChanged();
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }
}
