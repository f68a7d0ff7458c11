/*
 * Extends Fragment so that the result of a started activity is delivered to a listener supplied
 * when starting it, through one AvoidOnActivityResult helper per fragment. The helper's state is
 * saved with the fragment and restored in onCreate.
 */
package net.fentalio.framework;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * 通过 AvoidOnActivityResult 将 onActivityResult 事件分发给启动时传入的 Listener
 */
public abstract class BaseFragmentAvoidOnResult extends Fragment implements AvoidOnActivityResultStarter {
    private final AvoidOnActivityResult mAvoidOnActivityResult = new AvoidOnActivityResult(this);
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after the normal Fragment handling, so subclasses that override onActivityResult
        // must call super for listeners to be reached.
        mAvoidOnActivityResult.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when the saved bundle holds at least one entry.
        if(savedInstanceState != null && savedInstanceState.size() > 0){
            mAvoidOnActivityResult.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mAvoidOnActivityResult.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void startActivityForResult(Intent intent, AvoidOnActivityResultListener listener){
        // Registers the listener with the helper and passes what the helper returns as the request
        // code, which onActivityResult later hands back to the helper.
        this.startActivityForResult(intent, mAvoidOnActivityResult.startActivityForResult(listener));
    }
}
