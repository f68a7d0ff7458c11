/*
 * Runs a back-facing Camera2 preview that feeds each frame both to a TextureView surface and to a
 * YUV ImageReader, turns frames into rotated OpenCV BGR Mats, and hands a Bitmap to the listener
 * every Nth frame. The constructor posts setup to the background handler: once the texture is
 * ready, onSurfacePrepared calls setup, which picks the camera and size, sends crop sizes to the
 * UI handler, starts sensors and opens the camera. startPreview then builds the two-surface
 * capture session. mLatestImageMat is written by frame callbacks and read by takePhoto's posted
 * task on the same handler, while mSkipCapture pauses updates. The logger object is the lock
 * shared by release and the session's onConfigured.
 */
package com.baidu.ai.easydl.montage.page.photo.take;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Message;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.baidu.ai.easydl.montage.utils.ImageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fentalio.ai.Logger;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;

public class CameraControl extends CameraPhotoControl implements ImageReader.OnImageAvailableListener {
    private final Logger logger = Logger.getLogger(CameraControl.class.getSimpleName());
    /**
     * Static, so OpenCV initialisation and the one-time frame format log happen once per process
     * across all instances.
     */
    private static AtomicBoolean isOpenCVLoaded = new AtomicBoolean(false);
    private static AtomicBoolean printedCameraInfo = new AtomicBoolean(false);
    /**
     * Used both to query sizes and to create the ImageReader, so every candidate preview size
     * supports this format.
     */
    private static final int USED_IMAGE_FORMAT = ImageFormat.YUV_420_888;

    /**
     * Volatile because setImageCallbackFrequency may run on another thread while frames are
     * counted on the background thread.
     */
    private volatile int mImageCallbackFrequency = 3;
    private int mImageCallbackCount = 0;
    /**
     * Both sensor fields are written by sensor callbacks and only read when a frame reaches the
     * listener, so the listener always gets the latest values.
     */
    private volatile boolean mOrientationSensorCorrect;
    private volatile int mLightSensorStatus;
    /**
     * True while takePhoto reads the held frame and after release; it stops both Mat replacement
     * and listener callbacks.
     */
    private volatile boolean mSkipCapture;
    /**
     * Replaced on every non-skipped frame; the previous Mat is released first so its native memory
     * is freed.
     */
    private Mat mLatestImageMat;
    /**
     * Kept so release can free it together with the ImageReader.
     */
    private Surface mPreviewSurface;

