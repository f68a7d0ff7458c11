package net.fentalio.framework.listener;

import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

/**
 * 防止列表项被重复点击：包装一个AdapterView.OnItemClickListener，距上次放行不足最小间隔(毫秒)的点击被忽略
 */
public class OnNoRepeatItemClickListener implements AdapterView.OnItemClickListener {
    @Nullable
    private final AdapterView.OnItemClickListener mListener;
    private final OnNoRepeatClickListener.NoRepeatGuard mGuard;

    public OnNoRepeatItemClickListener(@Nullable AdapterView.OnItemClickListener listener) {
        this(OnNoRepeatClickListener.DEFAULT_MIN_INTERVAL_MS, listener);
    }

    public OnNoRepeatItemClickListener(int minIntervalMs, @Nullable AdapterView.OnItemClickListener listener) {
        mListener = listener;
        mGuard = new OnNoRepeatClickListener.NoRepeatGuard(minIntervalMs);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener == null || !mGuard.pass()) {
            return;
        }
        mListener.onItemClick(parent, view, position, id);
    }
}
