/*
 * Extends the platform media controller with an optional full-screen toggle button and a switch
 * that stops it from showing. The button is added only inside setAnchorView, and only when a
 * full-screen listener is already set, so setOnFullScreenClickListener must be called first. When
 * hide-always is set, show does nothing. Otherwise, on API levels below 18, after the normal show
 * it reads the superclass's private anchor, decor, decor layout params and window manager by
 * reflection. It then moves the decor window so its bottom lines up with the anchor's bottom edge.
 */
package android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;

import net.fentalio.framework.R;

public class MediaControllerEx extends MediaController {
    /**
     * Also decides whether setAnchorView creates the toggle button at all; it is called after the
     * button has flipped its checked state.
     */
    private OnClickListener mOnFullScreenClickListener;
    /**
     * While true, show returns at once, so the controller never appears; starts false.
     */
    private boolean mIsHideAlways = false;

    public MediaControllerEx(Context context) {
        super(context);
    }

    public MediaControllerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaControllerEx(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }

    /**
     * 设置点击全屏按钮时的事件
     *
     * @param listener OnClickListener对象
     */
    public void setOnFullScreenClickListener(OnClickListener listener) {
        mOnFullScreenClickListener = listener;
    }

    @Override
    public void setAnchorView(View anchorView) {
        super.setAnchorView(anchorView);
        // Setting the listener after this call adds no button to the current anchor.
        if (mOnFullScreenClickListener != null) {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            // Precondition: the context must be an Activity, or this cast throws
            // ClassCastException.
            int currentOrientation = ((Activity) getContext())
                    .getWindowManager().getDefaultDisplay().getRotation();
            final CheckedTextView imageView = new CheckedTextView(getContext());
            imageView.setBackgroundResource(R.drawable.ic_isfullscreen_selector);
            // Starts checked in the two landscape rotations (90 and 270), so the selector drawable
            // shows the current full-screen state.
            imageView.setChecked(currentOrientation == Surface.ROTATION_90
                    || currentOrientation == Surface.ROTATION_270);
            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckedTextView tv = (CheckedTextView) v;
                    // The state is flipped before the listener runs, so the listener reads the new
                    // value from isChecked.
                    tv.setChecked(!tv.isChecked());
                    mOnFullScreenClickListener.onClick(v);
                }
            });
            addView(imageView, params);
        }
    }

    /**
     * 控制器是否一直隐藏。<p>参数说明：true表示将让控制条一直隐藏；<p>false表示恢复正常状态（初始为false）
     */
    public void setHideAlways(boolean isHideAlways) {
        mIsHideAlways = isHideAlways;
    }

    /**
     * 显示控制器<br>
     * 如果{{{@link #setHideAlways(boolean)}}设置为true，则控制器将一直被隐藏<br>
     * 否则显示控制器；在API 18以下，通过反射将控制条的位置调整到紧贴锚点视图的底部。
     */
    @Override
    public void show(int timeout) {
        // Returning before super.show means none of the superclass's show work happens.
        if (mIsHideAlways)
            return;
        super.show(timeout);

        // Runs only below JELLY_BEAN_MR2 (API 18); newer levels keep the position that super.show
        // chose.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // If any named field is missing or of another type, the exception is printed and the
            // window keeps the placement from super.show.
            try {
                Field mAnchor_field = MediaController.class.getDeclaredField("mAnchor");
                mAnchor_field.setAccessible(true);
                View mAnchor = (View) mAnchor_field.get(this);

                Field mDecor_field = MediaController.class.getDeclaredField("mDecor");
                mDecor_field.setAccessible(true);
                View mDecor = (View) mDecor_field.get(this);

                Field mDecorLayoutParams_field = MediaController.class.getDeclaredField("mDecorLayoutParams");
                mDecorLayoutParams_field.setAccessible(true);
                WindowManager.LayoutParams mDecorLayoutParams = (WindowManager.LayoutParams) mDecorLayoutParams_field.get(this);

                Field mWindowManager_field = MediaController.class.getDeclaredField("mWindowManager");
                mWindowManager_field.setAccessible(true);
                WindowManager mWindowManager = (WindowManager) mWindowManager_field.get(this);

                int[] location = new int[2];
                mAnchor.getLocationOnScreen(location);
                // Measuring with the anchor's size as an AT_MOST bound gives the decor height
                // needed for the y offset below.
                mDecor.measure(View.MeasureSpec.makeMeasureSpec(mAnchor.getWidth(), MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(mAnchor.getHeight(), MeasureSpec.AT_MOST));
                mDecor.setPadding(0, 0, 0, 0);
                mDecorLayoutParams.verticalMargin = 0;
                mDecorLayoutParams.horizontalMargin = 0;
                mDecorLayoutParams.width = mAnchor.getWidth();
                mDecorLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                mDecorLayoutParams.x = location[0];
                // Example: anchor top at screen y 100 and height 400, decor measured at 80, so y =
                // 100 + 400 - 80 = 420 and the decor's bottom sits at 500, the anchor's bottom.
                mDecorLayoutParams.y = location[1] + mAnchor.getHeight() - mDecor.getMeasuredHeight();
                mWindowManager.updateViewLayout(mDecor, mDecorLayoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
