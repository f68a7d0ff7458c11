// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader). The OpenCV classes
// themselves come from the org.openpnp:opencv jar, whose native library is loaded here.
package org.opencv.android;

public class OpenCVLoader {
    private static volatile boolean sLoaded = false;

    /**
     * Loads the native OpenCV library of the host; false when it cannot be loaded.
     */
    public static synchronized boolean initDebug() {
        if (!sLoaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                sLoaded = true;
            } catch (Throwable e) {
                android.util.Log.w("OpenCVLoader", "load OpenCV failed", e);
            }
        }
        return sLoaded;
    }
}
