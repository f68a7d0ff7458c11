/*
 * Configures the Baidu mobile-stitch camera from a caller-supplied Bundle, launches either the
 * plain camera activity or the photomosaic activity for a result, and reads the result lists back
 * from the returned Intent. takePhoto writes its settings into static fields of library classes,
 * so they stay in effect for every later launch in the same process. On the photomosaic path, the
 * task id ties the steps together. createNewTaskId creates a task, takePhoto forwards the id under
 * KEY_LONG_BAIDU_CAMERA_PHOTOMOSAIC_TASK_ID, and getMergedOcrResultJson later looks the task up by
 * that id to merge detection results from its work directory.
 */
package net.fentalio.ai.baidu;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baidu.ai.easydl.montage.model.TaskDAO;
import com.baidu.ai.easydl.montage.page.photo.mobilestitch.MobileStitchViewPresenter;
import com.baidu.ai.easydl.montage.page.photo.take.PhotoImageAvailableListener;
import com.baidu.ai.easydl.montage.page.photo.take.PhotoSensorAdapter;
import com.baidu.ai.easydl.montage.service.StitchConf;
import com.baidu.ai.easydl.montage.service.TaskPresenter;
import com.baidu.ai.http.token.TokenHolder;
import com.baidu.ai.mobilestitch.MobileStitchAPI;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.exception.LogEx;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class BaiduCameraStartHelper {

    public static final String KEY_LONG_BAIDU_CAMERA_PHOTOMOSAIC_TASK_ID = "taskId";
    public static final String KEY_STR_BAIDU_CAMERA_KEY_INFO = "KeyInfo";
    /**
     * True only on API level 22 (LOLLIPOP_MR1) or newer; takePhoto throws a RuntimeException
     * before doing anything when this is false.
     */
    public static boolean isCanUse(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }
    /**
     * Has no version check, so a true result here does not guarantee that takePhoto passes its
     * isCanUse guard.
     */
    public static boolean isCanUsePhotomosaic(){
        return true;
    }
    public static void takePhoto(AvoidOnActivityResultStarter caller, File photoSaveDir,
                                 int requestCode,
                                 int maxPhotoCount,
                                 boolean stitch_type,
                                 Bundle extras) {
        if(!isCanUse()){throw new RuntimeException("当前系统版本过低,不支持使用带校验的LenzCamera相机");}

        // Keys missing from extras fall back to Bundle defaults: ints to 0 and booleans to false.
        // The explicit defaults are 800 and 60 for the lumen bounds and 7 expiration days; a
        // missing TOKEN or API_URL becomes null.
        MobileStitchViewPresenter.MAX_PHOTO_SIZE = extras.getInt("MAX_PHOTO_SIZE");
        PhotoSensorAdapter.setSensorLightLumenErrorMode(extras.getBoolean("SENSOR_LIGHT_LUMEN.ERROR_MODE"));
        PhotoSensorAdapter.setSensorLightLumenMax(extras.getDouble("SENSOR_LIGHT_LUMEN_MAX", 800));
        PhotoSensorAdapter.setSensorLightLumenMin(extras.getDouble("SENSOR_LIGHT_LUMEN_MIN", 60));
        MobileStitchViewPresenter.setCallerArgs(extras);
        TokenHolder.setGlobalToken(extras.getString("TOKEN"));
        StitchConf.getInstance(caller.getContext()).setApiUrl(extras.getString("API_URL"));
        TaskDAO.setExpirationDays(extras.getInt("ExpirationDays", 7));

        // The whole caller Bundle is copied first, and the specific keys below then overwrite any
        // same-named entries in it.
        Intent intent = new Intent(caller.getContext(), stitch_type ? BaiduCameraPhotomosaicActivity.class : BaiduCameraActivity.class);
        intent.putExtras(extras);

        if(stitch_type){
            // When the Bundle has no task id, -1 is sent; getMergedOcrResultJson treats that value
            // as meaning no task.
            intent.putExtra(KEY_LONG_BAIDU_CAMERA_PHOTOMOSAIC_TASK_ID, extras.getLong(KEY_LONG_BAIDU_CAMERA_PHOTOMOSAIC_TASK_ID, -1));
        }else{
            intent.putExtra(KEY_STR_BAIDU_CAMERA_KEY_INFO, extras.getString(KEY_STR_BAIDU_CAMERA_KEY_INFO));
        }
        intent.putExtra("始终允许拍照", extras.getBoolean("始终允许拍照"));
        intent.putExtra("不支持外界随便调用,只能从Helper类启动", 1);
        // maxPhotoCount and the absolute path of photoSaveDir are sent as extras, and requestCode
        // identifies this launch in the result.
        intent.putExtra("最大可拍照张数", maxPhotoCount);
        intent.putExtra("文件保存路径", photoSaveDir.getAbsolutePath());
        caller.startActivityForResult(intent, requestCode);
    }

    public static List<String> getTakedPhotoFilePathList(Intent data) {
        // Returns null when the result Intent has no such list, for example when the activity
        // closed without returning photos.
        return data.getStringArrayListExtra("批量拍照的照片路径列表");
    }

    public static List<String> getTakedPhotoSystemClockElapsedRealtimeList(Intent data) {
        // The capture times come back as strings in a separate list under their own key.
        return data.getStringArrayListExtra("批量拍照的时间列表");
    }

    /**
     * 设置预览图片阈值，阈值
     * @param aiComparetode 阈值
     */
    public static void setAiPhotomosaicModeThreshold(int aiComparetode){
        // Converts a percentage to a fraction, so 85 becomes 0.85; integer input is divided as
        // float, so 5 gives 0.05, not 0.
        PhotoImageAvailableListener.setConfidenceThreshold(aiComparetode / 100f);
    }

    public static long createNewTaskId(){
        // Uses the application instance rather than an Activity context. The id returned here is
        // the value to pass in extras under KEY_LONG_BAIDU_CAMERA_PHOTOMOSAIC_TASK_ID before
        // calling takePhoto.
        TaskPresenter taskPresenter = new TaskPresenter(BaseApplication.getInstance(), null);
        taskPresenter.createTask(2);
        return taskPresenter.getTask().getId();
    }

    @NonNull
    /**
     * 获取当前任务的工作目录
     */
    public static String getTaskWorkDirPath(Context context, long taskId) {
        // For task 42 this gives "<external cache>/mobile_stitch/42". requireNonNull throws a
        // NullPointerException when getExternalCacheDir returns null, as it does when external
        // storage is unavailable.
        return Objects.requireNonNull(context.getExternalCacheDir()) + "/mobile_stitch/" + taskId;
    }

    @Nullable
    public static String getMergedOcrResultJson(long taskId, Map<String, JSONObject> detectResultMap, Bundle extras) throws Exception {
        // -1 is the id takePhoto sends when the caller gave none, so no lookup is attempted.
        if(taskId == -1){return null;}

        TaskPresenter taskPresenter = new TaskPresenter(BaseApplication.getInstance(), null);
        boolean isTaskNotFound = !taskPresenter.findTaskById(taskId);
        if(isTaskNotFound){
            throw new Exception("通过taskId" + taskId + "居然找不到本地拼接缓存");
        }

        StitchConf config = StitchConf.getInstance(null);
        String resultJson ;
        MobileStitchAPI mobileStitchAPI = null;
        // The steps run in order: get the API instance, load the task's work directory, apply
        // extras, then merge. The finally block destroys the instance even when a step throws, and
        // the exception still reaches the caller.
        try {
            LogEx.d("SingleInstanceMobileStitchAPI", "getMergedOcrResultJson", "MobileStitchAPI.getInstance", "currentThreadId=", Thread.currentThread().getId());
            mobileStitchAPI = MobileStitchAPI.getInstance(config.getAppKey(), config.getSecretKey(), config.getApiUrl());
            mobileStitchAPI.initMobileStitchParamsOnly(taskPresenter.getTaskWorkDirPath());
            mobileStitchAPI.configIt(extras);
            resultJson = mobileStitchAPI.mergeDetectResultsJson(detectResultMap);
        }finally{
            if(mobileStitchAPI != null){
                mobileStitchAPI.destroy();
            }
            LogEx.d("SingleInstanceMobileStitchAPI", "getMergedOcrResultJson", "MobileStitchAPI.destroy");
        }
        return resultJson;
    }
}
