package net.fentalio.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import net.fentalio.framework.utils.BundleHelper;

/**
 * 通过 AvoidOnActivityResult 将 onActivityResult 事件分发给启动时传入的 Listener；
 * 其余结果交给 onActivityResultNow
 */
public abstract class BaseActivityAvoidOnResult extends FragmentActivity implements AvoidOnActivityResultStarter {
    private final AvoidOnActivityResult mAvoidOnActivityResult = new AvoidOnActivityResult(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!mAvoidOnActivityResult.onActivityResult(requestCode, resultCode, data)) {
            onActivityResultNow(requestCode, resultCode, data);
        }
    }

    /**
     * 未通过Listener启动的页面返回的结果
     */
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.size() > 0) {
            mAvoidOnActivityResult.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        mAvoidOnActivityResult.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void startActivityForResult(Intent intent, AvoidOnActivityResultListener listener) {
        this.startActivityForResult(intent, mAvoidOnActivityResult.startActivityForResult(listener));
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Nullable
    @Override
    public Bundle getArguments() {
        return BundleHelper.getArgs(this);
    }
}
