package net.fentalio.framework.widget;

import android.content.Context;
import android.util.AttributeSet;

public class NoScrollListView extends ListViewEx
{
    public NoScrollListView(Context context)
    {
        super(context);
    }

    public NoScrollListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NoScrollListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public NoScrollListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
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
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        }
    }
}
