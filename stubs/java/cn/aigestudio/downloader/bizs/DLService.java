// Stand-in for DownloadLibrary (cn.aigestudio.downloader): a service that downloads the URL given in the
// start intent ("url") into a folder ("dirPath"), optionally with a progress notification, and broadcasts
// each step to the receivers registered with registerReceiver.
package cn.aigestudio.downloader.bizs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class DLService extends Service {
    private static final String ACTION = "cn.aigestudio.downloader.DL_EVENT";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_DIR_PATH = "dirPath";
    private static final String EXTRA_NOTIFICATION = "是否启用Notification进度显示";
    private static final String CHANNEL_ID = "download";
    private static final int ERROR_NO_NETWORK = 0;
    private static final int ERROR_CREATE_FILE = 1;
    private static final int ERROR_REPEAT_URL = 101;
    private static final int ERROR_CONNECT = 138;

    private final Set<String> mDownloading = new HashSet<>();
    private volatile boolean mDestroyed;

    public static void registerReceiver(Context context, DLBroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION));
    }

    public static void unregisterReceiver(Context context, DLBroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || intent.getStringExtra(EXTRA_URL) == null) {
            stopSelfIfIdle();
            return START_NOT_STICKY;
        }
        final String url = intent.getStringExtra(EXTRA_URL);
        String dirPath = intent.getStringExtra(EXTRA_DIR_PATH);
        final File dir = dirPath != null ? new File(dirPath) : new File(getExternalCacheDir(), "Download");
        final boolean notify = intent.getBooleanExtra(EXTRA_NOTIFICATION, false);
        synchronized (mDownloading) {
            if (!mDownloading.add(url)) {
                sendError(ERROR_REPEAT_URL, url);
                return START_NOT_STICKY;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, dir, notify);
                } finally {
                    synchronized (mDownloading) {
                        mDownloading.remove(url);
                    }
                    stopSelfIfIdle();
                }
            }
        }, "DLService").start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }

    private void stopSelfIfIdle() {
        synchronized (mDownloading) {
            if (mDownloading.isEmpty()) {
                stopSelf();
            }
        }
    }

    private void download(String url, File dir, boolean notify) {
        send(new Intent(ACTION).putExtra(DLBroadcastReceiver.EXTRA_EVENT, DLBroadcastReceiver.EVENT_PREPARE));
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            sendError(ERROR_NO_NETWORK, "no network");
            return;
        }
        HttpURLConnection connection;
        int code;
        String message;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(true);
            code = connection.getResponseCode();
            message = connection.getResponseMessage();
        } catch (IOException e) {
            sendError(ERROR_CONNECT, e.getMessage());
            return;
        }
        try {
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(code, message);
                return;
            }
            String realUrl = connection.getURL().toString();
            String fileName = fileName(connection.getHeaderField("Content-Disposition"), realUrl);
            int fileLength = connection.getContentLength();
            File file = new File(dir, fileName);
            try {
                if (!dir.exists() && !dir.mkdirs() || file.exists() && !file.delete() || !file.createNewFile()) {
                    sendError(ERROR_CREATE_FILE, file.getAbsolutePath());
                    return;
                }
            } catch (IOException e) {
                sendError(ERROR_CREATE_FILE, e.getMessage());
                return;
            }
            send(new Intent(ACTION).putExtra(DLBroadcastReceiver.EXTRA_EVENT, DLBroadcastReceiver.EVENT_START)
                    .putExtra(DLBroadcastReceiver.EXTRA_FILE_NAME, fileName)
                    .putExtra(DLBroadcastReceiver.EXTRA_REAL_URL, realUrl)
                    .putExtra(DLBroadcastReceiver.EXTRA_LENGTH, fileLength));
            int notifyId = url.hashCode();
            int current = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (mDestroyed) {
                        send(new Intent(ACTION).putExtra(DLBroadcastReceiver.EXTRA_EVENT, DLBroadcastReceiver.EVENT_STOP)
                                .putExtra(DLBroadcastReceiver.EXTRA_LENGTH, current));
                        cancelNotification(notify, notifyId);
                        return;
                    }
                    out.write(buffer, 0, read);
                    current += read;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastReport >= 200) {
                        lastReport = now;
                        send(new Intent(ACTION).putExtra(DLBroadcastReceiver.EXTRA_EVENT, DLBroadcastReceiver.EVENT_PROGRESS)
                                .putExtra(DLBroadcastReceiver.EXTRA_LENGTH, current));
                        showNotification(notify, notifyId, fileName, current, fileLength);
                    }
                }
            } catch (IOException e) {
                cancelNotification(notify, notifyId);
                sendError(ERROR_CONNECT, e.getMessage());
                return;
            }
            send(new Intent(ACTION).putExtra(DLBroadcastReceiver.EXTRA_EVENT, DLBroadcastReceiver.EVENT_PROGRESS)
                    .putExtra(DLBroadcastReceiver.EXTRA_LENGTH, current));
            cancelNotification(notify, notifyId);
            send(new Intent(ACTION).putExtra(DLBroadcastReceiver.EXTRA_EVENT, DLBroadcastReceiver.EVENT_FINISH)
                    .putExtra(DLBroadcastReceiver.EXTRA_FILE, file.getAbsolutePath()));
        } finally {
            connection.disconnect();
        }
    }

    /** The name from Content-Disposition, else the last segment of the URL path. */
    private static String fileName(String disposition, String url) {
        if (disposition != null) {
            int index = disposition.toLowerCase().indexOf("filename=");
            if (index >= 0) {
                String name = disposition.substring(index + 9).replace("\"", "").trim();
                int end = name.indexOf(';');
                name = end >= 0 ? name.substring(0, end) : name;
                if (!name.isEmpty()) {
                    return new File(name).getName();
                }
            }
        }
        String segment = Uri.parse(url).getLastPathSegment();
        return segment == null || segment.isEmpty() ? String.valueOf(url.hashCode()) : segment;
    }

    private void showNotification(boolean notify, int id, String title, int current, int total) {
        if (!notify) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
        }
        manager.notify(id, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(Math.max(total, 0), current, total <= 0)
                .build());
    }

    private void cancelNotification(boolean notify, int id) {
        if (notify) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        }
    }

    private void sendError(int code, String msg) {
        send(new Intent(ACTION).putExtra(DLBroadcastReceiver.EXTRA_EVENT, DLBroadcastReceiver.EVENT_ERROR)
                .putExtra(DLBroadcastReceiver.EXTRA_CODE, code)
                .putExtra(DLBroadcastReceiver.EXTRA_MSG, msg));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
