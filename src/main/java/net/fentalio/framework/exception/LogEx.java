/*
 * Routes app logging through one static facade. The methods d, i, w and e pass their tag and
 * values to FileLogger, and e also sends a formatted error string to AppAnalyticsHelper, adding
 * provider data when a provider is set. init must run once before the others: it stores the
 * Application and provider that e and e2online read, and it hooks Activity and Fragment lifecycle
 * events, which are then logged through d and w. HandleLongMsg stands apart and feeds a printer
 * callback in fixed-size slices. AndroidUtilLog and Logger adapt android.util.Log-style and
 * java.util.logging-style calls onto the same d, i and w methods.
 */
package net.fentalio.framework.exception;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.fentalio.framework.AppAnalyticsHelper;
import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.utils.MemoryUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;

public final class LogEx{
    /**
     * Supplies extra values that e inserts between the tag and the caller's values when building
     * the analytics error string; it is queried again on every e call, so the data reflects the
     * state at that moment.
     */
    public interface AdditionalLogDatasProvider{
        Object[] getAdditionalLogDatas();
    }

    /**
     * Chunk size in characters for HandleLongMsg; a message of exactly 256 characters is still
     * printed whole.
     */
    private static final int LOG_MSG_MAX_LENGTH = 256;
    /**
     * 检查消息太长则拆分.Android 9 以下系统(Android 5 除外)按长度拆分打印
     *
     * @param message 要打印的日志
     * @param msgPrinter 打印方法
     */
    public static void HandleLongMsg(@Nullable String message, @NonNull Runnable1<String> msgPrinter ) {
        // Turns null into the text "null", so the length check and the substring calls below never
        // see null.
        message = String.valueOf(message);
        // Android 9及以上、Android 5 不拆分
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP  || message.length() <= LOG_MSG_MAX_LENGTH){
            msgPrinter.run(message);
        }else {
            // The loop runs while a slice start is inside the message, so the last partial chunk is printed too. For example,
            // 600 chars gives i = 0..2 and the slices 0-256, 256-512 and 512-600.
            for (int i = 0; i * LOG_MSG_MAX_LENGTH < message.length(); i++) {
                /**剩下的文本还是大于规定长度则继续重复截取并输出*/
                int start = i * LOG_MSG_MAX_LENGTH;
                // Clamps the last slice to the message end; for 600 characters the third slice
                // ends at 600 instead of 768.
                int end = Math.min(((i + 1) * LOG_MSG_MAX_LENGTH), message.length());
                String sub = message.substring(start, end);
                // Only the first chunk is printed as is; later chunks get three tabs in front so
                // they read as continuations of the same message.
                if (i == 0) {
                    msgPrinter.run(sub);
                } else {
                    msgPrinter.run("\t\t\t" + sub);
                }
            }
        }
    }

    private static void logDebug(String tag, String msg){
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * 打印调试等级的日志
     * @param tag 日志的目标模块或tag，用于区分不同的模块调用
     * @param objects 要打印的内容，可以是String或其他类型的对象
     */
    public static void d(String tag, Object... objects){
        FileLogger.d(tag, objects);
    }

    private static void logError(String tag, String msg){
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Set once by init and read on every e call; while it is null, the analytics string carries
     * only the tag and the values.
     */
    private static AdditionalLogDatasProvider mAdditionalLogDatasProvider;
    /**
     * Doubles as the already-initialized flag checked by init; before init it is null, yet e and
     * e2online still pass it to AppAnalyticsHelper.
     */
    private static Application mContext;
    /**
     * 输出错误等级的日志，
     * @param tag 日志的目标模块或tag，用于区分不同的模块调用
     * @param objects 要打印的内容，可以是String或其他类型的对象
     */
    public static void e(String tag, Object... objects){
        // The analytics string and the file log are built separately: FileLogger.e receives only
        // the tag and values, never the provider data.
        AppAnalyticsHelper.reportError(mContext, mAdditionalLogDatasProvider == null ? LogHelper.getDebugString(tag,objects) : LogHelper.getDebugString(tag, mAdditionalLogDatasProvider.getAdditionalLogDatas(), objects));
        FileLogger.e(tag, objects);
    }

    private static void logErrorOnline(String tag, String msg){
        Log.e(tag, String.valueOf(msg));
    }
    /**
     * 输出错误等级的日志到远程日志
     *@param objects 要打印的内容，可以是String或其他类型的对象
     */
    public static void e2online(String TAG, Object... objects){
        // Unlike e, this reports only to analytics: nothing goes to FileLogger and no provider
        // data is added.
        AppAnalyticsHelper.reportError(mContext, LogHelper.getDebugString(TAG,objects));
    }

    private static void logInfo(String tag, String msg){
        Log.i(tag, String.valueOf(msg));
    }

    /**
     *
     * 输出信息提示等级的日志
     * @param tag 日志的目标模块或tag，用于区分不同的模块调用
     * @param objects 要打印的内容，可以是String或其他类型的对象
     */
    public static void i(String tag, Object... objects){
        FileLogger.i(tag, objects);
    }

    /**
     * 程序初始化调用,只生效一次
     * @param context Application对象
     */
    public synchronized static void init(Application context, AdditionalLogDatasProvider additionalLogDatasProvider){
        // A second call returns here without replacing the Application or the provider, and
        // without registering a second set of lifecycle callbacks, which would log every lifecycle
        // line twice.
        if(mContext != null){
            return;
        }

        mContext = context;
        mAdditionalLogDatasProvider = additionalLogDatasProvider;
        // FileLogger is set up before the callbacks are registered, so lifecycle lines logged
        // through d and w find it ready.
        FileLogger.init(context);
        registerActivityLifecycleCallbacks(context);
    }

    /**
     * 输出程序运行时的基本环境信息等状态信息
     * @param tag 每行日志打印时添加的统一标签
     * @param context
     */
    public static void outPutPhoneInfo(String tag, Context context){
        // Every line below goes through i, so the whole block lands in the file log at info level;
        // byte counts are turned into readable sizes with the passed context.
        ActivityManager.MemoryInfo memoryInfo = MemoryUtils.displayBriefMemory();

        i(tag,"手机品牌:"+Build.BRAND);
        i(tag,"手机型号:"+ Utils.getPhoneModel());
        i(tag,"手机系统SDK版本:"+ Build.VERSION.SDK_INT);
        i(tag,"手机系统版本:"+Build.VERSION.RELEASE);
        i(tag,"手机是否ROOT:"+ Utils.isRoot());
        i(tag,"系统低内存阀值:"+ Formatter.formatFileSize(context,memoryInfo.threshold));
        i(tag,"APP最大可使用内存:"+Formatter.formatFileSize(context,Runtime.getRuntime().maxMemory()));
        // The process name is looked up from BaseApplication's instance, not from the context
        // argument.
        i(tag,"进程名:"+ TextUtils.valueOfNoNull( BaseApplication.getProcessName(BaseApplication.getInstance())));
        i(tag,"APP包名:"+ TextUtils.valueOfNoNull( context.getPackageName()));
        i(tag,"APP名字:"+ TextUtils.valueOfNoNull(Utils.getVersionName(context)));
        i(tag,"APP版本:"+ TextUtils.valueOfNoNull(Utils.getVersionCode(context)));
        i(tag,"APP版本MD5s:"+Utils.getVersionMd5(context));
    }

    /**
     * 监听各个Activity/Fragment的生命周期方法并记录日志.
     * 生命周期打印 d 等级日志
     * 进入后台打印 w 等级日志
     * @param app Application对象
     */
    private static void registerActivityLifecycleCallbacks(Application app) {

        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private static final String TAG="页面生命周期监测";
            // Counts started activities across the app. onActivityStarted adds one and
            // onActivityStopped removes one, so zero means no activity is started. Example: A
            // starts (1), B starts (2), A stops (1), B stops (0), and the background warning is
            // logged.
            private final AtomicInteger mStartedCount = new AtomicInteger();

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                // The hex hash code tells instances apart, so the create, resume and destroy lines
                // of one activity can be matched. TaskRoot is written as 1 or 0.
                d(TAG,"id=",Integer.toHexString(activity.hashCode()),activity.getClass().getSimpleName(),"onCreate","TaskId=",activity.getTaskId(),"TaskRoot=",activity.isTaskRoot()?1:0);

                if(activity instanceof FragmentActivity){
                    // A new callbacks object is made for each created FragmentActivity and is
                    // registered on that activity's own fragment manager.
                    FragmentManager.FragmentLifecycleCallbacks fragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {

                        @Override
                        public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {

                        }

                        @Override
                        public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                            d(TAG,"id=",Integer.toHexString(f.hashCode()),f.getClass().getSimpleName(),"onCreateView");
                        }

                        @Override
                        public void onFragmentPaused(@NonNull FragmentManager fm, @NonNull Fragment f) {
                            d(TAG,"id=",Integer.toHexString(f.hashCode()),f.getClass().getSimpleName(),"onPause");
                        }

                        @Override
                        public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                            d(TAG,"id=",Integer.toHexString(f.hashCode()),f.getClass().getSimpleName(),"onDestroyView");
                        }

                        @Override
                        public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                            d(TAG,"id=",Integer.toHexString(f.hashCode()),f.getClass().getSimpleName(),"onResume");
                        }

                        @Override
                        public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
                        }

                        @Override
                        public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                        }
                    };
                    ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, true);
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                mStartedCount.addAndGet(1);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                d(TAG,"id=",Integer.toHexString(activity.hashCode()),activity.getClass().getSimpleName(),"onResume");
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                d(TAG,"id=",Integer.toHexString(activity.hashCode()),activity.getClass().getSimpleName(),"onPause");
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // The warning fires whenever the count after decrementing is zero or below, not
                // only at exactly zero.
                if (mStartedCount.addAndGet(-1) <= 0) {
                    // App 进入后台
                    w(TAG,"id=",Integer.toHexString(activity.hashCode()),activity.getClass().getSimpleName(),"onStopped APP整体切换到后台了");
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                d(TAG,"id=",Integer.toHexString(activity.hashCode()),activity.getClass().getSimpleName(),"onDestroy");

            }
        });
    }

    private static void logWarn(String tag, String msg){
        Log.w(tag, String.valueOf(msg));
    }

    /**
     * 输出警告或严重等级的日志
     * @param tag 日志的目标模块或tag，用于区分不同的模块调用
     * @param objects 要打印的内容，可以是String或其他类型的对象
     */
    public static void w(String tag, Object... objects){
        FileLogger.w(tag, objects);
    }

    /**
     * android.util.Log 风格的打印方式
     */
    public static class AndroidUtilLog {
        /**
         * Prefix joined to every tag by plain concatenation with no separator; a prefix "Net" and
         * a tag "Http" give the tag "NetHttp".
         */
        private final String mSuperTag;
        public AndroidUtilLog(String superTag){
            mSuperTag = superTag;
        }
        /**
         * There is no verbose level here, so v maps to LogEx.i. Every method in this class returns
         * 0 whatever happens, matching only the int return shape of android.util.Log.
         */
        public int v(String msg, String msg2) {
            LogEx.i(mSuperTag+msg, msg2);
            return 0;
        }
        public int v(String item, String s, Throwable e) {
            LogEx.i(mSuperTag+item, s,e);
            return 0;
        }

        public int i(String msg, String msg2) {
            LogEx.i(mSuperTag+msg, msg2);
            return 0;
        }

        public int i(String item, String s, Throwable e) {
            LogEx.i(mSuperTag+item, s,e);
            return 0;
        }

        /**
         * e calls map to LogEx.w, so they reach FileLogger at warning level and are never sent to
         * AppAnalyticsHelper.
         */
        public int e(String msg, String msg2) {
            LogEx.w(mSuperTag+msg, msg2);
            return 0;
        }

        public int e(String item, String s, Throwable e) {
            LogEx.w(mSuperTag+item, s,e);
            return 0;
        }

        public int w(String msg, String msg2) {
            LogEx.w(mSuperTag+msg, msg2);
            return 0;
        }

        public int d(String msg, String msg2) {
            LogEx.d(mSuperTag+msg, msg2);
            return 0;
        }

        public int d(String item, String s, Throwable e) {
            LogEx.d(mSuperTag+item, s,e);
            return 0;
        }

        public int w(String item, String s, Throwable e) {
            LogEx.w(mSuperTag+item, s,e);
            return 0;
        }

        public int w(String item, Throwable e) {
            LogEx.w(mSuperTag+item, e);
            return 0;
        }
    }

    public static void printStackTrace() {
        //ignore for empty method body
    }

    public static class Logger extends java.util.logging.Logger{
        private final String mTag;

        public Logger(String tag){
            // Passes a null name and a null resource bundle, which gives an unnamed logger; the
            // tag kept in mTag is used for every message instead.
            super(null,null);
            this.mTag = tag;
        }

        @Override
        public void severe(String msg) {
            log(Level.SEVERE, msg);
        }

        @Override
        public void warning(String msg) {
            log(Level.WARNING, msg);
        }

        @Override
        public void info(String msg) {
            log(Level.INFO, msg);
        }

        @Override
        public void finest(String msg) {
            log(Level.FINEST, msg);
        }

        @Override
        public void fine(String msg) {
            log(Level.FINE, msg);
        }

        @Override
        public void log(Level level, String msg, Throwable thrown) {
            // Folds the message and throwable into one string through LogHelper, then hands it to
            // the two-argument log so the level mapping lives in one place.
            log(level, LogHelper.getDebugString(msg, thrown));
        }

        @Override
        public void log(Level level, String msg) {
            // Maps levels onto three outputs: OFF goes to d, SEVERE and WARNING go to w, and INFO,
            // CONFIG, FINE, FINER, FINEST and ALL go to i. A Level equal to none of these reaches
            // the IllegalStateException at the end.
            if (    Level.OFF    .equals(level)) {
                LogEx.d  (mTag, msg);
            } else if (Level.SEVERE .equals(level)) {
                LogEx.w(mTag, msg);
            } else if (Level.WARNING.equals(level)) {
                LogEx.w(mTag, msg);
            } else if (Level.INFO   .equals(level)) {
                LogEx.i   (mTag, msg);
            } else if (Level.CONFIG .equals(level)) {
                LogEx.i (   mTag, msg);
            } else if (Level.FINE   .equals(level)) {
                LogEx.i (   mTag, msg);
            } else if (Level.FINER  .equals(level)) {
                LogEx.i (   mTag, msg);
            } else if (Level.FINEST .equals(level)) {
                LogEx.i (   mTag, msg);
            } else if (    Level.ALL.equals(level)) {
                LogEx.i(mTag, msg);
            }else {
                throw new IllegalStateException("Unexpected value: " + level);
            }
        }
    }
}
