package net.fentalio.vsfa.v100v.message;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.BaseService;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * 登录后在页面恢复时(最多每5分钟一次)在后台下载消息模块的数据, 下载后通知未读消息,
 * 并广播ACTION_REFRESHED以便界面刷新未读数量.
 */
public class MessageAutoRefreshService extends BaseService {
    private static final String TAG = "MessageAutoRefreshService";
    public static final String ACTION_REFRESHED = "net.fentalio.vsfa.message.REFRESHED";
    private static final long REFRESH_INTERVAL_MILLIS = 5 * 60 * 1000L;
    private static long sLastStartElapsedRealtime = 0;

    public static void start(Context context) {
        if (VSfaConfig.getLastLoginEntity() == null) return;
        if (sLastStartElapsedRealtime > 0 && SystemClock.elapsedRealtime() - sLastStartElapsedRealtime < REFRESH_INTERVAL_MILLIS) return;
        sLastStartElapsedRealtime = SystemClock.elapsedRealtime();
        try {
            context.startService(new Intent(context, MessageAutoRefreshService.class));
        } catch (Exception ex) {
            LogEx.e(TAG, "start", ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!NetUtils.checkNetworkIsAvailable(this) || SyncTaskManager.isHadDownloadingTask("Message")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        SyncTaskManager.startDownloadModuleData(this, "Message", () -> {
            UnReadMessageUtils.notifyUnReadMessages(this);
            LocalBroadcastUtils.sendBroadcast(new Intent(ACTION_REFRESHED));
            stopSelf();
        });
        return START_NOT_STICKY;
    }
}
