/*
 * Checks whether a newly taken photo is fake by uploading it to image storage and then posting its
 * public URL to a detection endpoint set in server config. Both public entry points first get a
 * token from XuanTongAccessTokenApi with a null key. They then build an instance holding the
 * token, the callback and the photo's path relative to the image folder. The background path
 * uploads and queries on a plain thread. The UI path uploads through SyncImageUploader and then
 * queries inside a dialog-backed task. Results come back through onNext: onOK for a genuine photo,
 * onError for a fake photo or for failures caught along the way.
 */
package net.fentalio.vsfa.v121v.ai.xuantong;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.BaseOSSFileTransferor;

import java.util.Collections;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.RunnableOkOrError;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncImageUploader;

import org.json.JSONObject;

public class XuanTongFakeImageDetectorApi
{
    private final static String TAG = XuanTongFakeImageDetectorApi.class.getSimpleName();
    /**
     * Set when the instance is built, which happens after the token arrives, so the logged total
     * time covers upload plus detection but not the token request.
     */
    private final long mStartTime = SystemClock.elapsedRealtime();
    private final String mToken;
    private final RunnableOkOrError<Void, Exception> mOnNext;
    private final String mNewPhotoAbsolutePath;
    private final String mNewPhotoOriginalPath4save;

    private XuanTongFakeImageDetectorApi(String newPhotoAbsolutePath, RunnableOkOrError<Void, Exception> onNext, String token)
    {
        mNewPhotoAbsolutePath = newPhotoAbsolutePath;
        // Strips the image folder prefix to get the relative path used both as the upload key and
        // as the URL suffix; e.g. folder "/sdcard/img/" and "/sdcard/img/a/b.jpg" give "a/b.jpg".
        mNewPhotoOriginalPath4save = newPhotoAbsolutePath.replace(VSfaConfig.getImageSDFolderPath(), "");
        mOnNext = onNext;
        mToken = token;
    }

    /**
     * Server switch for the feature; when the server has no value it defaults to true only when
     * either of the two dev build flags is set.
     */
    public static boolean isEnable()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableXuanTongFakeImageDetectorApi", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Runs without any UI: no context and no dialog for the token request, and the detection
     * result is delivered from a newly started worker thread.
     */
    public static void requestOnlineInBg(String newPhotoAbsolutePath, @NonNull final RunnableOkOrError<Void, Exception> onNext)
    {
        XuanTongAccessTokenApi.requestAccessTokenByApiKeyOnline(null, null, false, new RunnableOkOrError<String, Exception>() {
            @Override
            public void onError(@NonNull Exception exception) {
                onNext.onError(exception);
            }

            @Override
            public void onOK(@Nullable String object) {
                XuanTongFakeImageDetectorApi fakeImageDetectorApi=new XuanTongFakeImageDetectorApi(newPhotoAbsolutePath, onNext, object);
                fakeImageDetectorApi.requestOnlineInBg();
            }
        });
    }

    /**
     * Same flow with a loading dialog for the token request and the uploader's UI for the upload;
     * the context is used for both.
     */
    public static void requestOnlineWithUI(Context context, String newPhotoAbsolutePath, @NonNull final RunnableOkOrError<Void, Exception> onNext)
    {
        XuanTongAccessTokenApi.requestAccessTokenByApiKeyOnline(context, null, true, new RunnableOkOrError<String, Exception>() {
            @Override
            public void onError(@NonNull Exception e) {
                onNext.onError(e);
            }
            @Override
            public void onOK(@Nullable String token) {
                XuanTongFakeImageDetectorApi fakeImageDetectorApi=new XuanTongFakeImageDetectorApi(newPhotoAbsolutePath, onNext, token);
                fakeImageDetectorApi.requestOnlineWithUI(context);
            }
        });
    }

