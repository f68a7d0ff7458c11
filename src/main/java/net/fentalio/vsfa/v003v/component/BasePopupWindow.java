/*
 * Wraps a PopupWindow that is built on first use from the content view a subclass returns from
 * onCreateView, and shows it below an anchor, sized to the height left on screen. Every show first
 * runs showAsDropDown_preInit, which builds the window once, reapplies the dismiss listener and
 * calls the onResume hook, so subclasses can refresh their content on each show. Both show methods
 * set the height through onSetPopupWindowHeight. Each then posts a delayed check that resizes the
 * window if it is still open and its available height has changed. The same window and root view
 * are reused for every later show.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.vsfa.R;

public abstract class BasePopupWindow {
    private static final boolean DEBUG = false;
    private static final String TAG = "BasePopupWindow";
    protected final Context mContext;
    protected PopupWindow mPopupWindow;

    protected View mRootView;

    public BasePopupWindow(@NonNull Context context){
        mContext = context;
    }

    @NonNull
    protected abstract View onCreateView(@NonNull LayoutInflater layoutInflater);

    /**
     * Overridable hook for every height change; it is only called after showAsDropDown_preInit, so
     * mPopupWindow is non-null here.
     */
    protected void onSetPopupWindowHeight(int height) {
        mPopupWindow.setHeight(height);
    }

    protected View mPopupWindowAnchorView;
    public void showAsDropDown(final View anchor) {
        showAsDropDown_preInit(anchor);

        final int maxAvailableHeight = mPopupWindow.getMaxAvailableHeight(anchor);
        onSetPopupWindowHeight(maxAvailableHeight);
        mPopupWindow.showAsDropDown(anchor);
        // After 500 ms the available height below the anchor is read again; the window is resized
        // to it only if it is still showing and the value differs from the first reading.
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!mPopupWindow.isShowing()){
                    return;
                }
                int newHeight = mPopupWindow.getMaxAvailableHeight(anchor);
                if((maxAvailableHeight!=newHeight)){
                    onSetPopupWindowHeight(newHeight);
                    mPopupWindow.update(mPopupWindow.getWidth(), mPopupWindow.getHeight());
                }
            }
        },500);
    }

    /**
     * 显示的真实位置与anchor位置有出入，很难精确计算到同一位置。
     * */
    public void showAsDropDown(@NonNull final View anchorView, @NonNull final View limitView) {
        showAsDropDown_preInit(anchorView);
        // A GONE limit view falls back to a plain drop-down under anchorView, with no height set
        // and no delayed recheck.
        if(limitView.getVisibility() == View.GONE){
            LogEx.w(getClass().getSimpleName(), "showAsDropDown.limitView 没有显示GONE 会导致计算有误,显示不正常");
            //NOTE：修改为无参数的显示（存在弹窗显示位置（如itemDialog窗口)不合适,但至少会在anchor的上方或下方）
            mPopupWindow.showAsDropDown(anchorView);
            return;
        }
        //anchorView
        //┌─────────────────┐
        //│     上边和左边与limitView相同
        //├─────────────────┤
        //│     limitView
        //└─────────────────┘
        //as
        //┌─────────────────┐     ┌──────────────────┐
        //│ anchorView      │     │       limitView │
        //├─────────────────┤     ├──────────────────┤
        //│ limitView       │     │ anchorView      │
        //└─────────────────┘     └──────────────────┘
        int[] locationInWindowAnchor = new int[2];
        anchorView.getLocationInWindow(locationInWindowAnchor);
        int topAnchor = locationInWindowAnchor[1];
        int[] locationInWindowLimit = new int[2];
        limitView.getLocationInWindow(locationInWindowLimit);
        int topLimit = locationInWindowLimit[1];

        // The view that is higher in the window is used as the reference, and the popup is placed
        // at its bottom edge. Example: anchor top 100 and height 50, limit top 300 gives upperView
        // anchorView, currentAnchorTop 150, currentAnchorView limitView and currentLimitTop 300.
        // Equal tops make limitView the upper view.
        final View upperView = topAnchor < topLimit ? anchorView:limitView;
        final int currentAnchorTop = Math.min(topAnchor, topLimit)+upperView.getHeight();
        final View currentAnchorView = topAnchor < topLimit ? (limitView):anchorView;
        final int currentLimitTop = Math.max(topAnchor, topLimit);

        final int maxAvailableHeight = mPopupWindow.getMaxAvailableHeight(upperView);
        onSetPopupWindowHeight(maxAvailableHeight);
        mPopupWindow.showAtLocation(upperView, Gravity.NO_GRAVITY,0, currentAnchorTop);

        Rect rectOut = new Rect();
        currentAnchorView.getWindowVisibleDisplayFrame(rectOut);
        int topLimitMinFromScreen = rectOut.top;
        int limit = 0;
        // limit is the amount cut from the height. Below the anchor it is the screen height minus
        // currentLimitTop, e.g. 1920 - 300 = 1620, and it stays 0 when currentLimitTop lies past
        // the screen height. Above the anchor it is currentLimitTop plus the height of
        // currentAnchorView minus the top of the visible display frame.
        if (mPopupWindow.isAboveAnchor()) {
            limit = currentLimitTop + currentAnchorView.getHeight() - topLimitMinFromScreen;
        } else {
            int heightPixels = ScreenUtils.getHeightPixels();
            if (currentLimitTop <= heightPixels) {
                limit = heightPixels - currentLimitTop;
            }
        }
        // Kept final so the delayed runnable can subtract the same amount again after a resize.
        final int limitHeight = limit;
        if (limitHeight != 0) {
            int originalHeight = mPopupWindow.getHeight();
            int newHeight = originalHeight - limitHeight;
            if (originalHeight != newHeight) {
                mPopupWindow.update(mPopupWindow.getWidth(), newHeight);
            }
        }

        // After 250 ms, if the window is still open and the available height for upperView has
        // changed, the height is reset to the new maximum minus limitHeight. The window is then
        // moved back to x 0, y currentAnchorTop.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (!mPopupWindow.isShowing()) {
                    return;
                }
                int newMaxAvailableHeight = mPopupWindow.getMaxAvailableHeight(upperView);
                int newTop = currentAnchorTop;
                if (newMaxAvailableHeight != maxAvailableHeight) {
                    onSetPopupWindowHeight(newMaxAvailableHeight);
                    int newHeight = mPopupWindow.getHeight() - limitHeight;
                    mPopupWindow.update(0, newTop, mPopupWindow.getWidth(), newHeight);
                }
            }
        };
        upperView.postDelayed(r, 250);
    }

    protected PopupWindow.OnDismissListener mOnDismissListener;
    /**
     * The listener is applied at once only if the window already exists; showAsDropDown_preInit
     * reapplies it on every show, so setting it before the first show also works.
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
        if(mPopupWindow!=null){
            mPopupWindow.setOnDismissListener(mOnDismissListener);
        }
    }

    /**
     * No-op hook run at the end of every showAsDropDown_preInit; headerView receives mRootView.
     */
    protected void onResume(PopupWindow popupWindow, View headerView){

    }

    /**
     * Must run before mPopupWindow is used in any show.
     */
    protected void showAsDropDown_preInit(View anchor){
        mPopupWindowAnchorView = anchor;
        if (mPopupWindow == null) {
            mRootView = onCreateView(LayoutInflater.from(mContext));
            mPopupWindow = new PopupWindow(mRootView);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);// 底部窗口不能超出屏幕宽度
            // From API 21 getDrawable takes a null theme; older releases use the overload without
            // a theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.color.windows_bg_color, null));
            } else {
                mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.color.windows_bg_color));
            }
        }
        mPopupWindow.setOnDismissListener(mOnDismissListener);
        onResume(mPopupWindow, mRootView);
    }

    public boolean isShowing() {
        // False before the first show, because the window is created lazily.
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    public void dismiss() {
        if(mPopupWindow!=null){
            mPopupWindow.dismiss();
        }
    }

    public View getPopupWindowAnchorView() {
        return mPopupWindowAnchorView;
    }

    /**
     * {@link BasePopupWindow4List#onCreateView(LayoutInflater)}
     * */
    @Nullable
    public View getRootView() {
        // Null until the first show creates the content view.
        return mRootView;
    }
}
