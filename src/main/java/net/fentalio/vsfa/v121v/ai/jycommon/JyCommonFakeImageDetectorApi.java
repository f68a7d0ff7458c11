/*
 * Checks whether a newly taken photo is a recapture of another image. It obtains a token, uploads
 * the photo to the image storage channel, posts the photo's public URL to a detector endpoint and
 * reports the verdict through a RunnableOkOrError. requestOnlineInBg does the upload and detection
 * on a plain thread with no UI. requestOnlineWithUI uploads through SyncImageUploader and then
 * runs detection in a dialog-backed task. Both static entry points fetch the token first and build
 * an instance only inside the token callback. onNext receives onOK(null) for a genuine photo and
 * onError for a recapture, an upload failure, a cancellation or a bad response.
 */
package net.fentalio.vsfa.v121v.ai.jycommon;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.BaseOSSFileTransferor;

import java.util.Collections;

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

@Keep
public class JyCommonFakeImageDetectorApi {
    public static final String TAG = "JyCommonFakeImageDetectorApi";
    public final String mNewPhotoAbsolutePath;
    /**
     * Path relative to the image folder, used both as the upload key and as the suffix of the
     * public URL.
     */
    public final String mNewPhotoOriginalPath4save;
    public final RunnableOkOrError<Void, Exception> mOnNext;
    /**
     * Taken at construction, so the logged total covers upload and detection but not the token
     * fetch.
     */
    public final long mStartTime;
    public final String mToken;

    public JyCommonFakeImageDetectorApi(String newPhotoAbsolutePath, RunnableOkOrError<Void, Exception> onNext, String token) {
        mStartTime = SystemClock.elapsedRealtime();
        mNewPhotoAbsolutePath = newPhotoAbsolutePath;
        // Strips the image folder prefix, e.g. folder "/sdcard/img" and path "/sdcard/img/a/b.jpg"
        // give "/a/b.jpg". A path that does not contain the folder is kept unchanged.
        mNewPhotoOriginalPath4save = newPhotoAbsolutePath.replace(VSfaConfig.getImageSDFolderPath(), "");
        mOnNext = onNext;
        mToken = token;
    }

    /**
     * Controlled by a main-server lessee flag that defaults to on only for the two development
     * build variants.
     */
    public static boolean isEnable(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableJyCommonFakeImageDetectorApi", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    public static void requestOnlineInBg(String newPhotoAbsolutePath, RunnableOkOrError<Void, Exception> onNext) {
        // Passes no context, supplier 0, a null key and no dialog. A token failure therefore shows
        // no message box and goes straight to onNext.
        JyCommonAccessTokenApi.getAccessTokenByApiKeyOnline(null, 0, null, false,
                new RunnableOkOrError<String, Exception>() {
                    @Override
                    public void onError(Exception error) {
                        onNext.onError(error);
                    }

                    @Override
                    public void onOK(String accessToken) {
                        JyCommonFakeImageDetectorApi api = new JyCommonFakeImageDetectorApi(newPhotoAbsolutePath, onNext, accessToken);
                        api.requestOnlineInBg();
                    }
                }
        );
    }

    public static void requestOnlineWithUI(Context context, String newPhotoAbsolutePath, RunnableOkOrError<Void, Exception> onNext) {
        JyCommonAccessTokenApi.getAccessTokenByApiKeyOnline(context, 0, null, true,
                new RunnableOkOrError<String, Exception>() {
                    @Override
                    public void onError(Exception error) {
                        onNext.onError(error);
                    }

                    @Override
                    public void onOK(String accessToken) {
                        JyCommonFakeImageDetectorApi api = new JyCommonFakeImageDetectorApi(newPhotoAbsolutePath, onNext, accessToken);
                        api.requestOnlineWithUI(context);
                    }
                }
        );
    }

