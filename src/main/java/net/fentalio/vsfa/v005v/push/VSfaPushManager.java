package net.fentalio.vsfa.v005v.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.app.NotificationCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.config.DataSyncConfigInfo;
import com.sylatia.datasync2.network.HttpFileTransferor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.ProgressListener;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaZipControl;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v009v.float_helper.FloatHelper;
import net.fentalio.vsfa.v010v.login.LoginEntity;
import net.fentalio.vsfa.v020v.sync.SyncFullService;
import net.fentalio.vsfa.v030v.main.WebApiLogout;

/**
 * 推送管理: 推送通道的绑定,后台指令(PushCommand)的执行,日志/数据库打包上传.
 * 指令JSON的格式为 {SendMessageID, Command, Args} (见PushMessage), 也可以是它的数组.
 */
public final class VSfaPushManager {
    private static final String TAG = "VSfaPushManager";
    /**
     * 推送产生的消息的类型Key(这类消息的已读状态不上传)
     */
    public static final String PUSH_MESSAGE_TYPE_KEY = "Push";
    /**
     * 最后一次打包失败的原因, 成功时为null
     */
    public static String sLastErrorInfo_getZipFile;

    /** 上报推送ID的接口 */
    private static final String API_ACTION_UPLOAD_PUSH_ID = "App.Push.UploadPushId";
    /** 上报指令执行结果(含上传的文件地址)的接口 */
    private static final String API_ACTION_COMMAND_RESULT = "App.Push.CommandResult";
    private static final String ACTION_NEED_OPEN_MENU = "net.fentalio.vsfa.push.NEED_OPEN_MENU";
    private static final String EXTRA_KEY_MENU_KEY = "menuKey4Push";
    private static final String EXTRA_KEY_COMMANDS_JSON = "OnClickCommandsJson";
    private static final int NOTIFICATION_ID_BASE = 5000;

    private static Context sContext;
    private static boolean sIsBound;
    private static final Map<OnNeedOpenMenuListener, BroadcastReceiver> sOpenMenuReceivers = new HashMap<>();

    public interface OnNeedOpenMenuListener {
        /**
         * @return 是否找到并打开了对应的菜单
         */
        boolean onNeedOpenMenu(@NonNull Context context, @NonNull String menuKey4Push);
    }

    private VSfaPushManager() {
    }

    private static Context getContext() {
        return sContext != null ? sContext : VSfaApplication.getInstance();
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        LogEx.i(TAG, "init", "IsEnablePush=", VSfaConfig.getIsEnablePush());
    }

    /**
     * 启用推送时启动推送服务(已启动则忽略)
     */
    public static void bind(Context context) {
        if (sContext == null) init(context);
        if (sIsBound || !VSfaConfig.getIsEnablePush()) return;
        try {
            context.startService(new Intent(context, GeTuiPushService.class));
            sIsBound = true;
            LogEx.i(TAG, "bind", context.getClass().getSimpleName());
        } catch (Exception ex) {
            VSfaConfig.setLastPushErrorInfo(ex.getMessage());
            LogEx.e(TAG, "bind", ex);
        }
    }

    /**
     * 推送开关或登录帐号改变后重新绑定
     */
    public static void rebind() {
        Context context = getContext();
        close(context);
        bind(context);
    }

    public static void close(Context context) {
        try {
            context.stopService(new Intent(context, GeTuiPushService.class));
        } catch (Exception ex) {
            LogEx.e(TAG, "close", ex);
        }
        sIsBound = false;
    }

    /**
     * 删除本地数据库文件, 下次启动时按当前版本重建
     */
    public static void rebuildDatabase() {
        Context context = getContext();
        LogEx.w(TAG, "rebuildDatabase");
        try {
            DBHelper.closeDatabase(TAG);
        } catch (Exception ex) {
            LogEx.w(TAG, "rebuildDatabase", "closeDatabase", ex);
        }
        boolean deleted = context.deleteDatabase("VSFA");
        VSfaConfig.setLastFullInitSyncDate(0);
        LogEx.w(TAG, "rebuildDatabase", "deleted=", deleted);
    }

    //------------------------------------------------- 推送通道的回调 -------------------------------------------------

    public static void whenOnReceivePushUserId(String pushType, String userId, @Nullable String channelId) {
        LogEx.i(TAG, "whenOnReceivePushUserId", pushType, userId, channelId);
        getState().edit().putString("PushType", pushType).putString("PushUserId", userId)
                .putString("PushChannelId", channelId).apply();
        uploadPushId2Server();
    }

