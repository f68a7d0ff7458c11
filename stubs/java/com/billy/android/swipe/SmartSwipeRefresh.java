// Stand-in for SmartSwipe (com.billy.android.swipe): pull down to refresh and pull up to load more on a
// wrapped view, with a header and a footer that show the state, and a data loader that does the work and
// reports back through finished().
package com.billy.android.swipe;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.billy.android.swipe.consumer.SlidingConsumer;
import com.billy.android.swipe.refresh.ClassicFooter;
import com.billy.android.swipe.refresh.ClassicHeader;

public class SmartSwipeRefresh {

    public interface SmartSwipeRefreshDataLoader {
        void onRefresh(SmartSwipeRefresh ssr);

        void onLoadMore(SmartSwipeRefresh ssr);
    }

    /** The view shown above the content while pulling down and refreshing. */
    public interface SmartSwipeRefreshHeader {
        View getView();

        void onInit(boolean isVertical);

        void onStartDragging();

        /** progress 1 is the distance at which letting go starts loading. */
        void onProgress(boolean dragging, float progress);

        void onDataLoading();

        /** Returns how long (ms) the finished state stays on screen. */
        long onFinish(boolean success);

        void onReset();
    }

    /** The view shown below the content while pulling up and loading more. */
    public interface SmartSwipeRefreshFooter extends SmartSwipeRefreshHeader {
        void setNoMoreData(boolean noMoreData);
    }

    public interface SmartSwipeRefreshViewCreator {
        SmartSwipeRefreshHeader createRefreshHeader(Context context);

        SmartSwipeRefreshFooter createRefreshFooter(Context context);
    }

    private static SmartSwipeRefreshViewCreator sDefaultCreator;

    public static void setDefaultRefreshViewCreator(SmartSwipeRefreshViewCreator creator) {
        sDefaultCreator = creator;
    }

    /** Wraps the view (in its place in its parent) and returns the refresh that drives it. */
    public static SmartSwipeRefresh scaleMode(View contentView, boolean horizontal) {
        return new SmartSwipeRefresh(contentView, horizontal);
    }

    private static final int IDLE = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING_MORE = 2;

    private final SlidingConsumer mConsumer = new SlidingConsumer();
    private final SmartSwipeRefreshHeader mHeader;
    private final SmartSwipeRefreshFooter mFooter;
    private final View mContentView;
    private SmartSwipeRefreshDataLoader mDataLoader;
    private boolean mNoMoreData;
    private int mState = IDLE;

    private SmartSwipeRefresh(View contentView, boolean horizontal) {
        mContentView = contentView;
        Context context = contentView.getContext();
        if (sDefaultCreator != null) {
            mHeader = sDefaultCreator.createRefreshHeader(context);
            mFooter = sDefaultCreator.createRefreshFooter(context);
        } else {
            mHeader = new ClassicHeader(context);
            mFooter = new ClassicFooter(context);
        }
        mHeader.onInit(!horizontal);
        mFooter.onInit(!horizontal);
        Wrapper wrapper = new Wrapper(context);
        ViewGroup parent = (ViewGroup) contentView.getParent();
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        int index = -1;
        if (parent != null) {
            index = parent.indexOfChild(contentView);
            parent.removeView(contentView);
        }
        wrapper.addView(mHeader.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrapper.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        wrapper.addView(mFooter.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHeader.getView().setVisibility(View.GONE);
        mFooter.getView().setVisibility(View.GONE);
        if (parent != null) {
            if (lp != null) {
                parent.addView(wrapper, index, lp);
            } else {
                parent.addView(wrapper, index);
            }
        }
    }

    public SmartSwipeRefresh setDataLoader(SmartSwipeRefreshDataLoader dataLoader) {
        mDataLoader = dataLoader;
        return this;
    }

    public SwipeConsumer getSwipeConsumer() {
        return mConsumer;
    }

    /** Shows the header and asks the data loader to refresh; ignored while loading. */
    public void startRefresh() {
        if (mState != IDLE) {
            return;
        }
        mState = REFRESHING;
        showLoading(mHeader);
        if (mDataLoader != null) {
            mDataLoader.onRefresh(this);
        } else {
            finished(true);
        }
    }

    private void startLoadMore() {
        if (mState != IDLE) {
            return;
        }
        mState = LOADING_MORE;
        showLoading(mFooter);
        if (mDataLoader != null) {
            mDataLoader.onLoadMore(this);
        } else {
            finished(true);
        }
    }

    private void showLoading(SmartSwipeRefreshHeader view) {
        View v = view.getView();
        v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        v.setVisibility(View.VISIBLE);
        v.requestLayout();
        view.onDataLoading();
    }

    /** Ends the refresh or load more in progress; the header or footer shows the result, then hides. */
    public void finished(boolean success) {
        final SmartSwipeRefreshHeader view = mState == LOADING_MORE ? mFooter : mState == REFRESHING ? mHeader : null;
        mState = IDLE;
        if (view == null) {
            return;
        }
        long delay = view.onFinish(success);
        view.getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mState == IDLE) {
                    hide(view);
                }
            }
        }, Math.max(0, delay));
    }

    private void hide(SmartSwipeRefreshHeader view) {
        view.getView().setVisibility(View.GONE);
        view.onReset();
    }

    public SmartSwipeRefresh setNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
        mFooter.setNoMoreData(noMoreData);
        return this;
    }

    /** Lays out header, content and footer top to bottom and turns pulls at the ends into loads. */
    private class Wrapper extends LinearLayout {
        private final int mTouchSlop;
        private float mDownY;
        private SmartSwipeRefreshHeader mDragging;

        Wrapper(Context context) {
            super(context);
            setOrientation(VERTICAL);
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = ev.getY();
                    mDragging = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mState != IDLE || mDragging != null) {
                        break;
                    }
                    float dy = ev.getY() - mDownY;
                    if (dy > mTouchSlop && !mContentView.canScrollVertically(-1)) {
                        mDragging = mHeader;
                    } else if (dy < -mTouchSlop && !mNoMoreData && !mContentView.canScrollVertically(1)) {
                        mDragging = mFooter;
                    }
                    if (mDragging != null) {
                        mDragging.getView().setVisibility(View.VISIBLE);
                        mDragging.onStartDragging();
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (mDragging == null) {
                return ev.getActionMasked() == MotionEvent.ACTION_DOWN;
            }
            View view = mDragging.getView();
            int full = Math.max(view.getMeasuredHeight(), (int) (60 * getResources().getDisplayMetrics().density));
            float distance = Math.abs(ev.getY() - mDownY);
            float progress = distance / full;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    int height = (int) (mConsumer.isDrawerExpandable() ? distance : Math.min(distance, full));
                    view.getLayoutParams().height = height;
                    view.requestLayout();
                    mDragging.onProgress(true, progress);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    SmartSwipeRefreshHeader released = mDragging;
                    mDragging = null;
                    released.onProgress(false, progress);
                    if (progress >= 1 && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (released == mHeader) {
                            startRefresh();
                        } else {
                            startLoadMore();
                        }
                    } else {
                        hide(released);
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}
