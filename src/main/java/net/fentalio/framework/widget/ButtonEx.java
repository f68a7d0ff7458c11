/*
 * Button whose click listener is always wrapped in an OnNoRepeatClickListener before it reaches
 * the view.
 */
package net.fentalio.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import net.fentalio.framework.listener.OnNoRepeatClickListener;

//说明：(1)重载了setOnClickListener方法，自动防止重复操作
public class ButtonEx extends Button {

    public ButtonEx(Context context) {
        super(context);
    }

    public ButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
		// A null argument is still wrapped, so the view always gets a non-null listener, and that
		// also makes it clickable.
		super.setOnClickListener(new OnNoRepeatClickListener(listener));
    }

}
