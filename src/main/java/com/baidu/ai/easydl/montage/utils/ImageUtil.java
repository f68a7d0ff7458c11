package com.baidu.ai.easydl.montage.utils;

import android.graphics.Bitmap;
import android.media.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * 相机帧(YUV_420_888)、Mat与Bitmap之间的转换，裁剪和保存
 */
public class ImageUtil {

    /**
     * YUV_420_888的三个平面按行、按像素步长拷贝成连续的I420数据
     */
    private static Mat imageToMatI420(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] data = new byte[width * height * 3 / 2];
        int offset = 0;
        for (int i = 0; i < planes.length; i++) {
            int planeWidth = i == 0 ? width : width / 2;
            int planeHeight = i == 0 ? height : height / 2;
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            for (int row = 0; row < planeHeight; row++) {
                for (int col = 0; col < planeWidth; col++) {
                    data[offset++] = buffer.get(row * rowStride + col * pixelStride);
                }
            }
        }
        Mat yuv = new Mat(height * 3 / 2, width, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        return yuv;
    }

    public static Mat imageToMatBGR(Image image) {
        Mat bgr = new Mat();
        Mat i420 = imageToMatI420(image);
        Imgproc.cvtColor(i420, bgr, Imgproc.COLOR_YUV2BGR_I420);
        i420.release();
        return bgr;
    }

    public static Mat imageToMatRGBA(Image image) {
        Mat rgba = new Mat();
        Imgproc.cvtColor(imageToMatI420(image), rgba, Imgproc.COLOR_YUV2RGBA_I420);
        return rgba;
    }

    /**
     * @param isBGR true=mat为BGR三通道，false=mat已是RGBA
     */
    public static Bitmap matToBitmap(Mat mat, boolean isBGR) {
        Mat rgba = mat;
        if (isBGR) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_BGR2RGBA);
        }
        Bitmap bitmap = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgba, bitmap);
        if (isBGR) {
            rgba.release();
        }
        return bitmap;
    }

    public static Mat cropImage(Mat mat, Rect rect) {
        return new Mat(mat, rect).clone();
    }

    public static boolean saveMat(Mat mat, String filename) {
        return Imgcodecs.imwrite(filename, mat);
    }

    public static void saveBitmap(Bitmap bitmap, String filePath) throws IOException {
        File parent = new File(filePath).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("compress bitmap failed: " + filePath);
            }
        }
    }
}