    /**
     * 通知栏消息到达; 内容是指令时按指令执行
     */
    public static void whenOnReceiveMessage(String messageId, String title, String content) {
        LogEx.i(TAG, "whenOnReceiveMessage", messageId, title, content);
        if (content != null && content.trim().startsWith("{")) {
            whenOnReceiveCommand("Message:" + messageId, content);
        }
    }

    /**
     * 将推送ID上报到服务器(需已登录)
     */
    public static void uploadPushId2Server() {
        final LoginEntity loginEntity = VSfaConfig.getLastLoginEntity();
        final String userId = getState().getString("PushUserId", null);
        if (loginEntity == null || TextUtils.isEmptyOrOnlyWhiteSpace(userId)) {
            LogEx.i(TAG, "uploadPushId2Server", "未登录或没有推送ID, 忽略");
            return;
        }
        JsonObject params = new JsonObject();
        params.addProperty("PushType", getState().getString("PushType", null));
        params.addProperty("PushUserId", userId);
        params.addProperty("PushChannelId", getState().getString("PushChannelId", null));
        params.addProperty("AppPlatformKey", "01");
        new Thread(() -> postApi(API_ACTION_UPLOAD_PUSH_ID, params), TAG).start();
    }

    private static android.content.SharedPreferences getState() {
        return getContext().getSharedPreferences("VSfaPushState", Context.MODE_PRIVATE);
    }

    //------------------------------------------------- 指令 -------------------------------------------------

