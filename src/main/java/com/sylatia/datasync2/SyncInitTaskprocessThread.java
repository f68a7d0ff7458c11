/*
 * Runs one sync pass on a background thread. It uploads pending table-data tasks, then image
 * tasks, refreshing OSS credentials first for channel "1" tasks, then pending GPS collection rows.
 * After that it either broadcasts that uploading is over or, in download mode, runs a full-sync
 * download task. Every task goes to the SyncTaskHandler together with the shared SyncState, and
 * progress goes to the IProgressListener. A failed task is marked status "3" with the current time
 * and a toast, and the loop moves on to the next task. setOneDayTask must be called before start
 * to limit the task queries to one day; otherwise mDate stays null and is passed to the queries as
 * is.
 */
package com.sylatia.datasync2;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.sylatia.datasync.R;
import com.sylatia.datasync.serviceproxy.DataSyncServiceProxy;
import com.sylatia.datasync.util.ConverByte;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.dbaccess.UploadImageInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;
import com.sylatia.datasync2.network.oss.OSSHttpFileTransferor;
import com.sylatia.datasync2.network.oss.OSSServerRequestHeadParams;
import com.sylatia.datasync2.serviceProxy.ServiceProxy;

import java.io.ByteArrayOutputStream;
import java.util.List;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.QuietlyCloseUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncInitTaskprocessThread extends Thread {
	
	/**
	 * Day filter for the task queries. In run, a non-blank value is cut to its first 10
	 * characters, so a "yyyy-MM-dd HH:mm:ss" value becomes its "yyyy-MM-dd" part.
	 */
	private String mDate;
	private final Context mContext;
	private final IProgressListener mProgressListener;
	private final SyncTaskHandler mSyncHandler;
	private final SyncState state;
	
	public static final String UPLOADAllPROCESSBROADCASTFILTER = "upload-single-process";
	public static final String UPLOADALLPROCESSOVERPARAMS= "task-upload-over";
	private final String TAG = "SyncInitTaskprocessThread";
	
	public static String OSSTokenSignatureAction = "Ali.OSS.Signature";
	/**
	 * Appended to the API URL. Formatting it with OSSTokenSignatureAction gives
	 * "?type=Product&action=Ali.OSS.Signature".
	 */
	private static final String baseHeadType = "?type=Product&action=%s";
	public final static String UploadGpsCollectModelCode="TimingGPSCollect";
	
	/**
	 * Chooses the last stage of run: false sends the upload-over broadcast, and true runs the
	 * full-sync download.
	 */
	private final boolean mIsDown;
	
	public SyncInitTaskprocessThread(Context context, SyncTaskHandler syncHandler, IProgressListener progressListener, boolean isDown){
		mContext = context;
		mSyncHandler = syncHandler;
		mProgressListener = progressListener;
		state = new SyncState(mContext);
		mIsDown = isDown;
	}

	/**
	 * Parses the OSS credential response and stores the new access parameters.
	 */
	private boolean processApiResultNetWork(byte[] buffer) throws Exception {
		// Expects UTF-8 JSON whose ResultCode is below 100 and whose "Data" is a JSON string. That
		// string's "Credentials" is itself a JSON string. A missing key throws JSONException to
		// the caller, and verifOSSParams counts that as a failure.
		String responseText = new String(buffer, "UTF-8");
		if (TextUtils.isEmpty(responseText)) {
			LogEx.w(TAG, "OSS 更新验证信息响应为空");
			return false;
		}

		JSONObject resultJson = new JSONObject(responseText);
		int ResultCode = resultJson.getInt("ResultCode");
		// Any code of 100 or more means the server refused the credential request.
		if (ResultCode >= 100) {
			LogEx.w("ResultParams", "oss 接口请求返回状态大于100");
			return false;
		}

		String Data = resultJson.getString("Data");
		if (TextUtils.isEmpty(Data)) {
			LogEx.w("ResultParams", "oss 接口请求相关token为空");
			return false;
		}

		JSONObject dataJson = new JSONObject(Data);
		String Credentials = dataJson.getString("Credentials");

		JSONObject credentialsJsonObj = new JSONObject(Credentials);

		OSSServerRequestHeadParams headParams = new OSSServerRequestHeadParams(mContext);

		headParams.setAccessKeySecret(credentialsJsonObj.getString("AccessKeySecret"));
		headParams.setAccessKeyId(credentialsJsonObj.getString("AccessKeyId"));
		headParams.setSecurityToken(credentialsJsonObj.getString("SecurityToken"));
		headParams.setLastTime(credentialsJsonObj.getString("Expiration"));

		LogEx.w("更新OSS 参数信息结束", credentialsJsonObj.getString("Expiration"));

		return true;
	}
	
	@Override
	public void run() {
		super.run();
		// A non-blank value shorter than 10 characters would throw here, so callers must pass at
		// least the date part.
		if(!TextUtils.isEmptyOrOnlyWhiteSpace(mDate))
			mDate = mDate.substring(0,10);
		SyncTaskInfoDAO syncTaskInfoDAO = new SyncTaskInfoDAO(mContext);
		// 表数据上传
		List<SyncTaskInfo> syncDataList = syncTaskInfoDAO.getTaskList(R.string.sql_check_data_unUpload_task_by_date,mDate);
		SyncTaskInfo postSyncTaskInfo = null;
		if(!syncDataList.isEmpty()){
			// Progress is reported as done-of-total after each successful task. With 3 tasks where
			// the second fails, the listener sees 0/3, 1/3 and then 3/3, because the count still
			// advances for the failed task.
			mProgressListener.notifyProcess("表数据上传中", 0, syncDataList.size());
			int taskCount = 0;
			for(int i=0; i<syncDataList.size(); i++) {
				SyncTaskInfo taskInfo = syncDataList.get(i);
				taskCount++;
				try {
					mSyncHandler.ProcessTask(mContext, state, taskInfo, mProgressListener);
					mProgressListener.notifyProcess("表数据上传中", taskCount, syncDataList.size());
				} catch (final Exception e) {
					// Status "3" with a fresh timestamp records the failure, and the loop
					// continues with the next task.
					taskInfo.setStatus("3");
					taskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
					syncTaskInfoDAO.saveOrUpdate(taskInfo);
					if(e instanceof SyncTaskException)
					{
						SyncTaskException ste = ((SyncTaskException) e);
						String syncExceptionCodeMessage = SyncTaskException.getSyncExceptionCodeMessage(ste.getCode());
						ToastEx.makeTextAndShowShort(syncExceptionCodeMessage);
						// Code 54 is also written to the log with the module code and task id.
						if(54 == ste.getCode()){
							LogEx.w(TAG,syncExceptionCodeMessage,taskInfo.getModuleCode(),taskInfo.getTaskId());
						}
					}else{
						// Non-sync exceptions are reduced to their root cause. For a known network
						// exception, NetUtils calls back with a summary that is shown as a long
						// toast.
						NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
							@Override
							public void onHandledKnownNetworkException(Exception knowException, CharSequence summaryStringAddEx, CharSequence detailStringAddEx) {
								ToastEx.makeTextAndShowLong(summaryStringAddEx);
							}
						}, LogHelper.getCauseException(e));
					}
				}
			}
		}

		//图片上传
		UploadImageInfoDAO uploadImageInfoDAO = new UploadImageInfoDAO(mContext);
		List<SyncTaskInfo> uploadImageList = syncTaskInfoDAO.getTaskList(R.string.sql_check_upload_image_task_by_date,mDate);
		if(!uploadImageList.isEmpty()) {
			// If the image upload environment check fails, the whole image stage is skipped and
			// the tasks stay untouched.
			if(mSyncHandler.checkUploadImageEnvironment(mContext)) {
				mProgressListener.notifyProcess("图片任务上传中", 0, uploadImageList.size());
				int count = 0;
				for (int i = 0; i < uploadImageList.size(); i++) {
					SyncTaskInfo taskInfo = uploadImageList.get(i);
					// Channel "1" tasks need valid OSS credentials. When the refresh fails, the
					// task is skipped without counting it or changing its status.
					if("1".equals(taskInfo.getUploadImageChannel())&&!verifOSSParams()){
						LogEx.w(TAG,"检查OSS 验证参数失败，重新下个图片任务开始上传");
					}else {
						// UploadImageTaskProcessor reads the task's images by its task id (uploadImageInfoDAO.getUploadImageListByTaskID)
						count++;
						try {
							// Progress is reported before processing, numbered by batch. Skipped
							// tasks do not advance the count, so the last number can stay below
							// the total.
							mProgressListener.notifyProcess("第" + count + "批图片上传中", count, uploadImageList.size());
							mSyncHandler.ProcessTask(mContext, state, taskInfo, mProgressListener);
						} catch (final Exception e) {
							taskInfo.setStatus("3");
							taskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
							syncTaskInfoDAO.saveOrUpdate(taskInfo);
							LogEx.w(TAG, String.format("上传图片%1$s任务失败", taskInfo.getTaskId()), e.getMessage());

							if (e instanceof SyncTaskException) {
								SyncTaskException ste = ((SyncTaskException) e);
								String syncExceptionCodeMessage = SyncTaskException.getSyncExceptionCodeMessage(ste.getCode());
								ToastEx.makeTextAndShowShort(syncExceptionCodeMessage);
							} else {
								NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
									@Override
									public void onHandledKnownNetworkException(Exception knowException, CharSequence summaryStringAddEx, CharSequence detailStringAddEx) {
										ToastEx.makeTextAndShowLong(summaryStringAddEx);
									}
								}, LogHelper.getCauseException(e));
							}
						}
					}
				}
			}
		}

		SyncTaskInfoDAO.checkTaskDoingStatus(TAG);

        // GPS rows are uploaded in both modes, after the task uploads and before the final stage.
        uplaodGPSCollect();
		if(!mIsDown){
			Intent intent = new Intent(UPLOADAllPROCESSBROADCASTFILTER);
			intent.putExtra(UPLOADALLPROCESSOVERPARAMS, true);
			LocalBroadcastUtils.sendBroadcast(intent);
		} else {
			// 表数据下载
			mProgressListener.notifyProcess("初始化下载中", 0, 0);
			// The full-sync query takes no date, so the download ignores the day filter.
			List<SyncTaskInfo> downloadList = syncTaskInfoDAO.getTaskList(R.string.sql_check_data_all_sync_task);
			SyncTaskInfo syncTaskInfo = null;
			// With no pending full-sync task, a new one is built from a random UUID and saved
			// before it is processed.
			if(downloadList.isEmpty()){
				syncTaskInfo = SyncTaskManager.newSyncTaskInfoEntity(RandomUtils.getRrandomUUID(),
						null, "4");
				// If creation fails, the listener gets an empty SyncTaskInfo and the thread ends.
				if(syncTaskInfo == null){
					mProgressListener.notifyProcess("初始化下载中", 0, 0, new SyncTaskInfo());
					ToastEx.makeTextAndShowShort("创建同步任务出错");
					return;
				}
				syncTaskInfoDAO.saveOrUpdate(syncTaskInfo);
			} else {
				// The first pending task is reused unless compareSyncTableTime returns a
				// replacement task to run instead.
				postSyncTaskInfo = downloadList.get(0);
				LogEx.i("检测到有未成功的全部同步任务");
				SyncTaskInfo managerDeleteTask = SyncTaskManager.compareSyncTableTime(postSyncTaskInfo);
				if(managerDeleteTask != null){
					syncTaskInfo = managerDeleteTask;
					LogEx.i("有未全部同步类型的任务 但又比较厚得出时间戳不对 替换了新的全部同步任务");
				} else {
					syncTaskInfo = postSyncTaskInfo;
				}
			}
			try {
				mSyncHandler.ProcessTask(mContext, state, syncTaskInfo, mProgressListener);
				// On success the listener receives the finished task with an empty message, and
				// the message-recipient upload is started.
				mProgressListener.notifyProcess("",0,0, syncTaskInfo);
				SyncMessageRecipientUploadThread.beginSyncMessageRecipientUpload(mContext, null);
			} catch (final Exception e) {
				syncTaskInfo.setStatus("3");
				syncTaskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
				syncTaskInfoDAO.saveOrUpdate(syncTaskInfo);
				if(e instanceof SyncTaskException)
				{
					SyncTaskException ste = ((SyncTaskException) e);
					String syncExceptionCodeMessage = SyncTaskException.getSyncExceptionCodeMessage(ste.getCode());
					ToastEx.makeTextAndShowShort(syncExceptionCodeMessage);
				}else{
					NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
						@Override
						public void onHandledKnownNetworkException(Exception knowException, CharSequence summaryStringAddEx, CharSequence detailStringAddEx) {
							ToastEx.makeTextAndShowLong(summaryStringAddEx);
						}
					}, LogHelper.getCauseException(e));
				}
				// On failure the listener also receives the task, so it learns the download has
				// ended.
				mProgressListener.notifyProcess("初始化下载中", 0, 0, syncTaskInfo);
			}
		}
	}

	/**
	 * Body of the OSS credential request, filled from the account, domain and person ids of the
	 * shared sync request.
	 */
	public static class RequestParams{
		public String AccountID;
		public String DomainID;
		public String PersonID;
		public JsonObject Parameters;
	}

	/**
	 * Must be called before start(). run() trims a non-blank value to its first 10 characters.
	 */
	public void setOneDayTask(String oneDay){
		mDate = oneDay;
	}

	/**
	 * Packs every GPS row returned by the query into one binary table block, encodes it as Base64
	 * behind the sync request header, and posts it to the data sync URL. On success each row is
	 * rewritten with IsDelete "1" inside one transaction. An empty query returns before any
	 * packing or network call.
	 */
	public void uplaodGPSCollect(){
		List<BaseEntity> uploadCollectList = DataSyncServiceProxy.getList(String.format(mContext.getResources().getString(R.string.sql_get_gps_collect_list)));
		if(uploadCollectList.size() == 0){
			return ;
		}

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			bout.write(new byte[] {15, 19});

			bout.write(ConverByte.intToByteArray(1, 4));

			DataSyncServiceProxy.NewwriteTabaleOutputStream(bout, "MS41_GPSAutoCollect", uploadCollectList, "MAIN");

			bout.flush();
		} catch (Exception e) {
			LogEx.e(TAG, "初始化上传打包数出错", e);
			// A packing failure is logged and the method returns before anything is sent, so no
			// row is marked.
			return;
		} finally {
			QuietlyCloseUtils.close(bout);
		}
		// The transform type, operation code and a new request id are set on the shared state's
		// SyncRequest, whose string form becomes the first line of the body.
		SyncRequest syncRequest = state.getSyncRequest();
		syncRequest.setTransformType("1");
		syncRequest.setOperationCode("1");
		syncRequest.setRequestID(RandomUtils.getRrandomUUID());

		StringBuilder uploadSyncHead = new StringBuilder(syncRequest.objectToString())
				.append("\n")
				.append(Base64.encodeToString(bout.toByteArray(),Base64.NO_WRAP));
		String syncTaskId = syncRequest.objectToString();
		LogEx.d(TAG,"upload_gps",syncTaskId);

		try{
			// Rows are marked only when the post reports success; otherwise they keep their
			// current values.
			if(ServiceProxy.post(state.getDataSyncConfigInfo().getDataSyncUrl(),uploadSyncHead.toString().getBytes("UTF-8")).isSuccess()){
				DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Void, Void>() {
					@Override
					public Void runInTransaction(Void... params) throws Exception {
						for(BaseEntity entity : uploadCollectList){
							// Every row is rewritten with the flag inside a single transaction.
							entity.setValue("IsDelete","1");
							DBHelper.insertOrReplace("MS41_GPSAutoCollect", entity.getValues());
						}
						return null;
					}
				});
			}
		}catch (JSONException json){
			LogEx.w(TAG,"uploadGps",json);

		}catch (Exception e){
			LogEx.w(TAG,"uploadGps",e);
			// A SyncTaskException is only logged. Other errors go through NetUtils, which shows a
			// toast for known network failures.
			if(!(e instanceof SyncTaskException)){
				NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
					@Override
					public void onHandledKnownNetworkException(Exception knowException, CharSequence summaryStringAddEx, CharSequence detailStringAddEx) {
						ToastEx.makeTextAndShowLong(summaryStringAddEx);
					}
				}, LogHelper.getCauseException(e));
			}
		}
	}

	/**
	 * Returns true without any network call while the stored OSS credentials are still within
	 * their time. Once they have expired, it requests new ones and returns whether the response
	 * was parsed and stored.
	 */
	private boolean verifOSSParams(){
		boolean isArrived = true;
		if(OSSHttpFileTransferor.isOverAvaliableTime(mContext)) {
			try {
				RequestParams ossParams = new RequestParams();

				ossParams.AccountID = state.getSyncRequest().getAccountID();
				ossParams.DomainID = state.getSyncRequest().getDomainID();
				ossParams.PersonID = state.getSyncRequest().getPersonID();
				LogEx.w("重新开始请求更新OSS 参数信息");
				// The URL is the API URL plus baseHeadType formatted with the signature action,
				// and the body is the JSON of RequestParams encoded as UTF-8.
				byte[] result = NetUtils.post(state.getDataSyncConfigInfo().getApiUrl() + String.format(baseHeadType, OSSTokenSignatureAction), JsonUtils.toJson(ossParams).getBytes("UTF-8"), false);

				isArrived = processApiResultNetWork(result);
			} catch (Exception e) {
				// Any network or parse exception counts as a failed refresh, and the caller then
				// skips that image task.
				isArrived = false;
				LogEx.w("检查OSS 请求参数接口异常", e);
			}
		}

		return isArrived;
	}
}