    /**
     * Runs on a new raw thread, so onNext is invoked off the main thread. Callers that touch views
     * must switch threads themselves.
     */
    public final void requestOnlineInBg() {
        new Thread() {
            @Override
            public void run() {
                String url = null;
                try {
                    url = requestOnlineInBg_uploadFile();
                    // A blank URL means there is no usable upload location, so detection is not
                    // attempted.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(url)) {
                        mOnNext.onError(new Exception(TextUtils.getString(R.string.info_image_upload_failed)));
                        return;
                    }
                    if (requestApiSync_IsFakeImage(url)) {
                        mOnNext.onError(new Exception(TextUtils.getString(R.string.info_fake_photo)));
                    } else {
                        mOnNext.onOK(null);
                    }
                } catch (Exception ex) {
                    // Exceptions from both the upload and the detector land here and reach onNext
                    // unchanged.
                    LogEx.w(TAG, "requestOnlineInBg.图片上传失败", ex);
                    mOnNext.onError(ex);
                }
            }
        }.start();
    }

    @WorkerThread
    public final String requestOnlineInBg_uploadFile() throws Exception {
        Context context = ActivityTracker.requireContext();
        BaseOSSFileTransferor fileTransferor = SyncImageUploader.getFileTransferor(context, CM01_LesseeCM.getImageUploadChannel());
        //noinspection ConstantConditions;
        fileTransferor.Upload(mNewPhotoOriginalPath4save,null);
        return fileTransferor.getUploadImageUrlPrefix() + mNewPhotoOriginalPath4save;
    }

    @WorkerThread
    public final boolean requestApiSync_IsFakeImage(String remoteImagePath) throws Exception {
        // Builds a one-image body: {"ImageList":[{"Index":"0","ImageUrl":url}]}, with the index
        // sent as a string.
        JSONObject requestJson = new JSONObject();
        int index = 0;
        requestJson.put("Index", String.valueOf(index));
        requestJson.put("ImageUrl", remoteImagePath);

        JSONArray body = new JSONArray();
        body.put(requestJson);

        JSONObject requestParams = new JSONObject();
        requestParams.put("ImageList", body);

        String requestJsonBody = requestParams.toString();
        // The endpoint comes from main-server lessee config, and the token travels in a Token
        // header.
        String url = CM01_LesseeCM.getValueOnlyFromMainServer("JyCommonFakeImageDetectorUrl");
        LogEx.d(TAG, "请求接口地址=", url);
        LogEx.d(TAG, "请求接口数据=", requestJsonBody);
        String responseJson_Origin = NetUtils.postWithString(url, requestJsonBody,
                false
                , new String[]{"Content-Type", "application/json"}
                , new String[]{"Token", mToken}
        );
        LogEx.i(TAG, "获取到识别结果", "总的耗时=", SystemClock.elapsedRealtime() - mStartTime, responseJson_Origin);
        //noinspection ConstantConditions
        JyCommonOcrAiResult jyCommonAiObj = JsonUtils.fromJson(responseJson_Origin, JyCommonOcrAiResult.class);
        // Only the first fake-result entry is read, and its Result is the answer. An empty list or
        // an unparsable response throws with the API-error text instead.
        if (jyCommonAiObj != null && jyCommonAiObj.Data != null) {
            for (JyCommonOcrAiResult.FakeImage item : jyCommonAiObj.Data.getFakeResultList()) {
                return item.Result;
            }
            LogEx.w(TAG, "接口返回了意料外的数据");
            throw new Exception(TextUtils.getString(R.string.info_api_response_error));
        }
        LogEx.w(TAG, "接口返回的格式有误", "json=", responseJson_Origin);
        throw new Exception(TextUtils.getString(R.string.info_api_response_error));
    }

    /**
     * UI path: SyncImageUploader handles the upload. Detection runs only after onUploadSuccess,
     * and a cancel is turned into an error for onNext.
     */
    public final void requestOnlineWithUI(Context context) {
        SyncImageUploader.startUpload(context, TAG, Collections.singletonList(mNewPhotoAbsolutePath),
                new SyncImageUploader.OnUploadActions<String>(context) {
                    @Override
                    public boolean isNeed2Upload(String originalPath) throws SyncTaskException {
                        // Always uploads, because the photo is new.
                        return true;
                    }

                    @Override
                    public String getRelativeImagePath(String originalPath) {
                        return mNewPhotoOriginalPath4save;
                    }

                    @Override
                    public String getUploadImageChannel() {
                        return CM01_LesseeCM.getImageUploadChannel();
                    }

                    @NonNull
                    @Override
                    public String getModuleCode() {
                        return "WorkRecord_Image";
                    }

                    @Override
                    public void onUploadCancel() {
                        LogEx.d(TAG, "requestOnlineWithUI", "onUploadCancel", mNewPhotoOriginalPath4save);
                        mOnNext.onError(new Exception(TextUtils.getString(R.string.info_cancel_upload_image)));
                    }

                    @Override
                    public void onUploadSuccess() {
                        requestOnlineWithUI_onUploadFileSuccess(context);
                    }
                });
    }

    /**
     * Recomputes the public URL the same way as the background path, then calls the detector
     * inside a dialog task. Every outcome reaches onNext through publishProgress rather than
     * directly from the worker.
     */
    public final void requestOnlineWithUI_onUploadFileSuccess(Context context) {
        new ParallelAsyncTask4CpuWithDialog(context, TextUtils.getString(R.string.h1315)) {

            @Override
            public Boolean doInBackground_ProcessIt() throws Exception {
                // This shadows the outer context with the tracker's context for the transferor
                // lookup. The outer context only hosts the dialog.
                Context context = ActivityTracker.requireContext();
                BaseOSSFileTransferor fileTransferor = SyncImageUploader.getFileTransferor(context, CM01_LesseeCM.getImageUploadChannel());
                //noinspection ConstantConditions;
                String url  = fileTransferor.getUploadImageUrlPrefix() + mNewPhotoOriginalPath4save;
                if(TextUtils.isEmptyOrOnlyWhiteSpace(url)){
                    publishProgress(()->{
                        mOnNext.onError(new Exception(TextUtils.getString(R.string.info_image_upload_failed)));
                    });
                    // False for an empty URL or a failed detector request. Both are reported
                    // through onNext.
                    return false;
                }

                boolean isFake;
                try {
                    isFake = requestApiSync_IsFakeImage(url);
                } catch (Exception ex) {
                    LogEx.w(TAG, "requestOnlineWithUI_onUploadFileSuccess", ex);
                    publishProgress(()->{
                        mOnNext.onError(ex);
                    });
                    return false;
                }
                if(isFake){
                    publishProgress(()->{
                        mOnNext.onError(new Exception(TextUtils.getString(R.string.info_fake_photo)));
                    });
                }else{
                    publishProgress(()->{
                        mOnNext.onOK(null);
                    });
                }
                // True means detection finished, whether or not the photo was judged fake.
                return true;
            }
        }.execute();
    }
}
