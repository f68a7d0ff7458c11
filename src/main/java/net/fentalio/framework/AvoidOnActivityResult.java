package net.fentalio.framework;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.exception.LogEx;

/**
 * 免写onActivityResult：启动时登记Listener并分配请求码，结果回来时按请求码交给对应的Listener。
 * 宿主需在onActivityResult、onSaveInstanceState、onRestoreInstanceState中转调本类。
 */
public final class AvoidOnActivityResult {
    private static final String TAG = "AvoidOnActivityResult";
    private static final String KEY_NEXT_REQUEST_CODE = "AvoidOnActivityResult.NextRequestCode";
    /**
     * 请求码从此值起递增，避开宿主自己使用的较小请求码；FragmentActivity只允许低16位
     */
    private static final int FIRST_REQUEST_CODE = 0x7000;
    private static final int LAST_REQUEST_CODE = 0xFFFF;

    @NonNull
    private final AvoidOnActivityResultStarter mStarter;
    private final SparseArray<AvoidOnActivityResultListener> mListeners = new SparseArray<>();
    private int mNextRequestCode = FIRST_REQUEST_CODE;

    public AvoidOnActivityResult(@NonNull AvoidOnActivityResultStarter starter) {
        mStarter = starter;
    }

    /**
     * 登记Listener，返回用于startActivityForResult的请求码
     */
    public int startActivityForResult(@NonNull AvoidOnActivityResultListener listener) {
        int requestCode = mNextRequestCode;
        mNextRequestCode = mNextRequestCode >= LAST_REQUEST_CODE ? FIRST_REQUEST_CODE : mNextRequestCode + 1;
        mListeners.put(requestCode, listener);
        return requestCode;
    }

    /**
     * @return 该请求码由本类登记并已交给Listener时返回true
     */
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        AvoidOnActivityResultListener listener = mListeners.get(requestCode);
        if (listener == null) {
            if (requestCode >= FIRST_REQUEST_CODE) {
                LogEx.w(TAG, "onActivityResult", "没有对应的Listener(页面可能已被系统回收重建)", mStarter, "requestCode=", requestCode);
            }
            return false;
        }
        mListeners.remove(requestCode);
        listener.onActivityResult(resultCode, data);
        return true;
    }

    /**
     * Listener无法保存，只保存请求码序号，避免重建后的请求码与旧结果混淆
     */
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(KEY_NEXT_REQUEST_CODE, mNextRequestCode);
    }

    public void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_NEXT_REQUEST_CODE)) {
            mNextRequestCode = savedInstanceState.getInt(KEY_NEXT_REQUEST_CODE, FIRST_REQUEST_CODE);
        }
    }
}