    /**
     * Token failures are already forwarded by the caller; here any exception from upload or
     * detection is passed to onError instead of escaping the thread.
     */
    private void requestOnlineInBg()
    {
        new Thread(){
            @Override
            public void run()
            {
                try {
                    String newPhotoOSSUrl = requestOnlineInBg_uploadFile();
                    // A blank URL is reported as an upload failure, and no detection request is
                    // made.
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(newPhotoOSSUrl)) {
                        if(requestApiSync_IsFakeImage(newPhotoOSSUrl)) {
                            mOnNext.onError(new Exception(TextUtils.getString(R.string.info_fake_photo)));
                        } else {
                            mOnNext.onOK(null);
                        }
                    } else {
                        mOnNext.onError(new Exception(TextUtils.getString(R.string.info_image_upload_failed)));
                    }
                }catch (Exception e) {
                    LogEx.w(TAG, "requestOnlineInBg.图片上传失败", e);
                    mOnNext.onError(e);
                }
            }
        }.start();
    }

    /**
     * Uploads the relative path through the lessee's configured channel and builds the public URL
     * as the transferor's prefix plus that path; upload errors propagate as exceptions to the
     * caller's catch.
     */
    @WorkerThread
    private String requestOnlineInBg_uploadFile() throws Exception
    {
        Context context = ActivityTracker.requireContext();
        BaseOSSFileTransferor fileTransferor = SyncImageUploader.getFileTransferor(context, CM01_LesseeCM.getImageUploadChannel());
        fileTransferor.Upload(mNewPhotoOriginalPath4save, null);
        return fileTransferor.getUploadImageUrlPrefix() + mNewPhotoOriginalPath4save;
    }

    /**
     * Posts {"url": ...} as JSON with the token in a header to the configured URL. A missing or
     * non-1 status throws; otherwise data is the verdict, and a missing data counts as not fake
     * because optBoolean defaults to false.
     */
    @WorkerThread
    private boolean requestApiSync_IsFakeImage(String newPhotoOSSUrl) throws Exception
    {
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("url", newPhotoOSSUrl);
        String postBody = jsonBody.toString();
        String serverUrl = CM01_LesseeCM.getValueOnlyFromMainServer("XuanTongFakeImageDetectorUrl");
        LogEx.d(TAG, "请求接口地址=", serverUrl);
        LogEx.d(TAG, "请求接口数据=", postBody);
        String responseBody = NetUtils.postWithString(serverUrl,
            postBody,
            false,
            new String[]{
                "Content-Type",
                "application/json"
            },
            new String[]{
                "token",
                mToken
            });
        LogEx.i(TAG, "获取到识别结果", "总的耗时=", SystemClock.elapsedRealtime()-mStartTime, responseBody);
        JSONObject respObj = new JSONObject(responseBody);
        if(respObj.optInt("status")!=1)
        {
            throw new Exception(TextUtils.getString(R.string.info_api_request_failed));
        }
        return respObj.optBoolean("data");
    }

    /**
     * Hands just this one file to the uploader under the WorkRecord_Image module, with
     * isNeed2Upload returning true unconditionally; the stored path is the same relative path the
     * detection URL is built from later.
     */
    private void requestOnlineWithUI(final Context context)
    {
        SyncImageUploader.startUpload(context, TAG,
            Collections.singletonList(mNewPhotoAbsolutePath),
            new SyncImageUploader.OnUploadActions<String>(context){
                @Override
                public String getModuleCode() {
                    return "WorkRecord_Image";
                }
                @WorkerThread
                @Override
                protected boolean isNeed2Upload(String imageFile) throws SyncTaskException {
                    return true;
                }

                @WorkerThread
                @Override
                public String getRelativeImagePath(String imageFile) {
                    return mNewPhotoOriginalPath4save;
                }
                @WorkerThread
                @Override
                protected String getUploadImageChannel() {
                    return CM01_LesseeCM.getImageUploadChannel();
                }
                // Cancelling the upload ends the flow with an error, so the caller is not left
                // waiting for a result.
                @UiThread
                @Override
                protected void onUploadCancel() {
                    LogEx.d(TAG, "requestOnlineWithUI", "onUploadCancel", mNewPhotoOriginalPath4save);
                    mOnNext.onError(new Exception(TextUtils.getString(R.string.info_cancel_upload_image)));
                }
                @UiThread
                @Override
                protected void onUploadSuccess() {
                    requestOnlineWithUI_onUploadFileSuccess(context);
                }
            });
    }

    /**
     * Rebuilds the public URL instead of receiving it from the uploader, so the prefix must come
     * from the same channel the upload used.
     */
    private void requestOnlineWithUI_onUploadFileSuccess(Context context)
    {
        ParallelAsyncTask4CpuWithDialog asyncTask4CpuWithDialog = new ParallelAsyncTask4CpuWithDialog(context, TextUtils.getString(R.string.h1315))
        {
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception
            {
                Context context = ActivityTracker.requireContext();
                BaseOSSFileTransferor fileTransferor = SyncImageUploader.getFileTransferor(context, CM01_LesseeCM.getImageUploadChannel());
                String newPhotoOSSUrl = fileTransferor.getUploadImageUrlPrefix() + mNewPhotoOriginalPath4save;
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(newPhotoOSSUrl)) {
                    boolean isFake;
                    try {
                        isFake = requestApiSync_IsFakeImage(newPhotoOSSUrl);
                    } catch (Exception ex) {
                        LogEx.w(TAG, "requestOnlineWithUI_onUploadFileSuccess", ex);
                        // Callbacks are passed to publishProgress rather than being called from
                        // doInBackground directly.
                        publishProgress(()-> mOnNext.onError(ex));
                        return Boolean.FALSE;
                    }
                    // A fake verdict still returns TRUE: FALSE marks only a failed request or an
                    // empty URL, while the verdict itself reaches the caller through onNext.
                    if(isFake) {
                        publishProgress(()-> mOnNext.onError(new Exception(TextUtils.getString(R.string.info_fake_photo))));
                    } else {
                        publishProgress(()-> mOnNext.onOK(null));
                    }
                } else {
                    publishProgress(()-> mOnNext.onError(new Exception(TextUtils.getString(R.string.info_image_upload_failed))));
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }
        };
        asyncTask4CpuWithDialog.execute();
    }
}
