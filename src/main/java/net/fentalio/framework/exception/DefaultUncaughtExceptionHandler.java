/*
 * Installs a process-wide uncaught-exception handler that logs the cause, shows a long toast,
 * finishes the last registered activity, closes the database, passes the error to any earlier
 * default handler and then exits with status 2. Activities call onCreate or onResume, which either
 * wrap the current default handler in a new instance or, if an instance is already installed, just
 * point it at the calling context. The context is held through a WeakReference, so the handler
 * does not keep a finished activity alive. showErrorMsg is an empty hook that subclasses can
 * override.
 */
package net.fentalio.framework.exception;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import net.fentalio.framework.AppAnalyticsHelper;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.ToastEx;

/**
 * 用途描述：遇到未捕获的Exception时调用 <br>
 */
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mOtherHandler;
    @Nullable
    private WeakReference<Context> mContext;

    public DefaultUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler dftHandler) {
        setContext(context);
        // Discarding a handler of this same class keeps the chain from calling one of these
        // handlers from another.
        if (dftHandler instanceof DefaultUncaughtExceptionHandler) {
            dftHandler = null;
        }
        this.mOtherHandler = dftHandler;
    }

    /**
     * Walks the frames in stack order and returns true at the first lifecycle or layout method it
     * recognises; a frame with a null or empty method name ends the scan with false.
     */
    private static boolean isKeyMethod(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        StackTraceElement[] traceElements = throwable.getStackTrace();
        for (StackTraceElement traceElement : traceElements) {
            String methodName = traceElement.getMethodName();
            if (methodName == null || methodName.length() == 0) {
                return false;
            }
            if (methodName.contains("performLaunchActivity")) {
                return true;
            } else if (methodName.contains("onCreate")) {
                return true;
            } else if (methodName.contains("onStart")) {
                return true;
            } else if (methodName.contains("onResume")) {
                return true;
            } else if (methodName.contains("onActivityCreated")) {
                return true;
            } else if ("android.view.ViewGroup".equals(traceElement.getClassName()) && "addView".equals(methodName)) {
                return true;
            } else if ("android.view.View".equals(traceElement.getClassName()) && "layout".equals(methodName)) {
                return true;
            } else if ("onLayout".equals(methodName)) {
                return true;
            } else if ("onMeasure".equals(methodName)) {
                return true;
            }
        }
        return false;
    }

    public static final void onCreate(Context context) {
        onResume(context);
    }

    public static final void onResume(Context context) {
        Thread.UncaughtExceptionHandler curHandle = Thread.getDefaultUncaughtExceptionHandler();
        // Reusing an installed instance keeps its original mOtherHandler instead of wrapping one
        // of these handlers inside another.
        if (curHandle instanceof DefaultUncaughtExceptionHandler) {
            ((DefaultUncaughtExceptionHandler) curHandle).setContext(context);
        } else {
            Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler(context, curHandle));
        }
    }

    private static void restartActivity(Activity activity) {
        restartActivity2(activity);
    }

    /**
     * Relaunches the package's launch intent in a new task, carrying the current activity's class
     * name and its intent extras under two extra keys.
     */
    private static void restartActivity2(Activity activity) {
        final PackageManager pm = activity.getPackageManager();
        final Intent intent = pm.getLaunchIntentForPackage(activity.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("INTENT_EXTRA_KEY_START_CLASS_NAME", activity.getClass().getName());
        intent.putExtra("INTENT_EXTRA_KEY_START_INTENT_BUNDLE", activity.getIntent().getExtras());
        activity.startActivity(intent);
    }


    private void finishActivity(Context context) {
        try {
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setContext(Context context) {
        this.mContext = new WeakReference<>(context);
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable ex) {
        // The tag names the class of the stored context, or reads "mContext==null" when no
        // reference is set or it has been cleared.
        Throwable e = LogHelper.getCauseException(ex);
        LogEx.e("DefaultUncaughtExceptionHandler", mContext==null||mContext.get()==null?"mContext==null":mContext.get().getClass().getName(), e);
        this.showErrorMsg(e);
        ToastEx
                .showAndWaitLong(Html
                        .fromHtml("<font color=\"red\">抱歉发生了未知的异常，APP被迫关闭."
                                + "<font>"));
        //接下来是强制结束
        if (mContext != null && mContext.get() != null) {
            AppAnalyticsHelper.onKillProcess(this.mContext.get().getApplicationContext());
            finishActivity(this.mContext.get());
        }
        // Done before delegating, because the earlier handler may not return to this method.
        DBHelper.closeDatabase("UncaughtException");
        if (mOtherHandler != null) {
            mOtherHandler.uncaughtException(thread, e);
        }
        // Ends the process with status 2 whenever there is no earlier handler or it returns.
        System.exit(2);
    }

    /**
     * Empty hook called before the toast, so a subclass can show its own error message.
     */
    protected void showErrorMsg(Throwable ex) {
    }
}
