package com.sylatia.datasync2;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.sylatia.datasync.DataManager;
import com.sylatia.datasync.DualServerManager;
import com.sylatia.datasync.R;
import com.sylatia.datasync.serviceproxy.DataSyncServiceProxy;
import com.sylatia.datasync.util.ConverByte;
import com.sylatia.datasync2.serviceProxy.ServiceProxy;

import java.io.ByteArrayOutputStream;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;

/**
 * 上传消息已读未读状态
 */
public class SyncMessageRecipientUploadThread extends Thread {
    private static final String TAG = "DataSync|SyncMessageRecipientUploadThread";

    private final Context mContext;
    private final String messageTypeKey;

    public SyncMessageRecipientUploadThread(Context context, String messageType) {
        mContext = context;
        messageTypeKey = messageType;
    }

    public static void beginSyncMessageRecipientUpload(Context context, String messageType) {
        new SyncMessageRecipientUploadThread(context, messageType).start();
    }

    private boolean isEmpty() {
        Cursor cursor = null;
        try {
            if (TextUtils.isEmpty(messageTypeKey)) {
                cursor = DBHelper.getCursor(R.string.sync_upload_messagerecipient, InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss SSS").substring(0, 20));
            } else {
                cursor = DBHelper.getCursor(R.string.sync_upload_messagerecipient_by_type, messageTypeKey, InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss SSS").substring(0, 20));
            }
            return !cursor.moveToNext();
        } finally {
            DBHelper.closeSilently(cursor);
        }
    }

    @Override
    public void run() {
        try {
            if (isEmpty()) {
                return;
            }
            if (SyncTaskManager.getSyncState().getSyncRequest() == null || SyncTaskManager.getSyncState().getDataSyncConfigInfo() == null) {
                return;
            }
            Exception error;
            String now = InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss SSS").substring(0, 20);
            ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
            try {
                //固定的数据包头标志位
                dataOutputStream.write(new byte[]{'\u000F', '\u0013'});
                dataOutputStream.write(ConverByte.intToByteArray(1, 4));
                boolean isMain = TextUtils.isEmpty(messageTypeKey);
                DataSyncServiceProxy.writeDataOutputStream(dataOutputStream, "RS22_Message_Recipient",
                        !isMain
                                ? TextUtils.getString(R.string.sync_upload_messagerecipient_by_type, messageTypeKey, now)
                                : TextUtils.getString(R.string.sync_upload_messagerecipient, now)
                        , "MAIN");
                dataOutputStream.flush();
            } catch (Exception err) {
                error = err;
                LogEx.e(TAG, "同步上传消息接受状态打包出错", error.toString());
                return;
            }
            try {
                SyncRequest request = SyncRequest.copyNewRequest(SyncTaskManager.getSyncState().getSyncRequest(), "MessageRecipient",
                        RandomUtils.getRrandomUUID(), "1");
                request.setSchemaVersion(String.valueOf(DualServerManager.getCurrentSyncSchemaVersion(mContext, "MAIN")));
                String jsonRequest = request.objectToString();
                StringBuilder buffer = new StringBuilder(jsonRequest).append("\n");
                buffer.append(Base64.encodeToString(DataManager.getInstance().getByteArray4Upload(dataOutputStream), Base64.NO_WRAP));
                try {
                    SyncResponse response = ServiceProxy.post(SyncTaskManager.getSyncState().getDataSyncConfigInfo().getDataSyncUrl(), buffer.toString().getBytes("UTF-8"));
                    if (!response.isSuccess()) {
                        LogEx.e(TAG, "同步上传消息失败");
                        return;
                    } else {
                        DBHelper.execSQLByArgs(R.string.update_messagerecipient, now, TextUtils.isEmpty(messageTypeKey) ? null : messageTypeKey);
                    }
                } catch (Exception ex) {
                    NetUtils.handleAllKnownException((e, shortMsg, type) -> {
                    }, ex);
                    return;
                }
            } catch (Exception err) {
                error = err;
                LogEx.e(TAG, error);
                return;
            }
        } catch (Exception ex) {
            LogEx.e(TAG, ex);
        }
    }
}
