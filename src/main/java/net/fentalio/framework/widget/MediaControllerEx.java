/*
 * Extends the platform media controller with an optional full-screen toggle button and a guarded
 * show. The full-screen listener must be set before setAnchorView, because the button is only
 * created inside setAnchorView. show returns early when hide-always is set, when the controller
 * reports showing but is not visible, or when the host activity is finishing or destroyed. Below
 * API 18 it then reads the parent class's private fields by reflection and moves the controller
 * window to sit over the bottom of the anchor view.
 */
package net.fentalio.framework.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.MediaController;

import java.lang.reflect.Field;

import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;

public class MediaControllerEx extends MediaController {
    /**
     * When true, show returns at once, so show never displays the controller; it does not hide one
     * already on screen.
     */
    private boolean mIsHideAlways = false;
    /**
     * Read only in setAnchorView to decide whether to add the button; the click handler looks it
     * up at click time, so a later replacement takes effect.
     */
    private View.OnClickListener mOnFullScreenClickListener;

    public MediaControllerEx(Context context)
    {
        super(context);
    }

    public MediaControllerEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MediaControllerEx(Context context, boolean useFastForward)
    {
        super(context, useFastForward);
    }

    @Override
    public void setAnchorView(View view)
    {
        super.setAnchorView(view);
        if(mOnFullScreenClickListener != null) {
            // These are the FrameLayout params MediaController inherits; top-right gravity pins
            // the button to the controller's top right corner.
            LayoutParams frameParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.TOP | Gravity.RIGHT;
            // Requires the context to be an Activity, because it is cast directly to reach the
            // window manager.
            int rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
            CheckedTextView fullScreenButton = new CheckedTextView(getContext());
            fullScreenButton.setBackgroundResource(R.drawable.ic_isfullscreen_selector);
            // Starts checked when the display is rotated 90 or 270 degrees, so the initial state
            // mirrors the current rotation.
            fullScreenButton.setChecked(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);

            fullScreenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView checkedView = (CheckedTextView) v;
                    // Flips the checked state before notifying the listener, so the listener sees
                    // the new state on v.
                    checkedView.setChecked(!checkedView.isChecked());
                    mOnFullScreenClickListener.onClick(v);
                }
            });
            addView(fullScreenButton, frameParams);
        }
    }

    public void setHideAlways(boolean isHideAlways) {
        this.mIsHideAlways = isHideAlways;
    }

    public void setOnFullScreenClickListener(View.OnClickListener onFullScreenClickListener) {
        this.mOnFullScreenClickListener = onFullScreenClickListener;
    }

    @Override
    public void show(int timeout)//override for support SDK 17
    {
        if(mIsHideAlways)
            return ;
        try
        {
            boolean isShowing = this.isShowing();
            boolean isNotShown  = !this.isShown();
            // Skips a controller that is marked as showing but is not visible in its window.
            if(isShowing && isNotShown)
            {
                LogEx.e("MediaControllerEx.show", "StopShowNow", "showing=",isShowing,"notShown=",isNotShown);
                return ;
            }
            // do not show over a finishing or destroyed activity
            if (getContext() instanceof Activity) {
                boolean isFinishing = ((Activity) getContext()).isFinishing();
                // Activity.isDestroyed exists only from API 17, so older versions treat the
                // activity as not destroyed.
                boolean isDestroyed =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                        ((Activity) getContext()).isDestroyed() : false;
                if (isFinishing || isDestroyed)
                {
                    LogEx.e("MediaControllerEx.show", "StopShowNow", "finishing=",isFinishing,"destroyed=",isDestroyed);
                    return ;
                }
            } else {
                // Other context types are only logged, and the controller is still shown.
                LogEx.e("MediaControllerEx.show", "未知的Context类型", getContext());
            }
            super.show(timeout);
        }catch (Exception ex)
        {
            // Failures in the checks or in super.show are logged and swallowed, and the
            // repositioning below still runs.
            LogEx.e("MediaControllerEx.show", ex);
        }

        // Runs only when show did not return early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {// reposition the decor window on SDK 17 and below
            try {

                // Reads private parent fields by name; a missing field or null value raises an
                // exception that is caught below and only printed.
                Field mAnchor = MediaController.class.getDeclaredField("mAnchor");
                mAnchor.setAccessible(true);
                View mAnchorView = (View)mAnchor.get(this);

                Field mDecor = MediaController.class.getDeclaredField("mDecor");
                mDecor.setAccessible(true);
                View mDecorView = (View)mDecor.get(this);

                Field mDecorLayoutParams = MediaController.class.getDeclaredField("mDecorLayoutParams");
                mDecorLayoutParams.setAccessible(true);
                WindowManager.LayoutParams mDecorLayoutParamsView = (WindowManager.LayoutParams)mDecorLayoutParams.get(this);

                Field mWindowManager = MediaController.class.getDeclaredField("mWindowManager");
                mWindowManager.setAccessible(true);
                WindowManager mWindowManagerView = (WindowManager)mWindowManager.get(this);

                int [] anchorPos = new int[2];
                mAnchorView.getLocationOnScreen(anchorPos);

                // we need to know the size of the controller so we can properly position it
                // within its space
                mDecorView.measure(
                        View.MeasureSpec.makeMeasureSpec(mAnchorView.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(mAnchorView.getHeight(), View.MeasureSpec.AT_MOST));

                // Clears padding and margins so the x and y computed below place the window
                // exactly.
                mDecorView.setPadding(0, 0, 0, 0);
                mDecorLayoutParamsView.verticalMargin = 0;
                mDecorLayoutParamsView.horizontalMargin = 0;
                mDecorLayoutParamsView.width = mAnchorView.getWidth();
                mDecorLayoutParamsView.gravity = Gravity.TOP | Gravity.LEFT;
                mDecorLayoutParamsView.x = anchorPos[0];
                // Aligns the decor's bottom with the anchor's bottom: an anchor at screen y=200
                // with height 400 and a decor measured at 80 gives y=520.
                mDecorLayoutParamsView.y = anchorPos[1] +
                        mAnchorView.getHeight() - mDecorView.getMeasuredHeight();

                // Applies the new position, width and gravity to the controller window already
                // added by show.
                mWindowManagerView.updateViewLayout(mDecorView, mDecorLayoutParamsView);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
