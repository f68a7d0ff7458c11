/*
 * Shows toasts from any thread by posting requests to a handler bound to the main looper, which
 * tracks one current toast so show calls can update its text in place while makeTextAndShow calls
 * create a new one. Text goes through an optional listener set by init, and init must run before
 * any other call because the static handler and application are only assigned there. showAndWait
 * instead shows a toast on its own looper thread and blocks the caller for a fixed time. On
 * Android 7.1 the toast view gets a context whose window manager catches add-view failures.
 */
package net.fentalio.framework.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import java.lang.reflect.Field;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnSetTextListener;

public class ToastEx {
    @NonNull
    private static Application mContext;
    @NonNull
    private static ToastHandler mHandler;
    @SuppressWarnings("NotNullFieldNotInitialized")
    @Nullable
    private static OnSetTextListener mOnSetTextListener;
    /**
     * Non-CharSequence values become text through String.valueOf, so null becomes "null"; the
     * listener may rewrite the text, and a null result from it keeps the unchanged value.
     */
    private static CharSequence getCharSequenceByListener(Object text) {
        if (mOnSetTextListener != null) {
            // Spanned text is passed through without the listener
            if (text instanceof Spanned) {
                return (Spanned) text;
            }
            CharSequence value = text instanceof CharSequence ? (CharSequence) text : String.valueOf(text);
            CharSequence result = mOnSetTextListener.WhenOnSetText(value);
            return result != null ? result : value;
        } else {
            return text instanceof CharSequence ? (CharSequence) text : String.valueOf(text);
        }
    }
    /**
     * Only posts HIDE_TOAST, so the current toast is cancelled later on the main thread, not
     * before this returns.
     */
    public static void hide() {
        mHandler.hide();
    }
    public static synchronized void init(@NonNull Application context) {
        init(context, null);
    }

    @SuppressLint("ShowToast")
    public static synchronized void init(@NonNull Application context, @Nullable OnSetTextListener paramOnSetTextListener) {
        // Replacing the handler loses track of any toast the previous handler held, without
        // cancelling it.
        ToastEx.mContext = context;
        ToastEx.mOnSetTextListener = paramOnSetTextListener;
        ToastEx.mHandler = new ToastHandler();
    }

