/*
 * Shows and hides the soft keyboard through a cached InputMethodManager, and reports the keyboard
 * opening and closing for each Activity by watching the window's visible height. Callers register
 * callbacks with the add...Listener methods, which wrap them in local broadcast receivers keyed by
 * the Activity's hashCode. init must be called with the Application so that the lifecycle
 * callbacks exist. On resume, an Activity that has receivers gets a global layout listener on its
 * android.R.id.content view; on pause the listener is removed, and on destroy its receivers are
 * unregistered and its cache entries dropped.
 */
package net.fentalio.framework.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.exception.LogEx;

/**
 * 打开或关闭软件盘与监听软件盘打开或结束的工具方法
 * 警告：! SoftKeyboardUtils 的 hide() 与 show() 方法只能用在有焦点的元素上
 */
public class SoftKeyboardUtils {
    /**
     * The real action is this prefix followed by the Activity's hashCode, so a broadcast reaches
     * only the receivers of the Activity whose layout changed.
     */
    public static final String ACTION_KEYBOARD_SHOW = "KeyboardShow";
    public static final String ACTION_KEYBOARD_HIDE = "KeyboardHide";
    /**
     * Holds the visible-height drop in pixels, computed in onGlobalLayout; as the constant's own
     * name says, it only estimates the keyboard height.
     */
    public static final String EXTRA_KEY_INT_POSSIBLE_KEYBOARD_HEIGHT = "PossibleKeyboardHeight";
    private static final String TAG = "SoftKeyboardUtils";
    /**
     * Held weakly, so getInputMethodManager fetches the service again once this reference is
     * cleared.
     */
    private static WeakReference<InputMethodManager> mInputMethodManager;
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    /**
     * Maps an Activity hashCode to the receivers registered for it; onActivityResumed reads it to
     * decide whether to watch the layout, and onActivityDestroyed unregisters and removes the
     * entry.
     */
    private static SparseArray<ArrayList<BroadcastReceiver>> mCachedOnKeyboardShowOrHideListener = new SparseArray<>();

    /**
     * Creates the list on the first registration for a hashCode, so a later call for the same
     * Activity adds to the same list.
     */
    private static void addCachedOnKeyboardShowOrHideListener(Activity activity, BroadcastReceiver receiver) {
        int activityHashCode = activity.hashCode();
        ArrayList<BroadcastReceiver> receiverList = mCachedOnKeyboardShowOrHideListener.get(activityHashCode);
        if (receiverList == null) {
            mCachedOnKeyboardShowOrHideListener.append(activityHashCode, receiverList = new ArrayList<>());
        }
        receiverList.add(receiver);

    }

    /**
     * 隐藏软件盘时触发回调（注意：不需要手工重写，会自动注销）
     *
     * @param activity 要监听的 Activity 如为 Fragment 可使用 Fragment.getActivity() 取得
     * @param runnable 回调的函数（会在UI线程中运行）
     */
    public static void addOnKeyboardHideListener(Activity activity, WeakRunnable<?> runnable) {
        // Any failure is logged and swallowed, so the caller gets no sign that no receiver was
        // registered.
        try {
            android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (runnable != null) {
                            runnable.run();
                        }
                    } catch (Exception ex) {
                        LogEx.e(TAG, ex);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(SoftKeyboardUtils.ACTION_KEYBOARD_HIDE + activity.hashCode());
            LocalBroadcastUtils.registerReceiver(receiver, filter);
            // Caching does two things: onActivityDestroyed can unregister the receiver, and
            // onActivityResumed starts watching the layout. If this runs after the Activity has
            // already resumed, no layout listener is attached until its next resume.
            addCachedOnKeyboardShowOrHideListener(activity, receiver);
        } catch (Exception ex) {
            LogEx.e(TAG, ex);
        }
    }

