/*
 * Reports screen size in pixels and converts dp to pixels. The first width or height query fills
 * both cached size fields through initData, which chooses a context and a measuring method by SDK
 * level; fixRatioError then makes the stored width the smaller side, and later queries reuse the
 * cache. Display metrics come from the system Resources behind a weak reference, and mDebugInfo
 * collects the steps taken for log messages.
 */
package net.fentalio.framework.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;

public final class ScreenUtils {
    private static final String TAG = "ScreenUtils";

    private static Application mApplication;
    private static Integer mScreenRealHeight;
    private static Integer mScreenRealWidth;
    private static WeakReference<DisplayMetrics> mDisplayMetrics;
    private static final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();

    @SuppressWarnings("SameParameterValue")
    public static int dip2px(float dpValue) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: with
        // density 1.5, 1 dp gives 1.5 + 0.5 = 2.0, so 2 px.
        return (int) (dpValue * getDisplayMetrics().density + 0.5F);
    }

    private static void fixRatioError(){
        // A mismatch between the system metrics width and the measured width is only logged;
        // nothing is changed here.
        if(getDisplayMetrics().widthPixels != mScreenRealWidth){
            LogEx.w(TAG, "屏幕宽度获取的值不一致异常",
                    "getDisplayMetrics().widthPixels=", getDisplayMetrics().widthPixels
                            ,getDisplayMetrics().heightPixels
                            ,"ScreenReal=",mScreenRealWidth,mScreenRealHeight
                            ,"DebugInfo=",mDebugInfo);
        }
        // The stored width always ends up the smaller side: a 2400 × 1080 landscape reading
        // becomes width 1080, height 2400.
        if(mScreenRealWidth > mScreenRealHeight){//强制手机高>宽
            Integer tmp = mScreenRealWidth;
            mScreenRealWidth = mScreenRealHeight;
            mScreenRealHeight = tmp;
            LogEx.e(TAG, "检测到设备宽高反了,强制切换为高>宽模式",
                    "old=",tmp
                    ,mScreenRealWidth
                    ,"new=",mScreenRealWidth
                    ,mScreenRealHeight
                    ,"DebugInfo=",mDebugInfo);
        }
    }

    public static DisplayMetrics getDisplayMetrics() {
        if (mDisplayMetrics == null ||
                mDisplayMetrics.get() == null){
            // The garbage collector can clear the weak reference, so the metrics are fetched again
            // from Resources.getSystem when that happens.
            mDisplayMetrics = new WeakReference<>(Resources.getSystem().getDisplayMetrics());
        }
        return mDisplayMetrics.get();
    }

    public static int getHeightPixels(@NonNull Context context) {
        // initData sets both size fields together, so either being null means nothing is cached
        // yet; if initData fails before assigning, the field stays null and unboxing it here
        // throws NullPointerException.
        if (mScreenRealHeight == null) {
            initData(context);
        }
        return mScreenRealHeight;
    }
    public static int getHeightPixels() {
        // Measures against the Activity from ActivityTracker.requireActivity; once the size is
        // cached, the context no longer matters.
        return getHeightPixels(ActivityTracker.requireActivity());
    }

    public static CharSequence getScreenInfo(){
        // Needs init to have run, since the configuration is read from mApplication.
        return "W="+getWidthPixels()+";H="+getHeightPixels()+";1DP="+dip2px(1)+"PX;Config="+ mApplication.getResources().getConfiguration().toString()
                +";"+getDisplayMetrics().toString()+";";
    }

    public static int getWidthPixels() {
        return getWidthPixels(ActivityTracker.requireActivity());
    }
    public static int getWidthPixels(Context context) {
        if (mScreenRealWidth == null) {
            initData(context);
        }
        return mScreenRealWidth;
    }

    public static synchronized void init(Application context){
        if(mApplication != null) {
            return;
        }
        mApplication = context;
    }

    private static void initData(@Nullable Context context) {
        try {
            // Context fallback order: the given one, then the Application from init, then
            // BaseApplication.getInstance.
            context = context == null ? mApplication : context;
            if (context == null) {//如果依然为空则直接使用BaseApplication
                context = BaseApplication.getInstance();
                mDebugInfo.append("mContext2=", context.getClass().getSimpleName(),"|");
            }
            else
                mDebugInfo.append("mContext=", context.getClass().getSimpleName(),"|");

            // Below SDK 17, or when no WindowManager is available, size comes from resource
            // metrics; SDK 30 and later use the current window bounds, and SDK 17 to 29 use the
            // default display's real size.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {//SDK<17
                mDebugInfo.append("SDK<17 Use Resources.DisplayMetrics","|");
                DisplayMetrics tmp = context.getResources().getDisplayMetrics();
                mScreenRealHeight = tmp.heightPixels;
                mScreenRealWidth = tmp.widthPixels;
                mDebugInfo.append(mScreenRealHeight,":",mScreenRealWidth);
            } else {//SDK>=17
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if(windowManager == null){
                    mDebugInfo.append("WindowManager == null Use Resources.DisplayMetrics","|");
                    DisplayMetrics tmp = context.getResources().getDisplayMetrics();
                    mScreenRealHeight = tmp.heightPixels;
                    mScreenRealWidth = tmp.widthPixels;
                    mDebugInfo.append(mScreenRealHeight,":",mScreenRealWidth);
                }else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        mDebugInfo.append("SDK>=30 Use getCurrentWindowMetrics.Bounds","|");
                        Rect r = windowManager.getCurrentWindowMetrics().getBounds();
                        mScreenRealHeight = r.height();
                        mScreenRealWidth = r.width();
                        mDebugInfo.append(mScreenRealHeight,":",mScreenRealWidth);
                    }else {
                        mDebugInfo.append("Use getDefaultDisplay.getRealSize","|");
                        Point point = new Point();
                        windowManager.getDefaultDisplay().getRealSize(point);
                        mScreenRealHeight = point.y;
                        mScreenRealWidth = point.x;
                        mDebugInfo.append(mScreenRealHeight,":",mScreenRealWidth);
                    }
                }
            }
            // Runs after every branch, so the width-smaller swap applies however the size was
            // measured.
            fixRatioError();
        }catch (Exception e){
            // The exception is logged with the collected debug steps and swallowed, leaving any
            // unassigned size field null.
            LogEx.e(TAG, "initData", mDebugInfo, e);
        }
    }
}
