package net.fentalio.vsfa.v008v.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 软键盘显示/隐藏状态监听:根据窗口可见区域高度的变化判断.
 * 可见区域比根布局矮了超过其高度的1/4即认为软键盘已显示;状态变化时才通知一次.
 */
public class KeyBordStateUtil {
    private final View mRootView;
    private onKeyBordStateListener mListener;
    private boolean mIsKeyboardShowing = false;

    private final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            mRootView.getWindowVisibleDisplayFrame(rect);
            int rootHeight = mRootView.getRootView().getHeight();
            if (rootHeight <= 0) {
                return;
            }
            int keyboardHeight = rootHeight - rect.bottom;
            boolean isShowing = keyboardHeight > rootHeight / 4;
            if (isShowing == mIsKeyboardShowing) {
                return;
            }
            mIsKeyboardShowing = isShowing;
            if (mListener == null) {
                return;
            }
            if (isShowing) {
                mListener.onSoftKeyBoardShow(keyboardHeight);
            } else {
                mListener.onSoftKeyBoardHide();
            }
        }
    };

    public KeyBordStateUtil(Activity activity) {
        mRootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    public void addOnKeyBordStateListener(onKeyBordStateListener listener) {
        mListener = listener;
    }

    public interface onKeyBordStateListener {
        void onSoftKeyBoardShow(int softKeyboardHeight);

        void onSoftKeyBoardHide();
    }
}
