/*
 * Turns raw light readings and two kinds of orientation readings into pass or fail results for
 * subclasses. Each light value is checked against a minimum and a maximum held in static fields
 * shared by all instances, and the resulting status goes to onLightSensorResult. The
 * orientation-event and orientation-sensor callbacks each set their own per-instance flag. Each
 * such update then reports the AND of both flags through onOrientationSensorResult. Both flags
 * start true, so until the other source reports, one source alone decides the combined result.
 */
package com.baidu.ai.easydl.montage.page.photo.take;

import com.baidu.ai.easydl.montage.page.photo.IPhotoParam;

import net.fentalio.ai.AndroidUtilLogEx;
import net.fentalio.framework.exception.LogEx;

/**
 * 拍照时，判断是否适合拍照的条件的抽象类(如光线，横拍竖拍等)
 * <br/>有两个状态：成功，失败，由子类实现
 */
public abstract class PhotoSensorAdapter implements CameraPhotoSensor.PhotoSensorListener, IPhotoParam, ILightSensorStatus {
    private static final String TAG = "BaiDuAiOcr.PhotoSensorAdapter";
    private static double sSensorLightLumenMax = SENSOR_LIGHT_LUMEN_MAX;//Lumen(流明)
    private static double sSensorLightLumenMin = SENSOR_LIGHT_LUMEN_MIN;
    /**
     * Only stored and returned here; no method in this class reads it.
     */
    private static volatile boolean isSensorLightLumenErrorMode;

    public static double getSensorLightLumenMax() {
        return sSensorLightLumenMax;
    }

    public static void setSensorLightLumenMax(double sensorLightLumenMax) {
        // Zero and negative values are ignored, so the threshold keeps its previous value; the
        // same holds for the minimum setter.
        if (sensorLightLumenMax > 0) {
            LogEx.d(TAG, "SensorLightLumenMax=", sensorLightLumenMax);
            PhotoSensorAdapter.sSensorLightLumenMax = sensorLightLumenMax;
        }
    }

    public static double getSensorLightLumenMin() {
        return sSensorLightLumenMin;
    }

    public static void setSensorLightLumenMin(double sensorLightLumenMin) {
        if (sensorLightLumenMin > 0) {
            LogEx.d(TAG, "SensorLightLumenMin=", sensorLightLumenMin);
            PhotoSensorAdapter.sSensorLightLumenMin = sensorLightLumenMin;
        }
    }

    public static boolean isIsSensorLightLumenErrorMode() {
        return isSensorLightLumenErrorMode;
    }

    public static void setSensorLightLumenErrorMode(boolean isSensorLightLumenErrorMode) {
        PhotoSensorAdapter.isSensorLightLumenErrorMode = isSensorLightLumenErrorMode;
    }

    //region 监听重力方向传感器

    private volatile boolean isOrientationEventSuccess = true;
    private volatile boolean isOrientationSensorSuccess = true;

    @Override
    public void onLightChanged(float lightLumen) {
        // Both comparisons are strict, so a reading exactly equal to the minimum or maximum counts
        // as correct.
        int lumenStatus = LIGHT_SENSOR_STATUS_CORRECT;
        if (lightLumen < getSensorLightLumenMin()) {
            lumenStatus = LIGHT_SENSOR_STATUS_TOO_DARK;//暗
        } else if (lightLumen > getSensorLightLumenMax()) {
            lumenStatus = LIGHT_SENSOR_STATUS_TOO_BRIGHT;//亮
        }
        onLightSensorResult(lumenStatus);
    }

    @Override
    public void onOrientationEventChanged(int angle) {
        // Gives the angle's distance from 0 on a 0–360 circle: 350 gives |180 − 170| = 10, and 10
        // gives the same 10, while 180 gives 180. The event passes only when that distance is
        // below the delta.
        isOrientationEventSuccess = Math.abs(180 - Math.abs(angle - 180)) < SENSOR_ORIENTATION_EVENT_DELTA;
        updateStatus();
    }

    @Override
    public void onSensorOrientationChanged(float azimuth, float pitch, float roll) {
        // Passes when pitch lies within the delta of −π/2 radians. For example, pitch −1.5 gives
        // |1.5 − 1.5708| ≈ 0.07.
        isOrientationSensorSuccess = Math.abs((pitch * -1) - (Math.PI / 2)) < SENSOR_ORIENTATION_SENSOR_Y_DELTA;
        updateStatus();
    }

    @Override
    public void onSensorOrientationError(String message) {
        AndroidUtilLogEx.Log.e("PhotoSensorAdapter", "onSensorOrientationError :" + message);
        // Forcing the flag true stops a failed sensor from holding the combined result at false.
        // No result is reported here; the new value shows up on the next event callback.
        isOrientationSensorSuccess = true;
    }

    private void updateStatus() {
        boolean status = isOrientationEventSuccess && isOrientationSensorSuccess;
        onOrientationSensorResult(status);
    }

    public abstract void onOrientationSensorResult(boolean isSucceed);

    public abstract void onLightSensorResult(int status);
    //endregion
}
