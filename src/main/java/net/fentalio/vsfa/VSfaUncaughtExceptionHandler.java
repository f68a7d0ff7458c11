/*
 * Installs itself as the process-wide uncaught-exception handler, chained to whichever handler was
 * the default before. Activities call onCreateChild or onResumeChild to point the installed
 * handler at their context, or to install a new one if another handler replaced it. When a crash
 * reaches it, it clears the offline login data and resets the last full-sync date to 0. It then
 * delegates to the base handler, with the base class's error display replaced by an empty method.
 */
package net.fentalio.vsfa;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.exception.DefaultUncaughtExceptionHandler;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v001v.common.Cleaner;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class VSfaUncaughtExceptionHandler extends DefaultUncaughtExceptionHandler
{
    /**
     * Empty, so this class shows no error message of its own.
     */
    @Override
    protected void showErrorMsg(Throwable ex)
    {
    }

    /**
     * Private: instances are created only by init and onResumeChild.
     */
    private VSfaUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler defaultExceptionHandler)
    {
        super(context, defaultExceptionHandler);
    }

    public static final void init(Application app)
    {
        // The current default is captured before replacement and passed to the base class.
        Thread.setDefaultUncaughtExceptionHandler(new VSfaUncaughtExceptionHandler(app, Thread.getDefaultUncaughtExceptionHandler()));
    }

    public static final void onCreateChild(Context context)
    {
        // Creating a screen is handled the same way as resuming it.
        onResumeChild(context);
    }

    public static final void onResumeChild(Context context)
    {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // If this handler is still the default, only its context is updated. Otherwise a new
        // handler wraps whatever is installed now.
        if(handler instanceof VSfaUncaughtExceptionHandler)
        {
            ((VSfaUncaughtExceptionHandler)handler).setContext(context);
        }
        else
        {
            Thread.setDefaultUncaughtExceptionHandler(new VSfaUncaughtExceptionHandler(context, Thread.getDefaultUncaughtExceptionHandler()));
        }
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e)
    {//为了防止离线自动登录到主界面就崩溃,需要清理掉离线登录的数据,防止出现死循环
        LogEx.w("uncaughtException","为了防止离线自动登录到主界面就崩溃,需要清理掉离线登录数据,防止出现死循环");
        Cleaner.cleanOfflineLoginConfig();
        LogEx.w("uncaughtException","同时将尝试在下次登录时,启动全部数据同步,防止是因为某些数据后台更新了没有下发到手机端导致的崩溃.或者缺少关键数据导致的崩溃等");
        // A value of 0 is stored as the last full-sync date before control passes to the base
        // handler.
        VSfaConfig.setLastFullInitSyncDate(0);
        super.uncaughtException(t, e);
    }
}
