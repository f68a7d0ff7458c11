/*
 * Runs image recognition for one visit's photos as a background task. The photos are
 * base64-encoded into a single picture group and submitted to obtain a responseId, and then the
 * result endpoint is polled until results arrive or a timeout passes. Per-visit state in mState
 * caches the responseId and the final result JSON under an image UUID derived from the photo
 * batch, so a rerun with the same photos skips the upload, the polling, or both. The parsed
 * response becomes an AI_OCR_Result holding either recognised values or per-photo blur and remake
 * errors; it is saved to the database once and handed to the listener in onPostExecute. The
 * progress dialog and toasts appear only when the server flag read into isNeedUi is on.
 */
package net.fentalio.vsfa.v121v.ai.xiaomai;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.baidu.Base64Util;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrRequestResultImageError;

/**
 * 用于走小卖识别的马赛克拼图流程
 */
@SuppressWarnings({"unused", "UnnecessaryInterfaceModifier", "rawtypes", "BooleanMethodIsAlwaysInverted"})
public class XiaoMaiOcrWithPhotomosaicMode extends ParallelAsyncTask<PhotoPanelEntity, String, AI_OCR_Result> implements NetUtils.OnHandledKnownNetworkExceptionHanlder
{
    private static final String TAG = XiaoMaiOcrWithPhotomosaicMode.class.getSimpleName();
    // Captured when the task is constructed; every "total elapsed" log subtracts it from the
    // current elapsedRealtime.
    private final long startTime = SystemClock.elapsedRealtime();
    private ProgressDialog mProgressDialog;
    private final Context mContext;
    private final String mVisitId;
    private final String mWorkTemplateId;
    private final int mAiOcrType;
    // Per-visit cache of timestamps, responseId and result JSON keyed by image UUID; built in the
    // constructor for this visit and recognition type.
    private final AI_OCR_StateManager.VisitState mState;
    private final OnAiOcrFinishedListener mListener;
    private final String mCPRItemID;
    private final String mFKID;
    private final String mFKTableKey;
    // Static, so all instances share it: each constructor overwrites it from server config with a
    // default of false. startRequestResult reads it before constructing, so it sees the value left
    // by the most recently built instance, or false if none has been built.
    private static boolean isNeedUi;
    // Each log line carries this instance's hash in hex so the output of tasks running in parallel
    // can be told apart.
    private void LogEx_e(Object... messages){LogEx.e(TAG, "id=", Integer.toHexString(XiaoMaiOcrWithPhotomosaicMode.this.hashCode()), messages);}

    private void LogEx_w(Object... messages){LogEx.w(TAG, "id=", Integer.toHexString(XiaoMaiOcrWithPhotomosaicMode.this.hashCode()), messages);}

    private void LogEx_i(Object... messages){LogEx.i(TAG, "id=", Integer.toHexString(XiaoMaiOcrWithPhotomosaicMode.this.hashCode()), messages);}

    public XiaoMaiOcrWithPhotomosaicMode(Context context, OnAiOcrFinishedListener listener,
                                         String visitId, String workTemplateId, int aiOcrType,
                                         String cprItemID, String fkid,String fkTableKey) {
        mContext = context;
        mListener = listener;
        mVisitId = visitId;
        mWorkTemplateId = workTemplateId;
        mAiOcrType = aiOcrType;
        mState = AI_OCR_StateManager.newVisitStateInstance4XiaoMai(context,visitId,aiOcrType);
        mCPRItemID = cprItemID;
        mFKID = fkid;
        mFKTableKey = fkTableKey;
        isNeedUi = CM01_LesseeCM.getBoolOnlyFromMainServer("AiXiaoMiNeedShowUi",false);
    }

    // Entry point. After the list is cleaned, null means there is no usable photo. In that case
    // the visit is removed from the index state and the listener receives an empty result
    // synchronously, without starting the task; otherwise the task runs on the cleaned photos as
    // an array.
    public static void startRequestResult(Context context,
                                          @NonNull String visitId,
                                          @NonNull String workTemplateId, int aiOcrType,
                                          String cprItemID, String fkid,String fkTableKey,
                                          @Nullable List<PhotoPanelEntity> photoPanelEntityList,
                                          @NonNull OnAiOcrFinishedListener listener)
    {
        photoPanelEntityList = PhotoPanelEntity.getCleanPhotoPanelEntityList(photoPanelEntityList);
        if (photoPanelEntityList == null)//没图片的情况
        {
            if(isNeedUi){ToastEx.showLong(TextUtils.getString(R.string.p1402));}
            AI_OCR_StateManager.getIndexStateSingleInstance().deleteVisitId(visitId,aiOcrType);
            listener.onAiOcrFinished(new AI_OCR_Result(aiOcrType));
            return;
        }
        new XiaoMaiOcrWithPhotomosaicMode(context,listener,visitId, workTemplateId, aiOcrType,
                cprItemID, fkid, fkTableKey)
                .execute(photoPanelEntityList.toArray(new PhotoPanelEntity[0]));
    }


