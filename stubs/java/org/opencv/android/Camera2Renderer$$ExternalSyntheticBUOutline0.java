// Stand-in for a compiler-made outline helper that the code imports from this package: it reports
// a failure message with its cause to the log.
package org.opencv.android;

public final class Camera2Renderer$$ExternalSyntheticBUOutline0 {
    public static void m(String message, Throwable cause) {
        android.util.Log.e("Camera2Renderer", message, cause);
    }
}
