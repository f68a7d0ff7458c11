/*
 * Handles Baidu cloud push callbacks and turns them into calls on VSfaPushManager, each tagged
 * with the source name "BaiDuPush". onBind is the only callback that registers the device. A
 * failed bind stores an error text in VSfaConfig. A blank id is only logged. A good bind stores a
 * success text and hands userId and channelId to the manager. Pass-through messages go to
 * whenOnReceiveCommand, and arriving notifications go to whenOnReceiveMessage. The click, tag and
 * unbind callbacks only log or do nothing. The class keeps no state beyond its log tag.
 */
package net.fentalio.vsfa.v005v.push;

import android.content.Context;

import java.util.Date;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * 百度云推送的回调处理：
 * onBind处理绑定结果；onMessage接收透传消息；onNotificationArrived接收通知到达；
 * onSetTags、onDelTags、onListTags、onUnbind暂不处理。
 */
public class BaiDuPushMessageReceiver {
    /**
     * Log tag used by every log call in this class, taken from the simple class name.
     */
    private static final String TAG = BaiDuPushMessageReceiver.class.getSimpleName();

    /**
     * Turns a nonzero bind result code into readable text. It stores that text with
     * VSfaConfig.setLastPushErrorInfo, then logs a warning with both the code and the text.
     */
    private void handleError(int errorCode){
        String errorInfo;
        switch (errorCode){
            case 10001:
                errorInfo = "当前网络不可用，请检查网络";
                break;
            case 10002:
                errorInfo = "服务不可用，连接 server失败";
                break;
            case 10003:
                errorInfo = "服务不可用，503错误";
                break;
            case 30600:
                errorInfo = "服务端内部出现错误";
                break;
            case 30601:
                errorInfo = "非法函数请求，请检查您的请求内容";
                break;
            case 30602:
                errorInfo = "请求参数错误，请检查您的参数";
                break;
            case 30603:
                errorInfo = "非法构造请求，服务端验证失败";
                break;
            case 30605:
                errorInfo = "请求的数据在服务端不存在";
                break;
            case 30608:
                errorInfo = "绑定关系不存在或未找到";
                break;
            case 30609:
                errorInfo = "一个百度账户绑定设备超出个数限制(多台设备登录同一个百度账户)";
                break;
            case 20001:
                errorInfo = "未知错误";
                break;
            case 10101:
                errorInfo = "应用集成方式错误，请检查各项声明和权限";
                break;
            case 30612:
                errorInfo = "百度账户绑定应用时被禁止，需要白名单授权";
                break;
            // Codes not listed get a generic text with the numeric code appended. For example,
            // code 12345 yields the generic text followed by 12345.
            default:
                errorInfo = "其它未知错误"+errorCode;
        }
        // Replaces any status stored before, including the success text that onBind writes.
        VSfaConfig.setLastPushErrorInfo(errorInfo);
        LogEx.w(TAG, "百度云推送绑定失败","errorCode:", errorCode,"errorInfo",errorInfo);
    }
    /**
     * 绑定请求的结果回调。成功且userId与channelId均不为空时，上报推送用户ID。
     *
     * @param context   上下文
     * @param errorCode 绑定接口返回值，0 - 成功
     * @param appId     应用id
     * @param userId    应用user id
     * @param channelId 应用channel id
     * @param requestId 向服务端发起的请求id
     */
    public void onBind(Context context, int errorCode, String appId,
                       String userId, String channelId, String requestId) {
        // Any nonzero code is a failure. It is handled before the id checks, so the error text,
        // not the success text, becomes the stored status.
        if(errorCode != 0){
            handleError(errorCode);
            return;
        }
        // A success result with a null, empty or whitespace-only userId or channelId is only
        // logged. The stored status is left as it was and nothing reaches VSfaPushManager.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(userId)||TextUtils.isEmptyOrOnlyWhiteSpace(channelId)){
            LogEx.w(TAG, "当前百度返回成功，但却出现了空值情况。",
                    "errorCode:", errorCode,
                    "appid:", appId,
                    "userId:", userId,
                    "channelId:", channelId,
                    "requestId:", requestId);
            return;
        }
        // Written only once both ids have passed the blank check.
        VSfaConfig.setLastPushErrorInfo("绑定正常");

