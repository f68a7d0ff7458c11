package net.fentalio.vsfa.v005v.push;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncFullService;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderDetailActivity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderDetailActivity_MPU;

import org.json.JSONObject;

public class VSfaPushMessageReceiver extends PushMessageReceiver {
    private static final String TAG = VSfaPushMessageReceiver.class.getSimpleName();
    //错误信息（即onBind返回的errorCode）码的解释
    private void handleError(int errorCode){
        String errorInfo;
        switch (errorCode) {
            //未知错误
            case 20001:
                errorInfo="未知错误";
                break;
            //应用集成方式错误，请检查各项声明和权限
            case 10101:
                errorInfo="应用集成方式错误，请检查各项声明和权限";
                break;
            //以下为客户端网络错误码
            //当前网络不可用，请检查网络
            case 10001:
                errorInfo="当前网络不可用，请检查网络";
                break;
            //服务不可用，连接server失败
            case 10002:
                errorInfo="服务不可用，连接 server失败";
                break;
            //服务不可用，503错误
            case 10003:
                errorInfo="服务不可用，503错误";
                break;


            //以下为服务端提示内部错误码
            //服务端内部出现错误
            case 30600:
                errorInfo="服务端内部出现错误";
                break;
            //非法函数请求，请检查您的请求内容
            case 30601:
                errorInfo="非法函数请求，请检查您的请求内容";
                break;
            //请求参数错误，请检查您的参数
            case 30602:
                errorInfo="请求参数错误，请检查您的参数";
                break;
            //非法构造请求，服务端验证失败
            case 30603:
                errorInfo="非法构造请求，服务端验证失败";
                break;
            //请求的数据在服务端不存在
            case 30605:
                errorInfo="请求的数据在服务端不存在";
                break;
            //百度账户绑定应用时被禁止，需要白名单授权
            case 30612:
                errorInfo="百度账户绑定应用时被禁止，需要白名单授权";
                break;
            //绑定关系不存在或未找到
            case 30608:
                errorInfo="绑定关系不存在或未找到";
                break;
            //一个百度账户绑定设备超出个数限制（多台设备登录同一个百度账户）
            case 30609:
                errorInfo="一个百度账户绑定设备超出个数限制(多台设备登录同一个百度账户)";
                break;
            default:
                errorInfo="其它未知错误"+errorCode;
                break;
        }
        VSfaConfig.setLastPushErrorInfo(errorInfo);
        LogEx.w(TAG,"百度云推送绑定失败","errorCode:",errorCode,"errorInfo",errorInfo);
    }
    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        try {
            if (errorCode != 0) {
                handleError(errorCode);
                return;
            }

            VSfaConfig.setLastPushErrorInfo("绑定成功");
            if (TextUtils.isEmptyOrOnlyWhiteSpace(userId) || TextUtils.isEmptyOrOnlyWhiteSpace(channelId)) {
                LogEx.w(TAG, "当前百度返回成功，但却出现了空值情况。", "errorCode:", errorCode, "appid:", appid, "userId:", userId, "channelId:", channelId, "requestId:", requestId);
                return;
            }

            LogEx.i(TAG, "百度云推送绑定成功", "errorCode:", errorCode, "appid:", appid, "userId:", userId, "channelId:", channelId, "requestId:", requestId);
            VSfaPushManager.whenOnReceivePushUserId("BaiDuPush", userId, channelId);
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    @Override
    public void onListTags(Context context, int i, List<String> list, String s) {

    }

    @Override
    public void onUnbind(Context context, int i, String s) {

    }

    @Override
    public void onSetTags(Context context, int i, List<String> list, List<String> list1, String s) {

    }

    @Override
    public void onDelTags(Context context, int i, List<String> list, List<String> list1, String s) {

    }

    @Override
    public void onMessage(Context context, String json, String extra) {
        try {
            LogEx.i(TAG, "接收到后台指令", json);
            Message message = JsonUtils.fromJson(json, Message.class);
            switch (message.Command) {
                case UploadLog:
                    VSfaPushManager.uploadLog(context, message.SendMessageID);
                    break;
                case UploadDataAndLog:
                    VSfaPushManager.uploadDatabaseAndLog(context, message.SendMessageID);
                    break;
                case UploadData:
                    VSfaPushManager.uploadDatabase(context, message.SendMessageID);
                    break;
                case ReStartApp:
                    BaseApplication.restartWholeApp(context);
                    break;
                case RebuildDatabase:
                    VSfaPushManager.rebuildDatabase();
                    break;
                case SynchronizationData:
                    SyncFullService.startFullSync(context);
                    break;
                case UploadAppList:
                    VSfaPushManager.uploadAppList(context, message.SendMessageID);
                    break;
                case EnforcementLogout:
                    VSfaPushManager.enforcementLogout();
                    break;
                case ExcuteSQL:
                    VSfaPushManager.ExcuteSQL(context, message.SendMessageID ,message.Args);
                    break;
                case GetFileInfo:
                    VSfaPushManager.GetFileInfo(context, message.SendMessageID ,message.Args);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            LogEx.e(TAG, e, json, extra);
        }
    }

    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContent) {
        String notifyString = VSfaInnerClock.getCurrentDateTime("MM月dd日 HH:mm:ss")+"通知到达 onNotificationArrived  title=\"" + title + "\" description=\"" + description + "\" customContent=" + customContent+"\n";
        Log.d(TAG, notifyString);
        String fileName = Environment.getExternalStorageDirectory() + File.separator + "push_" + VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd") + ".txt";
        File file = new File(fileName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file, true);
            fileOutputStream.write(notifyString.getBytes());
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContent) {
        String notifyString = DateTimeUtils.getFormatedDateTime("MM月dd日 HH:mm:ss", new Date())+"通知到达 onNotificationArrived  title=\"" + title + "\" description=\"" + description + "\" customContent=" + customContent+"\n";
        Log.d(TAG, notifyString);

        if(customContent!=null){
            String orderId = null;
            try {
                orderId = new JSONObject(customContent).optString("OrderId");
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(orderId)){
                    Intent orderDetailIntent = new Intent(context, CM01_LesseeCM.isEnableMultiProductUnitsMode() ?
                            VehicleOrderDetailActivity_MPU.class : VehicleOrderDetailActivity.class);

                    orderDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    orderDetailIntent.putExtra("orderId", orderId);
                    context.startActivity(orderDetailIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public enum Command{
        UploadDataAndLog,
        UploadLog,
        UploadData,
        UploadAppList,
        RebuildDatabase,
        ReStartApp,
        EnforcementLogout,
        SynchronizationData,
        ExcuteSQL,
        GetFileInfo,
    }
    class Message{
        String SendMessageID;
        Command Command;
        String Args;
    }
}
