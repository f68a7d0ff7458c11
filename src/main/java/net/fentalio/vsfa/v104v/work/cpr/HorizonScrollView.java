/*
 * A horizontal scroll view that, on every dispatched, intercepted and handled touch event, asks
 * the nearest ViewPager ancestor not to intercept the gesture. Horizontal drags therefore scroll
 * this view instead of turning the page.
 */
package net.fentalio.vsfa.v104v.work.cpr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

import androidx.viewpager.widget.ViewPager;

public class HorizonScrollView extends HorizontalScrollView {

    public HorizonScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * 外层的ViewPager
     */
    private ViewPager mViewPager;
    /**
     * 是否还未查找过外层的ViewPager
     */
    private boolean isFirst = true;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getViewPager()!=null) {
            getViewPager().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The ancestor search runs at most once, because isFirst is cleared before walking up. If the
     * view is not yet attached or has no ViewPager ancestor, null is returned from then on unless
     * setViewPager supplies one.
     */
    private ViewPager getViewPager() {
        if (isFirst && mViewPager == null) {
            //逐级向上查找最近的ViewPager父控件
            isFirst = false;
            ViewParent maybePager = this;
            do {
                maybePager = maybePager.getParent();
                if (maybePager == null) {
                    return null;
                }
            } while (!(maybePager instanceof ViewPager));
            mViewPager = (ViewPager) maybePager;
        }
        return mViewPager;
    }

    /**
     * A pager set here skips the search entirely.
     */
    public void setViewPager(ViewPager viewPager) {
        this.mViewPager = viewPager;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getViewPager()!=null) {
            getViewPager().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getViewPager()!=null) {
            getViewPager().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }
}
