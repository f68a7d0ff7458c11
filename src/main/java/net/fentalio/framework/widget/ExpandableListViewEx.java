/*
 * ExpandableListView whose click listeners are wrapped before they reach the platform. Plain and
 * item clicks go to the OnNoRepeat wrappers. Child and group clicks go to inline wrappers that
 * pass a click on only when more than 1000 ms have passed since the last click they let through.
 */
package net.fentalio.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;
import android.view.View;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatItemClickListener;

//说明：(1)重载了setOnClickListener等方法，自动防止重复操作
public class ExpandableListViewEx extends ExpandableListView {

	public ExpandableListViewEx(Context context) {
		super(context);
	}

	public ExpandableListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableListViewEx(Context context, AttributeSet attrs,
								int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ExpandableListViewEx(Context context, AttributeSet attrs,
								int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
    public void setOnChildClickListener(final OnChildClickListener onChildClickListener) {
		super.setOnChildClickListener(new OnChildClickListener(){
			// Each wrapper keeps its own time, so child and group clicks are timed separately.
			private long lastClickTime = 0;
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id)
            {
                // Locks on the wrapper instance, so the check and the time update happen together.
                synchronized (this) {
                    // Example: clicks at 0 ms and 600 ms, and only the first passes; a click at
                    // 1200 ms passes because 1200 > 1000.
                    if(System.currentTimeMillis() - lastClickTime > 1000) {
                        if(onChildClickListener != null)
                        {
                            onChildClickListener.onChildClick(parent, v, groupPosition, childPosition, id);
                        }
                        // The time is recorded only for a click that passes, so ignored clicks do
                        // not extend the window.
                        lastClickTime = System.currentTimeMillis();
                    }
                    // The wrapper always returns false, whatever the delegate returns.
                    return false;
                }
            }});
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		super.setOnClickListener(new OnNoRepeatClickListener(listener));
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		super.setOnItemClickListener(new OnNoRepeatItemClickListener(listener));
	}

    @Override
    public void setOnGroupClickListener(final OnGroupClickListener onGroupClickListener) {
        super.setOnGroupClickListener(new OnGroupClickListener(){
			private long lastClickTime = 0;
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                synchronized (this) {
                    if(System.currentTimeMillis() - lastClickTime > 1000) {
                        if(onGroupClickListener != null)
                        {
                            onGroupClickListener.onGroupClick(parent, v, groupPosition, id);
                        }
                        lastClickTime = System.currentTimeMillis();
                    }
                    // Returning false here means the list still expands or collapses the group
                    // itself, even when the click was ignored.
                    return false;
                }
            }});
    }
}
