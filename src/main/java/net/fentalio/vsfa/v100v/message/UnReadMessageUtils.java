package net.fentalio.vsfa.v100v.message;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * 未读消息: 数量提示, 以及每条未读消息一条通知(以消息TID为通知的tag, 阅读后清除)
 */
public final class UnReadMessageUtils {
    private static final String TAG = "UnReadMessageUtils";
    private static final int NOTIFICATION_ID = 4000;
    private static final String CHANNEL_ID = "Message";

    private UnReadMessageUtils() {
    }

    public static int getUnReadMessageCount() {
        if (VSfaConfig.getLastLoginEntity() == null) return 0;
        return Utils.obj2int(DBHelper.getScalar(R.string.getUnReadMessageNumber,
                new Object[]{VSfaConfig.getLastLoginEntity().getAccountID(), VSfaInnerClock.getCurrentDateTime4DB()}), 0);
    }

    /**
     * 有未读消息时在textView上显示数量(点击打开消息), 没有时隐藏
     */
    public static void showUnReadMessageInfo(Activity activity, @Nullable TextView textView) {
        if (textView == null) return;
        int count = getUnReadMessageCount();
        if (count <= 0) {
            textView.setVisibility(View.GONE);
            return;
        }
        textView.setText(activity.getString(R.string.label_unread_msg_count, String.valueOf(count)));
        textView.setVisibility(View.VISIBLE);
        textView.setOnClickListener(v -> activity.startActivity(new Intent(activity, MessageTypeListActivity.class)));
    }

    /**
     * 为每条未读消息发一条通知, 点击打开该消息
     */
    public static void notifyUnReadMessages(Context context) {
        if (VSfaConfig.getLastLoginEntity() == null) return;
        try {
            List<Map<String, String>> rows = DBHelper.getRowListByArgs(DBHelper.getCursorByArgs(
                    "SELECT M.TID, M.Title, M.ContentText, M.MessageTypeKey FROM MS40_Message M\n" +
                    " INNER JOIN RS22_Message_Recipient R ON R.MessageID = M.TID AND R.IsDelete = 0\n" +
                    " WHERE M.IsDelete = 0 AND R.IsReceived = 0 AND R.AccountID = ?1",
                    VSfaConfig.getLastLoginEntity().getAccountID()));
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
            }
            for (Map<String, String> row : rows) {
                String tid = row.get("TID");
                Intent intent = new Intent(context, MessageDetailActivity.class);
                intent.putExtra("TID", tid);
                intent.putExtra("typeKey", row.get("MessageTypeKey"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, tid == null ? 0 : tid.hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                manager.notify(tid, NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(row.get("Title"))
                        .setContentText(row.get("ContentText"))
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(pendingIntent)
                        .build());
            }
        } catch (Exception ex) {
            LogEx.e(TAG, "notifyUnReadMessages", ex);
        }
    }

    public static void cancelUnReadNotification(Context context, String tid) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tid, NOTIFICATION_ID);
    }
}
