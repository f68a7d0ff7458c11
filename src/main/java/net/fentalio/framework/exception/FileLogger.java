/*
 * Buffers formatted log lines in a concurrent queue and writes them from one background thread to
 * a UTF-8 file for each day and process, in the app's private log directory. init must run first:
 * it opens the appending writer, and write returns without doing anything while that writer is
 * null. Each write numbers its line, starts the writer thread if it is missing or dead, queues the
 * line and notifies the queue's monitor. The thread checks the number, writes the line, flushes
 * when the queue is empty and waits on that monitor. Failures are sent to AppAnalyticsHelper
 * instead of the file.
 */
package net.fentalio.framework.exception;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.fentalio.framework.AppAnalyticsHelper;
import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;

/**
 * 将日志放入队列，由后台线程按天写入日志文件<br>
 */
public class FileLogger {
    private static final String TAG = "FileLogger";

    private static final ConcurrentLinkedQueue<String> sLogs = new ConcurrentLinkedQueue<>();
    /**
     * Producer count: write numbers each queued line with it, and the writer thread compares it
     * with its own sHadWriteCount to find lines that arrive out of step.
     */
    private static final AtomicInteger sWriteCount = new AtomicInteger(0);
    private static final AtomicInteger sHadWriteCount = new AtomicInteger(0);
    private static Thread sLogWriterThread;
    /**
     * Age limit in days that delAllOldFile applies to both the log and the tombstones directories.
     */
    public static int LOG_FILE_SAVE_DAYS = 7;
    private static Application mContext = null;
    private static OutputStreamWriter fw = null;

    public static void d(String strTag, Object... logs) {
        write("D", strTag, logs);
    }

