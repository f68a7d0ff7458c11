/*
 * Maps between a camera frame and the preview surface that shows it. getCameraTruncRect centers a
 * crop of the camera frame that has the surface's aspect ratio. The four side-strip methods cut a
 * band of CROP_PROPROTION_INT percent (40) from one edge of that crop, in the crop's own
 * coordinates. getSurfaceScretchMatrix builds the scale and shift that make the preview show the
 * same centered region. Every result is recomputed on each call from the five values fixed in the
 * constructor.
 */
package com.baidu.ai.easydl.montage.page.photo.take;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;

import net.fentalio.ai.AndroidUtilLogEx;

public class PhotoCropSize{
    private static final String TAG = "PhotoCropSize";

    /**
     * Evaluates to 40, so each strip covers 40 percent of the crop's width or height.
     */
    private static int CROP_PROPROTION_INT = Math.round(30 + 10);
    private int cameraHeight;
    private int cameraWidth;

    private int orientation;

    private int surfaceHeight;
    private int surfaceWidth;

    /**
     * Surface width and height must be nonzero, because they are divisors in the scale getters
     * and, as ints, in getCameraTruncRect.
     */
    public PhotoCropSize(Size cameraSize, Size surfaceSize, int orientation) {
        this.cameraWidth =cameraSize.getWidth();
        this.cameraHeight =cameraSize.getHeight();
        this.surfaceWidth =surfaceSize.getWidth();
        this.surfaceHeight =surfaceSize.getHeight();
        this.orientation = orientation;
    }

    /**
     * Coordinates start at the crop's origin, not the camera frame's. For a crop 1080 pixels high,
     * y = 1080 * 60 / 100 = 648, so the strip spans rows 648 to 1080.
     */
    public Rect get30PercentButtomRect() {
        Rect truncRect = getCameraTruncRect();
        int y = truncRect.height() * (100 - CROP_PROPROTION_INT) / 100 ;
        return new Rect(0, y, truncRect.width(), truncRect.height());
    }

    public Rect get30PercentLeftRect() {
        Rect truncRect = getCameraTruncRect();
        return new Rect(0, 0, truncRect.width() * CROP_PROPROTION_INT / 100, truncRect.height());
    }

    public Rect get30PercentRightRect() {
        Rect truncRect = getCameraTruncRect();
        // For a crop 1080 pixels wide, x = 648 and the strip runs to the right edge.
        int x = truncRect.width() * (100 - CROP_PROPROTION_INT) / 100 ;
        return new Rect(x, 0, truncRect.width(), truncRect.height());
    }

    public Rect get30PercentTopRect() {
        Rect truncRect = getCameraTruncRect();
        return new Rect(0, 0, truncRect.width(), truncRect.height() * CROP_PROPROTION_INT / 100);
    }

    public int getCameraHeight() {
        return this.cameraHeight;
    }

    /**
     * 返回要从相机截取的部分
     */
    public Rect getCameraTruncRect() {
        // Starts from the full camera frame and trims only one axis, chosen by isCameraWider.
        Point startPoint = new Point(0,0);
        int cropHeight = getCameraHeight();
        int cropWidth = getCameraWidth();

        Size actualSize = new Size(getCameraWidth(), getCameraHeight());

        //使图片横向充满 SurfaceView(Width)
        if (isCameraWider()) {
            // For a 1920x1080 camera on a 1080x1080 surface, the scales are 1.78 and 1.0, so the
            // camera is wider. Then cropWidth = 1080 * 1080 / 1080 = 1080 and x = (1920 - 1080) /
            // 2 = 420, giving (420, 0, 1500, 1080). Integer division truncates both values.
            cropWidth = getSurfaceWidth() * getCameraHeight() / getSurfaceHeight();
            startPoint.x = (getCameraWidth() - cropWidth)/2;
           AndroidUtilLogEx.Log.i(TAG ,"wider " + startPoint +" ;width:"+cropWidth+" ;rect:"+actualSize);
        } else {
            // Otherwise rows are trimmed equally from the top and bottom so the height matches the
            // surface's aspect ratio.
            cropHeight = getSurfaceHeight() *getCameraWidth() / getSurfaceWidth();
            startPoint.y = (getCameraHeight() - cropHeight)/2;
            AndroidUtilLogEx.Log.i(TAG ,"thinner " + startPoint +" ;rect" +actualSize);
        }
        // Android Rect takes right and bottom here, not width and height.
        return new Rect(startPoint.x, startPoint.y, startPoint.x + cropWidth, startPoint.y + cropHeight);
    }

    public int getCameraWidth() {
        return cameraWidth;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Camera pixels per surface pixel, horizontally. getScaleY is the vertical counterpart, and
     * isCameraWider compares the two.
     */
    public float getScaleX() {
        return this.cameraWidth * 1.0f/ this.surfaceWidth;
    }

    public float getScaleY() {
        return this.cameraHeight * 1.0f/ this.surfaceHeight;
    }

    public int getSurfaceHeight() {
        return this.surfaceHeight;
    }

    public Matrix getSurfaceScretchMatrix() {
        Matrix matrix = new Matrix();

        // Inverted to give surface pixels per camera pixel.
        float scaleX = 1.0f/getScaleX();
        float scaleY = 1.0f/getScaleY();

        AndroidUtilLogEx.Log.i(TAG,"scaleX,Y:("+scaleY+","+scaleX+")x:"+getSurfaceWidth()+":"+getCameraWidth()+" y: "+getSurfaceHeight()+":"+getCameraHeight());

        float finalX = 1.0f;
        float finalY = 1.0f;
        int translateX = 0;
        int translateY = 0;


        //使图片横向充满SurfaceView,竖向按比例放大,然后偏移平移居中
        if (isCameraWider()) {
            // With the same 1920x1080 camera on a 1080x1080 surface, scaleX = 0.5625 and scaleY =
            // 1. So finalX = 1.78 and translateX = -round(840) / 2 = -420: the image is stretched
            // horizontally, then shifted left by half the overflow.
            finalX =scaleY/scaleX;
            translateX = Math.round((finalX-1) * getSurfaceWidth()) * (-1) / 2;

        } else {
            finalY =scaleX/scaleY;
            translateY = Math.round((finalY-1)*getSurfaceHeight()) *(-1) / 2;
        }

        // Scaling is applied first, so the translation is in scaled surface pixels and recenters
        // the enlarged image.
        matrix.postScale(finalX, finalY);
        matrix.postTranslate(translateX, translateY);

        AndroidUtilLogEx.Log.i(TAG,"final scaleX,Y:(" + finalX +","+finalY +")"+(isCameraWider()?"wider":"thinner"));
        return matrix;
    }

    public int getSurfaceWidth() {
        return this.surfaceWidth;
    }

    /**
     * True when the camera frame has a wider aspect ratio than the surface.
     */
    public boolean isCameraWider() {
        return getScaleX() > getScaleY();
    }

}