    /**
     * 当打开软件盘时触发（注意：不需要手工重写，会自动注销）
     *
     * @param activity 要监听的 Activity 如为 Fragment 可使用 Fragment.getActivity() 取得
     * @param runnable 回调的函数（会在UI线程中运行）
     */
    public static void addOnKeyboardShowListener(Activity activity, final Runnable runnable) {
        try {
            android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (runnable != null)
                            runnable.run();
                    } catch (Exception ex) {
                        LogEx.e(TAG, ex);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(SoftKeyboardUtils.ACTION_KEYBOARD_SHOW + activity.hashCode());
            LocalBroadcastUtils.registerReceiver(receiver, filter);
            addCachedOnKeyboardShowOrHideListener(activity, receiver);
        } catch (Exception ex) {
            LogEx.e(TAG, ex);
        }
    }

    /**
     * 当打开软件盘时触发（注意：不需要手工重写，会自动注销）
     *
     * @param activity 要监听的 Activity 如为 Fragment 可使用 Fragment.getActivity() 取得
     * @param runnable 回调的函数（会在UI线程中运行），可能获取到的软件盘打开高度，未必准确
     */
    public static void addOnKeyboardShowListener(Activity activity, final Runnable1<Integer> runnable) {
        try {
            android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (runnable != null)
                            runnable.run(intent.getIntExtra(EXTRA_KEY_INT_POSSIBLE_KEYBOARD_HEIGHT, -1));
                    } catch (Exception ex) {
                        LogEx.e(TAG, ex);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(SoftKeyboardUtils.ACTION_KEYBOARD_SHOW + activity.hashCode());
            LocalBroadcastUtils.registerReceiver(receiver, filter);
            addCachedOnKeyboardShowOrHideListener(activity, receiver);
        } catch (Exception ex) {
            LogEx.e(TAG, ex);
        }
    }

    /**
     * 参数 target 可选类型包括 Application, Dialog, Activity, Fragment, Context
     *
     * @return InputMethodManager，参数类型不支持或取不到系统服务时返回 null
     */
    @Nullable
    public static InputMethodManager getInputMethodManager(@NonNull Object target) {
        // The target is used only when no live manager is cached; after that, any target, even an
        // unsupported type, returns the cached manager.
        if (mInputMethodManager == null || mInputMethodManager.get() == null) {
            Context context;
            // Every supported branch ends up with the application context, so the cached manager
            // is not tied to one Activity or Dialog.
            if (target instanceof Application) {
                context = (Application) target;
            } else if (target instanceof Dialog) {
                context = ((Dialog) target).getContext().getApplicationContext();
            } else if (target instanceof Activity) {
                context = ((Activity) target).getApplicationContext();
            } else if (target instanceof Fragment) {
                // The Fragment must be attached here, since its Activity supplies the context.
                context = ((Fragment) target).getActivity().getApplicationContext();
            } else if (target instanceof Context) {
                context = ((Context) target).getApplicationContext();
            } else {
                return null;
            }
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return null;
            }
            mInputMethodManager = new WeakReference<>(imm);
        }