    /**
     * 点击推送通知后由VSfaPushOnClickActivity调用,执行通知里附带的指令
     */
    public static void whenOnReceiveCommand(Activity activity) {
        String json = activity.getIntent() == null ? null : activity.getIntent().getStringExtra(EXTRA_KEY_COMMANDS_JSON);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) return;
        whenOnReceiveCommand(activity.getClass().getSimpleName(), json);
    }

    public static void whenOnReceiveCommand(String from, @Nullable String json) {
        LogEx.i(TAG, "whenOnReceiveCommand", "from=", from, json);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(json)) return;
        try {
            List<PushMessage> messages;
            if (json.trim().startsWith("[")) {
                messages = JsonUtils.fromJson(json, new TypeToken<ArrayList<PushMessage>>() {}.getType());
            } else {
                messages = new ArrayList<>();
                messages.add(JsonUtils.fromJson(json, PushMessage.class));
            }
            if (messages == null) return;
            for (PushMessage message : messages) {
                if (message != null) executeCommand(getContext(), message);
            }
        } catch (Exception ex) {
            LogEx.e(TAG, "whenOnReceiveCommand", from, json, ex);
        }
    }

    /**
     * @return 指令是否被识别并执行
     */
    static boolean executeCommand(Context context, @NonNull PushMessage message) {
        final PushCommand command;
        try {
            command = PushCommand.valueOf(TextUtils.valueOfNoNull(message.Command).trim());
        } catch (IllegalArgumentException ex) {
            LogEx.w(TAG, "未知的推送指令", message.Command);
            return false;
        }
        final String args = getArgsAsString(message.Args);
        LogEx.i(TAG, "executeCommand", command, message.SendMessageID, args);
        switch (command) {
            case UploadDataAndLog:
                uploadDatabaseAndLog(context, message.SendMessageID);
                break;
            case UploadLog:
                uploadLog(context, message.SendMessageID);
                break;
            case UploadData:
                uploadDatabase(context, message.SendMessageID);
                break;
            case UploadAppList:
                uploadAppList(context, message.SendMessageID);
                break;
            case UploadFiles:
                uploadFiles(context, message.SendMessageID, args);
                break;
            case UploadApk:
                runInBackground(() -> reportCommandResult(message.SendMessageID, "UploadApk",
                        uploadFile2OSS(new File(context.getApplicationInfo().sourceDir), null)));
                break;
            case RebuildDatabase:
                rebuildDatabase();
                break;
            case ReStartApp:
                BaseApplication.restartWholeApp(context);
                break;
            case EnforcementLogout:
                enforcementLogout();
                break;
            case SynchronizationData:
                SyncFullService.startFullSync(context);
                break;
            case ExcuteSQL:
                ExcuteSQL(context, message.SendMessageID, args);
                break;
            case GetFileInfo:
                GetFileInfo(context, message.SendMessageID, args);
                break;
            case DeleteFile:
                deleteFile(message.SendMessageID, args);
                break;
            case OpenMenu:
                OpenMenu(args);
                break;
            case OpenH5:
                openH5(context, args);
                break;
            case ShowNotification:
                showNotification(context, message);
                break;
            case ShowFloatHelper:
                FloatHelper.autoShowWhenOnReceivePushCommands(message.Args instanceof List ? args : "[" + args + "]");
                break;
            default:
                return false;
        }
        return true;
    }

    @Nullable
    private static String getArgsAsString(@Nullable Object args) {
        if (args == null) return null;
        if (args instanceof String) return (String) args;
        return JsonUtils.toJson(args);
    }

    private static void runInBackground(Runnable runnable) {
        new Thread(() -> {
            try {
                runnable.run();
            } catch (Exception ex) {
                LogEx.e(TAG, "runInBackground", ex);
            }
        }, TAG).start();
    }

    public static void uploadLog(Context context, String sendMessageID) {
        getZipFileAsync(context, true, false, false, context.getCacheDir(),
                file -> reportCommandResult(sendMessageID, "UploadLog", uploadFile2OSS(file, null)));
    }

    public static void uploadDatabase(Context context, String sendMessageID) {
        getZipFileAsync(context, false, true, false, context.getCacheDir(),
                file -> reportCommandResult(sendMessageID, "UploadData", uploadFile2OSS(file, null)));
    }

    public static void uploadDatabaseAndLog(Context context, String sendMessageID) {
        getZipFileAsync(context, true, true, false, context.getCacheDir(),
                file -> reportCommandResult(sendMessageID, "UploadDataAndLog", uploadFile2OSS(file, null)));
    }

    public static void uploadAppList(Context context, String sendMessageID) {
        getZipFileAsync(context, false, false, true, context.getCacheDir(),
                file -> reportCommandResult(sendMessageID, "UploadAppList", uploadFile2OSS(file, null)));
    }

    private static void uploadFiles(Context context, String sendMessageID, @Nullable String args) {
        runInBackground(() -> {
            List<String> paths = args != null && args.trim().startsWith("[")
                    ? JsonUtils.fromJson(args, new TypeToken<ArrayList<String>>() {}.getType())
                    : new ArrayList<>();
            if (paths.isEmpty() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(args)) paths.add(args.trim());
            List<File> files = new ArrayList<>();
            for (String path : paths) {
                File file = new File(path);
                if (file.exists()) files.add(file);
            }
            File zipFile;
            try {
                zipFile = zip(files, context.getCacheDir(), "UploadFiles");
            } catch (java.io.IOException ex) {
                LogEx.w(TAG, "uploadFiles", ex);
                zipFile = null;
            }
            reportCommandResult(sendMessageID, "UploadFiles", zipFile == null ? null : uploadFile2OSS(zipFile, null));
        });
    }

    public static void enforcementLogout() {
        LogEx.w(TAG, "enforcementLogout");
        WebApiLogout.closeNow(getContext());
    }

    /**
     * 执行后台下发的SQL, 并上报影响的行数或查询结果
     */
    public static void ExcuteSQL(Context context, String sendMessageID, @Nullable String sql) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(sql)) return;
        runInBackground(() -> {
            String result;
            try {
                if (sql.trim().toLowerCase().startsWith("select")) {
                    result = JsonUtils.toJson(DBHelper.getRowListByArgs(DBHelper.getCursorByArgs(sql)));
                } else {
                    result = String.valueOf(DBHelper.execSQL(sql));
                }
            } catch (Exception ex) {
                result = "ERROR:" + ex;
            }
            LogEx.w(TAG, "ExcuteSQL", sql, result);
            reportCommandResult(sendMessageID, "ExcuteSQL", result);
        });
    }

    /**
     * 上报文件(或文件夹下各文件)的大小和修改时间
     */
    public static void GetFileInfo(Context context, String sendMessageID, @Nullable String path) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(path)) return;
        runInBackground(() -> reportCommandResult(sendMessageID, "GetFileInfo", getFileInfo(new File(path.trim()))));
    }

    @NonNull
    static String getFileInfo(@NonNull File file) {
        StringBuilder info = new StringBuilder();
        if (!file.exists()) return info.append(file.getAbsolutePath()).append("|NotExists").toString();
        File[] files = file.isDirectory() ? file.listFiles() : new File[]{file};
        if (files == null) files = new File[0];
        for (File f : files) {
            info.append(f.getAbsolutePath()).append('|').append(f.isDirectory() ? "D" : String.valueOf(f.length()))
                    .append('|').append(f.lastModified()).append('\n');
        }
        return info.toString();
    }

    private static void deleteFile(String sendMessageID, @Nullable String path) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(path)) return;
        runInBackground(() -> reportCommandResult(sendMessageID, "DeleteFile", String.valueOf(new File(path.trim()).delete())));
    }

    private static void openH5(Context context, @Nullable String url) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(url)) return;
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(WebActivity.EXTRA_KEY_STR_URL, url.trim());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void showNotification(Context context, PushMessage message) {
        PushMessage.ShowNotificationArgs args = JsonUtils.fromJson(getArgsAsString(message.Args), PushMessage.ShowNotificationArgs.class);
        if (args == null) return;
        Intent intent = new Intent(context, VSfaPushOnClickActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (args.OnClickCommands != null && !args.OnClickCommands.isEmpty()) {
            intent.putExtra(EXTRA_KEY_COMMANDS_JSON, JsonUtils.toJson(args.OnClickCommands));
        }
        int id = NOTIFICATION_ID_BASE + (TextUtils.valueOfNoNull(message.SendMessageID).hashCode() & 0xFFF);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Push")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(args.Title)
                .setContentText(args.Msg)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new android.app.NotificationChannel("Push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, builder.build());
    }

    //------------------------------------------------- 打开菜单 -------------------------------------------------

    /**
     * 通知已注册的界面打开menuKey4Push对应的菜单
     */
    public static void OpenMenu(@Nullable String menuKey4Push) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(menuKey4Push)) return;
        LocalBroadcastUtils.sendBroadcast(new Intent(ACTION_NEED_OPEN_MENU).putExtra(EXTRA_KEY_MENU_KEY, menuKey4Push.trim()));
    }

    public static void registerOnNeedOpenMenuReceiver(@NonNull Context context, @NonNull OnNeedOpenMenuListener listener) {
        unregisterOnNeedOpenMenuReceiver(listener);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String menuKey = intent.getStringExtra(EXTRA_KEY_MENU_KEY);
                if (menuKey != null) listener.onNeedOpenMenu(context, menuKey);
            }
        };
        synchronized (sOpenMenuReceivers) {
            sOpenMenuReceivers.put(listener, receiver);
        }
        LocalBroadcastUtils.registerReceiver(receiver, new IntentFilter(ACTION_NEED_OPEN_MENU));
    }

    public static void unregisterOnNeedOpenMenuReceiver(@NonNull OnNeedOpenMenuListener listener) {
        BroadcastReceiver receiver;
        synchronized (sOpenMenuReceivers) {
            receiver = sOpenMenuReceivers.remove(listener);
        }
        if (receiver != null) LocalBroadcastUtils.unregisterReceiver(receiver);
    }

    public static void unregisterAllOnNeedOpenMenuReceiver() {
        List<OnNeedOpenMenuListener> listeners;
        synchronized (sOpenMenuReceivers) {
            listeners = new ArrayList<>(sOpenMenuReceivers.keySet());
        }
        for (OnNeedOpenMenuListener listener : listeners) unregisterOnNeedOpenMenuReceiver(listener);
    }

    //------------------------------------------------- 打包上传 -------------------------------------------------

    /**
     * 打包日志/数据库/百度AI相机原图/已安装APP列表到folder下的zip文件
     *
     * @return 失败时返回null, 原因见sLastErrorInfo_getZipFile
     */
    @WorkerThread
    @Nullable
    public static File getZipFile(Context context, boolean zipLog, boolean zipDB, boolean zipAiOcrOriginalImage, boolean zipAppList, File folder) {
        sLastErrorInfo_getZipFile = null;
        try {
            List<File> files = new ArrayList<>();
            if (zipLog) {
                files.add(context.getDir("log", Context.MODE_PRIVATE));
                File tombstones = new File(context.getFilesDir(), "tombstones");
                if (tombstones.exists()) files.add(tombstones);
            }
            if (zipDB) {
                DBHelper.closeDatabase(TAG);
                File db = context.getDatabasePath("VSFA");
                if (db.exists()) files.add(db);
            }
            if (zipAiOcrOriginalImage && context.getExternalCacheDir() != null) {
                File aiFolder = new File(context.getExternalCacheDir(), "AiBaiduCamera");
                if (aiFolder.exists()) files.add(aiFolder);
            }
            if (zipAppList) {
                if (!folder.exists() && !folder.mkdirs()) throw new IllegalStateException("无法创建目录" + folder);
                File appListFile = new File(folder, "AppList.txt");
                try (FileOutputStream out = new FileOutputStream(appListFile)) {
                    out.write(getAppList().getBytes("UTF-8"));
                }
                files.add(appListFile);
            }
            return zip(files, folder, zipDB ? "DataAndLog" : "Log");
        } catch (Throwable ex) {
            sLastErrorInfo_getZipFile = ex.toString();
            LogEx.e(TAG, "getZipFile", ex);
            return null;
        }
    }

    @Nullable
    private static File zip(List<File> files, File folder, String type) throws java.io.IOException {
        if (files.isEmpty()) {
            sLastErrorInfo_getZipFile = "没有需要打包的文件";
            return null;
        }
        if (!folder.exists() && !folder.mkdirs()) throw new java.io.IOException("无法创建目录" + folder);
        LoginEntity loginEntity = VSfaConfig.getLastLoginEntity();
        String account = loginEntity == null ? VSfaConfig.getLastUserName() : loginEntity.getAccountID();
        File zipFile = new File(folder, String.format("%s_%s_%s.zip", type, TextUtils.valueOfNoNull(account),
                VSfaInnerClock.getCurrentDateTime("yyyyMMddHHmmss")));
        VSfaZipControl.zipFiles(files, zipFile, String.format("%s %s %s", Utils.getPhoneModel(),
                Utils.getVersionName(getContext()), VSfaConfig.getServerConfig().getCompanyCode()));
        return zipFile;
    }

    /**
     * 在后台打包, 成功后在后台线程调用onZipped
     */
    public static void getZipFileAsync(Context context, boolean zipLog, boolean zipDB, boolean zipAppList, File folder, @NonNull Runnable1<File> onZipped) {
        runInBackground(() -> {
            File zipFile = getZipFile(context, zipLog, zipDB, false, zipAppList, folder);
            if (zipFile != null) onZipped.run(zipFile);
        });
    }

    /**
     * 上传文件, 并把文件地址和params报给服务器; progressDialog不为空时结束后关闭它并提示结果
     */
    public static void UploadData(@Nullable File file, @Nullable ProgressDialog progressDialog, @NonNull JsonObject params) {
        runInBackground(() -> {
            boolean isOk = false;
            try {
                String fileUrl = file == null ? null : uploadFile2OSS(file, null);
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fileUrl)) {
                    params.addProperty("FileUrl", fileUrl);
                    params.addProperty("FileName", file.getName());
                    params.addProperty("FileLength", file.length());
                    isOk = postApi(API_ACTION_COMMAND_RESULT, params);
                }
            } finally {
                final boolean result = isOk;
                if (progressDialog != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        ToastEx.makeTextAndShowLong(TextUtils.getString(result ? R.string.info_log_upload_ok : R.string.info_log_upload_failed));
                    });
                }
            }
        });
    }

    private static void reportCommandResult(String sendMessageID, String command, @Nullable String result) {
        JsonObject params = new JsonObject();
        params.addProperty("SendMessageID", sendMessageID);
        params.addProperty("Command", command);
        params.addProperty("Result", result);
        params.addProperty("AppPlatformKey", "01");
        postApi(API_ACTION_COMMAND_RESULT, params);
    }

    /**
     * 以WebApi的格式(见AsyncGetInterface)调用apiUrl上的接口
     */
    @WorkerThread
    private static boolean postApi(String action, JsonObject params) {
        LoginEntity loginEntity = VSfaConfig.getLastLoginEntity();
        if (loginEntity == null || TextUtils.isEmptyOrOnlyWhiteSpace(loginEntity.getApiUrl())) {
            LogEx.w(TAG, "postApi", action, "未登录, 忽略");
            return false;
        }
        try {
            String response = NetUtils.postWithString(loginEntity.getApiUrl() + "?type=Product&action=" + action,
                    JsonUtils.toJson(new AsyncGetInterface.RequestWithJsonObjectParams(params)), false);
            JsonObject result = JsonUtils.fromJson(response, JsonObject.class);
            JsonElement code = result == null ? null : result.get("ResultCode");
            boolean isOk = code != null && code.getAsInt() == 0;
            LogEx.i(TAG, "postApi", action, isOk, response);
            return isOk;
        } catch (Exception ex) {
            LogEx.e(TAG, "postApi", action, ex);
            return false;
        }
    }

    /**
     * 经由文件上传接口(FileUploadHandler.ashx)上传文件
     *
     * @return 文件在图片服务器上的地址, 失败时为null
     */
    @WorkerThread
    @Nullable
    public static String uploadFile2OSS(@NonNull File file, @Nullable ProgressListener progressListener) {
        LoginEntity loginEntity = VSfaConfig.getLastLoginEntity();
        if (loginEntity == null || TextUtils.isEmptyOrOnlyWhiteSpace(loginEntity.getSyncURL())) {
            sLastErrorInfo_getZipFile = "未登录, 无法上传";
            return null;
        }
        try {
            String syncUrl = loginEntity.getSyncURL();
            final DataSyncConfigInfo configInfo = new DataSyncConfigInfo();
            configInfo.setUploadImageUrl(syncUrl.substring(0, syncUrl.lastIndexOf('/') + 1) + "FileUploadHandler.ashx");
            configInfo.setLocaStorageEnvironmentPath(file.getParentFile().getAbsolutePath() + "/");
            String remotePath = String.format("Logs/%s/%s/%s", loginEntity.getDomainID(), loginEntity.getAccountID(), file.getName());
            new HttpFileTransferor(getContext(), new SyncState(getContext()) {
                @Override
                public DataSyncConfigInfo getDataSyncConfigInfo() {
                    return configInfo;
                }
            }).Upload(file.getName(), remotePath);
            if (progressListener != null) progressListener.onProgressUpdate(1, 1, file.getName());
            return CM01_LesseeCM.getImageServerHost() + remotePath;
        } catch (Exception ex) {
            sLastErrorInfo_getZipFile = ex.toString();
            LogEx.e(TAG, "uploadFile2OSS", file, ex);
            return null;
        }
    }

    //------------------------------------------------- 已安装APP -------------------------------------------------

    /**
     * 已安装的APP, 每行: 签名MD5(组织)|S(系统)或U(用户)|包名|名称|版本, 申请了模拟定位权限的再加上"|模拟定位!"
     */
    @NonNull
    public static String getAppList() {
        PackageManager pm = getContext().getPackageManager();
        StringBuilder builder = new StringBuilder();
        int flags = PackageManager.GET_PERMISSIONS | (Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        for (PackageInfo info : pm.getInstalledPackages(flags)) {
            if (info.applicationInfo == null) continue;
            builder.append(getSignatureMd5AndOrg(info)).append('|')
                    .append((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U").append('|')
                    .append(info.packageName).append('|')
                    .append(info.applicationInfo.loadLabel(pm)).append('|')
                    .append(info.versionName);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if ("android.permission.ACCESS_MOCK_LOCATION".equals(permission)) {
                        builder.append("|模拟定位!");
                        break;
                    }
                }
            }
            builder.append('\n');
        }
        return builder.toString();
    }

    /**
     * 签名证书的MD5(大写)及证书主体里的组织, 例如 "0A1B...(Example Org)"
     */
    @NonNull
    public static String getSignatureMd5AndOrg(PackageInfo packageInfo) {
        Signature[] signatures = null;
        if (Build.VERSION.SDK_INT >= 28 && packageInfo.signingInfo != null) {
            signatures = packageInfo.signingInfo.getApkContentsSigners();
        }
        if (signatures == null || signatures.length == 0) signatures = packageInfo.signatures;
        if (signatures == null || signatures.length == 0) return "NoSignature()";
        byte[] cert = signatures[0].toByteArray();
        String org = "";
        try {
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert));
            for (String part : x509.getSubjectX500Principal().getName().split(",")) {
                if (part.trim().startsWith("O=")) org = part.trim().substring(2);
            }
        } catch (Exception ex) {
            LogEx.w(TAG, "getSignatureMd5AndOrg", packageInfo.packageName, ex);
        }
        return Utils.computeMd5(cert).toUpperCase() + "(" + org + ")";
    }

    /**
     * 签名不在白名单里时, 把APP信息追加到builder
     *
     * @return 是否追加了
     */
    public static boolean getSignatureMd5AndExcludeWhiteList(PackageManager pm, PackageInfo packageInfo, StringBuilder builder) {
        String md5AndOrg = getSignatureMd5AndOrg(packageInfo);
        String md5 = md5AndOrg.substring(0, Math.max(0, md5AndOrg.indexOf('(')));
        if (AppSignatureMd5WhiteList.contains(packageInfo.packageName, md5)) return false;
        builder.append(md5AndOrg).append('|')
                .append((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? "S" : "U").append('|')
                .append(packageInfo.packageName).append('|')
                .append(packageInfo.applicationInfo.loadLabel(pm));
        return true;
    }
}