    // Turns each result map into a key/value pair chosen by recognition type: type 2 stores
    // Number→Count and type 6 stores CPRItemName→ItemValue. Any other type throws, and
    // doInBackground's catch turns that into a null result. Null Parameters gives an empty result.
    // Results is non-null whenever Parameters is here, because only responses that no longer need
    // waiting are returned by polling or cached as result JSON.
    @NonNull
    private AI_OCR_Result convertAI_OCR_RequestResult2AI_OCR_Result(OcrRequestResult requestResult)
    {
        AI_OCR_Result result = new AI_OCR_Result(mAiOcrType);
        if (requestResult.Parameters == null) return result;
        for (Map map:requestResult.Parameters.Results)
        {
            if(mAiOcrType==2)
            {
                String numer = TextUtils.valueOfNoNull(map.get("Number"));
                String count = TextUtils.valueOfNoNull(map.get("Count"));
                result.putString(2, numer, count);
            }
            else if(mAiOcrType==6)
            {
                String cPRItemName = TextUtils.valueOfNoNull(map.get("CPRItemName"));
                String itemvalue = TextUtils.valueOfNoNull(map.get("ItemValue"));
                result.putString(6, cPRItemName, itemvalue);
            }
            else {
                throw new RuntimeException("未知的识别场景无法正确识别:" + mAiOcrType);
            }

        }
        return result;
    }

    // Parsed response of the result query. The three checks split it into error, still-processing
    // and empty cases, and all three are false when Parameters is null.
    public static class OcrRequestResult
    {
        public OcrRequestResultParameters Parameters;
        public String JSON;
        public RetStatus retStatus;

        public boolean isHadError(){ return  Parameters != null && Parameters.image_err!=null && Parameters.image_err.length>0;}

        /**
         * Parameters present but Results missing means the service is still working; this is the
         * only condition that keeps the polling loop going.
         */
        public boolean isNeedWaiting(){ return  Parameters!=null && Parameters.Results==null;}

        public boolean isNoResult(){return Parameters!=null && Parameters.Results!=null && Parameters.Results.length==0;}
    }

    public static class OcrRequestResultParameters
    {
        /**
         * Map keys depend on the recognition type; see the conversion method for the keys read.
         */
        public Map<?,?>[] Results;//格式不定
        public LanzOcrRequestResultImageError[] image_err;
    }