        return mInputMethodManager.get();
    }

    /**
     * 隐藏输入焦点元素的键盘
     *
     * @param target 目标对象 Application, Dialog, Activity, Fragment, Context 均可
     */
    public static void hide(@NonNull Object target, @Nullable View focusedView) {
        // A null view makes this a no-op, because the view's window token picks the window to hide
        // the keyboard from.
        if (focusedView == null) return;
        try {
            InputMethodManager imm = getInputMethodManager(target);
            if (imm == null) return;
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        } catch (Exception ex) {
            LogEx.w("SoftKeyboardUtils.Hide", ex);
        }
    }

    public static void hideAndClearFocus(@NonNull Object target, @Nullable View focusedView) {
        if (focusedView == null) return;
        try {
            InputMethodManager imm = getInputMethodManager(target);
            if (imm == null) return;
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            // Focus is cleared after hiding, so the keyboard does not return just because the view
            // is still focused.
            focusedView.clearFocus();
        } catch (Exception ex) {
            LogEx.w("SoftKeyboardUtils.hideAndClearFoucs", ex);
        }
    }


    /**
     * 显示焦点元素的软件盘
     *
     * @param target 目标对象 Application, Dialog, Activity, Fragment, Context 均可
     */
    public static void show(@NonNull Object target, @Nullable View focusedView) {
        if (focusedView == null) return;
        try {
            InputMethodManager imm = getInputMethodManager(target);
            if (imm == null) return;
            // Asks for the keyboard for focusedView, then also calls toggleSoftInput with the
            // forced-show flag.
            imm.showSoftInput(focusedView, InputMethodManager.SHOW_FORCED);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            LogEx.w("SoftKeyboardUtils.show", ex);
        }
    }

    /**
     * Synchronized together with the mContext check, so only the first call registers callbacks
     * and later calls with any Application do nothing.
     */
    public static synchronized void init(Application application) {
        if (mContext != null) return;
        mContext = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // One layout listener per Activity hashCode. It is kept across pause and resume, so
            // the baseline height it measured first survives, and it is dropped on destroy.
            private SparseArray<OnGlobalLayoutListenerEx> mCachedOnGlobalLayoutListener = new SparseArray<>();

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                try {
                    int activityHashCode = activity.hashCode();
                    ArrayList<BroadcastReceiver> receiverList = mCachedOnKeyboardShowOrHideListener.get(activityHashCode);
                    // Activities without registered receivers get no layout listener.
                    if (receiverList != null && receiverList.size() > 0) {//只有注册了监听器才需要监听布局变化
                        OnGlobalLayoutListenerEx onGlobalLayoutListenerEx = mCachedOnGlobalLayoutListener.get(activityHashCode);
                        View contentView;
                        if (onGlobalLayoutListenerEx == null) {
                            contentView = activity.findViewById(android.R.id.content);
                            if (contentView == null) {
                                LogEx.e(TAG, "onActivityCreated", "通过activity居然拿不到 android.R.id.content 控件!", "activity=", activity.getClass().getSimpleName());
                                return;
                            }
                            // Created at most once per Activity lifetime, on its first resume with
                            // receivers.
                            mCachedOnGlobalLayoutListener.put(activityHashCode, onGlobalLayoutListenerEx = new OnGlobalLayoutListenerEx(activityHashCode, contentView));
                        } else {
                            // The content view is held weakly by the listener; if it is gone, a
                            // fresh lookup is tried before giving up for this resume.
                            contentView = onGlobalLayoutListenerEx.mWeakContentViewReference.get();
                            if (contentView == null) {
                                LogEx.e(TAG, "onActivityResumed", "OnGlobalLayoutListenerEx 里持有了一个 ContentView 弱引用，Activity没有被 Destroyed 时理论上不应该拿到Null值");
                                contentView = activity.findViewById(android.R.id.content);
                                if (contentView == null) {
                                    LogEx.e(TAG, "onActivityResumed", "通过activity居然拿不到 android.R.id.content 控件!", "activity=", activity.getClass().getSimpleName());
                                    return;
                                }
                            }
                        }
                        // Added on every resume and removed in onActivityPaused, so the listener
                        // is attached at most once while the Activity is in the foreground.
                        contentView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListenerEx);
                    }
                } catch (Exception ex) {
                    LogEx.e(TAG, ex);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                try {
                    int activityHashCode = activity.hashCode();
                    OnGlobalLayoutListenerEx onGlobalLayoutListenerEx = mCachedOnGlobalLayoutListener.get(activityHashCode);
                    // Nothing to remove when onActivityResumed never created a listener for this
                    // Activity.
                    if(onGlobalLayoutListenerEx == null)return;//未添加过布局监听，无需移除

                    View contentView = onGlobalLayoutListenerEx.mWeakContentViewReference.get();
                    if (contentView == null) {
                        LogEx.e(TAG, "onActivityPaused", "OnGlobalLayoutListenerEx 里持有了一个 ContentView 弱引用，Activity没有被 Destroyed 时理论上不应该拿到Null值");
                        contentView = activity.findViewById(android.R.id.content);
                        if (contentView == null) {
                            LogEx.e(TAG, "onActivityPaused", "通过activity居然拿不到 android.R.id.content 控件!", "activity=", activity.getClass().getSimpleName());
                            return;
                        }
                    }
                    // Removal needs the same ViewTreeObserver the listener was added to, which is
                    // why the content view is looked up again.
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListenerEx);
                } catch (Exception ex) {
                    LogEx.e(TAG, ex);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                try {
                    int activityHashCode = activity.hashCode();
                    // Only the cache entry is dropped here; the listener itself was detached in
                    // onActivityPaused, which runs before destroy.
                    mCachedOnGlobalLayoutListener.remove(activityHashCode);
                    ArrayList<BroadcastReceiver> receiverList = mCachedOnKeyboardShowOrHideListener.get(activityHashCode);
                    if (receiverList != null) {
                        for (BroadcastReceiver receiver : receiverList) {
                            LocalBroadcastUtils.unregisterReceiver(receiver);
                        }
                        receiverList.clear();
                    }
                    // Removing the key lets a new Activity that happens to share the hashCode
                    // start with no receivers.
                    mCachedOnKeyboardShowOrHideListener.remove(activityHashCode);
                } catch (Exception ex) {
                    LogEx.e(TAG, ex);
                }
            }
        });
    }

    /**
     * 通过窗口可见区域高度的变化判断软件盘的打开与关闭
     */
    private static class OnGlobalLayoutListenerEx implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Suffix for the broadcast actions, matching the filters built in the add...Listener
         * methods for the same Activity.
         */
        private final int mActivityHashCode;
        private WeakReference<View> mWeakContentViewReference;
        /**
         * Baseline height from the first layout pass, taken as the height with the keyboard
         * closed; every later height is compared with it.
         */
        private int mFirstVisibleHeight;
        /**
         * The last height seen; 0 means nothing has been measured yet, and repeated equal heights
         * send nothing.
         */
        private int mVisibleHeight;

        public OnGlobalLayoutListenerEx(int activityHashCode,View contentView) {
            mActivityHashCode = activityHashCode;
            mWeakContentViewReference = new WeakReference<>(contentView);
        }

        @Override
        public void onGlobalLayout() {
            try {
                View contentView = mWeakContentViewReference.get();
                if(contentView == null)return;
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();
                // The first measurement only sets the baseline and sends no broadcast.
                if (mVisibleHeight == 0) {
                    mVisibleHeight = visibleHeight;
                    mFirstVisibleHeight = visibleHeight;
                } else if (mVisibleHeight != visibleHeight) {
                    mVisibleHeight = visibleHeight;
                    // Example: a baseline of 1800 and a new height of 1000 counts as show, with a
                    // difference of 800; a return to 1800, or any height at or above the baseline,
                    // counts as hide.
                    boolean isShow = visibleHeight < mFirstVisibleHeight;
                    if (isShow) {
                        int heightDifference = Math.abs(visibleHeight - mFirstVisibleHeight);
                        Intent intent = new Intent();
                        intent.setAction(SoftKeyboardUtils.ACTION_KEYBOARD_SHOW + mActivityHashCode);
                        intent.putExtra(SoftKeyboardUtils.EXTRA_KEY_INT_POSSIBLE_KEYBOARD_HEIGHT, heightDifference);
                        LocalBroadcastUtils.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(SoftKeyboardUtils.ACTION_KEYBOARD_HIDE + mActivityHashCode);
                        LocalBroadcastUtils.sendBroadcast(intent);
                    }
                }
            } catch (Exception ex) {
                LogEx.e(TAG, ex);
            }
        }
    }
}
