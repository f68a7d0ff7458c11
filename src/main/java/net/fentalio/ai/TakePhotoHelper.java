/*
 * Wraps local broadcasts that announce a photo was taken or deleted. The send methods put the path
 * under one extra key, the register method subscribes a receiver to both actions, and the abstract
 * receiver dispatches by action to one of two callbacks. Registration and unregistration both go
 * through LocalBroadcastUtils.
 */
package net.fentalio.ai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import net.fentalio.framework.utils.LocalBroadcastUtils;

/**
 * 照片拍摄和删除广播的帮助类
 */
public class TakePhotoHelper {

    /**
     * The action strings and the extra key are shared by the senders and the receiver; changing
     * one without the other breaks delivery.
     */
    private static final String ACTION_ON_PHOTO_TAKEN   = "AI.BAIDU.OnPhotoTaken";
    private static final String ACTION_ON_PHOTO_DELETED = "AI.BAIDU.OnPhotoDeleted";
    private static final String IMAGE_PATH              = "ImagePath";

    /**
     * 注册照片拍摄 和 删除的广播事件
     * @param receiver 接收广播的对象
     */
    public static void registerReceiverWhenPhotoTakenOrDeleted(BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ON_PHOTO_TAKEN);
        filter.addAction(ACTION_ON_PHOTO_DELETED);
        LocalBroadcastUtils.registerReceiver(receiver, filter);
    }

    public static void sendBroadcastWhenPhotoDeleted(String imagePath) {
        Intent intent = new Intent(ACTION_ON_PHOTO_DELETED);
        intent.putExtra(IMAGE_PATH, imagePath);
        LocalBroadcastUtils.sendBroadcast(intent);
    }

    public static void sendBroadcastWhenPhotoTaken(String imagePath) {
        Intent intent = new Intent(ACTION_ON_PHOTO_TAKEN);
        intent.putExtra(IMAGE_PATH, imagePath);
        LocalBroadcastUtils.sendBroadcast(intent);
    }

    /**
     * A null receiver is passed on to LocalBroadcastUtils unchanged.
     */
    public static void unregisterReceiver(@Nullable BroadcastReceiver broadcastReceiver) {
        LocalBroadcastUtils.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Subclasses implement the two callbacks. onReceive is marked CallSuper, so an override that
     * skips super loses the dispatch.
     */
    public static abstract class BroadcastReceiverWhenPhotoTakenOrDeleted extends BroadcastReceiver{
        @Override
        @CallSuper
        public void onReceive(Context context, Intent intent) {
            // Intents with any other action are ignored. If the path extra is missing,
            // getStringExtra yields null and that null reaches the callback.
            if(ACTION_ON_PHOTO_TAKEN.equals(intent.getAction())){
                this.onPhotoTaken(intent.getStringExtra(IMAGE_PATH));
            }else if(ACTION_ON_PHOTO_DELETED.equals(intent.getAction())){
                this.onPhotoDeleted(intent.getStringExtra(IMAGE_PATH));
            }
        }

        /**
         * 照片删除时触发
         * @param imagePath 照片路径
         */
        protected abstract void onPhotoDeleted(String imagePath);

        /**
         * 照片拍摄成功时触发
         * @param imagePath 照片路径
         */
        protected abstract void onPhotoTaken(String imagePath);
    }
}
