// Stand-in for Gloading (com.billy.android.loading): wraps an activity's content or a view so that a loading
// view with a message can be shown over it and hidden again.
package com.billy.android.loading;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Gloading {
    private static volatile Gloading sDefault;

    public static Gloading getDefault() {
        if (sDefault == null) {
            synchronized (Gloading.class) {
                if (sDefault == null) {
                    sDefault = new Gloading();
                }
            }
        }
        return sDefault;
    }

    /** The activity's content frame becomes the wrapper. */
    public Holder wrap(Activity activity) {
        return new Holder((ViewGroup) activity.findViewById(android.R.id.content));
    }

    /** Puts a frame in the view's place (taking over its layout params) with the view inside it. */
    public Holder wrap(View view) {
        FrameLayout wrapper = new FrameLayout(view.getContext());
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            wrapper.setLayoutParams(lp);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(view);
            parent.removeView(view);
            parent.addView(wrapper, index);
        }
        wrapper.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new Holder(wrapper);
    }

    public static class Holder {
        private final ViewGroup mWrapper;
        private View mLoadingView;
        private ProgressBar mProgressBar;
        private TextView mMessageView;

        Holder(ViewGroup wrapper) {
            mWrapper = wrapper;
        }

        public ViewGroup getWrapper() {
            return mWrapper;
        }

        /** Covers the wrapped content with a spinner and the message. */
        public void showLoading(CharSequence message) {
            show(message, true);
        }

        /** Covers the wrapped content with a message that loading failed. */
        public void showLoadFailed() {
            show("加载失败", false);
        }

        private void show(CharSequence message, boolean loading) {
            if (mLoadingView == null) {
                Context context = mWrapper.getContext();
                LinearLayout view = new LinearLayout(context);
                view.setOrientation(LinearLayout.VERTICAL);
                view.setGravity(Gravity.CENTER);
                view.setBackgroundColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
                // Takes the touches so the content cannot be used while it is covered.
                view.setClickable(true);
                mProgressBar = new ProgressBar(context);
                view.addView(mProgressBar);
                mMessageView = new TextView(context);
                mMessageView.setGravity(Gravity.CENTER);
                view.addView(mMessageView);
                mLoadingView = view;
            }
            mMessageView.setText(message);
            mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            if (mLoadingView.getParent() != mWrapper) {
                mWrapper.addView(mLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            mLoadingView.bringToFront();
            mLoadingView.setVisibility(View.VISIBLE);
        }

        /** Hides the loading view: the content shows again. */
        public void showLoadSuccess() {
            if (mLoadingView != null) {
                mLoadingView.setVisibility(View.GONE);
            }
        }
    }
}