    @Override
    protected AI_OCR_Result doInBackground(PhotoPanelEntity... photoPanelEntityArray)
    {
        try
        {
            LogEx_i("Ai识别的照片数量=",photoPanelEntityArray.length,photoPanelEntityArray);
            AI_OCR_StateManager.getIndexStateSingleInstance().addVisitId(mVisitId,mAiOcrType);
            // Filled by getImageUUID4BatchMode. doInBackground_onOcrError later looks up each
            // image_err id, converted to int, to find the photo's original path.
            SparseArray<String> hashCodeAndOriginalPathMap = new SparseArray<>();

            String imageUUID = AI_OCR_StateManager.getImageUUID4BatchMode(Arrays.asList(photoPanelEntityArray),
                    hashCodeAndOriginalPathMap);
            // The photos are recorded in the state before any network call, so they are kept even
            // if the upload or polling fails.
            mState.setLastOcrPhotos(Arrays.asList(photoPanelEntityArray));
            mState.setPhotosByImageUUID(imageUUID, Arrays.asList(photoPanelEntityArray));
            OcrRequestResult ocrRequestResult ;
            String resultJson = mState.getResultJson(imageUUID);
            // Cache hit: a previous run with the same photo batch stored the final JSON. A parse
            // that yields null throws, which the catch turns into a null result.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(resultJson))//命中缓存
            {
                ocrRequestResult = JsonUtils.fromJson(resultJson,OcrRequestResult.class);
                if(ocrRequestResult == null)
                {
                    LogEx_e("没想到拿到缓存的识别结果序列化时居然返回Null!","resultJson=",resultJson);
                    throw new NullPointerException("没想到拿到缓存的识别结果序列化时居然返回Null!");
                }
            }
            else
            {
                // Cache miss: reuse the cached responseId or upload, then poll. A null from either
                // step ends the task with null, and onPostExecute then delivers an empty result.
                XiaoMaiOcrRequestResultData uploadResult = getUploadResult(imageUUID,photoPanelEntityArray);
                if(uploadResult == null){return null;}
                ocrRequestResult = getOCRResultOnlineNow(imageUUID,uploadResult);
                if(ocrRequestResult == null){return null;}
            }

            AI_OCR_Result aiOcrResult;
            // Image errors take precedence: when image_err is non-empty, any Results in the same
            // response are ignored.
            if(ocrRequestResult.isHadError())
            {
                aiOcrResult = doInBackground_onOcrError(ocrRequestResult, hashCodeAndOriginalPathMap);
            }
            else
            {
                aiOcrResult = doInBackground_onOcrSuccess(ocrRequestResult);
            }

            aiOcrResult.setResponseId(mState.getResponseIdByImageUUID(imageUUID));
            String fakeVisitId = XiaoMaiOcrTestManager.getFakeVisitId(mVisitId);
            // The database write happens on a fresh fetch, or on a cache hit only when the
            // database lacks no-auto-score info for the test manager's visit id. This prevents a
            // duplicate row on each rerun.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(resultJson) || AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB(fakeVisitId,mAiOcrType))
            {//只写入一次数据库
                AI_OCR_DAO.save2db4XiaoMaiBatchMode(mContext,fakeVisitId,mAiOcrType,mState,imageUUID,
                        photoPanelEntityArray.length,aiOcrResult,mCPRItemID, mFKID, mFKTableKey);
                XiaoMaiOcrTestManager.tryStartUpload(mContext,mVisitId,"XiaoMaiOcrOk");
                if(NetUtils.getDebugMode())
                    LogEx_i("最终的返回结果","AI_OCR_Result.result=",aiOcrResult);
            }
            // Stored on cache hits as well, so the state always holds the result most recently
            // returned.
            mState.setLastTotalAiOcrResult(aiOcrResult);
            return aiOcrResult;
        } catch (Exception e)
        {
            // NetUtils handles exceptions it recognises; any other exception is reported through
            // this class's own handler with its message. Either way the task yields null.
            if (!NetUtils.handleAllKnownException(this, e))
                onHandledKnownNetworkException(e, "未知异常" + e.getMessage(), "");
            return null;
        }

    }

    // Maps each image_err entry back to a photo path. An id that does not convert falls back to
    // Integer.MIN_VALUE, and an id with no matching path is logged and skipped. The blur and
    // remake flags are checked independently, so one entry with both set adds two errors for the
    // same path.
    @NonNull
    private AI_OCR_Result doInBackground_onOcrError(OcrRequestResult ocrRequestResult, SparseArray<String> hashCodeAndOriginalPathMap)
    {
        AI_OCR_Result aiOcrResult = new AI_OCR_Result(mAiOcrType);
        for(LanzOcrRequestResultImageError RequestResultImageError:ocrRequestResult.Parameters.image_err)
        {
            String originalPath = hashCodeAndOriginalPathMap.get(Utils.obj2int(RequestResultImageError.id,Integer.MIN_VALUE));
            if(TextUtils.isEmptyOrOnlyWhiteSpace(originalPath))
            {
                LogEx_w("通过AI公司返回的错误照片的ID居然拿不到对应的照片原始路径",
                        "hashCodeAndOriginalPathMap=", hashCodeAndOriginalPathMap,
                        "RequestResultImageError=", JsonUtils.toJson(RequestResultImageError));

            }
            else
            {
                if (RequestResultImageError.isBlur == 1)
                    aiOcrResult.addError(originalPath, "图片不清晰");
                if (RequestResultImageError.isRemake == 1)
                    aiOcrResult.addError(originalPath, "图片疑似翻拍");
            }
        }
        if(isNeedUi){
        // A count of zero here means no error entry could be matched to a photo, although the
        // service reported errors.
        if(aiOcrResult.getErrors().size()==0) ToastEx.showLong(TextUtils.getString(R.string.p1486));
        else ToastEx.showLong(String.format(TextUtils.getString(R.string.p1477),
                aiOcrResult.getErrors().size()));}
        return aiOcrResult;
    }