    private static boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(mContext).areNotificationsEnabled();
    }

    /**
     * Creates the toast with the tracked activity context, shows it and returns it; if creating or
     * showing throws, the error is logged and null is returned. The hidden callback is registered
     * only on Android 11 and later, so older versions never call it and callers must notice hiding
     * another way, as showAndWait does.
     */
    private static Toast makeAndShowToastSafely(Application application, CharSequence text, int duration,
                                                @Nullable final Runnable onToastHidden) {
        try {
            Toast toast = Toast.makeText(ActivityTracker.requireContext(), text, duration);
            // On Android 7.1 only, reflection replaces the toast view's context with
            // SafeToastContext, so a window manager looked up through its application context is
            // the wrapper that catches addView failures; if the reflection fails it is printed and
            // the toast is still shown.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                try {
                    Field mContextField = View.class.getDeclaredField("mContext");
                    mContextField.setAccessible(true);
                    mContextField.set(toast.getView(), new SafeToastContext(application));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            toast.setText(text);
            if (onToastHidden != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    toast.addCallback(new Toast.Callback() {
                        @Override
                        public void onToastHidden() {
                            onToastHidden.run();
                        }
                    });
                }
            }
            toast.show();
            return toast;
        } catch (Exception e) {
            LogEx.w("ToastEx.makeAndShowToastSafely", e);
        }
        return null;
    }
    /**
     * The makeTextAndShow variants post MAKE_TOAST, so each call shows a new toast and the handler
     * tracks only the newest one, while the show variants post ONE_TOAST and reuse a toast that is
     * still attached.
     */
    public static void makeTextAndShowLong(CharSequence text) {
        mHandler.makeTextAndShow(text, Toast.LENGTH_LONG);
    }
    /**
     * The resource text is resolved on the calling thread before the message is posted.
     */
    public static void makeTextAndShowLong(int resId) {
        mHandler.makeTextAndShow(mContext.getText(resId), Toast.LENGTH_LONG);
    }
    public static void makeTextAndShowLong(Object text) {
        mHandler.makeTextAndShow(text, Toast.LENGTH_LONG);
    }
    public static void makeTextAndShowShort(CharSequence text) {
        mHandler.makeTextAndShow(text, Toast.LENGTH_SHORT);
    }
    public static void makeTextAndShowShort(int resId) {
        mHandler.makeTextAndShow(mContext.getText(resId), Toast.LENGTH_SHORT);
    }
    public static void makeTextAndShowShort(Object text) {
        mHandler.makeTextAndShow(text, Toast.LENGTH_SHORT);
    }
    public static void show(CharSequence text) {
        mHandler.show(text, Toast.LENGTH_SHORT);
    }
    public static void show(int resId) {
        mHandler.show(mContext.getText(resId), Toast.LENGTH_SHORT);
    }
    public static void show(Object text) {
        mHandler.show(text, Toast.LENGTH_SHORT);
    }
    public static void showAndWait(CharSequence text) {
        showAndWait(text, Toast.LENGTH_SHORT);
    }
    /**
     * Cancels the handler's toast, shows the new one on a separate looper thread and sleeps the
     * calling thread for the duration; being synchronized, concurrent calls wait one after
     * another.
     */
    public static synchronized void showAndWait(final Object text, final int duration) {
        hide();
        Thread localThread = new Thread()
        {
            public void run() {
                try {
                    // A looper on this thread lets the toast be created here; it keeps running
                    // until quit fires when the toast hides.
                    Looper.prepare();
                    final Looper looper = Looper.myLooper();
                    final Runnable quit = new Runnable() {
                        @Override
                        public void run() {
                            looper.quitSafely();
                        }
                    };
                    // On Android 11 and later quit is run by the toast's hidden callback.
                    Toast toast = ToastEx.makeAndShowToastSafely(mContext, getCharSequenceByListener(text), duration, quit);
                    if (toast == null) {
                        return;
                    }
                    // Before Android 11 there is no callback, so quitting follows the toast view
                    // leaving its window; with no view the thread returns without looping.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        if (toast.getView() == null) {
                            return;
                        }
                        toast.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View v) {
                            }

                            @Override
                            public void onViewDetachedFromWindow(View v) {
                                quit.run();
                            }
                        });
                    }
                    // Blocks until quitSafely is called from one of the hide paths.
                    Looper.loop();
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        };

        // 10 is Thread.MAX_PRIORITY.
        localThread.setPriority(10);
        localThread.start();
        long l;
        // LENGTH_SHORT waits 1500 ms and LENGTH_LONG 3000 ms; any other value is taken as
        // milliseconds, so 2000 waits two seconds. The wait is fixed and does not follow when the
        // toast actually hides.
        if (duration == Toast.LENGTH_SHORT) {
            l = 1500L;
        } else if (duration == Toast.LENGTH_LONG) {
            l = 3000;
        } else {
            l = duration;
        }
        try
        {
            // If the sleep is interrupted the exception is printed and the call returns early.
            Thread.sleep(l);
            return;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }
    public static void showAndWait(int resId) {
        showAndWait(mContext.getText(resId), Toast.LENGTH_SHORT);
    }
    public static void showAndWait(Object text) {
        showAndWait(text, Toast.LENGTH_SHORT);
    }
    public static void showAndWaitLong(CharSequence text) {
        showAndWait(text, Toast.LENGTH_LONG);
    }
    public static void showAndWaitLong(int resId) {
        showAndWait(mContext.getText(resId), Toast.LENGTH_LONG);
    }
    public static void showAndWaitLong(Object text) {
        showAndWait(text, Toast.LENGTH_LONG);
    }
    public static void showLong(CharSequence text) {
        mHandler.show(text, Toast.LENGTH_LONG);
    }
    public static void showLong(int resId) {
        mHandler.show(mContext.getText(resId), Toast.LENGTH_LONG);
    }
    public static void showLong(Object text) {
        mHandler.show(text, Toast.LENGTH_LONG);
    }
    /**
     * Bound to the main looper, so mToast is read and written only on the main thread; what
     * selects the action, arg1 carries the duration and obj the raw text.
     */
    private static class ToastHandler
            extends Handler
            implements Runnable {
        public static final int HIDE_TOAST = 2;
        public static final int MAKE_TOAST = 0;
        public static final int ONE_TOAST = 1;
        private Toast mToast;

        public ToastHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Unknown message codes are ignored.
                default:
                    return;
                // Cancels and forgets the current toast; with none tracked nothing happens.
                case HIDE_TOAST:
                    if (mToast != null) {
                        mToast.cancel();
                        mToast = null;
                    }
                    return;

                case MAKE_TOAST:
                    this.mToast = makeAndTrack(msg);
                    return;

                // Reuses the current toast only while its view is still attached to a window; if
                // there is no toast, its view is null or the view has no parent, a new toast is
                // made instead. When reused, only the text changes and the new duration in arg1 is
                // ignored.
                case ONE_TOAST:
                    try {
                        Toast mToast = this.mToast;
                        if (mToast == null) {
                            this.mToast = makeAndTrack(msg);
                            return;
                        }
                        if (mToast.getView() == null) {
                            this.mToast = makeAndTrack(msg);
                            return;
                        }
                        if (this.mToast.getView().getParent() == null) {
                            this.mToast = makeAndTrack(msg);
                            return;
                        }
                        this.mToast.setText(ToastEx.getCharSequenceByListener(msg.obj));
                    } catch (Exception localException) {
                        LogEx.w("ToastEx.show1", localException);
                    }
            }
        }

        /**
         * The hidden callback clears mToast only if it still refers to this toast, so a late
         * callback from an older toast cannot drop a newer one; the one-element array lets the
         * callback see the toast assigned after the callback is built.
         */
        private Toast makeAndTrack(Message msg) {
            final Toast[] made = new Toast[1];
            made[0] = ToastEx.makeAndShowToastSafely(ToastEx.mContext,
                    ToastEx.getCharSequenceByListener(msg.obj), msg.arg1, new Runnable() {
                        @Override
                        public void run() {
                            if (mToast == made[0]) {
                                mToast = null;
                            }
                        }
                    });
            return made[0];
        }

        public void hide() {
            sendEmptyMessage(HIDE_TOAST);
        }

        public void makeTextAndShow(Object text, int duration) {
            Message localMessage = obtainMessage();
            localMessage.what = MAKE_TOAST;
            localMessage.arg1 = duration;
            localMessage.obj = text;
            localMessage.sendToTarget();
        }

        @Override
        public void run() {
            this.mToast = null;
        }

        /**
         * Posts ONE_TOAST; the main-thread handler then decides whether to update the current
         * toast or make a new one.
         */
        public void show(Object text, int duration) {
            Message localMessage = obtainMessage();
            localMessage.what = ONE_TOAST;
            localMessage.arg1 = duration;
            localMessage.obj = text;
            localMessage.sendToTarget();
        }
    }
    /**
     * Wraps the application so getApplicationContext returns a new wrapper on each call whose
     * window service is WindowManagerWrapper; all other calls go to the base context.
     */
    static final class SafeToastContext extends ContextWrapper {
        public SafeToastContext(Context base) {
            super(base);
        }

        @Override
        public Context getApplicationContext() {
            return new ApplicationContextWrapper(getBaseContext().getApplicationContext());
        }

        private static final class ApplicationContextWrapper extends ContextWrapper {

            private ApplicationContextWrapper(@NonNull Context base) {
                super(base);
            }

            @Override
            public Object getSystemService(@NonNull String name) {
                // Only the window service is intercepted; every other service name goes to the
                // base context.
                if (Context.WINDOW_SERVICE.equals(name)) {
                    return new WindowManagerWrapper((WindowManager) getBaseContext().getSystemService(name));
                }
                return super.getSystemService(name);
            }
        }

        /**
         * Passes every call to the real window manager; only addView catches errors, logging
         * BadTokenException at debug level and any other Throwable at error level, so a toast
         * window that cannot be added is dropped instead of crashing. The remove and update calls
         * are not guarded.
         */
        private static final class WindowManagerWrapper implements WindowManager {

            private static final String TAG = "WindowManagerWrapper";

            @NonNull final private WindowManager base;

            private WindowManagerWrapper(@NonNull WindowManager base) {
                this.base = base;
            }

            @Override
            public void addView(View view, ViewGroup.LayoutParams params) {
                try {
                    // Logged on every addView so the wrapper's use shows in debug output.
                    LogEx.d(TAG, "WindowManager's addView(view, params) has been hooked.");
                    base.addView(view, params);
                } catch (BadTokenException e) {
                    LogEx.d(TAG, e);
                } catch (Throwable throwable) {
                    LogEx.e(TAG, "[addView]", throwable);
                }
            }

            @Override
            public Display getDefaultDisplay() {
                return base.getDefaultDisplay();
            }

            @Override
            public void removeView(View view) {
                base.removeView(view);
            }

            @Override
            public void removeViewImmediate(View view) {
                base.removeViewImmediate(view);
            }

            @Override
            public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
                base.updateViewLayout(view, params);
            }

            @Override
            public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
                base.requestAppKeyboardShortcuts(receiver, deviceId);
            }

            @Override
            public android.graphics.Region getCurrentImeTouchRegion() {
                return base.getCurrentImeTouchRegion();
            }
        }
    }
}