    /**
     * 删除超过LOG_FILE_SAVE_DAYS天的tombstones与log文件
     */
    public static void delAllOldFile() {
        // Runs on its own thread at minimum priority; init must already have set mContext, since
        // both directory paths come from it.
        Thread thread = new Thread(() -> {
            int logCount = FileUtils.deleteAllOldFile(LOG_FILE_SAVE_DAYS, new File(mContext.getDir("log", Context.MODE_PRIVATE).getAbsolutePath()));
            int tombstonesCount = FileUtils.deleteAllOldFile(LOG_FILE_SAVE_DAYS, new File(mContext.getFilesDir(), "tombstones"));
            LogEx.i(TAG, "delAllOldFile", "logCount=", logCount, "tombstonesCount=", tombstonesCount);
        }, "delAllOldLogFile");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void e(String strTag, Object... logs) {
        write("E", strTag, logs);
    }

    private static void e2online(String strTag, Object... logs) {
        AppAnalyticsHelper.reportError(mContext, LogHelper.getDebugString(strTag, logs));
    }

    public static void i(String strTag, Object... logs) {
        write("I", strTag, logs);
    }

    public static synchronized void init(Application context) {
        if (mContext != null) {
            return;
        }
        mContext = context;

        try {
            boolean isNewLogFile;
            String logDate;
            {
                // Comparing the two yyyyMMdd values as integers picks the later calendar day, so a
                // device clock that is behind the synced clock still names the file by the later
                // day.
                int date1 = Utils.obj2int(InnerClock.getCurrentDateTime("yyyyMMdd"));
                int date2 = Utils.obj2int(DateTimeUtils.getFormatedDateTime("yyyyMMdd", new Date()));
                logDate = String.valueOf(Math.max(date1, date2));
            }
            String processName = BaseApplication.getProcessNameWithoutPackageName(context);
            // The name is date.process.log when getProcessNameWithoutPackageName returns non-blank
            // text, and date.log otherwise.
            String name = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(processName) ? logDate + "." + processName : logDate;

            name += ".log";

            File logFile = new File(mContext.getDir("log", Context.MODE_PRIVATE), name);

            // Checked before opening, because opening in append mode creates the file; only a new
            // file gets the phone-info header.
            isNewLogFile = !logFile.exists();

            FileOutputStream fos;
            try {
                fos = new FileOutputStream(logFile, true);
            } catch (FileNotFoundException e) {
                File parentFile = logFile.getParentFile();
                if (parentFile == null) {
                    throw e;
                }
                // Retries once, only when the parent directory was missing and mkdirs created it;
                // otherwise the first error is thrown again.
                if (parentFile.exists() || !parentFile.mkdirs()) {
                    throw e;
                }
                fos = new FileOutputStream(logFile, true);
            }
            try {
                fw = new OutputStreamWriter(fos, "UTF-8");
            } catch (IOException e) {
                // Sets the interrupt flag again before rethrowing, so catching
                // InterruptedIOException does not hide the interrupt from callers.
                if (e instanceof InterruptedIOException) {
                    Thread.currentThread().interrupt();
                }
                throw e;
            }
            if (isNewLogFile) {
                LogEx.outPutPhoneInfo(TAG, context);
            }
        } catch (Exception e) {
            // mContext stays set even when opening fails, so a later init returns early, fw stays
            // null and every write call returns at once.
            e2online(TAG, e);
        }
    }

    public static void w(String strTag, Object... logs) {
        write("W", strTag, logs);
    }

    private synchronized static void startLogThread() {
        sLogWriterThread = new Thread("LogWriter"){
            @Override
            public void run() {
                try {
                    while (true) {
                        if (!sLogs.isEmpty()) {
                            String log = sLogs.poll();
                            if (log == null) {
                                //当不停的写日志时，可能poll到null值
                                continue;
                            }
                            // If the line begins with this count and " | ", e.g. "17 | " when
                            // indexID is 17, the prefix is removed; otherwise the line gets "!17!"
                            // in front so lines that arrive out of step show up in the file.
                            int indexID = sHadWriteCount.addAndGet(1);
                            String strIndexIDWithSplitterPrefix = indexID + " | ";
                            if (log.startsWith(strIndexIDWithSplitterPrefix)) {
                                log = log.substring(strIndexIDWithSplitterPrefix.length());
                            } else {//序号对不上时，以!标记在最前面
                                log = "!" + indexID + "!" + log;
                            }

                            fw.write(log);
                            fw.write("\n");
                        } else {
                            // Flushes only when the queue is empty, which groups disk writes. The
                            // second emptiness check inside the lock stops the thread from waiting
                            // after a line was added between the two checks.
                            fw.flush();
                            synchronized (sLogs) {
                                //等待新数据
                                if (sLogs.isEmpty()) {
                                    sLogs.wait();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the loop and the thread; the next write finds it dead,
                    // starts a new one and tags that entry with " | R".
                    LogEx.e2online(TAG, e);
                }
            }
        };
        sLogWriterThread.setPriority(Thread.MAX_PRIORITY);
        sLogWriterThread.start();
    }

    private synchronized static void write(String strLevel, String strTag, Object[] logs)
    {
        if (fw == null) {
            return;
        }
        try
        {
            boolean isTimeOnline = InnerClock.isIsHadSyncTimeOnline();
            // Synced time puts a space before the milliseconds and device time a dot, so each line
            // shows which clock stamped it.
            String strDate = DateTimeUtils.getFormatedDateTime(isTimeOnline ? "dd_HHmmss SSS" : "dd_HHmmss.SSS"
                    , isTimeOnline ? InnerClock.getCurrentDate() : new Date());

            //日志使用队列模式
            long startTime = SystemClock.elapsedRealtime();
            // Numbering, restarting and queueing share the monitor the writer waits on, so
            // notifyAll wakes it and the numbers follow queue order.
            synchronized (sLogs) {
                boolean isNeedRestart = sLogWriterThread == null || !sLogWriterThread.isAlive();

                if (isNeedRestart) {
                    startLogThread();
                }
                int indexID = sWriteCount.addAndGet(1);
                // Measures the wait for the lock plus any thread restart; the cost is added to the
                // line only when it reaches 10 ms or more.
                long costTime = SystemClock.elapsedRealtime() - startTime;
                if (costTime < 10) {
                    sLogs.add(LogHelper.getDebugString(indexID + (isNeedRestart?" | R":""), strDate, strLevel, strTag, logs));
                } else {
                    sLogs.add(LogHelper.getDebugString(indexID + (isNeedRestart?" | R":""), strDate, costTime, strLevel, strTag, logs));
                }
                sLogs.notifyAll();
            }
        }
        catch (Exception e)
        {
            e2online(TAG, e);
        }
    }
}
