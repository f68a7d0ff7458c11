/*
 * Scores how alike two BGR images are by reducing each one to a 64-bit perceptual hash and
 * returning the fraction of bits that match. compare always uses the DCT-based pHash. hashBased
 * grayscales both inputs, picks one of three hash functions by name, and compares the two bit
 * lists position by position. Each hash function resizes its gray copy in place, so the caller's
 * images are not altered.
 */
package com.baidu.ai.easydl.montage.page.photo.take;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 图片相似度比较算法
 */
public class ImageHash {

    public static float compare(Mat image1, Mat image2){
       return hashBased(image1, image2, "pHash");
    }

    private static float hashBased(Mat image1, Mat image2, String method) {

        Mat gray1 = new Mat();
        Mat gray2 = new Mat();
        // Both inputs must be three-channel BGR. The gray copies are what the hash functions later
        // resize and overwrite.
        Imgproc.cvtColor(image1, gray1, Imgproc.COLOR_BGR2GRAY);
        Imgproc.cvtColor(image2, gray2, Imgproc.COLOR_BGR2GRAY);

        List<Integer> b1;
        List<Integer> b2;
        // Method names are matched ignoring case, and an unknown name throws instead of returning
        // a score.
        if (method.compareToIgnoreCase("aHash") == 0) {
            b1 = aHash(gray1);
            b2 = aHash(gray2);
        } else if (method.compareToIgnoreCase("dHash") == 0) {
            b1 = dHash(gray1);
            b2 = dHash(gray2);
        } else if (method.compareToIgnoreCase("pHash") == 0) {
            b1 = pHash(gray1);
            b2 = pHash(gray2);
        } else {
            throw new RuntimeException("image compare hash method not exist :" + method);
        }

        int length = b1.size();
        int same = 0;
        for (int i = 0; i < length; i++) {
            if (b1.get(i).equals(b2.get(i))) {
                same ++;
            }
        }

        // Every hash yields 64 entries, so 48 equal bits gives 48/64 = 0.75. Both lists come from
        // the same fixed resize, so b2 is as long as b1.
        return 1.0f*same/length;
    }

    private static List<Integer> aHash(Mat img) {
        // Average hash: an 8x8 thumbnail, with one bit per pixel set when that pixel is brighter
        // than the thumbnail's mean.
        Imgproc.resize(img, img, new Size(8,8));
        Scalar scalar = Core.mean(img);
        double mean = scalar.val[0];

        List<Integer> b = new ArrayList<>();
        for (int i = 0; i < img.rows(); i++) {
            for (int j = 0; j < img.cols(); j++) {
                b.add(img.get(i, j)[0]>mean?1:0);
            }
        }
        return b;
    }

    private static List<Integer> pHash(Mat img) {
        Size size = new Size(32, 32);
        Imgproc.resize(img, img, size);
        Mat dctImg = new Mat();
        // The DCT needs single-channel float input; values are also multiplied by 255 during this
        // conversion.
        img.convertTo(img, CvType.CV_32FC1, 255);
        Core.dct(img, dctImg);
        // Keeps the top-left 8x8 block of DCT coefficients (32/4 = 8), which holds the lowest
        // frequencies. Thresholding it at its mean gives 64 bits.
        Rect rect = new Rect(0, 0, (int)(size.width/4), (int)(size.height/4));
        new Mat(dctImg, rect).copyTo(img);
        Scalar scalar = Core.mean(img);
        double mean = scalar.val[0];
        List<Integer> b = new ArrayList<>();
        for (int i = 0; i < img.rows(); i++) {
            for (int j = 0; j < img.cols(); j++) {
                b.add(img.get(i, j)[0]>mean?1:0);
            }
        }
        return b;
    }

    private static List<Integer> dHash(Mat img) {
        // Difference hash: 9 columns by 8 rows gives 8 left-versus-right comparisons per row, 64
        // bits in all.
        Imgproc.resize(img, img, new Size(9,8));
        List<Integer> b = new ArrayList<>();
        for (int i = 0; i < img.rows(); i++) {
            for (int j = 0; j < img.cols()-1; j++) {
                b.add(img.get(i, j)[0]>img.get(i, j+1)[0]?1:0);
            }
        }
        return b;
    }
}
