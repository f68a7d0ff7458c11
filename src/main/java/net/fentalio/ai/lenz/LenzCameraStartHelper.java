/*
 * Lenz camera entry point with static methods matching the other helpers. Its takePhoto also
 * accepts light-sensor bounds and a stitching flag. Both availability checks return false,
 * takePhoto launches nothing, the threshold setter does nothing, and both result readers return
 * null, so nothing can be read back from a result Intent.
 */
package net.fentalio.ai.lenz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.List;

@SuppressWarnings("unused")
public class LenzCameraStartHelper {
    public static boolean isCanUse(){
        return false;
    }

    public static boolean isCanUsePhotomosaic(){
        return false;
    }

    public static void takePhoto(Activity caller, File photoSaveDir,
                                 int requestCode,
                                 int maxPhotoCount,
                                 double sensorLightLumenMin,
                                 double sensorLightLumenMax,
                                 boolean isStitching,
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
