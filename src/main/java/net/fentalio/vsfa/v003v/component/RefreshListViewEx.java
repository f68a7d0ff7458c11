package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.framework.utils.ScreenUtils;

/**
 * 可下拉刷新、上拉加载更多的列表.
 * 在列表顶部继续下拉(超过约60dp)松开即刷新,回调 onRefresh,完成后调用 stopRefresh;
 * 滚动到底部或点击底部"加载更多"即回调 onLoadMore,完成后调用 stopLoadMore(或没有更多时 stopLoadMoreAndNoMore).
 */
public class RefreshListViewEx extends ListView {
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener mListener;
    private boolean mPullRefreshEnable = true;
    private boolean mPullLoadEnable = false;
    private boolean mIsRefreshing = false;
    private boolean mIsLoadingMore = false;
    private boolean mIsNoMore = false;
    private String mRefreshTime;
    private final TextView mHeaderView;
    private final TextView mFooterView;
    private float mDownY = -1;
    private OnScrollListener mOuterOnScrollListener;

    public RefreshListViewEx(Context context) {
        this(context, null);
    }

    public RefreshListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = ScreenUtils.dip2px(12f);
        mHeaderView = new TextView(context);
        mHeaderView.setGravity(Gravity.CENTER);
        mHeaderView.setPadding(0, padding, 0, padding);
        mHeaderView.setVisibility(GONE);
        addHeaderView(mHeaderView, null, false);
        mFooterView = new TextView(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setPadding(0, padding, 0, padding);
        mFooterView.setOnClickListener(v -> startLoadMore());
        addFooterView(mFooterView, null, false);
        refreshFooter();
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOuterOnScrollListener != null) mOuterOnScrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    startLoadMore();
                }
                if (mOuterOnScrollListener != null) mOuterOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOuterOnScrollListener = l;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        if (enable) mIsNoMore = false;
        refreshFooter();
    }

    public void setRefreshTime(String time) {
        mRefreshTime = time;
    }

    public void stopRefresh() {
        mIsRefreshing = false;
        mHeaderView.setVisibility(GONE);
    }

    public void stopLoadMore() {
        mIsLoadingMore = false;
        refreshFooter();
    }

    public void stopLoadMoreAndNoMore() {
        mIsLoadingMore = false;
        mIsNoMore = true;
        refreshFooter();
    }

    private void refreshFooter() {
        mFooterView.setVisibility(mPullLoadEnable || mIsNoMore ? VISIBLE : GONE);
        mFooterView.setText(mIsNoMore ? "没有更多了" : mIsLoadingMore ? "正在加载..." : "加载更多");
    }

    private void startLoadMore() {
        if (!mPullLoadEnable || mIsLoadingMore || mIsRefreshing || mIsNoMore || mListener == null) return;
        mIsLoadingMore = true;
        refreshFooter();
        mListener.onLoadMore();
    }

    public void startRefresh() {
        if (mIsRefreshing || mListener == null) return;
        mIsRefreshing = true;
        mIsNoMore = false;
        mHeaderView.setText(mRefreshTime == null ? "正在刷新..." : "正在刷新...\n上次刷新:" + mRefreshTime);
        mHeaderView.setVisibility(VISIBLE);
        refreshFooter();
        mListener.onRefresh();
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = isAtTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownY < 0 && isAtTop()) mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (mPullRefreshEnable && mDownY >= 0 && isAtTop() && ev.getY() - mDownY > ScreenUtils.dip2px(60f)) {
                    startRefresh();
                }
                mDownY = -1;
                break;
            default:
                mDownY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
