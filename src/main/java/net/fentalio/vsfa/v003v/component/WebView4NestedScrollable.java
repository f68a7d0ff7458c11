/*
 * WebView that sits inside a scrolling container and shares touch scrolling with it. On each touch
 * down it asks the nearest ancestor ViewPager, AbsListView, ScrollView or HorizontalScrollView not
 * to intercept, so the page scrolls first. When the page's own scroll is clamped at an edge, it
 * lets that ancestor intercept again, so the gesture can continue in the container.
 */
package net.fentalio.vsfa.v003v.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.viewpager.widget.ViewPager;

public class WebView4NestedScrollable extends WebView
{
    public WebView4NestedScrollable(@NonNull Context context) {
        super(context);
    }

    public WebView4NestedScrollable(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView4NestedScrollable(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WebView4NestedScrollable(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WebView4NestedScrollable(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    /**
     * Cached scrolling ancestor. It is set once found and reused by later lookups, while a miss
     * leaves it null so the next lookup searches again.
     */
    private ViewParent mViewParent;

    @Nullable
    public ViewParent findScrollParentViewIfNeeds()
    {
        return findScrollParentViewIfNeeds(this);
    }
    /**
     * Walks up the parent chain from the given view and returns the first ancestor of one of the
     * four scroll types. It returns null when the chain ends or reaches a parent that is not a
     * View.
     */
    @Nullable
    private ViewParent findScrollParentViewIfNeeds(View mView)
    {
        if(mViewParent != null)
        {
            return mViewParent;
        }
        ViewParent viewParent = mView.getParent();
        if(viewParent == null)
        {
            return null;
        }
        else if (viewParent instanceof ViewPager
                || viewParent instanceof AbsListView
                || viewParent instanceof ScrollView
                || viewParent instanceof HorizontalScrollView)
        {
            mViewParent = viewParent;
            return viewParent;
        }
        if(viewParent instanceof View)
        {
            mViewParent = findScrollParentViewIfNeeds((View)viewParent);
            return mViewParent;
        }
        mViewParent = null;
        return null;
    }
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
    {
        // Clamped means the page cannot scroll further in that direction, so interception is
        // handed back to the ancestor.
        if(clampedX || clampedY)
        {
            ViewParent mScrollParentView = findScrollParentViewIfNeeds();
            if(mScrollParentView != null)
            {
                mScrollParentView.requestDisallowInterceptTouchEvent(false);
            }
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming the gesture on the down event keeps the ancestor from taking the move events
        // that follow until an edge is reached.
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            ViewParent mScrollParentView = findScrollParentViewIfNeeds();
            if(mScrollParentView != null)
            {
                mScrollParentView.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onTouchEvent(event);
    }
}