    public CameraControl(@NonNull TextureView textureView, @NonNull Handler uiHandler, CameraControlListener listener) {
        loadOpenCV();
        startBackgroundThread();
        this.uiHandler = uiHandler;
        mTextureView = textureView;
        mImageCallbackCount = 0;
        mCameraControlListener = listener;
        // Surface setup runs on the background handler, not the caller's thread.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                setSurfaceTextureLister();
                // If the texture is not ready yet, nothing more happens here and setup waits for
                // the listener registered above.
                if (mTextureView.isAvailable()) {
                    logger.info("Camera init Step 4.1 TextureSurface is available");
                    onSurfacePrepared();
                } else {
                    logger.info("Camera init Step 4.2 wait the TextureSurface to be available");
                }

            }
        });
    }

    @Override
    protected boolean getCameraAndSize() {
        CameraManager manager = (CameraManager) mTextureView.getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                logger.info("camera=" + cameraId + ", hardware_level=" +
                        characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    mCameraId = cameraId;
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map == null) {
                        return false;
                    }

                    logger.info("Support image format: " + Arrays.toString(map.getOutputFormats()));
                    Size[] imageSize = map.getOutputSizes(USED_IMAGE_FORMAT);
                    Size[] previewSize = map.getOutputSizes(SurfaceTexture.class);
                    List<Size> candidate = new ArrayList<>(Arrays.asList(imageSize));
                    // Keeps only sizes both outputs support, in YUV order, so one previewSize is
                    // valid for the reader and the texture. For example, YUV {1920x1080, 1280x720,
                    // 640x480} and preview {1280x720, 640x480} leave {1280x720, 640x480}.
                    candidate.retainAll(new ArrayList<>(Arrays.asList(previewSize)));
                    Size[] candidateSizes = candidate.toArray(new Size[0]);
                    logger.info("supportFormatSize=" + imageSize.length +
                            ", supportedPreviewSize=" + previewSize.length +
                            ", candidateSize=" + candidateSizes.length);

                    // The chosen size may be null; setup checks for that before using it.
                    this.previewSize = choosePreviewSize(candidateSizes);
                    sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    logger.info("Camera init Step 5.1 cameraId choosen :" + mCameraId + " orientation:" + sensorOrientation);
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            logger.severe("CameraCharacteristics failed: " + e.getMessage());
            return false;
        }
        logger.severe("CameraCharacteristics LENS_FACING_BACK failed");
        return false;
    }

    /**
     * Ranges whose lower bound is below the floor are skipped. The first remaining range is taken,
     * and a later one replaces it only if its lower bound is at most 15 and it is strictly wider.
     * Example: default [15,30] gives floor 5; from [7,30], [15,15], [5,30], [30,30] it picks
     * [7,30], then [5,30] (width 25 > 23). It returns null when no range qualifies, the list is
     * missing, or access fails.
     */
    private Range<Integer> getFPSRange(Range<Integer> def_fps_range) {
        CameraManager manager = (CameraManager) mTextureView.getContext().getSystemService(Context.CAMERA_SERVICE);
        Range<Integer>[] fps_ranges;
        Range<Integer> select_fps_range = null;
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(camera.getId());
            fps_ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

            // The floor never exceeds 5; a default lower bound of 3 gives a floor of 3.
            int least_lower_fps = Math.min(5, def_fps_range.getLower()); //min(5,def_lower_fps)
            if (fps_ranges != null) {
                for (Range<Integer> range : fps_ranges) {
                    logger.info("Support range: [" + range.getLower() + "," + range.getUpper() + "]");
                    if (range.getLower() >= least_lower_fps) { // range.lower >= least_lower_fps
                        if (select_fps_range == null ||
                                (range.getLower() <= 15 && //range.lower <= 15
                                        (range.getUpper() - range.getLower()) > //prefer the widest range
                                                (select_fps_range.getUpper() - select_fps_range.getLower()))) {
                            select_fps_range = range;
                        }
                    }
                }
            }
        } catch (CameraAccessException e) {
            logger.severe("getFPSRange exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return select_fps_range;
    }

    @Override
    protected void initSensors() {
        sensor = new CameraPhotoSensor(mTextureView.getContext(), new PhotoSensorAdapter() {
            @Override
            public void onLightSensorResult(int status) {
                mLightSensorStatus = status;
            }

            @Override
            public void onOrientationSensorResult(boolean isCorrect) {
                mOrientationSensorCorrect = isCorrect;
            }
        });
        sensor.start();
    }

    public void loadOpenCV() {
        // getAndSet makes only the first caller run initDebug.
        if (!isOpenCVLoaded.getAndSet(true)) {
            OpenCVLoader.initDebug();
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // the listener is notified only once every mImageCallbackFrequency frames
        mImageCallbackCount++;
        // This tests count >= frequency, so lowering the frequency mid-count still fires.
        // With frequency 3, frames 3, 6, 9… fire the callback and the count restarts at 0.
        boolean isCallbackCountReach = mImageCallbackCount >= mImageCallbackFrequency;
        if(isCallbackCountReach){
            mImageCallbackCount = 0;
        }
        // acquireLatestImage drops older queued frames; with a reader depth of 2, each image must
        // be closed or delivery stalls.
        Image image = reader.acquireLatestImage();
        if (image != null) {
            // Plane strides and sizes are logged for the first frame only.
            if (!printedCameraInfo.getAndSet(true)) {
                logger.info("YUV_420_888=" + ImageFormat.YUV_420_888 +
                        ", NV21=" + ImageFormat.NV21 +
                        ", YV12=" + ImageFormat.YV12 +
                        " | width=" + image.getWidth() +
                        ", height=" + image.getHeight() +
                        ", format=" + image.getFormat() +
                        ", bitsPerPixel=" + ImageFormat.getBitsPerPixel(image.getFormat()) / 8);
                int i = 0;
                for (Image.Plane plane : image.getPlanes()) {
                    logger.info("i=" + i++ +
                            ", rowStride=" + plane.getRowStride() +
                            ", pixelStride=" + plane.getPixelStride() +
                            ", remaining=" + plane.getBuffer().remaining());
                }
            }

            // While skipping, the held Mat stays frozen so takePhoto converts a stable frame.
            if(!mSkipCapture) {
                if (mLatestImageMat != null) {
                    mLatestImageMat.release();
                }
                mLatestImageMat = ImageUtil.imageToMatBGR(image);
                // Transpose followed by a flip around the vertical axis rotates 90 degrees
                // clockwise; a 640x480 frame becomes 480x640.
                Core.transpose(mLatestImageMat, mLatestImageMat);
                Core.flip(mLatestImageMat, mLatestImageMat, 1);
            }

            image.close();
        }
        // The bitmap comes from mLatestImageMat, which holds an earlier frame when no new image
        // was acquired.
        if(isCallbackCountReach && !mSkipCapture && mCameraControlListener != null) {
            mCameraControlListener.onUpdateSensorStatus(mOrientationSensorCorrect, mLightSensorStatus);
            mCameraControlListener.onImageAvailable(ImageUtil.matToBitmap(mLatestImageMat, true));
        }
    }

    private void onSurfacePrepared() {
        // The view size is recorded for the crop calculation, and status 1 is what lets setup
        // proceed.
        surfaceWidth = mTextureView.getWidth();
        surfaceHeight = mTextureView.getHeight();
        status = 1;
        setup();
    }

    @Override
    public void release() {
        logger.info("CameraPhotoControl release");
        // Holding the logger lock while nulling the camera makes a later onConfigured see camera
        // == null and abandon the session.
        synchronized (logger) {
            if (sensor != null) {
                sensor.stop();
            }
            mSkipCapture = true;
            if (camera != null) {
                camera.close();
                camera = null;
            }
            if (mImageReader != null) {
                final ImageReader imageReader = mImageReader;
                final Surface previewSurface = mPreviewSurface;
                // Closed on the background thread after any frame callback still queued there.
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageReader.close();
                        if (previewSurface != null) {
                            previewSurface.release();
                        }
                    }
                });
            }
            boolean isQuited;
            int quit_count = 0;
            // quitSafely is tried up to three times, then quit is the fallback before an error is
            // logged.
            do {
                quit_count++;
                isQuited = mBackgroundThread.quitSafely();
            } while (!isQuited && quit_count < 3);
            if (!isQuited && !mBackgroundThread.quit()) {
                logger.severe("mBackgroundThread does not successfully finished");
            }
            mBackgroundThread = null;
        }
        logger.info("CameraPhotoControl finished");
    }

    /**
     * Values of zero or below become 1, meaning every frame reaches the listener.
     */
    public void setImageCallbackFrequency(int frequency) {
        mImageCallbackFrequency = frequency;
        if(mImageCallbackFrequency <= 0){
            mImageCallbackFrequency = 1;
        }
    }

    /**
     * onUpdateSensorStatus and onImageAvailable are called on the background thread every Nth
     * frame; onPhotoTaken is called from takePhoto's posted task and may receive null.
     */
    public interface CameraControlListener {
        void onUpdateSensorStatus(boolean mOrientationSensorCorrect, int mLightSensorStatus);

        void onImageAvailable(Bitmap bitmap);

        void onPhotoTaken(Bitmap bitmap);
    }

    private final CameraControlListener mCameraControlListener;


    @Override
    protected void setup() {
        // The isSetup flag is set even when a later step fails, so setup runs at most once.
        if (status == 1 && !isSetup.getAndSet(true)) {
            logger.info("Camera init Step 5 setup begin");
            //prepare parameters for surface
            if (getCameraAndSize()) {

                logger.info("Camera init Step 5.2 setup begin");
                if (previewSize == null) {
                    logger.severe("previewSize is null");
                    return;
                } else {
                    logger.info("previewSize chosen:" + previewSize.getHeight() + "*" + previewSize.getWidth() +
                            ";surface size:" + surfaceWidth + "*" + surfaceHeight);
                    // Preview width and height are swapped to match the portrait frames that
                    // onImageAvailable produces by transposing; 1280x720 becomes 720x1280.
                    PhotoCropSize photoCropSize = new PhotoCropSize(
                            new Size(previewSize.getHeight(), previewSize.getWidth()),
                            new Size(surfaceWidth, surfaceHeight),
                            sensorOrientation);
                    Message message = uiHandler.obtainMessage();
                    message.what = MESSAGE_DECIDE_PREVIEW_SIZE;
                    message.obj = photoCropSize;
                    uiHandler.sendMessage(message);

                }
                // Sensors start before the camera opens, so status values exist before frames
                // arrive.
                initSensors();
                openCamera();

            }
        }
    }

    @Override
    protected void startPreview() {
        logger.info("Camera init Step 7 startPreview and take photo");
        // The reader depth is 2 and its callback runs on the background handler, the same queue
        // used by takePhoto and release.
        mImageReader = ImageReader.newInstance(
                previewSize.getWidth(), previewSize.getHeight(),
                USED_IMAGE_FORMAT, 2);
        mImageReader.setOnImageAvailableListener(this, mBackgroundHandler);

        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        // The texture buffers are sized to previewSize, so the screen and the reader receive
        // identical frame sizes.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        final Surface previewSurface = new Surface(texture);
        mPreviewSurface = previewSurface;

        try {
            final CaptureRequest.Builder mPreviewRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(previewSurface);
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());

            logger.info("Camera init Step 7.1 startPreview createCaptureSession 2 surfaces, wait onConfigured");

            // Both surfaces must be listed here as well as added as targets, or the session
            // rejects the request.
            camera.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    logger.info("Camera init Step 7.2 createCaptureSession onConfigured");
                    // A null camera here means release already ran, so the session is not used.
                    synchronized (logger) {
                        if (camera == null) {
                            return;
                        }
                        mPreviewSession = cameraCaptureSession;
                        try {

                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                            logger.info("def_awb=" + mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE));
                            // The template's default range serves as the baseline that sets the
                            // floor in getFPSRange.
                            Range<Integer> def_fps_range = mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
                            logger.info("def_fps_range=[" + def_fps_range.getLower() + "," + def_fps_range.getUpper() + "]");

                            //auto white balance
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);

                            // If no range qualifies, the template's default range stays in the
                            // request.
                            Range<Integer> select_fps_range = getFPSRange(def_fps_range);
                            if (select_fps_range != null) {
                                logger.info("Set fps ranges: [" + select_fps_range.getLower() + ", " + select_fps_range.getUpper() + "]");
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, select_fps_range);
                            }

                            mPreviewRequest = mPreviewRequestBuilder.build();

                            mPreviewSession.setRepeatingRequest(mPreviewRequest,
                                    null, mBackgroundHandler);


                            // The UI is told the preview is ready only after the repeating request
                            // is running.
                            uiHandler.sendEmptyMessage(MESSAGE_PREVIEW_PREPARED);
                            captureBuilder = mPreviewRequestBuilder;
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }

                    }
                    logger.info("Camera init Step 7.3 createCaptureSession onConfigured finished");
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    logger.severe("CaptureSession onConfigureFailed");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            logger.severe(e.getMessage());
        }
    }

    @Override
    public void takePhoto() {
        // Setting the flag before posting stops frame callbacks from replacing the Mat. The posted
        // task runs on the same handler between frames, reads the frozen Mat, and passes null if
        // no frame arrived yet, then lets capture resume.
        mSkipCapture = true;
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraControlListener != null) {
                    Bitmap bitmap = null;
                    if(mLatestImageMat != null) {
                        bitmap = ImageUtil.matToBitmap(mLatestImageMat, true);
                    }
                    mCameraControlListener.onPhotoTaken(bitmap);
                }
                mSkipCapture = false;
            }
        });
    }
}
