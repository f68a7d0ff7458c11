/*
 * Recognises a business licence number from one photo. The background step uploads the first photo
 * to the configured image server and sends the resulting URL to the server action
 * Huawei.OCR.BusinessLicense. It then parses the nested JSON reply and checks the confidence of
 * the registration number against a configured threshold. The outcome appears in a dialog, and the
 * completion callback gets the number only when the user presses a fill button.
 */
package net.fentalio.vsfa.v121v.ai.huawei;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.network.BaseOSSFileTransferor;

import java.util.List;

import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncImageUploader;

/**
 * Runs as a CPU-pool async task with a waiting dialog titled from R.string.label_ocr_yyzz. The
 * dialog text is switched between the upload step and the recognition step.
 */
public class HuaweiOcrBusinessLicenseApi extends ParallelAsyncTask4CpuWithDialog
{//华为OCR - 营业执照
    private static final String TAG = "HuaweiOcrBusinessLicenseApi";
    private final List<PhotoPanelEntity> mPhotoList;
    /**
     * Receives the recognised registration number; it is called from a dialog button click, not
     * when the task finishes.
     */
    private final Runnable1<String> mOnCompletedListener;

    public HuaweiOcrBusinessLicenseApi(Context context, List<PhotoPanelEntity> photoList, @NonNull Runnable1<String> onCompletedListener)
    {
        super(context, TextUtils.getString(R.string.label_ocr_yyzz));
        mPhotoList = photoList;
        mOnCompletedListener = onCompletedListener;
    }

    @Override
    protected Boolean doInBackground_ProcessIt() throws Exception
    {
        // A null or empty list ends the task with a toast and false before any network work.
        if(mPhotoList != null && !mPhotoList.isEmpty()) {
            BaseOSSFileTransferor fileTransferor = SyncImageUploader.getFileTransferor(mContext, CM01_LesseeCM.getImageUploadChannel());
            if (fileTransferor == null) {
                LogEx.w(TAG, "图片服务器配置有误!", "ImageUploadChannel=", CM01_LesseeCM.getImageUploadChannel());
                ToastEx.makeTextAndShowShort("图片服务器配置有误!");
                return false;
            }

            // Only the first photo is recognised. Its saved path is both the upload key and the
            // suffix of the URL passed to OCR, so prefix plus path must address the uploaded file.
            String originalPath4save = mPhotoList.get(0).getOriginalPath4save();
            String imageUrl = fileTransferor.getUploadImageUrlPrefix() + originalPath4save;
            LogEx.w(TAG, "originalPath4save=", originalPath4save);
            updateWaitingDialogMessage("上传图片中");
            // The upload runs inline and finishes before the recognition request is built, so the
            // file is sent before its URL is handed over.
            fileTransferor.Upload(originalPath4save, null);
            updateWaitingDialogMessage("在线识别中");
            ApiResponse entity = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                    .setActionName("Huawei.OCR.BusinessLicense")
                    .addRequestParams("ImageUrl", imageUrl)
                    .request(ApiResponse.class);
            // A null response, null Data, or JSON that does not parse into a result all fall to
            // the failure branch below.
            if (entity != null && entity.Data != null && entity.Data.getResult() != null) {
                HuaweiApiResult result = entity.Data.getResult();
                // A missing or whitespace-only registration_number counts as not recognised, even
                // though the call succeeded.
                if(!(result.result != null && !TextUtils.isEmptyOrOnlyWhiteSpace(result.result.registration_number))) {
                    LogEx.w(TAG, "在线识别成功，但是没有识别到有效的营业执照 ＂注册号/社会保障号＂=", entity.OriginalResponseString);
                    showOkMessageBox("在线识别成功","但是没有识别到有效的营业执照 ＂注册号/社会保障号＂");
                    return false;
                }else{
                        String ocrNumber = result.result.registration_number;
                        double ocrConfidence = result.result.confidence.registration_number;
                        // Minimum confidence comes from configuration, with 0 as the fallback. For
                        // example, 0.85 against a threshold of 0.9 takes the low-confidence
                        // branch, while 0.9 or more takes the normal one, since the test is
                        // strictly less-than.
                        double cm01_confidence = CM01_LesseeCM.getDoubleOnlyFromMainServer("Huawei.OCR.BusinessLicense.OcrConfidence", 0d);
                        if(ocrConfidence < cm01_confidence){
                            LogEx.w(TAG, "在线识别成功，但是识别准确率不满足要求", "识别值=", ocrNumber, "准确率=", ocrConfidence, "CM01要求的准确率=", cm01_confidence, "原始结果=", entity.OriginalResponseString);
                            // The dialog is handed to publishProgress as a runnable rather than
                            // shown from the background method. Pressing continue still fills the
                            // low-confidence value, but the task result stays false.
                            publishProgress(() -> MessageUtils.showQuestionMessageBox(mContext
                                    , "在线识别成功"
                                    , "但是准确率过低,可删除后重新拍摄\n识别值=" + ocrNumber + "\n准确率=" + NumberUtils.getPrice(ocrConfidence * 100)
                                    , "返回", null, "继续填充", new OnNoRepeatDialogClickListener() {
                                        @Override
                                        protected void onClickEx(DialogInterface dialog, int which) {
                                            if (mOnCompletedListener != null) mOnCompletedListener.run(ocrNumber);
                                        }
                                    }));
                            return false;
                        }else{
                            LogEx.d(TAG, "在线识别成功", "识别值=", ocrNumber, "准确率=", ocrConfidence, "原始结果=", entity.OriginalResponseString);
                            publishProgress(() -> MessageUtils.showQuestionMessageBox(mContext
                                    , "在线识别成功"
                                    , "识别值=" + ocrNumber + "\n准确率=" + NumberUtils.getPrice(ocrConfidence * 100)
                                    , "返回", null, "立即填充", new OnNoRepeatDialogClickListener() {
                                        @Override
                                        protected void onClickEx(DialogInterface dialog, int which) {
                                            if (mOnCompletedListener != null) mOnCompletedListener.run(ocrNumber);
                                        }
                                    }));
                            // True only on this path, where the confidence meets the threshold.
                            return true;
                        }
                    }
            } else {
                LogEx.w(TAG, "在线识别失败=", entity != null ? entity.OriginalResponseString : null);
                showOkMessageBox("在线识别失败", "没有获取到识别结果");
                return false;
            }
        }else{
            LogEx.w(TAG,"没有照片可识别!","mPhotoList=",mPhotoList);
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1402));
            return false;
        }
    }

    /**
     * Binds the generic response's Data to ApiResponseData, which carries the OCR reply as a JSON
     * string.
     */
    private static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {}
    private static class ApiResponseData
    {
        /**
         * Parsed form of JSON, cached by getResult on first access. It is transient, so standard
         * serialisation skips it.
         */
        private transient HuaweiApiResult result;
        public String JSON;

        public HuaweiApiResult getResult() {
            // Parses lazily; if parsing yields null, the parse is repeated on every call.
            if(result == null){
                result = JsonUtils.fromJson(JSON, HuaweiApiResult.class);
            }
            return result;
        }
    }

    /**
     * 华为OCR营业执照识别的返回结果(JSON字段里的内容)
     */
    private static class HuaweiApiResult{
        public String error_code;
        public String error_msg;
        public OcrResult result;
    }
    private static class OcrResult{
        public OcrResultConfidence confidence;
        public String registration_number;
    }
    private static class OcrResultConfidence{
        /**
         * Compared directly with the configured threshold, and scaled by 100 for display.
         */
        public double registration_number;
    }
}
