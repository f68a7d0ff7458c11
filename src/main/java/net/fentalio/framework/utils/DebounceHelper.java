package net.fentalio.framework.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 防抖：每次invoke都重新计时，最后一次invoke之后delayMs内没有新的invoke时，才在主线程执行一次Runnable
 */
public class DebounceHelper {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final int mDelayMs;
    @Nullable
    private Runnable mRunnable;
    private final Runnable mInvoker = new Runnable() {
        @Override
        public void run() {
            Runnable runnable = mRunnable;
            if (runnable != null) {
                runnable.run();
            }
        }
    };

    public DebounceHelper(int delayMs) {
        this(delayMs, null);
    }

    public DebounceHelper(int delayMs, @Nullable Runnable runnable) {
        mDelayMs = delayMs;
        mRunnable = runnable;
    }

    /**
     * 重新计时，到时执行构造时给定的Runnable
     */
    public void invoke() {
        sMainHandler.removeCallbacks(mInvoker);
        sMainHandler.postDelayed(mInvoker, mDelayMs);
    }

    /**
     * 重新计时，到时执行本次给定的Runnable(替换之前的)
     */
    public void invoke(@NonNull Runnable runnable) {
        mRunnable = runnable;
        invoke();
    }

    /**
     * 取消尚未执行的调用
     */
    public void stop() {
        sMainHandler.removeCallbacks(mInvoker);
    }

    /**
     * 防抖的TextWatcher：文本停止变化DEFAULT_DELAY_MS后调用afterTextChangedEx；与上次调用时的文本相同则不再调用
     */
    public static abstract class TextWatcherEx implements TextWatcher {
        public static final int DEFAULT_DELAY_MS = 500;

        @Nullable
        private String mLastInvokedString;
        @Nullable
        private Editable mLastEditable;
        private final DebounceHelper mDebounceHelper;

        public TextWatcherEx() {
            this(DEFAULT_DELAY_MS);
        }

        public TextWatcherEx(int delayMs) {
            mDebounceHelper = new DebounceHelper(delayMs, new Runnable() {
                @Override
                public void run() {
                    Editable editable = mLastEditable;
                    if (editable == null) {
                        return;
                    }
                    String text = editable.toString();
                    if (text.equals(mLastInvokedString)) {
                        return;
                    }
                    mLastInvokedString = text;
                    afterTextChangedEx(editable);
                }
            });
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            mLastEditable = s;
            mDebounceHelper.invoke();
        }

        /**
         * 忘记上次调用时的文本，下次即使文本相同也会调用afterTextChangedEx
         */
        public void clearLastInvokedString() {
            mLastInvokedString = null;
        }

        public abstract void afterTextChangedEx(Editable s);
    }
}
