/*
 * Static launchers start one of three capture screens through startActivityForResult and put their
 * settings into intent extras; static readers pull the results back out of the returned intent.
 * The key constants are the contract between the caller, this helper and the screens.
 * MainExActivity reads the max-count and timeout keys as literal strings and writes the two list
 * keys, so those literals must stay equal to the constants here. The video-quality helpers read
 * the capture screen's own launch intent rather than a result.
 */
package net.fentalio.opencamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.sourceforge.opencamera.cameracontroller.CameraControllerManager2;

public class OpenCameraStartHelper {

    public static final String EXTRA_KEY_BOL_DEFAULT_START_FRONT_CAMERA = "android.intent.extra.USE_FRONT_CAMERA";
    public static final String EXTRA_KEY_BOL_DEFAULT_START_DEFAULT_FOCUS_MODE = "StartDefaultFocusMode";
    public static final String EXTRA_KEY_STR_OUTPUT_ABSOLUTE_PATH = "文件保存路径";
    public static final String EXTRA_KEY_INT_MAX_PHOTO_COUNT = "最大可拍照张数";
    public static final String EXTRA_KEY_INT_TIMEOUT_BY_MINUTES = "timeoutByMinutes";
    /**
     * Written as the int 1, not a boolean, so any reader must use getIntExtra.
     */
    public static final String EXTRA_KEY_BOL_IS_COME_FROM_HELPER = "不支持外界随便调用,只能从Helper类启动";
    public static final String EXTRA_KEY_STR_TAKED_PHOTO_FILE_PATH_LIST = "批量拍照的照片路径列表";
    public static final String EXTRA_KEY_STR_TAKED_PHOTO_SYSTEM_CLOCK_ELAPSED_REALTIME_LIST = "批量拍照的时间列表";
    public static final String EXTRA_KEY_LNG_TIMEOUT_FROM_TIME_MILLIS = "timeoutFromTimeMillis";

    public static final String EXTRA_KEY_BOL_IS_VIDEO_MODE ="TakeVideoMode";
    public static final String EXTRA_KEY_LNG_TAKED_VIDEO_ELAPSED_REALTIME_START = "TakedVideoElapsedRealtimeStart";
    public static final String EXTRA_KEY_LNG_TAKED_VIDEO_ELAPSED_REALTIME_END = "TakedVideoElapsedRealtimeEnd";
    private static final String EXTRA_KEY_INT_VIDEO_QUALITY = "VideoQuality";
    public static final String EXTRA_KEY_INT_BITRATE = "Bitrate";

    @Nullable
    public static SparseArray<ArrayList<String>> getIndexAndTakedPhotoFilePathListMap(Intent data) {
        // Parses the JSON under SupportTypeListActivity's result key into a map from type index to
        // photo paths; callers must handle null, as the annotation warns.
        return JsonUtils.fromJson(data.getStringExtra(SupportTypeListActivity.EXTRA_KEY_STR_INDEX_AND_TAKED_PHOTO_FILE_PATH_LIST_JSON)
                , new TypeToken<SparseArray<ArrayList<String>>>() {}.getType());
    }

    @Nullable
    public static SparseArray<ArrayList<String>> getIndexAndTakedPhotoSystemClockElapsedRealtimeListMap(Intent data) {
        return JsonUtils.fromJson(data.getStringExtra(SupportTypeListActivity.EXTRA_KEY_STR_INDEX_AND_TAKED_PHOTO_SYSTEM_CLOCK_ELAPSED_REALTIME_LIST_JSON)
                , new TypeToken<SparseArray<ArrayList<String>>>() {}.getType());
    }

    public static List<String> getTakedPhotoFilePathList(Intent data) {
        // MainExActivity attaches this list only when at least one photo was taken.
        return data.getStringArrayListExtra(OpenCameraStartHelper.EXTRA_KEY_STR_TAKED_PHOTO_FILE_PATH_LIST);
    }

