/*
 * Spaces out work started from several threads so that successive starts are at least a given
 * number of milliseconds apart. One process-wide timestamp records the last permitted start, and
 * callers queue on a lock around it.
 */
package net.fentalio.vsfa.v121v.ai;

import android.os.SystemClock;

import androidx.annotation.WorkerThread;

import java.util.concurrent.atomic.AtomicLong;

import net.fentalio.framework.exception.LogEx;

public class MultiThreadRunWithIntervalHelper
{
    private final static String TAG = MultiThreadRunWithIntervalHelper.class.getSimpleName();
    /**
     * elapsedRealtime of the last permitted start; 0 means no call yet. It is shared by all
     * callers whatever interval each passes.
     */
    private static final AtomicLong sLastThreadRunTimestamp = new AtomicLong();

    /**
     * 设置最小的多线程执行间隔<br/>
     * 如果本次上次执行时间少于间隔，则本次则陷入等待。<br/>
     * 【注意】如果是连续获取提交任务的外部获取方法则务必整个方法同步
     * @param intervalMS 要设置的间隔（毫秒）
     * @throws InterruptedException 当间隔等待过程中被外部中断时抛出
     */
    @WorkerThread
    public static void waitWithInterval(final int intervalMS) throws InterruptedException
    {
        // The lock is held through the sleep, so waiting callers are let through one at a time.
        synchronized (sLastThreadRunTimestamp)
        {
            if(sLastThreadRunTimestamp.get() != 0)
            {//非第一个请求的则需按间隔等待
                long waitDelay = 0;
                do
                {//等待新任务的间隔时间到了
                    // Example: last start 10000, interval 500, now 10200 gives 300, so the thread
                    // sleeps and recomputes; at 0 or less it records the new start and returns. An
                    // interrupt during sleep throws without updating the timestamp.
                    waitDelay = sLastThreadRunTimestamp.get() + intervalMS - SystemClock.elapsedRealtime();
                    if(waitDelay > 0)
                    {
                        LogEx.d(TAG, Thread.currentThread().getName(),"还需等待","距离下次运行相差毫秒=",waitDelay);
                        Thread.sleep(waitDelay);
                    }
                    else
                    {
                        LogEx.d(TAG, Thread.currentThread().getName(),"直接允许运行","因为已经过了下次运行的时间",waitDelay);
                        sLastThreadRunTimestamp.set(SystemClock.elapsedRealtime());
                        break;
                    }
                }
                while (waitDelay > 0);
            }
            else
            {//第一个请求的则直接允许执行
                sLastThreadRunTimestamp.set(SystemClock.elapsedRealtime());
                LogEx.d(TAG, Thread.currentThread().getName(),"直接允许运行","因为是第一个请求的");
            }
        }
    }
}
