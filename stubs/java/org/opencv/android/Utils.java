// Stand-in for OpenCV's Android helper org.opencv.android.Utils: copies an RGBA Mat into a Bitmap.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * mat: CV_8UC4 (RGBA), the same size as the bitmap.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        if (mat.type() != CvType.CV_8UC4 || mat.cols() != bitmap.getWidth() || mat.rows() != bitmap.getHeight()) {
            throw new IllegalArgumentException("mat must be CV_8UC4 and the size of the bitmap");
        }
        int width = mat.cols();
        int height = mat.rows();
        byte[] rgba = new byte[width * height * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.argb(rgba[i * 4 + 3] & 0xff, rgba[i * 4] & 0xff, rgba[i * 4 + 1] & 0xff, rgba[i * 4 + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
