package net.fentalio.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import net.fentalio.framework.listener.OnNoRepeatClickListener;

//说明：(1)重载了setOnClickListener方法，自动防止重复操作
public class TextViewEx extends TextView {

    public TextViewEx(Context context) {
        super(context);
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextViewEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(new OnNoRepeatClickListener(listener));
    }
}
