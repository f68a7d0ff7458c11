package net.fentalio.framework;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.widget.EditTextEx;

/**
 * 使用ViewHolder的适配器：按构造时的布局创建行视图，复用时取回缓存的ViewHolder，子类只需实现convertView绑定数据
 */
public abstract class BaseAdapterEx3<T> extends BaseAdapterEx<T> {

    public BaseAdapterEx3(Context context, @LayoutRes int resource) {
        super(context, resource);
    }

    public BaseAdapterEx3(Context context, @LayoutRes int resource, @Nullable List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, T item) {
        if (convertView == null) {
            convertView = mInflater.inflate(mItemLayoutResId, parent, false);
        }
        //子类可自行创建行视图后调用本方法，此时行视图上还没有ViewHolder
        ViewHolder holder = convertView.getTag() instanceof ViewHolder ? (ViewHolder) convertView.getTag() : new ViewHolder(convertView, parent);
        holder.position = position;
        convertView(holder, item);
        return convertView;
    }

    /**
     * 将数据绑定到行视图
     */
    public abstract void convertView(@NonNull ViewHolder holder, @NonNull T item);

    /**
     * 默认不过滤，返回原数据
     */
    @Override
    protected List<T> performFiltering(@NonNull List<T> originalValues, CharSequence constraint, Object... args) {
        return originalValues;
    }

    /**
     * 行视图及其子视图的缓存(按id)；创建时设为行视图的tag
     */
    public static class ViewHolder {
        public final View convertView;
        @Nullable
        public final ViewGroup parent;
        public int position;
        private final SparseArray<View> mViews = new SparseArray<>();
        @Nullable
        private Object mTag;

        public ViewHolder(@NonNull View convertView, @Nullable ViewGroup parent) {
            this.convertView = convertView;
            this.parent = parent;
            convertView.setTag(this);
        }

        /**
         * 行视图的tag是ViewHolder本身，行的数据等可存放在这里
         */
        public void setTag(@Nullable Object tag) {
            mTag = tag;
        }

        @Nullable
        public Object getTag() {
            return mTag;
        }

        /**
         * 替换缓存的视图(如ViewStub展开后的真实视图)
         */
        public void putView(@IdRes int id, View view) {
            mViews.put(id, view);
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(@IdRes int id) {
            View view = mViews.get(id);
            if (view == null) {
                view = convertView.findViewById(id);
                mViews.put(id, view);
            }
            return (V) view;
        }

        public TextView getTextView(@IdRes int id) {
            return getView(id);
        }

        public EditText getEditText(@IdRes int id) {
            return getView(id);
        }

        public EditTextEx getEditTextEx(@IdRes int id) {
            return getView(id);
        }

        public MultiAutoCompleteTextView getMultiAutoCompleteTextView(@IdRes int id) {
            return getView(id);
        }

        public Button getButton(@IdRes int id) {
            return getView(id);
        }

        public CheckBox getCheckBox(@IdRes int id) {
            return getView(id);
        }

        public CheckedTextView getCheckedTextView(@IdRes int id) {
            return getView(id);
        }

        public Checkable getCheckableView(@IdRes int id) {
            return (Checkable) getView(id);
        }

        public ImageView getImageView(@IdRes int id) {
            return getView(id);
        }

        public GridView getGridView(@IdRes int id) {
            return getView(id);
        }

        public ListView getListView(@IdRes int id) {
            return getView(id);
        }

        public WebView getWebView(@IdRes int id) {
            return getView(id);
        }
    }
}
