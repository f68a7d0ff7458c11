/*
 * Scores photos with OpenCV: an 8x8 average hash for similarity, the variance of a Laplacian for
 * sharpness, and a brightness-offset ratio for exposure. Every public method first loads the
 * OpenCV native library through a shared static flag, so the load runs until one call succeeds and
 * is skipped after that. getSimilarityWithAverageHash hashes the new photo and each candidate,
 * scores each pair by matching bits, and keeps the best candidate at or above a threshold. Images
 * are read from file paths as grayscale, and each step's elapsed time is logged.
 */
package net.fentalio.ai;

import android.os.SystemClock;

import androidx.annotation.WorkerThread;

import java.math.BigInteger;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class TakePhotoCheckerUtils {
    private static final String TAG = "TakePhotoCheckerUtils";
    /**
     * Shared by every method here: set to true after the first successful OpenCV load so later
     * calls skip initDebug.
     */
    private static boolean sIsHadLoadedOpenCV = false;
    /**
     * 获取相片的平均哈希值（aHash），用于比较相片的相似度
     * @param imageAbsolutePath 待检测的相片的路径
     * @return 平均哈希值，OpenCV库载入失败时返回null
     */
    public static BigInteger getAverageHash(String imageAbsolutePath){
        // The && short-circuits, so initDebug runs only while the flag is still false; a failed
        // load returns null, but exceptions from reading or resizing are not caught here and reach
        // the caller.
        if(!sIsHadLoadedOpenCV && !OpenCVLoader.initDebug()){ //尚未载入时主动载入一次
            LogEx.w(TAG, FileUtils.getFileNameWithoutExtension(imageAbsolutePath), "load OpenCV Library Failed.");
            return null;
        }
        sIsHadLoadedOpenCV = true;
        long readStartTime = SystemClock.elapsedRealtime();
        Mat mat = Imgcodecs.imread(imageAbsolutePath, Imgcodecs.IMREAD_GRAYSCALE);
        long readMilliseconds = SystemClock.elapsedRealtime() - readStartTime;
        Mat mat2 = new Mat();
        long resizeStartTime = SystemClock.elapsedRealtime();
        // Shrinks to exactly 8x8 = 64 pixels whatever the aspect ratio, so each pixel becomes one
        // bit of the hash.
        Imgproc.resize(mat, mat2, new Size(8, 8), 0, 0, 5);
        // The full-size image is no longer needed once shrunk, so its native buffer is released
        // before the rest of the work.
        mat.release();
        long resizeMilliseconds = SystemClock.elapsedRealtime() - resizeStartTime;
        long avgStartTime = SystemClock.elapsedRealtime();
        // Mean of the 64 gray values, rounded to a whole number; val[0] is the only channel of a
        // grayscale Mat.
        double avg = Math.round(Core.mean(mat2).val[0]);
        long avgMilliseconds = SystemClock.elapsedRealtime() - avgStartTime;
        BigInteger a = BigInteger.ZERO;
        long calculateStartTime = SystemClock.elapsedRealtime();
        byte k = 63;
        int rows = mat2.rows();
        int cols = mat2.cols();
        for(int row=0;row<rows;row++){
            for(int col=0;col<cols;col++){
                if(mat2.get(row, col)[0]>avg){
                    // Bit index is 63 - (col + row*8), so pixel (0,0) sets bit 63 and (7,7) sets
                    // bit 0; for example row 1, col 2 sets bit 53. Only pixels strictly brighter
                    // than avg set a bit, and pixels equal to it stay 0.
                    a = a.or(BigInteger.ONE.shiftLeft(k - (col+row*8)));
                }
            }
        }
        long calculateMilliseconds = SystemClock.elapsedRealtime() - calculateStartTime;
        mat2.release();
        // a is built only by OR-ing set bits onto zero, so it is never negative; reading its bytes
        // back as an unsigned magnitude logs the same value in hex.
        byte[] bytes = a.toByteArray();
        LogEx.i(TAG, FileUtils.getFileNameWithoutExtension(imageAbsolutePath)
                , "avg=", avg
                , "aHash=", String.format("%x",new BigInteger(/*需要在二进制数前追加一个符号位*/1, bytes))
                , "读取耗时=", readMilliseconds
                , "缩小耗时=", resizeMilliseconds
                , "求平均耗时=", avgMilliseconds
                , "计算耗时=", calculateMilliseconds
        );
        // The result lies in 0 to 2^64 - 1, with one bit per thumbnail pixel.
        return a;
    }

    /**
     * 获取两个相片的相似度（0~100.00之间）。<br/>
     * 100表示最相似，到0表示最不相似。
     * @param averageHashA 图片A的平均哈希值
     * @param averageHashB 图片B的平均哈希值
     * @return 两个相片的相似度（0~100.00之间）
     * @see TakePhotoCheckerUtils#getAverageHash(String)
     */
    public static double getSimilarityPercentage(BigInteger averageHashA, BigInteger averageHashB){
        // xor leaves a 1 wherever the hashes differ, so the score is the share of matching bits.
        // For example, 6 differing bits give 100*58/64 = 90.625. The int product is divided by
        // 64d, so the result is a double from 0 to 100. A null hash makes xor throw.
        return 100 * (64 - averageHashA.xor(averageHashB).bitCount())/ 64d ;
    }

    /**
     * Returns the path of the candidate most similar to the new photo, or null when the threshold
     * is not positive, the library fails to load, no candidate reaches the threshold, or any step
     * throws.
     */
    @WorkerThread
    public static String getSimilarityWithAverageHash(String newImagePath, List<String> imagePaths, double similarityPercentageThreadHole) {
        // A threshold of zero or less returns null before any image is read.
        if(similarityPercentageThreadHole <= 0){
            return null;
        }
        try {
            // Loading here also sets the flag, so the getAverageHash calls below skip their own
            // load check.
            if(!sIsHadLoadedOpenCV && !OpenCVLoader.initDebug()){ //尚未载入时主动载入一次
                LogEx.w(TAG, FileUtils.getFileNameWithoutExtension(newImagePath), "load OpenCV Library Failed.");
                return null;
            }
            sIsHadLoadedOpenCV = true;

            // The new photo is hashed once and reused, but each candidate is read and hashed from
            // disk on every call.
            BigInteger newAverageHash = TakePhotoCheckerUtils.getAverageHash(newImagePath);
            double maxSimilarityPercentage = 0;
            String maxSimilarityPercentageImagePath = null;
            for(String imagePath : imagePaths){
                BigInteger averageHash = getAverageHash(imagePath);
                double similarityPercentage = TakePhotoCheckerUtils.getSimilarityPercentage(newAverageHash, averageHash);
                // Only scores strictly below the threshold are skipped, so a score equal to it
                // counts. With a threshold of 90, 90.625 passes and 89.0625 is skipped.
                if(similarityPercentage < similarityPercentageThreadHole){
                    LogEx.d(TAG, FileUtils.getFileNameWithoutExtension(imagePath)
                            , "相似度小于阀值已忽略"
                            , "和新照片相似度=", similarityPercentage
                            , "阈值=", similarityPercentageThreadHole
                    );
                    continue;
                }
                // Any passing score is above the threshold, which is positive, so the first
                // passing candidate always beats the starting 0; strict > keeps the earliest of
                // equal top scores.
                if(similarityPercentage > maxSimilarityPercentage){
                    LogEx.d(TAG, FileUtils.getFileNameWithoutExtension(imagePath)
                            , "疑似最相似的图片"
                            , "和新照片相似度=", similarityPercentage
                            , "阈值=", similarityPercentageThreadHole
                    );
                    maxSimilarityPercentage = similarityPercentage;
                    maxSimilarityPercentageImagePath = imagePath;
                }
            }
            return maxSimilarityPercentageImagePath;
        } catch (Exception e){
            // Any failure, such as an unreadable file, is logged, and null is returned as if
            // nothing matched.
            LogEx.e(TAG, e);
            return null;
        }
    }

    /**
     * 获取图片的清晰度（拉普拉斯变换结果的方差）。
     * @return -1失败 <br/>
     *         -2异常<br/>
     *         其他值为清晰度
     * @see TakePhotoCheckerUtils#getExposure(String)
     */
    @WorkerThread
    public static double getSharpness(String imageAbsolutePath){
        // Sharpness is the square of the standard deviation of the Laplacian, so a higher value
        // means more strong edges. For example, a standard deviation of 12 gives 144.
        try {
            if(!sIsHadLoadedOpenCV && !OpenCVLoader.initDebug()){ //尚未载入时主动载入一次
                LogEx.w(TAG, FileUtils.getFileNameWithoutExtension(imageAbsolutePath), "load OpenCV Library Failed.");
                return -1;
            }
            sIsHadLoadedOpenCV = true;

            long readStartTime = SystemClock.elapsedRealtime();
            Mat grayMat = Imgcodecs.imread(imageAbsolutePath, Imgcodecs.IMREAD_GRAYSCALE);
            long readMilliseconds = SystemClock.elapsedRealtime() - readStartTime;

            long calculatePixelStartTime = SystemClock.elapsedRealtime();
            Mat laplacianMat = new Mat();
            // Output depth CV_64F keeps negative second-derivative values, which an 8-bit output
            // would clip to zero.
            Imgproc.Laplacian(grayMat, laplacianMat, CvType.CV_64F);
            MatOfDouble MOD = new MatOfDouble();
            MatOfDouble std = new MatOfDouble();
            Core.meanStdDev(laplacianMat, MOD, std);
            // Only the standard deviation is used; squaring it gives the variance.
            double sharpness = Math.pow(std.get(0, 0)[0], 2);
            long calculatePixelMilliseconds = SystemClock.elapsedRealtime() - calculatePixelStartTime;
            LogEx.i(TAG, FileUtils.getFileNameWithoutExtension(imageAbsolutePath)
                    , "OpenCV", "清晰度=", sharpness
                    , "读取耗时=", readMilliseconds
                    , "计算耗时=", calculatePixelMilliseconds
            );
            return sharpness;
        } catch (Exception e){
            LogEx.e(TAG, e);
            return -2;
        }
    }

    /**
     * 获取图片的曝光程度，返回值<br/>
     * -2 发生异常<br/>
     * -1 加载OpenCV库失败<br/>
     *  其他值为平均亮度偏移与平均偏差之比，越大说明过曝或欠曝越严重<br/>
     *
     * @param imageAbsolutePath 需要检测的照片路径
     * @return -2 发生异常<br/>
     *          -1 加载OpenCV库失败<br/>
     *          其他值为过曝或欠曝程度<br/>
     * @see TakePhotoCheckerUtils#getSharpness(String)
     */
    @WorkerThread
    public static Double getExposure(final String imageAbsolutePath){
        try {

            if(!sIsHadLoadedOpenCV && !OpenCVLoader.initDebug()){ //尚未载入时主动载入一次
                LogEx.w(TAG, FileUtils.getFileNameWithoutExtension(imageAbsolutePath), "load OpenCV Library Failed.");
                return -1d;
            }
            sIsHadLoadedOpenCV = true;

            long readStartTime = SystemClock.elapsedRealtime();
            Mat mat = Imgcodecs.imread(imageAbsolutePath, Imgcodecs.IMREAD_GRAYSCALE);
            long readMilliseconds = SystemClock.elapsedRealtime() - readStartTime;

            long resizeStartTime = SystemClock.elapsedRealtime();
            // The image is scaled so its shorter side is 256 pixels, keeping the aspect ratio,
            // which bounds the work of the per-pixel loops below.
            int desiredSize = 256;
            Mat mat2 = new Mat();
            Imgproc.resize(mat, mat2, TakePhotoCheckerUtils.getExposure_keepRatio(mat, desiredSize));
            long resizeMilliseconds = SystemClock.elapsedRealtime() - resizeStartTime;

            long calculateStartTime = SystemClock.elapsedRealtime();

            // 定义一个一维数组，用于对图片上的像素点进行统计
            int[] pixel = new int[256];

            // 初始化一维数组
            for (int i = 0; i < pixel.length; i++)
                pixel[i] = 0;
            int rows = mat2.rows();
            int cols = mat2.cols();
            float currentAvg = 0;
            // 逐像素进行遍历
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    // 获取相对应的像素点，该照片是灰度图，值应该是在0-255之间
                    double[] data = mat2.get(row, col);
                    // Sums each pixel's offset from mid-gray 128; after division by the pixel
                    // count this gives the mean offset, negative for dark images and positive for
                    // bright ones.
                    currentAvg += (data[0] - 128);
                    // Builds a histogram of gray levels; 8-bit grayscale values are 0 to 255, so
                    // the index stays within the 256 slots.
                    ++pixel[(int) data[0]];
                }
            }

            // 计算亮度的平均值，结果在-128-127之间
            currentAvg = currentAvg / (rows * cols);

            // The mean absolute distance of each pixel's offset (i - 128) from the mean offset is
            // computed from the histogram counts, so the pixels are not visited again.
            float avgDeviation = 0;
            // 计算平均偏差
            for (int i = 0; i < 256; ++i) {
                avgDeviation += Math.abs(i - 128 - currentAvg) * pixel[i];
            }

            // 求平均偏差
            avgDeviation = avgDeviation / (rows * cols);

            double exposureGrade;

            // needSupply only chooses the log label; the returned grade is unsigned and does not
            // say whether the image is too bright or too dark.
            boolean needSupply = currentAvg > 0;  //正值过曝，负值欠曝
            // For example, a mean offset of 60 and a mean deviation of 20 give 3. A uniform image
            // has zero deviation, so this float division gives Infinity, or NaN when the mean
            // offset is also 0, and does not throw.
            exposureGrade = Math.abs(currentAvg) / Math.abs(avgDeviation);//平均亮度偏移与平均偏差之比
            long calculateMilliseconds = SystemClock.elapsedRealtime() - calculateStartTime;
            LogEx.i(TAG, FileUtils.getFileNameWithoutExtension(imageAbsolutePath)
                    , "OpenCV"
                    , "过曝或欠曝程度=", exposureGrade
                    , needSupply?"可能过曝太亮=":"可能欠曝太暗=", currentAvg
                    , "读取耗时=", readMilliseconds
                    , "缩小耗时=", resizeMilliseconds
                    , "计算耗时=", calculateMilliseconds
            );

            return exposureGrade;
        }
        catch(Exception ex){
            LogEx.e(TAG, ex);
            return -2d;
        }
    }

    /**
     * 等比缩放Mat尺寸，较短的一边为desiredSize<br/>
     * @param mat 需要等比缩放的Mat
     * @param desiredSize 期望的尺寸
     * @return 等比缩放后的Mat的尺寸
     */
    private static Size getExposure_keepRatio(Mat mat, double desiredSize) {
        // desiredSize is a double, so desiredSize * w / h is double arithmetic. For 4000x3000 this
        // gives width 341.33 and height 256; for 3000x4000 it gives 256 by 341.33; a square image
        // takes the else branch and becomes 256x256.
        int w = mat.width();
        int h = mat.height();
        if(w>h) {
            return new Size(desiredSize * w / h, desiredSize);
        }else{
            return new Size(desiredSize, desiredSize * h / w);
        }
    }
}
