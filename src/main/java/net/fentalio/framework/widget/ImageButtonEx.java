/*
 * ImageButton that wraps every click listener in an OnNoRepeatClickListener before it reaches the
 * view.
 */
package net.fentalio.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import net.fentalio.framework.listener.OnNoRepeatClickListener;

public class ImageButtonEx extends ImageButton {

    public ImageButtonEx(Context context) {
        super(context);
    }

    public ImageButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButtonEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
		// Even a null listener is wrapped, so the button always becomes clickable.
		super.setOnClickListener(new OnNoRepeatClickListener(listener));
    }
}
