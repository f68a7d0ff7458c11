package net.fentalio.framework;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

/**
 * 在主线程向ProgressListener报告进度：进度可在任意线程累加，报告至多每TICK_INTERVAL_MS一次，finish时报告最终进度
 */
public class ProgressTickHandler extends Handler {
    private static final long TICK_INTERVAL_MS = 200;

    @NonNull
    private final ProgressListener mProgressListener;
    private volatile int mProgressMaxValue = -1;
    private volatile int mProgressValue;
    private long mLastTickTime = -1;

    public ProgressTickHandler(@NonNull ProgressListener progressListener) {
        super(Looper.getMainLooper());
        mProgressListener = progressListener;
    }

    /**
     * @param maxValue 总量，未知时为-1
     */
    public void setProgressMaxValue(int maxValue) {
        mProgressMaxValue = maxValue;
    }

    public synchronized void addProgressValue(int delta) {
        mProgressValue += delta;
        long now = SystemClock.elapsedRealtime();
        if (mLastTickTime == -1 || now - mLastTickTime >= TICK_INTERVAL_MS) {
            mLastTickTime = now;
            tick();
        }
    }

    public void finish() {
        tick();
    }

    private void tick() {
        final int progress = mProgressValue;
        final int total = mProgressMaxValue;
        post(() -> mProgressListener.onProgressUpdate(progress, total, null));
    }
}
