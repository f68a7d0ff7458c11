/*
 * Runs one background task at a time to poll for an OCR result. Each start command cancels the
 * previous task and executes a new LanzOcrRequestResultInBgTask with the intent's extras. A static
 * flag, set in onCreate and cleared in onDestroy, backs isServiceRunning.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import net.fentalio.framework.BaseService;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;

@SuppressLint("MissingPermission")
public class LanzOcrRequestResultInBgService extends BaseService
{
    private static final String TAG="后台轮询AI结果的服务";
    private AsyncTask<Bundle, String, AI_OCR_Result> mLastTask;

    /**
     * Log lines carry the instance hash in hex so that entries from different service instances
     * can be told apart.
     */
    private void LogEx_i(Object... msgList)
    {
        LogEx.i(TAG, "id=", Integer.toHexString(LanzOcrRequestResultInBgService.this.hashCode()), msgList);
    }
    private void LogEx_w(Object... msgList)
    {
        LogEx.w(TAG, "id=", Integer.toHexString(LanzOcrRequestResultInBgService.this.hashCode()), msgList);
    }
    private void LogEx_e(Object... msgList)
    {
        LogEx.e(TAG, "id=", Integer.toHexString(LanzOcrRequestResultInBgService.this.hashCode()), msgList);
    }
    private void showErrorInfo(String errorInfo)
    {
        LogEx_w(errorInfo);
        // Messages under five characters get a short toast; "ok" is short, while "timeout" gets a
        // long one.
        if(errorInfo.length() < 5) {
            ToastEx.makeTextAndShowShort(errorInfo);
        }
        else{
            ToastEx.makeTextAndShowLong(errorInfo);
        }
    }

    private static boolean isServiceRunning = false;
    /**
     * The static flag is confirmed against the system's list of running services, and a stale true
     * is reset to false.
     */
    public static boolean isServiceRunning(Context context)
    {
        if(isServiceRunning)
        {
            if(!Utils.isServiceRunning(context, LanzOcrRequestResultInBgService.class))
            {
                isServiceRunning = false;
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        isServiceRunning = true;
        LogEx_i("onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LogEx_i("onStartCommand", "flags=", flags, "startId=", startId);
        //取消之前未完成的任务
        if(mLastTask != null && !mLastTask.isCancelled())
        {
            mLastTask.cancel(true);
        }
        mLastTask = new LanzOcrRequestResultInBgTask(this).execute(intent.getExtras());
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so polling resumes.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy()
    {
        // A task still running is cancelled with interruption; the flag is cleared only after
        // super.onDestroy.
        if(mLastTask != null)
        {
            if(!mLastTask.isCancelled())
            {
                LogEx_i("onDestroy", "cancel LastTask");
                mLastTask.cancel(true);
            }
            else
            {
                LogEx_i("onDestroy", "no task need 2 cancel");
            }
        }
        else
        {
            LogEx_i("onDestroy", "no task need 2 cancel");
        }
        super.onDestroy();
        isServiceRunning = false;
    }
}
