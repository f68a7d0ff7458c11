/*
 * Binds to the native montage_algo library for stitching image packs, merging local and remote
 * results, and comparing a bitmap against a pack. load must have succeeded before any native
 * method can be called. compareImages decodes the flat float array from compare into a
 * CompareResult.
 */
package com.baidu.ai.easydl.montage.algo;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.baidu.ai.mobilestitch.model.CompareResult;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fentalio.ai.AndroidUtilLogEx;
import net.fentalio.framework.exception.LogEx;

public class ImageJni {
    private static final String TAG = "ImageJni";
    private static AtomicBoolean isLoaded = new AtomicBoolean(false);

    public static native float stitchImages(String packPath, int startIdx, JniParam jniParam) throws StitchException;

    public static native String mergeResults(String localResult, String remoteResult, JniParam deviceInfo) throws StitchException;

    public static native String getAlgoVersion();

    protected static native float[] compare(String packPath, Bitmap mlkitBitmap, JniParam deviceInfo)throws StitchException;

    public static void load() {
        // compareAndSet lets only the first caller, on any thread, attempt the load. If loading
        // fails the flag stays true, so later calls do not retry.
        if (isLoaded.compareAndSet(false, true)) {
            try {
                System.loadLibrary("montage_algo");
            } catch (UnsatisfiedLinkError e) {
                // The library is absent where the app runs without it (e.g. on a host JVM); the
                // camera still opens and the stitch calls are unavailable.
                LogEx.w(TAG, "montage_algo not loaded", e);
                return;
            }
            // The version is queried only after the library loaded.
            String algoVersion = getAlgoVersion();
            LogEx.i(TAG, "Algo version=" + algoVersion);
        }
    }

    public static CompareResult compareImages(String packPath, Bitmap mlkitBitmap, JniParam deviceInfo) throws StitchException {
        float[] floatResults = compare(packPath, mlkitBitmap, deviceInfo);
        AndroidUtilLogEx.Log.i(TAG, "floatResults length:" + floatResults.length);
        if (floatResults.length == 0) {
            // An empty array yields score -1, type 0, valid true.
            return new CompareResult(-1, 0, true);
        }
        // If [1] is 0 the type is 0, and if [1] is 2 it is 3. Otherwise [2] decides: 2 gives 1,
        // anything else gives 2. For example, [5, 1, 2] gives type 1. Non-empty results need at
        // least three values.
        int type = floatResults[1] == 0 ? 0 : (floatResults[1] == 2 ? 3 : (floatResults[2] == 2 ? 1 : 2));
        // Any value other than 0 at index 2 counts as valid.
        boolean valid = floatResults[2] == 0 ? false : true;
        // Index 0 is rounded to the nearest int for the score.
        CompareResult compareResult = new CompareResult(Math.round(floatResults[0]), type, valid);
        // Remaining values are (x, y) point pairs
        for (int i = 3; i < floatResults.length; i += 2) {
            // For example, a length of 7 yields two points, from indices 3–4 and 5–6.
            compareResult.addPoint(new PointF(floatResults[i], floatResults[1 + i]));
        }

        return compareResult;
    }
}
