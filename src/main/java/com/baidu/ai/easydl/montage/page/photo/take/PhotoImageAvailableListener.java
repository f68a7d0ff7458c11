/*
 * Analyses camera preview frames so that consecutive photos overlap. On every third frame it
 * converts the image to a BGR Mat and rotates and crops it to the region visible on the surface.
 * If a reference strip from the previous photo exists, it compares the matching edge strip using
 * ImageHash. A frame that scores at or above the threshold, or any frame when there is no
 * reference, becomes lastImage. takePhoto, run on the background handler, saves lastImage,
 * advances the index and makes the saved photo's right strip the new reference. setCropSize must
 * be called before any frame is analysed, and state shared with the background thread is kept in
 * volatile fields.
 */
package com.baidu.ai.easydl.montage.page.photo.take;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Message;

import com.baidu.ai.easydl.montage.page.photo.IHandlerConst;
import com.baidu.ai.easydl.montage.page.photo.IPhotoParam;
import com.baidu.ai.easydl.montage.utils.FileUtil;
import com.baidu.ai.easydl.montage.utils.ImageUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fentalio.ai.AndroidUtilLogEx;
import net.fentalio.framework.utils.FileUtils;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;

public class PhotoImageAvailableListener implements ImageReader.OnImageAvailableListener, IHandlerConst, ILightSensorStatus {

    private static final String TAG = "PhotoImageAListener";

    private final static boolean ENABLE_PREVIEW_IMAGE_DEBUG = false;

    /**
     * Static, so OpenCV initialisation runs at most once per process across all listener
     * instances.
     */
    private static AtomicBoolean isOpenCVLoaded = new AtomicBoolean(false);

    // Minimum detection confidence to track a photo
    private static Float mConfidenceThreshold;
    /**
     * Fallback threshold used while no override is set; with 64-bit hashes it means at least 48
     * matching bits.
     */
    private static final float CONFIDENCE_THRESHOLD = 0.75f;
    /**
     * A null override, the initial state, selects the 0.75 default. The override is static, so it
     * applies to every instance.
     */
    private static float getConfidenceThreshold() {
        if(mConfidenceThreshold!=null) return mConfidenceThreshold;
        else return CONFIDENCE_THRESHOLD;
    }
    public static void setConfidenceThreshold(Float mConfidenceThreshold) {
        PhotoImageAvailableListener.mConfidenceThreshold = mConfidenceThreshold;
    }

    private Handler mBackgroundHandler;
    private Handler uiHandler;
    private long previewImageCount = 0;
    /**
     * Null until setCropSize runs, and every frame is skipped while it is null.
     */
    private volatile PhotoCropSize cropSize;
    private boolean isResizeLogPrinted = false;
    /**
     * The strip rectangles are in OpenCV form and in the coordinates of the cropped, rotated
     * frame.
     */
    private volatile Rect matButtom30percent;
    private volatile Rect matCropRect;
    private volatile Rect matLeft30percent;
    private volatile Rect matRight30percent;
    private volatile Rect matTop30percent;
    /**
     * Reference strip from the last saved photo. While it is null, no comparison happens and every
     * analysed frame is accepted.
     */
    private volatile Mat lastSideImage;
    private volatile Mat lastImage;
    /**
     * True when the reference is a right strip, so the current frame's left strip is compared.
     * False pairs the reference's bottom strip with the current top strip.
     */
    private volatile boolean isLastOnLeft = true;
    /**
     * Raised while takePhoto is saving, so lastImage is not replaced mid-save.
     */
    private volatile boolean isSkippingCapture = false;
    private volatile PhotoSaveOption photoSaveOption;
    /**
     * Number of the next file to save; it starts at the save option's start index.
     */
    private volatile int imageIndex;
    private volatile boolean isOrientationSensorCorrect =true;
    private volatile int  lightSensorStatus = LIGHT_SENSOR_STATUS_CORRECT;
    private final static int EXECUTION_FREQUENCY = 3;
    private long debugCompareImageCount = 0;
    /**
     * Last message code sent to the UI, used to suppress repeats.
     */
    private int lastMessageWhat = 0;
    private boolean isSlideImageLoaded =false;

