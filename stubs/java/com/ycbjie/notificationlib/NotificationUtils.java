// Stand-in for NotificationLib (com.ycbjie.notificationlib): posts, updates and cancels notifications through
// the system NotificationManager, on the app's own channel.
package com.ycbjie.notificationlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationUtils {
    private static final String CHANNEL_ID = "default";
    private static final String CHANNEL_NAME = "通知";

    private final Context mContext;
    private boolean mOngoing;
    private long[] mVibrate;
    private CharSequence mTicker;
    private int mPriority = NotificationCompat.PRIORITY_DEFAULT;
    private PendingIntent mContentIntent;

    public NotificationUtils(Context context) {
        mContext = context;
    }

    /** Whether the user lets the app show notifications. */
    public static boolean checkIsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Whether one of the given ids is posted now as an ongoing notification (API 23+). */
    public static boolean checkIsHadOngoingNotification(Context context, int... ids) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (!posted.isOngoing()) {
                continue;
            }
            for (int id : ids) {
                if (posted.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Posts an ongoing notification that opens the given activity intent when tapped. */
    public static void showOngoingNotification(Context context, int id, String title, String content, Intent intent) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationUtils utils = new NotificationUtils(context);
        utils.setOngoing(true);
        utils.setContentIntent(PendingIntent.getActivity(context, id, intent, flags));
        int icon = context.getApplicationInfo().icon;
        utils.sendNotification(id, title, content, icon != 0 ? icon : android.R.drawable.stat_notify_sync);
    }

    public static void cancelOngoingNotification(Context context, int id) {
        new NotificationUtils(context).clear(id);
    }

    public NotificationUtils setOngoing(boolean ongoing) {
        mOngoing = ongoing;
        return this;
    }

    public NotificationUtils setVibrate(long[] vibrate) {
        mVibrate = vibrate;
        return this;
    }

    public NotificationUtils setTicker(CharSequence ticker) {
        mTicker = ticker;
        return this;
    }

    public NotificationUtils setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public NotificationUtils setContentIntent(PendingIntent contentIntent) {
        mContentIntent = contentIntent;
        return this;
    }

    public void sendNotification(int notifyId, String title, String content, int icon) {
        getManager().notify(notifyId, build(title, content, icon));
    }

    public void clear(int notifyId) {
        getManager().cancel(notifyId);
    }

    private Notification build(String title, String content, int icon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(icon)
                .setOngoing(mOngoing)
                .setAutoCancel(!mOngoing)
                .setPriority(mPriority)
                .setWhen(System.currentTimeMillis());
        if (mTicker != null) {
            builder.setTicker(mTicker);
        }
        if (mVibrate != null) {
            builder.setVibrate(mVibrate);
        }
        if (mContentIntent != null) {
            builder.setContentIntent(mContentIntent);
        }
        return builder.build();
    }

    private NotificationManager getManager() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
        return manager;
    }
}
