package com.sylatia.datasync2;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.sylatia.datasync.DataManager;
import com.sylatia.datasync.DualServerManager;
import com.sylatia.datasync.R;
import com.sylatia.datasync.serviceproxy.DataSyncServiceProxy;
import com.sylatia.datasync.util.ConverByte;
import com.sylatia.datasync2.config.DataSyncConfigInfo;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;
import com.sylatia.datasync2.serviceProxy.ServiceProxy;

import java.io.ByteArrayOutputStream;
import java.util.List;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.QuietlyCloseUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ToastEx;

import org.json.JSONException;

/**
 * 全部同步操作线程
 */
public class SyncFullWorkThread extends Thread {
    private final String TAG = "DataSync|SyncFullWorkThread";
    private final boolean mIsDown;//是否是下载

    public SyncFullWorkThread(Context context, boolean isDwon, @Nullable IProgressListener progressListener) {
        mContext = context;
        mProgressListener = progressListener;
        mIsDown = isDwon;
        mSyncTaskDao = new SyncTaskInfoDAO(mContext);
    }

    private final Context mContext;
    private final SyncTaskInfoDAO mSyncTaskDao;

    @Nullable
    private final IProgressListener mProgressListener;

    @Override
    public void run() {
        super.run();
        try {
            uploadData(mContext, mProgressListener);
            uplaodGPSCollect();
            if (mIsDown) {
                downloadData();
            }
            uploadFile();
            if (!mIsDown && mProgressListener != null) {
                mProgressListener.notifyProcess("上传数据完毕", 0, 0, new SyncTaskInfo());
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    public static void uploadData(Context context, @Nullable IProgressListener progressListener) {
        try {
            SyncTaskInfoDAO syncTaskDao = new SyncTaskInfoDAO(context);
            List<SyncTaskInfo> syncTaskInfoEntities = syncTaskDao.getTaskList(R.string.sql_check_data_unUpload_task);
            if (syncTaskInfoEntities.isEmpty()) {
                return;
            }
            int upProgress = 0;
            for (int i = 0; i < syncTaskInfoEntities.size(); i++) {
                SyncTaskInfo syncTaskInfoEntity = syncTaskInfoEntities.get(i);
                try {
                    if (progressListener != null) {
                        upProgress++;
                        progressListener.notifyProcess("表数据上传中", upProgress, syncTaskInfoEntities.size(), null);
                    }
                    SyncTaskManager.processTask(context, syncTaskInfoEntity, progressListener);
                } catch (Exception e1) {
                    LogEx.d("DataSync|uploadData", "表数据上传异常", e1.getMessage());
                    syncTaskInfoEntity.setStatus("3");
                    syncTaskInfoEntity.setf_response_message(e1.getMessage());
                    syncTaskInfoEntity.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
                    SyncTaskInfoDAO.saveOrUpdate(syncTaskInfoEntity);
                    if (e1 instanceof SyncTaskException) {
                        String syncExceptionCodeMessage = SyncTaskException.getSyncExceptionCodeMessage(((SyncTaskException) e1).getCode());
                        ToastEx.makeTextAndShowShort(syncExceptionCodeMessage);
                        if (54 == ((SyncTaskException) e1).getCode()) {
                            LogEx.w("DataSync|uploadData", syncExceptionCodeMessage, syncTaskInfoEntity.getModuleCode(), syncTaskInfoEntity.getTaskId());
                        }
                    } else {
                        NetUtils.handleAllKnownException((e, errorMsg, text) -> ToastEx.makeTextAndShowLong(errorMsg)
                                , LogHelper.getCauseException(e1));
                    }
                }
            }
        } catch (Exception e) {
            LogEx.e("DataSync|uploadData", e);
        }

    }

    private void downloadData() {
        SyncTaskInfo syncTaskInfoEntity;
        List<SyncTaskInfo> syncTaskInfoEntities = mSyncTaskDao.getTaskList(R.string.sql_check_data_all_sync_task);
        if (syncTaskInfoEntities.isEmpty()) {
            syncTaskInfoEntity = SyncTaskManager.newSyncTaskInfoEntity(RandomUtils.getRrandomUUID(), null, "4");
            SyncTaskInfoDAO.saveOrUpdate(syncTaskInfoEntity);
        } else {
            syncTaskInfoEntity = syncTaskInfoEntities.get(0);
            LogEx.i(TAG, "检测到有未成功的全部同步任务");
        }
        try {
            SyncTaskManager.processTask(mContext, syncTaskInfoEntity, mProgressListener);
            if (mProgressListener != null) {
                mProgressListener.notifyProcess("下载数据完毕", 0, 0, syncTaskInfoEntity);
            }
            SyncMessageRecipientUploadThread.beginSyncMessageRecipientUpload(mContext, null);
        } catch (Exception e) {
            LogEx.d(TAG, "下载数据异常", e.getMessage());
            syncTaskInfoEntity.setStatus("3");
            syncTaskInfoEntity.setf_response_message(e.getMessage());
            syncTaskInfoEntity.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
            SyncTaskInfoDAO.saveOrUpdate(syncTaskInfoEntity);
            if (e instanceof SyncTaskException) {
                ToastEx.makeTextAndShowShort(SyncTaskException.getSyncExceptionCodeMessage(((SyncTaskException) e).getCode()));
            } else {
                NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                                                     @Override
                                                     public void onHandledKnownNetworkException(Exception e, CharSequence shortMsg, CharSequence type) {
                                                         ToastEx.makeTextAndShowLong(shortMsg);
                                                     }
                                                 }
                        , LogHelper.getCauseException(e));
            }
            if (mProgressListener != null) {
                mProgressListener.notifyProcess("下载数据异常", 0, 0, syncTaskInfoEntity);
            }
        }
    }

    public void uplaodGPSCollect(){
        SyncState state = SyncTaskManager.getSyncState();
        SyncRequest request = state.getSyncRequest();
        DataSyncConfigInfo dataConfig = state.getDataSyncConfigInfo();
        if (request == null || dataConfig == null) {
            return ;
        }
        List<BaseEntity> baseEntities = DataSyncServiceProxy.getList(mContext.getResources().getString(R.string.sql_get_gps_collect_list));
        if (baseEntities.isEmpty()) {
            return ;
        }

        //数据打包
        ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
        try {
            //固定的数据包头标志位
            dataOutputStream.write(new byte[]{'\u000F', '\u0013'});
            dataOutputStream.write(ConverByte.intToByteArray(1, 4));
            DataSyncServiceProxy.NewwriteTabaleOutputStream(dataOutputStream, "MS41_GPSAutoCollect", baseEntities,
                    "MAIN");
            dataOutputStream.flush();
        } catch (Exception ex) {
            LogEx.e(TAG, "uplaodGPS", "初始化上传打包数出错", ex);
            return;
        }
        try {
            request.setTransformType("1");//上传时
            request.setOperationCode("1");// 上传
            request.setRequestID(RandomUtils.getRrandomUUID());
            request.setSchemaVersion(String.valueOf(DualServerManager.getCurrentSyncSchemaVersion(mContext, "MAIN")));

            String jsonRequest = request.objectToString();

            StringBuilder buffer = new StringBuilder(jsonRequest)
                    .append("\n");
            buffer.append(Base64.encodeToString(DataManager.getInstance().getByteArray4Upload(dataOutputStream), Base64.NO_WRAP));
            SyncResponse response = ServiceProxy.post(dataConfig.getDataSyncUrl(), buffer.toString().getBytes("UTF-8"));
            if (response.isSuccess()) {
                LogEx.d(TAG, "uplaodGPS", "成功", "size=", baseEntities.size());
                DBHelper.runInTransaction(params -> {
                    for (BaseEntity baseEntity : baseEntities) {
                        baseEntity.setValue("IsDelete", "1");
                        DBHelper.insertOrReplace("MS41_GPSAutoCollect", baseEntity.getValues());
                    }
                    return null;
                }, new Void[]{});

            } else {
                LogEx.w(TAG, "uplaodGPS", "失败", "size=", baseEntities.size(), response.getMessage());
            }
        }catch (JSONException e){
            LogEx.e(TAG, "uplaodGPS", "请求序列化出错", e);
        }catch (Exception e){
            LogEx.w(TAG, "uplaodGPS", e);
            if (!(e instanceof SyncTaskException)) {
                NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                                                     @Override
                                                     public void onHandledKnownNetworkException(Exception ex, CharSequence shortMsg, CharSequence type) {
                                                         ToastEx.makeTextAndShowLong(shortMsg);
                                                     }
                                                 }
                        , LogHelper.getCauseException(e));
            }
        } finally {
            QuietlyCloseUtils.close(dataOutputStream);
        }
    }

    private void uploadFile() {
        if (!SyncTaskManager.checkIsCanUploadFile(mContext, null)) {
            return;
        }
        String currentDateTime = InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss SSS");
        List<SyncTaskInfo> syncTaskInfoEntities = mSyncTaskDao.getTaskList(R.string.sql_check_upload_image_task, currentDateTime);
        if (syncTaskInfoEntities.isEmpty()) {
            LogEx.i(TAG, "文件上传任务为空,已忽略");
            return;
        }
        LogEx.i(TAG, "文件上传任务数量=", syncTaskInfoEntities.size());
        for (int i = 0; i < syncTaskInfoEntities.size(); i++) {
            SyncTaskInfo syncTaskInfoEntity = syncTaskInfoEntities.get(i);
            try {
                SyncTaskManager.processTask(mContext, syncTaskInfoEntity, null);
            } catch (Exception e1) {
                syncTaskInfoEntity.setStatus("3");
                syncTaskInfoEntity.setf_response_message(e1.getMessage());
                syncTaskInfoEntity.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
                SyncTaskInfoDAO.saveOrUpdate(syncTaskInfoEntity);
                LogEx.w(TAG, String.format("上传文件%1$s任务失败", syncTaskInfoEntity.getTaskId()), e1.getMessage());
                if (e1 instanceof SyncTaskException) {
                    ToastEx.makeTextAndShowShort(SyncTaskException.getSyncExceptionCodeMessage(((SyncTaskException) e1).getCode()));
                } else {
                    NetUtils.handleAllKnownException((e, shortMsg, type) -> ToastEx.makeTextAndShowLong(shortMsg)
                            , LogHelper.getCauseException(e1));
                }
            }
        }
    }
}