    public static List<String> getTakedPhotoSystemClockElapsedRealtimeList(Intent data) {
        // Stamps are SystemClock.elapsedRealtime values stored as strings, index-aligned with the
        // path list.
        return data.getStringArrayListExtra(OpenCameraStartHelper.EXTRA_KEY_STR_TAKED_PHOTO_SYSTEM_CLOCK_ELAPSED_REALTIME_LIST);
    }

    public static CharSequence getVideoQualityName(Context context) {
        // The context must be an Activity or the cast throws. A missing extra means 480, and an
        // unlisted value such as 360 is shown as "360P".
        int quality = ((Activity) context).getIntent().getIntExtra(EXTRA_KEY_INT_VIDEO_QUALITY, 480);
        switch (quality) {
            case 480: return "480P";
            case 720: return "720P";
            case 1080: return "1080P";
            default:  return quality + "P";
        }
    }
    public static int getVideoQualityValue(Context context) {
        // Maps 480, 720 and 1080 to 4, 5 and 6; a missing or any other quality gives 4.
        int qualityValue = ((Activity) context).getIntent().getIntExtra(EXTRA_KEY_INT_VIDEO_QUALITY, 480);
        switch (qualityValue) {
            case 480: return 4;
            case 720: return 5;
            case 1080: return 6;
            default:  return 4;
        }
    }

    public static boolean isCanUseOpenCamera() {

        // Returns true unconditionally, so the guards in the photo launchers do not throw.
        return true;
    }

