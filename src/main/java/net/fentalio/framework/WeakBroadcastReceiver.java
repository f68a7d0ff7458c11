/*
 * Relays each broadcast to a wrapped receiver that is held only weakly, so registering this proxy
 * does not keep the real receiver reachable.
 */
package net.fentalio.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Forwards broadcasts to a weakly referenced receiver so it is not leaked.
 */
public class WeakBroadcastReceiver extends BroadcastReceiver{
    private WeakReference<BroadcastReceiver> mWeakReference;

    public WeakBroadcastReceiver(@NonNull BroadcastReceiver weakReference) {
        mWeakReference = new WeakReference<BroadcastReceiver>(weakReference);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(mWeakReference != null) {
            BroadcastReceiver receiver = mWeakReference.get();
            // Once the real receiver has been garbage collected, incoming broadcasts are dropped
            // without any notice.
            if(receiver != null) {
                receiver.onReceive(context, intent);
            }
        }
    }
}
