/*
 * Huawei camera entry point with the same static methods as the other helpers. Both availability
 * checks return false, takePhoto starts no activity, the threshold setter does nothing, and the
 * result readers return null. Callers therefore need to check isCanUse before relying on any
 * result.
 */
package net.fentalio.ai.huawei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.List;

@SuppressWarnings("unused")
public class HuaweiCameraStartHelper {
    public static boolean isCanUse(){
        return false;
    }

    public static boolean isCanUsePhotomosaic(){
        return false;
    }

    public static void takePhoto(Activity caller, File photoSaveDir,
                                 int requestCode,
                                 int maxPhotoCount,
                                 Bundle extras) {
    }

    public static List<String> getTakedPhotoFilePathList(Intent data) {
        return null;
    }

    public static List<String> getTakedPhotoSystemClockElapsedRealtimeList(Intent data) {
        return null;
    }

    public static void setAiPhotomosaicModeThreshold(int aiComparetode){
    }
}
