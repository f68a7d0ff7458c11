/*
 * A list that reports its own mutations to registered DataSetObservers, throttled through a
 * Handler. Each overridden mutator calls super first and then posts a delayed change or invalidate
 * message. The Handler callback forwards that message to the DataSetObservable, which calls every
 * observer added with registerDataSetObserver. Observers stop receiving calls once they are passed
 * to unregisterDataSetObserver.
 */
package net.fentalio.vsfa.v001v.common;

import android.annotation.TargetApi;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * <pre> 仅表示这个List里面装的东西是一直在变化的, 注意: 增删类方法调用后会延迟(节流)通知外界
 * 例如 {@link #clear()}, {@link #add(Object)}, {@link #addAll(Collection)}, {@link #addAll(int, Collection)}, {@link #add(int, Object)},
 *
 * @param <K> 列表中元素的数据类型 </pre>
 */
public class ArrayListObservable<K> extends ArrayList<K>
{
    /**
     * Delay in milliseconds for each posted notification. Reposting resets the delay, so changes
     * at 0, 30 and 50 ms produce one notification at about 110 ms.
     */
    private static final int KEY_Throttle_Time = 60;

    private static final int KEY_what_notifyChanged = 0;
    private static final int KEY_what_notifyInvalidated = 1;
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    /**
     * The Handler is built without a Looper argument, so it binds to the Looper of the thread that
     * constructs the list, and observer callbacks run on that thread. Returning true marks every
     * message as handled.
     */
    private final Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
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

    public ArrayListObservable() {
        super();
    }

    public ArrayListObservable(int initialCapacity){
        super(initialCapacity);
    }

    public ArrayListObservable(@NonNull Collection<? extends K> c){
        super(c);
    }

    @Override
    public boolean add(K   o)
    {
        boolean result = super.add(o);
        notifyChanged();
        return result;
    }

    @Override
    public void add(int index, K element)
    {
        super.add(index, element);
        notifyChanged();
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends K> c)
    {
        boolean boolean_return = super.addAll(c);
        // The message is posted whether or not super changed the list, so adding an empty
        // collection still notifies observers.
        notifyChanged();
        return boolean_return;
    }

    @Override
    public boolean addAll(int index, @NonNull Collection<? extends K> c)
    {
        boolean boolean_return = super.addAll(index, c);
        notifyChanged();
        return boolean_return;
    }

    @Override
    public void   clear()
    {
        super.clear();
        // Clearing sends an invalidated notification rather than a changed one. The two message
        // types are throttled separately, so a clear followed by adds delivers both.
        notifyInvalidated();
    }

    private void notifyChanged()
    {
        // Removing the pending message before reposting collapses a burst of calls into one
        // notification after the last call.
        mHandler.removeMessages(KEY_what_notifyChanged);
        mHandler.sendEmptyMessageDelayed(KEY_what_notifyChanged, KEY_Throttle_Time);
    }

    private void notifyInvalidated()
    {
        mHandler.removeMessages(KEY_what_notifyInvalidated);
        mHandler.sendEmptyMessageDelayed(KEY_what_notifyInvalidated, KEY_Throttle_Time);
    }

    public  void registerDataSetObserver(DataSetObserver observer)
    {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public K remove(int index)
    {
        K result = super.remove(index);
        notifyChanged();
        return result;
    }

    @Override
    public boolean remove(Object o)
    {
        boolean boolean_return = super.remove(o);
        notifyChanged();
        return boolean_return;
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> c)
    {
        boolean result = super.removeAll(c);
        // Like clear, bulk removal by collection reports invalidation, whereas remove and removeIf
        // report a change.
        notifyInvalidated();
        return result;
    }

    /**
     * TargetApi only suppresses the lint check. removeIf and replaceAll exist on the runtime list
     * only from API level N, so callers must be on N or later.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean removeIf(Predicate<? super K> filter)
    {
        boolean result = super.removeIf(filter);
        notifyChanged();
        return result;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void replaceAll(UnaryOperator<K> operator)
    {
        super.replaceAll(operator);
        notifyChanged();
    }

    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        mDataSetObservable.unregisterObserver(observer);
    }
}
