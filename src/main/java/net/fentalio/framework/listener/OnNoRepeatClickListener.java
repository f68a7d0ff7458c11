package net.fentalio.framework.listener;

import android.os.SystemClock;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * 防止重复点击：包装一个View.OnClickListener，距上次被放行的点击不足最小间隔(毫秒)的点击被忽略。
 * 间隔为0时每次点击都放行。
 */
public class OnNoRepeatClickListener implements View.OnClickListener {
    public static final int DEFAULT_MIN_INTERVAL_MS = 1000;

    @Nullable
    private final View.OnClickListener mListener;
    private final NoRepeatGuard mGuard;

    public OnNoRepeatClickListener(@Nullable View.OnClickListener listener) {
        this(DEFAULT_MIN_INTERVAL_MS, listener);
    }

    public OnNoRepeatClickListener(int minIntervalMs, @Nullable View.OnClickListener listener) {
        mListener = listener;
        mGuard = new NoRepeatGuard(minIntervalMs);
    }

    @Override
    public void onClick(View v) {
        if (mListener == null || !mGuard.pass()) {
            return;
        }
        mListener.onClick(v);
    }

    /**
     * 可直接作为View.OnClickListener使用，重复点击不会调用onClickEx
     */
    public static abstract class OnClickListener implements View.OnClickListener {
        private final NoRepeatGuard mGuard;

        public OnClickListener() {
            this(DEFAULT_MIN_INTERVAL_MS);
        }

        public OnClickListener(int minIntervalMs) {
            mGuard = new NoRepeatGuard(minIntervalMs);
        }

        @Override
        public void onClick(View v) {
            if (mGuard.pass()) {
                onClickEx(v);
            }
        }

        protected abstract void onClickEx(View v);
    }

    /**
     * 记录上次放行的时间；第一次总是放行
     */
    static final class NoRepeatGuard {
        private final int mMinIntervalMs;
        private long mLastPassTime = -1;

        NoRepeatGuard(int minIntervalMs) {
            mMinIntervalMs = minIntervalMs;
        }

        boolean pass() {
            long now = SystemClock.elapsedRealtime();
            if (mLastPassTime != -1 && now - mLastPassTime < mMinIntervalMs) {
                return false;
            }
            mLastPassTime = now;
            return true;
        }
    }
}
