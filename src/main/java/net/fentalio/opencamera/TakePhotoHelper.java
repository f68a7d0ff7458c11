/*
 * Carries the file path of a newly taken photo from the code that took it to any interested
 * listener, using local broadcasts under one private action name. A producer calls
 * sendBroadcastWhenPhotoTaken, which puts the path into an intent extra. A consumer subclasses
 * BroadcastReceiverWhenPhotoTaken, registers it with registerReceiverWhenPhotoTaken and
 * unregisters it when done. The receiver reads the same extra key back and passes the path to
 * onPhotoTaken.
 */
package net.fentalio.opencamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import net.fentalio.framework.utils.LocalBroadcastUtils;

public class TakePhotoHelper {

    private static final String ACTION_ON_PHOTO_TAKEN = "AI.BAIDU.OnPhotoTaken";
    private static final String IMAGE_PATH = "ImagePath";

    public static void registerReceiverWhenPhotoTaken(BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ON_PHOTO_TAKEN);
        LocalBroadcastUtils.registerReceiver(receiver, intentFilter);
    }

    public static void sendBroadcastWhenPhotoTaken(String imagePath) {
        Intent intent = new Intent(ACTION_ON_PHOTO_TAKEN);
        intent.putExtra(IMAGE_PATH, imagePath);
        LocalBroadcastUtils.sendBroadcast(intent);
    }

    public static void unregisterReceiver(@Nullable BroadcastReceiver receiver) {
        LocalBroadcastUtils.unregisterReceiver(receiver);
    }

    public static abstract class BroadcastReceiverWhenPhotoTaken extends BroadcastReceiver{
        /**
         * Subclasses that override onReceive must call super, because only this method checks the
         * action and calls onPhotoTaken.
         */
        @CallSuper
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents with any other action are ignored, so a receiver registered with a wider
            // filter still reacts only to photo events.
            if (ACTION_ON_PHOTO_TAKEN.equals(action))
            {
                onPhotoTaken(intent.getStringExtra(IMAGE_PATH));
            }
        }
        protected abstract void onPhotoTaken(String imagePath);
    }
}