    // Converts the response. An empty conversion is logged with the whole response and the elapsed
    // time; otherwise the toast shows the number of recognised entries.
    private AI_OCR_Result doInBackground_onOcrSuccess(OcrRequestResult requestResult)
    {
        AI_OCR_Result result = convertAI_OCR_RequestResult2AI_OCR_Result(requestResult);
        if(result.size()==0)
        {
            LogEx_w("没有识别到结果", "requestResult=", JsonUtils.toJson(requestResult),"总耗时(毫秒)=",(SystemClock.elapsedRealtime()-startTime));
            if(isNeedUi){ToastEx.showLong(TextUtils.getString(R.string.info_ai_ocr_no_result));}
        }else if(isNeedUi){
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1478),result.size()));}

        return result;
    }


    // Lazily read from server config, with -1 meaning not loaded yet. Defaults are 1000 ms for the
    // interval and 60000 ms for the timeout. A configured value of -1 would be re-read on every
    // call.
    private int mDefaultPollInterval = -1;
    private int mDefaultPollTimeout = -1;
    public int getDefaultPollInterval(){ if(mDefaultPollInterval==-1) mDefaultPollInterval = CM01_LesseeCM.getIntOnlyFromMainServer("C457.XiaoMai", 1000); return mDefaultPollInterval;}

    public int getDefaultPollTimeout() { if(mDefaultPollTimeout==-1) mDefaultPollTimeout = CM01_LesseeCM.getIntOnlyFromMainServer("C458.XiaoMai", 60 * 1000); return mDefaultPollTimeout; }

    // groupId is never assigned in this code; every photo goes into the first group.
    public static class PictureGroup{
        public String groupId;
        public final List<GroupPicture> groupPictureList = new ArrayList<>();
    }
    public static class GroupPicture{
        /**
         * rowNo is fixed at 1. columnNo is the photo's index in the original array, so photos
         * skipped for a blank path leave gaps: if index 1 has no path, the columns sent are 0 and
         * 2.
         */
        public final Integer rowNo = 1;
        public Integer columnNo; //图片的列数
        public String id; //用原始路径的hashCode生成
        public String picName;
        public String base64Code;
        public String imageExtendInfoJson;

        /**
         * The id is the decimal string of the path's hashCode, and picName is only the file name
         * without directories.
         */
        public GroupPicture(String originalPath, String base64Code, int columnIndex) {
            this.id = String.valueOf(originalPath.hashCode());
            this.picName = new File(originalPath).getName();
            this.base64Code = base64Code;
            this.columnNo = columnIndex;
        }
    }

    // Request body for the submit call, serialised with JsonUtils. The timestamp is taken at
    // construction and the sign is the MD5 of appId, that timestamp and a fixed suffix, so both
    // belong to a single request.
    public static class SubmitRequestParams
    {
        public final List<PictureGroup> pictureGroupList = new ArrayList<>();//图片数据包
        public final int priority = 0;//优先级
        public final String appId = "YOUR_APP_ID";
        public final String timestamp = VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss");
        public final String sign = Utils.computeMd5(appId + timestamp + "YOUR_APP_SECRET");
        public final List<String> businessDataParamList;
        private static int sGlobalCount = 0;

        /**
         * Synchronized because tasks can run on parallel threads; each call returns a distinct
         * value even for requests built at the same instant.
         */
        private static synchronized int nextGlobalCount() { return sGlobalCount++; }
        public String extendInfoJson;//扩展字段,JSON字符串


        public SubmitRequestParams(String visitId, int aiOcrType) {
            // Fixed order: visit id, the literal "4", device brand, phone model, SDK level, then
            // elapsedRealtime plus the global counter as a per-request number.
            businessDataParamList = Arrays.asList(
                    visitId,
                    "4",
                    TextUtils.valueOfNoNull(Build.BRAND),
                    Utils.getPhoneModel(),
                    TextUtils.valueOfNoNull(Build.VERSION.SDK_INT),
                    TextUtils.valueOfNoNull(SystemClock.elapsedRealtime() + nextGlobalCount()));

        }

        //所有照片都放进第一个图片组
        public void addGroupPicture(GroupPicture groupPicture)
        {
            // The single group is created lazily when the first picture is added.
            if(pictureGroupList.isEmpty())
            {
                pictureGroupList.add(new PictureGroup());
            }
            pictureGroupList.get(0).groupPictureList.add(groupPicture);
        }
    }

    // Parsed submit response; the retData responseId is what later result queries send.
    public static class SubmitResult
    {
        public String JSON;
        public RetStatus retStatus;
        public XiaoMaiOcrRequestResultData retData;
    }

    // Body of each result query. Its timestamp and sign are fixed at construction, and
    // getOCRResultOnlineNow reuses one instance for every poll, so all polls in a run send the
    // same timestamp and sign.
    public static class XiaoMaiOcrRequestResultData
    {
        public final String appId = "YOUR_APP_ID";
        public String responseId;

        public final String timestamp = VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss");
        public final String sign = Utils.computeMd5(appId + timestamp + "YOUR_APP_SECRET");

        public XiaoMaiOcrRequestResultData(String responseId) {
            this.responseId = responseId;
        }
    }

    public static class RetStatus
    {
        public String retCode;//"0"是成功
        public String errMsg;//"成功"是成功
    }

    // A responseId cached in state for this image UUID skips the upload; only the query body is
    // rebuilt, with a new timestamp and sign.
    @Nullable
    private XiaoMaiOcrRequestResultData getUploadResult(String imageUUID, PhotoPanelEntity[] photoPanelEntityList) throws Exception
    {
        String responseId = mState.getResponseIdByImageUUID(imageUUID);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(responseId))
        {
            LogEx_i("拿到上次缓存的上传结果","imageUUID=",imageUUID,"responseId=",responseId);
            return new XiaoMaiOcrRequestResultData(responseId);
        }
        else
        {
            return getUploadResultOnline(imageUUID, photoPanelEntityList);
        }

    }

    // Returns null without network or on any rejection. Upload start and end times go into the
    // state around the post, and the raw response is stored before parsing. Success requires
    // retCode "0", errMsg "成功" and a non-blank responseId; that id is then cached so a later run
    // skips uploading.
    private XiaoMaiOcrRequestResultData getUploadResultOnline(String imageUUID, PhotoPanelEntity[] photoPanelEntityList) throws Exception
    {
        //检查网络可用性
        if (!NetUtils.checkNetworkIsAvailable(mContext))
        {
            if(isNeedUi){ToastEx.show(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));}
            return null;
        }
        //显示上传照片中的
        updateProgressDialogMessage("上传照片中……");
        XiaoMaiOcrRequestResultData requestResult;
        long startNetworkTime = SystemClock.elapsedRealtime();
        String resultString;
        mState.setUploadStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
        resultString = NetUtils.postWithString(XiaoMaiOcrApiConfig.getRequestUrl4Submit(),
                                               JsonUtils.toJson(getUploadResultOnline_getPostObj(photoPanelEntityList)),
                                               false,
                                               new String[][]{{"content-type", "application/json"}});
        mState.setUploadEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
        LogEx_i("网络请求监测", "上传照片耗时=", (SystemClock.elapsedRealtime() - startNetworkTime), "上传照片耗时+代码运行耗时=",(SystemClock.elapsedRealtime() - startTime));

        mState.setUploadResultJson(imageUUID,resultString);
        SubmitResult submitResult = JsonUtils.fromJson(resultString, SubmitResult.class);
        if(submitResult == null)
        {
            LogEx_w("AI公司服务器返回的JSON格式有误 submitResult == null", "resultString=", resultString);
            if(isNeedUi){ToastEx.showLong(TextUtils.getString(R.string.p1467));}
            return null;
        }
        if (submitResult.retStatus == null || !"0".equalsIgnoreCase(submitResult.retStatus.retCode) || !"成功".equalsIgnoreCase(submitResult.retStatus.errMsg) || submitResult.retData == null || TextUtils.isEmptyOrOnlyWhiteSpace(submitResult.retData.responseId))
        {
            LogEx_w("上传照片到AI公司后,AI公司返回了:处理失败的结果!", "resultString=", resultString, "序列化结果=", JsonUtils.toJson(submitResult));
            if (isNeedUi){
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1466),
                submitResult.retStatus == null ? null : submitResult.retStatus.retCode, submitResult.retStatus == null ? null : submitResult.retStatus.errMsg));}
             return null;
        }
        else
        {
            mState.setResponseIdByImageUUID(imageUUID,submitResult.retData.responseId);
            if (NetUtils.getDebugMode()) LogEx_i("网络请求监测", "序列化结果=", JsonUtils.toJson(submitResult));
            requestResult = new XiaoMaiOcrRequestResultData(submitResult.retData.responseId);
        }

        return requestResult;
    }

    // Photos with a blank original path are skipped. The others are read at the size and quality
    // limits set in VSfaConfig, base64-encoded and keyed by their array index.
    private SubmitRequestParams getUploadResultOnline_getPostObj(PhotoPanelEntity[] photoPanelEntityList)
    {
            SubmitRequestParams requestParams = new SubmitRequestParams(mVisitId, mAiOcrType);

        for (int i = 0; i < photoPanelEntityList.length; i++)
        {
            PhotoPanelEntity photoPanelEntity = photoPanelEntityList[i];
            String originalPath = photoPanelEntity.getOriginalPath();
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(originalPath))
            {
                byte[] bytes = ImageUtils.readAllBytes(originalPath, VSfaConfig.getImageMaxSize4AI(), VSfaConfig.getImageQuantity4AI());
                requestParams.addGroupPicture(new GroupPicture(originalPath, Base64Util.encode(bytes),i));
            }
        }
        return requestParams;
    }

    // Polls while each response is non-null and still waiting. The timeout is checked after a
    // waiting response and before sleeping, so with the defaults of 1000 ms and 60000 ms it makes
    // roughly one request per second until just past a minute, then returns null. The local
    // startTime measures only polling; this.startTime is the task's start.
    private OcrRequestResult getOCRResultOnlineNow(String imageUUID, XiaoMaiOcrRequestResultData uploadResult) throws Exception
    {
        OcrRequestResult requestResult;
        long startTime = SystemClock.elapsedRealtime();//等待OCR结果用的起始时间
        int INTERVAL = getDefaultPollInterval();
        long TIMEOUT = getDefaultPollTimeout();
        while ((requestResult = getOCRResultOnline(imageUUID,uploadResult)) != null && requestResult.isNeedWaiting())//循环等待OCR结果
        {
            if(SystemClock.elapsedRealtime()-startTime > TIMEOUT)
            {
                LogEx_w("已超时,没有拿到识别结果", "INTERVAL=",INTERVAL,"TIMEOUT=",TIMEOUT, "轮询耗时(毫秒)=", (SystemClock.elapsedRealtime()-startTime),"总耗时(毫秒)=",(SystemClock.elapsedRealtime()-this.startTime));
                if(isNeedUi){ToastEx.showLong(TextUtils.getString(R.string.p1215));}
                return null;
            }
            if(NetUtils.getDebugMode() )LogEx_i("获取的识别结果=继续等待","INTERVAL=",INTERVAL,"TIMEOUT=",TIMEOUT, "轮询耗时(毫秒)=", (SystemClock.elapsedRealtime()-startTime),"总耗时(毫秒)=",(SystemClock.elapsedRealtime()-this.startTime));
            Utils.sleepThreadQuietly(INTERVAL);
        }
        return requestResult;
    }

    // One poll, returning null on no network, on an overload reply or on a bad status, and
    // throwing on unparseable JSON.
    @Nullable
    private OcrRequestResult getOCRResultOnline(String imageUUID, XiaoMaiOcrRequestResultData uploadResult) throws Exception
    {
        if (!NetUtils.checkNetworkIsAvailable(mContext))
        {
            LogEx_w("准备获取识别结果时", "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            if(isNeedUi){ToastEx.show(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));}
            return null;
        }
        updateProgressDialogMessage("获取识别结果中……");
        // The request start time is set only on the first poll, so the state keeps the earliest
        // query time across polls and reruns.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mState.getRequestResultStartTime(imageUUID)))
            mState.setRequestResultStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());

        long startNetworkTime = SystemClock.elapsedRealtime();
        String resultString = NetUtils.postWithString(XiaoMaiOcrApiConfig.getRequestUrl4QueryResult(),
                                                      JsonUtils.toJson(uploadResult),
                                                      false,
                                                      new String[][]{{"content-type", "application/json"}});
        if (NetUtils.getDebugMode())
            LogEx_i("网络请求监测","递归轮询从后台获取识别结果","请求耗时(毫秒)=",(SystemClock.elapsedRealtime()-startNetworkTime),"总耗时(毫秒)=",(SystemClock.elapsedRealtime()-this.startTime),"获取的识别结果=",resultString);
        // Any response text containing -10001 ends this poll with null, which also stops the loop;
        // the log labels it as a busy server.
        if(resultString.contains("-10001"))
        {
            LogEx_w("服务器并发太多,已经处理不过来了", "总耗时(毫秒)=", (SystemClock.elapsedRealtime() - startTime), "resultString=", resultString);
            if (isNeedUi) {ToastEx.show(TextUtils.getString(R.string.p1365)); }
            return null;
        }

        OcrRequestResult requestResult = JsonUtils.fromJson(resultString, OcrRequestResult.class);
        if (requestResult == null)
        {
            LogEx_w("AI公司服务器返回的JSON格式有误,无法正常序列化", "总耗时(毫秒)=", (SystemClock.elapsedRealtime() - startTime),"resultString=",resultString);
            throw new Exception("AI公司服务器返回的JSON格式有误,无法正常序列化");
        }
        // Same success rule as the upload: retCode "0" and errMsg "成功". Anything else stops
        // polling with null.
        if (requestResult.retStatus == null || !"0".equalsIgnoreCase(requestResult.retStatus.retCode) || !"成功".equalsIgnoreCase(requestResult.retStatus.errMsg))//识别异常
        {
            LogEx_w("跟AI公司拿识别结果时返回了未知错误=", "总耗时(毫秒)=", (SystemClock.elapsedRealtime() - startTime), JsonUtils.toJson(requestResult));
            if(isNeedUi){ToastEx.showLong(String.format(TextUtils.getString(R.string.p1487), requestResult.retStatus == null ? null : requestResult.retStatus.retCode, requestResult.retStatus == null ? null : requestResult.retStatus.errMsg));}
            return null;
        }
        // Only a finished response is timestamped and cached. The cached JSON is what
        // doInBackground finds on the next run with the same image UUID.
        if(!requestResult.isNeedWaiting())
        {
            String requestResultEndTime = mState.getRequestResultEndTime(imageUUID);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(requestResultEndTime))//保存最早的时间
                mState.setRequestResultEndTime(imageUUID,VSfaInnerClock.getCurrentDateTime4DB());
            mState.setResultJson(imageUUID,resultString);

            if (requestResult.isHadError())
                LogEx_w("requestResult.HadError", "总耗时(毫秒)=", (SystemClock.elapsedRealtime() - startTime),"resultString=",resultString);
            else
                LogEx_i("获取的识别结果成功", "总耗时(毫秒)=",(SystemClock.elapsedRealtime()-this.startTime));
        }
        return requestResult;
    }

    // The message is shown only when UI is enabled; the exception is not logged here.
    @Override
    public void onHandledKnownNetworkException(Exception e, CharSequence errorMessage, CharSequence operationName) {
        if(isNeedUi)
        ToastEx.makeTextAndShowLong(errorMessage);
    }


    @Override
    protected void onPreExecute()
    {
        if(isNeedUi){
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(TextUtils.getString(R.string.j1035));
        mProgressDialog.setMessage(TextUtils.getString(R.string.f1006));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(null);
        mProgressDialog.show();}
        super.onPreExecute();
    }
    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onPostExecute(AI_OCR_Result aiOcrResult)
    {
        try
        {
            LogEx_i("onPostExecute", aiOcrResult==null?null:aiOcrResult.size());
            if (mListener != null)
                mListener.onAiOcrFinished(aiOcrResult==null?new AI_OCR_Result(mAiOcrType):aiOcrResult);
        } catch (Exception e)
        {
            LogEx_e("OCR结果回调出现未知异常", e);
            if(isNeedUi){
            ToastEx.makeTextAndShowLong(String.format("OCR结果回调出现未知异常:%s", e.getMessage()));}
        } finally
        {
            if(isNeedUi){
                try{mProgressDialog.dismiss();} catch (Exception e){e.printStackTrace();}}
        }
        super.onPostExecute(aiOcrResult);
    }


    @Override
    protected void onProgressUpdate(String[] progresses)
    {
        if (mProgressDialog == null) return;
        if (progresses.length == 1)
        {
            if(isNeedUi){
            mProgressDialog.setMessage(progresses[0]);}
        }
    }

    // Called from the background work; passes the text to publishProgress, and the message then
    // reaches onProgressUpdate.
    protected final void updateProgressDialogMessage(String message)
    {
        super.publishProgress(message);
    }
}
