package net.fentalio.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.exception.LogEx;

/**
 * 带过滤的列表适配器。
 * <p>原数据(OriginalItems)按引用保存，调用方修改原列表后refresh即可显示；
 * 注册过的过滤条件(文本与参数)在refresh时重新应用，filter/refilter在后台线程执行performFiltering。
 */
public abstract class BaseAdapterEx<T> extends BaseAdapter implements Filterable, Filter.FilterListener {
    private static final String TAG = "BaseAdapterEx";

    public Context mContext;
    protected LayoutInflater mInflater;
    @LayoutRes
    protected int mItemLayoutResId;

    @NonNull
    private List<T> mOriginalItems;
    /**
     * 当前显示的数据：设置原数据时即为原数据本身，过滤后为过滤结果
     */
    @NonNull
    private List<T> mItems;

    @Nullable
    protected CharSequence mFilterConstraintText;
    @Nullable
    protected Object[] mFilterConstraintArgs;
    private boolean mIsHadFilterConstraint;

    private boolean mIsForceInvokePerformFiltering;
    /**
     * 上次执行过滤时的条件与原数据，用于条件未变时跳过performFiltering
     */
    @Nullable
    private List<T> mLastFilteredSource;
    private int mLastFilteredSourceSize = -1;
    @Nullable
    private CharSequence mLastFilteredText;
    @Nullable
    private Object[] mLastFilteredArgs;

    @Nullable
    private Filter mFilter;
    @Nullable
    private Filter.FilterListener mFilterListener;

    public BaseAdapterEx(Context context) {
        this(context, 0, null);
    }

    public BaseAdapterEx(Context context, @LayoutRes int resource) {
        this(context, resource, null);
    }

    public BaseAdapterEx(Context context, @LayoutRes int resource, @Nullable List<T> objects) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItemLayoutResId = resource;
        mOriginalItems = objects == null ? new ArrayList<T>() : objects;
        mItems = mOriginalItems;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * 由数据汇总出的附加信息(如搜索框的选项)，默认没有
     */
    @Nullable
    public Object getExtraData() {
        return null;
    }

    //region 数据

    /**
     * 替换原数据(按引用保存)并显示全部，之后调用refresh会重新应用已注册的过滤条件
     */
    public void setOriginalItems(@Nullable List<T> originalItems) {
        mOriginalItems = originalItems == null ? new ArrayList<T>() : originalItems;
        mItems = mOriginalItems;
        mLastFilteredSource = null;
    }

    /**
     * 替换原数据并按给定参数过滤
     */
    public void setOriginalItemsAndFilter(@Nullable List<T> originalItems, Object... args) {
        setOriginalItems(originalItems);
        filter(args);
    }

    /**
     * 原数据(未过滤)
     */
    @NonNull
    public List<T> getOriginaItems() {
        return mOriginalItems;
    }

    /**
     * 当前显示的数据(过滤后)
     */
    @NonNull
    public List<T> getItems() {
        return mItems;
    }

