package net.fentalio.framework.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.fentalio.framework.R;

/**
 * 带一键清除的输入框：有焦点且有内容时在右侧显示清除图标，点击图标清空内容
 */
public class CleanableEditText extends EditTextEx {
    private Drawable mCleanDrawable;

    public CleanableEditText(Context context) {
        super(context);
        initCleanDrawable();
    }

    public CleanableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCleanDrawable();
    }

    public CleanableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCleanDrawable();
    }

    private void initCleanDrawable() {
        mCleanDrawable = getContext().getDrawable(R.drawable.edit_text_clean_all);
        if (mCleanDrawable != null) {
            int size = (int) getTextSize();
            mCleanDrawable.setBounds(0, 0, size, size);
        }
        super.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCleanDrawable();
            }
        });
        updateCleanDrawable();
    }

    private void updateCleanDrawable() {
        Drawable[] drawables = getCompoundDrawables();
        boolean show = isFocused() && isEnabled() && length() > 0;
        setCompoundDrawables(drawables[0], drawables[1], show ? mCleanDrawable : null, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateCleanDrawable();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable right = getCompoundDrawables()[2];
        if (right != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
