// Stand-in for FloatingView (com.imuxuan.floatingview): a view floating over the activity that can be dragged
// and, when let go, slides to the nearer side edge; a tap without dragging is a click.
package com.imuxuan.floatingview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class FloatingMagnetView extends FrameLayout {
    private MagnetViewListener mMagnetViewListener;
    private float mDownRawX;
    private float mDownRawY;
    private float mDownTranslationX;
    private float mDownTranslationY;
    private boolean mDragged;

    public FloatingMagnetView(Context context) {
        super(context);
        setClickable(true);
    }

    public void setMagnetViewListener(MagnetViewListener magnetViewListener) {
        mMagnetViewListener = magnetViewListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The whole view is the touch target, children included.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownTranslationX = getTranslationX();
                mDownTranslationY = getTranslationY();
                mDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (mDragged || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                    mDragged = true;
                    setTranslationX(mDownTranslationX + dx);
                    setTranslationY(mDownTranslationY + dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragged) {
                    moveToEdge();
                } else if (mMagnetViewListener != null) {
                    mMagnetViewListener.onClick(this);
                }
                return true;
            default:
                return true;
        }
    }

    private void moveToEdge() {
        View parent = (View) getParent();
        if (parent == null) {
            return;
        }
        float left = getLeft() + getTranslationX();
        boolean toLeft = left + getWidth() / 2f < parent.getWidth() / 2f;
        float targetX = toLeft ? -getLeft() : parent.getWidth() - getWidth() - getLeft();
        animate().translationX(targetX).setDuration(200).start();
    }

    /** Takes the view off the screen and tells the listener. */
    void onRemove() {
        if (mMagnetViewListener != null) {
            mMagnetViewListener.onRemove(this);
        }
    }
}
