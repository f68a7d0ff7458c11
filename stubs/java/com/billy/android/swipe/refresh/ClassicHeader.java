// Stand-in for SmartSwipe (com.billy.android.swipe): the classic pull-to-refresh header.
package com.billy.android.swipe.refresh;

import android.content.Context;

import com.billy.android.swipe.R;

public class ClassicHeader extends ClassicRefreshView {
    public ClassicHeader(Context context) {
        super(context);
    }

    @Override
    int pullingText() {
        return R.string.ssr_header_pulling;
    }

    @Override
    int releaseText() {
        return R.string.ssr_header_release;
    }

    @Override
    int loadingText() {
        return R.string.ssr_header_refreshing;
    }

    @Override
    int finishText() {
        return R.string.ssr_header_finish;
    }

    @Override
    int failedText() {
        return R.string.ssr_header_failed;
    }
}
