/*
 * Receives Getui push SDK callbacks in a GTIntentService and routes them to VSfaPushManager under
 * the source name "GeTuiPush". It also keeps the last push status text in VSfaConfig current. The
 * client id is reported as the push user id with no channel id. Transmitted payloads become
 * commands, and arrived notifications become messages keyed by their Getui message id. Two static
 * fields are shared beyond a single instance: the pid of the push service process, which
 * killItProcess relies on, and the elapsed-realtime time of the last payload.
 */
package net.fentalio.vsfa.v005v.push;

import android.content.Context;
import android.os.SystemClock;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class GeTuiIntentService extends GTIntentService {
    /**
     * Stays at its default 0 until onReceiveServicePid has run.
     */
    private static int sCurrentPid;
    /**
     * Set from SystemClock.elapsedRealtime, in milliseconds since boot including deep sleep. It
     * can only be compared with other elapsedRealtime values.
     */
    public static long sLastReceiveMessageDataTimestamp;

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        LogEx.i("intentSer", "onReceiveServicePid", "pid=",pid);
        //记录推送服务所在的进程ID，供killItProcess使用
        sCurrentPid = pid;
    }
    /**
     * Kills whichever pid was last recorded, so onReceiveServicePid must have been called before
     * this.
     */
    public static void killItProcess(){
        android.os.Process.killProcess(sCurrentPid);
    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        LogEx.i("intentSer", "onReceiveClientId", clientId);
        // Getui supplies a single client id, so the channel id argument is null.
        VSfaPushManager.whenOnReceivePushUserId("GeTuiPush", clientId, null);
        VSfaConfig.setLastPushErrorInfo("已注册");
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // Stamped before the payload is read, so it updates even when the payload is null.
        sLastReceiveMessageDataTimestamp = SystemClock.elapsedRealtime();
        byte[] payload = msg.getPayload();
        LogEx.i("intentSer", "onReceiveMessageData",
                "MessageId=",msg.getMessageId(),"TaskId=",msg.getTaskId(),  "PayloadId=", msg.getPayloadId(), "Payload=", payload == null ? "null" : new String(payload));
        // A null payload is passed on as null rather than as the text "null" used in the log.
        // Bytes are decoded with the platform default charset.
        VSfaPushManager.whenOnReceiveCommand("GeTuiPush", payload == null ? null : new String(payload));
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        LogEx.i("intentSer", "onReceiveOnlineState", "online=",online);
        // Each online state change overwrites the stored status with an online or offline text.
        VSfaConfig.setLastPushErrorInfo(online?"在线":"离线");
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        LogEx.i("intentSer", "onReceiveCommandResult", "Action=",cmdMessage.getAction());
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
        LogEx.i("intentSer", "onNotificationMessageArrived", "MessageId=",msg.getMessageId(),"TaskId=",msg.getTaskId(),  "Title=", msg.getTitle(), "Content=", msg.getContent());
        // Uses Getui's own message id, so repeats of one notification share an id.
        VSfaPushManager.whenOnReceiveMessage(msg.getMessageId(),msg.getTitle(),msg.getContent());
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
        // Only logged; nothing is forwarded.
        LogEx.i("intentSer", "onNotificationMessageClicked", "MessageId=",msg.getMessageId(),"TaskId=",msg.getTaskId(),  "Title=", msg.getTitle(), "Content=", msg.getContent());
    }
}
