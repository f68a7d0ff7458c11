package net.fentalio.framework.widget;

import android.view.View;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 控件相关的通用处理
 */
public final class WidgetUtils {
    private WidgetUtils() {
    }

    /**
     * 当ListView处于SwipeRefreshLayout内时，只有列表已滚动到顶部才允许下拉刷新，
     * 避免向上滑动列表时误触发刷新。会设置listView的OnScrollListener。
     */
    public static void fixScrollIssueWhenListViewInSwipeRefreshLayout(@NonNull AbsListView listView, @Nullable final SwipeRefreshLayout swipeRefreshLayout) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                fixScrollIssueWhenListViewInSwipeRefreshLayout(swipeRefreshLayout, view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    /**
     * 在调用方自己的OnScrollListener.onScroll中调用：列表在顶部(或为空)时启用下拉刷新，否则禁用
     */
    public static void fixScrollIssueWhenListViewInSwipeRefreshLayout(@Nullable SwipeRefreshLayout swipeRefreshLayout, @NonNull AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (swipeRefreshLayout == null) {
            return;
        }
        boolean atTop = true;
        if (totalItemCount > 0 && view.getChildCount() > 0) {
            View firstChild = view.getChildAt(0);
            atTop = firstVisibleItem == 0 && firstChild.getTop() >= view.getListPaddingTop();
        }
        swipeRefreshLayout.setEnabled(atTop);
    }
}