    public static boolean isCanUseOpenCameraAndSupportsCamera2(Context context) {
        // Below Lollipop the check returns false without touching the camera manager.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            try {
                CameraControllerManager2 manager = new CameraControllerManager2(context);
                int cameraCount = manager.getNumberOfCameras();
                if(cameraCount==0) {
                    return false;
                }
                // Succeeds at the first camera that allows Camera2; zero cameras, no such camera,
                // or any thrown exception (logged) gives false.
                for (int i=0;i< cameraCount;i++){
                    if(manager.allowCamera2Support(i)) {
                        return true;
                    }
                }
            }catch (Exception ex){
                LogEx.e("isCanUseOpenCameraAndSupportsCamera2", ex);
            }
        }
        return false;
    }

    /**
     * 使用OpenCamera
     * @param activity 调用者
     * @param outputAbsoluteDirectory 照片保存路径
     * @param requestCode 调用者放到结果的request code
     * @param maxPhotoCount 可以拍照的张数
     * @param isDefaultStartFrontCamera 默认打开前置相机
     * @param isDefaultStartDefaultFocusMode 默认使用默认对焦模式
     * @param timeoutByMinutes 超时时间
     * @throws RuntimeException 如果{@link #isCanUseOpenCamera}返回false
     */
    public static void takePhotoWithOpenCamera(Activity activity, File outputAbsoluteDirectory, int requestCode, int maxPhotoCount, boolean isDefaultStartFrontCamera, boolean isDefaultStartDefaultFocusMode, int timeoutByMinutes) {
        if (!isCanUseOpenCamera()) {//低版本系统直接抛出异常,推荐接收到异常后,使用系统自带相机
            throw new RuntimeException("当前系统版本过低,不支持使用OpenCamera相机");
        }
        Intent takePhotoIntent = new Intent(activity, MainExActivity.class);
        takePhotoIntent.putExtra(OpenCameraStartHelper.EXTRA_KEY_BOL_IS_COME_FROM_HELPER, 1);
        takePhotoIntent.putExtra(OpenCameraStartHelper.EXTRA_KEY_INT_MAX_PHOTO_COUNT, maxPhotoCount);
        // outputAbsoluteDirectory must be non-null, since its absolute path is read here.
        takePhotoIntent.putExtra(OpenCameraStartHelper.EXTRA_KEY_STR_OUTPUT_ABSOLUTE_PATH, outputAbsoluteDirectory.getAbsolutePath());
        takePhotoIntent.putExtra(OpenCameraStartHelper.EXTRA_KEY_BOL_DEFAULT_START_FRONT_CAMERA, isDefaultStartFrontCamera);//默认启动前置相机
        takePhotoIntent.putExtra(OpenCameraStartHelper.EXTRA_KEY_BOL_DEFAULT_START_DEFAULT_FOCUS_MODE, isDefaultStartDefaultFocusMode);//默认启动默认对焦模式
        takePhotoIntent.putExtra(OpenCameraStartHelper.EXTRA_KEY_INT_TIMEOUT_BY_MINUTES, timeoutByMinutes);
        activity.startActivityForResult(takePhotoIntent, requestCode);
    }

    public static void takePhotoWithTypeList(Activity activity, File outputAbsoluteDirectory, int requestCode, int maxPhotoCount, @NonNull List<Integer> hadTakeCountList, boolean isDefaultStartFrontCamera, int selectedTypeItemIndexAtList, @NonNull List<String> photoTypeList) {
        if (!isCanUseOpenCamera()) {//低版本系统直接抛出异常,推荐接收到异常后,使用系统自带相机
            throw new RuntimeException("当前系统版本过低,不支持使用OpenCamera相机");
        }
        Intent takePhotoIntent = new Intent(activity, SupportTypeListActivity.class);
        takePhotoIntent.putExtra(OpenCameraStartHelper.EXTRA_KEY_BOL_IS_COME_FROM_HELPER, 1);
        takePhotoIntent.putExtra(OpenCameraStartHelper.EXTRA_KEY_INT_MAX_PHOTO_COUNT, maxPhotoCount);
        takePhotoIntent.putExtra(OpenCameraStartHelper.EXTRA_KEY_STR_OUTPUT_ABSOLUTE_PATH, outputAbsoluteDirectory.getAbsolutePath());
        takePhotoIntent.putExtra(OpenCameraStartHelper.EXTRA_KEY_BOL_DEFAULT_START_FRONT_CAMERA, isDefaultStartFrontCamera);//默认启动前置相机
        // The lists are copied into ArrayLists because intent extras take ArrayList, not any List.
        takePhotoIntent.putIntegerArrayListExtra(SupportTypeListActivity.EXTRA_KEY_INT_LST_HAD_TAKE_PHOTO_COUNT, new ArrayList<>(hadTakeCountList));
        takePhotoIntent.putExtra(SupportTypeListActivity.EXTRA_KEY_INT_DEFAULT_SELECTED_TYPE_ITEM_INDEX_AT_LIST, selectedTypeItemIndexAtList);
        takePhotoIntent.putExtra(SupportTypeListActivity.EXTRA_KEY_STR_LST_TYPE_LIST, new ArrayList<String>(photoTypeList));
        activity.startActivityForResult(takePhotoIntent, requestCode);
    }

    /**
     * Unlike the photo launchers, this one sets no photo cap and no timeout, and it makes no
     * isCanUseOpenCamera check. Quality and bitrate go in as ints, and the quality is read back by
     * the two quality helpers.
     */
    public static void takeVideoWithOpenCamera(Activity activity, int requestCode, File outputAbsoluteDirectory, int videoQuality, int bitrate) {
        Intent intent = new Intent(activity, MainExVideoActivity.class);
        intent.putExtra(OpenCameraStartHelper.EXTRA_KEY_BOL_IS_COME_FROM_HELPER, 1);
        intent.putExtra(OpenCameraStartHelper.EXTRA_KEY_STR_OUTPUT_ABSOLUTE_PATH, outputAbsoluteDirectory.getAbsolutePath());
        intent.putExtra(OpenCameraStartHelper.EXTRA_KEY_BOL_IS_VIDEO_MODE, true);
        intent.putExtra(OpenCameraStartHelper.EXTRA_KEY_INT_VIDEO_QUALITY, videoQuality);
        intent.putExtra(OpenCameraStartHelper.EXTRA_KEY_INT_BITRATE, bitrate);

        activity.startActivityForResult(intent, requestCode);
    }
}
