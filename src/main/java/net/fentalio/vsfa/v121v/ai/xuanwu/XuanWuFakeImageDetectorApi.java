/*
 * Checks whether a newly taken photo is a fake by uploading it and posting its image URL to a
 * detection endpoint set in CM01_LesseeCM. Both static entry points first obtain an access token
 * through XuanWuAccessTokenApi, then create an instance that holds the photo path, that path
 * relative to the image folder, the callback and the token. requestOnlineInBg uploads and checks
 * on a plain thread. requestOnlineWithUI uploads through SyncImageUploader and then checks inside
 * a dialog task. The caller gets onOK(null) for a normal photo, and onError for a fake photo, a
 * failed or cancelled upload, or an unexpected response.
 */
package net.fentalio.vsfa.v121v.ai.xuanwu;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.BaseOSSFileTransferor;

import java.util.Collections;
import java.util.List;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.RunnableOkOrError;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncImageUploader;

import org.json.JSONArray;
import org.json.JSONObject;

/** 上传照片后调用玄武接口检测是否是造假图片*/
public class XuanWuFakeImageDetectorApi {
    private static final String TAG = "XuanWuFakeImageDetectorApi";

    private final String mNewPhotoAbsolutePath;
    private final String mNewPhotoOriginalPath4save;
    private final RunnableOkOrError<Void, Exception> mOnNext;
    private final String mToken;
    /**
     * Captured at construction, after the token is obtained, so the total time logged after
     * detection covers both upload and detection.
     */
    private final long mStartTime = SystemClock.elapsedRealtime();

