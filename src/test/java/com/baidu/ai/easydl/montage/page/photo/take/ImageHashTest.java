package com.baidu.ai.easydl.montage.page.photo.take;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ImageHashTest {
    @BeforeClass
    public static void loadOpenCV() {
        assertTrue(OpenCVLoader.initDebug());
    }

    /** Black picture with its left (or top) half white. */
    private static Mat half(boolean left) {
        Mat mat = new Mat(64, 64, CvType.CV_8UC3, new Scalar(0, 0, 0));
        Imgproc.rectangle(mat, new Point(0, 0), left ? new Point(31, 63) : new Point(63, 31), new Scalar(255, 255, 255), -1);
        return mat;
    }

    @Test
    public void theSameStripMatchesFullyAndOtherContentLess() {
        Mat strip = half(true);
        assertEquals(1f, ImageHash.compare(strip, strip.clone()), 0f);
        assertTrue(ImageHash.compare(strip, half(false)) < 1f);
    }
}