    /**
     * 直接替换当前显示的数据(不影响原数据)；过滤结果也经此设置
     */
    public void setItems(@Nullable List<T> items) {
        mItems = items == null ? new ArrayList<T>() : items;
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public T getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 没有可复用的行时按构造时给出的布局加载一行，子类直接使用传入的convertView
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null && mItemLayoutResId != 0) {
            convertView = mInflater.inflate(mItemLayoutResId, parent, false);
        }
        return getView(position, convertView, parent, getItem(position));
    }

    public abstract View getView(int position, View convertView, ViewGroup parent, T item);

    /**
     * 重新应用已注册的过滤条件(没有时保持当前显示的数据)并刷新界面；不在主线程调用时转到主线程执行
     */
    public void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::refresh);
            return;
        }
        if (mIsHadFilterConstraint) {
            List<T> source = mOriginalItems;
            setItems(performFilteringSafely(new ArrayList<>(source), mFilterConstraintText, mFilterConstraintArgs));
            rememberLastFiltered(source, mFilterConstraintText, mFilterConstraintArgs);
        }
        notifyDataSetChanged();
    }
    //endregion

    //region 过滤

    /**
     * 条件未变时是否仍执行performFiltering(结果还依赖于条件之外的状态时设为true)
     */
    public void setIsForceInvokePerformFiltering(boolean isForceInvokePerformFiltering) {
        mIsForceInvokePerformFiltering = isForceInvokePerformFiltering;
    }

    public void setFilterListener(@Nullable Filter.FilterListener filterListener) {
        mFilterListener = filterListener;
    }

    public void filter(CharSequence constraint) {
        filter(constraint, (Filter.FilterListener) null);
    }

    public void filter(CharSequence constraint, Filter.FilterListener listener) {
        filterNow(constraint, new Object[0], listener);
    }

    public void filter(Object... constraint) {
        filter((Filter.FilterListener) null, constraint);
    }

    public void filter(Filter.FilterListener listener, Object... constraint) {
        Object[] args = constraint == null ? new Object[0] : constraint;
        filterNow(Arrays.toString(args), args, listener);
    }

    /**
     * 用之前注册的过滤条件重新过滤；没有过滤条件时只刷新
     */
    public void refilter() {
        if (mIsHadFilterConstraint) {
            filterNow(mFilterConstraintText, mFilterConstraintArgs, null);
        } else {
            refresh();
        }
    }

    private void filterNow(@Nullable CharSequence text, @NonNull Object[] args, @Nullable final Filter.FilterListener listener) {
        mFilterConstraintText = text;
        mFilterConstraintArgs = args;
        mIsHadFilterConstraint = true;
        final Filter.FilterListener filterListener = listener != null ? listener : mFilterListener != null ? mFilterListener : this;
        if (!mIsForceInvokePerformFiltering && mLastFilteredSource == mOriginalItems
                && mLastFilteredSourceSize == mOriginalItems.size()
                && android.text.TextUtils.equals(mLastFilteredText, text) && Arrays.equals(mLastFilteredArgs, args)) {
            //条件与数据都没有变化
            notifyDataSetChanged();
            if (filterListener != null) {
                filterListener.onFilterComplete(getCount());
            }
            return;
        }
        getFilter().filter(text, filterListener);
    }

    /**
     * 过滤完成(没有指定过滤监听时回调到此处)
     */
    @Override
    public void onFilterComplete(int count) {
    }

    /**
     * 清除已注册的过滤条件并显示全部原数据
     */
    public void clearFilter() {
        mFilterConstraintText = null;
        mFilterConstraintArgs = null;
        mIsHadFilterConstraint = false;
        mLastFilteredSource = null;
        setItems(mOriginalItems);
        notifyDataSetChanged();
    }

    private List<T> performFilteringSafely(@NonNull List<T> source, @Nullable CharSequence text, @Nullable Object[] args) {
        try {
            List<T> result = performFiltering(source, text, args == null ? new Object[0] : args);
            return result == null ? new ArrayList<T>() : result;
        } catch (Exception ex) {
            LogEx.e(TAG, "performFiltering", this.getClass().getName(), ex);
            return source;
        }
    }

    private void rememberLastFiltered(List<T> source, CharSequence text, Object[] args) {
        mLastFilteredSource = source;
        mLastFilteredSourceSize = source.size();
        mLastFilteredText = text;
        mLastFilteredArgs = args;
    }

    /**
     * 执行过滤（通常在新的线程中运行）
     *
     * @param originalValues 原数据的副本
     * @param constraint     文本过滤条件，按参数过滤时为参数拼成的文本(不为空)
     * @param args           参数过滤条件，按文本过滤时为空数组
     * @return 过滤结果
     */
    protected abstract List<T> performFiltering(@NonNull List<T> originalValues, CharSequence constraint, Object... args);

    /**
     * 选中某项后在输入框中显示的文本(用于AutoCompleteTextView)
     */
    public CharSequence convertResultToStringEx(T resultValue) {
        return resultValue == null ? "" : String.valueOf(resultValue);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new InnerFilter();
        }
        return mFilter;
    }

    private class InnerFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            //文本与参数取自发起过滤时注册的条件
            final CharSequence text = mFilterConstraintText;
            final Object[] args = mFilterConstraintArgs;
            final List<T> source = mOriginalItems;
            List<T> result = performFilteringSafely(new ArrayList<>(source), text, args);
            FilterResults results = new FilterResults();
            results.values = new Object[]{result, source, text, args};
            results.count = result.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Object[] values = (Object[]) results.values;
            List<T> source = (List<T>) values[1];
            if (source != mOriginalItems) {
                //过滤期间原数据已被替换，按新数据重新过滤
                refresh();
                return;
            }
            setItems((List<T>) values[0]);
            rememberLastFiltered(source, (CharSequence) values[2], (Object[]) values[3]);
            notifyDataSetChanged();
        }

        @SuppressWarnings("unchecked")
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return convertResultToStringEx((T) resultValue);
        }
    }
    //endregion
}