    /**
     * OpenCV is loaded first, because later frame handling creates Mats.
     */
    public PhotoImageAvailableListener(Handler backgroundHandler, Handler uiHandler, PhotoSaveOption photoSaveOption, Context context) {
        loadOpenCV();
        mBackgroundHandler =backgroundHandler;
        this.uiHandler = uiHandler;
        this.photoSaveOption = photoSaveOption;
        this.imageIndex = photoSaveOption.getImageStartIndex();
    }


    /**
     * Debug preview: converts and crops the latest frame and posts it to the UI.
     */
    private void debugCoincide(ImageReader reader) {
        final Image image = reader.acquireLatestImage();

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Mat mat = ImageUtil.imageToMatRGBA(image);
                // The image is closed only after it has been copied into the Mat on the background
                // thread.
                image.close();
                if (!isResizeLogPrinted) {
                    AndroidUtilLogEx.Log.i(TAG, "("+cropSize.getSurfaceWidth()+"*"+cropSize.getSurfaceHeight()+") ; croped at "+ matCropRect.toString());
                    isResizeLogPrinted = true;
                }
                mat = transfer(mat);
                Bitmap bitmap = ImageUtil.matToBitmap(mat, false);
                Message message = uiHandler.obtainMessage(MESSAGE_PREVIEW_IMAGE_DEBUG);
                message.obj = bitmap;
                uiHandler.sendMessage(message);
            }
        });
    }

    public void loadOpenCV() {
        // getAndSet marks the library as loaded and tests the old value in one atomic step, so
        // concurrent constructors do not both initialise it.
        if(!isOpenCVLoaded.getAndSet(true)) {
            AndroidUtilLogEx.Log.i(TAG, "Try to load OpenCV");
            OpenCVLoader.initDebug();
            AndroidUtilLogEx.Log.i(TAG, "Try to load OpenCV Finished");
        }
    }

    /**
     * Runs for every frame the reader delivers. Skipped frames are still acquired and closed,
     * which keeps the reader's queue from filling.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {

        // Seeds the reference strip once from the previously saved photo. The flag is set even
        // when the file is missing, so the read is tried only on the first frame after setCropSize.
        if (!isSlideImageLoaded && cropSize != null && photoSaveOption.getPreviousSaveImageFilename() != null ) {
            String filename = photoSaveOption.getPreviousSaveImageFilename();
            if(FileUtil.isFileExist(filename)) {
                AndroidUtilLogEx.Log.i(TAG, "try to read filename:" + filename);
                Mat mat = Imgcodecs.imread(filename, Imgcodecs.IMREAD_COLOR);
                // A previous photo from an earlier slot (slot above 0, start index 0) is matched
                // by its bottom strip, and any other by its right strip. The strip is also posted
                // to the UI as a taken photo.
                putLeftSideImage(mat, photoSaveOption.getImageStartIndex(), !photoSaveOption.isPreviousImageUpSide());
            }
            isSlideImageLoaded = true;
        }

        this.previewImageCount++;

        // Only every third frame is analysed: counts 1 and 2 are skipped and 3 is processed.
        boolean skip = previewImageCount % EXECUTION_FREQUENCY != 0 || isSkippingCapture || cropSize == null;

        if (!skip && imageIndex >= IPhotoParam.SLOT_MAX_PHOTO_NUM) {
            skip = true;
            sendStatusMessage(MESSAGE_IMAGE_NUM_EXCEED);
        }

        if(!skip && !isOrientationSensorCorrect) {
            sendStatusMessage(MESSAGE_ORIENTATION_SENSOR_WRONG);
            skip = true;
        }

        // Light status is shown only while there is no reference strip; after that, the hash
        // result messages take its place.
        if(!skip && lastSideImage ==null && isOrientationSensorCorrect) {
            if(this.lightSensorStatus == LIGHT_SENSOR_STATUS_TOO_DARK) {
                sendStatusMessage(MESSAGE_LIGHT_SENSOR_TOO_DARK);
            }else if(this.lightSensorStatus == LIGHT_SENSOR_STATUS_TOO_BRIGHT) {
                sendStatusMessage(MESSAGE_LIGHT_SENSOR_TOO_BRIGHT);
            }else if(this.lightSensorStatus == LIGHT_SENSOR_STATUS_CORRECT) {
                sendStatusMessage(MESSAGE_SENSOR_CORRECT);
            }
        }

        if (!skip) {
            // acquireLatestImage returns null when no new image is ready; that frame is then
            // ignored.
            Image image = reader.acquireLatestImage();
            if (image != null) {
                Mat mat = ImageUtil.imageToMatBGR(image);
                // The image is closed as soon as its pixels are copied, freeing the reader's
                // buffer before the slower hashing.
                image.close();
                mat = transfer(mat);
                if (lastSideImage !=null) {
                    // The current frame's edge strip is taken from the side that faces the
                    // reference.
                    Mat curSideMat = ImageUtil.cropImage(mat, isLastOnLeft ? matLeft30percent : matTop30percent);
                    float confidence = ImageHash.compare(lastSideImage, curSideMat);
                    this.debugCompareImageCount ++;
                    // A frame below the threshold leaves the earlier lastImage in place, so a
                    // later save uses the last frame that matched.
                    if (confidence >= getConfidenceThreshold()) {
                        sendStatusMessage(MESSAGE_HASH_COMPARE_CORRECT);
                        lastImage =mat;
                    } else {
                        // The side flag travels as the message object, so the UI can tell which
                        // edge failed.
                        sendStatusMessage(MESSAGE_HASH_COMPARE_WRONG,isLastOnLeft);
                        if (photoSaveOption.isDebugCompare()) {
                            // Debug dumps share one counter prefix, so the full frame and both
                            // strips of a failed comparison can be matched up.
                            Imgcodecs.imwrite(photoSaveOption.getCurrentPath() + "/" + debugCompareImageCount + "origin.jpg" , mat);
                            Imgcodecs.imwrite(photoSaveOption.getCurrentPath() + "/" + debugCompareImageCount + "new.jpg" ,curSideMat);
                            Imgcodecs.imwrite(photoSaveOption.getCurrentPath() + "/" + debugCompareImageCount + "old.jpg" , lastSideImage);
                            AndroidUtilLogEx.Log.i(TAG, "compare confidence " + debugCompareImageCount + ": " + confidence
                                    + " ;"+photoSaveOption.getCurrentPath() + "/" + debugCompareImageCount + "new.jpg");
                        }
                    }
                } else {
                    lastImage = mat;
                }
            }
        } else {
            Image image = reader.acquireLatestImage();
            if(image !=null) {
                image.close();
            }
        }
    }

    /**
     * Crops the right strip (isLeft true) or the bottom strip and sends it as a bitmap with the
     * side in arg1 and the index in arg2. Recording MESSAGE_PHOTO_TAKEN as the last message lets
     * the next status message through even if it repeats one sent before the photo.
     */
    private void putLeftSideImage(Mat mat,int imageIndex, boolean isLeft) {
        Message message = uiHandler.obtainMessage(MESSAGE_PHOTO_TAKEN);
        message.arg1 = isLeft ? 1 : 0;
        message.arg2 = imageIndex;
        Rect rect = isLeft ? matRight30percent : matButtom30percent;
        Mat sideImage = ImageUtil.cropImage(mat, rect);
        Bitmap bitmap = ImageUtil.matToBitmap(sideImage, true);
        message.obj = bitmap;
        uiHandler.sendMessage(message);
        lastMessageWhat = MESSAGE_PHOTO_TAKEN;

        // From now on, analysed frames are compared against this strip.
        lastSideImage = sideImage;
        isLastOnLeft = isLeft;
        isSlideImageLoaded = true;
    }

    /**
     * Android Rect holds right and bottom, while OpenCV Rect holds width and height; (420, 0,
     * 1500, 1080) becomes (420, 0, 1080, 1080).
     */
    private Rect rectToRect(android.graphics.Rect rectInAndroidU) {
        return new Rect(rectInAndroidU.left, rectInAndroidU.top, rectInAndroidU.width(), rectInAndroidU.height());
    }

    private void sendStatusMessage(int messageWhat) {
        sendStatusMessage(messageWhat,null);
    }

    private void sendStatusMessage(int messageWhat, Object object) {
        // Messages are deduplicated by code only, so a repeat with a different object, such as the
        // other side, is also dropped.
        if(messageWhat != this.lastMessageWhat) {
            this.lastMessageWhat = messageWhat;
            Message message = uiHandler.obtainMessage(messageWhat, object);
            uiHandler.sendMessage(message);
        }
    }

    /**
     * All five rectangles are derived together from the same size object before frames use them.
     */
    public void setCropSize(PhotoCropSize size) {
        this.cropSize = size;
        matCropRect = rectToRect(size.getCameraTruncRect());
        matRight30percent=rectToRect( size.get30PercentRightRect());
        matLeft30percent=rectToRect( size.get30PercentLeftRect());
        matTop30percent=rectToRect( size.get30PercentTopRect());
        matButtom30percent=rectToRect( size.get30PercentButtomRect());
    }

    public void setLightSensorStatus(int lightSensorStatus) {
        this.lightSensorStatus = lightSensorStatus;
    }

    public void setOrientationSensorCorrect(boolean isOrientationSensorCorrect) {
        this.isOrientationSensorCorrect = isOrientationSensorCorrect;
    }

    public void setSkippingCapture(boolean skippingCapture) {
        isSkippingCapture = skippingCapture;
    }

    /**
     * Sets isSkippingCapture before posting, so analysed frames stop replacing lastImage until the
     * save finishes; the runnable clears it on every path. With imageIndex at 2, it writes 2.jpg
     * and then reports index 3.
     */
    public void takePhoto() {
        isSkippingCapture = true;
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (lastImage != null) {
                    String filename = photoSaveOption.getCurrentPath()+"/"+imageIndex+".jpg";
                    AndroidUtilLogEx.Log.i(TAG, "["+ Thread.currentThread().getId() +"] last image to save :" + filename);
                    AndroidUtilLogEx.Log.i(TAG, "["+ Thread.currentThread().getId() +"]" + lastImage.width() + "*" + lastImage.height());

                    ImageUtil.saveMat(lastImage, filename);
                    // Success is judged by the file existing after the write.
                    if(FileUtils.exists(filename)) {
                        AndroidUtilLogEx.Log.i(TAG, "["+ Thread.currentThread().getId() +"] crop30precent" + String.valueOf(matRight30percent));
                        imageIndex++;
                        // The right strip of the just-saved photo becomes the reference for the
                        // next frame's left strip.
                        putLeftSideImage(lastImage, imageIndex, true);
                    }else {
                        AndroidUtilLogEx.Log.w(TAG, "lastImage save failed");
                        sendStatusMessage(MESSAGE_PHOTO_TAKEN_ERROR,"保存拍摄的图片失败");
                    }
                } else {
                    AndroidUtilLogEx.Log.e(TAG, "lastImage is null");
                    sendStatusMessage(MESSAGE_PHOTO_TAKEN_ERROR,"照相机拍摄图片未准备完毕");
                }
                isSkippingCapture = false;
            }
        });
    }

    private Mat transfer(Mat mat) {
        // An orientation of 90 is turned by a transpose and then a flip around the vertical axis.
        // An orientation of 0 is left as is, and any other value throws. The result is then cut to
        // the visible crop.
        switch (cropSize.getOrientation()) {
            case 90:
                Core.transpose(mat, mat);
                Core.flip(mat, mat, 1);
                break;
            case 0:
                break;
            default:
                throw new RuntimeException("not support orientation:" + cropSize.getOrientation());
        }

        return ImageUtil.cropImage(mat, matCropRect);
    }
}
