/*
 * A started, unbound service that watches the image root directory through FileObserverEx, with
 * the service itself as the event listener. onCreate builds the observer and starts it on a
 * low-priority thread. onDestroy sets a flag and stops watching, and both steps hold the service's
 * monitor, so a thread that runs after destruction sees the flag and does not start watching.
 * Events are only logged, and a MODIFY that repeats the path of the MODIFY just before it is
 * dropped.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import net.fentalio.framework.BaseService;
import net.fentalio.framework.FileObserverEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * 文件监控服务
 */
public class FileObserverService extends BaseService implements FileObserverEx.OnFileObserverEventListener
{
    private static final String TAG = "FileObserverService";
    private FileObserverEx observer;
    private String mImageRootPath;
    private String mLastModifyImagePath = null;
    private boolean mDestroyed = false;

    /**
     * 开启服务
     */
    public static void start(Context ctx) {
        // A failure to start the service is logged as a warning instead of being thrown to the
        // caller.
        try {
            Intent intent = new Intent(ctx, FileObserverService.class);
            ctx.startService(intent);
        }catch (Throwable ex){
            LogEx.w(TAG, "startService出现异常", ex);
        }
    }
    /**
     * 停止服务
     */
    public static void stop(Context ctx) {
        try {
            Intent intent = new Intent(ctx, FileObserverService.class);
            ctx.stopService(intent);
        }catch (Throwable ex){
            LogEx.w(TAG, "startService出现异常", ex);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mImageRootPath = VSfaConfig.getImageSDFile("").getAbsolutePath();
        observer = new FileObserverEx(mImageRootPath, 4034, this);
        LogEx.d(TAG, "文件监控·onCreate");
        Thread thread = new Thread(()->{
            // Inside the lambda, this is the service, so this block shares one lock with
            // onDestroy.
            synchronized (this) {
                if (mDestroyed) {
                    return;
                }
                observer.startWatching();
            }
            LogEx.d(TAG, "文件监控·已启动");
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void onDestroy() {
        LogEx.d(TAG, "文件监控·onDestroy");
        synchronized (this) {
            mDestroyed = true;
            if(observer!=null) {
                observer.stopWatching();
            }
        }
        LogEx.d(TAG, "文件监控·已关闭");
        super.onDestroy();
    }

    @Override
    public void onFileObserverEvent(int event, FileObserverEx.EventActions action, boolean isDirectory, String filePathAndName) {
        // A MODIFY is skipped only when the event just before it was a MODIFY of the same path.
        if(action == FileObserverEx.EventActions.MODIFY && mLastModifyImagePath != null &&
                mLastModifyImagePath.equals(filePathAndName)){//重复的修改事件不处理
            return;
        }
        if(action == FileObserverEx.EventActions.IGNORED){ //被文件监控程序取消观察时,会收到一个IGNORED
            return;
        }
        LogEx.d(TAG, "onFileObserverEvent",filePathAndName.replace(mImageRootPath,""),isDirectory?"目录":"文件",action,event);
        // Any other event clears the remembered path. For example, MODIFY a, MODIFY a, another
        // event on a, MODIFY a logs the first, third and fourth events.
        mLastModifyImagePath = action == FileObserverEx.EventActions.MODIFY ? filePathAndName : null;
    }
}
