/*
 * WaiQin camera entry point that reports itself unavailable through both checks, and its takePhoto
 * starts nothing. Unlike the other helpers, the result reader fills caller-supplied path and info
 * lists instead of returning a list; here it leaves both lists unchanged. The class also defines
 * an extras key for its configuration.
 */
package net.fentalio.ai.waiqin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.List;

@SuppressWarnings("unused")
public class WaiQinCameraStartHelper {
    public static final String EXTRA_KEY_STR_WAI_QIN_CONFIG = "WaiQinConfig";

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
    public static void getTakedPhotoFilePathList(Intent data, List<String> imagePaths, List<String> imagesInfo) {

    }
}
