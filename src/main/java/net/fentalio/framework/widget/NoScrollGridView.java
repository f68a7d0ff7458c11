package net.fentalio.framework.widget;

import android.content.Context;
import android.util.AttributeSet;

public class NoScrollGridView extends GridViewEx
{
    private int mMaxHeight = Integer.MAX_VALUE >> 2;

    public NoScrollGridView(Context context)
    {
        super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NoScrollGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public NoScrollGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout editor preview keeps the normal measurement.
        if(isInEditMode()){// layout editor preview
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }else {
            // measure the full height so every item is laid out without scrolling
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST));
        }
    }

    /**
     * 限制测量的最大高度(像素)
     */
    public void setMaxHeight(int maxHeight)
    {
        mMaxHeight = maxHeight;
        requestLayout();
    }
}
