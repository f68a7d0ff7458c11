/*
 * Uploads one photo to an OCR submit endpoint as a base64 JSON request and records the outcome in
 * a shared per-visit state, with every write keyed by the photo's image UUID. run checks the file
 * and the network first, then marks the UUID DOING with a start time, builds the request through
 * getSubmitPostObj, posts it and parses the reply. A valid reply stores the end time, raw response
 * and response id before the state turns SUCCESS. Each failure after that point sets ERROR, puts a
 * message in the photo's error info and copies it into the state as the pre-response exception.
 * The network call blocks whichever thread executes run.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.baidu.Base64Util;

public class LanzOcrWithPreUploadUploadRunnable implements Runnable{
    private static final String TAG = LanzOcrWithPreUploadUploadRunnable.class.getSimpleName();
    private final PhotoPanelEntity mPhotoEntity;
    private final AI_OCR_StateManager.VisitState mState;
    /**
     * Taken at construction, so the durations logged in run also count any time the runnable
     * waited before it started.
     */
    private final long mStartTime;
    private final int mType;
    private final String mVisitId;

    public LanzOcrWithPreUploadUploadRunnable(@NonNull PhotoPanelEntity photoEntity, AI_OCR_StateManager.VisitState state, int type, String visitId) {
        this.mStartTime = SystemClock.elapsedRealtime();
        this.mPhotoEntity = photoEntity;
        this.mState = state;
        this.mType = type;
        this.mVisitId = visitId;
    }

    /**
     * Returns null if the original file is gone, which can happen after run's own check. Otherwise
     * the bytes are read using the AI size and quality limits from VSfaConfig. The request carries
     * exactly one image, whose id is the image UUID.
     */
    @Nullable
    private LanzOcrRequestParams getSubmitPostObj(String id) throws IOException {
        if(!FileUtils.exists(this.mPhotoEntity.getOriginalPath())){
            return null;
        }
        LanzOcrRequestImageData imageData = new LanzOcrRequestImageData();
        imageData.id = id;
        imageData.base64code = Base64Util.encode(ImageUtils.readAllBytes(this.mPhotoEntity.getOriginalPath(), VSfaConfig.getImageMaxSize4AI(), VSfaConfig.getImageQuantity4AI()));
        LanzOcrRequestParams lanzOcrRequestParams = new LanzOcrRequestParams(mVisitId, mType);
        lanzOcrRequestParams.image_urls.add(imageData);
        return lanzOcrRequestParams;
    }

    @Override
    public void run() {
        // These two early exits happen before any state write, so the UUID's pre-upload state is
        // left unchanged and only the toast and the photo's error info report the problem.
        if(!FileUtils.exists(this.mPhotoEntity.getOriginalPath())) {
            LogEx.w(TAG, "检测到图片已经不存在,可能是没有保存成功或者被意外删除了", this.mPhotoEntity.getOriginalFileNameWithoutExtension());
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1150));
            this.mPhotoEntity.setErrorInfo("图片不存在请删除后重试");
            return;
        }

        if(!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance())) {
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            this.mPhotoEntity.setErrorInfo(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            return;
        }

        LanzOcrRequestParams submitPostObj = null;
        final String imageUUID = AI_OCR_StateManager.getImageUUID(this.mPhotoEntity);
        final String threadName = Thread.currentThread().getName();
        try {
            // Error info is cleared here so a message from an earlier failed attempt does not
            // outlive a successful retry.
            mState.setPreUploadStateByImageUUID(imageUUID, "DOING");
            mState.setPreUploadStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
            this.mPhotoEntity.setErrorInfo(null);
            submitPostObj = getSubmitPostObj(imageUUID);
            // A null request only comes from the file missing at this point. It is recorded as
            // ERROR like any other failure.
            if (submitPostObj == null) {
                mState.setPreUploadStateByImageUUID(imageUUID, "ERROR");
                LogEx.w(TAG, "UploadRunnable上传图片", "本地图片不存在", "耗时(毫秒)=", SystemClock.elapsedRealtime() - this.mStartTime, "mPhotoEntity=", this.mPhotoEntity.getOriginalFileNameWithoutExtension());
                this.mPhotoEntity.setErrorInfo("本地图片不存在");
                mState.setPreResponseExceptionByImageUUID(imageUUID, String.valueOf(this.mPhotoEntity.getErrorInfo()));
                return;
            }
            // The API version is stored before the post, so it is kept even when the request
            // throws.
            mState.setApiVersion(LanzOcrApiConfig.getRequestUrl4SubmitApiVersion());
            String resultString = NetUtils.postWithString(LanzOcrApiConfig.getRequestUrl4Submit(), JsonUtils.toJson(submitPostObj), false, new String[][]{{"content-type", "application/json"}});
            LanzOcrSubmitResult submitResult = JsonUtils.fromJson(resultString, LanzOcrSubmitResult.class);
            // A null result means the reply did not deserialize. A reply containing the text
            // -10001 gets its own message, and any other unparseable reply is reported as
            // malformed JSON. Both cases keep the raw reply in the exception text.
            if (submitResult == null) {
                mState.setPreUploadStateByImageUUID(imageUUID, "ERROR");
                if (resultString.contains("-10001")) {
                    LogEx.w(TAG, "上传并发太多,服务器已经处理不过来了", "resultString=", resultString);
                    this.mPhotoEntity.setErrorInfo("上传拥挤稍后再试");
                    mState.setPreResponseExceptionByImageUUID(imageUUID, this.mPhotoEntity.getErrorInfo() + "\n" + resultString);
                } else {
                    LogEx.w(TAG, "UploadRunnable上传图片", "AI公司服务器返回的JSON格式有误 submitResult == null", "耗时(毫秒)=", SystemClock.elapsedRealtime() - this.mStartTime, "mPhotoEntity=", this.mPhotoEntity.getOriginalFileNameWithoutExtension(), "resultString=", resultString);
                    this.mPhotoEntity.setErrorInfo("返回的JSON格式有误");
                    mState.setPreResponseExceptionByImageUUID(imageUUID, this.mPhotoEntity.getErrorInfo() + "\n" + resultString);
                }
                return;
            }
            // All four checks must pass: status "0", message "success" (case is ignored), a data
            // object and a non-blank responseId. For example, status "0" with message "OK" still
            // goes to the error branch.
            if ("0".equalsIgnoreCase(submitResult.statusCode) && "success".equalsIgnoreCase(submitResult.errorMsg) && submitResult.data != null && !TextUtils.isEmptyOrOnlyWhiteSpace(submitResult.data.responseId)) {
                if (NetUtils.getDebugMode()) {
                    LogEx.d(TAG, "UploadRunnable上传图片", "成功上传", "耗时(毫秒)=", SystemClock.elapsedRealtime() - this.mStartTime, "responseId=", submitResult.data.responseId, "mPhotoEntity=", this.mPhotoEntity.getOriginalFileNameWithoutExtension());
                }
                mState.setPreUploadEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
                mState.setPreUploadResponseResultByImageUUID(imageUUID, resultString);
                mState.setResponseIdByImageUUID(imageUUID, submitResult.data.responseId);
                // SUCCESS is written last, so once the state shows it, the response id and raw
                // result are already stored for the image.
                mState.setPreUploadStateByImageUUID(imageUUID, "SUCCESS");
            } else {
                LogEx.w(TAG, "UploadRunnable上传图片", "上传照片到AI公司后,AI公司返回了:处理失败的结果!", "耗时(毫秒)=", SystemClock.elapsedRealtime() - this.mStartTime, "mPhotoEntity=", this.mPhotoEntity.getOriginalFileNameWithoutExtension(), "resultString=", resultString, "序列化结果=", JsonUtils.toJson(submitResult));
                mState.setPreUploadStateByImageUUID(imageUUID, "ERROR");
                // The server's status code and message fill the two placeholders of the p1466
                // format string.
                this.mPhotoEntity.setErrorInfo(String.format(TextUtils.getString(R.string.p1466), submitResult.statusCode, submitResult.errorMsg));
                mState.setPreResponseExceptionByImageUUID(imageUUID, this.mPhotoEntity.getErrorInfo() + "\n" + resultString);
            }
        }catch (Exception e) {
            // This also catches the IOException from reading the image. When
            // handleAllKnownException recognizes the exception, its callback supplies the error
            // text. When it returns false, the raw exception message is used instead.
            mState.setPreUploadStateByImageUUID(imageUUID, "ERROR");
            if(!NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder(){
                @Override
                public void onHandledKnownNetworkException(Exception ex, CharSequence errorInfo, CharSequence exceptionSimpleName) {
                    mPhotoEntity.setErrorInfo(TextUtils.valueOfNoNull(errorInfo));
                }
            },e)) {
                LogEx.w(TAG, "UploadRunnable上传图片", "出现未知异常", "耗时(毫秒)=", SystemClock.elapsedRealtime() - this.mStartTime, "submitPostObj.bid=", submitPostObj==null?"no":submitPostObj.bid, "mPhotoEntity=", this.mPhotoEntity.getOriginalFileNameWithoutExtension());
                this.mPhotoEntity.setErrorInfo(TextUtils.valueOfNoNull(e.getMessage()));
            }
            // The exception is stored in both cases. String.valueOf turns a null error info into
            // the text "null".
            mState.setPreResponseExceptionByImageUUID(imageUUID, String.valueOf(this.mPhotoEntity.getErrorInfo()));
        }
    }

}
