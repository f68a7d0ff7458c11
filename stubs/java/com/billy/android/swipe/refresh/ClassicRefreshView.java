// Stand-in for SmartSwipe (com.billy.android.swipe): the common part of the classic header and footer, a
// progress spinner beside a state text.
package com.billy.android.swipe.refresh;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.billy.android.swipe.SmartSwipeRefresh;

abstract class ClassicRefreshView extends LinearLayout implements SmartSwipeRefresh.SmartSwipeRefreshHeader {
    protected final ProgressBar mProgressBar;
    protected final TextView mTitleTextView;

    ClassicRefreshView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        mProgressBar = new ProgressBar(context);
        int size = (int) (20 * getResources().getDisplayMetrics().density);
        addView(mProgressBar, new LayoutParams(size, size));
        mTitleTextView = new TextView(context);
        addView(mTitleTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mProgressBar.setVisibility(View.GONE);
    }

    public void setText(@StringRes int resId) {
        mTitleTextView.setText(resId);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onInit(boolean isVertical) {
        setText(pullingText());
    }

    @Override
    public void onStartDragging() {
        mProgressBar.setVisibility(View.GONE);
        setText(pullingText());
    }

    @Override
    public void onProgress(boolean dragging, float progress) {
        if (dragging) {
            setText(progress >= 1 ? releaseText() : pullingText());
        }
    }

    @Override
    public void onDataLoading() {
        mProgressBar.setVisibility(View.VISIBLE);
        setText(loadingText());
    }

    @Override
    public long onFinish(boolean success) {
        mProgressBar.setVisibility(View.GONE);
        setText(success ? finishText() : failedText());
        return 500;
    }

    @Override
    public void onReset() {
        mProgressBar.setVisibility(View.GONE);
    }

    abstract int pullingText();

    abstract int releaseText();

    abstract int loadingText();

    abstract int finishText();

    abstract int failedText();
}
