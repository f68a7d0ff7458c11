/*
 * Wraps a LocalBroadcastManager bound to the Application stored by init, which must run first
 * because every other method fetches the manager from it.
 */
package net.fentalio.framework.utils;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalBroadcastUtils {
    private static Application mContext;
    private static LocalBroadcastManager getInstance(){
        return LocalBroadcastManager.getInstance(mContext);
    }

    /**
     * Only the first call stores the context; synchronized so concurrent callers cannot both pass
     * the check, and later calls are ignored.
     */
    public static synchronized void init(Application context) {
        if(mContext != null) {
            return;
        }
        mContext = context;
    }

    public static void registerReceiver(@NonNull BroadcastReceiver receiver, @NonNull IntentFilter filter) {
        getInstance().registerReceiver(receiver, filter);
    }
    public static void sendBroadcast(@Nullable Intent intent) {
        if(intent == null)
            return;
        getInstance().sendBroadcast(intent);
    }
    /**
     * Unlike sendBroadcast, matching receivers are dispatched on the calling thread before this
     * returns.
     */
    public static void sendBroadcastSync(@Nullable Intent intent) {
        if(intent == null)
            return;
        getInstance().sendBroadcastSync(intent);
    }
    public static void unregisterReceiver(@Nullable BroadcastReceiver receiver) {
        if(receiver == null)
            return;
        getInstance().unregisterReceiver(receiver);
    }
}
