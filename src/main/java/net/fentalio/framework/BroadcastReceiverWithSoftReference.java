/*
 * Forwards broadcasts to a receiver held through a SoftReference, so registering this wrapper does
 * not keep the target from being reclaimed when memory runs low.
 */
package net.fentalio.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.lang.ref.SoftReference;

public class BroadcastReceiverWithSoftReference extends BroadcastReceiver {
    private final SoftReference<BroadcastReceiver> mWeakReference;

    public BroadcastReceiverWithSoftReference(@NonNull BroadcastReceiver broadcastReceiver) {
        mWeakReference = new SoftReference<>(broadcastReceiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BroadcastReceiver receiver = mWeakReference.get();
        // Once the target has been reclaimed, broadcasts are dropped silently while the wrapper
        // itself stays registered.
        if (receiver == null) {
            return;
        }
        receiver.onReceive(context, intent);
    }
}
