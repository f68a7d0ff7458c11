// Stand-in for SmartSwipe (com.billy.android.swipe): the classic load-more footer, which also tells when
// there is no more data.
package com.billy.android.swipe.refresh;

import android.content.Context;

import com.billy.android.swipe.R;
import com.billy.android.swipe.SmartSwipeRefresh;

public class ClassicFooter extends ClassicRefreshView implements SmartSwipeRefresh.SmartSwipeRefreshFooter {
    protected boolean mNoMoreData;

    public ClassicFooter(Context context) {
        super(context);
    }

    @Override
    public void setNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
        setText(noMoreData ? R.string.ssr_footer_no_more_data : R.string.ssr_footer_pulling);
    }

    @Override
    public void onReset() {
        super.onReset();
        if (mNoMoreData) {
            setText(R.string.ssr_footer_no_more_data);
        }
    }

    @Override
    int pullingText() {
        return mNoMoreData ? R.string.ssr_footer_no_more_data : R.string.ssr_footer_pulling;
    }

    @Override
    int releaseText() {
        return R.string.ssr_footer_release;
    }

    @Override
    int loadingText() {
        return R.string.ssr_footer_loading;
    }

    @Override
    int finishText() {
        return R.string.ssr_footer_finish;
    }

    @Override
    int failedText() {
        return R.string.ssr_footer_failed;
    }
}
