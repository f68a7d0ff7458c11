package net.fentalio.framework.listener;

import android.content.DialogInterface;

/**
 * 防止对话框按钮被重复点击：距上次放行不足最小间隔的点击不会调用onClickEx
 */
public abstract class OnNoRepeatDialogClickListener implements DialogInterface.OnClickListener {
    private final OnNoRepeatClickListener.NoRepeatGuard mGuard;

    public OnNoRepeatDialogClickListener() {
        this(OnNoRepeatClickListener.DEFAULT_MIN_INTERVAL_MS);
    }

    public OnNoRepeatDialogClickListener(int minIntervalMs) {
        mGuard = new OnNoRepeatClickListener.NoRepeatGuard(minIntervalMs);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mGuard.pass()) {
            onClickEx(dialog, which);
        }
    }

    protected abstract void onClickEx(DialogInterface dialog, int which);
}
