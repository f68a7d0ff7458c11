package net.fentalio.framework;

import android.content.Context;
import android.widget.Filter;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * 支持泛型过滤的适配器
 */
public abstract class BaseAdapterEx4<T, FilterType> extends BaseAdapterEx3<T>
{
    /**
     * Constructor
     *
     * @param context  The current context.
     * @param resource The resource ID for a layout file
     */
    @SuppressWarnings("unused")
    public BaseAdapterEx4(Context context, @LayoutRes int resource)
    {
        // Passes through to the base adapter with no initial data source.
        super(context, resource);
    }

    /**
     * Constructor
     *
     * @param context             The current context.
     * @param resource            The resource ID for a layout file
     * @param datasourceAppointed The datasourceAppointed to represent in the ListView.
     */
    public BaseAdapterEx4(Context context, @LayoutRes int resource, @Nullable List<T> datasourceAppointed)
    {
        super(context, resource, datasourceAppointed);
    }

    /**
     * The text-based entry points are closed off so every filter goes through a FilterType.
     */
    @Override
    @Deprecated
    public void filter(CharSequence constraint)
    {
        throw new UnsupportedOperationException("Use filter(final FilterType filterType) instead!");
    }
    /**
     * 不支持，请使用filter(FilterType, FilterListener)
     * @param constraint 过滤条件
     * @param listener   过滤结果回调
     */
    @Override
    @Deprecated
    public final void filter(CharSequence constraint, Filter.FilterListener listener){
        throw new UnsupportedOperationException("Use filter(final FilterType filterType) instead!");
    }

    /**
     * 不支持，请使用filter(FilterType)
     * @param constraint 过滤条件
     */
    @Override
    @Deprecated
    public final void filter(Object... constraint)
    {
        throw new UnsupportedOperationException("Use filter(final FilterType filterType) instead!");
    }
    /**
     * 注册过滤条件，并触发过滤
     * @param filterType 过滤条件
     */
    public void filter(@NonNull FilterType filterType){
        // Calls the base class directly, bypassing this class's own filter(Object...), which
        // throws.
        super.filter(filterType);
    }

    /**
     * 注册过滤条件，并触发过滤
     * @param filterType 过滤条件
     * @param listener   过滤结果回调
     */
    public void filter(@NonNull FilterType filterType, Filter.FilterListener listener){
        super.filter(listener, filterType);
    }

    /**
     * 将第一个过滤参数作为FilterType转交给performFiltering(List, FilterType)；没有参数时返回原数据
     * @param realValues 数据源
     * @param text       未使用
     * @param vars       过滤参数
     * @return 过滤结果
     */
    @Override
    @Deprecated
    @Nullable
    protected final List<T> performFiltering(@NonNull final List<T> realValues, @Nullable final CharSequence text, final Object... vars){
        // Only the first argument is used. With no arguments, or a null first one, the source list
        // comes back unfiltered, so the abstract overload never gets a null filterType.
        if(vars == null || vars.length == 0 || vars[0] == null){
            return realValues;
        }else{
            // The cast is unchecked; a value of another type fails only where the subclass uses
            // it.
            return performFiltering(realValues, (FilterType)vars[0]);
        }
    }

    /**
     * 执行过滤（通常在新的线程中运行）
     * @param realValues    数据源
     * @param filterType    过滤条件
     * @return 过滤结果
     */
    @Nullable
    protected abstract List<T> performFiltering(@NonNull final List<T> realValues, @NonNull final FilterType filterType);

    /**
     * 使用之前注册的过滤条件重新过滤；没有过滤条件时直接刷新
     */
    @Override
    public void refilter()
    {
        // The field is read once so that the check and the call see the same array.
        Object[] filterConstraintArgs = this.mFilterConstraintArgs;
        if(filterConstraintArgs != null && filterConstraintArgs.length > 0){
            super.filter(filterConstraintArgs);
        }else{
            // With no filter registered, this only refreshes and keeps the full data.
            refresh();
        }
    }
}