    /** 检查当前公司是否启用了玄武造假图片检测*/
    public static boolean isEnable(){
        // When the company setting is absent, the default is true only if either BuildConfig flag
        // is set.
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableXuanWuFakeImageDetectorApi",
                BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    //region 【FakeImageDetector】interface
    /** 不显示界面,在后台上传图片并检测是否是造假图片*/
    public static void requestOnlineInBg(String newPhotoAbsolutePath, RunnableOkOrError<Void, Exception> onNext){
        // No context, no key and no dialog, so the token request shows no message box and uses the
        // shared placeholder cache slot.
        XuanWuAccessTokenApi.getAccessTokenByApiKeyOnline(null, null, false, new RunnableOkOrError<String, Exception>() {
            @Override
            public void onError(@NonNull Exception e) {
                onNext.onError(e);
            }
            @Override
            public void onOK(@Nullable String newAccessToken) {
                // A cached token may arrive synchronously, so the upload thread can start before
                // this method returns.
                new XuanWuFakeImageDetectorApi(newPhotoAbsolutePath, onNext, newAccessToken).requestOnlineInBg();
            }
        });
    }

    /** 带界面提示地上传图片并检测是否是造假图片*/
    public static void requestOnlineWithUI(Context context, String newPhotoAbsolutePath, RunnableOkOrError<Void, Exception> onNext){
        // Passes the context with showDialog true, so the token fetch shows a dialog and token
        // errors appear in a message box.
        XuanWuAccessTokenApi.getAccessTokenByApiKeyOnline(context, null, true, new RunnableOkOrError<String, Exception>() {
            @Override
            public void onError(@NonNull Exception e) {
                onNext.onError(e);
            }
            @Override
            public void onOK(@Nullable String newAccessToken) {
                new XuanWuFakeImageDetectorApi(newPhotoAbsolutePath, onNext, newAccessToken).requestOnlineWithUI(context);
            }
        });
    }
    //endregion
    //region ==============请求API自身有关的方法===========================
    private XuanWuFakeImageDetectorApi(String newPhotoAbsolutePath, RunnableOkOrError<Void, Exception> onNext, String token) {
        mNewPhotoAbsolutePath = newPhotoAbsolutePath;
        // Strips the local image folder from the path; for example, folder /img and path
        // /img/2/p.jpg give /2/p.jpg. This relative path is both the upload key and the tail of
        // the image URL.
        mNewPhotoOriginalPath4save = newPhotoAbsolutePath.replace(VSfaConfig.getImageSDFolderPath(), "");
        mOnNext = onNext;
        mToken = token;
    }
    /** 【请在后台线程调用】检测已上传的图片是否是造假图片*/
    @WorkerThread
    private boolean requestApiSync_IsFakeImage(String imageUrl) throws Exception{
        // Builds the body {"imagelist":[{"index":"0","imageurl":url}]}, a batch of one image whose
        // index is sent as the string "0".
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("index", String.valueOf(0));
        jsonObject.put("imageurl", imageUrl);
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObject);
        jsonObject = new JSONObject();
        jsonObject.put("imagelist", jsonArray);
        String postString = jsonObject.toString();
        // The endpoint comes from company config read at request time, and the access token is
        // sent in a Token header.
        String requestUrl = CM01_LesseeCM.getValueOnlyFromMainServer("XuanWuFakeImageDetectorUrl");
        LogEx.d(TAG, "请求接口地址=", requestUrl);
        LogEx.d(TAG, "请求接口数据=", postString);
        String responseString = NetUtils.postWithString(requestUrl, postString, false, new String[]{"Content-Type", "application/json"}, new String[]{"Token", mToken});
        LogEx.i(TAG, "获取到识别结果", "总的耗时=", SystemClock.elapsedRealtime() - mStartTime, responseString);
        // The verdict is nested: resp_data.outparams.content holds a JSON string, which is parsed
        // again into XuanWuOcrAiResult and read through its Data field. A missing level throws to
        // the caller.
        JSONObject parentJSONObject = new JSONObject(responseString);
        parentJSONObject = parentJSONObject.getJSONObject("resp_data");
        parentJSONObject = parentJSONObject.getJSONObject("outparams");
        XuanWuOcrAiResult ocrAiResult = JsonUtils.fromJson(parentJSONObject.getString("content"), XuanWuOcrAiResult.class);
        // Only the first FakeImage is used, matching the single image sent; an empty list falls
        // through to the exception.
        for(XuanWuOcrAiResult.FakeImage fakeImage: ocrAiResult.Data.getFakeResultList()){
            return fakeImage.result;
        }
        LogEx.w(TAG, "接口返回了意料外的数据");
        throw new Exception(TextUtils.getString(R.string.info_api_response_error));
    }
    /** 在新线程中上传图片并检测*/
    private void requestOnlineInBg() {
        // A plain thread, so mOnNext runs on this worker thread, not the main thread, in each of
        // the branches below.
        new Thread(){
            @Override
            public void run() {
                try {
                    String imageUrl = requestOnlineInBg_uploadFile();
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(imageUrl)){
                        mOnNext.onError(new Exception(TextUtils.getString(R.string.info_image_upload_failed)));
                    } else if(requestApiSync_IsFakeImage(imageUrl)){
                        mOnNext.onError(new Exception(TextUtils.getString(R.string.info_fake_photo)));
                    } else {
                        mOnNext.onOK(null);
                    }
                } catch (Exception e) {
                    LogEx.w(TAG, "requestOnlineInBg.图片上传失败", e);
                    mOnNext.onError(e);
                }
            }
        }.start();
    }
    @WorkerThread
    private String requestOnlineInBg_uploadFile() throws Exception {
        // Uses the company's upload channel; the URL is built from the channel prefix plus the
        // relative path, not taken from the upload result.
        BaseOSSFileTransferor fileTransferor
                = SyncImageUploader.getFileTransferor(ActivityTracker.requireContext(), CM01_LesseeCM.getImageUploadChannel());
        fileTransferor.Upload(mNewPhotoOriginalPath4save, null);
        return fileTransferor.getUploadImageUrlPrefix() + mNewPhotoOriginalPath4save;
    }

    private void requestOnlineWithUI(Context context){
        // A one-element list, which is why getRelativeImagePath can ignore its argument and return
        // the stored relative path.
        final List<String> imagePathList = Collections.singletonList(mNewPhotoAbsolutePath);
        SyncImageUploader.startUpload(context, TAG, imagePathList, new SyncImageUploader.OnUploadActions<String>(context) {
            @WorkerThread
            @Override
            public String getRelativeImagePath(String path) {
                return mNewPhotoOriginalPath4save;
            }

            @WorkerThread
            @Override
            public String getModuleCode() {
                return "WorkRecord_Image";
            }

            @WorkerThread
            @Override
            protected boolean isNeed2Upload(String path) throws SyncTaskException {
                // Always uploads, with no check whether the file is already on the server.
                return true;
            }

            @WorkerThread
            @Override
            protected String getUploadImageChannel() {
                return CM01_LesseeCM.getImageUploadChannel();
            }

            @UiThread
            @Override
            protected void onUploadSuccess() {
                // Detection starts only after the upload reports success.
                requestOnlineWithUI_onUploadFileSuccess(context);
            }

            @UiThread
            @Override
            protected void onUploadCancel() {
                LogEx.d(TAG, "requestOnlineWithUI", "onUploadCancel", mNewPhotoOriginalPath4save);
                // A cancelled upload is reported as an error, so it cannot be mistaken for a
                // passed check.
                mOnNext.onError(new Exception(TextUtils.getString(R.string.info_cancel_upload_image)));
            }
        });
    }

    private void requestOnlineWithUI_onUploadFileSuccess(Context context) {
        // The detector call is blocking network work, so it runs in the task's background method,
        // and each callback is handed to publishProgress instead of being called from the worker.
        new ParallelAsyncTask4CpuWithDialog(context, TextUtils.getString(R.string.h1315)){
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception {
                // The upload does not return the URL, so it is rebuilt the same way as in
                // requestOnlineInBg_uploadFile.
                String imageUrl = SyncImageUploader.getFileTransferor(ActivityTracker.requireContext(), CM01_LesseeCM.getImageUploadChannel())
                        .getUploadImageUrlPrefix() + mNewPhotoOriginalPath4save;
                if(TextUtils.isEmptyOrOnlyWhiteSpace(imageUrl)){
                    publishProgress(() -> mOnNext.onError(new Exception(TextUtils.getString(R.string.info_image_upload_failed))));
                    return false;
                }
                boolean isFake;
                try {
                    isFake = requestApiSync_IsFakeImage(imageUrl);
                } catch (Exception ex) {
                    LogEx.w(TAG, "requestOnlineWithUI_onUploadFileSuccess", ex);
                    publishProgress(() -> mOnNext.onError(ex));
                    return false;
                }
                if(isFake){
                    publishProgress(() -> mOnNext.onError(new Exception(TextUtils.getString(R.string.info_fake_photo))));
                } else {
                    publishProgress(() -> mOnNext.onOK(null));
                }
                // False means a failure was already reported; true means a verdict, fake or not,
                // was delivered.
                return true;
            }
        }.execute();
    }
    //endregion
}