        LogEx.i(TAG, "百度云推送绑定成功",
                "errorCode:", errorCode,
                "appid:", appId,
                "userId:", userId,
                "channelId:", channelId,
                "requestId:", requestId);

        // Both ids are known to be non-blank here. The manager receives them under the source name
        // "BaiDuPush".
        VSfaPushManager.whenOnReceivePushUserId("BaiDuPush",userId,channelId);
    }

    /**
     * 接收透传消息的函数。
     *
     * @param context             上下文
     * @param message             推送的消息
     * @param customContentString 自定义内容
     */
    public void onMessage(Context context, String message,
                          String customContentString) {
        // The raw pass-through text is forwarded as a command. context and customContentString are
        // not used.
        VSfaPushManager.whenOnReceiveCommand("BaiDuPush", message);
    }

    /**
     * 接收通知到达的函数。
     *
     * @param context             上下文
     * @param title               推送的通知的标题
     * @param description         推送的通知的描述
     * @param customContentString 自定义内容
     */
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        // The debug line is stamped with VSfaInnerClock time in month-day hour:minute:second form.
        StringBuilder content = new StringBuilder(VSfaInnerClock.getCurrentDateTime("MM月dd日 HH:mm:ss"))
                .append("通知到达 onNotificationArrived ");
        content.append(" title=\""+title+"\"").append(" description=\""+description+"\"").append(" customContent="+ customContentString);
        content.append("\n");
        LogEx.d(TAG, content.toString());
        // This callback supplies no message id, so a fresh random UUID is made each time. The same
        // notification delivered twice therefore gets two different ids.
        VSfaPushManager.whenOnReceiveMessage(RandomUtils.getRrandomUUID(),title,description);
    }

    /**
     * 接收通知点击的函数，仅记录日志。
     * @param context             上下文
     * @param title               推送的通知的标题
     * @param description         推送的通知的描述
     * @param customContentString 自定义内容
     */
    public void onNotificationClicked(Context context,
                                      String title,
                                      String description,
                                      String customContentString) {
        // The timestamp comes from DateTimeUtils and new Date(), the system clock, unlike
        // onNotificationArrived, which uses VSfaInnerClock. Nothing is forwarded to
        // VSfaPushManager.
        String notifyString = DateTimeUtils.getFormatedDateTime("MM月dd日 HH:mm:ss",new Date())+"通知到达 onNotificationArrived  title=\""+ title + "\" description=\"" + description + "\" customContent=" + customContentString +"\n";
        LogEx.d(TAG, notifyString);
    }

    /**
     * setTags() 的回调函数，暂不处理。
     *
     * @param context     上下文
     * @param errorCode   错误码
     * @param successTags 设置成功的tag
     * @param failTags    设置失败的tag
     * @param requestId   请求的id
     */
    public void onSetTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
    }

    /**
     * delTags() 的回调函数，暂不处理。
     *
     * @param context     上下文
     * @param errorCode   错误码
     * @param successTags 成功删除的tag
     * @param failTags    删除失败的tag
     * @param requestId   请求的id
     */
    public void onDelTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
    }

    /**
     * listTags() 的回调函数，暂不处理。
     *
     * @param context   上下文
     * @param errorCode 错误码
     * @param tags      tag列表
     * @param requestId 请求的id
     */
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
    }

    /**
     * 解绑的回调函数，暂不处理。
     *
     * @param context   上下文
     * @param errorCode 错误码
     * @param requestId 请求的id
     */
    public void onUnbind(Context context, int errorCode, String requestId) {
    }

}
