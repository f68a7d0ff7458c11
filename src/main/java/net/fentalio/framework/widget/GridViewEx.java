/*
 * GridView that wraps every item click listener in an OnNoRepeatItemClickListener before handing
 * it to the platform.
 */
package net.fentalio.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import net.fentalio.framework.listener.OnNoRepeatItemClickListener;

//说明：(1)重载了setOnItemClickListener方法，自动防止重复操作
public class GridViewEx extends GridView {

	public GridViewEx(Context context) {
		super(context);
	}

	public GridViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GridViewEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
		// A null argument is still wrapped, so the grid always holds a non-null item click
		// listener.
		super.setOnItemClickListener(new OnNoRepeatItemClickListener(listener));
    }
}
