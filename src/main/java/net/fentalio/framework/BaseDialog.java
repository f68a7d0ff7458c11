/*
 * A Dialog base class that caches views by id and exposes typed lookups over that cache. It sizes
 * the window to the screen width minus a margin on each side when a layout resource is set, and
 * hides the soft keyboard using the focused view or the window's decor view.
 */
package net.fentalio.framework;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;

/**
 * 当前项目所有框架框架的基础AlertDialog类
 */
public class BaseDialog extends Dialog {
    protected final Context mContext;
    /**
     * Cache of views already looked up, keyed by resource id; it is never cleared, so after a
     * second `setContentView` the earlier views are still returned.
     */
    protected final SparseArray<View> views = new SparseArray<View>();

    /**
     * Creates a dialog window that uses the R.style.AppTheme_Dialog theme.
     *
     * @param context the context in which the dialog should run
     */
    public BaseDialog(@NonNull Context context) {
        // Unlike the themed constructor below, this one leaves `setCanceledOnTouchOutside` at the
        // Dialog default.
        super(context, R.style.AppTheme_Dialog);
        mContext = context;
    }

    public BaseDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        mContext = context;
        setCanceledOnTouchOutside(true);
    }

    /**
     * Creates a dialog window that uses the default dialog theme.
     * <p>
     * The supplied {@code context} is used to obtain the window manager and
     * base theme used to present the dialog.
     *
     * @param context        the context in which the dialog should run
     * @param cancelable     whether the dialog is cancelable
     * @param cancelListener the listener to be invoked when the dialog is canceled
     */
    protected BaseDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    @SuppressWarnings("unchecked")
    protected final <T extends  View> T getView(final int id) {
        // A miss stores null too, but `get` returns null for it, so the next call searches the
        // view tree again.
        View view = views.get(id);
        if (view == null) {
            view = findViewById(id);
            views.put(id, view);
        }
        //noinspection unchecked
        return (T) view;
    }

    //<editor-fold desc="保留原来的T findById方法" defaultstate="collapsed">

    protected final CheckBox getCheckBox(int resId) {
        return this.getView(resId);
    }

    protected final EditText getEditText(int resId) {
        return this.getView(resId);
    }

    protected final Button getButton(int resId) {
        return this.getView(resId);
    }

    protected final ListView getListView(int resId) {
        return this.getView(resId);
    }

    protected final ImageButton getImageButton(int resId) {
        return this.getView(resId);
    }

    protected final ImageView getImageView(int resId) {
        return this.getView(resId);
    }

    protected final CheckedTextView getCheckedTextView(int resId) {
        return this.getView(resId);
    }

    protected final Space getSpace(int resId) {
        return this.getView(resId);
    }

    protected final Switch getSwitch(int resId) {
        return this.getView(resId);
    }

    protected final ToggleButton getToggleButton(int resId) {
        return this.getView(resId);
    }

    protected final RadioButton getRadioButton(int resId) {
        return this.getView(resId);
    }

    protected final TextView getTextView(int resId) {
        return this.getView(resId);
    }

    protected final ViewStub getViewStub(int resId) {
        return getView(resId);
    }
    //</editor-fold>

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only `setContentView(int)` applies the default width; the `View` overloads keep the
        // Dialog's own sizing.
        setDefaultMarginSpace();
    }

    /**
     * 设置默认外边距
     */
    protected void setDefaultMarginSpace() {
        Context context = getContext();
        // `getDimension` returns pixels, e.g. a 1080 px wide screen with a 24 px margin gives a
        // window width of 1080 - 48 = 1032.
        float dialogMargin = context.getResources().getDimension(R.dimen.base_dialog_margin_left_right);
        @SuppressWarnings("ConstantConditions")
        Window dialogWindow = getWindow();
        // Height is `WRAP_CONTENT`, so the dialog grows with its content and only the width is
        // fixed.
        dialogWindow.setLayout((int)(ScreenUtils.getWidthPixels() - dialogMargin * 2), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 隐藏软键盘
     *
     * @param eachChild 当前子元素
     */
    protected void hideSoftKeyboard(View eachChild) {
        SoftKeyboardUtils.hide(this, eachChild);
    }

    /**
     * 隐藏软键盘
     */
    protected void hideSoftKeyboard() {
        // The focused view is preferred; the decor view is the fallback, and with neither there is
        // nothing to hide.
        if (getCurrentFocus() != null) {
            hideSoftKeyboard(getCurrentFocus());
        } else if (getWindow() != null) {
            hideSoftKeyboard(getWindow().getDecorView());
        }
    }

    protected void hideSoftKeyboardAndClearFocus() {
        if (getCurrentFocus() != null) {
            // Same lookup order as `hideSoftKeyboard`, but focus is also cleared from the chosen
            // view.
            SoftKeyboardUtils.hideAndClearFocus(this, getCurrentFocus());
        } else if (getWindow() != null) {
            SoftKeyboardUtils.hideAndClearFocus(this, getWindow().getDecorView());
        }
    }


}
