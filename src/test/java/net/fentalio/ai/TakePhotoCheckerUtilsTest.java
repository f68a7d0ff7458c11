package net.fentalio.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TakePhotoCheckerUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A photo of bars: vertical or horizontal, sharp or blurred. */
    private String photo(String name, boolean vertical, boolean blurred) {
        org.opencv.android.OpenCVLoader.initDebug();
        Mat mat = new Mat(120, 160, CvType.CV_8UC3, new Scalar(20, 20, 20));
        for (int i = 0; i < 160; i += 40) {
            Imgproc.rectangle(mat, vertical ? new Point(i, 0) : new Point(0, i * 3 / 4),
                    vertical ? new Point(i + 19, 119) : new Point(159, i * 3 / 4 + 14), new Scalar(230, 230, 230), -1);
        }
        if (blurred) Imgproc.GaussianBlur(mat, mat, new Size(31, 31), 12);
        String path = new File(tmp.getRoot(), name).getAbsolutePath();
        Imgcodecs.imwrite(path, mat);
        return path;
    }

    @Test
    public void blurredPhotoIsLessSharpThanTheSamePhotoInFocus() {
        double sharp = TakePhotoCheckerUtils.getSharpness(photo("sharp.jpg", true, false));
        double blurred = TakePhotoCheckerUtils.getSharpness(photo("blurred.jpg", true, true));
        assertTrue(sharp + " vs " + blurred, blurred >= 0 && sharp > blurred * 10);
        assertEquals(-2, TakePhotoCheckerUtils.getSharpness(new File(tmp.getRoot(), "none.jpg").getPath()), 0);
    }

    @Test
    public void duplicateCheckPicksTheRepeatedPhotoAboveTheThreshold() {
        String newPhoto = photo("new.jpg", true, false);
        String repeat = photo("repeat.jpg", true, false);
        String other = photo("other.jpg", false, false);
        assertEquals(repeat, TakePhotoCheckerUtils.getSimilarityWithAverageHash(newPhoto, Arrays.asList(other, repeat), 90));
        assertNull(TakePhotoCheckerUtils.getSimilarityWithAverageHash(newPhoto, Arrays.asList(other), 90));
        assertNull(TakePhotoCheckerUtils.getSimilarityWithAverageHash(newPhoto, Arrays.asList(repeat), 0));
    }
}
