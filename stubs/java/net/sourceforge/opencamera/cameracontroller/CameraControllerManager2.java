// Stand-in for the Open Camera app's Camera2 camera list (net.sourceforge.opencamera.cameracontroller).
package net.sourceforge.opencamera.cameracontroller;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class CameraControllerManager2 {
    private final CameraManager mCameraManager;

    public CameraControllerManager2(Context context) {
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public int getNumberOfCameras() {
        try {
            return mCameraManager.getCameraIdList().length;
        } catch (CameraAccessException e) {
            return 0;
        }
    }

    /**
     * A camera whose hardware level is LEGACY is left to the old camera API.
     */
    public boolean allowCamera2Support(int cameraId) {
        try {
            String id = mCameraManager.getCameraIdList()[cameraId];
            Integer level = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            return level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        } catch (CameraAccessException e) {
            return false;
        }
    }
}
