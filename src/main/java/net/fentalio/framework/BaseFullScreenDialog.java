/*
 * Dialog that, once its layout is set from a resource id, stretches its window to the full display
 * width and gives it a transparent background.
 */
package net.fentalio.framework;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BaseFullScreenDialog extends BaseDialog  {
    public BaseFullScreenDialog(@NonNull Context context) {
        super(context);
    }

    public BaseFullScreenDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected BaseFullScreenDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        //设置宽度为屏宽
        WindowManager m = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        // Copies the current attributes first, so only the width changes and gravity, height and
        // flags stay as they were.
        p.copyFrom(this.getWindow().getAttributes());
        //noinspection deprecation
        p.width = m.getDefaultDisplay().getWidth();//宽度
        this.getWindow().setAttributes(p);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
    }
}
