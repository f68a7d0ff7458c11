package net.fentalio.framework.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Callable;

import net.fentalio.framework.exception.LogEx;

/**
 * 视图的查找、布局参数设置与布局完成后的回调
 */
public final class ViewUtils {
    private static final String TAG = "ViewUtils";

    private ViewUtils() {
    }

    /**
     * 沿父视图向上找到最顶层的View(其父不再是View)
     */
    @NonNull
    public static View getRootParentView(@NonNull View view) {
        View root = view;
        ViewParent parent = root.getParent();
        while (parent instanceof View) {
            root = (View) parent;
            parent = root.getParent();
        }
        return root;
    }

    /**
     * 同一父视图中相对view偏移offset位置的兄弟视图，如-1为前一个、1为后一个；没有时返回null
     */
    @Nullable
    public static View getSiblingView(@NonNull View view, int offset) {
        ViewParent parent = view.getParent();
        if (!(parent instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) parent;
        int index = group.indexOfChild(view) + offset;
        if (index < 0 || index >= group.getChildCount()) {
            return null;
        }
        return group.getChildAt(index);
    }

    /**
     * 使输入框只能查看不能编辑
     */
    public static void makeEditTextReadOnly(@NonNull TextView editText) {
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
    }

    public static void setHeight(@NonNull View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    public static void setMargins(@NonNull View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = getMarginLayoutParams(view);
        if (params != null) {
            params.setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }

    public static void setMarginLeft(@NonNull View view, int margin) {
        ViewGroup.MarginLayoutParams params = getMarginLayoutParams(view);
        if (params != null) {
            params.leftMargin = margin;
            view.setLayoutParams(params);
        }
    }

    public static void setMarginTop(@NonNull View view, int margin) {
        ViewGroup.MarginLayoutParams params = getMarginLayoutParams(view);
        if (params != null) {
            params.topMargin = margin;
            view.setLayoutParams(params);
        }
    }

    public static void setMarginRight(@NonNull View view, int margin) {
        ViewGroup.MarginLayoutParams params = getMarginLayoutParams(view);
        if (params != null) {
            params.rightMargin = margin;
            view.setLayoutParams(params);
        }
    }

    public static void setMarginBottom(@NonNull View view, int margin) {
        ViewGroup.MarginLayoutParams params = getMarginLayoutParams(view);
        if (params != null) {
            params.bottomMargin = margin;
            view.setLayoutParams(params);
        }
    }

    @Nullable
    private static ViewGroup.MarginLayoutParams getMarginLayoutParams(@NonNull View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) params;
        }
        LogEx.w(TAG, "LayoutParams不支持margin", view, params);
        return null;
    }

    /**
     * 视图有了宽高(布局完成)后执行一次runnable；已有宽高时立即执行
     */
    public static void runOnSizeReady(@NonNull View view, @NonNull final Runnable runnable) {
        runOnSizeReady(view, () -> {
            runnable.run();
            return true;
        });
    }

    /**
     * 视图有了宽高后调用callable；返回false表示还需等下一次布局，其它(true或null)表示已完成不再调用
     */
    public static void runOnSizeReady(@NonNull final View view, @NonNull final Callable<Boolean> callable) {
        if (view.getWidth() > 0 && view.getHeight() > 0 && !Boolean.FALSE.equals(call(callable))) {
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                    return;
                }
                if (!Boolean.FALSE.equals(call(callable))) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    private static Boolean call(Callable<Boolean> callable) {
        try {
            return callable.call();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
