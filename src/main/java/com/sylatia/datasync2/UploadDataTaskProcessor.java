/*
 * Uploads one sync task's data to the main server and, in dual-server mode, to a second server as
 * well, then writes the combined result back to the task record. Process first marks the task "1"
 * and saves it. In dual mode it then checks that every table in the task has metadata. It calls
 * getSyncResponse once for each server not yet at "2". Each server's result goes into its numbered
 * fields (1 for main, 2 for second), and the overall fields are copied from one of them before a
 * final save.
 */
package com.sylatia.datasync2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import com.sylatia.datasync.DataManager;
import com.sylatia.datasync.DualServerManager;
import com.sylatia.datasync.serviceproxy.DataSyncServiceProxy;
import com.sylatia.datasync2.config.DataSyncConfigInfo;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;
import com.sylatia.datasync2.serviceProxy.ServiceProxy;

import java.io.ByteArrayOutputStream;
import java.util.List;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.StreamUtils;

public class UploadDataTaskProcessor implements ISyncTaskProcessor {
    private final Context mContext;
    /**
     * Read from syncState once, in the constructor; getSyncResponse uses mSyncRequest as the
     * template for every request it builds, for both servers.
     */
    private final SyncRequest mSyncRequest;
    private final DataSyncConfigInfo mDataSyncConfigInfo;
    public UploadDataTaskProcessor(Context context,SyncState syncState){
        mContext =context;
        mSyncRequest=syncState.getSyncRequest();
        mDataSyncConfigInfo = syncState.getDataSyncConfigInfo();
    }
    public static final String TAG ="DataSync|"+UploadDataTaskProcessor.class.getSimpleName();
    @SuppressLint("NewApi")
    @Override
    public void Process(SyncTaskInfo taskInfo) throws Exception {
        // Marking "1" and saving before any network call means a failure mid-upload leaves the
        // record at "1" rather than at its earlier status.
        taskInfo.setStatus("1");
        taskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        SyncTaskInfoDAO.saveOrUpdate(taskInfo);
        LogEx.i(TAG,taskInfo.getModuleCode(),"TaskId=",taskInfo.getTaskId(),"上传任务","开始上传中");
        if(mDataSyncConfigInfo.isEnabledDualServerMode()) {
            // Lists each table named by the task's detail rows that has no row in
            // t_table_metadata: the left join plus count(m.f_id) == 0 keeps only tables with no
            // match. If the details name tables A and B and only A has metadata, the result is
            // ["B"].
            List<String> metadata = DBHelper.getStringList(DBHelper.getCursorByArgs(
                    "select d.f_table_name\n" +
                    "      from t_sync_task_record r\n" +
                    "               inner join t_sync_task_record_detail d on d.f_task_id = r.f_id\n" +
                    "               left join t_table_metadata m on m.f_table_name = d.f_table_name\n" +
                    "      where r.f_id = ?1\n" +
                    "      group by d.f_table_name\n" +
                    "      having count(m.f_id) == 0;", new String[]{taskInfo.getTaskId()}
            ));
            // Any such table aborts the task before either server is contacted, and the task stays
            // at status "1".
            if(metadata.size()>0) {
                LogEx.e(TAG, "数据同步上传数据时", "双后台模式下:至少要能上传到 主服务器或者次服务器" + "", "结果检测某些表居然没有同步元数据!"+"",
                        "错误的表数量=", metadata.size(), "错误的表名为=", metadata);
                throw new Exception("双后台模式下:至少要能上传到 主服务器或者次服务器; 结果检测某些数据上传表居然没有同步元数据!" + JsonUtils.toJson(metadata));
            }
        }
        //主后台同步发送请求
        SyncResponse first = null;
        // A server already marked "2" is not sent to again, so a retry only re-uploads where it
        // failed. The main result is saved before the second request, so an exception from the
        // second request does not discard it.
        if(!"2".equals(taskInfo.getStatus1())) {
            first = getSyncResponse(taskInfo, "MAIN");
            taskInfo.setf_response_code1(String.valueOf(first.getCode()));
            taskInfo.setf_response_message1(first.getMessage());
            taskInfo.setf_last_update_time1(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
            // The response code is stored as a string; a successful response sets "2", anything
            // else sets "3".
            taskInfo.setStatus1(first.isSuccess()?"2":"3");
        }
        //次后台同步发送请求
        SyncResponse second = null;
        if(mDataSyncConfigInfo.isEnabledDualServerMode()){
            if(!"2".equals(taskInfo.getStatus2())) {
                // Persists the main server's result first, so an exception from the second request
                // cannot lose it.
                SyncTaskInfoDAO.saveOrUpdate(taskInfo);
                second = getSyncResponse(taskInfo, "SECOND");
                taskInfo.setf_response_code2(String.valueOf(second.getCode()));
                taskInfo.setf_response_message2(second.getMessage());
                taskInfo.setf_last_update_time2(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
                taskInfo.setStatus2(second.isSuccess() ? "2" : "3");
            }
        }
        //最后结果回写
        if(mDataSyncConfigInfo.isEnabledDualServerMode()){
            // When both servers are at "2", the overall fields take the second server's values.
            // Otherwise a main-server failure is reported first, and the second server's failure
            // is reported only if main succeeded. For example, status1 "3" with status2 "3" copies
            // the main server's code and message. These three branches cover every combination.
            if("2".equals(taskInfo.getStatus1())
                    && "2".equals(taskInfo.getStatus2())){
                taskInfo.setf_response_code(taskInfo.getf_response_code2());
                taskInfo.setf_response_message(taskInfo.getf_response_message2());
                taskInfo.setf_last_update_time(taskInfo.getf_last_update_time2());
                taskInfo.setStatus(taskInfo.getStatus2());
                LogEx.i(TAG,taskInfo.getModuleCode(),"TaskId=",taskInfo.getTaskId(),"上传任务", "双后台模式","全部上传成功.");
            }else if(!"2".equals(taskInfo.getStatus1())) {
                taskInfo.setf_response_code(taskInfo.getf_response_code1());
                taskInfo.setf_response_message(taskInfo.getf_response_message1());
                taskInfo.setf_last_update_time(taskInfo.getf_last_update_time1());
                taskInfo.setStatus(taskInfo.getStatus1());
                LogEx.w(TAG,taskInfo.getModuleCode(),taskInfo.getTaskId(),"上传任务", "双后台模式","主服务器 同步上传失败.");
            }else if(!"2".equals(taskInfo.getStatus2())){
                taskInfo.setf_response_code(taskInfo.getf_response_code2());
                taskInfo.setf_response_message(taskInfo.getf_response_message2());
                taskInfo.setf_last_update_time(taskInfo.getf_last_update_time2());
                taskInfo.setStatus(taskInfo.getStatus2());
                LogEx.w(TAG,taskInfo.getModuleCode(),"TaskId=",taskInfo.getTaskId(),"上传任务", "双后台模式","次服务器 同步上传失败.");
            }
        }else{
            // In single-server mode the overall result mirrors the main server. If status1 was
            // already "2" from an earlier run, the values copied here are the ones stored then.
            taskInfo.setf_response_code(taskInfo.getf_response_code1());
            taskInfo.setf_response_message(taskInfo.getf_response_message1());
            taskInfo.setf_last_update_time(taskInfo.getf_last_update_time1());
            taskInfo.setStatus(taskInfo.getStatus1());
        }
        SyncTaskInfoDAO.saveOrUpdate(taskInfo);
    }

    /**
     * Serializes the task's data for one server and posts it. Serialization and transport errors
     * propagate as exceptions. A response that is not successful is still returned, not thrown.
     */
    private SyncResponse getSyncResponse(SyncTaskInfo taskInfo,String serverType) throws Exception {
        String postJSON ;
        {
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                // Writes the task's data for the given server type into the buffer; the
                // dual-server flag is passed along with it.
                DataSyncServiceProxy.writeOutputStream(byteArrayOutputStream,
                        taskInfo.getTaskId(), serverType,
                        mDataSyncConfigInfo.isEnabledDualServerMode());
                byteArrayOutputStream.flush();
                // The buffered bytes go through getByteArray4Upload before Base64 encoding.
                // NO_WRAP keeps the payload on one line, which matters because a newline separates
                // the header from the payload in the request body.
                postJSON = Base64.encodeToString(DataManager.getInstance().getByteArray4Upload(byteArrayOutputStream), Base64.NO_WRAP);
                LogEx.i(TAG,taskInfo.getModuleCode(),"TaskId=",taskInfo.getTaskId(),"上传任务","ServerType=",serverType,"数据已经被编码为Base64字符串");
            } finally {
                StreamUtils.closeQuietly(byteArrayOutputStream);
            }
        }
        SyncRequest Request = SyncRequest.copyNewRequest(mSyncRequest,taskInfo.getModuleCode(),taskInfo.getTaskId(),taskInfo.getSyncType());
        if("SECOND".equals(serverType)){//如果是次后台,则需要更换令牌和租户信息
            Request.setDomainID(mDataSyncConfigInfo.getDomainID2());
            Request.setToken(mDataSyncConfigInfo.getToken2());
        }
        // Each server type gets its own sync schema version, read through DualServerManager.
        Request.setSchemaVersion(String.valueOf(DualServerManager.getCurrentSyncSchemaVersion(mContext,serverType)));
        // The body is the request header text, a newline, and then the Base64 payload; the whole
        // string is sent as UTF-8 bytes.
        String fullPostJSON = Request.objectToString() + "\n" + postJSON;
        {
            LogEx.i(TAG,taskInfo.getModuleCode(),"TaskId=",taskInfo.getTaskId(),"上传任务","ServerType=",serverType,"开始发送HTTP请求");
            // Only "SECOND" selects the second URL; any other server type, including "MAIN", posts
            // to the primary URL.
            SyncResponse response = ServiceProxy.post(
                    "SECOND".equals(serverType)?mDataSyncConfigInfo.getDataSyncUrl2():mDataSyncConfigInfo.getDataSyncUrl(),
                    fullPostJSON.getBytes("UTF-8"));
            if(!response.isSuccess()){
                LogEx.w(TAG,taskInfo.getModuleCode(),"TaskId=",taskInfo.getTaskId(),"上传任务","ServerType=",serverType,"服务器处理结果=失败!","状态码=",response.getCode(),"错误信息=",response.getMessage());
            }else {
                LogEx.i(TAG,taskInfo.getModuleCode(),"TaskId=",taskInfo.getTaskId(),"上传任务","ServerType=",serverType,"服务器处理结果=成功.","状态码=",response.getCode(),"信息=",response.getMessage());
            }
            return response;
        }
    }
}
